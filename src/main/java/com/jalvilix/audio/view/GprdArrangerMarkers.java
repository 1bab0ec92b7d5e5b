/*
 * Draws range markers over the arranger. The areas before the start beat and after the end beat
 * are shaded, and vertical lines mark the start, end and middle beats. When thumbs are visible,
 * start and end get half-height bars at the top and bottom, and the middle gets a rounded thumb.
 * All beat values become pixels through LinkedModeState. The view also owns a horizontal scroll
 * position. scheduleScrollPixel and scheduleBeatScroll post tasks that call scrollTo.
 * updateMiddleBeat can schedule a scroll that keeps the middle beat visible (mode 1) or centred
 * (mode 2), clamped to contentWidth. Nothing is drawn until the scale and content width are both
 * positive.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.display.ScreenMetrics;

import app.sequencer2.LinkedModeState;

public class GprdArrangerMarkers extends View {

    private Paint paint;

    /**
     * These are beat positions, and -1 is their value until a setter runs. drawRangeShade clamps
     * negatives to 0.
     */
    private float startBeatTime = -1f;
    private float middleBeatTime = -1f;
    private float endBeatTime = -1f;

    private int startColor;
    private int endColor;
    private int middleThumbColor;
    private int middleLineColor;
    private int shadowColor;

    /**
     * This is the thumb height as a fraction of the view height.
     */
    private float thumbHeightFactor = 0.2f;
    /**
     * The marker stroke is 2 pixels when the screen's short side is 800 pixels.
     */
    private float markerLineStrokeWidth = (ScreenMetrics.shortSide / 800f) * 2f;

    private boolean markerThumbsVisible;

    /**
     * This is the content width in pixels. It stays -1 until setContentWidth is called, and onDraw
     * draws nothing while it is not positive.
     */
    private int contentWidth = -1;

    /**
     * This holds the last pixel scheduled or applied, and -1 means none yet. getXScrollPixel falls
     * back to getScrollX in that case.
     */
    int scrollPixel = -1;

    /**
     * The task reads scrollPixel when it runs, so if several posts are queued, every run applies
     * the latest value.
     */
    Runnable scrollToPixelTask = new Runnable() {
        @Override
        public void run() {

            scrollToPixel(scrollPixel, true);
        }
    };

    /**
     * This holds the last beat scheduled or applied. scheduleBeatScroll compares against it to
     * skip repeat posts.
     */
    float pendingBeat = 0;

    Runnable scrollToBeatTask = new Runnable() {
        @Override
        public void run() {

            scrollToBeat(pendingBeat);
        }
    };

    public GprdArrangerMarkers(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @SuppressWarnings("unused")
    public GprdArrangerMarkers(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * The thumb is one thick stroke, half the thumb height wide. It is shifted so one edge sits on
     * the marker line. A start thumb (true) hangs from the top on the right of the line, and an
     * end thumb sits at the bottom on the left. For example, a height of 100 and a factor of 0.2
     * give a thumb 20 tall and 10 wide.
     */
    private static void drawThumbLine(
        float beatTime,
        boolean leftOrRight,
        float thumbHeightFactor,
        float scrollBoxBeatWidth,
        float width,
        float height,
        Canvas canvas,
        Paint paint) {

        float x = (float) ((double) beatTime * width / scrollBoxBeatWidth);
        float thumbHeight = height * thumbHeightFactor;
        float strokeWidth = thumbHeight * 0.5f;
        paint.setStrokeWidth(strokeWidth);

        if (leftOrRight) {
            x += (strokeWidth * 0.5f);
            canvas.drawLine(x, 0, x, 0 + thumbHeight, paint);
        } else {
            x -= (strokeWidth * 0.5f);
            canvas.drawLine(x, height - thumbHeight, x, height, paint);
        }
    }

    /**
     * The line spans from hh - hh = 0 to hh + hh = the full height.
     */
    private static void drawMarkerLine(float beatTime, float scrollBoxBeatWidth, float width, float height, Canvas canvas, Paint paint) {
        float hh = height * 0.5f;
        float x = (float) ((double) beatTime * width / scrollBoxBeatWidth);
        canvas.drawLine(x, hh - (1f * hh), x, hh - (-1f * hh), paint);
    }

    /**
     * The rounded rectangle is centred on the line and the vertical middle. It is thumbHeight tall
     * and half as wide, with corner radius thumbHeight / 4. For example, a height of 100 and a
     * factor of 0.2 give a 10 by 20 box from y 40 to 60 with a radius of 5. noseRect is filled in
     * place, so no new rectangle is made per frame.
     */
    private static void drawMiddleThumb(float beatTime, RectF noseRect, float thumbHeightFactor, float scrollBoxBeatWidth, float width, float height, Canvas canvas, Paint paint) {
        float hh = height * 0.5f;
        float x = (float) ((double) beatTime * width / scrollBoxBeatWidth);

        float thumbHeight = height * thumbHeightFactor;
        float thumbHeightHalf = thumbHeight * 0.5f;
        float noseRadius = thumbHeight * 0.25f;

        float xl = x - noseRadius;
        float yt = hh - thumbHeightHalf;
        float xr = x + noseRadius;
        float yb = hh + thumbHeightHalf;
        float rx = noseRadius;
        float ry = noseRadius;

        noseRect.set(
            xl,
            yt,
            xr,
            yb);
        canvas.drawRoundRect(noseRect, rx, ry, paint);
    }

    private void drawMarkers(Canvas canvas) {

        Paint p = this.paint;

        int destWidth = getWidth();
        int destHeight = getHeight();
        float scrollBoxBeatWidth = LinkedModeState.scaleIntToFloat(destWidth);

        float scrollBoxBeatOriginX = LinkedModeState.scaleIntToFloat(getScrollX());
        float scrollBoxBeatXFrom = 0 + scrollBoxBeatOriginX;
        float scrollBoxBeatXTo = scrollBoxBeatXFrom + scrollBoxBeatWidth;

        float sll = markerLineStrokeWidth;
        // nll is the thumb stroke width, half the thumb height, passed through scaleFloatToFloat.
        // The tests below widen the visible range by it, so a thumb still draws while its line is
        // just off screen.
        float nll = LinkedModeState.scaleFloatToFloat(0.5f * thumbHeightFactor * destHeight);
        float nllHalf = nll * 0.5f;

        boolean showThumbs = markerThumbsVisible;

        {
            // draw start/end shadow areas

            p.setColor(shadowColor);
            int curAlpha = p.getAlpha();
            // Shades are drawn at half opacity. The alpha is put back afterwards.
            p.setAlpha(128);

            // start

            drawRangeShade(
                scrollBoxBeatXFrom,
                startBeatTime,
                scrollBoxBeatWidth,
                destWidth,
                destHeight,
                canvas,
                p);

            // end

            drawRangeShade(
                endBeatTime,
                scrollBoxBeatXTo,
                scrollBoxBeatWidth,
                destWidth,
                destHeight,
                canvas,
                p);

            p.setAlpha(curAlpha);
        }

        {
            // draw start thumbs

            float beatTime = startBeatTime;

            p.setColor(startColor);

            // The start thumb extends to the right of its line, so it counts as visible until beat
            // + nll passes the left edge.
            if (showThumbs &&
                beatTime + nll >= scrollBoxBeatXFrom &&
                beatTime <= scrollBoxBeatXTo) {
                drawThumbLine(
                    beatTime,
                    true,
                    thumbHeightFactor,
                    scrollBoxBeatWidth,
                    destWidth,
                    destHeight,
                    canvas,
                    p
                );
            }

            // drawThumbLine changed the stroke width, so the marker width is set again before
            // drawing the line.
            p.setStrokeWidth(sll);

            if (beatTime >= scrollBoxBeatXFrom &&
                beatTime <= scrollBoxBeatXTo) {
                drawMarkerLine(
                    beatTime,
                    scrollBoxBeatWidth,
                    destWidth,
                    destHeight,
                    canvas,
                    p);
            }
        }

        {
            // draw end thumbs

            float beatTime = endBeatTime;

            p.setColor(endColor);

            // The end thumb extends to the left, so it stays visible while beat - nll is within
            // the right edge.
            if (showThumbs &&
                beatTime >= scrollBoxBeatXFrom &&
                beatTime - nll <= scrollBoxBeatXTo) {
                drawThumbLine(
                    beatTime,
                    false,
                    thumbHeightFactor,
                    scrollBoxBeatWidth,
                    destWidth,
                    destHeight,
                    canvas,
                    p);
            }

            p.setStrokeWidth(sll);

            if (beatTime >= scrollBoxBeatXFrom &&
                beatTime <= scrollBoxBeatXTo) {
                drawMarkerLine(
                    beatTime,
                    scrollBoxBeatWidth,
                    destWidth,
                    destHeight,
                    canvas,
                    p);
            }
        }

        {
            // draw middle thumbs

            float beatTime = middleBeatTime;
            // The middle thumb is filled. The paint returns to stroke style before the line and
            // for later frames.
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(middleThumbColor);

            // The middle thumb is centred on its line, reaching nllHalf to each side.
            if (showThumbs &&
                beatTime + nllHalf >= scrollBoxBeatXFrom &&
                beatTime - nllHalf <= scrollBoxBeatXTo) {

                drawMiddleThumb(
                    beatTime,
                    thumbRect,
                    thumbHeightFactor,
                    scrollBoxBeatWidth,
                    destWidth,
                    destHeight,
                    canvas,
                    p);
            }

            p.setStyle(Paint.Style.STROKE);
            p.setColor(middleLineColor);
            p.setStrokeWidth(sll);

            if (beatTime >= scrollBoxBeatXFrom &&
                beatTime <= scrollBoxBeatXTo) {
                drawMarkerLine(
                    beatTime,
                    scrollBoxBeatWidth,
                    destWidth,
                    destHeight,
                    canvas,
                    p);
            }
        }
    }

    /**
     * Both ends are clamped to the content range, from 0 to the content width in beats. The span
     * is then drawn as one vertical line whose stroke width equals the span, centred on it, which
     * fills a rectangle. For example, beats 1 to 3 in a 400-pixel view covering 8 beats give xl 50
     * and xr 150, so a 100-wide stroke is drawn at x 100. Nothing is drawn if from is not below
     * to.
     */
    private void drawRangeShade(float fromBeat, float toBeat, float scrollBoxBeatWidth, float width, float height, Canvas canvas, Paint paint) {

        float contentBeatWidth = LinkedModeState.scaleIntToFloat(contentWidth);

        if (fromBeat < 0) {
            fromBeat = 0;
        } else {
            if (fromBeat > contentBeatWidth) {
                fromBeat = contentBeatWidth;
            }
        }

        if (toBeat < 0) {
            toBeat = 0;
        } else {
            if (toBeat > contentBeatWidth) {
                toBeat = contentBeatWidth;
            }
        }

        if (fromBeat < toBeat) {

            double destWidth = width;
            double beatWidth = scrollBoxBeatWidth;

            float xl = (float) (fromBeat * destWidth / beatWidth);
            float xr = (float) (toBeat * destWidth / beatWidth);
            float sline = xr - xl;

            if (sline > 0) {

                paint.setStrokeWidth(sline);

                float x = xl + (0.5f * sline);
                canvas.drawLine(x, 0, x, height, paint);
            }
        }
    }

    /**
     * This rectangle is reused by drawMiddleThumb on every frame.
     */
    private final RectF thumbRect = new RectF();

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void scheduleBeatScroll(float beat) {

        // A repeat of the pending beat posts nothing. scrollToBeat also sets pendingBeat, so a
        // beat already scrolled to is skipped too.
        if (beat != pendingBeat) {
            pendingBeat = beat;
            post(scrollToBeatTask);
        }
    }

    public double getEndBeatTime() {
        return endBeatTime;
    }

    public double getMiddleBeatTime() {
        return middleBeatTime;
    }

    public double getStartBeatTime() {
        return startBeatTime;
    }

    /**
     * The last pixel passed to scheduleScrollPixel or scrollToPixel wins over the view's actual
     * scroll. Calculations therefore see a scroll that is queued but not yet applied.
     */
    public int getXScrollPixel() {

        if (scrollPixel >= 0) {
            return scrollPixel;
        } else {
            return getScrollX();
        }
    }

    public void scheduleScrollPixel(int scrollPixel) {

        if (scrollPixel != this.scrollPixel) {
            this.scrollPixel = scrollPixel;
            post(scrollToPixelTask);
        }
    }

    /**
     * Mode 1 scrolls only when the middle beat leaves the visible range, and then puts it at the
     * left edge. Mode 2 centres it on every call. Any other mode, such as the 0 from
     * setMiddleBeatTime, only redraws. The lower clamp is 0 when scrollFromZero is set; otherwise
     * it is the current origin, so the view never scrolls back. The upper clamp keeps the view
     * inside the content and is applied last, so it wins.
     */
    public void updateMiddleBeat(double middleBeatTime, int scrollMode, boolean scrollFromZero) {

        this.middleBeatTime = (float) middleBeatTime;

        switch (scrollMode) {
            case 1: { // auto-scroll left

                int width = getWidth();
                if (width > 0) {

                    float scrollBoxBeatWidth = LinkedModeState.scaleIntToFloat(width);
                    float scrollBoxBeatOriginX = LinkedModeState.scaleIntToFloat(getXScrollPixel());
                    float scrollBoxBeatXFrom = 0 + scrollBoxBeatOriginX;
                    float scrollBoxBeatXTo = scrollBoxBeatXFrom + scrollBoxBeatWidth;

                    float beatTime = this.middleBeatTime;

                    if (beatTime < scrollBoxBeatXFrom ||
                        beatTime > scrollBoxBeatXTo) {

                        float newXFrom = beatTime;

                        float minXFrom = scrollFromZero ? 0 : scrollBoxBeatOriginX;
                        if (newXFrom < minXFrom) {
                            newXFrom = minXFrom;
                        }

                        float limitEndOriginX = LinkedModeState.scaleIntToFloat(contentWidth) - scrollBoxBeatWidth;

                        if (newXFrom > limitEndOriginX) {
                            newXFrom = limitEndOriginX;
                        }

                        scheduleBeatScroll(
                            newXFrom
                        );
                    }
                }

            }
            break;
            case 2: { // auto-scroll center

                int width = getWidth();
                if (width > 0) {

                    float scrollBoxBeatWidth = LinkedModeState.scaleIntToFloat(width);
                    float scrollBoxBeatOriginX = LinkedModeState.scaleIntToFloat(getXScrollPixel());

                    // For example, with 8 beats visible, a middle beat of 10 and an origin of 0,
                    // the new origin is 6. If the content is only 12 beats wide, the limit of 12 -
                    // 8 cuts it to 4.
                    float newXFrom = this.middleBeatTime - 0.5f * scrollBoxBeatWidth;

                    float minXFrom = scrollFromZero ? 0 : scrollBoxBeatOriginX;
                    if (newXFrom < minXFrom) {
                        newXFrom = minXFrom;
                    }

                    float limitEndOriginX = LinkedModeState.scaleIntToFloat(contentWidth) - scrollBoxBeatWidth;

                    if (newXFrom > limitEndOriginX) {
                        newXFrom = limitEndOriginX;
                    }

                    scheduleBeatScroll(
                        newXFrom
                    );
                }
            }
            break;
        }

        // postInvalidate queues the redraw rather than drawing at once, and it may be called off
        // the UI thread.
        postInvalidate();
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
        invalidate();
    }

    /**
     * The pending beat is stored exactly as given, not re-derived from the pixel value, so a
     * repeat request for the same beat is recognised.
     */
    public void scrollToBeat(float beat) {

        scrollToPixel(LinkedModeState.toPixels(beat), false);

        pendingBeat = beat;
    }

    /**
     * The vertical scroll is always 0. With updateBeat set, pendingBeat is derived from the pixel,
     * so later beat requests compare against the real position.
     */
    public void scrollToPixel(int scrollXPixel, boolean updateBeat) {

        scrollTo(scrollXPixel, 0);

        scrollPixel = scrollXPixel;

        if (updateBeat) {
            pendingBeat = LinkedModeState.scaleIntToFloat(scrollXPixel);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (LinkedModeState.getScale() > 0 &&
            contentWidth > 0) {
            drawMarkers(canvas);
        }
    }

    public void setEndBeatTime(double endBeatTime) {

        this.endBeatTime = (float) endBeatTime;
        postInvalidate();
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setMarkerLineStrokeWidth(float markerLineStrokeWidth) {
        this.markerLineStrokeWidth = markerLineStrokeWidth;
    }

    public void setMarkerThumbsVisible(boolean markerThumbsVisible) {

        // The redraw only happens when the flag actually changes.
        if (markerThumbsVisible != this.markerThumbsVisible) {
            this.markerThumbsVisible = markerThumbsVisible;
            postInvalidate();
        }
    }

    public void setMiddleBeatTime(double middleBeatTime) {

        updateMiddleBeat(middleBeatTime, 0, false);
    }

    public void setMiddleLineColor(int middleLineColor) {
        this.middleLineColor = middleLineColor;
    }

    public void setMiddleThumbColor(int middleThumbColor) {
        this.middleThumbColor = middleThumbColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setStartBeatTime(double startBeatTime) {

        this.startBeatTime = (float) startBeatTime;
        postInvalidate();
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setThumbHeightFactor(float thumbHeightFactor) {
        this.thumbHeightFactor = thumbHeightFactor;
    }
}
