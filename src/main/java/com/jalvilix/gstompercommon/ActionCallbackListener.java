/*
 * Confirmation callback that, once the screen confirms a route request, binds the MIDI section
 * with the view and prefs its click listener captured.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class ActionCallbackListener implements ConfirmCallback {
    final ActionClickListener clickListener;

    ActionCallbackListener(ActionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onConfirm() {
        clickListener.screen.bindMidiSection(clickListener.view, clickListener.prefs);
    }
}
