/*
 * Positions a hint popup beside an anchor view. On the first showText call, layoutHint sizes the
 * hint and sets its padding to a fifth of its height. Each call then measures the hint at its
 * natural width and centres it on the anchor, keeping it inside the container's width. It puts the
 * hint above or below the anchor according to position, and flips sides when the hint would leave
 * the container.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.touch.HintPopup;

class FixedTipPositioner extends HintPopup
{
	public FixedTipPositioner(Context context, View anchor)
	{
		super(context, anchor);
	}

	@Override
	protected void layoutHint()
	{
		super.layoutHint();
		// Padding is truncated to an int: a 42 px hint gives 8 px.
		this.hintPadding = (int) (this.hintHeight * 0.2f);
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

		// A zero height means layout has not run yet, so the computed height is also written into
		// the hint view's layout params.
		if (this.hintHeight == 0)
		{
			layoutHint();
			ViewGroup.LayoutParams p = hintView.getLayoutParams();
			p.height = this.hintHeight;
		}

		// Size limits are applied once, on the first text shown: at most six anchor widths, at
		// least 5 px.
		if (!shown)
		{
			hintView.setHeight(hintHeight);
			hintView.setMaxWidth(w * 6);
			hintView.setMinWidth(5);

			shown = true;
		}

		// measure tooltip
		hintView.setText(text);
		hintView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int hw = hintView.getMeasuredWidth();

		// adjust x-position so it doesn't get cut off by the screen
		int maxX = container.getWidth();
		// Anchor at 100, 40 wide, hint 80 wide, anchorLeft 0 gives x = 100 - 20 = 80, before
		// clamping to padding from either edge.
		float x = location.left - anchorLeft - (hw - w) * 0.5f;
		if (x + hw + hintPadding > maxX)
			x = maxX - (hw + hintPadding);
		else if (x - hintPadding < 0)
			x = hintPadding;
		hintView.setX(x);

		// adjust y-position so it doesn't get cut off by the screen
		float y;
		if (position == 0)
		{
			y = location.top - anchorTop - (hintHeight + hintPadding);
			if (y < 0)
				y = location.bottom - anchorTop + hintPadding;
		}
		else
		{
			int maxY = container.getHeight();
			y = location.bottom - anchorTop + hintPadding;
			if (y + hintHeight + hintPadding > maxY)
				y = location.top - anchorTop - (hintHeight + hintPadding);
		}
		hintView.setY(y);

		restartHideTimer();
	}
}
