/*
 * Builds and wires the transport button row for a game screen once its view group is attached.
 * attachViewGroup prepares the progress bar, label boxes and bottom margin, then calls
 * setupButtons. setupButtons styles each button and stores it in a TransportButtons holder;
 * setupListeners then attaches click handlers and hands the holder to the shared PatternEditor
 * through bindPadView. The editor's screen mode picks the layout: modes 0 and 1 configure the full
 * sequencer row with mode-specific labels and backgrounds, while modes 2 to 4 hide that row and
 * show the alternate controls. Most handlers navigate through activity3.notifyControllerLater,
 * choosing the target by play state or by the active sequencer's type.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;

import app.display.AppSettings;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer.Sequencer2;
import app.ui2.TransportButtons;

public abstract class ButtonScreen extends MorphGroupSetup {
    public ButtonScreen(GprdBaseActivity activity, int screenId) {
        super(activity, screenId);
    }

    /**
     * The mixer button is configured in every mode; the other holder fields are filled only for
     * modes 0 and 1, and setupListeners also touches them only in those modes.
     */
    private void setupButtons() {
        final Resources resources = this.getResources();
        TransportButtons buttons = new TransportButtons();
        buttons.firstPaddingButton = (CustomPaddingButton)this.findView(ViewIds.mixerButton);
        // The mixer background layers a two-state skin drawable under a tinted mixer icon.
        buttons.firstPaddingButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), TintDrawables.createStateDrawable(2, "rbutton_cmnland_tmixer.png", false)));
        setupPaddedButton(buttons.firstPaddingButton, resources.getString(StringIds.mixerLabel));
        // The mode is read before updateScreenMode runs; setupListeners reads it again after the
        // update.
        int mode = this.state.getScreenMode();
        this.state.updateScreenMode();
        if (mode == 0 || mode == 1) {
            String prevLabel;
            String fourthLabel;
            String nextLabel;
            // Mode 0 takes the seq label set and mode 1 the alt label set; nothing else in the row
            // differs by mode except the next and third backgrounds.
            if (mode == 0) {
                prevLabel = resources.getString(StringIds.seqPrevLabel);
                fourthLabel = resources.getString(StringIds.seqFourthLabel);
                nextLabel = resources.getString(StringIds.seqNextLabel);
            } else {
                prevLabel = resources.getString(StringIds.altPrevLabel);
                fourthLabel = resources.getString(StringIds.altFourthLabel);
                nextLabel = resources.getString(StringIds.altNextLabel);
            }
            buttons.prevButton = (CustomButton)this.findView(ViewIds.prevButton);
            // The three-state skin uses the on image for both the first and third states.
            buttons.prevButton.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
            buttons.prevButton.setMaxLines(2);
            // Each sequencer button in this row gets the same text box factor and track and border
            // colours from index 2.
            buttons.prevButton.setCustomTextBoxFactor(0.30650663F);
            CustomButton prevButton = buttons.prevButton;
            int color = AppSettings.trackColors[2];
            prevButton.setTextColors(color, AppSettings.borderColors[2], color);
            buttons.prevButton.setText(prevLabel);
            buttons.fourthButton = (CustomButton)this.findView(ViewIds.fourthButton);
            buttons.fourthButton.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
            buttons.fourthButton.setMaxLines(2);
            buttons.fourthButton.setCustomTextBoxFactor(0.30650663F);
            CustomButton fourthButton = buttons.fourthButton;
            color = AppSettings.trackColors[2];
            fourthButton.setTextColors(color, AppSettings.borderColors[2], color);
            buttons.fourthButton.setText(fourthLabel);
            buttons.nextButton = (CustomButton)this.findView(ViewIds.nextButton);
            // In mode 0 the normal and highlight backgrounds are the same drawable. Mode 1 stores
            // a separate lcsel highlight and adds a long-click marker in the screen's marker
            // colour. Both drawables are kept in the holder that bindPadView receives.
            if (mode == 0) {
                buttons.nextBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null);
                buttons.nextHighlightBackground = buttons.nextBackground;
            } else {
                buttons.nextBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
                buttons.nextHighlightBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);
                buttons.nextButton.initLongClickMarker(this.activity3, this.getMarkerColor());
            }

            buttons.nextButton.setBackground(buttons.nextBackground);
            buttons.nextButton.setMaxLines(2);
            buttons.nextButton.setCustomTextBoxFactor(0.30650663F);
            CustomButton nextButton = buttons.nextButton;
            color = AppSettings.trackColors[2];
            nextButton.setTextColors(color, AppSettings.borderColors[2], color);
            buttons.nextButton.setText(nextLabel);
            buttons.thirdButton = (CustomButton)this.findView(ViewIds.thirdButton);
            if (mode == 0) {
                // Both states use the on image, so this button shows the pressed look in either
                // state; mode 1 again adds an lcsel highlight and a long-click marker.
                buttons.thirdBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_on.9.png", false), null);
                buttons.thirdHighlightBackground = buttons.thirdBackground;
            } else {
                buttons.thirdBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_on_lc.9.png", false), null);
                buttons.thirdHighlightBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_on_lc_lcsel.9.png", false), null);
                buttons.thirdButton.initLongClickMarker(this.activity3, this.getMarkerColor());
            }

            buttons.thirdButton.setBackground(buttons.thirdBackground);
            buttons.thirdButton.setMaxLines(2);
            buttons.thirdButton.setCustomTextBoxFactor(0.30650663F);
            CustomButton thirdButton = buttons.thirdButton;
            color = AppSettings.trackColors[2];
            // This button uses the track colour for all three text colours, where its neighbours
            // use the border colour for the second.
            thirdButton.setTextColors(color, color, color);
            buttons.thirdButton.setText(nextLabel);
            buttons.fifthButton = (CustomButton)this.findView(ViewIds.fifthButton);
            buttons.fifthButton.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
            buttons.fifthButton.setMaxLines(2);
            buttons.fifthButton.setCustomTextBoxFactor(0.30650663F);
            CustomButton fifthButton = buttons.fifthButton;
            color = AppSettings.trackColors[2];
            fifthButton.setTextColors(color, AppSettings.borderColors[2], color);
            buttons.fifthButton.setText(resources.getString(StringIds.fifthLabel));

            buttons.secondPaddingButton = (CustomPaddingButton)this.findView(ViewIds.menuButton);
            buttons.secondPaddingButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), TintDrawables.createStateDrawable(2, "rbutton_cmnland_tmenu.png", false)));
            setupPaddedButton(buttons.secondPaddingButton, resources.getString(StringIds.menuLabel));
            buttons.secondPaddingButton.setCustomTextBoxFactor(0.4f);
            // The play-sound button is bound through bindUnlockable rather than findView. Its off,
            // on and pressed drawables are all stored in the holder, and the off drawable is
            // applied first.
            buttons.pressButton = (ReleaseAwareButton)this.bindUnlockable(ViewIds.playSoundButton);
            buttons.drawableOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
            buttons.drawableOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
            buttons.drawablePressed = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
            buttons.pressButton.setBackground(buttons.drawableOff);
            buttons.pressButton.setCustomTextBoxFactor(0.30650663F);
            ReleaseAwareButton pressButton = buttons.pressButton;
            color = AppSettings.trackColors[2];
            pressButton.setTextColors(color, AppSettings.borderColors[2], AppSettings.textColors[2]);
            buttons.pressButton.setText(resources.getString(StringIds.playSoundLabel));
            buttons.firstToggle = (CustomToggleButton)this.findView(ViewIds.soloButton);
            // The solo and mute toggles pass true as the last drawable flag, where the plain
            // buttons pass false.
            buttons.firstToggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_solo.9.png", "rbutton_off.9.png", true), null));
            buttons.firstToggle.setCustomTextBoxFactor(0.30650663F);
            CustomToggleButton soloToggle = buttons.firstToggle;
            color = AppSettings.trackColors[2];
            soloToggle.setTextColors(color, AppSettings.borderColors[2], AppSettings.textColors[2]);
            buttons.firstToggle.setText(resources.getString(StringIds.soloLabel));
            buttons.secondToggle = (CustomToggleButton)this.findView(ViewIds.muteButton);
            buttons.secondToggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_mute.9.png", "rbutton_off.9.png", true), null));
            buttons.secondToggle.setCustomTextBoxFactor(0.30650663F);
            CustomToggleButton muteToggle = buttons.secondToggle;
            color = AppSettings.trackColors[2];
            muteToggle.setTextColors(color, AppSettings.borderColors[2], AppSettings.textColors[2]);
            buttons.secondToggle.setText(resources.getString(StringIds.muteLabel));
        } else if (mode == 2 || mode == 3 || mode == 4) {
            // Modes 2 to 4 swap the standard controls for the alternate row.
            this.findView(ViewIds.sequencerControls).setVisibility(View.GONE);
            this.findView(ViewIds.alternateControls).setVisibility(View.VISIBLE);
        }

        // Listeners are attached in every mode, since the mixer button is set in all of them.
        this.setupListeners(buttons);
    }

    /**
     * The mixer click and long-click handlers are wired in every mode; the sequencer buttons are
     * wired only in modes 0 and 1, matching what setupButtons filled in.
     */
    void setupListeners(TransportButtons buttons) {
        buttons.firstPaddingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GprdBaseActivity activity;
                // Play state 0 or 1 opens the mixer screen and 2 opens screenS; any other value
                // does nothing.
                switch(ButtonScreen.this.state.playState) {
                    case 0:
                    case 1:
                        activity = ButtonScreen.this.activity3;
                        activity.notifyControllerLater(ScreenManager.gprdMixerId);
                        break;
                    case 2:
                        activity = ButtonScreen.this.activity3;
                        activity.notifyControllerLater(ScreenManager.screenS);
                    default:
                }
            }
        });
        buttons.firstPaddingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long click is always reported as consumed, even when no panel exists to show
                // the slot dialog.
                if (ButtonScreen.this.panel != null) {
                    ButtonScreen.this.panel.showSlotDialog();
                }

                return true;
            }
        });
        int mode = this.state.getScreenMode();
        if (mode == 0 || mode == 1) {
            // Each sequencer handler ignores the click when there is no active sequencer. Type 0
            // maps the prev, fourth and next buttons to screens V, W and X; any other type maps
            // them to Y, Z and A.
            buttons.prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Sequencer2 sequencer = ButtonScreen.this.state.getActiveSequencer();
                    if (sequencer != null) {
                        GprdBaseActivity activity;
                        if (sequencer.sequencerType == 0) {
                            activity = ButtonScreen.this.activity3;
                            activity.notifyControllerLater(ScreenManager.screenV);
                        } else {
                            activity = ButtonScreen.this.activity3;
                            activity.notifyControllerLater(ScreenManager.screenY);
                        }

                    }
                }
            });
            buttons.fourthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Sequencer2 sequencer = ButtonScreen.this.state.getActiveSequencer();
                    if (sequencer != null) {
                        GprdBaseActivity activity;
                        if (sequencer.sequencerType == 0) {
                            activity = ButtonScreen.this.activity3;
                            activity.notifyControllerLater(ScreenManager.screenW);
                        } else {
                            activity = ButtonScreen.this.activity3;
                            activity.notifyControllerLater(ScreenManager.screenZ);
                        }

                    }
                }
            });
            buttons.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Sequencer2 sequencer = ButtonScreen.this.state.getActiveSequencer();
                    if (sequencer != null) {
                        GprdBaseActivity activity;
                        if (sequencer.sequencerType == 0) {
                            activity = ButtonScreen.this.activity3;
                            activity.notifyControllerLater(ScreenManager.screenX);
                        } else {
                            activity = ButtonScreen.this.activity3;
                            activity.notifyControllerLater(ScreenManager.screenA);
                        }

                    }
                }
            });
            buttons.fifthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fifth button opens screenU whatever sequencer is active.
                    ButtonScreen.this.activity3.notifyControllerLater(ScreenManager.screenU);
                }
            });
            buttons.secondPaddingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A type 0 sequencer gets the main dialog and any other type gets the third
                    // dialog.
                    Sequencer2 sequencer = ButtonScreen.this.state.getActiveSequencer();
                    if (sequencer != null) {
                        if (sequencer.sequencerType == 0) {
                            ButtonScreen.this.showMainDialog(sequencer);
                        } else {
                            ButtonScreen.this.showThirdDialog(sequencer);
                        }

                    }
                }
            });
        }

        // This runs in every mode, including modes 2 to 4, where only the mixer fields of the
        // holder are set.
        this.state.bindPadView(buttons);
    }

    @Override
    public void release() {
        super.release();
        // state is null when the session held no window at construction, so the clock is cleared
        // only when state is set.
        if (this.state != null) {
            this.state.clearClock();
        }

    }

    @Override
    public void attachViewGroup(ViewGroup group) {
        super.attachViewGroup(group);
        // setupButtons runs last, after the superclass attach, the label boxes and the bottom
        // margin on rootView.
        this.setupProgressBar();
        BaseCommonScreen.setLabelBoxBottom(this.findView(ViewIds.bottomLabelBoxA));
        BaseCommonScreen.setLabelBoxBottom(this.findView(ViewIds.bottomLabelBoxB));
        this.layoutBottom(this.rootView);
        this.setupButtons();
    }
}
