/*
 * A button whose height follows its width: the width comes from the width spec and the height is
 * 0.48 of it, rounded.
 */
package com.jalvilix.gstompercommon;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvilix.android.common.view.CustomButton;

public class SynthKbWheelButton extends CustomButton {

    public SynthKbWheelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SynthKbWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int action = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, a width of 200
        // gives 200 * 0.48 + 0.5 = 96.5, which becomes 96.
        setMeasuredDimension(action, (int) (action * 0.48F + 0.5F));
    }
}
