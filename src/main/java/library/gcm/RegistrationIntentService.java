/*
 * Obtains a GCM device token and registers it. onHandleIntent asks InstanceID for a token under
 * the sender ID, stores it in the session, posts it to the server, subscribes it to each topic in
 * TOPICS and finally broadcasts it locally. The steps run in that order on the IntentService's
 * worker thread. An exception in any step except the server post skips all later ones. The server
 * post catches its own errors, so a failed upload still lets topic subscription and the broadcast
 * go ahead.
 */
package library.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import library.utils.ApiUrls;
import library.utils.SessionManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RegistrationIntentService extends IntentService {

    /**
     * With this single entry, the token is subscribed to "/topics/global" only.
     */
    private static final String[] TOPICS = { "global" };

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Posts the user id, session token and device_token as a form to the update-device-token URL.
     * It returns the response body, or "" on any failure; onHandleIntent ignores the value.
     */
    private String sendTokenToServer(String tokenId){

        String result="";
        HttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();

            // 100000 ms, that is 100 seconds, used for both the connect timeout and the read
            // timeout.
            int timeoutSocket = 100000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            client = new DefaultHttpClient(httpParameters);
            ResponseHandler<String> res = new BasicResponseHandler();

            HttpPost post = new HttpPost(new ApiUrls(getApplicationContext()).updateDeviceTokenUrl);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            pairs.add(new BasicNameValuePair("id", new SessionManager(getApplicationContext()).getUserId()));
            pairs.add(new BasicNameValuePair("token", new SessionManager(getApplicationContext()).getToken()));
            pairs.add(new BasicNameValuePair("device_token", tokenId));

            post.setEntity(new UrlEncodedFormEntity(pairs));
            result = client.execute(post, res);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Each run makes its own client, so its connections are released here.
            if (client != null) client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it;
     * onHandleIntent always passes -1 as the result.
     */
    private void broadcastResult(String token, int status) {
        Intent intent = new Intent("app.urbanmobility.user.REGISTER_GCM");
        intent.putExtra("result", status);
        intent.putExtra("regid", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param deviceToken GCM deviceToken
     */
    private void subscribeToTopics(String deviceToken) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(deviceToken, "/topics/" + topic, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String deviceToken = instanceID.getToken(GcmBroadcaster.SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            new SessionManager(getApplicationContext()).saveDeviceToken(deviceToken);
            sendTokenToServer(deviceToken);
            subscribeToTopics(deviceToken);
            // Reached only if the token fetch, its storage and topic subscription all succeeded;
            // otherwise no broadcast is sent.
            broadcastResult(deviceToken, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
