// Plain stand-in for the Maps marker image factory (play-services-maps): the maps client is
// replaced as a whole, because its host, the Google Play services app, is not on this device.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
