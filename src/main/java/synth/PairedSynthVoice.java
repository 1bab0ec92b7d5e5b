package synth;

import audio.filter.Source;
import audio.filter.WaveformSelector;
import synth.Oscillator.Modulation;
import sampler.AudioEncoder;

/** 
 * A voice that mixes two interpolating oscillators, a low band and a
 * high band.
 */
public class PairedSynthVoice extends OscillatorVoice{
  
	/** Mask on the sample index that selects when gain is updated. */
	private static final int updateMask = Source.MASK;

	/** The low band oscillator. */
	private InterpolatingOscillator lowBand;
	/** The high band oscillator. */
	private InterpolatingOscillator highBand;
	/** Scratch buffer. */
	private float[] scratch;
	/** Modulation states of the low band. */
	protected Oscillator.Modulation[] outStatesA;	
	/** Modulation states of the high band. */
	protected Oscillator.Modulation[] outStatesB;
	/** Input modulation states. */
	protected Oscillator.Modulation[] inStates;	
	/** Envelope for low band. */
	public FastMath envelopeLow = new FastMath();
	/** Envelope for high band. */
	public FastMath envelopeHigh = new FastMath();
	/** If fixed voice. */
	private boolean fixed;
	
	/**
	 * Constructor.
	 * @param fixed If true, hard sync does not change the fine setting
	 */
	public PairedSynthVoice(boolean fixed){
		super(false);
		this.fixed = fixed;
	}
	
	/**
	 * Reset the oscillator.
	 * @param source Encoder
	 * @param mods Modulation slots
	 */
	@Override
	public void reset(
			AudioEncoder source, 
			Source[] mods, 
			Modulation[] outstates, 
			WaveformSelector wave){		

		
		// Set up objects.
		this.inStates = outstates;
		// The base voice gets fresh states of its own, while the caller's states stay in inStates
		// as the input that updateStates reads.
		int nStates = mods.length;
		Modulation[] newStates = new Modulation[nStates];
		for (int i = 0; i < nStates; i++)
			newStates[i] = new Oscillator.Modulation();
		super.reset(source, mods, newStates, wave);
		

		// Set up the two bands.
		outStatesA = new Modulation[nStates];
		for (int i = 0; i < nStates; i++)
			outStatesA[i] = new Modulation();
		outStatesB = new Modulation[nStates];
		for (int i = 0; i < nStates; i++)
			outStatesB[i] = new Modulation();
		lowBand = new InterpolatingOscillator();
		lowBand.reset(source, mods, outStatesA, wave);
		highBand = new InterpolatingOscillator();
		highBand.reset(source, mods, outStatesB, wave);
		// renderVoice writes nFrames samples here, so nFrames must not exceed the encoder's frame
		// size.
		scratch = new float[source.getFrameSize()];
		// This must come last: it calls setLevel and updateStates, which use both bands and every
		// state array created above.
		this.setHardSync(false);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setPitch(float pitchIn, float ratioIn) {
		super.setPitch(pitchIn, ratioIn);
		lowBand.setPitch(pitchIn, ratioIn);
		highBand.setPitch(pitchIn, ratioIn);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setStage(int stageIn){
		this.stage = stageIn;
		highBand.setStage(stageIn);
		lowBand.setStage(stageIn);
	}	
	
	/** {@inheritDoc} */
	@Override
	public void setLevel(float levelIn){
		super.setLevel(levelIn);
		// Each band's level passes through its own envelope, so both are recomputed on every level
		// change.
		this.lowBand.setLevel(envelopeLow.compute(levelIn));
		this.highBand.setLevel(envelopeHigh.compute(levelIn));
	}

	@Override
	public void setFilterEnabled(boolean enabled){
		// The voice's own filter flag always stays false; only the two bands filter.
		this.filterEnabled = false;
		this.highBand.setFilterEnabled(enabled);
		this.lowBand.setFilterEnabled(enabled);
	}
	
	@Override
	public void renderVoice(
			float[] out, 
			float[] auxIn, float auxLevel, float auxDepth,
			float[] mainIn, float mainLevel, float mainDepth,
			int nFrames){
		
		// The high band is rendered into the scratch buffer.
		final float[] bandTwo = scratch;
		// Hard sync is read once, so the whole block renders in one mode.
		final boolean newStart = this.hardSync;
		
		// Render the high band.
		highBand.renderVoice(bandTwo, null, 0, 1, null, 0, 1, nFrames);
		
		// If the sub voice is hard synchronized, pass in the newly computed
		// main voice.  Note that the level doesn't matter since it is just
		// used to detect a zero crossing.
		if(newStart)
			lowBand.renderVoice(
					out, 
					bandTwo, this.gainCurve, auxDepth,
					mainIn, mainLevel, mainDepth, nFrames);
		
		// Else, combine the two oscillators added together.
		else{
			
			// Pre-load variables.
			final Source[] mods = this.sources;
			final Modulation[] states = this.modulators;
			boolean updatedGain = this.dirty;
			float scale = this.gainSquared;
			// out = (low + high * g) / (1 + g) with g = gainSquared, so the weights sum to one; g
			// = 1 gives the plain average, g = 0 only the low band.
			float rootScale = 1 / (1f + scale);

			// Move the sub voice into the buffer.
			lowBand.renderVoice(
					out, 
					null, 0, 1,
					mainIn, mainLevel, mainDepth, nFrames);

			// For each sample, add B * gain.
			final int mask = updateMask;
			for(int s = 0; s < nFrames; s++){
				// Gain is rechecked every mask + 1 samples, and a dirty flag forces one update at
				// the first sample.
				if(0 == (s & mask) && computeGain(s, mods, states)
						|| updatedGain){
					updatedGain = false;
					scale = this.gainSquared;
					rootScale = 1 / (1f + scale);
				}
				out[s] = (out[s] + bandTwo[s] * scale) * rootScale;
			}
			// With nFrames of zero the dirty flag carries over unchanged.
			this.dirty = updatedGain;
		}
	}
	
	@Override
	public void markDirty(){
		super.markDirty();
		this.lowBand.markDirty();
		this.highBand.markDirty();
	}
	
	/** 
	 * Set hard sync and update the dependent settings and states.
	 * 
	 * @param hardSync true for hard sync
	 */
	@Override
	public void setHardSync(boolean hardSync){
		// super.setHardSync must run first, because setLevel and updateStates below read the new
		// hardSync value.
		super.setHardSync(hardSync);
		
		// Update the fine based on hardsync.
		if(!this.fixed)
			this.setFine(hardSync ? 0 : 12);
		
		// Reset the base level.
		this.setLevel(this.baseLevel);
		// The routing must be rebuilt whenever hard sync changes, since the index 1 case depends
		// on it.
		this.updateStates();
	}
	
	/** Update out states based on in states and hard sync. */
	public void updateStates(){
		
		// Get the number of sources.
		final int nSources = this.sources.length;
		
		// Load the state arrays.
		final Modulation[] inStates = this.inStates;
		final Modulation[] stdStates = this.modulators;
		final Modulation[] aStates = this.outStatesA;
		final Modulation[] bStates = this.outStatesB;
		
		// For each source, set out state based on the in state and hard
		// sync event.
		for(int s = 0; s < nSources; s++){
			// inStates needs at least as many entries as there are sources.
			Modulation inState = inStates[s];
			
			// If the input state is scaled, the low band is scaled and not
			// enabled.
			if(inState.scaled){
				aStates[s].enabled = false;
				aStates[s].scaled = true;				
			}
			
			// If the input index is 1 and hard sync is on, the low band is
			// enabled, not scaled.
			else  if(inState.index == 1 && this.hardSync){
				aStates[s].enabled = true;
				aStates[s].scaled = false;
			}
			
			// Otherwise, off.
			else{
				aStates[s].enabled = false;
				aStates[s].scaled = false;	
			}
			
			// The high band is never scaled.
			bStates[s].scaled = false;
			
			// Based on the input state.
			switch(inState.index){
			
			// Index 1: with hard sync nothing listens, otherwise only the
			// main voice does.
			case 1:
				
				// No band listens.
				if(this.hardSync){
					aStates[s].index = -1;
					bStates[s].index = -1;
					stdStates[s].index = -1;
				}
				
				// Otherwise, only the main voice listens.
				else{
					aStates[s].index = -1;
					bStates[s].index = -1;
					stdStates[s].index = 1;
				}
				break;

			// Index 2 is passed on to all three.
			case 2:
				aStates[s].index = 2;
				bStates[s].index = 2;
				stdStates[s].index = 2;
				break;
				
			// Other cases zero the non-used parts.
			default:
				aStates[s].index = -1;
				bStates[s].index = -1;
				stdStates[s].index = -1;
			}
		}
	}
	
	/**
	 * Set the bias of both band envelopes.
	 * @param vibrato Bias value
	 */
	public void setBend(float vibrato){
		envelopeLow.setBias(vibrato);
		// Levels are recomputed from baseLevel so the new bias applies at once, without a new
		// setLevel call.
		lowBand.setLevel(envelopeLow.compute(baseLevel));
		envelopeHigh.setBias(vibrato);
		highBand.setLevel(envelopeHigh.compute(baseLevel));
	}
	
	/**
	 * Set the low band envelope index.
	 * @param bend Index value
	 */
	public void setCoarse(int bend){
		envelopeLow.setIndex(bend);
		lowBand.setLevel(envelopeLow.compute(baseLevel));
	}

	/**
	 * Set the high band envelope index.
	 * @param bend Index value
	 */
	public void setFine(int bend){
		envelopeHigh.setIndex(bend);
		highBand.setLevel(envelopeHigh.compute(baseLevel));
	}
	
	/** 
	 * Set the mode of both band envelopes.
	 * 
	 * @param mode Envelope mode
	 */
	public void setSpread(int mode){
		// No level is recomputed here; the new mode takes effect at the next setLevel, setBend,
		// setCoarse or setFine.
		envelopeLow.setMode(mode);
		envelopeHigh.setMode(mode);
	}
}
