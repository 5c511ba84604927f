/*
 * Adapts the host's user plugin interface to the RongHeSDK singleton, passing the Activity given
 * at construction into every call. Constructing it runs initSDK with the host's SDK params, so the
 * Yxme listener and lifecycle hooks are registered as soon as the adapter exists.
 */
package com.elnetec.ronghe;

import android.app.Activity;

import com.u8.sdk.ELNETEC;
import com.u8.sdk.U8UserAdapter;
import com.u8.sdk.UserExtraData;

public class RongHeUser extends U8UserAdapter {

    private Activity context;

    public RongHeUser(Activity context) {
        this.context = context;
        this.initSDK();
    }

    @Override
    public void authFinish(String authData) {
        RongHeSDK.getInstance().authFinish(context, authData);
    }

    @Override
    public void exit() {
        RongHeSDK.getInstance().exit(context);
    }

    public void initSDK() {
        RongHeSDK.getInstance().initSDK(this.context, ELNETEC.getInstance().getSDKParams());
    }

    @Override
    public void login() {
        RongHeSDK.getInstance().login(context);
    }

    @Override
    public void logout() {
        RongHeSDK.getInstance().logout(context);
    }

    @Override
    public void submitExtraData(UserExtraData userExtraData) {
        RongHeSDK.getInstance().submitExtraData(context, userExtraData);
    }
}
