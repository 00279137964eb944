// Stand-in for android-maps-utils' SphericalUtil: great-circle computations on the earth's sphere.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public class SphericalUtil {
    private static final double EARTH_RADIUS = 6371009;

    /** The point that lies the distance (metres) away from the start along the heading (degrees clockwise from north). */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        distance /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double sinLat = Math.cos(distance) * Math.sin(fromLat) + Math.sin(distance) * Math.cos(fromLat) * Math.cos(heading);
        double dLng = Math.atan2(Math.sin(distance) * Math.cos(fromLat) * Math.sin(heading),
                Math.cos(distance) - Math.sin(fromLat) * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }
}
