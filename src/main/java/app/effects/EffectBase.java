/*
 * Base for audio effects: it holds labels, flags and the WaveformSelector, and sends parameter
 * changes through reset-then-set pairs so subclass setters that skip unchanged values still fire.
 * Delay buffers come from a static cache keyed by slot and uniqueInstanceId, so effects sharing an
 * id share arrays, and the id must be set before any buffer is requested. noteDivisions and
 * noteLengths form the tempo-synced rate table subclasses index into.
 */
package app.effects;

import android.util.SparseArray;

import audio.filter.WaveformSelector;

import java.util.HashMap;

import sampler.AudioEncoder;

public abstract class EffectBase {
    /**
     * Outer key is the slot, inner key the uniqueInstanceId; both levels are created on demand.
     */
    private final static SparseArray<HashMap<String, float[][]>> bufferCache = new SparseArray<>(2);

    /**
     * A single static flag shared by all instances.
     */
    public static boolean bypass = false;

    public int index;
    public String label;
    protected WaveformSelector processor;
    public float deltaTime;
    public String uniqueInstanceId;
    protected String displayNameOverride = null;
    public boolean hasDefaultValue = false;
    public boolean useTable = false;
    public boolean isStereo = false;
    public boolean hasGain = false;
    public boolean hasToggle = false;
    public int mode = 0;
    public boolean enabled = false;

    public String primaryLabel = null;
    public String primaryShortLabel = null;
    public String secondaryLabel = null;
    public String secondaryShortLabel = null;
    public String tertiaryLabel = null;
    public String tertiaryShortLabel = null;
    public String quaternaryLabel = null;
    public String quaternaryShortLabel = null;

    /**
     * One lazily built factory per slot for this instance, reused on later requests.
     */
    private final SparseArray<ArrayFactory> parameterCache = new SparseArray<>(2);

    /**
     * Index-aligned with noteLengths. Both hold 18 entries, matching the subclasses'
     * tables.
     */
    protected final static String[] noteDivisions = {
            "1/64", "1/32", "1/24", "1/16", "1/12", "1/8", "1/6", "3/16", "1/4",
            "1/3", "3/8", "1/2", "3/4", "1/1", "2/1", "4/1", "8/1", "16/1"
    };
    /**
     * Lengths in whole notes matching the labels: "1/4" is 0.25 and "16/1" is 16.0.
     */
    protected final static float[] noteLengths = {
            0.015625f, 0.03125f, 0.041666668f, 0.0625f, 0.083333336f, 0.125f,
            0.16666667f, 0.1875f, 0.25f, 0.33333334f, 0.375f, 0.5f, 0.75f,
            1.0f, 2.0f, 4.0f, 8.0f, 16.0f
    };

    public void setPrimaryValue(int value) {
        // The reset hook runs first so a subclass's sentinel makes the following change apply even
        // for a repeated value.
        this.onPrimaryReset2();
        this.onPrimaryChanged(value);
    }

    public void onPrimaryChanged(int i) {
    }

    public void setSecondaryValue(int value) {
        this.onSecondaryReset2();
        this.onSecondaryChanged(value);
    }

    public void onSecondaryChanged(int i) {
    }

    public void setUseTable(boolean z) {
        this.useTable = z;
    }

    public abstract void onPrimaryReset();

    public abstract void onSecondaryReset();

    public void onPrimaryReset2() {
    }

    public void onSecondaryReset2() {
    }

    public void process() {
    }

    public String formatValue(int value) {
        return String.valueOf(value);
    }

    public String formatAlternate(int value) {
        return String.valueOf(value);
    }

    public String formatSecondary(int value) {
        return String.valueOf(value);
    }

    public int getMaxValue() {
        return 0;
    }

    public String formatToggle(int value) {
        return String.valueOf(value);
    }

    public int getDefaultValue() {
        return 0;
    }

    public String getDisplayName() {
        return (this.displayNameOverride != null) ? this.displayNameOverride : this.label;
    }

    public static void clearBufferCache() {
        // Empties each slot's map but keeps the maps; arrays already held by effects stay
        // referenced by them.
        for (int i = 0, size = bufferCache.size(); i < size; i++) {
            HashMap<String, float[][]> cacheMap = bufferCache.valueAt(i);
            if (cacheMap != null) {
                cacheMap.clear();
            }
        }
    }

    /**
     * static synchronized, so every instance and thread goes through one lock on the shared cache.
     */
    private static synchronized float[][] getOrCreateBuffer(int channels, int length, String key, int slot) {
        HashMap<String, float[][]> cacheMap = bufferCache.get(slot);
        if (cacheMap == null) {
            bufferCache.put(slot, cacheMap = new HashMap<>());
            cacheMap = bufferCache.get(slot);
        }
        float[][] buf;
        if (cacheMap.containsKey(key)) {
            buf = cacheMap.get(key);
            // a cached buffer that is too short is replaced channel by channel
            if (buf[0].length < length) {
                // The length check looks only at row 0; the new rows start zeroed, so earlier
                // delay contents are lost.
                for (int i = 0; i < channels; i++) {
                    buf[i] = new float[length];
                }
            }
        } else {
            // A new key gets fresh zeroed arrays that stay cached for later calls with the same id
            // and slot.
            buf = new float[channels][length];
            cacheMap.put(key, buf);
        }
        return buf;
    }

    protected synchronized ArrayFactory getBufferFor(int slot) {
        ArrayFactory arrayFactory = parameterCache.get(slot);
        if (arrayFactory == null) {
            this.parameterCache.put(slot, new ArrayFactory() {
                @Override
                public float[][] createArray(int channels, int length) {
                    // The first argument is passed on as the channel count and the second as the
                    // length.
                    return EffectBase.this.getBufferArray(channels, length, slot);
                }
            });
            arrayFactory = parameterCache.get(slot);
        }
        return arrayFactory;
    }

    protected float[][] getBufferArray(int channels, int length, int slot) {
        if (this.uniqueInstanceId == null) {
            // Buffers cannot be cached without an id, so the request fails with a
            // RuntimeException.
            throw new RuntimeException("ERROR: UniqueInstanceId is not defined!");
        }
        return EffectBase.getOrCreateBuffer(channels, length, this.uniqueInstanceId, slot);
    }

    public void reset() {
    }

    public void notifyProcessor() {
        if (this.processor != null) {
            this.processor.resetPhase();
        }
    }

    public void setTimeDelta(float f) {
        this.deltaTime = f;
    }

    public void setStereo(boolean stereo) {
        // Sets hasGain; isStereo is left unchanged.
        this.hasGain = stereo;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void updateParameter(int value) {
        // Subclasses set their stored value to -128 here, so setValue does not return early even
        // when value equals the previous one.
        this.onPrimaryReset();
        this.setValue(value);
    }

    public void updateSecondaryParameter(int value) {
        this.onSecondaryReset();
        this.setSecondaryValueInternal(value);
    }

    public abstract int getPrimaryValue();

    public abstract int getSecondaryValue();

    public abstract void attachTo(AudioEncoder engine, WaveformSelector processor);

    public abstract void applyEffect(float[][] data, float[][] output, int length);

    public abstract void resetState();

    public abstract void setValue(int value);

    public abstract void setSecondaryValueInternal(int value);

    public interface ArrayFactory {
        float[][] createArray(int sampleRate, int channels);
    }
}
