package engine;

/**
 * Engine-wide defaults that the editor screens pass on when the user gave no explicit choice.
 */
public final class EngineSettings {

    /**
     * Whether a pad tap records its pattern into every slot (true) or only sets the track count of
     * the tapped one (false, the default).
     */
    public static final boolean DEFAULT_RECORDER = false;

    private EngineSettings() {
    }
}
