/*
 * Pairs a division type, stored in bpm, with a resolution. ticksFor returns resolution for type 0,
 * scales by frequency for four listed types, and returns -1 otherwise.
 */
package app.midi;

/**
 * Timing information of a sequence.
 */
public class Tempo
{
	float bpm;
	int resolution;

	public Tempo(float bpm, int resolution)
	{
		this.bpm = bpm;
		this.resolution = resolution;
	}

	public int ticksFor(float frequency)
	{
		if (bpm == 0f) 
			return resolution;

		if (bpm == 24f 
		|| bpm == 25f 
		|| bpm == 29.97f 
		|| bpm == 30f) 
			return (int)(bpm * resolution * 60 / frequency + 0.5f);

		return -1;
	}
}
