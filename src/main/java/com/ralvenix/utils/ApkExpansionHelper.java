package com.ralvenix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.storage.StorageManager;
import android.util.Log;

import com.ralvenix.common.running.RunningApp;

import java.io.File;

/**
 * Mounts the main APK expansion file that the Play Store delivers beside the app
 * (<obb dir>/main.<version code>.<package>.obb), so sounds missing from the assets are read from
 * it. Without that file nothing is mounted and sounds come from the assets alone.
 */
public class ApkExpansionHelper {
    private static final String TAG = "ApkExpansionHelper";

    /**
     * The Play Store downloads the expansion file with the app; once it is there it is mounted.
     */
    public static void startDownload(Activity activity) {
        mount(activity);
    }

    /**
     * Mounts the file if it arrived while the activity was stopped. A second request for a file
     * already mounted is answered with ERROR_ALREADY_MOUNTED, which MountCallback ignores.
     */
    public static void onStart(Activity activity) {
        mount(activity);
    }

    /**
     * The file stays mounted while the activity is stopped, so sounds still play in the background.
     */
    public static void onStop(Activity activity) {
    }

    public static boolean isObbMounted() {
        Context context = RunningApp.getApplication();
        return getStorageManager(context).isObbMounted(getObbFile(context).getPath());
    }

    /**
     * The folder where the file's contents appear, or null while it is not mounted.
     */
    public static String mountPath() {
        Context context = RunningApp.getApplication();
        return getStorageManager(context).getMountedObbPath(getObbFile(context).getPath());
    }

    private static void mount(Context context) {
        File obbFile = getObbFile(context);
        if (!obbFile.exists()) {
            Log.i(TAG, "No expansion file at " + obbFile);
            return;
        }
        getStorageManager(context).mountObb(obbFile.getPath(), null, new MountCallback());
    }

    private static File getObbFile(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        return new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
    }

    private static StorageManager getStorageManager(Context context) {
        return (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }
}
