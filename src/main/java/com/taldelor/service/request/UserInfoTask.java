/*
 * Looks up nicknames for a list of users over plain HTTP and delivers a map from userGameName to
 * nickname, through the owner's listener as ALSDKMsgChannelGetMembersInfo. Parsing happens inside
 * the try block, and afterwards the status is parsed again to choose between the event and
 * ALSDKErrorMsgUnknown. A null response produces no callback.
 */
package com.taldelor.service.request;

import com.taldelor.service.request.ApiClient.ApiMethod;

import com.taldelor.service.AlsdkConstants;
import com.taldelor.set.Globals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserInfoTask implements Runnable {

    private final ApiClient owner;

    String userGameName;
    JSONArray userList;

    public UserInfoTask(ApiClient owner, String userGameName, JSONArray userList) {
        this.owner = owner;
        this.userGameName = userGameName;
        this.userList = userList;
    }

    @Override
    public final void run() {

		Map<String,String> params = new HashMap<String, String>();
		params.put("appKey", AlsdkConstants.ServerConfig.appId);
		params.put("userGameName", userGameName);
        params.put("platform", AlsdkConstants.ServerConfig.appToken);
        params.put("packageName", AlsdkConstants.ServerConfig.appKey);
        // The JSON array is sent as one text field, e.g. ["a","b"].
        params.put("userList", userList.toString());
        String response = ApiClient.send("user", params, ApiMethod.GetUserInfo);

		if (response != null) {
            Globals.logDebug(this, "get userinfo: " + response);
            String status;
            JSONObject responseObject;
            String infoList;
            HashMap<String, String> infos = new HashMap<String, String>();
            try {
                responseObject = new JSONObject(response);
                status = responseObject.getString("status");
                // userinfoList is read before the status is checked, so a reply that lacks it goes
                // to the catch and reports 500 rather than its own status.
                infoList = responseObject.getString("userinfoList");
                int result = Integer.parseInt(status);
                if (result == 200) {
                    // The list arrives as text and is parsed a second time as an array.
                    JSONArray userList = new JSONArray(infoList);
                    if (userList.length() < 1) {
                        // An empty list on status 200 returns with no callback at all.
                        return;
                    }
                    for (int i = 0; i < userList.length(); i++) {
                        JSONObject info = userList.getJSONObject(i);
                        // If a name appears twice, the later entry's nickname wins.
                        infos.put(info.getString("userGameName"), info.getString("nickname"));
                    }
                }
            } catch (JSONException e) {
                owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgUnknown, 500);
                return;
            }

            // Reaching here with 200 means every list entry parsed, so the map is complete.
            int statusCode = Integer.parseInt(status);
            if (statusCode == 200) {
                owner.listener.onChannelEvent(
                        AlsdkConstants.MsgType.ALSDKMsgChannelGetMembersInfo, infos);
            } else {
                // A non-200 reply such as "403" passes 403 as the error code.
                owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgUnknown,
                        statusCode);
            }
		}
	}
}
