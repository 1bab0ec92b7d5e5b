/*
 * Reveals the GPU usage spinner after a double tap on the reveal button. It swaps the value view
 * for the spinner and fills the spinner with the options. It then attaches a
 * GpuUsageSpinnerListener seeded with the current theme mode and selects that mode. Finally it
 * detaches itself, so the reveal happens only once.
 */
package com.jalvilix.gstompercommon;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import app.display.AppSettings;
import app.display.Prefs;
import timing.ClickThrottle;

class SpinnerRevealClickListener implements View.OnClickListener {
    final SettingsScreenBase screen;
    final View container;
    final String[] options;
    final Prefs.Reader prefs;
    final View revealButton;
    /**
     * Times the taps. When elapsedMillis reports under 500 ms, the tap counts as a double tap.
     */
    private ClickThrottle throttle;

    SpinnerRevealClickListener(SettingsScreenBase screen, View container,
                               String[] options, Prefs.Reader prefs, View revealButton) {
        this.screen = screen;
        this.container = container;
        this.options = options;
        this.prefs = prefs;
        this.revealButton = revealButton;

        throttle = new ClickThrottle();
    }

    @Override
    public void onClick(View v) {
        long elapsedMillis = throttle.elapsedMillis();
        if (elapsedMillis < 500) { // double tap detected

            // show the spinner in place of the value view
            Spinner gpuSpinner = container.findViewById(ViewIds.gpuUsageSpinner);
            gpuSpinner.setVisibility(View.VISIBLE);
            container.findViewById(ViewIds.gpuUsageValue).setVisibility(View.GONE);

            // get the current mode
            int mode = AppSettings.getThemeMode();

            // populate spinner options
            ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gpuSpinner.setAdapter(adapter);
            // The listener is attached before the selection is set, so that first selection
            // reaches it. The listener returns early when the mode equals the stored
            // gpuUsageOverride, or the current mode if none is stored. Modes 0 to 2 equal their
            // positions, and any other mode leaves the spinner's selection unset here.
            gpuSpinner.setOnItemSelectedListener(new GpuUsageSpinnerListener(this, mode, gpuSpinner));

            // show the current mode in the spinner
            if (mode == 0)
                gpuSpinner.setSelection(0);
            else if (mode == 1)
                gpuSpinner.setSelection(1);
            else if (mode == 2)
                gpuSpinner.setSelection(2);

            // remove click listener so that this handler will no longer get called
            revealButton.setOnClickListener(null);
        } else {
            // A tap with 500 ms or more elapsed only resets the throttle and reveals nothing.
            throttle.reset();
        }
    }
}
