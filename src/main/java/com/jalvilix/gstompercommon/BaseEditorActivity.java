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
import app.collections.SparseMap;
import tasks.BackgroundTasks;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import app.ui2.FaderControl;
import recording.AudioExporter.ExportSettings;
import samples.Annotation;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;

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
    SoundLibrary bankEditor;

    protected static SparseMap<Bundle> prefs2 = new SparseMap<>();
    /**
     * After a copy finishes, the slot dialog is reopened so it shows the result.
     */
    final PatternDialogBase.CopyDoneListener refreshListener = new PatternDialogBase.CopyDoneListener() {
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
            Resources res = state_resources();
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
        prefs2.put(requestCode, extra);
        BaseScreen.landscapeLayout = true; BaseScreen.tabletLayout = true;
        launchForResult(intent, requestCode);
    }


    void dismissControlDialog() { if (controlDialog != null) controlDialog.dismiss(); }

    void bindTransportButtons2(View dialogContent) {
        BaseScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));
        BaseScreen.findButton(dialogContent, ViewIds.selectTrack8Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectTrack(8); }
        });
        BaseScreen.findButton(dialogContent, ViewIds.selectTrack14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectTrack(14); }
        });
        BaseScreen.findButton(dialogContent, ViewIds.selectSlot8Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectSlot(8); }
        });
        BaseScreen.findButton(dialogContent, ViewIds.selectSlot14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectSlot(14); }
        });
        BaseScreen.findButton(dialogContent, ViewIds.shareMenuButton).setOnClickListener(new View.OnClickListener() {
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
                    progressDrawer.dismiss();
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
        BaseScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));
        BaseScreen.findButton(dialogContent, ViewIds.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    bankEditor.showCopyDialog(trackIndex, rowIndex, colIndex, 3);
                } catch (NullPointerException e) {

                }
            }
        });
        BaseScreen.findButton(dialogContent, ViewIds.copyPatternButton).setOnClickListener(new View.OnClickListener() {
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

        final Resources res = state_resources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        final ViewGroup dialog_layout = (ViewGroup) inflater.inflate(LayoutIds.recordDialog, null);
        dialog_layout.setBackground(BackgroundCache.getBackground());

        Drawable sectionBg = SkinLoader.loadDrawable("ctrl_frame.9.png", !SkinLoader.useFilterPreset);
        dialog_layout.findViewById(ViewIds.controlFrame).setBackground(sectionBg);

        DynamicSolidTextView titleText = (DynamicSolidTextView) dialog_layout.findViewById(ViewIds.titleText);
        titleText.setText(buildTitle(trackIndex, rowIndex, res));
        titleText.setTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);

        View closeButton = dialog_layout.findViewById(ViewIds.closeButton);
        closeButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createIconDrawable(2, "rbutton_synthland_tclose.png", false)
        ));

        FaderControl holder = new FaderControl();
        holder.mainButton = (CustomButton) dialog_layout.findViewById(ViewIds.mainButton);
        holder.mainButton.setupScaled(dialog_layout, computeScaleInverse(), getUiScale(), 0);

        holder.secondButton = (CustomButton) dialog_layout.findViewById(ViewIds.stopButton);
        holder.secondButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createIconDrawable(2, "rbutton_cmnland_tstop.png", false)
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

        int scale = SkinLoader.getFrameInset();
        View placeHolder = dialog_layout.findViewById(ViewIds.meterContainer);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) placeHolder.getLayoutParams();
        // The skin's frame inset is applied as an equal margin on all four sides of the meter
        // container.
        lp.setMargins(scale, scale, scale, scale);
        placeHolder.setLayoutParams(lp);

        ExportSettings recordingSettings = EmulatorCore.createSettings(6);
        // Recordings are written into the package's audio-editor folder under the label
        // "recording". The dismiss handler later clears the other files from that folder.
        recordingSettings.output = AppDirs.getAudioEditorDir(activity3.getPackageName()).getAbsolutePath();
        recordingSettings.label = "recording";

        bindTrackRow(holder, createSampleView(dialog_layout, recordingSettings, holder, trackIndex, rowIndex), recordingSettings);

        if (handleBackPressed()) {
            pause();
        }

        // The dialog's top offset is worked out from the current screen mode.
        int yPos = FullWidthDialogBuilder.computeTopOffset(screenMode);
        final Dialog dialog = new FullWidthDialogBuilder(activity3, getDensityFactor(), 0.525F, yPos, false).setShowListener(new DialogInterface.OnShowListener() {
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
        BaseScreen.currentDialog = dialog;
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
            public void onClick(View v) { pendingDialogReset(); }
        });
        dialog.show();
        releaseResources3();
    }

    protected void dismissInfoDialog() {
        if (infoDialog != null) infoDialog.dismiss();
    }

    void bindCopyButtons(View dialogContent, final int trackIndex, final int rowIndex, final int colIndex) {
        BaseScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));

        BaseScreen.findButton(dialogContent, ViewIds.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    bankEditor.showCopyOptionsDialog(trackIndex, rowIndex, colIndex, 0, refreshListener);
                } catch (NullPointerException e) {

                }
            }
        });
        BaseScreen.findButton(dialogContent, ViewIds.copyToTrackButton).setOnClickListener(new View.OnClickListener() {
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
        progressDrawer.showWithMax(state.getTrackCountTimesLength());

        releaseResources3();

        BackgroundTasks.submit(3, new Runnable() {
            public void run() {
                if (!tryAcquireLock()) return;
                try {
                    StatusListener statusListener = new StatusListener() {
                        public void onStart() { progressDrawer.setStage(1); }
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
                        state.name = info.name;
                        state.label = info.label;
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
                    progressDrawer.dismiss();
                    unlockSession();
                }
            }
        });
    }

    protected void dismissProjectDialog() {
        if (projectDialog != null) projectDialog.dismiss();
    }

    void bindEventButtons(View dialogContent, final int trackIndex, final int rowIndex, final int colIndex) {
        BaseScreen.applyFrameBackground(dialogContent.findViewById(ViewIds.menuFrame));

        BaseScreen.findButton(dialogContent, ViewIds.padOnceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each pad button clears the track first, so a tap replaces the track's events
                // rather than adding to them.
                state.getTrack(trackIndex, rowIndex).clear();
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                dismissDialog6();
            }
        });
        BaseScreen.findButton(dialogContent, ViewIds.padTwiceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                state.getTrack(trackIndex, rowIndex).clear();
                // The action fires twice here and three times on the next button, once per
                // intended hit.
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                handlePadAction(trackIndex, rowIndex, colIndex, false, v);
                dismissDialog6();
            }
        });
        BaseScreen.findButton(dialogContent, ViewIds.padThriceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                state.getTrack(trackIndex, rowIndex).clear();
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
        progressDrawer.showWithMax(state.getTrackCount());

        releaseResources3();

        BackgroundTasks.submit(3, new Runnable() {
            public void run() {
                if (!tryAcquireLock()) return;
                try {
                    StatusListener statusListener = new StatusListener() {
                        public void onStart() { progressDrawer.setStage(1); }
                        public void onProgress(int progress) { progressDrawer.setProgress(progress); }
                    };

                    SynthState preset = new SynthState();
                    // Only the given scene is captured from the current state.
                    preset.captureScene(state, sceneId);
                    SampleFileHelper.saveSampleSafe(preset, fileName, msgBoxEn, statusListener);
                } catch (Exception ex) {
                    sendErrorMessage("Unable to save Scene '" + fileName + "'!", ex);
                } finally {
                    progressDrawer.dismiss();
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
}
