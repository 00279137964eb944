/*
 * When the instance ID token is refreshed, starts RegistrationIntentService, which fetches the new
 * token, stores it, sends it to the server and resubscribes it to topics.
 */
package library.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Custom {@link InstanceIDListenerService}.
 *
 * @see RegistrationIntentService
 */
public class ChoferGcmInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
