/*
 * Runs as a started Android service that, on each start, requests updates from the GPS provider
 * and, when a boolean resource allows, the network provider, both with no minimum time or
 * distance. Each fix updates a static accuracy value and a static shareable location, then calls a
 * native locationChanged. The first fix, and any fix under 2 m from the last shared one, leaves
 * the shareable location null. Static helpers start and stop the service through the application
 * context; stopping it runs onDestroy, which removes the updates. Other static helpers check GPS
 * state, measure distance and request permissions.
 */
package com.ralvenix.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvenix.common.running.RunningApp;
import com.ralvenix.running_common.R;

@SuppressLint("NewApi")
public class GpsUtils extends Service implements LocationListener {

    /**
     * onRequestPermissionsResult recognises a result only by this code and does not inspect the
     * grant results.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 2912;

    /**
     * Static, so getLastLocation sees it without a service reference; null means the latest fix
     * was not shared.
     */
    protected static Location lastLocationForSharing = null;
    /**
     * Stays -1 until the first fix arrives.
     */
    private static float locationAccuracy = -1.0f;
    protected Location lastKnownLocation = null;
    /**
     * onStartCommand runs on every startService call; this flag keeps the listener from being
     * registered more than once.
     */
    private boolean currentlyProcessingLocation = false;
    LocationManager locationManager;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        startTracking();
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read, so a null redelivery is harmless.
        return Service.START_STICKY;
    }

    private void startTracking() {

        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation = true;
            beginMonitoringLocations();
        }

    }

    private void stopLocationUpdates() {
        currentlyProcessingLocation = false;
        endMonitoringLocations();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (locationManager == null)
            locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates must be removed while locationManager is still set, before it is cleared below.
        stopLocationUpdates();
        locationManager = null;
    }

    public void beginMonitoringLocations() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, this);
            // Both requests share one try, so an IllegalArgumentException from the GPS request
            // also skips the network request.
            if (getBaseContext().getResources().getBoolean(R.bool.useNetworkLocationProvider)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    public void endMonitoringLocations() {
        locationManager.removeUpdates(this);
    }

    public static boolean GPSEnabled() {
        boolean isEnabled = false;
        final Context context = RunningApp.getApplication();
        // Returns false when no application context is available.
        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isEnabled;
    }

    public static void startRecievingLocationEvents() {
        final Context context = RunningApp.getApplication();
        if (context != null) {
            Intent gpsTrackerIntent = new Intent(context, GpsUtils.class);
            context.startService(gpsTrackerIntent);
        }
    }

    public static void stopRecievingLocationEvents() {
        final Context context = RunningApp.getApplication();
        if (context != null) {
            Intent gpsTrackerIntent = new Intent(context, GpsUtils.class);
            context.stopService(gpsTrackerIntent);
        }
    }

    public static Location getLastLocation() {
        return lastLocationForSharing;
    }

    public static float getLocationAccuracy() {
        return locationAccuracy;
    }

    public static float calculateDistance(double pointALatitude, double pointALongitude, double pointBLatitude, double pointBLongitude) {
        Location pointALocation = new Location("point A");
        pointALocation.setLatitude(pointALatitude);
        pointALocation.setLongitude(pointALongitude);
        Location pointBLocation = new Location("point B");
        pointBLocation.setLatitude(pointBLatitude);
        pointBLocation.setLongitude(pointBLongitude);
        // Android's Location.distanceTo gives meters; the provider names above are only labels.
        float distanceInMeters = pointALocation.distanceTo(pointBLocation);
        return distanceInMeters;
    }

    /**
     * Asks for GPS and network location, the two providers beginMonitoringLocations listens to.
     */
    public static void requestLocationPermitions(Activity thisActivity) {
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both fine and coarse access, and only when fine access is not yet granted.
            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    public static boolean onRequestPermissionsResult(Activity thisActivity, int requestCode, String[] permissions, int[] results) {
        return requestCode == PERMISSIONS_REQUEST_LOCATION;
    }

    private native static void locationChanged();

    /**
     * Every fix reaches the native call below, whether or not it is shared.
     */
    public void onLocationChanged(Location providedLocation) {

        locationAccuracy = providedLocation.getAccuracy();
        lastLocationForSharing = providedLocation;
        if (lastKnownLocation == null) {
            lastKnownLocation = providedLocation;
            lastLocationForSharing = null; // do not send the first location
        }
        // Example: the first fix is not shared; a second fix 1.5 m from it is not shared; a third
        // 2.5 m from the first is shared and becomes the new reference.
        if (lastKnownLocation.distanceTo(providedLocation) < 2) {
            // do not send duplicate locations
            // this check has to be done because we have 2 providers: GPS and
            // Network
            lastLocationForSharing = null;
        } else {
            // Kept only for a fix that is shared, so slow steps of under 2 m add up until one
            // is shared.
            lastKnownLocation = providedLocation;
        }
        try {
            locationChanged();
        } catch (UnsatisfiedLinkError ulErr) {
            // Stops the service when the native method is not linked.
            stopSelf();
        } catch (Exception unknown) {
            unknown.printStackTrace();
        }

    }

    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
