/*
 * Builds and shows dialog panels over an owner screen whose activity, root view and container it
 * shares. setupPanel styles a dialog's header, createPlayRow and createEffectPanel look up and
 * configure controls and return them in holder objects, and showDialog sizes the content, shows
 * it, and first dismisses any dialog already up. The type value controls sizing, touch scale,
 * title suffix and header buttons, and type 3 takes the alternate path in each. The dialog this
 * panel shows is tracked both in currentDialog2 and in the static BaseCommonScreen.currentDialog,
 * and isInteractionLocked is answered by the owner, which must stay set until release().
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.FullWidthDialogBuilder;
import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.touch.ViewTouchDispatcher;
import app.ui2.ToggleHolder;
import app.ui2.XyPadPanel;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;
import com.jalvilix.android.common.xypad.XyPad;

public class SettingsPanel extends BaseCommonScreen
{
	/**
	 * Called from the dialog's dismiss listener with the type given to showDialog. It runs before
	 * the play button is handled and before the dialog references are cleared.
	 */
	interface DismissCallback
	{
		void onDismissed(int type);
	}
	
	/**
	 * Source of the isInteractionLocked answer; release() sets it to null, so isInteractionLocked
	 * throws a NullPointerException after release.
	 */
	protected BaseCommonScreen owner;
	
	/**
	 * Set in showDialog and reset to null by that dialog's dismiss listener; isDialogShown treats
	 * any non-null value as a shown dialog.
	 */
	protected Dialog currentDialog2 = null;
	
	public SettingsPanel(BaseCommonScreen baseCommonScreen)
	{
		super(baseCommonScreen.activity, null);
		
		rootView = baseCommonScreen.rootView;
		container = baseCommonScreen.container;
		
		owner = baseCommonScreen;
		// A dispatcher owned by this panel; the sliders, XY pad and step button set up later are
		// all configured with it.
		touchHandler = new ViewTouchDispatcher();
	}
	
	/**
	 * Width fraction for dialogs whose type is not 3: 0.688 with wide dialogs, else 0.623.
	 */
	private static float dialogWidthFactor()
	{
		return AppSettings.wideDialogs ? 0.688f : 0.623f;
    }
	
	private static float dialogWidthScale()
	{
		// Touch scale for dialogs whose type is not 3, based on the product of the width and
		// height factors showDialog uses. Narrow: 0.623 × 0.744 = 0.4635, giving 0.6241109 /
		// 0.4635 ≈ 1.3465; wide: 0.688 × 0.744 = 0.5119, giving ≈ 1.219.
		return 0.6241109f / (dialogWidthFactor()*0.744f);
	}
	
	private static float dialogHeightFactor()
	{
		// showDialog passes this value as the width factor for type 3 dialogs.
		return AppSettings.wideDialogs ? 1.0f : 0.9f;
	}
	
	private static float dialogHeightScale()
	{
		// Touch scale for type 3, built the same way from that type's factors. Narrow: 0.9 × 0.497
		// = 0.4473, giving ≈ 1.3953; wide: 1.0 × 0.497, giving ≈ 1.2558.
		return 0.6241109f / (dialogHeightFactor()*0.497f);
	}
	
	/**
	 * dialogView must contain the title, header and close views looked up here, because each
	 * lookup is used without a null check. For type 3 only the title, header button and close
	 * button are styled.
	 */
	protected void setupPanel(ViewGroup dialogView, int channelIndex, int type)
    {
		Resources res = getResources();
    	
    	dialogView.setBackground(BackgroundCache.getBackground());
    	
    	DynamicSolidTextView label = (DynamicSolidTextView)dialogView.findViewById(ViewIds.dialogTitle);
    	// Type 3 passes null, so buildTitle adds no ": " suffix; the other types add the adjust
    	// label.
    	if(type!=3)
    	{
    		label.setText(buildTitle(channelIndex, type, res.getString(StringIds.adjustLabel)));
    	}
    	else
    	{
    		label.setText(buildTitle(channelIndex, type, null));
    	}
		label.setTypeface(AppSettings.titleTypeface, AppSettings.titleTypefaceStyle);
		
        CustomButton btn = (CustomButton)dialogView.findViewById(ViewIds.headerButton);
	    btn.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
	    btn.setText(res.getString(StringIds.headerButtonLabel));
	    btn.setTextColors(AppSettings.textColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
        
        View closeButton = dialogView.findViewById(ViewIds.closeButton);
        closeButton.setBackground(TintDrawables.createLayered(
        		SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
        		TintDrawables.createStateDrawable(2, "rbutton_synthland_tclose.png", false)));
        
        // For types other than 3, the status button is shown but disabled, and the action and
        // extra header buttons are made visible. For type 3 these three views are left as the
        // layout has them.
        if(type!=3)
    	{
	    	CustomButton btn2 = (CustomButton)dialogView.findViewById(ViewIds.statusButton);
		    btn2.setBackground(TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null));
		    btn2.setText(res.getString(StringIds.statusLabel));
		    btn2.setTextColors(AppSettings.textColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		    btn2.setVisibility(View.VISIBLE);
		    btn2.setEnabled(false);
		    
		    CustomButton btn3 = (CustomButton)dialogView.findViewById(ViewIds.headerActionButton);
		    btn3.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
		    btn3.setText(res.getString(StringIds.headerActionLabel));
		    btn3.setTextColors(AppSettings.textColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		    btn3.setVisibility(View.VISIBLE);
		    
		    CustomButton btn4 = (CustomButton)dialogView.findViewById(ViewIds.headerExtraButton);
		    btn4.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
		    btn4.setText(res.getString(StringIds.headerExtraLabel));
		    btn4.setTextColors(AppSettings.textColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		    btn4.setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * Applies the shared seek bar styling, then hands touch for the bar to the panel's dispatcher,
	 * with content as the reference view and scale as the factor.
	 */
	protected void setupVerticalSlider(VerticalSeekBar seekBar, ViewGroup content, float scale)
	{
		setupVerticalSeekStyled(seekBar, 1, 0, false);
		seekBar.configureTouch(content, scale, touchHandler, 0);
	}
	
	protected void setupDialogXyPad(XyPad pad, ViewGroup content, float scale)
	{
		setupXyPad(pad, 1, false);
		pad.configureTouch(content, scale, touchHandler);
	}
	
	/**
	 * Computes the top offset from container first, then dismisses any dialog shown by this panel
	 * or by the base class. It then picks size factors by type, builds and records the dialog,
	 * attaches the dismiss and close handlers, and only then shows it. callback is used without a
	 * null check when the dialog is dismissed, so it must not be null.
	 */
	protected void showDialog(final ViewGroup content, final int type, final DismissCallback callback)
	{
		final int titlePadding = FullWidthDialogBuilder.computeTopOffset(container);
		
		if(isDialogShown())
		{
			dismissDialog();
		}
		
		float widthFactor;
		float heightFactor;
		
		// Example with wide dialogs off: a type 1 dialog is 0.623 by 0.744, and a type 3 dialog is
		// 0.9 by 0.497.
		if(type!=3)
		{
			widthFactor = dialogWidthFactor();
			heightFactor = 0.744f;
		}
		else
		{
			widthFactor = dialogHeightFactor();
			heightFactor = 0.497f;
		}
		
		final Dialog dialog = new FullWidthDialogBuilder(activity, widthFactor, heightFactor, titlePadding, false)
			.setView(content).create();
		
		// Both references are set before show(), so isDialogShown reports true for as long as the
		// dialog is up.
		currentDialog2 = dialog;
	    BaseCommonScreen.currentDialog = dialog;
		
	    // Every way of closing the dialog runs this listener: the close button, dismissDialog, or
	    // the platform dismissing it.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				callback.onDismissed(type);
				
				// Only types 0 and 1 run dropView on the play button found in content, so content
				// for those types needs that view.
				if(type==0 || type==1)
				{
					dropView(content.findViewById(ViewIds.playButton));
				}
				
				// The shared static reference is handed to the base class to clear, and this
				// panel's own reference is then reset so isDialogShown can report false.
				clearDialogIfCurrent(currentDialog2);
				
				currentDialog2 = null;
			}
		});
		
		// content must include a close button view; clicking it dismisses the dialog, which runs
		// the listener above.
		content.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
    @Override
    public void release()
	{
    	super.release();
    	
    	// Only the owner reference is cleared; an open dialog is not dismissed here.
    	owner = null;
    }
    
    @Override
	public void dismissDialog()
    {
    	// The base class's dialog is dismissed first. currentDialog2 is not cleared here; the
    	// dismiss listener set in showDialog clears it.
    	super.dismissDialog();
    	
    	if(currentDialog2!=null)
    	{
    		currentDialog2.dismiss();
    	}
    }
    
    @Override
	public boolean isDialogShown()
    {
    	// True when either the base class reports a dialog or this panel still holds one in
    	// currentDialog2.
    	if(super.isDialogShown())
    	{
    		return true;
    	}
    	else if(currentDialog2==null)
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    
    @Override
	public void attachViewGroup(ViewGroup baseContentView)
    {
		super.attachViewGroup(baseContentView);
    }
    
    /**
     * Type 0 uses the channel's caption, type 1 its label text, type 2 a fixed string, and any
     * other type, 3 included, the default string. A non-null adjustLabel is appended after ": ",
     * so type 2 with label A gives the type two name followed by ": A".
     */
    protected String buildTitle(int channelIndex, int type, String adjustLabel)
    {
    	String typeName;
    	
    	Resources res = getResources();

    	switch(type)
    	{
    		case 0:
    			typeName = getCaption(channelIndex);
    			break;
    			
    		case 1:
    			typeName = getLabelText(channelIndex);
    			break;
    			
    		case 2:
    			typeName = res.getString(StringIds.typeTwoName);
    			break;
    			
    		default:
    			typeName = res.getString(StringIds.defaultTypeName);
    	}
    	
    	if(adjustLabel!=null)
    	{
    		typeName+=": "+adjustLabel;
    	}
    	
    	return typeName;
    }
    
	@Override
	protected boolean isInteractionLocked()
	{
		return owner.isInteractionLocked();
	}
    
    /**
     * A channelIndex of -1 means no channel: the play and solo buttons are removed from layout,
     * the spacer keeps its space while hidden, and both holder buttons stay null. Otherwise the
     * play button is registered through addUnlockable and the solo toggle is not. index is stored
     * in both cases.
     */
    ToggleHolder createPlayRow(ViewGroup infoView, int channelIndex)
    {
    	Resources res = getResources();
    	ToggleHolder holder = new ToggleHolder();

		if(channelIndex==-1)
		{
			infoView.findViewById(ViewIds.playButton).setVisibility(View.GONE);
			infoView.findViewById(ViewIds.soloButton).setVisibility(View.GONE);
			infoView.findViewById(ViewIds.playRowSpacer).setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.pressButton = (ReleaseAwareButton)infoView.findViewById(ViewIds.playButton);
			holder.pressButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null));
			holder.pressButton.setText(res.getString(StringIds.playLabel));
			holder.pressButton.setTextColors(AppSettings.textColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
			addUnlockable(holder.pressButton);
			holder.toggle = (CustomToggleButton)infoView.findViewById(ViewIds.soloButton);
			holder.toggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_solo.9.png", "rbutton_off.9.png", true), null));
			holder.toggle.setText(res.getString(StringIds.soloLabel));
			holder.toggle.setTextColors(AppSettings.textColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		}
		
		holder.index = channelIndex;
		
		return holder;
    }

	/**
	 * dialogView must hold the view with id panelResource, and that view must hold every control
	 * id looked up below. The returned holder carries the controls plus the drawable sets that can
	 * later be swapped onto them, and selectedIndex is set to currentType.
	 */
	XyPadPanel createEffectPanel(ViewGroup dialogView, int panelResource, String shortcutId, int alignment, int currentType, int type)
    {
		Resources res = getResources();
		View panelView = dialogView.findViewById(panelResource);
		
		// Alignment 0 passes halfSpacing only in the third spacing slot, 1 passes it in the first
		// and third, and any other value passes it only in the first.
		switch(alignment)
		{
			case 0:
				applyFrame(panelView, panelView.findViewById(ViewIds.panelTitle),
						0, 0, halfSpacing, 0);
				break;
			
			case 1:
				applyFrame(panelView, panelView.findViewById(ViewIds.panelTitle),
						halfSpacing, 0, halfSpacing, 0);
				break;
			
			default:
				applyFrame(panelView, panelView.findViewById(ViewIds.panelTitle),
						halfSpacing, 0, 0, 0);
		}

		XyPadPanel holder = new XyPadPanel();

		float widthScale;
		
		// Type 3 uses the scale built from the type 3 dialog size and every other type uses the
		// width-based scale, so touch scaling matches the size showDialog gives the dialog of that
		// type.
		if(type!=3)
		{
			widthScale = dialogWidthScale();
		}
		else
		{
			widthScale = dialogHeightScale();
		}
		
		holder.primaryPanel = panelView.findViewById(ViewIds.upperArea);
		holder.secondaryPanel = panelView.findViewById(ViewIds.lowerArea);
		
		holder.toggleButton = (CustomToggleButton)panelView.findViewById(ViewIds.smallToggle);
		holder.toggleButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", true), null));
		holder.toggleButton.setCustomTextBoxFactor(0.83f);
		holder.toggleButton.setText(res.getString(StringIds.smallToggleLabel));
		
		holder.xyPad = (XyPad)panelView.findViewById(ViewIds.xyPad);
		// The XY pad, both sliders and the step button all take dialogView and the same scale, so
		// their touch input is scaled the same way.
		setupDialogXyPad(holder.xyPad, dialogView, widthScale);

		holder.sliderX = (VerticalSeekBar)panelView.findViewById(ViewIds.leftSlider);
		setupVerticalSlider(holder.sliderX, dialogView, widthScale);
		holder.sliderY = (VerticalSeekBar)panelView.findViewById(ViewIds.rightSlider);
		setupVerticalSlider(holder.sliderY, dialogView, widthScale);
		
		holder.labelX = (DynamicTextView)panelView.findViewById(ViewIds.leftValueText);
		holder.labelY = (DynamicTextView)panelView.findViewById(ViewIds.rightValueText);
		holder.titleLabel = (DynamicTextView)panelView.findViewById(ViewIds.panelTitle);			

		holder.progressX = (VerticalProgressBar)panelView.findViewById(ViewIds.leftMeter);
		setupVerticalMeter(holder.progressX);
		holder.progressY = (VerticalProgressBar)panelView.findViewById(ViewIds.rightMeter);
		setupVerticalMeter(holder.progressY);
		
		holder.progressBar = (HorizontalProgressBar)panelView.findViewById(ViewIds.horizontalMeter);
		setupSmallHorizontalMeter(holder.progressBar);
		// The margins are set to zero after setupSmallHorizontalMeter. The cast requires the bar's
		// layout params to be MarginLayoutParams.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)holder.progressBar.getLayoutParams();
		mlp.topMargin = 0;
		mlp.bottomMargin = 0;
		
		holder.sideButtonA = (CustomButton)panelView.findViewById(ViewIds.nameButton);
		
		// Types other than 3 get a long-clickable name button with the _lc backgrounds, and type 3
		// gets a plain button with the standard backgrounds.
		if(type!=3)
		{
			holder.sideButtonA.setLongClickable(true);
			holder.sideButtonA.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null));
		}
		else
		{
			holder.sideButtonA.setLongClickable(false);
			holder.sideButtonA.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
		}
		
		holder.sideButtonA.setText(shortcutId);
		
		// Each of the three toggles gets an enabled state drawable, applied now, and a disabled
		// drawable that is only stored in the holder.
		holder.toggleB = (CustomToggleButton)panelView.findViewById(ViewIds.leftToggle);
		holder.toggleBOnIcon = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null);
		holder.toggleBOffIcon = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
		holder.toggleB.setBackground(holder.toggleBOnIcon);
		holder.toggleB.setText(res.getString(StringIds.leftToggleLabel));
		
		holder.toggleC = (CustomToggleButton)panelView.findViewById(ViewIds.middleToggle);
		holder.toggleCOnIcon = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null);
		holder.toggleCOffIcon = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
		holder.toggleC.setBackground(holder.toggleCOnIcon);
		holder.toggleC.setText(res.getString(StringIds.middleToggleLabel));

		holder.toggleD = (CustomToggleButton)panelView.findViewById(ViewIds.rightToggle);
		holder.toggleDOnIcon = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null);
		holder.toggleDOffIcon = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
		holder.toggleD.setBackground(holder.toggleDOnIcon);
		holder.toggleD.setText(res.getString(StringIds.rightToggleLabel));
		
		holder.stepButton = (CustomButton)panelView.findViewById(ViewIds.waveformButton);
		holder.stepButton.configureTouch(dialogView, widthScale, touchHandler, 0);
		
		// Three sets of seven icons share one image order (triangle, saw, pulse, random, random
		// smooth, triple peak, sine): the Lit set on _lc frames, the LitAlt set on _lcsel frames,
		// and the plain set on the disabled frame with filtered images. Index n means the same
		// image in each set.
		holder.stepIconLit0 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_ttriangle.png", false));
		holder.stepIconLit1 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_tsaw.png", false));
		holder.stepIconLit2 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_tpulse.png", false));
		holder.stepIconLit3 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_trandom.png", false));
		holder.stepIconLit4 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_trandomsmooth.png", false));
		holder.stepIconLit5 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_ttriplepeak.png", false));
		holder.stepIconLit6 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_tsine.png", false));
		
		holder.stepIconLitAlt0 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_ttriangle.png", false));
		holder.stepIconLitAlt1 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_tsaw.png", false));
		holder.stepIconLitAlt2 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_tpulse.png", false));
		holder.stepIconLitAlt3 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_trandom.png", false));
		holder.stepIconLitAlt4 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_trandomsmooth.png", false));
		holder.stepIconLitAlt5 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_ttriplepeak.png", false));
		holder.stepIconLitAlt6 = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createDefaultStateDrawable("rbutton_efxland_tsine.png", false));
		
		holder.stepIcon0 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_ttriangle.png", 4));
		holder.stepIcon1 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_tsaw.png", 4));
		holder.stepIcon2 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_tpulse.png", 4));
		holder.stepIcon3 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_trandom.png", 4));
		holder.stepIcon4 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_trandomsmooth.png", 4));
		holder.stepIcon5 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_ttriplepeak.png", 4));
		holder.stepIcon6 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),
				TintDrawables.createDefaultFilteredDrawable("rbutton_efxland_tsine.png", 4));
		
		holder.stepButton.setBackground(holder.stepIconLit0);
		
		// Neither button gets a background here. For secondaryButton, index 1 holds the off image
		// and index 0 the on image, while for secondaryButtonB index 0 is off and index 1 uses the
		// on2 image.
		holder.secondaryButton = (CustomButton)panelView.findViewById(ViewIds.primaryButton);
		holder.secondaryButton.setPressedStateAware(false);
		holder.secondaryIcon1 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.secondaryIcon0 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.secondaryButton.setText(res.getString(StringIds.primaryButtonLabel));
		
		holder.secondaryButtonB = (CustomButton)panelView.findViewById(ViewIds.secondaryButton);
		holder.secondaryButtonB.setPressedStateAware(false);
		holder.secondaryAltIcon0 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.secondaryAltIcon1 = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on2.9.png"), null);
		holder.secondaryButtonB.setText(res.getString(StringIds.secondaryButtonLabel));
		holder.secondaryButtonB.setTextColors(AppSettings.fillColors[0], AppSettings.trackColors[0], AppSettings.textColors[0]);

		holder.toggleA = (CustomToggleButton)panelView.findViewById(ViewIds.optionToggle);
		holder.toggleA.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
		holder.toggleA.setText(res.getString(StringIds.optionToggleLabel));
		
		holder.selectedIndex = currentType;
		
		return holder;
    }

	/**
	 * Modes 0, 1 and 2 map to their title strings, and any other mode gives an empty string
	 * instead of null.
	 */
	String titleForMode(int mode)
	{
		String title;
		
		Resources res = getResources();
		
		switch(mode)
		{
			case 0:
				title = res.getString(StringIds.modeZeroTitle);
				break;

			case 1:
				title = res.getString(StringIds.modeOneTitle);
				break;

			case 2:
				title = res.getString(StringIds.modeTwoTitle);
				break;
				
			default:
				title = "";
		}
		
		return title;
	}
}
