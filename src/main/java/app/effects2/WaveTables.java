package app.effects2;

import java.util.Random;

class WaveTables {

  /**
   * A fixed seed makes the random tables identical on every run.
   */
  static Random random = new Random(1344803833325185L);

  /** Number of samples in the waveform. */
  private static int tableSize = 1 << 13; // 8192
  private static int halfTable = tableSize / 2;
  private static int quarterTable = tableSize / 4;

  /**
   * A zero distance makes a vertical step. The point at the step takes the later level.
   */
  public static final float[] sineTable =
          piecewiseLinear(
                  tableSize,
                  new float[] {0, -1, 1, 0}, // No of delta Y = No of delta X + 1
                  new int[] {halfTable, 0, tableSize - halfTable}); // Sum of array should be size

  public static final float[] sawTable =
          piecewiseLinear(tableSize, new float[] {0, 1}, new int[] {tableSize});

  public static final float[] pulseTable =
          piecewiseLinear(
                  tableSize,
                  new float[] {0, 1, -1, 0},
                  new int[] {quarterTable, halfTable, tableSize - halfTable - quarterTable});

  public static final float[] squareTable =
          piecewiseLinear(
                  tableSize,
                  new float[] {-1, -1, 1, 1},
                  new int[] {quarterTable, 0, tableSize - quarterTable});

  /** Mixes any number of waveforms using the specified mix amounts. */
  public static float[] mixWaves(float[] amounts, float[]... waves) {
    int size = tableSize;
    // Each wave needs its own amount. Every wave must also hold at least tableSize samples.
    if (amounts.length != waves.length)
      throw new RuntimeException(
              "add() : amplitude array size must match the number of waveforms...");
    float[] composite = new float[size];

    for (int w = 0; w < waves.length; w++) {
      for (int i = 0; i < size; i++) {
        float amt = amounts[w];
        float wv = waves[w][i];
        float v = wv * amt;
        composite[i] += v;
      }
    }
    return composite;
  }


  /**
   * Sums sine harmonics weighted by the given coefficients into a waveform.
   *
   * @param size number of samples in the generated waveform
   * @param coeff coefficients of harmonic components
   * @return array of sample values
   */
  private static float[] synthesizeHarmonics(int size, float[] coeff) {
    float[] form = new float[size];
    for (int i = 0; i < size; i++) {
      // Dividing by size - 1 puts the last sample at x = 1, so every harmonic ends at zero like
      // the first sample.
      float x = (float) i / (float) (size - 1);
      for (int k = 0; k < coeff.length; k++) {
        form[i] = (float) (form[i] + coeff[k] * Math.sin(2.0 * Math.PI * (k + 1) * x));
      }
    }
    return form;
  }

  /**
   * Create a wave form based in input array, where you define a set of steps and the distances
   * between them. It then fills in the gaps using linear interpolation. NB: The output array's
   * length has to be the sum of the integers in the input 'distances' array.<br>
   *
   * @param size The table size that you want to fill.
   * @param levels Absolute levels of each step.
   * @param distances Array containing the distance from one step to the next one.
   * @return the wave, or null if the inputs do not fit together
   */
  private static float[] piecewiseLinear(int size, float[] levels, int[] distances) {
    float[] wave = new float[size];

    if (levels.length - 1 != distances.length) {
      System.out.println("Input arrays of invalid sizes!");
      return null;
    }

    int sum = 0;
    for (int i = 0; i < distances.length; i++) sum += distances[i];

    if (size != sum) {
      System.out.println("Distances do not sum to size!");
      return null;
    }

    int j = 0;
    for (int i = 1; i < levels.length; i++) {
      wave[j] = levels[i - 1];
      // Infinite when the distance is zero. It is unused then, because the inner loop does not
      // run.
      float delta = (levels[i] - levels[i - 1]) / distances[i - 1];
      for (int k = j + 1; k < j + distances[i - 1]; k++) {
        wave[k] = (k - j) * delta + levels[i - 1];
      }
      j += distances[i - 1];
    }
    // The loop writes only segment starts and interiors, so the final level is set here.
    wave[size - 1] = levels[levels.length - 1];

    return wave;
  }

  /** Scales the values so that the largest magnitude becomes 1. */
  public static void normalize(float[] f) {
    // Finds the largest absolute value to divide by.
    float max = Float.MIN_VALUE;
    for(float x:f) {
      if(x<=0) x=-x;
      if(x>max) {
        max=x;
      }
    }
    scale(1.0f/max,f);
  }

  /** Generate a random wave from the given number of harmonics. */
  public static float[] randomWave(int harmonics) {
    Random r = random;
    // Every odd slot is zero, so only odd harmonics appear: 400 gives harmonics 1, 3, ..., 799.
    float[] source = new float[2*harmonics];
    for (int i = 0; i < harmonics; i++) {
      source[2*i ] = (r.nextFloat() *2-1);
      source[2*i+1]=0;
    }
    float[] table = synthesizeHarmonics(WaveTables.tableSize, source);
    WaveTables.normalize(table);
    return table;
  }

  /** Scale values in place: f = f * scalar */
  public static float[] scale(float scalar,float[] f) {
    for(int i=0,len=f.length;i<len;i++) {
      f[i]=f[i]*scalar;
    }
    return f;
  }

  public static float[] randomTable() {
    Random r = random;
    float[] f=new float[tableSize];
    for(int i=0;i<tableSize;i++) {
      // Uniform in -1..1 before normalizing.
      f[i]=r.nextFloat()*2-1;
    }
    normalize(f);
    return f;
  }
}
