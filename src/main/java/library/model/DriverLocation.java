package library.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the driver is, and which way the car points.
 */
public class DriverLocation {

    /**
     * Null until set.
     */
    private LatLng latLng;
    /** The distance, with two decimals. */
    private String distance;
    /**
     * 0 until set.
     */
    private double bearing;
    /** The distance unit. */
    private String unit;

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
