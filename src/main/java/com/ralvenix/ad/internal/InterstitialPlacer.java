/*
 * Runs a full-screen MoPub interstitial through the AdvertPlacer cycle. create makes the
 * interstitial and maps its load, fail, show, click and dismiss callbacks onto the placer's
 * methods. load and show pass straight through to it, and destroy releases it on the main thread.
 * Unlike the framed placers, it has no view of its own and needs no BannersPendingRequest. Setting
 * a request also schedules a lifetime callback.
 */
package com.ralvenix.ad.internal;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * A MoPub interstitial. When an InterstitialPendingRequest is set, onTimerExpired is called once its
 * lifetime has run out.
 */
public abstract class InterstitialPlacer extends AdvertPlacer {
    private static final String TAG = "InterstitialPlacer";
    private MoPubInterstitial interstitial;

    public InterstitialPlacer(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    protected void create() {
        interstitial = new MoPubInterstitial(activity, adUnitId);
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial ad) {
                contentLoaded();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode errorCode) {
                onFailState(errorCode.toString());
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial ad) {
                onShown();
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial ad) {
                onClicked();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial ad) {
                // This goes through dismissed rather than onDismissed so the shown flag is cleared
                // first, which lets place show the next loaded advert; dismissed ignores the call
                // if nothing was shown.
                dismissed();
            }
        });
    }

    @Override
    public void setPendingRequest(PendingRequest pendingRequest) {
        super.setPendingRequest(pendingRequest);
        if (pendingRequest instanceof InterstitialPendingRequest) {
            // The delay equals the request's lifeTimeMS, so the callback lands about when
            // isExpired starts returning true. For example, a 5000 ms request set just after it
            // was made expires about 5000 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimerExpired();
                }
            }, ((InterstitialPendingRequest) pendingRequest).lifeTimeMS);
        }
    }

    public void onTimerExpired() {
        Log.d(TAG, "Request lifetime over: " + getPlaceName());
    }

    @Override
    protected void load() {
        interstitial.load();
    }

    @Override
    protected void show() {
        interstitial.show();
    }

    /**
     * MoPub's own activity shows the interstitial and only the user closes it.
     */
    @Override
    protected void hide() {
    }

    @Override
    public void destroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitial.destroy();
            }
        });
    }
}
