/*
 * Puts a MoPub banner view inside the frame that FramedAdvertPlacer makes. create builds the view
 * on the main thread and maps its listener onto the placer's states, load asks for a banner, and
 * destroy tears the view down on the main thread. A loaded banner stays out of sight until the
 * base class's place and show make the frame visible.
 */
package com.ralvenix.ad.internal;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * A MoPub banner in the frame.
 */
public abstract class BannerAdPlacer extends FramedAdvertPlacer {
    private final boolean testing;
    private MoPubView moPubView;

    public BannerAdPlacer(Activity activity, String adUnitId, boolean testing) {
        super(activity, adUnitId);
        this.testing = testing;
    }

    @Override
    protected void create() {
        // The super call has to come first, because it makes the frame that addView needs at the
        // end of this method.
        super.create();
        moPubView = new MoPubView(activity);
        moPubView.setAdUnitId(adUnitId);
        moPubView.setTesting(testing);
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                contentLoaded();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                onFailState(errorCode.toString());
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                onClicked();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        });
        frame.addView(moPubView);
    }

    @Override
    protected void load() {
        moPubView.loadAd();
    }

    @Override
    public void destroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                moPubView.destroy();
            }
        });
    }
}
