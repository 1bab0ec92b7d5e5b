/*
 * Holds the two static encoder objects shared by every playback session and decides readiness from
 * them plus AppSettings.userProfile; the protected release is reached through
 * PlaybackSession.releaseSession.
 */
package app.core;

import sampler.AudioEncoder;
import sampler.EncoderSettings;
import sampler.SamplePool;

import app.display.AppSettings;

public class PlaybackSessionBase {
    public static AudioEncoder primaryEngine;
    public static EncoderSettings secondaryEngine;

    protected static boolean isReady() {
        return (PlaybackSessionBase.primaryEngine != null)
            && (PlaybackSessionBase.secondaryEngine != null)
            && (AppSettings.userProfile != null);
    }

    /**
     * primaryEngine gets one encodeChunk call before it is dropped. AppSettings.userProfile is
     * left as it is.
     */
    protected static void releaseSession() {
        if (PlaybackSessionBase.primaryEngine != null) {
            PlaybackSessionBase.primaryEngine.encodeChunk();
            PlaybackSessionBase.primaryEngine = null;
        }
        PlaybackSessionBase.secondaryEngine = null;
        // SamplePool is reset even when neither engine was set.
        SamplePool.reset();
    }
}
