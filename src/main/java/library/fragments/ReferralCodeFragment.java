/*
 * Handles the referral-code step of registration, sending either a typed code or a skip to the
 * server and then moving on to the payment card screen. onCreate reads the token and user id from
 * the arguments, makes the request queue and fetches referral information with tag 69.
 * onActivityCreated focuses the field and submits a skip at once when the session's referral flag
 * is not 1. Both buttons go through submitReferralCode with tag 24. A successful reply marks
 * referral as done in the session and opens PaymentCardFragment, and a failed one shows the error
 * layout.
 */
package library.fragments;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import java.util.HashMap;

import library.component.MyFontEdittextView;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.network.ResultListener;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.SessionManager;

/**
 * <b>Description :</b>
 * Display referral code entered screen
 */
public class ReferralCodeFragment extends RegisterFragment implements ComponentCallbacks2,
        ResultListener {

    private MyFontEdittextView referralCodeField;
    private RequestQueue requestQueue;
    private HashMap<String, String> requestParams;
    private String userId, token;
    /**
     * 1 means skip and 0 means a typed code; it is sent as is_skip and decides whether the success
     * toast appears.
     */
    private int isSkip = 0;
    private LinearLayout errorLayout;

    public ReferralCodeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setTitle(getString(R.string.text_referral_code));
        activity.headerView.setVisibility(View.INVISIBLE);

        View view = inflater.inflate(R.layout.ref_code_fragment, container, false);

        //referral code
        referralCodeField = (MyFontEdittextView) view.findViewById(R.id.etRefCode);
        referralCodeField.setHint(getString(R.string.text_enter_ref_code));

        errorLayout = (LinearLayout)view.findViewById(R.id.llErrorMsg);

        View btnSubmit = view.findViewById(R.id.btnRefSubmit);

        View btnSkip = view.findViewById(R.id.btnSkip);
        //submit click
        btnSubmit.setOnClickListener(this);
        btnSkip.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, token and userId stay null, and string concatenation puts the text
        // "null" into the referral-info URL.
        if (getArguments() != null) {
            token = getArguments().getString("token");
            userId = getArguments().getString("id");
        }
        // The queue has to exist before fetchReferralInfo adds its request.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity);
        // read referral information
        fetchReferralInfo();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int requestCode) {


        // The loading dialog is closed for every reply tag, including the referral-info fetch.
        AppUtils.dismissLoading();

        //Display error message if present in the response
        switch (requestCode) {


            case 24:
                if (new ResponseParser(activity).parseSuccessFlag(result)) {
                    new SessionManager(activity).setReferralDone(1);
                    // The success toast is left out for skips, since no code was checked.
                    if (isSkip != 1) {
                        Toast.makeText(activity, getString(R.string.text_referral_valid), Toast.LENGTH_LONG).show();
                    }
                    openNextScreen();
                } else {
                    // A rejected code shows the error layout and puts focus back on the field so
                    // the user can retry.
                    errorLayout.setVisibility(View.VISIBLE);
                    referralCodeField.requestFocus();
                }


                break;

            case 69:
                ResponseParser parser = new ResponseParser(activity);
                // For the referral-info reply only the success flag is parsed, and the screen does
                // not change.
                parser.parseSuccessFlag(result);

                break;
        }
    }

    private void openNextScreen() {
        PaymentCardFragment paymentFragment;
        paymentFragment = new PaymentCardFragment();
        // The payment screen gets the same token and id so the registration can continue with the
        // same user.
        Bundle cardBundle = new Bundle();
        cardBundle.putString("token", token);
        cardBundle.putString("id", userId);
        paymentFragment.setArguments(cardBundle);
        activity.replaceFragment(paymentFragment, false, AppConstants.addPaymentRegisterFragmentTag);
    }

    @Override
    protected boolean validateInput() {

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //request referral code editText focus and display keyboard
        referralCodeField.requestFocus();
        activity.showKeyboard(referralCodeField);
        // The flag defaults to 1 when no activity is available, so the screen waits for input; any
        // other value, for example 0, sets isSkip to 1 and sends a skip straight away.
        int showFlag = 1;
        if (getActivity() != null)
            showFlag = new SessionManager(getActivity()).getReferralFlag();
        if (showFlag != 1) {
            isSkip = 1;
            submitReferralCode();
        }

    }

    /**
     * Function to fetch referral information
     */
    private void fetchReferralInfo() {

        AppUtils.showLoadingDialog(activity, getString(R.string.progress_loading), false, null);

        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(activity).referralUrl + "id=" + userId + "&token=" + token);
        FormRequest referralRequest = new FormRequest(Request.Method.GET,
                requestParams, 69,
                this, this);
        requestQueue.add(referralRequest);

    }

    /**
     * Function to submit referral code
     */
    private void submitReferralCode() {

        AppUtils.showLoadingDialog(activity, getString(R.string.progress_loading), false, null);

        requestParams = new HashMap<>();

        requestParams.put("url", new ApiUrls(activity).applyReferralUrl);
        // The field's text is sent even for a skip, where it may be empty.
        requestParams.put("referral_code", referralCodeField.getText().toString());
        requestParams.put("id", userId);
        requestParams.put("token", token);
        requestParams.put("is_skip", String.valueOf(isSkip));

        FormRequest referralRequest = new FormRequest(Request.Method.POST,
                requestParams, 24,
                this, this);
        requestQueue.add(referralRequest);

    }

    @Override
    public boolean navigateToMain() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnRefSubmit) {
            String message;
            // A blank field or no network falls through to the toast below; a valid submit returns
            // early and skips it.
            if (referralCodeField.getText().length() == 0)
                message = getResources().getString(R.string.text_blank_ref_code);
            else {//Ref code is not left blank

                if (AppUtils.isNetworkAvailable(activity)) {
                    isSkip = 0;
                    //send ref code to server
                    submitReferralCode();
                    return;
                } else {
                    //No internet Toast
                    message = getResources().getString(R.string.dialog_no_inter_message);
                }

            }

            AppUtils.showToast(message, activity);
        } else if (i == R.id.btnSkip) {
            // The skip path sends the request without a network check; the screen only changes
            // when onUploadResult handles the tag 24 reply.
            isSkip = 1;
            submitReferralCode();
            navigateToMain();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                // On TRIM_MEMORY_UI_HIDDEN only the params map is dropped; every other level asks
                // the runtime to collect garbage.
                if (requestParams != null) {
                    requestParams.clear();
                    requestParams = null;
                }
                break;
        }

    }

    @Override
    public void onResume() {
        // The referral tag is set on the activity before the superclass resume runs.
        activity.currentFragmentTag = AppConstants.referralFragmentTag;
        super.onResume();
    }

    /**
     * Stops the request queue made in onCreate.
     */
    @Override
    public void onDestroy() {
        // Stopping the queue keeps its queued requests from being dispatched after the fragment is
        // gone.
        requestQueue.stop();
        super.onDestroy();
    }

}
