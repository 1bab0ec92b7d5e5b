/*
 * Drives a polyphonic synthesizer voice bank. Raw byte parameters arrive through setParamValue and
 * setStaticParam and are kept for the getters. They are passed through scaleParam and the
 * modulation matrix, then pushed to every Voice, so all voices share one setting. Note events from
 * onTripleEvent and onPairEvent either start and end pooled TimedFader voices directly (single
 * notes, interval chords, hold and glide modes) or feed the Arpeggiator, which render steps on a
 * nanosecond timer. Each render call applies a pending arpeggio switch, dispatches events, mixes
 * active faders and the auxiliary pipeline through a saturating mixer, then runs effect stages,
 * peak metering and the limiter. initFromConfig must run first: it builds the pool, the voices and
 * shared buffers, and starts a background thread that renders test notes.
 */
package app.audio;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.audio.util.FastMath;
import app.audio.util.MathTables;
import app.audio.util.NumberFormats;
import app.collections.IntIntIntMap;
import app.collections.IntIntMap;
import app.collections.IntList;
import java.util.ArrayDeque;
import app.collections.ObjectList;
import app.pool.ParamPool;
import app.tasks.BackgroundTasks;
import app.util.RoundingUtils;
import audio.dsp.PeakDetector;
import audio.dsp.SaturatingBuffer;
import audio.dsp.StereoBalance;
import audio.dsp.StereoReverbCore;
import audio.filter.GatedEnvelope;
import audio.filter.WaveformSelector;
import reverb.Reverb;
import synth.VoiceSettings;
import sampler.AudioEncoder;
import sampler.EfxPipeline;
import sampler.EfxProvider;
import sampler.PitchUtil;
import sampler.TimedFader;
import sampler.Voice;

public class SynthAudioSource extends AudioSourceBase
{
	public static final double PI_NEXT = Math.nextUp(Math.PI);
	private static final double SCALE_UP = Double.longBitsToDouble(4841369599423283200L);
	private static final double SCALE_DOWN = Double.longBitsToDouble(0x3c90000000000000L);
	private static final double MANTISSA_LIMIT = Double.longBitsToDouble(0x0010000000000000L);
	private static final double LN_2 = StrictMath.log(2d);
	private static final double EXP_OVERFLOW_LIMIT = Double.longBitsToDouble(4649454530587146735L);
	private static final double EXP_UNDERFLOW_LIMIT = Double.longBitsToDouble(-4573606559926636463L);
	/**
	 * exp splits its argument into a whole part, which indexes EXP_TABLE (or EXP_NEG_TABLE by its
	 * negation for negative input), and a count of 1/1024 steps, which indexes EXP_COARSE shifted
	 * by 1024 so that negative step counts fit.
	 */
	private static final double[] EXP_TABLE = MathTables.expTable;
	private static final double[] EXP_NEG_TABLE = MathTables.expNegTable;
	private static final double[] EXP_COARSE = MathTables.expCoarse;
	private static final double INV_LN2_SCALE = SCALE_UP / LN_2;
	private static final double BIAS_SCALE = SCALE_UP * 1023d;
	private static final double LOG_TABLE_LIMIT = Math.ceil((StrictMath.log(0.7357588823428847 + LN_2) - LN_2 - StrictMath.log(
		LN_2)) * INV_LN2_SCALE);
	/**
	 * log indexes LOG_MANTISSA and RECIPROCAL_TABLE by the top 12 mantissa bits of its input, and
	 * POW2_TABLE by 1074 minus the unbiased exponent.
	 */
	private static final double[] LOG_MANTISSA = MathTables.logTable;
	private static final double[] RECIPROCAL_TABLE = MathTables.reciprocalTable;
	private static final double[] POW2_TABLE = MathTables.pow2Table;

	/**
	 * Parameter ids 1-3 (echo preset, echo balance and the inherited state byte) and 42-51 (effect
	 * chain values) are the ones left out of PARAM_INDEXES.
	 */
	public static final int[] EXCLUDED_PARAMS = new int[] { 1, 2, 3, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 };

	/**
	 * Static ids left out of PARAM_INDEXES_2: 0 sets dualMode, and 51-55 and 65 go to the effect
	 * chain instead of the voices.
	 */
	public static final int[] PARAM_EXCLUSIONS_B = new int[] { 0, 51, 52, 53, 54, 55, 65 };

	/**
	 * Sized for the 49 ids that remain of 0-61 once the 13 excluded ones are removed; the static
	 * block fills it, and PARAM_INDEXES_2 likewise gets 66 - 7 = 59 slots.
	 */
	public static final int[] PARAM_INDEXES = new int[62 - EXCLUDED_PARAMS.length];

	public static final int[] PARAM_INDEXES_2;

	/**
	 * RATE_LABELS and RATE_VALUES are parallel, with 18 note lengths each. A value of 1 stands for
	 * four beats, because setModulation divides beats per second by four before dividing by these
	 * lengths.
	 */
	protected final static String[] RATE_LABELS;

	protected final static float[] RATE_VALUES;

	/**
	 * Warm-up threads started by {@code initFromConfig} that have not finished yet.
	 */
	public static List<Thread> activeThreads;

	/**
	 * Chord offsets used until resetBuffers records others: the played key and the key 7 above it,
	 * each added to the pitch in playNote.
	 */
	public static final int[] DEFAULT_INTERVALS;

	/**
	 * Orders faders by ascending startTime. activeNoteOffsets relies on the first element being
	 * the lowest, so every offset it derives is zero or more.
	 */
	static final Comparator<TimedFader> BY_START_TIME;

	/**
	 * Samples after the last queued glide note at which the next note opens a new batch. It stays
	 * -1 until the first initFromConfig sets it to 25 ms at that instance's rate (1200 at 48000
	 * Hz), and the value is then shared by every instance.
	 */
	static int holdThreshold;

	private static int percent;

	/**
	 * Velocity weight read by velocityScaling, equal to percent / 100; setPercent keeps both in
	 * step.
	 */
	private static float percentGain;

	/**
	 * Base of the glide-rate curve: the semitone ratio squared. setFilterPitch and
	 * formatFilterPitch raise it to an exponent that runs from 72 down to 1.
	 */
	private static final double GLIDE_BASE;

	/**
	 * Multipliers that setDelayGain applies to positive and negative delay gain; both start at 1.
	 */
	public static int positiveScale, negativeScale;

	/**
	 * Shared by every arpeggiator for its random-mode picks of octave and event.
	 */
	static final Random RANDOM;

	static
	{
		fillIndexesExcluding(PARAM_INDEXES, EXCLUDED_PARAMS, 62);
		PARAM_INDEXES_2 = new int[66 - PARAM_EXCLUSIONS_B.length];
		fillIndexesExcluding(PARAM_INDEXES_2, PARAM_EXCLUSIONS_B, 66);
		RATE_LABELS = new String[] { "1/64", "1/32", "1/24", "1/16", "1/12", "1/8", "1/6", "3/16", "1/4", "1/3", "3/8",
			"1/2", "3/4", "1/1", "2/1", "4/1", "8/1", "16/1" };
		RATE_VALUES = new float[] { 1 / 64F, 1 / 32F, 1 / 24F, 1 / 16F, 1 / 12F, 1 / 8F, 1 / 6F, 3 / 16F, 1 / 4F,
			1 / 3F, 3 / 8F, 1 / 2F, 3 / 4F, 1 / 1F, 2 / 1F, 4 / 1F, 8 / 1F, 16 / 1F };
		activeThreads = Collections.synchronizedList(new ArrayList<Thread>());
		DEFAULT_INTERVALS = new int[] { 0, 7 };
		BY_START_TIME = new Comparator<TimedFader>()
		{
			@Override public int compare(TimedFader left, TimedFader right)
			{
				int leftStart = left.startTime;
				int rightStart = right.startTime;
				if (leftStart < rightStart)
				{
					return -1;
				}
				if (leftStart > rightStart)
				{
					return 1;
				}
				return 0;
			}
		};
		holdThreshold = -1;
		percent = 85;
		percentGain = 85 / 1e2f;
		double semitone = PitchUtil.SEMITONE_RATIO;
		GLIDE_BASE = semitone * semitone;
		positiveScale = 1;
		negativeScale = 1;
		RANDOM = new Random();
	}

	private byte lfoPhase;
	private ValueHistory history;
	private boolean mute;
	private byte feedback;
	private byte detune;
	private HeldNote heldNote;
	private byte fineTune;
	private byte unisonDetune;
	private float sustainSquared;
	private byte spreadAmount;
	private byte attackRaw;
	private byte tremoloDepth;
	private boolean sustainPedal;
	private byte delayMix;
	private byte delayTime;
	private byte delayFeedback;
	private boolean accent;
	private boolean reverbOn;
	private boolean reverse;
	private byte filterDepth;
	private byte bandwidth;
	private byte noiseAmount;
	private byte masterVolume;
	private byte detuneSpread;
	private boolean hold;
	private byte mixDepth;
	private byte arpPattern;
	private byte cutoff;
	private byte filterPitch;
	private byte filterEnv;
	private byte delayGain;
	private byte lfoDepth;
	private boolean octaveEnabled;
	private byte lfoRate;
	private byte pitchBend;
	private byte panKeyTrack;
	/**
	 * Arpeggiator steps per second, taken from pitchTable or levelToFreq; it stays 0 until
	 * setPitchBend first changes it.
	 */
	private float pitchRate;
	private boolean softPedal;
	/**
	 * Step length in nanoseconds derived by updateRate; elapsedNanos counts the time since the
	 * last arpeggiator step.
	 */
	protected long periodNanos;
	private byte pitchEnv;
	protected long elapsedNanos;
	private byte pitchEnvDepth;
	private Arpeggiator arpeggiator;
	private byte tremoloRate;
	private byte vibratoDepth;
	private byte vibratoRate;
	private boolean arpEnabled;
	private byte echoFeedback;
	private boolean holdState;
	/**
	 * Last tempo given to setModulation; a repeated call with the same tempo rebuilds nothing.
	 */
	public float tuning;
	private boolean voiceEnabled;
	private int sampleRate;
	private byte filterKeyTrack;
	private SaturatingBuffer mixer;
	private byte filterAttack;
	private StereoBalance echo;
	private byte filterRelease;
	public PeakDetector filter;
	private byte filterDecay;
	public StereoReverbCore limiter;
	/** The channel EQ (values 42-51, switches 51-55 and 65); the one of AudioSourceBase stays unused here. */
	private Reverb effectChain;
	private byte filterSustain;
	private byte subdivision;
	private WaveformSelector envelope;
	private boolean legato;
	private byte octaveRange;
	private ParamPool<TimedFader> voicePool;
	private byte portamento;
	/**
	 * One Voice per pooled TimedFader, in the pool's order; every setter loops over this array.
	 */
	private Voice[] channels;
	private boolean unisonEnabled;
	int channelCount;
	private byte resonance;
	/**
	 * Scratch voice for the format methods, which set a value on it and read back a label without
	 * touching the playing voices. Some mode setters update it as well.
	 */
	private Voice extraChannel;
	private byte driveShape;
	/**
	 * Copied into each output buffer when neither a fader nor the auxiliary source is playing.
	 */
	private float[] mixBuffer;
	private boolean midiLink;
	public IntIntIntMap eventQueue;
	private byte ringAmount;
	/**
	 * Two queues of VoiceSettings shared by every voice and by the scratch voice; index 0 or 1 is
	 * the global argument of addVoiceEvent and appendVoiceEvent.
	 */
	ObjectList<VoiceSettings>[] voiceQueues;
	private boolean layerEnabled;
	public EfxPipeline extraSource;
	private byte stereoSpread;
	/**
	 * Chord mode flag. When it is set and no recording runs, playNote starts one fader per entry
	 * of intervals, and retuneVoice moves the whole chord.
	 */
	private boolean intervalsChanged;
	private byte primaryMode;
	private byte masterGain;
	private byte subOctave;
	/**
	 * Offsets added to the played key in chord mode; setIntervals only accepts arrays with two or
	 * more entries.
	 */
	public int[] intervals = DEFAULT_INTERVALS;
	/**
	 * recording is set by startRecording; recordLoop chooses whether resetBuffers reads the
	 * recorded history or the sounding faders.
	 */
	boolean recording = false;
	boolean recordLoop = false;
	/**
	 * Samples since the last note was queued for glide. render stops adding once it passes
	 * holdThreshold, so it cannot grow without bound.
	 */
	int age = 0;
	private NoteQueues noteQueues = new NoteQueues();
	/**
	 * True from the first block with a playing voice until a silent block reads zero peaks; while
	 * it holds, the echo balance and the effect chain keep running.
	 */
	boolean fxActive = false;

	/**
	 * Steps per second for each RATE_VALUES entry at the current tempo, filled by setModulation
	 * and read through mapIndex and mapIndexFromLevel.
	 */
	private final float[] pitchTable = new float[18];

	/**
	 * Coarse state of the three modulators 0-2: the raw byte, the derived ratio, and whether the
	 * ratio follows the tempo table.
	 */
	private byte[] coarse = new byte[3];
	private float[] coarseRatios = new float[3];
	private boolean[] coarseEnabled = new boolean[3];
	/**
	 * Six slots, one per voice modulator. The setters cast slots 0-2 to WaveformSelector and slots
	 * 3-5 to GatedEnvelope.
	 */
	private byte[] modDepth = new byte[6];
	private byte[] harmonics = new byte[3];
	private boolean[] enabledFlags = new boolean[6];
	private byte[] level = new byte[3];
	private byte[] keyTrack = new byte[6];
	private byte[] attackTimes = new byte[6];
	private byte[] decayTimes = new byte[6];
	private byte[] sustainLevels = new byte[6];
	private byte[] releaseTimes = new byte[6];

	/**
	 * arpMode equals arpEnabled and not holdState; needsRebuild marks a switch between the two
	 * that render carries out on its next call.
	 */
	private boolean arpMode = false;
	private boolean needsRebuild = false;

	/**
	 * arpDirection 0-3 selects up, down, up-down or random order. arpRate is the number of octaves
	 * the arpeggiator spans. octaveShiftRaw keeps the raw -2..2 value.
	 */
	byte arpDirection = 0, arpRate = 1, octaveShiftRaw = 0;
	/**
	 * Frequency multiplier from setOctaveShift, applied in levelToGain: 0.25, 0.5, 1, 2 or 4.
	 */
	float octaveFactor = 1;
	/**
	 * Modulation amount per parameter id, which scaleParam adds after scaling by subdivision. Its
	 * keys are also the ids that setSubdivision re-applies.
	 */
	public IntIntMap modMatrix = newDefaultMatrix();

	/**
	 * Builds chord offsets for resetBuffers and intervalsText. From history it returns the
	 * recorded distinct offsets, sorting the history list in place. Otherwise it sorts the active
	 * faders by startTime and subtracts the first, so startTimes 60, 64 and 67 give {0, 4, 7}.
	 * With nothing to read it returns the current intervals array itself, which resetBuffers
	 * detects by reference.
	 */
	private int[] activeNoteOffsets(boolean fromHistory)
	{
		int offset = 0;
		if (fromHistory)
		{
			IntList list = this.history.values;
			if (list.size == 0)
			{
				return this.intervals;
			}
			list.sort();
			int size = list.size;
			int[] result = new int[size];
			while (offset < size)
			{
				result[offset] = list.values[offset];
				offset++;
			}
			return result;
		}
		ArrayList<TimedFader> active = new ArrayList<TimedFader>();
		Iterator<TimedFader> iterator = this.voicePool.iterator();
		while (iterator.hasNext())
		{
			TimedFader fader = iterator.next();
			if (fader.isActive())
			{
				active.add(fader);
			}
		}
		if (active.isEmpty())
		{
			return this.intervals;
		}
		Collections.sort(active, BY_START_TIME);
		int size = active.size();
		int[] result = new int[size];
		int base = ((TimedFader) active.get(0)).startTime;
		while (offset < size)
		{
			result[offset] = ((TimedFader) active.get(offset)).startTime - base;
			offset++;
		}
		return result;
	}

	/**
	 * Stores the value and hands it to setWaveform on modulator index of every voice; index stays
	 * within 0-2, the length of level.
	 */
	private void setLevel(int index, byte value)
	{
		this.level[index] = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((WaveformSelector) voice.modulators[index]).setWaveform(value);
		}
	}

	/**
	 * Maps modulator 0-2 to parameter id 4, 6 or 8, so that scaleParam applies that id's
	 * modulation. A tempo-synced modulator takes its rate from pitchTable through mapIndex;
	 * otherwise pitchToFreq turns the level into a ratio. The ratio is kept for getCoarseRatio and
	 * set on every voice.
	 */
	private void setCoarse(int index, byte value)
	{
		this.coarse[index] = value;
		int modIndex = -1;
		switch (index)
		{
			case 0 :
				modIndex = 4;
				break;
			case 1 :
				modIndex = 6;
				break;
			case 2 :
				modIndex = 8;
				break;
			default :
				modIndex = -1;
				break;
		}
		float ratio;
		if (this.coarseEnabled[index])
		{
			ratio = this.pitchTable[this.mapIndex(scaleParam(modIndex, value, this.subdivision, this.octaveRange))];
		}
		else
		{
			ratio = this.pitchToFreq(scaleParam(modIndex, value, this.subdivision, this.octaveRange));
		}
		this.coarseRatios[index] = ratio;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((WaveformSelector) voice.modulators[index]).setRate(ratio);
		}
	}

	/**
	 * Runs from render when arp mode turns on. Active faders with elapsed 0 become arpeggiator
	 * events keyed by remaining, with endTime as the event value. Every fader then gets hold(0),
	 * and the events are sorted by key.
	 */
	private void rebuildArpeggio()
	{
		this.arpeggiator.clearEvents();
		Iterator<TimedFader> iterator = this.voicePool.iterator();
		while (iterator.hasNext())
		{
			TimedFader fader = iterator.next();
			if (fader.isActive() && fader.elapsed == 0)
			{
				this.arpeggiator.addEvent(fader.remaining, fader.endTime);
			}
		}
		// Second pass: every fader the iterator yields gets hold(0), but only after the first pass
		// has read the events, so the checks above still see the faders' state from before the
		// hold.
		iterator = this.voicePool.iterator();
		while (iterator.hasNext())
		{
			TimedFader fader = iterator.next();
			fader.hold(0);
		}

		this.arpeggiator.reset();
	}

	/**
	 * Only a change does work. All three coarse ratios are then rebuilt, so the new sync mode
	 * reaches every voice.
	 */
	private void setCoarseEnabled(int index, boolean value)
	{
		if (value != this.coarseEnabled[index])
		{
			this.coarseEnabled[index] = value;
			for (int op = 0; op < 3; op++)
			{
				this.setCoarse(op, this.coarse[op]);
			}
		}
	}

	/**
	 * Handles the special cases itself and otherwise computes exp(log(base) * exponent). Exponent
	 * 0 gives 1 and exponent 1 gives base, for any base. For a non-positive base the exponent's
	 * parity decides the sign: pow(-2, 3) has parity -1 and returns -exp(log(2) * 3) = -8, while
	 * pow(-2, 0.5) has parity 0 and returns NaN.
	 */
	public static double pow(double base, double exponent)
	{
		if (exponent == 0d)
		{
			return 1d;
		}
		if (exponent == 1d)
		{
			return base;
		}
		if (base <= 0d)
		{
			double absExp = exponent <= 0d ? -exponent : exponent;
			// 1 = even integer exponent, -1 = odd integer exponent, 0 = not an integer
			int parity = 1;
			// Exponents at or beyond this bound keep parity 1. Below it, the int cast handles
			// magnitudes up to Integer.MAX_VALUE and the long cast handles the rest.
			if (!(absExp >= SCALE_UP * 2d))
			{
				if ((exponent <= 0d ? -exponent : exponent) <= 2.147483647E09)
				{
					int intExp = (int) exponent;
					if (exponent != intExp)
					{
						parity = 0;
					}
					else if ((intExp & 1) != 0)
					{
						parity = -1;
					}
				}
				else
				{
					long longExp = (long) exponent;
					if (exponent != longExp)
					{
						// A NaN exponent fails every comparison above and lands here: the long
						// cast yields 0, NaN differs from 0, and NaN also differs from itself.
						if (exponent != exponent)
						{
							return Double.NaN;
						}
						parity = 0;
					}
					else if ((longExp & 1L) != 0L)
					{
						parity = -1;
					}
				}
			}
			// Zero base: a negative exponent gives infinity, signed by base for odd exponents
			// because 1 / -0 is negative infinity. A positive exponent gives 0, or base itself for
			// odd exponents, so -0 keeps its sign.
			if (base == 0d)
			{
				if (exponent < 0d)
				{
					return parity < 0 ? 1d / base : Double.POSITIVE_INFINITY;
				}
				return parity >= 0 ? 0d : base;
			}
			// Negative infinity: odd exponents keep the minus sign (negative infinity, or -0 for
			// negative exponents); even or non-integer exponents give positive infinity or 0.
			if (base == Double.NEGATIVE_INFINITY)
			{
				if (parity < 0)
				{
					return exponent < 0d ? -0d : Double.NEGATIVE_INFINITY;
				}
				return !(exponent < 0d) ? Double.POSITIVE_INFINITY : 0d;
			}
			// Finite negative base: odd powers negate |base| raised to exponent, even powers keep
			// it, and non-integer exponents have no real result.
			return parity != 0 ? parity * exp(log(-base) * exponent) : Double.NaN;
		}
		return exp(log(base) * exponent);
	}

	private void setHarmonic(int index, byte value)
	{
		this.harmonics[index] = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((WaveformSelector) voice.modulators[index]).selectWaveform(value);
		}
	}

	/**
	 * Scales detune through the matrix entry for id 31 and sets level / 100 as every voice's
	 * amplitude, so level 50 gives 0.5.
	 */
	private void setDetune(byte detune)
	{
		this.detune = detune;
		float value = this.scaleParam(31, detune, this.subdivision, this.subdivision);
		float factor = value / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setAmplitude(factor);
		}
	}

	/**
	 * Also set on extraChannel, so the scratch voice used for labels carries the same mode as the
	 * playing voices.
	 */
	private void setFeedback(byte feedback)
	{
		this.feedback = feedback;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setMode(feedback);
		}
		this.extraChannel.setMode(feedback);
	}

	private void setFlag(int index, boolean value)
	{
		this.enabledFlags[index] = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.modulators[index].setEnabled(value);
		}
	}

	/**
	 * Maps modulator 0-5 to parameter id 5, 7, 9, 12, 15 or 40, scales the value through the
	 * matrix, and sets level / 100 as that modulator's gain on every voice.
	 */
	private void setModDepth(int type, byte value)
	{
		this.modDepth[type] = value;
		int modType = -1;
		switch (type)
		{
			case 0 :
				modType = 5;
				break;
			case 1 :
				modType = 7;
				break;
			case 2 :
				modType = 9;
				break;
			case 3 :
				modType = 12;
				break;
			case 4 :
				modType = 15;
				break;
			case 5 :
				modType = 40;
				break;
			default :
				modType = -1;
				break;
		}
		float scaled = this.scaleParam(modType, value, this.subdivision, this.octaveRange);
		float factor = scaled / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.modulators[type].setGain(factor);
		}
	}

	/**
	 * Passes the raw byte to setCurve on envelope modulator type of every voice; setStaticParam
	 * calls it for types 3, 4 and 5.
	 */
	private void setAttackTime(int type, byte value)
	{
		this.attackTimes[type] = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((GatedEnvelope) voice.modulators[type]).setCurve(value);
		}
	}

	/**
	 * Only a change acts: the held note is dropped. Switching hold on outside recording and
	 * arpeggio mode also releases every sounding fader through releaseVoices(false), which leaves
	 * queued events in place.
	 */
	private void setHold(boolean hold)
	{
		if (hold != this.hold)
		{
			this.hold = hold;
			this.heldNote.clear();
			if (hold && !this.recording && !this.arpEnabled)
			{
				this.releaseVoices(false);
			}
		}
	}

	/**
	 * Envelopes 3-5 map to ids 10, 13 and 38. levelToMs turns the scaled level into milliseconds
	 * (level 50 gives 625), and the result goes to setAttack.
	 */
	private void setDecayTime(int type, byte value)
	{
		this.decayTimes[type] = value;
		int modType = -1;
		switch (type)
		{
			case 3 :
				modType = 10;
				break;
			case 4 :
				modType = 13;
				break;
			case 5 :
				modType = 38;
				break;
			default :
				modType = -1;
				break;
		}
		int scaled = this.scaleParam(modType, value, this.subdivision, this.octaveRange);
		float timeMs = levelToMs(scaled);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((GatedEnvelope) voice.modulators[type]).setAttack(timeMs);
		}
	}

	/**
	 * Accepts -2..2 and sets octaveFactor to 2 raised to that value; any other value throws.
	 */
	private void setOctaveShift(byte mode)
	{
		this.octaveShiftRaw = mode;
		switch (mode)
		{
			case 2 :
				this.octaveFactor = 4.0f;
				return;
			case 1 :
				this.octaveFactor = 2.0f;
				return;
			case 0 :
				this.octaveFactor = 1.0f;
				return;
			case -1 :
				this.octaveFactor = 0.5f;
				return;
			case -2 :
				this.octaveFactor = 0.25f;
				return;
		}
		throw new RuntimeException("Unsupported octaveShift: " + mode);
	}

	/**
	 * Envelopes 3-5 map to ids 11, 14 and 39. levelToTimeOffset turns the scaled level into
	 * 0.5..20000, and the result goes to setDecay.
	 */
	private void setSustainLevel(int index, byte value)
	{
		this.sustainLevels[index] = value;
		int modType = -1;
		switch (index)
		{
			case 3 :
				modType = 11;
				break;
			case 4 :
				modType = 14;
				break;
			case 5 :
				modType = 39;
				break;
			default :
				modType = -1;
				break;
		}
		int amount = this.scaleParam(modType, value, this.subdivision, this.octaveRange);
		float sustainLevel = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((GatedEnvelope) voice.modulators[index]).setDecay(sustainLevel);
		}
	}

	private void setDriveShape(byte value)
	{
		this.driveShape = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setPrimaryIndex(value);
		}
	}

	private void setReleaseTime(int index, byte value)
	{
		this.releaseTimes[index] = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			((GatedEnvelope) voice.modulators[index]).setMode(value);
		}
	}

	private void setLegato(boolean value)
	{
		this.legato = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setGateA(value);
		}
	}

	private void setMixDepth(byte value)
	{
		this.mixDepth = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoA.setCurve(value);
		}
	}

	/**
	 * Id 26 is scaled through the matrix, and level / 100 becomes every voice's primary cutoff.
	 */
	private void setResonance(byte value)
	{
		this.resonance = value;
		float amount = this.scaleParam(26, value, this.subdivision, this.octaveRange);
		float factor = amount / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setPrimaryCutoff(factor);
		}
	}

	/**
	 * Id 16 is scaled, then passed through levelToMs: level 40 gives 0.01024 * 20000 = 204.8 ms
	 * for the first LFO's attack.
	 */
	private void setCutoff(byte value)
	{
		this.cutoff = value;
		int amount = this.scaleParam(16, value, this.subdivision, this.octaveRange);
		float timeMs = levelToMs(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoA.setAttack(timeMs);
		}
	}

	private void setUnisonEnabled(boolean value)
	{
		this.unisonEnabled = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setPrimaryFlag(value);
		}
	}

	/**
	 * Id 17 is one of the six levels that scaleParam lifts by octaveRange. levelToTimeOffset then
	 * maps level 0 to 0.5 and level 100 to 20000 for the first LFO's decay.
	 */
	private void setFilterEnv(byte value)
	{
		this.filterEnv = value;
		int amount = this.scaleParam(17, value, this.subdivision, this.octaveRange);
		float sustainLevel = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoA.setDecay(sustainLevel);
		}
	}

	private void setPortamento(byte value)
	{
		this.portamento = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setPrimaryType(value);
		}
	}

	/**
	 * Id 19 is lifted by octaveRange like id 17; the result becomes the first LFO's hold.
	 */
	private void setLfoRate(byte value)
	{
		this.lfoRate = value;
		int amount = this.scaleParam(19, value, this.subdivision, this.octaveRange);
		float holdTime = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoA.setHold(holdTime);
		}
	}

	private void setPrimaryMode(byte value)
	{
		this.primaryMode = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setAuxMode(value);
		}
	}

	/**
	 * Id 18 / 100 becomes the first LFO's release on every voice.
	 */
	private void setLfoDepth(byte value)
	{
		this.lfoDepth = value;
		float amount = this.scaleParam(18, value, this.subdivision, this.octaveRange);
		float value2 = amount / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoA.setRelease(value2);
		}
	}

	private void setMidiLink(boolean midiLink)
	{
		this.midiLink = midiLink;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setGateB(midiLink);
		}
	}

	/**
	 * Id 20 / 100 becomes each voice's base level, and its square goes to the mixer through
	 * updateLimiter. Level 50 gives 0.5 per voice and 0.25 to the mixer.
	 */
	private void setVolume(byte value)
	{
		this.attackRaw = value;
		float scaled = this.scaleParam(20, value, this.subdivision, this.octaveRange);
		float clamped = scaled / 100.0f;
		this.sustainSquared = clamped * clamped;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setBaseLevel(clamped);
		}
		this.updateLimiter();
	}

	/**
	 * Id 27 / 100 becomes every voice's secondary cutoff.
	 */
	private void setStereoSpread(byte value)
	{
		this.stereoSpread = value;
		float effectValue = this.scaleParam(27, value, this.subdivision, this.octaveRange);
		float effect = effectValue / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setSecondaryCutoff(effect);
		}
	}

	/**
	 * arpMode follows arpEnabled and not holdState. A change only flags needsRebuild; render
	 * rebuilds the arpeggio or resets the voices before its next dispatch.
	 */
	private void setArpEnabled(boolean enabled)
	{
		this.arpEnabled = enabled;
		boolean newMode = enabled && !this.holdState;
		if (this.arpMode != newMode)
		{
			this.arpMode = newMode;
			this.needsRebuild = true;
		}
	}

	private void setLayerEnabled(boolean value)
	{
		this.layerEnabled = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setSecondaryFlag(value);
		}
	}

	/**
	 * An unchanged direction keeps the cursor. A new direction restarts the arpeggiator at that
	 * direction's start position with the current rate.
	 */
	private void setArpMode(byte direction)
	{
		if (direction != this.arpDirection)
		{
			this.arpDirection = direction;
			this.arpeggiator.setMode(direction, this.arpRate);
		}
	}

	/**
	 * Id 28 is clamped to -63..63 when modulated, and the int goes to every voice's secondary
	 * knob.
	 */
	private void setSubOctave(byte value)
	{
		this.subOctave = value;
		int effect = this.scaleParam(28, value, this.subdivision, this.octaveRange);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setSecondaryKnob(effect);
		}
	}

	/**
	 * Only stored: render passes arpRate to each step, so the new value applies from the next step
	 * without moving the cursor.
	 */
	private void setArpRate(byte rate)
	{
		this.arpRate = rate;
	}

	/**
	 * Id 29 is also clamped to -63..63 by scaleParam when modulated.
	 */
	private void setLfoPhase(byte value)
	{
		this.lfoPhase = value;
		int effectValue = this.scaleParam(29, value, this.subdivision, this.octaveRange);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setSecondaryShape(effectValue);
		}
	}

	/**
	 * startRecording sets this to true, which pauses the arpeggiator. The same change test as in
	 * setArpEnabled decides whether render must rebuild.
	 */
	private void setHoldState(boolean hold)
	{
		this.holdState = hold;
		boolean newMode = this.arpEnabled && !hold;
		if (this.arpMode != newMode)
		{
			this.arpMode = newMode;
			this.needsRebuild = true;
		}
	}

	private void setMasterGain(byte value)
	{
		this.masterGain = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setSecondaryMode(value);
		}
		this.extraChannel.setSecondaryMode(value);
	}

	/**
	 * Picks the arpeggiator rate for id 37. When tempo-synced it reads pitchTable through
	 * mapIndexFromLevel (level 50 gives slot 6, the 1/6 note); otherwise it uses levelToFreq.
	 * updateRate runs only when the rate changes, and it keeps the step position in proportion.
	 */
	private void setPitchBend(byte value)
	{
		this.pitchBend = value;
		float rate;
		if (this.octaveEnabled)
		{
			int t = this.mapIndexFromLevel(this.scaleParam(37, value, this.subdivision, this.octaveRange));
			rate = this.pitchTable[t];
		}
		else
		{
			rate = this.levelToFreq(this.scaleParam(37, value, this.subdivision, this.octaveRange));
		}
		float prev = this.pitchRate;
		this.pitchRate = rate;
		if (rate != prev)
		{
			this.updateRate(false);
		}
	}

	private void setRingAmount(byte value)
	{
		this.ringAmount = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setSecondaryType(value);
		}
		this.extraChannel.setSecondaryType(value);
	}

	/**
	 * On a change the rate is derived again, because setPitchBend reads octaveEnabled.
	 */
	private void setOctaveEnabled(boolean octaveEnabled)
	{
		if (octaveEnabled != this.octaveEnabled)
		{
			this.octaveEnabled = octaveEnabled;
			this.setPitchBend(this.pitchBend);
		}
	}

	private void setMute(boolean value)
	{
		this.mute = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsBEnabled(value);
		}
	}

	/**
	 * Id 30 may be modulated down to -100, so the pan handed to the voices ranges from -1 to 1.
	 */
	private void setFineTune(byte value)
	{
		this.fineTune = value;
		float effect = this.scaleParam(30, value, this.subdivision, this.octaveRange);
		float weight = effect / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setPan(weight);
		}
	}

	private void setEchoFeedback(byte value)
	{
		this.echoFeedback = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setCurve(value);
		}
	}

	private void setFilterKeyTrack(byte value)
	{
		this.filterKeyTrack = value;
		int amount = this.scaleParam(53, value, this.subdivision, this.octaveRange);
		float timeMs = levelToMs(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setAttack(timeMs);
		}
	}

	/**
	 * Maps 0..100 onto 0.02..1.0: level 0 gives 0.02 and level 50 gives 0.51.
	 */
	private void setNoiseAmount(byte value)
	{
		this.noiseAmount = value;
		float amount = this.scaleParam(52, value, this.subdivision, this.octaveRange);
		float mixed = amount / 100.0f * 0.98f + 0.02f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setTone(mixed);
		}
	}

	/**
	 * Id 54 is lifted by octaveRange; the levelToTimeOffset result becomes the third LFO's decay.
	 */
	private void setFilterAttack(byte value)
	{
		this.filterAttack = value;
		int amount = this.scaleParam(54, value, this.subdivision, this.octaveRange);
		float timeMs = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setDecay(timeMs);
		}
	}

	/**
	 * Id 0 / 100 becomes every voice's shape amount.
	 */
	private void setMasterVolume(byte value)
	{
		this.masterVolume = value;
		float scaled = this.scaleParam(0, value, this.subdivision, this.octaveRange);
		float clamped = scaled / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setShapeAmount(clamped);
		}
	}

	private void setVoiceEnabled(boolean value)
	{
		this.voiceEnabled = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setEnabled(value);
		}
	}

	private void setDetuneSpread(byte detuneSpread2)
	{
		this.detuneSpread = detuneSpread2;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setAssignMode(detuneSpread2);
		}
	}

	private void setFilterSustain(byte value)
	{
		this.filterSustain = value;
		float amount = this.scaleParam(57, value, this.subdivision, this.octaveRange);
		float factor = amount / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setGain(factor);
		}
	}

	/**
	 * Changes the velocity weight for every instance. A value of 0 plays all velocities at full
	 * level; 100 scales linearly from 0 at velocity 0 to 1 at velocity 127.
	 */
	public static void setPercent(int value)
	{
		percent = value;
		percentGain = value / 1e2f;
	}

	/**
	 * Id 56 is the last of the six levels lifted by octaveRange; the result becomes the third
	 * LFO's hold.
	 */
	private void setFilterDecay(byte value)
	{
		this.filterDecay = value;
		int amount = this.scaleParam(56, value, this.subdivision, this.octaveRange);
		float holdTime = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setHold(holdTime);
		}
	}

	private void setReverse(boolean value)
	{
		this.reverse = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setAuxEnabled(value);
		}
	}

	private void setFilterRelease(byte value)
	{
		this.filterRelease = value;
		float amount = this.scaleParam(55, value, this.subdivision, this.octaveRange);
		float factor = amount / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoC.setRelease(factor);
		}
	}

	/**
	 * Id 35 / 100 becomes the gain of the shared selector that initFromConfig handed to every
	 * voice.
	 */
	private void setBandwidth(byte value)
	{
		this.bandwidth = value;
		float amount = this.scaleParam(35, value, this.subdivision, this.octaveRange);
		float factor = amount / 100.0f;
		this.envelope.setGain(factor);
	}

	private void setAccent(boolean value)
	{
		this.accent = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setHold(value);
		}
	}

	/**
	 * Id 34 goes through levelToFloat (4 at level 0, 8 at level 100), and the result becomes the
	 * shared selector's rate.
	 */
	private void setFilterDepth(byte value)
	{
		this.filterDepth = value;
		int amount = this.scaleParam(34, value, this.subdivision, this.octaveRange);
		float level = levelToFloat(amount);
		this.envelope.setRate(level);
	}

	private void setPanKeyTrack(byte value)
	{
		this.panKeyTrack = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setCurve(value);
		}
	}

	private void setPitchEnv(byte value)
	{
		this.pitchEnv = value;
		int amount = this.scaleParam(21, value, this.subdivision, this.octaveRange);
		float timeMs = levelToMs(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setAttack(timeMs);
		}
	}

	private void setPitchEnvDepth(byte value)
	{
		this.pitchEnvDepth = value;
		int amount = this.scaleParam(22, value, this.subdivision, this.octaveRange);
		float timeMs = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setDecay(timeMs);
		}
	}

	private void setSoftPedal(boolean value)
	{
		this.softPedal = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setEnabled(value);
		}
	}

	/**
	 * Inverse of levelToMs. It clamps milliseconds to 0..20000, takes the fifth root of the
	 * fraction and rounds to 0..100: 625 ms gives 0.03125, root 0.5, byte 50, and levelToMs(50)
	 * gives 625 back.
	 */
	public static byte floatToLevelByte(float value)
	{
		float clamped = value < 0.0f ? 0.0f : (value > 20000.0f ? 20000.0f : value);
		float normalized = (clamped - 0.0f) / 20000.0f;
		float linear = normalized < 0.0f ? 0.0f : (normalized > 1.0f ? 1.0f : normalized);
		float raised = (float) pow(linear, 0.2f);
		float level = raised * 100.0f + 0.5f;
		return (byte) (int) level;
	}

	private void setVibratoRate(byte value)
	{
		this.vibratoRate = value;
		float amount = this.scaleParam(25, value, this.subdivision, this.octaveRange);
		float factor = amount / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setGain(factor);
		}
	}

	/**
	 * Fifth-power curve from level 0..100 to 0..20000 ms, with fine steps at the low end: level 10
	 * gives 0.2 ms, level 50 gives 625 ms.
	 */
	private static float levelToMs(int value)
	{
		return (float) (pow(value / 100.0f, 5.0) * 20000.0) + 0.0f;
	}

	/**
	 * Formats the levelToMs value with precision chosen by size. Level 100 (20000 ms) shows as
	 * seconds with one decimal, level 80 (6553.6 ms) as seconds with two, level 50 (625 ms) as
	 * whole milliseconds, and smaller values with one or two decimals.
	 */
	private static String formatTime(int value)
	{
		float ms = levelToMs(value);
		if (ms >= 10000.0f)
		{
			return String.valueOf(RoundingUtils.roundFloat(ms / 1000.0f, 1)) + "s";
		}
		else if (ms >= 1000.0f)
		{
			return String.valueOf(RoundingUtils.roundFloat(ms / 1000.0f, 2)) + "s";
		}
		else if (ms >= 100.0f)
		{
			return String.valueOf((int) RoundingUtils.roundFloat(ms, 0)) + "ms";
		}
		else if (ms >= 10.0f)
		{
			return String.valueOf(RoundingUtils.roundFloat(ms, 1)) + "ms";
		}
		else
		{
			return String.valueOf(RoundingUtils.roundFloat(ms, 2)) + "ms";
		}
	}

	private void setVibratoDepth(byte value)
	{
		this.vibratoDepth = value;
		int amount = this.scaleParam(24, value, this.subdivision, this.octaveRange);
		float holdTime = levelToTimeOffset(amount);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setHold(holdTime);
		}
	}

	private void setTremoloRate(byte value)
	{
		this.tremoloRate = value;
		float amount = this.scaleParam(23, value, this.subdivision, this.octaveRange);
		float factor = amount / 100.0f;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.lfoB.setRelease(factor);
		}
	}

	/**
	 * Inverse of levelToTimeOffset over 0.5..20000: subtracts 0.5, divides by 19999.5, takes the
	 * fifth root and rounds to 0..100.
	 */
	public static byte floatToRateByte(float rate)
	{
		float clamped1 = rate < 0.5f ? 0.5f : (rate > 20000.0f ? 20000.0f : rate);
		float normalized = (clamped1 - 0.5f) / 19999.5f;
		float clamped2 = normalized < 0.0f ? 0.0f : (normalized > 1.0f ? 1.0f : normalized);
		float raised = (float) pow(clamped2, 0.2f);
		float scaled = raised * 100.0f + 0.5f;
		return (byte) (int) scaled;
	}

	public static int getPercent()
	{
		return percent;
	}

	private void setSustainPedal(boolean value)
	{
		this.sustainPedal = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsAEnabled(value);
		}
	}

	private void updateLimiter()
	{
		this.mixer.updateGain(this.sustainSquared);
	}

	/**
	 * Same fifth-power curve as levelToMs but over 0.5..20000, so level 0 gives 0.5 and level 50
	 * about 625.5.
	 */
	private static float levelToTimeOffset(int value)
	{
		return (float) (pow(value / 100.0f, 5.0) * 19999.5) + 0.5f;
	}

	private void setDelayTime(byte value)
	{
		this.delayTime = value;
		int amount = this.scaleParam(58, value, this.subdivision, this.subdivision);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsBRate(amount);
		}
	}

	/**
	 * Blends full level with velocity by percentGain. At 0.85, velocity 127 gives 1.0, velocity 0
	 * gives 0.15, and velocity 64 about 0.58.
	 */
	private static float velocityScaling(int vel)
	{
		float gain = percentGain;
		return 1f - gain + vel / 127f * gain;
	}

	/**
	 * Same size thresholds as formatTime, applied to the levelToTimeOffset value.
	 */
	private static String formatTimeMs(int value)
	{
		float ms = levelToTimeOffset(value);
		if (ms >= 10000.0f)
		{
			return String.valueOf(RoundingUtils.roundFloat(ms / 1000.0f, 1)) + "s";
		}
		else if (ms >= 1000.0f)
		{
			return String.valueOf(RoundingUtils.roundFloat(ms / 1000.0f, 2)) + "s";
		}
		else if (ms >= 100.0f)
		{
			return String.valueOf((int) RoundingUtils.roundFloat(ms, 0)) + "ms";
		}
		else if (ms >= 10.0f)
		{
			return String.valueOf(RoundingUtils.roundFloat(ms, 1)) + "ms";
		}
		else
		{
			return String.valueOf(RoundingUtils.roundFloat(ms, 2)) + "ms";
		}
	}

	private void setReverbOn(boolean value)
	{
		this.reverbOn = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setOutputCopy(value);
		}
	}

	/**
	 * Runs from render when arp mode turns off. Every fader gets hold(0), each stored arpeggio
	 * event is played as a plain note with its value as velocity, and the events return to the
	 * free list.
	 */
	private void resetVoices()
	{
		Iterator<TimedFader> iterator = this.voicePool.iterator();
		while (iterator.hasNext())
		{
			TimedFader fader = iterator.next();
			fader.hold(0);
		}
		NoteList events = this.arpeggiator.events;
		int size = events.size;
		NoteEvent[] items = events.items;
		for (int i = 0; i < size; i++)
		{
			NoteEvent entry = items[i];
			this.playNote(entry.key, entry.value, 0);
		}
		this.arpeggiator.clearEvents();
	}

	private void setDelayFeedback(byte value)
	{
		this.delayFeedback = value;
		int amount = this.scaleParam(59, value, this.subdivision, this.octaveRange);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsBDetune(amount);
		}
	}

	/**
	 * Stores into keyTrack and sets the modulation target of modulator index on every voice.
	 */
	private void setNoteVelocity(int index, byte value)
	{
		this.keyTrack[index] = value;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setModulationTarget(index, value);
		}
	}

	private void setDelayMix(byte gain)
	{
		this.delayMix = gain;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsBWaveform(gain);
		}
		this.extraChannel.setUnitsBWaveform(gain);
	}

	/**
	 * Converts pitchRate to a rounded nanosecond period: 2 steps per second give 500,000,000. A
	 * pitchRate of 0 divides to infinity, which the cast turns into Long.MAX_VALUE. With reset,
	 * elapsed is set to a full period so the next arp render steps at once. Otherwise elapsed is
	 * rescaled so the same fraction of the step has passed: 300,000,000 of 500,000,000 becomes
	 * 150,000,000 of 250,000,000.
	 */
	private void updateRate(boolean reset)
	{
		long prevNanos = this.periodNanos;
		long nanos = (long) (1E09 / this.pitchRate + 0.5);
		this.periodNanos = nanos;
		if (reset)
		{
			this.elapsedNanos = nanos;
		}
		else if (nanos != prevNanos)
		{
			this.elapsedNanos = this.elapsedNanos * nanos / prevNanos;
		}
	}

	private void setSpreadAmount(byte value)
	{
		this.spreadAmount = value;
		int amount = this.scaleParam(32, value, this.subdivision, this.octaveRange);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsARate(amount);
		}
	}

	/**
	 * Joins with commas and no spaces, so {0, 4, 7} gives the text 0,4,7; an empty array gives an
	 * empty string.
	 */
	private String joinOffsets(int[] values)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			if (i != 0)
			{
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Takes one of three routes. Inputs in 0.95..1.14 use the series below. Other positive values
	 * are split into exponent and mantissa and use the tables. Zero gives negative infinity, and
	 * negatives and NaN give NaN, since NaN fails both comparisons.
	 */
	public static double log(double d)
	{
		double multiply = 0d;
		if (d > 0.0)
		{
			if (d == Double.POSITIVE_INFINITY)
			{
				return Double.POSITIVE_INFINITY;
			}
			if (d > 0.95)
			{
				/*
				 * For x near 1 use the series ln((1 + q) / (1 - q)) = 2q (1 + q^2 / 3 + q^4 / 5 + ...) with q = (x - 1) / (x + 1).
				 */
				if (d < 1.14)
				{
					double divide = (d - 1.0) / (d + 1.0);
					double divideSquared = divide * divide;
					return divide * (divideSquared * ((((0.18181818181818182 * divideSquared + 0.2222222222222222) * divideSquared
						+ 0.2857142857142857) * divideSquared + 0.4) * divideSquared + 0.6666666666666666) + 2.0);
				}
			}
			else if (d < MANTISSA_LIMIT)
			{
				/*
				 * Denormalized input: scale by 2^52 and subtract 52 log(2.0) afterwards.
				 */
				d *= SCALE_UP;
				multiply = -52d * LN_2;
			}

			/*
			 * Extract exponent and mantissa and look up table values.
			 */
			int highBits = (int) (Double.doubleToRawLongBits(d) >> 32);
			int exponent = (highBits >> 20) - 1023;
			// The top 32 bits hold the sign, 11 exponent bits and 20 mantissa bits. Shifting left
			// 12 and then right 20 keeps the top 12 mantissa bits as an index from 0 to 4095.
			int index = highBits << 12 >>> 20;
			double divide = d * POW2_TABLE[-exponent + 1074] * RECIPROCAL_TABLE[index] - 1.0;
			// The result adds exponent * ln 2, the table entry for the top mantissa bits, and the
			// three-term series divide - divide^2 / 2 + divide^3 / 3 for ln(1 + divide), here
			// written in factored form.
			return multiply + exponent * LN_2 + (LOG_MANTISSA[index]
				+ divide * (1.0 - (0.5 - 0.3333333333333333 * divide) * divide));
		}
		if (d == 0.0)
		{
			return Double.NEGATIVE_INFINITY;
		}
		return Double.NaN;
	}

	private void setTremoloDepth(byte value)
	{
		this.tremoloDepth = value;
		int amount = this.scaleParam(33, value, this.subdivision, this.octaveRange);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsADetune(amount);
		}
	}

	/**
	 * Returns an empty map built with 62 as its constructor argument, matching the 62 parameter
	 * ids. defaultModMatrix returns a fresh one on each call.
	 */
	public static IntIntMap newDefaultMatrix()
	{
		return new IntIntMap(62);
	}

	private void setUnisonDetune(byte unisonDetune)
	{
		this.unisonDetune = unisonDetune;
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setUnitsWaveform(unisonDetune);
		}
		this.extraChannel.setUnitsWaveform(unisonDetune);
	}

	public static IntIntMap defaultModMatrix()
	{
		return newDefaultMatrix();
	}

	/**
	 * Note number to frequency, including the octave shift: with octaveFactor 2 each note sounds
	 * at twice its midiToFrequency value.
	 */
	private float levelToGain(int index)
	{
		return PitchUtil.midiToFrequency(index) * this.octaveFactor;
	}

	/**
	 * Pattern 0 plays plain notes, pattern 1 glides from the previous batch, and pattern 2 retunes
	 * the previous batch's voice. A change drops both glide batches, so no fader queued under the
	 * old pattern is reused.
	 */
	private void setArpPattern(byte value)
	{
		if (value != this.arpPattern)
		{
			this.arpPattern = value;
			this.noteQueues.clear();
		}
	}

	/**
	 * Splits val into whole units and 1/1024 steps, then multiplies two table entries by a
	 * fourth-order series for the remainder below 1/1024. For val 1.5, tmpA is 1, tmpB is 512 and
	 * the remainder is 0. Above EXP_OVERFLOW_LIMIT the result is positive infinity.
	 */
	public static double exp(double val)
	{
		if (val >= 0.0)
		{
			if (val > EXP_OVERFLOW_LIMIT)
			{
				return Double.POSITIVE_INFINITY;
			}
			int tmp = (int) (1024.0 * val);
			int tmpA = tmp >> 10;
			int tmpB = tmp - (tmpA << 10);
			double dtemp = val - tmpA - tmpB * 0.0009765625;
			return EXP_TABLE[tmpA] * (EXP_COARSE[tmpB + 1024]
				* (dtemp * (((0.041666666666666664 * dtemp + 0.16666666666666666) * dtemp + 0.5) * dtemp + 1.0) + 1.0));
		}
		if (!(val >= EXP_UNDERFLOW_LIMIT))
		{
			// below the underflow limit the result is 0, NaN stays NaN
			return !(val < EXP_UNDERFLOW_LIMIT) ? Double.NaN : 0.0;
		}
		// For negative input the casts round toward zero: val -1.5 gives tmp -1536, tmpA -1 and
		// tmpB -512. EXP_COARSE is then read at index 512, and the remainder stays in (-1/1024,
		// 0].
		int tmp = -(int) -(1024.0 * val);
		int tmpA = -(-tmp >> 10);
		int tmpB = tmp - (tmpA << 10);
		double whole = tmpA;
		double dtemp = val - whole - tmpB * 0.0009765625;
		double result = EXP_NEG_TABLE[-tmpA] * (EXP_COARSE[tmpB + 1024]
			* (dtemp * (((0.041666666666666664 * dtemp + 0.16666666666666666) * dtemp + 0.5) * dtemp + 1.0) + 1.0));
		return !(whole >= -705.0) ? result * SCALE_DOWN : result;
	}

	/**
	 * Id 36 becomes an exponent on GLIDE_BASE that runs from 72 (level 0) to 1 (level 100); level
	 * 50 gives 36.5. The power becomes every voice's glide time.
	 */
	private void setFilterPitch(byte value)
	{
		this.filterPitch = value;
		float exponent = levelToGlideExponent(this.scaleParam(36, value, this.subdivision, this.octaveRange));
		float rate = (float) pow(GLIDE_BASE, exponent);
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setGlideTime(rate);
		}
	}

	/**
	 * Subdivision scales every matrix amount in scaleParam, so each id with a matrix entry is
	 * applied again. applyParam throws for ids it does not handle, so matrix keys must stay within
	 * 0-40 and 52-59.
	 */
	private void setSubdivision(byte value)
	{
		this.subdivision = value;
		IntIntMap matrix = this.modMatrix;
		int[] keys = matrix.keys;
		int size = matrix.size;
		for (int i = 0; i < size; i++)
		{
			applyParam(keys[i]);
		}
	}

	/**
	 * scaleParam lifts levels by octaveRange only for ids 17, 19, 22, 24, 54 and 56, so exactly
	 * their six setters run again. A new id in that list needs its setter here as well.
	 */
	private void setOctaveRange(byte value)
	{
		this.octaveRange = value;
		this.setFilterEnv(this.filterEnv);
		this.setLfoRate(this.lfoRate);
		this.setPitchEnvDepth(this.pitchEnvDepth);
		this.setVibratoDepth(this.vibratoDepth);
		this.setFilterAttack(this.filterAttack);
		this.setFilterDecay(this.filterDecay);
	}

	/**
	 * In arp mode the key leaves the arpeggio. Otherwise noteOn handles hold mode first and then
	 * passes the velocity to hold on the faders playing that key.
	 */
	@Override protected void onPairEvent(final int key, int velocity)
	{
		if (this.arpMode)
		{
			this.arpeggiator.removeEvent(key);
		}
		else
		{
			noteOn(key, velocity);
		}
	}

	/**
	 * Maps a 0..100 level onto the 18 slots in reverse. Level 0 gives slot 17 (16/1), and level 50
	 * gives 17 - 9 = 8 (1/4). Level 100 gives 18, which is clamped so the result is slot 0 (1/64).
	 */
	int mapIndex(int ratioIndex)
	{
		// higher levels select the shorter note values at the start of the table
		int length = this.pitchTable.length;
		int mapValue = (int) ((float) ratioIndex * length / 100f);
		if (mapValue >= length)
			mapValue = length - 1;
		return length - 1 - mapValue;
	}

	/**
	 * Arp mode adds the key only once, keeping the first velocity for a duplicate. Otherwise a key
	 * already sounding on an active fader is not started again, and a new key goes to playNote
	 * with extra as its note id.
	 */
	@Override protected void onTripleEvent(final int key, int velocity, int extra)
	{
		if (this.arpMode)
		{
			this.arpeggiator.addEventUnique(key, velocity);
		}
		else
		{
			Iterator<TimedFader> iterator = this.voicePool.iterator();
			while (iterator.hasNext())
			{
				TimedFader active = iterator.next();
				if (active.remaining == key && active.isActive())
				{
					return;
				}
			}
			playNote(key, velocity, extra);
		}
	}

	public String formatDecayTime(int index, int value)
	{
		return SynthAudioSource.formatTime(value);
	}

	/**
	 * Linear from 4 to 8 over levels 0..100; the rate of 4 that initFromConfig sets matches level
	 * 0.
	 */
	float levelToFloat(int level)
	{
		return level * 4f / 100f + 4f;
	}

	public String formatSustainLevel(int index, int value)
	{
		return SynthAudioSource.formatTimeMs(value);
	}

	public String formatCutoff(int value)
	{
		return SynthAudioSource.formatTime(value);
	}

	public String formatFilterEnv(int value)
	{
		return formatTimeMs(value);
	}

	/**
	 * Applies a parameter again from its stored raw value, so derived values pick up new matrix or
	 * subdivision settings. Ids 1 and 2 re-send the echo's own stored settings and 3 does nothing.
	 * Ids 41-51, 60, 61 and unknown ids throw.
	 */
	public void applyParam(int param)
	{
		switch (param)
		{
			case 0 :
				setMasterVolume(this.masterVolume);
				break;
			case 1 :
			{
				StereoBalance echo = this.echo;
				echo.setPreset(echo.presetIndex);
				break;
			}
			case 2 :
			{
				StereoBalance echo = this.echo;
				echo.setBalance(echo.balanceSetting);
				break;
			}
			case 3 :
				break;
			case 4 :
				setCoarse(0, this.coarse[0]);
				break;
			case 5 :
				setModDepth(0, this.modDepth[0]);
				break;
			case 6 :
				setCoarse(1, this.coarse[1]);
				break;
			case 7 :
				setModDepth(1, this.modDepth[1]);
				break;
			case 8 :
				setCoarse(2, this.coarse[2]);
				break;
			case 9 :
				setModDepth(2, this.modDepth[2]);
				break;
			case 10 :
				setDecayTime(3, this.decayTimes[3]);
				break;
			case 11 :
				setSustainLevel(3, this.sustainLevels[3]);
				break;
			case 12 :
				setModDepth(3, this.modDepth[3]);
				break;
			case 13 :
				setDecayTime(4, this.decayTimes[4]);
				break;
			case 14 :
				setSustainLevel(4, this.sustainLevels[4]);
				break;
			case 15 :
				setModDepth(4, this.modDepth[4]);
				break;
			case 16 :
				setCutoff(this.cutoff);
				break;
			case 17 :
				setFilterEnv(this.filterEnv);
				break;
			case 18 :
				setLfoDepth(this.lfoDepth);
				break;
			case 19 :
				setLfoRate(this.lfoRate);
				break;
			case 20 :
				setVolume(this.attackRaw);
				break;
			case 21 :
				setPitchEnv(this.pitchEnv);
				break;
			case 22 :
				setPitchEnvDepth(this.pitchEnvDepth);
				break;
			case 23 :
				setTremoloRate(this.tremoloRate);
				break;
			case 24 :
				setVibratoDepth(this.vibratoDepth);
				break;
			case 25 :
				setVibratoRate(this.vibratoRate);
				break;
			case 26 :
				setResonance(this.resonance);
				break;
			case 27 :
				setStereoSpread(this.stereoSpread);
				break;
			case 28 :
				setSubOctave(this.subOctave);
				break;
			case 29 :
				setLfoPhase(this.lfoPhase);
				break;
			case 30 :
				setFineTune(this.fineTune);
				break;
			case 31 :
				setDetune(this.detune);
				break;
			case 32 :
				setSpreadAmount(this.spreadAmount);
				break;
			case 33 :
				setTremoloDepth(this.tremoloDepth);
				break;
			case 34 :
				setFilterDepth(this.filterDepth);
				break;
			case 35 :
				setBandwidth(this.bandwidth);
				break;
			case 36 :
				setFilterPitch(this.filterPitch);
				break;
			case 37 :
				setPitchBend(this.pitchBend);
				break;
			case 38 :
				setDecayTime(5, this.decayTimes[5]);
				break;
			case 39 :
				setSustainLevel(5, this.sustainLevels[5]);
				break;
			case 40 :
				setModDepth(5, this.modDepth[5]);
				break;
			case 52 :
				this.setNoiseAmount(this.noiseAmount);
				break;
			case 53 :
				this.setFilterKeyTrack(this.filterKeyTrack);
				break;
			case 54 :
				this.setFilterAttack(this.filterAttack);
				break;
			case 55 :
				this.setFilterRelease(this.filterRelease);
				break;
			case 56 :
				this.setFilterDecay(this.filterDecay);
				break;
			case 57 :
				this.setFilterSustain(this.filterSustain);
				break;
			case 58 :
				this.setDelayTime(this.delayTime);
				break;
			case 59 :
				this.setDelayFeedback(this.delayFeedback);
				break;
			default :
				throw new RuntimeException(
					"ERROR: The parameter: " + param + " is not supported for this audiSource!");
		}
	}

	public String formatLfoRate(int value)
	{
		return formatTimeMs(value);
	}

	/**
	 * Removes queue from voiceQueues[global], where global is 0 or 1.
	 */
	public void addVoiceEvent(VoiceSettings queue, int global)
	{
		this.voiceQueues[global].remove(queue);
	}

	/**
	 * Routes a parameter id from 0 to 61 to its setter. Id 3 stores the inherited state byte,
	 * 42-51 become effect chain values 0-9, and 60 and 61 apply their dependent parameters again.
	 * Other ids throw.
	 */
	@Override public void setParamValue(int param, byte value)
	{
		switch (param)
		{
			case 0 :
				setMasterVolume(value);
				break;
			case 1 :
				this.echo.setPreset(value);
				break;
			case 2 :
				this.echo.setBalance(value);
				break;
			case 3 :
				state = value;
				break;
			case 4 :
				setCoarse(0, value);
				break;
			case 5 :
				setModDepth(0, value);
				break;
			case 6 :
				setCoarse(1, value);
				break;
			case 7 :
				setModDepth(1, value);
				break;
			case 8 :
				setCoarse(2, value);
				break;
			case 9 :
				setModDepth(2, value);
				break;
			case 10 :
				setDecayTime(3, value);
				break;
			case 11 :
				setSustainLevel(3, value);
				break;
			case 12 :
				setModDepth(3, value);
				break;
			case 13 :
				setDecayTime(4, value);
				break;
			case 14 :
				setSustainLevel(4, value);
				break;
			case 15 :
				setModDepth(4, value);
				break;
			case 16 :
				setCutoff(value);
				break;
			case 17 :
				setFilterEnv(value);
				break;
			case 18 :
				setLfoDepth(value);
				break;
			case 19 :
				setLfoRate(value);
				break;
			case 20 :
				setVolume(value);
				break;
			case 21 :
				setPitchEnv(value);
				break;
			case 22 :
				setPitchEnvDepth(value);
				break;
			case 23 :
				setTremoloRate(value);
				break;
			case 24 :
				setVibratoDepth(value);
				break;
			case 25 :
				setVibratoRate(value);
				break;
			case 26 :
				setResonance(value);
				break;
			case 27 :
				setStereoSpread(value);
				break;
			case 28 :
				setSubOctave(value);
				break;
			case 29 :
				setLfoPhase(value);
				break;
			case 30 :
				setFineTune(value);
				break;
			case 31 :
				setDetune(value);
				break;
			case 32 :
				setSpreadAmount(value);
				break;
			case 33 :
				setTremoloDepth(value);
				break;
			case 34 :
				setFilterDepth(value);
				break;
			case 35 :
				setBandwidth(value);
				break;
			case 36 :
				setFilterPitch(value);
				break;
			case 37 :
				setPitchBend(value);
				break;
			case 38 :
				setDecayTime(5, value);
				break;
			case 39 :
				setSustainLevel(5, value);
				break;
			case 40 :
				setModDepth(5, value);
				break;
			case 41 :
				setDelayGain(value);
				break;
			case 42 :
			case 43 :
			case 44 :
			case 45 :
			case 46 :
			case 47 :
			case 48 :
			case 49 :
			case 50 :
			case 51 :
				this.effectChain.setValue(param - 42, value);
				break;
			case 52 :
				this.setNoiseAmount(value);
				break;
			case 53 :
				this.setFilterKeyTrack(value);
				break;
			case 54 :
				this.setFilterAttack(value);
				break;
			case 55 :
				this.setFilterRelease(value);
				break;
			case 56 :
				this.setFilterDecay(value);
				break;
			case 57 :
				this.setFilterSustain(value);
				break;
			case 58 :
				this.setDelayTime(value);
				break;
			case 59 :
				this.setDelayFeedback(value);
				break;
			case 60 :
				this.setSubdivision(value);
				break;
			case 61 :
				this.setOctaveRange(value);
				break;
			default :
				throw new RuntimeException(
					"ERROR: The parameter: " + param + " is not supported for this audiSource!");
		}
	}

	/**
	 * When tempo-synced, mapIndexFromLevel can only reach RATE_LABELS 0-13 (1/64 to 1/1).
	 * Otherwise the levelToFreq rate is formatted.
	 */
	public String formatPitchBend(int value)
	{
		if (this.octaveEnabled)
		{
			return RATE_LABELS[mapIndexFromLevel(value)];
		}
		return NumberFormats.formatFrequencyOrTime(levelToFreq(value));
	}

	/**
	 * With restart, elapsed is set to a full period so the next arp render steps at once. In
	 * either case the cursor returns to the start for the current direction.
	 */
	public void resetArpeggio(boolean restart)
	{
		if (restart)
		{
			this.elapsedNanos = this.periodNanos;
		}
		this.arpeggiator.setMode(this.arpDirection, this.arpRate);
	}

	/**
	 * Routes the 66 static ids. Flags are true only for value 1. Id 37 switches chord mode
	 * directly, 51-55 and 65 go to the effect chain, 56 is ignored, and other ids throw.
	 */
	@Override public void setStaticParam(int param, byte value)
	{
		switch (param)
		{
			case 0 :
				this.dualMode = value == 1;
				break;
			case 1 :
				setHarmonic(0, value);
				break;
			case 2 :
				setFlag(0, value == 1);
				break;
			case 3 :
				setLevel(0, value);
				break;
			case 4 :
				setNoteVelocity(0, value);
				break;
			case 5 :
				setCoarseEnabled(0, value == 1);
				break;
			case 6 :
				setHarmonic(1, value);
				break;
			case 7 :
				setFlag(1, value == 1);
				break;
			case 8 :
				setLevel(1, value);
				break;
			case 9 :
				setNoteVelocity(1, value);
				break;
			case 10 :
				setCoarseEnabled(1, value == 1);
				break;
			case 11 :
				setHarmonic(2, value);
				break;
			case 12 :
				setFlag(2, value == 1);
				break;
			case 13 :
				setLevel(2, value);
				break;
			case 14 :
				setNoteVelocity(2, value);
				break;
			case 15 :
				setCoarseEnabled(2, value == 1);
				break;
			case 16 :
				setAttackTime(3, value);
				break;
			case 17 :
				setReleaseTime(3, value);
				break;
			case 18 :
				setFlag(3, value == 1);
				break;
			case 19 :
				setNoteVelocity(3, value);
				break;
			case 20 :
				setAttackTime(4, value);
				break;
			case 21 :
				setReleaseTime(4, value);
				break;
			case 22 :
				setFlag(4, value == 1);
				break;
			case 23 :
				setNoteVelocity(4, value);
				break;
			case 24 :
				setMixDepth(value);
				break;
			case 25 :
				setPanKeyTrack(value);
				break;
			case 26 :
				setPortamento(value);
				break;
			case 27 :
				setUnisonEnabled(value == 1);
				break;
			case 28 :
				setDriveShape(value);
				break;
			case 29 :
				setRingAmount(value);
				break;
			case 30 :
				setLayerEnabled(value == 1);
				break;
			case 31 :
				setPrimaryMode(value);
				break;
			case 32 :
				setMasterGain(value);
				break;
			case 33 :
				setFeedback(value);
				break;
			case 34 :
				setMute(value == 1);
				break;
			case 35 :
				setUnisonDetune(value);
				break;
			case 36 :
				setReverse(value == 1);
				break;
			case 37 :
				this.intervalsChanged = value == 1;
				break;
			case 38 :
				setArpPattern(value);
				break;
			case 39 :
				setArpEnabled(value == 1);
				break;
			case 40 :
				setArpMode(value);
				break;
			case 41 :
				setArpRate(value);
				break;
			case 42 :
				setOctaveEnabled(value == 1);
				break;
			case 43 :
				setOctaveShift(value);
				break;
			case 44 :
				setSustainPedal(value == 1);
				break;
			case 45 :
				setSoftPedal(value == 1);
				break;
			case 46 :
				setAttackTime(5, value);
				break;
			case 47 :
				setReleaseTime(5, value);
				break;
			case 48 :
				setFlag(5, value == 1);
				break;
			case 49 :
				setNoteVelocity(5, value);
				break;
			case 50 :
				setHold(value == 1);
				break;
			case 51 :
				this.effectChain.setBandOn(0, value == 1);
				break;
			case 52 :
				this.effectChain.setBandOn(1, value == 1);
				break;
			case 53 :
				this.effectChain.setBandOn(2, value == 1);
				break;
			case 54 :
				this.effectChain.setShape(0, value);
				break;
			case 55 :
				this.effectChain.setShape(2, value);
				break;
			case 56 :
				break;
			case 57 :
				setDetuneSpread(value);
				break;
			case 58 :
				setDelayMix(value);
				break;
			case 59 :
				setAccent(value == 1);
				break;
			case 60 :
				setReverbOn(value == 1);
				break;
			case 61 :
				setEchoFeedback(value);
				break;
			case 62 :
				setVoiceEnabled(value == 1);
				break;
			case 63 :
				setLegato(value == 1);
				break;
			case 64 :
				setMidiLink(value == 1);
				break;
			case 65 :
				this.effectChain.setBypass(value == 1);
				break;
			default :
				throw new RuntimeException(
					"ERROR: The static parameter: " + param + " is not supported for this audiSource!");
		}
	}

	public float getPitchRate()
	{
		return this.pitchRate;
	}

	/**
	 * Ends a recording. Offsets come from the history when looping, otherwise from the sounding
	 * faders, and become the chord when there are two or more. A single note or none keeps the old
	 * array, so chord mode is switched on only when the reference changes. holdState is cleared
	 * last, which may flag an arpeggio rebuild.
	 */
	public void resetBuffers()
	{
		int[] previous = this.intervals;
		setIntervals(activeNoteOffsets(this.recordLoop));
		if (this.intervals != previous)
		{
			this.intervalsChanged = true;
		}
		this.recording = false;
		this.recordLoop = false;
		this.history.reset();
		setHoldState(false);
	}

	/**
	 * While recording it previews the offsets resetBuffers would take; otherwise it shows the
	 * stored chord.
	 */
	public String intervalsText()
	{
		return this.recording ? joinOffsets(activeNoteOffsets(this.recordLoop)) : joinOffsets(this.intervals);
	}

	/**
	 * Per block it runs the pending arp switch, event dispatch, at most one arpeggiator step,
	 * voice mixing, effects, and finally peak metering and the limiter. It returns true when
	 * faders or the auxiliary source produced sound in this block.
	 */
	@Override public boolean render(float[][] buffers, int length, long nanos)
	{
		boolean wasActive = this.fxActive;
		int currentAge = this.age;
		// age grows only while it is at or below holdThreshold; NoteQueues.add resets it, and swap
		// compares it against the threshold.
		if (currentAge <= holdThreshold)
		{
			this.age = currentAge + length;
		}
		this.voicePool.compact();
		// A mode switch flagged by setArpEnabled or setHoldState is carried out here, before
		// dispatchEvents, so this block's events already see the new mode.
		if (this.needsRebuild)
		{
			if (this.arpMode)
			{
				rebuildArpeggio();
			}
			else
			{
				resetVoices();
			}
			this.needsRebuild = false;
		}
		dispatchEvents();
		if (this.arpMode)
		{
			long elapsed = this.elapsedNanos;
			long period = this.periodNanos;
			// Subtracting the period keeps the overshoot instead of zeroing it, so steps do not
			// drift. Only one step is taken per block, even if the block is longer than a period.
			if (elapsed >= period)
			{
				this.elapsedNanos = elapsed - period;
				this.arpeggiator.step(this.arpDirection, this.arpRate);
			}
			this.elapsedNanos += nanos;
		}
		Iterator<TimedFader> iterator = this.voicePool.iterator();
		boolean auxActive = this.extraSource.isPlaying();
		boolean rendered;
		// With no faders and no auxiliary sound, every output buffer gets a copy of mixBuffer and
		// the block counts as not rendered.
		if (!iterator.hasNext() && !auxActive)
		{
			for (float[] buffer : buffers)
			{
				System.arraycopy(this.mixBuffer, 0, buffer, 0, length);
			}
			rendered = false;
		}
		else
		{
			rendered = true;
			// fxActive turns on with the first block that has a playing voice and stays on through
			// later silent blocks until both peaks read zero.
			if (!wasActive && hasPlayingVoice())
			{
				this.fxActive = true;
				wasActive = true;
			}
			// The shared selector advances once per block, before any voice fills, because every
			// voice was initialized with this one selector.
			this.envelope.render(length);
			this.mixer.markReset();
			// Each fader fills the buffers and the mixer then adds them up; readSaturated writes
			// the saturated sum back once every source is in.
			while (iterator.hasNext())
			{
				iterator.next().fill(buffers, length);
				this.mixer.accumulate(buffers, length);
			}
			if (auxActive)
			{
				this.extraSource.process(buffers, length);
				this.mixer.accumulate(buffers, length);
			}
			this.mixer.readSaturated(buffers, length);
		}
		// The inherited voices stages run in both branches. The echo balance and the effect chain
		// run only for rendered blocks or while fxActive still holds.
		if (!rendered && !wasActive)
		{
			EfxProvider[] stages = voices;
			for (EfxProvider stage : stages)
			{
				stage.processBuffer(buffers, length);
			}
		}
		else
		{
			EfxProvider[] stages = voices;
			for (EfxProvider stage : stages)
			{
				stage.processBuffer(buffers, length);
			}
			this.echo.applyBalance(buffers, length);
			Reverb chain = this.effectChain;
			if (chain.active)
			{
				chain.processBlock(buffers, length);
			}
		}
		this.filter.updatePeaks(buffers, length);
		this.limiter.pushBlock(buffers, length);
		// A silent block after activity ends the active state only once both peaks are exactly
		// zero.
		if (!rendered && wasActive)
		{
			PeakDetector peaks = this.filter;
			if (peaks.peakLeft == 0.0F && peaks.peakRight == 0.0F)
			{
				this.fxActive = false;
			}
		}
		return rendered;
	}

	public String formatPitchEnv(int value)
	{
		return formatTime(value);
	}

	public String formatPitchEnvDepth(int value)
	{
		return formatTimeMs(value);
	}

	@Override public PeakDetector getRenderInfo()
	{
		return this.filter;
	}

	public String formatVibratoDepth(int value)
	{
		return formatTimeMs(value);
	}

	public String formatFilterKeyTrack(int value)
	{
		return formatTime(value);
	}

	/**
	 * Must run before any setter, since the setters loop over channels and extraChannel. It builds
	 * the shared output objects, one Voice per pooled fader (sharing the selector and both voice
	 * queues), a scratch voice, an arpeggiator sized from the voice count, and the initial step
	 * timer. It then starts a warm-up thread, which it lists in activeThreads.
	 */
	@Override public void initFromConfig(final int voiceCount, int slot, final AudioEncoder settings)
	{
		super.initFromConfig(voiceCount, slot, settings);
		this.sampleRate = settings.getOutputRate();
		(this.effectChain = new Reverb()).init(settings);
		// holdThreshold is static, so only the first instance sets it: 25 ms of samples, for
		// example 1200 at 48000 Hz.
		if (holdThreshold == -1)
		{
			holdThreshold = (int) (this.sampleRate * 25.0F / 1000.0F);
		}
		this.mixBuffer = settings.outputSamples;
		this.mixer = new SaturatingBuffer(voiceCount, settings);
		this.echo = new StereoBalance();
		this.filter = new PeakDetector(settings);
		this.limiter = new StereoReverbCore(settings, false);
		WaveformSelector selector = new WaveformSelector();
		selector.configure(settings, null);
		this.envelope = selector;
		selector.selectWaveform(0);
		selector.setRate(4.0F);
		this.voicePool = new ParamPool<>(voiceCount, 1, true, TimedFader.class);
		// The event map and the held-note queue get twice the voice count.
		int queueSize = voiceCount * 2;
		this.eventQueue = new IntIntIntMap(queueSize);
		this.history = new ValueHistory(voiceCount);
		this.heldNote = new HeldNote(queueSize);
		this.voiceQueues = new ObjectList[2];
		this.voiceQueues[0] = new ObjectList<>(VoiceSettings.class, 50);
		this.voiceQueues[1] = new ObjectList<>(VoiceSettings.class, 50);
		ArrayList<Voice> list = new ArrayList<>();
		// allIterator is used so that every fader, active or not, is paired with a Voice.
		Iterator<TimedFader> iterator = this.voicePool.allIterator();
		while (iterator.hasNext())
		{
			TimedFader fader = iterator.next();
			Voice voice = new Voice();
			ObjectList<VoiceSettings>[] queues = this.voiceQueues;
			voice.initialize(settings, queues[0], queues[1], selector);
			fader.fader = voice;
			list.add(voice);
		}
		int size = list.size();
		Voice[] voices = new Voice[size];
		list.toArray(voices);
		this.channels = voices;
		this.channelCount = size;
		Voice extra = new Voice(1);
		ObjectList<VoiceSettings>[] queues = this.voiceQueues;
		extra.initialize(settings, queues[0], queues[1], selector);
		this.extraChannel = extra;
		this.arpPattern = 0;
		this.arpeggiator = new Arpeggiator(size);
		this.arpDirection = 0;
		// With pitchRate still 0 the period becomes Long.MAX_VALUE until setPitchBend or
		// setModulation supplies a real rate.
		updateRate(true);
		(this.extraSource = new EfxPipeline()).init();
		this.extraSource.enabled = true;
		Thread thread = BackgroundTasks.newThread(new Runnable()
		{
			@Override public void run()
			{
				// Plays and renders test notes with two sets of settings, then restores defaults and clears all voices.
				int[] dimensions = new int[2];
				int bufferSize = settings.getBufferSize();
				// Block duration in nanoseconds: 512 samples at 48000 Hz give 10,666,666.
				long blockNanos = bufferSize * 1000000000L / SynthAudioSource.this.sampleRate;
				dimensions[0] = settings.getChannels();
				dimensions[1] = bufferSize;
				float[][] buffers = (float[][]) Array.newInstance(float.class, dimensions);
				// Tempo 128 fills pitchTable, so the tempo-synced paths switched on later have
				// rates to read.
				SynthAudioSource.this.setModulation(128.0F);
				SynthAudioSource.this.setReverse(true);
				SynthAudioSource.this.setFilterDepth((byte) 50);
				SynthAudioSource.this.setLegato(false);
				SynthAudioSource.this.setPortamento((byte) 5);
				SynthAudioSource.this.setUnisonEnabled(true);
				SynthAudioSource.this.setResonance((byte) 50);
				SynthAudioSource.this.setMidiLink(false);
				SynthAudioSource.this.setRingAmount((byte) 5);
				SynthAudioSource.this.setLayerEnabled(true);
				SynthAudioSource.this.setStereoSpread((byte) 50);
				SynthAudioSource.this.setFeedback((byte) 5);
				SynthAudioSource.this.setDetune((byte) 50);
				SynthAudioSource.this.setUnisonDetune((byte) 7);
				try
				{
					// Plays one note more than there are voices, from key 60 upward; the first
					// exception stops the remaining notes.
					for (int i = 0; i < voiceCount + 1; i++)
					{
						SynthAudioSource.this.onTripleEvent(i + 60, 127, 0);
					}
				}
				catch (RuntimeException e)
				{
				}
				for (int i = 0; i < 100; i++)
				{
					try
					{
						SynthAudioSource.this.render(buffers, bufferSize, blockNanos);
					}
					catch (RuntimeException e)
					{
						break;
					}
				}
				SynthAudioSource.this.setLegato(false);
				SynthAudioSource.this.setPortamento((byte) 0);
				SynthAudioSource.this.setUnisonEnabled(false);
				SynthAudioSource.this.setResonance((byte) 50);
				SynthAudioSource.this.setMidiLink(false);
				SynthAudioSource.this.setRingAmount((byte) 0);
				SynthAudioSource.this.setLayerEnabled(false);
				SynthAudioSource.this.setStereoSpread((byte) 50);
				SynthAudioSource.this.setFeedback((byte) 0);
				SynthAudioSource.this.setDetune((byte) 50);
				SynthAudioSource.this.setUnisonDetune((byte) 2);
				// The second pass switches the pitch bend and all three modulators to tempo sync.
				SynthAudioSource.this.setOctaveEnabled(true);
				SynthAudioSource.this.setCoarseEnabled(0, true);
				SynthAudioSource.this.setCoarseEnabled(1, true);
				SynthAudioSource.this.setCoarseEnabled(2, true);
				for (int i = 0; i < 100; i++)
				{
					try
					{
						SynthAudioSource.this.render(buffers, bufferSize, blockNanos);
					}
					catch (RuntimeException e)
					{
						break;
					}
				}
				// The notes are released and 100 more blocks rendered. Queues and voices are then
				// cleared, and the thread removes itself from activeThreads before the limiter
				// reset.
				SynthAudioSource.this.releaseVoices(true);
				for (int i = 0; i < 100; i++)
				{
					try
					{
						SynthAudioSource.this.render(buffers, bufferSize, blockNanos);
					}
					catch (RuntimeException e)
					{
						break;
					}
				}
				SynthAudioSource.this.noteQueues.clear();
				SynthAudioSource.this.flushVoices();
				SynthAudioSource.activeThreads.remove(Thread.currentThread());
				SynthAudioSource.this.limiter.reset();
			}
		});
		activeThreads.add(thread);
		thread.start();
	}

	public String formatFilterAttack(int value)
	{
		return formatTimeMs(value);
	}

	public String formatFilterDecay(int value)
	{
		return formatTimeMs(value);
	}

	/**
	 * Sets value as the rate on the scratch voice and reads the label from its first B unit; no
	 * matrix scaling applies.
	 */
	public String formatDelayTime(int value)
	{
		this.extraChannel.setUnitsBRate(value);
		return this.extraChannel.unitsB[0].getFrequencyLabel(value);
	}

	/**
	 * Marks the mixer for reset and resets every fader. Unlike flushVoices, it leaves the arpeggio
	 * events, the held note and the event queue as they are.
	 */
	@Override public void stop()
	{
		Iterator<TimedFader> iterator = this.voicePool.iterator();
		this.mixer.markReset();
		while (iterator.hasNext())
		{
			iterator.next().reset();
		}
	}

	public String formatDelayFeedback(int value)
	{
		this.extraChannel.setUnitsBDetune(value);
		return this.extraChannel.unitsB[0].getValueLabel(value);
	}

	public String formatSpreadAmount(int value)
	{
		this.extraChannel.setUnitsARate(value);
		return this.extraChannel.unitsA[0].getFrequencyLabel(value);
	}

	/**
	 * Takes the tempo in beats per minute. Each pitchTable slot holds beats per second / 4 / note
	 * length, so at 120 the 1/4 slot holds 2 and the 1/1 slot holds 0.5. The coarse ratios and the
	 * arp rate that read the table are then derived again.
	 */
	@Override public void setModulation(float tempo)
	{
		if (tempo != this.tuning)
		{
			this.tuning = tempo;
			// beats per second divided by four
			float base = tempo * 0.016666668F / 4.0F;
			float[] rates = RATE_VALUES;
			float[] table = this.pitchTable;
			for (int i = 0; i < table.length; i++)
			{
				table[i] = base / rates[i];
			}
			for (int op = 0; op < 3; op++)
			{
				setCoarse(op, this.coarse[op]);
			}
			setPitchBend(this.pitchBend);
		}
	}

	public String formatTremoloDepth(int value)
	{
		this.extraChannel.setUnitsADetune(value);
		return this.extraChannel.unitsA[0].getValueLabel(value);
	}

	/**
	 * Shows the rate that setFilterPitch would compute, with 0, 1 or 2 decimals depending on size;
	 * the raw level is used without matrix scaling.
	 */
	public String formatFilterPitch(int value)
	{
		float exponent = levelToGlideExponent(value);
		float rate = (float) pow(GLIDE_BASE, exponent);
		if (rate >= 100.0F)
		{
			return String.valueOf((int) RoundingUtils.roundFloat(rate, 0)) + "st/s";
		}
		if (rate >= 10.0F)
		{
			return String.valueOf(RoundingUtils.roundFloat(rate, 1)) + "st/s";
		}
		return String.valueOf(RoundingUtils.roundFloat(rate, 2)) + "st/s";
	}

	/**
	 * Tempo-synced modulators show a note length through mapIndex; the others show the pitchToFreq
	 * value.
	 */
	public String formatCoarse(int index, int value)
	{
		if (this.coarseEnabled[index])
		{
			return RATE_LABELS[mapIndex(value)];
		}
		return NumberFormats.formatFrequencyOrTime(pitchToFreq(value));
	}

	public float getCoarseRatio(int base)
	{
		return this.coarseRatios[base];
	}

	/**
	 * Sets level / 100 on the scratch voice and returns its display text.
	 */
	public String formatDetune(int value)
	{
		this.extraChannel.setAmplitude(value / 100.0F);
		return this.extraChannel.getDisplayValue();
	}

	/**
	 * These getters read voice 0, since every setter sends the same value to all voices; they need
	 * initFromConfig to have run.
	 */
	public int getSustainIndex(int i)
	{
		return ((GatedEnvelope) this.channels[0].modulators[i]).nextCurve();
	}

	public int getAttackIndex(int i)
	{
		return ((GatedEnvelope) this.channels[0].modulators[i]).nextMode();
	}

	/**
	 * Null, and arrays with fewer than two offsets, are ignored, so the previous chord stays.
	 */
	public void setIntervals(int[] intervals)
	{
		if (intervals != null && intervals.length > 1)
		{
			this.intervals = intervals;
		}
	}

	public int getTremoloValue()
	{
		return this.channels[0].lfoA.nextCurve();
	}

	/**
	 * Signed level: 50 gives 0.5 * positiveScale, -50 gives -0.5 * negativeScale, and 0 gives 0.
	 * The result becomes every voice's drive.
	 */
	public void setDelayGain(byte delayGain)
	{
		this.delayGain = delayGain;
		float delta;
		if (delayGain > 0)
		{
			delta = delayGain / 1e2f * positiveScale;
		}
		else if (delayGain >= 0)
		{
			delta = 0f;
		}
		else
		{
			delta = delayGain / 1e2f * negativeScale;
		}
		Voice[] allVoices = this.channels;
		for (int i = 0; i < allVoices.length; i++)
		{
			Voice voice = allVoices[i];
			voice.setDrive(delta);
		}
	}

	/**
	 * Cycles 0-3 for the direction control; nextArpRate cycles 1-4 and nextArpPattern cycles 0-2.
	 */
	public int nextArpDirection()
	{
		int next = this.arpDirection + 1;
		return next > 3 ? 0 : next;
	}

	public int nextArpRate()
	{
		int next = this.arpRate + 1;
		return next <= 4 ? next : 1;
	}

	public int getVibratoValue()
	{
		return this.channels[0].lfoC.nextCurve();
	}

	public int getTremoloRateValue()
	{
		return this.channels[0].lfoB.nextCurve();
	}

	public int nextArpPattern()
	{
		int next = this.arpPattern + 1;
		return next > 2 ? 0 : next;
	}

	public int getEnvelopeA(int b)
	{
		return ((WaveformSelector) this.channels[0].modulators[b]).nextWaveform();
	}

	public int getFilterValue()
	{
		return this.channels[0].primaryFilter.getVoiceIndex();
	}

	public int getFilterValueMax()
	{
		return this.channels[0].primaryFilter.getNextMode();
	}

	/**
	 * Setting holdState pauses the arpeggiator for the recording, and the history is emptied so
	 * offsets count from the next note.
	 */
	public void startRecording(boolean loop)
	{
		this.setHoldState(true);
		this.recording = true;
		this.recordLoop = loop;
		this.history.reset();
	}

	public int getPitchEnvValue()
	{
		return this.channels[0].secondaryFilter.getVoiceIndex();
	}

	/**
	 * Clears the arp events and the held note, then gives every fader hold(0); an exception from a
	 * fader ends the loop without being reported. flush also drops queued events.
	 */
	public void stopVoices(boolean flush)
	{
		if (this.arpMode)
		{
			this.arpeggiator.clearEvents();
		}
		this.heldNote.clear();
		try
		{
			Iterator<TimedFader> iterator = this.voicePool.iterator();
			while (iterator.hasNext())
			{
				TimedFader fader = iterator.next();
				fader.hold(0);
			}
		}
		catch (RuntimeException e)
		{
		}
		if (flush)
		{
			this.eventQueue.clear();
		}
	}

	public int getVibratoState()
	{
		return this.channels[0].secondaryFilter.getEnvelopeState();
	}

	/**
	 * Same as stopVoices, but each fader gets stop(); setHold and the warm-up thread call it.
	 */
	public void releaseVoices(boolean flush)
	{
		if (this.arpMode)
		{
			this.arpeggiator.clearEvents();
		}
		this.heldNote.clear();
		try
		{
			Iterator<TimedFader> iterator = this.voicePool.iterator();
			while (iterator.hasNext())
			{
				TimedFader fader = iterator.next();
				fader.stop();
			}
		}
		catch (RuntimeException e)
		{
		}
		if (flush)
		{
			this.eventQueue.clear();
		}
	}

	/**
	 * Mirrors setStaticParam: flags read back as 1 or 0, and id 56 always reads 0.
	 */
	@Override public byte getStaticValue(int param)
	{
		switch (param)
		{
			case 0 :
				return (byte) (this.dualMode ? 1 : 0);
			case 1 :
				return this.harmonics[0];
			case 2 :
				return (byte) (this.enabledFlags[0] ? 1 : 0);
			case 3 :
				return this.level[0];
			case 4 :
				return this.keyTrack[0];
			case 5 :
				return (byte) (this.coarseEnabled[0] ? 1 : 0);
			case 6 :
				return this.harmonics[1];
			case 7 :
				return (byte) (this.enabledFlags[1] ? 1 : 0);
			case 8 :
				return this.level[1];
			case 9 :
				return this.keyTrack[1];
			case 10 :
				return (byte) (this.coarseEnabled[1] ? 1 : 0);
			case 11 :
				return this.harmonics[2];
			case 12 :
				return (byte) (this.enabledFlags[2] ? 1 : 0);
			case 13 :
				return this.level[2];
			case 14 :
				return this.keyTrack[2];
			case 15 :
				return (byte) (this.coarseEnabled[2] ? 1 : 0);
			case 16 :
				return this.attackTimes[3];
			case 17 :
				return this.releaseTimes[3];
			case 18 :
				return (byte) (this.enabledFlags[3] ? 1 : 0);
			case 19 :
				return this.keyTrack[3];
			case 20 :
				return this.attackTimes[4];
			case 21 :
				return this.releaseTimes[4];
			case 22 :
				return (byte) (this.enabledFlags[4] ? 1 : 0);
			case 23 :
				return this.keyTrack[4];
			case 24 :
				return this.mixDepth;
			case 25 :
				return this.panKeyTrack;
			case 26 :
				return this.portamento;
			case 27 :
				return (byte) (this.unisonEnabled ? 1 : 0);
			case 28 :
				return this.driveShape;
			case 29 :
				return this.ringAmount;
			case 30 :
				return (byte) (this.layerEnabled ? 1 : 0);
			case 31 :
				return this.primaryMode;
			case 32 :
				return this.masterGain;
			case 33 :
				return this.feedback;
			case 34 :
				return (byte) (this.mute ? 1 : 0);
			case 35 :
				return this.unisonDetune;
			case 36 :
				return (byte) (this.reverse ? 1 : 0);
			case 37 :
				return (byte) (this.intervalsChanged ? 1 : 0);
			case 38 :
				return this.arpPattern;
			case 39 :
				return (byte) (this.arpEnabled ? 1 : 0);
			case 40 :
				return this.arpDirection;
			case 41 :
				return this.arpRate;
			case 42 :
				return (byte) (this.octaveEnabled ? 1 : 0);
			case 43 :
				return this.octaveShiftRaw;
			case 44 :
				return (byte) (this.sustainPedal ? 1 : 0);
			case 45 :
				return (byte) (this.softPedal ? 1 : 0);
			case 46 :
				return this.attackTimes[5];
			case 47 :
				return this.releaseTimes[5];
			case 48 :
				return (byte) (this.enabledFlags[5] ? 1 : 0);
			case 49 :
				return this.keyTrack[5];
			case 50 :
				return (byte) (this.hold ? 1 : 0);
			case 51 :
				return (byte) (this.effectChain.isBandOn(0) ? 1 : 0);
			case 52 :
				return (byte) (this.effectChain.isBandOn(1) ? 1 : 0);
			case 53 :
				return (byte) (this.effectChain.isBandOn(2) ? 1 : 0);
			case 54 :
				return (byte) this.effectChain.getShape(0);
			case 55 :
				return (byte) this.effectChain.getShape(2);
			case 56 :
				return 0;
			case 57 :
				return this.detuneSpread;
			case 58 :
				return this.delayMix;
			case 59 :
				return (byte) (this.accent ? 1 : 0);
			case 60 :
				return (byte) (this.reverbOn ? 1 : 0);
			case 61 :
				return this.echoFeedback;
			case 62 :
				return (byte) (this.voiceEnabled ? 1 : 0);
			case 63 :
				return (byte) (this.legato ? 1 : 0);
			case 64 :
				return (byte) (this.midiLink ? 1 : 0);
			case 65 :
				return (byte) (this.effectChain.bypassFlag ? 1 : 0);
			default :
				throw new RuntimeException(
					"ERROR: The static parameter: " + param + " is not supported for this audiSource!");
		}
	}

	public void appendVoiceEvent(VoiceSettings queue, int global)
	{
		// A zone is committed again on each refresh and sample load: it stands in its queue once.
		this.voiceQueues[global].remove(queue);
		this.voiceQueues[global].add(queue);
	}

	public int getDelayValue()
	{
		return this.channels[0].secondaryFilter.getNextMode();
	}

	/**
	 * Works in two stages. For ids 17, 19, 22, 24, 54 and 56 below 90, range pulls the value
	 * toward 90: 40 with range 50 gives 40 + 50 * 50 / 100 = 65. Then a non-zero matrix amount
	 * scaled by mult is added and the result clamped: amount 40 with mult 50 adds 20. Clamps are
	 * -63..63 for ids 28 and 29, -100..100 for 30 and 0..100 otherwise; unmodulated values are not
	 * clamped.
	 */
	public int scaleParam(int param, int value, int mult, int range)
	{
		if (range != 0 && (param == 17 || param == 19 || param == 22 || param == 24 || param == 54 || param == 56) && value < 90)
		{
			value += (90 - value) * range / 100;
		}
		if (mult != 0)
		{
			IntIntMap matrix = this.modMatrix;
			if (matrix != null)
			{
				int min = 0;
				int paramMod = matrix.get(param, 0);
				if (paramMod != 0)
				{
					int max;
					switch (param)
					{
						case 28 :
						case 29 :
							min = -63;
							max = 63;
							break;
						case 30 :
							min = -100;
							// falls through
						default :
							max = 100;
							break;
					}
					value += paramMod * mult / 100;
					if (value > max)
					{
						value = max;
					}
					else if (value < min)
					{
						value = min;
					}
				}
			}
		}
		return value;
	}

	public int getDelayState()
	{
		return this.channels[0].getActiveStage();
	}

	/**
	 * Only with tempo sync: restarts the arp step timer and the cursor.
	 */
	public void refreshIfActive()
	{
		if (this.octaveEnabled)
		{
			this.resetArpeggio(true);
		}
	}

	/**
	 * Copies the layer flag onto the scratch voice first, so the returned filter name is read with
	 * the current flag.
	 */
	public String formatSubOctave(int value)
	{
		this.extraChannel.setSecondaryFlag(this.layerEnabled);
		this.extraChannel.setSecondaryKnob(value);
		return this.extraChannel.secondaryFilter.getFilterName();
	}

	/**
	 * Only a tempo-synced modulator at level 0 is reset: its slot in the held levels is zeroed and
	 * each voice's phase restarts. resetCoarsePhases does the same for all three.
	 */
	public void resetCoarsePhase(int index)
	{
		if (this.coarseEnabled[index] && this.level[index] == 0)
		{
			float[] levels = this.heldNote.levels;
			if (levels != null)
			{
				levels[index] = 0.0F;
			}
			Voice[] allVoices = this.channels;
			for (int i = 0; i < allVoices.length; i++)
			{
				Voice voice = allVoices[i];
				((WaveformSelector) voice.modulators[index]).resetPhase();
			}
		}
	}

	public String formatLfoPhase(int value)
	{
		this.extraChannel.setSecondaryFlag(this.layerEnabled);
		this.extraChannel.setSecondaryShape(value);
		return this.extraChannel.secondaryFilter.getSecondaryName();
	}

	public void resetCoarsePhases()
	{
		for (int index = 0; index < 3; index++)
		{
			if (this.coarseEnabled[index] && this.level[index] == 0)
			{
				float[] levels = this.heldNote.levels;
				if (levels != null)
				{
					levels[index] = 0.0F;
				}
				Voice[] allVoices = this.channels;
				for (int i = 0; i < allVoices.length; i++)
				{
					Voice voice = allVoices[i];
					((WaveformSelector) voice.modulators[index]).resetPhase();
				}
			}
		}
	}

	public String formatRange(int value)
	{
		return "+/-" + String.valueOf(value);
	}

	/**
	 * Mirrors setParamValue; ids 42-51 read the effect chain values back as bytes.
	 */
	@Override public byte getParamValue(int param)
	{
		switch (param)
		{
			case 0 :
				return this.masterVolume;
			case 1 :
				return this.echo.presetIndex;
			case 2 :
				return this.echo.balanceSetting;
			case 3 :
				return this.state;
			case 4 :
				return this.coarse[0];
			case 5 :
				return this.modDepth[0];
			case 6 :
				return this.coarse[1];
			case 7 :
				return this.modDepth[1];
			case 8 :
				return this.coarse[2];
			case 9 :
				return this.modDepth[2];
			case 10 :
				return this.decayTimes[3];
			case 11 :
				return this.sustainLevels[3];
			case 12 :
				return this.modDepth[3];
			case 13 :
				return this.decayTimes[4];
			case 14 :
				return this.sustainLevels[4];
			case 15 :
				return this.modDepth[4];
			case 16 :
				return this.cutoff;
			case 17 :
				return this.filterEnv;
			case 18 :
				return this.lfoDepth;
			case 19 :
				return this.lfoRate;
			case 20 :
				return this.attackRaw;
			case 21 :
				return this.pitchEnv;
			case 22 :
				return this.pitchEnvDepth;
			case 23 :
				return this.tremoloRate;
			case 24 :
				return this.vibratoDepth;
			case 25 :
				return this.vibratoRate;
			case 26 :
				return this.resonance;
			case 27 :
				return this.stereoSpread;
			case 28 :
				return this.subOctave;
			case 29 :
				return this.lfoPhase;
			case 30 :
				return this.fineTune;
			case 31 :
				return this.detune;
			case 32 :
				return this.spreadAmount;
			case 33 :
				return this.tremoloDepth;
			case 34 :
				return this.filterDepth;
			case 35 :
				return this.bandwidth;
			case 36 :
				return this.filterPitch;
			case 37 :
				return this.pitchBend;
			case 38 :
				return this.decayTimes[5];
			case 39 :
				return this.sustainLevels[5];
			case 40 :
				return this.modDepth[5];
			case 41 :
				return this.delayGain;
			case 42 :
			case 43 :
			case 44 :
			case 45 :
			case 46 :
			case 47 :
			case 48 :
			case 49 :
			case 50 :
			case 51 :
				return (byte) this.effectChain.getValue(param - 42);
			case 52 :
				return this.noiseAmount;
			case 53 :
				return this.filterKeyTrack;
			case 54 :
				return this.filterAttack;
			case 55 :
				return this.filterRelease;
			case 56 :
				return this.filterDecay;
			case 57 :
				return this.filterSustain;
			case 58 :
				return this.delayTime;
			case 59 :
				return this.delayFeedback;
			case 60 :
				return this.subdivision;
			case 61 :
				return this.octaveRange;
			default :
				throw new RuntimeException(
					"ERROR: The parameter: " + param + " is not supported for this audiSource!");
		}
	}

	public String formatFilterDepth(int value)
	{
		return NumberFormats.formatFrequencyOrTime(levelToFloat(value));
	}

	float levelToGlideExponent(int level)
	{
		return level * -71.0F / 100.0F + 72.0F;
	}

	/**
	 * The strongest stop: it resets each fader and always empties the event queue. The warm-up
	 * thread ends with it.
	 */
	public void flushVoices()
	{
		if (this.arpMode)
		{
			this.arpeggiator.clearEvents();
		}
		this.heldNote.clear();
		try
		{
			Iterator<TimedFader> iterator = this.voicePool.iterator();
			while (iterator.hasNext())
			{
				TimedFader fader = iterator.next();
				fader.reset();
			}
		}
		catch (RuntimeException e)
		{
		}
		this.eventQueue.clear();
	}

	public boolean isRecording()
	{
		return this.recording;
	}

	/**
	 * Moves a sounding voice, or its whole chord, to note instead of starting a new fader. With a
	 * non-zero pattern it glides: startFrequency is the ratio of the new frequency to the current
	 * one, so a voice at 440 moving to 660 gets 1.5 and starts from 660 / 1.5 = 440. Hold selects
	 * fadeIn, except under pattern 2, which always fades out. Outside hold, a retuned voice is
	 * queued for the next glide.
	 */
	void retuneVoice(TimedFader voiceToRetune, int note, int velocity)
	{
		float startFrequency;
		boolean shouldRetune;

		if (this.arpPattern != 0)
		{
			startFrequency = this.levelToGain(note) / voiceToRetune.fader.frequency;
			shouldRetune = true;
		}
		else
		{
			startFrequency = 1f;
			shouldRetune = false;
		}
		if (this.intervalsChanged)
		{
			// Saved first because the loop overwrites remaining on this same voice, and the other
			// chord members must still be matched against the old value.
			int originalRemaining = voiceToRetune.remaining;
			Iterator<TimedFader> iterator = this.voicePool.iterator();
			while (iterator.hasNext())
			{
				TimedFader activeFader = iterator.next();
				if (activeFader.remaining == originalRemaining)
				{
					activeFader.remaining = note;
					// startTime becomes elapsed + note, the sounding key of this chord member,
					// which also sets its frequency.
					activeFader.startTime = activeFader.elapsed + note;

					float max = this.levelToGain(activeFader.startTime);

					if (shouldRetune)
					{
						float freqRatio = max / startFrequency;
						if (this.hold && this.arpPattern != 2)
						{
							activeFader.fadeIn(freqRatio, max, velocity);
						}
						else
						{
							activeFader.fadeOut(freqRatio, max, velocity);
						}
					}
					else if (this.hold)
					{
						activeFader.fadeIn(max, max, velocity);
					}
					else
					{
						activeFader.fadeOut(max, max, velocity);
					}
				}
			}
		}
		else
		{
			voiceToRetune.remaining = note;
			float currentFreq = this.levelToGain(note);
			if (shouldRetune)
			{
				float freqRatio = currentFreq / startFrequency;
				if (this.hold && this.arpPattern != 2)
				{
					voiceToRetune.fadeIn(freqRatio, currentFreq, velocity);
				}
				else
				{
					voiceToRetune.fadeOut(freqRatio, currentFreq, velocity);
				}
			}
			else if (this.hold)
			{
				voiceToRetune.fadeIn(currentFreq, currentFreq, velocity);
			}
			else
			{
				voiceToRetune.fadeOut(currentFreq, currentFreq, velocity);
			}
		}

		if (shouldRetune && !this.hold)
		{
			this.noteQueues.add(voiceToRetune);
		}
	}

	/**
	 * Frequency ratio for a coarse setting.
	 */
	float pitchToFreq(int coarseValue)
	{
		return FastMath.lightnessToGain(FastMath.lightnessToGain(coarseValue)) * 261.62f / 100.0f + 0.01f;
	}

	/**
	 * Receives key releases from onPairEvent, and the end of each arpeggiator step with velocity
	 * 0. In hold mode outside recording, the key first leaves the held queue, and only the held
	 * voice's own key goes further. While other held keys remain, the voice is retuned to the
	 * highest: holding 60 and then 64, releasing 64 moves it to 60. Once the queue is empty,
	 * faders playing that key get hold(velocity).
	 */
	void noteOn(int pitch, int velocity)
	{
		Iterator<TimedFader> iterator = this.voicePool.iterator();

		if (this.hold && !this.recording && this.heldNote.hasNote())
		{
			TimedFader heldNote = this.heldNote.getNote();
			this.heldNote.release(pitch);
			if (heldNote.remaining != pitch)
			{
				return;
			}
			if (heldNote.isActive())
			{
				int lastNote = this.heldNote.noteIndex();
				if (lastNote != -1)
				{
					if (lastNote != heldNote.remaining)
					{
						retuneVoice(heldNote, lastNote, velocity);
					}
					return;
				}
			}
		}
		while (iterator.hasNext())
		{
			TimedFader fader = iterator.next();
			if (fader.remaining == pitch)
			{
				fader.hold(velocity);
			}
		}
	}

	/**
	 * Uses 14 of the 18 slots: level 0 gives 13 (1/1), level 50 gives 13 - 7 = 6 (1/6), and level
	 * 100 gives 0 (1/64).
	 */
	int mapIndexFromLevel(int level)
	{
		int index = (int) (level * 14.0F / 100.0F);
		return 13 - (index >= 14 ? 13 : index);
	}

	/**
	 * Starts faders for a key. levels, taken from the first pooled fader or from the held note, is
	 * passed to start. The mode decides the start frequency: pattern 1 glides from the previous
	 * batch, so going from 440 to 880 the ratio is 2 and the fader starts at 880 / 2 = 440.
	 * Pattern 2 and hold may retune an existing voice and return, and recording always plays plain
	 * notes.
	 */
	void playNote(int pitch, int velocity, int noteId)
	{
		// If more than holdThreshold samples have passed since the last queued note, that batch
		// becomes the one that take() reads.
		this.noteQueues.swap(this.age);
		Iterator<TimedFader> iterator = this.voicePool.iterator();
		float[] levels;
		if (iterator.hasNext())
		{
			levels = iterator.next().fader.getModulatorValues();
		}
		else if (this.hold)
		{
			levels = this.heldNote.levels;
		}
		else
		{
			levels = null;
		}

		float frequencyRatio;
		boolean useCustomFrequency;
		boolean queueNote;

		if (!this.recording)
		{
			if (this.hold)
			{
				if (this.heldNote.hasNote())
				{
					TimedFader holdNote = this.heldNote.getNote();
					if (holdNote.isActive())
					{
						retuneVoice(holdNote, pitch, noteId);
						this.heldNote.feed(pitch);
						return;
					}
					frequencyRatio = 1f;
					useCustomFrequency = false;
					queueNote = false;
				}
				else if (this.arpPattern != 1)
				{
					frequencyRatio = 1f;
					useCustomFrequency = false;
					queueNote = false;
				}
				else
				{
					float frequency = this.levelToGain(pitch);
					float previous;
					if (this.noteQueues.hasPending())
					{
						previous = this.noteQueues.take().fader.frequency;
					}
					else
					{
						previous = frequency;
					}
					frequencyRatio = frequency / previous;
					useCustomFrequency = true;
					queueNote = true;
				}
			}
			else
			{
				byte pattern = this.arpPattern;
				switch (pattern)
				{
					case 2 :
						if (this.noteQueues.hasPending())
						{
							TimedFader queued = this.noteQueues.take();
							if (queued.isActive())
							{
								retuneVoice(queued, pitch, noteId);
								return;
							}
						}
						frequencyRatio = 1f;
						useCustomFrequency = false;
						queueNote = true;
						break;
					case 1 :
					{
						float frequency = this.levelToGain(pitch);
						float previous;
						if (this.noteQueues.hasPending())
						{
							previous = this.noteQueues.take().fader.frequency;
						}
						else
						{
							previous = frequency;
						}
						frequencyRatio = frequency / previous;
						useCustomFrequency = true;
						queueNote = true;
						break;
					}
					default :
						frequencyRatio = 1f;
						useCustomFrequency = false;
						queueNote = false;
						break;
				}
			}
		}
		else
		{
			frequencyRatio = 1f;
			useCustomFrequency = false;
			queueNote = false;
		}
		// Chord mode starts up to one fader per offset, capped at the voice count. Only the root
		// (offset 0) is queued for glides and becomes the held note. When the pool runs out, the
		// rest of the chord is skipped.
		if (this.intervalsChanged && !this.recording)
		{
			int[] intervals = this.intervals;
			int limit = intervals.length < this.channelCount ? intervals.length : this.channelCount;
			float velocityFactor = velocityScaling(velocity);
			for (int i = 0; i < limit; i++)
			{
				int intervalOffset = intervals[i];
				TimedFader triggered = this.voicePool.obtain();
				if (triggered == null)
				{
					return;
				}
				if (pitch == -1)
				{
					return;
				}
				int remaining = pitch + intervalOffset;
				float gain = this.levelToGain(remaining);
				if (useCustomFrequency)
				{
					triggered.start(pitch, gain / frequencyRatio, gain, intervalOffset, remaining, velocity, velocityFactor, levels, noteId);
				}
				else
				{
					triggered.start(pitch, gain, gain, intervalOffset, remaining, velocity, velocityFactor, levels, noteId);
				}
				if (intervalOffset == 0)
				{
					if (queueNote)
					{
						this.noteQueues.add(triggered);
					}
					if (this.hold)
					{
						this.heldNote.hold(triggered);
					}
				}
			}
		}
		else
		{
			TimedFader triggered = this.voicePool.obtain();
			if (triggered == null)
			{
				return;
			}
			if (pitch == -1)
			{
				return;
			}
			// Loop recording stores the offset from the first recorded note. Once as many distinct
			// offsets as there are voices are collected, resetBuffers ends the recording and makes
			// them the chord.
			if (this.recording && this.recordLoop)
			{
				this.history.push(pitch);
				if (this.history.size() == this.channels.length)
				{
					this.resetBuffers();
				}
			}
			float gain = this.levelToGain(pitch);
			float velocityFactor = velocityScaling(velocity);
			if (useCustomFrequency)
			{
				triggered.start(pitch, gain / frequencyRatio, gain, 0, pitch, velocity, velocityFactor, levels, noteId);
			}
			else
			{
				triggered.start(pitch, gain, gain, 0, pitch, velocity, velocityFactor, levels, noteId);
			}
			if (queueNote)
			{
				this.noteQueues.add(triggered);
			}
			if (this.hold)
			{
				this.heldNote.hold(triggered);
			}
		}
	}

	/**
	 * Arpeggiator rate multiplier for a pitch bend level.
	 */
	float levelToFreq(int coarseValue)
	{
		return FastMath.lightnessToGain(coarseValue) * 59.0f / 100.0f + 1.0f;
	}

	/**
	 * Holds two batches of faders for glides and pattern 2 retunes. add fills pendingA and resets
	 * age, and take reads pendingB. swap promotes pendingA and discards the old pendingB once more
	 * than holdThreshold samples have passed since the last add, so notes played within that time
	 * of each other glide from the same earlier batch.
	 */
	class NoteQueues
	{
		ArrayDeque<TimedFader> pendingA = new ArrayDeque<>(16);
		ArrayDeque<TimedFader> pendingB = new ArrayDeque<>(16);

		void add(TimedFader e)
		{
			pendingA.addLast(e);
			SynthAudioSource.this.age = 0;
		}

		TimedFader take()
		{
			// ArrayDeque.removeFirst throws NoSuchElementException on an empty deque, so callers
			// check hasPending first.
			return pendingB.removeFirst();
		}

		boolean hasPending()
		{
			return pendingB.size() > 0;
		}

		void swap(int age)
		{
			if (age > holdThreshold)
			{
				ArrayDeque<TimedFader> temp = pendingB;
				temp.clear();
				pendingB = pendingA;
				pendingA = temp;
			}
		}

		void clear()
		{
			pendingB.clear();
			pendingA.clear();
		}
	}

	/**
	 * Holds recorded offsets from the first recorded note, each stored once: notes 60, 64, 67, 64
	 * give 0, 4, 7.
	 */
	static class ValueHistory
	{
		private int lastValue;
		final IntList values;

		ValueHistory(int capacity)
		{
			values = new IntList(capacity);
		}

		void push(int note)
		{
			IntList list = this.values;
			if (list.size == 0)
			{
				this.lastValue = note;
			}
			list.addUnique(note - this.lastValue);
		}

		void reset()
		{
			this.values.clear();
			this.lastValue = -128;
		}

		int size()
		{
			return this.values.size;
		}
	}

	/**
	 * Keeps the fader held in hold mode and the keys held for it, sorted so that last() is the
	 * highest. levels keeps the modulator values of a released fader for the next note.
	 */
	static class HeldNote
	{
		float[] levels;
		TimedFader note;
		final IntList queue;

		public HeldNote(int capacity)
		{
			queue = new IntList(capacity);
		}

		void feed(int noteIndex)
		{
			this.queue.add(noteIndex);
			this.queue.sort();
		}

		TimedFader getNote()
		{
			return this.note;
		}

		int noteIndex()
		{
			if (this.note == null)
			{
				return -1;
			}
			return this.queue.last();
		}

		boolean hasNote()
		{
			return this.note != null;
		}

		/**
		 * When the last key leaves, the fader's modulator values are saved in levels and the note
		 * is dropped. note must be set here; callers check hasNote first.
		 */
		void release(int pitch2)
		{
			this.queue.remove(pitch2);
			if (this.queue.size == 0)
			{
				this.levels = this.note.fader.getModulatorValues();
				this.note = null;
			}
		}

		void clear()
		{
			this.note = null;
			this.levels = null;
			this.queue.clear();
		}

		void hold(TimedFader fader)
		{
			this.note = fader;
			this.levels = null;
			this.queue.clear();
			this.queue.add(fader.remaining);
		}
	}

	/**
	 * Keeps the held keys as events sorted by key and steps through them across octaves. Events
	 * come from a fixed free list of four per voice; direction holds the current octave from 0 to
	 * rate - 1, and cursor holds the next event.
	 */
	class Arpeggiator
	{
		/**
		 * -128 marks that no arpeggio note is sounding.
		 */
		int currentOffset = -128;
		int currentNote;
		int cursor;
		int direction;
		int step;
		NoteList events;
		ArrayDeque<NoteEvent> eventList;

		public Arpeggiator(int initialChannelCapacity)
		{
			this.currentNote = 0;
			this.cursor = 0;
			this.direction = 0;
			this.step = 1;
			int capacity = initialChannelCapacity * 4;
			this.events = new NoteList(capacity);
			this.eventList = new ArrayDeque<NoteEvent>(capacity + 2);
			for (int i = 0; i < capacity; i++)
			{
				this.eventList.addLast(new NoteEvent());
			}
		}

		/**
		 * The first event resets the cursor, and a key already present sends the new event back to
		 * the free list. It does not sort; rebuildArpeggio sorts once through reset.
		 */
		void addEvent(int key, int value2)
		{
			if (this.events.size == 0)
			{
				SynthAudioSource.this.resetArpeggio(false);
			}
			NoteEvent event = this.eventList.removeFirst();
			event.key = key;
			event.value = value2;
			if (this.events.addIfAbsent(event) == -1)
			{
				this.eventList.addLast(event);
			}
		}

		/**
		 * When every pooled event is in use the key is dropped. A new key is sorted in, so steps
		 * play in key order.
		 */
		void addEventUnique(int key, int inc)
		{
			if (this.events.size == 0)
			{
				SynthAudioSource.this.resetArpeggio(false);
			}
			if (this.eventList.isEmpty())
			{
				return;
			}
			NoteEvent event = this.eventList.removeFirst();
			event.key = key;
			event.value = inc;
			if (this.events.addIfAbsent(event) == -1)
			{
				this.eventList.addLast(event);
			}
			else
			{
				this.events.sort();
			}
		}

		/**
		 * Sets start positions. Up (0) and random (3) start at the first event in the lowest
		 * octave, down (1) at the last event in the top octave rate - 1, and up-down (2) at the
		 * first event moving up. Other values leave the state as it is.
		 */
		void setMode(int value, int rate)
		{
			if (value != 0)
			{
				if (value == 1)
				{
					this.cursor = this.events.size - 1;
					this.direction = rate - 1;
				}
				else
				{
					if (value != 2)
					{
						if (value == 3)
						{
							this.cursor = 0;
							this.direction = 0;
						}
					}
					else
					{
						this.cursor = 0;
						this.direction = 0;
						this.step = 1;
					}
				}
			}
			else
			{
				this.cursor = 0;
				this.direction = 0;
			}
		}

		/**
		 * Ends the previous step's note through noteOn with velocity 0, then plays the next
		 * event's key + octave * 12, with the event value as velocity. With keys 60 and 64 over 2
		 * octaves, up plays 60, 64, 72, 76, 60 and down plays 76, 72, 64, 60, 76.
		 */
		void step(int mode, int rate)
		{
			int previous = this.currentOffset;
			if (previous != -128)
			{
				SynthAudioSource.this.noteOn(previous, 0);
				this.currentOffset = -128;
				this.currentNote = 0;
			}
			NoteList list = this.events;
			int size = list.size;
			int lastEventIndex = size - 1;
			if (lastEventIndex < 0)
			{
				return;
			}
			int rateMinusOne = rate - 1;
			try
			{
				if (mode != 0)
				{
					if (mode != 1)
					{
						if (mode != 2)
						{
							if (mode == 3)
							{
								Random random = SynthAudioSource.RANDOM;
								this.direction = random.nextInt(rate);
								NoteEvent randEvent = this.events.items[random.nextInt(size)];
								this.currentOffset = randEvent.key + this.direction * 12;
								this.currentNote = randEvent.value;
							}
						}
						else
						{
							// up and down, reversing at both ends
							int position = cursor;
							// Keys 60, 64, 67 in one octave play 60, 64, 67, 64, 60, 64: at each
							// end the cursor jumps to the second-last or second event, so end keys
							// are not repeated. With more octaves the walk moves into the next
							// octave at the ends and reverses only at the lowest and highest.
							if (position > lastEventIndex)
							{
								if ((direction += step) > rateMinusOne)
								{
									// A single event can only change octave; with one octave it
									// stays where it is.
									if (lastEventIndex == 0)
									{
										direction = rateMinusOne == 0 ? 0 : rate - 2;
										cursor = 0;
									}
									else
									{
										direction = rateMinusOne;
										cursor = size - 2;
									}
									step = -1;
								}
								else
								{
									cursor = 0;
								}
							}
							else if (position < 0)
							{
								if ((direction += step) < 0)
								{
									if (lastEventIndex == 0)
									{
										direction = rateMinusOne == 0 ? 0 : 1;
										cursor = 0;
									}
									else
									{
										direction = 0;
										cursor = 1;
									}
									step = 1;
								}
								else
								{
									cursor = lastEventIndex;
								}
							}
							NoteEvent[] items = list.items;
							int current = cursor;
							NoteEvent eventE = items[current];
							this.currentOffset = eventE.key + this.direction * 12;
							this.currentNote = eventE.value;
							cursor = current + step;
						}
					}
					else
					{
						if (this.cursor < 0)
						{
							if (--this.direction < 0)
							{
								this.direction = rateMinusOne;
							}
							this.cursor = lastEventIndex;
						}
						NoteEvent eventE = list.items[this.cursor--];
						this.currentOffset = eventE.key + this.direction * 12;
						this.currentNote = eventE.value;
					}
				}
				else
				{
					if (cursor > lastEventIndex)
					{
						if (++direction > rateMinusOne)
						{
							direction = 0;
						}
						cursor = 0;
					}
					NoteEvent entryE = list.items[cursor++];
					currentOffset = entryE.key + this.direction * 12;
					currentNote = entryE.value;
				}
				// A failure here or in playNote is caught and dropped, so render continues.
				SynthAudioSource.this.playNote(this.currentOffset, this.currentNote, 0);
			}
			catch (RuntimeException e2)
			{
			}
		}

		/**
		 * The removed event returns to the free list, and removing the last key resets the cursor
		 * for the next arpeggio.
		 */
		void removeEvent(int key)
		{
			NoteEvent removed = this.events.removeByKey(key);
			if (removed != null)
			{
				this.eventList.addLast(removed);
			}
			if (this.events.size == 0)
			{
				setMode(SynthAudioSource.this.arpDirection, SynthAudioSource.this.arpRate);
			}
		}

		/**
		 * Every active event goes back to the free list before the list is cleared, so the pool
		 * keeps its size.
		 */
		void clearEvents()
		{
			NoteList list = this.events;
			NoteEvent[] items = list.items;
			int size = list.size;
			for (int i = 0; i < size; i++)
			{
				this.eventList.addLast(items[i]);
			}
			this.events.clear();
		}

		void reset()
		{
			this.events.sort();
		}
	}

	/**
	 * Growable array of events kept unique by key through linear searches.
	 */
	static class NoteList
	{
		public NoteEvent[] items = null;
		public int size = -1;
		Comparator<NoteEvent> byKey = new Comparator<NoteEvent>()
		{
			@Override public int compare(NoteEvent left, NoteEvent right)
			{
				final int lp = left.key;
				final int rp = right.key;
				if (lp < rp)
				{
					return -1;
				}
				if (lp > rp)
				{
					return 1;
				}
				return 0;
			}
		};

		public NoteList(int initialCapacity)
		{
			this.size = 0;
			items = new NoteEvent[initialCapacity];
		}

		private void grow()
		{
			// Grows by a factor of 1.8, with a guard: length 1 rounds back to 1 and becomes 2, and
			// length 0 becomes 1.
			int result = (int) (this.items.length * 1.8f);
			NoteEvent[] newItems = new NoteEvent[result == size ? result + 1 : result];
			for (int i = 0; i < size; i++)
			{
				newItems[i] = this.items[i];
			}
			items = newItems;
		}

		public int append(NoteEvent e)
		{
			if (size >= items.length)
			{
				grow();
			}
			NoteEvent[] array = items;
			int index = size;
			array[index] = e;
			size = index + 1;
			return index;
		}

		/**
		 * Returns the new index, or -1 when an event with the same key already exists.
		 */
		public int addIfAbsent(NoteEvent e)
		{
			if (indexOf(e) == -1)
			{
				return append(e);
			}
			return -1;
		}

		public void clear()
		{
			for (int i = 0; i < size; i++)
			{
				items[i] = null;
			}
			size = 0;
		}

		public int indexOf(NoteEvent k)
		{
			for (int i = 0; i < this.size; i++)
			{
				if (this.items[i].key == k.key)
				{
					return i;
				}
			}
			return -1;
		}

		/**
		 * Shifts the later events down one place and clears the freed last slot, keeping key
		 * order.
		 */
		public NoteEvent removeAt(int index)
		{
			NoteEvent e = this.items[index];
			int shiftIndex = index;
			while (shiftIndex < this.size - 1)
			{
				items[shiftIndex] = items[shiftIndex + 1];
				shiftIndex++;
			}
			items[size - 1] = null;
			size--;
			return e;
		}

		public NoteEvent removeByKey(int key)
		{
			for (int i = 0; i < this.size; i++)
			{
				if (this.items[i].key == key)
				{
					return removeAt(i);
				}
			}
			return null;
		}

		/**
		 * Sorts only the used part by ascending key; slots past size stay untouched.
		 */
		public void sort()
		{
			Arrays.sort(items, 0, size, byKey);
		}
	}

	/**
	 * Key and value pair: value carries the velocity for played keys and the fader's endTime for
	 * events built by rebuildArpeggio.
	 */
	static class NoteEvent
	{
		int key;
		int value;
	}
}
