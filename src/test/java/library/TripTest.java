package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import library.fragments.FeedbackFragment;
import library.fragments.RequestOptionsFragment;
import library.fragments.RideRequestFragment;
import library.fragments.TripFragment;
import library.gcm.ChoferGcmInstanceIDListenerService;
import library.gcm.ChoferGcmListenerService;
import library.gcm.RegistrationIntentService;
import library.utils.ApiUrls;
import library.utils.SessionManager;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The trip of a ride requested now and accepted by its driver: the trip screen (TripFragment) following
 * the driver by polling and by push messages, the notifications and the tracking page, destination,
 * payment mode and cancel during the trip, and the feedback screen after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripTest.BackendHttpClient.class)
public class TripTest {

    private Backend backend;
    private ActivityController<MainDrawerActivity> controller;
    private MainDrawerActivity drawer;
    private RequestOptionsFragment options;
    private int id;

    /**
     * A signed-in user at a pickup on the main screen, whose device token the host has just handed out:
     * the app sends it to the backend (RegistrationIntentService), where the push messages go.
     */
    @Before
    public void setUp() throws Exception {
        backend = Harness.startSignedIn();
        Harness.locate(-23.55, -46.63);
        // Refreshing the token starts RegistrationIntentService; its intent is taken and handled
        // here, synchronously, so the backend holds the token before the screen opens.
        Robolectric.setupService(ChoferGcmInstanceIDListenerService.class).onTokenRefresh();
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        drawer = controller.get();
    }

    /** The request screen's timers never stop by themselves; the trip screen's polls stop with the pause. */
    @After
    public void tearDown() throws Exception {
        stopRequestTimers();
        controller.pause().stop().destroy();
        backend.stop();
        // Null restores the system's zone, so the São Paulo zone set by one test does not reach
        // the next.
        TimeZone.setDefault(null);
    }

    @Test
    public void pollingFollowsTheDriverToTheEndAndTheFeedbackSendsTheRating() throws Exception {
        // The user is in São Paulo, not in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        openTrip();
        // The pickup's marker is on the map at once, before the phone moves.
        Field pickup = TripFragment.class.getDeclaredField("originMarker");
        pickup.setAccessible(true);
        assertEquals(new LatLng(-23.55, -46.63), ((Marker) pickup.get(content())).getPosition());
        assertEquals("Carlos Lima", text(R.id.tvProviderName));
        assertEquals("Chevrolet Onix", text(R.id.tvTaxiModel));
        assertEquals("BRA2E19", text(R.id.tvTaxiNo));
        assertTrue(Harness.runUntil(() -> status(R.string.text_job_accepted), 10));

        // Before the trip starts, the user adds a promo code.
        content().getView().findViewById(R.id.CodePromotional).performClick();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        input(promo).setText("BEMVINDO");
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.runUntil(() -> "BEMVINDO".equals(backend.request(id).getString("promo_code")), 10));
        assertEquals(drawer.getString(R.string.text_change_promo_code), text(R.id.CodePromotional));

        // From here each backend change is seen only through the trip screen's poll, so every
        // check waits for it.
        backend.setOut(id);
        assertTrue(Harness.runUntil(() -> status(R.string.text_provider_started), 10));
        assertEquals(drawer.getString(R.string.text_provider_started), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The poll's start time, read in UTC, leaves the phone's time zone as it was.
        assertEquals("America/Sao_Paulo", TimeZone.getDefault().getID());
        backend.arrive(id);
        assertTrue(Harness.runUntil(() -> status(R.string.text_provider_arrvied), 10));
        backend.startTrip(id);
        assertTrue(Harness.runUntil(() -> status(R.string.text_trip_started), 10));
        // Once the trip has started the cancel button is hidden.
        assertEquals(View.GONE, content().getView().findViewById(R.id.btnCancelTrip).getVisibility());

        // A new destination, 0.09 degrees north, picked in the address screen.
        content().getView().findViewById(R.id.btInsertDestination).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(drawer).getNextStartedActivityForResult();
        assertEquals(AddressActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(drawer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("address", "Av. Paulista, 1000")
                .putExtra("place_id", "paulista").putExtra("latitude", -23.46).putExtra("longitude", -46.63));
        assertTrue(Harness.runUntil(() -> drawer.getString(R.string.destino_atualizado).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals(-23.46, backend.request(id).getDouble("dest_latitude"), 1e-9);
        assertEquals("Av. Paulista, 1000", backend.request(id).getString("dest_address"));

        backend.endTrip(id);
        assertTrue(Harness.runUntil(() -> content() instanceof FeedbackFragment, 10));
        // The trip screen's location tracking ends with the screen.
        assertTrue(shadowOf((LocationManager) drawer.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        View feedback = content().getView();
        assertEquals("Carlos Lima", ((TextView) feedback.findViewById(R.id.tvClientName)).getText().toString());
        // 0.09 degrees of latitude is about 0.09 × 111.2 km ≈ 10.01 km.
        assertEquals("10.01 km", ((TextView) feedback.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals("1 mins", ((TextView) feedback.findViewById(R.id.tvTime)).getText().toString());
        // The settings ask for the detailed invoice: the bill is shown over the feedback screen.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(drawer.getString(R.string.text_total)
                + ": " + drawer.getString(R.string.payment_unit) + backend.request(id).getJSONObject("bill").getString("total")));

        // No stars: refused on the screen, nothing sent.
        feedback.findViewById(R.id.btnSubmit).performClick();
        assertEquals(drawer.getString(R.string.error_empty_rating), ShadowToast.getTextOfLatestToast());
        // Waits a full second, so a rating sent by mistake would have reached the backend before
        // the check.
        Harness.runUntil(() -> false, 1);
        assertEquals(0, backend.request(id).getInt("is_provider_rated"));

        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.etComment)).setText("Ótima viagem");
        feedback.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Harness.runUntil(() -> content() instanceof RideRequestFragment, 10));
        assertEquals(4, backend.request(id).getInt("rating"));
        assertEquals("Ótima viagem", backend.request(id).getString("comment"));
        assertEquals(drawer.getString(R.string.text_feedback_completed), ShadowToast.getTextOfLatestToast());
        // -1 in the session means no ride is open.
        assertEquals(-1, new SessionManager(drawer).getRequestId());
    }

    @Test
    public void pushesMoveTheTripScreenAndPostNotificationsAndTheTrackingOneOpensTheTrackingPage() throws Exception {
        // The token the host handed out in setUp must be the one the backend keeps for this user.
        String deviceToken = InstanceID.getInstance(drawer).getToken("", "");
        assertEquals(deviceToken, backend.storedUser(new SessionManager(drawer).getUserId()).getString("device_token"));
        openTrip();
        // Without the poll, the status below can only come from the push.
        stopTripPolling();
        backend.arrive(id);
        push();
        // No wait is needed: push() idles the main looper, so the screen has already changed.
        assertTrue(status(R.string.text_provider_arrvied));
        Notification arrived = notification();
        assertEquals("Seu motorista chegou.", shadowOf(arrived).getContentText().toString());
        // A tap on this notification reopens the main screen, carrying the status in its extra.
        Intent open = shadowOf(arrived.contentIntent).getSavedIntent();
        assertEquals(MainDrawerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, drawer.requestStatusStore.parseRequestStatus(open.getStringExtra("provider_status_extra")));

        stopTripPolling();
        backend.startTrip(id);
        push();
        assertTrue(status(R.string.text_trip_started));
        // Once the trip starts, the notification opens the tracking page instead.
        Intent track = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ShareRouteActivity.class.getName(), track.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(ShareRouteActivity.class, track).setup().get();
        String url = shadowOf((WebView) share.findViewById(R.id.wvTracking)).getLastLoadedUrl();
        assertEquals("http://localhost:8080/tracking/?request_id=" + id + "&user_token=" + backend.request(id).getString("tracking_token"), url);
        backend.move(id, -23.5, -46.63);
        // The \A delimiter makes Scanner return the whole page as one token; the driver was moved
        // first, so the page must show the new position.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("Carlos Lima") && page.contains("Em viagem") && page.contains("-23.5, -46.63"));

        backend.endTrip(id);
        push();
        assertTrue(content() instanceof FeedbackFragment);
    }

    @Test
    public void paymentModeAndEmergencyReachTheBackendAndCancelClearsTheRequest() throws Exception {
        openTrip();
        // The user adds a card, as the cards screen does, then pays the ride with it.
        SessionManager session = new SessionManager(drawer);
        String user = "id=" + session.getUserId() + "&user_id=" + session.getUserId() + "&token=" + session.getToken();
        // The card is added straight through the backend's URL with the user's id and token, as
        // the cards screen would send them.
        new URL(new ApiUrls(drawer).addCardTokenUrl + "?" + user + "&card_number=4242424242424242&card_type=VISA").openStream().close();
        content().getView().findViewById(R.id.layoutCard).performClick();
        assertTrue(Harness.runUntil(() -> content().getView().findViewById(R.id.imgSelectedCard).getVisibility() == View.VISIBLE, 10));
        // Backend and session hold the same mode after the choice.
        assertEquals(0, backend.request(id).getInt("payment_mode"));
        assertEquals(0, session.getPaymentMode());
        assertEquals(drawer.getString(R.string.text_default_card), text(R.id.paymentForm));

        // With a contact added on the emergency contacts page, the emergency button texts the contact.
        new URL(new ApiUrls(drawer).emergencyContactsUrl + "?" + user + "&name=Bia&phone=%2B5511999990000").openStream().close();
        content().getView().findViewById(R.id.fabCallEmergencyContacts).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.runUntil(() -> !backend.texts("+5511999990000").isEmpty(), 10));
        assertTrue(backend.texts("+5511999990000").get(0).contains("Ana Souza pede ajuda na corrida com Carlos Lima, Chevrolet Onix placa BRA2E19"));

        // Cancelling asks to confirm, then for a reason (the server's settings ask for one).
        content().getView().findViewById(R.id.btnCancelTrip).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmation's click run, so the reason dialog is the latest one when it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        input(reason).setText("Mudei de planos");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend drops a cancelled request altogether.
        assertTrue(Harness.runUntil(() -> backend.request(id) == null, 10));
        assertEquals(-1, session.getRequestId());
        // After the cancel the drawer starts a new main screen.
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollingGoesOnAfterTheNetworkDropsForAMoment() throws Exception {
        openTrip();
        // For six seconds the app's requests reach no server, so a status and a location poll fail.
        ServerSocket free = new ServerSocket(0);
        free.close();
        // Both the harness and BackendHttpClient read this property, so all the app's requests
        // fail while it points there.
        System.setProperty("backend.port", String.valueOf(free.getLocalPort()));
        Harness.runUntil(() -> false, 6);
        // Back to the live port; the checks below show that polling resumed on its own.
        System.setProperty("backend.port", String.valueOf(backend.getPort()));
        backend.setOut(id);
        backend.move(id, -23.54, -46.63);
        assertTrue(Harness.runUntil(() -> status(R.string.text_provider_started), 10));
        // The driver's marker is private too; its position must follow the move made after the
        // outage.
        Field car = TripFragment.class.getDeclaredField("driverMarker");
        car.setAccessible(true);
        assertTrue(Harness.runUntil(() -> new LatLng(-23.54, -46.63).equals(((Marker) car.get(content())).getPosition()), 10));
    }

    /**
     * Requests a ride now with the first type and category; the nearest driver accepts, and the request
     * screen's status poll opens the trip screen. That poll runs on a timer 15 s after the request: the
     * test stops the timer and makes the poll at once.
     */
    private void openTrip() throws Exception {
        Harness.chooseType(drawer, 0);
        options = (RequestOptionsFragment) content();
        ((Spinner) options.getView().findViewById(R.id.spinnerVehicleType)).setSelection(1);
        // Gives the spinner's selection a second to take effect before the request is sent.
        Harness.runUntil(() -> false, 1);
        options.getView().findViewById(R.id.btnSendRequest).performClick();
        assertTrue(Harness.runUntil(() -> new SessionManager(drawer).getRequestId() > 0, 10));
        id = new SessionManager(drawer).getRequestId();
        backend.accept(id);
        stopRequestTimers();
        // Called by reflection instead of waiting 15 s for the timer, which stopRequestTimers has
        // just cancelled.
        Method poll = RequestOptionsFragment.class.getDeclaredMethod("pollRequestStatus");
        poll.setAccessible(true);
        poll.invoke(options);
        assertTrue(Harness.runUntil(() -> content() instanceof TripFragment, 10));
    }

    /** Delivers the backend's latest push message to the device as the host does: to the app's listener service. */
    private void push() throws Exception {
        // Only the latest push for this device's token is delivered; earlier ones are ignored.
        List<JSONObject> sent = backend.pushes(new SessionManager(drawer).getDeviceToken());
        Bundle data = new Bundle();
        data.putString("message", sent.get(sent.size() - 1).getString("message"));
        data.putString("team", sent.get(sent.size() - 1).getString("team"));
        // A fresh service instance gets each message, with the app's sender id as its source.
        Robolectric.setupService(ChoferGcmListenerService.class).onMessageReceived(drawer.getString(R.string.gcm_sender_id), data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the trip screen's status poll and lets a poll already sent come back, so that a status it
     * read before the driver's next act does not land after the push.
     */
    private void stopTripPolling() throws Exception {
        Method stop = TripFragment.class.getDeclaredMethod("stopProviderPolling");
        stop.setAccessible(true);
        stop.invoke(content());
        Harness.runUntil(() -> false, 1);
    }

    private void stopRequestTimers() throws Exception {
        // Options is null until openTrip has run, and then there is nothing to cancel.
        if (options != null) {
            Method cancelTimers = RequestOptionsFragment.class.getDeclaredMethod("cancelTimers");
            cancelTimers.setAccessible(true);
            cancelTimers.invoke(options);
        }
    }

    /** The text field that a dialog of the trip screen asks in. */
    private static EditText input(AlertDialog dialog) {
        // The dialog's custom view holds the field as its first child.
        return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private Notification notification() {
        // Reads the notification posted with id 0; a later post with the same id replaces it.
        return shadowOf((NotificationManager) drawer.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private Fragment content() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    private String text(int id) {
        return ((TextView) content().getView().findViewById(id)).getText().toString();
    }

    private boolean status(int stringId) {
        // The fragment is checked first, so text() is never read off another screen.
        return content() instanceof TripFragment && drawer.getString(stringId).equals(text(R.id.tvStatus));
    }

    /**
     * RegistrationIntentService posts with Apache's HttpClient, which opens its own sockets: its requests go to
     * the backend stand-in, as the harness sends every URL the app opens there.
     */
    @Implements(className = "org.apache.http.impl.client.CloseableHttpClient", isInAndroidSdk = false)
    public static class BackendHttpClient {
        @Implementation
        protected static HttpHost determineTarget(HttpUriRequest request) {
            // Every request goes to the local host on the port in backend.port, whatever host it
            // names; the property must be set, or parseInt throws.
            return new HttpHost("127.0.0.1", Integer.parseInt(System.getProperty("backend.port")));
        }
    }
}
