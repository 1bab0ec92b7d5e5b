/*
 * Draws a beat grid over this layout's children while LinkedModeState.linked is set. Step
 * positions get dashed tick lines and grid positions get solid lines. Each interval is doubled
 * until it maps to at least 54 pixels. Beat times become pixels through LinkedModeState's scale of
 * the current width and scroll offset. During measurement the layout also sizes up to three
 * attached views: heightBar and heightLayout get its height, and widthBar gets its width.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.display.ScreenMetrics;

import app.sequencer2.LinkedModeState;

public class GprdArrangerContent extends LinearLayout {

    private Paint paint;
    private int primaryColor;
    private int secondaryColor;

    /**
     * The stroke grows with the screen's short side and is 1 pixel when that side is 800 pixels.
     * Tick dashes are 20 strokes long.
     */
    private float scaleLineStrokeWidth = (ScreenMetrics.shortSide / 800f) * 1f;

    /**
     * These three stay null until setScrollBars is called, and clearScrollBars nulls them again.
     * While one is null, onMeasure leaves that view alone.
     */
    GprdScrollBar heightBar = null;
    LinearLayout heightLayout = null;
    GprdScrollBar widthBar = null;

    public GprdArrangerContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @SuppressWarnings("unused")
    public GprdArrangerContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * The x position is an absolute content position, not an offset from the scroll origin. It is
     * beat time divided by the beats per view width, times the width in pixels. Dashes start at
     * the top and repeat every tickLineHeight + tickLineGap pixels, and the last dash may run past
     * the bottom.
     */
    private static void drawTickLines(float beatTime, float scrollBoxBeatWidth, float width, float height, float tickLineHeight, float tickLineGap, Canvas canvas, Paint paint) {
        float x = (float) ((double) beatTime * width / scrollBoxBeatWidth);
        float s = 0;
        while (s < height) {
            canvas.drawLine(x, s, x, s + tickLineHeight, paint);
            s += tickLineHeight + tickLineGap;
        }
    }

    private void drawScaleLines(Canvas canvas) {

        Paint p = this.paint;

        int destWidth = getWidth();
        int destHeight = getHeight();
        // This is the number of beats that one view width covers. It is the divisor of every
        // beat-to-pixel conversion below.
        float scrollBoxBeatWidth = LinkedModeState.scaleIntToFloat(destWidth);

        // These bounds are the visible beat range, and lines outside it are skipped.
        float scrollBoxBeatOriginX = LinkedModeState.scaleIntToFloat(getScrollX());
        float scrollBoxBeatXFrom = 0 + scrollBoxBeatOriginX;
        float scrollBoxBeatXTo = scrollBoxBeatXFrom + scrollBoxBeatWidth;

        // Both passes below replace the shared paint's alpha, so the alpha is saved here and
        // restored at the end.
        int alpha = p.getAlpha();

        double gridBeatTime = LinkedModeState.getGridUnit();
        // The doubling loop needs a positive start value.
        if (gridBeatTime <= 0) return;

        double beatTime = gridBeatTime;
        // The grid interval is doubled until its lines are at least 54 pixels apart. For example,
        // a 0.25-beat grid at 10 pixels steps through 0.5 and 1 to 2 beats, if pixels grow in
        // proportion to beats.
        while (LinkedModeState.toPixels(beatTime) < 54) {
            beatTime *= 2;
        }

        double stepBeatTime = LinkedModeState.getStepUnit();
        if (stepBeatTime <= 0) return;

        // The step interval is widened the same way as the grid interval, so ticks also keep at
        // least 54 pixels apart.
        double stepTime = stepBeatTime;
        while (LinkedModeState.toPixels(stepTime) < 54) {
            stepTime *= 2;
        }

        float tickLineHeight = scaleLineStrokeWidth * 20;
        float tickLineGap = tickLineHeight / 2;

        {

            p.setColor(secondaryColor);
            p.setStrokeWidth(scaleLineStrokeWidth);
            p.setAlpha(0x86);

            // The loop starts at one interval, not at zero, so beat 0 never gets a line. Positions
            // before the visible start are stepped over but not drawn.
            double xLoop = stepTime;
            while (xLoop <= scrollBoxBeatXTo) {

                // When the step is no coarser than the grid, ticks at multiples of beatTime are
                // skipped, because the solid pass draws there. For example, with stepTime 0.5 and
                // beatTime 2, ticks fall at 0.5, 1 and 1.5, and beat 2 gets only the solid line.
                if (xLoop >= scrollBoxBeatXFrom &&
                    (!(stepBeatTime <= gridBeatTime) || xLoop % beatTime != 0)) {
                    drawTickLines(
                        (float) xLoop,
                        scrollBoxBeatWidth,
                        destWidth,
                        destHeight,
                        tickLineHeight,
                        tickLineGap,
                        canvas,
                        p);
                }
                xLoop += stepTime;
            }
        }

        {

            p.setColor(primaryColor);
            p.setStrokeWidth(scaleLineStrokeWidth);
            p.setAlpha(0xc0);

            double xLoop = beatTime;
            while (xLoop <= scrollBoxBeatXTo) {

                // This is the mirror of the tick pass. When the step is coarser than the grid,
                // solid lines are left out at multiples of stepTime, so the ticks already drawn
                // there stay alone.
                if (xLoop >= scrollBoxBeatXFrom &&
                    (!(stepBeatTime > gridBeatTime) || xLoop % stepTime != 0)) {
                    drawVerticalLine(
                        (float) xLoop,
                        scrollBoxBeatWidth,
                        destWidth,
                        destHeight,
                        canvas,
                        p);
                }
                xLoop += beatTime;
            }
        }

        p.setAlpha(alpha);
    }

    private static void drawVerticalLine(float beatTime, float scrollBoxBeatWidth, float width, float height, Canvas canvas, Paint paint) {
        float x = (float) ((double) beatTime * width / scrollBoxBeatWidth);
        canvas.drawLine(x, 0, x, height, paint);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStyle(Paint.Style.STROKE);

        // A ViewGroup skips its own draw by default, so this flag is cleared to let the overridden
        // draw run.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The grid is drawn after super.draw, so it lies on top of the children.
        if (LinkedModeState.linked) drawScaleLines(canvas);
    }

    /**
     * Sets the views whose height or width follows this view's measured size.
     */
    public void setScrollBars(GprdScrollBar scrollBarH, LinearLayout scrollBarHLay, GprdScrollBar scrollBarV) {
        heightBar = scrollBarH;
        heightLayout = scrollBarHLay;
        widthBar = scrollBarV;
    }

    public void setColors(int primaryColor, int secondaryColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    public void clearScrollBars() {
        heightBar = null;
        heightLayout = null;
        widthBar = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // scroll bars follow this view's measured size
        int myNewHeight = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // getDefaultSize takes the spec's size for EXACTLY and AT_MOST modes, and the suggested
        // minimum for UNSPECIFIED.
        int myNewWidth = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        GprdScrollBar hBar = heightBar;
        if (hBar != null) {
            ViewGroup.LayoutParams layp = hBar.getLayoutParams();
            // Layout params are only written when the size differs, so an unchanged measure
            // requests no new layout.
            if (myNewHeight != layp.height) {
                layp.height = myNewHeight;
                hBar.setLayoutParams(layp);
            }
        }

        final LinearLayout hLay = heightLayout;
        if (hLay != null) {
            final ViewGroup.LayoutParams layp = hLay.getLayoutParams();
            final int h = myNewHeight;

            // Unlike the two bars, this layout's height is set in a posted task, so it lands after
            // this measure pass. The final params object and height are captured for that task.
            if (h != layp.height) {

                post(new Runnable() {
                    public void run() {

                        layp.height = h;
                        hLay.setLayoutParams(layp);
                    }
                });

            }
        }

        GprdScrollBar wBar = widthBar;
        if (wBar != null) {

            ViewGroup.LayoutParams layp = wBar.getLayoutParams();
            if (myNewWidth != layp.width) {
                layp.width = myNewWidth;
                wBar.setLayoutParams(layp);
            }
        }

    }

    public void setScaleLineStrokeWidth(float scaleLineStrokeWidth) {
        this.scaleLineStrokeWidth = scaleLineStrokeWidth;
    }
}
