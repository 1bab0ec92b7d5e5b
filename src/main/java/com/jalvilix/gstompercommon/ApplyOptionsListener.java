/*
 * Positive-button handler of the copy options dialog. On click it stops the preview, copies the
 * nineteen checkbox states into the shared FlagSet, and then acts by mode. Modes 0 and 2 release
 * the dialog, flush the sequencer and apply the flags at index at once, then post a result
 * runnable on rootView 50 ms later. Mode 3 first asks for confirmation and hands off to
 * ConfirmDeleteClickListener. The result runnables and that listener read their data back through
 * this object's fields.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import app.dialog.ExtendedAlertBuilder;
import app.fileio.FlagSet;

class ApplyOptionsListener implements DialogInterface.OnClickListener {
    final CopyOptionsDialog owner;
    final FlagSet flags;
    final CheckBox checkA, checkB, checkD, checkE, checkK, checkL;
    final CheckBox checkC, checkF, checkG, checkH, checkM, checkN;
    final CheckBox checkO, checkP, checkI, checkQ, checkJ, checkR, checkS;
    final int mode;
    final int index;
    final View rootView;
    final CopyDoneListener listener;
    final String title;
    final Resources resources;
    final String name;

    /**
     * The checkbox parameters are not in alphabetical order, and CopyOptionsDialog passes them in
     * this exact order. Reordering one side without the other would silently write a box into the
     * wrong flag.
     */
    ApplyOptionsListener(CopyOptionsDialog owner, FlagSet flags,
            CheckBox checkA, CheckBox checkB, CheckBox checkD, CheckBox checkE,
            CheckBox checkK, CheckBox checkL, CheckBox checkC, CheckBox checkF,
            CheckBox checkG, CheckBox checkH, CheckBox checkM, CheckBox checkN,
            CheckBox checkO, CheckBox checkP, CheckBox checkI, CheckBox checkQ,
            CheckBox checkJ, CheckBox checkR, CheckBox checkS,
            int mode, int index, View rootView, CopyDoneListener listener,
            String title, Resources resources, String name) {
        this.owner = owner;
        this.flags = flags;
        this.checkA = checkA; this.checkB = checkB;
        this.checkD = checkD; this.checkE = checkE;
        this.checkK = checkK; this.checkL = checkL;
        this.checkC = checkC; this.checkF = checkF;
        this.checkG = checkG; this.checkH = checkH;
        this.checkM = checkM; this.checkN = checkN;
        this.checkO = checkO; this.checkP = checkP;
        this.checkI = checkI; this.checkQ = checkQ;
        this.checkJ = checkJ; this.checkR = checkR;
        this.checkS = checkS;
        this.mode = mode;
        this.index = index;
        this.rootView = rootView;
        this.listener = listener;
        this.title = title;
        this.resources = resources;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This runs for every mode, mode 3 included, before its confirmation is shown, so
        // cancelling that confirmation still leaves the preview stopped.
        owner.sequencer.stopPreview(false, true);
        // Boxes A to J set flag1 to flag10, and K to S set the flags with the same letter. All of
        // them are written before the mode switch, so a cancelled mode 3 confirmation still leaves
        // the FlagSet changed.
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

        // There is no default case: a mode other than 0, 2 or 3 does nothing beyond stopPreview and
        // the flag copy.
        switch (mode) {
            case 0: {
                owner.releaseDialog();
                // The dialog is released before any sequencer call. The toast runnable is posted
                // on rootView, so it runs on the UI thread 50 ms after the apply has returned.
                owner.sequencer.flushIfPaused();
                owner.sequencer.selectOverride(index, flags);
                rootView.postDelayed(new CopySuccessToastRunnable(this), 50L);
                break;
            }
            case 2: {
                owner.releaseDialog();
                owner.sequencer.flushIfPaused();
                // This follows the same sequence as mode 0 but goes through overrideTrack, and its
                // runnable reports a pattern copy instead of a scene copy.
                owner.sequencer.overrideTrack(index, flags);
                rootView.postDelayed(new CopyFailureToastRunnable(this), 50L);
                break;
            }
            // The dialog is not released here. ConfirmDeleteClickListener releases it on the
            // positive button, and CANCEL_LISTENER handles the negative one.
            case 3: {
                // asks for confirmation before applying
                new ExtendedAlertBuilder(owner.activity)
                        .setTitle(title + "?")
                        .setIcon(DrawableIds.resIdW)
                        .setMessage(resources.getString(StringIds.deleteMessage))
                        .setPositiveButton(resources.getString(StringIds.positiveLabel), new ConfirmDeleteClickListener(this))
                        .setNegativeButton(resources.getString(StringIds.negativeLabel), PatternDialogBase.CANCEL_LISTENER).show();
                break;
            }
        }
    }
}
