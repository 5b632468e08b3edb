// Plain stand-in for Google Fit's DataReadRequest: the data types to read as points, or to
// aggregate into time buckets, over a time range, with an optional limit on points per type.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> dataTypes = new ArrayList<>();
    private final List<DataType[]> aggregates = new ArrayList<>();
    private long startTimeMillis;
    private long endTimeMillis;
    private int limit;
    private long bucketDurationMillis;

    private DataReadRequest() {
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    /** Each entry is the input data type and the aggregate data type made from it. */
    public List<DataType[]> getAggregates() {
        return aggregates;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    /** 0 means no limit. */
    public int getLimit() {
        return limit;
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder read(DataType dataType) {
            request.dataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            request.aggregates.add(new DataType[] {inputDataType, outputDataType});
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            request.startTimeMillis = timeUnit.toMillis(start);
            request.endTimeMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder setLimit(int limit) {
            request.limit = limit;
            return this;
        }

        /** The stand-in keeps all data on the device, so there is no server to ask. */
        public Builder enableServerQueries() {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            request.bucketDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public DataReadRequest build() {
            return request;
        }
    }
}
