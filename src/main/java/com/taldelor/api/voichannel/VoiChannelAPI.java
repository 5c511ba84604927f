package com.taldelor.api.voichannel;

import android.content.Context;
import android.util.Base64;

import com.taldelor.service.ChannelLoginInfo;
import com.taldelor.service.VoiChannelManager;
import com.taldelor.service.VoiceChannelController;
import com.taldelor.service.request.ApiClient;
import com.taldelor.set.Monitor;
import com.taldelor.set.NetworkConfig;

import org.json.JSONObject;

/**
 * 语聊的API主类
 */
public class VoiChannelAPI {

    private static VoiChannelAPI instance;

    /**
     * Lazy singleton without synchronization; concurrent first calls from different threads could
     * each build a VoiChannelManager.
     */
    public static VoiChannelAPI getInstance() {
        if (instance == null)
            instance = new VoiChannelAPI();
        return instance;
    }

    /** 后台服务 */
    private VoiChannelManager service;

    private VoiChannelAPI() {
        service = new VoiChannelManager();
    }

    /**
     * 添加监听器
     *
     * @param apiListener 语聊监听器实例，将接受后台事件通知
     */
    public void addListener(VoiChannelAPIListener apiListener) {
        service.addListener(apiListener);
    }

    /**
     * 取消管理员身份
     *
     * @param userId 要被取消管理员身份的用户id
     */
    public void demote(final String userId) {
        service.cancelAdmin(userId);
    }

    /**
     * 设置管理员身份
     *
     * @param userId 要被设置为管理员身份的用户id
     */
    public void elevate(final String userId) {
        service.elevateAdmin(userId);
    }

    /**
     * 退出账号登录
     */
    public void exit() {
        service.logout();
    }

    /**
     * 主动退出当前语聊频道
     */
    public void exitChannel() {
        service.leaveChannel();
    }

    /**
     * 返回当前语音的流量
     *
     * @return 当前单次语音产生的流量
     */
    public long getCurrentVoiceTrafficSend() {
        Object v = Monitor.forKey("monitor.single_voice_data_send").getValue();
        // The monitor value is null until startTalking stores 0, so callers get 0 before any talk
        // session.
        return v == null ? 0 : (Long) v;
    }

    /**
     * 初始化语聊的后台服务
     * @param context	宿主程序的引用
     * @param appKey	宿主程序的appKey
     */
    public void init(Context context, String appKey) {
        service.init(context, appKey);
    }

    /**
     * 登录/加入频道
     *
     * @param channelInfo 频道信息
     */
    public void joinChannel(ChannelInfo channelInfo) {
        // A null channel info is silently ignored; no error reaches the listeners.
        if (channelInfo == null)
            return;
        String channel = channelInfo.getChannel();
        ChannelLoginInfo channelLoginInfo = new ChannelLoginInfo();
        // A plain integer string becomes the room id directly, for example "1024" gives roomId
        // 1024 and no server address.
        try { // 直接是纯数字
            channelLoginInfo.roomId = Integer.parseInt(channel);
        } catch (NumberFormatException e) { // 不是纯数字，可能是base64编码
            try {
                // Otherwise the identifier is treated as Base64 of a UTF-8 JSON object that must
                // carry an integer "roomId".
                channel = new String(Base64.decode(channel.getBytes("utf-8"), Base64.DEFAULT), "utf-8");
                JSONObject jsonObject = new JSONObject(channel);
                channelLoginInfo.roomId = jsonObject.getInt("roomId");
                // The server address is taken only when all three keys are present; a partial set
                // leaves host and ports unset.
                if (jsonObject.has("ip") && jsonObject.has("port") && jsonObject.has("udpPort")) {
                    // server address follows
                    channelLoginInfo.host = jsonObject.getString("ip");
                    channelLoginInfo.port = jsonObject.getInt("port");
                    channelLoginInfo.udpPort = jsonObject.getInt("udpPort");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // On a decode or JSON failure the error is reported and no login is made.
                service.handleMessage(999, ErrorType.ErrorUnknown);
                return;
            }
        }
        // The password is copied in both branches, so it applies to numeric and encoded channels
        // alike.
        channelLoginInfo.channelPassword = channelInfo.getPassword();
        service.login(channelLoginInfo);
    }

    /**
     * 登录/加入频道
     * @deprecated Use {@link #joinChannel(ChannelInfo)} instead
     * @param channel 频道通行证，或者是已经base64编码的字符串
     */
    @Deprecated
    public void joinChannel(String channel) {
        joinChannel(channel, null);
    }

    /**
     * 用户加入语音频道，并且提供密码
     * @deprecated Use {@link #joinChannel(ChannelInfo)} instead
     * @param channel 频道通行证
     * @param password 密码
     */
    @Deprecated
    public void joinChannel(String channel, String password) {
        ChannelInfo channelInfo = new ChannelInfo(channel, password);
        joinChannel(channelInfo);
    }

    /**
     * K人
     *
     * @param userId 被踢用户的id值
     */
    public void kickMember(final String userId) {
        service.kickMember(userId);
    }

    /**
     * 設置自身麦克风静音
     */
    public void mute() {
        service.muteSelf();
    }

    /**
     * 移除所有監聽器
     * @return true.移除成功， false.移除失敗
     */
    public boolean removeAllListeners() {
        return service.clearListeners();
    }

    /**
     * 移除一个监听器
     * @param listener 已经存在的监听器
     * @return true，如果删除成功
     */
    public boolean removeListener(VoiChannelAPIListener listener) {
        return service.removeListener(listener);
    }

    /**
     * 请求频道的基本信息
     * @param channel 频道通行证
     */
    public void requestChannelDetail(String channel) {
        // This goes through ApiClient directly, not through the background service, and passes the
        // raw channel string undecoded.
        ApiClient.getInstance().getRoomInfo(channel);
    }

    /**
     * 请求用户在频道中的昵称
     *
     * @param users 需要得到昵称的用户id列表，可以查询一个或多个
     */
    public void requestUserNickname(String[] users) {
        service.requestUserNicknames(users);
    }

    /**
     * 恢复
     */
    public void restore() {
        service.unmuteSelf();
    }

    /**
     * 设置自己当前在语聊中的模式
     * @param mode 模式
     */
    public void setChannelTalkMode(TalkMode mode) {
        service.setTalkMode(mode);
    }

    /**
     * 设置语聊服务器的连接信息。
     *
     * @param host      the host address of the server to connect to
     * @param httpPort  the port number on which the services runs
     * @param httpsPort the port number on which the services runs
     */
    public void setHostAndPort(String host, int httpPort, int httpsPort) {
        // These are static settings, so they affect every later connection and should be set
        // before init or joining.
        NetworkConfig.host = host;
        NetworkConfig.httpPort = httpPort;
        NetworkConfig.httpsPort = httpsPort;
    }

    /**
     * 设定登录服务器的身份信息。
     * @param loginInfo 登录信息
     */
    public void setLoginInfo(LoginInfo loginInfo) {
        VoiceChannelController.getInstance().setLoginInfo(loginInfo);
    }

    /**
     * 静音频道内的一个成员
     *
     * @param userId 要被静音的用户
     */
    public void silence(final String userId) {
        service.muteMember(userId);
    }

    /**
     * 开始说话
     */
    public void startTalking() {
        // Resetting the per-talk counter here is what lets getCurrentVoiceTrafficSend report only
        // the current talk session.
        Monitor.forKey("monitor.single_voice_data_send").start((long) 0);

        service.requestTalk();
    }

    /**
     * 结束说话
     */
    public void stopTalking() {
        // The service is stopped before the monitor so the last sent data is still counted.
        service.stopSpeaking();

        Monitor.forKey("monitor.single_voice_data_send").stop();
    }

    /**
     * 解除频道内成员静音
     *
     * @param userId 要解除静音的用户
     */
    public void unsilence(final String userId) {
        service.unmuteMember(userId);
    }
}
