// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
// Billing: answers unpaid (11) unless a test's own call has set paid (then 10).
package com.yxme.sdk.plugin;

import com.yxme.sdk.PayParams;
import com.yxme.sdk.YxmeSDK;

public class YxmePay {
    private static YxmePay instance;
    private static boolean paid = false;

    public static YxmePay getInstance() {
        if (instance == null) {
            instance = new YxmePay();
        }
        return instance;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public void pay(final PayParams params) {
        YxmeSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                YxmeSDK.getInstance().getListener().onResult(paid ? 10 : 11, "order " + params.orderID);
            }
        });
    }
}
