/*
 * FilterModule preset that sets its label and Equalizer2 mode 2.
 */
package app.dsp;

public class HighPassFilter12dB extends FilterModule {
  public HighPassFilter12dB() { label = "HP Filter 12dB"; setSlopeType(2); }
}
