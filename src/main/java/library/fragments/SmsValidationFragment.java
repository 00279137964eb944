/*
 * Runs the SMS phone-verification step of sign-up, using the token and id passed in its arguments.
 * On creation it asks the server to send a code (request id 74). The user enters up to six
 * characters and submits them with request id 75. On success it stores that the phone is verified
 * and opens ReferralCodeFragment with the same token and id; on failure it shows an error layout.
 */
package library.fragments;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import java.util.HashMap;

import library.account.UserStore;
import library.component.MyFontEdittextView;
import library.component.MyFontTextView;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.network.UploadResultListener;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.SessionManager;

public class SmsValidationFragment extends RegisterFragment implements ComponentCallbacks2, UploadResultListener {
    private MyFontEdittextView validationCodeField;
    private RequestQueue requestQueue;
    private HashMap<String, String> params;
    /**
     * Read from the arguments in onCreate and stay null if none were given. They are sent with
     * both requests and passed on to the next screen.
     */
    private String token,userId;

    private LinearLayout errorMessageLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the activity title to the referral-code text and hides the activity's title label.
        activity.setTitle(getString(R.string.text_referral_code));
        activity.titleLabel.setVisibility(View.INVISIBLE);
        View rootView = inflater.inflate(R.layout.sms_validation_fragment, container, false);
        MyFontTextView phoneNumberMessage = (MyFontTextView)rootView.findViewById(R.id.etSmsCodeMessage);
        validationCodeField=(MyFontEdittextView)rootView.findViewById(R.id.etRefCode);
        // The filters cap input at 6 characters and convert typed letters to uppercase.
        validationCodeField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6),new InputFilter.AllCaps()});
        errorMessageLayout = (LinearLayout)rootView.findViewById(R.id.llErrorMsg);

        // Shows the label followed by the stored phone value, which is empty when no stored user
        // can be read.
        phoneNumberMessage.setText(String.format("%s: %s",getString(R.string.text_msg_sms_code),getPhoneNumber()));

        rootView.findViewById(R.id.btnSubmitCode).setOnClickListener(this);
        rootView.findViewById(R.id.btnResendCode).setOnClickListener(this);



        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The queue must exist before resendCode below adds its request.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity);
        if(getArguments()!=null){
            token = getArguments().getString("token");
            userId = getArguments().getString("id");
        }

        // A code is requested every time the fragment is created, without a loading dialog.
        resendCode();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus is requested here because the field exists only after onCreateView.
        validationCodeField.requestFocus();

    }

    @Override
    public void onUploadResult(String response, int requestId) {
        // Dismisses loading for every request id, but only id 75 has a branch; resend responses
        // (74) get no other handling.
        AppUtils.dismissLoading();

        switch (requestId){
            case 75:
                if(new ResponseParser(activity).parseSuccessFlag(response)){
                    // The verified flag is saved in SessionManager before moving on to the next
                    // screen.
                    new SessionManager(activity).setPhoneVerified(true);
                   openNextFragment();
                }else {
                    // On failure the error layout is shown and the code field is focused again for
                    // another attempt.
                    errorMessageLayout.setVisibility(View.VISIBLE);
                    validationCodeField.requestFocus();

                }
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    @Override
    protected boolean validateInput() {
        // Always returns false; onClick does its own check of the code field.
        return false;
    }

    /**
     * Proceeds to the ReferralCodeFragment.
     */
    private void openNextFragment(){
        ReferralCodeFragment referralCodeFragment = new ReferralCodeFragment();
        Bundle bundle = new Bundle();
        // Forwards the same token and id so the referral step can authenticate as the same user.
        bundle.putString("token",token);
        bundle.putString("id",userId);
        referralCodeFragment.setArguments(bundle);
        activity.switchFragment(referralCodeFragment,false,AppConstants.referralFragmentTag);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnResendCode:
                resendCode();
                break;
            case R.id.btnSubmitCode:
                // Only emptiness is checked here. Codes shorter than six characters are still
                // submitted.
                if(validationCodeField.getText().length()==0)
                    AppUtils.showToast(getResources().getString(R.string.text_sms_code_incorrect),activity);
                else if(AppUtils.isNetworkAvailable(activity))
                    submitCode();
                else
                    AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message),activity);
                break;

        }
    }

    /**
     * Request resend code to specific id
     */
    private void resendCode(){
        // Builds a new map on each call, so data from an earlier request is never reused.
        params = new HashMap<>();

        ApiUrls apiUrls= new ApiUrls(activity);
        params.put("url", apiUrls.sendSmsCodeUrl);
        params.put("id",userId);
        params.put("token",token);

        requestQueue.add(new FormRequest(Request.Method.POST,params, 74,this,this));


    }
    /**
     * Requesting Web service to validate sms code
     */
    private void submitCode(){
        // Only submission shows a loading dialog, which onUploadResult or onErrorResponse
        // dismisses.
        AppUtils.showLoadingDialog(activity,getString(R.string.progress_loading),false,null);

        params = new HashMap<>();

        ApiUrls apiUrls= new ApiUrls(activity);
        params.put("url", apiUrls.validateSmsCodeUrl);
        params.put("id",userId);
        params.put("token",token);
        params.put("validation_code",validationCodeField.getText().toString());

        requestQueue.add(new FormRequest(Request.Method.POST,params, 75,this,this));


    }
    private String getPhoneNumber(){
        try {
            UserStore userStore = new UserStore(activity);
            // Returns getTotal() of the stored user as the phone text; any exception falls back to
            // "".
            return userStore.getUser().getTotal();
        }catch (Exception e){
            // falls back to an empty value when no stored user is available
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Releases request data or requests a garbage collection,
     * depending on the trim level.
     *
     * @param level
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            // Dropping params is harmless for later sends because resendCode and submitCode each
            // build a new map.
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
        // Records the SMS-validation tag before the superclass resume runs.
        activity.currentFragmentTag = AppConstants.smsValidationFragmentTag;
        super.onResume();
    }

    /**
     * Stops the request queue made in onCreate.
     */
    @Override
    public void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }
}
