package com.jalvilix.android.common.seekbar;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import widget.WheelListener;

/** A drag on the wheel is reported to its listener as press, value change and release. */
@RunWith(RobolectricTestRunner.class)
public class VerticalWheelTest {

	private static MotionEvent touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 20, y, 0);
	}

	@Test
	public void dragIsReportedAsValueChange() {
		VerticalWheel wheel = new VerticalWheel(RuntimeEnvironment.getApplication(), null);
		wheel.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 40, 200);
		wheel.setMax(200);
		wheel.setProgress(100);
		final StringBuilder calls = new StringBuilder();
		wheel.setOnWheelChangeListener(new WheelListener() {
			@Override public void onWheelPressed(VerticalWheel v) { calls.append("pressed "); }
			@Override public void onWheelChanged(VerticalWheel v, int progress, boolean fromUser) {
				calls.append(progress).append(fromUser ? " user " : " code ");
			}
			@Override public void onWheelReleased(VerticalWheel v) { calls.append("released"); }
		});

		// The wheel drags relative to the touch: 30 px up on a 200 px wheel of max 200 adds 30,
		// wherever the finger lands.
		wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
		wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120));
		wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120));

		assertEquals("pressed 130 user released", calls.toString());
		assertEquals(130, wheel.getProgress());
	}

	/** A wheel sized to its content is as wide as its track, though it has no thumb. */
	@Test
	public void aWheelSizedToItsContentTakesTheWidthOfItsTrack() {
		VerticalWheel wheel = new VerticalWheel(RuntimeEnvironment.getApplication(), null);
		ShapeDrawable track = new ShapeDrawable();
		track.setIntrinsicWidth(30);
		track.setIntrinsicHeight(200);
		wheel.setProgressDrawablePrim(track);

		wheel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		assertEquals(30, wheel.getMeasuredWidth());
	}

	/** A new maximum moves the drawn level of a value that stays in range. */
	@Test
	public void aNewMaximumMovesTheLevelOfAnUnchangedValue() {
		VerticalWheel wheel = new VerticalWheel(RuntimeEnvironment.getApplication(), null);
		ClipDrawable bar = new ClipDrawable(new ColorDrawable(Color.WHITE), Gravity.BOTTOM, ClipDrawable.VERTICAL);
		LayerDrawable track = new LayerDrawable(new Drawable[] { new ColorDrawable(Color.BLACK), bar });
		track.setId(1, android.R.id.progress);
		wheel.setProgressDrawablePrim(track);
		wheel.setMax(100);
		wheel.setProgress(50);

		wheel.setMax(200);

		assertEquals(2500, bar.getLevel());
	}
}
