package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.jalvilix.android.common.view.CustomToggleButton;
import app.sequencer.TrackSet;
import app.sequencer.EmulatorCore;
import app.midi.MidiTrack;
import app.display.Prefs;
import app.display.MainHandler;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.dialog.ExtendedAlertBuilder;
import app.ui.ConfirmCallback;
import sampler.Sample;
import sampler.AudioWriter;
import media.Annotation;

import java.lang.ref.WeakReference;

public abstract class MainController extends BaseFragment
{

    static class EditResultHandler extends MainHandler {
        /**
         * Both references are weak so a queued message does not keep the controller or the lane
         * alive. If either has been collected, the result is dropped.
         */
        private final WeakReference<MainController> activityRef;
        private final WeakReference<Lane> dialogRef;

        EditResultHandler(MainController main, Lane lane) {
            activityRef = new WeakReference<>(main);
            dialogRef = new WeakReference<>(lane);
        }

        @Override
        public void handleMessage(Message message) {
            MainController mainController = activityRef.get();
            Lane lane = dialogRef.get();
            if (mainController != null && lane != null) {
                Sample sample = (Sample) message.obj;
                // A null sample ends the edit without saving: the info and confirm dialogs close
                // and the busy indicator hides.
                if (sample == null) {
                    mainController.dismissInfoDialog();
                    mainController.dismissConfirmDialog();
                    mainController.busyIndicator.hide();
                } else if (lane.hasSource()) {
                    mainController.saveCurrentSample(sample);
                } else {
                    mainController.saveSampleAsync(sample, lane.getNewSamplePath(), lane.viewIndex, lane.lastViewIndex, false, true);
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

    static class MidiLoadHandler extends MainHandler {
        private final WeakReference<MainController> activityRef;

        MidiLoadHandler(MainController main) {
            activityRef = new WeakReference<>(main);
        }

        @Override
        public void handleMessage(Message message) {
            MainController mainController = activityRef.get();
            if (mainController != null) {
                Object obj = message.obj;
                // Messages carrying anything other than a MidiTrack are ignored.
                if (obj instanceof MidiTrack) {
                    mainController.showItemList((MidiTrack) obj);
                }
            }
        }
    }

    static class PatternMessageHandler extends MainHandler {
        private final WeakReference<MainController> activityRef;

        PatternMessageHandler(MainController main) {
            activityRef = new WeakReference<>(main);
        }

        @Override
        public void handleMessage(Message message) {
            MainController mainController = activityRef.get();
            if (mainController != null) {
                Object obj = message.obj;
                if (obj instanceof TrackSet) {
                    // arg1 is passed through unchanged with the track set.
                    mainController.showSoundSetOptions((TrackSet) obj, message.arg1);
                }
            }
        }
    }

    static class PendingSelection {
        Sample patch;
        Annotation sampleInfo;
    }

    static class SaveResultHandler extends MainHandler {
        private final WeakReference<MainController> owner;

        SaveResultHandler(MainController main) {
            owner = new WeakReference<>(main);
        }

        @Override
        public void handleMessage(Message message) {
            MainController mainController = owner.get();
            if (mainController != null) {
                Object obj = message.obj;
                if (obj instanceof FolderEntry) {
                    FolderEntry folderEntry = (FolderEntry) obj;
                    // loop marks the finishing step: the busy indicator hides, then mode 0 closes
                    // the control dialog and any other mode asks about overwriting. Without loop,
                    // the entry is loaded by its label.
                    if (folderEntry.loop) {
                        mainController.busyIndicator.hide();
                        int i = folderEntry.mode;
                        if (i == 0) {
                            mainController.dismissControlDialog();
                        } else {
                            mainController.confirmOverwrite(folderEntry.label, i, folderEntry.index);
                        }
                    } else {
                        mainController.loadSampleByName(folderEntry.label, false, folderEntry.enabled);
                    }
                }
            }
        }
    }

    interface ParamSlider {
        int count();

        int findIndex(int value, int fallback);

        void setFromProgress(int progress, int max);

        void select(int i);

        String formatValue(int value);

        int getMaximum();

        int getValue();
    }


    MainController2 controller;
    String currentName;
    Dialog confirmDialog = null;

    /**
     * Static, so it is shared by every instance. stopEngine does nothing while it is null.
     */
    static Lane currentFragment;
    static Dialog activeDialog = null;
    static Dialog bankDialog = null;
    /**
     * Holds -1 while no bank dialog is open. Otherwise it is the bank, 0 to 3, that the part
     * buttons currently stand for.
     */
    static int pendingIndex = -1;

    void bindButtons(View root) {
        ViewUtils.applySkin(root.findViewById(ViewIds.contentRoot));
        loadResources();
        View LOCK;
        LOCK = ViewUtils.findSkinnedView(root, ViewIds.lockButton, true);
        LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainController.this.onLockClick(false);
            }
        });
        // Returning true consumes the long press so the plain click handler does not also run.
        LOCK.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MainController.this.onLockClick(true);
                return true;
            }
        });
        LOCK = ViewUtils.findSkinnedView(root, ViewIds.trackButton, true);
        LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainController.this.onTrackClick(-1, false);
            }
        });
        LOCK.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MainController.this.onTrackClick(-1, true);
                return true;
            }
        });
        ViewUtils.findView(root, ViewIds.slotMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainController.this.openSlotMenu(-1);
            }
        });
        LOCK = ViewUtils.findSkinnedView(root, ViewIds.sequenceButton, true);
        LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainController.this.onSequenceClick(-1, false);
            }
        });
        LOCK.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MainController.this.onSequenceClick(-1, true);
                return true;
            }
        });
    }

    protected void stopEngine() {
        Lane dialog = currentFragment;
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
        ViewUtils.applySkin(rootView.findViewById(ViewIds.contentRoot));
        // With no song the method returns before any dialog is built. bankDialog stays null, so a
        // later call can try again.
        if (state.getSong() == null) {
            return;
        }
        Resources res = loadResources();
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
            bankButton.setText(ViewUtils.bankLabel(bankIndex));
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

                    MainController.pendingIndex = bank;
                    ((CustomToggleButton)view).setChecked(true);
                    int partIndex = state.getSelectedPattern();
                    if (partIndex >= 0) {
                        // A part is checked only when the selected pattern lies inside the bank
                        // just chosen. Pattern 37 viewed from bank 1 gives 21, which is out of
                        // range, so no part stays checked.
                        int relativePart = partIndex - MainController.pendingIndex * 16;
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
            partButton.setText(ViewUtils.partLabel(partIndex));

            partButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (CustomToggleButton button : partButtons) {
                        button.setChecked(button == partButton);
                    }
                    // pendingIndex is read at click time, not when the listener is built, so the
                    // pattern goes to whichever bank is selected at that moment.
                    selectPattern(partIndex, pendingIndex, true, view);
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
                        selectPattern(partIndex, pendingIndex, true, view);
                        return true;
                    }
                    return onPatternLongClick(partIndex, pendingIndex, true, view);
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
