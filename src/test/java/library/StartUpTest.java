/*
 * Runs the splash screen against a local backend that Harness starts, and then against none. The
 * first test uses reflection to set the second vehicle type's min_fare to JSON null in the
 * backend's data. It then lets the splash run until it starts its next activity, recording each
 * distinct text of the progress view along the way. Afterwards it checks what start-up left in
 * MainActivity's static lists and in the session. The second test waits for the connection error
 * dialog, brings a backend up, presses retry and expects the same hand-off to MainActivity.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import library.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up (SplashActivity with RideTypeLoader) on the backend stand-in, and without it. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() throws Exception {
        Harness.sign();
    }

    @Test
    public void loadsTypesPagesAndSettingsThenOpensTheEntryScreen() throws Exception {
        Backend backend = Harness.startBackend();
        // The server has no minimum fare set for Comfort: its field is null.
        Field data = Backend.class.getDeclaredField("data");
        // setAccessible lets the test read the backend's data field whatever its access modifier.
        data.setAccessible(true);
        ((JSONObject) data.get(backend)).getJSONArray("types").getJSONObject(1).put("min_fare", JSONObject.NULL);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A LinkedHashSet keeps each distinct text once, in the order it first appeared, so size
        // above 2 means at least three different messages were shown.
        Set<String> progress = new LinkedHashSet<>();
        // A one-element array carries the started intent out of the lambda, which can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(Harness.runUntil(() -> {
            progress.add(((TextView) splash.findViewById(R.id.tvtext)).getText().toString());
            return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
        }, 30));
        // The backend is stopped before the assertions, so none of them failing can leave it
        // running.
        backend.stop();

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue("progress " + progress, progress.size() > 2);
        assertEquals(2, MainActivity.vehicleTypes.size());
        assertEquals("Economy", MainActivity.vehicleTypes.get(0).getTitle());
        assertEquals(1, MainActivity.vehicleTypes.get(0).getCategories().size());
        // Five fixed menu entries, then the two pages for users; the drivers' page is left out.
        assertEquals(7, MainActivity.menuPages.size());
        // Index 6 is the seventh and last entry, the second of the two user pages.
        assertEquals("About", MainActivity.menuPages.get(6).getPrimary());
        SessionManager session = new SessionManager(splash);
        assertEquals("standard", session.getDefaultBusinessModel());
        assertEquals("5", session.getCancelCharge());
    }

    @Test
    public void showsTheConnectionErrorAndTriesAgain() throws Exception {
        // The backend is started and stopped at once, so the splash's first load finds no server
        // and has to show the error.
        Harness.startBackend().stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_volley_server_connection), shadowOf(dialog).getMessage().toString());

        // The backend is started again before the positive button is clicked, so the retry reaches
        // a live server.
        Backend backend = Harness.startBackend();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Harness.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30));
        backend.stop();
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
