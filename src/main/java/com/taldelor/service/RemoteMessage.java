/*
 * Declares the callbacks an observer implements to receive errors, channel and user state updates,
 * and general or channel events, each pairing a message type with its payload.
 */
package com.taldelor.service;

/**
 * What AiLiaoService reports to its observers, on the main thread.
 */
public interface RemoteMessage {
    void onError(AlsdkConstants.ErrorMsgType msg, Object obj);

    void onMessageWithInfo(AlsdkConstants.MsgType msgType, AlsdkConstants.ChannelState info, AlsdkConstants.UserState user);

    void onUserStateChange(AlsdkConstants.MsgType msgType, AlsdkConstants.UserState user, AlsdkConstants.UserState owner);

    void onEvent(AlsdkConstants.MsgType msgType, Object obj);

    void onChannelEvent(AlsdkConstants.MsgType msgType, Object obj);
}
