package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.midi.MidiOutputPort;

import events.PanelListener;
import midi.MidiInputSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bytes from a device's output port reach the listener as messages: running status, messages cut
 * between two buffers, note on with velocity 0, sysex and RPN data entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiPortReceiverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> heard = new ArrayList<>();
	private RandomAccessFile portData;
	private MidiPortReceiver receiver;

	@Before
	public void setUp() throws Exception {
		// The port a device opens for us, here reading from an empty pipe that stays open: every
		// byte comes in through onSend as the port's reader would deliver it.
		File pipe = new File(folder.getRoot(), "port");
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		portData = new RandomAccessFile(pipe, "rw");
		Constructor<MidiOutputPort> open = MidiOutputPort.class.getDeclaredConstructor(FileDescriptor.class, int.class);
		open.setAccessible(true);
		receiver = new MidiPortReceiver(open.newInstance(portData.getFD(), 1), new PanelListener() {
			public void onNoteOn(MidiInputSource s, int port, byte ch, int note, int velocity) { heard.add("on " + port + " " + ch + " " + note + " " + velocity); }
			public void onNoteOff(MidiInputSource s, int port, byte ch, int note, int velocity) { heard.add("off " + ch + " " + note); }
			public void onPolyPressure(MidiInputSource s, int port, byte ch, int note, int pressure) { heard.add("poly"); }
			public void onControlChange(MidiInputSource s, int port, byte ch, int c, int v) { heard.add("cc " + c + " " + v); }
			public void onProgramChange(MidiInputSource s, int port, byte ch, int program) { heard.add("program " + program); }
			public void onChannelPressure(MidiInputSource s, int port, byte ch, int pressure) { heard.add("pressure " + pressure); }
			public void onPitchBend(MidiInputSource s, int port, byte ch, int value) { heard.add("bend " + value); }
			public void onRegisteredParameter(MidiInputSource s, int port, byte ch, int p, int v) { heard.add("rpn " + p + " " + v); }
			public void onNonRegisteredParameter(MidiInputSource s, int port, byte ch, int p, int v) { heard.add("nrpn " + p + " " + v); }
			public void onSystemRealtime(MidiInputSource s, int port, int status) { heard.add("realtime " + status); }
		});
	}

	private void send(int... bytes) {
		byte[] data = new byte[bytes.length + 2];
		for (int i = 0; i < bytes.length; i++)
			data[i + 1] = (byte) bytes[i];
		receiver.onSend(data, 1, bytes.length, 0);
	}

	@Test
	public void runningStatusAndSplitMessages() {
		send(0x93, 60, 100, 62, 90, 60, 0);
		// A pitch bend cut after its first data byte, then a clock and a program change cut after
		// the status byte.
		send(0xE0, 0x00);
		send(0x40, 0xF8, 0xC5);
		send(7);
		assertEquals(Arrays.asList("on 1 3 60 100", "on 1 3 62 90", "off 3 60", "bend 8192",
			"realtime 248", "program 7"), heard);
	}

	@Test
	public void sysexBytesAreSkipped() {
		send(0xF0, 0x7E, 0x90, 0x10, 0xF7, 0x80, 40, 0);
		assertEquals(Arrays.asList("off 0 40"), heard);
	}

	@Test
	public void clockInsideSysexIsForwarded() {
		send(0xF0, 0x7E, 0xF8, 0x10, 0xF7, 0x90, 40, 100);
		assertEquals(Arrays.asList("realtime 248", "on 1 0 40 100"), heard);
	}

	@Test
	public void dataBytesAfterATuneRequestAreSkipped() throws Exception {
		// The port's reader thread delivers the buffer; it must get through it.
		Thread reader = new Thread(() -> {
			send(0x90, 60, 100, 0xF6, 62, 90);
			send(0x91, 64, 100);
		});
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse("the buffer is parsed to its end", reader.isAlive());
		assertEquals(Arrays.asList("on 1 0 60 100", "on 1 1 64 100"), heard);
	}

	@Test
	public void rpnDataEntryCombinesMsbAndLsb() {
		// Pitch bend range (RPN 0/0): MSB 2, then LSB 0 gives 2 << 7. The null RPN ends it.
		send(0xB0, 101, 0, 100, 0, 6, 2, 38, 0, 101, 127, 100, 127, 6, 5);
		assertEquals(Arrays.asList("cc 101 0", "cc 100 0", "cc 6 2", "rpn 0 256", "cc 38 0", "rpn 0 256",
			"cc 101 127", "cc 100 127", "cc 6 5"), heard);
	}
}
