/*
 * Keeps the ad placers of one cache in three insertion-ordered lists (small banners, native ads,
 * interstitials) and hands them out for display. cacheAdvert sorts a placer into its list by
 * AdvertType, getCachedAdvertOfType chooses one placeable entry, and the find methods look placers
 * up by place name or by placement state. findAdvertWithPlace remembers its last result in
 * lastSearchableAdvertPlacer, which clear resets. moveAdvertToEndOfCache reorders a list, which
 * changes which entry the first-match searches return.
 */
package com.ralvenix.ad.internal;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class CachedAdvertsOfType {
    private final ArrayList<BannerAdPlacer> cachedSmallBanners = new ArrayList();
    private final ArrayList<NativeAdPlacer> cachedNativeAds = new ArrayList();
    private final ArrayList<InterstitialPlacer> cachedInterstitials = new ArrayList();
    /**
     * One-entry memo of the last findAdvertWithPlace result, possibly null; it is package-visible,
     * so other classes in the package can read or reset it.
     */
    AdvertPlacer lastSearchableAdvertPlacer = null;

    public void cacheAdvert(AdvertInfoProvider.AdvertType type, AdvertPlacer advert) {
        // Each case casts to the class of its list, so a placer whose class does not fit the type
        // throws ClassCastException. Other types are ignored, and the same placer can be added
        // twice because the lists allow duplicates.
        switch (type) {
            case SMALL_BANNER_AD:
                this.cacheSmallBanner((BannerAdPlacer) advert);
                break;
            case NATIVE_AD:
                this.cacheNativeAd((NativeAdPlacer) advert);
                break;
            case INTERSTITIAL_AD:
                this.cacheInterstitial((InterstitialPlacer) advert);
                break;
            default:
                break;
        }

    }

    public void clear() {
        this.cachedSmallBanners.clear();
        this.cachedNativeAds.clear();
        this.cachedInterstitials.clear();
        // The memo is reset too, so a later search cannot return a placer that is no longer in any
        // list.
        this.lastSearchableAdvertPlacer = null;
    }

    public boolean isEmpty() {
        return this.cachedSmallBanners.isEmpty() && this.cachedNativeAds.isEmpty() && this.cachedInterstitials.isEmpty();
    }

    protected void cacheSmallBanner(BannerAdPlacer smallBanner) {
        this.cachedSmallBanners.add(smallBanner);
    }

    protected void cacheNativeAd(NativeAdPlacer nativeAd) {
        this.cachedNativeAds.add(nativeAd);
    }

    protected void cacheInterstitial(InterstitialPlacer interstitial) {
        this.cachedInterstitials.add(interstitial);
    }

    /**
     * Returns null when nothing is placeable or when the type is not one of the three cached
     * kinds.
     */
    public AdvertPlacer getCachedAdvertOfType(AdvertInfoProvider.AdvertType type) {
        AdvertPlacer result = null;
        switch (type) {
            case SMALL_BANNER_AD:
                result = this.getCachedSmallBanner();
                break;
            case NATIVE_AD:
                result = this.getCachedNativeAd();
                break;
            case INTERSTITIAL_AD:
                result = this.getCachedInterstitials();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Never returns null: an unknown type gives an empty array. The array is a fresh copy, so
     * later changes to the lists do not affect it.
     */
    public AdvertPlacer[] getCachedAdvertsOfType(AdvertInfoProvider.AdvertType type) {
        AdvertPlacer[] result = null;
        switch (type) {
            case SMALL_BANNER_AD:
                result = new AdvertPlacer[this.cachedSmallBanners.size()];
                this.cachedSmallBanners.toArray(result);
                break;
            case NATIVE_AD:
                result = new AdvertPlacer[this.cachedNativeAds.size()];
                this.cachedNativeAds.toArray(result);
                break;
            case INTERSTITIAL_AD:
                result = new AdvertPlacer[this.cachedInterstitials.size()];
                this.cachedInterstitials.toArray(result);
                break;
            default:
                break;
        }
        if (result == null) {
            result = new AdvertPlacer[0];
        }
        return result;
    }

    /**
     * Scans from the front and returns the first banner that is ready and not yet placed, or null
     * when none qualifies.
     */
    protected BannerAdPlacer getCachedSmallBanner() {
        if (!this.cachedSmallBanners.isEmpty()) {
            BannerAdPlacer smallBanner = null;
            Iterator<BannerAdPlacer> iterator = this.cachedSmallBanners.iterator();
            while (iterator.hasNext()) {
                BannerAdPlacer iterSmallBanner = iterator.next();
                if (iterSmallBanner.isReadyForPlacement() && !iterSmallBanner.isPlacedAlready()) {
                    smallBanner = iterSmallBanner;
                    break;
                }
            }
            return smallBanner;
        } else {
            return null;
        }
    }

    /**
     * Same rule as for small banners (first entry that is ready and not placed), with a debug log
     * on a hit.
     */
    protected NativeAdPlacer getCachedNativeAd() {
        if (!this.cachedNativeAds.isEmpty()) {
            NativeAdPlacer nativeAd = null;
            Iterator<NativeAdPlacer> iterator = this.cachedNativeAds.iterator();
            while (iterator.hasNext()) {
                NativeAdPlacer iterNativeAd = iterator.next();
                if (iterNativeAd.isReadyForPlacement() && !iterNativeAd.isPlacedAlready()) {
                    nativeAd = iterNativeAd;
                    Log.d("RAdvert", "getCachedNativeAd found banner" + nativeAd.toString() + " trying to show");
                    break;
                }

            }
            return nativeAd;
        } else {
            return null;
        }
    }

    // Returns the last interstitial in the cache that is not placed yet.
    protected InterstitialPlacer getCachedInterstitials() {
        if (!this.cachedInterstitials.isEmpty()) {
            InterstitialPlacer readyInterstitial = null;
            Iterator<InterstitialPlacer> iterator = this.cachedInterstitials.iterator();

            // There is no break, so each later unplaced entry overwrites the earlier pick, and
            // readiness is not checked. For [A placed, B unplaced, C unplaced] the result is C.
            while (iterator.hasNext()) {
                InterstitialPlacer interstitial = iterator.next();
                if (!interstitial.isPlacedAlready()) {
                    readyInterstitial = interstitial;
                }
            }

            return readyInterstitial;
        } else {
            return null;
        }
    }

    public AdvertPlacer findAdvertWithPlace(String name) {
        AdvertPlacer result = null;
        // The memo is used only while it still reports the asked place; otherwise the lists are
        // searched in the order native, small banner, interstitial. A name present in both native
        // and banner lists resolves to the native placer.
        if (this.lastSearchableAdvertPlacer != null && this.lastSearchableAdvertPlacer.hasCurrentPlace(name)) {
            result = this.lastSearchableAdvertPlacer;
        } else {
            result = this.findAdvertWithPlace(AdvertInfoProvider.AdvertType.NATIVE_AD, name);
            if (result == null) {
                result = this.findAdvertWithPlace(AdvertInfoProvider.AdvertType.SMALL_BANNER_AD, name);
            }

            if (result == null) {
                result = this.findAdvertWithPlace(AdvertInfoProvider.AdvertType.INTERSTITIAL_AD, name);
            }

            // Stored even when null, so a miss replaces the previous memo.
            this.lastSearchableAdvertPlacer = result;
        }

        return result;
    }

    /**
     * Returns the first entry in list order that is already placed, or null when none is placed or
     * the type is not cached.
     */
    public AdvertPlacer findPlacedAdvertWithType(AdvertInfoProvider.AdvertType advertType) {
        AdvertPlacer[] relatedStorage;
        relatedStorage = this.getCachedAdvertsOfType(advertType);
        int length = relatedStorage.length;

        for (int i = 0; i < length; ++i) {
            AdvertPlacer entry = relatedStorage[i];
            if (entry.isPlacedAlready()) {
                return entry;
            }
        }

        return null;
    }

    /**
     * First entry in list order whose current place equals the name; callers get null on no match.
     */
    public AdvertPlacer findAdvertWithPlace(AdvertInfoProvider.AdvertType advertType, String name) {
        AdvertPlacer[] relatedStorage;
        relatedStorage = this.getCachedAdvertsOfType(advertType);
        int length = relatedStorage.length;

        for (int i = 0; i < length; ++i) {
            AdvertPlacer entry = relatedStorage[i];
            if (entry.hasCurrentPlace(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Remove then add moves the placer to the tail; remove takes only the first equal entry, so
     * with duplicates one copy moves. The cast runs before the null check, so a placer of the
     * wrong class throws, while null is ignored. Banner and native lookups scan from the front, so
     * a moved placer is tried last; for interstitials the last unplaced entry wins, so moving one
     * to the end makes it the preferred pick.
     */
    public void moveAdvertToEndOfCache(AdvertPlacer advertPlacer, AdvertInfoProvider.AdvertType advertType) {
        switch (advertType) {
            case SMALL_BANNER_AD:
                BannerAdPlacer bannerAdPlacer = (BannerAdPlacer)advertPlacer;
                if (bannerAdPlacer != null && cachedSmallBanners.contains(bannerAdPlacer)) {
                    cachedSmallBanners.remove(bannerAdPlacer);
                    cachedSmallBanners.add(bannerAdPlacer);
                }
                break;

            case NATIVE_AD:
                NativeAdPlacer nativeAdPlacer = (NativeAdPlacer)advertPlacer;
                if (nativeAdPlacer != null && cachedNativeAds.contains(nativeAdPlacer)) {
                    cachedNativeAds.remove(nativeAdPlacer);
                    cachedNativeAds.add(nativeAdPlacer);
                }
                break;

            case INTERSTITIAL_AD:
                InterstitialPlacer interstitialPlacer = (InterstitialPlacer)advertPlacer;
                if (interstitialPlacer != null && cachedInterstitials.contains(interstitialPlacer)) {
                    cachedInterstitials.remove(interstitialPlacer);
                    cachedInterstitials.add(interstitialPlacer);
                }
                break;

            default:
                break;
        }
    }
}
