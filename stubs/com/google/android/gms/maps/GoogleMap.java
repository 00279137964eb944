// Stand-in for Google Play services' GoogleMap: keeps the markers, lines and camera it is given, draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds markers, lines and camera in memory and draws nothing, so no tap ever reaches the marker
 * click listener.
 */
public class GoogleMap {
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Only stores the flag; Play services throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Nothing has to load, so the callback runs on the next turn of the main thread. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Applies the update to the camera at once. */
    public void moveCamera(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom;
        if (update.bounds != null) {
            double[] sw = point(update.bounds.southwest), ne = point(update.bounds.northeast);
            double spanX = Math.max(ne[0] - sw[0], 1e-9), spanY = Math.max(sw[1] - ne[1], 1e-9);
            zoom = (float) Math.min(log2((width() - 2 * update.padding) / spanX), log2((height() - 2 * update.padding) / spanY));
            target = latLng((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
        }
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        zoom = Math.max(2, Math.min(21, zoom + update.zoomBy));
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Moves at once and calls onFinish before returning; Play services animates over the duration
     * first.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    /** The region the camera shows on a view of this map's size (Web Mercator, 256 dp tiles). */
    public Projection getProjection() {
        // Ignores tilt and bearing, unlike the library's projection.
        double scale = Math.pow(2, camera.zoom);
        double[] c = point(camera.target);
        double dx = width() / 2 / scale, dy = height() / 2 / scale;
        return new Projection(new VisibleRegion(new LatLngBounds(latLng(c[0] - dx, c[1] + dy), latLng(c[0] + dx, c[1] - dy))));
    }

    private double width() {
        // An unsized view counts as 256 dp here; Play services rejects a bounds update on an
        // unsized map.
        return view.getWidth() > 0 ? view.getWidth() / view.getResources().getDisplayMetrics().density : 256;
    }

    private double height() {
        return view.getHeight() > 0 ? view.getHeight() / view.getResources().getDisplayMetrics().density : 256;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** World point at zoom 0 (x, y in 0..256). */
    private static double[] point(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[]{(latLng.longitude + 180) / 360 * 256,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256};
    }

    private static LatLng latLng(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256))));
        return new LatLng(Math.max(-85, Math.min(85, lat)), x / 256 * 360 - 180);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
