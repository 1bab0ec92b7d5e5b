package com.jalvilix.gstompercommon;

import android.app.Dialog;

import app.display.ProgressDialogHelper;

/**
 * Editor panel of a demo build: it offers the full menus, exports and imports of
 * ExportDialogActivity and can show the app's demo notice (get the full version, load a demo
 * project or continue), which the app builds in createDemoDialog.
 */
public abstract class PromoPanelBase extends ExportDialogActivity {

    protected PromoPanelBase(GprdBaseActivity activity, ProgressDialogHelper progressHelper) {
        super(activity, progressHelper);
    }

    /**
     * @param demoLoadDisabled true when the notice says that loading the demo projects is not
     *                         possible here
     */
    protected abstract Dialog createDemoDialog(boolean demoLoadDisabled);

    /** Shows the demo notice, e.g. when a demo limit is reached. */
    public void showDemoNotice() {
        createDemoDialog(false).show();
    }
}
