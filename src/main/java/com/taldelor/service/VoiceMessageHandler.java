/*
 * Turns SDK callbacks into calls on a VoiChannelManager: each callback picks a numeric message
 * code and a payload and passes them to client.handleMessage, so what each code means is decided
 * by the manager. onError first maps SDK error enums or integer codes to the app's ErrorType and
 * reports the result under code 999, unless a token refresh succeeds for a missing-channel case,
 * which returns without a report. CreateToken errors call clearCreatingToken and transfer errors
 * call onTokenInvalid before the report; a created token goes to onCreateToken.
 */
package com.taldelor.service;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.set.Globals;

import java.util.Map;

/**
 * Class:VoiceMessageHandler
 * Description:receives AlSDK's messages and forwards them to the VoiChannelManager
 */
public class VoiceMessageHandler extends VoiceListenerAdapter {
    /**
     * Every forwarding call goes through this manager, so it must be non-null by the time a
     * message arrives.
     */
    private VoiChannelManager client;
    private VoiceChannelController channelListener;

    public VoiceMessageHandler(VoiChannelManager client, VoiceChannelController channelListener) {
        this.client = client;
        this.channelListener = channelListener;
    }

    /**
     * AlSDK's error message
     */
    @Override
    public void onError(AlsdkConstants.ErrorMsgType msg, Object obj) {
        // Starts as ErrorUnknown, so any error type or code not matched below, such as
        // ALSDKErrorMsgReg, is still reported, as ErrorUnknown.
        ErrorType etype = ErrorType.ErrorUnknown;
        switch (msg) {
            case ALSDKErrorMsgConnection://网络出错
                etype = ErrorType.ErrorNetworkInvalid;
                break;
            case ALSDKErrorMsgConnectionTrust: //证书验证出错
            case ALSDKErrorMsgGetChannelMemberType://获取成员列表出错
            case ALSDKErrorMsgGetChannelElevateCancelAdmin://设置/取消管理员出错
            case ALSDKErrorMsgChannelTalkModeType://获取模式出错
            case ALSDKErrorMsgChannelGetTalkingModeType://获取当前正在讲话用户状态出错
            case ALSDKErrorMsgCreateToken://创建Token
                // The grouped cases share the integer-code mapping below; only a CreateToken
                // failure also calls clearCreatingToken first.
                if (msg == AlsdkConstants.ErrorMsgType.ALSDKErrorMsgCreateToken) {
                    client.clearCreatingToken();
                }
                // A null payload counts as a network failure; otherwise obj must be an Integer,
                // e.g. 1003 maps to ErrorChannelIsNotExist and 4001 to ErrorPermissionDenial,
                // while any unlisted value keeps ErrorUnknown.
                if (obj == null) {
                    etype = ErrorType.ErrorNetworkInvalid;
                } else {
                    if ((Integer) obj == 500) {
                        etype = ErrorType.ErrorUnknown;
                    } else if ((Integer) obj == 1003) {
                        etype = ErrorType.ErrorChannelIsNotExist;
                    } else if ((Integer) obj == 2001) {
                        etype = ErrorType.ErrorAppNotExsit;
                    } else if ((Integer) obj == 3001) {
                        etype = ErrorType.ErrorUserNotExsit;
                    } else if ((Integer) obj == 4001) {
                        etype = ErrorType.ErrorPermissionDenial;
                    }
                }
                break;
            case ALSDKErrorMsgTranferException://远程连接失效
                etype = ErrorType.ErrorNetworkInvalid;
                // Besides reporting a network error, this notifies the manager through
                // onTokenInvalid before the code 999 report.
                client.onTokenInvalid();
                break;
            case ALSDKErrorMsgLoginRejected://登录失败
                // obj is expected to be a LoginFailedReason; a null or unlisted reason, such as
                // WrongVersion, leaves ErrorUnknown.
                AlsdkConstants.LoginFailedReason reason = (AlsdkConstants.LoginFailedReason) obj;
                if (reason == AlsdkConstants.LoginFailedReason.ALSDKLoinFailedReasonInvalidUsername) {
                    etype = ErrorType.ErrorInvalidUserID;
                } else if (reason == AlsdkConstants.LoginFailedReason.ALSDKLoinFailedReasonUsernameInUse) {
                    etype = ErrorType.ErrorUserIDInUse;
                } else if (reason == AlsdkConstants.LoginFailedReason.ALSDKLoinFailedReasonServerIsFull) {
                    etype = ErrorType.ErrorServerIsFull;
                } else if (reason == AlsdkConstants.LoginFailedReason.ALSDKLoinFailedReasonWrongUserPassword) {
                    etype = ErrorType.ErrorWrongPassword;
                } else if (reason == AlsdkConstants.LoginFailedReason.ALSDKLoginFailedReasonInvalidChannel) {
                    // When refreshExpiredToken returns true the method returns before
                    // handleMessage, so no error reaches the manager; only a false result reports
                    // ErrorChannelIsNotExist.
                    if (client.refreshExpiredToken() == true) {
                        return; //reset
                    }
                    etype = ErrorType.ErrorChannelIsNotExist;
                }
                break;
            case ALSDKErrorMsgChannelPermissionDenied://权限被拒绝
                // obj is expected to be a PermissionDenyType; deny types not listed here, such as
                // TextTooLong, fall back to ErrorUnknown.
                AlsdkConstants.PermissionDenyType deny = (AlsdkConstants.PermissionDenyType) obj;
                if (deny == AlsdkConstants.PermissionDenyType.ALSDKPermissionDenied_DenyTypePermission) {
                    etype = ErrorType.ErrorPermissionDenial;
                } else if (deny == AlsdkConstants.PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelFull) {
                    etype = ErrorType.ErrorChannelIsFull;
                } else if (deny == AlsdkConstants.PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelNotExist) {
                    // Same early return as the invalid-channel login case: a successful token
                    // refresh suppresses the error report.
                    if (client.refreshExpiredToken() == true)
                        return; //reset
                    etype = ErrorType.ErrorChannelIsNotExist;
                } else if (deny == AlsdkConstants.PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelTokenWrong) {
                    etype = ErrorType.ErrorWrongPassword;
                }
                break;
            default:
                break;
        }

        // Every path that does not return early ends here, so each onError call makes at most one
        // report, tagged with code 999.
        client.handleMessage(999, etype);
    }

    /**
     * Channel message
     */
    @Override
    public void onMessageWithInfo(final AlsdkConstants.MsgType msgType, AlsdkConstants.ChannelState channel, AlsdkConstants.UserState user) {
        // Only four message types are forwarded; the channel ones pass channel.index and the
        // member ones pass the UserState, so channel or user must be non-null for the matching
        // case.
        switch (msgType) {
            case ALSDKMsgJoinChannelSucceed:
                client.handleMessage(2, channel.index);
                break;
            case ALSDKMsgExitChannelSucceed:
                client.handleMessage(4, user);
                break;
            case ALSDKMsgJoinedChannelUserState:
                // A user the manager already knows by name is not reported again; only names for
                // which isMember returns false go out under code 3.
                if (client.isMember(user.userName))
                    break;
                client.handleMessage(3, user);
                break;
            case ALSDKMsgChannelRemoved:
                client.handleMessage(14, channel.index);
                break;
            default:
                break;
        }
    }

    /**
     * member message
     */
    @Override
    public void onUserStateChange(final AlsdkConstants.MsgType msgType, AlsdkConstants.UserState user, AlsdkConstants.UserState owner) {
        switch (msgType) {
            case ALSDKMsgUserTalkStateChange://降麦
                // Passive maps to code 9; Talking, Whispering, Shouting and a null talkState all
                // take the else branch and map to code 10.
                if (user.talkState == AlsdkConstants.TalkState.ALSDKTalkStatePassive) {
                    client.handleMessage(9, user);
                } else {//上麦
                    client.handleMessage(10, user);
                }

                break;
            case ALSDKMsgUserSelfMutedOrDeafened://开启自己声音静音
                client.handleMessage(7, user);
                break;
            case ALSDKMsgUserRemovedSelfMuteOrDeafen://取消自己声音静音
                client.handleMessage(8, user);
                break;
            case ALSDKMsgUserMutedByAdmin://被管理员静音
                client.handleMessage(5, user);
                break;
            case ALSDKMsgUserUnMutedByAdmin://被管理员取消静音
                client.handleMessage(6, user);
                break;
            // A kick and going offline both reuse code 4, the same code used for
            // ALSDKMsgExitChannelSucceed, so all three reach the manager as the same message code
            // with the user.
            case ALSDKMsgUserKickedByAdmin://踢出房间
                client.handleMessage(4, user);
                break;
            case ALSDKMsgUserOffline://主动离开房间
                client.handleMessage(4, user);
                break;
            default:
                break;
        }
    }

    /**
     * AlSDK's message
     */
    @Override
    public void onEvent(AlsdkConstants.MsgType msgType, Object obj) {
        // The three checks are independent ifs; registration and connection success are only
        // logged, while only login success reaches the manager, with obj passed unchanged under
        // code 0.
        if (msgType == AlsdkConstants.MsgType.ALSDKMsgRegSucceed) {
            Globals.logError(this, "Registr WebServer successfully.");
        }
        if (msgType == AlsdkConstants.MsgType.ALSDKMsgConnected) {
            Globals.logError(this, "Connected VoiceChannel successfully.");
        }
        if (msgType == AlsdkConstants.MsgType.ALSDKMsgLoginSucceed) {
            client.handleMessage(0, obj);
        }
    }

    /**
     * Channel message
     */
    @Override
    public void onChannelEvent(AlsdkConstants.MsgType msgType, Object obj) {
        // obj is cast by message type: a member map keyed by Integer for code 11, a TalkMode for
        // code 12, a String token for token creation; member info and room info pass through
        // unchanged as codes 13 and 15.
        if (msgType == AlsdkConstants.MsgType.ALSDKMsgChannelGetMembersType) {//所有成员类型
            Map<Integer, AlsdkConstants.UserState> mem = (Map<Integer, AlsdkConstants.UserState>) obj;
            client.handleMessage(11, mem);
        } else if (msgType == AlsdkConstants.MsgType.ALSDKMsgChannelGetMembersInfo) {//获取频道所有成员返回信息
            client.handleMessage(13, obj);
        } else if (msgType == AlsdkConstants.MsgType.ALSDKMsgChannelTalkingModeState) {//获取频道模式
            TalkMode mode = (TalkMode) obj;
            client.handleMessage(12, mode);
        } else if (msgType == AlsdkConstants.MsgType.ALSDKMsgChannelACLMessage) {
        } else if (msgType == AlsdkConstants.MsgType.ALSDKMsgCreateToken) {
            String token = (String) obj;
            // A null token is reported as ErrorUnknown under code 999, the same code onError uses;
            // a non-null token goes to onCreateToken.
            if (token == null) {
                client.handleMessage(999, ErrorType.ErrorUnknown);
            } else
                client.onCreateToken(token);
        } else if (msgType == AlsdkConstants.MsgType.ALSDKMsgGetRoomInfo) {
            client.handleMessage(15, obj);
        }
    }
}
