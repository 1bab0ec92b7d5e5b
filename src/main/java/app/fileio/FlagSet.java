package app.fileio;

/**
 * Extends FlagSet2 with twelve more boolean flags.
 */
public class FlagSet extends FlagSet2 {
    /**
     * A new flag must also be added to the constructor, all, invert and copyFrom, or copies and
     * checks will skip it.
     */
    public boolean flagK;
    public boolean flagL;
    public boolean flagM;
    public boolean flagN;
    public boolean flagO;
    public boolean flagP;
    public boolean flagQ;
    public boolean flagR;
    public boolean flagS;
    public boolean flagT;
    public boolean flagU;
    public boolean flagV;
    /**
     * Group switches that normalize() spreads over the flags: sounds are flag1 and flag6,
     * patterns flagK to flagR, settings every other flag. They start off, so a set built from
     * single flags keeps exactly those.
     */
    public boolean includeSounds;
    public boolean includePatterns;
    public boolean includeSettings;
    /** For a track state copy: rebuild the target's data and clear its undo history. */
    public boolean regenerate;
    public boolean resetUndo;

    /**
     * Initializes all flags to the given value.
     *
     * @param defaultValue The value to set for all flags
     */
    public FlagSet(boolean defaultValue) {
        // super sets the FlagSet2 flags to the same value.
        super(defaultValue);
        this.flagK = defaultValue;
        this.flagL = defaultValue;
        this.flagM = defaultValue;
        this.flagN = defaultValue;
        this.flagO = defaultValue;
        this.flagP = defaultValue;
        this.flagQ = defaultValue;
        this.flagR = defaultValue;
        this.flagS = defaultValue;
        this.flagT = defaultValue;
        this.flagU = defaultValue;
        this.flagV = defaultValue;
        this.regenerate = defaultValue;
        this.resetUndo = defaultValue;
    }

    /**
     * Returns true when every flag in this set is enabled.
     */
    @Override
    public boolean all() {
        // The base flags are checked first, and the result is true only when both groups are fully
        // set.
        boolean base = super.all();
        boolean additional = flagK && flagL && flagM && flagN &&
                flagO && flagP && flagQ && flagR &&
                flagS && flagT && flagU && flagV && regenerate && resetUndo;
        return base && additional;
    }

    /**
     * Toggles every flag in this set.
     */
    @Override
    public void invert() {
        super.invert();
        flagK = !flagK;
        flagL = !flagL;
        flagM = !flagM;
        flagN = !flagN;
        flagO = !flagO;
        flagP = !flagP;
        flagQ = !flagQ;
        flagR = !flagR;
        flagS = !flagS;
        flagT = !flagT;
        flagU = !flagU;
        flagV = !flagV;
        regenerate = !regenerate;
        resetUndo = !resetUndo;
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
        this.flagK = source.flagK;
        this.flagL = source.flagL;
        this.flagM = source.flagM;
        this.flagN = source.flagN;
        this.flagO = source.flagO;
        this.flagP = source.flagP;
        this.flagQ = source.flagQ;
        this.flagR = source.flagR;
        this.flagS = source.flagS;
        this.flagT = source.flagT;
        this.flagU = source.flagU;
        this.flagV = source.flagV;
        this.includeSounds = source.includeSounds;
        this.includePatterns = source.includePatterns;
        this.includeSettings = source.includeSettings;
        this.regenerate = source.regenerate;
        this.resetUndo = source.resetUndo;
    }

    /**
     * Turns on every flag of each group switch that is set. Flags that are already on stay on.
     */
    public void normalize() {
        if (includeSounds) {
            flag1 = flag6 = true;
        }
        if (includePatterns) {
            flagK = flagL = flagM = flagN = flagO = flagP = flagQ = flagR = true;
        }
        if (includeSettings) {
            flag2 = flag3 = flag4 = flag5 = flag7 = flag8 = flag9 = flag10 = true;
            flagS = flagT = flagU = flagV = true;
        }
    }

    /**
     * Sets each group switch to whether all of its flags are on, so that a later normalize()
     * adds nothing that the flags do not already say.
     */
    public void seal() {
        includeSounds = flag1 && flag6;
        includePatterns = flagK && flagL && flagM && flagN && flagO && flagP && flagQ && flagR;
        includeSettings = flag2 && flag3 && flag4 && flag5 && flag7 && flag8 && flag9 && flag10
                && flagS && flagT && flagU && flagV;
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
