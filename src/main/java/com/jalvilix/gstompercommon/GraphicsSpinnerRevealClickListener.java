package com.jalvilix.gstompercommon;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import app.display.Prefs;
import app.display.SkinLoader;
import timing.ClickThrottle;

/**
 * Two taps less than 500 ms apart reveal the graphics class and cache spinners together. This
 * happens once; afterwards the reveal button has no click listener.
 */
class GraphicsSpinnerRevealClickListener implements View.OnClickListener {
    final SettingsScreenBase screen;
    final View container;
    final String[] classOptions;
    final Prefs.Reader prefs;
    final String[] cacheOptions;
    final View revealButton;
    private ClickThrottle throttle;

    GraphicsSpinnerRevealClickListener(SettingsScreenBase screen, View container,
                                       String[] classOptions, Prefs.Reader prefs,
                                       String[] cacheOptions, View revealButton) {
        this.screen = screen;
        this.container = container;
        this.classOptions = classOptions;
        this.prefs = prefs;
        this.cacheOptions = cacheOptions;
        this.revealButton = revealButton;

        throttle = new ClickThrottle();
    }

    @Override
    public void onClick(View v) {
        // A slow tap restarts timing below, so the next tap is measured from this one.
        long elapsedMillis = throttle.elapsedMillis();
        if (elapsedMillis < 500) { // double tap detected

            // show the class spinner in place of the class value view
            Spinner classSpinner = container.findViewById(ViewIds.graphicsClassSpinner);
            classSpinner.setVisibility(View.VISIBLE);
            container.findViewById(ViewIds.graphicsClassValue).setVisibility(View.GONE);

            // show the cache spinner in place of the cache value view
            Spinner cacheSpinner = container.findViewById(ViewIds.graphicsCacheSpinner);
            cacheSpinner.setVisibility(View.VISIBLE);
            container.findViewById(ViewIds.graphicsCacheValue).setVisibility(View.GONE);

            // class spinner
            {
                // get the current graphics class mode
                int mode = SkinLoader.forcedTier;

                // populate class spinner options
                ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, classOptions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                classSpinner.setAdapter(adapter);
                // Each listener gets both spinners, so confirming one setting can reset the other
                // spinner to position 0.
                classSpinner.setOnItemSelectedListener(new GraphicsClassSpinnerListener(this, mode, cacheSpinner, classSpinner));

                // show the current graphics class mode in the class spinner
                if (mode == -1)
                    classSpinner.setSelection(0);
                else if (mode == 0)
                    classSpinner.setSelection(1);
                else if (mode == 1)
                    classSpinner.setSelection(2);
                else if (mode == 2)
                    classSpinner.setSelection(3);
                else if (mode == 3)
                    classSpinner.setSelection(4);
            }

            // cache spinner
            {
                // get the current graphics cache mode
                int mode = SkinLoader.sampleMode;

                // populate cache spinner options
                ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, cacheOptions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cacheSpinner.setAdapter(adapter);
                cacheSpinner.setOnItemSelectedListener(new GraphicsCacheSpinnerListener(this, mode, classSpinner, cacheSpinner));

                // show the current graphics cache mode in the cache spinner
                if (mode == -1)
                    cacheSpinner.setSelection(0);
                else if (mode == 1)
                    cacheSpinner.setSelection(1);
                else if (mode == 2)
                    cacheSpinner.setSelection(2);
            }

            // remove click listener so that this handler will no longer get called
            revealButton.setOnClickListener(null);
        } else {
            throttle.reset();
        }
    }
}
