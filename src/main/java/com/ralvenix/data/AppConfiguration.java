/*
 * Holds the app's persisted settings and device-level values, most of them read from or written to
 * one private SharedPreferences file that is reached through getAppSharedPreferences(). The device
 * id comes from a fake id when one has been generated, and otherwise from a cached Android ID. The
 * advertising id is loaded on a background task when the class is first initialised, so getIdfa()
 * returns null until that task finishes or if it fails. The remaining methods read package info,
 * locale and the Cocos2d-x stored config, and derive the ad tag and the UI language code.
 */
package com.ralvenix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralvenix.common.running.RunningApp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppConfiguration {

    /**
     * The PREF_UNIQUE_ID value names both the preferences file and the key of the stored Android
     * ID, so id() and getAppSharedPreferences() open the same file.
     */
    private static final String TAG = "AppConfiguration";
    private static final String PREFS_FAKE_ID = "PREFS_FAKE_ID";
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String PREF_APP_LINK_URL_FB = "PREF_APP_LINK_URL_FB";
    private static final String PREF_CUSTOM_INTER_URL = "PREF_CUSTOM_INTER_URL";
    private static final String PREF_FB_PREVIEW_IMAGE_URL = "PREF_FB_PREVIEW_IMAGE_URL";
    private static final String PREF_SERVER_ADS_RARAM = "PREF_SERVER_ADS_RARAM";
    private static final String PREF_ADS_TAG = "PREF_ADS_TAG";
    private static final String PREF_EMBEDDED_TAG_SENT = "PREF_EMBEDDED_TAG_SENT";

    /**
     * Resolves in three steps: the static cache, then the stored value, then
     * Settings.Secure.ANDROID_ID, which is written back so that later launches read it from
     * preferences. Synchronised so that concurrent first calls do not both read and store it.
     */
    private static synchronized String id(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }
    private static String uniqueID = null;

    private static String idfa = null;

    /**
     * A stored fake id takes precedence over the real one until the preferences are cleared.
     */
    public static String getCurrentDeviceID() {
        String fakeId = getAppSharedPreferences().getString(PREFS_FAKE_ID, null);
        if (fakeId == null)
            return id(RunningApp.getApplication());

        return fakeId;
    }

    public static void setUpdateFakeId() {
        // For example, a random long of -1 gives "fakeffffffffffffffff"; each call replaces any
        // earlier fake id.
        String newId = "fake" + Long.toHexString(new Random().nextLong());
        getAppSharedPreferences().edit().putString(PREFS_FAKE_ID, newId).apply();
    }

    public static int getVersionCode() {
        try {
            // Not cached, and it returns -1 when the package cannot be found.
            return RunningApp.getApplication().getPackageManager()
                    .getPackageInfo(getBundleId(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private static String buildVersion = null;
    /**
     * Caches the versionCode as a string. On failure it returns "1" without caching, so the next
     * call tries again.
     */
    public static String getBundleVersion() {
        if (buildVersion == null) {
            try {
                PackageInfo info = RunningApp.getApplication().getPackageManager().
                        getPackageInfo(getBundleId(), 0);
                buildVersion = String.valueOf(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "1";
            }
        }
        return buildVersion;
    }

    public static String getBundleId() {
        return RunningApp.getApplication().getPackageName();
    }

    public static String getFacebookAppId() {
        return RunningApp.getApplication().getFacebookAppId();
    }

    public static String getAppLinkUrlFB() {
        return getAppSharedPreferences().getString(PREF_APP_LINK_URL_FB, null);
    }

    public static SharedPreferences getAppSharedPreferences() {
        return RunningApp.getApplication().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
    }

    public static String getPreviewImageUrl() {
        return getAppSharedPreferences().getString(PREF_FB_PREVIEW_IMAGE_URL, null);
    }

    public static void setAppLinkUrlFB(String url) {
        getAppSharedPreferences().edit().putString(PREF_APP_LINK_URL_FB, url).apply();
    }

    public static void setPreviewImageUrl(String url) {
        getAppSharedPreferences().edit().putString(PREF_FB_PREVIEW_IMAGE_URL, url).apply();
    }

    /**
     * Returns null when no URL is stored, or when the stored text is malformed, in which case the
     * parse error is logged.
     */
    public static URL getInternalInterstitial() {
        String urlStr = getAppSharedPreferences().getString(PREF_CUSTOM_INTER_URL, null);
        URL url = null;
        if (urlStr != null) {
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                Log.wtf(TAG, e);
            }
        }
        return url;
    }

    public static void setInternalInterstitial(URL internalInterstitialUrl) {
        // The URL must not be null, because toString() is called on it.
        getAppSharedPreferences().edit().putString(PREF_CUSTOM_INTER_URL,
                internalInterstitialUrl.toString()).apply();
    }

    public static void init() {
    }

    public static String getAppLinkUrl() {
        return RunningApp.getApplication().getUrlForAppSharingInTwitter();
    }

    public static String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(Cocos2dxActivity.getContext());
    }

    public synchronized static void setServerAdsParameter(String serverParam) {
        // Null or empty input is ignored, so the previously stored parameter stays in place.
        if (!TextUtils.isEmpty(serverParam)) {
            getAppSharedPreferences().edit().putString(PREF_SERVER_ADS_RARAM, serverParam).apply();
        }
    }

    public synchronized static String getServerAdParam() {
        return getAppSharedPreferences().getString(PREF_SERVER_ADS_RARAM, null);
    }

    public static String getIdfa() {
        return idfa;
    }

    static {
        // Runs off the main thread, where the ad id lookup belongs; any failure is only logged and
        // leaves idfa null.
        AsyncTask.execute(() -> {
            try {
                idfa = AdvertisingIdClient.getAdvertisingIdInfo(RunningApp.getApplication())
                        .getId();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        });
    }


    public static String getCountryCode() {
        return RunningApp.getApplication().getResources().getConfiguration().locale.getCountry();
    }

    public static void storeAdsTag(String tag) {
        getAppSharedPreferences().edit().putString(PREF_ADS_TAG, tag).apply();
    }

    /**
     * Returns "embedded" only once. For config 0 the first call sets the flag and returns
     * "embedded", and every later call returns "" because of the check above. A config of 3
     * returns the stored tag, or "" if none was stored.
     */
    public static String calculateAdsTag() {
        SharedPreferences prefs = getAppSharedPreferences();
        boolean serverSentEmbedded = prefs.getBoolean(PREF_EMBEDDED_TAG_SENT, false);
        if (serverSentEmbedded) {
            return "";
        }
        int cfg = -1;
        try {
            // A NullPointerException from the helper is treated the same as no config, that is,
            // -1.
            cfg = Cocos2dxHelper.getIntegerForKey("APPLIED_CONFIG", -1);
        } catch (NullPointerException e) {
            // ignore
        }
        if (cfg == -1) {
            return "";
        } else if (cfg == 0) {
            prefs.edit().putBoolean(PREF_EMBEDDED_TAG_SENT, true).apply();
            return "embedded";
        } else {
            return getAppSharedPreferences().getString(PREF_ADS_TAG, "");
        }
    }

    public static String getLanguage() {
        // Maps "ja" to "jp" and "zh" to "ch". Any code outside the list below, such as "nl", falls
        // back to "en".
        String language = Locale.getDefault().getLanguage().toLowerCase();
        switch (language) {
            case "ja": {
                language = "jp";
                break;
            }
            case "zh": {
                language = "ch";
                break;
            }
        }
        List<String> available = Arrays.asList("en", "ru", "ko", "it", "fr", "de", "pt", "es", "ch", "jp");
        if(!available.contains(language))
            language = "en";

        return language;
    }
}
