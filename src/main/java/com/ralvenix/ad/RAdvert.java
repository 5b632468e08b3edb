/*
 * Routes ad requests from the game to ad placers, driven by the lifecycle of activities of type
 * running. Native ads, banners and interstitials are requested by place name with placeAdvert and
 * placeInterstitial. Each request is stored in PendingRequestsPool under its type, and
 * showAdvertIfAnyReady then lets a placer show it. There is one placer per place name, kept in
 * visibleAds, and each placer calls back into showAdvertIfAnyReady once its content is ready.
 * Remote data fills infoProvider, and until it has data nothing is shown. While the activity is in
 * the foreground, a timer dismisses native ads and banners that have been on screen too long and
 * reloads placers that never loaded.
 */
package com.ralvenix.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvenix.GRViewImpl;
import com.ralvenix.ad.internal.AdvertInfoProvider;
import com.ralvenix.ad.internal.AdvertPlacer;
import com.ralvenix.ad.internal.BannerAdPlacer;
import com.ralvenix.ad.internal.CustomHTMLInterActivity;
import com.ralvenix.ad.internal.FramedAdvertPlacer;
import com.ralvenix.ad.internal.BannersPendingRequest;
import com.ralvenix.ad.internal.InterstitialPendingRequest;
import com.ralvenix.ad.internal.InterstitialPlacer;
import com.ralvenix.ad.internal.NativeAdPlacer;
import com.ralvenix.ad.internal.PendingRequest;
import com.ralvenix.ad.internal.PendingRequestsPool;
import com.ralvenix.ad.internal.utils.AdvertUiPropertiesHelper;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.data.RemoteData;
import com.ralvenix.data.RemoteDataManager;
import com.ralvenix.inapp.PurchaseManager;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.BackendForNativeCode;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Registered as lifecycle, remote-data and purchase listener. Every method that reads or writes
 * visibleAds synchronizes on this instance, because the timer thread, the UI thread and callers
 * from native code all reach it.
 */
public class RAdvert implements Application.ActivityLifecycleCallbacks, RemoteDataManager.RemoteDataUpdateListener, PurchaseManager.Listener {

    private static final String TAG = "RAdvert";
    /**
     * Holds advert ids and the rules for showing ads. It stays empty until setupData receives
     * remote data, and hasData gates both showing ads and starting the timer.
     */
    private AdvertInfoProvider infoProvider = new AdvertInfoProvider();
    /**
     * Used both as the timer period and as the longest time an ad may stay shown. An ad shown 1 s
     * after a tick is only 19 s old at the next tick, so it is dismissed at the tick after that,
     * about 39 s after it appeared.
     */
    private final int REFRESH_TIME_MS = 20*1000;
    /**
     * Null means no timer is scheduled; scheduleTimer and cancelTimer both rely on this.
     */
    private Timer timer = null;
    /**
     * Set in init and cleared on destroy; while it is null, getAdvertPlacer returns null, so no
     * new placers are built.
     */
    private Activity m_context = null;
    /**
     * Holds at most one placer per place name in practice, because getAdvertPlacer reuses the
     * first match. Entries are added when a placer is created and removed only by
     * cancelInterstitial.
     */
    private List<AdvertPlacer> visibleAds = new LinkedList<>();
    private int index = 0;
    private List<String> requestedInterstitialPool = new ArrayList<>();
    /**
     * While true, new interstitial requests are dropped and ready interstitials are not shown;
     * interstitials already on screen are left alone.
     */
    private boolean inhibitInters = false;
    private boolean isTestingMode;
    /**
     * Cleared by hideAdViews(true); ready banner and native placers then do not place themselves.
     */
    private boolean canShowNewBanners = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only activities of type running drive this manager; other activities are ignored in
        // every callback.
        if (activity instanceof running){
            init(activity, savedInstanceState);
        }
    }

    /**
     * The listener registrations here are undone in onActivityDestroyed; isTestingMode is later
     * passed to every BannerAdPlacer.
     */
    protected void init(Activity activity, Bundle savedInstanceState){
        m_context = activity;
        isTestingMode = false;
        RemoteDataManager remoteDataManager = RunningApp.getApplication(activity).getRemoteDataManager();
        remoteDataManager.addListener(this);
        PurchaseManager purchaseManager = RunningApp.getApplication(activity).getPurchaseManager();
        purchaseManager.addChangesListener(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof running){
            // Falls back to the last remote data held by the manager. If that is still empty, the
            // timer waits until setup runs after a remote data update.
            if (!infoProvider.hasData()) {
                RemoteDataManager remoteDataManager = RunningApp.getApplication(activity).getRemoteDataManager();
                RemoteData.Values remoteData = remoteDataManager.getRemoteData();
                infoProvider.setupData(remoteData);
            }

            if (infoProvider.hasData())
                scheduleTimer();

            // Reloads ads that are already shown, so they refresh when the activity returns to the
            // foreground.
            invalidate();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof running){
            // scheduleTimer returns early when a timer exists, so onActivityStarted followed by
            // onActivityResumed still leaves one timer.
            scheduleTimer();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof running){
            // Both pause and stop cancel the timer; the second call finds it null and does
            // nothing.
            cancelTimer();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof running){
            cancelTimer();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof running){
            // Placers already in visibleAds are kept; only the creation of new placers stops.
            m_context = null;
            RemoteDataManager remoteDataManager = RunningApp.getApplication(activity).getRemoteDataManager();
            remoteDataManager.removeListener(this);
            PurchaseManager purchaseManager = RunningApp.getApplication(activity).getPurchaseManager();
            purchaseManager.removeChangesListener(this);
        }
    }

    private void scheduleTimer(){
        if (timer != null) return;
        // The TimerTask runs on this timer's own thread, not the UI thread, so its work relies on
        // the synchronized helpers.
        timer = new Timer(RAdvert.class.toString());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Interstitials are never cleared here; only native ads and small banners expire.
                clearExpiredAdverts(AdvertInfoProvider.AdvertType.NATIVE_AD);
                clearExpiredAdverts(AdvertInfoProvider.AdvertType.SMALL_BANNER_AD);
                checkAdsState();
            }
        };
        // The first run comes after a full 20 s delay, then every 20 s.
        timer.scheduleAtFixedRate(task, REFRESH_TIME_MS, REFRESH_TIME_MS);
    }

    private void cancelTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private synchronized void checkAdsState(){
        for (AdvertPlacer adPlacer : visibleAds) {
            // An update time of 0 marks a placer whose content never loaded, so it is asked to
            // load again.
            if (adPlacer.getUpdatedAtTime() == 0) {
                adPlacer.reloadContent();
            }
        }
    }

    private void clearExpiredAdverts(AdvertInfoProvider.AdvertType type){
        // The expired list is built under the lock, and the placers are dismissed after the lock
        // is released.
        ArrayList<AdvertPlacer> adverts = findExpiredAdverts(type);
        for (AdvertPlacer advertPlacer : adverts) {
            advertPlacer.dismiss();
        }
    }

    private void dismissAndDestroy(AdvertPlacer[] advertPlacers){
        for (AdvertPlacer advertPlacer : advertPlacers) {
            advertPlacer.dismiss();
            advertPlacer.destroy();
        }
    }

    /**
     * Works in two passes over the requests for this place name. The first collects the requests
     * infoProvider rejects and removes them afterwards, so the pool is never changed while being
     * iterated. The second asks the single placer for the name to place itself and stops at the
     * first success. If no requests are left, nothing is shown.
     */
    private synchronized void showAdvertIfAnyReady(AdvertInfoProvider.AdvertType type, PendingRequest pendingRequest) {
        if (!infoProvider.hasData()){
            Log.w(TAG, "InfoProvider has no data");
            return;
        }

        // Collects the requests to drop, not the ones to keep.
        ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
        for (PendingRequest request : PendingRequestsPool.shared().get(type, pendingRequest.placeName)) {
            if (!infoProvider.isAdvertCanBeShownForRequest(type, request)) {
                pendingRequests.add(request);
            }
        }

        for (PendingRequest requestToRemove : pendingRequests) {
            PendingRequestsPool.shared().remove(type, requestToRemove);
        }

        // Null when there is no activity; the request then stays in the pool until a later ready
        // callback or request.
        AdvertPlacer adPlacer = getAdvertPlacer(type, pendingRequest);
        if (adPlacer != null) {
            for (PendingRequest request : PendingRequestsPool.shared().get(type, pendingRequest.placeName)) {
                // Every request here shares one place name, so once that place's ad is shown each
                // remaining request is skipped.
                if (isPlaceOccupied(request, type))
                    continue;

                // A false result leaves the request pending, and place() is tried again on the
                // same placer for the next request.
                if (adPlacer.place()) {
                    Log.d(TAG, "placing advert " + adPlacer.getPlaceName() + " of type " + type.toString());
                    return;
                }
            }
        }
    }

    private boolean isPlaceOccupied(PendingRequest request, AdvertInfoProvider.AdvertType type) {
        // A place counts as occupied only when its placer exists and currently shows an ad; a
        // placer that is loading or dismissed does not block it.
        AdvertPlacer adPlace = findVisibleAd(request.placeName);
        return adPlace != null && adPlace.isAdvertShown();
    }

    private synchronized AdvertPlacer getAdvertPlacer(AdvertInfoProvider.AdvertType type, PendingRequest pendingRequest) {
        if (m_context == null) return null;

        // The lookup is by name only, so a placer built for one type is returned even when the
        // same name is later requested with another type.
        AdvertPlacer adPlacer = findVisibleAd(pendingRequest.placeName);

        if (adPlacer != null) {
            return adPlacer;
        }

        switch (type) {
            case NATIVE_AD:
                // Native requests must be BannersPendingRequest; placeAdvert always creates that
                // type.
                BannersPendingRequest framedPendingRequest = (BannersPendingRequest) pendingRequest;
                adPlacer = createNativeAdPlacer(m_context, framedPendingRequest);
                break;
            case SMALL_BANNER_AD:
                adPlacer = createBannerAdPlacer(m_context, pendingRequest);
                break;
            case INTERSTITIAL_AD:
                adPlacer = createInterstitialPlacer(m_context, pendingRequest);
                break;
        }

        // The new placer is recorded under the lock, so later requests and ready callbacks for
        // this name reuse it.
        visibleAds.add(adPlacer);
        return adPlacer;
    }

    public void placeAdvert(String placeName, int bannerType) {
        // bannerType is an index into BannerType.values(), so it must lie between 0 and
        // values().length - 1; any other value throws before anything is logged.
        AdvertInfoProvider.BannerType type = AdvertInfoProvider.BannerType.values()[bannerType];

        Log.d(TAG, "Advert request: " + placeName + ", type: " + type);

        BannersPendingRequest pendingRequest = new BannersPendingRequest(placeName);

        switch (type) {
            case NATIVE_AD: {
                // The variant only matters when this request creates the placer. A reused native
                // placer keeps the variant of the request that built it.
                pendingRequest.setLargeVariant(false);

                // The request goes into the pool before the show attempt, so if nothing is ready
                // it waits for the placer's onReadyState.
                PendingRequestsPool.shared().put(AdvertInfoProvider.AdvertType.NATIVE_AD, pendingRequest);

                showAdvertIfAnyReady(AdvertInfoProvider.AdvertType.NATIVE_AD, pendingRequest);
                break;
            }
            case NATIVE_AD_WITH_IMAGE: {
                pendingRequest.setLargeVariant(true);

                PendingRequestsPool.shared().put(AdvertInfoProvider.AdvertType.NATIVE_AD, pendingRequest);

                showAdvertIfAnyReady(AdvertInfoProvider.AdvertType.NATIVE_AD, pendingRequest);
                break;
            }
            case SMALL_BANNER: {
                PendingRequestsPool.shared().put(AdvertInfoProvider.AdvertType.SMALL_BANNER_AD, pendingRequest);

                showAdvertIfAnyReady(AdvertInfoProvider.AdvertType.SMALL_BANNER_AD, pendingRequest);
                break;
            }
            // Any other BannerType is only logged and nothing is queued.
            default: {
                Log.w(TAG, "Unknown banner type " + type);
            }
        }
    }

    /**
     * Clears pending native and banner requests for the name and dismisses its placer. The placer
     * stays in visibleAds and is reused by the next request, and interstitial requests for the
     * name are left alone.
     */
    public synchronized void cancelAdvert(String placeName){
        Log.d(TAG, "Cancel advert: " + placeName);
        PendingRequestsPool.shared().removeByName(AdvertInfoProvider.AdvertType.NATIVE_AD, placeName);
        PendingRequestsPool.shared().removeByName(AdvertInfoProvider.AdvertType.SMALL_BANNER_AD, placeName);

        AdvertPlacer advertPlacer = findVisibleAd(placeName);
        if (advertPlacer != null) {
            advertPlacer.dismiss();
        }
    }

    public void placeInterstitial(String placeName, int lifeTimeMS) {
        if (inhibitInters) {
            Log.i(TAG, "Interstitial request ignored: " + placeName);
            return;
        }

        Log.d(TAG, "Interstitial request: " + placeName + ", " + lifeTimeMS);

        // lifeTimeMS goes with the request; when the placer's timer expires, onTimerExpired
        // removes that request from the pool.
        InterstitialPendingRequest pendingRequest = new InterstitialPendingRequest(placeName, lifeTimeMS);

        PendingRequestsPool.shared().put(AdvertInfoProvider.AdvertType.INTERSTITIAL_AD, pendingRequest);

        showAdvertIfAnyReady(AdvertInfoProvider.AdvertType.INTERSTITIAL_AD, pendingRequest);
    }

    public synchronized void inhibitAllInterstitial(boolean inhibit) {
        Log.d(TAG, "inhibitAllInterstitial: " + inhibit);
        inhibitInters = inhibit;
    }

    /**
     * The flag changes at once under the lock. View visibility changes later on the UI thread,
     * which takes the same lock before walking visibleAds, and only FramedAdvertPlacer instances
     * are touched.
     */
    public synchronized void hideAdViews(final boolean hide) {
        canShowNewBanners = !hide;
        GRViewImpl.setAdsVisible(!hide);
        Activity activity = (Activity)Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (RAdvert.this) {
                    for (AdvertPlacer ad : visibleAds) {
                        if (ad instanceof FramedAdvertPlacer) {
                            ((FramedAdvertPlacer)ad).setVisible(!hide);
                        }
                    }
                }
            }
        });
    }

    /**
     * Protected so a subclass can supply its own placer. The callbacks keep the pool consistent:
     * ready retries the show, shown clears the place's requests, clicked cancels the place, and
     * dismissed loads fresh content.
     */
    protected InterstitialPlacer createInterstitialPlacer(final Activity activity, final PendingRequest pendingRequest){
        final AdvertInfoProvider.AdvertType type = AdvertInfoProvider.AdvertType.INTERSTITIAL_AD;
        String advertId = infoProvider.getAdvertId(type, pendingRequest.placeName);
        InterstitialPlacer interstitialPlacer = new InterstitialPlacer(activity, advertId) {
            @Override
            public void onReadyState() {
                // Inhibition is checked again here, because content can become ready after
                // inhibitAllInterstitial(true) was called.
                if (!inhibitInters) {
                    showAdvertIfAnyReady(type, pendingRequest);
                    Log.d(TAG, "Interstitial ready: " + adUnitId);
                }
            }

            @Override
            public void onTimerExpired() {
                // Uses the request stored on the placer, which is the one removed, before the base
                // class handles the expiry.
                PendingRequest pending = getPendingRequest();
                PendingRequestsPool.shared().remove(type, pending);
                super.onTimerExpired();
            }

            @Override
            public void onFailState(String err) {
                Log.w(TAG, "Interstitial " + pendingRequest.placeName + " failed to load: " + err);
            }

            @Override
            public void onShown() {
                // A shown interstitial answers every request for its place, also those made after
                // this placer was built, so none of them shows it again.
                PendingRequest pending = getPendingRequest();
                PendingRequestsPool.shared().removeByName(type, pending.placeName);
            }

            @Override
            public void onClicked() {
                // cancelInterstitial also removes this placer from visibleAds, so the next request
                // for the place builds a new placer.
                cancelInterstitial(pendingRequest.placeName);
            }

            @Override
            public void onDismissed() {
                // Loads the next interstitial right away, so a later request for the same place
                // can be shown when ready.
                reloadContent();
            }
        };

        interstitialPlacer.setPendingRequest(pendingRequest);
        return interstitialPlacer;
    }

    private BannerAdPlacer createBannerAdPlacer(final Activity activity, final PendingRequest pendingRequest) {
        final AdvertInfoProvider.AdvertType type = AdvertInfoProvider.AdvertType.SMALL_BANNER_AD;
        String advertId = infoProvider.getAdvertId(type, pendingRequest.placeName);

        BannerAdPlacer bannerAdPlacer = new BannerAdPlacer(activity, advertId, isTestingMode) {

            @Override
            protected void advertBannerCreated(View advertBannerLayout) {
                // The banner is centered horizontally in the activity's ads_layer container, so
                // the activity's layout must contain that view.
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                adParams.gravity = Gravity.CENTER_HORIZONTAL;
                ViewGroup view = (ViewGroup) activity.findViewById(R.id.ads_layer);
                view.addView(advertBannerLayout, adParams);
            }

            @Override
            public void onReadyState() {
                // While banners are hidden, ready content stays loaded but is not placed until a
                // later request or ready callback.
                if (canShowNewBanners) {
                    showAdvertIfAnyReady(type, pendingRequest);
                }
            }

            @Override
            public void onShown() {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onDismissed() {
                reloadContent();
            }

            @Override
            public void onFailState(String err) {
                Log.w(TAG, "Banner " + pendingRequest.placeName + " failed to load: " + err);
            }
        };
        bannerAdPlacer.setPendingRequest(pendingRequest);
        return bannerAdPlacer;
    }

    private NativeAdPlacer createNativeAdPlacer(final Activity activity, final BannersPendingRequest pendingRequest) {
        final AdvertInfoProvider.AdvertType type = AdvertInfoProvider.AdvertType.NATIVE_AD;
        String advertId = infoProvider.getAdvertId(type, pendingRequest.placeName);

        // The large-or-small choice is fixed when the placer is built and is read from the request
        // that created it.
        NativeAdPlacer nativeAdPlacer = new NativeAdPlacer(activity, advertId, pendingRequest.getIsLargeVariant()) {

            @Override
            protected void advertBannerCreated(View advertBannerLayout) {
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                adParams.setMargins(0, 0, 0, 0);
                // Pinned to the top with zero margins; setAdPositionInPoints can move it
                // afterwards.
                adParams.gravity = Gravity.TOP;
                ViewGroup view = (ViewGroup) activity.findViewById(R.id.ads_layer);
                view.addView(advertBannerLayout, adParams);
            }

            @Override
            public void onReadyState() {
                Log.v(TAG, "OnReadyState native: " + pendingRequest.placeName);
                if (canShowNewBanners) {
                    showAdvertIfAnyReady(type, pendingRequest);
                }
            }

            @Override
            public void onShown() {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onDismissed() {
                reloadContent();
            }

            @Override
            public void onFailState(String error) {
                Log.d(TAG, "Native " + pendingRequest.placeName + " has failed to load: " + error);
                // A native placer retries loading after a failure, unlike the banner and
                // interstitial placers, which only log the error.
                reloadContent();
            }
        };
        nativeAdPlacer.setPendingRequest(pendingRequest);
        return nativeAdPlacer;
    }

    /**
     * Unlike cancelAdvert, this also drops the placer from visibleAds after dismissing it.
     */
    public synchronized void cancelInterstitial(String placeName){
        Log.d(TAG, "Cancel Interstitial: " + placeName);
        PendingRequestsPool.shared().removeByName(AdvertInfoProvider.AdvertType.INTERSTITIAL_AD, placeName);

        AdvertPlacer advertPlacer = findVisibleAd(placeName);
        if (advertPlacer != null) {
            advertPlacer.dismiss();
            visibleAds.remove(advertPlacer);
        }
    }

    /**
     * Linear search that returns the first placer whose name matches. placeName must not be null,
     * because equals is called on it.
     */
    private synchronized AdvertPlacer findVisibleAd(String placeName){
        for (AdvertPlacer ad : visibleAds) {
            if (placeName.equals(ad.getPlaceName())) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Counts only placers of the given type that are shown and were shown more than
     * REFRESH_TIME_MS ago.
     */
    private synchronized ArrayList<AdvertPlacer> findExpiredAdverts(AdvertInfoProvider.AdvertType type){
        ArrayList<AdvertPlacer> expired = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (AdvertPlacer ad : visibleAds) {
            // Only placers of the given type count: native ads, banners or interstitials.
            boolean ofType = type == AdvertInfoProvider.AdvertType.NATIVE_AD ? ad instanceof NativeAdPlacer
                    : type == AdvertInfoProvider.AdvertType.SMALL_BANNER_AD ? ad instanceof BannerAdPlacer
                    : ad instanceof InterstitialPlacer;
            if (ofType && ad.isAdvertShown()) {
                // For example, an ad shown at 1000 ms is checked at 25000 ms: 24000 > 20000, so it
                // is expired.
                long advertDuration = now - ad.getShownAtTime();
                if (advertDuration > REFRESH_TIME_MS) {
                    expired.add(ad);
                }
            }
        }

        return expired;
    }

    public void setAdVisibility(String placeName, boolean isVisible) {
        // For an unknown name, findVisibleAd returns null and that null is passed to the helper as
        // is; the same holds for the size, view and position methods below.
        AdvertUiPropertiesHelper.changeVisibility(findVisibleAd(placeName), isVisible);
    }

    public int getAdvertHeight(String placeName) {
        return AdvertUiPropertiesHelper.getAdvertHeight(findVisibleAd(placeName));
    }

    public int getAdvertWidth(String placeName) {
        return AdvertUiPropertiesHelper.getAdvertWidth(findVisibleAd(placeName));
    }

    public View getAdvertView(String placeName) {
        return AdvertUiPropertiesHelper.getAdvertView(findVisibleAd(placeName));
    }

    public void setAdPositionInPoints(String placeName, int x, int y) {
        AdvertUiPropertiesHelper.changeAdvertPosition(findVisibleAd(placeName), x, y);
    }

    public boolean isManagerReadyToShowAds() {
        // True once remote data has reached infoProvider, either on activity start or after setup.
        return infoProvider.hasData();
    }

    /**
     * Checks the configured URL with a 2 s connect timeout on the calling thread. It returns false
     * for a null URL, an I/O error or any response other than 200. After a successful check it
     * returns true, and it starts the HTML activity only when a context is available.
     */
    public boolean showHTMLBanner() {
        URL bannerURL = AppConfiguration.getInternalInterstitial();
        if (bannerURL == null) return false;

        try {
            HttpURLConnection connection = (HttpURLConnection) bannerURL.openConnection();
            connection.setConnectTimeout(2000);
            connection.connect();

            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK){
                return false;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            return false;
        }

        Context context = Cocos2dxActivity.getContext();
        Intent intent = new Intent(context, CustomHTMLInterActivity.class);
        // java.net.URL is Serializable, so the URL is passed whole under the key "banner_url".
        intent.putExtra("banner_url", bannerURL);
        if (context != null){
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Reloads shown ads whose last update is over 500 ms old. An ad updated 300 ms ago is skipped,
     * and one updated 800 ms ago is reloaded.
     */
    private synchronized  void invalidate(){
        for (AdvertPlacer ad : visibleAds) {
            long ageTime = System.currentTimeMillis() - ad.getUpdatedAtTime();
            if (ad.isAdvertShown() && ageTime > 500) {
                ad.reloadContent();
            }
        }
    }

    /**
     * Two separate paths run here. infoProvider is filled and the timer started on the main
     * looper, and the flags go to native code through BackendForNativeCode. No order between the
     * two is set.
     */
    private void setup(final RemoteData.Values remoteData){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                infoProvider.setupData(remoteData);
                scheduleTimer();
            }
        });

        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                upgradeOptionIsAvailable(remoteData.hasUnboughtApps);
                setChanceToShowBannerOnStart(remoteData.bannerOnStartFreq);
            }
        });
    }

    @Override
    public void onRemoteDataUpdateReceived(RemoteData.Values values) {
        setup(values);
    }

    @Override
    public void onRemoteDataInvalidated(boolean forced) {
        // An invalidated remote data set, and a purchase either way, each reload every shown ad
        // that has been on screen long enough.
        invalidate();
    }

    @Override
    public void purchaseCompletedWithSuccess() {
        invalidate();
    }

    @Override
    public void purchaseCompletedWithFailure() {
        invalidate();
    }

    /**
     * Implemented in native code and reached only through setup.
     */
    native public static void setChanceToShowBannerOnStart(int frequency);

    native public static void upgradeOptionIsAvailable(boolean hasUnboughtApps);

    /**
     * Runs on the UI thread. It first initializes MoPub with the ad unit id from resources if the
     * SDK is not yet initialized, then grants or revokes consent through MoPub's personal
     * information manager.
     */
    public static void setGDPRComplience(final boolean isAccepted) {
        ((Activity)Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            if (!MoPub.isSdkInitialized()) {
                final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(RunningApp.getApplication().getString(R.string.mopub_ad_unit_id)).build();
                MoPub.initializeSdk(RunningApp.getApplication(), sdkConfiguration, null);
            }

            final PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
            if (isAccepted) {
                personalInformationManager.grantConsent();
            } else {
                personalInformationManager.revokeConsent();
            }
        });
    }
}
