// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
// Holds the application, the activity and the listener; the activity lifecycle calls only log.
package com.yxme.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class YxmeSDK {
    private static YxmeSDK instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    Application application;
    private Activity context;
    private IYxmeSDKListener listener;

    public static YxmeSDK getInstance() {
        if (instance == null) {
            instance = new YxmeSDK();
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public Activity getContext() {
        return context;
    }

    public IYxmeSDKListener getListener() {
        return listener;
    }

    public void setSDKListener(IYxmeSDKListener listener) {
        this.listener = listener;
    }

    public void init(Activity activity) {
        context = activity;
    }

    /** The channel in the manifest meta-data YXME_CHANNEL. */
    public int getCurrChannel() {
        try {
            return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getInt("YXME_CHANNEL");
        } catch (Exception e) {
            return 0;
        }
    }

    public void runOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    private void lifecycle(String name) {
        Log.i("YxmeSDK", name);
    }

    public void onCreate() {
        lifecycle("onCreate");
    }

    public void onStart() {
        lifecycle("onStart");
    }

    public void onStop() {
        lifecycle("onStop");
    }

    public void onRestart() {
        lifecycle("onRestart");
    }

    public void onResume() {
        lifecycle("onResume");
    }

    public void onPause() {
        lifecycle("onPause");
    }

    public void onDestroy() {
        lifecycle("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        lifecycle("onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lifecycle("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        lifecycle("onRequestPermissionResult " + requestCode);
    }
}
