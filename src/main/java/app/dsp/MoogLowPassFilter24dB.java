/*
 * FilterModule preset that sets its label and Equalizer2 mode 7.
 */
package app.dsp;

public class MoogLowPassFilter24dB extends FilterModule {
  public MoogLowPassFilter24dB() { label = "Moog LP Filter 24dB"; setSlopeType(7); }
}
