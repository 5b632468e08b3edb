/*
 * Checks AppConfiguration's static values under Robolectric: the device and app identity, the ads
 * parameter and tag, the language and country codes, and the internal interstitial URL. The
 * ads-tag test builds the main activity so that RunningApp's application and its preferences
 * exist. It then writes APPLIED_CONFIG into the Cocos2dx preferences to choose which tag
 * calculateAdsTag returns.
 */
package com.ralvenix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    @Test
    public void identityOfTheAppAndTheDevice() {
        String deviceId = AppConfiguration.getCurrentDeviceID();
        // The id stays the same between calls until setUpdateFakeId replaces it with a different
        // one that starts with "fake".
        assertEquals(deviceId, AppConfiguration.getCurrentDeviceID());
        AppConfiguration.setUpdateFakeId();
        String fakeId = AppConfiguration.getCurrentDeviceID();
        assertTrue(fakeId.startsWith("fake"));
        assertNotEquals(deviceId, fakeId);

        assertEquals("com.ralvenix.weightlossgoogleplay", AppConfiguration.getBundleId());
        assertEquals(102044, AppConfiguration.getVersionCode());
        assertEquals("102044", AppConfiguration.getBundleVersion());
    }

    @Test
    public void serverAdsParameterIgnoresEmptyValues() {
        // Empty and null values are ignored, so the last non-empty value, cfg1, is kept.
        AppConfiguration.setServerAdsParameter("cfg1");
        AppConfiguration.setServerAdsParameter("");
        AppConfiguration.setServerAdsParameter(null);
        assertEquals("cfg1", AppConfiguration.getServerAdParam());
    }

    @Test
    public void adsTagFollowsTheAppliedConfig() throws Exception {
        RunningApp.isRunningNow = false;
        Robolectric.buildActivity(WLMainActivity.class).setup();
        // Before any tag is stored, the result is an empty string.
        assertEquals("", AppConfiguration.calculateAdsTag());

        AppConfiguration.storeAdsTag("tag9");
        setAppliedConfig(3);
        assertEquals("tag9", AppConfiguration.calculateAdsTag());

        // With APPLIED_CONFIG 0, the first call gives "embedded" and the next gives an empty
        // string, so the result depends on earlier calls and not only on the stored config.
        setAppliedConfig(0);
        assertEquals("embedded", AppConfiguration.calculateAdsTag());
        assertEquals("", AppConfiguration.calculateAdsTag());
    }

    private static void setAppliedConfig(int config) {
        RunningApp.getApplication().getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("APPLIED_CONFIG", config).commit();
    }

    @Test
    public void languageAndCountry() {
        Locale saved = Locale.getDefault();
        try {
            // Japanese maps to "jp" and Chinese to "ch", not to their ISO codes; Dutch, as a
            // language outside the handled set, falls back to "en", while Portuguese keeps "pt".
            // The default locale is restored in finally because it is shared by the whole JVM.
            Locale.setDefault(Locale.JAPANESE);
            assertEquals("jp", AppConfiguration.getLanguage());
            Locale.setDefault(Locale.CHINESE);
            assertEquals("ch", AppConfiguration.getLanguage());
            Locale.setDefault(new Locale("nl"));
            assertEquals("en", AppConfiguration.getLanguage());
            Locale.setDefault(new Locale("pt"));
            assertEquals("pt", AppConfiguration.getLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("US", AppConfiguration.getCountryCode());
    }

    @Test
    public void internalInterstitialIsStoredAsAUrl() throws Exception {
        // The value is null until set, and it is stored and returned as a URL object.
        assertNull(AppConfiguration.getInternalInterstitial());
        AppConfiguration.setInternalInterstitial(new URL("http://127.0.0.1/banner.html"));
        assertEquals(new URL("http://127.0.0.1/banner.html"), AppConfiguration.getInternalInterstitial());
    }
}
