/*
 * FilterModule preset that sets its label and Equalizer2 mode 5.
 */
package app.dsp;

public class LowPassFilter24dB extends FilterModule {
  public LowPassFilter24dB() { label = "LP Filter 24dB"; setSlopeType(5); }
}
