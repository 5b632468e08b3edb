/*
 * Carries a banner request for one place: show, hide and user-close events go to native methods
 * under the inherited placeName, and a flag records whether the large variant was asked for.
 */
package com.ralvenix.ad.internal;

public class BannersPendingRequest extends PendingRequest {
    protected boolean isLargeVariant = false;

    public BannersPendingRequest(String place) {
        super(place);
    }

    public void setLargeVariant(boolean isLargeVariant) {
        this.isLargeVariant = isLargeVariant;
    }

    public boolean getIsLargeVariant() {
        return isLargeVariant;
    }

    public void notifyShown() {
        this.requestHasResult(placeName, true);
    }

    public void notifyHidden() {
        this.requestHasResult(placeName, false);
    }

    public void notifyClosingAdvert() {
        this.advertClosedByUser(placeName);
    }


//-------------------- native --------------------

    protected native void requestHasResult(String place, boolean result);

    protected native void advertClosedByUser(String place);
}
