/*
 * Holds the GCM sender ID and rebroadcasts push text to receivers inside this app's package.
 */
package library.gcm;

import android.content.Context;
import android.content.Intent;

import com.br.vipmobi.R;

import library.utils.UserApp;

public final class GcmBroadcaster {

    /**
     * Read once, when the class loads, so UserApp.onCreate must already have stored the app
     * context.
     */
    public static final String SENDER_ID = UserApp.getStringById(R.string.gcm_sender_id);

    static void broadcastMessage(Context context, String message) {
        Intent intent = new Intent("app.urbanmobility.user.DISPLAY_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
