package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.touch.KnobControl;

/**
 * HorizontalSeekBar related functionality, with a label managed by a helper.
 */
public class HorizontalSeekBar extends AbsHorizontalSeekBar implements KnobControl {
	/**
	 * Callbacks for the progress value and for the start and end of touch tracking.
	 */
	public interface OnSeekBarChangeListener {
	    void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser);
	    void onStartTrackingTouch(HorizontalSeekBar seekBar);
	    void onStopTrackingTouch(HorizontalSeekBar seekBar);
	}

    // Manages the knob label updates
    private SeekBarHelper helper;

	private OnSeekBarChangeListener changeListener;


    /**
     * Customized horizontal seek bar implementation.
     *
     * @param context The view context.
     * @param attrs Attributes associated with the view in the parent layout.
     */
    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }


    /**
     * Takes the helper's label away.
     */
    @Override
    public void release() {
        helper.reset();
    }


    /**
     * Passes progress changes on to the change listener.
     *
     * @param progress Current relative progress.
     * @param fromUser True when change initiated by user action.
     */
	@Override
	void onProgressChanged(float progress, boolean fromUser) {
		super.onProgressChanged(progress, fromUser);
		
        if (changeListener != null) {
            changeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }


    /**
     * Applicable getter method.
     *
     * @return Current seek bar change listener.
     */
    public OnSeekBarChangeListener getOnSeekBarChangeListener() {
		return changeListener;
	}

    @Override
	void onTouchStart() {
        if (changeListener != null) {
            changeListener.onStartTrackingTouch(this);
        }
	}


    /**
     * Lets the helper update its layout when required.
     *
     * @param changed True if the size of the view has changed.
     * @param l Left position, relative to parent.
     * @param t Top position, relative to parent.
     * @param r Right position, relative to parent.
     * @param b Bottom position, relative to parent.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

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


    /**
     * Applicable setter method.
     * 
     * @param l Change listener for the seek bar.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		changeListener = l;
	}


    public void setLabel(String label) {
        helper.setLabel(label);
    }


    /**
     * Applies a font to label elements within the specified view group.
     *
     * @param labelRoot Root of the label items.
     * @param font Custom font to use on the label text.
     */
    public void applyFont(ViewGroup labelRoot, Typeface font) {
        // Always passes 0 as the helper's flags.
        helper.applyFont(labelRoot, font, 0);
    }


    /**
     * Instantiates the seek bar.
     *
     * @param context The view context.
     * @param attrs The set of attributes for the view.
     * @param defStyle Style resource for the view.
     */
    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            helper = new SeekBarHelper(context, this);
        }
    }
}
