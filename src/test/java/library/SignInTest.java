/*
 * Drives the sign-in screen of RegisterActivity through Robolectric against a backend that Harness
 * starts with one registered user. Tests either fill the e-mail and password fields and click, or
 * set the account that LoginManager or Plus hands back before tapping a social button. Each then
 * waits with Harness.runUntil for a toast, a dialog, a started screen or the activity finishing.
 * The results are checked in SessionManager, UserStore and the backend's stored users and mails.
 * tearDown stops the backend and clears both social accounts, so none carries over to the next
 * test.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.plus.Plus;

import java.util.Arrays;

import library.account.UserStore;
import library.fragments.RegisterFragment2;
import library.utils.AppConstants;
import library.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in (LoginFragment2 in RegisterActivity): e-mail and password, forgot password, Facebook and Google. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Backend backend;
    /**
     * The registered user as addUser gave it back; its id and token are compared with the session
     * after sign-in.
     */
    private JSONObject ana;
    private RegisterActivity screen;

    /** The backend with one registered user, and the sign-in screen as the entry screen opens it after start-up. */
    @Before
    public void setUp() throws Exception {
        // Unlike the ride tests, no user is signed in here.
        backend = Harness.startBackend();
        ana = backend.addUser(new JSONObject().put("email", "ana@example.com").put("password", "secret1")
                .put("first_name", "Ana").put("last_name", "Souza").put("phone", "+5511987654321")
                .put("picture", "http://127.0.0.1/files/ana.jpg"));
        // The setting that start-up stores: the social sign-in buttons are shown.
        new SessionManager(RuntimeEnvironment.getApplication()).setAllowSocialRegister(1);
        // The isSignin extra makes RegisterActivity open on the sign-in form.
        screen = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("isSignin", true)).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clears the Facebook account a test set.
        LoginManager.setAccount(null);
        // Clears the Google account a test set.
        Plus.setAccount(null, null, null, null, null);
    }

    @Test
    public void signsInByEmailToTheMainScreenWithSessionAndUserStore() throws Exception {
        signIn("ana@example.com", "secret1");
        // The screen finishing is the sign that it handed over to the main screen.
        assertTrue(Harness.runUntil(screen::isFinishing, 30));
        assertMainScreenFor(ana);
        SessionManager session = new SessionManager(screen);
        assertEquals("ana@example.com", session.getEmail());
        assertEquals("secret1", session.getPassword());
        // UserStore's user gives the first name through getIssued and the phone through getTotal.
        assertEquals("Ana", new UserStore(screen).getUser().getIssued());
        assertEquals("+5511987654321", new UserStore(screen).getUser().getTotal());
    }

    @Test
    public void aWrongPasswordOrAnUnknownEmailShowsTheServersMessageAndStays() throws Exception {
        // Each try holds an e-mail, a password and the message expected for it.
        String[][] tries = {{"ana@example.com", "wrong", screen.getString(R.string.error_405)},
                {"bia@example.com", "secret1", screen.getString(R.string.error_407)}};
        for (String[] attempt : tries) {
            signIn(attempt[0], attempt[1]);
            assertTrue(Harness.runUntil(() -> attempt[2].equals(ShadowToast.getTextOfLatestToast()), 30));
        }
        // After both refusals the screen is still open and no user id is stored.
        assertFalse(screen.isFinishing());
        assertNull(new SessionManager(screen).getUserId());
    }

    @Test
    public void emptyFieldsAndABadEmailAreRefusedBeforeAnyRequest() throws Exception {
        // An empty e-mail, an e-mail without a dotted domain, and an empty password.
        String[][] tries = {{"", "secret1", screen.getString(R.string.text_enter_email)},
                {"ana@example", "secret1", screen.getString(R.string.text_enter_valid_email)},
                {"ana@example.com", "", screen.getString(R.string.text_enter_password)}};
        for (String[] attempt : tries) {
            signIn(attempt[0], attempt[1]);
            // The toast is read at once without waiting, so each refusal is made on the device.
            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
        }
        // A request would be answered with a message of its own (a refused password) within this time.
        Harness.runUntil(() -> false, 2);
        // Exactly three toasts, one per try; none came from a server answer.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(new SessionManager(screen).getUserId());
    }

    @Test
    public void forgotPasswordMailsANewPasswordToARegisteredEmailOnly() throws Exception {
        screen.findViewById(R.id.btnForgetPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The unknown e-mail goes first, since a refusal leaves the dialog open for the second try
        // while success closes it.
        String[][] tries = {{"bia@example.com", screen.getString(R.string.text_enter_registered_email)},
                {"ana@example.com", screen.getString(R.string.toast_forget_password_success)}};
        for (String[] attempt : tries) {
            ((TextView) dialog.findViewById(R.id.etForgetEmail)).setText(attempt[0]);
            dialog.findViewById(R.id.okbtn).performClick();
            assertTrue(Harness.runUntil(() -> attempt[1].equals(ShadowToast.getTextOfLatestToast()), 30));
        }
        assertFalse(dialog.isShowing());
        // The unregistered address got no mail.
        assertNull(backend.lastMail("bia@example.com"));
        assertEquals("Sua nova senha: " + ana.getString("password"), backend.lastMail("ana@example.com"));

        // The password from the mail signs in.
        signIn("ana@example.com", ana.getString("password"));
        assertTrue(Harness.runUntil(screen::isFinishing, 30));
    }

    @Test
    public void facebookSignsInAKnownAccount() throws Exception {
        // The known account's social id matches the id the Facebook account below gives.
        JSONObject known = backend.addUser(new JSONObject().put("email", "caio@example.com").put("first_name", "Caio")
                .put("last_name", "Reis").put("phone", "+5511912345678").put("picture", "http://127.0.0.1/files/caio.jpg")
                .put("login_by", "facebook").put("social_unique_id", "fb-100"));
        LoginManager.setAccount(new JSONObject().put("id", "fb-100").put("email", "caio@example.com")
                .put("first_name", "Caio").put("last_name", "Reis"));
        screen.findViewById(R.id.btnLoginFb).performClick();
        assertTrue(Harness.runUntil(screen::isFinishing, 30));
        assertMainScreenFor(known);
        // The session records that the user signed in through Facebook.
        assertEquals("facebook", new SessionManager(screen).getLoginBy());
        assertEquals("Caio", new UserStore(screen).getUser().getIssued());
    }

    @Test
    public void facebookOpensRegistrationFilledWithAnUnknownAccount() throws Exception {
        // No user at the backend has this social id.
        LoginManager.setAccount(new JSONObject().put("id", "fb-200").put("email", "dora@example.com")
                .put("first_name", "Dora").put("last_name", "Lima"));
        screen.findViewById(R.id.btnLoginFb).performClick();
        assertTrue(Harness.runUntil(() -> screen.getSupportFragmentManager()
                .findFragmentByTag(AppConstants.registerFragmentTag) != null, 30));
        // The dialog explains that the social account is not registered.
        assertEquals(screen.getString(R.string.error_social_login),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Fragment register = screen.getSupportFragmentManager().findFragmentByTag(AppConstants.registerFragmentTag);
        assertTrue(register instanceof RegisterFragment2);
        assertEquals("Dora", text(register, R.id.etFName));
        assertEquals("Lima", text(register, R.id.etLName));
        assertEquals("dora@example.com", text(register, R.id.etEmail));
        assertEquals("fb-200", register.getArguments().getString("social_unique_id"));
        // The picture URL is built from the Facebook id.
        assertEquals("https://graph.facebook.com/fb-200/picture?type=large", register.getArguments().getString("picture"));
        // No user id is stored; the user still has to register.
        assertNull(new SessionManager(screen).getUserId());
    }

    /**
     * The permissions asked when the screen opened were denied: Google asks for the accounts again; denied, it
     * asks no more and the button can be tapped again, which asks once more; granted, it signs in.
     */
    @Test
    public void googleSignsInAKnownAccountOnceTheAccountsPermissionIsGranted() throws Exception {
        JSONObject known = backend.addUser(new JSONObject().put("email", "eva@gmail.com").put("first_name", "Eva")
                .put("last_name", "Melo").put("phone", "+5511955554444").put("picture", "https://example.com/eva.jpg")
                .put("login_by", "google").put("social_unique_id", "g-300"));
        // Google gives the known account's id, matching the backend user added above.
        Plus.setAccount("g-300", "eva@gmail.com", "Eva", "Melo", "https://example.com/eva.jpg");
        // Denies the prompt the screen opened when it started.
        answerPermissionPrompt(false);
        screen.findViewById(R.id.btnGplus).performClick();
        // peek leaves the prompt in the queue for answerPermissionPrompt to take.
        assertTrue(Harness.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 30));
        answerPermissionPrompt(false);
        // After the second denial no further prompt appears within the limit.
        assertFalse(Harness.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 2));
        assertTrue(screen.findViewById(R.id.btnGplus).isEnabled());
        screen.findViewById(R.id.btnGplus).performClick();
        assertTrue(Harness.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 30));
        // Granted, the first permission asked is the accounts permission, and sign-in goes ahead.
        assertEquals(Manifest.permission.GET_ACCOUNTS, answerPermissionPrompt(true)[0]);
        assertTrue(Harness.runUntil(screen::isFinishing, 30));
        assertMainScreenFor(known);
        assertEquals("google", new SessionManager(screen).getLoginBy());
    }

    /** Answers the permission screen that the app opened last, as the user would; gives the permissions it asked. */
    private String[] answerPermissionPrompt(boolean grant) {
        // getNextStartedActivity takes the prompt off the queue, so the next call sees a later
        // one.
        Intent prompt = shadowOf(screen).getNextStartedActivity();
        String[] names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every asked permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded on the application, so later permission checks pass.
            shadowOf(screen.getApplication()).grantPermissions(names);
        }
        // The answer comes back as the prompt's result, carrying the names and their results.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    private void signIn(String email, String password) {
        ((TextView) screen.findViewById(R.id.etEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.etPassword)).setText(password);
        // Whatever the fields hold is submitted; callers check the outcome.
        screen.findViewById(R.id.btnSignIn).performClick();
    }

    /** The screen handed over to the main screen, signed in as the user with the session token the backend gave. */
    private void assertMainScreenFor(JSONObject user) throws Exception {
        // Takes the screen started at hand-over, which must be the main screen.
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = new SessionManager(screen);
        // The session holds the id and token the backend gave this user.
        assertEquals(user.getString("id"), session.getUserId());
        assertEquals(user.getString("token"), session.getSessionToken());
    }

    private static String text(Fragment fragment, int id) {
        // Reads a view from the fragment's own view.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
