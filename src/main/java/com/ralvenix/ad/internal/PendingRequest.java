package com.ralvenix.ad.internal;

/**
 * A request from the game to show an advert at a named place.
 */
public class PendingRequest {
    public String placeName;

    public PendingRequest(String placeName) {
        this.placeName = placeName;
    }
}
