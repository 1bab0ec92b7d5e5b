/*
 * Drives the running app through its own buttons to the step and config pages, then checks each
 * step button by which drawable instance it shows as its background. Each change is followed by
 * idle, so posted view updates run before the check. Teardown goes back to the mixer page and
 * releases the editor's session and the shared one, so no timers outlive a test.
 */
package app.sequencer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstomperproducerdemo.StartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.SecondaryPlaybackSession;
import app.sequencer.RecentBuffer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.ui2.SliderButton;

/** The step page: a tapped step button sets the step and shows it lit; the playing step is marked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class StepButtonsTest {

	private GprdBaseActivity main;

	/** Back on the root page, as the app quits: the editor's timers stop and the session is released. */
	@After
	public void tearDown() throws InterruptedException {
		if (main != null) {
			// The page change is posted rather than applied, so idle has to run before the session
			// is released.
			main.notifyControllerLater(ScreenManager.gprdMixerId);
			idle();
		}
		PatternEditor state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		if (state != null) {
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	private static void idle() throws InterruptedException {
		// Four rounds of 200 ms on the main looper, with a short real sleep between them so that
		// work other threads post reaches the looper.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	private PatternEditor openStepPage() throws Exception {
		return openPage(ScreenManager.screenV);
	}

	/** Starts the app and opens the page of the first drum track by the app's buttons. */
	private PatternEditor openPage(int page) throws Exception {
		main = StartTest.startApp();
		StartTest.open(main, page);
		return (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
	}

	@Test
	public void aTappedStepIsSetAndShowsLitThenTheTapClearsIt() throws Exception {
		PatternEditor state = openStepPage();
		assertNotNull("the step page bound no step buttons", state.blinkers);
		StartTest.click(StartTest.page(main, ViewIds.trackButton3));
		SliderButton button = state.blinkers[5];
		// Button 5 stands for step 5 of the selected track's current pattern, in bank bankIndex3
		// as the page shows it.
		RecentBuffer cell = ((SynthTrack) state.getSelectedTrack().currentPattern).synth.cells[state.bankIndex3][5];
		assertFalse(cell.active);

		StartTest.click(button.toggleButton);
		idle();
		assertTrue("the tap sets the step of the selected track", cell.active);
		assertTrue(state.isModified());
		// assertSame compares instances, so each look must be one drawable held by the button.
		assertSame("the set step shows lit", button.activeOnDrawable, button.toggleButton.getBackground());
		assertSame("the other steps show unlit", state.blinkers[4].activeUpDrawable, state.blinkers[4].toggleButton.getBackground());

		StartTest.click(button.toggleButton);
		idle();
		assertFalse(cell.active);
		assertSame(button.activeUpDrawable, button.toggleButton.getBackground());

		// steps past a shorter pattern's step count show masked
		state.getSelectedTrack().setStepCount(8);
		// Both the refresh and a display tick come before the check. With 8 steps, button 12 lies
		// past the end and shows inactive, while button 7 is the last step and stays plain.
		state.refreshView();
		state.tickDisplays();
		idle();
		assertSame(state.blinkers[12].inactiveUpDrawable, state.blinkers[12].toggleButton.getBackground());
		assertSame(state.blinkers[7].activeUpDrawable, state.blinkers[7].toggleButton.getBackground());
	}

	@Test
	public void whilePlayingTheDisplayTickMarksThePlayingStep() throws Exception {
		PatternEditor state = openStepPage();
		assertNotNull(state.blinkers);
		// Setting the flag and the position directly marks a step without any audio playing.
		state.sessionActive = true;
		state.getSelectedTrack().currentPos = 3;
		state.tickDisplays();
		idle();
		SliderButton playing = state.blinkers[3];
		assertSame(playing.activeTapDrawable, playing.toggleButton.getBackground());

		state.getSelectedTrack().currentPos = 4;
		state.tickDisplays();
		idle();
		assertSame(state.blinkers[4].activeTapDrawable, state.blinkers[4].toggleButton.getBackground());
		assertNotSame("the step it left is no longer marked", playing.activeTapDrawable, playing.toggleButton.getBackground());
		assertEquals(playing.activeUpDrawable, playing.toggleButton.getBackground());
	}

	@Test
	public void aTimeSignatureSetWithTheWizardShowsOnTheConfigPage() throws Exception {
		PatternEditor state = openPage(ScreenManager.screenU);
		StartTest.click(StartTest.page(main, ViewIds.rowButton2));
		// what the wizard's confirm does: 3 steps of a beat, one bank
		Sequencer2 track = state.getSelectedTrack();
		// Tempo 4 with 12 steps in one bank gives 12 / 4 = 3 beats, which the config page shows as
		// its time signature.
		track.setTempo(4, false);
		track.setStepCount(12);
		track.setBankCount(1);
		state.updateMode(true);
		state.tickDisplays();
		idle();
		TextView beats = (TextView) main.findViewById(ViewIds.timeSigValueText);
		assertEquals("3", beats.getText().toString());
	}
}
