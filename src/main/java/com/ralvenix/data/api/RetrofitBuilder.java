/*
 * Supplies the shared Retrofit setup that service classes extend: a builder preset with a Gson
 * converter, plus helpers for the device id, build version and package name.
 */
package com.ralvenix.data.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.AppConfiguration;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitBuilder {
    public static final String API_KEY_HEADER = "X-Api-Key:YOUR_API_KEY";

    /**
     * Returns a builder with no base URL, so callers must add baseUrl before build. Gson is
     * lenient and reads dates in the pattern shown, with a numeric zone offset.
     */
    public static Retrofit.Builder prebuild() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .setLenient()
                .create();

        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson));
    }

    protected String getBuildVersion() {
        return AppConfiguration.getBundleVersion();
    }

    protected String getDeviceId() {
        return AppConfiguration.getCurrentDeviceID();
    }

    protected String getAppId() {
        return RunningApp.getApplication().getPackageName();
    }
}
