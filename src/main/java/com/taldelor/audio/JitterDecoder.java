/*
 * Receives voice packets for one session and turns them into 8 kHz float PCM in pcmOut.
 * handlePacket checks the codec bits, reads the timestamp and payload length, counts the payload's
 * samples and stores the packet in a native jitter buffer or a Java queue, then notifies the
 * listener. fillBuffer first drops the samples consumed since the last call. It then pulls packets
 * from the native buffer one at a time, strips their headers and decodes them, filling gaps with
 * silence or decoder concealment. It fades in after a gap, fades out at the stream end, and ticks
 * the buffer once per 160 decoded samples. Its return value says whether the stream was still
 * active before this call.
 */
package com.taldelor.audio;

import com.taldelor.jni.JitterBufferPacket;
import com.taldelor.jni.Native;
import com.taldelor.model.User;
import com.taldelor.service.PacketStream;
import com.taldelor.set.Globals;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JitterDecoder {
	private final Queue<byte[]> pendingPackets = new ConcurrentLinkedQueue<byte[]>();
	final int sessionId;
	private final User controller;
	private boolean active = true;
	private final Object lock;
	private final long bufferHandle;
	private final int[] delayHolder;
	private long decoderHandle;
	private boolean mark = false;

	private float[] fadeOut;
	private float[] fadeIn;
	private int validSamples;

	private final Queue<JitterBufferPacket> rawQueue;
	private final boolean useNativeBuffer;

	private Queue<byte[]> encodedQueue = new ConcurrentLinkedQueue<byte[]>();
	private float[] pcmOut;
	private int[] status = new int[1];
    private int frameSize = 160 * 6;

	public JitterDecoder(User controller, int sessionId, boolean useNativeBuffer, int sampleRate) {
		this.controller = controller;
		this.sessionId = sessionId;
		this.useNativeBuffer = useNativeBuffer;
		decoderHandle = Native.ailiaoDecoderCreate(8000, 1);
		if(useNativeBuffer) {
			lock = new Object();
			delayHolder = new int[1];
			// Timestamps are scaled by 80 in handlePacket, so one unit equals 80 samples here.
			bufferHandle = Native.ailiao_buffer_init(80);
			Native.ailiao_buffer_ctl(bufferHandle, 0, new int[] { 10 * 80 });
			rawQueue = null;
		} else {
			rawQueue = new ConcurrentLinkedQueue<JitterBufferPacket>();
			bufferHandle = 0;
			delayHolder = null;
			lock = null;
		}
		
		// pcmOut starts at 1920 floats and grows via ensureCapacity. buf holds one 960-sample
		// decode.
		pcmOut = new float[frameSize * 2];
		buf = new float[frameSize];
		fadeOut = new float[160];
		fadeIn = new float[160];
		// quarter sine over 160 samples (pi / 320 per sample)
		for(int i = 0; i < fadeOut.length; i++) {
			float value = (float) Math.sin(i * 0.009817477F);
			fadeIn[i] = fadeOut[fadeOut.length - i - 1] = value;
		}
		Globals.logInfo(this, "Created");
	}

	/**
	 * Moves the stream past the first byte and one long field.
	 */
	private void readHeader(PacketStream p) {
		p.rewind();
		p.next();
		p.readLong();
	}

	private void ensureCapacity(int minCapacity) {
		if(minCapacity > pcmOut.length) {
			pcmOut = Arrays.copyOf(pcmOut, minCapacity);
		}
	}
	
	/**
	 * This skips one more long, so the length word read next in fillBuffer is the third long
	 * field.
	 */
	private void readFrameHeader(PacketStream p) {
		readHeader(p);
		p.readLong();
	}
	
	/**
	 * Reuses an array returned to the pool, or allocates 512 bytes when the pool is empty.
	 */
	private byte[] getBuffer(){
		byte[] buffer = pendingPackets.poll();
		if(buffer == null) {
			buffer = new byte[512];
		}
		return buffer;
	}
	
	public User getController() {
		return controller;
	}
	
	public void addEncoded(byte[] buffer) {
		pendingPackets.add(buffer);
	}
	
	private int totalConsumed = 0;
	/**
	 * The samples the caller consumed last time are shifted out first. With validSamples 480 and
	 * totalConsumed 320, the last 160 move to the front and validSamples becomes 160. fill is then
	 * recorded as the amount the caller will consume before the next call.
	 */
	public boolean fillBuffer(int fill) {
		for(int i = totalConsumed; i < validSamples; i++) {
			pcmOut[i - totalConsumed] = pcmOut[i];
		}
		validSamples -= totalConsumed;
		totalConsumed = fill;
		if (validSamples < fill) {
			boolean holdActive = active;
			while(validSamples < fill){
				int decoded = 160;
				ensureCapacity(validSamples + frameSize);
				if(active) {
					int ts;
					int gainLevel = 0;
					status[0] = 0;
					synchronized(lock){
						ts = Native.ailiao_buffer_get_pointer_timestamp(bufferHandle);
						Native.ailiao_buffer_ctl(bufferHandle, 3, status);
						gainLevel = status[0];
					}
					// With no packet timestamp available and the buffer level below the rounded-up
					// volume, up to 19 consecutive 160-sample frames of silence are inserted
					// instead of decoding.
					if(ts == 0 && gainLevel < (int) Math.ceil(controller.getVolume())){
						sessionPacketLoss++;
						if(sessionPacketLoss < 20){
							Arrays.fill(buf, 0);
							System.arraycopy(buf, 0, pcmOut, validSamples, 160);
							validSamples += 160;
							continue;
						}
					}
					// A new packet is fetched only after the previous payload has been decoded.
					if(encodedQueue.isEmpty()){
						int code;
						JitterBufferPacket pkt = new JitterBufferPacket();
						pkt.data = new byte[1024];
						pkt.len = 1024;
						pkt.timestamp = 0;
						pkt.span = 0;
						pkt.sequence = 0;
		        		synchronized (lock) {
		        			code = Native.ailiao_buffer_get(bufferHandle, pkt, 80, delayHolder);
						}
						// A return of 0 means a packet was copied into pkt, and pkt.len holds its
						// length.
						if(code == 0) {
		        			int plen = pkt.len;
		        	        byte[] data = new byte[plen];
							System.arraycopy(pkt.data, 0, data, 0, plen);
							PacketStream p = new PacketStream(data);
							sessionPacketLoss = 0;
							readFrameHeader(p);
							mark = false;
							// low 13 bits: payload length, bit 13: last frame
							long lengthWord = p.readLong();
							long encodedLength = lengthWord & 8191;
							long marker = lengthWord & 8192;
							mark = 0 < marker;
							byte[] enc = p.readBytes((int) encodedLength);
							encodedQueue.add(enc);
							// The volume jumps straight up to a higher level. Otherwise it decays
							// by 1% per packet, so 10 becomes 9.9.
							if(gainLevel >= controller.getVolume()) {
								controller.setVolume(gainLevel);
							} else {
								controller.setVolume(controller.getVolume() * 0.99f);
							}
						} else {
							synchronized(lock){
								Native.ailiao_buffer_update_delay(bufferHandle, null, null);
							}
							sessionPacketLoss++;
							// After more than 100 consecutive failed fetches, this frame fades out
							// and the decoder reports inactive on the next call.
							if(sessionPacketLoss > 100){
								holdActive = false;
							}
						}
					}
					try {
						if (encodedQueue.isEmpty()) {
							// A null payload asks the decoder to conceal 160 samples.
							decoded = Native.ailiaoDecodeFloat(decoderHandle, null, 0, buf, 160, 0);
						} else {
							byte[] enc = encodedQueue.poll();
							decoded = Native.ailiaoDecodeFloat(decoderHandle, enc, enc.length, buf, frameSize, 0);
							if(encodedQueue.isEmpty()) {
								synchronized(lock){
									Native.ailiao_buffer_update_delay(bufferHandle, null, new int[1]);
								}
							}
							if(encodedQueue.isEmpty() && mark) {
								holdActive = false;
							}
						}
					} catch(Exception ex){
						ex.printStackTrace();
						Arrays.fill(buf, 0f);
						decoded = 160;
					}
					
					// The last frame fades out over its first 160 samples. A frame decoded with no
					// buffer timestamp fades in instead.
					if(!holdActive) {
						for(int i = 0; i < 160; i++) {
							buf[i] *= fadeOut[i];
						}
					} else if(ts == 0) {
						for(int i = 0; i < 160; i++) {
							buf[i] *= fadeIn[i];
						}
					}
					synchronized(lock) {
						// One tick per 160 decoded samples, so 480 samples give 3 ticks.
						for(int i = decoded / 160; i > 0; i--) {
							Native.ailiao_buffer_tick(bufferHandle);
						}
					}
				} else {
					// When inactive, decoded stays 160, so 160 samples of silence are appended.
					Arrays.fill(buf, 0f);
				}
				System.arraycopy(buf, 0, pcmOut, validSamples, decoded);
				validSamples += decoded;
			}
			// The new state takes effect only on the next call. Right after the end mark, this
			// call still returns true.
			boolean ret = active;
			active = holdActive;
			return ret;
		}
		return active;
	}
	private int sessionPacketLoss = 0;
	private float[] buf;
	
	public boolean handlePacket(PacketStream p, byte[] buffer, JitterListener listener) {
		int codec = (p.next() >> 5) & 7;
		// Codec ids come from bits 5-7 of the first byte, and only 0, 3 and 4 are handled. Any
		// other packet returns false without being consumed.
		if (codec != 0 && codec != 3 && codec != 4) {
			return false;
		}
		readHeader(p);
		long timestamp = p.readLong();
		byte[] cache = null;
		if (useNativeBuffer) {
			cache = getBuffer();
        }
        // Only the low 13 bits give the payload length, since bit 13 is the last-frame flag.
        int totalLen = (int) (p.readLong() & 8191);
        if (totalLen <= 0) {
        	recycleBuffer(cache);
        	return true;
        }
        // A pooled array is kept only in native-buffer mode and only when it is large enough.
        // Otherwise a new array of exactly totalLen is used.
        if(!useNativeBuffer || cache.length < totalLen) {
            cache = new byte[totalLen];
        }
        p.readInto(cache, totalLen);
        int frameCount = Native.ailiaoPacketGetFrames(cache, totalLen);
        int sampleCount = frameCount * Native.ailiaoPacketGetSamplesPerFrame(cache, 8000);
        // Packets must carry whole 320-sample blocks. For example, 2 frames of 160 pass, but 1
        // frame of 160 is rejected.
        if(sampleCount % 320 != 0) {
        	return false;
        }
        if (p.isValid()) {
            JitterBufferPacket pkt = new JitterBufferPacket();
            pkt.data = buffer;
            pkt.len = buffer.length;
            if (useNativeBuffer) {
	            // Timestamp units become sample positions here: 2 units * 80 = 160 samples.
	            pkt.timestamp = (int) (timestamp) * 80;
	            pkt.span = sampleCount;
	            pkt.sequence = 0;
            	synchronized(lock) {
            		Native.ailiao_buffer_put(bufferHandle, pkt);
            	}
            } else {
                pkt.span = sampleCount;
            	rawQueue.add(pkt);
            }
            listener.onPacket(this);
        }
        if (useNativeBuffer) {
            // The payload array is returned to the pool for getBuffer to reuse.
            addEncoded(cache);
        }
        return true;
	}
	
	private void recycleBuffer(byte[] buffer) {
		// The pool is filled only in native-buffer mode. Otherwise the array is dropped.
		if(useNativeBuffer) {
			pendingPackets.add(buffer);
		}
	}
	
	public float[] getOutputBuffer() {
		return pcmOut;
	}
	
	@Override
	protected final void finalize() {
		Native.ailiaoDecoderDestroy(decoderHandle);
		Native.ailiao_buffer_destroy(bufferHandle);
	}
	
	public static interface JitterListener {
		void onPacket(JitterDecoder decoder);
	}
}
