// Plain stand-in for Play services' advertising id client, whose host (the Google Play services
// app) is not on this device: it answers as Play services does for a user who limits ad tracking,
// with no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {
        public String getId() {
            return null;
        }

        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
