package com.ralvenix.utils;

import android.net.Uri;

/**
 * Fitbit authorization runs in the browser, which returns to the app through a link with the
 * callback scheme; the link goes to the game. Login results are told to the game as well.
 */
public class FitbitHelper {
    public static final String CALLBACK_SCHEME = "wlrfitbit";

    /**
     * Hands a Fitbit callback link to the game; any other link is not taken.
     */
    public static boolean processDeepLink(Uri uri) {
        if (!CALLBACK_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        final String link = uri.toString();
        BackendForNativeCode.execNativeMethod(() -> fitbitAuthorized(link));
        return true;
    }

    public static void notifyFitbitLoggedIn() {
        BackendForNativeCode.execNativeMethod(FitbitHelper::fitbitLoggedIn);
    }

    public static void notifyFitbitFailedLoggedIn() {
        BackendForNativeCode.execNativeMethod(FitbitHelper::fitbitFailedLoggedIn);
    }

    private static native void fitbitAuthorized(String link);

    private static native void fitbitLoggedIn();

    private static native void fitbitFailedLoggedIn();
}
