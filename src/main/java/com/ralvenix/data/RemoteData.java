package com.ralvenix.data;

import com.google.gson.JsonObject;

/**
 * Gson-mapped remote configuration: the settings the app reads in values, the paywall settings
 * handed on to PaywallConfig, and whether the user already had a trial.
 */
public class RemoteData {

    public static class Values {
        public boolean hasUnboughtApps;

        public int bannerOnStartFreq;
    }

    public Values values = new Values();

    public JsonObject paywall;

    public boolean wasTrial;
}
