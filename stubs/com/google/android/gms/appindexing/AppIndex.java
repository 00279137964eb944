// Stand-in for Google Play services' AppIndex: the App Indexing API; nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api<Void> API = new Api<Void>();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
