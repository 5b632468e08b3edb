// Plain stand-in for the Maps marker options (play-services-maps): the maps client is replaced as
// a whole, because its host, the Google Play services app, is not on this device.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
