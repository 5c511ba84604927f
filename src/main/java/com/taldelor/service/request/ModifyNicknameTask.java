/*
 * Sends a nickname change over plain HTTP and reports only failures, through the owner's listener
 * with ALSDKErrorMsgConnectionTrust. A successful update produces no callback. A null response,
 * from a network or HTTP error, also ends silently.
 */
package com.taldelor.service.request;

import com.taldelor.service.request.ApiClient.ApiMethod;

import com.taldelor.service.AlsdkConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ModifyNicknameTask implements Runnable {

    /**
     * Supplies the listener; the same ApiClient that created the task.
     */
    private final ApiClient owner;

    String userGameName;
    String nickname;

    public ModifyNicknameTask(ApiClient owner, String userGameName, String nickname) {
        this.owner = owner;
        this.userGameName = userGameName;
        this.nickname = nickname;
    }

    @Override
    public final void run() {

		Map<String,String> params = new HashMap<String, String>();
		params.put("method", "modifyUserInfo");
		params.put("appKey", AlsdkConstants.ServerConfig.appId);
		params.put("userGameName", userGameName);
        params.put("platform", AlsdkConstants.ServerConfig.appToken);
        params.put("packageName", AlsdkConstants.ServerConfig.appKey);
		params.put("nickname", nickname);
        String response = ApiClient.send("user", params, ApiMethod.ModifyUserInfo);

		// Nothing is reported when post returned null, so callers cannot tell a transport failure
		// from success.
		if (response != null) {
            JSONObject responseObject;
            String status;
            try {
                responseObject = new JSONObject(response);
                status = responseObject.getString("status");
            } catch (JSONException e) {
                owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgConnectionTrust, 500);
                // The return is required because status is still unassigned on this path.
                return;
            }

            int statusCode = Integer.parseInt(status);
            // A reply such as {"status":"404"} leads to onError with 404; status 200 falls through
            // with no call.
            if (statusCode != 200) {
                owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgConnectionTrust,
                        statusCode);
            }
		}
	}
}
