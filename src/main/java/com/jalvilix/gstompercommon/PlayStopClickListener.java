/*
 * Click handler for a fader button that picks its action from the button's forcedOn, latched and
 * released flags. Depending on the flags it starts through a feature check, captures a sample
 * (after a folder confirmation when the track's sample is in a folder), or saves a captured
 * sample. After the action a record confirmation may be shown, governed by a preference.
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

class PlayStopClickListener implements View.OnClickListener {

    final BaseEditorActivity owner;
    final FaderControl button;
    final WaveformEditor track;
    final AudioWriter.ExportSettings settings;

    PlayStopClickListener(BaseEditorActivity o, FaderControl b, WaveformEditor t, AudioWriter.ExportSettings s) {
        owner = o;
        button = b;
        track = t;
        settings = s;
    }

    @Override
    public void onClick(View v) {
        FaderControl b = button;

        boolean isForcedOn = b.forcedOn;

        // With all three flags clear, the owner starts through its feature check.
        if (!isForcedOn && !b.latched && !b.released) {
            owner.checkFeatureAndStart();
        } else if (isForcedOn && !b.latched && b.released) {
            // When the track's sample is in a folder, the capture waits for the positive button,
            // which runs PlayStopConfirmListener.
            if (track.isSampleInFolder()) {
                Resources res = owner.getResources();

                String folderName = SampleFileHelper.getFolderDisplayName(5);

                String title = res.getString(R.string.folderConfirmTitle, folderName, "") + "?\n" + res.getString(R.string.folderConfirmQuestion);

                final String message = res.getString(R.string.folderConfirmMessage, folderName);

                new ExtendedAlertBuilder(owner.activity)
                        .setTitleWithIcon(title, SkinLoader.getDrawableById(R.drawable.confirmIcon))
                        .setMessage(message)
                        .setPositiveButton(res.getString(R.string.confirmButton), new PlayStopConfirmListener(this))
                        .setNegativeButton(res.getString(R.string.cancelButton), DialogUtils.cancelListener)
                        .show();
                // Returning here skips the preference-driven record confirmation below while the
                // folder dialog is shown.
                return;
            } else {
                owner.captureSample(settings);
            }
        } else if (b.latched && isForcedOn) {
            owner.saveCapturedSample(0);
        }

        // The preference defaults to true when it is not set.
        final boolean showPlayStopRecConfirm = Prefs.getDefaultPrefs(owner.activity).getBoolean("showSePlayStopRecConfirm", true);

        // isForcedOn holds the value read before the action, and tickCycle is called only when the
        // first two conditions hold, because && short-circuits.
        if (showPlayStopRecConfirm && !isForcedOn && BaseEditorActivity.tickCycle()) {
            Resources res = owner.getResources();

            final String title = res.getString(R.string.recConfirmTitle);
            final String message = res.getString(R.string.recConfirmMessage);
            final String setting = "showSePlayStopRecConfirm";

            DialogUtils.showConfirmDialog(owner.activity, title, message, setting);
        }
    }
}
