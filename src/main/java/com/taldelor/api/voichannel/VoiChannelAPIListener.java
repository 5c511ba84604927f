/*
 * Callback set for voice channel events. Join and exit results arrive as success flags. Talking,
 * silencing and member removal are keyed by user name. Roles come as a name-to-MemberType map,
 * talk mode as a TalkMode, and failures as an ErrorType.
 */
package com.taldelor.api.voichannel;

import java.util.Map;

/**
 * 语聊事件监听器，回调在主线程
 */
public interface VoiChannelAPIListener {
    void notifyChannelMemberTypes(Map<String, MemberType> result);

    void notifyChannelTalkMode(TalkMode mode);

    void onChannelRemoved();

    void onError(ErrorType error);

    void onExit(boolean success);

    void onExitChannel(boolean success);

    void onGetChannelDetail(ChannelInfo info);

    void onGetChannelMember(String user);

    void onGetUserNickname(Map<String, String> result);

    void onJoinChannel(boolean success);

    void onMuteStateChanged(boolean mute);

    void onRemoveChannelMember(String user);

    void onSilencedStateChanged(boolean silenced, String user);

    void onStartTalking(String user);

    void onStopTalking(String user);
}
