/*
 * Holds role and server details the game submits, every value kept as a String with no parsing or
 * checks.
 */
package com.u8.sdk;

/**
 * Role data the game submits; state names the event (createrole, enter, levelup, pay, exit,
 * converstep).
 */
public class UserExtraData {
    private String state;
    private String roleID;
    private String roleName;
    /**
     * Numbers are carried as text, so level 30 is stored as "30".
     */
    private String roleLevel;
    private String serverID;
    private String serverName;
    /**
     * Also text; a numeric amount must be converted by whoever reads it.
     */
    private String moneyNum;
    private String extra;

    public String getState() {
        return state;
    }

    /**
     * Stored as given; nothing here checks it against the event names listed above.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getMoneyNum() {
        return moneyNum;
    }

    public void setMoneyNum(String moneyNum) {
        this.moneyNum = moneyNum;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
