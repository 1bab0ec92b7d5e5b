/*
 * Callback that receives the address of a device that was removed.
 */
package app.device;

public interface AddressCallback {
    abstract public void onDeviceRemoved (String address);
}
