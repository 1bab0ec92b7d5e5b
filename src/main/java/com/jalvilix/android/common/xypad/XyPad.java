package com.jalvilix.android.common.xypad;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.touch.KnobControl;
import app.display.AppSettings;
import app.touch.ViewTouchDispatcher;

/**
 * Pad that forwards position and touch events to an optional listener and owns one value popup per
 * axis.
 */
public class XyPad extends AbsXyPad implements KnobControl {

	private OnXyPadChangeListener changeListener;
	private HorizontalValuePopup horizontalPopup;
	private VerticalValuePopup verticalPopup;
	
	// Provide a way for a client to hook on to the pad's position and touch events.
    public interface OnXyPadChangeListener {

        // Notification that the position has been changed.
        void onPositionChanged(XyPad xyPadSlider, int progressX, int progressY, boolean fromUser);
    	
        // Notification that the touch is started.
        void onTouchStarted(XyPad xyPadSlider);
        
        // Notification that the touch is ended.
        void onTouchEnded(XyPad xyPadSlider);
        
    }

    // Clients of this pad can attach an instance of OnXyPadChangeListener to receive
    // notifications of changes or touches to the pad directly via callbacks.
    public void setOnXyPadChangeListener(OnXyPadChangeListener l) {
    	changeListener = l;
    }

    public OnXyPadChangeListener getOnXyPadChangeListener() {
    	return changeListener;
    }

    // Forwards every position change to the listener.
    @Override
    void positionPrimaryThumbs(float xPercent, float yPercent, boolean fromUser) {
        // The base class moves the thumbs first, so getProgressX and getProgressY already hold the
        // new position when the listener reads them.
        super.positionPrimaryThumbs(xPercent, yPercent, fromUser);

        if (changeListener != null) {
        	changeListener.onPositionChanged(this, getProgressX(), getProgressY(), fromUser);
        }
    }

    @Override
    void onTouchStart() {
    	// The base handling runs before the listener hears of the touch, and the same order holds
    	// for touch end.
    	super.onTouchStart();
    	
    	if (changeListener != null) {
    		changeListener.onTouchStarted(this);
    	}
    }

    @Override
    void onTouchEnd() {
    	super.onTouchEnd();
    	
    	if (changeListener != null) {
    		changeListener.onTouchEnded(this);
    	}
    }

    @Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		super.onLayout(changed,left,top,right,bottom);
		
		// The popups exist only outside edit mode, so they may be touched only behind this check.
		if (!isInEditMode()) {
			if (horizontalPopup.isShowing()) {
				horizontalPopup.updateLayout();
			}

			if (verticalPopup.isShowing()) {
				verticalPopup.updateLayout();
			}
		}
	}

	public XyPad(Context context,AttributeSet attrs) {
		this(context,attrs,0);
	}

	public XyPad(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		// In the layout editor both popups stay null, so the popup methods below expect a pad
		// built outside edit mode.
		if (!isInEditMode()) {
			horizontalPopup = new HorizontalValuePopup(context,this);
			verticalPopup = new VerticalValuePopup(context,this);
		}
	}

	public void setPopupTexts(String horizontalPopupText,String verticalPopupText) {
		// A null text leaves that axis' popup as it is, so one axis can be updated alone.
		if (horizontalPopupText != null) {
			horizontalPopup.showText(horizontalPopupText);
		}

		if (verticalPopupText != null) {
			verticalPopup.showText(verticalPopupText);
		}
	}
	
	public void hidePopups() {
		horizontalPopup.removeHint();
		verticalPopup.removeHint();
	}
	
	public void attachPopups(ViewGroup viewGroup,float scale,Typeface typeface) {
		horizontalPopup.show(viewGroup,scale,typeface,0);
		verticalPopup.show(viewGroup,scale,typeface,0);
	}

	/**
	 * Shows both value popups in viewGroup at the given scale and hands the pad's touches to
	 * dispatcher.
	 */
	public void configureTouch(ViewGroup viewGroup,float scale,ViewTouchDispatcher dispatcher) {
		attachPopups(viewGroup,scale,AppSettings.typefaceLight);
		setOnTouchListener(dispatcher.addShortDelayView(this));
	}

	public void attachPopupsWithTypeface(ViewGroup viewGroup,Typeface typeface) {
		horizontalPopup.showWithDefaultScale(viewGroup,typeface,0);
		verticalPopup.showWithDefaultScale(viewGroup,typeface,0);
	}

	@Override
	public void release() {
		horizontalPopup.removeHint();
		verticalPopup.removeHint();
	}

}
