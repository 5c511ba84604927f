/*
 * Adds the SDK's app name, channel and user id, the package name and a time in whole seconds to
 * the caller's event, then posts the event as JSON to the configured track URL on a new thread. If
 * adding these fields throws, the event is logged and not sent. A null reply from the post is only
 * logged.
 */
package com.elnetec.ronghe.util;

import android.app.Activity;
import android.util.Log;

import com.elnetec.ronghe.RongHeSDK;
import com.u8.sdk.ELNETEC;
import com.u8.sdk.SDKTools;

import org.json.JSONObject;

/**
 * Sends tracking events to the tracking URL of the developer config, in the background.
 */
public class RongHeTrackUtils {

    /**
     * The caller's JSONObject is changed in place and later posted from the new thread, so the
     * caller should not change it after this call. Keys already present under these names are
     * overwritten.
     */
    public static void request(Activity context, final JSONObject event) {
        try {
            RongHeSDK sdk = RongHeSDK.getInstance();
            event.put("appname", sdk.getAppName());
            event.put("channel", sdk.getChannel());
            event.put("userid", sdk.getUserId());
            event.put("package_name", context.getPackageName());
            event.put("time", System.currentTimeMillis() / 1000);
            if (sdk.isDebug()) {
                Log.d("elnetec", "track: " + event);
            }
        } catch (Exception e) {
            Log.e("elnetec", "track event failed: " + e);
            return;
        }
        final String url = ELNETEC.getInstance().getSDKParams().getString("U8_TRACK_URL");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SDKTools.httpPost(url, event) == null) {
                    Log.e("elnetec", "track failed: " + event);
                }
            }
        }).start();
    }
}
