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
                flagS && flagT && flagU && flagV;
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
