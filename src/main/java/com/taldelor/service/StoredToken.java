/*
 * Holds one room's connection token and converts it to and from JSON text with the same six keys,
 * so a serialize result can be read back by the constructor.
 */
package com.taldelor.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room's token as createToken returns it (roomId, host, port, udpPort, channelId), plus whether
 * a connection has used it.
 */
public class StoredToken {
    private int roomId;
    private String host;
    private int port;
    private int udpPort;
    private int channelId;
    private boolean used;

    /** Reads the token JSON; fields it lacks stay empty. */
    public StoredToken(String json) {
        // optInt, optString and optBoolean return 0, "" and false for missing keys, so a token
        // lacking a field still builds without error.
        try {
            JSONObject o = new JSONObject(json);
            roomId = o.optInt("roomId");
            host = o.optString("host");
            port = o.optInt("port");
            udpPort = o.optInt("udpPort");
            channelId = o.optInt("channelId");
            used = o.optBoolean("used");
        } catch (JSONException e) {
            // On unparsable text only host is set, and the numbers stay 0 and used stays false;
            // host is therefore never null after construction.
            host = "";
        }
    }

    public String serialize() {
        JSONObject o = new JSONObject();
        try {
            o.put("roomId", roomId);
            o.put("host", host);
            o.put("port", port);
            o.put("udpPort", udpPort);
            o.put("channelId", channelId);
            o.put("used", used);
        } catch (JSONException e) {
            // Each key here is a non-null literal and each value is an int, a boolean or the host
            // string, so this catch is not expected to run.
            e.printStackTrace();
        }
        return o.toString();
    }

    public int getRoomId() {
        return roomId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isUsed() {
        return used;
    }

    /**
     * Changes only this object; the flag reaches stored JSON only when serialize is called again.
     */
    public void setUsed(boolean used) {
        this.used = used;
    }
}
