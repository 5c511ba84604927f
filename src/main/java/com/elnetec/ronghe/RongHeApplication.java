package com.elnetec.ronghe;

import android.content.Context;
import android.content.res.Configuration;

import com.u8.sdk.ELNETEC;
import com.yxme.sdk.IApplicationListener;
import com.yxme.sdk.YxmeSDK;

/**
 * Each proxy lifecycle callback is forwarded to ELNETEC with the Application fetched from YxmeSDK at
 * call time, not one stored here.
 */
public class RongHeApplication implements IApplicationListener {

	@Override
	public void onProxyAttachBaseContext(Context context) {
		ELNETEC.getInstance().onAppAttachBaseContext(YxmeSDK.getInstance().getApplication(), context);
	}

	@Override
	public void onProxyConfigurationChanged(Configuration config) {
		ELNETEC.getInstance().onAppConfigurationChanged(YxmeSDK.getInstance().getApplication(), config);
	}

	@Override
	public void onProxyCreate() {
		ELNETEC.getInstance().onAppCreate(YxmeSDK.getInstance().getApplication());
	}

	@Override
	public void onTerminate() {
		ELNETEC.getInstance().onAppTerminate(YxmeSDK.getInstance().getApplication());
	}
}
