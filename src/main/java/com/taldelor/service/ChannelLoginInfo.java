package com.taldelor.service;

/**
 * Where and how to enter a room: the voice server's address and channel come from the channel
 * text or a token.
 */
public class ChannelLoginInfo {
    /**
     * Filled from the channel text or from a token; nothing here checks the values.
     */
    public int roomId;
    public String host;
    public int port;
    /**
     * A second port kept apart from port, as StoredToken also carries both.
     */
    public int udpPort;
    public int channelId;
    public String channelPassword;
}
