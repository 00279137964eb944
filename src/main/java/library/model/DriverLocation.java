package library.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the driver is, and which way the car points.
 */
public class DriverLocation {

    private LatLng latLng;
    /** The distance, with two decimals. */
    private String label;
    private double bearing;
    /** The distance unit. */
    private String snippet;

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
