// Stand-in for the Cocos2d-x engine's helper (not served): the game's user defaults, kept in
// SharedPreferences, and its alert dialog.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Reads user defaults from the PREFS_NAME file through the activity kept by
 * Cocos2dxActivity.onCreate, which must run first; dialogs post to the UI thread.
 */
public class Cocos2dxHelper {
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static SharedPreferences prefs() {
        return Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void showDialog(final String title, final String message) {
        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
