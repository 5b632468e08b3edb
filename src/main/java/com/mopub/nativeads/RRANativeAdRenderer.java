/*
 * Renders a MoPub static native ad, then shows either a lone full-size main image or the standard
 * ad layout depending on the ad's type extra or its text. It also scans the ad's impression
 * tracker URLs for ones that use the app's own URL scheme, and logs a cross-promotion impression
 * for each whose host is impr.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.annimon.stream.Stream;
import com.appsflyer.share.CrossPromotionHelper;
import com.ralvenix.running_common.R;

public class RRANativeAdRenderer extends MoPubStaticNativeAdRenderer {

    private final ViewBinder mViewBinder;

    public RRANativeAdRenderer(ViewBinder viewBinder) {
        super(viewBinder);
        this.mViewBinder = viewBinder;
    }

    @Override
    public void renderAdView(final View view, final StaticNativeAd staticNativeAd) {
        super.renderAdView(view, staticNativeAd);
        final ImageView mainImageView = (ImageView) view.findViewById(R.id.native_ad_main_image_alone);
        final View standardAddLayout = view.findViewById(R.id.standard_add_layout);
        // Ads whose type extra is rra_ad, or whose text is exactly fullScreenNative, show only the
        // main image loaded from its URL; every other ad hides that image and shows the standard
        // layout.
        if ("rra_ad".equals(staticNativeAd.getExtra("type")) || "fullScreenNative".equals(staticNativeAd.getText())) {
            mainImageView.setVisibility(View.VISIBLE);
            standardAddLayout.setVisibility(View.GONE);
            NativeImageHelper.loadImageView(staticNativeAd.getMainImageUrl(), mainImageView);
        } else {
            mainImageView.setVisibility(View.GONE);
            standardAddLayout.setVisibility(View.VISIBLE);
        }
        final Context context = view.getContext();
        // Trackers are matched after trimming surrounding whitespace, but the untrimmed string is
        // what gets parsed into a Uri.
        Stream.of(staticNativeAd.getImpressionTrackers())
                .filter(url -> url.trim().startsWith(context.getString(R.string.app_url_scheme)))
                .forEach(url -> {
                    Uri uri = Uri.parse(url);
                    if (uri.getHost().equals("impr")) {
                        // The appId and c query parameters are passed on as they are; a missing
                        // parameter yields null.
                        CrossPromotionHelper.logCrossPromoteImpression(
                                context,
                                uri.getQueryParameter("appId"),
                                uri.getQueryParameter("c"));
                    }
                });
    }
}
