package app.display;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import app.ui.ConfirmCallback;

/**
 * Request system permissions required by certain features.
 */
@TargetApi(23) // Marshmallow (only for checkSelfPermission and requestPermissions below!)
public class PermissionRequest
{
  Activity activity;
  
  int requestCode; // 1 to 5, see getPermissionName(int)
  String permission; // set according to requestCode
  
  /**
   * Perform action if access permission is granted (immediately if permission is already granted)
   */
  ConfirmCallback grantedCallback;
  
  /**
   * Perform action if access permission is denied
   */
  ConfirmCallback deniedCallback;
  
  
  /**
   * Create property object to be used in a system permission call
   * @param activity Activity
   * @param requestCode permission request code, see {@link #getPermissionName(int)}
   * @param grantedCallback called when system permission is granted
   * @param deniedCallback called when system permission is denied
   */
  public PermissionRequest(Activity activity, int requestCode, ConfirmCallback grantedCallback, ConfirmCallback deniedCallback)
  {
    // initialization
    this.activity = activity;
    this.requestCode = requestCode;
    // The name is resolved once, here, so an unsupported request code throws at construction
    // rather than later in request().
    this.permission = getPermissionName(requestCode);
    // Neither callback is checked for null before it is called, so both must be supplied.
    this.grantedCallback = grantedCallback;
    this.deniedCallback = deniedCallback;
  }
  
  /**
   * Check if permission is granted.
   * @param requestCode permission request code, see {@link #getPermissionName(int)}
   * @param context
   * @return true if feature is permitted
   */
  public static boolean isPermissionGranted(int requestCode, Context context)
  {
    String permission = getPermissionName(requestCode);
    return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
  }
  
  /**
   * Maps codes 1 to 5 to a permission name. Any other code throws a RuntimeException, so every
   * caller, including isPermissionGranted, must pass one of these codes.
   */
  static String getPermissionName(int requestCode)
  {
    switch (requestCode)
    {
      case 1:
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
      case 2:
        return Manifest.permission.RECORD_AUDIO;
      case 3:
        return Manifest.permission.ACCESS_FINE_LOCATION;
      case 4:
        return Manifest.permission.BLUETOOTH_SCAN;
      case 5:
        return Manifest.permission.BLUETOOTH_CONNECT;
      default:
        throw new RuntimeException("ERROR: Unsupported permission request: "+requestCode);
    }
  }
  
  /**
   * Request a system permission for the activity.
   * Handle the feature if permission is already granted.
   * Require onRequestPermissionsResult(...) callback in activity to call
   * {@link #onRequestPermissionsResult(int, String[], int[]) onRequestPermissionsResult(...)} method of this class!
   */
  public void request()
  {
    // if access permission is already granted then handle immediately
    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
      grantedCallback.onConfirm();
    else
      activity.requestPermissions(new String[] { permission }, requestCode);
  }
  
  /**
   * Check result of system permission request.
   * Handle the feature if permission is granted or denied.
   * @param requestCode activity result
   * @param permissions requested permission(s)
   * @param grantResults permission grant result(s)
   */
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // Results for other request codes are ignored, so several PermissionRequest objects can share
    // the activity's single result callback.
    if (requestCode == this.requestCode)
    {
      // A null or empty result array counts as denied. Only the first entry is checked because
      // request() always asks for exactly one permission.
      if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        grantedCallback.onConfirm();
      else
        deniedCallback.onConfirm();
    }
  }
  
  /**
   * True while the permission is not granted, so the app's system settings page is the place to
   * grant it.
   */
  public boolean canOpenSettings()
  {
    return activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
  }
  
  /**
   * Should we show rationale for the given permission request in this activity?
   */
  public boolean shouldShowRationale()
  {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
