// Plain stand-in for Google Fit's Config API: disabling Fit for the app has nothing to revoke here.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ConfigApi {

    ConfigApi() {
    }

    public PendingResult<Status> disableFit(GoogleApiClient client) {
        return new PendingResult<>(new Status(0, "Fit disabled"));
    }
}
