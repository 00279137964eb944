// Stand-in for Google Play services' Api: an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public class Api<O> {
    /** Stand-in hook: why this API cannot connect now, or null when it can. */
    protected ConnectionResult connectionFailure() {
        return null;
    }
}
