package app.curve;

/**
 * The oscillator wave tables, one cycle of 4096 entries in -1..1. A (falling saw), B (square) and
 * C (triangle) are band-limited: tableA(n) sums the first n harmonics, so no partial passes half the
 * sample rate. The high tables are the ideal shapes, for octaves with more than 1000 harmonics.
 * windowA is a sine, windowB a ramp from 1 down to 0 that scales a synced cycle.
 */
public final class CurveTables {
	static final int SAMPLE_COUNT = 4096;
	private static final float[] SINE = new float[SAMPLE_COUNT];

	static {
		for (int i = 0; i < SAMPLE_COUNT; i++) {
			SINE[i] = (float) Math.sin(2.0 * Math.PI * i / SAMPLE_COUNT);
		}
	}

	public static final Curve tableHighA = new Curve(SAMPLE_COUNT) {
		@Override
		protected float valueAt(double x) {
			return x == 0.0 ? 0.0f : (float) (1.0 - x * 2.0);
		}
	};
	public static final Curve tableHighB = new Curve(SAMPLE_COUNT) {
		@Override
		protected float valueAt(double x) {
			return x < 0.5 ? 1.0f : -1.0f;
		}
	};
	public static final Curve tableHighC = new Curve(SAMPLE_COUNT) {
		@Override
		protected float valueAt(double x) {
			return (float) (x < 0.25 ? x * 4.0 : (x < 0.75 ? 2.0 - x * 4.0 : x * 4.0 - 4.0));
		}
	};
	public static final Curve windowA = new Curve(SAMPLE_COUNT) {
		@Override
		protected float valueAt(double x) {
			return (float) Math.sin(2.0 * Math.PI * x);
		}
	};
	public static final Curve windowB = new Curve(SAMPLE_COUNT) {
		@Override
		protected float valueAt(double x) {
			return (float) (1.0 - x);
		}
	};

	private CurveTables() {
	}

	/**
	 * Saw: every harmonic k at 1/k.
	 */
	public static Curve tableA(int harmonics) {
		return additive(harmonics, 1, false);
	}

	/**
	 * Square: odd harmonics at 1/k.
	 */
	public static Curve tableB(int harmonics) {
		return additive(harmonics, 2, false);
	}

	/**
	 * Triangle: odd harmonics at 1/k^2 with alternating signs.
	 */
	public static Curve tableC(int harmonics) {
		return additive(harmonics, 2, true);
	}

	/**
	 * Sums sine partials 1, 1 + step, ... up to harmonics. Each partial is weighted by the Lanczos
	 * sigma factor, which keeps the ripple at the edges small, and the sum is scaled to a peak of 1.
	 */
	private static Curve additive(final int harmonics, final int step, final boolean triangle) {
		final float[] table = new float[SAMPLE_COUNT];
		int count = harmonics < 1 ? 0 : (harmonics - 1) / step + 1;
		int[] partials = new int[count];
		double[] weights = new double[count];
		double sign = 1.0;
		for (int n = 0, k = 1; n < count; n++, k += step) {
			double s = (double) k / (harmonics + 1);
			double sigma = Math.sin(Math.PI * s) / (Math.PI * s);
			partials[n] = k;
			weights[n] = (triangle ? sign / ((double) k * k) : 1.0 / k) * sigma;
			sign = -sign;
		}
		float peak = 0f;
		for (int i = 0; i < SAMPLE_COUNT; i++) {
			double sum = 0.0;
			for (int n = 0; n < count; n++) {
				sum += weights[n] * SINE[(int) (((long) partials[n] * i) & (SAMPLE_COUNT - 1))];
			}
			table[i] = (float) sum;
			peak = Math.max(peak, Math.abs(table[i]));
		}
		if (peak > 0f) {
			for (int i = 0; i < SAMPLE_COUNT; i++) {
				table[i] /= peak;
			}
		}
		return new Curve(SAMPLE_COUNT) {
			@Override
			protected float valueAt(double x) {
				return table[(int) Math.round(x * SAMPLE_COUNT) & (SAMPLE_COUNT - 1)];
			}
		};
	}
}
