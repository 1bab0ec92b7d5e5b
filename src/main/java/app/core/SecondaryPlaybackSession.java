/*
 * Extends the shared session with a Sequencer3 window: readiness also needs the window to exist
 * and be initialized. Release stops playback and flushes tracks before the shared release, then
 * flushes caches and drops the window.
 */
package app.core;

import app.sequencer.Sequencer3;

public final class SecondaryPlaybackSession extends PlaybackSession {
    public static Sequencer3 secondaryWindow;

    public static boolean isReady() {
        return (PlaybackSession.isReady()) && (SecondaryPlaybackSession.secondaryWindow != null) && (SecondaryPlaybackSession.secondaryWindow.initialized);
    }

    public static void releaseSession() {
        if ((SecondaryPlaybackSession.secondaryWindow != null) && (SecondaryPlaybackSession.secondaryWindow.initialized)) {
            SecondaryPlaybackSession.secondaryWindow.stopPlayback(false, false, false);
            SecondaryPlaybackSession.secondaryWindow.flushTracks();
        }
        PlaybackSession.releaseSession();
        // Caches are flushed whenever a window exists, even one that was never initialized.
        if (SecondaryPlaybackSession.secondaryWindow != null) {
            SecondaryPlaybackSession.secondaryWindow.flushTrackCaches();
            SecondaryPlaybackSession.secondaryWindow = null;
        }
    }
}
