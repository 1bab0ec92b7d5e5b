/*
 * Background job that exports an instant recording. It cancels any pending save, installs an
 * ExportProgressListener on the screen's engine, then writes the files. On an exception it reports
 * an error naming the target, cancels the save and sends handler message 0. Whether the export
 * succeeded or failed, the finally block then starts a RepeatTimer with 500 that runs
 * ExportCompletionCallback.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.os.Handler;

import sampler.AudioWriter;
import app.ui.StatusListener;
import app.sequencer2.MidiSetup;
import timer.RepeatTimer;

class InstantExportTask implements Runnable {
	final InstantRecordScreen screen;
	final AudioWriter.ExportSettings settings;
    final Handler handler;
    final int mode;
    final Resources resources;

	InstantExportTask(InstantRecordScreen screen, AudioWriter.ExportSettings exportSettings, Handler handler, int mode, Resources resources) {
		this.screen = screen;
		this.settings = exportSettings;
		this.handler = handler;
		this.mode = mode;
		this.resources = resources;
	}

	@Override
	public void run() {
		try {
			final StatusListener callback = new ExportProgressListener(this);
			// The listener is installed only after the pending save is cancelled, so progress from
			// the export reaches the new listener.
			screen.cancelSaveTask();
			screen.engine.setStatusListener(callback);
			screen.exportFiles(settings.label, settings.details, false, null, null);
		} catch (Exception e) {
			String msg;
			// Settings are needed to name the target in the message; without them a generic text
			// is used.
			if (settings != null) {
				msg = "Unable to save final instant export " +MidiSetup.describeTarget(settings.label, 8, false, false, null, null) +"'!";	
			} else {
				msg = "Unable to save final instant export : Filename unknown";
			}
			screen.sendErrorMessage(msg, e);
			screen.cancelSaveTask();
			handler.sendEmptyMessage(0);
		} finally { 
			// Runs after both success and failure, so the progress dialog is always dismissed and
			// the handler always gets message 0 from the callback.
			new RepeatTimer(500, new ExportCompletionCallback(this));
		}
	}

}
