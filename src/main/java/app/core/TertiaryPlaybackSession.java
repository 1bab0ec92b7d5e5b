package app.core;

import app.sequencer.PatternPlayer;

public final class TertiaryPlaybackSession extends PlaybackSession {
    public static PatternPlayer tertiaryWindow;

    public static void releaseSession() {
        // Stops only when pendingReset is set. Caches are flushed after the shared release
        // whenever a window exists.
        if ((TertiaryPlaybackSession.tertiaryWindow != null) && (TertiaryPlaybackSession.tertiaryWindow.pendingReset)) {
            TertiaryPlaybackSession.tertiaryWindow.stopPlayback(false, false, false);
            TertiaryPlaybackSession.tertiaryWindow.flushTracks();
        }
        PlaybackSession.releaseSession();
        if (TertiaryPlaybackSession.tertiaryWindow != null) {
            TertiaryPlaybackSession.tertiaryWindow.flushTrackCaches();
            TertiaryPlaybackSession.tertiaryWindow = null;
        }
    }
}
