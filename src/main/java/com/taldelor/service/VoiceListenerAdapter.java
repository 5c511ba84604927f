/*
 * Gives empty bodies to the five RemoteMessage callbacks it overrides, so a subclass overrides
 * only the ones it needs; VoiceMessageHandler extends it and overrides all five, and calls none of
 * these empty versions.
 */
package com.taldelor.service;

/**
 * Class:VoiceListenerAdapter
 * Description: default implementation of RemoteMessage
 */
public class VoiceListenerAdapter implements RemoteMessage {

    @Override
    public void onError(AlsdkConstants.ErrorMsgType msg, Object obj) {
    }

    @Override
    public void onMessageWithInfo(AlsdkConstants.MsgType msgType, AlsdkConstants.ChannelState info, AlsdkConstants.UserState user) {
    }

    @Override
    public void onUserStateChange(AlsdkConstants.MsgType msgType, AlsdkConstants.UserState user, AlsdkConstants.UserState owner) {
    }

    @Override
    public void onEvent(AlsdkConstants.MsgType msgType, Object obj) {
    }

    @Override
    public void onChannelEvent(AlsdkConstants.MsgType msgType, Object obj) {
    }
}
