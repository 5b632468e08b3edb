// Plain stand-in for the Maps coordinate (play-services-maps): the maps client is replaced as a
// whole, because its host, the Google Play services app, is not on this device.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
