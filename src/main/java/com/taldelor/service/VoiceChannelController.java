/*
 * Lazily created singleton that connects the app to a bound AiLiaoService for voice-channel work.
 * init stores the context and observer, hands the observer to ApiClient, loads its config, binds
 * the service and turns the speakerphone on. The service reference only arrives later, in
 * onServiceConnected, so the channel, voice and talk methods that dereference aiLiaoService need
 * that binding to have completed. connectChannel, requestUserInfo and modifyUserInformation read
 * loginInfo, so setLoginInfo has to come first.
 */
package com.taldelor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.service.request.ApiClient;
import com.taldelor.set.Globals;

import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONObject;

public class VoiceChannelController {

    /**
     * Created on the first getInstance call and never cleared, so every caller shares one
     * controller and its state.
     */
    private static VoiceChannelController instance = null;

    private Context context;

    private final ApiClient apiClient=ApiClient.getInstance();

    private LoginInfo loginInfo;

    /**
     * Null until onServiceConnected runs, and set back to null in onServiceDisconnected.
     */
    private AiLiaoService aiLiaoService;

    private VoiceMessageHandler serviceObserver;

    /**
     * A value of -1 means no mode has been captured yet; the first switchSpeakerphone call that
     * has a context replaces it with the current mode.
     */
    private int  previousAudioMode=-1;

    private VoiceChannelController(){}

    public static VoiceChannelController getInstance(){
        if(instance==null){
            instance=new VoiceChannelController();
        }
        return instance;
    }

    /**
     * Must run before the other methods, because they rely on the context and observer stored
     * here.
     */
    public void init(Context context, VoiceMessageHandler serviceObserver){
        this.context=context;
        this.serviceObserver=serviceObserver;
        // 设置sdk回调
        apiClient.setListener(serviceObserver);
        apiClient.loadConfig();

        Intent intent = new Intent(context, AiLiaoService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binder is delivered
        // asynchronously to serviceConnection.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The context is already set, so this call captures the current audio mode as
        // previousAudioMode before anything changes it.
        switchSpeakerphone(true);
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    /**
     * Turns a management op into one service call. Member ops act on userState.userName. Admin
     * promotion and demotion pass a MemberType ordinal. The two talk-mode ops ignore userState and
     * pass a TalkMode ordinal. Ops not listed do nothing.
     */
    public void doChannelManage(AlsdkConstants.ChannelManageOp op, long roomId, AlsdkConstants.UserState userState) {

        switch (op) {
            case ALSDKChannelManageKickMember:
                aiLiaoService.kickMember(userState.userName);
                break;
            case ALSDKChannelManageElevateAdmin:
                aiLiaoService.changeUserType(userState.userName, MemberType.Administrator.ordinal());
                break;
            case ALSDKChannelManageCancelAdmin:
                aiLiaoService.changeUserType(userState.userName, MemberType.Common.ordinal());
            break;
            case ALSDKChannelManageMakeMemberMute:
                aiLiaoService.makeMemberMute(userState.userName);
                break;
            case ALSDKChannelManageMakeMemberUnMute:
                aiLiaoService.makeMemberUnMute(userState.userName);
                break;
            case ALSDKChannelManageMakeMemberDeaf:
                aiLiaoService.makeMemberDeaf(userState.userName);
                break;
            case ALSDKChannelManageMakeMemberUndeaf:
                aiLiaoService.makeMemberUnDeaf(userState.userName);
                break;
            case ALSDKChannelManageMakeMemberMuteAndDeaf:
                aiLiaoService.makeMemberMuteAndDeaf(userState.userName);
                break;
            case ALSDKChannelManageMakeMemberUnMuteAndDeaf:
                aiLiaoService.makeMemberUnMuteAndDeaf(userState.userName);
                break;
            case ALSDKChannelManageFreedomTalk:
                aiLiaoService.changeTalkMode(TalkMode.Freedom.ordinal());
                break;
            case ALSDKChannelManageAdminTalk:
                aiLiaoService.changeTalkMode(TalkMode.AdministratorOnly.ordinal());
                break;
            default:
                break;
        }
    }


    /**
     * Same pattern as doChannelManage, but for the local user's own voice. StartTalking and
     * StopTalking toggle recording, and any op not listed is ignored.
     */
    public void handleVoiceAction(AlsdkConstants.VoiceManageOp action) {

        if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageStartTalking) {
            aiLiaoService.setRecording(true);
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageStopTalking) {
            aiLiaoService.setRecording(false);
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageSelfDeaf) {
            aiLiaoService.selfDeaf();
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageSelfUnDeaf) {
            aiLiaoService.selfUnDeaf();
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageSelfMute) {
            aiLiaoService.selfMute();
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageSelfUnMute) {
            aiLiaoService.selfUnMute();
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageSelfMuteAndDeaf) {
            aiLiaoService.selfMuteAndDeaf();
        } else if (action == AlsdkConstants.VoiceManageOp.ALSDKVoiceManageSelfUnMuteAndDeaf) {
            aiLiaoService.selfUnMuteAndDeaf();
        }

    }

    public void connectChannel(ChannelLoginInfo channelLoginInfo) {

        // If building the JSON throws, the method logs the stack trace and returns without
        // starting the service.
        JSONObject json=new JSONObject();

        String loginjson="";
        try {
            json.put("appKey",AlsdkConstants.ServerConfig.appId);
            // A null channel password becomes an empty string in the JSON. The CHANNEL_PASSWORD
            // extra below still passes the raw value, which may be null.
            json.put("voichannel_pwd", channelLoginInfo.channelPassword == null ? "" : channelLoginInfo.channelPassword);
            json.put("platform",AlsdkConstants.ServerConfig.appToken);
            json.put("packageName",AlsdkConstants.ServerConfig.appKey);
            json.put("mobileId",AlsdkConstants.ServerConfig.appSecret);
            json.put("roomId", channelLoginInfo.roomId);
            json.put("version","1.5");
            json.put("password", loginInfo.getPassword());
            loginjson=json.toString();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(context, AiLiaoService.class);
        intent.setAction("client.action.CONNECT");
        intent.putExtra("client.extra.USERNAME", loginInfo.getUserId());
        // The PASSWORD extra carries the whole JSON credential string, not only the user's
        // password.
        intent.putExtra("client.extra.PASSWORD", loginjson);
        intent.putExtra("client.extra.HOST", channelLoginInfo.host);
        intent.putExtra("client.extra.PORT", channelLoginInfo.port);
        intent.putExtra("client.extra.UDP_PORT", channelLoginInfo.udpPort);
        intent.putExtra("client.extra.KEYSTORE_FILE", "");
        intent.putExtra("client.extra.KEYSTORE_PASSWORD", "");
        intent.putExtra("clien.extra.CHANNEL_ID", channelLoginInfo.channelId);
        intent.putExtra("clien.extra.CHANNEL_PASSWORD", channelLoginInfo.channelPassword);

        // The service receives the CONNECT action through this intent. A binding is not required
        // for this call to be sent.
        context.startService(intent);
    }

    public void modifyUserInformation(String nickName) {
        Globals.logError(this,"SDKModifyUserInformation:   "+nickName);
        // Returns with only an error log when setLoginInfo has not been called, so no request is
        // sent.
        if (loginInfo == null) {
            Globals.logError(this,"reg info is null");
            return;
        }
        apiClient.modifyNickname(loginInfo.getUserId(),nickName);
    }

    ServiceConnection serviceConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
           // The cast assumes the binder is AiLiaoService.LocalBinder, which holds for a service
           // running in the same process.
           VoiceChannelController.this.aiLiaoService=( (AiLiaoService.LocalBinder)service).getService();
           // Registers the observer given to init, so service events reach the same handler that
           // ApiClient uses.
           VoiceChannelController.this.aiLiaoService.registerObserver(serviceObserver);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregisters the observer before the reference is cleared, because after that line
            // there is no object left to unregister from.
            VoiceChannelController.this.aiLiaoService.unregisterObserver(serviceObserver);
            VoiceChannelController.this.aiLiaoService=null;
        }
    };

    public void switchSpeakerphone(boolean on){
        if(context==null){
            return;
        }
        AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // remember the audio mode from before the first switch so it can be restored
        if(previousAudioMode==-1){
            previousAudioMode=audioManager.getMode();
        }
        if(on){
            audioManager.setSpeakerphoneOn(true);
            // Turning the speaker on restores the mode captured before the first switch, and
            // turning it off forces MODE_IN_CALL. Example: if the mode was MODE_NORMAL at init,
            // then on gives normal, off gives in-call, and on again gives normal.
            audioManager.setMode(previousAudioMode);
        }else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    public void requestUserInfo(String[] usernames){
        LinkedList<String> userNameList=new LinkedList<String>();
        // Copies the array into a list for the ApiClient call. Unlike modifyUserInformation, this
        // method has no guard for a null loginInfo.
        Collections.addAll(userNameList, usernames);
        apiClient.getUserInfo(loginInfo.getUserId(),userNameList);
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void createToken(String roomId) {
        apiClient.createToken(roomId);
    }

    public void setCanSpeak(boolean canSpeak) {
        // The previous value returned by getAndSet is discarded, so this call only sets the flag.
        aiLiaoService.bCanSpeak.getAndSet(canSpeak);
    }

    public void startTalking() {
        aiLiaoService.startTalking();
    }

    public void stopTalking() {
        aiLiaoService.stopTalking();
    }

    public void joinChannel() {

        aiLiaoService.joinChannel(1,null);
    }

    public void disconnect(){
        // This is the only service call here with a null check, so disconnecting before the
        // binding completes does nothing.
        if(aiLiaoService!=null) {
            aiLiaoService.doConnectionDisconnect();
        }
    }

    public AiLiaoService getAiLiaoService() {
        return aiLiaoService;
    }

}
