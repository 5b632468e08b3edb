// Plain stand-in for Google Fit's Sessions API: keeps the sessions inserted, with their aggregate
// data points, in memory.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

public final class SessionsApi {
    private final List<SessionInsertRequest> sessions = new ArrayList<>();

    SessionsApi() {
    }

    public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        sessions.add(request);
        return new PendingResult<>(new Status(0));
    }

    /** The sessions inserted so far, oldest first. */
    public synchronized List<SessionInsertRequest> getInsertedSessions() {
        return new ArrayList<>(sessions);
    }
}
