/*
 * Draws a stereo phase scope. Each sample pair is plotted as a point, with the right channel as x
 * and the left channel as y, over a scale made of two diagonals and a vertical centre line.
 * Drawing goes off screen into a bitmap that is created at the view's size on first use; onDraw
 * only copies that bitmap and then the optional overlay to the screen. setChannelData renders into
 * the bitmap at once. A size change releases the bitmap, clears the cached stroke width and starts
 * a timer whose callback renders again. The bitmap is recycled when the view leaves its window.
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

import timer.RepeatTimer;
import timer.TimerCallback;

public class StereoPhaseScopeVisualizer extends View {
    private Paint paint;
    /**
     * Two arrays, left channel at index 0 and right channel at index 1; the left array's length
     * sets how many samples are read from both.
     */
    private float[][] channelData;
    private float baseStrokeWidth = ScreenMetrics.shortSide/800.0f;
    /**
     * A negative value means not yet computed; drawPhase fills it in lazily.
     */
    private float strokeWidth = -1f;
    private Drawable overlayMask;
    private int backgroundColor;
    private int phaseColor;
    private int scaleColor;

    /**
     * Timer that triggers a render after a resize; its callback sets this field back to null.
     */
    RepeatTimer renderer = null;
    /**
     * bitmapCanvas draws into the bitmap held here; the two are created and released together.
     */
    BitmapDrawable bitmapDrawable;
    Canvas bitmapCanvas;

    public StereoPhaseScopeVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public StereoPhaseScopeVisualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    // forces the stroke width to be recomputed on the next draw
    private void resetStrokeWidth() {
        strokeWidth = -1f;
    }

    /**
     * Does nothing while the view has no size yet, because a bitmap cannot be created with a zero
     * dimension. It reuses an existing bitmap, so after a resize releaseBitmap must run first for
     * the new bitmap to match the new size. Without channel data only the scale is drawn.
     */
    private void renderBitmap() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        BitmapDrawable dr = bitmapDrawable;
        if (dr == null) {
            Bitmap bgBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            dr = new BitmapDrawable(getResources(), bgBitmap);
            dr.setBounds(new Rect(0,0,getWidth(),getHeight()));
            bitmapDrawable = dr;
            bitmapCanvas = new Canvas(bgBitmap);
        }
        Canvas c = bitmapCanvas;
        try {
        // The bitmap is reused, so clearing it to the background color wipes the previous frame.
        c.drawColor(backgroundColor);
        if (channelData != null) {
            drawPhase(c);
        } else {
            drawBackgroundScale(c);
        }
        // Requests a screen redraw unless the view is already marked dirty.
        if (!isDirty()) postInvalidate();
        } catch (RuntimeException ignore) {
        }
    }
    private void updateStrokeWidth() {
        // Scales the line width with view width relative to 259 pixels; base 1.35 on a 518-wide
        // view gives 1.35 * 1.5 * 2 = 4.05.
        strokeWidth = (baseStrokeWidth*1.50f) * getWidth() / 259f;
    }
    /**
     * Clears both fields before recycling, so later renders build a new bitmap instead of drawing
     * into a recycled one.
     */
    private void releaseBitmap() {
        if (bitmapDrawable!= null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmapDrawable = null;
            bitmapCanvas = null;
            bitmap.recycle();
        }
    }
    private void drawBackgroundScale(final Canvas canvas) {
        Paint paint = this.paint;
        int scale = SkinLoader.getScale();
        int width = getWidth();
        int height = getHeight();
        float strokeWidthBefore = baseStrokeWidth;
        paint.setStrokeWidth(strokeWidthBefore);
        paint.setColor(scaleColor);
        drawScaleMarks(width, height, scale, canvas, paint);
        paint.setStrokeWidth(strokeWidthBefore);
    }

    /**
     * Expects channelData[1] to be at least as long as channelData[0], since both arrays are
     * indexed up to the left channel's length.
     */
    private void drawPhase(Canvas canvas) {
        float[][] channelData = this.channelData;
        float[] leftChannel = channelData[0];
        float[] rightChannel = channelData[1];
        int sampleCount = leftChannel.length;
        Paint paint = this.paint;
        int scale = SkinLoader.getScale();
        int width = getWidth();
        int height = getHeight();

        paint.setStrokeWidth(baseStrokeWidth);
        paint.setColor(scaleColor);
        drawScaleMarks(width, height, scale, canvas, paint);

        float strokeWidth = this.strokeWidth;
        if (strokeWidth < 0) {
            updateStrokeWidth();
            strokeWidth = this.strokeWidth;
        }
        paint.setStrokeWidth(strokeWidth);

        // large sample sets are thinned out
        paint.setColor(phaseColor);
        int i = 0;
        // Sets of 2048 or more samples draw every fourth pair, sets of 1024 to 2047 every second
        // pair, and smaller sets every pair; 4096 samples give 1024 points.
        int skip = sampleCount >= 2048 ? 4 : sampleCount >= 1024 ? 2 : 1;
        for ( ; i < sampleCount; i += skip) {
            // The right channel goes to x and the left channel to y.
            drawPhasePoint(rightChannel[i], leftChannel[i], width, height, scale, canvas, paint);
        }
    }

    /**
     * Pulls the diagonals in from the corners by scale2. For a square area with half sizes of 100,
     * scale2 is 100 / 141.4, about 0.707, so each diagonal ends about 70.7 from the middle on both
     * axes.
     */
    private static void drawScaleMarks(float width, float height, float scale, Canvas canvas, Paint paint) {
        final float middleY = height * 0.5f;
        final float middleX = width * 0.5f;
        final float halfHeightA = middleY - scale;
        final float halfWidthA = middleX - scale;
        float scale2 = ((halfHeightA + halfWidthA) * 0.5f)/(float)Math.sqrt(halfWidthA * halfWidthA + halfHeightA * halfHeightA);
        final float halfHeightB = halfHeightA * scale2;
        final float halfWidthB = halfWidthA * scale2;
        final float left = middleX - halfWidthB;
        final float right = middleX + halfWidthB;
        final float top = middleY - halfHeightB;
        final float bottom = middleY + halfHeightB;
        canvas.drawLine(left, top, right, bottom, paint);
        // The vertical line spans the full height minus the margin at each end.
        canvas.drawLine(middleX, scale, middleX, height - scale, paint);
        canvas.drawLine(right, top, left, bottom, paint);
    }

    /**
     * Maps values in -1..1 into the area inside the margin, with positive y drawn upward; in a 200
     * by 200 view with scale 10, x 0.5 and y 0.5 land at (145, 55).
     */
    private static void drawPhasePoint(float x, float y, float width, float height, float scale, Canvas canvas, Paint paint) {
        final float middleY = height * 0.5f;
        final float middleX = width * 0.5f;
        final float left = middleX;
        final float top = middleY;
        final float halfHeight = middleY - scale;
        final float halfWidth = middleX - scale;
        canvas.drawPoint(left + halfWidth * x, top - halfHeight * y, paint);
    }

    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Before the first render there is no bitmap, so only the overlay is shown.
        if (bitmapDrawable != null) {bitmapDrawable.draw(canvas); }
        if (overlayMask != null) {overlayMask.draw(canvas);}
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (overlayMask != null) {overlayMask.setBounds(0,0,width,height);}
        resetStrokeWidth();
        // The old bitmap has the old size, so it is dropped before the timer renders a new one.
        releaseBitmap();
        restartRenderer();
    }

    public void setOverlayMask(Drawable drawable) {
        overlayMask = drawable;
    }

    public void setBackgroundColor(final int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    public void setPhaseColor(final int color) {
        phaseColor = color;
    }

    public void setScaleColor(final int color) {
        scaleColor = color;
    }

    /**
     * Restarts a pending timer if there is one, so repeated resizes reuse it instead of creating
     * more timers.
     */
    void restartRenderer() {
        RepeatTimer repeatTimer = renderer;
        if (repeatTimer != null) {
            repeatTimer.restart();
        } else {
            repeatTimer = renderer = new RepeatTimer(1, 1, renderCallback );
        }
    }

    @SuppressWarnings({"FieldCanBeLocal"})
    private TimerCallback renderCallback = new TimerCallback() {
        @Override
        public void onTimer() {
        // Runs the deferred render and clears the reference, so the next resize creates a new
        // timer.
        renderBitmap();
        renderer = null;
    }};

    public void setChannelData(float[][] channelData, boolean forceRefresh) {
        // new data is always rendered; the same data set only when forced
        if (channelData != this.channelData) {
            this.channelData = channelData;
            renderBitmap();
        } else if (forceRefresh) {
            renderBitmap();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles the bitmap; a later size change or data update creates a new one.
        releaseBitmap();
    }
}
