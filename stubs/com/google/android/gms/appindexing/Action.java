// Stand-in for Google Play services' App Indexing Action: a user action on an app page.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    private Action() {
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
