/*
 * Runs the chain of checks that must pass before a device scan starts, and reports the outcome to
 * a subclass through onLocationResult. checkAndStart picks a path by API level and Bluetooth
 * state. On API 31 and later, permission 4 is requested, then permission 5, then scanning starts.
 * On API 23 to 30, permission 3 is requested, then the location settings are checked, then
 * scanning starts. The host activity must forward its permission and activity results to
 * onRequestPermissionsResult and onActivityResult, which route them back into the chain. The
 * permissionRequest field holds whichever request is pending so that its result can reach it.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Build;

import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.BluetoothUtils;
import app.display.PermissionRequest;
import com.jalvilix.gstompercommon.DrawableIds;
import app.res.R;
import app.ui.ConfirmCallback;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

/**
 *	Bluetooth LE and location permission helper.
 */
@TargetApi(23)
public abstract class LocationPermissionHelper {
	/**
	 * Used for every permission request, every dialog, the location settings client and the
	 * settings resolution flow, so it must stay valid while a request is in progress.
	 */
	Activity activity;

	/** Permission request. */
	protected PermissionRequest permissionRequest = null;

	/**	Constructor.
	 *	@param activity     an Activity active while the process is running
	 */
	public LocationPermissionHelper (Activity activity) {
		this.activity = activity;
	}

	/**	Check the device's location settings, to make sure
	 *	the location services are running.
	 */
	private void checkLocationSettings () {
		// Builds a high-accuracy location request with a 10000 ms interval and a 5000 ms minimum
		// interval, only to ask whether the current device settings could satisfy it.
		LocationRequest.Builder requestBuilder = new LocationRequest.Builder (
			LocationRequest.PRIORITY_HIGH_ACCURACY, 10000);
		requestBuilder.setMinUpdateIntervalMillis (5000);
		LocationRequest locationRequest = requestBuilder.build ();

		LocationSettingsRequest.Builder settingsBuilder =
			new LocationSettingsRequest.Builder ().addLocationRequest (locationRequest);
		settingsBuilder.setAlwaysShow (true);

		LocationServices.getSettingsClient (activity)
			.checkLocationSettings (settingsBuilder.build ())
			.addOnCompleteListener (task -> {
				try {
					// getResult with an exception class rethrows a failed task as that
					// ApiException, which sends every failure into the catch below.
					LocationSettingsResponse response = task.getResult (ApiException.class);
					// All location settings are satisfied. The client can initialize location
					// requests here.
					onPermissionGranted();
				} catch (ApiException exception) {
					switch (exception.getStatusCode ()) {
						// Only a resolvable failure is acted on; any other status code ends the
						// chain with no report and no dialog.
						case CommonStatusCodes.RESOLUTION_REQUIRED:
							// Location settings are not satisfied. But could be fixed by showing the
							// user a dialog.
							try {
								// Cast to a resolvable exception.
								ResolvableApiException resolvable =
									(ResolvableApiException) exception;
								// Show the dialog by calling startResolutionForResult(),
								// and check the result in onActivityResult ().
								resolvable.startResolutionForResult (activity, 99999873);
							} catch (IntentSender.SendIntentException e) {
								// Ignore the error.
							} catch (ClassCastException e) {
								// Ignore.
							}
							// The resolution result comes back through onActivityResult under this
							// same request code, where RESULT_OK restarts checkAndStart.
							break;
					}
				}
			});

	}

	/**	Stop scanning.
	 */
	public void stop () {
		// Stops the scan without reporting a negative result, unlike finish (true).
		finish (false);
	}

	/**	Request fine location permission.
	 */
	protected void requestFineLocation () {
		// Path for API 23 to 30: a grant continues to the location settings check instead of
		// scanning at once.
		permissionRequest = new PermissionRequest (activity,
			3,
			new ConfirmCallback () {
				public void onConfirm () {
					// The request is cleared before the chain continues, so a permission result
					// that arrives later is not routed to a finished request.
					permissionRequest = null;
					checkLocationSettings ();
				}
			},
			new ConfirmCallback () {
				public void onConfirm () {
					// The dialog is shown before the field is cleared, so it can still ask this
					// request whether a rationale should be shown and offer Retry.
					showRationaleDialog ();
					permissionRequest = null;
				}
			});
		permissionRequest.request ();
	}

	/**	Request coarse location permission.
	 */
	protected void requestCoarseLocation () {
		// Final permission step on API 31 and later: a grant starts scanning directly, with no
		// location settings check.
		permissionRequest = new PermissionRequest (activity,
			5,
			new ConfirmCallback () {
				public void onConfirm () {
					permissionRequest = null;
					onPermissionGranted ();
				}
			},
			new ConfirmCallback () {
				public void onConfirm () {
					showSettingsDialog ();
					permissionRequest = null;
				}
			});
		permissionRequest.request ();
	}

	/**	Request the permission, then ask to enable Bluetooth.
	 */
	protected void requestBackgroundLocation () {
		// Used on API 31 and later when Bluetooth is off: the permission is obtained first,
		// because asking to enable Bluetooth comes only after a grant.
		permissionRequest = new PermissionRequest (activity,
			5,
			new ConfirmCallback () {
				public void onConfirm () {
					permissionRequest = null;
					BluetoothUtils.requestEnableBluetooth (activity);
				}
			},
			new ConfirmCallback () {
				public void onConfirm () {
					showDeniedDialog ();
					permissionRequest = null;
				}
			});
		permissionRequest.request ();
	}

	/**	Request precise location permission.
	 */
	protected void requestPreciseLocation () {
		// First step on API 31 and later: a grant chains into requestCoarseLocation, so two
		// permission prompts are handled in sequence before scanning.
		permissionRequest = new PermissionRequest (activity,
			4,
			new ConfirmCallback () {
				public void onConfirm () {
					permissionRequest = null;
					requestCoarseLocation ();
				}
			},
			new ConfirmCallback () {
				public void onConfirm () {
					showPermanentlyDeniedDialog ();
					permissionRequest = null;
				}
			});
		permissionRequest.request ();
	}

	/**	Check that Bluetooth is enabled and the permissions are granted, then start.
	 */
	public void checkAndStart () {
		// Example: on API 33 with Bluetooth on, the path is requestPreciseLocation, then
		// requestCoarseLocation, then onPermissionGranted. Below API 23, scanning starts with no
		// prompt.
		if (BluetoothUtils.isBluetoothEnabled (activity)) {
			if (Build.VERSION.SDK_INT >= 31)
				requestPreciseLocation ();
			else if (Build.VERSION.SDK_INT >= 23)
				requestFineLocation ();
			else
				onPermissionGranted ();
		} else {
			// With Bluetooth off, nothing is scanned here. The chain resumes only when an activity
			// result with RESULT_OK calls checkAndStart again.
			if (Build.VERSION.SDK_INT >= 31)
				requestBackgroundLocation ();
			else
				BluetoothUtils.requestEnableBluetooth (activity);

		}
	}


	/**	Callback for the result of location permission and availability check.
	 */
	protected abstract void onLocationResult (boolean enabled);

	/** Result of an attempt to enable Bluetooth or to resolve the location settings.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// For both handled request codes, RESULT_OK reruns the whole check from the start, and any
		// other result ends the chain silently.
		if (requestCode == 2846) {
			if (resultCode == Activity.RESULT_OK) {
				checkAndStart ();
				return;
			} else {
				return;
			}
		} else if (requestCode == 99999873) {
			if (resultCode == Activity.RESULT_OK) {
				checkAndStart ();
			}
		}
	}

	/**	Response to requesting permissions.
	 */
	public void onRequestPermissionsResult (
		int requestCode, String[] permissions, int[] grantResults) {
		// Results are forwarded only while a request is pending, because the grant and denial
		// callbacks set the field to null.
		if (permissionRequest != null)
			permissionRequest.onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	/**	Show an alert with permission rationale.
	 */
	void showRationaleDialog () {
		// The four dialog methods share one layout: a title, a message formatted with the language
		// code, and an OK button that does nothing.
		Resources resources = activity.getResources ();
		String title = resources.getString (R.string.rationaleTitle);
		String msg = resources.getString (R.string.rationaleMessage, AppSettings.languageCode);
		AlertDialog.Builder builder = new ExtendedAlertBuilder (activity)
			.setIcon (DrawableIds.appIcon)
			.setTitle (title)
			.setMessage (msg)
			.setPositiveButton (resources.getString (R.string.okButton),
				new DialogInterface.OnClickListener () {
					public void onClick (DialogInterface dialog, int which) {
						// Ignore.
					}
				});
		if (Build.VERSION.SDK_INT >= 23) {
			// A Retry button that restarts checkAndStart is added only while the request is still
			// pending and reports that a rationale should be shown.
			if (permissionRequest != null &&
					permissionRequest.shouldShowRationale ()) {
				builder.setNeutralButton (
					resources.getString (R.string.retryButton),
					new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int which) {
							checkAndStart ();
						}
					}
				);
			}
		}
		builder.create ().show ();
	}

	/**	Show an alert that the permission was denied.
	 */
	void showSettingsDialog () {
		// Shown when permission 5 is denied during requestCoarseLocation.
		Resources resources = activity.getResources ();
		String title = resources.getString (R.string.deniedTitle);
		String msg = resources.getString (R.string.deniedMessage, AppSettings.languageCode);
		AlertDialog.Builder builder = new ExtendedAlertBuilder (activity)
			.setIcon (DrawableIds.appIcon)
			.setTitle (title)
			.setMessage (msg)
			.setPositiveButton (resources.getString (R.string.okButton),
				new DialogInterface.OnClickListener () {
					public void onClick (DialogInterface dialog, int which) {
						// Ignore.
					}
				});
		if (Build.VERSION.SDK_INT >= 23) {
			if (permissionRequest != null &&
					permissionRequest.shouldShowRationale ()) {
				builder.setNeutralButton (
					resources.getString (R.string.retryButton),
					new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int which) {
							checkAndStart ();
						}
					}
				);
			}
		}
		builder.create ().show ();
	}

	/**	Show an alert that the permission was denied.
	 */
	void showDeniedDialog () {
		// Shown when permission 5 is denied during requestBackgroundLocation, before any request
		// to enable Bluetooth.
		Resources resources = activity.getResources ();
		String title = resources.getString (R.string.deniedTitle);
		String msg = resources.getString (R.string.deniedMessage, AppSettings.languageCode);
		AlertDialog.Builder builder = new ExtendedAlertBuilder (activity)
			.setIcon (DrawableIds.appIcon)
			.setTitle (title)
			.setMessage (msg)
			.setPositiveButton (resources.getString (R.string.okButton),
				new DialogInterface.OnClickListener () {
					public void onClick (DialogInterface dialog, int which) {
						// Ignore.
					}
				});
		if (Build.VERSION.SDK_INT >= 23) {
			if (permissionRequest != null &&
					permissionRequest.shouldShowRationale ()) {
				builder.setNeutralButton (
					resources.getString (R.string.retryButton),
					new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int which) {
							checkAndStart ();
						}
					}
				);
			}
		}
		builder.create ().show ();
	}

	/**	Show an alert that the permission was denied permanently.
	 */
	void showPermanentlyDeniedDialog () {
		// Shown when permission 4 is denied during requestPreciseLocation.
		Resources resources = activity.getResources ();
		String title = resources.getString (R.string.permanentTitle);
		String msg = resources.getString (R.string.permanentMessage, AppSettings.languageCode);
		AlertDialog.Builder builder = new ExtendedAlertBuilder (activity)
			.setIcon (DrawableIds.appIcon)
			.setTitle (title)
			.setMessage (msg)
			.setPositiveButton (resources.getString (R.string.okButton),
				new DialogInterface.OnClickListener () {
					public void onClick (DialogInterface dialog, int which) {
						// Ignore.
					}
				});
		if (Build.VERSION.SDK_INT >= 23) {
			if (permissionRequest != null &&
					permissionRequest.shouldShowRationale ()) {
				builder.setNeutralButton (
					resources.getString (R.string.retryButton),
					new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int which) {
							checkAndStart ();
						}
					}
				);
			}
		}
		builder.create ().show ();
	}


	/**	Start scanning for devices and report success.
	 */
	void onPermissionGranted () {
		// Reports true right after asking for the scan, without waiting for it. The callback given
		// to startScan reports false when MidiDeviceManager invokes it, so a subclass can receive
		// true followed by false.
		MidiDeviceManager.startScan (new ConfirmCallback () {
			public void onConfirm () {
				onLocationResult (false);
			}
		});
		onLocationResult (true);
	}

	/**	Stop scanning.
	 *	@param report set true to report a negative result afterwards
	 */
	void finish (boolean report) {
		// The scan is stopped before any report, so onLocationResult (false) never runs while a
		// scan is still active.
		MidiDeviceManager.stopScan ();
		if (report)
			onLocationResult (false);
	}

}
