// Replacement for the missing native audio library's jitter-buffer packet (see Native).
package com.taldelor.jni;

public class JitterBufferPacket {
    public byte[] data;
    public int len;
    public int timestamp;
    public int span;
    public int sequence;
}
