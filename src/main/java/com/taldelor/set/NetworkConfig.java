/*
 * Reads two feature switches from the app's default shared preferences and exposes the voice
 * service host and ports as mutable static fields.
 */
package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NetworkConfig {
    private final SharedPreferences prefs;

    public NetworkConfig(Context ctx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public boolean isFecEnabled() {
        // An unset fecflag reads as off.
        return prefs.getBoolean("fecflag", false);
    }

    public boolean isBackgroundServiceEnabled() {
        // An unset bgservice reads as on.
        return prefs.getBoolean("bgservice", true);
    }

    public boolean isSupported() {
        return true;
    }

    public static String host = "voice.service.example";
    public static int httpPort = 8081;
    public static int httpsPort = 8443;
}
