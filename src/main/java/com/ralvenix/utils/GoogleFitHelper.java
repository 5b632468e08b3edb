/*
 * Wraps one shared Google Play services fitness client for reading and writing Google Fit data.
 * attachFitnessClient or reAttachFitnessClient must build the client first, because every read and
 * write goes through the client field and most of them return early while it is null. Reads
 * (profile, weight history) deliver a Result object through a ResultCallback once the request
 * finishes or the ten-second wait runs out. Writes (weight, height, workout sessions) tag their
 * data with a raw data source named after the app and only log the returned status. The nested
 * UserProfile and WeightHistory classes carry read results, each with the request's Status.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.running_common.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressWarnings("WeakerAccess")
public class GoogleFitHelper {



    private static final String TAG = "GoogleFitHelper";

    /**
     * Activity the current client was built against; it is null before the first attach and after
     * disconnect, and attachFitnessClient uses it to choose its branch.
     */
    private FragmentActivity lastManagedActivity;
    /**
     * Created when the class loads and handed out by instance(), so every caller shares the one
     * client and managed activity below.
     */
    private static final GoogleFitHelper instance = new GoogleFitHelper();
    /**
     * Shared by all reads and writes; it is replaced each time reAttachFitnessClient runs, so
     * callbacks that read this field see the newest client.
     */
    private GoogleApiClient client = null;

    public static GoogleFitHelper instance() {
        return instance;
    }

    /**
     * Seconds that the read requests wait for a result before their callbacks are invoked.
     */
    private static final int DEFAULT_TIMEOUT = 10;
    /**
     * Thirty minutes in milliseconds (1000 * 60 * 30 = 1,800,000), used as a half-width, so update
     * requests cover one hour centred on the sample time.
     */
    private static final long TIME_MS_DELTA = 1000 * 60 * 30;

    /**
     * Three paths: with both a client and an activity already set, the client is rebuilt against
     * the new activity and reconnected; with no client, one is built with auto-management; with a
     * client but no activity (as after disconnect), the existing client is reconnected.
     */
    public void attachFitnessClient(final FragmentActivity activity, final TaskCompletionHandler handler) {
        if (client != null && lastManagedActivity != null) {
            reAttachFitnessClient(activity, handler);
            client.reconnect();
        }
        else {
            lastManagedActivity = activity;
            if (client == null) {
                // enableAutoManage ties the connection to the activity's lifecycle, so build()
                // alone is enough to start connecting, and unresolved failures reach the lambda
                // below, which reports them to the handler.
                client = new GoogleApiClient.Builder(activity)
                        .addApi(Fitness.HISTORY_API)
                        .addApi(Fitness.SESSIONS_API)
                        .addApi(Fitness.CONFIG_API)
                        .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                        .addScope(Fitness.SCOPE_BODY_READ_WRITE)
                        .addScope(Fitness.SCOPE_LOCATION_READ_WRITE)
                        .addConnectionCallbacks(
                                new GoogleApiClient.ConnectionCallbacks() {
                                    // Fires once Fit access is granted; the handler's success
                                    // callback runs before anything else here.
                                    @Override
                                    public void onConnected(Bundle bundle) {
                                        Log.i(TAG, "Connected!!!");
                                        if (handler != null) {
                                            handler.success();
                                            client.connect();
                                        }
                                    }
                                    @Override
                                    public void onConnectionSuspended(int cause) {
                                        Log.w(TAG, "Connection Suspended. Reason " + cause);
                                    }
                                })
                        .enableAutoManage(activity, connectionResult -> {
                            RemoteLog.log("Google Play services connection failed. Cause: " +
                                    connectionResult.toString());
                            if (handler != null) {
                                handler.error(connectionResult.toString());
                            }
                        })
                        .build();
            }
            else {
                client.reconnect();
            }
        }
    }

    /**
     * Builds a new client against the given activity and replaces the shared one, but does not
     * connect it; attachFitnessClient calls reconnect right after. Unlike the first build, this
     * client is not auto-managed and has no location scope, and failures go to the listener below
     * instead of to the handler.
     */
    public void reAttachFitnessClient(final FragmentActivity activity, final TaskCompletionHandler handler) {
        lastManagedActivity = activity;
        client = new GoogleApiClient.Builder(activity)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                .addScope(Fitness.SCOPE_BODY_READ_WRITE)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i(TAG, "Connected!!!");
                                if (handler != null) {
                                    handler.success();
                                    client.connect();
                                }
                            }
                            @Override
                            public void onConnectionSuspended(int cause) {
                                Log.w(TAG, "Connection Suspended. Reason " + cause);
                            }
                        })
                .addOnConnectionFailedListener(result -> {
                    // The error message may be null, and only a non-null message is sent to the
                    // remote log.
                    String cause = result.getErrorMessage();
                    if (cause != null) {
                        RemoteLog.logException(new Exception("Connection Result " + cause));
                    }

                    Log.i(TAG, "in OnConnectionFailedListener");
                    try {
                        // Shows the Play services resolution UI, such as the account or consent
                        // screen, for request code 1; the activity receives the outcome.
                        result.startResolutionForResult(activity, 1);
                    }
                    catch (IntentSender.SendIntentException e) {
                        Log.w(TAG, e);
                    }
                })
                .build();
    }

    /**
     * Connects first, because disableFit is only issued on a connected client. Once connected, it
     * clears the managed activity, disables Fit for this app and disconnects when that is done.
     * The client object is kept, so a later attachFitnessClient takes the reconnect path. The
     * callback runs once and removes itself, so that reconnect is not undone.
     */
    public void disconnect() {
        if (client != null) {
            client.connect();
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(final Bundle bundle) {
                    if (client != null) {
                        client.unregisterConnectionCallbacks(this);
                        lastManagedActivity = null;
                        if (client != null && client.isConnected()) {
                            Fitness.ConfigApi.disableFit(client).setResultCallback(status -> {
                                Log.i(TAG, "Disconnect " + status.getStatusMessage());
                                client.disconnect();
                            });
                        }
                    }
                }

                @Override
                public void onConnectionSuspended(final int cause) {
                    lastManagedActivity = null;
                }
            });
        }
    }

    /**
     * Reads the last year of weight and height history, one point per type because of setLimit(1).
     * The callback always receives a profile, even on failure; a type with no data keeps the
     * default of 0, which callers can treat as "unknown".
     */
    public void requestUserProfile(ResultCallback<UserProfile> callback) {
        final UserProfile profile = new UserProfile();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.YEAR, -1);
        long startTime = cal.getTimeInMillis();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_WEIGHT)
                .read(DataType.TYPE_HEIGHT)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .setLimit(1)
                .enableServerQueries()
                .build();

        Fitness.HistoryApi.readData(client, readRequest).setResultCallback(
                dataReadResult -> {
                    // Set before the success check, so the caller can tell a failed read from an
                    // empty one.
                    profile.status = dataReadResult.getStatus();
                    if (dataReadResult.getStatus().isSuccess()) {
                        for (final DataSet dataSet : dataReadResult.getDataSets()) {
                            final List<DataPoint> dataPoints = dataSet.getDataPoints();
                            if (dataPoints.size() > 0) {
                                final DataPoint point = dataPoints.get(0);
                                // Weight and height each have a single float field, so field 0 is
                                // the measurement; the data type then decides which profile slot
                                // receives it.
                                float value = point.getValue(point.getDataType().getFields().get(0)).asFloat();
                                if (point.getDataType().equals(DataType.TYPE_WEIGHT)) {
                                    profile.weight = value;
                                }
                                else if (point.getDataType().equals(DataType.TYPE_HEIGHT)) {
                                    profile.height = value;
                                }
                            }
                        }
                    }
                    // Called outside the success branch, so a failed or timed-out read still
                    // produces a callback.
                    callback.onResult(profile);
                }, DEFAULT_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Each pair is a (timestamp in milliseconds, weight) sample, and all of them go into one data
     * set under this app's raw weight source; a null or empty list sends nothing.
     */
    public void insertWeightSamples(List<Pair<Long, Float>> weightList) {
        if (client == null) return;
        if (weightList == null || weightList.size() == 0) return;

        final DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(AppConfiguration.getBundleId())
                .setDataType(DataType.TYPE_WEIGHT)
                .setName(Cocos2dxActivity.getContext().getString(R.string.app_name))
                .setStreamName(TAG)
                .setType(DataSource.TYPE_RAW)
                .build();

        final DataSet dataSet = DataSet.create(dataSource);

        for (Pair<Long, Float> pair : weightList) {
            final DataPoint dataPoint = dataSet.createDataPoint();
            dataPoint.setTimestamp(pair.first, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_WEIGHT).setFloat(pair.second);
            dataSet.add(dataPoint);
        }

        Fitness.HistoryApi.insertData(client, dataSet).setResultCallback(
                status -> Log.i(TAG, "insertWeightSamples: " + status)
        );
    }

    /**
     * Divides by 100 before storing, so 180 becomes 1.8; HealthKitWorker.readUserProfile
     * multiplies heights read back by 100, so the app side keeps units 100 times larger than those
     * stored here.
     */
    public void insertHeightSample(long when, float height) {
        insertHeightSample(client, when, height / 100f);
    }

    /**
     * Takes the height as already converted and writes it through an update request, which covers
     * the hour around the given time instead of appending a separate point.
     */
    public void insertHeightSample(GoogleApiClient apiClient, long when, float height) {
        if (apiClient == null) {
            return;
        }

        final DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(AppConfiguration.getBundleId())
                .setDataType(DataType.TYPE_HEIGHT)
                .setName(Cocos2dxActivity.getContext().getString(R.string.app_name))
                .setStreamName(TAG)
                .setType(DataSource.TYPE_RAW)
                .build();

        final DataSet dataSet = DataSet.create(dataSource);

        final DataPoint dataPoint = dataSet.createDataPoint();
        dataPoint.setTimestamp(when, TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_HEIGHT).setFloat(height);
        dataSet.add(dataPoint);

        // For when = 10:00 the interval is 09:30 to 10:30, which contains the new point's
        // timestamp.
        final DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setTimeInterval(when - TIME_MS_DELTA,
                        when + TIME_MS_DELTA, TimeUnit.MILLISECONDS)
                .setDataSet(dataSet)
                .build();

        Fitness.HistoryApi.updateData(apiClient, updateRequest).setResultCallback(
                status -> Log.i(TAG, "updateHeightSample: " + status)
        );
    }
    /**
     * Forwards to the overload below using the shared client.
     */
    public void updateWeightSample(long when, float newWeightInKg) {
        updateWeightSample(client, when, newWeightInKg);
    }

    /**
     * Writes a single weight point through an update request over a one-hour window. The point and
     * the window use the current time; the when argument appears only in the log line.
     */
    public void updateWeightSample(GoogleApiClient apiClient, long when, float newWeightInKg) {
        if (apiClient == null) return;

        Log.i(TAG, "new weight = " + newWeightInKg + " when: " + when + " Actual time: " + System.currentTimeMillis());
        // Taken once, so the point timestamp and the window centre are the same value.
        long now = System.currentTimeMillis();


        final DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(AppConfiguration.getBundleId())
                .setDataType(DataType.TYPE_WEIGHT)
                .setName(Cocos2dxActivity.getContext().getString(R.string.app_name))
                .setStreamName(TAG)
                .setType(DataSource.TYPE_RAW)
                .build();

        final DataSet dataSet = DataSet.create(dataSource);

        final DataPoint dataPoint = dataSet.createDataPoint();
        dataPoint.setTimestamp(now, TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_WEIGHT).setFloat(newWeightInKg);
        dataSet.add(dataPoint);

        final DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setTimeInterval(now - TIME_MS_DELTA,
                        now + TIME_MS_DELTA, TimeUnit.MILLISECONDS)
                .setDataSet(dataSet)
                .build();

        Fitness.HistoryApi.updateData(apiClient, updateRequest).setResultCallback(
                status -> Log.i(TAG, "updateWeightSample: " + status)
        );
    }

    /**
     * Reads daily weight summaries and passes the average of each day to the callback as
     * (timestamp in milliseconds, average weight) pairs. A null fromTimestamp starts the range one
     * year before now.
     */
    private void requestWeightHistory(ResultCallback<WeightHistory> callback,
                                             Long fromTimestamp) {
        if (client == null) return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        long endTime = cal.getTimeInMillis();

        long startTime;
        // Only the default start moves the calendar back; an explicit start is used as given, with
        // the end always at the current time.
        if (fromTimestamp == null) {
            cal.add(Calendar.YEAR, -1);
            startTime = cal.getTimeInMillis();
        }
        else {
            startTime = fromTimestamp;
        }


        // Asks for the weight summary aggregate, bucketed by day, so each bucket can hold one
        // point with average, maximum and minimum fields.
        final DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_WEIGHT, DataType.AGGREGATE_WEIGHT_SUMMARY)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .enableServerQueries()
                .bucketByTime(1, TimeUnit.DAYS)
                .build();

        Fitness.HistoryApi.readData(client, readRequest).setResultCallback(
                dataReadResult -> {
                    WeightHistory history = new WeightHistory();
                    history.status = dataReadResult.getStatus();
                    // Unlike requestUserProfile, this loop does not check the status; a failed
                    // read normally has no buckets, so the history comes back empty with that
                    // status.
                    for (final Bucket bucket : dataReadResult.getBuckets()) {
                        final List<DataPoint> points =
                                bucket.getDataSet(DataType.AGGREGATE_WEIGHT_SUMMARY).getDataPoints();
                        for (DataPoint point : points) {
                            Pair<Long, Float> averageWeight = new Pair<>(
                                    point.getTimestamp(TimeUnit.MILLISECONDS),
                                    point.getValue(Field.FIELD_AVERAGE).asFloat());
                            history.samples.add(averageWeight);
                        }
                    }

                    callback.onResult(history);

                }, DEFAULT_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Runs the insert on AsyncTask's shared background executor, so the calling thread does not
     * wait for session and data source setup.
     */
    public void syncWorkouts(String workoutTypeIdentifier,
                                    final String workoutTypeStr,
                                    Date start,
                                    Date end,
                                    float energyBurnedKcal,
                                    float distanceMeters,
                                    long duration) {
        // The client field is read when the task runs, not when syncWorkouts is called, so a
        // client replaced in between is the one used.
        AsyncTask.execute(() ->
                insertWorkoutStats(client, workoutTypeIdentifier, workoutTypeStr, start, end,
                        energyBurnedKcal, distanceMeters, duration));
    }

    public void syncWorkouts(GoogleApiClient apiClient,
                                    String workoutTypeIdentifier,
                                    final String workoutTypeStr,
                                    Date start,
                                    Date end,
                                    float energyBurnedKcal,
                                    float distanceMeters,
                                    long duration) {
        AsyncTask.execute(() ->
                insertWorkoutStats(apiClient, workoutTypeIdentifier, workoutTypeStr, start, end,
                        energyBurnedKcal, distanceMeters, duration));
    }

    /**
     * Records one workout as a Fit session with activity "running", plus calories and distance
     * points that each span the whole session. Start and end come from the dates, and duration is
     * the active time in milliseconds.
     */
    public void insertWorkoutStats(GoogleApiClient apiClient,
                                          String workoutTypeIdentifier,
                                          final String workoutTypeStr,
                                          Date startDate,
                                          Date endDate,
                                          float energyBurnedKcal,
                                          float distanceMeters,
                                          long duration) {
        if (apiClient == null) {
            return;
        }

        Log.d(TAG, "insert " + startDate + "|" + endDate + "|" + energyBurnedKcal);

        // A null date throws here, outside the try block, and that exception is not caught below.
        long start = startDate.getTime();
        long end = endDate.getTime();

        // The session gets two aggregate data types associated with it - calories + distance.
        try {
            // The identifier passed by the caller becomes the session identifier, so it needs to
            // be unique for each workout.
            Session session = new Session.Builder()
                    .setName(workoutTypeStr)
                    .setActivity("running")// see list of accepted activities
                    .setStartTime(start, TimeUnit.MILLISECONDS)
                    .setEndTime(end, TimeUnit.MILLISECONDS)
                    // Unique identifier of this workout session.
                    .setIdentifier(workoutTypeIdentifier)
                    .setActiveTime(duration, TimeUnit.MILLISECONDS)
                    .build();

            DataSource caloriesDataSource = new DataSource.Builder()
                    .setAppPackageName(AppConfiguration.getBundleId())
                    .setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                    .setName(Cocos2dxActivity.getContext().getString(R.string.app_name))
                    .setStreamName(TAG)
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSource distanceDataSource = new DataSource.Builder()
                    .setAppPackageName(AppConfiguration.getBundleId())
                    .setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                    .setName(Cocos2dxActivity.getContext().getString(R.string.app_name))
                    .setStreamName(TAG)
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // Each aggregate point covers start to end and holds a single float value, which is
            // what the two aggregate types take.
            DataPoint caloriesPoint = DataPoint.create(caloriesDataSource);
            caloriesPoint.setTimeInterval(start, end, TimeUnit.MILLISECONDS);
            caloriesPoint.setFloatValues(energyBurnedKcal);

            DataPoint distancePoint = DataPoint.create(distanceDataSource);
            distancePoint.setTimeInterval(start, end, TimeUnit.MILLISECONDS);
            distancePoint.setFloatValues(distanceMeters);

            SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                    .setSession(session)
                    .addAggregateDataPoint(caloriesPoint)
                    .addAggregateDataPoint(distancePoint)
                    .build();

            Fitness.SessionsApi.insertSession(apiClient, insertRequest).setResultCallback(
                    status -> Log.i(TAG, "insertWorkoutStats: " + status));
        }
        catch (IllegalArgumentException e) {
            // Builder validation errors come in as IllegalArgumentException; the workout is then
            // not sent, and the error is only logged.
            Log.wtf(TAG, e);
        }
    }

    /**
     * Private, so the single static instance above is the only one that exists.
     */
    private GoogleFitHelper() {
    }

    // Public members and structs
    public static class UserProfile implements Result {
        /**
         * Stay 0 unless requestUserProfile finds a point of that type; the values are filled in
         * directly by the enclosing class.
         */
        private float height;
        private float weight;
        @SuppressWarnings("FieldCanBeLocal")
        private Status status;

        public float getHeight() {
            return height;
        }

        public float getWeight() {
            return weight;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            return String.format("{height: %f, weight: %f, status: %s}", height, weight, status.toString());
        }

        private UserProfile() {
        }
    }

    public static class WeightHistory implements Result {
        /**
         * Set by requestWeightHistory before the callback runs; toString reads it.
         */
        private Status status;
        /**
         * Filled in bucket order by requestWeightHistory, so samples come out in time order.
         */
        private final List<Pair<Long, Float>> samples = new ArrayList<>();

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Returns the list itself, not a copy, so changes made by the caller show up in this
         * history.
         */
        public List<Pair<Long, Float>> getSamples() {
            return samples;
        }

        @Override
        public String toString() {
            return String.format("{%s, %s}", samples.toString(), status.toString());
        }
    }
}
