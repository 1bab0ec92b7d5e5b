/*
 * Connects to an Android MidiOutputPort as its receiver and turns the raw byte stream into typed
 * events on a PanelListener, each tagged with this receiver and the port number. onSend parses
 * status and data bytes, handling running status, realtime bytes, sysex, and messages split across
 * onSend calls. For a split message it keeps the status and any first data byte in fields. Control
 * changes also update RPN and NRPN selection state and 14-bit data entry values, kept per
 * parameter in sparse arrays. The constructor connects the port; close() disconnects and closes
 * it.
 */
package app.device;

import android.annotation.TargetApi;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.util.SparseIntArray;

import midi.MidiInputSource;
import midi.MidiParser;
import events.PanelListener;

import java.io.IOException;

@TargetApi(23)
public class MidiPortReceiver extends MidiReceiver implements MidiInputSource {

    MidiOutputPort midiPort;
    /**
     * Cached from the port and passed with every listener call so listeners can tell ports apart.
     */
    int portNumber;
    final MidiParser parser;
    private final PanelListener listener;

    // RPN / NRPN selection and data entry state
    int registerMode;   // 0 = none, 1 = RPN, 2 = NRPN
    /**
     * 127 in both halves is the null selection and the starting value; registerMode stays 0 then,
     * so data entry is ignored.
     */
    int rpnMsb;
    int rpnLsb;
    int nrpnMsb;
    int nrpnLsb;
    /**
     * Keyed by msb << 7 | lsb of the selected parameter, these four arrays hold the last
     * data-entry MSB and LSB per RPN and per NRPN, so either half can arrive alone and combine
     * with the stored other half.
     */
    final SparseIntArray dataMsbs;
    final SparseIntArray dataLsbs;
    final SparseIntArray nrpnDataMsbs;
    final SparseIntArray nrpnDataLsbs;

    /**
     * Set when a buffer ends before a message's data bytes; the next onSend resumes with
     * runningStatus without reading a new status byte.
     */
    boolean expectingData = false;
    /**
     * First data byte already read when the buffer ended before the second; used together with
     * expectingData2.
     */
    int pendingData1;
    byte runningStatus;
    boolean expectingData2 = false;
    /**
     * Kept across onSend calls so a sysex spanning buffers keeps its bytes out of status parsing.
     */
    boolean inSysex = false;

    /**
     * Connects itself to the port as the last step, after all parser state is initialised.
     */
    public MidiPortReceiver(MidiOutputPort port, PanelListener panelListener) {

        midiPort = port;
        listener = panelListener;
        portNumber = port.getPortNumber();
        parser = new MidiParser();
        registerMode = 0;
        rpnMsb = 127;
        rpnLsb = 127;
        nrpnMsb = 127;
        nrpnLsb = 127;
        dataMsbs = new SparseIntArray();
        dataLsbs = new SparseIntArray();
        nrpnDataMsbs = new SparseIntArray();
        nrpnDataLsbs = new SparseIntArray();
        connectPort();
    }

    void connectPort() {
        midiPort.connect(this);
    }

    /**
     * Disconnects before closing; an IOException from close is ignored.
     */
    public void close() {

        midiPort.disconnect(this);
        try {
            midiPort.close();
        }
        catch (IOException ex) {}
    }

    // receives midi message here

    @Override
    public void onSend(byte[] data, int arrayOffset, int messageLength,
                       long timestamp) {
        // The split-message and sysex flags are copied to locals; the fields are cleared as soon
        // as they are consumed, while the locals steer the rest of this call.
        boolean expectingData = this.expectingData;
        boolean expectingData2 = this.expectingData2;
        boolean inSysex = this.inSysex;
        int position = 0;
        // lastStatus and lastStatusByte start at 0 on every call, so plain running status works
        // only within one buffer; across buffers only the split-message state carries on.
        int lastStatus = 0;
        byte lastStatusByte = 0;
        int messageType = 0;

        while (position < messageLength) {
            byte statusByte;
            int status;
            if (expectingData) {
                // resume a message that was split across calls
                statusByte = runningStatus;
                this.expectingData = false;
                status = statusByte & 0xff;
                messageType = statusByte & 0xf0;
                expectingData = false;
            } else {
                int next = position + 1;
                statusByte = data[arrayOffset + position];
                status = statusByte & 0xff;
                // Inside sysex, any byte other than 247 or a realtime byte (248 and up) takes the
                // buffer's last status instead of being parsed as a status.
                if (inSysex && status != 247 && status < 248) {
                    status = lastStatus;
                    statusByte = lastStatusByte;
                    position = next;
                } else if (status < 128) {
                    // running status: this data byte belongs to the previous status
                    if (lastStatus == 0 || MidiMessageLengths.getMessageLength(lastStatus) < 2) {
                        // A data byte with no status seen earlier in this buffer, or after a
                        // status that takes no data, is skipped.
                        position = next;
                        continue;
                    }
                    // The data byte is left unconsumed so it is read below as data1: for 144, 60,
                    // 100, 62, 100, with a note-on length of 3, the 62 starts a second note-on
                    // with data2 100.
                    status = lastStatus;
                    statusByte = lastStatusByte;
                    messageType = statusByte & 0xf0;
                } else {
                    messageType = statusByte & 0xf0;
                    position = next;
                }
            }

            int length = MidiMessageLengths.getMessageLength(status);
            int data1;
            if (length >= 2) {
                // A split such as [176, 7] then [100] ends the first call at the data2 check with
                // pendingData1 7; the second call resumes status 176, takes 7 here, reads 100 and
                // reports control change 7 with value 100.
                if (expectingData2) {
                    data1 = pendingData1;
                    this.expectingData2 = false;
                    expectingData2 = false;
                } else {
                    if (messageLength <= position) {
                        runningStatus = statusByte;
                        this.expectingData = true;
                        return;
                    }

                    data1 = data[arrayOffset + position] & 0xff;
                    position++;
                }
            } else {
                data1 = 0;
            }

            int data2;
            if (length >= 3) {
                if (messageLength <= position) {
                    runningStatus = statusByte;
                    this.expectingData = true;
                    pendingData1 = data1;
                    this.expectingData2 = true;
                    return;
                }

                data2 = data[arrayOffset + position] & 0xff;
                position++;
            } else {
                data2 = 0;
            }

            // messageType follows the status in use, so running-status bytes keep the type of
            // the status they continue.
            switch (messageType) {
                default:
                    break;
                case 240:
                    switch (status) {
                        default:
                            break;
                        // Only these four system bytes reach the listener; other values in the 240
                        // group, such as 254, produce no call.
                        case 248:
                        case 250:
                        case 251:
                        case 252:
                            listener.onSystemRealtime(this, portNumber, status);
                            break;
                        case 247:
                            this.inSysex = false;
                            inSysex = false;
                            break;
                        // A repeated 240 while already in sysex leaves the state unchanged.
                        case 240:
                            if (!inSysex) {
                                this.inSysex = true;
                                inSysex = true;
                            }
                            break;
                    }
                    break;
                case 144:
                    // A note-on with velocity 0 is reported as note-off; the low nibble of the
                    // status is the channel.
                    if (data2 == 0)
                        listener.onNoteOff(this, portNumber, (byte) (statusByte & 15), data1, data2);
                    else
                        listener.onNoteOn(this, portNumber, (byte) (statusByte & 15), data1, data2);

                    break;
                case 208:
                    listener.onChannelPressure(this, portNumber, (byte) (statusByte & 15), data1);
                    break;
                case 192:
                    listener.onProgramChange(this, portNumber, (byte) (statusByte & 15), data1);
                    break;
                case 128:
                    listener.onNoteOff(this, portNumber, (byte) (statusByte & 15), data1, data2);
                    break;
                case 176:
                    // Every control change is reported raw first; controllers 6, 38 and 98 to 101
                    // then also update the RPN and NRPN state.
                    listener.onControlChange(this, portNumber, (byte) (statusByte & 15), data1, data2);

                    switch (data1) {
                        // NRPN LSB
                        case 98:
                            // Either NRPN byte switches to NRPN mode; unlike RPN, there is no
                            // 127/127 deselect here.
                            nrpnLsb = 127 & data2;
                            registerMode = 2;
                            break;
                        // NRPN MSB
                        case 99:
                            nrpnMsb = 127 & data2;
                            registerMode = 2;
                            break;
                        // RPN LSB
                        case 100:
                            rpnLsb = 127 & data2;

                            // Selecting 127 in both RPN halves deselects, so later data entry is
                            // ignored until a new RPN or NRPN is selected.
                            if (rpnMsb == 127 && (127 & data2) == 127) {
                                registerMode = 0;
                                break;
                            } else {
                                registerMode = 1;
                                break;
                            }
                            // RPN MSB
                        case 101:
                            rpnMsb = 127 & data2;
                            if ((127 & data2) == 127 && rpnLsb == 127) {
                                registerMode = 0;
                                break;
                            }
                            registerMode = 1;
                            break;
                            // data entry LSB
                        case 38:
                            if (registerMode == 1) {
                                int combinedKey = 127 & rpnMsb;
                                // Parameter key is msb << 7 | lsb, so RPN 0/1 gives key 1 and 1/0
                                // gives key 128.
                                int dataLsb = (rpnLsb & 127) | (combinedKey << 7);
                                int dataMsb = dataMsbs.get(dataLsb, 0);
                                dataLsbs.put(dataLsb, 127 & data2);
                                // Combines the stored MSB with this LSB: a stored MSB of 64 and an
                                // LSB of 10 give 64 << 7 | 10 = 8202.
                                listener.onRegisteredParameter(this, portNumber, (byte) ((statusByte & 15)), dataLsb, (dataMsb << 7) | (127 & data2));
                            } else if (registerMode == 2) {
                                int combinedKey = 127 & nrpnMsb;
                                int dataKey = (nrpnLsb & 127) | (combinedKey << 7);
                                int dataMsb = nrpnDataMsbs.get(dataKey, 0);
                                nrpnDataLsbs.put(dataKey, 127 & data2);
                                listener.onNonRegisteredParameter(this, portNumber, (byte) ((statusByte & 15)), dataKey, (dataMsb << 7) | (127 & data2));
                            }
                            break;
                            // data entry MSB
                        case 6:
                            if (registerMode == 1) {
                                int combinedKey = 127 & rpnMsb;
                                int dataLsb = (rpnLsb & 127) | (combinedKey << 7);
                                dataMsbs.put(dataLsb, 127 & data2);
                                int dataMsb = dataLsbs.get(dataLsb, 0);
                                // Here the new byte is the MSB and the value read from dataLsbs
                                // fills the low seven bits, so MSB 64 with no LSB stored yet gives
                                // 8192.
                                listener.onRegisteredParameter(this, portNumber, (byte) ((statusByte & 15)), dataLsb, (dataMsb) | (127 & data2) << 7);
                            } else if (registerMode == 2) {
                                int combinedKey = 127 & nrpnMsb;
                                int dataKey = (nrpnLsb & 127) | (combinedKey << 7);
                                nrpnDataMsbs.put(dataKey, 127 & data2);
                                int dataMsb = nrpnDataLsbs.get(dataKey, 0);
                                listener.onNonRegisteredParameter(this, portNumber, (byte) ((statusByte & 15)), dataKey, (dataMsb) | (127 & data2) << 7);
                            }
                            break;
                    }
                    break;

                case 160:
                    listener.onPolyPressure(this, portNumber, (byte) (statusByte & 15), data1, data2);
                    break;
                // pitch bend
                case 224:
                    // 14-bit value from two 7-bit bytes: data1 0 and data2 64 give 8192, the
                    // centre, and 127 with 127 gives 16383.
                    listener.onPitchBend(this, portNumber, (byte) (statusByte & 15), data1 | data2 << 7);
                    break;
            }
            // Remembered for running status and sysex continuation within this buffer.
            // Realtime bytes are not remembered, so they leave both untouched.
            if (status < 248) {
                lastStatusByte = statusByte;
                lastStatus = status;
            }
        }
    }
}
