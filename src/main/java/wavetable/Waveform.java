package wavetable;

import app.curve.Curve;
import app.curve.CurvePresets;

/**
 * The LFO wave shapes as tables of 1024 entries in -1..1, built from the curve presets.
 */
public enum Waveform {
	TRIANGLE(CurvePresets.defaultCurve()),
	SAW(CurvePresets.presetOne()),
	PULSE(CurvePresets.presetTwo()),
	TRIPLE_PEAK(CurvePresets.presetThree()),
	SINE(CurvePresets.presetFour());

	private final Curve curve;

	Waveform(Curve curve) {
		curve.setRange(2.0f);
		curve.setOffset(-1.0f);
		this.curve = curve;
	}

	public float[] getTable() {
		return curve.getSamples().clone();
	}
}
