// Stand-in for Google Play services' BitmapDescriptor: names a marker image (a resource id or a file name).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
