package com.u8.sdk;

/**
 * The game's listener for everything the channel SDK reports.
 */
public interface IU8SDKListener {
    void onResult(int code, String msg);

    /**
     * Called on the main thread; on failure sum and token are empty strings.
     */
    void onAuthResult(boolean success, int authStatus, int code, String sum, String token, String ext);

    void onInitResult(InitResult result);

    void onLoginResult(LoginResult result);

    void onLogout();

    void onPayResult(PayResult data);

    void onSwitchAccount(LoginResult result);

    void onSwitchAccount();
}
