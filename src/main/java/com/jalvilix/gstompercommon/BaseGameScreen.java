/*
 * Adds game-screen behaviour on top of BaseCommonScreen: it holds the host activity, an optional
 * editor panel and the shared PatternEditor taken from SecondaryPlaybackSession at construction.
 * Callbacks for pause, back, activity results and permission results go to the panel first when
 * one is attached, then to the superclass; release runs the superclass first. checkPreconditions
 * gates user actions through an ordered series of checks, each of which shows its own dialog and
 * stops at the first failure. The layout helpers build margins from BaseCommonScreen spacing
 * values and pass them to BaseScreen.applyMargins.
 */
package com.jalvilix.gstompercommon;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import app.core.SecondaryPlaybackSession;
import app.sequencer2.PatternEditor;
import prefs.PreferenceChecker;
import app.sequencer.EmulatorCore;
import app.touch.BaseScreen;
import app.ui2.IndexLabel;
import app.ui2.ToggleView;

public abstract class BaseGameScreen extends BaseCommonScreen {
    /**
     * Host activity, read by isIdle and isIdleState for its controllers; release sets it to null,
     * so those methods must not run after release.
     */
    protected GprdBaseActivity activity3;
    /**
     * Optional editor panel that receives lifecycle, back and result callbacks ahead of this
     * screen; nothing in this class assigns it.
     */
    protected BaseEditorActivity panel;
    protected PatternEditor state;
    /**
     * Adapter that hands toggle and label arrays to applyPatterns, so a subclass that overrides
     * applyPatterns changes what this binder does.
     */
    LedBinder callback = new LedBinder() {
        @Override
        public void bind(ToggleView[] toggles, IndexLabel label) {
            BaseGameScreen.this.applyPatterns(toggles, label);
        }
    };

    public BaseGameScreen(GprdBaseActivity activity, Integer screenId) {
        super(activity, screenId);
        this.activity3 = activity;
        // The cast throws ClassCastException if the session's secondary window is not a
        // PatternEditor.
        this.state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
    }

    protected static String formatLabel(int value, int low, int high, Resources resources) {
        return PatternEditor.formatValueLabel(value, low, high, resources);
    }

    protected void layoutBottom(View view) {
        BaseScreen.applyMargins(view, 0.0F, BaseCommonScreen.smallSpacing, 0.0F, BaseCommonScreen.baseSpacing + BaseCommonScreen.halfSpacing);
    }

    /**
     * Picks the panel to inspect: the attached panel, else this screen itself if it is a
     * BaseEditorActivity, else none. The result is true only when that panel has an active dialog,
     * which checkPreconditions treats as a lock.
     */
    boolean isPanelReady() {
        BaseEditorActivity gprdPanel;
        if (this.panel != null) {
            gprdPanel = this.panel;
        } else {
            boolean hasPanel = this instanceof BaseEditorActivity;
            if (hasPanel) {
                gprdPanel = (BaseEditorActivity) this;
            } else {
                gprdPanel = null;
            }
        }

        return gprdPanel != null && gprdPanel.activeDialog != null;
    }

    @Override
    public void release() {
        // The panel is released and then cleared, so a second release call skips it.
        super.release();
        if (this.panel != null) {
            this.panel.release();
            this.panel = null;
        }

        this.activity3 = null;
    }

    @Override
    public void pause() {
        super.pause();
        if (this.panel != null) {
            this.panel.pause();
        }

        // The dialog is dismissed on every pause, whether or not a panel is attached.
        this.dismissDialog();
    }

    @Override
    public boolean handleBackPressed() {
        if (super.handleBackPressed()) {
            return true;
        } else {
            // Back counts as handled if the superclass or the panel handles it; failing both, it
            // still counts as handled while a dialog is shown.
            return this.panel != null && this.panel.handleBackPressed() ? true : this.isDialogShown();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.panel != null) {
            this.panel.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.panel != null) {
            this.panel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // The panel's handleBackPressed acts as the test here; when it returns true the panel also
        // gets onBackPressed, otherwise the superclass does.
        if (this.panel != null && this.panel.handleBackPressed()) {
            this.panel.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    boolean canProceed() {
        return this.checkPreconditions(false, false);
    }

    /**
     * Order: blocked preference, active sweep, open panel dialog, then promo requirement.
     * ignoreRestrictions skips the first and last checks, ignoreOpenPanel skips the third, and the
     * sweep check always runs. canProceed passes false for both flags, so all four checks apply.
     */
    boolean checkPreconditions(boolean ignoreRestrictions, boolean ignoreOpenPanel) {
        if (!ignoreRestrictions && PreferenceChecker.isBlocked()) {
            this.showNoNetworkDialog();
            return false;
        } else if (EmulatorCore.isSweepActive()) {
            this.showFeatureLockedDialog();
            return false;
        } else if (!ignoreOpenPanel && this.isPanelReady()) {
            this.showLockedDialog();
            return false;
        } else if (!ignoreRestrictions && this.state.promoRequired) {
            this.showPromoDialog();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean isInteractionLocked() {
        return this.state.interactionLocked;
    }

    /**
     * The tablet controller is consulted in preference to the phone controller; with neither,
     * panels count as not busy and only EmulatorCore activity decides.
     */
    boolean isIdle() {
        boolean isAnyPanelBusy;
        if (this.activity3.tabletController != null) {
            isAnyPanelBusy = this.activity3.tabletController.isAnyPanelBusy();
        } else if (this.activity3.phoneController != null) {
            isAnyPanelBusy = this.activity3.phoneController.isOwnerVisible();
        } else {
            isAnyPanelBusy = false;
        }

        return !EmulatorCore.isAnyActive() && !isAnyPanelBusy;
    }

    boolean isIdleState() {
        boolean isAnyPanelBusy;
        if (this.activity3.tabletController != null) {
            isAnyPanelBusy = this.activity3.tabletController.isAnyPanelBusy();
        } else if (this.activity3.phoneController != null) {
            isAnyPanelBusy = this.activity3.phoneController.isOwnerVisible();
        } else {
            isAnyPanelBusy = false;
        }

        return !EmulatorCore.isAnyActive() && !isAnyPanelBusy;
    }

    protected void applyPatterns(ToggleView[] toggles, IndexLabel label) {
        this.state.bindDataSources(toggles, label);
    }

    protected void layoutDefault(View view) {
        this.layoutWithIndex(view, 0);
    }

    protected void layoutWithIndex(View view, int position) {
        this.layoutWithOffset(view, position, false);
    }

    /**
     * Left margin is half a scaled unit plus offset and right is halfSpacing plus offset. Top is
     * set only for position 0, and bottom gains the offset only for position 2. For example,
     * position 1 without offset gives top 0 and bottom halfSpacing.
     */
    protected void layoutWithOffset(View view, int position, boolean withOffset) {
        float noMargin = 0.0F;
        float offset;
        if (withOffset) {
            offset = BaseCommonScreen.halfSpacing;
        } else {
            offset = 0.0F;
        }

        float top = position == 0 ? BaseCommonScreen.tinyMargin + offset : noMargin;
        float bottom = position == 2 ? BaseCommonScreen.halfSpacing + offset : BaseCommonScreen.halfSpacing;

        BaseScreen.applyMargins(view, BaseScreen.scaleToScreen(0.5F) + offset, top, BaseCommonScreen.halfSpacing + offset, bottom);
    }

    protected void layoutCentered(View view) {
        float left = BaseScreen.scaleToScreen(0.5F);
        float margin = BaseCommonScreen.tinyMargin;
        BaseScreen.applyMargins(view, left, 0.0F, margin, margin);
    }
}
