/*
 * Prepares the audio side during start-up, around a single SequencerPanel engine. initAudioFlags
 * must run before the other overrides: it sets the static PatternPlayer modes from the device
 * mode, creates the engine, registers it as tertiaryWindow and reads one preference.
 * startAudioThread then links a new FieldSource, the encoder and the engine to each other.
 * stopAudioThread reverses this by dropping the secondary engine and clearing the engine's
 * initialized flag.
 */
package com.jalvilix.gstompercommon;

import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import app.audio.util.DeviceSupport;
import app.display.AppSettings;
import app.display.Prefs;
import app.effects.EffectBase;
import app.midi.MidiParamTables;
import prefs.PreferenceChecker;
import app.sequencer.PatternPlayer;
import app.sequencer2.SequencerPanel;
import sampler.AudioEncoder;
import sampler.FieldSource;
import app.tasks.BackgroundTasks;

public abstract class GstBaseInitActivity extends BaseInitActivity {
    protected SequencerPanel engine;

    @Override
    protected void onBeforeExit() {
        TertiaryPlaybackSession.releaseSession();
        EffectBase.clearBufferCache();
        AppSettings.reset();
        MidiParamTables.resetAllMaps();
        PreferenceChecker.reset();
    }

    @Override
    protected void stopAudioThread() {
        if (PlaybackSessionBase.secondaryEngine != null) {
            PlaybackSessionBase.secondaryEngine = null;
        }
        PatternPlayer pattern = engine;
        // engine must be non-null here. initialized is cleared on every audio stop.
        if (pattern.initialized) {
            pattern.initialized = false;
        }
        // After clearing the state, waits 200 ms and then asks for garbage collection twice.
        BackgroundTasks.sleep(200L);
        System.gc();
        System.gc();
    }

    /**
     * step counts progress steps already shown, and at most two are advanced here. From step 0,
     * both are advanced and 2 is returned; from 1, one is advanced; from 2 or more, none are
     * advanced and step comes back unchanged.
     */
    @Override
    protected int startAudioThread(AudioEncoder encoder, int step) {
        FieldSource source = new FieldSource();
        source.initialize(encoder);
        // The source gets the engine's state before it is published as secondaryEngine and before
        // the encoder is bound.
        source.setState(engine);
        PlaybackSessionBase.secondaryEngine = source;
        if (step < 1) {
            advanceProgressStep();
            step++;
        }
        encoder.setEncoderState(source);
        engine.bindEncoder(encoder);
        if (step < 2) {
            advanceProgressStep();
            step++;
        }
        encoder.setSourceState(engine);
        encoder.setListener(engine);
        return step;
    }

    @Override
    protected void initAudioFlags(boolean b) {
        PatternPlayer.chorusMode = DeviceSupport.isModeOne();
        PatternPlayer.lockMode = DeviceSupport.isModeTwo();
        PatternPlayer.exclusiveMode = DeviceSupport.isModeZero();
        PatternPlayer.autoLoad = b;
        engine = new SequencerPanel();
        TertiaryPlaybackSession.tertiaryWindow = engine;
        try {
            Prefs.Reader reader = Prefs.getDefaultPrefs(this);
            // If reading the preference fails, isAnimating keeps the value the new engine started
            // with.
            engine.isAnimating = reader.getBoolean("songEditPlayPosLinked", false);
        } catch (Exception e) { }
    }

    @Override
    protected boolean tryRecoverStorage() {
        // Reports whether the engine is initialized; nothing else is attempted.
        return engine.initialized;
    }

    @Override
    protected void initDefaults() {
        TertiaryPlaybackSession.releaseSession();
        AppSettings.reset();
        PreferenceChecker.reset();
    }
}
