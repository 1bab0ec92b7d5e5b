/*
 * Answers yes/no hardware questions by asking the package manager of the given Context. Each
 * method is a separate query and keeps no state.
 */
package app.display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceFeatures
{
	public static boolean hasLowLatencyAudio(Context c)
	{
		if(c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) return true;
		return false;
	}

	public static boolean hasBluetoothLe(Context c)
	{
		if(c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return true;
		return false;
	}

	public static boolean hasMicrophone(Context c)
	{
		if(c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) return true;
		return false;
	}

	public static boolean hasMidi(Context c)
	{
		// FEATURE_MIDI exists only from API 23 (M), so older releases report false without asking
		// the package manager.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return false;
		if(c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) return true;
		return false;
	}

	public static boolean hasUsbHost(Context c)
	{
		if(c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) return true;
		return false;
	}

}
