/*
 * Shows a zoomed window of audio samples from a SampleSource around a centre position, drawn as a
 * step plot. The scale is a centred cursor line, a horizontal centre line and a band at half
 * amplitude. Samples are then read forward from one centre in one color and backward from another
 * centre in a second color; without a source only the scale lines are drawn. When the view is
 * seekable and enabled, horizontal drags move the centre by whole samples and report it to a
 * listener. A short tap soon after another tap triggers a double-click listener. The window width
 * in samples is scaled by the source's sample rate and cached until the size or the source
 * changes.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.display.ScreenMetrics;
import app.display.SkinLoader;

import timing.ClickThrottle;

import sampler.SampleSource;

public class WaveformDetailVisualizer extends View {

    private Paint paint;

    /**
     * Sample positions in frames; a negative value means no position, and when both are negative
     * drawFloatBuffer draws only the scale lines.
     */
    private float primaryCenterPos = -1;
    private float secondaryCenterPos = -1;
    /**
     * A value of 1 starts the backward pass, and 2 the forward pass, one sample further from its
     * centre; other values change nothing.
     */
    private int centerPriority = 0;
    /**
     * Mode 1 fills the left half with samples read forward from the forward centre; mode 2 fills
     * the right half with samples read backward from the backward centre; other values draw both
     * halves normally.
     */
    private int mirrorMode = 0;
    private int currentChannel = 0;
    /**
     * Window width in samples at 44100 Hz; setWaveSegmentSize keeps it even.
     */
    private int waveSegmentSize = 200;
    /**
     * Cached rate-adjusted width; -1 means it must be recomputed.
     */
    private int dynamicWaveSegmentSize = -1;
    private float baseStrokeWidth = ScreenMetrics.shortSide/800.0f;
    private Drawable overlayMask;
    private SampleSource floatBuffer;

    private int waveformColor;
    private int secondaryWaveformColor;
    private int scaleColor;
    private int secondaryScaleColor;
    private int centerScaleColor;

    private boolean seekable;
    /**
     * Both timers exist only while a double-click listener is set; touchTimer times the current
     * press and doubleClickTimer the time since the last tap.
     */
    private ClickThrottle touchTimer;
    private ClickThrottle doubleClickTimer;
    /**
     * lastTouchX is the previous touch x; scrollRemainder carries the fractional sample step not
     * yet applied from one drag event to the next.
     */
    private float lastTouchX;
    private float scrollRemainder;
    private OnDoubleClickListener doubleClickListener;
    private OnCenterPosChangeListener centerPosListener;

    public WaveformDetailVisualizer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint();
    }

    public WaveformDetailVisualizer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void resetSegmentSize() {
        dynamicWaveSegmentSize = -1;
    }

    /**
     * Scales the base width by rate / 44100 and rounds down to even: 200 at 48000 Hz gives 217,
     * then 216. At 44100 Hz, or with no source, the base width is used unchanged. The result is
     * cached until resetSegmentSize.
     */
    private int getDynamicWaveSegmentSize() {
        if ( dynamicWaveSegmentSize == -1
            && floatBuffer != null) {
            int rate = floatBuffer.getRate();
            if (rate != 44100) {
                int adjSize = (waveSegmentSize * rate) / 44100;
                dynamicWaveSegmentSize = adjSize - (adjSize % 2);
            }
        }
        if (dynamicWaveSegmentSize == -1) {
            dynamicWaveSegmentSize = waveSegmentSize;
        }

        return dynamicWaveSegmentSize;
    }

    /**
     * Used when no source is set, so only the centre line and band are drawn.
     */
    private void drawWaveform(final Canvas canvas) {
        Paint paint = this.paint;
        int scale = SkinLoader.getScale();
        int width = getWidth();
        int height = getHeight();

        float strokeWidth = baseStrokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(scaleColor);
        drawCenterLine(width, height, scale, canvas, paint);
        paint.setColor(secondaryScaleColor);
        drawCenterBand(width, height, scale, canvas, paint);

        paint.setStrokeWidth(strokeWidth);
    }

    private static void drawCenterLine(float width, float height, float scale, Canvas canvas, Paint paint) {
        final float middle = height * 0.5f;
        canvas.drawLine(scale, middle, width - scale, middle, paint);
    }

    private static void drawCenterBand(float width, float height, float scale, Canvas canvas, Paint paint) {
        final float middle = height * 0.5f;
        final float halfBand = (middle - scale) * 0.5f;
        // The band uses half the current stroke width, at least one pixel. This changes the paint,
        // so callers reset the width afterwards.
        float strokeWidth = paint.getStrokeWidth() * 0.50f;
        paint.setStrokeWidth(strokeWidth < 1.0f ? 1.0f : strokeWidth);
        final float top = middle - halfBand;
        final float left = scale;
        final float right = width - scale;
        canvas.drawLine(left, top, right, top, paint);
        final float bottom = middle + halfBand;
        canvas.drawLine(left, bottom, right, bottom, paint);
    }

    /**
     * Requires a non-null source, which onDraw checks before calling.
     */
    private void drawFloatBuffer(Canvas canvas) {
        SampleSource floatBuffer = this.floatBuffer;
        Paint paint = this.paint;
        int scale = SkinLoader.getScale();
        int width = getWidth();
        int height = getHeight();
        int channel = currentChannel;
        int samples = floatBuffer.getFrameCount();

        // draw cursor
        int waveSegmentSize = getDynamicWaveSegmentSize();
        // halfwave is the column of the cursor; with a window of 200 it is 100.
        int halfwave = waveSegmentSize / 2;
        float strokeWidth = baseStrokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(centerScaleColor);
        // Vertical cursor at the window's middle, spanning full amplitude from +1 to -1.
        drawWaveLine(0.5f * waveSegmentSize, 1.0f, 0.5f * waveSegmentSize, -1.0f, waveSegmentSize, width, height, scale, canvas, paint);
        paint.setColor(scaleColor);
        drawCenterLine(width, height, scale, canvas, paint);
        paint.setColor(secondaryScaleColor);
        drawCenterBand(width, height, scale, canvas, paint);
        paint.setStrokeWidth(strokeWidth);

        float primaryCenterPos = this.primaryCenterPos;
        float secondaryCenterPos = this.secondaryCenterPos;


        // forward drawing starts at the primary position, backward drawing at the secondary one;
        // a missing position is replaced by the other
        float center;
        float reverseCenter;
        if (primaryCenterPos < 0 && secondaryCenterPos < 0) {
            // nothing to draw but cursor
            return;
        } else if (secondaryCenterPos < 0) {
            center = reverseCenter = primaryCenterPos;
        } else if (primaryCenterPos < 0) {
            center = reverseCenter = secondaryCenterPos;
        } else {
            center = primaryCenterPos;
            reverseCenter = secondaryCenterPos;
        }

        // draw forward
        paint.setColor(waveformColor);
        // In mirror mode 2 the right half shows samples running backward from reverseCenter, so it
        // shows the left half's samples flipped around the cursor.
        if (mirrorMode == 2) { // mirror
            float posMirrorRaw;
            for (int i = 0; i < halfwave; ++i) {
                posMirrorRaw = reverseCenter - i;
                int x = halfwave + i;
                // Each sample is a horizontal step one column wide, joined to the next sample by a
                // vertical line at the end of the step.
                float val = floatBuffer.readValue(posMirrorRaw, channel, true);
                drawWaveLine(x, val, x+1, val, waveSegmentSize, width, height, scale, canvas, paint);
                // Stops before reading below position 0.
                if ((posMirrorRaw -= 1) < 0) {
                    break;
                } else {
                    drawWaveLine(x + 1, val, x + 1, floatBuffer.readValue(posMirrorRaw, channel, true), waveSegmentSize, width, height, scale, canvas, paint);
                }
            }

        } else {
            float val, posSkipRaw, posRaw;
            final float pos = center;
            // With centerPriority 2 the forward pass starts one sample past the centre: centre
            // 1000 reads 1001 and 1002 for the first step instead of 1000 and 1001.
            boolean skip1 = (centerPriority == 2);
            for  (int i = 0; i < halfwave; ++i) {
                posRaw = pos + i;
                if (skip1) {
                    posSkipRaw = posRaw + 1;
                    posRaw = posSkipRaw++;
                } else {
                    posSkipRaw = posRaw + 1;
                }
                // Stops at the last frame, samples - 1.
                if (posRaw > samples - 1) {
                    break;
                }
                int x = halfwave + i;
                val = floatBuffer.readValue(posRaw, channel, true);
                //noinspection SuspiciousNameCombination
                drawWaveLine(x, val, x+1, val, waveSegmentSize, width, height, scale, canvas, paint);
                if (posSkipRaw > samples - 1) {
                    break;
                }
                drawWaveLine(x + 1, val, x + 1, floatBuffer.readValue(posSkipRaw, channel, true), waveSegmentSize, width, height, scale, canvas, paint);
            }
        }

        // draw backward

        paint.setColor(secondaryWaveformColor);
        if (mirrorMode == 1) { // mirror
            float posMirrorRaw;
            for (int i = 0; i < halfwave; ++i) {
                posMirrorRaw = center + i;
                int x = halfwave - i;
                float val = floatBuffer.readValue(posMirrorRaw, channel, true);
                drawWaveLine(x, val, x-1, val, waveSegmentSize, width, height, scale, canvas, paint);
                if ((posMirrorRaw += 1) > samples - 1) {
                    break;
                } else {
                    drawWaveLine(x - 1, val, x - 1, floatBuffer.readValue(posMirrorRaw, channel, true), waveSegmentSize, width, height, scale, canvas, paint);
                }
            }

        } else {
            float val, posSkipRaw, posRaw;
            // With centerPriority 1 the backward pass starts one sample before its centre, so when
            // both centres are equal the centre sample is drawn only by the forward pass.
            boolean skip1 = (centerPriority == 1);
            final float pos = reverseCenter;
            for  (int i = 0; i < halfwave; ++i) {
                posRaw = pos - i;
                if (skip1) {
                    posSkipRaw = posRaw - 1;
                    posRaw = posSkipRaw--;
                } else {
                    posSkipRaw = posRaw - 1;
                }
                // Stops before reading below position 0.
                if (posRaw < 0) {
                    break;
                }
                int x = halfwave - i;
                val = floatBuffer.readValue(posRaw, channel, true);
                //noinspection SuspiciousNameCombination
                drawWaveLine(x, val, x-1, val, waveSegmentSize, width, height, scale, canvas, paint);
                if (posSkipRaw < 0) {
                    break;
                }
                drawWaveLine(x - 1, val, x - 1, floatBuffer.readValue(posSkipRaw, channel, true), waveSegmentSize, width, height, scale, canvas, paint);
            }
        }
    }

    /**
     * Maps a column in 0..waveWidth to x inside the margins, and a value in -1..1 to y with +1 at
     * the top margin; with width 420, scale 10 and waveWidth 200, column 100 lands at x 210.
     */
    private static void drawWaveLine(float ix1, float y1, float ix2, float y2, float waveWidth, float width, float height, float scale, Canvas canvas, Paint paint) {
        float halfHeight = height * 0.5f;
        float waveHeight = halfHeight - scale;
        double lineWidth = width - scale - scale;
        double waveWidth2 = waveWidth;
        float x1 = (float)(ix1 * lineWidth / waveWidth2);
        float x2 = (float)(ix2 * lineWidth / waveWidth2);
        canvas.drawLine(scale + x1, halfHeight - y1 * waveHeight, scale + x2, halfHeight - waveHeight * y2, paint);
    }

    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (floatBuffer != null) {
            drawFloatBuffer(canvas);
        } else {
            drawWaveform(canvas);
        }
        // The overlay is drawn last so it covers the waveform.
        if (overlayMask != null) {overlayMask.draw(canvas);}
    }

    /**
     * Only the overlay depends on view size here; the window width in samples depends on the
     * sample rate instead.
     */
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (overlayMask != null) {overlayMask.setBounds(0,0,width,height);}
    }

    /**
     * Returns false and ignores the touch unless the view is seekable, enabled and has a source;
     * every other event is consumed.
     */
    public boolean onTouchEvent(MotionEvent touch) {

        if ( !seekable
            || !isEnabled()
            || floatBuffer == null ) {
            return false;
        }

        switch(touch.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // Restarting the press timer here lets ACTION_UP tell a short tap from a drag.
                if (touchTimer != null) {
                    touchTimer.reset();
                }
                setPressed(true);
                // Setting the reference x first means the first handleDrag sees zero movement.
                lastTouchX = touch.getX();
                handleDrag(touch);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE :
                ClickThrottle touchTimer = this.touchTimer;
                if (touchTimer != null
                    && touchTimer.elapsedMillis() < 75) {
                    return true;
                }
                handleDrag(touch);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP :
                // A release within 75 ms of the press counts as a tap and does not apply a final
                // drag. A tap within 180 ms of the previous tap's reset is a double click;
                // otherwise the tap restarts that 180 ms window.
                if ( doubleClickTimer != null
                    && (this.touchTimer != null && this.touchTimer.elapsedMillis() < 75)) {
                    if (doubleClickTimer.elapsedMillis() < 180) {
                        // double click
                        if (doubleClickListener != null) {
                            doubleClickListener.onDoubleClick(this);
                        }
                    } else {
                        // first click
                        doubleClickTimer.reset();
                    }
                    setPressed(false);
                    invalidate();
                } else {
                    // Otherwise the last movement is applied as a drag before release.
                    handleDrag(touch);
                    setPressed(false);
                    invalidate();
                    return true;
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                invalidate();
                return true;
        }

        return true;
    }

    /**
     * Dragging right moves back in time, by 0.45 of the window's samples per pixel for each pixel
     * moved. With a 216-sample window on a 432-wide view, a 10-pixel drag right gives -2.25
     * samples; the centre moves by -2 and -0.25 is kept for the next event.
     */
    private void handleDrag(MotionEvent touch) {
        float lastScrollPos = primaryCenterPos;
        float newTouchPos = touch.getX();
        float delta = newTouchPos - lastTouchX;
        lastTouchX = newTouchPos;
        float dynamicIncrement = (-delta * 0.45f) * getDynamicWaveSegmentSize() / getWidth();
        float pos = scrollRemainder;
        pos += dynamicIncrement;
        int increment = 0;
        // Rounds to whole samples, leaving a remainder in [-0.5, 0.5).
        while (pos >= 0.5f) {
            ++increment;
            --pos;
        }
        while (pos < -0.5) {
            --increment;
            ++pos;
        }
        scrollRemainder = pos;
        float newScrollPos = lastScrollPos + increment;
        // A move of less than one sample changes nothing and notifies no one.
        if (newScrollPos == lastScrollPos) {
            return;
        }
        // Clamps to the source's frame range, 0 to frameCount - 1.
        float maxPos = floatBuffer.getFrameCount()-1;
        if (newScrollPos > maxPos) {newScrollPos = maxPos;} else if (newScrollPos < 0) {newScrollPos = 0;}
        // Sets both centres before the listener is told.
        setCenterPos(newScrollPos);
        if (centerPosListener != null) {
            centerPosListener.onCenterPosChanged(this, newScrollPos);
        }
    }

    public void setCenterPriority(int centerPriority) {
        this.centerPriority = centerPriority;
    }

    public void setCenterScaleColor(final int color) {
        centerScaleColor = color;
    }

    /**
     * Moves both centres together.
     */
    public void setCenterPos(float centerPos) {
        secondaryCenterPos = centerPos;
        primaryCenterPos = centerPos;
        invalidate();
    }

    public void setCenterPos1(float pos){
        primaryCenterPos = pos;
        invalidate();
    }

    public void setCenterPos2(float pos){
        secondaryCenterPos = pos;
        invalidate();
    }

    public void setCurrentCh(final int ch){
        // Skips the redraw when the channel is unchanged.
        if (ch == currentChannel) {return;}
        currentChannel = ch;
        invalidate();
    }

    public void setMirror(final int mode){
        mirrorMode = mode;
        invalidate();
    }

    public void setOnCenterPosChangeListener(OnCenterPosChangeListener centerPosListener) {
        this.centerPosListener = centerPosListener;
    }

    /**
     * The touch timers are tied to this listener. Clearing it also turns off tap timing, so moves
     * are never throttled and every release applies a final drag.
     */
    public void setOnDoubleClickListener(OnDoubleClickListener l) {
        this.doubleClickListener = l;
        if (l != null) {
            this.doubleClickTimer = new ClickThrottle();
            this.touchTimer = new ClickThrottle();
        } else {
            this.doubleClickTimer = null;
            this.touchTimer = null;
        }
    }

    public void setOverlayMask(Drawable drawable) {
        overlayMask = drawable;
    }

    public void setScaleColor(final int scaleColor) {
        this.scaleColor = scaleColor;
    }

    public void setSecondaryScaleColor(final int secondaryScaleColor) {
        this.secondaryScaleColor = secondaryScaleColor;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public void setWaveformColor1(final int waveformColor1) {
        this.waveformColor = waveformColor1;
    }

    public void setWaveformColor2(final int waveformColor2) {
        this.secondaryWaveformColor = waveformColor2;
    }

    public void setWaveSegmentSize(final int waveSegmentSize) {
        // Rounds down to even (201 becomes 200), so halfwave splits the window evenly.
        this.waveSegmentSize = waveSegmentSize-waveSegmentSize%2;
        resetSegmentSize();
        invalidate();
    }

    /**
     * A new source may have a different rate, so the cached window width is dropped.
     */
    public void setFloatBufferCursor(final SampleSource floatBuffer) {
        this.floatBuffer = floatBuffer;
        resetSegmentSize();
        invalidate();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(WaveformDetailVisualizer v);
    }

    public interface OnCenterPosChangeListener {
        void onCenterPosChanged(WaveformDetailVisualizer v, float centerPos);
    }
}
