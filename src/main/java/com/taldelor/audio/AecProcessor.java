/*
 * Turns audio into 320-sample output blocks by running a native echo canceller over 160-sample
 * frames and keeping the frames it accepts. process maps its aecEnabled flag to a mode of 1 or 0,
 * stores it in farendFlag and hands the frame to processFrame. createProcessor or reset must run
 * first, because they allocate outputBuffer and farendBuffer. bufferFarend acts only while the
 * last process call ran with mode 0.
 */
package com.taldelor.audio;

import com.taldelor.jni.Native;

import java.util.LinkedList;

public class AecProcessor implements EchoProcessor {
	private short[] outputBuffer;
	private short[] farendBuffer;
	private int frameCount;
	private final Object lock = new Object();
	private int farendFlag;
	protected LinkedList<short[]> frameQueue = new LinkedList<short[]>();

	@Override
	public Boolean process(short[] pcm, short[] out, boolean aecEnabled) {
		farendFlag = 0;
		if (aecEnabled) {
			farendFlag = 1;
		}
		return processFrame(pcm, out, null, farendFlag);
	}

	public Boolean processFrame(short[] pcm, short[] out, short[] farend,
			int mode) {
		short[] cpcm = new short[160];
		// The native call fills cpcm. A return of 1 means the frame counts, and it is stored at
		// offset frameCount * 160: the first frame goes to samples 0..159 and the second to
		// 160..319.
		if (Native.ailiaoProcess(pcm, farend,cpcm, cpcm.length, mode) == 1) {
			System.arraycopy(cpcm, 0, outputBuffer, frameCount * 160,
					cpcm.length);
			frameCount++;
		}

		// two 160-sample frames make one 320-sample output block
		if (frameCount == 2) {
			// Until two frames have been accepted, out is left untouched and false is returned.
			frameCount = 0;
			System.arraycopy(outputBuffer, 0, out, 0, 320);
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		frameCount = 0;
		outputBuffer = new short[320];
		farendBuffer = new short[160];
		Native.ailiaoReset();
	}

	@Override
	public void bufferFarend(short[] pcm) {
		// farendFlag still holds the mode of the most recent process call.
		if (farendFlag == 0) {
			Native.ailiaoBufferFarend(farendBuffer,
					farendBuffer.length);
			if (pcm.length > 0) {
				System.arraycopy(pcm, 0, farendBuffer, 0,
						pcm.length);
			}
		}
	}

	@Override
	public void clear() {
		synchronized (lock) {
			frameQueue.clear();
		}
	}

	public void createProcessor() {
		frameCount = 0;
		outputBuffer = new short[320];
		farendBuffer = new short[160];
		Native.ailiaoCreate(8000, 160);
		Native.ailiaoReset();
	}
}
