/*
 * Sends MIDI messages to a set of hardware input ports, keyed by port number, on a dedicated
 * sender thread. Each message method builds a status byte and calls enqueue. enqueue copies the
 * bytes into a preallocated event taken from one of three free pools and appends it to the
 * matching queue. SenderThread drains the short queue first, then the medium, then the long, sends
 * each event to its port, and returns the event to the pool it came from. Messages are dropped
 * until the warmup ends and whenever a pool is empty. close must be called to stop both threads
 * and close the ports.
 */
package app.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.midi.MidiInputPort;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.ArrayDeque;
import android.util.SparseArray;
import app.display.HandlerFactory;
import app.midi.ConfigSource;
import timer.RepeatTimer;
import timer.TimerCallback;

import java.io.IOException;

/**
 *  Virtual output device, sends MIDI messages to
 *  MIDI hardware out ports.
 */
@TargetApi(23)  // because of other underlying MIDI classes
public class MidiOutputDevice extends ConfigSource {

    /** debug counter */
    static public int openCount = 0;

    /** receiving ports */
    SparseArray<MidiInputPort> ports;

    /** MIDI events can be enqueued, as an alternative to immediate transmission */
    static class MidiEvent {
        /**
         * A reused buffer whose capacity can exceed length; only the first length bytes are sent.
         */
        byte [] data;
        int length;
        /** port to send msg to */
        int port;
        /**
         * Only pooled events are put back in a free pool after sending.
         */
        boolean returnToPool = false;
        MidiEvent (byte [] ba, boolean fromPool) {
            data = ba;
            length = ba.length;
            returnToPool = fromPool;
        }
    }

    /** Thread that sends the queued messages to the hardware. */
    final class SenderThread extends Thread {
        /**
         * Written by close and by the IOException handler, and read by the loop and by enqueue on
         * other threads; volatile makes those writes visible without locking.
         */
        volatile boolean stopped = false;

        /** Event pools and queues. */
        final ArrayDeque<MidiEvent> shortFreePool = new ArrayDeque<> (64);
        /**
         * Each queue is paired with a free pool of equal capacity. Every queue and every pool is
         * guarded by its own monitor, because enqueue and the sender thread touch them from
         * different threads.
         */
        final ArrayDeque<MidiEvent> shortQueue = new ArrayDeque<> (64);
        final ArrayDeque<MidiEvent> mediumFreePool = new ArrayDeque<> (1700);
        final ArrayDeque<MidiEvent> mediumQueue = new ArrayDeque<> (1700);
        final ArrayDeque<MidiEvent> longFreePool = new ArrayDeque<> (512);
        final ArrayDeque<MidiEvent> longQueue = new ArrayDeque<> (512);

        /**
         * All events are created up front, so sending never allocates. Every buffer has three
         * bytes, the most that enqueue ever writes.
         */
        SenderThread () {
            for (int i = 64; --i >= 0; )
                shortFreePool.add (new MidiEvent (new byte [3], true));
            for (int i = 1700; --i >= 0; )
                mediumFreePool.add (new MidiEvent (new byte [3], true));
            for (int i = 512; --i >= 0; )
                longFreePool.add (new MidiEvent (new byte [3], true));
        }

        @SuppressLint ("NewApi")
        public void run () {
            // The raised audio priority is attempted only when the shared ConfigSource flag is
            // set; a failure is printed and the thread runs at its default priority.
            if (ConfigSource.raisePriority) {
                try {
                    Process.setThreadPriority (Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Exception e) {
                    System.out.println ("Set MMIDI OUT thread priority failed: " + e.getMessage ());
                }
            }
            // Counts running sender loops; it is decremented when the loop ends after stopped is
            // set.
            openCount++;
            // Fields are copied to locals once, so the loop does not reread them on every pass.
            SparseArray<MidiInputPort> ports = MidiOutputDevice.this.ports;
            MidiEvent event;
            ArrayDeque<MidiEvent> freePool;
            ArrayDeque<MidiEvent> shortFreePool = this.shortFreePool;
            ArrayDeque<MidiEvent> shortQueue = this.shortQueue;
            ArrayDeque<MidiEvent> mediumFreePool = this.mediumFreePool;
            ArrayDeque<MidiEvent> mediumQueue = this.mediumQueue;
            ArrayDeque<MidiEvent> longFreePool = this.longFreePool;
            ArrayDeque<MidiEvent> longQueue = this.longQueue;
            try {
                freePool = null;
                // The loop polls without blocking or sleeping, so an event queued by enqueue is
                // picked up on the next pass.
                while (!stopped) {
                    event = null;
                    // Strict priority: a single byte queued after 100 note-ons is still sent
                    // before the remaining note-ons, and the long queue drains only when the other
                    // two are empty.
                    synchronized (shortQueue) {
                        if (shortQueue.size () > 0) {
                            event = shortQueue.removeFirst ();
                            // Records the source pool so the event goes back to the same pool it
                            // was taken from.
                            freePool = shortFreePool;
                        }
                    }
                    if (event == null) {
                        synchronized (mediumQueue) {
                            if (mediumQueue.size () > 0) {
                                event = mediumQueue.removeFirst ();
                                freePool = mediumFreePool;
                            }
                        }
                    }
                    if (event == null) {
                        synchronized (longQueue) {
                            if (longQueue.size () > 0) {
                                event = longQueue.removeFirst ();
                                freePool = longFreePool;
                            }
                        }
                    }
                    if (event != null) {
                        // An event for a port number that was not registered is skipped, but it is
                        // still recycled below.
                        MidiInputPort port = ports.get (event.port);
                        if (port != null) {
                            port.send (event.data, 0, event.length);
                        }
                        if (event.returnToPool) {
                            synchronized (freePool) {
                                freePool.addLast (event);
                            }
                        }
                    }
                }
                openCount--;
            } catch (IOException ioe) {
                // A failed send stops the loop. Later calls to enqueue see stopped and discard
                // their messages.
                stopped = true;
            }
        }
    }

    /**
     * Stays false until the warmup timer fires; enqueue drops every message until then.
     */
    boolean active = false;

    /**
     * Ports are stored under getPortNumber, so callers address them by port number, not by array
     * index. The sender and the handler thread start at once, before the device becomes active.
     */
    public MidiOutputDevice (MidiInputPort [] ports, int warmup) {
        this.ports = new SparseArray<>(ports.length);
        for (int i = 0; i < ports.length; i++) {
            MidiInputPort port = ports [i];
            this.ports.put (port.getPortNumber (), port);
        }
        startSender ();
        if (warmup > 0) {
            // The timer callback sets active; until it fires, messages are dropped.
            new RepeatTimer (warmup, 3, new TimerCallback () {
                @Override
                public void onTimer () {
                    active = true;
                }
            });
        } else {
            System.out.println ("activated immediately");
            active = true;
        }
    }

    /** Handler thread that sends delayed note-offs.
     */
    HandlerThread handlerThread;
    /**
     * Delayed note-off messages carry the note in what, the port in arg1 and the channel in arg2,
     * matching obtainMessage in noteOnForDuration; the note-off is sent with velocity 0.
     */
    Handler handler;
    private void stopHandlerThread () {
        if (handlerThread != null) {
            handlerThread.quit ();
            handlerThread = null;
        }
    }

    private void startHandlerThread (int priority) {
        handlerThread = new HandlerThread ("trgNoteOffHandlerThreadMMidiOut",
            priority);
        handlerThread.start ();
        handler = HandlerFactory.newHandler (handlerThread.getLooper (),
            new Handler.Callback () {
                public boolean handleMessage (Message msg) {
                    noteOff (msg.arg1, msg.arg2, msg.what, 0);
                    return true;
                }
            });
    }

    /** Enqueues a message for the sender thread.
     */
    private void enqueue (int port, int status, int m1, int m2,
            int messageLength,
            int lengthType) {
        // Messages are dropped during warmup and after the sender has stopped, so callers never
        // block on this device.
        if (!active)
            return;
		SenderThread sender = senderThread;
		if (sender.stopped)
    	    return;
        ArrayDeque<MidiEvent> freePool, queue;
        // Type 1 is used for single bytes, type 2 for note on and note off, and any other value
        // for program change, pitch bend and control change.
        switch (lengthType) {
        case 1:
            freePool = sender.shortFreePool;
            queue = sender.shortQueue;
            break;
        case 2:
            freePool = sender.mediumFreePool;
            queue = sender.mediumQueue;
            break;
        default:
            freePool = sender.longFreePool;
            queue = sender.longQueue;
            break;
        }
        MidiEvent event;
        // An empty pool drops the message instead of blocking or allocating, which caps memory at
        // the preallocated events.
        synchronized (freePool) {
            if (freePool.size () == 0) {
                // No free event, the message is dropped.
                return;
            } else {
                event = freePool.removeFirst ();
            }
        }
        // Only the bytes counted by messageLength are written. For example, a two-byte program
        // change leaves a stale third byte in the buffer, which is not sent because length is 2.
        byte [] ba = event.data;
        ba [0] = (byte) status;
        if (messageLength >= 2) {
            ba [1] = (byte) m1;
            if (messageLength >= 3) {
                ba [2] = (byte) m2;
            }
        }
        event.length = messageLength;
        event.port = port;
        synchronized (queue) {
            queue.addLast (event);
        }
    }

    /** noteOn
     */
    @Override
    public void noteOn (int port, int channel, int note, int velocity) {
        // The channel is masked to 0 to 15. For example, channel 2 with note 60 gives the bytes
        // 0x92, 60 and the velocity.
        enqueue (port,
            (0x90 | (channel & 0xf)) & 0xff,
            note, velocity,
            3, 2);
    }

    /** sendByte
     */
    @Override
    public void sendByte (int port, int b) {
        // Sends one raw byte as given, without a status mask, through the short queue.
        enqueue (port, b, 0, 0, 1, 1);
    }

    /** programChange
     */
    @Override
    public void programChange (int port, int channel, int program) {
        enqueue (port,
            (0xc0 | (channel & 0xf)),
            program,
            0,
            2, 3);
    }

    /** noteOnForDuration
     */
    @Override
    public void noteOnForDuration (int port, int channel, int note,
            int velocity, long duration) {
        // handler exists only after startSender. The note-off is posted duration milliseconds
        // after the note-on is queued, not after it is sent.
        noteOn (port, channel, note, velocity);
        handler.sendMessageDelayed (
            handler.obtainMessage (note, port, channel),
            duration);
    }

    /** pitchBend
     */
    @Override
    public void pitchBend (int port, int channel, int value) {
        // The 14-bit value is split into a low and a high 7-bit part. For example, 8192 gives 0x00
        // then 0x40.
        enqueue (port,
            (0xe0 | (channel & 0xf)),
            (value & 0x7f),
            ((value >> 7) & 0x7f),
            3, 3);
    }

    @Override
    public void controlChange (int port, int channel, int c, int v) {
        enqueue (port,
            (0xb0 | (channel & 0xf)),
            c, v,
            3, 3);
    }

    @Override
    public void noteOff (int port, int channel, int note, int velocity) {
        // Note-offs use the same medium queue as note-ons, so a pair sent in order stays in order.
        enqueue (port,
            (0x80 | (channel & 0xf)),
            note, velocity,
            3, 2);
    }

    private SenderThread senderThread;

    /**
     * Creates the sender and the handler thread only once, so a second call does nothing.
     */
    void startSender () {
        if (senderThread != null)
            return;
        senderThread = new SenderThread ();
        senderThread.setPriority (8);
        senderThread.start ();
        startHandlerThread (6);
    }

    /** Close the device.
     */
    public void close () {
        // Waits, checking every 100 ms, until the sender loop has exited, so no send is in flight
        // when the ports are closed below.
        senderThread.stopped = true;
        while (senderThread.isAlive()) {
            try {
                Thread.sleep (100);
            } catch (InterruptedException ie) {
                // No problem.
            }
        }
        stopHandlerThread ();
        MidiInputPort port;
        // An IOException from one port is ignored so that the remaining ports still get closed.
        for (int i = 0; i < ports.size(); i++) {
            port = (MidiInputPort) ports.valueAt (i);
            try {
                port.close ();
            } catch (IOException ioe) {
                // no problem, already closing.
            }
        }
    }

}
