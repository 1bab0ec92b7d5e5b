package audio.buffers;

/**
 * The band levels of the last few analysed blocks: a ring of frames, one level per band each.
 * sampleAt averages a band over the ring; valueAt gives a band's centre frequency, the bands
 * spread evenly on a log scale from 20 Hz to 20 kHz.
 */
public class SmoothedRingBuffer {
	public static final Interpolator INTERPOLATOR = new Interpolator();
	static final float LOW_HZ = 20f;
	static final float HIGH_HZ = 20000f;

	protected final int blockSize;
	protected final int sampleRate;
	protected Interpolator interpolator = INTERPOLATOR;
	protected float[][] frames = new float[1][1];
	protected int position;

	public SmoothedRingBuffer(int blockSize, int sampleRate) {
		this.blockSize = blockSize;
		this.sampleRate = sampleRate;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * Number of bands, and of frames averaged.
	 */
	public void setDimensions(int bands, int history) {
		frames = new float[history][bands];
		position = 0;
	}

	public int size() {
		return frames[0].length;
	}

	public int position() {
		return position;
	}

	public void advance() {
		position = (position + 1) % frames.length;
	}

	public float[][] getData() {
		return frames;
	}

	/**
	 * Takes over the frames and moves to a position, wrapped to the ring.
	 */
	public void restore(float[][] data, int position) {
		frames = data;
		this.position = position % data.length;
	}

	public float sampleAt(int band) {
		float sum = 0f;
		for (float[] frame : frames) {
			sum += frame[band];
		}
		return sum / frames.length;
	}

	public float valueAt(int band) {
		int last = size() - 1;
		return interpolator.interpolate(LOW_HZ, HIGH_HZ, last > 0 ? (float) band / last : 0f);
	}
}
