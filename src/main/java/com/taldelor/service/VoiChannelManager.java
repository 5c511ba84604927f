/*
 * Bridges a voice-channel controller to app listeners. The controller reports numbered events to
 * handleMessage, which updates the login state, channel id, member and talking maps and talk
 * permission, then posts listener callbacks to the main thread. Public actions return early until
 * init has set appKey, and while logged out they report ErrorNetworkInvalid through
 * handleMessage(999). Room connection tokens are cached in SharedPreferences under "appKey_roomId"
 * keys. A token is marked used once connected, and is dropped or re-requested when the connection
 * fails. A channelId of 1 means "not in a channel", and most channel events and talk actions are
 * ignored while it holds.
 */
package com.taldelor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.crash.CrashReportConfig;
import com.taldelor.service.AlsdkConstants.ChannelManageOp;
import com.taldelor.service.AlsdkConstants.ServerConfig;
import com.taldelor.service.AlsdkConstants.UserState;
import com.taldelor.service.AlsdkConstants.VoiceManageOp;
import com.taldelor.set.Globals;
import com.taldelor.set.QualityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class VoiChannelManager {


	/**
	 * Set by logout so that the next ErrorNetworkInvalid is absorbed in handleMessage(999) without
	 * an onError callback; that branch clears it again.
	 */
	boolean forceLogout = false;
	/**
	 * 当前用户的id
	 */
	private String currentUserId = "";
	/**
	 * Sentinel 1 means no channel; case 2 sets the real id, and leaving, logout and network loss
	 * reset it to 1.
	 */
	private int channelId = 1;
	private boolean selfSilenced = false;
	private boolean selfMuted = false;
	/**
	 * Current Channel Talk Mode
	 */
	private TalkMode talkMode = TalkMode.Freedom;
	/**
	 * 当前用户的身份
	 */
	private MemberType memberType = MemberType.Common;
	/**
	 * Keyed by user name; cases 3 and 4 change it inside posted runnables, so those changes happen
	 * on the main thread, after the callback is queued.
	 */
	private Map<String, UserState> members = new HashMap<String, UserState>();
	/**
	 * The value records whether listeners were told the user is talking; notifyTalkingChanged
	 * flips it when self-mute changes, and an entry exists only between a start and a stop event.
	 */
	private Map<String, Boolean> talkingMembers = new HashMap<String, Boolean>();
	private boolean isRequestTalk = false;
	/**
	 * Login info for the room being joined; its roomId is the key for the cached token, and case 0
	 * and the admin operations dereference it.
	 */
	private ChannelLoginInfo currentToken;
	private boolean isLogin = false;
	private Handler mainHandler = null;
	private String appKey = null;
	private VoiceChannelController controller = VoiceChannelController.getInstance();
	
	private VoiceMessageHandler messageHandler = new VoiceMessageHandler(this,controller);

    /**
     * True while a token request is in flight; handleMessage(999) then swallows errors, since
     * onCreateToken will reconnect.
     */
    private boolean isCreatingToken = false;
    private Context appContext;
    private SharedPreferences prefs;

    private List<VoiChannelAPIListener> listeners = new Vector<VoiChannelAPIListener>();

    /**
     * The handler is bound to the main looper, so every listener callback runs on the UI thread
     * whatever thread delivers the SDK event.
     */
    public VoiChannelManager() {

		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}
	
	/**
	 * 刷新用户的talking 状态
	 */
	private void stopTalking(VoiChannelAPIListener listener, String name) {
		if (null != listener) {
			listener.onStopTalking(name);
		}
		talkingMembers.remove(name);
	}

    /**
     * Copies only the connection fields; a null info is ignored, but token must be non-null.
     */
    private void applyTokenInfo(ChannelLoginInfo channelLoginInfo, StoredToken token) {
        if (null != channelLoginInfo) {
            channelLoginInfo.host = token.getHost();
            channelLoginInfo.port = token.getPort();
            channelLoginInfo.udpPort = token.getUdpPort();
            channelLoginInfo.channelId = token.getChannelId();
        }
    }

    private void saveToken(StoredToken token) {
        if (token == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so a later loadToken on the same key sees the new value.
        editor.putString(tokenKey(token.getRoomId()), token.serialize());
        editor.commit();
    }

    /**
     * Flips each talking entry whose value differs from isTalking and posts a start or stop
     * callback for it, skipping users no longer in members. For example, muteSelf passes false: an
     * entry A=true becomes false and listeners get onStopTalking("A"), while B=false is left
     * alone.
     */
    private void notifyTalkingChanged(boolean isTalking) {

        for (final Map.Entry<String, Boolean> entry : talkingMembers.entrySet()) {

            if (entry.getValue() != isTalking) {

                entry.setValue(isTalking);

                final String userId = entry.getKey();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                if (!members.containsKey(userId)) {
                                    continue;
                                }
                                if (isTalking) {
                                    listener.onStartTalking(userId);
                                } else {
                                    listener.onStopTalking(userId);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
	
	/**
	 * dispatch the sdk message to application
	 */
	public void handleMessage(int message, Object param)
	{
		Globals.logDebug(this, "dispatchMessage: " + message);

		switch (message) {
			
			// 登录成功
			case 0: {
				// Case 0: login succeeded. currentToken must already be set by login, and marking
				// its cached token used makes a later refreshExpiredToken treat it as expired.
				isLogin = true;
				currentUserId = controller.getLoginInfo().getUserId();

				//可以在这里修改用户昵称
				controller.modifyUserInformation(controller.getLoginInfo().getNickname());

                markTokenUsed(currentToken.roomId);
				break;
			}
			
			// 登出成功
			case 1:
			{
				// Case 1: logout. This is also called directly by logout, so listeners get onExit
				// without waiting for the SDK.
				isLogin = false;
				channelId = 1;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onExit(true);
                            }
                        }
                    }
                });

                break;
			}
			// 频道加入成功
			case 2:
			{
                // Case 2: channel joined. The param is the new channel id; the member map restarts
                // with only the current user, and stale talking state is dropped.
                channelId = (Integer)param;

                members.clear();
                UserState s = new UserState();
                s.userName = currentUserId;
                members.put(currentUserId, s);
                talkingMembers.clear();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onJoinChannel(true);
                            }
                        }
                    }
                });
                break;
			}
			
			// 有人离开频道
			case 4:
			{
                final UserState us = (UserState)param;
                if (us.userName.equals(currentUserId)) {
                    // stopSpeaking returns early when channelId is 1, so it must run before
                    // channelId is reset below.
                    if (isRequestTalk) {
                        stopSpeaking();
                    }
                    channelId = 1;
                    selfSilenced = false;
                    isRequestTalk = false;
                    talkMode =TalkMode.Freedom;
                    memberType = MemberType.Common;

                    canTalk = false;
                    members.clear();
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            // For the current user, members was already cleared above, so
                            // wasMember is false; the self branch still fires onExitChannel
                            // regardless.
                            boolean wasMember = members.remove(us.userName) != null;
                            for (VoiChannelAPIListener listener : listeners) {
                                if (us.userName.equals(currentUserId)) {
                                    listener.onExitChannel(true);
                                } else if (wasMember) {
                                    listener.onRemoveChannelMember(us.userName);
                                }
                            }
                        }
                    }
                });

                break;
			}
			
			// 频道成员变化
			case 3:
			{
                // Case 3: member update. A user already in members is not re-added or
                // re-announced, and the current user is stored but never reported to listeners.
                if (channelId == 1) {
                    break;
                }
                final UserState userState = (UserState)param;


                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners && !members.containsKey(userState.userName)) {
                            members.put(userState.userName, userState);
                            // Every listener hears of a new member once.
                            for (VoiChannelAPIListener listener : listeners) {
                                if (!currentUserId.equals(userState.userName)){
                                    listener.onGetChannelMember(userState.userName);}
                            }
                        }
                    }
                });

                break;
			}
			
			// 禁止发言
			case 5:
			{
                if (channelId == 1) {
                    break;
                }
                final UserState userState = (UserState)param;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                if (members.containsKey(userState.userName)) {
                                    listener.onSilencedStateChanged(true, userState.userName);
                                }
                            }
                        }
                    }
                });

				// Case 5: silenced. Only the current user's own silencing affects talk permission;
				// others just produce a callback.
				if (userState.userName.equals(currentUserId)) {
					selfSilenced = true;
					refreshTalkPermission();
				}

			    break;
			}
			
			//取消禁止发言
			case 6:
			{
				if (channelId == 1) {
                    break;
                }
                final UserState userState = (UserState)param;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                if (members.containsKey(userState.userName)) {
                                    listener.onSilencedStateChanged(false, userState.userName);
                                }
                            }
                        }
                    }
                });

				if (userState.userName.equals(currentUserId)) {
					selfSilenced = false;
					refreshTalkPermission();
				}

			    
			    break;
			}
			
			// 禁麦，不能说话了
			case 7:
			{
                final UserState userState = (UserState)param;

                // Case 7: mute. Events about other users end handleMessage here with no callback.
                if (!userState.userName.equals(currentUserId))
                    return;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onMuteStateChanged(true);
                            }
                        }
                    }
                });

				// you can't talk then.
				refreshTalkPermission();
				break;
			}
			
			// 解除禁麦
			case 8:
			{
                final UserState userState = (UserState)param;
                if (!userState.userName.equals(currentUserId))
                    return;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onMuteStateChanged(false);
                            }
                        }
                    }
                });

				// you can talk now
				refreshTalkPermission();
				break;
			}
			
			// 某个人开始说话
			case 10:
			{

                if (channelId == 1) {
                    break;
                }

                // Case 10: start talking. Only the first start per user counts; repeats are
                // ignored while the entry exists. When self-muted, the entry is kept as false with
                // no callback, so unmuteSelf later reports it through notifyTalkingChanged(true).
                final UserState s = (UserState)param;

                String userName = s.userName;
                if (!talkingMembers.containsKey(userName)) {
                    talkingMembers.put(userName, true);

                    if (selfMuted) {
                        talkingMembers.put(userName, false);
                        return;
                    }
                    // if it is myself, then...
                    if (userName.equals(currentUserId)) {
                        // if it is myself ,but I can't talk
                        if (!canTalk) {
                            // The current user is not tracked as talking without permission, so a
                            // later start event is treated as new.
                            talkingMembers.remove(currentUserId);
                            return;
                        }
                        controller.handleVoiceAction(VoiceManageOp.ALSDKVoiceManageStartTalking);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listeners ) {
                                for (VoiChannelAPIListener listener : listeners) {
                                        if (!members.containsKey(s.userName)) {
                                            continue;
                                        }
                                        listener.onStartTalking(s.userName);
                                }
                            }
                        }
                    });
                }

			    break;
			}
			
			// 某个人结束说话
			case 9:
			{
			    if (channelId == 1) {
                    break;
                }
                final  UserState userState = (UserState)param;

                // Case 9: stop talking. Only users with a talking entry are reported; while
                // self-muted, other users' stops stay silent, matching their unreported starts.
                if (talkingMembers.containsKey(userState.userName)) {
                    talkingMembers.remove(userState.userName);
                    if (selfMuted) {
                        if (!userState.userName.equals(currentUserId)) {
                            return;
                        }
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listeners) {
                                for (VoiChannelAPIListener listener : listeners) {
                                    if (members.containsKey(userState.userName)) {
                                        stopTalking(listener, userState.userName);
                                    }
                                }
                            }
                        }
                    });
                }
			    break;
			}
			
			// 频道有变化
			case 11:
			{

                if (channelId == 1) {
                    break;
                }
                final Map permissions = (Map)param;

                // Case 11: the param maps user names to MemberType. The own type is updated before
                // refreshTalkPermission so the new role takes effect at once.
                if (permissions.containsKey(currentUserId)) {
                    memberType = (MemberType)permissions.get(currentUserId);
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.notifyChannelMemberTypes(permissions);
                            }
                        }
                    }
                });

                refreshTalkPermission();

                break;
			}
			
			// 频道管理状态发生变化
			case 12:
			{
                if (channelId == 1) {
                    break;
                }

                // Case 12: the param is the new TalkMode, stored before refreshTalkPermission
                // recomputes canTalk from it.
                talkMode = (TalkMode)param;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.notifyChannelTalkMode((TalkMode)param);
                            }
                        }
                    }
                });

                refreshTalkPermission();

                break;
			}
			
			// 获取昵称
			case 13:
			{
				if (channelId == 1) {
                    break;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onGetUserNickname((Map)param);
                            }
                        }
                    }
                });
			    break;
			}
			
			// 频道被删除
			case 14:
			{
				int removedId = (Integer) param;
				// Case 14: a removal for a channel other than the current one is logged and
				// dropped.
				if (removedId != channelId)
				{
					Globals.logError(this, "channelid is wrong : " + removedId + " cur: "
							+ channelId);
					return;
				}

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onChannelRemoved();
                            }
                        }
                    }
                });

			    break;
			}
			
			// 当前频道信息
			case 15:
			{

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onGetChannelDetail((ChannelInfo)param);
                            }
                        }
                    }
                });

				break;
			}


			// 出错
			case 999:
			{
                final ErrorType error = (ErrorType) param;

                Globals.logError(this, "-----Error: " + error);

                // Case 999: a network-invalid error wipes all session state. A pending forceLogout
                // consumes the error here so a user-requested logout raises no onError.
                if (error == ErrorType.ErrorNetworkInvalid) {
                    currentUserId = "";
                    channelId = 1;
                    talkMode =TalkMode.Freedom;
                    memberType = MemberType.Common;
                    isLogin = false;
                    selfSilenced = false;
                    selfMuted = false;
                    isRequestTalk = false;
                    members.clear();
                    canTalk = false;
                    if (forceLogout)
                    {
                        Globals.logError(this, "Force Logout");
                        forceLogout = false;
                        break;
                    }
                }

                if (isCreatingToken) {
                    Globals.logError(this,"Creating Token....return");
                    break;
                }
                Globals.logError(this,"Connect State: "+ controller.getAiLiaoService().getConnectionState());
                // After a failed connection, if refreshExpiredToken starts a new token request,
                // the error is not reported; onCreateToken will reconnect instead. Otherwise the
                // cached token is dropped and listeners get onError.
                if (controller.getAiLiaoService().getConnectionState() == AiLiaoService.STATE_FAILED) {
                    Globals.logError(this,"Connect Faild!");
                    if (refreshExpiredToken()) {
                        Globals.logError(this,"Need to update token");
                        break;
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listeners) {
                            for (VoiChannelAPIListener listener : listeners) {
                                listener.onError(error);
                            }
                        }
                    }
                });
                break;
			}
		default:
			break;
		}
		
	}
	

	
	/**
	 * 检查本地保存的token信息是否完整
	 */
	private boolean isTokenValid(int channelId) {
        // The parameter is a room id in practice; a token counts as valid only if it exists and
        // has a non-empty host and positive ports and channel id.
        StoredToken storedToken = loadToken(channelId);
        if (storedToken != null) {
            String host = storedToken.getHost();
            int port = storedToken.getPort();
            int udpPort = storedToken.getUdpPort();
            if (!TextUtils.isEmpty(host) && port > 0 && udpPort > 0
                    && storedToken.getChannelId() > 0) {
                return true;
            }
        }
        return false;
	}
	
	/**
	 * 初始化
	 * 
	 */
	public void init(Context context, String appKey) {

        // init must run before any other method: it sets prefs, which the token helpers use, and
        // appKey, whose null value makes the public actions no-ops.
        this.appKey = appKey;
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(
                "room_token_config", Context.MODE_PRIVATE);

        // The static ServerConfig fields are filled from the app key, the device's ANDROID_ID
        // setting and the package name.
        ServerConfig.appId = this.appKey;
        ServerConfig.appSecret = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ServerConfig.appToken = "android";
        ServerConfig.appKey = appContext.getPackageName();

        CrashReportConfig.getInstance(context).registerPreferenceListener();

        // init voice controller
        controller.init(appContext, messageHandler);
        QualityManager.getInstance().init(context);

        Log.d("VoiChannel", "init success appKey: " + appKey +
                " context: " + appContext);

	}
	
	private StoredToken loadToken(int channelId) {
        // A missing key yields the empty default, so null is returned; otherwise the stored string
        // is parsed by StoredToken.
        String tokenStr = prefs.getString(tokenKey(channelId), "");

        if (TextUtils.isEmpty(tokenStr)) {
            return null;
        } else {
            return new StoredToken(tokenStr);
        }
    }

    private boolean isTokenComplete(ChannelLoginInfo info) {
        return (info != null) && !TextUtils.isEmpty(info.host) && (info.port > 0)
                && (info.udpPort > 0) && (info.channelId > 0);
    }

    /**
     * Does nothing when nothing is cached for the id, for example after connecting with complete
     * login info that was never saved.
     */
    private void markTokenUsed(int channelId) {
        StoredToken token = loadToken(channelId);
        if (token != null) {
            token.setUsed(true);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(tokenKey(channelId), token.serialize());
            editor.commit();
        }
    }

    /**
     * The reply arrives through onCreateToken, which checks it against currentToken.roomId; the
     * room id is sent as its decimal string.
     */
    private void requestToken(ChannelLoginInfo info) {
        currentToken = info;

        Globals.logDebug(this, "create token with channelID "
                + info.channelId + " roomID " + info.roomId);
        isCreatingToken = true;
        controller.createToken(info.roomId + "");
    }

	
	/**
	 * 用户登录到VoiceChannelManager，进行登录动作
	 */
	public void login(ChannelLoginInfo loginInfo) {

        // Throws when the controller has no login info, since case 0 later reads the user id and
        // nickname from it.
        if (controller.getLoginInfo() == null) {
            throw new NullPointerException("LoginInfo is null");
        }
        currentToken = loginInfo;
        isCreatingToken = false;
        // Check if we are in Channel currently
        if (channelId != 1 &&
                currentToken.channelId != channelId) {
           this.stopSpeaking();
        }
        // 如果token信息缺失，则重新获取。
        if (!isTokenComplete(loginInfo)) {
            // 检查本地token是否可用
            if (isTokenValid(currentToken.roomId)) {
                // 使用本地保存的token数据
                StoredToken token = loadToken(loginInfo.roomId);
                applyTokenInfo(currentToken, token);
                controller.connectChannel(currentToken);
                markTokenUsed(loginInfo.roomId);
            } else {
                requestToken(currentToken);
            }
        } else {
            controller.connectChannel(currentToken);
            markTokenUsed(loginInfo.roomId);
        }

        Globals.logDebug(this, "login channel " + loginInfo.host
		        + " port: " + loginInfo.port + " udpPort: " + loginInfo.udpPort);
	}
	

	/**
	 * 请求用户昵称
	 * @param names 要查询昵称的用户列表
	 */
	public void requestUserNicknames(String[] names)
	{

		// Before init this silently does nothing; the nicknames arrive later as event 13.
		if (appKey == null) {
            return;
        }
		if (!isLogin) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
		controller.requestUserInfo(names);
		
	}

	/**
	 * 判断一个指定用户是否在Channel中
	 * @param userName 待查询的用户名
	 */
	public boolean isMember(String userName)
	{
		return members.containsKey(userName);
	}

	/**
	 * 登出，注销用户
	 */
	public void logout()
	{
        if (appKey == null) {
            return;
        }
        // forceLogout is set before disconnect so the network-invalid error that follows the
        // disconnect is absorbed.
        forceLogout = true;
        controller.disconnect();
        handleMessage(1, null);
	}

	public void onCreateToken(String token) {


		Globals.logDebug(this, "onCreateToken: " + token);
		isCreatingToken = false;

		StoredToken storedToken = new StoredToken(token);
        // A token for any other room is ignored, which drops replies to earlier requests.
        if (storedToken.getRoomId() == currentToken.roomId) {
            String host = storedToken.getHost();
            int port = storedToken.getPort();
            int udpPort = storedToken.getUdpPort();
            int channelId = storedToken.getChannelId();

            // An incomplete token is reported as ErrorUnknown and is neither saved nor used.
            if (TextUtils.isEmpty(host) || port <= 0 || udpPort <= 0
                    || channelId <= 0) {
                handleMessage(999,
                        ErrorType.ErrorUnknown);
                return;
            }


            // 保存token
            saveToken(storedToken);

            applyTokenInfo(currentToken, storedToken);

            controller.connectChannel(currentToken);
        }
    }

	public boolean removeListener(VoiChannelAPIListener newListener)
	{
		synchronized (this) {
			// Returns false for null or for a listener that was never added; Vector.remove returns
			// true otherwise.
			return null != newListener
					&& listeners.contains(newListener) ? listeners
					.remove(newListener) : false;
		}
	}

    private void removeToken(int channelId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(tokenKey(channelId));
        editor.commit();
    }

	public void kickMember(String username)
	{
        if (appKey == null) {
            return;
        }
		if (!isLogin) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
		UserState user = new UserState();
		user.userName = username;
        controller.doChannelManage(ChannelManageOp.ALSDKChannelManageKickMember, 0, user);
	}

    /**
     * Returns true only when a new token was requested: when no token is cached, or the cached one
     * has been used. An unused cached token is removed anyway and false is returned. For example,
     * after a successful login the token is marked used, so a later connection failure requests a
     * fresh one.
     */
    public boolean refreshExpiredToken() {
        boolean requested = false;
        if (currentToken != null) {
            StoredToken token = loadToken(currentToken.roomId);
            if (token == null || isTokenExpired(currentToken.roomId)) {
                Globals.logDebug(this,"token expired");
                removeToken(currentToken.roomId);
                requestToken(currentToken);
                requested = true;
            }
        }
        if (!requested && (currentToken != null)) {
            removeToken(currentToken.roomId);
        }
        return requested;
    }

	/**
	 * 用户赋权
	 * 
	 * @param username
	 */
	public void elevateAdmin(String username)
	{
        if (appKey == null) {
            return;
        }
		if (!isLogin) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
		UserState user = new UserState();
		user.userName = username;
        controller.doChannelManage(ChannelManageOp.ALSDKChannelManageElevateAdmin, currentToken.roomId, user);
	}

    /**
     * Dropping the cached entry makes the next login or refresh request a new token.
     */
    public void onTokenInvalid() {
        Globals.logError(this, "onTokenInvalid");
        if (currentToken != null) {
            removeToken(currentToken.roomId);
        }
    }

    /**
     * "Expired" here means cached and already marked used by markTokenUsed.
     */
    private boolean isTokenExpired(int channelId) {
        StoredToken storedToken = loadToken(channelId);
        return storedToken != null && storedToken.isUsed();
    }

	public void setTalkMode(TalkMode mode) {
        if (appKey == null) {
            return;
        }
        if (!isLogin) {
            handleMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        // Only AdministratorOnly and Freedom are sent; the confirmed mode comes back as event 12.
        if (mode == TalkMode.AdministratorOnly) {
            //自由->管理员
            controller.doChannelManage(ChannelManageOp.ALSDKChannelManageAdminTalk, currentToken.roomId, null);
        } else if (mode == TalkMode.Freedom) {
            //管理员->自由
            controller.doChannelManage(ChannelManageOp.ALSDKChannelManageFreedomTalk, currentToken.roomId, null);
        }
    }

	public void cancelAdmin(String name) {
        if (appKey == null) {
            return;
        }
		if (!isLogin) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
        UserState user = new UserState();
        user.userName = name;
        controller.doChannelManage(ChannelManageOp.ALSDKChannelManageCancelAdmin, currentToken.roomId, user);
	}

	public void muteMember(String name) {
        if (appKey == null) {
            return;
        }
		if (!isLogin) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
		UserState user = new UserState();
		user.userName = name;
        controller.doChannelManage(ChannelManageOp.ALSDKChannelManageMakeMemberMute, 0, user);
	}

	public void unmuteMember(String name) {
        if (appKey == null) {
            return;
        }
		if (!isLogin) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
		UserState user = new UserState();
		user.userName = name;
        controller.doChannelManage(ChannelManageOp.ALSDKChannelManageMakeMemberUnMute, 0, user);
	}

	/**
	 * 请求说话
	 */
	public void requestTalk() {
        // isRequestTalk is set even without permission, so refreshTalkPermission starts talking as
        // soon as permission is granted.
        if (appKey == null || channelId == 1) {
			return;
		}
		if (isLogin == false) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
		//根据模式，说话状态获取自己的说话权限
		if (!canTalk) {
			//没有权限，什么也不做
		} else {
            controller.startTalking();
        }
        isRequestTalk = true;
	}

	/**
	 * 停止说话
	 */
	public void stopSpeaking() {

        if (appKey == null || channelId == 1) {
			return;
		}
		if (isLogin == false) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}
        // The stop action always goes to the controller; the synthesized stop event is only sent
        // when a permitted request was active.
        controller.handleVoiceAction(VoiceManageOp.ALSDKVoiceManageStopTalking);

		//如果没有说话的权限，这里什么也不做
		if (!canTalk || !isRequestTalk) {
			//do nothing
		} else {
			//停止说话并通知
			sendStopTalking();
		}
		isRequestTalk = false;

	}

	private void sendStopTalking() {

        controller.stopTalking();

		UserState user = new UserState();
		user.userName = currentUserId;
		// Feeds event 9 for the current user so its talking entry is removed and listeners see
		// onStopTalking.
		handleMessage(9, user);

    }

	/**
	 * 禁麦处理
	 */
	public void muteSelf() {
        if (appKey == null) {
            return;
        }
		if (isLogin == false) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}

		// Self-mute silences every tracked talker: notifyTalkingChanged(false) reports a stop for
		// each entry still marked talking.
		selfMuted = true;
        controller.handleVoiceAction(VoiceManageOp.ALSDKVoiceManageSelfMuteAndDeaf);

        notifyTalkingChanged(!selfMuted);
	}

	/**
	 * 解除禁麦
	 */
	public void unmuteSelf() {
        if (appKey == null) {
            return;
        }
		if (isLogin == false) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		}

		selfMuted = false;
        controller.handleVoiceAction(VoiceManageOp.ALSDKVoiceManageSelfUnMuteAndDeaf);

        notifyTalkingChanged(!selfMuted);

	}

    private String tokenKey(int channelId) {
        // String.valueOf turns a null appKey into "null"; for appKey "k" and id 5 the key is
        // "k_5".
        return new StringBuilder(String.valueOf(this.appKey)).append("_").append(channelId).toString();
    }

    public void addListener(VoiChannelAPIListener listener) {
        synchronized (this) {
            if (null != listener && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void clearCreatingToken() {
        isCreatingToken = false;
    }

    /**
     * Always returns true.
     */
    public boolean clearListeners() {
        synchronized (this) {
            listeners.clear();
        }
        return true;
    }

    /**
     * 离开channel
     */
	public void leaveChannel()
	{
        if (appKey == null) {
            return;
        }
		if (isLogin == false) {
			handleMessage(999, ErrorType.ErrorNetworkInvalid);
			return;
		} else if (channelId == 1) {
			return;
		}

		// Own speaking is stopped while channelId is still set, since stopSpeaking returns early
		// at 1.
		stopSpeaking();
		
        controller.joinChannel();
	}

    /**
     * Derived by refreshTalkPermission, which is its only writer apart from the resets in cases 4
     * and 999.
     */
    private boolean canTalk = false;

    /** 根据当前用户所具备的权限刷新说话状态 **/
    public void refreshTalkPermission() {

        // canTalk is false for a common member in AdministratorOnly mode, or when self-muted or
        // silenced, and true otherwise. For example, a Common member in AdministratorOnly mode
        // gets false whatever the mute flags are.
        boolean previousCanTalk = canTalk;
        canTalk =
                talkMode == TalkMode.AdministratorOnly && memberType ==
                        MemberType.Common ? false : (selfMuted || selfSilenced) ? false : true;

        controller.setCanSpeak(canTalk);

        // The controller is driven only when permission changes while a talk request is active: a
        // gain starts talking, and a loss stops it and synthesizes the stop event.
        if (!(previousCanTalk == canTalk || !isRequestTalk)) {
            if (canTalk) {
                controller.startTalking();
            } else {
                controller.handleVoiceAction(VoiceManageOp.ALSDKVoiceManageStopTalking);
                sendStopTalking();
            }
        }
    }

}
