package app.fileio;

/**
 * Extends FlagSet2 with twelve more boolean flags.
 */
public class FlagSet extends FlagSet2 {
    /**
     * A new flag must also be added to the constructor, all, invert and copyFrom, or copies and
     * checks will skip it.
     */
    public boolean instrumentPatterns;
    public boolean instrumentAutomation;
    public boolean instrumentEffects;
    public boolean audioPatterns;
    public boolean audioAutomation;
    public boolean audioEffects;
    public boolean auxPatterns;
    public boolean auxAutomation;
    public boolean controlPatterns;
    public boolean controlAutomation;
    public boolean tempo;
    public boolean swing;

    /**
     * Initializes all flags to the given value.
     *
     * @param defaultValue The value to set for all flags
     */
    public FlagSet(boolean defaultValue) {
        // super sets the FlagSet2 flags to the same value.
        super(defaultValue);
        this.instrumentPatterns = defaultValue;
        this.instrumentAutomation = defaultValue;
        this.instrumentEffects = defaultValue;
        this.audioPatterns = defaultValue;
        this.audioAutomation = defaultValue;
        this.audioEffects = defaultValue;
        this.auxPatterns = defaultValue;
        this.auxAutomation = defaultValue;
        this.controlPatterns = defaultValue;
        this.controlAutomation = defaultValue;
        this.tempo = defaultValue;
        this.swing = defaultValue;
    }

    /**
     * Returns true when every flag in this set is enabled.
     */
    @Override
    public boolean all() {
        // The base flags are checked first, and the result is true only when both groups are fully
        // set.
        boolean base = super.all();
        boolean additional = instrumentPatterns && instrumentAutomation && instrumentEffects && audioPatterns &&
                audioAutomation && audioEffects && auxPatterns && auxAutomation &&
                controlPatterns && controlAutomation && tempo && swing;
        return base && additional;
    }

    /**
     * Toggles every flag in this set.
     */
    @Override
    public void invert() {
        super.invert();
        instrumentPatterns = !instrumentPatterns;
        instrumentAutomation = !instrumentAutomation;
        instrumentEffects = !instrumentEffects;
        audioPatterns = !audioPatterns;
        audioAutomation = !audioAutomation;
        audioEffects = !audioEffects;
        auxPatterns = !auxPatterns;
        auxAutomation = !auxAutomation;
        controlPatterns = !controlPatterns;
        controlAutomation = !controlAutomation;
        tempo = !tempo;
        swing = !swing;
    }

    /**
     * Copies all flag values from another FlagSet.
     *
     * @param source The FlagSet to copy from
     */
    public void copyFrom(FlagSet source) {
        // The parameter is FlagSet, so an argument whose static type is FlagSet2 selects the base
        // method instead and copies only the base flags.
        super.copyFrom(source);
        this.instrumentPatterns = source.instrumentPatterns;
        this.instrumentAutomation = source.instrumentAutomation;
        this.instrumentEffects = source.instrumentEffects;
        this.audioPatterns = source.audioPatterns;
        this.audioAutomation = source.audioAutomation;
        this.audioEffects = source.audioEffects;
        this.auxPatterns = source.auxPatterns;
        this.auxAutomation = source.auxAutomation;
        this.controlPatterns = source.controlPatterns;
        this.controlAutomation = source.controlAutomation;
        this.tempo = source.tempo;
        this.swing = source.swing;
    }

    /**
     * Returns a new FlagSet with all values copied from this one.
     */
    public FlagSet copy() {
        // The false passed here is overwritten by copyFrom, so it has no effect on the result.
        FlagSet copy = new FlagSet(false);
        copy.copyFrom(this);
        return copy;
    }
}
