// Stand-in for the Zendesk Support SDK 1.x (not served; a support-desk service): the device's
// model and system version, as ticket metadata.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    public DeviceInfo(Context context) {
    }

    public Map<String, String> getDeviceInfoAsMapForMetaData() {
        Map<String, String> metaData = new HashMap<>();
        metaData.put("device_model", Build.MODEL);
        metaData.put("device_os", Build.VERSION.RELEASE);
        metaData.put("device_api", String.valueOf(Build.VERSION.SDK_INT));
        return metaData;
    }
}
