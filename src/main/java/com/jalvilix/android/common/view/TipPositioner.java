/*
 * Positions a hint popup beside an anchor view, with an adjustable width limit and vertical
 * padding margins. The first showText call runs layoutHint, and later calls reuse that height.
 * Each call measures the text, centres the hint on the anchor and clamps it inside the container's
 * width. It then chooses above or below by position, flipping sides when the hint would cross
 * paddingTop or the container height minus paddingBottom.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.touch.HintPopup;

class TipPositioner extends HintPopup
{
	/**
	 * Maximum hint width as a multiple of the anchor width; read only on the call that sets shown,
	 * so later changes do not resize a hint already set up.
	 */
	int maxWidthFactor;

	public TipPositioner(Context context, View anchor)
	{
		super(context, anchor);

		maxWidthFactor = 6;
	}

	@Override
	protected void layoutHint()
	{
		super.layoutHint();
		hintPadding = (int) (hintHeight * .2f);
	}

	public void showText(final String text)
	{
		if (container == null)
		{
			return;
		}

		final int w = anchor.getWidth();
		Rect location = new Rect();
		anchor.getGlobalVisibleRect(location);

		if (hintHeight == 0)
		{
			layoutHint();
			ViewGroup.LayoutParams p = hintView.getLayoutParams();
			p.height = this.hintHeight;
		}

		if (!shown) {
			hintView.setHeight(this.hintHeight);
			hintView.setMaxWidth(maxWidthFactor * w);
			// The minimum width is the anchor's own width, rather than the 5 px used by
			// FixedTipPositioner.
			hintView.setMinWidth(w);

			shown = true;
		}
		
		// measure tooltip
		hintView.setText(text);
		hintView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int hw = hintView.getMeasuredWidth();

		// adjust x-position so it doesn't get cut off by the screen
		int maxX = container.getWidth();
		// Anchor left 300, width 50, hint 150 wide, anchorLeft 0, container 400, padding 8: x =
		// 250, and 250 + 150 + 8 = 408 > 400, so x becomes 400 - 158 = 242.
		float x = location.left - anchorLeft - (hw - w) * .5f;
		if (x + hw + hintPadding > maxX)
			x = maxX - (hw + hintPadding);
		else if (x - hintPadding < 0)
			x = hintPadding;
		hintView.setX(x);

		// adjust y-position so it doesn't get cut off by the screen
		float y;
		if (this.position == 0)
		{
			y = location.top - anchorTop - (hintHeight + hintPadding);
			// The above placement must stay clear of paddingTop, not just 0, or it falls back to
			// below the anchor.
			if (y < paddingTop)
				y = location.bottom - anchorTop + hintPadding;
		}
		else
		{
			int maxY = container.getHeight();
			y = location.bottom - anchorTop + hintPadding;
			if (y + hintHeight + hintPadding > maxY - paddingBottom)
				y = location.top - anchorTop - (hintHeight + hintPadding);
		}
		hintView.setY(y);

		restartHideTimer();
	}
}
