// Stand-in for Google Play services' GcmPubSub: topic subscriptions; messages come from the host, so nothing
// is sent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static synchronized GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }
}
