/*
 * Plays a sample through a pool of voices and runs the result through modulation, delay and effect
 * stages, block by block. Parameter bytes arriving through setParamValue and setStaticParam are
 * turned into fields on the shared Voice2 state2 and on helper modules. onFlagEvent starts a voice
 * from that state and can schedule repeated triggers, which render fires at sample offsets inside
 * later blocks. render compacts the pool, renders and mixes the voices, applies modulation and
 * effects, measures peaks, and tracks whether the source is active. initFromConfig must run before
 * any setter, because the setters dereference filterStage, state2, oscBank and the other modules
 * it creates.
 */
package app.audio;

import java.util.Iterator;

import app.audio.util.FastMath;
import app.audio.util.MathTables;
import app.audio.util.NumberFormats;
import app.dsp.FilterModule;
import reverb.Reverb;
import app.effects3.GrainEngine;
import app.envelope.Envelope;
import app.pool.ParamPool;
import audio.dsp.ChannelBuffer;
import audio.dsp.PeakDetector;
import audio.dsp.StereoBalance;
import audio.dsp.StereoReverbCore;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import audio.meter.AudioFormat2;
import sampler.AudioEncoder;
import sampler.EfxProvider;
import sampler.PitchUtil;
import sampler.SampleBuffer;
import sampler.SampleVoice;
import sampler.Voice2;

public class SynthSource extends AudioSourceBase {
	/**
	 * Smallest double greater than Math.PI.
	 */
	public static final double piNext = Math.nextUp(Math.PI);

	// ########################################################
	// # Fast Math Methods #
	// ########################################################
	private static final double scaleBase = Double
			.longBitsToDouble(0x4330000000000000L); // 2^52
	/**
	 * exp multiplies its result by this factor when the integer part of a negative argument is
	 * below -705.
	 */
	private static final double underflowScale = Double
			.longBitsToDouble(0x3C90000000000000L);
	private static final double minNormal = Double
			.longBitsToDouble(0x0010000000000000L); // smallest normal double
	private static final double LN2 = StrictMath.log(2.0); // ln(2)
	/**
	 * exp returns positive infinity for any argument above this bound.
	 */
	private static final double expMax = Double
			.longBitsToDouble(0x40862E42FEFA39EFL); // ln(2^1024)
	/**
	 * exp returns 0 for any argument below this bound.
	 */
	private static final double expMin = Double
			.longBitsToDouble(0xC0874910D52D3051L);
	/**
	 * exp indexes expPosTable by the integer part of a non-negative argument, expNegTable by the
	 * negated integer part of a negative one, and expFracTable by the 1/1024 step offset by 1024,
	 * because that step runs from -1023 to 1023.
	 */
	private static final double[] expPosTable = MathTables.expTable;
	private static final double[] expNegTable = MathTables.expNegTable;
	private static final double[] expFracTable = MathTables.expCoarse;
	private static final double logScale = scaleBase / LN2;
	private static final double maxScale = scaleBase * 1023;
	/**
	 * Derived from logScale.
	 */
	private static final double logBound = Math
			.ceil((StrictMath.log(0.7357588823428847 + LN2) - LN2 - StrictMath.log(LN2))
					* logScale);
	/**
	 * ln indexes logTableA and logTableB by the top 12 mantissa bits (0..4095), and logTableC by
	 * 1074 minus the unbiased exponent.
	 */
	private static final double[] logTableA = MathTables.logTable;
	private static final double[] logTableB = MathTables.reciprocalTable;
	private static final double[] logTableC = MathTables.pow2Table;
	// ########################################################
	public static final int[] paramIdsA = new int[] {27, 2, 9, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26};
	/**
	 * Ids 1 to 6 and 13 are the static parameters backed by dualMode and effectChain. mapB gets 14
	 * - 7 = 7 entries.
	 */
	public static final int[] paramIdsB = new int[] {1, 2, 3, 4, 5, 6, 13};
	public static final int[] mapA = new int[33 - paramIdsA.length];
	public static final int[] mapB = new int[14 - paramIdsB.length];
	/**
	 * Parallel to ratioValues, and both have the same 18 entries as gainTable. formatPitch shows
	 * ratioLabels[gainIndex(i)], and setModulation divides by ratioValues[i].
	 */
	protected static final String[] ratioLabels = {"1/64", "1/32", "1/24",
			"1/16", "1/12", "1/8", "1/6", "3/16", "1/4", "1/3", "3/8", "1/2",
			"3/4", "1/1", "2/1", "4/1", "8/1", "16/1"};
	protected static final float[] ratioValues = {0.015625f, 0.03125f, 0.041666668f,
			0.0625f, 0.083333336f, 0.125f, 0.16666667f, 0.1875f, 0.25f,
			0.33333334f, 0.375f, 0.5f, 0.75f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f};
	/**
	 * Static, so a change through setMasterPercent applies to every instance. 85 gives masterLevel
	 * 0.85.
	 */
	private static int masterPercent = 85;
	private static float masterLevel = masterPercent / 100.0f;
	/**
	 * loGainFromCode divides by this frequency.
	 */
	private final static float refLevel = PitchUtil.octaveNoteToFrequency(5, 0);
	// ########################################################

	private byte coarseGain;
	private FilterModule oscBank;
	private GrainEngine fxChain;
	private Envelope envelope;

	public WaveformSelector filterStage;
	public boolean scaleOn;
	private byte volumeCode;
	public float dampFactor;
	private byte modeCode;
	private byte outMode;
	private byte pitchCode;
	private float currentPitch;
	private boolean keyLocked;
	private byte lockMode;
	private boolean mutedFlag;
	private byte balanceCode;
	public float frameRate;
	private StereoBalance lfo;
	private byte filterCode;
	private ChannelBuffer delayLine;
	private StereoBalance chorus;
	public PeakDetector pan;
	public StereoReverbCore echo;
	private ParamPool<SampleVoice> voices2;
	/**
	 * state2 is the Voice2 that the setters write and that startAt receives. swapStates exchanges
	 * it with altState.
	 */
	public Voice2 state2, altState;

	/**
	 * Taken from encoder.outputSamples and copied into every output channel in blocks with no
	 * voice.
	 */
	private float[] outBuf;
	private byte levelCode;
	private byte scaleCode;
	private byte detuneCode;
	private byte ampCode;
	private byte dampCode;
	private boolean loopFlag;
	private boolean holdFlag;
	private byte channelCode;
	private boolean channelOn; // Indicates if channel is used or not

	/**
	 * Set by updateGains while reversedFlag is on. While it is set, render runs fxChain over the
	 * output.
	 */
	private boolean pending = false;
	/**
	 * Set by finishFade while pending is on. Cleared, with an fxChain reset, by the next render
	 * that finds no voice.
	 */
	private boolean resetPending = false;
	/**
	 * Set when setReversed turns reversal off. The next render that reaches the effect stage
	 * without pending resets fxChain once.
	 */
	private boolean fadeOut = false;
	private boolean sustainOn = false;
	private boolean loopOn = false;
	private boolean gateOn = false;

	// Runtime Values
	float gainMul = 1.0f;
	/* Remaining repeated triggers */
	int countdown = -1;
	float stepGain = 1.0f;
	/* Offset of the next repeated trigger */
	int nextIndex = -1;
	/* Distance between repeated triggers */
	int stepSize = -1;
	boolean stepStereo = false;
	float triggerLevel = 1.0f;
	/**
	 * Raised by render when voices play and cleared once no voice plays and both peaks are 0.
	 */
	boolean activeFlag = false;

	public float volumeLin = 1f;

	boolean reversedFlag = false;
	/**
	 * One entry per ratioValues entry, filled by setModulation and read by setPitchCode while
	 * keyLocked.
	 */
	private final float[] gainTable = new float[18];

	static {
		// Runs once at class load, so the maps are ready before any instance exists.
		fillIndexesExcluding(mapA, paramIdsA, 33);
		fillIndexesExcluding(mapB, paramIdsB, 14);
	}

	/**
	 * Maps a 0..127 index linearly from 1 - masterLevel up to 1. With masterLevel 0.85, index 0
	 * gives 0.15, 64 gives 0.15 + 64/127 * 0.85 ≈ 0.578, and 127 gives 1.0.
	 */
	private static float indexToGain(final int i) {
		final float from = 1.0f - masterLevel;
		return from + i / 127.0f * masterLevel;
	}

	/** Table based approximation of e^x. */
	public static double exp(final double x) {
		if (x >= 0.0) {
			if (x > expMax) {
				return Double.POSITIVE_INFINITY;
			}
			// Splits x into integer part expInt, a 1/1024 step index and a remainder val in [0,
			// 1/1024). The result is the table factors for expInt and index times the fourth-order
			// Taylor polynomial 1 + val + val²/2 + val³/6 + val⁴/24. For x = 2.5: x1024 = 2560,
			// expInt = 2, index = 512, val = 0.
			final int x1024 = (int) (1024.0 * x);
			final int expInt = x1024 >> 10;
			final int index = x1024 - (expInt << 10);
			final double val = x - expInt - index * 0.0009765625;
			return expPosTable[expInt] * (expFracTable[index + 1024]
					* (val * (((0.041666666666666664 * val + 0.16666666666666666) * val + 0.5) * val + 1.0) + 1.0));
		}
		// The negated comparison is also true for NaN.
		if (!(x >= expMin)) {
			// below the range the result is 0, NaN stays NaN
			return !(x < expMin) ? Double.NaN : 0.0;
		}
		// Truncates toward zero, and expInt rounds toward zero too, so index lies in -1023..0. For
		// x = -2.5: x1024 = -2560, expInt = -2, index = -512, val = 0, and the lookup is
		// expNegTable[2] with expFracTable[512].
		final int x1024 = -(int) -(1024.0 * x);
		final int expInt = -(-x1024 >> 10);
		final int index = x1024 - (expInt << 10);
		final double expPart = expInt;
		final double val = x - expPart - index * 0.0009765625;
		final double result = expNegTable[-expInt] * (expFracTable[index + 1024]
				* (val * (((0.041666666666666664 * val + 0.16666666666666666) * val + 0.5) * val + 1.0) + 1.0));
		return !(expPart >= -705.0) ? result * underflowScale : result;
	}

	/**************************************************************************/
	/* */
	/* RUNTIME METHODS */
	/* */
	/**************************************************************************/

	public static void setMasterPercent(final int percent) {
		masterPercent = percent;
		masterLevel = percent / 100.0f;
	}

	public static int getMasterPercent() {
		return masterPercent;
	}

	private void setMutedFlag(final boolean on) {
		// The flag is passed unchanged to filterStage.setEnabled.
		this.mutedFlag = on;
		filterStage.setEnabled(on);
	}

	private void setLockMode(final byte mode) {
		this.lockMode = mode;
		filterStage.setWaveform(mode);
	}

	/**
	 * Set the balance to a position from 0 and 100
	 */
	private void setBalanceCode(final byte b) {
		this.balanceCode = b;
		// Position 50 gives gain 0.5, and 100 gives 1.0.
		filterStage.setGain(b / 100.0f);
	}

	private void setKeyLocked(final boolean on) {
		if (on != keyLocked) {
			keyLocked = on;
			// setPitchCode chooses between gainTable and pitchFromIndex based on keyLocked, so the
			// current code must be re-evaluated whenever the flag changes.
			setPitchCode(pitchCode);
		}
	}

	private void setFilterCode(byte i) {
		this.filterCode = i;
		filterStage.selectWaveform(i);
	}

	/**************************************************************************/
	/* */
	/* PLAY METHODS (plays with SamplePlayers) */
	/* */
	/**************************************************************************/

	private void triggerVoices(final boolean pSyncFlag, final float level,
			final int offset) {
		final SampleVoice v;
		// obtain returns null when the pool has no free voice, and then the trigger is dropped.
		if ((v = voices2.obtain()) != null) {
			v.startAt(state2, pSyncFlag, level, offset);
			if (sustainOn || channelOn && oscBank.modulationEnabled) {
				// The envelope restarts on every trigger while sustain or channel modulation is
				// active, so the modulation follows the newest voice.
				envelope.trigger(state2.getFadeLength());
			}
			if (lockMode != 0) {
				filterStage.reset();
			}
			// Clears any sustain offset left by the previous voice. render recomputes it from the
			// envelope.
			state2.pitchOffset = 0.f;
		}
	}

	/**
	 * Switches the sample and stops all voices.
	 */
	public void setEnvironment(SampleBuffer sample) {
		// The sample is swapped before the voices are recycled. Any RuntimeException thrown while
		// iterating is swallowed.
		state2.sample = sample;
		try {
			Iterator<SampleVoice> iterator = voices2.iterator();
			while (iterator.hasNext()) {
				iterator.next().recycle();
			}
		} catch (RuntimeException r) {
		}
	}

	protected void setOutMode(final byte outMode) {
		this.outMode = outMode;
		// The mode reads as three bits: bit 0 turns the gate on, bit 1 enables oscBank, and bit 2
		// turns the loop on. For example, 5 (binary 101) gives gate on, oscBank off and loop on.
		// Values outside 0..7 are stored but change nothing.
		switch (outMode) {
			case 0 :
				setGateOn(false);
				oscBank.setEnabled(false);
				setLoopOn(false);
				break;
			case 1 :
				setGateOn(true);
				oscBank.setEnabled(false);
				setLoopOn(false);
				break;
			case 2 :
				setGateOn(false);
				oscBank.setEnabled(true);
				setLoopOn(false);
				break;
			case 3 :
				setGateOn(true);
				oscBank.setEnabled(true);
				setLoopOn(false);
				break;
			case 4 :
				setGateOn(false);
				oscBank.setEnabled(false);
				setLoopOn(true);
				break;
			case 5 :
				setGateOn(true);
				oscBank.setEnabled(false);
				setLoopOn(true);
				break;
			case 6 :
				setGateOn(false);
				oscBank.setEnabled(true);
				setLoopOn(true);
				break;
			case 7 :
				setGateOn(true);
				oscBank.setEnabled(true);
				setLoopOn(true);
				break;
			default :
				break;
		}
	}

	/**
	 * @see #pitchFromIndex
	 */
	public void setPitchCode(final byte newCode) {
		pitchCode = newCode;
		final float num;
		// While keyLocked, the code picks a tempo ratio from gainTable. Otherwise pitchFromIndex
		// maps it to a rate.
		num = keyLocked ? gainTable[gainIndex(newCode)]
				: pitchFromIndex(newCode);
		currentPitch = num;
		filterStage.setRate(num);
	}

	protected void setInvert(final boolean on) {
		state2.useFade = on;
	}

	protected void setLoopOn(final boolean on) {
		this.loopOn = on;
		if (!on) {
			// render writes pitchBend only while the loop is on, so without this reset the last
			// bend would remain.
			state2.pitchBend = 0;
		}
	}

	protected void setGateOn(final boolean on) {
		this.gateOn = on;
		state2.useEnvelope = on;
	}

	protected void setSyncFlag(final boolean on) {
		state2.reverse = on;
	}

	protected void setLegato(final boolean on) {
		state2.normalize = on;
	}

	protected void setLoopFlag(final boolean on) {
		// One flag drives the stored field, state2.curved and the envelope's loop.
		loopFlag = on;
		state2.curved = on;
		envelope.loopEnabled = on;
	}

	protected void setHoldFlag(final boolean on) {
		holdFlag = on;
		state2.reversed = on;
		envelope.holdEnabled = on;
	}

	@Override
	public boolean render(final float[][] stereoOut, final int numSamples,
			final long nanos) {
		boolean wasActiveInitially = activeFlag;
		// The pool is compacted before anything iterates it in this block.
		voices2.compact();
		dispatchEvents();
		boolean hasVoices = true;
		// Handle repeated triggers falling into this block
		if (countdown > 0) {
			int i;
			while (true) {
				i = nextIndex;
				if (i >= numSamples || countdown <= 0) {
					break;
				}
				// Each repeat starts a voice at its offset inside this block.
				triggerVoices(stepStereo, triggerLevel, i);
				if (scaleOn) {
					gainMul *= stepGain;
				}
				countdown--;
				nextIndex += stepSize;
			}
			// Unless the repeats ran out, i is the first offset at or past the block end, and the rest carries over. With
			// numSamples 256, nextIndex 100 and stepSize 200, one trigger fires at 100 and
			// nextIndex becomes 300 - 256 = 44 for the next block.
			nextIndex = i - numSamples;
		}
		// filterStage is rendered only when the gate, the loop or an enabled channel filter uses
		// its output.
		if (gateOn || loopOn
				|| channelOn && oscBank.enabled) {
			filterStage.render(numSamples);
			if (loopOn) {
				final Source src = filterStage;
				// Maps the first sample v to v * 0.5 + 0.5, so -1 gives 0 and 1 gives 1. For
				// example, v = 0 with gain 0.5 and pitch 1 gives a pitchBend of 0.5 * 0.5 * 16 =
				// 4.
				final float base = src.buffer[0] * 0.5f + 0.5f;
				state2.pitchBend = base * src.gain * 16.0f * state2.pitch;
			}
		}
		Iterator<SampleVoice> iterator = voices2.iterator();
		if (!iterator.hasNext()) {
			// With no voice, each channel receives outBuf.
			for (float[] outLine : stereoOut) {
				System.arraycopy(outBuf, 0, outLine, 0, numSamples);
			}
			if (resetPending) {
				resetPending = fadeOut = false;
				fxChain.reset();
			}
			hasVoices = false;
		} else {
			// Activation happens at most once per active period, and wasActiveInitially is updated
			// so the effect stage below runs in this block.
			if (!wasActiveInitially && (channelOn || hasPlayingVoice())) {
				activeFlag = true;
				wasActiveInitially = true;
			}
			// Each voice renders into stereoOut as scratch, delayLine accumulates the scaled
			// copies, and readInto writes the mix back. The order of these calls matters.
			delayLine.markReset();
			final byte volume = volumeCode;
			while (iterator.hasNext()) {
				SampleVoice v = iterator.next();
				v.render(stereoOut, numSamples);
				final float gainTarget;
				// The sign of volumeCode chooses which voices are attenuated. Non-negative codes
				// scale non-looping voices by volumeLin, and negative codes scale looping voices.
				// For example, code 50 gives volumeLin ≈ 0.394.
				if (volume >= 0 && v.looping || volume < 0 && !v.looping) {
					gainTarget = gainMul;
				} else {
					gainTarget = volumeLin
						* gainMul;
				}
				delayLine.mixInScaled(stereoOut, numSamples, gainTarget * v.fadeLevel);
			}
			delayLine.readInto(stereoOut, numSamples);
		}
		// A source that never became active and has no voice skips fxChain, modulation, chorus and
		// effectChain, and only the EfxProvider list processes the block.
		if (!hasVoices && !wasActiveInitially) {
			for (EfxProvider effect : voices) {
				effect.processBuffer(stereoOut, numSamples);
			}
		} else {
			if (pending) {
				fxChain.process(stereoOut, stereoOut, numSamples);
			} else if (fadeOut) {
				resetPending = fadeOut = false;
				fxChain.reset();
			}
			if (sustainOn || channelOn
					&& oscBank.modulationEnabled) {
				// The envelope advances by the block length scaled by the current playback rate.
				final float amount = envelope
						.computeLevel((int) (numSamples * (state2.pitch + state2.pitchOffset)));

				if (sustainOn) {
					// For example, dampFactor 0.25, amount 0.5 and pitch 1 give a pitchOffset of
					// 2.
					state2.pitchOffset =
							dampFactor * amount * 16.0f * state2.pitch;
				}
				if (oscBank.modulationEnabled) {
					oscBank.modulationAmount = amount * dampFactor;
				}
			}
			if (channelOn) {
				oscBank.applyEffect(stereoOut, null, numSamples);
			}
			for (EfxProvider effect : voices) {
				effect.processBuffer(stereoOut, numSamples);
			}
			chorus.applyBalance(stereoOut, numSamples);
			if (effectChain.active) {
				effectChain.processBlock(stereoOut, numSamples);
			}
		}
		// Peaks are measured after all effects, and the inactivity test below relies on them.
		pan.updatePeaks(stereoOut, numSamples);
		echo.pushBlock(stereoOut, numSamples);
		// Becomes inactive once no voice plays and the output is silent
		if (!hasVoices && wasActiveInitially
				&& pan.peakLeft == 0 && pan.peakRight == 0) {
			activeFlag = false;
		}
		// Reports whether any voice was present in this block.
		return hasVoices;
	}

	@Override
	public void stop() {
		Iterator<SampleVoice> iterator = voices2.iterator();
		// delayLine is marked before the voices reset.
		delayLine.markReset();
		while (iterator.hasNext()) {
			iterator.next().reset();
		}
	}

	@Override
	public PeakDetector getRenderInfo() {
		return pan;
	}

	@Override
	public void initFromConfig(final int polyRate, final int blockSize,
			final AudioEncoder encoder) {
		super.initFromConfig(polyRate, blockSize, encoder);
		// outBuf shares the encoder's array.
		outBuf = encoder.outputSamples;
		// filterStage must exist before the Voice2 states and oscBank.attachTo take it, and oscBank
		// must exist before setChannelCode.
		filterStage = new WaveformSelector();
		filterStage.configure(encoder, null);
		lfo = new StereoBalance();
		delayLine = new ChannelBuffer(encoder);
		chorus = new StereoBalance();
		pan = new PeakDetector(encoder);
		echo = new StereoReverbCore(encoder, false);
		voices2 = new ParamPool<SampleVoice>(polyRate,
				SampleVoice.class);
		state2 = new Voice2();
		// Both states share one filterStage, so swapStates keeps the same modulator.
		state2.envelope = filterStage;
		altState = new Voice2();
		altState.envelope = filterStage;
		oscBank = new FilterModule();
		oscBank.attachTo(encoder, filterStage);
		oscBank.setSlopeType(2);
		oscBank.setValue(60);
		oscBank.setSecondaryValueInternal(0);
		// Code 0 only clears channelOn, so the slope type 2 set above stays in oscBank.
		setChannelCode((byte) 0);
		fxChain = new GrainEngine();
		fxChain.init(encoder.getOutputRate());
		envelope = new Envelope();
		effectChain = new Reverb();
		effectChain.init(encoder);
		echo.reset();
	}

	protected void setAmpCode(byte i) {
		ampCode = i;
		// 100 gives a ratio of 1.0.
		state2.lengthRatio = i / 100f;
	}

	public void setReversed(boolean on) {
		boolean invertedBefore = reversedFlag;
		reversedFlag = on;
		updateGains();
		// Only a change from on to off requests the one-time fxChain reset.
		if (invertedBefore && !on) {
			fadeOut = true;
		}
	}

	@Override
	protected void onFlagEvent(final boolean stereo, final int size,
			final int flags, byte pi_TriggerType, int msDelay) {
		// size is treated as a 0..127 index.
		final float level = indexToGain(size);
		// Reset on every trigger, so a new event cancels the gain ramp of earlier repeats.
		gainMul = 1f;
		// A positive trigger type schedules that many repeats, every flags samples, starting at
		// flags + msDelay. With a type of 0 or below, pending repeats keep their schedule.
		if (pi_TriggerType > 0) {
			stepSize = flags;
			stepStereo = stereo;
			countdown = pi_TriggerType;
			nextIndex = flags + msDelay;
			triggerLevel = level;
			if (scaleOn) {
				// The n-th root makes n repeats multiply gainMul by exactly volumeLin. For
				// example, n = 4 and volumeLin ≈ 0.394 give stepGain ≈ 0.792. For a negative
				// volumeCode the ramp runs the other way: it starts at volumeLin and rises by
				// 1/stepGain.
				final float volPowerEach = (float) pow(volumeLin,
						1f / pi_TriggerType);
				stepGain = volPowerEach;
				if (volumeCode < 0) {
					gainMul *= volumeLin;
					stepGain = (1f / volPowerEach);
				}
			}
		}
		final SampleVoice v;

		if ((v = voices2.obtain()) != null) {
			v.startAt(state2, stereo, level, msDelay);
			if (sustainOn || channelOn && oscBank.modulationEnabled) {
				envelope.trigger(state2.getFadeLength());
			}
			if (lockMode != 0) {
				filterStage.reset();
			}
			state2.pitchOffset = 0.f;
		}
	}

	public void finishFade() {
		try {
			// Recycles every voice and swallows any RuntimeException from the iteration.
			Iterator<SampleVoice> iterator = voices2.iterator();
			while (iterator.hasNext()) {
				iterator.next().recycle();
			}
		} catch (RuntimeException r) {
		}
		// Defers the fxChain reset to the next render that finds no voice.
		if (pending) {
			resetPending = true;
		}
	}

	public float volumeFromCode(byte code) {
		// Uses the magnitude of the code. 0 gives 1.0, 50 gives 1 - 0.5^0.4 / 1.25 ≈ 0.394, and
		// 100 gives 0.2.
		return 1.0f - (float) pow((code < 0 ? (byte) (code * -1) : code) / 100f, 0.4f)
				/ 1.25f;
	}

	protected void setCoarseGain(final byte gain) {
		coarseGain = gain;
		updateGains();
	}

	protected void setLevelCode(final byte code) {
		levelCode = code;
		updateGains();
	}

	private static float loGainFromCode(byte levelCode) {
		// Code 60 skips the division and returns exactly 1.
		return levelCode != 60 ? PitchUtil.midiToFrequency(levelCode) / refLevel : 1.f;
	}

	private static float codeToMultiplier(byte code) {
		// Negative codes give 1 + code/240, so -120 gives 0.5. Positive codes give 1 + code/120,
		// so 120 gives 2.0.
		if (code < 0) {
			return 1.f - code * (-0.004166667f);
		} else if (code > 0) {
			return code * 0.008333334f + 1.f;
		} else {
			return 1.f;
		}
	}

	public void setScaleCode(final byte to) {
		scaleCode = to;
		updateGains();
	}

	protected void setDetuneCode(final byte note) {
		detuneCode = note;
		// 100 gives a start ratio of 1.0.
		state2.startRatio = note / 100f;
	}

	@Override
	public void reset() {
		super.reset();
		oscBank.reset();
		fxChain.reset();
	}

	@Override
	public void setModulation(final float divisor) {
		// The table is rebuilt only when the divisor changes.
		if (divisor != frameRate) {
			frameRate = divisor;
			// Each entry is divisor / 240 divided by its ratio. For example, a divisor of 120
			// gives finalValue 0.5, so ratio 1/4 yields 2.0 and ratio 1/1 yields 0.5.
			final float finalValue = divisor * 0.016666668f / 4.0f;
			final float[] ratios = ratioValues;
			float[] table = gainTable;
			for (int i = 0, len = table.length; i < len; i++) {
				table[i] = finalValue / ratios[i];
			}
			// Re-evaluates the stored pitch code against the new table.
			setPitchCode(pitchCode);
		}
	}

	public void restartFilter() {
		// The phase restarts only while key-locked with lockMode 0. Other lock modes reset
		// filterStage on each trigger instead.
		if (keyLocked && lockMode == 0) {
			filterStage.resetPhase();
		}
	}

	protected boolean isLoopFlag() {
		return loopFlag;
	}

	protected boolean isHoldFlag() {
		return holdFlag;
	}

	protected boolean isLegato() {
		return state2.normalize;
	}

	protected boolean isSyncFlag() {
		return state2.reverse;
	}

	public String describeParamA(final int index) {
		return oscBank.formatValue(index);
	}

	public String describeParamB(final int index) {
		return oscBank.formatAlternate(index);
	}

	public AudioFormat2 getSnapshot() {
		try {
			// Returns null when state2.sample is null or when getSampleInfo throws.
			return state2.sample.getSampleInfo();
		} catch (Exception e) {
			return null;
		}
	}

	public int getFilterOrder() {
		return filterStage.nextWaveform();
	}

	public String percentageFromCode(byte code) {
		// Rounds to the nearest whole percent. For example, -60 gives 0.75, shown as "75%".
		return (int) (codeToMultiplier(code) * 100 + 0.5f) + "%";
	}

	public float getCurrentPitch() {
		return currentPitch;
	}

	/** Table based approximation of the natural logarithm. */
	public static double ln(double x) {
		double extraToAdd = 0.0;
		if (x > 0.0) {
			if (x == Double.POSITIVE_INFINITY) {
				return Double.POSITIVE_INFINITY;
			}
			// For x in (0.95, 1.14), the result is the series 2(u + u³/3 + u⁵/5 + u⁷/7 + u⁹/9 +
			// u¹¹/11) with u = (x - 1)/(x + 1).
			if (x > 0.95) {
				if (x < 1.14) {
					// series of 2 * atanh((x - 1) / (x + 1)) close to 1
					double u = (x - 1.0) / (x + 1.0);
					double u2 = u * u;
					return u * (u2 * ((((0.18181818181818182 * u2 + 0.2222222222222222) * u2
							+ 0.2857142857142857) * u2 + 0.4) * u2 + 0.6666666666666666) + 2.0);
				}
			} else if (x < minNormal) {
				// scale subnormal values into the normal range
				x *= scaleBase;
				// Scaling by 2^52 moves a subnormal into the normal range. The subtraction removes
				// the 52 ln 2 that the scaling adds.
				extraToAdd = -52.0 * LN2;
			}
			// exponent is the unbiased binary exponent. index is the top 12 mantissa bits. frac is
			// the small residual left after both tables scale x toward 1. The result adds
			// exponent·ln 2, the table term and frac - frac²/2 + frac³/3.
			int expBits = (int) (Double.doubleToRawLongBits(x) >> 32);
			int exponent = (expBits >> 20) - 1023;
			int index = expBits << 12 >>> 20;
			double frac = x * logTableC[-exponent + 1074] * logTableB[index] - 1.0;
			return extraToAdd + exponent * LN2
					+ (logTableA[index] + frac * (1.0 - (0.5 - 0.3333333333333333 * frac) * frac));
		}
		// Reached for 0, negative values and NaN. Zero gives negative infinity, and the others
		// give NaN.
		if (x == 0.0) {
			return Double.NEGATIVE_INFINITY;
		}
		return Double.NaN;
	}

	/** x raised to y, built on {@link #exp(double)} and {@link #ln(double)}. */
	public static double pow(final double x, final double y) {
		// Checked before anything else, so pow(NaN, 0) is 1 and pow(x, 1) returns x unchanged.
		if (y == 0.0) {
			return 1.0;
		}
		if (y == 1.0) {
			return x;
		}
		if (x <= 0.0) {
			final double absY = y <= 0.0 ? -y : y;
			// 1 for even integers, -1 for odd integers, 0 for non-integers
			int parity = 1;
			// Any double at or above 2^53 in magnitude is an even integer, so parity stays 1. A
			// NaN y fails both range checks and returns NaN at the long path.
			if (!(absY >= scaleBase * 2.0)) {
				if ((y <= 0.0 ? -y : y) <= 2.147483647E09) {
					int intY = (int) y;
					if (y != intY) {
						parity = 0;
					} else if ((intY & 1) != 0) {
						parity = -1;
					}
				} else {
					long longY = (long) y;
					if (y != longY) {
						if (y != y) {
							return Double.NaN;
						}
						parity = 0;
					} else if ((longY & 1L) != 0L) {
						parity = -1;
					}
				}
			}
			if (x == 0.0) {
				if (y < 0.0) {
					// With an odd negative exponent, 1/x keeps the sign of the zero, so -0.0 gives
					// negative infinity.
					return parity < 0 ? 1.0 / x : Double.POSITIVE_INFINITY;
				}
				return parity >= 0 ? 0.0 : x;
			}
			if (x == Double.NEGATIVE_INFINITY) {
				if (parity < 0) {
					return y < 0.0 ? -0.0 : Double.NEGATIVE_INFINITY;
				}
				return !(y < 0.0) ? Double.POSITIVE_INFINITY : 0.0;
			}
			// For a negative base, an integer y gives a signed result and a non-integer y gives
			// NaN. For example, pow(-2, 3) has parity -1 and returns -exp(3 ln 2) = -8.
			return parity != 0 ? parity * exp(ln(-x) * y) : Double.NaN;
		}
		return exp(ln(x) * y);
	}

	public String formatPitch(final int i) {
		// Shows a ratio label while key-locked, and a formatted rate otherwise.
		return keyLocked == true ? ratioLabels[gainIndex(i)]
				: NumberFormats.formatFrequencyOrTime(pitchFromIndex(i));
	}

	int gainIndex(final int i) {
		float[] tmp;
		// Divides the 0..100 range into 18 steps and reverses them, so high codes choose small
		// ratios. For example, 0 gives index 17 (16/1), 30 gives 30/5.56 → 5 → 12 (3/4), and codes
		// from 100 upward clamp to index 0 (1/64).
		final int x1 = (int) (i / (100f / (tmp = gainTable).length));
		return tmp.length - 1
				- (x1 >= tmp.length ? tmp.length - 1 : x1);
	}

	protected void setVolumeCode(final byte code) {
		volumeCode = code;
		// The linear gain is kept with its code so render does not recompute it.
		volumeLin = volumeFromCode(code);
	}

	@Override
	public byte getStaticValue(final int index) {
		byte result;
		// Indices mirror setStaticParam, and flags read back as 0 or 1.
		switch (index) {
			case 0 :
				result = (byte) (isLegato() ? 1 : 0);
				break;
			case 1 :
				result = (byte) (dualMode ? 1 : 0);
				break;
			case 2 :
				result = (byte) (effectChain.isBandOn(0) ? 1 : 0);
				break;
			case 3 :
				result = (byte) (effectChain.isBandOn(1) ? 1 : 0);
				break;
			case 4 :
				result = (byte) (effectChain.isBandOn(2) ? 1 : 0);
				break;
			case 5 :
				result = (byte) effectChain.getShape(0);
				break;
			case 6 :
				result = (byte) effectChain.getShape(2);
				break;
			case 7 :
				result = (byte) (scaleOn ? 1 : 0);
				break;

			case 8 :
				result = (byte) (keyLocked ? 1 : 0);
				break;
			case 9 :
				result = filterCode;
				break;
			case 10 :
				result = lockMode;
				break;
			case 11 :
				result = (byte) (mutedFlag ? 1 : 0);
				break;

			case 12 :
				result = (byte) (reversedFlag ? 1 : 0);
				break;
			case 13 :
				result = (byte) (effectChain.bypassFlag ? 1 : 0);
				break;

			default :
				throw (new RuntimeException(
						"ERROR: The static parameter: " + index
								+ " is not supported for this audiSource!"));
		}
		return result;
	}

	protected void setLfoRate(final byte rate) {
		lfo.setBalance(rate);
		// The balance gains are copied into state2, and voices receive them through startAt.
		state2.gainLeft = lfo.leftGain;
		state2.gainRight = lfo.rightGain;
	}

	protected void setDampFactor(final byte dampFactor) {
		dampCode = dampFactor;
		// A value of 50 gives dampFactor 0.25 and fadeCurve 1.0.
		float damp = dampFactor / 100f;
		// The damping curve is quadratic in the code.
		this.dampFactor = damp * damp;
		state2.fadeCurve = 2 * damp;
	}

	protected void setModeCode(final byte i) {
		modeCode = i;
		// The mode reads as three bits: bit 0 sets fade inversion, bit 1 enables oscBank
		// modulation, and bit 2 turns sustain on. For example, 5 gives inversion and sustain
		// without modulation. Other values change nothing except the stored code.
		switch (i) {
			case 0 :
				setInvert(false);
				oscBank.setModulationEnabled(false);
				setSustainOn(false);
				break;
			case 2 :
				setInvert(false);
				oscBank.setModulationEnabled(true);
				setSustainOn(false);
				break;
			case 4 :
				setInvert(false);
				oscBank.setModulationEnabled(false);
				setSustainOn(true);
				break;
			case 6 :
				setInvert(false);
				oscBank.setModulationEnabled(true);
				setSustainOn(true);
				break;
			case 1 :
				setInvert(true);
				oscBank.setModulationEnabled(false);
				setSustainOn(false);
				break;
			case 3 :
				setInvert(true);
				oscBank.setModulationEnabled(true);
				setSustainOn(false);
				break;
			case 5 :
				setInvert(true);
				oscBank.setModulationEnabled(false);
				setSustainOn(true);
				break;
			case 7 :
				setInvert(true);
				oscBank.setModulationEnabled(true);
				setSustainOn(true);
				break;
			default :
				break;
		}
	}

	protected void setChannelCode(final byte channelCode) {
		this.channelCode = channelCode;
		// Codes 1 to 8 select the slope type of the same number and turn the channel on. Code 0
		// turns it off and leaves the slope type. Other codes are only stored.
		switch (channelCode) {
			case 0 :
				channelOn = false;
				break;
			case 1 :
				oscBank.setSlopeType(1);
				channelOn = true;
				break;
			case 2 :
				oscBank.setSlopeType(2);
				channelOn = true;
				break;
			case 3 :
				oscBank.setSlopeType(3);
				channelOn = true;
				break;
			case 4 :
				oscBank.setSlopeType(4);
				channelOn = true;
				break;
			case 5 :
				oscBank.setSlopeType(5);
				channelOn = true;
				break;
			case 6 :
				oscBank.setSlopeType(6);
				channelOn = true;
				break;
			case 7 :
				oscBank.setSlopeType(7);
				channelOn = true;
				break;
			case 8 :
				oscBank.setSlopeType(8);
				channelOn = true;
				break;
			default :
				break;
		}
	}

	float pitchFromIndex(final int s7Bit) {
		// A lightnessToGain result g maps to g * 0.4999 + 0.01, so g = 0 gives 0.01 and g = 100
		// gives 50.0.
		return FastMath.lightnessToGain(s7Bit) * 49.99f / 100.0f + 0.01f;
	}

	// #####################################################################
	// # Logic #
	// #####################################################################

	protected void setSustainOn(final boolean on) {
		sustainOn = on;
		// render writes pitchOffset only while sustain is on, so turning it off must clear the
		// offset.
		if (!on) {
			state2.pitchOffset = 0;
		}
	}

	@Override
	public byte getParamValue(final int index) {
		byte result;
		// Ids mirror setParamValue. Id 15 is rejected with its own message, and any other unknown
		// id throws.
		switch (index) {
			case 0 :
				result = volumeCode;
				break;
			case 1 :
				result = lfo.presetIndex;
				break;
			case 2 :
				result = chorus.balanceSetting;
				break;
			case 3 :
				result = detuneCode;
				break;
			case 4 :
				result = ampCode;
				break;
			case 5 :
				result = levelCode;
				break;
			case 6 :
				result = (byte) (isSyncFlag() ? 1 : 0);
				break;
			case 8 :
				result = (byte) (isLoopFlag() ? 1 : 0);
				break;
			case 9 :
				result = state;
				break;
			case 10 :
				result = channelCode;
				break;
			case 11 :
				result = (byte) oscBank.getPrimaryValue();
				break;
			case 12 :
				result = (byte) oscBank.getSecondaryValue();
				break;
			case 13 :
				result = (byte) (isHoldFlag() ? 1 : 0);
				break;
			case 7 :
				result = modeCode;
				break;
			case 16 :
				result = dampCode;
				break;
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 22 :
			case 23 :
			case 24 :
			case 25 :
			case 26 :
				result = (byte) effectChain.getValue(index - 17);
				break;
			case 27 :
				result = chorus.presetIndex;
				break;
			case 14 :
				result = coarseGain;
				break;
			case 28 :
				result = outMode;
				break;
			case 29 :
				result = pitchCode;
				break;
			case 30 :
				result = balanceCode;
				break;
			case 31 :
				result = lfo.balanceSetting;
				break;
			case 32 :
				result = scaleCode;
				break;
			case 15 :
				throw (new RuntimeException(
						"ERROR: The parameter: 'Roll Mode' is not supported for this audioSource!"));
			default :
				throw (new RuntimeException(
						"ERROR: The parameter: " + index
								+ " is not supported for this audioSource!"));
		}
		return result;
	}

	protected void setLfoCode(final byte i) {
		lfo.setPreset(i);
		state2.gainLeft = lfo.leftGain;
		state2.gainRight = lfo.rightGain;
	}

	@Override
	public void setParamValue(final int pi_StaticId, final byte pi_Value) {
		// Only a value of exactly 1 counts as true. Any other value, including 2 or -1, turns a
		// flag off.
		boolean x = pi_Value == 1;
		switch (pi_StaticId) {
			case 0 :
				setVolumeCode(pi_Value);
				break;
			case 1 :
				setLfoCode(pi_Value);
				break;
			case 2 :
				chorus.setBalance(pi_Value);
				break;
			case 3 :
				setDetuneCode(pi_Value);
				break;
			case 4 :
				setAmpCode(pi_Value);
				break;
			case 5 :
				setLevelCode(pi_Value);
				break;
			case 6 :
				setSyncFlag(x);
				break;
			case 8 :
				setLoopFlag(x);
				break;
			case 9 :
				this.state = pi_Value;
				break;
			case 10 :
				setChannelCode(pi_Value);
				break;
			case 11 :
				oscBank.setValue(pi_Value);
				break;
			case 12 :
				oscBank.setSecondaryValueInternal(pi_Value);
				break;
			case 13 :
				setHoldFlag(x);
				break;
			case 14 :
				setCoarseGain(pi_Value);
				break;
			case 7 :
				setModeCode(pi_Value);
				break;
			case 16 :
				setDampFactor(pi_Value);
				break;
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 22 :
			case 23 :
			case 24 :
			case 25 :
			case 26 :
				// Ids 17 to 26 map to effectChain slots 0 to 9.
				effectChain.setValue(pi_StaticId - 17, pi_Value);
				break;
			case 27 :
				chorus.setPreset(pi_Value);
				break;
			case 28 :
				setOutMode(pi_Value);
				break;
			case 29 :
				setPitchCode(pi_Value);
				break;
			case 30 :
				setBalanceCode(pi_Value);
				break;
			case 31 :
				setLfoRate(pi_Value);
				break;
			case 32 :
				setScaleCode(pi_Value);
				break;
			case 15 :
				throw new RuntimeException(
						"ERROR: The parameter: 'Roll Mode' is not supported for this audioSource!");
			default :
				throw new RuntimeException(
						"ERROR: The parameter: " + pi_StaticId
								+ " is not supported for this audioSource!");
		}
	}

	/**
	 * Updates gain based on stored gain codes (coarse, level and scale)
	 */
	private void updateGains() {
		// When reversal is off, level and coarse gain set the voice pitch, and fxChain gain stays
		// 1. When it is on, the level factor moves from the pitch into fxChain gain, divided by
		// the scale factor. For example, levelCode 60 and scaleCode 0 give pitch 1.5 × the coarse
		// factor normally, or the coarse factor alone with fxChain gain 1.5 when reversed.
		final float levelMul = codeToMultiplier(levelCode);
		final float scaleMul = codeToMultiplier(scaleCode);
		if (reversedFlag) {
			state2.pitch = loGainFromCode(coarseGain) * scaleMul;
			fxChain.gain = levelMul * (1.f / scaleMul);
			pending = true;
		} else {
			state2.pitch = levelMul * loGainFromCode(coarseGain);
			fxChain.gain = 1.f;
			pending = false;
		}
	}

	@Override
	public void setStaticParam(final int pi_StaticId, final byte pi_Value) {
		// Only a value of exactly 1 turns a flag on.
		boolean x = pi_Value == 1;
		switch (pi_StaticId) {
			case 0 :
				setLegato(x);
				break;
			case 1 :
				dualMode = x;
				break;
			case 2 :
				effectChain.setBandOn(0, x);
				break;
			case 3 :
				effectChain.setBandOn(1, x);
				break;
			case 4 :
				effectChain.setBandOn(2, x);
				break;
			case 5 :
				effectChain.setShape(0, pi_Value);
				break;
			case 6 :
				effectChain.setShape(2, pi_Value);
				break;
			case 7 :
				scaleOn = x;
				break;
			case 8 :
				setKeyLocked(x);
				break;
			case 9 :
				setFilterCode(pi_Value);
				break;
			case 10 :
				setLockMode(pi_Value);
				break;
			case 11 :
				setMutedFlag(x);
				break;
			case 12 :
				setReversed(x);
				break;
			case 13 :
				effectChain.setBypass(x);
				break;
			default :
				throw new RuntimeException(
						"ERROR: The static parameter: " + pi_StaticId
								+ " is not supported for this audiSource!");
		}
	}

	/**
	 * The spare state becomes active with the new sample, and the old state2 is kept as altState
	 * with its previous sample.
	 */
	public void swapStates(SampleBuffer sample) {
		final Voice2 state = this.altState;
		this.altState = state2;
		state2 = state;
		state.sample = sample;
	}

}
