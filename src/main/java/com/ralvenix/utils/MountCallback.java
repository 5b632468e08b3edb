/*
 * Logs each OBB mount state change and reports any code at or above ERROR_INTERNAL, except
 * ERROR_ALREADY_MOUNTED, to RemoteLog as a failed mount.
 */
package com.ralvenix.utils;

import android.os.storage.OnObbStateChangeListener;
import android.util.Log;

class MountCallback extends OnObbStateChangeListener {
    @Override
    public void onObbStateChange(String path, int state) {
        final String TAG = "ApkExpansionHelper";
        super.onObbStateChange(path, state);
        Log.i(TAG, "onObbStateChange -> " + path + ", " + state);
        if (state >= OnObbStateChangeListener.ERROR_INTERNAL && state != ERROR_ALREADY_MOUNTED) {
            RemoteLog.logException(TAG, new Exception("Failed to mount: " + state));
        }
    }
}
