/*
 * Runs the sign-in screen, which offers three login routes: email and password, Facebook, and
 * Google+. Each route ends in a POST to the login URL, sent as a Volley FormRequest with request
 * id 2, and the answer comes back in onUploadResult. The social routes first copy profile values
 * into fields, so that if the server rejects the social id, the same values prefill
 * RegisterFragment2. For Google, a click sets signInRequested and connects. A failed connection
 * starts a resolution with request code 0, and onActivityResult reconnects after it. onConnected
 * then reads the person, possibly waiting for a GET_ACCOUNTS permission result first. A
 * forgot-password dialog posts request id 18 through the same queue.
 */
package library.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashMap;

import library.MainDrawerActivity;
import library.component.MyFontButton;
import library.component.MyFontEdittextView;
import library.component.MyTitleFontTextView;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.AppConstants;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

import org.json.JSONObject;

public class LoginFragment2 extends RegisterFragment implements ComponentCallbacks2,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    private MyFontEdittextView emailField, forgetEmailField, passwordField;
    private MyFontButton signInButton;
    private ImageButton googleSignInButton,facebookLoginButton;
    private MyTitleFontTextView btnForgetPassword, btnNotRegistered;

    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * Set by the Google button click and cleared by onConnected or by a cancelled resolution.
     * While it is false, onConnectionFailed only records the failure and launches no resolution
     * UI.
     */
    private boolean signInRequested;

    /**
     * True while a Google resolution activity is running, so further connection failures in that
     * time do not start a second one.
     */
    private boolean resolvingError;
    private RequestQueue requestQueue;

    /**
     * Latest failure recorded by onConnectionFailed. startGoogleResolution reads it and launches
     * its resolution.
     */
    private com.google.android.gms.common.ConnectionResult connectionResult;
    /**
     * Shared by all three request builders; each send replaces it with a new map, and onTrimMemory
     * may clear it.
     */
    private HashMap<String, String> params;
    /**
     * Matched in onRequestPermissionsResult. It differs from the code 79 used by
     * requestPermissions(), so that broader request is not handled there.
     */
    private static final Integer REQUEST_CODE_GET_ACCOUNTS = 100;

    private Dialog forgetPasswordDialog;

    /**
     * Profile values from the latest social attempt. openSocialSignUp forwards them to the
     * registration screen.
     */
    private String loginType, pictureUrl,firstName, lastName;
    private String socialUniqueId ;
    private String socialEmail;

    private LinearLayout llLoginSocial;
    private SessionManager preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login, viewGroup, false);
        emailField = (MyFontEdittextView) rootView.findViewById(R.id.etEmail);
        passwordField=(MyFontEdittextView)rootView.findViewById(R.id.etPassword);
        signInButton = (MyFontButton) rootView.findViewById(R.id.btnSignIn);
        googleSignInButton = (ImageButton) rootView.findViewById(R.id.btnGplus);
        facebookLoginButton = (ImageButton)rootView.findViewById(R.id.btnLoginFb);
        btnForgetPassword = (MyTitleFontTextView) rootView.findViewById(R.id.btnForgetPassword);
        btnNotRegistered = (MyTitleFontTextView) rootView.findViewById(R.id.btnNotRegistered);
        llLoginSocial=(LinearLayout)rootView.findViewById(R.id.llLoginSocial);

        btnForgetPassword.setOnClickListener(this);
        btnNotRegistered.setOnClickListener(this);
        googleSignInButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);

        // Both flags are compared with 0. A disabled registration link is removed with GONE, but
        // the social row uses INVISIBLE, which keeps its space in the layout.
        preferences= new SessionManager(activity);
        if(preferences.isRegistrationEnabled()==0)
            btnNotRegistered.setVisibility(View.GONE);

        if(preferences.isSocialLoginEnabled()==0)
            llLoginSocial.setVisibility(View.INVISIBLE);
        else
            llLoginSocial.setVisibility(View.VISIBLE);

        // Asks for the location, call and accounts permissions every time the view is created,
        // whenever any of them is missing.
        requestPermissions();
        // The callback is registered on the activity's callbackManager, so Facebook login results
        // reach this fragment through the activity.
        com.facebook.login.LoginManager.getInstance().registerCallback(activity.callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                // The cancellable loading dialog stays up while the Graph profile request runs.
                // handleFacebookLogin dismisses it on a Graph error; otherwise signInWithSocial
                // opens the signing dialog.
                AppUtils.showLoadingDialog(activity,
                        LoginFragment2.this.getString(R.string.text_getting_info_facebook), true, null);
                handleFacebookLogin(loginResult);
                loginResult.getAccessToken();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), LoginFragment2.this.getString(R.string.toast_facebook_login_failed),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(com.facebook.FacebookException  fe) {
                Toast.makeText(getActivity(), fe.getMessage(),
                        Toast.LENGTH_LONG).show();
            }

        });
        return rootView;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar, Google client, request queue and profile fields are set up only when the
        // activity is attached.
        if (activity != null) {
            if (activity.toolbar != null) {
                activity.toolbar.getMenu().clear();
            }
            Scope scopes = new Scope("https://www.googleapis.com/auth/plus.login");
            // The client is built here but not connected; the first connect happens when the
            // Google button is clicked.
            googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(com.google.android.gms.plus.Plus.API, com.google.android.gms.plus.Plus.PlusOptions.builder().build())
                    .addScope(scopes).build();
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity);

            // Starting every profile field at "" means the sign-up bundle carries empty strings
            // rather than nulls when no social attempt filled them.
            loginType = "";
            pictureUrl = "";
            firstName = "";
            lastName = "";
            socialEmail = "";
            socialUniqueId = "";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Request code 0 matches the code that startGoogleResolution passes to
        // startIntentSenderForFragment.
        if (requestCode == 0) {
            // A result other than OK means the resolution did not finish. Clearing signInRequested
            // stops the reconnect below from launching another resolution if it fails again.
            if (responseCode != Activity.RESULT_OK) {
                signInRequested = false;
                AppUtils.dismissLoading();
            }
            // The client reconnects in both cases. After a successful resolution this leads to
            // onConnected.
            resolvingError = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }
    /**
     * Login using facebook.
     * @param   loginResult Handle facebook login result to fetch profile of user.
     * */
    private void handleFacebookLogin(final com.facebook.login.LoginResult loginResult) {

        // Asks the Graph API for the current user's profile with the access token just granted.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object,
                                                    GraphResponse response) {
                        if (response.getError() == null) {
                            JSONObject json = object;

                            // Both social buttons stay disabled until onUploadResult sees a failed
                            // login.
                            googleSignInButton.setEnabled(false);
                            facebookLoginButton.setEnabled(false);
                            loginType = "facebook";
                            socialUniqueId = json.optString("id");
                            firstName = json.optString("first_name");
                            lastName = json.optString("last_name");
                           pictureUrl = "https://graph.facebook.com/" + json.optString("id") + "/picture?type=large";
                            // optString yields "" when the user did not share an email, and that
                            // empty value is then sent to the server.
                            socialEmail =json.optString("email");
                            signInWithSocial(json.optString("id"), "facebook", socialEmail);
                        } else {
                            AppUtils.dismissLoading();
                            Toast.makeText(getActivity(), LoginFragment2.this.getString(R.string.toast_facebook_login_failed),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Restricts the /me response to the listed fields; the callback reads only id, first_name,
        // last_name and email.
        parameters.putString("fields", "id,email,name,link,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Requests login with a social account.
     */
    private void signInWithSocial(String loginId, String type,String email) {

        // Without a network the method returns before building the request, showing only a toast.
        if(!AppUtils.isNetworkAvailable(activity)){
            AppUtils.showToast(getResources().getString(R.string.no_internet),activity);
            return;
        }
        // Line breaks are stripped from the id before it is sent as social_unique_id.
        String socialUniqueId = String.valueOf(loginId);
        socialUniqueId = socialUniqueId.replace("\n", "");
        socialUniqueId = socialUniqueId.replace("\r", "");
        AppUtils.showLoadingDialog(activity,
                getResources().getString(R.string.text_signing), false, null);
        this.params = new HashMap<String, String>();
        ApiUrls apiUrls = new ApiUrls(activity);
        this.params.put("url", apiUrls.loginUrl);
        this.params.put("social_unique_id", socialUniqueId);
        this.params.put("device_type", "android");
        this.params.put("email", email);
        this.params.put("device_token", this.preferences.getDeviceToken());
        this.params.put("login_by", type);
        // Uses request id 2, the same as manual login, so both are handled by one branch of
        // onUploadResult. The fragment is passed for both listener arguments.
        this.requestQueue.add(new FormRequest(Request.Method.POST, this.params, 2, this,this));

    }
    /**
     * Manually login to the application.
     */
    private void signInManually() {

        if(!AppUtils.isNetworkAvailable(activity)){
            AppUtils.showToast(getResources().getString(R.string.no_internet),activity);
            return;
        }
        AppUtils.showLoadingDialog(activity,
                getResources().getString(R.string.text_signing), false, null);
        this.params = new HashMap<String, String>();
        ApiUrls apiUrls = new ApiUrls(activity);
        this.params.put("url", apiUrls.loginUrl);
        // Field text is sent exactly as typed. validateInput has already rejected an empty or
        // malformed email and an empty password.
        this.params.put("email", this.emailField.getText().toString());
        this.params.put("password", this.passwordField.getText().toString());
        this.params.put("device_type", "android");
        this.params.put("device_token", this.preferences.getDeviceToken());
        this.params.put("login_by", "manual");
        requestQueue.add(new FormRequest(Request.Method.POST, params, 2, this,this));

    }
    @Override
    public void onUploadResult(String response, int requestId) {
        ResponseParser parser = new ResponseParser(activity);
        // The loading dialog is dismissed before branching, so every outcome clears it.
        AppUtils.dismissLoading();
        super.onUploadResult(response, requestId);
        switch (requestId) {
            case 2:
                if (parser.parseLogin(response)) {
                    parser.parseProfile(response);
                    // Stores the password field's current text. After a social login this field
                    // may be empty, so an empty value is saved.
                    preferences.savePassword(passwordField.getText().toString());

                    // If the response arrives after the fragment is detached, navigation is
                    // skipped.
                    if (isAdded()) {
                        startActivity(new Intent(activity, MainDrawerActivity.class));
                        activity.finish();
                    }
                } else {
                    // Error code 450 and error code 453 each show their own alert. The OK buttons
                    // only close the alerts.
                    if (new ResponseParser(activity).parseErrorCode(response) == 450) {
                        new android.support.v7.app.AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.inactive_account))
                                .setMessage(getResources().getString(R.string.error_450))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }else if (new ResponseParser(activity).parseErrorCode(response) == 453) {
                        new android.support.v7.app.AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.analysis_account))
                                .setMessage(getResources().getString(R.string.error_453))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }else if (new ResponseParser(getActivity()).parseErrorMessage(response).contains("O social unique id selecionado")) {

                        showSocialLoginError();
                        openSocialSignUp();

                    }

                    // Any failed login re-enables both social buttons, including after manual
                    // logins.
                    facebookLoginButton.setEnabled(true);
                    googleSignInButton.setEnabled(true);
                }
                break;
            case 18: {
                // On success the forgot-password dialog closes. On failure it stays open with a
                // toast asking for a registered email.
                if(new ResponseParser(activity).isSuccess(response)){
                    AppUtils.showToast(getResources().getString(R.string.toast_forget_password_success), activity);
                    forgetPasswordDialog.dismiss();
                }else{
                    AppUtils.showToast(getResources().getString(R.string.text_enter_registered_email), activity);
                }
            }
            break;
        }
    }
    private void showSocialLoginError(){
        if(getActivity()!=null) {
            // setCancelable(false) means the alert can be closed only with its OK button.
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());
            alert.setMessage(getResources().getString(R.string.error_social_login))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            alert.create().show();
        }

    }
    public boolean onBackPressed() {
        // Leaves navigation to the activity and always returns false.
        activity.navigateBack();
        return false;
    }

    /**
     * Called once the Google client is connected; reads the profile and signs in with it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Closes the dialog opened by the Google button click and marks the sign-in request as
        // handled.
        AppUtils.dismissLoading();
        signInRequested = false;
        googleSignInButton.setEnabled(false);
        // getCurrentPerson can return null; that case only shows a sign-in failure toast.
        com.google.android.gms.plus.model.people.Person user = com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient);
        if (user != null) {
            loginType = "google";
            socialUniqueId = user.getId();
            firstName = user.getName().getGivenName();
            lastName = user.getName().getFamilyName();
            pictureUrl = user.getImage().getUrl();
            // From Android M onward the email lookup needs GET_ACCOUNTS. Because loginType and
            // socialUniqueId are already stored, onRequestPermissionsResult can finish the sign-in
            // after a grant.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(getContext().checkSelfPermission(Manifest.permission.GET_ACCOUNTS)!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},REQUEST_CODE_GET_ACCOUNTS);
                    return;
                }
            }
            // The Google account name is sent as the email for the social login.
            socialEmail= com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient);
            signInWithSocial(user.getId(), "google", socialEmail);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.signin_failed),
                    Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==REQUEST_CODE_GET_ACCOUNTS){
            // On a grant the sign-in resumes with the stored id and type. On a denial only the
            // Google button is re-enabled, and no request is sent.
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                socialEmail= com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient);
                signInWithSocial(socialUniqueId, loginType, socialEmail);
            }else{
                googleSignInButton.setEnabled(true);
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
        // Failures are recorded only while no resolution is running. A resolution starts only if
        // the user asked to sign in, so background connection failures show no UI.
        if (!resolvingError) {
            connectionResult = result;
            if (signInRequested) {
                startGoogleResolution();
            }
        }

    }

    @Override
    protected boolean validateInput() {
        // The checks run in order, and an empty password overwrites any email message. For
        // example, an empty email with an empty password shows only the enter-password toast.
        String message = null;
        if(TextUtils.isEmpty(emailField.getText().toString())){
            message = getResources().getString(R.string.text_enter_email);
        }else if(!TextUtils.isEmpty(emailField.getText().toString())){
            if(!AppUtils.isValidEmail(emailField.getText().toString()))
                message = getResources().getString(R.string.text_enter_valid_email);
        }

        if(TextUtils.isEmpty(passwordField.getText().toString())){
            message = getResources().getString(R.string.text_enter_password);
        }
        if(message!=null){
            Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void openSignUp() {
        // Opens registration with no arguments, unlike openSocialSignUp.
        RegisterFragment2 registerFragment = new RegisterFragment2();
        activity.switchFragment(registerFragment, true, false, AppConstants.registerFragmentTag);
    }
    private void openSocialSignUp(){
        RegisterFragment2 registerFragment = new RegisterFragment2();
        Bundle bundle = new Bundle();

        // These keys carry the social profile into RegisterFragment2. Any value not yet gathered
        // is the "" set in onCreate.
        bundle.putString("type", loginType);
        bundle.putString("social_unique_id", socialUniqueId);
        bundle.putString("first_name", firstName);
        bundle.putString("last_name", lastName);
        bundle.putString("picture", pictureUrl);
        bundle.putString("email",socialEmail);

        registerFragment.setArguments(bundle);
        activity.switchFragment(registerFragment, true, false, AppConstants.registerFragmentTag);
    }

    /**
     * Starts the resolution for failures of connecting Google Play
     */
    private void startGoogleResolution() {

        PendingIntent pIntent;
        // Without a resolution nothing happens, and the failure gets no further handling here.
        if (connectionResult.hasResolution()) {
            try {

                // Setting the flag before launching makes onConnectionFailed ignore failures while
                // the resolution UI is open.
                resolvingError = true;
                pIntent = connectionResult.getResolution();
                if (pIntent != null) {
                    // Launched through the activity with request code 0 and the sign-in tag, so
                    // the result returns to onActivityResult in this fragment.
                    activity.startIntentSenderForFragment(connectionResult.getResolution().getIntentSender(), 0, null, 0, 0, 0, AppConstants.signInFragmentTag);
                }
            } catch (IntentSender.SendIntentException e) {
                // If the pending intent cannot be sent, the flag is reset and the client
                // reconnects. Another failure can then start a new resolution.
                resolvingError = false;
                googleApiClient.connect();
            }
        }
    }

    public void requestPermissions(){
        if(getContext()!=null) {
            // Asks for all four permissions at once when any one of them is missing.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ||
                    android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED ||
                    android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS)
                            != PackageManager.PERMISSION_GRANTED
                    )
                android.support.v4.app.ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                                Manifest.permission.GET_ACCOUNTS},
                        79);
        }
    }
    private void showForgetPasswordDialog() {
        if(getActivity()!=null) {
            // A new dialog is built on every open, and forgetEmailField is rebound to that
            // dialog's field.
            forgetPasswordDialog = new Dialog(getActivity());
            forgetPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (forgetPasswordDialog.getWindow() != null) {
                // The transparent window background lets the layout supply its own background.
                forgetPasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            forgetPasswordDialog.setContentView(R.layout.forget_pass_fragment);
            forgetPasswordDialog.setCancelable(true);
            forgetEmailField = (MyFontEdittextView) forgetPasswordDialog.findViewById(R.id.etForgetEmail);
            // The OK button routes to onClick, which validates the email before calling
            // sendPasswordReset.
            forgetPasswordDialog.findViewById(R.id.okbtn).setOnClickListener(this);
            forgetEmailField.requestFocus();
            activity.showKeyboard(forgetEmailField);
            forgetPasswordDialog.show();

        }

    }
    private void sendPasswordReset() {
        AppUtils.showLoadingDialog(activity,
                getString(R.string.text_forget_password_loading_msg), false, null);
        this.params = new HashMap<String, String>();
        ApiUrls apiUrls = new ApiUrls(activity);
        this.params.put("url", apiUrls.forgotPasswordUrl);
        // Sends the constant "2" as type, and the response comes back under request id 18.
        this.params.put("type", "2");
        this.params.put("email", forgetEmailField.getText().toString());
        requestQueue.add(new FormRequest(Request.Method.POST, params, 18, this,this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network errors only show a message and dismiss loading. The social buttons are not
        // re-enabled here.
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    /**
     * Remove alloted resources
     * as per status of OS
     * To avoid performance problems.
     */

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            // When the UI is hidden, the shared params map is dropped; each sender builds a new
            // map on its next call. Any other level requests a garbage collection.
            case TRIM_MEMORY_UI_HIDDEN:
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

    @Override
    public void onResume() {
        super.onResume();
        // Clears the toolbar menu and records the sign-in tag, the same tag used to route the
        // Google resolution result back here.
        activity.toolbar.getMenu().clear();
        activity.currentFragmentTag = AppConstants.signInFragmentTag;
        activity.toolbar.setTitle(getString(R.string.text_signin_small));

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Disconnects the Google client if it is connected.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting on stop means the next Google click starts a fresh connect.
        if (googleApiClient .isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Stops the request queue made in onCreate.
     */
    @Override
    public void onDestroy() {
        // Stopping the queue keeps queued requests from being dispatched after the fragment is
        // gone.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                // Manual login runs only when validateInput passes.
                if (validateInput())
                    signInManually();
                break;
            case R.id.btnGplus:
                // The flag is set before connecting, so a connection failure launches a resolution
                // instead of being ignored.
                this.signInRequested = true;
                // An already-connected client is disconnected, so the connect below runs again and
                // onConnected re-reads the profile.
                if (this.googleApiClient.isConnected())
                    this.googleApiClient.disconnect();
                if (!this.googleApiClient.isConnecting()) {
                    AppUtils.showLoadingDialog(activity, getString(R.string.text_getting_info), true, null);
                    this.googleApiClient.connect();
                }
                break;
            case R.id.btnForgetPassword:
                showForgetPasswordDialog();
                break;
            case R.id.btnNotRegistered:
                openSignUp();
                break;
            case R.id.btnLoginFb:
                // Logging out any current token first makes the login flow run again and deliver a
                // fresh LoginResult.
                if(com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    com.facebook.login.LoginManager.getInstance().logOut();
                }
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity,Arrays.asList(new String[] { "public_profile", "email" }));
                break;
            case R.id.okbtn:
                // Checks for an empty email, then for a valid email, then for a network connection
                // before sending the reset request.
                if (forgetEmailField.getText().length() == 0) {
                    AppUtils.showToast(getResources().getString(R.string.text_enter_email), activity);
                } else if (!AppUtils.isValidEmail(forgetEmailField.getText().toString())) {
                    AppUtils.showToast(getResources().getString(R.string.text_enter_valid_email), activity);
                } else
                if (AppUtils.isNetworkAvailable(activity))
                    sendPasswordReset();
                else {
                    AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), activity);
                }
                break;

        }
    }

}
