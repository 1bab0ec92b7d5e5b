/*
 * Mixes a set of rendered effects and two groups of effect providers into shared stereo buffers
 * one block at a time, then meters, balances and processes the result through bus stages before
 * pushing it to a reverb core and an output stage. initialize creates every stage and empty source
 * arrays, the add methods grow those arrays by copy-append, and each added holder also gets an
 * observer slot whose position is its mode. setFrameTime drives the per-block path: effects render
 * and are routed to primaries or the mixer, primaries chain into the mixer, then secondaries and
 * the bus stages run in an order chosen by the exclusive flag. setCellStates delivers queued
 * events to observers by slot, and the parameter getters and setters map byte indices onto the
 * balance block and encoderConfig.
 */
package sampler;

import app.audio.AudioSourceBase;
import app.collections.ObjectList;
import app.sequencer.CellState;
import audio.dsp.ChannelBuffer;
import audio.dsp.OutputStage;
import audio.dsp.PeakDetector;
import audio.dsp.StereoBalance;
import audio.dsp.StereoReverbCore;
import audio.engine.ParameterHolder;
import app.effects.EffectBase;
import reverb.Reverb;
import java.util.Arrays;

/**
 * Every array field stays null until initialize runs, so initialize must come before setFrameTime
 * or any add method.
 */
public abstract class AudioSource2 extends EncoderSettings {
    public static boolean enabled;
    /**
     * Buffers taken from the encoder; every render, mix and bus stage reads and writes these same
     * arrays in place.
     */
    private float[][] outputBuffers;
    /**
     * Copied into every output buffer on blocks where there are no effects and no active encoder
     * listener.
     */
    private float[] scratchBuffer;
    /**
     * Sums effect and unmuted primary outputs; reset at the start of each block and read back into
     * the output buffers once all primaries have run.
     */
    private ChannelBuffer mixer;
    private StereoBalance controlBlock;
    /**
     * Used only while the encoder listener is active, to sum the block before and after
     * writeSamples.
     */
    private ChannelBuffer auxMixer;
    /**
     * firstBus meters before balance, secondBus after balance and encoderConfig, mainBus the final
     * signal of the block.
     */
    public PeakDetector mainBus;
    public PeakDetector firstBus;
    public PeakDetector secondBus;
    public StereoReverbCore effectsChain;
    public OutputStage outputStage;
    /**
     * Indexed by an effect's state field when its play state is 1 or 2.
     */
    private EfxProvider[] primarySources;
    private boolean bypassed;
    /**
     * When true, secondaries run before the bus stages instead of after them.
     */
    private boolean exclusive;
    private EfxProvider[] secondarySources;
    private AudioSourceBase[] processors;
    /**
     * A holder's slot here equals the mode given to it by registerObserver and is the index used
     * by setCellStates.
     */
    private ParameterHolder[] observers;
    /**
     * Each of these has dispatchEvents called at the start of every block that takes the full
     * path.
     */
    private ParameterHolder[] pendingObservers;
    boolean bypassAll;
    /** Sorted indices of the sources to play; null plays all. */
    private int[] selectedIndices = null;

    public AudioSource2() {
    }

    /**
     * Index 0 sets balance, 1 the preset, and 2 to 11 map to encoderConfig values 0 to 9, so index
     * 5 sets value 3; any other index throws.
     */
    @Override
    public void setParamValue(int index, byte value) {
        switch (index) {
        case 0:
            this.controlBlock.setBalance(value);
            break;
        case 1:
            this.controlBlock.setPreset(value);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            this.encoderConfig.setValue(index - 2, value);
            break;
        default:
            throw new RuntimeException("ERROR: The parameter: " + index + " is not supported for this audiSource!");
        }

    }

    /**
     * Only a value of exactly 1 sets a flag; any other byte, such as 2, clears it. Indices 5 and 6
     * set shapes 0 and 2.
     */
    @Override
    public void setStaticParam(int index, byte value) {
        boolean off = false;

        switch (index) {
        case 0:
            this.bypassed = value == 1 ? true : off;
            break;
        case 1:
            this.exclusive = value == 1 ? true : off;
            break;
        case 2:
            this.encoderConfig.setBandOn(0, value == 1 ? true : off);
            break;
        case 3:
            this.encoderConfig.setBandOn(1, value == 1 ? true : off);
            break;
        case 4:
            this.encoderConfig.setBandOn(2, value == 1 ? true : off);
            break;
        case 5:
            this.encoderConfig.setShape(0, value);
            break;
        case 6:
            this.encoderConfig.setShape(2, value);
            break;
        case 7:
            this.encoderConfig.setBypass(value == 1 ? true : off);
            break;
        default:
            throw new RuntimeException("ERROR: The static parameter: " + index + " is not supported for this audiSource!");
        }

    }

    /**
     * Processes one block of samples in place in the shared buffers and ends by handing them to
     * effectsChain and outputStage.
     */
    @Override
    public void setFrameTime(int samples, long time) {
        float[][] bufs = this.outputBuffers;
        AudioSourceBase[] effects = this.processors;
        int effCount = effects.length;
        boolean hasEncoder = this.encoderListener.isActive();
        // Fast path: with nothing to render, each output buffer just receives the first samples of
        // the scratch buffer and no bus or output stage runs.
        if (effCount == 0 && !hasEncoder) {
            for (float[] buf : bufs) {
                System.arraycopy(this.scratchBuffer, 0, buf, 0, samples);
            }

        } else {
            // The mixer and the primaries are cleared before any effect renders, so nothing from
            // the previous block leaks in.
            this.mixer.markReset();
            for (EfxProvider primary : this.primarySources) {
                primary.clearBuffers();
            }

            int pendingCount = this.pendingObservers.length;
            if (pendingCount > 0) {
                for (int i = 0; i < pendingCount; ++i) {
                    this.pendingObservers[i].dispatchEvents();
                }
            }

            int[] selIdx = this.selectedIndices;
            boolean playAll = selIdx == null;

            // Play state 1 feeds a primary source's input, 2 its history; anything else goes to the mixer
            for (int i = 0; i < effCount; ++i) {
                AudioSourceBase eff = effects[i];
                // Each effect renders into the same shared buffers, so its output must be routed
                // before the next iteration renders over it.
                eff.render(bufs, samples, time);

                // Unselected sources are skipped unless their play state is 2
                int playState = eff.getPlayState();
                // binarySearch needs selIdx sorted and returns a negative value when i is absent.
                // With selIdx {0, 3}, effect 2 is skipped at play state 0 but still routed at play
                // state 2.
                if (!playAll && playState != 2 && Arrays.binarySearch(selIdx, i) <= -1) {
                    continue;
                }

                // A negative state means the effect belongs to no primary, so its output goes
                // straight to the mixer.
                if (eff.state >= 0) {
                    if (playState == 1) {
                        this.primarySources[eff.state].setInputBuffer(bufs, samples);
                    } else if (playState == 2) {
                        this.primarySources[eff.state].setHistoryBuffer(bufs, samples);
                    } else {
                        this.mixer.mixIn(bufs, samples);
                    }
                } else {
                    this.mixer.mixIn(bufs, samples);
                }
            }

            // A muted primary passes its output on as the next primary's input
            boolean skip = false;
            // With primaries A muted and B not, A's output stays out of the mixer and becomes B's
            // input before B processes; a muted last primary's output is dropped.
            for (EfxProvider primary : this.primarySources) {
                if (skip) {
                    primary.setInputBuffer(bufs, samples);
                    skip = false;
                }

                primary.processBuffer(bufs, samples);
                if (primary.muted) {
                    skip = true;
                } else {
                    this.mixer.mixIn(bufs, samples);
                }
            }

            // Overwrites the buffers with the mixer total, so from here on they hold the whole mix
            // rather than the last primary's output.
            this.mixer.readInto(bufs, samples);
            this.dispatchEvents();

            // With a selection active and bypassAll set, secondaries only dispatch their events;
            // no secondary processing, balance or peak update happens, but effectsChain and
            // outputStage still run below.
            if (!playAll && this.bypassAll) {
                for (EfxProvider secondary : this.secondarySources) {
                    secondary.dispatchEvents();
                }
            } else {
                if (this.exclusive) {
                    // Secondary sources run before the bus chain
                    for (EfxProvider secondary : this.secondarySources) {
                        // A paused secondary still dispatches its events, and its peaks are zeroed
                        // so its meters read silence rather than holding stale values.
                        if (secondary.paused) {
                            secondary.dispatchEvents();
                            secondary.tailMix.peakLeft = secondary.dryMix.peakLeft = 0.0F;
                            secondary.tailMix.peakRight = secondary.dryMix.peakRight = 0.0F;
                        } else {
                            secondary.processBuffer(bufs, samples);
                        }
                    }

                    // Bypassed skips balance and encoderConfig and zeroes the first two meters;
                    // mainBus measures here only when the encoder path will not measure later.
                    if (this.bypassed) {
                        this.firstBus.peakLeft = this.secondBus.peakLeft = 0.0F;
                        this.firstBus.peakRight = this.secondBus.peakRight = 0.0F;
                        if (!hasEncoder) {
                            this.mainBus.updatePeaks(bufs, samples);
                        }
                    } else {
                        this.firstBus.updatePeaks(bufs, samples);
                        this.controlBlock.applyBalance(bufs, samples);
                        if (this.encoderConfig.active) {
                            this.encoderConfig.processBlock(bufs, samples);
                        }

                        this.secondBus.updatePeaks(bufs, samples);
                        if (!hasEncoder) {
                            // The buffers have not changed since secondBus measured them, so its
                            // peaks are copied instead of measuring again.
                            this.mainBus.peakLeft = this.secondBus.peakLeft;
                            this.mainBus.peakRight = this.secondBus.peakRight;
                        }
                    }
                } else {
                    // Non-exclusive order: the bus stages run first, then secondaries process the
                    // already balanced signal, then mainBus measures after them.
                    if (this.bypassed) {
                        this.firstBus.peakLeft = this.secondBus.peakLeft = 0.0F;
                        this.firstBus.peakRight = this.secondBus.peakRight = 0.0F;
                    } else {
                        this.firstBus.updatePeaks(bufs, samples);
                        this.controlBlock.applyBalance(bufs, samples);
                        if (this.encoderConfig.active) {
                            this.encoderConfig.processBlock(bufs, samples);
                        }

                        this.secondBus.updatePeaks(bufs, samples);
                    }

                    for (EfxProvider secondary : this.secondarySources) {
                        if (secondary.paused) {
                            secondary.dispatchEvents();
                            secondary.tailMix.peakLeft = secondary.dryMix.peakLeft = 0.0F;
                            secondary.tailMix.peakRight = secondary.dryMix.peakRight = 0.0F;
                        } else {
                            secondary.processBuffer(bufs, samples);
                        }
                    }

                    if (!hasEncoder) {
                        this.mainBus.updatePeaks(bufs, samples);
                    }
                }

                // The block before writeSamples and whatever the buffers hold after it are summed
                // in auxMixer and read back, and mainBus measures that combined result.
                if (hasEncoder) {
                    this.auxMixer.markReset();
                    this.auxMixer.mixIn(bufs, samples);
                    this.encoderListener.writeSamples(bufs, samples);
                    this.auxMixer.mixIn(bufs, samples);
                    this.auxMixer.readInto(bufs, samples);
                    this.mainBus.updatePeaks(bufs, samples);
                }
            }
            this.effectsChain.pushBlock(bufs, samples);
            this.outputStage.mixOutput(bufs, samples);
        }
    }

    /**
     * Indexes are not checked; a value outside the array throws ArrayIndexOutOfBoundsException.
     * The same holds for both source getters below.
     */
    @Override
    public AudioSourceBase getEffect(int index) {
        return this.processors[index];
    }

    @Override
    public EfxProvider getPrimarySource(int index) {
        return this.primarySources[index];
    }

    @Override
    public EfxProvider getSecondarySource(int index) {
        return this.secondarySources[index];
    }

    /**
     * Returns the number of primary sources.
     */
    @Override
    public int getBitRate() {
        return this.primarySources.length;
    }

    /**
     * Returns the number of secondary sources.
     */
    @Override
    public int getSampleRate() {
        return this.secondarySources.length;
    }

    /**
     * True as soon as any secondary reports an effect; false when there are none.
     */
    @Override
    public boolean isStreaming() {
        for (EfxProvider source : this.secondarySources) {
            if (source.hasEffect()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drains the list: each non-null item is enqueued on the observer at its index, items with
     * index -1 are dropped, and every visited slot is nulled and size set to 0 so the list is
     * empty and releases its items. A non-negative index must be below the observer count.
     */
    @Override
    public void setCellStates(ObjectList<CellState> eventState) {
        int count = eventState.size;
        CellState[] array = eventState.items;

        for (int i = 0; i < count; ++i) {
            CellState item = array[i];
            if (item != null) {
                int index = item.index;
                if (index != -1) {
                    this.observers[index].enqueue(item);
                }

                array[i] = null;
            }
        }

        eventState.size = 0;
    }

    /**
     * Copy-append grows the array by one per call. Registering also gives the effect the next
     * observer slot, which effects, primaries, secondaries and pending holders all share: adding
     * an effect and then a primary gives modes 0 and 1.
     */
    @Override
    public void addEffect(AudioSourceBase base) {
        int count = this.processors.length;
        AudioSourceBase[] array = new AudioSourceBase[count + 1];

        int i;
        for (i = 0; i < this.processors.length; ++i) {
            array[i] = this.processors[i];
        }

        array[count] = base;
        this.processors = array;
        this.registerObserver(base);
    }

    @Override
    public void addPrimarySource(EfxProvider base) {
        int count = this.primarySources.length;
        EfxProvider[] array = new EfxProvider[count + 1];

        int i;
        for (i = 0; i < this.primarySources.length; ++i) {
            array[i] = this.primarySources[i];
        }

        array[count] = base;
        this.primarySources = array;
        this.registerObserver(base);
    }

    @Override
    public void registerObserver(ParameterHolder holder) {
        int count = this.observers.length;
        ParameterHolder[] array = new ParameterHolder[count + 1];

        int i;
        for (i = 0; i < this.observers.length; ++i) {
            array[i] = this.observers[i];
        }

        // Mode is set to the slot index before the holder is stored, tying its events to this
        // position.
        holder.setMode(count);
        array[count] = holder;
        this.observers = array;
    }

    /**
     * A pending holder lands in both lists: it is dispatched each block and also reachable by
     * index from setCellStates.
     */
    @Override
    public void addPendingObserver(ParameterHolder holder) {
        int count = this.pendingObservers.length;
        ParameterHolder[] array = new ParameterHolder[count + 1];

        int i;
        for (i = 0; i < this.pendingObservers.length; ++i) {
            array[i] = this.pendingObservers[i];
        }

        array[count] = holder;
        this.pendingObservers = array;
        this.registerObserver(holder);
    }

    @Override
    public void addSecondarySource(EfxProvider base) {
        int count = this.secondarySources.length;
        EfxProvider[] array = new EfxProvider[count + 1];

        int i;
        for (i = 0; i < this.secondarySources.length; ++i) {
            array[i] = this.secondarySources[i];
        }

        array[count] = base;
        this.secondarySources = array;
        this.registerObserver(base);
    }

    /**
     * Sets the indices of the sources to play; null plays all.
     * The indices array must be sorted for binary search in the render loop.
     */
    @Override
    public void setSelectedIndices(int[] indices) {
        this.selectedIndices = indices;
        for (EfxProvider p : primarySources) {
            EffectBase effect = p.getCurrentEffect();
            if (effect != null) {
                effect.resetState();
            }
        }
        for (EfxProvider p : secondarySources) {
            EffectBase effect = p.getCurrentEffect();
            if (effect != null) {
                effect.resetState();
            }
        }
        for (AudioSourceBase e : processors) {
            e.reset();
            e.stop();
        }
        encoderConfig.reset();
    }

    /** When set while a selection is active, the bus chain is skipped and the secondary sources are flushed. */
    @Override
    public void setStereo(boolean noFx) {
        this.bypassAll = noFx;
    }

    /**
     * Builds every stage around the given encoder and starts all source and observer arrays empty;
     * calling it again discards everything added before.
     */
    public void initialize(AudioEncoder encoder) {
        super.allocate(14);
        this.outputBuffers = encoder.getSamples();
        this.scratchBuffer = encoder.outputSamples;
        this.mixer = new ChannelBuffer(encoder);
        this.controlBlock = new StereoBalance();
        this.auxMixer = new ChannelBuffer(encoder);
        this.mainBus = new PeakDetector(encoder);
        this.firstBus = new PeakDetector(encoder);
        this.secondBus = new PeakDetector(encoder);
        this.effectsChain = new StereoReverbCore(encoder, true);
        this.outputStage = new OutputStage(encoder);
        this.encoderConfig = new Reverb();
        this.encoderConfig.init(encoder);
        this.observers = new ParameterHolder[0];
        this.pendingObservers = new ParameterHolder[0];
        this.processors = new AudioSourceBase[0];
        this.primarySources = new EfxProvider[0];
        this.secondarySources = new EfxProvider[0];
        this.encoderListener = new AudioChannelController();
        this.encoderListener.init(encoder);
        // The listener's balance and preset are fixed here rather than through setParamValue.
        this.encoderListener.resampler.setBalance((byte) 0);
        this.encoderListener.resampler.setPreset((byte) 85);
        // The reverb core is reset and the output stage prepared last, after all stages exist.
        this.effectsChain.reset();
        this.outputStage.prepare();
    }

    /**
     * Mirrors setStaticParam: flags come back as 0 or 1 and shapes 0 and 2 are cast to byte; any
     * other index throws.
     */
    @Override
    public byte getStaticValue(int index) {
        switch (index) {
        default:
            throw new RuntimeException("ERROR: The static parameter: " + index + " is not supported for this audiSource!");
        case 0:
            return (byte) (bypassed ? 1 : 0);
        case 1:
            return (byte) (exclusive ? 1 : 0);
        case 2:
            return (byte) (encoderConfig.isBandOn(0) ? 1 : 0);
        case 3:
            return (byte) (encoderConfig.isBandOn(1) ? 1 : 0);
        case 4:
            return (byte) (encoderConfig.isBandOn(2) ? 1 : 0);
        case 5:
            return (byte) encoderConfig.getShape(0);
        case 6:
            return (byte) encoderConfig.getShape(2);
        case 7:
            return (byte) (encoderConfig.bypassFlag ? 1 : 0);
        }
    }

    /**
     * Mirrors setParamValue: index 0 balance, 1 preset, 2 to 11 encoderConfig values 0 to 9 cast
     * to byte; any other index throws.
     */
    @Override
    public byte getParamValue(int index) {
        switch (index) {
        default:
            throw new RuntimeException("ERROR: The parameter: " + index + " is not supported for this audiSource!");
        case 0:
            return this.controlBlock.balanceSetting;
        case 1:
            return this.controlBlock.presetIndex;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            return (byte) this.encoderConfig.getValue(index - 2);
        }
    }
}
