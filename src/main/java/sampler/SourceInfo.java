/*
 * Holds a volume and a sample rate for one sample source.
 */
package sampler;

public class SourceInfo
{
	public float volume;
	public int sampleRate;
}
