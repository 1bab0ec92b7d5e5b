/*
 * Collects incoming stereo frames into two alternating blocks of 1024, 2048 or 4096 samples,
 * chosen by output rate. When pushBlock fills a block it marks that block ready. releaseFrame then
 * passes the block to the left and right RingBuffer states and, with tails enabled, advances the
 * tail buffers. updateStates and updateTails read the states into cached per-length arrays as
 * levels that are scaled, clamped to 1, held at peaks and decayed.
 */
package audio.dsp;

import android.util.SparseArray;
import audio.buffers.Interpolator;
import audio.buffers.RingBuffer;
import audio.buffers.SmoothedRingBuffer;
import sampler.AudioEncoder;

public class StereoReverbCore {
	SparseArray<int[]> indexCache = new SparseArray<>();
	SparseArray<float[]> leftCache = new SparseArray<>();
	SparseArray<float[]> rightCache = new SparseArray<>();
	/**
	 * -1 means no filled block is waiting; otherwise this is the history index of the block that
	 * filled last.
	 */
	int readIndex = -1;
	int writeIndex = 0;
	int writePos = 0;
	int sampleRate;
	int blockSize;
	final int bufferSize;
	final float decayFactor;

	/*
		1st dimension = two alternating blocks (written in turn)
		2nd dimension = stereo channels (left, right)
		3rd dimension = samples of one block
	 */
	float[][][] history;

	boolean tailsEnabled;
	RingBuffer leftState, rightState, leftTail, rightTail;

	public StereoReverbCore(AudioEncoder encoder, boolean tailsEnabled) {
		this(encoder, tailsEnabled, .1f);
	}

	public StereoReverbCore(AudioEncoder encoder, boolean tailsEnabled, float decayTime) {
		this.sampleRate = encoder.getOutputRate();
		if (sampleRate >= 88200) {
			this.blockSize = 4096;
		} else if (sampleRate >= 44100) {
			this.blockSize = 2048;
		} else {
			this.blockSize = 1024;
		}
		this.bufferSize = blockSize;
		// 0.86 times a per-block halving factor. At 48000 Hz, block 2048 and decayTime 0.1 the
		// exponent is 1/2.34, giving about 0.744 * 0.86 ≈ 0.64.
		this.decayFactor = .86f * (float)Math.pow(.5, 1.0 / ((decayTime / bufferSize) * (float)sampleRate));
		history = new float[2][2][blockSize];
		this.tailsEnabled = tailsEnabled;

		allocateStates();
	}

	void allocateStates() {
		Interpolator interpolator = SmoothedRingBuffer.INTERPOLATOR;  // one shared instance

		leftState = new RingBuffer(blockSize, sampleRate);
		rightState = new RingBuffer(blockSize, sampleRate);
		leftState.setInterpolator(interpolator);
		rightState.setInterpolator(interpolator);
		leftState.setDimensions(33, 24);
		rightState.setDimensions(33, 24);

		if (tailsEnabled) {
			leftTail = new RingBuffer(blockSize, sampleRate);
			rightTail = new RingBuffer(blockSize, sampleRate);
			leftTail.setInterpolator(interpolator);
			rightTail.setInterpolator(interpolator);
			leftTail.setDimensions(33, 4);
			rightTail.setDimensions(33, 4);
		}
	}

	public void pushBlock(float[][] input, int inputLengthFrames) {
		float[][] blockZero = history[writeIndex];
		int capacity = blockSize - writePos;
		// A block that fills exactly is not marked ready here; that happens on the next push, when
		// capacity is 0.
		if (capacity >= inputLengthFrames) {
			System.arraycopy(input[0], 0, blockZero[0], writePos, inputLengthFrames);
			System.arraycopy(input[1], 0, blockZero[1], writePos, inputLengthFrames);
			writePos += inputLengthFrames;
		} else {
			if (capacity > 0) {
				System.arraycopy(input[0], 0, blockZero[0], writePos, capacity);
				System.arraycopy(input[1], 0, blockZero[1], writePos, capacity);
			}
			// With blockSize 2048, writePos 2000 and 100 frames, 48 go into the current block and
			// 52 to the start of the other. The rest must fit in one block, so inputLengthFrames
			// may be at most capacity + blockSize.
			readIndex = writeIndex++;
			if (writeIndex >= history.length) {
				writeIndex = 0;
			}
			int ofs = capacity;
			blockZero = history[writeIndex];
			writePos = 0;
			int remainder = inputLengthFrames - capacity;
			System.arraycopy(input[0], ofs, blockZero[0], 0, remainder);
			System.arraycopy(input[1], ofs, blockZero[1], 0, remainder);
			writePos += remainder;
		}
	}

	/** Takes the block that filled last into the band levels and returns it. */
	public float[][] releaseFrame() {
		// Call this only when isReady, because readIndex -1 is out of range. The returned array is
		// the live history block, which pushBlock writes again once the other block fills.
		float[][] buffers = history[readIndex];
		readIndex = -1;
		leftState.readInto(buffers[0]);
		rightState.readInto(buffers[1]);

		if (tailsEnabled) {
			((SmoothedRingBuffer)leftTail).restore(((SmoothedRingBuffer)leftTail).getData(), leftState.position());
			((SmoothedRingBuffer)rightTail).restore(((SmoothedRingBuffer)rightTail).getData(), rightState.position());
			leftTail.advance();
			rightTail.advance();
		}
		return buffers;
	}

	public int getStateLength() {
		return leftState.size();
	}

	public void updateStates(int count) {
		// State and tail updates write the same cached arrays for a given count, using divisors
		// 512 and 384.
		loadFromState(leftState, cachedArray(leftCache, count), 512f);
		loadFromState(rightState, cachedArray(rightCache, count), 512f);
	}

	/**
	 * Only the read and write positions are reset. Block contents and cached levels are kept;
	 * clearCaches zeroes the cached levels.
	 */
	public void reset() {
		readIndex = -1;
		writeIndex = 0;
		writePos = 0;
	}

	/**
	 * Requires tailsEnabled, because the tail buffers are only allocated then.
	 */
	public void updateTails(int count) {
		loadFromState(leftTail, cachedArray(leftCache, count), 384f);
		loadFromState(rightTail, cachedArray(rightCache, count), 384f);
	}

	private float[] cachedArray(SparseArray<float[]> cache, int length) {
		float[] buf = cache.get(length);
		if (buf == null) {
			buf = new float[length];
			cache.put(length, buf);
		}
		return buf;
	}

	/*
		Load levels from a RingBuffer state into the destination array, copying directly
		when the lengths match and interpolating linearly when they differ. Each value is
		held as a peak and otherwise decays by decayFactor.
	*/
	private void loadFromState(RingBuffer state, float[] array, float overallGain) {
		int len = array.length;
		int bufIndex;
		int last = state.size() - 1;
		int lastH = len - 1;
		if (last == lastH) {
			for (bufIndex = 0; bufIndex < len; bufIndex++) {
				float sample = state.sampleAt(bufIndex);
				sample /= overallGain;
				if (sample > 1f) {
					sample = 1f;
				}
				if (sample >= 1e-05f && sample > array[bufIndex]) {
					array[bufIndex] = sample;
				} else {
					if (array[bufIndex] > 0f) {
						array[bufIndex] *= decayFactor;
						if (array[bufIndex] < 1e-05f) {
							array[bufIndex] = 0;
						}
					}
				}
			}
		} else {
			float progress;
			int lowIndex;
			for (bufIndex = 0; bufIndex < len; bufIndex++) {
				// Maps the array range onto the state range. With state size 33 and array length
				// 65, index 3 gives 1.5, halfway between state values 1 and 2.
				progress = (float)bufIndex * last / lastH;
				lowIndex = (int)progress;
				float amount = (float)lowIndex;
				float sample = progress > amount
						? lowIndex >= last
						? state.sampleAt(lowIndex)
						: lerp(
								state.sampleAt(lowIndex),
								state.sampleAt(lowIndex + 1),
								progress - amount)
						: state.sampleAt(lowIndex);
				sample /= overallGain;
				if (sample > 1f) {
					sample = 1f;
				}
				// Peak hold: a louder sample replaces the stored level. Otherwise the level decays
				// and snaps to 0 below 1e-05.
				if (sample >= 1e-05f && sample > array[bufIndex]) {
					array[bufIndex] = sample;
				} else {
					if (array[bufIndex] > 0f) {
						array[bufIndex] *= decayFactor;
						if (array[bufIndex] < 1e-05f) {
							array[bufIndex] = 0f;
						}
					}
				}
			}
		}
	}

	public int[] getIndexTable(int count) {
		// Each table is built once per count and kept, so later state changes don't alter a table
		// already cached.
		int[] buf = indexCache.get(count);
		if (buf == null) {
			buf = new int[count];
			fillIndexTable(buf);
			indexCache.put(count, buf);
		}
		return buf;
	}

	public float[] getCache(int category, int count) {
		// Category 0 selects the left cache, and any other value selects the right.
		return cachedArray(category == 0 ? leftCache : rightCache, count);
	}

	private void fillIndexTable(int[] buf) {
		SmoothedRingBuffer buffer = (SmoothedRingBuffer)leftState;
		int len = buffer.size();
		int last = len - 1;
		int lenH = buf.length;
		int lastH = lenH - 1;
		int bufIndex;
		float progress;
		float inc = (float)len / lenH;
		float step = inc * .5f;
		float scalingFactor = (float)len - inc;

		for (bufIndex = 0; bufIndex < lenH; bufIndex++) {
			// Positions before rounding run from inc/2 to len - inc/2. For len 32 and 8 entries,
			// inc is 4, the first position is 2 and the last is 28 + 2 = 30.
			progress = (bufIndex * scalingFactor / lastH) + step;
			int index = (int)(progress + .5f);
			if (index > last) {
				index = last;
			}
			buf[bufIndex] = (int)(buffer.valueAt(index) + .5f);
		}
	}

	static float lerp(float x, float y, double ratio) {
		return (float)((1f - ratio) * x + ratio * y);
	}

	public boolean isReady() {
		return readIndex >= 0;
	}

	private void clearArray(float[] buf) {
		int len = buf.length;
		for (int i = 0; i < len; i++) {
			buf[i] = 0f;
		}
	}

	public void clearCaches(int count) {
		clearArray(cachedArray(leftCache, count));
		clearArray(cachedArray(rightCache, count));
	}

}
