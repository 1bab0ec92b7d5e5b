package audio.buffers;

/**
 * Exponential interpolation, for positions on a frequency scale: halfway between 20 and 20000 is
 * about 632.
 */
public class Interpolator {

	public float interpolate(float from, float to, float position) {
		return (float) (from * Math.pow(to / from, position));
	}
}
