/*
 * Robolectric tests of the map drawn over the game. The route comes from the static point list
 * GPSLog.getPointsArray, cleared before each test. updateMapLayout draws that route as polylines
 * split where the point type changes, each in its type's colour, adds start and finish markers,
 * fits the camera to the route's bounds and sizes and places the map view. hideMap and showMap
 * switch the visibility of the map's layer without adding it again. renderMapInBitmap returns a
 * snapshot that MapUtil keeps until the activity is told memory is low.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.running_common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {
    /**
     * The colours expected for point types 0, 4 and 5 respectively.
     */
    private static final int WARMUP = Color.rgb(28, 215, 116);
    private static final int RUN = Color.rgb(7, 194, 228);
    private static final int SPRINT80 = Color.rgb(188, 57, 255);

    private WLMainActivity activity;

    @Before
    public void startGame() {
        RunningApp.isRunningNow = false;
        activity = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        // The point list is static, so a route from an earlier test would otherwise still be
        // there.
        GPSLog.getPointsArray().clear();
    }

    /**
     * Each row is latitude, longitude and point type, with the type cast from double to int.
     */
    private static void route(double[][] points) {
        GPSLog.getPointsArray().clear();
        for (double[] p : points) {
            GPSLog point = new GPSLog();
            point.latitude = p[0];
            point.longitude = p[1];
            point.type = (int) p[2];
            GPSLog.getPointsArray().add(point);
        }
    }

    private static void idle() {
        // Unlike a plain idle, idleFor also runs posts delayed by up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private GoogleMap shownMap() {
        running.showMap();
        idle();
        // A one-slot array lets the lambda hand the map out; it stays null if the async callback
        // never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static void assertLine(List<PolylineOptions> lines, int index, int colour, int points) {
        assertEquals(colour, lines.get(index).getColor());
        assertEquals(points, lines.get(index).getPoints().size());
    }

    private static void assertAt(LatLng at, double latitude, double longitude) {
        assertEquals(latitude, at.latitude, 1e-9);
        assertEquals(longitude, at.longitude, 1e-9);
    }

    @Test
    public void drawsEachRunOfOneTypeInItsColourWithStartFinishAndCamera() {
        GoogleMap map = shownMap();
        // Types 0,0,4,4,5,5 give three lines. Each line except the last also takes the first point
        // of the next one so that the lines join: the warm-up has 3 points, the run has 3 starting
        // at 55.752, and the sprint has 2.
        route(new double[][]{{55.750, 37.610, 0}, {55.751, 37.611, 0}, {55.752, 37.613, 4},
                {55.753, 37.614, 4}, {55.755, 37.615, 5}, {55.756, 37.617, 5}});

        // Top 120.7, width 300, height 200; the top margin is set as a whole number, 120.
        running.updateMapLayout(120.7, 300, 200, false);
        idle();

        List<PolylineOptions> lines = map.getPolylines();
        assertEquals(3, lines.size());
        assertLine(lines, 0, WARMUP, 3);
        assertLine(lines, 1, RUN, 3);
        assertLine(lines, 2, SPRINT80, 2);
        assertAt(lines.get(1).getPoints().get(0), 55.752, 37.613);
        List<MarkerOptions> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertAt(markers.get(0).getPosition(), 55.750, 37.610);
        assertAt(markers.get(1).getPosition(), 55.756, 37.617);
        Bitmap start = markers.get(0).getIcon().getBitmap();
        Bitmap finish = markers.get(1).getIcon().getBitmap();
        // The middle pixel of the start icon is green and that of the finish icon is red.
        assertEquals(Color.rgb(0, 160, 0), start.getPixel(start.getWidth() / 2, start.getHeight() / 2));
        assertEquals(Color.rgb(210, 0, 0), finish.getPixel(finish.getWidth() / 2, finish.getHeight() / 2));
        CameraUpdate camera = map.getCamera();
        // The bounds run from the smallest to the largest latitude and longitude of the route,
        // with 50 px of padding.
        assertAt(camera.getBounds().southwest, 55.750, 37.610);
        assertAt(camera.getBounds().northeast, 55.756, 37.617);
        assertEquals(300, camera.getWidth());
        assertEquals(200, camera.getHeight());
        assertEquals(50, camera.getPadding());
        View container = activity.findViewById(R.id.map_container);
        assertEquals(120, ((LinearLayout.LayoutParams) container.getLayoutParams()).topMargin);
        View mapView = activity.findViewById(R.id.map_view);
        assertEquals(300, mapView.getWidth());
        assertEquals(200, mapView.getHeight());
    }

    @Test
    public void eachRouteReplacesTheOneBeforeAndShortRoutesLeaveTheMapEmpty() {
        GoogleMap map = shownMap();
        route(new double[][]{{10.0, 20.0, 2}, {10.5, 20.5, 4}});
        running.updateMapLayout(0, 300, 200, true);
        // The three type-4 points give one line; the longitude maximum comes from the middle
        // point, so the bounds run from (50.0, 30.0) to (50.02, 30.02).
        route(new double[][]{{50.0, 30.0, 4}, {50.01, 30.02, 4}, {50.02, 30.01, 4}});
        running.updateMapLayout(0, 300, 200, true);
        idle();

        assertEquals(1, map.getPolylines().size());
        assertLine(map.getPolylines(), 0, RUN, 3);
        assertEquals(2, map.getMarkers().size());
        assertAt(map.getCamera().getBounds().southwest, 50.0, 30.0);
        assertAt(map.getCamera().getBounds().northeast, 50.02, 30.02);

        // A single point draws nothing and also removes the previous route's line and markers.
        route(new double[][]{{50.0, 30.0, 4}});
        running.updateMapLayout(0, 300, 200, true);
        idle();
        assertEquals(0, map.getPolylines().size());
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void showsHidesShiftsAndRendersTheMapInTheGameLayout() throws InterruptedException {
        shownMap();
        route(new double[][]{{55.750, 37.610, 0}, {55.760, 37.630, 0}});
        running.updateMapLayout(60, 300, 200, false);
        idle();
        View mapView = activity.findViewById(R.id.map_view);
        // The layer shown and hidden is the map view's grandparent, a child of the game layout.
        View layer = (View) mapView.getParent().getParent();
        ViewGroup gameLayout = (ViewGroup) layer.getParent();
        int children = gameLayout.getChildCount();
        assertEquals(View.VISIBLE, layer.getVisibility());

        running.hideMap();
        idle();
        assertEquals(View.INVISIBLE, layer.getVisibility());
        running.showMap();
        idle();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertSame(gameLayout, layer.getParent());
        // Showing again reuses the same layer, so the game layout gains no child.
        assertEquals(children, gameLayout.getChildCount());

        Bitmap[] rendered = new Bitmap[1];
        // Rendered from another thread while this one keeps idling the main looper between 5 ms
        // joins, so work the render posts to the main thread can run.
        Thread game = new Thread(() -> rendered[0] = running.renderMapInBitmap());
        game.start();
        while (game.isAlive()) {
            idle();
            game.join(5);
        }
        idle();
        Bitmap bitmap = rendered[0];
        assertSame(bitmap, MapUtil.getLastMap());
        assertEquals(300, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // the middle of the route, drawn in its type's colour between the padded corners
        assertEquals(WARMUP, bitmap.getPixel(150, 100));
        // Rendering leaves the layer hidden, although it was showing before.
        assertEquals(View.INVISIBLE, layer.getVisibility());

        // Shifting moves the map view 15 px to the left margin and keeps the 60 px top margin set
        // by the layout.
        running.shiftMapPixels(15);
        idle();
        assertEquals(15, mapView.getLeft());
        assertEquals(60, ((LinearLayout.LayoutParams) ((View) mapView.getParent()).getLayoutParams()).topMargin);
        assertEquals(15, ((RelativeLayout.LayoutParams) mapView.getLayoutParams()).leftMargin);

        activity.onLowMemory();
        // Low memory drops the kept snapshot.
        assertNull(MapUtil.getLastMap());
    }
}
