// Plain stand-in for Google Fit's entry point: Fit keeps its data through the Google Play services
// app, which is not on this device, so its history and sessions APIs keep what is written in memory
// and answer reads from it.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Fitness {
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");

    public static final Scope SCOPE_ACTIVITY_READ_WRITE =
            new Scope("https://www.googleapis.com/auth/fitness.activity.write");
    public static final Scope SCOPE_BODY_READ_WRITE =
            new Scope("https://www.googleapis.com/auth/fitness.body.write");
    public static final Scope SCOPE_LOCATION_READ_WRITE =
            new Scope("https://www.googleapis.com/auth/fitness.location.write");

    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final ConfigApi ConfigApi = new ConfigApi();

    private Fitness() {
    }
}
