/*
 * A View that measures itself as a square, with the side taken from the height measure spec. The
 * parent's height constraint therefore decides both dimensions, and the width spec is ignored.
 */
package com.jalvilix.gstompercommon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HeightPrioSquareView extends View {

    public HeightPrioSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeightPrioSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make height priority: make width same as height
        int action = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(action, action);
    }
}
