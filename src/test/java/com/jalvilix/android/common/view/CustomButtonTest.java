/*
 * Tests, under Robolectric with native graphics, that a CustomButton shows its pressed skin and
 * text colour while set virtually on, and that turning off pressed-state awareness hides a real
 * touch but not the virtual state. button() builds a laid-out 120×60 button with a red pressed /
 * blue default state list and three text colours. corner() draws the button into a bitmap and
 * reads one pixel. Each test flips a state, then compares that pixel and the current text colour.
 */
package com.jalvilix.android.common.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A button shows its "on" skin when set virtually on, and a touch only where it is aware of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomButtonTest {

	/**
	 * ON is the colour of the pressed state in the skin and OFF is the wildcard fallback, so
	 * corner() returns one or the other.
	 */
	private static final int ON = Color.RED, OFF = Color.BLUE;

	private static CustomButton button() {
		CustomButton b = new CustomButton(RuntimeEnvironment.getApplication(), null);
		// The skins are state lists like SkinLoader.createStateDrawable(on, off, false) builds.
		StateListDrawable skin = new StateListDrawable();
		skin.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(ON));
		skin.addState(StateSet.WILD_CARD, new ColorDrawable(OFF));
		b.setBackground(skin);
		// The tests read GREEN while on and WHITE while off; GRAY is never checked here.
		b.setTextColors(Color.GREEN, Color.WHITE, Color.GRAY);
		b.setText("Play");
		// Measuring and laying out give the view a real width and height, which corner() needs to
		// size its bitmap.
		b.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		b.layout(0, 0, 120, 60);
		return b;
	}

	private static int corner(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		// Pixel (2, 2) is where the tests read the background skin's colour.
		return bitmap.getPixel(2, 2);
	}

	@Test
	public void virtualOnDrawsTheOnSkinAndPressedTextColour() {
		CustomButton b = button();
		assertEquals(OFF, corner(b));
		assertEquals(Color.WHITE, b.getCurrentTextColor());

		b.setVirtualOn(true);
		assertEquals(ON, corner(b));
		assertEquals(Color.GREEN, b.getCurrentTextColor());

		b.setVirtualOn(false);
		assertEquals(OFF, corner(b));
	}

	@Test
	public void touchShowsOnlyWhenPressedStateAware() {
		CustomButton b = button();
		b.setPressed(true);
		assertEquals(ON, corner(b));

		// The button is still pressed, yet it must redraw at once with the OFF skin and the white
		// text.
		b.setPressedStateAware(false);
		assertEquals(OFF, corner(b));
		assertEquals(Color.WHITE, b.getCurrentTextColor());

		// Virtual on still shows while the touch is hidden.
		b.setVirtualOn(true);
		assertEquals(ON, corner(b));
	}
}
