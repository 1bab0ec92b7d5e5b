/*
 * Holds the inflated layout, host activity and touch dispatcher that screens share, plus static
 * helpers that scale margins and padding by the screen's short side. bindLockable and addLockable
 * attach the dispatcher's short-delay listener and record the view in lockedViews. The unlockable
 * variants do the same with the long-delay listener and unlockedViews. restoreViews and removeView
 * undo that registration. touchHandler must be set before any registration call, and release
 * clears rootView and activity.
 */
package app.touch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;

import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.ScreenMetrics;
import com.jalvilix.gstompercommon.DrawableIds;
import com.jalvilix.gstompercommon.StringIds;

public abstract class BaseScreen {
    public ViewTouchDispatcher touchHandler;
    public View rootView;
    public int layoutId;
    public ViewGroup container;
    public static final DialogInterface.OnClickListener cancelListener = DialogUtils.cancelListener;
    public static final DialogInterface.OnClickListener dismissListener = DialogUtils.okListener;
    /**
     * Resets a CompoundButton to unchecked first, so the tap that opens the alert does not leave
     * it toggled.
     */
    public static final View.OnClickListener infoClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(false);
                    }
                    Context context = view.getContext();
                    new ExtendedAlertBuilder(context)
                            .setIcon(DrawableIds.warning)
                            .setTitle(context.getString(StringIds.lockedTitle))
                            .setMessage(context.getString(StringIds.lockedMessage))
                            .setPositiveButton(context.getString(StringIds.okButton), dismissListener)
                            .show();
                }
            };
    /**
     * Shows the same alert as infoClickListener but leaves any checked state alone; returning true
     * consumes the long press.
     */
    public static final View.OnLongClickListener infoLongClickListener =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Context context = view.getContext();
                    new ExtendedAlertBuilder(context)
                            .setIcon(DrawableIds.warning)
                            .setTitle(context.getString(StringIds.lockedTitle))
                            .setMessage(context.getString(StringIds.lockedMessage))
                            .setPositiveButton(context.getString(StringIds.okButton), dismissListener)
                            .show();
                    return true;
                }
            };
    private Typeface typeface;
    private ArrayList<View> lockedViews = new ArrayList<>();
    private ArrayList<View> unlockedViews = new ArrayList<>();
    protected Activity activity;

    public BaseScreen(Activity activity, Integer layoutResId) {
        this.activity = activity;

        // A null layout id leaves rootView null and layoutId 0, so findView and the bind methods
        // throw until rootView is assigned directly.
        if (layoutResId != null) {

            this.layoutId = layoutResId;
            this.rootView = LayoutInflater.from(activity).inflate(layoutResId, null);
        }
    }

    /**
     * Doubles the value and divides by 1920, so 960 becomes 1.0.
     */
    public static float scaleToScreen(float r) {
        return r * 2f / 1920f;
    }

    /**
     * Margins are fractions of usableShortSide(); adding 0.5 before the int cast rounds
     * non-negative values, e.g. 0.0125 with a short side of 1080 gives 13.5 + 0.5, stored as 14.
     * The cast throws unless the layout params are MarginLayoutParams.
     */
    public static void applyMargins(View view, float l, float t, float r, float b) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        float k = ScreenMetrics.usableShortSide();

        layoutParams.setMargins(
                (int) (l * k + 0.5f),
                (int) (t * k + 0.5f),
                (int) (r * k + 0.5f),
                (int) (b * k + 0.5f));

        view.setLayoutParams(layoutParams);
    }

    /**
     * Same scaling and rounding as applyMargins, with no layout-params requirement.
     */
    public static void applyPadding(View v, float left, float top, float right, float bottom) {
        float k = ScreenMetrics.usableShortSide();
        v.setPadding(
                (int) (left * k + 0.5f),
                (int) (top * k + 0.5f),
                (int) (right * k + 0.5f),
                (int) (bottom * k + 0.5f));
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults);

    /**
     * onRelease runs only when isReleasable is true, which the base class never returns, but the
     * references are cleared either way; the view lists are left for restoreViews.
     */
    public void release() {
        if (isReleasable()) {
            onRelease();
        }
        this.layoutId = 0;
        this.rootView = null;
        this.container = null;
        this.activity = null;
    }

    public void onRelease() {}

    public void pause() {}

    /**
     * True when the screen consumed the back press. The base screen has nothing to close.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void onBackPressed() {}

    /**
     * A missing id makes findViewById return null, and setting the listener on it then throws.
     */
    protected View bindUnlockable(int i) {
        View v = rootView.findViewById(i);
        v.setOnTouchListener(touchHandler.addLongDelayView(v));
        this.unlockedViews.add(v);
        return v;
    }

    protected View bindLockable(int i) {
        View v = rootView.findViewById(i);
        v.setOnTouchListener(touchHandler.addShortDelayView(v));
        this.lockedViews.add(v);
        return v;
    }

    protected View findView(int viewResId) {
        return this.rootView.findViewById(viewResId);
    }

    protected void finishActivity() {
        this.activity.finish();
    }

    public Resources getResources() {
        if (this.activity != null) {
            return this.activity.getResources();
        }
        return null;
    }

    /**
     * Reads AppSettings.typefaceLight on the first call and keeps it, so later changes to that
     * setting are not seen.
     */
    protected Typeface getTypeface() {
        if (this.typeface == null) {
            this.typeface = AppSettings.typefaceLight;
        }
        return this.typeface;
    }

    public void attachViewGroup(ViewGroup c) {
        this.container = c;
    }

    public boolean isReleasable() {
        return false;
    }

    public void addUnlockable(View view) {
        view.setOnTouchListener(touchHandler.addLongDelayView(view));
        this.unlockedViews.add(view);
    }

    public void addLockable(View view) {
        view.setOnTouchListener(touchHandler.addShortDelayView(view));
        this.lockedViews.add(view);
    }

    /**
     * Unlike release, calls onRelease without checking isReleasable and clears nothing.
     */
    public void refresh() {
        onRelease();
    }

    protected void startIntent(Intent intent) {
        this.activity.startActivity(intent);
    }

    protected void startIntentForResult(Intent intent, int requestCode) {
        this.activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Unregisters every recorded view, then empties both lists, so a second call does nothing.
     */
    public void restoreViews() {
        for (View v : this.lockedViews) {
            this.touchHandler.removeShortDelayView(v);
        }
        this.lockedViews.clear();

        for (View v : this.unlockedViews) {
            this.touchHandler.removeLongDelayView(v);
        }
        this.unlockedViews.clear();
    }

    protected void dropView(View view) {
        removeView(view, false);
    }

    /**
     * lockedViews is checked first, so a view recorded in both lists loses only its short-delay
     * registration, and ArrayList.remove drops only the first duplicate. b also releases a
     * KnobControl.
     */
    protected void removeView(View view, boolean b) {
        if (this.lockedViews.contains(view)) {
            this.touchHandler.removeShortDelayView(view);
            this.lockedViews.remove(view);
        } else if (this.unlockedViews.contains(view)) {
            this.touchHandler.removeLongDelayView(view);
            this.unlockedViews.remove(view);
        }
        if (b && view instanceof KnobControl) {
            ((KnobControl) view).release();
        }
    }

    /**
     * Releases a KnobControl without touching its dispatcher registration.
     */
    protected void releaseView(View view) {
        if (view instanceof KnobControl) {
            ((KnobControl) view).release();
        }
    }
}
