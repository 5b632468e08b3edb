// Plain stand-in for the Maps polyline options (play-services-maps): the maps client is replaced
// as a whole, because its host, the Google Play services app, is not on this device.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private float width = 10;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
