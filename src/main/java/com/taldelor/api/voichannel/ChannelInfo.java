package com.taldelor.api.voichannel;

/**
 * 语聊频道信息
 */
public class ChannelInfo {
    /**
     * Only the constructor sets the channel identifier; name stays null until setName is called.
     */
    private String channel;
    private String name;
    private String password;

    /**
     * 构造函数
     * @param channel 频道标识，既可以是纯数字，也可以是base64编码后的字符串
     * @param password 频道密码，可以为空
     */
    public ChannelInfo(String channel, String password) {
        this.channel = channel;
        this.password = password;
    }

    /**
     * 返回频道标识
     * @return 频道标识，既可以是纯数字，也可以是base64编码后的字符串
     */
    public String getChannel() {
        return channel;
    }

    /**
     * 返回频道名
     * @return 频道名
     */
    public String getName() {
        return name;
    }

    /**
     * 返回频道密码，可以为空
     * @return 频道密码
     */
    public String getPassword() {
        return password;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置频道密码
     * @param password 频道密码
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
