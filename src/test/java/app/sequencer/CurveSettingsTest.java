/*
 * Sets the static preset, volume, offset and invert fields on EmulatorCore, builds a curve with
 * createFilter and checks its samples. restore puts the defaults back after each test because
 * these fields are static and shared.
 */
package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.curve.Curve;

import org.junit.After;
import org.junit.Test;

/** The curve that the bulk "apply curve" job fills parameter rows from, made from the settings. */
public class CurveSettingsTest {

	@After
	public void restore() {
		EmulatorCore.presetIndex = 0;
		EmulatorCore.volumePercent = 100;
		EmulatorCore.offsetPercent = 0;
		EmulatorCore.invert = false;
	}

	@Test
	public void curveSpansOffsetToVolumeAndBecomesCurrent() {
		EmulatorCore.presetIndex = 1; // saw
		EmulatorCore.volumePercent = 80;
		EmulatorCore.offsetPercent = 20;
		Curve curve = EmulatorCore.createFilter();
		float[] samples = curve.getSamples();
		int n = curve.getSampleCount();
		// n & (n - 1) is 0 only for a power of two or for zero; for example, 256 & 255 = 0.
		assertEquals(0, n & (n - 1));
		// With offset 20 and volume 80, the saw runs from 0.2, through 0.5 in the middle, to about
		// 0.8 at the last sample.
		assertEquals(0.2f, samples[0], 1e-4f);
		assertEquals(0.5f, samples[n / 2], 1e-3f);
		assertEquals(0.8f, samples[n - 1], 1e-2f);
		assertSame(curve, Curve.getCurrent());
	}

	@Test
	public void invertedTriangleDipsInTheMiddle() {
		EmulatorCore.presetIndex = 0; // triangle
		EmulatorCore.invert = true;
		float[] samples = EmulatorCore.createFilter().getSamples();
		assertEquals(1f, samples[0], 1e-4f);
		assertEquals(0f, samples[samples.length / 2], 1e-4f);
	}
}
