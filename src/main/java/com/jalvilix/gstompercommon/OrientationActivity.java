/*
 * Base activity that sets its orientation on create from two AppSettings flags and finishes itself
 * after it stops.
 */
package com.jalvilix.gstompercommon;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import app.display.AppSettings;
import timer.RepeatTimer;
import timer.TimerCallback;

abstract class OrientationActivity extends Activity {

    @Override
    public void onConfigurationChanged(Configuration overlay) {
        super.onConfigurationChanged(overlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // reverseLandscape picks the portrait pair, and useSensorLandscape picks the sensor
        // variant within that pair. For example, both false gives fixed LANDSCAPE, and both true
        // gives SENSOR_PORTRAIT.
        if (AppSettings.reverseLandscape) {
            setRequestedOrientation(AppSettings.useSensorLandscape ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(AppSettings.useSensorLandscape ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onStop() {
        // The timer is created after the base onStop has run, and its callback finishes this same
        // instance.
        super.onStop();
        // finishes the activity shortly after it has stopped
        new RepeatTimer(500, new TimerCallback() {
            @Override
            public void onTimer() {
                OrientationActivity.this.finish();
            }
        });
    }
}
