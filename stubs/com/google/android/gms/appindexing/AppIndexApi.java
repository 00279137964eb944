// Stand-in for Google Play services' AppIndexApi: accepts actions; nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Both calls return success at once; nothing reaches Play services.
 */
public final class AppIndexApi {
    AppIndexApi() {
    }

    public PendingResult<Status> start(GoogleApiClient client, Action action) {
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> end(GoogleApiClient client, Action action) {
        return new PendingResult<Status>(new Status(0));
    }
}
