/*
 * A two-axis touch pad view that turns finger positions into X and Y progress. It draws a primary
 * and a secondary thumb, each with a smaller knob, between an optional background skin and overlay
 * mask. onTouchEvent picks absolute, fine relative or coarse relative dragging, and each ends in
 * updateProgress. The positionPrimaryThumbs and positionSecondaryThumbs overrides, plus
 * onSizeChanged, turn progress fractions into drawable bounds, which onDraw paints shifted by the
 * padding. Alt and active drawable pairs are copied into the drawn slots whenever secondaryActive
 * or either pair changes. The relative modes share touch and progress fields that ACTION_DOWN
 * seeds before any move.
 */
package com.jalvilix.android.common.xypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AbsXyPad extends CustomXyPad {

	/**
	 * Opaque alpha, shared by every instance through the static field; a disabled drawable gets
	 * this times disabledAlpha, e.g. 255 * 0.5f truncates to 127.
	 */
	public static int fullAlpha = 0xFF; //255

	/**
	 * Whether visibility changes start and stop the fade helper.
	 */
	public static boolean fadeOnVisibility;

	/**
	 * Whether touches use relative dragging instead of absolute positioning.
	 */
	public static boolean swapAxes;

	// Thumb Stuff.
	private Drawable backgroundSkin;
	/**
	 * Big thumbs currently drawn, laid out at twice the view size; swapThumbDrawables fills them
	 * from the alt or active thumbs.
	 */
	private Drawable primaryThumb;
	private Drawable secondaryThumb;
	/**
	 * Knobs drawn over the big thumbs, sized by thumbSize or by their intrinsic size; only the
	 * primary knob is rotated, by knobRotation.
	 */
	private Drawable primaryKnob;
	private Drawable secondaryKnob;

	/**
	 * Source pairs set by setAltThumbs and setActiveThumbs; swapThumbDrawables copies them into
	 * the four drawn slots.
	 */
	private Drawable primaryThumbAlt;
	private Drawable primaryThumbActive;
	private Drawable secondaryThumbAlt;
	private Drawable secondaryThumbActive;

	private Drawable overlayMask;
	/**
	 * Used as the knob width when positive, with thumbSizeCopy as the knob height; zero or less
	 * falls back to the knob's intrinsic size.
	 */
	private int thumbSize;
	int thumbSizeCopy;

	/**
	 * Half sizes written by the last layoutThumb and layoutBigThumb call and shared by primary and
	 * secondary; onDraw shifts the canvas back by them, so layout must run before drawing.
	 */
	int halfWidth; //for small
	private int halfHeight;
	private int bigHalfWidth; //for big
	private int bigHalfHeight;
	/**
	 * Degrees the primary knob turns in onDraw; setSecondaryActive resets it to 0.
	 */
	int knobRotation;

	/**
	 * Added to the absolute position while the touch lies inside the pad.
	 */
	float baseOffset;

	/**
	 * The last touch X position, used for relative dragging.
	 */
	private float touchStartX;

	/**
	 * The last touch Y position, used for relative dragging.
	 */
	private float touchStartY;

	/**
	 * The current X progress while dragging in relative mode.
	 */
	private float startProgressX;

	/**
	 * The current Y progress while dragging in relative mode.
	 */
	private float startProgressY;

	/**
	 * When false, onTouchEvent returns false and the touch goes on to other views.
	 */
	boolean touchEnabled = true;

	protected boolean secondaryActive = false;

	public boolean relativeDrag = false;
	public boolean invertedDrag = false;
	public boolean holdProgress = false;
	public boolean dragX = true;
	public boolean dragY = true;

	// progress remembered on touch down while holdProgress is set, -1 if none
	int savedProgressX = -1;
	int savedProgressY = -1;

	/**
	 * Share of alpha kept while disabled; the three-argument constructor sets it to 0.5.
	 */
	private float disabledAlpha;

	/**
	 * Redraws the view when run; it reads primaryKnob, so a primary knob must be set first.
	 */
	Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			int left = primaryKnob.getBounds().left;
			invalidate();
		}
	};

	/**
	 * Created only outside edit mode, so it is null in the layout preview; onVisibilityChanged
	 * checks isInEditMode before using it.
	 */
	XyPadAnimator fadeHelper;

	/**
	 * Constructor that allows specification of custom styles for the thumb
	 * drawable.
	 * @param context the context in which this XyPad is being run
	 * @param attrs the attributes from the XML file for this XyPad
	 */
	public AbsXyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			fadeHelper = new XyPadAnimator(this);
		}
	}

	/**
	 * Constructor that allows specification of custom styles for the thumb
	 * drawable.
	 * @param context the context in which this XyPad is being run
	 * @param attrs the attributes from the XML file for this XyPad
	 * @param defStyle the default style to apply to this XyPad
	 */
	public AbsXyPad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		disabledAlpha = 0.5f;
		if (!isInEditMode()) {
			fadeHelper = new XyPadAnimator(this);
		}
	}

	// Picks the alt or active drawables as primary/secondary depending on secondaryActive.
	private void swapThumbDrawables() {
		Drawable newPrimaryThumb;
		Drawable newPrimaryKnob;
		Drawable newSecondaryThumb;
		Drawable newSecondaryKnob;

		// With secondary active, the active pair drives the primary slots and the alt pair goes to
		// the secondary slots; otherwise it is the reverse.
		if (secondaryActive) {
			newPrimaryThumb = primaryThumbActive;
			newPrimaryKnob = secondaryThumbActive;
			newSecondaryThumb = primaryThumbAlt;
			newSecondaryKnob = secondaryThumbAlt;
		} else {
			newPrimaryThumb = primaryThumbAlt;
			newPrimaryKnob = secondaryThumbAlt;
			newSecondaryThumb = primaryThumbActive;
			newSecondaryKnob = secondaryThumbActive;
		}

		// A null thumb leaves the current drawables in place, and an unchanged thumb skips the
		// reset; a knob is only replaced together with its thumb.
		if (newPrimaryThumb != null && newPrimaryThumb != primaryThumb) {
			setPrimaryThumbs(newPrimaryThumb, newPrimaryKnob);
		}

		if (newSecondaryThumb != null && newSecondaryThumb != secondaryThumb) {
			setSecondaryThumbs(newSecondaryThumb, newSecondaryKnob);
		}
	}

	// relative dragging with reduced sensitivity
	private void dragFineY(MotionEvent event) {

		// Adds only the movement since the previous event, then stores the new touch point and
		// progress, so ACTION_DOWN must seed touchStartX/Y and startProgressX/Y first.
		float currentThumbY = startProgressY;
		float currentTouchY = event.getY();
		// Negated so that moving up, toward smaller screen Y, raises progress.
		float dY = -(currentTouchY - touchStartY);
		touchStartY = currentTouchY;

		float newX = 0;
		float newY = 0;

		if (dragY) {
			float ownScrollFactor = getMaxX();
			// One fifteenth of the coarse rate: with getMaxX at 100 and a height of 300, a 45 px
			// upward drag adds 45 / 15 * 100 / 300 = 1.
			newY = currentThumbY + dY / 15.0F * ownScrollFactor / getHeight();
			// Clamped to the range 0 to getMaxX; startProgressY keeps the unrounded float, so
			// sub-unit steps add up across events.
			if (newY > ownScrollFactor) {
				newY = ownScrollFactor;
			} else if (newY < 0) {
				newY = 0;
			}
			startProgressY = newY;
		}

		float currentThumbX = startProgressX;
		float currentTouchX = event.getX();
		float dX = currentTouchX - touchStartX;
		touchStartX = currentTouchX;

		if (dragX) {
			float ownScrollFactor = getMaxX();
			newX = currentThumbX + dX / 15.0F * ownScrollFactor / getWidth();
			if (newX > ownScrollFactor) {
				newX = ownScrollFactor;
			} else if (newX < 0) {
				newX = 0;
			}
			startProgressX = newX;
		}

		// An axis whose drag flag is off is sent as 0, not as its current value.
		updateProgress((int) newX, (int) newY, true);
	}

	// relative dragging, one pad size maps to the full range
	private void dragCoarseY(MotionEvent event) {

		float currentThumbY = startProgressY;
		float currentTouchY = event.getY();
		float dY = -(currentTouchY - touchStartY);
		touchStartY = currentTouchY;

		float newX = 0;
		float newY = 0;

		if (dragY) {
			float ownScrollFactor = getMaxX();
			// The full view height maps to the whole range: with getMaxX at 100 and a height of
			// 300, a 30 px upward drag adds 10.
			newY = currentThumbY + dY * ownScrollFactor / getHeight();
			if (newY > ownScrollFactor) {
				newY = ownScrollFactor;
			} else if (newY < 0) {
				newY = 0;
			}
			startProgressY = newY;
		}

		float currentThumbX = startProgressX;
		float currentTouchX = event.getX();
		float dX = currentTouchX - touchStartX;
		touchStartX = currentTouchX;

		if (dragX) {
			float ownScrollFactor = getMaxX();
			newX = currentThumbX + dX * ownScrollFactor / getWidth();
			if (newX > ownScrollFactor) {
				newX = ownScrollFactor;
			} else if (newX < 0) {
				newX = 0;
			}
			startProgressX = newX;
		}

		updateProgress((int) newX, (int) newY, true);
	}

	private void dragAbsolute(MotionEvent event) {
		float goalX = 0;
		float goalY = 0;

		int height = getHeight();
		int vert = height - padTop - padBottom;
		// Measured from the bottom, so touches near the top give the largest Y progress.
		int touchOnY = height - (int) event.getY();

		if (dragY) {
			float fraction;
			float offset;
			// Below the bottom padding gives 0 and above the top inset gives full getMaxY;
			// baseOffset is added only inside the band.
			if (touchOnY < padBottom) {
				fraction = 0;
				offset = 0;
			} else if (touchOnY <= height - padTop) {
				// E.g. height 300 with 10 px top and bottom padding gives vert 280; a touch at y
				// 150 gives touchOnY 150 and fraction 140 / 280 = 0.5.
				fraction = (float) (touchOnY - padBottom) / vert;
				offset = baseOffset;
			} else {
				fraction = 1;
				offset = 0;
			}
			goalY = offset + fraction * getMaxY();
		}

		int width = getWidth();
		int hori = width - padLeft - padRight;
		int touchOnX = (int) event.getX();

		if (dragX) {
			// fraction starts at 1, so a touch beyond width - padLeft gives full getMaxX; padRight
			// bounds the left side of the band.
			float fraction = 1;
			if (touchOnX < padRight) {
				fraction = 0;
			} else if (touchOnX <= width - padLeft) {
				fraction = (float) (touchOnX - padRight) / hori;
				goalX = baseOffset;
			}
			goalX += fraction * getMaxX();
		}

		updateProgress((int) goalX, (int) goalY, true);
	}

	private void updatePrimaryThumbs(int w, int h) {

		// Turns progress into 0..1 fractions; a maximum of 0 or less gives 0 rather than dividing
		// by zero.
		int availXW = getMaxX();
		int availYH = getMaxY();
		float scaleX;
		if (availXW > 0) {
			scaleX = (float) getProgressX() / (float) availXW;
		} else {
			scaleX = 0;
		}
		float scaleY;
		if (availYH > 0) {
			scaleY = (float) getProgressY() / (float) availYH;
		} else {
			scaleY = 0;
		}

		// The big thumb and the knob share the same fractions, so both are centred on the same
		// point.
		if (primaryThumb != null)
			layoutBigThumb(w, h, primaryThumb, scaleX, scaleY);

		if (primaryKnob != null)
			layoutThumb(w, h, primaryKnob, scaleX, scaleY);

	}

	private void updateSecondaryThumbs(int w, int h) {

		int availXW = getMaxX();
		int availYH = getMaxY();
		float scaleX;
		if (availXW > 0) {
			scaleX = (float) getSecondaryProgressX() / (float) availXW;
		} else {
			scaleX = 0;
		}
		float scaleY;
		if (availYH > 0) {
			scaleY = (float) getSecondaryProgressY() / (float) availYH;
		} else {
			scaleY = 0;
		}

		if (secondaryThumb != null)
			layoutBigThumb(w, h, secondaryThumb, scaleX, scaleY);

		if (secondaryKnob != null)
			layoutThumb(w, h, secondaryKnob, scaleX, scaleY);

	}

	/**
	 * Stops the parent from taking over the gesture once the finger moves, when a parent reference
	 * is held.
	 */
	private void requestNoIntercept() {
		if (viewParent != null) {
			viewParent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void layoutThumb(int width, int height, Drawable d, float scaleX, float scaleY) {

		// Width and height both come from toSize when it is set.
		int thumbWidth = thumbSize > 0 ? thumbSize : d.getIntrinsicWidth();
		int thumbHeight = thumbSize > 0 ? thumbSizeCopy : d.getIntrinsicHeight();

		int hvMax = height - padTop - padBottom;
		int hhMax = width - padLeft - padRight;
		halfHeight = thumbHeight / 2;
		halfWidth = thumbWidth / 2;
		// Bounds are relative to the padded area, and onDraw adds padding minus the half size. For
		// an even height, 2 * halfHeight cancels thumbHeight, so ty is (1 - scaleY) * hvMax: with
		// hvMax 280 and scaleY 0.25, ty is 210 and the knob centre is 210 px below the top inset.
		int ty = (int) ((1 - scaleY) * (hvMax - thumbHeight + 2 * halfHeight));
		int tx = (int) (scaleX * (hhMax - thumbWidth + 2 * halfWidth));
		d.setBounds(tx, ty, tx + thumbWidth, ty + thumbHeight);
	}

	// big thumbs are twice the view size
	private void layoutBigThumb(int width, int height, Drawable d, float scaleX, float scaleY) {

		// Sized from the view's current size, not the width and height passed in, so the bigHalf
		// values equal the view size and the thumb is centred on the progress point like the knob.
		int thumbWidth = getWidth() * 2;
		int thumbHeight = getHeight() * 2;

		int hvMax = height - padTop - padBottom;
		int hhMax = width - padLeft - padRight;
		bigHalfHeight = thumbHeight / 2;
		bigHalfWidth = thumbWidth / 2;
		int ty = (int) ((1 - scaleY) * (hvMax - thumbHeight + 2 * bigHalfHeight));
		int tx = (int) (scaleX * (hhMax - thumbWidth + 2 * bigHalfWidth));
		d.setBounds(tx, ty, tx + thumbWidth, ty + thumbHeight);
	}

	/**
	 * Detaches the old drawables and attaches this view as callback, so animated drawables can
	 * redraw it. Bounds are recomputed only when the knob changed; a new thumb with the same knob
	 * keeps stale bounds until the next position or size update.
	 */
	private void setPrimaryThumbs(Drawable thumb, Drawable knob) {
		if (primaryThumb != null && thumb != primaryThumb) {
			primaryThumb.setCallback(null);
		}
		boolean knobChanged = false;
		if (primaryKnob != null && knob != primaryKnob) {
			primaryKnob.setCallback(null);
			knobChanged = true;
		}
		if (thumb != null) {
			thumb.setCallback(this);
		}
		primaryThumb = thumb;
		if (knob != null) {
			knob.setCallback(this);
		}
		primaryKnob = knob;
		invalidate();
		if (knobChanged) {
			updatePrimaryThumbs(getWidth(), getHeight());
		}
	}

	/**
	 * Same steps as setPrimaryThumbs, for the secondary slots.
	 */
	private void setSecondaryThumbs(Drawable thumb, Drawable knob) {
		if (secondaryThumb != null && thumb != secondaryThumb) {
			secondaryThumb.setCallback(null);
		}
		boolean knobChanged = false;
		if (secondaryKnob != null && knob != secondaryKnob) {
			secondaryKnob.setCallback(null);
			knobChanged = true;
		}
		if (thumb != null) {
			thumb.setCallback(this);
		}
		secondaryThumb = thumb;
		if (knob != null) {
			knob.setCallback(this);
		}
		secondaryKnob = knob;
		invalidate();
		if (knobChanged) {
			updateSecondaryThumbs(getWidth(), getHeight());
		}
	}

	/**
	 * x and y are used as 0..1 fractions, as in updatePrimaryThumbs; fromUser is not read here.
	 */
	@Override
	void positionPrimaryThumbs(float x, float y, boolean fromUser) {
		if (primaryThumb != null) {
			layoutBigThumb(getWidth(), getHeight(), primaryThumb, x, y);
			invalidate();
		}
		if (primaryKnob != null) {
			layoutThumb(getWidth(), getHeight(), primaryKnob, x, y);
			invalidate();
		}
	}

	@Override
	void positionSecondaryThumbs(float x, float y) {
		if (secondaryThumb != null) {
			layoutBigThumb(getWidth(), getHeight(), secondaryThumb, x, y);
			invalidate();
		}
		if (secondaryKnob != null) {
			layoutThumb(getWidth(), getHeight(), secondaryKnob, x, y);
			invalidate();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (primaryThumb != null) {
			if (primaryThumb.isStateful()) {
				int[] state = getDrawableState();
				primaryThumb.setState(state);
			}
			primaryThumb.setAlpha(isEnabled() ? fullAlpha : (int) (fullAlpha * disabledAlpha));
		}
		if (primaryKnob != null) {
			if (primaryKnob.isStateful()) {
				int[] state = getDrawableState();
				primaryKnob.setState(state);
			}
			primaryKnob.setAlpha(isEnabled() ? fullAlpha : (int) (fullAlpha * disabledAlpha));
		}
		if (secondaryThumb != null) {
			// A dimmed secondary uses 0xAA (170) instead of 255; disabled with disabledAlpha 0.5
			// that becomes 85.
			int alpha = secondaryDimmed ? 0xAA : fullAlpha;
			if (secondaryThumb.isStateful()) {
				int[] state = getDrawableState();
				secondaryThumb.setState(state);
			}
			secondaryThumb.setAlpha(isEnabled() ? alpha : (int) (alpha * disabledAlpha));
		}
		if (secondaryKnob != null) {
			int alpha = secondaryDimmed ? 0xAA : fullAlpha;
			if (secondaryKnob.isStateful()) {
				int[] state = getDrawableState();
				secondaryKnob.setState(state);
			}
			secondaryKnob.setAlpha(isEnabled() ? alpha : (int) (alpha * disabledAlpha));
		}
	}

	/**
	 * Bounds are in padded coordinates, before onDraw's translate; these getters throw a
	 * NullPointerException when no thumb is set.
	 */
	protected Rect getThumbPrimBounds() {
		return primaryThumb.getBounds();
	}

	protected Rect getThumbSecBounds() {
		return secondaryThumb.getBounds();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// Paint order sets the stacking: skin, base view content, secondary thumb and knob,
		// primary thumb and knob, then the mask on top.
		if (backgroundSkin != null) {
			backgroundSkin.draw(canvas);
		}

		super.onDraw(canvas);
		// Both secondary drawables are skipped unless isSecondaryVisible reports true.
		boolean isSec = isSecondaryVisible();
		if (isSec && secondaryThumb != null) {
			canvas.save();
			canvas.translate(padLeft - bigHalfWidth, padTop
					- bigHalfHeight);
			secondaryThumb.draw(canvas);
			canvas.restore();
		}

		if (isSec && secondaryKnob != null) {
			canvas.save();
			canvas.translate(padLeft - halfWidth, padTop
					- halfHeight);
			secondaryKnob.draw(canvas);
			canvas.restore();
		}

		if (primaryThumb != null) {
			canvas.save();
			canvas.translate(padLeft - bigHalfWidth, padTop
					- bigHalfHeight);
			primaryThumb.draw(canvas);
			canvas.restore();
		}

		if (primaryKnob != null) {
			canvas.save();
			Rect bounds = primaryKnob.getBounds();
			// The pivot is the bounds corner plus padding, which is the knob's drawn centre once
			// the translate shifts it back by half its size.
			canvas.rotate(knobRotation, bounds.left + padLeft, bounds.top + padTop);
			canvas.translate(padLeft - halfWidth, padTop
					- halfHeight);
			primaryKnob.draw(canvas);
			canvas.restore();
		}

		if (overlayMask != null) {
			overlayMask.draw(canvas);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Skin and mask stretch over the whole view; the thumbs are laid out again from the stored
		// progress, because their bounds depend on the size.
		if (backgroundSkin != null) {
			backgroundSkin.setBounds(0, 0, w, h);
		}

		if (overlayMask != null) {
			overlayMask.setBounds(0, 0, w, h);
		}

		updatePrimaryThumbs(w, h);
		updateSecondaryThumbs(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false while disabled leaves the gesture to other views.
		if (!touchEnabled || !isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);

			// remember the progress so it can be restored on release
			if (holdProgress && savedProgressX == -1 && savedProgressY == -1) {
				// Only the first down of a hold stores the progress from before the touch; -1 in
				// both means nothing is stored, and ACTION_UP restores and clears it, so the pad
				// snaps back on release.
				savedProgressX = getProgressX();
				savedProgressY = getProgressY();
			}

			onTouchStart();

			// relativeDrag wins; otherwise absolute placement is used unless swapAxes or
			// invertedDrag selects coarse relative dragging. The relative modes seed their start
			// values first, so the down event adds no movement.
			if (relativeDrag) {
				touchStartX = event.getX();
				startProgressX = getProgressX();
				touchStartY = event.getY();
				startProgressY = getProgressY();
				dragFineY(event);
			} else if (!swapAxes && !invertedDrag) {
				dragAbsolute(event);
			} else {
				touchStartX = event.getX();
				startProgressX = getProgressX();
				touchStartY = event.getY();
				startProgressY = getProgressY();
				dragCoarseY(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (relativeDrag) {
				dragFineY(event);
			} else if (!swapAxes && !invertedDrag) {
				dragAbsolute(event);
			} else {
				dragCoarseY(event);
			}
			// The parent is held off only once the finger moves.
			requestNoIntercept();
			break;
		case MotionEvent.ACTION_UP:
			// With a saved hold, the release point is ignored and the saved progress is applied
			// instead.
			if (holdProgress && savedProgressX != -1 && savedProgressY != -1) {
				updateProgress(savedProgressX, savedProgressY, true);
			} else if (relativeDrag) {
				dragFineY(event);
			} else if (!swapAxes && !invertedDrag) {
				dragAbsolute(event);
			} else {
				dragCoarseY(event);
			}
			savedProgressX = -1;
			savedProgressY = -1;

			onTouchEnd();
			setPressed(false);
			invalidate();
			break;
		// Cancel applies no final position and leaves savedProgressX/Y as they are.
		case MotionEvent.ACTION_CANCEL:
			onTouchEnd();
			setPressed(false);
			invalidate();
			break;
		}

		return true;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only when the static fadeOnVisibility is set: VISIBLE starts the helper and any other
		// visibility stops it.
		if (fadeOnVisibility && !isInEditMode()) {
			if (visibility == View.VISIBLE) {
				onShown();
			} else {
				onHidden();
			}
		}
	}

	/**
	 * Hooks called when a touch starts and ends.
	 */
	void onTouchStart() {

	}

	void onTouchEnd() {

	}

	/**
	 * setter for background skin
	 * @param drawable is assigned to backgroundSkin
	 */
	public void setBackgroundSkin(Drawable drawable) {
		// Bounds are set only in onSizeChanged, so a skin given after layout has none until the
		// size changes.
		backgroundSkin = drawable;
	}

	/**
	 * setter for overlay mask
	 * @param drawable is assigned to overlayMask
	 */
	public void setOverlayMask(Drawable drawable) {
		// Like the skin, the mask gets its bounds only in onSizeChanged.
		overlayMask = drawable;
	}

	public void setSecondaryActive(boolean isSecondaryActive) {
		// The flag must be set before the swap, because swapThumbDrawables reads it.
		secondaryActive = isSecondaryActive;
		swapThumbDrawables();
		knobRotation = 0;
	}

	public void setAltThumbs(Drawable thumb, Drawable mask, int toSize) {
		// The second drawable becomes the knob slot, and toSize sets both the knob width and
		// height; the swap applies immediately.
		primaryThumbAlt = thumb;
		secondaryThumbAlt = mask;
		thumbSize = toSize;
		thumbSizeCopy = toSize;
		swapThumbDrawables();
	}

	/**
	 * @return true if the drawable is one of the thumbs or knobs
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == primaryThumb || who == primaryKnob || who == secondaryThumb || who == secondaryKnob || super.verifyDrawable(who);
	}

	/**
	 * Same as setAltThumbs, for the pair used as primary while the secondary is active.
	 */
	public void setActiveThumbs(Drawable thumb, Drawable mask, int toSize) {
		primaryThumbActive = thumb;
		secondaryThumbActive = mask;
		thumbSize = toSize;
		thumbSizeCopy = toSize;
		swapThumbDrawables();
	}

	void onShown() {
		// Ticking starts only when a primary knob exists.
		if (primaryKnob != null) {
			fadeHelper.startTicking();
		}
	}

	void onHidden() {
		// Stops regardless of knobs; callers keep this out of edit mode, where fadeHelper is null.
		fadeHelper.stopTicking();
	}
}
