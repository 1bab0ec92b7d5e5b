/*
 * FilterModule preset using Equalizer2 mode 4, secondary control relabelled Bandw.
 */
package app.dsp;

public class NotchFilter12dB extends FilterModule {
  public NotchFilter12dB() {
    label = "Notch Filter 12dB";
    secondaryLabel = "Bandw";
    secondaryShortLabel = "Bandw";
    setSlopeType(4);
  }
}
