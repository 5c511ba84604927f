package com.mhsg.u8.order;

/**
 * The game server's answer to a server login, sent on to Unity.
 */
public class U8Account {
    public String accountID;
    public String accountName;
    public String accountIP;
    public String accountPort;
    /**
     * These snake-case fields are filled from camel-case reply keys, such as groupID.
     */
    public String group_id;
    public String session_key;
    public String platform_id;
    public String key;
    public String userID;
}
