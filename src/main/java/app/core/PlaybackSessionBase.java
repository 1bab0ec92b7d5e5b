package app.core;

import sampler.AudioEncoder;
import sampler.EncoderSettings;
import sampler.SamplePool;

import app.util.ResourceLoader;

public class PlaybackSessionBase {
    public static AudioEncoder primaryEngine;
    public static ResourceLoader tertiaryEngine;
    public static EncoderSettings secondaryEngine;

    /**
     * Ready only when all three shared engines are set.
     */
    protected static boolean isReady() {
        return (PlaybackSessionBase.primaryEngine != null)
            && (PlaybackSessionBase.secondaryEngine != null)
            && (PlaybackSessionBase.tertiaryEngine != null);
    }

    /**
     * primaryEngine gets one encodeChunk call before it is dropped. tertiaryEngine is left as it
     * is.
     */
    protected static void releaseSession() {
        if (PlaybackSessionBase.primaryEngine != null) {
            PlaybackSessionBase.primaryEngine.encodeChunk();
            PlaybackSessionBase.primaryEngine = null;
        }
        PlaybackSessionBase.secondaryEngine = null;
        SamplePool.reset();
    }
}
