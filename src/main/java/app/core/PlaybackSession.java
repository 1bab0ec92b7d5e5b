/*
 * Keeps process-wide static state for one playback session: input and output files, an
 * AudioSource, buffer bookkeeping and a repeating timer. isReady requires both files, the engine
 * and the base class's encoders plus a user profile. releaseSession resets the engine, runs the
 * base release, cancels the timer and restores the defaults (bufferOffset -1, position 0).
 * startListening creates the timer only while none exists, and releaseSession is what clears it
 * for a new one.
 */
package app.core;

import java.io.File;

import sampler.AudioSource;

import timer.RepeatTimer;
import timer.TimerCallback;

public class PlaybackSession extends PlaybackSessionBase {
    public static boolean isActive;
    public static AudioSource currentEngine;
    public static File inputFile;
    public static File outputFile;
    public static int bufferSize = 16;
    /**
     * -1 means no offset is known; isWithinLimit then accepts every size, and releaseSession puts
     * this value back.
     */
    public static int bufferOffset = -1;
    public static int playbackPosition;
    static TimerCallback activeCallback;
    static RepeatTimer activeListener;

    public static boolean isReady() {
        return (PlaybackSession.inputFile != null)
            && (PlaybackSession.outputFile != null)
            && PlaybackSessionBase.isReady()
            && (PlaybackSession.currentEngine != null);
    }

    public static void releaseSession() {
        if (PlaybackSession.currentEngine != null) {
            PlaybackSession.currentEngine.reset();
        }
        // The base release runs after the engine reset but before currentEngine is cleared.
        PlaybackSessionBase.releaseSession();
        PlaybackSession.currentEngine = null;
        if (PlaybackSession.activeListener != null) {
            PlaybackSession.activeListener.cancel();
            PlaybackSession.activeListener = null;
        }
        PlaybackSession.activeCallback = null;
        PlaybackSession.playbackPosition = 0;
        PlaybackSession.bufferOffset = -1;
    }

    public static final int bufferLimit() {
        // Offset minus 8192, clamped at zero: 10000 gives 1808, 5000 gives 0, and the -1 default
        // also gives 0.
        int limit = bufferOffset - 8192;
        return (limit <= 0) ?0 :limit;
    }

    public static void startListening(TimerCallback callback) {
        if (activeListener == null) {
            // The callback is stored in activeCallback in the same expression so stopListening can
            // fire it; a second call while a timer exists keeps the first callback.
            activeListener = new RepeatTimer(5000, 1, PlaybackSession.activeCallback = callback, true);
        }
    }

    public static final boolean isWithinLimit(int size) {
        if (bufferOffset == -1) {
            return true;
        } else {
            // Integer division turns size into units of 1024 first: with bufferOffset 10000 the
            // limit is 1808, and a size of 1048576 gives 1024, which passes.
            return (size / 1024) < bufferLimit();
        }
    }

    public static final boolean isOverHeat() {
        // True for 99 and above.
        return playbackPosition > 98;
    }

    public static boolean isListening() {
        return activeListener != null;
    }

    public static void stopListening() {
        // Only runs the stored callback once; the timer is not cancelled and activeListener stays
        // set, so isListening still reports true.
        if (activeCallback != null) {
            activeCallback.onTimer();
        }
    }
}
