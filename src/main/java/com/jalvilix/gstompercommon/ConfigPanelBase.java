/*
 * Builds and wires a settings panel for the selected sequencer track. attachViewGroup frames the
 * views and fills an InfoPanel in setupMainLayout. By the track's sequencerType it then shows a
 * paged grid of twelve rows (type 0), twelve track rows (type 1) or a default panel. Each group of
 * holders gets its drawables and labels here and is then handed to the state object through a bind
 * call. Clicks lead into three flows: copying pattern settings through a confirm, an options
 * dialog and the two copy listeners into createNewPattern; the time-signature wizard, tracked in
 * timeSigDialog; and the two move menus.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import app.ui.ConfirmCallback;
import app.display.MainHandler;
import app.display.AppSettings;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.display.Prefs;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;
import app.sequencer2.MidiSetup;
import app.fileio.PatternSaveOptions;
import app.touch.BaseScreen;
import app.sequencer.BandLayout;
import app.sequencer.EqualizerHelper;
import app.sequencer.NullGridView;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import app.ui2.ButtonStyleUpdater;
import app.ui2.InfoPanel;
import app.ui2.ToggleButtonControl;
import app.ui2.TooltipValueControl;
import app.ui2.TriStateButtonControl;
import app.ui2.ValueButtonController;

import java.lang.ref.WeakReference;

/**
 * Declared abstract, so only subclasses are instantiated; the constructor only forwards the
 * activity and panel id to MorphGroupSetup. Besides the static clipboard, which every instance
 * shares, the panel's own fields are the wizard dialog and the refresh handler.
 */
public abstract class ConfigPanelBase extends MorphGroupSetup
{
	public ConfigPanelBase(GprdBaseActivity activity, int panelId)
	{
		super(activity, panelId);
	}

//====================================================================================================================
// MEMBERS

	static BandLayout clipboard = new NullGridView();
	/**
	 * The wizard dialog while it is on screen, null otherwise. showTimeSigWizard returns early
	 * while it is set, so each panel has at most one wizard open, and the dismiss listener resets
	 * it to null so the next request can build a new one.
	 */
	Dialog timeSigDialog = null;
	/**
	 * Any message sent here rebuilds the paged rows through refreshPanelRows; the message contents
	 * are never read. initSoloMuteRow is the only place in this class that hands it out, to the
	 * header updater.
	 */
	final Handler refreshHandler = new PanelRefreshHandler(this);

//====================================================================================================================
// INNER CLASSES

	static class PanelRefreshHandler extends MainHandler
	{
		/**
		 * Held weakly so that a message still queued on this handler does not keep a released
		 * panel reachable; once the panel has been collected, get returns null and the message is
		 * dropped.
		 */
		private final WeakReference<ConfigPanelBase> panelRef;

		PanelRefreshHandler(ConfigPanelBase panel)
		{
			this.panelRef = new WeakReference<ConfigPanelBase>(panel);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ConfigPanelBase panel = panelRef.get();
			if (panel == null) { return; }
			// A NullPointerException thrown while rebuilding the rows is caught and discarded, so
			// it never leaves the message loop; any other exception still propagates.
			try
			{
				panel.refreshPanelRows();
			}
			catch (NullPointerException ne)
			{}
		}
	}

	/**
	 * The base release runs first, then the bindings and callbacks registered in state are
	 * cleared. When state is null only the base release runs.
	 */
	@Override
	public void release()
	{
		super.release();
		if (state != null) { state.clearBindings(); state.clearCallbacks(); }
	}

//====================================================================================================================
// METHODS

	@Override
	public void attachViewGroup(ViewGroup vg)
	{
		super.attachViewGroup(vg);

		setupProgressBar();

		//=======================================================

		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.upperPanel), findView(ViewIds.lowerPanel));
		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.collapsedPanel), null);

		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.framePairAStart), findView(ViewIds.framePairAEnd));

		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.framePairBStart), findView(ViewIds.framePairBEnd));

		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.infoValueFrame), findView(ViewIds.infoValueText));

		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.defaultTypePanel), null);
		BaseCommonScreen.applyDefaultFrame(findView(ViewIds.padTypePanel), null);

		BaseScreen.applyMargins(findView(ViewIds.mainContent), 0.0f, BaseCommonScreen.labelPadding, 0.0f, BaseCommonScreen.tinyMargin);

		layoutDefault(findView(ViewIds.auxPanel));

		BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.labelBox1));
		BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.labelBoxWide));
		BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.controlThreePanel));
		BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.optionPanel));
		BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.labelBox2));
		BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.labelBox3));

		// The InfoPanel is built and passed to state before the type-specific rows below are shown
		// and bound.
		setupMainLayout();

		// With no selected track, none of the four type panels has its visibility changed, so they
		// keep whatever the layout declared, and no rows or header are built.
		Sequencer2 sequencer = state.getSelectedTrack();
		if (sequencer != null)
		{
			// Type 0 shows the pad panel with the paged rows, type 1 the pad panel with the track
			// rows, any other type only the default panel. Type 0 also binds its header through
			// initSoloMuteRow and type 1 through setupTriStateRow; the default case binds neither.
			switch(sequencer.sequencerType)
			{

				case 0:
					findView(ViewIds.defaultTypePanel).setVisibility(View.GONE);
					findView(ViewIds.padTypePanel).setVisibility(View.VISIBLE);
					findView(ViewIds.rowsPanel).setVisibility(View.VISIBLE);
					findView(ViewIds.tracksPanel).setVisibility(View.GONE);
					BaseScreen.applyMargins(findView(ViewIds.rowsContent), 0.0f, 0.0f, 0.0f, BaseCommonScreen.strokeWidth);
					BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.rowsLabelBox1));
					BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.rowsLabelBox2));
					refreshPanelRows();
					initSoloMuteRow();
					break;
				case 1:
					findView(ViewIds.defaultTypePanel).setVisibility(View.GONE);
					findView(ViewIds.padTypePanel).setVisibility(View.VISIBLE);
					findView(ViewIds.rowsPanel).setVisibility(View.GONE);
					findView(ViewIds.tracksPanel).setVisibility(View.VISIBLE);
					BaseScreen.applyMargins(findView(ViewIds.tracksContent), 0.0f, 0.0f, 0.0f, BaseCommonScreen.strokeWidth);
					BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.tracksLabelBox));
					refreshTrackRows();
					setupTriStateRow();
					break;
				default:
					findView(ViewIds.defaultTypePanel).setVisibility(View.VISIBLE);
					findView(ViewIds.padTypePanel).setVisibility(View.GONE);
					findView(ViewIds.rowsPanel).setVisibility(View.GONE);
					findView(ViewIds.tracksPanel).setVisibility(View.GONE);
					break;

			}
		}

		// Runs last, whatever the sequencer type and even when no track is selected.
		setupPanelHolder(findView(ViewIds.mainContent), callback);

	}

	/**
	 * Builds one paged-row holder from a button and its value view: the button gets its label and
	 * stops reacting to its pressed state, and the holder receives a background for every state it
	 * can show. Each call loads new drawables, so every refreshPanelRows pass replaces all of
	 * them.
	 */
	private TooltipValueControl createRowHolder(int buttonId, String text, int valueId)
	{
		TooltipValueControl holder = new TooltipValueControl(9);

		dropView(findView(buttonId));
		releaseView(findView(valueId));

		// The views are looked up again after dropView and releaseView, and these later lookups
		// are the ones stored in the holder.
		CustomButton button = (CustomButton)findView(buttonId);
		button.setPressedStateAware(false);
		holder.button = button;
		button.setText(text);

		holder.valueView = (DynamicSolidTwWithToolTip)findView(valueId);
		// The value view's highlighted background is whatever styleSolidTextView returns for
		// argument 0, and label-box drawable 0 is kept as its disabled background.
		holder.enabledHighlight = styleSolidTextView(holder.valueView, 0);
		holder.disabledBackground = BaseCommonScreen.getLabelBoxDrawable(0);

		holder.pressedDefault = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
		holder.disabledState = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);

		// Six single-image looks: plain off and on, each of the two flag images alone, and on
		// combined with each flag.
		holder.plainOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.plainOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.primaryFlagOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
		holder.secondaryFlagOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
		holder.primaryFlagOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);
		holder.secondaryFlagOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null);

		// The extended set repeats those six looks as two-state drawables, each pairing the
		// play-sound image with one of them; extendedTertiaryOn holds the plain on look.
		holder.extendedOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
		holder.extendedTertiaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on.9.png", false), null);
		holder.extendedPrimaryOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_solo.9.png", false), null);
		holder.extendedSecondaryOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_mute.9.png", false), null);
		holder.extendedPrimaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_solo.9.png", false), null);
		holder.extendedSecondaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_mute.9.png", false), null);

		return holder;
	}

	/**
	 * Static, so it touches no panel state: wraps one toggle in a holder, gives it a three-image
	 * background (on, off, disabled) and its label. narrowText squeezes the text to 92.5 percent
	 * width; setupMainLayout sets it only for the last three of the twelve toggles.
	 */
	static ToggleButtonControl initToggleHolder(CustomToggleButton toggle, String text, boolean narrowText)
	{
		ToggleButtonControl holder = new ToggleButtonControl();
		holder.toggle = toggle;
		toggle.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", true), null));
		holder.toggle.setCustomTextBoxFactor(0.47175f);
		if (narrowText) { holder.toggle.setTextScaleX(0.925f); }
		holder.toggle.setText(text);
		return holder;
	}

	/**
	 * Same construction as createRowHolder, for the track rows, but with only the eight
	 * single-image backgrounds and no extended set. The images land in differently named slots:
	 * the off image, plainOff in a row holder, is disabledDrawable here, and the play-sound image
	 * is hoverDrawable.
	 */
	private ValueButtonController createTrackHolder(int buttonId, String text, int valueId)
	{
		ValueButtonController holder = new ValueButtonController(10);

		dropView(findView(buttonId));
		releaseView(findView(valueId));
		CustomButton button = (CustomButton)findView(buttonId);
		button.setPressedStateAware(false);
		holder.button = button;
		button.setText(text);

		holder.tipView = (DynamicSolidTwWithToolTip)findView(valueId);
		holder.selectedLabelDrawable = styleSolidTextView(holder.tipView, 0);
		holder.unselectedLabelDrawable = BaseCommonScreen.getLabelBoxDrawable(0);

		holder.hoverDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
		holder.pressedDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);

		holder.disabledDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.virtualIdleDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.primaryDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
		holder.virtualActiveDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
		holder.tertiaryDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);
		holder.secondaryDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null);

		return holder;
	}

	/**
	 * Sets up the header over the paged rows. The primary button has an on look with the mute
	 * image and label and an off look with the solo ones; the secondary pair uses the on and
	 * play-sound images, and spanCount is 1. The updater also gets refreshHandler, so any message
	 * it posts rebuilds the rows; bindSoloMuteRow then adds the click behaviour and passes the
	 * updater to state.
	 */
	private void initSoloMuteRow()
	{
		Resources res = getResources();

		ButtonStyleUpdater updater = new ButtonStyleUpdater();
		updater.spanCount = 1;

		updater.primaryButton = (CustomButton)findView(ViewIds.headerPrimaryButton);
		updater.primaryButton.setPressedStateAware(false);
		updater.primaryOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
		updater.primaryOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
		updater.secondaryOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		updater.secondaryOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
		updater.primaryOnText = res.getString(StringIds.muteLabel);
		updater.primaryOffText = res.getString(StringIds.soloLabel);
		updater.secondaryOnText = res.getString(StringIds.onLabel);
		updater.secondaryOffText = res.getString(StringIds.fourthStateLabel);
		updater.secondaryText = res.getString(StringIds.fifthStateLabel);
		// The secondary button gets its own two-state background and a fixed header label, apart
		// from the on and off backgrounds stored in the updater.
		updater.secondaryButton = (CustomButton)findView(ViewIds.headerSecondaryButton);
		updater.secondaryButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
		updater.secondaryButton.setText(res.getString(StringIds.headerSecondaryLabel));
		updater.handler = refreshHandler;

		bindSoloMuteRow(updater);
	}

	/**
	 * Binds one entry of move menu A to index. The entry matching state.altB is disabled and gets
	 * no listener, so picking the current choice does nothing.
	 */
	private void bindMoveItemA(int buttonId, final int index, View popupView, final Dialog dialog)
	{
		CustomButton button = (CustomButton)popupView.findViewById(buttonId);
		// Every entry gets the same background and the colours from the first entries of
		// trackColors and borderColors; only the enabled state and the listener differ between
		// entries.
		button.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
		button.setTextColors(AppSettings.trackColors[0], AppSettings.borderColors[0], AppSettings.trackColors[0]);
		button.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		button.setUseDefaultPaddingX(true);

		if (state.altB == index) { button.setEnabled(false); } else
		{
			// The selection is applied before the dismiss, so state already holds the new choice
			// when the menu closes.
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { state.selectAltB(index); dialog.dismiss(); }
			});
		}
	}

	/**
	 * Same as bindMoveItemA, but compares against state.bankIndex and selects through
	 * state.selectBank.
	 */
	private void bindMoveItemB(int buttonId, final int index, View popupView, final Dialog dialog)
	{
		CustomButton button = (CustomButton)popupView.findViewById(buttonId);
		button.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
		button.setTextColors(AppSettings.trackColors[0], AppSettings.borderColors[0], AppSettings.trackColors[0]);
		button.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		button.setUseDefaultPaddingX(true);

		if (state.bankIndex == index) { button.setEnabled(false); } else
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { state.selectBank(index); dialog.dismiss(); }
			});
		}
	}

	/**
	 * Header for the track rows: one button with three backgrounds and labels, the mute look
	 * first, on second and solo third. Unlike initSoloMuteRow it is given no refresh handler;
	 * bindSingleRow adds the click behaviour and passes it to state.
	 */
	private void setupTriStateRow()
	{
		Resources res = getResources();
		TriStateButtonControl triState = new TriStateButtonControl();
		triState.button = (CustomButton)findView(ViewIds.triStateButton);
		triState.button.setPressedStateAware(false);
		triState.firstBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
		triState.thirdBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
		triState.secondBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		triState.firstLabel = res.getString(StringIds.muteLabel);
		triState.thirdLabel = res.getString(StringIds.soloLabel);
		triState.secondLabel = res.getString(StringIds.onLabel);

		bindSingleRow(triState);
	}

	/*============================================================================================================================*/

	public String buildCopyDescription()
	{
		// Summarises what a pattern copy covers for the confirm message: the caption range, the
		// label range and three further item names, joined by commas. Each range joins its first
		// and last entry with U+2011, a non-breaking hyphen, so a line break never falls inside a
		// range. With MAX_POOL_CAPTIONS equal to 1 the caption range would show caption 0 on both
		// sides.
		Resources res = getResources();
		return BaseCommonScreen.getCaption(0)+"\u2011"+BaseCommonScreen.getCaption(EmulatorCore.MAX_POOL_CAPTIONS - 1)+", "+
			BaseCommonScreen.getLabelText(0)+"\u2011"+BaseCommonScreen.getLabelText(EmulatorCore.MAX_POOL_LABELS - 1)+", "+
			res.getString(StringIds.copyPartLabel1)+", "+res.getString(StringIds.copyPartLabel2)+", "+res.getString(StringIds.copyPartLabel3);
	}

	/*============================================================================================================================*/

	void refreshPanelRows()
	{
		// Rebuilds the twelve row holders for the current page and passes the new array to
		// state.bindTrackButtons. It runs from attachViewGroup for type 0 and whenever
		// refreshHandler gets a message, so a page change followed by a message relabels the same
		// twelve views.
		final int rowCount = 12;
		Resources res = getResources();
		TooltipValueControl[] cachedRows = new TooltipValueControl[rowCount];
		// Page 1 labels the rows with numberLabel13 to numberLabel24 and maps view i to row index
		// i + 12; every other pageOffset value, including ones above 1, is treated as page 0 with
		// numberLabel1 to numberLabel12.
		int selectedPage = state.pageOffset;

		//======================================================

		if (selectedPage == 1)
		{
			cachedRows[0] = createRowHolder(ViewIds.rowButton1, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel13)), ViewIds.rowValue1);
			cachedRows[1] = createRowHolder(ViewIds.rowButton2, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel14)), ViewIds.rowValue2);
			cachedRows[2] = createRowHolder(ViewIds.rowButton3, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel15)), ViewIds.rowValue3);
			cachedRows[3] = createRowHolder(ViewIds.rowButton4, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel16)), ViewIds.rowValue4);
			cachedRows[4] = createRowHolder(ViewIds.rowButton5, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel17)), ViewIds.rowValue5);
			cachedRows[5] = createRowHolder(ViewIds.rowButton6, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel18)), ViewIds.rowValue6);
			cachedRows[6] = createRowHolder(ViewIds.rowButton7, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel19)), ViewIds.rowValue7);
			cachedRows[7] = createRowHolder(ViewIds.rowButton8, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel20)), ViewIds.rowValue8);
			cachedRows[8] = createRowHolder(ViewIds.rowButton9, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel21)), ViewIds.rowValue9);
			cachedRows[9] = createRowHolder(ViewIds.rowButton10, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel22)), ViewIds.rowValue10);
			cachedRows[10] = createRowHolder(ViewIds.rowButton11, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel23)), ViewIds.rowValue11);
			cachedRows[11] = createRowHolder(ViewIds.rowButton12, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel24)), ViewIds.rowValue12);
		} else
		{
			cachedRows[0] = createRowHolder(ViewIds.rowButton1, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel1)), ViewIds.rowValue1);
			cachedRows[1] = createRowHolder(ViewIds.rowButton2, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel2)), ViewIds.rowValue2);
			cachedRows[2] = createRowHolder(ViewIds.rowButton3, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel3)), ViewIds.rowValue3);
			cachedRows[3] = createRowHolder(ViewIds.rowButton4, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel4)), ViewIds.rowValue4);
			cachedRows[4] = createRowHolder(ViewIds.rowButton5, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel5)), ViewIds.rowValue5);
			cachedRows[5] = createRowHolder(ViewIds.rowButton6, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel6)), ViewIds.rowValue6);
			cachedRows[6] = createRowHolder(ViewIds.rowButton7, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel7)), ViewIds.rowValue7);
			cachedRows[7] = createRowHolder(ViewIds.rowButton8, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel8)), ViewIds.rowValue8);
			cachedRows[8] = createRowHolder(ViewIds.rowButton9, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel9)), ViewIds.rowValue9);
			cachedRows[9] = createRowHolder(ViewIds.rowButton10, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel10)), ViewIds.rowValue10);
			cachedRows[10] = createRowHolder(ViewIds.rowButton11, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel11)), ViewIds.rowValue11);
			cachedRows[11] = createRowHolder(ViewIds.rowButton12, res.getString(StringIds.rowLabelFormat,res.getString(StringIds.numberLabel12)), ViewIds.rowValue12);
		}

		//======================================================

		int activeRows = EmulatorCore.MAX_POOL_CAPTIONS;

		// A row stays enabled only while its row index is below MAX_POOL_CAPTIONS; the rest are
		// disabled and show a dash. Say MAX_POOL_CAPTIONS were 16: page 0 enables all twelve
		// views, while page 1 enables views 0 to 3 (indices 12 to 15) and dashes views 4 to 11.
		for (int i = 0; i < rowCount; i++)
		{
			int rowIndex = i;
			if (selectedPage == 1) { rowIndex = i + 12; }

			boolean displayActive = (rowIndex < activeRows);
			TooltipValueControl holder = cachedRows[i];
			holder.setEnabledState(displayActive);

			if (!displayActive) { holder.setDisplayText("-"); }
		}

		// All twelve holders are passed on, disabled ones included.
		state.bindTrackButtons(cachedRows);
	}

	/*============================================================================================================================*/

	void setupMainLayout()
	{
		// Collects every view of the main area into one InfoPanel, styles each, and finally passes
		// the panel to bindMainButtons, which wires the time-signature controls and hands the
		// panel to state. Apart from those, the copy button is the only control given a listener
		// here, leading to confirmCopyPattern.
		Resources res = getResources();
		InfoPanel infoPanel = new InfoPanel();

		infoPanel.valueLabel = (DynamicTextView)findView(ViewIds.infoValueText);
		CustomButton copyButton = (CustomButton)findView(ViewIds.copySettingsButton);
		copyButton.setBackground(SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", false));
		copyButton.setCustomTextBoxFactor(0.65f);
		copyButton.setText(res.getString(StringIds.copySettingsLabel));
		copyButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v) { confirmCopyPattern(); }
			}
		);

		infoPanel.controlOne = findView(ViewIds.controlOnePanel);
		infoPanel.controlTwo = findView(ViewIds.controlTwoPanel);
		infoPanel.controlThree = findView(ViewIds.controlThreePanel);
		infoPanel.controlFour = findView(ViewIds.controlFourPanel);
		infoPanel.collapsedView = findView(ViewIds.collapsedPanel);
		infoPanel.upperPane = findView(ViewIds.upperPanel);
		infoPanel.lowerPane = findView(ViewIds.lowerPanel);
		infoPanel.volumeSlider = (VerticalSeekBar)findView(ViewIds.mainSeekBar);
		// bindLockable is applied to both seek bars, this one and secondSeekBar further down.
		bindLockable(ViewIds.mainSeekBar);

		// i walks through toggleRows, filling slots 0 to 11 in order; toggles 10 to 12 get the
		// narrowed text.
		int i = 0;
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle1), res.getString(StringIds.toggleLabel1), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle2), res.getString(StringIds.toggleLabel2), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle3), res.getString(StringIds.toggleLabel3), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle4), res.getString(StringIds.toggleLabel4), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle5), res.getString(StringIds.toggleLabel5), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle6), res.getString(StringIds.toggleLabel6), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle7), res.getString(StringIds.toggleLabel7), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle8), res.getString(StringIds.toggleLabel8), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle9), res.getString(StringIds.toggleLabel9), false);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle10), res.getString(StringIds.toggleLabel10), true);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle11), res.getString(StringIds.toggleLabel11), true);
		infoPanel.toggleRows[i++] = initToggleHolder((CustomToggleButton)findView(ViewIds.toggle12), res.getString(StringIds.toggleLabel12), true);

		infoPanel.valueDisplay = (DynamicTextView)findView(ViewIds.toggleInfoText);
		infoPanel.contentPanel = findView(ViewIds.toggleScreen);
		infoPanel.contentPanel.setBackground(SkinLoader.getDrawable("rbutton_screen_n.9.png"));

		BaseCommonScreen.setDimTextColor( infoPanel.valueDisplay );
		infoPanel.modeButton1 = (CustomButton)findView(ViewIds.toggleDownButton);
		infoPanel.modeButton2 = (CustomButton)findView(ViewIds.toggleUpButton);
		// These two arrow buttons use the three-image background with a disabled look, while the
		// step buttons below use the two-image one; each layers a down or up arrow image on top.
		infoPanel.modeButton1.setBackground( TintDrawables.createLayered( SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false ), TintDrawables.createDefaultStateDrawable( "rbutton_cmnland_tdown.png", false ) ) );
		infoPanel.modeButton2.setBackground( TintDrawables.createLayered( SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false ), TintDrawables.createDefaultStateDrawable( "rbutton_cmnland_tup.png", false ) ) );

		infoPanel.modeButton3 = (CustomButton)findView(ViewIds.stepDownButton);
		infoPanel.modeButton4 = (CustomButton)findView(ViewIds.stepUpButton);
		infoPanel.valueText = (DynamicTextView)findView(ViewIds.stepValueText);
		BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.stepValueFrame), infoPanel.valueText, 3);

		infoPanel.modeButton3.setBackground( TintDrawables.createLayered( SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false ), TintDrawables.createDefaultStateDrawable( "rbutton_cmnland_tdown.png", false ) ) );
		infoPanel.modeButton4.setBackground( TintDrawables.createLayered( SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false ), TintDrawables.createDefaultStateDrawable( "rbutton_cmnland_tup.png", false ) ) );

		// Twelve option slots follow, each with the same off and on backgrounds, pressed-state
		// awareness turned off, and its own pair of labels from optionTextA and optionTextB. Slots
		// 8 to 12 store their backgrounds in the offBackground and altBackground fields instead of
		// defaultBackground and activeBackground.
		infoPanel.slotButton1 = (CustomButton)findView(ViewIds.optionButton1);
		infoPanel.slotButton1.setPressedStateAware(false);

		infoPanel.defaultBackgroundH = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundH = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelH = res.getString(StringIds.optionTextA1);
		infoPanel.activeLabelH = res.getString(StringIds.optionTextB1);

		infoPanel.slotButton2 = (CustomButton)findView(ViewIds.optionButton2);
		infoPanel.slotButton2.setPressedStateAware(false);

		infoPanel.defaultBackgroundI = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundI = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelI = res.getString(StringIds.optionTextA2);
		infoPanel.activeLabelI = res.getString(StringIds.optionTextB2);

		infoPanel.slotButton3 = (CustomButton)findView(ViewIds.optionButton3);
		infoPanel.slotButton3.setPressedStateAware(false);

		infoPanel.defaultBackgroundJ = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundJ = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelJ = res.getString(StringIds.optionTextA3);
		infoPanel.activeLabelJ = res.getString(StringIds.optionTextB3);

		infoPanel.slotButton4 = (CustomButton)findView(ViewIds.optionButton4);
		infoPanel.slotButton4.setPressedStateAware(false);

		infoPanel.defaultBackgroundK = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundK = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelK = res.getString(StringIds.optionTextA4);
		infoPanel.activeLabelK = res.getString(StringIds.optionTextB4);

		infoPanel.slotButton5 = (CustomButton)findView(ViewIds.optionButton5);
		infoPanel.slotButton5.setPressedStateAware(false);

		infoPanel.defaultBackgroundL = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundL = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelL = res.getString(StringIds.optionTextA5);
		infoPanel.activeLabelL = res.getString(StringIds.optionTextB5);

		infoPanel.slotButton6 = (CustomButton)findView(ViewIds.optionButton6);
		infoPanel.slotButton6.setPressedStateAware(false);

		infoPanel.defaultBackgroundM = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundM = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelM = res.getString(StringIds.optionTextA6);
		infoPanel.activeLabelM = res.getString(StringIds.optionTextB6);

		infoPanel.slotButton7 = (CustomButton)findView(ViewIds.optionButton7);
		infoPanel.slotButton7.setPressedStateAware(false);

		infoPanel.defaultBackgroundN = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.activeBackgroundN = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelN = res.getString(StringIds.optionTextA7);
		infoPanel.activeLabelN = res.getString(StringIds.optionTextB7);

		infoPanel.slotButton8 = (CustomButton)findView(ViewIds.optionButton8);
		infoPanel.slotButton8.setPressedStateAware(false);

		infoPanel.offBackgroundO = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.altBackgroundO = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelO = res.getString(StringIds.optionTextA8);
		infoPanel.activeLabelO = res.getString(StringIds.optionTextB8);

		infoPanel.slotButton9 = (CustomButton)findView(ViewIds.optionButton9);
		infoPanel.slotButton9.setPressedStateAware(false);

		infoPanel.offBackgroundP = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.altBackgroundP = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelP = res.getString(StringIds.optionTextA9);
		infoPanel.activeLabelP = res.getString(StringIds.optionTextB9);

		infoPanel.slotButton10 = (CustomButton)findView(ViewIds.optionButton10);
		infoPanel.slotButton10.setPressedStateAware(false);

		infoPanel.offBackgroundQ = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.altBackgroundQ = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelQ = res.getString(StringIds.optionTextA10);
		infoPanel.activeLabelQ = res.getString(StringIds.optionTextB10);

		infoPanel.slotButton11 = (CustomButton)findView(ViewIds.optionButton11);
		infoPanel.slotButton11.setPressedStateAware(false);

		infoPanel.offBackgroundR = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.altBackgroundR = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelR = res.getString(StringIds.optionTextA11);
		infoPanel.activeLabelR = res.getString(StringIds.optionTextB11);

		infoPanel.slotButton12 = (CustomButton)findView(ViewIds.optionButton12);
		infoPanel.slotButton12.setPressedStateAware(false);

		infoPanel.offBackgroundS = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		infoPanel.altBackgroundS = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);

		infoPanel.defaultLabelS = res.getString(StringIds.optionTextA12);
		infoPanel.activeLabelS = res.getString(StringIds.optionTextB12);

		infoPanel.footerView = findView(ViewIds.optionPanel);

		infoPanel.levelSlider = (VerticalSeekBar)findView(ViewIds.secondSeekBar);
		bindLockable(ViewIds.secondSeekBar);

		// confirmButton takes the down arrow and resetButton the up arrow, layered the same way as
		// the step buttons.
		infoPanel.confirmButton = (CustomButton)findView(ViewIds.secondDownButton);
		infoPanel.resetButton = (CustomButton)findView(ViewIds.secondUpButton);
		infoPanel.titleText = (DynamicTextView)findView(ViewIds.secondValueText);
		BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.secondValueFrame), infoPanel.titleText, 3);

		infoPanel.confirmButton.setBackground(TintDrawables.createLayered(
			SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
			TintDrawables.createDefaultStateDrawable("rbutton_cmnland_tdown.png", false)));
		infoPanel.resetButton.setBackground(TintDrawables.createLayered(
			SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
			TintDrawables.createDefaultStateDrawable("rbutton_cmnland_tup.png", false)));

		infoPanel.actionButton = (CustomButton)findView(ViewIds.timeSigButton);
		infoPanel.actionButton.setCustomTextBoxFactor(0.354f);
		infoPanel.actionButton.setBackground( TintDrawables.createLayered( SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null) );
		infoPanel.actionButton.setText( res.getString(StringIds.timeSigLabel) );

		infoPanel.nameView = (DynamicTextView)findView(ViewIds.timeSigValueText);
		infoPanel.detailView = (DynamicTextView)findView(ViewIds.timeSigInfoText1);
		infoPanel.extraView = (DynamicTextView)findView(ViewIds.timeSigInfoText2);
		infoPanel.infoHost = findView(ViewIds.timeSigFrame);
		BaseCommonScreen.setScreenButtonBackground(infoPanel.infoHost, infoPanel.nameView, 3);
		BaseCommonScreen.setDimTextColor( infoPanel.detailView );
		BaseCommonScreen.setDimTextColor( infoPanel.extraView );
		// The wide text area gets a dim background and margins of 30 scaled through scaleToScreen
		// in the first and third positions, zero in the other two.
		View v = findView(ViewIds.wideTextArea);
		BaseCommonScreen.setDimBackground(v);

		BaseScreen.applyMargins(v, BaseScreen.scaleToScreen(30.0f), 0.0f, BaseScreen.scaleToScreen(30.0f), 0.0f);

		bindMainButtons(infoPanel);
	}

	/**
	 * Rebuilds the twelve track holders and hands them to the state. Unlike the panel rows,
	 * tracks have no paging.
	 */
	void refreshTrackRows()
	{
		final int rowCount = 12;
		Resources res = getResources();
		// With no Resources the method returns before anything is built or bound to state;
		// refreshPanelRows makes no such check.
		if (res == null) { return; }
		ValueButtonController[] cachedRows = new ValueButtonController[rowCount];

		//======================================================

		cachedRows[0] = createTrackHolder(ViewIds.trackButton1, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel1)), ViewIds.trackValue1);
		cachedRows[1] = createTrackHolder(ViewIds.trackButton2, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel2)), ViewIds.trackValue2);
		cachedRows[2] = createTrackHolder(ViewIds.trackButton3, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel3)), ViewIds.trackValue3);
		cachedRows[3] = createTrackHolder(ViewIds.trackButton4, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel4)), ViewIds.trackValue4);
		cachedRows[4] = createTrackHolder(ViewIds.trackButton5, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel5)), ViewIds.trackValue5);
		cachedRows[5] = createTrackHolder(ViewIds.trackButton6, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel6)), ViewIds.trackValue6);
		cachedRows[6] = createTrackHolder(ViewIds.trackButton7, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel7)), ViewIds.trackValue7);
		cachedRows[7] = createTrackHolder(ViewIds.trackButton8, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel8)), ViewIds.trackValue8);
		cachedRows[8] = createTrackHolder(ViewIds.trackButton9, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel9)), ViewIds.trackValue9);
		cachedRows[9] = createTrackHolder(ViewIds.trackButton10, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel10)), ViewIds.trackValue10);
		cachedRows[10] = createTrackHolder(ViewIds.trackButton11, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel11)), ViewIds.trackValue11);
		cachedRows[11] = createTrackHolder(ViewIds.trackButton12, res.getString(StringIds.trackLabelFormat, res.getString(StringIds.numberLabel12)), ViewIds.trackValue12);

		//======================================================

		int activeRows = EmulatorCore.MAX_POOL_LABELS;

		// Each track index below MAX_POOL_LABELS is enabled and the rest are disabled and labelled
		// with a dash. If MAX_POOL_LABELS were 8, tracks 0 to 7 stay enabled and 8 to 11 show the
		// dash.
		for (int i = 0; i < rowCount; i++)
		{
			boolean displayActive = (i < activeRows);
			ValueButtonController holder = cachedRows[i];
			holder.setEnabledFlag(i < activeRows);

			if (!displayActive) { holder.setLabelText("-"); }
		}

		state.bindTrackViews(cachedRows);
	}

	//=====================================================================================================================

	void bindWizardItem(View v, int controlId, final int stepCount, final int bandCount)
	{
		// Wires one wizard button to a fixed pair of numbers. On click the pair goes to
		// EqualizerHelper.applyState together with the static clipboard, and the selected track
		// then takes its tempo, step count and bank count from clipboard.denominator, numerator
		// and scale, so the result is whatever applyState leaves in that shared object.
		BaseCommonScreen.findButton(v, controlId).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EqualizerHelper.applyState(stepCount, bandCount, clipboard, false);

				Sequencer2 sequencer = state.getSelectedTrack();
				sequencer.setTempo(clipboard.denominator, false);
				sequencer.setStepCount(clipboard.numerator);
				sequencer.setBankCount(clipboard.scale);

				// updateMode runs only after all three track values are set, and the wizard closes
				// last; dismissing it clears timeSigDialog through the dismiss listener.
				state.updateMode(true);

				dismissTimeSigWizard();
			}
		});
	}

	/**
	 * Both the time-signature button and its value frame open the same confirm-then-wizard path
	 * before the panel is handed to state.bindControls.
	 */
	public void bindMainButtons(InfoPanel ip)
	{
		ip.actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { confirmTimeSigWizard(); }
		});

		ip.infoHost.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { confirmTimeSigWizard(); }
		});

		state.bindControls(ip);
	}

	/**
	 * When MidiSetup.drumEnabled is set, a click moves straight to state.nextPattern() through
	 * selectAltB with no menu; otherwise menu A lets the user pick. The flag is read at click
	 * time, so a change takes effect on the next click without rebinding.
	 */
	void bindSoloMuteRow(ButtonStyleUpdater updateHolder)
	{
		updateHolder.primaryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (MidiSetup.drumEnabled) { state.selectAltB(state.nextPattern()); }
				else { ConfigPanelBase.this.showMoveMenuA(); }
			}
		});

		state.bindHeader(updateHolder);
	}

	/**
	 * Same split as bindSoloMuteRow, with nextRate and selectBank for the direct case and menu B
	 * otherwise.
	 */
	void bindSingleRow(TriStateButtonControl triStateHolder)
	{
		triStateHolder.button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (MidiSetup.drumEnabled) { state.selectBank(state.nextRate()); }
				else { ConfigPanelBase.this.showMoveMenuB(); }
			}
		});

		state.setSourceList(triStateHolder);
	}

	//=====================================================================================================================

	void confirmCopyPattern()
	{
		// The confirm step appears unless the preference showCopyPtrnSetgConfirm is false, and a
		// missing key counts as true; the same key is passed to the confirm dialog. Either way the
		// flow continues in copyPatternNow.
		if (Prefs.getDefaultPrefs(activity).getBoolean("showCopyPtrnSetgConfirm", true))
		{
			Resources res = getResources();
			String title = res.getString(StringIds.copyConfirmTitle);
			// The message format receives the summary from buildCopyDescription as its argument.
			String message = res.getString(StringIds.copyConfirmMessage, buildCopyDescription());

			DialogUtils.showConfirmDialogWithCallback(activity, title, message, "showCopyPtrnSetgConfirm", new ConfirmCallback()
			{
				@Override
				public void onConfirm() { copyPatternNow(); }
			});
		}
		else { copyPatternNow(); }
	}

	/**
	 * Checks run in order: no selected track returns silently, then an edit lock and then the
	 * restricted setting each show a message and return. Only when all three pass is the options
	 * dialog built. The pattern index is read here and travels with the listener, so the copy uses
	 * the pattern that was current when the dialog opened.
	 */
	void copyPatternNow()
	{
		Resources res = getResources();
		Sequencer2 sequencer = state.getSelectedTrack();
		if (sequencer == null) { return; }

		if (state.isEditLocked())
		{
			sendInfoMessageWithCheck(res.getString(StringIds.copyBlockedTitle), res.getString(StringIds.copyBlockedMessage), true);
			return;
		}

		if (AppSettings.restricted)
		{
			sendInfoMessageWithCheck(res.getString(StringIds.copyRestrictedTitle), res.getString(StringIds.copyRestrictedMessage), true);
			return;
		}

		int patternIndex = sequencer.getCurrentPattern();
		String slotDescription = BaseGameScreen.formatLabel(sequencer.selectedIndex, sequencer.sequencerType, patternIndex, res);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(LayoutIds.copySettingsDialog, null);
		BaseCommonScreen.applyFrameBackground(dialogView.findViewById(ViewIds.copyDialogFrame));

		final CheckBox boxA = (CheckBox)dialogView.findViewById(ViewIds.copyOptionBox1);
		final CheckBox boxB = (CheckBox)dialogView.findViewById(ViewIds.copyOptionBox2);
		final CheckBox boxC = (CheckBox)dialogView.findViewById(ViewIds.copyOptionBox3);
		final CheckBox boxD = (CheckBox)dialogView.findViewById(ViewIds.copyOptionBox4);

		// The first option exists only for sequencer types 0 and 1. For other types it is made
		// INVISIBLE, which keeps its space in the layout, and left unchecked and disabled; the
		// select-all and select-none handlers skip it, so it stays unchecked.
		final boolean firstBoxShown = (sequencer.sequencerType == 0)
			|| (sequencer.sequencerType == 1);
		if (firstBoxShown)
		{
			boxA.setVisibility(View.VISIBLE);
			boxA.setEnabled(true);
			boxA.setChecked(true);
		}
		else
		{
			boxA.setVisibility(View.INVISIBLE);
			boxA.setEnabled(false);
			boxA.setChecked(false);
		}
		// The other three options start checked for every type.
		boxB.setChecked(true);
		boxC.setChecked(true);
		boxD.setChecked(true);

		View allButton = dialogView.findViewById(ViewIds.selectAllButton);
		allButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (firstBoxShown) { boxA.setChecked(true); }
				boxB.setChecked(true);
				boxC.setChecked(true);
				boxD.setChecked(true);
			}
		});

		View noneButton = dialogView.findViewById(ViewIds.selectNoneButton);
		noneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (firstBoxShown) { boxA.setChecked(false); }
				boxB.setChecked(false);
				boxC.setChecked(false);
				boxD.setChecked(false);
			}
		});

		// The title format takes a fixed argument and the slot description followed by a colon and
		// a space.
		String dialogTitle = res.getString(StringIds.copyDialogTitleFormat, res.getString(StringIds.copyDialogTitleArg), slotDescription + ": ");

		// The checkboxes themselves go to CopyConfirmListener, which reads them only when Copy is
		// pressed, so changes made while the dialog is open count. Cancel uses the shared
		// BaseScreen.cancelListener.
		new ExtendedAlertBuilder(activity)
			.setTitle(dialogTitle)
			.setView(dialogView)
			.setPositiveButton(
				res.getString(StringIds.copyButtonLabel),
				new CopyConfirmListener(this, firstBoxShown, boxA, boxB, boxC, boxD, res, sequencer, patternIndex))
			.setNegativeButton(res.getString(StringIds.cancelLabel), BaseScreen.cancelListener)
			.show();
	}

	//=====================================================================================================================

	void showMoveMenuA()
	{
		// If no popup can be inflated, the menu is not shown. The dialog is taken from layoutDialog
		// after inflation.
		View v = showLayoutDialog(LayoutIds.moveMenuA);
		if (v == null) return;
		Dialog dialog = layoutDialog;

		// Menu A has five entries, indices 0 to 4.
		bindMoveItemA(ViewIds.moveOption0, 0, v, dialog);
		bindMoveItemA(ViewIds.moveOption1, 1, v, dialog);
		bindMoveItemA(ViewIds.moveOption2, 2, v, dialog);
		bindMoveItemA(ViewIds.moveOption3, 3, v, dialog);
		bindMoveItemA(ViewIds.moveOption4, 4, v, dialog);

		// Shown only after every entry is bound, so no entry is visible before its listener is
		// set.
		dialog.show();
	}

	void showMoveMenuB()
	{
		// Same flow as showMoveMenuA with its own layout; menu B has three entries, indices 1 to
		// 3, on the option ids 1 to 3, compared against state.bankIndex.
		View v = showLayoutDialog(LayoutIds.moveMenuB);
		if (v == null) return;
		Dialog dialog = layoutDialog;

		bindMoveItemB(ViewIds.moveOption1, 1, v, dialog);
		bindMoveItemB(ViewIds.moveOption2, 2, v, dialog);
		bindMoveItemB(ViewIds.moveOption3, 3, v, dialog);

		dialog.show();
	}

	/*================================================================================================================================================*/

	void confirmTimeSigWizard()
	{
		// Mirrors confirmCopyPattern with the key showTimeSigWizConfirm: the confirm dialog is
		// skipped only when that preference is false.
		if (Prefs.getDefaultPrefs(activity).getBoolean("showTimeSigWizConfirm", true))
		{
			Resources res = getResources();
			String confirmTitle = res.getString(StringIds.timeSigConfirmTitle);
			String confirmMessage = res.getString(StringIds.timeSigConfirmMessage);
			DialogUtils.showConfirmDialogWithCallback(activity, confirmTitle, confirmMessage, "showTimeSigWizConfirm", new ConfirmCallback()
			{
				@Override
				public void onConfirm() { showTimeSigWizard(); }
			});
		}
		else { showTimeSigWizard(); }
	}

	/**
	 * Builds the wizard only when none is open and an activity exists. The view is inflated afresh
	 * on each call, and each button is bound through bindWizardItem to its pair: first numbers 1
	 * to 7 and 9 with a second number of 4, and 2 to 15 and 18 with 8.
	 */
	void showTimeSigWizard()
	{
		if (timeSigDialog != null) { return; }
		if (activity == null) { return; }

		View v = LayoutInflater.from(activity).inflate(LayoutIds.timeSigWizard, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.wizardFrame));

		bindWizardItem(v, ViewIds.wizard1of4, 1, 4);
		bindWizardItem(v, ViewIds.wizard2of4, 2, 4);
		bindWizardItem(v, ViewIds.wizard3of4, 3, 4);
		bindWizardItem(v, ViewIds.wizard4of4, 4, 4);
		bindWizardItem(v, ViewIds.wizard5of4, 5, 4);
		bindWizardItem(v, ViewIds.wizard6of4, 6, 4);
		bindWizardItem(v, ViewIds.wizard7of4, 7, 4);
		bindWizardItem(v, ViewIds.wizard9of4, 9, 4);

		bindWizardItem(v, ViewIds.wizard2of8, 2, 8);
		bindWizardItem(v, ViewIds.wizard3of8, 3, 8);
		bindWizardItem(v, ViewIds.wizard4of8, 4, 8);
		bindWizardItem(v, ViewIds.wizard5of8, 5, 8);
		bindWizardItem(v, ViewIds.wizard6of8, 6, 8);
		bindWizardItem(v, ViewIds.wizard7of8, 7, 8);
		bindWizardItem(v, ViewIds.wizard8of8, 8, 8);
		bindWizardItem(v, ViewIds.wizard9of8, 9, 8);
		bindWizardItem(v, ViewIds.wizard10of8, 10, 8);
		bindWizardItem(v, ViewIds.wizard11of8, 11, 8);
		bindWizardItem(v, ViewIds.wizard12of8, 12, 8);
		bindWizardItem(v, ViewIds.wizard13of8, 13, 8);
		bindWizardItem(v, ViewIds.wizard14of8, 14, 8);
		bindWizardItem(v, ViewIds.wizard15of8, 15, 8);
		bindWizardItem(v, ViewIds.wizard18of8, 18, 8);

		ExtendedAlertBuilder b = new ExtendedAlertBuilder(activity);
		// The field is set before show, so a second call while the wizard is up returns at the
		// first check; the dismiss listener clears it however the dialog is closed.
		timeSigDialog = b.setView(v).create();
		timeSigDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) { timeSigDialog = null; }
		});
		timeSigDialog.show();
	}

	/**
	 * Does nothing when no wizard is open; otherwise the dismiss fires the listener that clears
	 * timeSigDialog.
	 */
	protected void dismissTimeSigWizard()
	{
		if (timeSigDialog != null) { timeSigDialog.dismiss(); }
	}

	/*============================================================================================================================*/

	public void createNewPattern(Sequencer2 sequencer, final int patternIndex, final boolean optionA, final boolean optionB,
		final boolean optionC, final boolean optionD)
	{
		// Last step of the copy flow, reached from CopyConfirmListener directly or from
		// CopyConfirmYesListener after the overwrite prompt; the four flags are the dialog's
		// options A to D in order.
		Resources res = getResources();

		// Runs before copyPatternSettings: a copy not yet pasted is dropped.
		state.beginCopy();

		// The flags fill positions 1, 3, 4 and 5 of PatternSaveOptions; position 2 is always false
		// on this path.
		PatternSaveOptions saveOptions = new PatternSaveOptions(optionA, false, optionB, optionC, optionD);
		state.copyPatternSettings(sequencer.selectedIndex, sequencer.sequencerType, patternIndex, saveOptions);

		// The confirmation toast follows the copy call directly.
		Toast.makeText(activity, res.getString(StringIds.copyDoneMessage), Toast.LENGTH_LONG).show();
	}

}
