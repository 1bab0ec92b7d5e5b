/*
 * Checks that switching auto preview on or off sets the panel's sample lock toggle to its selected
 * or its plain background.
 */
package app.ui2;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.jalvilix.android.common.view.CustomToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** A long press on the mixer's sample lock toggle switches auto preview; the toggle shows it. */
@RunWith(RobolectricTestRunner.class)
public class ModeTogglePanelTest {

	@Test
	public void autoPreviewPicksTheSelectedMarkerBackground() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ModeTogglePanel panel = new ModeTogglePanel(23);
		// The toggle is made the activity's content, so it is attached to a window when its
		// background changes.
		panel.sampleLockToggle = new CustomToggleButton(activity, null);
		activity.setContentView(panel.sampleLockToggle);
		// Two distinct drawables, compared by instance below, tell the two states apart.
		Drawable plain = new ColorDrawable(0xff000000);
		Drawable selected = new ColorDrawable(0xffffffff);
		panel.sampleLockBackground = plain;
		panel.sampleLockSelectedBackground = selected;

		panel.updateAutoPreview(true);
		// The main looper is idled because the background change may be posted rather than applied
		// at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(selected, panel.sampleLockToggle.getBackground());

		panel.updateAutoPreview(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(plain, panel.sampleLockToggle.getBackground());
	}
}
