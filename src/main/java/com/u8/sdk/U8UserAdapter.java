package com.u8.sdk;

/**
 * The user plug-in's calls, with the defaults a channel does not override.
 */
public abstract class U8UserAdapter {
    public void login() {
    }

    /**
     * By default the custom info is dropped and the plain login runs.
     */
    public void login(String customInfo) {
        login();
    }

    public void logout() {
    }

    public void exit() {
    }

    public void submitExtraData(UserExtraData extraData) {
    }

    public void authFinish(String authData) {
    }

    /**
     * Returns "" unless a channel overrides it.
     */
    public String GetCustomData(String data) {
        return "";
    }

    public boolean isMsdkLogin() {
        return false;
    }

    public void splashFinish() {
    }
}
