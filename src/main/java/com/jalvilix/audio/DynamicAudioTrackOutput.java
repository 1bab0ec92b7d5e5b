/*
 * Plays audio through one low-latency AudioTrack on API 24 and up, tuning its buffer while it
 * plays. The constructor reads the device's frames per burst, prepare builds the track before the
 * base setup reads its rate, and isReady starts the track, a latency-reporting timer and the
 * writer thread. After each write, the writer runs updateTuning, which first shrinks the buffer
 * one burst at a time and then grows it when underruns build up. encodeChunk stops the loop and
 * the timer; the writer then stops and releases the track.
 */
package com.jalvilix.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import audio.engine.AudioTrackFactory;
import app.tasks.BackgroundTasks;
import timer.RepeatTimer;
import timer.TimerCallback;

@TargetApi(Build.VERSION_CODES.N)
public class DynamicAudioTrackOutput extends AudioTrackOutput {
	
	/**
	 * Frames per hardware burst; every buffer size set here is a whole multiple of it.
	 */
	private int framesPerBuffer = 64;
	private int maxBufferFrames;
	/**
	 * tuningState runs 0 (wait for playback), 1 (shrink), 2 (watch underruns); state 3 matches no
	 * case, so tuning stops there.
	 */
	private  int tuningState = 0, stableCount = 0, lastUnderrunCount;
	public static boolean dynamicTuningEnabled = true;
	private RepeatTimer latencyTimer;

	private int underrunThreshold = -1;
	
	boolean bufferCreated;
	private volatile boolean running4 = false;
	
	AudioTrack audioTrack2 = null;
	
	private void createAudioTrack() {
		// Before API 26 low latency is asked for with an attribute flag; from 26 on the
		// performance mode is used instead.
		bufferCreated = true;
		
		AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			audioAttributesBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
		}
		
		AudioAttributes audioAttributes = audioAttributesBuilder.build();
		
		AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();
		
		AudioTrack.Builder audioTrackBuilder = AudioTrackFactory.create().setAudioAttributes(audioAttributes).setAudioFormat(audioFormat).setTransferMode(AudioTrack.MODE_STREAM);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioTrackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
		}
		
		// Requests a fixed size of (bytesPerSample + channels) × 3072 bytes; the size the track
		// actually grants becomes maxBufferFrames, the upper bound for tuning.
		audioTrackBuilder.setBufferSizeInBytes((bytesPerSample + channels) * 3072);
		
		AudioTrack audioTrack = audioTrackBuilder.build();
		
		if (audioTrack == null) {
			throw new RuntimeException("ERROR: Unable to initialize the AudioTrack N audio system");
		}
		
		maxBufferFrames = audioTrack.getBufferSizeInFrames();
		
		audioTrack2 = audioTrack;
	}
	
	// Changes the buffer by the given number of bursts; true when the limit is hit or the size did not change.
	private boolean canGrowBuffer(int amount) {
		int bufferFrames = audioTrack2.getBufferSizeInFrames();
		// Rounds the current size down to whole bursts and adds amount: 1024 frames with 192-frame
		// bursts gives 5 − 1 = 4, so 768 frames are requested.
		int requestedBufferFrames = bufferFrames / framesPerBuffer + amount;

		if (requestedBufferFrames <= 0) {
			return true;
		}
		
		int newBufferFrames = requestedBufferFrames * framesPerBuffer;

		return (newBufferFrames > maxBufferFrames) || (setBufferFrames(newBufferFrames) == bufferFrames);
	}
	
	private void readOptimalSettings(Context context) {
		try {
			AudioManager audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
			
			audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			// A missing or non-numeric property makes parseInt throw, which surfaces from the
			// constructor as a RuntimeException.
			framesPerBuffer = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));

		} catch (Exception e) {
			throw new RuntimeException("ERROR: cannot lookup optimal audio settings",e);
		}
	}
	
	private void resetBufferSize() {
		 tuningState = 0;
		 setBufferFrames(maxBufferFrames);
	 }
	
	private int setBufferFrames(int frameCount) {
		int newBufferFrames = audioTrack2.setBufferSizeInFrames(frameCount);
		
		if (newBufferFrames > 0) {
			// Sets the underrun tolerance to a quarter of the granted frame count, so larger
			// buffers tolerate more counted underruns before growing; a non-positive result leaves
			// the old threshold.
			underrunThreshold = newBufferFrames / 4;
		}
		
		return newBufferFrames;
	}
	
	private void updateTuning() {
		switch (tuningState) {
			case 0:
				// Tuning starts only after more than eight bursts have played, and the underrun
				// count at that point becomes the baseline.
				if (audioTrack2.getPlaybackHeadPosition() > framesPerBuffer * 8) {
					tuningState = 1;
					lastUnderrunCount = audioTrack2.getUnderrunCount();
				}
				break;
			case 1:
				int underrunCount = audioTrack2.getUnderrunCount();

				// Shrinks by one burst per call until the size stops changing or would drop to
				// zero, then moves on to watching.
				if (canGrowBuffer(-1)) {
					lastUnderrunCount = underrunCount;
					
					tuningState = 2;
				} else {
					lastUnderrunCount = underrunCount;
				}
				break;
			case 2:
				underrunCount = audioTrack2.getUnderrunCount();
				
				if (underrunCount > lastUnderrunCount) {
					stableCount++;
					
					// Once the count exceeds the threshold the buffer grows by one burst; if it
					// cannot grow, tuning ends in state 3.
					if (stableCount > underrunThreshold) {
						if (dynamicTuningEnabled && canGrowBuffer(1)) {
							tuningState = 3;
						}
						stableCount = 0;
					} else {
						// Between multiples of 64 the baseline is not refreshed, so each later
						// call keeps counting the same rise.
						if ((stableCount & 63) != 0) {
							break;
						}
					}
				}
				
				lastUnderrunCount = underrunCount;
				break;
		}
	}
	
	public DynamicAudioTrackOutput(Context context) {
		readOptimalSettings(context);
	}

	@Override
	public boolean isReady() {
		resetBufferSize();
		
		// Reports the maximum buffer as the starting latency: 1024 frames at 48000 gives 21 ms.
		setElapsedSeconds((int)(audioTrack2.getBufferSizeInFrames() * 1000.0 / getBufferSize() + 0.5));
		
		System.out.println("Open audio output at dynamic latency, ~3-" + getElapsedSeconds() + "ms");

		if (latencyTimer != null) {
			latencyTimer.cancel();
			
			latencyTimer = null;
		}
		
		// Replaces any earlier timer; each tick reports the buffer's latency again and logs only
		// when it changed.
		latencyTimer = new RepeatTimer(1000,1,new TimerCallback() {
			
			@Override
			public void onTimer() {
				try {
					int prevElapsedSecs = getElapsedSeconds();
					int newElapsedSecs = (int)(audioTrack2.getBufferSizeInFrames() * 1000.0 / getBufferSize() + 0.5);
					
					if (newElapsedSecs != prevElapsedSecs) {
						setElapsedSeconds(newElapsedSecs);
						
						System.out.println("Audio output latency tuned from " + prevElapsedSecs + "ms to " + (getElapsedSeconds()) + "ms");
					}
				} catch (IllegalStateException e) {
					// ignored
				}
			}
			
		},true);
		
		audioTrack2.play();
		
		resetBuffers();
		
		running4 = true;

		workerThread = BackgroundTasks.createThread(10,this);
		workerThread.start();
		
		return true;
	}

	@Override
	public void encodeChunk() {
		running4 = false;

		workerThread = null;
		
		if (latencyTimer != null) {
			latencyTimer.cancel();
			
			latencyTimer = null;
		}
	}
	
	@Override
	protected int getNativeSampleRate() {
		return audioTrack2.getSampleRate();
	}

	@Override
	public void prepare() {
		configure();
		
		// The track must exist before super.prepare, because getNativeSampleRate reads its rate.
		createAudioTrack();
		
        super.prepare();
	}

	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		} catch (Exception e) {
			System.out.println("Set audio thread priority failed: " + e.getMessage());
		}
		
		byte[] buffer = this.byteBuffer;
		AudioTrack track = audioTrack2;
		
		if (mono) {
			while (running4) {
				track.write(buffer,0,readByteFrames());
				
				updateTuning();
	    	}
		} else {
			while (running4) {
				track.write(buffer,0,readByteSamples());
				
				updateTuning();
	    	}
		}

	    track.stop();
	    track.release();
		
		audioTrack2 = null;
	}

}
