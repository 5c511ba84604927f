package com.taldelor.service;

/**
 * What AiLiaoService reports to its observers, on the main thread.
 */
public interface RemoteMessage {
    void onError(AlsdkConstants.ErrorMsgType msg, Object obj);

    void onMessageWithInfo(AlsdkConstants.MsgType msgType, AlsdkConstants.ChannelInfo2 info, AlsdkConstants.UserState user2);

    void onUserStateChange(AlsdkConstants.MsgType msgType, AlsdkConstants.UserState user1, AlsdkConstants.UserState user2);

    void onEvent(AlsdkConstants.MsgType msgType, Object obj);

    void onChannelEvent(AlsdkConstants.MsgType msgType, Object obj);
}
