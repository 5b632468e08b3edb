package com.ralvenix.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvenix.common.running.RunningApp;

/**
 * The training's keeper, one per application. Before a run it asks for the phone-state
 * permission; the answer comes back here through the activity.
 */
public class TrainingKeeper {
    private static final int PERMISSIONS_REQUEST_PHONE_STATE = 2913;

    public TrainingKeeper(RunningApp application) {
    }

    public static void requestPhoneStatePermitions(Activity thisActivity) {
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_PHONE_STATE);
        }
    }

    /**
     * Returns true only for this class's own request code, so the caller can route other results
     * elsewhere.
     */
    public static boolean onRequestPermissionsResult(Activity thisActivity, int requestCode, String[] permissions, int[] results) {
        return requestCode == PERMISSIONS_REQUEST_PHONE_STATE;
    }
}
