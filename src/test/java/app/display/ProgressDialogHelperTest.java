package app.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The progress dialog's rules that the saves and exports rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogHelperTest {

	/**
	 * A save that reports its work while the dialog is indeterminate waits on its queue for the
	 * determinate dialog; when the dialog is closed meanwhile (an export's end closes the screen's
	 * dialog) and none shows, the wait ends instead of holding the queue.
	 */
	@Test
	public void aWaitForTheDeterminateDialogEndsWhenTheDialogIsClosed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogHelper progress = new ProgressDialogHelper(activity, null);
		progress.showIndeterminate();
		Thread save = new Thread(() -> progress.setProgress(10));
		save.start();
		Thread.sleep(200);
		progress.dismissDialog();
		save.join(5000);
		assertFalse(save.isAlive());
	}

	/**
	 * A timer started while the wait dialog shows keeps that progress running: the dialog is
	 * still there after the timer's closing delay.
	 */
	@Test
	public void aTimerStartedOverAShowingDialogKeepsItOpen() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogHelper progress = new ProgressDialogHelper(activity, null);
		progress.showIndeterminate();
		progress.startTimer();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isShowing());
		progress.dismissDialog();
	}
}
