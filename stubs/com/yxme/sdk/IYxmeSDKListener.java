// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
package com.yxme.sdk;

import com.yxme.sdk.verify.UToken;

public interface IYxmeSDKListener {
    void onResult(int code, String message);

    void onInitResult(InitResult result);

    void onLoginResult(String result);

    void onAuthResult(UToken token);

    void onPayResult(PayResult result);

    void onLogout();

    void onSwitchAccount();

    void onSwitchAccount(String account);
}
