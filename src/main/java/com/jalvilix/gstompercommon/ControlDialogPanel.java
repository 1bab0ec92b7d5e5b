/*
 * Builds and shows a controls dialog on top of a parent screen, borrowing the parent's activity,
 * root view and container. buildViewHolder wires a layout's spectrum views, labels, meters and
 * buttons into a VisualizerPanel, and setupDialogButtons styles the frame, title and action
 * buttons of a layout. showDialog sizes and displays a full-width dialog for a layout, records it
 * in the dialog field and in the shared BaseCommonScreen.currentDialog, and sends each dismissal
 * to a ResultCallback. The dialog field is the shared state: isDialogShown reads it, dismissDialog
 * closes it, and the dismiss listener resets it.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.ColorTheme;
import app.display.ProgressDrawables;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.audio.util.DeviceSupport;
import app.dialog.FullWidthDialogBuilder;
import app.touch.ViewTouchDispatcher;
import app.ui2.VisualizerPanel;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;
import com.jalvilix.audio.view.SpectrumVisualizer;
import com.jalvilix.audio.view.StereoPhaseScopeVisualizer;

/**
 * Provides controls dialog template management.
 */
public class ControlDialogPanel extends BaseCommonScreen 
{	
	/**
	 * Receives, through the dismiss listener in showDialog, the dialog event that the dialog was
	 * shown with.
	 */
	interface ResultCallback
	{
		public void onResult(int result);
	}
	/**
	 * Screen that the interaction lock is delegated to; release sets it to null.
	 */
	protected BaseCommonScreen parent;
	/**
	 * Set by showDialog and reset to null by that dialog's dismiss listener, so isDialogShown sees
	 * it as non-null only while a dialog from this panel is open.
	 */
	protected Dialog dialog = null;

	/**
	 * Width fraction for every dialog event except 2: 0.688 while AppSettings.sessionActive is
	 * set, 0.623 otherwise; showDialog pairs it with a height of 0.744.
	 */
	private static float getDialogWidth()
	{
		return (AppSettings.sessionActive
					? 0.688f
					: 0.623f);
	}
	
	/**
	 * Width fraction for event 2: the full width (1.0) with a session active, 0.9 otherwise;
	 * showDialog pairs it with the shorter height of 0.497.
	 */
	private static float getLargeDialogWidth()
	{
		return (AppSettings.sessionActive
					? 1.0f
					: 0.9f);
	}
	
	public ControlDialogPanel(BaseCommonScreen parent)
	{
		// The panel shares the parent's activity, root view and container rather than
		// keeping its own.
		super(parent.activity, null);
		rootView = parent.rootView;
		container = parent.container;
		this.parent = parent;
		touchHandler = new ViewTouchDispatcher();
	}

	@Override
	public void release()
	{
		super.release();
		parent = null;
	}
	
	/**
	 * Controls in this dialog follow the parent screen's lock state instead of keeping one of
	 * their own.
	 */
	@Override
	protected boolean isInteractionLocked()
	{
		return parent.isInteractionLocked();
	}
	
	@Override
	public void dismissDialog()
	{
		// The base class dismissal runs first; dismissing this panel's dialog then fires the
		// listener set in showDialog.
		super.dismissDialog();
		
		if(dialog != null) dialog.dismiss();
	}
		
	@Override
	public void attachViewGroup(ViewGroup dialogLayout)
	{
		super.attachViewGroup(dialogLayout);
	}
	
	@Override
	public boolean isDialogShown()
	{
		// Reports a dialog when either the base class has one or this panel's own dialog field is
		// set.
		boolean result = super.isDialogShown();
		if(result) return true;
		return (dialog == null) ? false : true;
	}
	
	/**
	 * Fills a VisualizerPanel from views found in dialogLayout. Both spectra get the same colors,
	 * glow mask, ten scale bands and margins. Event -1 sets up the phase scope and balance meter
	 * and hides the q9/ob buttons; any other event sets up the press and toggle buttons and leaves
	 * phaseScope and balanceMeter unset. Callers must check selected before using those fields.
	 */
	protected VisualizerPanel buildViewHolder(ViewGroup dialogLayout, int dialogEvent)
	{
		final Resources res = getResources();
			
		//View spectrum
		int col;
		VisualizerPanel vizPanel = new VisualizerPanel();
		// The skin scale is used as a uniform margin on all four sides of each visualizer.
		int fullOffset = SkinLoader.getScale();
		
		vizPanel.levelMeter = (VerticalProgressBar) dialogLayout.findViewById(ViewIds.Hy);
		setupVerticalMeter(vizPanel.levelMeter);

		vizPanel.spectrumLeft = (SpectrumVisualizer) dialogLayout.findViewById(ViewIds.Pr);
		vizPanel.spectrumLeft.setScaleColors(AppSettings.backgroundColors[2], ColorTheme.getDividerColor());
		vizPanel.spectrumLeft.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		vizPanel.spectrumLeft.setSpectrumColor(ColorTheme.getPanelColor());
		vizPanel.spectrumLeft.setSecondarySpectrumColor(ColorTheme.getHighlightColor());
		vizPanel.spectrumLeft.setBackgroundColor(ColorTheme.getIconColor());
		vizPanel.spectrumLeft.setNumScaleBands(10);

		// The margins are changed on the view's existing params and then set back so the layout
		// picks them up; the cast needs a parent whose layout params are MarginLayoutParams.
		ViewGroup.MarginLayoutParams lpv = (ViewGroup.MarginLayoutParams) vizPanel.spectrumLeft.getLayoutParams();
		lpv.setMargins(fullOffset, fullOffset, fullOffset, fullOffset);
		vizPanel.spectrumLeft.setLayoutParams(lpv);
		
		// The post-incremented col fills indices 0 to 9 in layout order, one label per scale band.
		vizPanel.valueLabels = new DynamicTextView[10];
		col = 0;
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.tw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.uw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.vw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.ww);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.xw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.yw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.zw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Aw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Bw);
		vizPanel.valueLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Cw);

		vizPanel.spectrumRight = (SpectrumVisualizer) dialogLayout.findViewById(ViewIds.Qr);
		vizPanel.spectrumRight.setScaleColors(AppSettings.backgroundColors[2], ColorTheme.getDividerColor());
		vizPanel.spectrumRight.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		vizPanel.spectrumRight.setSpectrumColor(ColorTheme.getPanelColor());
		vizPanel.spectrumRight.setSecondarySpectrumColor(ColorTheme.getHighlightColor());
		vizPanel.spectrumRight.setBackgroundColor(ColorTheme.getIconColor());
		vizPanel.spectrumRight.setNumScaleBands(10);
		lpv = (ViewGroup.MarginLayoutParams) vizPanel.spectrumRight.getLayoutParams();
		lpv.setMargins(fullOffset, fullOffset, fullOffset, fullOffset);
		vizPanel.spectrumRight.setLayoutParams(lpv);
		
		// Name labels are filled the same way, index 0 to 9, in the same band order as the value
		// labels.
		vizPanel.nameLabels = new DynamicTextView[10];
		col = 0;
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Dw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Ew);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Fw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Gw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Hw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Iw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Jw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Kw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Lw);
		vizPanel.nameLabels[col++] = (DynamicTextView) dialogLayout.findViewById(ViewIds.Mw);
		
		if(dialogEvent == -1)
		{
			vizPanel.phaseScope = (StereoPhaseScopeVisualizer) dialogLayout.findViewById(ViewIds.Ir);
			vizPanel.phaseScope.setScaleColor(AppSettings.backgroundColors[2]);
			vizPanel.phaseScope.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
			vizPanel.phaseScope.setPhaseColor(ColorTheme.getTextColor());
			vizPanel.phaseScope.setBackgroundColor(ColorTheme.getIconColor());
			lpv = (ViewGroup.MarginLayoutParams) vizPanel.phaseScope.getLayoutParams();
			lpv.setMargins(fullOffset, fullOffset, fullOffset, fullOffset);
			vizPanel.phaseScope.setLayoutParams(lpv);

			//View seek bar
			Drawable sbBg = TintDrawables.applyOverlay(2, SkinLoader.getDrawable("rseek_h_bg.9.png", true));
			Drawable progress = SkinLoader.getDrawable("rseek_h_prim_single.9.png");
			Drawable secProgress = SkinLoader.getDrawable("rseek_h_transp.9.png");	
	
			vizPanel.balanceMeter = (HorizontalProgressBar) dialogLayout.findViewById(ViewIds.gm);
			// The balance meter runs from 0 to 200.
			vizPanel.balanceMeter.setMax(200);
			vizPanel.balanceMeter.setProgressDrawable(ProgressDrawables.createHorizontalProgress(sbBg, progress, secProgress));
			lpv = (ViewGroup.MarginLayoutParams) vizPanel.balanceMeter.getLayoutParams();
			lpv.setMargins(fullOffset, 0, fullOffset, 0);
			vizPanel.balanceMeter.setLayoutParams(lpv);
			
			// GONE removes the two buttons from the layout, while INVISIBLE keeps er's space so
			// the rest of the layout stays in place.
			dialogLayout.findViewById(ViewIds.q9).setVisibility(View.GONE);
			dialogLayout.findViewById(ViewIds.ob).setVisibility(View.GONE);
			dialogLayout.findViewById(ViewIds.er).setVisibility(View.INVISIBLE);
		}
		else
		{
			vizPanel.pressButton = (ReleaseAwareButton) dialogLayout.findViewById(ViewIds.q9);
			vizPanel.pressButton.setBackground(
					TintDrawables.createLayered(
					SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false),
					null));
			vizPanel.pressButton.setText(res.getString(StringIds.ge));
			vizPanel.pressButton.setTextColors(
					AppSettings.trackColors[2],
					AppSettings.borderColors[2],
					AppSettings.textColors[2]);
			// Only the press button is passed to addUnlockable; the toggle button is not.
			addUnlockable(vizPanel.pressButton);
			
			vizPanel.toggleButton = (CustomToggleButton) dialogLayout.findViewById(ViewIds.ob);
			vizPanel.toggleButton.setBackground(
					TintDrawables.createLayered(
					SkinLoader.createStateDrawable("rbutton_solo.9.png", "rbutton_off.9.png", true),
					null));
			vizPanel.toggleButton.setText(res.getString(StringIds.He));
			vizPanel.toggleButton.setTextColors(
					AppSettings.trackColors[2],
					AppSettings.borderColors[2],
					AppSettings.textColors[2]);
		}
		
		// Records which event the panel was built for, so later code can tell which optional views
		// exist.
		vizPanel.selected = dialogEvent;
		
		return vizPanel;
	}
	
	/**
	 * Event 0 takes the caption for dialogState, event 1 its label text, and event 2 or any other
	 * value the same O3 string. The result joins title and state with a colon, e.g. title "A" and
	 * state "B" give "A: B".
	 */
	protected String buildTitle(int dialogState, int dialogEvent, String eventState)
	{
		Resources res = getResources();
		String eventTitle;
		switch(dialogEvent)
		{
		case 0:
			eventTitle = getCaption(dialogState);
			break;
			
		case 1:
			eventTitle = getLabelText(dialogState); 
			break;
			
		case 2:
			eventTitle = res.getString(StringIds.O3);
			break;
			
		default:
			eventTitle = res.getString(StringIds.O3);
			break;
		}
		
		return eventTitle + ": " + eventState;
	}
	
	/**
	 * Styles the frame, title and the close, secondary, primary and tertiary buttons of
	 * dialogLayout; dialogState and dialogEvent only affect the title and the secondary button's
	 * visibility.
	 */
	protected void setupDialogButtons(ViewGroup dialogLayout, int dialogState, int dialogEvent)
	{
		Resources res = getResources();
		
		//Generic setup tasks
		dialogLayout.setBackground(BackgroundCache.getBackground());
		
		//Background
		Drawable scaled = SkinLoader.getDrawable("ctrl_frame.9.png", !SkinLoader.useFilterPreset);
		dialogLayout.findViewById(ViewIds.e).setBackground(scaled);
		
		//Title
		DynamicSolidTextView txtTitle = (DynamicSolidTextView) dialogLayout.findViewById(ViewIds.ft);
		// The title's state part is the fixed s3 string, not a value taken from the caller.
		txtTitle.setText(buildTitle(dialogState, dialogEvent, res.getString(StringIds.s3)));
		txtTitle.setTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);
		
		//Close button
		dialogLayout.findViewById(ViewIds.l1).setBackground(
				TintDrawables.createLayered(
						SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
						TintDrawables.createStateDrawable(2, "rbutton_synthland_tclose.png", false)));
		
		//Secondary action button
		CustomButton secAction = (CustomButton) dialogLayout.findViewById(ViewIds.h4);
		secAction.setBackground(
				TintDrawables.createLayered(
				SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
				null));
		secAction.setText(res.getString(StringIds.bd));
		secAction.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		// Events 0 and 1 show the secondary button; event 2 shows it only when
		// DeviceSupport.isModeThreeSet() returns true; for any other event its visibility stays as
		// the layout set it.
		switch(dialogEvent)
		{
		case 0:
		case 1:
			secAction.setVisibility(View.VISIBLE);
			break;
			
		case 2:
			if(DeviceSupport.isModeThreeSet()) secAction.setVisibility(View.VISIBLE);
			break;
		}
		
		//Primary action button
		CustomButton priAction = (CustomButton) dialogLayout.findViewById(ViewIds.q2);
		priAction.setBackground(
				TintDrawables.createLayered(
				SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
				null));
		priAction.setText(res.getString(StringIds.Oc));
		priAction.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		
		//Tertiary action button (disabled)
		CustomButton terAction = (CustomButton) dialogLayout.findViewById(ViewIds.f0);
		terAction.setBackground(
				TintDrawables.createLayered(
				SkinLoader.getDrawable("rbutton_on.9.png"),
				null));
		terAction.setText(res.getString(StringIds.Da));
		terAction.setTextColors(
				AppSettings.trackColors[2], 
				AppSettings.borderColors[2],
				AppSettings.trackColors[2]);
		terAction.setEnabled(false);
	}
	
	/**
	 * Builds and shows the dialog for dialogLayout, replacing any dialog already shown. The final
	 * copies let the dismiss and click listeners use the layout, event and callback.
	 */
	protected void showDialog(ViewGroup dialogLayout, int dialogEvent, ResultCallback callbackInstance)
	{
		Dialog currentDialog;
		final ViewGroup dlg_layout = dialogLayout;
		final int dlg_evtg_state = dialogEvent;
		final ResultCallback runCallback = callbackInstance;
		float dialogWidth, dialogHeight;
		// The top offset is taken from the shared container before any open dialog is dismissed.
		int topOffset = FullWidthDialogBuilder.computeTopOffset(container);
		// An open dialog is closed first, which runs its own dismiss listener and callback before
		// the new dialog is created.
		if(isDialogShown()) dismissDialog();
		// Event 2 gets the wide, shorter size; every other event gets the standard size.
		if(dialogEvent != 2)
		{
			dialogWidth = getDialogWidth();
			dialogHeight = 0.744f;
		}
		else
		{
			dialogWidth = getLargeDialogWidth();
			dialogHeight = 0.497f;
		}
		
		// The builder takes the width and height as fractions and places the dialog below the
		// computed top offset.
		dialog = new FullWidthDialogBuilder(activity, dialogWidth, dialogHeight, topOffset, false)
							.setView(dialogLayout).create();
		currentDialog = dialog;
		// The dialog is also published in the static field shared by all screens; the dismiss
		// listener clears it through clearDialogIfCurrent.
		BaseCommonScreen.currentDialog = currentDialog;
		
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// The callback always gets the dialog event the dialog was shown with, not a user
				// choice. It runs on every dismissal, whether from the close button, from
				// dismissDialog or from the platform.
				runCallback.onResult(dlg_evtg_state);
				// Events 0 and 1 drop the q9 press button view when the dialog closes; other
				// events leave the layout's views as they are.
				switch(dlg_evtg_state)
				{
				case 0:
				case 1:
					dropView(dlg_layout.findViewById(ViewIds.q9));
					break;
				}
				clearDialogIfCurrent(ControlDialogPanel.this.dialog);
				// Resetting the field makes isDialogShown report false once this dialog is gone.
				ControlDialogPanel.this.dialog = null;
			}
		});
    	
    	// The close button does nothing but dismiss, so closing runs through the same listener as
    	// any other dismissal.
    	dialogLayout.findViewById(ViewIds.l1).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				currentDialog.dismiss();
			}
    	});
    	
    	// Both listeners are attached before show, so a dismissal cannot happen before the
    	// callback is in place.
    	currentDialog.show();
	}
}
