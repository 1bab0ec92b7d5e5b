/*
 * Callback that receives a MidiDeviceHolder when a value is delivered.
 */
package app.device;

public interface ValueCallback {
	void onValue (MidiDeviceHolder device);
}
