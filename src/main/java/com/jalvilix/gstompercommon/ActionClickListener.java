/*
 * Starts a route request when clicked and gives the screen a callback that binds the MIDI section
 * once the request is confirmed.
 */
package com.jalvilix.gstompercommon;

import android.view.View;
import app.display.Prefs;

class ActionClickListener implements View.OnClickListener {
    final SettingsScreenBase screen;
    final View view;
    final Prefs.Reader prefs;

    ActionClickListener(SettingsScreenBase screen, View view, Prefs.Reader prefs) {
        this.screen = screen;
        this.view = view;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View view) {
        // The callback uses this listener's view field, not the clicked view passed in here, so
        // binding always targets the view given to the constructor.
        ActionCallbackListener callback = new ActionCallbackListener(this);

        screen.sendRouteRequest(prefs, callback);
    }
}
