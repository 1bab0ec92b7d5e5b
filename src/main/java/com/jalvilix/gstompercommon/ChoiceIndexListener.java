package com.jalvilix.gstompercommon;

import app.ui.IndexCallback;

/**
 * Second-stage listener — receives the slot index from the picker and loads the scene.
 */
class ChoiceIndexListener implements IndexCallback {
    final ChoiceClickListener outer;

    ChoiceIndexListener(ChoiceClickListener outer) {
        this.outer = outer;
    }

    /**
     * The picked index goes directly to loadScene together with the stored path.
     */
    @Override
    public void onIndex(int index) {
        outer.exporter.loadScene(outer.name, index);
    }
}
