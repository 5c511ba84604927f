package com.taldelor.service;

import com.taldelor.model.Channel;
import com.taldelor.model.User;

/**
 * Class:AlsdkConstants
 * Description: AlSDK message types, states and data holders
 */
public class AlsdkConstants {
    /**
     * Each constant is one management action. The trailing comments give its effect.
     */
    public enum ChannelManageOp {
        ALSDKChannelManageKickMember, //kick member
        ALSDKChannelManageElevateAdmin, //elevate admin member
        ALSDKChannelManageCancelAdmin, //cancel admin member
        ALSDKChannelManageMakeMemberMute, //mute member's microphone
        ALSDKChannelManageMakeMemberUnMute, //un-mute member's microphone
        ALSDKChannelManageMakeMemberDeaf, //mute member's sound
        ALSDKChannelManageMakeMemberUndeaf, //un-mute member's sound
        ALSDKChannelManageMakeMemberMuteAndDeaf, //mute member's sound and microphone
        ALSDKChannelManageMakeMemberUnMuteAndDeaf, //un-mute member's sound and microphone
        ALSDKChannelManageFreedomTalk, //set channel to "free talk" mode
        ALSDKChannelManageAdminTalk, //set channel to "admin talk" mode
        ALSDKChannelManageChangeName, //change channel's name
        ALSDKChannelManageSetPassword, //change channel's password
        /**
         * Placeholder after the real operations.
         */
        ALSDKChannelManageMaxUnknow
    }

    /**
     * The handler maps only some of these types. The rest are reported as ErrorUnknown.
     */
    public enum ErrorMsgType {
        ALSDKErrorMsgConnection, //network error
        ALSDKErrorMsgConnectionTrust, //trust-connection error
        ALSDKErrorMsgTranferException, //data transfer error
        ALSDKErrorMsgReg, //register error
        ALSDKErrorMsgRegParamter, //register parameter error
        ALSDKErrorMsgRegSystem, //register system error
        ALSDKErrorMsgLoginRejected, //login reject error
        ALSDKErrorMsgChannelPermissionDenied, //channel permission deny error
        ALSDKErrorMsgGetChannelMemberType, //get all member type error
        ALSDKErrorMsgGetChannelElevateCancelAdmin, //elevate or cancel admin member error
        ALSDKErrorMsgChannelTalkModeType,//get talking mode error
        ALSDKErrorMsgChannelGetTalkingModeType,//get current talking member error
        ALSDKErrorMsgCreateToken, //get token error
        ALSDKErrorMsgGetRoomInfo, //get room info error
        ALSDKErrorMsgUnknown
    }

    /**
     * The handler maps five of these reasons. The others produce ErrorUnknown.
     */
    public enum LoginFailedReason {
        ALSDKLoinFailedReasonNone,
        ALSDKLoinFailedReasonWrongVersion,
        ALSDKLoinFailedReasonInvalidUsername, //invaild username
        ALSDKLoinFailedReasonWrongUserPassword,
        ALSDKLoinFailedReasonWrongServerPassword,
        ALSDKLoinFailedReasonUsernameInUse, //username is used
        ALSDKLoinFailedReasonServerIsFull, //max members' count of a channel
        ALSDKLoinFailedReasonNoCertificate,
        ALSDKLoginFailedReasonInvalidChannel
    }

    /**
     * Handlers switch on these constants by name.
     */
    public enum MsgType {
        ALSDKMsgConnected,
        ALSDKMsgCreateToken,
        ALSDKMsgGetRoomInfo,
        ALSDKMsgRegSucceed,
        ALSDKMsgLoginSucceed,
        ALSDKMsgJoinChannelSucceed,
        ALSDKMsgExitChannelSucceed,
        ALSDKMsgJoinedChannelUserState,
        ALSDKMsgGetChannelPermissionSucceed,
        ALSDKMsgChannelRemoved,
        ALSDKMsgChannelGetPermission,
        ALSDKMsgChannelACLMessage,
        ALSDKMsgChannelGetMembersType,
        ALSDKMsgChannelGetMembersInfo,
        ALSDKMsgChannelFreedomTalkModeSucceed,
        ALSDKMsgChannelAdminTalkModeSucceed,
        ALSDKMsgChannelTalkingModeState,
        ALSDKMsgChannelManageElevateAdmin,
        ALSDKMsgChannelManageCancelAdmin,
        ALSDKMsgUserTalkStateChange,
        ALSDKMsgUserSelfMutedOrDeafened,
        ALSDKMsgUserRemovedSelfMuteOrDeafen,
        ALSDKMsgUserMutedOrDeafenedByAdmin,
        ALSDKMsgUserRemovedMuteOrDeafenedByAdmin,
        ALSDKMsgUserStateRecordingChanged,
        ALSDKMsgUserMutedByAdmin,
        ALSDKMsgUserUnMutedByAdmin,
        ALSDKMsgUserDeafByAdmin,
        ALSDKMsgUserUnDeafByAdmin,
        ALSDKMsgUserKickedByAdmin,
        ALSDKMsgUserBannedByAdmin,
        ALSDKMsgUserRenamed,
        ALSDKMsgUserOnline,
        ALSDKMsgUserOffline,
        ALSDKMsgUnkown
    }

    /**
     * Only Permission, ChannelFull, ChannelNotExist and ChannelTokenWrong map to specific errors
     * in the handler.
     */
    public enum PermissionDenyType {
        ALSDKPermissionDenied_DenyTypeUnkown,
        ALSDKPermissionDenied_DenyTypeText,
        ALSDKPermissionDenied_DenyTypePermission,
        ALSDKPermissionDenied_DenyTypeSuperUser,
        ALSDKPermissionDenied_DenyTypeChannelName,
        ALSDKPermissionDenied_DenyTypeTextTooLong,
        ALSDKPermissionDenied_DenyTypeH9K,
        ALSDKPermissionDenied_DenyTypeTemporaryChannel,
        ALSDKPermissionDenied_DenyTypeMissingCertificate,
        ALSDKPermissionDenied_DenyTypeUserName,
        ALSDKPermissionDenied_DenyTypeChannelFull, //max members' count of a channel
        ALSDKPermissionDenied_DenyTypeChannelNotExist,//channel not exist
        ALSDKPermissionDenied_DenyTypeChannelTokenWrong
    }

    /**
     * Order matches the mode numbers 0 to 3 used in UserState.copyFrom.
     */
    public enum TalkState {
        ALSDKTalkStatePassive,
        ALSDKTalkStateTalking,
        ALSDKTalkStateWhispering,
        ALSDKTalkStateShouting
    }

    /**
     * These are the actions a user can apply to their own voice.
     */
    public enum VoiceManageOp {
        ALSDKVoiceManageStartTalking,
        ALSDKVoiceManageStopTalking,
        ALSDKVoiceManageSelfMuteAndDeaf, //mute self's microphone and sound
        ALSDKVoiceManageSelfUnMuteAndDeaf,//unmute self's microphone and sound
        ALSDKVoiceManageSelfMute, //mute self's microphone
        ALSDKVoiceManageSelfUnMute, //un-mute self's microphone
        ALSDKVoiceManageSelfDeaf, //mute self's sound
        ALSDKVoiceManageSelfUnDeaf //un-mute self's sound
    }

    /**
     * A mutable channel holder, which VoiceMessageHandler reads only through index.
     */
    public static class ChannelState {
        /**
         * Defaults to 1, not 0, when no channel has been copied in.
         */
        public int index = 1;//room id
        public String label = "";//room name

        public void copyFrom(Channel channel) {
            // A null channel keeps the defaults, index 1 and an empty label.
            if (channel != null) {
                this.index = channel.channelId;
                this.label = channel.name;
            }
        }
    }

    /**
     * Static fields are shared process-wide, so every instance sees the same credentials.
     */
    public static class ServerConfig {
        public static String appId;
        public static String appKey;
        public static String appToken;
        public static String appSecret;
    }

    /**
     * A mutable holder that is filled field by field. Every field except channelId starts at the
     * Java default until copyFrom runs.
     */
    public static class UserState {
        public int userId;
        public String userName;    //user name
        public TalkState talkState;
        public int volume;
        public boolean muted;
        public boolean deafened;
        public boolean selfMuted;
        public boolean selfDeafened;
        /**
         * -1 marks no channel. copyFrom never sets this field.
         */
        public int channelId = -1;

        public void copyFrom(User user) {
            // A null user leaves every field at its previous value, including channelId at -1.
            if (user != null) {
                // The session id, not a persistent account id, becomes userId.
                this.userId = user.sessionId;
                this.userName = user.name;
                // The user's level is copied into volume.
                this.volume = user.level;
                this.muted = user.isMuted;
                this.deafened = user.isDeafened;
                this.selfMuted = user.isPinned;
                this.selfDeafened = user.isBlocked;
                // Modes 0 to 3 map in order to the four talk states. Any other mode leaves
                // talkState unchanged, so it may stay null.
                switch (user.mode) {
                    case 0:
                        this.talkState = TalkState.ALSDKTalkStatePassive;
                        break;
                    case 1:
                        this.talkState = TalkState.ALSDKTalkStateTalking;
                        break;
                    case 2:
                        this.talkState = TalkState.ALSDKTalkStateWhispering;
                        break;
                    case 3:
                        this.talkState = TalkState.ALSDKTalkStateShouting;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
