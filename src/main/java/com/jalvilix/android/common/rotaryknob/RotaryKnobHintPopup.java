package com.jalvilix.android.common.rotaryknob;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.touch.HintPopup;

/**
 * Popup hints to be shown at information change of a knob positioned control.
 */
class RotaryKnobHintPopup extends HintPopup {

    /**
     * Constructs the super HintPopup class with its own parameters.
     *
     * @param context a Context which this view is attached to
     * @param anchor the view this popup will be anchoring to
     */
    public RotaryKnobHintPopup(Context context, View anchor) {
        super(context, anchor);
    }

    @Override
    protected void layoutHint() {
        super.layoutHint();

        // Padding is 20% of the hint height, e.g. 50 -> 10.
        hintPadding = (int) (hintHeight * 0.2f);
    }

    /**
     * Used to update popup with messages.
     *
     * @param text to show
     */
    public void showText(String text) {
        if (container == null) return;

        final int anchorWidth = anchor.getWidth();
        final Rect anchorPosition = new Rect();
        anchor.getGlobalVisibleRect(anchorPosition);

        // A hintHeight of 0 means the hint has not been laid out yet, so the first call lays it
        // out.
        if (hintHeight == 0) {
            layoutHint();
            ViewGroup.LayoutParams params = hintView.getLayoutParams();
            params.height = hintHeight;
            hintView.setHeight(hintHeight);
        } else updateAnchorBounds();

        if (!shown) {
            hintView.setHeight(hintHeight);
            shown = true;
        }

        hintView.setText(text);
        hintView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int popupWidth = hintView.getMeasuredWidth();
        final int containerWidth = container.getWidth();
        // Centres the hint over the anchor in container coordinates. Anchor left 200, container
        // left 50, hint 80 wide and anchor 40 wide give 150 - 20 = 130.
        float popupXOffset = anchorPosition.left - anchorLeft - ((popupWidth - anchorWidth) * 0.5f);

        // Keeps hintPadding between the hint and both container edges.
        if (popupWidth + popupXOffset + hintPadding > containerWidth) {
            popupXOffset = containerWidth - (popupWidth + hintPadding);
        } else if (popupXOffset - hintPadding < 0.0f) {
            popupXOffset = hintPadding;
        }

        hintView.setX(popupXOffset);

        float popupYOffset;
        // position 0 places the hint above the anchor, falling back to below
        if (position == 0) {
            popupYOffset = anchorPosition.top - anchorTop - (hintHeight + hintPadding);
            // If the hint would cross the top padding, it is placed below the anchor instead.
            if (popupYOffset < paddingTop) {
                popupYOffset = anchorPosition.bottom - anchorTop + hintPadding;
            }
        } else {
            int containerHeight = container.getHeight();
            popupYOffset = anchorPosition.bottom - anchorTop + hintPadding;
            // If the hint would cross the bottom padding, it is placed above the anchor instead.
            if (popupYOffset + hintHeight + hintPadding > containerHeight - paddingBottom) {
                popupYOffset = anchorPosition.top - anchorTop - (hintHeight + hintPadding);
            }
        }

        hintView.setY(popupYOffset);
        // Each update restarts the hide delay.
        restartHideTimer();
    }

    public void updateLayout() {
        final int anchorWidth = anchor.getWidth();

        ViewGroup.LayoutParams params = hintView.getLayoutParams();
        // Re-lays out the hint only at unit scale.
        if (scale == 1.0f) {
            layoutHint();
            params.height = hintHeight;
            hintView.setHeight(hintHeight);
        }
        // The width stays between the anchor width and six times it.
        hintView.setMaxWidth(3 * 2 * anchorWidth);
        hintView.setMinWidth(anchorWidth);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        hintView.setLayoutParams( params );
    }
}
