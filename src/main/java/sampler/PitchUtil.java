/*
 * Converts between MIDI note numbers, note names, frequencies, cents and semitone ratios, and
 * supplies table-driven exp, log and pow. Frequencies come from a fixed table covering MIDI 0 to
 * 127, and numbers below or above it return the lowest or highest entry. pow is built from logFast
 * and expFast, and centsToRatio from pow. Static setup runs in text order, and MIDDLE_C_FREQUENCY
 * is computed with midiToFrequency once the table and fallbacks are assigned.
 */
package sampler;

import app.audio.util.MathTables;

public final class PitchUtil {
    public static final double PI_NEXT_UP = Math.nextUp(Math.PI);
    private static final double EXP_SCALE = Double.longBitsToDouble(4841369599423283200L);   /* 2^52         */
    private static final double EXP_LOW_SCALE = Double.longBitsToDouble(4363988038922010624L);    /* 2^-54        */
    private static final double MANTISSA_ONE = Double.longBitsToDouble(4503599627370496L);  /* 2^-1022, smallest normal double */
    private static final double LN_2 = StrictMath.log(2.0);
    private static final double EXP_HIGH_LIMIT = Double.longBitsToDouble(4649454530587146735L);
    private static final double EXP_LOW_LIMIT = Double.longBitsToDouble(-4573606559926636463L);
    private static final double[] EXP_TABLE_HI = MathTables.expTable;
    private static final double[] EXP_TABLE_LO = MathTables.expNegTable;
    /**
     * Indexed by the 1/1024 step plus 1024, so expFast's positive steps 0..1023 use entries
     * 1024..2047 and its negative steps -1023..0 use entries 1..1024.
     */
    private static final double[] EXP_TABLE_FRAC = MathTables.expCoarse;
    private static final double LOG_TABLE_DIVISOR = EXP_SCALE / LN_2;
    private static final double EXP_TABLE_SCALE = EXP_SCALE * 1023;
    private static final double LOG_TABLE_SIZE = Math.ceil((StrictMath.log(0.7357588823428847 + LN_2) - LN_2 - StrictMath.log(LN_2)) * LOG_TABLE_DIVISOR);
    private static final double[] LOG_TABLE_MANT = MathTables.logTable;
    private static final double[] LOG_TABLE_INV = MathTables.reciprocalTable;
    private static final double[] LOG_TABLE_POW = MathTables.pow2Table;
    /**
     * Equal-tempered semitone, 2^(1/12); every cents and semitone conversion here measures against
     * it.
     */
    public static final double SEMITONE_RATIO = StrictMath.pow(2.0, 0.08333333333333333);
    public static final double LOG_SEMITONE_RATIO = StrictMath.log(SEMITONE_RATIO);
    private static final float[][] NOTE_FREQUENCIES;
    static final String[] NOTE_NAMES;
    public static final int NOTE_OCTAVE_COUNT;
    private static final int LAST_OCTAVE_INDEX;
    public static final float MIDDLE_C_FREQUENCY;
    public static final float MIN_FREQUENCY;
    public static final float LAST_OCTAVE_FIRST;
    private static final float FIRST_FREQUENCY_FALLBACK;
    private static final float LAST_FREQUENCY_FALLBACK;

    static {
        // Row r holds the notes of MIDI 12r to 12r+11, so row 5 column 9 (MIDI 69) is 440 Hz; the
        // last row stops at column 7, MIDI 127.
        NOTE_FREQUENCIES = new float[][]{{8.175799F, 8.661957F, 9.177024F, 9.722718F, 10.300861F, 10.913383F, 11.5623255F, 12.249857F, 12.9782715F, 13.75F, 14.567617F, 15.433853F}, {16.351599F, 17.323914F, 18.354048F, 19.445436F, 20.601723F, 21.826765F, 23.124651F, 24.499714F, 25.956543F, 27.5F, 29.135235F, 30.867706F}, {32.703197F, 34.647827F, 36.708096F, 38.890873F, 41.203445F, 43.65353F, 46.249302F, 48.999428F, 51.913086F, 55.0F, 58.27047F, 61.735413F}, {65.406395F, 69.295654F, 73.41619F, 77.781746F, 82.40689F, 87.30706F, 92.498604F, 97.998856F, 103.82617F, 110.0F, 116.54094F, 123.470825F}, {130.81279F, 138.59131F, 146.83238F, 155.56349F, 164.81378F, 174.61412F, 184.99721F, 195.99771F, 207.65234F, 220.0F, 233.08188F, 246.94165F}, {261.62558F, 277.18262F, 293.66476F, 311.12698F, 329.62756F, 349.22824F, 369.99442F, 391.99542F, 415.3047F, 440.0F, 466.16376F, 493.8833F}, {523.25116F, 554.36523F, 587.3295F, 622.25397F, 659.2551F, 698.4565F, 739.98883F, 783.99084F, 830.6094F, 880.0F, 932.3275F, 987.7666F}, {1046.5023F, 1108.7305F, 1174.659F, 1244.5079F, 1318.5103F, 1396.913F, 1479.9777F, 1567.9817F, 1661.2188F, 1760.0F, 1864.655F, 1975.5332F}, {2093.0046F, 2217.461F, 2349.318F, 2489.0159F, 2637.0205F, 2793.826F, 2959.9553F, 3135.9634F, 3322.4375F, 3520.0F, 3729.31F, 3951.0664F}, {4186.0093F, 4434.922F, 4698.636F, 4978.0317F, 5274.041F, 5587.652F, 5919.9106F, 6271.927F, 6644.875F, 7040.0F, 7458.62F, 7902.133F}, {8372.019F, 8869.844F, 9397.272F, 9956.063F, 10548.082F, 11175.304F, 11839.821F, 12543.854F}};
        NOTE_OCTAVE_COUNT = NOTE_FREQUENCIES.length;
        LAST_OCTAVE_INDEX = NOTE_FREQUENCIES.length - 1;
        MIN_FREQUENCY = NOTE_FREQUENCIES[0][0];
        LAST_OCTAVE_FIRST = NOTE_FREQUENCIES[LAST_OCTAVE_INDEX][0];
        FIRST_FREQUENCY_FALLBACK = MIN_FREQUENCY;
        // Highest entry, 12543.854 for MIDI 127, returned for anything above the table.
        LAST_FREQUENCY_FALLBACK = NOTE_FREQUENCIES[LAST_OCTAVE_INDEX][7];
        NOTE_NAMES = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        // Runs midiToFrequency during class setup, so the table and both fallbacks must already be
        // assigned; 60 maps to row 5 column 0, 261.62558.
        MIDDLE_C_FREQUENCY = PitchUtil.midiToFrequency(60);
    }

    /**
     * Hundredths of a semitone become an exponent of SEMITONE_RATIO: 1200 cents gives about 2.0,
     * while 0 gives exactly 1.0 and 100 exactly SEMITONE_RATIO through pow's shortcuts.
     */
    public static float centsToRatio(int cents) {
        return (float)PitchUtil.pow(SEMITONE_RATIO, (double)((float)cents / 100.0f));
    }

    public static double expFast(double a) {
        if (a >= 0.0) {
            if (a > EXP_HIGH_LIMIT) {
                return Double.POSITIVE_INFINITY;
            }
            // Splits a into a whole part idx and a 1/1024 step, e.g. a = 1.5 gives intA 1536, idx
            // 1, step 512 and a_lo 0; the remainder a_lo stays under 1/1024 and goes through a
            // fourth-order Taylor polynomial of e^a_lo.
            int intA = (int)(1024.0 * a);
            int idx = intA >> 10;
            int intA_poly = intA - (idx << 10);
            double a_lo = a - idx - intA_poly * 9.765625E-4;
            return EXP_TABLE_HI[idx] * (EXP_TABLE_FRAC[intA_poly + 1024]
                    * (a_lo * (((0.041666666666666664 * a_lo + 0.16666666666666666) * a_lo + 0.5) * a_lo + 1.0) + 1.0));
        }
        // NaN fails every comparison and falls through to NaN; values under EXP_LOW_LIMIT give
        // 0.0.
        if (!(a >= EXP_LOW_LIMIT)) {
            return a < EXP_LOW_LIMIT ? 0.0 : Double.NaN;
        }
        // The double negation truncates toward zero, so the step lies in -1023..0: a = -1.5 gives
        // intA -1536, idx -1, step -512, table index 512 and a_lo 0; in general a_lo is in
        // (-1/1024, 0].
        int intA = -(int) -(1024.0 * a);
        int idx = -(-intA >> 10);
        int intA_poly = intA - (idx << 10);
        double a_hi = idx;
        double a_lo = a - a_hi - intA_poly * 9.765625E-4;
        double y = EXP_TABLE_LO[-idx] * (EXP_TABLE_FRAC[intA_poly + 1024]
                * (a_lo * (((0.041666666666666664 * a_lo + 0.16666666666666666) * a_lo + 0.5) * a_lo + 1.0) + 1.0));
        // below -705 the table value is scaled down by 2^-54
        return !(a_hi >= -705.0) ? y * EXP_LOW_SCALE : y;
    }

    public static float ratioToSemitones(float ratio) {
        // Twelve times log2 of the ratio: 2.0 gives 12 semitones and 1.0 gives 0; uses StrictMath
        // rather than logFast.
        return (float)((double)StrictMath.log(ratio) / LOG_SEMITONE_RATIO);
    }

    public static double logFast(double a) {
        double r = 0.0;
        if (a > 0.0) {
            if (a == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            if (a > 0.95) {
                if (a < 1.14) {
                    // series expansion close to 1
                    double u = (a - 1.0) / (a + 1.0);
                    // With u = (a-1)/(a+1), ln a = 2(u + u^3/3 + ... + u^11/11), the odd series
                    // evaluated here in y = u^2; a = 1 gives exactly 0.
                    double y = u * u;
                    return u * (y * ((((0.18181818181818182 * y + 0.2222222222222222) * y + 0.2857142857142857) * y
                            + 0.4) * y + 0.6666666666666666) + 2.0);
                }
            } else if (a < MANTISSA_ONE) {
                // subnormal input: scale up by 2^52 first
                a *= EXP_SCALE;
                // Takes back the scaling, since ln(a*2^52) = ln a + 52 ln 2.
                r = -52.0 * LN_2;
            }
            // High word of the IEEE bits: intA_exp is the unbiased exponent (a is positive, so the
            // sign bit is clear) and intA_poly the top 12 mantissa bits, 0..4095.
            int intA = (int)(Double.doubleToRawLongBits(a) >> 32);
            int intA_exp = (intA >> 20) - 1023;
            int intA_poly = intA << 12 >>> 20;
            // The +1074 offset turns the negated exponent into a non-negative index; r2 is the
            // small residual left after both table factors, fed to the cubic r2 - r2^2/2 + r2^3/3
            // for ln(1+r2).
            double r2 = a * LOG_TABLE_POW[-intA_exp + 1074] * LOG_TABLE_INV[intA_poly] - 1.0;
            return r + intA_exp * LN_2 + (LOG_TABLE_MANT[intA_poly] + r2 * (1.0 - (0.5 - 0.3333333333333333 * r2) * r2));
        }
        // Both zeros, -0.0 included, give negative infinity; negative numbers and NaN reach the
        // NaN return.
        if (a == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.NaN;
    }

    public static int noteNameToMidi(String s) {
        int innerIndex = -1;
        int outerIndex = -1;
        // Scanning from the end tries each sharp before its natural, so "C#4" matches C# at index
        // 1 rather than C; matching ignores case.
        for (int i = NOTE_NAMES.length - 1; i >= 0; i--) {
            if (!s.toUpperCase().startsWith(NOTE_NAMES[i])) continue;
            innerIndex = i;
            break;
        }
        // Both are still -1 only when no name prefix matched.
        if (innerIndex == outerIndex) {
            return -1;
        }
        String n = NOTE_NAMES[innerIndex];
        s = s.substring(n.length());
        // The remainder must be a plain integer, possibly negative; "C" alone leaves an empty
        // string and parseInt throws NumberFormatException.
        int octave = Integer.parseInt(s);
        // Octave -1 is MIDI 0, so "C4" gives 60 and "A4" gives 69.
        int midiNoteNumber = (octave + 1) * 12 + innerIndex;
        return midiNoteNumber;
    }

    public static String midiToNoteName(int midiNoteNumber) {
        // Inverse of noteNameToMidi for non-negative numbers: 60 gives note 0, octave 4, "C4"; 0
        // gives "C-1".
        int note = midiNoteNumber % 12;
        int octave = (midiNoteNumber - note) / 12 - 1;
        return NOTE_NAMES[note] + String.valueOf(octave);
    }

    public static float midiToFrequency(int midiNoteNumber) {
        // Java's % keeps the dividend's sign, so negatives are lifted into 0..11: -1 becomes note
        // 11 with octave -1, which hits the low fallback.
        int note = midiNoteNumber % 12;
        if (note < 0) {
            note += 12;
        }
        // Here octave is the table row, one above the name octave: 69 gives row 5, note 9, 440 Hz;
        // 128 gives row 10, note 8, past column 7, so the highest frequency.
        int octave = (midiNoteNumber - note) / 12;
        if (octave < 0) {
            return FIRST_FREQUENCY_FALLBACK;
        }
        if (octave > LAST_OCTAVE_INDEX || octave == LAST_OCTAVE_INDEX && note > 7) {
            return LAST_FREQUENCY_FALLBACK;
        }
        return NOTE_FREQUENCIES[octave][note];
    }

    /**
     * Takes a table row and a note; a negative note borrows one row, so (5, -3) becomes (4, 9),
     * 220 Hz.
     */
    public static float octaveNoteToFrequency(int octave, int note) {
        if (note < 0) {
            note += 12;
            --octave;
        }
        if (octave < 0) {
            return FIRST_FREQUENCY_FALLBACK;
        }
        if (octave > LAST_OCTAVE_INDEX || octave == LAST_OCTAVE_INDEX && note > 7) {
            return LAST_FREQUENCY_FALLBACK;
        }
        return NOTE_FREQUENCIES[octave][note];
    }

    public static double pow(double a, double b) {
        // b == 0 returns 1.0 for any a, NaN included, and b == 1 returns a unchanged.
        if (b == 0.0) {
            return 1.0;
        }
        if (b == 1.0) {
            return a;
        }
        if (a <= 0.0) {
            // parity of the exponent: 1 even, -1 odd, 0 not an integer
            int parity = 1;
            // Magnitudes of 2^53 and above are all even integers, so parity stays 1; infinite b
            // lands here too.
            if (!((b <= 0.0 ? -b : b) >= EXP_SCALE * 2.0)) {
                if ((b <= 0.0 ? -b : b) <= 2.147483647E09) {
                    int intB = (int) b;
                    if (b != intB) {
                        parity = 0;
                    } else if ((intB & 1) != 0) {
                        parity = -1;
                    }
                } else {
                    // A NaN exponent fails both range tests and reaches this branch, where b != b
                    // catches it.
                    long longB = (long) b;
                    if (b != longB) {
                        if (b != b) {
                            return Double.NaN;
                        }
                        parity = 0;
                    } else if ((longB & 1L) != 0L) {
                        parity = -1;
                    }
                }
            }
            if (a == 0.0) {
                if (b < 0.0) {
                    // An odd negative power keeps the zero's sign, so pow(-0.0, -3) is negative
                    // infinity; for odd positive b returning a keeps -0.0.
                    return parity < 0 ? 1.0 / a : Double.POSITIVE_INFINITY;
                }
                return parity >= 0 ? 0.0 : a;
            }
            if (a == Double.NEGATIVE_INFINITY) {
                if (parity < 0) {
                    return b < 0.0 ? -0.0 : Double.NEGATIVE_INFINITY;
                }
                // pow(-inf, 3) is negative infinity and pow(-inf, -3) is -0.0; even or non-integer
                // b give positive infinity or 0.0.
                return !(b < 0.0) ? Double.POSITIVE_INFINITY : 0.0;
            }
            // Magnitude from |a|, sign from parity: pow(-2, 3) is about -8, and a non-integer
            // power of a negative number is NaN.
            return parity != 0 ? parity * expFast(logFast(-a) * b) : Double.NaN;
        }
        // NaN a skips the branch above and stays NaN through logFast and expFast.
        return expFast(logFast(a) * b);
    }

    public static final float frequencyToMidiNote(float frequency) {
        // rounded to whole cents
        return (int)(((float)(StrictMath.log(frequency / MIDDLE_C_FREQUENCY) / LOG_SEMITONE_RATIO) + 60.0F) * 100.0F + 0.5F) * 0.01F;
    }
}
