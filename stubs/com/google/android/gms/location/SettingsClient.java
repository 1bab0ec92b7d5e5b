package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Play services' SettingsClient (play-services-location, AAR only). The check
 * asks the framework's LocationManager whether the providers that each request needs are on: a
 * high-accuracy request needs GPS, any other one needs location on. When they are not, the task
 * fails with RESOLUTION_REQUIRED and a resolution that opens the system's location settings.
 */
public final class SettingsClient {

    /** Status code that a test has chosen for every check, or null to check the device. */
    private static Integer answer;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /** Makes every later check answer with this status code; null goes back to checking. */
    public static void setAnswer(Integer statusCode) {
        answer = statusCode;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        int status = answer != null ? answer : check(request);
        if (status == CommonStatusCodes.SUCCESS) {
            source.setResult(new LocationSettingsResponse());
        } else if (status == CommonStatusCodes.RESOLUTION_REQUIRED) {
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            source.setException(new ResolvableApiException(status, resolution));
        } else {
            source.setException(new ApiException(status));
        }
        return source.getTask();
    }

    private int check(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.requests) {
            boolean satisfied = locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                : manager.isLocationEnabled();
            if (!satisfied)
                return CommonStatusCodes.RESOLUTION_REQUIRED;
        }
        return CommonStatusCodes.SUCCESS;
    }
}
