package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import ui.list.TextArrayAdapter;
import app.collections.SparseMap;
import common.DialogListeners;
import app.audio.util.DeviceSupport;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.filebrowser.FileBrowserDialog;
import app.fileio.Arrangement;
import app.fileio.FlagSet2;
import app.fileio.ProjectFileIo;
import fileio.ProjectState;
import app.fileio.SampleFileHelper;
import app.fileio.SynthState;
import app.midi.MidiTrack;
import app.midi.NoteState;
import platform.BaseHandler;
import platform.PrefsApi;
import app.display.StorageUtils;
import sequencer.SettingsLimits;
import sequencer.SongState;
import app.sequencer.TrackSet;
import tasks.BackgroundTasks;
import app.ui.ConfirmCallback;
import app.ui.IndexCallback;
import app.ui.StatusListener;
import widgets.SeekBarListener;

public abstract class BaseEditorActivity extends BaseGameScreen {

	private static boolean lockFlag;
	private static boolean busyFlag;
	private static ConfirmCallback pendingConfirmCallback;
	protected static SparseMap<Bundle> pendingBundles = new SparseMap<Bundle>();
	static Dialog activeDialog2 = null;
	static String lastPatternName = null;
	static String lastFileName = null;
	static Dialog secondaryDialog = null;
	static int selectedIndex = -1;
	Dialog errorDialog = null;
	Dialog auxiliaryDialog = null;

	static class PatternMessageHandler extends BaseHandler {
		/**
		 * A weak reference lets a destroyed activity be collected while messages are still queued.
		 * Messages that arrive after that are dropped.
		 */
		private final WeakReference<BaseEditorActivity> activityRef;

		PatternMessageHandler(BaseEditorActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseEditorActivity activity = activityRef.get();
			if (activity == null) return;
			// Messages that do not carry a TrackSet are ignored.
			if (msg.obj instanceof TrackSet) {
				TrackSet set = (TrackSet) msg.obj;
				activity.showSoundSetOptions(set, msg.arg1);
			}
		}
	}

	static class MidiLoadHandler extends BaseHandler {
		private final WeakReference<BaseEditorActivity> activityRef;

		MidiLoadHandler(BaseEditorActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseEditorActivity activity = activityRef.get();
			if (activity == null) return;
			if (msg.obj instanceof MidiTrack) {
				MidiTrack track = (MidiTrack) msg.obj;
				activity.showItemList(track);
			}
		}
	}

	/**
	 * targetMode 0 imports the whole song, 1 imports into the selected scene only, and 2 hands the
	 * result to the UI for a direct load. `kind` picks which of the three load paths runs.
	 */
	public void importPattern(final String path, final int kind, final int slotIndex, final int targetMode, final ConfirmCallback callback) {
		final boolean importWholeSong = (targetMode == 0);
		final boolean importSceneOnly = (targetMode == 1);
		final boolean loadDirect = (targetMode == 2);
		int totalSteps;
		if (importWholeSong) {
			// A whole-song import reports progress over three passes of every track's length.
			// Other modes report two passes over the track count.
			totalSteps = state.getTrackCountTimesLength() + state.getTrackCountTimesLength() + state
					.getTrackCountTimesLength();
		} else {
			totalSteps = state.getTrackCount() + state.getTrackCount();
		}

		progressDrawer.setMax(totalSteps);

		// Only a non-song import aimed at a slot inside the valid range resets that slot. Every
		// other case releases resources first.
		if (!importWholeSong && (slotIndex >= 0) && (slotIndex < SettingsLimits.threshold)) {
			resetAndSelect(slotIndex);
		} else {
			releaseResources3();
		}

		System.gc();
		final Handler handler = new PatternMessageHandler(this);
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				// If another import holds the lock, this task ends here. Neither the finally block
				// nor the progress hide is reached.
				if (!tryAcquireLock()) {
					return;
				}

				try {
					StatusListener progressListener = new StatusListener() {
						@Override
						public void onStart() {
							progressDrawer.setStage(1);
						}

						@Override
						public void onProgress(int current) {
							progressDrawer.setProgress(current);
						}
					};

					TrackSet soundSet;
					switch (kind) {
						case 2:
							soundSet = createSoundSetSample(path, kind, progressListener);

							// A direct load leaves the song state untouched. It hands the sound
							// set and target slot to the handler, so showSoundSetOptions runs
							// outside this background task.
							if (loadDirect) {
								FlagSet2 settings = new FlagSet2();
								settings.flag1 = true;
								settings.flag2 = true;
								settings.flag4 = true;
								settings.flag5 = true;
								// Unlike the kind 0 direct load, flags 6 to 8 are cleared here.
								settings.flag6 = false;
								settings.flag7 = false;
								settings.flag8 = false;
								settings.flag9 = true;
								settings.flag10 = true;
								soundSet.settings = settings;
								soundSet.album = null;
								soundSet.genre = null;
								Message msg = new Message();
								msg.obj = soundSet;
								msg.arg1 = slotIndex;
								handler.sendMessage(msg);
							} else {
								// The paused state is flushed before reset or apply, so the import
								// does not mix with pending edits.
								state.flushIfPaused();

								if (importWholeSong) {
									state.reset(progressListener);
								}

								soundSet.configureFirstMidi();

								Arrangement proj = new Arrangement();
								proj.initWithTrack(soundSet);
								proj.title = soundSet.title;

								if (importWholeSong) {
									SynthState projCopy = ProjectFileIo.convert(proj, true, progressListener);

									if (projCopy.name != null) {
										// The label is the project folder path joined with the
										// name and that folder's extension.
										projCopy.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), projCopy.name + SampleFileHelper.getFolderExtension(19));
									}

									projCopy.apply(state, progressListener);
								} else if (importSceneOnly) {
									int sharedIndex = state.getSharedIndex();
									// A scene-only import needs one selected scene. -1 aborts
									// through the RuntimeException catch below, which reports the
									// path and still unlocks.
									if (sharedIndex == -1) {
										throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
									}
									ProjectFileIo.convert(proj, false, progressListener).applyAt(state, sharedIndex, progressListener);
								}

								// The callback runs after the imported data is applied but before
								// the reload, so it sees the new state before any redraw.
								if (callback != null) {
									callback.onConfirm();
								}

								// A whole-song import reloads everything and clears the track
								// task. A scene import only reloads the pattern and marks a
								// redraw.
								if (importWholeSong) {
									state.reloadAll();
									state.clearTracksTask();
								} else if (importSceneOnly) {
									state.reloadPattern();
									state.markRedraw();
								}
							}
							break;
						// Kind 1 has no direct-load branch. It always goes through the
						// flush-and-apply path, even when targetMode is 2.
						case 1:
							soundSet = createSoundSetSample(path, kind, progressListener);

							state.flushIfPaused();

							if (importWholeSong) {
								state.reset(progressListener);
							}

							soundSet.configureFirst();

							Arrangement proj = new Arrangement();
							proj.initWithTrack(soundSet);
							proj.title = soundSet.title;

							if (importWholeSong) {
								SynthState projCopy = ProjectFileIo.convert(proj, true, progressListener);

								if (projCopy.name != null) {
									projCopy.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), projCopy.name + SampleFileHelper.getFolderExtension(19));
								}

								projCopy.apply(state, progressListener);
							} else if (importSceneOnly) {
								int sharedIndex = state.getSharedIndex();
								if (sharedIndex == -1) {
									throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
								}
								ProjectFileIo.convert(proj, false, progressListener).applyAt(state, sharedIndex, progressListener);
							}

							if (callback != null) {
								callback.onConfirm();
							}

							if (importWholeSong) {
								state.reloadAll();
								state.clearTracksTask();
							} else if (importSceneOnly) {
								state.reloadPattern();
								state.markRedraw();
							}
							break;
						case 0:
							soundSet = createSoundSetSample(path, kind, progressListener);

							if (loadDirect) {
								FlagSet2 settings = new FlagSet2();
								settings.flag1 = true;
								settings.flag2 = true;
								settings.flag4 = true;
								settings.flag5 = true;
								settings.flag6 = true;
								settings.flag7 = true;
								settings.flag8 = true;
								settings.flag9 = true;
								settings.flag10 = true;
								soundSet.settings = settings;
								soundSet.album = null;
								soundSet.genre = null;
								Message msg = new Message();
								msg.obj = soundSet;
								msg.arg1 = slotIndex;
								handler.sendMessage(msg);
							} else {
								state.flushIfPaused();

								if (importWholeSong) {
									state.reset(progressListener);
								}

								Arrangement projArrangement = new Arrangement();
								projArrangement.initWithTrack(soundSet);
								projArrangement.title = soundSet.title;

								if (importWholeSong) {
									SynthState projCopy = ProjectFileIo.convert(projArrangement, true, progressListener);

									if (projCopy.name != null) {
										projCopy.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), projCopy.name + SampleFileHelper.getFolderExtension(19));
									}

									projCopy.apply(state, progressListener);
								} else if (importSceneOnly) {
									int sharedIndex = state.getSharedIndex();
									if (sharedIndex == -1) {
										throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern into!");
									}
									ProjectFileIo.convert(projArrangement, false, progressListener).applyAt(state, sharedIndex, progressListener);
								}

								if (callback != null) {
									callback.onConfirm();
								}

								if (importWholeSong) {
									state.reloadAll();
									state.clearTracksTask();
								} else if (importSceneOnly) {
									state.reloadPattern();
									state.markRedraw();
								}
							}
							break;
					}
					System.gc();
				} catch (RuntimeException e) {
					sendErrorMessage("Unable to load Pattern '" + path + "'!", e);
				} finally {
					// Runs on success and on failure alike, so the progress bar is hidden and the
					// session lock released once the lock was taken.
					progressDrawer.hide();
					unlockSession();
				}

			} });
	}

	void loadSlot(int slot) {
		showNameDialog(slot, 13, false);
	}

	void showSettingsDialog() {
		// Only one settings dialog can be open. The field is cleared on dismiss, which allows the
		// next one to open.
		if (errorDialog != null) {
			return;
		}

		final Resources res = getResources();
		LayoutInflater factory = LayoutInflater.from(hostActivity);
		View list = factory.inflate(LayoutIds.editorSettingsDialog, null);

		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView1));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView2));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView3));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView4));
		BaseCommonScreen.applyFrameBackground(list.findViewById(ViewIds.frameView5));

		final PrefsApi.PrefsStore prefs = PrefsApi.getDefaultPrefs(hostActivity);
		final CheckBox snapToZeroCheckbox = list.findViewById(ViewIds.snapMarkerCheckbox);
		// Each control starts from the current WaveformEditor value. Every change updates that
		// static value and the stored preference together.
		snapToZeroCheckbox.setChecked(WaveformEditor.autoUpdateEnabled);
		snapToZeroCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WaveformEditor.autoUpdateEnabled = isChecked;
				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putBoolean("seSnapMarkerToZeroPass", isChecked);
				editor.apply();
			}
		});

		int zeroRange = WaveformEditor.snapRange;
		final TextView zeroPassLabel = list.findViewById(ViewIds.zeroPassLabel);
		zeroPassLabel.setText(res.getString(StringIds.zeroPassRangeFormat, zeroRange));
		final SeekBar zeroPassSeek = list.findViewById(ViewIds.zeroPassSeek);
		zeroPassSeek.setMax(59);
		// The bar stores (range - 5) / 5, so a range of 50 starts at progress 9. With max 59 the
		// bar covers 5 to 300 in steps of 5. A stored range that is not a multiple of 5 is rounded
		// down on the bar.
		zeroPassSeek.setProgress((zeroRange - 5) / 5);
		zeroPassSeek.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				// Only user drags are saved. The minus and plus buttons call setProgress
				// themselves, and this guard keeps that call from writing the preference a second
				// time.
				if (!fromUser) return;

				// Inverse of the setProgress mapping above: progress 9 gives 5 + 45 = 50.
				int v = 5 + 5 * p; // Steps of 5
				WaveformEditor.snapRange = v;
				zeroPassLabel.setText(res.getString(StringIds.zeroPassRangeFormat, v));

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seZeroPassScanRange", v);
				editor.apply();
			}
		});

		int xf1 = WaveformEditor.scrollStep;
		final TextView s1 = list.findViewById(ViewIds.smoothDelete1Label);
		s1.setText(res.getString(StringIds.smoothXfadeFormat, xf1, 1));
		final SeekBar ss1 = list.findViewById(ViewIds.smoothDelete1Seek);
		final SeekBar finalSs = ss1;
		final TextView finalS = s1;
		// Progress 0..495 maps to 5..500 ms through an offset of 5. This must match the clamps in
		// the minus and plus buttons below.
		ss1.setMax(500 - 5);
		ss1.setProgress(xf1 - 5);
		ss1.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				int v = 5 + p; // Steps of 1 ms
				WaveformEditor.scrollStep = v;
				finalS.setText(res.getString(StringIds.smoothXfadeFormat, v, 1));

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seSmoothDelete1XfadeMs", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.smoothDelete1Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.scrollStep - 1;
				if (vi < 5) vi = 5;
				WaveformEditor.scrollStep = vi;
				finalS.setText(res.getString(StringIds.smoothXfadeFormat, vi, 1));
				// Keeps the bar in step with the button change. The fromUser guard in the bar
				// listener stops this from writing the value again.
				finalSs.setProgress(vi - 5);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seSmoothDelete1XfadeMs", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.smoothDelete1Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.scrollStep + 1;
				if (vi > 500) vi = 500;
				WaveformEditor.scrollStep = vi;
				finalS.setText(res.getString(StringIds.smoothXfadeFormat, vi, 1));
				finalSs.setProgress(vi - 5);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seSmoothDelete1XfadeMs", vi);
				editor.apply();
			} });

		int xf2 = WaveformEditor.minSpacing;
		final TextView s2 = list.findViewById(ViewIds.smoothDelete2Label);
		s2.setText(res.getString(StringIds.smoothXfadeFormat, xf2, 2));
		final SeekBar ss2 = list.findViewById(ViewIds.smoothDelete2Seek);
		final SeekBar finalSs1 = ss2;
		final TextView finalS1 = s2;
		ss2.setMax(500 - 5);
		ss2.setProgress(xf2 - 5);
		ss2.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				int v = 5 + p; // Steps of 1 ms
				WaveformEditor.minSpacing = v;
				finalS1.setText(res.getString(StringIds.smoothXfadeFormat, v, 2));

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seSmoothDelete2XfadeMs", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.smoothDelete2Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minSpacing - 1;
				if (vi < 5) vi = 5;
				WaveformEditor.minSpacing = vi;
				finalS1.setText(res.getString(StringIds.smoothXfadeFormat, vi, 2));
				finalSs1.setProgress(vi - 5);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seSmoothDelete2XfadeMs", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.smoothDelete2Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minSpacing + 1;
				if (vi > 500) vi = 500;
				WaveformEditor.minSpacing = vi;
				finalS1.setText(res.getString(StringIds.smoothXfadeFormat, vi, 2));
				finalSs1.setProgress(vi - 5);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seSmoothDelete2XfadeMs", vi);
				editor.apply();
			} });

		int db1 = WaveformEditor.minLevelDb;
		final TextView t1 = list.findViewById(ViewIds.noiseGate1Label);
		t1.setText(res.getString(StringIds.noiseGateFormat, db1, 1));
		final SeekBar db1Seek = list.findViewById(ViewIds.noiseGate1Seek);
		final SeekBar finalSs2 = db1Seek;
		final TextView finalT = t1;
		// Progress 0..34 maps to -40..-6 dB through an offset of 40. A stored level of -20 dB sits
		// at progress 20.
		db1Seek.setMax(40 - 6);
		db1Seek.setProgress(db1 + 40);
		db1Seek.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				// Progress 0 gives -40 dB and progress 34 gives -6 dB, the same bounds the minus
				// and plus buttons clamp to.
				int v = p - 40; // Steps of 1 dB
				WaveformEditor.minLevelDb = v;
				finalT.setText(res.getString(StringIds.noiseGateFormat, v, 1));

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seNoiseGate1ThresholdDb", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.noiseGate1Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minLevelDb - 1;
				if (vi < -40) vi = -40;
				WaveformEditor.minLevelDb = vi;
				finalT.setText(res.getString(StringIds.noiseGateFormat, vi, 1));
				finalSs2.setProgress(vi + 40);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seNoiseGate1ThresholdDb", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.noiseGate1Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.minLevelDb + 1;
				if (vi > -6) vi = -6;
				WaveformEditor.minLevelDb = vi;
				finalT.setText(res.getString(StringIds.noiseGateFormat, vi, 1));
				finalSs2.setProgress(vi + 40);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seNoiseGate1ThresholdDb", vi);
				editor.apply();
			} });

		int db2 = WaveformEditor.levelFloorDb;
		final TextView t2 = list.findViewById(ViewIds.noiseGate2Label);
		t2.setText(res.getString(StringIds.noiseGateFormat, db2, 2));
		final SeekBar db2Seek = list.findViewById(ViewIds.noiseGate2Seek);
		final SeekBar finalSs3 = db2Seek;
		final TextView finalT1 = t2;
		db2Seek.setMax(40 - 6);
		db2Seek.setProgress(db2 + 40);
		db2Seek.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				if (!fromUser) return;

				int v = p - 40; // Steps of 1 dB
				WaveformEditor.levelFloorDb = v;
				finalT1.setText(res.getString(StringIds.noiseGateFormat, v, 2));

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seNoiseGate2ThresholdDb", v);
				editor.apply();
			}
		});
		list.findViewById(ViewIds.noiseGate2Minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.levelFloorDb - 1;
				if (vi < -40) vi = -40;
				WaveformEditor.levelFloorDb = vi;
				finalT1.setText(res.getString(StringIds.noiseGateFormat, vi, 2));
				finalSs3.setProgress(vi + 40);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seNoiseGate2ThresholdDb", vi);
				editor.apply();
			} });
		list.findViewById(ViewIds.noiseGate2Plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vi = WaveformEditor.levelFloorDb + 1;
				if (vi > -6) vi = -6;
				WaveformEditor.levelFloorDb = vi;
				finalT1.setText(res.getString(StringIds.noiseGateFormat, vi, 2));
				finalSs3.setProgress(vi + 40);

				PrefsApi.PrefsStore.PrefsEditor editor = prefs.edit();
				editor.putInt("seNoiseGate2ThresholdDb", vi);
				editor.apply();
			} });

		errorDialog = new ExtendedAlertBuilder(hostActivity)
				.setView(list).create();
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				errorDialog = null;
			} });

		errorDialog.show();
	}

	void updateListChecks(ListView soundList, MidiTrack derivedMidi) {
		int midiCount = derivedMidi.eventCount;
		boolean mode0 = DeviceSupport.isModeZeroTwoOrThree();
		boolean mode1 = DeviceSupport.isModeZeroOneOrThree();

		int vetoId = 0;

		// Only entries with at least one note-on get an index. Indices run from 0 up in event
		// order and stop once lineCount is reached. Later entries keep whatever they had.
		for (int i = 0; i < midiCount; i++) {
			if (derivedMidi.noteOnCounts[i] > 0) {
				int type = derivedMidi.eventTypes[i];
				NoteState trackMid = derivedMidi.noteStates[i];
				// Type 9 entries are only marked in mode0 and take no index. Without mode0 they
				// need mode1 to get an index, flagged true.
				if (type == 9) {
					if (mode0) {
						trackMid.mark();
						continue;
					} else if (!mode1) {
						continue;
					}

					if (vetoId < SettingsLimits.lineCount) {
						trackMid.set(vetoId++, true);
					}
					continue;
				}

				// Entries that are not type 9 get an index, flagged false, only in mode1.
				if (!mode1) {
					continue;
				}

				if (vetoId < SettingsLimits.lineCount) {
					trackMid.set(vetoId++, false);
				}
			}
		}

		// The list and dialog button are refreshed after the indices are assigned, so they show
		// the new numbering.
		populateSlotList(soundList, derivedMidi);
		updateDialogButton(derivedMidi);
	}

	public void loadPatternSet(String name) {
		loadPatternSet(name, null);
	}

	protected void openProjectBrowser(final boolean force) {
		// Without ready storage no browser is opened.
		if (!StorageUtils.isStorageReady(hostActivity)) {
			showStorageUnavailable();
			return;
		}

		Resources res = getResources();
		// Ask for confirmation first while the project has unsaved changes
		if (!force) {
			SongState songState = state;
			// Unsaved changes need confirmation first. OK re-enters with force set, which skips
			// this check.
			if (ProjectState.hasChanged(songState.lastSaved, songState.current)) {
				new ExtendedAlertBuilder(hostActivity).setTitle(res.getString(StringIds.unsavedChangesTitle))
						.setMessage(res.getString(StringIds.unsavedChangesMessage, "Project"))
						.setPositiveButton(res.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								openProjectBrowser(true);
							}
						}).setNegativeButton(res.getString(StringIds.cancelLabel), DialogListeners.CANCEL).show();
				return;
			}
		}

		new FileBrowserDialog(hostActivity, 2).configure(19, force, state.projectName).setFilter(SampleFileHelper.defaultFilter)
				.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {
					@Override
					public void onFileSelected(String name) {
						// The force flag is passed on to the save together with the chosen name.
						saveProjectQuietly(name, force);
					}
				}).open();
	}

	protected void selectSlot(final IndexCallback callback) {
		final Resources res = getResources();
		final int slotCount = SettingsLimits.threshold;
		String[] slotNames = new String[slotCount];
		for (int i = 0; i < slotCount; i++) {
			slotNames[i] = BaseCommonScreen.getSlotName(i);
		}

		final ListView slotList = new ListView(hostActivity);
		slotList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		slotList.setItemsCanFocus(false);
		slotList.setFastScrollEnabled(false);
		slotList.setCacheColorHint(0);
		slotList.setAdapter(new TextArrayAdapter(hostActivity, LayoutIds.listItemSingleChoice, ViewIds.listItemText, slotNames));

		new ExtendedAlertBuilder(hostActivity).setTitle(res.getString(StringIds.selectSlotTitle)).setView(slotList)
				.setPositiveButton(res.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						int position = slotList.getCheckedItemPosition();
						// getCheckedItemPosition returns -1 when nothing is checked, so that case
						// falls to the no-selection toast.
						if (position >= 0 && position < slotCount) {
							if (callback != null) {
								callback.onSelected(position);
							} else {
								DialogUtils.showHint(hostActivity);
								releaseResources3();
							}
						} else {
							Toast.makeText(hostActivity, res.getString(StringIds.noSlotSelectedMessage), Toast.LENGTH_LONG).show();
							releaseResources3();
						}
					}
				}).setNegativeButton(res.getString(StringIds.cancelLabel), DialogListeners.CANCEL).show();
	}
}
