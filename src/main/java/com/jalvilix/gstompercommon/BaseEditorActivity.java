package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.sequencer.EmulatorCore;
import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.IntentUtils;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.display.TintDrawables;
import app.dialog.FullWidthDialogBuilder;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.fileio.SynthState;
import app.filebrowser.FileBrowserDialog;
import android.util.SparseArray;
import app.tasks.BackgroundTasks;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import app.ui2.FaderControl;
import sampler.AudioWriter.ExportSettings;
import plugin.Annotation;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import app.audio.SynthAudioSource;
import app.audio.util.DeviceSupport;
import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import app.audio.util.PercussionNames;
import app.collections.ObjectList;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.ColorTheme;
import app.display.DeviceFeatures;
import app.display.DeviceInfo;
import app.display.HandlerFactory;
import app.display.MainHandler;
import app.display.MediaScanClient;
import app.display.PermissionRequest;
import app.display.Prefs;
import app.display.PrivacyPolicy;
import app.display.ProgressDialogHelper;
import app.fileio.Arrangement;
import app.fileio.FlagSet2;
import app.fileio.ProjectFileIo;
import app.fileio.SampleCollector;
import app.fileio.SfzState;
import app.fileio.StateApplier;
import app.midi.MidiFactory;
import app.midi.MidiTrack;
import app.midi.NoteState;
import app.sequencer.ChannelView;
import app.sequencer.ChannelView2;
import app.sequencer.EqualizerPanel;
import app.sequencer.Frame;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.PatternGrid;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEditor;
import app.sequencer.TrackEngine;
import app.sequencer.TrackSet;
import app.sequencer.StateLayer;
import app.sequencer.LineTrack;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import app.sequencer2.SessionController;
import app.tasks.PlaybackThread;
import app.touch.BaseScreen;
import app.ui.IndexCallback;
import app.ui2.SlotControlView;
import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.audio.view.WaveformDetailVisualizer;
import com.jalvilix.audio.view.WaveformMarkers;
import com.jalvilix.audio.view.WaveformVisualizer;
import engine.EngineSettings;
import fileio.ProjectState;
import listener.SeekBarListener;
import app.sound.MidiSequence;
import model.Channel;
import model.Kit;
import model.SampleChannelContent;
import model.SampleSlot;
import plugin.PluginFactory;
import sampler.AudioChannelController;
import sampler.AudioWriter;
import sampler.EfxPipeline;
import sampler.PitchUtil;
import sampler.Sample;
import sampler.SampleLoadException;
import sampler.SampleLoader;
import sampler.SamplePool;
import sampler.SampleView;
import sampler.WaveEffects;
import timer.TimerCallback;
import ui.list.LabelViews;
import ui.list.TextArrayAdapter;

/**
 * Base screen that coordinates the sample-editing operations. Each operation
 * runs on a background task and hands its result back to the UI thread
 * through an {@link EditResultHandler}.
 *
 * Abstract editor screen that owns several modal dialogs. Each dialog is kept in a static field,
 * so at most one of each kind is open across all instances, and each field is cleared only by its
 * dialog's dismiss listener.
 */
public abstract class BaseEditorActivity extends BaseGameScreen {

    static class FolderEntry {
        String label;
        int mode;
        int index;
        boolean loop;
        boolean enabled;
    }

    /**
     * recordingEditor, projectDialog and midiDialog are static, so every instance of this activity
     * sees the same objects.
     */
    static WaveformEditor recordingEditor;
    PatternEditor patternEditor;
    PatternCopyDialogs bankEditor;

    protected static SparseArray<Bundle> prefs2 = new SparseArray<>();
    /**
     * After a copy finishes, the slot dialog is reopened so it shows the result.
     */
    final CopyDoneListener refreshListener = new CopyDoneListener() {
        @Override
        public void onCopyDone() { showSlotDialog(); }
    };
    Dialog infoDialog = null;
    Dialog confirmDialog = null;
    static Dialog projectDialog = null;

    static Dialog midiDialog = null;
    Dialog controlDialog = null;

    protected void openFileBrowser(int requestCode, int dialogMode, Bundle extra) {

        if (extra == null) extra = new Bundle();
        extra.putInt("folderType", dialogMode);

        Intent intent = IntentUtils.createTypedIntent("android.intent.action.OPEN_DOCUMENT", "*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // The second argument is false only for modes 5 and 17; every other mode passes true when
        // building the MIME type list.
        intent.putExtra("android.intent.extra.MIME_TYPES", SampleFileHelper.getFolderMimeTypes(dialogMode, dialogMode != 5 && dialogMode != 17));
        // The initial-location hint is only attached from API 26 on, since DocumentsContract's
        // EXTRA_INITIAL_URI exists from that level; older devices open the picker at its default
        // location.
        if (Build.VERSION.SDK_INT >= 26) {
            Resources res = getResources();
            String defaultAuthority = null;
            boolean isTreeUri = false;
            // Authority by mode: 0 and 1 use the type-0 package as a tree; 2, 3, 19 and 20 use the
            // type-2 package; 5 uses this app's own package; 6 and 7 use their own packages as
            // trees. Any other mode leaves the authority null.
            if (dialogMode != 0 && dialogMode != 1) {
                if (dialogMode != 2 && dialogMode != 3) {
                    if (dialogMode == 5) {
                        defaultAuthority = activity3.getPackageName() + ".docs";
                    } else if (dialogMode == 6) {
                        defaultAuthority = res.getString(StringIds.packageForType6) + ".docs";
                        isTreeUri = true;
                    } else if (dialogMode == 7) {
                        defaultAuthority = res.getString(StringIds.packageForType7) + ".docs";
                        isTreeUri = true;
                    } else if (dialogMode != 19 && dialogMode != 20) {
                        // Unknown dialogMode is ignored (leave defaults)
                    } else {
                        defaultAuthority = res.getString(StringIds.packageForType2) + ".docs";
                    }
                } else {
                    defaultAuthority = res.getString(StringIds.packageForType2) + ".docs";
                }
            } else {
                defaultAuthority = res.getString(StringIds.packageForType0) + ".docs";
                isTreeUri = true;
            }
            String authority = defaultAuthority;

            // Mode 17 always starts at the primary storage root, whatever the authority. Other
            // modes with a null authority get no initial URI at all.
            if (dialogMode == 17) {
                intent.putExtra("android.provider.extra.INITIAL_URI", StorageUtils.getPrimaryStorageUri(null));
            } else if (authority != null) {
                Uri startUri;
                boolean scoped = StorageUtils.isScopedStorageEra;
                // Tree modes always start at the provider document for the folder path. Non-tree
                // modes under scoped storage start on primary storage instead: the mode's
                // subfolder under the storage root when isolated storage is active, otherwise the
                // storage root itself.
                if (scoped && !isTreeUri) {
                    Uri uri;
                    if (IsolatedStorageUtils.isSwitchedToIsolatedStorage(activity3)) {
                        uri = StorageUtils.getPrimaryStorageUri(res.getString(StringIds.storageRootFolder) + "/" + SampleFileHelper.getFolderSubdirName(dialogMode));
                    } else {
                        uri = StorageUtils.getPrimaryStorageUri(null);
                    }
                    startUri = uri;
                } else {
                    startUri = DocumentsContract.buildDocumentUri(authority, AbsDocumentProvider.encodeDocId(SampleFileHelper.getFolderPath(dialogMode)));
                }
                intent.putExtra("android.provider.extra.INITIAL_URI", startUri);
            }
        }

        // The extras are kept under the request code so the result handler can find them again. A
        // second launch with the same code replaces the earlier entry, and the map is static, so
        // it is shared by every instance.
        pendingBundles.put(requestCode, extra);
        BaseCommonScreen.landscapeLayout = true; BaseCommonScreen.tabletLayout = true;
        startIntentForResult(intent, requestCode);
    }


    void dismissControlDialog() { if (controlDialog != null) controlDialog.dismiss(); }

    /** The track-row dialogs (events, copy, move) opened by showTabbedDialog(row, type, track). */
    void dismissDialog6() {
        if (activeDialog3 != null) activeDialog3.dismiss();
    }

    /**
     * Pushes the edited state back to the song after a sample dialog closes, then redraws the
     * panels of the given page.
     */
    void applyAndReload(int page) {
        state.refreshLoader();
        state.refreshPanels(page);
    }

    /** Opens the project save browser (folder 19); the chosen file is written with saveProjectFile. */
    void exportFile(final boolean overwrite) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }
        new FileBrowserDialog(activity3, 2).setModeWithHidden(19, overwrite).setRootEntryEnabled(SampleFileHelper.verbose).setFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void accept(String path) {
                releaseResources3();
                saveProjectFile(path, true, true, null);
            }
        }).show3();
    }

    /** Stops the shared playback thread, whichever container started it. */
    protected synchronized void releaseActiveTask() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
    }

    /** The container of the screen the activity shows now, or null when none is attached. */
    ViewGroup getActiveContainer() {
        BaseEditorActivity active = activity3.getActiveController();
        return active != null ? active.container : null;
    }

    /** Channel views exist only while this editor is attached to a container. */
    boolean hasChannelViews() {
        return container != null;
    }

    /** Whether the sample editor is previewing its sample. */
    boolean isPlaying() {
        WaveformEditor editor = currentFragment;
        return editor != null && editor.isPlaying();
    }

    void stopPlayback() {
        WaveformEditor editor = currentFragment;
        if (editor != null) editor.stopPlayback();
    }

    /** Compact mode uses the plain buttons. */
    boolean useSquareButtons() {
        return !state.isCompactMode();
    }

    void showSampleInfo() {
        WaveformEditor lane = currentFragment;
        if (lane != null) {
            sendInfoMessage(buildTitle(lane.viewIndex, lane.lastViewIndex, getResources()), lane.buildNameText());
        }
    }

    void closeEditDialogs() {
        dismissControlDialog();
        dismissInfoDialog();
    }

    void closeSampleDialogs() {
        if (optionsDialog != null) optionsDialog.dismiss();
        if (errorDialog != null) errorDialog.dismiss();
    }

    void closePatternDialogs() {
        dismissDialog6();
        dismissProgressDialog();
        dismissNoticeDialog();
    }

    void closeSongDialogs() {
        dismissProjectDialog();
        if (errorDialog2 != null) errorDialog2.dismiss();
    }

    void closeSettingsDialogs() {
        dismissConfirmDialog();
        if (helpDialog != null) helpDialog.dismiss();
        if (tabDialog != null) tabDialog.dismiss();
    }

    void closeMiscDialogs() {
        dismissOptionsDialog();
        if (alertDialog != null) alertDialog.dismiss();
        dismissActiveDialog();
    }

    /** Project tab: reload the project from its file. */
    void openProjectMenu() {
        confirmReset();
    }

    void openLoadDialog() {
        openProjectBrowser(false);
    }

    void openSaveDialog() {
        checkStoragePermission(SampleFileHelper.enabled);
    }

    /** The menu's multi-pattern exports: 7 for audio, 9 for MIDI. */
    void openFileDialog(int exportType) {
        onBankChanged(exportType);
    }

    void openShareDialog() {
        shareApp("shrmnu");
    }

    /** Opens this app's system settings page, where a denied permission can be granted. */
    void onBack() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity3.getPackageName(), null));
        try {
            startIntent(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    void bindTransportButtons2(View dialogContent) {
        BaseCommonScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));
        BaseCommonScreen.findButton(dialogContent, ViewIds.selectTrack8Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectTrack(8); }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.selectTrack14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectTrack(14); }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.selectSlot8Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectSlot(8); }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.selectSlot14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectSlot(14); }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.shareMenuButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { shareApp("shrmnu"); }
        });
    }

    protected void saveMidiSettings(final String fileName) {
        progressDrawer.showIndeterminate();

        BackgroundTasks.submit(3, new Runnable() {
            public void run() {
                // The save is skipped when the session lock can't be taken. Once the lock is held,
                // the finally block always dismisses the progress drawer and releases the lock,
                // even after an error.
                if (!tryAcquireLock()) return;
                try {
                    SampleFileHelper.saveSampleInfo(EmulatorCore.saveState(), fileName);
                } catch (Exception ex) {
                    sendErrorMessage("Unable to save MIDI Settings '" + fileName + "'!", ex);
                } finally {
                    progressDrawer.dismissDialog();
                    unlockSession();
                }
            }
        });
    }


    protected void showControlDialog() {
        createControlDialog(0, -1, null);
    }

    protected void dismissMidiDialog() {
        if (midiDialog != null) {
            // The notice dialog is closed along with the MIDI dialog. Nothing happens when no MIDI
            // dialog exists.
            dismissNoticeDialog();
            midiDialog.dismiss();
        }
    }

    void bindMoveButtons(View dialogContent, final int trackIndex, final int rowIndex, final int colIndex) {
        BaseCommonScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));
        BaseCommonScreen.findButton(dialogContent, ViewIds.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    bankEditor.showCopyDialog(trackIndex, rowIndex, colIndex, 3);
                } catch (NullPointerException e) {

                }
            }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.copyPatternButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    bankEditor.confirmPatternCopy(trackIndex, rowIndex, colIndex);
                } catch (NullPointerException e) {

                }
            }
        });
    }

    void saveProjectQuietly(String fileName, boolean msgBoxEn) {
        // This always passes clearFlag as true and gives no callback. msgBoxEn is passed through
        // unchanged.
        saveProjectFile(fileName, msgBoxEn, true, null);
    }

    protected void createControlDialog(int trackIndex, int rowIndex, final Annotation initial) {
        // Only one control dialog can exist at a time; calls made while it is open do nothing.
        if (controlDialog != null) return;

        final Resources res = getResources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        final ViewGroup dialog_layout = (ViewGroup) inflater.inflate(LayoutIds.recordDialog, null);
        dialog_layout.setBackground(BackgroundCache.getBackground());

        Drawable sectionBg = SkinLoader.getDrawable("ctrl_frame.9.png", !SkinLoader.useFilterPreset);
        dialog_layout.findViewById(ViewIds.controlFrame).setBackground(sectionBg);

        DynamicSolidTextView titleText = (DynamicSolidTextView) dialog_layout.findViewById(ViewIds.titleText);
        titleText.setText(buildTitle(trackIndex, rowIndex, res));
        titleText.setTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);

        View closeButton = dialog_layout.findViewById(ViewIds.closeButton);
        closeButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createStateDrawable(2, "rbutton_synthland_tclose.png", false)
        ));

        FaderControl holder = new FaderControl();
        holder.mainButton = (CustomButton) dialog_layout.findViewById(ViewIds.mainButton);
        holder.mainButton.setupScaled(dialog_layout, computeScaleInverse(), getTypeface(), 0);

        holder.secondButton = (CustomButton) dialog_layout.findViewById(ViewIds.stopButton);
        holder.secondButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createStateDrawable(2, "rbutton_cmnland_tstop.png", false)
        ));

        holder.repeatButton = (CustomButton) dialog_layout.findViewById(ViewIds.playButton);
        holder.offBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 3));
        holder.onBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on3_lc.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 2));
        holder.altOnBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc_lcsel.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 3));
        holder.altOnBgActive = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on3_lc_lcsel.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 2));
        holder.disabledBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 4));
        holder.repeatOffBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 3));
        holder.repeatOnBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on2_lc.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 1));
        holder.repeatDisabledBg = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"), TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 4));

        holder.lowerButton = (CustomButton) dialog_layout.findViewById(ViewIds.lowerButton);
        holder.lowerButton.setText(res.getString(StringIds.lowerButtonLabel));
        holder.lowerButton.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.lowerButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null
        ));

        holder.upperButton = (CustomButton) dialog_layout.findViewById(ViewIds.upperButton);
        holder.upperButton.setText(res.getString(StringIds.upperButtonLabel));
        holder.upperButton.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.upperButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null
        ));

        holder.middleButton = (CustomButton) dialog_layout.findViewById(ViewIds.middleButton);
        holder.middleButton.setText(res.getString(StringIds.middleButtonLabel));
        holder.middleButton.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.middleButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null
        ));

        holder.rangeButtonA = (CustomButton) dialog_layout.findViewById(ViewIds.rangeButtonA);
        holder.rangeButtonA.setText(res.getString(StringIds.rangeButtonALabel));
        holder.rangeButtonA.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.rangeButtonA.setBackground(TintDrawables.createLayered(
                SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null
        ));

        holder.rangeButtonB = (CustomButton) dialog_layout.findViewById(ViewIds.rangeButtonB);
        holder.rangeButtonB.setText(res.getString(StringIds.rangeButtonBLabel));
        holder.rangeButtonB.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.rangeButtonB.setBackground(TintDrawables.createLayered(
                SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null
        ));

        holder.rangeButtonC = (CustomButton) dialog_layout.findViewById(ViewIds.rangeButtonC);
        holder.rangeButtonC.setText(res.getString(StringIds.rangeButtonCLabel));
        holder.rangeButtonC.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.rangeButtonC.setBackground(TintDrawables.createLayered(
                SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null
        ));

        holder.rangeButtonD = (CustomButton) dialog_layout.findViewById(ViewIds.rangeButtonD);
        holder.rangeButtonD.setText(res.getString(StringIds.rangeButtonDLabel));
        holder.rangeButtonD.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        holder.rangeButtonD.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null
        ));

        holder.label = (DynamicSolidTextView) dialog_layout.findViewById(ViewIds.faderLabel);
        holder.seekBar = (VerticalSeekBar) dialog_layout.findViewById(ViewIds.faderSeekBar);
        setupSeekBar(holder.seekBar, dialog_layout);
        holder.meter = (VerticalProgressBar) dialog_layout.findViewById(ViewIds.levelMeter);
        setupVerticalMeter(holder.meter);

        int scale = SkinLoader.getScale();
        View placeHolder = dialog_layout.findViewById(ViewIds.meterContainer);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) placeHolder.getLayoutParams();
        // The skin's frame inset is applied as an equal margin on all four sides of the meter
        // container.
        lp.setMargins(scale, scale, scale, scale);
        placeHolder.setLayoutParams(lp);

        ExportSettings recordingSettings = EmulatorCore.createSettings(6);
        // Recordings are written into the package's audio-editor folder under the label
        // "recording". The dismiss handler later clears the other files from that folder.
        recordingSettings.details = AppDirs.getAudioEditorDir(activity3.getPackageName()).getAbsolutePath();
        recordingSettings.label = "recording";

        bindTrackRow(holder, createSampleView(dialog_layout, recordingSettings, holder, trackIndex, rowIndex), recordingSettings);

        if (handleBackPressed()) {
            pause();
        }

        // The dialog's top offset is worked out from the current screen mode.
        int yPos = FullWidthDialogBuilder.computeTopOffset(container);
        final Dialog dialog = new FullWidthDialogBuilder(activity3, getDensityFactor(), 0.525F, yPos, false).setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // The initial sample is loaded only once the dialog is actually shown, and only when
            // one was given.
            if (initial != null) {
                loadSampleAsync(initial, true, true);
            }
        }
    }).setView(dialog_layout).create();
        controlDialog = dialog;
        // The dialog is also recorded as the current dialog. The dismiss handler clears that entry
        // only if it still points at this dialog.
        BaseCommonScreen.currentDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                String audioBusPath = null;
                String editedAudio2BusPath = null;
                // The recorded and shared file paths are read before releaseDialogs and the reload
                // run. The shared path is kept only while the core is globally active; with no
                // editor, both stay null.
                WaveformEditor editor = recordingEditor;
                if (editor != null) {
                    editedAudio2BusPath = editor.getRecordedFilePath();
                    audioBusPath = EmulatorCore.isGlobalActive() ? editor.getSharedFilePath() : null;
                }
                releaseDialogs();

                applyAndReload(4);
                clearDialogIfCurrent(controlDialog);
                // Clearing the field lets the guard at the top of createControlDialog build the
                // dialog again.
                controlDialog = null;
                // This removes the package's audio-editor files, sparing only the paths captured
                // above. Null entries spare nothing extra.
                AppDirs.deleteFilesExcept(activity3.getPackageName(), editedAudio2BusPath, audioBusPath);
            }
        });
        dialog_layout.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            // The close button goes through pendingDialogReset rather than dismissing the dialog
            // directly.
            public void onClick(View v) { showPendingDialog(); }
        });
        dialog.show();
        releaseResources3();
    }

    protected void dismissInfoDialog() {
        if (infoDialog != null) infoDialog.dismiss();
    }

    void bindCopyButtons(View dialogContent, final int trackIndex, final int rowIndex, final int colIndex) {
        BaseCommonScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));

        BaseCommonScreen.findButton(dialogContent, ViewIds.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    bankEditor.showCopyOptionsDialog(trackIndex, rowIndex, colIndex, 0, refreshListener);
                } catch (NullPointerException e) {

                }
            }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.copyToTrackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    bankEditor.showCopyOptionsDialog(trackIndex, rowIndex, colIndex, 2, refreshListener);
                } catch (NullPointerException e) {

                }
            }
        });
    }



    public void saveProjectFile(final String fileName, final boolean msgBoxEn, final boolean clearFlag, final ConfirmCallback listener) {
        // The progress maximum is the track count times the length, so onProgress values are
        // expected on that scale.
        progressDrawer.showDeterminate(state.getTrackCountTimesLength());

        releaseResources3();

        BackgroundTasks.submit(3, new Runnable() {
            public void run() {
                if (!tryAcquireLock()) return;
                try {
                    StatusListener statusListener = new StatusListener() {
                        public void onStart() { progressDrawer.incrementProgress(1); }
                        public void onProgress(int progress) { progressDrawer.setProgress(progress); }
                    };

                    SynthState preset = new SynthState();
                    // The state is snapshotted into a fresh SynthState on the worker thread before
                    // anything is written.
                    preset.save(state);

                    SynthState info = SampleFileHelper.saveSample(preset, fileName, msgBoxEn, statusListener);
                    // A null name in the returned info leaves the current name and label
                    // unchanged.
                    if (info.name != null) {
                        state.origName = info.name;
                        state.origPath = info.label;
                    }
                    // Order after a successful save: mark the project saved, run the callback on
                    // this background thread, then clear tracks if asked. If the save throws, none
                    // of these run.
                    state.onProjectSaved();
                    if (listener != null) listener.onConfirm();
                    if (clearFlag) state.clearTracksTask();
                } catch (Exception ex) {
                    sendErrorMessage("Unable to save Project '" + fileName + "'!", ex);
                } finally {
                    progressDrawer.dismissDialog();
                    unlockSession();
                }
            }
        });
    }

    protected void dismissProjectDialog() {
        if (projectDialog != null) projectDialog.dismiss();
    }

    void bindEventButtons(View dialogContent, final int trackIndex, final int rowIndex, final int colIndex) {
        BaseCommonScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));

        BaseCommonScreen.findButton(dialogContent, ViewIds.padOnceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each pad button clears the track first, so a tap replaces the track's events
                // rather than adding to them.
                state.getTrack(trackIndex, rowIndex).clearQueue();
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                dismissDialog6();
            }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.padTwiceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                state.getTrack(trackIndex, rowIndex).clearQueue();
                // The action fires twice here and three times on the next button, once per
                // intended hit.
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                dismissDialog6();
            }
        });
        BaseCommonScreen.findButton(dialogContent, ViewIds.padThriceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                state.getTrack(trackIndex, rowIndex).clearQueue();
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                dismissDialog6();
            }
        });
    }

    public void saveScene(final String fileName, final int sceneId, final boolean msgBoxEn) {
        // Unlike a project save, the progress here is scaled to the track count alone, and the
        // project name and label are not updated.
        progressDrawer.showDeterminate(state.getTrackCount());

        releaseResources3();

        BackgroundTasks.submit(3, new Runnable() {
            public void run() {
                if (!tryAcquireLock()) return;
                try {
                    StatusListener statusListener = new StatusListener() {
                        public void onStart() { progressDrawer.incrementProgress(1); }
                        public void onProgress(int progress) { progressDrawer.setProgress(progress); }
                    };

                    SynthState preset = new SynthState();
                    // Only the given scene is captured from the current state.
                    preset.saveAt(state, sceneId);
                    SampleFileHelper.saveSampleSafe(preset, fileName, msgBoxEn, statusListener);
                } catch (Exception ex) {
                    sendErrorMessage("Unable to save Scene '" + fileName + "'!", ex);
                } finally {
                    progressDrawer.dismissDialog();
                    unlockSession();
                }
            }
        });
    }

    protected void openMidiSavePicker() {
        // With storage unavailable, an error dialog is shown and no picker opens.
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }

        // The picker opens in mode 18, and the chosen name is handed to saveMidiSettings, which
        // does the writing off the UI thread.
        new FileBrowserDialog(activity3, 2).setMode(18).setRootEntryEnabled(SampleFileHelper.verbose).setFileCallback(new FileBrowserDialog.FileCallback() {
            public void accept(String fileName) {
                saveMidiSettings(fileName);
            }
        }).show3();
    }

    protected void dismissConfirmDialog() {
        if (confirmDialog != null) confirmDialog.dismiss();
    }

	// Delivers the result of a background save back on the main thread.
	static class SaveResultHandler extends MainHandler {
		/**
		 * Held weakly so a save that finishes after the fragment is gone does not keep it alive.
		 * If it has already been collected, the result is dropped.
		 */
		private final WeakReference<BaseEditorActivity> owner;

		SaveResultHandler(BaseEditorActivity a_activity) {
			owner = new WeakReference<>(a_activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseEditorActivity activity = owner.get();
			if (activity == null) return;

			Object ob = msg.obj;
			if (ob instanceof FolderEntry) {
				FolderEntry entry = (FolderEntry)ob;
				// With loop set, the save came from a dialog flow: release the progress overlay,
				// then either close the dialog (mode 0) or ask about overwriting. Otherwise the
				// saved file is reloaded by its path.
				if (entry.loop) {
					activity.progressDrawer.dismissDialog();
					if (entry.mode == 0) {
						activity.dismissControlDialog();
					} else {
						activity.confirmOverwrite(entry.label, entry.mode, entry.index);
					}
				} else {
					activity.loadSampleFromPath(entry.label, false, entry.enabled);
				}
			}
		}
	}

    /**
     * Static, so it is shared by every instance. stopEngine does nothing while it is null.
     */
    static WaveformEditor currentFragment;
	static PlaybackThread activeTask = null;
	
	/**
	 * Tag of the tab the user last switched to in the tabbed dialog. It outlives the dialog, so
	 * the next opening without an explicit start tab returns to that tab.
	 */
	static String currentSoundName = null;
    /**
     * Holds -1 while no bank dialog is open. Otherwise it is the bank, 0 to 3, that the part
     * buttons currently stand for.
     */
    static int pendingIndex = -1;
	Dialog activeDialog = null;
	static Dialog secondaryDialog = null;
	Thread workerThread = null;

	/**
	 * Reopens the bank dialog once a slot copy finishes.
	 */
	final CopyDoneListener refreshCallback = new CopyDoneListener() {
		@Override
		public void onCopyDone() {
			showBankDialog();
		}
	};

	/**
	 * Builds a WaveformEditor bound to the views in a_view: text labels, start/middle/end seek
	 * bars, marker overlay and two channels of overview and detail waveforms. Listeners are wired
	 * here, and refreshAll runs last, once every listener is attached.
	 */
	WaveformEditor createSampleView(View a_view, AudioWriter.ExportSettings a_info, FaderControl a_sampleListener, int a_viewIndex, int a_lastViewIndex) {
		final WaveformEditor host = new WaveformEditor();
		host.viewIndex = a_viewIndex;
		host.lastViewIndex = a_lastViewIndex;
		host.sampleListener = a_sampleListener;
		host.playbackEngine = PlaybackSessionBase.secondaryEngine.encoderListener;
		host.defaultSampleInfo = a_info;
		host.samplePath = activity.getPackageName();

		float atopgapOffset = BaseScreen.scaleToScreen(5.5F);
		float contentTopGap = BaseScreen.scaleToScreen(1.0F);
		host.nameView = (DynamicSolidTextView) a_view.findViewById(ViewIds.sw);
		host.nameView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.nameView.setTextColor(ColorTheme.getSubtextColor());
		BaseScreen.applyPadding(host.nameView, atopgapOffset, contentTopGap, atopgapOffset, 0.0F);
		host.startView = (DynamicSolidTextView) a_view.findViewById(ViewIds.gx);
		host.startView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.startView.setTextColor(ColorTheme.getSubtextColor());
		host.endView = (DynamicSolidTextView) a_view.findViewById(ViewIds.Nt);
		host.endView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.endView.setTextColor(ColorTheme.getSubtextColor());
		host.lengthView = (DynamicSolidTextView) a_view.findViewById(ViewIds.Rw);
		host.lengthView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.lengthView.setTextColor(ColorTheme.getSubtextColor());
		BaseScreen.applyPadding(a_view.findViewById(ViewIds.ii), atopgapOffset, 0.0F, atopgapOffset, contentTopGap);

		host.startSeekBar = (HorizontalSeekBar) a_view.findViewById(ViewIds.zq);
		setupHorizontalSeekPlain(host.startSeekBar);
		host.middleSeekBar = (HorizontalSeekBar) a_view.findViewById(ViewIds.yq);
		setupHorizontalSeekPlain(host.middleSeekBar);
		host.endSeekBar = (HorizontalSeekBar) a_view.findViewById(ViewIds.xq);
		setupHorizontalSeekPlain(host.endSeekBar);

		final WaveformMarkers markers = (WaveformMarkers) a_view.findViewById(ViewIds.wz);
		host.markers = markers;

		final WaveformVisualizer primaryWaveform = (WaveformVisualizer) a_view.findViewById(ViewIds.yz);
		final WaveformVisualizer secondaryWaveform = (WaveformVisualizer) a_view.findViewById(ViewIds.zz);
		final WaveformDetailVisualizer primaryDetail = (WaveformDetailVisualizer) a_view.findViewById(ViewIds.nz);
		final WaveformDetailVisualizer secondaryDetail = (WaveformDetailVisualizer) a_view.findViewById(ViewIds.oz);

		host.primaryWaveform = primaryWaveform;
		host.secondaryWaveform = secondaryWaveform;
		host.primaryDetail = primaryDetail;
		host.secondaryDetail = secondaryDetail;

		float frameGap = BaseCommonScreen.halfSpacing;
		float lineGap = BaseCommonScreen.tinyMargin;

		BaseScreen.applyPadding(a_view.findViewById(ViewIds.Hj), frameGap, lineGap, frameGap, lineGap);
		BaseScreen.applyPadding(a_view.findViewById(ViewIds.Gj), frameGap, lineGap, lineGap, lineGap);

		// The editor starts with no sample loaded and no pending update before the views are
		// styled.
		host.unloadSample();
		host.clearUpdatePending();

		primaryWaveform.setScaleColor(AppSettings.backgroundColors[2]);
		primaryWaveform.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		primaryWaveform.setWaveformColor(ColorTheme.getPanelColor());
		primaryWaveform.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		primaryWaveform.setBackgroundColor(ColorTheme.getIconColor());
		// The primary views draw channel 0 and the secondary views draw channel 1.
		primaryWaveform.setCurrentCh(0);


		primaryDetail.setWaveSegmentSize(120);
		primaryDetail.setScaleColor(AppSettings.backgroundColors[2]);
		primaryDetail.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		primaryDetail.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		primaryDetail.setBackgroundColor(ColorTheme.getIconColor());
		primaryDetail.setCurrentCh(0);
		primaryDetail.setSeekable(true);
		primaryDetail.setOnCenterPosChangeListener(new WaveformDetailVisualizer.OnCenterPosChangeListener() {
			@Override
			public void onCenterPosChanged(WaveformDetailVisualizer a_wave, float a_pos) {
				// Seeking in the detail view is ignored while the sample plays.
				if (host.isPlaying()) return;

				final int newPos = host.clampByMode((int) a_pos);
				// a_pos is a float, so any fractional position counts as changed and snaps the
				// view. For example, 10.5 becomes 10 even when no clamping was needed.
				if (newPos != a_pos)
					a_wave.setCenterPos(newPos);
				host.setPosByMode(newPos);

				host.clampMiddlePos();
				host.updateByMode();

				// Keeps the second channel's detail view centred on the same position as this one.
				secondaryDetail.setCenterPos(newPos);
			}
		});
		primaryDetail.setOnDoubleClickListener(new WaveformDetailVisualizer.OnDoubleClickListener() {
			@Override
			public void onDoubleClick(WaveformDetailVisualizer a_wave) {
				host.cycleViewMode();
				host.redraw();
			}
		});

		secondaryWaveform.setScaleColor(AppSettings.backgroundColors[2]);
		secondaryWaveform.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		secondaryWaveform.setWaveformColor(ColorTheme.getPanelColor());
		secondaryWaveform.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		secondaryWaveform.setBackgroundColor(ColorTheme.getIconColor());
		secondaryWaveform.setCurrentCh(1);

		secondaryDetail.setWaveSegmentSize(120);
		secondaryDetail.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		secondaryDetail.setScaleColor(AppSettings.backgroundColors[2]);
		secondaryDetail.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		secondaryDetail.setBackgroundColor(ColorTheme.getIconColor());
		secondaryDetail.setCurrentCh(1);
		secondaryDetail.setSeekable(true);
		secondaryDetail.setOnCenterPosChangeListener(new WaveformDetailVisualizer.OnCenterPosChangeListener() {
			@Override
			public void onCenterPosChanged(WaveformDetailVisualizer a_wave, float a_pos) {
				if (host.isPlaying()) return;

				final int newPos = host.clampByMode((int) a_pos);
				if (newPos != a_pos)
					a_wave.setCenterPos(newPos);
				host.setPosByMode(newPos);

				host.clampMiddlePos();
				host.updateByMode();

				// Mirrors the position into the first channel's detail view so both channels stay
				// aligned.
				primaryDetail.setCenterPos(newPos);
			}
		});
		secondaryDetail.setOnDoubleClickListener(new WaveformDetailVisualizer.OnDoubleClickListener() {
			@Override
			public void onDoubleClick(WaveformDetailVisualizer a_wave) {
				host.cycleViewMode();
				host.redraw();
			}
		});

		markers.setStartColor(ColorTheme.getBorderColor());
		markers.setEndColor(ColorTheme.getDividerColor());
		markers.setMiddleThumbColor(AppSettings.backgroundColors[2]);
		markers.setMiddleLineColor(ColorTheme.getHintColor());
		markers.setDrawMiddleMarker(true);
		markers.setDrawShadowOutside(true);
		markers.setShadowColor(AppSettings.backgroundColors[2]);
		markers.setAlpha(0.5F);
		markers.setThumbHeightFactor(0.15F);

		host.startSeekBar.setOnSeekBarChangeListener(new HorizontalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(HorizontalSeekBar a_seekBar, int a_progress, boolean a_fromUser) {
				// Only user drags are handled; calls that pass fromUser false return here.
				if (!a_fromUser) return;

				final int newValue = host.maxStartPos(a_progress);
				// The start is capped by maxStartPos. An out-of-range drag re-enters this listener
				// with the capped value, which then takes the else branch, and the bar is moved to
				// match.
				if (newValue != a_progress) {
					a_seekBar.getOnSeekBarChangeListener().onProgressChanged(a_seekBar, newValue, a_fromUser);
					a_seekBar.setProgress(newValue);
				} else {
					// While playing, the mode is only remembered in savedViewMode instead of
					// switched, and the middle clamp and redraw are skipped until playback ends.
					boolean followValue = host.isPlaying();
					if (followValue) host.savedViewMode = 0;
					else host.setViewMode(0);

					host.setStartPos(a_progress);
					markers.setStartPos(a_progress);
					if (!followValue) {
						host.clampMiddlePos();
						host.redraw();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(HorizontalSeekBar a_seekBar) {
				if (WaveformEditor.autoUpdateEnabled) {
					final int curValue = a_seekBar.getProgress();
					final int newValue = (int) host.getSnappedStart();
					if (newValue != curValue) {
						onProgressChanged(a_seekBar, newValue, true);
						// The middle marker moves with the start only when it sat exactly on the
						// old start value and nothing is playing.
						if (!host.isPlaying() && host.getMiddlePos() == curValue) {
							host.setMiddlePos(newValue);
							host.updateMiddlePos();
						}
					}
					// Runs with auto update on even when snapping left the value unchanged.
					host.commitStart(newValue);
				}
			}

			@Override
			public void onStopTrackingTouch(HorizontalSeekBar a_seekBar) {
			}
		});

		host.endSeekBar.setOnSeekBarChangeListener(new HorizontalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(HorizontalSeekBar a_seekBar, int a_progress, boolean a_fromUser) {
				if (!a_fromUser) return;

				// Mirrors the start bar: the end is held at or above minEndPos, and an
				// out-of-range value is re-applied through the listener itself.
				final int newValue = host.minEndPos(a_progress);
				if (newValue != a_progress) {
					a_seekBar.getOnSeekBarChangeListener().onProgressChanged(a_seekBar, newValue, a_fromUser);
					a_seekBar.setProgress(newValue);
				} else {
					boolean followValue = host.isPlaying();
					if (followValue) host.savedViewMode = 1;
					else host.setViewMode(1);

					host.setEndPos(a_progress);
					markers.setEndPos(a_progress);
					if (!followValue) {
						host.clampMiddlePos();
						host.redraw();
					}
				}
			}
			@Override
			public void onStartTrackingTouch(HorizontalSeekBar a_seekBar) {
				if (WaveformEditor.autoUpdateEnabled) {
					final int curValue = a_seekBar.getProgress();
					final int newValue = (int) host.getSnappedEnd();
					if (newValue != curValue) {
						onProgressChanged(a_seekBar, newValue, true);
						// Same rule as for the start: a middle marker lying on the old end follows
						// it to the snapped end.
						if (!host.isPlaying() && host.getMiddlePos() == curValue) {
							host.setMiddlePos(newValue);
							host.updateMiddlePos();
						}
					}
					host.commitEnd(newValue);
				}
			}

			@Override
			public void onStopTrackingTouch(HorizontalSeekBar a_seekBar) {
			}
		});

		host.middleSeekBar.setOnSeekBarChangeListener(new HorizontalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(HorizontalSeekBar a_seekBar, int a_progress, boolean a_fromUser) {
				if (!a_fromUser) return;

				final int newValue = host.clampMiddle(a_progress);
				if (newValue != a_progress) {
					a_seekBar.getOnSeekBarChangeListener().onProgressChanged(a_seekBar, newValue, a_fromUser);
					a_seekBar.setProgress(newValue);
				} else {
					host.setViewMode(2);
					host.setMiddlePos(a_progress);
					markers.setMiddlePos(a_progress);
					host.redraw();
				}
			}
			@Override
			public void onStartTrackingTouch(HorizontalSeekBar a_seekBar) {
				// followPlayback stays true only while the middle bar is being dragged.
				host.setScrollPos(a_seekBar.getProgress());
				host.followPlayback = true;
			}
			@Override
			public void onStopTrackingTouch(HorizontalSeekBar a_seekBar) {
				host.followPlayback = false;
			}
		});

		host.refreshAll();
		return host;
	}

	protected void saveSampleAsync(final Sample a_sample, final String a_path, final int a_mode, final int a_index, final boolean a_loop, final boolean a_enabled) {
		if (!progressDrawer.isShowing()) {
			// Dialog-driven (loop) saves get 100 steps; plain saves are reloaded afterwards and get 200.
			progressDrawer.showDeterminate(a_loop ? 100 : 200);
		}
		final Handler handler = new SaveResultHandler(this);
		// The listener callbacks fire on the background task, not on the thread that called this
		// method.
		BackgroundTasks.run(3, new Runnable() {
			@Override public void run() {
				try {
					StatusListener listener = new StatusListener() {
						@Override public void onStart() { progressDrawer.incrementProgress(1); }
						@Override public void onProgress(int value) { progressDrawer.setProgress(value); }
					};
					SampleLoader.saveSample(a_sample, a_path, listener);
				} catch (Exception e) {
					sendErrorMessage("Unable to save Sample '" + a_path + "'!", e);
				} finally {
					// This runs in finally, so the handler is notified even when the save threw.
					// The dialog or reload step therefore follows a failed save too, after the
					// error message was sent.
					Message message = new Message();
					FolderEntry entry = new FolderEntry();
					entry.label = a_path;
					entry.mode = a_mode;
					entry.index = a_index;
					entry.loop = a_loop;
					entry.enabled = a_enabled;
					message.obj = entry;
					handler.sendMessage(message);
				}
			}
		});
	}

	protected void checkStoragePermission(final boolean a_overwrite) {
		if (IsolatedStorageUtils.shouldShowSaveIsolatedConfirm(activity)) {
			IsolatedStorageUtils.showSaveDialog(activity, 19, new ConfirmCallback() {
				@Override
				public void onConfirm() {
					exportFile(a_overwrite);
				}
			});
		} else {
			exportFile(a_overwrite);
		}
	}

	protected void checkFeatureAndStart() {
		Resources resources = getResources();
		if (!DeviceFeatures.hasMicrophone(activity)) {
			new ExtendedAlertBuilder(activity)
				.setTitle(resources.getString(StringIds.ef))
				.setMessage(resources.getString(StringIds.df))
				.setPositiveButton(resources.getString(StringIds.s6), DialogUtils.okListener)
				.show();
			return;
		}
		// API 23 is the first level with runtime permission requests.
		if (Build.VERSION.SDK_INT >= 23) {
			showProgressOverlay();
		} else {
			showControlDialog();
			armRecorder();
		}
	}

	/**
	 * Once the microphone may be used, its input opens and the bound record row is armed: its next
	 * record or play tap captures. A stop, or the end of a saved capture, closes the input again
	 * (scheduleCallback).
	 */
	void armRecorder() {
		try {
			if (!PlaybackSession.currentEngine.isOpen()) {
				PlaybackSession.currentEngine.isActive();
			}
			if (cachedSession != null) {
				cachedSession.forceOn();
			}
		} catch (Exception e) {
			sendErrorMessage("Unable to open the Mic!", e);
		}
	}

	void bindSampleButtons(View a_view, final int a_padId) {
		BaseCommonScreen.applyFrameBackground(a_view.findViewById(ViewIds.Jj));

		BaseCommonScreen.findButton(a_view, ViewIds.Ca).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String padName = BaseCommonScreen.getPaddedText(a_padId);
				try { controller.showOptionsDialog(a_padId, padName, 3); } catch (NullPointerException e) {}
			}
		});

		BaseCommonScreen.findButton(a_view, ViewIds.Da).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try { controller.showConfirmDialog(a_padId); } catch (NullPointerException e) {}
			}
		});
	}

	protected void saveCurrentSample(Sample a_sample) {
		final WaveformEditor s1e = currentFragment;
		// The directory is created only when the current sample has no stored file yet.
		// currentFragment must be non-null here.
		if (s1e.isProjectFile(s1e.currentSample) == false) {
			AppDirs.deleteNumberedMarkers(activity.getPackageName(), 0);
		}
		String sampleName = s1e.currentSample.name;
		String path = AppDirs.nextUniqueFile(activity.getPackageName(), sampleName);
		// View indices travel as mode and index. With loop false, the result handler reloads the
		// saved file by path instead of closing a dialog.
		saveSampleAsync(a_sample, path, s1e.viewIndex, s1e.lastViewIndex, false, false);
	}

	protected void runWithSampleAccess(final int a_padId, final boolean a_start) {
		if (IsolatedStorageUtils.shouldShowSaveIsolatedConfirm(activity)) {
			// A pad prefix is added to the prompt only when a pad is given. -1 means no pad, and
			// the prefix is then null.
			String text = (a_padId != -1) ? BaseCommonScreen.getPaddedText(a_padId) + ": ": null;
			IsolatedStorageUtils.showSaveDialogWithName(activity, 20, text, new ConfirmCallback() {
				@Override
				public void onConfirm() {
					promptSaveScene(a_padId, a_start);
				}
			});
		} else {
			promptSaveScene(a_padId, a_start);
		}
	}

	/**
	 * Synchronized so that checking and clearing the shared static activeTask happen together.
	 */
	protected synchronized void stopActiveTask() {
		if (activeTask != null) {
			// When another container is showing, the task keeps running and stays referenced.
			if (getActiveContainer() != container) {
				return;
			}
			activeTask.cancel();
			activeTask = null;
		}
	}

	void bindLoadButtons(final View a_view, final int a_padId) {
		BaseCommonScreen.applyFrameBackground(a_view.findViewById(ViewIds.Jj));

		BaseCommonScreen.findButton(a_view, ViewIds.Ca).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String padName = BaseCommonScreen.getPaddedText(a_padId);
				try { controller.showOptionsDialogWithChecks(a_padId, padName, 0, refreshCallback); } catch (NullPointerException e) {}
			}
		});
		BaseCommonScreen.findButton(a_view, ViewIds.Tb).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String padName = BaseCommonScreen.getPaddedText(a_padId);
				try { controller.showOptionsDialogWithChecks(a_padId, padName, 2, refreshCallback); } catch (NullPointerException e) {}
			}
		});
	}

	public void saveSoundSetAsync(final TrackSet set, final String a_filePath, final boolean overWrite) {
		progressDrawer.showIndeterminate();
		releaseResources3();

		BackgroundTasks.run(3, new Runnable() {
			@Override public void run() {
				// If the session lock is not obtained the save is skipped entirely. The finally
				// block that releases the overlay and unlocks runs only after the lock was taken.
				if (tryAcquireLock() == false) return;
				StatusListener listener = new StatusListener() {
					@Override public void onStart() { progressDrawer.incrementProgress(1); }
					@Override public void onProgress(int value) { progressDrawer.setProgress(value); }
				};

				try {
					SampleFileHelper.saveBouncedSet(set, a_filePath, overWrite, listener);
				} catch (Exception e) {
					sendErrorMessage("Unable to save Sound Set '" + a_filePath + "'!", e);
				} finally {
					progressDrawer.dismissDialog();
					unlockSession();
				}
			}
		});
	}

	protected void showSettingsDialog(final int a_padId, final boolean a_ignoreWarning) {
		if (StorageUtils.isStorageReady(activity) == false) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View lView = inflater.inflate(LayoutIds.o1, null);
		BaseCommonScreen.applyFrameBackground(lView.findViewById(ViewIds.Yi));
		BaseCommonScreen.applyFrameBackground(lView.findViewById(ViewIds.oj));
		BaseCommonScreen.applyFrameBackground(lView.findViewById(ViewIds.th));

		TextView textView = (TextView)lView.findViewById(ViewIds.Bu);
		textView.setText(resources.getString(StringIds.k8));
		final FlagSet2 flagSet = new FlagSet2(true);

		final CheckBox effects = (CheckBox)lView.findViewById(ViewIds.Yf);
		effects.setChecked(flagSet.flag1);
		final CheckBox mixer = (CheckBox)lView.findViewById(ViewIds.Pf);
		mixer.setChecked(flagSet.flag2);
		final CheckBox reverb = (CheckBox)lView.findViewById(ViewIds.Tf);
		reverb.setChecked(flagSet.flag4);
		final CheckBox nto = (CheckBox)lView.findViewById(ViewIds.Xf);
		nto.setChecked(flagSet.flag5);
		final CheckBox fx = (CheckBox)lView.findViewById(ViewIds.hg);
		fx.setChecked(flagSet.flag6);
		final CheckBox patterns = (CheckBox)lView.findViewById(ViewIds.jg);
		patterns.setChecked(flagSet.flag7);
		final CheckBox automation = (CheckBox)lView.findViewById(ViewIds.ng);
		automation.setChecked(flagSet.flag8);
		final CheckBox skins = (CheckBox)lView.findViewById(ViewIds.Pe);
		skins.setChecked(flagSet.flag9);
		final CheckBox layout = (CheckBox)lView.findViewById(ViewIds.sf);
		layout.setChecked(flagSet.flag10);
		final CheckBox samples = (CheckBox)lView.findViewById(ViewIds.Rf);
		// The samples box maps to flag3 even though it is listed last. The positive button writes
		// it back to the same flag.
		samples.setChecked(flagSet.flag3);

		lView.findViewById(ViewIds.S).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_view) {
				// Select-all and select-none below change only enabled boxes; disabled boxes keep
				// their state.
				if (effects.isEnabled()) effects.setChecked(true);
				if (mixer.isEnabled()) mixer.setChecked(true);
				if (reverb.isEnabled()) reverb.setChecked(true);
				if (nto.isEnabled()) nto.setChecked(true);
				if (fx.isEnabled()) fx.setChecked(true);
				if (patterns.isEnabled()) patterns.setChecked(true);
				if (automation.isEnabled()) automation.setChecked(true);
				if (skins.isEnabled()) skins.setChecked(true);
				if (layout.isEnabled()) layout.setChecked(true);
				if (samples.isEnabled()) samples.setChecked(true);
			}
		});
		lView.findViewById(ViewIds.S6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_view) {
				if (effects.isEnabled()) effects.setChecked(false);
				if (mixer.isEnabled()) mixer.setChecked(false);
				if (reverb.isEnabled()) reverb.setChecked(false);
				if (nto.isEnabled()) nto.setChecked(false);
				if (fx.isEnabled()) fx.setChecked(false);
				if (patterns.isEnabled()) patterns.setChecked(false);
				if (automation.isEnabled()) automation.setChecked(false);
				if (skins.isEnabled()) skins.setChecked(false);
				if (layout.isEnabled()) layout.setChecked(false);
				if (samples.isEnabled()) samples.setChecked(false);
			}
		});

		// After the warning is confirmed the dialog reopens with a_ignoreWarning true, so the
		// check is not repeated.
		if (a_ignoreWarning == false && SampleCollector.hasAnyEmbedded(state.instrumentTracks, state.audioTracks)) {
			new ExtendedAlertBuilder(activity)
				.setTitle(resources.getString(StringIds.m1))
				.setMessage(resources.getString(StringIds.l1, "Sound\u00a0Set"))
				.setPositiveButton(resources.getString(StringIds.s6), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showSettingsDialog(a_padId, true);
					}
				})
				.setNegativeButton(resources.getString(StringIds.y0), DialogUtils.cancelListener)
				.show();
			return;
		}

		String padName = (a_padId != -1) ? BaseCommonScreen.getPaddedText(a_padId) + ": " : "";
		new ExtendedAlertBuilder(activity)
			.setTitle(padName + resources.getString(StringIds.i8, SampleFileHelper.getFolderDisplayName(2, a_ignoreWarning), ""))
			.setView(lView)
			.setPositiveButton(resources.getString(StringIds.s6), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					flagSet.flag1 = effects.isChecked();
					flagSet.flag2 = mixer.isChecked();
					flagSet.flag4 = reverb.isChecked();
					flagSet.flag5 = nto.isChecked();
					flagSet.flag6 = fx.isChecked();
					flagSet.flag7 = patterns.isChecked();
					flagSet.flag8 = automation.isChecked();
					flagSet.flag9 = skins.isChecked();
					flagSet.flag10 = layout.isChecked();
					flagSet.flag3 = samples.isChecked();

					// The track set is built only on confirm, so it reflects song state at that
					// moment rather than when the dialog opened.
					TrackSet set = StateApplier.capture(a_padId, state);
					set.settings = flagSet;
					confirmThenRun(set, a_padId, a_ignoreWarning);
				}
			})
			.setNegativeButton(resources.getString(StringIds.y0), DialogUtils.cancelListener)
			.show();
	}

	protected void refreshSampleState() {
		final WaveformEditor s1fragment = currentFragment;
		// Playback is stopped before any reload so the editor does not keep playing stale data.
		if (null != s1fragment) if (s1fragment.isPlaying()) {
			s1fragment.stopPlayback();
		}

		// A reload happens only while global settings or the current playback session is active.
		if (EmulatorCore.isGlobalActive() || PlaybackSession.isActive) {
			applyAndReload(0);
		}
	}

	private static ConfirmCallback audioEngine = null;
    static FaderControl cachedSession;
    /**
     * Bundles are kept per request code while an external picker is open. They are static, so
     * every instance of this screen shares them.
     */
    protected static SparseArray<Bundle> pendingBundles = new SparseArray<>();
	
	/**
	 * Static dialog references are shared by every instance of this class. A non-null value means
	 * that dialog is currently open, and the show methods test it to avoid stacking duplicates.
	 */
	static Dialog activeDialog2 = null;
    static String pendingText = null;
    static boolean pausedFlag = false;
    static Dialog helpDialog = null;
    static String currentTabTag = null;
    String currentName;
    String currentPath;
    Dialog errorDialog = null;

    /**
     * Receives the sample produced by a finished edit operation (or null if
     * the operation failed).
     */
    static class EditResultHandler extends MainHandler {

        /**
         * Weak references let the activity and fragment be collected while a message is queued. If
         * either is gone, the result is dropped.
         */
        private final WeakReference<BaseEditorActivity> activityRef;
        private final WeakReference<WaveformEditor> fragmentRef;

        EditResultHandler(final BaseEditorActivity activity, final WaveformEditor fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            final BaseEditorActivity activity = activityRef.get();
            final WaveformEditor fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                final Sample object = (Sample) msg.obj;
                // A null sample comes from a failed edit or a copy-only operation. The dialogs are
                // closed and the progress drawer is reset.
                if (object == null) {
                    activity.dismissInfoDialog();
                    activity.dismissConfirmDialog();
                    activity.progressDrawer.dismissAndReset();
                }
                else {
                    // An edited existing sample is saved in place. Otherwise the result is saved
                    // as a new sample at the fragment's new-sample path, with its view indexes.
                    if (fragment.hasSource()) {
                        activity.saveCurrentSample(object);
                    }
                    else {
                        activity.saveSampleAsync(object, fragment.getNewSamplePath(), fragment.viewIndex, fragment.lastViewIndex, false, true);
                    }
                }
            }
        }

    }

    void bindSlotButtons(View root, final int slot) {

        View grid = root.findViewById(ViewIds.Jj);
        BaseCommonScreen.applyFrameBackground(grid);

        getResources();

        // Operation codes 0, 2 and 1 and the slot are the same in both branches; only the last
        // flag of applyRange differs.
        if (StorageUtils.isScopedStorageEra) {

            // A plain click runs the full variant of each operation.
            CustomButton prevBankButton = BaseCommonScreen.findButton(root, ViewIds.c4);
            prevBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    applyRange(0, slot, 1, true);
                }
            });

            CustomButton nextBankButton = BaseCommonScreen.findButton(root, ViewIds.sa);
            nextBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    applyRange(2, slot, 1, true);
                }
            });

            CustomButton deleteBankButton = BaseCommonScreen.findButton(root, ViewIds.cc);
            deleteBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    applyRange(1, slot, 1, true);
                }
            });
        } else {

            // A click runs the short variant, a long click the full one.
            View prevBankButton = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.c4, true);
            prevBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    applyRange(0, slot, 1, false);
                }
            });
            prevBankButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    applyRange(0, slot, 1, true);
                    return true;
                }
            });

            View nextBankButton = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.sa, true);
            nextBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    applyRange(2, slot, 1, false);
                }
            });
            nextBankButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    applyRange(2, slot, 1, true);
                    return true;
                }
            });

            View deleteBankButton = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.cc, true);
            deleteBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    applyRange(1, slot, 1, false);
                }
            });
            deleteBankButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    applyRange(1, slot, 1, true);
                    return true;
                }
            });
        }
    }

    /**
     * Saves the pattern and preset data into one file on background queue 3. The cleanup in
     * finally runs only on the path where the lock was acquired.
     */
    public void savePreset(final String fileName, final int index, final EqualizerPanel g3pl, final boolean overwrite) {

        // Write the preset file off the UI thread.
        progressDrawer.showIndeterminate();
        releaseResources3();

        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {

                boolean acquired = tryAcquireLock();
                if (acquired) {
                    try {
                        StatusListener listener = new StatusListener() {
                            @Override
                            public void onStart() {

                                progressDrawer.incrementProgress(1);
                            }

                            @Override
                            public void onProgress(int value) {

                                progressDrawer.setProgress(value);
                            }
                        };

                        g3pl.prepareBuffers();

                        // pattern data
                        SfzState activity = new SfzState();
                        activity.synth = g3pl;
                        // Pattern data comes from the pattern slot and preset data from the preset
                        // slot, so both models must be of the cast types when this runs.
                        activity.chunks = ((MultiTrack) state.auxTrack.currentPattern).tracks;
                        activity.info = copyBuffer(((MultiTrack) state.auxTrack.currentPattern).header);

                        // preset data
                        activity.presetChunks = ((MultiChannelView) state.controlTrack.currentPattern).channels;
                        activity.header = ((MultiChannelView) state.controlTrack.currentPattern).master;

                        SampleFileHelper.savePatternFile(activity, fileName, overwrite, listener);
                        // Reached only if savePatternFile returns without throwing, so a failed
                        // save leaves the current preset unchanged.
                        state.setCurrentPreset(index);

                    } catch (Exception e) {
                        sendErrorMessage("Unable to save Preset '" + fileName + "'!", e);
                    } finally {
                        progressDrawer.dismissDialog();
                        unlockSession();
                    }
                }
            }
        });
    }

    protected void confirmThenRun(final TrackSet soundSet, final int choice, final boolean loadInPattern) {

        // When storage needs confirmation, the rename runs only from the confirm callback;
        // otherwise it runs at once.
        if (IsolatedStorageUtils.shouldShowSaveIsolatedConfirm(activity3)) {
            // With no choice (-1), the confirmation has no prefix text.
            String message = (choice != -1 ? BaseCommonScreen.getPaddedText(choice) + ": " : null);
            IsolatedStorageUtils.showSaveDialogWithName(activity3, 2, message, new ConfirmCallback() {
                @Override
                public void onConfirm() {

                    renameSoundSet(soundSet, choice, loadInPattern);
                }
            });
        } else {
            renameSoundSet(soundSet, choice, loadInPattern);
        }
    }

    void bindLoopTab(View root, final int slot) {

        View grid = root.findViewById(ViewIds.Jj);
        BaseCommonScreen.applyFrameBackground(grid);

        getResources();

        View sampleButton = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.za, true);
        sampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSlotClick(slot, false);
            }
        });
        sampleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                onSlotClick(slot, true);
                return true;
            }
        });

        CustomButton playbackButton = BaseCommonScreen.findButton(root, ViewIds.y2);
        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openSlotMenu(slot);
            }
        });

        View sequenceButton = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.td, true);
        sequenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSequenceClick(slot, false);
            }
        });
        sequenceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                onSequenceClick(slot, true);
                return true;
            }
        });
    }

    protected void loadSavedSample(final String defaultPath, final int mode, final int value) {

        // Apply a saved sample file to a synth track (mode 1) or to the current drum step (mode 2).
        if (mode == 0) {
            // Mode 0 returns before the progress dialog is shown, so nothing needs dismissing.
            return;
        }

        progressDrawer.showDeterminate(100);

        final StatusListener listener = new StatusListener() {
            @Override
            public void onStart() {

                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int value) {

                progressDrawer.setProgress(value);
            }
        };
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {

                try {
                    // Any mode other than 1 or 2 still shows and then dismisses the progress
                    // dialog without loading anything.
                    switch (mode) {
                        case 1:
                            // value indexes state.instrumentTracks in mode 1 and state.audioTracks in mode 2.
                            SynthTrack track = (SynthTrack) state.instrumentTracks[value].currentPattern;
                            PatternGrid view = track.synth;
                            view.prepareBuffers();
                            Annotation sampleInfo = PluginFactory.fromPath(defaultPath);
                            view.setTrackFlagged(sampleInfo, listener);
                            view.refreshTracks();
                            state.markModified();
                            state.refreshTrack(value);
                            break;

                        case 2:
                            PatternEditor s = state;
                            ChannelView2 channel = (ChannelView2) s.audioTracks[value].currentPattern;
                            TrackEditor g4dc = channel.panel;
                            int step = s.selectedIndex2;
                            Frame cachedStep;
                            int currentFrame = s.activeIndex;
                            boolean fromCache = false;
                            // a frame index equal to the step count means a new frame has to be created
                            if (currentFrame == g4dc.blockLists[step].size) {
                                fromCache = true;
                            }

                            if (fromCache) {
                                // createStep has to leave the new frame at index currentFrame,
                                // because the frame is refreshed through items[currentFrame]
                                // below.
                                cachedStep = g4dc.createEntry(step);
                                cachedStep.setPendingCopy(PluginFactory.fromPath(defaultPath), listener);
                                cachedStep.promote();
                            } else {
                                cachedStep = ((Frame[]) g4dc.blockLists[step].items)[currentFrame];
                                cachedStep.setPendingCopy(PluginFactory.fromPath(defaultPath), listener);
                            }
                            g4dc.blockLists[step].items[currentFrame].flush();

                            s.markModified();
                            s.refreshSteps();
                            s.refreshStepView();
                            break;
                    }
                    // System.gc only requests a collection; the runtime may ignore it.
                    System.gc();
                    System.gc();

                } catch (Exception e) {
                    sendErrorMessage("Unable to select saved sample!", e);
                } finally {
                    progressDrawer.dismissDialog();
                }
            }
        });
    }

    protected void confirmThenSetOption(final int choice, final boolean loadInPattern) {

        if (IsolatedStorageUtils.shouldShowSaveIsolatedConfirm(activity3)) {
            // Unlike confirmThenRun, the prefix is built for every choice, -1 included.
            String message = BaseCommonScreen.getLabelText(choice) + ": ";
            IsolatedStorageUtils.showSaveDialogWithName(activity3, 3, message, new ConfirmCallback() {
                @Override
                public void onConfirm() {

                    renamePreset(choice, loadInPattern);
                }
            });
        } else {
            renamePreset(choice, loadInPattern);
        }
    }

    void bindSetupTab(View tab, final int slot) {

        View grid = tab.findViewById(ViewIds.Jj);
        BaseCommonScreen.applyFrameBackground(grid);

        CustomButton soundsButton = BaseCommonScreen.findButton(tab, ViewIds.za);
        soundsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SampleFileHelper.enabled is read at click time, not when the tab is bound.
                runWithSampleAccess(slot, SampleFileHelper.enabled);
            }
        });

        CustomButton presetButton = BaseCommonScreen.findButton(tab, ViewIds.td);
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showSettingsDialog(slot, SampleFileHelper.enabled);
            }
        });
    }

    public void setCompletionCallback(ConfirmCallback callback) {

        // Kept in a static field, so the callback is shared by all instances and stays referenced
        // after this activity ends, until it is replaced.
        audioEngine = callback;
    }

    /**
     * Opens with no requested tab, so the last remembered tab, or the first one, is shown.
     */
    void showTabDialog(int index) {

        showTabbedDialog(index, null);
    }

    /**
     * Closes the current editor session before dropping the static reference to it. When none is
     * open, only the references are cleared.
     */
    public void releaseDialogs() {

        cachedSession = null;
        if (currentFragment != null) {
            currentFragment.close();
        }
        currentFragment = null;
        state.releaseSession();
    }

    void bindDefaultSceneButtons(View tab, final int slot) {

        View grid = tab.findViewById(ViewIds.Jj);
        BaseCommonScreen.applyFrameBackground(grid);

        final Resources res = getResources();

        final CustomToggleButton defaultsDisplay = BaseCommonScreen.findToggle(tab, ViewIds.c1);
        final Drawable defaultsDisplayOn = TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
        final Drawable defaultsDisplayOnSel = TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);

        defaultsDisplay.setLongClickable(true);

        final CustomToggleButton defaultsActiveScene = BaseCommonScreen.findToggle(tab, ViewIds.d1);
        final Drawable defaultsActiveSceneOn = TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
        final Drawable defaultsActiveSceneOnSel = TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);

        defaultsActiveScene.setLongClickable(true);

        // A long click stores the button's mode as the default.
        defaultsDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPadTapped(slot, false, false, v);
                dismissMidiDialog();
            }
        });
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long click on this button stores false as the default; the other button stores
                // true under the same key.
                MidiSetup.synthEnabled = false;
                Prefs.Reader.Writer prefsEditor = Prefs.getDefaultPrefs(activity3).edit();
                prefsEditor.putBoolean("defaultChngSceneAtEndOfQuantum", MidiSetup.synthEnabled);
                prefsEditor.apply();
                Toast.makeText(activity3, res.getString(StringIds.z3,
                        res.getString(StringIds.v3)), Toast.LENGTH_LONG).show();
                // Both buttons are refreshed, since one long click changes the stored default that
                // both depend on.
                updateButtonBackgrounds(defaultsDisplay, defaultsDisplayOn, defaultsDisplayOnSel,
                        defaultsActiveScene, defaultsActiveSceneOn, defaultsActiveSceneOnSel);
                return true;
            }
        };
        defaultsDisplay.setOnLongClickListener(listener);
        defaultsActiveScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPadTapped(slot, true, false, v);
                dismissMidiDialog();
            }
        });
        defaultsActiveScene.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                MidiSetup.synthEnabled = true;
                Prefs.Reader.Writer prefsEditor = Prefs.getDefaultPrefs(activity3).edit();
                prefsEditor.putBoolean("defaultChngSceneAtEndOfQuantum", MidiSetup.synthEnabled);
                prefsEditor.apply();
                Toast.makeText(activity3, res.getString(StringIds.z3,
                        res.getString(StringIds.w3)), Toast.LENGTH_LONG).show();
                updateButtonBackgrounds(defaultsDisplay, defaultsDisplayOn, defaultsDisplayOnSel,
                        defaultsActiveScene, defaultsActiveSceneOn, defaultsActiveSceneOnSel);
                return true;
            }
        });
        // Sets the initial look from the current default before any click.
        updateButtonBackgrounds(defaultsDisplay, defaultsDisplayOn, defaultsDisplayOnSel,
                defaultsActiveScene, defaultsActiveSceneOn, defaultsActiveSceneOnSel);
    }

    void updateSampleName(int value, boolean z) {

        // Only a change of the flag has any effect. Turning it on captures the sample path of
        // track value, or null for an internal sample. Turning it off leaves pendingText as it
        // was.
        if (z != pausedFlag) {
            if (z) {
                Annotation sampleInfo = ((SynthTrack) state.instrumentTracks[value].currentPattern).synth.track;
                String fileName = sampleInfo.name;
                String label = sampleInfo.path;
                pendingText = (PluginFactory.isInternal(fileName) ? null : label);
            }
            pausedFlag = z;
        }
    }

    void showTabbedDialog(final int index, final String selectedTag) {

        // helpDialog is static, so only one of these dialogs can be open across all editor
        // instances. The dismiss listener below clears it again.
        if (helpDialog != null) {
            return;
        }
        Resources res = getResources();
        final String tab1 = res.getString(StringIds.Qf);
        final String tab2 = res.getString(StringIds.Gf);
        final String tab3 = res.getString(StringIds.Nf);
        final String tab4 = res.getString(StringIds.sf);
        final String tab5 = res.getString(StringIds.rf);
        final String tab6 = res.getString(StringIds.import_label);

        View root = LayoutInflater.from(activity3).inflate(LayoutIds.M0, null);

        final View page1 = root.findViewById(ViewIds.zs);
        final View page2 = root.findViewById(ViewIds.ps);
        final View page3 = root.findViewById(ViewIds.ws);
        final View page4 = root.findViewById(ViewIds.cs);
        final View page5 = root.findViewById(ViewIds.bs);
        final View page6 = root.findViewById(ViewIds.ns);

        // Tab pages are bound on first selection; the first change is the initial one and is not remembered.
        CustomTabHost tabHost = (CustomTabHost) root.findViewById(android.R.id.tabhost);
        final CustomTabHost tabHostRef = tabHost;
        CustomTabHost.TabChangeListener listener = new CustomTabHost.TabChangeListener() {
            private boolean initialized = false;
            private Set<String> seenTabs = new HashSet<>();

            @Override
            public void onTabSelected(String tag) {
                // The first selection comes from opening the dialog and is not remembered. Later
                // changes are remembered only when the caller asked for no tab, so a forced tag
                // never replaces the remembered one.
                if (initialized) {
                    if (selectedTag == null) {
                        currentTabTag = tag;
                    }
                } else {
                    initialized = true;
                }
                // Each page is bound at most once per dialog. The set lives in this listener, so
                // reopening the dialog binds the fresh views again.
                if (!seenTabs.contains(tag)) {
                    seenTabs.add(tag);
                    // Tags are matched against the tab title strings, so the six titles have to
                    // differ; with a duplicate, only the first matching page would be bound.
                    if (tab1.equals(tag)) {
                        bindDefaultSceneButtons(page1, index);
                    } else if (tab2.equals(tag)) {
                        bindLoopTab(page2, index);
                    } else if (tab3.equals(tag)) {
                        bindSetupTab(page3, index);
                    } else if (tab4.equals(tag)) {
                        bindLoadButtons(page4, index);
                    } else if (tab5.equals(tag)) {
                        bindSampleButtons(page5, index);
                    } else if (tab6.equals(tag)) {
                        bindSlotButtons(page6, index);
                    }
                }
            }
        };
        // The listener is installed before onShow adds the tabs, so it also sees the tab selected
        // there.
        tabHost.setOnTabChangedAdapter(listener);

        ExtendedAlertBuilder builder = new ExtendedAlertBuilder(activity3);
        Dialog dialog = builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                tabHostRef.initTabs();
                tabHostRef.addContentTab(ViewIds.zs, tab1, BaseCommonScreen.getPaddedText(index));
                tabHostRef.addContentTab(ViewIds.ps, tab2, tab2);
                tabHostRef.addContentTab(ViewIds.ws, tab3, tab3);
                tabHostRef.addContentTab(ViewIds.cs, tab4, tab4);
                tabHostRef.addContentTab(ViewIds.bs, tab5, tab5);
                tabHostRef.addContentTab(ViewIds.ns, tab6, tab6);

                // Open the requested tab, else the last remembered one.
                if (selectedTag != null) {
                    tabHostRef.setCurrentTabHostTabByTag(selectedTag);
                } else if (currentTabTag == null) {
                    tabHostRef.setCurrentTabHostTab(0);
                } else {
                    tabHostRef.setCurrentTabHostTabByTag(currentTabTag);
                }
            }
        }).setView(root).create();
        helpDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                helpDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Always checks with the plain pattern, never with per-track names.
     */
    protected boolean matchesNamePattern(boolean multi, boolean group, String pattern, String indices, int index, int[] filter1, int[] filter2) {

        return matchesPattern(multi, group, pattern, indices, index, filter1, filter2, false);
    }

    void showOptionsDialog() {

        // A second call is ignored while the dialog is open. The dismiss listener clears
        // infoDialog again.
        if (infoDialog != null) {
            return;
        }
        Resources res = getResources();
        View root = LayoutInflater.from(activity3).inflate(LayoutIds.N0, null);
        View grid = root.findViewById(ViewIds.Jj);
        BaseCommonScreen.applyFrameBackground(grid);

        // currentFragment has to be set before this dialog opens, because its state decides which
        // actions are enabled.
        final WaveformEditor session = currentFragment;
        boolean hasTrack = session.hasSource();
        boolean hasBeat = session.hasBeats();
        boolean hasPreset = session.hasPreset();

        // Enable only the actions that can run against the active editor session.
        CustomButton replaceAllButton;
        if (hasTrack && !hasPreset) {
            replaceAllButton = BaseCommonScreen.findButton(root, ViewIds.x1);
        } else {
            replaceAllButton = BaseCommonScreen.findDisabledButton(root, ViewIds.x1);
        }
        replaceAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(0);
            }
        });
        CustomButton repetitionsButton;
        if (hasTrack) {
            repetitionsButton = BaseCommonScreen.findButton(root, ViewIds.s1);
        } else {
            repetitionsButton = BaseCommonScreen.findDisabledButton(root, ViewIds.s1);
        }
        repetitionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(1);
            }
        });
        CustomButton emphButton;
        if (hasBeat) {
            emphButton = BaseCommonScreen.findButton(root, ViewIds.l8);
        } else {
            emphButton = BaseCommonScreen.findDisabledButton(root, ViewIds.l8);
        }
        emphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(2);
            }
        });
        CustomButton ghostButton;
        // Ghost, double time and triple time need both a source and beats.
        if (hasTrack && hasBeat) {
            ghostButton = BaseCommonScreen.findButton(root, ViewIds.n8);
        } else {
            ghostButton = BaseCommonScreen.findDisabledButton(root, ViewIds.n8);
        }
        ghostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applyEdit(3);
            }
        });
        CustomButton doubleTimeButton;
        if (hasTrack && hasBeat) {
            doubleTimeButton = BaseCommonScreen.findButton(root, ViewIds.o8);
        } else {
            doubleTimeButton = BaseCommonScreen.findDisabledButton(root, ViewIds.o8);
        }
        doubleTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(4);
            }
        });
        CustomButton tripleTimeButton;
        if (hasTrack && hasBeat) {
            tripleTimeButton = BaseCommonScreen.findButton(root, ViewIds.p8);
        } else {
            tripleTimeButton = BaseCommonScreen.findDisabledButton(root, ViewIds.p8);
        }
        tripleTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applyEdit(5);
            }
        });
        CustomButton zoomInButton;
        if (hasTrack && !hasPreset) {
            zoomInButton = BaseCommonScreen.findButton(root, ViewIds.w1);
        } else {
            zoomInButton = BaseCommonScreen.findDisabledButton(root, ViewIds.w1);
        }
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(6);
            }
        });
        CustomButton zoomOutButton;
        if (hasTrack && !hasPreset) {
            zoomOutButton = BaseCommonScreen.findButton(root, ViewIds.y1);
        } else {
            zoomOutButton = BaseCommonScreen.findDisabledButton(root, ViewIds.y1);
        }
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(7);
            }
        });
        CustomButton scrollStepButton;
        if (hasTrack && !hasPreset) {
            scrollStepButton = BaseCommonScreen.findButton(root, ViewIds.hb);
        } else {
            scrollStepButton = BaseCommonScreen.findDisabledButton(root, ViewIds.hb);
        }
        // The caption is filled in once, so a change to scrollStep while the dialog is open is not
        // shown.
        String caption = res.getString(StringIds.s4, Integer.valueOf(WaveformEditor.scrollStep));
        scrollStepButton.setText(caption);
        scrollStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(8);
            }
        });
        CustomButton snapSpacingButton;
        if (hasTrack && !hasPreset) {
            snapSpacingButton = BaseCommonScreen.findButton(root, ViewIds.ib);
        } else {
            snapSpacingButton = BaseCommonScreen.findDisabledButton(root, ViewIds.ib);
        }
        caption = res.getString(StringIds.s4, Integer.valueOf(WaveformEditor.minSpacing));
        snapSpacingButton.setText(caption);
        snapSpacingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(9);
            }
        });
        CustomButton tempoDialogButton;
        if (hasTrack && !hasPreset) {
            tempoDialogButton = BaseCommonScreen.findButton(root, ViewIds.y6);
        } else {
            tempoDialogButton = BaseCommonScreen.findDisabledButton(root, ViewIds.y6);
        }
        tempoDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(10);
            }
        });
        CustomButton tempoCleanupButton;
        // Tempo cleanup also needs tempo data in the session.
        if (hasTrack && session.hasTempo()) {
            tempoCleanupButton = BaseCommonScreen.findButton(root, ViewIds.Ub);
        } else {
            tempoCleanupButton = BaseCommonScreen.findDisabledButton(root, ViewIds.Ub);
        }
        tempoCleanupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyEdit(11);
            }
        });

        ExtendedAlertBuilder builder = new ExtendedAlertBuilder(activity3);
        Dialog dialog = builder.setView(root).create();
        infoDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                infoDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Reports whether a target file already exists. In multi mode, one file per track in filter1
     * and one per channel in filter2 is checked, each with its own suffix, and the search stops at
     * the first hit; empty filters give false. Otherwise a single file is checked, with a group
     * suffix built from both filters when group is set.
     */
    protected boolean matchesPattern(boolean multi, boolean group, String pattern, String indices, int index, int[] filter1, int[] filter2, boolean useTrackName) {

        String extension = SampleFileHelper.getFolderExtension(index);
        boolean exists = false;

        if (multi) {
            for (int i = 0; i < filter1.length; i++) {
                String prefix;
                if (useTrackName) {
                    // With useTrackName, each file name is resolved from the pattern and that
                    // track. Otherwise all names share the pattern and differ only by suffix.
                    prefix = SampleFileHelper.joinPath(indices, PatternEditor.resolveName(pattern, state.instrumentTracks[filter1[i]]));
                } else {
                    prefix = SampleFileHelper.joinPath(indices, pattern);
                }
                prefix += EmulatorCore.formatTrackIndex(filter1[i]) + extension;
                exists = SampleFileHelper.fileExists(prefix);
                if (exists) {
                    return exists;
                }
            }

            for (int i = 0; i < filter2.length; i++) {
                String prefix;
                if (useTrackName) {
                    prefix = SampleFileHelper.joinPath(indices, PatternEditor.resolveName(pattern, state.audioTracks[filter2[i]]));
                } else {
                    prefix = SampleFileHelper.joinPath(indices, pattern);
                }
                prefix += EmulatorCore.formatVtIndex(filter2[i]) + extension;
                exists = SampleFileHelper.fileExists(prefix);
                if (exists) {
                    break;
                }
            }
        } else {
            String prefix = SampleFileHelper.joinPath(indices, pattern);
            if (group) {
                prefix += EmulatorCore.formatTrackKey(filter2, filter1) + extension;
            } else {
                prefix += extension;
            }
            exists = SampleFileHelper.fileExists(prefix);
        }
        return exists;
    }

    void setMode4(boolean forward) {

        // Opens the slot dialog for the fixed id 4, as setMode22 does for 22. The last argument is
        // always false here.
        showSlotDialog(4, forward, false);
    }

    void setMode22(boolean bypass) {

        showSlotDialog(22, bypass, false);
    }

    static int centsOffset = 0;
    static Dialog errorDialog2 = null;
    static String lastFileName = null;
    static String lastEnteredName = null;
    static boolean dialogShowing = false;
    String sessionName;

    static class PendingSelection {
        Sample patch;
        Annotation sampleInfo;
    }

    /**
     * Holds the activity weakly, so a queued result does not keep a finished activity alive.
     * Results arriving after the activity is gone are dropped, and any message whose obj is not a
     * MidiTrack is ignored.
     */
    static class MidiLoadHandler extends MainHandler {

        private final WeakReference<BaseEditorActivity> activityRef;

        MidiLoadHandler(BaseEditorActivity activity) {
            this.activityRef = new WeakReference<BaseEditorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseEditorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Object obj = msg.obj;
            if (obj instanceof MidiTrack) {
                activity.showItemList((MidiTrack) obj);
            }
        }

    }

    /**
     * Adapter for one slider-backed parameter. count() is used as the lower bound and getMaximum()
     * as the upper bound. findIndex and setFromProgress convert between a value and a bar position
     * out of `max` steps.
     */
    static interface ParamSlider {
        int count();
        int findIndex(int value, int max);
        void setFromProgress(int progress, int max);
        void select(int value);
        String formatValue(int value);
        int getMaximum();
        int getValue();
    }

    void confirmReset() {
        Resources res = getResources();
        final String folderLabel = SampleFileHelper.getFolderDisplayName(19);
        String title = res.getString(StringIds.confirmTitleFormat, res.getString(StringIds.reloadActionLabel), "") + "?";
        String message;

        // A modified state adds a line to the title (unsaved changes stay) and switches to the
        // alternate message.
        if (state.isModified()) {
            message = res.getString(StringIds.reloadMessageAlt, folderLabel);
            title += "\n" + res.getString(StringIds.reloadKeepsChanges);
        } else {
            message = res.getString(StringIds.reloadMessage, folderLabel);
        }

        new ExtendedAlertBuilder(activity3)
                .setTitle(title)
                .setIcon(DrawableIds.alertIcon)
                .setMessage(message)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The progress bar is sized from the reload step count before resources
                        // are released. The listener then advances it once per reported step.
                        progressDrawer.showDeterminate(state.getReloadStepCount());
                        releaseResources3();
                        BackgroundTasks.execute(3, new Runnable() {

                            public void run() {
                                StatusListener listener = new StatusListener() {

                                    public void onStart() {
                                        progressDrawer.incrementProgress(1);
                                    }

                                    public void onProgress(int amount) {
                                        progressDrawer.setProgressValue(amount);
                                    }
                                };
                                // Samples are reset before reloading, and the views are refreshed
                                // before progress is dismissed. Playback is stopped only if
                                // needsRefresh is set afterwards.
                                state.resetSamples();
                                state.reloadSamples(listener);
                                state.refreshAll2();
                                state.updateSampleViews();
                                progressDrawer.dismissDialog();
                                if (state.needsRefresh) {
                                    state.stopPlayback(false, false, false);
                                }
                            }

                        });
                    }

                }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    void showSlotDialog(final int index, final boolean checkFolder, final boolean force) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }

        // Returns without any message when no editor fragment is set.
        if (currentFragment == null) {
            return;
        }

        Resources res = getResources();

        // Confirming re-enters with checkFolder false, so the folder warning is shown at most
        // once, and force is carried through unchanged.
        if (checkFolder && currentFragment.isSampleInFolder()) {
            String folderLabel = SampleFileHelper.getFolderDisplayName(5);
            String title = res.getString(StringIds.loadFolderTitleFormat, folderLabel, "") + "?\n" + res.getString(StringIds.titleWarningSuffix);
            String message = res.getString(StringIds.loadFolderMessage, folderLabel);
            new ExtendedAlertBuilder(activity3)
                    .setTitleWithIcon(title, SkinLoader.getDrawableById(DrawableIds.alertIcon))
                    .setMessage(message)
                    .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            showSlotDialog(index, false, force);
                        }

                    }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener)
                    .show();
            return;
        } else if (force) {
            notifyChange(124, index);
            return;
        }

        final PendingSelection holder = new PendingSelection();
        final AudioChannelController controller = PlaybackSessionBase.secondaryEngine.encoderListener;

        refreshSampleState();
        new FileBrowserDialog(activity3, 1)
                .setMode(index)
                .setRootEntryEnabled(index == 5)
                .setExtraButton(res.getString(StringIds.extraButtonLabel), new View.OnClickListener() {

                    public void onClick(View v) {
                        updateLayout();
                    }

                }).setPreloadCallback(new com.jalvilix.gstompercommon.SampleLoader(this, index, holder, controller))
                .setFileCallback(new FileBrowserDialog.FileCallback() {

                    // The held patch is consumed before the holder is cleared. Accept and cancel
                    // both pause the fader and drop the references, so a closed browser never
                    // keeps a preloaded sample.
                    public void accept(String selection) {
                        dismissProjectDialog();
                        controller.pauseFader();
                        onSampleLoaded(holder.patch, holder.sampleInfo, true);
                        holder.patch = null;
                        holder.sampleInfo = null;
                    }

                })
                .setCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        controller.pauseFader();
                        holder.patch = null;
                        holder.sampleInfo = null;
                    }

                })
                .setBrowseListeners(new View.OnClickListener() {

                    // Previews whatever the holder currently contains, which is null after an
                    // accept or cancel.
                    public void onClick(View v) {
                        controller.play(holder.patch);
                    }

                }, new FileBrowserDialog.PreviewCallback() {

                    public void onPreviewToggled(boolean enabled) {
                        state.setPreviewEnabled(enabled);
                    }

                })
                .show3();
    }

    /**
     * Selection is refused while dialogShowing is set.
     */
    protected boolean canSelect() {
        return !dialogShowing;
    }

    protected void openDocumentPicker() {
        Intent intent = IntentUtils.createTypedIntent("android.intent.action.OPEN_DOCUMENT", "*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.putExtra(
                "android.intent.extra.MIME_TYPES",
                SampleFileHelper.getMimeTypesForFolders(new int[] {19, 20, 1, 0, 6, 7, 2, 3, 17}, true));
        // The initial-location extra is only supplied on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(
                    "android.provider.extra.INITIAL_URI",
                    StorageUtils.getPrimaryStorageUri(getResources().getString(StringIds.defaultStoragePath)));
        }

        // Both static flags are set before the picker opens. The result has to be matched on
        // request code 100.
        BaseCommonScreen.landscapeLayout = true;
        BaseCommonScreen.tabletLayout = true;

        startIntentForResult(intent, 100);
    }

    void showOptionsDialog2() {
        // Guards against stacking options dialogs; the field is cleared in onDismiss.
        if (errorDialog2 != null) {
            return;
        }

        getResources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View layout = inflater.inflate(LayoutIds.optionsDialog, null);
        BaseCommonScreen.applyFrameBackground(layout.findViewById(ViewIds.dialogFrame));

        View button_import_pattern = BaseCommonScreen.findButton(layout, ViewIds.importPatternButton);
        button_import_pattern.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setMode4(true);
            }

        });

        View button_replace_pattern = BaseCommonScreen.findButtonWithLongClick(layout, ViewIds.replacePatternButton, true);
        button_replace_pattern.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showLoadDialog(true, false);
            }

        });
        button_replace_pattern.setOnLongClickListener(new View.OnLongClickListener() {

            // A long press passes force true, which skips the shared-storage confirmation in
            // showLoadDialog.
            public boolean onLongClick(View v) {
                showLoadDialog(true, true);
                return true;
            }

        });

        View button_export_pattern = BaseCommonScreen.findButton(layout, ViewIds.exportPatternButton);
        button_export_pattern.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setMode22(true);
            }

        });

        Dialog dialog = new ExtendedAlertBuilder(activity3).setView(layout).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                errorDialog2 = null;
            }

        });
        errorDialog2 = dialog;
        dialog.show();
    }

    public void loadSample(final Annotation sampleInfo, final int index, final int steps) {
        final TrackEngine engine = ((SynthTrack) state.instrumentTracks[index].currentPattern).synth;
        boolean showStatus = false;

        // Progress is shown only for slot steps 5 when the sample is not already pooled. Otherwise
        // the engine gets a null listener and nothing reports progress.
        if (steps == 5 && !SamplePool.isLoaded(sampleInfo.path)) {
            showStatus = true;
        }

        if (showStatus) {
            progressDrawer.showDeterminate(100);
        }

        final boolean confirmRefresh = showStatus;
        final StatusListener listener = new StatusListener() {

            public void onStart() {
                progressDrawer.incrementProgress(1);
            }

            public void onProgress(int amount) {
                progressDrawer.setProgressValue(amount);
            }
        };

        BackgroundTasks.execute(3, new Runnable() {

            public void run() {
                // onParamChanged and markDirty run only if the load succeeds. A failure is
                // reported through sendErrorMessage, and progress is dismissed either way.
                try {
                    engine.loadTrack(sampleInfo, confirmRefresh ? listener : null);
                    state.onParamChanged(index);
                    state.markDirty();
                } catch (Exception e) {
                    sendErrorMessage("Unable to load Sample '" + sampleInfo.name + "'!", e);
                } finally {
                    progressDrawer.dismissDialog();
                }
            }

        });
    }

    void showLoadDialog(final boolean checkFolder, final boolean force) {
        // force skips the shared-storage confirmation. Both paths end in showSlotDialog for slot
        // 5, the only slot whose browser enables the root entry.
        if (!force && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity3, 1)) {
            IsolatedStorageUtils.showLoadDialog(activity3, 5, 1,
                    new ConfirmCallback() {

                        public void onConfirm() {
                            showSlotDialog(5, checkFolder, force);
                        }

                    });
            return;
        }

        showSlotDialog(5, checkFolder, force);
    }

    public void loadMidiFile(final String path) {
        progressDrawer.showIndeterminate();
        final Handler handler = new MidiLoadHandler(this);
        BackgroundTasks.execute(3, new Runnable() {

            public void run() {
                // When the lock is taken, the task does nothing. unlockSession runs only after a
                // successful acquire, in the finally block.
                if (!BaseEditorActivity.tryAcquireLock()) {
                    return;
                }
                try {
                    MidiSequence seq = MidiFactory.loadSequence(path);
                    MidiTrack song = new MidiTrack(seq, path, false);
                    android.os.Message msg = new android.os.Message();
                    msg.obj = song;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    sendErrorMessage("Unable to load MIDI File '" + path + "'!", e);
                } finally {
                    progressDrawer.dismissDialog();
                    BaseEditorActivity.unlockSession();
                }
            }

        });
    }

    protected void showDefaultTabbedDialog() {
        showTabbedDialog(null);
    }

    protected void showSampleFileDialog(final int pagerIndex, int mode, final ConfirmCallback excludeFolder) {
        PatternEditor panel = state;
        SynthTrack track = (SynthTrack) panel.instrumentTracks[pagerIndex].currentPattern;
        final TrackEngine engine = track.synth;
        int type;
        // The engine is unmuted and the change published before browsing.
        if (engine.muted) {
            engine.muted = false;
            state.onParamChanged(pagerIndex);
        }

        Annotation sample = engine.track;
        String path = sample.path;
        // While pausedFlag is set, the browser starts from pendingText instead of the current
        // sample file.
        String initialPath = BaseEditorActivity.pausedFlag ? BaseEditorActivity.pendingText : path;

        if (initialPath != null && SampleFileHelper.isFileSystemPath(initialPath)) {
            type = 5;
        } else {
            // Internal paths leave the browser with no entry to preselect. The check uses the
            // sample path, not initialPath.
            if (PluginFactory.isInternal(path)) {
                initialPath = null;
            }
            type = 4;
        }

        new FileBrowserDialog(activity3, 0)
                .setMode(type)
                .setFileCallback(new SampleSetLoader(this, excludeFolder, type, engine, pagerIndex))
                .selectNeighbor(initialPath, mode);
    }

    protected void showTabbedDialog(final String tag) {
        // Only one tabbed dialog at a time. The field is set before show and cleared on dismiss.
        if (confirmDialog != null) {
            return;
        }

        Resources res = getResources();
        final String filesTitle = res.getString(StringIds.filesTabTitle);
        final String editTitle = res.getString(StringIds.editTabTitle);
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View layout = inflater.inflate(LayoutIds.tabbedDialog, null);
        final View filesBox = layout.findViewById(ViewIds.filesTab);
        final View editBox = layout.findViewById(ViewIds.editTab);
        CustomTabHost tabs = (CustomTabHost) layout.findViewById(android.R.id.tabhost);

        tabs.setOnTabChangedAdapter(new CustomTabHost.TabChangeListener() {

            private boolean started = false;
            private Set<String> seenTabs = new HashSet<String>();

            // The first selection is not remembered, and later ones are stored in lastFileName
            // only when no explicit tag was requested. That way a caller-forced tab does not
            // replace the user's last choice.
            public void onTabSelected(String id) {
                if (started) {
                    if (tag == null) {
                        lastFileName = id;
                    }
                } else {
                    started = true;
                }
                // Each tab's buttons are bound once, lazily, the first time that tab is selected.
                // Tab ids are the localized titles, so ids compare against those strings.
                if (seenTabs.contains(id)) {
                    return;
                }
                seenTabs.add(id);
                if (filesTitle.equals(id)) {
                    bindFxButtons(filesBox);
                } else if (editTitle.equals(id)) {
                    bindCounterButtons(editBox);
                }
            }

        });

        final CustomTabHost tabs2 = tabs;

        Dialog dialog = new ExtendedAlertBuilder(activity3)
                .setOnShowListener(new DialogInterface.OnShowListener() {

                    public void onShow(DialogInterface dialog) {
                        tabs2.initTabs();
                        tabs2.addContentTab(ViewIds.filesTab, filesTitle, filesTitle);
                        tabs2.addContentTab(ViewIds.editTab, editTitle, editTitle);

                        // Initial tab priority is the explicit tag, then the remembered tab, then
                        // the first tab.
                        if (tag != null) {
                            tabs2.setCurrentTabHostTabByTag(tag);
                        } else if (lastFileName == null) {
                            tabs2.setCurrentTabHostTab(0);
                        } else {
                            tabs2.setCurrentTabHostTabByTag(lastFileName);
                        }
                    }

                })
                .setView(layout)
                .create();

        confirmDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                confirmDialog = null;
            }

        });
        dialog.show();
    }

    protected void showMidiFileDialog(final int pagerIndex, int mode, final ConfirmCallback excludeFolder) {
        PatternEditor panel = state;
        ChannelView2 track = (ChannelView2) panel.audioTracks[pagerIndex].currentPattern;
        Sequencer team = track.panel;
        if (team.muted) {
            team.muted = false;
            panel.refreshPanels(pagerIndex);
        }

        int channelType = 11;

        // Browses from the last chosen path when it is a file-system path; otherwise mode 11 is
        // used.
        if (BaseEditorActivity.lastEnteredName != null && SampleFileHelper.isFileSystemPath(BaseEditorActivity.lastEnteredName)) {
            channelType = 3;
        }

        new FileBrowserDialog(activity3, 0)
                .setMode(channelType)
                .setFileCallback(new FileBrowserDialog.FileCallback() {

                    public void accept(String path) {
                        // A null selection asks for confirmation, and OK calls
                        // excludeFolder.onConfirm, so excludeFolder must be non-null here. A real
                        // path is loaded first and only then remembered for the next browse.
                        if (path == null) {
                            Resources res = activity3.getResources();
                            new ExtendedAlertBuilder(activity3)
                                    .setTitle(res.getString(StringIds.noFileTitle))
                                    .setMessage(res.getString(StringIds.noFileMessage))
                                    .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            excludeFolder.onConfirm();
                                        }

                                    }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
                        } else {
                            loadPreset(path, pagerIndex, false);
                            BaseEditorActivity.lastEnteredName = path;
                        }
                    }

                })
                .selectNeighbor(BaseEditorActivity.lastEnteredName, mode);
    }

    void showSliderDialog(final int index) {
        final Resources res = getResources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View layout = inflater.inflate(LayoutIds.sliderDialog, null);
        BaseCommonScreen.applyFrameBackground(layout.findViewById(ViewIds.dialogFrame));
        FileBrowserDialog.loadPreferences(activity3);

        final TextView valueLabel = (TextView) layout.findViewById(ViewIds.valueLabel);

        ParamSlider slider;
        switch (index) {
            case 27: {
                slider = new ParamSlider() {

                    final TextView label = valueLabel;
                    final int min = 125;
                    final int max = 8000;
                    final int scale = 1000;

                    public int count() {
                        return min;
                    }

                    // Maps a value onto a bar of `total` steps in two linear halves, so the
                    // neutral 1000 always sits at the center. With total 2000, [125, 1000] covers
                    // 0..1000 and [1000, 8000] covers 1000..2000. For example, 4500 gives 1000 +
                    // 1000 * 3500 / 7000 = 1500, and 125 gives 0.
                    public int findIndex(int value, int total) {
                        int center = total / 2;
                        if (value > scale) {
                            return center + (int) ((float) center * (value - scale) / (getMaximum() - scale) + 0.5f);
                        } else if (value < scale) {
                            return center - (int) ((float) center * (scale - value) / (scale - count()) + 0.5f);
                        }
                        return center;
                    }

                    // Inverse of findIndex with integer division, so each step above the center
                    // moves the value by 7 and each step below by 0.875. For example, progress
                    // 1500 gives 1000 + 7000 * 500 / 1000 = 4500. The products stay under
                    // 7,000,000, well inside int range.
                    public void setFromProgress(int progress, int total) {
                        int center = total / 2;
                        if (progress > center) {
                            select((int) (scale + ((getMaximum() - scale) * (progress - center)) / center));
                        } else if (progress < center) {
                            select((int) (scale - ((scale - count()) * (center - progress)) / center));
                        } else {
                            select(scale);
                        }
                    }

                    // Writes the static field on every move, not only when OK is pressed. OK just
                    // hands the derived scale to performEdit.
                    public void select(int value) {
                        WaveformEditor.zoomDenominator = value;
                        label.setText(formatValue(value));
                    }

                    // Shows the value as a percent with one decimal, then its reciprocal as a
                    // percent. For example, 500 gives "50.0" and 200.0 (1 / 0.5 * 1000 = 2000
                    // tenths), and 1000 gives 100.0 and 100.0.
                    public String formatValue(int value) {
                        int percent = value;
                        float rounded = percent / 10.0f;
                        float actual = rounded / 100.0f;
                        int displayValue = (int) (1.0f / actual * 100.0f * 10.0f + 0.5f);
                        float displayRate = displayValue / 10.0f;
                        return res.getString(StringIds.timeScaleFormat, String.valueOf(rounded), String.valueOf(displayRate));
                    }

                    public int getMaximum() {
                        return max;
                    }

                    public int getValue() {
                        return WaveformEditor.zoomDenominator;
                    }

                };
                break;
            }
            case 26: {
                slider = new ParamSlider() {

                    final TextView label = valueLabel;
                    final int min = 125;
                    final int max = 8000;
                    final int scale = 1000;

                    public int count() {
                        return min;
                    }

                    public int findIndex(int value, int total) {
                        int center = total / 2;
                        if (value > scale) {
                            return center + (int) ((float) center * (value - scale) / (getMaximum() - scale) + 0.5f);
                        } else if (value < scale) {
                            return center - (int) ((float) center * (scale - value) / (scale - count()) + 0.5f);
                        }
                        return center;
                    }

                    public void setFromProgress(int progress, int total) {
                        int center = total / 2;
                        if (progress > center) {
                            select((int) (scale + ((getMaximum() - scale) * (progress - center)) / center));
                        } else if (progress < center) {
                            select((int) (scale - ((scale - count()) * (center - progress)) / center));
                        } else {
                            select(scale);
                        }
                    }

                    public void select(int value) {
                        WaveformEditor.zoomNumerator = value;
                        label.setText(formatValue(value));
                    }

                    // Shows the ratio value/1000 as a percent, plus the ratioToSemitones result
                    // rounded to one decimal with an explicit sign. Non-negative results, zero
                    // included, get a leading "+".
                    public String formatValue(int value) {
                        int percent = value;
                        float rounded = percent / 10.0f;
                        float key = PitchUtil.ratioToSemitones(percent / (float) scale);
                        // The offset takes the sign of key because the (int) cast truncates toward
                        // zero. With key -1.26, a fixed +0.5 would give (int)(-12.1) = -12, while
                        // -0.5 gives -13, so rounding is symmetric about zero.
                        float round = key < 0.0f ? -0.5f : 0.5f;
                        int rate = (int) (key * 10.0f + round);
                        float transpose = rate / 10.0f;
                        String note = transpose < 0.0f ? String.valueOf(transpose)
                                : "+" + String.valueOf(transpose);
                        return res.getString(StringIds.pitchScaleFormat, String.valueOf(rounded), note);
                    }

                    public int getMaximum() {
                        return max;
                    }

                    public int getValue() {
                        return WaveformEditor.zoomNumerator;
                    }

                };
                break;
            }
            // Other indices build no dialog at all.
            default:
                return;
        }

        final ParamSlider javaStyle = slider;
        int value = javaStyle.getValue();
        valueLabel.setText(javaStyle.formatValue(value));
        final SeekBar bar = (SeekBar) layout.findViewById(ViewIds.valueSeekBar);
        bar.setMax(2000);
        bar.setProgress(javaStyle.findIndex(value, 2000));

        bar.setOnSeekBarChangeListener(new SeekBarListener() {

            // setProgress calls made by the buttons arrive here with fromUser false and are
            // ignored. Otherwise setFromProgress would snap an exact button value onto the coarser
            // bar grid, which above the center has 7 units per step.
            public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
                if (fromUser) {
                    javaStyle.setFromProgress(position, 2000);
                }
            }
        });

        View decrementLargeButton = layout.findViewById(ViewIds.decrementLargeButton);
        decrementLargeButton.setOnClickListener(new View.OnClickListener() {

            // Each button steps by 10 or 1 and clamps to [count(), getMaximum()], here [125,
            // 8000]. It writes the value through select first, then moves the bar to match.
            public void onClick(View view) {
                int dec = javaStyle.getValue() - 10;
                if (dec < javaStyle.count()) {
                    dec = javaStyle.count();
                }
                javaStyle.select(dec);
                bar.setProgress(javaStyle.findIndex(dec, 2000));
            }

        });

        View decrementSmallButton = layout.findViewById(ViewIds.decrementSmallButton);
        decrementSmallButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                int dec = javaStyle.getValue() - 1;
                if (dec < javaStyle.count()) {
                    dec = javaStyle.count();
                }
                javaStyle.select(dec);
                bar.setProgress(javaStyle.findIndex(dec, 2000));
            }

        });

        View incrementLargeButton = layout.findViewById(ViewIds.incrementLargeButton);
        incrementLargeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                int inc = javaStyle.getValue() + 10;
                if (inc > javaStyle.getMaximum()) {
                    inc = javaStyle.getMaximum();
                }
                javaStyle.select(inc);
                bar.setProgress(javaStyle.findIndex(inc, 2000));
            }

        });

        View incrementSmallButton = layout.findViewById(ViewIds.incrementSmallButton);
        incrementSmallButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                int inc = javaStyle.getValue() + 1;
                if (inc > javaStyle.getMaximum()) {
                    inc = javaStyle.getMaximum();
                }
                javaStyle.select(inc);
                bar.setProgress(javaStyle.findIndex(inc, 2000));
            }

        });

        Dialog dialog = new ExtendedAlertBuilder(activity3)
                .setView(layout)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {

                    // Only 27 and 26 produce a value; any other index leaves without calling
                    // performEdit.
                    public void onClick(DialogInterface dialog, int which) {
                        float value;
                        switch (index) {
                            case 27:
                                value = WaveformEditor.getTimeScale();
                                break;
                            case 26:
                                value = WaveformEditor.getInverseTimeScale();
                                break;
                            default:
                                return;
                        }
                        performEdit(index, value);
                    }

                }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener)
                .show();
        dialog.show();
    }

    protected void sendFileMessages(final String filename, String path, boolean multi,
                                    int[] mainVoiceIndices, int[] audioEngineIndices) {
        // Same as the detailed call, with each file named from the given filename rather than per
        // slot.
        sendFileMessagesDetailed(filename, path, multi, mainVoiceIndices,
                audioEngineIndices, false);
    }

    public void exportSampleFile(final String filename, int format, int page, int mode) {
        importPattern(filename, format, page, mode, null);
    }

    protected void sendFileMessagesDetailed(final String filename, String path, boolean multi,
                                            int[] mainVoiceIndices, int[] audioEngineIndices, boolean ignoreId) {
        String extension = SampleFileHelper.getFolderExtension(8);
        // Any RuntimeException ends the whole pass silently, and the remaining paths get no
        // scanner.
        try {
            // A MediaScanClient is connected for every file path built. Track slots get
            // formatTrackIndex suffixes and channel slots get formatVtIndex suffixes, and both
            // index arrays must be non-null when multi is true.
            if (multi) {
                int i;
                for (i = 0; i < mainVoiceIndices.length; i++) {
                    String baseName;
                    // With ignoreId, each file name is derived per slot through applyTrackIndex.
                    // Otherwise all files share the given name plus the index suffix.
                    if (ignoreId) {
                        String name = PatternEditor.resolveName(filename, state.instrumentTracks[mainVoiceIndices[i]]);
                        baseName = SampleFileHelper.joinPath(path, name);
                    } else {
                        baseName = SampleFileHelper.joinPath(path, filename);
                    }
                    baseName += EmulatorCore.formatTrackIndex(mainVoiceIndices[i]);
                    String fullPath = baseName + extension;
                    MediaScanClient scanner = new MediaScanClient(activity3, fullPath);
                    scanner.connect();
                }
                for (i = 0; i < audioEngineIndices.length; i++) {
                    String baseName;
                    if (ignoreId) {
                        String name = PatternEditor.resolveName(filename, state.audioTracks[audioEngineIndices[i]]);
                        baseName = SampleFileHelper.joinPath(path, name);
                    } else {
                        baseName = SampleFileHelper.joinPath(path, filename);
                    }
                    baseName += EmulatorCore.formatVtIndex(audioEngineIndices[i]);
                    String fullPath = baseName + extension;
                    MediaScanClient scanner = new MediaScanClient(activity3, fullPath);
                    scanner.connect();
                }
            } else {
                String fullPath = SampleFileHelper.joinPath(path, filename) + extension;
                MediaScanClient scanner = new MediaScanClient(activity3, fullPath);
                scanner.connect();
            }
        } catch (RuntimeException e) {
        }
    }

	private static boolean lockFlag;
	private static boolean busyFlag;
	private static ConfirmCallback pendingConfirmCallback;
	static String lastPatternName = null;
	static int selectedIndex = -1;
	Dialog auxiliaryDialog = null;

	/**
	 * Holds the activity weakly so a queued message does not keep it alive. If the activity is
	 * gone, the message is dropped, and objects other than TrackSet are ignored.
	 */
	static class PatternMessageHandler extends MainHandler {
		private final WeakReference<BaseEditorActivity> activityRef;

		PatternMessageHandler(BaseEditorActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			BaseEditorActivity activity = activityRef.get();
			if (activity != null) {
				Object obj = message.obj;
				if (obj instanceof TrackSet) {
					activity.showSoundSetOptions((TrackSet) obj, message.arg1);
				}
			}
		}
	}

	/**
	 * targetMode 0 imports the whole song, 1 imports into the selected scene only, and 2 hands the
	 * result to the UI for a direct load. `kind` picks which of the three load paths runs.
	 */
	public void importPattern(final String path, final int kind, final int slotIndex, final int targetMode, final ConfirmCallback callback) {
		final boolean importWholeSong = (targetMode == 0);
		final boolean importSceneOnly = (targetMode == 1);
		final boolean loadDirect = (targetMode == 2);
		int totalSteps;
		if (importWholeSong) {
			// A whole-song import reports progress over three passes of every track's length.
			// Other modes report two passes over the track count.
			totalSteps = state.getTrackCountTimesLength() + state.getTrackCountTimesLength() + state
					.getTrackCountTimesLength();
		} else {
			totalSteps = state.getTrackCount() + state.getTrackCount();
		}

		progressDrawer.showDeterminate(totalSteps);

		// Only a non-song import aimed at a slot inside the valid range resets that slot. Every
		// other case releases resources first.
		if (!importWholeSong && (slotIndex >= 0) && (slotIndex < EmulatorCore.threshold)) {
			resetAndSelect(slotIndex);
		} else {
			releaseResources3();
		}

		System.gc();
		final Handler handler = new PatternMessageHandler(this);
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				// If another import holds the lock, this task ends here. Neither the finally block
				// nor the progress hide is reached.
				if (!tryAcquireLock()) {
					return;
				}

				// The song as the import finds it, which a failed import puts back.
				SynthState song = null;
				try {
					StatusListener progressListener = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.incrementProgress(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};

					if (importWholeSong || importSceneOnly) {
						song = new SynthState();
						song.save(state);
						// the tracks' own arrays, which the import installs its patterns into
						for (SynthState.Slot slot : slotsOf(song)) {
							slot.parts = slot.parts.clone();
						}
					}

					TrackSet soundSet;
					switch (kind) {
						case 2:
							soundSet = resolveTrackSet(path, kind, progressListener);

							// A direct load leaves the song state untouched. It hands the sound
							// set and target slot to the handler, so showSoundSetOptions runs
							// outside this background task.
							if (loadDirect) {
								FlagSet2 settings = new FlagSet2();
								settings.flag1 = true;
								settings.flag2 = true;
								settings.flag4 = true;
								settings.flag5 = true;
								// Unlike the kind 0 direct load, flags 6 to 8 are cleared here.
								settings.flag6 = false;
								settings.flag7 = false;
								settings.flag8 = false;
								settings.flag9 = true;
								settings.flag10 = true;
								soundSet.settings = settings;
								soundSet.album = null;
								soundSet.genre = null;
								Message msg = new Message();
								msg.obj = soundSet;
								msg.arg1 = slotIndex;
								handler.sendMessage(msg);
							} else {
								// The paused state is flushed before reset or apply, so the import
								// does not mix with pending edits.
								state.flushIfPaused();

								if (importWholeSong) {
									state.prepareForLoad();
									state.setProgressListener(progressListener);
								}

								soundSet.configureFirstMidi();

								Arrangement proj = new Arrangement();
								proj.initWithTrack(soundSet);
								proj.title = soundSet.title;

								if (importWholeSong) {
									SynthState projCopy = ProjectFileIo.convert(proj, true, progressListener);

									if (projCopy.name != null) {
										// The label is the project folder path joined with the
										// name and that folder's extension.
										projCopy.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), projCopy.name + SampleFileHelper.getFolderExtension(19));
									}

									projCopy.apply(state, progressListener);
								} else if (importSceneOnly) {
									int sharedIndex = state.getSharedIndex();
									// A scene-only import needs one selected scene. -1 aborts
									// through the RuntimeException catch below, which reports the
									// path and still unlocks.
									if (sharedIndex == -1) {
										throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
									}
									ProjectFileIo.convert(proj, false, progressListener).applyAt(state, sharedIndex, progressListener);
								}

								// The callback runs after the imported data is applied but before
								// the reload, so it sees the new state before any redraw.
								if (callback != null) {
									callback.onConfirm();
								}

								// A whole-song import reloads everything and clears the track
								// task. A scene import only reloads the pattern and marks a
								// redraw.
								if (importWholeSong) {
									state.reloadAll();
									state.clearTracksTask();
								} else if (importSceneOnly) {
									state.reloadPattern();
									state.markRedraw();
								}
							}
							break;
						// Kind 1 has no direct-load branch. It always goes through the
						// flush-and-apply path, even when targetMode is 2.
						case 1:
							soundSet = resolveTrackSet(path, kind, progressListener);

							state.flushIfPaused();

							if (importWholeSong) {
								state.prepareForLoad();
								state.setProgressListener(progressListener);
							}

							soundSet.configureFirst();

							Arrangement proj = new Arrangement();
							proj.initWithTrack(soundSet);
							proj.title = soundSet.title;

							if (importWholeSong) {
								SynthState projCopy = ProjectFileIo.convert(proj, true, progressListener);

								if (projCopy.name != null) {
									projCopy.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), projCopy.name + SampleFileHelper.getFolderExtension(19));
								}

								projCopy.apply(state, progressListener);
							} else if (importSceneOnly) {
								int sharedIndex = state.getSharedIndex();
								if (sharedIndex == -1) {
									throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
								}
								ProjectFileIo.convert(proj, false, progressListener).applyAt(state, sharedIndex, progressListener);
							}

							if (callback != null) {
								callback.onConfirm();
							}

							if (importWholeSong) {
								state.reloadAll();
								state.clearTracksTask();
							} else if (importSceneOnly) {
								state.reloadPattern();
								state.markRedraw();
							}
							break;
						case 0:
							soundSet = resolveTrackSet(path, kind, progressListener);

							if (loadDirect) {
								FlagSet2 settings = new FlagSet2();
								settings.flag1 = true;
								settings.flag2 = true;
								settings.flag4 = true;
								settings.flag5 = true;
								settings.flag6 = true;
								settings.flag7 = true;
								settings.flag8 = true;
								settings.flag9 = true;
								settings.flag10 = true;
								soundSet.settings = settings;
								soundSet.album = null;
								soundSet.genre = null;
								Message msg = new Message();
								msg.obj = soundSet;
								msg.arg1 = slotIndex;
								handler.sendMessage(msg);
							} else {
								state.flushIfPaused();

								if (importWholeSong) {
									state.prepareForLoad();
									state.setProgressListener(progressListener);
								}

								Arrangement projArrangement = new Arrangement();
								projArrangement.initWithTrack(soundSet);
								projArrangement.title = soundSet.title;

								if (importWholeSong) {
									SynthState projCopy = ProjectFileIo.convert(projArrangement, true, progressListener);

									if (projCopy.name != null) {
										projCopy.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), projCopy.name + SampleFileHelper.getFolderExtension(19));
									}

									projCopy.apply(state, progressListener);
								} else if (importSceneOnly) {
									int sharedIndex = state.getSharedIndex();
									if (sharedIndex == -1) {
										throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern into!");
									}
									ProjectFileIo.convert(projArrangement, false, progressListener).applyAt(state, sharedIndex, progressListener);
								}

								if (callback != null) {
									callback.onConfirm();
								}

								if (importWholeSong) {
									state.reloadAll();
									state.clearTracksTask();
								} else if (importSceneOnly) {
									state.reloadPattern();
									state.markRedraw();
								}
							}
							break;
					}
					System.gc();
				} catch (RuntimeException e) {
					if (song != null) {
						restoreSong(song);
					}
					sendErrorMessage("Unable to load Pattern '" + path + "'!", e);
				} finally {
					// Runs on success and on failure alike, so the progress bar is hidden and the
					// session lock released once the lock was taken.
					progressDrawer.dismissDialog();
					unlockSession();
				}

			} });
	}

	/** The slots of a song kept with SynthState.save, in the order of the song's tracks. */
	private static List<SynthState.Slot> slotsOf(SynthState song) {
		List<SynthState.Slot> slots = new ArrayList<SynthState.Slot>(Arrays.asList(song.tracks));
		slots.addAll(Arrays.asList(song.voices));
		slots.addAll(Arrays.asList(song.scene, song.fx, song.master));
		return slots;
	}

	/**
	 * Puts back a song that a failed import had begun to change: first the patterns that it
	 * installed and each track's pattern, the master's last (its pattern sets the song's timing,
	 * which every track follows), then what SynthState.apply sets before the patterns. An import
	 * that failed before it installed a pattern left the song as it was.
	 */
	private void restoreSong(SynthState song) {
		List<SynthState.Slot> slots = slotsOf(song);
		boolean changed = false;
		for (int i = 0; i < slots.size(); i++) {
			Sequencer2 track = state.tracks[i];
			SynthState.Slot slot = slots.get(i);
			for (int p = 0; p < slot.parts.length; p++) {
				if (track.getPatterns()[p] != slot.parts[p]) {
					track.installPattern(slot.parts[p], p);
					changed = true;
				}
			}
			if (track.getCurrentPattern() != slot.index) {
				track.selectPattern(slot.index, false);
			}
		}
		if (!changed) {
			return;
		}
		state.setTimeSignature(song.sceneIndex, song.sceneCount);
		state.setBpmValue(song.tempo);
		state.muteFlag = song.muteFlag;
		state.soloFlag = song.soloFlag;
		state.lockFlag = song.lockFlag;
		state.monitored = song.monitored;
		state.reloadAll();
	}

	void loadSlot(int slot) {
		showNameDialog(slot, 13, false);
	}

	void showSettingsDialog() {
		// Only one settings dialog can be open. The field is cleared on dismiss, which allows the
		// next one to open.
		if (errorDialog != null) {
			return;
		}

		final Resources res = getResources();
		LayoutInflater factory = LayoutInflater.from(activity3);
		View list = factory.inflate(LayoutIds.editorSettingsDialog, null);

		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView1));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView2));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView3));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView4));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView5));

		final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity3);
		final CheckBox snapToZeroCheckbox = list.findViewById(ViewIds.snapMarkerCheckbox);
		// Each control starts from the current WaveformEditor value. Every change updates that
		// static value and the stored preference together.
		snapToZeroCheckbox.setChecked(WaveformEditor.autoUpdateEnabled);
		snapToZeroCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WaveformEditor.autoUpdateEnabled = isChecked;
				Prefs.Reader.Writer editor = prefs.edit();
				editor.putBoolean("seSnapMarkerToZeroPass", isChecked);
				editor.apply();
			}
		});

		int zeroRange = WaveformEditor.snapRange;
		final TextView zeroPassLabel = list.findViewById(ViewIds.zeroPassLabel);
		zeroPassLabel.setText(res.getString(StringIds.zeroPassRangeFormat, zeroRange));
		final SeekBar zeroPassSeek = list.findViewById(ViewIds.zeroPassSeek);
		zeroPassSeek.setMax(59);
		// The bar stores (range - 5) / 5, so a range of 50 starts at progress 9. With max 59 the
		// bar covers 5 to 300 in steps of 5. A stored range that is not a multiple of 5 is rounded
		// down on the bar.
		zeroPassSeek.setProgress((zeroRange - 5) / 5);
		zeroPassSeek.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				// Only user drags are saved. The minus and plus buttons call setProgress
				// themselves, and this guard keeps that call from writing the preference a second
				// time.
				if (!fromUser) return;

				// Inverse of the setProgress mapping above: progress 9 gives 5 + 45 = 50.
				int v = 5 + 5 * p; // Steps of 5
				WaveformEditor.snapRange = v;
				zeroPassLabel.setText(res.getString(StringIds.zeroPassRangeFormat, v));

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seZeroPassScanRange", v);
				editor.apply();
			}
		});

		int xf1 = WaveformEditor.scrollStep;
		final TextView s1 = list.findViewById(ViewIds.smoothDelete1Label);
		s1.setText(res.getString(StringIds.smoothXfadeFormat, xf1, 1));
		final SeekBar ss1 = list.findViewById(ViewIds.smoothDelete1Seek);
		final SeekBar finalSs = ss1;
		final TextView finalS = s1;
		// Progress 0..495 maps to 5..500 ms through an offset of 5. This must match the clamps in
		// the minus and plus buttons below.
		ss1.setMax(500 - 5);
		ss1.setProgress(xf1 - 5);
		ss1.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				int v = 5 + p; // Steps of 1 ms
				WaveformEditor.scrollStep = v;
				finalS.setText(res.getString(StringIds.smoothXfadeFormat, v, 1));

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seSmoothDelete1XfadeMs", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.smoothDelete1Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.scrollStep - 1;
				if (vi < 5) vi = 5;
				WaveformEditor.scrollStep = vi;
				finalS.setText(res.getString(StringIds.smoothXfadeFormat, vi, 1));
				// Keeps the bar in step with the button change. The fromUser guard in the bar
				// listener stops this from writing the value again.
				finalSs.setProgress(vi - 5);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seSmoothDelete1XfadeMs", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.smoothDelete1Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.scrollStep + 1;
				if (vi > 500) vi = 500;
				WaveformEditor.scrollStep = vi;
				finalS.setText(res.getString(StringIds.smoothXfadeFormat, vi, 1));
				finalSs.setProgress(vi - 5);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seSmoothDelete1XfadeMs", vi);
				editor.apply();
			} });

		int xf2 = WaveformEditor.minSpacing;
		final TextView s2 = list.findViewById(ViewIds.smoothDelete2Label);
		s2.setText(res.getString(StringIds.smoothXfadeFormat, xf2, 2));
		final SeekBar ss2 = list.findViewById(ViewIds.smoothDelete2Seek);
		final SeekBar finalSs1 = ss2;
		final TextView finalS1 = s2;
		ss2.setMax(500 - 5);
		ss2.setProgress(xf2 - 5);
		ss2.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				int v = 5 + p; // Steps of 1 ms
				WaveformEditor.minSpacing = v;
				finalS1.setText(res.getString(StringIds.smoothXfadeFormat, v, 2));

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seSmoothDelete2XfadeMs", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.smoothDelete2Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minSpacing - 1;
				if (vi < 5) vi = 5;
				WaveformEditor.minSpacing = vi;
				finalS1.setText(res.getString(StringIds.smoothXfadeFormat, vi, 2));
				finalSs1.setProgress(vi - 5);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seSmoothDelete2XfadeMs", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.smoothDelete2Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minSpacing + 1;
				if (vi > 500) vi = 500;
				WaveformEditor.minSpacing = vi;
				finalS1.setText(res.getString(StringIds.smoothXfadeFormat, vi, 2));
				finalSs1.setProgress(vi - 5);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seSmoothDelete2XfadeMs", vi);
				editor.apply();
			} });

		int db1 = WaveformEditor.minLevelDb;
		final TextView t1 = list.findViewById(ViewIds.noiseGate1Label);
		t1.setText(res.getString(StringIds.noiseGateFormat, db1, 1));
		final SeekBar db1Seek = list.findViewById(ViewIds.noiseGate1Seek);
		final SeekBar finalSs2 = db1Seek;
		final TextView finalT = t1;
		// Progress 0..34 maps to -40..-6 dB through an offset of 40. A stored level of -20 dB sits
		// at progress 20.
		db1Seek.setMax(40 - 6);
		db1Seek.setProgress(db1 + 40);
		db1Seek.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				// Progress 0 gives -40 dB and progress 34 gives -6 dB, the same bounds the minus
				// and plus buttons clamp to.
				int v = p - 40; // Steps of 1 dB
				WaveformEditor.minLevelDb = v;
				finalT.setText(res.getString(StringIds.noiseGateFormat, v, 1));

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seNoiseGate1ThresholdDb", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.noiseGate1Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minLevelDb - 1;
				if (vi < -40) vi = -40;
				WaveformEditor.minLevelDb = vi;
				finalT.setText(res.getString(StringIds.noiseGateFormat, vi, 1));
				finalSs2.setProgress(vi + 40);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seNoiseGate1ThresholdDb", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.noiseGate1Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minLevelDb + 1;
				if (vi > -6) vi = -6;
				WaveformEditor.minLevelDb = vi;
				finalT.setText(res.getString(StringIds.noiseGateFormat, vi, 1));
				finalSs2.setProgress(vi + 40);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seNoiseGate1ThresholdDb", vi);
				editor.apply();
			} });

		int db2 = WaveformEditor.levelFloorDb;
		final TextView t2 = list.findViewById(ViewIds.noiseGate2Label);
		t2.setText(res.getString(StringIds.noiseGateFormat, db2, 2));
		final SeekBar db2Seek = list.findViewById(ViewIds.noiseGate2Seek);
		final SeekBar finalSs3 = db2Seek;
		final TextView finalT1 = t2;
		db2Seek.setMax(40 - 6);
		db2Seek.setProgress(db2 + 40);
		db2Seek.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				int v = p - 40; // Steps of 1 dB
				WaveformEditor.levelFloorDb = v;
				finalT1.setText(res.getString(StringIds.noiseGateFormat, v, 2));

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seNoiseGate2ThresholdDb", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.noiseGate2Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.levelFloorDb - 1;
				if (vi < -40) vi = -40;
				WaveformEditor.levelFloorDb = vi;
				finalT1.setText(res.getString(StringIds.noiseGateFormat, vi, 2));
				finalSs3.setProgress(vi + 40);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seNoiseGate2ThresholdDb", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.noiseGate2Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.levelFloorDb + 1;
				if (vi > -6) vi = -6;
				WaveformEditor.levelFloorDb = vi;
				finalT1.setText(res.getString(StringIds.noiseGateFormat, vi, 2));
				finalSs3.setProgress(vi + 40);

				Prefs.Reader.Writer editor = prefs.edit();
				editor.putInt("seNoiseGate2ThresholdDb", vi);
				editor.apply();
			} });

		errorDialog = new ExtendedAlertBuilder(activity3)
				.setView(list).create();
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				errorDialog = null;
			} });

		errorDialog.show();
	}

	void updateListChecks(ListView soundList, MidiTrack derivedMidi) {
		int midiCount = derivedMidi.eventCount;
		boolean mode0 = DeviceSupport.isModeZeroTwoOrThree();
		boolean mode1 = DeviceSupport.isModeZeroOneOrThree();

		int vetoId = 0;

		// Only entries with at least one note-on get an index. Indices run from 0 up in event
		// order and stop once lineCount is reached. Later entries keep whatever they had.
		for (int i = 0; i < midiCount; i++) {
			if (derivedMidi.noteOnCounts[i] > 0) {
				int type = derivedMidi.eventTypes[i];
				NoteState trackMid = derivedMidi.noteStates[i];
				// Type 9 entries are only marked in mode0 and take no index. Without mode0 they
				// need mode1 to get an index, flagged true.
				if (type == 9) {
					if (mode0) {
						trackMid.mark();
						continue;
					} else if (!mode1) {
						continue;
					}

					if (vetoId < EmulatorCore.lineCount) {
						trackMid.set(vetoId++, true);
					}
					continue;
				}

				// Entries that are not type 9 get an index, flagged false, only in mode1.
				if (!mode1) {
					continue;
				}

				if (vetoId < EmulatorCore.lineCount) {
					trackMid.set(vetoId++, false);
				}
			}
		}

		// The list and dialog button are refreshed after the indices are assigned, so they show
		// the new numbering.
		populateSlotList(soundList, derivedMidi);
		updateDialogButton(derivedMidi);
	}

	public void loadPatternSet(String name) {
		loadPatternSet(name, null);
	}

	protected void openProjectBrowser(final boolean force) {
		// Without ready storage no browser is opened.
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}

		Resources res = getResources();
		// Ask for confirmation first while the project has unsaved changes
		if (!force) {
			PatternEditor songState = state;
			// Unsaved changes need confirmation first. OK re-enters with force set, which skips
			// this check.
			if (ProjectState.hasChanged(songState.lastSaved, songState.current)) {
				new ExtendedAlertBuilder(activity3).setTitle(res.getString(StringIds.unsavedChangesTitle))
						.setMessage(res.getString(StringIds.unsavedChangesMessage, "Project"))
						.setPositiveButton(res.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								openProjectBrowser(true);
							}
						}).setNegativeButton(res.getString(StringIds.cancelLabel), DialogUtils.cancelListener).show();
				return;
			}
		}

		new FileBrowserDialog(activity3, 2).configure(19, force, state.origPath).setRootEntryEnabled(SampleFileHelper.verbose)
				.setFileCallback(new FileBrowserDialog.FileCallback() {
					@Override
					public void accept(String name) {
						// The force flag is passed on to the save together with the chosen name.
						saveProjectQuietly(name, force);
					}
				}).show3();
	}

	protected void selectSlot(final IndexCallback callback) {
		final Resources res = getResources();
		final int slotCount = EmulatorCore.threshold;
		String[] slotNames = new String[slotCount];
		for (int i = 0; i < slotCount; i++) {
			slotNames[i] = BaseCommonScreen.getPaddedText(i);
		}

		final ListView slotList = new ListView(activity3);
		slotList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		slotList.setItemsCanFocus(false);
		slotList.setFastScrollEnabled(false);
		slotList.setCacheColorHint(0);
		slotList.setAdapter(new TextArrayAdapter(activity3, LayoutIds.listItemSingleChoice, ViewIds.listItemText, slotNames));

		new ExtendedAlertBuilder(activity3).setTitle(res.getString(StringIds.selectSlotTitle)).setView(slotList)
				.setPositiveButton(res.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						int position = slotList.getCheckedItemPosition();
						// getCheckedItemPosition returns -1 when nothing is checked, so that case
						// falls to the no-selection toast.
						if (position >= 0 && position < slotCount) {
							if (callback != null) {
								callback.onIndex(position);
							} else {
								DialogUtils.showGenericErrorDialog(activity3);
								releaseResources3();
							}
						} else {
							Toast.makeText(activity3, res.getString(StringIds.noSlotSelectedMessage), Toast.LENGTH_LONG).show();
							releaseResources3();
						}
					}
				}).setNegativeButton(res.getString(StringIds.cancelLabel), DialogUtils.cancelListener).show();
	}

	String editedFileName;
	String dialogName;
    CopyOptionsDialog controller;
	static Dialog activeDialog4 = null;
	int adjustment;
	boolean cancelRequested = false;
	boolean deferredRefresh = false;
	PermissionRequest permissionRequest;

	protected void startCapture(int index) {
		// Any cached session is stopped before capture starts or is abandoned.
		FaderControl session = cachedSession;
		if (session != null) {
			session.stopRepeat();
		}
		if (!EmulatorCore.isSweepActive()) {
			scheduleCallback(null);
			return;
		}
		// Without an active engine, the recorder is reset and the task released instead of
		// starting a capture.
		if (state.getActiveEngine() == null) {
			PlaybackSession.currentEngine.writer.stop();
			releaseActiveTask();
			return;
		}
		getResources();
		BackgroundTasks.execute(7, new CaptureTask(this, index));
	}

	public void loadPatternSet(final String a, final ConfirmCallback b) {
		getResources();
		// The progress bar size must match the steps reported during the load: three load-step
		// counts plus one per track. For example, 10 load steps and 8 tracks give 10 + 8 + 10 + 10
		// = 38.
		int totalSteps = state.getLoadSteps() + EmulatorCore.getTrackCount() + state.getLoadSteps() + state.getLoadSteps();
		progressDrawer.showDeterminate(totalSteps);
		releaseResources3();
		// Collects garbage after releasing resources so the load starts with that memory freed.
		System.gc();
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				// Only one load runs at a time. This return comes before the try, so unlockSession
				// is not called for a lock that was never taken.
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener progress = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.incrementProgress(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};

					state.prepareForLoad();
					state.setProgressListener(progress);
					Arrangement sample = resolveArrangement(a, progress);
					SynthState summary = ProjectFileIo.convert(sample, false, progress);
					// The path is only derived when the converted result has a name. It is built
					// from folder 19 and that folder's extension.
					if (summary.name != null) {
						summary.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), summary.name + SampleFileHelper.getFolderExtension(19));
					}

					summary.apply(state, progress);
					ConfirmCallback ui = b;
					if (ui != null) {
						ui.onConfirm();
					}

					// Only one rescue notice is shown. Damage in the loaded file takes precedence
					// over damage found during conversion.
					if (sample.dirty) {
						sendInfoMessage("Corrupted/Inclomplete File Rescued!", "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
					} else if (summary.dirty) {
						sendInfoMessage("Corrupted/Inclomplete File Rescued!", "The file you were trying to convert was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
					}
					state.onProjectLoaded();
					System.gc();
					System.gc();
					state.clearTracksTask();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Pattern Set '" + a + "'!", e);
				} finally {
					progressDrawer.dismissDialog();
					unlockSession();
				}
			}
		});
	}

	protected void promptSaveScene(final int index, final boolean c) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		// c means the user has already accepted that embedded data will be saved. The yes button
		// re-enters with c set to true, which skips this check.
		if (!c) {
			PatternEditor song = state;
			if (SampleCollector.hasAnyEmbeddedAtCursor(song.instrumentTracks, song.audioTracks)) {
				new ExtendedAlertBuilder(activity3).setTitle(resources.getString(StringIds.embeddedDataTitle)).setMessage(resources.getString(StringIds.embeddedDataMessage, "Scene")).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseEditorActivity.this.promptSaveScene(index, true);
					}
				}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
				return;
			}
		}
		int startIndex = 20;
		new FileBrowserDialog(activity3, 2).setModeWithHidden(startIndex, c).setRootEntryEnabled(SampleFileHelper.verbose).setDefaultName(index != -1 ? BaseCommonScreen.getPaddedText(index) + ": " : null).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String a) {
				BaseEditorActivity.this.saveScene(a, index, c);
			}
		}).show3();
	}

	@Override
	public void release() {
		releaseResources2();
		// Each dialog is released and its field cleared, so a second release does not touch it
		// again.
		PatternDialogBase controllerDialog = controller;
		if (controllerDialog != null) {
			controllerDialog.a();
			controller = null;
		}
		PatternDialogBase bankDialog = bankEditor;
		if (bankDialog != null) {
			bankDialog.a();
			bankEditor = null;
		}
	}

	
	protected void resetSlot(int index) {
		EqualizerPanel editor = ((ChannelView2) state.audioTracks[index].currentPattern).panel;
		editor.refreshIfChanged();
		if (hasChannelViews()) {
			for (int i10 = 0; i10 < editor.steps.length; i10++) {
				((ChannelView) editor.steps[i10]).refreshIfVisible(i10);
			}
		}
		state.refreshMeters();
		state.refreshAll2();
		state.refreshStrips();
		state.refreshTracks(true, 1);
		state.refreshVoiceSet(1);
		state.refreshSlots(1);
	}

    
	public void openProject(String path) {
		loadProjectFile(path, null);
	}

	protected void renameSoundSet(final TrackSet a, final int index, final boolean c) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		int startIndex = 2;
		new FileBrowserDialog(activity3, 2).configure(startIndex, c, a.genre).setRootEntryEnabled(SampleFileHelper.verbose).setDefaultName(index != -1 ? BaseCommonScreen.getPaddedText(index) + ": " : null).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String selected) {
				BaseEditorActivity.this.saveSoundSetAsync(a, selected, c);
			}
		}).show3();
	}

	@Override
	public void pause() {
		Dialog dialog = activeDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	protected void requestWorkerCancel() {
		// The flag is only raised while a worker exists. The worker is expected to poll
		// cancelRequested.
		if (workerThread != null) {
			cancelRequested = true;
		}
	}

	public void loadProjectFile(final String a, final ConfirmCallback callback) {
		getResources();
		// The project load reports three load-step passes. For example, 12 steps each give a bar
		// of 36.
		int totalSteps = state.getLoadSteps() + state.getLoadSteps() + state.getLoadSteps();
		progressDrawer.showDeterminate(totalSteps);
		releaseResources3();
		System.gc();
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener reporter = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.incrementProgress(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};
					state.prepareForLoad();
					state.setProgressListener(reporter);
					SynthState summary = resolveBankEntry(a, reporter);
					summary.apply(state, reporter);
					ConfirmCallback statusCallback = callback;
					if (statusCallback != null) {
						statusCallback.onConfirm();
					}
					if (summary.dirty) {
						sendInfoMessage("Corrupted/Inclomplete File Rescued!", "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
					}
					state.onProjectLoaded();
					System.gc();
					System.gc();
					state.clearTracksTask();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Project '" + a + "'!", e);
				} finally {
					progressDrawer.dismissDialog();
					unlockSession();
				}
			}
		});
	}

	protected void renamePreset(final int index, final boolean hasControllerSet) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		final EqualizerPanel target = ((ChannelView2) state.audioTracks[index].currentPattern).panel;
		Resources resources = getResources();
		// Same confirmation pattern as for scenes. Answering yes re-enters with hasControllerSet
		// true.
		if (!hasControllerSet && SampleCollector.hasEmbeddedInBank(target)) {
			new ExtendedAlertBuilder(activity3).setTitle(resources.getString(StringIds.embeddedDataTitle)).setMessage(resources.getString(StringIds.embeddedDataMessage, "VA\u2011Beast\u00a0Preset")).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseEditorActivity.this.renamePreset(index, true);
				}
			}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
			return;
		}
		// A save path is only derived when none exists and the name is non-empty. It is the folder
		// 3 path plus the name and the extension chosen by hasControllerSet.
		if (target.author == null) {
			String y10 = target.title;
			if (y10 != null && y10.length() > 0) {
				target.author = SampleFileHelper.joinPath(
						SampleFileHelper.getFolderPath(3),
						target.title
								+ SampleFileHelper.getFolderExtension(3, hasControllerSet));
			}
		}
		new FileBrowserDialog(activity3, 2).configure(3, hasControllerSet, target.author)
				.setRootEntryEnabled(SampleFileHelper.verbose)
				.setDefaultName(BaseCommonScreen.getLabelText(index) + ": ")
				.setFileCallback(new FileBrowserDialog.FileCallback() {
					@Override
					public void accept(String path) {
						BaseEditorActivity.this.savePreset(path, index, target, hasControllerSet);
						// The entered path is remembered after savePreset is called.
						BaseEditorActivity.lastEnteredName = path;
					}
				})
				.show3();
	}

	protected void showProgressOverlay() {
		// Both outcomes clear permissionRequest so a finished request is not kept.
		permissionRequest = new PermissionRequest(activity3, 2,
				new ConfirmCallback() {
					@Override
					public void onConfirm() {
						BaseEditorActivity.this
								.showControlDialog();
						armRecorder();
						permissionRequest = null;
					}
				},
				new ConfirmCallback() {
					@Override
					public void onConfirm() {
						BaseEditorActivity.this
								.showAboutDialog2();
						permissionRequest = null;
					}
				});
		permissionRequest.request();
	}

	public void loadScene(final String a, final int selectedLaneIndex) {
		getResources();
		int totalSteps = state.getSceneLoadSteps() + state.getSceneLoadSteps();
		progressDrawer.showDeterminate(totalSteps);
		// A lane index in [0, EmulatorCore.threshold) resets and selects that lane. Any other
		// value, including -1, only releases resources.
		if (selectedLaneIndex >= 0 && selectedLaneIndex < EmulatorCore.threshold) {
			resetAndSelect(selectedLaneIndex);
		} else {
			releaseResources3();
		}
		System.gc();
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener progress = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.incrementProgress(1);
						}

						@Override
						public void onProgress(int progressValue) {
							progressDrawer.setProgress(progressValue);
						}
					};

					state.prepareForLoad();
					int resolvedSelection = state.getSelectedScene();
					// A selected scene of -1 means there is no single target. Throwing here sends
					// the load through the error message path, and the finally block still
					// dismisses progress and unlocks.
					if (resolvedSelection == -1) {
						throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to load the Scene into!");
					}
					SynthState summary = resolvePresetEntry(a, progress);
					// The scene is applied into the resolved slot rather than replacing the whole
					// project.
					summary.applyAt(state, resolvedSelection, progress);
					state.onSceneLoaded();
					state.refresh();
					System.gc();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Scene '" + a + "'!", e);
				} finally {
					progressDrawer.dismissDialog();
					unlockSession();
				}
			}
		});
	}

	void openSlotMenu(int index) {
		showPatternNameDialog(12, index, false);
	}

	protected void showChooserDialog(ListView view, MidiTrack track, int index) {
		String[] items;
		String trackName;
		int currentMode;
		int labelStart = 2;
		int captionStart = Integer.MAX_VALUE;
		Resources resources = getResources();
		boolean drums = DeviceSupport.isModeZeroTwoOrThree();
		boolean synths = DeviceSupport.isModeZeroOneOrThree();

		if (drums && synths) {
			// With both mappings, items hold the header, the GM range label, pageSize captions
			// from index 2, then lineCount labels from pageSize + 2. For example, pageSize 16 and
			// lineCount 8 give 26 items: captions at 2..17 and labels at 18..25.
			int count = 2 + EmulatorCore.pageSize + EmulatorCore.lineCount;
			items = new String[count];
			items[0] = resources.getString(StringIds.chooserHeader);
			items[1] = PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);
			for (int i10 = 0; i10 < EmulatorCore.pageSize; i10++) {
				items[2 + i10] = BaseCommonScreen.getCaption(i10);
			}
			// captionStart marks where the label entries begin, and it is passed on as
			// currentMode. With drums only it stays Integer.MAX_VALUE, so no row counts as a label
			// row.
			captionStart = EmulatorCore.pageSize + 2;
			for (int i11 = 0; i11 < EmulatorCore.lineCount; i11++) {
				items[captionStart + i11] = BaseCommonScreen.getLabelText(i11);
			}
		} else if (drums) {
			items = new String[2 + EmulatorCore.pageSize];
			items[0] = resources.getString(StringIds.chooserHeader);
			items[1] = PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);
			for (int i12 = 0; i12 < EmulatorCore.pageSize; i12++) {
				items[2 + i12] = BaseCommonScreen.getCaption(i12);
			}
		} else if (synths) {
			items = new String[1 + EmulatorCore.lineCount];
			items[0] = resources.getString(StringIds.chooserHeader);
			int line = 0;
			while (line < EmulatorCore.lineCount) {
				int i13 = line + 1;
				items[i13] = BaseCommonScreen.getLabelText(line);
				line = i13;
			}
			// With synths only, labels start right after the header. labelStart becomes
			// Integer.MAX_VALUE, so no row is treated as a drum caption row.
			captionStart = 1;
			labelStart = Integer.MAX_VALUE;
		} else {
			// With neither drums nor synths mapped, there is nothing to choose and no dialog is
			// shown.
			return;
		}
		trackName = track.trackNames[index];
		currentMode = captionStart;
		new ExtendedAlertBuilder(activity3).setTitleWithIcon(resources.getString(StringIds.chooserTitle, trackName), null).setAdapter(
				new TextArrayAdapter(activity3, LayoutIds.listItem, ViewIds.listItemText, items),
				new EditorSlotClickListener(this, track, index, currentMode, resources, trackName, view, labelStart)).show();
	}

	void loadSampleFromPath(String str, boolean autoApply, boolean normalize) {
		Annotation annotation = PluginFactory.fromPath(str);
		loadSampleAsync(annotation, autoApply, normalize);
	}

	protected void openPresetMenu(int index) {
		showNameDialog(index, 11, false);
	}

	
    protected void confirmOverwrite(final String filePath, final int mode, final int index) {
		Resources resources = getResources();
		String suffix = resources.getString(StringIds.overwriteTitle);
		String label;
        String message;
	    switch (mode) {
	    case 1:
            message = BaseCommonScreen.getCaption(index);
			label = message + ": " + suffix;
		    break;
	    case 2:
		    // Mode 2 needs a selected pattern; without one the control dialog is dismissed and
		    // nothing is asked.
		    if (state.selectedPattern == -1) {
			    dismissControlDialog();
                return;
		    }
			String trackLabel = BaseCommonScreen.getLabelText(index);
			label = trackLabel + ": " + suffix;
			// Patterns are shown one-based, so selectedPattern 0 is displayed as pattern 1.
			message = trackLabel + " / " + resources.getString(StringIds.patternNumber, state.selectedPattern + 1) + " / " + SlotControlView.formatSlotName(state.selectedSlot);
		    break;
	    default:
		    dismissControlDialog();
            return;
	    }
		new ExtendedAlertBuilder(activity3).setTitle(label).setMessage(resources.getString(StringIds.overwriteSampleMessage, message, SampleFileHelper.getNameWithoutExtension(filePath))).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseEditorActivity.this.loadSavedSample(filePath, mode, index);
			}
		}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
		// The control dialog is dismissed right after the confirmation is shown, whichever button
		// is later pressed.
		dismissControlDialog();
    }

    
	protected void refreshPattern(int index) {
		// While lockFlag is set, the refresh is not done. deferredRefresh records that one is
		// still owed.
		if (lockFlag) {
			deferredRefresh = true;
			return;
		}
			deferredRefresh = false;
			EqualizerPanel target = ((ChannelView2) state.audioTracks[index].currentPattern).panel;
			target.clearBackup(true);
			if (hasChannelViews()) {
				for (int i10 = 0; i10 < target.steps.length; i10++) {
					target.steps[i10].clearSaved();
				}
			}
			state.refresh();
	}

	void loadSampleAsync(final Annotation annotation, final boolean autoApply, final boolean normalize) {
		// An overlay that is already showing is reused, so a load started during another one does
		// not reset its bar.
		if (!progressDrawer.isShowing()) {
			progressDrawer.showDeterminate(100);
		}
		final StatusListener listener = new StatusListener() {
			@Override
			public void onStart() {
				progressDrawer.incrementProgress(1);
			}

			@Override
			public void onProgress(int current) {
				progressDrawer.setProgress(current);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					final Sample sample = SampleLoader.loadSample(annotation, listener);
					onSampleLoaded(sample, annotation, normalize);
					WaveformEditor fragment = currentFragment;
					if (fragment != null) {
						fragment.refresh();
						if (autoApply) {
							fragment.applyDefaults();
						}
					}
				} catch (Exception e) {
					sendErrorMessage("Unable to load Sample '" + annotation.name + "'!", e);
				} finally {
					// The info and confirm dialogs are closed even when loading fails.
					dismissInfoDialog();
					dismissConfirmDialog();
					progressDrawer.dismissDialog();
				}
			}
		});
	}

	protected void renamePattern(final int index) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		dialogName = null;
		PatternEditor song = state;
		final EqualizerPanel c = ((ChannelView2) song.audioTracks[index].currentPattern).panel;
		// The editor's lock is lifted while the browser is open. Only the cancel path puts it
		// back, so a confirmed pick leaves the editor unlocked.
		final boolean uiLockedByDialog = c.muted;
		if (uiLockedByDialog) {
			c.muted = false;
			song.updatePatternView(index);
		}
		new FileBrowserDialog(activity3, 1).setMode(15).setDefaultName(BaseCommonScreen.getLabelText(index) + ": ").setRootEntryEnabled(true).setExtraButton(resources.getString(StringIds.menuManual), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseEditorActivity.this.onShowDetails();
			}
		}).setPreloadCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String filePath) {
				// A preview cancels the running worker only when dialogName is already set and
				// differs from the previewed path. dialogName is cleared just before the dialog
				// opens.
				if (BaseEditorActivity.this.dialogName != null && !BaseEditorActivity.this.dialogName.equals(filePath)) {
					BaseEditorActivity.this.dialogName = filePath;
					BaseEditorActivity.this.requestWorkerCancel();
				}
				BaseEditorActivity.this.loadPreset(filePath, index, true);
			}
		}).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String filePath) {
				// Confirming releases resources, stops any preview worker and then rebuilds the
				// pattern view, in that order.
				BaseEditorActivity.this.releaseResources3();
				BaseEditorActivity.this.requestWorkerCancel();
				BaseEditorActivity.this.refreshPattern(index);
				BaseEditorActivity.this.state.updatePatternView(index);
			}
		}).setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BaseEditorActivity.this.requestWorkerCancel();
				BaseEditorActivity.this.resetSlot(index);
				if (uiLockedByDialog) {
					c.muted = true;
					BaseEditorActivity.this.state.updatePatternView(index);
				}
			}
		}).setBrowseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseEditorActivity.this.playTestNotes(index);
			}
		}).show3();
	}

	void openSlotDialog(int group, int index) {
		showSampleOptionsDialog(group, index, 4, false);
	}

	StateLayer copyBuffer(LineTrack source) {
		StateLayer buffer = new StateLayer(8, 16, null);
		// The source is prepared before reading. Only baseline[0] is copied into the new buffer,
		// between the creation of its base and extra data.
		source.prepare();
		buffer.createBaseData();
		buffer.baseline[0] = source.baseline[0];
		buffer.createExtraData();
		return buffer;
	}

	public void loadSampleFile(final Annotation annotation, final int operation) {
		if (operation == 5 && !SamplePool.isLoaded(annotation.path)) {
			progressDrawer.showDeterminate(100);
		}
		progressDrawer.showDeterminate(100);
		final StatusListener listener = new StatusListener() {
			@Override
			public void onStart() {
				progressDrawer.incrementProgress(1);
			}

			@Override
			public void onProgress(int current) {
				progressDrawer.setProgress(current);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					final Sample sampleMono = SampleLoader.loadSample(annotation, listener);
					onSampleLoaded(sampleMono, annotation, true);
				} catch (Exception e) {
					sendErrorMessage("Unable to load Sample '" + annotation.name + "'!", e);
				} finally {
					progressDrawer.dismissDialog();
				}
			}
		});
	}

    
	protected void saveProject(final boolean z, final boolean a) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		// A soloed track triggers a warning first. Confirming re-enters with z false so the
		// warning is not shown again, and a is kept unchanged.
		if (z && state.anyTrackSoloed()) {
			String tracksName = SampleFileHelper.getFolderDisplayName(17);
			String soundsName = SampleFileHelper.getFolderDisplayName(19);
			new ExtendedAlertBuilder(activity3).setTitleWithIcon(resources.getString(StringIds.saveTitle, resources.getString(StringIds.projectName), "") + "?\n" + resources.getString(StringIds.saveWarning), SkinLoader.getDrawableById(DrawableIds.warning)).setMessage(resources.getString(StringIds.saveWarningMessage, tracksName, soundsName)).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseEditorActivity.this.saveProject(false, a);
				}
			}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
			return;
		}
		// When a is set, control goes to showAboutDialog instead of the file browser.
		if (a) {
			openFileBrowser(121, 17, null);
			return;
		}
		editedFileName = null;
		new FileBrowserDialog(activity3, 0).setMode(17).setRootEntryEnabled(true).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String path) {
				BaseEditorActivity.this.loadMidiFile(path);
			}
		}).show3();
	}

	void openSlotDialogAlt(int group, int index) {
		showSampleOptionsDialog(group, index, 22, false);
	}

	protected void onSampleLoaded(final Sample sample, final Annotation annotation, final boolean normalize) {
		WaveformEditor editor = currentFragment;
		if (editor == null) {
			return;
		}
		editor.loadSample(sample, annotation, normalize);
		if (editor.isBasicMode() && Prefs.getDefaultPrefs(activity3).getBoolean("showSeBasicInfoConfirm", true)) {
			// Posted to the markers view so the info dialog is built from that view's queue rather
			// than the loading thread.
			editor.markers.post(new Runnable() {
				@Override
				public void run() {
					Resources resources = getResources();
					// showInfoOnce is given the same preference key checked above. The key
					// defaults to true, so the notice appears until that preference is changed.
					DialogUtils.showConfirmDialog(activity3, resources.getString(StringIds.basicInfoTitle), resources.getString(StringIds.basicInfoMessage), "showSeBasicInfoConfirm");
				}
			});
		}
	}

	public void loadSoundSet(final String a, final int index) {
		progressDrawer.showIndeterminate();
		System.gc();
		// The handler is created here, before the task starts. The loaded TrackSet then reaches
		// showSoundSetOptions through the handler instead of being used directly on the worker
		// thread.
		Handler handler = new PatternMessageHandler(this);
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener progress = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.incrementProgress(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};
					// Sound sets are sized indeterminately because no step count is known before
					// resolving.
					TrackSet result = resolveSoundFile(a, progress);
					Message message = new Message();
					message.obj = result;
					message.arg1 = index;
					handler.sendMessage(message);
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Sound Set '" + a + "'!", e);
				} finally {
					progressDrawer.dismissDialog();
					unlockSession();
				}
			}
		});
	}

    void showDrumPatternDialog(final int padIndex, final int drumPatternRequest, final boolean openBrowser) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }
        Resources res = getResources();
        final TrackEngine drumTrack = ((SynthTrack) state.instrumentTracks[padIndex].currentPattern).synth;
        // The refresh flag is cleared and the panels redrawn before the dialog opens. The flag is
        // restored only if the dialog is cancelled.
        final boolean refresh = drumTrack.needsRefresh;
        if (refresh) {
            drumTrack.needsRefresh = false;
            state.refreshPanels(padIndex);
        }

        // The external picker path stores the pad index under request code 122. onActivityResult
        // reads it back under the same key, "drumSeqIndex".
        if (openBrowser) {
            Bundle bundle = new Bundle();
            bundle.putInt("drumSeqIndex", padIndex);
            openFileBrowser(122, drumPatternRequest, bundle);
            return;
        }

        FileBrowserDialog dialog = new FileBrowserDialog(activity3, 1).setMode(drumPatternRequest).setDefaultName(BaseCommonScreen.getCaption(padIndex) + ": ").setRootEntryEnabled(drumPatternRequest == 5);
        dialog.setExtraButton(res.getString(StringIds.Y2), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updateLayout();
            }
        }).setPreloadCallback(new SampleFileLoader(this, drumPatternRequest, drumTrack, padIndex))
                .setFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void accept(String path) {
                releaseResources3();
                // Accepting keeps the previewed sample. Cancelling below reverts it, so every
                // preview must end in one of these two calls.
                drumTrack.commitPendingTrack();
                state.refreshPanels(padIndex);
                // The accepted drum file path is kept here, shared across instances.
                pendingText = path;
                state.refreshView();
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    drumTrack.applyPendingTrack();
                    if (refresh) {
                        drumTrack.needsRefresh = true;
                        state.refreshPanels(padIndex);
                    }
                } catch (RuntimeException e) {
                    sendErrorMessage("Unable to restore the original Sample!", e);
                }
            }
        }).setBrowseListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state.updateInstrument(padIndex, (byte) 127, false);
            }
        }, new FileBrowserDialog.PreviewCallback() {
            @Override
            public void onPreviewToggled(boolean enabled) {
                state.setEditEnabled(enabled);
            }
        }).show3();
    }

    void showSampleOptionsDialog(final int synthSeqIndex, final int oscIndex, final int sampleRequest, boolean openBrowser) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }
        Resources res = getResources();
        final EqualizerPanel editorLayout = ((ChannelView2) state.audioTracks[synthSeqIndex].currentPattern).panel;
        final boolean replaceMode = editorLayout.pendingRedraw;
        if (replaceMode) {
            editorLayout.pendingRedraw = false;
            state.refreshSynthPanels(synthSeqIndex);
        }

        final int replaceIndex = state.activeIndex;
        // canReplace is fixed when the dialog opens. It is true only when the active index points
        // one past the last entry of this oscillator's list, so picking a file there appends a new
        // entry instead of replacing one. Example: with 3 entries and activeIndex 3, canReplace is
        // true.
        final boolean canReplace = replaceIndex == editorLayout.blockLists[oscIndex].size;
        final EfxPipeline rack = ((SynthAudioSource) editorLayout.state).extraSource;
        if (!openBrowser) {
            new FileBrowserDialog(activity3, 1).setMode(sampleRequest).setDefaultName(BaseCommonScreen.getLabelText(synthSeqIndex) + ": ").setRootEntryEnabled(sampleRequest == 5)
                    .setExtraButton(res.getString(StringIds.Y2), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateLayout();
                        }
                    }).setPreloadCallback(new IndexedSampleLoader(this, sampleRequest, replaceIndex, editorLayout, oscIndex, rack))
                    .setFileCallback(new FileBrowserDialog.FileCallback() {
                        @Override
                        public void accept(String path) {
                            // Flush failures are ignored, and the rack is stopped in every case
                            // after the dialog closes.
                            dismissOptionsDialog();
                            try {
                                editorLayout.blockLists[oscIndex].items[replaceIndex].flush();
                                state.refreshIndicator();
                                state.refreshAftertouch();
                            } catch (RuntimeException e) {
                            }

                            rack.stop();
                            state.refreshView();
                        }
                    }).setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        int defaultIndex = replaceIndex;
                        ObjectList sampleList = editorLayout.blockLists[oscIndex];
                        // If the list has grown past replaceIndex since opening, for example from
                        // 3 to 4 entries, the entry at replaceIndex is re-applied. When that index
                        // was the append slot, the entry is then removed, so the list returns to
                        // its size before the dialog opened.
                        if (defaultIndex != sampleList.size) {
                            ((Frame[]) sampleList.items)[defaultIndex].apply();
                            // Both the apply and the removal use the index captured at open time.
                            // The list size is read now, so the check compares the current size
                            // against the original slot.
                            if (canReplace) {
                                editorLayout.blockLists[oscIndex].removeAt(replaceIndex);
                            }
                        }
                    } catch (RuntimeException e) {
                        sendErrorMessage("Unable to restore the original Sample!", e);
                    }

                    // The preview rack is stopped on cancel too, even when the restore above
                    // failed.
                    rack.stop();
                }
            }).setBrowseListeners(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Frame sample = editorLayout.blockLists[oscIndex].items[replaceIndex];
                    rack.play(sample.frame.source);
                }
            }, new FileBrowserDialog.PreviewCallback() {
                @Override
                public void onPreviewToggled(boolean enabled) {
                    state.setEditEnabled(enabled);
                }
            }).show3();
        } else {
            // The keys "synthSeqIndex" and "oscId" and request code 123 must match the reads in
            // onActivityResult.
            Bundle bundle = new Bundle();
            bundle.putInt("synthSeqIndex", synthSeqIndex);
            bundle.putInt("oscId", oscIndex);
            openFileBrowser(123, sampleRequest, bundle);
        }
    }

    @Override
    public void attachViewGroup(ViewGroup container) {
        super.attachViewGroup(container);
    }

    /**
     * The primary layout's footer takes precedence. The height is 0 when neither layout exists.
     */
    protected int getFooterHeight() {
        GprdBaseActivity activity = activity3;
        PrimaryLayout primary = activity.primaryLayout;
        if (primary != null) {
            return primary.footer.bar.getHeight();
        }
        SecondaryLayout secondary = activity.secondaryLayout;
        if (secondary != null) {
            return secondary.footer.bar.getHeight();
        }
        return 0;
    }

    /**
     * The container is null when neither layout exists, so callers must check.
     */
    protected ViewGroup getFooterContainer() {
        GprdBaseActivity activity = activity3;
        PrimaryLayout primary = activity.primaryLayout;
        if (primary != null) {
            return primary.footer.container;
        }
        SecondaryLayout secondary = activity.secondaryLayout;
        if (secondary != null) {
            return secondary.footer.container;
        }
        return null;
    }

    public void loadSample(final Annotation metaInfo, final int synthSeqIndex, int oscIndex, final int sampleRequest) {
        final EqualizerPanel editorLayout = ((ChannelView2) state.audioTracks[synthSeqIndex].currentPattern).panel;
        final int replaceIndex = state.activeIndex;
        // Progress is shown only for request 5 when the file is not already in the sample pool.
        // The listener reports percent values, hence a maximum of 100.
        final boolean displayProgress = sampleRequest == 5 && !SamplePool.isLoaded(metaInfo.path);
        if (displayProgress) {
            progressDrawer.showDeterminate(100);
        }

        final int targetSlot = oscIndex;
        final StatusListener listener = new StatusListener() {
            @Override
            public void onStart() {
                progressDrawer.incrementProgress(1);
            }

            @Override
            public void onProgress(int percent) {
                progressDrawer.setProgress(percent);
            }
        };

        // Loading runs on background queue 3, off the caller's thread. The refresh calls that
        // follow therefore run on that thread too.
        BackgroundTasks.submit(3, new Runnable() {
            @Override
            public void run() {
                try {
                    int defaultIndex = replaceIndex;
                    boolean createNew;
                    Frame sample;
                    // An index equal to the list size means append. A new entry is created and
                    // committed only after its sample is set, while an existing entry is just
                    // overwritten.
                    if (defaultIndex == editorLayout.blockLists[targetSlot].size) {
                        createNew = true;
                    } else {
                        createNew = false;
                    }

                    if (createNew) {
                        sample = editorLayout.createEntry(targetSlot);
                    } else {
                        sample = editorLayout.blockLists[targetSlot].items[replaceIndex];
                    }

                    // Without progress display the sample is loaded with no listener at all.
                    sample.setCurrent(metaInfo, displayProgress ? listener : null);
                    if (createNew) {
                        sample.commit();
                    }

                    state.refreshIndicator();
                    state.refreshAftertouch();
                    state.refreshView();
                } catch (Exception e) {
                    sendErrorMessage("Unable to load Sample '" + metaInfo.name + "'!", e);
                } finally {
                    // The progress drawer is hidden even when loading fails.
                    progressDrawer.dismissDialog();
                }

            }
        });
    }

    public void loadPreset(final String path, final int synthSeqIndex, final boolean waitForUnlock) {
        progressDrawer.showIndeterminate();
        // This only hints to the runtime that memory should be reclaimed before a preset is
        // loaded.
        System.gc();
        BackgroundTasks.submit(3, new Runnable() {
            @Override
            public void run() {
                boolean locked = false;
                try {
                    if (locked = tryAcquireLock()) {
                        SfzState sfz = resolveSoundEntry(path, false, canSelect(), new StatusListener() {
                            @Override
                            public void onStart() {
                                progressDrawer.incrementProgress(1);
                            }

                            @Override
                            public void onProgress(int percent) {
                                progressDrawer.setProgress(percent);
                            }
                        });

                        EqualizerPanel selection = ((ChannelView2) state.audioTracks[synthSeqIndex].currentPattern).panel;

                        int i;
                        // When canSelect() is false every channel view is cleared before the load.
                        // When it is true each view is initialised from the preset's channel of
                        // the same index, so the preset must have at least channelViews.length
                        // channels.
                        if (!canSelect()) {
                            for (i = 0; i < selection.steps.length; ++i) {
                                ((ChannelView) selection.steps[i]).reset();
                            }
                        }

                        selection.load(sfz.synth);
                        if (canSelect()) {
                            for (i = 0; i < selection.steps.length; ++i) {
                                ((ChannelView) selection.steps[i]).initFrom(sfz.synth.steps[i], i);
                            }
                        }

                        // The mixer is reset only while a selection is active.
                        if (state.selectedIndex2 != -1) {
                            state.resetMixer();
                        }

                        state.refreshMeters();
                        state.refreshSliderRanges();
                        state.refreshStrips();
                        state.applyTrackState(true, 1);
                        state.refreshVoiceSet(1);
                        state.refreshSlots(1);
                        // The loaded synth data is cleared only after every view and state refresh
                        // has read from it.
                        sfz.synth.clearAll();
                    } else {
                        return;
                    }
                } catch (RuntimeException ex) {
                    sendErrorMessage("Unable to load Preset '" + path + "'!", ex);
                } finally {
                    progressDrawer.dismissDialog();
                    if (locked) {
                        unlockSession();
                    }
                }

                // This runs after the finally block, even when loading reported an error. The
                // pattern is refreshed unless the caller asked to wait for unlock and no deferred
                // refresh is pending.
                if (!waitForUnlock || deferredRefresh) {
                    refreshPattern(synthSeqIndex);
                    state.refreshSynthPanels(synthSeqIndex);
                }

            }
        });
    }

    void showDrumPatternDialogShort(int padIndex) {
        showDrumPatternDialog(padIndex, 4, false);
    }

    void showDrumSoundDialog(int padIndex) {
        showDrumPatternDialog(padIndex, 22, false);
    }

    void confirmDrumPatternOperation(final int padIndex, final boolean openBrowser) {
        // The shared storage confirmation is asked only before the in-app browser. The external
        // picker path goes straight on.
        if (!openBrowser && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity3, 1)) {
            IsolatedStorageUtils.showLoadDialogWithName(activity3, 5, BaseCommonScreen.getCaption(padIndex) + ": ", 1, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showDrumPatternDialog(padIndex, 5, openBrowser);
                }
            });
        } else {
            showDrumPatternDialog(padIndex, 5, openBrowser);
        }

    }

    protected void showPatternNameDialog(final int patternRequest, final int patternIndex, boolean openBrowser) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }
        Resources res = getResources();

        if (openBrowser) {
            Bundle bundle = new Bundle();
            // The key "patternIndex" and request code 103 must match the reads in
            // onActivityResult.
            bundle.putInt("patternIndex", patternIndex);
            openFileBrowser(103, patternRequest, bundle);
            return;
        }

        // Mode 0 is used for pattern files, against mode 1 for samples. The root entry is offered
        // only for request 2 when SampleFileHelper.verbose is set.
        FileBrowserDialog dialog = new FileBrowserDialog(activity3, 0).setMode(patternRequest).setRootEntryEnabled(patternRequest == 2 ? SampleFileHelper.verbose : false);
        // With patternIndex -1 no name prefix is shown.
        dialog.setDefaultName(patternIndex != -1 ? BaseCommonScreen.getPaddedText(patternIndex) + ": " : null)
                .setExtraButton(res.getString(StringIds.Y2), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLayout();
            }
        }).setFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void accept(String path) {
                loadSoundSet(path, patternIndex);
            }
        }).show3();
    }

    void confirmSampleOperation(final int synthSeqIndex, final int oscIndex, final boolean openBrowser) {
        if (!openBrowser && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity3, 1)) {
            IsolatedStorageUtils.showLoadDialogWithName(activity3, 5, BaseCommonScreen.getLabelText(synthSeqIndex) + ": ", 1, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showSampleOptionsDialog(synthSeqIndex, oscIndex, 5, openBrowser);
                }
            });
        } else {
            showSampleOptionsDialog(synthSeqIndex, oscIndex, 5, openBrowser);
        }

    }

    TrackSet resolveTrackSet(String path, int folderKind, StatusListener listener) {
        TrackSet trackSet = SampleFileHelper.loadSoundSet(path, listener);
        int folderType;
        // Folder kind 1 maps to folder 6 and kind 2 to folder 7. Every other value maps to folder
        // 0.
        if (folderKind != 1) {
            if (folderKind != 2) {
                folderType = 0;
            } else {
                folderType = 7;
            }
        } else {
            folderType = 6;
        }
        // A file outside the standard folder for its kind loses its stored save path. It gets a
        // new one built from that folder plus baseName and the folder's extension, so a later save
        // goes into the standard folder.
        if (!path.startsWith(SampleFileHelper.getFolderPath(folderType))) {
            trackSet.artist = null;
        }
        if (trackSet.artist == null) {
            trackSet.artist = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(folderType), trackSet.title + SampleFileHelper.getFolderExtension(folderType));
        }
        // Entries from the app's private storage keep neither a name nor a save path.
        if (path.startsWith(AppDirs.getTempDir(activity3.getPackageName()).getAbsolutePath())) {
            trackSet.title = null;
            trackSet.artist = null;
        }
        return trackSet;
    }

    protected void showSoundSetOptions(final TrackSet trackSet, final int patternIndex) {
        Resources res = getResources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View dialog = inflater.inflate(LayoutIds.o1, (ViewGroup) null);
        View viewV = dialog.findViewById(ViewIds.Yi);
        BaseCommonScreen.applyFrameBackground(viewV);
        View viewW = dialog.findViewById(ViewIds.oj);
        BaseCommonScreen.applyFrameBackground(viewW);
        View viewX = dialog.findViewById(ViewIds.th);
        BaseCommonScreen.applyFrameBackground(viewX);
        TextView msg = (TextView) dialog.findViewById(ViewIds.Bu);
        String message = res.getString(StringIds.a5);
        msg.setText(message);
        FlagSet2 options = trackSet.settings;
        final CheckBox a = setCheckBoxState(dialog, ViewIds.Yf, options.flag1);
        final CheckBox b = setCheckBoxState(dialog, ViewIds.Pf, options.flag2);
        // c and d both start checked when either flag1 or flag2 is set. Their results are written
        // back to flag4 and flag5, not to the flags that seeded them.
        final CheckBox c = setCheckBoxState(dialog, ViewIds.Tf, options.flag1 || options.flag2);
        final CheckBox d = setCheckBoxState(dialog, ViewIds.Xf, options.flag1 || options.flag2);
        // In device mode two the three boxes seeded from flag6 always start unchecked. Their
        // results still go to flag6, flag7 and flag8.
        final CheckBox e = setCheckBoxState(dialog, ViewIds.hg, DeviceSupport.isModeTwo() ? false : options.flag6);
        final CheckBox f = setCheckBoxState(dialog, ViewIds.jg, DeviceSupport.isModeTwo() ? false : options.flag6);
        final CheckBox g = setCheckBoxState(dialog, ViewIds.ng, DeviceSupport.isModeTwo() ? false : options.flag6);
        final CheckBox h = setCheckBoxState(dialog, ViewIds.Pe, options.flag9);
        final CheckBox i = setCheckBoxState(dialog, ViewIds.sf, options.flag10);
        final CheckBox j = setCheckBoxState(dialog, ViewIds.Rf, options.flag3);
        // The value 8 is View.GONE. Each section is hidden when none of its flags is set in the
        // loaded set.
        if (!options.flag1 && !options.flag2 && !options.flag4 && !options.flag5 && !options.flag3) {
            viewV.setVisibility(8);
        }

        if (!options.flag6 && !options.flag7 && !options.flag8) {
            viewW.setVisibility(8);
        }

        if (!options.flag9 && !options.flag10) {
            viewX.setVisibility(8);
        }

        View selectAllView = dialog.findViewById(ViewIds.S);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select all and clear all touch only enabled boxes. A disabled box keeps whatever
                // state it was given.
                if (a.isEnabled()) {
                    a.setChecked(true);
                }

                if (b.isEnabled()) {
                    b.setChecked(true);
                }

                if (c.isEnabled()) {
                    c.setChecked(true);
                }

                if (d.isEnabled()) {
                    d.setChecked(true);
                }

                if (e.isEnabled()) {
                    e.setChecked(true);
                }

                if (f.isEnabled()) {
                    f.setChecked(true);
                }

                if (g.isEnabled()) {
                    g.setChecked(true);
                }

                if (h.isEnabled()) {
                    h.setChecked(true);
                }

                if (i.isEnabled()) {
                    i.setChecked(true);
                }

                if (j.isEnabled()) {
                    j.setChecked(true);
                }

            }
        });
        View clearAllView = dialog.findViewById(ViewIds.S6);
        clearAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (a.isEnabled()) {
                    a.setChecked(false);
                }

                if (b.isEnabled()) {
                    b.setChecked(false);
                }

                if (c.isEnabled()) {
                    c.setChecked(false);
                }

                if (d.isEnabled()) {
                    d.setChecked(false);
                }

                if (e.isEnabled()) {
                    e.setChecked(false);
                }

                if (f.isEnabled()) {
                    f.setChecked(false);
                }

                if (g.isEnabled()) {
                    g.setChecked(false);
                }

                if (h.isEnabled()) {
                    h.setChecked(false);
                }

                if (i.isEnabled()) {
                    i.setChecked(false);
                }

                if (j.isEnabled()) {
                    j.setChecked(false);
                }

            }
        });
        String prefix = "";
        if (patternIndex != -1) {
            prefix = BaseCommonScreen.getPaddedText(patternIndex) + ": ";
        }

        String folderName = SampleFileHelper.getFolderDisplayName(2);
        // The second format argument is left empty, so only the folder name fills the title.
        String titleText = res.getString(StringIds.X4, new Object[]{folderName, ""});
        Dialog optionsDialog = (new ExtendedAlertBuilder(activity3)).setTitle(prefix + titleText).setView(dialog).setPositiveButton(res.getString(StringIds.s6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only an index in the range 0 to EmulatorCore.threshold - 1 selects a pattern.
                // -1 and any out-of-range value release resources instead.
                if (patternIndex >= 0 && patternIndex < EmulatorCore.threshold) {
                    resetAndSelect(patternIndex);
                } else {
                    releaseResources3();
                }

                try {
                    FlagSet2 selection = new FlagSet2();
                    selection.flag1 = a.isChecked();
                    selection.flag2 = b.isChecked();
                    // The checkbox order on screen differs from the flag numbering: c maps to
                    // flag4, d to flag5, and j to flag3. Keep this mapping in step with the
                    // initial states set above.
                    selection.flag4 = c.isChecked();
                    selection.flag5 = d.isChecked();
                    selection.flag6 = e.isChecked();
                    selection.flag7 = f.isChecked();
                    selection.flag8 = g.isChecked();
                    selection.flag9 = h.isChecked();
                    selection.flag10 = i.isChecked();
                    selection.flag3 = j.isChecked();
                    // The apply and refresh steps run inside one try block. A failure in any of
                    // them is reported under the set's album name, and the steps after it are
                    // skipped.
                    StateApplier.apply(trackSet, selection, patternIndex, state);
                    state.refreshAll();
                    trackSet.resetTracks();
                    state.refreshView();
                } catch (RuntimeException ex) {
                    sendErrorMessage("Unable to load Sound Set '" + trackSet.album + "'!", ex);
                }

            }
        }).setNegativeButton(res.getString(StringIds.y0), DialogUtils.cancelListener).create();
        // Cancelling resets the tracks, just as a successful apply does after loading.
        optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                trackSet.resetTracks();
            }
        });
        optionsDialog.show();
    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed while a dialog is showing.
        return activeDialog != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle2;
        switch (requestCode) {
            case 100:
                // -1 is Activity.RESULT_OK. A cancelled picker or a missing intent does nothing.
                if (resultCode == -1 && data != null) {
                    Uri uri = data.getData();
                    BaseActivity.setPendingImport(uri, activity3.getUriType(uri), true);
                    releaseResources3();
                }
                break;
            case 103:
                // The stored bundle is removed before the result code is checked. A cancelled
                // picker therefore does not leave a stale bundle behind. Results with no stored
                // bundle are ignored.
                Bundle bundle6 = (Bundle) pendingBundles.get(requestCode);
                if (bundle6 != null) {
                    pendingBundles.remove(requestCode);
                    if (resultCode == -1 && data != null) {
                        int patternRequest = bundle6.getInt("folderType");
                        int patternIndex = bundle6.getInt("patternIndex");
                        Uri trackUri = data.getData();
                        // If the import fails the method returns at once, skipping the follow-up
                        // load and any cleanup in this case.
                        if (!importUri(trackUri, patternRequest)) {
                            return;
                        }

                        String entryName = activity3.getDisplayName(trackUri);
                        activity3.loadUriWithTrack(entryName, trackUri, patternRequest, patternIndex, this);
                    }
                }
                break;
            case 104:
                Bundle bundle5 = (Bundle) pendingBundles.get(requestCode);
                if (bundle5 != null) {
                    pendingBundles.remove(requestCode);
                    if (resultCode == -1 && data != null) {
                        int lengthFolderType = bundle5.getInt("folderType");
                        int lengthSeqIndex = bundle5.getInt("synthSeqIndex");
                        Uri lengthUri = data.getData();
                        if (!importUri(lengthUri, lengthFolderType)) {
                            return;
                        }

                        String lengthEntryName = activity3.getDisplayName(lengthUri);
                        activity3.loadUriWithLength(lengthEntryName, lengthUri, lengthFolderType, lengthSeqIndex, this);
                        // Resources are released only after the load call for the length result.
                        // The drum result does the same.
                        releaseResources3();
                    }
                }
                break;
            case 121:
                bundle2 = (Bundle) pendingBundles.get(requestCode);
                if (bundle2 != null) {
                    pendingBundles.remove(requestCode);
                    if (resultCode == -1 && data != null) {
                        int targetFolderType = bundle2.getInt("folderType");
                        Uri targetUri = data.getData();
                        if (!importUri(targetUri, targetFolderType)) {
                            return;
                        }

                        String slotEntryName = activity3.getDisplayName(targetUri);
                        activity3.loadUriToTarget(slotEntryName, targetUri, targetFolderType, this);
                    }
                }
                break;
            case 122:
                bundle2 = (Bundle) pendingBundles.get(requestCode);
                if (bundle2 != null) {
                    pendingBundles.remove(requestCode);
                    if (resultCode == -1 && data != null) {
                        int drumFolderType = bundle2.getInt("folderType");
                        int drumSeqIndex = bundle2.getInt("drumSeqIndex");
                        Uri drumUri = data.getData();
                        if (!importUri(drumUri, drumFolderType)) {
                            return;
                        }

                        String drumEntryName = activity3.getDisplayName(drumUri);
                        activity3.loadUriWithOptions(drumEntryName, drumUri, drumFolderType, drumSeqIndex, this);
                        releaseResources3();
                    }
                }
                break;
            case 123:
                bundle2 = (Bundle) pendingBundles.get(requestCode);
                if (bundle2 != null) {
                    pendingBundles.remove(requestCode);
                    if (resultCode == -1 && data != null) {
                        int bankFolderType = bundle2.getInt("folderType");
                        int bankSeqIndex = bundle2.getInt("synthSeqIndex");
                        int oscId = bundle2.getInt("oscId");
                        Uri bankUri = data.getData();
                        if (!importUri(bankUri, bankFolderType)) {
                            return;
                        }

                        String bankEntryName = activity3.getDisplayName(bankUri);
                        activity3.loadUriWithBank(bankEntryName, bankUri, bankFolderType, bankSeqIndex, oscId, this);
                        // The options dialog is closed only after a successful import and load
                        // hand-off.
                        dismissOptionsDialog();
                    }
                }
                break;
            case 124:
                bundle2 = (Bundle) pendingBundles.get(requestCode);
                if (bundle2 != null) {
                    pendingBundles.remove(requestCode);
                    if (resultCode == -1 && data != null) {
                        int slotFolderType = bundle2.getInt("folderType");
                        Uri slotUri = data.getData();
                        if (!importUri(slotUri, slotFolderType)) {
                            return;
                        }

                        String displayName = activity3.getDisplayName(slotUri);
                        activity3.loadUriWithSlot(displayName, slotUri, slotFolderType, this);
                        dismissProjectDialog();
                    }
                }
        }

    }

    public void onPadTouched(int patternIndex, int actionId, int step, int page, boolean toggle, View view) {
        int tick;
        // There are 16 steps per page. Example: page 2 and step 3 give tick 35.
        tick = step + page * 16;
        handlePadAction(patternIndex, actionId, tick, toggle, view);
    }

    Arrangement resolveArrangement(String path, StatusListener listener) {
        Arrangement arrangement = SampleFileHelper.loadProject(path, listener);
        // Arrangements always use folder 1, with the same save-path rules as resolveTrackSet.
        if (!path.startsWith(SampleFileHelper.getFolderPath(1))) {
            arrangement.comment = null;
        }
        if (arrangement.comment == null) {
            arrangement.comment = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(1), arrangement.title + SampleFileHelper.getFolderExtension(1));
        }
        // Entries from the app's private storage keep neither a name nor a save path.
        if (path.startsWith(AppDirs.getTempDir(activity3.getPackageName()).getAbsolutePath())) {
            arrangement.title = null;
            arrangement.comment = null;
        }
        return arrangement;
    }

    public void handlePadAction(int patternIndex, int actionId, int tick, boolean toggle, View layout) {
        // Each track type is followed by its own sync call. An unknown actionId changes no track,
        // but dispatchSwitch still runs.
        switch (actionId) {
            case 0:
                // patternIndex selects a track only for actions 0 and 1. The other actions use
                // single shared tracks.
                handleRowAction(state.instrumentTracks[patternIndex], tick, toggle, layout);
                state.syncTrackRoute(patternIndex, actionId, false);
                break;
            case 1:
                handleRowAction(state.audioTracks[patternIndex], tick, toggle, layout);
                state.syncTrackRoute(patternIndex, actionId, false);
                break;
            case 2:
                handleRowAction(state.auxTrack, tick, toggle, layout);
                state.applyTrackEnable(false);
                break;
            case 3:
                handleRowAction(state.controlTrack, tick, toggle, layout);
                state.sendSysex(false);
                break;
            case 4:
                handleRowAction(state.masterTrack, tick, toggle, layout);
                state.updateSlotLeds(false);
        }

        state.dispatchSwitch(patternIndex, actionId);
    }

	static FaderControl facade;
	static Dialog tabDialog = null;
	static String pendingName = null;
	static Dialog bankDialog = null;
	String selectedName;
	static Dialog activeDialog3 = null;
	AlertDialog alertDialog = null;

	/**
	 * Holds the activity and the task only weakly, so a queued message keeps neither alive. If
	 * either is gone by delivery time, the message is dropped.
	 */
	/** A sound load that SoundLoadHandler finishes: which track it is for and how it applies. */
	static class SoundLoadTask {
		String name;
		int trackIndex;
		int loadMode;
		boolean replace;

		boolean isReplace() { return replace; }

		String getName() { return name; }
	}

	/** A load that produced nothing: no preview is pending any more. */
	void resetLoadState() {
		dialogName = null;
		requestWorkerCancel();
	}

	void refreshLoadViews() {
		state.refreshView();
	}

	/** The loaded sound replaces the one of the active track. */
	void replaceSound(SfzState sound) {
		applyLoadedSound(sound, null, state.activeIndex, 0, false, true);
	}

	/** Loads a resolved sound into a synth track, as loadPreset does, and refreshes its views. */
	void applyLoadedSound(SfzState sound, String name, int trackIndex, int loadMode, boolean keepChannels, boolean refresh) {
		EqualizerPanel target = ((ChannelView2) state.audioTracks[trackIndex].currentPattern).panel;
		target.load(sound.synth);
		sound.synth.clearAll();
		if (refresh) {
			refreshPattern(trackIndex);
			state.refreshSynthPanels(trackIndex);
		}
	}

	static class SoundLoadHandler extends MainHandler {
		private final WeakReference<BaseEditorActivity> activityRef;
		private final WeakReference<SoundLoadTask> taskRef;

		SoundLoadHandler(BaseEditorActivity activity, SoundLoadTask task) {
			activityRef = new WeakReference<>(activity);
			taskRef = new WeakReference<>(task);
		}

		@Override
		public void handleMessage(Message message) {
			BaseEditorActivity activity = activityRef.get();
			SoundLoadTask task = taskRef.get();
			if(activity != null && task != null) {
				SfzState result = (SfzState) message.obj;
				// A null result means the load produced nothing. Load state and views are reset
				// and the progress indicator is closed. Neither success branch ends progress here.
				if(result == null) {
					activity.resetLoadState();
					activity.refreshLoadViews();
					activity.progressDrawer.dismissDialog();
				} else if(task.isReplace()) {
					activity.replaceSound(result);
				} else {
					activity.applyLoadedSound(result, task.getName(), task.trackIndex, task.loadMode, false, true);
				}
			}
		}
	}

	/**
	 * The stored label survives only for entries inside folder 19. Otherwise it is rebuilt from
	 * folder 19, the name and that folder's extension, e.g. name "Pad" becomes folder19 joined
	 * with "Pad" plus the extension.
	 */
	SynthState resolveBankEntry(String entryName, StatusListener listener) {
		SynthState state = SampleFileHelper.loadSampleFile(entryName, listener);
		if(!entryName.startsWith(SampleFileHelper.getFolderPath(19))) {
			state.label = null;
		}
		if(state.label == null) {
			state.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), 
					state.name+SampleFileHelper.getFolderExtension(19));
		}
		// Autosave entries keep neither name nor label, even the one just rebuilt. This check must
		// stay last.
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.name = null;
			state.label = null;
		}		
		return state;
	}

	protected void showNameDialog(final int index, int fileMode,
								  boolean showSettingsOnly) {
		// Nothing opens without usable storage; an error dialog is shown instead.
		if(!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		final Resources r = getResources();

		// Settings-only mode skips the browser and audition logic. It hands the slot index to
		// request 104 under the "synthSeqIndex" key.
		if(showSettingsOnly) {
			Bundle args = new Bundle();
			args.putInt("synthSeqIndex", index);
			openFileBrowser(104, fileMode, args);
		} else {
			currentName = null;

			final ChannelView2 ch = ((ChannelView2) state.audioTracks[index].currentPattern);
			// Remembers whether this call unmuted the channel. Only then does cancel mute it
			// again.
			final boolean autoMuted;

			//Unmute while the browser is open, restored on cancel
			if((autoMuted = ch.panel.muted)) {
				ch.panel.muted = false;

				state.refreshPanels(index);
			}
	
			new FileBrowserDialog(activity3, 1)
			.setMode(fileMode)
			.setRootEntryEnabled(fileMode == 3? SampleFileHelper.verbose: false)
			.setDefaultName(BaseCommonScreen.getLabelText(index) + ": ")
			.setExtraButton(r.getString(StringIds.menuManual), new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					onShowDetails();
				}
			})
			.setPreloadCallback(new FileBrowserDialog.FileCallback() {
				// Each preview loads the preset into the slot with the audition flag set. A
				// running worker is cancelled only when a different, already-known name arrives.
				@Override public void accept(String name) {
					if(currentName != null && !currentName.equals(name)) {
						currentName = name;
						requestWorkerCancel();
					}
					loadPreset(name, index, true);
				}
			})
			.setFileCallback(new FileBrowserDialog.FileCallback() {
				// On confirm the worker is stopped and the slot's pattern and panels are redrawn.
				// The chosen name is kept for later use.
				@Override public void accept(String name) {
					releaseResources3();
					requestWorkerCancel();

					refreshPattern(index);
					state.refreshPanels(index);

					lastEnteredName = name;
				}
			})
			.setCancelListener(new DialogInterface.OnCancelListener() {
				// Cancel resets the slot and restores the mute state it had before the browser
				// opened.
				@Override public void onCancel(DialogInterface dlg) {
					requestWorkerCancel();

					resetSlot(index);
					
					if(autoMuted) {
						ch.panel.muted = true;
					
						state.refreshPanels(index);
					}
				}
			})
			.setBrowseClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					playTestNotes(index);
				}
			})
			.show3();
		}
	}

	/**
	 * Same label rules as resolveBankEntry, but against folder 20.
	 */
	SynthState resolvePresetEntry(String entryName, StatusListener listener) {
		SynthState state = SampleFileHelper.loadSample(entryName, listener); 
		if(!entryName.startsWith(SampleFileHelper.getFolderPath(20))) {
			state.label = null;
		}
		if(state.label == null) {
			state.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(20), 
					state.name+SampleFileHelper.getFolderExtension(20));
		}
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.name = null;
			state.label = null;
		}		
		return state;
	}

	protected void captureSample(final AudioWriter.ExportSettings plan) {
        // The bound record row hears of the capture start even if a capture is already running and the
        // method returns right after.
        FaderControl f = cachedSession;
        if(f != null) {
            f.forceOn();
		}
		if(EmulatorCore.isGlobalActive()) {
			return;
		}
		BackgroundTasks.run(7, new Runnable() {
			@Override public void run() {
				try {
					// The free storage figure is stored into the plan before loading, on the
					// background thread.
					plan.speakerConfig = StorageUtils.getAvailableMegabytes(activity3);
					
					state.loadCaptured(plan);
					
					state.refreshDisplay();
					startSampleThread(playbackWatcher);
				} catch(Exception e) {
					sendErrorMessage("Unable to capture Sample from Mic!", e);
					releaseActiveTask();
					state.refreshDisplay();
				}
			}
		});
	}

	
	boolean onPadTouched2(int x, int y, int index, int bank, boolean tapped2, View v) {
		//16 pads per bank
		int padIndex = bank*16 + index;
		if(padIndex >= EmulatorCore.threshold) {
			return false;
		}
		// With a cursor active the touch goes to onPadTouched; otherwise the menu of the track's
		// pattern at the flat index opens.
		if(state.hasCursor()) {
			onPadTouched(x, y, index, bank, tapped2, v);
			return true;
		}
		showTabDialog(x, y, padIndex);
		return true;
	}

	
	/**
	 * Same label rules as the other resolvers, applied to genre and album against folder 2.
	 */
	TrackSet resolveSoundFile(String entryName, StatusListener listener) {
		TrackSet state = SampleFileHelper.loadBouncedSet(entryName, listener);

		if(!entryName.startsWith(SampleFileHelper.getFolderPath(2))) {
			state.genre = null;
		}
		if(state.genre == null) {
			state.genre = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(2), 
					state.album+SampleFileHelper.getFolderExtension(2));
		}
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.album = null;
			state.genre = null;
		}			
		return state;
	}

	
	/**
	 * Synchronized so at most one playback thread exists. A second call while one runs does
	 * nothing.
	 */
	protected synchronized void startSampleThread(TimerCallback r) {
		if(activeTask == null) {
			// No thread is started once this screen is detached from its container (the control
			// bar's screen starts one for the song export it runs).
			if(container == null) return;
		
			// 1000 ms period, at lowest priority so it yields to audio and UI work.
			PlaybackThread task = new PlaybackThread(r, 1000L);
			task.setPriority(Thread.MIN_PRIORITY);
			activeTask = task;
			task.start();
		}
	}

	
	@Override
	public void onBackPressed() {
        showPendingDialog();
	}

	public void selectPad(int x, int y, boolean silent, View v) {
        // Row-major index, 16 pads per row: x=3, y=2 gives 35.
        onPadTapped(x + (y * 16), EngineSettings.DEFAULT_RECORDER, silent, v);
	}

	void showDefaultTabDialog() {
		showTabDialog(null);
	}

	void releaseResources2() {
        // The engine is stopped before it is reset. The bound record row is notified only after both.
        PlaybackSession.currentEngine.writer.stop();
        PlaybackSession.currentEngine.reset();

        FaderControl f = cachedSession;
        if(f != null) {
            f.resetState();
        }
	}

	public void onPadTapped(int index, boolean cancel, boolean dismiss, View v) {
		// Out-of-range indexes are ignored silently, without toast or refresh.
		if(index >= 0 && index < EmulatorCore.threshold) {
            final Resources r = getResources();

            //switchOffPending: not in auto mode; msg selects the feedback toast (11 or 12)
            final boolean switchOffPending;
            int msg;
			// In auto mode the toast depends on the override state. An active override moves the
			// instrument position, and overrideIndex -1 means no previous pad to name. Auto mode
			// sets msg to 0, so no dismiss toast follows.
			if(state.isAutoMode()) {
                final String padIndex = BaseCommonScreen.getPaddedText(index);

                final Sequencer3 master = state;
                final boolean wasOverride = master.overrideActive;
                final int oldIndex = master.overrideIndex;
                final boolean noOverride = (oldIndex == -1);
                if(wasOverride) {
                    master.setInstrumentPosition(index);

                    final String oldIndex2 = BaseCommonScreen.getPaddedText(oldIndex);
                    Toast.makeText(activity3, r.getString(StringIds.p9, oldIndex2, padIndex), Toast.LENGTH_LONG).show();
                } else if(noOverride) {
                    master.applyEachIndex(index);

                    Toast.makeText(activity3, r.getString(StringIds.X8, padIndex), Toast.LENGTH_LONG).show();
                } else {
                    master.applyEachIndex(index);

                    final String oldIndex2 = BaseCommonScreen.getPaddedText(oldIndex);
                    Toast.makeText(activity3, r.getString(StringIds.T1, oldIndex2, padIndex), Toast.LENGTH_LONG).show();
                }
                switchOffPending = false;
                msg = 0;
			} else {
				switchOffPending = true;
				msg = 11;
			}

			// An active cursor is cleared, with a toast telling the user.
			if(state.hasCursor()) {
				Toast.makeText(activity3, r.getString(StringIds.w1), Toast.LENGTH_LONG).show();

				state.clearCursor();
			}

			// cancel chooses setIndexAll; otherwise only the track count is set.
			if(cancel) {
				state.setIndexAll(index, true);
			} else {
				state.setTrackCount(index, true);
			}

			// Outside auto mode, in export mode, idle tracks are flagged when a toggle is pending
			// and switched off otherwise. The feedback then switches to message 12.
			if(switchOffPending && state.isExportMode()) {
				final Sequencer3 master = this.state;
				final boolean signaled = master.pendingToggle;

                for(Sequencer2 track: master.tracks) {
					if(track.isSilent()) {
						if(signaled) {
							track.setArmed(true);
						} else {
							track.switchOff(false);
						}
					}
				}

                msg = 12;
			}

            if(dismiss) {
				if(msg == 11) {
					Toast.makeText(activity3, r.getString(StringIds.r7, BaseCommonScreen.getPaddedText(index)), Toast.LENGTH_LONG).show();
				} else if(msg == 12) {
                    Toast.makeText(activity3, r.getString(StringIds.q7, BaseCommonScreen.getPaddedText(index)), Toast.LENGTH_LONG).show();
				}
				// The dialog is read into a local first so the delayed dismiss still targets it if
				// the field changes. It closes 200 ms later, and only when a view is available to
				// post on.
				final Dialog dialog = bankDialog;
                if(dialog != null && v != null) {
                    v.postDelayed(new Runnable() {
                        @Override public void run() {
                            dialog.dismiss();
                        }
                    }, 200L);
                }
            }

			state.refreshStepLabels();	
		}
	}

	
	SfzState resolveSoundEntry(String entryName, boolean convert, boolean bounce, StatusListener listener) {
		// Entries from folder 15 load with the init sound preset as their source. Their author is
		// always rebuilt from folder 3, even when the file lies inside it.
		final boolean newInstall = SampleFileHelper.matchesFolderType(entryName, 15);

		final SfzState state;

		if(newInstall) {
			state = SampleFileHelper.loadPatternFileWithSource(
					entryName, SampleFileHelper.joinPath("initsynthpresets:", "Init Sound.gsy"),
					convert, bounce, listener);
		} else
			state = SampleFileHelper.loadPatternFile(
					entryName, convert, bounce, listener);

		if(!entryName.startsWith(SampleFileHelper.getFolderPath(3)) || newInstall) {
			state.synth.author = null;
		}
		if(state.synth.author == null) {
			state.synth.author = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(3), 
					state.synth.title + SampleFileHelper.getFolderExtension(3));
		}
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.synth.title = null;
			state.synth.author = null;
		}
		return state;
	}

	void showTabDialog(final String defaultTabId) {
		// Only one tab dialog at a time; the field is cleared again on dismiss.
		if(tabDialog != null) return;

		final Resources r = getResources();
		
		final String defaultTabId1;
		final String defaultTabId2;
		final String defaultTabId3;
		final String defaultTabId4;
		final String defaultTabId5;
		final String defaultTabId6;
		final String defaultTabId7;

		defaultTabId1 = r.getString(StringIds.Gf);
		defaultTabId2 = r.getString(StringIds.Nf);
		defaultTabId3 = r.getString(StringIds.rf);
		defaultTabId4 = r.getString(StringIds.Df);
		defaultTabId5 = r.getString(StringIds.xf);
		defaultTabId6 = r.getString(StringIds.Pf);
		defaultTabId7 = r.getString(StringIds.Cf);

		final View buttonPanel1;
		final View buttonPanel2;
		final View buttonPanel3;
		final View buttonPanel4;
		final View buttonPanel5;
		final View buttonPanel6;
		final View buttonPanel7;

		final View dlgView = LayoutInflater.from(activity3).inflate(LayoutIds.G0, null);


		buttonPanel1 = dlgView.findViewById(ViewIds.ps);
		buttonPanel2 = dlgView.findViewById(ViewIds.ws);
		buttonPanel3 = dlgView.findViewById(ViewIds.bs);
		buttonPanel4 = dlgView.findViewById(ViewIds.ns);
		buttonPanel5 = dlgView.findViewById(ViewIds.hs);
		buttonPanel6 = dlgView.findViewById(ViewIds.ys);
		buttonPanel7 = dlgView.findViewById(ViewIds.ms);

		final CustomTabHost tabHost = (CustomTabHost) dlgView.findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedAdapter(new CustomTabHost.TabChangeListener() {
        	private boolean init = false;
        	private Set<String> shown = new HashSet<String>();
        	
        	@Override
        	public void onTabSelected(String tabId) {
				//the first selection is the initial one and is not remembered
				if(init) {
					if(defaultTabId == null) {
						lastPatternName = tabId;
					}
				} else {
					init = true; 
				}

				//each tab's buttons are bound once, on first display
        		if(!shown.contains(tabId)) {
        			shown.add(tabId);

					if (defaultTabId1.equals(tabId)) {
						bindButtons(buttonPanel1);
					} else if (defaultTabId2.equals(tabId)) {
						bindTransportButtons(buttonPanel2);
					} else if (defaultTabId3.equals(tabId)) {
						bindEditButtons(buttonPanel3);
					} else if (defaultTabId4.equals(tabId)) {
						bindGestureButtons(buttonPanel4);
					} else if (defaultTabId5.equals(tabId)) {
						bindProjectButtons(buttonPanel5);
					} else if (defaultTabId6.equals(tabId)) {
						bindTransportButtons2(buttonPanel6);
					} else if (defaultTabId7.equals(tabId)) {
						bindLinkButtons(buttonPanel7);
					}
        		}
        	}
        });

        AlertDialog.Builder builder = new ExtendedAlertBuilder(activity3)
        .setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dlg) {
				// Tabs are added only once the dialog shows. The first selection follows:
				// requested tab, else last remembered, else tab 0.
				tabHost.initTabs();
				tabHost.addContentTab(ViewIds.ps, defaultTabId1, defaultTabId1);
				tabHost.addContentTab(ViewIds.ws, defaultTabId2, defaultTabId2);
				tabHost.addContentTab(ViewIds.bs, defaultTabId3, defaultTabId3);
				tabHost.addContentTab(ViewIds.ns, defaultTabId4, defaultTabId4);
				tabHost.addContentTab(ViewIds.hs, defaultTabId5, defaultTabId5);
				tabHost.addContentTab(ViewIds.ys, defaultTabId6, defaultTabId6);
				tabHost.addContentTab(ViewIds.ms, defaultTabId7, defaultTabId7);
				
				if(defaultTabId != null) tabHost.setCurrentTabHostTabByTag(defaultTabId);
				else {
					if(lastPatternName == null) tabHost.setCurrentTabHostTab(0);
					else tabHost.setCurrentTabHostTabByTag(lastPatternName);
				}
			}
		});

		final Dialog dialog = builder.setView(dlgView).create();
		tabDialog = dialog;

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				tabDialog = null;
			}
		});

		dialog.show();
	}

	protected void saveCapturedSample(int mode) {
        FaderControl f = cachedSession;
        if(f != null) {
            f.resetState();
		}
		// With no capture running, the sample is saved directly and the recorder path is skipped.
		if(!EmulatorCore.isGlobalActive()) {
			scheduleCallback(null);
		} else {
			final AudioWriter.ExportSettings plan = state.getCapturePlan();
			// Without a play state the recorder is closed and the playback thread released, so
			// capture does not stay open.
			if(plan == null) {
                PlaybackSession.currentEngine.writer.stop();

				sendErrorMessage("ERROR: Unable to save captured sample!", new RuntimeException());

                releaseActiveTask();
			} else {
				// Mode 4 uses a fast stop and halves the progress steps, 100 instead of 200.
				final boolean fastStop = (mode == 4);
				progressDrawer.showDeterminate(fastStop? 100: 200);

				final Resources r = getResources();

				BackgroundTasks.run(7, new EditorSampleSaveTask(this, fastStop, plan, mode, r));
			}
		}
	}

	boolean onPadTapped2(int x, int y, boolean silent, View v) {
		// Same row-major index as selectPad: x=3, y=2 gives 35.
		int index = y * 16 + x;
		if(index >= EmulatorCore.threshold) {
			return false;
		}
		// In auto mode the pad is only selected and false is returned; otherwise the pad is
		// opened.
		if(state.isAutoMode()) {
			selectPad(x, y, silent, v);
			return false;
		}
		showTabDialog(index);
		return true;
	}

	protected void setupSeekBar(VerticalSeekBar sb, ViewGroup rootView) {
		boolean futureUsed = false;
		setupVerticalSeekStyled(sb, 0, 0, futureUsed);
	
		sb.applyFontSize(rootView, computeScaleInverse(), getTypeface(), 0);
	}

	
	void showItemList(final MidiTrack track) {
		// Only one list dialog at a time; dismissal clears the field.
		if(alertDialog != null) return;

		final Resources r = getResources();

   		final ListView list = new ListView(activity3);
   		list.setItemsCanFocus(false);
   		list.setFastScrollEnabled(true);
   		list.setCacheColorHint(Color.TRANSPARENT);
   		list.setScrollbarFadingEnabled(false);
	
        populateSlotList(list, track);
        								
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showChooserDialog(list, track, position);
			}
		});

		//Custom title view holding the caption and an extra button
		final View titleView = LayoutInflater.from(activity3).inflate(LayoutIds.f, null);
		((TextView)titleView.findViewById(ViewIds.Ax)).setText(r.getString(StringIds.m5, r.getString(StringIds.s0)));
		Button b = (Button)titleView.findViewById(ViewIds.uc);
		b.setText(r.getString(StringIds.Fd));
		b.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
                updateListChecks(list, track);
			}
		});
		final AlertDialog.Builder b2 = new ExtendedAlertBuilder(activity3)
			.setCustomTitle(titleView);
		b2.setView(list)
				.setPositiveButton(r.getString(StringIds.s6),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int i) {
								showImportDialog(track);
							}
						})
				.setNegativeButton(r.getString(StringIds.y0), DialogUtils.cancelListener)
		;
		final AlertDialog dialog = b2.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface arg0) {
                alertDialog = null;
			}
		});
		alertDialog = dialog;
        dialog.show();

        // Runs after show() so the dialog's buttons exist when they are updated.
        updateDialogButton(track);
	}

	
	void importSoundBank(final MidiTrack track, final boolean windowMode, final boolean overwrite, final int length) {
		progressDrawer.showIndeterminate();

		BackgroundTasks.run(3, new Runnable() {
			@Override public void run() {
				// Another session holds the lock, so this import does nothing.
				if(!tryAcquireLock()) return;
				try {
					StatusListener listener = new StatusListener() {
						@Override public void onStart() {
							progressDrawer.incrementProgress(1);
						}

						@Override public void onProgress(int progress) {
							progressDrawer.setProgress(progress);
						}
					};

					// On these device modes, a default kit is loaded only for tracks that need it.
					// The finally block releases both again.
					if(DeviceSupport.isModeZeroTwoOrThree()) {
						if(track.hasSustain()) {
							String folder = SampleFileHelper.getFolderPath(12);
							String ext = SampleFileHelper.getFolderExtension(12);
							String name = "GM Drum Kit - Mixed" + ext;
							track.selection = SampleFileHelper.loadBouncedSet(SampleFileHelper.joinPath(folder, name), null);
						}
					}

					if(DeviceSupport.isModeZeroOneOrThree()) {
						if(track.hasPlayingNote()) {
							String folder = SampleFileHelper.getFolderPath(11);
							String ext = SampleFileHelper.getFolderExtension(11);
							String name = "PCM Based Presets/GM Drum Kit - Mixed PH" + ext;
							track.playback = SampleFileHelper.loadPatternFile(SampleFileHelper.joinPath(folder, name), false, true, null);
						}
					}

					state.clearSteps();
					state.loadSteps(listener);
						
					int maxCount = state.loadPattern(track, windowMode, overwrite, length);
			
					state.setEnabled(true);
						
					state.refreshAll2();

					System.gc();
					System.gc();
					
					state.reset();

					//Warn when the note limit is exceeded
					if(maxCount > EmulatorCore.columnCount) {
						Resources r = getResources();
						sendInfoMessageWithCheck(r.getString(StringIds.p5),
								r.getString(StringIds.o5, 
										EmulatorCore.columnCount, maxCount,
										""), true);
					}
				} catch(Exception e) {
					sendErrorMessage("Unable to import "+track.name+"'!", e);
				} finally {
					if(track.selection != null) track.selection.resetTracks();
					if(track.playback != null) track.playback.synth.clearAll();

					progressDrawer.dismissDialog();
					// The lock is released only after progress ends and temporary sets are freed.
					unlockSession();
				}
			}
		});
	}

	protected void playTestNotes(final int index) {
		// Only one test run at a time. The field is cleared at the end so a later call can start
		// another.
		if(workerThread != null) return;

        progressDrawer.showIndeterminate();

		(workerThread = BackgroundTasks.newThread(new Runnable() {
			@Override public void run() {
				//Play C notes over four octaves
                for(byte note = 48; note <= 84; note += 12) {
					state.setStepLevel(index, note, (byte) 127, true);
					BackgroundTasks.pause(500L);

					state.onStepOn(index, note, true, true);
					
					// Cancel is checked only after a note is released, so no note is left hanging.
					if(cancelRequested) break;
				}
				
				if(!cancelRequested) {
					SynthAudioSource inst = (SynthAudioSource) ((ChannelView2) state.audioTracks[index].currentPattern).panel.state;
					final boolean sustain = inst.getStaticValue(37) == 1;
					// The chord plays unless static value 37 equals 1 and each synth track has more than two
					// voices.
					if(!sustain || EmulatorCore.columnCount <= 2) {
						//C major chord
						state.setStepLevel(index, (byte) 60, (byte) 127, true);
						state.setStepLevel(index, (byte) 64, (byte) 127, true);
						state.setStepLevel(index, (byte) 67, (byte) 127, true);
						BackgroundTasks.pause(1000L);
						
						state.onStepOn(index, (byte) 60, true, true);
						state.onStepOn(index, (byte) 64, true, true);
						state.onStepOn(index, (byte) 67, true, true);
					}
				}
				// Reset before ending progress so the next run sees a clean state.
				workerThread = null;
				cancelRequested = false;

                progressDrawer.dismissDialog();
			}
		})).start();
	}

    private static ConfirmCallback engineCallback;

    /**
     * Saved fragment state keyed by an int. It is static, so it outlives a recreated screen.
     */
    protected static SparseArray<Bundle> fragmentStates = new SparseArray<>();

    static Dialog optionsDialog2 = null;
    static String tempNewName = null;
    /** Sample slot dialog; only one may be open at a time. */
    static Dialog optionsDialog = null;
    static boolean retainDialog = false;
    static int selectedSlotIndex = -1;
    int importOffset;

    AlertDialog projectSettingsDialog = null;

    void showImportDialog(final MidiTrack item) {
        final Resources resources = getResources();
        final View view = LayoutInflater.from(activity3).inflate(LayoutIds.import_options_dialog, null);
        final RadioButton primaryButton = (RadioButton) view.findViewById(ViewIds.rb_primary);
        final RadioButton secondaryButton = (RadioButton) view.findViewById(ViewIds.rb_secondary);
        view.findViewById(ViewIds.offset_row).setVisibility(View.VISIBLE);
        // The offset restarts at 0 each time the dialog opens. The buttons keep it within -8 to
        // 64.
        importOffset = 0;
        final TextView offsetText = (TextView) view.findViewById(ViewIds.offset_value);
        offsetText.setText(String.valueOf(importOffset));
        view.findViewById(ViewIds.offset_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (importOffset < 64) {
                    importOffset++;
                    offsetText.setText(NumberFormats.formatSigned(importOffset));
                }
            }
        });
        view.findViewById(ViewIds.offset_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (importOffset > -8) {
                    importOffset--;
                    offsetText.setText(NumberFormats.formatSigned(importOffset));
                }
            }
        });
        new ExtendedAlertBuilder(activity3)
                .setTitleWithIcon(resources.getString(StringIds.dialog_title_format, resources.getString(StringIds.import_label)), null)
                .setView(view)
                .setPositiveButton(resources.getString(StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The radio states and offset are read when OK is pressed, not
                                // when the dialog is built.
                                releaseResources3();
                                final boolean primaryChecked = primaryButton.isChecked();
                                final boolean secondaryChecked = secondaryButton.isChecked();
                                importSoundBank(item, primaryChecked, secondaryChecked, importOffset);
                            }
                        }).setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
    }

    /** Posts a task that stops the engine, then runs the callback. */
	void scheduleCallback(final ConfirmCallback callback) {
		// The engine stops before the callback runs, both on background queue 7. A null callback
		// only stops the engine.
		BackgroundTasks.post(7,
	            new Runnable() {
	            	final ConfirmCallback inner = callback;
		            @Override
		            public void run() {
		            	PlaybackSession.currentEngine.reset();
		            	if (inner != null) {
		            		inner.onConfirm();
		            	}
		            }
		        });
	}

    void bindEditButtons(final View v) {
        BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialog_frame));
        final Resources res = getResources();

        BaseCommonScreen.findButton(v, ViewIds.btn_confirm_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	confirmReset();
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_reset_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String messageStr = res.getString(StringIds.reset_format, res.getString(StringIds.pattern), "") + "?";
                res.getString(StringIds.reset_format, res.getString(StringIds.pattern), "");
                // Unsaved changes get an extra warning line in the title
                final String titleStr = state.isDirty() ? messageStr + "\n" + res.getString(StringIds.unsaved_warning) : messageStr;
                new ExtendedAlertBuilder(activity3)
                        .setTitle(titleStr)
                        .setIcon(DrawableIds.ic_warning)
                        .setMessage(res.getString(StringIds.reset_message))
                        .setPositiveButton(res.getString(StringIds.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface arg0, final int arg1) {
                                        // Resources are released before the pattern is reset, and
                                        // the selection is cleared before the view refreshes.
                                        releaseResources3();
                                        state.resetPattern();
                                        state.clearSelection();
                                        state.refreshView();
                                        state.refreshAll2();
                                    }
                                }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener).show();
            }
        });

        BaseCommonScreen.findButton(v, ViewIds.btn_slot_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectSlot(new IndexCallback() {
                    @Override
                    public void onIndex(final int adjustment) {
                        final String patLetter = BaseCommonScreen.getPaddedText(adjustment);
                        // If controller is not set, or showOptionsDialog throws a
                        // NullPointerException, the pick is ignored.
                        try {
                            controller.showOptionsDialog(adjustment, patLetter, 3);
                        } catch (final NullPointerException e) {
                            return;
                        }
                    }
                });
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_slot_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectSlot(new IndexCallback() {
                    @Override
                    public void onIndex(final int adjustment) {
                        // As above: a NullPointerException from a missing controller or from
                        // showConfirmDialog ends the pick silently.
                        try {
                            controller.showConfirmDialog(adjustment);
                        } catch (final NullPointerException e) {
                            return;
                        }
                    }
                });
            }
        });
    }

    /** Applies an edit operation with no extra parameter. */
    protected void applyEdit(final int type) {
    	// Only operations 26 and 27 read param1.
    	performEdit(type, 0f);
    }

    /** Shows the dialog for one sample slot, unless it is already open. */
    void showSampleSlotDialog(final int channelIndex, final int slotIndex) {
        // optionsDialog is static, so this guard applies across screen instances. Only the dismiss
        // listener below clears it.
        if (optionsDialog != null) {
            return;
        }
        final Resources resources = getResources();
        final View view = LayoutInflater.from(activity3).inflate(LayoutIds.sample_slot_dialog, null);
        BaseCommonScreen.applyFrameBackground(view.findViewById(ViewIds.dialog_frame));
        BaseCommonScreen.findButton(view, ViewIds.btn_slot_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSlotDialog(channelIndex, slotIndex);
            }
        });
        final View playButton = BaseCommonScreen.findButtonWithLongClick(view, ViewIds.btn_slot_play, true);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playTestNotes(channelIndex);
            }
        });
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                playTestNotes(channelIndex);
                return true;
            }
        });
        BaseCommonScreen.findButton(view, ViewIds.btn_slot_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSlotDialogAlt(channelIndex, slotIndex);
            }
        });
        (useSquareButtons() ? BaseCommonScreen.findButton(view, ViewIds.btn_load_sample) : BaseCommonScreen.findPlainButton(view, ViewIds.btn_load_sample)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Playback stops before the browser opens, and the slot dialogs close after it.
                if (isPlaying()) {
                    stopPlayback();
                }
                showSampleFileDialog(channelIndex, 2, null);
                closeSampleDialogs();
            }
        });
        // Compact mode hides the sample section and its actions, so the replace and delete buttons
        // get no listeners.
        if (state.isCompactMode()) {
            view.findViewById(ViewIds.sample_section).setVisibility(View.GONE);
            view.findViewById(ViewIds.sample_actions).setVisibility(View.GONE);
        } else {
            view.findViewById(ViewIds.sample_section).setVisibility(View.VISIBLE);
            (useSquareButtons() ? BaseCommonScreen.findButton(view, ViewIds.btn_replace_sample) : BaseCommonScreen.findPlainButton(view, ViewIds.btn_replace_sample)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Start the browser at the currently selected sample, if any
                    Annotation annotation;
                    if (state.isSampleSelected()) {
                        final Channel channel = state.getCurrentChannel();
                        // Only type 1 channels hold sample kit content. Other channel types open
                        // the browser with no starting sample.
                        if (channel.type == 1) {
                            final Kit kit = ((SampleChannelContent) channel.content).kit;
                            // Any RuntimeException from this lookup, such as an index out of
                            // range, an unexpected item type or a null, falls back to no starting
                            // annotation.
                            try {
                                final ObjectList[] rows = kit.rows;
                                final PatternEditor appState = state;
                                annotation = ((SampleSlot[]) rows[appState.currentSlot].items)[appState.currentLayer].annotation;
                            } catch (final RuntimeException e) {
                                annotation = null;
                            }
                        } else {
                            annotation = null;
                        }
                    } else {
                        annotation = null;
                    }
                    if (isPlaying()) {
                        stopPlayback();
                    }
                    showSampleFileDialog(channelIndex, 2, null);
                    closeSampleDialogs();
                }
            });
            view.findViewById(ViewIds.sample_actions).setVisibility(View.VISIBLE);
            BaseCommonScreen.findButton(view, ViewIds.btn_delete_sample).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Channel channel = state.getCurrentChannel();
                    if (channel.type == 1) {
                        final Kit kit = ((SampleChannelContent) channel.content).kit;
                        final int layer = state.currentLayer;
                        final Annotation annotation = kit.rows[slotIndex].items[layer].annotation;
                        // A slot without an annotation shows an empty name in the title.
                        final String sampleName = annotation != null ? annotation.name : "";
                        new ExtendedAlertBuilder(activity3)
                                .setTitle(resources.getString(StringIds.delete_sample_title, sampleName))
                                .setIcon(DrawableIds.ic_warning)
                                .setMessage(resources.getString(StringIds.delete_sample_message))
                                .setPositiveButton(resources.getString(StringIds.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                // Dialogs close before the sample is removed. The
                                                // view, samples and channels are then refreshed in
                                                // that order.
                                                closeSampleDialogs();
                                                kit.removeSample(slotIndex, layer);
                                                state.refreshView();
                                                state.refreshSamples();
                                                state.refreshChannels();
                                            }
                                        }).setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
                    }
                }
            });
        }
        final Dialog dialog = new ExtendedAlertBuilder(activity3).setView(view).create();
        // Stored before show, so a second call made while the dialog is open returns early.
        optionsDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface di) {
                optionsDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Releases resources first, then closes every dialog group.
     */
    void dismissAll() {
        releaseResources3();
        closeEditDialogs();
        closeSampleDialogs();
        closePatternDialogs();
        closeSongDialogs();
        closeSettingsDialogs();
        closeMiscDialogs();
    }

    void bindProjectButtons(final View v) {
        BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialog_frame));
        getResources();
        BaseCommonScreen.findButton(v, ViewIds.btn_project_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openProjectMenu();
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openLoadDialog();
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openFileDialog(7);
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSaveDialog();
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openFileDialog(9);
            }
        });
        BaseCommonScreen.findButton(v, ViewIds.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openShareDialog();
            }
        });
    }

    /**
     * Runs the sample-processing task for the given operation on a background
     * task; the result is passed to an {@link EditResultHandler}.
     *
     * @param type   index of the operation.
     * @param param1 operation parameter (ratio for the pitch/time operations).
     */
    protected void performEdit(final int type, final float param1) {
        // Read once, so the task keeps working on this fragment even if currentFragment is
        // replaced while it runs.
        final WaveformEditor fragment = currentFragment;

        // The progress steps depend on the operation. The paste cases 2 to 5 read the fragment
        // here, before the task starts.
        switch (type) {
        	case 0:
                progressDrawer.showDeterminate(500);
        		break;
        	case 1:
                progressDrawer.showDeterminate(200);
        		break;
        	case 2:
        	case 3:
        	case 4:
        	case 5:
        		if (fragment.hasSource()) {
        			progressDrawer.showDeterminate(400);
        		} else {
        			progressDrawer.showDeterminate(300);
        		}
        		break;
			default:
				progressDrawer.showDeterminate(300);
        }

        refreshSampleState();

        // Created before the task is posted, so the worker only needs to send its result to it.
        final Handler handler = new EditResultHandler(this, fragment);

        BackgroundTasks.post(3,
            new Runnable() {

                @Override
                public void run() {

                    // resulting sample
                    Sample object = null;
                    Message message;

                    try {

                        final StatusListener listener = new StatusListener() {

                            // Stage 1 is set as soon as the operation reports that it has started.
                            // Later progress values update the same drawer.
                            @Override
                            public void onStart() {
                                progressDrawer.incrementProgress(1);
                            }

                            @Override
                            public void onProgress(final int progress) {
                                progressDrawer.setProgress(progress);
                            }
                        };

                        switch (type) {
                            case 0:
                                // Moving the middle marker to the start before cutting leaves it
                                // where the removed region began. Cases 7, 8 and 9 do the same.
                                fragment.setMiddlePos(fragment.getStartPos());
                                fragment.savePendingMiddle();
                                // keep the removed region on the clipboard
                                SampleLoader.saveSample(WaveEffects.extractRange(fragment.sampleSource,
                                                fragment.getStartPos(), fragment.getEndPos(), listener),
                                        fragment.getClipboardPath(), listener);
                                // The extract is taken and saved before cutRange runs, so the
                                // clipboard holds the region as it was in the source.
                                object = WaveEffects.cutRange(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            // Copy only: object stays null, so the handler takes the failure path.
                            // It dismisses the dialogs and resets the progress drawer, and nothing
                            // is saved.
                            case 1:
                                SampleLoader.saveSample(WaveEffects.extractRange(fragment.sampleSource,
                                                fragment.getStartPos(), fragment.getEndPos(), listener),
                                        fragment.getClipboardPath(), listener);
                                break;
                            case 2: {
                                // Reads back the file that cases 0 and 1 write to
                                // getClipboardPath().
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.fromPath(fragment.getClipboardPath()), listener);
                                if (fragment.hasSource()) {
                                    final SampleView clipboardInfo = new SampleView(clipboard);
                                    object = WaveEffects.resample(fragment.sampleSource, clipboard,
                                            fragment.getMiddlePos(), listener);
                                    // After a paste the selection runs from the middle position to
                                    // the middle plus the clipboard's frame count, scaled by its
                                    // rate into the source rate. Cases 3 to 5 repeat this.
                                    final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                            clipboardInfo.getRate(), fragment.sampleCursor.getRate());
                                    fragment.setPendingState(fragment.getMiddlePos(), fragment.getMiddlePos() + positionOffset,
                                            fragment.getMiddlePos(), 2);
                                    break;
                                }
                                // With no source sample, the clipboard copy becomes the whole
                                // result and is later saved as a new sample.
                                object = Sample.copy(clipboard);
                                break;
                            }
                            case 3: {
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.fromPath(fragment.getClipboardPath()), listener);
                                final SampleView clipboardInfo = new SampleView(clipboard);
                                // Cases 3 and 4 differ only in the boolean passed to morphMix.
                                object = WaveEffects.morphMix(fragment.sampleSource, clipboard,
                                        fragment.getMiddlePos(), true, listener);
                                final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                        clipboardInfo.getRate(), fragment.sampleCursor.getRate());
                                fragment.setPendingState(fragment.getMiddlePos(), fragment.getMiddlePos() + positionOffset,
                                        fragment.getMiddlePos(), 2);
                                break;
                            }
                            case 4: {
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.fromPath(fragment.getClipboardPath()), listener);
                                final SampleView clipboardInfo = new SampleView(clipboard);
                                object = WaveEffects.morphMix(fragment.sampleSource, clipboard,
                                        fragment.getMiddlePos(), false, listener);
                                final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                        clipboardInfo.getRate(), fragment.sampleCursor.getRate());
                                fragment.setPendingState(fragment.getMiddlePos(), fragment.getMiddlePos() + positionOffset,
                                        fragment.getMiddlePos(), 2);
                                break;
                            }
                            case 5: {
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.fromPath(fragment.getClipboardPath()), listener);
                                final SampleView clipboardInfo = new SampleView(clipboard);
                                object = WaveEffects.resampleRange(fragment.sampleSource, clipboard,
                                        fragment.getMiddlePos(), listener);
                                final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                        clipboardInfo.getRate(), fragment.sampleCursor.getRate());
                                fragment.setPendingState(fragment.getMiddlePos(), fragment.getMiddlePos() + positionOffset,
                                        fragment.getMiddlePos(), 2);
                                break;
                            }
                            case 6:
                                object = WaveEffects.extractRange(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 7:
                                fragment.setMiddlePos(fragment.getStartPos());
                                fragment.savePendingMiddle();
                                object = WaveEffects.cutRange(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 8:
                                fragment.setMiddlePos(fragment.getStartPos());
                                fragment.savePendingMiddle();
                                object = WaveEffects.loopCrossfade(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), WaveformEditor.scrollStep,
                                        listener);
                                break;
                            case 9:
                                fragment.setMiddlePos(fragment.getStartPos());
                                fragment.savePendingMiddle();
                                object = WaveEffects.loopCrossfade(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), WaveformEditor.minSpacing,
                                        listener);
                                break;
                            case 10:
                                fragment.savePendingState();
                                object = WaveEffects.silenceRange(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 11:
                                fragment.savePendingState();
                                object = WaveEffects.swapChannels(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 12: {
                                fragment.savePendingState();
                                // -3 dB is a linear factor of about 0.708. Cases 13 to 15 use +3
                                // dB (about 1.413), -1 dB (about 0.891) and +1 dB (about 1.122).
                                final float gain = FastMath.dbToAmplitude(-3.0f);
                                object = WaveEffects.amplify(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), gain,
                                        listener);
                                break;
                            }
                            case 13: {
                                fragment.savePendingState();
                                final float gain = FastMath.dbToAmplitude(3.0f);
                                object = WaveEffects.amplify(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), gain,
                                        listener);
                                break;
                            }
                            case 14: {
                                fragment.savePendingState();
                                final float gain = FastMath.dbToAmplitude(-1.0f);
                                object = WaveEffects.amplify(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), gain,
                                        listener);
                                break;
                            }
                            case 15: {
                                fragment.savePendingState();
                                final float gain = FastMath.dbToAmplitude(1.0f);
                                object = WaveEffects.amplify(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), gain,
                                        listener);
                                break;
                            }
                            case 16:
                                fragment.savePendingState();
                                object = WaveEffects.removeDcOffset(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 17:
                                fragment.savePendingState();
                                object = WaveEffects.normalize(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 18:
                                fragment.savePendingState();
                                object = WaveEffects.normalizeChannels(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 19:
                                fragment.savePendingState();
                                object = WaveEffects.fadeIn(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 20:
                                fragment.savePendingState();
                                object = WaveEffects.fadeOut(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 21:
                                fragment.savePendingState();
                                object = WaveEffects.blendSpan(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 22:
                                fragment.savePendingState();
                                object = WaveEffects.reverseRange(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 23:
                                fragment.savePendingState();
                                object = WaveEffects.invert(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(), listener);
                                break;
                            case 24: {
                                fragment.savePendingState();
                                // Cases 24 and 25 differ only in the dB level converted into the
                                // threshold.
                                final float threshold = FastMath.dbToAmplitude(WaveformEditor.minLevelDb);
                                object = WaveEffects.limitPeaks(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(),
                                        threshold, listener);
                                break;
                            }
                            case 25: {
                                fragment.savePendingState();
                                final float threshold = FastMath.dbToAmplitude(WaveformEditor.levelFloorDb);
                                object = WaveEffects.limitPeaks(fragment.sampleSource,
                                        fragment.getStartPos(), fragment.getEndPos(),
                                        threshold, listener);
                                break;
                            }
                            case 26: {
                                // With 1.0 in the first ratio slot the end position is reused
                                // unchanged, unlike case 27, which recomputes it.
                                final float pitchRatio = param1;
                                final int startPos = fragment.getStartPos();
                                final int endPos = fragment.getEndPos();
                                object = WaveEffects.pitchShift(fragment.sampleSource, startPos,
                                        endPos, 1.0d, pitchRatio, listener);
                                fragment.setPendingState(startPos, endPos, startPos, fragment.viewMode);
                                break;
                            }
                            case 27: {
                                // stretch time by shifting pitch inversely
                                final float ratio = param1;
                                final int startPos = fragment.getStartPos();
                                final int endPos = fragment.getEndPos();
                                final Sample source = fragment.sampleSource;
                                // The ratio goes in the slot where case 26 passes 1.0, and the
                                // pitch argument is its reciprocal: a ratio of 2 passes 0.5.
                                final double changeRatio = ratio;
                                object = WaveEffects.pitchShift(source, startPos,
                                        endPos, changeRatio, 1.0f / ratio, listener);
                                // Turns the inclusive end into a frame count, divides it by the
                                // ratio and turns it back into an inclusive end. Example: start
                                // 100, end 199 is 100 frames; with a ratio of 2 that becomes 50
                                // frames, so the new end is 149.
                                final int newEndPos = WaveEffects.roundDivide(endPos + 1 - startPos, changeRatio) + startPos - 1;
                                fragment.setPendingState(startPos, newEndPos, startPos, fragment.viewMode);
                                break;
                            }
                            default:
                                break;
                        }

                        // Markers are saved only when an existing sample is being edited. A result
                        // without a source is written to a new file by the handler.
                        if (fragment.hasSource()) {
                            fragment.saveMarkers();
                        }

                    }
                    catch (final Exception e) {
                        // A load failure only ends the progress display, and any other failure
                        // reports an error. Both still reach the finally block, which posts the
                        // result.
                        if (e instanceof SampleLoadException) {
                            sendProgressDone();
                            return;
                        }
                        sendErrorMessage("Unable to edit Sample!", e);
                        return;
                    }
                    finally {
                        // Runs on every path, including the early returns in the catch, so the
                        // handler always gets exactly one message. object is null unless the
                        // operation assigned it before finishing or throwing, and a null sends the
                        // handler down its reset path.
                        message = new Message();
                        message.obj = object;
                        handler.sendMessage(message);
                    }
                }
            });
    }

	static Dialog sOptionsDialog = null;
	/**
	 * Bank row currently shown in the slot dialog, with -1 when that dialog is not open. Pad
	 * handlers read it at click time, so they always use the most recently chosen bank.
	 */
	static int pendingRow = -1;
	String currentLabel;
	
	/**
	 * Opens the tabbed dialog with no forced tab, so it starts on the remembered tab, or on the
	 * first tab if none is remembered.
	 */
	void showTabDialog(int row, int type, int track) {
		showTabbedDialog(row, type, track, null);
	}

	
	/**
	 * Dismisses open dialogs before running the stored callback. The callback is cleared right
	 * after it runs, so a second call does not run it again.
	 */
	protected void releaseResources3() {
		if (activeDialog2 != null) activeDialog2.dismiss();
		dismissMidiDialog();
		dismissDialog6();
		if (audioEngine != null) {
			audioEngine.onConfirm();
			audioEngine = null;
		}
	}

    /**
     * Wires the info/help dialog buttons. A link opened as an ACTION_VIEW intent swallows
     * ActivityNotFoundException, so a tap does nothing when no app can handle the URI.
     */
    void bindLinkButtons(View contentView) {
        BaseCommonScreen.applyFrameBackground(contentView.findViewById(ViewIds.dialogFrame));
        BaseCommonScreen.findButton(contentView, ViewIds.websiteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.websiteUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        CustomButton contactButton = BaseCommonScreen.findButton(contentView, ViewIds.supportButton);
        // Appends to the button's current text, so each inflated view should be bound only once or
        // the language code repeats.
        contactButton.setText(contactButton.getText() + " " + AppSettings.languageCode);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendSupportEmail();
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.bugReportButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendBugReport();
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.privacyPolicyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivacyPolicy.openPolicyLink(activity3);
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.manualButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.manualUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.forumButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.forumUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.videosButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.videosUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.newsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.newsUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.storeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.storeUrl)));
                    startIntent(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        BaseCommonScreen.findButton(contentView, ViewIds.contactMailButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mail intent is built only after the privacy policy has been agreed to,
                // inside the confirm callback.
                PrivacyPolicy.showIfNotAgreed(activity3, new ConfirmCallback() {
                    public void onConfirm() {
                        try {
                            String subjectText = DeviceInfo.getAppVersion() + " : Contact (" + AppSettings.getCurrentSessionId() + ")";
                            // The subject is URI-encoded because it holds spaces and a colon. For
                            // example, "1.0 : Contact (abc)" becomes
                            // "1.0%20%3A%20Contact%20(abc)".
                            Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse("mailto:" + AppSettings.buildTag + "?subject=" + Uri.encode(subjectText)));
                            startIntent(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the positive button enabled only while the track has active notes. getButton can
     * return null, for example when the dialog has no positive button, so that case is skipped.
     */
    void updateDialogButton(MidiTrack track) {
        if (alertDialog != null) {
            View button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) button.setEnabled(track.hasActiveNotes());
        }
    }

    /**
     * Shows the three-tab dialog for one row/type/track. The initial tab is chosen in this order:
     * startTab, then the remembered tab, then tab 0. While a tab dialog is open, further calls do
     * nothing.
     */
    void showTabbedDialog(int row, int type, int track, final String startTab) {
        if (activeDialog3 != null) return;

        final Resources res = getResources();

        final String TAB_MAIN = res.getString(StringIds.tabEvents);
        final String TAB_SOUND = res.getString(StringIds.tabCopy);
        final String TAB_EXTRA = res.getString(StringIds.tabMove);

        View rootView = LayoutInflater.from(activity3).inflate(LayoutIds.tabbedDialog, null);

        final View mainPanel = rootView.findViewById(ViewIds.eventsTabContent);
        final View soundPanel = rootView.findViewById(ViewIds.copyTabContent);
        final View extraPanel = rootView.findViewById(ViewIds.moveTabContent);
        final CustomTabHost tabHost = (CustomTabHost) rootView.findViewById(android.R.id.tabhost);

        // Tab contents are bound lazily, the first time each tab is selected.
        tabHost.setOnTabChangedAdapter(new CustomTabHost.TabChangeListener() {
            // The first selection event is not recorded in currentSoundName. Only later tab
            // changes count, and only when no start tab was forced.
            private boolean initialized = false;
            private Set<String> loadedTabs = new HashSet<String>();

            public void onTabSelected(String tabId) {
                if (initialized) {
                    if (startTab == null) {
                        currentSoundName = tabId;
                    }
                } else {
                    initialized = true;
                }
                // Each tab's buttons are bound at most once per dialog. The set lives in this
                // listener, and every dialog gets a new listener. Tags are told apart by string
                // equality, so the three tab strings must differ.
                if (!loadedTabs.contains(tabId)) {
                    loadedTabs.add(tabId);
                    if (TAB_MAIN.equals(tabId)) {
                        bindEventButtons(mainPanel, row, type, track);
                    } else if (TAB_SOUND.equals(tabId)) {
                        bindCopyButtons(soundPanel, row, type, track);
                    } else if (TAB_EXTRA.equals(tabId)) {
                        bindMoveButtons(extraPanel, row, type, track);
                    }
                }
            }
        });

        Dialog dialog = new ExtendedAlertBuilder(activity3).setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // Tabs are added only when the dialog is shown. The tab selection below therefore
                // happens after the host has its content tabs.
                tabHost.initTabs();
                tabHost.addContentTab(ViewIds.eventsTabContent, TAB_MAIN, formatLabel(row, type, track, res));
                tabHost.addContentTab(ViewIds.copyTabContent, TAB_SOUND, TAB_SOUND);
                tabHost.addContentTab(ViewIds.moveTabContent, TAB_EXTRA, TAB_EXTRA);
                if (startTab != null) {
                    tabHost.setCurrentTabHostTabByTag(startTab);
                } else if (currentSoundName == null) {
                    tabHost.setCurrentTabHostTab(0);
                } else {
                    tabHost.setCurrentTabHostTabByTag(currentSoundName);
                }
            }
        }).setView(rootView).create();
        // The field is set before show(), so any re-entrant call during showing hits the guard at
        // the top and returns.
        activeDialog3 = dialog;
        activeDialog3.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activeDialog3 = null;
            }
        });
        activeDialog3.show();
    }

    /**
     * Order matters: dialogs and the pending callback are released first, then overrides and
     * cursor are cleared, and the preset is applied last.
     */
    protected void resetAndSelect(int soundNumber) {
        releaseResources3();
        state.clearOverrides();
        state.clearCursor();
        onPadTapped(soundNumber, MidiSetup.synthEnabled, false, null);
    }

    /**
     * Wires save, lock and range buttons. With autoSync, every button acts on a plain click, and
     * save's click and long-click meanings are swapped. Without autoSync, the reset row is hidden,
     * and lock and range act with false on click and true on long click.
     */
    void bindGestureButtons(View contentView) {
        BaseCommonScreen.applyFrameBackground(contentView.findViewById(ViewIds.dialogFrame));
        final boolean autoSync = StorageUtils.isScopedStorageEra;
        if (autoSync) {
            BaseCommonScreen.findButton(contentView, ViewIds.resetButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resetPlayback();
                }
            });

            View saveButton = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.saveButton, true);

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveProject(true, true);
                }
            });

            saveButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    saveProject(true, false);
                    return true;
                }
            });
        } else {
            contentView.findViewById(ViewIds.resetContainer).setVisibility(View.GONE);

            View saveButton = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.saveButton, true);

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveProject(true, false);
                }
            });

            saveButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    saveProject(true, true);
                    return true;
                }
            });
        }

        if (autoSync) {
            BaseCommonScreen.findButton(contentView, ViewIds.lockButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLockClick(true);
                }
            });

            // In range button ids, the digit is the first argument and the letter is the third (a
            // is 0, b is 1). The second argument is always -1.
            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton0a).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 0, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton0b).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 1, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton2a).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 0, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton2b).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 1, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton1a).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 0, true);
                }
            });

            BaseCommonScreen.findButton(contentView, ViewIds.rangeButton1b).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 1, true);
                }
            });
        } else {
            View lockButton = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.lockButton, true);

            lockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLockClick(false);
                }
            });

            lockButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    onLockClick(true);
                    return true;
                }
            });

            View rangeButton0 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton0a, true);

            rangeButton0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 0, false);
                }
            });

            rangeButton0.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(0, -1, 0, true);
                    return true;
                }
            });

            View rangeButton1 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton0b, true);

            rangeButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(0, -1, 1, false);
                }
            });

            rangeButton1.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(0, -1, 1, true);
                    return true;
                }
            });

            View rangeButton2 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton2a, true);

            rangeButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 0, false);
                }
            });

            rangeButton2.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(2, -1, 0, true);
                    return true;
                }
            });

            View rangeButton3 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton2b, true);

            rangeButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(2, -1, 1, false);
                }
            });

            rangeButton3.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(2, -1, 1, true);
                    return true;
                }
            });

            View rangeButton4 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton1a, true);

            rangeButton4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 0, false);
                }
            });

            rangeButton4.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(1, -1, 0, true);
                    return true;
                }
            });

            View rangeButton5 = BaseCommonScreen.findButtonWithLongClick(contentView, ViewIds.rangeButton1b, true);

            rangeButton5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyRange(1, -1, 1, false);
                }
            });

            rangeButton5.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    applyRange(1, -1, 1, true);
                    return true;
                }
            });
        }
    }

    /**
     * Fills the list from track.trackNames. noteOnCounts, eventTypes and noteStates are indexed by
     * the same position, so each must be at least as long as trackNames.
     */
    void populateSlotList(ListView listView, MidiTrack track) {
        final Resources res = getResources();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity3, LayoutIds.slotListItem, track.trackNames) {
            private LayoutInflater inflater = LayoutInflater.from(activity3);

            public View getView(int position, View convertView, ViewGroup parent) {
                LabelViews holder;
                // Reuses recycled rows through the tag holder, so findViewById runs only when a
                // row view is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutIds.slotListItem, null);
                    holder = new LabelViews();
                    holder.titleView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleView = (TextView) convertView.findViewById(ViewIds.subtitleText);
                    convertView.setTag(holder);
                } else {
                    holder = (LabelViews) convertView.getTag();
                }

                String trackName = track.trackNames[position];
                int noteCount = track.noteOnCounts[position];
                int type = track.eventTypes[position];

                String typeLabel;
                // A negative event type means none is assigned.
                if (type < 0) {
                    typeLabel = res.getString(StringIds.typeNone);
                } else {
                    typeLabel = BaseCommonScreen.getDescription(type);
                }

                holder.titleView.setText(trackName);

                final String midiInfo;
                NoteState noteState = track.noteStates[position];
                // Subtitle precedence: marked shows the range label. Otherwise pitch >= 0 shows
                // the track label, and then velocity >= 0 shows a percussion or plain label
                // depending on pending. When none of these apply, the none text is shown.
                if (noteState.marked) {
                    midiInfo = PercussionNames.formatGmRangeLabel(EmulatorCore.pageSize);
                } else {
                    int note = noteState.pitch;
                    if (note >= 0) {
                        midiInfo = PercussionNames.formatTrackLabel(note);
                    } else {
                        int vel = noteState.velocity;
                        if (vel >= 0) {
                            midiInfo = noteState.pending ? PercussionNames.formatVtPercussionLabel(vel) : PercussionNames.formatVtLabel(vel);
                        } else {
                            midiInfo = res.getString(StringIds.midiNone);
                        }
                    }
                }

                holder.subtitleView.setText(res.getString(StringIds.slotSummaryFormat, typeLabel, String.valueOf(noteCount), midiInfo));

                return convertView;
            }
        };

        // Keeps the scroll position across the adapter swap. The first visible index and its pixel
        // offset are captured before setAdapter and restored after. For example, index 5 with top
        // -12 and padding 4 restores index 5 at offset -16. An empty list restores index 0 at
        // offset 0.
        int topIndex = listView.getFirstVisiblePosition();
        View topView = listView.getChildAt(0);
        int offset = topView != null ? topView.getTop() - listView.getPaddingTop() : 0;
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(topIndex, offset);
    }

    /**
     * Pattern picker with 4 bank buttons of 16 pads each, so pattern = row * 16 + pad. While one
     * is open, further calls do nothing, as they also do when no track is selected.
     */
    void showSlotDialog() {
        if (activeDialog4 != null) return;

        final View rootView = LayoutInflater.from(activity3).inflate(LayoutIds.patternSelectDialog, null);
        BaseCommonScreen.applyFrameBackground(rootView.findViewById(ViewIds.dialogFrame));

        Sequencer2 sequencer = state.getSelectedTrack();
        if (sequencer == null) return;

        Resources res = getResources();
        TextView titleView = (TextView) rootView.findViewById(ViewIds.dialogTitle);
        titleView.setText(res.getString(StringIds.selectPatternTitle, PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)));
        titleView.setVisibility(View.VISIBLE);

        // Dismiss resets the static row to -1. Cancel, from back or an outside touch, also clears
        // the cursor before the dismiss that follows it.
        activeDialog4 = new ExtendedAlertBuilder(activity3).setView(rootView).create();
        activeDialog4.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activeDialog4 = null;
                pendingRow = -1;
            }
        });
        activeDialog4.setOnCancelListener(new Dialog.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                state.clearCursor();
            }
        });

        final CustomToggleButton button0 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton0);
        final CustomToggleButton button1 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton1);
        final CustomToggleButton button2 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton2);
        final CustomToggleButton button3 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton3);
        final CustomToggleButton button4 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton4);
        final CustomToggleButton button5 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton5);
        final CustomToggleButton button6 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton6);
        final CustomToggleButton button7 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton7);
        final CustomToggleButton button8 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton8);
        final CustomToggleButton button9 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton9);
        final CustomToggleButton button10 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton10);
        final CustomToggleButton button11 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton11);
        final CustomToggleButton button12 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton12);
        final CustomToggleButton button13 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton13);
        final CustomToggleButton button14 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton14);
        final CustomToggleButton button15 = (CustomToggleButton) rootView.findViewById(ViewIds.padButton15);

        final CustomToggleButton[] pads = new CustomToggleButton[]{button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, button10, button11, button12, button13, button14, button15};

        final CustomToggleButton slotButton0 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton0);
        final CustomToggleButton slotButton1 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton1);
        final CustomToggleButton slotButton2 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton2);
        final CustomToggleButton slotButton3 = (CustomToggleButton) rootView.findViewById(ViewIds.bankButton3);

        final CustomToggleButton[] slotButtons = new CustomToggleButton[]{slotButton0, slotButton1, slotButton2, slotButton3};

        // Each bank button selects a row of 16 patterns shown on the pads.
        pendingRow = sequencer.getCurrentPattern() / 16;

        for (int i = 0; i < 4; i++) {
            final int row = i;
            final CustomToggleButton slotButton = slotButtons[row];
            slotButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
            slotButton.setText(BaseCommonScreen.getTitleText(row));
            slotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for (int j = 0; j < slotButtons.length; j++) {
                        slotButtons[j].setChecked(false);
                    }
                    // A bank is usable only if all 16 of its patterns fit under patternLimit. With
                    // a limit of 48, row 2 (up to 48) is enabled and row 3 (up to 64) is not. A
                    // disabled bank is still selected and checked, but all its pads are disabled.
                    int limit = (row + 1) * 16;
                    boolean enabled = limit <= EmulatorCore.threshold;
                    for (int j = 0; j < pads.length; j++) {
                        pads[j].setChecked(false);
                        pads[j].setEnabled(enabled);
                    }
                    if (!enabled) showFeatureLockedDialog();
                    pendingRow = row;
                    ((CustomToggleButton) v).setChecked(true);
                    // The current pattern's pad is re-checked only when that pattern lies in the
                    // newly chosen bank.
                    int index = sequencer.getCurrentPattern() - pendingRow * 16;
                    if (index >= 0 && index < 16) {
                        pads[index].setChecked(true);
                    }
                }
            });
            if (row == pendingRow) slotButton.setChecked(true);
        }

        for (int i = 0; i < 16; i++) {
            final int padIndex = i;
            final CustomToggleButton pad = pads[padIndex];
            pad.setLongClickable(true);
            pad.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true), null));
            pad.setText(BaseCommonScreen.getDescription(padIndex));
            pad.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Pads act as a radio group: the touched pad is checked and all the others are
                    // cleared.
                    for (int j = 0; j < pads.length; j++) {
                        pads[j].setChecked(pads[j] == pad);
                    }
                    onPadTouched(sequencer.selectedIndex, sequencer.sequencerType, padIndex, pendingRow, true, v);
                }
            });

            pad.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // With a cursor, a long click acts like a click and always consumes the event.
                    // Without one, onPadTouched2 decides whether the event is consumed.
                    if (state.hasCursor()) {
                        for (int j = 0; j < pads.length; j++) {
                            if (pads[j] == pad) {
                                pads[j].setChecked(true);
                            } else {
                                pads[j].setChecked(false);
                            }
                        }
                        onPadTouched(sequencer.selectedIndex, sequencer.sequencerType, padIndex, pendingRow, true, v);
                        return true;
                    }
                    return onPadTouched2(sequencer.selectedIndex, sequencer.sequencerType, padIndex, pendingRow, true, v);
                }
            });

            // Marks the pad of the current pattern when the dialog opens.
            int patternIndex = pendingRow * 16 + padIndex;
            if (patternIndex == sequencer.getCurrentPattern()) pad.setChecked(true);
        }

        activeDialog4.show();
    }

    protected void dismissOptionsDialog() {
        if (sOptionsDialog != null) sOptionsDialog.dismiss();
    }

    static Toast toast;
    /**
     * Runs once per watcher tick. At most one outcome fires per tick, checked in the order below.
     * Each outcome is posted to handler rather than run here, so the save or release happens on
     * the handler's thread after this tick returns.
     */
    final Handler handler = HandlerFactory.newMainHandler();
    TimerCallback playbackWatcher = new TimerCallback() {
        @Override
        public void onTimer() {
            final AudioWriter.ExportSettings session = state.getInstantRecording();
            // No instant recording means the capture has nothing left to write, so it is saved
            // with code 99. This check must stay first because every later check dereferences
            // session.
            if (session == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveCapturedSample(99);
                    }
                });
                return;
            }
            // Once the global state is no longer active, the task is released rather than saved.
            if (!EmulatorCore.isGlobalActive()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseActiveTask();
                    }
                });
                return;
            }
            // The minutes begun (15:01 is the 16th) are handed to AudioWriter.exceedsFifteen, and a
            // hit saves with code 3 (the limit of 15 minutes).
            if (AudioWriter.exceedsFifteen((session.getWrittenBytes() / session.getBytesPerSecond() + 59) / 60)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveCapturedSample(3);
                    }
                });
                return;
            }
            // Any exception from the storage query or the check is swallowed. The recording then
            // carries on, and the check runs again on the next tick.
            try {
                int speaker = session.speakerConfig;
                // Passes speakerConfig together with speakerConfig minus the free megabytes on the
                // activity's storage. When exceedsThird agrees, the capture is saved with code 2.
                // Otherwise nothing happens this tick.
                if (AudioWriter.exceedsThird(speaker, speaker - StorageUtils.getAvailableMegabytes(BaseEditorActivity.this.activity3))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            saveCapturedSample(2);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };
    String lastPath;
    final CopyDoneListener optionsRefreshListener = new CopyDoneListener() {
        @Override
        public void onCopyDone() {
            showOptionsDialog();
        }
    };
    final CopyDoneListener optionsRefreshCallback = new CopyDoneListener() {
        @Override
        public void onCopyDone() {
            showOptionsDialog2();
        }
    };


    public BaseEditorActivity(GprdBaseActivity activity3, ProgressDialogHelper progressHelper) {
        super(activity3, null);
        // The host's progress helper is the one every progress call of this panel drives.
        this.progressDrawer = progressHelper;
        // Both sub-dialog helpers share this one callback, so finishing either of them runs
        // releaseResources3.
        CopyDoneListener releaseCallback = new CopyDoneListener() {
            @Override
            public void onCopyDone() {
                releaseResources3();
            }
        };
        this.controller = new CopyOptionsDialog(activity3, progressHelper, releaseCallback);
        this.bankEditor = new PatternCopyDialogs(activity3, progressHelper, releaseCallback);
    }

    protected static synchronized void resetBusyFlag() {
        if (!busyFlag) {
            return;
        }
        busyFlag = false;
    }

    /**
     * Turns autoSave back on even when no lock was held, so calling this without a successful
     * tryAcquireLock still re-enables it.
     */
    protected static synchronized void unlockSession() {
        SessionController.autoSave = true;
        if (!lockFlag) {
            return;
        }
        lockFlag = false;
    }

    protected static boolean isBusy() {
        return busyFlag;
    }

    protected static boolean isLocked() {
        return lockFlag;
    }

    // Returns true on every fourth call.
    static boolean tickCycle() {
        centsOffset++;
        if (centsOffset >= 4) {
            centsOffset = 0;
            return true;
        }
        return false;
    }

    /**
     * Type 1 prefixes the caption and type 2 the label text for index. Any other type returns the
     * bare recorder title.
     */
    protected static String buildTitle(int type, int index, Resources res) {
        String title = res.getString(StringIds.recorderTitle);
        switch (type) {
            case 1:
                title = BaseCommonScreen.getCaption(index) + ": " + title;
                break;
            case 2:
                title = BaseCommonScreen.getLabelText(index) + ": " + title;
                break;
        }
        return title;
    }

    private static float getDensityFactor() {
        if (AppSettings.sessionActive) {
            return 0.9405f;
        }
        return 0.855f;
    }

    /**
     * Gives 0.61325 / (0.525 × 0.9405) ≈ 1.2420 while a session is active, and 0.61325 / (0.525 ×
     * 0.855) ≈ 1.3662 otherwise.
     */
    private static float computeScaleInverse() {
        return 0.61325f / (0.525f * getDensityFactor());
    }

    /**
     * Test-and-set on busyFlag under the class monitor. Only one caller gets true until
     * resetBusyFlag runs.
     */
    protected static boolean tryAcquireBusy() {
        synchronized (BaseEditorActivity.class) {
            if (!busyFlag) {
                busyFlag = true;
                return true;
            }
            return false;
        }
    }

    /**
     * While the lock is held, SessionController.autoSave stays off. It uses the same class monitor
     * as tryAcquireBusy, resetBusyFlag and unlockSession, so acquire and release cannot
     * interleave.
     */
    protected static synchronized boolean tryAcquireLock() {
        if (lockFlag) {
            return false;
        }
        lockFlag = true;
        SessionController.autoSave = false;
        return true;
    }

    /**
     * Targets outside 0 to threshold minus one are ignored silently: no toast and no state change.
     * The branches are exclusive and checked in order. A queued switch blocks everything, then
     * paste mode, then a blocked paste, then the normal select or toggle.
     */
    private void handleRowAction(final Sequencer2 sequencer, final int target, boolean fromGroup, View clickedView) {
        if (target >= 0 && target < EmulatorCore.threshold) {
            final Resources res = getResources();
            int result = 0;
            // A queued switch wins over every other action. result stays 0, so no group toast
            // follows.
            if (state.queuedIndex >= 0) {
                // Cancels the previous toast so repeated taps do not queue up messages. A failure
                // while cancelling or showing is ignored.
                if (toast != null) {
                    try {
                        toast.cancel();
                    } catch (Exception e) {
                    }
                    toast = null;
                }
                try {
                    // Duration 1 is Toast.LENGTH_LONG, the same as every other toast in this
                    // method.
                    toast = Toast.makeText(activity3, res.getString(StringIds.queuedSwitchMessage), 1);
                    toast.show();
                } catch (Exception e2) {
                }
            } else if (state.isPasteMode(sequencer.sequencerType)) {
                final String targetName = BaseGameScreen.formatLabel(sequencer.selectedIndex, sequencer.sequencerType, target, res);
                boolean wasEmpty = state.pendingLoad;
                int lastRow = state.recordIndex;
                int lastMode = state.cursorX;
                int finalLastRow = state.cursorY;
                // Both labels are built before any swap or paste, so the toast and the confirm
                // dialog name the rows as they were at the moment of the tap.
                final String lastName = BaseGameScreen.formatLabel(lastMode, finalLastRow, lastRow, res);
                if (wasEmpty) {
                    state.swapTracks(sequencer.selectedIndex, sequencer.sequencerType, target);
                    state.applyTrackChange(lastMode, finalLastRow);
                    Toast.makeText(activity3, res.getString(StringIds.trackSwappedFormat, lastName, targetName), 1).show();
                    sequencer.switchTo(target, false, true);
                } else if (state.needsPasteConfirm(sequencer.sequencerType)) {
                    // With confirmation, the paste only happens when OK is pressed. Cancel just
                    // clears the cursor and leaves both tracks as they are.
                    new ExtendedAlertBuilder(activity3).setTitle(res.getString(StringIds.pasteConfirmTitle)).setMessage(res.getString(StringIds.pasteConfirmMessage)).setPositiveButton(res.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            state.pasteTrack(sequencer.selectedIndex, sequencer.sequencerType, target);
                            Toast.makeText(activity3, res.getString(StringIds.trackPastedFormat, lastName, targetName), 1).show();
                            sequencer.switchTo(target, false, true);
                            state.applyTrackChange(sequencer.selectedIndex, sequencer.sequencerType);
                        }
                    }).setNegativeButton(res.getString(StringIds.cancelLabel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            state.clearCursor();
                        }
                    }).show();
                } else {
                    state.pasteTrack(sequencer.selectedIndex, sequencer.sequencerType, target);
                    Toast.makeText(activity3, res.getString(StringIds.trackPastedFormat, lastName, targetName), 1).show();
                    sequencer.switchTo(target, false, true);
                }
            } else if (state.isPasteBlocked(sequencer.sequencerType)) {
                new ExtendedAlertBuilder(activity3).setTitle(res.getString(StringIds.pasteBlockedTitle)).setMessage(res.getString(StringIds.pasteBlockedMessage)).setPositiveButton(res.getString(StringIds.okLabel), DialogUtils.okListener).show();
                state.clearCursor();
            } else {
                if (state.hasOverrides()) {
                    Toast.makeText(activity3, res.getString(StringIds.overridesClearedMessage), 1).show();
                    state.clearOverrides();
                }
                // Tapping the row that is already playing toggles it instead of switching. In
                // realtime mode, a running row or a row pending off is stopped (3), otherwise it
                // is unmuted (2). Outside realtime, the row only changes while exporting: a
                // pending row is stopped (3) and an idle one is switched (4).
                if (target == sequencer.patternIndex) {
                    if (state.realtime) {
                        if (sequencer.running || sequencer.startQueued) {
                            sequencer.halt(false);
                            result = 3;
                        } else {
                            sequencer.beginPlayback(false);
                            result = 2;
                        }
                    } else if (!state.isExporting()) {
                        result = 0;
                    } else if (sequencer.isPending()) {
                        sequencer.halt(false);
                        result = 3;
                    } else if (sequencer.isSilent()) {
                        if (state.pendingToggle) {
                            sequencer.setArmed(true);
                        } else {
                            sequencer.switchOff(false);
                        }
                        result = 4;
                    } else {
                        result = 0;
                    }
                } else {
                    // A different row is always switched to first. It is then switched on as well
                    // only when exporting with an idle sequencer (5), otherwise it is just
                    // selected (1).
                    sequencer.switchTo(target, true, true);
                    if (state.isExporting() && sequencer.isSilent()) {
                        if (state.pendingToggle) {
                            sequencer.setArmed(true);
                        } else {
                            sequencer.switchOff(false);
                        }
                        result = 5;
                    } else {
                        result = 1;
                    }
                }
            }
            // Result codes matter only for taps from the group dialog. Code 0 shows no toast.
            if (fromGroup) {
                switch (result) {
                    case 1:
                        Toast.makeText(activity3, res.getString(StringIds.rowSelectedFormat, BaseCommonScreen.getPaddedText(target), PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 2:
                        Toast.makeText(activity3, res.getString(StringIds.rowUnmutedFormat, BaseCommonScreen.getPaddedText(target), PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 3:
                        Toast.makeText(activity3, res.getString(StringIds.rowStoppedFormat, BaseCommonScreen.getPaddedText(target), PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 4:
                        Toast.makeText(activity3, res.getString(StringIds.rowSwitchedFormat, BaseCommonScreen.getPaddedText(target), PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 5:
                        Toast.makeText(activity3, res.getString(StringIds.rowSelectedSwitchedFormat, BaseCommonScreen.getPaddedText(target), PatternEditor.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                }
                if (activeDialog4 != null && clickedView != null) {
                    // The dialog is copied into a local, so the delayed dismiss closes the dialog
                    // that was open at tap time even if activeDialog4 is replaced during the 200
                    // ms.
                    final Dialog dialog = activeDialog4;
                    clickedView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * A checkbox that is not visible is also unchecked and disabled. Visibility 8 is View.GONE, so
     * it takes no layout space.
     */
    private static CheckBox setCheckBoxState(View containerView, int id, boolean visible) {
        CheckBox checkBox = (CheckBox) containerView.findViewById(id);
        if (visible) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(false);
            checkBox.setVisibility(8);
        }
        return checkBox;
    }

    void bindTransportButtons(View panel) {
        BaseCommonScreen.applyFrameBackground(panel.findViewById(ViewIds.panelBackground));
        getResources();
        BaseCommonScreen.findButton(panel, ViewIds.storagePermissionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission(SampleFileHelper.enabled);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.sampleAccessButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runWithSampleAccess(-1, SampleFileHelper.enabled);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog(-1, SampleFileHelper.enabled);
            }
        });
    }

    /**
     * The drawable pairing swaps with synthEnabled: b1 gets d1 and b2 gets d4 when it is on, and
     * d2 and d3 when it is off. Each setBackground is followed by applyBackgroundChange.
     */
    void updateButtonBackgrounds(CustomToggleButton b1, Drawable d1, Drawable d2, CustomToggleButton b2, Drawable d3, Drawable d4) {
        if (MidiSetup.synthEnabled) {
            b1.setBackground(d1);
            b1.refreshTextSize();
            b2.setBackground(d4);
            b2.refreshTextSize();
        } else {
            b1.setBackground(d2);
            b1.refreshTextSize();
            b2.setBackground(d3);
            b2.refreshTextSize();
        }
    }

    protected void showAboutDialog2() {
        Resources res = getResources();
        AlertDialog.Builder dialog = new ExtendedAlertBuilder(this.activity3).setIcon(DrawableIds.appIcon).setTitle(res.getString(StringIds.aboutTitle)).setMessage(res.getString(StringIds.aboutMessage, AppSettings.languageCode)).setPositiveButton(res.getString(StringIds.closeLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The settings button is offered only on API 23 or later, and only when a permission
        // request exists that can open settings.
        if (Build.VERSION.SDK_INT >= 23 && this.permissionRequest != null && this.permissionRequest.canOpenSettings()) {
            dialog.setNeutralButton(res.getString(StringIds.permissionSettingsLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBack();
                }
            });
        }
        dialog.create().show();
    }

    void dismissProgressDialog() {
        // Dismisses without clearing the static reference, so activeDialog4 still points at the
        // closed dialog.
        if (activeDialog4 != null) {
            activeDialog4.dismiss();
        }
    }

    void bindCounterButtons(View panel) {
        BaseCommonScreen.applyFrameBackground(panel.findViewById(ViewIds.panelBackground));
        Resources res = getResources();
        CustomButton button = BaseCommonScreen.findButton(panel, ViewIds.firstSliderButton);
        button.setText(res.getString(StringIds.firstSliderLabel));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSliderDialog(26);
            }
        });
        CustomButton button2 = BaseCommonScreen.findButton(panel, ViewIds.secondSliderButton);
        button2.setText(res.getString(StringIds.secondSliderLabel));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSliderDialog(27);
            }
        });
        CustomButton quantForward = BaseCommonScreen.findButton(panel, ViewIds.quantizeForwardButton);
        // The step counts are read when the panel is bound. Later changes to WaveformEditor.minLevelDb or
        // backwardSteps show only after the next bind.
        quantForward.setText(res.getString(StringIds.quantizeStepsFormat, Integer.valueOf(WaveformEditor.minLevelDb)));
        quantForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(24);
            }
        });
        CustomButton quantBackward = BaseCommonScreen.findButton(panel, ViewIds.quantizeBackwardButton);
        quantBackward.setText(res.getString(StringIds.quantizeStepsFormat, Integer.valueOf(WaveformEditor.levelFloorDb)));
        quantBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(25);
            }
        });
    }

    public void bindTrackRow(final FaderControl control, final WaveformEditor lane, final AudioWriter.ExportSettings settings) {
        control.repeatButton.setOnClickListener(new PlayStopClickListener(this, control, lane, settings));
        // Returning true consumes the long press, so the plain click listener does not fire as
        // well.
        control.repeatButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                applySequence(settings, 6, false, null, null, null, -1, false, 1, false);
                return true;
            }
        });
        control.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three flags are read before any action, so the confirm check below sees the
                // state at the moment of the tap and not after resetState.
                boolean antiFlam = control.latched;
                boolean alive = control.released;
                boolean recordOnly = control.forcedOn;
                if (recordOnly) {
                    saveCapturedSample(0);
                } else if (alive) {
                    control.resetState();
                } else {
                    lane.stopPlayback();
                    control.resetState();
                }
                // The hint appears only while the preference is on (default true), the row was
                // neither playing nor paused, and then only on every fourth such tap.
                if (Prefs.getDefaultPrefs(activity3).getBoolean("showSePlayStopRecConfirm", true)) {
                    if (!antiFlam) {
                        if (!alive) {
                            if (BaseEditorActivity.tickCycle()) {
                                Resources res = getResources();
                                DialogUtils.showConfirmDialog(activity3, res.getString(StringIds.playStopRecTitle), res.getString(StringIds.playStopRecMessage), "showSePlayStopRecConfirm");
                            }
                        }
                    }
                }
            }
        });
        control.mainButton.setOnClickListener(new RecordClickListener(this, control, lane, settings));
        control.mainButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // XOR with true negates the current cursor-follow setting.
                boolean newState = true ^ lane.isCursorFollow();
                lane.setCursorFollow(newState);
                control.setAltIcon(newState);
                control.mainButton.setToolTipMessage(new StringBuilder().append("Loop: ").append(newState ? "ON" : "OFF").toString());
                return true;
            }
        });
        control.lowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = lane.getOutputPath();
                if (path != null) {
                    refreshSampleState();
                    loadSampleFromPath(path, false, false);
                }
            }
        });
        control.upperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = lane.getCombinedPath();
                if (path != null) {
                    refreshSampleState();
                    loadSampleFromPath(path, false, false);
                }
            }
        });
        control.rangeButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog();
            }
        });
        control.rangeButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyParameter(lane.viewIndex, lane.lastViewIndex, false);
            }
        });
        control.middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });
        control.rangeButtonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultTabbedDialog();
            }
        });
        control.rangeButtonD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSampleInfo();
            }
        });
        control.updateRepeat();
        // The last bound row becomes the static current row. showPendingDialog reads
        // currentFragment without a null check, so this must run first.
        cachedSession = control;
        currentFragment = lane;
        this.state.attachFaderControl(control);
    }

    protected void notifyChange(int state, int mode) {
        // Every call passes a fresh empty Bundle. The state parameter hides the state field inside
        // this method.
        openFileBrowser(state, mode, new Bundle());
    }

    void dismissNoticeDialog() {
        if (bankDialog != null) {
            bankDialog.dismiss();
        }
    }

    void bindFxButtons(View panel) {
        BaseCommonScreen.applyFrameBackground(panel.findViewById(ViewIds.panelBackground));
        Resources res = getResources();
        BaseCommonScreen.findButton(panel, ViewIds.edit17Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(17);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit18Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(18);
            }
        });
        CustomButton quantForward1 = BaseCommonScreen.findButton(panel, ViewIds.shiftForward1Button);
        quantForward1.setText(res.getString(StringIds.shiftForwardFormat, 1));
        quantForward1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(14);
            }
        });
        CustomButton quantForward2 = BaseCommonScreen.findButton(panel, ViewIds.shiftBackward1Button);
        quantForward2.setText(res.getString(StringIds.shiftBackwardFormat, 1));
        quantForward2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(15);
            }
        });
        CustomButton quantBackward1 = BaseCommonScreen.findButton(panel, ViewIds.shiftForward3Button);
        quantBackward1.setText(res.getString(StringIds.shiftForwardFormat, 3));
        quantBackward1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(12);
            }
        });
        CustomButton quantBackward2 = BaseCommonScreen.findButton(panel, ViewIds.shiftBackward3Button);
        quantBackward2.setText(res.getString(StringIds.shiftBackwardFormat, 3));
        quantBackward2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(13);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit16Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(16);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit19Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(19);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit20Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(20);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit21Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(21);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit22Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(22);
            }
        });
        BaseCommonScreen.findButton(panel, ViewIds.edit23Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(23);
            }
        });
    }

    /**
     * Does nothing unless the control dialog is open.
     */
    void showPendingDialog() {
        if (this.controlDialog != null) {
            Resources res = getResources();
            final WaveformEditor lane = currentFragment;
            boolean isExporting = EmulatorCore.isGlobalActive();
            // Dismissing while the global state is active first asks for confirmation. A lane with
            // no source is dismissed at once.
            if (isExporting || !lane.hasSource()) {
                if (isExporting) {
                    new ExtendedAlertBuilder(this.activity3).setTitle(BaseEditorActivity.buildTitle(lane.viewIndex, lane.lastViewIndex, res)).setMessage(res.getString(StringIds.recordingActiveMessage, res.getString(StringIds.recorderTitle))).setPositiveButton(res.getString(StringIds.positiveLabel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissControlDialog();
                        }
                    }).setNegativeButton(res.getString(StringIds.negativeLabel), BaseScreen.cancelListener).show();
                } else {
                    dismissControlDialog();
                }
            } else if (lane.isSampleInFolder()) {
                new ExtendedAlertBuilder(this.activity3).setTitle(BaseEditorActivity.buildTitle(lane.viewIndex, lane.lastViewIndex, res)).setMessage(res.getString(StringIds.pendingRecordingMessage, res.getString(StringIds.recorderTitle))).setPositiveButton(res.getString(StringIds.saveLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyParameter(lane.viewIndex, lane.lastViewIndex, true);
                    }
                }).setNegativeButton(res.getString(StringIds.discardLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissControlDialog();
                    }
                }).show();
            } else {
                // A pending update on a non-zero source type goes to the overwrite confirmation
                // and returns early, so the control dialog stays open.
                if (lane.viewIndex != 0) {
                    if (lane.isUpdatePending()) {
                        confirmOverwrite(lane.currentSample.path, lane.viewIndex, lane.lastViewIndex);
                        return;
                    }
                }
                dismissControlDialog();
            }
        }
    }

    void bindButtons(View root) {
        BaseCommonScreen.applyFrameBackground(root.findViewById(ViewIds.contentRoot));
        getResources();
        View LOCK;
        LOCK = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.lockButton, true);
        LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseEditorActivity.this.onLockClick(false);
            }
        });
        // Returning true consumes the long press so the plain click handler does not also run.
        LOCK.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BaseEditorActivity.this.onLockClick(true);
                return true;
            }
        });
        LOCK = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.trackButton, true);
        LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseEditorActivity.this.onTrackClick(-1, false);
            }
        });
        LOCK.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BaseEditorActivity.this.onTrackClick(-1, true);
                return true;
            }
        });
        BaseCommonScreen.findButton(root, ViewIds.slotMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseEditorActivity.this.openSlotMenu(-1);
            }
        });
        LOCK = BaseCommonScreen.findButtonWithLongClick(root, ViewIds.sequenceButton, true);
        LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseEditorActivity.this.onSequenceClick(-1, false);
            }
        });
        LOCK.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BaseEditorActivity.this.onSequenceClick(-1, true);
                return true;
            }
        });
    }

    protected void stopEngine() {
        WaveformEditor dialog = currentFragment;
        if (dialog != null) {
            dialog.updateNameText();
        }
    }

    protected void dismissActiveDialog() {
        Dialog dialog = activeDialog;
        if (dialog != null) {
            // The progress dialog is closed first, and only when an active dialog exists.
            dismissProgressDialog();
            dialog.dismiss();
        }
    }

    protected abstract void onValueChanged(int value);

    protected abstract void onSlotChanged(int slot);

    protected abstract boolean importUri(Uri uri, int slot);

    protected abstract void updateLayout();

    protected abstract void onBankChanged(int bank);

    protected abstract void onPartChanged(int bank, int part);

    protected abstract void onTrackClick(int track, boolean longPress);

    protected abstract void onSequenceClick(int track, boolean longPress);

    protected abstract void onShowDetails();

    protected abstract void onPresetSelected(boolean preview);

    protected abstract void onSlotClick(int slot, boolean longPress);

    protected abstract void onRefresh();

    protected abstract void resetPlayback();

    protected abstract void onSave();

    protected abstract void onLoad();

    protected abstract void onClear();

    protected abstract void applyParameter(int period, int index, boolean value);

    protected abstract void applySequence(AudioWriter.ExportSettings type, int preWindowMillis, boolean synced,
                                          int[] extraValues1, int[] extraValues2, int[] extraValues3,
                                          int extraCount, boolean loop, int folderCount, boolean refreshFolders);

    protected abstract void onSelectSlot(int index);

    protected abstract void onSelectTrack(int index);

    protected abstract void applyEffect(Prefs.Reader reader, ConfirmCallback callback);

    protected abstract void applyRange(int start, int end, int nudgeMs, boolean includeEnd);

    protected abstract void onLockClick(boolean longPress);


    protected abstract void refreshUi();

    void showBankDialog() {
        // Static guard, so at most one bank dialog is open across all controllers. The dismiss
        // listener clears it.
        if (bankDialog != null) {
            return;
        }
        View rootView = LayoutInflater.from(activity).inflate(LayoutIds.bankSelectDialog, null);
        BaseCommonScreen.applyFrameBackground(rootView.findViewById(ViewIds.contentRoot));
        // With no song the method returns before any dialog is built. bankDialog stays null, so a
        // later call can try again.
        if (state.getSong() == null) {
            return;
        }
        Resources res = getResources();
        TextView captionView = (TextView)rootView.findViewById(ViewIds.captionText);
        captionView.setText(res.getString(StringIds.bankDialogCaption));
        captionView.setVisibility(View.VISIBLE);
        Dialog dialog = new ExtendedAlertBuilder(activity)
                .setView(rootView)
                .create();
        bankDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs on every close, including a cancel, so the guard and the bank choice are
                // reset whenever the dialog goes away.
                bankDialog = null;
                pendingIndex = -1;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Only a cancel withdraws the pending pattern selection. A plain dismiss leaves it
                // in place.
                state.cancelPatternSelect();
            }
        });
        final CustomToggleButton[] partButtons = {
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton1),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton2),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton3),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton4),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton5),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton6),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton7),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton8),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton9),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton10),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton11),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton12),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton13),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton14),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton15),
                (CustomToggleButton) rootView.findViewById(ViewIds.partButton16)
        };
        final CustomToggleButton[] bankButtons = {
                (CustomToggleButton) rootView.findViewById(ViewIds.bankButton1),
                (CustomToggleButton) rootView.findViewById(ViewIds.bankButton2),
                (CustomToggleButton) rootView.findViewById(ViewIds.bankButton3),
                (CustomToggleButton) rootView.findViewById(ViewIds.bankButton4)
        };
        // each bank holds 16 patterns
        int currentPattern = state.getSelectedPattern();
        if (currentPattern >= 0) {
            // Splits the flat pattern number into a bank and a part, 16 per bank, so pattern 37
            // opens bank 2 with part 5 checked. With no selection (negative) the dialog opens on
            // bank 0.
            pendingIndex = currentPattern / 16;
        } else {
            pendingIndex = 0;
        }
        int bankIndex = 0;
        while (true) {
            if (bankIndex >= 4) break;
            CustomToggleButton bankButton = bankButtons[bankIndex];
            bankButton.setBackground(TintDrawables.createLayered(
                    SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                    null));
            bankButton.setText(BaseCommonScreen.getTitleText(bankIndex));
            final int bank = bankIndex;
            bankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exactly one bank button stays checked: all are cleared here, then the
                    // clicked one is checked below.
                    for (CustomToggleButton button : bankButtons) {
                        button.setChecked(false);
                    }
                    // A bank is usable only when all 16 of its patterns fit under
                    // EmulatorCore.threshold. With a threshold of 32, banks 0 and 1 pass (16, 32),
                    // while bank 2 needs 48 and its part buttons are disabled.
                    boolean isValid = (bank + 1) * 16 <= EmulatorCore.threshold;
                    for (CustomToggleButton button : partButtons) {
                        button.setChecked(false);
                        // Part checks are cleared on every bank switch. Only the part matching the
                        // selected pattern is checked again below.
                        button.setEnabled(isValid);
                    }

                    if (!isValid) {
                        state.showLimitNotice(view.getContext());
                    }

                    BaseEditorActivity.pendingIndex = bank;
                    ((CustomToggleButton)view).setChecked(true);
                    int partIndex = state.getSelectedPattern();
                    if (partIndex >= 0) {
                        // A part is checked only when the selected pattern lies inside the bank
                        // just chosen. Pattern 37 viewed from bank 1 gives 21, which is out of
                        // range, so no part stays checked.
                        int relativePart = partIndex - BaseEditorActivity.pendingIndex * 16;
                        if (relativePart >= 0 && relativePart < 16) {
                            partButtons[relativePart].setChecked(true);
                        }
                    }

                }
            });

            // set initial state
            if (bankIndex == pendingIndex) {
                bankButton.setChecked(true);
            }

            ++bankIndex;
        }
        for (int index = 0; index < 16; index++) {
            int partIndex = index;

            CustomToggleButton partButton = partButtons[partIndex];
            partButton.setLongClickable(true);
            partButton.setBackground(TintDrawables.createLayered(
                    SkinLoader.createThreeStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true),
                    null));
            partButton.setText(BaseCommonScreen.getDescription(partIndex));

            partButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (CustomToggleButton button : partButtons) {
                        button.setChecked(button == partButton);
                    }
                    // pendingIndex is read at click time, not when the listener is built, so the
                    // pattern goes to whichever bank is selected at that moment.
                    selectPad(partIndex, pendingIndex, true, view);
                }
            });
            partButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // In long-press-select mode a long press acts exactly like a click and is
                    // consumed. Otherwise onPatternLongClick decides whether the press is
                    // consumed.
                    if (state.isLongPressSelect()) {
                        for (CustomToggleButton btn : partButtons) {
                            if (btn != partButton) btn.setChecked(false);
                            else btn.setChecked(true);
                        }
                        selectPad(partIndex, pendingIndex, true, view);
                        return true;
                    }
                    return onPadTapped2(partIndex, pendingIndex, true, view);
                }
            });
            // When the selected pattern is negative no sum can match it, so no part starts
            // checked.
            if (pendingIndex * 16 + partIndex == currentPattern) {
                partButton.setChecked(true);
            }
        }
        dialog.show();
    }
}
