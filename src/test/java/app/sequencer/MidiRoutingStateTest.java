/*
 * Sets MIDI routing fields on EmulatorCore, saves them into a PatchData, zeroes them, then loads
 * the patch twice with different flags to see which fields come back. keep and restore snapshot
 * all of this static state around each test, so that other tests start from the same values.
 */
package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.fileio.PatchData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving the MIDI routing to a patch and loading it back, as the MIDI settings files do. */
public class MidiRoutingStateTest {

	private PatchData before;

	@Before
	public void keep() {
		before = EmulatorCore.saveState();
	}

	@After
	public void restore() {
		EmulatorCore.loadState(before, true, true, true);
	}

	@Test
	public void loadingASavedPatchRestoresTheRoutingThatTheFlagsAllow() {
		EmulatorCore.pulseChannels[0].note = 5;
		EmulatorCore.waveChannels[3].channel = 9;
		EmulatorCore.mixChannel.tick = 2;
		EmulatorCore.controlA = 17;
		EmulatorCore.controlB = 3;
		EmulatorCore.interpolate = true;
		EmulatorCore.stereo = true;
		EmulatorCore.mixMode = 4;
		PatchData saved = EmulatorCore.saveState();
		// The saved patch holds its own mix channel object, so zeroing the live one below leaves
		// the saved values intact.
		assertNotSame(EmulatorCore.mixChannel, saved.slotG);

		EmulatorCore.pulseChannels[0].note = 0;
		EmulatorCore.waveChannels[3].channel = 0;
		EmulatorCore.mixChannel.tick = 0;
		EmulatorCore.controlA = 0;
		EmulatorCore.controlB = 0;
		EmulatorCore.interpolate = false;
		EmulatorCore.stereo = false;
		EmulatorCore.mixMode = 0;

		// Synth routing and the program change setting stay as they are; the rest comes back.
		EmulatorCore.loadState(saved, false, true, false);
		// The fields still at 0 here, the pulse channel note and controlB, are the ones held back
		// when the first and third flags are false.
		assertEquals(0, EmulatorCore.pulseChannels[0].note);
		assertEquals(0, EmulatorCore.controlB);
		assertEquals(9, EmulatorCore.waveChannels[3].channel);
		assertEquals(2, EmulatorCore.mixChannel.tick);
		assertEquals(17, EmulatorCore.controlA);
		assertTrue(EmulatorCore.interpolate);
		assertTrue(EmulatorCore.stereo);
		assertEquals(4, EmulatorCore.mixMode);

		// With all three flags true, the values held back before come back as well.
		EmulatorCore.loadState(saved, true, true, true);
		assertEquals(5, EmulatorCore.pulseChannels[0].note);
		assertEquals(3, EmulatorCore.controlB);
		// The live pulse channel keeps its own object; the loaded values go into it rather than
		// the saved object replacing it.
		assertFalse(EmulatorCore.pulseChannels[0] == saved.slotsC[0]);
	}
}
