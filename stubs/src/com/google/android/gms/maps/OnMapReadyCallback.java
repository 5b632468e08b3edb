// Plain stand-in for the Maps ready callback (play-services-maps): the map is served by the stand-in
// MapView, as the Google Play services app is not on this device.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
