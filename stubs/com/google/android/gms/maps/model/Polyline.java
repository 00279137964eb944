// Stand-in for Google Play services' Polyline: a line kept on the map until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;

    /** A line with the options' points, held in the map's list of lines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Takes the line off its map. */
    public void remove() {
        map.remove(this);
    }
}
