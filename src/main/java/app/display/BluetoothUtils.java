package app.display;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Bluetooth access functions.
 */
public final class BluetoothUtils
{
  /**
   * Show OS Bluetooth activation dialog window.
   * @param activity current Activity
   */
  public static void requestEnableBluetooth(Activity activity)
  {
    // Request code 2846 identifies this result in the activity's onActivityResult.
    activity.startActivityForResult(IntentUtils.createActionIntent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2846);
  }
  
  /**
   * Access Bluetooth functions
   * @param context current context
   * @return adapter to be used, null if there is no Bluetooth manager
   */
  public static BluetoothAdapter getBluetoothAdapter(Context context)
  {
    BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null) return null;
    return bluetoothManager.getAdapter();
  }
  
  /** Is a Bluetooth adapter available? */
  public static boolean isBluetoothAvailable(Context context)
  {
    // Any failure reports Bluetooth as unavailable, including a null manager, which throws on
    // getAdapter and is caught here.
    try
    {
      if (!DeviceFeatures.hasBluetoothLe(context))
        // unsupported hardware
        return false;
      BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
      return (bluetoothAdapter != null);
    }
    catch (Throwable ex)
    { return false; }
  }
  
  /** Is a Bluetooth adapter enabled? */
  public static boolean isBluetoothEnabled(Context context)
  {
    BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null) return false;
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) return false;
    // A null manager or adapter counts as disabled rather than throwing.
    return bluetoothAdapter.isEnabled();
  }
}
