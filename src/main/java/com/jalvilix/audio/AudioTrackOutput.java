/*
 * Plays generated audio through an Android AudioTrack as 16-bit stereo PCM. prepare fixes the
 * channel count and encoding, picks the output rate and allocates buffers. isReady opens and
 * starts the track and then starts a worker thread whose run loop fills byteBuffer and writes it
 * until encodeChunk clears running. The static fields are shared settings read by this class and
 * its subclasses; subclasses override the same three steps to send audio to other back ends.
 */
package com.jalvilix.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import audio.engine.AudioInitException2;
import audio.engine.AudioTrackFactory;
import sampler.AudioEncoder;
import app.tasks.BackgroundTasks;

public class AudioTrackOutput extends AudioEncoder {

	private volatile boolean running = false;
	private AudioTrack audioTrack = null;
	
	/**
	 * Stays -1 until the first prepare picks a rate, which every later instance then keeps.
	 */
	public static int outputSampleRate = -1;
	public static int latencyMode = 0;
	public static int performanceMode = 1;
	public static boolean lowLatencyEnabled = false;
	public static boolean exclusiveMode = false;
	public static boolean deepBufferEnabled = false;
	
	protected int getNativeSampleRate() {
		return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
	}
	
	protected void configure() {
		channels = 2;
		
		setEncoding(1);
	}
	
	@Override
	public void prepare() {
		configure();
		
		int nativeSampleRate = getNativeSampleRate();
		
		if (outputSampleRate == -1) {
			// Uses the device's native rate but caps it at 48000: 44100 stays 44100, 96000 becomes
			// 48000.
			outputSampleRate = (nativeSampleRate <= 48000) ? nativeSampleRate : 48000;
		}
		
		setRates(outputSampleRate,nativeSampleRate);
		
		allocateBuffers(frameSize);
		
		super.prepare();
    }
	
	@Override
	public boolean isReady() {
		// getBufferSize() is the value also passed as the track's sample rate below, so the
		// minimum size is asked for that rate.
		int minimumBufferSize = AudioTrack.getMinBufferSize(getBufferSize(),AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
		
		// Double the buffer size in latency mode 1.
		if (latencyMode == 1) {
			minimumBufferSize *= 2;
		}

	    // On API 24 and up the builder is used with the size as given; older versions fall back to
	    // the legacy constructor with growing sizes.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        audioTrack = AudioTrackFactory.create().setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
	                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
	                        .setSampleRate(getBufferSize()).build())
	                .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(minimumBufferSize).build();
	        
	        if (audioTrack == null) {
	            throw new RuntimeException("ERROR: Unable to initialize AudioTrack M+");
	        }
	    } else {
			// Retry with 2x, 3x and 4x the minimum buffer size.
			int bufferSize = minimumBufferSize;

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,getBufferSize(),AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,AudioTrack.MODE_STREAM);
			
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				
				bufferSize = minimumBufferSize * 2;

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,getBufferSize(),AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,AudioTrack.MODE_STREAM);
			}
			
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				
				bufferSize = minimumBufferSize * 3;

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,getBufferSize(),AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,AudioTrack.MODE_STREAM);
			}
			
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				
				bufferSize = minimumBufferSize * 4;

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,getBufferSize(),AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,AudioTrack.MODE_STREAM);
			}
			
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				
				throw new AudioInitException2("ERROR: AudioTrack not initialized");
			}

			// Keeps the size that worked so the latency below matches the real buffer.
			minimumBufferSize = bufferSize;
	    }

	    // Turns buffer bytes into milliseconds: 7680 bytes at 48000 with 2 bytes per sample and 2
	    // channels gives 7680000/48000/2/2 = 40.
	    setElapsedSeconds((int)(minimumBufferSize * 1000.0 / getBufferSize() / bytesPerSample / channels + 0.5));
	    
	    System.out.println("Opening audio output with latency " + getElapsedSeconds() + "ms");
	    
	    audioTrack.play();
		
	    // Buffers are reset only after the track is playing, right before the writer thread
	    // starts.
	    resetBuffers();

	    running = true;

	    workerThread = BackgroundTasks.createThread(10,this);
	    workerThread.start();
		
	    return true;
    }

	@Override
	public void encodeChunk() {
		// Only clears the volatile flag; the worker thread sees it, leaves its loop and stops and
		// releases the track itself.
		running = false;
		
		workerThread = null;
	}
	
	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		} catch (Exception e) {
			System.out.println("Set audio thread priority failed: " + e.getMessage());
		}
		
		byte[] buffer = this.byteBuffer;
		AudioTrack track = audioTrack;
		
		// readByteFrames or readByteSamples fills the buffer and returns how many bytes to write.
		if (mono) {
		    while (running) {
		    	track.write(buffer,0,readByteFrames());
	    	}
		} else {
		    while (running) {
		    	track.write(buffer,0,readByteSamples());
	    	}
		}

	    track.stop();
	    track.release();
		
		// The track is cleared only after release, so a later isReady must create a new one.
		audioTrack = null;
	}

}
