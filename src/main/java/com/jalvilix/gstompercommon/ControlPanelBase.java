/*
 * Builds and wires the controls of a control panel once attachViewGroup receives its root view
 * group. After the superclass attaches the group, it sets margins and layout on several views,
 * then builds two keyboard rows, twelve track-strip controllers and a three-state master button,
 * and hands each result to the shared state object. createNoteGroup builds both rows from separate
 * containers; only the second row gets wheels and action buttons, and bindWheelButtons then wires
 * its action and previous buttons. Click listeners call back into state (setZoom,
 * getSelectedTrack) or open dialogs, and release clears state caches after the superclass
 * releases.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.seekbar.VerticalWheel;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTextView;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.ReleaseAwareButton;
import com.jalvilix.android.common.view.ReleaseAwarePaddingButton;

import app.display.AppSettings;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import app.sequencer2.MidiSetup;
import app.touch.BaseScreen;
import app.ui2.KeyboardRowPanel;
import app.ui2.PaddingButtonControl;
import app.ui2.PaddingButtonController;
import app.ui2.TriStateButtonControl;
import app.ui2.ValueButtonController;

public abstract class ControlPanelBase extends MorphGroupSetup {

	public ControlPanelBase(final GprdBaseActivity parentActivity, final int cpIndex) {
		super(parentActivity, cpIndex);
	}

	/**
	 * Builds one keyboard row inside the container view: seven unlabeled keys with the half-note
	 * skin and ten labeled keys with the full-note skin, stored in an interleaved order. With
	 * useWheels it also sets up three wheels and five action controls on the panel. Without wheels
	 * it hides the wheel and action areas and shows three plain buttons instead. Both paths then
	 * set up the left, right and octave controls and register the keys.
	 */
	private KeyboardRowPanel createNoteGroup(final int containerId, final boolean useWheels) {
		final Resources resources = getResources();

		final KeyboardRowPanel group = new KeyboardRowPanel();

		// Every later lookup goes through inner.findViewById, which searches only this container's
		// subtree, so the same ids can be reused in both containers and still resolve to each
		// row's own views.
		final View inner = findView(containerId);
		
		// create keys

		final PaddingButtonController key1_0B = createNoteButton(ViewIds.X6, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);
		// Half-note keys pass a null label, so createNoteButton leaves their text colors unset.
		final PaddingButtonController key1_1B = createNoteButton(ViewIds.g7, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);
		final PaddingButtonController key1_2B = createNoteButton(ViewIds.j7, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);
		
		final PaddingButtonController key1_3B = createNoteButton(ViewIds.l7, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);
		final PaddingButtonController key1_4B = createNoteButton(ViewIds.Y6, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);
		final PaddingButtonController key1_5B = createNoteButton(ViewIds.b7, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);
		final PaddingButtonController key1_6B = createNoteButton(ViewIds.d7, SkinLoader.getDrawable("pkey_halfnote_on.9.png", true), SkinLoader.getDrawable("pkey_halfnote_off.9.png", true), null, inner);

		// Full-note keys carry a label string, and createNoteButton gives them header, footer and
		// highlight text colors.
		final PaddingButtonController key1_0A = createNoteButton(ViewIds.W6, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.l6), inner);
		final PaddingButtonController key1_1A = createNoteButton(ViewIds.f7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.m6), inner);
		final PaddingButtonController key1_2A = createNoteButton(ViewIds.h7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.n6), inner);
		final PaddingButtonController key1_3A = createNoteButton(ViewIds.i7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.o6), inner);
		final PaddingButtonController key1_4A = createNoteButton(ViewIds.k7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.p6), inner);
		final PaddingButtonController key1_5A = createNoteButton(ViewIds.m7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.j6), inner);
		final PaddingButtonController key1_6A = createNoteButton(ViewIds.Z6, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.k6), inner);
		final PaddingButtonController key1_7A = createNoteButton(ViewIds.a7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.l6),  inner);
		final PaddingButtonController key1_8A = createNoteButton(ViewIds.c7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.m6),  inner);
		// Next the keys go into group.keys as 0A, 0B, 1A, 1B, 2A, 3A, 2B, 4A, 3B, 5A, 4B, 6A, 7A,
		// 5B, 8A, 6B, 9A, so the B keys sit at indices 1, 3, 6, 8, 10, 13 and 15. styleNoteButtons
		// relies on exactly these positions, so reordering this array means updating it too.
		final PaddingButtonController key1_9A = createNoteButton(ViewIds.e7, SkinLoader.getDrawable("pkey_fullnote_on.9.png", true), SkinLoader.getDrawable("pkey_fullnote_off.9.png", true), resources.getString(StringIds.n6),  inner);
		
		// end note buttons

		group.keys = new PaddingButtonController[] {
				key1_0A, key1_0B, key1_1A, key1_1B, key1_2A, key1_3A, key1_2B, key1_4A, key1_3B, key1_5A, key1_4B, key1_6A, key1_7A, key1_5B, key1_8A, key1_6B, key1_9A
		};

		// Wheels, their helper views and the five action controls are stored on the panel only in
		// this branch. The panel built without wheels therefore never has these fields set here.
		if (useWheels) {

			// wheels
			group.wheelOne = (VerticalWheel) inner.findViewById(ViewIds.lz);
			// Each wheel is passed two companion views, also looked up inside this container, and
			// is then registered through addLockable.
			setupVerticalWheel(group.wheelOne, inner.findViewById(ViewIds.v), inner.findViewById(ViewIds.q));
			addLockable(group.wheelOne);
			group.wheelTwo = (VerticalWheel) inner.findViewById(ViewIds.kz);
			setupVerticalWheel(group.wheelTwo, inner.findViewById(ViewIds.u), inner.findViewById(ViewIds.p));
			addLockable(group.wheelTwo);
			group.wheelThree = (VerticalWheel) inner.findViewById(ViewIds.mz);
			setupVerticalWheel(group.wheelThree, inner.findViewById(ViewIds.w), inner.findViewById(ViewIds.r));
			addLockable(group.wheelThree);

			group.panel = inner.findViewById(ViewIds.r);

			// actions
			group.primaryToggleButton = (ReleaseAwareButton) inner.findViewById(ViewIds.Qb);
			// Each action background layers a two-state skin drawable with no second layer. The
			// primary toggle goes through addUnlockable, unlike the other four controls here,
			// which use addLockable.
			group.primaryToggleButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false), null));
			group.primaryToggleButton.setCustomWidthTextBoxFactor(0.35f);
			group.primaryToggleButton.setText(resources.getString(StringIds.Ld));
			addUnlockable(group.primaryToggleButton);
			
			group.secondaryToggle = (CustomToggleButton) inner.findViewById(ViewIds.Rb);
			group.secondaryToggle.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true), null));
			group.secondaryToggle.setCustomWidthTextBoxFactor(0.35f);
			group.secondaryToggle.setText(resources.getString(StringIds.Re));
			addLockable(group.secondaryToggle);
			
			group.actionButton = (CustomButton) inner.findViewById(ViewIds.j9);
			group.actionButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", false), null));
			group.actionButton.setCustomTextBoxFactor(0.67f);
			group.actionButton.setText(resources.getString(StringIds.fe));
			addLockable(group.actionButton);
			
			group.prevButton = (CustomButton) inner.findViewById(ViewIds.q6);
			group.prevButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", false), null));
			group.prevButton.setCustomTextBoxFactor(0.67f);
			group.prevButton.setText(resources.getString(StringIds.Kd));
			addLockable(group.prevButton);
			
			group.nextButton = (CustomButton) inner.findViewById(ViewIds.Pb);
			group.nextButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_small_on.9.png", "rbutton_small_off.9.png", false), null));
			group.nextButton.setCustomTextBoxFactor(0.67f);
			group.nextButton.setText(resources.getString(StringIds.Le));
			addLockable(group.nextButton);
			
		} else {

			// The row without wheels hides the wheel, left action and dialog action areas. It
			// shows three buttons with a single static off drawable rather than a state drawable,
			// and these are not stored on the panel.
			final View wrappedWheel = inner.findViewById(ViewIds.Mi);
			wrappedWheel.setVisibility(View.GONE);

			final View leftAction = inner.findViewById(ViewIds.Di);
			leftAction.setVisibility(View.GONE);

			final View dialogAction = inner.findViewById(ViewIds.lj);
			dialogAction.setVisibility(View.GONE);

			final View selectedbutton = inner.findViewById(ViewIds.cr);
			selectedbutton.setVisibility(View.VISIBLE);
			selectedbutton.setBackground(SkinLoader.getDrawable("rbutton_off.9.png"));
			addLockable(selectedbutton);

			final View newbutton = inner.findViewById(ViewIds.br);
			newbutton.setVisibility(View.VISIBLE);
			newbutton.setBackground(SkinLoader.getDrawable("rbutton_off.9.png"));
			addLockable(newbutton);

			final View duplicatebutton = inner.findViewById(ViewIds.fr);
			duplicatebutton.setVisibility(View.VISIBLE);
			duplicatebutton.setBackground(SkinLoader.getDrawable("rbutton_off.9.png"));
			addLockable(duplicatebutton);

		}
		
		// Left and right buttons are set up in both branches. Each layers a tinted two-state skin
		// with an arrow image, the down arrow on the right button and the up arrow on the left.
		group.rightButton = (CustomButton) inner.findViewById(ViewIds.z7);
		addLockable(group.rightButton);
		group.rightButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawableWithTint("rbutton_on.9.png", "rbutton_off.9.png", false, false), TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tdown.png", false)));
		group.leftButton = (CustomButton) inner.findViewById(ViewIds.A7);
		addLockable(group.leftButton);
		group.leftButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawableWithTint("rbutton_on.9.png", "rbutton_off.9.png", false, false), TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tup.png", false)));
		
		group.octaveLabel = (CustomTextView) inner.findViewById(ViewIds.uv);
		// The octave label uses screen button background index 0 and a half-width text box.
		BaseCommonScreen.setScreenButtonBackground(group.octaveLabel, group.octaveLabel, 0);
		group.octaveLabel.setCustomWidthTextBoxFactor(0.5f);

		// Runs only after group.keys is filled, because styleNoteButtons reads fixed indices 0 to
		// 16 and needs all seventeen entries.
		styleNoteButtons(group.keys);
		
		return group;
	}

	/**
	 * Builds one track-strip controller from a button id and a tip view id. Both views go through
	 * dropView and releaseView before the button is cast and labeled. The controller receives two
	 * label drawables, one from styling the tip view and one from label box index 0, plus eight
	 * layered skin drawables for its display states.
	 */
	private ValueButtonController createTrackStrip(final int strip_1, final String stripButtonString, final int strip_2) {

		final ValueButtonController controller = new ValueButtonController(10);

		dropView(findView(strip_1));
		releaseView(findView(strip_2));
		
		final CustomButton button = (CustomButton) findView(strip_1);
		button.setPressedStateAware(false);

		controller.button = button;
		button.setText(stripButtonString);

		controller.tipView = (DynamicSolidTwWithToolTip) findView(strip_2);
		controller.selectedLabelDrawable = styleSolidTextView(controller.tipView, 0);
		controller.unselectedLabelDrawable = BaseCommonScreen.getLabelBoxDrawable(0);

		controller.hoverDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
		controller.pressedDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
		controller.disabledDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);

		controller.virtualIdleDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		controller.primaryDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
		controller.virtualActiveDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);

		controller.tertiaryDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);
		controller.secondaryDrawable = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null);
		
		return controller;
	}

	/**
	 * The container without wheels is built first and the one with wheels second. The pair then
	 * goes to bindWheelButtons, which only touches the action and previous buttons of the second
	 * panel.
	 */
	private void setupNoteGroups() {
		final KeyboardRowPanel triggerWheelGroup = createNoteGroup(ViewIds.km, false);
		final KeyboardRowPanel ccWheelGroup = createNoteGroup(ViewIds.mm, true);
		bindWheelButtons(triggerWheelGroup, ccWheelGroup);
	}

	/**
	 * Sets up one entry of the zoom pop-up. The entry whose zoomMode equals the current
	 * state.modeIndex is disabled and gets no listener; any other entry sets that zoom and
	 * dismisses the dialog. For example, with modeIndex 2 the second entry is disabled, and
	 * tapping the first calls setZoom(1).
	 */
	private void setupMenuItem(final int buttonId, final int zoomMode, final View dialogView, final Dialog dialog) {
		final CustomButton menuButton = (CustomButton) dialogView.findViewById(buttonId);
		menuButton.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
		menuButton.setTextColors(AppSettings.trackColors[0], AppSettings.borderColors[0], AppSettings.trackColors[0]);
		menuButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		menuButton.setUseDefaultPaddingX(true);

		if (state.modeIndex == zoomMode) {
			menuButton.setEnabled(false);
		} else {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					state.setZoom(zoomMode);
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * The indices follow the group.keys layout from createNoteGroup: the first seven are the B
	 * keys, and the remaining ten are the labeled A keys. An array shorter than seventeen entries
	 * would throw here.
	 */
	private void styleNoteButtons(final PaddingButtonController[] controllers) {

		// half-note keys
		addUnlockable(controllers[1].button);
		addUnlockable(controllers[3].button);
		addUnlockable(controllers[6].button);
		addUnlockable(controllers[8].button);
		addUnlockable(controllers[10].button);
		addUnlockable(controllers[13].button);
		addUnlockable(controllers[15].button);
		
		// full-note keys
		addUnlockable(controllers[0].button);
		addUnlockable(controllers[2].button);
		addUnlockable(controllers[4].button);
		addUnlockable(controllers[5].button);
		addUnlockable(controllers[7].button);
		addUnlockable(controllers[9].button);
		addUnlockable(controllers[11].button);
		addUnlockable(controllers[12].button);
		addUnlockable(controllers[14].button);
		addUnlockable(controllers[16].button);
		
	}
	
	/**
	 * Looks up the key inside resourceParent, stores both drawables on the controller, and gives
	 * the button its initial background. The text box is 0.27 of the width and anchored to the
	 * bottom centre, with a 0.027 padding factor on both the controller and the button's bottom
	 * edge.
	 */
	private PaddingButtonController createNoteButton(final int buttonId, final Drawable unpressed, final Drawable pressed, final String label, final View resourceParent) {
		final PaddingButtonController controller = new PaddingButtonController();

		final ReleaseAwarePaddingButton button = (ReleaseAwarePaddingButton) resourceParent.findViewById(buttonId);
		addUnlockable(button);

		controller.normalBackground = unpressed;
		controller.pressedBackground = pressed;
		// The initial background is the drawable passed as pressed, which the callers fill with
		// the off skin image.
		button.setBackground(pressed);

		controller.paddingFactor = 0.027f;
		button.setCustomWidthTextBoxFactor(0.27f);
		button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		button.setBottomPaddingFactor(0.027f);

		controller.button = button;
		controller.label = label;

		// Text colors are set only for labeled keys; half-note keys with a null label keep the
		// button defaults.
		if (label != null) {
			button.setTextColors(AppSettings.headerColor, AppSettings.footerColor, AppSettings.highlightColor);
		}

		return controller;
	}

	/**
	 * Pairs each of three layered backgrounds with a label string (first, second and third) on a
	 * TriStateButtonControl for the master button. It then binds that control together with a new,
	 * empty PaddingButtonControl.
	 */
	void setupMasterButton() {
		final Resources resources = getResources();
		final TriStateButtonControl triController = new TriStateButtonControl();

		triController.button = (CustomButton) findView(ViewIds.Vc);
		triController.button.setPressedStateAware(false);

		triController.firstBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
		triController.thirdBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
		triController.secondBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);

		triController.firstLabel = resources.getString(StringIds.Qd);
		triController.thirdLabel = resources.getString(StringIds.He);
		triController.secondLabel = resources.getString(StringIds.Be);

		bindMasterButton(new PaddingButtonControl(), triController);
	}
	
	/**
	 * Creates twelve strip controllers and disables the slots at or beyond EmulatorCore.lineCount.
	 * Each label is built from the format string Z9 filled with one per-slot string.
	 */
	void setupTrackStrips() {

		final Resources resources = getResources();
		// With no Resources the method returns before creating any strips, so state never receives
		// slot buttons from this call.
		if (resources == null) return;

		final ValueButtonController[] controllers = new ValueButtonController[] {
				createTrackStrip(ViewIds.vc, resources.getString(StringIds.Z9, resources.getString(StringIds.t)), ViewIds.Cx),
				createTrackStrip(ViewIds.wc, resources.getString(StringIds.Z9, resources.getString(StringIds.u)), ViewIds.Dx),
				createTrackStrip(ViewIds.xc, resources.getString(StringIds.Z9, resources.getString(StringIds.v)), ViewIds.Ex),
				createTrackStrip(ViewIds.yc, resources.getString(StringIds.Z9, resources.getString(StringIds.w)), ViewIds.Fx),
				createTrackStrip(ViewIds.zc, resources.getString(StringIds.Z9, resources.getString(StringIds.x)), ViewIds.Gx),
				createTrackStrip(ViewIds.Ac, resources.getString(StringIds.Z9, resources.getString(StringIds.y)), ViewIds.Hx),
				createTrackStrip(ViewIds.Bc, resources.getString(StringIds.Z9, resources.getString(StringIds.z)), ViewIds.Ix),
				createTrackStrip(ViewIds.Cc, resources.getString(StringIds.Z9, resources.getString(StringIds.A)), ViewIds.Jx),
				createTrackStrip(ViewIds.Dc, resources.getString(StringIds.Z9, resources.getString(StringIds.B)), ViewIds.Kx),
				createTrackStrip(ViewIds.Ec, resources.getString(StringIds.Z9, resources.getString(StringIds.C)), ViewIds.Lx),
				createTrackStrip(ViewIds.Fc, resources.getString(StringIds.Z9, resources.getString(StringIds.D)), ViewIds.Mx),
				createTrackStrip(ViewIds.Gc, resources.getString(StringIds.Z9, resources.getString(StringIds.E)), ViewIds.Nx)
		};

		// The limit must equal the number of strips built above, which is 12. Slots at or beyond
		// EmulatorCore.lineCount are disabled and show "-". For example, with lineCount 8, slots
		// 8 to 11 are disabled, and with lineCount 12 or more all are enabled.
		final int max = 12;
		for (int i = 0; i < max; i++) {
			// The line count is read on each pass, and every index from 0 to 11 is compared
			// against it.
			final int id = EmulatorCore.lineCount;
			final boolean enable = i < id;
			controllers[i].setEnabledFlag(i < id);
			if (!enable) {
				controllers[i].setLabelText("-");
			}
		}

		// The whole array is handed over only after every slot has its final enabled state and
		// label.
		state.setSlotButtons(controllers);
	}

	/**
	 * When drums are enabled, a click advances the zoom to state.nextOctaveValue() directly.
	 * Otherwise it opens the three-entry zoom menu. Both controls are then registered with state
	 * as its data source.
	 */
	void bindMasterButton(final PaddingButtonControl paddingController, final TriStateButtonControl masterController) {
		masterController.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (MidiSetup.drumEnabled) {
					state.setZoom(state.nextOctaveValue());
				} else {
					showPopupDialog();
				}
			}
		});
		state.setDataSource(paddingController, masterController);
	}

	/**
	 * Wires only the panel built with wheels, since the other panel's action and previous buttons
	 * are not set by createNoteGroup. Both panels are then registered with state as a pair.
	 */
	void bindWheelButtons(final KeyboardRowPanel triggerWheelGroup, final KeyboardRowPanel ccWheelGroup) {
		ccWheelGroup.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showPitchBendDialog();
			}
		});
		ccWheelGroup.prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Applies a setup only when a track is selected and its sequencerType is 1; any
				// other click does nothing.
				final Sequencer2 sequencer = state.getSelectedTrack();
				if (sequencer != null && sequencer.sequencerType == 1) {
					confirmAndApplySetup(sequencer);
				}
			}
		});

		state.setStripPair(triggerWheelGroup, ccWheelGroup);
	}

	/**
	 * Returns without showing anything if showLayoutDialog yields no view. Otherwise it uses the
	 * layoutDialog field for the three entries, which map to zoom modes 1, 2 and 3.
	 */
	void showPopupDialog() {
		final View dialogView = showLayoutDialog(LayoutIds.i1);
		if (dialogView == null) return;

		final Dialog dialog = layoutDialog;

		setupMenuItem(ViewIds.Ea, 1, dialogView, dialog);
		setupMenuItem(ViewIds.y6, 2, dialogView, dialog);
		setupMenuItem(ViewIds.ob, 3, dialogView, dialog);

		dialog.show();
	}
	
	/**
	 * The superclass releases first. The two state caches are cleared only when state exists, so
	 * releasing before state is set does not throw here.
	 */
	@Override
	public void release() {
		super.release();
		if (state != null) {
			state.clearCaches2();
			state.clearCaches3();
		}
    }

	/**
	 * The superclass attach runs first so that findView can resolve the views used below. Margins
	 * are applied before the rows, strips and master button are built, and setupPanelHolder runs
	 * last on the same view that received the first margins.
	 */
	@Override
	public void attachViewGroup(final ViewGroup group) {
		super.attachViewGroup(group);
		setupProgressBar();
		BaseScreen.applyMargins(findView(ViewIds.Lr), 0.0f, BaseCommonScreen.labelPadding, 0.0f, BaseCommonScreen.tinyMargin);
		BaseScreen.applyMargins(findView(ViewIds.Zs), 0.0f, 0.0f, 0.0f, BaseCommonScreen.strokeWidth);
		// The container with wheels gets a 3-unit top margin and the one without wheels 4 units,
		// each scaled to the screen.
		BaseScreen.applyMargins(findView(ViewIds.mm), 0.0f, BaseScreen.scaleToScreen(3.0f), 0.0f, 0.0f);
		BaseScreen.applyMargins(findView(ViewIds.km), 0.0f, BaseScreen.scaleToScreen(4.0f), 0.0f, 0.0f);
		layoutDefault(findView(ViewIds.lm));
		BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.Ik));
		setupNoteGroups();
		setupTrackStrips();
		setupMasterButton();
		setupPanelHolder(findView(ViewIds.Lr), callback);
	}

}
