/*
 * Builds a ruler of numbered beat-label cells in a FrameLayout. layoutCells turns the grid unit
 * and scale into a cell width. It doubles the beats per label until a cell is at least twice the
 * view height wide. It then relabels and repositions the existing cells and creates any missing
 * ones. Adding and removing cells is posted to the UI queue. Each posted task checks that the
 * child count is still what this pass saw, and calls checkCells to lay out again if not. The last
 * inputs are remembered, so calls with unchanged size, scale and count do nothing.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvilix.android.common.view.DynamicTextView;

import app.display.AppSettings;

import app.touch.BaseScreen;

import app.sequencer2.LinkedModeState;

public class GprdArrangerScale extends FrameLayout {

    private final static float paddingX = BaseScreen.scaleToScreen(1.5f);
    private final static float paddingY = BaseScreen.scaleToScreen(1.2f);

    private int lastWidth = -1;
    private int lastHeight = -1;
    private int lastCount = -1;
    private int lastFactor = -1;
    private int lastCellWidth = -1;

    public GprdArrangerScale(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public GprdArrangerScale(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static void styleCell(DynamicTextView measureCell) {

        measureCell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        BaseScreen.applyPadding(
            measureCell,
            paddingX,
            paddingY,
            0,
            0
        );
    }

    /**
     * A rebuild is needed if any input differs from the values rememberLayout stored.
     */
    private boolean needsRebuild(int destWidth, int destHeight, int childCount, int beatLabelInc, int insideWidth) {
        return destWidth != lastWidth
            || destHeight != lastHeight
            || childCount != lastCount
            || beatLabelInc != lastFactor
            || insideWidth != lastCellWidth;
    }

    /**
     * Cells alternate between two gradient colours. Each cell shows the 1-based number of its
     * first beat, so index 3 with an increment of 4 reads 13.
     */
    private static void labelCell(DynamicTextView cell, int childIndex, int beatLabelInc) {

        cell.setBackgroundColor(
            (childIndex % 2) == 0 ?
                AppSettings.gradientColors[1] :
                AppSettings.gradientColors[4]);

        cell.setText(String.valueOf((childIndex * beatLabelInc) + 1));
    }

    /**
     * This runs before the posted add or remove tasks, so lastCount records the target count.
     * checkCells compares against it.
     */
    private void rememberLayout(int destWidth, int destHeight, int childCount, int beatLabelInc, int insideWidth) {
        lastWidth = destWidth;
        lastHeight = destHeight;
        lastCount = childCount;
        lastFactor = beatLabelInc;
        lastCellWidth = insideWidth;
    }

    /**
     * Lays the cells out again when a posted child change was skipped, or left a child count other
     * than the one the last layout expects.
     */
    private synchronized void checkCells(boolean applied) {
        // Resetting lastCount makes needsRebuild true, which forces a full pass with the
        // remembered size.
        if (!applied || getChildCount() != lastCount) {
            lastCount = -1;
            layoutCells(lastWidth, lastHeight);
        }
    }

    public synchronized void layoutCells(int destWidth, int destHeight) {

        double scale = LinkedModeState.getScale();
        double beatTime = LinkedModeState.getGridUnit();

        // A value of -1 means the scale or grid is not set yet.
        if (beatTime == -1 || scale == -1) return;

        float beatBoxWidth = (float) (scale * beatTime);

        int beatLabelInc = 1;

        if (destHeight > 0) {
            float textWidth = (float) beatLabelInc * beatBoxWidth;
            // The label increment doubles until a cell is at least twice the view height wide. For
            // example, a 30-pixel beat box and a 40-pixel height go through 30 and 60 to 120
            // pixels, giving an increment of 4. With a height of 0 the increment stays 1.
            while (textWidth < (destHeight * 2)) {
                beatLabelInc *= 2;
                textWidth = beatBoxWidth * (float) beatLabelInc;
            }
        }

        float width = (float) beatBoxWidth * (float) beatLabelInc;

        int insideWidth = (int) ((width) + 0.5f);
        // The cell count is the view width divided by the cell width, rounded to the nearest
        // integer. For example, 500 / 120 gives 4.
        int childCount = (int) ((((float) destWidth / (float) width) + 0.5f));

        if (!needsRebuild(destWidth, destHeight, childCount, beatLabelInc, insideWidth)) {
            return;
        }

        int oldChildCount = getChildCount();
        int childrenToRemove = oldChildCount - childCount;
        int childrenToAdd = childCount - oldChildCount;

        final View[] newViews = (childrenToAdd > 0) ? new View[childrenToAdd] : null;
        int newViewIndex = 0;
        final int count = childCount;
        final int newViewsLen = childrenToAdd;
        final int removeCount = childrenToRemove;
        // The add task only applies if the child count still equals this snapshot.
        final int start = oldChildCount;

        Context context = getContext();

        // reuse existing cells, create ones needed

        for (int i = 0; i < count; i++) {

            // Cells sit at rounded multiples of the unrounded cell width, so rounding errors do
            // not add up across the ruler.
            int xPosition = (int) (i * width + 0.5f);

            DynamicTextView cellLabel;

            if (i < oldChildCount) {

                cellLabel = (DynamicTextView) getChildAt(i);

                labelCell(cellLabel, i, beatLabelInc);

                FrameLayout.LayoutParams layp = (LayoutParams) cellLabel.getLayoutParams();
                layp.width = insideWidth;
                layp.leftMargin = xPosition;
                cellLabel.setLayoutParams(layp);

            } else {

                // create, added later

                cellLabel = new DynamicTextView(context);
                styleCell(cellLabel);

                labelCell(cellLabel, i, beatLabelInc);

                FrameLayout.LayoutParams layp = new FrameLayout.LayoutParams(insideWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                layp.leftMargin = xPosition;
                cellLabel.setLayoutParams(layp);

                // New cells are added in the posted task, not here.
                newViews[newViewIndex++] = cellLabel;
            }
        }

        if (newViewsLen > 0) {

            post(new Runnable() {
                public void run() {

                    // If the child count moved since this pass, the cells are not added, and
                    // checkCells lays them out again.
                    boolean applied = getChildCount() == start;
                    if (applied) {
                        for (View view : newViews) {
                            GprdArrangerScale.this.addView(view);
                        }
                    }
                    checkCells(applied);
                }
            });
        }

        if (removeCount > 0) {

            post(new Runnable() {
                public void run() {
                    boolean applied = false;
                    try {

                        // Removes the cells past the new count, if the children are still as this
                        // pass found them. Otherwise the cells are laid out again.
                        if (getChildCount() == count + removeCount) {
                            GprdArrangerScale.this.removeViews(count, removeCount);
                            applied = true;
                        }
                    } catch (RuntimeException e) {
                        // ignore

                    }
                    // If the removal did not happen or threw, checkCells lays the cells out again.
                    checkCells(applied);
                }
            });
        }

        rememberLayout(destWidth, destHeight, childCount, beatLabelInc, insideWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A size of zero in either dimension is ignored.
        if (w == 0 || h == 0) return;

        layoutCells(w, h);
    }
}
