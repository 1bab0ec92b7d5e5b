package com.jalvilix.gstompercommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.gstompercommon.CopyDialogBase.CopyDoneListener;
import app.sequencer.SettingsLimits;
import app.sequencer.Sequencer2;
import app.dialog.AlertDialogBuilder;
import app.dialog.DialogUtils;
import app.sequencer2.SessionController;
import app.sequencer2.MidiSetup;
import app.collections.SparseMap;
import app.display.AppSettings;
import app.display.Prefs;
import app.display.ProgressDialogHelper;
import app.display.StorageUtils;
import app.core.PlaybackSession;
import app.fileio.SampleFileHelper;
import app.touch.BaseScreen;
import app.ui.ConfirmCallback;
import app.ui2.FaderControl;
import app.playback.PlaybackThread;
import app.playback.TimerCallback;
import sampler.AudioWriter;

public abstract class MainController extends BaseGameScreen {
    static FaderControl cachedSession;
    static Lane currentFragment;
    static Toast toast;
    private static boolean lockFlag;
    private static boolean busyFlag;
    private static ConfirmCallback audioEngine;
    protected static SparseMap<Bundle> pendingBundles = new SparseMap<>();
    static Dialog activeDialog2 = null;
    static String lastPatternName = null;
    static int centsOffset = 0;
    static PlaybackThread activeTask = null;
    static Dialog errorDialog2 = null;
    static String lastFileName = null;
    static String pendingText = null;
    static boolean pausedFlag = false;
    static Dialog sOptionsDialog = null;
    static boolean dialogShowing = false;
    static String lastEnteredName = null;
    static Dialog activeDialog3 = null;
    static String currentSoundName = null;
    static Dialog activeDialog4 = null;
    static int pendingRow = -1;
    static Dialog helpDialog = null;
    static String currentTabTag = null;
    static Dialog bankDialog = null;
    static int pendingIndex = -1;

    Dialog activeDialog = null;
    /**
     * Runs once per watcher tick. At most one outcome fires per tick, checked in the order below.
     * Each outcome is posted to handler rather than run here, so the save or release happens on
     * the handler's thread after this tick returns.
     */
    TimerCallback playbackWatcher = new TimerCallback() {
        @Override
        public void onTick() {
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
            if (!SettingsLimits.isGlobalActive()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseActiveTask();
                    }
                });
                return;
            }
            // Recorded bytes divided by bytes per second gives the recorded length in whole
            // seconds. For example, 2,646,000 bytes at 176,400 bytes per second gives 15. The
            // result is handed to AudioWriter.exceedsFifteen, and a hit saves with code 3.
            if (AudioWriter.exceedsFifteen(PlaybackSession.currentEngine.recorder.getRecordedBytes() / session.getBytesPerSecond())) {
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
                if (AudioWriter.exceedsThird(speaker, speaker - StorageUtils.getAvailableMegabytes(MainController.this.activity3))) {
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
    String currentName;
    String editedFileName;
    String lastPath;
    int adjustment;
    Dialog errorDialog = null;
    Dialog infoDialog = null;
    Dialog confirmDialog = null;
    Thread workerThread = null;
    boolean cancelRequested = false;
    boolean deferredRefresh = false;
    final CopyDoneListener refreshListener = new CopyDoneListener() {
        @Override
        public void onDone() {
            showOptionsDialog();
        }
    };
    final CopyDoneListener refreshCallback = new CopyDoneListener() {
        @Override
        public void onDone() {
            showOptionsDialog2();
        }
    };
    AlertDialog alertDialog = null;
    MainController2 controller;
    PatternCopyDialogs bankEditor;

    public MainController(GprdBaseActivity activity3, ProgressDialogHelper progressHelper) {
        super(activity3, null);
        this.progressHelper = progressHelper;
        // Both sub-dialog helpers share this one callback, so finishing either of them runs
        // releaseResources3.
        CopyDoneListener releaseCallback = new CopyDoneListener() {
            @Override
            public void onDone() {
                releaseResources3();
            }
        };
        this.controller = new MainController2(activity3, progressHelper, releaseCallback);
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
        synchronized (MainController.class) {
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
        if (target >= 0 && target < SettingsLimits.threshold) {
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
                    new AlertDialogBuilder(activity3).setTitle(res.getString(StringIds.pasteConfirmTitle)).setMessage(res.getString(StringIds.pasteConfirmMessage)).setPositiveButton(res.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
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
                new AlertDialogBuilder(activity3).setTitle(res.getString(StringIds.pasteBlockedTitle)).setMessage(res.getString(StringIds.pasteBlockedMessage)).setPositiveButton(res.getString(StringIds.okLabel), DialogUtils.okListener).show();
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
                        if (sequencer.running || sequencer.pendingOff) {
                            sequencer.setRunning(false);
                            result = 3;
                        } else {
                            sequencer.setSilent(false);
                            result = 2;
                        }
                    } else if (!state.isExporting()) {
                        result = 0;
                    } else if (sequencer.isPending()) {
                        sequencer.setRunning(false);
                        result = 3;
                    } else if (sequencer.isIdle()) {
                        if (state.pendingToggle) {
                            sequencer.setFlag(true);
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
                    if (state.isExporting() && sequencer.isIdle()) {
                        if (state.pendingToggle) {
                            sequencer.setFlag(true);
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
                        Toast.makeText(activity3, res.getString(StringIds.rowSelectedFormat, BaseCommonScreen.getPaddedText(target), SessionController.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 2:
                        Toast.makeText(activity3, res.getString(StringIds.rowUnmutedFormat, BaseCommonScreen.getPaddedText(target), SessionController.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 3:
                        Toast.makeText(activity3, res.getString(StringIds.rowStoppedFormat, BaseCommonScreen.getPaddedText(target), SessionController.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 4:
                        Toast.makeText(activity3, res.getString(StringIds.rowSwitchedFormat, BaseCommonScreen.getPaddedText(target), SessionController.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
                        break;
                    case 5:
                        Toast.makeText(activity3, res.getString(StringIds.rowSelectedSwitchedFormat, BaseCommonScreen.getPaddedText(target), SessionController.getValueLabel(sequencer.selectedIndex, sequencer.sequencerType, res)), 1).show();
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
    void updateButtonBackgrounds(CustomButton b1, Drawable d1, Drawable d2, CustomButton b2, Drawable d3, Drawable d4) {
        if (MidiSetup.synthEnabled) {
            b1.setBackground(d1);
            b1.applyBackgroundChange();
            b2.setBackground(d4);
            b2.applyBackgroundChange();
        } else {
            b1.setBackground(d2);
            b1.applyBackgroundChange();
            b2.setBackground(d3);
            b2.applyBackgroundChange();
        }
    }

    protected void showAboutDialog2() {
        Resources res = getResources();
        AlertDialog.Builder dialog = new AlertDialogBuilder(this.activity3).setIcon(IconIds.appIcon).setTitle(res.getString(StringIds.aboutTitle)).setMessage(res.getString(StringIds.aboutMessage, AppSettings.languageCode)).setPositiveButton(res.getString(StringIds.closeLabel), new DialogInterface.OnClickListener() {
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
        // The step counts are read when the panel is bound. Later changes to Lane.forwardSteps or
        // backwardSteps show only after the next bind.
        quantForward.setText(res.getString(StringIds.quantizeStepsFormat, Integer.valueOf(Lane.forwardSteps)));
        quantForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(24);
            }
        });
        CustomButton quantBackward = BaseCommonScreen.findButton(panel, ViewIds.quantizeBackwardButton);
        quantBackward.setText(res.getString(StringIds.quantizeStepsFormat, Integer.valueOf(Lane.backwardSteps)));
        quantBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEdit(25);
            }
        });
    }

    public void bindTrackRow(final FaderControl control, final Lane lane, final AudioWriter.ExportSettings settings) {
        control.playButton.setOnClickListener(new PlayStopClickListener(this, control, lane, settings));
        // Returning true consumes the long press, so the plain click listener does not fire as
        // well.
        control.playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                applySequence(settings, 6, false, null, null, null, -1, false, 1, false);
                return true;
            }
        });
        control.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three flags are read before any action, so the confirm check below sees the
                // state at the moment of the tap and not after resetState.
                boolean antiFlam = control.playing;
                boolean alive = control.paused;
                boolean recordOnly = control.recording;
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
                            if (MainController.tickCycle()) {
                                Resources res = getResources();
                                DialogUtils.showConfirmDialog(activity3, res.getString(StringIds.playStopRecTitle), res.getString(StringIds.playStopRecMessage), "showSePlayStopRecConfirm");
                            }
                        }
                    }
                }
            }
        });
        control.recordButton.setOnClickListener(new RecordClickListener(this, control, lane, settings));
        control.recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // XOR with true negates the current cursor-follow setting.
                boolean newState = true ^ lane.isCursorFollow();
                lane.setCursorFollow(newState);
                control.setAltIcon(newState);
                control.recordButton.showHint(new StringBuilder().append("Loop: ").append(newState ? "ON" : "OFF").toString());
                return true;
            }
        });
        control.outputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = lane.getOutputPath();
                if (path != null) {
                    refreshSampleState();
                    loadSampleByName(path, false, false);
                }
            }
        });
        control.combinedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = lane.getCombinedPath();
                if (path != null) {
                    refreshSampleState();
                    loadSampleByName(path, false, false);
                }
            }
        });
        control.editorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSampleEditor();
            }
        });
        control.parameterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyParameter(lane.sourceType, lane.sourceIndex, false);
            }
        });
        control.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSampleSettings();
            }
        });
        control.tabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultTabbedDialog();
            }
        });
        control.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSampleInfo();
            }
        });
        control.updateButtons();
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
     * Does nothing unless activeDialog is set.
     */
    void showPendingDialog() {
        if (this.activeDialog != null) {
            Resources res = getResources();
            final Lane lane = currentFragment;
            boolean isExporting = SettingsLimits.isGlobalActive();
            // Dismissing while the global state is active first asks for confirmation. A lane with
            // no source is dismissed at once.
            if (isExporting || !lane.hasSource()) {
                if (isExporting) {
                    new AlertDialogBuilder(this.activity3).setTitle(MainController.buildTitle(lane.sourceType, lane.sourceIndex, res)).setMessage(res.getString(StringIds.recordingActiveMessage, res.getString(StringIds.recorderTitle))).setPositiveButton(res.getString(StringIds.positiveLabel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissControlDialog();
                        }
                    }).setNegativeButton(res.getString(StringIds.negativeLabel), BaseScreen.cancelListener).show();
                } else {
                    dismissControlDialog();
                }
            } else if (lane.isSampleInFolder()) {
                new AlertDialogBuilder(this.activity3).setTitle(MainController.buildTitle(lane.sourceType, lane.sourceIndex, res)).setMessage(res.getString(StringIds.pendingRecordingMessage, res.getString(StringIds.recorderTitle))).setPositiveButton(res.getString(StringIds.positiveLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyParameter(lane.sourceType, lane.sourceIndex, true);
                    }
                }).setNegativeButton(res.getString(StringIds.negativeLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissControlDialog();
                    }
                }).show();
            } else {
                // A pending update on a non-zero source type goes to the overwrite confirmation
                // and returns early, so the control dialog stays open.
                if (lane.sourceType != 0) {
                    if (lane.isUpdatePending()) {
                        confirmOverwrite(lane.source.path, lane.sourceType, lane.sourceIndex);
                        return;
                    }
                }
                dismissControlDialog();
            }
        }
    }
}
