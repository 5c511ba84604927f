/*
 * Keeps one lazily made U8User that hands each user call (login, logout, exit, extra data, auth
 * result, custom data, splash end) to a U8UserAdapter plug-in made by ELNETEC's newPlugin under
 * the key U8_USER_PLUGIN. init must run before any forwarding method, because each of them
 * dereferences plugin without a null check.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.ELNETEC;
import com.u8.sdk.U8UserAdapter;
import com.u8.sdk.UserExtraData;

/**
 * Hands the game's user calls on to the channel's user plug-in.
 */
public class U8User {
    private static U8User instance;
    private U8UserAdapter plugin;

    public static U8User getInstance() {
        if (instance == null) {
            instance = new U8User();
        }
        return instance;
    }

    /** Makes the plug-in named in the developer config, once. */
    public void init() {
        // The null check makes repeated init calls keep the first plug-in instead of making a new
        // one.
        if (plugin == null) {
            plugin = (U8UserAdapter) ELNETEC.getInstance().newPlugin("U8_USER_PLUGIN");
        }
    }

    public void login() {
        plugin.login();
    }

    public void login(String customInfo) {
        plugin.login(customInfo);
    }

    public void logout() {
        plugin.logout();
    }

    public void exit() {
        plugin.exit();
    }

    public void submitExtraData(UserExtraData extraData) {
        plugin.submitExtraData(extraData);
    }

    public void authFinish(String authData) {
        plugin.authFinish(authData);
    }

    public String GetCustomData(String data) {
        return plugin.GetCustomData(data);
    }

    public boolean isMsdkLogin() {
        return plugin.isMsdkLogin();
    }

    public void splashFinish() {
        plugin.splashFinish();
    }
}
