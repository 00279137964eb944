package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The trip history of a signed-in user (HistoryActivity, opened as the drawer's history entry does) over
 * trips that the backend stand-in made and finished on different days: days newest first, the date
 * filter, and a trip's details.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Backend backend;
    private JSONObject user;
    private HistoryActivity history;
    private ListView list;

    /** Four finished trips on three days of March 2024 (the server's times), the last one made first, and one still waiting for its driver. */
    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        user = Harness.signIn(backend);
        // Trips are made out of date order, so the newest-first order on screen cannot come from
        // insertion order.
        trip("2024-03-10 12:30:00", "Av. Paulista, 1000", 20);
        trip("2024-03-08 08:15:00", "Rua Augusta, 500", 10);
        trip("2024-03-10 09:00:00", "Rua Oscar Freire, 200", 15);
        trip("2024-03-12 18:45:00", "Praça da Sé", 5);
        // This request stays unfinished. The lists below hold only the four finished trips.
        request("2024-03-13 07:00:00", "Rua da Consolação, 10");
        openHistory();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theFinishedTripsAreGroupedByDayNewestFirst() throws Exception {
        // The 12:30 trip above the 9:00 one of the same day.
        assertEquals(Arrays.asList("March 12, 2024", "06:45 PM", "March 10, 2024", "12:30 PM", "09:00 AM", "March 08, 2024", "08:15 AM"), rows());
        // Row 3 is the 12:30 PM trip: a header for the 12th, 06:45 PM, a header for the 10th, then
        // this row.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Carlos Lima", text(row.findViewById(R.id.tvHistoryName)));
        // 1.11 km x 1.50 + 20 min x 0.30 + 5.00.
        assertEquals(history.getString(R.string.payment_unit) + "12.67", text(row.findViewById(R.id.tvHistoryCost)));
    }

    @Test
    public void aDateRangeKeepsOnlyTheTripsInsideIt() throws Exception {
        // From the 9th to the 11th leaves only the 10th. That is one header and two trips, 3 rows.
        pick(R.id.fromDateBtn, 9);
        pick(R.id.toDateBtn, 11);
        // The button shows the chosen day as yyyy-MM-dd.
        assertEquals("2024-03-09", text(history.findViewById(R.id.fromDateBtn)));
        search(3);
        assertEquals(Arrays.asList("March 10, 2024", "12:30 PM", "09:00 AM"), rows());
    }

    @Test
    public void aToDateAloneKeepsTheTripsUpToThatDay() throws Exception {
        // The 12:30 trip on the 10th is kept, so the to-date covers its whole day. The result is
        // two headers and three trips, 5 rows.
        pick(R.id.toDateBtn, 10);
        search(5);
        assertEquals(Arrays.asList("March 10, 2024", "12:30 PM", "09:00 AM", "March 08, 2024", "08:15 AM"), rows());
    }

    @Test
    public void aSearchAfterTheScreenWasHiddenReadsTheDatesOnScreen() throws Exception {
        // After this trim the search must still use the from-date shown on its button.
        history.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pick(R.id.fromDateBtn, 10);
        search(5);
        assertEquals(Arrays.asList("March 12, 2024", "06:45 PM", "March 10, 2024", "12:30 PM", "09:00 AM"), rows());
    }

    @Test
    public void aToDateBeforeTheFromDateIsRefused() throws Exception {
        pick(R.id.fromDateBtn, 10);
        pick(R.id.toDateBtn, 8);
        // Clicked directly, not through search(), because the list is not expected to change.
        history.findViewById(R.id.btnSearch).performClick();
        assertEquals(history.getString(R.string.validate_history_date), ShadowToast.getTextOfLatestToast());
        // Gives any request sent one second to be answered. The list must still hold its 7 rows.
        Harness.runUntil(() -> false, 1);
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void theLanguageChosenFromTheDrawerFormatsTheDays() throws Exception {
        // Start-up runs before the drawer is built.
        Harness.startUp();
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        MainScreenTest.clickEntry(drawer, drawer.getString(R.string.text_menu_language));
        ShadowActivity.IntentForResult choice = shadowOf(drawer).getNextStartedActivityForResult();
        RecyclerView languages = (RecyclerView) Robolectric.buildActivity(LanguageActivity.class, choice.intent).setup().get().findViewById(R.id.rvLanguages);
        // Three languages are listed. The second one selects Portuguese, as the locale check below
        // shows.
        assertTrue(Harness.runUntil(() -> languages.getChildCount() == 3, 10));
        languages.getChildAt(1).performClick();
        // The drawer receives the result as if the language screen had finished with OK.
        shadowOf(drawer).receiveResult(choice.intent, Activity.RESULT_OK, null);
        assertEquals(new Locale("pt"), Locale.getDefault());
        openHistory();
        assertEquals("12 março, 2024", rows().get(0));
    }

    @Test
    public void aTapOpensTheDetailsOfThatTrip() throws Exception {
        // Row 4 is the 09:00 AM trip of March 10.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        HistoryDetailsActivity screen = Robolectric.buildActivity(HistoryDetailsActivity.class, details).setup().get();
        // The 9:00 trip: 1.11 km and 15 min, 5.00 + 1.67 + 4.50.
        assertEquals("Av. Brigadeiro Faria Lima, 1", text(screen.findViewById(R.id.tvHistoryPickupAddr)));
        assertEquals("Rua Oscar Freire, 200", text(screen.findViewById(R.id.tvHistoryDestAddr)));
        assertEquals("1.11 km", text(screen.findViewById(R.id.tvHistoryDistance)));
        assertEquals("15.00 mins", text(screen.findViewById(R.id.tvHistoryDuration)));
        assertEquals("R$11.17", text(screen.findViewById(R.id.tvHistoryTotalCost)));
    }

    /** Opens the history screen as the drawer's entry does, and waits for its list. */
    private void openHistory() throws Exception {
        history = Robolectric.buildActivity(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
        list = (ListView) history.findViewById(R.id.lvHistory);
        // Fails the test if the first load brings no rows within 10 seconds.
        assertTrue(Harness.runUntil(() -> list.getAdapter().getCount() > 0, 10));
    }

    /** What the list shows: each day's header, and each trip's time below it. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Day headers carry tvDate and trip rows carry tvHistoryDate.
            rows.add(text(row.findViewById(row.findViewById(R.id.tvDate) != null ? R.id.tvDate : R.id.tvHistoryDate)));
        }
        return rows;
    }

    /** Opens the date button's picker and sets the day of March 2024. */
    private void pick(int button, int day) {
        history.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March.
        picker.updateDate(2024, 2, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the date listener posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches, and waits for the list of the given number of rows. */
    private void search(int rows) throws Exception {
        history.findViewById(R.id.btnSearch).performClick();
        assertTrue(Harness.runUntil(() -> list.getAdapter().getCount() == rows, 10));
    }

    /**
     * Asks for a ride now at the given time (the server's) from the pickup to a point 1.11 km south, as the app
     * sends it; gives the request's id.
     */
    private int request(String time, String destination) throws Exception {
        // The time is parsed in the JVM's default zone, the same zone the app formats in, so the
        // shown times match these strings.
        backend.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime());
        // Pickup and destination differ by 0.01 degrees of latitude: 0.01 x 111.2 km ≈ 1.11 km.
        String form = "id=" + user.getString("id") + "&token=" + user.getString("token") + "&latitude=-23.55&longitude=-46.63"
                + "&payment_mode=1&type=1&promo_code=&category_id=11&src_address=" + URLEncoder.encode("Av. Brigadeiro Faria Lima, 1", "UTF-8")
                + "&dest_address=" + URLEncoder.encode(destination, "UTF-8") + "&d_latitude=-23.56&d_longitude=-46.63";
        // This URL also passes through the routing handler, which maps it to the same address.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getPort() + "/user/createrequest").openConnection();
        // With output enabled, HttpURLConnection sends a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The "\\A" delimiter reads the whole body as one token. Reading the input stream is what
        // sends the form.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("request_id");
    }

    /** A ride requested at the given time, which the driver app takes, starts at once and ends after the given minutes. */
    private void trip(String time, String destination, int minutes) throws Exception {
        int id = request(time, destination);
        backend.accept(id);
        backend.arrive(id);
        backend.startTrip(id);
        // The end time is started_at plus the minutes given, for example 20 min → +1,200,000 ms,
        // which sets the trip's duration.
        backend.setTime(backend.request(id).getLong("started_at") + minutes * 60000L);
        backend.endTrip(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
