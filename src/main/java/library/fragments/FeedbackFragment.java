/*
 * Shows the finished trip's provider and fare details, collects a star rating and an optional
 * comment, and posts them to the rating endpoint. The provider record comes from the "provider"
 * parcelable argument. It is loaded in onCreate, and again in onCreateView if it is still null.
 * onCreateView fills in distance and time, and onActivityCreated fills in the photo, name and fare
 * summary, then closes the loading dialog. The submit button sends the request only when
 * validateInput sees a rating above zero. The reply arrives in onUploadResult with tag 12; on
 * success, or on error code 409, it resets the drawer's request state to 0.
 */
package library.fragments;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import java.text.DecimalFormat;
import java.util.HashMap;

import library.model.RouteRecord;
import library.network.FormRequest;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.DoneActionListener;
import library.utils.SessionManager;

/**
 * <p>Description:</p>
 * This fragment displays the detail information of the provider, and ask user their opinion about the trip experience.
 * Users could either rate the trip, or comment their feedback or both. At least user has to rate.
 */

public class FeedbackFragment extends LoginFragment implements ComponentCallbacks2 {

    //widgets
    private ImageView providerImage;
    private RatingBar ratingBar;
    private TextView distanceView, timeView, nameView;
    private EditText commentField;

    //other variables
    private RouteRecord provider;
    /**
     * Queue for the rating request; it is created in onCreate and replaced by a new queue on each
     * submitFeedback call.
     */
    private RequestQueue feedbackQueue;

    //function to submit rating and comment
    private void submitFeedback() {
        // Only runs while attached, because getString and the drawer activity's session are needed
        // to build the request.
        if (isAdded()) {
            AppUtils.showLoadingDialog(drawerActivity, getString(R.string.text_rating), false, null);

            // read feed back
            HashMap<String, String> params = new HashMap<>();
            params.put("url", new ApiUrls(drawerActivity).ratingUrl);
            params.put("token", drawerActivity.sessionManager.getToken());
            params.put("id", new SessionManager(drawerActivity).getId());
            params.put("comment", commentField.getText().toString());
            // The float rating is cast to int, so a half-star value is truncated, for example 3.5
            // is sent as "3".
            params.put("rating", String.valueOf((int) ratingBar.getRating()));
            // The request id is read from the session, where BookingsFragment.onItemClick, for
            // example, stores it before opening a booking.
            params.put("request_id", String.valueOf(drawerActivity.sessionManager.getRequestId()));

            // When the stored id is -1, the session request is cleared and the state reset before
            // the request is queued; params already hold "-1", so that value is still sent.
            if (drawerActivity.sessionManager.getRequestId() == -1) {
                drawerActivity.sessionManager.clearRequest();
                drawerActivity.setRequestState(0);
            }

            feedbackQueue = com.android.volley.toolbox.Volley.newRequestQueue(drawerActivity);

            // The request is built as a POST with tag 12; onUploadResult matches on 12 to
            // recognise this reply.
            FormRequest feedbackRequest = new FormRequest(Request.Method.POST,
                    params, 12,
                    this, this);

            feedbackQueue.add(feedbackRequest);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is shown with the feedback title, while headerView is hidden near the end
        // of this method.
        drawerActivity.setTitle(getString(R.string.text_feedback));
        drawerActivity.titleBar.setVisibility(View.VISIBLE);

        View v = inflater.inflate(R.layout.feedback, container, false);

        // This loading dialog stays up until the later setup in onActivityCreated dismisses it once the provider
        // details are shown.
        AppUtils.showLoadingDialog(drawerActivity, drawerActivity.getString(R
                .string.progress_loading_bill), false, null);

        // Closes any open message dialog so it does not cover the feedback form.
        if (getActivity() != null)
            AppUtils.dismissMessageDialog(getActivity());

        nameView = (TextView) v.findViewById(R.id.tvClientName);
        commentField = (EditText) v.findViewById(R.id.etComment);
        // Turning off horizontal scrolling and capping at four lines makes long comments wrap
        // inside the field instead of scrolling sideways.
        commentField.setHorizontallyScrolling(false);
        commentField.setMaxLines(4);
        commentField.setOnEditorActionListener(new DoneActionListener());

        ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);

        providerImage = (ImageView) v.findViewById(R.id.ivProviderImage);
        distanceView = (TextView) v.findViewById(R.id.tvDistance);
        timeView = (TextView) v.findViewById(R.id.tvTime);

        // The provider may not be loaded yet if view creation runs before the setup in onCreate,
        // so it is read from the arguments here.
        if (provider == null)
            loadProvider();

        // All three values start at 0, so a missing provider or setting shows "0.00" for distance
        // and "0" for minutes.
        double rating = 0, distance = 0, ETA = 0;

        // Settings hold strings, and the literal text "null" marks an absent value; any other
        // non-numeric text would make Double.valueOf throw NumberFormatException.
        if (provider != null && !provider.getSettings().getReferralBonus().equalsIgnoreCase("null"))
            rating = Double.valueOf(provider.getSettings().getReferralBonus());
        if (provider != null && !provider.getSettings().getDistance().equalsIgnoreCase("null"))
            distance = Double.valueOf(provider.getSettings().getDistance());

        //check this distance in km
        if (provider != null && !provider.getSettings().getTotal().equalsIgnoreCase("null") && Double.valueOf(provider.getSettings().getTotal()) <= 1)
        {
            // DecimalFormat("0.00") always prints two decimals, for example 3.456 becomes "3.46"
            // followed by the km label.
            distanceView.setText(String.format("%s %s", new DecimalFormat("0.00").format(distance), getString(R.string.text_distance_km)));
        }
        else
        {
            distanceView.setText(String.format("%s %s", new DecimalFormat("0.00").format(distance), getString(R.string.text_distance_km)));
        }

        // The time is rounded to the nearest whole minute, so "12.6" becomes 13 and the long cast
        // below prints "13" before the minutes label.
        if (provider != null && !provider.getSettings().getTime().equalsIgnoreCase("null"))
            ETA = Math.round(Double.parseDouble(provider.getSettings().getTime()));

        timeView.setText(String.format("%d %s", (long)ETA, getString(R.string.text_mins)));

        // When the comment field loses focus its text is aligned to the top; any typing realigns
        // it to the bottom through the watcher below.
        commentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    commentField.setGravity(Gravity.TOP);
                }
            }
        });

        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                commentField.setGravity(Gravity.BOTTOM);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        drawerActivity.headerView.setVisibility(View.GONE);

        //add click listener to submit button
        btnSubmit.setOnClickListener(this);

        return v;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider and queue are set up here only when the fragment is attached, since the
        // queue needs the drawer activity.
        if (isAdded()) {
            loadProvider();
            feedbackQueue = com.android.volley.toolbox.Volley.newRequestQueue(drawerActivity);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int from) {
        // Only replies tagged 12 are handled; any other tag is ignored.
        if (from == 12) {
            // The reply can arrive after the fragment has been detached, and getString and the
            // toast need it attached.
            if (isAdded()) {
                AppUtils.dismissLoading();

                if (drawerActivity.resultParser.parseSuccessFlag(result)) {
                    // On success the session's request is cleared, a completion toast is shown and
                    // the drawer state is reset to 0.
                    drawerActivity.sessionManager.clearRequest();
                    AppUtils.showToast(getString(R.string.text_feedback_completed), drawerActivity);
                    drawerActivity.setRequestState(0);
                } else {
                    // A failure with code 409 also resets the state to 0; any other failure leaves
                    // the form in place so the user can try again.
                    if (drawerActivity.resultParser.parseErrorCode(result) == 409) {
                        drawerActivity.setRequestState(0);
                    }
                }
            }
        }
    }

    //get provider information from arguments
    public void loadProvider() {
        try {
            if (getArguments() != null) {
                // Any exception while reading the argument is printed and leaves provider
                // unchanged, so it stays null if this was the first attempt.
                provider = getArguments().getParcelable("provider");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean validateInput() {
        // A rating of 0 means no star is selected, so onClick shows the empty-rating toast instead
        // of submitting.
        return ratingBar.getRating() > 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no provider the views keep their layout defaults, but the dialogs below are still
        // dismissed.
        if (provider != null) {

            // AQuery loads the picture URL with pBar as its progress view, and falls back to the
            // default_user drawable when the URL is empty.
            if (!TextUtils.isEmpty(provider.getPictureUrl())) {
                new com.androidquery.AQuery(drawerActivity).id(providerImage).progress(R.id.pBar)
                        .image(provider.getPictureUrl());
            } else {
                new com.androidquery.AQuery(drawerActivity).id(providerImage).progress(R.id.pBar)
                        .image(R.drawable.default_user);
            }

            String rating;
            String distance;
            String cost;

            // Rating, distance and cost fall back to "0" when the settings are null or the field
            // holds the text "null".
            if (provider.getSettings() != null && !provider.getSettings().getReferralBonus().equalsIgnoreCase("null"))
                rating = provider.getSettings().getReferralBonus();
            else rating = "0";

            if (provider.getSettings() != null && !provider.getSettings().getDistance().equalsIgnoreCase("null"))
                distance = provider.getSettings().getDistance();
            else distance = "0";

            if (provider.getSettings() != null && !provider.getSettings().getPromoBonus().equalsIgnoreCase("null"))
                cost = provider.getSettings().getPromoBonus();
            else cost = "0";

            nameView.setText(String.format("%s %s", provider.getFirstName(), provider.getLastName()));
            // The remaining settings strings are passed as read; distance, rating and cost use the
            // "0" fallbacks above, and the ninth argument is an empty string.
            drawerActivity.setProviderDetails(provider.getSettings().getBasePrice(), provider.getSettings().getDistanceCost(),
                    distance, provider.getSettings().getTimeCost(), provider.getSettings().getTime(),
                    provider.getSettings().getTotal(), provider.getSettings().getPricePerUnitDistance(),
                    provider.getSettings().getPricePerUnitTime(), "", rating, cost,
                    provider.getSettings().getMinPriceAdditionalCost());
        }

        if (getActivity()!= null)
            AppUtils.dismissMessageDialog(getActivity());
        // Closes the loading dialog opened in onCreateView, whether or not a provider was found.
        AppUtils.dismissLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            if (isAdded()) {
                //check if rating value is selected
                if (validateInput())
                    submitFeedback();
                else
                    AppUtils.showToast(drawerActivity.getString(R.string.error_empty_rating),
                            drawerActivity);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // On TRIM_MEMORY_UI_HIDDEN the view references are dropped; every other level, including
        // the three running levels listed, asks the runtime to collect garbage.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                if (providerImage != null)
                    providerImage = null;

                if (distanceView != null)
                    distanceView = null;

                if (timeView != null)
                    timeView = null;

                if (nameView != null)
                    nameView = null;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
