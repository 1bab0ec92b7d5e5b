/*
 * Sends audio through a native AAudio engine. It reuses AudioTrackOutput's buffers and rate setup,
 * but a worker thread writes float buffers to the native engine instead of an AudioTrack. Order
 * matters: prepare starts the engine before the base prepare asks for its sample rate. isReady
 * starts the writer, and encodeChunk clears running2 so the loop ends.
 */
package com.jalvilix.audio;

import app.tasks.BackgroundTasks;

public class AaudioAudioThread extends AudioTrackOutput {

	private volatile boolean running2 = false;
	
	private native int getAAudioSampleRate();
	private native int getAAudioBufferSizeInFrames();

	public native int initEngine(int latencyMode);
	public native int write(float[] samplebuffer,int sizeInSamples);
	public native void shutdownEngine();

	@Override
	protected int getNativeSampleRate() {
		return getAAudioSampleRate();
	}
	
	@Override
	public void prepare() {
		// configure and initAudioEngine must run before super.prepare, which calls
		// getNativeSampleRate, and that method queries the engine.
		configure();
		initAudioEngine();
		super.prepare();
	}

	private void initAudioEngine() {
		final int aaudioLatencyMode;
		
		// Maps latencyMode 1, -1, -2 and any other value to four distinct codes for the native
		// engine.
		if (latencyMode == 1) {
			aaudioLatencyMode = 8;
		} else if (latencyMode == -1) {
			aaudioLatencyMode = 2;
		} else if (latencyMode == -2) {
			aaudioLatencyMode = 1;
		} else {
			aaudioLatencyMode = 4;
		}

    	boolean result = (initEngine(aaudioLatencyMode) != 0);

    	if (!result) {
    		throw new RuntimeException("ERROR: Unable to initialize the AAudio audio system");
    	}
	}
	
	@Override
	public boolean isReady() {
		// The latency in milliseconds is the engine's buffer frames times 1000 over
		// getBufferSize(): 960 frames at 48000 gives 20.
		setElapsedSeconds((int)(getAAudioBufferSizeInFrames() * 1000.0 / getBufferSize() + 0.5));
		
		System.out.println("Opening audio output with latency " + getElapsedSeconds() + "ms");
		
		resetBuffers();
		
		running2 = true;

		workerThread = BackgroundTasks.createThread(10,this);
		workerThread.start();
		
		return true;
	}

	@Override
	public void encodeChunk() {
		running2 = false;
		
		workerThread = null;
	}
	
	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		} catch (Exception e) {
			System.out.println("Set audio thread priority failed: " + e.getMessage());
		}

		int result = 1;
		
		float[] floatBuffer = this.floatBuffer;
		
		if (mono) {
			// The loop continues only while write returns 1. A 0 shuts the engine down and then
			// throws.
			while ((result == 1) && running2) {
				// Mono reads frames and stereo reads samples; each count tells write how much of
				// floatBuffer to send.
				result = write(floatBuffer,readFloatFrames());
			}
		} else {
			while ((result == 1) && running2) {
				result = write(floatBuffer,readFloatSamples());
			}
		}
		
		if (result == 0) {
			shutdownEngine();
			throw new RuntimeException("ERROR: Unable to re-initialize the AAudio audio system");
		}
		
		// Any result other than 0 or 1 ends the loop with a normal engine shutdown.
		shutdownEngine();
	}

    static {
        System.loadLibrary("aaudio-audio-engine");        
    }

}
