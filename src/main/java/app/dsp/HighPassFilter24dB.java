/*
 * FilterModule preset that sets its label and Equalizer2 mode 6.
 */
package app.dsp;

public class HighPassFilter24dB extends FilterModule {
  public HighPassFilter24dB() { label = "HP Filter 24dB"; setSlopeType(6); }
}
