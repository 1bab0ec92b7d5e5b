package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import app.touch.KnobControl;

/**
 * Button with a tooltip helper only, like CustomToggleButtonNoText. toolTipHelper is null in edit
 * mode, so release needs a running app.
 */
public class CustomButtonNoText extends Button implements KnobControl {

    private TipPositioner toolTipHelper;

	public CustomButtonNoText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}
	
	public CustomButtonNoText(Context context, AttributeSet attrs, int defStyle) {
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
