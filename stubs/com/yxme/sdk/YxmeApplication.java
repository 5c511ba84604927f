// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
// The proxy Application: makes the IApplicationListener named by the manifest meta-data
// YXME_APPLICATION_PROXY_NAME and hands the application's lifecycle on to it.
package com.yxme.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class YxmeApplication extends Application {
    private IApplicationListener listener;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        YxmeSDK.getInstance().application = this;
        try {
            String name = base.getPackageManager().getApplicationInfo(base.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("YXME_APPLICATION_PROXY_NAME");
            listener = (IApplicationListener) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("no application proxy", e);
        }
        listener.onProxyAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listener.onProxyCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        listener.onProxyConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        listener.onTerminate();
    }
}
