// Replacement for the missing native audio library: Opus encoding and decoding through Concentus
// (pure-Java Opus), a small jitter buffer and a linear resampler. The echo step passes the
// near-end frame through (no served package cancels echo), the device-model check answers false
// so platform AEC stays off, and the device settings are Android's defaults.
package com.taldelor.jni;

import android.media.AudioManager;
import android.media.MediaRecorder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusPacketInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Native {
    private static final int OPUS_SET_BITRATE = 4002;
    private static final int OPUS_SET_VBR = 4006;
    private static final int BUFFER_SET_MARGIN = 0;
    private static final int BUFFER_GET_AVAILABLE_COUNT = 3;
    private static final int BUFFER_OK = 0;
    private static final int BUFFER_MISSING = 1;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();

    private static long register(Object o) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, o);
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long handle) {
        return (T) handles.get(handle);
    }

    // ---- device ----

    public static boolean ailiaoSupportedModels(byte[] model, int length) {
        return false;
    }

    /** Fills audio mode, stream type and microphone source. */
    public static void ailiaoSettings(byte[] model, int length, int[] config) {
        config[0] = AudioManager.MODE_NORMAL;
        config[1] = AudioManager.STREAM_MUSIC;
        config[2] = MediaRecorder.AudioSource.MIC;
    }

    // ---- echo step ----

    public static void ailiaoCreate(int sampleRate, int frameSize) {
    }

    public static void ailiaoReset() {
    }

    /** Passes the near-end frame through; 1 when out holds a frame. */
    public static int ailiaoProcess(short[] pcm, short[] farend, short[] out, int length, int mode) {
        System.arraycopy(pcm, 0, out, 0, Math.min(length, pcm.length));
        return 1;
    }

    public static void ailiaoBufferFarend(short[] pcm, int length) {
    }

    // ---- Opus ----

    public static long ailiaoEncoderCreate(int sampleRate, int channels, int application) {
        try {
            return register(new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP));
        } catch (OpusException e) {
            return 0;
        }
    }

    public static int ailiaoEncoderCtl(long handle, int request, int value) {
        OpusEncoder encoder = get(handle);
        if (request == OPUS_SET_VBR) {
            encoder.setUseVBR(value != 0);
        } else if (request == OPUS_SET_BITRATE) {
            encoder.setBitrate(value);
        } else {
            return -1;
        }
        return 0;
    }

    /** Encodes frameSize samples; the byte count, or a negative error. */
    public static int ailiaoEncode(long handle, short[] pcm, int frameSize, byte[] out, int maxBytes) {
        OpusEncoder encoder = get(handle);
        try {
            return encoder.encode(pcm, 0, frameSize, out, 0, Math.min(maxBytes, out.length));
        } catch (OpusException e) {
            return -1;
        }
    }

    public static void ailiaoEncoderDestroy(long handle) {
        handles.remove(handle);
    }

    public static long ailiaoDecoderCreate(int sampleRate, int channels) {
        try {
            return register(new OpusDecoder(sampleRate, channels));
        } catch (OpusException e) {
            return 0;
        }
    }

    /** Decodes a packet, or conceals frameSize samples when data is null, into floats of -1 to 1. */
    public static int ailiaoDecodeFloat(long handle, byte[] data, int length, float[] out, int frameSize, int fec) {
        OpusDecoder decoder = get(handle);
        short[] pcm = new short[frameSize];
        int samples;
        try {
            samples = decoder.decode(data, 0, data == null ? 0 : length, pcm, 0, frameSize, fec != 0);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < samples; i++) {
            out[i] = pcm[i] / 32768f;
        }
        return samples;
    }

    public static void ailiaoDecoderDestroy(long handle) {
        handles.remove(handle);
    }

    public static int ailiaoPacketGetFrames(byte[] packet, int length) {
        return OpusPacketInfo.getNumFrames(packet, 0, length);
    }

    public static int ailiaoPacketGetSamplesPerFrame(byte[] packet, int sampleRate) {
        return OpusPacketInfo.getNumSamplesPerFrame(packet, 0, sampleRate);
    }

    // ---- jitter buffer: packets by timestamp (in samples), played from the earliest ----

    private static class JitterBuffer {
        final List<JitterBufferPacket> packets = new ArrayList<JitterBufferPacket>();
        int pointer;
    }

    public static long ailiao_buffer_init(int step) {
        return register(new JitterBuffer());
    }

    public static int ailiao_buffer_ctl(long handle, int request, int[] value) {
        JitterBuffer buffer = get(handle);
        if (request == BUFFER_SET_MARGIN) {
            // no margin is kept: packets play from the earliest as soon as they are there
        } else if (request == BUFFER_GET_AVAILABLE_COUNT) {
            value[0] = buffer.packets.size();
        } else {
            return -1;
        }
        return 0;
    }

    /** Keeps a copy; a packet older than the play pointer is dropped as late. */
    public static void ailiao_buffer_put(long handle, JitterBufferPacket packet) {
        JitterBuffer buffer = get(handle);
        if (buffer.pointer > 0 && packet.timestamp + packet.span <= buffer.pointer) {
            return;
        }
        JitterBufferPacket copy = new JitterBufferPacket();
        copy.data = new byte[packet.len];
        System.arraycopy(packet.data, 0, copy.data, 0, packet.len);
        copy.len = packet.len;
        copy.timestamp = packet.timestamp;
        copy.span = packet.span;
        copy.sequence = packet.sequence;
        int i = 0;
        while (i < buffer.packets.size() && buffer.packets.get(i).timestamp <= packet.timestamp) {
            i++;
        }
        buffer.packets.add(i, copy);
    }

    /** The earliest packet into packet (data copied up to its len), and the pointer past it. */
    public static int ailiao_buffer_get(long handle, JitterBufferPacket packet, int desiredSpan, int[] startOffset) {
        JitterBuffer buffer = get(handle);
        if (buffer.packets.isEmpty()) {
            return BUFFER_MISSING;
        }
        JitterBufferPacket next = buffer.packets.remove(0);
        int length = Math.min(next.len, packet.data.length);
        System.arraycopy(next.data, 0, packet.data, 0, length);
        packet.len = length;
        packet.timestamp = next.timestamp;
        packet.span = next.span;
        packet.sequence = next.sequence;
        buffer.pointer = next.timestamp + next.span;
        if (startOffset != null && startOffset.length > 0) {
            startOffset[0] = 0;
        }
        return BUFFER_OK;
    }

    /** 0 until the first packet has been taken. */
    public static int ailiao_buffer_get_pointer_timestamp(long handle) {
        JitterBuffer buffer = get(handle);
        return buffer.pointer;
    }

    public static void ailiao_buffer_tick(long handle) {
    }

    public static int ailiao_buffer_update_delay(long handle, JitterBufferPacket packet, int[] startOffset) {
        return 0;
    }

    public static void ailiao_buffer_destroy(long handle) {
        handles.remove(handle);
    }

    // ---- resampler: linear interpolation ----

    private static class Resampler {
        final int inRate;
        final int outRate;

        Resampler(int inRate, int outRate) {
            this.inRate = inRate;
            this.outRate = outRate;
        }
    }

    public static long ailiao_resampler_init(int channels, int inRate, int outRate, int quality) {
        return register(new Resampler(inRate, outRate));
    }

    /** Resamples inLength[0] samples into at most outLength[0]; both are set to the counts used. */
    public static int ailiao_resampler_process_int(long handle, int channel, short[] in, int[] inLength, short[] out, int[] outLength) {
        Resampler r = get(handle);
        int produced = Math.min(outLength[0], (int) ((long) inLength[0] * r.outRate / r.inRate));
        for (int i = 0; i < produced; i++) {
            double position = (double) i * r.inRate / r.outRate;
            int index = (int) position;
            double fraction = position - index;
            int a = in[Math.min(index, inLength[0] - 1)];
            int b = in[Math.min(index + 1, inLength[0] - 1)];
            out[i] = (short) Math.round(a + (b - a) * fraction);
        }
        outLength[0] = produced;
        return 0;
    }

    public static void ailiao_resampler_destroy(long handle) {
        handles.remove(handle);
    }
}
