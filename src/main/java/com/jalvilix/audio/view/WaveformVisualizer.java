/*
 * Renders one channel of a SampleSource as a line trace over a centre line and two guide lines, or
 * shows only the guide lines when no source is set. onDraw renders the waveform once into a
 * view-sized bitmap and then redraws only that bitmap, followed by the optional overlay. Changes
 * to the source, the channel or the size drop the cached bitmap so that it is rebuilt, and
 * detaching the view recycles it. The colour setters neither drop the cache nor invalidate, so a
 * waveform that is already cached keeps its old colours.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.display.ScreenMetrics;
import app.display.SkinLoader;

import sampler.SampleSource;

public class WaveformVisualizer extends View {

	private Paint paint;

	private SampleSource floatBufferCursor;
	private int currentCh;

	private int waveformColor;
	private int scaleColor;
	private int secondaryScaleColor;
	
	/**
	 * Null means the waveform must be rendered again on the next onDraw.
	 */
	BitmapDrawable cachedBitmap;

	private float strokeWidth = ScreenMetrics.shortSide / 800f;
	
	private Drawable overlayMask;


	public WaveformVisualizer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		currentCh = 0;
		initPaint();
	}

	public WaveformVisualizer(Context context, AttributeSet attrs) {
		super(context, attrs);
		currentCh = 0;
		initPaint();
	}

	private void drawPlaceholder(final Canvas canvas) {
		Paint p = paint;

		final int epsilon = SkinLoader.getScale();
		final int width = getWidth();
		final int height = getHeight();

		final float strokeWidth = this.strokeWidth;

		p.setStrokeWidth(strokeWidth);

		p.setColor(scaleColor);
		drawCenterLine(width, height, epsilon, canvas, p);

		p.setColor(secondaryScaleColor);
		drawBorderLines(width, height, epsilon, canvas, p);
		
		// drawBorderLines halves the stroke width held in the shared paint, so it is set back
		// here.
		p.setStrokeWidth(strokeWidth);
	}
	
	private static void drawBorderLines(final float width, final float height, final float epsilon,
		final Canvas canvas, final Paint paint) {
		float epsilonOffset = 0f;
		
		final float midY = height * 0.5f;
		// Each guide line sits halfway between the centre and the inset edge. With height 100 and
		// epsilon 2, the lines fall at 50 ± 24.
		final float border = (midY-epsilon)*0.5f;
		float y;
		float strokeWidth;
		
		// Half the current stroke width, with a minimum of 1 px, so that the guide lines read as
		// secondary to the centre line.
		strokeWidth = paint.getStrokeWidth()*0.5f;
		if (strokeWidth<1f)
			strokeWidth = 1f;
		paint.setStrokeWidth(strokeWidth);
		y = midY-border;
		canvas.drawLine( epsilon+epsilonOffset, y, (width-epsilon-epsilonOffset), y, paint );
		y = midY+border;
		canvas.drawLine( epsilon+epsilonOffset, y, (width-epsilon-epsilonOffset), y, paint );
	}
	
	private static void drawCenterLine(final float width, final float height, final float epsilon,
		final Canvas canvas, final Paint paint) {
		float epsilonOffset = 0f;
		float midY = height * 0.5f;
		canvas.drawLine( epsilon+epsilonOffset, midY, (width-epsilon-epsilonOffset), midY, paint );
	}

	private void drawWaveform(final Canvas canvas) {
		SampleSource vbCursor = floatBufferCursor;
		Paint p = paint;

		final int epsilon = SkinLoader.getScale();
		final int width = getWidth();
		final int height = getHeight();

		final int ch = currentCh;
		final int count = vbCursor.getFrameCount();
		
		final float strokeWidth = this.strokeWidth;

		p.setStrokeWidth(strokeWidth);

		p.setColor(scaleColor);
		drawCenterLine(width, height, epsilon, canvas, p);

		p.setColor(secondaryScaleColor);
		drawBorderLines(width, height, epsilon, canvas, p);
		
		p.setStrokeWidth(strokeWidth);
		
		p.setColor(waveformColor);
		
		// Long buffers: step below 30 is kept, larger steps are rounded down to 30 * 2^n
		int inc = 1;
		if (count>5000) {
			inc = count/5000+1;
			int m = 30;
			boolean stop = inc < m;
			while ( !stop ) {
				if ( inc>=m && inc<m*2 ) {
					inc = m;
					stop = true;
				} else {
					m *= 2;
				}
			}
		}

		float x0,y0, x1,y1;
		// Every segment ends at a frame below count, so up to inc trailing frames may go undrawn.
		for (int pos=0; pos<count-inc;) {
			x0 = pos;
			y0 = vbCursor.readValue(x0, ch, false);
			pos+=inc;
			x1 = pos;
			y1 = vbCursor.readValue(x1, ch, false);
			
			drawWaveSegment(x0, y0, x1, y1, count, width, height, epsilon, canvas, p);
		}
	}
	
	private static void drawWaveSegment(final float x0, final float y0, final float x1, final float y1,
		final float sampleCount, final float width, final float height,
		final float epsilon, final Canvas canvas, final Paint paint) {
		
		final float midY = height * 0.5f;
		final float visibleHeight = midY - epsilon;

		final float dx0 = (float)( ((double)(width - epsilon - epsilon)) * x0 / ((double)sampleCount) );
		final float dx1 = (float)( ((double)(width - epsilon - epsilon)) * x1 / ((double)sampleCount) );
		float px0 = epsilon + dx0;
		float px1 = epsilon + dx1;

		// Positive values rise above the centre, and a value of ±1 reaches the epsilon inset at
		// the top or bottom.
		canvas.drawLine(px0, midY-y0*visibleHeight, px1, midY-y1*visibleHeight, paint);
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setStyle(Paint.Style.STROKE);
	}

	private void recycleBitmap() {
		if (cachedBitmap!=null) {
			BitmapDrawable temp = cachedBitmap;
			// The field is cleared before the bitmap is recycled, so onDraw builds a new one
			// rather than drawing a recycled bitmap.
			cachedBitmap = null;
			Bitmap temp2 = temp.getBitmap();
			temp2.recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleBitmap();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (floatBufferCursor != null) {
			// The bitmap is assigned to the field only after drawWaveform has filled it.
			if (cachedBitmap == null) {

				final Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

				final BitmapDrawable cachedBitmap = new BitmapDrawable(getResources(), bm);
				cachedBitmap.setBounds(new Rect(0, 0, getWidth(), getHeight()));

				final Canvas c = new Canvas(bm);
				drawWaveform(c);

				// Cache the rendered waveform
				this.cachedBitmap = cachedBitmap;
			}
			cachedBitmap.draw(canvas);
		} else {
			drawPlaceholder(canvas);
		}
		
		final Drawable overlay = overlayMask;
		// The overlay is drawn on every frame above either the cached waveform or the placeholder.
		// Its bounds are set only in onSizeChanged.
		if (overlay!=null)
			overlay.draw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final Drawable overlay = overlayMask;
		if (overlay!=null) {
			overlay.setBounds(0, 0, w, h);
		}
		
		// The cached bitmap was sized for the old dimensions, so it is dropped.
		recycleBitmap();
	}

	public void setCurrentCh(final int ch) {
		// Selecting the channel that is already shown keeps the cache and skips the redraw.
		if (ch != currentCh) {
			currentCh = ch;
			recycleBitmap();
			invalidate();
		}
	}

	public void setFloatBufferCursor(final SampleSource cursor) {
		floatBufferCursor = cursor;
		recycleBitmap();
		invalidate();
	}
	
	public void setOverlayMask(final Drawable overlay) {
		overlayMask = overlay;
	}

	public void setScaleColor(final int color) {
		scaleColor = color;
	}

	public void setSecondaryScaleColor(int secondaryScaleColor) {
		this.secondaryScaleColor = secondaryScaleColor;
	}
	
	public void setWaveformColor(final int color) {
		waveformColor = color;
	}

}
