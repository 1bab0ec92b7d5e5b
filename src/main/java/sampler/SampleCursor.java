package sampler;

import app.core.PlaybackSessionBase;

/**
 * Plays a Sample at a resampling speed into stereo buffers, with linear interpolation between
 * frames.
 */
public class SampleCursor {

	public Sample  sample;
	public float cursorSpeed = 1f;

	public SampleCursor() {
		reset();
	}

	public void setSample(Sample sampleNew) {
		sample = sampleNew;
		// Source frames per output frame: a 44100 Hz sample on a 48000 Hz engine gives about
		// 0.919. The sample's format must already be set.
		cursorSpeed = sample.format.sampleRate * 1f / PlaybackSessionBase.primaryEngine.getOutputRate();
	}

	/**
	 * Fills up to len frames starting at fractional frame samplePosBase and stops early at the
	 * sample end, leaving the rest of the buffers untouched. infoTarget gets the summed speed as
	 * volume and the number of frames written as sampleRate.
	 */
	public void interpolate(float[][] stereoBufferTarget, float samplePosBase, int len, SourceInfo infoTarget) {
		Sample sample = this.sample;

		if (sample.loading) {
			// mute while the sample is loading
			infoTarget.volume = 0;
			infoTarget.sampleRate = 0;
			return;
		}

		// cu / sp / sampleTypeCache
		int cu, chunkSizeFrames, sampleCount0;
		float[] sampleType0Cu, sampleType1Cu;
		int channelCount = sample.channelCount;
		int sp, sampleOfs0Cue;
		float ofs;
		float[][] bufferCu;
		float v0, va, v1;
		float samplePos;

		// sourceInfo
		float volume = 0;
		int sampleCountUsed = 0;

		float[] bufL = stereoBufferTarget[0];
		float[] bufR = stereoBufferTarget[1];
		float[][][] cs = sample.chunks;


		// cu / sp
		if (samplePosBase >= sample.frameCount) {
			infoTarget.volume = 0;
			infoTarget.sampleRate = 0;
			return;
		} // EOF

		// interpolation offset
		sp = ((int) samplePosBase);
		ofs = samplePosBase - sp;

		// fetch matching sp/cu as base sample records
		sampleOfs0Cue = sp % (chunkSizeFrames = sample.framesPerChunk);
		// position relative to the current chunk
		samplePos = sampleOfs0Cue + ofs;
		cu = (sp - sampleOfs0Cue) / chunkSizeFrames;
		bufferCu = cs[cu];
		sampleType0Cu = bufferCu[0];
		// Only the first two channels are played; a mono channel is copied to both sides.
		sampleType1Cu = channelCount == 1 ? null : bufferCu[1];
		sampleCount0 = sampleType0Cu.length;

		// copy values from chunks to that == startFrame + len frames ahead
		int ix = 0;

		while (ix < len && sampleOfs0Cue < sampleCount0) {
			// record samples used
			sampleCountUsed++;
			volume += cursorSpeed;

			// read sample values from sp0 / sp1
			va = sampleType0Cu[sampleOfs0Cue];
			if (channelCount == 1) {
				// mono --> stereo
				v0 = va;
				// interpolation
				if (ofs > 0) {
					// At a chunk's last frame, the next chunk's first frame is the interpolation
					// target. At the sample's very last frame, no interpolation happens.
					if (sampleOfs0Cue < sampleCount0 - 1) {
						// until EOC...
						v1 = sampleType0Cu[sampleOfs0Cue + 1];
						v0 += (v1 - v0) * ofs;
					} else if (cu < cs.length - 1) {
						// taint sample with first sample of next record
						v1 = cs[cu + 1][0][0];
						v0 += (v1 - v0) * ofs;
					}
				}
				bufL[ix] = v0;
				bufR[ix] = v0;
			} else {
				// STEREO
				v0 = va;
				v1 = sampleType1Cu[sampleOfs0Cue];

				// interpolate + extrapolate
				if (ofs > 0) {
					if (sampleOfs0Cue < sampleCount0 - 1) {
						sampleOfs0Cue++;
						// until EOC...
						v0 += (sampleType0Cu[sampleOfs0Cue] - v0) * ofs;
						v1 += (sampleType1Cu[sampleOfs0Cue] - v1) * ofs;
					} else if (cu < cs.length - 1) {
						// taint sample with first sample of next record
						v0 += (cs[cu + 1][0][0] - v0) * ofs;
						v1 += (cs[cu + 1][1][0] - v1) * ofs;
					}
				}

				bufL[ix] = v0;
				bufR[ix] = v1;
			}

			samplePos += cursorSpeed;
			sp = (int) samplePos;
			ofs = samplePos - sp;
			// advance on level sp and cu if end of chunk reached
			sampleOfs0Cue = sp;
			if (sp >= sampleCount0) {
				cu++;
				// samplePos is relative to the current chunk, so 16384.5 in a 16384-frame chunk
				// becomes 0.5 in the next one.
				samplePos -= sampleCount0;
				sampleOfs0Cue = (int) samplePos;
				if (cu >= sample.chunkCount)
					break;
				bufferCu = cs[cu];
				sampleType0Cu = bufferCu[0];
				if (channelCount != 1) {
					sampleType1Cu = bufferCu[1];
				}
				sampleCount0 = sampleType0Cu.length;
			}

			ix++;
		}

		// sourceInfo
		infoTarget.volume = volume;
		infoTarget.sampleRate = sampleCountUsed;
	} // fn


	public void reset() {
		cursorSpeed = 1f;
	}
}
