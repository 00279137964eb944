package library.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One step of a route, with its instructions and its decoded points.
 */
public class Leg {

    /** The instructions (HTML). */
    private String name;
    /** The encoded polyline. */
    private String mode;
    /** The start point. */
    private double minLat;
    private double minLng;
    /** The end point. */
    private double maxLat;
    private double maxLng;
    /** The decoded points. */
    private List<LatLng> points;

    public void setName(String name) {
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    public void setMinLng(double minLng) {
        this.minLng = minLng;
    }

    public void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    public void setMaxLng(double maxLng) {
        this.maxLng = maxLng;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }
}
