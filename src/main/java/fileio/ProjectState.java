package fileio;

/**
 * Tells from the song's change counters whether the project has changed since it was saved.
 */
public final class ProjectState {
    /**
     * True when the change count differs from the count at the last save or load.
     */
    public static boolean hasChanged(int lastSaved, int current) {
        return lastSaved != current;
    }
}
