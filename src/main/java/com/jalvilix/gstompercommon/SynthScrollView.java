/*
 * A scroll view that, on every measure, sets the height of its content's first child from its own
 * width and then measures normally. The content must be a ViewGroup.
 */
package com.jalvilix.gstompercommon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomScrollView;

public class SynthScrollView extends CustomScrollView {

    public SynthScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SynthScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int action = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Size the content's first child relative to this view's width
        View view = ((ViewGroup) getChildAt(0)).getChildAt(0);
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // For example, a width of 400 gives 400 * 0.95 * 1.315, about 499.7, which the cast
            // truncates to 499. The height is set before super.onMeasure, so this same pass
            // already uses it.
            params.height = (int) (action * 0.95F * 1.315F);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
