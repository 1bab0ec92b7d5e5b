package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;

import sampler.Sample;
import app.collections.SparseMap;
import app.ui2.FaderControl;
import dialog.AlertDialogBuilder;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import app.fileio.SampleFileHelper;
import app.fileio.SfzState;
import sample.Annotation;
import sample.PluginFactory;
import app.sequencer.ChannelView2;
import app.sequencer.EqualizerPanel;
import app.sequencer.Frame;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.PatternGrid;
import sequencer.SettingsLimits;
import sequencer.SongState;
import sequencer.SoundSet;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEditor;
import tasks.BackgroundTasks;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import util.DrawableLoader;
import util.DrawableUtil;
import app.display.MainHandler;
import util.PrefsApi;
import app.display.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseEditorActivity extends BaseGameScreen {

    private static ConfirmCallback audioEngine;
    static FaderControl cachedSession;
    static WaveformEditor currentFragment;
    protected static SparseMap<Bundle> pendingBundles = new SparseMap<>();
    static Dialog activeDialog2 = null;
    static String pendingText = null;
    static boolean pausedFlag = false;
    static Dialog helpDialog = null;
    static String currentTabTag = null;
    static int pendingIndex = -1;
    String currentName;
    String currentPath;
    Dialog errorDialog = null;
    Dialog infoDialog = null;
    Dialog confirmDialog = null;
    PatternCopyDialogs bankEditor;

    /**
     * Holds the editor and session only weakly, so a queued message does not keep either alive. If
     * either one is gone when the message arrives, it is dropped.
     */
    static class EditResultHandler extends MainHandler {

        private final WeakReference<BaseEditorActivity> editorRef;

        private final WeakReference<WaveformEditor> sessionRef;

        EditResultHandler(BaseEditorActivity editor, WaveformEditor session) {

            editorRef = new WeakReference<>(editor);
            sessionRef = new WeakReference<>(session);
        }

        @Override
        public void handleMessage(Message msg) {

            BaseEditorActivity editor = editorRef.get();
            WaveformEditor session = sessionRef.get();
            if ((editor == null) || (session == null)) {
                return;
            }

            Sample modified = (Sample) msg.obj;
            // A null result means there is nothing to save, so the open dialogs and the progress
            // dialog are closed instead.
            if (modified == null) {
                editor.dismissInfoDialog();
                editor.dismissConfirmDialog();
                editor.progressDialog.dismiss();
            } else {
                // A session with a source overwrites the current sample. Otherwise the result is
                // saved to the session's new path, together with its view indexes.
                if (session.hasSource()) {
                    editor.saveCurrentSample(modified);
                } else {
                    editor.saveSampleAsync(modified, session.getNewSamplePath(), session.viewIndex, session.lastViewIndex, false, true);
                }
            }
        }
    }

    static class FolderEntry {

        String label;
        int mode;
        int index;
        boolean loop;
        boolean enabled;
    }

    void bindSlotButtons(View root, final int slot) {

        View grid = root.findViewById(ViewIds.Jj);
        BaseCommonScreen.applyFrameBackground(grid);

        loadResources();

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
        progressDialog.showIndeterminate();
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

                                progressDialog.setStage(1);
                            }

                            @Override
                            public void onProgress(int value) {

                                progressDialog.setProgress(value);
                            }
                        };

                        g3pl.prepare();

                        // pattern data
                        SfzState activity = new SfzState();
                        activity.synth = g3pl;
                        // Pattern data comes from the pattern slot and preset data from the preset
                        // slot, so both models must be of the cast types when this runs.
                        activity.chunks = ((MultiTrack) state.patternSlot.model).chunks;
                        activity.info = copyBuffer(((MultiTrack) state.patternSlot.model).buffer);

                        // preset data
                        activity.presetChunks = ((MultiChannelView) state.presetSlot.model).chunks;
                        activity.header = ((MultiChannelView) state.presetSlot.model).header;

                        SampleFileHelper.savePatternFile(activity, fileName, overwrite, listener);
                        // Reached only if savePatternFile returns without throwing, so a failed
                        // save leaves the current preset unchanged.
                        state.setCurrentPreset(index);

                    } catch (Exception e) {
                        showError("Unable to save Preset '" + fileName + "'!", e);
                    } finally {
                        progressDialog.dismiss();
                        unlockSession();
                    }
                }
            }
        });
    }

    protected void confirmThenRun(final SoundSet soundSet, final int choice, final boolean loadInPattern) {

        // When storage needs confirmation, the rename runs only from the confirm callback;
        // otherwise it runs at once.
        if (IsolatedStorageUtils.needsConfirmation(activity3)) {
            // With no choice (-1), the confirmation has no prefix text.
            String message = (choice != -1 ? BaseCommonScreen.getPaddedText(choice) + ": " : null);
            IsolatedStorageUtils.confirm(activity3, 2, message, new ConfirmCallback() {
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

        loadResources();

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

        progressDialog.showDeterminate(100);

        final StatusListener listener = new StatusListener() {
            @Override
            public void onStart() {

                progressDialog.setStage(1);
            }

            @Override
            public void onProgress(int value) {

                progressDialog.setProgress(value);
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
                            // value indexes state.tracks in mode 1 and state.channels in mode 2.
                            SynthTrack track = (SynthTrack) state.tracks[value].model;
                            PatternGrid view = track.synth;
                            view.prepare();
                            Annotation sampleInfo = PluginFactory.fromPath(defaultPath);
                            view.setTrackFlagged(sampleInfo, listener);
                            view.finishLoad();
                            state.markModified();
                            state.refreshTrack(value);
                            break;

                        case 2:
                            PatternEditor s = state;
                            ChannelView2 channel = (ChannelView2) s.channels[value].model;
                            TrackEditor g4dc = channel.panel;
                            int step = s.selectedIndex2;
                            Frame cachedStep;
                            int currentFrame = s.activeIndex;
                            boolean fromCache = false;
                            // a frame index equal to the step count means a new frame has to be created
                            if (currentFrame == g4dc.steps[step].size) {
                                fromCache = true;
                            }

                            if (fromCache) {
                                // createStep has to leave the new frame at index currentFrame,
                                // because the frame is refreshed through items[currentFrame]
                                // below.
                                cachedStep = g4dc.createStep(step);
                                cachedStep.setPendingCopy(PluginFactory.fromPath(defaultPath), listener);
                                cachedStep.storeCache();
                            } else {
                                cachedStep = ((Frame[]) g4dc.steps[step].items)[currentFrame];
                                cachedStep.setPendingCopy(PluginFactory.fromPath(defaultPath), listener);
                            }
                            g4dc.steps[step].items[currentFrame].refresh();

                            s.markModified();
                            s.refreshSteps();
                            s.refreshStepView();
                            break;
                    }
                    // System.gc only requests a collection; the runtime may ignore it.
                    System.gc();
                    System.gc();

                } catch (Exception e) {
                    showError("Unable to select saved sample!", e);
                } finally {
                    progressDialog.dismiss();
                }
            }
        });
    }

    protected void confirmThenSetOption(final int choice, final boolean loadInPattern) {

        if (IsolatedStorageUtils.needsConfirmation(activity3)) {
            // Unlike confirmThenRun, the prefix is built for every choice, -1 included.
            String message = BaseCommonScreen.getLabelText(choice) + ": ";
            IsolatedStorageUtils.confirm(activity3, 3, message, new ConfirmCallback() {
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

        final Resources res = loadResources();

        final CustomButton defaultsDisplay = BaseCommonScreen.findToggle(tab, ViewIds.c1);
        final Drawable defaultsDisplayOn = DrawableUtil.toDrawable(
                DrawableLoader.loadStateImages("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
        final Drawable defaultsDisplayOnSel = DrawableUtil.toDrawable(
                DrawableLoader.loadStateImages("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);

        defaultsDisplay.setLongClickable(true);

        final CustomButton defaultsActiveScene = BaseCommonScreen.findToggle(tab, ViewIds.d1);
        final Drawable defaultsActiveSceneOn = DrawableUtil.toDrawable(
                DrawableLoader.loadStateImages("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
        final Drawable defaultsActiveSceneOnSel = DrawableUtil.toDrawable(
                DrawableLoader.loadStateImages("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);

        defaultsActiveScene.setLongClickable(true);

        // A long click stores the button's mode as the default.
        defaultsDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applyPreset(slot, false, false, v);
                dismissMidiDialog();
            }
        });
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long click on this button stores false as the default; the other button stores
                // true under the same key.
                MidiSetup.synthEnabled = false;
                PrefsApi.PrefsStore.PrefsEditor prefsEditor = PrefsApi.get(activity3).edit();
                prefsEditor.putBoolean("defaultChngSceneAtEndOfQuantum", MidiSetup.synthEnabled);
                prefsEditor.commit();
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

                applyPreset(slot, true, false, v);
                dismissMidiDialog();
            }
        });
        defaultsActiveScene.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                MidiSetup.synthEnabled = true;
                PrefsApi.PrefsStore.PrefsEditor prefsEditor = PrefsApi.get(activity3).edit();
                prefsEditor.putBoolean("defaultChngSceneAtEndOfQuantum", MidiSetup.synthEnabled);
                prefsEditor.commit();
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
                Annotation sampleInfo = ((SynthTrack) state.tracks[value].model).synth.sampleInfo;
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
        Resources res = loadResources();
        final String tab1 = res.getString(StringIds.Qf);
        final String tab2 = res.getString(StringIds.Gf);
        final String tab3 = res.getString(StringIds.Nf);
        final String tab4 = res.getString(StringIds.sf);
        final String tab5 = res.getString(StringIds.rf);
        final String tab6 = res.getString(StringIds.Df);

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

        AlertDialogBuilder builder = new AlertDialogBuilder(activity3);
        Dialog dialog = builder.withOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                tabHostRef.initTabs();
                tabHostRef.addTabPage(ViewIds.zs, tab1, BaseCommonScreen.getPaddedText(index));
                tabHostRef.addTabPage(ViewIds.ps, tab2, tab2);
                tabHostRef.addTabPage(ViewIds.ws, tab3, tab3);
                tabHostRef.addTabPage(ViewIds.cs, tab4, tab4);
                tabHostRef.addTabPage(ViewIds.bs, tab5, tab5);
                tabHostRef.addTabPage(ViewIds.ns, tab6, tab6);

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
        Resources res = loadResources();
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

        AlertDialogBuilder builder = new AlertDialogBuilder(activity3);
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

        String extension = SampleFileHelper.extensionFor(index);
        boolean exists = false;

        if (multi) {
            for (int i = 0; i < filter1.length; i++) {
                String prefix;
                if (useTrackName) {
                    // With useTrackName, each file name is resolved from the pattern and that
                    // track. Otherwise all names share the pattern and differ only by suffix.
                    prefix = SampleFileHelper.joinPath(indices, SongState.resolveName(pattern, state.tracks[filter1[i]]));
                } else {
                    prefix = SampleFileHelper.joinPath(indices, pattern);
                }
                prefix += SettingsLimits.synthSuffix(filter1[i]) + extension;
                exists = SampleFileHelper.exists(prefix);
                if (exists) {
                    return exists;
                }
            }

            for (int i = 0; i < filter2.length; i++) {
                String prefix;
                if (useTrackName) {
                    prefix = SampleFileHelper.joinPath(indices, SongState.resolveName(pattern, state.channels[filter2[i]]));
                } else {
                    prefix = SampleFileHelper.joinPath(indices, pattern);
                }
                prefix += SettingsLimits.channelSuffix(filter2[i]) + extension;
                exists = SampleFileHelper.exists(prefix);
                if (exists) {
                    break;
                }
            }
        } else {
            String prefix = SampleFileHelper.joinPath(indices, pattern);
            if (group) {
                prefix += SettingsLimits.groupSuffix(filter1, filter2) + extension;
            } else {
                prefix += extension;
            }
            exists = SampleFileHelper.exists(prefix);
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
}
