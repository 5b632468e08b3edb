// Plain stand-in for Google Fit's DataUpdateRequest: a data set that replaces the points of its
// data type within a time interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {
    private DataSet dataSet;
    private long startTimeMillis;
    private long endTimeMillis;

    private DataUpdateRequest() {
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataUpdateRequest request = new DataUpdateRequest();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            request.startTimeMillis = timeUnit.toMillis(startTime);
            request.endTimeMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder setDataSet(DataSet dataSet) {
            request.dataSet = dataSet;
            return this;
        }

        /**
         * Builds without checks, whereas Google Fit's builder requires a data set, a time interval
         * and points within it.
         */
        public DataUpdateRequest build() {
            return request;
        }
    }
}
