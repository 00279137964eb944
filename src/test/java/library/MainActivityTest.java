/*
 * Checks where the entry screen sends the user in three cases: the sign-in and register buttons
 * each open RegisterActivity with an isSignin flag naming the mode, a user id already in the
 * session sends it straight to MainDrawerActivity, and back asks first through an exit dialog.
 * Each case builds a fresh MainActivity through Robolectric and reads what it started, or whether
 * it is finishing, from its shadow.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.br.vipmobi.R;

import library.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The entry screen: sign in or register for a new user, the main screen for a stored one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signInAndRegisterOpenRegisterActivityInTheirMode() {
        // Index 0 is the sign-in button and index 1 the register button; the loop tests both the
        // same way.
        int[] buttons = {R.id.btnSignIn, R.id.btnRegister};
        for (int i = 0; i < buttons.length; i++) {
            // A new entry screen on each pass, since the tapped one finishes.
            MainActivity entry = Robolectric.buildActivity(MainActivity.class).setup().get();
            entry.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(entry).getNextStartedActivity();
            assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
            // The default is the opposite of the expected value, so a missing extra fails: for
            // sign-in (i 0) true is expected and false is the default, for register the reverse.
            assertEquals(i == 0, next.getBooleanExtra("isSignin", i != 0));
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void aStoredUserGoesStraightToTheMainScreen() {
        // Only a user id is stored, with no token; that is enough here for the screen to skip
        // sign-in.
        new SessionManager(RuntimeEnvironment.getApplication()).setUserId("7");
        MainActivity entry = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity entry = Robolectric.buildActivity(MainActivity.class).setup().get();
        entry.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(entry.getString(R.string.dialog_exit_text), shadowOf(dialog).getMessage().toString());
        // Showing the dialog alone leaves the screen open.
        assertFalse(entry.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
    }
}
