/*
 * A View that draws start, end and optional middle markers on top of a waveform, placing each one
 * by its frame position relative to the frame count of the attached SampleSource. onDraw draws
 * nothing until a source is set, and then drawMarkers draws the shaded outside regions, both
 * thumbs with their full-height lines, and the middle marker. Every helper maps a position to x as
 * epsilon + (width - 2*epsilon) * position / frameCount, so they all share the same horizontal
 * inset. Only the position and source setters call invalidate; the others take effect on the next
 * redraw.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.display.ScreenMetrics;
import app.display.SkinLoader;

import sampler.SampleSource;

public class WaveformMarkers extends View {

	private Paint paint;

	/**
	 * Supplies the frame count that every marker position is divided by.
	 */
	private SampleSource floatBufferCursor;

	private int startColor;
	private int middleThumbColor;
	private int middleLineColor;
	private int endColor;
	private int shadowColor;
	
	/**
	 * Positions are in frames; at -1 the markers land left of the inset and the outside shadows
	 * collapse to zero width.
	 */
	private float startPos			= -1f;
	private float middlePos			= -1f;
	private float endPos				= -1f;
	
	private boolean drawMiddleMarker	= false;
	private boolean drawShadowOutside	= false;
	
	private float thumbHeightFactor	= 0.2f;
	
	/**
	 * Twice the waveform stroke width used by WaveformVisualizer, so the position lines stand out
	 * over the trace.
	 */
	private float markerLineStrokeWidth	= ((ScreenMetrics.shortSide / 800f)*2f);
	
	/**
	 * Reused on every draw of the middle thumb, so drawing allocates no rectangle.
	 */
	final RectF markerRect	= new RectF();
	
	
	public WaveformMarkers(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public WaveformMarkers(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void drawMarkers(Canvas canvas) {
		SampleSource vbCursor = floatBufferCursor;
		Paint p = paint;

		final int epsilon = SkinLoader.getScale();
		final int width = getWidth();
		final int height = getHeight();

		final int sampleCount = vbCursor.getFrameCount();
		
		final float markerLineStrokeWidth = this.markerLineStrokeWidth;

		
		// setColor also replaces the alpha, so the saved value is the shadow colour's own alpha,
		// and it is restored after both regions are drawn at half opacity.
		if (drawShadowOutside) {
			p.setColor(shadowColor);
			final int temp = p.getAlpha();
			p.setAlpha(128);
			drawShadow(0f, startPos, sampleCount, width, height, epsilon, canvas, p);
			drawShadow(endPos, sampleCount, sampleCount, width, height, epsilon, canvas, p);
			p.setAlpha(temp);
		}

		
		p.setColor(startColor);
		// The start thumb hangs from the top and the end thumb rises from the bottom, so the two
		// stay apart when the positions coincide.
		drawThumbLine(startPos, true, thumbHeightFactor, sampleCount, width, height, epsilon, canvas, p);

		// drawThumbLine leaves its thick thumb width in the paint, so the stroke width has to be
		// reset before each position line.
		p.setStrokeWidth(markerLineStrokeWidth);
		drawPositionLine(startPos, sampleCount, width, height, epsilon, canvas, p);
		
		
		p.setColor(endColor);
		drawThumbLine(endPos, false, thumbHeightFactor, sampleCount, width, height, epsilon, canvas, p);

		p.setStrokeWidth(markerLineStrokeWidth);
		drawPositionLine(endPos, sampleCount, width, height, epsilon, canvas, p);
		
		
		if (drawMiddleMarker) {
			p.setStyle(Paint.Style.FILL_AND_STROKE);

			p.setColor(middleThumbColor);
			drawMiddleThumb(middlePos, markerRect, thumbHeightFactor, sampleCount, width, height, epsilon, canvas, p);

			// Going back to STROKE leaves the shared paint in the style that initPaint set.
			p.setStyle(Paint.Style.STROKE);
			
			p.setColor(middleLineColor);
			p.setStrokeWidth(markerLineStrokeWidth);
			drawPositionLine(middlePos, sampleCount, width, height, epsilon, canvas, p);
		}
	}

	/**
	 * Draws the thumb as one thick vertical line. For example, with height 100 and epsilon 2, the
	 * bottom is 98, the extent is 0.2 * 96 = 19.2 and the stroke is 9.6.
	 */
	private static void drawThumbLine(final float position, final boolean fromTop, final float thumbHeightFactor,
		final float sampleCount, final float width, final float fullHeight,
		final float epsilon, final Canvas canvas, final Paint paint) {
		
		// Bottom edge, inset by epsilon
		final float height = fullHeight - epsilon;
		
		final float w = (float)( ((double)(width - epsilon - epsilon)) * position / ((double)sampleCount) );
		float x = epsilon + w;
		
		final float extentLen = thumbHeightFactor * (float)(height - epsilon);

		float y0, y1;
		if (fromTop) {
			y0 = epsilon;					// From top
			y1 = epsilon + extentLen;
		} else {
			y0 = height-extentLen;
			y1 = height;					// From bottom
		}

		final float markerLineWidth = extentLen*0.5f;
		paint.setStrokeWidth(markerLineWidth);

		// Shift the thumb right when drawn from the top, left when drawn from the bottom
		if (fromTop)
			x += markerLineWidth * 0.5f;
		else
			x -= markerLineWidth * 0.5f;
		
		canvas.drawLine(x, y0, x, y1, paint);
	}
	
	private static void drawPositionLine(final float position, final float sampleCount, final float width, final float height,
			final float epsilon, final Canvas canvas, final Paint paint) {
		
		float midY = height * 0.5f;
		final float visibleHeight = midY - epsilon;
		final float w = (float)( ((double)(width - epsilon - epsilon)) * position / ((double)sampleCount) );
		final float x = epsilon + w;
		
		// Spans midY minus and plus the visible height, which is the range from epsilon to height
		// - epsilon.
		canvas.drawLine(x, midY-1*visibleHeight, x, midY-visibleHeight*-1, paint);
	}

	private static void drawMiddleThumb(final float position, RectF rect, final float thumbHeightFactor,
		final float sampleCount, final float width, final float height,
		final float epsilon, final Canvas canvas, final Paint paint) {
		float midY = height * 0.5f;
		final float w = (float)( ((double)(width - epsilon - epsilon)) * position / ((double)sampleCount) );
		final float x = epsilon + w;
		
		// The rectangle is as tall as the thumb extent and half as wide. With a corner radius of
		// half its width, the ends become semicircles: for an extent of 19.2 the rectangle is 9.6
		// by 19.2 with radius 4.8.
		final float fullMiddleMarkerHeight = (float)(height - epsilon - epsilon) * thumbHeightFactor;
		final float middleMarkerHeight = fullMiddleMarkerHeight*0.5f;
		final float middleMarkerWidth = fullMiddleMarkerHeight*0.25f;
		rect.set(	x-middleMarkerWidth,
					midY-middleMarkerHeight,
					x+middleMarkerWidth,
					midY+middleMarkerHeight );
		canvas.drawRoundRect(rect, middleMarkerWidth, middleMarkerWidth, paint);
	}

	/**
	 * Fills the span between two frame positions with one vertical line whose stroke width equals
	 * the span. For example, with an inner width of 400, epsilon 2 and 1000 frames, the range 0 to
	 * 250 gives x from 2 to 102 and a 100 px stroke.
	 */
	private static void drawShadow(final float fromPosition, final float toPosition,
		final float sampleCount, final float width, final float height,
		final float epsilon, final Canvas canvas, final Paint paint) {
		
		final float width0 = width - epsilon - epsilon;
		double w0 = width0;
		double w1 = width0;
		w0 *= fromPosition;
		w1 *= toPosition;
		float x0 = epsilon + ((float)(w0 / ((double)sampleCount)));
		float x1 = epsilon + ((float)(w1 / ((double)sampleCount)));
		float y0 = epsilon;
		float y1 = height - epsilon;
		
		float shadowWidth = x1-x0;
		// An empty or reversed range, such as startPos at 0 or -1, draws nothing.
		if (shadowWidth<=0f)
			return;
		
		paint.setStrokeWidth(shadowWidth);
		
		// Align the line
		x0 += shadowWidth*0.5f;
		
		canvas.drawLine(x0, y0, x0, y1, paint);
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(false);
		paint.setDither(false);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (floatBufferCursor != null) {
			drawMarkers(canvas);
		}
	}

	public void setDrawMiddleMarker(boolean drawMiddleMarker) {
		this.drawMiddleMarker = drawMiddleMarker;
	}
	
	public void setDrawShadowOutside(boolean drawShadowOutside) {
		this.drawShadowOutside = drawShadowOutside;
	}

	public void setEndColor(int endColor) {
		this.endColor = endColor;
	}

	public void setEndPos(float endPos) {
		this.endPos = endPos;
		invalidate();
	}

	public void setFloatBufferCursor(SampleSource floatBufferCursor) {
		this.floatBufferCursor = floatBufferCursor;
		invalidate();
	}

	public void setMarkerLineStrokeWidth(float markerLineStrokeWidth) {
		this.markerLineStrokeWidth = markerLineStrokeWidth;
	}

	public void setMiddleLineColor(int middleLineColor) {
		this.middleLineColor = middleLineColor;
	}
	
	public void setMiddlePos(float middlePos) {
		this.middlePos = middlePos;
		invalidate();
	}
	
	public void setMiddleThumbColor(int middleThumbColor) {
		this.middleThumbColor = middleThumbColor;
	}
	
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public void setStartColor(int startColor) {
		this.startColor = startColor;
	}

	public void setStartPos(float startPos) {
		this.startPos = startPos;
		invalidate();
	}

	public void setThumbHeightFactor(float thumbHeightFactor) {
		this.thumbHeightFactor = thumbHeightFactor;
	}

}
