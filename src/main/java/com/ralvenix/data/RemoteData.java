package com.ralvenix.data;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Gson-mapped remote configuration: the settings the app reads in values, the paywall settings
 * handed on to PaywallConfig, and whether the user already had a trial.
 */
public class RemoteData {

    public static class Values {
        public boolean hasUnboughtApps;

        public int bannerOnStartFreq;

        // MoPub ad unit ids by place name, one map per advert type.
        public Map<String, String> nativeAdUnits;

        public Map<String, String> bannerAdUnits;

        public Map<String, String> interstitialAdUnits;
    }

    public Values values = new Values();

    public JsonObject paywall;

    public boolean wasTrial;
}
