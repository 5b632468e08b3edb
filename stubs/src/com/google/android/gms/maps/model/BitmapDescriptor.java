// Plain stand-in for a Maps marker image (play-services-maps): the maps client is replaced as a
// whole, because its host, the Google Play services app, is not on this device.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
