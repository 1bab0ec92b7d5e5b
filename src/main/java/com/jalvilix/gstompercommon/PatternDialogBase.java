package com.jalvilix.gstompercommon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import app.core.SecondaryPlaybackSession;
import app.dialog.DialogUtils;
import app.display.ProgressDialogHelper;
import app.sequencer2.PatternEditor;

/**
 * Base of the pattern copy dialogs: the host activity, the shared progress dialog, the song editor
 * the dialogs change ({@link SecondaryPlaybackSession#secondaryWindow}) and the listener that
 * hears when a dialog has been closed.
 */
public abstract class PatternDialogBase {

    static final DialogInterface.OnClickListener CANCEL_LISTENER = DialogUtils.cancelListener;

    final DialogInterface.OnClickListener cancelListener = CANCEL_LISTENER;

    protected final GprdBaseActivity activity;
    protected final ProgressDialogHelper progress;
    protected final PatternEditor sequencer;
    private CopyDoneListener doneListener;

    protected PatternDialogBase(GprdBaseActivity activity, ProgressDialogHelper progress, CopyDoneListener doneListener) {
        this.activity = activity;
        this.progress = progress;
        this.doneListener = doneListener;
        this.sequencer = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
    }

    /**
     * A message that can be switched off: prefKey stores the "don't show again" choice.
     */
    static void showDestinationDialog(Context context, String title, String message, String prefKey) {
        DialogUtils.showConfirmDialog(context, title, message, prefKey);
    }

    Resources getRes() {
        return activity.getResources();
    }

    Resources getResources() {
        return activity.getResources();
    }

    /**
     * Called when a dialog's choice has been taken, before the change runs: the owner closes its
     * open dialogs.
     */
    void closeDialog() {
        if (doneListener != null) doneListener.onCopyDone();
    }

    void releaseDialog() {
        closeDialog();
    }

    /** Releases this helper: the owner is no longer told about closed dialogs. */
    void a() {
        doneListener = null;
    }

    static void styleRow(View row) {
        BaseCommonScreen.applyFrameBackground(row);
    }

    static void applyStyle(View row) {
        BaseCommonScreen.applyFrameBackground(row);
    }

    /** Dialog caption of a pattern: the value label of its bank and the pattern's name. */
    static String describePattern(int pattern, int bank, int index, Resources res) {
        return PatternEditor.formatValueLabel(pattern, bank, index, res);
    }

    static String getTypeLabel(int type) {
        return BaseCommonScreen.getPaddedText(type);
    }

    static String slotLabel(int slot) {
        return BaseCommonScreen.getPaddedText(slot);
    }

    /** A block is 16 slots, named by its first and last slot. */
    static String blockLabel(int block) {
        return BaseCommonScreen.getPaddedText(block * 16) + " - " + BaseCommonScreen.getPaddedText(block * 16 + 15);
    }

    /** The copy modes, in the order PatternCopyDialogs' OK handler reads the spinner position. */
    String[] spinnerItems() {
        return getRes().getStringArray(R.array.copyModeItems);
    }
}
