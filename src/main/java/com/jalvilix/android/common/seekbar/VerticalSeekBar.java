/*
 * Vertical seek bar that passes its base class's progress and touch-tracking callbacks on to one
 * optional listener, and hands label text and font handling to a SeekBarHelper. The helper is
 * built in the three-argument constructor, which the two-argument one reaches with the platform
 * seek bar style. The helper exists only outside edit mode.
 */
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.touch.KnobControl;
import app.display.AppSettings;
import app.touch.ViewTouchDispatcher;

/**
 * VerticalSeekBar related functionality.
 */
public class VerticalSeekBar extends AbsVerticalSeekBar implements KnobControl {
	public interface OnSeekBarChangeListener {
	    void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
	    void onStartTrackingTouch(VerticalSeekBar seekBar);
	    void onStopTrackingTouch(VerticalSeekBar seekBar);
	}


    private SeekBarHelper helper;

	private OnSeekBarChangeListener changeListener;


    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }


	@Override
	public void release() {
		helper.reset();
	}
    
    
	
	@Override
	void onProgressChanged(float progress, boolean fromUser) {
		// The base class calls this only for the layer mapped as primary. The listener gets
		// getProgress(), the clamped integer value, not the relative fraction: with max 60 and
		// progress 30, progress here is 0.5 but the listener receives 30.
		super.onProgressChanged(progress, fromUser);
		
        if (changeListener != null) {
            changeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }


	
    public OnSeekBarChangeListener getOnSeekBarChangeListener() {
		return changeListener;
	}
	
	
	@Override
	void onTouchStart() {
        // Start and stop tracking are reported only while a listener is set; a null listener drops
        // them.
        if (changeListener != null) {
            changeListener.onStartTrackingTouch(this);
        }
	}


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // isInEditMode is tested first because helper stays null in edit mode, so the
        // short-circuit keeps needsLayout from being called on it.
        if (!isInEditMode() && helper.needsLayout()) {
            helper.updateLayout();
        }
	}


    @Override
    void onTouchEnd() {
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(this);
        }
    }



    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		changeListener = l;
	}



    public void setLabel(String label) {
        helper.setLabel(label);
    }


    public void reset() {
        helper.reset();
    }


    public void applyFontSize(ViewGroup labelRoot, float textSizeScale, Typeface font, int flags) {
        helper.applyFontSize(labelRoot, textSizeScale, font, flags);
    }


    /**
     * Shows the value label in labelRoot at the given text scale and hands the bar's touches to
     * dispatcher, which forwards them while the bar is the one being dragged.
     */
    public void configureTouch(ViewGroup labelRoot, float textSizeScale, ViewTouchDispatcher dispatcher, int flags) {
        helper.applyFontSize(labelRoot, textSizeScale, AppSettings.typefaceLight, flags);
        // setOnTouchListener keeps a single listener, so the one the dispatcher returns replaces
        // any set earlier on this view.
        setOnTouchListener(dispatcher.addShortDelayView(this));
    }


    public void applyFont(ViewGroup labelRoot, Typeface font, int flags) {
        helper.applyFont(labelRoot, font, flags);
    }
    

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            helper = new SeekBarHelper(context, this);
        }
    }
}
