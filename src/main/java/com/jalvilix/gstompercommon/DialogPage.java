/*
 * Builds a full-width popup dialog over an owning screen and styles its sliders, toggles and
 * buttons with skin drawables and the app's colours. The page reuses the owner's activity, layout
 * id and root view instead of inflating its own, and asks the owner whether interaction is locked.
 * setupViews styles the shared chrome and the title, createSections and createPanel fill in the
 * three slider sections and the side panel, and showDialog wraps a prepared root in a dialog,
 * dismissing any dialog already shown. The dialog is held both in the instance field and in
 * BaseCommonScreen.currentDialog until its dismiss listener runs the caller's callback and clears
 * them.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.audio.util.DeviceSupport;
import app.dialog.FullWidthDialogBuilder;
import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.touch.BaseScreen;
import app.touch.ViewTouchDispatcher;
import app.ui2.SeekBarPanel;
import app.ui2.SliderTogglePanel;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;

public class DialogPage extends BaseCommonScreen
{
    /**
     * The screen this page is built over. isInteractionLocked reads it, so that method must not be
     * called after release() has set it to null.
     */
    protected BaseCommonScreen owner;
    /**
     * Set by showDialog and reset to null in its dismiss listener, so a non-null value means a
     * dialog of this page is up.
     */
    protected Dialog dialog = null;

    // Parameter labels of the three-band EQ, keyed by parameter index for the given mode
    protected static IntStringList createLabels(int mode)
    {
        IntStringList ref = new IntStringList(10);

        // Each mode adds the same ten labels in the same order over ten consecutive indices, so
        // the mode only moves the base index: 17–26 for mode 0, 42–51 for mode 1 and 2–11
        // otherwise.
        switch (mode)
        {
            case 0:
                ref.add(17, "Low Freq");
                ref.add(18, "Low Q");
                ref.add(19, "Low Gain");
                ref.add(20, "Mid Freq");
                ref.add(21, "Mid Q");
                ref.add(22, "Mid Gain");
                ref.add(23, "High Freq");
                ref.add(24, "High Q");
                ref.add(25, "High Gain");
                ref.add(26, "Out");
                break;

            case 1:
                ref.add(42, "Low Freq");
                ref.add(43, "Low Q");
                ref.add(44, "Low Gain");
                ref.add(45, "Mid Freq");
                ref.add(46, "Mid Q");
                ref.add(47, "Mid Gain");
                ref.add(48, "High Freq");
                ref.add(49, "High Q");
                ref.add(50, "High Gain");
                ref.add(51, "Out");
                break;

            // Any mode other than 0 or 1, negatives included, takes this block.
            default:
                ref.add(2, "Low Freq");
                ref.add(3, "Low Q");
                ref.add(4, "Low Gain");
                ref.add(5, "Mid Freq");
                ref.add(6, "Mid Q");
                ref.add(7, "Mid Gain");
                ref.add(8, "High Freq");
                ref.add(9, "High Q");
                ref.add(10, "High Gain");
                ref.add(11, "Out");
                break;
        }

        return ref;
    }

    /**
     * Receives the kind passed to showDialog once the dialog is dismissed, whether through the
     * close button or through dismissDialog.
     */
    interface DismissCallback
    {
        void onSelected(int item);
    }

    /**
     * Shares the owner's activity, layout id and root view, but gets its own ViewTouchDispatcher,
     * so touches on this page are routed apart from the owner's.
     */
    public DialogPage(BaseCommonScreen owner)
    {
        super(owner.activity, null);
        layoutId = owner.layoutId;
        rootView = owner.rootView;
        this.owner = owner;
        touchHandler = new ViewTouchDispatcher();
    }

    @Override
    protected boolean isInteractionLocked()
    {
        return owner.isInteractionLocked();
    }

    @Override
    public void attachViewGroup(ViewGroup container)
    {
        super.attachViewGroup(container);
    }

    @Override
    public boolean isDialogShown()
    {
        // True when the base class reports a dialog, or when this page's own dialog field is set.
        if (super.isDialogShown())
        {
            return true;
        }
        return dialog != null;
    }

    @Override
    public void release()
    {
        // The base release runs first, and only then is the owner reference dropped.
        super.release();
        owner = null;
    }

    @Override
    public void dismissDialog()
    {
        // Dismissing this page's dialog leads to the listener set in showDialog, which runs the
        // callback and resets the field; this method does not null it directly.
        super.dismissDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    private static float dialogWidthRatio()
    {
        // Passed to FullWidthDialogBuilder together with 0.525f: 0.9405 while
        // AppSettings.sessionActive is set, 0.855 otherwise.
        return (AppSettings.sessionActive ? 0.9405f: 0.855f);
    }

    private static float seekBarHeightRatio()
    {
        // Inversely proportional to the dialog ratio, so a narrower dialog gets a larger factor:
        // with a session active 0.61325 / (0.9405 × 0.525) ≈ 1.242, and without one 0.61325 /
        // (0.855 × 0.525) ≈ 1.366.
        return (0.61325f / (dialogWidthRatio() * 0.525f));
    }

    protected String buildTitle(int group, int mode, String title)
    {
        Resources res = getResources();

        String text;

        // Mode 0 takes the group's caption, mode 1 its label text, and any other mode a fixed
        // resource string; the result is that prefix, a colon and a space, then title, e.g. "X"
        // and "Y" give "X: Y".
        switch (mode)
        {
            case 0:
                text = BaseCommonScreen.getCaption(group);
                break;

            case 1:
                text = BaseCommonScreen.getLabelText(group);
                break;

            default:
                text = res.getString(StringIds.defaultTitle);

                break;
        }

        return text + ": " + title;
    }

    protected void setupSeekBar(VerticalSeekBar vsb, ViewGroup container)
    {
        setupVerticalSeekStyled(vsb, 0, 0, false);
        // The font is scaled from the container passed in, not from the bar itself, using the
        // ratio derived from the current dialog width.
        vsb.applyFontSize(container, seekBarHeightRatio(), getTypeface(), 0);
    }

    protected void showDialog(final ViewGroup root, final int kind, final DismissCallback callback)
    {
        // The offset is measured from the inherited container field, not from root, and before any
        // earlier dialog is dismissed.
        int topMargin = FullWidthDialogBuilder.computeTopOffset(container);

        if (isDialogShown())
        {
            dismissDialog();
        }

        FullWidthDialogBuilder dialogBuilder = new FullWidthDialogBuilder(activity, dialogWidthRatio(), 0.525f, topMargin, false);

        final Dialog created = dialogBuilder
            .setView(root)
            .create();
        // The dialog is stored in both places so that this page and BaseCommonScreen each see it
        // as the shown dialog.
        dialog = created;
        BaseCommonScreen.currentDialog = created;
        created.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface pdialog)
            {
                // The callback runs first, before the press button is dropped and the references
                // are cleared.
                callback.onSelected(kind);

                // Only kinds 0 and 1 also hand root's press button to dropView; other kinds leave
                // it alone.
                if (kind == 0 || kind == 1)
                {
                    DialogPage.this.dropView(root.findViewById(ViewIds.pressButton));
                }

                // The shared reference is cleared through clearDialogIfCurrent, and the field is
                // reset afterwards.
                clearDialogIfCurrent(dialog);
                dialog = null;
            }
        });

        // Root must contain a close button; clicking it dismisses the dialog, which runs the
        // listener above.
        View ok = root.findViewById(ViewIds.closeButton);

        ok.setOnClickListener(
        new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                created.dismiss();
            }
        });

        created.show();
    }

    protected SliderTogglePanel createPanel(ViewGroup container, int modType)
    {
        Resources res = getResources();

        SliderTogglePanel result = new SliderTogglePanel();

        result.labelView = (DynamicSolidTextView) container.findViewById(ViewIds.panelLabel);

        result.muteToggle = (CustomToggleButton) container.findViewById(ViewIds.panelMuteToggle);
        result.muteToggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
        result.muteToggle.setMaxLines(2);
        result.muteToggle.setText(res.getString(StringIds.muteLabel));

        result.levelSlider = (VerticalSeekBar) container.findViewById(ViewIds.panelLevelSlider);
        setupSeekBar(result.levelSlider, container);
        result.levelMeter = (VerticalProgressBar) container.findViewById(ViewIds.panelLevelMeter);
        setupVerticalMeter(result.levelMeter);

        // One skin-scale unit of margin on all four sides of both meter shadows.
        int meterMargin = SkinLoader.getScale()*1;
        View leftMeterShadow = container.findViewById(ViewIds.leftMeterShadow);
        // The cast needs the shadow views' layout params to be MarginLayoutParams.
        ViewGroup.MarginLayoutParams meterLeftLP = (ViewGroup.MarginLayoutParams) leftMeterShadow.getLayoutParams();
        meterLeftLP.setMargins(meterMargin, meterMargin, meterMargin, meterMargin);
        leftMeterShadow.setLayoutParams(meterLeftLP);
        View rightMeterShadow = container.findViewById(ViewIds.rightMeterShadow);
        ViewGroup.MarginLayoutParams meterRightLP = (ViewGroup.MarginLayoutParams) rightMeterShadow.getLayoutParams();
        meterRightLP.setMargins(meterMargin, meterMargin, meterMargin, meterMargin);
        rightMeterShadow.setLayoutParams(meterRightLP);

        // A modType of -1 means no press or power controls: those two are removed from the layout,
        // while the side area only turns INVISIBLE and so keeps its space. pressButton and
        // powerToggle then stay unset on the result.
        if (modType == -1)
        {
            View view = container.findViewById(ViewIds.pressButton);
            view.setVisibility(View.GONE);

            view = container.findViewById(ViewIds.panelPowerToggle);
            view.setVisibility(View.GONE);

            view = container.findViewById(ViewIds.panelSideArea);
            view.setVisibility(View.INVISIBLE);
        }
        else
        {
            result.pressButton = (ReleaseAwareButton) container.findViewById(ViewIds.pressButton);
            result.pressButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null));
            result.pressButton.setText(res.getString(StringIds.pressLabel));
            result.pressButton.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);

            // Only the press button is registered with addUnlockable; the power toggle is not.
            addUnlockable(result.pressButton);

            result.powerToggle = (CustomToggleButton) container.findViewById(ViewIds.panelPowerToggle);
            result.powerToggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_solo.9.png", "rbutton_off.9.png", true), null));
            result.powerToggle.setText(res.getString(StringIds.soloLabel));
            result.powerToggle.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        }

        // The mod type is stored as given, -1 included.
        result.selectedIndex = modType;

        return result;
    }

    private SeekBarPanel createSection(View container, int section, int labelResId, boolean axis, ViewGroup root)
    {
        Resources res = getResources();
        SeekBarPanel sec = new SeekBarPanel();

        DynamicSolidTextView label = (DynamicSolidTextView) container.findViewById(ViewIds.sectionLabel);
        label.setText(getResources().getString(labelResId));
        BaseCommonScreen.tintTextView(label);

        sec.titleView = (DynamicSolidTextView) container.findViewById(ViewIds.sectionTitle);
        sec.valueView = (DynamicSolidTextView) container.findViewById(ViewIds.sectionValue);
        sec.unitView = (DynamicSolidTextView) container.findViewById(ViewIds.sectionUnit);
        // The captions read in the label's colour; the Q's dims halfway to grey while its slider is off.
        BaseCommonScreen.tintTextView(sec.titleView);
        BaseCommonScreen.tintTextView(sec.unitView);
        // backgroundColors[1] is the enabled value colour; the disabled colour is derived from it
        // just below.
        int text = AppSettings.backgroundColors[1];
        // Masking with 0xFEFEFE drops the alpha and the low bit of each channel, so the shift
        // halves every channel without bits spilling into the next; adding 0xFF404040 then sets
        // full alpha and lifts each channel by 0x40. White gives 0xFFBFBFBF and black gives
        // 0xFF404040. The disabled state is listed first so it wins, and the empty set matches
        // every other state.
        sec.valueView.setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { 0xFF404040 + ((text & 0xFEFEFE) >> 1), text }));

        sec.levelSlider = (VerticalSeekBar) container.findViewById(ViewIds.sectionLevelSlider);
        // All three sliders take their font scale from the dialog root rather than from the
        // section container.
        setupSeekBar(sec.levelSlider, root);
        sec.panSlider = (VerticalSeekBar) container.findViewById(ViewIds.sectionPanSlider);
        setupSeekBar(sec.panSlider, root);
        sec.depthSlider = (VerticalSeekBar) container.findViewById(ViewIds.sectionDepthSlider);
        setupSeekBar(sec.depthSlider, root);

        sec.powerToggle = (CustomToggleButton) container.findViewById(ViewIds.sectionPowerToggle);
        sec.powerToggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
        sec.powerToggle.setCheckedAndUncheckedText(
            res.getString(StringIds.toggleOn),
            res.getString(StringIds.toggleOff)
        );

        sec.actionButton = (CustomButton) container.findViewById(ViewIds.sectionActionButton);

        // Sections 0 and 2 keep the action button and store its on and off texts, while section 1
        // hides it but keeps its space. Any other value leaves the button as laid out, with textOn
        // and textOff unset.
        switch (section)
        {
            case 0:
            case 2:
                sec.actionButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
                sec.textOn = res.getString(StringIds.actionOn);
                sec.textOff = res.getString(StringIds.actionOff);
                break;

            case 1:
                sec.actionButton.setVisibility(View.INVISIBLE);
                break;
        }
        return sec;
    }

    protected SeekBarPanel[] createSections(ViewGroup root)
    {
        // Three sections in a fixed order; only the middle one passes true for axis.
        SeekBarPanel[] sections = new SeekBarPanel[3];

        sections[0] = createSection(root.findViewById(ViewIds.firstSection), 0, StringIds.firstSectionLabel, false, root);
        sections[1] = createSection(root.findViewById(ViewIds.secondSection), 1, StringIds.secondSectionLabel, true, root);
        sections[2] = createSection(root.findViewById(ViewIds.thirdSection), 2, StringIds.thirdSectionLabel, false, root);

        return sections;
    }

    protected void setupViews(ViewGroup root, int group, int mode)
    {
        Resources res = getResources();

        root.setBackground(BackgroundCache.getBackground());

        Drawable quickSection = SkinLoader.getDrawable("ctrl_frame.9.png", !SkinLoader.useFilterPreset);

        root.findViewById(ViewIds.controlFrame).setBackground(quickSection);

        // The outer margin plus one screen-scaled unit, passed as the second and fourth arguments
        // for each of the three columns.
        float width = BaseCommonScreen.outerMargin + BaseScreen.scaleToScreen(1.0f);

        BaseCommonScreen.setFixedWidth(root.findViewById(ViewIds.firstColumn), 0.0f, width, 0.0f, width);
        BaseCommonScreen.setFixedWidth(root.findViewById(ViewIds.secondColumn), 0.0f, width, 0.0f, width);
        BaseCommonScreen.setFixedWidth(root.findViewById(ViewIds.thirdColumn), 0.0f, width, 0.0f, width);

        DynamicSolidTextView title = (DynamicSolidTextView) root.findViewById(ViewIds.dialogTitle);
        title.setText(buildTitle(group, mode, res.getString(StringIds.dialogTitle)));
        title.setTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);

        CustomButton clearScenario = (CustomButton) root.findViewById(ViewIds.clearScenarioButton);
        clearScenario.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        clearScenario.setText(res.getString(StringIds.clearScenarioLabel));
        clearScenario.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);

        View ok = root.findViewById(ViewIds.closeButton);
        ok.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), TintDrawables.createStateDrawable(2, "rbutton_synthland_tclose.png", false)));

        CustomButton lp = (CustomButton) root.findViewById(ViewIds.lpButton);
        lp.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        lp.setText(res.getString(StringIds.lpLabel));
        lp.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
        // The LP button is made visible for modes 0 and 1, and for mode 2 only when
        // DeviceSupport.isModeThreeSet(). Any other case keeps the visibility from the layout.
        switch (mode)
        {
            case 0:
            case 1:
                lp.setVisibility(View.VISIBLE);
                break;

            case 2:
                if (DeviceSupport.isModeThreeSet())
                {
                    lp.setVisibility(View.VISIBLE);
                }
                break;
        }

        CustomButton clearTrack = (CustomButton) root.findViewById(ViewIds.clearTrackButton);
        // Unlike the other buttons, this one gets a single drawable instead of an on/off state
        // pair, uses the track colour for its third text colour, and starts disabled.
        clearTrack.setBackground(TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null));
        clearTrack.setText(res.getString(StringIds.clearTrackLabel));
        clearTrack.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.trackColors[2]);
        clearTrack.setEnabled(false);

        CustomButton lc = (CustomButton) root.findViewById(ViewIds.lcButton);
        lc.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        lc.setText(res.getString(StringIds.lcLabel));
        lc.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
    }
}
