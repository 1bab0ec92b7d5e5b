package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * DynamicSolidTextView turned on its side: the text reads from bottom to top, and its size is
 * always 0.72 of the view width, e.g. width 50 gives 36 px.
 */
public class VerticalDynamicSolidTextView extends DynamicSolidTextView {

	public VerticalDynamicSolidTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalDynamicSolidTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The text is laid out along the height, so the two measure specs swap places.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Replaces the height-based size that the superclass set in the line above.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, w*0.72f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();

		canvas.save();
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}

}
