/*
 * Robolectric tests of GpsUtils as a location service and of its GPS-state and distance helpers.
 * The first test starts the service through the helper, builds it from the started intent, feeds
 * fixes through the shadow location manager and checks that each one reaches the game as
 * locationChanged(). getLastLocation returns a fix only when it is shared, and a fix is shared
 * only once it has moved far enough from the one before; accuracy follows every fix. Stopping and
 * destroying the service unregisters it, after which fixes no longer reach the game.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralvenix.common.running.RunningApp;

import org.cocos2dx.lib.GameCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsUtilsTest {

    /**
     * The fix is stamped with the current time.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String deliver(ShadowLocationManager locations, Location fix) {
        // Drained first so the returned string holds only the calls this fix caused; the idle runs
        // whatever the listener posts.
        GameCalls.take();
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return GameCalls.take();
    }

    @Test
    public void theStartedServiceSendsEachFixToTheGameUntilStopped() {
        Application app = RunningApp.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);

        GpsUtils.startRecievingLocationEvents();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsUtils.class.getName(), started.getComponent().getClassName());
        // Built from the very intent the helper started, then created and started (flags 0, start
        // id 1), so the service's own start path does the registering.
        ServiceController<GpsUtils> service = Robolectric.buildService(GpsUtils.class, started).create().startCommand(0, 1);
        // The service instance itself must be the listener, for both the GPS and the network
        // provider.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service.get()));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service.get()));

        // the first fix is not shared, but the game hears of it
        assertTrue(deliver(locations, fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 8f)).contains("locationChanged()"));
        assertNull(GpsUtils.getLastLocation());
        // Accuracy follows the latest fix even when the fix is not shared.
        assertEquals(8f, GpsUtils.getLocationAccuracy(), 0f);

        // a fix about 1 m from the last one, here from the network, is a duplicate
        assertTrue(deliver(locations, fix(LocationManager.NETWORK_PROVIDER, 55.75001, 37.61, 30f)).contains("locationChanged()"));
        assertNull(GpsUtils.getLastLocation());
        assertEquals(30f, GpsUtils.getLocationAccuracy(), 0f);

        // 0.001 degrees of latitude is about 111 m from the fixes before it, so this fix is
        // shared.
        Location moved = fix(LocationManager.GPS_PROVIDER, 55.751, 37.61, 5f);
        assertTrue(deliver(locations, moved).contains("locationChanged()"));
        assertEquals(55.751, GpsUtils.getLastLocation().getLatitude(), 1e-9);
        assertEquals(5f, GpsUtils.getLocationAccuracy(), 0f);

        // Walking, each fix about 1.1 m on from the one before: the second is 2.2 m from the last
        // fix shared, and is shared.
        deliver(locations, fix(LocationManager.GPS_PROVIDER, 55.75101, 37.61, 5f));
        assertNull(GpsUtils.getLastLocation());
        deliver(locations, fix(LocationManager.GPS_PROVIDER, 55.75102, 37.61, 5f));
        assertEquals(55.75102, GpsUtils.getLastLocation().getLatitude(), 1e-9);

        // The helper only asks the app to stop the service; destroy runs onDestroy, which must
        // remove the listeners, and after that a fix produces no locationChanged().
        GpsUtils.stopRecievingLocationEvents();
        assertEquals(GpsUtils.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertFalse(deliver(locations, fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 5f)).contains("locationChanged()"));
    }

    @Test
    public void gpsStateAndDistancesAnswerTheGame() {
        ShadowLocationManager locations = shadowOf((LocationManager) RunningApp.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPSEnabled follows the provider state set on the shadow, read anew on each call.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(GpsUtils.GPSEnabled());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(GpsUtils.GPSEnabled());

        // one degree of latitude at the equator, and one of longitude at 60 degrees north, in metres
        assertEquals(110574.4f, GpsUtils.calculateDistance(0, 0, 1, 0), 1f);
        assertEquals(55800f, GpsUtils.calculateDistance(60, 10, 60, 11), 100f);
        // Identical points must give exactly zero, with no tolerance.
        assertEquals(0f, GpsUtils.calculateDistance(55.75, 37.61, 55.75, 37.61), 0f);
    }
}
