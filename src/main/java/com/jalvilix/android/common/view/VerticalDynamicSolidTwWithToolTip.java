package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.touch.KnobControl;

/**
 * A vertical dynamic solid text view that can show a tool tip.
 */
public class VerticalDynamicSolidTwWithToolTip extends VerticalDynamicSolidTextView implements KnobControl
{
	private TipPositioner tipHelper;

	public VerticalDynamicSolidTwWithToolTip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// In the layout editor no positioner is created, so release and attachTip must not
		// be called there.
		if (!isInEditMode())
	  		tipHelper = new TipPositioner(context, this);
	}

	public VerticalDynamicSolidTwWithToolTip(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode())
	  		tipHelper = new TipPositioner(context, this);
	}

	@Override
	public void release()
	{
		tipHelper.removeHint();
	}

	public void attachTip(ViewGroup views, Typeface newhintfont, int stylizeFlags)
	{
		tipHelper.showWithDefaultScale(views, newhintfont, stylizeFlags);
		// showText reads this factor only while the tip is not yet shown. It widens the tip to at
		// most 24 times the anchor width.
		tipHelper.maxWidthFactor = 24;
	}
}
