/*
 * Callback that receives a MidiDeviceHolder whose state is being reported.
 */
package app.device;

public interface StateListener {
	public void onState (MidiDeviceHolder device);
}
