/*
 * Keeps one shared Google map, a MapView inflated from map_layer, that a screen can attach, size
 * and hide, and draws the GPSLog track on it as colour-coded polylines with start and finish
 * markers. The host must forward its lifecycle to onCreate, onResume, onPause,
 * onSaveInstanceState, onLowMemory and onDestroy. onCreate inflates the layout and asks for the
 * map asynchronously, and updateMapLayout and renderMapInBitmap draw or snapshot only after
 * mapReadyCallback has stored the GoogleMap. updateMapLayout rebuilds the markers, polylines and
 * bounds from the point list on each call. renderMapInBitmap blocks the caller on snapshotMonitor
 * until the UI thread delivers a snapshot into the static theBitmap or the wait times out.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralvenix.running_common.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapUtil {
    private static final String TAG = "MapUtil";

    /**
     * Lazily created by getInstance; the lambdas below also go through getInstance(), so they act
     * on this single object.
     */
    private static MapUtil instance;

    /**
     * Static last map snapshot, written by snapshotCallback, returned by renderMapInBitmap and
     * getLastMap, and dropped by onLowMemory.
     */
    private static Bitmap theBitmap;

    //we use LatLngBounds builder to calculate rectangle bounds and center of map view to move camera
    //then build Google Maps LatLngBounds
    private LatLngBounds.Builder boundsBuilder;

    //use this array to place start and finish markers to map
    private ArrayList<LatLng> mapMarkers;

    //use this array to contain all contiguous track point of same color in one polyline
    //each Google Maps polyline has only one color
    private ArrayList<PolylineOptions> mapPolylines;

    /**
     * Null until mapReadyCallback succeeds and again after onDestroy; updateMapLayout and
     * snapshotRunnable do nothing with the map while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Held weakly so the singleton does not keep the view alive on its own; every use checks get()
     * for null.
     */
    private WeakReference<MapView> mapView;
    private WeakReference<ViewGroup> mapLayout;
    /**
     * Runs when the map is ready; initializes the Maps API with the view's context and stores the
     * map only if that returns SUCCESS. The NullPointerException catch covers mapView being null
     * or its referent already collected when the map arrives.
     */
    private OnMapReadyCallback mapReadyCallback = map -> {
        try {
            int status = MapsInitializer.initialize(MapUtil.getInstance().mapView.get().getContext());
            if (status == ConnectionResult.SUCCESS) {
                MapUtil.getInstance().onMapReady(map);
            }
        } catch (NullPointerException exception) {
            // ignore
        }
    };
    /**
     * Waited on by renderMapInBitmap and notified by either snapshotCallback or snapshotRunnable,
     * so the waiter wakes as soon as a bitmap arrives or as soon as it is known that no snapshot
     * will be taken.
     */
    private final Object snapshotMonitor = new Object();
    private GoogleMap.SnapshotReadyCallback snapshotCallback = bitmap -> {
        theBitmap = bitmap;

        synchronized (snapshotMonitor) {
            snapshotMonitor.notifyAll();
        }
    };
    /**
     * Skips the snapshot when the map is missing, the view is gone or it has no height yet, and
     * then notifies at once so renderMapInBitmap does not sit out its full timeout.
     */
    private Runnable snapshotRunnable = () -> {
        if (googleMap != null && mapView.get() != null && mapView.get().getHeight() > 0) {
            googleMap.snapshot(snapshotCallback);
        }
        else {
            synchronized (snapshotMonitor) {
                snapshotMonitor.notifyAll();
            }
            Log.e(TAG, "Google Map is null");
        }
    };

    //track point types
    private enum ExerciseTypes {
        /**
         * Ordinals 0 to 10 are matched against GPSLog point.type by getColorOnType, so the order
         * of these constants fixes which colour each type gets; inserting or reordering them
         * recolours tracks.
         */
        exerciseWarmup /** Warmup */
        , exerciseJog /** Jog */
        , exerciseWalk /** Walk */
        , exerciseCooldown /** Cooldown */
        , exerciseRun /** Run */
        , exerciseSprint80 /** Sprint 80% */
        , exerciseSprint100 /** Sprint 100% */
        , exerciseWalkSpeedup /** speedup walk */
        , exerciseCycling /** cycling */
        , exerciseCyclingSpeedUp80 /** cycling speedup 80% */
        , exerciseCyclingSpeedUp100 /** cycling speedup 100% */
    }

    private MapUtil() {
        boundsBuilder = LatLngBounds.builder();
        mapMarkers = new ArrayList<>();
        mapPolylines = new ArrayList<>();
        mapView = null;
        mapLayout = null;
        googleMap = null;
    }

    /**
     * Inflates a fresh map layout on each call, replacing the weak references to any earlier one.
     */
    public void init(Context context) {
        prepareMapLayout(context);
    }

    /**
     * Double-checked creation under the class lock, so concurrent first callers get the same
     * object.
     */
    public static MapUtil getInstance() {
        if (instance == null) {
            synchronized (MapUtil.class) {
                if (instance == null) {
                    instance = new MapUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Calls init first so the MapView exists before its onCreate is forwarded; anything thrown by
     * MapView.onCreate is logged and swallowed.
     */
    public void onCreate(Context context, Bundle bundle) {
        init(context);
        try {
            if (mapView != null && mapView.get() != null) {
                try {
                    mapView.get().onCreate(bundle);
                } catch (Throwable th) {
                    Log.w(TAG, "Caught error: ", th);
                }
            }
        }
        catch (NullPointerException exception) {
            mapView.clear();
            mapView = null;
        }
    }

    public void onResume() {
        if (mapView != null && mapView.get() != null) {
            mapView.get().onResume();
        }
    }

    public void onPause() {
        if (mapView != null && mapView.get() != null) {
            mapView.get().onPause();
        }
    }

    /**
     * A BadParcelableException while saving map state is logged so the host's own state can still
     * be saved.
     */
    public void onSaveInstanceState(Bundle bundle) {
        if (mapView != null && mapView.get() != null) {
            try {
                mapView.get().onSaveInstanceState(bundle);
            } catch (BadParcelableException exception) {
                Log.w(TAG, "Caught exception:", exception);
            }
        }
        return;
    }

    /**
     * Besides forwarding, drops the cached snapshot, so getLastMap returns null until the next
     * render.
     */
    public void onLowMemory() {
        if (mapView != null && mapView.get() != null) {
            mapView.get().onLowMemory();
        }

        theBitmap = null;
    }

    /**
     * The map reference is cleared only while the view is still reachable; if the weak reference
     * was already collected, googleMap keeps its old value.
     */
    public void onDestroy() {
        if (mapView != null && mapView.get() != null) {
            mapView.get().onDestroy();
            mapView.clear();
            mapView = null;
            googleMap = null;
        }
        return;
    }

    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Adds the layout to parentViewGroup only when it has no parent yet. Later calls just make it
     * visible again where it already is, so a different parentViewGroup is then ignored.
     */
    public void showMapOnView(ViewGroup parentViewGroup) {
        Log.d(TAG,"showMapOnView");
        if (mapLayout != null && mapLayout.get() != null) {
            if (mapLayout.get().getParent() == null) {
                //add map layout for the first time
                parentViewGroup.addView(mapLayout.get());
            }
            else {
                //layout is already attached, make it visible again
                mapLayout.get().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * INVISIBLE keeps the layout in its parent and keeps its space, so showMapOnView can reveal it
     * without adding it again.
     */
    public void hideMapFromView(ViewGroup parentViewGroup) {
        Log.d(TAG,"hideMapFromView");
        if (mapLayout != null && mapLayout.get() != null) {
            mapLayout.get().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The steps run in a fixed order. Old shapes and bounds are cleared first so each call shows
     * only the current track. The track is then drawn with 50 pixels of padding around its bounds,
     * and margin and size are applied last. With fewer than two points the map is still cleared
     * and resized but left empty. The top margin is truncated to int, so 12.7 becomes 12.
     */
    public void updateMapLayout(Context context, double mapTopMargin, int width, int height, boolean useAnimateZoom) {
        Log.d(TAG, String.format("updateMapLayout(%f, %d, %d, %b)", mapTopMargin, width, height, useAnimateZoom));

        if (googleMap != null && context != null) {
            clearMapFromShapes();

            if (prepareDrawingsData()) {
                drawTrackAndMarkers(context, width, height, 50, useAnimateZoom);
            }

            setMapMargins((int) mapTopMargin);

            setMapSize(width, height);
        }
    }

    /**
     * Splits the track into runs of equal point.type. Each section polyline goes from the
     * section's first point through the point where the type changes, so neighbouring sections
     * share that point and the line stays connected; it takes the colour of the section's type.
     * Example with types [0,0,2,2]: index 1 is skipped, index 2 closes a type-0 line over points 0
     * to 2, and index 3, the last point, closes a type-2 line over points 2 and 3 and adds the
     * finish marker. Whenever this returns true, mapMarkers holds exactly the start and finish
     * points.
     */
    private boolean prepareDrawingsData() {
        if (GPSLog.getPointsArray() != null && GPSLog.getPointsArray().size() >= 2) {
            //find start and finish tracking points
            //find other tracker points where exercise type changed
            //and prepare polyline for each section of track
            //with one kind of exercise type
            int firstPointIdx = 0;
            // Placeholder that the first point overwrites before any comparison.
            int type = -10;
            for (int currentPointIdx = 0; currentPointIdx < GPSLog.getPointsArray().size(); currentPointIdx++) {
                GPSLog point = GPSLog.getPointsArray().get(currentPointIdx);

                // Every point widens the bounds later used to fit the camera.
                boundsBuilder.include(new LatLng(point.latitude, point.longitude));

                if (currentPointIdx == 0) {
                    type = point.type;
                    //this is start point
                    mapMarkers.add(new LatLng(point.latitude, point.longitude));
                    continue;
                }

                //section must be ended when type changes,
                //or last point reached
                if (type == point.type && currentPointIdx != (GPSLog.getPointsArray().size() - 1)) {
                    continue;
                }

                //wide polyline of the section, prepared but not drawn
                PolylineOptions colourPolyline = new PolylineOptions();
                colourPolyline.color(getColorOnType(type));
                colourPolyline.width(5.0f * 4);

                colourPolyline.add(new LatLng(point.latitude, point.longitude));

                //polyline of 5.0 pixels through all points of the section
                PolylineOptions sectionPolyline = new PolylineOptions();
                sectionPolyline.color(getColorOnType(type));
                sectionPolyline.width(5.0f);

                // The loop includes currentPointIdx, so the point where the type changes both ends
                // this section and begins the next.
                for (int beginPathIdx = firstPointIdx; beginPathIdx <= currentPointIdx; beginPathIdx++) {
                    GPSLog sectionPoint = GPSLog.getPointsArray().get(beginPathIdx);
                    sectionPolyline.add(new LatLng(sectionPoint.latitude, sectionPoint.longitude));
                }

                mapPolylines.add(sectionPolyline);

                //this point starts the new section
                type = point.type;
                // firstPointIdx moves to the boundary point itself, not the one after, which makes
                // consecutive sections overlap by one point.
                firstPointIdx = currentPointIdx;

                //use this point as the finish point if any
                if (currentPointIdx == (GPSLog.getPointsArray().size() - 1)) {
                    mapMarkers.add(new LatLng(point.latitude, point.longitude));
                }
            }
            return true;
        }
        else {
            //not enough points to draw track
            return false;
        }
    }

    private void clearMapFromShapes() {
        mapMarkers.clear();
        mapPolylines.clear();
        // A LatLngBounds.Builder only grows, so a new one is needed; otherwise bounds from earlier
        // tracks would stay in the camera fit.
        boundsBuilder = LatLngBounds.builder();
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Needs googleMap to be non-null and prepareDrawingsData to have filled the lists. The camera
     * is fitted to the given width and height rather than the view's current size, so it works
     * before the MapView has been laid out.
     */
    private void drawTrackAndMarkers(Context context, int width, int height, int pointPaddingPixels, boolean useAnimateZoom) {
        for (PolylineOptions polylineOptions : mapPolylines) {
            googleMap.addPolyline(polylineOptions);
        }

        LatLngBounds bounds = boundsBuilder.build();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, pointPaddingPixels));

        GpsUtils.calculateDistance(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);

        // Both marker bitmaps are decoded from resources on every call.
        if (mapMarkers.size() == 2) {
            MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.mapstart))).position(mapMarkers.get(0));
            googleMap.addMarker(markerOptions);

            markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.mapfinish))).position(mapMarkers.get(1));
            googleMap.addMarker(markerOptions);
        }
    }

    /**
     * The MapView's layout params must be RelativeLayout.LayoutParams, so the view has to sit
     * inside a RelativeLayout in map_layer; otherwise the cast throws.
     */
    public void shiftMapPosition(int shiftHorizontalPixels) {
        Log.d(TAG, "shiftMapPosition");
        if (mapView != null && mapView.get() != null) {
            ((RelativeLayout.LayoutParams) mapView.get().getLayoutParams()).leftMargin = shiftHorizontalPixels;
            mapView.get().requestLayout();
        }
    }

    /**
     * Blocks for up to 2.5 seconds. On waking it returns whatever theBitmap holds: the new
     * snapshot, or, when no snapshot was taken or the wait timed out, the previous one or null.
     */
    public Bitmap renderMapInBitmap(Activity activity) {
        Log.d(TAG, "renderMapInBitmap");

        //wait while thread perform bitmap creation
        synchronized (snapshotMonitor) {
            //snapshot must be taken on the UI thread; it is posted under the monitor, so its
            //notify can't come before this wait
            activity.runOnUiThread(snapshotRunnable);
            try {
                snapshotMonitor.wait(2500);
            }
            catch (InterruptedException ignore) {
                //ignore
            }
        }
        return theBitmap;
    }

    public static Bitmap getLastMap() {
        return theBitmap;
    }

    /**
     * type must be from 0 to 10; any other value makes values()[type] throw
     * ArrayIndexOutOfBoundsException before the switch is reached. Warmup shares its colour with
     * cooldown, and jog shares its colour with run.
     */
    private int getColorOnType(int type) {
        int ret;

        //determine kind of section type
        ExerciseTypes exeType = ExerciseTypes.values()[type];
        switch (exeType) {
            case exerciseWarmup:
            case exerciseCooldown:
                ret = Color.rgb(28,215,116);
                break;
            case exerciseJog:
            case exerciseRun:
                ret = Color.rgb(7,194,228);
                break;
            case exerciseSprint80:
                ret = Color.rgb(188,57,255);
                break;
            case exerciseSprint100:
                ret = Color.rgb(253,44,111);
                break;
            case exerciseWalkSpeedup:
                ret = Color.rgb(245,125,7);
                break;
            case exerciseWalk:
                ret = Color.rgb(186,210,11);
                break;
            case exerciseCycling:
                ret = Color.rgb(236,227,127);
                break;
            case exerciseCyclingSpeedUp80:
                ret = Color.rgb(172,94,251);
                break;
            case exerciseCyclingSpeedUp100:
                ret = Color.rgb(249,55,137);
                break;
            default:
                ret = Color.BLACK;
                break;
        }
        return ret;
    }

    /**
     * context must be an Activity, because both the error dialog and the inflation cast it. If
     * Play Services are unavailable, the dialog is shown and the earlier references, null on first
     * use, stay as they are. Otherwise the layout is inflated with no parent for showMapOnView to
     * attach later, and getMapAsync delivers the map to mapReadyCallback.
     */
    private void prepareMapLayout(Context context) {
        //check for Google Play Services
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(status, (Activity) context, -1).show();
        }
        else {
            ViewGroup layer = (ViewGroup) View.inflate((Activity) context, R.layout.map_layer, null);
            MapView layerMapView = (MapView) layer.findViewById(R.id.map_view);

            if (layerMapView != null) {
                layerMapView.getMapAsync(mapReadyCallback);
                mapView = new WeakReference<>(layerMapView);
                mapLayout = new WeakReference<>(layer);
            }
        }
    }

    /**
     * The margin is set only when map_container exists and has LinearLayout params; in any other
     * case the call changes nothing.
     */
    private void setMapMargins(int top) {
        if (mapLayout == null || mapLayout.get() == null) {
            return;
        }

        View container = mapLayout.get().findViewById(R.id.map_container);
        if (container != null) {
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = top;
            }
        }
    }

    /**
     * Writes the size into the MapView's current layout params and sets them back, so the view is
     * laid out again at that size.
     */
    private void setMapSize(int width, int height) {
        if (mapView == null || mapView.get() == null) {
            return;
        }

        MapView view = mapView.get();
        ViewGroup.LayoutParams mapParams = view.getLayoutParams();
        mapParams.width = width;
        mapParams.height = height;
        view.setLayoutParams(mapParams);
    }
}
