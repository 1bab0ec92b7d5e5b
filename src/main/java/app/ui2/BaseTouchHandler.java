/*
 * Tracks which view each touch pointer pressed and turns pointer-down and pointer-up into pressed
 * state, clicks and long clicks on that view. onTouchDown presses an enabled view, stores it in
 * viewSlots under the pointer id and, for long-clickable views, posts a delayed long press.
 * findTouchedView can release or drop that view as the pointer moves, and onTouchUp clicks it only
 * if it is still pressed. GprdArrangerTrack views get clickAt or longClickAt with a horizontal
 * position instead of the plain click calls. The per-pointer maps and posted runnables are shared
 * by all these methods, and reset clears them.
 */
package app.ui2;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.channel.EventButton;
import android.util.SparseArray;
import app.display.HandlerFactory;
import app.sequencer2.LinkedModeState;
import com.jalvilix.audio.view.GprdArrangerTrack;

/**
 * Base touch handler that tracks the pressed view per pointer and
 * triggers clicks and delayed long clicks on it.
 */
abstract class BaseTouchHandler implements View.OnTouchListener {

	/**
	 * Read once per class load from the platform's long-press delay in milliseconds; every
	 * scheduled long press uses this delay.
	 */
	protected static final int longPressTimeout;
	static {
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	protected BaseTouchHandler(ArrangerPanel panel) {
		this.owner = panel;
	}

	protected ArrangerPanel owner;

	// maps pointer-id -> view currently being handled
	protected SparseArray<View> viewSlots =
		new SparseArray<View>(10);

	/**
	 * Pressure and position slots are keyed by pointer id like viewSlots. They are only cleared
	 * here, by reset.
	 */
	protected SparseArray<float[]> pressureSlots =
		new SparseArray<float[]>(10);

	protected SparseArray<float[]> positionSlots =
		new SparseArray<float[]>(10);

	/**
	 * Holds the long-press runnable still waiting for each pointer, so that it can be removed from
	 * the handler when the touch ends or moves away first.
	 */
	SparseArray<Runnable> pendingRunnables =
		new SparseArray<Runnable>(10);

	Handler handler =
		HandlerFactory.newMainHandler();

	protected boolean active = false;

	/**
	 * tempRect and locationBuffer are reused scratch objects. Each call to getVisibleRect,
	 * findTouchedView or the position methods overwrites them, so their contents are only valid
	 * until the next such call.
	 */
	final Rect tempRect = new Rect();

	final int[] locationBuffer = new int[2];

	/**
	 * For a track, the long-click position is computed now, from the touch-down coordinates, and
	 * captured in the runnable, not recomputed when it fires.
	 */
	private void scheduleLongPress(
		final View view,
		float[] pos,
		final int pointerId) {
		final Runnable longPress;
		if (view instanceof GprdArrangerTrack) {
			final GprdArrangerTrack track = (GprdArrangerTrack) view;
			final double value = computeTrackPosition(track, pos);
			longPress = new Runnable() {
				@Override
				public void run() {
					try {
						track.longClickAt(value);
						view.setPressed(false);
					} catch (NullPointerException ex) {
						// Ignore
					}
					// Removing the view slot after the long press fires means a later onTouchUp
					// for this pointer finds no view, so no normal click follows the long click.
					pendingRunnables.remove(pointerId);
					viewSlots.remove(pointerId);
				}
			};
		} else {
			longPress = new Runnable() {
				@Override
				public void run() {
					try {
						view.performLongClick();
						view.setPressed(false);
					} catch (NullPointerException ex) {
						// Ignore
					}
					pendingRunnables.remove(pointerId);
					viewSlots.remove(pointerId);
				}
			};
		}
		// Stored before posting so that cancelLongPress and reset can find and remove it by
		// pointer id.
		pendingRunnables.put(pointerId, longPress);
		handler.postDelayed(longPress, longPressTimeout);
	}

	protected void cancelLongPress(int pointerId) {
		Runnable task =
			pendingRunnables.get(pointerId);
		// Does nothing for a pointer with no pending long press, for example one that already
		// fired or was never long-clickable.
		if (task != null) {
			pendingRunnables.remove(pointerId);
			handler.removeCallbacks(task);
		}
	}

	/**
	 * Does not hit-test new views; it only rechecks the view already stored for this pointer and
	 * returns null when there is none. If the view is no longer visible or shown, it is released,
	 * dropped and null is returned. If the translated point is inside the visible rect but the raw
	 * point is outside, the view is released and dropped but still returned. For example, with a
	 * rect from x 100 to 200, translated x 150 and raw x 250, the view is unpressed and forgotten.
	 * If the translated point is outside, nothing changes.
	 */
	protected View findTouchedView(
		float[] rawXY,
		float[] translatedXY,
		int pointerId) {
		View view = viewSlots.get(pointerId);
		if (view != null) {
			Rect vr = tempRect;
			if (getVisibleRect(view, vr) && view.isShown()) {
				final int l = vr.left, r = vr.right;
				final int t = vr.top, b = vr.bottom;
				if (translatedXY[0] >= l && translatedXY[0] <= r && translatedXY[1] >= t && translatedXY[1] <= b) {
					// the view is released but still returned when only the raw position left it
					if (rawXY[0] < l || rawXY[0] > r || rawXY[1] < t || rawXY[1] > b) {
						if (view.isLongClickable()) {
							cancelLongPress(pointerId);
						}
						view.setPressed(false);
						viewSlots.remove(pointerId);
					}
				}
			} else {
				if (view.isLongClickable()) {
					cancelLongPress(pointerId);
				}
				view.setPressed(false);
				viewSlots.remove(pointerId);
				view = null;
			}
		}
		return view;
	}

	/**
	 * Converts the touch x into a track position: x minus the visible rect's left edge, plus the
	 * zone index, passed through LinkedModeState.scaleFloat. For example, pos[0] 340, left edge
	 * 100 and zone index 2 give scaleFloat(242).
	 */
	protected double computeTrackPosition(GprdArrangerTrack track, float[] pos) {
		// compute position within view
		Rect vr = tempRect;
		if (getVisibleRect(track, vr)) {
			track.isShown();
		}
		final int l = vr.left;
		return LinkedModeState.scaleFloat(pos[0] - l + LinkedModeState.getZoneIndex());
	}

	/**
	 * Same calculation as computeTrackPosition, measured against the button's parent. The parent
	 * must be a GprdArrangerTrack or the cast throws ClassCastException.
	 */
	protected double computeParentPosition(EventButton button, float[] pos) {
		// compute position within view
		Rect vr = tempRect;
		GprdArrangerTrack parent =
			(GprdArrangerTrack) button.getParent();
		if (getVisibleRect(parent, vr)) {
			parent.isShown();
		}
		final int l = vr.left;
		return LinkedModeState.scaleFloat(pos[0] - l + LinkedModeState.getZoneIndex());
	}

	/**
	 * Fills the rectangle with the view's global visible bounds, shifted by
	 * the offset between screen and window coordinates where needed.
	 */
	protected final boolean getVisibleRect(View view, Rect location) {
		int[] bounds = locationBuffer;
		view.getLocationOnScreen(bounds);
		final int sx = bounds[0], sy = bounds[1];
		view.getLocationInWindow(bounds);
		final int wx = bounds[0], wy = bounds[1];
		boolean result = view.getGlobalVisibleRect(location);
		// The shift is only applied when the rect's edge equals the window position, that is when
		// the view is not clipped on that side. For example, screen x 50, window x 0 and rect left
		// 0 move the rect to left 50.
		if (sx != wx && location.left == wx) {
			location.left += (sx - wx);
			location.right += (sx - wx);
		}
		if (sy != wy && location.top == wy) {
			location.top += sy - wy;
			location.bottom += sy - wy;
		}
		return result;
	}

	protected boolean onTouchDown(
		View view,
		float[] pos,
		int type,
		int pointerId,
		MotionEvent event) {
		// A disabled view is neither pressed nor tracked, but true is still returned, so the event
		// counts as consumed.
		if (view.isEnabled()) {
			view.setPressed(true);
			if (view.isLongClickable()) {
				scheduleLongPress(view, pos, pointerId);
			}
			viewSlots.put(pointerId, view);
		}
		return true;
	}

	/**
	 * @return true if a view was tracked for the pointer
	 */
	protected boolean onTouchUp(float[] pos, int type, int pointerId, MotionEvent event) {
		View view = viewSlots.get(pointerId);
		if (view != null) {
			// The view may have been released by findTouchedView or a fired long press, in which
			// case no click is performed and the slot is only cleared.
			if (view.isPressed()) {
				if (view.isLongClickable()) {
					cancelLongPress(pointerId);
				}
				if (view instanceof GprdArrangerTrack) {
					GprdArrangerTrack track =
						(GprdArrangerTrack) view;
					// For a track, the click position comes from the pointer-up coordinates, while
					// a long press uses the pointer-down ones.
					double value = computeTrackPosition(track, pos);
					track.clickAt(value);
				} else {
					view.performClick();
				}
				view.setPressed(false);
			}
			viewSlots.remove(pointerId); // done with this finger
			return true;
		}
		return false;
	}

	/**
	* Clear all cached state so that the handler can be reused.
	*/
	public void reset() {
		viewSlots.clear();
		pressureSlots.clear();
		positionSlots.clear();
		// Posted long presses are removed from the handler before the map is cleared; otherwise
		// they would still fire later for views that are no longer tracked.
		for (int i = 0, count = pendingRunnables.size(); i < count; i++) {
			Runnable r = pendingRunnables.valueAt(i);
			if (r != null) {
				handler.removeCallbacks(r);
			}
		}
		pendingRunnables.clear();
		active = false;
	}
}
