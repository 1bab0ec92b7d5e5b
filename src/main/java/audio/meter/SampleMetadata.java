package audio.meter;

/**
 * Sampler data of a WAV smpl/inst or AIFF INST/MARK chunk: base note, detune and gain, key and
 * velocity range, and the first loop. A value of -1 marks a field as absent.
 */
public class SampleMetadata {

	public byte baseNote = -1;
	public byte detune;
	public byte gain;
	public byte lowNote = -1;
	public byte highNote = -1;
	public byte lowVelocity = -1;
	public byte highVelocity = -1;
	/** -1 no loop, 0 other loop type, 1 forward loop */
	public int loopMode = -1;
	public int loopStart = -1;
	public int loopEnd = -1;

	public boolean hasLoop() {
		return loopMode != -1 && loopStart >= 0 && loopEnd > loopStart;
	}

	public boolean hasInstrumentInfo() {
		return baseNote >= 0 || hasNoteRange() || hasVelocityRange();
	}

	public boolean hasNoteRange() {
		return lowNote >= 0 && highNote >= lowNote;
	}

	public boolean hasVelocityRange() {
		return lowVelocity >= 0 && highVelocity >= lowVelocity;
	}

	public void copyFrom(SampleMetadata m) {
		baseNote = m.baseNote;
		detune = m.detune;
		gain = m.gain;
		lowNote = m.lowNote;
		highNote = m.highNote;
		lowVelocity = m.lowVelocity;
		highVelocity = m.highVelocity;
		loopMode = m.loopMode;
		loopStart = m.loopStart;
		loopEnd = m.loopEnd;
	}
}
