package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jalvilix.android.common.view.CustomTabHost;
import app.dialog.ExtendedAlertBuilder;
import app.display.IntentUtils;
import app.display.MainHandler;
import app.display.MediaScanClient;
import app.display.PreviewConfig;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.fileio.SampleFileHelper;
import app.filebrowser.FileBrowserDialog;
import app.midi.MidiFactory;
import app.midi.MidiTrack;
import app.sequencer.ChannelView2;
import app.sequencer.Sequencer;
import app.sequencer.SettingsLimits;
import app.sequencer.SongState;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEngine;
import app.sequencer2.PatternEditor;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import app.ui2.FaderControl;
import listeners.DialogListeners;
import midifile.MidiSequence;
import app.core.PlaybackSessionBase;
import sampler.AudioChannelController;
import sampler.PitchUtil;
import sampler.SamplePool;
import sampler.Sample;
import library.Annotation;
import library.PluginFactory;
import tasks.BackgroundTasks;
import widget.SeekBarListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseEditorActivity extends BaseGameScreen {

    static FaderControl cachedSession;
    static int centsOffset = 0;
    static Dialog errorDialog2 = null;
    static String lastFileName = null;
    static String lastEnteredName = null;
    static String currentSoundName = null;
    static String pendingText = null;
    static boolean pausedFlag = false;
    static boolean dialogShowing = false;
    static WaveformEditor currentFragment;
    String currentName;
    String sessionName;
    Dialog infoDialog = null;
    Dialog confirmDialog = null;

    /**
     * Mutable holder, so the preload callback and the accept, cancel and preview callbacks, all
     * anonymous, share one loaded patch through a final reference.
     */
    static class SampleHolder {
        Annotation sampleInfo;
        Sample patch;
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
        Resources res = getAppResources();
        final String folderLabel = SampleFileHelper.getFolderDisplayName(19);
        String title = res.getString(StringIds.confirmTitleFormat, res.getString(StringIds.reloadActionLabel), "") + "?";
        String message;

        // A modified state adds a warning line to the title and switches to the alternate message.
        if (state.isModified()) {
            message = res.getString(StringIds.reloadMessageAlt, folderLabel);
            title += "\n" + res.getString(StringIds.titleWarningSuffix);
        } else {
            message = res.getString(StringIds.reloadMessage, folderLabel);
        }

        new ExtendedAlertBuilder(activity3)
                .setTitle(title)
                .setIcon(IconIds.alertIcon)
                .setMessage(message)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The progress bar is sized from the reload step count before resources
                        // are released. The listener then advances it once per reported step.
                        progress.showDeterminate(state.getReloadStepCount());
                        releaseResources3();
                        BackgroundTasks.execute(3, new Runnable() {

                            public void run() {
                                StatusListener listener = new StatusListener() {

                                    public void onStep() {
                                        progress.increment(1);
                                    }

                                    public void onValue(int amount) {
                                        progress.setValue(amount);
                                    }
                                };
                                // Samples are reset before reloading, and the views are refreshed
                                // before progress is dismissed. Playback is stopped only if
                                // needsRefresh is set afterwards.
                                state.resetSamples();
                                state.reloadSamples(listener);
                                state.refreshAll2();
                                state.updateSampleViews();
                                progress.dismiss();
                                if (state.needsRefresh) {
                                    state.stopPlayback(false, false, false);
                                }
                            }

                        });
                    }

                }).setNegativeButton(res.getString(StringIds.cancel), DialogListeners.cancelListener).show();
    }

    void showSlotDialog(final int index, final boolean checkFolder, final boolean force) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showStorageUnavailable();
            return;
        }

        // Returns without any message when no editor fragment is set.
        if (currentFragment == null) {
            return;
        }

        Resources res = getAppResources();

        // Confirming re-enters with checkFolder false, so the folder warning is shown at most
        // once, and force is carried through unchanged.
        if (checkFolder && currentFragment.isSampleInFolder()) {
            String folderLabel = SampleFileHelper.getFolderDisplayName(5);
            String title = res.getString(StringIds.loadFolderTitleFormat, folderLabel, "") + "?\n" + res.getString(StringIds.titleWarningSuffix);
            String message = res.getString(StringIds.loadFolderMessage, folderLabel);
            new ExtendedAlertBuilder(activity3)
                    .setTitleWithIcon(title, SkinLoader.getDrawableById(IconIds.alertIcon))
                    .setMessage(message)
                    .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            showSlotDialog(index, false, force);
                        }

                    }).setNegativeButton(res.getString(StringIds.cancel), DialogListeners.cancelListener)
                    .show();
            return;
        } else if (force) {
            notifyChange(124, index);
            return;
        }

        final SampleHolder holder = new SampleHolder();
        final AudioChannelController controller = PlaybackSessionBase.secondaryEngine.channelController;

        refreshSampleState();
        new FileBrowserDialog(activity3, 1)
                .setMode(index)
                .setRootEntryEnabled(index == 5)
                .setExtraButton(res.getString(StringIds.extraButtonLabel), new View.OnClickListener() {

                    public void onClick(View v) {
                        updateLayout();
                    }

                }).setPreloadCallback(new SampleLoader(this, index, holder, controller))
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
                        controller.preview(holder.patch);
                    }

                }, new FileBrowserDialog.PreviewCallback() {

                    public void onPreviewChanged(boolean enabled) {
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
                    StorageUtils.getPrimaryStorageUri(getAppResources().getString(StringIds.defaultStoragePath)));
        }

        // Both static flags are set before the picker opens. The result has to be matched on
        // request code 100.
        BaseCommonScreen.slowDown = true;
        BaseCommonScreen.mainLoop = true;

        startForResult(intent, 100);
    }

    void showOptionsDialog2() {
        // Guards against stacking options dialogs; the field is cleared in onDismiss.
        if (errorDialog2 != null) {
            return;
        }

        getAppResources();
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
        final TrackEngine engine = ((SynthTrack) state.trackSlots[index].track).synth;
        boolean showStatus = false;

        // Progress is shown only for slot steps 5 when the sample is not already pooled. Otherwise
        // the engine gets a null listener and nothing reports progress.
        if (steps == 5 && !SamplePool.isLoaded(sampleInfo.path)) {
            showStatus = true;
        }

        if (showStatus) {
            progress.showDeterminate(100);
        }

        final boolean confirmRefresh = showStatus;
        final StatusListener listener = new StatusListener() {

            public void onStep() {
                progress.increment(1);
            }

            public void onValue(int amount) {
                progress.setValue(amount);
            }
        };

        BackgroundTasks.execute(3, new Runnable() {

            public void run() {
                // onParamChanged and markDirty run only if the load succeeds. A failure is
                // reported through sendErrorMessage, and progress is dismissed either way.
                try {
                    engine.loadSample(sampleInfo, confirmRefresh ? listener : null);
                    state.onParamChanged(index);
                    state.markDirty();
                } catch (Exception e) {
                    sendErrorMessage("Unable to load Sample '" + sampleInfo.name + "'!", e);
                } finally {
                    progress.dismiss();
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
        progress.showIndeterminate();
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
                    progress.dismiss();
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
        SynthTrack track = (SynthTrack) panel.trackSlots[pagerIndex].track;
        final TrackEngine engine = track.synth;
        int type;
        // The engine is unmuted and the change published before browsing.
        if (engine.muted) {
            engine.muted = false;
            state.onParamChanged(pagerIndex);
        }

        Annotation sample = engine.sample;
        String path = sample.path;
        // While pausedFlag is set, the browser starts from pendingText instead of the current
        // sample name.
        String initialPath = BaseEditorActivity.pausedFlag ? BaseEditorActivity.pendingText : sample.name;

        if (initialPath != null && SampleFileHelper.isFileSystemPath(initialPath)) {
            type = 5;
        } else {
            // Internal paths leave the browser with no entry to preselect. The check uses the
            // sample path, not initialPath.
            if (PluginFactory.isInternalPath(path)) {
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

        Resources res = getAppResources();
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
        ChannelView2 track = (ChannelView2) panel.channelSlots[pagerIndex].track;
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

                                    }).setNegativeButton(res.getString(StringIds.cancel), DialogListeners.cancelListener).show();
                        } else {
                            loadPreset(path, pagerIndex, false);
                            BaseEditorActivity.lastEnteredName = path;
                        }
                    }

                })
                .selectNeighbor(BaseEditorActivity.lastEnteredName, mode);
    }

    void showSliderDialog(final int index) {
        final Resources res = getAppResources();
        LayoutInflater inflater = LayoutInflater.from(activity3);
        View layout = inflater.inflate(LayoutIds.sliderDialog, null);
        BaseCommonScreen.applyFrameBackground(layout.findViewById(ViewIds.dialogFrame));
        PreviewConfig.apply(activity3);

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

                }).setNegativeButton(res.getString(StringIds.cancel), DialogListeners.cancelListener)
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
                        String name = SongState.applyTrackIndex(filename, state.trackSlots[mainVoiceIndices[i]]);
                        baseName = SampleFileHelper.joinPath(path, name);
                    } else {
                        baseName = SampleFileHelper.joinPath(path, filename);
                    }
                    baseName += SettingsLimits.formatTrackIndex(mainVoiceIndices[i]);
                    String fullPath = baseName + extension;
                    MediaScanClient scanner = new MediaScanClient(activity3, fullPath);
                    scanner.connect();
                }
                for (i = 0; i < audioEngineIndices.length; i++) {
                    String baseName;
                    if (ignoreId) {
                        String name = SongState.applyTrackIndex(filename, state.channelSlots[audioEngineIndices[i]]);
                        baseName = SampleFileHelper.joinPath(path, name);
                    } else {
                        baseName = SampleFileHelper.joinPath(path, filename);
                    }
                    baseName += SettingsLimits.formatVtIndex(audioEngineIndices[i]);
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

}
