/*
 * One step of a route, holding its encoded polyline and its decoded points as separate fields.
 * setPoints does not derive anything from the polyline, so the two match only if the caller sets
 * both from the same data.
 */
package library.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One step of a route, with its instructions and its decoded points.
 */
public class Leg {

    /** The instructions (HTML). */
    private String instructions;
    /** The encoded polyline. */
    private String polyline;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    /** The decoded points. */
    private List<LatLng> points;

    /**
     * The instructions and the start and end coordinates have setters only, so this class stores
     * them but never returns them.
     */
    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    /**
     * Returns null until setPoints has been called, and otherwise the list exactly as it was
     * passed in.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }
}
