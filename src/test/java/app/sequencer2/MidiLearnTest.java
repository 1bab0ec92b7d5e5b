package app.sequencer2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The settings screen learns a route or controller from the next MIDI message that comes in. */
@RunWith(RobolectricTestRunner.class)
public class MidiLearnTest {

	private final List<int[]> learned = new ArrayList<>();
	private final Handler screen = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			learned.add(new int[] { msg.what, msg.arg1, msg.arg2 });
		}
	};

	@Test
	public void theNextNoteOrControllerIsLearnedOnceAndRedrawsLearnNothing() {
		PatternEditor state = new PatternEditor();
		state.setCallbackHandler(screen);
		state.setUiHandler(screen);
		state.markRedraw();
		state.tickDisplays();
		state.tickAnimations();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a redraw is no learned message", 0, learned.size());

		state.onNoteOn(null, 2, (byte) 5, 60, 100);
		state.onControlChange(null, 1, (byte) 3, 7, 90);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, learned.size());
		assertEquals(60, learned.get(0)[0]);
		assertEquals("arg1 is the in cable", 2, learned.get(0)[1]);
		assertEquals("arg2 is the channel", 5, learned.get(0)[2]);

		state.setUiHandler(screen);
		state.onControlChange(null, 1, (byte) 3, 7, 90);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, learned.size());
		assertEquals(7, learned.get(1)[0]);
	}
}
