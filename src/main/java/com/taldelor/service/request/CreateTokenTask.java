/*
 * Requests a room token over HTTPS and reports the result through the owner's listener. On status
 * 200 it delivers the "token" object as JSON text. Otherwise it reports ALSDKErrorMsgCreateToken
 * with null (no response), the server status, or 500 (unparseable body).
 */
package com.taldelor.service.request;

import com.taldelor.service.request.ApiClient.ApiMethod;

import com.taldelor.service.AlsdkConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CreateTokenTask implements Runnable {

    private String roomId;

    public CreateTokenTask(ApiClient owner, String roomId) {
        this.owner = owner;
        this.roomId = roomId;
    }

    private final ApiClient owner;

    @Override
    public void run() {
        Map<String,String> params = new HashMap<String, String>();
        params.put("appKey", AlsdkConstants.ServerConfig.appId);
        // roomId is the only per-call field; the other three come from the fixed server
        // configuration.
        params.put("roomId", roomId);
        params.put("packageName", AlsdkConstants.ServerConfig.appKey);
        params.put("platform", AlsdkConstants.ServerConfig.appToken);
		String response = ApiClient.sendSecure("user", params, ApiMethod.CreateToken);
		if (response == null) {
            owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgCreateToken, null);
		} else {
            try {
                JSONObject json = new JSONObject(response);
				// The status is text in the JSON, e.g. "200", and is parsed before it is compared.
				int status = Integer.parseInt(json.getString("status"));
                if (status == 200) {
                    JSONObject token = json.getJSONObject("token");
                    // The token object is handed over re-serialized as a string, not as a
                    // JSONObject.
                    owner.listener.onChannelEvent(AlsdkConstants.MsgType.ALSDKMsgCreateToken,
							token.toString());
				} else {
                    owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgCreateToken, status);
				}
            } catch (JSONException e) {
                // 500 marks a body that is not valid JSON or lacks "status" or "token".
                owner.listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgCreateToken, 500);
            }
        }
    }
}
