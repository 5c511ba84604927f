/*
 * Fetches a room's name over plain HTTP and delivers it as a ChannelInfo to the listener of the
 * ApiClient singleton. Failures report ALSDKErrorMsgGetRoomInfo with null (no response), the
 * server status, or 500 (unparseable body).
 */
package com.taldelor.service.request;

import com.taldelor.service.request.ApiClient.ApiMethod;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.service.AlsdkConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfoTask implements Runnable {

    private String roomId;

    public RoomInfoTask(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public void run() {
        Map<String,String> params = new HashMap<String, String>();
        // The room id is the only field besides method; no app key or platform is sent.
        params.put("roomId", roomId);
        String response = ApiClient.send("user", params, ApiMethod.GetRoomInfo);
		if (response == null) {
            ApiClient.getInstance().listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgGetRoomInfo, null);
		} else {
            try {
                JSONObject json = new JSONObject(response);
				int status = Integer.parseInt(json.getString("status"));
                if (status == 200) {
                    // Only the id and the name from room.roomName are filled in; the second
                    // constructor argument stays null.
                    ChannelInfo channel = new ChannelInfo(roomId, null);
                    channel.setName(json.getJSONObject("room").getString("roomName"));
					ApiClient.getInstance().listener.onChannelEvent(AlsdkConstants.MsgType.ALSDKMsgGetRoomInfo,
                            channel);
				} else {
                    ApiClient.getInstance().listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgGetRoomInfo,
                            status);
				}
            } catch (JSONException e) {
                // This is also reached on a 200 reply whose "room" object or "roomName" is
                // missing, since those lookups throw too.
                ApiClient.getInstance().listener.onError(AlsdkConstants.ErrorMsgType.ALSDKErrorMsgGetRoomInfo, 500);
            }
        }
    }
}
