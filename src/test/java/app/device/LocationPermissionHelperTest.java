/*
 * Checks what LocationPermissionHelper does once fine location is granted, using a Robolectric
 * activity. Each test sets either the GPS provider state or a forced SettingsClient answer, calls
 * requestFineLocation, and then idles the main looper. Idling lets any work the helper posted
 * there run before the assertions read the recorded results and the activity's last intent sender
 * request.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.SettingsClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The fine-location path: once the permission is granted, the location settings check decides
 * between starting the scan and asking the user to turn location on.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionHelperTest {
	private Activity activity;
	private LocationManager locationManager;
	/**
	 * Collects each value passed to onLocationResult, in order; an empty list means the helper
	 * never reported.
	 */
	private final List<Boolean> results = new ArrayList<>();
	private LocationPermissionHelper helper;

	@Before
	public void setUp () {
		activity = Robolectric.buildActivity (Activity.class).setup ().get ();
		// The permission is granted before each test, so every test starts past the permission
		// prompt.
		shadowOf (activity.getApplication ()).grantPermissions (Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = (LocationManager) activity.getSystemService (Context.LOCATION_SERVICE);
		helper = new LocationPermissionHelper (activity) {
			protected void onLocationResult (boolean enabled) {
				results.add (enabled);
			}
		};
	}

	@After
	public void tearDown () {
		// Clears the answer forced on SettingsClient, so a forced answer from one test does not
		// carry into the next.
		SettingsClient.setAnswer (null);
	}

	@Test
	public void locationOnReportsGranted () {
		shadowOf (locationManager).setProviderEnabled (LocationManager.GPS_PROVIDER, true);
		helper.requestFineLocation ();
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals (Arrays.asList (true), results);
	}

	@Test
	public void gpsOffOpensLocationSettingsForResult () {
		shadowOf (locationManager).setProviderEnabled (LocationManager.GPS_PROVIDER, false);
		helper.requestFineLocation ();
		shadowOf (Looper.getMainLooper ()).idle ();
		assertTrue (results.isEmpty ());
		// With GPS off, the helper is expected to raise a resolution request rather than report a
		// result; sending that request must open the system location settings screen.
		ShadowActivity.IntentSenderRequest request = shadowOf (activity).getLastIntentSenderRequest ();
		assertEquals (99999873, request.requestCode);
		request.send ();
		assertEquals (Settings.ACTION_LOCATION_SOURCE_SETTINGS,
			shadowOf (activity.getApplication ()).getNextStartedActivity ().getAction ());
	}

	@Test
	public void otherFailureEndsWithoutResultOrDialog () {
		// With this answer forced, the helper must neither report a result nor start a resolution
		// request.
		SettingsClient.setAnswer (8);
		helper.requestFineLocation ();
		shadowOf (Looper.getMainLooper ()).idle ();
		assertTrue (results.isEmpty ());
		assertNull (shadowOf (activity).getLastIntentSenderRequest ());
	}
}
