// Plain stand-in for Play services' advertising id client: the id is read through the Google Play
// services app, which is not on this device, so the lookup fails as it does without it.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available");
    }

    public static class Info {
        public String getId() {
            return null;
        }
    }
}
