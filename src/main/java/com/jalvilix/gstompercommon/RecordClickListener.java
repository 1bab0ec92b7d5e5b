/*
 * Click handler for a record fader button. When the button is forced on and not latched it
 * captures a sample, asking first if the track's sample is in a folder. When the button is not
 * forced on it starts track playback and latches the button, or resets the button if playback
 * fails. A record confirmation may follow, governed by a preference.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.Prefs;
import app.display.SkinLoader;
import app.fileio.SampleFileHelper;
import sampler.AudioWriter;
import app.ui2.FaderControl;

class RecordClickListener implements View.OnClickListener {

    final BaseEditorActivity owner;
    final FaderControl button;
    final WaveformEditor track;
    final AudioWriter.ExportSettings settings;

    RecordClickListener(BaseEditorActivity o, FaderControl b, WaveformEditor t, AudioWriter.ExportSettings s) {
        owner = o;
        button = b;
        track = t;
        settings = s;
    }

    @Override
    public void onClick(View v) {
        FaderControl b = button;

        // These values are read before any action, so the confirmation check at the end sees the
        // state from before cycleLatch or resetState changed the button.
        boolean isLatched = b.latched;
        boolean isReleased = b.released;
        boolean isForcedOn = b.forcedOn;

        if (isForcedOn && !isLatched) {
            if (track.isSampleInFolder()) {
                Resources res = owner.getResources();

                String folderName = SampleFileHelper.getFolderDisplayName(5);

                String title = res.getString(R.string.folderConfirmTitle, folderName, "") + "?\n" + res.getString(R.string.folderConfirmQuestion);

                final String message = res.getString(R.string.folderConfirmMessage, folderName);

                new ExtendedAlertBuilder(owner.activity)
                        .setTitleWithIcon(title, SkinLoader.getDrawableById(R.drawable.confirmIcon))
                        .setMessage(message)
                        .setPositiveButton(res.getString(R.string.confirmButton), new RecordConfirmListener(this))
                        .setNegativeButton(res.getString(R.string.cancelButton), DialogUtils.cancelListener)
                        .show();
                // Returning here skips the record confirmation while the folder dialog is shown.
                return;
            } else {
                owner.captureSample(settings);
            }
        } else if (!isForcedOn || !isLatched) {
            boolean started = track.startPlayback();

            if (started) {
                // The live flag is read again, so cycleLatch runs only when the button is not
                // already latched.
                if (!b.latched)
                    b.cycleLatch();
            } else {
                // A failed playback start puts the button back in its reset state.
                button.resetState();
            }
        }

        final boolean showPlayStopRecConfirm = Prefs.getDefaultPrefs(owner.activity).getBoolean("showSePlayStopRecConfirm", true);

        // Unlike the play/stop handler, this check uses the latched and released flags read before
        // the click.
        if (showPlayStopRecConfirm && !isLatched && !isReleased && BaseEditorActivity.tickCycle()) {
            Resources res = owner.getResources();

            final String title = res.getString(R.string.recConfirmTitle);
            final String message = res.getString(R.string.recConfirmMessage);
            final String setting = "showSePlayStopRecConfirm";

            DialogUtils.showConfirmDialog(owner.activity, title, message, setting);
        }
    }
}
