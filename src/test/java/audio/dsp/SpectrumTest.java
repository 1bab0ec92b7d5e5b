/*
 * Feeds a reverb core 600 blocks of a sine at amplitude 0.5 on the left channel and silence on the
 * right. It then checks which band the collected levels peak in and at what level.
 */
package audio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sampler.AudioEncoder;

/** The band levels a source collects from its output blocks for the level displays. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumTest {

	@Test
	public void sinePeaksInItsBandAtItsLevel() {
		AudioEncoder encoder = new AudioEncoder() {
			{
				channels = 2;
				setEncoding(1);
				setRates(44100, 44100);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void encodeChunk() {
			}

			@Override
			public void run() {
			}
		};
		StereoReverbCore core = new StereoReverbCore(encoder, false);
		int bands = core.getStateLength();
		int block = encoder.getFrameSize();
		float[][] buf = new float[2][block];
		// the bands run from 20 Hz to 20 kHz on a log scale; band 18 is about 974 Hz
		double hz = 20 * Math.pow(1000, 18.0 / (bands - 1));
		int t = 0;
		for (int b = 0; b < 600; b++) {
			for (int i = 0; i < block; i++, t++) {
				buf[0][i] = 0.5f * (float) Math.sin(2 * Math.PI * hz * t / 44100);
				buf[1][i] = 0f;
			}
			core.pushBlock(buf, block);
			// A frame is released once it is ready, before the next block is pushed.
			if (core.isReady()) {
				core.releaseFrame();
			}
		}
		core.updateStates(bands);
		float[] left = core.getCache(0, bands);
		float[] right = core.getCache(1, bands);
		int top = 0;
		for (int i = 1; i < bands; i++) {
			if (left[i] > left[top]) top = i;
		}
		assertEquals(18, top);
		assertEquals(0.5f, left[top], 0.05f);
		// Bands eight away on either side must stay near zero, and the silent right channel must
		// read zero.
		assertTrue(left[10] < 0.01f && left[26] < 0.01f);
		assertEquals(0f, right[top], 1e-6f);
	}
}
