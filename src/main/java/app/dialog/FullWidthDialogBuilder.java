/*
 * AlertDialog builder whose window width is a fraction of the screen and whose content height is a
 * fraction of that width. setView wraps the content in HeightLimitedLayout, which applies
 * heightFraction while measuring. create installs an OnShowListener that sets width, vertical
 * offset and window flags before forwarding to any listener from setOnShowListener.
 * computeTopOffset separately derives a yOffset from where a given view sits on screen.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.display.AppSettings;
import app.display.ScreenMetrics;

public class FullWidthDialogBuilder extends AlertDialog.Builder {

    /**
     * Both values are multipliers: widthFraction scales the usable screen side and heightFraction
     * scales the measured content width.
     */
    private float widthFraction, heightFraction;
    private boolean cancelOnTouchOutside;
    DialogInterface.OnShowListener onShowListener;
    private int yOffset;

    public FullWidthDialogBuilder(Context context, float width, float height, int yOffset, boolean cancel) {
        super(context);
        widthFraction = width;
        heightFraction = height;
        this.yOffset = yOffset;
        cancelOnTouchOutside = cancel;
    }

    /**
     * Only applies while sessionActive. A view whose top is above ratioInsetLow + 10 gives minus
     * its height, one whose top is in the lower half of the long side gives 0.9 of its height, and
     * anything else gives 0. A 120 px tall view with top 5 and ratioInsetLow 0 gives -120.
     */
    public static int computeTopOffset(View pullTabButtons) {
        if (AppSettings.sessionActive) {
            Rect location = new Rect();
            pullTabButtons.getGlobalVisibleRect(location);
            int topInset = ScreenMetrics.ratioInsetLow;
            if (location.top < topInset + 10) {
                return -location.height();
            } else {
                if (location.top > ScreenMetrics.longSide / 2) {
                    return (int) (location.height() * 0.9f);
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                boolean fullscreen = AppSettings.sessionActive;
                Dialog dialog = (Dialog) d;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                // Letterboxed screens lose twice the inset from the side used. For example,
                // outside a session with longSide 2000, aspectInsetHigh 100 and widthFraction 0.8,
                // the width is (2000 - 200) * 0.8 = 1440.
                if (fullscreen) {
                    int inset = ScreenMetrics.letterboxed ? 2 * ScreenMetrics.ratioInsetHigh : 0;
                    params.width = (int) ((ScreenMetrics.shortSide - inset) * widthFraction);
                } else {
                    int inset = ScreenMetrics.letterboxed ? 2 * ScreenMetrics.aspectInsetHigh : 0;
                    params.width = (int) ((ScreenMetrics.longSide - inset) * widthFraction);
                }
                // A zero yOffset leaves the window's own y untouched.
                if (yOffset != 0) {
                    params.y = yOffset;
                }
                if (!fullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    params.setFitInsetsTypes(0);
                }
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // When outside touches must not cancel, FLAG_DIM_BEHIND and FLAG_NOT_TOUCH_MODAL
                // both end up cleared from the window flags.
                if (!cancelOnTouchOutside) {
                    int dimAndModal = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    params.flags = (params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) & ~dimAndModal;
                }
                dialog.getWindow().setAttributes(params);

                if (onShowListener != null) {
                    onShowListener.onShow(d);
                }
            }
        });

        // Set on the dialog at create time rather than on show. Without cancelOnTouchOutside the
        // window gets FLAG_NOT_FOCUSABLE, so it does not take input focus.
        if (cancelOnTouchOutside) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        return dialog;
    }

    public FullWidthDialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
        return this;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        // The content and its wrapper both match their parent, so the wrapper's onMeasure decides
        // the height.
        HeightLimitedLayout layout = new HeightLimitedLayout(getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(view);
        return super.setView(layout);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = null;
        try {
            dialog = super.show();
        } catch (WindowManager.BadTokenException e) {
        } catch (Resources.NotFoundException e) {
        }
        return dialog;
    }

    // height follows the measured width times heightFraction
    private class HeightLimitedLayout extends FrameLayout {

        public HeightLimitedLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // For a width of 1000 px and heightFraction 0.6 the height is 600, passed on with the
            // incoming height mode; the layout params height is updated to match.
            int height = ((int) (heightFraction * getDefaultSize(getSuggestedMinimumWidth(), widthSpec)));
            getLayoutParams().height = height;
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightSpec)));
        }
    }
}
