/*
 * Builds and wires one editor screen section: when attachViewGroup runs, it looks up views from
 * the layout, gives them skin backgrounds built through SkinLoader and TintDrawables, attaches
 * click and long-click listeners, and hands the filled holder objects to the shared state through
 * its bind methods. Those holders are the section and counter panels, sixteen step slots, twelve
 * track buttons, the edit panel holder, the mode toggle panel and the style updater. The listeners
 * read the selected track from state at click time and act only when one exists with sequencerType
 * 0. Track buttons are rebuilt whenever refreshTrackButtons runs, either during attach or when
 * RefreshHandler, which holds the panel only weakly, receives a message. release clears the state
 * after the superclass has released.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.ui.ConfirmCallback;
import app.ui2.ButtonStyleUpdater;
import app.ui2.CounterPanel;
import app.ui2.IndexLabel;
import app.ui2.ModeTogglePanel;
import app.ui2.SectionPanel;
import app.ui2.SliderButton;
import app.ui2.ToggleView;
import app.ui2.TooltipValueControl;
import app.dialog.DialogUtils;
import app.display.AppSettings;
import app.display.MainHandler;
import app.display.Prefs;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer2.MidiSetup;
import app.filebrowser.FileBrowserDialog;
import app.sequencer.EmulatorCore;
import app.sequencer.RecentBuffer;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomLinearLayout;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.xypad.XyPad;

import java.lang.ref.WeakReference;

/**
 * Abstract, so a concrete subclass is constructed with an activity and a layout resource. Every
 * view this class looks up by ViewIds is cast and used without a null check, so each one must
 * exist in that layout with the type it is cast to.
 */
public abstract class MixerPanel extends MorphGroupSetup {

    /**
     * Created once in the constructor and handed to the ButtonStyleUpdater in setupMuteSoloPanel.
     * Any message it handles rebuilds the twelve track buttons through refreshTrackButtons,
     * whatever the message content.
     */
    final Handler refreshHandler;

    /**
     * Passed to setupPanelHolder for the pattern row as the last step of attachViewGroup. Each
     * bind call it receives is routed to this class's applyPatterns override, so the per-cell
     * click handlers are installed on every row toggle the holder binds.
     */
    BaseCommonScreen.LedBinder rowUpdateListener = new BaseCommonScreen.LedBinder() {
        @Override
        public void bind(ToggleView[] toggles, IndexLabel label) {
            // Goes through the override further down, which attaches its own click listeners first
            // and then calls super.applyPatterns.
            applyPatterns(toggles, label);
        }
    };

    /**
     * No view is looked up here. All lookups happen in attachViewGroup and the setup methods it
     * calls.
     */
    public MixerPanel(GprdBaseActivity activity, int layoutRes) {
        super(activity, layoutRes);
        // RefreshHandler keeps only a weak reference, so a message still queued on it does not
        // keep this panel reachable once nothing else refers to it.
        refreshHandler = new RefreshHandler(this);
    }

    /**
     * Returns a new control for one track slot each time it is called. refreshTrackButtons calls
     * it twelve times per run, so every refresh creates new controls and calls the drawable
     * builders again for the fourteen skin backgrounds of each slot instead of reusing earlier
     * ones.
     */
    private TooltipValueControl createTrackButton(int buttonId, String labelText, int barId) {
        TooltipValueControl control=new TooltipValueControl(8);
        dropView(findView(buttonId));
        releaseView(findView(barId));
        // The button is looked up again after dropView has been given the first lookup. Only this
        // second lookup is cast, configured and stored on the control.
        CustomButton trackButton=(CustomButton) findView(buttonId);
        // Pressed-state awareness is switched off, as for the other buttons in this class whose
        // backgrounds come from single images chosen in code, such as the polyphony, cycle and
        // voice-mode buttons.
        trackButton.setPressedStateAware(false);
        control.button=trackButton;
        trackButton.setPortrait(true);
        trackButton.setCustomTextBoxFactor(0.3096f);
        trackButton.setText(labelText);
        // Cast to DynamicSolidTwWithToolTip; if barId names a view of another type this throws
        // ClassCastException during the refresh.
        control.valueView=(DynamicSolidTwWithToolTip) findView(barId);
        // The highlight kept for the enabled state is whatever styleSolidTextView returns after
        // styling this bar with argument 0. The disabled background is the label box drawable for
        // index 0.
        control.enabledHighlight=styleSolidTextView(control.valueView, 0);
        control.disabledBackground=BaseCommonScreen.getLabelBoxDrawable(0);
        // The first eight backgrounds each wrap one skin image with no overlay: playsound,
        // disabled, off, on, solo, mute, on-and-solo and on-and-mute.
        control.pressedDefault=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
        control.disabledState=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
        control.plainOff=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
        control.plainOn=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
        control.primaryFlagOff=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
        control.secondaryFlagOff=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
        control.primaryFlagOn=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);
        control.secondaryFlagOn=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null);
        // The six extended backgrounds are state drawables that pair the playsound image with each
        // of the off, on, solo, mute, on-and-solo and on-and-mute images. They are built with the
        // flag false, like every other CustomButton background in this class.
        control.extendedOff=TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
        control.extendedTertiaryOn=TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on.9.png", false), null);
        control.extendedPrimaryOff=TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_solo.9.png", false), null);
        control.extendedSecondaryOff=TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_mute.9.png", false), null);
        control.extendedPrimaryOn=TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_solo.9.png", false), null);
        control.extendedSecondaryOn=TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_mute.9.png", false), null);
        return control;
    }

    /**
     * Builds one of the sixteen step slots from a padded toggle button and its vertical seek bar.
     * Each visual state gets an active drawable and an inactive one, which is the same image with
     * an obmask overlay on top. useSpecialHolder changes only the pressed and selected drawables.
     * setupStepSlots passes a null caption whenever it passes true.
     */
    private SliderButton createStepButton(int buttonId, int sliderId, String labelText, String caption, boolean useSpecialHolder) {
        SliderButton sliderButton=new SliderButton();
        CustomPaddingButton toggleButton=(CustomPaddingButton) findView(buttonId);
        // Text sits at the bottom left, pushed in by the left and bottom padding factors. It uses
        // index 1 of the shared colour arrays, where the sync popup entries use index 0.
        toggleButton.setCustomTextBoxFactor(0.29f);
        toggleButton.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        toggleButton.setBottomPaddingFactor(0.073f);
        toggleButton.setLeftPaddingFactor(0.172f);
        toggleButton.setTextColors(
                AppSettings.trackColors[1],AppSettings.borderColors[1],AppSettings.textColors[1]);
        sliderButton.toggleButton=toggleButton;
        VerticalSeekBar seekBar=(VerticalSeekBar) findView(sliderId);
        sliderButton.seekBar=seekBar;
        // The bar is stored on the slot first and then configured by setupVerticalSeek, the same
        // helper used for every step bar.
        setupVerticalSeek(seekBar);
        sliderButton.defaultText=labelText;
        sliderButton.textPrefix=caption;
        // SkinLoader.useFilterPreset switches only the off and disabled base images. When it is
        // true the generic rbutton_off and rbutton_disabled images are used; otherwise the
        // step-specific ones are. The on, accent, on-and-accent, stepped and noted images are
        // step-specific either way, and the selected drawables below reuse regularStepOff.
        String regularStepOff=SkinLoader.useFilterPreset ? "rbutton_off.9.png" : "rbutton_step_off.9.png";
        String regularStepDisabled=SkinLoader.useFilterPreset ? "rbutton_disabled.9.png" : "rbutton_step_disabled.9.png";
        sliderButton.activeUpDrawable=SkinLoader.getDrawable(regularStepOff);
        // Inactive variants layer a mask on the active image. The up state uses the obmask_off
        // mask, and the on, accent, hold and tap states all use obmask_on.
        sliderButton.inactiveUpDrawable=TintDrawables.createLayered(
                SkinLoader.getDrawable(regularStepOff),
                SkinLoader.getDrawable("rbutton_step_obmask_off.9.png"));
        sliderButton.idleDrawable=SkinLoader.getDrawable(regularStepDisabled);
        sliderButton.activeOnDrawable=SkinLoader.getDrawable("rbutton_step_on.9.png");
        sliderButton.inactiveOnDrawable=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_step_on.9.png"),
                SkinLoader.getDrawable("rbutton_step_obmask_on.9.png"));
        sliderButton.activeOffDrawable=SkinLoader.getDrawable("rbutton_step_acc.9.png");
        sliderButton.inactiveOffDrawable=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_step_acc.9.png"),
                SkinLoader.getDrawable("rbutton_step_obmask_on.9.png"));
        sliderButton.activeHoldDrawable=SkinLoader.getDrawable("rbutton_step_on_and_acc.9.png");
        sliderButton.inactiveHoldDrawable=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_step_on_and_acc.9.png"),
                SkinLoader.getDrawable("rbutton_step_obmask_on.9.png"));
        // Unlike the other active drawables, which are plain images, the active tap drawable is
        // wrapped in createLayered with no overlay.
        sliderButton.activeTapDrawable=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_step_steped.9.png"),
                null);
        sliderButton.inactiveTapDrawable=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_step_steped.9.png"),
                SkinLoader.getDrawable("rbutton_step_obmask_on.9.png"));
        // half-tone steps get an extra mask overlay
        if (useSpecialHolder) {
            // Both halftone overlays come from createFilteredDrawable with the same first argument
            // and mask file. They differ only in the last argument, 0 for pressed and 3 for
            // selected, and the numbers are passed as they stand.
            sliderButton.pressedDrawable=TintDrawables.createLayered(
                    SkinLoader.getDrawable("rbutton_step_noteed.9.png"),
                    TintDrawables.createFilteredDrawable(
                            1,
                            "rbutton_step_halftone_mask.9.png",
                            0));
            sliderButton.selectedDrawable=TintDrawables.createLayered(
                    SkinLoader.getDrawable(regularStepOff),
                    TintDrawables.createFilteredDrawable(
                            1,
                            "rbutton_step_halftone_mask.9.png",
                            3));
        } else {
            // Without the halftone mask both drawables are still wrapped by createLayered, with a
            // null overlay, so the two fields are filled by the same builder in both branches.
            sliderButton.pressedDrawable=TintDrawables.createLayered(
                    SkinLoader.getDrawable("rbutton_step_noteed.9.png"),
                    null);
            sliderButton.selectedDrawable=TintDrawables.createLayered(
                    SkinLoader.getDrawable(regularStepOff),
                    null);
        }
        // Runs last, after every text and drawable field above has been assigned.
        sliderButton.refresh();
        return sliderButton;
    }

    /**
     * Collects the lower section's panels, the counter with its two step buttons, and five mode
     * toggles plus the top toggle into a SectionPanel and a CounterPanel. Mode two, mode one and
     * the top toggle each get a long-click marker and keep an off and an on background on the
     * section panel; only the off one is applied now. Mode three, four and five get a single fixed
     * state drawable instead.
     */
    private void setupLowerControls() {
        Resources res=getResources();
        SectionPanel sectionPanel=new SectionPanel();
        CounterPanel counterPanel=new CounterPanel();
        CustomLinearLayout section=(CustomLinearLayout) findView(ViewIds.normalPanel);
        sectionPanel.normalPanel=section;
        // The normal panel's marker call takes a third argument, 0, which the toggle markers below
        // leave out.
        section.initLongClickMarker(activity3, getMarkerColor(), 0);
        sectionPanel.specialPanel=(LinearLayout) findView(ViewIds.specialPanel);
        sectionPanel.topSection=(LinearLayout) findView(ViewIds.topSection);
        sectionPanel.weightedSection=(LinearLayout) findView(ViewIds.weightedSection);
        // The two weights are stored on the section panel as given; nothing in this method applies
        // them to the weighted section.
        sectionPanel.normalWeight=60.1f;
        sectionPanel.specialWeight=101.8f;
        CustomButton buttonInc=(CustomButton) findView(ViewIds.counterIncButton);
        counterPanel.incButton=buttonInc;
        // The increment and decrement buttons share the same on/off lc base and differ only in the
        // left or right arrow overlay. As plain buttons they build it with flag false, while every
        // toggle in this class passes true.
        buttonInc.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tleft.png", false)));
        CustomButton buttonDec=(CustomButton) findView(ViewIds.counterDecButton);
        counterPanel.decButton=buttonDec;
        buttonDec.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tright.png", false)));
        counterPanel.counterText=(DynamicTextView) findView(ViewIds.counterText);
        View counterFrame=findView(ViewIds.counterFrame);
        // The counter frame and its text get the screen-button background with argument 1; the
        // swap frame in setupMainPanel uses 3.
        BaseCommonScreen.setScreenButtonBackground(counterFrame, counterPanel.counterText, 1);
        CustomToggleButton toggleMode2=(CustomToggleButton) findView(ViewIds.modeTwoToggle);
        sectionPanel.modeTwoToggle=toggleMode2;
        toggleMode2.initLongClickMarker(activity3, getMarkerColor());
        sectionPanel.modeTwoOffBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
                null);
        sectionPanel.modeTwoOnBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true),
                null);
        // Only the off background is applied here; the on background is just stored on the section
        // panel.
        toggleMode2.setBackground(sectionPanel.modeTwoOffBackground);
        toggleMode2.setText(res.getString(StringIds.modeTwoText));
        CustomToggleButton toggleMode3=(CustomToggleButton) findView(ViewIds.modeThreeToggle);
        sectionPanel.modeThreeToggle=toggleMode3;
        // Mode three has no stored alternative background and no marker. Its long click is set in
        // setupRepeatLongClick instead.
        toggleMode3.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
                null));
        toggleMode3.setText(res.getString(StringIds.modeThreeText));
        CustomToggleButton toggleMode1=(CustomToggleButton) findView(ViewIds.modeOneToggle);
        sectionPanel.modeOneToggle=toggleMode1;
        toggleMode1.initLongClickMarker(activity3, getMarkerColor());
        sectionPanel.modeOneOffBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
                null);
        sectionPanel.modeOneOnBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true),
                null);
        toggleMode1.setBackground(sectionPanel.modeOneOffBackground);
        // Mode one, four, five and the top toggle allow two lines of text; mode two and three keep
        // the default.
        toggleMode1.setMaxLines(2);
        toggleMode1.setText(res.getString(StringIds.modeOneText));
        CustomToggleButton toggleMode4=(CustomToggleButton) findView(ViewIds.modeFourToggle);
        sectionPanel.modeFourToggle=toggleMode4;
        // Mode four and five use the plain on/off images rather than the lc ones used by the other
        // section toggles.
        toggleMode4.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        toggleMode4.setMaxLines(2);
        toggleMode4.setText(res.getString(StringIds.modeFourText));
        CustomToggleButton toggleMode5=(CustomToggleButton) findView(ViewIds.modeFiveToggle);
        sectionPanel.modeFiveToggle=toggleMode5;
        toggleMode5.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        toggleMode5.setMaxLines(2);
        toggleMode5.setText(res.getString(StringIds.modeFiveText));
        CustomToggleButton topModeToggle=(CustomToggleButton) findView(ViewIds.topModeToggle);
        sectionPanel.topToggle=topModeToggle;
        topModeToggle.initLongClickMarker(activity3, getMarkerColor());
        sectionPanel.topOffBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
                null);
        sectionPanel.topOnBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true),
                null);
        topModeToggle.setBackground(sectionPanel.topOffBackground);
        topModeToggle.setMaxLines(2);
        topModeToggle.setText(res.getString(StringIds.topModeText));
        // Must stay after the assignments above: it reads sectionPanel.modeThreeToggle to attach
        // the long click and then hands both panels to state.
        setupRepeatLongClick(sectionPanel, counterPanel);
    }

    /**
     * Wraps the sample view in a panel holder created with the true option and the same state
     * object, then binds that holder to state as its edit panel.
     */
    private void setupSampleView() {
        state.bindEditPanel(createPanelHolderWithOptions(findView(ViewIds.sampleView), true, state));
    }

    /**
     * Fills a ModeTogglePanel with the seek bars, value labels, toggles and buttons of the main
     * editing area, along with the many backgrounds and texts they switch between. It then binds
     * the panel to state as the last step, so state receives a fully filled panel. Click handlers
     * here read the selected track when clicked and do nothing unless it exists with sequencerType
     * 0. Inside the listeners the name panel means this local ModeTogglePanel; the inherited
     * editor field is reached as MixerPanel.this.panel.
     */
    private void setupMainPanel() {
        Resources res=getResources();
        ModeTogglePanel panel=new ModeTogglePanel(23);
        VerticalSeekBar seekOne=(VerticalSeekBar) findView(ViewIds.mainSeekBar);
        panel.mainSeekBar=seekOne;
        DynamicTextView labelOne=(DynamicTextView) findView(ViewIds.mainValueText);
        panel.mainValueText=labelOne;
        panel.mainLabel=res.getString(StringIds.mainLabel);
        // The alternative main label reuses the mode two string from the lower section.
        panel.mainAltLabel=res.getString(StringIds.modeTwoText);
        VerticalSeekBar seekTwo=(VerticalSeekBar) findView(ViewIds.seekBarTwo);
        panel.seekBarTwo=seekTwo;
        DynamicTextView labelTwo=(DynamicTextView) findView(ViewIds.valueTextTwo);
        panel.valueTextTwo=labelTwo;
        VerticalSeekBar seekThree=(VerticalSeekBar) findView(ViewIds.seekBarThree);
        panel.seekBarThree=seekThree;
        DynamicTextView labelThree=(DynamicTextView) findView(ViewIds.valueTextThree);
        panel.valueTextThree=labelThree;
        VerticalSeekBar seekFour=(VerticalSeekBar) findView(ViewIds.seekBarFour);
        panel.seekBarFour=seekFour;
        DynamicTextView labelFour=(DynamicTextView) findView(ViewIds.valueTextFour);
        panel.valueTextFour=labelFour;
        CustomToggleButton togglePan=(CustomToggleButton) findView(ViewIds.panToggle);
        panel.panToggle=togglePan;
        // The pan toggle shows the split-arrow icon over the small on/off base. Its text box is
        // widened by factor 0.83, like the bank and tone toggles.
        togglePan.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", true),
                TintDrawables.createDefaultStateDrawable("rbutton_smallwide_tarrowsplit.png", true)));
        togglePan.setCustomTextBoxFactor(0.83f);
        VerticalSeekBar seekFive=(VerticalSeekBar) findView(ViewIds.seekBarFive);
        panel.seekBarFive=seekFive;
        DynamicTextView labelFive=(DynamicTextView) findView(ViewIds.valueTextFive);
        panel.valueTextFive=labelFive;
        VerticalSeekBar seekGain=(VerticalSeekBar) findView(ViewIds.gainSeekBar);
        panel.gainSeekBar=seekGain;
        DynamicTextView labelGain=(DynamicTextView) findView(ViewIds.gainValueText);
        panel.gainValueText=labelGain;
        View bankFrame=findView(ViewIds.bankFrame);
        panel.bankFrame=bankFrame;
        View bankText=findView(ViewIds.bankText);
        panel.bankText=bankText;
        CustomToggleButton bankToggle=(CustomToggleButton) findView(ViewIds.bankToggle);
        panel.bankToggle=bankToggle;
        // The bank toggle gets the small on/off base with no icon overlay. The bank frame and bank
        // text above are stored as plain views without further setup.
        bankToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", true)
                , null));
        bankToggle.setCustomTextBoxFactor(0.83f);
        bankToggle.setText(res.getString(StringIds.bankText));
        // The left and right swap buttons call requestFirstSwap with the selected track's
        // selectedIndex and a second argument of 0 for the left button and 1 for the right.
        CustomButton leftButton=(CustomButton) findView(ViewIds.swapLeftButton);
        leftButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createDefaultStateDrawable("rbutton_wide_tleft.png", false)));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected track is read at click time, not captured during setup, so the
                // buttons follow whatever track is selected when tapped.
                Sequencer2 sequencer=state.getSelectedTrack();
                if (sequencer!=null&&(sequencer.sequencerType==0)) {
                    int trackIdx=sequencer.selectedIndex;
                    requestFirstSwap(trackIdx, 0);
                }
            }
        });
        CustomButton rightButton=(CustomButton) findView(ViewIds.swapRightButton);
        rightButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createDefaultStateDrawable("rbutton_wide_tright.png", false)));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sequencer2 sequencer=state.getSelectedTrack();
                if (sequencer!=null&&(sequencer.sequencerType==0)) {
                    int trackIdx=sequencer.selectedIndex;
                    requestFirstSwap(trackIdx, 1);
                }
            }
        });
        // The dialog button and the swap frame both open the same tab of the main dialog for the
        // selected type 0 track.
        CustomButton dialogButton=(CustomButton) findView(ViewIds.mainDialogButton);
        dialogButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                null));
        dialogButton.setText(res.getString(StringIds.mainDialogText));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sequencer2 sequencer=state.getSelectedTrack();
                if (sequencer!=null&&(sequencer.sequencerType==0)) {
                    showMainDialogTab(sequencer, getResources().getString(StringIds.mainDialogTab));
                }
            }
        });
        CustomToggleButton sampleLockToggle=(CustomToggleButton) findView(ViewIds.sampleLockToggle);
        panel.sampleLockToggle=sampleLockToggle;
        sampleLockToggle.initLongClickMarker(activity3, getMarkerColor());
        panel.sampleLockSelectedBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true),
                null);
        panel.sampleLockBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
                null);
        // Syncs the panel with the current static auto-preview flag before any listener can change
        // it. The long click below changes the flag and calls this again.
        panel.updateAutoPreview(FileBrowserDialog.autoPreview);
        sampleLockToggle.setMaxLines(2);
        sampleLockToggle.setText(res.getString(StringIds.sampleLockText));
        // The lock toggle starts from the static EditorActivityBase.sampleFlag, not from the
        // selected track.
        sampleLockToggle.setChecked(EditorActivityBase.sampleFlag);
        sampleLockToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android toggles a CompoundButton before its click listener runs, so this is the
                // state after the tap: true means the lock has just been turned on.
                final boolean lockEnabled=((CompoundButton)v).isChecked();
                Sequencer2 sequencer=state.getSelectedTrack();
                if (sequencer!=null&&(sequencer.sequencerType==0)) {
                    final int trackIdx=sequencer.selectedIndex;
                    // Asks for confirmation only when turning the lock on while the preference
                    // showLockSampleFolderConfirm is true, which it is when unset; the same key is
                    // passed to the dialog helper. Turning the lock off, or turning it on with the
                    // preference false, goes straight to updateSampleName. Example: with the
                    // preference unset and selectedIndex 5, checking the toggle opens the dialog;
                    // confirming calls updateSampleName(5, true), and cancelling unchecks the
                    // toggle again.
                    if (Prefs.getDefaultPrefs(activity3).getBoolean("showLockSampleFolderConfirm", true)&&lockEnabled) {
                        DialogUtils.showConfirmDialogWithCancel(activity3,
                                res.getString(StringIds.lockSampleFolderTitle),
                                res.getString(StringIds.lockSampleFolderMessage),
                                "showLockSampleFolderConfirm",
                                new ConfirmCallback()
                                {
                                    // trackIdx and lockEnabled were captured when the toggle was
                                    // tapped, so a track change while the dialog is open does not
                                    // redirect the update.
                                    @Override
                                    public void onConfirm()
                                    {
                                        // The editor panel is read again when the dialog is
                                        // confirmed and skipped if it is null by then.
                                        BaseEditorActivity instance=MixerPanel.this.panel;
                                        if (instance!=null) {
                                            instance.updateSampleName(trackIdx, lockEnabled);
                                        }
                                    }
                                },
                                new ConfirmCallback()
                                {
                                    // This path exists only when lockEnabled was true, so
                                    // unchecking undoes the tap and the sample name is left as it
                                    // was.
                                    @Override
                                    public void onConfirm()
                                    {
                                        panel.sampleLockToggle.setChecked(false);
                                    }
                                }
                        );
                    } else {
                        // Without a dialog, the editor field gets the same null check as the
                        // confirm path before the sample name is updated.
                        BaseEditorActivity instance=MixerPanel.this.panel;
                        if (instance!=null) {
                            instance.updateSampleName(trackIdx, lockEnabled);
                        }
                    }
                }
            }
        });
        // A long press flips the file browser's auto-preview flag instead of the lock. Returning
        // true consumes the press, so Android does not also deliver a click and the checked state
        // stays as it was.
        sampleLockToggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FileBrowserDialog.toggleAutoPreview(activity3);
                panel.updateAutoPreview(FileBrowserDialog.autoPreview);
                // The tooltip text is built from the flag after toggleAutoPreview has run, so it
                // reports the new setting.
                panel.sampleLockToggle.setToolTipMessage("Auto Preview: " + (FileBrowserDialog.autoPreview?"ON":"OFF"));
                return true;
            }
        });
        // Captions and detail texts get the dim colour. The detail and extra detail views are also
        // stored on the panel inside the same calls.
        BaseCommonScreen.setDimTextColor((DynamicTextView) findView(ViewIds.swapCaption));
        DynamicTextView swapLabel=(DynamicTextView) findView(ViewIds.swapLabel);
        panel.swapLabel=swapLabel;
        View swapFrame=findView(ViewIds.swapFrame);
        panel.swapFrame=swapFrame;
        BaseCommonScreen.setScreenButtonBackground(swapFrame, swapLabel, 3);
        BaseCommonScreen.setDimTextColor((DynamicTextView) findView(ViewIds.detailCaption));
        BaseCommonScreen.setDimTextColor(panel.detailView=(DynamicTextView) findView(ViewIds.detailText));
        BaseCommonScreen.setDimTextColor((DynamicTextView) findView(ViewIds.extraDetailCaption));
        BaseCommonScreen.setDimTextColor(panel.extraDetailText=(DynamicTextView) findView(ViewIds.extraDetailText));
        // The swap frame is made clickable so the whole frame opens the main dialog tab, like the
        // dialog button.
        panel.swapFrame.setClickable(true);
        panel.swapFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sequencer2 sequencer=state.getSelectedTrack();
                if (sequencer!=null&&(sequencer.sequencerType==0)) {
                    showMainDialogTab(sequencer, getResources().getString(StringIds.mainDialogTab));
                }
            }
        });
        CustomToggleButton invertToggle=(CustomToggleButton) findView(ViewIds.invertToggle);
        panel.invertToggle=invertToggle;
        invertToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        invertToggle.setText(res.getString(StringIds.invertText));
        invertToggle.setTextScaleX(0.9f);
        VerticalSeekBar voiceFilterSeek=(VerticalSeekBar) findView(ViewIds.voiceFilterSeekBar);
        panel.voiceFilterSeekBar=voiceFilterSeek;
        DynamicTextView voiceFilterLabel=(DynamicTextView) findView(ViewIds.voiceFilterText);
        panel.voiceFilterText=voiceFilterLabel;
        // The filter type toggles: low-pass, band-pass and high-pass at 12 dB, then the alt row's
        // low-pass at 24 dB, notch and high-pass at 24 dB.
        int[] filterIds={ViewIds.lowToggle, ViewIds.midToggle, ViewIds.highToggle,
                ViewIds.lowAltToggle, ViewIds.midAltToggle, ViewIds.highAltToggle};
        int[] filterTexts={StringIds.filterLp12Text, StringIds.filterBp12Text, StringIds.filterHp12Text,
                StringIds.filterLp24Text, StringIds.filterNotchText, StringIds.filterHp24Text};
        // Both arrays are indexed together by the loop, which runs over filterIds, so filterTexts
        // needs an entry at every index of filterIds, in the same order.
        CustomToggleButton[] filterToggles=new CustomToggleButton[filterIds.length];
        for (int i=0; i<filterIds.length; i++) {
            filterToggles[i]=(CustomToggleButton) findView(filterIds[i]);
            filterToggles[i].setBackground(TintDrawables.createLayered(
                    SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                    null));
            filterToggles[i].setText(res.getString(filterTexts[i]));
        }
        // Indices 0 to 2 fill the first-row filter fields and 3 to 5 the alt-row fields, so the
        // array order above decides which toggle lands in which field.
        panel.lowToggle=filterToggles[0];
        panel.midToggle=filterToggles[1];
        panel.highToggle=filterToggles[2];
        panel.lowAltToggle=filterToggles[3];
        panel.midAltToggle=filterToggles[4];
        panel.highAltToggle=filterToggles[5];
        VerticalSeekBar voiceAmountSeek=(VerticalSeekBar) findView(ViewIds.voiceAmountSeekBar);
        panel.voiceAmountSeekBar=voiceAmountSeek;
        DynamicTextView voiceAmountLabel=(DynamicTextView) findView(ViewIds.voiceAmountText);
        panel.voiceAmountText=voiceAmountLabel;
        // The thump, saw and gap toggles each get the same on/off state drawable recipe through a
        // separate call.
        CustomToggleButton voiceThumpToggle=(CustomToggleButton) findView(ViewIds.voiceThumpToggle);
        panel.voiceThumpToggle=voiceThumpToggle;
        voiceThumpToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        voiceThumpToggle.setText(res.getString(StringIds.thumpText));
        CustomToggleButton voiceSawToggle=(CustomToggleButton) findView(ViewIds.voiceSawToggle);
        panel.voiceSawToggle=voiceSawToggle;
        voiceSawToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        voiceSawToggle.setText(res.getString(StringIds.sawText));
        CustomToggleButton voiceGapToggle=(CustomToggleButton) findView(ViewIds.voiceGapToggle);
        panel.voiceGapToggle=voiceGapToggle;
        voiceGapToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        voiceGapToggle.setText(res.getString(StringIds.gapText));
        VerticalSeekBar voicePadSeek=(VerticalSeekBar) findView(ViewIds.voicePadSeekBar);
        panel.voicePadSeekBar=voicePadSeek;
        DynamicTextView voicePadLabel=(DynamicTextView) findView(ViewIds.voicePadText);
        panel.voicePadText=voicePadLabel;
        // The pitch, tail and rate toggles below are labelled with the same three strings as the
        // thump, saw and gap toggles, in that order.
        CustomToggleButton voicePitchToggle=(CustomToggleButton) findView(ViewIds.voicePitchToggle);
        panel.voicePitchToggle=voicePitchToggle;
        voicePitchToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        voicePitchToggle.setText(res.getString(StringIds.thumpText));
        CustomToggleButton voiceTailToggle=(CustomToggleButton) findView(ViewIds.voiceTailToggle);
        panel.voiceTailToggle=voiceTailToggle;
        voiceTailToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        voiceTailToggle.setText(res.getString(StringIds.sawText));
        CustomToggleButton voiceRateToggle=(CustomToggleButton) findView(ViewIds.voiceRateToggle);
        panel.voiceRateToggle=voiceRateToggle;
        voiceRateToggle.setBackground(TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                        null));
        voiceRateToggle.setText(res.getString(StringIds.gapText));
        // No background is set on the bypass button here. The linear and exponential envelope
        // backgrounds are only stored on the panel.
        CustomButton modBypassButton=(CustomButton) findView(ViewIds.modBypassButton);
        panel.modBypassButton=modBypassButton;
        panel.envelopeLinearBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createDefaultStateDrawable("rbutton_mainland_tenvlin.png", false));
        panel.envelopeExponentialBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                TintDrawables.createDefaultStateDrawable("rbutton_mainland_tenvexp.png", false));
        // The pan invert toggle repeats the invert toggle's text and its 0.9 horizontal text
        // scale.
        CustomToggleButton panInvertToggle=(CustomToggleButton) findView(ViewIds.panInvertToggle);
        panel.panInvertToggle=panInvertToggle;
        panInvertToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        panInvertToggle.setText(res.getString(StringIds.invertText));
        panInvertToggle.setTextScaleX(0.9f);
        // The LFO rate toggle follows the marker pattern of the lower section toggles: a plain and
        // a selected background are stored, and the plain one is applied now.
        CustomToggleButton lfoRateToggle=(CustomToggleButton) findView(ViewIds.lfoRateToggle);
        panel.lfoRateToggle=lfoRateToggle;
        lfoRateToggle.initLongClickMarker(activity3, getMarkerColor());
        panel.lfoRateBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
                null);
        panel.lfoRateSelectedBackground=TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true),
                null);
        lfoRateToggle.setBackground(panel.lfoRateBackground);
        lfoRateToggle.setText(res.getString(StringIds.lfoRateText));
        // The wave button gets seven wave icons, each over both the lc base and the selected
        // lc_lcsel base, for fourteen stored backgrounds in all.
        CustomButton lfoWaveButton=(CustomButton) findView(ViewIds.lfoWaveButton);
        panel.lfoWaveButton=lfoWaveButton;
        lfoWaveButton.initLongClickMarker(activity3, getMarkerColor());
        panel.triangleBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_ttriangle.png", false));
        panel.sawBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_tsaw.png", false));
        panel.pulseBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_tpulse.png", false));
        panel.randomBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_trandom.png", false));
        panel.randomSmoothBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_trandomsmooth.png", false));
        panel.triplePeakBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_ttriplepeak.png", false));
        panel.sineBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_tsine.png", false));
        panel.triangleSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_ttriangle.png", false));
        panel.sawSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_tsaw.png", false));
        panel.pulseSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_tpulse.png", false));
        panel.randomSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_trandom.png", false));
        panel.randomSmoothSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_trandomsmooth.png", false));
        panel.triplePeakSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_ttriplepeak.png", false));
        panel.sineSelectedBackground=TintDrawables.createLayered
                (SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
                        TintDrawables.createDefaultStateDrawable("rbutton_mainland_tsine.png", false));
        // Starts on the plain triangle background; the other thirteen stay only on the panel.
        lfoWaveButton.setBackground(panel.triangleBackground);
        // The polyphony button keeps four single-image backgrounds, off and on each in plain and
        // selected form, plus eight texts. The text for one comes from its own string, and two
        // through eight come from one format string; for example, polyphonyFourText is the count
        // format filled with 4.
        CustomButton polyphonyButton=(CustomButton) findView(ViewIds.polyphonyButton);
        panel.polyphonyButton=polyphonyButton;
        polyphonyButton.setPressedStateAware(false);
        polyphonyButton.initLongClickMarker(activity3, getMarkerColor());
        panel.polyphonyOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
        panel.polyphonyOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);
        panel.polyphonyOffSelectedBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off_lc_lcsel.9.png"), null);
        panel.polyphonyOnSelectedBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on_lc_lcsel.9.png"), null);
        panel.polyphonyOneText=res.getString(StringIds.polyphonyOneText);
        panel.polyphonyTwoText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(2));
        panel.polyphonyThreeText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(3));
        panel.polyphonyFourText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(4));
        panel.polyphonyFiveText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(5));
        panel.polyphonySixText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(6));
        panel.polyphonySevenText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(7));
        panel.polyphonyEightText=res.getString(StringIds.polyphonyCountFormat, Integer.valueOf(8));
        // The pad and pad label containers are stored as plain views without further setup.
        panel.padContainer=findView(ViewIds.padContainer);
        panel.padLabelContainer=findView(ViewIds.padLabelContainer);
        CustomToggleButton toneToggle=(CustomToggleButton) findView(ViewIds.toneToggle);
        panel.toneToggle=toneToggle;
        toneToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", true),
                null));
        toneToggle.setCustomTextBoxFactor(0.83f);
        toneToggle.setText(res.getString(StringIds.toneText));
        // The XY pad is only stored here; its mode is set by setupXyPadMode in attachViewGroup
        // before this method runs.
        XyPad xyPad=(XyPad) findView(ViewIds.xyPad);
        panel.xyPad=xyPad;
        VerticalSeekBar toneSeek=(VerticalSeekBar) findView(ViewIds.toneSeekBar);
        panel.toneSeekBar=toneSeek;
        DynamicTextView toneLabel=(DynamicTextView) findView(ViewIds.toneValueText);
        panel.toneValueText=toneLabel;
        VerticalSeekBar durationSeek=(VerticalSeekBar) findView(ViewIds.durationSeekBar);
        panel.durationSeekBar=durationSeek;
        DynamicTextView durationLabel=(DynamicTextView) findView(ViewIds.durationValueText);
        panel.durationValueText=durationLabel;
        panel.toneCaption=res.getString(StringIds.toneCaption);
        panel.durationCaption=res.getString(StringIds.durationCaption);
        panel.modeCaptionOne=res.getString(StringIds.modeCaptionOne);
        panel.modeCaptionTwo=res.getString(StringIds.modeCaptionTwo);
        panel.modeCaptionThree=res.getString(StringIds.modeCaptionThree);
        // Eight voice buttons follow, each with pressed-state awareness off and a fixed text.
        // Their off and on backgrounds are stored on the panel below, and none is applied here.
        CustomButton maxVoicesButton=(CustomButton) findView(ViewIds.maxVoicesButton);
        panel.maxVoicesButton=maxVoicesButton;
        maxVoicesButton.setPressedStateAware(false);
        maxVoicesButton.setText(res.getString(StringIds.maxVoicesText));
        CustomButton hybridVoicesButton=(CustomButton) findView(ViewIds.hybridVoicesButton);
        panel.hybridVoicesButton=hybridVoicesButton;
        hybridVoicesButton.setPressedStateAware(false);
        hybridVoicesButton.setText(res.getString(StringIds.hybridVoicesText));
        CustomButton stopVelocityButton=(CustomButton) findView(ViewIds.stopVelocityButton);
        panel.stopVelocityButton=stopVelocityButton;
        stopVelocityButton.setPressedStateAware(false);
        stopVelocityButton.setText(res.getString(StringIds.stopVelocityText));
        CustomButton stopNoteButton=(CustomButton) findView(ViewIds.stopNoteButton);
        panel.stopNoteButton=stopNoteButton;
        stopNoteButton.setPressedStateAware(false);
        stopNoteButton.setText(res.getString(StringIds.stopNoteText));
        CustomButton monoSharpButton=(CustomButton) findView(ViewIds.monoSharpButton);
        panel.monoSharpButton=monoSharpButton;
        monoSharpButton.setPressedStateAware(false);
        monoSharpButton.setText(res.getString(StringIds.monoSharpText));
        CustomButton stopGhostButton=(CustomButton) findView(ViewIds.stopGhostButton);
        panel.stopGhostButton=stopGhostButton;
        stopGhostButton.setPressedStateAware(false);
        stopGhostButton.setText(res.getString(StringIds.stopGhostText));
        CustomButton stopTrackButton=(CustomButton) findView(ViewIds.stopTrackButton);
        panel.stopTrackButton=stopTrackButton;
        stopTrackButton.setPressedStateAware(false);
        stopTrackButton.setText(res.getString(StringIds.stopTrackText));
        CustomButton stopAllButton=(CustomButton) findView(ViewIds.stopAllButton);
        panel.stopAllButton=stopAllButton;
        stopAllButton.setPressedStateAware(false);
        stopAllButton.setText(res.getString(StringIds.stopAllText));
        // Off backgrounds for the eight buttons above, in the same order, each from its own
        // createLayered call. The on set follows in that order too.
        panel.maxVoicesOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.hybridVoicesOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.stopVelocityOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.stopNoteOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.monoSharpOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.stopGhostOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.stopTrackOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.stopAllOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off.9.png"), null);
        panel.maxVoicesOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.hybridVoicesOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.stopVelocityOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.stopNoteOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.monoSharpOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.stopGhostOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.stopTrackOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        panel.stopAllOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"), null);
        CustomToggleButton autoPanToggle=(CustomToggleButton) findView(ViewIds.autoPanToggle);
        panel.autoPanToggle=autoPanToggle;
        autoPanToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        autoPanToggle.setText(res.getString(StringIds.autoPanText));
        CustomToggleButton retoneToggle=(CustomToggleButton) findView(ViewIds.retoneToggle);
        panel.retoneToggle=retoneToggle;
        retoneToggle.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
                null));
        retoneToggle.setText(res.getString(StringIds.retoneText));
        // The cycle button mirrors the polyphony button, with four single-image backgrounds for
        // off, on and their selected forms. It also gets three texts and a slightly narrowed 0.95
        // text scale.
        CustomButton cycleButton=(CustomButton) findView(ViewIds.cycleButton);
        panel.cycleButton=cycleButton;
        cycleButton.setPressedStateAware(false);
        cycleButton.initLongClickMarker(activity3, getMarkerColor());
        panel.cycleOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
        panel.cycleOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);
        panel.cycleOffSelectedBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_off_lc_lcsel.9.png"), null);
        panel.cycleOnSelectedBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on_lc_lcsel.9.png"), null);
        panel.cycleFirstText=res.getString(StringIds.cycleFirstText);
        panel.cycleSecondText=res.getString(StringIds.cycleSecondText);
        panel.cycleThirdText=res.getString(StringIds.cycleThirdText);
        panel.cycleButton.setTextScaleX(0.95f);
        // Binding last hands state the panel after every field above is filled.
        state.bindModePanel(panel);
    }

    /**
     * Builds the ButtonStyleUpdater for the mute/solo button and the select button. The mute/solo
     * button gets no background here; its two pairs of backgrounds and the matching texts are
     * stored on the updater, while the select button gets a fixed state drawable. The updater also
     * receives refreshHandler, whose messages rebuild the track buttons, and setupSelectButton
     * wires the click and binds the updater.
     */
    private void setupMuteSoloPanel() {
        Resources res=getResources();
        ButtonStyleUpdater updater=new ButtonStyleUpdater();
        CustomButton flexButton=(CustomButton) findView(ViewIds.muteSoloButton);
        updater.primaryButton=flexButton;
        flexButton.setPressedStateAware(false);
        flexButton.setPortrait(true);
        updater.primaryOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_mute.9.png"),
                null);
        updater.primaryOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_solo.9.png"),
                null);
        updater.secondaryOnBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_on.9.png"),
                null);
        updater.secondaryOffBackground=TintDrawables.createLayered(
                SkinLoader.getDrawable("rbutton_playsound.9.png"),
                null);
        updater.primaryOnText=res.getString(StringIds.muteSoloPrimaryOnText);
        updater.primaryOffText=res.getString(StringIds.muteSoloPrimaryOffText);
        updater.secondaryOnText=res.getString(StringIds.muteSoloSecondaryOnText);
        updater.secondaryOffText=res.getString(StringIds.muteSoloSecondaryOffText);
        updater.secondaryText=res.getString(StringIds.muteSoloSecondaryText);
        CustomButton selectButton=(CustomButton) findView(ViewIds.selectButton);
        updater.secondaryButton=selectButton;
        selectButton.setBackground(TintDrawables.createLayered(
                SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
                null));
        selectButton.setPortrait(true);
        selectButton.setText(res.getString(StringIds.selectButtonText));
        // refreshHandler is assigned in the constructor, so it is already set when this runs.
        updater.handler=refreshHandler;
        setupSelectButton(updater);
    }

    /**
     * Sets up one entry of the sync mode popup; the button is looked up in the popup's root view,
     * not in this panel's layout. The entry whose target equals state.editMode2 is disabled and
     * gets no listener. Any other entry sets that sync mode and closes the dialog. Example: with
     * editMode2 equal to 2, entry 2 is disabled, and tapping entry 3 calls setSyncMode(3) and then
     * dismisses.
     */
    private void setupPopupItem(int ID, final int target, View root, final Dialog dialog) {
        CustomButton button=(CustomButton) root.findViewById(ID);
        button.setBackground(TintDrawables.createLayered(
                SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false),
                null));
        button.setTextColors(
                AppSettings.trackColors[0],AppSettings.borderColors[0],AppSettings.trackColors[0]);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setUseDefaultPaddingX(true);
        // the currently active mode cannot be picked again
        if (state.editMode2==target) {
            button.setEnabled(false);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setSyncMode runs before dismiss, so the mode has changed by the time the
                    // dialog closes.
                    state.setSyncMode(target); dialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds the sixteen step slots in order and binds them to state. The slots passed true are
     * indices 1, 3, 6, 8, 10, 13 and 15, exactly those whose index modulo 12 is 1, 3, 6, 8 or 10,
     * and they get no caption. Index 12 reuses caption 1 and index 14 reuses caption 3, so the
     * layout repeats after twelve slots. Example: 13 mod 12 = 1, so index 13 takes the halftone
     * mask like index 1.
     */
    private void setupStepSlots() {
        Resources res=getResources();
        SliderButton[] slotArray=new SliderButton[16];
        slotArray[0]=createStepButton(
                ViewIds.stepButton1, ViewIds.stepSlider1, res.getString(StringIds.slotName1),
                res.getString(StringIds.stepCaption1), false);
        slotArray[1]=createStepButton(
                ViewIds.stepButton2, ViewIds.stepSlider2, res.getString(StringIds.slotName2),
                null,true);
        slotArray[2]=createStepButton(
                ViewIds.stepButton3, ViewIds.stepSlider3, res.getString(StringIds.slotName3),
                res.getString(StringIds.stepCaption3), false);
        slotArray[3]=createStepButton(
                ViewIds.stepButton4, ViewIds.stepSlider4, res.getString(StringIds.slotName4),
                null,true);
        slotArray[4]=createStepButton(
                ViewIds.stepButton5, ViewIds.stepSlider5, res.getString(StringIds.slotName5),
                res.getString(StringIds.stepCaption5), false);
        slotArray[5]=createStepButton(
                ViewIds.stepButton6, ViewIds.stepSlider6, res.getString(StringIds.slotName6),
                res.getString(StringIds.stepCaption6), false);
        slotArray[6]=createStepButton(
                ViewIds.stepButton7, ViewIds.stepSlider7, res.getString(StringIds.slotName7),
                null,true);
        slotArray[7]=createStepButton(
                ViewIds.stepButton8, ViewIds.stepSlider8, res.getString(StringIds.slotName8),
                res.getString(StringIds.stepCaption8), false);
        slotArray[8]=createStepButton(
                ViewIds.stepButton9, ViewIds.stepSlider9, res.getString(StringIds.slotName9),
                null,true);
        slotArray[9]=createStepButton(
                ViewIds.stepButton10, ViewIds.stepSlider10, res.getString(StringIds.slotName10),
                res.getString(StringIds.stepCaption10), false);
        slotArray[10]=createStepButton(
                ViewIds.stepButton11, ViewIds.stepSlider11, res.getString(StringIds.slotName11),
                null,true);
        slotArray[11]=createStepButton(
                ViewIds.stepButton12, ViewIds.stepSlider12, res.getString(StringIds.slotName12),
                res.getString(StringIds.stepCaption12), false);
        slotArray[12]=createStepButton(
                ViewIds.stepButton13, ViewIds.stepSlider13, res.getString(StringIds.slotName13),
                res.getString(StringIds.stepCaption1), false);
        slotArray[13]=createStepButton(
                ViewIds.stepButton14, ViewIds.stepSlider14, res.getString(StringIds.slotName14),
                null,true);
        slotArray[14]=createStepButton(
                ViewIds.stepButton15, ViewIds.stepSlider15, res.getString(StringIds.slotName15),
                res.getString(StringIds.stepCaption3), false);
        slotArray[15]=createStepButton(
                ViewIds.stepButton16, ViewIds.stepSlider16, res.getString(StringIds.slotName16),
                null,true);
        // The array is passed whole, and every one of its sixteen entries is filled above.
        state.bindPadViews(slotArray);
    }

    /**
     * Rebuilds the twelve track buttons for the current page and binds them to state, returning at
     * once when getResources gives null. A state.pageOffset of 1 labels the buttons with slot
     * names 13 to 24; every other value, not only 0, uses names 1 to 12. Called from
     * attachViewGroup and from RefreshHandler.
     */
    void refreshTrackButtons() {
        Resources res=getResources();
        if (res == null) {
            return;
        }
        // Each run makes a new array and new controls; nothing from the previous run is reused.
        TooltipValueControl[] buttons = new TooltipValueControl[12];
        int group = state.pageOffset;
        // page 1 shows the second set of twelve tracks
        if (group == 1) {
            // Each label is the track format string filled with a slot name; on page 1 the first
            // button takes slotName13.
            buttons[0] = createTrackButton(ViewIds.trackButton1, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName13)), ViewIds.trackValue1);
            buttons[1] = createTrackButton(ViewIds.trackButton2, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName14)), ViewIds.trackValue2);
            buttons[2] = createTrackButton(ViewIds.trackButton3, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName15)), ViewIds.trackValue3);
            buttons[3] = createTrackButton(ViewIds.trackButton4, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName16)), ViewIds.trackValue4);
            buttons[4] = createTrackButton(ViewIds.trackButton5, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName17)), ViewIds.trackValue5);
            buttons[5] = createTrackButton(ViewIds.trackButton6, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName18)), ViewIds.trackValue6);
            buttons[6] = createTrackButton(ViewIds.trackButton7, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName19)), ViewIds.trackValue7);
            buttons[7] = createTrackButton(ViewIds.trackButton8, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName20)), ViewIds.trackValue8);
            buttons[8] = createTrackButton(ViewIds.trackButton9, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName21)), ViewIds.trackValue9);
            buttons[9] = createTrackButton(ViewIds.trackButton10, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName22)), ViewIds.trackValue10);
            buttons[10] = createTrackButton(ViewIds.trackButton11, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName23)), ViewIds.trackValue11);
            buttons[11] = createTrackButton(ViewIds.trackButton12, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName24)), ViewIds.trackValue12);
        } else {
            buttons[0] = createTrackButton(ViewIds.trackButton1, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName1)), ViewIds.trackValue1);
            buttons[1] = createTrackButton(ViewIds.trackButton2, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName2)), ViewIds.trackValue2);
            buttons[2] = createTrackButton(ViewIds.trackButton3, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName3)), ViewIds.trackValue3);
            buttons[3] = createTrackButton(ViewIds.trackButton4, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName4)), ViewIds.trackValue4);
            buttons[4] = createTrackButton(ViewIds.trackButton5, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName5)), ViewIds.trackValue5);
            buttons[5] = createTrackButton(ViewIds.trackButton6, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName6)), ViewIds.trackValue6);
            buttons[6] = createTrackButton(ViewIds.trackButton7, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName7)), ViewIds.trackValue7);
            buttons[7] = createTrackButton(ViewIds.trackButton8, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName8)), ViewIds.trackValue8);
            buttons[8] = createTrackButton(ViewIds.trackButton9, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName9)), ViewIds.trackValue9);
            buttons[9] = createTrackButton(ViewIds.trackButton10, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName10)), ViewIds.trackValue10);
            buttons[10] = createTrackButton(ViewIds.trackButton11, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName11)), ViewIds.trackValue11);
            buttons[11] = createTrackButton(ViewIds.trackButton12, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.slotName12)), ViewIds.trackValue12);
        }
        for (int index = 0; index < buttons.length; index++) {
            TooltipValueControl button=buttons[index];
            // A button is enabled when its absolute index, which is index plus 12 on page 1, is
            // below EmulatorCore.pageSize. Example: pageSize 16 on page 1 enables indices 0 to 3
            // (absolute 12 to 15) and disables 4 to 11. On page 0 with pageSize 8, only indices 0
            // to 7 are enabled.
            boolean enabled=(((group == 1) ? 12 + index : index) < EmulatorCore.pageSize);
            // Enabled buttons get the plain off background. Disabled ones get the disabled
            // background and show a dash instead of a value.
            button.setEnabledState(enabled);
            if (enabled) {
                button.button.setBackground(button.plainOff);
            } else {
                button.button.setBackground(button.disabledState);
                button.setDisplayText("-");
            }
        }
        // Bound after the loop so state receives the buttons with their enabled state and
        // backgrounds already set.
        state.bindTrackButtons(buttons);
    }

    /**
     * Attaches the mode three long click and then binds both panels to state. The caller must have
     * filled sectionPanel.modeThreeToggle first.
     */
    public void setupRepeatLongClick(SectionPanel sectionPanel, CounterPanel counterPanel) {
        sectionPanel.modeThreeToggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Sequencer2 sequencer=state.getSelectedTrack();
                if (sequencer!=null&&(sequencer.sequencerType==0)) {
                    // Opens the track dialog for the currently selected track of the active sequencer.
                    showMainDialog(sequencer);
                    return true;
                }
                // With no selected type 0 track the long press is not consumed, so Android still
                // performs the ordinary click when the finger lifts.
                return false;
            }
        });
        state.bindSectionPanel(sectionPanel, counterPanel);
    }

    /**
     * When MidiSetup.drumEnabled is set, a tap on the mute/solo button takes state.nextStepCount()
     * as the new sync mode without a dialog; otherwise it opens the sync mode popup. The updater
     * is bound to state after the listener is set.
     */
    void setupSelectButton(ButtonStyleUpdater updater) {
        updater.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MidiSetup.drumEnabled) {
                    state.setSyncMode(state.nextStepCount());
                } else {
                    showPopupMenu();
                }
            }
        });
        state.bindStyleUpdater(updater);
    }

    /**
     * Opens the sync mode popup with five entries for modes 0 to 4, and returns without doing
     * anything if showLayoutDialog gives no view. dialog.show runs only after every entry is
     * configured.
     */
    void showPopupMenu() {
        View layoutView=showLayoutDialog(LayoutIds.syncModePopup);
        if (layoutView==null) {
            return;
        }
        // layoutDialog is read after showLayoutDialog, and every entry dismisses this same dialog.
        Dialog dialog=layoutDialog;
        setupPopupItem(ViewIds.syncModeButton0, 0, layoutView, dialog);
        setupPopupItem(ViewIds.syncModeButton1, 1, layoutView, dialog);
        setupPopupItem(ViewIds.syncModeButton2, 2, layoutView, dialog);
        setupPopupItem(ViewIds.syncModeButton3, 3, layoutView, dialog);
        setupPopupItem(ViewIds.syncModeButton4, 4, layoutView, dialog);
        dialog.show();
    }

    /**
     * The superclass releases first, and state is then cleared only if it exists.
     */
    @Override
    public void release() {
        super.release();
        if (state!=null) {state.clearState();}
    }

    /**
     * Sets up the attached view group in a fixed order. The superclass attach runs first, then the
     * seek bar and XY pad modes, then the frames and label boxes. The builders follow, each
     * binding its holders to state as it finishes, and the pattern row holder comes last with
     * rowUpdateListener.
     */
    @Override
    public void attachViewGroup(ViewGroup viewGroup) {
        super.attachViewGroup(viewGroup);
        setupProgressBar();
        // The main seek bar gets the on/off variant; the ten other bars are registered through
        // bindLockable.
        setupVerticalSeekOnOff(ViewIds.mainSeekBar, true);
        bindLockable(ViewIds.seekBarTwo);
        bindLockable(ViewIds.seekBarThree);
        bindLockable(ViewIds.seekBarFour);
        bindLockable(ViewIds.seekBarFive);
        bindLockable(ViewIds.gainSeekBar);
        bindLockable(ViewIds.toneSeekBar);
        bindLockable(ViewIds.durationSeekBar);
        bindLockable(ViewIds.voiceAmountSeekBar);
        bindLockable(ViewIds.voiceFilterSeekBar);
        bindLockable(ViewIds.voicePadSeekBar);
        setupXyPadMode(ViewIds.xyPad, false);
        // The scroll container gets the default layout, and frames 1 to 5 get the default frame
        // around their content views.
        layoutDefault(findView(ViewIds.scrollContainer));
        BaseCommonScreen.applyDefaultFrame(findView(ViewIds.frame1), findView(ViewIds.frame1Content));
        // Only frame 1 also gets layoutWithOffset, with 2 and true.
        layoutWithOffset(findView(ViewIds.frame1), 2, true);
        BaseCommonScreen.applyDefaultFrame(findView(ViewIds.frame2), findView(ViewIds.frame2Content));
        BaseCommonScreen.applyDefaultFrame(findView(ViewIds.frame3), findView(ViewIds.frame3Content));
        BaseCommonScreen.applyDefaultFrame(findView(ViewIds.frame4), findView(ViewIds.frame4Content));
        BaseCommonScreen.applyDefaultFrame(findView(ViewIds.frame5), findView(ViewIds.frame5Content));
        BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.leftLabelBox1));
        BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.leftLabelBox2));
        BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.leftLabelBox3));
        BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.leftLabelBox4));
        BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox1));
        BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox2));
        setupLowerControls();
        setupStepSlots();
        // This is the first build of the track buttons; RefreshHandler messages repeat it later.
        refreshTrackButtons();
        setupSampleView();
        setupMainPanel();
        setupMuteSoloPanel();
        setupPanelHolder(findView(ViewIds.patternRow), rowUpdateListener);
    }

    /**
     * Adds a click listener to the target view of every row toggle, then lets the superclass do
     * its own binding. A click shows one value of the matching cell on the seek bar of the step
     * slot with the same index; which value it shows depends on MidiSetup.retryCount.
     */
    @Override
    protected void applyPatterns(ToggleView[] toggleViewArr, IndexLabel indexLabel) {
        for (int i = 0; i < toggleViewArr.length; i++) {
            // The loop index is copied into a final local so each listener keeps its own column.
            final int index = i;
            toggleViewArr[i].targetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sequencer2 sequencer = state.getSelectedTrack();
                    if (sequencer != null && sequencer.sequencerType == 0) {
                        // The current pattern of a type 0 track is cast to SynthTrack; a pattern
                        // of another class would throw ClassCastException here. The cell is picked
                        // with state.bankIndex3 as row and the toggle index as column.
                        RecentBuffer[][] note = ((SynthTrack) sequencer.currentPattern).synth.cells;
                        RecentBuffer fire = note[state.bankIndex3][index];
                        // Inactive cells leave the seek bar label unchanged.
                        if (!fire.active) {
                            return;
                        }
                        SliderButton[] sliderButtonArr = state.blinkers;
                        // When state.blinkers is null nothing is labelled. Otherwise the toggle
                        // index is used on it directly, so it needs at least as many entries as
                        // there are toggles.
                        if (sliderButtonArr != null) {
                            VerticalSeekBar seekBar = sliderButtonArr[index].seekBar;
                            // A retryCount of 3 shows the cell's mode, 4 shows its scoreBase as a
                            // number, and 5 shows the text Sequencer.getLabel gives for
                            // scoreExtra. Any other value leaves the label alone. Example:
                            // retryCount 4 with scoreBase 7 sets the label to "7".
                            switch (MidiSetup.retryCount) {
                                case 3:
                                    seekBar.setLabel(String.valueOf(fire.mode));
                                    return;
                                case 4:
                                    seekBar.setLabel(String.valueOf(fire.scoreBase));
                                    return;
                                case 5:
                                    seekBar.setLabel(Sequencer.getLabel(fire.scoreExtra));
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                }
            });
        }
        // The superclass call comes after the listeners are attached.
        super.applyPatterns(toggleViewArr, indexLabel);
    }

    /**
     * A static nested class holds no hidden reference to a MixerPanel, so the weak reference is
     * its only link to the panel.
     */
    static class RefreshHandler extends MainHandler {
        private final WeakReference<MixerPanel> ref;

        RefreshHandler(MixerPanel panel) {
            ref = new WeakReference<>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the panel has been collected, get returns null and the message is ignored.
            MixerPanel panel = ref.get();
            if (panel != null) {
                // A NullPointerException while rebuilding is caught and dropped, so that refresh
                // simply stops; other exceptions still leave handleMessage.
                try {
                    panel.refreshTrackButtons();
                } catch (NullPointerException ignored) {
                }
            }
        }
    }
}
