/*
 * Logs in to a game server with the SDK's current token and returns the account the server replies
 * with, or null. LOGIN_URL and mServerId are static and mutable, so they must be set before login
 * is called. The post runs on the calling thread, which waits for the reply.
 */
package com.mhsg.u8.order;

import android.util.Log;

import com.u8.sdk.ELNETEC;
import com.u8.sdk.SDKTools;
import com.u8.sdk.verify.UToken;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs the authenticated user in to a game server.
 */
public class U8LoginUtils {
    public static String LOGIN_URL = "";
    public static String mServerId = "";

    /** The account on server mServerId, or null when the URL is unset, unreachable or the reply is not ok. */
    public static U8Account login() {
        UToken token = ELNETEC.getInstance().getUToken();
        // Without a token nothing is posted and the result is null.
        if (token == null) {
            return null;
        }
        // A LinkedHashMap keeps the form fields in the order they are put.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("serverID", mServerId);
        params.put("userID", String.valueOf(token.getUserID()));
        params.put("sdkUserID", token.getSdkUserID());
        params.put("token", token.getToken());
        String reply = SDKTools.httpPost(LOGIN_URL, params);
        try {
            JSONObject json = new JSONObject(reply);
            // Only a state of 1 counts as success; any other value returns null before data is
            // read.
            if (json.getInt("state") != 1) {
                return null;
            }
            JSONObject data = json.getJSONObject("data");
            U8Account account = new U8Account();
            // getString throws when any of the nine fields is missing, so a partial reply also
            // ends in null. The server's camelCase keys fill the snake_case fields.
            account.accountID = data.getString("accountID");
            account.accountName = data.getString("accountName");
            account.accountIP = data.getString("accountIP");
            account.accountPort = data.getString("accountPort");
            account.group_id = data.getString("groupID");
            account.session_key = data.getString("sessionKey");
            account.platform_id = data.getString("platformID");
            account.key = data.getString("key");
            account.userID = data.getString("userID");
            return account;
        } catch (Exception e) {
            Log.e("ELNETEC", "login game server failed, reply: " + reply);
            return null;
        }
    }
}
