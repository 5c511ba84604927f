package com.taldelor.api.voichannel;

/**
 * 用于登录服务器的身份，可以包含用户名、密码、昵称等信息。
 */
public class LoginInfo {

    /**
     * Fields default to empty strings, so the no-argument constructor never yields null getters
     * unless a setter passes null.
     */
    private String userId = "";	//该用户的id值
    private String nickname = "";	//昵称
    private String password = "";	//登录密码

    public LoginInfo() {}

    /**
     * 将userId赋给nickname
     * @param userId	用户id
     */
    public LoginInfo(String userId) {
        this.userId = userId;
        this.nickname = userId;
    }

    /**
     * 这种构造方法可以规定登录信息的三个属性值
     * @param userId		用户id
     * @param nickname		昵称
     * @param password		登录密码
     */
    public LoginInfo(String userId, String nickname, String password) {
        this.userId = userId;
        this.nickname = nickname;
        this.password = password;
    }
    /**
     * 获得昵称
     * @return 昵称
     */
    public String getNickname() {
        return nickname;
    }
    /**
     * 获得密码
     * @return 密码
     */
    public String getPassword() {
        return password;
    }

    public String getUserId() {
        return userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * 设置登录密码
     * @param password 登录密码
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
