/*
 * Makes a CompoundButton whose text size follows its height, or its width when a width factor is
 * set. Its text color, and optionally its label, follow the enabled, checked or pressed state.
 * updateTextSize picks a factor and passes a pixel size to applyTextSize, and onSizeChanged
 * repeats this as the button is resized. setText keeps storedText, which is null for empty text
 * and suppresses drawing. The static defaults are copied in the constructor, so they must be set
 * before buttons are created. It also owns a tooltip helper and an optional long-click marker.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import app.display.AppSettings;
import app.touch.KnobControl;

public class CustomToggleButton extends CompoundButton implements KnobControl {
	
	/**
	 * When true, the color follows the pressed state and the checked and unchecked labels are
	 * never swapped in.
	 */
	private boolean forceNormalButton = false;		// color by pressed state, without checked/unchecked texts
	private boolean useDefaultPaddingX = false;

	private float textSizeFactor = 0.51f;
	
	/**
	 * These are copied into instance fields at construction. Changing them later affects only
	 * buttons created afterwards.
	 */
	public static int defaultPressedTextColor = 0xFF000000;
	public static int defaultNormalTextColor = 0xFF000000;
	public static int defaultDisabledTextColor = 0xFF000000;

	// Code to set this from the outside
	private static Typeface defaultTypeface = null;
	private static int defaultTypefaceStyle = 0;
	
    /**
     * Starts at 0 so that the constructor's setMaxLines(1) counts as a change and runs
     * updateTextSize.
     */
    private int maxLines = 0;
    private boolean portrait;
	/**
	 * -1 means unset. Either factor is used only when it is greater than 0.
	 */
	private float customTextBoxFactor = -1.0f;
	private float customWidthTextBoxFactor = -1.0f;
	
	private int pressedTextColor;
	private int normalTextColor;
	private int disabledTextColor;
	
    private CharSequence checkedText;
    private CharSequence uncheckedText;

    private TipPositioner toolTipHelper;
    private LongClickMarker longClickMarker;

    /**
     * Priority runs in this order: the fixed custom factor, then the width-based factor, then a
     * factor chosen by line count and orientation. For example, a landscape single-line button of
     * height 100 gets 100 * 0.51 * 0.72 = 36.72 px.
     */
    private void updateTextSize() {
    	if (customTextBoxFactor > 0) {
    		textSizeFactor = customTextBoxFactor;
    	} else if (customWidthTextBoxFactor > 0) {
    	// if there is a custom width-based factor set, use this
    		int widthLen = getWidth();
    		// For example, a width of 200 with a factor of 0.2 gives 28.8 px. The early return
    		// leaves textSizeFactor unchanged.
    		applyTextSize(widthLen*customWidthTextBoxFactor*0.72f);
    		return;
    	} else if (maxLines == 1) {
    		if (portrait) {
				textSizeFactor = 0.258f;			
			} else {
				textSizeFactor = 0.51f;
			}
    	} else {
    		if (portrait) {
    			textSizeFactor = 0.258f;			
    		} else {
    			textSizeFactor = 0.3715232f;
    		}
    	}
    	
		// Before layout the height is 0, so the size is 0 until onSizeChanged runs.
		applyTextSize(getHeight()*textSizeFactor*0.72f);
    }

	public CustomToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}
	
	public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (defaultTypeface != null) {
			setTypeface(defaultTypeface, defaultTypefaceStyle);
		}

		// Instance variables are required for these, because they can be changed into different colors
		pressedTextColor = defaultPressedTextColor;
		normalTextColor = defaultNormalTextColor;
		disabledTextColor = defaultDisabledTextColor;

		setTextColor(normalTextColor);
		setGravity(Gravity.CENTER);
		// Zero padding keeps the computed text size from being squeezed by default button padding.
		setPadding(0, 0, 0, 0);		// allow drawing of any size

		setMaxLines(1);
		
		// The helper stays null in edit mode, so release and the tooltip methods need a running
		// app.
		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}
		
		AppSettings.enableHardwareLayer(this);
	}
	
	public static void setDefaultTypeface(Typeface typeface, int typefaceStyle) {
		defaultTypeface = typeface;
		defaultTypefaceStyle = typefaceStyle;
	}
    
    /**
     * In standard mode this also calls setText with the state's label. If the text was empty, that
     * can trigger updateTextSize.
     */
    private void updateTextColor() {
    	if (forceNormalButton) {
        	if (!isEnabled()) {
        		setTextColor(disabledTextColor);
            } else if (isPressed()) {
        		setTextColor(pressedTextColor);
        	} else {
        		setTextColor(normalTextColor);
        	}
       	}
    	else {
    		// use standard button, with checked and unchecked text labels
	        if (!isEnabled()) {
	            // A disabled button shows the unchecked label whatever its checked state.
	            if (uncheckedText != null) setText(uncheckedText);
	        	setTextColor(disabledTextColor);
	        } else if (isChecked()) {
		        if (checkedText != null) setText(checkedText);
	        	setTextColor(pressedTextColor);
	        } else {
		        if (uncheckedText != null) setText(uncheckedText);
	        	setTextColor(normalTextColor);
	        }
    	}
    }
    
    private void applyTextSize(float textSize) {
    	setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// For example, a text size of 40 gives (int)(40 * 0.65 + 0.5) = 26 px on each side. The
		// top and bottom padding are kept.
		if (useDefaultPaddingX) {
			// Scale x padding as a proportion of the text size
			int coreTextHeight = (int)(textSize*0.65f+0.5f);
			setPadding(coreTextHeight, getPaddingTop(), coreTextHeight, getPaddingBottom());
		}
    }
    
    public void refreshTextSize() {
    	updateTextSize();
    }
    
	@Override
	public void release() {
		toolTipHelper.removeHint();
	}

	public void setToolTipMessage(String text) {
		toolTipHelper.showText(text);
	}

	public void clearToolTip() {
		toolTipHelper.scheduleHide();
	}

	public void initToolTip(ViewGroup parentView, Typeface tipFont) {
		toolTipHelper.showWithDefaultScale(parentView, tipFont, 0);
	}

    public void setTextColors(int pressedTextColor, int normalTextColor, int disabledTextColor) {
        this.pressedTextColor = pressedTextColor;
        this.normalTextColor = normalTextColor;
        this.disabledTextColor = disabledTextColor;
        
        updateTextColor();
    }
    
    public void setCheckedAndUncheckedText(CharSequence checkedText, CharSequence uncheckedText) {
        this.checkedText = checkedText;
        this.uncheckedText = uncheckedText;
        
        updateTextColor();
    }
    
    // Text last set; null while the text is empty, which suppresses drawing
    CharSequence storedText;
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// The long-click marker is still drawn when the text is empty.
    	if (storedText != null) {
    		super.onDraw(canvas);
    	}
    	if (longClickMarker != null) {
    		longClickMarker.draw(canvas, getWidth(), getHeight());
    	}
    }

    public void initLongClickMarker(Context context, int color) {
    	longClickMarker = new LongClickMarker(context, color, 0);
    	invalidate();
    }

    @Override
    public boolean onPreDraw() {
    	// With empty text, returning true lets the frame proceed without TextView's pre-draw work.
    	if (storedText != null) {
    		return super.onPreDraw();
    	} else {
    		return true;
    	}
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// update text size on button scaling
		if (storedText != null) {
			// While the text is empty, resizing is skipped. setText catches up when non-empty text
			// arrives.
			if (customWidthTextBoxFactor > 0) {
				if (w != oldw) applyTextSize(w*customWidthTextBoxFactor*0.72f);
			} else {
				if (h != oldh) applyTextSize(h*textSizeFactor*0.72f);
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		// In forced-normal mode the color depends on pressed, not checked, so nothing changes
		// here.
		if (!forceNormalButton) updateTextColor();
	}
	
	public void setCustomTextBoxFactor(float factor) {
    	customTextBoxFactor = factor;
    	
    	updateTextSize();
	}

	public void setCustomWidthTextBoxFactor(float factor) {
		customWidthTextBoxFactor = factor;
		
		updateTextSize();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
    	
    	updateTextColor();
	}
	
	public void setForceNormalButton(boolean normal) {
    	forceNormalButton = normal;
    	
    	updateTextColor();
	}
	
	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		
		// Only a real change recomputes the size.
		if (maxlines != maxLines) { 
			maxLines = maxlines;

			// auto-calculate text box factor unless a custom factor has been set
			if (customTextBoxFactor == -1.0f) {
				updateTextSize();
			}
		}		
	}
	
	public void setPortrait(boolean isPortrait) {
		if (isPortrait != portrait) {
			portrait = isPortrait;
			
			// auto-calculate text box factor unless a custom factor has been set
			if (customTextBoxFactor == -1.0f) {
				updateTextSize();
			}
		}
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		if (forceNormalButton) {
			updateTextColor();
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		int textLength = text != null ? text.length() : -1;
		// The requested type is ignored, and NORMAL is always used.
		super.setText(text, defaultBufferType);
		
		CharSequence oldText = storedText;
		// Both null (length -1) and "" (length 0) store null.
		storedText = (textLength > 0) ? text : null;
		
		// The size is recomputed only on the change from empty to non-empty, because onSizeChanged
		// skips resizing while the text is empty.
		if (oldText == null) {
			if (storedText != null) {
				updateTextSize();
			}
		}
	}
	
	static BufferType defaultBufferType = TextView.BufferType.NORMAL;
	
	/**
	 * Takes effect on the next applyTextSize call.
	 */
	public void setUseDefaultPaddingX(boolean useDefaultPaddingX) {
		this.useDefaultPaddingX = useDefaultPaddingX;
	}
	
}
