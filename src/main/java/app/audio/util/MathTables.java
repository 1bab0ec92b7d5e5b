/*
 * Fills trigonometric, inverse-tangent, exponential, logarithm, power-of-two and square-root
 * lookup tables once, in the static initializer when the class loads. It exposes them as public
 * final arrays. The private constants set each table's step and length. Several tables store
 * Taylor coefficients at each grid point alongside the base value. All entries come from
 * StrictMath, so they are identical on every platform.
 */
package app.audio.util;

/**
 * Precomputed lookup tables for fast audio math.
 */
public final class MathTables {
	// trigonometric functions
	public final static float[] sinTable;
	public final static float[] sinhTable;
	public final static float[] cosTable;
	public final static float[] tanTable;
	/**
	 * The next representable double above Math.PI.
	 */
	public final static double piUpper = Math.nextUp(Math.PI);
	public final static double[] sinCoarse, cosCoarse;
	private final static double splitHigh = Double.longBitsToDouble(0x4330000000000000L), splitLow = Double.longBitsToDouble(0x0010000000000000L), ln2 = StrictMath.log(2), expOverflowLimit = Double.longBitsToDouble(0x3ff921fb54400000L), splitStep = Double.longBitsToDouble(0x3dd0b4611a626331L), stepHigh = expOverflowLimit * 4,
			stepLow = splitStep * 4, stepHighFine = stepHigh / 2048, stepLowFine = stepLow / 2048, inverseRange = 1 / (stepHighFine + stepLowFine), sampleScale = 4194303 / inverseRange * 0.99, maxAngleRad = Math.toRadians(77);
	/**
	 * The length is 77 degrees as a fraction of a right angle, times 4096, plus one: 77/90*4096 =
	 * 3504.4, truncated to 3504, gives 3505.
	 */
	private final static int tanTableSize = (int)(maxAngleRad / (Math.PI / 2) * 4096) + 1;
	private final static double tanStep = StrictMath.tan(Math.toRadians(74)) / 4096, angleStepHigh = expOverflowLimit / 4096, angleStepLow = splitStep / 4096;
	public final static double[] tanAngles, secSquared, sinCubicHalf, sinTerm, sinTerm2;
	public final static double[] atanTable, invOnePlusSq, atanFirst, atanSecond, atanThird;
	// exponential and logarithmic functions
	public final static double[] expTable, expNegTable, expCoarse, log1mExp;
	private final static double expOverflowMax = Double.longBitsToDouble(0x40862e42fefa39efL), expUnderflowMin = Double.longBitsToDouble(0xc0874910d52d3051L);
	// power-of-two tables
	private final static double logScale = splitHigh / ln2, logRange = splitHigh * 1023, logOffset = Math.ceil((StrictMath.log(0.7357588823428847 + ln2) - ln2 - StrictMath.log(ln2)) * logScale);
	public final static double[] logTable, powerTable, reciprocalTable, pow2Table, pow2HalfTable, sqrtTable, invPow2HalfTable, invSqrtTable;

	static {
		sinTable = new float[8193]; sinhTable = new float[8193]; cosTable = new float[8193]; tanTable = new float[8193];
		// Uses 8192 steps per full turn, so index 8192 is 2π and the arrays hold 8193 entries
		// including both ends.
		final float factor = (float)(8192 / (Math.PI * 2));
		for(int i = 0; i < 8193; i++) {
			final float angle = i / factor;
			sinTable[i] = (float)StrictMath.sin(angle);
			sinhTable[i] = (float)StrictMath.sinh(angle);
			cosTable[i] = (float)StrictMath.cos(angle);
			tanTable[i] = (float)StrictMath.tan(angle);
		}
		sinCoarse = new double[2049]; cosCoarse = new double[2049];
		for(int i = 0; i < 2049; i++) {
			// The angle adds two step parts separately. At indices 512, 1024, 1536 and 2048, one
			// component is set to exactly 0 rather than taken from StrictMath.
			final double angle = i * stepHighFine + i * stepLowFine, sin = StrictMath.sin(angle), cos = StrictMath.cos(angle);
			if (i == 1024 || i == 2048) {
				sinCoarse[i] = 0;
				cosCoarse[i] = cos;
			} else if (i == 512 || i == 1536) {
				sinCoarse[i] = sin;
				cosCoarse[i] = 0;
			} else {
				sinCoarse[i] = sin;
				cosCoarse[i] = cos;
			}
		}
		tanAngles = new double[tanTableSize]; secSquared = new double[tanTableSize]; sinCubicHalf = new double[tanTableSize]; sinTerm = new double[tanTableSize]; sinTerm2 = new double[tanTableSize];
		for(int i = 0; i < tanTableSize; i++) {
			// Besides tan itself, secSquared is its first derivative. The next three arrays are
			// its second, third and fourth derivatives divided by 2!, 3! and 4!, written as powers
			// of sine and secant.
			final double angle = i * angleStepHigh + i * angleStepLow;
			final double tangent = StrictMath.tan(angle), cosine = StrictMath.cos(angle), sine = StrictMath.sin(angle), invCosine = 1 / cosine, invPow2 = invCosine * invCosine, invPow3 = invCosine * invPow2, sineLevel2 = sine * 2,
					sineLevel4 = sine * (sine * sine + 2);
			tanAngles[i] = tangent;
			secSquared[i] = invPow2;
			sinCubicHalf[i] = 1d / 2 * invPow3 * sineLevel2;
			sinTerm[i] = (sineLevel2 * sine + 1) * 2 * (invPow2 * invPow2) * (1d / 6);
			sinTerm2[i] = 8 * sineLevel4 * (invPow3 * invPow2) * (1d / 24);
		}
		atanTable = new double[4097]; invOnePlusSq = new double[4097]; atanFirst = new double[4097]; atanSecond = new double[4097]; atanThird = new double[4097];
		for(int i = 0; i < 4097; i++) {
			// y runs from 0 to tan(74°) in 4096 steps. invOnePlusSq is the first derivative of
			// atan at y. atanFirst, atanSecond and atanThird are the second, third and fourth
			// derivatives divided by 2!, 3! and 4!.
			final double y = i * tanStep, y2 = y * y, invOnePlusxSq = 1 / (y2 + 1), invOnePlusxSq2 = invOnePlusxSq * invOnePlusxSq;
			atanTable[i] = StrictMath.atan(y);
			invOnePlusSq[i] = invOnePlusxSq;
			atanFirst[i] = 1d / 2 * ((-2 * y) * invOnePlusxSq2);
			atanSecond[i] = (6 * y * y - 2) * (invOnePlusxSq2 * invOnePlusxSq) * (1d / 6);
			atanThird[i] = y * 24 * (1 - y2) * (invOnePlusxSq2 * invOnePlusxSq2) * (1d / 24);
		}
		expCoarse = new double[2049]; log1mExp = new double[2049];
		for(int i = 0; i < 2049; i++) {
			// x runs from -1 to 1 in steps of 1/1024. log1mExp holds 1 - e^(-x), computed through
			// expm1 to keep precision near x = 0.
			final double x = i * (1d / 1024) - 1;
			expCoarse[i] = StrictMath.exp(x);
			log1mExp[i] = -StrictMath.expm1(-x);
		}
		expTable = new double[(int)expOverflowMax + 1];
		// Holds one entry per integer from 0 up to the truncated limit, inclusive.
		for(int i = 0; i <= expOverflowMax; i++) {
			expTable[i] = StrictMath.exp(i);
		}
		expNegTable = new double[1 - (int)expUnderflowMin];
		for(int i = 0; i <= -expUnderflowMin; i++) {
			final double i2 = -i;
			// Beyond 705, entries hold e^(54·ln2 - i), which is e^(-i) multiplied by 2^54.
			if (i2 >= -705) {
				expNegTable[i] = StrictMath.exp(i2);
			} else {
				expNegTable[i] = StrictMath.exp(ln2 * 54 - i);
			}
		}
		logTable = new double[4096]; powerTable = new double[4096]; reciprocalTable = new double[4096];
		for(int i = 0; i < 4096; i++) {
			// y covers [1, 2) in steps of 1/4096, stored with its log and reciprocal.
			final double y = i * (1d / 4096) + 1;
			logTable[i] = StrictMath.log(y);
			powerTable[i] = y;
			reciprocalTable[i] = 1 / y;
		}
		pow2Table = new double[2098]; pow2HalfTable = new double[2098]; invPow2HalfTable = new double[2098];
		// Index i + 1074 holds 2^i for i from -1074 to 1023, which is 2098 entries. The half
		// tables hold 2^(i/2)·0.5 and 2^(-i/2).
		for(int i = -1074; i <= 1023; i++) pow2Table[i + 1074] = StrictMath.pow(2, i);
		for(int i = -1074; i <= 1023; i++) {
			final double power = StrictMath.pow(2, i * 0.5);
			pow2HalfTable[i + 1074] = power * 0.5;
			invPow2HalfTable[i + 1074] = 1 / power;
		}
		// Index 0 is fixed at 1. Each later index builds a double from a bit pattern with i - 1
		// shifted to bit 40, then stores its square root and the reciprocal of that root.
		sqrtTable = new double[4096]; invSqrtTable = new double[4096]; sqrtTable[0] = 1; invSqrtTable[0] = 1;
		for(int i = 1; i < 4096; i++) {
			final double value = Double.longBitsToDouble(0x3ff0000000000000l | 1l * (i - 1) << 40 | 0x000000ffffffffffl), sqrt = StrictMath.sqrt(value);
			sqrtTable[i] = sqrt;
			invSqrtTable[i] = 1 / sqrt;
		}
	}

}
