package synth;

import app.dsp.Equalizer;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import java.util.Random;
import synth.Oscillator.Modulation;
import sampler.AudioEncoder;
import sampler.PitchUtil;

/**
 * Noise voice that either reads a shared, pre-generated noise table (buffered mode) or draws fresh
 * random values and runs them through a single-pole filter.
 */
class NoiseSynthVoice extends OscillatorVoice  {
	
	/**
	 * Shared by all instances and sized from the output rate of the first reset; voices reset
	 * later at another rate reuse the same table.
	 */
	private static volatile float[] sharedNoise;
	private static int noiseOffset;
	/** Mask on the sample index used for gain updates. */
	private final static int maskBits = Source.MASK;

	/** Random source for unbuffered noise. */
	private final static Random noiseSource 
		= new Random(System.currentTimeMillis());
	/** Filter for single pole operation. */
	Equalizer noiseFilter;
	/** Frequency passed to the filter on reset. */
	public final static float filterFrequency 
		= PitchUtil.octaveNoteToFrequency(6, 0);
	/** Positioning in the buffer of samples. */
	private int noiseIndex;
	/** If the shared noise buffer is used. */
	private boolean buffered;
	/** Input modulation states. */
	protected Modulation[] voiceStates;

	/** Variations of this voice. */
	private boolean looping;
	
	/**
	 * Constructor.
	 * @param looping Variant that sets the filter cutoff on reset and the
	 *                filter frequency from the level.
	 */
	public NoiseSynthVoice(boolean looping){
		super(false);
		this.looping = looping;
		
		// Single pole filter.
		this.noiseFilter = new Equalizer();
		this.noiseFilter.setMode(1);
	}

	/** 
	 * Reset the noise.
	 * @param sampleRateIn Audio encoder
	 * @param mods Modulation sources
	 */
	@Override
	public void reset(
			AudioEncoder sampleRateIn, 
			Source[] mods, 
			Modulation[] states,
			WaveformSelector wave){
		
		// Create buffered noise first time in only.
		if(NoiseSynthVoice.sharedNoise == null){
			// The check is repeated under the class lock, so only one thread fills the table.
			synchronized(NoiseSynthVoice.class){
				if(NoiseSynthVoice.sharedNoise == null){
					// A fixed seed makes the table identical on every run.
					Random tableRandom = new Random(1378361479131L);
					
					// Size the fixed buffer.
					int noiseSize = 
							(int) (sampleRateIn.getOutputRate() / Oscillator.MIN_LEVEL);
					// Total length is base + 2 * offset + 200, with offset = 2 * base; a base of
					// 1000 gives an offset of 2000 and a length of 5200.
					NoiseSynthVoice.noiseOffset = 2 * noiseSize;
					noiseSize += NoiseSynthVoice.noiseOffset;
					noiseSize += 100;
					noiseSize += NoiseSynthVoice.noiseOffset;
					noiseSize += 100;
					float[] table = new float[noiseSize];
					
					// Compute the buffer.
					for(int i = 0; i < table.length; i++)
						table[i] 
								= tableRandom.nextFloat() * 2 - 1;
					NoiseSynthVoice.sharedNoise = table;
					
				}
			}
		}
		
		// Get the index into the overlapping buffer.
		this.noiseIndex = 0;
		this.voiceStates = states;
		
		// Wire up the filter.
		noiseFilter.initialize(sampleRateIn, mods, filterFrequency);
		if(this.looping)
			this.noiseFilter.setFrequencyIndex(50);
		noiseFilter.setResonanceIndex(0);
		int sourceCount = mods.length;
		Modulation[] tempStates = new Modulation[sourceCount];
		for(int i = 0; i < sourceCount; i++)
			tempStates[i] = new Modulation();
		// The base voice gets fresh states; the caller's states stay in voiceStates for
		// updateStates to read.
		super.reset(sampleRateIn, mods, tempStates, wave);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setLevel(float levelIn){
		super.setLevel(levelIn);
		if(this.looping)
			this.noiseFilter.setVolume(this.outputLevel);
	}
	
	/**
	 * Set the gain and the filter from it.
	 * @param gain Gain setting
	 */ 
	@Override
	public void setGain(float gain){
		super.setGain(gain);
		
		// Looping voices set the resonance, others the cutoff.
		if(this.looping)
			this.noiseFilter.setResonanceIndex((int) (gainLinear * 100));
		else
			this.noiseFilter.setFrequencyIndex((int) (gainLinear * 100));
	}

	/** {@inheritDoc} */
	@Override
	public void renderVoice(
			float[] out, 
			float[] auxIn, float auxLevel, float auxDepth,
			float[] mainIn, float mainLevel, float mainDepth,
			int nFrames){
		
		// Load the input sources.
		Source[] mods = this.sources;
		Modulation[] states = this.modulators;
		
		// Are inputs enabled?
		boolean updated = this.buffered;
		boolean auxEnabled 
			= auxIn != null;
		boolean mainEnabled
			= mainIn != null;
		// While any input is present, the level is recomputed on every sample.
		boolean lfoMode
			= auxEnabled || mainEnabled;
	
		// Prefetch variables
		Equalizer rF = this.noiseFilter;
		boolean updatedGain = this.dirty;
		boolean notStarted = this.dirty3;
		float offset = this.startPhase;
		float ratio = this.pitchRatio;
		float endOffset = 0;
		float endIncrement = 1;
		int bufferOffset = 0;
		int bufferSize = 100;
		float[] sharedNoise = null;
		
		// Load constants if a buffered source is selected.
		if(updated){
			endOffset = this.endPhase;
			endIncrement = this.ampRatio;
			bufferOffset = this.noiseIndex;
			sharedNoise = NoiseSynthVoice.sharedNoise;
			bufferSize = sharedNoise.length;
		}
		
		// Prefetch constants.
		final int mask = NoiseSynthVoice.maskBits;
		
		// Composite samples.
		for(int s = 0; s < nFrames; s++){
			boolean advance;
			
			// Compute gain on masked samples, and always while inputs
			// are present or the gain is dirty.
			if(0 == (s & mask)
					&& this.computeGain(s, mods, states)
					|| lfoMode
					|| updatedGain){
				ratio = this.computePhaseStep(
						s, 0 == (s & mask), mods, states,
						auxEnabled, auxIn, auxDepth, auxLevel,
						mainEnabled, mainIn, mainDepth, mainLevel);
				
				// On start the offset is loaded and not advanced
				// this sample.
				if(notStarted){
					offset = this.initialPhase;
					endOffset = offset;
					advance = false;
					notStarted = false;
				}
				else
					advance = true;
				
				// If buffered selected, update based on updated
				// ratios and gains.
				if(updated){
					endIncrement = this.ampRatio;
					bufferOffset 
						= (int) (gainLinear * 15) * (noiseOffset / 15);
					// The dirty flag stays set only while inputs are present.
					updatedGain = lfoMode;
				}
				else{
					updatedGain = lfoMode;
					bufferOffset = 0;
				}
			}
			else
				advance = true;
			
			// End increments and wraps on buffers.
			if(updated && advance){
				endOffset += endIncrement;
				// When the end phase wraps at 4096, the read offset restarts at zero and is not
				// advanced for that sample.
				if(endOffset >= 4096){
					endOffset -= 4096;
					advance = false;
					offset = 0;
				}
			}
			
			// Advance the offset and wrap it by the ratio.
			if(advance){
				offset++;
				// The offset wraps when |ratio| * offset reaches 4096, so a ratio of 2 wraps at
				// 2048 and the loop gets shorter as the ratio grows.
				if((ratio < 0 ? -ratio : ratio) * offset >= 4096)
					offset = 0;
			}
			
			// Compute the base.
			float after;
			if(updated){
				int index = (int)offset + bufferOffset;
				// A negative index is clamped to zero, and an index past the end wraps by whole
				// table lengths.
				if(index < 0)
					index = 0;
				else
					while(index >= bufferSize)
						index -= bufferSize;
				
				// Read from the shared buffer.
				after = sharedNoise[index];
			}
			else
				after = noiseSource.nextFloat() * 2 - 1;
			
			out[s] = after;
		}
		
		// Write out prefetched values.
		this.startPhase = offset;
		this.pitchRatio = ratio;
		// Offsets persist only in buffered mode, and only random noise goes through the filter.
		if(updated){
			this.endPhase = endOffset;
			this.noiseIndex = bufferOffset;
		}
		else
			// Filter the random noise.
			rF.process(out, null, null, 0, nFrames);
		
		// Write out prefetched values.
		this.dirty = updatedGain;
		this.dirty3 = notStarted;
	}

	// Updates objects for buffered or random
	// mode, and the filter slots.
	@Override
	public void setHardSync(boolean small){
		// The base voice never runs hard sync here; the flag selects buffered mode instead.
		super.setHardSync(false);
		this.buffered = small;
		// This must follow the assignment above, and reset must already have run so that
		// voiceStates is set.
		this.updateStates();
	}
	
	/** Update out states based on in states and hard sync. */
	public void updateStates(){
		// Get the number of sources.
		final int nSources = this.sources.length;
		
		// Load the state arrays.
		final Modulation[] inStates = this.voiceStates;
		final Equalizer rF = this.noiseFilter;
		
		// For each source, set out state based on the in state and 
		// operation mode.
		for(int s = 0; s < nSources; s++){
			Modulation inState = inStates[s];
			
			// If the input state is scaled, the voice is scaled only
			// in buffered mode and never enabled.
			if(inState.scaled){
				// Scaled inputs are never enabled; they stay scaled only in buffered mode.
				this.modulators[s].enabled = false;
				
				// Buffered mode keeps the scaling.
				if(this.buffered)
					this.modulators[s].scaled = true;
				
				// Everything else is normal.
				else
					this.modulators[s].scaled = false;
			}
			
			// Otherwise, neither enabled nor scaled.
			else{
				this.modulators[s].enabled = false;
				this.modulators[s].scaled = false;	
			}
			
			// Based on the input state.
			switch(inState.index){		
			
			// Index 1.
			case 1:
				// Buffered mode passes the index to the voice; the other modes route the source to
				// a filter slot, and the voice ignores it with -1.
				if(this.buffered){
					this.modulators[s].index = 1;
					rF.enableBand(s);
				}
				
				// Otherwise, the looping filter slot.
				else if(this.looping){
					rF.setBandMode(s, 2);
					this.modulators[s].index = -1;
				}
				
				// Otherwise, the plain filter slot.
				else{
					rF.setBandMode(s, 1);
					this.modulators[s].index = -1;
				}
				
				break;
			
			// Index 2.
			case 2:
				if(this.buffered){
					this.modulators[s].index = 2;
					rF.enableBand(s);
				}
				
				// Otherwise, filter slot 3.
				else if(this.looping){
					// For index 2, both unbuffered variants use filter slot 3.
					rF.setBandMode(s, 3);
					this.modulators[s].index = -1;
				}
				
			    // Otherwise, filter slot 3 as well.
				else{
					rF.setBandMode(s, 3);
					this.modulators[s].index = -1;
				}
				break;
				
			// Other cases zero the non-used parts.
			default:
				// Any other index frees the filter slot, so no stale routing is left behind.
				rF.clearBandMode(s);
				this.modulators[s].index = -1;
				break;

			}
		}
	}

}
