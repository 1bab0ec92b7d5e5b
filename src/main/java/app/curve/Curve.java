package app.curve;

/**
 * A shape sampled into a table of a power-of-two length. getSamples maps the shape (0 to 1, or -1
 * to 1 for the wave tables) to offset + range * value; toArray returns the shape itself.
 */
public abstract class Curve {
	private static Curve current;

	private final int sampleCount;
	private float[] table;
	private float[] samples;
	private float range = 1.0f;
	private float offset = 0.0f;
	private boolean inverted = false;

	protected Curve(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	/**
	 * The shape at a position of the cycle, 0 (inclusive) to 1 (exclusive).
	 */
	protected abstract float valueAt(double position);

	public static void setCurrent(Curve curve) {
		current = curve;
	}

	public static Curve getCurrent() {
		return current;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * Builds the table; the getters build it on first use when this was not called.
	 */
	public void prepare() {
		float[] t = new float[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			t[i] = valueAt((double) i / sampleCount);
		}
		table = t;
		samples = null;
	}

	public float[] toArray() {
		if (table == null) {
			prepare();
		}
		return table.clone();
	}

	public float[] getSamples() {
		if (table == null) {
			prepare();
		}
		if (samples == null) {
			float[] s = new float[sampleCount];
			for (int i = 0; i < sampleCount; i++) {
				float v = inverted ? 1.0f - table[i] : table[i];
				s[i] = offset + range * v;
			}
			samples = s;
		}
		return samples;
	}

	/**
	 * Mirrors the shape inside 0..1, so a rising curve falls.
	 */
	public void invert() {
		inverted = !inverted;
		samples = null;
	}

	public void setRange(float range) {
		this.range = range;
		samples = null;
	}

	public void setOffset(float offset) {
		this.offset = offset;
		samples = null;
	}
}
