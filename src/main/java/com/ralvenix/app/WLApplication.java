/*
 * Sets up this app's analytics and attribution when the process starts, and supplies the
 * app-specific ids and texts that RunningApp asks for. onCreate initialises the Facebook SDK
 * before the base onCreate, registers activity lifecycle tracking and calls getRmrConnector. It
 * then starts AppsFlyer with a listener that forwards conversion data to UserSourceLogger and logs
 * failures. The getters read string resources, so each value can differ per build.
 */
package com.ralvenix.app;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.UserSourceLogger;
import com.ralvenix.common.running.applifecycle.AppActivityLifecycleCallbacks;
import com.ralvenix.common.running.applifecycle.AppHistoryRepository;
import com.ralvenix.common.running.applifecycle.AppLifecycleWatcher;
import com.ralvenix.weightlossgoogleplay.R;

import java.util.Map;

/**
 * The application of this app: its ids, and the parts RunningApp leaves to it.
 */
public class WLApplication extends RunningApp {

    private static final String TAG = "WLApplication";

    @Override
    public void onCreate() {
        // The Facebook logger is used from the first activity on.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate();
        // Registration happens in the application's onCreate, before any activity starts, so
        // AppLifecycleWatcher sees every activity from the first one on.
        registerActivityLifecycleCallbacks(
                new AppActivityLifecycleCallbacks(new AppLifecycleWatcher(new AppHistoryRepository())));
        getRmrConnector();

        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                new UserSourceLogger().logAppsflyerSource(data);
            }

            @Override
            public void onConversionDataFail(String error) {
                Log.w(TAG, error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.w(TAG, error);
            }
        }, this);
        // init only configures the library with the dev key and the listener, and start is what
        // begins tracking, so start has to follow init.
        AppsFlyerLib.getInstance().start(this);
    }

    @Override
    public String getFacebookAppId() {
        return getString(R.string.facebook_app_id);
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    @Override
    public AppEventsLogger getFacebookLogger() {
        return AppEventsLogger.newLogger(this);
    }

    @Override
    public String getUrlForAppSharingInFacebook() {
        // Both sharing URLs are built the same way, as the app_sharing_url string with the package
        // name appended.
        return getString(R.string.app_sharing_url) + getPackageName();
    }

    @Override
    public String getUrlForAppSharingInTwitter() {
        return getString(R.string.app_sharing_url) + getPackageName();
    }

    @Override
    public String getMessageIdForRateTheAppDialog() {
        return "RATE_THE_APP_MESSAGE";
    }
}
