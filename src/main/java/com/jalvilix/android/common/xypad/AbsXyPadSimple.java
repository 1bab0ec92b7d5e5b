/*
 * A simpler two-axis touch pad that maps finger positions to X and Y progress and draws one big
 * thumb each for primary and secondary progress, without knobs, drawable swapping, held progress
 * or a fade helper. onTouchEvent routes each event to dragAbsolute, dragFineY or dragCoarseY,
 * which end in updateProgress. The positionPrimaryThumbs and positionSecondaryThumbs overrides and
 * onSizeChanged turn progress fractions into bounds, and onDraw paints them shifted by padding
 * minus half their size. The relative modes depend on touch and progress fields seeded on
 * ACTION_DOWN.
 */
package com.jalvilix.android.common.xypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

class AbsXyPadSimple extends CustomXyPad {

	/**
	 * Static, so it is shared by every instance; disabled thumbs use 255 * 0.5f, truncated to 127.
	 */
	public static int fullAlpha = 0xFF; //255

	/**
	 * Whether touches use relative dragging instead of absolute positioning.
	 */
	public static boolean swapAxes;

	// Thumb Stuff.
	private Drawable backgroundSkin;
	/**
	 * Drawn in onDraw with the secondary below the primary; verifyDrawable accepts both.
	 */
	private Drawable primaryThumb;
	private Drawable secondaryThumb;

	private Drawable overlayMask;

	/**
	 * Half the last laid out thumb, which equals the view size; onDraw shifts both thumbs back by
	 * these values.
	 */
	private int halfWidth;
	private int halfHeight;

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
	 * When false, touches are refused and passed on to other views.
	 */
	boolean touchEnabled = true;

	protected boolean secondaryActive = false;

	public boolean relativeDrag = false;
	public boolean invertedDrag = false;
	public boolean dragX = true;
	public boolean dragY = true;

	/**
	 * Set to 0.5 by both constructors.
	 */
	private float disabledAlpha;

	/**
	 * Constructor that allows specification of custom styles for the thumb
	 * drawable.
	 *
	 * @param context the context in which this XyPad is being run
	 * @param attrs the attributes from the XML file for this XyPad
	 */
	public AbsXyPadSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		disabledAlpha = 0.5f;
	}

	/**
	 * Constructor that allows specification of custom styles for the thumb
	 * drawable.
	 *
	 * @param context the context in which this XyPad is being run
	 * @param attrs the attributes from the XML file for this XyPad
	 * @param defStyle the default style to apply to this XyPad
	 */
	public AbsXyPadSimple(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		disabledAlpha = 0.5f;
	}

	/**
	 * Keeps the parent from intercepting once the finger moves, when a parent reference is held.
	 */
	private void requestNoIntercept() {
		if (viewParent != null) {
			viewParent.requestDisallowInterceptTouchEvent(true);
		}
	}

	// thumbs are twice the view size
	private void layoutBigThumb(int width, int height, Drawable d, float scaleX, float scaleY) {

		int thumbWidth = getWidth() * 2;
		int thumbHeight = getHeight() * 2;

		int hvMax = height - padTop - padBottom;
		int hhMax = width - padLeft - padRight;
		halfHeight = thumbHeight / 2;
		halfWidth = thumbWidth / 2;
		// E.g. a 200 x 300 view with 10 px padding gives hhMax 180 and a thumb 400 wide; scaleX
		// 0.5 gives tx 90, drawn from 10 + 90 - 200 = -100, so the centre sits at 100.
		int ty = (int) ((1 - scaleY) * (hvMax - thumbHeight + 2 * halfHeight));
		int tx = (int) (scaleX * (hhMax - thumbWidth + 2 * halfWidth));
		d.setBounds(tx, ty, tx + thumbWidth, ty + thumbHeight);
	}

	// relative dragging with reduced sensitivity
	private void dragFineY(MotionEvent event) {

		// Works from the movement since the last event and saves the new touch point and progress,
		// so ACTION_DOWN must seed them first.
		float currentThumbY = startProgressY;
		float currentTouchY = event.getY();
		// Negated so that moving up raises progress.
		float dY = -(currentTouchY - touchStartY);
		touchStartY = currentTouchY;

		float newX = 0;
		float newY = 0;

		if (dragY) {
			float ownScrollFactor = getMaxX();
			// With getMaxX at 100 and a height of 300, a 45 px upward drag adds 45 / 15 * 100 /
			// 300 = 1; the result is clamped to 0..getMaxX.
			newY = currentThumbY + dY / 15.0F * ownScrollFactor / getHeight();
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
			// The full view height spans the whole range: 30 px up on a 300 px view with getMaxX
			// 100 adds 10.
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
		// Counted from the bottom edge, so higher touches give more Y progress.
		int touchOnY = height - (int) event.getY();

		if (dragY) {
			float fraction;
			float offset;
			// Outside the padded band the value clamps to 0 or to full getMaxY without baseOffset;
			// inside, the fraction is taken over the padded height.
			if (touchOnY < padBottom) {
				fraction = 0;
				offset = 0;
			} else if (touchOnY <= height - padTop) {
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
			// Starts at 1, so touches past width - padLeft give full getMaxX.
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

		int availXW = getMaxX();
		int availYH = getMaxY();

		Drawable d = primaryThumb;
		// A maximum of 0 or less gives a fraction of 0 and avoids dividing by zero.
		float scaleX = availXW > 0 ? (float) getProgressX() / (float) availXW : 0;
		float scaleY = availYH > 0 ? (float) getProgressY() / (float) availYH : 0;

		if (d != null)
			layoutBigThumb(w, h, d, scaleX, scaleY);
	}

	private void updateSecondaryThumbs(int w, int h) {

		int availXW = getMaxX();
		int availYH = getMaxY();

		Drawable d = secondaryThumb;
		float scaleX = availXW > 0 ? (float) getSecondaryProgressX() / (float) availXW : 0;
		float scaleY = availYH > 0 ? (float) getSecondaryProgressY() / (float) availYH : 0;

		if (d != null)
			layoutBigThumb(w, h, d, scaleX, scaleY);
	}

	/**
	 * x and y are used as 0..1 fractions for layout; fromUser is not read.
	 */
	@Override
	void positionPrimaryThumbs(float x, float y, boolean fromUser) {
		if (primaryThumb != null) {
			layoutBigThumb(getWidth(), getHeight(), primaryThumb, x, y);
			invalidate();
		}
	}

	@Override
	void positionSecondaryThumbs(float x, float y) {
		if (secondaryThumb != null) {
			layoutBigThumb(getWidth(), getHeight(), secondaryThumb, x, y);
			invalidate();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Both thumbs take the same alpha; there is no dimming of the secondary here.
		if (primaryThumb != null) {
			if (primaryThumb.isStateful()) {
				int[] state = getDrawableState();
				primaryThumb.setState(state);
			}
			primaryThumb.setAlpha(isEnabled() ? fullAlpha : (int) (fullAlpha * disabledAlpha));
		}
		if (secondaryThumb != null) {
			if (secondaryThumb.isStateful()) {
				int[] state = getDrawableState();
				secondaryThumb.setState(state);
			}
			secondaryThumb.setAlpha(isEnabled() ? fullAlpha : (int) (fullAlpha * disabledAlpha));
		}
	}

	/**
	 * Hooks called when a touch starts and ends.
	 */
	void onTouchStart() {

	}

	void onTouchEnd() {

	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// Paint order is skin, base content, secondary, primary, then mask on top.
		if (backgroundSkin != null) {
			backgroundSkin.draw(canvas);
		}

		super.onDraw(canvas);

		// The secondary is drawn whenever it is set.
		if (secondaryThumb != null) {
			canvas.save();
			canvas.translate(padLeft - halfWidth, padTop
					- halfHeight);
			secondaryThumb.draw(canvas);
			canvas.restore();
		}

		if (primaryThumb != null) {
			canvas.save();
			canvas.translate(padLeft - halfWidth, padTop
					- halfHeight);
			primaryThumb.draw(canvas);
			canvas.restore();
		}

		if (overlayMask != null) {
			overlayMask.draw(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Skin and mask cover the whole view; the thumbs are laid out again because their size
		// follows the view's.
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

		if (!touchEnabled || !isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);

				onTouchStart();

				// relativeDrag selects fine dragging; swapAxes or invertedDrag selects coarse
				// dragging, otherwise placement is absolute. The relative modes seed their start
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
				requestNoIntercept();
				break;
			case MotionEvent.ACTION_UP:
				// The release point is applied like a move before the touch-end hook runs.
				if (relativeDrag) {
					dragFineY(event);
				} else if (!swapAxes && !invertedDrag) {
					dragAbsolute(event);
				} else {
					dragCoarseY(event);
				}

				onTouchEnd();
				setPressed(false);
				invalidate();
				break;
			// Cancel applies no position, leaving progress where the last move left it.
			case MotionEvent.ACTION_CANCEL:
				onTouchEnd();
				setPressed(false);
				invalidate();
				break;
		}

		return true;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting both thumbs lets their invalidation requests redraw this view.
		return who == primaryThumb || who == secondaryThumb || super.verifyDrawable(who);
	}
}
