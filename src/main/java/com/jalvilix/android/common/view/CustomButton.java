package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import app.display.AppSettings;
import app.touch.KnobControl;
import app.touch.ViewTouchDispatcher;

/**
 * Button whose text size follows its height or width, like CustomToggleButton. Empty text is not
 * drawn. A button set virtually on shows its pressed ("on") state without being touched; one that
 * is not pressed-state aware shows only that virtual state, not the touch.
 */
public class CustomButton extends Button implements KnobControl {

	private static final int[] ON_STATE = { android.R.attr.state_pressed };

	private boolean virtualOn = false;
	private boolean pressedStateAware = true;
	private boolean useDefaultPaddingX = false;

	private float textSizeFactor = 0.51f;

	public static int defaultPressedTextColor = 0xFF000000;
	public static int defaultNormalTextColor = 0xFF000000;
	public static int defaultDisabledTextColor = 0xFF000000;

	private static Typeface defaultTypeface = null;
	private static int defaultTypefaceStyle = 0;

	private int maxLines = 0;
	private boolean portrait;
	private float customTextBoxFactor = -1.0f;
	private float customWidthTextBoxFactor = -1.0f;

	private int pressedTextColor;
	private int normalTextColor;
	private int disabledTextColor;

	private TipPositioner toolTipHelper;
	private LongClickMarker longClickMarker;

	/**
	 * Same priority as CustomToggleButton: fixed custom factor, then width-based factor, then
	 * lines and orientation.
	 */
	private void updateTextSize() {
		if (customTextBoxFactor > 0) {
			textSizeFactor = customTextBoxFactor;
		} else if (customWidthTextBoxFactor > 0) {
			applyTextSize(getWidth()*customWidthTextBoxFactor*0.72f);
			return;
		} else if (maxLines == 1) {
			textSizeFactor = portrait ? 0.258f : 0.51f;
		} else {
			textSizeFactor = portrait ? 0.258f : 0.3715232f;
		}

		applyTextSize(getHeight()*textSizeFactor*0.72f);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	/**
	 * Static defaults are read only here, so later changes reach only buttons built afterwards.
	 */
	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (defaultTypeface != null) {
			setTypeface(defaultTypeface, defaultTypefaceStyle);
		}

		pressedTextColor = defaultPressedTextColor;
		normalTextColor = defaultNormalTextColor;
		disabledTextColor = defaultDisabledTextColor;

		setTextColor(normalTextColor);
		setGravity(Gravity.CENTER);
		setPadding(0, 0, 0, 0);		// allow drawing of any size

		setMaxLines(1);

		if (!isInEditMode()) {
			toolTipHelper = new TipPositioner(context, this);
		}

		AppSettings.enableHardwareLayer(this);
	}

	public static void setDefaultTypeface(Typeface typeface, int typefaceStyle) {
		defaultTypeface = typeface;
		defaultTypefaceStyle = typefaceStyle;
	}

	private boolean showsOn() {
		return virtualOn || (pressedStateAware && isPressed());
	}

	/**
	 * Colours by enabled state, then by the on state that the background shows.
	 */
	protected void updateTextColor() {
		if (!isEnabled()) {
			setTextColor(disabledTextColor);
		} else if (showsOn()) {
			setTextColor(pressedTextColor);
		} else {
			setTextColor(normalTextColor);
		}
	}

	/**
	 * The pressed state of the drawables is the "on" image of the button skins: it is added while
	 * virtually on, and taken out of a touch that the button is not aware of.
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (virtualOn) {
			return mergeDrawableStates(state, ON_STATE);
		}
		if (!pressedStateAware) {
			int j = 0;
			for (int s : state) {
				if (s != android.R.attr.state_pressed) state[j++] = s;
			}
			while (j < state.length) state[j++] = 0;
		}
		return state;
	}

	private void applyTextSize(float textSize) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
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

	public void initToolTip(ViewGroup parentView, Typeface tipFont) {
		toolTipHelper.showWithDefaultScale(parentView, tipFont, 0);
	}

	/**
	 * Shows the tooltip in parentView at the given scale and position, and hands the button's
	 * touches to dispatcher, which presses it on down and clicks it on up.
	 */
	public void configureTouch(ViewGroup parentView, float scale, ViewTouchDispatcher dispatcher, int position) {
		setupScaled(parentView, scale, AppSettings.typefaceLight, position);
		setOnTouchListener(dispatcher.addShortDelayView(this));
	}

	/**
	 * Like initToolTip, with the tooltip text scaled by scale and placed at position.
	 */
	public void setupScaled(ViewGroup parentView, float scale, Typeface tipFont, int position) {
		toolTipHelper.show(parentView, scale, tipFont, position);
	}

	public void setTextColors(int pressedTextColor, int normalTextColor, int disabledTextColor) {
		this.pressedTextColor = pressedTextColor;
		this.normalTextColor = normalTextColor;
		this.disabledTextColor = disabledTextColor;

		updateTextColor();
	}

	public void setVirtualOn(boolean on) {
		if (on != virtualOn) {
			virtualOn = on;
			refreshDrawableState();
			updateTextColor();
		}
	}

	public void setPressedStateAware(boolean aware) {
		if (aware != pressedStateAware) {
			pressedStateAware = aware;
			refreshDrawableState();
			updateTextColor();
		}
	}

	// Text last set; null while the text is empty, which suppresses drawing
	CharSequence storedText;

	@Override
	protected void onDraw(Canvas canvas) {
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

	/**
	 * A new background brings the padding of its own drawable; the text box and its padding are
	 * worked out again.
	 */
	public void applyBackgroundChange() {
		updateTextSize();
	}

	@Override
	public boolean onPreDraw() {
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
			if (customWidthTextBoxFactor > 0) {
				if (w != oldw) applyTextSize(w*customWidthTextBoxFactor*0.72f);
			} else {
				if (h != oldh) applyTextSize(h*textSizeFactor*0.72f);
			}
		}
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

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);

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

			if (customTextBoxFactor == -1.0f) {
				updateTextSize();
			}
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		updateTextColor();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null gives -1, so both null and empty text store null and stop drawing.
		int textLength = text != null ? text.length() : -1;
		super.setText(text, defaultBufferType);

		CharSequence oldText = storedText;
		storedText = (textLength > 0) ? text : null;

		// Size is recalculated only when text goes from empty to non-empty.
		if (oldText == null && storedText != null) {
			updateTextSize();
		}
	}

	static BufferType defaultBufferType = TextView.BufferType.NORMAL;

	/**
	 * Takes effect at the next text size calculation, not immediately.
	 */
	public void setUseDefaultPaddingX(boolean useDefaultPaddingX) {
		this.useDefaultPaddingX = useDefaultPaddingX;
	}

}
