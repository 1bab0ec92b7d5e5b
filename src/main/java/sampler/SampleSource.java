/*
 * Read access to sample data: its rate, its frame count and per-channel reads at fractional
 * positions.
 */
package sampler;

public interface SampleSource
{
	public int getRate();
      
	public int getFrameCount();
   
    public float readValue(float zeroBasedIndex, int channel, boolean linearInterpolation);
}
