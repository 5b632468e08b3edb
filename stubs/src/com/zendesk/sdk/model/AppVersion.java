// Stand-in for the Zendesk Support SDK 1.x (not served; a support-desk service): the application's
// version, read from its package.
package com.zendesk.sdk.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    private String versionName = "";
    private int versionCode;

    public AppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public String getAppVersionName() {
        return versionName;
    }

    public int getAppVersionCode() {
        return versionCode;
    }
}
