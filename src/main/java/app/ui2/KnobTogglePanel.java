/*
 * Adds two on/off buttons to a ProgressStrip alongside a knob, meter and slider. setFirstOn and
 * setSecondOn store the flag and post a runnable to that button, which picks the on or off
 * background and sets the button's virtual-on state from the flag at run time.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;

public class KnobTogglePanel extends ProgressStrip {
	
	public KnobTogglePanel(int toggleIndex) {
		super(toggleIndex);
	}
	public RotaryKnob knob;
	public CustomButton firstButton;
	public CustomButton secondButton;
	public Drawable firstOnBackground;
	public Drawable firstOffBackground;
	public Drawable secondOnBackground;
	public Drawable secondOffBackground;
	public VerticalProgressBar meter;
	public VerticalSeekBar slider;
	
	boolean firstOn;
	public void setFirstOn(boolean flag) {
		firstOn = flag;
		firstButton.post(firstUpdater);
	}
	
	boolean secondOn;
	public void setSecondOn(boolean flag) {
		secondOn = flag;
		secondButton.post(secondUpdater);
	}

	/**
	 * Background and virtual-on state are set together from the same flag so the two never
	 * disagree. A later setFirstOn before this runs wins.
	 */
	private Runnable firstUpdater = new Runnable() {
		
		@Override
		public void run() {
			firstButton.setBackground(firstOn ? firstOnBackground : firstOffBackground);
			firstButton.setVirtualOn(firstOn);
		}
	};
	
	/**
	 * Same pattern as firstUpdater, for the second button and its own drawables.
	 */
	private Runnable secondUpdater = new Runnable() {
		
		@Override
		public void run() {
			secondButton.setBackground(secondOn ? secondOnBackground : secondOffBackground);
			secondButton.setVirtualOn(secondOn);
		}
	};
}
