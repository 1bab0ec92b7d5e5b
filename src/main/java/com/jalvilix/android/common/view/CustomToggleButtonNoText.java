package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import app.touch.KnobControl;

/**
 * Toggle button with a tooltip helper only. toolTipHelper is null in edit mode, so release
 * needs a running app.
 */
public class CustomToggleButtonNoText extends CompoundButton implements KnobControl {

    private TipPositioner toolTipHelper;

	public CustomToggleButtonNoText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}
	
	public CustomToggleButtonNoText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}
	}

	@Override
	public void release() {
		toolTipHelper.removeHint();
	}
	
}
