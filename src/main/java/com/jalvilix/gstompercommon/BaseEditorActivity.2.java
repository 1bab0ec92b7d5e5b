package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.controls.HorizontalSeekBarListener;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.dialog.AlertDialogBuilder;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.DeviceFeatures;
import app.display.MainHandler;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.fileio.AppDirs;
import app.fileio.FlagSet2;
import app.fileio.SampleCollector;
import app.fileio.SampleFileHelper;
import app.fileio.StateApplier;
import app.layout.LayoutUtil;
import app.sequencer.SettingsLimits;
import app.sequencer.TrackSet;
import app.tasks.BackgroundTasks;
import app.tasks.PlaybackThread;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import app.ui2.FaderControl;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.audio.view.WaveformDetailVisualizer;
import com.jalvilix.audio.view.WaveformMarkers;
import com.jalvilix.audio.view.WaveformVisualizer;

import sampler.AudioWriter;
import sampler.Sample;
import sampler.SampleLoader;

import java.lang.ref.WeakReference;

public abstract class BaseEditorActivity extends BaseFragment {
	// Delivers the result of a background save back on the main thread.
	static class SaveResultHandler extends MainHandler {
		/**
		 * Held weakly so a save that finishes after the fragment is gone does not keep it alive.
		 * If it has already been collected, the result is dropped.
		 */
		private final WeakReference<BaseEditorActivity> owner;

		SaveResultHandler(BaseEditorActivity a_activity) {
			owner = new WeakReference<>(a_activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseEditorActivity activity = owner.get();
			if (activity == null) return;

			Object ob = msg.obj;
			if (ob instanceof FolderEntry) {
				FolderEntry entry = (FolderEntry)ob;
				// With loop set, the save came from a dialog flow: release the progress overlay,
				// then either close the dialog (mode 0) or ask about overwriting. Otherwise the
				// saved file is reloaded by its path.
				if (entry.loop) {
					activity.progressDrawer.release();
					if (entry.mode == 0) {
						activity.dismissControlDialog();
					} else {
						activity.confirmOverwrite(entry.label, entry.mode, entry.index);
					}
				} else {
					activity.loadSampleByName(entry.label, false, entry.enabled);
				}
			}
		}
	}

	static class FolderEntry {
		String label;
		int mode, index;
		boolean loop, enabled;
	}

	static WaveformEditor currentFragment;
	static PlaybackThread activeTask = null;
	static String currentSoundName = null;
	static int pendingIndex = -1;
	Dialog activeDialog = null;
	Dialog secondaryDialog = null;
	Thread workerThread = null;

	/**
	 * Reopens the bank dialog once a slot copy finishes.
	 */
	final SampleCopier.CopyDoneListener refreshCallback = new SampleCopier.CopyDoneListener() {
		@Override
		public void onDone() {
			showBankDialog();
		}
	};

	SampleSlotController controller;

	/**
	 * Builds a WaveformEditor bound to the views in a_view: text labels, start/middle/end seek
	 * bars, marker overlay and two channels of overview and detail waveforms. Listeners are wired
	 * here, and refreshAll runs last, once every listener is attached.
	 */
	WaveformEditor createSampleView(View a_view, AudioWriter.ExportSettings a_info, FaderControl a_sampleListener, int a_viewIndex, int a_lastViewIndex) {
		final WaveformEditor host = new WaveformEditor();
		host.viewIndex = a_viewIndex;
		host.lastViewIndex = a_lastViewIndex;
		host.sampleListener = a_sampleListener;
		host.playbackEngine = PlaybackSessionBase.secondaryEngine.engine;
		host.defaultSampleInfo = a_info;
		host.samplePath = activity.getPackageName();

		float atopgapOffset = LayoutUtil.dp(5.5F);
		float contentTopGap = LayoutUtil.dp(1.0F);
		host.nameView = (DynamicSolidTextView) a_view.findViewById(ViewIds.sw);
		host.nameView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.nameView.setTextColor(ColorTheme.getSubtextColor());
		LayoutUtil.setPadding(host.nameView, atopgapOffset, contentTopGap, atopgapOffset, 0.0F);
		host.startView = (DynamicSolidTextView) a_view.findViewById(ViewIds.gx);
		host.startView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.startView.setTextColor(ColorTheme.getSubtextColor());
		host.endView = (DynamicSolidTextView) a_view.findViewById(ViewIds.Nt);
		host.endView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.endView.setTextColor(ColorTheme.getSubtextColor());
		host.lengthView = (DynamicSolidTextView) a_view.findViewById(ViewIds.Rw);
		host.lengthView.setTypeface(AppSettings.typefaceRegular,AppSettings.screenDensity);
		host.lengthView.setTextColor(ColorTheme.getSubtextColor());
		LayoutUtil.setPadding(a_view.findViewById(ViewIds.ii), atopgapOffset, 0.0F, atopgapOffset, contentTopGap);

		host.startSeekBar = (HorizontalSeekBar) a_view.findViewById(ViewIds.zq);
		setupHorizontalSeekPlain(host.startSeekBar);
		host.middleSeekBar = (HorizontalSeekBar) a_view.findViewById(ViewIds.yq);
		setupHorizontalSeekPlain(host.middleSeekBar);
		host.endSeekBar = (HorizontalSeekBar) a_view.findViewById(ViewIds.xq);
		setupHorizontalSeekPlain(host.endSeekBar);

		final WaveformMarkers markers = (WaveformMarkers) a_view.findViewById(ViewIds.wz);
		host.markers = markers;

		final WaveformVisualizer primaryWaveform = (WaveformVisualizer) a_view.findViewById(ViewIds.yz);
		final WaveformVisualizer secondaryWaveform = (WaveformVisualizer) a_view.findViewById(ViewIds.zz);
		final WaveformDetailVisualizer primaryDetail = (WaveformDetailVisualizer) a_view.findViewById(ViewIds.nz);
		final WaveformDetailVisualizer secondaryDetail = (WaveformDetailVisualizer) a_view.findViewById(ViewIds.oz);

		host.primaryWaveform = primaryWaveform;
		host.secondaryWaveform = secondaryWaveform;
		host.primaryDetail = primaryDetail;
		host.secondaryDetail = secondaryDetail;

		float frameGap = BaseCommonScreen.frameGap;
		float lineGap = BaseCommonScreen.lineGap;

		LayoutUtil.setPadding(a_view.findViewById(ViewIds.Hj), frameGap, lineGap, frameGap, lineGap);
		LayoutUtil.setPadding(a_view.findViewById(ViewIds.Gj), frameGap, lineGap, lineGap, lineGap);

		// The editor starts with no sample loaded and no pending update before the views are
		// styled.
		host.unloadSample();
		host.clearUpdatePending();

		primaryWaveform.setScaleColor(AppSettings.backgroundColors[2]);
		primaryWaveform.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		primaryWaveform.setWaveformColor(ColorTheme.getPanelColor());
		primaryWaveform.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		primaryWaveform.setBackgroundColor(ColorTheme.getIconColor());
		// The primary views draw channel 0 and the secondary views draw channel 1.
		primaryWaveform.setCurrentCh(0);


		primaryDetail.setWaveSegmentSize(120);
		primaryDetail.setScaleColor(AppSettings.backgroundColors[2]);
		primaryDetail.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		primaryDetail.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		primaryDetail.setBackgroundColor(ColorTheme.getIconColor());
		primaryDetail.setCurrentCh(0);
		primaryDetail.setSeekable(true);
		primaryDetail.setOnCenterPosChangeListener(new WaveformDetailVisualizer.OnCenterPosChangeListener() {
			@Override
			public void onCenterPosChanged(WaveformDetailVisualizer a_wave, float a_pos) {
				// Seeking in the detail view is ignored while the sample plays.
				if (host.isPlaying()) return;

				final int newPos = host.clampByMode((int) a_pos);
				// a_pos is a float, so any fractional position counts as changed and snaps the
				// view. For example, 10.5 becomes 10 even when no clamping was needed.
				if (newPos != a_pos)
					a_wave.setCenterPos(newPos);
				host.setPosByMode(newPos);

				host.clampMiddlePos();
				host.updateByMode();

				// Keeps the second channel's detail view centred on the same position as this one.
				secondaryDetail.setCenterPos(newPos);
			}
		});
		primaryDetail.setOnDoubleClickListener(new WaveformDetailVisualizer.OnDoubleClickListener() {
			@Override
			public void onDoubleClick(WaveformDetailVisualizer a_wave) {
				host.cycleViewMode();
				host.redraw();
			}
		});

		secondaryWaveform.setScaleColor(AppSettings.backgroundColors[2]);
		secondaryWaveform.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		secondaryWaveform.setWaveformColor(ColorTheme.getPanelColor());
		secondaryWaveform.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		secondaryWaveform.setBackgroundColor(ColorTheme.getIconColor());
		secondaryWaveform.setCurrentCh(1);

		secondaryDetail.setWaveSegmentSize(120);
		secondaryDetail.setSecondaryScaleColor(ColorTheme.getHighlightColor());
		secondaryDetail.setScaleColor(AppSettings.backgroundColors[2]);
		secondaryDetail.setOverlayMask(SkinLoader.getDrawable("generic_glow_mask.9.png", true));
		secondaryDetail.setBackgroundColor(ColorTheme.getIconColor());
		secondaryDetail.setCurrentCh(1);
		secondaryDetail.setSeekable(true);
		secondaryDetail.setOnCenterPosChangeListener(new WaveformDetailVisualizer.OnCenterPosChangeListener() {
			@Override
			public void onCenterPosChanged(WaveformDetailVisualizer a_wave, float a_pos) {
				if (host.isPlaying()) return;

				final int newPos = host.clampByMode((int) a_pos);
				if (newPos != a_pos)
					a_wave.setCenterPos(newPos);
				host.setPosByMode(newPos);

				host.clampMiddlePos();
				host.updateByMode();

				// Mirrors the position into the first channel's detail view so both channels stay
				// aligned.
				primaryDetail.setCenterPos(newPos);
			}
		});
		secondaryDetail.setOnDoubleClickListener(new WaveformDetailVisualizer.OnDoubleClickListener() {
			@Override
			public void onDoubleClick(WaveformDetailVisualizer a_wave) {
				host.cycleViewMode();
				host.redraw();
			}
		});

		markers.setStartColor(ColorTheme.getBorderColor());
		markers.setEndColor(ColorTheme.getDividerColor());
		markers.setMiddleThumbColor(AppSettings.backgroundColors[2]);
		markers.setMiddleLineColor(ColorTheme.getHintColor());
		markers.setDrawMiddleMarker(true);
		markers.setDrawShadowOutside(true);
		markers.setShadowColor(AppSettings.backgroundColors[2]);
		markers.setAlpha(0.5F);
		markers.setThumbHeightFactor(0.15F);

		host.startSeekBar.setOnSeekBarChangeListener(new HorizontalSeekBarListener() {
			@Override
			public void onProgressChanged(HorizontalSeekBar a_seekBar, int a_progress, boolean a_fromUser) {
				// Only user drags are handled; calls that pass fromUser false return here.
				if (!a_fromUser) return;

				final int newValue = host.maxStartPos(a_progress);
				// The start is capped by maxStartPos. An out-of-range drag re-enters this listener
				// with the capped value, which then takes the else branch, and the bar is moved to
				// match.
				if (newValue != a_progress) {
					a_seekBar.getOnSeekBarChangeListener().onProgressChanged(a_seekBar, newValue, a_fromUser);
					a_seekBar.setProgress(newValue);
				} else {
					// While playing, the mode is only remembered in savedViewMode instead of
					// switched, and the middle clamp and redraw are skipped until playback ends.
					boolean followValue = host.isPlaying();
					if (followValue) host.savedViewMode = 0;
					else host.setViewMode(0);

					host.setStartPos(a_progress);
					markers.setStartPos(a_progress);
					if (!followValue) {
						host.clampMiddlePos();
						host.redraw();
					}
				}
			}

			@Override
			public void onStartTracking(HorizontalSeekBar a_seekBar) {
				if (WaveformEditor.autoUpdateEnabled) {
					final int curValue = a_seekBar.getProgress();
					final int newValue = (int) host.getSnappedStart();
					if (newValue != curValue) {
						onProgressChanged(a_seekBar, newValue, true);
						// The middle marker moves with the start only when it sat exactly on the
						// old start value and nothing is playing.
						if (!host.isPlaying() && host.getMiddlePos() == curValue) {
							host.setMiddlePos(newValue);
							host.updateMiddlePos();
						}
					}
					// Runs with auto update on even when snapping left the value unchanged.
					host.commitStart(newValue);
				}
			}
		});

		host.endSeekBar.setOnSeekBarChangeListener(new HorizontalSeekBarListener() {
			@Override
			public void onProgressChanged(HorizontalSeekBar a_seekBar, int a_progress, boolean a_fromUser) {
				if (!a_fromUser) return;

				// Mirrors the start bar: the end is held at or above minEndPos, and an
				// out-of-range value is re-applied through the listener itself.
				final int newValue = host.minEndPos(a_progress);
				if (newValue != a_progress) {
					a_seekBar.getOnSeekBarChangeListener().onProgressChanged(a_seekBar, newValue, a_fromUser);
					a_seekBar.setProgress(newValue);
				} else {
					boolean followValue = host.isPlaying();
					if (followValue) host.savedViewMode = 1;
					else host.setViewMode(1);

					host.setEndPos(a_progress);
					markers.setEndPos(a_progress);
					if (!followValue) {
						host.clampMiddlePos();
						host.redraw();
					}
				}
			}
			@Override
			public void onStartTracking(HorizontalSeekBar a_seekBar) {
				if (WaveformEditor.autoUpdateEnabled) {
					final int curValue = a_seekBar.getProgress();
					final int newValue = (int) host.getSnappedEnd();
					if (newValue != curValue) {
						onProgressChanged(a_seekBar, newValue, true);
						// Same rule as for the start: a middle marker lying on the old end follows
						// it to the snapped end.
						if (!host.isPlaying() && host.getMiddlePos() == curValue) {
							host.setMiddlePos(newValue);
							host.updateMiddlePos();
						}
					}
					host.commitEnd(newValue);
				}
			}
		});

		host.middleSeekBar.setOnSeekBarChangeListener(new HorizontalSeekBarListener() {
			@Override
			public void onProgressChanged(HorizontalSeekBar a_seekBar, int a_progress, boolean a_fromUser) {
				if (!a_fromUser) return;

				final int newValue = host.clampMiddle(a_progress);
				if (newValue != a_progress) {
					a_seekBar.getOnSeekBarChangeListener().onProgressChanged(a_seekBar, newValue, a_fromUser);
					a_seekBar.setProgress(newValue);
				} else {
					host.setViewMode(2);
					host.setMiddlePos(a_progress);
					markers.setMiddlePos(a_progress);
					host.redraw();
				}
			}
			@Override
			public void onStartTracking(HorizontalSeekBar a_seekBar) {
				// followPlayback stays true only while the middle bar is being dragged.
				host.setScrollPos(a_seekBar.getProgress());
				host.followPlayback = true;
			}
			@Override
			public void onStopTracking(HorizontalSeekBar a_seekBar) {
				host.followPlayback = false;
			}
		});

		host.refreshAll();
		return host;
	}

	protected void saveSampleAsync(final Sample a_sample, final String a_path, final int a_mode, final int a_index, final boolean a_loop, final boolean a_enabled) {
		if (!progressDrawer.isShowing()) {
			// A shorter show delay is used for dialog-driven (loop) saves than for plain saves.
			progressDrawer.showDelayed(a_loop ? 100 : 200);
		}
		final Handler handler = new SaveResultHandler(this);
		// The listener callbacks fire on the background task, not on the thread that called this
		// method.
		BackgroundTasks.run(3, new Runnable() {
			@Override public void run() {
				try {
					StatusListener listener = new StatusListener() {
						@Override public void onStart() { progressDrawer.setPhase(1); }
						@Override public void onProgress(int value) { progressDrawer.setProgress(value); }
					};
					SampleLoader.save(a_sample, a_path, listener);
				} catch (Exception e) {
					sendErrorMessage("Unable to save Sample '" + a_path + "'!", e);
				} finally {
					// This runs in finally, so the handler is notified even when the save threw.
					// The dialog or reload step therefore follows a failed save too, after the
					// error message was sent.
					Message message = new Message();
					FolderEntry entry = new FolderEntry();
					entry.label = a_path;
					entry.mode = a_mode;
					entry.index = a_index;
					entry.loop = a_loop;
					entry.enabled = a_enabled;
					message.obj = entry;
					handler.sendMessage(message);
				}
			}
		});
	}

	protected void checkStoragePermission(final boolean a_overwrite) {
		if (IsolatedStorageUtils.isRestricted(activity)) {
			IsolatedStorageUtils.requestAccess(activity, 19, new ConfirmCallback() {
				@Override
				public void onConfirmed() {
					exportFile(a_overwrite);
				}
			});
		} else {
			exportFile(a_overwrite);
		}
	}

	protected void checkFeatureAndStart() {
		Resources resources = getAppResources();
		if (!DeviceFeatures.hasRequiredFeature(activity)) {
			new AlertDialogBuilder(activity)
				.setTitle(resources.getString(StringIds.ef))
				.setMessage(resources.getString(StringIds.df))
				.setPositiveButton(resources.getString(StringIds.s6), LayoutUtil.dismissListener)
				.show();
			return;
		}
		// API 23 is the first level with runtime permission requests.
		if (Build.VERSION.SDK_INT >= 23) {
			startWithRuntimePermissions();
		} else {
			startWithoutRuntimePermissions();
		}
	}

	void bindSampleButtons(View a_view, final int a_padId) {
		BaseCommonScreen.applyFrameBackground(a_view.findViewById(ViewIds.Jj));

		BaseCommonScreen.findButton(a_view, ViewIds.Ca).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String padName = BaseCommonScreen.getPaddedText(a_padId);
				try { controller.saveSlot(a_padId, padName, 3); } catch (NullPointerException e) {}
			}
		});

		BaseCommonScreen.findButton(a_view, ViewIds.Da).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try { controller.clearSlot(a_padId); } catch (NullPointerException e) {}
			}
		});
	}

	protected void saveCurrentSample(Sample a_sample) {
		final WaveformEditor s1e = currentFragment;
		// The directory is created only when the current sample has no stored file yet.
		// currentFragment must be non-null here.
		if (s1e.hasStoredFile(s1e.currentSample) == false) {
			AppDirs.ensureDir(activity.getPackageName(), 0);
		}
		String sampleName = s1e.currentSample.name;
		String path = AppDirs.resolvePath(activity.getPackageName(), sampleName);
		// View indices travel as mode and index. With loop false, the result handler reloads the
		// saved file by path instead of closing a dialog.
		saveSampleAsync(a_sample, path, s1e.viewIndex, s1e.lastViewIndex, false, false);
	}

	protected void runWithSampleAccess(final int a_padId, final boolean a_start) {
		if (IsolatedStorageUtils.isRestricted(activity)) {
			// A pad prefix is added to the prompt only when a pad is given. -1 means no pad, and
			// the prefix is then null.
			String text = (a_padId != -1) ? BaseCommonScreen.getPaddedText(a_padId) + ": ": null;
			IsolatedStorageUtils.requestAccessWithPrefix(activity, 20, text, new ConfirmCallback() {
				@Override
				public void onConfirmed() {
					releaseActiveTask(a_padId, a_start);
				}
			});
		} else {
			releaseActiveTask(a_padId, a_start);
		}
	}

	/**
	 * Synchronized so that checking and clearing the shared static activeTask happen together.
	 */
	protected synchronized void stopActiveTask() {
		if (activeTask != null) {
			// When another container is showing, the task keeps running and stays referenced.
			if (getActiveContainer() != mainContainer) {
				return;
			}
			activeTask.cancel();
			activeTask = null;
		}
	}

	void bindLoadButtons(final View a_view, final int a_padId) {
		BaseCommonScreen.applyFrameBackground(a_view.findViewById(ViewIds.Jj));

		BaseCommonScreen.findButton(a_view, ViewIds.Ca).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String padName = BaseCommonScreen.getPaddedText(a_padId);
				try { controller.loadSlot(a_padId, padName, 0, refreshCallback); } catch (NullPointerException e) {}
			}
		});
		BaseCommonScreen.findButton(a_view, ViewIds.Tb).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String padName = BaseCommonScreen.getPaddedText(a_padId);
				try { controller.loadSlot(a_padId, padName, 2, refreshCallback); } catch (NullPointerException e) {}
			}
		});
	}

	public void saveSoundSetAsync(final TrackSet set, final String a_filePath, final boolean overWrite) {
		progressDrawer.show();
		releaseResources3();

		BackgroundTasks.run(3, new Runnable() {
			@Override public void run() {
				// If the session lock is not obtained the save is skipped entirely. The finally
				// block that releases the overlay and unlocks runs only after the lock was taken.
				if (tryAcquireLock() == false) return;
				StatusListener listener = new StatusListener() {
					@Override public void onStart() { progressDrawer.setPhase(1); }
					@Override public void onProgress(int value) { progressDrawer.setProgress(value); }
				};

				try {
					SampleFileHelper.saveSoundSet(set, a_filePath, overWrite, listener);
				} catch (Exception e) {
					sendErrorMessage("Unable to save Sound Set '" + a_filePath + "'!", e);
				} finally {
					progressDrawer.release();
					unlockSession();
				}
			}
		});
	}

	protected void showSettingsDialog(final int a_padId, final boolean a_ignoreWarning) {
		if (StorageUtils.isStorageReady(activity) == false) {
			showStorageUnavailable();
			return;
		}
		Resources resources = getAppResources();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View lView = inflater.inflate(LayoutIds.o1, null);
		BaseCommonScreen.applyFrameBackground(lView.findViewById(ViewIds.Yi));
		BaseCommonScreen.applyFrameBackground(lView.findViewById(ViewIds.oj));
		BaseCommonScreen.applyFrameBackground(lView.findViewById(ViewIds.th));

		TextView textView = (TextView)lView.findViewById(ViewIds.Bu);
		textView.setText(resources.getString(StringIds.k8));
		final FlagSet2 flagSet = new FlagSet2(true);

		final CheckBox effects = (CheckBox)lView.findViewById(ViewIds.Yf);
		effects.setChecked(flagSet.flag1);
		final CheckBox mixer = (CheckBox)lView.findViewById(ViewIds.Pf);
		mixer.setChecked(flagSet.flag2);
		final CheckBox reverb = (CheckBox)lView.findViewById(ViewIds.Tf);
		reverb.setChecked(flagSet.flag4);
		final CheckBox nto = (CheckBox)lView.findViewById(ViewIds.Xf);
		nto.setChecked(flagSet.flag5);
		final CheckBox fx = (CheckBox)lView.findViewById(ViewIds.hg);
		fx.setChecked(flagSet.flag6);
		final CheckBox patterns = (CheckBox)lView.findViewById(ViewIds.jg);
		patterns.setChecked(flagSet.flag7);
		final CheckBox automation = (CheckBox)lView.findViewById(ViewIds.ng);
		automation.setChecked(flagSet.flag8);
		final CheckBox skins = (CheckBox)lView.findViewById(ViewIds.Pe);
		skins.setChecked(flagSet.flag9);
		final CheckBox layout = (CheckBox)lView.findViewById(ViewIds.sf);
		layout.setChecked(flagSet.flag10);
		final CheckBox samples = (CheckBox)lView.findViewById(ViewIds.Rf);
		// The samples box maps to flag3 even though it is listed last. The positive button writes
		// it back to the same flag.
		samples.setChecked(flagSet.flag3);

		lView.findViewById(ViewIds.S).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_view) {
				// Select-all and select-none below change only enabled boxes; disabled boxes keep
				// their state.
				if (effects.isEnabled()) effects.setChecked(true);
				if (mixer.isEnabled()) mixer.setChecked(true);
				if (reverb.isEnabled()) reverb.setChecked(true);
				if (nto.isEnabled()) nto.setChecked(true);
				if (fx.isEnabled()) fx.setChecked(true);
				if (patterns.isEnabled()) patterns.setChecked(true);
				if (automation.isEnabled()) automation.setChecked(true);
				if (skins.isEnabled()) skins.setChecked(true);
				if (layout.isEnabled()) layout.setChecked(true);
				if (samples.isEnabled()) samples.setChecked(true);
			}
		});
		lView.findViewById(ViewIds.S6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_view) {
				if (effects.isEnabled()) effects.setChecked(false);
				if (mixer.isEnabled()) mixer.setChecked(false);
				if (reverb.isEnabled()) reverb.setChecked(false);
				if (nto.isEnabled()) nto.setChecked(false);
				if (fx.isEnabled()) fx.setChecked(false);
				if (patterns.isEnabled()) patterns.setChecked(false);
				if (automation.isEnabled()) automation.setChecked(false);
				if (skins.isEnabled()) skins.setChecked(false);
				if (layout.isEnabled()) layout.setChecked(false);
				if (samples.isEnabled()) samples.setChecked(false);
			}
		});

		// After the warning is confirmed the dialog reopens with a_ignoreWarning true, so the
		// check is not repeated.
		if (a_ignoreWarning == false && SampleCollector.needsWarning(songState.instrumentTracks, songState.audioTracks)) {
			new AlertDialogBuilder(activity)
				.setTitle(resources.getString(StringIds.m1))
				.setMessage(resources.getString(StringIds.l1, "Sound\u00a0Set"))
				.setPositiveButton(resources.getString(StringIds.s6), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showSettingsDialog(a_padId, true);
					}
				})
				.setNegativeButton(resources.getString(StringIds.y0), LayoutUtil.cancelListener)
				.show();
			return;
		}

		String padName = (a_padId != -1) ? BaseCommonScreen.getPaddedText(a_padId) + ": " : "";
		new AlertDialogBuilder(activity)
			.setTitle(padName + resources.getString(StringIds.i8, SampleFileHelper.getTypeLabel(2, a_ignoreWarning), ""))
			.setView(lView)
			.setPositiveButton(resources.getString(StringIds.s6), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					flagSet.flag1 = effects.isChecked();
					flagSet.flag2 = mixer.isChecked();
					flagSet.flag4 = reverb.isChecked();
					flagSet.flag5 = nto.isChecked();
					flagSet.flag6 = fx.isChecked();
					flagSet.flag7 = patterns.isChecked();
					flagSet.flag8 = automation.isChecked();
					flagSet.flag9 = skins.isChecked();
					flagSet.flag10 = layout.isChecked();
					flagSet.flag3 = samples.isChecked();

					// The track set is built only on confirm, so it reflects song state at that
					// moment rather than when the dialog opened.
					TrackSet set = StateApplier.createTrackSet(a_padId, songState);
					set.flags = flagSet;
					confirmThenRun(set, a_padId, a_ignoreWarning);
				}
			})
			.setNegativeButton(resources.getString(StringIds.y0), LayoutUtil.cancelListener)
			.show();
	}

	protected void refreshSampleState() {
		final WaveformEditor s1fragment = currentFragment;
		// Playback is stopped before any reload so the editor does not keep playing stale data.
		if (null != s1fragment) if (s1fragment.isPlaying()) {
			s1fragment.stopPlayback();
		}

		// A reload happens only while global settings or the current playback session is active.
		if (SettingsLimits.isGlobalActive() || PlaybackSession.current.isActive()) {
			applyAndReload(0);
		}
	}
}
