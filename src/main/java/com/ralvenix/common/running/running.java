/*
 * Main Cocos2d-x activity of the running app. It starts the SDKs and helpers once at creation and
 * forwards lifecycle, activity-result and permission callbacks to map, Facebook, photo, sound and
 * GPS helpers. Deep links and event extras, from real intents or deferred app links, all pass
 * through processIntent. Static methods find the current activity through
 * Cocos2dxActivity.getContext() and usually post UI work to the main looper. Purchase-price
 * helpers turn store SkuDetails into display strings and fall back to fixed USD prices when store
 * data is absent.
 */
package com.ralvenix.common.running;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.SkuDetails;
import com.appsflyer.share.CrossPromotionHelper;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.ralvenix.GRWebView;
import com.ralvenix.OnClearFromRecentService;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.data.CouchbaseDAO;
import com.ralvenix.inapp.PurchaseManager;
import com.ralvenix.inapp.PurchaseManager2;
import com.ralvenix.picker.CmPickerDialogFragment;
import com.ralvenix.picker.InchesPickerDialogFragment;
import com.ralvenix.picker.TimePickerFragment;
import com.ralvenix.picker.WeightPickerDialogFragment;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.AchievementToShareInFb;
import com.ralvenix.utils.ApkExpansionHelper;
import com.ralvenix.utils.Currencies;
import com.ralvenix.utils.FacebookHelper;
import com.ralvenix.utils.FitbitHelper;
import com.ralvenix.utils.HttpUtil;
import com.ralvenix.utils.LocaleManager;
import com.ralvenix.utils.GpsUtils;
import com.ralvenix.utils.MMRHelper;
import com.ralvenix.utils.MapUtil;
import com.ralvenix.utils.OAUthLoginActivity;
import com.ralvenix.utils.PhotoUtils;
import com.ralvenix.utils.PlatformUtils;
import com.ralvenix.utils.RCustomerService;
import com.ralvenix.utils.RemoteLog;
import com.ralvenix.utils.RunkeeperHelper;
import com.ralvenix.utils.SoundsAndroid;
import com.ralvenix.utils.TrackingSystems;
import com.ralvenix.utils.TrainingKeeper;
import com.ralvenix.utils.TwitterHelper;
import com.ralvenix.utils.WorkoutToShareInFb;
import com.mopub.mobileads.MoPubConversionTracker;

import java.util.concurrent.RejectedExecutionException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class running extends Cocos2dxActivity {
    /**
     * GL surface built in onCreateView; it is public so other code can reach the render view.
     */
    public Cocos2dxGLSurfaceView glSurfaceView;
    /**
     * Full-screen web view made in onCreate and kept invisible until other code shows it through
     * getSharedWebView.
     */
    private GRWebView sharedWebView;

    /**
     * These request codes are matched in onActivityResult to route each OAuth login result to its
     * service helper; any other code goes to the generic handler chain.
     */
    public static final int TWITTER_LOGIN_REQUEST_CODE = 1001;
    public static final int MMR_LOGIN_REQUEST_CODE = 1002;
    public static final int FITBIT_LOGIN_REQUEST_CODE = 1003;
    public static final int RUNKEEPER_LOGIN_REQUEST_CODE = 1004;

    /**
     * Intent extra key; its string value is queued as a native event in processIntent.
     */
    public static final String INTENT_EVENT = "rra_intent_event";

    private static final String TAG = "RunningActivity";

    /**
     * Returns the static frame layout owned by Cocos2dxActivity that holds the game view; showMap
     * and hideMap attach or detach the map there.
     */
    protected static ViewGroup getMainViewGroup() {
        return Cocos2dxActivity.mFrameLayout;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // If the static flag is already set, the whole process exits before any setup runs;
        // otherwise the flag is set for the life of the process.
        if (RunningApp.isRunningNow) {
            System.exit(0);
        }

        RunningApp.isRunningNow = true;

        super.onCreate(savedInstanceState);

        // The stored has_premium bool, false when missing, picks "paid" or "free" as the analytics
        // user type.
        TrackingSystems.getInstance().setUserProperty("user_type", Cocos2dxHelper.getBoolForKey("has_premium", false) ? "paid" : "free");
        // Created before the content views exist but added later, so the web view sits above the
        // ads layer, because each addContentView call stacks on top.
        sharedWebView = new GRWebView(this);
        HttpUtil.disableConnectionReuseIfNecessary();
        FacebookHelper.getInstance(this).onCreate(savedInstanceState);
        CouchbaseDAO.initialize(getApplicationContext());
        ApkExpansionHelper.startDownload(this);
        PurchaseManager2.instance().init();

        // A NullPointerException from the conversion tracker is logged remotely and swallowed, so
        // startup goes on.
        try {
            new MoPubConversionTracker(this).reportAppOpen();
        } catch (NullPointerException ex) {
            RemoteLog.logException(ex);
        }

        RemoteLog.setUserId(AppConfiguration.getCurrentDeviceID());

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View adsLayer = inflater.inflate(R.layout.ads_layer, null);
        // The ads layer fills the window over the game surface; views added after it lie on top.
        addContentView(adsLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Receives the same bundle that onSaveInstanceState fills, so map state survives
        // recreation.
        MapUtil.getInstance().onCreate(this, savedInstanceState);

        if (getResources().getBoolean(R.bool.debug)) {
            Toast.makeText(this, "Developer version", Toast.LENGTH_SHORT).show();
        }

        PhotoUtils.prepare(this);

        RemoteLog.setString("Activity State", "created");

        // The launch intent is handled here; later intents arrive through onNewIntent and run the
        // same routine.
        processIntent(getIntent());
        try {
            // A RejectedExecutionException from the Facebook SDK is only logged as a warning, so
            // startup still finishes.
            AppEventsLogger.activateApp(getApplication());
        } catch (RejectedExecutionException ex) {
            Log.w(TAG, ex);
        }

        addContentView(sharedWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sharedWebView.setVisibility(View.INVISIBLE);

        // A deferred app link is turned into an ACTION_VIEW intent and routed through
        // processIntent like a real deep link; its "attr" query value, when present, is first
        // logged as the install source.
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData != null) {
                    final Uri targetUri = appLinkData.getTargetUri();
                    final String utmSource = targetUri.getQueryParameter("attr");
                    if (utmSource != null) {
                        new UserSourceLogger().logFacebookSource(utmSource);
                    }
                    processIntent(new Intent(Intent.ACTION_VIEW, targetUri));
                }
            }
        });
        // startService can throw IllegalStateException when the system does not allow the service
        // to start; the failure is logged and the activity carries on.
        try {
            startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        } catch (IllegalStateException ex) {
            Log.w(TAG, ex);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Uses the GLSurfaceView config chooser order: red 5, green 6, blue 5 bits, no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Remote config is requested on every start, not only at creation.
        RunningApp.getApplication(this).getRemoteDataManager().requestConfig();
        ApkExpansionHelper.onStart(this);
    }

    @Override
    protected void onResume() {
        // An IllegalArgumentException from the superclass resume is swallowed so TTS, purchase and
        // map resume steps still run.
        try {
            super.onResume();
        } catch (IllegalArgumentException ignored) {
        }
        // TTS support is queried again only when the sound manager says it must be restored.
        if (RunningApp.getApplication(this).getSoundManager().needToRestoreTTS()) {
            RunningApp.getApplication(this).getSoundManager().requestTtsIsSupported(this);
        }

        // Purchases are re-checked on every resume with a null argument.
        RunningApp.getApplication().getPurchaseManager().verifyPurchases(null);

        MapUtil.getInstance().onResume();
        RemoteLog.setString("Activity State", "resumed");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context that LocaleManager
        // returns.
        super.attachBaseContext(LocaleManager.onAttach(newBase));
    }

    /**
     * Handles two independent parts of an intent: an event extra, then a data URI. The routine
     * returns early when the intent or its data is null.
     */
    protected void processIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(INTENT_EVENT)) {
            String event = intent.getStringExtra(INTENT_EVENT);
            PlatformUtils.addNativeEvent(event);
            // The event is queued right away and the queue is fired 100 ms later on the looper of
            // the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlatformUtils.fireNativeEvents();
                }
            }, 100);
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        final String schemePrefix = "rr";
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) && data.getScheme().startsWith(schemePrefix)) {
            if (data.getHost().equals("inapppurchase")) {
                String inAppId = data.getQueryParameter("purchaseid");
                String banIds = data.getQueryParameter("banId");
                // Either query value is null when its parameter is absent.
                PurchaseManager.callPurchaseComeFromLinking(inAppId, banIds);
            } else if (data.getHost().equals("sendEvent")) {
                String eventName = data.getQueryParameter("name");
                if (eventName != null) {
                    PlatformUtils.callPostNotification(eventName);
                }
            } else if (data.getHost().equals("click")) {
                // Cross-promotion click: the "appId" and "c" query values go to the store-opening
                // helper.
                CrossPromotionHelper.logAndOpenStore(this, data.getQueryParameter("appId"), data.getQueryParameter("c"));
            } else if (data.getHost().equals("paywallon")) {
                // "paywallon" turns the tutorial config on and stores the raw "to_server" value,
                // which may be null.
                PlatformUtils.saveTutorialConfig(true);
                AppConfiguration.setServerAdsParameter(data.getQueryParameter("to_server"));
            }
        } else if (FitbitHelper.processDeepLink(data)) {

        }
    }

    @Override
    protected void onPause() {
        // State string is set before the superclass pause so remote logs show "paused" while
        // teardown runs.
        RemoteLog.setString("Activity State", "paused");
        // Tells the Android backup service that app data changed so it can schedule a backup; this
        // is repeated in onStop.
        new BackupManager(Cocos2dxActivity.getContext()).dataChanged();
        MapUtil.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        RemoteLog.setString("Activity State", "stopped");
        new BackupManager(Cocos2dxActivity.getContext()).dataChanged();

        // Expansion download helper is stopped before the superclass stop, mirroring onStart.
        ApkExpansionHelper.onStop(this);
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MapUtil.getInstance().onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // Helpers are released before super.onDestroy, while the activity is still valid.
        RemoteLog.setString("Activity State", "destroyed");
        MapUtil.getInstance().onDestroy();
        FacebookHelper.getInstance(this).onDestroy();
        super.onDestroy();
    }

    /**
     * For the four login request codes, the login screen's success code means success; any other
     * code is a failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass receives every result first; the branches below add app-specific routing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TWITTER_LOGIN_REQUEST_CODE) {
            if (resultCode == OAUthLoginActivity.OAUTH_LOGIN_RESULT_CODE_SUCCESS) {
                TwitterHelper.notifyTwitterLoggedIn();
            } else {
                TwitterHelper.notifyTwitterFailedLoggedIn();
            }
        } else if (requestCode == MMR_LOGIN_REQUEST_CODE) {
            if (resultCode == OAUthLoginActivity.OAUTH_LOGIN_RESULT_CODE_SUCCESS) {
                MMRHelper.notifyMMRLoggedIn();
            } else {
                MMRHelper.notifyMMRFailedLoggedIn();
            }
        } else if (requestCode == FITBIT_LOGIN_REQUEST_CODE) {
            if (resultCode == OAUthLoginActivity.OAUTH_LOGIN_RESULT_CODE_SUCCESS) {
                FitbitHelper.notifyFitbitLoggedIn();
            } else {
                FitbitHelper.notifyFitbitFailedLoggedIn();
            }
        } else if (requestCode == RUNKEEPER_LOGIN_REQUEST_CODE) {
            if (resultCode == OAUthLoginActivity.OAUTH_LOGIN_RESULT_CODE_SUCCESS) {
                RunkeeperHelper.notifyRKLoggedIn();
            } else {
                RunkeeperHelper.notifyRKFailedLoggedIn();
            }
        } else {
            // Codes outside the four logins go through a chain: the sound manager, then photo
            // utilities; the first that returns true consumes the result, and Facebook gets
            // whatever is left. Browser auth from requestFitbitAuth uses code 0 and lands here.
            if (RunningApp.getApplication(this).getSoundManager().onActivityResult(requestCode, resultCode, this)) {
                return;
            }
            if (PhotoUtils.onActivityResult(this, requestCode, resultCode, data)) {
                return;
            }

            FacebookHelper.getInstance(this).onActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Each helper returns true when it owns the request code; checking stops at the first
        // owner, and a code no helper claims is ignored here.
        if (SoundsAndroid.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            return;
        }
        if (GpsUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            return;
        }
        if (TrainingKeeper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map state is stored in the same bundle that onCreate later hands to MapUtil.onCreate.
        MapUtil.getInstance().onSaveInstanceState(outState);
    }

    /**
     * USD fallback prices used when the store returns no details for a product or formatting
     * yields an empty string.
     */
    private static final float DEFAULT_MONTH_PRICE = 12.99f;
    private static final float DEFAULT_YEAR_PRICE = 39.99f;
    private static final float DEFAULT_SEASONAL_PRICE = 29.99f;

    /**
     * Always returns true, whatever the purchase outcome; the result comes later through the
     * purchase manager.
     */
    public static boolean startInappPurchaseProcess(final String id) {
        requestPurchase(id);
        return true;
    }

    public static boolean buySubscription(final String id) {
        requestPurchase(id);
        return true;
    }

    /**
     * Casts the current Cocos2d-x context to Activity, as the purchase flow needs one to launch
     * from.
     */
    private static void requestPurchase(final String id) {
        RunningApp.getApplication().getPurchaseManager().requestPurchase((Activity) Cocos2dxActivity.getContext(), id);
    }

    /**
     * Returns a per-month display price: monthly products as is, yearly divided by 12, seasonal
     * taken as three months. Store prices come in micros, so 39,990,000 micros on a YEAR product
     * gives 39.99 / 12 = 3.3325 before formatting.
     */
    public static String getProgramPrice(final String id) {
        PurchaseManager purchaseManager = RunningApp.getApplication().getPurchaseManager();
        final PurchaseManager.SubscriptionType subscriptionType = purchaseManager.getSubscriptionType(id);
        SkuDetails skuDetails = purchaseManager.getPriceAndCurrencyCode(id);
        String price = null;
        if (skuDetails != null) {
            // Micros to currency units: 12,990,000 becomes 12.99.
            double unformattedPrice = skuDetails.getPriceAmountMicros() / 1000000.0D;
            switch (subscriptionType) {
                case MONTH:
                    price = Currencies.formatCost(unformattedPrice, skuDetails.getPriceCurrencyCode());
                    break;
                case YEAR:
                    price = Currencies.formatCost(unformattedPrice / 12, skuDetails.getPriceCurrencyCode());
                    break;
                case SEASON:
                    // One hundredth is subtracted before dividing by three: a store price of 29.99
                    // gives 29.98 / 3 ≈ 9.993.
                    price = Currencies.formatCost((unformattedPrice - 0.01) / 3, skuDetails.getPriceCurrencyCode());
                    break;
                default:
                    // Other subscription types get an empty string, so the fallback switch below
                    // also runs for them; when no case matches there either, the empty string is
                    // returned.
                    price = "";
                    break;
            }
        }

        // Runs when the store had no details or formatting gave an empty result; the seasonal
        // fallback divides 29.99 by 3 without the subtraction used above.
        if (TextUtils.isEmpty(price)) {
            switch (subscriptionType) {
                case MONTH:
                    price = Currencies.formatCost(DEFAULT_MONTH_PRICE, "USD");
                    break;
                case YEAR:
                    price = Currencies.formatCost(DEFAULT_YEAR_PRICE / 12, "USD");
                    break;
                case SEASON:
                    price = Currencies.formatCost(DEFAULT_SEASONAL_PRICE / 3, "USD");
                    break;
            }
        }

        // An empty or null price is logged as "<null>".
        Log.d("Program price", "For " + id + " the price is " + (TextUtils.isEmpty(price) ? "<null>" : price));

        return price;
    }

    /**
     * Same lookup as getProgramPrice but returns the whole billed price without per-month
     * division; fallback picks the full USD default by type, and other types give null.
     */
    public static String getFullProgramPrice(final String id) {
        PurchaseManager purchaseManager = RunningApp.getApplication().getPurchaseManager();
        SkuDetails skuDetails = purchaseManager.getPriceAndCurrencyCode(id);
        String price = null;
        if (skuDetails != null) {
            price = Currencies.formatCost(skuDetails.getPriceAmountMicros() / 1000000.0D, skuDetails.getPriceCurrencyCode());
        }

        if (TextUtils.isEmpty(price)) {
            PurchaseManager.SubscriptionType subscriptionType = purchaseManager.getSubscriptionType(id);
            switch (subscriptionType) {
                case MONTH:
                    price = Currencies.formatCost(DEFAULT_MONTH_PRICE, "USD");
                    break;
                case YEAR:
                    price = Currencies.formatCost(DEFAULT_YEAR_PRICE, "USD");
                    break;
                case SEASON:
                    price = Currencies.formatCost(DEFAULT_SEASONAL_PRICE, "USD");
                    break;
            }
        }

        return price;
    }

    /**
     * Returns how much cheaper a year is than twelve months, as an integer percentage string.
     * Example: month 10.00 and year 60.00 give 1 - 60 / 120 = 0.5, so "50%".
     */
    public static String getDiscountComparingSubs(final String monthSubs, final String yearSubs) {
        PurchaseManager purchaseManager = RunningApp.getApplication().getPurchaseManager();
        SkuDetails monthDetails = purchaseManager.getPriceAndCurrencyCode(monthSubs);
        SkuDetails yearDetails = purchaseManager.getPriceAndCurrencyCode(yearSubs);
        if (monthDetails == null || yearDetails == null) {
            // When either product lacks store details, this hard-coded figure is returned with the
            // fraction dropped by the int cast.
            double discount = 74.34564897159059;
            return (int) Math.abs(discount) + "%";
        }
        Log.d("getLocalizedPriceForIna", "Month: " + monthDetails + ", Year: " + yearDetails);

        // Both prices stay in micros; the unit cancels in the ratio.
        double monthPrice = monthDetails.getPriceAmountMicros();
        double yearPrice = yearDetails.getPriceAmountMicros();
        // floor rounds down before Math.abs, so a year dearer than twelve months, for example
        // month 5 and year 90, gives -50 and is shown as "50%".
        double discount = Math.floor((1 - yearPrice / (monthPrice * 12)) * 100);
        Log.d("getLocalizedPriceForIna", "Discount: " + discount);
        return (int) Math.abs(discount) + "%";
    }

    public static void makeFBLogin() {
        // Posted to the main looper so the Facebook login UI starts on the UI thread whatever
        // thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    // Login is skipped when a session is already open or no activity exists.
                    if (!FacebookHelper.isSessionOpened()) {
                        FacebookHelper.getInstance(Cocos2dxActivity.getContext()).loginToFb();
                    }
                }
            }
        });
    }

    public static void makeFBLogout() {
        // Unbinding runs at once on the calling thread, before the posted SDK logout runs on the
        // main thread.
        RCustomerService.getInstance().unbindFacebookUser(true);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logOut();
            }
        });
    }

    public static void postAchievmentToFb(final String achPictureName,
                                          final String title,
                                          final String description) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Both the build and the post run on the main thread, and only while an activity context
        // exists.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    AchievementToShareInFb ach =
                            AchievementToShareInFb.build(achPictureName, title, description);
                    FacebookHelper.getInstance(Cocos2dxActivity.getContext()).postAchievmentAndroid(ach);
                }
            }
        });
    }


    public static void postTrainingLogToFB(final String trainingLogId, final String workoutMessage) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Builds the workout from the log id and message on the main thread and shares it through
        // the Facebook helper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    WorkoutToShareInFb workout =
                            WorkoutToShareInFb.build(trainingLogId, workoutMessage);
                    FacebookHelper.getInstance(Cocos2dxActivity.getContext()).postTrainingEndAndroid(workout);
                }
            }
        });
    }

    public static void updateMapLayout(final double upPixels,
                                       final int width,
                                       final int height,
                                       final boolean isSmall) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Layout values are captured as final and applied later on the main thread; nothing
        // happens if no activity exists by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    MapUtil.getInstance().updateMapLayout(Cocos2dxActivity.getContext(),
                            upPixels, width, height, isSmall);
                }
            }
        });
    }

    public static void hideMap() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    // Detaches the map from the game's frame layout on the main thread.
                    MapUtil.getInstance().hideMapFromView(getMainViewGroup());
                }
            }
        });
    }

    public static void showMap() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    // Attaches the map to the game's frame layout on the main thread.
                    MapUtil.getInstance().showMapOnView(getMainViewGroup());
                }
            }
        });
    }

    public static void shiftMapPixels(final int value) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Cocos2dxActivity.getContext() != null) {
                    // Shifts the map by the given pixel count on the main thread.
                    MapUtil.getInstance().shiftMapPosition(value);
                }
            }
        });
    }

    public static Bitmap renderMapInBitmap() {
        // showMap and hideMap only post work, while the render call itself runs on the calling
        // thread between the two posts.
        showMap();
        final running activity = (running) Cocos2dxActivity.getContext();
        Bitmap bitmap = MapUtil.getInstance().renderMapInBitmap(activity);
        hideMap();
        return bitmap;
    }

    public static void requestTtsIsSupported() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The cast and the null check happen inside the posted runnable, so the activity
                // current at run time is used.
                final running context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    RunningApp.getApplication(context).getSoundManager().requestTtsIsSupported(context);
                }
            }
        });
    }

    public static void requestFitbitAuth(final Uri uri) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The URI is opened with request code 0, which matches none of the four login
                // codes; if no activity can handle it, the exception is logged and a toast asks
                // for a browser.
                final Activity activity = (running) Cocos2dxActivity.getContext();
                if (activity != null) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivityForResult(browserIntent, 0);
                    } catch (Exception e) {
                        RemoteLog.logException(e);
                        Toast.makeText(activity, "Make sure you have a web browser", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public static void askForNumber(final int value, final int min, final int max, final String message) {
        final running activity = (running) Cocos2dxActivity.getContext();
        if (activity != null) {
            // runOnUiThread runs at once when already on the UI thread and otherwise queues the
            // task, unlike the handler posts used elsewhere.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The tag lets the fragment manager tell this dialog apart from the other
                    // pickers.
                    CmPickerDialogFragment.getInstance(value, min, max, message).show(activity.getSupportFragmentManager(), "numberPicker");

                }
            });
        }
    }

    public static void askForDecimal(final float value, final int min, final int max, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    // Shows the decimal picker dialog with the given value, range and message
                    // under its own tag.
                    WeightPickerDialogFragment.getInstance(value, min, max, message).show(context.getSupportFragmentManager(), "decimalPicker");
                }
            }
        });
    }

    public static void askForInches(final int value, final int min, final int max, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    // Shows the inches picker dialog with the given value, range and message under
                    // its own tag.
                    InchesPickerDialogFragment.getInstance(value, min, max, message).show(context.getSupportFragmentManager(), "inchesPicker");
                }
            }
        });
    }

    public static void askForTime(final int curTime, final int minTime, final int maxTime, final String header) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    // Range, current value and header go to the picker through its argument bundle
                    // under these keys.
                    Bundle args = new Bundle();
                    args.putInt("start-minutes", minTime);
                    args.putInt("end-minutes", maxTime);
                    args.putInt("cur-time", curTime);
                    args.putString("header", header);
                    newFragment.setArguments(args);

                    newFragment.show(context.getSupportFragmentManager(), "timePicker");
                }
            }
        });
    }

    public static void takePicture() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                running context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    // Photo capture is launched from the main thread; its result returns through
                    // onActivityResult and PhotoUtils.
                    PhotoUtils.takePicture(context);
                }
            }
        });
    }

    public static void requestAudioPermissions() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                running context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    // The permission result returns through onRequestPermissionsResult, where
                    // SoundsAndroid is checked first.
                    SoundsAndroid.requestSoundPermitions(context);
                }
            }
        });
    }

    public static void requestPermissionsForRunning() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                running context = (running) Cocos2dxActivity.getContext();
                if (context != null) {
                    // Two requests are made back to back; their results are claimed in
                    // onRequestPermissionsResult by GpsUtils and TrainingKeeper.
                    GpsUtils.requestLocationPermitions(context);
                    TrainingKeeper.requestPhoneStatePermitions(context);
                }
            }
        });
    }

    /**
     * Null until onCreate has run.
     */
    public GRWebView getSharedWebView() {
        return sharedWebView;
    }
}
