package app.curve;

/**
 * The five curve shapes of the modulation settings, in 0..1, in the order of their buttons:
 * triangle, saw, pulse, triple peak, sine.
 */
public final class CurvePresets {
	static final int SAMPLE_COUNT = 1024;

	private CurvePresets() {
	}

	/**
	 * Triangle: rises from 0 to 1 over the first half, falls back over the second.
	 */
	public static Curve defaultCurve() {
		return new Curve(SAMPLE_COUNT) {
			@Override
			protected float valueAt(double x) {
				return (float) (x < 0.5 ? x * 2.0 : 2.0 - x * 2.0);
			}
		};
	}

	/**
	 * Saw: rises from 0 to 1 over the cycle.
	 */
	public static Curve presetOne() {
		return new Curve(SAMPLE_COUNT) {
			@Override
			protected float valueAt(double x) {
				return (float) x;
			}
		};
	}

	/**
	 * Pulse: 1 for the first half, 0 for the second.
	 */
	public static Curve presetTwo() {
		return new Curve(SAMPLE_COUNT) {
			@Override
			protected float valueAt(double x) {
				return x < 0.5 ? 1.0f : 0.0f;
			}
		};
	}

	/**
	 * Triple peak: three triangles in one cycle.
	 */
	public static Curve presetThree() {
		return new Curve(SAMPLE_COUNT) {
			@Override
			protected float valueAt(double x) {
				double p = (x * 3.0) % 1.0;
				return (float) (p < 0.5 ? p * 2.0 : 2.0 - p * 2.0);
			}
		};
	}

	/**
	 * Sine: starts at the middle, peaks at a quarter of the cycle.
	 */
	public static Curve presetFour() {
		return new Curve(SAMPLE_COUNT) {
			@Override
			protected float valueAt(double x) {
				return (float) (0.5 + 0.5 * Math.sin(2.0 * Math.PI * x));
			}
		};
	}
}
