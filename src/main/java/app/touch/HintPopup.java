/*
 * Shows one text hint inside a parent container, sized from the container's visible height, and
 * hides it by moving it off screen instead of removing it. show() inflates and styles the view
 * once, sizes it with layoutHint(), adds it to the parent and at once schedules a hide, so a new
 * hint starts off screen until a subclass places it. restartHideTimer() arms a RepeatTimer whose
 * callback posts the same hide and clears the timer. removeHint() detaches the view and resets
 * state so a later show() can build a new hint.
 */
package app.touch;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.display.AppSettings;
import app.display.ScreenMetrics;
import com.jalvilix.gstompercommon.DrawableIds;
import com.jalvilix.gstompercommon.LayoutIds;
import timer.RepeatTimer;
import timer.TimerCallback;
import com.jalvilix.android.common.view.DynamicSolidTextView;

public abstract class HintPopup {
    protected ViewGroup container;
    protected DynamicSolidTextView hintView;
    protected boolean shown = false;
    protected View anchor;
    protected int hintHeight = 100;
    protected int hintPadding = 20;

    RepeatTimer hideTimer;
    Typeface typeface;

    /**
     * Parks the hint off screen: x at -500 and y at minus twice its height, e.g. -72 for a height
     * of 36, so the whole view sits above the top edge. The null check covers a hide that was
     * posted before removeHint() ran.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (hintView == null) {
                return;
            }
            hintView.setX(-500);
            hintView.setY(-(hintHeight * 2));
        }
    };

    protected Context context;

    /**
     * Timer callback: hides the hint, then drops the timer so the next restartHideTimer() creates
     * a new one instead of restarting this one.
     */
    private TimerCallback hideListener = new TimerCallback() {
        @Override
        public void onTimer() {
            scheduleHide();
            hideTimer = null;
        }

    };

    protected int position = 0;
    private final Rect visibleRect = new Rect();
    protected float scale = 1;
    protected int anchorLeft = 0;
    protected int anchorTop = 0;
    protected int paddingTop = 0;
    protected int paddingBottom = 0;

    public HintPopup(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    /**
     * Detaches the view and nulls both references, which makes isShowing() false and lets the next
     * show() inflate a fresh hint. Does nothing when no hint exists.
     */
    public void removeHint() {
        if (container != null && hintView != null) {
            container.removeView(hintView);
            container = null;
            hintView = null;
        }
    }

    /**
     * Posted to the anchor's message queue rather than run directly, so the move happens on the
     * anchor's UI thread after work already queued there.
     */
    public void scheduleHide() {
        // Move the hint off screen
        anchor.post(hideRunnable);
    }

    /**
     * Only a call made while no hint exists has any effect; later calls ignore every argument
     * until removeHint(). The fields must be set before layoutHint(), which reads container and
     * scale.
     */
    public void show(ViewGroup parent, float scale, Typeface tf, int position) {

        if(hintView==null) {

            this.position = position;
            this.typeface = tf;
            this.container = parent;
            this.scale = scale;

            hintView = (DynamicSolidTextView) LayoutInflater.from(context).inflate(LayoutIds.hintText, null);

            hintView.setTypeface(tf);
            // Size classes 2 and 1 are checked first; only for any other class does an active
            // session choose between the session and default backgrounds.
            if (ScreenMetrics.sizeClass==2) {
                hintView.setBackgroundResource(DrawableIds.hintBackgroundLarge);
            } else if (ScreenMetrics.sizeClass==1) {
                hintView.setBackgroundResource(DrawableIds.hintBackgroundMedium);
            } else if (AppSettings.sessionActive) {
                hintView.setBackgroundResource(DrawableIds.hintBackgroundSession);
            } else {
                hintView.setBackgroundResource(DrawableIds.hintBackgroundDefault);
            }

            layoutHint();

            // The hint is as wide as its text and exactly hintHeight tall, the value that
            // layoutHint() just computed.
            ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hintHeight);
            parent.addView(hintView, l);

            scheduleHide();
        }
    }
    public void showWithDefaultScale(ViewGroup parent, Typeface tf, int position) {
        show(parent, 1.0f, tf, position);
    }

    /**
     * Caches the container's visible on-screen origin and vertical padding for subclasses that
     * position the hint.
     */
    protected void updateAnchorBounds() {
        container.getGlobalVisibleRect(visibleRect);
        anchorLeft = visibleRect.left;
        anchorTop = visibleRect.top;
        paddingTop = container.getPaddingTop();
        paddingBottom = container.getPaddingBottom();
    }

    protected void layoutHint() {

        // Refreshes the same anchor fields as updateAnchorBounds(), then derives the sizes.
        // Example: a visible height of 1000 px at scale 1 gives a height of 36 without a session
        // and 45 with one.
        final Rect visibleRect = new Rect();
        container.getGlobalVisibleRect(visibleRect);
        anchorLeft = visibleRect.left;
        anchorTop = visibleRect.top;
        paddingTop = container.getPaddingTop();
        paddingBottom = container.getPaddingBottom();

        // Hint height follows the container height
        hintHeight = (int)(visibleRect.height() * scale * (AppSettings.sessionActive? 0.045f : 0.036f));
        hintView.setTextSizeFromHeight(hintHeight);

        // Horizontal padding relative to the hint height
        int hintPadding = (int)(hintHeight * 0.15f + 0.5f);
        // The padding is 15% of the height, rounded to nearest: 36 gives 5.9, cast to 5; 45 gives
        // 7.25, cast to 7. The hintPadding field is not updated here.
        hintView.setPadding(hintPadding, 0, hintPadding, 0);

    }

    /**
     * True from the first effective show() until removeHint(), even while the hint sits off
     * screen.
     */
    public boolean isShowing() {
        return container != null && hintView != null;
    }

    /**
     * Reuses the pending timer when one exists, otherwise creates one wired to hideListener, which
     * clears hideTimer when it fires.
     */
    protected void restartHideTimer() {
        if (hideTimer!=null) {
            hideTimer.restart();
        } else {
            hideTimer = new RepeatTimer(1000, 1, hideListener);
        }
    }

}
