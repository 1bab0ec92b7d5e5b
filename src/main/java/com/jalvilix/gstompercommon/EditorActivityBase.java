/*
 * Loads and saves pattern sets, sound sets, presets, samples and MIDI imports on background jobs,
 * and drives the dialogs that choose what gets applied. Each operation shows progress through
 * progressDrawer on the calling thread and submits a Runnable to BackgroundTasks. The pattern,
 * sound set, preset, project and MIDI jobs also claim the static taskRunning flag with
 * tryBeginTask and release it with endTask in finally. Results that need a dialog travel as
 * Message objects to weakly held MainHandler subclasses, which call showMidiTrackList,
 * showSoundSetChooser, confirmLoadPreset or loadSample. onActivityResult routes picker results
 * using bundles parked in the static pendingResults map.
 */
package com.jalvilix.gstompercommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.audio.util.DeviceSupport;
import app.audio.util.NumberFormats;
import app.audio.util.PercussionNames;
import android.util.SparseArray;
import app.core.PlaybackSession;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.MainHandler;
import app.display.MediaScanClient;
import app.display.Prefs;
import app.fileio.AppDirs;
import app.fileio.Arrangement;
import app.fileio.FlagSet2;
import app.fileio.SampleFileHelper;
import app.fileio.SfzState;
import app.midi.MidiFactory;
import app.midi.MidiTrack;
import app.midi.NoteState;
import app.sound.MidiSequence;
import plugin.Annotation;
import plugin.PluginFactory;
import app.sequencer.EmulatorCore;
import app.sequencer.Equalizer2Band;
import app.sequencer.Frame;
import app.sequencer.PatternGrid;
import app.sequencer.PatternPlayer;
import app.sequencer.Terrain;
import app.sequencer.TileLayer;
import app.sequencer.TrackSet;
import app.sequencer2.SequencerPanel;
import app.tasks.BackgroundTasks;
import app.tasks.PlaybackThread;
import timer.TimerCallback;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import ui.list.LabelViews;
import ui.list.TextArrayAdapter;
import app.ui2.FaderControl;
import app.ui2.SlotControlView;
import sampler.AudioWriter;
import sampler.Sample;
import sampler.SampleLoader;
import sampler.SamplePool;

/**
 * Subclasses provide openLoadedPreset, onPatternLoaded and isValidUri. They can also override
 * getRootView, whose result gates startTimer and cancelSaveTask.
 */
public abstract class EditorActivityBase extends CommonScreenBase {

    /**
     * Static, so one flag covers every editor instance and thread. tryBeginTask sets it under the
     * class lock and endTask clears it, so only one claimed load or save runs at a time.
     * selectPresetSlot reads it to decide whether to defer.
     */
    private static boolean taskRunning = false;
    private static boolean paused = false;

    /**
     * Argument bundles keyed by request code, read and removed by onActivityResult. Codes 103, 104
     * and 121 to 124 ignore results that have no bundle. Because the map is static, entries
     * outlive the editor instance that stored them.
     */
    protected static SparseArray<Bundle> pendingResults=new SparseArray<Bundle>();

    /**
     * Target of sendToSampleEditor and loadSampleFile; both skip their editor work when it is
     * null.
     */
    WaveformEditor sampleEditor;

    static String lastSamplePath=null;
    static String lastPatternPath=null;
    static String lastSyncPath=null;
    static String lastPresetPath=null;
    static String lastSoundSetPath=null;

    /**
     * Any of these dialogs may be null. The dismiss helpers check for null before calling dismiss
     * and leave the fields set afterwards.
     */
    Dialog progressDialog;
    AlertDialog listDialog;
    Dialog confirmDialog;
    Dialog sampleDialog;
    Dialog synthDialog;
    Dialog soundSetDialog;
    Dialog patternDialog;
    Dialog patternSetDialog;
    Dialog mainDialog;

    /**
     * Reset at the start of saveCapturedSample when present.
     */
    FaderControl sessionController;

    /**
     * Start offset edited in showPlaybackOptions. It is reset to 0 each time that dialog opens,
     * kept between -8 and 64 by its buttons, and passed to importSongData as defaultStartPos.
     */
    int sliderValue;
    /**
     * When true, isSyncEnabled returns false, which switches loadPreset and selectPresetSlot to
     * their non-sync handling of the oscillator steps.
     */
    static boolean sampleFlag=false;
    static boolean skipAutoSelect=false;
    static int lastSlot=0;

    TimerCallback timerCallback;
    /**
     * Static, so at most one PlaybackThread exists across editors. startTimer creates it only
     * while it is null, and cancelSaveTask cancels and clears it.
     */
    static PlaybackThread timerThread=null;

    /**
     * Set when selectPresetSlot is called while a task holds the flag. loadPreset then calls
     * selectPresetSlot again once its own task has released the flag.
     */
    boolean pendingRedraw;

    /**
     * Run once and cleared by dismissProgress.
     */
    private ConfirmCallback pendingCallback;

    protected static boolean isPaused()
    {
        return paused;
    }

    protected static boolean isTaskRunning()
    {
        return taskRunning;
    }

    /**
     * Claims the shared task flag, returning false and changing nothing when the flag is already
     * held. A successful claim also turns off SequencerPanel animations until endTask. The
     * Runnables call this before their try block, so a refused job returns without running its
     * work or its finally block, and never calls endTask on a flag another job owns.
     */
    protected static synchronized boolean tryBeginTask()
    {
        if(taskRunning)
            return false;

        taskRunning=true;
        SequencerPanel.animationsEnabled=false;

        return true;
    }

    /**
     * Checks the box when flag is set; otherwise unchecks, disables and hides it. The select-all
     * and select-none buttons of showSoundSetChooser skip disabled boxes, so an option the set
     * does not carry can never be turned on, and its copy step in the OK handler never runs.
     */
    private static CheckBox bindCheckBox(View contentView,int resId,boolean flag)
    {
        CheckBox result;

        result=(CheckBox)contentView.findViewById(resId);

        if(flag)
            result.setChecked(true);

        else
        {
            result.setChecked(false);
            result.setEnabled(false);
            result.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Turns animations back on even when no task was running, then clears the flag. A second call
     * only repeats the animation switch.
     */
    protected static synchronized void endTask()
    {
        SequencerPanel.animationsEnabled=true;

        if(!taskRunning)
            return;

        taskRunning=false;
    }

    /**
     * Prefixes the sample editor title with the source of the edited sample. viewIndex 1 uses
     * getCaption(lastViewIndex), 2 uses getLabelText(lastViewIndex), and any other value returns
     * the bare title. Example: viewIndex 2 with a label text of Bass gives Bass, a colon and a
     * space, then the title.
     */
    static protected String buildTitle(int viewIndex,int lastViewIndex,Resources resources)
    {
        String result;

        result=resources.getString(StringIds.sampleEditorTitle);

        switch(viewIndex)
        {
            case 1:

                result=getCaption(lastViewIndex)+": "+result;
                break;

            case 2:

                result=getLabelText(lastViewIndex)+": "+result;
                break;
        }

        return result;
    }

    /**
     * Applies the MIDI track chosen in the import dialogs to the engine inside a claimed task.
     * Depending on the device mode and the track content, it first loads a default sound set into
     * track.selection and a default preset into track.playback, then prepares the engine and
     * imports. clear, useAux and defaultStartPos go to engine.importTrack unchanged. The finally
     * block releases both defaults and the task flag whatever happened.
     */
    void importSongData(final MidiTrack track,final boolean clear,final boolean useAux,final int defaultStartPos)
    {
        // Shown on the calling thread before the job is queued; the job's finally block dismisses
        // it.
        progressDrawer.showIndeterminate();

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    // The GM Drum Kit - Mixed set from folder 12 is loaded only when the mode
                    // check passes and the track has sustain. Otherwise track.selection keeps its
                    // previous value, which the finally block still releases if it is not null.
                    if (DeviceSupport.isModeZeroTwoOrThree() && track.hasSustain()) {
                        String path = SampleFileHelper.getFolderPath(12);
                        String extension = SampleFileHelper.getFolderExtension(12);

                        track.selection = SampleFileHelper.loadBouncedSet(SampleFileHelper.joinPath(path, "GM Drum Kit - Mixed" + extension), null);
                    }

                    // Same pattern for the preset from folder 11, loaded only when the mode allows
                    // it and the track has a playing note.
                    if (DeviceSupport.isModeZeroOneOrThree() && track.hasPlayingNote()) {
                        String path = SampleFileHelper.getFolderPath(11);
                        String extension = SampleFileHelper.getFolderExtension(11);

                        track.playback = SampleFileHelper.loadPatternFile(SampleFileHelper.joinPath(path, "PCM Based Presets/GM Drum Kit - Mixed PH" + extension), false, true, null);
                    }

                    engine.prepareForLoad();

                    // In primary mode the engine starts from a reset state. sourceName and
                    // sourceData, which savePatternSet fills from a saved project, are cleared.
                    // Each of the EmulatorCore.threshold slots is then assigned the selected
                    // track, advancing the bar by one per slot.
                    if (DeviceSupport.isModeZeroPrimary()) {
                        engine.resetAll(null);

                        engine.sourceName = "";
                        engine.sourceData = null;

                        for (int a = 0; a < EmulatorCore.threshold; a++) {
                            engine.assignTrack(engine.getSelectedTrack(), a);

                            progressDrawer.incrementProgress(1);
                        }
                    }

                    // importTrack returns the length of the imported material; only the comparison
                    // with columnCount below uses it.
                    int length = engine.importTrack(track, clear, useAux, defaultStartPos);

                    // Primary mode restores the active slot, selects take 0, rewinds playback and
                    // repositions the page before the UI refresh.
                    if (DeviceSupport.isModeZeroPrimary()) {
                        engine.restoreSlot(engine.getActiveIndex());

                        engine.setTake(0, false, true);

                        engine.resetPlayback(false);
                        engine.seekPage();

                        System.gc();
                    }

                    System.gc();

                    engine.refreshUi();

                    // Material longer than columnCount only produces an informational message
                    // carrying both numbers; nothing is undone. Example: columnCount 64 and length
                    // 80 fill the message with 64 and 80.
                    if (length > EmulatorCore.columnCount) {
                        Resources resources;

                        resources = getResources();

                        sendInfoMessageWithCheck(resources.getString(StringIds.importLimitTitle), resources.getString(StringIds.importLimitMessage, EmulatorCore.columnCount, length, resources.getString(StringIds.importLimitHint)), true);
                    }
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to import "+track.name+"'!",e);
                }
                finally
                {
                    // Releases the defaults loaded above even after an error; a field that is null
                    // is skipped.
                    if (track.selection != null) {
                        track.selection.resetTracks();
                    }

                    if (track.playback != null) {
                        track.playback.synth.clearAll();
                    }

                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    /**
     * True only in mode one with exactly one line. loadPreset and selectPresetSlot then also
     * handle the master, aux and control sections.
     */
    protected boolean isDrumKitMode()
    {
        if(DeviceSupport.isModeOne() && EmulatorCore.lineCount ==1)
            return true;

        else
            return false;
    }

    /**
     * Returns the inverse of sampleFlag; readPreset receives it as syncFlag.
     */
    protected boolean isSyncEnabled()
    {
        if(sampleFlag)
            return false;

        else
            return true;
    }

    /**
     * Loads a sample into audio track slot without claiming the task flag, so it can overlap a
     * claimed job. Detailed progress appears only when targetSlot is 5 and the pool does not
     * already hold the path. Otherwise loadTrack gets a null listener and the job only calls
     * dismissDialog at the end. On success the engine's selection moves to slot before the full
     * reload and redraw.
     */
    public void loadSampleIntoSlot(final Annotation sample,final int slot,final int targetSlot)
    {
        // Looked up on the calling thread, so an invalid slot throws here before any job is queued
        // or progress is shown.
        final Terrain terrain=engine.getTrackSet().audioTracks[slot];

        final boolean progressFlag=(targetSlot==5 && !SamplePool.isLoaded(sample.path));

        if(progressFlag)
            progressDrawer.showDeterminate(100);

        // Maps the loader's callbacks onto the bar: onStart advances it by one, and onProgress
        // sets an absolute value within the 100 steps shown above. The other loaders build the
        // same listener.
        final StatusListener listener=new StatusListener()
        {
            @Override
            public void onStart()
            {
                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int value)
            {
                progressDrawer.setProgress(value);
            }
        };

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    terrain.loadTrack(sample,progressFlag?listener:null);

                    engine.onSelectionChanged(slot);

                    engine.reloadAll();

                    engine.refreshView();
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to load Sample '"+sample.name+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();
                }
            }
        });
    }

    /**
     * Receives the MidiTrack built by loadMidiFile and opens the track list. The weak reference
     * keeps a queued message from holding the editor. Messages that arrive after the editor is
     * collected, or that carry anything other than a MidiTrack, are dropped.
     */
    static class MidiHandler extends MainHandler
    {
        private final WeakReference<EditorActivityBase> activity;

        MidiHandler(EditorActivityBase activity)
        {
            this.activity=new WeakReference<EditorActivityBase>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            EditorActivityBase activity;

            activity=this.activity.get();

            if(activity!=null && msg.obj instanceof MidiTrack)
                activity.showMidiTrackList((MidiTrack)msg.obj);
        }
    }

    /**
     * Parses a MIDI file inside a claimed task and posts the resulting MidiTrack to MidiHandler,
     * so the track list dialog is opened by the handler rather than from the job. Nothing reaches
     * the engine at this stage; importSongData applies the track later.
     */
    public void loadMidiFile(final String path)
    {
        progressDrawer.showIndeterminate();

        // Created on the calling thread before the job is queued, so the job only has to post to
        // it.
        final Handler handler=new MidiHandler(this);

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    MidiSequence midiFile;
                    MidiTrack track;
                    Message msg;

                    midiFile=MidiFactory.loadSequence(path);
                    track=new MidiTrack(midiFile,path,false);

                    msg=new Message();
                    msg.obj=track;

                    handler.sendMessage(msg);
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to load MIDI File '"+path+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    /**
     * Same as loadPatternInternal without a callback.
     */
    public void loadPattern(final String path,final int importMode,final int newSlot,final boolean setMode)
    {
        loadPatternInternal(path,importMode,newSlot,setMode,null);
    }

    /**
     * Reads a sound set file and applies it according to importMode. Modes 0 and 2 with setMode
     * true leave the engine alone: they replace the set's section flags, clear album and genre,
     * and post the set with newSlot to SoundSetHandler so the user picks sections in
     * showSoundSetChooser. Mode 1, and modes 0 and 2 without setMode, install the set at newSlot
     * directly and run callback after it is in place but before the views refresh. Any other
     * importMode reads the file and applies nothing.
     */
    public void loadPatternInternal(final String path,final int importMode,final int newSlot,final boolean setMode,final ConfirmCallback callback)
    {
        progressDrawer.showIndeterminate();

        // Without setMode the slot is selected on the calling thread before the job is queued. The
        // set-mode path leaves selection to the chooser's OK button.
        if(!setMode)
            selectSlot(newSlot);

        System.gc();

        // Only the set-mode paths of modes 0 and 2 post to this handler.
        final Handler handler=new SoundSetHandler(this);

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    final StatusListener listener=new StatusListener()
                    {
                        @Override
                        public void onStart()
                        {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value)
                        {
                            progressDrawer.setProgress(value);
                        }
                    };

                    switch(importMode)
                    {
                        // Mode 1 runs configureFirst before installing, the same step savePattern
                        // runs for exportMode 1.
                        case 1:
                        {
                            TrackSet trackSet;

                            trackSet=readSoundSet(path,listener);

                            engine.prepareForLoad();

                            trackSet.configureFirst();

                            engine.setSettingsAt(trackSet,newSlot);

                            if(callback!=null)
                                callback.onConfirm();

                            // Primary mode rewinds playback and repositions the page before
                            // redrawing; other modes only refresh the UI.
                            if(DeviceSupport.isModeZeroPrimary())
                            {
                                engine.resetPlayback(false);
                                engine.seekPage();

                                engine.refreshView();
                            }

                            else
                                engine.refreshUi();

                            break;
                        }

                        case 2:
                        {
                            TrackSet trackSet;
                            Message msg;

                            trackSet=readSoundSet(path,listener);

                            if(setMode)
                            {
                                FlagSet2 flags;

                                // With flag6, flag7 and flag8 off, showSoundSetChooser hides the
                                // whole synth section and its three checkboxes, so this mode can
                                // only merge drum, effect and master parts. flag3 keeps whatever
                                // FlagSet2 starts with.
                                flags=new FlagSet2();

                                flags.flag1=true;
                                flags.flag2=true;
                                flags.flag4=true;
                                flags.flag5=true;
                                flags.flag6=false;
                                flags.flag7=false;
                                flags.flag8=false;
                                flags.flag9=true;
                                flags.flag10=true;

                                // Any flags the set already carried are replaced. The null album
                                // and genre are what the chooser's OK button copies into the
                                // target set.
                                trackSet.settings=flags;
                                trackSet.album=null;
                                trackSet.genre=null;

                                msg=new Message();
                                msg.obj=trackSet;
                                // arg1 carries the target slot; SoundSetHandler passes it on to
                                // showSoundSetChooser.
                                msg.arg1=newSlot;

                                handler.sendMessage(msg);
                            }

                            else
                            {
                                engine.prepareForLoad();

                                // Direct mode 2 runs configureFirstMidi, matching savePattern's
                                // exportMode 2.
                                trackSet.configureFirstMidi();

                                engine.setSettingsAt(trackSet,newSlot);

                                if(callback!=null)
                                    callback.onConfirm();

                                if(DeviceSupport.isModeZeroPrimary())
                                {
                                    engine.resetPlayback(false);
                                    engine.seekPage();

                                    engine.refreshView();
                                }

                                else
                                    engine.refreshUi();
                            }

                            break;
                        }

                        case 0:
                        {
                            TrackSet trackSet;

                            trackSet=readSoundSet(path,listener);

                            if(setMode)
                            {
                                FlagSet2 flags;
                                Message msg;

                                flags=new FlagSet2();

                                // Mode 0 turns on flags 1, 2 and 4 to 10, so every section frame
                                // can appear. The track-state box still depends on flag3, which is
                                // not set here.
                                flags.flag1=true;
                                flags.flag2=true;
                                flags.flag4=true;
                                flags.flag5=true;
                                flags.flag6=true;
                                flags.flag7=true;
                                flags.flag8=true;
                                flags.flag9=true;
                                flags.flag10=true;

                                trackSet.settings=flags;
                                trackSet.album=null;
                                trackSet.genre=null;

                                msg=new Message();
                                msg.obj=trackSet;
                                msg.arg1=newSlot;

                                handler.sendMessage(msg);
                            }

                            else
                            {
                                // Direct mode 0 installs the set without a configure step and
                                // always rewinds and redraws, whatever the device mode.
                                engine.prepareForLoad();

                                engine.setSettingsAt(trackSet,newSlot);

                                if(callback!=null)
                                    callback.onConfirm();

                                engine.resetPlayback(false);
                                engine.seekPage();
                                engine.refreshView();
                            }

                            break;
                        }
                    }

                    System.gc();
                }
                catch(RuntimeException e)
                {
                    sendErrorMessage("Unable to load Pattern '"+path+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    /**
     * Same as loadPatternSetInternal without a callback.
     */
    public void loadPatternSet(String path)
    {
        loadPatternSetInternal(path,null);
    }

    /**
     * Loads a project file into the engine. The bar has two maxTakes plus threshold steps;
     * maxTakes 9 and threshold 8 give 9 + (9 + 8) = 26.
     */
    public void loadPatternSetInternal(final String path,final ConfirmCallback callback)
    {
        getResources();

        int totalSteps=PatternPlayer.maxTakes()+(PatternPlayer.maxTakes()+EmulatorCore.threshold);

        progressDrawer.showDeterminate(totalSteps);

        // dismissProgress closes progressDialog and the pattern overlays, not progressDrawer, so
        // the bar just shown stays up for the job.
        dismissProgress();
        System.gc();

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    StatusListener listener;
                    Arrangement patternSet;

                    listener=new StatusListener() {
                        @Override
                        public void onStart() {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            progressDrawer.setProgress(value);
                        }
                    };

                    // The engine is prepared and fully reset before the file is read, and the
                    // arrangement then writes itself into the engine. resetAll, readPatternSet and
                    // writeTo all report through the same listener into the bar sized above.
                    engine.prepareForLoad();

                    engine.resetAll(listener);

                    patternSet=readPatternSet(path,listener);

                    patternSet.writeTo(engine,listener);

                    // A take is selected only when the arrangement has events; a null or empty
                    // events array leaves the take as resetAll left it.
                    if(patternSet.events!=null && patternSet.events.length>0)
                        engine.setTake(0, false, true);

                    // callback runs after the data is in the engine, but before the dirty notice,
                    // the playback reset and the UI refresh.
                    if(callback!=null)
                        callback.onConfirm();

                    // A rescued file still loads; the user is told that some data was dropped.
                    if(patternSet.dirty)
                    {
                        sendInfoMessage("Corrupted/Inclomplete File Rescued!","The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
                    }

                    engine.resetPlayback(false);
                    engine.seekPage();

                    System.gc();

                    System.gc();

                    engine.refreshUi();
                }
                catch(RuntimeException e)
                {
                    sendErrorMessage("Unable to load Pattern Set '"+path+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    /**
     * Wraps the path with PluginFactory.fromPath and loads it as a sample file.
     */
    void loadSample(String path,boolean activityPaused,boolean showMessage)
    {
        loadSampleFile(PluginFactory.fromPath(path),activityPaused,showMessage);
    }

    /**
     * Loads a sample and sends it to the sample editor without claiming the task flag. The bar
     * starts only when none is showing, so a bar opened by saveSampleAsync keeps counting through
     * the reload. When an editor is present its markers are reloaded, and when activityPaused is
     * set its pending-update state is cleared.
     */
    void loadSampleFile(final Annotation sample,final boolean activityPaused,final boolean showMessage)
    {
        if(!progressDrawer.isShowing())
            progressDrawer.showDeterminate(100);

        final StatusListener listener=new StatusListener()
        {
            @Override
            public void onStart()
            {
                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int value)
            {
                progressDrawer.setProgress(value);
            }
        };

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Sample activeSample;

                    activeSample=SampleLoader.loadSample(sample,listener);

                    sendToSampleEditor(activeSample,sample,showMessage);

                    if(sampleEditor!=null)
                    {
                        sampleEditor.loadMarkers();

                        if(activityPaused)
                            sampleEditor.clearUpdatePending();
                    }
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to load Sample '"+sample.name+"'!",e);
                }
                finally
                {
                    dismissSampleDialog();
                    dismissSoundSetDialog();

                    progressDrawer.dismissDialog();
                }
            }
        });
    }

    /**
     * Loads a sample and sends it to the editor with the message flag forced on. Unlike
     * loadSampleFile, it restarts the bar every time, leaves markers alone and closes no dialogs.
     */
    public void loadSampleInto(final Annotation sample,int targetSlot)
    {
        if(targetSlot==5 && !SamplePool.isLoaded(sample.path))
            progressDrawer.showDeterminate(100);

        progressDrawer.showDeterminate(100);

        StatusListener listener;

        listener=new StatusListener()
        {
            @Override
            public void onStart()
            {
                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int value)
            {
                progressDrawer.setProgress(value);
            }
        };

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Sample activeSample;

                    activeSample=SampleLoader.loadSample(sample,listener);

                    sendToSampleEditor(activeSample,sample,true);
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to load Sample '"+sample.name+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();
                }
            }
        });
    }

    /**
     * Receives a TrackSet with its target slot in arg1 and opens showSoundSetChooser; loadSoundSet
     * and the set-mode paths of loadPatternInternal post to it. Like MidiHandler, it holds the
     * editor weakly and drops messages once the editor is gone or when the object is not a
     * TrackSet.
     */
    static class SoundSetHandler extends MainHandler
    {
        private final WeakReference<EditorActivityBase> activity;

        SoundSetHandler(EditorActivityBase activity)
        {
            this.activity=new WeakReference<EditorActivityBase>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            EditorActivityBase activity;

            activity=this.activity.get();

            if(activity!=null && msg.obj instanceof TrackSet)
                activity.showSoundSetChooser((TrackSet)msg.obj,msg.arg1);
        }
    }

    /**
     * Reads a bounced sound set inside a claimed task and always hands it to the chooser. Nothing
     * reaches the engine until the user confirms there.
     */
    public void loadSoundSet(final String path,final int newSlot)
    {
        progressDrawer.showIndeterminate();

        System.gc();

        final Handler handler=new SoundSetHandler(this);

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    StatusListener listener=new StatusListener()
                    {
                        @Override
                        public void onStart()
                        {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value)
                        {
                            progressDrawer.setProgress(value);
                        }
                    };

                    TrackSet trackSet;

                    // readSoundSetFromPath fills in the set's album and genre path fields before
                    // the chooser sees it.
                    trackSet=readSoundSetFromPath(path,listener);

                    Message msg=new Message();
                    msg.obj=trackSet;
                    msg.arg1=newSlot;

                    handler.sendMessage(msg);
                }
                catch(RuntimeException e)
                {
                    sendErrorMessage("Unable to load Sound Set '"+path+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    /**
     * Loads a sample into an entry of midi track oscId at layerIndex without claiming the task
     * flag. The entry index is engine.currentSlot as read when this method is called, not when the
     * job runs, so a later slot change does not move the load. Progress follows the same
     * targetSlot rule as loadSampleIntoSlot.
     */
    public void loadSampleToOsc(final Annotation sample,final int oscId,final int layerIndex,final int targetSlot)
    {
        final TileLayer oscillator=engine.getTrackSet().midiTracks[oscId];
        final int oldSlot=engine.currentSlot;

        final boolean progressFlag=(targetSlot==5 && !SamplePool.isLoaded(sample.path));

        if(progressFlag)
            progressDrawer.showDeterminate(100);

        final StatusListener listener=new StatusListener()
        {
            @Override
            public void onStart()
            {
                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int value)
            {
                progressDrawer.setProgress(value);
            }
        };

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Frame pattern;
                    // A slot index equal to the list size means a new entry has to be created.
                    boolean create=oldSlot==oscillator.blockLists[layerIndex].size;
                    if(create)
                        pattern=oscillator.createEntry(layerIndex);

                    else
                        pattern=oscillator.blockLists[layerIndex].items[oldSlot];

                    // A new entry is committed only after its sample is set; an existing entry is
                    // updated in place without commit.
                    pattern.setCurrent(sample,progressFlag?listener:null);

                    if(create)
                        pattern.commit();

                    engine.updateSlotInfo();

                    engine.refreshMixer();

                    engine.refreshView();
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to load Sample '"+sample.name+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();
                }
            }
        });
    }

    /**
     * Reads a preset into midi track slot inside a claimed task and rebuilds the engine views.
     * isDrumKitMode and isSyncEnabled go to readPreset and also decide what is copied. Without
     * sync, every step's buffers are prepared first; with sync, each step loads from the patch
     * step of the same index; in drum kit mode the master, aux and control sections follow. After
     * the flag is released, selectPresetSlot runs when activityAlive is false or a redraw was
     * deferred.
     */
    public void loadPreset(final String path,final int slot,final boolean activityAlive)
    {
        progressDrawer.showIndeterminate();

        System.gc();

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    final StatusListener listener=new StatusListener()
                    {
                        @Override
                        public void onStart()
                        {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value)
                        {
                            progressDrawer.setProgress(value);
                        }
                    };

                    SfzState patch;

                    patch=readPreset(path,isDrumKitMode(),isSyncEnabled(),listener);

                    TileLayer oscillator;

                    oscillator=engine.getTrackSet().midiTracks[slot];

                    // Without sync the existing steps only get their buffers prepared, and the
                    // loop below that loads them from the patch is skipped.
                    if(!isSyncEnabled())
                    {
                        for(int channel=0;channel<oscillator.steps.length;channel++)
                            ((Equalizer2Band)oscillator.steps[channel]).prepareBuffers();
                    }

                    oscillator.copyAndRefresh(patch.synth,slot);

                    if(isSyncEnabled())
                    {
                        // patch.synth.steps must have at least as many entries as
                        // oscillator.steps.
                        for(int channel=0;channel<oscillator.steps.length;channel++)
                            ((Equalizer2Band)oscillator.steps[channel]).loadFrom(patch.synth.steps[channel],channel,slot);
                    }

                    // These loops run over the patch's array lengths, so auxTracks and
                    // controlTracks need at least as many entries. A longer preset array throws,
                    // and the error reaches the catch below.
                    if(isDrumKitMode())
                    {
                        TrackSet trackSet;

                        trackSet=engine.getTrackSet();

                        trackSet.masterTrack.copyFromWithSave(patch.info);
                        trackSet.masterControl.assign(patch.header);

                        for(int channel=0;channel<patch.presetChunks.length;channel++)
                            trackSet.auxTracks[channel].loadFrom(patch.presetChunks[channel],channel,-1);

                        for(int channel=0;channel<patch.chunks.length;channel++)
                            trackSet.controlTracks[channel].loadFrom(patch.chunks[channel],channel,-1);
                    }

                    // A pendingAction2 of -1 is the same no-layer value that confirmLoadPreset
                    // checks; the engine is stopped only when a layer is set.
                    if(engine.pendingAction2!=-1)
                        engine.stop();

                    engine.clearFrame();
                    engine.updateHeaderRows();

                    // The engine hooks are stopped and suspended around resetViews and
                    // onLayoutChange. They are started again before meters, channel views, mute
                    // and channel states and row values are refreshed.
                    engine.onStopHook();
                    engine.onSuspend();

                    engine.resetViews();
                    engine.onLayoutChange();

                    engine.onStartHook();

                    engine.refreshMeters();
                    engine.refreshChannelViews();

                    engine.prepareLayout();

                    engine.applyMuteStates();
                    engine.applyChannelStates();

                    engine.onRedrawDone();

                    engine.finishLayout();

                    engine.refreshControls();
                    engine.applyRowParams(true,1);

                    engine.refreshRowLevels(1);
                    engine.refreshRowValues(1);

                    // The patch's synth is cleared last, once every part has been copied out of
                    // it.
                    patch.synth.clearAll();
                }

                catch(RuntimeException e)
                {
                    sendErrorMessage("Unable to load Preset '"+path+"'!",e);
                }

                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }

                // Placed after finally, when the flag is already released, so selectPresetSlot
                // does its work instead of only setting pendingRedraw again. A refused job returns
                // earlier and never reaches this.
                if(!activityAlive || pendingRedraw)
                {
                    selectPresetSlot(slot);
                    engine.refreshAll2();
                }
            }
        });
    }

    /**
     * Loads a sound set and rewrites its title and artist fields, where artist holds a file path.
     * A file outside the mode's sound set folder gets artist cleared and rebuilt by setPathFor
     * under its own title. An autosave file ends with both fields null; that check runs last, so
     * it overrides the rebuilt path.
     */
    TrackSet readSoundSet(String path,StatusListener listener)
    {
        TrackSet result;

        result=SampleFileHelper.loadSoundSet(path,listener);

        String dir;

        if(DeviceSupport.isModeTwo())
            dir=SampleFileHelper.getFolderPath(7);
        else if(DeviceSupport.isModeOne())
            dir=SampleFileHelper.getFolderPath(6);
        else
            dir=SampleFileHelper.getFolderPath(0);

        if(!path.startsWith(dir)) {
            result.artist=null;
            // Example: a set titled Kit read from outside the folder gets artist joined from the
            // mode's folder path and Kit plus that folder's extension.
            String name = result.title;
            setPathFor(result,name);
        }

        if(path.startsWith(AppDirs.getAutosaveDir(activity.getPackageName()).getAbsolutePath()))
        {
            result.title=null;
            result.artist=null;
        }

        return result;
    }

    /**
     * Loads a project and sets comment to the path it would save under. The stored comment is kept
     * only when the file is inside folder 1; otherwise it is joined from folder 1 and the title
     * plus its extension, so a title of Song gives the folder path joined with Song and the
     * extension. Autosave files end with title and comment null. savePatternSet later copies the
     * saved title and comment into engine.sourceName and sourceData.
     */
    Arrangement readPatternSet(final String fileName,final StatusListener listener)
    {
        Arrangement result;

        result=SampleFileHelper.loadProject(fileName,listener);

        if(!fileName.startsWith(SampleFileHelper.getFolderPath(1)))
            result.comment=null;

        if(result.comment==null)
            result.comment=SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(1),result.title+SampleFileHelper.getFolderExtension(1));

        if(fileName.startsWith(AppDirs.getAutosaveDir(activity.getPackageName()).getAbsolutePath()))
        {
            result.title=null;
            result.comment=null;
        }

        return result;
    }

    /**
     * Same rules as readPatternSet, applied to a bounced set. genre holds the path: it is kept
     * only inside folder 2 and otherwise rebuilt from album and that folder's extension. Autosaves
     * lose both album and genre.
     */
    TrackSet readSoundSetFromPath(String fileName,StatusListener listener)
    {
        TrackSet result;

        result=SampleFileHelper.loadBouncedSet(fileName,listener);

        if(!fileName.startsWith(SampleFileHelper.getFolderPath(2)))
            result.genre=null;

        if(result.genre==null)
            result.genre=SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(2),result.album+SampleFileHelper.getFolderExtension(2));

        if(fileName.startsWith(AppDirs.getAutosaveDir(activity.getPackageName()).getAbsolutePath()))
        {
            result.album=null;
            result.genre=null;
        }

        return result;
    }

    /**
     * Loads a preset and sets synth.author to its save path. Files of folder type 15 are loaded
     * with the Init Sound file under initsynthpresets as their source, and their author is always
     * rebuilt; other files keep it only inside folder 3. The rebuilt path is folder 3 joined with
     * the synth title and that folder's extension. Autosave files end with title and author null.
     */
    SfzState readPreset(String fileName,boolean snapshot,boolean syncFlag,StatusListener listener)
    {
        SfzState result;
        boolean initPreset;

        initPreset=SampleFileHelper.matchesFolderType(fileName,15);

        if(initPreset)
            result=SampleFileHelper.loadPatternFileWithSource(fileName,SampleFileHelper.joinPath("initsynthpresets:","Init Sound.gsy"),snapshot,syncFlag,listener);

        else
            result=SampleFileHelper.loadPatternFile(fileName,snapshot,syncFlag,listener);

        if(!fileName.startsWith(SampleFileHelper.getFolderPath(3)) || initPreset)
            result.synth.author=null;

        if(result.synth.author==null)
            result.synth.author=SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(3),result.synth.title+SampleFileHelper.getFolderExtension(3));

        if(fileName.startsWith(AppDirs.getAutosaveDir(activity.getPackageName()).getAbsolutePath()))
        {
            result.synth.title=null;
            result.synth.author=null;
        }

        return result;
    }

    /**
     * Enables OK only while the song has active notes. AlertDialog.getButton returns null until
     * the dialog is shown, which is why showMidiTrackList calls this after show() and why the null
     * check is needed.
     */
    void updateOkButton(MidiTrack song)
    {
        Button ok;

        if(listDialog!=null)
        {
            ok=listDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(ok!=null)
                ok.setEnabled(song.hasActiveNotes());
        }
    }

    /**
     * Rebuilds the adapter over song.trackNames, then restores the scroll position. Each row shows
     * the track name and a subtitle with its channel, note-on count and current assignment from
     * its NoteState. ListItemClickListener, ConfirmClickListener and updateChecks call this after
     * each change.
     */
    void refreshListView(final ListView list,final MidiTrack song)
    {
        Resources resources;

        resources=getResources();

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity,LayoutIds.midiTrackItem,song.trackNames)
        {
            private LayoutInflater mInflater=LayoutInflater.from(activity);

            @Override
            public View getView(int position,View convertView,ViewGroup parent)
            {
                LabelViews holder;
                String name;
                String projectedNotes;
                int noteCount;
                int eventType;
                String eventTypeName;
                String pitch;

                // Recycled rows reuse the LabelViews holder stored in the tag; only new rows
                // inflate the layout and look up the two text views.
                if(convertView==null)
                {
                    convertView=mInflater.inflate(LayoutIds.midiTrackItem,null);

                    holder=new LabelViews();
                    holder.titleView=(TextView)convertView.findViewById(ViewIds.trackTitle);
                    holder.subtitleView=(TextView)convertView.findViewById(ViewIds.trackSubtitle);

                    convertView.setTag(holder);
                }

                else
                    holder=(LabelViews)convertView.getTag();

                name=song.trackNames[position];
                noteCount=song.noteOnCounts[position];

                eventType=song.eventTypes[position];

                // A negative event type has no channel and shows the noChannel string instead of a
                // description.
                if(eventType<0)
                    eventTypeName=resources.getString(StringIds.noChannel);

                else
                    eventTypeName=getDescription(eventType);

                holder.titleView.setText(name);

                NoteState noteState=song.noteStates[position];

                // Assignments are checked in a fixed order: marked first, then a pitch of 0 or
                // more, then a velocity of 0 or more (whose label depends on pending), and
                // otherwise none. Example: an unmarked state with pitch 3 and velocity 1 shows the
                // track label for 3 and ignores the velocity.
                if(noteState.marked)
                    pitch=PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);

                else if(noteState.pitch>=0)
                    pitch=PercussionNames.formatTrackLabel(noteState.pitch);

                else if(noteState.velocity>=0)
                {
                    if(noteState.pending)
                        pitch=PercussionNames.formatVtPercussionLabel(noteState.velocity);
                    else
                        pitch=PercussionNames.formatVtLabel(noteState.velocity);
                }

                else
                    pitch=resources.getString(StringIds.noneOption);

                projectedNotes=resources.getString(StringIds.midiTrackInfo,eventTypeName,String.valueOf(noteCount),pitch);

                holder.subtitleView.setText(projectedNotes);

                return convertView;
            }
        };

        // setAdapter scrolls back to the top, so the first visible row and its pixel offset are
        // saved before it and reapplied with setSelectionFromTop. Example: row 5, whose top sits
        // 12 px above the padding, gives offset -12 and returns to the same spot.
        int position,offset;
        View childView;

        position=list.getFirstVisiblePosition();
        childView=list.getChildAt(0);

        if(childView!=null)
            offset=childView.getTop()-list.getPaddingTop();

        else
            offset=0;

        list.setAdapter(adapter);
        list.setSelectionFromTop(position,offset);
    }

    /**
     * Handles back in the sample editor and does nothing when mainDialog is null. With nothing
     * globally active and a source loaded, a sample stored in the folder asks whether to open the
     * loaded preset: yes calls openLoadedPreset and no closes the dialog. Failing that, a non-zero
     * view with a pending update offers confirmLoadPreset for the previous sample; otherwise the
     * dialog closes. While global state is active, closing needs a yes.
     */
    void confirmAndProceed()
    {
        Resources resources;
        final WaveformEditor editor;

        if(mainDialog==null)
            return;

        resources=getResources();

        editor=sampleEditor;

        // Read once so every branch below sees the same value.
        boolean globalActive=EmulatorCore.isGlobalActive();

        if(!globalActive && editor.hasSource())
        {
            if(editor.isSampleInFolder())
            {
                new ExtendedAlertBuilder(activity)
                        .setTitle(buildTitle(editor.viewIndex,editor.lastViewIndex,resources))
                        .setMessage(resources.getString(StringIds.unsavedSampleMessage,resources.getString(StringIds.sampleEditorTitle)))
                        .setPositiveButton(resources.getString(StringIds.buttonYes),new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int which)
                            {
                                openLoadedPreset(editor.viewIndex,editor.lastViewIndex,true);
                            }
                        })
                        .setNegativeButton(resources.getString(StringIds.buttonNo),new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int which)
                            {
                                dismissMainDialog();
                            }
                        })
                        .show();
            }

            else if(editor.viewIndex!=0 && editor.isUpdatePending())
                confirmLoadPreset(editor.previousSample.name,editor.viewIndex,editor.lastViewIndex);

            else
                dismissMainDialog();
        }

        else if(globalActive)
        {
            new ExtendedAlertBuilder(activity)
                    .setTitle(buildTitle(editor.viewIndex,editor.lastViewIndex,resources))
                    .setMessage(resources.getString(StringIds.captureActiveMessage,resources.getString(StringIds.sampleEditorTitle)))
                    .setPositiveButton(resources.getString(StringIds.buttonYes),new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,int which)
                        {
                            dismissMainDialog();
                        }
                    })
                    .setNegativeButton(resources.getString(StringIds.buttonNo),DialogUtils.cancelListener)
                    .show();
        }

        else
            dismissMainDialog();
    }

    /**
     * Saves a sound set inside a claimed task. exportMode 1 or 2 runs the same configure step as
     * the matching load mode before the write; other modes save the set as it is. Afterwards the
     * engine selects newSlot and callback runs. Outside primary mode, the UI also refreshes when
     * activityAlive is true.
     */
    public void savePattern(final TrackSet trackSet,final String target,final int exportMode,final int newSlot,final boolean overwrite,final boolean activityAlive,final ConfirmCallback callback)
    {
        progressDrawer.showIndeterminate();

        dismissProgress();

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    // Only the engine's live set is refreshed before saving; an unrelated set is
                    // written as passed.
                    if(trackSet==engine.getTrackSet())
                        trackSet.refreshAll();

                    if(exportMode==1)
                        trackSet.configureFirst();
                    else if(exportMode==2)
                        trackSet.configureFirstMidi();

                    StatusListener listener=new StatusListener()
                    {
                        @Override
                        public void onStart()
                        {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value)
                        {
                            progressDrawer.setProgress(value);
                        }
                    };

                    SampleFileHelper.saveSoundSet(trackSet,target,overwrite,listener);

                    engine.selectStep(newSlot);

                    String path1=PatternPlayer.settingsPath(false);
                    String path2=PatternPlayer.settingsPath(true);

                    // Saving over either template path makes PatternPlayer load its template
                    // again.
                    if(path1.equals(target) || path2.equals(target))
                        PatternPlayer.markNeedsLoad();

                    if(callback!=null)
                        callback.onConfirm();

                    if(!DeviceSupport.isModeZeroPrimary() && activityAlive)
                        engine.refreshUi();
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to save Pattern '"+target+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    @Override
    public void release()
    {
        // Nothing so far.
    }

    /**
     * Captures the engine into a new Arrangement and saves it inside a claimed task. When the save
     * returns a title, engine.sourceName and sourceData take the saved title and comment, the same
     * fields readPatternSet fills with a name and a path. A null title leaves them unchanged.
     * Playback is then reset, callback runs, and the UI refreshes when activityAlive is true.
     */
    public void savePatternSet(final String target,final boolean overwrite,final boolean activityAlive,final ConfirmCallback callback)
    {
        // The bar is sized to PatternPlayer.maxTakes(). dismissProgress below closes only
        // progressDialog and the overlays, so the bar stays up.
        progressDrawer.showDeterminate(PatternPlayer.maxTakes());

        dismissProgress();

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                if(!tryBeginTask())
                    return;

                try
                {
                    StatusListener listener;
                    Arrangement content;
                    Arrangement newSaved;

                    listener=new StatusListener()
                    {
                        @Override
                        public void onStart()
                        {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value)
                        {
                            progressDrawer.setProgress(value);
                        }
                    };

                    content=new Arrangement();
                    content.readFrom(engine);

                    newSaved=SampleFileHelper.saveProject(content,target,overwrite,listener);

                    if(newSaved.title!=null)
                    {
                        engine.sourceName=newSaved.title;
                        engine.sourceData=newSaved.comment;
                    }

                    engine.resetPlayback(false);

                    if(callback!=null)
                        callback.onConfirm();

                    if(activityAlive)
                        engine.refreshUi();
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to save PatternSet '"+target+"'!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();

                    endTask();
                }
            }
        });
    }

    /**
     * Called by the yes button in confirmAndProceed, with confirmed set to true.
     */
    protected abstract void openLoadedPreset(int viewIndex,int lastViewIndex,boolean confirmed);

    @Override
    public void dismissDialog()
    {
        if(mainDialog!=null)
            mainDialog.dismiss();
    }

    /**
     * Writes a sample without claiming the task flag. Its finally block always posts a
     * SampleRequest to SampleHandler, so the follow-up runs after a failed save too. When
     * overwrite is true, SampleHandler closes the bar and then either asks confirmLoadPreset or
     * closes the main dialog. When overwrite is false, it reloads the saved file into the editor.
     */
    protected void saveSampleAsync(final Sample activeSample,final String path,final int exportMode,final int newSlot,final boolean overwrite,final boolean activityAlive)
    {
        if(!progressDrawer.isShowing())
        {
            // Example: overwrite false gives a 200-step bar, since SampleHandler then calls
            // loadSample and loadSampleFile keeps counting on the still-showing bar. overwrite
            // true gives 100, because the bar is closed after the save. A bar that is already
            // showing is left as it is.
            int length=overwrite?100:200;

            progressDrawer.showDeterminate(length);
        }

        final Handler handler=new SampleHandler(this);

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    StatusListener listener=new StatusListener()
                    {
                        @Override
                        public void onStart()
                        {
                            progressDrawer.incrementProgress(1);
                        }

                        @Override
                        public void onProgress(int value)
                        {
                            progressDrawer.setProgress(value);
                        }
                    };

                    SampleLoader.saveSample(activeSample,path,listener);
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to save Sample '"+path+"'!",e);
                }
                finally
                {
                    Message msg;
                    SampleRequest sReq;

                    msg=new Message();

                    sReq=new SampleRequest();

                    sReq.path=path;
                    sReq.slot=exportMode;
                    sReq.sampleIndex=newSlot;
                    sReq.replace=overwrite;
                    sReq.showMessage=activityAlive;

                    msg.obj=sReq;

                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Loads a saved sample file back into its source without claiming the task flag. sourceSlot 1
     * targets audio track newSlot. sourceSlot 2 targets the entry of midi track newSlot at layer
     * engine.pendingAction2 and slot engine.currentSlot. sourceSlot 0 returns before any bar is
     * shown, and other values show and close the bar without loading.
     */
    protected void selectSavedSample(final String path,final int sourceSlot,final int newSlot)
    {
        if(sourceSlot==0)
            return;

        progressDrawer.showDeterminate(100);

        StatusListener listener;

        listener=new StatusListener()
        {
            @Override
            public void onStart()
            {
                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int value)
            {
                progressDrawer.setProgress(value);
            }
        };

        BackgroundTasks.submit(3,new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    switch(sourceSlot)
                    {
                        case 1:
                        {
                            PatternGrid terrain;
                            Annotation setFilename;

                            terrain=engine.getTrackSet().audioTracks[newSlot];

                            // Buffers are prepared before the flagged track is set. The tracks are
                            // refreshed before the engine reloads and moves its selection.
                            terrain.prepareBuffers();

                            setFilename=PluginFactory.fromPath(path);

                            terrain.setTrackFlagged(setFilename,listener);

                            terrain.refreshTracks();

                            engine.refreshView();
                            engine.reloadAll();

                            engine.onSelectionChanged(newSlot);

                            break;
                        }

                        case 2:
                        {
                            TileLayer oscillator;
                            Frame pattern;
                            Annotation setFilename;
                            int layerIndex;
                            int slotIndex;

                            oscillator=engine.getTrackSet().midiTracks[newSlot];

                            // Unlike loadSampleToOsc, layer and slot are read when the job runs,
                            // so they reflect the engine at that moment.
                            layerIndex=engine.pendingAction2;
                            slotIndex=engine.currentSlot;

                            // A slot index equal to the list size means a new entry has to be created.
                            boolean create=slotIndex==oscillator.blockLists[layerIndex].size;
                            if(create)
                                pattern=oscillator.createEntry(layerIndex);

                            else
                                pattern=oscillator.blockLists[layerIndex].items[slotIndex];

                            setFilename=PluginFactory.fromPath(path);

                            // A new entry is flushed after its pending copy is set. In both cases
                            // the entry then read back from the list is promoted.
                            pattern.setPendingCopy(setFilename,listener);

                            if(create)
                                pattern.flush();

                            oscillator.blockLists[layerIndex].items[slotIndex].promote();

                            engine.refreshView();

                            engine.updateSlotInfo();

                            engine.refreshMixer();

                            break;
                        }

                        default:
                            // Nothing.
                    }

                    System.gc();
                    System.gc();
                }
                catch(Exception e)
                {
                    sendErrorMessage("Unable to select saved sample!",e);
                }
                finally
                {
                    progressDrawer.dismissDialog();
                }
            }
        });
    }

    /**
     * Lets the user pick which parts of a loaded TrackSet to copy into the set at slot. Each
     * checkbox appears only when set.settings has its flag, and the synth options are forced off
     * in mode two; a section frame hides when all its flags are off. On OK the checked parts are
     * copied from set into engine.getSettingsAt(slot, true), using live-engine variants when that
     * target is the engine's current set. The cancel listener and a successful OK both reset set's
     * tracks afterwards.
     */
    protected void showSoundSetChooser(final TrackSet set,final int slot)
    {
        Resources resources;
        LayoutInflater factory;
        final View contentView;
        final View frameFilters;
        final View frameMidiChannels;
        final View frameOptions;

        Dialog dlg;
        String title;
        final CheckBox checkA;
        final CheckBox checkB;
        final CheckBox checkC;
        final CheckBox checkD;
        final CheckBox checkE;
        final CheckBox checkF;
        final CheckBox checkG;
        final CheckBox checkH;
        final CheckBox checkI;
        final CheckBox checkJ;
        String slotName;
        FlagSet2 flags;

        resources=getResources();

        factory=LayoutInflater.from(activity);

        contentView=factory.inflate(LayoutIds.soundSetDialog,null);

        frameFilters=contentView.findViewById(ViewIds.drumSection);
        applyFrameBackground(frameFilters);
        frameMidiChannels=contentView.findViewById(ViewIds.synthSection);
        applyFrameBackground(frameMidiChannels);
        frameOptions=contentView.findViewById(ViewIds.effectsSection);
        applyFrameBackground(frameOptions);

        title=resources.getString(StringIds.soundSetContents);

        ((TextView)contentView.findViewById(ViewIds.headerText)).setText(title);

        flags=set.settings;
        checkA=bindCheckBox(contentView,ViewIds.drumSamplesCheck,flags.flag1);
        checkB=bindCheckBox(contentView,ViewIds.drumSoundsCheck,flags.flag2);
        // Volume and pan of the drum tracks are offered whenever either drum samples or drum
        // sounds are.
        checkC=bindCheckBox(contentView,ViewIds.drumModeACheck,flags.flag1 || flags.flag2);
        checkD=bindCheckBox(contentView,ViewIds.drumModeBCheck,flags.flag1 || flags.flag2);
        checkE=bindCheckBox(contentView,ViewIds.synthSoundsCheck,DeviceSupport.isModeTwo()?false:flags.flag6);
        checkF=bindCheckBox(contentView,ViewIds.synthModeACheck,DeviceSupport.isModeTwo()?false:flags.flag6);
        checkG=bindCheckBox(contentView,ViewIds.synthModeBCheck,DeviceSupport.isModeTwo()?false:flags.flag6);
        checkH=bindCheckBox(contentView,ViewIds.effectsCheck,flags.flag9);
        checkI=bindCheckBox(contentView,ViewIds.masterEffectsCheck,flags.flag10);
        checkJ=bindCheckBox(contentView,ViewIds.trackStatesCheck,flags.flag3);

        if(!flags.flag1 && !flags.flag2 && !flags.flag4 && !flags.flag5 && !flags.flag3)
            frameFilters.setVisibility(View.GONE);

        if(!flags.flag6 && !flags.flag7 && !flags.flag8)
            frameMidiChannels.setVisibility(View.GONE);

        if(!flags.flag9 && !flags.flag10)
            frameOptions.setVisibility(View.GONE);

        // Only enabled boxes change, so boxes hidden by bindCheckBox stay unchecked. The
        // select-none handler below follows the same rule.
        contentView.findViewById(ViewIds.selectAllButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkA.isEnabled())
                    checkA.setChecked(true);

                if(checkB.isEnabled())
                    checkB.setChecked(true);

                if(checkC.isEnabled())
                    checkC.setChecked(true);

                if(checkD.isEnabled())
                    checkD.setChecked(true);

                if(checkE.isEnabled())
                    checkE.setChecked(true);

                if(checkF.isEnabled())
                    checkF.setChecked(true);

                if(checkG.isEnabled())
                    checkG.setChecked(true);

                if(checkH.isEnabled())
                    checkH.setChecked(true);

                if(checkI.isEnabled())
                    checkI.setChecked(true);

                if(checkJ.isEnabled())
                    checkJ.setChecked(true);
            }
        });

        contentView.findViewById(ViewIds.selectNoneButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkA.isEnabled())
                    checkA.setChecked(false);

                if(checkB.isEnabled())
                    checkB.setChecked(false);

                if(checkC.isEnabled())
                    checkC.setChecked(false);

                if(checkD.isEnabled())
                    checkD.setChecked(false);

                if(checkE.isEnabled())
                    checkE.setChecked(false);

                if(checkF.isEnabled())
                    checkF.setChecked(false);

                if(checkG.isEnabled())
                    checkG.setChecked(false);

                if(checkH.isEnabled())
                    checkH.setChecked(false);

                if(checkI.isEnabled())
                    checkI.setChecked(false);

                if(checkJ.isEnabled())
                    checkJ.setChecked(false);
            }
        });

        slotName=getPaddedText(slot);

        title="";

        // Primary mode prefixes the title with the padded slot name and a colon.
        if(DeviceSupport.isModeZeroPrimary())
            title+=slotName+": ";

        title+=resources.getString(StringIds.loadFromFolderTitle,SampleFileHelper.getFolderDisplayName(2),"");

        dlg=new ExtendedAlertBuilder(activity)
                .setTitle(title)
                .setView(contentView)
                .setPositiveButton(resources.getString(StringIds.buttonOk),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        int a;

                        // selectSlot also runs dismissProgress before moving the engine's
                        // selection to slot.
                        selectSlot(slot);

                        TrackSet selection;
                        TrackSet library=set;

                        // The target may be the engine's live set. Each step below compares it
                        // with engine.getTrackSet() to choose the live or the stored variant.
                        selection=engine.getSettingsAt(slot,true);

                        // The target takes the library's album and genre, which are null when the
                        // set came through the set mode of loadPatternInternal.
                        selection.album=library.album;
                        selection.genre=library.genre;

                        try
                        {
                            // Loops run over the target's array lengths, so the library needs at
                            // least as many audio, midi, control and aux entries. The live set
                            // loads each sample through loadTrack; a stored set only takes the
                            // reference through setTrackSimple.
                            if(checkA.isChecked())
                                for(a=0;a<selection.audioTracks.length;a++) {
                                    if (selection == engine.getTrackSet())
                                        selection.audioTracks[a].loadTrack(library.audioTracks[a].track, null);
                                    else
                                        selection.audioTracks[a].setTrackSimple(library.audioTracks[a].track);
                                }

                            if(checkB.isChecked())
                            {
                                for(a=0;a<selection.audioTracks.length;a++)
                                {
                                    selection.audioTracks[a].copyFrom(library.audioTracks[a], selection == engine.getTrackSet(),a);

                                    for(int c=0;c<selection.audioTracks[a].steps.length;c++)
                                        ((Equalizer2Band)selection.audioTracks[a].steps[c]).copyFrom(library.audioTracks[a].steps[c], selection == engine.getTrackSet(),c,a);
                                }
                            }

                            if(checkC.isChecked())
                                for(a=0;a<selection.audioTracks.length;a++)
                                    selection.audioTracks[a].volume=library.audioTracks[a].volume;

                            if(checkD.isChecked())
                                for(a=0;a<selection.audioTracks.length;a++)
                                    selection.audioTracks[a].pan=library.audioTracks[a].pan;

                            if(checkE.isChecked())
                            {
                                for(a=0;a<selection.midiTracks.length;a++)
                                {
                                    selection.midiTracks[a].copyFrom(library.midiTracks[a], selection == engine.getTrackSet(),true,a);

                                    for(int c=0;c<selection.midiTracks[a].steps.length;c++)
                                        ((Equalizer2Band)selection.midiTracks[a].steps[c]).copyFrom(library.midiTracks[a].steps[c], selection == engine.getTrackSet(),c,a);
                                }
                            }

                            if(checkF.isChecked())
                                for(a=0;a<selection.midiTracks.length;a++)
                                    selection.midiTracks[a].volume=library.midiTracks[a].volume;

                            if(checkG.isChecked())
                                for(a=0;a<selection.midiTracks.length;a++)
                                    selection.midiTracks[a].pan=library.midiTracks[a].pan;

                            if(checkH.isChecked())
                            {
                                for(a=0;a<selection.controlTracks.length;a++) {
                                    selection.controlTracks[a].copyFrom(library.controlTracks[a], selection == engine.getTrackSet(),a,-1);
                                }

                                selection.masterTrack.copyFrom(library.masterTrack, selection == engine.getTrackSet());
                            }

                            if(checkI.isChecked()) {

                                selection.masterControl.loadFrom(library.masterControl, selection == engine.getTrackSet());

                                for(a=0;a<selection.auxTracks.length;a++)
                                    selection.auxTracks[a].copyFrom(library.auxTracks[a], selection == engine.getTrackSet(),a,-1);
                            }

                            // These copies use the library's array lengths, so the target's
                            // selection arrays must be at least as long.
                            if(checkJ.isChecked())
                            {
                                System.arraycopy(library.selectedA,0,selection.selectedA,0,library.selectedA.length);
                                System.arraycopy(library.selectedB,0,selection.selectedB,0,library.selectedB.length);
                                System.arraycopy(library.selectedC,0,selection.selectedC,0,library.selectedC.length);
                                System.arraycopy(library.selectedD,0,selection.selectedD,0,library.selectedD.length);

                                selection.ignoreA=library.ignoreA;
                                selection.ignoreB=library.ignoreB;
                                selection.ignoreC=library.ignoreC;
                                selection.ignoreD=library.ignoreD;
                            }

                            // Only the live set needs refreshCurrent. Afterwards the library's
                            // tracks are reset and the view is redrawn.
                            if(selection==engine.getTrackSet())
                                engine.refreshCurrent();

                            set.resetTracks();

                            engine.refreshView();
                        }
                        catch(RuntimeException e)
                        {
                            sendErrorMessage("Unable to load Sound Set '"+set.album+"'!",e);
                        }
                    }
                })
                .setNegativeButton(resources.getString(StringIds.buttonCancel),DialogUtils.cancelListener)
                .create();

        // Cancelling the dialog also releases the library set's tracks.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                set.resetTracks();
            }
        });

        dlg.show();
    }

    /**
     * Shows the tracks of a parsed MIDI file. Tapping a row opens showSlotPicker, the title button
     * runs updateChecks to assign tracks automatically, and OK moves on to showPlaybackOptions.
     * listDialog is set while the list is open and cleared on dismiss, so a call made while one is
     * open returns at once.
     */
    void showMidiTrackList(final MidiTrack song)
    {
        Resources resources;
        AlertDialog dialog;
        ListView list;

        if(listDialog!=null)
            return;

        resources=getResources();
        list=new ListView(activity);

        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(true);
        list.setCacheColorHint(0);
        list.setScrollbarFadingEnabled(false);

        refreshListView(list,song);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id)
            {
                // The picker gets this list and song so its choice can redraw the same rows.
                showSlotPicker(list,song,position);
            }
        });

        View titleView;
        titleView=LayoutInflater.from(activity).inflate(LayoutIds.dialogTitle,null);

        ((TextView)titleView.findViewById(ViewIds.titleText)).setText(resources.getString(StringIds.importTitle,resources.getString(StringIds.midiFileName)));

        Button button;

        button=(Button)titleView.findViewById(ViewIds.titleButton);
        button.setText(resources.getString(StringIds.autoAssign));

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateChecks(list,song);
            }
        });

        dialog=new ExtendedAlertBuilder(activity)
                .setCustomTitle(titleView)
                .setView(list)
                .setPositiveButton(resources.getString(StringIds.buttonOk),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        showPlaybackOptions(song);
                    }
                })
                .setNegativeButton(resources.getString(StringIds.buttonCancel),DialogUtils.cancelListener)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                listDialog=null;
            }
        });

        listDialog=dialog;
        dialog.show();

        // Called after show(), since getButton has no button before that.
        updateOkButton(song);
    }

    /**
     * Asks how to apply the import. The populate radio becomes the clear argument of
     * importSongData. The setup radio becomes useAux; it is shown only in primary mode, and other
     * modes pass true. The start offset becomes defaultStartPos.
     */
    void showPlaybackOptions(final MidiTrack song)
    {
        Resources resources;
        View contentView;

        resources=getResources();

        contentView=LayoutInflater.from(activity).inflate(LayoutIds.importOptionsDialog,null);

        final RadioButton populateFlag;
        final RadioButton setupFlag;

        populateFlag=(RadioButton)contentView.findViewById(ViewIds.populateOption);
        setupFlag=(RadioButton)contentView.findViewById(ViewIds.setupOption);

        if(DeviceSupport.isModeZeroPrimary()) {
            contentView.findViewById(ViewIds.setupRow).setVisibility(View.VISIBLE);
        }

        this.sliderValue =0;

        final TextView valueView=(TextView)contentView.findViewById(ViewIds.offsetValue);
        // The first text is a plain 0; later values go through formatSigned.
        valueView.setText(String.valueOf(this.sliderValue));

        contentView.findViewById(ViewIds.offsetUp).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Up stops at 64 and down stops at -8. Example: from 63, one press gives 64 and
                // further presses change nothing.
                if(sliderValue<64)
                    valueView.setText(NumberFormats.formatSigned(++sliderValue));
            }
        });

        contentView.findViewById(ViewIds.offsetDown).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(sliderValue>-8)
                    valueView.setText(NumberFormats.formatSigned(--sliderValue));
            }
        });

        new ExtendedAlertBuilder(activity)
                .setTitleWithIcon(resources.getString(StringIds.importTitle,resources.getString(StringIds.importOptions)),null)
                .setView(contentView)
                .setPositiveButton(resources.getString(StringIds.buttonOk),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        boolean populate,setup;

                        // Closes progressDialog and the overlays and runs any pendingCallback
                        // before the import job is queued.
                        dismissProgress();

                        populate=populateFlag.isChecked();

                        if(DeviceSupport.isModeZeroPrimary())
                            setup=setupFlag.isChecked();

                        else
                            setup=true;

                        importSongData(song,populate,setup, sliderValue);
                    }
                })
                .setNegativeButton(resources.getString(StringIds.buttonCancel),DialogUtils.cancelListener)
                .show();
    }

    /**
     * Builds the assignment choices for one MIDI track; ListItemClickListener decodes the picked
     * index using splitIndex and secondaryBase. With both modes: 0 is none, 1 is the range label,
     * 2 to pageSize+1 are captions, and line labels start at splitIndex, pageSize+2. With only A,
     * splitIndex is Integer.MAX_VALUE, so no index reaches the line branch. With only B, 0 is
     * none, lines start at 1 and secondaryBase is MAX_VALUE. With neither, no dialog appears.
     */
    protected void showSlotPicker(final ListView list,final MidiTrack track,int eventIndex)
    {
        Resources resources;
        String choices[];
        int splitIndex;
        int secondaryBase;

        resources=getResources();

        boolean useA=DeviceSupport.isModeZeroTwoOrThree();
        boolean useB=DeviceSupport.isModeZeroOneOrThree();

        if(useA && useB)
        {
            // Example: pageSize 16 and lineCount 4 give 22 choices, with captions at 2 to 17 and
            // line labels at 18 to 21.
            choices=new String[EmulatorCore.pageSize + 2 + EmulatorCore.lineCount];
            choices[0]=resources.getString(StringIds.noneOption);
            choices[1]=PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);
            for(int i=0;i<EmulatorCore.pageSize;i++)
                choices[2+i]=getCaption(i);
            splitIndex=EmulatorCore.pageSize+2;
            for(int i=0;i<EmulatorCore.lineCount;i++)
                choices[splitIndex+i]=getLabelText(i);
            secondaryBase=2;
        }
        else if(useA)
        {
            choices=new String[EmulatorCore.pageSize + 2];
            choices[0]=resources.getString(StringIds.noneOption);
            choices[1]=PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);
            for(int i=0;i<EmulatorCore.pageSize;i++)
                choices[2+i]=getCaption(i);
            splitIndex=Integer.MAX_VALUE;
            secondaryBase=2;
        }
        else if(useB)
        {
            choices=new String[EmulatorCore.lineCount + 1];
            choices[0]=resources.getString(StringIds.noneOption);
            for(int i=0;i<EmulatorCore.lineCount;i++)
                choices[i+1]=getLabelText(i);
            splitIndex=1;
            secondaryBase=Integer.MAX_VALUE;
        }
        else
            return;

        String trackName=track.trackNames[eventIndex];
        new ExtendedAlertBuilder(activity)
                .setTitleWithIcon(resources.getString(StringIds.assignTrackTitle,trackName),null)
                .setAdapter(new TextArrayAdapter(activity,LayoutIds.listItem,ViewIds.itemText,choices),new ListItemClickListener(this,track,eventIndex,splitIndex,resources,trackName,list,secondaryBase))
                .show();
    }

    /**
     * Asks whether to load the saved sample back into its source, and calls selectSavedSample on
     * OK. sourceSlot 1 names the caption at index. sourceSlot 2 names the label, pattern number
     * and slot, and needs a pendingAction2 other than -1. Any other source, or no layer, only
     * closes the main dialog. The main dialog is also closed right after the question is shown.
     */
    protected void confirmLoadPreset(final String path,final int sourceSlot,final int index)
    {
        Resources resources;
        String text;
        String title;
        String target;

        resources=getResources();

        text=resources.getString(StringIds.sampleEditorTitle);

        switch(sourceSlot)
        {
            case 1:
                target=getCaption(index);
                title=target+": "+text;
                break;

            case 2:
                if(engine.pendingAction2 ==-1)
                {
                    dismissMainDialog();
                    return;
                }

                String label=getLabelText(index);
                title=label+": "+text;
                // Pattern numbers are shown starting from 1, so a pendingAction2 of 0 displays as
                // pattern 1.
                target=label+" / "+resources.getString(StringIds.patternNumber,engine.pendingAction2 +1)+" / "+ SlotControlView.formatSlotName(engine.currentSlot);
                break;

            default:

                dismissMainDialog();
                return;
        }

        new ExtendedAlertBuilder(activity)
                .setTitle(title)
                .setMessage(resources.getString(StringIds.selectSavedSampleMessage,target))
                .setPositiveButton(resources.getString(StringIds.buttonOk),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        selectSavedSample(path,sourceSlot,index);
                    }
                })
                .setNegativeButton(resources.getString(StringIds.buttonCancel),DialogUtils.cancelListener)
                .show();

        dismissMainDialog();
    }

    protected abstract void onPatternLoaded(int patternId);

    /**
     * A false result makes onActivityResult return before loading or dismissing anything.
     */
    protected abstract boolean isValidUri(Uri uri,int folderType);

    /**
     * Creates the shared PlaybackThread once, with callback, 1000L and minimum priority; later
     * calls do nothing while it exists. It starts only when getRootView() returns the same object
     * as container, and the base getRootView returns null.
     */
    protected synchronized void startTimer(TimerCallback callback)
    {
        if(timerThread==null)
        {
            if(getRootView()!=container)
                return;

            timerThread=new PlaybackThread(callback,1000L);
            timerThread.setPriority(Thread.MIN_PRIORITY);
            timerThread.start();
        }
    }

    @Override
    public void attachViewGroup(ViewGroup view)
    {
        super.attachViewGroup(view);
    }

    /**
     * Finishes a capture. Without global activity it only resets the engine through
     * finishSampleTask. Without recording settings it stops the writer, reports an error and
     * cancels the timer. Otherwise it sizes the bar and submits SampleSaveTask, with direct set
     * when sourceSlot is 4.
     */
    protected void saveCapturedSample(final int sourceSlot)
    {
        final AudioWriter.ExportSettings settings;
        final Resources resources;

        if(sessionController!=null)
            sessionController.resetState();

        if(!EmulatorCore.isGlobalActive())
        {
            finishSampleTask(null);
            return;
        }

        settings=engine.getRecording();

        if(settings==null)
        {
            PlaybackSession.currentEngine.writer.stop();
            sendErrorMessage("ERROR: Unable to save captured sample!",new RuntimeException());

            cancelSaveTask();
            return;
        }

        // Example: sourceSlot 4 gives a 100-step bar and a direct task that skips reloading the
        // file. Any other value gives 200 steps and a task that also reloads the file into the
        // sample editor.
        final boolean progressFlag=(sourceSlot==4);

        progressDrawer.showDeterminate(progressFlag?100:200);

        resources=getResources();

        BackgroundTasks.submit(7,new SampleSaveTask(this,progressFlag,settings,sourceSlot,resources));
    }

    /**
     * Reports whether mainDialog is set, not whether it is visible.
     */
    @Override
    public boolean isDialogShown() {
        return mainDialog!=null;
    }

    /**
     * Carries the arguments of saveSampleAsync to SampleHandler: slot holds exportMode,
     * sampleIndex holds newSlot, replace holds overwrite and showMessage holds activityAlive.
     */
    static class SampleRequest {

        String path;
        boolean showMessage;
        boolean replace;
        int sampleIndex;
        int slot;
    }

    /**
     * Runs the follow-up to saveSampleAsync. With replace set, it closes the bar, then closes the
     * main dialog when slot is 0 or asks confirmLoadPreset otherwise. Without replace, it reloads
     * the saved path with loadSample and keeps the bar open. Messages that arrive after the editor
     * is collected, or that carry other objects, are dropped.
     */
    static class SampleHandler extends MainHandler
    {
        private final WeakReference<EditorActivityBase> activity;

        SampleHandler(EditorActivityBase activity)
        {
            this.activity=new WeakReference<EditorActivityBase>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            EditorActivityBase activity;

            activity=this.activity.get();

            if(activity==null)
                return;

            if(msg.obj instanceof SampleRequest)
            {
                SampleRequest sReq=(SampleRequest)msg.obj;

                if(sReq.replace)
                {
                    activity.progressDrawer.dismissDialog();

                    if(sReq.slot ==0)
                        activity.dismissMainDialog();

                    else
                        activity.confirmLoadPreset(sReq.path,sReq.slot,sReq.sampleIndex);
                }
                else
                    activity.loadSample(sReq.path,false,sReq.showMessage);
            }
        }
    }

    /**
     * Routes picker results by request code. Code 100 uses no stored arguments and queues the URI
     * and its type as a pending import. Codes 103, 104 and 121 to 124 first take and remove their
     * bundle from pendingResults, so a result without one is ignored. On RESULT_OK with data, the
     * URI must pass isValidUri before it goes to the matching activity loader with the bundle's
     * values. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        Bundle args;

        switch(requestCode)
        {
            case 100:
            {
                if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                {
                    Uri uri=data.getData();
                    String uriType=activity.getUriType(uri);

                    BaseActivity.setPendingImport(uri,uriType,true);

                    dismissProgress();
                }

                break;
            }

            case 103:
            {
                args=pendingResults.get(requestCode);

                if(args!=null)
                {
                    // The bundle is removed before the result code is checked, so a cancelled
                    // picker also discards it.
                    pendingResults.remove(requestCode);

                    if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                    {
                        int folderType=args.getInt("folderType");
                        int patternIndex=args.getInt("patternIndex");

                        Uri uri=data.getData();

                        // An invalid URI returns before the loader and any dismiss call.
                        if(!isValidUri(uri,folderType))
                            return;

                        String name=activity.getDisplayName(uri);

                        activity.loadSongSlotAt(name,uri,folderType,patternIndex,this);
                    }
                }

                break;
            }

            case 104:
            {
                args=pendingResults.get(requestCode);

                if(args!=null)
                {
                    pendingResults.remove(requestCode);

                    if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                    {
                        int folderType=args.getInt("folderType");
                        int trackIndex=args.getInt("synthTrackIndex");

                        Uri uri=data.getData();

                        if(!isValidUri(uri,folderType))
                            return;

                        String name=activity.getDisplayName(uri);

                        // After loading, codes 104 and 122 close progressDialog and the overlays,
                        // 123 closes the confirm dialog and 124 the synth dialog; 103 and 121
                        // close nothing.
                        activity.loadSongSlotPlain(name,uri,folderType,trackIndex,this);

                        dismissProgress();
                    }
                }

                break;
            }

            case 121:
            {
                args=pendingResults.get(requestCode);

                if(args!=null)
                {
                    pendingResults.remove(requestCode);

                    if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                    {
                        int folderType=args.getInt("folderType");

                        Uri uri=data.getData();

                        if(!isValidUri(uri,folderType))
                            return;

                        String name=activity.getDisplayName(uri);

                        activity.loadSongFile(name,uri,folderType,this);
                    }
                }

                break;
            }

            case 122:
            {
                args=pendingResults.get(requestCode);

                if(args!=null)
                {
                    pendingResults.remove(requestCode);

                    if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                    {
                        int folderType=args.getInt("folderType");
                        int trackIndex=args.getInt("drumTrackIndex");

                        Uri uri=data.getData();

                        if(!isValidUri(uri,folderType))
                            return;

                        String name=activity.getDisplayName(uri);

                        activity.loadSongSlot(name,uri,folderType,trackIndex,this);

                        dismissProgress();
                    }
                }

                break;
            }

            case 123:
            {
                args=pendingResults.get(requestCode);

                if(args!=null)
                {
                    pendingResults.remove(requestCode);

                    if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                    {
                        int folderType=args.getInt("folderType");
                        int targetSlot=args.getInt("synthTrackIndex");
                        int oscId=args.getInt("oscId");

                        Uri uri=data.getData();

                        if(!isValidUri(uri,folderType))
                            return;

                        String name=activity.getDisplayName(uri);

                        activity.loadSongSlotWithTarget(name,uri,folderType,targetSlot,oscId,this);

                        dismissConfirm();
                    }
                }

                break;
            }

            case 124:
            {
                args=pendingResults.get(requestCode);

                if(args!=null)
                {
                    pendingResults.remove(requestCode);

                    if(resultCode==android.app.Activity.RESULT_OK && data!=null)
                    {
                        int folderType=args.getInt("folderType");

                        Uri uri=data.getData();

                        if(!isValidUri(uri,folderType))
                            return;

                        String name=activity.getDisplayName(uri);

                        activity.loadSongSlotAlt(name,uri,folderType,this);

                        dismissSynthDialog();
                    }
                }

                break;
            }
        }
    }

    /**
     * Resets the current playback engine on a background job, then runs callback when it is not
     * null. The error path of SampleSaveTask passes SaveErrorCallback, and SaveFinishedCallback
     * passes null.
     */
    void finishSampleTask(ConfirmCallback callback)
    {
        BackgroundTasks.submit(7,new Runnable()
        {
            final ConfirmCallback closure=callback;

            @Override
            public void run()
            {
                PlaybackSession.currentEngine.reset();

                if(closure!=null)
                    closure.onConfirm();
            }
        });
    }

    /**
     * Closes progressDialog and the pattern overlays, then runs pendingCallback and clears it
     * afterwards; progressDrawer is not touched.
     */
    protected void dismissProgress()
    {
        if(progressDialog!=null)
            progressDialog.dismiss();

        dismissOverlays();

        if(pendingCallback!=null)
        {
            pendingCallback.onConfirm();
            pendingCallback=null;
        }
    }

    /**
     * Closes progress and overlays before the engine selects the track.
     */
    protected void selectSlot(int selection)
    {
        dismissProgress();

        engine.selectTrack(selection,true);
    }

    protected void dismissConfirm()
    {
        if(confirmDialog!=null)
            confirmDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        confirmAndProceed();
    }

    /**
     * The pattern set dialog is closed only together with the pattern dialog, and before it.
     */
    protected void dismissOverlays()
    {
        if(patternDialog!=null)
        {
            dismissPatternDialog();

            patternDialog.dismiss();
        }
    }

    void dismissPatternDialog()
    {
        if(patternSetDialog!=null)
            patternSetDialog.dismiss();
    }

    /**
     * Asks the media scanner to index exported files, each with its own MediaScanClient. With
     * extension set, every index in libraryA and libraryB gives one name: fileName joined with
     * exportName, then the formatted index, then the folder 8 extension. Otherwise only the joined
     * name plus the extension is scanned.
     */
    protected void exportFiles(String exportName,String fileName,boolean extension,int[] libraryA,int[] libraryB)
    {
        String tmpPath,extensionExtension,fullPath;
        MediaScanClient scan;

        extensionExtension=SampleFileHelper.getFolderExtension(8);

        tmpPath=SampleFileHelper.joinPath(fileName,exportName);

        try
        {
            if(extension)
            {
                for(int a=0;a<libraryA.length;a++)
                {
                    fullPath=tmpPath+EmulatorCore.formatTrackIndex(libraryA[a])+extensionExtension;
                    scan=new MediaScanClient(activity,fullPath);
                    scan.connect();
                }

                for(int a=0;a<libraryB.length;a++)
                {
                    fullPath=tmpPath+EmulatorCore.formatVtIndex(libraryB[a])+extensionExtension;
                    scan=new MediaScanClient(activity,fullPath);
                    scan.connect();
                }
            }
            else
            {
                fullPath=tmpPath+extensionExtension;
                scan=new MediaScanClient(activity,fullPath);
                scan.connect();
            }
        }
        catch(RuntimeException e)
        {
            // Media scanning is best-effort; failures are ignored.
        }
    }

    void dismissMainDialog()
    {
        if(mainDialog!=null)
            mainDialog.dismiss();
    }

    void updateChecks(ListView list,MidiTrack song)
    {
        int drumCount=0;

        int songEventCount=song.eventCount;
        boolean mapToUnusedB=DeviceSupport.isModeZeroTwoOrThree();
        boolean useB=DeviceSupport.isModeZeroOneOrThree();

        int eventType;
        NoteState noteState;

        for(int i=0;i<songEventCount;i++)
        {
            if(song.noteOnCounts[i]>0)
            {
                eventType=song.eventTypes[i];
                noteState=song.noteStates[i];
                // Channel index 9 is the MIDI percussion channel.
                if(eventType==9){
                    if(mapToUnusedB)
                        noteState.mark();
                    else if(useB && drumCount<EmulatorCore.lineCount)
                        noteState.set(drumCount++,true);
                }
                else if(useB && drumCount<EmulatorCore.lineCount)
                    noteState.set(drumCount++,false);
            }
        }

        // Redraws the list and the OK state once, after all assignments.
        refreshListView(list,song);
        updateOkButton(song);
    }

    protected void dismissSampleDialog()
    {
        if(sampleDialog!=null)
            sampleDialog.dismiss();
    }

    /**
     * Sets title to name and points artist, a file path, at a file with that name. With no artist,
     * it joins the mode's sound set folder with name plus that folder's extension. With an artist,
     * it keeps the directory from getParentPath and the extension from getExtension and swaps in
     * name.
     */
    void setPathFor(TrackSet trackSet,String name)
    {
        trackSet.title=name;
        if(trackSet.artist==null)
        {
            int subFolder;

            if(DeviceSupport.isModeTwo())
                subFolder=7;

            else if(DeviceSupport.isModeOne())
                subFolder=6;

            else
                subFolder=0;

            trackSet.artist=SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(subFolder),
                    name+ SampleFileHelper.getFolderExtension(subFolder));
        }
        else
        {
            String tmpPath;

            tmpPath=SampleFileHelper.getParentPath(trackSet.artist);

            trackSet.artist=SampleFileHelper.joinPath(tmpPath,name+ SampleFileHelper.getExtension(trackSet.artist));
        }
    }

    protected void dismissSynthDialog()
    {
        if(synthDialog!=null)
            synthDialog.dismiss();
    }

    /**
     * Settles the saved state of preset slot after a load. While a task holds the flag it only
     * records pendingRedraw, which loadPreset picks up. Otherwise it clears the midi track's
     * backup, and each step's saved copy when sync is on. In drum kit mode it also restores or
     * refreshes the master track, saves the master control state, and clears the saved copies of
     * the aux and control sections.
     */
    protected void selectPresetSlot(int slot)
    {
        if(taskRunning)
        {
            pendingRedraw=true;
            return;
        }

        pendingRedraw=false;

        TileLayer oscillator;

        oscillator=engine.getTrackSet().midiTracks[slot];

        oscillator.clearBackup(true);

        if(isSyncEnabled())
            for(int a=0;a<oscillator.steps.length;a++)
                oscillator.steps[a].clearSaved();

        if(isDrumKitMode())
        {
            TrackSet trackSet;

            trackSet=engine.getTrackSet();

            trackSet.masterTrack.restoreOrRefresh();

            trackSet.masterControl.saveState();

            for(Equalizer2Band group:trackSet.auxTracks)
                group.clearSaved();

            for(Equalizer2Band oscillator2:trackSet.controlTracks)
                oscillator2.clearSaved();
        }

        engine.refreshView();
    }

    protected void dismissSoundSetDialog()
    {
        if(soundSetDialog!=null)
            soundSetDialog.dismiss();
    }

    /**
     * Hands a loaded sample to the editor when there is one. On the editor's first run, unless the
     * showSeBasicInfoConfirm preference (default true) is off, an info dialog is posted to the
     * markers view so it is built on the UI thread rather than inside the loading job.
     */
    protected void sendToSampleEditor(final Sample sample,final Annotation pa,final boolean forceMessage)
    {
        if(sampleEditor!=null)
        {
            // A local copy, so a later change of the field does not affect this call.
            final WaveformEditor sampleEditor=this.sampleEditor;

            sampleEditor.loadSample(sample,pa,forceMessage);

            if(sampleEditor.consumeFirstRun() && Prefs.getDefaultPrefs(activity).getBoolean("showSeBasicInfoConfirm",true))
            {
                sampleEditor.markers.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Resources resources;

                        resources=getResources();

                        DialogUtils.showConfirmDialog(activity,resources.getString(StringIds.sampleEditorInfoTitle),resources.getString(StringIds.sampleEditorInfoMessage),"showSeBasicInfoConfirm");
                    }
                });
            }
        }
    }

    /**
     * Cancels and clears the shared timer thread under the same getRootView check as startTimer;
     * when the check fails, the thread stays.
     */
    protected synchronized void cancelSaveTask()
    {
        if(timerThread!=null)
        {
            if(getRootView()!=container)
                return;

            timerThread.cancel();
            timerThread=null;
        }
    }

    /**
     * Base value that startTimer and cancelSaveTask compare with container.
     */
    protected ViewGroup getRootView()
    {
        return null;
    }
}
