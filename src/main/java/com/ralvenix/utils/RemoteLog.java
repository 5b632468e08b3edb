/*
 * Sends exceptions, messages, custom keys and a user id to Firebase Crashlytics, and also writes
 * exceptions and messages to logcat at warning level.
 */
package com.ralvenix.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class RemoteLog {

    private static final String TAG = "RemoteLog";

    /**
     * Uses the class tag when the caller gives none.
     */
    public static void logException(Throwable e) {
        logException(TAG, e);
    }

    public static void logException(String tag, Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        Log.w(tag, e);
    }

    public static void setString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
        Log.w(TAG, message);
    }

    public static void setUserId(String customerId) {
        FirebaseCrashlytics.getInstance().setUserId(customerId);
    }

    private RemoteLog() {
    }
}
