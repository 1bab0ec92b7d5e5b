/*
 * Adds a tooltip helper to the height-scaled text view. Both constructors create the helper only
 * outside edit mode, so release, setToolTipMessage and initToolTip need a running app.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import app.touch.KnobControl;

public class DynamicSolidTwWithToolTip extends DynamicSolidTextView implements KnobControl {

    private TipPositioner toolTipHelper;

	public DynamicSolidTwWithToolTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}
	}

	public DynamicSolidTwWithToolTip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}
	}

	@Override
	public void release() {
		toolTipHelper.removeHint();
	}
	
	public void setToolTipMessage(String text) {
		toolTipHelper.showText(text);
	}
	
	/**
	 * The offset is passed straight to the helper, unlike CustomToggleButton, which always passes
	 * 0.
	 */
	public void initToolTip(ViewGroup parentView, Typeface tipFont, int offset) {
		toolTipHelper.showWithDefaultScale(parentView, tipFont, offset);
	}

}
