/*
 * Signs a user in through Harness, builds the main drawer activity under Robolectric and taps its
 * menu entries by their visible titles, then follows the activity each tap starts. The tests check
 * views, shared preferences, toasts, dialogs and the user record that the backend keeps. The
 * backend is started fresh for every test and stopped by each test itself, some of them early so
 * that the next request fails. Waits on network answers go through Harness.runUntil with a bound,
 * and its result is asserted wherever the wait must succeed. The helpers open() and next() are the
 * shared path from drawer tap to the started screen.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import library.utils.AppConstants;
import library.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The drawer's language, menu page, emergency contacts, referral and logout entries for a signed-in
 * user, on the backend stand-in, and the session-expired dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndAccountTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Harness.sign();
        // Location granted, as on a phone in use: the map asks for nothing over the drawer's screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Started after the location grant, so no permission prompt is pending when the drawer's
        // screens come up.
        backend = Harness.startBackend();
    }

    @Test
    public void theLanguageListShowsTheBackendsLanguagesAndKeepsTheChoice() throws Exception {
        Harness.startUp();
        Harness.signIn(backend);
        // The drawer is built, its language entry is tapped, and LanguageActivity is built from
        // the intent the drawer recorded.
        LanguageActivity screen = next(open(startDrawer(), R.string.text_menu_language), LanguageActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rvLanguages);
        // The rows appear only once the backend's answer is bound, so the test waits for all
        // three: the app's own entry plus the two enabled languages.
        assertTrue(Harness.runUntil(() -> list.getChildCount() == 3, 30));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvLanguages)).getText().toString());
        }
        // The app's own "all" entry first, then the languages the backend has enabled (Español is not).
        assertEquals(Arrays.asList(screen.getString(R.string.all_languages), "Português", "English"), names);

        // Row 2 is "English" in the order asserted above; tapping it stores its code and flag and
        // finishes the screen with RESULT_OK.
        list.getChildAt(2).performClick();
        SharedPreferences prefs = screen.getSharedPreferences(AppConstants.prefName, Context.MODE_PRIVATE);
        assertEquals("en", prefs.getString("user_language_code", null));
        // The flag address is host_url plus images/langs/ plus the code plus .png, here ending in
        // images/langs/en.png.
        assertEquals(screen.getString(R.string.host_url) + "images/langs/en.png", prefs.getString("user_language_flag", null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        backend.stop();
    }

    @Test
    public void aFailedLanguagesRequestIsShownAndClosesTheLoadingDialog() throws Exception {
        Harness.startUp();
        Harness.signIn(backend);
        // The tap happens while the server still runs, so only the requests made after
        // LanguageActivity is created hit a stopped backend.
        MainDrawerActivity drawer = open(startDrawer(), R.string.text_menu_language);
        backend.stop();
        LanguageActivity screen = next(drawer, LanguageActivity.class);
        assertTrue(Harness.runUntil(() -> screen.getString(R.string.error_volley_server_connection).equals(ShadowToast.getTextOfLatestToast()), 10));
        // The latest dialog is the screen's loading dialog, which must be dismissed on failure as
        // well as on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMenuPageOpensWithTheBackendsTitleAndContent() throws Exception {
        Harness.startUp();
        Harness.signIn(backend);
        MainDrawerActivity drawer = startDrawer();
        // "About" is a title the backend serves rather than a string resource, so the String
        // overload of open is used.
        open(drawer, "About");
        Intent[] next = new Intent[1];
        // The drawer starts the page only after its request returns, so the intent is polled; the
        // array cell lets the lambda assign it.
        assertTrue(Harness.runUntil(() -> (next[0] = shadowOf(drawer).getNextStartedActivity()) != null, 30));
        // Stopped before the page is built, so the title and content checked next come from the
        // intent and not from a new request.
        backend.stop();

        MenuDescActivity page = Robolectric.buildActivity(MenuDescActivity.class, next[0]).setup().get();
        assertEquals("About", ((TextView) page.findViewById(R.id.tvtitle)).getText().toString());
        // getLastLoadData gives what the page passed to the WebView's loadData, here the raw HTML
        // text.
        assertEquals("Book a ride from where you are to where you go.",
                shadowOf((WebView) page.findViewById(R.id.wvDesc)).getLastLoadData().data);

        // With the server gone, the page's loading dialog closes and the user is told why.
        open(drawer, "About");
        // The second tap finds the server gone, so the wait is for the dialog to close on the
        // error path.
        assertTrue(Harness.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30));
        assertEquals(drawer.getString(R.string.error_volley_server_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void theEmergencyScreenPostsTheSessionAndLoadsTheUsersContactsPage() throws Exception {
        Harness.startUp();
        JSONObject user = Harness.signIn(backend);
        EmergencyContactActivity screen = next(open(startDrawer(), R.string.text_menu_emergency), EmergencyContactActivity.class);
        // Shadow.extract returns the PostingWebView shadow attached to the screen's WebView, which
        // holds what postUrl received.
        PostingWebView web = Shadow.extract(screen.findViewById(R.id.webView));
        // The session travels in the form body, as the app's other requests send it, not in the address.
        assertEquals(screen.getString(R.string.host_url) + "emergency_contacts", web.postedUrl);
        // The body is user_id and token joined as a form string, taken from the user record that
        // signIn returned.
        assertEquals("user_id=" + user.getString("id") + "&token=" + user.getString("token"), new String(web.postedData, StandardCharsets.UTF_8));
        // The page the WebView shows, as the backend serves it for this post.
        HttpURLConnection post = (HttpURLConnection) new URL(web.postedUrl).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(web.postedData);
        // The \A delimiter makes Scanner return the whole stream as a single token.
        String page = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        backend.stop();
        // The page itself is the assertion message, so a failure prints what the backend actually
        // returned.
        assertTrue(page, page.contains("<h1>Contatos de emergência</h1>"));
    }

    @Test
    public void theReferralEntryShowsTheUsersCodeAndFigures() throws Exception {
        Harness.startUp();
        JSONObject user = Harness.signIn(backend);
        // A second user whose referred_by is the signed-in user's code makes that user's referral
        // count 1.
        backend.addUser(new JSONObject().put("email", "bia@example.com").put("referred_by", user.getString("referral_code")));
        MainDrawerActivity drawer = open(startDrawer(), R.string.text_menu_referral);
        assertTrue(Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30));
        backend.stop();
        // The message is the resource format filled with the code, the count of 1 from the user
        // added above and the two amounts the backend reports.
        assertEquals(drawer.getString(R.string.text_referral_info, user.getString("referral_code"), "1", "10.00", "10.00"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutEndsTheSessionAtTheBackendAndHereAndOpensRegistration() throws Exception {
        JSONObject user = Harness.signIn(backend);
        MainDrawerActivity drawer = open(startDrawer(), R.string.text_menu_logout);
        // Checked right after the tap with no wait, so the registration screen is started and the
        // drawer finished before the backend answers.
        assertEquals(RegisterActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.isFinishing());
        // A new SessionManager reads the stored session, which the logout has already cleared on
        // the device.
        assertNull(new SessionManager(drawer).getUserId());
        // The user object is the backend's live record, so its token key disappears once the
        // logout request is handled there.
        assertTrue(Harness.runUntil(() -> !user.has("token"), 30));
        // The logout's loading dialog closes with the backend's answer.
        assertTrue(Harness.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30));
        backend.stop();
    }

    @Test
    public void anExpiredSessionShowsTheDialogWhoseOkLogsOut() throws Exception {
        Harness.startUp();
        JSONObject user = Harness.signIn(backend);
        // The same user signs in on another device, which ends this one's session.
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost/user/login").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("email=ana@example.com&password=secret1".getBytes(StandardCharsets.UTF_8));
        String otherToken = new JSONObject(new Scanner(other.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("token");

        // The referral entry serves as an authenticated request; with the old token its answer is
        // the second-login message.
        MainDrawerActivity drawer = open(startDrawer(), R.string.text_menu_referral);
        assertTrue(Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(drawer.getString(R.string.text_second_login), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the OK button posted before its effects are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegisterActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.isFinishing());
        assertNull(new SessionManager(drawer).getUserId());
        // The logout request carries the old token: the backend refuses it, and the other device stays signed in.
        assertTrue(Harness.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30));
        backend.stop();
        // The backend record still holds the other device's token, which shows the logout sent
        // with the old token was refused.
        assertEquals(otherToken, user.getString("token"));
    }

    /** A WebView that keeps what it is asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces WebView.postUrl under this shadow, so nothing is loaded and the last url and
         * body are kept for the test.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and the drawer
     * button are ready.
     */
    private MainDrawerActivity startDrawer() {
        return Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
    }

    /**
     * Resolves the string resource through the drawer so the title matches the text the entries
     * show.
     */
    private MainDrawerActivity open(MainDrawerActivity drawer, int title) {
        return open(drawer, drawer.getString(title));
    }

    /** Opens the drawer with the menu button and taps the entry with the title. */
    private MainDrawerActivity open(MainDrawerActivity drawer, String title) {
        drawer.findViewById(R.id.btnActionMenu).performClick();
        ListView list = (ListView) drawer.findViewById(R.id.lvDrawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view inflates a fresh row only to read its title; that row
            // view is the one passed to the click.
            TextView entry = list.getAdapter().getView(i, null, list).findViewById(R.id.tvMenuItem);
            if (entry.getText().toString().equals(title)) {
                // performItemClick returns true only when an item click listener handled the tap.
                assertTrue(list.performItemClick(entry, i, i));
                return drawer;
            }
        }
        // Reached when no entry's text matches, so a renamed or hidden entry fails with its title.
        throw new AssertionError("no drawer entry " + title);
    }

    /** Starts the activity of the class that the screen started last. */
    private <T extends Activity> T next(Activity screen, Class<T> type) {
        // Each call consumes one intent from Robolectric's record of started activities; the class
        // is checked before building so a wrong screen fails clearly.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
