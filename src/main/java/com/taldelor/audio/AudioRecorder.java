/*
 * Captures microphone audio on its own thread in 20 ms reads. When the device rate is not 8 kHz,
 * each read is resampled to 8 kHz. The audio then passes through the shared echo processor, which
 * returns a 320-sample block every second frame. Each such block is encoded and sent through the
 * service as a UDP packet, and the bytes sent are added to a monitor counter. When the loop ends,
 * for any reason, the recorder is stopped and a closing packet with the last-frame bit is sent.
 * The constructor picks the rate, creates the native encoder and resampler and resets the echo
 * processor. finalize frees both native handles.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;

import com.taldelor.jni.Native;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketStream;
import com.taldelor.set.Globals;
import com.taldelor.set.Monitor;

import java.util.LinkedList;

public class AudioRecorder implements Runnable {

	private final AiLiaoService service;
	private int channel;
	private long encoderHandle;
	private int bitrate;
	/**
	 * frameSamples and sampleRate are static, so every instance shares the values set by the last
	 * constructor.
	 */
	private static int frameSamples;
	private static int sampleRate;
	private final int packetsPerBlock = 4;
	private int minBufferSize = 0;
	private final short[] recordBuffer;
	private byte[] encodedBuffer;
	private int encodedBytes;
	private int timestamp, frameTimestamp;
	private int sentFrames;
	private EchoProcessor echoProcessor;
	private final LinkedList<byte[]> packetList = new LinkedList<byte[]>();
	private final LinkedList<short[]> pcmList = new LinkedList<short[]>();
	private Boolean voiceDetected;
	private int channelConfig;
	private boolean aecEnabled;
	private final long resamplerHandle;
	private final short[] resampled = new short[160];
	private short[] processedPcm = new short[320];

	public AudioRecorder(AiLiaoService service, int channel) {
		aecEnabled = AudioEngine.getInstance().aecSupported;
		this.service = service;
		this.channel = channel;
		sentFrames = 0;
		channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		bitrate = 16000;
		voiceDetected = false;
		echoProcessor = AiLiaoService.echoProcessor;
		// 16000 * 2 / 400 = 80 bytes per encoded block.
		encodedBuffer = new byte[bitrate * 2 / (5 * 80)];
		int[] sampleRatesToTry = new int[] { 8000, 16000, 44100, 48000 };
		for (int curSampleRate : sampleRatesToTry) {
			minBufferSize = AudioRecord.getMinBufferSize(curSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			if (minBufferSize > 0) {
				sampleRate = curSampleRate;
				break;
			}
		}
		// If every rate fails, minBufferSize keeps the last negative error code and construction
		// stops here.
		if (minBufferSize < 0) {
			throw new RuntimeException("No recording sample rate found");
		}
		final int frameDuration = 20;
		// For example, 8000 * 20 / 1000 = 160 samples and 16000 gives 320.
		frameSamples = sampleRate * frameDuration / 1000;
		recordBuffer = new short[frameSamples];
		encoderHandle = Native.ailiaoEncoderCreate(80 * 100, 1, 2048);
		Native.ailiaoEncoderCtl(encoderHandle, 4006, 0);
		Native.ailiaoEncoderCtl(encoderHandle, 4002, bitrate);
		if(sampleRate != 8000) {
			// A handle of 0 means no resampling, and run checks for it.
			resamplerHandle = Native.ailiao_resampler_init(1, sampleRate, 8000, 3);
		} else {
			resamplerHandle = 0;
		}
		// Throws if AiLiaoService.echoProcessor is null, because a null monitor cannot be locked.
		synchronized (AiLiaoService.echoProcessor) {
			if (echoProcessor != null) {
				echoProcessor.reset();
			}
		}
	}

	private void sendFrame(boolean lastFrame) {
		frameTimestamp = 0;
		byte[] packet = new byte[1024];
		PacketStream stream = new PacketStream(packet);
		int header = 0;
		// The codec id goes into bits 5-7 of the first byte, the same bits
		// JitterDecoder.handlePacket extracts.
		header |= (service.getCodec() << 5);
		packet[0] = (byte) (header & 255);
		stream.rewind();
		stream.next();
		sentFrames++;
		// The length word written below is the full 80-byte buffer length, not encodedBytes.
		stream.writeLong(timestamp - 4);
		long length = encodedBuffer.length;
		if (lastFrame) {
			// marks the final frame of the stream
			length |= 8192;
		}
		stream.writeLong(length);
		stream.append(encodedBuffer);
		service.sendUdpMessage(packet, stream.size());
		// A missing counter value counts as 0 before this packet's size is added.
		Object sent = Monitor.forKey("monitor.single_voice_data_send").getValue();
		long total = (sent == null ? 0 : (Long) sent) + stream.size();
		Monitor.forKey("monitor.single_voice_data_send").setValue(total);
	}

	@Override
	protected final void finalize() {
		if(resamplerHandle != 0) {
			Native.ailiao_resampler_destroy(resamplerHandle);
		}
		Native.ailiaoEncoderDestroy(encoderHandle);
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		frameTimestamp = 0;
		timestamp = 0;
		try {
			if (AudioEngine.getInstance().getAudioRecord().getState() != AudioRecord.STATE_INITIALIZED) {
				return;
			}
			Globals.logInfo(this, "start recording:");
			AudioEngine.getInstance().getAudioRecord().startRecording();
			while (!Thread.interrupted()) {
				int samplesRead = AudioEngine.getInstance().getAudioRecord().read(recordBuffer, 0, frameSamples);
				if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION || samplesRead == AudioRecord.ERROR_BAD_VALUE) {
					throw new RuntimeException("" + samplesRead);
				}
				// The timestamp advances 2 per read. JitterDecoder multiplies it by 80, giving 160
				// samples, which is 20 ms at 8 kHz.
				timestamp += 2;
				short[] pcm;
				if(resamplerHandle != 0) {
					int p = resampled.length;
					// One-element arrays pass the input length to the native resampler and receive
					// the output length back.
					int[] err = new int[] { recordBuffer.length };
					int[] ret = new int[] { p };
					pcm = resampled;
					Native.ailiao_resampler_process_int(resamplerHandle, 0, recordBuffer, err, resampled, ret);
				} else {
					pcm = recordBuffer;
				}
				// This locks the shared static processor. voiceDetected becomes true only when it
				// has completed a 320-sample block in processedPcm.
				synchronized (AiLiaoService.echoProcessor) {
					if (echoProcessor != null) {
						voiceDetected = echoProcessor.process(pcm, processedPcm,aecEnabled);
					}
				}
				if (voiceDetected) {
					encodedBytes = Native.ailiaoEncode(encoderHandle, processedPcm, processedPcm.length, encodedBuffer, 1500);
					if (encodedBytes > 0) {
						sendFrame(false);
					}
				}
			}
		} catch (Throwable t) {
			Globals.logError(this, "Recording error: " + t.toString());
		} finally {
			if (AudioEngine.getInstance().getAudioRecord() != null
					&& AudioEngine.getInstance().getAudioRecord().getState() == AudioRecord.STATE_INITIALIZED) {
				AudioEngine.getInstance().getAudioRecord().stop();
			}
			// Since sendFrame writes timestamp - 4, adding 4 first stamps the closing packet with
			// the last frame's timestamp. For example, 24 - 4 = 20.
			timestamp += 4;
			sendFrame(true);
		}
	}
}
