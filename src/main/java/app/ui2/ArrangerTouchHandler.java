/*
 * Routes multi-pointer touches on the arranger panel to clip buttons and lane tracks. Every
 * pointer is converted to screen coordinates and matched against each visible child's on-screen
 * rect. Two per-pointer maps are kept: pressureSlots holds the point where the pointer went down
 * and positionSlots its latest point; both are filled on down, positionSlots advances on each
 * move, and both are cleared on up. With the inherited active flag set, pointers act as
 * slide-through presses that click and hold whichever clip lies under them; otherwise touches go
 * through the base handler and moves can drag a held clip horizontally. Releasing a pointer either
 * leaves active mode or, after a handled touch-up, refreshes linked-mode state and starts work in
 * the secondary pattern editor.
 */
package app.ui2;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.channel.ButtonInstance;
import app.channel.EventButton;
import app.core.SecondaryPlaybackSession;
import app.sequencer2.LinkedModeState;
import app.sequencer2.PatternEditor;
import com.jalvilix.android.common.view.Releasable;
import com.jalvilix.audio.view.GprdArrangerTrack;

public class ArrangerTouchHandler extends BaseTouchHandler {

    public ArrangerTouchHandler(ArrangerPanel owner) {
        super(owner);
    }

    /**
     * Scratch rects shared by every hit test in this class, so no rect is allocated per event;
     * each is filled by getVisibleRect and read right away, so its contents hold only until the
     * next hit test.
     */
    final Rect tmpTrackRect = new Rect();
    final Rect tmpClipRect = new Rect();

    @Override
    protected View findTouchedView(float[] point, float[] startPoint, int pid) {
        // The base lookup picks the candidate view; the rest only changes state when that view is
        // a lane track.
        View view = super.findTouchedView(point, startPoint, pid);
        if (view == null) return null;

        if (view instanceof GprdArrangerTrack) {
            GprdArrangerTrack track = (GprdArrangerTrack) view;

            // Only a track that is already pressed or already held in this pointer's slot is
            // checked, so the touch can pass from the track to a clip now under the pointer.
            if (view.isPressed() || (viewSlots.get(pid) != null)) {

                int childCount = track.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    EventButton button = (EventButton) track.getChildAt(index);
                    Rect clipRect = tmpClipRect;

                    // Only the horizontal span is tested, because the lane was already chosen by
                    // the base lookup and clips fill the track's height.
                    if (getVisibleRect(button, clipRect) && button.isShown()) {
                        int left = clipRect.left;
                        int right = clipRect.right;
                        float x = point[0];
                        if (x >= left && x <= right) {
                            // we hit on a child, release the current long pressed view
                            if (view.isLongClickable()) {
                                cancelLongPress(pid);
                            }
                            // Clearing the pressed state and the slot releases the track, so later
                            // moves no longer treat it as the held view; the scan stops at the
                            // first clip hit.
                            view.setPressed(false);
                            viewSlots.remove(pid);
                            break;
                        }
                    }
                }
            } else {
                return view;
            }
        }
        // Both branches return the base result unchanged; the call in onTouch ignores it and
        // relies on the side effects above.
        return view;
    }

    /**
     * Drags the clip held in this pointer's slot and returns it, or returns null when nothing is
     * held, the held view is not a clip, the clip is hidden, or a still-pressed clip has moved no
     * more than 25 pixels. In onTouch the third argument is the pointer-down point, so the
     * distance and the drag origin are measured from where the pointer first landed. Example: down
     * at x 100, now at x 120, clip still pressed: dx is 20, not over 25, so null is returned and
     * onTouch falls back to findTouchedView.
     */
    protected View dragClip(float[] point, float[] startPoint, float[] slidePoint, int pid) {
        View view = viewSlots.get(pid);
        if (view == null) return null;

        if (view instanceof EventButton) {
            EventButton button = (EventButton) view;
            Rect clipRect = tempRect;
            // A hidden clip is released in the else branch instead of being dragged.
            if (getVisibleRect(button, clipRect) && button.isShown()) {

                int left = clipRect.left;

                float slideX = slidePoint[0];

                float dx = point[0] - slideX;
                if (dx < 0) {
                    dx = -dx;
                }

                boolean canDrag = false;
                // The threshold applies only while the clip still shows its press; the press is
                // cleared once a drag starts, so later moves drag at once.
                if (button.isPressed()) {
                    if (dx > 25.0F) {
                        canDrag = true;
                    }
                } else {
                    canDrag = true;
                }

                if (canDrag) {
                    // cancel the current long press since the user has begun to drag
                    if (button.isLongClickable()) {
                        cancelLongPress(pid);
                    }

                    if (!button.isEventSelected()) {
                        // a dragged clip is always selected
                        button.setEventSelectedExternal(true);
                    }

                    if (button.isPressed()) {
                        // we started a slide, release the button press
                        button.setPressed(false);
                        button.updateValues();
                    }

                    // Both points go through computeParentPosition against the button, so the drag
                    // is dispatched as a start and target position rather than raw screen pixels.
                    double slideValue = computeParentPosition(button, slidePoint);
                    double targetValue = computeParentPosition(button, point);

                    button.dispatchHorizDrag(slideValue, targetValue, true);

                    return view;
                }
            } else {
                // the view is no longer visible, release it
                if (view.isLongClickable()) {
                    cancelLongPress(pid);
                }
                view.setPressed(false);
                viewSlots.remove(pid);
            }
        }
        // Null tells onTouch to fall back to findTouchedView for this move.
        return null;
    }

    /**
     * Records a new pointer and gives it to the first visible clip under it, or to the lane track
     * when no clip takes it. Lanes are matched on y against each track's visible rect and clips on
     * x alone. In active mode a hit clip is clicked and pressed unless it is disabled or already
     * pressed, and any hit counts as handled; otherwise onTouchDown decides. The lane loop does
     * not break after a track is handled, so every lane whose band contains y is visited.
     */
    void onPointerDown(int pid, int action, float[] point, MotionEvent event, View start) {
        ArrangerPanel panel = this.owner;
        ArrangerTrackRow[] lanes = panel.lanes;
        boolean found = false;
        for (ArrangerTrackRow lane : lanes) {
            GprdArrangerTrack track = lane.clipLayer;
            Rect trackRect = tmpTrackRect;
            if (getVisibleRect(track, trackRect) &&
                    track.isShown()) {
                int top = trackRect.top;
                int bottom = trackRect.bottom;
                float y = point[1];
                if (y >= top && y <= bottom) {
                    int childCount = track.getChildCount();
                    for (int index = 0; index < childCount; index++) {
                        EventButton button = (EventButton) track.getChildAt(index);
                        Rect buttonRect = tmpClipRect;

                        if (getVisibleRect(button, buttonRect) && button.isShown()) {
                            int left = buttonRect.left;
                            int right = buttonRect.right;
                            float x = point[0];
                            if (x >= left && x <= right) {
                                if (active) {
                                    if (button.isEnabled() &&
                                            !button.isPressed()) {
                                        button.performClick();
                                        button.setPressed(true);
                                    }
                                    found = true;
                                } else {
                                    found = onTouchDown(button, point, action, pid, event);
                                }
                                // Stop at the first clip that accepted the touch; in active mode
                                // that is the first clip under x, even a disabled one.
                                if (found) break;
                            }
                        }
                    }
                    // Both maps hold the same array; later events never share it because onTouch
                    // allocates a new point for each pointer.
                    if (found) {
                        pressureSlots.put(pid, point);
                        positionSlots.put(pid, point);
                        return;
                    }

                    // No clip took the touch, so the track itself receives it.
                    if (active) {
                        found = true;
                    } else {
                        found = onTouchDown(track, point, action, pid, event);
                    }
                }
            }
        }
        // Reached whenever no clip took the pointer, even when no lane contained y, so every
        // pointer that went down has slot entries for move events.
        pressureSlots.put(pid, point);
        positionSlots.put(pid, point);
    }

    /**
     * Ends a pointer. In active mode it releases the pressed clip under the point and, if linked
     * mode is 2, drops it to 1, clears active and pushes settings to the secondary pattern editor.
     * Otherwise, when onTouchUp reports a handled release, linked-mode state is refreshed and the
     * editor starts its timer for several channels or schedules the single lane's sequencer. The
     * slots are removed on every path, so later moves with this id are ignored.
     */
    void onPointerUp(int pid, int action, float[] point, MotionEvent event) {
        if (active) {
            ArrangerPanel panel = this.owner;
            ArrangerTrackRow[] lanes = panel.lanes;
            boolean found = false;
            laneLoop:
            for (ArrangerTrackRow lane : lanes) {
                GprdArrangerTrack track = lane.clipLayer;
                Rect trackRect = tmpTrackRect;
                if (getVisibleRect(track, trackRect) &&
                        track.isShown()) {
                    int top = trackRect.top;
                    int bottom = trackRect.bottom;
                    float y = point[1];
                    if (y >= top && y <= bottom) {
                        int childCount = track.getChildCount();
                        for (int index = 0; index < childCount; index++) {
                            EventButton button = (EventButton) track.getChildAt(index);
                            Rect buttonRect = tmpClipRect;

                            if (getVisibleRect(button, buttonRect) && button.isShown()) {
                                int left = buttonRect.left;
                                int right = buttonRect.right;
                                float x = point[0];
                                if (x >= left && x <= right) {
                                    if (button.isEnabled() &&
                                            button.isPressed()) {
                                        button.setPressed(false);
                                        if (button instanceof Releasable) {
                                            ((Releasable) button).isHeld();
                                        }
                                    }
                                    // Only one clip is released; the labelled break leaves the
                                    // lane loop as well.
                                    break laneLoop;
                                }
                            }
                        }
                        // found is set after the first lane whose band contains y, so the loop
                        // ends once the next such lane has been scanned.
                        if (found) break;
                        found = true;
                    }
                }
            }
            // The mode switch runs after the scan whether or not a clip was under the pointer.
            if (LinkedModeState.getMode() == 2) {
                LinkedModeState.setMode(1);
                active = false;
                ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).pushSettings();
            }
        } else if (onTouchUp(point, action, pid, event)) {
            LinkedModeState.refreshAll();
            int activeChannel = LinkedModeState.getChannelCount();
            // A count of zero does nothing; with one channel the first lane may still be null, in
            // which case nothing is scheduled.
            if (activeChannel > 1) {
                ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).startTimer();
            } else if (activeChannel == 1) {
                ButtonInstance b = LinkedModeState.getFirstLane();
                if (b != null) {
                    ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).scheduleTask(b.sequencer);
                }
            }
        }

        positionSlots.remove(pid);
        pressureSlots.remove(pid);
    }

    /**
     * Scratch array for the receiving view's screen position, refilled on every event.
     */
    final int[] screenLocation = new int[2];


    /**
     * Adds the view's on-screen position to each pointer's coordinates, so hit tests compare
     * against screen rects whichever view got the event. For pointer down and up only the pointer
     * encoded in the action is dispatched; the loop skips the others. Returning true on every
     * event keeps the whole gesture coming to this handler.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int[] scrPos = screenLocation;
        view.getLocationOnScreen(scrPos);
        int action = motionEvent.getAction();
        int type = action & MotionEvent.ACTION_MASK;

        int pid = -1;
        switch (type) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer index sits in the action's high bits; shifting gives the index,
                // which getPointerId maps to the stable id the slot maps are keyed by. Example: a
                // second finger going down yields index 1, and getPointerId(1) gives that finger's
                // id.
                pid = motionEvent.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                break;
        }
        int count = motionEvent.getPointerCount();
        for (int i = 0; i < count; i++) {
            int id = motionEvent.getPointerId(i);
            motionEvent.getX(i);
            motionEvent.getY(i);
            float[] point = new float[]{
                    scrPos[0] + motionEvent.getX(i),
                    scrPos[1] + motionEvent.getY(i)};
            switch (type) {
                case MotionEvent.ACTION_DOWN:
                    onPointerDown(id, type, point, motionEvent, view);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (id == pid) {
                        onPointerDown(id, type, point, motionEvent, view);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // startPoint is where the pointer went down and slidePoint its last recorded
                    // position; a pointer without both entries is ignored.
                    float[] startPoint = this.pressureSlots.get(id);
                    float[] slidePoint = this.positionSlots.get(id);

                    if ((startPoint != null) && (slidePoint != null)) {
                        // Slide-through presses: in the lane now under y, the first clip under x
                        // is clicked and pressed and any further clip under x is released; clips
                        // the previous x was inside but the current x has left are released.
                        if (active) {
                            ArrangerTrackRow[] lanes = this.owner.lanes;
                            boolean found = false;
                            for (ArrangerTrackRow lane : lanes) {
                                GprdArrangerTrack track = lane.clipLayer;
                                Rect trackRect = tmpTrackRect;
                                if (getVisibleRect(track, trackRect) &&
                                        track.isShown()) {
                                    int top = trackRect.top;
                                    int bottom = trackRect.bottom;
                                    float y1 = point[1];
                                    if (y1 >= top && y1 <= bottom) {
                                        int clipCount = track.getChildCount();
                                        for (int j = 0; j < clipCount; j++) {
                                            EventButton child = (EventButton) track.getChildAt(j);

                                            Rect clipRect = tmpClipRect;
                                            if (getVisibleRect(child, clipRect) &&
                                                    child.isShown()) {

                                                int left = clipRect.left;
                                                int right = clipRect.right;

                                                float x2 = point[0];

                                                if (x2 >= left && x2 <= right) {
                                                    // found is declared outside the lane loop, so at
                                                    // most one clip in the whole panel is newly pressed
                                                    // per move.
                                                    if (found) {
                                                        if (child.isEnabled() &&
                                                                child.isPressed()) {
                                                            child.setPressed(false);
                                                            if (child instanceof Releasable) {
                                                                ((Releasable) child).isHeld();
                                                            }
                                                        }
                                                    } else {
                                                        if (child.isEnabled() &&
                                                                !child.isPressed()) {
                                                            child.performClick();
                                                            child.setPressed(true);
                                                        }
                                                        found = true;
                                                    }
                                                } else {
                                                    // y3 here holds the previous x, read from
                                                    // slidePoint[0].
                                                    float y3 = slidePoint[0];
                                                    if (y3 >= left && y3 <= right &&
                                                            (x2 < left || x2 > right)) {

                                                        if (child.isEnabled() && child.isPressed()) {
                                                            child.setPressed(false);
                                                            if (child instanceof Releasable) {
                                                                ((Releasable) child).isHeld();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // The pointer has left this lane vertically since the last
                                        // move, so any pressed clip under the previous x in this
                                        // lane is released.
                                        float y3 = slidePoint[1];
                                        if (y3 >= top && y3 <= bottom && (y1 < top || y1 > bottom)) {
                                            int clipCount = track.getChildCount();
                                            for (int j = 0; j < clipCount; j++) {
                                                EventButton child = (EventButton) track.getChildAt(j);

                                                Rect clipRect = tmpClipRect;
                                                if (getVisibleRect(child, clipRect) &&
                                                        child.isShown()) {

                                                    int left = clipRect.left;
                                                    int right = clipRect.right;

                                                    float x2 = slidePoint[0];

                                                    if (x2 >= left && x2 <= right) {
                                                        if (child.isEnabled() && child.isPressed()) {
                                                            child.setPressed(false);
                                                            if (child instanceof Releasable) {
                                                                ((Releasable) child).isHeld();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (dragClip(point, slidePoint, startPoint, id) == null) {
                            // Runs only when no clip was dragged, so the base lookup can hand the
                            // touch from a track to a clip.
                            findTouchedView(point, slidePoint, id);
                        }
                        // Stored after handling so the next move compares against this point; the
                        // down point in pressureSlots stays fixed.
                        this.positionSlots.put(id, point);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (id == pid) {
                        onPointerUp(id, type, point, motionEvent);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    onPointerUp(id, type, point, motionEvent);
                    break;
            }
        }
        return true;
    }
}
