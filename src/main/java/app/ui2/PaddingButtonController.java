/*
 * Controls one key button: pressAfter and releaseAfter post background changes, immediately or
 * after a delay, and setExpanded and setLabelNumber post a label update. The label runnable halves
 * the bottom padding factor while expanded and sets labelText. The pending key, velocity and flag
 * are plain fields set and cleared together by setPending and clearPending, with -1, -1 and false
 * meaning nothing is pending.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.ReleaseAwarePaddingButton;

public class PaddingButtonController extends BasePanel {

    public ReleaseAwarePaddingButton button;
	String labelText;
	boolean expanded;
	public String label;
	public float paddingFactor;
	public Drawable normalBackground;
	public Drawable pressedBackground;

	public boolean pressed = false;

	public int pendingKey = -1;
	public byte pendingVelocity = -1;
	public boolean pendingFlag = false;

	/**
	 * pressed is only set true for an immediate press; a delayed press leaves the flag as it was
	 * and only changes the background when the delay ends.
	 */
	public void pressAfter(long delayMilliseconds) {
		if (delayMilliseconds > 0) {
			button.postDelayed(normalUpdater, delayMilliseconds);
		} else {
			pressed = true;
			button.post(normalUpdater);
		}
	}

	public void setPending(int key, byte velocity, boolean flag) {
		pendingKey = key;
		pendingVelocity = velocity;
		pendingFlag = flag;
	}

	public void releaseAfter(long delayMilliseconds) {
		// pressed is cleared at call time, even when the background change is delayed.
		pressed = false;
		if (delayMilliseconds > 0) {
			button.postDelayed(pressedUpdater, delayMilliseconds);
		} else {
			button.post(pressedUpdater);
		}
	}

	public void clearPending() {
		pendingKey = -1;
		pendingVelocity = -1;
		pendingFlag = false;
	}

	public void setExpanded(boolean expanded) {
		// The label is only reposted when the expanded state changes.
		if (expanded != this.expanded) {
			this.expanded = expanded;
			button.post(labelUpdater);
		}
	}

	public void setLabelNumber(int number) {
		// With no label prefix set, the call does nothing. Otherwise the text is the prefix
		// followed by the number, for example prefix "C" and 4 give "C4".
		if (label != null) {
			labelText = label + String.valueOf(number);
			button.post(labelUpdater);
		}
	}

	private Runnable normalUpdater = new Runnable() {

		@Override
		public void run() {
			button.setBackground(normalBackground);
		}
	};

	private Runnable pressedUpdater = new Runnable() {

		@Override
		public void run() {
			button.setBackground(pressedBackground);
		}
	};

	private Runnable labelUpdater = new Runnable() {
		
		@Override
		public void run() {
			// For example, a padding factor of 0.4 becomes 0.2 while expanded.
			button.setBottomPaddingFactor(expanded ? paddingFactor * 0.5f : paddingFactor);
			button.setText(labelText);
		}
	};
}
