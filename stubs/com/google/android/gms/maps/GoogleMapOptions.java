// Stand-in for Google Play services' GoogleMapOptions: map options; none are read.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
