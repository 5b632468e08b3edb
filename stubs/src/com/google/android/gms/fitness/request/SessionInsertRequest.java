// Plain stand-in for Google Fit's SessionInsertRequest: a session and its aggregate data points.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionInsertRequest {
    private Session session;
    private final List<DataPoint> aggregateDataPoints = new ArrayList<>();

    private SessionInsertRequest() {
    }

    public Session getSession() {
        return session;
    }

    public List<DataPoint> getAggregateDataPoints() {
        return aggregateDataPoints;
    }

    public static final class Builder {
        private final SessionInsertRequest request = new SessionInsertRequest();

        public Builder setSession(Session session) {
            request.session = session;
            return this;
        }

        public Builder addAggregateDataPoint(DataPoint dataPoint) {
            request.aggregateDataPoints.add(dataPoint);
            return this;
        }

        /**
         * Builds without checks, whereas Google Fit's builder requires a session that has an end
         * time.
         */
        public SessionInsertRequest build() {
            return request;
        }
    }
}
