/*
 * Caps track counts for the demo: an increase past five synth tracks or twelve sequencer tracks is
 * undone at once and the demo notice is shown.
 */
package com.jalvilix.gstomperproducerdemo;

import com.jalvilix.gstompercommon.BaseEditorActivity;
import com.jalvilix.gstompercommon.BaseGprdEditor;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import app.display.ProgressDialogHelper;

public class BoundedPanel extends BaseGprdEditor {

	public BoundedPanel(GprdBaseActivity activity, ProgressDialogHelper dialogHelper, BaseEditorActivity activityImpl) {
		super(activity, dialogHelper, activityImpl);
	}
	
	@Override
	protected int increaseSynthTracks() {
		// Example: going from 5 to 6 gives 6 > 5, so the track is removed again and
		// decreaseSynthTracks' result is returned; listener must be a DemoPanel for the cast.
		int num1 = super.increaseSynthTracks();
		if (num1 > 5) {
			num1 = decreaseSynthTracks();
			((DemoPanel) listener).showDemoNotice();
		}
		return num1;
	}
	@Override
	protected int increaseSequencerTracks() {
		int num1 = super.increaseSequencerTracks();
		if (num1 > 12) {
			num1 = decreaseSequencerTracks();
			((DemoPanel) listener).showDemoNotice();
		}
		return num1;
	}

}
