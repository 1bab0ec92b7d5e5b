/*
 * Builds and drives the setup dialogs for sequencer tracks: a tabbed dialog for instrument tracks
 * (sequencer type 0), a tabbed dialog for audio tracks (type 1), a morph group dialog of parameter
 * slider rows for audio tracks, and a pitch bend range dialog. The two track dialogs share the
 * tabDialog field, so only one of them can be open at a time. In every tabbed dialog, a tab's
 * controls are bound by a bind method the first time that tab is selected, and the last chosen tab
 * is kept in static fields for the next dialog of that kind. Most buttons that open a follow-up
 * dialog first call prepareCallbacks, which gives panel, firstSection and secondSection one
 * callback that dismisses the track dialog; that dialog's dismiss listener later clears them.
 * Edits are written straight into the shared state object and the track objects, followed by calls
 * that mark them changed, push settings or ask for a redraw.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.android.common.view.CustomToggleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ui.list.TextArrayAdapter;
import app.ui.ConfirmCallback;
import app.collections.IntIntMap;
import app.display.AppSettings;
import app.display.Prefs;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.fileio.SampleFileHelper;
import app.audio.util.NumberFormats;
import listener.SeekBarListener;
import plugin.PluginFactory;
import app.sequencer.BandLayout;
import app.sequencer.ChannelView2;
import app.sequencer.EqualizerPanel;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEditor;
import app.sequencer.TrackEngine;
import app.audio.SynthAudioSource;

/**
 * Track setup dialogs for instrument and audio tracks.
 */
public class MorphGroupSetup extends BaseGameScreen {

	// Tab dialog of an instrument or audio track
	Dialog tabDialog = null;
	// Pitch bend range dialog
	Dialog pitchBendDialog = null;
	// Morph group setup dialog of an audio track
	Dialog secondDialog = null;
	// Dialog built from a given layout, showing the application's banner
	Dialog layoutDialog = null;

	// This is to restore latest tab
	static String mainTabTag;
	/**
	 * Like mainTabTag, this is static, so the last tab chosen in the audio track dialog is reused
	 * by the next such dialog, even one opened from another instance. It is written only when the
	 * dialog was opened without a forced initial tab.
	 */
	static String thirdTabTag;
	/**
	 * Same rule for the morph group dialog: it holds the last user-chosen tab and is not touched
	 * when showSecondDialogTab gets a forced tag.
	 */
	static String secondTabTag;

	/**
	 * Supplies the dialogs opened from the instrument track's more options tab (see
	 * bindSectionActionsA). It receives the shared completion callback from prepareCallbacks and
	 * is passed on attachViewGroup and release together with the base screen.
	 */
	protected ParamSelectPage firstSection = new ParamSelectPage(this);

	/**
	 * Counterpart of firstSection for the audio track's more options tab (see bindOptionPanel); it
	 * takes the same callback, layout and release calls.
	 */
	protected ParamDialogHelper secondSection = new ParamDialogHelper(this);

	public MorphGroupSetup(GprdBaseActivity activity, Integer index) {
		super(activity, index);
	}

	/**
	 * Colour of the corner mark that tells a button has a long-press action: the skin's highlight.
	 */
	protected int getMarkerColor() {
		return AppSettings.highlightColor;
	}

	/**
	 * Turns a list of picked positions into an eight-slot boolean mask, loads the current pattern
	 * (state.patternIndex) of instrument track h with it and marks the track changed. Every entry
	 * must lie in 0 to 7, since the mask has eight slots; a repeated entry just sets the same slot
	 * again. Example: positions {0, 2} give a mask that is true at slots 0 and 2 and false at the
	 * other six. A null list, which the selection dialog uses for all levels, is passed on as a
	 * null mask rather than an all-true array.
	 */
	void applyInstrumentMask(int h, int[] positions) {
		boolean[] mask;
		if (positions != null) {
			mask = new boolean[8];
			for (int i = 0; i < 8; i++) {
				mask[i] = false;
			}
			for (int i = 0; i < positions.length; i++) {
				mask[positions[i]] = true;
			}
		} else {
			mask = null;
		}
		Sequencer2 track = state.instrumentTracks[h];
		((SynthTrack)track.currentPattern).loadPattern(state.patternIndex, mask);
		track.markChanged();
	}

	/**
	 * Same steps as applyInstrumentMask, but for audio track h, whose current pattern is cast to
	 * ChannelView2. showSelectionDialogB calls it with selectedIndicesB after the user presses OK.
	 */
	void applyAudioMask(int h, int[] positions) {
		boolean[] mask;
		if (positions != null) {
			mask = new boolean[8];
			for (int i = 0; i < 8; i++) {
				mask[i] = false;
			}
			for (int i = 0; i < positions.length; i++) {
				mask[positions[i]] = true;
			}
		} else {
			mask = null;
		}
		Sequencer2 track = state.audioTracks[h];
		((ChannelView2)track.currentPattern).loadPattern(state.patternIndex, mask);
		track.markChanged();
	}

	/**
	 * Inflates layoutId, applies the frame background to its dialog_frame and, when the
	 * application returns a banner layout, inserts it at index 0 of that frame so it sits above
	 * the other children. While layoutDialog is set the method returns null and does nothing,
	 * which keeps a second copy from being built. The inflated view is returned so the caller can
	 * bind the controls in it.
	 */
	protected View showLayoutDialog(int layoutId) {
		if (layoutDialog != null) {
			return null;
		}
		LayoutInflater inflater = LayoutInflater.from(activity3);
		View linearLayout = inflater.inflate(layoutId, null);
		BaseCommonScreen.applyFrameBackground(linearLayout.findViewById(R.id.dialog_frame));

		// Put the application's banner, if there is one, at the top of the frame
		final BaseApplication app = activity3.getBaseApplication();
		RelativeLayout adLayout = app.showBannerInLayout(14);
		if (adLayout != null) {
			((ViewGroup)linearLayout.findViewById(R.id.dialog_frame)).addView(adLayout, 0);
		}

		layoutDialog = new ExtendedAlertBuilder(activity3)
				.setView(linearLayout)
				.create();
		// The dismiss listener both frees layoutDialog for the next call and hides the banner
		// added above, so the slot and the banner are released together.
		layoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				layoutDialog = null;
				app.hideBanner();
			}
		});
		return linearLayout;
	}

	/**
	 * Renders zero-based positions as a one-based, comma-separated list: {0, 2, 5} becomes
	 * "1,3,6". A null array stands for all levels and returns the all_levels string. The mask
	 * toasts and the pick radio's label both use this text, so the two always read the same way.
	 */
	String formatIndexList(int[] indices) {
		if (indices == null) {
			Resources resources = getResources();
			return resources.getString(R.string.all_levels);
		} else {
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < indices.length; i++) {
				if (i > 0) {
					s.append(',');
				}
				s.append(String.valueOf(indices[i]+1));
			}
			return s.toString();
		}
	}

	/**
	 * Opens the morph group dialog for track, asking first while the preference
	 * showMorphGrpSetupConfirm is on; it defaults to true when never stored. The same key is
	 * handed to the confirm dialog, which shows a checkbox, and showSecondDialog runs either from
	 * the confirm callback or directly when the preference is off.
	 */
	protected void confirmAndApplySetup(final Sequencer2 track) {
		Resources resources = getResources();
		Prefs.Reader prefs = Prefs.getDefaultPrefs(activity3);
		boolean confirm = prefs.getBoolean("showMorphGrpSetupConfirm", true);
		if (confirm) {
			DialogUtils.showConfirmDialogWithCheckbox(
					activity3,
					resources.getString(R.string.morph_group_settings),
					resources.getString(R.string.confirm_edit_morph_group_settings),
					"showMorphGrpSetupConfirm",
					new ConfirmCallback() {
						@Override
						public void onConfirm() {
							showSecondDialog(track);
						}
					},
					false);
		} else {
			showSecondDialog(track);
		}
	}

	/**
	 * Binds the instrument track's more options tab for row h. Each button calls prepareCallbacks
	 * before asking firstSection for its dialog, so the dialog opened there holds the callback
	 * that closes the whole track dialog when its action completes. Three extra action rows are
	 * switched to visible as their buttons are bound.
	 */
	void bindSectionActionsA(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		BaseCommonScreen.findButton(view, R.id.track_dialog_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					firstSection.createSampleParamDialog(h).show();
				}
		});
		BaseCommonScreen.findButton(view, R.id.track_list_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					firstSection.createEnvParamDialog(h).show();
				}
		});
		BaseCommonScreen.findButton(view, R.id.track_options_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					firstSection.createLfoParamDialog(h).show();
				}
		});
		BaseCommonScreen.findButton(view, R.id.track_action_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					firstSection.showCopyConfirmDialog(h);
				}
		});
		view.findViewById(R.id.track_action_row).setVisibility(View.VISIBLE);
		BaseCommonScreen.findButton(view, R.id.track_row_action_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					firstSection.showResetConfirmDialog(h);
				}
		});
		view.findViewById(R.id.track_row_action_row).setVisibility(View.VISIBLE);
		BaseCommonScreen.findButton(view, R.id.track_extra_action_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					firstSection.showClearDialog(h);
				}
		});
		view.findViewById(R.id.track_extra_action_row).setVisibility(View.VISIBLE);
	}

	/**
	 * Binds the main tab of instrument track h: mute, bypass and link toggles, the label and
	 * rename buttons, the loop toggle and four group toggles. Every control is first set from the
	 * current values in state, the track and its synth engine, and its listener writes back into
	 * those same objects. When resources is null nothing is bound and the tab stays as inflated.
	 */
	void bindGroupToggles(View view, final int h) {
		final Resources resources = getResources();
		if (resources == null) return;

		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		// k is the track row, track its current SynthTrack pattern and sd that pattern's synth
		// engine. The listeners below capture these references, so they act on the objects present
		// at bind time even if the current pattern is replaced while the tab is open.
		final Sequencer2 k = state.instrumentTracks[h];
		final SynthTrack track = (SynthTrack)k.currentPattern;
		final TrackEngine sd = track.synth;

		CustomToggleButton b0 = BaseCommonScreen.findToggle(view, R.id.mute_toggle);
		b0.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the state call the row is refreshed through refreshAll(h), so the
					// track list shows the new toggle state without waiting for another redraw.
					state.toggleSlotTrack(h, 29);
					state.refreshAll(h);
				}
		});
		b0.setChecked(k.muted);

		CustomToggleButton b1 = BaseCommonScreen.findToggle(view, R.id.bypass_toggle);
		b1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					state.setTrackVisible(h, 28);
					state.refreshAll(h);
				}
		});
		b1.setChecked(k.bypassed);

		CustomToggleButton b2 = BaseCommonScreen.findToggle(view, R.id.link_toggle);
		b2.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					state.toggleSlotMute(h, 27);
					// refreshAll4 is called only while state.boundRow is set; with no bound row
					// the toggle still updates state but nothing is refreshed.
					if (state.boundRow != null) {
						state.refreshAll4();
					}
				}
		});
		b2.setChecked(sd.running);

		CustomButton b3 = BaseCommonScreen.findButton(view, R.id.label_button);
		b3.setOnClickListener(new HumanizeTimingAltClickListener(this, sd, h, resources, k, b3));
		// The label button reads no_label while swingLevel is 0 and otherwise label_ratio_fmt
		// filled with Sequencer.ratioLabels[swingLevel]; for swingLevel 2 the format gets
		// ratioLabels[2]. The button's active look follows the same non-zero test, so a zero level
		// shows both the plain text and the inactive state.
		int lbli = sd.swingLevel;
		BaseCommonScreen.setButtonState(
				b3,
				lbli != 0,
				lbli == 0 ? resources.getString(R.string.no_label) : resources.getString(R.string.label_ratio_fmt, Sequencer.ratioLabels[lbli])
		);

		CustomButton b4 = BaseCommonScreen.findButton(view, R.id.rename_button);
		b4.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRenameDialog(h);
				}
		});

		CustomToggleButton b5 = BaseCommonScreen.findToggle(view, R.id.loop_toggle);
		b5.setOnClickListener(new PureMidiAltClickListener(this, sd, h, resources, k, b5));
		b5.setChecked(sd.muted);

		// Each group toggle gets its own pair of layered state drawables built from the same two
		// skin image pairs; the lcsel pair marks that the toggle's global flag is on. Building a
		// separate pair per toggle keeps each drawable instance on a single view.
		final Drawable muteNormal = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
		final Drawable muteSelected = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);

		// Mute group toggle: a click writes the checked state both into state.mutes[h] and into
		// track.muteFlag, marks the track changed and, when it was turned on and
		// showSmpMuteGroupConfirm is still true, shows the mute group confirmation. A long press
		// flips state.sharedFlag, which is a single flag in state rather than one per track, swaps
		// the background and asks for a redraw.
		final CustomToggleButton b6 = BaseCommonScreen.findPlainToggle(view, R.id.mute_group_toggle);
		b6.setLongClickable(true);
		b6.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CompoundButton)v).isChecked();
					boolean[] states = state.mutes;
					// The chained assignment keeps the per-track array entry and the pattern's own
					// flag equal after every click.
					states[h] = track.muteFlag = checked;
					k.markChanged();
					// The confirmation appears only when switching on; unchecking never shows it.
					// The preference defaults to true when it has never been written.
					if (Prefs.getDefaultPrefs(activity3).getBoolean("showSmpMuteGroupConfirm", true) && checked) {
						DialogUtils.showConfirmDialog(
								activity3,
								resources.getString(R.string.mute_group),
								resources.getString(R.string.confirm_mute_group),
								"showSmpMuteGroupConfirm");
					}
				}
			});
		b6.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The ^= true assignment flips the flag and yields its new value, which then
					// picks the background: the selected drawable when on, the normal one when
					// off.
					boolean on = state.sharedFlag ^= true;
					state.markRedraw();
					Drawable what = on ? muteSelected : muteNormal;
					b6.setBackground(what);
					b6.refreshTextSize();
					// Returning true consumes the long press, so Android does not also deliver a
					// click that would change the checked state and the mutes array.
					return true;
				}
		});
		// Background, text size and checked state are set from the current flags, so a reopened
		// tab shows what earlier presses left.
		b6.setBackground(state.sharedFlag ? muteSelected : muteNormal);
		b6.refreshTextSize();
		b6.setChecked(state.mutes[h]);

		final Drawable soloNormal = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
		final Drawable soloSelected = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);

		// The solo, arm and monitor group toggles repeat the mute group pattern with their own
		// state arrays (solos, arms, monitors), pattern flags (soloFlag, lockFlag, recordFlag) and
		// global flags (lockedFlag, loopFlag, monitorFlag). All four toggles use the same
		// confirmation preference key and the same mute group texts.
		final CustomToggleButton b7 = BaseCommonScreen.findPlainToggle(view, R.id.solo_group_toggle);
		b7.setLongClickable(true);
		b7.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CompoundButton)v).isChecked();
					boolean[] states = state.solos;
					states[h] = track.soloFlag = checked;
					k.markChanged();
					if (Prefs.getDefaultPrefs(activity3).getBoolean("showSmpMuteGroupConfirm", true) && checked) {
						DialogUtils.showConfirmDialog(
								activity3,
								resources.getString(R.string.mute_group),
								resources.getString(R.string.confirm_mute_group),
								"showSmpMuteGroupConfirm");
					}
				}
			});
		b7.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean on = state.lockedFlag ^= true;
					state.markRedraw();
					Drawable what = on ? soloSelected : soloNormal;
					b7.setBackground(what);
					b7.refreshTextSize();
					return true;
				}
		});
		b7.setBackground(state.lockedFlag ? soloSelected : soloNormal);
		b7.refreshTextSize();
		b7.setChecked(state.solos[h]);

		final Drawable armNormal = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
		final Drawable armSelected = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);

		final CustomToggleButton b8 = BaseCommonScreen.findPlainToggle(view, R.id.arm_group_toggle);
		b8.setLongClickable(true);
		b8.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean checked = ((CompoundButton)v).isChecked();
						boolean[] states = state.arms;
						// Here the arms array is paired with track.lockFlag, and the long press
						// below flips state.loopFlag; the names of the pairs differ from the
						// toggle's id.
						states[h] = track.lockFlag = checked;
						k.markChanged();
						if (Prefs.getDefaultPrefs(activity3).getBoolean("showSmpMuteGroupConfirm", true) && checked) {
							DialogUtils.showConfirmDialog(
									activity3,
									resources.getString(R.string.mute_group),
									resources.getString(R.string.confirm_mute_group),
									"showSmpMuteGroupConfirm");
						}
					}
		});
		b8.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean on = state.loopFlag ^= true;
					state.markRedraw();
					Drawable what = on ? armSelected : armNormal;
					b8.setBackground(what);
					b8.refreshTextSize();
					return true;
				}
		});
		b8.setBackground(state.loopFlag ? armSelected : armNormal);
		b8.refreshTextSize();
		b8.setChecked(state.arms[h]);

		final Drawable monitorNormal = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
		final Drawable monitorSelected = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);

		final CustomToggleButton b9 = BaseCommonScreen.findPlainToggle(view, R.id.monitor_group_toggle);
		b9.setLongClickable(true);
		b9.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CompoundButton)v).isChecked();
					boolean[] states = state.monitors;
					// The monitors array is paired with track.recordFlag, and the long press flips
					// state.monitorFlag.
					states[h] = track.recordFlag = checked;
					k.markChanged();
					if (Prefs.getDefaultPrefs(activity3).getBoolean("showSmpMuteGroupConfirm", true) && checked) {
						DialogUtils.showConfirmDialog(
								activity3,
								resources.getString(R.string.mute_group),
								resources.getString(R.string.confirm_mute_group),
								"showSmpMuteGroupConfirm");
					}
				}
		});
		b9.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean on = state.monitorFlag ^= true;
					state.markRedraw();
					Drawable what = on ? monitorSelected : monitorNormal;
					b9.setBackground(what);
					b9.refreshTextSize();
					return true;
				}
		});
		b9.setBackground(state.monitorFlag ? monitorSelected : monitorNormal);
		b9.refreshTextSize();
		b9.setChecked(state.monitors[h]);
	}

	/**
	 * Binds the copy button of instrument track h's rems tab. The copy dialog receives the
	 * selected index, sequencer type and current pattern of k, read at click time, so a pattern
	 * change while the tab is open is seen. Without a panel the click only installs the callbacks.
	 */
	void bindResetButton(View view, final int h) {
		Resources resources = getResources();

		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		final Sequencer2 k = state.instrumentTracks[h];

		CustomButton t1 = BaseCommonScreen.findButton(view, R.id.copy_button);
		t1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.bankEditor.showCopyDialog(k.selectedIndex, k.sequencerType, k.getCurrentPattern(), 3);
					}
				}
		});
		t1.setText(resources.getString(R.string.copy_group_action));
	}

	/**
	 * Binds the instrument track's clear tab: three option rows are hidden, leaving the position
	 * mask button, which opens showSelectionDialog for row h.
	 */
	void bindSelectionPanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		view.findViewById(R.id.pattern_option_row).setVisibility(View.GONE);
		view.findViewById(R.id.track_option_row).setVisibility(View.GONE);
		view.findViewById(R.id.extra_option_row).setVisibility(View.GONE);

		CustomButton s3t1 = BaseCommonScreen.findButton(view, R.id.position_mask_button);
		s3t1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSelectionDialog(h);
				}
		});
	}

	/**
	 * The editor open button is enabled only while idle and when the track's sample is not a
	 * built-in one. The default button needs only the idle state. Disabled buttons still get
	 * their listeners.
	 */
	void bindSendPanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));
		// The engine is captured once at bind time; the editor button later opens the control
		// dialog on this engine's track.
		final TrackEngine sd = ((SynthTrack)state.instrumentTracks[h].currentPattern).synth;

		// The built-in check runs once at bind time, so the editor button's enabled state reflects
		// the track path as it was when the tab was first shown.
		boolean plugin = PluginFactory.isBuiltIn(sd.track.path);
		(isIdleState() && !plugin ? BaseCommonScreen.findButton(view, R.id.editor_open_button) : BaseCommonScreen.findDisabledButton(view, R.id.editor_open_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareCallbacks();
				// Both buttons run the same sequence: pause when handleBackPressed returns true,
				// then open control dialog 1 for row h. The editor button passes sd.track, the
				// default button passes null.
				if (handleBackPressed()) pause();
				if (panel != null) {
					panel.createControlDialog(1, h, sd.track);
				}
			}
		});

		(isIdleState() ? BaseCommonScreen.findButton(view, R.id.editor_default_button) : BaseCommonScreen.findDisabledButton(view, R.id.editor_default_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareCallbacks();
				if (handleBackPressed()) pause();
				if (panel != null) {
					panel.createControlDialog(1, h, null);
				}
			}
		});
	}

	/**
	 * Binds the instrument track's shifts and dups tab. The shift button calls
	 * panel.onValueChanged(h); the duplicate button calls panel.onPartChanged with h first and -1
	 * second, whereas bindPositionPanel for audio tracks passes -1 first and h second, so the
	 * argument position is what differs between the two track kinds.
	 */
	void bindPositionButtons(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		CustomButton t0 = BaseCommonScreen.findButton(view, R.id.shift_tool_button);
		t0.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.onValueChanged(h);
					}
				}
		});

		CustomButton t1 = BaseCommonScreen.findButton(view, R.id.duplicate_tool_button);
		t1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.onPartChanged(h, -1);
					}
				}
		});
	}

	/**
	 * Binds the instrument track's swap tab: a button for panel.showDrumPatternDialogShort, a
	 * target button whose click and long press call confirmDrumPatternOperation with false and
	 * true, a button for panel.showDrumSoundDialog and a default editor button that is enabled
	 * only while idle.
	 */
	void bindChannelPanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		CustomButton t4 = BaseCommonScreen.findButton(view, R.id.swap_button);
		t4.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.showDrumPatternDialogShort(h);
					}
				}
		});

		// findButtonWithLongClick is given true, and both a click and a long-click listener are
		// attached, so the one button carries two actions.
		View w0b = BaseCommonScreen.findButtonWithLongClick(view, R.id.swap_target_button, true);
		w0b.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.confirmDrumPatternOperation(h, false);
					}
				}
		});
		w0b.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.confirmDrumPatternOperation(h, true);
					}
					// Returning true consumes the long press, so the click listener above does not
					// run as well and only the true variant is requested.
					return true;
				}
		});

		CustomButton bc2 = BaseCommonScreen.findButton(view, R.id.exchange_button);
		bc2.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.showDrumSoundDialog(h);
					}
				}
		});

		(isIdleState() ? BaseCommonScreen.findButton(view, R.id.swap_editor_default_button) : BaseCommonScreen.findDisabledButton(view, R.id.swap_editor_default_button)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					// Same pause-then-open sequence as the default button in bindSendPanel, with a
					// null track so the control dialog starts from defaults for row h.
					if (handleBackPressed()) pause();
					if (panel != null) {
						panel.createControlDialog(1, h, null);
					}
				}
		});
	}

	/**
	 * Binds the audio track's shifts and dups tab; only the duplicate button is bound here, with
	 * the row index in the second argument of onPartChanged.
	 */
	void bindPositionPanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		CustomButton t1 = BaseCommonScreen.findButton(view, R.id.duplicate_tool_button);
		t1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.onPartChanged(-1, h);
					}
				}
		});
	}

	/**
	 * Used for the audio track dialog's extra tab; its one button installs the callbacks and calls
	 * panel.loadSlot with the row.
	 */
	void bindMutePanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		CustomButton lsamplebt = BaseCommonScreen.findButton(view, R.id.extra_tool_button);
		lsamplebt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.loadSlot(h);
					}
				}
		});
	}

	/**
	 * Opens the sample file dialog for track t and slot s through panel; when it confirms, the
	 * instrument track dialog reopens straight on its swap tab. The tag is the swap_instrument
	 * string, the same one the tab is added under, and because it is a forced tag, tab changes in
	 * that dialog are not saved in mainTabTag. If a track dialog is still open when the callback
	 * runs, showMainDialogTab returns without doing anything. Nothing happens at all when panel is
	 * null.
	 */
	protected void requestFirstSwap(final int t, int s) {
		if (panel != null) {
			panel.showSampleFileDialog(t, s, new ConfirmCallback() {
				@Override
				public void onConfirm() {
					showMainDialogTab(state.instrumentTracks[t], getResources().getString(R.string.swap_instrument));
				}
			});
		}
	}

	/**
	 * Audio counterpart of requestFirstSwap: panel's MIDI file dialog for track t and slot s, then
	 * showThirdDialogTab on the swap tab of audio track t, with the same early return when a track
	 * dialog is still open.
	 */
	protected void requestSecondSwap(final int t, int s) {
		if (panel != null) {
			panel.showMidiFileDialog(t, s, new ConfirmCallback() {
				@Override
				public void onConfirm() {
					showThirdDialogTab(state.audioTracks[t], getResources().getString(R.string.swap_instrument));
				}
			});
		}
	}

	/**
	 * Gives panel, firstSection and secondSection one shared callback that dismisses the track
	 * dialog. Buttons call this right before opening a follow-up dialog, so finishing the
	 * follow-up closes the whole tab dialog too. The track dialog's dismiss listener then calls
	 * clearCallbacks, so the callback does not outlive the dialog. Calling this again simply
	 * replaces the callback in all three places; any of them that is null is skipped.
	 */
	protected void prepareCallbacks() {
		ConfirmCallback callb = new ConfirmCallback() {
			@Override
			public void onConfirm() {
				dismissTabDialog();
			}
		};

		if (panel != null) {
			panel.setCompletionCallback(callb);
		}
		if (firstSection != null) {
			firstSection.setPendingCallback(callb);
		}
		if (secondSection != null) {
			secondSection.setCallback(callb);
		}
	}

	/**
	 * Reverses prepareCallbacks by setting all three callbacks to null. The instrument and audio
	 * track dialogs call it from their dismiss listeners; the morph group dialog does not.
	 */
	protected void clearCallbacks() {
		if (panel != null) {
			panel.setCompletionCallback(null);
		}
		if (firstSection != null) {
			firstSection.setPendingCallback(null);
		}
		if (secondSection != null) {
			secondSection.setCallback(null);
		}
	}

	/**
	 * Passes the layout to both sections after the base class has taken it, so all three share the
	 * same view group.
	 */
	@Override
	public void attachViewGroup(ViewGroup layout) {
		super.attachViewGroup(layout);
		if (firstSection != null) {
			firstSection.attachViewGroup(layout);
		}
		if (secondSection != null) {
			secondSection.attachViewGroup(layout);
		}
	}

	/**
	 * Renames the synth engine of instrument track h. The field starts with the custom name k.name
	 * and shows k.getName() as its hint; the clear button only empties the field. OK stores the
	 * text, notifies state.onParamChanged(h) and closes the track dialog; cancel leaves the name
	 * unchanged.
	 */
	void showRenameDialog(final int h) {
		Resources resources = getResources();

		final TrackEngine k = ((SynthTrack)state.instrumentTracks[h].currentPattern).synth;
		LayoutInflater inflater = LayoutInflater.from(activity3);
		View linearLayout = inflater.inflate(R.layout.rename_dialog, null);

		final EditText input = (EditText) linearLayout.findViewById(R.id.name_input);
		String dflt = k.getName();
		input.setHint(dflt);
		input.setText(k.name);

		String slotName = BaseCommonScreen.getCaption(h);
		TextView caption = (TextView) linearLayout.findViewById(R.id.name_caption);
		// The caption is built from the track's caption and the hint name; slotName is then
		// extended with the prompt text to form the dialog title.
		caption.setText(resources.getString(R.string.rename_label, slotName, dflt));

		Button clearBt = (Button) linearLayout.findViewById(R.id.name_clear_button);
		clearBt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					input.setText(null);
				}
		});

		slotName += ": " + resources.getString(R.string.enter_name_cap);
		new ExtendedAlertBuilder(activity3)
				.setTitle(slotName)
				.setView(linearLayout)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						// An empty field clears the custom name by storing null rather than an
						// empty string.
						if (value != null && value.length() > 0) {
							k.name = value;
						} else {
							k.name = null;
						}
						state.onParamChanged(h);
						// The track dialog is closed after the rename so the tab contents, bound
						// with the old name, are not shown again.
						dismissTabDialog();
					}
				}
			)
				.setNegativeButton(resources.getString(R.string.cancel), DialogUtils.okListener)
				.show();
	}

	/**
	 * Same rename flow for the panel of audio track h: the caption comes from getLabelText and the
	 * change is reported through state.onAudioParamChanged(h).
	 */
	void showRenameDialogB(final int h) {
		Resources resources = getResources();

		final EqualizerPanel l = ((ChannelView2)state.audioTracks[h].currentPattern).panel;
		LayoutInflater inflater = LayoutInflater.from(activity3);
		View linearLayout = inflater.inflate(R.layout.rename_dialog, null);

		final EditText input = (EditText) linearLayout.findViewById(R.id.name_input);
		String dflt = l.getName();
		input.setHint(dflt);
		input.setText(l.name);

		String slotName = BaseCommonScreen.getLabelText(h);
		TextView caption = (TextView) linearLayout.findViewById(R.id.name_caption);
		caption.setText(resources.getString(R.string.rename_label, slotName, dflt));

		Button clearBt = (Button) linearLayout.findViewById(R.id.name_clear_button);
		clearBt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					input.setText(null);
				}
		});

		slotName += ": " + resources.getString(R.string.enter_name_cap);
		new ExtendedAlertBuilder(activity3)
				.setTitle(slotName)
				.setView(linearLayout)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						if (value != null && value.length() > 0) {
							l.name = value;
						} else {
							l.name = null;
						}
						state.onAudioParamChanged(h);
						dismissTabDialog();
					}
				}
			)
				.setNegativeButton(resources.getString(R.string.cancel), DialogUtils.okListener)
				.show();
	}

	/**
	 * Positions committed in the instrument picker, zero-based; null means all levels. Cleared
	 * each time showSelectionDialog opens and read by its OK handler.
	 */
	int[] selectedIndices;

	/**
	 * Working list while the instrument picker is open; rebuilt on every item click and set back
	 * to null when the picker's OK is pressed.
	 */
	ArrayList<Integer> pendingIndices;

	/**
	 * Asks whether the mask covers all positions or a picked set, for instrument track h. The all
	 * radio clears selectedIndices and resets the pick radio's text; the pick radio opens
	 * showIndexPicker, which fills selectedIndices. On OK the track dialog closes first, then
	 * applyInstrumentMask loads the current pattern with the mask and a toast reports the
	 * one-based pattern number and formatIndexList's text; pattern index 0 with picks {1, 3} gives
	 * "1" and "2,4".
	 */
	void showSelectionDialog(final int h) {
		final Resources resources = getResources();

		// Resetting here means a new dialog never carries over picks from an earlier one.
		selectedIndices = null;
		LayoutInflater inflater = LayoutInflater.from(activity3);
		View linearLayout = inflater.inflate(R.layout.position_mask_dialog, null);

		String secondTitle = resources.getString(R.string.select_levels);
		String slotName = BaseCommonScreen.getCaption(h) + ": " + secondTitle;
		final RadioButton rAll = (RadioButton) linearLayout.findViewById(R.id.select_all_radio);
		final RadioButton rPick = (RadioButton) linearLayout.findViewById(R.id.select_picked_radio);
		rAll.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndices = null;
					rPick.setText(resources.getString(R.string.selected));
				}
		});
		rPick.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showIndexPicker(h, rAll, rPick);
				}
		});

		new ExtendedAlertBuilder(activity3)
				.setTitle(slotName)
				.setView(linearLayout)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissTabDialog();
						applyInstrumentMask(h, selectedIndices);
						Toast.makeText(activity3, resources.getString(R.string.maskocc_applied_fmt, String.valueOf(state.patternIndex+1), formatIndexList(selectedIndices)), Toast.LENGTH_LONG).show();
					}
				}
			)
				.setNegativeButton(resources.getString(R.string.cancel), DialogUtils.okListener)
				.show();
	}

	/**
	 * Audio counterpart of showSelectionDialog, working on selectedIndicesB, showIndexPickerB and
	 * applyAudioMask. The instrument and audio paths use separate fields, so their picks never
	 * mix.
	 */
	void showSelectionDialogB(final int h) {
		final Resources resources = getResources();

		selectedIndicesB = null;
		LayoutInflater inflater = LayoutInflater.from(activity3);
		View linearLayout = inflater.inflate(R.layout.position_mask_dialog, null);

		String secondTitle = resources.getString(R.string.select_levels);
		String slotName = BaseCommonScreen.getLabelText(h) + ": " + secondTitle;
		final RadioButton rAll = (RadioButton) linearLayout.findViewById(R.id.select_all_radio);
		final RadioButton rPick = (RadioButton) linearLayout.findViewById(R.id.select_picked_radio);
		rAll.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndicesB = null;
					rPick.setText(resources.getString(R.string.selected));
				}
		});
		rPick.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showIndexPickerB(h, rAll, rPick);
				}
		});

		new ExtendedAlertBuilder(activity3)
				.setTitle(slotName)
				.setView(linearLayout)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissTabDialog();
						applyAudioMask(h, selectedIndicesB);
						Toast.makeText(activity3, resources.getString(R.string.maskocc_applied_fmt, String.valueOf(state.patternIndex+1), formatIndexList(selectedIndicesB)), Toast.LENGTH_LONG).show();
					}
				}
			)
				.setNegativeButton(resources.getString(R.string.cancel), DialogUtils.okListener)
				.show();
	}

	/**
	 * Shows a multiple-choice list with one "Position n" row for each of the scale positions of
	 * instrument track h's current pattern, pre-checked from selectedIndices. On OK a non-empty
	 * choice becomes selectedIndices and is appended to the pick radio's text in parentheses;
	 * picks 0 and 2 add " (1,3)". An empty choice falls back to all levels and shows a warning.
	 * rAll and rPick are the radios of the calling showSelectionDialog.
	 */
	void showIndexPicker(final int h, final RadioButton rAll, final RadioButton rPick) {
		pendingIndices = new ArrayList<Integer>();

		// The pattern is cast to SynthTrack and held as BandLayout, which supplies scale, the
		// number of rows in the list.
		BandLayout p = (SynthTrack) state.instrumentTracks[h].currentPattern;
		final Resources resources = getResources();

		int len = p.scale;
		final String[] rhythmNames = new String[len];
		// Row labels are one-based: index 0 shows "Position 1".
		for (int i = 0; i < len; i++) {
			rhythmNames[i] = "Position " + (i + 1);
		}

		final ListView pl = new ListView(activity3);
		pl.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		pl.setItemsCanFocus(false);
		pl.setFastScrollEnabled(false);
		pl.setCacheColorHint(0);
		pl.setAdapter(new TextArrayAdapter(activity3,
				R.layout.position_list_item, R.id.list_item_text,
				rhythmNames));
		pl.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each click rebuilds the pending list from every checked row in ascending
					// order, so click order does not matter and unchecking a row drops its entry.
					pendingIndices.clear();

					SparseBooleanArray pos = pl.getCheckedItemPositions();
					for (int i = 0; i < rhythmNames.length; i++) {
						if (pos.get(i)) {
							pendingIndices.add(i);
						}
					}
				}
		});

		// Earlier commits are checked in the list and copied into the pending list, so pressing OK
		// without touching the list keeps them.
		if (selectedIndices != null) {
			for (int i = 0; i < selectedIndices.length; i++) {
				int p0 = selectedIndices[i];
				pl.setItemChecked(p0, true);
				pendingIndices.add(p0);
			}
		}

		String slotName = BaseCommonScreen.getCaption(h);
		String secondTitle = resources.getString(R.string.select_positions);
		slotName += ": " + secondTitle;
		new ExtendedAlertBuilder(activity3)
				.setTitle(slotName)
				.setView(pl)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is taken and the field set to null; the next picker creates a
						// fresh list.
						ArrayList<Integer> picked = pendingIndices;
						pendingIndices = null;
						// An empty choice means nothing was picked, so the radios return to all,
						// the pick label loses its list and a warning toast explains why.
						if (picked.isEmpty()) {
							selectedIndices = null;
							rAll.setChecked(true);
							rPick.setChecked(false);
							rPick.setText(resources.getString(R.string.selected));
							Toast.makeText(activity3, resources.getString(R.string.select_levels_warn), Toast.LENGTH_LONG).show();
						} else {
							int[] vals = new int[picked.size()];
							for (int i = 0; i < picked.size(); i++) {
								vals[i] = picked.get(i).intValue();
							}
							selectedIndices = vals;
							rPick.setText(resources.getString(R.string.selected) + " (" + formatIndexList(vals) + ")");
						}
					}
				}
			)
				.setNegativeButton(resources.getString(R.string.cancel), DialogUtils.okListener)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// When the picker is cancelled with nothing committed, the radios
							// return to all so the pick radio is not left checked with no picks
							// behind it.
							if (selectedIndices == null) {
								rAll.setChecked(true);
								rPick.setChecked(false);
								rPick.setText(resources.getString(R.string.selected));
							}
						}
					}
			)
			.show();
	}

	/**
	 * Audio counterpart of selectedIndices, used by showSelectionDialogB and showIndexPickerB;
	 * null means all levels.
	 */
	int[] selectedIndicesB;

	/**
	 * Audio counterpart of pendingIndices, alive only while the audio picker is open.
	 */
	ArrayList<Integer> pendingIndicesB;

	/**
	 * Same as showIndexPicker but for audio track h's ChannelView2 pattern and the B fields; the
	 * title uses getLabelText instead of getCaption.
	 */
	void showIndexPickerB(final int h, final RadioButton rAll, final RadioButton rPick) {
		pendingIndicesB = new ArrayList<Integer>();

		BandLayout p = (ChannelView2) state.audioTracks[h].currentPattern;
		final Resources resources = getResources();

		int len = p.scale;
		final String[] rhythmNames = new String[len];
		for (int i = 0; i < len; i++) {
			rhythmNames[i] = "Position " + (i + 1);
		}

		final ListView pl = new ListView(activity3);
		pl.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		pl.setItemsCanFocus(false);
		pl.setFastScrollEnabled(false);
		pl.setCacheColorHint(0);
		pl.setAdapter(new TextArrayAdapter(activity3,
				R.layout.position_list_item, R.id.list_item_text,
				rhythmNames));
		pl.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					pendingIndicesB.clear();

					SparseBooleanArray pos = pl.getCheckedItemPositions();
					for (int i = 0; i < rhythmNames.length; i++) {
						if (pos.get(i)) {
							pendingIndicesB.add(i);
						}
					}
				}
		});

		if (selectedIndicesB != null) {
			for (int i = 0; i < selectedIndicesB.length; i++) {
				int p0 = selectedIndicesB[i];
				pl.setItemChecked(p0, true);
				pendingIndicesB.add(p0);
			}
		}

		String slotName = BaseCommonScreen.getLabelText(h);
		String secondTitle = resources.getString(R.string.select_positions);
		slotName += ": " + secondTitle;
		new ExtendedAlertBuilder(activity3)
				.setTitle(slotName)
				.setView(pl)
				.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Integer> picked = pendingIndicesB;
						pendingIndicesB = null;
						if (picked.isEmpty()) {
							selectedIndicesB = null;
							rAll.setChecked(true);
							rPick.setChecked(false);
							rPick.setText(resources.getString(R.string.selected));
							Toast.makeText(activity3, resources.getString(R.string.select_levels_warn), Toast.LENGTH_LONG).show();
						} else {
							int[] vals = new int[picked.size()];
							for (int i = 0; i < picked.size(); i++) {
								vals[i] = picked.get(i).intValue();
							}
							selectedIndicesB = vals;
							rPick.setText(resources.getString(R.string.selected) + " (" + formatIndexList(vals) + ")");
						}
					}
				}
			)
				.setNegativeButton(resources.getString(R.string.cancel), DialogUtils.okListener)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (selectedIndicesB == null) {
								rAll.setChecked(true);
								rPick.setChecked(false);
								rPick.setText(resources.getString(R.string.selected));
							}
						}
					}
			)
			.show();
	}

	/**
	 * Opens the instrument track dialog with no forced tab, so it starts on the saved mainTabTag
	 * or the first tab.
	 */
	protected void showMainDialog(Sequencer2 track) {
		showMainDialogTab(track, null);
	}

	/**
	 * Builds the seven-tab dialog for an instrument track (sequencer type 0); a null track,
	 * another type, missing resources or an already open tabDialog make it return with nothing
	 * shown. Tabs are added only in onShow, and their contents are bound on first selection.
	 * initialTabTag, when given, picks the opening tab and keeps later tab changes from being
	 * saved; otherwise the saved mainTabTag opens, or the first tab when none is saved.
	 */
	protected void showMainDialogTab(Sequencer2 track, final String initialTabTag) {
		if (tabDialog != null) {
			return;
		}
		Resources resources = getResources();
		if (resources == null) {
			return;
		}

		if (track != null && track.sequencerType == 0) {
			// row is captured once; every tab's bind method works on this index, not on whatever
			// track is selected later.
			final int row = track.selectedIndex;

			final String morphName = resources.getString(R.string.sel_instrument_mode);
			final String swapName = resources.getString(R.string.swap_instrument);
			final String copyName = resources.getString(R.string.copy_instrument);
			final String clearName = resources.getString(R.string.clear_instrument);
			final String remName = resources.getString(R.string.set_rems);
			final String shiftsDups = resources.getString(R.string.set_shifts_dups);
			final String moreName = resources.getString(R.string.more_options);

			View linearLayout = LayoutInflater.from(activity3).inflate(R.layout.instrument_track_dialog, null);

			final View morphT = linearLayout.findViewById(R.id.tab_main);
			final View swapT = linearLayout.findViewById(R.id.tab_swap);
			final View copyT = linearLayout.findViewById(R.id.tab_copy);
			final View clearT = linearLayout.findViewById(R.id.tab_clear);
			final View remT = linearLayout.findViewById(R.id.tab_rems);
			final View timeT = linearLayout.findViewById(R.id.tab_shifts_dups);
			final View moreT = linearLayout.findViewById(R.id.tab_more_options);

			final CustomTabHost tabHost = (CustomTabHost)linearLayout.findViewById(android.R.id.tabhost);

			// The listener holds per-dialog state: whether the first selection has happened and
			// which tabs have already been bound.
			CustomTabHost.TabChangeListener onTabSelectedListener = new CustomTabHost.TabChangeListener() {
				private boolean firstFired = false;
				private Set<String> seen = new HashSet<String>();

				@Override
				public void onTabSelected(String selectedTab) {
					// The first selection comes from onShow choosing the opening tab, so it is not
					// saved. Later switches are saved in mainTabTag only when no tab was forced.
					// Example: opened with a null tag, the user moves to the copy tab; the next
					// dialog then opens on the copy tab.
					if (firstFired) {
						if (initialTabTag == null) {
							mainTabTag = selectedTab;
						}
					} else {
						firstFired = true;
					}
					// Each tab's content is bound the first time it is shown
					if (!seen.contains(selectedTab)) {
						seen.add(selectedTab);
						// Tabs are matched by their localised name strings, the same strings
						// passed as the second argument when the tabs are added, so both places
						// must use the same values.
						if (morphName.equals(selectedTab)) {
							bindGroupToggles(morphT, row);
						} else if (swapName.equals(selectedTab)) {
							bindChannelPanel(swapT, row);
						} else if (copyName.equals(selectedTab)) {
							bindSendPanel(copyT, row);
						} else if (clearName.equals(selectedTab)) {
							bindSelectionPanel(clearT, row);
						} else if (remName.equals(selectedTab)) {
							bindResetButton(remT, row);
						} else if (shiftsDups.equals(selectedTab)) {
							bindPositionButtons(timeT, row);
						} else if (moreName.equals(selectedTab)) {
							bindSectionActionsA(moreT, row);
						}
					}
				}
			};
			// The listener is set before the dialog is shown, so the selection made in onShow
			// already reaches it and binds the opening tab.
			tabHost.setOnTabChangedAdapter(onTabSelectedListener);

			Dialog dialog = new ExtendedAlertBuilder(activity3)
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface di) {
						tabHost.initTabs();
						// The first tab is shown with the track caption while it keeps morphName
						// as the string the listener and the saved tag compare against.
						tabHost.addContentTab(R.id.tab_main, morphName, BaseCommonScreen.getCaption(row));
						tabHost.addContentTab(R.id.tab_swap, swapName, swapName);
						tabHost.addContentTab(R.id.tab_copy, copyName, copyName);
						tabHost.addContentTab(R.id.tab_clear, clearName, clearName);
						tabHost.addContentTab(R.id.tab_rems, remName, remName);
						tabHost.addContentTab(R.id.tab_shifts_dups, shiftsDups, shiftsDups);
						tabHost.addContentTab(R.id.tab_more_options, moreName, moreName);

						// A forced tag wins; otherwise the saved tag is used, and with nothing
						// saved yet, tab index 0 opens.
						if (initialTabTag != null) {
							tabHost.setCurrentTabHostTabByTag(initialTabTag);
						} else {
							if (mainTabTag == null) {
								tabHost.setCurrentTabHostTab(0);
							} else {
								tabHost.setCurrentTabHostTabByTag(mainTabTag);
							}
						}
					}
				}
			).setView(linearLayout)
			.create();

			// tabDialog is set before show, so any further open request returns early; on dismiss
			// the callbacks are cleared first and then the field.
			tabDialog = dialog;
			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							clearCallbacks();
							tabDialog = null;
						}
					});
			dialog.show();
		}
	}

	/**
	 * Opens the morph group dialog with no forced tab.
	 */
	void showSecondDialog(Sequencer2 track) {
		showSecondDialogTab(track, null);
	}

	/**
	 * Builds the seven-tab morph group dialog for an audio track (sequencer type 1), whose tabs
	 * hold the parameter slider rows of the track's panel. It uses its own secondDialog field and
	 * secondTabTag, so it can be open together with a track dialog, and its dismiss listener
	 * clears only secondDialog and leaves the callbacks in place. Tab selection, lazy binding and
	 * the choice of the opening tab follow showMainDialogTab.
	 */
	void showSecondDialogTab(Sequencer2 track, final String initialTabTag) {
		if (secondDialog != null) {
			return;
		}
		Resources resources = getResources();
		if (resources == null) {
			return;
		}

		if (track != null && track.sequencerType == 1) {
			final int row = track.selectedIndex;

			final String groupName = resources.getString(R.string.channel_controls);
			final String setGroup = resources.getString(R.string.sel_channel_mode);
			final String sliderName = resources.getString(R.string.sliders_controllers);
			final String evelpName = resources.getString(R.string.envelope_controllers);
			final String astName = resources.getString(R.string.auto_pannings);
			final String filtName = resources.getString(R.string.filter_controllers);
			final String velName = resources.getString(R.string.velocity_controllers);

			View linearLayout2 = LayoutInflater.from(activity3).inflate(R.layout.morph_group_dialog, null);

			final View group = linearLayout2.findViewById(R.id.tab_channel);
			final View levels = linearLayout2.findViewById(R.id.tab_channel_mode);
			final View sliders = linearLayout2.findViewById(R.id.tab_sliders);
			final View evelp = linearLayout2.findViewById(R.id.tab_envelope);
			final View ast = linearLayout2.findViewById(R.id.tab_auto_panning);
			final View filt = linearLayout2.findViewById(R.id.tab_filter);
			final View vel = linearLayout2.findViewById(R.id.tab_velocity);
			final CustomTabHost tabHost = (CustomTabHost)linearLayout2.findViewById(android.R.id.tabhost);

			CustomTabHost.TabChangeListener onTabSelectedListener = new CustomTabHost.TabChangeListener() {
				private boolean firstFired = false;
				private Set<String> seen = new HashSet<String>();

				@Override
				public void onTabSelected(String selectedTab) {
					if (firstFired) {
						if (initialTabTag == null) {
							secondTabTag = selectedTab;
						}
					} else {
						firstFired = true;
					}
					// Each tab's content is bound the first time it is shown
					if (!seen.contains(selectedTab)) {
						seen.add(selectedTab);
						// Each tab string maps to one bindSliderRows method; the method letters do
						// not follow the tab order.
						if (groupName.equals(selectedTab)) {
							bindSliderRowsD(group, row);
						} else if (setGroup.equals(selectedTab)) {
							bindSliderRowsE(levels, row);
						} else if (sliderName.equals(selectedTab)) {
							bindSliderRowsF(sliders, row);
						} else if (evelpName.equals(selectedTab)) {
							bindSliderRowsB(evelp, row);
						} else if (astName.equals(selectedTab)) {
							bindSliderRowsC(ast, row);
						} else if (filtName.equals(selectedTab)) {
							bindSliderRowsG(filt, row);
						} else if (velName.equals(selectedTab)) {
							bindSliderRowsA(vel, row);
						}
					}
				}
			};
			tabHost.setOnTabChangedAdapter(onTabSelectedListener);

			Dialog dialog = new ExtendedAlertBuilder(activity3)
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface di) {
						tabHost.initTabs();
						tabHost.addContentTab(R.id.tab_channel, groupName, groupName);
						tabHost.addContentTab(R.id.tab_channel_mode, setGroup, setGroup);
						tabHost.addContentTab(R.id.tab_sliders, sliderName, sliderName);
						tabHost.addContentTab(R.id.tab_envelope, evelpName, evelpName);
						tabHost.addContentTab(R.id.tab_auto_panning, astName, astName);
						tabHost.addContentTab(R.id.tab_filter, filtName, filtName);
						tabHost.addContentTab(R.id.tab_velocity, velName, velName);

						if (initialTabTag != null) {
							tabHost.setCurrentTabHostTabByTag(initialTabTag);
						} else {
							if (secondTabTag == null) {
								tabHost.setCurrentTabHostTab(0);
							} else {
								tabHost.setCurrentTabHostTabByTag(secondTabTag);
							}
						}
					}
				}
			).setView(linearLayout2)
			.create();

			secondDialog = dialog;
			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							secondDialog = null;
						}
					});
			dialog.show();
		}
	}

	/**
	 * Opens the audio track dialog with no forced tab.
	 */
	protected void showThirdDialog(Sequencer2 track) {
		showThirdDialogTab(track, null);
	}

	/**
	 * Builds the eight-tab dialog for an audio track (sequencer type 1). It shares tabDialog with
	 * the instrument dialog, so neither opens while the other is up, and it saves the last
	 * user-chosen tab in thirdTabTag. Opening, lazy binding, tab choice and the dismiss steps
	 * otherwise work as in showMainDialogTab.
	 */
	protected void showThirdDialogTab(Sequencer2 track, final String initialTabTag) {
		if (tabDialog != null) {
			return;
		}
		Resources resources = getResources();
		if (resources == null) {
			return;
		}

		if (track != null && track.sequencerType == 1) {
			final int row = track.selectedIndex;

			final String mainName = resources.getString(R.string.sel_instrument_mode);
			final String swapName = resources.getString(R.string.swap_instrument);
			final String sampleName = resources.getString(R.string.sample_settings);
			final String clearName = resources.getString(R.string.clear_instrument);
			final String remName = resources.getString(R.string.set_rems);
			final String extraName = resources.getString(R.string.extra_settings);
			final String shiftsDups = resources.getString(R.string.set_shifts_dups);
			final String moreName = resources.getString(R.string.more_options);

			View linearLayout = LayoutInflater.from(activity3).inflate(R.layout.audio_track_dialog, null);

			final View mainT = linearLayout.findViewById(R.id.tab_main);
			final View swapT = linearLayout.findViewById(R.id.tab_swap);
			final View sampleT = linearLayout.findViewById(R.id.tab_sample);
			final View clearT = linearLayout.findViewById(R.id.tab_clear);
			final View remT = linearLayout.findViewById(R.id.tab_rems);
			final View extraT = linearLayout.findViewById(R.id.tab_extra);
			final View timeT = linearLayout.findViewById(R.id.tab_shifts_dups);
			final View moreT = linearLayout.findViewById(R.id.tab_more_options);

			final CustomTabHost tabHost = (CustomTabHost)linearLayout.findViewById(android.R.id.tabhost);

			CustomTabHost.TabChangeListener onTabSelectedListener = new CustomTabHost.TabChangeListener() {
				private boolean firstFired = false;
				private Set<String> seen = new HashSet<String>();

				@Override
				public void onTabSelected(String selectedTab) {
					if (firstFired) {
						if (initialTabTag == null) {
							thirdTabTag = selectedTab;
						}
					} else {
						firstFired = true;
					}
					// Each tab's content is bound the first time it is shown
					if (!seen.contains(selectedTab)) {
						seen.add(selectedTab);
						// Most tabs bind audio-specific methods; the extra tab uses bindMutePanel
						// and the shifts and dups tab uses bindPositionPanel.
						if (mainName.equals(selectedTab)) {
							bindGroupPanel(mainT, row);
						} else if (swapName.equals(selectedTab)) {
							bindChannelPanelB(swapT, row);
						} else if (sampleName.equals(selectedTab)) {
							bindMutePanelB(sampleT, row);
						} else if (clearName.equals(selectedTab)) {
							bindAudioSelectionPanel(clearT, row);
						} else if (remName.equals(selectedTab)) {
							bindSimplePanel(remT, row);
						} else if (extraName.equals(selectedTab)) {
							bindMutePanel(extraT, row);
						} else if (shiftsDups.equals(selectedTab)) {
							bindPositionPanel(timeT, row);
						} else if (moreName.equals(selectedTab)) {
							bindOptionPanel(moreT, row);
						}
					}
				}
			};
			tabHost.setOnTabChangedAdapter(onTabSelectedListener);

			Dialog dialog = new ExtendedAlertBuilder(activity3)
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface di) {
						tabHost.initTabs();
						// As in the instrument dialog, the first tab shows the track label while
						// keeping mainName as its tag.
						tabHost.addContentTab(R.id.tab_main, mainName, BaseCommonScreen.getLabelText(row));
						tabHost.addContentTab(R.id.tab_swap, swapName, swapName);
						tabHost.addContentTab(R.id.tab_sample, sampleName, sampleName);
						tabHost.addContentTab(R.id.tab_clear, clearName, clearName);
						tabHost.addContentTab(R.id.tab_rems, remName, remName);
						tabHost.addContentTab(R.id.tab_extra, extraName, extraName);
						tabHost.addContentTab(R.id.tab_shifts_dups, shiftsDups, shiftsDups);
						tabHost.addContentTab(R.id.tab_more_options, moreName, moreName);

						if (initialTabTag != null) {
							tabHost.setCurrentTabHostTabByTag(initialTabTag);
						} else {
							if (thirdTabTag == null) {
								tabHost.setCurrentTabHostTab(0);
							} else {
								tabHost.setCurrentTabHostTabByTag(thirdTabTag);
							}
						}
					}
				}
			).setView(linearLayout)
			.create();

			tabDialog = dialog;
			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							clearCallbacks();
							tabDialog = null;
						}
					});
			dialog.show();
		}
	}

	/**
	 * Closes whichever track dialog is open. The field is read into a local first because
	 * dismissing runs the listener that sets tabDialog to null. With no dialog open it does
	 * nothing.
	 */
	protected void dismissTabDialog() {
		Dialog dialog = tabDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Edits the two static pitch bend ranges of SynthAudioSource, positiveScale and negativeScale,
	 * each 0 to 24, with a bar and dec and inc buttons per direction. Every change writes the
	 * static field, the number text and the preference (pitchBendUpRange or pitchBendDownRange) at
	 * once, so there is no OK step. pitchBendDialog keeps a second copy from opening until the
	 * first is dismissed.
	 */
	void showPitchBendDialog() {
		if (pitchBendDialog != null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(activity3);
		View view = inflater.inflate(R.layout.pitch_bend_dialog, null);

		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity3);

		int upRange = SynthAudioSource.positiveScale;
		final TextView upValue = (TextView) view.findViewById(R.id.pitch_bend_up_value);
		upValue.setText(String.valueOf(upRange));
		final SeekBar upBar = (SeekBar) view.findViewById(R.id.pitch_bend_up_seek);
		// The bar range of 0 to 24 matches the clamping done by the buttons below.
		upBar.setMax(24);
		upBar.setProgress(upRange);
		upBar.setOnSeekBarChangeListener(
			new SeekBarListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags write here; setProgress from the buttons also fires this
					// listener with fromUser false, and the check prevents a second write.
					if (fromUser) {
						SynthAudioSource.positiveScale = progress;
						upValue.setText(String.valueOf(progress));

						Prefs.Reader.Writer prefsWriter = prefs.edit();
						prefsWriter.putInt("pitchBendUpRange", progress);
						// apply stores the preference asynchronously, so frequent drag updates do
						// not wait on storage.
						prefsWriter.apply();
					}
				}
		});
		view.findViewById(R.id.pitch_bend_up_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped at 0: pressing dec at 0 writes 0 again.
				int value = SynthAudioSource.positiveScale - 1;
				if (value < 0) {
					value = 0;
				}
				SynthAudioSource.positiveScale = value;
				upValue.setText(String.valueOf(value));
				upBar.setProgress(value);

				Prefs.Reader.Writer prefsWriter = prefs.edit();
				prefsWriter.putInt("pitchBendUpRange", value);
				prefsWriter.apply();
			}
		});
		view.findViewById(R.id.pitch_bend_up_inc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = SynthAudioSource.positiveScale + 1;
				// Clamped at 24: from 24, inc gives 25, which becomes 24.
				if (value > 24) {
					value = 24;
				}
				SynthAudioSource.positiveScale = value;
				upValue.setText(String.valueOf(value));
				upBar.setProgress(value);

				Prefs.Reader.Writer prefsWriter = prefs.edit();
				prefsWriter.putInt("pitchBendUpRange", value);
				prefsWriter.apply();
			}
		});

		// The down range mirrors the up range with its own static field, views and preference key.
		int downRange = SynthAudioSource.negativeScale;
		final TextView downValue = (TextView) view.findViewById(R.id.pitch_bend_down_value);
		downValue.setText(String.valueOf(downRange));
		final SeekBar downBar = (SeekBar) view.findViewById(R.id.pitch_bend_down_seek);
		downBar.setMax(24);
		downBar.setProgress(downRange);
		downBar.setOnSeekBarChangeListener(
			new SeekBarListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
					if (fromUser) {
						SynthAudioSource.negativeScale = progress;
						downValue.setText(String.valueOf(progress));

						Prefs.Reader.Writer prefsWriter = prefs.edit();
						prefsWriter.putInt("pitchBendDownRange", progress);
						prefsWriter.apply();
					}
				}
		});
		view.findViewById(R.id.pitch_bend_down_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = SynthAudioSource.negativeScale - 1;
				if (value < 0) {
					value = 0;
				}
				SynthAudioSource.negativeScale = value;
				downValue.setText(String.valueOf(value));
				downBar.setProgress(value);

				Prefs.Reader.Writer prefsWriter = prefs.edit();
				prefsWriter.putInt("pitchBendDownRange", value);
				prefsWriter.apply();
			}
		});
		view.findViewById(R.id.pitch_bend_down_inc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = SynthAudioSource.negativeScale + 1;
				if (value > 24) {
					value = 24;
				}
				SynthAudioSource.negativeScale = value;
				downValue.setText(String.valueOf(value));
				downBar.setProgress(value);

				Prefs.Reader.Writer prefsWriter = prefs.edit();
				prefsWriter.putInt("pitchBendDownRange", value);
				prefsWriter.apply();
			}
		});

		Dialog dialog = new ExtendedAlertBuilder(activity3)
			.setView(view)
			.create();

		pitchBendDialog = dialog;
		dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						pitchBendDialog = null;
					}
				});
		dialog.show();
	}

	/**
	 * Releases the base screen first, then both sections.
	 */
	@Override
	public void release() {
		super.release();

		if (firstSection != null) {
			firstSection.release();
		}
		if (secondSection != null) {
			secondSection.release();
		}
	}

	/**
	 * Binds the tab with velocity_tab_frame: parameters 16 to 20 of audio track h's panel, each
	 * through bindSliderRow with the views whose ids carry the parameter number.
	 */
	void bindSliderRowsA(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.velocity_tab_frame));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param16_check),
				(SeekBar) view.findViewById(R.id.param16_seek),
				(Button) view.findViewById(R.id.param16_inc),
				(Button) view.findViewById(R.id.param16_dec),
				(TextView) view.findViewById(R.id.param16_value),
				16, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param17_check),
				(SeekBar) view.findViewById(R.id.param17_seek),
				(Button) view.findViewById(R.id.param17_inc),
				(Button) view.findViewById(R.id.param17_dec),
				(TextView) view.findViewById(R.id.param17_value),
				17, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param18_check),
				(SeekBar) view.findViewById(R.id.param18_seek),
				(Button) view.findViewById(R.id.param18_inc),
				(Button) view.findViewById(R.id.param18_dec),
				(TextView) view.findViewById(R.id.param18_value),
				18, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param19_check),
				(SeekBar) view.findViewById(R.id.param19_seek),
				(Button) view.findViewById(R.id.param19_inc),
				(Button) view.findViewById(R.id.param19_dec),
				(TextView) view.findViewById(R.id.param19_value),
				19, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param20_check),
				(SeekBar) view.findViewById(R.id.param20_seek),
				(Button) view.findViewById(R.id.param20_inc),
				(Button) view.findViewById(R.id.param20_dec),
				(TextView) view.findViewById(R.id.param20_value),
				20, sd
		);
	}

	/**
	 * Binds the tab with the envelope frames: parameters 32, 33 and 21 to 25. Parameter 33 gets
	 * its label from the type stored in parameter 35.
	 */
	void bindSliderRowsB(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.envelope_tab_frame));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.envelope_tab_frame_lower));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param32_check),
				(SeekBar) view.findViewById(R.id.param32_seek),
				(Button) view.findViewById(R.id.param32_inc),
				(Button) view.findViewById(R.id.param32_dec),
				(TextView) view.findViewById(R.id.param32_value),
				32, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param33_check),
				(SeekBar) view.findViewById(R.id.param33_seek),
				(Button) view.findViewById(R.id.param33_inc),
				(Button) view.findViewById(R.id.param33_dec),
				(TextView) view.findViewById(R.id.param33_value),
				33, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param21_check),
				(SeekBar) view.findViewById(R.id.param21_seek),
				(Button) view.findViewById(R.id.param21_inc),
				(Button) view.findViewById(R.id.param21_dec),
				(TextView) view.findViewById(R.id.param21_value),
				21, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param22_check),
				(SeekBar) view.findViewById(R.id.param22_seek),
				(Button) view.findViewById(R.id.param22_inc),
				(Button) view.findViewById(R.id.param22_dec),
				(TextView) view.findViewById(R.id.param22_value),
				22, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param23_check),
				(SeekBar) view.findViewById(R.id.param23_seek),
				(Button) view.findViewById(R.id.param23_inc),
				(Button) view.findViewById(R.id.param23_dec),
				(TextView) view.findViewById(R.id.param23_value),
				23, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param24_check),
				(SeekBar) view.findViewById(R.id.param24_seek),
				(Button) view.findViewById(R.id.param24_inc),
				(Button) view.findViewById(R.id.param24_dec),
				(TextView) view.findViewById(R.id.param24_value),
				24, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param25_check),
				(SeekBar) view.findViewById(R.id.param25_seek),
				(Button) view.findViewById(R.id.param25_inc),
				(Button) view.findViewById(R.id.param25_dec),
				(TextView) view.findViewById(R.id.param25_value),
				25, sd
		);
	}

	/**
	 * Binds the tab with the auto panning frames: parameters 58, 59 and 53 to 57. Parameter 59
	 * gets its label from the type stored in parameter 58.
	 */
	void bindSliderRowsC(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.auto_panning_tab_frame));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.auto_panning_tab_frame_lower));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param58_check),
				(SeekBar) view.findViewById(R.id.param58_seek),
				(Button) view.findViewById(R.id.param58_inc),
				(Button) view.findViewById(R.id.param58_dec),
				(TextView) view.findViewById(R.id.param58_value),
				58, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param59_check),
				(SeekBar) view.findViewById(R.id.param59_seek),
				(Button) view.findViewById(R.id.param59_inc),
				(Button) view.findViewById(R.id.param59_dec),
				(TextView) view.findViewById(R.id.param59_value),
				59, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param53_check),
				(SeekBar) view.findViewById(R.id.param53_seek),
				(Button) view.findViewById(R.id.param53_inc),
				(Button) view.findViewById(R.id.param53_dec),
				(TextView) view.findViewById(R.id.param53_value),
				53, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param54_check),
				(SeekBar) view.findViewById(R.id.param54_seek),
				(Button) view.findViewById(R.id.param54_inc),
				(Button) view.findViewById(R.id.param54_dec),
				(TextView) view.findViewById(R.id.param54_value),
				54, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param55_check),
				(SeekBar) view.findViewById(R.id.param55_seek),
				(Button) view.findViewById(R.id.param55_inc),
				(Button) view.findViewById(R.id.param55_dec),
				(TextView) view.findViewById(R.id.param55_value),
				55, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param56_check),
				(SeekBar) view.findViewById(R.id.param56_seek),
				(Button) view.findViewById(R.id.param56_inc),
				(Button) view.findViewById(R.id.param56_dec),
				(TextView) view.findViewById(R.id.param56_value),
				56, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param57_check),
				(SeekBar) view.findViewById(R.id.param57_seek),
				(Button) view.findViewById(R.id.param57_inc),
				(Button) view.findViewById(R.id.param57_dec),
				(TextView) view.findViewById(R.id.param57_value),
				57, sd
		);
	}

	/**
	 * Binds the tab with the three channel frames: parameters 4 to 9, all on the default -100 to
	 * 100 range.
	 */
	void bindSliderRowsD(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.channel_tab_frame));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.channel_tab_frame_middle));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.channel_tab_frame_lower));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param4_check),
				(SeekBar) view.findViewById(R.id.param4_seek),
				(Button) view.findViewById(R.id.param4_inc),
				(Button) view.findViewById(R.id.param4_dec),
				(TextView) view.findViewById(R.id.param4_value),
				4, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param5_check),
				(SeekBar) view.findViewById(R.id.param5_seek),
				(Button) view.findViewById(R.id.param5_inc),
				(Button) view.findViewById(R.id.param5_dec),
				(TextView) view.findViewById(R.id.param5_value),
				5, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param6_check),
				(SeekBar) view.findViewById(R.id.param6_seek),
				(Button) view.findViewById(R.id.param6_inc),
				(Button) view.findViewById(R.id.param6_dec),
				(TextView) view.findViewById(R.id.param6_value),
				6, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param7_check),
				(SeekBar) view.findViewById(R.id.param7_seek),
				(Button) view.findViewById(R.id.param7_inc),
				(Button) view.findViewById(R.id.param7_dec),
				(TextView) view.findViewById(R.id.param7_value),
				7, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param8_check),
				(SeekBar) view.findViewById(R.id.param8_seek),
				(Button) view.findViewById(R.id.param8_inc),
				(Button) view.findViewById(R.id.param8_dec),
				(TextView) view.findViewById(R.id.param8_value),
				8, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param9_check),
				(SeekBar) view.findViewById(R.id.param9_seek),
				(Button) view.findViewById(R.id.param9_inc),
				(Button) view.findViewById(R.id.param9_dec),
				(TextView) view.findViewById(R.id.param9_value),
				9, sd
		);
	}

	/**
	 * Binds the tab with the channel mode frames: parameters 10 to 15 and 38 to 40, all on the
	 * default range.
	 */
	void bindSliderRowsE(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.channel_mode_tab_frame));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.channel_mode_tab_frame_middle));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.channel_mode_tab_frame_lower));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param10_check),
				(SeekBar) view.findViewById(R.id.param10_seek),
				(Button) view.findViewById(R.id.param10_inc),
				(Button) view.findViewById(R.id.param10_dec),
				(TextView) view.findViewById(R.id.param10_value),
				10, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param11_check),
				(SeekBar) view.findViewById(R.id.param11_seek),
				(Button) view.findViewById(R.id.param11_inc),
				(Button) view.findViewById(R.id.param11_dec),
				(TextView) view.findViewById(R.id.param11_value),
				11, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param12_check),
				(SeekBar) view.findViewById(R.id.param12_seek),
				(Button) view.findViewById(R.id.param12_inc),
				(Button) view.findViewById(R.id.param12_dec),
				(TextView) view.findViewById(R.id.param12_value),
				12, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param13_check),
				(SeekBar) view.findViewById(R.id.param13_seek),
				(Button) view.findViewById(R.id.param13_inc),
				(Button) view.findViewById(R.id.param13_dec),
				(TextView) view.findViewById(R.id.param13_value),
				13, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param14_check),
				(SeekBar) view.findViewById(R.id.param14_seek),
				(Button) view.findViewById(R.id.param14_inc),
				(Button) view.findViewById(R.id.param14_dec),
				(TextView) view.findViewById(R.id.param14_value),
				14, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param15_check),
				(SeekBar) view.findViewById(R.id.param15_seek),
				(Button) view.findViewById(R.id.param15_inc),
				(Button) view.findViewById(R.id.param15_dec),
				(TextView) view.findViewById(R.id.param15_value),
				15, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param38_check),
				(SeekBar) view.findViewById(R.id.param38_seek),
				(Button) view.findViewById(R.id.param38_inc),
				(Button) view.findViewById(R.id.param38_dec),
				(TextView) view.findViewById(R.id.param38_value),
				38, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param39_check),
				(SeekBar) view.findViewById(R.id.param39_seek),
				(Button) view.findViewById(R.id.param39_inc),
				(Button) view.findViewById(R.id.param39_dec),
				(TextView) view.findViewById(R.id.param39_value),
				39, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param40_check),
				(SeekBar) view.findViewById(R.id.param40_seek),
				(Button) view.findViewById(R.id.param40_inc),
				(Button) view.findViewById(R.id.param40_dec),
				(TextView) view.findViewById(R.id.param40_value),
				40, sd
		);
	}

	/**
	 * Binds the tab with the sliders frames: parameters 26 to 31. Parameters 28 and 29 run -126 to
	 * 126 with labels from the mode in 29, and 30 runs -200 to 200. Rows are independent, so
	 * binding 31 before 30 changes nothing.
	 */
	void bindSliderRowsF(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.sliders_tab_frame));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.sliders_tab_frame_lower));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param26_check),
				(SeekBar) view.findViewById(R.id.param26_seek),
				(Button) view.findViewById(R.id.param26_inc),
				(Button) view.findViewById(R.id.param26_dec),
				(TextView) view.findViewById(R.id.param26_value),
				26, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param27_check),
				(SeekBar) view.findViewById(R.id.param27_seek),
				(Button) view.findViewById(R.id.param27_inc),
				(Button) view.findViewById(R.id.param27_dec),
				(TextView) view.findViewById(R.id.param27_value),
				27, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param28_check),
				(SeekBar) view.findViewById(R.id.param28_seek),
				(Button) view.findViewById(R.id.param28_inc),
				(Button) view.findViewById(R.id.param28_dec),
				(TextView) view.findViewById(R.id.param28_value),
				28, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param29_check),
				(SeekBar) view.findViewById(R.id.param29_seek),
				(Button) view.findViewById(R.id.param29_inc),
				(Button) view.findViewById(R.id.param29_dec),
				(TextView) view.findViewById(R.id.param29_value),
				29, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param31_check),
				(SeekBar) view.findViewById(R.id.param31_seek),
				(Button) view.findViewById(R.id.param31_inc),
				(Button) view.findViewById(R.id.param31_dec),
				(TextView) view.findViewById(R.id.param31_value),
				31, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param30_check),
				(SeekBar) view.findViewById(R.id.param30_seek),
				(Button) view.findViewById(R.id.param30_inc),
				(Button) view.findViewById(R.id.param30_dec),
				(TextView) view.findViewById(R.id.param30_value),
				30, sd
		);
	}

	/**
	 * Binds the tab with the four filter frames: parameters 34, 35, 52, 0, 36 and 37, all on the
	 * default range.
	 */
	void bindSliderRowsG(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.filter_tab_frame));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.filter_tab_frame_second));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.filter_tab_frame_third));
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.filter_tab_frame_fourth));

		EqualizerPanel sd = ((ChannelView2)state.audioTracks[h].currentPattern).panel;

		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param34_check),
				(SeekBar) view.findViewById(R.id.param34_seek),
				(Button) view.findViewById(R.id.param34_inc),
				(Button) view.findViewById(R.id.param34_dec),
				(TextView) view.findViewById(R.id.param34_value),
				34, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param35_check),
				(SeekBar) view.findViewById(R.id.param35_seek),
				(Button) view.findViewById(R.id.param35_inc),
				(Button) view.findViewById(R.id.param35_dec),
				(TextView) view.findViewById(R.id.param35_value),
				35, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param52_check),
				(SeekBar) view.findViewById(R.id.param52_seek),
				(Button) view.findViewById(R.id.param52_inc),
				(Button) view.findViewById(R.id.param52_dec),
				(TextView) view.findViewById(R.id.param52_value),
				52, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param0_check),
				(SeekBar) view.findViewById(R.id.param0_seek),
				(Button) view.findViewById(R.id.param0_inc),
				(Button) view.findViewById(R.id.param0_dec),
				(TextView) view.findViewById(R.id.param0_value),
				0, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param36_check),
				(SeekBar) view.findViewById(R.id.param36_seek),
				(Button) view.findViewById(R.id.param36_inc),
				(Button) view.findViewById(R.id.param36_dec),
				(TextView) view.findViewById(R.id.param36_value),
				36, sd
		);
		bindSliderRow(
				(CheckBox) view.findViewById(R.id.param37_check),
				(SeekBar) view.findViewById(R.id.param37_seek),
				(Button) view.findViewById(R.id.param37_inc),
				(Button) view.findViewById(R.id.param37_dec),
				(TextView) view.findViewById(R.id.param37_value),
				37, sd
		);
	}

	/**
	 * Binds one parameter row (checkbox, bar, inc and dec buttons, value text) to the parameter
	 * map of source. The parameter number fixes the row's range. Each change is applied to
	 * source.state at once, which the handlers cast to SynthAudioSource.
	 */
	void bindSliderRow(
			final CheckBox box,
			final SeekBar seekBar,
			Button inc, Button dec,
			final TextView value,
			final int param,
			final TrackEditor source
	) {
		// The panel's envelope map is the store: a parameter with no entry counts as 0, and no
		// handler below stores 0, since each deletes the key instead.
		final IntIntMap states = source.envelope;

		int actual = states.get(param, 0);

		int offs, maxi;
		Resources resources;
		// Range and label per parameter: 33 and 59 run -100 to 100 with a label picked from the
		// type in 35 or 58, where types 5 and 6 take the alt label. Parameters 28 and 29 run -126
		// to 126 with labels picked from mode 29 and, for mode 4, from parameter 30. Parameter 30
		// runs -200 to 200, all others -100 to 100. Type and mode are read once at bind time, so a
		// later change of them does not relabel an open tab.
		if (param == 33) {
			// Label depends on the type set in parameter 35
			resources = getResources();
			byte type = source.state.getStaticValue(35);
			if (type != 5 && type != 6) {
				box.setText(resources.getString(R.string.envelope_amount_label));
			} else {
				box.setText(resources.getString(R.string.envelope_amount_alt_label));
			}
			offs = -100;
			maxi = 100;
		} else if (param == 59) {
			// Label depends on the type set in parameter 58
			resources = getResources();
			byte type = source.state.getStaticValue(58);
			if (type != 5 && type != 6) {
				box.setText(resources.getString(R.string.panning_amount_label));
			} else {
				box.setText(resources.getString(R.string.panning_amount_alt_label));
			}
			offs = -100;
			maxi = 100;
		} else {
			switch (param) {
			case 28:
			case 29: {
				// Labels depend on the mode set in parameter 29 (and 30)
				resources = getResources();
				byte mode = source.state.getStaticValue(29);
				// Mode 4 takes the plain labels when parameter 30 is 1 and the alt labels
				// otherwise; mode 5 has its own labels; any other mode uses the plain ones.
				if (mode == 4) {
					if (source.state.getStaticValue(30) == 1) {
						box.setText(resources.getString(param == 28 ? R.string.modulation_depth_label : R.string.modulation_rate_label));
					} else {
						box.setText(resources.getString(param == 28 ? R.string.modulation_depth_alt_label : R.string.modulation_rate_alt_label));
					}
				} else if (mode == 5) {
					box.setText(resources.getString(param == 28 ? R.string.modulation_depth_mode_label : R.string.modulation_rate_mode_label));
				} else {
					box.setText(resources.getString(param == 28 ? R.string.modulation_depth_label : R.string.modulation_rate_label));
				}
				offs = -126;
				maxi = 126;
				break;
			}
			case 30:
				offs = -200;
				maxi = 200;
				break;
			default:
				offs = -100;
				maxi = 100;
				break;
			}
		}

		// The box is checked when the parameter has a non-zero stored value.
		box.setChecked(actual != 0);
		// The bar works on an offset scale: progress = value - min. With -200 to 200, a value of
		// -50 is progress 150 of 400, and progress 200 is value 0.
		final int min0 = offs;
		box.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only unchecking acts: the entry is removed and the bar moves to the value 0
					// position, whose change callback then refreshes the text and applies the
					// parameter. Checking the box alone stores nothing; a value is stored once the
					// bar or buttons move.
					if (!((CheckBox) v).isChecked()) {
						states.delete(param);
						seekBar.setProgress(0 - min0);
						((SynthAudioSource)source.state).applyParam(param);
						state.pushSettings(false);
					}
				}
			});

		final int max0 = maxi;
		inc.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Inc steps the stored value up by one within the range; landing on 0 deletes
					// the entry and unchecks the box. Example on -100 to 100: at 100, inc stays
					// 100; at -1, inc gives 0 and the key is removed.
					int c = states.get(param, 0) + 1;
					if (c > max0) {
						c = max0;
					}
					if (c != 0) {
						states.put(param, c);
						box.setChecked(true);
					} else {
						states.delete(param);
						box.setChecked(false);
					}

					value.setText(NumberFormats.formatSigned(c));
					// Moving the bar here fires its listener with fromUser false, which refreshes
					// the text and applies the parameter without writing the map again.
					seekBar.setProgress(c - min0);

					((SynthAudioSource)source.state).applyParam(param);
					// Button presses push settings and request a redraw at once, since there is no
					// touch end to wait for.
					state.pushSettings(false);
					state.markRedraw();
				}
			});

		dec.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirror of inc, clamped at the lower bound: at -100, dec stays -100; at 1,
					// dec gives 0 and removes the key.
					int c = states.get(param, 0) - 1;
					if (c < min0) {
						c = min0;
					}
					if (c != 0) {
						states.put(param, c);
						box.setChecked(true);
					} else {
						states.delete(param);
						box.setChecked(false);
					}

					value.setText(NumberFormats.formatSigned(c));
					seekBar.setProgress(c - min0);

					((SynthAudioSource)source.state).applyParam(param);
					state.pushSettings(false);
					state.markRedraw();
				}
			});

		// Max is set before progress because a SeekBar clamps progress to the max in force; with
		// the default max of 100, value 50 on -100 to 100 (progress 150) would be cut to 100. The
		// listener is attached afterwards, so this initial setProgress does not call applyParam.
		seekBar.setMax(maxi - offs);
		seekBar.setProgress(actual - offs);
		seekBar.setOnSeekBarChangeListener(
			new SeekBarListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
					// Progress is converted back to the value; the map is written only for user
					// moves, while the text and applyParam follow every change, including those
					// caused by setProgress.
					int intC = progress + min0;
					if (fromUser) {
						if (intC != 0) {
							states.put(param, intC);
							box.setChecked(true);
						} else {
							states.delete(param);
							box.setChecked(false);
						}
					}
					value.setText(NumberFormats.formatSigned(intC));
					((SynthAudioSource)source.state).applyParam(param);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar1) {
					state.pushSettings(false);
					state.markRedraw();
				}
			}
		);

		value.setText(NumberFormats.formatSigned(actual));
	}

	/**
	 * Audio counterpart of bindSectionActionsA: the same six buttons and three shown rows, with
	 * secondSection opening the follow-up dialogs after prepareCallbacks.
	 */
	void bindOptionPanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		BaseCommonScreen.findButton(view, R.id.track_dialog_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					secondSection.createParamSelectDialog(h).show();
				}
		});
		BaseCommonScreen.findButton(view, R.id.track_list_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					secondSection.createEditParamDialog(h).show();
				}
		});
		BaseCommonScreen.findButton(view, R.id.track_options_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					secondSection.createResetParamDialog(h).show();
				}
		});
		BaseCommonScreen.findButton(view, R.id.track_action_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					secondSection.confirmPasteParams(h);
				}
		});
		view.findViewById(R.id.track_action_row).setVisibility(View.VISIBLE);
		BaseCommonScreen.findButton(view, R.id.track_row_action_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					secondSection.confirmClearParams(h);
				}
		});
		view.findViewById(R.id.track_row_action_row).setVisibility(View.VISIBLE);
		BaseCommonScreen.findButton(view, R.id.track_extra_action_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					secondSection.confirmStoreParam(h);
				}
		});
		view.findViewById(R.id.track_extra_action_row).setVisibility(View.VISIBLE);
	}

	/**
	 * Binds the main tab of audio track h from the track k and its panel sd: mute, bypass and link
	 * toggles, the label button, rename through showRenameDialogB and the loop toggle. It has no
	 * group toggles, and it uses HumanizeTimingClickListener and PureMidiClickListener where the
	 * instrument tab uses the Alt classes. Like bindGroupToggles, it binds nothing when resources
	 * is null.
	 */
	void bindGroupPanel(View view, final int h) {
		Resources resources = getResources();
		if (resources == null) return;

		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		// k and sd are captured at bind time, so the listeners keep working on this track and
		// panel for as long as the tab exists.
		final Sequencer2 k = state.audioTracks[h];
		final EqualizerPanel sd = ((ChannelView2)k.currentPattern).panel;

		CustomToggleButton b0 = BaseCommonScreen.findToggle(view, R.id.mute_toggle);
		b0.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					state.toggleTrackMute(h, 92);
					state.refreshAllRows(h);
				}
		});
		b0.setChecked(k.muted);

		CustomToggleButton b1 = BaseCommonScreen.findToggle(view, R.id.bypass_toggle);
		b1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					state.toggleSolo(h, 91);
					state.refreshAllRows(h);
				}
		});
		b1.setChecked(k.bypassed);

		CustomToggleButton b2 = BaseCommonScreen.findToggle(view, R.id.link_toggle);
		b2.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					state.toggleMute(h, 90);
				}
		});
		b2.setChecked(sd.running);

		CustomButton b3 = BaseCommonScreen.findButton(view, R.id.label_button);
		b3.setOnClickListener(new HumanizeTimingClickListener(this, sd, h, resources, k, b3));
		// The label text follows the same rule as in bindGroupToggles, using the panel's
		// swingLevel: zero gives no_label, any other level indexes Sequencer.ratioLabels.
		int lbli = sd.swingLevel;
		BaseCommonScreen.setButtonState(
				b3,
				lbli != 0,
				lbli == 0 ? resources.getString(R.string.no_label) : resources.getString(R.string.label_ratio_fmt, Sequencer.ratioLabels[lbli])
		);

		CustomButton b4 = BaseCommonScreen.findButton(view, R.id.rename_button);
		b4.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRenameDialogB(h);
				}
		});

		CustomToggleButton b5 = BaseCommonScreen.findToggle(view, R.id.loop_toggle);
		b5.setOnClickListener(new PureMidiClickListener(this, sd, h, resources, k, b5));
		b5.setChecked(sd.muted);
	}

	/**
	 * Binds the audio track's rems tab: a copy button that passes the audio track's selected
	 * index, type and current pattern, read at click time, and a tool button that calls
	 * panel.renamePattern(h). Both install the callbacks first.
	 */
	void bindSimplePanel(View view, final int h) {
		Resources resources = getResources();

		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		final Sequencer2 k = state.audioTracks[h];

		CustomButton t1 = BaseCommonScreen.findButton(view, R.id.copy_button);
		t1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.bankEditor.showCopyDialog(k.selectedIndex, k.sequencerType, k.getCurrentPattern(), 3);
					}
				}
		});
		t1.setText(resources.getString(R.string.copy_group_action));

		CustomButton t2 = BaseCommonScreen.findButton(view, R.id.audio_track_tool_button);
		t2.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.renamePattern(h);
					}
				}
		});
	}

	/**
	 * Audio clear tab: hides two option rows, where bindSelectionPanel hides three, and opens
	 * showSelectionDialogB from the mask button.
	 */
	void bindAudioSelectionPanel(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		view.findViewById(R.id.pattern_option_row).setVisibility(View.GONE);
		view.findViewById(R.id.track_option_row).setVisibility(View.GONE);

		CustomButton maskButton = BaseCommonScreen.findButton(view, R.id.position_mask_button);
		maskButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSelectionDialogB(h);
				}
		});
	}

	/**
	 * Audio swap tab: the swap button opens panel's preset menu; the target button calls
	 * panel.onTrackClick with false on a click and true on a long press, and the long press
	 * returns true so no click follows it.
	 */
	void bindChannelPanelB(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		CustomButton t2 = BaseCommonScreen.findButton(view, R.id.audio_swap_button);
		t2.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.openPresetMenu(h);
					}
				}
		});

		View w0b = BaseCommonScreen.findButtonWithLongClick(view, R.id.audio_target_button, true);
		w0b.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.onTrackClick(h, false);
					}
				}
		});
		w0b.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.onTrackClick(h, true);
					}
					return true;
				}
		});
	}

	/**
	 * Audio sample tab: its button passes the value of the static SampleFileHelper.enabled, read
	 * at click time, to panel.confirmThenSetOption for row h.
	 */
	void bindMutePanelB(View view, final int h) {
		BaseCommonScreen.applyFrameBackground(view.findViewById(R.id.dialog_frame));

		CustomButton lsamplebt = BaseCommonScreen.findButton(view, R.id.audio_target_button);
		lsamplebt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareCallbacks();
					if (panel != null) {
						panel.confirmThenSetOption(h, SampleFileHelper.enabled);
					}
				}
		});
	}

}
