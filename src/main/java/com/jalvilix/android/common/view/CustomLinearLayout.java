package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import app.touch.KnobControl;

/**
 * Linear layout with a tooltip helper and an optional long-click marker drawn over its children.
 * toolTipHelper is null in edit mode, so the tooltip methods need a running app.
 */
public class CustomLinearLayout extends LinearLayout implements KnobControl {

	private TipPositioner toolTipHelper;
	private LongClickMarker longClickMarker;

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}
	}

	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}
	}

	public void attachPopup(ViewGroup parentView, Typeface tipFont) {
		toolTipHelper.showWithDefaultScale(parentView, tipFont, 0);
	}

	/**
	 * Shows the text in the tooltip over this layout; does nothing before attachPopup.
	 */
	public void setLabelText(String text) {
		toolTipHelper.showText(text);
	}

	@Override
	public void release() {
		toolTipHelper.removeHint();
	}

	public void initLongClickMarker(Context context, int color, int corner) {
		longClickMarker = new LongClickMarker(context, color, corner);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (longClickMarker != null) {
			longClickMarker.draw(canvas, getWidth(), getHeight());
		}
	}
}
