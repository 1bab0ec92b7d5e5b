package app.core;

import app.sequencer.PatternPlayer;

public final class TertiaryPlaybackSession extends PlaybackSession {
    public static PatternPlayer tertiaryWindow;

    public static void releaseSession() {
        // Stops only when initialized is set. Caches are flushed after the shared release
        // whenever a window exists.
        if ((TertiaryPlaybackSession.tertiaryWindow != null) && (TertiaryPlaybackSession.tertiaryWindow.initialized)) {
            TertiaryPlaybackSession.tertiaryWindow.switchState(false, false, false);
            TertiaryPlaybackSession.tertiaryWindow.stopWorkerThread();
        }
        PlaybackSession.releaseSession();
        if (TertiaryPlaybackSession.tertiaryWindow != null) {
            TertiaryPlaybackSession.tertiaryWindow.resetSettings();
            TertiaryPlaybackSession.tertiaryWindow = null;
        }
    }
}
