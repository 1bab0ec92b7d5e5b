/*
 * Builds two copy dialogs. showConfirmDialog asks once and then applies a type through the
 * sequencer. showOptionsDialogWithChecks inflates a form of nineteen checkboxes bound to a fresh
 * FlagSet, adds select-all, clear-all and details buttons, and picks the title and hint by index.
 * Its positive button goes to an ApplyOptionsListener, which copies the boxes into that FlagSet
 * and runs the sequencer call for the mode. Both dialogs cancel through CANCEL_LISTENER.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import app.dialog.ExtendedAlertBuilder;
import app.display.ProgressDialogHelper;
import app.fileio.FlagSet;

public class CopyOptionsDialog extends PatternDialogBase {

    public CopyOptionsDialog(GprdBaseActivity activity, ProgressDialogHelper progressDialog, CopyDoneListener listener) {
        super(activity, progressDialog, listener);
    }

    /**
     * Applies type through sequencer.applyEach only after the user confirms. Cancelling changes
     * nothing. The steps run in the same order as ApplyOptionsListener: release, stopPreview, flush,
     * apply, and toggleMode last.
     */
    void showConfirmDialog(final int type) {
        final Resources res = getResources();
        final String typeLabel = getTypeLabel(type);
        // For a type labelled X, titleFormat receives the copy action and "X: ", and the builder
        // then appends a trailing "?".
        String dialogTitle = res.getString(StringIds.titleFormat, res.getString(StringIds.actionCopy), typeLabel + ": ");
        new ExtendedAlertBuilder(activity)
            .setTitle(dialogTitle + "?")
            .setIcon(DrawableIds.resIdW)
            .setMessage(res.getString(StringIds.messageFormat, res.getString(StringIds.copySourceLabel)))
            .setPositiveButton(res.getString(StringIds.positiveLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is released before any sequencer call. Here stopPreview comes
                    // after the release, whereas ApplyOptionsListener calls it first.
                    releaseDialog();
                    sequencer.stopPreview(false, true);
                    sequencer.flushIfPaused();
                    // applyEach receives only the type; no index or FlagSet is involved, unlike
                    // the options dialog.
                    sequencer.applyEach(type);
                    sequencer.toggleMode();
                }
            })
            .setNegativeButton(res.getString(StringIds.negativeLabel), CANCEL_LISTENER).show();
    }

    void showOptionsDialog(int type, String name, int index) {
        // Passing a null listener makes the result runnables skip onCopyDone and only show their
        // message.
        showOptionsDialogWithChecks(type, name, index, null);
    }

    void showOptionsDialogWithChecks(int type, String name, int index, CopyDoneListener listener) {
        Resources res = getResources();
        String title = null;
        String hint = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The form is inflated with a null parent, so it is attached only when setView hands it to
        // the builder.
        View dialogView = inflater.inflate(LayoutIds.resIdX, null);
        applyStyle(dialogView.findViewById(ViewIds.resIdQ));
        applyStyle(dialogView.findViewById(ViewIds.resIdR));
        applyStyle(dialogView.findViewById(ViewIds.resIdS));
        // The FlagSet is created per call, so each dialog edits its own set. It supplies the
        // initial box states and later receives the final ones from ApplyOptionsListener.
        FlagSet destFlags = new FlagSet(true);

        // Each box starts from its matching field: A to J from flag1 to flag10, and K to S from
        // the flags with the same letter.
        CheckBox checkboxA = (CheckBox) dialogView.findViewById(ViewIds.checkBoxA);
        checkboxA.setChecked(destFlags.flag1);
        CheckBox checkboxB = (CheckBox) dialogView.findViewById(ViewIds.checkBoxB);
        checkboxB.setChecked(destFlags.flag2);
        CheckBox checkboxD = (CheckBox) dialogView.findViewById(ViewIds.checkBoxD);
        checkboxD.setChecked(destFlags.flag4);
        CheckBox checkboxE = (CheckBox) dialogView.findViewById(ViewIds.checkBoxE);
        checkboxE.setChecked(destFlags.flag5);
        CheckBox checkboxK = (CheckBox) dialogView.findViewById(ViewIds.checkBoxK);
        checkboxK.setChecked(destFlags.flagK);
        CheckBox checkboxL = (CheckBox) dialogView.findViewById(ViewIds.checkBoxL);
        checkboxL.setChecked(destFlags.flagL);
        CheckBox checkboxC = (CheckBox) dialogView.findViewById(ViewIds.checkBoxC);
        checkboxC.setChecked(destFlags.flag3);
        CheckBox checkboxF = (CheckBox) dialogView.findViewById(ViewIds.checkBoxF);
        checkboxF.setChecked(destFlags.flag6);
        CheckBox checkboxG = (CheckBox) dialogView.findViewById(ViewIds.checkBoxG);
        checkboxG.setChecked(destFlags.flag7);
        CheckBox checkboxH = (CheckBox) dialogView.findViewById(ViewIds.checkBoxH);
        checkboxH.setChecked(destFlags.flag8);
        CheckBox checkboxM = (CheckBox) dialogView.findViewById(ViewIds.checkBoxM);
        checkboxM.setChecked(destFlags.flagM);
        CheckBox checkboxN = (CheckBox) dialogView.findViewById(ViewIds.checkBoxN);
        checkboxN.setChecked(destFlags.flagN);
        CheckBox checkboxO = (CheckBox) dialogView.findViewById(ViewIds.checkBoxO);
        checkboxO.setChecked(destFlags.flagO);
        CheckBox checkboxP = (CheckBox) dialogView.findViewById(ViewIds.checkBoxP);
        checkboxP.setChecked(destFlags.flagP);
        CheckBox checkboxI = (CheckBox) dialogView.findViewById(ViewIds.checkBoxI);
        checkboxI.setChecked(destFlags.flag9);
        CheckBox checkboxQ = (CheckBox) dialogView.findViewById(ViewIds.checkBoxQ);
        checkboxQ.setChecked(destFlags.flagQ);
        CheckBox checkboxJ = (CheckBox) dialogView.findViewById(ViewIds.checkBoxJ);
        checkboxJ.setChecked(destFlags.flag10);
        CheckBox checkboxR = (CheckBox) dialogView.findViewById(ViewIds.checkBoxR);
        checkboxR.setChecked(destFlags.flagR);
        CheckBox checkboxS = (CheckBox) dialogView.findViewById(ViewIds.checkBoxS);
        checkboxS.setChecked(destFlags.flagS);

        // Select-all and clear-all change only the boxes. The FlagSet stays untouched until the
        // positive button is pressed.
        dialogView.findViewById(ViewIds.selectAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxA.setChecked(true);
                checkboxB.setChecked(true);
                checkboxD.setChecked(true);
                checkboxE.setChecked(true);
                checkboxK.setChecked(true);
                checkboxL.setChecked(true);
                checkboxC.setChecked(true);
                checkboxF.setChecked(true);
                checkboxG.setChecked(true);
                checkboxH.setChecked(true);
                checkboxM.setChecked(true);
                checkboxN.setChecked(true);
                checkboxO.setChecked(true);
                checkboxP.setChecked(true);
                checkboxI.setChecked(true);
                checkboxQ.setChecked(true);
                checkboxJ.setChecked(true);
                checkboxR.setChecked(true);
                checkboxS.setChecked(true);
            }
        });

        dialogView.findViewById(ViewIds.clearAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxA.setChecked(false);
                checkboxB.setChecked(false);
                checkboxD.setChecked(false);
                checkboxE.setChecked(false);
                checkboxK.setChecked(false);
                checkboxL.setChecked(false);
                checkboxC.setChecked(false);
                checkboxF.setChecked(false);
                checkboxG.setChecked(false);
                checkboxH.setChecked(false);
                checkboxM.setChecked(false);
                checkboxN.setChecked(false);
                checkboxO.setChecked(false);
                checkboxP.setChecked(false);
                checkboxI.setChecked(false);
                checkboxQ.setChecked(false);
                checkboxJ.setChecked(false);
                checkboxR.setChecked(false);
                checkboxS.setChecked(false);
            }
        });

        // index chooses the title and hint. 0 uses clearFormat, 2 uses copyCountFormat with a
        // trailing "s", and 3 uses titleFormat. Any other value leaves both null.
        switch (index) {
            case 0:
                title = res.getString(StringIds.clearFormat, res.getString(StringIds.destinationLabel), name + ": ");
                hint = res.getString(StringIds.clearHint);
                break;
            case 2:
                title = res.getString(StringIds.copyCountFormat, res.getString(StringIds.destinationLabel), name + ": ") + "s";
                hint = res.getString(StringIds.copyHint);
                break;
            case 3:
                title = res.getString(StringIds.titleFormat, res.getString(StringIds.destinationLabel), name + ": ");
                hint = res.getString(StringIds.moveHint);
                break;
        }
        ((TextView) dialogView.findViewById(ViewIds.messageText)).setText(hint);

        // titleFinal and dialogTitleBase hold the same string. The first becomes the dialog title;
        // the second goes to ApplyOptionsListener, which appends "?" for the mode 3 confirmation.
        final String titleFinal = title;
        final String dialogTitleBase = title;
        final Resources resFinal = res;
        final String nameFinal = name;
        final int modeFinal = index;
        final int displayType = index;
        // The arguments cross over here: this method's index becomes the listener's mode, and type
        // becomes the index passed to the sequencer. The checkbox order must match the
        // constructor's parameter order exactly.
        final DialogInterface.OnClickListener applyListener = new ApplyOptionsListener(this, destFlags,
                checkboxA, checkboxB, checkboxD, checkboxE, checkboxK, checkboxL, checkboxC, checkboxF, checkboxG, checkboxH,
                checkboxM, checkboxN, checkboxO, checkboxP, checkboxI, checkboxQ, checkboxJ, checkboxR, checkboxS,
                modeFinal, type, dialogView, listener, dialogTitleBase, resFinal, nameFinal);

        final Button detailsButton = (Button) dialogView.findViewById(ViewIds.detailsButton);
        // Details makes the resIdY view visible and removes its own button, so it can be used only
        // once per dialog.
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView.findViewById(ViewIds.resIdY).setVisibility(View.VISIBLE);
                detailsButton.setVisibility(View.GONE);
            }
        });

        // Only mode 3 gets an icon; every other mode passes 0.
        new ExtendedAlertBuilder(activity)
                .setTitle(titleFinal)
                .setIcon(displayType == 3 ? DrawableIds.resIdW : 0)
                .setView(dialogView)
                .setPositiveButton(resFinal.getString(StringIds.positiveLabel), applyListener)
                .setNegativeButton(resFinal.getString(StringIds.negativeLabel), CANCEL_LISTENER)
                .create().show();
    }
}
