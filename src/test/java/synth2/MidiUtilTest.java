/*
 * Checks that note names become MIDI numbers with c-1 at 0, so c4 is 60. Sharps and flats move by
 * one, and text that is not a note name, or a note outside 0 to 127, throws
 * IllegalArgumentException.
 */
package synth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Note names as instrument files give them (key=, lokey=, pitch_keycenter=). */
public class MidiUtilTest {

	@Test
	public void namesGiveMidiNumbersWithMiddleCAtC4() {
		assertEquals(60, MidiUtil.noteNameToNumber("c4"));
		assertEquals(61, MidiUtil.noteNameToNumber("C#4"));
		assertEquals(61, MidiUtil.noteNameToNumber("db4"));
		assertEquals(69, MidiUtil.noteNameToNumber("a4"));
		assertEquals(0, MidiUtil.noteNameToNumber("c-1"));
		// g9 is (9 + 1) * 12 + 7 = 127, the top MIDI note.
		assertEquals(127, MidiUtil.noteNameToNumber("g9"));
	}

	@Test
	public void otherTextAndNotesOutOfRangeAreRefused() {
		// g#9 would be 128 and cb-1 would be -1, each one step past the MIDI range.
		for (String bad : new String[]{"h4", "c", "x#", "g#9", "cb-1", "60"}) {
			try {
				MidiUtil.noteNameToNumber(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
