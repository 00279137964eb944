// Stand-in for Google Play services' MapsInitializer: there is nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Returns 0 (success). */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
