package com.ralvenix.ad.internal;

import com.ralvenix.data.RemoteData;

import java.util.Map;

/**
 * Answers which MoPub ad unit serves an advert type at a place, from the remote data.
 */
public class AdvertInfoProvider {

    public enum AdvertType {
        NATIVE_AD,
        SMALL_BANNER_AD,
        INTERSTITIAL_AD
    }

    /**
     * The game passes these by ordinal, so the order is shared with the native code.
     */
    public enum BannerType {
        NATIVE_AD,
        NATIVE_AD_WITH_IMAGE,
        SMALL_BANNER
    }

    private RemoteData.Values data = null;

    public boolean hasData() {
        return data != null;
    }

    public void setupData(RemoteData.Values remoteData) {
        data = remoteData;
    }

    /**
     * Ad unit ids by place name for the type.
     */
    private Map<String, String> advertIdsOfType(AdvertType type) {
        switch (type) {
            case NATIVE_AD:
                return data.nativeAdUnits;
            case SMALL_BANNER_AD:
                return data.bannerAdUnits;
            default:
                return data.interstitialAdUnits;
        }
    }

    /**
     * Returns an empty id when the remote data names no ad unit for the place.
     */
    public String getAdvertId(AdvertType type, String place) {
        if (data == null) return "";
        Map<String, String> ids = advertIdsOfType(type);
        String id = ids != null ? ids.get(place) : null;
        return id != null ? id : "";
    }

    /**
     * A request can be served while an ad unit exists for its place and, for an interstitial, its
     * lifetime has not run out.
     */
    public boolean isAdvertCanBeShownForRequest(AdvertType type, PendingRequest request) {
        if (getAdvertId(type, request.placeName).isEmpty()) return false;
        return !(request instanceof InterstitialPendingRequest) || !((InterstitialPendingRequest) request).isExpired();
    }
}
