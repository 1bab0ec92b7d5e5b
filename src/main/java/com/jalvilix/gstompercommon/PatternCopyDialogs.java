/*
 * Builds the dialogs that copy or clear a sequencer pattern, and starts the copy work the user
 * picks in them. showCopyOptionsDialog is the entry point: it gathers copy flags, an optional set
 * of positions through showPositionPicker and, for command 0, a mode. CopyOptionsListener then
 * copies at once, runs a background copy over every slot, or opens the slot or block picker, whose
 * own listeners run the copy as a background task. The shared fields carry state between these
 * dialogs: selectedIndices holds the chosen positions (null means all), and each pending list
 * gathers checked rows until that picker's OK handler takes it and sets the field to null.
 * Background tasks step the progress bar through ConfirmCallback and report their result as a
 * toast through CopyMessageHandler, while confirmPatternCopy clears one slot after a warning.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.ConfirmCallback;
import app.dialog.ExtendedAlertBuilder;
import app.display.MainHandler;
import app.display.Prefs;
import app.display.ProgressDialogHelper;
import app.fileio.FlagSet;
import ui.list.TextArrayAdapter;
import app.sequencer.BandLayout;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import app.tasks.BackgroundTasks;

/**
 * Holds the selection state shared by the dialogs below; the nested listener and task classes are
 * static and reach it through explicit owner references.
 */
public class PatternCopyDialogs extends PatternDialogBase {
    /**
     * Zero-based positions chosen in the position picker, or null for all positions.
     * showCopyOptionsDialog resets it on each open and the "all" radio clears it. Copy tasks read
     * it when they run, not when OK is pressed.
     */
    int[] selectedIndices;

    /**
     * Checked rows of the open position picker, rebuilt on each tap and set to null once the
     * picker's OK handler has taken them.
     */
    ArrayList<Integer> pendingPositions;
    /**
     * Checked rows of the slot picker, taken and set to null by SlotCopyListener.
     */
    ArrayList<Integer> pendingSlots;
    /**
     * Checked rows of the block picker; BlockCopyListener takes them, sets the field to null and
     * expands each block into 16 slot indices.
     */
    ArrayList<Integer> pendingBlocks;

    /**
     * The listener given here goes to the base class. showCopyOptionsDialog takes its own per-call
     * done listener, and that one is what the quick-copy follow-ups notify.
     */
    public PatternCopyDialogs(GprdBaseActivity activity, ProgressDialogHelper progress, CopyDoneListener copyDoneListener) {
        super(activity, progress, copyDoneListener);
    }

    /**
     * Builds the block picker with one row per whole block of 16 slots. Its OK listener copies
     * into every slot of each checked block.
     */
    Dialog createBlockCopyDialog(final int pattern, final int bank, final int index,
                                    final String label, final FlagSet flags, int[] selectedIndices) {
        // A fresh list per dialog, so neither an earlier picker's selection nor the null left by
        // its OK handler carries over.
        pendingBlocks = new ArrayList<>();
        final Resources res = getRes();
        // Integer division drops a trailing partial block. With a threshold of 100 this gives 6
        // blocks covering slots 0 to 95, and slots 96 to 99 cannot be picked here.
        int blockCount = EmulatorCore.threshold / 16;
        final String[] blocks = new String[blockCount];
        for (int i = 0; i < blockCount; i++) blocks[i] = blockLabel(i);
        final ListView blockList = new ListView(activity);
        // Multiple choice lets several rows stay checked, and non-focusable items leave row taps
        // to the list's own click handling.
        blockList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        blockList.setItemsCanFocus(false);
        blockList.setFastScrollEnabled(false);
        blockList.setCacheColorHint(0);
        blockList.setAdapter(new TextArrayAdapter(activity, LayoutIds.multiChoiceItem, ViewIds.listItemText, blocks));
        blockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the whole list from the list view's checked state on every tap.
                // Unchecking a row therefore drops it, and the list stays in row order with no
                // duplicates.
                pendingBlocks.clear();
                SparseBooleanArray checked = blockList.getCheckedItemPositions();
                for (int i = 0; i < blocks.length; i++) {
                    if (checked.get(i)) { pendingBlocks.add(i); }
                }
            }
        });
        // OK hands the captured pattern, bank, slot index, flags and label to BlockCopyListener;
        // Cancel uses the shared cancel listener.
        return new ExtendedAlertBuilder(activity)
                .setTitle(res.getString(StringIds.copyBlockTitle, label))
                .setView(blockList)
                .setPositiveButton(res.getString(StringIds.ok), new BlockCopyListener(this, res, pattern, bank, index, flags, label))
                .setNegativeButton(res.getString(StringIds.cancel), cancelListener)
                .create();
    }

    /**
     * Builds the slot picker, one row per slot up to EmulatorCore.threshold. On OK,
     * SlotCopyListener copies into the checked slots.
     */
    Dialog createSlotCopyDialog(final int pattern, final int bank, final int index,
                                   final String label, final FlagSet flags, int[] selectedIndices) {
        // A fresh list per dialog, as in the block picker; rows run from slot 0 to threshold minus
        // 1.
        pendingSlots = new ArrayList<>();
        final Resources res = getRes();
        final String[] slots = new String[EmulatorCore.threshold];
        for (int i = 0; i < slots.length; i++) slots[i] = slotLabel(i);
        final ListView slotList = new ListView(activity);
        slotList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        slotList.setItemsCanFocus(false);
        slotList.setFastScrollEnabled(false);
        slotList.setCacheColorHint(0);
        slotList.setAdapter(new TextArrayAdapter(activity, LayoutIds.multiChoiceItem, ViewIds.listItemText, slots));
        slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilt from the checked state on each tap, in row order, as in the block
                // picker.
                pendingSlots.clear();
                SparseBooleanArray checked = slotList.getCheckedItemPositions();
                for (int i = 0; i < slots.length; i++) {
                    if (checked.get(i)) { pendingSlots.add(i); }
                }
            }
        });
        return new ExtendedAlertBuilder(activity)
                .setTitle(res.getString(StringIds.copySlotTitle, label))
                .setView(slotList)
                .setPositiveButton(res.getString(StringIds.ok), new SlotCopyListener(this, res, pattern, bank, index, flags, label))
                .setNegativeButton(res.getString(StringIds.cancel), cancelListener)
                .create();
    }

    /**
     * Asks before clearing one slot of a pattern and clears it on OK. The pattern and bank are
     * selected on the sequencer before the dialog is built.
     */
    void confirmPatternCopy(final int pattern, final int bank, final int index) {
        this.sequencer.selectPattern(pattern, bank);
        final Resources res = getRes();
        String label = describePattern(pattern, bank, index, res);
        String warning = null;
        // Banks 0 to 4 each put their own bank name into the warning. Any other bank leaves
        // warning null, and the dialog shows no message.
        switch (bank) {
            case 0:
                warning = res.getString(StringIds.clearWarning,
                        res.getString(StringIds.bank0Name));
                break;
            case 1:
                warning = res.getString(StringIds.clearWarning,
                        res.getString(StringIds.bank1Name));
                break;
            case 2:
                warning = res.getString(StringIds.clearWarning,
                        res.getString(StringIds.bank2Name));
                break;
            case 3:
                warning = res.getString(StringIds.clearWarning,
                        res.getString(StringIds.bank3Name));
                break;
            case 4:
                warning = res.getString(StringIds.clearWarning,
                        res.getString(StringIds.bank4Name));
                break;
        }
        // The title combines the clear action with the label and ": ", and "?" is appended when
        // the dialog is built.
        String title = res.getString(StringIds.actionTitle,
                res.getString(StringIds.clearAction), label + ": ");
        new ExtendedAlertBuilder(activity)
                .setTitle(title + "?")
                .setIcon(DrawableIds.warning)
                .setMessage(warning)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the dialog closes and preview stops. beginCopy then runs before
                        // clearSlot, the same order the copy paths use, and the view for this
                        // pattern and bank is refreshed last.
                        closeDialog();
                        sequencer.stopPreview(false, true);
                        sequencer.beginCopy();
                        sequencer.clearSlot(pattern, bank, index);
                        sequencer.refreshView(pattern, bank);
                    }
                })
                .setNegativeButton(res.getString(StringIds.cancel), cancelListener)
                .show();
    }

    /**
     * Passes no per-call done listener, so a quick copy started from here skips the done callback
     * and only shows its dialog or toast.
     */
    void showCopyDialog(int pattern, int bank, int index, int command) {
        showCopyOptionsDialog(pattern, bank, index, command, null);
    }

    /**
     * Builds the copy options dialog for one slot of a pattern. command selects the variant: 0 is
     * a copy with a mode spinner, 2 the alternate copy, and 3 an overwrite with a warning icon.
     * Any other value leaves title and message null.
     */
    void showCopyOptionsDialog(final int pattern, final int bank, final int index,
                                  final int command, final CopyDoneListener copyDoneListener) {
        // target is the pattern object the position picker reads its position count from.
        final Sequencer2 target = this.sequencer.selectPattern(pattern, bank);
        // Positions picked in an earlier dialog must not leak into this one, so the selection
        // starts as all.
        selectedIndices = null;
        final Resources res = getRes();
        final String label = describePattern(pattern, bank, index, res);
        final View dialogRoot = LayoutInflater.from(activity)
                .inflate(LayoutIds.copyOptionsDialog, null);
        final View rowA = dialogRoot.findViewById(ViewIds.bank0Row);
        styleRow(rowA);
        final View rowB = dialogRoot.findViewById(ViewIds.bank1Row);
        styleRow(rowB);
        final View rowC = dialogRoot.findViewById(ViewIds.bank4Row);
        styleRow(rowC);
        final View rowD = dialogRoot.findViewById(ViewIds.bank2Row);
        styleRow(rowD);
        final View rowE = dialogRoot.findViewById(ViewIds.bank3Row);
        styleRow(rowE);
        final View rowF = dialogRoot.findViewById(ViewIds.commonRow);
        styleRow(rowF);
        // A fresh FlagSet built with true. The checkboxes start from its fields, and
        // CopyOptionsListener writes their states back into this same object.
        final FlagSet flags = new FlagSet(true);
        // Only this bank's row is shown, plus the common row. The bank4Row view is rowC and is
        // shown for bank 4, while banks 2 and 3 use rowD and rowE. A bank outside 0 to 4 shows
        // only the common row.
        switch (bank) {
            case 0: rowA.setVisibility(View.VISIBLE); break;
            case 1: rowB.setVisibility(View.VISIBLE); break;
            case 2: rowD.setVisibility(View.VISIBLE); break;
            case 3: rowE.setVisibility(View.VISIBLE); break;
            case 4: rowC.setVisibility(View.VISIBLE); break;
        }
        rowF.setVisibility(View.VISIBLE);
        final CheckBox checkA = (CheckBox)dialogRoot.findViewById(ViewIds.flagACheck);
        checkA.setChecked(flags.flag1);
        final CheckBox checkB = (CheckBox)dialogRoot.findViewById(ViewIds.flagBCheck);
        checkB.setChecked(flags.flag2);
        final CheckBox checkD = (CheckBox)dialogRoot.findViewById(ViewIds.flagDCheck);
        checkD.setChecked(flags.flag4);
        final CheckBox checkE = (CheckBox)dialogRoot.findViewById(ViewIds.flagECheck);
        checkE.setChecked(flags.flag5);
        final CheckBox checkK = (CheckBox)dialogRoot.findViewById(ViewIds.flagKCheck);
        checkK.setChecked(flags.flagK);
        final CheckBox checkL = (CheckBox)dialogRoot.findViewById(ViewIds.flagLCheck);
        checkL.setChecked(flags.flagL);
        final CheckBox checkC = (CheckBox)dialogRoot.findViewById(ViewIds.flagCCheck);
        checkC.setChecked(flags.flag3);
        final CheckBox checkF = (CheckBox)dialogRoot.findViewById(ViewIds.flagFCheck);
        checkF.setChecked(flags.flag6);
        final CheckBox checkG = (CheckBox)dialogRoot.findViewById(ViewIds.flagGCheck);
        checkG.setChecked(flags.flag7);
        final CheckBox checkH= (CheckBox)dialogRoot.findViewById(ViewIds.flagHCheck);
        checkH.setChecked(flags.flag8);
        final CheckBox checkM = (CheckBox)dialogRoot.findViewById(ViewIds.flagMCheck);
        checkM.setChecked(flags.flagM);
        final CheckBox checkN = (CheckBox)dialogRoot.findViewById(ViewIds.flagNCheck);
        checkN.setChecked(flags.flagN);
        final CheckBox checkO = (CheckBox)dialogRoot.findViewById(ViewIds.flagOCheck);
        checkO.setChecked(flags.flagO);
        final CheckBox checkP = (CheckBox)dialogRoot.findViewById(ViewIds.flagPCheck);
        checkP.setChecked(flags.flagP);
        final CheckBox checkI = (CheckBox)dialogRoot.findViewById(ViewIds.flagICheck);
        checkI.setChecked(flags.flag9);
        final CheckBox checkQ = (CheckBox)dialogRoot.findViewById(ViewIds.flagQCheck);
        checkQ.setChecked(flags.flagQ);
        final CheckBox checkJ = (CheckBox)dialogRoot.findViewById(ViewIds.flagJCheck);
        checkJ.setChecked(flags.flag10);
        final CheckBox checkR = (CheckBox)dialogRoot.findViewById(ViewIds.flagRCheck);
        checkR.setChecked(flags.flagR);
        final CheckBox checkS = (CheckBox)dialogRoot.findViewById(ViewIds.flagSCheck);
        checkS.setChecked(flags.flagS);
        // Select all and select none each set all 19 checkboxes. A new checkbox must be added to
        // both handlers, to the CopyOptionsListener constructor and to its write-back.
        dialogRoot.findViewById(ViewIds.selectAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkA.setChecked(true);
                checkB.setChecked(true);
                checkD.setChecked(true);
                checkE.setChecked(true);
                checkK.setChecked(true);
                checkL.setChecked(true);
                checkC.setChecked(true);
                checkF.setChecked(true);
                checkG.setChecked(true);
                checkH.setChecked(true);
                checkM.setChecked(true);
                checkN.setChecked(true);
                checkO.setChecked(true);
                checkP.setChecked(true);
                checkI.setChecked(true);
                checkQ.setChecked(true);
                checkJ.setChecked(true);
                checkR.setChecked(true);
                checkS.setChecked(true);
            }
        });
        dialogRoot.findViewById(ViewIds.selectNoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkA.setChecked(false);
                checkB.setChecked(false);
                checkD.setChecked(false);
                checkE.setChecked(false);
                checkK.setChecked(false);
                checkL.setChecked(false);
                checkC.setChecked(false);
                checkF.setChecked(false);
                checkG.setChecked(false);
                checkH.setChecked(false);
                checkM.setChecked(false);
                checkN.setChecked(false);
                checkO.setChecked(false);
                checkP.setChecked(false);
                checkI.setChecked(false);
                checkQ.setChecked(false);
                checkJ.setChecked(false);
                checkR.setChecked(false);
                checkS.setChecked(false);
            }
        });
        // The spinner is filled only for command 0. For other commands it gets no adapter, and
        // CopyOptionsListener does not read it.
        final Spinner modeSpinner = (Spinner)dialogRoot.findViewById(ViewIds.modeSpinner);
        String title = null;
        String message = null;
        switch (command) {
            case 0:
                title = res.getString(StringIds.copyTitle,
                        res.getString(StringIds.patternLabel), label + ": ");
                message = res.getString(StringIds.copyMessage);
                ((TextView)dialogRoot.findViewById(ViewIds.modeLabel))
                        .setVisibility(View.VISIBLE);
                modeSpinner.setVisibility(View.VISIBLE);
                // CopyOptionsListener treats spinner positions 0 to 3 as a quick copy, a copy over
                // every slot, the slot picker and the block picker, so spinnerItems must keep that
                // order.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        activity,
                        android.R.layout.simple_spinner_item,
                        spinnerItems());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                modeSpinner.setAdapter(adapter);
                modeSpinner.setSelection(0);
                break;
            case 2:
                title = res.getString(StringIds.altTitle,
                        res.getString(StringIds.patternLabel),
                        label + ": ") + "s";
                message = res.getString(StringIds.altMessage);
                break;
            case 3:
                title = res.getString(StringIds.actionTitle,
                        res.getString(StringIds.patternLabel), label + ": ");
                message = res.getString(StringIds.overwriteTracksMessage);
                break;
        }
        ((TextView)dialogRoot.findViewById(ViewIds.messageText)).setText(message);
        // These two radios choose between all positions and a picked set. Only selectedIndices
        // carries the choice, and the pick radio's text lists the picked positions.
        final RadioButton radioAll = (RadioButton) dialogRoot.findViewById(ViewIds.allPositionsRadio);
        final RadioButton radioPick = (RadioButton) dialogRoot.findViewById(ViewIds.pickPositionsRadio);
        radioAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the pick radio's label here stops it from showing positions that no
                // longer apply.
                selectedIndices = null;
                radioPick.setText(res.getString(StringIds.selectedLabel));
            }
        });
        radioPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker updates selectedIndices and both radios itself when it closes.
                showPositionPicker(target, index, label, radioAll, radioPick);
            }
        });
        final Button expandButton = (Button)dialogRoot.findViewById(ViewIds.moreButton);
        // Reveals the advanced section for every command, and the mode section only for command 0,
        // then hides the button so it acts once per dialog.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (command == 0) {
                    dialogRoot.findViewById(ViewIds.modeSection).setVisibility(View.VISIBLE);
                }
                dialogRoot.findViewById(ViewIds.advancedSection).setVisibility(View.VISIBLE);
                expandButton.setVisibility(View.GONE);
            }
        });
        // Only command 3 gets the warning icon; every other command passes 0.
        int icon = 0;
        if (command == 3) {
            icon = DrawableIds.warning;
        }
        // OK hands every checkbox, the command, the spinner, the target slot, the root view used
        // to post follow-ups, the per-call done listener, the title and the label to
        // CopyOptionsListener.
        new ExtendedAlertBuilder(activity)
                .setTitle(title)
                .setIcon(icon)
                .setView(dialogRoot)
                .setPositiveButton(res.getString(StringIds.ok), new CopyOptionsListener(
                        this, flags, checkA, checkB, checkD, checkE, checkK, checkL, checkC,
                        checkF, checkG, checkH, checkM, checkN, checkO, checkP, checkI, checkQ, checkJ,
                        checkR, checkS, command, modeSpinner, pattern, bank, index, dialogRoot, copyDoneListener,
                        title, res, label))
                .setNegativeButton(res.getString(StringIds.cancel), cancelListener)
                .create()
                .show();
    }

    /**
     * Lists one row per position of the pattern at index, as many as its scale, and preselects any
     * earlier pick. On OK the checked positions are stored in selectedIndices.
     */
    void showPositionPicker(final Sequencer2 target, final int index, final String label,
            final RadioButton radioAll, final RadioButton radioPick) {
        pendingPositions = new ArrayList<Integer>();
        BandLayout pattern = target.getPattern(index);
        final Resources res = getRes();
        int scale = pattern.scale;
        final String[] positions = new String[scale];
        // Row text is one-based while stored indices are zero-based, so the row "Position 1" is
        // index 0.
        for (int i = 0; i < scale; i++) positions[i] = "Position " + (i + 1);
        final ListView positionList = new ListView(activity);
        positionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        positionList.setItemsCanFocus(false);
        positionList.setFastScrollEnabled(false);
        positionList.setCacheColorHint(0);
        positionList.setAdapter(new TextArrayAdapter(activity, LayoutIds.multiChoiceItem, ViewIds.listItemText, positions));
        positionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilt from the checked state on each tap, in row order, as in the slot and
                // block pickers.
                pendingPositions.clear();
                SparseBooleanArray checked = positionList.getCheckedItemPositions();
                for (int i = 0; i < positions.length; i++) {
                    if (checked.get(i)) { pendingPositions.add(i); }
                }
            }
        });
        // Checks the earlier picks and seeds the pending list with them, so pressing OK without
        // tapping keeps the earlier selection.
        if (selectedIndices != null) {
            for (int i = 0; i < selectedIndices.length; i++) {
                int idx = selectedIndices[i];
                positionList.setItemChecked(idx, true);
                pendingPositions.add(idx);
            }
        }
        new ExtendedAlertBuilder(activity)
                .setTitle(label + ": " + res.getString(StringIds.selectPositions))
                .setView(positionList)
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes the picked list and sets the field to null before acting on it.
                        ArrayList<Integer> aL = pendingPositions;
                        pendingPositions = null;
                        // An empty pick falls back to all positions: the selection becomes null,
                        // the all radio is checked, and a toast asks for positions first.
                        if (aL.isEmpty()) {
                            selectedIndices = null;
                            radioAll.setChecked(true);
                            radioPick.setChecked(false);
                            radioPick.setText(res.getString(StringIds.selectedLabel));
                            Toast.makeText(activity,
                                    res.getString(StringIds.selectPositionsFirst),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Copies the list into an int array in row order and builds a
                            // one-based label. Picking rows 0 and 2 gives selectedIndices {0, 2}
                            // and radio text with " (1,3)" appended.
                            int n = aL.size();
                            int[] indices = new int[n];
                            for (int i = 0; i < aL.size(); i++) indices[i] = aL.get(i);
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < n; i++) {
                                if (i > 0) buffer.append(',');
                                buffer.append(String.valueOf(indices[i] + 1));
                            }
                            selectedIndices = indices;
                            radioPick.setText(res.getString(StringIds.selectedLabel)
                                    + " (" + buffer.toString() + ")");
                        }
                    }
                })
                .setNegativeButton(res.getString(StringIds.cancel), cancelListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling keeps any existing pick. The radios revert only when nothing
                        // was picked, because the tap that opened this picker had already checked
                        // the pick radio.
                        if (selectedIndices == null) {
                            radioAll.setChecked(true);
                            radioPick.setChecked(false);
                            radioPick.setText(res.getString(StringIds.selectedLabel));
                        }
                    }
                })
                .show();
    }

    /**
     * Shows toasts for the background copy tasks. It holds the dialogs object only weakly, and
     * drops the message once that object is gone.
     */
    static class CopyMessageHandler extends MainHandler {
        private final WeakReference<PatternCopyDialogs> activityRef;

        CopyMessageHandler(PatternCopyDialogs activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatternCopyDialogs activity = activityRef.get();
            if (activity == null) return;
            // Only what 0 is handled, with obj as the toast text; every copy task sends exactly
            // that form.
            if (msg.what == 0) {
                Toast.makeText(activity.activity, (String) msg.obj,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * OK handler of the slot picker. It turns the checked slots into an index array and a label
     * string, sets the progress maximum to the slot count, and runs SlotCopyTask in the
     * background.
     */
    static class SlotCopyListener implements DialogInterface.OnClickListener {
        final PatternCopyDialogs owner;
        final Resources resources;
        final int pattern;
        final int bank;
        final int index;
        final FlagSet flags;
        final String label;

        SlotCopyListener(PatternCopyDialogs owner, Resources resources, int pattern, int bank,
                         int index, FlagSet flags, String label) { this.owner=owner; this.resources=resources; this.pattern=pattern; this.bank=bank; this.index=index; this.flags=flags; this.label=label; }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // closeDialog runs before the empty check, so an empty pick ends with only a toast and
            // no copy.
            owner.closeDialog();
            ArrayList<Integer> aL = owner.pendingSlots;
            owner.pendingSlots = null;
            if (aL.isEmpty()) {
                Toast.makeText(owner.activity,
                        resources.getString(StringIds.selectSlotsFirst),
                        Toast.LENGTH_LONG).show();
            } else {
                int n = aL.size();
                int[] indices = new int[n];
                for (int i = 0; i < aL.size(); i++) indices[i] = aL.get(i);
                // Labels come from slotLabel for each picked slot, joined with commas, and appear
                // in the done toast.
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < n; i++) {
                    if (i > 0) buffer.append(',');
                    buffer.append(slotLabel(indices[i]));
                }
                // Progress is set up on the click thread before the task starts; the task steps it
                // per onConfirm and resets it at the end.
                owner.progress.showDeterminate(aL.size());
                // The handler is made here, on the click thread, and given to the task so the done
                // toast goes through it rather than being shown from the worker.
                final Handler handler = new CopyMessageHandler(owner);
                BackgroundTasks.runInBackground(3,
                        new SlotCopyTask(this, indices, buffer, handler));
            }
        }

        /**
         * Runs the copy off the click thread: beginCopy, then copyPatternWithIndices with
         * selectedIndices as it stands at run time, then runCopy over the picked slots with a
         * callback that steps the progress bar.
         */
        static class SlotCopyTask implements Runnable {
            final SlotCopyListener owner;
            final int[] indices;
            final StringBuffer buffer;
            final Handler handler;
            SlotCopyTask(SlotCopyListener owner, int[] indices, StringBuffer buffer, Handler handler) {
                this.owner = owner; this.indices = indices; this.buffer = buffer; this.handler = handler;
            }
            @Override
            public void run() {
                ConfirmCallback followUp = new SlotCopyDoneCallback(this);
                owner.owner.sequencer.beginCopy();
                owner.owner.sequencer.copyPatternWithIndices(
                        owner.pattern, owner.bank, owner.index, owner.flags,
                        owner.owner.selectedIndices);
                owner.owner.sequencer.runCopy(indices, followUp);
                // Once runCopy returns, the done toast is sent through the handler and the view is
                // refreshed. Progress is reset last.
                Message message = new Message();
                message.what = 0;
                message.obj = owner.resources.getString(StringIds.slotCopyDone,
                        owner.label, buffer.toString());
                handler.sendMessage(message);
                owner.owner.sequencer.refreshView(owner.pattern, owner.bank);
                System.gc(); System.gc();
                owner.owner.progress.dismissAndReset();
            }

            /**
             * Progress callback given to runCopy; it reaches the dialogs' progress helper through
             * three owner links.
             */
            static class SlotCopyDoneCallback implements ConfirmCallback {
                final SlotCopyTask owner;
                SlotCopyDoneCallback(SlotCopyTask owner) { this.owner=owner; }
                @Override
                public void onConfirm() {
                    // This is one progress step per onConfirm, against the maximum set from
                    // aL.size().
                    owner.owner.owner.progress.incrementProgress(1);
                }
            }
        }
    }

    /**
     * OK handler of the block picker. It works like SlotCopyListener, but first expands each
     * checked block into its 16 slots.
     */
    static class BlockCopyListener implements DialogInterface.OnClickListener {
        final PatternCopyDialogs owner;
        final Resources resources;
        final int pattern;
        final int bank;
        final int index;
        final FlagSet flags;
        final String label;

        BlockCopyListener(PatternCopyDialogs owner, Resources resources, int pattern, int bank,
                          int index, FlagSet flags, String label) { this.owner=owner; this.resources=resources; this.pattern=pattern; this.bank=bank; this.index=index; this.flags=flags; this.label=label; }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            owner.closeDialog();
            ArrayList<Integer> aL = owner.pendingBlocks;
            owner.pendingBlocks = null;
            if (aL.isEmpty()) {
                Toast.makeText(owner.activity,
                        resources.getString(StringIds.selectBlocksFirst),
                        Toast.LENGTH_LONG).show();
            } else {
                // Each selected block covers 16 consecutive slots.
                int n = aL.size() * 16;
                // For picked blocks {1, 3}, n is 32 and the indices run 16 to 31 and then 48 to
                // 63, in pick order.
                int[] indices = new int[n];
                int idx = 0;
                for (int i = 0; i < aL.size(); i++) {
                    int block = aL.get(i);
                    for (int j = 0; j < 16; j++) {
                        indices[idx++] = (block * 16) + j;
                    }
                }
                // The done toast lists block labels, not slot numbers.
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < aL.size(); i++) {
                    if (i > 0) buffer.append(',');
                    buffer.append(blockLabel(aL.get(i)));
                }
                // The progress maximum is the slot count n, not the block count.
                // BlockCopyDoneCallback adds 1 on each onConfirm.
                owner.progress.showDeterminate(n);
                final Handler handler = new CopyMessageHandler(owner);
                BackgroundTasks.runInBackground(3,
                        new BlockCopyTask(this, indices, buffer, handler));
            }
        }

        /**
         * Same steps as SlotCopyTask over the expanded slot indices; only the done message string
         * differs.
         */
        static class BlockCopyTask implements Runnable {
            final BlockCopyListener owner;
            final int[] indices;
            final StringBuffer buffer;
            final Handler handler;
            BlockCopyTask(BlockCopyListener owner, int[] indices, StringBuffer buffer, Handler handler) {
                this.owner = owner; this.indices = indices; this.buffer = buffer; this.handler = handler;
            }
            @Override
            public void run() {
                ConfirmCallback followUp = new BlockCopyDoneCallback(this);
                owner.owner.sequencer.beginCopy();
                owner.owner.sequencer.copyPatternWithIndices(
                        owner.pattern, owner.bank, owner.index, owner.flags,
                        owner.owner.selectedIndices);
                owner.owner.sequencer.runCopy(indices, followUp);
                Message message = new Message();
                message.what = 0;
                message.obj = owner.resources.getString(StringIds.blockCopyDone,
                        owner.label, buffer.toString());
                handler.sendMessage(message);
                owner.owner.sequencer.refreshView(owner.pattern, owner.bank);
                System.gc(); System.gc();
                owner.owner.progress.dismissAndReset();
            }

            static class BlockCopyDoneCallback implements ConfirmCallback {
                final BlockCopyTask owner;
                BlockCopyDoneCallback(BlockCopyTask owner) { this.owner=owner; }
                @Override
                public void onConfirm() {
                    // This is one progress step per onConfirm, against the maximum n, which is 16
                    // per block.
                    owner.owner.owner.progress.incrementProgress(1);
                }
            }
        }
    }

    /**
     * OK handler of the options dialog. It writes each checkbox back into the shared FlagSet, then
     * acts on the command passed as mode.
     */
    static class CopyOptionsListener implements DialogInterface.OnClickListener {
        final PatternCopyDialogs owner;
        final FlagSet flags;
        final CheckBox checkA;
        final CheckBox checkB;
        final CheckBox checkD;
        final CheckBox checkE;
        final CheckBox checkK;
        final CheckBox checkL;
        final CheckBox checkC;
        final CheckBox checkF;
        final CheckBox checkG;
        final CheckBox checkH;
        final CheckBox checkM;
        final CheckBox checkN;
        final CheckBox checkO;
        final CheckBox checkP;
        final CheckBox checkI;
        final CheckBox checkQ;
        final CheckBox checkJ;
        final CheckBox checkR;
        final CheckBox checkS;
        /**
         * The command from showCopyOptionsDialog. Only 0, 2 and 3 are handled; any other value
         * only stops preview and updates the flags.
         */
        final int mode;
        final Spinner modeSpinner;
        final int pattern;
        final int bank;
        final int index;
        /**
         * The view whose message queue gets the 50 ms follow-ups.
         */
        final View dialogRoot;
        final CopyDoneListener doneListener;
        final String titleText;
        final Resources resources;
        final String label;

        CopyOptionsListener(PatternCopyDialogs owner, FlagSet flags,
                CheckBox checkA, CheckBox checkB, CheckBox checkD, CheckBox checkE,
                CheckBox checkK, CheckBox checkL, CheckBox checkC, CheckBox checkF,
                CheckBox checkG, CheckBox checkH, CheckBox checkM, CheckBox checkN,
                CheckBox checkO, CheckBox checkP, CheckBox checkI, CheckBox checkQ,
                CheckBox checkJ, CheckBox checkR, CheckBox checkS, int mode,
                Spinner modeSpinner, int pattern, int bank, int index, View dialogRoot,
                CopyDoneListener doneListener, String titleText, Resources resources, String label)
        { this.owner=owner; this.flags=flags; this.checkA=checkA; this.checkB=checkB; this.checkD=checkD; this.checkE=checkE; this.checkK=checkK; this.checkL=checkL; this.checkC=checkC; this.checkF=checkF; this.checkG=checkG; this.checkH=checkH; this.checkM=checkM; this.checkN=checkN; this.checkO=checkO; this.checkP=checkP; this.checkI=checkI; this.checkQ=checkQ; this.checkJ=checkJ; this.checkR=checkR; this.checkS=checkS; this.mode=mode; this.modeSpinner=modeSpinner; this.pattern=pattern; this.bank=bank; this.index=index; this.dialogRoot=dialogRoot; this.doneListener=doneListener; this.titleText=titleText; this.resources=resources; this.label=label; }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Preview stops before any branch, including mode 3, which only opens a confirmation.
            owner.sequencer.stopPreview(false, true);
            // Same letter-to-flag pairing as in showCopyOptionsDialog.
            flags.flag1 = checkA.isChecked();
            flags.flag2 = checkB.isChecked();
            flags.flag4 = checkD.isChecked();
            flags.flag5 = checkE.isChecked();
            flags.flagK = checkK.isChecked();
            flags.flagL = checkL.isChecked();
            flags.flag3 = checkC.isChecked();
            flags.flag6 = checkF.isChecked();
            flags.flag7 = checkG.isChecked();
            flags.flag8 = checkH.isChecked();
            flags.flagM = checkM.isChecked();
            flags.flagN = checkN.isChecked();
            flags.flagO = checkO.isChecked();
            flags.flagP = checkP.isChecked();
            flags.flag9 = checkI.isChecked();
            flags.flagQ = checkQ.isChecked();
            flags.flag10 = checkJ.isChecked();
            flags.flagR = checkR.isChecked();
            flags.flagS = checkS.isChecked();
            switch (mode) {
                case 0:
                    // Spinner position 0 copies on this thread and 1 copies in the background over
                    // every slot. Positions 2 and 3 open the slot and block pickers, and any other
                    // position does nothing more.
                    int position = modeSpinner.getSelectedItemPosition();
                    if (position == 0) {
                        owner.closeDialog();
                        owner.sequencer.beginCopy();
                        owner.sequencer.copyPatternWithIndices(
                                pattern, bank, index, flags, owner.selectedIndices);
                        // The copy runs synchronously here. The follow-up runs 50 ms later on the
                        // view's queue, after this click has returned, and checks isBusy before
                        // reporting done.
                        dialogRoot.postDelayed(new InstantCopyFollowUp(this), 50L);
                        break;
                    } else if (position == 1) {
                        // This path copies with null indices, and its progress maximum is
                        // EmulatorCore.threshold, the same count of slots the slot dialog lists.
                        owner.progress.showDeterminate(EmulatorCore.threshold);
                        owner.closeDialog();
                        final Handler handler = new CopyMessageHandler(owner);
                        BackgroundTasks.runInBackground(3,
                                new PatternCopyTask(this, handler));
                        break;
                    } else if (position == 2) {
                        // The pickers receive the flags just filled in and the label, and their
                        // tasks read selectedIndices again when they run.
                        owner.createSlotCopyDialog(pattern, bank, index, label, flags, owner.selectedIndices).show();
                        break;
                    } else if (position == 3) {
                        owner.createBlockCopyDialog(pattern, bank, index, label, flags, owner.selectedIndices).show();
                        break;
                    }
                    break;
                case 2:
                    owner.closeDialog();
                    owner.sequencer.beginCopy();
                    // Command 2 uses copyPatternSimple, which takes no position selection. The
                    // same 50 ms follow-up pattern follows, with alternate done strings.
                    owner.sequencer.copyPatternSimple(pattern, bank, index, flags);
                    dialogRoot.postDelayed(new DelayedCopyFollowUp(this), 50L);
                    break;
                case 3:
                    // Command 3 asks a second time before overwriting; the copy runs only from
                    // CopyOverwriteListener. This dialog's Cancel uses CANCEL_LISTENER, not the
                    // instance cancelListener.
                    new ExtendedAlertBuilder(owner.activity)
                            .setTitle(titleText + "?")
                            .setIcon(DrawableIds.warning)
                            .setMessage(resources.getString(StringIds.overwriteConfirm))
                            .setPositiveButton(resources.getString(StringIds.ok), new CopyOverwriteListener(this))
                            .setNegativeButton(resources.getString(StringIds.cancel), CANCEL_LISTENER)
                            .show();
                    break;
            }
        }

        /**
         * Reports a finished quick copy. It notifies the done listener only when one was given and
         * the sequencer is no longer busy, then shows the destination dialog, or a toast if that
         * preference is off.
         */
        static class InstantCopyFollowUp implements Runnable {
            final CopyOptionsListener owner;
            InstantCopyFollowUp(CopyOptionsListener owner) { this.owner=owner; }
            @Override
            public void run() {
                // If the sequencer is still busy after the 50 ms delay, the done listener is
                // skipped for this copy, but the dialog or toast still shows.
                if (!owner.owner.sequencer.isBusy()) {
                    if (owner.doneListener != null) {
                        owner.doneListener.onCopyDone();
                    }
                }
                // Show the destination dialog unless the user opted out of it.
                if (Prefs.getDefaultPrefs(owner.owner.activity).getBoolean("showDestDlgOnPatternCopy", true)) {
                    // The key read above is also passed to showDestinationDialog, and
                    // DelayedCopyFollowUp reads the same key, so one setting governs both
                    // quick-copy paths.
                    showDestinationDialog(owner.owner.activity, owner.titleText,
                            owner.resources.getString(StringIds.copyDoneMsg, owner.label),
                            "showDestDlgOnPatternCopy");
                    // Returning here keeps the toast from showing along with the dialog.
                    return;
                }
                Toast.makeText(owner.owner.activity, owner.resources.getString(StringIds.copyDoneToast,
                        owner.label), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Background copy for spinner position 1. It follows the same sequence as the slot and
         * block tasks, but passes null to runCopy in place of slot indices.
         */
        static class PatternCopyTask implements Runnable {
            final CopyOptionsListener owner;
            final Handler handler;
            PatternCopyTask(CopyOptionsListener owner, Handler handler) { this.owner=owner; this.handler=handler; }
            @Override
            public void run() {
                ConfirmCallback followUp = new PatternCopyDoneCallback(this);
                owner.owner.sequencer.beginCopy();
                owner.owner.sequencer.copyPatternWithIndices(
                        owner.pattern, owner.bank, owner.index, owner.flags,
                        owner.owner.selectedIndices);
                owner.owner.sequencer.runCopy(null, followUp);
                Message message = new Message();
                message.what = 0;
                message.obj = owner.resources.getString(StringIds.patternCopyDone,
                        owner.label);
                handler.sendMessage(message);
                owner.owner.sequencer.refreshView(owner.pattern, owner.bank);
                System.gc(); System.gc();
                owner.owner.progress.dismissAndReset();
            }

            /**
             * Progress callback given to runCopy for this full copy.
             */
            static class PatternCopyDoneCallback implements ConfirmCallback {
                final PatternCopyTask owner;
                PatternCopyDoneCallback(PatternCopyTask owner) { this.owner=owner; }
                @Override
                public void onConfirm() {
                    // This is one progress step per onConfirm, against the maximum
                    // EmulatorCore.threshold.
                    owner.owner.owner.progress.incrementProgress(1);
                }
            }
        }

        /**
         * Follow-up for command 2, with the same busy check, done listener and preference logic as
         * InstantCopyFollowUp but the alternate done strings.
         */
        static class DelayedCopyFollowUp implements Runnable {
            final CopyOptionsListener owner;
            DelayedCopyFollowUp(CopyOptionsListener owner) { this.owner=owner; }
            @Override
            public void run() {
                if (!owner.owner.sequencer.isBusy()) {
                    if (owner.doneListener != null) {
                        owner.doneListener.onCopyDone();
                    }
                }
                if (Prefs.getDefaultPrefs(owner.owner.activity).getBoolean("showDestDlgOnPatternCopy", true)) {
                    showDestinationDialog(owner.owner.activity, owner.titleText,
                            owner.resources.getString(StringIds.copyDoneMsgAlt, owner.label),
                            "showDestDlgOnPatternCopy");
                    return;
                }
                Toast.makeText(owner.owner.activity, owner.resources.getString(StringIds.copyDoneToastAlt,
                        owner.label), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs the overwrite after the second confirmation: beginCopy, then copyPatternFlagged
         * with the flags, then a refresh, all on the click thread with no progress bar, toast or
         * done callback.
         */
        static class CopyOverwriteListener implements DialogInterface.OnClickListener {
            final CopyOptionsListener owner;
            CopyOverwriteListener(CopyOptionsListener owner) { this.owner=owner; }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                owner.owner.closeDialog();
                owner.owner.sequencer.beginCopy();
                owner.owner.sequencer.copyPatternFlagged(
                        owner.pattern, owner.bank, owner.index, owner.flags);
                owner.owner.sequencer.refreshView(owner.pattern, owner.bank);
            }
        }
    }
}
