/*
 * Provides the shared base for the app's screens: static helpers that look up buttons, toggles,
 * seek bars, meters, knobs, wheels and XY pads by id and dress them in skin drawables, builders
 * for settings views whose controls write straight into EmulatorCore fields and the default
 * preferences, and a set of alert dialogs. Dialogs asked for through sendErrorMessage,
 * sendInfoMessage and sendProgressDone travel as Messages to a handler that holds the screen only
 * weakly and opens the matching dialog when it processes the message. The screen keeps its
 * BaseActivity until release, which stops the progress helper and drops that reference, so methods
 * that build views or dialogs must run before it. Static state, such as currentDialog, the layout
 * flags, callCounter and the spacing constants, is shared by every screen instance. Subclasses
 * supply isInteractionLocked, which decides whether closing the error dialog may finish the
 * activity.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.seekbar.VerticalWheel;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomLinearLayout;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomPaddingToggleButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.VerticalDynamicSolidTwWithToolTip;
import com.jalvilix.android.common.xypad.XyPad;

import app.audio.util.DeviceSupport;
import app.audio.util.PercussionNames;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.ColorTint;
import app.display.IntentUtils;
import app.display.MainHandler;
import app.display.PermissionRequest;
import app.display.Prefs;
import app.display.ProgressDialogHelper;
import app.display.ProgressDrawables;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer.EmulatorCore;
import app.sequencer2.FaderListener;
import app.touch.BaseScreen;
import app.ui.ConfirmCallback;
import app.ui2.BackgroundStatePanel;
import app.ui2.IndexLabel;
import app.ui2.ParameterPanel;
import app.ui2.ToggleView;
import listener.SeekBarListener;

import java.lang.ref.WeakReference;

public abstract class BaseCommonScreen extends BaseScreen
{
	/**
	 * Processes the three message codes posted by sendErrorMessage (0), sendProgressDone (1) and
	 * sendInfoMessageWithCheck (2). It holds the screen through a WeakReference, so a queued
	 * message does not keep a released screen reachable; once the screen has been collected,
	 * messages are dropped.
	 */
	private static class ScreenMessageHandler extends MainHandler
	{
		/**
		 * Cleared by the garbage collector once nothing else references the screen; handleMessage
		 * reads it afresh for each message.
		 */
		private final WeakReference<BaseCommonScreen> outer;
		
		ScreenMessageHandler(BaseCommonScreen outer)
		{
			this.outer = new WeakReference<BaseCommonScreen>(outer);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// A null here means the screen is gone, and the whole switch is skipped, so the
			// message is discarded without any dialog.
			BaseCommonScreen screen = this.outer.get();
			if (screen != null)
			switch (msg.what)
			{
			// Error report: the payload must be an ErrorMessage, otherwise nothing is shown.
			// Whether the exception counts as an audio exception is worked out here and passed to
			// the dialog helper as its last argument.
			case 0:
			    if (msg.obj instanceof ErrorMessage)
			    {
			    	ErrorMessage msgObj = (ErrorMessage)msg.obj;
					DialogUtils.showErrorDialogWithDefault(screen.activity, msgObj.tag, msgObj.error, DeviceSupport.isAudioException(msgObj.error));
			    }
				break;

			// Code 1 carries no payload and opens the generic error dialog; sendProgressDone is
			// the method that posts this code.
			case 1:

				DialogUtils.showGenericErrorDialog(screen.activity);

				break;

			// Info message: title, body and the flag from sendInfoMessageWithCheck go to the
			// message dialog; a payload of another type is ignored.
			case 2:
                if (msg.obj instanceof InfoMessage)
                {
        			InfoMessage msgObj = (InfoMessage)msg.obj;
					DialogUtils.showMessageDialog(screen.activity, msgObj.title, msgObj.message, msgObj.dontShowAgain);

                }

			    break;
			}
		}
	}

	/**
	 * Payload for message code 0, filled in by sendErrorMessage; tag and error are passed
	 * unchanged to the error dialog.
	 */
	static class ErrorMessage
	{
		String tag;
		Exception error;
	}

	/**
	 * Payload for message code 2, filled in by sendInfoMessageWithCheck.
	 */
	static class InfoMessage
	{
		String title;
		String message;

		/**
		 * Passed to the message dialog as its don't-show-again argument; sendInfoMessage sets it
		 * to false.
		 */
		boolean dontShowAgain;
	}

	/**
	 * Static, so it is one slot for every screen: isDialogShown, dismissDialog and
	 * clearDialogIfCurrent all read this same field. clearDialogIfCurrent empties it only when the
	 * dialog passed in is the one stored, so closing an older dialog cannot clear a newer one.
	 */
	protected static Dialog currentDialog;

	/**
	 * Created with the instance; all three send methods post through this handler, and the dialogs
	 * open when it processes the messages.
	 */
	private final Handler messageHandler = new ScreenMessageHandler(this);
	
	/**
	 * Set by the constructor and set to null by release; builders and dialogs use it as their
	 * Context, so they must run before release.
	 */
	protected BaseActivity activity;
	
    /**
     * Static layout flags shared by every screen; this class neither reads nor writes them.
     */
    public static boolean tabletLayout;
    public static boolean landscapeLayout;
    /** Set while an export runs. */
    public static boolean exporting;

    /**
     * Shared count for isEveryFourthCall; between calls it stays in 0 to 3, because the fourth
     * increment resets it.
     */
    static int callCounter;

	/**
	 * Created by setupProgressBar; it stays null until then, which is why stopProgress checks it.
	 */
	protected ProgressDialogHelper progressDrawer;

	/**
	 * When set, onRequestPermissionsResult forwards each result to it; while it is null, results
	 * are dropped.
	 */
	protected PermissionRequest permissionCallback = null;

	/**
	 * These static finals are computed once, when the class is initialised, so they capture
	 * whatever scale scaleToScreen reports at that moment and do not follow later changes.
	 */
	protected static final float baseSpacing = BaseScreen.scaleToScreen(6.5f);
    /**
     * smallSpacing is the scaled 6.5 minus the scaled 2.
     */
    protected static final float smallSpacing = BaseCommonScreen.baseSpacing - BaseScreen.scaleToScreen(2);
    protected static final float halfSpacing = BaseScreen.scaleToScreen(3.25f);
    protected static final float padding = BaseScreen.scaleToScreen(3);
    protected static final float largePadding = BaseScreen.scaleToScreen(4);

	/**
	 * Derived margins: outerMargin adds the scaled 6.5 and 3.25, innerMargin subtracts them, and
	 * tinyMargin subtracts the scaled 3.25 from smallSpacing. Declaration order matters, because
	 * each of these reads fields declared above it.
	 */
	protected static final float outerMargin = BaseCommonScreen.baseSpacing + BaseCommonScreen.halfSpacing;
	protected static final float innerMargin = BaseCommonScreen.baseSpacing - BaseCommonScreen.halfSpacing;
	protected static final float tinyMargin = BaseCommonScreen.smallSpacing - BaseCommonScreen.halfSpacing;
	protected static final float labelPadding = BaseScreen.scaleToScreen(3);
    protected static final float thinPadding = BaseScreen.scaleToScreen(4);
    protected static final float strokeWidth = BaseScreen.scaleToScreen(1);

	/**
	 * layoutId is handed to BaseScreen unchanged; the activity is kept here as well because most
	 * helpers below need the concrete BaseActivity.
	 */
	public BaseCommonScreen(BaseActivity activity, Integer layoutId)
	{
		super(activity, layoutId);
		this.activity = activity;
	}

	// Returns true on every fourth call and then starts counting again.
	static boolean isEveryFourthCall()
	{
		// The increment happens before the test: starting from 0 the calls return false, false,
		// false, true, and the fourth leaves the counter at 0 again. The counter is static, so
		// calls from different screens advance the same count.
		if (++callCounter >= 4)
		{
			callCounter = 0;
			return true;
		}
		return false;
	}

	/**
	 * The label text is produced entirely by PercussionNames; the track number is passed as given.
	 */
	protected static String getCaption(int track)
	{
		return PercussionNames.formatTrackLabel(track);
	}

	protected static String getDescription(int track)
	{
		return PercussionNames.formatTwoDigitNumber(track);
	}

    /**
     * Gives the look of a disabled round button: text aligned left and centred vertically, default
     * horizontal padding, the disabled skin without an icon, and setEnabled(false). The view found
     * must be a CustomButton or the cast throws; an id that is missing gives null, and the first
     * call on it fails.
     */
    protected static CustomButton findDisabledButton(View topLevelView, int viewId)
    {
        CustomButton button = (CustomButton)topLevelView.findViewById(viewId);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setUseDefaultPaddingX(true);
        button.setBackground(TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null));
        button.setEnabled(false);
        // The text size is refreshed last, after gravity, padding and background have changed.
        button.refreshTextSize();
        return button;
    }

    /**
     * Toggle counterpart of findDisabledButton, with the same disabled skin.
     */
    protected static CustomToggleButton findDisabledToggle(View topLevelView, int viewId)
    {
        CustomToggleButton button = (CustomToggleButton)topLevelView.findViewById(viewId);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setUseDefaultPaddingX(true);
        button.setBackground(TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null));
        button.setEnabled(false);
        button.refreshTextSize();
        return button;
    }

    /**
     * The three padding factors are constants shared by every horizontal and vertical seek bar set
     * up below; changing one changes them all.
     */
    protected static float getLongSidePadding()
    {
    	return 0.0f;
    }

    protected static float getShortSidePadding()
    {
    	return 0.053846154f;
    }

    protected static float getMainPaddingFactor()
    {
    	return 0.32307693f;
    }

	/**
	 * Plain tap button, using the skin without long click.
	 */
	protected static CustomButton findButton(View topLevelView, int viewId)
	{
		return BaseCommonScreen.findButtonWithLongClick(topLevelView, viewId, false);
	}

	/**
	 * With longClick the view is made long-clickable and gets the _lc skin pair, so its look marks
	 * the long-press action; otherwise it keeps the plain on/off pair. In both cases the state
	 * drawable is built with false as its third argument, while the toggles below pass true.
	 */
	protected static CustomButton findButtonWithLongClick(View topLevelView, int viewId, boolean longClick)
	{
	    CustomButton button = (CustomButton)topLevelView.findViewById(viewId);
	    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    button.setUseDefaultPaddingX(true);
	    if (longClick)
	    {
	        button.setLongClickable(true);
	        button.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null));
	    }
	    else
	    	button.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
	    button.refreshTextSize();
	    return button;
	}

	/**
	 * Sets only alignment, padding and text size; the background from the layout is kept.
	 */
	protected static CustomButton findPlainButton(View topLevelView, int viewId)
	{
	    CustomButton button = (CustomButton)topLevelView.findViewById(viewId);
	    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    button.setUseDefaultPaddingX(true);
	    button.refreshTextSize();
	    return button;
	}

	protected static CustomToggleButton findToggle(View topLevelView, int viewId)
	{
		return BaseCommonScreen.findToggleWithIcon(topLevelView, viewId, null);
	}

	/**
	 * The icon is layered over the on/off state skin; findToggle passes null for no icon. The true
	 * third argument to createStateDrawable is what toggles use here and buttons do not.
	 */
	protected static CustomToggleButton findToggleWithIcon(View topLevelView, int viewId, Drawable icon)
	{
	    CustomToggleButton button = (CustomToggleButton)topLevelView.findViewById(viewId);
	    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    button.setUseDefaultPaddingX(true);
	    button.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), icon));
	    button.refreshTextSize();
	    return button;
	}

	/**
	 * Like findPlainButton, for a toggle: the background from the layout stays.
	 */
	protected static CustomToggleButton findPlainToggle(View topLevelView, int viewId)
	{
    	CustomToggleButton toggle = (CustomToggleButton)topLevelView.findViewById(viewId);
    	toggle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	toggle.setUseDefaultPaddingX(true);
    	toggle.refreshTextSize();
    	return toggle;
	}

	/**
	 * leftMode picks the box shape: 0 bottom, 1 middle, any other value left. With useFilterPreset
	 * on, the plain images are loaded with false as the second argument; with it off, the _off
	 * images are loaded with true. getLabelBoxOffDrawable below is the mirror and swaps which
	 * image goes with which setting.
	 */
	protected static Drawable getLabelBoxDrawable(int leftMode)
	{
	    switch (leftMode)
	    {
	    case 0:
	    	if (SkinLoader.useFilterPreset)
	    		return SkinLoader.getDrawable("track_labelbox_bottom.9.png", false);
	    	else
	    		return SkinLoader.getDrawable("track_labelbox_off_bottom.9.png", true);

	    case 1:
	    	if (SkinLoader.useFilterPreset)
	    		return SkinLoader.getDrawable("track_labelbox_middle.9.png", false);
	    	else
	    		return SkinLoader.getDrawable("track_labelbox_off_middle.9.png", true);
	    	
	    default:
	    	if (SkinLoader.useFilterPreset)
	    		return SkinLoader.getDrawable("track_labelbox_left.9.png", false);
	    	else
	    		return SkinLoader.getDrawable("track_labelbox_off_left.9.png", true);
	    }
	}

    /**
     * This frame background always passes true as the second argument, while applyFrameWithLayer
     * ties it to useFilterPreset.
     */
    protected static void applyFrameBackground(View frame)
    {
        frame.setBackground(SkinLoader.getDrawable("ctrl_frame.9.png", true));
    }

	/**
	 * Mirror of getLabelBoxDrawable: for each leftMode the image choice is swapped, so the
	 * preset-on case loads the _off image and the preset-off case the plain one.
	 * styleSolidTextView calls this with a row index as leftMode.
	 */
	protected static Drawable getLabelBoxOffDrawable(int leftMode)
	{
	    switch (leftMode)
	    {
	    case 0:
	    	if (SkinLoader.useFilterPreset)
	    		return SkinLoader.getDrawable("track_labelbox_off_bottom.9.png", false);
	    	else
	    		return SkinLoader.getDrawable("track_labelbox_bottom.9.png", true);

	    case 1:
	    	if (SkinLoader.useFilterPreset)
	    		return SkinLoader.getDrawable("track_labelbox_off_middle.9.png", false);
	    	else
	    		return SkinLoader.getDrawable("track_labelbox_middle.9.png", true);

	    default:
	    	if (SkinLoader.useFilterPreset)
	    		return SkinLoader.getDrawable("track_labelbox_off_left.9.png", false);
	    	else
	    		return SkinLoader.getDrawable("track_labelbox_left.9.png", true);
	    }
	}

	/**
	 * The skin is a fixed on or off image rather than a state drawable, so the look follows the on
	 * argument and not the pressed or checked state; setVirtualOn records the same flag on the
	 * button.
	 */
	protected static void setButtonState(CustomButton button, boolean on, CharSequence text)
	{
		button.setBackground(TintDrawables.createLayered(SkinLoader.getDrawable(on ? "rbutton_on.9.png" : "rbutton_off.9.png"), null));
		button.setVirtualOn(on);
		button.setText(text);
	}

	/**
	 * Uses halfSpacing on all four sides.
	 */
	protected static void applyDefaultFrame(View frameView, View labelView)
	{
		BaseCommonScreen.applyFrame(frameView, labelView, BaseCommonScreen.halfSpacing, BaseCommonScreen.halfSpacing, BaseCommonScreen.halfSpacing, BaseCommonScreen.halfSpacing);
	}

	protected static void applyFrame(View frameView, View labelView, float topMargin, float bottomMargin, float leftMargin, float rightMargin)
	{
		BaseCommonScreen.applyFrameWithLayer(frameView, labelView, topMargin, bottomMargin, leftMargin, rightMargin, false);
	}

	/**
	 * Tints the label first, then sets the frame. Under software rendering the frame is drawn in a
	 * software layer unless skipLayout is set; with hardware acceleration no layer type is set
	 * here. Margins come last through BaseScreen.applyMargins, in the top, bottom, left, right
	 * order of the arguments.
	 */
	protected static void applyFrameWithLayer(View frameView, View labelView, float topMargin, float bottomMargin, float leftMargin, float rightMargin, boolean skipLayout)
	{
	    BaseCommonScreen.tintTextView(labelView);
		frameView.setBackground(SkinLoader.getDrawable("ctrl_frame.9.png", !SkinLoader.useFilterPreset));
		if (!AppSettings.isHardwareAccelerated() && !skipLayout)
			frameView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		BaseScreen.applyMargins(frameView, topMargin, bottomMargin, leftMargin, rightMargin);
	}

    /**
     * Null labels and labels that are not TextViews are skipped, so callers may pass a frame
     * without a label.
     */
    protected static void tintTextView(View labelView)
    {
        if (labelView != null)
        {
            if (labelView instanceof TextView)
                ((TextView)labelView).setTextColor(AppSettings.backgroundColors[1]);
        }
    }

    /**
     * The mapping differs from the label boxes: 1 gives the "h" skin, 0 the "v" skin, other values
     * the "n" skin. The Inverted look leaves the screen's colours as they are, so the dim text on
     * it stays readable in both looks.
     */
    protected static void setScreenButtonBackground(View screenButton, TextView screenLabel, int leftMode)
    {
    	// The dim text colour for the label is set after the switch, whichever skin was chosen,
    	// the default included.
    	switch (leftMode)
    	{
    	case 1:
    		screenButton.setBackground(SkinLoader.getDrawable("rbutton_screen_h.9.png", SkinLoader.useFilterPreset));
    		break;

    	case 0:
    		screenButton.setBackground(SkinLoader.getDrawable("rbutton_screen_v.9.png", SkinLoader.useFilterPreset));
    		break;

    	default:
    		screenButton.setBackground(SkinLoader.getDrawable("rbutton_screen_n.9.png", SkinLoader.useFilterPreset));
    		break;
    	}

    	setDimTextColor(screenLabel);
    }

	protected static void setDimBackground(View contentView)
	{
    	// 0xB3000000 is ARGB black with alpha 0xB3 (179 of 255), about 70 percent opaque;
    	// setDimTextColor uses the same value for text.
    	contentView.setBackgroundColor(0xB3000000);
	}

	protected static void setDimTextColor(TextView dimView)
	{
    	dimView.setTextColor(0xB3000000);
	}

	protected static void setLabelBoxBottom(View contentView)
	{
    	contentView.setBackground(SkinLoader.getDrawable("labelbox_bottom.9.png", !SkinLoader.useFilterPreset));
	}

	/**
	 * Makes a horizontal divider: track colour, height forced to the stroke width from
	 * TintDrawables, then margins. The view must already have layout params, because
	 * getLayoutParams is read and changed in place.
	 */
	protected static void setFixedHeight(View sectionDivider, float topMargin, float bottomMargin, float leftMargin, float rightMargin)
	{
		sectionDivider.setBackgroundColor(ColorTheme.getTrackColor());
		ViewGroup.LayoutParams sectionDividerLP = sectionDivider.getLayoutParams();
		sectionDividerLP.height = TintDrawables.getStrokeWidth();
		sectionDivider.setLayoutParams(sectionDividerLP);
		BaseScreen.applyMargins(sectionDivider, topMargin, bottomMargin, leftMargin, rightMargin);
	}
	
	/**
	 * A text box factor of 0.21 and a bottom padding of 0.17 place the text low in the button and
	 * centred across it; the three colours come from index 2 of each palette. setupPaddedToggle
	 * applies the same settings to a toggle.
	 */
	protected static void setupPaddedButton(CustomPaddingButton button, String text)
	{
    	button.setCustomTextBoxFactor(0.21f);
    	button.setBottomPaddingFactor(0.17f);
    	button.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		button.setText(text);

        button.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
	}

	protected static void setupPaddedToggle(CustomPaddingToggleButton toggle, String text)
	{
		toggle.setCustomTextBoxFactor(0.21f);
		toggle.setBottomPaddingFactor(0.17f);
		toggle.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		toggle.setText(text);

        toggle.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
	}

	/**
	 * Same pattern as setLabelBoxBottom, with the left image.
	 */
	protected static void setLabelBoxLeft(View contentView)
	{
    	contentView.setBackground(SkinLoader.getDrawable("labelbox_left.9.png", !SkinLoader.useFilterPreset));
	}

    protected static String getLabelText(int track)
    {
        return PercussionNames.formatVtLabel(track);
    }

	/**
	 * Vertical counterpart of setFixedHeight: the width becomes the stroke width.
	 */
	protected static void setFixedWidth(View sectionDivider, float topMargin, float bottomMargin, float leftMargin, float rightMargin)
	{
		sectionDivider.setBackgroundColor(ColorTheme.getTrackColor());
		ViewGroup.LayoutParams sectionDividerLP = sectionDivider.getLayoutParams();
		sectionDividerLP.width = TintDrawables.getStrokeWidth();
		sectionDivider.setLayoutParams(sectionDividerLP);
        BaseScreen.applyMargins(sectionDivider, topMargin, bottomMargin, leftMargin, rightMargin);
	}

    protected static String getTitleText(int track)
    {
        return PercussionNames.getLetterGroup(track);
    }

	protected static String getPaddedText(int track)
	{
		// 16 is passed to PercussionNames along with the track.
		return PercussionNames.formatPatternLabel(track, 16);
	}

	/**
	 * Styles a horizontal seek bar: padding factors, background skin, side margins of one skin
	 * scale unit, font and popup through the container, then a progress drawable picked by mode.
	 * The layout params must be MarginLayoutParams, so the seek bar has to sit in a parent that
	 * supplies them, or the cast throws.
	 */
	protected void setupHorizontalSeek(HorizontalSeekBar seek, int mode)
	{
        seek.setHorizontalPaddingFactor(BaseCommonScreen.getMainPaddingFactor());
        seek.setLongSideSkinPaddingFactor(BaseCommonScreen.getLongSidePadding());
        seek.setShortSideSkinPaddingFactor(BaseCommonScreen.getShortSidePadding());
        seek.setBackgroundSkin(SkinLoader.getDrawable("rseek_bgskin.9.png", true));

    	ViewGroup.MarginLayoutParams seekTrackerLP = (ViewGroup.MarginLayoutParams)seek.getLayoutParams();
    	int carryAdjust = SkinLoader.getScale();
    	// Margins go left and right only for a horizontal bar; the vertical version puts them top
    	// and bottom.
    	seekTrackerLP.setMargins(carryAdjust, 0, carryAdjust, 0);
    	seek.setLayoutParams(seekTrackerLP);

        seek.applyFont(container, getTypeface());

        Drawable progressDrawable;
        // Only mode 2 differs: a single dark primary image with a secondary layer, and bars
        // overlay turned on. Every other mode, 0 and 1 included, uses transparent primary and
        // secondary layers over the background.
        switch (mode)
        {
        default:
        	progressDrawable = ProgressDrawables.createHorizontalProgress
				(
					TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_h_bg.9.png", true)),
					SkinLoader.getDrawable("rseek_h_transp.9.png"),
					SkinLoader.getDrawable("rseek_h_transp.9.png")
				);
        	break;

        case 2:
        	progressDrawable = ProgressDrawables.createHorizontalProgress
				(
					TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_h_bg.9.png", true)),
					SkinLoader.getDrawable("rseek_h_black_single.9.png", true),
					SkinLoader.getDrawable("rseek_h_sec_single.9.png")
				);
        	seek.setBarsOverlay(true);
        	break;
        }

        seek.setProgressDrawable(progressDrawable);
        seek.setThumbPrim(SkinLoader.getDrawable("rseek_h_thumb_prim.png"));
        seek.setThumbDisabled(SkinLoader.getDrawable("rseek_h_thumb_disabled.png"));
	}

	/**
	 * The range is set to 0 to 100, so callers feed percentages; no margins are touched here,
	 * unlike the small meter.
	 */
	protected void setupHorizontalMeter(HorizontalProgressBar meter)
	{
        Drawable vuDrawable = ProgressDrawables.createHorizontalProgress
	        	(
	        		SkinLoader.getDrawable("rvumeter_h_bg.png"),
	        		SkinLoader.getDrawable("rvumeter_h_left.png"),
	        		SkinLoader.getDrawable("rvumeter_h_right.png")
	        	);

        meter.setProgressDrawable(vuDrawable);
        meter.setMax(100);
	}

	protected void setupSmallHorizontalMeter(HorizontalProgressBar meter)
	{
    	ViewGroup.MarginLayoutParams meterLP = (ViewGroup.MarginLayoutParams)meter.getLayoutParams();
    	int extMarginX = SkinLoader.getScale();
    	// The horizontal margin is the skin scale times 1.75, rounded by adding 0.5 before
    	// truncation: scale 2 gives 3.5 + 0.5 = 4, and scale 3 gives 5.25 + 0.5 = 5.75, truncated
    	// to 5. Vertical margins stay at one scale unit.
    	int margin = (int)(extMarginX * 1.75f + 0.5f);
    	meterLP.setMargins(margin, extMarginX, margin, extMarginX);
    	meter.setLayoutParams(meterLP);

        Drawable vuDrawable = ProgressDrawables.createHorizontalProgress
	        	(
	        		SkinLoader.getDrawable("rvumetersmall_h_bg.png"),
	        		SkinLoader.getDrawable("rvumetersmall_h_left.png"),
	        		SkinLoader.getDrawable("rvumetersmall_h_right.png")
	        	);

        meter.setProgressDrawable(vuDrawable);
        meter.setMax(100);
	}

	/**
	 * Builds the modulation settings panel: five waveform toggles acting as a single choice, an
	 * invert toggle, and two linked percentage bars (upper 1 to 100, lower 0 to 99) with plus and
	 * minus buttons. Every control writes straight into EmulatorCore fields and into the default
	 * preferences, so a change takes effect and is saved at once. The returned view is not
	 * attached anywhere here.
	 */
	protected View createModulationView()
	{
		final Resources res = getResources();
		LayoutInflater inflater = LayoutInflater.from(this.activity);

		View modView = inflater.inflate(LayoutIds.genModSettings, null);

        BaseCommonScreen.applyFrameBackground(modView.findViewById(ViewIds.modFrameWaveform));
        BaseCommonScreen.applyFrameBackground(modView.findViewById(ViewIds.modFrameUpper));
        BaseCommonScreen.applyFrameBackground(modView.findViewById(ViewIds.modFrameLower));

        final Prefs.Reader prefs = Prefs.getDefaultPrefs(BaseCommonScreen.this.activity);

        // Read once to set the initial checks; afterwards each click sets the field and its own
        // check directly.
        int presetIndex = EmulatorCore.presetIndex;

		final CustomToggleButton sonarButton = BaseCommonScreen.findToggleWithIcon(modView, ViewIds.waveTriangle, TintDrawables.createDefaultStateDrawable("rbutton_mainland_ttriangle.png", true));
		final CustomToggleButton clave1Button = BaseCommonScreen.findToggleWithIcon(modView, ViewIds.waveSaw, TintDrawables.createDefaultStateDrawable("rbutton_mainland_tsaw.png", true));
		final CustomToggleButton clave2Button = BaseCommonScreen.findToggleWithIcon(modView, ViewIds.wavePulse, TintDrawables.createDefaultStateDrawable("rbutton_mainland_tpulse.png", true));
		final CustomToggleButton digi1Button = BaseCommonScreen.findToggleWithIcon(modView, ViewIds.waveTriplePeak, TintDrawables.createDefaultStateDrawable("rbutton_mainland_ttriplepeak.png", true));
		final CustomToggleButton digi2Button = BaseCommonScreen.findToggleWithIcon(modView, ViewIds.waveSine, TintDrawables.createDefaultStateDrawable("rbutton_mainland_tsine.png", true));

		// Only the toggle matching presetIndex starts checked; a value outside 0 to 4 leaves all
		// five unchecked.
		sonarButton.setChecked(presetIndex == 0);
		clave1Button.setChecked(presetIndex == 1);
		clave2Button.setChecked(presetIndex == 2);
		digi1Button.setChecked(presetIndex == 3);
		digi2Button.setChecked(presetIndex == 4);

		// Each of the five click handlers follows the same steps: store its index in
		// EmulatorCore.presetIndex, save it under genModWaveformType, then check itself and
		// uncheck the other four, because nothing else ties the toggles together. A tap on a
		// toggle that is already checked keeps it checked.
		sonarButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
	    				EmulatorCore.presetIndex = 0;
	    				Prefs.Reader.Writer editor = prefs.edit();
	    				editor.putInt("genModWaveformType", EmulatorCore.presetIndex);
	    				editor.apply();
	    				sonarButton.setChecked(true);
	    				clave1Button.setChecked(false);
	    				clave2Button.setChecked(false);
	    				digi1Button.setChecked(false);
	    				digi2Button.setChecked(false);
					}
				}
		);

		clave1Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
	    				EmulatorCore.presetIndex = 1;
	    				Prefs.Reader.Writer editor = prefs.edit();
	    				editor.putInt("genModWaveformType", EmulatorCore.presetIndex);
	    				editor.apply();
	    				sonarButton.setChecked(false);
	    				clave1Button.setChecked(true);
	    				clave2Button.setChecked(false);
	    				digi1Button.setChecked(false);
	    				digi2Button.setChecked(false);
					}
				}
		);

		clave2Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
	    				EmulatorCore.presetIndex = 2;
	    				Prefs.Reader.Writer editor = prefs.edit();
	    				editor.putInt("genModWaveformType", EmulatorCore.presetIndex);
	    				editor.apply();
	    				sonarButton.setChecked(false);
	    				clave1Button.setChecked(false);
	    				clave2Button.setChecked(true);
	    				digi1Button.setChecked(false);
	    				digi2Button.setChecked(false);
					}
				}
		);

		digi1Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
	    				EmulatorCore.presetIndex = 3;
	    				Prefs.Reader.Writer editor = prefs.edit();
	    				editor.putInt("genModWaveformType", EmulatorCore.presetIndex);
	    				editor.apply();
	    				sonarButton.setChecked(false);
	    				clave1Button.setChecked(false);
	    				clave2Button.setChecked(false);
	    				digi1Button.setChecked(true);
	    				digi2Button.setChecked(false);
					}
				}
		);

		digi2Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
	    				EmulatorCore.presetIndex = 4;
	    				Prefs.Reader.Writer editor = prefs.edit();
	    				editor.putInt("genModWaveformType", EmulatorCore.presetIndex);
	    				editor.apply();
	    				sonarButton.setChecked(false);
	    				clave1Button.setChecked(false);
	    				clave2Button.setChecked(false);
	    				digi1Button.setChecked(false);
	    				digi2Button.setChecked(true);
					}
				}
		);

		CustomToggleButton invertButton = BaseCommonScreen.findToggle(modView, ViewIds.waveInvert);
		// Centred text, unlike the left-aligned default from findToggle.
		invertButton.setGravity(Gravity.CENTER);

		invertButton.setChecked(EmulatorCore.invert);
		invertButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// The toggle has already flipped its checked state when onClick runs, so
						// isChecked gives the new value to store.
						EmulatorCore.invert = ((CompoundButton)arg0).isChecked();
	    				Prefs.Reader.Writer editor = prefs.edit();
	    				editor.putBoolean("genModWaveformInvert", EmulatorCore.invert);
	    				editor.apply();
					}
				}
		);

		// Upper bar progress is the percentage minus one, with a max of 99, so the bar covers 1 to
		// 100 percent: 50 percent shows as progress 49. A stored value of 0 gives progress -1,
		// which SeekBar clamps to 0.
		final int upperLimit = EmulatorCore.volumePercent;
		final TextView upperPercentView = (TextView)modView.findViewById(ViewIds.upperPercentText);
		upperPercentView.setText(res.getString(StringIds.percentValue, upperLimit));

		final SeekBar upperLimitSeek = (SeekBar)modView.findViewById(ViewIds.upperLimitSeek);
        upperLimitSeek.setMax(99);
        upperLimitSeek.setProgress(upperLimit - 1);

		// Lower bar progress equals the percentage directly: 0 to 99, with a max of 99.
		final int lowerLimit = EmulatorCore.offsetPercent;
		final TextView lowerPercentView = (TextView)modView.findViewById(ViewIds.lowerPercentText);
		lowerPercentView.setText(res.getString(StringIds.percentValue, lowerLimit));

		final SeekBar lowerLimitSeek = (SeekBar)modView.findViewById(ViewIds.lowerLimitSeek);
    	lowerLimitSeek.setMax(99);
    	lowerLimitSeek.setProgress(lowerLimit);

    	// Every handler keeps this rule: the lower bar's progress never exceeds the upper bar's,
    	// so offsetPercent stays at least one below volumePercent. Only user drags are handled
    	// here; the setProgress calls below report fromUser false and are ignored, so the two bars
    	// do not feed back into each other.
    	upperLimitSeek.setOnSeekBarChangeListener(new SeekBarListener()
		        {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							int actualUpperLimit = progress + 1;
    						EmulatorCore.volumePercent = actualUpperLimit;
    						upperPercentView.setText(res.getString(StringIds.percentValue, actualUpperLimit));
    						Prefs.Reader.Writer editor = prefs.edit();
    						editor.putInt("genModUpperPercent", EmulatorCore.volumePercent);
    						// Example: the lower bar is at 60 and the upper is dragged to progress
    						// 40 (41 percent); 60 > 40, so the lower bar is pulled to 40, and both
    						// keys are saved in the one apply.
    						if (lowerLimitSeek.getProgress() > progress)
    						{
    							lowerLimitSeek.setProgress(progress);
        						EmulatorCore.offsetPercent = progress;
        						lowerPercentView.setText(res.getString(StringIds.percentValue, progress));
        						editor.putInt("genModLowerPercent", EmulatorCore.offsetPercent);
    						}
    						editor.apply();
		                }
					}
		        }
        );

    	// The buttons step the bar by one and repeat the seek handler's work themselves, because a
    	// setProgress from code is not treated as a user change. At progress 0 a minus press stays
    	// at 0, which keeps the upper limit at 1 percent.
    	modView.findViewById(ViewIds.upperMinus).setOnClickListener(new View.OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
						int progress = upperLimitSeek.getProgress() - 1;
						if (progress < 0)
							progress = 0;
						upperLimitSeek.setProgress(progress);
						int actualUpperLimit = progress + 1;
						EmulatorCore.volumePercent = actualUpperLimit;
						upperPercentView.setText(res.getString(StringIds.percentValue, actualUpperLimit));
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("genModUpperPercent", EmulatorCore.volumePercent);
						if (lowerLimitSeek.getProgress() > progress)
						{
							lowerLimitSeek.setProgress(progress);
							EmulatorCore.offsetPercent = progress;
							lowerPercentView.setText(res.getString(StringIds.percentValue, progress));
							editor.putInt("genModLowerPercent", EmulatorCore.offsetPercent);
						}
						editor.apply();
    	            }
    	        }
    	);

    	modView.findViewById(ViewIds.upperPlus).setOnClickListener(new View.OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
						int progress = upperLimitSeek.getProgress() + 1;
						// Clamped to the bar's max of 99, so a press at 100 percent stays at 100.
						if (progress > upperLimitSeek.getMax())
							progress = upperLimitSeek.getMax();
						upperLimitSeek.setProgress(progress);
						int actualUpperLimit = progress + 1;
						EmulatorCore.volumePercent = actualUpperLimit;
						upperPercentView.setText(res.getString(StringIds.percentValue, actualUpperLimit));
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("genModUpperPercent", EmulatorCore.volumePercent);
						if (lowerLimitSeek.getProgress() > progress)
						{
							lowerLimitSeek.setProgress(progress);
							EmulatorCore.offsetPercent = progress;
							lowerPercentView.setText(res.getString(StringIds.percentValue, progress));
							editor.putInt("genModLowerPercent", EmulatorCore.offsetPercent);
						}
						editor.apply();
    	            }
    	        }
    	);

    	// Mirror of the upper handler: when the new lower progress passes the upper progress, the
    	// upper bar is raised to match. Example: upper at progress 49 (50 percent), lower dragged
    	// to 70; the upper bar becomes progress 70 and volumePercent 71.
    	lowerLimitSeek.setOnSeekBarChangeListener(new SeekBarListener()
		        {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
	    					EmulatorCore.offsetPercent = progress;
	    					lowerPercentView.setText(res.getString(StringIds.percentValue, progress));
	    					Prefs.Reader.Writer editor = prefs.edit();
	    					editor.putInt("genModLowerPercent", EmulatorCore.offsetPercent);
	    					if (upperLimitSeek.getProgress() < progress)
	    					{
	    						upperLimitSeek.setProgress(progress);
	    						int actualUpperLimit = progress + 1;
	        					EmulatorCore.volumePercent = actualUpperLimit;
	        					upperPercentView.setText(res.getString(StringIds.percentValue, actualUpperLimit));
	        					editor.putInt("genModUpperPercent", EmulatorCore.volumePercent);
	    					}
	    					editor.apply();
		                }
					}
		        }
        );

    	// The floor is 0; the upper bar is raised only if it sits below the new lower value.
    	modView.findViewById(ViewIds.lowerMinus).setOnClickListener(new View.OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
						int progress = lowerLimitSeek.getProgress() - 1;
						if (progress < 0)
							progress = 0;
						lowerLimitSeek.setProgress(progress);
						EmulatorCore.offsetPercent = progress;
						lowerPercentView.setText(res.getString(StringIds.percentValue, progress));
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("genModLowerPercent", EmulatorCore.offsetPercent);
						if (upperLimitSeek.getProgress() < progress)
						{
							upperLimitSeek.setProgress(progress);
							int actualUpperLimit = progress + 1;
							EmulatorCore.volumePercent = actualUpperLimit;
							upperPercentView.setText(res.getString(StringIds.percentValue, actualUpperLimit));
							editor.putInt("genModUpperPercent", EmulatorCore.volumePercent);
						}
						editor.apply();
    	            }
    	        }
    	);

    	// The ceiling is 99; if the upper bar lies below the new value it is raised with it.
    	// Stepping the lower bar from 98 to 99 with the upper bar at 98 lifts the upper bar to
    	// progress 99, which is 100 percent.
    	modView.findViewById(ViewIds.lowerPlus).setOnClickListener(new View.OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
						int progress = lowerLimitSeek.getProgress() + 1;
						if (progress > lowerLimitSeek.getMax())
							progress = lowerLimitSeek.getMax();
						lowerLimitSeek.setProgress(progress);
						EmulatorCore.offsetPercent = progress;
						lowerPercentView.setText(res.getString(StringIds.percentValue, progress));
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("genModLowerPercent", EmulatorCore.offsetPercent);
						if (upperLimitSeek.getProgress() < progress)
						{
							upperLimitSeek.setProgress(progress);
							int actualUpperLimit = progress + 1;
							EmulatorCore.volumePercent = actualUpperLimit;
							upperPercentView.setText(res.getString(StringIds.percentValue, actualUpperLimit));
							editor.putInt("genModUpperPercent", EmulatorCore.volumePercent);
						}
						editor.apply();
    	            }
    	        }
    	);

    	return modView;
	}

    /**
     * Mode 2 styling: the single-bar look with bars overlay.
     */
    protected void setupHorizontalSeekAt(int viewId)
    {
    	setupHorizontalSeek((HorizontalSeekBar)findView(viewId), 2);
    }

    /**
     * Builds the random modulation range panel: one bar plus plus and minus buttons over
     * EmulatorCore.lowThreshold, with a range of 2 to 75 percent, saved under
     * randomModRangePercent.
     */
    protected View createRandomRangeView()
	{
		final Resources res = getResources();
		LayoutInflater inflater = LayoutInflater.from(this.activity);

		View rrView = inflater.inflate(LayoutIds.randomModRange, null);

        BaseCommonScreen.applyFrameBackground(rrView.findViewById(ViewIds.rangeFrame));

        final Prefs.Reader prefs = Prefs.getDefaultPrefs(BaseCommonScreen.this.activity);

		final int rangePercent = EmulatorCore.lowThreshold;
		final TextView rangeView = (TextView)rrView.findViewById(ViewIds.rangeValueText);
		rangeView.setText(res.getString(StringIds.rangePercentValue, rangePercent));

		final SeekBar rangeSeek = (SeekBar)rrView.findViewById(ViewIds.rangeSeek);
		// Progress is the value minus 2, with a max of 73, so 0 to 73 maps to 2 to 75: a value of
		// 10 sits at progress 8.
		rangeSeek.setMax(73);
        rangeSeek.setProgress(rangePercent - 2);

        rangeSeek.setOnSeekBarChangeListener(new SeekBarListener()
		        {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							int actualProgress = progress + 2;
	    					EmulatorCore.lowThreshold = actualProgress;
	    					rangeView.setText(res.getString(StringIds.rangePercentValue, actualProgress));
	    					Prefs.Reader.Writer editor = prefs.edit();
	    					editor.putInt("randomModRangePercent", actualProgress);
	    					editor.apply();
		                }
					}
		        }
        );

		// The buttons step from the stored field, not from the bar, clamp to 2 to 75, then move
		// the bar to match; that setProgress reports fromUser false, so the seek handler does not
		// write a second time.
		rrView.findViewById(ViewIds.rangeMinus).setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View arg0)
					{
						int progress = EmulatorCore.lowThreshold - 1;
						if (progress < 2)
							progress = 2;
						EmulatorCore.lowThreshold = progress;
						rangeView.setText(res.getString(StringIds.rangePercentValue, progress));
						rangeSeek.setProgress(progress - 2);
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("randomModRangePercent", progress);
						editor.apply();
					}
		        }
        );

		rrView.findViewById(ViewIds.rangePlus).setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View arg0)
					{
						int progress = EmulatorCore.lowThreshold + 1;
						if (progress > 75)
							progress = 75;
						EmulatorCore.lowThreshold = progress;
						rangeView.setText(res.getString(StringIds.rangePercentValue, progress));
						rangeSeek.setProgress(progress - 2);
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("randomModRangePercent", progress);
						editor.apply();
					}
		        }
        );

        return rrView;
	}
	
    protected void setupVerticalSeekAt(int viewId)
    {
    	this.setupVerticalSeekStyled((VerticalSeekBar)findView(viewId), 2, 0, true);
    }

    /**
     * Same design as the range panel, for EmulatorCore.highThreshold: 5 to 63, saved under
     * randomVelRange and shown with the velocity string.
     */
    protected View createRandomVelocityView()
	{
		final Resources res = getResources();
		LayoutInflater inflater = LayoutInflater.from(this.activity);

		View rvView = inflater.inflate(LayoutIds.randomVelRange, null);

        BaseCommonScreen.applyFrameBackground(rvView.findViewById(ViewIds.rangeFrame));

        final Prefs.Reader prefs = Prefs.getDefaultPrefs(BaseCommonScreen.this.activity);

		final int velocity = EmulatorCore.highThreshold;
		final TextView velocityTextView = (TextView)rvView.findViewById(ViewIds.rangeValueText);
		velocityTextView.setText(res.getString(StringIds.velocityRangeValue, velocity));

		final SeekBar velocitySeek = (SeekBar)rvView.findViewById(ViewIds.rangeSeek);
		// A max of 58 with an offset of 5 covers 5 to 63: progress 0 is 5 and progress 58 is 63.
		velocitySeek.setMax(58);
		velocitySeek.setProgress(velocity - 5);

		velocitySeek.setOnSeekBarChangeListener(new SeekBarListener()
		        {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							int actualProgress = progress + 5;
	    					EmulatorCore.highThreshold = actualProgress;
	    					velocityTextView.setText(res.getString(StringIds.velocityRangeValue, actualProgress));
	    					Prefs.Reader.Writer editor = prefs.edit();
	    					editor.putInt("randomVelRange", actualProgress);
	    					editor.apply();
		                }
					}
		        }
        );

		// The clamp bounds 5 and 63 match the bar's offset and max, so the bar receives only 0 to
		// 58.
		rvView.findViewById(ViewIds.rangeMinus).setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View arg0)
					{
						int progress = EmulatorCore.highThreshold - 1;
						if (progress < 5)
							progress = 5;
						EmulatorCore.highThreshold = progress;
						velocityTextView.setText(res.getString(StringIds.velocityRangeValue, progress));
						velocitySeek.setProgress(progress - 5);
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("randomVelRange", progress);
						editor.apply();
					}
		        }
        );

		rvView.findViewById(ViewIds.rangePlus).setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View arg0)
					{
						int progress = EmulatorCore.highThreshold + 1;
						if (progress > 63)
							progress = 63;
						EmulatorCore.highThreshold = progress;
						velocityTextView.setText(res.getString(StringIds.velocityRangeValue, progress));
						velocitySeek.setProgress(progress - 5);
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("randomVelRange", progress);
						editor.apply();
					}
		        }
        );

        return rvView;
	}

    /**
     * Mode 2, with popups attached.
     */
    protected void setupXyPadAt(int viewId)
    {
        this.setupXyPad((XyPad)findView(viewId), 2, true);
    }

    /** Receives the steps chosen in a step range view, counted from 0. */
    interface StepRangeListener
    {
        /**
         * Both values are bar progresses counted from 0; end may be at or before start, which the
         * view shows as the rest of the row.
         */
        void onRange(int start, int end);
    }

    /**
     * Two seek bars over the steps of a pattern: the first and the last step an edit covers. A
     * last step not after the first one means the rest of the row. Every move is handed on.
     */
    protected View createStepRangeView(int steps, int start, int end, final StepRangeListener listener)
    {
        // Builds the four views in code and stacks them vertically; steps must be at least 1 for
        // the max to be non-negative. Example: with 16 steps both bars run from 0 to 15 and show 1
        // to 16.
        final Resources res = getResources();
        LinearLayout rangeView = new LinearLayout(this.activity);
        rangeView.setOrientation(LinearLayout.VERTICAL);
        final TextView startText = new TextView(this.activity);
        final SeekBar startSeek = new SeekBar(this.activity);
        final TextView endText = new TextView(this.activity);
        final SeekBar endSeek = new SeekBar(this.activity);
        startSeek.setMax(steps - 1);
        endSeek.setMax(steps - 1);
        startSeek.setProgress(start);
        endSeek.setProgress(end);

        SeekBarListener seekListener = new SeekBarListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The listener ignores which bar moved and reads both again, so one instance
                // serves both bars.
                int first = startSeek.getProgress();
                int last = endSeek.getProgress();
                startText.setText(res.getString(R.string.stepRangeStart, first + 1));
                // When last is not greater than first, the end label switches to the to-end text:
                // a start at step 5 with the end at step 3 reads as from 5 to the end.
                endText.setText(last > first ? res.getString(R.string.stepRangeEnd, last + 1) : res.getString(R.string.stepRangeToEnd));
                // Only user drags reach the listener; the first call below and any setProgress
                // from code only refresh the labels.
                if (fromUser) listener.onRange(first, last);
            }
        };
        // Called once by hand, before the listeners are attached, so both labels show the starting
        // values; fromUser false keeps the outside listener quiet.
        seekListener.onProgressChanged(startSeek, start, false);
        startSeek.setOnSeekBarChangeListener(seekListener);
        endSeek.setOnSeekBarChangeListener(seekListener);

        rangeView.addView(startText);
        rangeView.addView(startSeek);
        rangeView.addView(endText);
        rangeView.addView(endSeek);
        return rangeView;
    }

	/**
	 * Knob skin with tooltip and font.
	 */
	protected void setupKnob(final RotaryKnob rotaryKnob)
	{
		this.setupKnobSkin(rotaryKnob, true);
	}

    /**
     * Dismisses whatever dialog sits in the shared static slot, which another screen may have set;
     * it does not clear the slot.
     */
    public void dismissDialog()
    {
		if (currentDialog != null)
			currentDialog.dismiss();
    }

    /**
     * The background skin gets overlay 2, and the tooltip is attached only when withFont is set.
     * The 122 frame images are loaded by name, each formatted from a string resource with a number
     * from 1004 to 1125, and a separate image serves the disabled state.
     */
    protected void setupKnobSkin(final RotaryKnob rotaryKnob, boolean withFont)
    {
    	final Resources res = getResources();

        Drawable bgSkin = SkinLoader.getDrawable("rknob/rknob_bg.png", true);
        bgSkin = TintDrawables.applyOverlay(2, bgSkin);
        rotaryKnob.setBackgroundSkin(bgSkin);

        if (withFont)
        	rotaryKnob.setupTooltip(container, getTypeface());

        Drawable[] knobImages = new Drawable[122];
        // The array length and the loop bound must match; changing the frame count means changing
        // both.
        for (int i = 0; i < 122; i++)
        	knobImages[i] = SkinLoader.getDrawable(res.getString(StringIds.knobFrameName, 1004 + i));

        Drawable disabledKnobImage = SkinLoader.getDrawable("rknob/rknob_disabled.png");
		rotaryKnob.setSkinDrawables(knobImages, disabledKnobImage);
    }

	/**
	 * Strips the bar down: no progress drawable and no thumb, only the side padding factors and
	 * the font. Unlike setupHorizontalSeek it sets no main padding factor, no background skin and
	 * no margins.
	 */
	protected void setupHorizontalSeekPlain(HorizontalSeekBar seek)
	{
	    seek.setLongSideSkinPaddingFactor(BaseCommonScreen.getLongSidePadding());
	    seek.setShortSideSkinPaddingFactor(BaseCommonScreen.getShortSidePadding());

	    seek.applyFont(container, getTypeface());

	    seek.setProgressDrawable(null);
	    seek.setThumbPrim(null);
	}

    /**
     * Single-bar default style with font, through setupVerticalSeekMode.
     */
    protected void setupVerticalSeekPlain(int viewId)
    {
    	this.setupVerticalSeekMode((VerticalSeekBar)findView(viewId), false, 0);
    }

    /**
     * controlOnly is passed as the dual flag, so true gives the dual style.
     */
    protected void setupVerticalSeekOnOff(int viewId, boolean controlOnly)
    {
    	this.setupVerticalSeekMode((VerticalSeekBar)findView(viewId), controlOnly, 0);
    }

    protected void setupVerticalSeek(VerticalSeekBar seek)
    {
    	this.setupVerticalSeekMode(seek, false, 0);
    }
    
    /**
     * Vertical counterpart of setupHorizontalSeek, with margins of one skin scale unit above and
     * below. enlarge reaches applyFont only when withFont is set. Mode 1 gives dual bars with a
     * secondary thumb, mode 2 single bars with overlay, and any other value a single bar with a
     * transparent secondary layer.
     */
    protected void setupVerticalSeekStyled(VerticalSeekBar seek, int mode, int enlarge, boolean withFont)
    {
        seek.setVerticalPaddingFactor(BaseCommonScreen.getMainPaddingFactor());
        seek.setLongSideSkinPaddingFactor(BaseCommonScreen.getLongSidePadding());
        seek.setShortSideSkinPaddingFactor(BaseCommonScreen.getShortSidePadding());
        seek.setBackgroundSkin(SkinLoader.getDrawable("rseek_bgskin.9.png", true));

    	ViewGroup.MarginLayoutParams seekTrackerLP = (ViewGroup.MarginLayoutParams)seek.getLayoutParams();
    	int carryAdjust = SkinLoader.getScale();
    	seekTrackerLP.setMargins(0, carryAdjust, 0, carryAdjust);
    	seek.setLayoutParams(seekTrackerLP);

    	if (withFont)
    		seek.applyFont(container, getTypeface(), enlarge);

        Drawable progressDrawable;
        switch (mode)
        {
        case 1:
        	progressDrawable = ProgressDrawables.createVerticalProgress
	        	(
	        		TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_v_bg.9.png", true)),
	        		SkinLoader.getDrawable("rseek_v_prim_dual.9.png"),
	        		SkinLoader.getDrawable("rseek_v_sec_dual.9.png")
	        	);
        	break;

        case 2:
        	progressDrawable = ProgressDrawables.createVerticalProgress
	        	(
	        		TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_v_bg.9.png", true)),
	        		SkinLoader.getDrawable("rseek_v_prim_single.9.png"),
	        		SkinLoader.getDrawable("rseek_v_sec_single.9.png")
	        	);
        	seek.setBarsOverlay(true);
        	break;
        	
        default:
        	progressDrawable = ProgressDrawables.createVerticalProgress
	        	(
	        		TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_v_bg.9.png", true)),
	        		SkinLoader.getDrawable("rseek_v_prim_single.9.png"),
	        		SkinLoader.getDrawable("rseek_v_transp.9.png")
	        	);
        	break;
        }

        seek.setProgressDrawablePrim(progressDrawable);
        seek.setThumbPrim(SkinLoader.getDrawable("rseek_v_thumb_prim.png"));
        seek.setThumbDisabled(SkinLoader.getDrawable("rseek_v_thumb_disabled.png"));
        // Dual mode adds a second progress drawable whose primary and secondary images are swapped
        // relative to the first one, plus a thumb of its own.
        if (mode == 1)
        {
        	seek.setProgressDrawableSec(ProgressDrawables.createVerticalProgress
				        	(
				        		TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_v_bg.9.png", true)),
				        		SkinLoader.getDrawable("rseek_v_sec_dual.9.png"),
								SkinLoader.getDrawable("rseek_v_prim_dual.9.png")
				        	)
			);
            seek.setThumbSec(SkinLoader.getDrawable("rseek_v_thumb_sec.png"));
        }
    }

    /**
     * isDual true gives mode 1 and false gives mode 0; mode 2 is reached only by calling
     * setupVerticalSeekStyled directly or through setupVerticalSeekAt.
     */
    protected void setupVerticalSeekMode(VerticalSeekBar seek, boolean isDual, int enlarge)
    {
    	this.setupVerticalSeekStyled(seek, isDual ? 1 : 0, enlarge, true);
    }

    protected void setupVerticalMeter(VerticalProgressBar meter)
    {
    	this.setupVerticalMeterStyle(meter, true);
    }

    /**
     * With manageMargin the meter gets one scale unit left and right and round(1.75 × scale) above
     * and below, the transpose of the small horizontal meter. The range is fixed at 0 to 100.
     */
    protected void setupVerticalMeterStyle(VerticalProgressBar meter, boolean manageMargin)
    {
    	if (manageMargin)
    	{
    		ViewGroup.MarginLayoutParams meterLP = (ViewGroup.MarginLayoutParams)meter.getLayoutParams();
        	int extMarginY = SkinLoader.getScale();
        	int margin = (int)(extMarginY * 1.75f + 0.5f);
        	meterLP.setMargins(extMarginY, margin, extMarginY, margin);
        	meter.setLayoutParams(meterLP);
    	}

        Drawable vuDrawable = ProgressDrawables.createVerticalProgress
	        	(
	        		SkinLoader.getDrawable("rvumeter_v_bg.png"),
	        		SkinLoader.getDrawable("rvumeter_v_left.png"),
	        		SkinLoader.getDrawable("rvumeter_v_right.png")
	        	);

        meter.setProgressDrawable(vuDrawable);
        meter.setMax(100);
    }

    /**
     * Same margins and range as setupVerticalMeterStyle, with the half-size meter images.
     */
    protected void setupVerticalHalfMeter(VerticalProgressBar meter, boolean manageMargin)
    {
    	if (manageMargin)
    	{
    		ViewGroup.MarginLayoutParams meterLP = (ViewGroup.MarginLayoutParams)meter.getLayoutParams();
    		int extMarginY = SkinLoader.getScale();
    		int margin = (int)(extMarginY * 1.75f + 0.5f);
    		meterLP.setMargins(extMarginY, margin, extMarginY, margin);
    		meter.setLayoutParams(meterLP);
    	}

        Drawable vuDrawable = ProgressDrawables.createVerticalProgress
	        	(
	        		SkinLoader.getDrawable("rvumeterhalf_v_bg.png"),
	        		SkinLoader.getDrawable("rvumeterhalf_v_left.png"),
	        		SkinLoader.getDrawable("rvumeterhalf_v_right.png")
	        	);

        meter.setProgressDrawable(vuDrawable);
        meter.setMax(100);
    }

    /**
     * The padding factors are fixed here and not shared with the seek bars. The frame gets the off
     * button skin, and the wheel's parent gets margins built from the scaled 8 and 9.5 before the
     * popup and the thumb, centre and mask images are set.
     */
    protected void setupVerticalWheel(VerticalWheel wheel, View wheelParent, View wheelFrame)
    {
        wheel.setVerticalPaddingFactor(0.125f);
        wheel.setShortSideSkinPaddingFactor(0.023255814f);

        wheelFrame.setBackground(SkinLoader.getDrawable("rbutton_off.9.png"));

		float smallMarginX = BaseScreen.scaleToScreen(8f);
		float smallMarginY = BaseScreen.scaleToScreen(9.5f);

		BaseScreen.applyMargins(wheelParent, smallMarginX, smallMarginY, smallMarginX, smallMarginY);

        wheel.attachPopup(container, getTypeface());

        wheel.setThumbPrim(SkinLoader.getDrawable("rwheel_v.9.png"));
        wheel.setThumbCenterOverlay(SkinLoader.getDrawable("rwheel_v_center.9.png"));
        wheel.setOverlayMask(SkinLoader.getDrawable("rwheel_v_mask.9.png"));
    }

    /**
     * isDual chooses mode 1 or 0 through setupXyPadSimple.
     */
    protected void setupXyPadMode(int viewId, boolean isDual)
    {
    	setupXyPadSimple((XyPad)findView(viewId), isDual);
    }

    /**
     * Sets a grid background tinted with the shared tint filter, a mask overlay, thumb padding and
     * margins of one skin scale unit on all sides, and popups if asked. The thumb size defaults to
     * 50 and is replaced by the width of the thumb bitmap when that loads. Mode 1 sets alternate
     * and active thumbs, mode 2 does the same with the active pair at alpha 170 and bars overlay
     * on, and any other mode sets only the alternate thumbs.
     */
    protected void setupXyPad(XyPad xyPad, int mode, boolean setupPopup)
    {
        Drawable skinDrawable = SkinLoader.getDrawable("xypad_bgskin_grid.9.png", true);
        skinDrawable.setColorFilter(ColorTint.tintFilter);
        xyPad.setBackgroundSkin(skinDrawable);

        xyPad.setOverlayMask(SkinLoader.getDrawable("xypad_mask.9.png", true));

        int defaultThumbSize = 50;

        xyPad.setThumbPadding(SkinLoader.getScale());

    	ViewGroup.MarginLayoutParams xyPadLP = (ViewGroup.MarginLayoutParams)xyPad.getLayoutParams();
    	int extScale = SkinLoader.getScale();
    	xyPadLP.setMargins(extScale, extScale, extScale, extScale);
    	xyPad.setLayoutParams(xyPadLP);

    	if (setupPopup)
    		xyPad.attachPopupsWithTypeface(container, getTypeface());

        Bitmap thumbBitmap = SkinLoader.loadBitmap("xypad_thumb_prim.9.png", true);
        // A null bitmap keeps the fallback of 50.
        if (thumbBitmap != null)
        	defaultThumbSize = thumbBitmap.getWidth();

        Drawable skinThumb;
        switch (mode)
        {
        case 1:
        	xyPad.setAltThumbs
	        	(
	        			SkinLoader.getDrawable("xypad_thumb_prim.9.png"),
	        			SkinLoader.getDrawable("rxypad_thumb_prim.png"),
	        			defaultThumbSize
	        	);

        	xyPad.setActiveThumbs
	        	(
	        			SkinLoader.getDrawable("xypad_thumb_sec.9.png"),
	        			SkinLoader.getDrawable("rxypad_thumb_sec.png"),
	        			defaultThumbSize
	        	);
        	break;

        case 2:
        	xyPad.setAltThumbs
	        	(
	        			SkinLoader.getDrawable("xypad_thumb_prim.9.png"),
	        			SkinLoader.getDrawable("rxypad_thumb_prim.png"),
	        			defaultThumbSize
	        	);

        	skinThumb = SkinLoader.getDrawable("xypad_thumb_sec.9.png");
        	// Alpha 170 of 255 makes the active thumbs about two-thirds opaque; it is set on both
        	// the skin image and the drawn image.
        	skinThumb.setAlpha(170);

        	Drawable drawThumb = SkinLoader.getDrawable("rxypad_thumb_sec.png");
        	drawThumb.setAlpha(170);

        	xyPad.setActiveThumbs
        		(
	        			skinThumb,
	        			drawThumb,
	        			defaultThumbSize
	        	);
        	xyPad.setBarsOverlay(true);
			break;

        default:
        	xyPad.setAltThumbs
        		(
        				SkinLoader.getDrawable("xypad_thumb_prim.9.png"),
        				SkinLoader.getDrawable("rxypad_thumb_prim.png"),
        				defaultThumbSize
        		);
        	break;
        }
    }

    /**
     * isDual true gives mode 1 and false gives mode 0, and popups are attached in both cases.
     */
    protected void setupXyPadSimple(XyPad xyPad, boolean isDual)
    {
    	this.setupXyPad(xyPad, isDual ? 1 : 0, true);
    }

	/**
	 * Package name of the held activity, used in the share and rate links.
	 */
	protected String getAppPackage()
	{
		return this.activity.getPackageName();
	}

    /**
     * Compares references, so only the exact dialog stored is cleared.
     */
    public void clearDialogIfCurrent(Dialog which)
    {
    	if (BaseCommonScreen.currentDialog == which)
    		BaseCommonScreen.currentDialog = null;
    }

	/**
	 * Applies the value through EmulatorCore.setSpeed before saving it under displayLatencyComp.
	 */
	protected void saveLatencyComp(int latencyComp)
	{
		Prefs.Reader prefs = Prefs.getDefaultPrefs(BaseCommonScreen.this.activity);
		EmulatorCore.setSpeed(latencyComp);

		Prefs.Reader.Writer editor = prefs.edit();
		editor.putInt("displayLatencyComp", latencyComp);
		editor.apply();
	}

    /**
     * The confirmation appears only while the showAutoCloneBarsConfirm preference is still true
     * and cloning is off, so switching cloning off never asks. Whether confirmed or not asked, the
     * same two steps follow: onStart, then a refresh of the label. The preference key is handed to
     * the dialog helper along with the texts.
     */
    protected void confirmAutoCloneBars(final FaderListener clickListener, final BackgroundStatePanel panelHolder)
    {
    	final Resources res = getResources();

    	boolean showWarning = Prefs.getDefaultPrefs(this.activity).getBoolean("showAutoCloneBarsConfirm", true) && !EmulatorCore.maskEnabled;

    	if (showWarning)
    	{
    		DialogUtils.showConfirmDialogWithCallback(this.activity, 
    				res.getString(StringIds.autoCloneConfirmTitle), 
    				res.getString(StringIds.autoCloneConfirmMessage),
    				"showAutoCloneBarsConfirm",
    				new ConfirmCallback()
    				{
						@Override
						public void onConfirm()
						{
					    	clickListener.onStart();
					    	// Runs after onStart so the label reads the state onStart has just
					    	// set.
					    	updateAutoCloneLabel(panelHolder);
						}
    				}
    		);

    	}
    	else
    	{
    		clickListener.onStart();
    		updateAutoCloneLabel(panelHolder);
    	}
    }

    /**
     * The label text comes from maskMode only while cloning is on: modes 0, 1 and 2 have their own
     * names and any other value uses the mode 3 name. While cloning is off the off name is used,
     * whatever the mode. The toggle's checked state is set from the same flag.
     */
    void updateAutoCloneLabel(BackgroundStatePanel panelHolder)
    {
    	Resources res = getResources();
    	String autoCloneSubText;

    	if (EmulatorCore.maskEnabled)
    	{
        	switch (EmulatorCore.maskMode)
        	{
        	case 0:
    			autoCloneSubText = res.getString(StringIds.autoCloneMode0Name);
        		break;
        		
        	case 1:
    			autoCloneSubText = res.getString(StringIds.autoCloneMode1Name);
        		break;
        		
        	case 2:
    			autoCloneSubText = res.getString(StringIds.autoCloneMode2Name);
        		break;
        		
        	default:
    			autoCloneSubText = res.getString(StringIds.autoCloneMode3Name);
        		break;
        	}
    	}
    	else
    	{
			autoCloneSubText = res.getString(StringIds.autoCloneOffName);
    	}

		// The prefix is a fixed English literal joined with the localised part.
		panelHolder.container.setLabelText("Auto-Clone Bars: " + autoCloneSubText);
		panelHolder.setChecked(EmulatorCore.maskEnabled);
    }

	/**
	 * The address is built by decoding two string resources through AppSettings.userProfile and
	 * joining them, then handed to the about dialog.
	 */
	protected void sendSupportEmail()
	{
		Resources res = getResources();
		String supportEmail = new String(AppSettings.userProfile.decode(res.getString(StringIds.supportContactHead))) +
				new String(AppSettings.userProfile.decode(res.getString(StringIds.supportContactTail)));

		DialogUtils.showAboutDialog(this.activity, supportEmail);
	}

	/**
	 * Share prompt: the positive button calls shareApp with the label shrdlg, the negative button
	 * uses the shared cancel listener, and setCancelable(false) means only these two buttons close
	 * it.
	 */
	protected void showAboutDialog()
	{
		final Resources res = getResources();

		CharSequence shareButton = res.getString(StringIds.share);
		CharSequence backButton = res.getString(StringIds.cancel);

	    new ExtendedAlertBuilder(this.activity)
	        .setTitle(res.getString(StringIds.shareDialogTitle))
	        .setMessage(res.getString(StringIds.shareDialogMessage, res.getString(StringIds.appName)))
	        .setPositiveButton(shareButton, new DialogInterface.OnClickListener()
	        	{
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
						BaseCommonScreen.this.shareApp("shrdlg");
	                }
	        	}
	        )
	        .setNegativeButton(backButton, BaseScreen.cancelListener)
	        .setCancelable(false)
	        .show();
	}

	/**
	 * Calls super first, then dismisses the progress helper, then drops the activity. Anything run
	 * on this screen afterwards that reaches this.activity gets null.
	 */
	@Override
	public void release()
	{
		super.release();
		
		this.stopProgress();
		
		this.activity = null;
	}

	/**
	 * Dialog for choosing the clone mode and for switching cloning on or off. The four mode radios
	 * are kept exclusive by their own click handlers, each of which clears the other three. The
	 * disabled hint and row are made visible only while cloning is off. Nothing changes until OK;
	 * cancel leaves mode and cloning as they were.
	 */
	protected void showAutoCloneModeDialog(final FaderListener clickListener, final BackgroundStatePanel panelHolder)
	{
		final Resources res = getResources();
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View layout = inflater.inflate(LayoutIds.autoCloneBarsDialog, null);

		final RadioButton mode0 = (RadioButton)layout.findViewById(ViewIds.autoCloneMode0);
		final RadioButton mode1 = (RadioButton)layout.findViewById(ViewIds.autoCloneMode1);
		final RadioButton mode2 = (RadioButton)layout.findViewById(ViewIds.autoCloneMode2);
		final RadioButton mode3 = (RadioButton)layout.findViewById(ViewIds.autoCloneMode3);
		
		// Captured before the dialog opens so OK can tell whether the mode actually changed.
		final int previousMode = EmulatorCore.maskMode;
		
		boolean enabled = EmulatorCore.maskEnabled;

		final RadioButton disabledBars = (RadioButton)layout.findViewById(ViewIds.autoCloneDisabled);
		final RadioButton enabledBars = (RadioButton)layout.findViewById(ViewIds.autoCloneEnabled);

		if (enabled)
		{
			disabledBars.setChecked(false);
			enabledBars.setChecked(true);
		}
		else
		{
			layout.findViewById(ViewIds.autoCloneDisabledHint).setVisibility(View.VISIBLE);
			layout.findViewById(ViewIds.autoCloneDisabledRow).setVisibility(View.VISIBLE);
			disabledBars.setChecked(true);
			enabledBars.setChecked(false);
		}
		
		// A maskMode outside 0 to 3 starts with no radio checked.
		mode0.setChecked(previousMode == 0);
		mode1.setChecked(previousMode == 1);
		mode2.setChecked(previousMode == 2);
		mode3.setChecked(previousMode == 3);

		mode0.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mode1.setChecked(false);
						mode2.setChecked(false);
						mode3.setChecked(false);
					}
				}
		);
		mode1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mode0.setChecked(false);
						mode2.setChecked(false);
						mode3.setChecked(false);
					}
				}
		);
		mode2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mode0.setChecked(false);
						mode1.setChecked(false);
						mode3.setChecked(false);
					}
				}
		);
		mode3.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mode0.setChecked(false);
						mode1.setChecked(false);
						mode2.setChecked(false);
					}
				}
		);

		CharSequence applyButton = res.getString(StringIds.ok);
		CharSequence cancelButton = res.getString(StringIds.cancel);

	    new ExtendedAlertBuilder(this.activity)
	        .setTitle(res.getString(StringIds.autoCloneModeTitle))
	        .setView(layout)
	        .setPositiveButton(applyButton, new DialogInterface.OnClickListener()
	        	{
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	int mode;
	                	
		            	// With no radio checked, the chain falls through to mode 3.
		            	if (mode0.isChecked())
		            		mode = 0;
		            	else if (mode1.isChecked())
		            		mode = 1;
		            	else if (mode2.isChecked())
		            		mode = 2;
		            	else
		            		mode = 3;
	                	
	                	// Only a changed mode is reported to the listener and saved under
	                	// autoCloneBarsMode; picking the current mode again does nothing.
	                	if (mode != previousMode)
	                	{
	                		clickListener.onValueChanged(mode);
	                		Prefs.Reader prefs = Prefs.getDefaultPrefs(BaseCommonScreen.this.activity);
	                		Prefs.Reader.Writer editor = prefs.edit();
	                		editor.putInt("autoCloneBarsMode", mode);
	                		editor.apply();
	                	}

        				// onStart switches cloning, so it runs only when the option selected at OK
        				// ("enabled" while cloning is off, "disabled" while it is on) differs from
        				// the current state.
        				if (EmulatorCore.maskEnabled ? disabledBars.isChecked() : enabledBars.isChecked())
        					clickListener.onStart();

        				// Read after the possible onStart, so the label is refreshed only when
        				// cloning ends up on.
        				if (EmulatorCore.maskEnabled)
        				{
        			    	updateAutoCloneLabel(panelHolder);
        				}
	                }
	        	}
	        )
	        .setNegativeButton(cancelButton, BaseScreen.cancelListener)
	        .show();
	}

	/**
	 * Wraps the tag and exception in an ErrorMessage under code 0 and posts it; the dialog opens
	 * when the handler processes the message, not during this call. The method is final, so
	 * subclasses cannot change the code or the payload.
	 */
	protected final void sendErrorMessage(String tag, Exception ex)
	{
		Message msg = new Message();
		msg.what = 0;

		ErrorMessage msgObj = new ErrorMessage();
		msgObj.tag = tag;
		msgObj.error = ex;

		msg.obj = msgObj;
		this.messageHandler.sendMessage(msg);
	}
	
	/**
	 * Built with create so that a cancel listener can be attached before show. Both OK and cancel
	 * finish the activity unless isInteractionLocked returns true at that moment; in that case the
	 * dialog just closes.
	 */
	protected void showErrorDialog()
	{
		final Resources res = getResources();

		CharSequence okText = res.getString(StringIds.errorClose);

		Dialog dialog = new ExtendedAlertBuilder(this.activity)
			.setIcon(DrawableIds.alertIcon)
			.setTitle(res.getString(StringIds.errorTitle))
			.setMessage(res.getString(StringIds.errorMessage, AppSettings.languageCode))
			.setPositiveButton(okText, new DialogInterface.OnClickListener()
				{
					@Override
	                public void onClick(DialogInterface dialog, int which)
					{
	                	if (!isInteractionLocked())
	                		BaseCommonScreen.this.finishActivity();
	                }
	            }
			)
			.create();

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (!isInteractionLocked())
							BaseCommonScreen.this.finishActivity();
					}
				}
		);

		dialog.show();
	}
	
	/**
	 * Checked by showErrorDialog when the user closes the error dialog; true keeps the activity
	 * open.
	 */
	protected abstract boolean isInteractionLocked();

	/**
	 * No don't-show-again flag; delegates with false.
	 */
	protected final void sendInfoMessage(String title, String message)
	{
		this.sendInfoMessageWithCheck(title, message, false);
	}

	/**
	 * Code 2 with an InfoMessage; showCheck becomes dontShowAgain for the dialog.
	 */
	protected final void sendInfoMessageWithCheck(String title, String message, boolean showCheck)
	{
		Message msg = new Message();
		msg.what = 2;

		InfoMessage msgObj = new InfoMessage();
		msgObj.title = title;
		msgObj.message = message;
    	msgObj.dontShowAgain = showCheck;

		msg.obj = msgObj;
		this.messageHandler.sendMessage(msg);
	}

	/**
	 * Builds a plain-text share intent and opens the chooser, then marks inviteFriendsShown in
	 * preferences. The body joins an intro, a link made from the share prefix resource, the
	 * package name and a purchase parameter built from app_shr and trackingLabel, and a footer,
	 * separated by blank lines. A missing target app is caught and ignored, and the preference
	 * step runs either way.
	 */
	protected void shareApp(String trackingLabel)
	{
		final Resources res = getResources();
		
		String tablePackage = this.getAppPackage();

        CharSequence appName = res.getString(StringIds.appName);

        String subject = res.getString(StringIds.shareSubject, AppSettings.languageCode, appName);

        StringBuffer body = new StringBuffer();
        body.append(res.getString(StringIds.shareBodyIntro, AppSettings.languageCode)).append("\n\n");
        body.append(res.getString(StringIds.shareLinkPrefix) + tablePackage + this.activity.getBaseApplication().getPurchaseParam("app_shr", trackingLabel)).append("\n\n");
        body.append(res.getString(StringIds.shareBodyFooter, appName)).append('\n');

		try
		{
		    Intent shrIntent = IntentUtils.createTypedIntent(Intent.ACTION_SEND, "text/plain");

    		shrIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    		shrIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

    		this.startIntent(IntentUtils.createChooser(shrIntent, res.getString(StringIds.share)));
		}
		catch (ActivityNotFoundException ex)
		{
		}

		try
		{
			Prefs.Reader prefs = Prefs.getDefaultPrefs(BaseCommonScreen.this.activity);
			// Written only the first time, while the flag is still false; any exception while
			// reading or writing is swallowed.
			if (!prefs.getBoolean("inviteFriendsShown", false))
			{
				Prefs.Reader.Writer editor = prefs.edit();
				editor.putBoolean("inviteFriendsShown", true);
				editor.apply();
			}
		}
		catch (Exception ex)
		{
		}
	}

    /**
     * Posts code 1 with no payload; the handler maps that code to the generic error dialog.
     */
    protected final void sendProgressDone()
    {
	    this.messageHandler.sendEmptyMessage(1);
    }

	/**
	 * In mode three the content-use note is left out; otherwise it goes in as the second format
	 * argument of the message.
	 */
	protected void showNoNetworkDialog()
	{
    	Resources res = getResources();

		String contentUseText = DeviceSupport.isModeThree() ? "" : res.getString(StringIds.contentUseNote);

		CharSequence okText = res.getString(StringIds.ok);

	    new ExtendedAlertBuilder(this.activity)
	        .setIcon(DrawableIds.alertIcon)
	        .setTitle(res.getString(StringIds.noNetworkTitle, res.getString(StringIds.noNetworkFeature)))
	        .setMessage(res.getString(StringIds.noNetworkMessage, res.getString(StringIds.noNetworkFeature), contentUseText))
	        .setPositiveButton(okText, BaseScreen.dismissListener)
	        .show();
	}

    /**
     * Creates the progress helper with the progress skin and starts its timer at once;
     * stopProgress, called from release, dismisses it with false.
     */
    protected void setupProgressBar()
    {
		Drawable progressDrawable = ProgressDrawables.createHorizontalProgress
			(
				SkinLoader.getDrawable("rprogress_h_bg.9.png"),
				SkinLoader.getDrawable("rprogress_h_prim.9.png"),
				SkinLoader.getDrawable("rprogress_h_sec.9.png")
			);
		this.progressDrawer = new ProgressDialogHelper(this.activity, progressDrawable);
		this.progressDrawer.startTimer();
    }
    
    private void stopProgress()
    {
		if (this.progressDrawer != null)
			this.progressDrawer.dismiss(false);
    }

    protected void showFeatureLockedDialog()
    {
    	final Resources res = getResources();

    	CharSequence okText = res.getString(StringIds.ok);

	    new ExtendedAlertBuilder(this.activity)
	        .setIcon(DrawableIds.alertIcon)
	        .setTitle(res.getString(StringIds.lockedTitle, res.getString(StringIds.featureLockedName)))
	        .setMessage(res.getString(StringIds.featureLockedMessage, res.getString(StringIds.featureLockedName)))
	        .setPositiveButton(okText, BaseScreen.dismissListener)
	        .show();
    }

	/**
	 * Dresses the transport panel (two LED views, play, stop and record buttons, a meter section
	 * and a highlight bar), prepares all the alternative backgrounds in a ParameterPanel and hands
	 * it to binder, which switches between them later. Each of the three buttons is registered
	 * through addLockable. Only the play button gets custom text placement and colours.
	 */
	protected void setupTransportButtons(View panelView, final TransportBinder binder)
	{
		ParameterPanel panelHolder = new ParameterPanel();

		panelHolder.labelView = panelView.findViewById(ViewIds.midiInLed);
		panelHolder.labelView.setBackground(TintDrawables.createFilteredDrawable(2, "rled_mididin.png", 0));

		panelHolder.indicatorView = panelView.findViewById(ViewIds.midiInIndicator);
		panelHolder.indicatorView.setBackground(TintDrawables.createFilteredDrawable(2, "rled_mididin.png", 0));

		panelHolder.mainButton = (CustomPaddingButton)panelView.findViewById(ViewIds.playButton);
		panelHolder.mainButton.setPressedStateAware(false);

		this.addLockable(panelHolder.mainButton);

		panelHolder.mainButton.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		panelHolder.mainButton.setCustomTextBoxFactor(0.265f);
		panelHolder.mainButton.setBottomPaddingFactor(0.155f);
		panelHolder.mainButton.setRightPaddingFactor(0.117f);
		panelHolder.mainButton.setTextColors(AppSettings.fillColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
		panelHolder.mainButton.initToolTip(container, getTypeface());

		panelHolder.sideButton = (CustomPaddingButton)panelView.findViewById(ViewIds.stopButton);

		this.addLockable(panelHolder.sideButton);

		panelHolder.sideButton.initToolTip(container, getTypeface());

		panelHolder.altButton = (CustomPaddingButton)panelView.findViewById(ViewIds.recButton);
		panelHolder.altButton.setPressedStateAware(false);

		this.addLockable(panelHolder.altButton);

		panelHolder.altButton.initToolTip(container, getTypeface());

        // The six play looks, lettered A to F, pair a base skin (off_lc or on3_lc, each with an
        // _lcsel variant) with the play or running icon. The last argument to
        // createFilteredDrawable is 3 for the off looks and 2 for the on looks. The button starts
        // with C, the off look without _lcsel.
        panelHolder.mainDrawableC = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_off_lc.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 3)
				);

        panelHolder.mainDrawableB = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_on3_lc.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 2)
				);

        panelHolder.mainDrawableA = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_on3_lc.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplayrunning.png", 2)
				);

        panelHolder.mainDrawableF = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_off_lc_lcsel.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 3)
				);

        panelHolder.mainDrawableE = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_on3_lc_lcsel.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplay.png", 2)
				);

        panelHolder.mainDrawableD = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_on3_lc_lcsel.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_tplayrunning.png", 2)
				);

        panelHolder.mainButton.setBackground(panelHolder.mainDrawableC);

        // Stop uses state drawables, so pressed feedback comes from the drawable itself; B is the
        // _lcsel variant and A is the starting look.
        panelHolder.sideDrawableA = TintDrawables.createLayered
				(
					SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
					TintDrawables.createStateDrawable(2, "rbutton_cmnland_tstop.png", false)
				);

        panelHolder.sideDrawableB = TintDrawables.createLayered
				(
					SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
					TintDrawables.createStateDrawable(2, "rbutton_cmnland_tstop.png", false)
				);

		panelHolder.sideButton.setBackground(panelHolder.sideDrawableA);

        // sideDrawableC to sideDrawableF belong to the record button, altButton: off looks with
        // filter 3 and on2 looks with filter 1, each with an _lcsel variant. The button starts
        // with C.
        panelHolder.sideDrawableC = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_off_lc.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 3)
				);

        panelHolder.sideDrawableD = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_off_lc_lcsel.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 3)
				);

        panelHolder.sideDrawableE = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_on2_lc.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 1)
				);

        panelHolder.sideDrawableF = TintDrawables.createLayered
				(
					SkinLoader.getDrawable("rbutton_on2_lc_lcsel.9.png"),
					TintDrawables.createFilteredDrawable(2, "rbutton_cmnland_trec.png", 1)
				);

        panelHolder.altButton.setBackground(panelHolder.sideDrawableC);

		LinearLayout meterSection = (LinearLayout)panelView.findViewById(ViewIds.meterSection);

    	ViewGroup.MarginLayoutParams panelBarLP = (ViewGroup.MarginLayoutParams)meterSection.getLayoutParams();
    	int panelScale = SkinLoader.getScale();
    	// Same rounding as the small meters: scale 2 gives margins of 4 left and right and 2 above
    	// and below.
    	int panelMargin = (int)(panelScale * 1.75f + 0.5f);
    	panelBarLP.setMargins(panelMargin, panelScale, panelMargin, panelScale);
    	meterSection.setLayoutParams(panelBarLP);

        panelHolder.levelBar = (HorizontalProgressBar)panelView.findViewById(ViewIds.levelMeter);
        this.setupHorizontalMeter(panelHolder.levelBar);

		panelHolder.highlightView = panelView.findViewById(ViewIds.highlightBar);

		ViewGroup.MarginLayoutParams splitLP = (ViewGroup.MarginLayoutParams)panelHolder.highlightView.getLayoutParams();
		// Only a right margin, of two scale units.
		splitLP.setMargins(0, 0, panelScale * 2, 0);
		panelHolder.highlightView.setLayoutParams(splitLP);

        // Both colours are stored so the binder can switch the bar between them; plainColor is the
        // starting colour.
        panelHolder.plainColor = ColorTheme.getBorderColor();
        panelHolder.highlightColor = ColorTheme.getDividerColor();
		panelHolder.highlightView.setBackgroundColor(panelHolder.plainColor);

		binder.bind(panelHolder);
	}

    protected void showLockedDialog()
	{
	    final Resources res = getResources();

	    CharSequence okText = res.getString(StringIds.ok);

	    new ExtendedAlertBuilder(this.activity)
	        .setIcon(DrawableIds.alertIcon)
	        .setTitle(res.getString(StringIds.lockedTitle, res.getString(StringIds.lockedName)))
	        .setMessage(res.getString(StringIds.lockedMessage, res.getString(StringIds.lockedName)))
	        .setPositiveButton(okText, BaseScreen.dismissListener)
	        .show();
	}

	/**
	 * Keeps the colon visible; see setupDynamicText.
	 */
	protected void setupPanelHolder(View panelView, LedBinder binder)
	{
		setupDynamicText(panelView, false, binder);
	}

	/**
	 * True while any screen has a dialog stored in the shared static slot.
	 */
	public boolean isDialogShown()	
	{
		return currentDialog != null;
	}

	/**
	 * Receives the finished ParameterPanel from setupTransportButtons.
	 */
	interface TransportBinder
	{
		void bind(ParameterPanel panelHolder);
	}

    /**
     * Receives the 16 LED holders and the index label from setupDynamicText.
     */
    interface LedBinder
	{
		void bind(ToggleView[] indicators, IndexLabel label);
	}

    protected void showPromoDialog()
	{
	    final Resources res = getResources();

	    CharSequence okText = res.getString(StringIds.ok);

	    new ExtendedAlertBuilder(this.activity)
	        .setIcon(DrawableIds.alertIcon)
	        .setTitle(res.getString(StringIds.lockedTitle, res.getString(StringIds.promoName)))
	        .setMessage(res.getString(StringIds.promoMessage))
	        .setPositiveButton(okText, BaseScreen.dismissListener)
	        .show();
	}

    /**
     * Order matters: led1 to led16 land at indices 0 to 15, so index i is LED i + 1.
     */
    protected ToggleView[] createLedHolders(View view)
    {
        return new ToggleView[]
		        {
        		this.createLedHolder(view.findViewById(ViewIds.led1)),
        		this.createLedHolder(view.findViewById(ViewIds.led2)),
        		this.createLedHolder(view.findViewById(ViewIds.led3)),
        		this.createLedHolder(view.findViewById(ViewIds.led4)),
        		this.createLedHolder(view.findViewById(ViewIds.led5)),
        		this.createLedHolder(view.findViewById(ViewIds.led6)),
        		this.createLedHolder(view.findViewById(ViewIds.led7)),
        		this.createLedHolder(view.findViewById(ViewIds.led8)),
        		this.createLedHolder(view.findViewById(ViewIds.led9)),
        		this.createLedHolder(view.findViewById(ViewIds.led10)),
        		this.createLedHolder(view.findViewById(ViewIds.led11)),
        		this.createLedHolder(view.findViewById(ViewIds.led12)),
        		this.createLedHolder(view.findViewById(ViewIds.led13)),
        		this.createLedHolder(view.findViewById(ViewIds.led14)),
        		this.createLedHolder(view.findViewById(ViewIds.led15)),
        		this.createLedHolder(view.findViewById(ViewIds.led16))
		        };
    }

    /**
     * The yellow images are the pressed pair and the red images the idle pair; the view starts
     * with the red off image.
     */
    private ToggleView createLedHolder(View view)
    {
    	ToggleView holder = new ToggleView(view);
    	holder.onPressedDrawable = SkinLoader.getDrawable("rled_yellow_on.png", true);
    	holder.offPressedDrawable = SkinLoader.getDrawable("rled_yellow_off.png", true);
    	holder.onIdleDrawable = SkinLoader.getDrawable("rled_red_on.png", true);
    	holder.offIdleDrawable = SkinLoader.getDrawable("rled_red_off.png", true);
    	view.setBackground(holder.offIdleDrawable);
    	return holder;
    }

	/**
	 * Without a registered permissionCallback the result is dropped.
	 */
	@Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults)
	{
		if (this.permissionCallback != null)
			this.permissionCallback.onRequestPermissionsResult(requestId, permissions, grantResults);
	}

	/**
	 * Empty override: results passed to this screen are ignored unless a subclass overrides it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * The positive button opens the store page built from the rate link prefix resource and the
	 * package name; if no app can open it, the exception is swallowed. The dialog is not
	 * cancellable, so only its two buttons close it.
	 */
	protected void showRateAppDialog()
	{
		final Resources res = getResources();

		CharSequence okText = res.getString(StringIds.rateNow);
		CharSequence cancelText = res.getString(StringIds.cancel);

		new ExtendedAlertBuilder(this.activity)
	        .setTitle(res.getString(StringIds.rateTitle))
	        .setMessage(res.getString(StringIds.rateMessage, res.getString(StringIds.appName)))
	        .setPositiveButton(okText, new DialogInterface.OnClickListener()
				    {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
				        	try
				        	{
				        		String appPackage = BaseCommonScreen.this.getAppPackage();
				        		Intent rateIntent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(res.getString(StringIds.rateLinkPrefix) + appPackage));
				        		BaseCommonScreen.this.startIntent(rateIntent);
				        	}
				        	catch (ActivityNotFoundException ex)
				        	{
				        	}
				        }
				    }
				)
	        .setNegativeButton(cancelText, BaseScreen.cancelListener)
	        .setCancelable(false)
	        .show();
	}

	/**
	 * The OK handler is empty, so the button only closes the dialog, and setCancelable(false)
	 * leaves it as the only way out.
	 */
	protected void showThanksDialog()
	{
		final Resources res = getResources();

		CharSequence okText = res.getString(StringIds.ok);

		new ExtendedAlertBuilder(this.activity)
	        .setTitle(res.getString(StringIds.thanksTitle))
	        .setMessage(res.getString(StringIds.thanksMessage, res.getString(StringIds.thanksDetail), res.getString(StringIds.thanksSignature)))
	        .setPositiveButton(okText,
				    new DialogInterface.OnClickListener()
				    {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
				        }
				    }
				)
	        .setCancelable(false)
	        .show();
	}

	/**
	 * Like sendSupportEmail, with a single decoded resource.
	 */
	protected void sendBugReport()
	{
		Resources res = getResources();
		String supportEmail = new String(AppSettings.userProfile.decode(res.getString(StringIds.bugReportContact)));

		DialogUtils.showAboutDialog(this.activity, supportEmail);
	}

    /**
     * INVISIBLE keeps the colon's space in the layout, so the index text does not shift. The label
     * holder gets only its index view here; the LEDs come from createLedHolders, and both go to
     * binder.
     */
    protected void setupDynamicText(View view, boolean hideColon, LedBinder binder)
    {
    	if (hideColon)
    	{
    		view.findViewById(ViewIds.indexColon).setVisibility(View.INVISIBLE);
    	}

    	IndexLabel holder = new IndexLabel();
    	holder.indexView = (DynamicTextView)view.findViewById(ViewIds.indexText);

    	binder.bind(this.createLedHolders(view), holder);
    }

    /**
     * Adds a tooltip to the two tooltip view types (row 0 passes 1 to initToolTip, other rows 0;
     * the vertical type always gets 0). It then sets the regular typeface, black text and the
     * label box image from getLabelBoxOffDrawable, with rowIndex as the shape selector: 0 bottom,
     * 1 middle, other values left. Horizontal padding is two skin scale units. The drawable is
     * returned so the caller can reuse it.
     */
    protected Drawable styleSolidTextView(DynamicSolidTextView dynamicTextView, int rowIndex)
	{
		if (dynamicTextView instanceof DynamicSolidTwWithToolTip)
		{
        	DynamicSolidTwWithToolTip textWithTooltip = (DynamicSolidTwWithToolTip)dynamicTextView;
        	textWithTooltip.initToolTip(container, getTypeface(), (rowIndex == 0) ? 1 : 0);
		}
		else if (dynamicTextView instanceof VerticalDynamicSolidTwWithToolTip)
		{
			VerticalDynamicSolidTwWithToolTip textWithTooltip = (VerticalDynamicSolidTwWithToolTip)dynamicTextView;
			textWithTooltip.attachTip(container, getTypeface(), 0);
		}

		dynamicTextView.setTypeface(AppSettings.typefaceRegular, AppSettings.screenDensity);
		dynamicTextView.setTextColor(0xFF000000);
    	Drawable bgDrawable = BaseCommonScreen.getLabelBoxOffDrawable(rowIndex);
    	dynamicTextView.setBackground(bgDrawable);
    	int carryAdjust = 2 * SkinLoader.getScale();
    	dynamicTextView.setPadding(carryAdjust, 0, carryAdjust, 0);
    	return bgDrawable;
	}

	/**
	 * linkUrl is parsed as given; if no app can view it, the exception is ignored. Only the two
	 * buttons close the dialog.
	 */
	protected void showLinkDialog(final String linkUrl)
	{
		final Resources res = getResources();

		CharSequence visitText = res.getString(StringIds.linkVisit);
		CharSequence cancelText = res.getString(StringIds.linkCancel);

		new ExtendedAlertBuilder(this.activity)
	        .setTitle(res.getString(StringIds.linkTitle))
	        .setMessage(res.getString(StringIds.linkMessage, AppSettings.languageCode))
	        .setPositiveButton(visitText, new DialogInterface.OnClickListener()
				    {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
				        	try
				        	{
				        		Intent linkIntent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				        		BaseCommonScreen.this.startIntent(linkIntent);
				        	}
				        	catch (ActivityNotFoundException ex)
				        	{
				        	}
				        }
				    }
				)
	        .setNegativeButton(cancelText, BaseScreen.cancelListener)
	        .setCancelable(false)
	        .show();
	}

	protected BackgroundStatePanel createPanelHolder(View view, final FaderListener clickListener)
	{
		return this.createPanelHolderWithOptions(view, false, clickListener);
	}
	
	/**
	 * Builds the background-state panel: 8 key LEDs, 8 step LEDs, left and right buttons, the
	 * clone bar container and a toggle. A tap on the bar or the toggle goes through
	 * confirmAutoCloneBars, and a long press on either opens showAutoCloneModeDialog. Which toggle
	 * is used, with which backgrounds and text, depends on mode three.
	 */
	protected BackgroundStatePanel createPanelHolderWithOptions(View view, boolean allowScene, final FaderListener clickListener)
	{
		final Resources res = getResources();
		final BackgroundStatePanel holder = new BackgroundStatePanel();

	    View[] keyViews = new View[]
	    		{
	    		view.findViewById(ViewIds.keyLed1),
	    		view.findViewById(ViewIds.keyLed2),
	    		view.findViewById(ViewIds.keyLed3),
	    		view.findViewById(ViewIds.keyLed4),
	    		view.findViewById(ViewIds.keyLed5),
	    		view.findViewById(ViewIds.keyLed6),
	    		view.findViewById(ViewIds.keyLed7),
	    		view.findViewById(ViewIds.keyLed8)
	    		};
	    View[] stepViews = new View[]
	    		{
	    		view.findViewById(ViewIds.stepLed1),
	    		view.findViewById(ViewIds.stepLed2),
	    		view.findViewById(ViewIds.stepLed3),
	    		view.findViewById(ViewIds.stepLed4),
	    		view.findViewById(ViewIds.stepLed5),
	    		view.findViewById(ViewIds.stepLed6),
	    		view.findViewById(ViewIds.stepLed7),
	    		view.findViewById(ViewIds.stepLed8)
	    		};

	    holder.keyViews = keyViews;
	    holder.stepViews = stepViews;

    	// onDrawable uses the clone image; step LEDs start with offDrawable and key LEDs with
    	// unselectedKeyDrawable.
    	holder.defaultDrawable = SkinLoader.getDrawable("rled_red_on.png", true);
    	holder.offDrawable = SkinLoader.getDrawable("rled_red_off.png", true);
    	holder.onDrawable = SkinLoader.getDrawable("rled_red_off_clone.png", true);
		holder.selectedKeyDrawable = SkinLoader.getDrawable("rled_yellow_on.png", true);
		holder.unselectedKeyDrawable = SkinLoader.getDrawable("rled_yellow_off.png", true);

		// Without allowScene the purple step drawables are not set here.
		if (allowScene)
		{
			holder.selectedStepDrawable = SkinLoader.getDrawable("rled_purple_on.png", true);
			holder.mutedStepDrawable = SkinLoader.getDrawable("rled_purple_off.png", true);
		}

		// Both loops expect eight views in each array; an id that is missing leaves null, and
		// setBackground then throws.
		for (int i = 0; i < 8; i++)
			stepViews[i].setBackground(holder.offDrawable);

		for (int i = 0; i < 8; i++)
			keyViews[i].setBackground(holder.unselectedKeyDrawable);

		holder.leftButton = (CustomButton)view.findViewById(ViewIds.panLeftButton);
		holder.leftButton.setBackground(TintDrawables.createLayered
				(
						SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
						TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tleft.png", false)
				)
		);
		this.addLockable(holder.leftButton);

		holder.rightButton = (CustomButton)view.findViewById(ViewIds.panRightButton);
		holder.rightButton.setBackground(TintDrawables.createLayered
				(
						SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
						TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tright.png", false)
				)
		);
		this.addLockable(holder.rightButton);

		holder.container = (CustomLinearLayout)view.findViewById(ViewIds.autoCloneBar);
		holder.container.attachPopup(this.container, getTypeface());
		
		// In mode three the tall toggle is used with two lines of text, and only offBackground is
		// prepared, so onBackground is not set. Otherwise the regular toggle gets both the on and
		// the off background.
		if (DeviceSupport.isModeThree())
		{
	    	holder.toggle = (CustomToggleButton)view.findViewById(ViewIds.panelToggleTall);
	    	holder.offBackground = TintDrawables.createLayered(
	    			SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
	    			null);
	    	holder.toggle.setBackground(holder.offBackground);
			holder.toggle.setMaxLines(2);
			holder.toggle.setText(res.getString(StringIds.panelToggleTwoLineText));
		}
		else
		{
	    	holder.toggle = (CustomToggleButton)view.findViewById(ViewIds.panelToggle);
			holder.offBackground = TintDrawables.createLayered
					(
							SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true),
							null
					);
			holder.onBackground = TintDrawables.createLayered
					(
							SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true),
							null
					);
	    	holder.toggle.setBackground(holder.offBackground);
			holder.toggle.setText(res.getString(StringIds.panelToggleText));
		}

		this.addLockable(holder.toggle);

		// The toggle shows whether bars clone, which only a confirmed start changes; a tap and a
		// long press on it do what they do on the bar.
		View.OnClickListener start = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The toggle has already flipped on the tap; setting it back to
						// maskEnabled undoes that before confirmAutoCloneBars decides anything.
						holder.toggle.setChecked(EmulatorCore.maskEnabled);
						confirmAutoCloneBars(clickListener, holder);
					}
				};
		holder.container.setOnClickListener(start);
		holder.toggle.setOnClickListener(start);

		View.OnLongClickListener modes = new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showAutoCloneModeDialog(clickListener, holder);
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				};
		holder.container.setOnLongClickListener(modes);
		holder.toggle.setOnLongClickListener(modes);

		return holder;
	}

}
