package com.jalvilix.gstompercommon;

import android.view.ViewGroup;

/**
 * Base of the sequencer page for tracks that are not drum tracks (screen id screenY): the page's
 * layout, with the state and helpers of every game screen.
 */
public abstract class SettingsPanelBase extends BaseGameScreen {

    public SettingsPanelBase(GprdBaseActivity activity, int pageIndex) {
        super(activity, pageIndex);
    }

    @Override
    public void attachViewGroup(ViewGroup viewGroup) {
        super.attachViewGroup(viewGroup);
        // Like every page, it owns the progress dialog that its panels report to.
        setupProgressBar();
    }
}
