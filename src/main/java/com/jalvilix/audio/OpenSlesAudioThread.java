/*
 * Sends audio through a native OpenSL engine. It uses AudioTrackOutput's prepare for rates and
 * buffers, sizes the engine's buffer from AudioTrack's minimum and the device performance score,
 * and runs a writer thread that sends float buffers until encodeChunk clears running3. The engine
 * is shut down by that writer thread when its loop ends.
 */
package com.jalvilix.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import app.display.DeviceInfo;
import app.tasks.BackgroundTasks;

public class OpenSlesAudioThread extends AudioTrackOutput {

	private volatile boolean running3 = false;
	
	public native int initEngine(int sampleRate,int sizeInSamples);
	public native void write(float[] samplebuffer,int sizeInSamples);
	public native void shutdownEngine();

	@Override
	public void prepare() {
		super.prepare();
	}

	@Override
	public boolean isReady() {
		int minimumBufferSize = AudioTrack.getMinBufferSize(getBufferSize(),AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
		
		// Splits the buffer by a divisor picked from the performance score: 4 at 9 or more, 2 at
		// 5.5 or more, otherwise 1.
		int coreCount = DeviceInfo.getPerformanceScore() >= 9.0f ? 4 : (DeviceInfo.getPerformanceScore() >= 5.5f ? 2 : 1);
	
		// Divides by 2 bytes per sample and 2 channels to get frames, then by the divisor: 7680
		// bytes with a divisor of 2 gives 960 frames.
		int minimumFrameCount = minimumBufferSize / 2 / 2 / coreCount;
		
		// Latency mode 1 doubles the count, −1 halves it and −2 quarters it; other modes keep it.
		if (latencyMode == 1) {
			minimumFrameCount *= 2;
		} else if (latencyMode == -1) {
			minimumFrameCount /= 2;
		} else if (latencyMode == -2) {
			minimumFrameCount /= 4;
		}
		
		resetBuffers();
		
    	boolean result = (initEngine(getBufferSize(),minimumFrameCount) != 0);

    	if (!result) {
    		throw new RuntimeException("ERROR: Unable to initialize the OpenSL audio system");
    	}

		// Latency in milliseconds from the frame count: 960 frames at 48000 gives 20.
		setElapsedSeconds((int)(minimumFrameCount * 1000.0 / getBufferSize() + 0.5));
		
		System.out.println("Opening audio output with latency " + getElapsedSeconds() + "ms");
		
		running3 = true;

		workerThread = BackgroundTasks.createThread(10,this);
		workerThread.start();
		
		return true;
	}

	@Override
	public void encodeChunk() {
		running3 = false;
		
		workerThread = null;
	}
	
	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		} catch (Exception e) {
			System.out.println("Set audio thread priority failed: " + e.getMessage());
		}
		
		float[] floatBuffer = this.floatBuffer;
		
		if (mono) {
			while (running3) {
				// write returns nothing, so only the flag ends this loop.
				write(floatBuffer,readFloatFrames());
			}
		} else {
			while (running3) {
				write(floatBuffer,readFloatSamples());
			}
		}

		shutdownEngine();
	}

    static {
        System.loadLibrary("opensles-audio-engine");        
    }

}
