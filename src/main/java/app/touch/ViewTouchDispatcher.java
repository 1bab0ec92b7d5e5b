/*
 * Routes multi-touch events received by one container to two registered lists of views,
 * hit-testing every pointer in screen coordinates. Views in the long-delay list are clicked the
 * moment a pointer lands on them, slides onto them or swipes across them between two samples.
 * Views in the short-delay list are pressed on down and clicked on up, with an optional long
 * press. ProgressHost views instead get synthetic MotionEvents in their own coordinates.
 * Per-pointer state lives in three maps keyed by pointer id: the view a pointer owns, its last
 * position and its pending long-press task. A down must precede moves, because moves compare
 * against the stored position.
 */
package app.touch;

import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.collections.ObjectList;
import app.display.HandlerFactory;
import com.jalvilix.android.common.view.Releasable;

public class ViewTouchDispatcher implements View.OnTouchListener {

    /**
     * Delay before a long press fires, read once from the platform's standard long-press timeout.
     */
    static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    ObjectList<View> shortDelayViews = new ObjectList<>(View.class, 150);
    ObjectList<View> longDelayViews = new ObjectList<>(View.class, 300);

    /**
     * View each pointer currently owns; it is set only by pressView() and cleared on release,
     * move-off, cancel or a fired long press.
     */
    SparseArray<View> pointerViews = new SparseArray<>(10);
    /**
     * Last known screen position of each pointer, set on down and replaced after every move, so
     * during a move it holds the previous sample rather than the first touch.
     */
    SparseArray<float[]> pointerStarts = new SparseArray<>(10);
    SparseArray<Runnable> longPressTasks = new SparseArray<>(10);

    /**
     * Handler on which long-press runnables are posted and from which they are removed.
     */
    Handler handler = HandlerFactory.newMainHandler();
    /**
     * Scratch buffers reused on every hit test instead of allocating per event; a value in them is
     * only valid until the next test.
     */
    final Rect hitRect = new Rect();
    final int[] viewLocation = new int[2];
    final int[] windowLocation = new int[2];
    final int[] screenOffset = new int[2];

    /**
     * Removes the pointer's pending long press from both the map and the handler queue, so it
     * can't fire after the pointer lets go or moves off.
     */
    void cancelLongPress(final int pointerId) {
        final Runnable callback = longPressTasks.get(pointerId);
        if (callback != null) {
            longPressTasks.remove(pointerId);
            handler.removeCallbacks(callback);
        }
    }

    /**
     * Handles a move for a pointer that owns a view. Returns true, which skips the long-delay
     * scan, when the view is a ProgressHost or is visible. It is released only if the previous
     * point was inside and the new one is outside. A view that is no longer visible is released
     * and false is returned, as when no view is owned.
     */
    boolean releaseMovedView(final float pt[], final float start[], final int pointerId) {
        final View view = pointerViews.get(pointerId);
        if (view != null) {

            if (view instanceof ProgressHost) return true;

            if (getViewRectInWindow(view, hitRect) && view.isShown()) {
                final int l = hitRect.left;
                final int r = hitRect.right;
                final int t = hitRect.top;
                final int b = hitRect.bottom;

                if (start[0] >= l && start[0] <= r && start[1] >= t && start[1] <= b) {

                    if (!(pt[0] < l || pt[0] > r || pt[1] < t || pt[1] > b)) {
                        return true;
                    }

                    // The pointer left the view it started on
                    if (view.isLongClickable()) {
                        cancelLongPress(pointerId);
                    }
                    view.setPressed(false);
                    pointerViews.remove(pointerId);
                }
                return true;
            }

            if (view.isLongClickable()) {
                cancelLongPress(pointerId);
            }
            view.setPressed(false);
            pointerViews.remove(pointerId);
            return false;
        }

        return false;
    }

    /**
     * Ends the pointer's ownership on up. ProgressHost views get ACTION_UP. Other views are
     * clicked only if still pressed, since a move off the view already unpressed them. Returns
     * false when the pointer owned nothing, so onPointerUp() falls back to the long-delay list.
     */
    boolean releaseView(final float pt[], final int action, final int pointerId, MotionEvent event) {

        final View view = pointerViews.get(pointerId);
        if (view != null) {
            if (view instanceof ProgressHost) {
                forwardTouch(view, pt, MotionEvent.ACTION_UP, event);
                pointerViews.remove(pointerId);
                return true;
            }

            if (view.isLongClickable()) {
                cancelLongPress(pointerId);
            }
            // Cancelling first stops a long press from also firing after this click.
            if (view.isPressed()) {
                view.performClick();
                view.setPressed(false);
            }
            pointerViews.remove(pointerId);
            return true;
        }

        return false;
    }

    /**
     * Converts the screen point to view-local coordinates by subtracting the view's screen
     * position. Example: point (300, 500) on a view at (100, 400) gives (200, 100). The copy keeps
     * the original times and meta state, and is recycled once the view has handled it.
     */
    void forwardTouch(View v, final float pt[], final int action, MotionEvent event) {

        v.getLocationOnScreen(viewLocation);

        float x = pt[0] - viewLocation[0];
        float y = pt[1] - viewLocation[1];

        final MotionEvent newEvent =
                MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action, x, y, event.getMetaState());
        v.onTouchEvent(newEvent);
        newEvent.recycle();

    }

    /**
     * Returns the view's visible rect in screen coordinates and whether any part of it is visible.
     * The window offset is the screen location minus the window location. For a window placed 48
     * px down the screen, a view at y 100 in the window is at 148 on screen, so 48 is added to top
     * and bottom. Both locations are copied to locals first because they share one buffer.
     */
    final boolean getViewRectInWindow(View v, Rect rect) {

        v.getLocationOnScreen(windowLocation);
        final int winX = windowLocation[0];
        final int winY = windowLocation[1];

        v.getLocationInWindow(windowLocation);
        final int winIX = windowLocation[0];
        final int winIY = windowLocation[1];

        boolean isShown = v.getGlobalVisibleRect(rect);

        // Shift the rect to screen coordinates when it was reported relative to the window
        if (winX != winIX) {
            int dx = winX - winIX;
            rect.left += dx;
            rect.right += dx;
        }
        if (winY != winIY) {
            int dy = winY - winIY;
            rect.top += dy;
            rect.bottom += dy;
        }

        return isShown;
    }

    /**
     * After the timeout, performs the long click and drops the pointer's ownership. The later up
     * then finds no view and does not also click. A NullPointerException from the long click is
     * swallowed so both maps are still cleaned up.
     */
    void scheduleLongPress(final View view, final int pointerId) {
        Runnable detectLongPress = new Runnable() {
            @Override
            public void run() {
                try {
                    view.performLongClick();
                    view.setPressed(false);
                } catch (NullPointerException e) {
                }
                longPressTasks.remove(pointerId);
                pointerViews.remove(pointerId);
            }
        };
        longPressTasks.put(pointerId, detectLongPress);
        handler.postDelayed(detectLongPress, longPressTimeout);
    }

    /**
     * Disabled views are left unowned but still report true, so the search in onPointerDown()
     * stops at the first view hit even when it is disabled.
     */
    boolean pressView(final View view, final float pt[],final int action, final int pointerId, MotionEvent event) {

        if (view.isEnabled()) {
            // ProgressHost views get the raw down event and own the pointer without a pressed
            // state or long press.
            if (view instanceof ProgressHost) {
                forwardTouch(view, pt, MotionEvent.ACTION_DOWN, event);
                pointerViews.put(pointerId, view);
                return true;
            }
            view.setPressed(true);
            if (view.isLongClickable()) {
                scheduleLongPress(view, pointerId);
            }
            pointerViews.put(pointerId, view);
        }

        return true;
    }

    /**
     * Long-delay views are searched first. The first one hit is clicked and pressed at once,
     * unless it is disabled or already pressed, and the labelled break skips the short-delay
     * search. Otherwise the first short-delay view hit is pressed. The start point is stored even
     * when nothing is hit, so later moves can still slide onto a long-delay view.
     */
    void onPointerDown(final int pointerId, final int action, final float pt[], MotionEvent event, final View parentOrThis) {
        // Trigger the requested views for the pointer down
        int size = longDelayViews.size;
        View[] views = longDelayViews.items;

        TOP: {
            for (int i = 0; i < size; i++) {
                View view = views[i];

                if (getViewRectInWindow(view, hitRect) && view.isShown()) {
                    int l = hitRect.left;
                    int r = hitRect.right;
                    int t = hitRect.top;
                    int b = hitRect.bottom;

                    if (pt[0] >= l && pt[0] <= r && pt[1] >= t && pt[1] <= b) {

                        if (view.isEnabled() && !view.isPressed()) {
                            view.performClick();
                            view.setPressed(true);
                        }
                        break TOP;
                    }
                }

            }

            int size2 = shortDelayViews.size;
            views = shortDelayViews.items;

            for (int i2 = 0; i2 < size2; i2++) {
                View view = views[i2];

                if (getViewRectInWindow(view, hitRect) && view.isShown()) {
                    int l = hitRect.left;
                    int r = hitRect.right;
                    int t = hitRect.top;
                    int b = hitRect.bottom;

                    if (pt[0] >= l && pt[0] <= r && pt[1] >= t && pt[1] <= b) {

                        if (pressView(view, pt, action, pointerId, event)) {
                            break TOP;
                        }
                    }
                }

            }
        }

        pointerStarts.put(pointerId, pt);
    }

    /**
     * An owned view takes priority. Only when none exists is the first long-delay view under the
     * point unpressed and its isHeld() called.
     */
    void onPointerUp(final int pointerId, final int action, final float pt[], MotionEvent event) {

        if (!releaseView(pt, action, pointerId, event)) {

            // Release any long delay views hit with the tap
            int size = longDelayViews.size;
            View[] views = longDelayViews.items;

            for (int i = 0; i < size; i++) {
                View view = views[i];

                if (getViewRectInWindow(view, hitRect) && view.isShown()) {
                    int l = hitRect.left;
                    int r = hitRect.right;
                    int t = hitRect.top;
                    int b = hitRect.bottom;

                    if (pt[0] >= l && pt[0] <= r && pt[1] >= t && pt[1] <= b) {

                        if (view.isEnabled() && view.isPressed()) {
                            view.setPressed(false);

                            if(view instanceof Releasable) {
                                Releasable l2 = (Releasable) view;
                                l2.isHeld();
                            }
                        }
                        break;
                    }
                }

            }
        }
        pointerStarts.remove(pointerId);
    }

    /**
     * Besides releasing this pointer's own view, it unpresses every pressed long-delay view
     * regardless of position. onTouch() calls it once per pointer in the cancelled event.
     */
    private void cancelPointer(final int pointerId, final float pt[], MotionEvent event) {
        final View view = pointerViews.get(pointerId);
        if (view != null) {
            if (view instanceof ProgressHost) {
                forwardTouch(view, pt, MotionEvent.ACTION_CANCEL, event);
            } else {
                cancelLongPress(pointerId);
                view.setPressed(false);
            }
            pointerViews.remove(pointerId);
        }
        pointerStarts.remove(pointerId);

        final int size = longDelayViews.size;
        final View[] views = longDelayViews.items;
        for (int i = 0; i < size; i++) {
            final View v = views[i];
            if (v.isPressed()) {
                v.setPressed(false);
                if (v instanceof Releasable) {
                    ((Releasable) v).isHeld();
                }
            }
        }
    }

    /**
     * Both adders return this so registrations can be chained.
     */
    public ViewTouchDispatcher addLongDelayView(View view) {
        longDelayViews.add(view);
        return this;
    }

    public ViewTouchDispatcher addShortDelayView(View view) {
        shortDelayViews.add(view);
        return this;
    }

    public void removeLongDelayView(View view) {
        longDelayViews.remove(view);
    }

    public void removeShortDelayView(View view) {
        shortDelayViews.remove(view);
    }

    @Override
    public boolean onTouch(final View parentOrThis, MotionEvent event) {
        // Added to each pointer's container-local x and y so every hit test uses the same screen
        // coordinates as getViewRectInWindow().
        int[] screenOffset = this.screenOffset;
        parentOrThis.getLocationOnScreen(screenOffset);

        int action = event.getAction();
        int actionOnly = (action & MotionEvent.ACTION_MASK);

        int trigger = -1;

        // The pointer that caused a POINTER_DOWN or POINTER_UP
        if (actionOnly == MotionEvent.ACTION_POINTER_DOWN
                || actionOnly == MotionEvent.ACTION_POINTER_UP) {

            // The pointer index sits above ACTION_POINTER_INDEX_SHIFT in the action. For example,
            // 0x0105 is ACTION_POINTER_DOWN for index 1. The id is kept so only that pointer is
            // handled below.
            trigger = event.getPointerId(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }

        int count = event.getPointerCount();
        // Every pointer in the event is visited, but pointer down and up act only on the trigger.
        // Move and cancel act on each pointer.
        for (int i = 0; i < count; i++) {
            int pointerId = event.getPointerId(i);
            final float pt[] = new float[]{event.getX(i) + screenOffset[0], event.getY(i) + screenOffset[1]};

            switch (actionOnly) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (pointerId == trigger) onPointerDown(pointerId, actionOnly, pt, event, parentOrThis);
                    break;

                case MotionEvent.ACTION_DOWN:
                    onPointerDown(pointerId, actionOnly, pt, event, parentOrThis);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (pointerId == trigger) onPointerUp(pointerId, actionOnly, pt, event);
                    break;

                case MotionEvent.ACTION_UP:
                    onPointerUp(pointerId, actionOnly, pt, event);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    cancelPointer(pointerId, pt, event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float start[] = pointerStarts.get(pointerId);
                    // A pointer with no stored start never had a handled down, so its moves are
                    // ignored.
                    if (start != null) {
                        View v = pointerViews.get(pointerId);
                        boolean releaseIt = false;
                        if (v != null) {
                            // A ProgressHost owner receives the move directly and the long-delay
                            // scan is skipped.
                            if (v instanceof ProgressHost) {
                                forwardTouch(v, pt, actionOnly, event);
                                releaseIt = true;
                            }
                        }
                        if (!releaseIt) {
                            releaseIt = releaseMovedView(pt, start, pointerId);
                        }

                        // Reached when the pointer owns no visible view. Among long-delay views,
                        // the first one under the point is clicked if not already pressed. Any
                        // further views under it are unpressed.
                        if (!releaseIt) {
                            int size = longDelayViews.size;
                            View[] views = longDelayViews.items;
                            boolean hitOne = false;

                            for (int i2 = 0; i2 < size; i2++) {
                                View view = views[i2];

                                if (getViewRectInWindow(view, hitRect) && view.isShown()) {
                                    int l = hitRect.left;
                                    int r = hitRect.right;
                                    int t = hitRect.top;
                                    int b = hitRect.bottom;

                                    // The swipe tests catch a fast move that jumps over a view
                                    // between two samples. Example: previous x 50, current x 250,
                                    // view spanning 100 to 200 with y inside its range, so isHLtoR
                                    // holds and the view is clicked without ever containing a
                                    // sample.
                                    boolean isIn = pt[0] >= l && pt[0] <= r && pt[1] >= t && pt[1] <= b;
                                    boolean isHLtoR = start[0] < l && pt[0] > r;
                                    boolean isHRtoL = start[0] > r && pt[0] < l;
                                    boolean isVHinRange = pt[1] >= t && pt[1] <= b;
                                    boolean isVTtoB = start[1] < t && pt[1] > b;
                                    boolean isVBtoT = start[1] > b && pt[1] < t;

                                    if (isIn) {
                                        if (!hitOne) {
                                            if (view.isEnabled() && !view.isPressed()) {
                                                view.performClick();
                                                view.setPressed(true);
                                            }
                                            hitOne = true;
                                        } else {
                                            if (view.isEnabled() && view.isPressed()) {
                                                view.setPressed(false);

                                                if(view instanceof Releasable) {
                                                    Releasable l2 = (Releasable) view;
                                                    l2.isHeld();
                                                }
                                            }
                                        }
                                    } else if (isHLtoR && isVHinRange) { //Quick horizontal left->right swipe across the view
                                        if (view.isEnabled()) {
                                            view.performClick();
                                        }
                                        if(view instanceof Releasable) {
                                            Releasable l2 = (Releasable) view;
                                            l2.isHeld();
                                        }
                                    } else if (isHRtoL && isVHinRange) { //Quick horizontal right->left swipe across the view
                                        if (view.isEnabled()) {
                                            view.performClick();
                                        }
                                        if(view instanceof Releasable) {
                                            Releasable l2 = (Releasable) view;
                                            l2.isHeld();
                                        }
                                    } else if (isVTtoB && pt[0] >= l && pt[0] <= r) { //Quick vertical top->bottom swipe across the view
                                        if (view.isEnabled()) {
                                            view.performClick();
                                        }
                                        if(view instanceof Releasable) {
                                            Releasable l2 = (Releasable) view;
                                            l2.isHeld();
                                        }
                                    } else if (isVBtoT && pt[0] >= l && pt[0] <= r) { //Quick vertical bottom->top swipe across the view
                                        if (view.isEnabled()) {
                                            view.performClick();
                                        }
                                        if(view instanceof Releasable) {
                                            Releasable l2 = (Releasable) view;
                                            l2.isHeld();
                                        }

                                    } else { //Release the View if the touch moved off it
                                        // Since start is the previous sample, this unpresses a
                                        // view the pointer was inside at the last move and has
                                        // just left.
                                        if (start[0] >= l && start[0] <= r && start[1] >= t && start[1] <= b) {
                                            if (!isIn) {

                                                if (view.isEnabled() && view.isPressed()) {
                                                    view.setPressed(false);

                                                    if(view instanceof Releasable) {
                                                        Releasable l2 = (Releasable) view;
                                                        l2.isHeld();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Storing the current point makes it the comparison point for the next
                        // move.
                        pointerStarts.put(pointerId, pt);
                    }
                    break;
            }
        }

        return true; //Tell the View container that we absorbed the event
    }

}
