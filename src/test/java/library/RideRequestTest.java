/*
 * Drives the ride request screen through Robolectric against a backend that Harness starts with a
 * signed-in user at a fixed location. Each test opens the request options fragment from the main
 * drawer activity. It then works the screen through the helpers at the end, which click views and
 * wait with Harness.runUntil for the asynchronous answer, and checks both the screen and the
 * request the backend stored. The options field is shared with tearDown, which stops the
 * fragment's timers by reflection before the activity is torn down and the backend stops. tearDown
 * also resets the default time zone that one test changes.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import library.fragments.RequestOptionsFragment;
import library.fragments.TripFragment;
import library.model.RouteRecord;
import library.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ride request screen (RequestOptionsFragment) of a signed-in user at a known pickup: category,
 * destination and estimate, promo code, a request now with its driver, a scheduled one, and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class RideRequestTest {

    /**
     * The device location set before the activity starts; the destinations below lie 0.09 degrees
     * north of it on the same longitude.
     */
    private static final LatLng PICKUP = new LatLng(-23.55, -46.63);

    private Backend backend;
    private ActivityController<MainDrawerActivity> controller;
    private MainDrawerActivity drawer;
    /**
     * The fragment under test, taken from the content frame; tearDown stops its timers only when a
     * test got far enough to set it.
     */
    private RequestOptionsFragment options;

    @Before
    public void setUp() throws Exception {
        // Backend and location must be in place before the activity is built, because setup() runs
        // its create, start and resume at once.
        backend = Harness.startSignedIn();
        Harness.locate(PICKUP.latitude, PICKUP.longitude);
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        drawer = controller.get();
    }

    /** The screen keeps polling the request's status after it has closed: that stops with the test. */
    @After
    public void tearDown() throws Exception {
        if (options != null) {
            // cancelTimers is private, so it is fetched with getDeclaredMethod and made accessible
            // before it is invoked.
            Method cancelTimers = RequestOptionsFragment.class.getDeclaredMethod("cancelTimers");
            cancelTimers.setAccessible(true);
            cancelTimers.invoke(options);
        }
        // The activity's lifecycle is ended before the backend it talks to is stopped.
        controller.pause().stop().destroy();
        backend.stop();
        // Passing null restores the JVM's own default zone, undoing the São Paulo zone the
        // scheduling test sets.
        TimeZone.setDefault(null);
    }

    @Test
    public void aCategoryAndADestinationShowTheBackendsPrice() throws Exception {
        openOptions();
        // Before a category is chosen, the info line asks for one and no price is shown.
        assertEquals(drawer.getString(R.string.text_hint_estimate_choose_category), text(R.id.tvEstimatedPriceInfo));
        chooseCategory();
        assertEquals(drawer.getString(R.string.text_hint_estimate_choose_destination), text(R.id.tvEstimatedPriceInfo));
        // 0.09 degrees north: 10008 m, 20 min; Standard: 5.00 + 10.008 x 1.50 + 20 x 0.30.
        chooseDestination(-23.46, -46.63);
        // 5.00 + 15.012 + 6.00 = 26.012, shown with two decimals after the currency unit.
        assertEquals(drawer.getString(R.string.payment_unit) + "26.01", text(R.id.ftEstimatedPrice));
        assertEquals(drawer.getString(R.string.ro_estimated_price), text(R.id.tvEstimatedPriceInfo));
        // The address is the one chooseDestination hands back as the address screen's result.
        assertEquals("Av. Paulista, 1000", text(R.id.tvDestinationAddress));
    }

    @Test
    public void comfortHasACategoryAndShowsItsPrice() throws Exception {
        // Type index 1 opens Comfort; options is looked up here because openOptions only opens
        // type 0.
        Harness.chooseType(drawer, 1);
        options = (RequestOptionsFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        chooseCategory();
        // Comfort's Standard: 8.00 + 10.008 x 2.20 + 20 x 0.45.
        chooseDestination(-23.46, -46.63);
        // 8.00 + 22.0176 + 9.00 = 39.0176, shown as 39.02.
        assertEquals(drawer.getString(R.string.payment_unit) + "39.02", text(R.id.ftEstimatedPrice));
    }

    @Test
    public void aValidPromoCodeIsAcceptedAndAnUnknownOneRefused() throws Exception {
        openOptions();
        // The same dialog is used for both codes, since a refused code leaves it open.
        Dialog promo = openPromoDialog();
        addPromoCode(promo, "NOPE10");
        assertTrue(Harness.runUntil(() -> drawer.getString(R.string.error_419).equals(ShadowToast.getTextOfLatestToast()), 10));
        // A refused code empties the field and leaves the label asking for a code.
        assertEquals("", ((TextView) promo.findViewById(R.id.edtRegisterPromoCode)).getText().toString());
        assertEquals(drawer.getString(R.string.text_insert_promo_code), text(R.id.CodePromotional));

        addPromoCode(promo, "BEMVINDO");
        assertTrue(Harness.runUntil(() -> drawer.getString(R.string.text_promo_code_valid).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals(drawer.getString(R.string.text_change_promo_code), text(R.id.CodePromotional));
        // An accepted code closes the dialog and changes the label to offer a change of code.
        assertFalse(promo.isShowing());
    }

    @Test
    public void sendingWithoutACategoryIsRefused() throws Exception {
        openOptions();
        options.getView().findViewById(R.id.btnSendRequest).performClick();
        // The condition never holds, so this runs pending work for the whole limit before the
        // toast is read.
        Harness.runUntil(() -> false, 1);
        assertEquals(drawer.getString(R.string.ro_select_a_category), ShadowToast.getTextOfLatestToast());
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof RequestOptionsFragment);
        // Request 1, the id the first request gets in these tests, was never created.
        assertNull(backend.request(1));
    }

    @Test
    public void aRequestNowWaitsForTheNearestDriverAndShowsHimOnceHeAccepts() throws Exception {
        openOptions();
        chooseCategory();
        chooseDestination(-23.46, -46.63);
        addPromoCode(openPromoDialog(), "RIDE5");
        // Sending waits until the code is accepted, so the request carries it.
        assertTrue(Harness.runUntil(() -> drawer.getString(R.string.text_change_promo_code).equals(text(R.id.CodePromotional)), 10));
        Dialog waiting = send();
        // Carlos is the nearest free Economy driver; Marta, 4 km away, is not asked.
        assertEquals("Carlos Lima", ((TextView) waiting.findViewById(R.id.tvProviderNameDialog)).getText().toString());
        // The request id the app stored in the session at send is the key used to read the
        // backend's copy.
        int id = new SessionManager(drawer).getRequestId();
        JSONObject request = backend.request(id);
        assertEquals(1, request.getInt("provider_id"));
        // Driver 1 has been asked but has not yet confirmed.
        assertEquals(0, request.getInt("confirmed_provider"));
        // The category id comes back from the backend as a string, not a number.
        assertEquals("11", request.getString("category_id"));
        assertEquals("RIDE5", request.getString("promo_code"));
        assertEquals(-23.46, request.getDouble("dest_latitude"), 1e-9);

        // The backend marks the request accepted; the app is not told directly.
        backend.accept(id);
        // The screen learns of it by its own status polling, which starts 15 s after the request.
        assertTrue(Harness.runUntil(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof TripFragment, 30));
        Fragment trip = drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // The trip screen receives the accepted driver as a Parcelable argument under "provider".
        RouteRecord driver = trip.getArguments().getParcelable("provider");
        assertEquals("Carlos", driver.getFirstName());
        assertEquals("BRA2E19", driver.getCarNumber());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void aScheduledRequestShowsTheFutureRequestDialogAndItsPickedTimeInMyBookings() throws Exception {
        // The user and the server are in São Paulo, not in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        // One day ahead of now, in the zone just set.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        schedule(start);
        openOptions();
        chooseCategory();
        // No destination is chosen; a scheduled request is sent without one.
        options.getView().findViewById(R.id.btnSendRequest).performClick();

        assertTrue(Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(drawer.getString(R.string.text_future_request_done), shadowOf(done).getMessage().toString());
        JSONObject request = backend.request(1);
        assertEquals(1, request.getInt("is_scheduled"));
        // The stored start is the chosen day at 9:30:00, the time schedule picked.
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The format uses the default zone, São Paulo, so 9:30 on that day must be stored as
        // "…09:30:00" local time, not shifted to UTC.
        assertEquals(format.format(start.getTime()), request.getString("start_time"));
        // No driver is asked for a scheduled request.
        assertFalse(request.has("provider_id"));

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.runUntil(() -> false, 1);
        drawer.findViewById(R.id.btnActionMenu).performClick();
        MainScreenTest.clickEntry(drawer, drawer.getString(R.string.text_my_bookings));
        // A one-element array lets the lambda below hand the found list back out.
        ListView[] bookings = new ListView[1];
        assertTrue(Harness.runUntil(() -> (bookings[0] = (ListView) drawer.findViewById(R.id.my_trips)) != null && bookings[0].getAdapter() != null, 10));
        // The first row is built straight from the adapter, without laying out the list.
        View row = bookings[0].getAdapter().getView(0, null, bookings[0]);
        // The pattern has two spaces before the time and uses the default locale; 9:30 shows as
        // "09:30".
        assertEquals(new SimpleDateFormat("EEE, d MMM  HH:mm").format(start.getTime()), ((TextView) row.findViewById(R.id.tvDateTime)).getText().toString());
    }

    @Test
    public void aScheduledRequestForADayPassedIsRefusedWithItsErrorAndClosesItsDialog() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        schedule(yesterday);
        openOptions();
        chooseCategory();
        options.getView().findViewById(R.id.btnSendRequest).performClick();
        // Right after the click, the latest dialog is the one shown while the request is being
        // created.
        Dialog creating = ShadowDialog.getLatestDialog();
        assertTrue(creating.isShowing());
        // The screen closed at send; the server's refusal still reaches the user.
        assertTrue(Harness.runUntil(() -> !creating.isShowing(), 10));
        assertEquals(drawer.getString(R.string.error_402), ShadowToast.getTextOfLatestToast());
        // The refused request left nothing stored at the backend.
        assertNull(backend.request(1));
    }

    @Test
    public void cancellingWhileWaitingClearsTheRequestAtTheBackendAndInTheSession() throws Exception {
        openOptions();
        chooseCategory();
        // No destination is chosen; the request is still sent to the nearest driver.
        Dialog waiting = send();
        int id = new SessionManager(drawer).getRequestId();
        assertEquals(1, backend.request(id).getInt("provider_id"));

        waiting.findViewById(R.id.tvProviderDetailCancel).performClick();
        // Both must hold: the backend dropped the request, and the session's request id is back to
        // -1.
        assertTrue(Harness.runUntil(() -> backend.request(id) == null && new SessionManager(drawer).getRequestId() == -1, 10));
        assertFalse(waiting.isShowing());
        // Nothing is left to poll: the status timer set at send is stopped.
        Field timer = RequestOptionsFragment.class.getDeclaredField("requestTimer");
        timer.setAccessible(true);
        assertNull(timer.get(options));
    }

    /** Picks the day of the given date at 9:30 through the home screen's schedule action. */
    private void schedule(Calendar day) throws Exception {
        // The home screen's schedule action opens a date picker first.
        drawer.findViewById(R.id.tvSchedule).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, which is what updateDate takes.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The time picker only appears after the date is confirmed, hence the wait.
        assertTrue(Harness.runUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 5));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Every scheduled time in these tests is 9:30, which the scheduling test rebuilds to check
        // the stored start.
        time.updateTime(9, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Pending work runs for the whole limit, so the picked time is stored before the screen is
        // opened.
        Harness.runUntil(() -> false, 1);
    }

    /** Opens the request options of the first type, Economy, from the main screen. */
    private void openOptions() throws Exception {
        // Type index 0 is Economy, the first type on the main screen.
        Harness.chooseType(drawer, 0);
        options = (RequestOptionsFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** Picks the type's category, Standard, below the spinner's prompt. */
    private void chooseCategory() throws Exception {
        Spinner categories = (Spinner) options.getView().findViewById(R.id.spinnerVehicleType);
        // Item 0 is the spinner's prompt; item 1 must be Standard for the price checks to hold.
        assertEquals("Standard", categories.getAdapter().getItem(1));
        categories.setSelection(1);
        // Lets the selection's follow-up work run before the next step.
        Harness.runUntil(() -> false, 1);
    }

    /** Picks the destination in the address screen, which gives back its address and point; waits for the price. */
    private void chooseDestination(double latitude, double longitude) throws Exception {
        options.getView().findViewById(R.id.btnServiceDestination).performClick();
        // Robolectric records the address screen the fragment started for a result instead of
        // running it.
        ShadowActivity.IntentForResult pick = shadowOf(drawer).getNextStartedActivityForResult();
        assertEquals(SetAddressActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The request code the address screen is started with; the result below is delivered under
        // the same intent.
        assertEquals(301, pick.requestCode);
        // The extras are what the address screen returns: its text, place id and point.
        shadowOf(drawer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("address", "Av. Paulista, 1000")
                .putExtra("place_id", "paulista").putExtra("latitude", latitude).putExtra("longitude", longitude));
        // The price view becomes visible only once the estimate has arrived.
        assertTrue(Harness.runUntil(() -> options.getView().findViewById(R.id.ftEstimatedPrice).getVisibility() == View.VISIBLE, 10));
    }

    private Dialog openPromoDialog() {
        options.getView().findViewById(R.id.CodePromotional).performClick();
        // The promo dialog is the latest one shown after the click.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the code in the promo dialog and adds it. */
    private static void addPromoCode(Dialog promo, String code) {
        ((TextView) promo.findViewById(R.id.edtRegisterPromoCode)).setText(code);
        // The code is checked asynchronously; callers wait for the toast or label.
        promo.findViewById(R.id.btnAddCode).performClick();
    }

    /** Sends the request; gives the dialog of the driver being asked, once shown. */
    private Dialog send() throws Exception {
        options.getView().findViewById(R.id.btnSendRequest).performClick();
        // A one-element array lets the lambda hand the dialog back out.
        Dialog[] waiting = new Dialog[1];
        // The dialog must be showing and hold the driver name view, so any other dialog shown
        // first does not count.
        assertTrue(Harness.runUntil(() -> (waiting[0] = ShadowDialog.getLatestDialog()) != null && waiting[0].isShowing()
                && waiting[0].findViewById(R.id.tvProviderNameDialog) != null, 10));
        return waiting[0];
    }

    private String text(int id) {
        // Views are read from the fragment's own view, not the activity's.
        return ((TextView) options.getView().findViewById(id)).getText().toString();
    }
}
