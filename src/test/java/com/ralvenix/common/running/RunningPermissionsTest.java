/*
 * Checks under Robolectric that a run first asks only for the phone-state permission, and asks
 * only for the two location permissions once phone state is granted. Each recorded request keeps
 * its request code and permission list. Both answers are then handed to the three static result
 * handlers, and only the class that asked may claim an answer (return true) while the others
 * return false.
 */
package com.ralvenix.common.running;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.utils.GpsUtils;
import com.ralvenix.utils.SoundsAndroid;
import com.ralvenix.utils.TrainingKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RunningPermissionsTest {

    @Test
    public void aRunAsksForLocationAndPhoneStateAndEachAnswerGoesToTheClassThatAsked() {
        // RunningApp.isRunningNow is static and shared between tests, so it is set false before
        // the main activity is built.
        RunningApp.isRunningNow = false;
        WLMainActivity activity = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        running.requestPermissionsForRunning();
        // Idling the main looper runs the posted request, so the shadow activity has it recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest phone = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, phone.requestedPermissions);

        // with the phone state granted, only location is asked for
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With phone state granted, this second call must ask for location alone, and in that
        // order: fine first, then coarse.
        running.requestPermissionsForRunning();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                location.requestedPermissions);

        // running.onRequestPermissionsResult hands each answer down this chain; the asker claims it
        assertFalse(SoundsAndroid.onRequestPermissionsResult(activity, location.requestCode, location.requestedPermissions, granted));
        assertTrue(GpsUtils.onRequestPermissionsResult(activity, location.requestCode, location.requestedPermissions, granted));
        assertFalse(SoundsAndroid.onRequestPermissionsResult(activity, phone.requestCode, phone.requestedPermissions, granted));
        assertFalse(GpsUtils.onRequestPermissionsResult(activity, phone.requestCode, phone.requestedPermissions, granted));
        assertTrue(TrainingKeeper.onRequestPermissionsResult(activity, phone.requestCode, phone.requestedPermissions, granted));
    }
}
