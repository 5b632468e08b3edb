package com.ralvenix.ad.internal;

/**
 * An interstitial request is valid for lifeTimeMS after it was made; later it can no longer be
 * shown.
 */
public class InterstitialPendingRequest extends PendingRequest {
    public final int lifeTimeMS;
    private final long createdAtTime = System.currentTimeMillis();

    public InterstitialPendingRequest(String placeName, int lifeTimeMS) {
        super(placeName);
        this.lifeTimeMS = lifeTimeMS;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - createdAtTime > lifeTimeMS;
    }
}
