package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import app.touch.HintPopup;

/**
 * Value label of a seek bar or wheel: a hint in the label root, centred over the bar, above it
 * when there is room and below it otherwise. It hides itself a while after the last label.
 */
class SeekBarHelper extends HintPopup {

    private String label;

    public SeekBarHelper(Context context, View anchor) {
        super(context, anchor);
    }

    @Override
    protected void layoutHint() {
        super.layoutHint();

        hintPadding = (int) (hintHeight * 0.2f);
    }

    /**
     * The first call takes the root and font; later calls keep the label where it is.
     */
    public void applyFont(ViewGroup labelRoot, Typeface font, int flags) {
        showWithDefaultScale(labelRoot, font, flags);
    }

    public void applyFontSize(ViewGroup labelRoot, float textSizeScale, Typeface font, int flags) {
        show(labelRoot, textSizeScale, font, flags);
    }

    /**
     * Shows the label over the bar. Does nothing until a label root is set.
     */
    public void setLabel(String text) {
        label = text;
        if (container == null) return;

        final int anchorWidth = anchor.getWidth();
        final Rect anchorPosition = new Rect();
        anchor.getGlobalVisibleRect(anchorPosition);
        updateAnchorBounds();

        if (!shown) {
            hintView.setHeight(hintHeight);
            hintView.setMinWidth(anchorWidth);
            shown = true;
        }

        hintView.setText(text);
        hintView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int popupWidth = hintView.getMeasuredWidth();
        final int containerWidth = container.getWidth();
        float x = anchorPosition.left - anchorLeft - ((popupWidth - anchorWidth) * 0.5f);
        if (popupWidth + x + hintPadding > containerWidth) {
            x = containerWidth - (popupWidth + hintPadding);
        } else if (x - hintPadding < 0.0f) {
            x = hintPadding;
        }
        hintView.setX(x);

        float y = anchorPosition.top - anchorTop - (hintHeight + hintPadding);
        if (y < paddingTop) {
            y = anchorPosition.bottom - anchorTop + hintPadding;
        }
        hintView.setY(y);
        restartHideTimer();
    }

    /**
     * Shows the last label again, at the bar's current place.
     */
    public void refresh() {
        if (label != null) setLabel(label);
    }

    /**
     * Takes the label out of its root; the next applyFont attaches a new one.
     */
    public void reset() {
        label = null;
        shown = false;
        removeHint();
    }

    public boolean needsLayout() {
        return isShowing();
    }

    public void updateLayout() {
        ViewGroup.LayoutParams params = hintView.getLayoutParams();
        if (scale == 1.0f) {
            layoutHint();
            params.height = hintHeight;
            hintView.setHeight(hintHeight);
        }
        hintView.setMinWidth(anchor.getWidth());
        hintView.setLayoutParams(params);
    }
}
