/*
 * Draws a spectrum plot. The plot has a grid of horizontal level lines, optional vertical band
 * markers and a secondary reference line, with up to two spectra drawn over it as connected line
 * segments, one color each. Callers hand in float arrays through setSpectrumData or
 * setPrimarySpectrumData. These store the references and request a redraw with postInvalidate only
 * when a reference changed or a redraw is forced. onDraw then plots whatever arrays are held and
 * draws the optional overlay drawable on top. The spectrum stroke width is computed lazily from
 * the screen's short side and cleared on each size change.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.audio.util.FastMath;
import app.display.ScreenMetrics;
import app.display.SkinLoader;

public class SpectrumVisualizer extends View {

    private Paint paint;

    private float[] primarySpectrum;
    private float[] secondarySpectrum;
    /**
     * Base stroke width scales with the screen's short side; for example, a short side of 1080
     * gives 1.35.
     */
    private float baseStrokeWidth = ScreenMetrics.shortSide/800.0f;
    /**
     * A negative value means not yet computed; drawSpectrum fills it in on its first pass after
     * construction or a size change.
     */
    private float strokeWidth = -1f;
    private Drawable overlayMask;

    private int backgroundColor;
    private int scaleColor;
    private int secondaryScaleColor;
    private int spectrumColor;
    private int secondarySpectrumColor;
    /**
     * Number of vertical markers drawn by drawGrid; zero or less draws none.
     */
    private int numScaleBands = 0;

    /**
     * Lookup table that drawSpectrumSegment uses to turn a spectrum value into a height
     * percentage.
     */
    static final float[] scaleTable = FastMath.LUMINANCE_TABLE;

    public SpectrumVisualizer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint();
    }

    public SpectrumVisualizer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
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

    private void updateStrokeWidth() {
        // Spectrum lines are drawn at one and a half times the base width, so 1.35 becomes about
        // 2.03.
        strokeWidth = baseStrokeWidth*1.50f;
    }

    /**
     * Draws the grid first so the spectrum lines lie on top of it. A null array counts as length
     * zero and draws nothing, and an array of length one also draws nothing, since each segment
     * joins element i to element i+1.
     */
    private void drawSpectrum(Canvas canvas) {
        float[] spectrumPrimary = primarySpectrum;
        float[] spectrumSecondary = secondarySpectrum;
        int primaryLength = spectrumPrimary == null ? 0 : spectrumPrimary.length;
        int secondaryLength = spectrumSecondary == null ? 0 : spectrumSecondary.length;

        Paint paint = this.paint;
        int scale = SkinLoader.getScale();
        int width = getWidth();
        int height = getHeight();
        // drawGrid halves the current width (minimum one pixel) for its own lines, so the base
        // width must be set before the grid call.
        paint.setStrokeWidth(baseStrokeWidth);
        drawGrid(width, height, scale, canvas, paint);

        float strokeWidth = this.strokeWidth;
        if (strokeWidth < 0) {
            updateStrokeWidth();
            strokeWidth = this.strokeWidth;
        }
        int i,j;
        if (primaryLength > 0 ) {
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(spectrumColor);
            // Walks consecutive pairs: for length 4 the segments are 0-1, 1-2 and 2-3.
            i=0;j=1;while (i<primaryLength-1) {
                drawSpectrumSegment(i,spectrumPrimary[i],j,spectrumPrimary[j],primaryLength,width,height,scale,canvas,paint);
                i=j;++j;
            }
        }
        // The secondary spectrum is drawn after the primary, so it covers the primary where they
        // overlap.
        if (secondaryLength > 0) {
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(secondarySpectrumColor);
            i=0;j=1;while (i<secondaryLength-1) {
                drawSpectrumSegment(i,spectrumSecondary[i],j,spectrumSecondary[j],secondaryLength,width,height,scale,canvas,paint);
                i=j;++j;
            }
        }
    }
    /**
     * Lays out the plot inside a margin of scale pixels. Three horizontal lines sit at the middle
     * and at a quarter of dbRange above and below it; for a 200-high view with scale 10, bottom is
     * 190, dbRange is 180, and the lines fall at y 55, 100 and 145.
     */
    private void drawGrid(final float width, final float height, final float scale, final Canvas canvas, final Paint paint) {
        final float middle = height * 0.5f;
        final float bottom = height - scale;
        final float left = scale;
        final float right = width - scale;
        final float dbRange = (bottom - left);
        final float dbMarkup = dbRange * 0.25f;
        float strokeWidth = paint.getStrokeWidth() * 0.50f;
        paint.setStrokeWidth(strokeWidth < 1.0f ? 1.0f : strokeWidth);
        paint.setColor(scaleColor);
        canvas.drawLine(left, middle - dbMarkup, right, middle - dbMarkup, paint);
        canvas.drawLine(left, middle, right, middle, paint);
        canvas.drawLine(left, middle + dbMarkup, right, middle + dbMarkup, paint);

        if (numScaleBands > 0) {
            // Markers sit at the centre of numScaleBands equal slices; with width 300, scale 10
            // and 4 bands, the slices are 70 wide and the markers fall at x 45, 115, 185 and 255.
            final float bandSize = (right - left) / numScaleBands;
            final float bandOffset = bandSize/2f;
            int i;
            for (i=0; i<numScaleBands; ++i) {
                float x = left + bandOffset + (i * bandSize);
                // Markers run from y equal to the margin down to bottom, because left also holds
                // the margin value.
                canvas.drawLine(x, left, x, bottom, paint);
            }
         }
        paint.setColor(secondaryScaleColor);
        // The secondary reference line sits 15.4 percent of dbRange below the top margin; with
        // dbRange 180 and scale 10 that is y of about 37.7.
        canvas.drawLine(left, left + dbRange * 0.154f, right, left + dbRange * 0.154f, paint);
    }
    /**
     * Maps an element index to x across the plot width, with index length landing on the right
     * margin. A value is multiplied by 1000 and truncated to index scaleTable, so callers must
     * keep values in a range whose index exists in the table. The entry plus 0.5 is read as a
     * percentage of the plot height, measured up from the bottom margin.
     */
    private static void drawSpectrumSegment(float ix1, float y1, float ix2, float y2, int length, float width, float height, float scale, Canvas canvas, Paint paint) {
        float x1, x2, x3;
        x1 = scale;
        x2 = height - scale;
        x3 = width - scale;
        float lineWidth = x3 - x1;
        float yRange = x2 - scale;

        canvas.drawLine(
            scale + lineWidth * ix1 / length,
            x2 - (scaleTable[(int) (y1 *1000.0f)] + 0.5f) / 100.0f * yRange,
            scale + lineWidth * ix2 / length,
            x2 - (scaleTable[(int) (y2 * 1000.0f)] + 0.5f) / 100.0f * yRange,
            paint);
    }

    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        drawSpectrum(canvas);
        // The overlay is drawn last so it covers the plot.
        if (overlayMask != null) {overlayMask.draw(canvas);}
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Keeps the overlay stretched over the whole view at its new size.
        if (overlayMask != null) overlayMask.setBounds(0,0,width,height);
        resetStrokeWidth();
    }

    public void setBackgroundColor(final int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    public void setNumScaleBands(final int numScaleBands) {
        this.numScaleBands = numScaleBands;
    }

    public void setScaleColors(final int scaleColor, final int secondScaleColor) {
        this.scaleColor = scaleColor;
        this.secondaryScaleColor = secondScaleColor;
    }

    public void setSpectrumColor(int spectrumColor) {
        this.spectrumColor = spectrumColor;
    }

    public void setSecondarySpectrumColor(int secondarySpectrumColor) {
        this.secondarySpectrumColor = secondarySpectrumColor;
    }

    /**
     * Arrays are compared by reference, not content, so an array refilled in place needs force set
     * to be redrawn. A redraw is requested when either reference changed or force is set.
     */
    public void setSpectrumData(float[] spectrumData1, float[] spectrumData2, boolean force) {
        boolean update = false;
        if (spectrumData1 != primarySpectrum) {
            primarySpectrum = spectrumData1;
            update = true;
        }
        if (spectrumData2 != secondarySpectrum) {
            secondarySpectrum = spectrumData2;
        } else if (!update && !force) { return; }
        postInvalidate();
    }

    /**
     * Leaves the secondary spectrum untouched and follows the same reference rule as
     * setSpectrumData.
     */
    public void setPrimarySpectrumData(float[] spectrumData, boolean force) {
        if (spectrumData != primarySpectrum) {
            primarySpectrum = spectrumData;
        } else if (!force) { return; }
        postInvalidate();
    }

    public void setOverlayMask(Drawable drawable) {
        overlayMask = drawable;
    }
}
