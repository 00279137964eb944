/*
 * Handles each incoming GCM push. onMessageReceived rebroadcasts the message text to the app. It
 * then reads the JSON in the "team" field to choose between a tracking notification and a plain
 * one. Last, it sends a local "provider_status" broadcast carrying that same field. The session
 * field is created in onMessageReceived before either notification method runs, and both methods
 * use it to mark the user as notified. Both notification builders post under notification id 0, so
 * each new push replaces whatever notification this service showed last.
 */
package library.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.br.vipmobi.R;
import com.google.android.gms.gcm.GcmListenerService;

import library.MainDrawerActivity;
import library.ShareRouteActivity;
import library.utils.ApiUrls;
import library.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoferGcmListenerService extends GcmListenerService {
	private SessionManager session;

	@SuppressWarnings("deprecation")
	private void showNotification(String message, String response) {
		session.setNotified(true);
		int indexId = 0 ; // 0 for overwrite
		long when = System.currentTimeMillis();
		Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.notification_icon);
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		String title = getApplicationContext().getString(R.string.app_name);
		Intent notificationIntent = new Intent(getApplicationContext(), MainDrawerActivity.class);
		notificationIntent.putExtra("fromNotification", "notification");
		// Only a non-null response is attached; from onMessageReceived it is never null, because a
		// missing "team" value defaults to "Unknown_Team".
		if(response != null) {
			notificationIntent.putExtra("provider_status_extra", response);
		}
		// With these flags, a MainDrawerActivity already on top of its task receives the intent
		// through onNewIntent instead of a new copy being stacked.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap carries the latest response.
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Notification channels exist only from Android O; creating the "default" channel again on
		// later pushes does not reset the user's settings for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel("default", "Client_channel", importance);
			mChannel.setDescription("Client_channel");
			if (mNotificationManager != null)
				mNotificationManager.createNotificationChannel(mChannel);
		}
		Notification notification = new Notification.Builder(ChoferGcmListenerService.this,"default")
				.setSmallIcon(R.drawable.notification_icon)
				.setLargeIcon(bitmap)
				.setContentTitle(title)
				.setWhen(when)
				.setContentText(message)
				.setContentIntent(intent)
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.setAutoCancel(true).build();

		// These defaults and flags are ORed in after build(), so they add to what the builder set
		// rather than replace it.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = 0;
		notification.ledOnMS = 0;
		notification.ledOffMS = 0;

		if (mNotificationManager != null) {
			mNotificationManager.notify(indexId, notification);
		}

		// Acquire and immediately release a wake lock that wakes the device.
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK |
							PowerManager.ACQUIRE_CAUSES_WAKEUP   |
							PowerManager.ON_AFTER_RELEASE, "WakeLock" + getPackageName());
			wl.acquire(600000L /*10 minutes*/);
			wl.release();
		}
	}

	/**
	 * Works like showNotification, except that the notification stays after a tap. The later
	 * setContentIntent(pIntent) call replaces the MainDrawerActivity intent, so a tap opens
	 * ShareRouteActivity.
	 */
	@SuppressWarnings("deprecation")
	private void showTrackingNotification(String message, String response) {
        session.setNotified(true);
        int indexId = 0 ; // 0 for overwrite
        long when = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.notification_icon);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getApplicationContext().getString(R.string.app_name);
        Intent notificationIntent = new Intent(getApplicationContext(), MainDrawerActivity.class);
        notificationIntent.putExtra("fromNotification", "notification");
        if(response != null) {
            notificationIntent.putExtra("provider_status_extra", response);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    int importance = NotificationManager.IMPORTANCE_DEFAULT;
		    NotificationChannel mChannel = new NotificationChannel("default", "Client_channel", importance);
		    mChannel.setDescription("Client_channel");
		    if (mNotificationManager != null)
		        mNotificationManager.createNotificationChannel(mChannel);
	    }
	    // Request code 999 keeps this PendingIntent apart from the code-0 one built above. It
	    // carries no extras; the tracking URL was saved to the session before this method ran.
	    Intent intent1 = new Intent(this, ShareRouteActivity.class);
	    PendingIntent pIntent = PendingIntent.getActivity(this, 999, intent1, 0);

        Notification notification = new Notification.Builder(ChoferGcmListenerService.this,"default")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setWhen(when)
                .setContentText(message)
                .setContentIntent(intent)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(false)
                .setContentIntent(pIntent).build();

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0;
        notification.ledOnMS = 0;
        notification.ledOffMS = 0;

        if (mNotificationManager != null) {
            mNotificationManager.notify(indexId, notification);
        }

        // Acquire and immediately release a wake lock that wakes the device.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP   |
                            PowerManager.ON_AFTER_RELEASE, "WakeLock" + getPackageName());
            wl.acquire(600000L /*10 minutes*/);

            wl.release();
        }
    }

	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// The "team" value is the JSON payload parsed below; when it is absent it becomes
		// "Unknown_Team", which is not JSON.
		String message = data.getString("message");
		String response = data.getString("team", "Unknown_Team");
		Intent intent = new Intent("provider_status");
		intent.putExtra("provider_status_extra", response);
		// The text is broadcast before any check, so app receivers get it even when no user is
		// stored or the message is empty.
		GcmBroadcaster.broadcastMessage(getApplicationContext(), message);

		session = new SessionManager(getApplicationContext());
		// Nothing is shown for an empty or null message or when no user id is stored; the local
		// broadcast at the end is still sent.
		if(!TextUtils.isEmpty(message) && session.getUserId() != null) {
            try {
                JSONObject json = new JSONObject(response);
                if(json.has("unique_id")) {
                    int uniqueId = json.getInt("unique_id");
                    // Only unique_id 999 takes the tracking path; any other value falls back to a
                    // plain notification, and only for a logged-in user.
                    if(uniqueId == 999) {
                        String requestId = json.getString("request_id");
                        String token = json.getString("token");
                        String type = json.getString("type");
                        ApiUrls apiUrls = new ApiUrls(this);
                        // Example: with request_id 42, type "user" and token t1, the URL becomes
                        // baseUrl + "tracking/?request_id=42&user_token=t1". Any type other than
                        // "user" or "provider" leaves the token off.
                        String trackingUrl = String.format("%stracking/?request_id=%s", apiUrls.baseUrl, requestId);
                        if (type.equals("user")) {
                            trackingUrl = trackingUrl.concat(String.format("&user_token=%s", token));
                        } else if (type.equals("provider")) {
                            trackingUrl = trackingUrl.concat(String.format("&provider_token=%s", token));
                        }
                        session.saveTrackingUrl(trackingUrl);
                        showTrackingNotification(message, response);

                    } else if (session.isLoggedIn()) {
                        showNotification(message, response);
                    }
                } else if (session.isLoggedIn()) {
                    showNotification(message, response);
                }

            } catch (JSONException e) {
                 // Reached when "team" is not JSON, as with the "Unknown_Team" default, or when a
                 // 999 payload lacks request_id, token or type. The plain notification is then
                 // shown without the login check.
                 e.printStackTrace();
                 showNotification(message, response);
            }
        }
		// Sent after the notification work whichever branch ran, so listeners always get the raw
		// "team" value.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
