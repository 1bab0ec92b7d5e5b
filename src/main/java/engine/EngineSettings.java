package engine;

/**
 * Engine-wide defaults that the editor screens pass on when the user gave no explicit choice.
 */
public final class EngineSettings {

    /**
     * Whether a tapped pattern pad switches every track at once (true) or at each track's next
     * pattern end, as while playing (false, the default).
     */
    public static final boolean DEFAULT_RECORDER = false;

    private EngineSettings() {
    }
}
