/*
 * Drives an Android sign-up form: it collects name, gender, email, document, phone, birthdate,
 * address, terms acceptance and a profile picture, validates them, posts them as a multipart
 * upload and, on success, offers SMS verification. The form can be prefilled from Google or
 * Facebook sign-in or from fragment arguments; doing so switches loginType and hides the password
 * inputs. A picture comes from the camera or the gallery and goes through downsampling, EXIF
 * rotation, a media store insert and a crop activity, whose result sets photoPath. Results come
 * back through onActivityResult and onUploadResult, keyed by request code. The params map is
 * shared by the registration submit and the postal-code lookup, and each one replaces it.
 */
package library.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.br.vipmobi.R;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.soundcloud.android.crop.Crop;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import library.model.RouteSummary;
import library.model.TextMasks;
import library.network.FormRequest;
import library.network.MultipartUploader;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.LocationUtils;
import library.utils.MenuDescriptionLoader;
import library.utils.SessionManager;
import library.utils.UserApp;

import org.json.JSONObject;

/**
 * Registration screen built on RegisterFragment. It also serves as the trim-memory listener and as
 * both Google API client callbacks. It passes itself to the uploader and to the form request, and
 * the request codes 1 and 82 it gives them are the ones onUploadResult switches on.
 */
public class RegisterFragment2 extends RegisterFragment implements ComponentCallbacks2, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes for the gallery pick and the camera capture, matched in onActivityResult.
     * PERMISSION_LOCATION is the code for the combined runtime request covering camera, storage,
     * location and accounts.
     */
    private static final int PICK_IMAGE = 112;
    private static final int TAKE_PHOTO = 113;
    private static final int PERMISSION_LOCATION = 79;

    /**
     * Rebound in onCreateView to the checkbox of whichever terms block is visible, so validation
     * reads the box the user actually sees.
     */
    private CheckBox termsCheckBox;
    private GoogleApiClient googleApiClient;
    private EditText phoneField;
    private EditText documentField;
    private String countryName;
    private ImageView passwordIcon, profileImageView;
    private TextView countryCodeText, passwordLabel;
    private EditText passwordField;
    /**
     * Country-code entries loaded in onActivityCreated. The dial code shown to the user is the
     * text before the first space of an entry.
     */
    ArrayList<String> countryCodes;
    /**
     * Remote profile picture URL from a social profile. validateInput turns it into photoPath
     * through the image cache.
     */
    private String pictureUrl;
    private ResponseParser responseParser;
    /**
     * True while a Google resolution intent is out. During that time onConnectionFailed ignores
     * further failures, until the request-code-0 result clears the flag.
     */
    private boolean resolvingSignIn;
    private ConnectionResult connectionResult;
    private RadioButton maleRadio, femaleRadio;
    /**
     * Output Uri that takePhoto hands to the camera; it is read back when the TAKE_PHOTO result
     * arrives.
     */
    private Uri photoUri = null;
    private ImageButton googleButton, facebookButton;
    private EditText firstNameField, lastNameField, emailField, birthdateField;
    /**
     * Local file path of the picture to upload. The crop results set it, or validateInput sets it
     * from the cached social picture. A manual sign-up fails validation while it is null.
     */
    private String photoPath = null;
    ImageButton cameraButton, galleryButton;
    private TextWatcher phoneWatcher, documentWatcher, zipWatcher;
    private EditText zipCodeField, addressField, neighborhoodField, addressNumberField, addressComplementField, stateField, cityField, countryField;
    /**
     * Set when the user taps the Google button. A connection failure starts a resolution only
     * while this is set; a cancelled resolution or a successful connect clears it.
     */
    private boolean pendingGoogleSignIn;
    /**
     * One of manual, google or facebook. Any value other than manual makes validateInput skip the
     * picture requirement and makes submitRegistration send the social variant.
     */
    private String loginType = "manual";
    public SessionManager session;
    /**
     * Provider user id taken from Google, Facebook or the arguments, sent as social_unique_id.
     */
    private String socialUniqueId;
    /**
     * Request parameters. Each registration submit and each postal-code lookup replaces this map,
     * and onTrimMemory clears it to null when the UI is hidden.
     */
    private HashMap<String, String> params;
    String lastZipDigits = "";
    /**
     * handleNextZipChange flips on every zip text change, so only every second change is acted on.
     * lastZipDigits keeps the digits of the last change that was acted on.
     */
    boolean handleNextZipChange;
    /**
     * Chosen birthdate, defaulting in onCreateView to today minus 18 years. It is displayed in a
     * locale pattern and sent as yyyy-MM-dd.
     */
    Calendar birthCalendar;
    DatePickerDialog.OnDateSetListener dateListener;
    Location location;
    /**
     * Coordinates from the last known location, null until one is found. validateInput turns null
     * into 0.0, so the submit always sends a number.
     */
    Double latitude;
    Double longitude;

    /**
     * Clears the field and installs a fresh mask watcher. Removing the previous watcher first
     * keeps repeated calls from stacking watchers. The Portuguese locale uses an eight-digit
     * pattern with a dot and a dash; other locales use a plain run of eleven digits.
     */
    private void setupZipMask() {
        zipCodeField.setText("");
        zipCodeField.removeTextChangedListener(zipWatcher);
        String zipPattern = UserApp.isPortuguese() ? "##.###-###" : "###########";

        zipWatcher = TextMasks.createMaskWatcher(zipPattern, zipCodeField, false, false);
        zipCodeField.addTextChangedListener(zipWatcher);
    }

    /**
     * In the Portuguese locale the document is masked in the pattern that validateInput later
     * checks with isValidCpf. Other locales get free text input and no watcher. The field is
     * emptied and the old watcher removed in both cases.
     */
    private void setupDocumentMask() {
        documentField.setText("");
        documentField.removeTextChangedListener(documentWatcher);

        if (UserApp.isPortuguese()) {
            documentWatcher = TextMasks.createMaskWatcher("###.###.###-##", documentField, false, false);
            documentField.addTextChangedListener(documentWatcher);
        } else {
            documentField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Shows birthCalendar as MM/dd/yy when the default locale's country is US, otherwise as
     * dd/MM/yy. For example, 5 March 2001 shows as 03/05/01 in the first case and 05/03/01 in the
     * second.
     */
    private void updateBirthdateField() {
        String country = Locale.getDefault().getCountry();
        String pattern = country.equalsIgnoreCase("US") ? "MM/dd/yy" : "dd/MM/yy";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        birthdateField.setText(sdf.format(birthCalendar.getTime()));
    }

    /**
     * Picks a phone mask from the country code currently shown. +55, +1 and +54 get formatted
     * patterns, and any other code gets a plain run of twelve digits. The phone field is emptied
     * first, so changing the country code discards the number typed so far.
     */
    private void setupPhoneMask() {
        phoneField.setText("");
        phoneField.removeTextChangedListener(phoneWatcher);
        String code = countryCodeText.getText().toString();
        TextWatcher watcher;

        switch (code) {
            case "+55":
                watcher = TextMasks.createMaskWatcher("(##) ####?-####", phoneField, true, true);
                break;
            case "+1":
                watcher = TextMasks.createMaskWatcher("(###) ###-####", phoneField, false, true);
                break;
            case "+54":
                watcher = TextMasks.createMaskWatcher("(###) ####-####", phoneField, false, true);
                break;
            default:
                watcher = TextMasks.createMaskWatcher("############", phoneField, false, false);
                break;
        }

        phoneWatcher = watcher;
        phoneField.addTextChangedListener(phoneWatcher);
    }

    /**
     * Asks the Graph API for the signed-in user's id, names and email. On a reply without error it
     * fills the form, switches loginType to facebook, hides the password inputs and loads the
     * profile picture. The loading dialog opened by the login callback is dismissed whether or not
     * the reply carried an error.
     */
    private void requestFacebookProfile(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject obj, GraphResponse response) {
                AppUtils.dismissLoading();

                if (response.getError() == null) {
                    // Both social buttons are locked once a social profile has been applied.
                    googleButton.setEnabled(false);
                    facebookButton.setEnabled(false);

                    if (obj.has("email")) emailField.setText(obj.optString("email"));
                    if (obj.has("first_name")) firstNameField.setText(obj.optString("first_name"));
                    if (obj.has("last_name")) lastNameField.setText(obj.optString("last_name"));

                    // The previous socialUniqueId is kept when the reply has no id.
                    socialUniqueId = obj.has("id") ? obj.optString("id") : socialUniqueId;
                    loginType = "facebook";

                    passwordLabel.setVisibility(View.GONE);
                    passwordIcon.setVisibility(View.GONE);
                    passwordField.setVisibility(View.GONE);

                    // pictureUrl is what validateInput later resolves to a cached file for upload.
                    // An empty id leaves no picture.
                    if (!TextUtils.isEmpty(obj.optString("id"))) {
                        pictureUrl = "https://graph.facebook.com/" + obj.optString("id") + "/picture?type=large";

                        new AQuery(activity)
                                .id(profileImageView)
                                .image("https://graph.facebook.com/" + obj.optString("id") + "/picture?type=large", buildProfileImageOptions());
                    } else {
                        pictureUrl = null;
                    }
                }
            }
        });

        // Limits the reply to the fields the callback reads.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    // Applies an EXIF orientation; unknown values fall back to a rotation based on size and SDK level.
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // Returns the same instance unchanged, so here the caller's bitmap is not
                // recycled.
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a half turn followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose and transverse are quarter turns in opposite directions, each followed
                // by a horizontal mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // For an unknown or undefined orientation, a landscape bitmap is turned a quarter
                // turn. A portrait bitmap is turned 270 degrees on SDK M and 90 degrees on SDK O,
                // and is returned as is on every other level.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    matrix.setRotate(90);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    matrix.setRotate(270);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    matrix.setRotate(90);
                } else {
                    return bitmap;
                }
                break;
        }

        try {
            // On success the source bitmap is recycled, so callers must use only the returned one.
            // On OutOfMemoryError the result is null and the source stays alive.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When the UI is hidden, drops both decoded bitmaps and the parameter map to free memory. Any
     * other trim level only asks the runtime for a garbage collection. A later submit or lookup
     * creates a fresh map, so clearing params here does not block them.
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                if (galleryBitmap != null) {
                    galleryBitmap.recycle();
                    galleryBitmap = null;
                }
                if (cameraBitmap != null) {
                    cameraBitmap.recycle();
                    cameraBitmap = null;
                }
                if (params != null) {
                    params.clear();
                    params = null;
                }
                break;

            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
        }
    }

    /**
     * Latest decoded gallery and camera images. The next pick or capture replaces each one, and
     * onTrimMemory releases both.
     */
    private Bitmap galleryBitmap;
    private Bitmap cameraBitmap;

    /**
     * Dispatches results by request code. Code 0 is the Google resolution started in
     * resolveGoogleError. PICK_IMAGE and TAKE_PHOTO feed the image pipeline. The two crop codes
     * store the cropped picture's path in photoPath and display it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode != Activity.RESULT_OK) {
                    // A resolution that did not return OK ends the pending Google sign-in and
                    // closes its loading dialog. Either way the client reconnects, which leads to
                    // onConnected or onConnectionFailed.
                    pendingGoogleSignIn = false;
                    AppUtils.dismissLoading();
                }

                // Cleared before reconnecting so that a new failure can be resolved again.
                resolvingSignIn = false;

                if (!googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
                break;

            case PICK_IMAGE:
                if (data != null && getActivity() != null) {
                    Uri selectedImageUri = data.getData();

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first decode reads only the dimensions, so the full image is not
                        // loaded just to size it.
                        options.inJustDecodeBounds = true;

                        String tempFileName;
                        File file = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tempFileName = getPathFromUri(selectedImageUri);
                        } else {
                            tempFileName = getPathFromUri(selectedImageUri);
                        }

                        BitmapFactory.decodeFile(tempFileName, options);
                        // Sample size is the width divided by 480, rounded to the nearest integer
                        // and at least 1. A 1920-pixel-wide image gives 4.0 + 0.5, truncated to 4.
                        // A 700-pixel one gives 1.96, truncated to 1. A 200-pixel one gives 0.92,
                        // truncated to 0 and raised to 1. Height is not considered.
                        int dimension = 480;
                        float densityValue = options.outWidth / (float) dimension;
                        int downSampleSize = (int) (densityValue + 0.5f);

                        if (downSampleSize == 0) {
                            downSampleSize = 1;
                        }

                        options.inJustDecodeBounds = false;
                        options.inSampleSize = downSampleSize;

                        // On SDK N and above the image is decoded from the content resolver
                        // stream. The path is still looked up, but only to read the EXIF
                        // orientation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (selectedImageUri != null) {
                                galleryBitmap = decodeUri(selectedImageUri, options);
                                String path = getPathFromUri(selectedImageUri);

                                file = path == null ? null : new File(path);
                            }
                        } else {
                            galleryBitmap = BitmapFactory.decodeFile(tempFileName, options);
                            file = new File(tempFileName);
                        }

                        // Stays undefined when no readable file backs the Uri, which sends
                        // rotateBitmap to its size-based fallback.
                        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

                        try {
                            if (file != null && file.exists()) {
                                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (galleryBitmap != null) {
                            galleryBitmap = rotateBitmap(galleryBitmap, orientation);

                            // The rotated bitmap is saved to the media store under a timestamp
                            // name, and its content Uri goes to the crop activity. A null insert
                            // result leaves nothing to crop and shows a toast.
                            String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), galleryBitmap, Calendar.getInstance().getTimeInMillis() + ".jpg", null);

                            if (url != null) {
                                startCrop(Uri.parse(url));
                            } else {
                                AppUtils.showToast(getResources().getString(R.string.toast_unable_to_selct_image), getActivity());
                            }
                        }
                    } catch (OutOfMemoryError | IOException e) {
                        // Out-of-memory and I/O failures are only logged; the user gets no message
                        // and no crop starts.
                        e.printStackTrace();
                    }
                } else {
                    // Reached when the picker returned no data or the fragment has no activity.
                    Toast.makeText(activity, getResources().getString(R.string.toast_unable_to_selct_image), Toast.LENGTH_LONG).show();
                }
                break;

            case TAKE_PHOTO:
                // takePhoto sets photoUri before opening the camera. Without it there is no file
                // to read back.
                if (photoUri != null) {
                    String photoUriString = photoUri.getPath();

                    // An empty path or a detached fragment returns without any feedback.
                    if (getActivity() != null && photoUriString != null && photoUriString.length() > 0) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            decodeUri(photoUri, options);
                            int dimension = 480;
                            float densityValue = options.outWidth / (float) dimension;
                            int newSampleSize = (int) (densityValue + 0.5f);

                            if (newSampleSize == 0) {
                                newSampleSize = 1;
                            }

                            options.inJustDecodeBounds = false;
                            options.inSampleSize = newSampleSize;

                            // The previous capture is released before the new one is decoded.
                            if (cameraBitmap != null) {
                                cameraBitmap.recycle();
                                cameraBitmap = null;
                            }

                            File photoFile = null;

                            // On SDK N and above photoUri is a FileProvider Uri. The file is
                            // therefore rebuilt under the external_files folder used by takePhoto,
                            // from what getPathFromUri returns for the Uri.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    cameraBitmap = decodeUri(photoUri, options);
                                    String path = Environment.getExternalStorageDirectory() + "/external_files/" + getPathFromUri(photoUri);
                                    photoFile = new File(path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                cameraBitmap = BitmapFactory.decodeFile(photoUriString, options);
                                photoFile = new File(photoUriString);
                            }

                            if (photoFile != null) {
                                // The EXIF orientation is read before the file is rewritten below,
                                // because Bitmap.compress writes no EXIF data.
                                int orientation = ExifInterface.ORIENTATION_UNDEFINED;

                                try {
                                    if (photoFile.exists()) {
                                        ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                                        orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }

                                if (cameraBitmap != null) {
                                    // Overwrites the captured file with the downsampled bitmap at
                                    // full JPEG quality, before it is rotated.
                                    try (FileOutputStream fout = new FileOutputStream(photoFile)) {
                                        cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                        fout.flush();
                                    }

                                    // Rotation recycles the unrotated bitmap, so this call has to
                                    // come after the compress call above.
                                    cameraBitmap = rotateBitmap(cameraBitmap, orientation);
                                    String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), cameraBitmap, Calendar.getInstance().getTimeInMillis() + ".jpg", null);

                                    if (url != null) {
                                        // A successful insert hands off to cropping and returns,
                                        // which skips the failure toast below.
                                        startCrop(Uri.parse(url));
                                        return;
                                    }
                                } else {
                                    // A failed decode returns without a message.
                                    return;
                                }
                            }

                            // Reached when no file could be built or when the media store insert
                            // returned null.
                            AppUtils.showToast(getResources().getString(R.string.toast_unable_to_selct_image), getActivity());
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            // A missing file while writing the capture is reported as a crop
                            // failure.
                            AppUtils.showToast(getString(R.string.error_impossible_crop), activity);
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else return;
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.toast_unable_to_selct_image), Toast.LENGTH_LONG).show();
                }
                break;

            // Result of the CropImage activity that startCrop opens. On success, the cropped
            // file's path becomes the picture sent with the registration.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                Uri croppedUri;
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        croppedUri = result.getUri();
                        photoPath = getPathFromUri(croppedUri);
                        profileImageView.setImageURI(croppedUri);
                        break;

                    // Result code 404 shows the crop error text; other non-OK codes are ignored.
                    case 404:
                        Toast.makeText(activity, String.valueOf(result.getError()), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;

            // Result of the other crop library; a result without data is ignored.
            case Crop.REQUEST_CROP:
                if (data != null) {
                    handleCropResult(resultCode, data);
                }
                break;
        }
    }

    /**
     * On success, SDK N and above copy the cropped image into app storage through
     * saveCroppedImage, which sets photoPath. Older levels point photoPath straight at the crop
     * output. Both then display the output Uri. A crop error shows its message as a toast.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                saveCroppedImage(Crop.getOutput(result));
            } else {
                photoPath = getPathFromUri(Crop.getOutput(result));
            }

            final Uri resultUri = Crop.getOutput(result);
            profileImageView.setImageURI(resultUri);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this.activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves a Uri to a file path. When the resolver returns no cursor, it falls back to the
     * Uri's own path. Otherwise it reads the media DATA column of the first row, or column 0 when
     * that column is absent. The cursor is closed before returning.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return uri.getPath();

        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx == -1 ? 0 : idx);
        cursor.close();

        return path;
    }

    // Decodes the image at the Uri with the options, closing its stream.
    private Bitmap decodeUri(Uri uri, BitmapFactory.Options options) throws IOException {
        // try-with-resources closes the stream even when decoding throws. With inJustDecodeBounds
        // set, the return is null and only the options' out fields are filled.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Decodes the crop output with the same 480-width sample rule as the pickers. It writes the
     * result as a full-quality JPEG under the app's files directory, at a path built from
     * getPathFromUri, and adds a copy to the media store. photoPath is set before the write, and
     * failures are only logged.
     */
    private void saveCroppedImage(Uri uri) {
        try {
            if (getActivity() != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decodeUri(uri, options);
                int dimension = 480;
                float densityValue = options.outWidth / (float) dimension;
                int downSampleSize = (int) (densityValue + 0.5f);

                if (downSampleSize == 0) {
                    downSampleSize = 1;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = downSampleSize;

                Bitmap bitmap = decodeUri(uri, options);
                photoPath = getActivity().getFilesDir().getPath() + getPathFromUri(uri);
                File file = new File(photoPath);

                if (bitmap != null) {
                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        fout.flush();
                    }

                    Bitmap copy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, true);
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), copy, Calendar.getInstance().getTimeInMillis() + ".jpg", null);
                }
            }
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Google API client with this fragment as both callback listeners and with the Plus
     * profile scope. It connects only from the Google button, a resolution result or a suspension,
     * and onStop disconnects it. countryName is the default locale's country name in US English,
     * matched later against the country-code list. Permissions are requested up front.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activity.actionBar != null) {
            activity.actionBar.show();
        }

        Scope scopePlusProfile = new Scope("https://www.googleapis.com/auth/plus.login");
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(scopePlusProfile)
                .build();

        if (getContext() != null) {
            session = new SessionManager(getContext());
        }

        countryName = Locale.getDefault().getDisplayCountry(new Locale("en", "US"));
        requestPermissions();
    }

    /**
     * Image options used for every profile picture load: a 200-pixel target width, memory and file
     * caching, and the default user drawable as fallback. File caching matters because
     * validateInput uploads the cached file of pictureUrl.
     */
    private ImageOptions buildProfileImageOptions() {
        ImageOptions options = new ImageOptions();
        options.targetWidth = 200;
        options.memCache = true;
        options.fallback = R.drawable.default_user;
        options.fileCache = true;

        return options;
    }

    /**
     * Opens the CropImage activity for the source Uri; its result arrives as
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE. A null source shows the crop failure toast instead.
     */
    private void startCrop(Uri source) {
        if (source != null) {
            CropImage.activity(source).start(activity);
        } else {
            AppUtils.showToast(getResources().getString(R.string.error_impossible_crop), activity);
        }
    }

    /**
     * Pushes the SMS validation screen with the new user's id and session token as arguments.
     */
    private void openVerification(String id, String token) {
        SmsValidationFragment smsValidationFragment = new SmsValidationFragment();
        Bundle bundle = new Bundle();

        bundle.putString("token", token);
        bundle.putString("id", id);
        smsValidationFragment.setArguments(bundle);
        activity.addFragment(smsValidationFragment, false, AppConstants.smsValidationFragmentTag);
    }

    /**
     * Builds the social registration request. It has the same fields as the manual form except the
     * password, and adds social_unique_id and login_by set to the provider type. Gender is read
     * from the female radio only, so anything else is sent as male, and it is not stored in prefs.
     * The endpoint goes into the map under url, and request code 1 routes the reply to
     * onUploadResult.
     */
    private void submitSocialRegistration(String uniqueId, String type) {
        params = new HashMap<>();
        params.put("url", new ApiUrls(activity).registerUrl);
        params.put("first_name", firstNameField.getText().toString());
        params.put("last_name", lastNameField.getText().toString());
        params.put("email", emailField.getText().toString());
        params.put("document", TextMasks.stripSeparators(documentField.getText().toString()));
        params.put("social_unique_id", uniqueId);
        params.put("picture", photoPath);
        // Phone is the trimmed country code followed by the digits of the field. For example, +1
        // with (555) 123-4567 gives +15551234567.
        params.put("phone", (countryCodeText.getText().toString().trim() + phoneField.getText().toString().replaceAll("\\D+", "")));
        params.put("device_token", activity.prefs.getDeviceToken());
        params.put("device_type", "android");
        params.put("zipcode", zipCodeField.getText().toString());
        params.put("address", addressField.getText().toString());
        params.put("neighborhood", neighborhoodField.getText().toString());
        params.put("address_number", addressNumberField.getText().toString());
        params.put("address_complement", addressComplementField.getText().toString());
        params.put("state", stateField.getText().toString());
        params.put("city", cityField.getText().toString());
        params.put("country", countryField.getText().toString());

        // Sent in a fixed yyyy-MM-dd US format, whatever pattern the field displays.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        params.put("birthdate", sdf.format(birthCalendar.getTime()));

        params.put("login_by", type);
        params.put("gender", femaleRadio.isChecked() ? "female" : "male");
        // Concatenation turns the Double into text; validateInput has already replaced any null
        // with 0.0.
        params.put("latitude", "" + latitude);
        params.put("longitude", "" + longitude);

        AppUtils.showLoadingDialog(activity, getString(R.string.text_registering), true, null);
        new MultipartUploader(activity, params, 1, this);
    }

    /**
     * Runs only while the fragment is attached. Manual mode builds the request inline, including
     * the password, and stores the chosen gender in prefs. Any other type strips line breaks from
     * the unique id and delegates to submitSocialRegistration.
     */
    private void submitRegistration(String type, String uniqueId) {
        if (isAdded()) {
            if (type.equalsIgnoreCase("manual")) {
                params = new HashMap<>();
                params.put("url", new ApiUrls(activity).registerUrl);
                params.put("first_name", firstNameField.getText().toString());
                params.put("last_name", lastNameField.getText().toString());
                params.put("email", emailField.getText().toString());
                params.put("password", passwordField.getText().toString());
                params.put("document", TextMasks.stripSeparators(documentField.getText().toString()));
                params.put("picture", photoPath);
                params.put("phone", (countryCodeText.getText().toString().trim() + phoneField.getText().toString().replaceAll("\\D+", "")));
                params.put("device_token", activity.prefs.getDeviceToken());
                params.put("device_type", "android");
                params.put("zipcode", zipCodeField.getText().toString());
                params.put("address", addressField.getText().toString());
                params.put("neighborhood", neighborhoodField.getText().toString());
                params.put("address_number", addressNumberField.getText().toString());
                params.put("address_complement", addressComplementField.getText().toString());
                params.put("state", stateField.getText().toString());
                params.put("city", cityField.getText().toString());
                params.put("country", countryField.getText().toString());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                params.put("birthdate", sdf.format(birthCalendar.getTime()));

                params.put("login_by", "manual");

                if (femaleRadio.isChecked()) {
                    params.put("gender", "female");
                    activity.prefs.putGender("female");
                } else {
                    params.put("gender", "male");
                    activity.prefs.putGender("male");
                }

                params.put("latitude", "" + latitude);
                params.put("longitude", "" + longitude);
                AppUtils.showLoadingDialog(activity, getString(R.string.text_registering), true, null);
                new MultipartUploader(activity, params, 1, this);
            } else {
                uniqueId = uniqueId.replace("\n", "").replace("\r", "");
                submitSocialRegistration(uniqueId, type);
            }
        }
    }

    /**
     * Configures the host's action bar, binds all views and chooses the terms block by language.
     * It routes clicks to onClick, seeds the birthdate, and installs the zip lookup watcher and
     * the Facebook login callback. Masks, the country code and prefilled arguments are applied
     * later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setScreenTitle(getResources().getString(R.string.text_register));
        activity.setActionIcon(R.drawable.close_payment);
        activity.actionMenuButton.setOnClickListener(this);
        activity.secondaryActionView.setVisibility(View.GONE);

        View rootView = inflater.inflate(R.layout.register, container, false);
        Button registerButton = (Button) rootView.findViewById(R.id.btnNext);
        googleButton = (ImageButton) rootView.findViewById(R.id.btnGplus);
        facebookButton = (ImageButton) rootView.findViewById(R.id.btnRegisterFb);
        passwordLabel = (TextView) rootView.findViewById(R.id.tvPassword);
        passwordIcon = (ImageView) rootView.findViewById(R.id.ivPassword);
        emailField = (EditText) rootView.findViewById(R.id.etEmail);
        firstNameField = (EditText) rootView.findViewById(R.id.etFName);
        lastNameField = (EditText) rootView.findViewById(R.id.etLName);
        phoneField = (EditText) rootView.findViewById(R.id.etNumber);
        documentField = (EditText) rootView.findViewById(R.id.etDocument);
        passwordField = (EditText) rootView.findViewById(R.id.etPassword);
        birthdateField = (EditText) rootView.findViewById(R.id.etBirthdate);

        profileImageView = (ImageView) rootView.findViewById(R.id.ivChooseProPic);
        TextView termsTextView;
        TextView tvreadandaccept;

        countryCodeText = (TextView) rootView.findViewById(R.id.spCCode);
        cameraButton = (ImageButton) rootView.findViewById(R.id.btnClickPhoto);
        galleryButton = (ImageButton) rootView.findViewById(R.id.btnPhotoFromGalary);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.ckbterms);
        maleRadio = (RadioButton) rootView.findViewById(R.id.rbGenderMale);
        femaleRadio = (RadioButton) rootView.findViewById(R.id.rbGenderFemale);
        LinearLayout registerSocial = (LinearLayout) rootView.findViewById(R.id.llRegisterSocial);

        zipCodeField = (EditText) rootView.findViewById(R.id.etZipCode);
        addressField = (EditText) rootView.findViewById(R.id.etAddress);
        neighborhoodField = (EditText) rootView.findViewById(R.id.etNeighborhood);
        addressNumberField = (EditText) rootView.findViewById(R.id.etAddNumber);
        addressComplementField = (EditText) rootView.findViewById(R.id.etAddComplement);
        stateField = (EditText) rootView.findViewById(R.id.etState);
        cityField = (EditText) rootView.findViewById(R.id.etCity);
        countryField = (EditText) rootView.findViewById(R.id.etCountry);

        if (getActivity() != null) {
            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
            maleRadio.setTypeface(typeFace);
            femaleRadio.setTypeface(typeFace);
        }

        LinearLayout spanishTermsLayout = (LinearLayout) rootView.findViewById(R.id.term_es);
        LinearLayout termsLayout = (LinearLayout) rootView.findViewById(R.id.term);

        // Social sign-in buttons are hidden when the session's social login mode is 0.
        if (session.getSocialLoginMode() == 0) {
            registerSocial.setVisibility(View.GONE);
        } else {
            registerSocial.setVisibility(View.VISIBLE);
        }
        // Spanish shows its own terms block. termsCheckBox is rebound to that block's box so
        // validateInput checks the visible one.
        if (Locale.getDefault().getLanguage().equals("es")){
            spanishTermsLayout.setVisibility(View.VISIBLE);
            termsLayout.setVisibility(View.GONE);
            tvreadandaccept = rootView.findViewById(R.id.tvreadandaccept2);
            termsTextView = rootView.findViewById(R.id.tvterms2);
            termsCheckBox = rootView.findViewById(R.id.ckbterms2);
        } else {
            spanishTermsLayout.setVisibility(View.GONE);
            termsLayout.setVisibility(View.VISIBLE);
            tvreadandaccept = rootView.findViewById(R.id.tvreadandaccept);
            termsTextView = rootView.findViewById(R.id.tvterms);
            termsCheckBox = rootView.findViewById(R.id.ckbterms);
        }
        termsTextView.setText(String.format(" %s", getString(R.string.terms)));
        termsTextView.setOnClickListener(this);

        countryCodeText.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        tvreadandaccept.setOnClickListener(this);

        // The birthdate starts 18 years before today.
        birthCalendar = Calendar.getInstance();
        birthCalendar.set(Calendar.YEAR, (birthCalendar.get(Calendar.YEAR) - 18));
        updateBirthdateField();

        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, month);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateBirthdateField();
            }
        };

        birthdateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateListener, birthCalendar.get(Calendar.YEAR), birthCalendar.get(Calendar.MONTH), birthCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // setupZipMask removes only its own mask watcher, so this listener survives every mask
        // rebuild and sees the same changes.
        zipCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Only every other change is handled; the handled one may start the address lookup.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Digits only. On a change that is acted on, eight or more digits in the
                // Portuguese locale start the lookup; for example, 12.345-678 becomes 12345678,
                // with length 8.
                String cleanText = s.toString().replaceAll("[^\\d]", "");

                if (handleNextZipChange) {
                    if (cleanText.length() > 7 && UserApp.isPortuguese()) {
                        lookupAddressByZip(cleanText);
                    }

                    lastZipDigits = cleanText;
                    handleNextZipChange = false;
                } else {
                    handleNextZipChange = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Registers with the host's callbackManager. On success it shows a loading dialog, which
        // requestFacebookProfile dismisses when the Graph reply arrives. Cancel and error only
        // show a toast.
        LoginManager.getInstance().registerCallback(activity.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppUtils.showLoadingDialog(activity, getString(R.string.text_getting_info_facebook), true, null);
                requestFacebookProfile(loginResult);
                loginResult.getAccessToken();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), getString(R.string.toast_facebook_login_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        return rootView;
    }

    /**
     * Loads the country codes and selects the first entry containing the locale's country name,
     * falling back to the first entry. The masks are built after the code is set because the phone
     * mask depends on it. It then fetches the location and, when the arguments carry type google
     * or facebook, prefills the form, hides the password inputs and loads the given picture.
     */
    @Override
    public void onActivityCreated(Bundle save) {
        super.onActivityCreated(save);
        responseParser = new ResponseParser(activity);
        countryCodes = responseParser.loadCountryCodes();

        for (int s = 0; s < countryCodes.size(); s++) {
            if (countryCodes.get(s).contains(countryName)) {
                // The dial code is the text before the first space of the entry.
                countryCodeText.setText(countryCodes.get(s).substring(0, countryCodes.get(s).indexOf(" ")));
                break;
            }
        }

        if (TextUtils.isEmpty(countryCodeText.getText())) {
            countryCodeText.setText(countryCodes.get(0).substring(0, countryCodes.get(0).indexOf(" ")));
        }

        setupPhoneMask();
        setupDocumentMask();
        setupZipMask();

        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.popup_info_window, null);
        PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOnClickListener(this);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        fetchLocation();

        if (getArguments() != null) {
            // No type argument means a plain manual registration.
            if (getArguments().getString("type") == null) return;

            if (Objects.requireNonNull(getArguments().getString("type")).equalsIgnoreCase("google")) {
                facebookButton.setEnabled(false);
                googleButton.setEnabled(false);
                firstNameField.setText(getArguments().getString("first_name"));
                lastNameField.setText(getArguments().getString("last_name"));
                emailField.setText(getArguments().getString("email"));
                passwordField.setVisibility(View.GONE);
                passwordLabel.setVisibility(View.GONE);
                passwordIcon.setVisibility(View.GONE);

                socialUniqueId = getArguments().getString("social_unique_id");
                loginType = "google";

                // A null, empty or literal null picture argument leaves no picture.
                if (getArguments().getString("picture") == null || getArguments().getString("picture") != null && TextUtils.isEmpty(getArguments().getString("picture")) || Objects.requireNonNull(getArguments().getString("picture")).equalsIgnoreCase("null")) {
                    pictureUrl = null;
                } else {
                    pictureUrl = getArguments().getString("picture");

                    new AQuery(activity)
                            .id(profileImageView)
                            .image(pictureUrl, buildProfileImageOptions());
                }
            } else if (Objects.requireNonNull(getArguments().getString("type")).equalsIgnoreCase("facebook")) {
                facebookButton.setEnabled(false);
                googleButton.setEnabled(false);
                firstNameField.setText(getArguments().getString("first_name"));
                lastNameField.setText(getArguments().getString("last_name"));
                emailField.setText(getArguments().getString("email"));
                passwordField.setVisibility(View.GONE);
                passwordLabel.setVisibility(View.GONE);
                passwordIcon.setVisibility(View.GONE);
                loginType = "facebook";
                socialUniqueId = getArguments().getString("social_unique_id");

                // For Facebook, the picture argument is used only when a unique id was given.
                if (TextUtils.isEmpty(socialUniqueId)) {
                    pictureUrl = null;
                } else {
                    pictureUrl = getArguments().getString("picture");

                    new AQuery(activity)
                            .id(profileImageView)
                            .image(pictureUrl, buildProfileImageOptions());
                }
            }
        }
    }

    /**
     * Volley failures, such as those from the postal-code lookup, show the error and close any
     * loading dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Disconnects the Google client when leaving the screen. Later connects come only from the
     * Google button, a resolution result or a suspension callback.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, focusing that field and
     * showing its message as a toast. A picture is required unless the login is social. Missing
     * coordinates become 0.0 even when validation fails.
     */
    @Override
    protected boolean validateInput() {
        String phoneStripped = phoneField.getText().toString().replaceAll("\\D+", "");
        String message = null;

        // A hidden password marks a social sign-up. Its remote picture must already be in the
        // image file cache to be uploaded; otherwise photoPath ends up null.
        if (passwordField.getVisibility() == View.GONE && !TextUtils.isEmpty(pictureUrl)) {
            photoPath = null;
            AQuery imageLoader = new AQuery(activity);
            File imageFile = imageLoader.getCachedFile(pictureUrl);

            if (imageFile != null) {
                photoPath = imageFile.getAbsolutePath();
            }
        }

        // A manual sign-up without a picture fails before any other check runs.
        if (photoPath != null || !loginType.equalsIgnoreCase("manual")) {
            if (TextUtils.isEmpty(firstNameField.getText().toString())) {
                message = getString(R.string.text_enter_name);
                firstNameField.requestFocus();
            } else if (TextUtils.isEmpty(lastNameField.getText().toString())) {
                message = getString(R.string.text_enter_lname);
                lastNameField.requestFocus();
            } else if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
                message = getString(R.string.text_enter_gender);
                maleRadio.requestFocus();
            } else if (TextUtils.isEmpty(emailField.getText().toString())) {
                message = getString(R.string.text_enter_email);
                emailField.requestFocus();
            } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                message = getString(R.string.text_enter_valid_email);
                emailField.requestFocus();
            } else if (UserApp.isPortuguese() && !AppUtils.isValidCpf(TextMasks.stripSeparators(documentField.getText().toString()))) {
                message = getString(R.string.text_enter_valid_document);
                documentField.requestFocus();
            } else if (passwordField.getVisibility() == View.VISIBLE && passwordField.getText().toString().length() < 6) {
                if (TextUtils.isEmpty(passwordField.getText().toString())) {
                    message = getString(R.string.text_enter_password);
                    passwordField.requestFocus();
                } else if (passwordField.getText().toString().length() < 6) {
                    message = getString(R.string.text_enter_password_valid);
                    passwordField.requestFocus();
                }
            } else if (TextUtils.isEmpty(phoneField.getText().toString())) {
                message = getString(R.string.text_enter_number);
                phoneField.requestFocus();
            } else if (phoneStripped.length() < 7) {
                message = getString(R.string.text_enter_number_limit);
                phoneField.requestFocus();
            } else if (zipCodeField.length() < 4) {
                message = getString(R.string.text_zipcode_required);
                zipCodeField.requestFocus();
            } else if (addressField.length() < 1) {
                message = getString(R.string.text_address_required);
                addressField.requestFocus();
            } else if (UserApp.isPortuguese() && neighborhoodField.length() < 1) {
                message = getString(R.string.text_neighborhood_required);
                neighborhoodField.requestFocus();
            } else if (addressNumberField.length() < 1) {
                message = getString(R.string.text_address_number_required);
                addressNumberField.requestFocus();
            } else if (UserApp.isPortuguese() && stateField.length() < 1) {
                message = getString(R.string.text_state_required);
                stateField.requestFocus();
            } else if (cityField.length() < 1) {
                message = getString(R.string.text_city_required);
                cityField.requestFocus();
            } else if (countryField.length() < 1) {
                message = getString(R.string.text_country_required);
                countryField.requestFocus();
            } else if (!termsCheckBox.isChecked()) {
                message = getString(R.string.error_empty_terms);
            }
        } else {
            message = getString(R.string.text_pro_pic);
        }

        if (latitude == null || longitude == null) {
            latitude = 0.0;
            longitude = 0.0;
        }

        if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean navigateToMain() {
        // Hands navigation to the host's goToMainActivity and reports false to the caller.
        activity.goToMainActivity();
        return false;
    }

    /**
     * Runs after a successful Google connect. It closes the loading dialog, ends the pending
     * sign-in and locks both social buttons. If a Plus person is available, it fills the email
     * from the account name and the names from the display name, switches loginType to google and
     * hides the password inputs. Without a person it only shows a toast, and the buttons stay
     * locked.
     */
    @Override
    public void onConnected(Bundle bundle) {
        AppUtils.dismissLoading();
        pendingGoogleSignIn = false;
        googleButton.setEnabled(false);
        facebookButton.setEnabled(false);

        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            Person account = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            String email = Plus.AccountApi.getAccountName(googleApiClient);
            String name = account.getDisplayName();
            String profileUrl = account.getImage().getUrl();
            socialUniqueId = account.getId();

            passwordField.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            passwordIcon.setVisibility(View.GONE);
            emailField.setText(email);
            loginType = "google";

            // Only the first two words are used, so a three-word display name loses its third
            // word.
            if (name.contains(" ")) {
                String[] names = name.split(" ");
                firstNameField.setText(names[0]);
                lastNameField.setText(names[1]);
            } else {
                firstNameField.setText(name);
            }

            // An empty or literal null image URL means no picture.
            if (TextUtils.isEmpty(profileUrl) || profileUrl.equalsIgnoreCase("null")) {
                pictureUrl = null;
            } else {
                pictureUrl = profileUrl;
                AQuery imageLoader = new AQuery(activity);
                imageLoader.id(profileImageView).image(profileUrl, buildProfileImageOptions());
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.text_not_google_plus), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is retried at once.
        googleApiClient.connect();
    }

    /**
     * Handles text replies by request code: 1 is the registration upload and 82 is the postal-code
     * lookup.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onUploadResult(String result, int requestCode) {
        switch (requestCode) {
            case 1:
                AppUtils.dismissLoading();

                // On success the profile is parsed and the typed password is saved to prefs (empty
                // for social sign-ups). The success dialog is then offered.
                if (responseParser.parseLogin(result)) {
                    responseParser.parseProfile(result);
                    activity.prefs.putPassword(passwordField.getText().toString());
                    showSuccessDialog();
                } else {
                    // Known server messages for a duplicate or invalid phone, in Portuguese or
                    // English, get localized toasts. Otherwise, error code 401 shows the server's
                    // message, code 0 shows nothing, and any other code gets the generic HTTP
                    // error.
                    if (new ResponseParser(getActivity()).parseErrorMessage(result).contains("Número de Telefone já utilizado.") || new ResponseParser(getActivity()).parseErrorMessage(result).contains("Phone number already used."))
                        if (getContext() != null) {
                            AppUtils.showToast(getContext().getResources().getString(R.string.number_already_registered), getActivity());
                        } else {
                            return;
                        }
                    else if (new ResponseParser(getActivity()).parseErrorMessage(result).contains("Número de Telefone Inválido") || new ResponseParser(getActivity()).parseErrorMessage(result).contains("Invalid Phone Number"))
                        if (getContext() != null) {
                            AppUtils.showToast(getContext().getResources().getString(R.string.number_invalid), getActivity());
                        } else {
                            return;
                        }
                    else if (new ResponseParser(getActivity()).parseErrorCode(result) == 401)
                        AppUtils.showToast(new ResponseParser(getActivity()).parseErrorMessage(result), getActivity());
                    else if (new ResponseParser(getActivity()).parseErrorCode(result) == 0)
                        return;
                    else
                        AppUtils.showHttpError(new ResponseParser(getActivity()).parseErrorCode(result), getActivity());
                }
                break;

            case 82:
                try {
                    // Fills the address fields from the lookup reply, sets a fixed country name
                    // and moves focus to the address number field. Parse failures are only logged.
                    RouteSummary routeSummary = new ResponseParser(getActivity()).parseAddress(result);
                    if (!result.equals("")) {
                        addressField.setText(routeSummary.getStartAddress());
                        neighborhoodField.setText(routeSummary.getStartTime());
                        cityField.setText(routeSummary.getEndTime());
                        stateField.setText(routeSummary.getDuration());
                        countryField.setText("Brasil");
                        addressNumberField.requestFocus();

                        if (getContext() != null)
                            AppUtils.showToast(getContext().getString(R.string.text_zip_ok), getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Launches the resolution intent of the last failure with request code 0, which
     * onActivityResult handles by reconnecting. resolvingSignIn blocks other resolutions in the
     * meantime. If sending fails, the flag is cleared and the client reconnects at once. A failure
     * without a resolution does nothing here.
     */
    private void resolveGoogleError() {
        if (connectionResult.hasResolution()) {
            try {
                resolvingSignIn = true;
                if (connectionResult.getResolution() != null) {
                    activity.startIntentSenderForFragment(connectionResult.getResolution().getIntentSender(), 0, null, 0, 0, 0, AppConstants.registerFragmentTag);
                }
            } catch (IntentSender.SendIntentException e) {
                resolvingSignIn = false;
                googleApiClient.connect();
            }
        }
    }

    /**
     * Runs only while the fragment is attached and the activity is not finishing; the Material
     * alert theme is used from Lollipop on. The single button opens SMS validation with the user
     * id and session token read from prefs.
     */
    private void showSuccessDialog() {
        if (isAdded() && getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(getContext());
            }

            alertDialogBuilder.setTitle(null);
            alertDialogBuilder.setMessage(getString(R.string.toast_register_success));
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openVerification(activity.prefs.getUserId(), activity.prefs.getSessionToken());
                }
            });

            if (!getActivity().isFinishing())
                alertDialogBuilder.show();
        }
    }

    /**
     * Ignored while a resolution is in progress. Otherwise the result is kept, and it is resolved
     * only when the user asked for Google sign-in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!resolvingSignIn) {
            this.connectionResult = connectionResult;

            if (pendingGoogleSignIn) {
                resolveGoogleError();
            }
        }
    }

    /**
     * Needs the camera permission and both storage permissions. If any is missing, it requests the
     * full set and asks the user to grant them instead of opening the picker. The pick result
     * returns as PICK_IMAGE through the host.
     */
    private void openGallery() {
        if (getContext() != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions();
                AppUtils.showToast(getResources().getString(R.string.please_permission_photo), getActivity());
            } else {
                if (getActivity() == null || getActivity().isFinishing()) return;

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForFragment(intent, PICK_IMAGE, AppConstants.registerFragmentTag);
            }
        }
    }

    /**
     * With permissions granted, creates an empty timestamp-named JPEG on external storage,
     * replacing any file of the same name, and opens the camera with it as EXTRA_OUTPUT. On SDK N
     * and above the file sits in external_files and is shared through a FileProvider Uri with read
     * permission, because plain file Uris cannot be handed to other apps there. Older levels use a
     * file Uri.
     */
    private void takePhoto() {
        if (getContext() != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions();
                AppUtils.showToast(getResources().getString(R.string.please_permission_photo), getActivity());
            } else {
                File photo;
                Calendar currentTime = Calendar.getInstance();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photo = new File(Environment.getExternalStorageDirectory() + "/external_files/", currentTime.getTimeInMillis() + ".jpg");
                } else {
                    photo = new File(Environment.getExternalStorageDirectory(), currentTime.getTimeInMillis() + ".jpg");
                }

                // The external_files folder is created before the file inside it.
                File file = new File(Environment.getExternalStorageDirectory(), "external_files");
                if (!file.exists()) file.mkdirs();

                if (!photo.exists()) {
                    try {
                        photo.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    photo.delete();

                    try {
                        photo.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(getContext(), getString(R.string.app_name_file_user), photo);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    photoUri = Uri.fromFile(photo);
                }

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                activity.startActivityForFragment(cameraIntent, TAKE_PHOTO, AppConstants.registerFragmentTag);
            }
        }
    }

    /**
     * Reads the last known location. Without the fine-location permission it requests permissions
     * and still tries, ignoring any exception. The coordinates are updated only when a location is
     * found, so otherwise earlier values or nulls stay.
     */
    private void fetchLocation() {
        location = null;

        if (getActivity() != null) {
            if (AppUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                location = LocationUtils.getLastKnownLocation(getContext(), getActivity());
            } else {
                requestPermissions();

                try {
                    location = LocationUtils.getLastKnownLocation(getContext(), getActivity());
                } catch (Exception ignored) {
                }
            }
        }

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * Sends a GET for the digits to an external postal-code service, with request code 82, so
     * onUploadResult fills the address. Without network it shows a toast instead. It replaces the
     * shared params map.
     */
    public void lookupAddressByZip(String zip) {
        if (getActivity() != null && AppUtils.isNetworkAvailable(getActivity())) {
            params = new HashMap<>();
            params.put("url", "https://api.postmon.com.br/v1/cep/" + zip);
            Volley.newRequestQueue(getActivity()).add(new FormRequest(Request.Method.GET, params, 82, this, this));
        } else {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_internet), getActivity());
        }
    }

    /**
     * If any one of the camera, both storage, both location or the accounts permissions is
     * missing, requests all six together under PERMISSION_LOCATION. Nothing happens when the
     * fragment has no host or context.
     */
    public void requestPermissions() {
        if (activity != null && getContext() != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS}, PERMISSION_LOCATION);
            }
        }
    }

    @Override
    public void onResume() {
        // Marks this fragment as current in the host before the superclass resume, then shows the
        // action bar with the short register title.
        activity.currentFragmentTag = AppConstants.registerFragmentTag;
        super.onResume();
        activity.actionBar.show();
        activity.actionBar.setTitle(getString(R.string.text_register_small));
    }

    @Override
    public void onClick(View v) {
        // Central click handler for every view this fragment registered.
        switch (v.getId()) {
            case R.id.btnClickPhoto:
                takePhoto();
                break;
            case R.id.btnPhotoFromGalary:
                openGallery();
                break;
            case R.id.btnNext:
                // Submits only after validation, which also fills photoPath for social pictures
                // and sets default coordinates.
                if (validateInput()) {
                    submitRegistration(loginType, socialUniqueId);
                }
                break;
            case R.id.btnGplus:
                // The flag lets a connection failure start a resolution. The loading dialog is
                // shown only when a new connect begins.
                pendingGoogleSignIn = true;
                if (!googleApiClient.isConnecting()) {
                    AppUtils.showLoadingDialog(activity, getString(R.string.text_getting_info), true, null);
                    googleApiClient.connect();
                }
                break;
            case R.id.btnRegisterFb:
                // Any old picture URL is dropped, and a current Facebook session is logged out so
                // that login always starts from a logged-out state.
                pictureUrl = null;

                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }

                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
                break;
            case R.id.spCCode:
                AlertDialog.Builder countryCodeBuilder = new AlertDialog.Builder(activity);
                countryCodeBuilder.setTitle(getString(R.string.dialog_title_country_codes));
                String[] codes = new String[countryCodes.size()];
                countryCodes.toArray(codes);

                countryCodeBuilder.setItems(codes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Keeps the code before the first space and rebuilds the phone mask, which
                        // clears the typed number.
                        countryCodeText.setText(codes[item].substring(0, codes[item].indexOf(" ")));
                        setupPhoneMask();
                    }
                }).show();
                break;
            case R.id.tvterms:
            case R.id.tvterms2:
                new MenuDescriptionLoader(getContext(), session.getTermsPage()).requestDescription();
                break;
            case R.id.tvreadandaccept:
            case R.id.tvreadandaccept2:
                    // Tapping the accept text toggles the visible terms checkbox.
                    termsCheckBox.performClick();
                break;
            case R.id.btnActionMenu:
                // The close action pops the back stack.
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
                break;
        }
    }
}
