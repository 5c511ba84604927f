// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
// Analytics: answers each submission with a line built from what it received.
package com.yxme.sdk.analytics;

import android.app.Activity;

import com.yxme.sdk.CallBack;
import com.yxme.sdk.UserExtraData;

public class UDAgent {
    private static UDAgent instance;

    public static UDAgent getInstance() {
        if (instance == null) {
            instance = new UDAgent();
        }
        return instance;
    }

    public void init(Activity activity) {
    }

    public void submitData(Activity activity, UserExtraData data, CallBack callBack) {
        callBack.callBack("received dataType=" + data.dataType + " roleID=" + data.roleID + " roleLevel=" + data.roleLevel
                + " serverID=" + data.serverID + " moneyNum=" + data.moneyNum + " orderId=" + data.orderId);
    }
}
