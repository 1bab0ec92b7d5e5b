/*
 * Builds the shared control screen. It wires the transport buttons, a project label with a
 * realtime toggle and a mode button, a load bar whose tint follows its position, and a level bar.
 * Long presses open three dialogs: tempo, ratio and latency; metronome; and miscellaneous options.
 * attachViewGroup sets these up in order, and the binder passed to setupTransportButtons routes
 * each panel to bindTransportButtons. Each dialog lives in a field that blocks a second copy and
 * is cleared on dismiss. A repeating timer polls PlaybackSession.playbackPosition for the load
 * bar, and release stops it and releases state and the navigation handler.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

import app.audio.PolyphonicSource;
import app.ui.ConfirmCallback;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.Prefs;
import app.display.ProgressDrawables;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import app.audio.util.NumberFormats;
import listener.SeekBarListener;
import prefs.PreferenceChecker;
import app.core.PlaybackSession;
import app.sequencer.EmulatorCore;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.ui2.ParameterPanel;
import app.ui2.ProgressPanel;
import app.ui2.ProjectLabelView;
import app.ui2.SeekBarLabel;

public abstract class ControlPanelScreen extends BaseGameScreen {

	/**
	 * Repeating poller created in setupMainControls that feeds playbackPosition to updateProgress;
	 * release stops it, and it stays null if setupMainControls never ran.
	 */
	private RepeatTimer refreshTimer;

	/**
	 * Tint table for the load bar; updateProgressColor picks an index from 0 to maxFilterIndex,
	 * which is kept as a float so the scaling in that method is done in floating point.
	 */
	final LightingColorFilter[] colorFilters = ColorTheme.getFilters();
	final float maxFilterIndex = colorFilters.length - 1;
	
	/**
	 * Index last requested; compared with each new index so a post happens only on change, and
	 * read by updateColorFilter when it runs, so the latest value wins.
	 */
	int currentFilterIndex = 0;
	/**
	 * Optional helper that receives the settings button, activity results and permission results;
	 * release releases it and sets it to null.
	 */
	protected SettingsScreenBase navigationHandler;
	
	/**
	 * Applies the current filter to progressBackground on the queue of the view it is posted to;
	 * initProgressBar assigns progressBackground before its first post.
	 */
	Runnable updateColorFilter = new Runnable() {
		@Override
		public void run() {
			progressBackground.setColorFilter(colorFilters[currentFilterIndex]);
		}
    };

    /**
     * Layer of the load bar's drawable that carries the tint; reassigned each time initProgressBar
     * runs.
     */
    Drawable progressBackground;
	/**
	 * Each dialog field is non-null only while its dialog exists: the show method returns early
	 * when it is set, and the dismiss listener clears it so the next long press can open a new
	 * one.
	 */
	Dialog metronomeVolumeDialog = null;
    Dialog miscDialog = null;
	Dialog playbackRateDialog = null;

	public ControlPanelScreen(GprdBaseActivity activity, Integer screenId) {
		super(activity, screenId);
	}

	/**
	 * Converts a 0..100 position into a filter index; positions up to 40 map to 0 and from 95 up
	 * map to 55, so the result always lies between 0 and maxFilterIndex.
	 */
	void updateProgressColor(int position, HorizontalProgressBar progressBar) {
		// Maps the 40..95 range of the position onto the color filter table
		float ratio = (float)position;
		if (ratio <= 40)
			ratio = 0;
		else if (ratio >= 95)
			ratio = 55;
		else
			ratio -= 40;
		
		// Scales 0..55 onto 0..maxFilterIndex and rounds by adding 0.5 before truncating; with a
		// 12-entry table (max 11) a position of 70 gives ratio 30, 11/55*30+0.5 = 6.5, index 6,
		// and position 95 gives 11.5, index 11.
		final int newFilterIndex = (int)((maxFilterIndex / 55.0f) * ratio + 0.5f);
		if (newFilterIndex != currentFilterIndex) {
			currentFilterIndex = newFilterIndex;
			// Posting only when the index changes keeps timer ticks at the same tint from queuing
			// redundant work.
			progressBar.post(updateColorFilter);
		}
	}

	/**
	 * Wires a transport panel: short presses start, stop or resume playback and may show a
	 * reminder dialog, long presses open the rate, miscellaneous and metronome dialogs, and the
	 * panel is handed to state only after all listeners are set.
	 */
	protected void bindTransportButtons(ParameterPanel panel) {
	    panel.mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Realtime and refresh flags are read before startPlayback, because the reminder
				// depends on the state the press started from, not the state it leaves.
				boolean pm = state.realtime;
				boolean pr = state.needsRefresh;
				state.startPlayback(true, false, true);
				
				if (!FeatureFlags.isEnabled()) {
					Context ctx = v.getContext();
					Prefs.Reader prefs = Prefs.getDefaultPrefs(ctx);
					boolean show = prefs.getBoolean("showPlayStopRecConfirm", true);
					// Shown only when the preference is still true and neither flag was set;
					// isEveryFourthCall is evaluated last, so short-circuiting calls it only when
					// every other condition holds.
					if (show && !pm && !pr && isEveryFourthCall()) {
						final Resources res = ctx.getResources();
				    	DialogUtils.showConfirmDialog(ctx,
				    		res.getString(StringIds.playStopRecConfirmTitle),
				    		res.getString(StringIds.playStopRecConfirmMessage,
				    		res.getString(StringIds.featureName),
				    		res.getString(StringIds.recButtonLabel)),
				    		"showPlayStopRecConfirm");
					}
				}
			}
		});
	    panel.sideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same reminder rule as the main button, with the flags captured before stopAsync
				// can change them.
				boolean pm = state.realtime;
				boolean pr = state.needsRefresh;
				state.stopAsync(true, true);
				
				if (!FeatureFlags.isEnabled()) {
					Context ctx = v.getContext();
					Prefs.Reader prefs = Prefs.getDefaultPrefs(ctx);
					boolean show = prefs.getBoolean("showPlayStopRecConfirm", true);
					if (show && !pm && !pr && isEveryFourthCall()) {
						final Resources res = ctx.getResources();
				    	DialogUtils.showConfirmDialog(ctx,
				    		res.getString(StringIds.playStopRecConfirmTitle),
				    		res.getString(StringIds.playStopRecConfirmMessage,
				    		res.getString(StringIds.featureName),
				    		res.getString(StringIds.recButtonLabel)),
				    		"showPlayStopRecConfirm");
					}
				}
			}
		});
	    panel.altButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All three flags are captured before resumeOrToggle may change them.
				boolean pt = state.pendingToggle;
				boolean pi = state.needsRefresh;
				boolean pm = state.realtime;
				state.resumeOrToggle(true);
				
				if (!FeatureFlags.isEnabled()) {
					Context ctx = v.getContext();
					Prefs.Reader prefs = Prefs.getDefaultPrefs(ctx);
					boolean showp = prefs.getBoolean("showPlayStopRecConfirm", true);
					boolean shows = prefs.getBoolean("showPausedSongRecConfirm", true);

					// Nothing is shown when a toggle was pending; otherwise the paused-song
					// reminder appears, without the every-fourth gate, only when neither flag was
					// set, its preference is on and state.isFastOn() is true after the press, and
					// any other case falls back to the gated play/stop reminder.
					if (!pt) {
						if (pi || pm || !shows || !state.isFastOn()) {
							if (showp && isEveryFourthCall()) {
								final Resources res = ctx.getResources();
						    	DialogUtils.showConfirmDialog(ctx,
						    		res.getString(StringIds.playStopRecConfirmTitle),
						    		res.getString(StringIds.playStopRecConfirmMessage,
					    			res.getString(StringIds.featureName),
						    		res.getString(StringIds.recButtonLabel)),
						    		"showPlayStopRecConfirm");
							}
						} else {
							final Resources res = ctx.getResources();
					    	DialogUtils.showConfirmDialog(ctx,
					    		res.getString(StringIds.pausedSongRecConfirmTitle),
					    		res.getString(StringIds.pausedSongRecConfirmMessage),
					    		"showPausedSongRecConfirm");
						}
					}
				}
			}
		});
	    // Returning true consumes the long press, so the button's click listener does not also run
	    // on release.
	    panel.altButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showMetronomeVolumeDialog();
				return true;
			}
		});
	    panel.sideButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showMiscDialog();
				return true;
			}
		});
	    panel.mainButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showRateDialog();
				return true;
			}
		});
	    
	    // state receives the panel only after every listener is in place.
	    state.attachRenderer(panel);
	}
	
	/**
	 * Makes a label-area view open the rate dialog on tap and offer a tempo reset on long press;
	 * when state.canRecord() is false the long press returns false and is left unconsumed.
	 */
	void bindResetConfirm(View view) {
		final Resources res = getResources();
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRateDialog();
			}
		});
		view.setLongClickable(true);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
	        	if (!state.canRecord())
					return false;
				
	            // The reset runs only from the positive button; cancel uses the shared listener
	            // from DialogUtils.
	            new ExtendedAlertBuilder(activity3)
	            .setTitle(res.getString(StringIds.resetConfirmTitle))
	            .setMessage(res.getString(StringIds.resetConfirmMessage, res.getString(StringIds.bpmLabel)))
	            .setPositiveButton(res.getString(StringIds.yesLabel),
	            		new DialogInterface.OnClickListener() {
	                    	public void onClick(DialogInterface dialog,
	                    			int whichButton) {
		    					state.resetTempoDefault();
	                    	}
	                    })
	            .setNegativeButton(res.getString(StringIds.cancelLabel),
	            		DialogUtils.cancelListener)
	            .show();
				return true;
			}
		});
	}
	
	/**
	 * Builds the project label, the load bar with its refresh timer, the level bar and the mode
	 * button, hands the label and level panel to state, then binds the rate and reset handlers.
	 */
	protected void setupMainControls() {
    	final Resources res = getResources();
		final ProjectLabelView label = new ProjectLabelView();

		label.nameText = (DynamicTextView) findView(ViewIds.labelName);
		setScreenButtonBackground(label.container = findView(ViewIds.labelContainer), label.nameText, 3);
		setDimTextColor(label.numberText = (DynamicTextView) findView(ViewIds.labelNumber));
		setDimTextColor(label.toggleText = (DynamicTextView) findView(ViewIds.labelToggleText));
		label.toggleText.setBackgroundColor(0x33000000);
		label.onText = res.getString(StringIds.labelOnText);
		label.offText = res.getString(StringIds.labelOffText);
		setDimTextColor((TextView) findView(ViewIds.labelCaption));
		
		// Must run before the first updateProgress, since it assigns progressBackground, the
		// drawable that updateColorFilter tints.
		initProgressBar();
		final HorizontalProgressBar progressBar = (HorizontalProgressBar) findView(ViewIds.loadProgress);
		// Max 100 matches the 0..100 position range updateProgressColor expects, whose color ramp
		// lies between 40 and 95.
		progressBar.setMax(100);
		// Each tick re-reads the static PlaybackSession.playbackPosition and pushes it through
		// updateProgress, so color and fill follow the shared value rather than a value handed to
		// the timer.
		refreshTimer = new RepeatTimer(5000,
				1, new TimerCallback() {
					@Override
					public void onTimer() {
						int position = PlaybackSession.playbackPosition;
						updateProgress(position, progressBar);
					}
				}, true);
		PlaybackSession.stopListening();
		
		// One immediate update so the bar is right before the first timer tick.
		int position = PlaybackSession.playbackPosition;
		updateProgress(position, progressBar);
		setDimTextColor((TextView) findView(ViewIds.levelCaption));
		
		final ProgressPanel leveL = new ProgressPanel();
		leveL.progressBar = (HorizontalProgressBar) findView(ViewIds.levelProgress);
		// The level bar uses a 0..128 scale, separate from the load bar's 0..100.
		leveL.progressBar.setMax(128);
		leveL.progressBar.setProgressDrawable(ProgressDrawables.createHorizontalProgress(SkinLoader.getDrawable("rprogress_h_bg.9.png"),
				SkinLoader.getDrawable("rprogress_h_prim.9.png"),
				SkinLoader.getDrawable("rprogress_h_sec.9.png")));
		
		label.toggle = (CustomToggleButton) findView(ViewIds.labelToggle);
		label.toggle.initToolTip(container, getTypeface());
		// Two toggle backgrounds are built from the plain and lcsel frame sets; only the off one
		// is applied here, and both are kept on the label object.
		label.toggleOffBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
		label.toggleOnBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);
		label.toggle.setBackground(label.toggleOffBackground);
		label.toggle.setCustomTextBoxFactor(0.30650663f);
		label.toggle.setMaxLines(2);
		label.toggle.setTextColors(AppSettings.trackColors[2], AppSettings.borderColors[2], AppSettings.textColors[2]);
		label.toggle.setText(res.getString(StringIds.toggleButtonText));
		// The toggle switches realtime mode: a tap on a playing pattern row starts or stops its track.
		label.toggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.realtime = label.toggle.isChecked();
			}
		});
		
		label.actionButton = (CustomPaddingButton) findView(ViewIds.modeButton);
		label.actionButton.initToolTip(container, getTypeface());
		// Four backgrounds pair the plain or lcsel frame with the song-mode or mixer icon;
		// offBackground is applied now and the others are stored on the label.
		label.offBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_tsongmode.png", false));
		label.onBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_tmixer.png", false));
		label.altOffBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_tsongmode.png", false));
		label.altOnBackground = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_tmixer.png", false));
		label.labelOff = res.getString(StringIds.actionLabelOff);
		label.labelOn = res.getString(StringIds.actionLabelOn);
		label.actionButton.setBackground(label.offBackground);
		setupPaddedButton(label.actionButton, label.labelOff);
		
		// From here state holds the label and level panel for its own updates.
		state.attachStatusViews(label, leveL);

		// The same tap and long-press handlers go on four views, so any of them opens the rate
		// dialog or offers the reset.
		bindResetConfirm(findView(ViewIds.labelArea));
		bindResetConfirm(findView(ViewIds.labelCaption));
		bindResetConfirm(findView(ViewIds.labelNumber));
		bindResetConfirm(findView(ViewIds.levelCaption));
		
		label.actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the label is enabled, playState 0 or 1 goes to the first mixer id and 2 to
				// the secondary one, while any other value does nothing; when disabled the default
				// screen is requested instead.
				if (label.isEnabled()) {
					switch (state.playState) {
			        case 0:
			        case 1:
			        	activity3.notifyControllerLater(ScreenManager.gprdMixerId);
			        	break;
			        case 2:
			        	activity3.notifyControllerLater(ScreenManager.secondaryMixerId);
			        	break;
					}
				} else {
					activity3.notifyControllerLater(ScreenManager.defaultScreenId);
				}
			}
		});
	}

	/**
	 * Rebuilds the load bar drawable from a background and two neutral layers; only the drawable
	 * passed second is kept in progressBackground, so the color filter tints that layer alone.
	 */
	protected void initProgressBar() {
		final HorizontalProgressBar progressBar = (HorizontalProgressBar) findView(ViewIds.loadProgress);
		progressBar.setProgressDrawable(ProgressDrawables.createHorizontalProgress(SkinLoader.getDrawable("rprogress_h_bg.9.png"),
				progressBackground = SkinLoader.getDrawable("rprogress_h_neutral.9.png"),
				SkinLoader.getDrawable("rprogress_h_neutral.9.png")));
		
		// Restarting at index 0 and posting makes a rebuilt bar begin with the first filter;
		// updateProgressColor then posts again only when the index moves away from it.
		currentFilterIndex = 0;
		progressBar.post(updateColorFilter);
	}

	/**
	 * Gives the panel a completion callback that closes the metronome dialog; the song and mixer
	 * buttons call this before acting, and without a panel nothing is registered.
	 */
	protected void notifyPanelChanged() {
		if (panel != null) {
			panel.setCompletionCallback(new ConfirmCallback() {
				@Override
				public void onConfirm() {
					dismissMetronomeVolumeDialog();
				}
			});
		}
	}
	
	/**
	 * Builds the dialog for tempo, time-signature ratio, option toggles and latency; a second call
	 * while one exists returns at once.
	 */
	void showRateDialog() {
		if (playbackRateDialog != null)
			return;

		final Resources res = getResources();
		final View view = LayoutInflater.from(activity3)
				.inflate(LayoutIds.tempoDialog, null);
		applyFrameBackground(view.findViewById(ViewIds.dialogFrame));

		final SeekBarLabel seekLabel = new SeekBarLabel();
		// The tempo slider spans 0..9790; its start comes from MidiSetup.volumeFromSlider on the
		// value from state.getVolume(), and the text is set from that same value.
		float volume = state.getVolume();
		seekLabel.levelText = (TextView) view.findViewById(ViewIds.tempoText);
		seekLabel.setLevel(volume);
		seekLabel.slider = (SeekBar) view.findViewById(ViewIds.tempoSeekBar);
		seekLabel.slider.setMax(9790);
		seekLabel.slider.setProgress(MidiSetup.volumeFromSlider(volume));
		seekLabel.slider.setOnSeekBarChangeListener(new SeekBarListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags change the preset, but every change, programmatic ones included,
				// refreshes the text from state.
				if (fromUser) {
					state.setBpmPreset(progress, true, false);
				}
				seekLabel.setLevel(state.getVolume());
			}
		});
		
		// Coarse and fine step buttons change the value by 1 and 0.1 in either direction.
		CustomButton btn = findButton(view, ViewIds.tempoDownCoarse);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.adjustBpm(-1.0f);
			}
		});
		btn = findButton(view, ViewIds.tempoDownFine);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.adjustBpm(-0.1f);
			}
		});
		btn = findButton(view, ViewIds.tempoUpCoarse);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.adjustBpm(1.0f);
			}
		});
		btn = findButton(view, ViewIds.tempoUpFine);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.adjustBpm(0.1f);
			}
		});
		
		View v = view.findViewById(ViewIds.ratioSection);
		v.setVisibility(View.VISIBLE);
		setFixedHeight(view.findViewById(ViewIds.ratioSpacer), outerMargin, padding,
				outerMargin, largePadding);
		// The ratio bar indexes EmulatorCore.getRatios(): max 26 means entries 0..26, and the
		// start index comes from indexOfRatio for the current beat count and division.
		final EmulatorCore.Fraction[] ratios = EmulatorCore.getRatios();
		final int beats = state.getBeatCount();
		final int div = state.getDivision();
		final TextView rateText = (TextView) view
				.findViewById(ViewIds.rateText);
		rateText.setText(res.getString(StringIds.rateFormat,
				NumberFormats.formatRatio((float) state.getRate())));
		final int index = EmulatorCore.indexOfRatio(beats,
				div);

		Prefs.getDefaultPrefs(activity3);

		final SeekBar ratioBar = (SeekBar) view.findViewById(ViewIds.ratioSeekBar);
		ratioBar.setMax(26);
		ratioBar.setProgress(index);
		ratioBar
				.setOnSeekBarChangeListener(new SeekBarListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							EmulatorCore.Fraction frac = ratios[progress];
							// Passes denominator before numerator, the same order the step buttons
							// use.
							state.setTimeSignature(frac.denominator, frac.numerator);
						}
						// Runs on every change, so the step buttons refresh the rate text through
						// their own setProgress call.
						rateText.setText(res.getString(StringIds.rateFormat,
								NumberFormats.formatRatio((float) state.getRate())));
					}
				});
		final CustomButton ratioDownButton = findButton(view, ViewIds.ratioDown);
		ratioDownButton.setGravity(Gravity.CENTER);
		ratioDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps down one entry, clamped at 0, and does nothing at the bottom;
				// setTimeSignature runs before setProgress, so the listener's fromUser=false pass
				// shows the new rate.
				int pos = ratioBar.getProgress();
				--pos;
				if (pos < 0)
					pos = 0;

				if (pos != ratioBar.getProgress()) {
					EmulatorCore.Fraction frac = EmulatorCore.getRatios()[pos];
					state.setTimeSignature(frac.denominator, frac.numerator);

					ratioBar.setProgress(pos);
				}
			}
		});
		final CustomButton ratioUpButton = findButton(view, ViewIds.ratioUp);
		ratioUpButton.setGravity(Gravity.CENTER);
		ratioUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mirror of the down button, clamped at 26, the bar's max.
				int pos = ratioBar.getProgress();
				++pos;
				if (pos > 26)
					pos = 26;

				if (pos != ratioBar.getProgress()) {
					EmulatorCore.Fraction frac = EmulatorCore.getRatios()[pos];
					state.setTimeSignature(frac.denominator, frac.numerator);
					
					ratioBar.setProgress(pos);
				}
			}
		});

		v = view.findViewById(ViewIds.optionsSection);
		v.setVisibility(View.VISIBLE);
		setFixedHeight(view.findViewById(ViewIds.optionsSpacer), outerMargin,
				padding, outerMargin, largePadding);

		// When PreferenceChecker reports no support the toggle comes from findDisabledToggle; its
		// listener and text are still set.
		final CustomToggleButton multiToggle;
		if (PreferenceChecker.isSupported()) {
			multiToggle = findToggle(view, ViewIds.multiToggle);
		} else {
			multiToggle = findDisabledToggle(view, ViewIds.multiToggle);
		}
		multiToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CompoundButton b = (CompoundButton) v;
				boolean value = b.isChecked();
				// isReady is sampled before setEnabled; a false result from setEnabled reverts the
				// text to off, and if it also was not ready beforehand a toast shows and the
				// toggle is unchecked, whereas ready-but-failing changes only the text.
				boolean pm = PreferenceChecker.isReady();
				final boolean cm = PreferenceChecker.setEnabled(value);
				if (!cm) {
					multiToggle.setText(res.getString(StringIds.multiToggleOffText));
				}

				if (!pm && !cm) {
					Toast.makeText(activity3, res.getString(StringIds.multiToggleUnavailable),
							Toast.LENGTH_SHORT).show();
					b.setChecked(false);
				}
			}
		});
		// Initial text shows getCount when enabled, otherwise the off text; later counts arrive
		// through ToggleCountListener.
		multiToggle.setChecked(PreferenceChecker.isEnabled());
		if (PreferenceChecker.isEnabled()) {
			multiToggle.setText(res.getString(StringIds.multiToggleCountFormat,
					Integer.valueOf(PreferenceChecker.getCount())));
		} else {
			multiToggle.setText(res.getString(StringIds.multiToggleOffText));
		}

		// Stays registered while the dialog is open and is cleared in onDismiss.
		PreferenceChecker.setCountListener(new ToggleCountListener(this, multiToggle, res));

		final CustomToggleButton fullToggle;
		if (PreferenceChecker.isSupported()) {
			fullToggle = findToggle(view, ViewIds.fullToggle);
		} else {
			fullToggle = findDisabledToggle(view, ViewIds.fullToggle);
		}
		fullToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CompoundButton b = (CompoundButton) v;
				boolean value = b.isChecked();
				PreferenceChecker.setFullMode(value);
			}
		});
		fullToggle.setChecked(PreferenceChecker.isFullMode());

		
		// The latency bar is offset by EmulatorCore.counter: progress p means value counter+p, and
		// max 300-counter puts the top at 300, so with counter at -50 progress 0..350 covers
		// -50..300.
		final int sVal = EmulatorCore.getSpeed();
		final TextView speedText = (TextView) view
				.findViewById(ViewIds.latencyText);
		speedText.setText(res.getString(StringIds.latencyCompFormat,
				NumberFormats.formatSigned(sVal)));

		final SeekBar speedBar = (SeekBar) view.findViewById(ViewIds.latencySeekBar);
		speedBar.setMax(300-EmulatorCore.counter);
		speedBar.setProgress(sVal - EmulatorCore.counter);
		speedBar
				.setOnSeekBarChangeListener(new SeekBarListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Saves only on a user drag that changes the value; programmatic
						// setProgress from the buttons is skipped here because those buttons save
						// for themselves.
						if (fromUser) {
							int val = EmulatorCore.counter + progress;
							if (val != EmulatorCore.getSpeed()) {
								saveLatencyComp(val);

								speedText.setText(res.getString(StringIds.latencyCompFormat,
										NumberFormats.formatSigned(val)));
							}
						}
					}
				});
		final CustomButton speedDownButton = findButton(view, ViewIds.latencyDown);
		speedDownButton.setGravity(Gravity.CENTER);
		speedDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clamped at EmulatorCore.counter, the bar's bottom.
				int val = EmulatorCore.getSpeed() - 1;
				val = val < EmulatorCore.counter ? EmulatorCore.counter : val;
				saveLatencyComp(val);

				speedBar.setProgress(val - EmulatorCore.counter);
				speedText.setText(res.getString(StringIds.latencyCompFormat,
						NumberFormats.formatSigned(val)));
			}
		});
		final CustomButton speedUpButton = findButton(view, ViewIds.latencyUp);
		speedUpButton.setGravity(Gravity.CENTER);
		speedUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clamped at 300, the bar's top.
				int val = EmulatorCore.getSpeed() + 1;
				val = val > 300 ? 300 : val;
				saveLatencyComp(val);

				speedBar.setProgress(val - EmulatorCore.counter);
				speedText.setText(res.getString(StringIds.latencyCompFormat,
						NumberFormats.formatSigned(val)));
			}
		});
		final CustomButton speedResetButton = findButton(view, ViewIds.latencyReset);
		speedResetButton.setGravity(Gravity.CENTER);
		speedResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sets the value to 0 and moves the bar to progress 0 minus counter.
				int val = 0;
				saveLatencyComp(val);

				speedBar.setProgress(val - EmulatorCore.counter);
				speedText.setText(res.getString(StringIds.latencyCompFormat,
						NumberFormats.formatSigned(val)));
			}
		});
		
		// On dismiss the count listener is removed, state clears its pending dialog and the field
		// is nulled so a new dialog can be opened.
		playbackRateDialog = new ExtendedAlertBuilder(activity3).setView(view).create();
		playbackRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				PreferenceChecker.setCountListener(null);
				state.clearPendingDialog();
				playbackRateDialog = null;
			}
		});
		// state gets the tempo label before the dialog is shown.
		state.attachTempoLabel(seekLabel);
		playbackRateDialog.show();
	}
	
	/**
	 * Builds the metronome dialog with song and mixer buttons, a loop toggle and a volume slider;
	 * a second call while it is open returns at once.
	 */
	void showMetronomeVolumeDialog() {
		if (this.metronomeVolumeDialog != null)
			return;
		
		final Resources res = getResources();
		final View view = LayoutInflater.from(activity3).inflate(LayoutIds.metronomeDialog, null);
		applyFrameBackground(view.findViewById(ViewIds.dialogFrame));

		final View v = view.findViewById(ViewIds.dialogSpacer);
		setFixedHeight(v, outerMargin, padding, outerMargin, largePadding);
		
		final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity3);
		
		// Song is enabled only when isIdle() and mixer only when isIdleState(); both clicks
		// recheck EmulatorCore.isAnyActive(), since that can change while the dialog is open.
		final CustomButton songBtn;
		if (this.isIdle()) {
			songBtn = findButton(view, ViewIds.songButton);
		} else {
			songBtn = findDisabledButton(view, ViewIds.songButton);
		}
		songBtn.setText(res.getString(StringIds.songButtonFormat, res.getString(StringIds.featureName)));
		songBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!EmulatorCore.isAnyActive()) {
					notifyPanelChanged();
					if (panel != null)
						panel.onRefresh();
				}
			}
		});
		
		final CustomButton mixerBtn;
		if (this.isIdleState()) {
			mixerBtn = findButton(view, ViewIds.mixerButton);
		} else {
			mixerBtn = findDisabledButton(view, ViewIds.mixerButton);
		}
		mixerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!EmulatorCore.isAnyActive()) {
					// notifyPanelChanged comes first so the panel's completion callback will close
					// this dialog; pause runs only when handleBackPressed returns true.
					notifyPanelChanged();
					if (handleBackPressed()) {
						pause();
					}
					if (panel != null)
						panel.showControlDialog();
				}
			}
		});
		
		final CustomToggleButton loopToggle = findToggle(view, ViewIds.loopToggle);
		loopToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CompoundButton b = (CompoundButton)v;
		        boolean isChecked = b.isChecked();
		        state.setLoopFlag(isChecked);
			}
		});
		loopToggle.setChecked(state.hasEngine());

		// Max 50 with progress at level minus 50 gives a 50..100 percent range; a stored 75 sits
		// at progress 25.
		final int sVal = PolyphonicSource.getLevelPercent();
		final TextView speedText = (TextView) view.findViewById(ViewIds.metronomeVolumeText);
		speedText.setText(res.getString(StringIds.metronomeVolumeFormat, Integer.valueOf(sVal)));

		final SeekBar speedBar = (SeekBar) view.findViewById(ViewIds.metronomeVolumeSeekBar);
		speedBar.setMax(50);
		speedBar.setProgress(sVal - 50);
		speedBar.setOnSeekBarChangeListener(new SeekBarListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					int val = 50 + progress;
					// Unchanged values do nothing; otherwise the level is applied to
					// PolyphonicSource before it is stored and the text updated.
					if (val != PolyphonicSource.getLevelPercent()) {
						PolyphonicSource.setLevelPercent(val);
						Prefs.Reader.Writer editor = prefs.edit();
						editor.putInt("metronomeVolumePercent", val);
						editor.apply();

						speedText.setText(res.getString(StringIds.metronomeVolumeFormat, Integer.valueOf(val)));
					}
				}
			}
		});
		
		metronomeVolumeDialog = new ExtendedAlertBuilder(activity3).setView(view).create();
		metronomeVolumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				metronomeVolumeDialog = null;
			}
		});
		metronomeVolumeDialog.show();
	}
	
	/**
	 * Builds the misc dialog with an edit button and the overlay toggle; a second call while it is
	 * open returns at once.
	 */
	void showMiscDialog() {
		if (this.miscDialog != null)
			return;
		
		final Resources res = getResources();
		final View view = LayoutInflater.from(activity3).inflate(LayoutIds.miscDialog, null);
		applyFrameBackground(view.findViewById(ViewIds.dialogFrame));

		final View v = view.findViewById(ViewIds.dialogSpacer);
		setFixedHeight(v, outerMargin, padding, outerMargin, largePadding);
		
		Prefs.getDefaultPrefs(activity3);
		
		final CustomButton editBtn;
		// Enabled only while a sweep is active, and the click rechecks that before sending slot 0
		// to the panel and closing the dialog.
		if (EmulatorCore.isSweepActive()) {
			editBtn = findButton(view, ViewIds.editButton);
		} else {
			editBtn = findDisabledButton(view, ViewIds.editButton);
		}
		editBtn.setText(res.getString(StringIds.editButtonFormat, res.getString(StringIds.featureName)));
		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (EmulatorCore.isSweepActive()) {
					if (panel != null)
						panel.onSlotChanged(0);
					dismissMiscDialog();
				}
			}
		});
		
		final CustomToggleButton blurToggle = findToggle(view, ViewIds.overlayToggle);
		blurToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CompoundButton b = (CompoundButton)v;
		        boolean isChecked = b.isChecked();
		        state.setOverlayVisible(isChecked);
			}
		});
		blurToggle.setChecked(state.inReady);
		
		miscDialog = new ExtendedAlertBuilder(activity3).setView(view).create();
		miscDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				miscDialog = null;
			}
		});
		miscDialog.show();
	}

	protected void dismissMetronomeVolumeDialog() {
		// Local copy keeps the null check and the dismiss on one reference; the dismiss listener
		// is what clears the field.
		Dialog d1 = metronomeVolumeDialog;
		if (d1 != null) {
			d1.dismiss();
		}
	}

	protected void dismissMiscDialog() {
		Dialog d1 = miscDialog;
		if (d1 != null) {
			d1.dismiss();
		}
	}

	/**
	 * The color is chosen first and applied through a post, while the fill changes at once.
	 */
	void updateProgress(int position, final HorizontalProgressBar progressBar) {
		updateProgressColor(position, progressBar);
		progressBar.setProgress(position);
	}

	@Override
	protected void saveLatencyComp(int val) {
		super.saveLatencyComp(val);
        state.reset();
	}

	@Override
	public void release() {
		super.release();

		RepeatTimer rt = refreshTimer;
		if (rt != null) {
			rt.stop();
		}
		
        PatternEditor ss = state;
        if (ss != null) {
	        ss.clearPlayback();
	        state.release2();
        }

        BaseCommonScreen und = navigationHandler;
        if (und != null) {
        	und.release();
        	navigationHandler = null;
        }
	}

	@Override
	public void attachViewGroup(ViewGroup parent) {
		super.attachViewGroup(parent);
		
		final Resources res = getResources();
		
		setupProgressBar();
		setupTransportButtons(findView(ViewIds.transportBar), itemClickHandler);
		setupMainControls();

		final CustomPaddingButton menuButton = (CustomPaddingButton) findView(ViewIds.exitButton);
		menuButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_texit.png", false)));
		setupPaddedButton(menuButton, res.getString(StringIds.exitLabel));
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity3.onBack();
			}
		});
		
		final CustomPaddingButton menuButton2 = (CustomPaddingButton) findView(ViewIds.menuButton);
		menuButton2.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_tmenu.png", false)));
		setupPaddedButton(menuButton2, res.getString(StringIds.menuLabel));
		// The shared menu art carries no word, so the caption is the word and gets its size.
		menuButton2.setCustomTextBoxFactor(0.4f);
		menuButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (panel != null)
					panel.showDefaultTabDialog();
			}
		});
		// Returns true even without a panel, so a long press never also fires the tap that opens
		// the default tab dialog.
		menuButton2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (panel != null)
					panel.showBankDialog();
				return true;
			}
		});

		final CustomPaddingButton menuButton3 = (CustomPaddingButton) findView(ViewIds.settingsButton);
		menuButton3.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
				TintDrawables.createStateDrawable(2, "rbutton_cmnland_tmenu.png", false)));
		setupPaddedButton(menuButton3, res.getString(StringIds.settingsMenuLabel));
		menuButton3.setCustomTextBoxFactor(0.4f);
		// Settings open only when a navigation handler has been set.
		menuButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (navigationHandler != null)
					navigationHandler.showSettingsDialog();
			}
		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (navigationHandler != null) {
			navigationHandler.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		if (navigationHandler != null) {
			navigationHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	/**
	 * Binder handed to setupTransportButtons; each bind call wires the given panel through
	 * bindTransportButtons.
	 */
	BaseCommonScreen.TransportBinder itemClickHandler = new BaseCommonScreen.TransportBinder() {
		@Override
		public void bind(ParameterPanel panel) {
			bindTransportButtons(panel);
		}
	};
	
}
