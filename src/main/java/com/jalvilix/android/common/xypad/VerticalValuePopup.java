/*
 * Shows a value hint at the XyPad's left edge that follows the primary thumb up and down. The pad
 * calls showText for each new value and updateLayout on layout. Coordinates are the pad's
 * on-screen rectangle minus HintPopup's anchor offsets.
 */
package com.jalvilix.android.common.xypad;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.touch.HintPopup;

class VerticalValuePopup extends HintPopup {

	XyPad pad;
	
	public VerticalValuePopup(Context context,View view) {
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
		
		// Lays the hint out only on first use, while hintHeight is still zero.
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
		
		hintView.setX(rect.left - anchorLeft);
		// Places the hint above the thumb, with a gap of a quarter thumb size, but never above the
		// pad's top. With top 200, anchorTop 50, thumb top 40, hint height 60 and thumb size 40, y
		// is 120 and is clamped to 150.
		float y = rect.top - anchorTop + (sliderRect.top - hintHeight - pad.thumbSizeCopy * 0.25f);
		if (y < (rect.top - anchorTop)) {
			y = rect.top - anchorTop;
		}
		hintView.setY(y);
		restartHideTimer();
	}
	
	public void updateLayout() {
		Rect rect = new Rect();
		
		pad.getGlobalVisibleRect(rect);
		
		// Same sizing as the horizontal hint: pad width over 2.4, rounded, as the minimum width,
		// and the full pad width as the maximum.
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
