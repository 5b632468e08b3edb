/*
 * Sends analytics events and user properties through the application's analytics and Facebook
 * loggers. trackEvent is static and sends each event to both loggers; setUserProperty goes through
 * the lazily created singleton and only sets Firebase properties.
 */
package com.ralvenix.utils;

import android.os.Bundle;
import android.util.Log;

import com.ralvenix.common.running.RunningApp;

/**
 * Sends analytics events and user properties to Firebase Analytics and the Facebook logger.
 */
public class TrackingSystems {

    private static final String TAG = "TrackingSystems";
    private static TrackingSystems instance;

    /**
     * The singleton is created on first use, and the method is synchronized so two threads can't
     * each create one.
     */
    public static synchronized TrackingSystems getInstance() {
        if (instance == null) {
            instance = new TrackingSystems();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        RunningApp.getApplication().getFirebaseAnalytics().setUserProperty(name, value);
    }

    /**
     * The parameters alternate key, value after the event name.
     */
    public static void trackEvent(String name, String... parameters) {
        Bundle bundle = new Bundle();
        // Takes parameters in key, value pairs; a trailing key with no value is ignored and a
        // repeated key keeps its last value, so ("a","1","b") gives {a=1} and ("a","1","a","2")
        // gives {a=2}.
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            bundle.putString(parameters[i], parameters[i + 1]);
        }
        Log.d(TAG, name + " " + bundle);
        RunningApp app = RunningApp.getApplication();
        app.getFirebaseAnalytics().logEvent(name, bundle);
        app.getFacebookLogger().logEvent(name, bundle);
    }
}
