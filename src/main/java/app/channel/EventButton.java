/*
 * Arranger clip view carrying an x and a y BeatEvent, a selection flag, an error flag and one-shot
 * pending positions. Background updates are posted to the view's message queue rather than applied
 * at once. Selection changes made through setEventSelectedExternal notify the selection listener,
 * while internal changes only redraw. Drag and selection notices go to single listeners, which
 * setters replace.
 */
package app.channel;

import app.sequencer.BeatEvent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvilix.android.common.view.CustomButton;

import app.audio.util.PercussionNames;

public class EventButton extends CustomButton {
	/**
	 * Snapshots of the events' beat times, refreshed only by updateValues.
	 */
	public double currentX;
	public double currentY;

	public BeatEvent xRange;
	public BeatEvent yRange;

	public Drawable normalDrawable;
	public Drawable selectedDrawable;
	public Drawable errorDrawable;

	private SelectedChangedListener selectedListener;

	private HorizDragListener horizListener;

	private boolean sWantSelected = false;
	private boolean error;

	/**
	 * Posted by the flag setters so that the redraw runs on the view's UI thread.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshBackground();
		}
	};

	public interface HorizDragListener {
		void onHorizDragged(EventButton button, double refPosition, double posX, boolean dragFromRefButton);
	}

	public interface SelectedChangedListener {
		void onSelectedChanged(EventButton p);
	}

	public void updateValues() {
		currentX = xRange.beatTime;
		currentY = yRange.beatTime;
	}

	public EventButton(Context context) {
		super(context, null);
	}

	public boolean isEventSelected() {
		return sWantSelected;
	}

	// A pending value is returned only once, afterwards the event's beat time is used again.
	public double getEventX() {
		if (hasPendingX) {
			hasPendingX = false;
			return pendingX;
		}
		// With no pending value this returns the y event's beat time.
		return yRange.beatTime;
	}

	public double getEventY() {
		if (hasPendingY) {
			hasPendingY = false;
			return pendingY;
		}
		// With no pending value this returns the x event's beat time.
		return xRange.beatTime;
	}

	/**
	 * Returns whether a drag listener was set and notified.
	 */
	public boolean dispatchHorizDrag(double referenceDragPos, double newX, boolean fromRefButton) {
		if (horizListener != null) {
			horizListener.onHorizDragged(this, referenceDragPos, newX, fromRefButton);
			return true;
		}
		return false;
	}

	public boolean dispatchSelectedChanged() {
		if (selectedListener != null) {
			selectedListener.onSelectedChanged(this);
			return true;
		}
		return false;
	}

	public void refreshBackground() {
		// A selected clip shows its "on" look: the pressed text colour reads on its light fill.
		setVirtualOn(sWantSelected);
		// Selection takes priority over error, which takes priority over the normal look.
		if (sWantSelected)
			setBackground(selectedDrawable);
		else if (error)
			setBackground(errorDrawable);
		else
			setBackground(normalDrawable);
	}

	public void refreshText() {
		if (xRange != null) {
			// Nothing changes when xRange is null, and the previous text stays.
			String text = PercussionNames.formatPatternShortLabel(xRange.ptrnIdx, 16);
			this.setText(text);

		}
	}

	public void setEventError(boolean error2) {
		// A redraw is posted only when the flag actually changes.
		if (error2 != error) {
			error = error2;
			post(refreshRunnable);
		}
	}

	public void setEventSelectedExternal(boolean selected) {
		boolean wasSelected = sWantSelected;
		setEventSelectedInternal(selected);
		// The listener hears only real changes; setting the same value again still redraws but
		// sends no notice.
		if (sWantSelected != wasSelected)
			dispatchSelectedChanged();
	}

	/**
	 * Always posts a redraw but never notifies the listener.
	 */
	public void setEventSelectedInternal(boolean selected) {
		sWantSelected = selected;
		post(refreshRunnable);
	}

	public void setOnEventHorizDraggedListener(HorizDragListener l) {
		this.horizListener = l;
	}

	public void setOnEventSelectedChangedListener(SelectedChangedListener l) {
		this.selectedListener = l;
	}

	private EventButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	private EventButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean hasPendingX = false;
	private boolean hasPendingY = false;
	private double pendingX;
	private double pendingY;

	public void clearPending() {
		hasPendingX = false;
		hasPendingY = false;
	}

	public void setPendingX(double patternNumber) {
		pendingX = patternNumber;
		hasPendingX = true;
	}

	public void setPendingY(double value) {
		pendingY = value;
		hasPendingY = true;
	}
}
