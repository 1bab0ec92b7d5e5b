/*
 * Shows a value hint that follows the XyPad's primary thumb sideways along the pad's top edge. The
 * pad creates it, calls showText with each new value, and calls updateLayout on layout while it
 * shows. Positions are the pad's on-screen rectangle minus HintPopup's anchor offsets.
 */
package com.jalvilix.android.common.xypad;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.touch.HintPopup;

class HorizontalValuePopup extends HintPopup {

	XyPad pad;
	
	public HorizontalValuePopup(Context context,View view) {
		super(context,view);
		pad = (XyPad)view;
	}

	public void showText(String text) {
		if (container == null) {
			return;
		}
		
		Rect sliderRect = pad.getThumbPrimBounds();
		Rect rect = new Rect();
		
		pad.getGlobalVisibleRect(rect);
		
		// A zero hintHeight means the hint was never laid out, so it is laid out once here; later
		// calls only refresh the anchor offsets.
		if (hintHeight == 0) {
			layoutHint();
			
			ViewGroup.LayoutParams layoutParams = hintView.getLayoutParams();
			
			layoutParams.height = hintHeight;
			hintView.setHeight(layoutParams.height);
		} else {
			updateAnchorBounds();
		}
		
		if (!shown) {
			hintView.setHeight(hintHeight);
			
			shown = true;
		}
		
		hintView.setText(text);
		
		// Measuring with zero (unspecified) specs gives the text's natural width, which is needed
		// for the right-edge clamp.
		hintView.measure(0,0);
		
		int width = hintView.getMeasuredWidth();
		// Puts the hint at the thumb's left edge less halfWidth, pulled back so it never passes
		// the pad's right edge: with left 100, right 500, thumb left 380, halfWidth 20, width 150
		// and anchorLeft 0, x is 460, then 350.
		float x = rect.left - anchorLeft + (sliderRect.left - pad.halfWidth);
		if ((x + width) > (rect.right - anchorLeft)) {
			x = rect.right - anchorLeft - width;
		}
		hintView.setX(x);
		hintView.setY(rect.top - anchorTop);
		restartHideTimer();
	}

	public void updateLayout() {
		Rect rect = new Rect();
		
		pad.getGlobalVisibleRect(rect);
		
		// Minimum width is the pad width divided by 2.4, rounded: 480 gives 200.
		int minWidth = (int)(rect.width() / 2.4f + 0.5f);
		
		ViewGroup.LayoutParams layoutParams = hintView.getLayoutParams();
		if (scale == 1.0f) {
			layoutHint();
			
			layoutParams.height = hintHeight;
			hintView.setHeight(layoutParams.height);
		}
		
		hintView.setMaxWidth(rect.width());
		hintView.setMinWidth(minWidth);
		
		layoutParams.width = minWidth;
		hintView.setLayoutParams(layoutParams);
	}
	
}
