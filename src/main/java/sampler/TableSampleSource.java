/*
 * Reads frames from a chunked table of 16-bit samples as floats. readValue scales the position by
 * the engine output rate over the buffer's rate. readSample then finds the chunk and the frame,
 * clamps both to the data, optionally interpolates linearly toward the next frame, and scales the
 * result to float, applying the buffer's volume when useScale is set.
 */
package sampler;

import app.core.PlaybackSessionBase;

public class TableSampleSource implements SampleSource
{
	private SampleBuffer source;
	
	public boolean useScale;
	
	public TableSampleSource(SampleBuffer s, boolean scaleVolume)
	{
		this.source = s;
		this.useScale = scaleVolume;
	}
	
	/**
	 * Computes val * n / old in double; old must be non-zero.
	 */
	private static float rescale(float val, int old, int n)
	{
		return (float)((double)val * (double)n / old);
	}
	
	/**
	 * -1 passes through unscaled. Any other position is multiplied by the output rate over the
	 * buffer's sample rate, so 100 with a 22050 buffer and 44100 output becomes 200.
	 */
	private float toSampleIndex(float indexSrc)
	{
		if(indexSrc == -1.0f)
		{
			return -1.0f;
		}
		
		return rescale(indexSrc, source.getSampleInfo().sampleRate, PlaybackSessionBase.primaryEngine.getOutputRate());
	}
	
	private float readSample(float index, int channel, boolean interpolate)
	{
		float vol1 = 1.0f;
		
		if(useScale)
		{
			vol1 = source.volumeScale;
		}
		
		SampleBuffer source0 = source;
		
		int chunkFrames = source0.chunkFrames;
		
		short[][][] data = source0.samples;
		
		int indexL = (int)index;
		
		float ol = index - indexL;

		// The flat index is split by chunkFrames, e.g. index 10 with 4 frames per chunk gives chL 2
		// and chH 2.
		int chL = indexL % chunkFrames;

		int chH = (indexL - chL) / chunkFrames;
		
		// Positions past the end clamp to the last chunk and then to its last frame, so they
		// repeat that frame instead of throwing.
		if(chH > data.length - 1)
		{
			chH = data.length - 1;
		}
		
		int laneLen = data[chH][channel].length -1;
		
		if(chL > laneLen)
		{
			chL = laneLen;
		}
		
		float out = data[chH][channel][chL];
		
		// Without interpolation, or at an exact frame, the stored sample is used as it is.
		if(!(interpolate && ol > 0.0f))
		{
			// 1 / 32767: maps a short sample to the float range
			float outr = out * 3.051851e-05f;

			if(useScale)
			{
				outr *= vol1;
			}
    		
			return outr;
		}
		else
		{
			if(chL < laneLen)
			{
				float outNext = data[chH][channel][chL + 1];
				
				out = out + ol * (outNext - out); 
			}
			else
			{
				// At a chunk's last frame, the interpolation partner is the next chunk's first
				// frame. At the very last frame there is no partner, so the value is held.
				if(chH < data.length - 1)
				{
					out = out + ol * (data[chH + 1][channel][0] - out);
				}
			}
		
			out = out * 3.051851e-05f;
    		
			if(useScale)
			{
				out *= vol1;
			}

			return out;
		}
	}

	@Override
	public int getRate()
	{
		return source.sampleInfo.sampleRate;
	}

	@Override
	public int getFrameCount()
	{
		return source.sampleInfo.getFrameCount();
	}

	@Override
	public float readValue(float pos, int channel, boolean interpolation)
	{
		return readSample(toSampleIndex(pos), channel, interpolation);
	}
}
