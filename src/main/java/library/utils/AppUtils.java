/*
 * Static helpers shared by the app's screens: turning HTTP status codes and Volley errors into
 * toasts, showing and closing several dialogs, checking the network and permissions, and
 * validating strings such as e-mail addresses and an eleven-digit number with two check digits.
 * Dialog state lives in static fields, so one loading dialog, one provider dialog, one message
 * dialog and one session dialog are tracked at a time, and each show call pairs with a dismiss
 * call working on the same field. Whether the loading dialog closes depends on
 * RideRequestFragment.holdLoadingDialog: dismissLoading obeys that flag and forceDismissLoading
 * ignores it. A 406 status leads from showHttpError to the session-expired dialog, whose OK button
 * posts a logout through Volley, clears the session and opens RegisterActivity.
 */
package library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;

import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.AddressActivity;
import library.RegisterActivity;
import library.callback.Callback;
import library.fragments.RideRequestFragment;
import library.model.RouteRecord;
import library.network.FormRequest;

@SuppressLint("NewApi")
public class AppUtils {
    private static float defaultAlpha = 1.0f;
    /**
     * Each static dialog field points at the latest dialog of its kind; a show call replaces the
     * reference that the matching dismiss call later closes.
     */
    private static ProgressDialog progressDialog;
    private static AlertDialog sessionDialog;
    private static Dialog loadingDialog;
    private static Dialog waitDialog;
    private static Dialog providerDialog;
    private static AlertDialog messageDialog;
    /**
     * Set true by showProviderDetail and false by dismissProviderDialog; being public, other code
     * can read it to tell whether the provider dialog was opened.
     */
    public static boolean dialogOpen;
    /**
     * Read when a cancel button is clicked, not captured when the dialog is built, so clearing
     * them in a dismiss method turns a late click into a no-op.
     */
    private static Callback cancelCallback, providerCancelCallback;
    @SuppressLint("StaticFieldLeak")
    private static ImageView loadingImage;
    private static Animation loadingAnimation;
    /**
     * On a successful place query, stores the first result in AddressActivity.selectedPlace; on
     * failure it logs the status and leaves that field unchanged.
     */
    private static ResultCallback<PlaceBuffer> placeResultCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                Log.e("Place_Object", "Place query did not complete. Error: " +
                        places.getStatus().toString());
                return;
            }

            // Assumes a successful buffer holds at least one place.
            AddressActivity.selectedPlace = places.get(0);
            places.get(0);
        }
    };

    /**
     * Maps a status code to a localized message and shows it as a short toast. A status with no
     * case gets the generic error message.
     */
    public static void showHttpError(int status, Activity context) {
        String message = "";

        // Each listed code picks its own string resource; any other value, for example 400 or 500,
        // falls to the generic Volley message.
        switch (status) {
            case 401:
                message = context.getResources().getString(R.string.error_401);
                break;
            case 402:
                message = context.getResources().getString(R.string.error_402);
                break;
            case 403:
                message = context.getResources().getString(R.string.error_403);
                break;
            case 404:
                message = context.getResources().getString(R.string.error_404);
                break;
            case 405:
                message = context.getResources().getString(R.string.error_405);
                break;
            case 407:
                message = context.getResources().getString(R.string.error_407);
                break;
            case 406:
                message = context.getResources().getString(R.string.error_406);
                // Besides choosing a message, 406 opens the session-expired dialog, which leads to
                // logout.
                showSessionExpiredDialog(context);
                break;
            case 408:
                message = context.getResources().getString(R.string.error_408);
                break;
            case 409:
                message = context.getResources().getString(R.string.error_409);
                break;
            case 410:
                message = context.getResources().getString(R.string.error_410);
                break;
            case 411:
                message = context.getResources().getString(R.string.error_411);
                break;
            case 412:
                message = context.getResources().getString(R.string.error_412);
                break;
            case 413:
                message = context.getResources().getString(R.string.error_413);
                break;
            case 414:
                message = context.getResources().getString(R.string.error_414);
                break;
            case 415:
                message = context.getResources().getString(R.string.error_415);
                break;
            case 416:
                message = context.getResources().getString(R.string.error_416);
                break;
            case 417:
                message = context.getResources().getString(R.string.error_417);
                break;
            case 418:
                message = context.getResources().getString(R.string.error_418);
                break;
            case 419:
                message = context.getResources().getString(R.string.error_419);
                break;
            case 420:
                message = context.getResources().getString(R.string.error_420);
                break;
            case 421:
                message = context.getResources().getString(R.string.error_421);
                break;
            case 422:
                message = context.getResources().getString(R.string.error_422);
                break;
            case 423:
                message = context.getResources().getString(R.string.error_423);
                break;
            case 424:
                message = context.getResources().getString(R.string.error_424);
                break;
            case 425:
                message = context.getResources().getString(R.string.error_425);
                break;
            case 426:
                message = context.getResources().getString(R.string.error_426);
                break;
            case 427:
                message = context.getResources().getString(R.string.error_427);
                break;
            case 428:
                message = context.getResources().getString(R.string.error_428);
                break;
            case 429:
                message = context.getResources().getString(R.string.error_429);
                break;
            case 430:
                message = context.getResources().getString(R.string.error_430);
                break;
            case 451:
                message = context.getResources().getString(R.string.error_451);
                break;
            case 478:
                message = context.getResources().getString(R.string.error_478);
                break;
            case 484:
                message = context.getResources().getString(R.string.error_484);
                break;
            case 501:
                message = context.getResources().getString(R.string.error_501);
                break;
            case 505:
                message = context.getResources().getString(R.string.error_505);
                break;
            case 512:
                message = context.getResources().getString(R.string.error_512);
                break;
            case 513:
                message = context.getResources().getString(R.string.error_513);
                break;
            default:
                message = context.getResources().getString(R.string.error_volley_generic);
                break;
        }

        // 401, 406 and 408 are not shown as a toast
        if (context != null && !context.isFinishing() && status != 406 && status != 401 && status != 408) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses a message by the error's Volley subclass, checked in the order NetworkError,
     * ServerError, TimeoutError, and otherwise generic. Any exception raised inside is caught and
     * only printed, so the caller never receives it.
     */
    public static void showVolleyError(VolleyError error, Activity context) {
        try {
            LogUtils.logInfo("TAG", error.getMessage());

            String message;

            if (error instanceof NetworkError) {
                message = context.getResources().getString(R.string.error_volley_server_connection);
            } else if (error instanceof ServerError) {
                message = context.getResources().getString(R.string.error_volley_server);
            } else if (error instanceof TimeoutError) {
                message = context.getResources().getString(R.string.error_volley_timeout);
            } else {
                message = context.getResources().getString(R.string.error_volley_generic);
            }

            if (!context.isFinishing()) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops the message silently when the activity is null or finishing.
     */
    public static void showToast(String message, Activity context) {
        if (context != null && !context.isFinishing()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a non-cancelable alert whose only button finishes the given activity, so dismissing
     * the alert also closes that screen.
     */
    public static void showAlert(String title, String message, final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        if (activity != null && !activity.isFinishing()) {
            alertDialogBuilder.show();
        } else {
            return;
        }
    }

    /**
     * Returns true as soon as any known network reports CONNECTED; a missing connectivity service
     * or a null network list both count as offline.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();

        if (allNetworkInfo != null) {
            for (NetworkInfo networkInfo : allNetworkInfo) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * checkCallingOrSelfPermission grants when either the calling process or this app holds the
     * permission.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whitespace-only text counts as empty, so "  " returns true, and null also returns true.
     */
    public static boolean isEmpty(String value) {
        if (value == null || value.trim().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns true on the first prefix that matches; a null value, a null array or an empty list
     * of prefixes gives false, and an empty prefix "" matches any non-null value.
     */
    public static boolean startsWithAny(String value, String... anyOf) {
        if (value == null || anyOf == null) {
            return false;
        }

        boolean found = false;

        for (String item : anyOf) {
            if (value.startsWith(item)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * While RideRequestFragment.holdLoadingDialog is true, this does nothing, so the loading dialog
     * and its cancel callback survive. Use forceDismissLoading to close it regardless of that
     * flag.
     */
    public static void dismissLoading() {
        try {
            if (!RideRequestFragment.holdLoadingDialog) {
                // Cleared first so that a cancel click arriving while the dialog closes finds no
                // callback.
                cancelCallback = null;

                // Nulling the reference after dismissal lets the next show call build a fresh
                // dialog instead of returning early.
                if (loadingDialog != null && loadingImage != null) {
                    loadingImage.clearAnimation();
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Closes only a showing dialog; a dialog that exists but is hidden keeps its reference.
     */
    public static void dismissProgress() {

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps the messageDialog reference after closing it; showMessageDialog replaces it.
     */
    public static void dismissMessageDialog(Activity activity) {
        if (!activity.isFinishing() && messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }
    }

    /**
     * Shows the shared loading dialog with an animated image, an optional title and a cancel
     * button that is visible only when callback is non-null, and hides the layout's provider
     * section. If a loading dialog is already showing, the call returns at once, so that dialog
     * keeps its title and callback and the new callback is dropped.
     */
    public static void showLoadingDialog(Activity activity, String title, boolean isCancelable, Callback callback) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        cancelCallback = callback;

        loadingDialog = new Dialog(activity, R.style.MyDialog);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }

        // The layout is expected to hold ivProgressBar, tvTitle, includeProvider and btnCancel,
        // since each is used without a null check below.
        loadingDialog.setContentView(R.layout.progress_bar_cancel);

        loadingImage = loadingDialog.findViewById(R.id.ivProgressBar);

        // A null or empty title keeps whatever text the layout declares.
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = loadingDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);
        }

        RelativeLayout includeProvider = loadingDialog.findViewById(R.id.includeProvider);
        includeProvider.setVisibility(View.GONE);

        Button btnCancel = loadingDialog.findViewById(R.id.btnCancel);

        if (cancelCallback == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelCallback != null) {
                    cancelCallback.onReady();
                }
            }
        });

        // The animation runs until a dismiss method calls clearAnimation on loadingImage.
        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale_updown);

        loadingImage.startAnimation(loadingAnimation);

        // Only the dismiss methods clear the static references and callback; if the user closes a
        // cancelable dialog with back, isShowing turns false, so the next show call builds a new
        // one.
        loadingDialog.setCancelable(isCancelable);

        // When the activity is finishing, the dialog is built and stored but never shown.
        if (!activity.isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * Same as showLoadingDialog except that includeProvider keeps the visibility the layout gives
     * it.
     */
    public static void showLoadingDialogSimple(Activity activity, String title, boolean isCancelable, Callback callback) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        cancelCallback = callback;

        loadingDialog = new Dialog(activity, R.style.MyDialog);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }

        loadingDialog.setContentView(R.layout.progress_bar_cancel);

        loadingImage = loadingDialog.findViewById(R.id.ivProgressBar);

        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = loadingDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);
        }


        Button btnCancel = loadingDialog.findViewById(R.id.btnCancel);

        if (cancelCallback == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelCallback != null) {
                    cancelCallback.onReady();
                }
            }
        });

        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale_updown);

        loadingImage.startAnimation(loadingAnimation);

        loadingDialog.setCancelable(isCancelable);

        if (!activity.isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * Closes any message dialog still showing, then shows a cancelable one whose OK button only
     * closes it, so at most one is up through this field.
     */
    public static void showMessageDialog(String message, Activity context) {

        dismissMessageDialog(context);


        AlertDialog.Builder alertDialogBuilder;
        // Lollipop and later use the Material light alert theme; older builds use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(context,
                    android.R.style.Theme_Material_Light_Dialog_Alert);

        } else {
            alertDialogBuilder = new AlertDialog.Builder(context);
        }

        alertDialogBuilder
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        messageDialog = alertDialogBuilder.create();

        if (!context.isFinishing()) {
            messageDialog.show();
        }
    }

    /**
     * Called before a new session dialog is built, so repeated 406 responses replace the dialog
     * instead of stacking copies.
     */
    private static void dismissSessionDialog(Activity activity) {
        if (!activity.isFinishing() && sessionDialog != null) {
            if (sessionDialog.isShowing()) {
                sessionDialog.dismiss();
            }
        }
    }

    /**
     * Non-cancelable error dialog; OK is the only way out and runs the logout sequence below.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static void showSessionExpiredDialog(final Activity activity) {

        dismissSessionDialog(activity);

        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(activity,
                    android.R.style.Theme_Material_Light_Dialog_Alert);

        } else {
            alertDialogBuilder = new AlertDialog.Builder(activity);
        }

        alertDialogBuilder
                .setCancelable(false)
                .setTitle(activity.getString(R.string.text_error))
                .setMessage(
                        activity.getString(R.string.text_second_login))
                .setPositiveButton(activity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs before clearSession below because requestLogout reads the
                                // user id and session token while it builds the request; calling
                                // it afterwards would read the session after it was cleared.
                                requestLogout(activity);
                                // This screen finishes at once, so the logout's loading dialog
                                // closes with it rather than outliving it.
                                forceDismissLoading();

                                new SessionManager(activity).clearSession();

                                Intent intent = new Intent(
                                        activity,
                                        RegisterActivity.class);
                                // REORDER_TO_FRONT brings an existing RegisterActivity in the task
                                // forward instead of stacking a new one, and NO_ANIMATION skips
                                // the transition.
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });

        sessionDialog = alertDialogBuilder.create();

        if (!activity.isFinishing()) {
            sessionDialog.show();
        }
    }

    /**
     * The context must be an Activity, since it is cast to one before any check. Offline, it shows
     * the no-internet toast and returns before any dialog or request is created.
     */
    public static void requestLogout(final Context activity) {
        Activity myActivity = (Activity) activity;

        if (!isNetworkAvailable((Activity) activity)) {
            String message = activity.getResources().getString(R.string.no_internet);
            showToast(message, myActivity);
            return;
        }

        // Non-cancelable and without a cancel button; if a loading dialog is already showing, this
        // call leaves it as it is.
        showLoadingDialog(myActivity, activity.getString(R.string.progress_loading), false, null);

        HashMap<String, String> params = new HashMap<>();
        ApiUrls apiUrls = new ApiUrls(activity);
        params.put("url", apiUrls.logoutUrl);
        SessionManager sessionManager = new SessionManager(activity);
        params.put("id", sessionManager.getUserId());
        params.put("token", sessionManager.getSessionToken());

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.logInfo(AppConstants.tagName, error.getMessage());
                dismissLoading();
            }
        };

        // Success and failure both close the loading dialog through dismissLoading, which still
        // defers to holdLoadingDialog; the response body is ignored.
        FormRequest formRequest = new FormRequest(Request.Method.POST, params, 40, (result, requestCode) -> dismissLoading(), errorListener);
        // A new request queue is created for this single request.
        com.android.volley.toolbox.Volley.newRequestQueue(activity).add(formRequest);
    }

    public static void showToastLong(String message, Activity context) {
        if (context != null && !context.isFinishing()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty input returns false before the pattern is compiled; the pattern is compiled
     * again on each call.
     */
    public static boolean isValidEmail(String target) {
        if (target == null || target.length() == 0) {
            return false;
        }

        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();


    }

    /**
     * Unlike dismissLoading, this closes the dialog even while RideRequestFragment.holdLoadingDialog
     * is set.
     */
    public static void forceDismissLoading() {
        try {
            cancelCallback = null;

            if (loadingDialog != null && loadingImage != null) {
                loadingImage.clearAnimation();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The flag and callback are reset even when no dialog is showing; a dialog that exists but is
     * hidden keeps its reference.
     */
    public static void dismissProviderDialog() {
        dialogOpen = false;
        providerCancelCallback = null;

        try {
            if (providerDialog != null && providerDialog.isShowing()) {
                providerDialog.dismiss();
                providerDialog = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable dialog with the driver's picture and "first last" name, wires its
     * cancel button to callback, shows it unless the activity is finishing, and then reveals the
     * contacting progress bar.
     */
    public static void showProviderDetail(Activity activity, Callback callback, RouteRecord driverData) {
        providerCancelCallback = callback;
        // Pictures are cached in both file and memory; default_user is shown when the picture
        // cannot be loaded.
        com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
        options.fileCache = true;
        options.memCache = true;
        options.fallback = R.drawable.default_user;

        providerDialog = new Dialog(activity);
        providerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (providerDialog.getWindow() != null) {
            providerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }

        providerDialog.setContentView(R.layout.dialog_provider_detail);
        // Because it is not cancelable, only dismissProviderDialog closes it, for example from the
        // callback of its cancel button.
        providerDialog.setCancelable(false);
        dialogOpen = true;
        if (providerDialog != null && providerDialog.isShowing()) {
            ImageView providerPhotoImageView = providerDialog.findViewById(R.id.ivProviderPhotoDialog);

            TextView providerNameTextView = providerDialog.findViewById(R.id.tvProviderNameDialog);
            com.androidquery.AQuery imageLoader = (com.androidquery.AQuery) new com.androidquery.AQuery(activity).id(providerPhotoImageView).progress(R.id.pBar);
            imageLoader.image(driverData.getPictureUrl(), options);
            providerNameTextView.setText(String.format("%s %s", driverData.getFirstName(), driverData.getLastName()));
            return;
        }

        ImageView providerPhotoImageView = providerDialog.findViewById(R.id.ivProviderPhotoDialog);
        TextView providerNameTextView = providerDialog.findViewById(R.id.tvProviderNameDialog);

        com.androidquery.AQuery imageLoader = (com.androidquery.AQuery) new com.androidquery.AQuery(activity).id(providerPhotoImageView).progress(R.id.pBar);
        imageLoader.image(driverData.getPictureUrl(), options);
        providerNameTextView.setText(String.format("%s %s", driverData.getFirstName(), driverData.getLastName()));

        ProgressBar pdContactingProvider = providerDialog.findViewById(R.id.pdContactingProvider);

        Button btnProviderDetailCancel = providerDialog.findViewById(R.id.tvProviderDetailCancel);
        // Like the loading dialog, this reads the static callback at click time, so once
        // dismissProviderDialog runs, a late click does nothing.
        btnProviderDetailCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (providerCancelCallback != null) {
                    providerCancelCallback.onReady();
                }
            }
        });

        if (!activity.isFinishing()) {
            providerDialog.show();
        }

        // Set after show, so the progress bar is turned on even when the activity was finishing
        // and the dialog stayed hidden.
        pdContactingProvider.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces every comma, so "12,50" becomes "12.50" and "1,234,56" becomes "1.234.56".
     */
    public static String normalizeDecimal(String value) {
        return value.replace(',', '.');
    }

    /**
     * Accepts exactly eleven characters whose last two match two mod-11 check digits computed from
     * the first nine and ten. Strings of one repeated digit are rejected up front because they
     * pass the arithmetic: for "11111111111" the first sum is 54, 54 % 11 = 10, r = 1, giving '1',
     * and the second works out the same way.
     */
    public static boolean isValidCpf(String cpf) {

        // The null test comes first, so the later equals and length calls never run on null.
        if ((cpf == null) || (cpf.equals("00000000000"))
                || (cpf.equals("11111111111"))
                || (cpf.equals("22222222222"))
                || (cpf.equals("33333333333"))
                || (cpf.equals("44444444444"))
                || (cpf.equals("55555555555"))
                || (cpf.equals("66666666666"))
                || (cpf.equals("77777777777"))
                || (cpf.equals("88888888888"))
                || (cpf.equals("99999999999"))
                || (cpf.length() != 11))
            return (false);

        char dig10, dig11;
        int sm, i, r, num, peso;

        try {
            // Calculo do 1o. Digito Verificador
            sm = 0;
            peso = 10;
            for (i = 0; i < 9; i++) {
                // converte o i-esimo caractere do CPF em um numero:
                // por exemplo, transforma o caractere '0' no inteiro 0
                // (48 eh a posicao de '0' na tabela ASCII)
                num = (int) (cpf.charAt(i) - 48);
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            // For "12345678909", the weighted sum of the first nine digits is 1*10 + 2*9 + ... +
            // 9*2 = 210, 210 % 11 = 1 and r = 10, so the digit is '0', matching position 9; any r
            // of 10 or 11 maps to '0'.
            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig10 = '0';
            else
                dig10 = (char) (r + 48); // converte no respectivo caractere numerico

            // Calculo do 2o. Digito Verificador
            sm = 0;
            peso = 11;
            for (i = 0; i < 10; i++) {
                num = (int) (cpf.charAt(i) - 48);
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            // Continuing the example, the weights 11 down to 2 over the first ten digits give 255,
            // 255 % 11 = 2 and r = 9, so the digit is '9', matching position 10.
            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig11 = '0';
            else
                dig11 = (char) (r + 48);

            // Verifica se os digitos calculados conferem com os digitos informados.
            if ((dig10 == cpf.charAt(9)) && (dig11 == cpf.charAt(10)))
                return (true);
            else
                return (false);
        } catch (InputMismatchException erro) {
            return (false);
        }
    }

    /**
     * Unlike dismissProgress, this skips the isShowing check and keeps the reference after
     * dismissing.
     */
    public static void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }
}
