/*
 * Makes a HorizontalScrollView that scrolls only for gestures that start in a strip along its top
 * or bottom edge. The strip's height is a fraction of the view height, set as a percent. Touches
 * outside the strip are neither intercepted nor handled, so they reach the children.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomScrollViewHorizontal extends HorizontalScrollView {
	/**
	 * Any value other than 0 or 1 makes every touch fall outside the scroll area.
	 */
	public int scrollAreaSide = 1;	// 0 = top side, 1 = bottom side
	private float scrollAreaRatio = 1f;

	private boolean isInScrollArea(MotionEvent event) {
		// accept only touch events occurring within the area adjacent to the side given by scrollAreaSide
		switch (scrollAreaSide) {
		case 0:
			if (event.getY() < getHeight() * scrollAreaRatio) return true;
			break;
		case 1:
			// For example, with a height of 200 and a ratio of 0.3, only y > 140 counts.
			if (event.getY() > getHeight() - getHeight() * scrollAreaRatio) return true;
			break;
		}
		
		return false;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event){
		if (isInScrollArea(event)) {
			return super.onInterceptTouchEvent(event);	    
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is filtered. Rejecting it keeps the rest of that gesture away from this
		// view, so later actions go straight to the superclass.
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (isInScrollArea(event)) {
					return super.onTouchEvent(event);
				} else {
					return false;
				}

			default:
				return super.onTouchEvent(event);
		}
	}
	
	public CustomScrollViewHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollViewHorizontal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollAreaPercent(int areaPercent) {
		// For example, 30 becomes 0.3. Values are not clamped.
		scrollAreaRatio = (float)areaPercent/(float)100;
	}
}
