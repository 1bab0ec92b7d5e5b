package app.fileio;

/**
 * What a pattern copy takes from its source, in the order ConfigPanelBase passes them: modes, the
 * second option (always off there), levels, notes and steps.
 */
public class PatternSaveOptions {
    public final boolean copyModes;
    public final boolean copySecond;
    public final boolean copyLevels;
    public final boolean copyNotes;
    public final boolean copySteps;

    public PatternSaveOptions(boolean copyModes, boolean copySecond, boolean copyLevels, boolean copyNotes, boolean copySteps) {
        this.copyModes = copyModes;
        this.copySecond = copySecond;
        this.copyLevels = copyLevels;
        this.copyNotes = copyNotes;
        this.copySteps = copySteps;
    }
}
