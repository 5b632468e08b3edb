// Plain stand-in for Google Fit's History API: keeps the data points written to it in memory and
// answers reads from them: points of each data type in the time range (the latest ones when
// limited), or averages per time bucket for aggregate reads.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    private final List<DataPoint> points = new ArrayList<>();

    HistoryApi() {
    }

    /**
     * Reads are answered at once from points held in this process, which last only as long as it
     * does, unlike Google Fit, which keeps history in its own store.
     */
    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType dataType : request.getDataTypes()) {
            List<DataPoint> found = pointsOf(dataType, start, end);
            int limit = request.getLimit();
            if (limit > 0 && found.size() > limit) {
                found = found.subList(found.size() - limit, found.size());
            }
            DataSet dataSet = DataSet.create(sourceOf(dataType));
            for (DataPoint point : found) {
                dataSet.add(point);
            }
            dataSets.add(dataSet);
        }

        List<Bucket> buckets = new ArrayList<>();
        long duration = request.getBucketDuration(TimeUnit.MILLISECONDS);
        for (long from = start; duration > 0 && from < end; from += duration) {
            long to = Math.min(from + duration, end);
            List<DataSet> bucketSets = new ArrayList<>();
            // Every aggregate here is the mean of the input type's first field over the bucket,
            // kept in one field, unlike Google Fit, which sums deltas such as calories expended
            // and distance and gives weight summaries an average, maximum and minimum.
            for (DataType[] aggregate : request.getAggregates()) {
                DataSet dataSet = DataSet.create(sourceOf(aggregate[1]));
                List<DataPoint> found = pointsOf(aggregate[0], from, to - 1);
                if (!found.isEmpty()) {
                    float sum = 0;
                    for (DataPoint point : found) {
                        sum += point.getValue(aggregate[0].getFields().get(0)).asFloat();
                    }
                    DataPoint average = dataSet.createDataPoint();
                    average.setTimeInterval(from, to, TimeUnit.MILLISECONDS);
                    average.setFloatValues(sum / found.size());
                    dataSet.add(average);
                }
                bucketSets.add(dataSet);
            }
            buckets.add(new Bucket(bucketSets));
        }
        return new PendingResult<>(new DataReadResult(new Status(0), dataSets, buckets));
    }

    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        points.addAll(dataSet.getDataPoints());
        return new PendingResult<>(new Status(0));
    }

    /** Replaces the points of the data set's data type within the request's time interval. */
    public synchronized PendingResult<Status> updateData(GoogleApiClient client, DataUpdateRequest request) {
        DataSet dataSet = request.getDataSet();
        points.removeAll(pointsOf(dataSet.getDataType(), request.getStartTime(TimeUnit.MILLISECONDS),
                request.getEndTime(TimeUnit.MILLISECONDS)));
        points.addAll(dataSet.getDataPoints());
        return new PendingResult<>(new Status(0));
    }

    /** Points of the data type whose time lies in [start, end], oldest first. */
    private List<DataPoint> pointsOf(DataType dataType, long start, long end) {
        List<DataPoint> found = new ArrayList<>();
        for (DataPoint point : points) {
            long time = point.getEndTime(TimeUnit.MILLISECONDS);
            if (point.getDataType().equals(dataType) && time >= start && time <= end) {
                found.add(point);
            }
        }
        found.sort(Comparator.comparingLong(point -> point.getEndTime(TimeUnit.MILLISECONDS)));
        return found;
    }

    private static DataSource sourceOf(DataType dataType) {
        return new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_RAW).build();
    }
}
