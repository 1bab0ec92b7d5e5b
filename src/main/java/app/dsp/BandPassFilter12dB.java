/*
 * FilterModule preset using Equalizer2 mode 3, secondary control relabelled Bandw.
 */
package app.dsp;

public class BandPassFilter12dB extends FilterModule {
  public BandPassFilter12dB() {
    label = "BP Filter 12dB";
    secondaryLabel = "Bandw";
    secondaryShortLabel = "Bandw";
    setSlopeType(3);
  }
}
