/*
 * FilterModule preset that sets its label and Equalizer2 mode 8.
 */
package app.dsp;

public class MoogHighPassFilter24dB extends FilterModule {
  public MoogHighPassFilter24dB() { label = "Moog HP Filter 24dB"; setSlopeType(8); }
}
