// Replacement for com.quamevio.RMRConnector, the music partner's connector (outside code, not
// served), written from its callers: its partner service is not here, so it logs the premium
// state it is sent and the activities it follows.
package com.quamevio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class RMRConnector implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "RMRConnector";

    private final String packageName;

    public RMRConnector(Application application) {
        packageName = application.getPackageName();
    }

    /**
     * Tells the partner whether the user holds the app's premium subscription.
     */
    public static void send_saveHasPremium(boolean hasPremium) {
        Log.d(TAG, "send_saveHasPremium " + hasPremium);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, packageName + ": " + activity.getLocalClassName() + " created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
