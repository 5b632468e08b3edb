// Plain stand-in for the Maps initializer (play-services-maps): maps draw through the Google Play
// services app, which is not on this device; the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MapsInitializer {

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
