/*
 * A button that measures itself as a square: the side comes from the width spec and the height is
 * set equal to it, ignoring the height spec.
 */
package com.jalvilix.gstompercommon;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvilix.android.common.view.CustomButton;

public class TseqStepButton extends CustomButton {

    public TseqStepButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TseqStepButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int action = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(action, action);
    }
}
