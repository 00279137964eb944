/*
 * Exercises the payment card list that the drawer shows in a dialog, and the add-card activity,
 * against a backend that starts signed in for each test. Cards are added through the interface
 * (openForm, fill, the add button) so the backend and session end up as a user would leave them.
 * openCards then reopens the list, and numbers and marks read each laid-out row's masked number
 * and default radio. Results are compared with the backend's stored cards array, a live JSON array
 * that one test also edits to mimic another device, and with the SessionManager's default card id
 * and last four digits. The backend is stopped after every test.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Backend;

import com.br.vipmobi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer's payment entry for a signed-in user, on the backend stand-in: the list of the user's cards
 * (PaymentCardAdapter) with the default marked, choosing the default, deleting, and adding a card
 * (AddPaymentActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardsTest {

    private Backend backend;
    private MainDrawerActivity drawer;
    private SessionManager session;
    private String userId;

    @Before
    public void setUp() throws Exception {
        // A phone used by touch: no list row is selected as with keys, which would keep its icons from taking taps.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Starting signed in before the drawer is built means the drawer opens for a user with a
        // session, and userId below is that user's id.
        backend = Harness.startSignedIn();
        drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Built on the application context, it reads the same stored session that the app's
        // screens write.
        session = new SessionManager(RuntimeEnvironment.getApplication());
        userId = session.getUserId();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void typedCardsAreAddedAndListedWithTheFirstAsDefault() throws Exception {
        addCard("4242424242424242");
        addCard("5555555555554444");
        ListView list = openCards();
        // Rows show a mask plus the last four digits, in the order the cards were added.
        assertEquals(Arrays.asList("**** **** **** 4242", "**** **** **** 4444"), numbers(list));
        assertEquals(Arrays.asList(true, false), marks(list));
        // storedUser gives the backend's own record, so the array here reflects later backend
        // changes without a new request.
        JSONArray cards = backend.storedUser(userId).getJSONArray("cards");
        assertEquals(2, cards.length());
        assertEquals(1, cards.getJSONObject(0).getInt("is_default"));
        // The first card added became the default both at the backend and in the session.
        assertEquals(cards.getJSONObject(0).getInt("id"), session.getDefaultCardId());
        assertEquals("4242", session.getCardLastFour());
    }

    @Test
    public void choosingAnotherDefaultChangesItAtTheBackendAndInTheSession() throws Exception {
        addCard("4242424242424242");
        addCard("5555555555554444");
        ListView list = openCards();
        // Row 1 holds the card ending in 4444; tapping its radio asks the backend to make it the
        // default.
        list.getChildAt(1).findViewById(R.id.rbCard).performClick();
        // Taken from the live array, so its is_default read after the wait reflects the backend's
        // change.
        JSONObject second = backend.storedUser(userId).getJSONArray("cards").getJSONObject(1);
        // After the change the list puts the new default first, so the wait is on row 0 ending in
        // 4444.
        assertTrue(Harness.runUntil(() -> numbers(list).get(0).endsWith("4444"), 10));
        assertEquals(1, second.getInt("is_default"));
        assertEquals(0, backend.storedUser(userId).getJSONArray("cards").getJSONObject(0).getInt("is_default"));
        // The top row, now the 4444 card, is the checked one.
        assertEquals(Arrays.asList(true, false), marks(list));
        assertEquals(second.getInt("id"), session.getDefaultCardId());
        assertEquals("4444", session.getCardLastFour());
    }

    @Test
    public void aDefaultTheBackendRefusesLeavesTheCardsAndTheDefaultAsTheyWere() throws Exception {
        addCard("4242424242424242");
        addCard("5555555555554444");
        ListView list = openCards();
        JSONArray cards = backend.storedUser(userId).getJSONArray("cards");
        int first = cards.getJSONObject(0).getInt("id");
        // The second card is deleted meanwhile on another device; the backend refuses it as the default.
        cards.remove(1);
        list.getChildAt(1).findViewById(R.id.rbCard).performClick();
        // Its result is not asserted; the toast is checked after the list and session are
        // confirmed unchanged.
        Harness.runUntil(() -> drawer.getString(R.string.error_414).equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals(Arrays.asList("**** **** **** 4242", "**** **** **** 4444"), numbers(list));
        assertEquals(Arrays.asList(true, false), marks(list));
        assertEquals(first, session.getDefaultCardId());
        assertEquals("4242", session.getCardLastFour());
        assertEquals(drawer.getString(R.string.error_414), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingACardRemovesItAndDeletingTheDefaultMakesAnotherTheDefault() throws Exception {
        addCard("4242424242424242");
        addCard("5555555555554444");
        addCard("4000056655665556");
        ListView list = openCards();
        JSONArray cards = backend.storedUser(userId).getJSONArray("cards");
        // Ids are taken before any delete, since deleting shifts the array's indices.
        int first = cards.getJSONObject(0).getInt("id"), second = cards.getJSONObject(1).getInt("id");

        // Row 2 is not the default, so only the count changes and the first card stays default.
        delete(list, 2);
        assertEquals(Arrays.asList("**** **** **** 4242", "**** **** **** 4444"), numbers(list));
        assertEquals(Arrays.asList(true, false), marks(list));
        assertEquals(2, cards.length());
        assertEquals(first, session.getDefaultCardId());

        // Row 0 is the default; after its deletion the remaining card, now at index 0, becomes the
        // default at the backend and in the session.
        delete(list, 0);
        assertEquals(Arrays.asList("**** **** **** 4444"), numbers(list));
        assertEquals(Arrays.asList(true), marks(list));
        assertEquals(1, cards.length());
        assertEquals(1, cards.getJSONObject(0).getInt("is_default"));
        assertEquals(second, session.getDefaultCardId());
        assertEquals("4444", session.getCardLastFour());
    }

    @Test
    public void theFormRefusesMissingFieldsAndAnInvalidNumberBeforeAnyRequest() throws Exception {
        AddPaymentActivity form = openForm();
        // Tapped with every field empty, the form refuses locally with a fixed English toast.
        form.findViewById(R.id.btnAddCode).performClick();
        assertEquals("Enter Proper data", ShadowToast.getTextOfLatestToast());
        // This number differs from the first card used above only in its last digit, and the form
        // refuses it as invalid.
        fill(form, "4242424242424241");
        form.findViewById(R.id.btnAddCode).performClick();
        // The condition never holds, so this only lets queued work run for its bound before the
        // toast is read; the result is ignored.
        Harness.runUntil(() -> false, 1);
        assertEquals("The card number that you entered is invalid", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // No cards key at the backend means no add request was stored.
        assertFalse(backend.storedUser(userId).has("cards"));
    }

    @Test
    public void aPastedNumberIsAddedWithItsLastFourDigits() throws Exception {
        AddPaymentActivity form = openForm();
        // An empty number types no digits but sets the expiry and CVC; the number is then set all
        // at once, as a paste would.
        fill(form, "");
        ((EditText) form.findViewById(R.id.edtRegisterCreditCardNumber)).setText("4242424242424242");
        form.findViewById(R.id.btnAddCode).performClick();
        // A method reference serves as the condition; the form finishes only after the backend
        // accepts the card.
        assertTrue(Harness.runUntil(form::isFinishing, 10));
        assertEquals(Arrays.asList("**** **** **** 4242"), numbers(openCards()));
    }

    /** Opens the drawer's payment entry and waits for the list of cards. */
    private ListView openCards() throws Exception {
        // The menu button opens the drawer so the payment entry can be found among its rows.
        drawer.findViewById(R.id.btnActionMenu).performClick();
        ListView entries = (ListView) drawer.findViewById(R.id.lvDrawer);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            TextView entry = entries.getAdapter().getView(i, null, entries).findViewById(R.id.tvMenuItem);
            if (entry.getText().toString().equals(drawer.getString(R.string.text_menu_payment))) {
                // The dialog shown before the tap is kept so that the wait below needs a newly
                // shown alert dialog, not one from an earlier opening.
                Dialog before = ShadowDialog.getLatestDialog();
                entries.performItemClick(entry, i, i);
                assertTrue(Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10));
                ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
                // Rows are laid out only after the adapter holds every card, so child count equal
                // to adapter count means the list is complete.
                assertTrue(Harness.runUntil(() -> list.getChildCount() == list.getAdapter().getCount(), 10));
                return list;
            }
        }
        throw new AssertionError("no payment entry");
    }

    /** Takes the list's button to the add-card screen. */
    private AddPaymentActivity openForm() throws Exception {
        openCards();
        // The positive button of the card list dialog leads to the add-card screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes over what the main screen started before (the map's own requests).
        Intent[] next = new Intent[1];
        // Each poll consumes one recorded intent, passing over ones with no component or another
        // class until AddPaymentActivity's appears.
        assertTrue(Harness.runUntil(() -> (next[0] = shadowOf(drawer).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(AddPaymentActivity.class.getName()), 10));
        return Robolectric.buildActivity(AddPaymentActivity.class, next[0]).setup().get();
    }

    /** Adds a card as the user does: from the list, typed on the add-card screen, which closes once it is added. */
    private void addCard(String number) throws Exception {
        AddPaymentActivity form = openForm();
        fill(form, number);
        form.findViewById(R.id.btnAddCode).performClick();
        assertTrue(Harness.runUntil(form::isFinishing, 10));
        // The success toast confirms the backend added the card rather than the form simply
        // closing.
        assertEquals(form.getString(R.string.text_add_card_scucess), ShadowToast.getTextOfLatestToast());
    }

    /** Types the number key by key, then the expiry and the CVC. */
    private void fill(AddPaymentActivity form, String number) {
        // Appending one digit at a time runs the field's text watchers once per key, as typing
        // would.
        for (char digit : number.toCharArray()) {
            ((EditText) form.findViewById(R.id.edtRegisterCreditCardNumber)).append(String.valueOf(digit));
        }
        ((EditText) form.findViewById(R.id.edtRegisterexpMonth)).setText("12");
        ((EditText) form.findViewById(R.id.edtRegisterexpYear)).setText("2040");
        ((EditText) form.findViewById(R.id.edtRegistercvc)).setText("123");
    }

    /** Deletes the card of the row, confirmed in the dialog, and waits for the backend's answer. */
    private void delete(ListView list, int row) throws Exception {
        // The count is taken before deleting so the wait can look for exactly one row fewer.
        int count = list.getAdapter().getCount();
        // The row's delete icon opens a confirmation dialog, whose OK view sends the request.
        list.getChildAt(row).findViewById(R.id.ivCardDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDeleteCardOk).performClick();
        assertTrue(Harness.runUntil(() -> list.getChildCount() == count - 1, 10));
    }

    /**
     * Reads only laid-out rows, which covers every card once openCards has waited for them.
     */
    private List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNo)).getText().toString());
        }
        return numbers;
    }

    /**
     * The checked radio marks the row that the list shows as the default.
     */
    private List<Boolean> marks(ListView list) {
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            marks.add(((RadioButton) list.getChildAt(i).findViewById(R.id.rbCard)).isChecked());
        }
        return marks;
    }
}
