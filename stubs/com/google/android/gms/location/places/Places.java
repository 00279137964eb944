// Stand-in for Google Play services' Places: the Geo Data API, answering from the stand-in place file.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Void> GEO_DATA_API = new Api<Void>();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
