/*
 * Abstract screen base holding the activity, a parent editor screen and a sequencer panel. It
 * passes permission results to the parent before its own handling and reads the interaction lock
 * from the panel.
 */
package com.jalvilix.gstompercommon;

import app.sequencer2.SequencerPanel;

public abstract class CommonScreenBase extends BaseCommonScreen {
	protected GstBaseActivity activity;
	protected EditorActivityBase parentScreen;
    protected SequencerPanel engine;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (parentScreen != null) {
			parentScreen.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected boolean isInteractionLocked() {
		// engine is not set by the constructor, so it must be assigned before this is called.
		return engine.interactionLocked;
	}

	protected CommonScreenBase() {
		super(null, null);
	}

}
