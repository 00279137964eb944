package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.time.Duration;

import library.fragments.BookingsFragment;
import library.fragments.RequestOptionsFragment;
import library.fragments.RideRequestFragment;
import library.model.Itinerary;
import library.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen of a signed-in user after start-up: the drawer's entries, the home map with the pickup and
 * the vehicle types, the rate card and its fare estimate.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A new backend per test, so the types one test adds to its data do not reach another.
     */
    private Backend backend;

    /** Runs start-up against the backend, as the launcher does, then signs a user in. */
    @Before
    public void setUp() throws Exception {
        backend = Harness.startSignedIn();
    }

    @After
    public void tearDown() {
        // Stops the backend this test started.
        backend.stop();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Pairs of a drawer title resource and the activity its entry is expected to start; the
        // profile entry is expected to open AddAddressActivity.
        Object[][] entries = {{R.string.text_menu_profile, AddAddressActivity.class}, {R.string.text_menu_history, HistoryActivity.class},
                {R.string.text_menu_addresses, AddressActivity.class}, {R.string.text_menu_language, LanguageActivity.class},
                {R.string.text_menu_emergency, EmergencyContactActivity.class}};
        // getNextStartedActivity takes the intent off the shadow's queue, so each pass sees only
        // the activity its own click started.
        for (Object[] entry : entries) {
            clickEntry(drawer, drawer.getString((Integer) entry[0]));
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        }
        // Server pages are loaded, then shown by MenuDescActivity.
        clickEntry(drawer, "About");
        // A one-slot array lets the lambda keep the intent it found; the intent only comes once
        // the server page has loaded, hence the wait of up to 10 seconds.
        Intent[] page = new Intent[1];
        assertTrue(Harness.runUntil(() -> (page[0] = shadowOf(drawer).getNextStartedActivity()) != null, 10));
        assertEquals(MenuDescActivity.class.getName(), page[0].getComponent().getClassName());
        // The title is the server's page name, not a string resource.
        assertEquals("About", page[0].getStringExtra("title"));

        clickEntry(drawer, drawer.getString(R.string.text_my_bookings));
        // A condition that never holds makes runUntil simply run the main looper for one second,
        // so the fragment transaction goes through.
        Harness.runUntil(() -> false, 1);
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof BookingsFragment);
        // Its back button, the header's menu button, returns home, where that button opens the drawer again.
        drawer.findViewById(R.id.btnActionMenu).performClick();
        assertMenuOpensTheDrawer(drawer);
        // The home header is as at start: the app name, no title, the menu icon.
        assertEquals(View.VISIBLE, drawer.headerView.getVisibility());
        assertEquals("", text(drawer, R.id.tvHeaderTitle));
        // getCreatedFromResId tells which resource the button's drawable was made from, so the
        // icon is checked by its id.
        assertEquals(R.drawable.menu, shadowOf(((ImageView) drawer.findViewById(R.id.btnActionMenu)).getDrawable()).getCreatedFromResId());
        // Back on My bookings, as the device sends it to its view, leaves one home screen and nothing to go back to.
        clickEntry(drawer, drawer.getString(R.string.text_my_bookings));
        // Settling first lets the home transaction and the drawer's slide finish before the
        // bookings fragment's view is taken.
        settle(drawer);
        View bookings = drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getView();
        // A full down and up pair is sent to the fragment's view, not to the activity's
        // onBackPressed, so the fragment's own key handling is what runs.
        bookings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        bookings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(drawer);
        // No back-stack entries and RideRequestFragment in the frame means home is the only screen
        // left.
        assertEquals(0, drawer.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof RideRequestFragment);
        // With nothing left to go back to, back finishes the activity.
        drawer.onBackPressed();
        assertTrue(drawer.isFinishing());

        // With its setting off at start-up, an entry is not listed.
        new SessionManager(drawer).setEmergencyContactsEnabled(false);
        // A second drawer is built after the setting changed, and its list is the one checked.
        MainDrawerActivity again = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        ListView list = (ListView) again.findViewById(R.id.lvDrawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is compared, so the entry fails the test at any position.
            assertFalse(drawer.getString(R.string.text_menu_emergency).equals(text(list.getAdapter().getView(i, null, list), R.id.tvMenuItem)));
        }
    }

    @Test
    public void homeShowsThePickupAndTheTypesAndOpensRequestOptionsForTheChosenOne() throws Exception {
        // The location permissions and the GPS fix are in place before the drawer is built.
        LatLng pickup = Harness.locate(-23.55, -46.63);
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // One-slot array to carry the map out of the async callback.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) drawer.findViewById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        assertTrue(Harness.runUntil(() -> map[0] != null, 5));
        // The camera is centred on the fix, and the session holds the same point as the pickup.
        assertEquals(pickup, map[0].getCameraPosition().target);
        assertEquals(pickup, new SessionManager(drawer).getPickupLatLng());
        // A double tap on the map zooms in one step.
        float zoom = map[0].getCameraPosition().zoom;
        View mapView = drawer.findViewById(R.id.mapView);
        // The two taps start 150 ms apart and each lasts 50 ms, close enough to count as one
        // double tap.
        long time = SystemClock.uptimeMillis();
        for (long at : new long[]{time, time + 150}) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // Zoom is a float, hence the 0.001 tolerance.
        assertEquals(zoom + 1, map[0].getCameraPosition().zoom, 0.001);

        ListView types = (ListView) drawer.findViewById(R.id.lvServices);
        // The backend serves exactly two types, Economy first.
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("Economy", typeName(types, 0));
        assertEquals("Comfort", typeName(types, 1));
        // chooseType taps row 1 and then runs the looper for a second, so the options fragment is
        // in place when read.
        Harness.chooseType(drawer, 1);
        Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        assertTrue(shown instanceof RequestOptionsFragment);
        // The options fragment's arguments carry the chosen type under vType and the pickup under
        // closerProviderLatLng.
        assertEquals("Comfort", ((Itinerary) shown.getArguments().getParcelable("vType")).getTitle());
        assertEquals(pickup, shown.getArguments().getParcelable("closerProviderLatLng"));
        // Back from the options returns home, where the menu button must open the drawer again.
        drawer.onBackPressed();
        assertMenuOpensTheDrawer(drawer);
    }

    @Test
    public void aTypeWithoutALogoShowsTheFallbackImageInARowThatShowedAnotherTypesLogo() throws Exception {
        // The server also has Moto, a type without a logo, after the other two.
        Field data = Backend.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONArray served = ((JSONObject) data.get(backend)).getJSONArray("types");
        // Comfort (index 1) is copied by a JSON round trip, so the original stays as it was, then
        // given id 3, the name Moto and an empty icon.
        served.put(new JSONObject(served.getJSONObject(1).toString()).put("id", 3).put("name", "Moto").put("icon", ""));
        // Start-up runs again after the edit so the app reads the types with Moto among them.
        Harness.startUp();
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        ListView types = (ListView) drawer.findViewById(R.id.lvServices);
        // Child 0 is Economy's row, the view that gets rebound later.
        View row = types.getChildAt(0);
        ImageView logo = (ImageView) row.findViewById(R.id.imageProviderService1);
        // Economy's logo, loaded from the server in place of the layout's image.
        assertTrue(Harness.runUntil(() -> logo.getDrawable() != null && shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.app_icon, 10));
        // A quick drag to the list's end: Economy's row leaves it and is bound again for Moto.
        long time = SystemClock.uptimeMillis();
        // Down at y 170, then moves every 16 ms to 160 and 10, then up at 48 ms: a fast upward
        // drag of 160 px that scrolls the list to its end.
        int[] ys = {170, 160, 10};
        for (int i = 0; i < ys.length; i++) {
            types.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        types.dispatchTouchEvent(MotionEvent.obtain(time, time + 48, MotionEvent.ACTION_UP, 100, 10, 0));
        View moto = types.getChildAt(types.getChildCount() - 1);
        // The same view object proves the row was recycled, not newly made.
        assertSame(row, moto);
        assertEquals("Moto", text(moto, R.id.textViewService1));
        // The rebound row must drop Economy's loaded logo for the fallback app_icon.
        assertEquals(R.drawable.app_icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rateCardShowsTheChosenTypesPricesAndTheServersEstimates() throws Exception {
        Harness.locate(-23.55, -46.63);
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Choosing Comfort and going back makes Comfort the type the rate card opens with; the
        // one-second run lets the back transaction finish.
        Harness.chooseType(drawer, 1);
        drawer.onBackPressed();
        Harness.runUntil(() -> false, 1);
        EstimatedRateActivity card = openRateCard(drawer);
        assertEquals("Comfort", text(card, R.id.tvRateVehicleTypeName));
        assertEquals("4 persons", text(card, R.id.tvMaxSize));
        // Prices of the type show one decimal, estimates two.
        assertEquals("R$ 8.0", text(card, R.id.tvRateBasePrice));
        assertEquals("R$ 12.0", text(card, R.id.tvMinTariff));
        assertEquals("R$ 2.2 per km", text(card, R.id.tvRateDistanceCost));
        assertEquals("R$ 0.45 per min", text(card, R.id.tvRateTimeCost));

        // 0.09 degrees north: 10008 m, 1201 s at 30 km/h; 8.00 + 10.008 x 2.20 + 20 x 0.45.
        estimateTo(card, -23.46, -46.63);
        // 10008 m is shown as 10.0 km.
        assertEquals("10.0 km", text(card, R.id.tvEstimatedDistance));
        // 1201 s is shown as 20 min.
        assertEquals("20 min", text(card, R.id.tvETA));
        // 8.00 + 22.0176 + 9.00 = 39.0176, shown as 39.02.
        assertEquals("R$ 39.02", text(card, R.id.tvEstimatedPrice));
        // A short trip (1112 m, 2 min: 11.35) costs the minimum fare.
        estimateTo(card, -23.54, -46.63);
        assertEquals("1.1 km", text(card, R.id.tvEstimatedDistance));
        // 11.35 is below the 12.00 minimum tariff, so the minimum is shown.
        assertEquals("R$ 12.00", text(card, R.id.tvEstimatedPrice));
    }

    @Test
    public void theRateCardOfATypeWithoutDestinationShowsItsBasePriceAsTheEstimate() throws Exception {
        Harness.locate(-23.55, -46.63);
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // No type was chosen, so the rate card intent carries the first type, Economy.
        drawer.findViewById(R.id.tvRateCard).performClick();
        Intent rateCard = shadowOf(drawer).getNextStartedActivity();
        // Economy as a server that sends it with destination_visible 0.
        Itinerary type = rateCard.getParcelableExtra("vType");
        // The type is changed and put back in the intent before the card is built from it.
        type.setDestinationVisible(0);
        EstimatedRateActivity card = Robolectric.buildActivity(EstimatedRateActivity.class, rateCard.putExtra("vType", type)).setup().get();
        // isShown needs the view and all its parents visible.
        assertTrue(card.findViewById(R.id.tvEstimatedPrice).isShown());
        // With no destination the estimate is Economy's base price, 5.0.
        assertEquals("R$ 5.0", text(card, R.id.tvEstimatedPrice));
    }

    @Test
    public void anEstimateWithoutThePickupAsksForIt() throws Exception {
        // locate is not called here, so there is no pickup.
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        EstimatedRateActivity card = openRateCard(drawer);
        // Clears what building the card started, so only the tap's result is looked at.
        shadowOf(card).clearNextStartedActivities();
        card.findViewById(R.id.tvGetFareEst).performClick();
        assertEquals(card.getString(R.string.text_enter_pickup_location), ShadowToast.getTextOfLatestToast());
        // Null means the tap started no address screen.
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    /** Taps the header's menu button on the screen of the moment, with the drawer closed, and checks that it opens. */
    private static void assertMenuOpensTheDrawer(MainDrawerActivity drawer) {
        // Settling before closing lets earlier transitions finish first.
        settle(drawer);
        // Closing without animation makes the closed state hold at once.
        drawer.drawerLayout.closeDrawer(drawer.drawerView, false);
        drawer.findViewById(R.id.btnActionMenu).performClick();
        settle(drawer);
        assertTrue(drawer.drawerLayout.isDrawerOpen(drawer.drawerView));
    }

    /** Lets a second pass and draws the frame that ends the drawer's slide. */
    private static void settle(MainDrawerActivity drawer) {
        // idleFor moves the looper clock on one second so delayed posts run; computeScroll then
        // moves the drawer's scroller, and idle runs what that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Package-private because HistoryTest opens the language entry with it; each row is bound
     * through the adapter and matched on its title text, and the click goes to the first match.
     */
    static void clickEntry(MainDrawerActivity drawer, String title) {
        ListView list = (ListView) drawer.findViewById(R.id.lvDrawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.tvMenuItem)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // No row with that title fails the calling test.
        throw new AssertionError("no drawer entry " + title);
    }

    private static String typeName(ListView types, int position) {
        // The row is bound fresh through the adapter, so its position need not be on screen.
        return text(types.getAdapter().getView(position, null, types), R.id.textViewService1);
    }

    private static EstimatedRateActivity openRateCard(MainDrawerActivity drawer) {
        drawer.findViewById(R.id.tvRateCard).performClick();
        Intent rateCard = shadowOf(drawer).getNextStartedActivity();
        // The card is built from the very intent the drawer started.
        return Robolectric.buildActivity(EstimatedRateActivity.class, rateCard).setup().get();
    }

    /** Asks the card's estimate for a destination that the address screen gives back; waits for the price. */
    private static void estimateTo(EstimatedRateActivity card, double latitude, double longitude) throws Exception {
        card.findViewById(R.id.tvGetFareEst).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(AddressActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A missing extra reads as 0, so the card must ask the address screen with type 3.
        assertEquals(3, pick.intent.getIntExtra("type", 0));
        // The result carries the fields the card reads for the destination, with the coordinates
        // that set the distance.
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("address", "Destino").putExtra("name", "")
                .putExtra("place_id", "").putExtra("latitude", latitude).putExtra("longitude", longitude));
        // The estimate comes from the server, so the test waits until the price text is filled.
        assertTrue(Harness.runUntil(() -> !text(card, R.id.tvEstimatedPrice).isEmpty(), 10));
    }

    private static String text(Activity activity, int id) {
        // Looks in the window's decor view so any view of the screen is found by its id.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
