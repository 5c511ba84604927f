// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
package com.yxme.sdk;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {
    void onProxyAttachBaseContext(Context context);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration config);

    void onTerminate();
}
