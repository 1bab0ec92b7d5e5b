/*
 * Tests that a touch on an XyPad maps to progress from 0 to 100 on each axis, with X counted from
 * the left and Y from the bottom, and that the listener gets each change with fromUser set.
 * touch() builds the events, which go through dispatchTouchEvent after the pad is measured and
 * laid out, so the mapping uses its real size. The second test shows that touches inside the thumb
 * padding clamp to the ends.
 */
package com.jalvilix.android.common.xypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A touch on the pad moves its X/Y progress, counted from the left and the bottom edge. */
@RunWith(RobolectricTestRunner.class)
public class XyPadTest {

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the meta state is 0.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void touchMovesProgressAndTellsTheListener() {
		XyPad pad = new XyPad(RuntimeEnvironment.getApplication(), null);
		pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		pad.layout(0, 0, 200, 200);
		final List<int[]> positions = new ArrayList<>();
		pad.setOnXyPadChangeListener(new XyPad.OnXyPadChangeListener() {
			@Override public void onPositionChanged(XyPad p, int x, int y, boolean fromUser) {
				assertTrue(fromUser);
				positions.add(new int[] { x, y });
			}
			@Override public void onTouchStarted(XyPad p) {}
			@Override public void onTouchEnded(XyPad p) {}
		});

		// On a 200×200 pad, x 150 gives 150/200 = 75, and y 50 from the top lies 150 from the
		// bottom, which also gives 75.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 50));
		assertEquals(75, pad.getProgressX());
		assertEquals(75, pad.getProgressY());

		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 150));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 150));
		assertEquals(25, pad.getProgressX());
		assertEquals(25, pad.getProgressY());
		// The listener fires for the down and the move, but not for the up at the same point. So
		// it records (75,75) then (25,25).
		assertEquals(2, positions.size());
		assertEquals(25, positions.get(1)[0]);
	}

	@Test
	public void thumbPaddingClampsTouchesInsideIt() {
		XyPad pad = new XyPad(RuntimeEnvironment.getApplication(), null);
		pad.measure(View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
		pad.layout(0, 0, 220, 220);
		// The usable area is 220 minus 10 on each side, or 200 pixels, starting at 10.
		pad.setThumbPadding(10);

		// x 5 and y 215 (5 from the bottom) both fall inside the padding, so both axes clamp to 0.
		// In the next step, 215 and 5 clamp to 100.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 215));
		assertEquals(0, pad.getProgressX());
		assertEquals(0, pad.getProgressY());

		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 215, 5));
		assertEquals(100, pad.getProgressX());
		assertEquals(100, pad.getProgressY());
	}
}
