/*
 * Drives RegisterActivity in the pt-BR locale through sign-up. The photo pick or capture and the
 * crop are answered by hand through ShadowActivity results, the form is filled with a postal-code
 * lookup, and the step fragments in registerContainer follow: SMS code, referral code and payment
 * card, until the main drawer starts. The config shadows ImageDecoder so file descriptors are
 * decoded as streams, and the HTTP client with TripTest.BackendHttpClient. setUp starts the
 * backend, grants permissions, sets session values, clears FileProvider's cached roots and builds
 * a fresh activity; tearDown stops the backend and clears LoginManager's account. Assertions check
 * the screens reached and the backend's stored user record.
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
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.Backend;

import com.br.vipmobi.R;
import com.facebook.login.LoginManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import library.account.UserStore;
import library.fragments.PaymentCardFragment;
import library.fragments.ReferralCodeFragment;
import library.fragments.SmsValidationFragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registration (RegisterActivity with isSignin=false, as the entry screen opens it) on the backend
 * stand-in: the form with its photo, CEP lookup and terms, then the SMS code, referral code and first card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR", shadows = {RegistrationTest.FileImageDecoder.class, TripTest.BackendHttpClient.class})
public class RegistrationTest {

    /** The device decodes the photo Uri shown on the form from its file; Robolectric's decoder reads streams alone. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Replaces the descriptor-based creation: the descriptor is wrapped in a FileInputStream
         * and handed to the stream path with a scratch buffer.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
        }
    }

    private Backend backend;
    private RegisterActivity activity;
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so any request the form makes on creation reaches
        // it.
        backend = Harness.startBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        // As start-up leaves the session: the referral step shown, the first menu page taken as the terms.
        session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setShowUserReferralField(1);
        session.addPageId(3);
        // FileProvider keeps the folders of the first test that took a photo; each test has a storage of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The isSignin extra set to false opens the registration form rather than sign-in.
        activity = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("isSignin", false)).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clears the account the social sign-up test gave LoginManager, so later tests start
        // without it.
        LoginManager.setAccount(null);
    }

    @Test
    public void registersWithPhotoAndCepThenPassesSmsReferralAndTypedCard() throws Exception {
        // Takes the gallery path; the camera path is taken in the next test.
        pickPhoto(false);
        fillForm("maria@example.com");
        // Address and city come from the lookup that fillForm waited for, not from typing.
        assertEquals("Avenida Paulista", text(R.id.etAddress));
        assertEquals("São Paulo", text(R.id.etCity));
        activity.findViewById(R.id.tvterms).performClick();
        // The terms link starts MenuDescActivity; started() passes over any earlier intents to
        // find it.
        assertEquals("Terms of use", started(MenuDescActivity.class).getStringExtra("title"));

        submit();
        // The SMS step reuses the etRefCode id for its field; the code typed is the one the
        // backend generated for this user.
        type(R.id.etRefCode, backend.smsCode(session.getUserId()));
        awaitStep(R.id.btnSubmitCode, ReferralCodeFragment.class);
        // A code the backend accepts, as the is_referee value of 1 asserted below shows.
        type(R.id.etRefCode, "BEMVINDO");
        awaitStep(R.id.btnRefSubmit, PaymentCardFragment.class);
        // Radio button 0 is the card method; choosing it shows the controls for adding a card.
        paymentMethods().findViewById(0).performClick();
        activity.findViewById(R.id.tvAddNewPayment).performClick();
        // The add-card view is the latest dialog, so its fields are found through the dialog and
        // not the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edtRegisterCreditCardNumber)).setText("4242424242424242");
        ((TextView) dialog.findViewById(R.id.edtRegistercvc)).setText("123");
        ((TextView) dialog.findViewById(R.id.edtRegisterexpMonth)).setText("12");
        ((TextView) dialog.findViewById(R.id.edtRegisterexpYear)).setText("2040");
        ((TextView) dialog.findViewById(R.id.edtCreditCardHolder)).setText("MARIA SILVA");
        // Adding the card finishes the last step, and the activity starts the main drawer and
        // finishes.
        dialog.findViewById(R.id.btnAddPayment).performClick();
        assertMainScreen();

        JSONObject user = backend.storedUser(session.getUserId());
        // The token the device keeps is the one the backend stored for this user.
        assertEquals(session.getSessionToken(), user.getString("token"));
        // A stored picture path under /files/uploads/ shows the cropped photo was uploaded.
        assertTrue(user.getString("picture").contains("/files/uploads/"));
        assertEquals("Avenida Paulista", user.getString("address"));
        assertTrue(user.has("sms_validation_time"));
        assertEquals(1, user.getInt("is_referee"));
        JSONArray cards = user.getJSONArray("cards");
        assertEquals(1, cards.length());
        assertEquals("4242", cards.getJSONObject(0).getString("last_four"));
        assertEquals(1, cards.getJSONObject(0).getInt("is_default"));
        assertEquals("4242", session.getCardLastFour());
    }

    @Test
    public void wrongSmsAndReferralCodesAreRefusedAndTheStepStays() throws Exception {
        // Takes the camera path, where the result carries no data and the photo is written to the
        // given output Uri.
        pickPhoto(true);
        fillForm("joao@example.com");
        submit();
        type(R.id.etRefCode, "WRONG1");
        activity.findViewById(R.id.btnSubmitCode).performClick();
        // The error strip becoming visible shows the refusal, while the step itself stays on
        // screen.
        assertTrue(Harness.runUntil(() -> activity.findViewById(R.id.llErrorMsg).getVisibility() == View.VISIBLE, 10));
        assertTrue(step() instanceof SmsValidationFragment);
        JSONObject user = backend.storedUser(session.getUserId());
        // The record is live, so its missing validation time shows the wrong code was not
        // recorded.
        assertFalse(user.has("sms_validation_time"));
        type(R.id.etRefCode, backend.smsCode(session.getUserId()));
        awaitStep(R.id.btnSubmitCode, ReferralCodeFragment.class);

        type(R.id.etRefCode, "NOPE");
        activity.findViewById(R.id.btnRefSubmit).performClick();
        assertTrue(Harness.runUntil(() -> activity.findViewById(R.id.llErrorMsg).getVisibility() == View.VISIBLE, 10));
        assertTrue(step() instanceof ReferralCodeFragment);
        // Still 0 after the refused code; the same live record is reread here.
        assertEquals(0, user.getInt("is_referee"));

        // Skipped, both the referral code and the card.
        awaitStep(R.id.btnSkip, PaymentCardFragment.class);
        // Radio button 1 is cash; with it chosen, skipping adds no card.
        paymentMethods().findViewById(1).performClick();
        activity.findViewById(R.id.btnSkipP).performClick();
        assertMainScreen();
        assertTrue(user.has("sms_validation_time"));
        assertFalse(user.has("cards"));
    }

    @Test
    public void refusesATakenEmailThenAcceptsAnotherUsersReferralCodeAndAScannedCard() throws Exception {
        // An existing user holds the email the form will try first, and later gives the referral
        // code used below.
        JSONObject friend = backend.addUser(new JSONObject().put("email", "ana@example.com"));
        pickPhoto(false);
        fillForm("ana@example.com");
        // The button is clicked directly, since submit() asserts the success dialog, which a taken
        // email never shows.
        activity.findViewById(R.id.btnNext).performClick();
        // The toast is the pt-BR text, matching the locale in the config.
        assertTrue(Harness.runUntil(() -> "Este e-mail já está cadastrado.".equals(ShadowToast.getTextOfLatestToast()), 20));
        type(R.id.etEmail, "pedro@example.com");
        submit();
        type(R.id.etRefCode, backend.smsCode(session.getUserId()));
        awaitStep(R.id.btnSubmitCode, ReferralCodeFragment.class);
        type(R.id.etRefCode, friend.getString("referral_code"));
        awaitStep(R.id.btnRefSubmit, PaymentCardFragment.class);
        paymentMethods().findViewById(0).performClick();
        // Robolectric's device cannot run card.io's camera, so the button is hidden: tapped as on a device that can.
        activity.findViewById(R.id.scanButton).performClick();
        // The scan button starts the scanner for a result; its intent is needed to deliver the
        // answer.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The result is delivered as the scanner would, with the card details its result extra
        // holds, so the card step adds that card.
        shadowOf(activity).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 11, 2039, "321", null, "PEDRO LIMA")));
        assertMainScreen();

        JSONObject user = backend.storedUser(session.getUserId());
        assertEquals(1, user.getInt("is_referee"));
        JSONObject card = user.getJSONArray("cards").getJSONObject(0);
        assertEquals("4444", card.getString("last_four"));
        // The card is stored with this type, which the drawer later shows as the brand's icon.
        assertEquals("MasterCard", card.getString("card_type"));

        // At the next start, the request options show the card by its brand.
        Harness.startUp();
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Choosing the first ride type shows the request options, where the default card's icon
        // appears.
        Harness.chooseType(drawer, 0);
        assertEquals(R.drawable.ub__creditcard_mastercard, shadowOf(((ImageView) drawer.findViewById(R.id.imageCard)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFacebookSignUpKeepsTheProfileWithItsPhone() throws Exception {
        // The sign-up reads these fields from LoginManager, and the email is expected to prefill
        // the form.
        LoginManager.setAccount(new JSONObject().put("id", "fb-200").put("email", "dora@example.com")
                .put("first_name", "Dora").put("last_name", "Lima"));
        activity.findViewById(R.id.btnRegisterFb).performClick();
        // The prefill is asynchronous, so the test waits for the email field to show the account's
        // address.
        assertTrue(Harness.runUntil(() -> "dora@example.com".equals(text(R.id.etEmail)), 10));
        fillForm("dora@example.com");
        submit();
        // getTotal returns the phone typed in fillForm with the prefix +55, so 11987654321 becomes
        // +5511987654321.
        assertEquals("+5511987654321", new UserStore(activity).getUser().getTotal());
        assertTrue(text(R.id.etSmsCodeMessage).endsWith(": +5511987654321"));
    }

    /** A landscape photo, picked from the gallery or taken with the camera, goes to the crop as it is, not turned. */
    @Test
    public void aLandscapePhotoGoesToTheCropUnturned() throws Exception {
        // Both sources run on the same activity, one after the other.
        for (boolean camera : new boolean[]{false, true}) {
            // pickPhoto returns the Uri handed to the crop, so this reads exactly what the crop
            // would get.
            try (InputStream cropped = activity.getContentResolver().openInputStream(pickPhoto(camera))) {
                Bitmap image = BitmapFactory.decodeStream(cropped);
                // The source is 800x600 with upright EXIF, so a crop input that is not wider than
                // tall means it was turned.
                assertTrue((camera ? "taken: " : "picked: ") + image.getWidth() + "x" + image.getHeight(), image.getWidth() > image.getHeight());
            }
        }
    }

    /** A gallery app whose photos have no file path (its _data column empty), as a cloud gallery gives them. */
    public static class CloudPhotos extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the file before
         * registering it.
         */
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            // A single row with a null path column is the case under test: the form must use the
            // Uri, not a path.
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the file read-only through the Uri, which is the only way the form can reach
            // the photo.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write operations are not used by the form, so they report nothing done.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A photo picked from a gallery that gives it no file path still goes to the crop. */
    @Test
    public void aPhotoWithNoFilePathGoesToTheCrop() throws Exception {
        CloudPhotos.photo = new File(activity.getCacheDir(), "cloud.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", CloudPhotos.photo);
        // Registers the provider under the cloud.photos authority that the Uri below uses.
        Robolectric.setupContentProvider(CloudPhotos.class, "cloud.photos");
        activity.findViewById(R.id.btnPhotoFromGalary).performClick();
        ShadowActivity device = shadowOf(activity);
        device.receiveResult(device.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.photos/1")));
        // A further started-for-result activity, the crop, shows the photo was passed on despite
        // having no path.
        assertTrue(device.getNextStartedActivityForResult() != null);
    }

    @Test
    public void theFormRefusesMissingOrWrongFieldsBeforeAnyRequest() throws Exception {
        activity.findViewById(R.id.btnNext).performClick();
        // With no photo, the first refusal is about the profile picture, before any other field is
        // checked.
        assertEquals(activity.getString(R.string.text_pro_pic), ShadowToast.getTextOfLatestToast());
        pickPhoto(false);
        // An address without a dot after the domain is refused as invalid.
        fillForm("maria@example");
        assertRefused(R.string.text_enter_valid_email);
        type(R.id.etEmail, "maria@example.com");
        type(R.id.etFName, "");
        assertRefused(R.string.text_enter_name);
        type(R.id.etFName, "Maria");
        // fillForm already checked the terms box, so this click unchecks it and the one after
        // rechecks it.
        activity.findViewById(R.id.ckbterms).performClick();
        assertRefused(R.string.error_empty_terms);
        activity.findViewById(R.id.ckbterms).performClick();
        // A CEP the service does not know ({"erro": true}) leaves the address to the user.
        type(R.id.etZipCode, "99999999");
        // The unknown code clears the address that fillForm's lookup had filled.
        assertTrue(Harness.runUntil(() -> text(R.id.etAddress).isEmpty(), 10));
        assertEquals("", text(R.id.etCity));
        assertRefused(R.string.text_address_required);
        // No user record under id "1" means no registration request was stored.
        assertNull(backend.storedUser("1"));
    }

    private void assertRefused(int message) {
        activity.findViewById(R.id.btnNext).performClick();
        // Idling the main looper runs the validation posted by the click before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Answers each activity the form starts for its photo as the device would: the picked or taken image (a
     * landscape photo whose EXIF says it is upright), then its crop; gives the image that the crop was handed.
     */
    private Uri pickPhoto(boolean camera) throws Exception {
        // An 800x600 JPEG is written, so the photo is landscape.
        File image = new File(activity.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", image);
        ExifInterface exif = new ExifInterface(image.getAbsolutePath());
        // The orientation tag is set to normal and saved, so the image is upright and must not be
        // rotated.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        ShadowActivity device = shadowOf(activity);
        // The clicked button decides whether the form asks for the camera or the gallery.
        activity.findViewById(camera ? R.id.btnClickPhoto : R.id.btnPhotoFromGalary).performClick();
        Intent asked = device.getNextStartedActivityForResult().intent;
        if (camera) {
            // The camera writes its photo to the Uri the form gave in EXTRA_OUTPUT; its result
            // then carries no data.
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(image.toPath()));
            }
        }
        // The gallery result carries the file's Uri as data; the camera result carries none.
        device.receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(image)));
        // The form then starts the crop for a result, and its data Uri is what the form handed it.
        Intent crop = device.getNextStartedActivityForResult().intent;
        // The crop is answered with the same file, which becomes the form's picture.
        device.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The crop's input Uri is returned so callers can read what the crop was handed.
        return crop.getData();
    }

    /** Fills every field of the form, the address through the lookup of a known CEP, and accepts the terms. */
    private void fillForm(String email) throws Exception {
        type(R.id.etFName, "Maria");
        type(R.id.etLName, "Silva");
        activity.findViewById(R.id.rbGenderFemale).performClick();
        type(R.id.etEmail, email);
        type(R.id.etDocument, "52998224725");
        type(R.id.etPassword, "secret1");
        type(R.id.etNumber, "11987654321");
        type(R.id.etZipCode, "01310100");
        // The lookup is asynchronous; waiting for a filled address keeps later fields from racing
        // it.
        assertTrue(Harness.runUntil(() -> !text(R.id.etAddress).isEmpty(), 10));
        type(R.id.etAddNumber, "1000");
        // The box starts unchecked, so one click accepts the terms.
        activity.findViewById(R.id.ckbterms).performClick();
    }

    /** Sends the form and confirms its success; the SMS step asks for the code it has sent. */
    private void submit() throws Exception {
        activity.findViewById(R.id.btnNext).performClick();
        // The success dialog appears only once the backend accepted the form.
        assertTrue(Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait also needs the backend's SMS code, since callers type it next.
        assertTrue(Harness.runUntil(() -> step() instanceof SmsValidationFragment && backend.smsCode(session.getUserId()) != null, 10));
    }

    /** The payment methods of the card step, once loaded: radio buttons 0 (card), 1 (cash). */
    private RadioGroup paymentMethods() throws Exception {
        RadioGroup methods = (RadioGroup) activity.findViewById(R.id.radioGroup);
        // The methods are added only after they load, so an empty group means the step is not
        // ready.
        assertTrue(Harness.runUntil(() -> methods.getChildCount() > 0, 10));
        return methods;
    }

    private void assertMainScreen() throws Exception {
        // The main drawer starting, followed by the activity finishing, marks the end of
        // registration.
        started(MainDrawerActivity.class);
        assertTrue(activity.isFinishing());
    }

    /** Waits until the activity starts the given screen, passing over what it started before. */
    private Intent started(Class<? extends Activity> screen) throws Exception {
        Intent[] next = new Intent[1];
        // Each poll consumes one recorded intent, so earlier screens are skipped until one targets
        // the given class.
        assertTrue(Harness.runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(screen.getName()), 10));
        return next[0];
    }

    /** Clicks the button and waits until the step is on screen. */
    private void awaitStep(int button, Class<? extends Fragment> next) throws Exception {
        activity.findViewById(button).performClick();
        assertTrue(Harness.runUntil(() -> next.isInstance(step()), 10));
    }

    private Fragment step() {
        // The fragment in registerContainer is the current step; callers test its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.registerContainer);
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
