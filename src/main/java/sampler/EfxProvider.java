/*
 * Hosts a fixed registry of audio effects and runs at most one selected effect over each audio
 * block. initialize builds every effect by reflection and numbers it by its registry slot.
 * selectEffect then picks one by that number, and setLevel, the parameter setters and the static
 * setters steer it. processBuffer takes a stereo block, merges in two side buffers when history is
 * enabled, applies the current effect in place and records peaks before and after it. Most calls
 * need initialize to have run first, since the registry, meters and waveform selector are created
 * there.
 */
package sampler;

import app.collections.ObjectList;
import app.delay.DualXDelay;
import app.delay.LfoDelay;
import app.delay.ShortDelay;
import app.delay.SingleXDelay;
import app.delay.StereoDelay;
import app.dsp.BandPassFilter12dB;
import app.dsp.HighPassFilter12dB;
import app.dsp.HighPassFilter24dB;
import app.dsp.LowPassFilter12dB;
import app.dsp.LowPassFilter24dB;
import app.dsp.MoogHighPassFilter24dB;
import app.dsp.MoogLowPassFilter24dB;
import app.dsp.NotchFilter12dB;
import app.effects.AutoPanner;
import app.effects.ChorusFlanger;
import app.effects.EffectBase;
import app.effects.Equalizer1Band;
import app.effects.Equalizer2Band;
import app.effects.GateEffect;
import app.effects.PanVolEffect;
import app.effects.PhaserEffect;
import app.effects.StaticPhaserEffect;
import app.effects.StereoToolEffect;
import app.effects.Tremolo;
import app.effects.TransientShaper;
import app.effects0.Effect0;
import app.effects0.Effect1;
import app.effects0.Effect2;
import app.effects0.Effect3;
import app.effects2.BenderDistortion;
import app.effects2.BitCrusher;
import app.effects2.Overdrive;
import app.effects2.OverdriveII;
import app.effects2.Saturation;
import app.effects2.SoftClipDistortion;
import app.effects2.Waveshaper;
import app.effects3.DualPitchShifter;
import app.effects3.Granulator;
import app.effects3.SinglePitchShifter;
import app.sequencer.EmulatorCore;
import audio.dsp.ChannelBuffer;
import audio.dsp.PeakDetector;
import audio.engine.ParameterHolder;
import audio.filter.WaveformSelector;
import dsp.enhancer.BottomBooster;
import dsp.enhancer.Exciter;
import dsp.enhancer.StereoEnhancer;
import reverb.LargeReverb;
import reverb.RoomReverb;
import vocoder.VocoderPresetA;
import vocoder.VocoderPresetB;
import vocoder.VocoderPresetC;
import vocoder.VocoderPresetD;

public class EfxProvider extends ParameterHolder
{
	/**
	 * Registry size per upgrade tier, -1 until the first provider of that tier is initialized. The
	 * tier passed to initialize indexes this array directly, so only tiers 0, 1 and 2 fit.
	 */
	static int[] instanceCounts = new int[] {-1 , -1, -1};
	
	/**
	 * Effects in registration order. Each effect's index field equals its slot here, which
	 * selectEffect, getEffectName and indexOfEffect all rely on.
	 */
	private ObjectList<EffectBase> effectRegistry;
	/**
	 * Labels copied from the registry once initialize has added every effect.
	 */
	private String[] effectNames;
	/**
	 * Both side buffers exist only when initialize gets history true, so any call that touches
	 * them needs that setting.
	 */
	private ChannelBuffer inputBuffer;
	private ChannelBuffer historyBuffer;
	private boolean hasHistory;
	
	private EffectBase currentEffect;
	/**
	 * -1 means no effect is selected, matching a null currentEffect.
	 */
	private int currentIndex = -1;

	/**
	 * Per-block meters: dryMix reads the signal before the effect, wetMix reads the history input
	 * given to toggle effects, and tailMix reads the result after the effect. All three are zeroed
	 * when nothing runs.
	 */
	public PeakDetector dryMix;
	public PeakDetector wetMix;
	public PeakDetector tailMix;

	boolean muted;

	public boolean paused;

	/**
	 * Time delta pushed into effects that use their table; it is kept here so an effect selected
	 * later can be brought up to date.
	 */
	public float level;
	/**
	 * Shared with every effect through attachTo, and rendered once per block while an effect is
	 * selected.
	 */
	public WaveformSelector staticState;
	
	/**
	 * Builds one effect through its accessible no-argument constructor, tags it, attaches it to
	 * the encoder and the shared waveform selector, seeds its time delta from EmulatorCore.gain,
	 * runs process once and then reset. Any failure, including a reflective one, comes back as a
	 * RuntimeException naming the class, so initialize stops at the first effect that cannot be
	 * built. staticState must exist before this runs.
	 */
	private EffectBase createEffect(Class<? extends EffectBase> proto, AudioEncoder ui, String idTag)
	{
		try
		{
			EffectBase proc = proto.newInstance();
			
			proc.uniqueInstanceId = idTag;
			
			proc.attachTo(ui, this.staticState);
			
			proc.setTimeDelta(EmulatorCore.gain);
			
			proc.process();
			
			proc.reset(); 
			
			return proc;
		}
		catch(Exception e)
		{
			throw new RuntimeException("ERROR: Could not instantiate EfxProcessor " + proto.getSimpleName(), e);
		}
	}
	
	/**
	 * Returns the registry size recorded for tier idx, or -1 if no provider of that tier has been
	 * initialized.
	 */
	public static int getInstanceCount(int idx)
	{
		return instanceCounts[idx];
	}
	
	/**
	 * Built from this object's hashCode in hex, so every effect created by one initialize call
	 * carries the same tag.
	 */
	private String buildTag()
	{
		return "EFXP@" + Integer.toHexString(this.hashCode());
	}

	/**
	 * Indexes 0 and 1 set the primary and secondary values. Index 2 pauses on 1 and resumes on any
	 * other byte. Indexes 3 and 4 send change notices. With no effect selected the call returns
	 * before the switch, so even pause requests and unknown indexes are ignored rather than
	 * thrown.
	 */
	@Override
	public void setParamValue(int effectParamIndex, byte value)
	{
		EffectBase current = this.currentEffect;
		
		if(current == null) return;

		switch(effectParamIndex)
		{
		case 0:
		{
			current.setValue(value);
		}
		break;
		case 1:
		{
			current.setSecondaryValueInternal(value);
		}
		break;
		case 2:
		{
			this.setPaused(value == 1);
		}
		break;
		case 3:
		{
			current.onPrimaryChanged(value);
		}
		break;
		case 4:
		{
			current.onSecondaryChanged(value);
		}
		break;
		default:
		{
			throw new RuntimeException("ERROR: The parameter: " + effectParamIndex + " is not supported for this efxProvider!");
		}
		}
	}

	/**
	 * Unlike setParamValue, this method has no null guard of its own. Indexes 0 to 2 reach helpers
	 * that ignore a missing effect, while 3 and 4 go to the waveform selector whether or not an
	 * effect is selected. A value of 1 means true; any other byte means false.
	 */
	@Override
	public void setStaticParam(int staticParamIndex, byte value)
	{
		switch(staticParamIndex)
		{
		case 0:
		{
			this.setActive(value == 1);
		}
		break;
		case 1:
		{
			this.setFlipped(value == 1);
		}
		break;
		case 2:
		{
			this.setMode(value == 1);
		}
		break;
		case 3:
		{
			this.staticState.selectWaveform(value);
		}
		break;
		case 4:
		{
			staticState.setEnabled(value == 1);
		}
		break;
		default:
		{
			throw new RuntimeException("ERROR: The static parameter: " + staticParamIndex + " is not supported for this efxProvider!");
		}
		}
	}

	/**
	 * Switching to a different index first resets the state of the old effect, while reselecting
	 * the same one keeps it. index must be -1, which clears the selection, or a slot filled by
	 * initialize.
	 */
	public void selectEffect(int index)
	{
		EffectBase prev = this.currentEffect;
		
		if(index != this.currentIndex && prev != null)
		{
			prev.resetState();
		}
		
		this.currentIndex = index;
		
		if(index == -1)
		{
			this.currentEffect = null;
		}
		else
		{
			EffectBase effect = this.effectRegistry.items[index];
			
			this.currentEffect = effect;
			
			// The effect may have been built or last tuned under another level, so it is brought
			// up to the current one before use. For example, level 0.5 against a stored 0.25
			// triggers setTimeDelta(0.5) followed by process.
			if(effect.useTable && (this.level != effect.deltaTime))
			{
				effect.setTimeDelta(this.level);
				
				effect.process();
			}
		}
	}
	
	/**
	 * Processes one block of len frames in place in dry. With history off, dry passes through
	 * untouched while no effect runs or the provider is paused; otherwise the effect writes over
	 * it. With history on, dry is first overwritten from inputBuffer, and historyBuffer is either
	 * mixed into that input or, for effects with hasToggle, handed to the effect as a second
	 * input.
	 */
	public void processBuffer(float[][] dry, int len)
	{
		boolean split = this.hasHistory;
		
		// Called before currentEffect is read, so the block uses whatever selection holds once it
		// returns.
		this.dispatchEvents();
						
		EffectBase current = this.currentEffect;
		
		if(current != null)
		{
			// Rendered even while paused, as long as an effect is selected.
			this.staticState.render(len);
		}
		
		
		
		if(split)
		{
			// Bypass case: history is folded into the input so it is still heard, and the merged
			// input replaces dry.
			if(current == null || this.paused)
			{
				float[][] history = this.historyBuffer.getBuffers();
				
				// When getBuffers yields null, the input is copied on its own.
				if(history != null)
				{
					this.inputBuffer.mixIn(history, len);
				}
				
				this.inputBuffer.readInto(dry, len);
				
				this.dryMix.peakLeft = 0.0f;
				
				this.wetMix.peakLeft = 0.0f;
				
				this.tailMix.peakLeft = 0.0f;
				
				this.dryMix.peakRight = 0.0f;
				
				this.wetMix.peakRight = 0.0f;
				
				this.tailMix.peakRight = 0.0f;
			}
			else 
			{
				float[][] filterInput = this.historyBuffer.getBuffers();
				
				// Toggle effects keep the history separate. The input alone goes to dry, and the
				// history buffers arrive as the effect's second argument, metered by wetMix.
				if(current.hasToggle)
				{
					this.inputBuffer.readInto(dry, len);
					
					this.dryMix.updatePeaks(dry, len);
					
					if(filterInput != null)
					{
						this.wetMix.updatePeaks(filterInput, len);
					}
					else
					{
						this.wetMix.peakLeft = 0.0f;
						
						this.wetMix.peakRight = 0.0f;
					}
					
					current.applyEffect(dry, filterInput, len);
					
					this.tailMix.updatePeaks(dry, len);
				}
				else
				{
					// Other effects get the history mixed into their main input and receive no
					// second input.
					if(filterInput != null)
					{
						this.inputBuffer.mixIn(filterInput, len);
					}
					
					this.inputBuffer.readInto(dry, len);
					
					this.dryMix.updatePeaks(dry, len);
					
					this.wetMix.peakLeft = 0.0f;
					
					this.wetMix.peakRight = 0.0f;
					
					current.applyEffect(dry, null, len);
					
					this.tailMix.updatePeaks(dry, len);
				}
			}
		}
		else
		{
			// Without history nothing is copied, so the block passes through unchanged and the
			// meters read silence.
			if(current == null || this.paused)
			{
				this.dryMix.peakLeft = 0.0f;
				
				this.wetMix.peakLeft = 0.0f;
				
				this.tailMix.peakLeft = 0.0f;
				
				this.dryMix.peakRight = 0.0f;
				
				this.wetMix.peakRight = 0.0f;
				
				this.tailMix.peakRight = 0.0f;
			}
			else
			{
				this.dryMix.updatePeaks(dry, len);
				
				this.wetMix.peakLeft = 0.0f;
				
				this.wetMix.peakRight = 0.0f;
				
				current.applyEffect(dry, null, len);
				
				this.tailMix.updatePeaks(dry, len);
			}
		}
	}
	
	public EffectBase getCurrentEffect()
	{
		return this.currentEffect;
	}
	
	public int getCurrentIndex()
	{
		return this.currentIndex;
	}
	
	public int indexOfEffect(String name)
	{
		if("<none>".equals(name)) return -1;
		
		int res = -1;
		
		for(int i = 0, len = this.effectRegistry.size; i< len; i++)
		{
			EffectBase item = this.effectRegistry.items[i];
			
			if(item.label.equals(name))
			{
				res = item.index;
				
				break;
			}
		}
		
		return res;
	}
	
	public String getEffectName(int index)
	{
		if(index == -1)
		{
			return "<none>";
		}
		
		EffectBase item = this.effectRegistry.items[index];
		
		return item == null ? "<none>" : item.label;
	}
	
	/**
	 * True only when the current effect uses mode 2, the on-off toggle of setMode, and is enabled
	 * at the moment. Modes 0 and 1 report false even when they force the effect on.
	 */
	protected boolean isModeTwoEnabled()
	{
		if(this.currentEffect != null)
		{
			if(this.currentEffect.mode != 2)
			{
				return false;
			}
			
			return this.currentEffect.enabled;
		}
		
		return false;
	}
	
	/**
	 * Reports the selector's nextWaveform result, or 0 before initialize has created the selector.
	 */
	public int getLatency()
	{
		WaveformSelector engine = this.staticState;
		
		return engine == null ? 0 : engine.nextWaveform();
	}
	
	/**
	 * Needs history enabled, since both buffers are created only in that case.
	 */
	public void clearBuffers()
	{
		this.inputBuffer.markReset();

		this.historyBuffer.markReset();
	}

	/**
	 * Builds the provider: parameter storage, optional side buffers, meters, the shared waveform
	 * selector, and then every effect in a fixed order that defines its index. That order is the
	 * numbering used by selectEffect and the parameter calls, so inserting an effect shifts every
	 * later index. 43 effects are always registered, and tier 0 adds four vocoder presets for a
	 * total of 47. upgradeTier must be 0, 1 or 2 to index instanceCounts.
	 */
	public void initialize(AudioEncoder ui, boolean history, int upgradeTier)
	{
		super.allocate(7);
		
		boolean presets = upgradeTier == 0;
		
		this.setMuted(false);
		
		this.hasHistory = history;
		
		if(history)
		{
			this.inputBuffer = new ChannelBuffer(ui);
			this.historyBuffer = new ChannelBuffer(ui);
		}
		
		this.dryMix = new PeakDetector(ui);
		
		this.wetMix = new PeakDetector(ui);
		
		this.tailMix = new PeakDetector(ui);
		
		// Created before any effect, because createEffect hands it to each one through attachTo.
		this.staticState = new WaveformSelector();
		
		this.staticState.configure(ui, null);
		
		this.effectRegistry = new ObjectList<EffectBase>(EffectBase.class, 44);
		
		int curId;
		
		// One tag shared by every effect of this provider.
		String ids = this.buildTag();
		
		{
			curId = this.effectRegistry.add(this.createEffect(Effect0.class, ui, ids));
			
			// Each effect stores its own slot right after it is added. indexOfEffect returns this
			// field, so it must match the slot.
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Effect1.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Effect2.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Effect3.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		curId = this.effectRegistry.add(this.createEffect(StereoToolEffect.class, ui, ids));
		
		this.effectRegistry.items[curId].index = curId;
		
		/* --------------------------------------------- */
		
		{
			// dsp
			
			curId = this.effectRegistry.add(this.createEffect(GateEffect.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(TransientShaper.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		{
			// enhancers

			curId = this.effectRegistry.add(this.createEffect(Exciter.class, ui, ids));

			this.effectRegistry.items[curId].index = curId;

			curId = this.effectRegistry.add(this.createEffect(BottomBooster.class, ui, ids));

			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(StereoEnhancer.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		{
			// distortions
			
			curId = this.effectRegistry.add(this.createEffect(SoftClipDistortion.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Overdrive.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(OverdriveII.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Saturation.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(BitCrusher.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Waveshaper.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(BenderDistortion.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		{
			// Delays/reverbs
			
			curId = this.effectRegistry.add(this.createEffect(StereoDelay.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(SingleXDelay.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(DualXDelay.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(LfoDelay.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(RoomReverb.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(LargeReverb.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(ShortDelay.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		{
			// LFOs / Panners
			
			curId = this.effectRegistry.add(this.createEffect(Tremolo.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(AutoPanner.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(ChorusFlanger.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(PhaserEffect.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(StaticPhaserEffect.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		/* --------------------------------------------- */
		
		{
			// Filters
			
			curId = this.effectRegistry.add(this.createEffect(LowPassFilter12dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(HighPassFilter12dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(LowPassFilter24dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(HighPassFilter24dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(BandPassFilter12dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(NotchFilter12dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(MoogLowPassFilter24dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(MoogHighPassFilter24dB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Equalizer1Band.class, ui, ids));

			this.effectRegistry.items[curId].index = curId;

			curId = this.effectRegistry.add(this.createEffect(Equalizer2Band.class, ui, ids));

			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		{
			// granulators / pitch shifting
			
			curId = this.effectRegistry.add(this.createEffect(SinglePitchShifter.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(DualPitchShifter.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(Granulator.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		{
			// Panning & Volume
			
			curId = this.effectRegistry.add(this.createEffect(PanVolEffect.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		if(presets)
		{
			// Vocoder Presets
			
			curId = this.effectRegistry.add(this.createEffect(VocoderPresetA.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(VocoderPresetB.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(VocoderPresetC.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
			
			curId = this.effectRegistry.add(this.createEffect(VocoderPresetD.class, ui, ids));
			
			this.effectRegistry.items[curId].index = curId;
		}
		
		/* --------------------------------------------- */
		
		this.effectNames = new String[this.effectRegistry.size];
		
		for(int i = 0, len = this.effectRegistry.size; i < len; i++)
		{
			this.effectNames[i] = this.effectRegistry.items[i].label;
		}
		
		// Only the first provider of each tier records its count; later ones leave it unchanged.
		if(EfxProvider.instanceCounts[upgradeTier] == -1)
		{
			EfxProvider.instanceCounts[upgradeTier] = this.effectRegistry.size;
		}
	}
	
	public boolean hasEffect()
	{
		return this.currentEffect != null;
	}
	
	/**
	 * Both mix calls add into the side buffers and need history enabled. processBuffer reads them
	 * on its next block.
	 */
	public void setInputBuffer(float[][] buffs, int len)
	{
		this.inputBuffer.mixIn(buffs, len);
	}
	
	public void setHistoryBuffer(float[][] buffs, int len)
	{
		this.historyBuffer.mixIn(buffs, len);
	}

	/**
	 * Forwards to notifyProcessor on the current effect; does nothing when no effect is selected.
	 */
	public void resetEffect()
	{
		EffectBase current = this.currentEffect;
		
		if(current != null)
		{
			current.notifyProcessor();
		}
	}

	/**
	 * The level is always stored, but only the current effect is updated at once, and only if it
	 * uses its table. Other effects catch up in selectEffect or setActive.
	 */
	public void setLevel(float val)
	{
		this.level = val;
		
		EffectBase current = this.currentEffect;

		if(current != null)
		{
			if(current.useTable && val != current.deltaTime)
			{
				current.setTimeDelta(val);
				
				current.process();
			}
		}
	}

	/**
	 * State is reset only on the step from running to paused with an effect selected. Resuming
	 * only clears the flag, so processing restarts from that reset state.
	 */
	protected void setPaused(boolean pause)
	{
		EffectBase current = this.currentEffect;
		
		if(pause && !this.paused && current != null)
		{
			current.resetState();
		}
		
		this.paused = pause;
	}

	public void setMuted(boolean mute)
	{
		this.muted = mute;
	}

	/**
	 * Only stereo effects take the flag. Returns the flag applied, or false when no stereo effect
	 * is selected.
	 */
	protected boolean setFlipped(boolean flip)
	{
		EffectBase current = this.currentEffect;
		
		if(current == null) return false;
		
		if(current.isStereo)
		{
			current.setStereo(flip);
			
			return flip;
		}
		
		return false;
	}

	/**
	 * The effect's mode decides whether val matters: only mode 2 follows it, modes 0 and 1
	 * override it, and other modes leave the effect as it is.
	 */
	protected void setMode(boolean val)
	{
		EffectBase current =  this.currentEffect;
		
		if(current == null) return;
		
		switch(current.mode)
		{
		case 0:
		{
			// always off

			current.setEnabled(false);
		}
		break;
		case 1:
		{
			// Simple, always on condition

			current.setEnabled(true);
		}
		break;
		case 2:
		{
			// on-off toggle
			current.setEnabled(val);
		}
		break;
		default:
		{

		}
		break;
		}
	}

	/**
	 * Same index layout as setParamValue, but routed to the update and set methods. Ignored while
	 * no effect is selected.
	 */
	public void setParam(int paramId, byte value)
	{
		EffectBase current = this.currentEffect;
		
		if(current == null) return;
		
		// Index 2 shares setPaused with setParamValue, so both paths pause the same way.
		switch(paramId)
		{
		case 0:
		{
			current.updateParameter(value);
		}
		break;
		case 1:
		{
			current.updateSecondaryParameter(value);
		}
		break;
		case 2:
		{
			this.setPaused(value == 1);
		}
		break;
		case 3:
		{
			current.setPrimaryValue(value);
		}
		break;
		case 4:
		{
			current.setSecondaryValue(value);
		}
		break;
		default:
		{
			throw new RuntimeException("ERROR: The parameter: " + paramId + " is not supported for this efxProvider!");
		}
		}
	}

	/**
	 * Applies only to effects with hasDefaultValue. Turning on while the level differs from the
	 * effect's delta retunes it with setTimeDelta and process; otherwise the effect is reset if
	 * its table state actually flipped. For example, off to on with the level already equal
	 * resets, on to on does nothing, and on to off resets. Returns value, or false when the effect
	 * does not qualify.
	 */
	protected boolean setActive(boolean value)
	{
		EffectBase current = this.currentEffect;
		
		if(current == null) return false;

		if(current.hasDefaultValue)
		{
			boolean previousState = current.useTable;

			current.setUseTable(value);

			if(value && this.level != current.deltaTime)
			{
				current.setTimeDelta(this.level);
				
				current.process();
			}
			else if(value != previousState) // reset only when the state changed
			{
				current.reset();
			}
			
			return value;
		}
		
		return false;
	}

	/**
	 * Readback of the static settings. Index 1 reports the effect's hasGain, and index 3 casts the
	 * selector index to a byte, so an index of 200 reads back as -56.
	 */
	@Override
	public byte getStaticValue(int staticParamIndex)
	{
		EffectBase current;
		
		switch(staticParamIndex)
		{
		case 0:
		{
			current = this.currentEffect;
			
			if(current == null) return 0;
			
			return (byte)(current.useTable ? 1 : 0);
		}
		case 1:
		{
			current = this.currentEffect;
			
			if(current == null) return 0;

			return (byte)(current.hasGain ? 1 : 0);
		}
		case 2:
		{
			return (byte)(this.isModeTwoEnabled() ? 1 : 0);
		}
		case 3:
		{
			return (byte)this.staticState.index;
		}
		case 4:
		{
			return (byte)(this.staticState.enabled ? 1 : 0);
		}
		default:
		{
			throw new RuntimeException("ERROR: The static parameter: " + staticParamIndex + " is not supported for this efxProvider!");
		}
		}
	}

	/**
	 * Readback using setParamValue's indexes, except that 3 and 4 report the effect's maximum and
	 * default values. With no effect selected, every index returns 0, including 2 and unknown
	 * ones. Results are cast to a byte, so a getter returning 130 gives -126.
	 */
	@Override
	public byte getParamValue(int effectParamIndex)
	{
		EffectBase current = this.currentEffect;
		
		if(current == null) return 0;
		
		int val;
		
		switch(effectParamIndex)
		{
		case 0:
		{
			val = current.getPrimaryValue();
		}
		break;
		case 1:
		{
			val = current.getSecondaryValue();
		}
		break;
		case 2:
		{
			val = (byte)(this.paused ? 1 : 0);
		}
		break;
		case 3:
		{
			val = current.getMaxValue();
		}
		break;
		case 4:
		{
			val = current.getDefaultValue();
		}
		break;
		default:
		{
			throw new RuntimeException("ERROR: The parameter: " + effectParamIndex + " is not supported for this efxProvider!");
		}
		}
		
		return (byte)val;
	}
}
