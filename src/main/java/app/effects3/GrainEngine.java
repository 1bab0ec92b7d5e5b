package app.effects3;

import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import sampler.AudioEncoder;

// Pitch shifter working on a circular delay buffer, switching between
// two crossfaded read positions.
public class GrainEngine {


	private int sampleRate = 0;
	private int spread;
	private int offset;
	
	private float[][] buffers;
	
	// How much feedback is applied to the incoming signal
	private float feedback = 0f;
	private boolean forward;
	
	// Current total of the read position
	private float readFraction;
	// Table of rounded (and wrapped) read positions
	private int readIndex1, readIndex2, readIndex3, readIndex4;
	// Write index is used also to calculate read index
	private int writeIndex;
	
	// The number of the grains we do before fading out playback and moving to crossfade
	private int grainCount;
	private int grainRemaining;
	
	// Which read position the next switch moves
	private boolean ping;
	
	// The two levels
	private float gainA, gainB;
	
	// Remaining steps of the current crossfade
	private int crossfadeCount;

	// Circular buffer length
	private int bufferLength;
	
	// Gain tables based on cosine and sine from 0 to pi/2
	private static int tableSize;
	private float[] gainTableA;
	private float[] gainTableB;
	private static float[] cosTable;
	private static float[] sinTable;

	// Current pitch shift in semitones
	private int pitchSemitones = 0;
	private float pitchDeviation; // relative to 1
	
	// Last parameter value
	private int lastParam = -128;

	// Delay spread in ms; 50 unless the constructor is given a spread factor
	private int spreadMs = 50;

	// Pitch ratio that start applies, and the gain (ratio) that process follows
	public float pitchRatio = 1f;
	public float gain = 1f;
	private float appliedGain = 1f;
	/**
	 * -1 matches no length, so the first init always builds the tables.
	 */
	private static int cachedTableKey = -1;
	// Sample rate the tables were last built for
	private static int cachedTableRate = -1;
	
	// Twelfth root of two, one semitone
	private final static float semitoneRatio = (float)Math.pow(2.0, 1.0 / 12.0);
	
	/**
	 * Tables are static and shared by all instances, hence synchronized. The key is the length
	 * together with the sample rate, so a call with another sample rate rebuilds the tables.
	 */
	private static synchronized void buildTables(int toneLengthMs, int sampleFreq) {
		// Precalc and re-used, unless the size changes
		if (toneLengthMs == GrainEngine.cachedTableKey && sampleFreq == GrainEngine.cachedTableRate) {
			return;
		}
		
		GrainEngine.cachedTableKey = toneLengthMs;
		GrainEngine.cachedTableRate = sampleFreq;
		// 25 ms at 48000 Hz gives 1200 entries.
		int newTableSize = ((toneLengthMs * sampleFreq) / 1000);
		float toneRads, t, gC, gS;

		float[] newGainTableA = new float[newTableSize];
		float[] newGainTableB = new float[newTableSize];
		
		// Half a turn, sliced down to a quarter wave over the table
		toneRads = 3.1415927f;
		
		// Precalc the cosine and sine for the gains
		for (int i = 0; i < newTableSize; i++) {
			// t runs from 0 to just under pi/2, so cos and sin squared always sum to 1, giving an
			// equal-power crossfade.
			t = (i * toneRads) / (newTableSize * 2f);
			gC = (float)StrictMath.cos(t);
			newGainTableA[i] = gC;
			gS = (float)StrictMath.sin(t);
			newGainTableB[i] = gS;
		}
		
		// Each instance picks these up into gainTableA and gainTableB only when a crossfade
		// starts.
		GrainEngine.cosTable = newGainTableA;
		GrainEngine.sinTable = newGainTableB;
		GrainEngine.tableSize = newTableSize;
	}
	

	private void resetIndices() {
		int wrapperIndex;

		// First write at 0
		this.writeIndex = 0;
		
		// First read and crossfade at 0
		this.readIndex3 = 0;
		this.readIndex4 = 0;
		
		// Direction forward, read from offset, otherwise read near the end
		if (this.forward) {
			// Forward reads start offset ahead of the write index, which in circular terms is
			// bufferLength - offset = spread samples behind it.
			wrapperIndex = 0 + offset;
			this.readIndex1 = wrapperIndex;
		}
		else {
			// Reverse reads start near the end so readIndex2, one further on, stays inside the
			// buffer at bufferLength - 1.
			wrapperIndex = 0 + this.bufferLength - 2;
			this.readIndex1 = wrapperIndex;
		}
		
		wrapperIndex += 1;
		this.readIndex2 = wrapperIndex;
	}


	public String formatValue(int paramValue) {
		return this.formatPitch(paramValue);
	}

	public String formatPitch(int paramValue) {
		return (NumberFormats.formatSigned(semitonesFromParam(paramValue)));
	}

	
	public GrainEngine() {
	}

	/**
	 * Each step of the spread factor adds 25 ms of delay spread: 2 gives the usual 50 ms.
	 */
	public GrainEngine(int spreadFactor) {
		this.spreadMs = 25 * spreadFactor;
	}

	public void init(AudioEncoder inEnc, EffectBase.ArrayFactory buffFact) {
		this.setup(inEnc.getOutputRate(), inEnc.getChannels(), inEnc.getFrameSize(), buffFact);
	}

	/**
	 * Stereo, with buffers from the first factory.
	 */
	public void configure(int sampleRate, EffectBase.ArrayFactory... buffFacts) {
		this.setup(sampleRate, 2, 0, buffFacts[0]);
	}

	/**
	 * Stereo, with buffers of its own.
	 */
	public void init(int sampleRate) {
		this.setup(sampleRate, 2, 0, new EffectBase.ArrayFactory() {
			@Override
			public float[][] createArray(int channels, int length) {
				return new float[channels][length];
			}
		});
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Sets up stereo buffers for the rate given to setSampleRate and applies pitchRatio.
	 */
	public void start() {
		this.init(this.sampleRate);
		this.setRatio(this.pitchRatio);
	}

	/**
	 * Samples between writing and reading, the spread.
	 */
	public int getLatency() {
		return this.spread;
	}

	private void setup(int sampleRate, int channels, int frameSize, EffectBase.ArrayFactory buffFact) {
		// First set up sample rate
		this.sampleRate = sampleRate;

		this.feedback = 0f;
		this.offset = frameSize;

		this.forward = true;
		this.readFraction = 0f;
		this.ping = true;
		this.gainA = 1f;
		this.gainB = 0f;
		
		// Circular buffer length = spread plus frame size
		// The desired delay length in samples
		int spreadSamples = this.spreadMs;
		// 50 ms of delay: 2400 samples at 48000 Hz.
		int echoLengthSamples = (spreadSamples * sampleRate) / 1000;
		
		this.spread = echoLengthSamples;
		this.bufferLength = this.offset + echoLengthSamples;
		
		// Obtain filter buffers from the factory
		this.buffers = buffFact.createArray(channels, this.bufferLength);
		
		// Must follow setting forward and bufferLength, which resetIndices reads.
		this.resetIndices();
		
		// Crossfade tables of 25ms
		GrainEngine.buildTables(25, this.sampleRate);
	}
	

	int semitonesFromParam(final int param) {
		// The cast truncates before the -12 offset: 0 gives -12, 50 gives 0, 100 gives +12, and 30
		// gives 7.2, so 7, so -5.
		int value = (int)((param / 100f) * 24);
		
		// Don't lose the sign
		value -= 12;
		return value;
	}
	
	
	public void process(float[][] in, float[][] out, int channelSize) {
		// A changed gain is a new pitch ratio
		if (this.gain != this.appliedGain) {
			this.appliedGain = this.gain;
			this.setRatio(this.gain);
		}
		// Do granulation
		float[][] buffers = this.buffers;
		float[] a1Table = GrainEngine.cosTable;
		float[] a2Table = GrainEngine.sinTable;
		
		// Config
		float feedback = this.feedback;
		
		// State
		int writeIndex = this.writeIndex;
		int bufferLength = this.bufferLength;
		int offset = this.offset;
		int grainCount = this.grainCount;
		
		float readFraction = this.readFraction;
		int readIndex1 = this.readIndex1;
		int readIndex2 = this.readIndex2;
		int readIndex3 = this.readIndex3;
		int readIndex4 = this.readIndex4;
		
		float[] gainTableA = this.gainTableA;
		float[] gainTableB = this.gainTableB;
		float gainA = this.gainA;
		float gainB = this.gainB;
		
		int grainRemaining = this.grainRemaining;
		int crossfadeRemaining = this.crossfadeCount;
		boolean forward = this.forward;
		
		boolean ping = this.ping;
		
		int channels = in.length;

		float sample;
		float pitched;
		float wetSum, wetLsb, wetMsb;
		int index1, index2, index3, index4, newIndex, wrapperIndex;
		float readFraction1, readFraction2, readFraction3, readFraction4;
		float feedFraction;

		float[] buf;
		
		for (int ix = 0; ix < channelSize; ix++) {
			// This is ready for left and right and maybe more
			for (int c = 0; c < channels; c++) {
				// 0.7 leaves headroom before the clip below.
				sample = (in[c][ix]) * 0.7f;
				
				// Send input in to delay engine and retrieve portions
				buf = buffers[c];
				
				index1 = readIndex1;
				index2 = readIndex2;
				index3 = readIndex3;
				index4 = readIndex4;
				
				// Interpolate between neighbouring read positions
				if (forward) {
					readFraction2 = readFraction;
					readFraction1 = 1f - readFraction2;
					// Linear interpolation between two neighbouring samples weighted by
					// readFraction.
					pitched = (buf[index1] * readFraction1) + (buf[index2] * readFraction2);
					readFraction4 = readFraction;
					readFraction3 = 1f - readFraction4;
					wetLsb = (buf[index4] * readFraction4) + (buf[index3] * readFraction3);
				}
				else {
					readFraction1 = readFraction;
					readFraction3 = readFraction;
					readFraction2 = 1f - readFraction1;
					readFraction4 = 1f - readFraction3;
					pitched = (buf[index2] * readFraction2) + (buf[index1] * readFraction1);
					wetLsb = (buf[index4] * readFraction4) + (buf[index3] * readFraction3);
				}
				
				// Shape sample for fades
				wetMsb = gainA * pitched;
				wetLsb = gainB * wetLsb;
				wetSum = wetMsb + wetLsb;
				
				// Feedback into the delay line
				feedFraction = wetSum * feedback;
				
				// Store input signal with feedback for next time round delay
				buf[writeIndex] = sample + feedFraction;
				
				// Fairly hard clipping
				if (wetSum > 1f) {
					// Clipped to just under full scale rather than to 1.
					wetSum = 0.998f;
				}
				else if (wetSum < -1) {
					wetSum  = -0.998f;
				}
				out[c][ix] = wetSum;
			}
			
			// After processing all channels
			newIndex = (writeIndex + 1) % bufferLength;
			writeIndex = newIndex;
			
			// crossfadeRemaining is 0 until the first switch, so the gain tables, null until then,
			// are never read before a switch sets them.
			if (crossfadeRemaining != 0) {
				// Crossfaded mode, handle here
				crossfadeRemaining--;
				
				// Read backwards from tableSize - 1 to 0; after the ping switch gainA follows sin
				// down to 0 while gainB follows cos up to 1.
				gainA = gainTableA[crossfadeRemaining];
				gainB = gainTableB[crossfadeRemaining];
			}
			
			// Work influenced by playback rate
			readFraction += this.pitchDeviation;
			
			// Note there are two operations involved in this
			// the moving of both ends and
			// the taking away of grain count
			if (forward) {
				// Forward mode raises pitch: each time readFraction reaches 1 the read positions
				// advance two steps instead of one, and readFraction restarts at 0 rather than
				// keeping the remainder.
				newIndex = (readIndex2 + 1) % bufferLength;
				index2 = newIndex;
				newIndex = (readIndex4 + 1) % bufferLength;
				index4 = newIndex;
				
				// That's our new reading position, cause its pitch dependent
				if (readFraction < 1) {
					// In this case we advance the 1 and 3 to what was 2 and 4
					readIndex1 = readIndex2;
					readIndex3 = readIndex4;
					readIndex2 = index2;
					readIndex4 = index4;
				}
				else {
					newIndex = (index2 + 1) % bufferLength;
					readIndex2 = newIndex;
					newIndex = (index4 + 1) % bufferLength;
					readIndex4 = newIndex;
	
					// Not managed the grain yet, tick on
					newIndex = grainRemaining - 1;
					
					// grainRemaining starts at 0, so the first skip triggers a switch.
					if (grainRemaining == 0) {
						// The old switcheroo
						grainRemaining = grainCount;
						crossfadeRemaining = GrainEngine.tableSize;
						
						// Swap ping-pong position
						if (ping) {
							// writeIndex + offset wraps to spread samples of delay, the same
							// distance resetIndices uses.
							wrapperIndex = writeIndex + offset;
							newIndex = (int)wrapperIndex % bufferLength;
							readIndex4 = newIndex;
							readIndex1 = index2;
							readIndex3 = index4;
							gainTableA = a2Table;
							gainTableB = a1Table;
							readFraction = 0f;
							ping = false;
						}
						else {
							wrapperIndex = writeIndex + offset;
							newIndex = (int)wrapperIndex % bufferLength;
							readIndex2 = newIndex;
							readIndex1 = index2;
							readIndex3 = index4;
							gainTableA = a1Table;
							gainTableB = a2Table;
							readFraction = 0f;
							ping = true;
						}
					}
					else {
						grainRemaining = newIndex;
						
						// Move read indices on
						readIndex1 = index2;
						readIndex3 = index4;
						
						readFraction = 0f;
					}
				}
			}
			else {
				// Reverse mode lowers pitch: positions advance one step while readFraction is
				// below 1 and hold still for one frame when it reaches 1.
				if (readFraction < 1) {
					newIndex = (readIndex2 + 1) % bufferLength;
					index2 = newIndex;
					newIndex = (readIndex4 + 1) % bufferLength;
					index4 = newIndex;
					
					readIndex1 = readIndex2;
					readIndex3 = readIndex4;
					
					readIndex2 = index2;
					readIndex4 = index4;
				}
				else {
					// Not managed the grain yet, tick on
					newIndex = grainRemaining - 1;
					
					if (grainRemaining == 0) {
						// The old switcheroo
						grainRemaining = grainCount;
						crossfadeRemaining = GrainEngine.tableSize;
						
						// Swap ping-pong position
						if (ping) {
							wrapperIndex = writeIndex + offset;
							newIndex = (int)wrapperIndex % bufferLength;
							readIndex4 = newIndex;
							gainTableA = a2Table;
							gainTableB = a1Table;
							readFraction = 0f;
							ping = false;
						}
						else {
							wrapperIndex = writeIndex + offset;
							newIndex = (int)wrapperIndex % bufferLength;
							readIndex2 = newIndex;
							gainTableA = a1Table;
							gainTableB = a2Table;
							readFraction = 0f;
							ping = true;
						}
					}
					else {
						grainRemaining = newIndex;
						readFraction = 0f;
					}
				}
			}
		}
	
		this.writeIndex = writeIndex;
		this.readFraction = readFraction;
		this.readIndex1 = readIndex1;
		this.readIndex2 = readIndex2;
		this.readIndex3 = readIndex3;
		this.readIndex4 = readIndex4;

		this.gainTableA = gainTableA;
		this.gainTableB = gainTableB;
		this.gainA = gainA;
		this.gainB = gainB;

		this.grainRemaining = grainRemaining;
		this.crossfadeCount = crossfadeRemaining;
		this.ping = ping;
	}
	

	public void clearBuffers() {
		int bufLen = this.bufferLength;
		float[] b;
		float[][] bufs = this.buffers;
		
		int bufCount = bufs.length;
		
		for (int i = 0; i < bufCount; i++) {
			b = bufs[i];
			for (int ix = 0; ix < bufLen; ix++) {
				b[ix] = 0;
			}
		}
	
		// Buffers are zeroed and indices rewound; grain and crossfade counters keep their values.
		this.resetIndices();
	}

	
	public void setPitch(int param) {
		// To avoid recalculation check first...
		if (param == this.lastParam) {
			return;
		}
		
		// Forward on
		this.lastParam = param;
		
		// Set pitch now param presumed changed
		this.setPitchRatio(this.semitonesFromParam(param));
	}
	

	/**
	 * Sets direction before resetIndices, which reads it. At 48000 Hz with spread 2400 and
	 * tableSize 1200, +12 semitones (ratio about 2) gives grainCount 2400 - (1200 - 2) = 1202; -12
	 * (ratio 0.5) gives 3002.
	 */
	public void setPitchRatio(int semitones) {
		int ix;
		float ratio;
		
		this.pitchSemitones = semitones;
		
		// Zero shift gives ratio 1.
		if (semitones == 0) {
			ratio = 1;
		}
		else {
			ratio = 1;

			// Shift by N semitones
			for (ix = 0; ix < Math.abs(semitones); ix++) {
				// Repeated multiplication by 2^(1/12): +12 gives about 2 and pitchDeviation about
				// 1; -12 gives about 0.5 and pitchDeviation about 0.5.
				if (semitones > 0) {
					ratio *= GrainEngine.semitoneRatio;
				}
				else {
					ratio /= GrainEngine.semitoneRatio;
				}
			}
			
		}
		this.setRatio(ratio);
	}

	/**
	 * Ratios from 0.5 to 2 (an octave down to an octave up). Ratio 1 leaves pitchDeviation 0, so
	 * readFraction never grows and positions advance one step per frame.
	 */
	private void setRatio(float ratio) {
		// Read mode depends on the direction of the shift
		this.forward = (ratio >= 1);
		
		// Reset indices to list back at write position
		this.resetIndices();
		
		// Actual deviation from true
		this.pitchDeviation = Math.abs(ratio - 1);
		
		// Alter the grain count for the new pitch
		this.grainCount = this.spread - (int)((GrainEngine.tableSize * (ratio - 1)) - 2);
	}

	public void setValue(int param) {
		this.setPitch(param);
	}

	/**
	 * Clears the delay line.
	 */
	public void reset() {
		this.clearBuffers();
	}

	/**
	 * Forgets the last parameter.
	 */
	public void resetState() {
		this.resetParam();
	}
	

	public void resetParam() {
		// Forget the last parameter so the next one is applied
		lastParam = -128;
	}
}
