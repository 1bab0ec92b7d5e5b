/*
 * Makes a vertical ScrollView that scrolls only for gestures that start in a strip along its left
 * or right edge. The strip's width is a fraction of the view width, set as a percent. Touches that
 * land outside the strip are neither intercepted nor handled, so they reach the children.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	/**
	 * Any value other than 0 or 1 makes every touch fall outside the scroll area.
	 */
	public int scrollAreaSide = 1;	// 0 = left side, 1 = right side
	private float scrollAreaRatio = 1f;

	private boolean isInScrollArea(MotionEvent event) {
		// accept only touch events occurring within the area adjacent to the side given by scrollAreaSide
		switch (scrollAreaSide) {
		case 0:
			if (event.getX() < getWidth() * scrollAreaRatio) return true;
			break;
		case 1:
			// For example, with a width of 400 and a ratio of 0.25, only x > 300 counts.
			if (event.getX() > getWidth() - getWidth() * scrollAreaRatio) return true;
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
		// Only ACTION_DOWN is filtered. Returning false there means Android sends the rest of that
		// gesture elsewhere, so later actions can go straight to the superclass.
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
	
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollAreaPercent(int areaPercent) {
		// For example, 25 becomes 0.25. Values are not clamped, and 100 or more covers the whole
		// width.
		scrollAreaRatio = (float)areaPercent/(float)100;
	}
}
