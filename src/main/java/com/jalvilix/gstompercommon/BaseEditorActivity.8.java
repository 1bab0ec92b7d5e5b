package com.jalvilix.gstompercommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import app.audio.SynthAudioSource;
import app.ui2.FaderControl;
import app.audio.util.DeviceSupport;
import app.dialog.ExtendedAlertBuilder;
import app.display.MainHandler;
import app.display.StorageUtils;
import engine.EngineSettings;
import app.filebrowser.FileBrowserDialog;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.fileio.SfzState;
import app.fileio.SynthState;
import listeners.DialogListeners;
import app.midi.MidiTrack;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import sequencer.SoundBank;
import sequencer.SynthChannel;
import app.core.PlaybackSession;
import app.ui.StatusListener;
import sampler.Sample;
import synth.SoundResult;
import threads.BackgroundTasks;
import threads.PlaybackThread;
import threads.TimerCallback;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomTabHost;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseEditorActivity extends BaseFragment {
	static FaderControl facade;
	static Dialog tabDialog = null;
	static String lastPatternName = null;
	static PlaybackThread activeTask = null;
	static String pendingText = null;
	static String pendingName = null;
	static String lastEnteredName = null;
	static Dialog activeDialog2 = null;
	static Dialog bankDialog = null;
	static int pendingIndex = -1;
	String currentName;
	String selectedName;
	Dialog activeDialog3 = null;
	Thread workerThread = null;
	boolean cancelRequested = false;
	AlertDialog alertDialog = null;

	/**
	 * Holds the activity and the task only weakly, so a queued message keeps neither alive. If
	 * either is gone by delivery time, the message is dropped.
	 */
	static class SoundLoadHandler extends MainHandler {
		private final WeakReference<BaseEditorActivity> activityRef;
		private final WeakReference<SoundLoadTask> taskRef;

		SoundLoadHandler(BaseEditorActivity activity, SoundLoadTask task) {
			activityRef = new WeakReference<>(activity);
			taskRef = new WeakReference<>(task);
		}

		@Override
		public void handleMessage(Message message) {
			BaseEditorActivity activity = activityRef.get();
			SoundLoadTask task = taskRef.get();
			if(activity != null && task != null) {
				SoundResult result = (SoundResult) message.obj;
				// A null result means the load produced nothing. Load state and views are reset
				// and the progress indicator is closed. Neither success branch ends progress here.
				if(result == null) {
					activity.resetLoadState();
					activity.refreshLoadViews();
					activity.progressHost.endProgress();
				} else if(task.isReplace()) {
					activity.replaceSound(result);
				} else {
					activity.applyLoadedSound(result, task.getName(), task.trackIndex, task.loadMode, false, true);
				}
			}
		}
	}

	/**
	 * The stored label survives only for entries inside folder 19. Otherwise it is rebuilt from
	 * folder 19, the name and that folder's extension, e.g. name "Pad" becomes folder19 joined
	 * with "Pad" plus the extension.
	 */
	SynthState resolveBankEntry(String entryName, StatusListener listener) {
		SynthState state = SampleFileHelper.loadSampleFile(entryName, listener);
		if(!entryName.startsWith(SampleFileHelper.getFolderPath(19))) {
			state.label = null;
		}
		if(state.label == null) {
			state.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(19), 
					state.name+SampleFileHelper.getFolderExtension(19));
		}
		// Autosave entries keep neither name nor label, even the one just rebuilt. This check must
		// stay last.
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.name = null;
			state.label = null;
		}		
		return state;
	}

	protected void showNameDialog(final int index, int fileMode,
								  boolean showSettingsOnly) {
		// Nothing opens without usable storage; an error dialog is shown instead.
		if(!StorageUtils.isStorageReady(activity3)) {
			showErrorDialog();
			return;
		}
		final Resources r = getResources();

		// Settings-only mode skips the browser and audition logic. It hands the slot index to
		// request 104 under the "synthSeqIndex" key.
		if(showSettingsOnly) {
			Bundle args = new Bundle();
			args.putInt("synthSeqIndex", index);
			openFileBrowser(104, fileMode, args);
		} else {
			currentName = null;

			final ChannelView2 ch = ((SynthChannel) state.slots[index].instrument).channel;
			// Remembers whether this call unmuted the channel. Only then does cancel mute it
			// again.
			final boolean autoMuted;

			//Unmute while the browser is open, restored on cancel
			if((autoMuted = ch.muted)) {
				ch.muted = false;

				state.refreshPanels(index);
			}
	
			new FileBrowserDialog(activity3, 1)
			.setMode(fileMode)
			.setRootEntryEnabled(fileMode == 3? SampleFileHelper.rootEntryEnabled: false)
			.setDefaultName(BaseCommonScreen.getLabelText(index) + ": ")
			.setExtraButton(r.getString(StringIds.Y2), new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					onShowDetails();
				}
			})
			.setPreloadCallback(new FileBrowserDialog.FileCallback() {
				// Each preview loads the preset into the slot with the audition flag set. A
				// running worker is cancelled only when a different, already-known name arrives.
				@Override public void accept(String name) {
					if(currentName != null && !currentName.equals(name)) {
						currentName = name;
						requestWorkerCancel();
					}
					loadPreset(name, index, true);
				}
			})
			.setFileCallback(new FileBrowserDialog.FileCallback() {
				// On confirm the worker is stopped and the slot's pattern and panels are redrawn.
				// The chosen name is kept for later use.
				@Override public void accept(String name) {
					releaseResources3();
					requestWorkerCancel();

					refreshPattern(index);
					state.refreshPanels(index);

					lastEnteredName = name;
				}
			})
			.setCancelListener(new DialogInterface.OnCancelListener() {
				// Cancel resets the slot and restores the mute state it had before the browser
				// opened.
				@Override public void onCancel(DialogInterface dlg) {
					requestWorkerCancel();

					resetSlot(index);
					
					if(autoMuted) {
						ch.muted = true;
					
						state.refreshPanels(index);
					}
				}
			})
			.setBrowseClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					playTestNotes(index);
				}
			})
			.show3();
		}
	}

	/**
	 * Same label rules as resolveBankEntry, but against folder 20.
	 */
	SynthState resolvePresetEntry(String entryName, StatusListener listener) {
		SynthState state = SampleFileHelper.loadSample(entryName, listener); 
		if(!entryName.startsWith(SampleFileHelper.getFolderPath(20))) {
			state.label = null;
		}
		if(state.label == null) {
			state.label = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(20), 
					state.name+SampleFileHelper.getFolderExtension(20));
		}
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.name = null;
			state.label = null;
		}		
		return state;
	}

	protected void captureSample(final Sample.ExportSettings plan) {
        // The facade hears of the capture start even if a capture is already running and the
        // method returns right after.
        FaderControl f = facade;
        if(f != null) {
            f.onCaptureStart();
		}
		if(EmulatorCore.isGlobalActive()) {
			return;
		}
		BackgroundTasks.run(7, new Runnable() {
			@Override public void run() {
				try {
					// The free storage figure is stored into the plan before loading, on the
					// background thread.
					plan.speakerConfig = StorageUtils.getAvailableMegabytes(activity3);
					
					state.loadCaptured(plan);
					
					state.refreshDisplay();
					startSampleThread(playbackWatcher);
				} catch(Exception e) {
					sendErrorMessage("Unable to capture Sample from Mic!", e);
					releaseActiveTask();
					state.refreshDisplay();
				}
			}
		});
	}
	
	boolean onPadTouched2(int x, int y, int index, int bank, boolean tapped2, View v) {
		//16 pads per bank
		int padIndex = bank*16 + index;
		if(padIndex >= EmulatorCore.threshold) {
			return false;
		}
		// With a cursor active the touch goes to onPadTouched; otherwise the flat index is
		// selected directly.
		if(state.hasCursor()) {
			onPadTouched(x, y, index, bank, tapped2, v);
			return true;
		}
		selectPadIndex(x, y, padIndex);
		return true;
	}
	
	/**
	 * Same label rules as the other resolvers, applied to genre and album against folder 2.
	 */
	SoundBank resolveSoundFile(String entryName, StatusListener listener) {
		SoundBank state = SampleFileHelper.loadBouncedSet(entryName, listener);

		if(!entryName.startsWith(SampleFileHelper.getFolderPath(2))) {
			state.genre = null;
		}
		if(state.genre == null) {
			state.genre = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(2), 
					state.album+SampleFileHelper.getFolderExtension(2));
		}
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.album = null;
			state.genre = null;
		}			
		return state;
	}
	
	/**
	 * Synchronized so at most one playback thread exists. A second call while one runs does
	 * nothing.
	 */
	protected synchronized void startSampleThread(TimerCallback r) {
		if(activeTask == null) {
			// No thread is started when the container no longer matches the one this fragment
			// holds.
			if(container() != container) return;
		
			// 1000 ms period, at lowest priority so it yields to audio and UI work.
			PlaybackThread task = new PlaybackThread(r, 1000L);
			task.setPriority(Thread.MIN_PRIORITY);
			activeTask = task;
			task.start();
		}
	}
	
	@Override
	public void onBackPressed() {
        showPendingDialog();
	}

	public void selectPad(int x, int y, boolean silent, View v) {
        // Row-major index, 16 pads per row: x=3, y=2 gives 35.
        onPadTapped(x + (y * 16), EngineSettings.DEFAULT_RECORDER, silent, v);
	}

	void showDefaultTabDialog() {
		showTabDialog(null);
	}

	void releaseResources2() {
        // The engine is stopped before it is reset. The facade is notified only after both.
        PlaybackSession.currentEngine.stopEngine();
        PlaybackSession.currentEngine.resetEngine();

        FaderControl f = facade;
        if(f != null) {
            f.onCaptureStop();
        }
	}

	public void onPadTapped(int index, boolean cancel, boolean dismiss, View v) {
		// Out-of-range indexes are ignored silently, without toast or refresh.
		if(index >= 0 && index < EmulatorCore.threshold) {
            final Resources r = getResources();

            //switchOffPending: not in auto mode; msg selects the feedback toast (11 or 12)
            final boolean switchOffPending;
            int msg;
			// In auto mode the toast depends on the override state. An active override moves the
			// instrument position, and overrideIndex -1 means no previous pad to name. Auto mode
			// sets msg to 0, so no dismiss toast follows.
			if(state.isAutoMode()) {
                final String padIndex = BaseCommonScreen.getPaddedText(index);

                final Sequencer3 master = state;
                final boolean wasOverride = master.overrideActive;
                final int oldIndex = master.overrideIndex;
                final boolean noOverride = (oldIndex == -1);
                if(wasOverride) {
                    master.setInstrumentPosition(index);

                    final String oldIndex2 = BaseCommonScreen.getPaddedText(oldIndex);
                    Toast.makeText(activity3, r.getString(StringIds.p9, oldIndex2, padIndex), Toast.LENGTH_LONG).show();
                } else if(noOverride) {
                    master.applyEachIndex(index);

                    Toast.makeText(activity3, r.getString(StringIds.X8, padIndex), Toast.LENGTH_LONG).show();
                } else {
                    master.applyEachIndex(index);

                    final String oldIndex2 = BaseCommonScreen.getPaddedText(oldIndex);
                    Toast.makeText(activity3, r.getString(StringIds.T1, oldIndex2, padIndex), Toast.LENGTH_LONG).show();
                }
                switchOffPending = false;
                msg = 0;
			} else {
				switchOffPending = true;
				msg = 11;
			}

			// An active cursor is cleared, with a toast telling the user.
			if(state.hasCursor()) {
				Toast.makeText(activity3, r.getString(StringIds.w1), Toast.LENGTH_LONG).show();

				state.clearCursor();
			}

			// cancel chooses setIndexAll; otherwise only the track count is set.
			if(cancel) {
				state.setIndexAll(index, true);
			} else {
				state.setTrackCount(index, true);
			}

			// Outside auto mode, in export mode, idle tracks are flagged when a toggle is pending
			// and switched off otherwise. The feedback then switches to message 12.
			if(switchOffPending && state.isExportMode()) {
				final Sequencer3 master = this.state;
				final boolean signaled = master.pendingToggle;

                for(Sequencer2 track: master.tracks) {
					if(track.isIdle()) {
						if(signaled) {
							track.setFlag(true);
						} else {
							track.switchOff(false);
						}
					}
				}

                msg = 12;
			}

            if(dismiss) {
				if(msg == 11) {
					Toast.makeText(activity3, r.getString(StringIds.r7, BaseCommonScreen.getPaddedText(index)), Toast.LENGTH_LONG).show();
				} else if(msg == 12) {
                    Toast.makeText(activity3, r.getString(StringIds.q7, BaseCommonScreen.getPaddedText(index)), Toast.LENGTH_LONG).show();
				}
				// The dialog is read into a local first so the delayed dismiss still targets it if
				// the field changes. It closes 200 ms later, and only when a view is available to
				// post on.
				final Dialog dialog = bankDialog;
                if(dialog != null && v != null) {
                    v.postDelayed(new Runnable() {
                        @Override public void run() {
                            dialog.dismiss();
                        }
                    }, 200L);
                }
            }

			state.refreshStepLabels();	
		}
	}	
	
	SfzState resolveSoundEntry(String entryName, boolean convert, boolean bounce, StatusListener listener) {
		// Entries from folder 15 load with the init sound preset as their source. Their author is
		// always rebuilt from folder 3, even when the file lies inside it.
		final boolean newInstall = SampleFileHelper.matchesFolderType(entryName, 15);

		final SfzState state;

		if(newInstall) {
			state = SampleFileHelper.loadPatternFileWithSource(
					entryName, SampleFileHelper.joinPath("initsynthpresets:", "Init Sound.gsy"),
					convert, bounce, listener);
		} else
			state = SampleFileHelper.loadPatternFile(
					entryName, convert, bounce, listener);

		if(!entryName.startsWith(SampleFileHelper.getFolderPath(3)) || newInstall) {
			state.synth.author = null;
		}
		if(state.synth.author == null) {
			state.synth.author = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(3), 
					state.synth.title + SampleFileHelper.getFolderExtension(3));
		}
		if(entryName.startsWith(AppDirs.getAutosaveDir(activity3.getPackageName()).getAbsolutePath())) {
			state.synth.title = null;
			state.synth.author = null;
		}
		return state;
	}

	void showTabDialog(final String defaultTabId) {
		// Only one tab dialog at a time; the field is cleared again on dismiss.
		if(tabDialog != null) return;

		final Resources r = getResources();
		
		final String defaultTabId1;
		final String defaultTabId2;
		final String defaultTabId3;
		final String defaultTabId4;
		final String defaultTabId5;
		final String defaultTabId6;
		final String defaultTabId7;

		defaultTabId1 = r.getString(StringIds.Gf);
		defaultTabId2 = r.getString(StringIds.Nf);
		defaultTabId3 = r.getString(StringIds.rf);
		defaultTabId4 = r.getString(StringIds.Df);
		defaultTabId5 = r.getString(StringIds.xf);
		defaultTabId6 = r.getString(StringIds.Pf);
		defaultTabId7 = r.getString(StringIds.Cf);

		final View buttonPanel1;
		final View buttonPanel2;
		final View buttonPanel3;
		final View buttonPanel4;
		final View buttonPanel5;
		final View buttonPanel6;
		final View buttonPanel7;

		final View dlgView = LayoutInflater.from(activity3).inflate(LayoutIds.G0, null);


		buttonPanel1 = dlgView.findViewById(ViewIds.ps);
		buttonPanel2 = dlgView.findViewById(ViewIds.ws);
		buttonPanel3 = dlgView.findViewById(ViewIds.bs);
		buttonPanel4 = dlgView.findViewById(ViewIds.ns);
		buttonPanel5 = dlgView.findViewById(ViewIds.hs);
		buttonPanel6 = dlgView.findViewById(ViewIds.ys);
		buttonPanel7 = dlgView.findViewById(ViewIds.ms);

		final CustomTabHost tabHost = (CustomTabHost) dlgView.findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedAdapter(new CustomTabHost.TabChangeListener() {
        	private boolean init = false;
        	private Set<String> shown = new HashSet<String>();
        	
        	@Override
        	public void onTabSelected(String tabId) {
				//the first selection is the initial one and is not remembered
				if(init) {
					if(defaultTabId == null) {
						lastPatternName = tabId;
					}
				} else {
					init = true; 
				}

				//each tab's buttons are bound once, on first display
        		if(!shown.contains(tabId)) {
        			shown.add(tabId);

					if (defaultTabId1.equals(tabId)) {
						bindButtons(buttonPanel1);
					} else if (defaultTabId2.equals(tabId)) {
						bindTransportButtons(buttonPanel2);
					} else if (defaultTabId3.equals(tabId)) {
						bindEditButtons(buttonPanel3);
					} else if (defaultTabId4.equals(tabId)) {
						bindGestureButtons(buttonPanel4);
					} else if (defaultTabId5.equals(tabId)) {
						bindActionButtons(buttonPanel5);
					} else if (defaultTabId6.equals(tabId)) {
						bindTransportButtons2(buttonPanel6);
					} else if (defaultTabId7.equals(tabId)) {
						bindLinkButtons(buttonPanel7);
					}
        		}
        	}
        });

        AlertDialog.Builder builder = new ExtendedAlertBuilder(activity3)
        .setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dlg) {
				// Tabs are added only once the dialog shows. The first selection follows:
				// requested tab, else last remembered, else tab 0.
				tabHost.initTabs();
				tabHost.addContentTab(ViewIds.ps, defaultTabId1, defaultTabId1);
				tabHost.addContentTab(ViewIds.ws, defaultTabId2, defaultTabId2);
				tabHost.addContentTab(ViewIds.bs, defaultTabId3, defaultTabId3);
				tabHost.addContentTab(ViewIds.ns, defaultTabId4, defaultTabId4);
				tabHost.addContentTab(ViewIds.hs, defaultTabId5, defaultTabId5);
				tabHost.addContentTab(ViewIds.ys, defaultTabId6, defaultTabId6);
				tabHost.addContentTab(ViewIds.ms, defaultTabId7, defaultTabId7);
				
				if(defaultTabId != null) tabHost.setCurrentTabHostTabByTag(defaultTabId);
				else {
					if(lastPatternName == null) tabHost.setCurrentTabHostTab(0);
					else tabHost.setCurrentTabHostTabByTag(lastPatternName);
				}
			}
		});

		final Dialog dialog = builder.setView(dlgView).create();
		tabDialog = dialog;

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				tabDialog = null;
			}
		});

		dialog.show();
	}

	protected void saveCapturedSample(int mode) {
        FaderControl f = facade;
        if(f != null) {
            f.onCaptureSave();
		}
		// With no capture running, the sample is saved directly and the recorder path is skipped.
		if(!EmulatorCore.isGlobalActive()) {
			saveCapturedSampleNoCapture(null);
		} else {
			final Sample.ExportSettings plan = state.getPlayState();
			// Without a play state the recorder is closed and the playback thread released, so
			// capture does not stay open.
			if(plan == null) {
                PlaybackSession.currentEngine.recorder.close();

				sendErrorMessage("ERROR: Unable to save captured sample!", new RuntimeException());

                releaseActiveTask();
			} else {
				// Mode 4 uses a fast stop and halves the progress duration, 100 instead of 200.
				final boolean fastStop = (mode == 4);
				progressHost.setDuration(fastStop? 100: 200);

				final Resources r = getResources();

				BackgroundTasks.run(7, new SampleSaveTask(this, fastStop, plan, mode, r));
			}
		}
	}

	boolean onPadTapped2(int x, int y, boolean silent, View v) {
		// Same row-major index as selectPad: x=3, y=2 gives 35.
		int index = y * 16 + x;
		if(index >= EmulatorCore.threshold) {
			return false;
		}
		// In auto mode the pad is only selected and false is returned; otherwise the pad is
		// opened.
		if(state.isAutoMode()) {
			selectPad(x, y, silent, v);
			return false;
		}
		openPad(index);
		return true;
	}

	protected void setupSeekBar(VerticalSeekBar sb, ViewGroup rootView) {
		boolean futureUsed = false;
		setupVerticalSeekStyled(sb, 0, 0, futureUsed);
	
		sb.applyFontSize(rootView, computeScaleInverse(), getTypeface(), 0);
	}
	
	void showItemList(final MidiTrack track) {
		// Only one list dialog at a time; dismissal clears the field.
		if(alertDialog != null) return;

		final Resources r = getResources();

   		final ListView list = new ListView(activity3);
   		list.setItemsCanFocus(false);
   		list.setFastScrollEnabled(true);
   		list.setCacheColorHint(Color.TRANSPARENT);
   		list.setScrollbarFadingEnabled(false);
	
        populateSlotList(list, track);
        								
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showChooserDialog(list, track, position);
			}
		});

		//Custom title view holding the caption and an extra button
		final View titleView = LayoutInflater.from(activity3).inflate(LayoutIds.f, null);
		((TextView)titleView.findViewById(ViewIds.Ax)).setText(r.getString(StringIds.m5, r.getString(StringIds.s0)));
		Button b = (Button)titleView.findViewById(ViewIds.uc);
		b.setText(r.getString(StringIds.Fd));
		b.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
                updateListChecks(list, track);
			}
		});
		final AlertDialog.Builder b2 = new ExtendedAlertBuilder(activity3)
			.setCustomTitle(titleView);
		b2.setView(list)
				.setPositiveButton(r.getString(StringIds.s6),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int i) {
								showTuningDialog(track);
							}
						})
				.setNegativeButton(r.getString(StringIds.y0), DialogListeners.cancelListener)
		;
		final AlertDialog dialog = b2.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface arg0) {
                alertDialog = null;
			}
		});
		alertDialog = dialog;
        dialog.show();

        // Runs after show() so the dialog's buttons exist when they are updated.
        updateDialogButton(track);
	}
	
	void importSoundBank(final MidiTrack track, final boolean windowMode, final boolean overwrite, final int length) {
		progressHost.beginProgress();

		BackgroundTasks.run(3, new Runnable() {
			@Override public void run() {
				// Another session holds the lock, so this import does nothing.
				if(!tryAcquireLock()) return;
				try {
					StatusListener listener = new StatusListener() {
						@Override public void onStart() {
							progressHost.showProgress(1);
						}

						@Override public void onProgress(int progress) {
							progressHost.updateProgress(progress);
						}
					};

					// On these device modes, a default kit is loaded only for tracks that need it.
					// The finally block releases both again.
					if(DeviceSupport.isModeZeroTwoOrThree()) {
						if(track.hasSustain()) {
							String folder = SampleFileHelper.getFolderPath(12);
							String ext = SampleFileHelper.getFolderExtension(12);
							String name = "GM Drum Kit - Mixed" + ext;
							track.selection = SampleFileHelper.loadBouncedSet(SampleFileHelper.joinPath(folder, name), null);
						}
					}

					if(DeviceSupport.isModeZeroOneOrThree()) {
						if(track.hasPlayingNote()) {
							String folder = SampleFileHelper.getFolderPath(11);
							String ext = SampleFileHelper.getFolderExtension(11);
							String name = "PCM Based Presets/GM Drum Kit - Mixed PH" + ext;
							track.playback = SampleFileHelper.loadPatternFile(SampleFileHelper.joinPath(folder, name), false, true, null);
						}
					}

					state.clearSteps();
					state.loadSteps(listener);
						
					int maxCount = state.loadPattern(track, windowMode, overwrite, length);
			
					state.setEnabled(true);
						
					state.refreshAll2();

					System.gc();
					System.gc();
					
					state.reset();

					//Warn when the note limit is exceeded
					if(maxCount > EmulatorCore.limit) {
						Resources r = getResources();
						showInfoDialog(r.getString(StringIds.p5),
								r.getString(StringIds.o5, 
										EmulatorCore.limit, maxCount,
										""), true);
					}
				} catch(Exception e) {
					sendErrorMessage("Unable to import "+track.name+"'!", e);
				} finally {
					if(track.selection != null) track.selection.release();
					if(track.playback != null) track.playback.synth.clearAll();

					progressHost.endProgress();
					// The lock is released only after progress ends and temporary sets are freed.
					unlockSession();
				}
			}
		});
	}

	protected void playTestNotes(final int index) {
		// Only one test run at a time. The field is cleared at the end so a later call can start
		// another.
		if(workerThread != null) return;

        progressHost.beginProgress();

		(workerThread = BackgroundTasks.startThread(new Runnable() {
			@Override public void run() {
				//Play C notes over four octaves
                for(byte note = 48; note <= 84; note += 12) {
					state.setStepLevel(index, note, (byte) 127, true);
					BackgroundTasks.pause(500L);

					state.onStepOn(index, note, true, true);
					
					// Cancel is checked only after a note is released, so no note is left hanging.
					if(cancelRequested) break;
				}
				
				if(!cancelRequested) {
					SynthAudioSource inst = (SynthAudioSource) ((SynthChannel) state.slots[index].instrument).channel.source;
					final boolean sustain = inst.getStaticValue(37) == 1;
					// The chord plays unless static value 37 equals 1 and there are more than two
					// loops.
					if(!sustain || inst.loops.length <= 2) {
						//C major chord
						state.setStepLevel(index, (byte) 60, (byte) 127, true);
						state.setStepLevel(index, (byte) 64, (byte) 127, true);
						state.setStepLevel(index, (byte) 67, (byte) 127, true);
						BackgroundTasks.pause(1000L);
						
						state.onStepOn(index, (byte) 60, true, true);
						state.onStepOn(index, (byte) 64, true, true);
						state.onStepOn(index, (byte) 67, true, true);
					}
				}
				// Reset before ending progress so the next run sees a clean state.
				workerThread = null;
				cancelRequested = false;

                progressHost.endProgress();
			}
		})).start();
	}
}
