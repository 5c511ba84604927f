// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
// Sign-in: login() makes a user id and token and reports them through onAuthResult.
package com.yxme.sdk.plugin;

import com.yxme.sdk.YxmeSDK;
import com.yxme.sdk.verify.UToken;

import java.util.Random;
import java.util.UUID;

public class YxmeUser {
    private static YxmeUser instance;
    private final Random random = new Random();

    public static YxmeUser getInstance() {
        if (instance == null) {
            instance = new YxmeUser();
        }
        return instance;
    }

    public boolean isSupport(String method) {
        return "logout".equals(method);
    }

    public void login() {
        final UToken token = new UToken(true, 100000 + random.nextInt(900000), UUID.randomUUID().toString());
        YxmeSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                YxmeSDK.getInstance().getListener().onAuthResult(token);
            }
        });
    }

    public void logout() {
        YxmeSDK.getInstance().getListener().onLogout();
    }

    public void exit() {
        YxmeSDK.getInstance().getListener().onResult(36, "exit");
    }

    public void showAccountCenter() {
    }
}
