/*
 * Builds and wires a screen of five control rows and the dialogs opened from them, on top of
 * BaseGameScreen. attachViewGroup attaches the seven sub-panels created in the constructor, then
 * calls setupViews. setupViews fills a PanelLabels bag, binds each row through a bind method when
 * state.playState is 2, and hands the rows plus refreshHandler to state.bindPanels. Click handlers
 * installed there open the snapshot, slot and effects dialogs; each show method returns at once if
 * its dialog is already up, and handleBackPressed with pause closes the other dialogs first. Skin
 * styling in the bind methods runs only while themed is true, and setupViews clears it after its
 * first pass.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.audio.view.StereoPhaseScopeVisualizer;

import java.lang.ref.WeakReference;

import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.MainHandler;
import app.display.Prefs;
import app.display.ProgressDrawables;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.dialog.DialogUtils;
import app.midi.MidiParamTables;
import app.sequencer.ParamPatch;
import app.touch.BaseScreen;
import app.ui.ConfirmCallback;
import app.ui2.KnobTogglePanel;
import app.ui2.MeterLabel;
import app.ui2.MeterPanel;
import app.ui2.ModeButtonGroup;
import app.ui2.ParamControl;
import app.ui2.ParamLabelPanel;
import app.ui2.RepeatButtonControl;
import app.ui2.SeekBarPanel;
import app.ui2.SliderTogglePanel;
import app.ui2.ToggleHolder;
import app.ui2.TwoToggleStatePanel;
import app.ui2.VisualizerPanel;
import app.ui2.XyPadPanel;
import sampler.EfxProvider;

/**
 * Abstract class. state, panel, activity3, halfSpacing, findView and the setup and layout styling
 * helpers are not declared here, so they are inherited from BaseGameScreen or its ancestors.
 */
public abstract class PatternPanelBase extends BaseGameScreen {
	/**
	 * Seven sub-panels, built in the constructor with this screen as owner. release and
	 * attachViewGroup forward to all seven; pause dismisses only the snapshot, slot and efx
	 * dialogs, and handleBackPressed checks only those three.
	 */
	protected ParameterEditDialog scenePanel;
	protected SettingsPanel efxPanel;
	protected ParamDialogPanel lfoPanel;
	protected DialogPage snapshotPanel;
	protected ParameterSelectionMenu menuPanel;
	/**
	 * Supplies the button groups for the knob, sequencer, button and snapshot rows through
	 * createButtonRow, given the row's section id and labels.labelSet; setupViews then wires the
	 * first 16 elements of each group.
	 */
	protected ForwardingPanel offsetPanel;
	protected ControlDialogPanel slotPanel;

	/**
	 * Gates all skin styling in the bind methods and styleHiddenRow. setupViews sets it to false
	 * after its first binding pass, so later passes (from another attachViewGroup or from
	 * PanelHandler) rebind views and texts but skip the themed blocks, including the balance bar's
	 * setMax(200).
	 */
	boolean themed = true;

	/**
	 * Runs the superclass constructor first, then creates the sub-panels, so they exist before
	 * attachViewGroup forwards to them and before setupViews asks offsetPanel for button rows.
	 */
	public PatternPanelBase(GprdBaseActivity ctx, int resId) {
		super(ctx, resId);

		scenePanel = new ParameterEditDialog(this);
		efxPanel = new SettingsPanel(this);
		lfoPanel = new ParamDialogPanel(this);
		snapshotPanel = new DialogPage(this);
		menuPanel = new ParameterSelectionMenu(this);
		offsetPanel = new ForwardingPanel(this);
		slotPanel = new ControlDialogPanel(this);
	}

	/**
	 * Binds the meter row: a title, left and right sets of 16 step bars from bindStepBars, a phase
	 * scope, a balance bar, a container, a tooltip and four buttons that are only shown disabled.
	 * setupViews makes the container open the slot menu.
	 */
	private MeterPanel bindSceneRow(int sectionId, PanelLabels labels,
			String modeTitle) {
		View root = findView(sectionId);
		final MeterPanel ui = new MeterPanel(16);
		// As in every bind method here, the views bound below go through dropView first, and the
		// tooltip view through releaseView. Only then are they looked up again, cast and
		// configured.
		dropView(root.findViewById(ViewIds.Bx));
		releaseView(root.findViewById(ViewIds.dx));
		ui.titleLabel = (DynamicTextView) root.findViewById(ViewIds.Bx);
		addLockable(ui.titleLabel);
		ui.titleLabel.setText(modeTitle);
		ui.leftMeters = bindStepBars(root.findViewById(ViewIds.gr));
		ui.rightMeters = bindStepBars(root.findViewById(ViewIds.hr));
		ui.phaseScope = (StereoPhaseScopeVisualizer) root.findViewById(ViewIds.Ir);
		ui.balanceBar = (HorizontalProgressBar) root.findViewById(ViewIds.gm);

		// Skin styling only. When themed is false these views keep the colours, drawables and
		// margins from the first pass; lookups, texts and the disabled buttons are still redone.
		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			applyDefaultFrame(root, ui.titleLabel);

			ui.titleLabel.setPadding(scaleDp, 0, scaleDp, 0);
			float pad = halfSpacing;
			// halfSpacing is applied to all four sides of the row root, while the title gets
			// scaleDp on its left and right only.
			BaseScreen.applyPadding(root, pad, pad, pad, pad);
			ui.phaseScope.setScaleColor(AppSettings.backgroundColors[2]);
			ui.phaseScope.setOverlayMask(SkinLoader.getDrawable(
					"generic_glow_mask.9.png", true));
			ui.phaseScope.setPhaseColor(ColorTheme.getTextColor());
			ui.phaseScope.setBackgroundColor(ColorTheme.getIconColor());
			// Margins are changed on the view's own layout params and set back so the change takes
			// effect. With scaleDp 3 the scope gets 3 px on every side.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ui.phaseScope
					.getLayoutParams();
			lp.setMargins(scaleDp, scaleDp, scaleDp, scaleDp);
			ui.phaseScope.setLayoutParams(lp);
			// The other rows set a max of 128 outside their themed blocks. This max of 200 is set
			// only inside the themed block, so it is applied on the first pass alone.
			ui.balanceBar.setMax(200);
			Drawable progressDrawable = SkinLoader
					.getDrawable("rseek_h_bg.9.png", true);
			// The background is passed through TintDrawables.applyOverlay before it is combined
			// with the primary and transparent images into one progress drawable.
			progressDrawable = TintDrawables.applyOverlay(2,
					progressDrawable);
			progressDrawable = ProgressDrawables
					.createHorizontalProgress(progressDrawable, SkinLoader
							.getDrawable("rseek_h_prim_single.9.png"),
							SkinLoader
									.getDrawable("rseek_h_transp.9.png"));
			ui.balanceBar.setProgressDrawable(progressDrawable);
			lp = (ViewGroup.MarginLayoutParams) ui.balanceBar
					.getLayoutParams();
			lp.setMargins(scaleDp, 0, scaleDp, 0);
			ui.balanceBar.setLayoutParams(lp);
		}
		// setupViews attaches the slot-menu click handler to this container.
		ui.container = root.findViewById(ViewIds.kh);
		ui.tooltipView = (DynamicSolidTwWithToolTip) root.findViewById(ViewIds.dx);
		styleSolidTextView(ui.tooltipView, 1);
		ui.tooltipView.setText(labels.headerLabel);
		// Four buttons that this row keeps disabled. Each one gets the result of its own
		// getDrawable and createLayered calls, rather than one Drawable object shared by all four.
		CustomButton dummy = (CustomButton) root.findViewById(ViewIds.E6);
		Drawable disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.F6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.G6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.H6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);

		return ui;
	}

	/**
	 * Binds the sequencer row: three fader columns, a button group from offsetPanel, a progress
	 * bar, primary, secondary and extra buttons, two toggles and a tooltip. setupViews routes the
	 * group's pads and the extra button to mode 2.
	 */
	private TwoToggleStatePanel bindSequencerRow(int sectionId,
			PanelLabels labels, String modeTitle) {
		Resources res = getResources();
		View root = findView(sectionId);
		TwoToggleStatePanel ui = new TwoToggleStatePanel(16);
		// Exactly three columns, labelled with the same three strings that showEfxMenuWide gives
		// its three effect panels. setupViews loops over zoneToggles by its length and makes each
		// column's container open that menu.
		ui.zoneToggles = new MeterLabel[3];
		ui.zoneToggles[0] = bindFaderColumn(
				root.findViewById(ViewIds.Yj),
				res.getString(StringIds.Yc));
		ui.zoneToggles[1] = bindFaderColumn(
				root.findViewById(ViewIds.Zj),
				res.getString(StringIds.Zc));
		ui.zoneToggles[2] = bindFaderColumn(
				root.findViewById(ViewIds.ak),
				res.getString(StringIds.ad));
		ui.listener = offsetPanel
				.createButtonRow(sectionId, labels.labelSet);

		dropView(root.findViewById(ViewIds.Bx));
		dropView(root.findViewById(ViewIds.M5));
		dropView(root.findViewById(ViewIds.I9));
		releaseView(root.findViewById(ViewIds.dx));
		ui.titleView = (DynamicTextView) root.findViewById(ViewIds.Bx);
		addLockable(ui.titleView);
		ui.titleView.setText(modeTitle);
		ui.progressBar = (HorizontalProgressBar) root
				.findViewById(ViewIds.hm);
		// Set outside the themed block, so the max of 128 is reapplied on every setupViews pass.
		ui.progressBar.setMax(128);

		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			applyDefaultFrame(root, ui.titleView);

			ui.titleView.setPadding(scaleDp, 0, scaleDp, 0);
			float pad = halfSpacing;
			BaseScreen.applyPadding(root, pad, pad, pad, pad);
			Drawable progressDrawable = SkinLoader
					.getDrawable("rprogress_h_bg.9.png");

			progressDrawable = ProgressDrawables
					.createHorizontalProgress(progressDrawable, SkinLoader
							.getDrawable("rprogress_h_prim.9.png"),
							SkinLoader
									.getDrawable("rprogress_h_sec.9.png"));
			ui.progressBar.setProgressDrawable(progressDrawable);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ui.progressBar
					.getLayoutParams();
			lp.setMargins(scaleDp, 0, scaleDp, 0);
			ui.progressBar.setLayoutParams(lp);
		}

		// No background is set on the primary button here. Its active, idle and disabled
		// backgrounds are only stored on the panel, for code that receives the panel through
		// state.bindPanels. Both primary and secondary get setPressedStateAware(false).
		ui.primaryButton = (CustomButton) root.findViewById(ViewIds.M5);
		ui.primaryButton.setPressedStateAware(false);
		ui.primaryActiveBackground = SkinLoader
				.getDrawable("rbutton_on_lc.9.png");
		ui.primaryActiveBackground = TintDrawables.createLayered(
				ui.primaryActiveBackground, null);
		ui.primaryIdleBackground = SkinLoader
				.getDrawable("rbutton_off_lc.9.png");
		ui.primaryIdleBackground = TintDrawables.createLayered(
				ui.primaryIdleBackground, null);
		ui.primaryDisabledBackground = SkinLoader
				.getDrawable("rbutton_disabled_lc.9.png");
		ui.primaryDisabledBackground = TintDrawables.createLayered(
				ui.primaryDisabledBackground, null);
		ui.primaryButton.setCustomWidthTextBoxFactor(0.3f);
		ui.primaryButton.setText(labels.mainButtonLabel);
		addLockable(ui.primaryButton);

		ui.secondaryButton = (CustomButton) root.findViewById(ViewIds.I9);
		ui.secondaryButton.setPressedStateAware(false);
		ui.secondaryActiveBackground = SkinLoader
				.getDrawable("rbutton_on_lc.9.png");
		ui.secondaryActiveBackground = TintDrawables.createLayered(
				ui.secondaryActiveBackground, null);
		ui.secondaryIdleBackground = SkinLoader
				.getDrawable("rbutton_off_lc.9.png");
		ui.secondaryIdleBackground = TintDrawables.createLayered(
				ui.secondaryIdleBackground, null);
		ui.secondaryDisabledBackground = SkinLoader
				.getDrawable("rbutton_disabled_lc.9.png");
		ui.secondaryDisabledBackground = TintDrawables.createLayered(
				ui.secondaryDisabledBackground, null);
		ui.secondaryButton.setCustomWidthTextBoxFactor(0.3f);
		ui.secondaryButton.setText(labels.secondButtonLabel);
		addLockable(ui.secondaryButton);
		ui.firstRow = root.findViewById(ViewIds.yi);
		ui.secondRow = root.findViewById(ViewIds.xi);
		ui.thirdRow = root.findViewById(ViewIds.Ri);
		ui.fourthRow = root.findViewById(ViewIds.Qi);
		CustomButton dummy = (CustomButton) root.findViewById(ViewIds.E6);
		Drawable disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.F6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.G6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		// The extra button's three-state background (on, off and disabled images) is set directly.
		// setupViews makes a click call state.selectTrack(-1, 2) and then notifyControllerLater.
		ui.extraButton = (CustomButton) root.findViewById(ViewIds.J9);
		Drawable threeState = SkinLoader.createThreeStateDrawable(
				"rbutton_on.9.png", "rbutton_off.9.png",
				"rbutton_disabled.9.png", false);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.extraButton.setBackground(threeState);
		ui.extraButton.setCustomWidthTextBoxFactor(0.3f);
		ui.extraButton.setText(labels.sixthButtonLabel);
		// Both toggles show labels.toggleOnLabel and each gets its own two-state background. These
		// two are the only createStateDrawable calls in this class that pass true as the last
		// argument.
		ui.firstToggle = (CustomToggleButton) root.findViewById(ViewIds.a2);
		threeState = SkinLoader.createStateDrawable("rbutton_on.9.png",
				"rbutton_off.9.png", true);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.firstToggle.setBackground(threeState);
		ui.firstToggle.setCustomWidthTextBoxFactor(0.3f);
		ui.firstToggle.setText(labels.toggleOnLabel);
		ui.secondToggle = (CustomToggleButton) root
				.findViewById(ViewIds.b2);
		threeState = SkinLoader.createStateDrawable("rbutton_on.9.png",
				"rbutton_off.9.png", true);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.secondToggle.setBackground(threeState);
		ui.secondToggle.setCustomWidthTextBoxFactor(0.3f);
		ui.secondToggle.setText(labels.toggleOnLabel);
		ui.valueView = (DynamicSolidTwWithToolTip) root
				.findViewById(ViewIds.dx);
		styleSolidTextView(ui.valueView, 1);
		ui.valueView.setText(labels.titleLabel);

		return ui;
	}

	/**
	 * Binds the knob row: a knob, a vertical slider and meter, a progress bar, the same primary,
	 * secondary and extra buttons as the sequencer row, firstButton and secondButton, a tooltip
	 * and six disabled buttons. setupViews routes its pads and extra button to mode 3, firstButton
	 * to the snapshot menu (click) and the slot menu (long click), and secondButton to the effects
	 * menu.
	 */
	private KnobTogglePanel bindKnobRow(int sectionId, PanelLabels labels,
			String modeTitle) {
		View root = findView(sectionId);
		KnobTogglePanel ui = new KnobTogglePanel(16);
		ui.listener = offsetPanel
				.createButtonRow(sectionId, labels.labelSet);

		dropView(root.findViewById(ViewIds.nn));
		dropView(root.findViewById(ViewIds.Vq));
		dropView(root.findViewById(ViewIds.Bx));
		dropView(root.findViewById(ViewIds.M5));
		dropView(root.findViewById(ViewIds.I9));
		releaseView(root.findViewById(ViewIds.dx));
		ui.knob = (RotaryKnob) root.findViewById(ViewIds.nn);
		addLockable(ui.knob);
		ui.slider = (VerticalSeekBar) root.findViewById(ViewIds.Vq);
		addLockable(ui.slider);
		ui.titleView = (DynamicTextView) root.findViewById(ViewIds.Bx);
		addLockable(ui.titleView);
		ui.titleView.setText(modeTitle);
		ui.meter = (VerticalProgressBar) root.findViewById(ViewIds.Iy);
		ui.progressBar = (HorizontalProgressBar) root
				.findViewById(ViewIds.hm);
		ui.progressBar.setMax(128);

		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			applyDefaultFrame(root, ui.titleView);

			ui.titleView.setPadding(scaleDp, 0, scaleDp, 0);
			float pad = halfSpacing;
			BaseScreen.applyPadding(root, pad, pad, pad, pad);
			// setupKnob, setupVerticalSeek and setupVerticalMeterStyle are inherited styling
			// helpers and run only on the themed pass.
			setupKnob(ui.knob);
			setupVerticalSeek(ui.slider);
			setupVerticalMeterStyle(ui.meter, false);
			ViewGroup outerPanel = (ViewGroup) root
					.findViewById(ViewIds.Ej);
			// crop is scaleDp × 1.75, rounded to the nearest int by adding 0.5 before the cast:
			// scaleDp 4 gives (int) 7.5 = 7, and scaleDp 2 gives 4. The outer panel gets scaleDp
			// on its left and crop on its other three sides.
			int crop = (int) (scaleDp * 1.75f + 0.5f);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) outerPanel
					.getLayoutParams();
			lp.setMargins(scaleDp, crop, crop, crop);
			outerPanel.setLayoutParams(lp);
			Drawable progressDrawable = SkinLoader
					.getDrawable("rprogress_h_bg.9.png");

			progressDrawable = ProgressDrawables
					.createHorizontalProgress(progressDrawable, SkinLoader
							.getDrawable("rprogress_h_prim.9.png"),
							SkinLoader
									.getDrawable("rprogress_h_sec.9.png"));
			ui.progressBar.setProgressDrawable(progressDrawable);

			lp = (ViewGroup.MarginLayoutParams) ui.progressBar
					.getLayoutParams();
			lp.setMargins(scaleDp, 0, scaleDp, 0);
			ui.progressBar.setLayoutParams(lp);
		}
		ui.primaryButton = (CustomButton) root.findViewById(ViewIds.M5);
		ui.primaryButton.setPressedStateAware(false);
		ui.primaryActiveBackground = SkinLoader
				.getDrawable("rbutton_on_lc.9.png");
		ui.primaryActiveBackground = TintDrawables.createLayered(
				ui.primaryActiveBackground, null);
		ui.primaryIdleBackground = SkinLoader
				.getDrawable("rbutton_off_lc.9.png");
		ui.primaryIdleBackground = TintDrawables.createLayered(
				ui.primaryIdleBackground, null);
		ui.primaryDisabledBackground = SkinLoader
				.getDrawable("rbutton_disabled_lc.9.png");
		ui.primaryDisabledBackground = TintDrawables.createLayered(
				ui.primaryDisabledBackground, null);
		ui.primaryButton.setCustomWidthTextBoxFactor(0.3f);
		ui.primaryButton.setText(labels.mainButtonLabel);
		addLockable(ui.primaryButton);

		ui.secondaryButton = (CustomButton) root.findViewById(ViewIds.I9);
		ui.secondaryButton.setPressedStateAware(false);
		ui.secondaryActiveBackground = SkinLoader
				.getDrawable("rbutton_on_lc.9.png");
		ui.secondaryActiveBackground = TintDrawables.createLayered(
				ui.secondaryActiveBackground, null);
		ui.secondaryIdleBackground = SkinLoader
				.getDrawable("rbutton_off_lc.9.png");
		ui.secondaryIdleBackground = TintDrawables.createLayered(
				ui.secondaryIdleBackground, null);
		ui.secondaryDisabledBackground = SkinLoader
				.getDrawable("rbutton_disabled_lc.9.png");
		ui.secondaryDisabledBackground = TintDrawables.createLayered(
				ui.secondaryDisabledBackground, null);
		ui.secondaryButton.setCustomWidthTextBoxFactor(0.3f);
		ui.secondaryButton.setText(labels.secondButtonLabel);
		addLockable(ui.secondaryButton);
		ui.firstRow = root.findViewById(ViewIds.yi);
		ui.secondRow = root.findViewById(ViewIds.xi);
		ui.thirdRow = root.findViewById(ViewIds.Ri);
		ui.fourthRow = root.findViewById(ViewIds.Qi);
		CustomButton dummy = (CustomButton) root.findViewById(ViewIds.E6);
		Drawable disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.F6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.G6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		ui.extraButton = (CustomButton) root.findViewById(ViewIds.J9);
		Drawable threeState = SkinLoader.createThreeStateDrawable(
				"rbutton_on.9.png", "rbutton_off.9.png",
				"rbutton_disabled.9.png", false);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.extraButton.setBackground(threeState);
		ui.extraButton.setCustomWidthTextBoxFactor(0.3f);
		ui.extraButton.setText(labels.sixthButtonLabel);
		ui.firstButton = (CustomButton) root.findViewById(ViewIds.t2);
		ui.firstButton.setCustomWidthTextBoxFactor(0.3f);
		ui.secondButton = (CustomButton) root.findViewById(ViewIds.i4);
		// secondButton may wrap to two lines; firstButton keeps the default.
		ui.secondButton.setMaxLines(2);
		ui.secondButton.setCustomWidthTextBoxFactor(0.3f);
		ui.valueView = (DynamicSolidTwWithToolTip) root
				.findViewById(ViewIds.dx);
		styleSolidTextView(ui.valueView, 1);
		ui.valueView.setText(labels.toggleLabel);
		dummy = (CustomButton) root.findViewById(ViewIds.md);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.nd);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);

		// firstButton and secondButton each keep two backgrounds on the panel: an off one built as
		// a state drawable and a plain on one, for code holding the panel to switch between. Only
		// the texts are set on the buttons here. The first button uses the _lc images, the second
		// the plain ones.
		Drawable offBack = SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", "rbutton_off_lc.9.png",
				false);
		ui.firstOffBackground = TintDrawables.createLayered(
				offBack, null);
		Drawable onBack = SkinLoader.getDrawable("rbutton_on_lc.9.png");
		ui.firstOnBackground = TintDrawables.createLayered(
				onBack, null);
		ui.firstButton.setText(labels.fourthButtonLabel);
		offBack = SkinLoader.createStateDrawable("rbutton_on.9.png",
				"rbutton_off.9.png", false);
		ui.secondOffBackground = TintDrawables.createLayered(
				offBack, null);
		onBack = SkinLoader.getDrawable("rbutton_on.9.png");
		ui.secondOnBackground = TintDrawables.createLayered(
				onBack, null);
		ui.secondButton.setText(labels.fifthButtonLabel);
		dummy = (CustomButton) root.findViewById(ViewIds.od);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);

		return ui;
	}

	/**
	 * Binds the snapshot row: a mode group, a title, an action button and a tooltip. setupViews
	 * sends its pads to panel.selectPad and onPadTapped2 instead of onPadTouched, and its action
	 * button takes a snapshot after an optional confirmation.
	 */
	private ParamControl bindSnapshotRow(int sectionId,
			PanelLabels labels, String modeTitle) {
		View root = findView(sectionId);
		ParamControl ui = new ParamControl(16);
		ui.modeGroup = offsetPanel
				.createButtonRow(sectionId, labels.labelSet);

		dropView(root.findViewById(ViewIds.Bx));
		releaseView(root.findViewById(ViewIds.dx));
		ui.valueText = (DynamicTextView) root.findViewById(ViewIds.Bx);
		addLockable(ui.valueText);
		ui.valueText.setText(modeTitle);

		// Themed styling here is only the frame and the padding; the action button's background is
		// set on every pass.
		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			applyDefaultFrame(root, ui.valueText);

			ui.valueText.setPadding(scaleDp, 0, scaleDp, 0);
			float pad = halfSpacing;
			BaseScreen.applyPadding(root, pad, pad, pad, pad);
		}
		ui.actionButton = (CustomButton) root.findViewById(ViewIds.nb);
		ui.actionButton.setCustomWidthTextBoxFactor(0.15f);
		Drawable threeState = SkinLoader.createStateDrawable(
				"rbutton_on.9.png", "rbutton_off.9.png", false);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.actionButton.setBackground(threeState);
		ui.actionButton.setText(labels.thirdButtonLabel);
		ui.toolTipText = (DynamicSolidTwWithToolTip) root
				.findViewById(ViewIds.dx);
		styleSolidTextView(ui.toolTipText, 1);
		ui.toolTipText.setText(labels.noteLabel);

		return ui;
	}

	/**
	 * Binds one column of the sequencer row from that column's own view, not from a section id. It
	 * binds a left and a right half meter, a header label that is set once and not kept, a dimmed
	 * label, and a container that setScreenButtonBackground styles together with the header.
	 */
	private MeterLabel bindFaderColumn(View root, String labelText) {
		MeterLabel ui = new MeterLabel();
		ui.leftMeter = (VerticalProgressBar) root.findViewById(ViewIds.By);
		ui.rightMeter = (VerticalProgressBar) root.findViewById(ViewIds.Dy);

		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			setupVerticalHalfMeter(ui.leftMeter, false);
			setupVerticalHalfMeter(ui.rightMeter, false);
			// Inner edges between the two meters get scaleDp and outer edges get crop. With
			// scaleDp 4 and crop 7, the meters sit 8 px apart and 7 px from the column's other
			// sides.
			int crop = (int) (scaleDp * 1.75f + 0.5f);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ui.leftMeter
					.getLayoutParams();
			lp.setMargins(crop, crop, scaleDp, crop);
			ui.leftMeter.setLayoutParams(lp);
			lp = (ViewGroup.MarginLayoutParams) ui.rightMeter
					.getLayoutParams();
			lp.setMargins(scaleDp, crop, crop, crop);
			ui.rightMeter.setLayoutParams(lp);
		}

		TextView headerLabel = (DynamicTextView) root.findViewById(ViewIds.Mt);
		headerLabel.setText(labelText);
		ui.labelText = (DynamicTextView) root.findViewById(ViewIds.Jt);
		ui.container = root.findViewById(ViewIds.bk);
		setScreenButtonBackground(ui.container, headerLabel, 3);
		setDimTextColor(ui.labelText);
		return ui;
	}

	/**
	 * Binds the button row: a value slider, a progress bar, the shared primary, secondary and
	 * extra buttons, an indicator with value and dimmed label text, two buttons layered with the
	 * tup and tdown images, and a reset button. setupViews routes its pads and extra button to
	 * mode 4.
	 */
	private ParamLabelPanel bindButtonRow(int sectionId, PanelLabels labels,
			String modeTitle) {
		View root = findView(sectionId);
		ParamLabelPanel ui = new ParamLabelPanel(16);
		ui.listener = offsetPanel
				.createButtonRow(sectionId, labels.labelSet);

		dropView(root.findViewById(ViewIds.Wp));
		dropView(root.findViewById(ViewIds.x));
		dropView(root.findViewById(ViewIds.P0));
		dropView(root.findViewById(ViewIds.N0));
		dropView(root.findViewById(ViewIds.qc));
		dropView(root.findViewById(ViewIds.Bx));
		dropView(root.findViewById(ViewIds.M5));
		dropView(root.findViewById(ViewIds.I9));
		releaseView(root.findViewById(ViewIds.dx));
		ui.valueSlider = (VerticalSeekBar) root.findViewById(ViewIds.Wp);
		addLockable(ui.valueSlider);
		final VerticalProgressBar levelMeter = (VerticalProgressBar) root
				.findViewById(ViewIds.bz);
		ui.titleView = (DynamicTextView) root.findViewById(ViewIds.Bx);
		addLockable(ui.titleView);
		ui.titleView.setText(modeTitle);
		ui.progressBar = (HorizontalProgressBar) root
				.findViewById(ViewIds.hm);
		ui.progressBar.setMax(128);

		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			applyDefaultFrame(root, ui.titleView);

			ui.titleView.setPadding(scaleDp, 0, scaleDp, 0);
			float pad = halfSpacing;
			BaseScreen.applyPadding(root, pad, pad, pad, pad);
			setupVerticalSeek(ui.valueSlider);
			Drawable progressDrawable = SkinLoader
					.getDrawable("rprogress_h_bg.9.png");

			progressDrawable = ProgressDrawables
					.createHorizontalProgress(progressDrawable, SkinLoader
							.getDrawable("rprogress_h_prim.9.png"),
							SkinLoader
									.getDrawable("rprogress_h_sec.9.png"));
			ui.progressBar.setProgressDrawable(progressDrawable);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ui.progressBar
					.getLayoutParams();
			lp.setMargins(scaleDp, 0, scaleDp, 0);
			ui.progressBar.setLayoutParams(lp);
		}
		ui.primaryButton = (CustomButton) root.findViewById(ViewIds.M5);
		ui.primaryButton.setPressedStateAware(false);
		ui.primaryActiveBackground = SkinLoader
				.getDrawable("rbutton_on_lc.9.png");
		ui.primaryActiveBackground = TintDrawables.createLayered(
				ui.primaryActiveBackground, null);
		ui.primaryIdleBackground = SkinLoader
				.getDrawable("rbutton_off_lc.9.png");
		ui.primaryIdleBackground = TintDrawables.createLayered(
				ui.primaryIdleBackground, null);
		ui.primaryDisabledBackground = SkinLoader
				.getDrawable("rbutton_disabled_lc.9.png");
		ui.primaryDisabledBackground = TintDrawables.createLayered(
				ui.primaryDisabledBackground, null);
		ui.primaryButton.setCustomWidthTextBoxFactor(0.3f);
		ui.primaryButton.setText(labels.mainButtonLabel);
		addLockable(ui.primaryButton);

		ui.secondaryButton = (CustomButton) root.findViewById(ViewIds.I9);
		ui.secondaryButton.setPressedStateAware(false);
		ui.secondaryActiveBackground = SkinLoader
				.getDrawable("rbutton_on_lc.9.png");
		ui.secondaryActiveBackground = TintDrawables.createLayered(
				ui.secondaryActiveBackground, null);
		ui.secondaryIdleBackground = SkinLoader
				.getDrawable("rbutton_off_lc.9.png");
		ui.secondaryIdleBackground = TintDrawables.createLayered(
				ui.secondaryIdleBackground, null);
		ui.secondaryDisabledBackground = SkinLoader
				.getDrawable("rbutton_disabled_lc.9.png");
		ui.secondaryDisabledBackground = TintDrawables.createLayered(
				ui.secondaryDisabledBackground, null);
		ui.secondaryButton.setCustomWidthTextBoxFactor(0.3f);
		ui.secondaryButton.setText(labels.secondButtonLabel);
		addLockable(ui.secondaryButton);
		ui.firstRow = root.findViewById(ViewIds.yi);
		ui.secondRow = root.findViewById(ViewIds.xi);
		ui.thirdRow = root.findViewById(ViewIds.Ri);
		ui.fourthRow = root.findViewById(ViewIds.Qi);
		CustomButton dummy = (CustomButton) root.findViewById(ViewIds.E6);
		Drawable disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.F6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		dummy = (CustomButton) root.findViewById(ViewIds.G6);
		disabledBack = SkinLoader.getDrawable("rbutton_disabled.9.png");
		disabledBack = TintDrawables.createLayered(disabledBack, null);
		dummy.setBackground(disabledBack);
		dummy.setEnabled(false);
		ui.extraButton = (CustomButton) root.findViewById(ViewIds.J9);
		Drawable threeState = SkinLoader.createThreeStateDrawable(
				"rbutton_on.9.png", "rbutton_off.9.png",
				"rbutton_disabled.9.png", false);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.extraButton.setBackground(threeState);
		ui.extraButton.setCustomWidthTextBoxFactor(0.3f);
		ui.extraButton.setText(labels.sixthButtonLabel);
		ui.valueText = (DynamicTextView) root.findViewById(ViewIds.mt);
		// indicatorView is assigned inside the addLockable call, then styled together with
		// valueText through setScreenButtonBackground.
		addLockable(ui.indicatorView = root.findViewById(ViewIds.x));
		setScreenButtonBackground(ui.indicatorView, ui.valueText,
				3);
		ui.labelText = (DynamicTextView) root.findViewById(ViewIds.nt);
		setDimTextColor(ui.labelText);
		// The three labels are the same w0 string, formatted in setupViews with 1, 5 and 10.
		ui.labelLow = labels.oneStepLabel;
		ui.labelMid = labels.fiveStepLabel;
		ui.labelHigh = labels.tenStepLabel;
		ui.incButton = (CustomButton) root.findViewById(ViewIds.P0);
		// Each of the two pointer-image buttons combines a two-state _lc background with a
		// default-state pointer drawable into one layered background.
		Drawable animator = SkinLoader.createStateDrawable("rbutton_on_lc.9.png",
				"rbutton_off_lc.9.png", false);
		Drawable pointer = TintDrawables.createDefaultStateDrawable(
				"rbutton_cmnland_tup.png", false);
		animator = TintDrawables.createLayered(animator, pointer);
		ui.incButton.setBackground(animator);
		addLockable(ui.incButton);
		// Found with findView on the whole screen, not under this section's root like the
		// other views here.
		ui.toggleButton = (CustomButton) findView(ViewIds.N0);
		animator = SkinLoader.createStateDrawable("rbutton_on_lc.9.png",
				"rbutton_off_lc.9.png", false);
		pointer = TintDrawables.createDefaultStateDrawable(
				"rbutton_cmnland_tdown.png", false);
		animator = TintDrawables.createLayered(animator, pointer);
		ui.toggleButton.setBackground(animator);
		addLockable(ui.toggleButton);
		ui.resetButton = (CustomButton) root.findViewById(ViewIds.qc);
		threeState = SkinLoader.createStateDrawable("rbutton_on.9.png",
				"rbutton_off.9.png", false);
		threeState = TintDrawables.createLayered(threeState, null);
		ui.resetButton.setBackground(threeState);
		ui.resetButton.setCustomWidthTextBoxFactor(0.15f);
		ui.resetButton.setText(labels.resetButtonLabel);
		// The reset button goes through addUnlockable, not addLockable like the other controls in
		// this row.
		addUnlockable(ui.resetButton);
		ui.valueView = (DynamicSolidTwWithToolTip) root
				.findViewById(ViewIds.dx);
		styleSolidTextView(ui.valueView, 1);
		ui.valueView.setText(labels.tooltipLabel);
		return ui;
	}

	/**
	 * Looks up the 16 bars by fixed ids in step order, so result[s] is step s. bindSceneRow calls
	 * it once for the left set and once for the right set.
	 */
	private VerticalProgressBar[] bindStepBars(View root) {
		VerticalProgressBar[] result = new VerticalProgressBar[16];
		result[0] = (VerticalProgressBar) root.findViewById(ViewIds.Ly);
		result[1] = (VerticalProgressBar) root.findViewById(ViewIds.My);
		result[2] = (VerticalProgressBar) root.findViewById(ViewIds.Ny);
		result[3] = (VerticalProgressBar) root.findViewById(ViewIds.Oy);
		result[4] = (VerticalProgressBar) root.findViewById(ViewIds.Py);
		result[5] = (VerticalProgressBar) root.findViewById(ViewIds.Qy);
		result[6] = (VerticalProgressBar) root.findViewById(ViewIds.Ry);
		result[7] = (VerticalProgressBar) root.findViewById(ViewIds.Sy);
		result[8] = (VerticalProgressBar) root.findViewById(ViewIds.Ty);
		result[9] = (VerticalProgressBar) root.findViewById(ViewIds.Uy);
		result[10] = (VerticalProgressBar) root.findViewById(ViewIds.Vy);
		result[11] = (VerticalProgressBar) root.findViewById(ViewIds.Wy);
		result[12] = (VerticalProgressBar) root.findViewById(ViewIds.Xy);
		result[13] = (VerticalProgressBar) root.findViewById(ViewIds.Yy);
		result[14] = (VerticalProgressBar) root.findViewById(ViewIds.Zy);
		result[15] = (VerticalProgressBar) root.findViewById(ViewIds.az);

		if (themed) {
			final int scaleDp = SkinLoader.getScale();
			// While themed, the container is filled with the icon colour and inset by scaleDp on
			// every side.
			root.setBackgroundColor(ColorTheme.getIconColor());
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root
					.getLayoutParams();
			lp.setMargins(scaleDp, scaleDp, scaleDp, scaleDp);
			root.setLayoutParams(lp);

			for (int s = 0; s < 16; s++) {
				VerticalProgressBar bar = result[s];
				setupVerticalHalfMeter(bar, false);
				ViewGroup.MarginLayoutParams stepLp = (ViewGroup.MarginLayoutParams) bar
						.getLayoutParams();

				// The end bars get scaleDp on their outer side, and every bar gets 1 px toward its
				// neighbours. With scaleDp 3, bar 0 gets (3,3,1,3), bars 1 to 14 get (1,3,1,3) and
				// bar 15 gets (1,3,3,3), so neighbouring bars are 2 px apart.
				if (s == 0) {
					stepLp.setMargins(scaleDp, scaleDp, 1, scaleDp);
				} else if (s == 15) {
					stepLp.setMargins(1, scaleDp, scaleDp, scaleDp);
				} else {
					stepLp.setMargins(1, scaleDp, 1, scaleDp);
				}
				bar.setLayoutParams(stepLp);
			}
		}
		return result;
	}

	/**
	 * Frames the section's root while themed and does nothing more. No panel is built for this
	 * section, so state.bindPanels gets nothing for it.
	 */
	private void styleHiddenRow(int sectionId) {
		View root = findView(sectionId);

		if (themed) {
			SkinLoader.getScale();
			applyDefaultFrame(root, null);
		}
	}

	/**
	 * Redraws one effect slot after a value change. Every mode first fills the row from
	 * state.enabledFlags[mode][0][step] with mirrorVoiceList false and refreshes the voice set.
	 * Mode 2 then fills and refreshes again and calls sendCurrentState. Mode 3 fills again with
	 * the mirror flag and refreshes the keyboard panel. Other modes stop after the first pass.
	 */
	private void applyStepValue(int step, XyPadPanel slotPanel,
			EfxProvider effectState, int mode) {
		state.fillDisplayRow(slotPanel, effectState,
				state.enabledFlags[mode][0][step], false);
		state.refreshVoiceSet(mode);

		switch (mode) {
			case 2 :
				state.fillDisplayRow(slotPanel, effectState,
						state.enabledFlags[mode][0][step],
						false);
				state.refreshVoiceSet(mode);
				state.sendCurrentState();
				break;
			case 3 :
				// mirrorVoiceList becomes true only when an effect is loaded and its current
				// effect has hasToggle set; with no effect loaded it stays false.
				boolean mirrorVoiceList = false;

				if (effectState.hasEffect()) {

					if (effectState.getCurrentEffect().hasToggle) {
						mirrorVoiceList = true;
					}
				}
				state.fillDisplayRow(slotPanel, effectState,
						state.enabledFlags[mode][0][step], mirrorVoiceList);
				state.refreshVoiceSet(mode);
				state.refreshKeyboardPanel();
		}
	}

	/**
	 * Gives each effect panel's sideButtonA a click that opens the effect picker for that slot and
	 * a long click handled by StepLongClickListener. The toggles and panels then go to
	 * state.bindRow.
	 */
	private void wireStepSlots(ToggleHolder holder, XyPadPanel[] panels,
			final int mode) {
		Resources res = getResources();
		int len = panels.length;

		for (int idx = 0; idx < len; idx++) {
			final XyPadPanel slotPanel = panels[idx];
			// slotIdx is the panel's position in the array. chooseStepEffect uses it as the index
			// into the step list and into the MidiParamTables arrays.
			final int slotIdx = idx;

			slotPanel.sideButtonA
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							chooseStepEffect(slotIdx, mode, slotPanel,
									false);
						}
					});
			slotPanel.sideButtonA
					.setOnLongClickListener(new StepLongClickListener(
							this, mode, slotPanel, idx, res));
		}
		// Called once, after every panel in the array has its listeners.
		state.bindRow(holder, panels, mode);
	}

	/**
	 * Passed to state.bindPanels in setupViews; PanelHandler processes its messages. As a field
	 * initializer it exists before the constructor body runs and before any setupViews call.
	 */
	final Handler refreshHandler = new PanelHandler(this);

	/**
	 * Static, and it holds the screen only through a WeakReference, so a pending message does not
	 * keep the screen reachable.
	 */
	static class PanelHandler extends MainHandler {

		private final WeakReference<PatternPanelBase> panelRef;
	
		PanelHandler(PatternPanelBase screen) {
			panelRef = new WeakReference<PatternPanelBase>(screen);
		}

		@Override
		public void handleMessage(Message message) {
			PatternPanelBase panel = panelRef.get();
	
			// Messages that arrive after the screen has been collected are dropped.
			if (panel == null) {
				return;
			}
			// playState 0 or 1 passes ScreenManager.gprdMixerId to
			// activity3.notifyControllerLater; playState 2 rebinds the rows through setupViews;
			// any other value does nothing.
			switch (panel.state.playState) {
				case 0 :
				case 1 :
					panel.activity3.notifyControllerLater(ScreenManager.gprdMixerId);
					break;
				case 2 :
					// A NullPointerException from the rebind is caught and ignored, and whatever
					// setupViews changed before it stays in place.
					try {
						panel.setupViews();
					} catch (NullPointerException e) {}
			}
		}
	}

	/**
	 * Strings read from resources in setupViews and passed whole to every bind method. Each method
	 * reads only the fields it uses, and labelSet goes on to offsetPanel.createButtonRow.
	 */
	static class PanelLabels {

		String mainButtonLabel;
		String secondButtonLabel;
		String thirdButtonLabel;
		String fourthButtonLabel;
		String fifthButtonLabel;
		String sixthButtonLabel;
		String tooltipLabel;
		String oneStepLabel;
		String fiveStepLabel;
		String tenStepLabel;
		String resetButtonLabel;
		String titleLabel;
		String toggleOnLabel;
		String toggleLabel;
		String headerLabel;
		String noteLabel;
		ForwardingPanel.ButtonLabels labelSet;
	}
	/**
	 * Given to snapshotPanel.showDialog; the reported index is cleared in state with clearSlot.
	 * release makes the same call with 2, the mode the snapshot dialog is shown with.
	 */
	DialogPage.DismissCallback snapshotListener = new DialogPage.DismissCallback() {
		public void onSelected(int slotIndex) {
			state.clearSlot(slotIndex);
		}
	};
	/**
	 * Given to slotPanel.showDialog; the reported code goes to state.clearPendingTask, which
	 * release also calls with 2.
	 */
	ControlDialogPanel.ResultCallback slotListener = new ControlDialogPanel.ResultCallback() {
		public void onResult(int code) {
			state.clearPendingTask(code);
		}
	};
	/**
	 * Shared by both effects dialogs, which are shown with modes 2 and 3, and release clears both
	 * of those indices through clearSlotEntry.
	 */
	SettingsPanel.DismissCallback efxListener = new SettingsPanel.DismissCallback() {
		public void onDismissed(int slotIndex) {
			state.clearSlotEntry(slotIndex);
		}
	};

	/**
	 * Reads every label and, when state.playState is 2, binds the five rows and one framed
	 * section. It then hands the rows to state.bindPanels and installs all click handlers on them.
	 * It is called from attachViewGroup and from PanelHandler, and each call sets new listeners,
	 * replacing any earlier ones on the same views.
	 */
	void setupViews() {
		Resources res = getResources();
		KnobTogglePanel knobRow = null;
		TwoToggleStatePanel toggleRow = null;
		ParamLabelPanel labelRow = null;
		ParamControl valueRow = null;
		MeterPanel meterRow = null;
		final PanelLabels labels = new PanelLabels();
		labels.mainButtonLabel = res.getString(StringIds.Id);
		labels.secondButtonLabel = res.getString(StringIds.le);
		labels.thirdButtonLabel = res.getString(StringIds.Ge);
		labels.fourthButtonLabel = res.getString(StringIds.Oc);
		labels.fifthButtonLabel = res.getString(StringIds.Ib);
		// w0 is formatted with 1, 5 and 10 to give the three step labels of the button row.
		labels.oneStepLabel = res
				.getString(StringIds.w0, 1);
		labels.fiveStepLabel = res.getString(StringIds.w0,
				5);
		labels.tenStepLabel = res.getString(StringIds.w0,
				10);
		labels.tooltipLabel = res.getString(StringIds.y9);
		labels.resetButtonLabel = res.getString(StringIds.Oe);
		labels.toggleOnLabel = res.getString(StringIds.lb);
		labels.titleLabel = res.getString(StringIds.L8);
		labels.toggleLabel = res.getString(StringIds.j5);
		labels.headerLabel = res.getString(StringIds.b9);
		labels.noteLabel = res.getString(StringIds.m8);
		// labelSet holds four button labels and sixteen slot labels for offsetPanel's button
		// groups.
		labels.labelSet = new ForwardingPanel.ButtonLabels();
		labels.labelSet.first = res.getString(StringIds.R);
		labels.labelSet.second = res.getString(StringIds.t0);
		labels.labelSet.third = res.getString(StringIds.x0);
		labels.labelSet.fourth = res.getString(StringIds.W1);
		labels.labelSet.slot1 = res.getString(StringIds.t);
		labels.labelSet.slot2 = res.getString(StringIds.u);
		labels.labelSet.slot3 = res.getString(StringIds.v);
		labels.labelSet.slot4 = res.getString(StringIds.w);
		labels.labelSet.slot5 = res.getString(StringIds.x);
		labels.labelSet.slot6 = res.getString(StringIds.y);
		labels.labelSet.slot7 = res.getString(StringIds.z);
		labels.labelSet.slot8 = res.getString(StringIds.A);
		labels.labelSet.slot9 = res.getString(StringIds.B);
		labels.labelSet.slot10 = res.getString(StringIds.C);
		labels.labelSet.slot11 = res.getString(StringIds.D);
		labels.labelSet.slot12 = res.getString(StringIds.E);
		labels.labelSet.slot13 = res.getString(StringIds.F);
		labels.labelSet.slot14 = res.getString(StringIds.G);
		labels.labelSet.slot15 = res.getString(StringIds.H);
		labels.labelSet.slot16 = res.getString(StringIds.I);
		labels.sixthButtonLabel = res.getString(StringIds.Qe);

		// The rows are bound only when playState is 2. bindPanels receives them in the order knob,
		// toggle, label, value, meter.
		if (state.playState == 2) {
			styleHiddenRow(ViewIds.Ys);
			valueRow = bindSnapshotRow(ViewIds.Ws, labels,
					res.getString(StringIds.Ae));
			knobRow = bindKnobRow(ViewIds.Vs, labels,
					res.getString(StringIds.i5));
			toggleRow = bindSequencerRow(ViewIds.Us, labels,
					res.getString(StringIds.K8));
			labelRow = bindButtonRow(ViewIds.Xs, labels,
					res.getString(StringIds.x9));
			meterRow = bindSceneRow(ViewIds.Ts, labels,
					res.getString(StringIds.b0));
		}
		// Cleared after the first binding pass, so every later setupViews call binds without skin
		// styling.
		themed = false;
		state.bindPanels(knobRow, toggleRow, labelRow, valueRow, meterRow,
				refreshHandler);

		// The menu-opening handlers share one pattern. If handleBackPressed reports an open dialog
		// and it is not the one about to open, pause() first dismisses the snapshot, slot and efx
		// dialogs. Then the show method runs and returns at its own guard if its dialog is already
		// up.
		knobRow.firstButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (snapshotPanel.dialog == null) {
						pause();
					}
				}
				showSnapshotMenu();
			}
		});

		// The long click opens the slot menu instead and returns true, so the press is consumed.
		knobRow.firstButton
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {

						if (handleBackPressed()) {

							if (slotPanel.dialog == null) {
								pause();
							}
						}
						showSlotMenu();
						return true;
					}
				});
		knobRow.secondButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (efxPanel.currentDialog2 == null) {
						pause();
					}
				}
				showEfxMenu();
			}
		});
		meterRow.container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (slotPanel.dialog == null) {
						pause();
					}
				}
				showSlotMenu();
			}
		});
		// Each of the three fader columns opens the wide mode 3 effects menu, with the same
		// pause-first check on the efx dialog.
		for (int s = 0, slen = toggleRow.zoneToggles.length; s < slen; s++) {
			toggleRow.zoneToggles[s].container
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							if (handleBackPressed()) {

								if (efxPanel.currentDialog2 == null) {
									pause();
								}
							}
							showEfxMenuWide();
						}
					});
		}
		final ModeButtonGroup knobGroup = knobRow.listener;
		RepeatButtonControl[] holders = knobGroup.elements;

		// Pads 0 to 15 of the knob row's group call onPadTouched with track -1 and mode 3 on
		// click, and onPadTouched2 on long click. index is copied to a final local on each pass
		// for the anonymous listeners.
		for (int slot = 0; slot < 16; slot++) {
			RepeatButtonControl holder = holders[slot];
			final int index = slot;
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// panel and knobGroup.pendingState are read when the click happens, not when
					// the listener is made; with no panel the click does nothing.
					BaseEditorActivity panel = PatternPanelBase.this.panel;

					if (panel != null) {
						panel.onPadTouched(-1, 3, index,
								knobGroup.pendingState, false, v);
					}
				}
			});
			holder.button
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							BaseEditorActivity panel = PatternPanelBase.this.panel;
							// With no panel the long click returns false and leaves the press
							// unconsumed.
							return panel != null ? panel.onPadTouched2(-1,
									3, index, knobGroup.pendingState, false,
									v) : false;
						}
					});
		}
		// Selects track -1 in mode 3 in state, then passes ScreenManager.screenU to
		// activity3.notifyControllerLater.
		knobRow.extraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.selectTrack(-1, 3);
				activity3.notifyControllerLater(ScreenManager.screenU);
			}
		});
		final ModeButtonGroup toggleGroup = toggleRow.listener;
		RepeatButtonControl[] holderList = toggleGroup.elements;

		// Same wiring as the knob row, with mode 2.
		for (int slot = 0; slot < 16; slot++) {
			RepeatButtonControl holder = holderList[slot];
			final int index = slot;
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BaseEditorActivity panel = PatternPanelBase.this.panel;

					if (panel != null) {
						panel.onPadTouched(-1, 2, index,
								toggleGroup.pendingState, false, v);
					}
				}
			});
			holder.button
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							BaseEditorActivity panel = PatternPanelBase.this.panel;
							return panel != null ? panel.onPadTouched2(-1,
									2, index, toggleGroup.pendingState, false,
									v) : false;
						}
					});
		}
		// Selects track -1 in mode 2, then notifies for ScreenManager.screenU.
		toggleRow.extraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.selectTrack(-1, 2);
				activity3.notifyControllerLater(ScreenManager.screenU);
			}
		});
		final ModeButtonGroup labelGroup = labelRow.listener;
		RepeatButtonControl[] holderArray = labelGroup.elements;

		// Same wiring again, with mode 4.
		for (int slot = 0; slot < 16; slot++) {
			RepeatButtonControl holder = holderArray[slot];
			final int index = slot;
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BaseEditorActivity panel = PatternPanelBase.this.panel;

					if (panel != null) {
						panel.onPadTouched(-1, 4, index,
								labelGroup.pendingState, false, v);
					}
				}
			});
			holder.button
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							BaseEditorActivity panel = PatternPanelBase.this.panel;
							return panel != null ? panel.onPadTouched2(-1,
									4, index, labelGroup.pendingState, false,
									v) : false;
						}
					});
		}
		// Selects track -1 in mode 4, then notifies for ScreenManager.screenU.
		labelRow.extraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.selectTrack(-1, 4);
				activity3.notifyControllerLater(ScreenManager.screenU);
			}
		});
		final ModeButtonGroup valueGroup = valueRow.modeGroup;
		RepeatButtonControl[] holderHolder = valueGroup.elements;

		// The snapshot row's pads take no track or mode. A click goes to selectPad and a long
		// click to onPadTapped2, with the group's pendingState read at click time.
		for (int slot = 0; slot < 16; slot++) {
			RepeatButtonControl holder = holderHolder[slot];
			final int index = slot;
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BaseEditorActivity panel = PatternPanelBase.this.panel;

					if (panel != null) {
						panel.selectPad(index, valueGroup.pendingState,
								false, v);
					}
				}
			});
			holder.button
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							BaseEditorActivity panel = PatternPanelBase.this.panel;
							return panel != null ? panel.onPadTapped2(index,
									valueGroup.pendingState, false, v) : false;
						}
					});
		}
		// Shows a confirmation before the snapshot while the snapshotPtrnsToSceneConfirm
		// preference is true, which it is when unset, and takeSnapshot then runs only from
		// onConfirm. With the preference false the snapshot is taken straight away.
		valueRow.actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Prefs.Reader prefs = Prefs
						.getDefaultPrefs(activity3);
				final Resources res = getResources();

				if (prefs.getBoolean("snapshotPtrnsToSceneConfirm",
						true)) {
					DialogUtils.showConfirmDialogWithCallback(
							activity3, res.getString(StringIds.Z8),
							res.getString(StringIds.Y8),
							"snapshotPtrnsToSceneConfirm",
							new ConfirmCallback() {
								public void onConfirm() {
									takeSnapshot(v);
								}
							});
				} else {
					takeSnapshot(v);
				}
			}
		});
	}

	/**
	 * Stores the snapshot in the current scene first. After 50 ms, posted on v, it shows either
	 * the destination dialog or a long toast, chosen by a preference that defaults to the dialog.
	 */
	void takeSnapshot(View v) {
		state.clearArpState();
		v.postDelayed(new Runnable() {
			public void run() {
				Resources res = getResources();
				Prefs.Reader prefs = Prefs
						.getDefaultPrefs(activity3);
	
				if (prefs.getBoolean("showDestDlgOnSceneSnapshot",
						true)) {
					DialogUtils.showConfirmDialog(activity3,
							res.getString(StringIds.U8),
							res.getString(StringIds.V8),
							"showDestDlgOnSceneSnapshot");
				} else {
					Toast.makeText(activity3,
							res.getString(StringIds.W8), Toast.LENGTH_LONG).show();
				}
			}
		}, 50L);
	}

	/**
	 * Opens the three-panel effects dialog for mode 3, built from LayoutIds.k, with panel indices
	 * 0, 1 and 2. It returns at once while efxPanel.currentDialog2 is set, the same guard
	 * showEfxMenu uses.
	 */
	void showEfxMenuWide() {

		if (efxPanel.currentDialog2 != null) {
			return;
		}
		Resources res = getResources();
		LayoutInflater inflater = LayoutInflater.from(activity3);
		ViewGroup dialogView = (ViewGroup) inflater.inflate(
				LayoutIds.k, null);
		// setupPanel runs on the inflated view before the panels and the play row are created from
		// it, and showDialog comes only after every listener is set.
		efxPanel.setupPanel(dialogView, -1, 3);
		XyPadPanel firstPanel = efxPanel.createEffectPanel(dialogView,
				ViewIds.Yk,
				res.getString(StringIds.Yc), 0, -1,
				3);
		XyPadPanel secondPanel = efxPanel.createEffectPanel(dialogView,
				ViewIds.Zk,
				res.getString(StringIds.Zc), 1, -1,
				3);
		XyPadPanel thirdPanel = efxPanel.createEffectPanel(dialogView,
				ViewIds.al,
				res.getString(StringIds.ad), 2, -1,
				3);
		ToggleHolder toggles = efxPanel.createPlayRow(dialogView, -1);
		// Array order fixes each panel's slot index in wireStepSlots: the first panel is 0, the
		// second 1 and the third 2.
		XyPadPanel[] panels = { firstPanel, secondPanel, thirdPanel };
		wireStepSlots(toggles, panels, 3);
		// lfoButton opens lfoPanel's menu for mode 3.
		View lfoButton = dialogView.findViewById(ViewIds.P5);
		lfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lfoPanel.showMenu(-1, 3);
			}
		});
		efxPanel.showDialog(dialogView, 3, efxListener);
	}

	/**
	 * Opens the slot dialog for mode 2 unless slotPanel.dialog is already set. Its two buttons
	 * lead to the effects menu and the snapshot menu with the usual pause-first check, and
	 * slotListener receives the result.
	 */
	void showSlotMenu() {

		if (slotPanel.dialog != null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(activity3);
		ViewGroup dialogView = (ViewGroup) inflater.inflate(
				LayoutIds.b, null);
		// setupDialogButtons runs before buildViewHolder, and the holder is bound to state for
		// mode 2 before the dialog is shown.
		slotPanel.setupDialogButtons(dialogView, -1, 2);
		VisualizerPanel toggles = slotPanel.buildViewHolder(dialogView, -1);
		state.bindControlHolder(toggles, 2);
		View efxButton = dialogView.findViewById(ViewIds.h4);
		efxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (efxPanel.currentDialog2 == null) {
						pause();
					}
				}
				showEfxMenu();
			}
		});
		View seqButton = dialogView.findViewById(ViewIds.q2);
		seqButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (snapshotPanel.dialog == null) {
						pause();
					}
				}
				showSnapshotMenu();
			}
		});
		slotPanel.showDialog(dialogView, 2, slotListener);
	}

	/**
	 * Opens the snapshot dialog for mode 2 unless snapshotPanel.dialog is set. It builds the
	 * section rows and a slider panel, binds them to state, and adds buttons for menuPanel's menu,
	 * the effects menu and the slot menu.
	 */
	void showSnapshotMenu() {

		if (snapshotPanel.dialog != null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(activity3);
		ViewGroup dialogView = (ViewGroup) inflater.inflate(
				LayoutIds.l, null);
		snapshotPanel.setupViews(dialogView, -1, 2);
		SeekBarPanel[] row = this.snapshotPanel
				.createSections(dialogView);
		// This local shadows the snapshotPanel field, which is why the field is reached through
		// this. below.
		SliderTogglePanel snapshotPanel = this.snapshotPanel.createPanel(
				dialogView, -1);
		state.bindRows(row, snapshotPanel, 2);
		View menuButton = dialogView.findViewById(ViewIds.P5);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuPanel.showMenu(-1, 2);
			}
		});
		View efxButton = dialogView.findViewById(ViewIds.h4);
		efxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (efxPanel.currentDialog2 == null) {
						pause();
					}
				}
				showEfxMenu();
			}
		});
		View seqButton = dialogView.findViewById(ViewIds.f0);
		seqButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (slotPanel.dialog == null) {
						pause();
					}
				}
				showSlotMenu();
			}
		});
		this.snapshotPanel.showDialog(dialogView, 2, snapshotListener);
	}

	/** A send slot's name, as its panel in the send effects menu reads it. */
	String sendTitle(int slot) {
		return getResources().getString(slot == 0 ? StringIds.cd : StringIds.dd);
	}

	/**
	 * Opens the two-panel effects dialog for mode 2 from LayoutIds.j unless
	 * efxPanel.currentDialog2 is set. The panel titles use StringIds.cd and dd, the strings
	 * sendTitle returns for slot 0 and for any other slot, so positions 0 and 1 match their
	 * titles.
	 */
	void showEfxMenu() {

		if (efxPanel.currentDialog2 != null) {
			return;
		}
		Resources res = getResources();
		LayoutInflater inflater = LayoutInflater.from(activity3);
		ViewGroup dialogView = (ViewGroup) inflater.inflate(
				LayoutIds.j, null);
		efxPanel.setupPanel(dialogView, -1, 2);
		XyPadPanel masterBusPanel = efxPanel.createEffectPanel(
				dialogView, ViewIds.Yk,
				res.getString(StringIds.cd), 0, -1, 2);
		XyPadPanel keyboardPanel = efxPanel.createEffectPanel(
				dialogView, ViewIds.Zk,
				res.getString(StringIds.dd), 2, -1, 2);
		ToggleHolder toggles = efxPanel.createPlayRow(dialogView, -1);
		XyPadPanel[] panels = { masterBusPanel, keyboardPanel };
		wireStepSlots(toggles, panels, 2);
		View lfoButton = dialogView.findViewById(ViewIds.P5);
		lfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lfoPanel.showMenu(-1, 2);
			}
		});
		View seqButton = dialogView.findViewById(ViewIds.q2);
		seqButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (snapshotPanel.dialog == null) {
						pause();
					}
				}
				showSnapshotMenu();
			}
		});
		View slotButton = dialogView.findViewById(ViewIds.f0);
		slotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (handleBackPressed()) {

					if (slotPanel.dialog == null) {
						pause();
					}
				}
				showSlotMenu();
			}
		});
		efxPanel.showDialog(dialogView, 2, efxListener);
	}

	/**
	 * Looks up the step list for the panel's selected index and source, takes the entry at
	 * slotIndex, and builds a selector over its synthParams. When not silent, the picker in
	 * scenePanel opens and applies the choice. When silent, mode 3 returns without change and
	 * other modes apply -1 at once; this is the path StepDialogClickListener takes.
	 */
	void chooseStepEffect(final int slotIndex, final int source,
			final XyPadPanel slotPanel, boolean silent) {
		ParamPatch[] steps = state.getTrackNotes(slotPanel.selectedIndex,
				source);

		// With no step list for the selected index, nothing happens and no picker opens.
		if (steps == null) {
			return;
		}
		final ParamPatch step = steps[slotIndex];
		// The selector captures step, slotIndex, source, slotPanel and silent, and select runs
		// either from scenePanel.show2 or directly below.
		ParameterEditDialog.ItemSelector handler = new ParameterEditDialog.ItemSelector(
					step.synthParams) {
			@Override
			public void select(int value) {

				// Mode 2 applies the value as a send value with the slot's sumFxTypeIds entry, and
				// mode 3 as a track value with its fxTypeIds entry, so slotIndex must lie inside
				// those tables. The int is narrowed to a byte: -1 stays -1, but 200 would arrive
				// as -56.
				switch (source) {
					case 2 :
						state.applySendValue(slotIndex, (byte) value,
								MidiParamTables.sumFxTypeIds[slotIndex]);
						break;
					case 3 :
						state.applyTrackValue(slotIndex, (byte) value,
								MidiParamTables.fxTypeIds[slotIndex]);
				}
				// The slot is redrawn for every source, including sources that neither case
				// handles.
				applyStepValue(slotIndex, slotPanel,
						step.synthParams, source);
	
				// Only a non-silent mode 2 choice can show the confirmation, and only while
				// showSelEfxConfirm is true or unset. Its message names the send slot and the
				// chosen effect.
				if (source == 2 && !silent) {
					Prefs.Reader prefs = Prefs
							.getDefaultPrefs(activity3);
	
					if (prefs.getBoolean("showSelEfxConfirm",
							true)) {
						final Resources res = getResources();
						DialogUtils.showConfirmDialog(
								activity3,
								res.getString(StringIds.F8),
								res.getString(StringIds.E8,
										sendTitle(slotIndex),
										step.synthParams.getEffectName(value)),
								"showSelEfxConfirm");
					}
				}
			}
		};

		if (silent) {

			if (source == 3) {
				return;
			}
			handler.select(-1);
		} else {
			scenePanel.show2(handler);
		}
	}

	/**
	 * Releases the base screen, then every sub-panel, then the state's views. It also clears the
	 * same entries the dialog callbacks clear: slot 2, slot entries 2 and 3, and pending task 2.
	 */
	@Override
	public void release() {
		super.release();

		if (scenePanel != null) {
			scenePanel.release();
		}

		if (efxPanel != null) {
			efxPanel.release();
		}

		if (lfoPanel != null) {
			lfoPanel.release();
		}

		if (snapshotPanel != null) {
			snapshotPanel.release();
		}

		if (menuPanel != null) {
			menuPanel.release();
		}

		if (slotPanel != null) {
			slotPanel.release();
		}

		if (offsetPanel != null) {
			offsetPanel.release();
		}

		if (state != null) {
			state.releaseViews2();
			state.clearSlot(2);
			state.clearSlotEntry(2);
			state.clearSlotEntry(3);
			state.clearPendingTask(2);
		}
	}

	/**
	 * Dismisses only the three menu dialogs after the base pause; scenePanel, lfoPanel and
	 * menuPanel are not touched here.
	 */
	@Override
	public void pause() {
		super.pause();

		if (snapshotPanel != null) {
			snapshotPanel.dismissDialog();
		}

		if (slotPanel != null) {
			slotPanel.dismissDialog();
		}

		if (efxPanel != null) {
			efxPanel.dismissDialog();
		}
	}

	/**
	 * Attaches every sub-panel to root first, so offsetPanel is attached before setupViews asks it
	 * for button rows. It then sets up the progress bar and the title button's default layout, and
	 * binds the rows last.
	 */
	@Override
	public void attachViewGroup(ViewGroup root) {
		super.attachViewGroup(root);

		if (scenePanel != null) {
			scenePanel.attachViewGroup(root);
		}

		if (efxPanel != null) {
			efxPanel.attachViewGroup(root);
		}

		if (lfoPanel != null) {
			lfoPanel.attachViewGroup(root);
		}

		if (snapshotPanel != null) {
			snapshotPanel.attachViewGroup(root);
		}

		if (menuPanel != null) {
			menuPanel.attachViewGroup(root);
		}

		if (slotPanel != null) {
			slotPanel.attachViewGroup(root);
		}

		if (offsetPanel != null) {
			offsetPanel.attachViewGroup(root);
		}
		setupProgressBar();
		View titleButton = findView(ViewIds.Hl);
		layoutDefault(titleButton);
		setupViews();
	}

	/**
	 * True when the base screen handled back or when any of the snapshot, slot and efx dialogs is
	 * showing. The menu click handlers use this result to decide whether to pause first.
	 */
	@Override
	public boolean handleBackPressed() {

		if (super.handleBackPressed()) {
			return true;
		}

		if (snapshotPanel != null && snapshotPanel.isDialogShown()) {
			return true;
		}

		if (slotPanel != null && slotPanel.isDialogShown()) {
			return true;
		}

		return efxPanel != null && efxPanel.isDialogShown();
	}
}
