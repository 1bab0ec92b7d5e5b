/*
 * Builds a screen with three regions from an inflated layout and fills them with left, top and
 * bottom BaseScreen instances. The view group each slot uses depends on a static panel position
 * read from preferences. applyPanelLayout picks the page id and name lists by device mode, loads
 * the position, then shows the bottom screen and the two screens named in saved preferences. Each
 * show step releases the screen already in that slot, clears the target group, attaches the new
 * screen with the inherited viewState as its touch handler, and makes its root visible 100 ms
 * later on the handler. The group ids are static and shared by every instance, so setPanelPosition
 * must run before groups are looked up.
 */
package com.jalvilix.gstompercommon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.audio.util.DeviceSupport;
import app.display.Prefs;
import app.display.ScreenMetrics;
import app.touch.BaseScreen;

public abstract class MainLayoutPanel
        extends ScreenManager {
    /**
     * Position 2 is the default branch of setPanelPosition, and the three group ids below start
     * with the same mapping that branch sets.
     */
    private static int defaultPanelPosition = 2;
    private static int leftGroupId = ViewIds.groupAlpha;
    private static int topGroupId = ViewIds.groupBeta;
    private static int bottomGroupId = ViewIds.groupGamma;

    public View rootView;
    BaseScreen leftView;
    BaseScreen topView;
    public BaseScreen bottomView;
    /**
     * Index in pageIds of the page last shown in that slot; -1 until a shown id is found, and left
     * unchanged when the id is not in pageIds.
     */
    private int leftIndex = -1;
    private int topIndex = -1;

    /**
     * Parallel arrays filled by applyPanelLayout before the *PanelById methods search pageIds.
     */
    private int[] pageIds;
    private String[] pageNames;

    protected MainLayoutPanel(BaseActivity activity, int layoutResId) {
        super(activity);
        // Inflated without a parent, so the root's layout parameters from XML are not applied
        // until a caller adds it to a container.
        rootView = LayoutInflater.from(activity).inflate(layoutResId, null);
        if (ScreenMetrics.letterboxed) {
            // Horizontal padding uses the high inset and vertical padding the low inset.
            rootView.setPadding(ScreenMetrics.ratioInsetHigh, ScreenMetrics.ratioInsetLow, ScreenMetrics.ratioInsetHigh, ScreenMetrics.ratioInsetLow);
            rootView.setBackgroundColor(-16777216);
        }
    }
    /**
     * Restores the screen's views before releasing it, then clears the slot; with an empty slot
     * this does nothing, so repeated calls are harmless.
     */
    private void releaseTopView() {
        if (topView == null)
            return;
        topView.restoreViews();
        topView.release();
        topView = null;
    }
    private void releaseBottomView() {
        if (bottomView == null)
            return;
        bottomView.restoreViews();
        bottomView.release();
        bottomView = null;
    }

    private void releaseLeftView() {
        if (leftView == null)
            return;
        leftView.restoreViews();
        leftView.release();
        leftView = null;
    }

    public static int getPanelPosition() {
        return defaultPanelPosition;
    }

    /**
     * Gives the screen the inherited viewState as touch handler before it is added, then adds its
     * root and passes it the parent group; a null slot adds nothing and leaves the group empty.
     */
    private void attachTopView(ViewGroup parent) {
        if (topView != null) {
            topView.touchHandler = viewState;
            parent.addView(topView.rootView);
            topView.attachViewGroup(parent);
        }
    }

    private void attachBottomView(ViewGroup parent) {
        if (bottomView != null) {
            bottomView.touchHandler = viewState;
            parent.addView(bottomView.rootView);
            bottomView.attachViewGroup(parent);
        }
    }

    private void attachLeftView(ViewGroup parent) {
        if (leftView != null) {
            leftView.touchHandler = viewState;
            parent.addView(leftView.rootView);
            leftView.attachViewGroup(parent);
        }
    }

    /**
     * Releasing first lets the old screen restore its views before removeAllViews clears the
     * group.
     */
    private void showTopView(final BaseScreen container) {
        releaseTopView();
        topView = container;
        ViewGroup parent = (ViewGroup)rootView.findViewById(topGroupId);
        parent.removeAllViews();
        attachTopView(parent);
        // Reveals the captured container rather than topView, so the delayed call still targets
        // this screen if the slot changes within 100 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (container != null && container.rootView != null)
                    container.rootView.setVisibility(View.VISIBLE);
            }
        },  100L);
    }

    private void showLeftView(final BaseScreen container) {
        releaseLeftView();
        leftView = container;
        ViewGroup parent = (ViewGroup)rootView.findViewById(leftGroupId);
        parent.removeAllViews();
        attachLeftView(parent);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (container != null && container.rootView != null)
                    container.rootView.setVisibility(View.VISIBLE);
            }
        },  100L);
    }

    /**
     * The index search runs after the screen is shown, the first matching entry wins, and an
     * interstitial is requested on every call.
     */
    private void showTopPanelById(int viewId) {
        showTopView(createHiddenView(viewId));
        int count = pageIds.length;
        for (int i = 0; i < count; i++) {
            if (pageIds[i] == viewId) {
                topIndex = i;
                break;
            }
        }
        activity.getBaseApplication().showInterstitial(activity);
    }

    /**
     * Unlike the other slots, this one builds its screen from the id itself and keeps no index.
     */
    private void showBottomView(int viewId) {
        releaseBottomView();
        final BaseScreen container = createHiddenView(viewId);
        bottomView = container;
        ViewGroup parent = (ViewGroup)rootView.findViewById(bottomGroupId);
        parent.removeAllViews();
        attachBottomView(parent);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (container != null && container.rootView != null)
                    container.rootView.setVisibility(View.VISIBLE);
            }
        },  100L);
    }

    private void showLeftPanelById(int viewId) {
        // Same pattern as the top slot: show, record the first matching index, then request an
        // interstitial.
        showLeftView(createHiddenView(viewId));
        int count = pageIds.length;
        for (int i = 0; i < count; i++) {
            if (pageIds[i] == viewId) {
                leftIndex = i;
                break;
            }
        }
        activity.getBaseApplication().showInterstitial(activity);
    }

    /**
     * Reads "portraitMainViewPos", defaulting to the current position, and remaps the groups only
     * when the value differs; for example, a stored 0 puts the bottom screen on groupAlpha.
     */
    public static void loadPanelPosition(Context context) {
        Prefs.Reader defaultPrefs = Prefs.getDefaultPrefs(context);
        int position = defaultPrefs.getInt("portraitMainViewPos", getPanelPosition());
        if (position != getPanelPosition())
            setPanelPosition(position);
    }

    /**
     * Any value other than 0 or 1, negative ones included, gets the default mapping, while
     * defaultPanelPosition keeps the raw value that getPanelPosition returns.
     */
    public static void setPanelPosition(int position) {
        defaultPanelPosition = position;

        switch (defaultPanelPosition) {
            case 0:
                bottomGroupId = ViewIds.groupAlpha;
                leftGroupId = ViewIds.groupBeta;
                topGroupId = ViewIds.groupGamma;
                return;
            case 1:
                leftGroupId = ViewIds.groupAlpha;
                bottomGroupId = ViewIds.groupBeta;
                topGroupId = ViewIds.groupGamma;
                return;
            default:
                leftGroupId = ViewIds.groupAlpha;
                topGroupId = ViewIds.groupBeta;
                bottomGroupId = ViewIds.groupGamma;
                return;
        }
    }

    /**
     * Each release is null-safe, so this works whichever slots are filled.
     */
    public void releaseAllViews() {
        releaseLeftView();
        releaseTopView();
        releaseBottomView();
    }

    /**
     * The position argument is passed to showBottomView as the view id of the bottom screen.
     */
    public void applyPanelLayout(int position) {
        boolean modeOne = DeviceSupport.isModeOne();
        boolean modeTwo = DeviceSupport.isModeTwo();

        // modeOne is tested first, so its lists win if both modes report true; the two mode lists
        // hold six pages and the full list eleven.
        if (modeOne) {
            pageIds = new int[] {
                synthesizerMainId, pianoRollId, mixerId,
                    efxSettingsId, masterSettingsId, patternSettingsId
            };
            pageNames = new String[] {
                "synthesizerMain", "pianoRoll", "mixer", "efxSettings",
                    "masterSettings", "patternSettings"
            };
        } else if (modeTwo) {
            pageIds = new int[] {
                trackSequencerId, drumPadsId, mixerId, efxSettingsId,
                    masterSettingsId, patternSettingsId
            };
            pageNames = new String[] {
                "trackSequencer", "drumPads", "mixer", "efxSettings",
                    "masterSettings", "patternSettings"
            };
        } else {
            pageIds = new int[] {
                noteSequencerId, trackSequencerId, drumPadsId,
                    synthesizerMainId, polySequencerId, pianoRollId, mixerId,
                    efxSettingsId, masterSettingsId, patternSelectorId, patternSettingsId
            };
            pageNames = new String[] {
                "noteSequencer", "trackSequencer", "drumPads", "synthesizerMain",
                    "polySequencer", "pianoRoll", "mixer", "efxSettings", "masterSettings",
                    "patternSelector", "patternSettings"
            };
        }
        // Loading the position first ensures the show calls below find groups for the stored
        // layout.
        loadPanelPosition(activity);
        showBottomView(position);

        Prefs.Reader defaultPrefs = Prefs.getDefaultPrefs(activity);
        // The top name defaults to "efxSettings" in either mode and to "polySequencer" otherwise.
        String defaultName = ((modeOne || modeTwo)) ? "efxSettings" : "polySequencer";
        String topPanelName = defaultPrefs.getString("portraitTopLtName", defaultName);
        // The bottom name defaults to "mixer" only when modeTwo is set without modeOne.
        defaultName = (!modeOne && modeTwo) ? "mixer" : "synthesizerMain";
        String bottomPanelName = defaultPrefs.getString("portraitBottomLtName", defaultName);

        // The stored top name fills the left slot and the stored bottom name fills the top slot.
        showLeftPanelById(screenIds.get(topPanelName));
        showTopPanelById(screenIds.get(bottomPanelName));
    }
}
