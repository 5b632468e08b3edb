/*
 * Tests RAdvert's banner, native and interstitial handling against MoPub without a network. setUp
 * stops MoPub's request queue and records every request queued there, makes images load from a
 * cache of blank bitmaps, records every MoPub ad object the factory creates, starts the main
 * activity, gives consent, and feeds remote data naming the ad units of each place. The tests then
 * call RAdvert, answer the recorded requests or the ads' listeners as MoPub would, and check the
 * views in the ads layer, the pending request pool, the logs, and the calls the game received
 * through GameCalls.
 */
package com.ralvenix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mopub.common.AdFormat;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubAd;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.factories.AdViewControllerFactory;
import com.mopub.network.MaxWidthImageLoader;
import com.mopub.network.MultiAdRequest;
import com.mopub.network.MultiAdResponse;
import com.mopub.network.Networking;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.ImageLoader;
import com.ralvenix.ad.internal.AdLayout;
import com.ralvenix.ad.internal.AdvertInfoProvider.AdvertType;
import com.ralvenix.ad.internal.AdvertInfoProvider.BannerType;
import com.ralvenix.ad.internal.CustomHTMLInterActivity;
import com.ralvenix.ad.internal.PendingRequestsPool;
import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.data.RemoteData;
import com.ralvenix.running_common.R;

import org.cocos2dx.lib.GameCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * No ad server is reachable: MoPub's requests wait in its stopped queue, where the test reads what
 * was asked and answers as the server would.
 */
@RunWith(RobolectricTestRunner.class)
public class RAdvertTest {

    /**
     * The JSON content of one native ad response: title, text, icon and main image, click
     * destination and trackers. The cache built in setUp turns its image addresses into blank
     * bitmaps, so nothing is fetched.
     */
    private static final String NATIVE_CONTENT = "{\"title\":\"Run further\",\"text\":\"A plan for you\","
            + "\"iconimage\":\"https://img.test/icon.png\",\"mainimage\":\"https://img.test/main.png\","
            + "\"clk\":\"https://img.test/\",\"clktracker\":\"https://img.test/click\",\"imptracker\":[\"https://img.test/impr\"]}";

    /**
     * Identity-based, because the test tracks the exact request objects it has answered; waiting()
     * leaves these out.
     */
    private final Set<Request<?>> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Each MoPub ad whose controller was built, in creation order, so the tests can reach its
     * listeners by ad unit id.
     */
    private final List<MoPubAd> created = new ArrayList<>();
    /**
     * Synchronized, because the queue may report requests added from threads other than the
     * test's, while waiting() reads the list from the test thread.
     */
    private final List<Request<?>> queued = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records requests when they are queued; the stopped queue never sends them, so each one stays
     * here until the test answers it.
     */
    private final RequestQueue.RequestEventListener recorder = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request);
    };
    private ActivityController<WLMainActivity> controller;
    private RAdvert rAdvert;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, as in GRViewImplTest.
        RunningApp.isRunningNow = false;
        RunningApp app = RunningApp.getApplication();
        // The manifest's normal permissions, which a device grants at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // With the queue stopped, MoPub's requests are queued but never dispatched, which is what
        // lets the test answer them itself.
        Networking.getRequestQueue(app).stop();
        // The cache returns a 4 by 4 bitmap for any address and ignores stores, so every image
        // request is served from the cache without a network.
        Networking.setImageLoaderForTesting(new MaxWidthImageLoader(Networking.getRequestQueue(app), app, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        }));
        // Records each ad before its controller is built, so even ads that never load can be found
        // by created().
        AdViewControllerFactory.setInstance(new AdViewControllerFactory() {
            @Override
            protected AdViewController internalCreate(Context context, MoPubAd ad) {
                created.add(ad);
                return super.internalCreate(context, ad);
            }
        });
        // The recorder is attached before the activity starts, so requests made during start-up
        // are recorded too.
        Networking.getRequestQueue(app).addRequestEventListener(recorder);
        controller = Robolectric.buildActivity(WLMainActivity.class).setup();
        idle();
        rAdvert = RunningApp.getApplication().getRAdvert();
        // MoPub must be initialised before RAdvert creates ads, which is why consent comes before
        // the remote data that names the ad units.
        acceptGdpr(true);

        // Three banner places, three native places and two interstitial places, mapped to ad unit
        // ids that the assertions compare against.
        RemoteData.Values values = new RemoteData.Values();
        values.hasUnboughtApps = true;
        values.bannerOnStartFreq = 3;
        values.bannerAdUnits = map("home", "banner-home", "top", "banner-top", "ui", "banner-ui");
        values.nativeAdUnits = map("feed", "native-feed", "plan", "native-plan", "promo", "native-promo");
        values.interstitialAdUnits = map("finish", "inter-finish", "pause", "inter-pause");
        // Discards game calls made so far, so the calls from this remote data update start from an
        // empty record.
        GameCalls.take();
        rAdvert.onRemoteDataUpdateReceived(values);
        idle();
        // Clears the pending request pool for every advert type at every configured place, so each
        // test starts with no requests pending.
        for (AdvertType type : AdvertType.values()) {
            for (String place : List.of("home", "top", "ui", "feed", "plan", "promo", "finish", "pause")) {
                PendingRequestsPool.shared().removeByName(type, place);
            }
        }
        // Discards the calls the remote data update produced and the logs from setup, so each
        // test's GameCalls.take() and logged() see only its own.
        GameCalls.take();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // The activity is destroyed first; removing the recorder afterwards stops the shared queue
        // from adding further requests to this instance's list.
        controller.pause().stop().destroy();
        Networking.getRequestQueue().removeRequestEventListener(recorder);
    }

    /**
     * Takes alternating keys and values; an odd count would throw on the missing last value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void idle() {
        // Runs all main-looper tasks that are due, without advancing the clock, unlike the timed
        // idleFor calls some tests use.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The game's consent call; the first one initialises MoPub, which waits for its consent sync.
     */
    private void acceptGdpr(boolean accepted) throws Exception {
        RAdvert.setGDPRComplience(accepted);
        // Waits up to 100 rounds of 50 ms, about 5 seconds, for MoPub to finish initialising; each
        // round fails the pending consent sync request so initialisation can go on without a
        // server. Once MoPub is initialised the loop does nothing, so later calls only change
        // consent.
        for (int i = 0; i < 100 && !MoPub.isSdkInitialized(); i++) {
            for (Request<?> request : waiting()) {
                if (request.getUrl().endsWith("/m/gdpr_sync")) fail(request);
            }
            Thread.sleep(50);
            idle();
        }
    }

    private List<Request<?>> waiting() {
        List<Request<?>> requests = new ArrayList<>();
        // A synchronized list must be locked by hand while iterating; the copy lets callers answer
        // requests without holding the lock.
        synchronized (queued) {
            for (Request<?> request : queued) {
                if (!answered.contains(request)) requests.add(request);
            }
        }
        return requests;
    }

    /** The ad units MoPub was asked for and not yet answered. */
    private List<String> asked() throws Exception {
        // Reads the ad unit id from each ad request's JSON body and sorts them, so the assertions
        // don't depend on the order the requests were made.
        List<String> ids = new ArrayList<>();
        for (Request<?> request : waiting()) {
            if (request instanceof MultiAdRequest) {
                ids.add(new JSONObject(new String(request.getBody())).getString("id"));
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private Request<?> request(String adUnitId) throws Exception {
        for (Request<?> request : waiting()) {
            // Searches for the id in quotes, so "banner-top" doesn't match a longer id that merely
            // contains it; the first unanswered match is returned.
            if (request instanceof MultiAdRequest && new String(request.getBody()).contains("\"" + adUnitId + "\"")) {
                return request;
            }
        }
        throw new AssertionError("MoPub was not asked for " + adUnitId);
    }

    private void fail(Request<?> request) {
        // Marked answered before the error is delivered, because delivering it may queue a new
        // request that waiting() must still list.
        answered.add(request);
        request.deliverError(new VolleyError("no ad server"));
        idle();
    }

    private void fillNative(String adUnitId, String content) throws Exception {
        Request<?> request = request(adUnitId);
        answered.add(request);
        // Wraps the content as a multi-ad response holding one native JSON ad, and hands it
        // straight to the request's listener as the server's answer would arrive.
        String body = "{\"ad-responses\":[{\"adunit-format\":\"native\",\"metadata\":{\"x-adtype\":\"json\"},\"content\":" + content + "}]}";
        ((MultiAdRequest) request).mListener.onSuccessResponse(new MultiAdResponse(RunningApp.getApplication(),
                new NetworkResponse(body.getBytes()), AdFormat.NATIVE, adUnitId));
        idle();
    }

    private MoPubAd created(String adUnitId) {
        // Returns the first ad created for the id; a place whose ad is created again still
        // resolves to the first one.
        for (MoPubAd ad : created) {
            if (adUnitId.equals(ad.getAdUnitId())) return ad;
        }
        throw new AssertionError("No MoPub ad for " + adUnitId);
    }

    private void loadBanner(String adUnitId) {
        MoPubView view = (MoPubView) created(adUnitId);
        // Calls the banner listener as MoPub would after a successful load, so no banner content
        // is needed.
        view.getBannerAdListener().onBannerLoaded(view);
        idle();
    }

    private ViewGroup adsLayer() {
        return controller.get().findViewById(R.id.ads_layer);
    }

    private static long timerThreads() {
        // Counts live threads named after RAdvert's class, which is how the timer thread is told
        // apart from the others.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(RAdvert.class.toString())).count();
    }

    private boolean logged(String text) {
        // Only log lines with the tag "RAdvert" are searched, and a partial match is enough.
        return ShadowLog.getLogsForTag("RAdvert").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void placingAsksMoPubForThePlacesAdUnitsAndFailuresAreHandled() throws Exception {
        assertEquals(List.of(), asked());
        rAdvert.placeAdvert("home", BannerType.SMALL_BANNER.ordinal());
        rAdvert.placeAdvert("feed", BannerType.NATIVE_AD.ordinal());
        rAdvert.placeAdvert("plan", BannerType.NATIVE_AD_WITH_IMAGE.ordinal());
        rAdvert.placeInterstitial("finish", 60000);
        idle();

        assertEquals(List.of("banner-home", "inter-finish", "native-feed", "native-plan"), asked());
        // Three children, not four: the interstitial is placed but gets no view in the layer.
        assertEquals(3, adsLayer().getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(adsLayer().getChildAt(i) instanceof AdLayout);
            assertEquals(View.GONE, adsLayer().getChildAt(i).getVisibility());
        }
        assertTrue(created("banner-home") instanceof MoPubView);
        assertTrue(created("inter-finish") instanceof MoPubInterstitial);

        // Failing every waiting request drives each ad's failure path in turn.
        for (Request<?> request : waiting()) fail(request);
        assertTrue(logged("Banner home failed to load"));
        assertTrue(logged("Interstitial finish failed to load"));
        assertTrue(logged("Native feed has failed to load"));
        assertTrue(logged("Native plan has failed to load"));
        // Only native ads are asked for again at once.
        assertEquals(List.of("native-feed", "native-plan"), asked());
        // Failures alone produce no game call; the game hears only of results.
        assertEquals("", GameCalls.take());
    }

    @Test
    public void nativeAdsAreRenderedWithAndWithoutImageAndShown() throws Exception {
        rAdvert.placeAdvert("feed", BannerType.NATIVE_AD.ordinal());
        rAdvert.placeAdvert("plan", BannerType.NATIVE_AD_WITH_IMAGE.ordinal());
        idle();
        fillNative("native-feed", NATIVE_CONTENT);
        fillNative("native-plan", NATIVE_CONTENT);

        View small = rAdvert.getAdvertView("feed");
        View large = rAdvert.getAdvertView("plan");
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals(View.VISIBLE, large.getVisibility());
        // The feed was placed first, so its view is the layer's first child.
        assertEquals(small, adsLayer().getChildAt(0));
        assertEquals("Run further", ((TextView) small.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals(View.VISIBLE, small.findViewById(R.id.standard_add_layout).getVisibility());
        // The plain layout has no main image view at all, rather than a hidden one.
        assertNull(small.findViewById(R.id.native_ad_main_image));
        assertNotNull(large.findViewById(R.id.native_ad_main_image));
        assertEquals("A plan for you", ((TextView) large.findViewById(R.id.native_ad_text)).getText().toString());
        String calls = GameCalls.take();
        assertTrue(calls.contains("requestHasResult(feed, true)"));
        assertTrue(calls.contains("requestHasResult(plan, true)"));
    }

    @Test
    public void ownCrossPromotionShowsTheImageAlone() throws Exception {
        rAdvert.placeAdvert("promo", BannerType.NATIVE_AD.ordinal());
        idle();
        fillNative("native-promo", NATIVE_CONTENT.replace("}", ",\"type\":\"rra_ad\"}")
                .replace("https://img.test/impr", "rrweightloss://impr?appId=com.other.app&c=cross"));

        View promo = rAdvert.getAdvertView("promo");
        assertEquals(View.VISIBLE, promo.findViewById(R.id.native_ad_main_image_alone).getVisibility());
        assertEquals(View.GONE, promo.findViewById(R.id.standard_add_layout).getVisibility());
    }

    @Test
    public void cancelRemovesTheRequestsAndDismissesTheShownAd() throws Exception {
        rAdvert.placeAdvert("top", BannerType.SMALL_BANNER.ordinal());
        rAdvert.placeInterstitial("pause", 60000);
        idle();
        loadBanner("banner-top");
        View banner = rAdvert.getAdvertView("top");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(GameCalls.take().contains("requestHasResult(top, true)"));
        // Answers the request queued after the banner loaded, so it cannot deliver anything later
        // in the test.
        fail(request("banner-top"));

        rAdvert.cancelAdvert("top");
        rAdvert.cancelInterstitial("pause");
        idle();
        assertFalse(PendingRequestsPool.shared().get(AdvertType.SMALL_BANNER_AD, "top").iterator().hasNext());
        assertFalse(PendingRequestsPool.shared().get(AdvertType.INTERSTITIAL_AD, "pause").iterator().hasNext());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(GameCalls.take().contains("requestHasResult(top, false)"));
        // The dismissed banner loads again for a later request, and is not shown without one.
        assertTrue(asked().contains("banner-top"));
        loadBanner("banner-top");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialCallbacksLifetimeAndInhibition() throws Exception {
        rAdvert.placeInterstitial("finish", 60000);
        idle();
        MoPubInterstitial interstitial = (MoPubInterstitial) created("inter-finish");
        interstitial.getInterstitialAdListener().onInterstitialLoaded(interstitial);
        interstitial.getInterstitialAdListener().onInterstitialShown(interstitial);
        idle();
        assertFalse(PendingRequestsPool.shared().get(AdvertType.INTERSTITIAL_AD, "finish").iterator().hasNext());
        // Answers the request queued after the show, so that after dismissal asked() lists only
        // the new request.
        fail(request("inter-finish"));
        interstitial.getInterstitialAdListener().onInterstitialDismissed(interstitial);
        idle();
        assertTrue(asked().contains("inter-finish"));

        // A second request for the place is answered by the next show, so it shows no more.
        rAdvert.placeInterstitial("finish", 60000);
        interstitial.getInterstitialAdListener().onInterstitialLoaded(interstitial);
        interstitial.getInterstitialAdListener().onInterstitialShown(interstitial);
        idle();
        assertFalse(PendingRequestsPool.shared().get(AdvertType.INTERSTITIAL_AD, "finish").iterator().hasNext());

        rAdvert.placeInterstitial("pause", 1000);
        idle();
        assertTrue(PendingRequestsPool.shared().get(AdvertType.INTERSTITIAL_AD, "pause").iterator().hasNext());
        // Advancing the main looper's clock by exactly the 1000 ms lifetime is enough to drop the
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(PendingRequestsPool.shared().get(AdvertType.INTERSTITIAL_AD, "pause").iterator().hasNext());

        rAdvert.inhibitAllInterstitial(true);
        rAdvert.placeInterstitial("pause", 60000);
        assertTrue(logged("Interstitial request ignored: pause"));
        assertFalse(PendingRequestsPool.shared().get(AdvertType.INTERSTITIAL_AD, "pause").iterator().hasNext());
    }

    @Test
    public void timerDismissesShownAdsAfter20sReloadsUnloadedOnesAndStopsWithTheActivity() throws Exception {
        rAdvert.placeAdvert("top", BannerType.SMALL_BANNER.ordinal());
        rAdvert.placeAdvert("home", BannerType.SMALL_BANNER.ordinal());
        idle();
        loadBanner("banner-top");
        // Clears every waiting request, so the assertion below starts from an empty list and any
        // later request comes from the timer.
        fail(request("banner-top"));
        fail(request("banner-home"));
        assertEquals(List.of(), asked());
        GameCalls.take();
        // The timer starts again with the activity, after the banner was shown.
        Thread.sleep(10);
        // Pausing and resuming restarts the timer after the banner was shown, so its 20 second
        // count covers the shown banner.
        controller.pause().resume();

        Thread.sleep(21000);
        idle();
        assertEquals(View.GONE, rAdvert.getAdvertView("top").getVisibility());
        assertTrue(GameCalls.take().contains("requestHasResult(top, false)"));
        assertEquals(List.of("banner-home", "banner-top"), asked());

        // Pausing the activity ends one timer thread within 200 ms; comparing counts ignores timer
        // threads left over from other tests.
        long timers = timerThreads();
        controller.pause();
        Thread.sleep(200);
        assertEquals(timers - 1, timerThreads());
    }

    @Test
    public void hidingVisibilitySizeAndPositionOfAnAd() throws Exception {
        rAdvert.placeAdvert("ui", BannerType.SMALL_BANNER.ordinal());
        rAdvert.placeAdvert("feed", BannerType.NATIVE_AD.ordinal());
        idle();
        loadBanner("banner-ui");
        fillNative("native-feed", NATIVE_CONTENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View banner = rAdvert.getAdvertView("ui");
        View feed = rAdvert.getAdvertView("feed");

        rAdvert.hideAdViews(true);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, feed.getVisibility());
        rAdvert.hideAdViews(false);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        rAdvert.setAdVisibility("ui", false);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        rAdvert.setAdVisibility("ui", true);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        float density = feed.getResources().getDisplayMetrics().density;
        rAdvert.setAdPositionInPoints("feed", 10, 20);
        idle();
        // Positions are given in points and multiplied by the display density, so 10 points become
        // 10 times density pixels.
        assertEquals(10 * density, feed.getX(), 0.01);
        assertEquals(20 * density, feed.getY(), 0.01);
        // The native feed ad is 320 points wide, rounded to whole pixels.
        assertEquals(Math.round(320 * density), rAdvert.getAdvertWidth("feed"));
        assertTrue(rAdvert.getAdvertHeight("feed") > 0);

        // Places with no ad, and interstitials, have no view.
        rAdvert.setAdVisibility("nowhere", true);
        rAdvert.setAdPositionInPoints("nowhere", 1, 1);
        assertNull(rAdvert.getAdvertView("nowhere"));
        assertEquals(0, rAdvert.getAdvertWidth("nowhere"));
        assertEquals(0, rAdvert.getAdvertHeight("nowhere"));
    }

    @Test
    public void gdprConsentIsGrantedAndRevokedOnAnInitialisedMoPub() throws Exception {
        acceptGdpr(true);
        assertTrue(MoPub.isSdkInitialized());
        // MoPub turns a grant from a publisher it has not approved into a potential whitelist.
        assertEquals(ConsentStatus.POTENTIAL_WHITELIST, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        acceptGdpr(false);
        assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        assertFalse(MoPub.canCollectPersonalInformation());
    }

    @Test
    public void remoteDataReachesTheGame() {
        RemoteData.Values values = new RemoteData.Values();
        values.bannerOnStartFreq = 5;
        rAdvert.onRemoteDataUpdateReceived(values);
        idle();
        String calls = GameCalls.take();
        assertTrue(calls.contains("upgradeOptionIsAvailable(false)"));
        assertTrue(calls.contains("setChanceToShowBannerOnStart(5)"));
        assertTrue(rAdvert.isManagerReadyToShowAds());
    }

    @Test
    public void htmlBannerOpensTheStoredPageOnlyWhenItAnswers() throws Exception {
        WLMainActivity activity = controller.get();
        assertFalse(rAdvert.showHTMLBanner());
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("<html>offer</html>"));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            URL url = server.url("/offer.html").url();
            AppConfiguration.setInternalInterstitial(url);

            assertTrue(rAdvert.showHTMLBanner());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(CustomHTMLInterActivity.class.getName(), started.getComponent().getClassName());
            // The stored URL travels to the page activity as the "banner_url" extra, and its
            // WebView loads exactly that URL.
            assertEquals(url, started.getSerializableExtra("banner_url"));
            CustomHTMLInterActivity page = Robolectric.buildActivity(CustomHTMLInterActivity.class, started).setup().get();
            WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(url.toString(), shadowOf(webView).getLastLoadedUrl());

            // The second call gets the 404, returns false and starts no activity.
            assertFalse(rAdvert.showHTMLBanner());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
