package effects;

import reverb.Reverb;
import sampler.AudioEncoder;

/**
 * The synth's effect section, in series on a stereo block: drive, chorus, delay, reverb. Each
 * stage runs only while enabled; process runs only while active, that is while any stage is
 * enabled. Parameters run 0..100.
 */
public class EffectChain {
	private static final float MAX_DELAY_MS = 1000f;
	/** Beat length for synced delays: 120 BPM. */
	private static final float BEAT_MS = 500f;
	/** Synced delay times in beats, shortest first. */
	private static final float[] SYNC_BEATS = {0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f};

	public boolean active = false;
	public boolean delayEnabled = false;
	public boolean reverbEnabled = false;
	public boolean chorusEnabled = false;
	public boolean driveEnabled = false;
	/** 0 sets the delay time freely, any other value in beats. */
	public byte delaySync = 0;
	/** 0 is a chorus, any other value a flanger. */
	public byte chorusMode = 0;

	private byte delayTime = 30;
	private byte delayFeedback = 30;
	private byte delayMix = 30;
	private byte chorusRate = 30;
	private byte chorusDepth = 50;
	private byte chorusMix = 50;
	private byte driveAmount = 0;

	private int sampleRate;
	private float[][] delayLine;
	private int delayPos;
	private int delaySamples;
	private float[][] chorusLine;
	private int chorusPos;
	private float chorusPhase;
	private final Reverb reverb = new Reverb();

	public void init(AudioEncoder encoder) {
		this.sampleRate = encoder.getOutputRate();
		this.delayLine = new float[2][(int) (MAX_DELAY_MS * 2f * sampleRate / 1000f) + 1];
		this.chorusLine = new float[2][(int) (0.05f * sampleRate) + 2];
		this.delayPos = 0;
		this.chorusPos = 0;
		this.reverb.init(encoder);
		updateDelayTime();
	}

	public void process(float[][] buf, int count) {
		if (driveEnabled && driveAmount > 0) {
			drive(buf, count);
		}
		if (chorusEnabled) {
			chorus(buf, count);
		}
		if (delayEnabled) {
			delay(buf, count);
		}
		if (reverbEnabled && reverb.active) {
			reverb.processBlock(buf, count);
		}
	}

	/**
	 * Boosts up to 20 dB into a tanh curve, scaled so that full scale stays full scale.
	 */
	private void drive(float[][] buf, int count) {
		float gain = (float) Math.pow(10.0, driveAmount / 100.0);
		float norm = (float) (1.0 / Math.tanh(gain));
		for (float[] channel : buf) {
			for (int i = 0; i < count; i++) {
				channel[i] = (float) Math.tanh(channel[i] * gain) * norm;
			}
		}
	}

	/**
	 * A delay swept by a sine LFO (0.05..5 Hz), the right side a quarter cycle later: a chorus
	 * around 15 ms, or a flanger around 2 ms with feedback.
	 */
	private void chorus(float[][] buf, int count) {
		boolean flanger = chorusMode != 0;
		float base = (flanger ? 0.002f : 0.015f) * sampleRate;
		float depth = (flanger ? 0.0018f : 0.01f) * sampleRate * chorusDepth / 100f;
		float rate = 0.05f * (float) Math.pow(100.0, chorusRate / 100.0);
		float step = (float) (2.0 * Math.PI * rate / sampleRate);
		float feedback = flanger ? 0.5f : 0f;
		float mix = chorusMix / 100f;
		float[][] line = chorusLine;
		int length = line[0].length;
		int pos = chorusPos;
		float phase = chorusPhase;
		for (int i = 0; i < count; i++) {
			for (int c = 0; c < 2; c++) {
				float offset = base + depth * (0.5f + 0.5f * (float) Math.sin(phase + c * Math.PI / 2));
				float read = pos - offset;
				if (read < 0) read += length;
				int i0 = (int) read;
				int i1 = i0 + 1 >= length ? 0 : i0 + 1;
				float frac = read - i0;
				float delayed = line[c][i0] + frac * (line[c][i1] - line[c][i0]);
				float dry = buf[c][i];
				line[c][pos] = dry + delayed * feedback;
				buf[c][i] = dry * (1f - mix * 0.5f) + delayed * mix;
			}
			if (++pos >= length) pos = 0;
			phase += step;
			if (phase > 2.0 * Math.PI) phase -= (float) (2.0 * Math.PI);
		}
		chorusPos = pos;
		chorusPhase = phase;
	}

	/**
	 * Repeats after the delay time, each repeat scaled by the feedback (up to 0.95).
	 */
	private void delay(float[][] buf, int count) {
		float feedback = delayFeedback * 0.95f / 100f;
		float mix = delayMix / 100f;
		float[][] line = delayLine;
		int length = line[0].length;
		int pos = delayPos;
		int read = pos - delaySamples;
		if (read < 0) read += length;
		for (int i = 0; i < count; i++) {
			for (int c = 0; c < 2; c++) {
				float delayed = line[c][read];
				float dry = buf[c][i];
				line[c][pos] = dry + delayed * feedback;
				buf[c][i] = dry + delayed * mix;
			}
			if (++pos >= length) pos = 0;
			if (++read >= length) read = 0;
		}
		delayPos = pos;
	}

	private void updateDelayTime() {
		float ms;
		if (delaySync != 0) {
			int index = delayTime * SYNC_BEATS.length / 101;
			ms = SYNC_BEATS[index] * BEAT_MS;
		} else {
			ms = 1f + delayTime * (MAX_DELAY_MS - 1f) / 100f;
		}
		delaySamples = (int) (ms * sampleRate / 1000f);
		if (delayLine != null && delaySamples >= delayLine[0].length) {
			delaySamples = delayLine[0].length - 1;
		}
	}

	private void updateActive() {
		active = delayEnabled || reverbEnabled || chorusEnabled || driveEnabled;
	}

	public void setDelayTime(byte value) {
		delayTime = value;
		updateDelayTime();
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayFeedback(byte value) {
		delayFeedback = value;
	}

	public int getDelayFeedback() {
		return delayFeedback;
	}

	public void setDelayMix(byte value) {
		delayMix = value;
	}

	public int getDelayMix() {
		return delayMix;
	}

	public void setReverbSize(byte value) {
		reverb.setSize(value);
	}

	public int getReverbSize() {
		return reverb.getSize();
	}

	public void setReverbDamping(byte value) {
		reverb.setDamping(value);
	}

	public int getReverbDamping() {
		return reverb.getDamping();
	}

	public void setReverbMix(byte value) {
		reverb.setWetLevel(value);
	}

	public int getReverbMix() {
		return reverb.getWetLevel();
	}

	public void setChorusRate(byte value) {
		chorusRate = value;
	}

	public int getChorusRate() {
		return chorusRate;
	}

	public void setChorusDepth(byte value) {
		chorusDepth = value;
	}

	public int getChorusDepth() {
		return chorusDepth;
	}

	public void setChorusMix(byte value) {
		chorusMix = value;
	}

	public int getChorusMix() {
		return chorusMix;
	}

	public void setDriveAmount(byte value) {
		driveAmount = value;
	}

	public int getDriveAmount() {
		return driveAmount;
	}

	public void setDelayEnabled(boolean on) {
		delayEnabled = on;
		updateActive();
	}

	public void setReverbEnabled(boolean on) {
		reverbEnabled = on;
		updateActive();
	}

	public void setChorusEnabled(boolean on) {
		chorusEnabled = on;
		updateActive();
	}

	public void setDriveEnabled(boolean on) {
		driveEnabled = on;
		updateActive();
	}

	public void setDelaySync(byte value) {
		delaySync = value;
		updateDelayTime();
	}

	public void setChorusMode(byte value) {
		chorusMode = value;
	}
}
