/*
 * Fills a LinearLayout with equal-weight thumb views. Their number comes from the bar's aspect
 * ratio on each size change. Extra children are removed and missing ones are added in posted
 * tasks. targetCount is shared with the add task, so an add task that runs later stops once the
 * newest target is reached.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class GprdScrollBar extends LinearLayout {
    /** background applied to newly added child views */
    public Drawable thumbDrawable;

    /** thumb count wanted by the most recent size change */
    private int targetCount;

    public GprdScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public GprdScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 || h == 0) return;

        int orientation = getOrientation();
        boolean horizontal = orientation == 0;

        // The count is the long side divided by the short side, then by 1.3934426, rounded. For
        // example, 300 by 50 gives 6 / 1.39 = 4.3, so 4 thumbs.
        int count = horizontal ?
            ((int) ((w / 1.3934426f / h) + 0.5f)) :
            ((int) ((h / 1.3934426f / w) + 0.5f));

        targetCount = count;
        int childCount = getChildCount();
        if (childCount > count) {

            // remove views

            final int start = count;
            final int len = childCount - count;

            post(new Runnable() {
                public void run() {
                    // A RuntimeException from the removal is ignored.
                    try {

                        GprdScrollBar.this.removeViews(start, len);
                    } catch (RuntimeException e) {
                        // ignore
                    }
                }
            });

        } else if (childCount < count) {

            // add views

            final View[] newViews = new View[count - childCount];
            int newViewIdx = 0;

            Context context = getContext();
            for (int i = 0; i < newViews.length; i++) {

                View thumb = new View(context);
                thumb.setBackground(thumbDrawable);

                // A size of 0 with weight 1 along the orientation splits the length equally. The
                // -1 value fills the other dimension.
                LinearLayout.LayoutParams layp = horizontal ?
                    new LinearLayout.LayoutParams(0, -1, 1) :
                    new LinearLayout.LayoutParams(-1, 0, 1);

                thumb.setLayoutParams(layp);

                newViews[newViewIdx++] = thumb;
            }

            post(new Runnable() {
                public void run() {

                    for (View view : newViews) {
                        // The target is read when the task runs, so a later size change that
                        // lowered the count stops additions early.
                        if (GprdScrollBar.this.getChildCount() >= targetCount) break;

                        GprdScrollBar.this.addView(view);
                    }
                }
            });
        }
    }
}
