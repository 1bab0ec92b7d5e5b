/*
 * Editor screen that handles instant recording export and file loading. onPatternLoaded takes the
 * engine's recording and runs an InstantExportTask in the background. The task's progress
 * listener, completion timer and WeakHandler messages drive the progress drawer and the static
 * overlay. Saving goes through showOverwriteDialog to a file browser. Picker results for patterns
 * and sequences go through isValidUri before loading; it maps MIME types or file names to folder
 * types according to the device mode.
 */
package com.jalvilix.gstompercommon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.DynamicSolidTextView;

import java.lang.ref.WeakReference;

import app.dialog.ExtendedAlertBuilder;
import sampler.AudioWriter;
import sampler.Sample;
import sampler.SamplePool;
import app.ui.ConfirmCallback;
import app.display.AppSettings;
import app.display.MainHandler;
import app.display.ColorTheme;
import app.display.IntentUtils;
import app.display.StorageUtils;
import app.filebrowser.FileBrowserDialog;
import app.ui2.MemoryLabel;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.audio.util.DeviceSupport;
import plugin.Annotation;
import plugin.PluginFactory;
import app.core.PlaybackSessionBase;
import app.sequencer.EmulatorCore;
import app.tasks.BackgroundTasks;
import timer.TimerCallback;

public abstract class InstantRecordScreen extends EditorActivityBase {

	/**
	 * Static and shared by all instances; holds the overlay currently shown, is compared by
	 * identity in the delayed add, and is cleared by hideProgressOverlay.
	 */
	@SuppressLint("StaticFieldLeak")
	static View progressOverlay;
	/**
	 * Timer callback restarted by attachViewGroup while a sweep is active.
	 */
	TimerCallback pendingItem;

	/**
	 * Main-thread handler that maps message 0 to hiding and 1 to showing the overlay; the weak
	 * reference lets a released screen be collected, and messages arriving after that are dropped.
	 */
	static class WeakHandler extends MainHandler {
		private final WeakReference<InstantRecordScreen> ref;

		WeakHandler(InstantRecordScreen screen) {
			ref = new WeakReference<>(screen);
		}

		@Override
		public void handleMessage(Message msg) {
	    	final InstantRecordScreen m = this.ref.get();
	    	if (m != null) {
	    		switch (msg.what) {
	    		case 0: m.hideProgressOverlay(); break;
	    		case 1: m.showProgressOverlay(); break;
	    		}
	    	}
        }
	}

	/**
	 * Tests the path against folder types in a fixed order per device mode and returns the first
	 * match, so order decides which type wins when a path fits several. Modes are checked zero,
	 * then two, then one; mode zero tries eight types, the other two four each.
	 */
	public int resolveFolderTypeByName(String filePath) {
		if (DeviceSupport.isModeZero()) {
			if (SampleFileHelper.matchesFolderType(filePath, 1)) {
				return 1;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 17)) {
				return 17;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 0)) {
				return 0;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 6)) {
				return 6;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 7)) {
				return 7;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 2)) {
				return 2;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 3)) {
				return 3;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 5)) {
				return 5;
			}
		} else if (DeviceSupport.isModeTwo()) {
			if (SampleFileHelper.matchesFolderType(filePath, 17)) {
				return 17;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 7)) {
				return 7;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 2)) {
				return 2;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 5)) {
				return 5;
			}
		} else if (DeviceSupport.isModeOne()) {
			if (SampleFileHelper.matchesFolderType(filePath, 17)) {
				return 17;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 6)) {
				return 6;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 3)) {
				return 3;
			}
			if (SampleFileHelper.matchesFolderType(filePath, 5)) {
				return 5;
			}
		}
		// no matching folder type
		return -999;
	}

	/**
	 * Same per-mode orders as resolveFolderTypeByName, but matched on the MIME type; null returns
	 * -999 at once, which makes isValidUri fall back to the file name.
	 */
	public int resolveMimeFolderType(String mimeType) {
		if (mimeType == null) {
			return -999;
		}
		if (DeviceSupport.isModeZero()) {
			if (SampleFileHelper.matchesMimeType(mimeType, 1)) {
				return 1;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 17)) {
				return 17;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 0)) {
				return 0;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 6)) {
				return 6;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 7)) {
				return 7;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 2)) {
				return 2;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 3)) {
				return 3;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 5)) {
				return 5;
			}
		} else if (DeviceSupport.isModeTwo()) {
			if (SampleFileHelper.matchesMimeType(mimeType, 17)) {
				return 17;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 7)) {
				return 7;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 2)) {
				return 2;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 5)) {
				return 5;
			}
		} else if (DeviceSupport.isModeOne()) {
			if (SampleFileHelper.matchesMimeType(mimeType, 17)) {
				return 17;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 6)) {
				return 6;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 3)) {
				return 3;
			}
			if (SampleFileHelper.matchesMimeType(mimeType, 5)) {
				return 5;
			}
		}
		return -999;
	}

	/**
	 * Builds the overlay now but adds it to the root only after a 110 ms delay; the static field
	 * and the engine's owner label are set right away.
	 */
	public void showProgressOverlay() {
		final ViewGroup root = getRootView();
		// Does nothing unless this screen's rootView is the current root.
		if (root != rootView) {
			return;
		}

		final DynamicSolidTextView overlay = (DynamicSolidTextView) LayoutInflater.from(activity).inflate(LayoutIds.instant_record_overlay, null);
		overlay.setTypeface(AppSettings.typefaceBold);
		overlay.setTextColor(ColorTheme.getShadowColor());
		overlay.setBackgroundColor(ColorTheme.getOverlayColor());
		overlay.setFocusable(false);
		overlay.setClickable(false);

		rootView.postDelayed(new Runnable() {
			@Override
        	public void run() {
        		// Skips the add if hideProgressOverlay cleared the field or a later call replaced
        		// it during the delay.
        		if (progressOverlay != overlay) {
        			return;
        		}
        		int overlayHeight = rootView.findViewById(ViewIds.overlay_anchor).getHeight();
				// A zero height means the anchor has no size yet, so a fixed height is used: 60
				// while a session is active, else 120.
				if (overlayHeight == 0) {
                    overlayHeight = AppSettings.sessionActive ? 60 : 120;
				}
                final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overlayHeight);
                root.addView(overlay, lp);
                overlay.setX(0);
                overlay.setY(0);
        	}
        }, 110);

		progressOverlay = overlay;
		MemoryLabel label = new MemoryLabel();
		label.label = overlay;
		// The engine gets the overlay through a MemoryLabel; hideProgressOverlay undoes this with
		// engine.clearOverlay.
		engine.setOwner(label);
	}

	/**
	 * Opens a file browser for folder type 16 with a suggested path derived from the loaded
	 * sample, and saves the editor's sample asynchronously to the chosen path.
	 */
	protected void showOverwriteDialog(int targetType, int voice, boolean verbose) {
		if (!StorageUtils.isStorageReady(activity)) {
			showErrorDialog();
			return;
		}

		if (sampleEditor == null) {
			return;
		}

		final Resources resources = getResources();
		final WaveformEditor editor = sampleEditor;
		final Sample sample = editor.sampleSource;
		final Annotation loadedSample = editor.previousSample;
		// The suggested path is dropped for files in the app's audio editor directory; otherwise
		// it keeps the base name with the folder-16 extension.
		String initialPath = loadedSample.location;
		if (initialPath != null) {
	    	final String editorDir = AppDirs.getAudioEditorDir(activity.getPackageName()).getAbsolutePath();
	    	if (initialPath.startsWith(editorDir)) {
	    		initialPath = null;
	    	} else {
	    		String initialName = SampleFileHelper.getNameWithoutExtension(initialPath) + SampleFileHelper.getFolderExtension(16);
				// Built-in or embedded samples have no user folder, so the name goes under the
				// folder-16 directory; other samples are placed beside their source file.
				if (PluginFactory.isBuiltIn(loadedSample.path) || SamplePool.isEmbedded(loadedSample.path)) {
	    			initialPath = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(16), initialName);
	        	} else {
	        		String sampleFolder = SampleFileHelper.getParentPath(initialPath);
	    			initialPath = SampleFileHelper.joinPath(sampleFolder, initialName);
	        	}
			}
		}

		new FileBrowserDialog(activity, 2)
        .setModeWithPath(16, initialPath)
        .setRootEntryEnabled(true)
        .setExtraButton(resources.getString(StringIds.help), new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
				openHelpPage();
			}
		})
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen() {
			@Override
			public String generate(String name) {
				StringBuffer buff = new StringBuffer();
				buff.append(resources.getString(StringIds.overwrite_sample_msg, SampleFileHelper.getNameWithoutExtension(name), SampleFileHelper.getFolderDisplayName(16)))
				.append("\n\n")
				.append(resources.getString(StringIds.overwrite_hint_format, resources.getString(StringIds.overwrite_hint)));
				return buff.toString();
			}})
        .setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void accept(String path) {
				// Uses the Sample captured when the dialog opened, even if the editor's source has
				// changed since.
				saveSampleAsync(sample, path, targetType, voice, verbose, true);
			}})
        .show3();
	}

	/**
	 * Builds the help URL from two string resources and opens it with ACTION_VIEW; if no activity
	 * can handle it, nothing happens.
	 */
	protected void openHelpPage() {
		final Resources resources = getResources();
		try {
			final String helpUrl = resources.getString(StringIds.help_url_format, resources.getString(StringIds.help_url_arg));
			final Intent startIntent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
			startIntent(startIntent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Removes the overlay and clears the static field. The early return skips engine.clearOverlay;
	 * otherwise, including when no overlay exists, the engine overlay is cleared.
	 */
	public void hideProgressOverlay() {
		if (progressOverlay != null) {
			final ViewGroup root = getRootView();
			if (root != rootView) {
				return;
			}
			if (root != null) {
				root.removeView(progressOverlay);
			}
			progressOverlay = null;
		}
		engine.clearOverlay();
	}

	@Override
	public void release() {
		super.release();

		if (engine != null) {
			cancelSaveTask();
			hideProgressOverlay();
		}
	}

	@Override
	protected void openLoadedPreset(final int targetType, final int voice, final boolean verbose) {
		if (IsolatedStorageUtils.shouldShowSaveIsolatedConfirm(activity)) {
			IsolatedStorageUtils.showSaveDialog(activity, 16, new ConfirmCallback() {
				@Override
				public void onConfirm() {
					showOverwriteDialog(targetType, voice, verbose);
				}});
		} else {
			showOverwriteDialog(targetType, voice, verbose);
		}
	}

	@Override
	public void attachViewGroup(ViewGroup content) {
		super.attachViewGroup(content);
		if (engine != null) {
			// On reattach, restores state. An active sweep brings the overlay back and restarts
			// pendingItem; otherwise, when global is active, the editor's timerCallback is started.
			if (EmulatorCore.isSweepActive()) {
				showProgressOverlay();
				startTimer(pendingItem);
	        } else if (EmulatorCore.isGlobalActive()) {
	        	startTimer(timerCallback);
	        }
		}
	}
	
	@Override
	protected void onPatternLoaded(final int targetType) {
		// targetType becomes the task's mode, which selects the done message in
		// ExportCompletionCallback.
		final AudioWriter.ExportSettings exportSettings = engine.getRecording();
		// With no recording, the primary sink is stopped, an error is reported, and the save and
		// overlay state are undone.
		if (exportSettings == null) {
			PlaybackSessionBase.primaryEngine.sink.stop();
			sendErrorMessage("ERROR: Unable to save instant recording!", new RuntimeException());
			cancelSaveTask();
			hideProgressOverlay();
			return;
		}
		// Determinate with a maximum of 100, matching the percentages ExportProgressListener sets.
		progressDrawer.showDeterminate(100);

		final Resources resources = getResources();
		// Held weakly, so a running export does not keep a released screen alive.
		final WeakHandler handler = new WeakHandler(this);
		final Runnable task = new InstantExportTask(this, exportSettings, handler, targetType, resources);
		BackgroundTasks.execute(7, task);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 loads a pattern and 102 a sequence file; each needs a Bundle stored in
		// pendingResults under the same code.
		switch (requestCode) {
		case 101:
			Bundle b = (Bundle) pendingResults.get(requestCode);
			if (b != null) {
				// Removed before checking the result, so each stored request is used once, even
				// when the user cancels.
				pendingResults.remove(requestCode);
				if (resultCode == Activity.RESULT_OK && data != null) {
					int patternType = b.getInt("patternType");
					int folderType = b.getInt("folderType");
					boolean importSoundSetOnly = b.getBoolean("importSoundSetOnly");
					int sourceVoice = b.getInt("patternIndex");
					final Uri uri = data.getData();
					// A wrong file type returns here, so super.onActivityResult is not reached for
					// this result.
					if (!isValidUri(uri, folderType))
						return;
					final String path = activity.getDisplayName(uri);
					activity.loadPatternFromUri(path, uri, folderType, patternType, importSoundSetOnly, sourceVoice, this);
				}
			}
			break;
		case 102:
			b = (Bundle) pendingResults.get(requestCode);
			if (b != null) {
				pendingResults.remove(requestCode);
				if (resultCode == Activity.RESULT_OK && data != null) {
					int folderType = b.getInt("folderType");
					final Uri uri = data.getData();
					if (!isValidUri(uri, folderType))
						return;
					final String path = activity.getDisplayName(uri);
					activity.loadSequenceFileSimple(path, uri, folderType, this);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isValidUri(Uri uri, int expectedFolderType) {
		final String displayName = activity.getDisplayName(uri);
		String mimeType = activity.getUriType(uri);
		int folderType = resolveMimeFolderType(mimeType);
		// fall back to the file name when the MIME type gives no match
		if (folderType == -999) {
			folderType = resolveFolderTypeByName(displayName);
		}
		if (folderType == expectedFolderType)
			return true;
		final Resources resources = getResources();
		new ExtendedAlertBuilder(activity)
		.setTitle(resources.getString(StringIds.wrong_file_type_title, displayName))
		.setMessage(resources.getString(StringIds.wrong_file_type_msg, displayName, SampleFileHelper.getFolderDisplayName(expectedFolderType)))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}})
		.show();
		return false;
	}

}
