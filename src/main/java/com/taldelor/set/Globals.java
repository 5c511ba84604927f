/*
 * Wraps android.util.Log so every message is tagged from the object passed as caller.
 */
package com.taldelor.set;

import android.util.Log;

/**
 * Logging with the caller's class name as the tag.
 */
public class Globals {

    private static String tag(Object caller) {
        // For a caller of class Foo the tag is "Taldelor.Foo"; a null caller gives "Taldelor.null"
        // rather than a NullPointerException.
        return "Taldelor." + (caller == null ? "null" : caller.getClass().getSimpleName());
    }

    public static void logDebug(Object caller, String msg) {
        Log.d(tag(caller), msg);
    }

    public static void logInfo(Object caller, String msg) {
        Log.i(tag(caller), msg);
    }

    public static void logWarn(Object caller, String msg) {
        Log.w(tag(caller), msg);
    }

    public static void logError(Object caller, String msg) {
        Log.e(tag(caller), msg);
    }

    public static void logError(Object caller, String msg, Throwable t) {
        Log.e(tag(caller), msg, t);
    }
}
