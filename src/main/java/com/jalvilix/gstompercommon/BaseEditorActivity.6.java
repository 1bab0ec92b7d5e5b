package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.MainHandler;
import app.display.PermissionRequest;
import app.display.SkinLoader;
import app.display.StorageUtils;
import display.ViewUtils;
import app.fileio.Arrangement;
import app.fileio.ProjectFileIo;
import app.fileio.SampleCollector;
import app.fileio.SampleFileHelper;
import app.fileio.SynthState;
import app.filebrowser.FileBrowserDialog;
import ui.list.TextArrayAdapter;
import app.midi.MidiTrack;
import midimap.MidiMapping;
import app.audio.util.PercussionNames;
import app.core.PlaybackSession;
import sampler.Sample;
import sampler.SampleLoader;
import sampler.SamplePool;
import samplefile.Annotation;
import samplefile.Annotations;
import app.touch.BaseScreen;
import app.sequencer.ChannelView;
import app.sequencer.ChannelView2;
import sequencer.PatternBuffer;
import app.sequencer2.PatternEditor;
import sequencer.PatternSource;
import sequencer.SettingsLimits;
import sequencer.SongState;
import sequencer.TrackCounts;
import app.sequencer.TrackSet;
import song.SongModel;
import tasks.BackgroundTasks;
import app.ui2.FaderControl;
import app.ui2.SlotControlView;

public abstract class BaseEditorActivity extends BaseGameScreen {
	static FaderControl cachedSession;
	private static boolean lockFlag;
	static WaveformEditor currentFragment;
	String editedFileName;
	String dialogName;
	ControllerDialog controller;
	BankEditorDialog bankEditor;
	static String lastEnteredName = null;
	static int pendingIndex = -1;
	static Dialog activeDialog4 = null;
	int adjustment;
	Dialog activeDialog = null;
	Dialog confirmDialog = null;
	Thread workerThread = null;
	boolean cancelRequested = false;
	boolean deferredRefresh = false;

	protected void startCapture(int index) {
		// Any cached session is stopped before capture starts or is abandoned.
		FaderControl session = cachedSession;
		if (session != null) {
			session.stop();
		}
		if (!SettingsLimits.isEnabled()) {
			scheduleCallback(null);
			return;
		}
		// Without an active engine, the recorder is reset and the task released instead of
		// starting a capture.
		if (state.getActiveEngine() == null) {
			PlaybackSession.currentEngine.recorder.reset();
			releaseActiveTask();
			return;
		}
		getResources();
		BackgroundTasks.execute(7, new CaptureTask(this, index));
	}

	public void loadPatternSet(final String a, final ConfirmCallback b) {
		getResources();
		// The progress bar size must match the steps reported during the load: three load-step
		// counts plus one per track. For example, 10 load steps and 8 tracks give 10 + 8 + 10 + 10
		// = 38.
		int totalSteps = state.getLoadSteps() + TrackCounts.getTrackCount() + state.getLoadSteps() + state.getLoadSteps();
		progressDrawer.show(totalSteps);
		releaseResources3();
		// Collects garbage after releasing resources so the load starts with that memory freed.
		System.gc();
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				// Only one load runs at a time. This return comes before the try, so unlockSession
				// is not called for a lock that was never taken.
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener progress = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.advance(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};

					state.prepareForLoad();
					state.setProgressListener(progress);
					Arrangement sample = createPresetSample(a, progress);
					SynthState summary = ProjectFileIo.convert(sample, false, progress);
					// The path is only derived when the converted result has a name. It is built
					// from folder 19 and that folder's extension.
					if (summary.name != null) {
						summary.path = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), summary.name + SampleFileHelper.getFolderExtension(19));
					}

					summary.apply(state, progress);
					ConfirmCallback ui = b;
					if (ui != null) {
						ui.onDone();
					}

					// Only one rescue notice is shown. Damage in the loaded file takes precedence
					// over damage found during conversion.
					if (sample.rescued) {
						sendInfoMessage("Corrupted/Inclomplete File Rescued!", "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
					} else if (summary.rescued) {
						sendInfoMessage("Corrupted/Inclomplete File Rescued!", "The file you were trying to convert was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
					}
					state.onProjectLoaded();
					System.gc();
					System.gc();
					state.clearTracksTask();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Pattern Set '" + a + "'!", e);
				} finally {
					progressDrawer.dismiss();
					unlockSession();
				}
			}
		});
	}

	protected void promptSaveScene(final int index, final boolean c) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		// c means the user has already accepted that embedded data will be saved. The yes button
		// re-enters with c set to true, which skips this check.
		if (!c) {
			SongState song = state;
			if (SampleCollector.hasAnyEmbeddedAtCursor(song.instrumentTracks, song.audioTracks)) {
				new ExtendedAlertBuilder(activity3).setTitle(resources.getString(StringIds.embeddedDataTitle)).setMessage(resources.getString(StringIds.embeddedDataMessage, "Scene")).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseEditorActivity.this.promptSaveScene(index, true);
					}
				}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
				return;
			}
		}
		int startIndex = 20;
		new FileBrowserDialog(activity3, 2).setModeWithHidden(startIndex, c).setRootEntryEnabled(SampleFileHelper.verbose).setDefaultName(index != -1 ? BaseCommonScreen.getPaddedText(index) + ": " : null).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String a) {
				BaseEditorActivity.this.saveScene(a, index, c);
			}
		}).show3();
	}

	@Override
	public void release() {
		releaseResources2();
		// Each dialog is released and its field cleared, so a second release does not touch it
		// again.
		PatternDialogBase controllerDialog = controller;
		if (controllerDialog != null) {
			controllerDialog.a();
			controller = null;
		}
		PatternDialogBase bankDialog = bankEditor;
		if (bankDialog != null) {
			bankDialog.a();
			bankEditor = null;
		}
	}

	/**
	 * Holds the activity weakly so a queued message does not keep it alive. If the activity is
	 * gone, the message is dropped, and objects other than TrackSet are ignored.
	 */
	static class PatternMessageHandler extends MainHandler {
		private final WeakReference<BaseEditorActivity> activityRef;

		PatternMessageHandler(BaseEditorActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			BaseEditorActivity activity = activityRef.get();
			if (activity != null) {
				Object obj = message.obj;
				if (obj instanceof TrackSet) {
					activity.showSoundSetOptions((TrackSet) obj, message.arg1);
				}
			}
		}
	}
	
	protected void resetSlot(int index) {
		PatternEditor editor = ((ChannelView2) state.audioTracks[index].channelView).panel;
		editor.refreshIfChanged();
		if (hasChannelViews()) {
			for (int i10 = 0; i10 < editor.channels.length; i10++) {
				((ChannelView) editor.channels[i10]).refreshIfVisible(i10);
			}
		}
		state.refreshMeters();
		state.refreshAll2();
		state.refreshStrips();
		state.refreshTracks(true, 1);
		state.refreshVoiceSet(1);
		state.refreshSlots(1);
	}
    
	public void openProject(String path) {
		loadProjectFile(path, null);
	}

	protected void renameSoundSet(final TrackSet a, final int index, final boolean c) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		int startIndex = 2;
		new FileBrowserDialog(activity3, 2).configure(startIndex, c, a.genre).setRootEntryEnabled(SampleFileHelper.verbose).setDefaultName(index != -1 ? BaseCommonScreen.getPaddedText(index) + ": " : null).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String selected) {
				BaseEditorActivity.this.saveSoundSetAsync(a, selected, c);
			}
		}).show3();
	}

	@Override
	public void pause() {
		Dialog dialog = activeDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	protected void requestWorkerCancel() {
		// The flag is only raised while a worker exists. The worker is expected to poll
		// cancelRequested.
		if (workerThread != null) {
			cancelRequested = true;
		}
	}

	public void loadProjectFile(final String a, final ConfirmCallback callback) {
		getResources();
		// The project load reports three load-step passes. For example, 12 steps each give a bar
		// of 36.
		int totalSteps = state.getLoadSteps() + state.getLoadSteps() + state.getLoadSteps();
		progressDrawer.show(totalSteps);
		releaseResources3();
		System.gc();
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener reporter = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.advance(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};
					state.prepareForLoad();
					state.setProgressListener(reporter);
					SynthState summary = resolveBankEntry(a, reporter);
					summary.apply(state, reporter);
					ConfirmCallback statusCallback = callback;
					if (statusCallback != null) {
						statusCallback.onDone();
					}
					if (summary.rescued) {
						sendInfoMessage("Corrupted/Inclomplete File Rescued!", "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
					}
					state.onProjectLoaded();
					System.gc();
					System.gc();
					state.clearTracksTask();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Project '" + a + "'!", e);
				} finally {
					progressDrawer.dismiss();
					unlockSession();
				}
			}
		});
	}

	protected void renamePreset(final int index, final boolean hasControllerSet) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		final PatternEditor target = ((ChannelView2) state.audioTracks[index].channelView).panel;
		Resources resources = getResources();
		// Same confirmation pattern as for scenes. Answering yes re-enters with hasControllerSet
		// true.
		if (!hasControllerSet && SampleCollector.hasEmbeddedInBank(target)) {
			new ExtendedAlertBuilder(activity3).setTitle(resources.getString(StringIds.embeddedDataTitle)).setMessage(resources.getString(StringIds.embeddedDataMessage, "VA\u2011Beast\u00a0Preset")).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseEditorActivity.this.renamePreset(index, true);
				}
			}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
			return;
		}
		// A save path is only derived when none exists and the name is non-empty. It is the folder
		// 3 path plus the name and the extension chosen by hasControllerSet.
		if (target.path == null) {
			String y10 = target.name;
			if (y10 != null && y10.length() > 0) {
				target.path = SampleFileHelper.joinPath(
						SampleFileHelper.getFolderPath(3),
						target.name
								+ SampleFileHelper.getSaveExtension(3, hasControllerSet));
			}
		}
		new FileBrowserDialog(activity3, 2).configure(3, hasControllerSet, target.path)
				.setRootEntryEnabled(SampleFileHelper.verbose)
				.setDefaultName(BaseCommonScreen.getLabelText(index) + ": ")
				.setFileCallback(new FileBrowserDialog.FileCallback() {
					@Override
					public void accept(String path) {
						BaseEditorActivity.this.savePreset(path, index, target, hasControllerSet);
						// The entered path is remembered after savePreset is called.
						BaseEditorActivity.lastEnteredName = path;
					}
				})
				.show3();
	}

	protected void showProgressOverlay() {
		// Both outcomes clear permissionRequest so a finished request is not kept.
		permissionRequest = new PermissionRequest(activity3, 2,
				new ConfirmCallback() {
					@Override
					public void onDone() {
						BaseEditorActivity.this
								.showErrorDialog2();
						permissionRequest = null;
					}
				},
				new ConfirmCallback() {
					@Override
					public void onDone() {
						BaseEditorActivity.this
								.showAboutDialog2();
						permissionRequest = null;
					}
				});
		permissionRequest.request();
	}

	public void loadScene(final String a, final int selectedLaneIndex) {
		getResources();
		int totalSteps = state.getSceneLoadSteps() + state.getSceneLoadSteps();
		progressDrawer.show(totalSteps);
		// A lane index in [0, SettingsLimits.threshold) resets and selects that lane. Any other
		// value, including -1, only releases resources.
		if (selectedLaneIndex >= 0 && selectedLaneIndex < SettingsLimits.threshold) {
			resetAndSelect(selectedLaneIndex);
		} else {
			releaseResources3();
		}
		System.gc();
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener progress = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.advance(1);
						}

						@Override
						public void onProgress(int progressValue) {
							progressDrawer.setProgress(progressValue);
						}
					};

					state.prepareForLoad();
					int resolvedSelection = state.getSelectedScene();
					// A selected scene of -1 means there is no single target. Throwing here sends
					// the load through the error message path, and the finally block still
					// dismisses progress and unlocks.
					if (resolvedSelection == -1) {
						throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to load the Scene into!");
					}
					SynthState summary = resolvePresetEntry(a, progress);
					// The scene is applied into the resolved slot rather than replacing the whole
					// project.
					summary.applyAt(state, resolvedSelection, progress);
					state.onSceneLoaded();
					state.refresh();
					System.gc();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Scene '" + a + "'!", e);
				} finally {
					progressDrawer.dismiss();
					unlockSession();
				}
			}
		});
	}

	void openSlotMenu(int index) {
		showPatternNameDialog(12, index, false);
	}

	protected void showChooserDialog(ListView view, MidiTrack track, int index) {
		String[] items;
		String trackName;
		int currentMode;
		int labelStart = 2;
		int captionStart = Integer.MAX_VALUE;
		Resources resources = getResources();
		boolean drums = MidiMapping.drumsMapped();
		boolean synths = MidiMapping.synthsMapped();

		if (drums && synths) {
			// With both mappings, items hold the header, the GM range label, pageSize captions
			// from index 2, then lineCount labels from pageSize + 2. For example, pageSize 16 and
			// lineCount 8 give 26 items: captions at 2..17 and labels at 18..25.
			int count = 2 + SettingsLimits.pageSize + SettingsLimits.lineCount;
			items = new String[count];
			items[0] = resources.getString(StringIds.chooserHeader);
			items[1] = PercussionNames.formatGmRangeLabel(SettingsLimits.pageSize);
			for (int i10 = 0; i10 < SettingsLimits.pageSize; i10++) {
				items[2 + i10] = BaseCommonScreen.getCaption(i10);
			}
			// captionStart marks where the label entries begin, and it is passed on as
			// currentMode. With drums only it stays Integer.MAX_VALUE, so no row counts as a label
			// row.
			captionStart = SettingsLimits.pageSize + 2;
			for (int i11 = 0; i11 < SettingsLimits.lineCount; i11++) {
				items[captionStart + i11] = BaseCommonScreen.getLabelText(i11);
			}
		} else if (drums) {
			items = new String[2 + SettingsLimits.pageSize];
			items[0] = resources.getString(StringIds.chooserHeader);
			items[1] = PercussionNames.formatGmRangeLabel(SettingsLimits.pageSize);
			for (int i12 = 0; i12 < SettingsLimits.pageSize; i12++) {
				items[2 + i12] = BaseCommonScreen.getCaption(i12);
			}
		} else if (synths) {
			items = new String[1 + SettingsLimits.lineCount];
			items[0] = resources.getString(StringIds.chooserHeader);
			int line = 0;
			while (line < SettingsLimits.lineCount) {
				int i13 = line + 1;
				items[i13] = BaseCommonScreen.getLabelText(line);
				line = i13;
			}
			// With synths only, labels start right after the header. labelStart becomes
			// Integer.MAX_VALUE, so no row is treated as a drum caption row.
			captionStart = 1;
			labelStart = Integer.MAX_VALUE;
		} else {
			// With neither drums nor synths mapped, there is nothing to choose and no dialog is
			// shown.
			return;
		}
		trackName = track.trackNames[index];
		currentMode = captionStart;
		new ExtendedAlertBuilder(activity3).setTitleWithIcon(resources.getString(StringIds.chooserTitle, trackName), null).setAdapter(
				new TextArrayAdapter(activity3, LayoutIds.listItem, ViewIds.listItemText, items),
				new ListItemClickListener(this, track, index, currentMode, resources, trackName, view, labelStart)).show();
	}

	void loadSampleFromPath(String str, boolean autoApply, boolean normalize) {
		Annotation annotation = Annotations.fromPath(str);
		loadSampleAsync(annotation, autoApply, normalize);
	}

	protected void openPresetMenu(int index) {
		showNameDialog(index, 11, false);
	}
	
    protected void confirmOverwrite(final String filePath, final int mode, final int index) {
		Resources resources = getResources();
		String suffix = resources.getString(StringIds.overwriteTitle);
		String label;
        String message;
	    switch (mode) {
	    case 1:
            message = BaseCommonScreen.getCaption(index);
			label = message + ": " + suffix;
		    break;
	    case 2:
		    // Mode 2 needs a selected pattern; without one the control dialog is dismissed and
		    // nothing is asked.
		    if (state.selectedPattern == -1) {
			    dismissControlDialog();
                return;
		    }
			String trackLabel = BaseCommonScreen.getLabelText(index);
			label = trackLabel + ": " + suffix;
			// Patterns are shown one-based, so selectedPattern 0 is displayed as pattern 1.
			message = trackLabel + " / " + resources.getString(StringIds.patternLabel, state.selectedPattern + 1) + " / " + SlotControlView.formatSlotName(state.selectedSlot);
		    break;
	    default:
		    dismissControlDialog();
            return;
	    }
		new ExtendedAlertBuilder(activity3).setTitle(label).setMessage(resources.getString(StringIds.overwriteMessage, message)).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseEditorActivity.this.loadSavedSample(filePath, mode, index);
			}
		}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
		// The control dialog is dismissed right after the confirmation is shown, whichever button
		// is later pressed.
		dismissControlDialog();
    }
    
	protected void refreshPattern(int index) {
		// While lockFlag is set, the refresh is not done. deferredRefresh records that one is
		// still owed.
		if (lockFlag) {
			deferredRefresh = true;
			return;
		}
			deferredRefresh = false;
			PatternEditor target = ((ChannelView2) state.audioTracks[index].channelView).panel;
			target.reset(true);
			if (hasChannelViews()) {
				for (int i10 = 0; i10 < target.channels.length; i10++) {
					target.channels[i10].clearSaved();
				}
			}
			state.refresh();
	}

	void loadSampleAsync(final Annotation annotation, final boolean autoApply, final boolean normalize) {
		// An overlay that is already showing is reused, so a load started during another one does
		// not reset its bar.
		if (!progressDrawer.isShowing()) {
			progressDrawer.show(100);
		}
		final StatusListener listener = new StatusListener() {
			@Override
			public void onStart() {
				progressDrawer.advance(1);
			}

			@Override
			public void onProgress(int current) {
				progressDrawer.setProgress(current);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					final Sample sample = SampleLoader.loadSample(annotation, listener);
					onSampleLoaded(sample, annotation, normalize);
					WaveformEditor fragment = currentFragment;
					if (fragment != null) {
						fragment.refresh();
						if (autoApply) {
							fragment.applyDefaults();
						}
					}
				} catch (Exception e) {
					sendErrorMessage("Unable to load Sample '" + annotation.name + "'!", e);
				} finally {
					// The info and confirm dialogs are closed even when loading fails.
					dismissInfoDialog();
					dismissConfirmDialog();
					progressDrawer.dismiss();
				}
			}
		});
	}

	protected void renamePattern(final int index) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		dialogName = null;
		SongModel song = state;
		final PatternEditor c = ((ChannelView2) song.audioTracks[index].channelView).panel;
		// The editor's lock is lifted while the browser is open. Only the cancel path puts it
		// back, so a confirmed pick leaves the editor unlocked.
		final boolean uiLockedByDialog = c.locked;
		if (uiLockedByDialog) {
			c.locked = false;
			song.updatePatternView(index);
		}
		new FileBrowserDialog(activity3, 1).setMode(15).setDefaultName(BaseCommonScreen.getLabelText(index) + ": ").setRootEntryEnabled(true).setExtraButton(resources.getString(StringIds.detailsButton), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseEditorActivity.this.onShowDetails();
			}
		}).setPreloadCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String filePath) {
				// A preview cancels the running worker only when dialogName is already set and
				// differs from the previewed path. dialogName is cleared just before the dialog
				// opens.
				if (BaseEditorActivity.this.dialogName != null && !BaseEditorActivity.this.dialogName.equals(filePath)) {
					BaseEditorActivity.this.dialogName = filePath;
					BaseEditorActivity.this.requestWorkerCancel();
				}
				BaseEditorActivity.this.openPresetMenu2(filePath, index, true);
			}
		}).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String filePath) {
				// Confirming releases resources, stops any preview worker and then rebuilds the
				// pattern view, in that order.
				BaseEditorActivity.this.releaseResources3();
				BaseEditorActivity.this.requestWorkerCancel();
				BaseEditorActivity.this.refreshPattern(index);
				BaseEditorActivity.this.state.updatePatternView(index);
			}
		}).setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BaseEditorActivity.this.requestWorkerCancel();
				BaseEditorActivity.this.resetSlot(index);
				if (uiLockedByDialog) {
					c.locked = true;
					BaseEditorActivity.this.state.updatePatternView(index);
				}
			}
		}).setBrowseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseEditorActivity.this.playTestNotes(index);
			}
		}).show3();
	}

	void openSlotDialog(int group, int index) {
		showSampleOptionsDialog(group, index, 4, false);
	}

	PatternBuffer copyBuffer(PatternSource source) {
		PatternBuffer buffer = new PatternBuffer(8, 16, null);
		// The source is prepared before reading. Only data[0] is copied into the new buffer,
		// inside a begin/end edit pair.
		source.prepare();
		buffer.beginEdit();
		buffer.data[0] = source.data[0];
		buffer.endEdit();
		return buffer;
	}

	public void loadSampleFile(final Annotation annotation, final int operation) {
		if (operation == 5 && !SamplePool.isLoaded(annotation.path)) {
			progressDrawer.show(100);
		}
		progressDrawer.show(100);
		final StatusListener listener = new StatusListener() {
			@Override
			public void onStart() {
				progressDrawer.advance(1);
			}

			@Override
			public void onProgress(int current) {
				progressDrawer.setProgress(current);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					final Sample sampleMono = SampleLoader.loadSample(annotation, listener);
					onSampleLoaded(sampleMono, annotation, true);
				} catch (Exception e) {
					sendErrorMessage("Unable to load Sample '" + annotation.name + "'!", e);
				} finally {
					progressDrawer.dismiss();
				}
			}
		});
	}
    
	protected void saveProject(final boolean z, final boolean a) {
		if (!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		Resources resources = getResources();
		// A soloed track triggers a warning first. Confirming re-enters with z false so the
		// warning is not shown again, and a is kept unchanged.
		if (z && state.anyTrackSoloed()) {
			String tracksName = SampleFileHelper.getFolderDisplayName(17);
			String soundsName = SampleFileHelper.getFolderDisplayName(19);
			new ExtendedAlertBuilder(activity3).setTitleWithIcon(resources.getString(StringIds.saveTitle, resources.getString(StringIds.projectName), "") + "?\n" + resources.getString(StringIds.saveWarning), SkinLoader.getDrawableById(IconIds.warning)).setMessage(resources.getString(StringIds.saveWarningMessage, tracksName, soundsName)).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseEditorActivity.this.saveProject(false, a);
				}
			}).setNegativeButton(resources.getString(StringIds.no), BaseScreen.cancelListener).show();
			return;
		}
		// When a is set, control goes to showAboutDialog instead of the file browser.
		if (a) {
			showAboutDialog(121, 17);
			return;
		}
		editedFileName = null;
		new FileBrowserDialog(activity3, 0).setMode(17).setRootEntryEnabled(true).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String path) {
				BaseEditorActivity.this.loadMidiFile(path);
			}
		}).show3();
	}

	void openSlotDialogAlt(int group, int index) {
		showSampleOptionsDialog(group, index, 22, false);
	}

	protected void onSampleLoaded(final Sample sample, final Annotation annotation, final boolean normalize) {
		WaveformEditor editor = currentFragment;
		if (editor == null) {
			return;
		}
		editor.setSample(sample, annotation, normalize);
		if (editor.isBasicMode() && ViewUtils.get(activity3).getBoolean("showSeBasicInfoConfirm", true)) {
			// Posted to the markers view so the info dialog is built from that view's queue rather
			// than the loading thread.
			editor.markers.post(new Runnable() {
				@Override
				public void run() {
					Resources resources = getResources();
					// showInfoOnce is given the same preference key checked above. The key
					// defaults to true, so the notice appears until that preference is changed.
					DialogUtils.showInfoOnce(activity3, resources.getString(StringIds.basicInfoTitle), resources.getString(StringIds.basicInfoMessage), "showSeBasicInfoConfirm");
				}
			});
		}
	}

	public void loadSoundSet(final String a, final int index) {
		progressDrawer.showIndeterminate();
		System.gc();
		// The handler is created here, before the task starts. The loaded TrackSet then reaches
		// showSoundSetOptions through the handler instead of being used directly on the worker
		// thread.
		Handler handler = new PatternMessageHandler(this);
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				if (!tryAcquireLock()) {
					return;
				}
				try {
					StatusListener progress = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.advance(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};
					// Sound sets are sized indeterminately because no step count is known before
					// resolving.
					TrackSet result = resolveSoundFile(a, progress);
					Message message = new Message();
					message.obj = result;
					message.arg1 = index;
					handler.sendMessage(message);
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Sound Set '" + a + "'!", e);
				} finally {
					progressDrawer.dismiss();
					unlockSession();
				}
			}
		});
	}

}
