/*
 * Loads MoPub static native adverts and renders each one into the frame that FramedAdvertPlacer
 * makes. create sets up the request object and a view binder that maps the advert's title, text,
 * icon and call-to-action onto the layout, and it adds the main image only for the large variant.
 * Each load makes one request. Each delivered advert is rendered at once in place of the previous
 * one and then reported ready, so the frame already holds it when place shows it.
 */
package com.ralvenix.ad.internal;

import android.app.Activity;
import android.view.View;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RRANativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.ralvenix.running_common.R;

/**
 * A MoPub static native advert in the frame, rendered by RRANativeAdRenderer; the large variant
 * also shows the main image.
 */
public abstract class NativeAdPlacer extends FramedAdvertPlacer {
    private final boolean large;
    private MoPubNative moPubNative;
    private NativeAd nativeAd;

    public NativeAdPlacer(Activity activity, String adUnitId, boolean large) {
        super(activity, adUnitId);
        this.large = large;
    }

    @Override
    protected void create() {
        super.create();
        moPubNative = new MoPubNative(activity, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd ad) {
                // Rendering comes before contentLoaded, so the frame's content is ready by the
                // time onReadyState fires; the frame itself stays GONE until the advert is shown.
                showContent(ad);
                contentLoaded();
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                onFailState(errorCode.toString());
            }
        });
        ViewBinder.Builder binder = new ViewBinder.Builder(large ? R.layout.native_ad_with_image : R.layout.native_ad)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .iconImageId(R.id.native_ad_icon_image)
                .callToActionId(R.id.native_ad_call_to_action);
        if (large) {
            binder.mainImageId(R.id.native_ad_main_image);
        }
        moPubNative.registerAdRenderer(new RRANativeAdRenderer(binder.build()));
    }

    /**
     * Renders the new advert into the frame in place of the previous one.
     */
    private void showContent(NativeAd ad) {
        // Only one advert is held at a time, and the previous one is destroyed before the new one
        // takes its place.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {
            }

            @Override
            public void onClick(View view) {
                onClicked();
            }
        });
        View adView = ad.createAdView(activity, frame);
        ad.renderAdView(adView);
        ad.prepare(adView);
        // Each delivered advert brings a fresh view, so clearing the frame first keeps exactly one
        // advert view in it.
        frame.removeAllViews();
        frame.addView(adView);
    }

    @Override
    protected void load() {
        moPubNative.makeRequest();
    }

    @Override
    public void destroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                moPubNative.destroy();
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
            }
        });
    }
}
