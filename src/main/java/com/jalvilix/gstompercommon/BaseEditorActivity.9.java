package com.jalvilix.gstompercommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.ui.ConfirmCallback;
import app.ui.IndexCallback;
import app.ui.StatusListener;
import app.collections.ObjectList;
import app.collections.SparseMap;
import core.SequencerState;
import dialogs.AlertDialogBuilder;
import handlers.BaseHandler;
import importer.ImportItem;
import library.Annotation;
import library.PluginFactory;
import listeners.DialogListeners;
import model.Channel;
import model.Kit;
import model.SampleChannelContent;
import model.SampleKit;
import model.SampleSlot;
import app.core.PlaybackSession;
import sampler.Sample;
import synth2.SampleInfo;
import sampler.SampleLoadException;
import sampler.SampleLoader;
import sampler.SampleView;
import sampler.WaveEffects;
import tasks.BackgroundTasks;
import app.audio.util.FastMath;
import app.audio.util.NumberFormats;

/**
 * Base screen that coordinates the sample-editing operations. Each operation
 * runs on a background task and hands its result back to the UI thread
 * through an {@link EditResultHandler}.
 */
public abstract class BaseEditorActivity extends BaseGameScreen {

    private static ConfirmCallback engineCallback;

    // The current edit fragment. Static fields survive device rotation.
    static WaveformEditor currentFragment;

    /**
     * Saved fragment state keyed by an int. It is static, so it outlives a recreated screen.
     */
    protected static SparseMap<Bundle> fragmentStates = new SparseMap<>();

    static Dialog optionsDialog2 = null;
    static String lastPatternName = null;
    static String tempNewName = null;
    /** Sample slot dialog; only one may be open at a time. */
    static Dialog optionsDialog = null;
    static boolean retainDialog = false;
    static int selectedSlotIndex = -1;

    String currentName;
    int importOffset;
    Dialog midiDialog = null;

    /**
     * Reopens the slot dialog once a pattern copy completes.
     */
    final PatternDialogBase.CopyDoneListener refreshListener = new PatternDialogBase.CopyDoneListener() {
		@Override
		public void onCopyDone() {
			showSlotDialog();
		}
	};

    AlertDialog projectSettingsDialog = null;
    CopyOptionsDialog controller;
    PatternCopyDialogs bankEditor;

    /**
     * Receives the sample produced by a finished edit operation (or null if
     * the operation failed).
     */
    static class EditResultHandler extends BaseHandler {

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
                    activity.progressDrawer.reset();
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

    void showImportDialog(final ImportItem item) {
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
                    offsetText.setText(NumberFormats.format(importOffset));
                }
            }
        });
        view.findViewById(ViewIds.offset_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (importOffset > -8) {
                    importOffset--;
                    offsetText.setText(NumberFormats.format(importOffset));
                }
            }
        });
        new AlertDialogBuilder(activity3)
                .setHeader(resources.getString(StringIds.dialog_title_format, resources.getString(StringIds.import_label)), null)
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
                                runImport(item, primaryChecked, secondaryChecked, importOffset);
                            }
                        }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.cancelListener).show();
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
		            	PlaybackSession.currentEngine.stopAll();
		            	if (inner != null) {
		            		inner.confirm();
		            	}
		            }
		        });
	}

    void bindEditButtons(final View v) {
        UiUtils.applyFrameBackground(v.findViewById(ViewIds.dialog_frame));
        final Resources res = getResources();

        UiUtils.findButton(v, ViewIds.btn_confirm_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	confirmReset();
            }
        });
        UiUtils.findButton(v, ViewIds.btn_reset_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String messageStr = res.getString(StringIds.reset_format, res.getString(StringIds.pattern), "") + "?";
                res.getString(StringIds.reset_format, res.getString(StringIds.pattern), "");
                // Unsaved changes get an extra warning line in the title
                final String titleStr = state.isDirty() ? messageStr + "\n" + res.getString(StringIds.unsaved_warning) : messageStr;
                new AlertDialogBuilder(activity3)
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
                                }).setNegativeButton(res.getString(StringIds.cancel), DialogListeners.cancelListener).show();
            }
        });

        UiUtils.findButton(v, ViewIds.btn_slot_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showSlotPicker(new IndexCallback() {
                    @Override
                    public void onIndex(final int adjustment) {
                        final String patLetter = UiUtils.getPaddedText(adjustment);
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
        UiUtils.findButton(v, ViewIds.btn_slot_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showSlotPicker(new IndexCallback() {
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
        UiUtils.applyFrameBackground(view.findViewById(ViewIds.dialog_frame));
        UiUtils.findButton(view, ViewIds.btn_slot_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSlotEditor(channelIndex, slotIndex);
            }
        });
        final View playButton = UiUtils.findLongClickButton(view, ViewIds.btn_slot_play, true);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playSlot(channelIndex, slotIndex, false);
            }
        });
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                playSlot(channelIndex, slotIndex, true);
                return true;
            }
        });
        UiUtils.findButton(view, ViewIds.btn_slot_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSlotSettings(channelIndex, slotIndex);
            }
        });
        (useSquareButtons() ? UiUtils.findButton(view, ViewIds.btn_load_sample) : UiUtils.findPlainButton(view, ViewIds.btn_load_sample)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Playback stops before the browser opens, and the slot dialogs close after it.
                if (isPlaying()) {
                    stopPlayback();
                }
                showSampleBrowser(2, channelIndex, null);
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
            (useSquareButtons() ? UiUtils.findButton(view, ViewIds.btn_replace_sample) : UiUtils.findPlainButton(view, ViewIds.btn_replace_sample)).setOnClickListener(new View.OnClickListener() {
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
                                final SequencerState appState = state;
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
                    showSampleBrowser(2, channelIndex, annotation);
                    closeSampleDialogs();
                }
            });
            view.findViewById(ViewIds.sample_actions).setVisibility(View.VISIBLE);
            UiUtils.findButton(view, ViewIds.btn_delete_sample).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Channel channel = state.getCurrentChannel();
                    if (channel.type == 1) {
                        final SampleKit kit = ((SampleChannelContent) channel.content).kit;
                        final int layer = state.currentLayer;
                        final Annotation annotation = kit.sampleRows[slotIndex].slots[layer].annotation;
                        // A slot without an annotation shows an empty name in the title.
                        final String sampleName = annotation != null ? annotation.name : "";
                        new AlertDialogBuilder(activity3)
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
                                        }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.cancelListener).show();
                    }
                }
            });
        }
        final Dialog dialog = new AlertDialogBuilder(activity3).setView(view).create();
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
        UiUtils.applyFrameBackground(v.findViewById(ViewIds.dialog_frame));
        getResources();
        UiUtils.findButton(v, ViewIds.btn_project_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openProjectMenu();
            }
        });
        UiUtils.findButton(v, ViewIds.btn_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openLoadDialog();
            }
        });
        UiUtils.findButton(v, ViewIds.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openFileDialog(7);
            }
        });
        UiUtils.findButton(v, ViewIds.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSaveDialog();
            }
        });
        UiUtils.findButton(v, ViewIds.btn_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openFileDialog(9);
            }
        });
        UiUtils.findButton(v, ViewIds.btn_share).setOnClickListener(new View.OnClickListener() {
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

        // The progress delay depends on the operation. The paste cases 2 to 5 read the fragment
        // here, before the task starts.
        switch (type) {
        	case 0:
                progressDrawer.setDelay(500);
        		break;
        	case 1:
                progressDrawer.setDelay(200);
        		break;
        	case 2:
        	case 3:
        	case 4:
        	case 5:
        		if (fragment.hasSource()) {
        			progressDrawer.setDelay(400);
        		} else {
        			progressDrawer.setDelay(300);
        		}
        		break;
			default:
				progressDrawer.setDelay(300);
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
                                progressDrawer.setStage(1);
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
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.create(fragment.getClipboardPath()), listener);
                                if (fragment.hasSource()) {
                                    final SampleInfo clipboardInfo = new SampleView(clipboard);
                                    object = WaveEffects.resample(fragment.sampleSource, clipboard,
                                            fragment.getMiddlePos(), listener);
                                    // After a paste the selection runs from the middle position to
                                    // the middle plus the clipboard's frame count, scaled by its
                                    // rate and the cursor value. Cases 3 to 5 repeat this.
                                    final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                            clipboardInfo.getRate(), fragment.sampleCursor.getValue());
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
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.create(fragment.getClipboardPath()), listener);
                                final SampleInfo clipboardInfo = new SampleView(clipboard);
                                // Cases 3 and 4 differ only in the boolean passed to morphMix.
                                object = WaveEffects.morphMix(fragment.sampleSource, clipboard,
                                        fragment.getMiddlePos(), true, listener);
                                final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                        clipboardInfo.getRate(), fragment.sampleCursor.getValue());
                                fragment.setPendingState(fragment.getMiddlePos(), fragment.getMiddlePos() + positionOffset,
                                        fragment.getMiddlePos(), 2);
                                break;
                            }
                            case 4: {
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.create(fragment.getClipboardPath()), listener);
                                final SampleInfo clipboardInfo = new SampleView(clipboard);
                                object = WaveEffects.morphMix(fragment.sampleSource, clipboard,
                                        fragment.getMiddlePos(), false, listener);
                                final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                        clipboardInfo.getRate(), fragment.sampleCursor.getValue());
                                fragment.setPendingState(fragment.getMiddlePos(), fragment.getMiddlePos() + positionOffset,
                                        fragment.getMiddlePos(), 2);
                                break;
                            }
                            case 5: {
                                final Sample clipboard = SampleLoader.loadSample(PluginFactory.create(fragment.getClipboardPath()), listener);
                                final SampleInfo clipboardInfo = new SampleView(clipboard);
                                object = WaveEffects.insertSample(fragment.sampleSource, clipboard,
                                        fragment.getMiddlePos(), listener);
                                final int positionOffset = WaveEffects.roundScaled(clipboardInfo.getFrameCount(),
                                        clipboardInfo.getRate(), fragment.sampleCursor.getValue());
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
                                fragment.setPendingState(startPos, endPos, startPos, fragment.pendingMode);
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
                                fragment.setPendingState(startPos, newEndPos, startPos, fragment.pendingMode);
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
}
