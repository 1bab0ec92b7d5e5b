package sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Insert effects on a channel: EfxProvider registers every effect, selects one by name and runs
 * blocks through it with the parameters set as the mixer sets them (0 and 1 the first two knobs,
 * 3 and 4 the other two).
 */
@RunWith(RobolectricTestRunner.class)
public class InsertEffectsTest {
	private static final int RATE = 44100;
	private AudioEncoder encoder;
	private EfxProvider provider;

	@Before
	public void setUp() {
		encoder = new AudioEncoder() {
			{
				channels = 2;
				setEncoding(1);
				setRates(RATE, RATE);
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
		provider = new EfxProvider();
		provider.initialize(encoder, false, 0);
	}

	private void select(String name) {
		int index = provider.indexOfEffect(name);
		assertTrue(name, index >= 0);
		provider.selectEffect(index);
	}

	/** Runs a signal through in blocks of the encoder's frame size and returns the output. */
	private float[][] run(float[] signal) {
		int block = encoder.getFrameSize();
		float[][] out = new float[2][signal.length];
		float[][] buf = new float[2][block];
		for (int pos = 0; pos < signal.length; pos += block) {
			int len = Math.min(block, signal.length - pos);
			for (int i = 0; i < len; i++) {
				buf[0][i] = buf[1][i] = signal[pos + i];
			}
			provider.processBuffer(buf, len);
			System.arraycopy(buf[0], 0, out[0], pos, len);
			System.arraycopy(buf[1], 0, out[1], pos, len);
		}
		return out;
	}

	private static float[] sine(float hz, float amplitude, int frames) {
		float[] s = new float[frames];
		for (int i = 0; i < frames; i++) {
			s[i] = amplitude * (float) Math.sin(2 * Math.PI * hz * i / RATE);
		}
		return s;
	}

	private static float peak(float[] s, int from, int to) {
		float p = 0;
		for (int i = from; i < to; i++) {
			p = Math.max(p, Math.abs(s[i]));
		}
		return p;
	}

	@Test
	public void lowPassFilterAttenuatesAboveCutoff() {
		select("LP Filter 12dB");
		provider.setParamValue(0, (byte) 40);
		provider.setParamValue(1, (byte) 0);
		float low = peak(run(sine(100, 0.5f, RATE / 4))[0], RATE / 8, RATE / 4);
		float high = peak(run(sine(12000, 0.5f, RATE / 4))[0], RATE / 8, RATE / 4);
		assertTrue(low > 0.3f);
		assertTrue(high < low / 10);
	}

	private static int loudest(float[] s, int from, int to) {
		int at = from;
		for (int i = from; i < to; i++) {
			if (Math.abs(s[i]) > Math.abs(s[at])) at = i;
		}
		return at;
	}

	@Test
	public void delayRepeatsAfterItsTime() {
		select("Stereo Delay");
		provider.setParamValue(0, (byte) 25); // 250 ms
		provider.setParamValue(1, (byte) 50); // feedback
		provider.setParamValue(4, (byte) 50); // dry and delayed both full
		float[] impulse = new float[RATE];
		impulse[0] = 0.8f;
		float[] out = run(impulse)[0];
		int echo = RATE / 4;
		assertTrue(peak(out, 1, echo - 50) < 1e-4f);
		int first = loudest(out, echo - 50, echo + 50);
		assertEquals(echo, first, 2);
		// the second repeat is quieter, by the feedback
		int second = loudest(out, 2 * echo - 50, 2 * echo + 50);
		assertEquals(2 * echo, second, 4);
		assertTrue(Math.abs(out[second]) < Math.abs(out[first]));
	}

	@Test
	public void limiterHoldsLoudSignalAtThreshold() {
		select("Compressor/Limiter");
		provider.setParamValue(0, (byte) 50); // -20 dB
		provider.setParamValue(1, (byte) 100); // limit
		provider.setParamValue(3, (byte) 10); // fast attack
		float[] out = run(sine(440, 1.0f, RATE / 2))[0];
		assertEquals(0.1f, peak(out, RATE / 4, RATE / 2), 0.02f);
		// below the threshold nothing changes
		provider.selectEffect(provider.indexOfEffect("Compressor/Limiter"));
		provider.getCurrentEffect().resetState();
		float[] quiet = run(sine(440, 0.05f, RATE / 2))[0];
		assertEquals(0.05f, peak(quiet, RATE / 4, RATE / 2), 0.002f);
	}

	@Test
	public void reverbLeavesTailAfterInputStops() {
		select("Reverb");
		provider.setParamValue(0, (byte) 50); // rings 1 s
		provider.setParamValue(1, (byte) 50); // dry and wet both full
		provider.setParamValue(3, (byte) 10); // the tail starts 50 ms in
		float[] burst = new float[RATE];
		System.arraycopy(sine(440, 0.5f, RATE / 10), 0, burst, 0, RATE / 10);
		float[] out = run(burst)[0];
		float tail = peak(out, RATE / 10 + RATE / 20, RATE / 10 + RATE / 10);
		assertTrue(tail > 0.01f);
	}

	@Test
	public void pitchShifterRaisesByAnOctave() {
		select("Single Pitch Shifter");
		provider.setParamValue(0, (byte) 100); // +12 semitones
		provider.setParamValue(1, (byte) 100); // only the shifted signal
		float[] out = run(sine(220, 0.5f, RATE))[0];
		int crossings = 0;
		for (int i = RATE / 2 + 1; i < RATE; i++) {
			if (out[i - 1] < 0 && out[i] >= 0) crossings++;
		}
		// half a second of 440 Hz
		assertEquals(220, crossings, 15);
	}

	@Test
	public void tremoloDipsTheLevelAtItsRate() {
		select("Tremolo");
		provider.setParamValue(0, (byte) 50);
		provider.setParamValue(1, (byte) 100); // full depth
		float[] out = run(sine(2000, 0.5f, RATE))[0];
		float min = 1f;
		float max = 0f;
		for (int from = RATE / 2; from + 441 <= RATE; from += 441) {
			float p = peak(out, from, from + 441);
			min = Math.min(min, p);
			max = Math.max(max, p);
		}
		assertTrue(max > 0.4f);
		assertTrue(min < max / 4);
	}

	@Test
	public void shortDelayRepeatsOnceAfterItsTimeChangesTwice() {
		select("Short Delay");
		provider.setParamValue(0, (byte) 50); // 75 ms
		provider.setParamValue(1, (byte) 50); // feedback
		float[] click = new float[RATE / 10];
		for (int i = 0; i < 20; i++) {
			click[i] = 0.8f;
		}
		run(click);
		provider.setParamValue(0, (byte) 40); // 60 ms
		run(new float[RATE / 10]);
		provider.setParamValue(0, (byte) 30); // 45 ms
		float[] out = run(new float[RATE / 2])[0];
		// each repeat starts one delay time after the one before, with none in between
		int last = -1;
		for (int i = 1; i < out.length; i++) {
			if (Math.abs(out[i]) > 0.01f && Math.abs(out[i - 1]) <= 0.01f) {
				if (last >= 0) assertEquals(RATE * 45 / 1000, i - last, 3);
				last = i;
			}
		}
		assertTrue(last > 0);
	}

	@Test
	public void gateLetsAQuietSignalThroughAtItsFloor() {
		select("Gate");
		provider.setParamValue(0, (byte) 100); // opens at 0 dB
		provider.setParamValue(1, (byte) 100); // floor at full level
		float[] out = run(sine(440, 0.2f, RATE / 2))[0];
		assertEquals(0.2f, peak(out, 0, RATE / 2), 0.01f);
	}

	@Test
	public void granulatorPlaysGrainsAsSoonAsItIsChosen() {
		select("Granulator");
		float[] out = run(sine(440, 0.5f, RATE / 2))[0];
		// 10 ms grains with 20 ms gaps: a third of the time the tone sounds
		int sounding = 0;
		for (int from = RATE / 4; from + 441 <= RATE / 2; from += 441) {
			if (peak(out, from, from + 441) > 0.25f) sounding++;
		}
		assertTrue(sounding > 3);
	}
}
