// Plain stand-in for the Maps view (play-services-maps): the real one draws tiles through the
// Google Play services app, which is not on this device. This view draws a plain ground with the
// map's polylines and markers, placed by the camera's bounds.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * As with the real view, the map is handed over later on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * Each lifecycle call does nothing here; the real MapView needs them forwarded to run its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 229, 220));
        CameraUpdate camera = map.getCamera();
        if (camera != null) {
            paint.setStyle(Paint.Style.STROKE);
            for (PolylineOptions polyline : map.getPolylines()) {
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                LatLng previous = null;
                for (LatLng point : polyline.getPoints()) {
                    if (previous != null) {
                        canvas.drawLine(x(camera, previous), y(camera, previous), x(camera, point), y(camera, point), paint);
                    }
                    previous = point;
                }
            }
            for (MarkerOptions marker : map.getMarkers()) {
                // Markers without an icon bitmap are skipped, where the real map draws a default
                // marker.
                if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                    canvas.drawBitmap(marker.getIcon().getBitmap(),
                            x(camera, marker.getPosition()) - marker.getIcon().getBitmap().getWidth() / 2f,
                            y(camera, marker.getPosition()) - marker.getIcon().getBitmap().getHeight(), null);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Both axes map linearly and stretch to the padded view, ignoring the camera's width and
     * height, unlike the real Mercator map's single scale.
     */
    private float x(CameraUpdate camera, LatLng point) {
        LatLngBounds bounds = camera.getBounds();
        double span = bounds.northeast.longitude - bounds.southwest.longitude;
        int inner = getWidth() - 2 * camera.getPadding();
        return camera.getPadding() + (float) (span == 0 ? inner / 2.0 : (point.longitude - bounds.southwest.longitude) / span * inner);
    }

    private float y(CameraUpdate camera, LatLng point) {
        LatLngBounds bounds = camera.getBounds();
        double span = bounds.northeast.latitude - bounds.southwest.latitude;
        int inner = getHeight() - 2 * camera.getPadding();
        return camera.getPadding() + (float) (span == 0 ? inner / 2.0 : (bounds.northeast.latitude - point.latitude) / span * inner);
    }
}
