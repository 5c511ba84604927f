/*
 * Gives the lifecycle and activity events as empty hooks, so a subclass overrides only the ones it
 * needs.
 */
package com.u8.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The activity's lifecycle as the channel SDK sees it; every callback does nothing unless
 * overridden.
 */
public class ActivityCallbackAdapter {
    public void onCreate() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * ELNETEC forwards each event here only after this adapter is registered with
     * setActivityCallback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
