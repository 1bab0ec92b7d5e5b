/*
 * Prepares the shared PatternEditor before the main activity starts. initAudioFlags creates it and
 * publishes it; initSettings loads preferences into it and resets it; startAudioThread wires it
 * into the encoder through a WrappedSource; stopAudioThread detaches it. Every method but
 * onBeforeExit and initDefaults dereferences appState, so initAudioFlags has to run first.
 */
package com.jalvilix.gstompercommon;

import app.display.AppSettings;
import app.display.Prefs;
import app.sequencer2.PatternEditor;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.effects.EffectBase;
import app.midi.MidiParamTables;
import prefs.PreferenceChecker;
import sampler.AudioEncoder;
import sampler.WrappedSource;
import app.tasks.BackgroundTasks;

public abstract class GprdBaseInitActivity extends BaseInitActivity {

    protected PatternEditor appState;

    @Override
    protected void onBeforeExit() {
        SecondaryPlaybackSession.releaseSession();
        EffectBase.clearBufferCache();
        AppSettings.reset();
        MidiParamTables.resetAllMaps();
        PreferenceChecker.reset();
    }

    protected void initSettings() {
        PreferenceChecker.loadPreferences(appState.getSettingsSnapshot(), getApplicationContext());
        appState.resetState();
    }

    @Override
    protected void stopAudioThread() {
        // Drops the engine reference and clears initialized, then pauses 200 ms and asks for
        // garbage collection twice.
        if (PlaybackSessionBase.secondaryEngine != null) {
            PlaybackSessionBase.secondaryEngine = null;
        }
        if (appState.initialized) {
            appState.initialized = false;
        }
        BackgroundTasks.pause(200L);
        System.gc();
        System.gc();
    }

    @Override
    protected int startAudioThread(AudioEncoder encoder, int progress) {
        // The wrapped source is published before appState.initialize, and the encoder gets its
        // source state and listener last. Progress only advances past steps not yet counted:
        // starting at 0 gives two steps and returns 2, starting at 1 gives one step and returns 2,
        // and starting at 2 gives none and returns 2.
        WrappedSource wrappedSource = new WrappedSource();
        wrappedSource.initialize(encoder);

        wrappedSource.setSource(appState);
        PlaybackSessionBase.secondaryEngine = wrappedSource;

        if (progress < 1) {
            advanceProgressStep();
            progress++;
        }

        encoder.setEncoderState(wrappedSource);
        appState.initialize(encoder);

        if (progress < 2) {
            advanceProgressStep();
            progress++;
        }

        encoder.setSourceState(appState);
        encoder.setListener(appState);
        return progress;
    }

    @Override
    protected void initAudioFlags(boolean benchmarkMode) {
        // Publishes the controller that GprdBaseActivity.initScreens reads back. A Prefs
        // failure is ignored.
        SecondaryPlaybackSession.secondaryWindow = appState = new PatternEditor();
        try {
            Prefs.init(this);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected boolean tryRecoverStorage() {
        // Reports only whether appState finished initializing; no storage is touched.
        return appState.initialized;
    }

    @Override
    protected void initDefaults() {
        SecondaryPlaybackSession.releaseSession();
        AppSettings.reset();
        PreferenceChecker.reset();
    }
}
