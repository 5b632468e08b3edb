/*
 * Fetches the remote configuration over HTTP, stores the raw JSON in shared preferences and hands
 * the parsed values to registered listeners on the main thread. requestConfig asks at once,
 * scheduleRequest asks after a delay, and pausing a running activity drops a pending scheduled
 * request. Every failure, whether of the connection, the response or the parse, ends in
 * invalidate, which passes on the forced flag the request was made with. getRemoteData serves the
 * last values and reads the stored JSON back when none are in memory yet.
 */
package com.ralvenix.data;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.utils.HttpUtil;
import com.ralvenix.utils.RemoteLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the remote configuration, keeps the last one received, tells listeners on the main
 * thread and hands the paywall settings on to PaywallConfig.
 */
public class RemoteDataManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "RemoteDataManager";

    protected static final String REMOTE_CONFIG_URL = "https://apps.backend.example/auth/remoteconfig.php";

    private static final String PREFERENCES_NAME = "RemoteData";
    private static final String CONFIG_KEY = "config";

    public interface RemoteDataUpdateListener {
        void onRemoteDataUpdateReceived(RemoteData.Values values);

        void onRemoteDataInvalidated(boolean forced);
    }

    /**
     * Listeners stay registered until removeListener. addListener skips one already present, so
     * each is called once per event.
     */
    private final List<RemoteDataUpdateListener> listeners = new ArrayList<>();
    /**
     * Listener calls and the assignment of freshly received values run on the main thread through
     * this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is one Runnable instance, so removeCallbacks can find and cancel the pending scheduled
     * request. Scheduled requests are never forced.
     */
    private final Runnable scheduledRequest = () -> request(false);

    private RemoteData.Values remoteData;

    public void addListener(RemoteDataUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RemoteDataUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The last configuration received, kept across runs; null until one has arrived.
     */
    public RemoteData.Values getRemoteData() {
        if (remoteData == null) {
            String json = getPreferences().getString(CONFIG_KEY, null);
            if (json != null) {
                // Only the values part is kept here; the paywall part went to PaywallConfig when
                // the JSON first arrived.
                remoteData = new Gson().fromJson(json, RemoteData.class).values;
            }
        }
        return remoteData;
    }

    /**
     * Requests the configuration now. If it can't be had, listeners are told the data was
     * invalidated with forced set.
     */
    public void requestConfig() {
        request(true);
    }

    /**
     * Requests the configuration after the delay; a request already scheduled is replaced.
     */
    public void scheduleRequest(long delayMillis) {
        // Removing first makes repeated calls move the request instead of queuing several: calling
        // with 5000 and then 2000 leaves a single request 2000 ms after the second call.
        handler.removeCallbacks(scheduledRequest);
        handler.postDelayed(scheduledRequest, delayMillis);
    }

    private void request(final boolean forced) {
        new HttpUtil.PostRequest(REMOTE_CONFIG_URL) {
            @Override
            public void onResponseSuccess(String response) {
                onConfigReceived(response, forced);
            }

            @Override
            public void onResponseFail() {
                super.onResponseFail();
                invalidate(forced);
            }

            @Override
            public void onConnectionFail() {
                super.onConnectionFail();
                invalidate(forced);
            }
        }.executeAsync();
    }

    void onConfigReceived(final String json, boolean forced) {
        final RemoteData config;
        try {
            // Gson yields null for an empty response and throws JsonParseException for malformed
            // text. Both paths end in invalidate.
            config = new Gson().fromJson(json, RemoteData.class);
        } catch (JsonParseException e) {
            RemoteLog.logException(e);
            invalidate(forced);
            return;
        }
        if (config == null || config.values == null) {
            Log.w(TAG, "No values in the configuration: " + json);
            invalidate(forced);
            return;
        }
        // The JSON is stored only after it parsed with values present, so getRemoteData never
        // reloads a document that failed these checks.
        getPreferences().edit().putString(CONFIG_KEY, json).apply();
        handler.post(() -> {
            // This is assigned in the same main-thread post as the listener calls, so a listener
            // calling getRemoteData sees the new values.
            remoteData = config.values;
            if (config.paywall != null) {
                PaywallConfig.savePaywallConfig(config.paywall.toString(), config.wasTrial);
            }
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback.
            for (RemoteDataUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onRemoteDataUpdateReceived(config.values);
            }
        });
    }

    private void invalidate(final boolean forced) {
        handler.post(() -> {
            for (RemoteDataUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onRemoteDataInvalidated(forced);
            }
        });
    }

    private SharedPreferences getPreferences() {
        return RunningApp.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A scheduled request does not run while the game is in the background.
        if (activity instanceof running) {
            // Only activities of type running cancel the pending request; other activities leave
            // it in place.
            handler.removeCallbacks(scheduledRequest);
        }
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
