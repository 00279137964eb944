package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.android.volley.NetworkDispatcher;

import com.br.vipmobi.R;
import com.google.android.gms.maps.model.LatLng;

import library.account.UserStore;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Addresses of a signed-in user on the backend stand-in and the place file: the destination screen
 * (autocomplete, nearby places, home), the address picker that sets home, and the profile's postal address.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

    /**
     * The suggestion as the list shows it, the place's name, then " -", a line break and its
     * address; the picked "address" extra is this whole two-line text.
     */
    private static final String IBIRAPUERA = "Parque Ibirapuera -\nAv. Pedro Álvares Cabral - Vila Mariana, São Paulo - SP, 04094-050";
    private static final String CONGONHAS = "Aeroporto de Congonhas -\nAv. Washington Luís - Vila Congonhas, São Paulo - SP, 04626-911";

    private Backend backend;
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startSignedIn();
        // Registered with a photo, as the sign-up form asks: the local user store needs one.
        user = backend.storedUser(new SessionManager(RuntimeEnvironment.getApplication()).getUserId())
                .put("picture", "http://127.0.0.1/files/photo.png");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void typingPartOfAPlacesNameListsItAndPickingItReturnsItsAddressAndCoordinates() throws Exception {
        AddressActivity screen = open(new LatLng(-23.55, -46.63));
        pick((AutoCompleteTextView) screen.findViewById(R.id.etPopupDestination), "ibirap", IBIRAPUERA);
        Intent picked = result(screen);
        assertEquals("auto", picked.getStringExtra("type"));
        assertEquals(IBIRAPUERA, picked.getStringExtra("address"));
        assertEquals("place-ibirapuera", picked.getStringExtra("place_id"));
        // A tolerance of 1e-9 means the coordinates come back as the place file has them, with no
        // rounding on the way.
        assertEquals(-23.587416, picked.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-46.657634, picked.getDoubleExtra("longitude", 0), 1e-9);
        // The pick is also stored in the session as the destination address, not only returned.
        assertEquals(IBIRAPUERA, new SessionManager(screen).getDestAddress());
    }

    /**
     * The empty DeviceFilter shadow replaces Robolectric's Filter shadow, so Android's own Filter
     * code runs here.
     */
    @Test
    @Config(shadows = DeviceFilter.class)
    public void theSuggestionPickedWhileTheListIsStillBeingQueriedAgainIsTheOneShown() throws Exception {
        AddressActivity screen = open(new LatLng(-23.55, -46.63));
        AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(R.id.etPopupDestination);
        shadowOf(Looper.getMainLooper()).idle(); // the screen's Places client connects
        field.requestFocus();
        field.setText("av. p");
        // "av. p" matches two places; the popup must be showing before a suggestion can be picked
        // from it.
        assertTrue(Harness.runUntil(() -> field.getAdapter().getCount() == 2 && field.isPopupShowing(), 10));
        String shown = field.getAdapter().getItem(0).toString();
        // One more letter, and the first suggestion shown is picked a moment later, before the list is shown again.
        field.append("e");
        // The sleep runs no main looper task, so the filter's thread can answer "av. pe" while the
        // list on screen still holds the earlier suggestions.
        Thread.sleep(1000);
        field.setListSelection(0);
        // The pick happens against the list as shown; the assertion below holds only if the shown
        // suggestion is returned, not the first of the newer answer.
        field.performCompletion();
        assertEquals(shown, result(screen).getStringExtra("address"));
    }

    @Test
    public void theDrawersAddressScreenSuggestsPlacesBeforeTheDeviceHasGivenAPosition() throws Exception {
        // No type extra and no stored pickup, as when opened from the drawer: suggestions must
        // still come.
        AddressActivity screen = Robolectric.buildActivity(AddressActivity.class).setup().get();
        pick((AutoCompleteTextView) screen.findViewById(R.id.etPopupDestination), "ibirap", IBIRAPUERA);
        assertEquals("place-ibirapuera", result(screen).getStringExtra("place_id"));
    }

    @Test
    public void aNearbyPlaceIsListedForThePickupAndReturnsItsOwn() throws Exception {
        // 60 m from the museum; the other places lie kilometres away, beyond the 500 m searched.
        AddressActivity screen = open(new LatLng(-23.5614, -46.6553));
        ListView nearby = (ListView) screen.findViewById(R.id.nearByList);
        assertTrue(Harness.runUntil(() -> nearby.getAdapter() != null, 10));
        // Only the museum lies within the searched radius of this pickup.
        assertEquals(1, nearby.getAdapter().getCount());
        TextView row = (TextView) nearby.getAdapter().getView(0, null, nearby);
        assertEquals("Museu de Arte de São Paulo", row.getText().toString());
        nearby.performItemClick(row, 0, 0);
        Intent picked = result(screen);
        assertEquals("near", picked.getStringExtra("type"));
        assertEquals("Museu de Arte de São Paulo", picked.getStringExtra("name"));
        assertEquals("Av. Paulista, 1578 - Bela Vista, São Paulo - SP, 01310-200", picked.getStringExtra("address"));
        assertEquals("place-masp", picked.getStringExtra("place_id"));
        assertEquals(-23.561414, picked.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-46.655881, picked.getDoubleExtra("longitude", 0), 1e-9);

        // It is the destination now, by its name: the rate card prices the trip to it.
        Harness.locate(-23.55, -46.63);
        // The drawer reads the pickup set by locate just above, not the one the address screen was
        // opened with.
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        drawer.findViewById(R.id.tvRateCard).performClick();
        EstimatedRateActivity card = Robolectric.buildActivity(EstimatedRateActivity.class, shadowOf(drawer).getNextStartedActivity()).setup().get();
        assertTrue(Harness.runUntil(() -> !text(card, R.id.tvEstimatedPrice).isEmpty(), 10));
        // 2.9 km is about the straight-line distance from -23.55,-46.63 to the museum at
        // -23.561414,-46.655881; from the first pickup it would be about 60 m.
        assertEquals("2.9 km", text(card, R.id.tvEstimatedDistance));
    }

    @Test
    public void homeSetThroughTheAddressPickerIsKeptAndOfferedAsTheDestination() throws Exception {
        AddressActivity screen = open(new LatLng(-23.55, -46.63));
        screen.findViewById(R.id.btnEditHome).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        // The address screen tells the home picker's answer apart by this request code.
        assertEquals(1, edit.requestCode);
        // Its window is shown and has the focus, as the device's window manager tells a shown window: the
        // suggestions show as they come.
        SetAddressActivity picker = Robolectric.buildActivity(SetAddressActivity.class, edit.intent).setup().windowFocusChanged(true).get();
        picker.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        pick((AutoCompleteTextView) picker.findViewById(R.id.etSetAddress), "congonhas", CONGONHAS);
        Intent home = result(picker);
        assertEquals("place-congonhas", home.getStringExtra("place_id"));
        assertEquals(-23.626110, home.getDoubleExtra("latitude", 0), 1e-9);
        // Hands the picker's answer back to the address screen as the activity system would, under
        // the same request.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, home);
        assertEquals(CONGONHAS, text(screen, R.id.tvHomeAddress));

        // It is the destination now, by its address alone: the rate card prices the trip to it.
        Harness.locate(-23.55, -46.63);
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        drawer.findViewById(R.id.tvRateCard).performClick();
        EstimatedRateActivity card = Robolectric.buildActivity(EstimatedRateActivity.class, shadowOf(drawer).getNextStartedActivity()).setup().get();
        assertTrue(Harness.runUntil(() -> !text(card, R.id.tvEstimatedPrice).isEmpty(), 10));
        // The rate card shows the address alone, with no place name before it.
        assertEquals(CONGONHAS, text(card, R.id.est_address_id));
        // 8.9 km is about the straight-line distance from -23.55,-46.63 to Congonhas at
        // -23.626110,-46.656387.
        assertEquals("8.9 km", text(card, R.id.tvEstimatedDistance));

        // Kept: a later address screen offers it, and a tap on it returns it as the destination.
        AddressActivity later = open(new LatLng(-23.55, -46.63));
        assertEquals(CONGONHAS, text(later, R.id.tvHomeAddress));
        // A tap on the home entry returns it without opening the picker again.
        later.findViewById(R.id.layoutHomeText).performClick();
        Intent picked = result(later);
        assertEquals(CONGONHAS, picked.getStringExtra("address"));
        assertEquals("place-congonhas", picked.getStringExtra("place_id"));
        assertEquals(-46.656387, picked.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void theDestinationScreenStopsItsRequestThreadsOnceClosed() throws Exception {
        // Counted first, since dispatchers of earlier screens or tests may still be alive.
        int running = requestThreads();
        ActivityController<AddressActivity> screen = Robolectric.buildActivity(AddressActivity.class, new Intent().putExtra("type", 3)).setup();
        // Opening the screen starts at least one Volley queue of its own.
        assertTrue(requestThreads() > running);
        screen.pause().stop().destroy();
        // Dispatcher threads end some time after destroy, so the count is polled rather than
        // checked once.
        assertTrue(Harness.runUntil(() -> requestThreads() == running, 10));
    }

    @Test
    public void theProfileFillsTheAddressFromAKnownCepAndSavesIt() throws Exception {
        AddAddressActivity profile = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        // Eight digits with no separators start the postal code lookup.
        type(profile, R.id.etAddAddressZipCode, "01310100");
        assertTrue(Harness.runUntil(() -> !text(profile, R.id.etAddAddressAddress).isEmpty(), 10));
        // The field is rewritten in the dotted form once the lookup answers.
        assertEquals("01.310-100", text(profile, R.id.etAddAddressZipCode));
        assertEquals("Bela Vista", text(profile, R.id.etAddAddressNeighborhood));
        assertEquals("São Paulo", text(profile, R.id.etAddAddressCity));
        assertEquals("SP", text(profile, R.id.etAddAddressState));
        assertEquals("Brasil", text(profile, R.id.etAddAddressCountry));
        type(profile, R.id.etAddAddressAddNumber, "1000");
        profile.findViewById(R.id.updateAddress).performClick();
        assertTrue(Harness.runUntil(profile::isFinishing, 10));
        assertEquals(profile.getString(R.string.toast_add_address_success), ShadowToast.getTextOfLatestToast());
        JSONObject stored = backend.storedUser(user.getString("id"));
        assertEquals("Avenida Paulista", stored.getString("address"));
        assertEquals("1000", stored.getString("address_number"));
        assertEquals("01.310-100", stored.getString("zipcode"));
        // The local copy of the user is updated too, not only the backend's.
        assertEquals("Avenida Paulista", new UserStore(profile).getUser().getSubtotal());
    }

    @Test
    public void theProfileRefusesAMalformedOrUnknownCep() throws Exception {
        AddAddressActivity profile = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        int[] fields = {R.id.etAddAddressAddress, R.id.etAddAddressNeighborhood, R.id.etAddAddressAddNumber,
                R.id.etAddAddressState, R.id.etAddAddressCity, R.id.etAddAddressCountry};
        // Every other field is filled, so the postal code is the only thing that can be refused.
        for (int field : fields) {
            type(profile, field, "X");
        }
        // Seven digits: no lookup, and the code is refused.
        type(profile, R.id.etAddAddressZipCode, "0131010");
        assertRefused(profile, R.string.text_zipcode_required);
        // A code the service does not know ({"erro": true}) empties the address, which is then refused.
        type(profile, R.id.etAddAddressZipCode, "99999999");
        // The address is emptied only when the lookup answers, so it is waited for.
        assertTrue(Harness.runUntil(() -> text(profile, R.id.etAddAddressAddress).isEmpty(), 10));
        assertRefused(profile, R.string.text_address_required);
        // Neither refusal reached the backend.
        assertFalse(backend.storedUser(user.getString("id")).has("zipcode"));
    }

    @Test
    public void savingTheAddressWithoutASessionSaysSoAndClosesTheLoadingDialog() throws Exception {
        AddAddressActivity profile = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        type(profile, R.id.etAddAddressZipCode, "01310100");
        assertTrue(Harness.runUntil(() -> !text(profile, R.id.etAddAddressAddress).isEmpty(), 10));
        type(profile, R.id.etAddAddressAddNumber, "1000");
        // The session ends meanwhile, as by a logout on another screen.
        new SessionManager(profile).setSessionToken(null);
        profile.findViewById(R.id.updateAddress).performClick();
        // The toast is there as soon as the click returns, with no waiting in between.
        assertEquals(profile.getString(R.string.error_401), ShadowToast.getTextOfLatestToast());
        // The loading dialog opened for the save must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Android's Filter as on a device, where it queries on a thread of its own (Robolectric's queries at once). */
    @Implements(Filter.class)
    public static class DeviceFilter {
    }

    /** Opens the address screen, as the rate card does, with the pickup that the main screen keeps. */
    private static AddressActivity open(LatLng pickup) {
        // Stored before the screen is built: the screen reads the pickup while it starts.
        new SessionManager(RuntimeEnvironment.getApplication()).setPickupLocation(pickup);
        return Robolectric.buildActivity(AddressActivity.class, new Intent().putExtra("type", 3)).setup().get();
    }

    /** Types the text into the field, waits for its suggestions and picks the one shown with the given text. */
    private static void pick(AutoCompleteTextView field, String typed, String suggestion) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the screen's Places client connects
        field.requestFocus();
        field.setText(typed);
        // The popup may show before the count settles; both are waited for, then exactly one
        // suggestion is required.
        assertTrue(Harness.runUntil(() -> field.getAdapter().getCount() > 0 && field.isPopupShowing(), 10));
        assertEquals(1, field.getAdapter().getCount());
        assertEquals(suggestion, field.getAdapter().getItem(0).toString());
        // Selecting then completing is what a tap on the popup's row does.
        field.setListSelection(0);
        field.performCompletion();
    }

    /** Waits until the screen closes; gives the result it returns, which must be RESULT_OK. */
    private static Intent result(Activity screen) throws Exception {
        assertTrue(Harness.runUntil(screen::isFinishing, 10));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** The running threads that send requests of Volley's queues. */
    private static int requestThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley runs each queue's network requests on NetworkDispatcher threads; finished
            // ones are not counted.
            count += thread instanceof NetworkDispatcher && thread.isAlive() ? 1 : 0;
        }
        return count;
    }

    private static void assertRefused(Activity screen, int message) {
        screen.findViewById(R.id.updateAddress).performClick();
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
