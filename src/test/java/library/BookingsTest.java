package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import library.fragments.BookingsFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer's bookings of a signed-in user (BookingsFragment): the user's ongoing and scheduled
 * requests at the backend, the trip of an ongoing one, and the details and cancel of a scheduled one.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest {

    private Backend backend;
    private JSONObject user;
    /**
     * The controller is kept so that tearDown can drive the drawer's lifecycle to its end.
     */
    private ActivityController<MainDrawerActivity> controller;
    private MainDrawerActivity drawer;
    /** Tomorrow at 12:30 UTC, a scheduled start; the server writes it in its own time zone, this machine's. */
    private final Date start = tomorrowAtHalfPastTwelve();

    @Before
    public void setUp() throws Exception {
        backend = Harness.startSignedIn();
        user = backend.storedUser(new SessionManager(RuntimeEnvironment.getApplication()).getUserId());
        // The position is set before the drawer is built, so it is already there when the drawer
        // starts.
        Harness.locate(-23.55, -46.63);
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        drawer = controller.get();
    }

    /** The trip screen, once opened, polls until it pauses: that stops with the test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        backend.stop();
    }

    @Test
    public void theListShowsTheUsersOngoingAndScheduledRequestsAndAnOngoingOneOpensItsTrip() throws Exception {
        // The immediate request's id comes back in the backend's answer, so the same request can
        // then be accepted.
        int now = request(user, false).getInt("request_id");
        backend.accept(now);
        request(user, true);
        // This request belongs to another user. With three requests made, the list must show only
        // the two that belong to this user.
        request(backend.addUser(new JSONObject().put("email", "bia@example.com")), true);

        ListView list = openBookings();
        assertTrue(Harness.runUntil(() -> list.getAdapter() != null, 10));
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is expected to be the accepted, immediate request, and position 1 the
        // scheduled one.
        View ongoing = list.getAdapter().getView(0, null, list);
        assertEquals(drawer.getString(R.string.text_job_accepted), text(ongoing, R.id.tvStatus));
        assertEquals("Rua Augusta, 100", text(ongoing, R.id.tvSourceAddr));
        View scheduled = list.getAdapter().getView(1, null, list);
        assertEquals(drawer.getString(R.string.text_future_trip), text(scheduled, R.id.tvStatus));
        // The expected text is formatted in the default zone and locale, with the same two spaces
        // as the row, so it matches on any machine.
        assertEquals(new SimpleDateFormat("EEE, d MMM  HH:mm").format(start), text(scheduled, R.id.tvDateTime));

        list.performItemClick(ongoing, 0, 0);
        assertTrue(Harness.runUntil(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof TripFragment, 10));
        Fragment trip = drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // The trip fragment receives the driver as a RouteRecord under "provider" in its
        // arguments.
        assertEquals("Carlos", ((RouteRecord) trip.getArguments().getParcelable("provider")).getFirstName());
    }

    @Test
    public void aScheduledRequestShowsItsDetailsAndItsCancelRemovesIt() throws Exception {
        int id = request(user, true).getInt("request_id");
        ListView list = openBookings();
        assertTrue(Harness.runUntil(() -> list.getAdapter() != null, 10));
        // A scheduled row does not swap a fragment. It starts BookingDetailsActivity, whose intent
        // is then replayed into a built activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(drawer).getNextStartedActivity();
        BookingDetailsActivity details = Robolectric.buildActivity(BookingDetailsActivity.class, open).setup().get();
        View screen = details.getWindow().getDecorView();
        assertEquals("Rua Augusta, 100", text(screen, R.id.tvPickupAddr));
        assertEquals("Av. Paulista, 1000", text(screen, R.id.tvDestAddr));
        assertEquals(new SimpleDateFormat("HH:mm").format(start), text(screen, R.id.pickUpTime));
        assertEquals("Economy", text(screen, R.id.tvVehicle));

        details.findViewById(R.id.tvCancelRequest).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.text_cancel_this_request), shadowOf(confirm).getMessage().toString());
        // The positive button confirms the cancel. The toast is awaited because the cancel answer
        // arrives asynchronously.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.runUntil(() -> details.getString(R.string.text_request_cancel).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertNull(backend.request(id));
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noBookingsShowTheEmptyPicture() throws Exception {
        ListView list = openBookings();
        // An empty answer hides the list entirely (GONE) rather than showing zero rows.
        assertTrue(Harness.runUntil(() -> list.getVisibility() == View.GONE, 10));
        View screen = drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivNoBookings).getVisibility());
        assertEquals(drawer.getString(R.string.text_no_trips), text(screen, R.id.tvNoTrips));
    }

    /** Opens the drawer with the menu button and taps its bookings entry; gives the bookings list. */
    private ListView openBookings() throws Exception {
        drawer.findViewById(R.id.btnActionMenu).performClick();
        ListView entries = (ListView) drawer.findViewById(R.id.lvDrawer);
        // The entry is found by its label, not its position, so reordering the menu does not break
        // the lookup.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            View entry = entries.getAdapter().getView(i, null, entries);
            if (drawer.getString(R.string.text_my_bookings).equals(text(entry, R.id.tvMenuItem))) {
                entries.performItemClick(entry, i, i);
                // The condition never holds, so this waits out the whole timeout, giving the
                // fragment time to replace the content frame.
                Harness.runUntil(() -> false, 1);
                Fragment bookings = drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
                assertTrue(bookings instanceof BookingsFragment);
                return (ListView) bookings.getView().findViewById(R.id.my_trips);
            }
        }
        // Reached only when no drawer row carries the bookings label.
        throw new AssertionError("no bookings entry");
    }

    /**
     * The user asks the backend for an Economy ride from Rua Augusta to Av. Paulista, now or for
     * tomorrow at 12:30 UTC, as the ride request screen does; gives the answer.
     */
    private JSONObject request(JSONObject who, boolean scheduled) throws Exception {
        // start_time is sent even for an immediate request. It is formatted in UTC to agree with
        // time_zone=UTC, and its space becomes '+' as form encoding requires.
        String form = "id=" + who.getString("id") + "&token=" + who.getString("token") + "&type=1&category_id=11"
                + "&latitude=-23.55&longitude=-46.63&d_latitude=-23.56&d_longitude=-46.65&payment_mode=1"
                + "&src_address=Rua+Augusta%2C+100&dest_address=Av.+Paulista%2C+1000&time_zone=UTC&start_time="
                + utc("yyyy-MM-dd HH:mm:ss").format(start).replace(" ", "+");
        // The flag picks the endpoint; the form is the same for both.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getPort()
                + "/user/" + (scheduled ? "createfuturerequest" : "createrequest")).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the form as its body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response as one token.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static Date tomorrowAtHalfPastTwelve() {
        long day = 86400000L;
        // Integer division floors to whole days since the epoch, and +1 gives the next UTC
        // midnight. Adding 750 minutes gives 12:30. For example, 2.2 days after the epoch becomes
        // day 3 at 00:00, plus 12.5 hours.
        return new Date((System.currentTimeMillis() / day + 1) * day + 750 * 60000L);
    }

    /** A format in UTC, the time zone that the test's requests are sent in. */
    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Setting the zone on the formatter makes the output independent of the machine's zone,
        // unlike the expected texts built in the tests.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
