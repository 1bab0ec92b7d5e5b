/*
 * Builds a screen's channel row and its top buttons, and can rebuild the row on demand.
 * attachViewGroup lays out the frame, calls refreshChannels, then wires the top buttons, whose
 * style and label holders go to the shared state object along with a handler. refreshChannels
 * inflates a fresh layout and creates one TooltipValueControl per slot, releasing the views of the
 * layout it replaces as it goes. It then disables slots past EmulatorCore.pageSize and passes the
 * row to state.bindPadRow. Any message posted to the screen's handler repeats that rebuild, and
 * release clears the state's caches after the superclass has released.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;

import java.lang.ref.WeakReference;

import app.display.AppSettings;
import app.display.MainHandler;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer.EmulatorCore;
import app.sequencer2.MidiSetup;
import app.touch.BaseScreen;
import app.ui2.ButtonStyleUpdater;
import app.ui2.TooltipValueControl;
import app.ui2.ValueLabelButton;

/**
 * Mixer screen whose channel row is rebuilt as 6, 12 or 24 pads depending on MidiSetup.resolution,
 * paging through the channels with state.pageOffset.
 */
public abstract class MixerScreen extends MorphGroupSetup {
    /**
     * Both arguments go unchanged to MorphGroupSetup; the handler field below is initialised as
     * part of construction, so it exists before attachViewGroup runs.
     */
    public MixerScreen(GprdBaseActivity activity, int sceneIndex)
    {
        super(activity, sceneIndex);
    }

    /**
     * One handler per screen, targeting this screen. initTopButtons passes it on through
     * ButtonStyleUpdater.handler, so whatever holds that updater can request a channel-row rebuild
     * by sending it a message.
     */
    final Handler handler = new WeakScreenHandler(this);
    /**
     * Holds the screen only through a WeakReference, so a queued or retained handler does not keep
     * a discarded screen reachable; once the screen has been collected, messages are ignored.
     */
    static class WeakScreenHandler extends MainHandler
    {
        private final WeakReference<MixerScreen> screen;

        WeakScreenHandler(MixerScreen parent) {
            screen = new WeakReference<MixerScreen>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null after the screen is collected. The message's what and arguments
            // are never read, so every message means the same thing: rebuild the channel row.
            MixerScreen parent = screen.get();
            if (parent != null) {
                // A NullPointerException raised during the rebuild is caught and dropped, so the
                // rebuild stops at that point and no error reaches the message loop.
                try
                {
                    parent.refreshChannels();
                }
                catch (NullPointerException e) {}
            }
        }
    }

    /**
     * Wires the two top controls. One is a primary/secondary toggle described by a
     * ButtonStyleUpdater; the other is a zoom pair described by a ValueLabelButton, whose value
     * button is labelled per resolution. Both holders are filled completely before bindButtons
     * hands them to the state, so the state gets every background, text and the handler in one
     * call.
     */
    private void initTopButtons()
    {
        Resources res = getResources();

        CustomButton refTrackButton;
        CustomButton mbUmbButton;

        ButtonStyleUpdater s = new ButtonStyleUpdater();

        s.primaryButton = (CustomButton)bindLockable(ViewIds.viewModeButton);
        refTrackButton = s.primaryButton;
        refTrackButton.setPressedStateAware(false);
        refTrackButton.setCustomWidthTextBoxFactor(0.35f);
        // Four backgrounds and four texts give the on and off looks of the primary and secondary
        // modes; each skin image is wrapped by TintDrawables.createLayered with no second layer.
        s.primaryOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
        s.primaryOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
        s.secondaryOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
        s.secondaryOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
        s.primaryOnText = res.getString(StringIds.primaryOnLabel);
        s.primaryOffText = res.getString(StringIds.primaryOffLabel);
        s.secondaryOnText = res.getString(StringIds.secondaryOnLabel);
        s.secondaryOffText = res.getString(StringIds.secondaryOffLabel);
        // secondaryText is a fifth label, separate from the two on/off pairs.
        s.secondaryText = res.getString(StringIds.secondaryLabel);

        ValueLabelButton u = new ValueLabelButton();
        u.stateButton = (CustomButton)bindLockable(ViewIds.zoomStateButton);
        mbUmbButton = u.stateButton;
        // Uses a three-state drawable (on, off, disabled images), so the zoom state button can
        // also be shown disabled. Its text is fixed here and may wrap to two lines.
        mbUmbButton.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
        mbUmbButton.setCustomWidthTextBoxFactor(0.35f);
        mbUmbButton.setMaxLines(2);
        mbUmbButton.setText(res.getString(StringIds.zoomStateLabel));
        // One label per supported resolution, 6, 12 and 24, matching the three layouts
        // refreshChannels can inflate.
        u.labelFor6 = res.getString(StringIds.resolution6Label);
        u.labelFor12 = res.getString(StringIds.resolution12Label);
        u.labelFor24 = res.getString(StringIds.resolution24Label);
        // The value button gets a two-state drawable with no disabled image, unlike the state
        // button above.
        u.valueButton = (CustomButton)bindLockable(ViewIds.zoomValueButton);
        u.valueButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        u.valueButton.setCustomWidthTextBoxFactor(0.35f);

        // Gives the style holder this screen's handler; any message sent to it triggers
        // refreshChannels.
        s.handler = handler;

        // Called last, after both holders are complete.
        bindButtons(s, u);
    }

    /**
     * Styles one entry of the view-mode dialog. Unless the entry stands for the current mode, it
     * is made to switch to mode index and close the dialog. whichId must exist in parentView,
     * because the cast result is used without a null check.
     */
    private void setupMenuButton(int whichId, final int index, View parentView, final Dialog parentDialog)
    {
        CustomButton button;
        Drawable background;

        button = (CustomButton)parentView.findViewById(whichId);
        // The disabled image of this three-state drawable is the on image, so the entry for the
        // current mode looks selected rather than greyed out.
        background = SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false);
        background = TintDrawables.createLayered(background, null);
        button.setBackground(background);
        // The first entries of AppSettings.trackColors and borderColors are used for every menu
        // entry.
        button.setTextColors(AppSettings.trackColors[0], AppSettings.borderColors[0], AppSettings.trackColors[0]);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setUseDefaultPaddingX(true);
        // The entry matching state.bankIndex2 is disabled and gets no listener, so the current
        // mode cannot be picked again. Every other entry, when tapped, calls state.setViewMode2
        // and only then dismisses the dialog it was built for.
        if(state.bankIndex2 == index)
        {
            button.setEnabled(false);
        }
        else
        {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state.setViewMode2(index);
                    parentDialog.dismiss();
                }
            });
        }
    }

    /**
     * Releases the button and tooltip with the given ids from the layout being replaced, for ids
     * the new layout does not reuse. A null topView means there was no previous layout, and each
     * id missing from it is skipped on its own.
     */
    private void resetTooltipViews(View topView, int buttonId, int tooltipId)
    {
        if(topView == null)
            return;

        View tempView;

        tempView = topView.findViewById(buttonId);
        if(tempView != null)
            dropView(tempView);
        DynamicSolidTwWithToolTip tooltip = (DynamicSolidTwWithToolTip)topView.findViewById(tooltipId);
        if(tooltip != null)
            tooltip.release();
    }

    /**
     * Binds one channel slot of the freshly inflated view into a new TooltipValueControl, after
     * first releasing the same slot in the layout being replaced. The text box size given to the
     * control depends on the resolution: 6 gives 42, 12 gives 31, and 24 or any other value gives
     * 21.
     */
    private TooltipValueControl createChannelButton(View view, View prevView, int buttonId, int tooltipId, String label)
    {
        int textBoxSize;
        switch(MidiSetup.resolution)
        {
            case 6:
                textBoxSize = 42;
                break;
            case 12:
                textBoxSize = 31;
                break;
            default:
            case 24:
                textBoxSize = 21;
                break;
        }
        TooltipValueControl padRef = new TooltipValueControl(textBoxSize);
        View tempView;
        CustomPaddingButton cpb;
        DynamicSolidTwWithToolTip tooltip;
        Drawable textView;

        // Release the matching views of the previously shown layout
        if(prevView != null)
        {
            // Each new slot reuses the ids of the old one, so the old button is passed to dropView
            // and its tooltip released here. Together with the resetTooltipViews calls for the
            // unused ids, each of the 24 id pairs of the old layout is released, where present,
            // once per rebuild.
            tempView = prevView.findViewById(buttonId);
            if(tempView != null)
                dropView(tempView);
            tooltip = (DynamicSolidTwWithToolTip)prevView.findViewById(tooltipId);
            if(tooltip != null)
                tooltip.release();
        }
        // Unlike the old views, the new ones are looked up without null checks, so the inflated
        // layout must contain both ids. The button is registered through addUnlockable and told to
        // ignore its pressed state. Its label sits at the top left with fixed top and left padding
        // factors.
        cpb = (CustomPaddingButton) view.findViewById(buttonId);
        addUnlockable(cpb);
        cpb.setPressedStateAware(false);
        cpb.setCustomTextBoxFactor(0.36f);
        cpb.setGravity(Gravity.TOP | Gravity.LEFT);
        cpb.setTopPaddingFactor(0.085f);
        cpb.setLeftPaddingFactor(0.105f);
        cpb.setText(label);
        padRef.button = cpb;
        // The tooltip view doubles as the value display; styleSolidTextView returns the drawable
        // that is stored as the enabled highlight.
        tooltip = (DynamicSolidTwWithToolTip)view.findViewById(tooltipId);
        textView = styleSolidTextView(tooltip, 0);
        padRef.valueView = tooltip;
        padRef.enabledHighlight = textView;
        // Every background the pad may need is built up front and stored on the control. The plain
        // variants are single skin images. The extended ones are state drawables pairing the
        // play-sound image with the off, on, solo, mute, on-and-solo or on-and-mute image. Only
        // plainOff and disabledState are applied in this class, by refreshChannels.
        padRef.disabledBackground = BaseCommonScreen.getLabelBoxDrawable(0);
        padRef.pressedDefault = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
        padRef.disabledState = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
        padRef.plainOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
        padRef.plainOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
        padRef.primaryFlagOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
        padRef.secondaryFlagOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
        padRef.primaryFlagOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);
        padRef.secondaryFlagOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null);
        padRef.extendedOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
        padRef.extendedTertiaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on.9.png", false), null);
        padRef.extendedPrimaryOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_solo.9.png", false), null);
        padRef.extendedSecondaryOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_mute.9.png", false), null);
        padRef.extendedPrimaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_solo.9.png", false), null);
        padRef.extendedSecondaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_mute.9.png", false), null);

        return padRef;
    }

    /**
     * Rebuilds the channel row from scratch. It inflates the layout for the current resolution,
     * binds one pad per channel on the page, swaps the layout into the container and hands the
     * pads to the state.
     */
    void refreshChannels()
    {
        // A null from getResources ends the rebuild before any view is touched, leaving the
        // current row in place.
        Resources res = getResources();

        if(res == null)
            return;

        // Only child 0 of the container is treated as the previous layout; each rebuild leaves
        // exactly one child there.
        ViewGroup channelGroup = (ViewGroup)findView(ViewIds.channelContainer);
        LayoutInflater inflater;
        View view;
        TooltipValueControl padRef[];
        View prevView;
        int bPadRef, index, i;
        boolean enabledState;

        // An empty container gives a null prevView, which createChannelButton and
        // resetTooltipViews both accept.
        if(channelGroup.getChildCount() > 0)
            prevView = channelGroup.getChildAt(0);
        else
            prevView = null;

        // The layout is inflated with no parent, so its root's layout parameters are set by hand
        // after the switch.
        inflater = LayoutInflater.from(activity);

        // The number of pads equals the resolution, so padRef holds 6, 12 or 24 controls, and the
        // enable loop below walks all of them.
        bPadRef = MidiSetup.resolution;
        padRef = new TooltipValueControl[bPadRef];

        switch(MidiSetup.resolution)
        {
            case 6:
                view = inflater.inflate(LayoutIds.channels6, null);
                // For 6 pads, pageOffset picks the channel names: page 0 uses names 1 to 6, page 1
                // uses 7 to 12, page 2 uses 13 to 18 and page 3 uses 19 to 24. Any other
                // pageOffset takes the page 0 names. Each label is a channel name formatted
                // through channelLabelFormat; pageOffset 2 binds slot 1 to channelName13 and slot
                // 6 to channelName18.
                switch(state.pageOffset)
                {
                    case 3:
                        padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName19)));
                        padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName20)));
                        padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName21)));
                        padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName22)));
                        padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName23)));
                        padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName24)));
                        break;
                    case 2:
                        padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName13)));
                        padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName14)));
                        padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName15)));
                        padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName16)));
                        padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName17)));
                        padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName18)));
                        break;
                    case 1:
                        padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName7)));
                        padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName8)));
                        padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName9)));
                        padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName10)));
                        padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName11)));
                        padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName12)));
                        break;
                    default:
                    case 0:
                        padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName1)));
                        padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName2)));
                        padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName3)));
                        padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName4)));
                        padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName5)));
                        padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName6)));
                        break;
                }
                // The 6-pad layout uses only ids 1 to 6, so ids 7 to 24 of the previous layout are
                // released here; when the previous layout also had 6 pads, those ids are simply
                // not found.
                resetTooltipViews(prevView, ViewIds.channelButton7, ViewIds.channelTooltip7);
                resetTooltipViews(prevView, ViewIds.channelButton8, ViewIds.channelTooltip8);
                resetTooltipViews(prevView, ViewIds.channelButton9, ViewIds.channelTooltip9);
                resetTooltipViews(prevView, ViewIds.channelButton10, ViewIds.channelTooltip10);
                resetTooltipViews(prevView, ViewIds.channelButton11, ViewIds.channelTooltip11);
                resetTooltipViews(prevView, ViewIds.channelButton12, ViewIds.channelTooltip12);
                resetTooltipViews(prevView, ViewIds.channelButton13, ViewIds.channelTooltip13);
                resetTooltipViews(prevView, ViewIds.channelButton14, ViewIds.channelTooltip14);
                resetTooltipViews(prevView, ViewIds.channelButton15, ViewIds.channelTooltip15);
                resetTooltipViews(prevView, ViewIds.channelButton16, ViewIds.channelTooltip16);
                resetTooltipViews(prevView, ViewIds.channelButton17, ViewIds.channelTooltip17);
                resetTooltipViews(prevView, ViewIds.channelButton18, ViewIds.channelTooltip18);
                resetTooltipViews(prevView, ViewIds.channelButton19, ViewIds.channelTooltip19);
                resetTooltipViews(prevView, ViewIds.channelButton20, ViewIds.channelTooltip20);
                resetTooltipViews(prevView, ViewIds.channelButton21, ViewIds.channelTooltip21);
                resetTooltipViews(prevView, ViewIds.channelButton22, ViewIds.channelTooltip22);
                resetTooltipViews(prevView, ViewIds.channelButton23, ViewIds.channelTooltip23);
                resetTooltipViews(prevView, ViewIds.channelButton24, ViewIds.channelTooltip24);
                break;
            case 12:
                view = inflater.inflate(LayoutIds.channels12, null);
                // With 12 pads there are two pages: pageOffset 1 uses names 13 to 24, and any
                // other value, including 0, uses names 1 to 12.
                if(state.pageOffset == 1)
                {
                    padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName13)));
                    padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName14)));
                    padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName15)));
                    padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName16)));
                    padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName17)));
                    padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName18)));
                    padRef[6] = createChannelButton(view, prevView, ViewIds.channelButton7, ViewIds.channelTooltip7, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName19)));
                    padRef[7] = createChannelButton(view, prevView, ViewIds.channelButton8, ViewIds.channelTooltip8, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName20)));
                    padRef[8] = createChannelButton(view, prevView, ViewIds.channelButton9, ViewIds.channelTooltip9, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName21)));
                    padRef[9] = createChannelButton(view, prevView, ViewIds.channelButton10, ViewIds.channelTooltip10, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName22)));
                    padRef[10] = createChannelButton(view, prevView, ViewIds.channelButton11, ViewIds.channelTooltip11, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName23)));
                    padRef[11] = createChannelButton(view, prevView, ViewIds.channelButton12, ViewIds.channelTooltip12, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName24)));
                }
                else
                {
                    padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName1)));
                    padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName2)));
                    padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName3)));
                    padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName4)));
                    padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName5)));
                    padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName6)));
                    padRef[6] = createChannelButton(view, prevView, ViewIds.channelButton7, ViewIds.channelTooltip7, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName7)));
                    padRef[7] = createChannelButton(view, prevView, ViewIds.channelButton8, ViewIds.channelTooltip8, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName8)));
                    padRef[8] = createChannelButton(view, prevView, ViewIds.channelButton9, ViewIds.channelTooltip9, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName9)));
                    padRef[9] = createChannelButton(view, prevView, ViewIds.channelButton10, ViewIds.channelTooltip10, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName10)));
                    padRef[10] = createChannelButton(view, prevView, ViewIds.channelButton11, ViewIds.channelTooltip11, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName11)));
                    padRef[11] = createChannelButton(view, prevView, ViewIds.channelButton12, ViewIds.channelTooltip12, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName12)));
                }
                // Ids 13 to 24 are not part of the 12-pad layout, so any left over from a previous
                // 24-pad layout are released.
                resetTooltipViews(prevView, ViewIds.channelButton13, ViewIds.channelTooltip13);
                resetTooltipViews(prevView, ViewIds.channelButton14, ViewIds.channelTooltip14);
                resetTooltipViews(prevView, ViewIds.channelButton15, ViewIds.channelTooltip15);
                resetTooltipViews(prevView, ViewIds.channelButton16, ViewIds.channelTooltip16);
                resetTooltipViews(prevView, ViewIds.channelButton17, ViewIds.channelTooltip17);
                resetTooltipViews(prevView, ViewIds.channelButton18, ViewIds.channelTooltip18);
                resetTooltipViews(prevView, ViewIds.channelButton19, ViewIds.channelTooltip19);
                resetTooltipViews(prevView, ViewIds.channelButton20, ViewIds.channelTooltip20);
                resetTooltipViews(prevView, ViewIds.channelButton21, ViewIds.channelTooltip21);
                resetTooltipViews(prevView, ViewIds.channelButton22, ViewIds.channelTooltip22);
                resetTooltipViews(prevView, ViewIds.channelButton23, ViewIds.channelTooltip23);
                resetTooltipViews(prevView, ViewIds.channelButton24, ViewIds.channelTooltip24);
                break;
            default:
            case 24:
                // The 24-pad layout is also chosen for any resolution other than 6 or 12. Its
                // labels ignore pageOffset: slot n is always named with channelName n. All 24 ids
                // are bound through createChannelButton, so no resetTooltipViews calls are needed
                // here.
                view = inflater.inflate(LayoutIds.channels24, null);
                padRef[0] = createChannelButton(view, prevView, ViewIds.channelButton1, ViewIds.channelTooltip1, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName1)));
                padRef[1] = createChannelButton(view, prevView, ViewIds.channelButton2, ViewIds.channelTooltip2, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName2)));
                padRef[2] = createChannelButton(view, prevView, ViewIds.channelButton3, ViewIds.channelTooltip3, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName3)));
                padRef[3] = createChannelButton(view, prevView, ViewIds.channelButton4, ViewIds.channelTooltip4, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName4)));
                padRef[4] = createChannelButton(view, prevView, ViewIds.channelButton5, ViewIds.channelTooltip5, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName5)));
                padRef[5] = createChannelButton(view, prevView, ViewIds.channelButton6, ViewIds.channelTooltip6, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName6)));
                padRef[6] = createChannelButton(view, prevView, ViewIds.channelButton7, ViewIds.channelTooltip7, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName7)));
                padRef[7] = createChannelButton(view, prevView, ViewIds.channelButton8, ViewIds.channelTooltip8, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName8)));
                padRef[8] = createChannelButton(view, prevView, ViewIds.channelButton9, ViewIds.channelTooltip9, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName9)));
                padRef[9] = createChannelButton(view, prevView, ViewIds.channelButton10, ViewIds.channelTooltip10, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName10)));
                padRef[10] = createChannelButton(view, prevView, ViewIds.channelButton11, ViewIds.channelTooltip11, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName11)));
                padRef[11] = createChannelButton(view, prevView, ViewIds.channelButton12, ViewIds.channelTooltip12, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName12)));
                padRef[12] = createChannelButton(view, prevView, ViewIds.channelButton13, ViewIds.channelTooltip13, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName13)));
                padRef[13] = createChannelButton(view, prevView, ViewIds.channelButton14, ViewIds.channelTooltip14, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName14)));
                padRef[14] = createChannelButton(view, prevView, ViewIds.channelButton15, ViewIds.channelTooltip15, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName15)));
                padRef[15] = createChannelButton(view, prevView, ViewIds.channelButton16, ViewIds.channelTooltip16, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName16)));
                padRef[16] = createChannelButton(view, prevView, ViewIds.channelButton17, ViewIds.channelTooltip17, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName17)));
                padRef[17] = createChannelButton(view, prevView, ViewIds.channelButton18, ViewIds.channelTooltip18, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName18)));
                padRef[18] = createChannelButton(view, prevView, ViewIds.channelButton19, ViewIds.channelTooltip19, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName19)));
                padRef[19] = createChannelButton(view, prevView, ViewIds.channelButton20, ViewIds.channelTooltip20, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName20)));
                padRef[20] = createChannelButton(view, prevView, ViewIds.channelButton21, ViewIds.channelTooltip21, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName21)));
                padRef[21] = createChannelButton(view, prevView, ViewIds.channelButton22, ViewIds.channelTooltip22, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName22)));
                padRef[22] = createChannelButton(view, prevView, ViewIds.channelButton23, ViewIds.channelTooltip23, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName23)));
                padRef[23] = createChannelButton(view, prevView, ViewIds.channelButton24, ViewIds.channelTooltip24, res.getString(StringIds.channelLabelFormat, res.getString(StringIds.channelName24)));
                break;
        }

        // MATCH_PARENT in both directions makes the new layout fill the container, giving it the
        // parameters that inflating without a parent left out.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The old layout is removed only after each of its slots has been released and the new
        // pads bound; the new layout then becomes the single child.
        channelGroup.removeAllViews();
        channelGroup.addView(view);

        // Channels outside the available range are shown disabled
        for(index = 0; index < bPadRef; index++)
        {
            // The enabled check uses the channel's absolute position, not the label chosen above.
            TooltipValueControl r = padRef[index];

            // i is the channel's position across all pages. With resolution 12, pageOffset 1 and
            // index 3, i = 12*1+3 = 15, so that pad is enabled only if 15 < EmulatorCore.pageSize.
            // With resolution 24 and pageOffset 0, index 23 gives i = 23.
            i = MidiSetup.resolution*state.pageOffset + index;
            enabledState = ((i >= 0) && (i < EmulatorCore.pageSize));
            r.setEnabledState(enabledState);
            // Enabled pads start with the plainOff background; disabled ones get disabledState and
            // show "-" as their value.
            if(enabledState)
            {
                r.button.setBackground(r.plainOff);
            }
            else
            {
                r.button.setBackground(r.disabledState);
                r.setDisplayText("-");
            }
        }

        // The pads reach the state only after they are in the visible layout and their enabled
        // states and backgrounds are set.
        state.bindPadRow(padRef);
    }

    /**
     * Calls the superclass first, then styles the frame, panel margins, content layout and the two
     * bottom label boxes before building the channel row.
     */
    @Override
    public void attachViewGroup(ViewGroup g)
    {
        super.attachViewGroup(g);

        setupProgressBar();
        BaseCommonScreen.applyDefaultFrame(findView(ViewIds.mainFrame), null);
        BaseScreen.applyMargins(findView(ViewIds.panelHolder), 0.0f, BaseCommonScreen.labelPadding, 0.0f, BaseCommonScreen.tinyMargin);
        layoutDefault(findView(ViewIds.contentLayout));
        BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox1));
        BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox2));

        // The channel row is bound to the state before the top buttons, whose holders reach the
        // state afterwards through bindZoomControls.
        refreshChannels();

        initTopButtons();

        // setupPanelHolder runs last and receives the screen's callback.
        setupPanelHolder(findView(ViewIds.panelHolder), callback);
    }

    /**
     * Wires the primary button, then passes both holders to the state. The listener reads
     * MidiSetup.drumEnabled on each click rather than once here.
     */
    void bindButtons(ButtonStyleUpdater s, ValueLabelButton u)
    {
        s.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With drumEnabled set, a click steps straight to the mode from
                // state.nextBankIndex(); otherwise it opens the five-entry view-mode dialog so a
                // mode can be picked.
                if(MidiSetup.drumEnabled)
                    state.setViewMode2(state.nextBankIndex());
                else
                    showPopupMenu();
            }
        });

        // bindZoomControls receives the fully built holders, including the handler set in
        // initTopButtons.
        state.bindZoomControls(s, u);
    }

    /**
     * Shows the view-mode dialog with entries for modes 0 to 4. If showLayoutDialog returns no
     * view, nothing is shown and no entries are wired.
     */
    void showPopupMenu()
    {
        View menuView = showLayoutDialog(LayoutIds.viewModeMenu);
        if(menuView == null)
            return;

        // Captured in a final local, so each entry dismisses this dialog even if layoutDialog is
        // later replaced.
        final Dialog parentDialog = layoutDialog;

        // All five entries are wired before show is called, so the dialog never appears with an
        // entry lacking its listener.
        setupMenuButton(ViewIds.viewModeOption0, 0, menuView, parentDialog);
        setupMenuButton(ViewIds.viewModeOption1, 1, menuView, parentDialog);
        setupMenuButton(ViewIds.viewModeOption2, 2, menuView, parentDialog);
        setupMenuButton(ViewIds.viewModeOption3, 3, menuView, parentDialog);
        setupMenuButton(ViewIds.viewModeOption4, 4, menuView, parentDialog);

        parentDialog.show();
    }

    /**
     * The superclass releases first; the state's two caches are cleared afterwards, and only when
     * state is set.
     */
    @Override
    public void release()
    {
        super.release();
        if(state != null)
        {
            state.clearCaches();
            state.clearCaches3();
        }
    }
}
