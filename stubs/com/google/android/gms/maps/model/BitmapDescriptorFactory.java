// Stand-in for Google Play services' BitmapDescriptorFactory: makes image names for markers; loads nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    /** An image in the app's internal storage, by file name. */
    public static BitmapDescriptor fromFile(String fileName) {
        return new BitmapDescriptor(fileName);
    }
}
