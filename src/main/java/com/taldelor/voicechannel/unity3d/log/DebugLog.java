/*
 * Wraps android.util.Log behind one switch that drops every message until setEnabled(true).
 */
package com.taldelor.voicechannel.unity3d.log;

import android.util.Log;

/**
 * The Unity bridge's log; silent unless enabled.
 */
public class DebugLog {
    private static final String TAG = "VoiceChannel-Unity3D";
    /**
     * Volatile, so a change made on one thread is seen by logging calls on any other thread.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * logBegin and logEnd use the fixed TAG at debug level, so they are also silent while logging
     * is off.
     */
    public static void logBegin(String call) {
        debug(TAG, "begin " + call);
    }

    public static void logEnd(String call) {
        debug(TAG, "end " + call);
    }

    /**
     * Logs at info level under the caller's own tag.
     */
    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
