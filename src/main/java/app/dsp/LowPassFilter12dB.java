/*
 * FilterModule preset that sets its label and Equalizer2 mode 1.
 */
package app.dsp;

public class LowPassFilter12dB extends FilterModule {
  public LowPassFilter12dB() { label = "LP Filter 12dB"; setSlopeType(1); }
}
