/*
 * Carries the values a channel sign-in returns, which ELNETEC sends as form fields to the auth URL
 * and which toJsonString can turn into JSON text for the game.
 */
package com.u8.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the channel SDK's sign-in gives; the game server authenticates it.
 */
public class LoginResult {
    private String sid;
    private String channel;
    private String expansion;
    private String version;
    private String sdkversion;
    private boolean sdkExit;

    /**
     * Values are stored as given, with no checks; nulls are allowed.
     */
    public LoginResult(String sid, String channel, String expansion, String version, String sdkversion, boolean sdkExit) {
        this.sid = sid;
        this.channel = channel;
        this.expansion = expansion;
        this.version = version;
        this.sdkversion = sdkversion;
        this.sdkExit = sdkExit;
    }

    public String getSid() {
        return sid;
    }

    public String getChannel() {
        return channel;
    }

    public String getExpansion() {
        return expansion;
    }

    public String getVersion() {
        return version;
    }

    public String getSdkversion() {
        return sdkversion;
    }

    public boolean isSDKExit() {
        return sdkExit;
    }

    /**
     * With org.json, putting a null value removes the key, so a null field is left out of the JSON
     * rather than written as null.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", sid);
            json.put("channel", channel);
            json.put("expansion", expansion);
            json.put("version", version);
            json.put("sdkversion", sdkversion);
            json.put("sdkExit", sdkExit);
        } catch (JSONException e) {
            // Keys are non-null literals and the values are strings or a boolean, so this catch is
            // not expected to run.
            e.printStackTrace();
        }
        return json.toString();
    }
}
