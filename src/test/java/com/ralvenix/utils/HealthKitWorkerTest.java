/*
 * Robolectric tests of HealthKitWorker's bridge to Google Fit. Connecting reads weight and height
 * from Fit into CouchbaseDAO, then tells the game notifyProfileRead() followed by
 * notifyConnected(); this holds on repeated requests and after a disconnect. Logged weight and
 * height read back through the same path. A saved workout is inserted as a Fit session whose
 * totals are checked through Fitness.SessionsApi.getInsertedSessions. Each test starts
 * WLMainActivity and drains GameCalls first.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.CouchbaseDAO;

import org.cocos2dx.lib.GameCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HealthKitWorkerTest {

    @Before
    public void startGame() {
        // A static flag that survives between tests, reset before the activity is built.
        RunningApp.isRunningNow = false;
        Robolectric.buildActivity(WLMainActivity.class).setup();
        idle();
        GameCalls.take();
    }

    @Test
    public void connectReadsProfileIntoDatabaseThenTellsGame() {
        long now = System.currentTimeMillis();
        // Weight is written in kilograms and height in metres, both stamped now.
        writeToFit(DataType.TYPE_WEIGHT, now, 81.5f);
        writeToFit(DataType.TYPE_HEIGHT, now, 1.76f);

        HealthKitWorker.requestHealthPermissions();
        idle();

        assertTrue(HealthKitWorker.isHKFullyAuthorized());
        assertEquals(81.5, CouchbaseDAO.getWeight(), 0.001);
        // Height is read back into the DAO in centimetres: 1.76 m becomes 176.
        assertEquals(176f, CouchbaseDAO.getHeight(), 0.001);
        // Order matters: the profile is stored and announced before the connection is.
        assertEquals("notifyProfileRead()\nnotifyConnected()\n", fitCalls());

        // Asked again, the helper builds a fresh client and connects it.
        HealthKitWorker.requestHealthPermissions();
        idle();
        assertEquals("notifyProfileRead()\nnotifyConnected()\n", fitCalls());

        // Disconnected, Fit can be connected again and stays connected.
        GoogleFitHelper.instance().disconnect();
        idle();
        HealthKitWorker.requestHealthPermissions();
        idle();
        assertEquals("notifyProfileRead()\nnotifyConnected()\n", fitCalls());
        // The private client field is read by reflection to check that the new connection is live.
        assertTrue(((GoogleApiClient) ReflectionHelpers.getField(GoogleFitHelper.instance(), "client")).isConnected());
    }

    @Test
    public void loggedWeightAndHeightAreReadBack() {
        connect();
        HealthKitWorker.logWeight(72.5);
        // Logged in centimetres, and read back as 181.
        HealthKitWorker.logHeight(181);
        HealthKitWorker.readUserProfile();
        idle();
        assertEquals(72.5, CouchbaseDAO.getWeight(), 0.001);
        assertEquals(181f, CouchbaseDAO.getHeight(), 0.001);
        assertEquals("notifyProfileRead()\n", fitCalls());

        // A new weight replaces the one logged within the last half hour.
        HealthKitWorker.logWeight(70.1);
        HealthKitWorker.readUserProfile();
        idle();
        assertEquals(70.1, CouchbaseDAO.getWeight(), 0.001);
    }

    @Test
    public void workoutIsInsertedAsSessionWithItsTotals() throws Exception {
        connect();
        // Distance 5200 m and 310.5 kcal; start, end and active time are in seconds, so
        // 1700001800.5 s becomes 1700001800500 ms and 1750.25 s becomes 1750250 ms.
        HealthKitWorker.saveNewWorkout("w-17", "Evening run", 5200, 310.5, 1700000000.0, 1700001800.5, 1750.25);
        CountDownLatch queued = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time on the default serial executor, so the latch
        // opens only after tasks queued before it have run.
        AsyncTask.execute(queued::countDown);
        assertTrue(queued.await(10, TimeUnit.SECONDS));

        List<SessionInsertRequest> sessions = Fitness.SessionsApi.getInsertedSessions();
        // Takes the last insert, since earlier calls may have inserted other sessions.
        SessionInsertRequest request = sessions.get(sessions.size() - 1);
        Session session = request.getSession();
        assertEquals("w-17", session.getIdentifier());
        assertEquals("Evening run", session.getName());
        assertEquals(1700000000000L, session.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(1700001800500L, session.getEndTime(TimeUnit.MILLISECONDS));
        assertEquals(1750250L, session.getActiveTime(TimeUnit.MILLISECONDS));

        // Exactly two totals, calories first and distance second, each spanning the whole session.
        List<DataPoint> totals = request.getAggregateDataPoints();
        assertEquals(2, totals.size());
        assertEquals(DataType.AGGREGATE_CALORIES_EXPENDED, totals.get(0).getDataType());
        assertEquals(310.5f, valueOf(totals.get(0)), 0.001f);
        assertEquals(DataType.AGGREGATE_DISTANCE_DELTA, totals.get(1).getDataType());
        assertEquals(5200f, valueOf(totals.get(1)), 0.001f);
        for (DataPoint total : totals) {
            assertEquals(1700000000000L, total.getStartTime(TimeUnit.MILLISECONDS));
            assertEquals(1700001800500L, total.getEndTime(TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Connects and discards the calls the connection made, so later checks see only their own.
     */
    private static void connect() {
        HealthKitWorker.requestHealthPermissions();
        idle();
        GameCalls.take();
    }

    private static void writeToFit(DataType type, long when, float value) {
        // A raw data source of another app's package, with one point of the given type at the
        // given time, inserted with no client.
        DataSet dataSet = DataSet.create(new DataSource.Builder().setAppPackageName("com.example.scale")
                .setDataType(type).setType(DataSource.TYPE_RAW).build());
        DataPoint point = dataSet.createDataPoint().setTimestamp(when, TimeUnit.MILLISECONDS);
        point.setFloatValues(value);
        dataSet.add(point);
        Fitness.HistoryApi.insertData(null, dataSet);
    }

    private static float valueOf(DataPoint point) {
        // Each Fit data type checked here carries its value in its first field, read as a float.
        return point.getValue(point.getDataType().getFields().get(0)).asFloat();
    }

    /** The calls of this area that reached the game since the last look. */
    private static String fitCalls() {
        // Keeps only the two Fit notifications, so other game calls do not break the string
        // comparisons.
        StringBuilder calls = new StringBuilder();
        for (String call : GameCalls.take().split("\n")) {
            if (call.startsWith("notifyProfileRead") || call.startsWith("notifyConnected")) {
                calls.append(call).append('\n');
            }
        }
        return calls.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
