package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewParent;
import android.widget.RemoteViews;

import app.display.AppSettings;
import app.resources.ProgressBarAttrs;
import app.touch.ProgressHost;

/**
 * Base customized progress bar implementation.
 * Is abstract to allow both horizontal and vertical progress orientations to be implemented.
 */
@RemoteViews.RemoteView
public abstract class CustomProgressBar extends View implements ProgressHost {
    /**
     * Id of the thread that built the view, recorded in resetDefaults. updateProgress applies
     * updates directly only on this thread and posts them from any other.
     */
    private long uiThreadId;
    protected int leftPadding;
    protected int rightPadding;
    protected int topPadding;
    protected int bottomPadding;

    /**
     * Layer ids that primary and secondary values are drawn into. setProgresses swaps them in
     * overlay mode, so the progress value can end up in the secondaryProgress layer.
     */
    int primaryId = android.R.id.progress;
    /**
     * Forces the next setProgress to reapply its value even when unchanged, because the layer it
     * targets has just been swapped.
     */
    boolean pendingProgressUpdate = false;
    int secondaryId = android.R.id.secondaryProgress;
    /**
     * Same as pendingProgressUpdate, for setSecondaryProgress.
     */
    boolean pendingSecondaryUpdate = false;

    private int progress;
    private int secondaryProgress;
    private int max;

    int minWidth;
    int maxWidth;
    int minHeight;
    int maxHeight;

    private Drawable progressDrawable;
    private Drawable progressDrawablePrim;
    private Drawable progressDrawableSec;
    private Drawable currentDrawable;

    Bitmap bitmap;
    protected ViewParent parentView;

    // Reused runnables for posting progress updates from other threads to the main thread
    private ProgressUpdater primaryRunnable = new ProgressUpdater(android.R.id.progress, 0, false);
    /**
     * Only one runnable exists per layer, and its fields are overwritten before each post. If two
     * posts are queued before either runs, both runs apply the latest values.
     */
    private ProgressUpdater secondaryRunnable = new ProgressUpdater(android.R.id.secondaryProgress, 0, false);

    protected boolean secondaryActive = false;

    boolean barsOverlay = false;

    private boolean inflating;



    /**
     * Customized progress bar implementation.
     *
     * @param context The view context.
     * @param attrs Attributes associated with the view in the parent layout.
     */
    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }


    /**
     * Sets various default states for the progress bar.
     */
    private void resetDefaults() {
        // Runs inside the constructor, so the thread that creates the view is treated as the UI
        // thread.
        uiThreadId = Thread.currentThread().getId();

        // Fallbacks only; the constructor replaces them with style attributes where those are
        // present.
        max = 100;
        progress = 0;
        secondaryProgress = 0;

        minWidth = 24;
        maxWidth = 48;
        minHeight = 24;
        maxHeight = 48;
    }


    /**
     * Updates the primary or secondary progress position.
     * Delegates to applyProgress when called on the thread that created the view, otherwise
     * posts the update to be handled there.
     * Is synchronized to protect against incomplete updates.
     *
     * @param which Whether to update primary.
     * @param value Value to update to.
     * @param fromUser True when change initiated by user action.
     */
    private synchronized void updateProgress(boolean which, int value, boolean fromUser) {
        // Drawable levels and bounds are only changed on the creating thread. Other callers hand
        // the work to the view's message queue.
        if (uiThreadId == Thread.currentThread().getId()) {
            if(which) {
                applyProgress(primaryId, value, fromUser);
            }
            else {
                applyProgress(secondaryId, value, fromUser);
            }
        }
        else {
            // Ensure updating of layer on main thread
            if(which) {
                // The runnable fields are written under this object's lock. run() reads them
                // under the same lock, so it sees a complete set.
                primaryRunnable.type = primaryId;
                primaryRunnable.value = value;
                primaryRunnable.fromUser = fromUser;
                post(primaryRunnable);
            }
            else {
                secondaryRunnable.type = secondaryId;
                secondaryRunnable.value = value;
                secondaryRunnable.fromUser = fromUser;
                post(secondaryRunnable);
            }
        }
    }


    /**
     * Selects the relevant drawable to be used for the progress bar, based on whether the
     * secondary state is active, or not.
     */
    private void selectProgressDrawable() {
        Drawable newDrawable;

        if (secondaryActive) {
            newDrawable = progressDrawableSec;
        }
        else {
            newDrawable = progressDrawablePrim;
        }

        // With no drawable for the requested state, the current one stays. Reselecting the same
        // drawable does nothing.
        if (newDrawable != null) {
            if (newDrawable != progressDrawable) {
                // Change drawables appropriately, and trigger progress update as well
                setProgressDrawable(newDrawable);
                // The new drawable has none of the current levels. Both values are pushed straight
                // through updateProgress, because the setters would skip them as unchanged.
                updateProgress(true, progress, false);
                updateProgress(false, secondaryProgress, false);
            }
        }
    }


    /**
     * Converts a drawable for use by the progress bar, replacing bitmaps with rounded shapes
     * (clipped when used as a progress layer).
     *
     * @param drawable The progress bar drawable.
     * @param clip True if the drawable needs to be clipped (i.e. a progress layer).
     * @return Drawable for drawing the progress bar position.
     */
    private Drawable convertDrawable(Drawable drawable, boolean clip) {
        // Converts layers recursively. Only layers with the progress or secondaryProgress id are
        // clipped, so background layers are drawn at full width.
        if (drawable instanceof LayerDrawable) {
            // Layered progress bar drawable (e.g. background and progress)
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int layers = layerDrawable.getNumberOfLayers();
            Drawable[] drawables = new Drawable[layers];

            for (int i = 0; i < layers; i++) {
                int id = layerDrawable.getId(i);

                Drawable replacement = convertDrawable(layerDrawable.getDrawable(i),
                        (id == android.R.id.progress || id == android.R.id.secondaryProgress));
                drawables[i] = replacement;
            }

            // A LayerDrawable built from an array starts without layer ids.
            LayerDrawable newDrawable = new LayerDrawable(drawables);

            for (int i = 0; i < layers; i++) {
                // The ids are copied back so applyProgress can still find the progress layers with
                // findDrawableByLayerId.
                newDrawable.setId(i, layerDrawable.getId(i));
            }


            return newDrawable;
        }
        else if (drawable instanceof StateListDrawable) {
            // State list drawable, for different states of progress, etc.
            return drawable;
        }
        else if (drawable instanceof BitmapDrawable) {
            // Custom bitmap drawable
			Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();

            // Only the first bitmap met in layer order is kept; bitmaps in later layers are
            // dropped.
            if (bitmap == null) {
                bitmap = tileBitmap;
            }

            drawable = new ShapeDrawable(getDrawableShape());

            // A ClipDrawable anchored left shows a share of its width that follows its level. For
            // example, level 2500 of 10000 shows the left quarter, which is how applyProgress
            // draws progress.
            if (clip) {
                drawable = new ClipDrawable(drawable,
                        Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
            }
        }

        return drawable;
    }


    /**
     * Resets the bounds for the progress bar, based on the specified width and height.
     *
     * @param w Current width of the progress bar.
     * @param h Current height of the progress bar.
     */
    private void updateBounds(int w, int h) {
        // Calculate net width and height, accounting for padding used outside of bounds
        int netWidth = w - rightPadding - leftPadding;
        int netHeight = h - bottomPadding - topPadding;

        if (progressDrawable != null) {
            progressDrawable.setBounds(0, 0, netWidth, netHeight);
        }
    }


    /**
     * Updates the drawable used for the progress bar to match the current state of the progress bar.
     */
    private void updateDrawableState() {
        int[] state = getDrawableState();

        if (progressDrawable != null && progressDrawable.isStateful()) {
            // Reset the state
            progressDrawable.setState(state);
        }
    }


    /**
     * Applies progress information to the given layer of the progress bar drawable.
     * Is synchronized to protect against incomplete updates.
     *
     * @param id Layer identifier.
     * @param progress Progress level of the progress bar.
     * @param fromUser True when change initiated by user action.
     */
    synchronized void applyProgress(int id, int progress, boolean fromUser) {
        // A max of 0 maps to 0 so the float division never runs with a zero divisor. Values from
        // this class's setters are clamped to [0, max], so the ratio stays within 0..1.
        float relativePosition = ((max > 0) ?
                (((float) progress / (float) max)) :
                    0);

        // Local copy, so a drawable swap between the check and the use does not mix two drawables.
        final Drawable drawable = currentDrawable;
        if (drawable != null) {
            Drawable progressDrawable = null;

            if (drawable instanceof LayerDrawable) {
                // Layered drawable for progress bar
                progressDrawable = ((LayerDrawable) drawable).findDrawableByLayerId(id);
            }
            else {
                // Non-layered drawable for progress bar
                if (this instanceof HorizontalProgressBar) {
                    // A plain horizontal drawable is resized to the progress width instead of
                    // being leveled. For example, net width 150 at ratio 0.33 gives 49.5 + 0.5,
                    // which truncates to 50. The added 0.5 rounds to nearest.
                    drawable.setBounds(0,
                            0,
                            (int) ((((getWidth() - rightPadding - leftPadding)) * relativePosition) + 0.5f),
                            (getHeight() - bottomPadding - topPadding));

                    invalidateDrawable(drawable);
                }
            }

            // Revert to base drawable if specific drawable not available
            (progressDrawable != null ? progressDrawable : drawable).setLevel((int) (relativePosition * 10000f));
        }
        else {
            // Without a drawable only the view is redrawn.
            invalidate();
        }

        // After an overlay swap primaryId can be the secondaryProgress layer id. The callback
        // follows the progress value, not a fixed layer.
        if (id == primaryId) {
            // Only call back for the primary progress bar layer
            onProgressChanged(relativePosition, fromUser);
        }
    }


    /**
     * Applies minimum height or width to the drawable.
     *
     * @param progressDrawable Drawable for the progress bar.
     */
    protected abstract void applyMinimumSize(Drawable progressDrawable);


    /**
     * Callback when progress has changed.
     *
     * @param progress Current relative progress.
     * @param fromUser True when change initiated by user action.
     */
    void onProgressChanged(float progress, boolean fromUser) {
    }


    /**
     * Ensures that the drawable for the progress bar will match the state of the progress bar when
     * this method is called.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        updateDrawableState();
    }


    /**
     * In overlay mode, whichever value is lower is drawn in the layer above. When the order of the
     * two values flips, the layer ids swap and both pending flags force the setters below to
     * redraw into the swapped layers.
     */
    public void setProgresses(int progress, int secondaryProgress) {

        if(barsOverlay) {
            // Need to check for case when reversing actual progresses in overlay
            if(secondaryProgress < progress) {
                if(primaryId != android.R.id.secondaryProgress) {
                    primaryId = android.R.id.secondaryProgress;
                    secondaryId = android.R.id.progress;

                    pendingSecondaryUpdate = true;
                    pendingProgressUpdate = true;
                }
            }
            else {
                if(primaryId != android.R.id.progress) {
                    primaryId = android.R.id.progress;
                    secondaryId = android.R.id.secondaryProgress;

                    pendingSecondaryUpdate = true;
                    pendingProgressUpdate = true;
                }
            }

        }

        // Adjusting progress according to range
        setProgress(progress);
        setSecondaryProgress(secondaryProgress);
    }


    /**
     * Returns the drawable currently being used for the progress bar.
     *
     * @return Currently selected drawable for progress bar.
     */
    Drawable getCurrentDrawable() {
        return currentDrawable;
    }


    /**
     * Returns the shape of the drawable used for the progress bar.
     *
     * @return Shape for use with the current progress bar drawable.
     */
    Shape getDrawableShape() {
        // Eight values are x/y radius pairs for the four corners, giving a 5 px radius on every
        // corner. There is no inner cutout.
        float[] roundedCorners = new float[] { 5.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F };

        return(new RoundRectShape(roundedCorners, null, null));
    }


    /**
     * Returns the maximum progress value.
     *
     * @return The maximum progress value.
     */
    @ViewDebug.ExportedProperty
    public synchronized int getMax() {
        return max;
    }


    /**
     * Return the current progress value
     *
     * @return The current progress value.
     */
    @ViewDebug.ExportedProperty
    public synchronized int getProgress() {
        return progress;
    }


    /**
     * Retrieves the currently selected progress drawable.
     * Is provided mainly for possible reuse in derived classes.
     * 
     * @return Currently assigned drawable used to indicate progess.
     */
    public Drawable getProgressDrawable() {
        return progressDrawable;
    }


    /**
     * Retrieves the current progress drawable for the primary state.
     * Is mainly provided for reuse in derived classes.
     * 
     * @return Primary drawable used to indicate progess.
     */
    public Drawable getProgressDrawablePrim() {
        return progressDrawablePrim;
    }


    /**
     * Retrieves the current progress drawable for the secondary state.
     * Is mainly provided for reuse in derived classes.
     * 
     * @return Secondary drawable used to indicate progess.
     */
    public Drawable getProgressDrawableSec() {
        return progressDrawableSec;
    }


    /**
     * Returns the secondary progress value.
     *
     * @return The secondary progress value.
     */
    @ViewDebug.ExportedProperty
    public synchronized int getSecondaryProgress() {
        return secondaryProgress;
    }


    /**
     * Sets the progress, passing on whether the change was initiated by the user.
     * Is synchronized to ensure that the progress position is not updated simultaneously by two
     * threads.
     *
     * @param value Current progress value.
     * @param fromUser Whether called from a touch event.
     */
    synchronized void setProgressInternal(int value, boolean fromUser) {
        // Clamps to [0, max] as setProgress does, but passes fromUser on to onProgressChanged.
        if (value < 0) {
            value = 0;
        }

        if (value > max) {
            value = max;
        }

        if ((value != progress) || pendingProgressUpdate) {
            progress = value;
            updateProgress(true, value, fromUser);
            pendingProgressUpdate = false;
        }
    }


    /**
     * Invalidates the view when the progress drawable requests it.
     *
     * @param who Drawable to invalidate.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        // Any change in the progress drawable redraws the whole view.
        if (verifyDrawable(who)) {
            invalidate();
        }
        else {
            super.invalidateDrawable(who);
        }
    }


    /**
     * Draws the current progress bar drawable, ensuring that the coordinates are set up properly
     * (i.e. relative to the layout) and translated back again on completion.
     *
     * @param canvas The canvas to underpin the drawing.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn from a local copy of currentDrawable so a concurrent swap does not change it
        // mid-draw.
        Drawable progressDrawable = currentDrawable;

        if (progressDrawable != null) {
            canvas.save();

            // ensure correct location is used for progress bar, accounting for padding outside of the region
            canvas.translate(leftPadding, topPadding);

            // Runtime exceptions while drawing are swallowed. The finally block keeps canvas.save
            // and canvas.restore paired even then.
            try {
                // Draw progress bar drawable
                progressDrawable.draw(canvas);

            } catch (RuntimeException e) {
                // Drawing errors are ignored
            }
            finally {
                // Restore potentially changed coordinates to layout
                canvas.restore();
            }
        }
    }


    /**
     * Measures the progress bar by taking into account its layout constraints and the progress bar
     * drawable dimensions.
     *
     * @param widthMeasureSpec Specification of measurements for the width dimension.
     * @param heightMeasureSpec Specification of measurements for the height dimension.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = 0;
        int dh = 0;

        Drawable d = currentDrawable;

        if (d != null) {
            // Intrinsic size is clamped to the min/max range. For example, intrinsic 100 with
            // range 24..48 gives 48, and an intrinsic size of -1 (none) gives 24.
            dw = Math.max(minWidth, Math.min(maxWidth, d.getIntrinsicWidth()));
            dh = Math.max(minHeight, Math.min(maxHeight, d.getIntrinsicHeight()));
        }

        // Add custom padding to the progress bar outside of the drawn area
        dw += leftPadding + rightPadding;
        // Padding is added outside the drawable's clamped size, so padding never shrinks the drawn
        // bar.
        dh += topPadding + bottomPadding;

        updateDrawableState();

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }


    /**
     * Restores the state for the progress bar.
     *
     * @param state The parcelable information to restore the state.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below; any other Parcelable throws
        // ClassCastException.
        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());

        // Max is not saved. Restored values go through the setters and are clamped against
        // whatever max is current.
        setProgress(savedState.progress);
        setSecondaryProgress(savedState.secondaryProgress);
    }


    /**
     * Saves the current state of the progress bar.
     *
     * @return The saved state of the progress bar.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState savedState = new SavedState(superState);

        savedState.progress = progress;
        savedState.secondaryProgress = secondaryProgress;

        return savedState;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        parentView = getParent();
    }

    /**
     * Updates the progress bar bounds to accommodate its new size.
     *
     * @param w The new width of the progress bar.
     * @param h The new height of the progress bar.
     * @param oldw The old width of the progress bar.
     * @param oldh The old height of the progress bar.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateBounds(w, h);
    }


    /**
     * Posts an invalidate, unless the progress bar is still being inflated.
     */
    @Override
    public void postInvalidate() {
        // During inflation, state is invalid
        if (!inflating) {
            super.postInvalidate();
        }
    }


    public void setBarsOverlay(boolean barsOverlay) {
        this.barsOverlay = barsOverlay;
    }


    /**
     * Reselects the drawable on enabling/disabling.
     *
     * @param enabled Whether the view is enabled, or not.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Reselecting re-pushes both progress levels whenever the chosen drawable changes.
        selectProgressDrawable();
    }


    /**
     * Sets the maximum progress value.
     *
     * @param max Maximum progress value to allow.
     */
    public synchronized void setMax(int max) {
        // Negative max is treated as 0, which makes every progress value 0.
        if (max < 0) {
            max = 0;
        }

        if (max != this.max) {
            this.max = max;
            postInvalidate();

            // Values above the new max are cut. Both values are pushed directly, bypassing the
            // setters' change checks, so the levels follow the new ratio.
            if (progress > max) {
                progress = max;
            }
            updateProgress(true, progress, false);

            if (secondaryProgress > max) {
                secondaryProgress = max;
            }
            updateProgress(false, secondaryProgress, false);
        }
    }


    /**
     * Sets the specified progress value.
     *
     * @param progress Progress for the progress bar.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }

        if (progress > max) {
            progress = max;
        }

        if ((progress != this.progress) || pendingProgressUpdate) {
            this.progress = progress;
            updateProgress(true, progress, false);
            pendingProgressUpdate = false;
        }
    }


    /**
     * Updates the drawable used for the progress bar.
     *
     * @param d Drawable for the progress bar.
     */
    public void setProgressDrawable(Drawable d) {
        boolean needUpdate;

        // The outgoing drawable is detached so its invalidations no longer reach this view. A
        // first assignment gets its bounds here from the current size, and again from
        // onSizeChanged.
        if ((progressDrawable != null) && (d != progressDrawable)) {
            progressDrawable.setCallback(null);
            needUpdate = true;
        }
        else {
            needUpdate = (d != progressDrawable);
        }

        // Make sure the ProgressBar is always large enough
        applyMinimumSize(d);

        progressDrawable = d;
        // Both references always point at the same drawable after this call.
        currentDrawable = d;
        if (d != null) {
            d.setCallback(this);
        }
        postInvalidate();

        if (needUpdate) {
            updateBounds(getWidth(), getHeight());
            updateDrawableState();
        }
    }


    /**
     * Defines the drawable for the primary state of the progress bar.
     * Calls selectProgressDrawable in case the current state matches this.
     * 
     * @param progressDrawablePrim Primary drawable to use for the progress bar.
     */
    public void setProgressDrawablePrim(Drawable progressDrawablePrim) {
        this.progressDrawablePrim = progressDrawablePrim;

        selectProgressDrawable();
    }


    /**
     * Defines the drawable for the secondary state of the progress bar.
     * Calls selectProgressDrawable in case the current state matches this.
     * 
     * @param progressDrawableSec Secondary drawable to use for the progress bar.
     */
    public void setProgressDrawableSec(Drawable progressDrawableSec) {
        this.progressDrawableSec = progressDrawableSec;

        selectProgressDrawable();
    }


    /**
     * Switches between the primary and secondary drawable sets. Progress values are kept and
     * reapplied if the drawable changes.
     */
    public void setSecondaryActive(boolean secondaryActive) {
        this.secondaryActive = secondaryActive;

        selectProgressDrawable();
    }


    /**
     * Set the secondary progress level on the seek bar.
     *
     * @param secondaryProgress the secondary progress value
     */
    public synchronized void setSecondaryProgress(int secondaryProgress) {
        if (secondaryProgress < 0) {
            secondaryProgress = 0;
        }

        if (secondaryProgress > max) {
            secondaryProgress = max;
        }

        if ((secondaryProgress != this.secondaryProgress) || pendingSecondaryUpdate) {
            this.secondaryProgress = secondaryProgress;
            updateProgress(false, this.secondaryProgress, false);
            pendingSecondaryUpdate = false;
        }
    }


    /**
     * Sets the visibility state for the progress bar.
     *
     * @param v Visibility state.
     */
    @Override
    public void setVisibility(int v) {
        // Only actual changes are passed on to View.
        if (getVisibility() != v) {
            super.setVisibility(v);
        }
    }


    /**
     * Whether we can draw progress drawable item.
     *
     * @param who Drawable to check.
     * @return Whether the drawable is verified as being drawable.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return (who == progressDrawable) || super.verifyDrawable(who);
    }


    /**
     * Mutable and reused: the fields hold the last posted update and are read when it runs.
     */
    class ProgressUpdater implements Runnable {
        int type;
        int value;
        boolean fromUser;


        /**
         * Updates the progress for the main thread.
         *
         * @param type Layer identifier.
         * @param value Progress level.
         * @param fromUser True when change initiated by user action.
         */
        ProgressUpdater(int type, int value, boolean fromUser) {
            this.type = type;
            this.value = value;
            this.fromUser = fromUser;
        }


        @Override
        public void run() {
            synchronized (CustomProgressBar.this) {
                applyProgress(type, value, fromUser);
            }
        }
    }


    /**
     * Saves both progress values; the parcel is read back in the same order as it is written.
     */
    static class SavedState extends BaseSavedState {
        int progress;
        int secondaryProgress;


        /**
         * Parcel wrapper around class, simplifies saving and restoring.
         *
         * @param superState State of the parcel used in the super class.
         */
        SavedState(Parcelable superState) {
            super(superState);
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // Must stay in the same order as the reads in SavedState(Parcel).
            out.writeInt(progress);
            out.writeInt(secondaryProgress);
        }


        /**
         * Uses a private constructor to decipher the parcel contents.
         *
         * @param in Parcel to parse.
         */
        private SavedState(Parcel in) {
            super(in);

            progress = in.readInt();
            secondaryProgress = in.readInt();
        }

    	public static final Parcelable.Creator<SavedState> CREATOR =
    			new Parcelable.Creator<SavedState>() {
    		public SavedState createFromParcel(Parcel in) {
    			return new SavedState(in);
    		}


            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    
    /**
     * Instantiates the progress bar.  Is called by any derived class.
     * 
     * @param context The view context.
     * @param attrs The set of attributes for the view.
     * @param defStyle Style resource for the view.
     */
    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        // Defaults are set first so attribute reads below have fallbacks.
        super(context, attrs, defStyle);
        
        resetDefaults();
        
        final TypedArray a = context.obtainStyledAttributes(attrs, ProgressBarAttrs.attributes, defStyle, 0);
        
        // When inflating the progress bar with a layout we set a flag to
        // suppress postInvalidate() calls when drawable and layout
        // properties are modified.
        inflating = true;
        
        Drawable drawable = a.getDrawable(ProgressBarAttrs.progressDrawable);
        
        if (drawable != null) {
            // Replace bitmaps in the drawable with progress bar shapes
            drawable = convertDrawable((drawable), false);
            
            setProgressDrawable(drawable);
        }
        
        minWidth = a.getDimensionPixelSize(ProgressBarAttrs.minWidth, minWidth);
        maxWidth = a.getDimensionPixelSize(ProgressBarAttrs.maxWidth, maxWidth);
        minHeight = a.getDimensionPixelSize(ProgressBarAttrs.minHeight, minHeight);
        maxHeight = a.getDimensionPixelSize(ProgressBarAttrs.maxHeight, maxHeight);
        // Max is set before the progress values so they are clamped against the configured max,
        // not the default 100.
        setMax(a.getInt(ProgressBarAttrs.max, max));
        setProgress(a.getInt(ProgressBarAttrs.progress, progress));
        setSecondaryProgress(a.getInt(ProgressBarAttrs.secondaryProgress, secondaryProgress));
        
        inflating = false;
        
        // The TypedArray is released only after every attribute has been read.
        a.recycle();

        AppSettings.enableHardwareLayer(this);
    }
}
