package app.sequencer2;

/**
 * Session-wide switches shared by the editor screens.
 */
public final class SessionController {
    /**
     * Off while an editor holds the session lock, on again once it is released.
     */
    public static volatile boolean autoSave = true;
}
