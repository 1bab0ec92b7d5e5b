/*
 * Main panel that exposes its top, bottom and left views as BaseGameScreen and manages one
 * optional overlay screen. Each applyPanelLayout sets the cached background, rebuilds the overlay,
 * and then runs the base layout. releaseAllViews tears the overlay down after the base views.
 * isAnyPanelBusy reports whether any of the three non-overlay screens is ready.
 */
package com.jalvilix.gstompercommon;

import android.view.View;
import android.view.ViewGroup;
import app.display.BackgroundCache;
import app.touch.BaseScreen;

public abstract class BaseGprdPanel extends MainLayoutPanel {

    public BaseScreen overlay;
    protected GprdBaseActivity activity;

    protected BaseGprdPanel(GprdBaseActivity activity) {
        super(activity, LayoutIds.resIdW);
        this.activity = activity;
    }

    private void dismissOverlay() {
        BaseScreen panel = overlay;
        if (panel != null) {
            // Views are restored before release, and the field is then cleared so a second call
            // does nothing.
            panel.restoreViews();
            overlay.release();
            overlay = null;
        }
    }

    private void setupOverlay(ViewGroup container) {
        BaseScreen panel = overlay;
        if (panel != null) {
            // The overlay takes the panel's viewState as its touch handler before it is attached
            // to the container.
            panel.touchHandler = viewState;
            panel.attachViewGroup(container);
        }
    }

    /**
     * Any previous overlay is dismissed first, so at most one exists. If createHiddenView returns
     * null, the overlay stays null and nothing is shown.
     */
    private void showOverlay() {
        dismissOverlay();
        final BaseScreen panel;
        overlay = panel = createHiddenView(ScreenManager.screenP);
        if (panel == null) {
            return;
        }
        panel.rootView = rootView.findViewById(ViewIds.overlayRoot);
        // The overlay root stays hidden while it is attached and is shown 100 ms later. The
        // runnable works on the captured panel, not on the overlay field.
        panel.rootView.setVisibility(View.INVISIBLE);
        setupOverlay((ViewGroup) rootView.findViewById(ViewIds.overlayContainer));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (panel != null) {
                    View view;
                    if ((view = panel.rootView) != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 100L);
    }

    @Override
    public void releaseAllViews() {
        super.releaseAllViews();
        dismissOverlay();
    }

    @Override
    public void applyPanelLayout(int mode) {
        rootView.findViewById(ViewIds.panelBackground).setBackground(BackgroundCache.getBackground());
        showOverlay();
        super.applyPanelLayout(mode);
    }

    public BaseGameScreen getPrimaryPanel() { return (BaseGameScreen) topView; }
    public BaseGameScreen getSecondaryPanel() { return (BaseGameScreen) bottomView; }
    public BaseGameScreen getOverlayPanel() { return (BaseGameScreen) overlay; }
    public BaseGameScreen getTertiaryPanel() { return (BaseGameScreen) leftView; }

    public boolean isAnyPanelBusy() {
        BaseGameScreen panel;
        // Screens are checked in the order bottom, left, top. The overlay is not checked, and a
        // null screen counts as not busy.
        if (((panel = getSecondaryPanel()) != null) && panel.isPanelReady()) {
            return true;
        }
        if (((panel = getTertiaryPanel()) != null) && panel.isPanelReady()) {
            return true;
        }
        if (((panel = getPrimaryPanel()) != null) && panel.isPanelReady()) {
            return true;
        }
        return false;
    }
}
