/*
 * Relays voice channel listener events into a Unity scene. Each callback builds a small JSON
 * object from its arguments, with enum values reduced to their ordinal number. It then hands the
 * Unity method name and the JSON text to sendMessageToUnity. That method delivers the message to
 * every game object name registered through addCallbackTarget. The target list is the only shared
 * state, and until a target is added, events are logged and dropped.
 */
package com.taldelor.voicechannel.unity3d.bridge;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.voicechannel.unity3d.log.DebugLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards voice channel events as JSON messages to every registered Unity game object.
 */
public class UnityCallbackBridge implements VoiChannelAPIListener {
    /**
     * Names of the Unity game objects that receive messages. The list stays null until the first
     * addCallbackTarget call, holds no duplicates, and its insertion order is the delivery order.
     */
    private List<String> callbackTargets;

    /**
     * Empties the list but keeps the instance. Before any target has been added this does nothing.
     */
    public void clearCallbacks() {
        if (callbackTargets != null) {
            callbackTargets.clear();
        }
    }

    /**
     * The contains check means that registering "Voice" twice still yields one delivery per event.
     */
    public void addCallbackTarget(String target) {
        if (callbackTargets == null) {
            callbackTargets = new ArrayList<>();
        }
        if (!callbackTargets.contains(target)) {
            callbackTargets.add(target);
        }
    }

    /**
     * method names the Unity script method invoked on each target, and data is passed through
     * unchanged. Every target receives the same pair, in list order.
     */
    public void sendMessageToUnity(String method , String data) {
        DebugLog.debug("VoiceChannel-Unity3D" , "sendMessageToUnity\nmethod: " + method + "\nparam: " + data);
        // A null list and an empty list both mean no receivers, so the event is logged and nothing
        // is sent.
        if (callbackTargets == null || callbackTargets.size() == 0) {
            DebugLog.debug("VoiceChannel-Unity3D" , "empty callback list");
            return;
        }
        for(String target : callbackTargets){
            UnityPlayer.UnitySendMessage(target, method, data);
        }
    }

    /**
     * Removes by string equality. An unknown name, or a list that was never created, leaves the
     * state unchanged.
     */
    public void removeCallbackTarget(String target) {
        if (callbackTargets != null) {
            callbackTargets.remove(target);
        }
    }

    @Override
    public void notifyChannelMemberTypes(Map<String, MemberType> result) {
        DebugLog.debug("VoiceChannel-Unity3D" , "notifyChannelMemberTypes: " + result);
        JSONObject json = new JSONObject();
        try {
            // Each user id becomes a JSON key whose value is the MemberType ordinal. For example,
            // a member with the third constant is sent as {"id":2}, so reordering MemberType
            // constants changes what Unity reads.
            for(Map.Entry<String, MemberType> entry : result.entrySet()) {
                json.put(entry.getKey(), entry.getValue().ordinal());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("notifyChannelMemberTypes", json.toString());
    }

    @Override
    public void notifyChannelTalkMode(TalkMode mode) {
        DebugLog.debug("VoiceChannel-Unity3D" , "notifyChannelTalkMode: " + mode);
        JSONObject json = new JSONObject();
        try {
            // The talk mode also travels as an ordinal, so Unity's side must list TalkMode values
            // in the same order.
            json.put("talkMode", mode.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("notifyChannelTalkMode", json.toString());

    }

    @Override
    public void onChannelRemoved() {
        // The payload here is an empty string rather than JSON, and unlike the other callbacks no
        // debug line is logged first.
        sendMessageToUnity("onChannelRemoved", "");
    }

    @Override
    public void onError(ErrorType error) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onError: " + error);
        JSONObject json = new JSONObject();
        try {
            // The error is sent under the key "exception" as its ErrorType ordinal.
            json.put("exception", error.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onError", json.toString());
    }

    @Override
    public void onExit(boolean success) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onExit: " + success);
        JSONObject json = new JSONObject();
        try {
            // onExit and onExitChannel produce the same {"success":true|false} shape, so only the
            // Unity method name tells them apart.
            json.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onExit", json.toString());
    }

    @Override
    public void onExitChannel(boolean success) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onExitChannel: " + success);
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onExitChannel", json.toString());
    }

    @Override
    public void onGetChannelDetail(ChannelInfo info) {
        JSONObject json = new JSONObject();
        try {
            // The value from getChannel is sent under the key "token". Here a JSON failure is only
            // printed, not reported through DebugLog.
            json.put("token", info.getChannel());
            json.put("name", info.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessageToUnity("onGetChannelDetail", json.toString());
    }

    @Override
    public void onGetChannelMember(String user) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onGetChannelMember: " + user);
        JSONObject json = new JSONObject();
        try {
            // Member join, member removal and talking events all carry the single key "userId", so
            // the Unity handler name is what separates them.
            json.put("userId", user);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onGetChannelMember", json.toString());
    }

    @Override
    public void onGetUserNickname(Map<String, String> result) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onGetUserNickname: " + result);
        JSONObject json = new JSONObject();
        try {
            // Each map key becomes a JSON key holding its string value unchanged, so {"a":"Ann"}
            // arrives as {"a":"Ann"}.
            for(Map.Entry<String, String> entry : result.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onGetUserNickname", json.toString());
    }

    @Override
    public void onJoinChannel(boolean success) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onJoinChannel: " + success);
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onJoinChannel", json.toString());
    }

    @Override
    public void onMuteStateChanged(boolean mute) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onMuteStateChanged: " + mute);
        JSONObject json = new JSONObject();
        try {
            // The local flag mute is sent under the key "muted".
            json.put("muted", mute);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onMuteStateChanged", json.toString());
    }

    @Override
    public void onRemoveChannelMember(String user) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onRemoveChannelMember: " + user);
        JSONObject json = new JSONObject();
        try {
            json.put("userId", user);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onRemoveChannelMember", json.toString());
    }

    @Override
    public void onSilencedStateChanged(boolean silenced, String user) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onSilencedStateChanged: " + silenced + " " + user);
        JSONObject json = new JSONObject();
        try {
            // Both values go in one object, for example {"silenced":true,"userId":"u1"}, so the
            // receiver knows which user changed.
            json.put("silenced", silenced);
            json.put("userId", user);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onSilencedStateChanged", json.toString());
    }

    @Override
    public void onStartTalking(String user) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onStartTalking: " + user);
        JSONObject json = new JSONObject();
        try {
            // Start and stop talking share this payload shape and differ only in the method name
            // passed to Unity.
            json.put("userId", user);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onStartTalking", json.toString());
    }

    @Override
    public void onStopTalking(String user) {
        DebugLog.debug("VoiceChannel-Unity3D" , "onStopTalking: " + user);
        JSONObject json = new JSONObject();
        try {
            // Mirrors onStartTalking, so a Unity handler can pair the two events by their "userId"
            // value.
            json.put("userId", user);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D" , "json failed");
        }
        sendMessageToUnity("onStopTalking", json.toString());
    }
}
