/*
 * Captures microphone audio on a worker thread and hands each block it reads to convertSamples.
 * Call initialize first: it fixes stereo, encoding 1 and the device's native output rate. isActive
 * then builds and starts the AudioRecord, allocates samples and launches the worker running run.
 * The volatile recording flag is shared between threads: reset clears it and waits, and the worker
 * then stops and releases the recorder itself.
 */
package audio.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import com.jalvilix.audio.AudioTrackOutput;

import sampler.AudioSource;
import app.tasks.BackgroundTasks;

public class AudioRecorder extends AudioSource
{
	private volatile boolean recording;
	private AudioRecord recorder;
	
	public AudioRecorder()
	{
		recording = false;
		recorder = null;
	}

	@Override
	public void initialize()
	{		
		channels = 2;

		setEncoding(1);
		
		// Get the required native sample rate
		setSampleRate(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));

		// Set the recording buffer
		setBufferFrames(sampleRate);

		// Initialize base class data structures
		super.initialize();
	}

	@Override
	public boolean isOpen()
	{
		return recording;
	}

	@Override
	public boolean isActive()
	{
		int encoding;
		
		int audioChannels = (channels==1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		
		// Encoding 2 selects 8-bit PCM; every other value, including the 1 set by initialize,
		// selects 16-bit.
		switch (getEncoding())
		{
			case 2:
				encoding = AudioFormat.ENCODING_PCM_8BIT;
				break;
			default:
				encoding = AudioFormat.ENCODING_PCM_16BIT;
		}
		
		int minBufferSize = AudioRecord.getMinBufferSize(getSampleRate(), audioChannels, encoding);		

		// Latency mode 1 doubles the buffer, for example a 3840-byte minimum becomes 7680.
		if (AudioTrackOutput.latencyMode == 1) minBufferSize *= 2;

	    int recorderBufferSize = minBufferSize;

	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
	    {
			AudioFormat format = new AudioFormat.Builder()
			.setEncoding(encoding)
			.setChannelMask(audioChannels)
			.setSampleRate(getSampleRate())
			.build();

			recorder =  AudioRecordFactory.create()
			.setAudioSource(MediaRecorder.AudioSource.MIC)
			.setAudioFormat(format)
			.setBufferSizeInBytes(recorderBufferSize)
			.build();
		
			if (recorder==null) throw new RuntimeException("ERROR: Unable to initialize AudioRecord M+");
	    }
	    else
	    {
		    // Below Android N the recorder is built directly. If it stays uninitialized, it is
		    // released and retried with two, three and four times the minimum buffer. A fourth
		    // failure throws AudioInitException2.
		    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, getSampleRate(), audioChannels, encoding, recorderBufferSize);

		    if (recorder.getState()==AudioRecord.STATE_UNINITIALIZED)
		    {
		    	recorder.release();
		    	
		    	recorderBufferSize = 2*minBufferSize;
			    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, getSampleRate(), audioChannels, encoding, recorderBufferSize);
		    }
		    
		    if (recorder.getState()==AudioRecord.STATE_UNINITIALIZED)
		    {
		    	recorder.release();
			    
			    recorderBufferSize = 3*minBufferSize;
			    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, getSampleRate(), audioChannels, encoding, recorderBufferSize);
		    }
		    
		    if (recorder.getState()==AudioRecord.STATE_UNINITIALIZED)
		    {
		    	recorder.release();
			    
			    recorderBufferSize = 4*minBufferSize;
			    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, getSampleRate(), audioChannels, encoding, recorderBufferSize);			    
		    }
		    
		    if (recorder.getState()==AudioRecord.STATE_UNINITIALIZED)
		    {
		        recorder.release();
		        throw new AudioInitException2("ERROR: AudioRecord not initialized");
		    }
	    }
	    
	    				// 1000 ms per sec / samplerate sps / bytesize / stereo mode (1/2)
		int durationSeconds = (int)((1.0*recorderBufferSize)*1000.0/(1.0*getSampleRate())/(1.0*sampleSize)/channels+0.5);
		
	    setDurationSeconds(durationSeconds);
	    
	    recorder.startRecording();
	    
	    allocSamples();

	    // This must be true before the worker starts, or run would skip its read loop and at once
	    // stop and release the recorder.
	    recording = true;
	    
	    worker = BackgroundTasks.newThread(10, this);
	    worker.start();

		return true;
	}

	@Override
	public void reset()
	{
		if (!recording)
		{
			return;
		}
		
		recording = false;

		if (worker!=null)
		{
			// Polls every 100 ms until run has left its loop and released the recorder; interrupts
			// are swallowed and polling continues.
			while (worker.isAlive())
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
				}
			}
	
			worker = null;
		}
		
		shifter.peakLeft = shifter.peakRight = 0.0f;
	}

	@Override
	public void run()
	{
		int nbRead;
		
		try
		{
			// A failure to raise the priority is only printed, and capture goes on at normal
			// priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch (Exception e)
		{
			System.out.println("Set recorder thread priority failed: "+e.getMessage());
		}
		
		final int bufferSize = this.bufferSize;
		short[] arrayData = this.samples;
		
		AudioRecord recorder = this.recorder;
		
		// The READ_BLOCKING overload exists only from Android M; older versions use the plain
		// blocking read.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			while (recording)
			{
				nbRead = 0;
				
				while (nbRead==0)
				{
		    		 // BLOCKING MODE
		    		 nbRead = recorder.read(arrayData, 0, bufferSize, AudioRecord.READ_BLOCKING);

					// A zero-length read is retried after a 1 ms pause, so convertSamples never
					// gets a zero count.
					if (nbRead==0)
						BackgroundTasks.sleep(1);					
				}
	
				convertSamples(arrayData, nbRead);
			}
		}
		else
		{
			while (recording)
			{
				nbRead = 0;
				
				while (nbRead==0)
				{
		    		 // BLOCKING MODE
		    		 nbRead = recorder.read(arrayData, 0, bufferSize);
		    		 
					if (nbRead==0)
						BackgroundTasks.sleep(1);					
				}
	
				convertSamples(arrayData, nbRead);
			}
		}
		
		// Stop and release run on the worker thread once recording is cleared.
		recorder.stop();
		recorder.release();		
	}
}
