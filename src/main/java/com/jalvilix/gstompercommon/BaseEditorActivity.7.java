package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import app.audio.SynthAudioSource;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import app.collections.ObjectList;
import app.collections.SparseMap;
import app.audio.util.DeviceSupport;
import dialogs.AlertDialogBuilder;
import app.filebrowser.FileBrowserDialog;
import app.fileio.AppDirs;
import app.fileio.Arrangement;
import app.fileio.FlagSet2;
import app.fileio.SampleFileHelper;
import app.fileio.SfzState;
import app.fileio.StateApplier;
import metadata.Annotation;
import sampler.EfxPipeline;
import sampler.SamplePool;
import app.sequencer.ChannelView;
import app.sequencer.ChannelView2;
import sequencer.DrumTrack2;
import app.sequencer.EqualizerPanel;
import app.sequencer.Frame;
import sequencer.SettingsLimits;
import app.sequencer.TrackEditor;
import app.sequencer.TrackSet;
import app.display.StorageUtils;
import tasks.BackgroundTasks;
import tasks.PlaybackThread;
import ui.LayoutUtil;

public abstract class BaseEditorActivity extends BaseGameScreen {
    /**
     * Bundles are kept per request code while an external picker is open. They are static, so
     * every instance of this screen shares them.
     */
    protected static SparseMap<Bundle> pendingBundles = new SparseMap<>();
    static PlaybackThread activeTask = null;

    static String pendingText = null;

    Dialog activeDialog = null;
    Thread workerThread = null;
    static int pendingIndex = -1;
    boolean deferredRefresh = false;

    void showDrumPatternDialog(final int padIndex, final int drumPatternRequest, final boolean openBrowser) {
        if (!StorageUtils.isStorageReady(activity3)) {
            showErrorDialog();
            return;
        }
        Resources res = getResources();
        final TrackEditor drumTrack = ((DrumTrack2) state.drumTrack[padIndex].content).track;
        // The refresh flag is cleared and the panels redrawn before the dialog opens. The flag is
        // restored only if the dialog is cancelled.
        final boolean refresh = drumTrack.pendingRefresh;
        if (refresh) {
            drumTrack.pendingRefresh = false;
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

        FileBrowserDialog dialog = new FileBrowserDialog(activity3, 1).setMode(drumPatternRequest).setDefaultName(BaseCommonScreen.getLabelText(padIndex) + ": ").setRootEntryEnabled(drumPatternRequest == 5);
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
                drumTrack.commitPending();
                state.refreshPanels(padIndex);
                // The accepted drum file path is kept here, shared across instances.
                pendingText = path;
                state.refreshView();
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    drumTrack.revertPending();
                    if (refresh) {
                        drumTrack.pendingRefresh = true;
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
        final EqualizerPanel editorLayout = ((ChannelView2) state.synthTrack[synthSeqIndex].content).panel;
        final boolean replaceMode = editorLayout.pendingRefresh;
        if (replaceMode) {
            editorLayout.pendingRefresh = false;
            state.refreshSynthPanels(synthSeqIndex);
        }

        final int replaceIndex = state.activeIndex;
        // canReplace is fixed when the dialog opens. It is true only when the active index points
        // one past the last entry of this oscillator's list, so picking a file there appends a new
        // entry instead of replacing one. Example: with 3 entries and activeIndex 3, canReplace is
        // true.
        final boolean canReplace = replaceIndex == editorLayout.blockLists[oscIndex].size;
        final EfxPipeline rack = ((SynthAudioSource) editorLayout.synthSource).extraSource;
        if (!openBrowser) {
            new FileBrowserDialog(activity3, 1).setMode(sampleRequest).setDefaultName(BaseCommonScreen.getSynthLabelText(synthSeqIndex) + ": ").setRootEntryEnabled(sampleRequest == 5)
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
                    rack.play(sample.frame.sample);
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
    public void attachContainer(ViewGroup container) {
        super.attachContainer(container);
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
        final EqualizerPanel editorLayout = ((ChannelView2) state.synthTrack[synthSeqIndex].content).panel;
        final int replaceIndex = state.activeIndex;
        // Progress is shown only for request 5 when the file is not already in the sample pool.
        // The listener reports percent values, hence a maximum of 100.
        final boolean displayProgress = sampleRequest == 5 && !SamplePool.isLoaded(metaInfo.path);
        if (displayProgress) {
            progressDrawer.setMax(100);
        }

        final int targetSlot = oscIndex;
        final StatusListener listener = new StatusListener() {
            @Override
            public void onStart() {
                progressDrawer.show(1);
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
                    progressDrawer.hide();
                }

            }
        });
    }

    public void loadPreset(final String path, final int synthSeqIndex, final boolean waitForUnlock) {
        progressDrawer.reset();
        // This only hints to the runtime that memory should be reclaimed before a preset is
        // loaded.
        System.gc();
        BackgroundTasks.submit(3, new Runnable() {
            @Override
            public void run() {
                try {
                    if (tryAcquireLock()) {
                        SfzState sfz = resolveSoundEntry(path, false, canSelect(), new StatusListener() {
                            @Override
                            public void onStart() {
                                progressDrawer.show(1);
                            }

                            @Override
                            public void onProgress(int percent) {
                                progressDrawer.setProgress(percent);
                            }
                        });

                        EqualizerPanel selection = ((ChannelView2) state.synthTrack[synthSeqIndex].content).panel;

                        int i;
                        // When canSelect() is false every channel view is cleared before the load.
                        // When it is true each view is initialised from the preset's channel of
                        // the same index, so the preset must have at least channelViews.length
                        // channels.
                        if (!canSelect()) {
                            for (i = 0; i < selection.channelViews.length; ++i) {
                                ((ChannelView) selection.channelViews[i]).clear();
                            }
                        }

                        selection.load(sfz.synth);
                        if (canSelect()) {
                            for (i = 0; i < selection.channelViews.length; ++i) {
                                ((ChannelView) selection.channelViews[i]).initFrom(sfz.synth.channels[i], i);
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
                    progressDrawer.hide();
                    unlockSession();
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
            IsolatedStorageUtils.showLoadDialogWithName(activity3, 5, BaseCommonScreen.getLabelText(padIndex) + ": ", 1, new ConfirmCallback() {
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
            IsolatedStorageUtils.showLoadDialogWithName(activity3, 5, BaseCommonScreen.getSynthLabelText(synthSeqIndex) + ": ", 1, new ConfirmCallback() {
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
        TrackSet trackSet = SampleFileHelper.loadTrackSet(path, listener);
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
            trackSet.savePath = null;
        }
        if (trackSet.savePath == null) {
            trackSet.savePath = SampleFileHelper.buildPath(SampleFileHelper.getFolderPath(folderType), trackSet.baseName + SampleFileHelper.getExtension(folderType));
        }
        // Entries from the app's private storage keep neither a name nor a save path.
        if (path.startsWith(AppDirs.getInternalDir(activity3.getPackageName()).getAbsolutePath())) {
            trackSet.baseName = null;
            trackSet.savePath = null;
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
        Dialog optionsDialog = (new AlertDialogBuilder(activity3)).setTitle(prefix + titleText).setView(dialog).setPositiveButton(res.getString(StringIds.s6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only an index in the range 0 to SettingsLimits.maxCount - 1 selects a pattern.
                // -1 and any out-of-range value release resources instead.
                if (patternIndex >= 0 && patternIndex < SettingsLimits.maxCount) {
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
        }).setNegativeButton(res.getString(StringIds.y0), LayoutUtil.cancelListener).create();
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
        Arrangement arrangement = SampleFileHelper.loadArrangement(path, listener);
        // Arrangements always use folder 1, with the same save-path rules as resolveTrackSet.
        if (!path.startsWith(SampleFileHelper.getFolderPath(1))) {
            arrangement.savePath = null;
        }
        if (arrangement.savePath == null) {
            arrangement.savePath = SampleFileHelper.buildPath(SampleFileHelper.getFolderPath(1), arrangement.baseName + SampleFileHelper.getExtension(1));
        }
        // Entries from the app's private storage keep neither a name nor a save path.
        if (path.startsWith(AppDirs.getInternalDir(activity3.getPackageName()).getAbsolutePath())) {
            arrangement.baseName = null;
            arrangement.savePath = null;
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
                handleRowAction(state.drumTrack[patternIndex], tick, toggle, layout);
                state.syncTrackRoute(patternIndex, actionId, false);
                break;
            case 1:
                handleRowAction(state.synthTrack[patternIndex], tick, toggle, layout);
                state.syncTrackRoute(patternIndex, actionId, false);
                break;
            case 2:
                handleRowAction(state.sampleTrack, tick, toggle, layout);
                state.applyTrackEnable(false);
                break;
            case 3:
                handleRowAction(state.midiTrack, tick, toggle, layout);
                state.sendSysex(false);
                break;
            case 4:
                handleRowAction(state.stepTrack, tick, toggle, layout);
                state.updateSlotLeds(false);
        }

        state.dispatchSwitch(patternIndex, actionId);
    }
}
