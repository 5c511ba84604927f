/*
 * Owns the process-wide AudioManager, AudioRecord, AudioTrack and platform AcousticEchoCanceler.
 * initialize loads a quality profile, either stored or from native defaults, then decides AEC
 * support, turns on the speakerphone with the profile's audio mode, and frees any old recorder or
 * track. After that, getAudioRecord and getAudioTrack build their objects lazily. When
 * aecSupported is true, the recorder uses the voice-communication source with an echo canceller on
 * its session, and the track is created on that same session id. AudioRecorder reads aecSupported
 * in its constructor.
 */
package com.taldelor.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import com.taldelor.jni.Native;
import com.taldelor.set.Globals;
import com.taldelor.set.QualityConfig;
import com.taldelor.set.QualityManager;

/**
 * Singleton that owns the shared recorder, player and echo canceller; requires initialize(Context)
 * before getAudioTrack, getAudioRecord or getAudioManager, since those read quality and context.
 */
@TargetApi(16)
public class AudioEngine {

	private static AudioEngine instance;
	
	private Context context;
	private AudioManager audioManager;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private AcousticEchoCanceler echoCanceler;
	
	private QualityConfig quality;
	

	private int recordSampleRate = 0, playbackSampleRate = 0;
	int iMinRecBufSize = 0;
	int iMinPlayBufSize = 0;
	
	
	public static synchronized AudioEngine getInstance() {
		if (instance == null) {
			instance = new AudioEngine();
		}
		return instance;
	}
	
	/**
	 * True only on API 16 or later, when the native model check accepts Build.MODEL and the
	 * platform reports an AcousticEchoCanceler.
	 */
	public static boolean isAecSupported() {
		if (AudioEngine.isJellyBean()) {
			final byte[] model = Build.MODEL.getBytes();
			boolean load = Native.ailiaoSupportedModels(model, model.length);
			if (load) {
				AcousticEchoCanceler.isAvailable();
				NoiseSuppressor.isAvailable();
				AutomaticGainControl.isAvailable();
				return AcousticEchoCanceler.isAvailable();
			}
		}
		return false;
	}
	
	private static boolean isJellyBean() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	private void applyAudioMode() {
		if (audioManager != null && quality.audioType != -1) {
			audioManager.setMode(quality.audioType);
		}
	}
	
	public void initRecorder(int mic) {
		// Rates are probed in this order and the first with a positive minimum buffer wins. The
		// buffer used is twice that minimum. If none qualifies, recordSampleRate and
		// iMinRecBufSize keep their earlier values, which start at 0.
		int[] sampleRatesToTry = new int[] { 8000, 11025, 16000, 22050, 44100 };
		
		for(int curSampleRate : sampleRatesToTry) {
			final int bufferSizeInBytes = AudioRecord.getMinBufferSize(curSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			
		    if (bufferSizeInBytes > 0) {
		        recordSampleRate = curSampleRate;
		        iMinRecBufSize = bufferSizeInBytes * 2;
		        break;
		    }
		}

		// With AEC support the mic argument is ignored and the voice-communication source is used.
		audioRecord = new AudioRecord(aecSupported ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : mic, 
				recordSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			    AudioFormat.ENCODING_PCM_16BIT, iMinRecBufSize);
		
		// enableEffect needs audioRecord to be set, so it must come after the recorder is built.
		if (enableEffect(AudioEffect.EchoCanceler)){
			Globals.logInfo(this, "init aec audio effects " + echoCanceler.getEnabled());
		}
	}

	public void initialize(Context ctx) {
		this.context = ctx;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// getHighest may return null, and the native defaults then take its place.
		quality = QualityManager.getInstance().getHighest();
		if (quality == null) {
			// No stored settings: ask the native side for the device defaults
			byte[] model = Build.MODEL.getBytes();
			int[] qualityConfig = new int[3];
			// The native call fills three ints, read here in order as audioType, streamType and
			// mic.
			Native.ailiaoSettings(model, model.length, qualityConfig);
			quality = new QualityConfig();
			quality.audioType = qualityConfig[0];
			quality.streamType = qualityConfig[1];
			quality.mic = qualityConfig[2];
		}

		// This raises the priority of whichever thread calls initialize.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		refreshAecSupport();
		enableSpeakerphone(0.800f);
		// Frees any recorder or track still held; the getters build new ones when next asked.
		release(false);
	}

	/**
	 * Stops and frees the native resources and clears their fields. Passing true also drops the
	 * singleton so the next getInstance builds a new one.
	 */
	public void release(boolean shared) {
		// The canceller is disabled and released before the recorder whose session it was created
		// on.
		if (aecSupported && echoCanceler != null){
		    echoCanceler.setEnabled(false);
		    echoCanceler.release();
		    echoCanceler = null;
		}
		if (audioRecord != null) {
			// stop is called only on an initialized recorder. release runs either way.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord = null;
		}
		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		if(shared) {
			instance = null;
		}
	}
	
	/**
	 * Returns false only when there is no AudioManager. The mode comes from quality.audioType and
	 * is skipped when that is -1.
	 */
	public boolean enableSpeakerphone(float v) {
		if (audioManager == null) {
			return false;
		}

		audioManager.setSpeakerphoneOn(true);
		applyAudioMode();
		return true;
	}
	
    public static enum AudioEffect {
        EchoCanceler,
    };
    
    public boolean enableEffect(AudioEffect audioEffect) {
	  if (aecSupported && audioRecord != null) {
		  switch (audioEffect) {
		    case EchoCanceler:
		      int sessionId = audioRecord.getAudioSessionId();
		      // A canceller is created at most once. While one exists, further calls return false.
		      if (AcousticEchoCanceler.isAvailable() && echoCanceler == null){
		        echoCanceler = AcousticEchoCanceler.create(sessionId);
		        echoCanceler.setEnabled(true);
		        return true;
		      }
		      break;
		  }
	  }
	  return false;
	}
	
	/**
	 * quality is set only by initialize, so that must run first.
	 */
	public AudioTrack getAudioTrack() {
		if (audioTrack == null) {
			initPlayback(quality.streamType);
		}
		return audioTrack;
	}
	
	public void initPlayback(int stream) {
		int[] sampleRatesToTry = new int[] { 8000, 11025, 16000, 22050, 44100 };
		
		for(int curSampleRate : sampleRatesToTry) {
			final int bufferSizeInBytes = AudioTrack.getMinBufferSize(
					curSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
		    if (bufferSizeInBytes > 0) {
		        playbackSampleRate = curSampleRate;
		        // round up to whole 320-byte frames
		        iMinPlayBufSize = (int) Math.ceil(bufferSizeInBytes * 2 / 320.0) * 320;
		        break;
		    }
		}
		
		if (aecSupported) {
			// The track takes the recorder's session id, so the recorder must exist before the
			// track is built.
			if (audioRecord == null) {
				initRecorder(quality.mic);
			}
			audioTrack = new AudioTrack(stream, playbackSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				    AudioFormat.ENCODING_PCM_16BIT, iMinPlayBufSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
		} else {
			audioTrack = new AudioTrack(stream, playbackSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				    AudioFormat.ENCODING_PCM_16BIT, iMinPlayBufSize, AudioTrack.MODE_STREAM);
		}
	}
	
	public AudioManager getAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}
	
	public AudioRecord getAudioRecord() {
		if (audioRecord == null) {
			initRecorder(quality.mic);
		}
	    return audioRecord;
	}
	

	/**
	 * Written by refreshAecSupport. It also gates the canceller in release and enableEffect.
	 */
	public boolean aecSupported = false;

	public boolean refreshAecSupport() {
		aecSupported = isAecSupported();
		return aecSupported;
	}
}
