/*
 * Spins a pad's knobRotation on a low-priority background timer thread and posts redraws while the
 * pad is visible. startTicking and stopTicking are synchronized, and each is a no-op when already
 * started or stopped. The timer itself stops ticking when nothing is being drawn.
 */
package com.jalvilix.android.common.xypad;

import app.tasks.PlaybackThread;
import timer.TimerCallback;

class XyPadAnimator {

	AbsXyPad view;
	int tickCount;
	
	public XyPadAnimator(AbsXyPad view) {
		tickCount = 0;
		this.view = view;
	}
	
    synchronized void startTicking() {
    	if (thread == null) {
    		// Creates a thread only when none is running, so repeated start calls share one timer.
    		thread = new PlaybackThread(tickListener,53L);
    		thread.setPriority(Thread.MIN_PRIORITY);
    		
    		thread.start();
    	}
    }
    
    synchronized void stopTicking() {
    	if (thread != null) {
    		thread.cancel();
    		thread = null;
    		
    		// Stopping resets the knob to its upright angle.
    		view.knobRotation = 0;
    	}
    }
    
    PlaybackThread thread;
    
    TimerCallback tickListener = new TimerCallback() {
		
		@Override
		public void onTimer() {
	    	AbsXyPad slider = view;
	    	
	        slider.knobRotation += 8;

	        // Wraps the angle into 0–359: 356 plus 8 gives 4.
	        if (slider.knobRotation >= 360) {
	        	slider.knobRotation -= 360;
	        }

	        // Stop ticking after 10 consecutive ticks without a visible redraw.
	        if (AbsXyPad.fadeOnVisibility && slider.isShown()) {
            	tickCount = 0;
	        	slider.post(slider.invalidateRunnable);
            } else if (++tickCount >= 10) {
            	stopTicking();
            }
		}
	};

}
