/*
 * Drives the screen where a user picks a service category, sees a price estimate and sends a
 * service request, either at once or scheduled. Every server call goes through one Volley queue
 * with this fragment as listener, and onUploadResult dispatches each reply by its integer code:
 * directions (29) feed the price estimate (73), and there are replies for creation (8, 41), status
 * polls (9), cancellation (13), promo validation (70) and nearby providers (26). Choosing a
 * category or a destination runs updateEstimate, which fetches directions and then the estimate.
 * After an immediate request, timers poll the request status while ProviderStatusReceiver reacts
 * to local status broadcasts, and both update shared flags in RideRequestFragment and the session.
 * The category list, the selected category and the vehicle details are static, so every instance
 * of the fragment shares them.
 */
package library.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import library.MainDrawerActivity;
import library.SetAddressActivity;
import library.callback.Callback;
import library.component.MyFontButton;
import library.component.MyFontEdittextView;
import library.component.MyTitleFontTextView;
import library.model.Itinerary;
import library.model.Journey;
import library.model.RouteRecord;
import library.model.SensorRecord;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.SessionManager;

import org.json.JSONObject;

/**
 * Implements ComponentCallbacks2 for onTrimMemory, Callback for server replies and for onReady,
 * and the spinner listener for category choice. Its own click listener serves the promo,
 * destination, add-code, menu and send buttons.
 */
public class RequestOptionsFragment extends LoginFragment implements ComponentCallbacks2, View.OnClickListener,
        Callback, AdapterView.OnItemSelectedListener {

    private com.google.android.gms.maps.GoogleMap map;
    /**
     * Last request status parsed from a code 9 reply. It is written on the main thread and read on
     * timer threads: the 15 s task promotes 0 to 1, and RequestStatusTask treats statuses 1 to 7
     * as the ones that turn the polling flag off.
     */
    private int requestStatus;
    /**
     * Replaced as a whole on a background thread each time a provider-list reply reports success.
     */
    private ArrayList<RouteRecord> nearbyProviders = new ArrayList<>();
    /**
     * Set to true after status 1 or an unhandled error reply, and to false after any other status
     * reply that reaches the end of case 9 or of the receiver, such as a 408 reply.
     */
    private boolean requestActive;
    Dialog promoDialog;
    /**
     * Static, so it outlives one instance; the reload on error 425 builds a new fragment that sees
     * the same list. onItemSelected matches spinner labels against it, and onCreateView takes its
     * first entry as the initial selection.
     */
    private static List<SensorRecord> categories = new ArrayList<>();
    /**
     * Null means no category is chosen; updateEstimate shows the choose-category hint and
     * validateCategory blocks sending in that case. Every sender that reads getId() is only
     * reached when it is set.
     */
    private static SensorRecord selectedCategory;
    /**
     * Set in onCreateView either from the closer-provider argument (pickup mode 1) or from the
     * current location. When the destination is hidden and pickup mode is not 1, it stays null and
     * updateEstimate only resets the price text.
     */
    private LatLng pickupLocation;
    private LatLng destinationLocation;
    private LatLng closerProviderLocation;
    /**
     * Read from the "isScheduling" argument: 0 sends an immediate request and starts the status
     * timers, any other value sends a scheduled request.
     */
    private int scheduleMode;
    /**
     * Created in onCreate, before onCreateView builds the views; every request of this screen,
     * including those sent from timer threads, is added to this queue.
     */
    private RequestQueue requestQueue2;
    /**
     * Last route parsed from a code 29 reply. Keeping it lets a category change
     * (updateEstimate(true)) re-price the trip without fetching directions again.
     */
    private Journey routeResult;


    /**
     * Refreshed by updatePaymentDisplay from the session: 0 means card, 2 voucher, any other value
     * cash. onClick refreshes it first, so the card check on send sees the current mode.
     */
    private int paymentMode;
    /**
     * Together with promoStatus, set to 1 only by a successful promo validation (code 70); the
     * send button saves the code into promoCode only when both are 1, then resets them.
     */
    private int promoState;
    /**
     * Reused by every outgoing request of the main thread; each sender assigns a fresh map before
     * filling it, so an earlier request is not altered by a later one. The senders that run on the
     * timer threads fill a map of their own.
     */
    private HashMap<String, String> requestParams;
    /**
     * Value posted as "promo_code" by both creation requests. It starts empty and changes only
     * through savePromoCode or the Enter key in the promo dialog.
     */
    private String promoCode = "";
    private TextView paymentFormView;
    private SessionManager userPrefs;
    /**
     * Read from the "vType" argument. onCreateView dereferences it without a null check for the
     * title and destination visibility, so the argument has to be present.
     */
    private Itinerary vehicleType;
    private Button promoButton;
    private EditText promoCodeInput;
    private Spinner categorySpinner;
    private MyTitleFontTextView vehicleTypeTitleView;
    /**
     * Bound to the same view id as vehicleTypeTitleView.
     */
    private TextView vehicleTypeLabel;
    private View rootView;
    private TextView destinationAddressView;
    private Button destinationButton;
    private MyTitleFontTextView estimatedPriceView;
    private MyTitleFontTextView estimatedPriceInfoView;
    /**
     * Repeats RequestStatusTask every 5 s after the 15 s wait; cancelTimers stops it and resets it
     * to null.
     */
    private Timer statusTimer;
    /**
     * One-shot 15 s timer armed by an immediate send; cancelTimers stops it before each new send.
     */
    private Timer requestTimer;
    /**
     * Last code the server accepted. It prefills the promo field when the dialog is reopened and
     * is cleared after a successful creation or when the field is submitted empty.
     */
    private String appliedPromoCode;

    ImageView paymentIcon;
    private MyFontButton sendRequestButton;
    /**
     * -1 until a validation or reset; set to 1 on an accepted code and to 0 after a successful
     * creation or an empty submission.
     */
    private int promoStatus = -1;
    /**
     * Static vehicle details copied from the inputs when Send is pressed and posted by both
     * creation requests.
     */
    private static String vehicleBrand = "";
    private static String vehiclePlate = "";
    private static String vehicleObservations = "";
    private MyFontEdittextView vehicleBrandInput;
    private MyFontEdittextView vehiclePlateInput;
    private MyFontEdittextView vehicleObservationsInput;
    private LinearLayout vehicleModelLayout;
    private LinearLayout vehiclePlateLayout;
    private LinearLayout observationLayout;
    /**
     * Registered in onCreate and unregistered in onDestroyView, so broadcasts arriving after the
     * view is gone are not delivered here.
     */
    private ProviderStatusReceiver providerStatusReceiver;
    /**
     * Timer of the nearby-provider poll; at most one is kept, because startNearbyProviderPolling
     * cancels the previous one before creating another.
     */
    private Timer pollTimer;
    /**
     * Used as the period of the nearby-provider poll in startNearbyProviderPolling; the first run fires at
     * once.
     */
    private final int pollIntervalMs = 5000;

    /**
     * Asks the server for a price from a distance and a duration; both values come from
     * routeResult, divided as shown in updateEstimate. The reply arrives as code 73 and is shown
     * by showEstimate.
     */
    private void requestEstimate(double dis, int time) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), getActivity());
            return;
        }
        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(getContext()).requestEstimatePriceUrl);
        requestParams.put("distance", String.valueOf(dis));
        requestParams.put("time", String.valueOf(time));
        // vehicleType and selectedCategory are dereferenced here, so callers reach this only with
        // a category chosen, as updateEstimate and the code 29 reply after it ensure.
        requestParams.put("type", String.valueOf(vehicleType.getId()));
        requestParams.put("category", String.valueOf(selectedCategory.getId()));
        requestParams.put("id", String.valueOf(userPrefs.getUserId()));
        requestParams.put("token", String.valueOf(userPrefs.getToken()));
        requestQueue2.add(new FormRequest(Request.Method.POST, requestParams, 73, this, this));
    }

    /**
     * Runs on the poll timer thread from LocationPollTask. It fills a local map rather than the
     * shared field, and any exception is printed so a failure does not end the timer task.
     */
    private void fetchNearbyProviders(LatLng currentLocation) {
        try {
            if (!AppUtils.isNetworkAvailable(drawerActivity))
                return;

            // With no known location, a toast is shown and nothing is sent, so this poll run
            // produces no reply.
            if (currentLocation == null) {
                Toast.makeText(drawerActivity, getString(R.string.text_location_not_found), Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("url", new ApiUrls(drawerActivity).providerListUrl);
            requestParams.put("id", String.valueOf(drawerActivity.userSession.getUserId()));
            requestParams.put("token", String.valueOf(drawerActivity.userSession.getToken()));
            requestParams.put("usr_lat", String.valueOf(currentLocation.latitude));
            requestParams.put("user_long", String.valueOf(currentLocation.longitude));
            // The reply arrives as code 26, whose handler restarts the poll.
            requestQueue2.add(new FormRequest(Request.Method.POST, requestParams, 26, this, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks a public directions service for the route between two points, given as
     * latitude,longitude pairs. The loading dialog shown here is not dismissed by the code 29
     * handler; it stays until the estimate reply (73) or an error reply dismisses it.
     */
    private void fetchDirections(LatLng source, LatLng destination) {
        if (source == null || destination == null)
            return;

        AppUtils.showLoadingDialog(getActivity(), getString(R.string.progress_loading), false, null);
        requestParams = new HashMap<>();
        requestParams.put("url", "http://maps.googleapis.com/maps/api/directions/json?origin=" + source.latitude +
                "," + source.longitude + "&destination=" + destination.latitude + "," + destination.longitude + "&sensor=false");
        // Only "url" is placed in the map for this GET; the reply arrives as code 29.
        requestQueue2.add(new FormRequest(Request.Method.GET, requestParams, 29, this, this));
    }

    /**
     * Replaces the shared list that onItemSelected searches by label. It should match the labels
     * built from vehicleType.getCategories().
     */
    public static void setCategories(List<SensorRecord> categories) {
        RequestOptionsFragment.categories = categories;
    }

    /**
     * Chooses what the price area shows. Example: with a category chosen, pickup at (-23.5, -46.6)
     * and no destination, the price is set to zero, hidden, and the hint asks for a destination.
     * With both points set, the estimate is requested: directly from routeResult when refeshPrice
     * is true and a route is known, otherwise through a new directions fetch.
     */
    private void updateEstimate(boolean refeshPrice) {
        if (selectedCategory == null) {
            estimatedPriceView.setVisibility(View.GONE);
            estimatedPriceInfoView.setText(R.string.text_hint_estimate_choose_category);
        } else if (pickupLocation != null && pickupLocation.latitude != 0 && pickupLocation.longitude != 0) {
            if (destinationLocation == null || destinationLocation.latitude == 0 || destinationLocation.longitude == 0) {
                estimatedPriceView.setText(getString(R.string.payment_unit) + "0,00");
                estimatedPriceView.setVisibility(View.GONE);
                estimatedPriceInfoView.setText(R.string.text_hint_estimate_choose_destination);
            } else {
                // refeshPrice is true when the category changes and false after a new destination,
                // so a changed destination always fetches a fresh route. Distance is divided by
                // 1000.0 and duration by 60 using integer division: a length of 12500 and a
                // duration of 930 are sent as 12.5 and 15.
                if (refeshPrice && routeResult != null) {
                    requestEstimate(routeResult.getLength() / 1000.0, routeResult.getDuration() / 60);
                } else {
                    destinationAddressView.setText(userPrefs.getDestAddress());
                    fetchDirections(pickupLocation, destinationLocation);
                }
            }
        } else {
            // With no usable pickup point, only the price text is reset; its visibility and the
            // hint keep their earlier state.
            estimatedPriceView.setText(getString(R.string.payment_unit) + "0,00");
        }
    }

    public static RequestOptionsFragment newInstance() {
        RequestOptionsFragment fragment = new RequestOptionsFragment();
        return fragment;
    }

    public static List<SensorRecord> getCategories() {
        return categories;
    }

    /**
     * Binds the views, reads the launch arguments, decides the pickup and destination points and
     * fills the category spinner. drawerActivity, vehicleType and the session must be available,
     * because they are used without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.request_options, container, false);
        List<String> categoryLabels = new ArrayList<>();
        // Clears the shared trip-ended flag each time this screen is built.
        RideRequestFragment.tripEnded = false;

        categorySpinner = (Spinner) rootView.findViewById(R.id.spinnerVehicleType);
        vehicleBrandInput = (MyFontEdittextView) rootView.findViewById(R.id.etVehicleBrand);
        vehiclePlateInput = (MyFontEdittextView) rootView.findViewById(R.id.etVehiclePlate);
        vehicleObservationsInput = (MyFontEdittextView) rootView.findViewById(R.id.etVehicleObservations);
        vehicleModelLayout = (LinearLayout) rootView.findViewById(R.id.vehicleModelLayout);
        vehiclePlateLayout = (LinearLayout) rootView.findViewById(R.id.vehiclePlateLayout);
        observationLayout = (LinearLayout) rootView.findViewById(R.id.observationLayout);

        userPrefs = new SessionManager(drawerActivity);
        paymentIcon = (ImageView) rootView.findViewById(R.id.imageCard);
        paymentFormView = (TextView) rootView.findViewById(R.id.paymentForm);
        vehicleTypeLabel = (TextView) rootView.findViewById(R.id.tv_type);
        promoButton = (Button) rootView.findViewById(R.id.CodePromotional);
        promoButton.setOnClickListener(this);
        // No promo code is applied when the screen opens.
        promoState = 0;

        vehicleTypeTitleView = (MyTitleFontTextView) rootView.findViewById(R.id.tv_type);
        destinationButton = (Button) rootView.findViewById(R.id.btnServiceDestination);
        destinationButton.setOnClickListener(this);
        destinationAddressView = (TextView) rootView.findViewById(R.id.tvDestinationAddress);
        estimatedPriceInfoView = (MyTitleFontTextView) rootView.findViewById(R.id.tvEstimatedPriceInfo);
        estimatedPriceView = (MyTitleFontTextView) rootView.findViewById(R.id.ftEstimatedPrice);
        estimatedPriceView.setText(getString(R.string.payment_unit) + "0,00");
        sendRequestButton = (MyFontButton) rootView.findViewById(R.id.btnSendRequest);
        sendRequestButton.setOnClickListener(this);

        // The vehicle detail rows start hidden; their inputs are still read when Send is pressed.
        vehicleModelLayout.setVisibility(View.GONE);
        vehiclePlateLayout.setVisibility(View.GONE);
        observationLayout.setVisibility(View.GONE);

        // Routes the activity's menu button to this fragment; the menu and send branches of
        // onClick hand it back to the activity.
        drawerActivity.menuButton.setOnClickListener(this);
        drawerActivity.refreshMenu();
        // Cleared before the arguments are read, so a destination comes only from the
        // "destination" argument or the later branches.
        destinationLocation = null;
        Bundle args = getArguments();
        if (args != null) {
            vehicleType = args.getParcelable("vType");
            closerProviderLocation = args.getParcelable("closerProviderLatLng");
            destinationLocation = args.getParcelable("destination");
            scheduleMode = args.getInt("isScheduling");
        }
        // Position 0 holds the placeholder label; category labels follow in the order of
        // vehicleType.getCategories().
        categoryLabels.add(getString(R.string.ro_select_a_category));
        if (vehicleType != null) {
            if (!vehicleType.getCategories().isEmpty()) {
                for (int i = 0; i < vehicleType.getCategories().size(); i++) {
                    SensorRecord category = vehicleType.getCategories().get(i);
                    categoryLabels.add(category.getLabel());
                }
            }
        }

        // Compares the type title with a fixed string, ignoring case, to choose between the two
        // heading texts.
        if (vehicleType.getTitle().equalsIgnoreCase("Chaveiro")) {
            vehicleTypeTitleView.setText(getString(R.string.ro_key_type));
        } else {
            vehicleTypeTitleView.setText(getString(R.string.ro_vehicle_category));
        }

        // With the destination shown, only the pickup point is chosen: the closer provider's
        // location for pickup mode 1, otherwise the current location. A stored destination address
        // is shown only when it is not empty.
        if (vehicleType.getDestinationVisible() == 1) {
            if (!userPrefs.getDestAddress().equalsIgnoreCase("")) {
                destinationAddressView.setText(userPrefs.getDestAddress());
            }
            if (userPrefs.getPickupMode() == 1) {
                pickupLocation = closerProviderLocation;
            } else {
                pickupLocation = userPrefs.getCurrentLocation();
            }
        } else {
            // With the destination hidden and pickup mode 1, the route runs from the closer
            // provider to the user's current location, which becomes the destination for the
            // estimate.
            if (userPrefs.getPickupMode() == 1) {
                pickupLocation = closerProviderLocation;
                destinationLocation = userPrefs.getCurrentLocation();
            }
        }

        if (vehicleType.getDestinationVisible() == 0) {
            destinationButton.setVisibility(View.GONE);
            destinationAddressView.setVisibility(View.GONE);
        }

        ArrayAdapter<String> adaptSpinner = new ArrayAdapter<>(drawerActivity, R.layout.spinner_item, categoryLabels);
        adaptSpinner.setDropDownViewResource(android.R.layout.select_dialog_item);
        categorySpinner.setAdapter(adaptSpinner);
        categorySpinner.setOnItemSelectedListener(this);
        // Initial value only; when the spinner reports position 0, onItemSelected searches for the
        // placeholder label, which matches no category unless one carries that exact label, and
        // selectedCategory becomes null.
        selectedCategory = !categories.isEmpty() ? categories.get(0) : null;
        return rootView;
    }

    /**
     * Takes the destination picked in SetAddressActivity; without coordinates the address text is geocoded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 301 is the code passed when the destination button starts SetAddressActivity. Missing
        // extras fall back to 0.0 and an empty address.
        if (requestCode == 301 && data != null) {
            double latitude = data.hasExtra("latitude") ? data.getDoubleExtra("latitude", 0.0d) : 0.0d;
            double longitude = data.hasExtra("longitude") ? data.getDoubleExtra("longitude", 0.0d) : 0.0d;
            String addressText = data.hasExtra("address") ? data.getStringExtra("address") : "";

            // A coordinate of exactly 0.0 on either axis counts as missing. Example: latitude
            // -23.5 with longitude 0.0 and address text present leads to geocoding; both missing
            // and no address leaves destinationLocation unchanged.
            if (latitude != 0.0d && longitude != 0.0d) {
                // Coords are provided directly
                destinationLocation = new LatLng(latitude, longitude);
            } else if (!TextUtils.isEmpty(addressText)) {
                // No coords — geocode the address text to get its coords
                destinationLocation = geocodeAddress(addressText);
            }

            // The stored address is what sendRequest posts as "dest_address".
            if (!TextUtils.isEmpty(addressText)) {
                userPrefs.setDestAddress(addressText);
                destinationAddressView.setText(addressText);
            }

            // false forces a fresh directions fetch for the new destination instead of reusing
            // routeResult.
            updateEstimate(false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for local "provider_status" broadcasts. onDestroyView unregisters this receiver, and this
        // queue carries every request this screen makes.
        IntentFilter intentFilter = new IntentFilter("provider_status");
        providerStatusReceiver = new ProviderStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(providerStatusReceiver, intentFilter);

        requestQueue2 = Volley.newRequestQueue(drawerActivity);

    }

    /**
     * Handles failure of any request on the queue: the error is shown and the loading dialog
     * dismissed, whatever code the request carried.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    /**
     * Dispatches a successful reply by the code given when its request was queued; the parent
     * handles the reply first. Codes without a case do nothing here.
     */
    @Override
    public void onUploadResult(String response, int requestCode) {
        super.onUploadResult(response, requestCode);

        switch (requestCode) {
            // request for driver in this category
            case 8:
                // Creation reply: clears the hold set by sendRequest and dismisses both the normal
                // and forced loading dialogs before the result is read.
                RideRequestFragment.holdLoadingDialog = false;
                RideRequestFragment.requestInProgress = true;
                AppUtils.dismissLoading();
                AppUtils.forceDismissLoading();
                // On success the applied promo is forgotten, the request id and last location are
                // stored in the session, the provider dialog is opened with this fragment as
                // callback (so its onReady cancels), and the nearby-provider poll stops.
                if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                    appliedPromoCode = null;
                    promoStatus = 0;
                    promoState = 0;
                    drawerActivity.requestStatusStore.parseRequestStatus(response);
                    drawerActivity.userSession.setLastLocation(userPrefs.getCurrentLocation());
                    drawerActivity.userSession.setRequestId(drawerActivity.requestStatusStore.parseRequestIdResponse(response));
                    RouteRecord provider = drawerActivity.requestStatusStore.parseProviderWithBill(response);
                    AppUtils.showProviderDetail(drawerActivity, this, provider);
                    stopNearbyProviderPolling();
                } else if (drawerActivity.requestStatusStore.parseErrorCode(response) != 0) {
                    // no provider available: reload this screen
                    if (drawerActivity.requestStatusStore.parseErrorCode(response) == 425) {
                        AppUtils.showHttpError(drawerActivity.requestStatusStore.parseErrorCode(response), drawerActivity);

                        setCategories(getCategories());

                        // The new instance reuses this fragment's arguments and the static
                        // category list, so it opens with the same type, destination and
                        // scheduling mode.
                        RequestOptionsFragment someFragment = RequestOptionsFragment.newInstance();
                        someFragment.setArguments(getArguments());
                        drawerActivity.replaceFragment(someFragment, true, AppConstants.requestOptionsFragmentTag);
                    } else {
                        AppUtils.showHttpError(drawerActivity.requestStatusStore.parseErrorCode(response), drawerActivity);
                    }
                }
                break;

            // request processed
            case 9:
                // Status reply. The status is parsed into RideRequestFragment's shared field, into
                // requestStatus for the timers, and into the local switch value.
                if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                    RideRequestFragment.lastRequestStatus = drawerActivity.requestStatusStore.parseRequestStatus(response);
                    AppUtils.dismissLoading();
                    requestStatus = drawerActivity.requestStatusStore.parseRequestStatus(response);

                    int rideStatus = drawerActivity.requestStatusStore.parseRequestStatus(response);
                    // request not active
                    if (rideStatus == -1) {
                        // The toast only shows while isAdded() is true, so nothing is shown when the
                        // fragment is not in a state to display it.
                        if (!userPrefs.hasActiveRequest() && RideRequestFragment.requestInProgress) {
                            RideRequestFragment.requestInProgress = false;
                            AppUtils.forceDismissLoading();
                            if (isAdded()) {
                                Toast.makeText(drawerActivity, getString(R.string.error_415), Toast.LENGTH_SHORT).show();
                            }
                        }
                        AppUtils.dismissProviderDialog();
                        RideRequestFragment.tripEnded = false;
                        return;
                    }
                    // Each handled status returns early, so requestActive = false below is reached
                    // only by statuses without a case.
                    switch (rideStatus) {
                        // driver accept request
                        case 1:
                            // The nearby-provider poll stops only when a request id is stored,
                            // that is, -1 means none.
                            if (drawerActivity.userSession.getRequestId() != -1)
                                stopNearbyProviderPolling();
                            RideRequestFragment.requestInProgress = true;
                            requestActive = true;
                            if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                                rideStatus = drawerActivity.requestStatusStore.parseRequestStatus(response);
                                RouteRecord provider = drawerActivity.requestStatusStore.parseProviderWithBill(response);
                                // The dialogOpen check keeps repeated status 1 replies from
                                // opening the provider dialog again while it is showing.
                                if (!AppUtils.dialogOpen) {
                                    AppUtils.dismissProviderDialog();
                                    AppUtils.showProviderDetail(drawerActivity, this, provider);
                                }
                            }
                            return;
                        // driver arrived
                        case 2:
                            // The details open and the status timers stop only on the first status
                            // 2 reply; driverAssigned blocks the branch afterwards until onResume
                            // clears it.
                            if (!userPrefs.hasActiveRequest() && !RideRequestFragment.driverAssigned) {
                                AppUtils.dismissProviderDialog();
                                RouteRecord provider = drawerActivity.requestStatusStore.parseProviderWithBill(response);
                                drawerActivity.showProviderDetails(provider);
                                RideRequestFragment.driverAssigned = true;
                                cancelTimers();
                            }
                            AppUtils.dismissProviderDialog();
                            RideRequestFragment.tripEnded = true;
                            return;

                        // Statuses 3 and 4 only close the provider dialog and mark the trip as
                        // ended.
                        case 3:
                        case 4:
                            AppUtils.dismissProviderDialog();
                            RideRequestFragment.tripEnded = true;
                            return;
                        // Status 5 marks the trip as started and shows the provider, either when
                        // the session holds an active request with a driver, or once when the
                        // activity flags the provider screen as shown, after which the flag is
                        // cleared.
                        case 5:
                            AppUtils.dismissProviderDialog();
                            RouteRecord provider = drawerActivity.requestStatusStore.parseProviderWithBill(response);
                            drawerActivity.setToolbarIcon(R.drawable.menu);
                            RideRequestFragment.tripStarted = true;
                            if (userPrefs.hasActiveRequest() && userPrefs.isDriverAssigned()) {
                                drawerActivity.showProviderDetails(provider);
                            } else {
                                if (drawerActivity.providerFragmentShown) {
                                    drawerActivity.showProviderDetails(provider);
                                    drawerActivity.setProviderFragmentShown(false);
                                }
                            }
                            return;
                        // Status 7 stops the status timers and opens the request screen with 0.
                        case 7:
                            cancelTimers();
                            drawerActivity.setToolbarIcon(R.drawable.menu);
                            drawerActivity.openRequestFragment(0);
                            RideRequestFragment.tripEnded = false;
                            return;
                        // Status 6 stores the provider on the activity; if the activity is not a
                        // MainDrawerActivity the cast fails, the exception is ignored, and the
                        // remaining steps still run.
                        case 6:
                            AppUtils.dismissProviderDialog();
                            RouteRecord request = drawerActivity.requestStatusStore.parseProviderWithBill(response);
                            try {
                                MainDrawerActivity activity = (MainDrawerActivity) getActivity();
                                activity.selectedProvider = request;
                            } catch (Exception e) {
                            }
                            drawerActivity.setToolbarIcon(R.drawable.menu);
                            if (userPrefs.hasActiveRequest() && userPrefs.isDriverAssigned()) {
                                drawerActivity.showProviderDetails(request);
                            } else {
                                if (drawerActivity.providerFragmentShown) {
                                    drawerActivity.showProviderDetails(request);
                                    drawerActivity.setProviderFragmentShown(false);
                                }
                            }
                            return;
                        default:
                            break;
                    }
                } else if (drawerActivity.requestStatusStore.parseErrorCode(response) == 408) {
                    AppUtils.dismissLoading();
                    AppUtils.dismissProviderDialog();
                    // clear request state
                    if (drawerActivity.userSession.getRequestId() != -1)
                        drawerActivity.userSession.clearRequestState();
                } else if (drawerActivity.requestStatusStore.parseErrorCode(response) == 406) {
                    if (drawerActivity.userSession.getLoginType().equalsIgnoreCase("manual")) {
                        manualLogin();
                    } else {
                        socialLogin(drawerActivity.userSession.getUserId(), drawerActivity.userSession.getLoginType());
                    }
                    return;
                } else {
                    // Any other error keeps requestActive true, and the dialog and error are shown
                    // only when no active request is stored and the code is not 0.
                    requestActive = true;
                    if (!userPrefs.hasActiveRequest()) {
                        AppUtils.dismissProviderDialog();

                        if (drawerActivity.requestStatusStore.parseErrorCode(response) != 0)
                            AppUtils.showHttpError(drawerActivity.requestStatusStore.parseErrorCode(response), drawerActivity);
                    }
                    return;
                }
                requestActive = false;
                break;

            case 26:
                try {
                    // Runs on the main thread before parsing, when this screen has a map. An
                    // exception here also skips the parse, because both share this try.
                    if (map != null) map.getUiSettings().setIndoorLevelPickerEnabled(true);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // Providers are parsed off the main thread, and the poll is restarted back
                        // on the main thread. startNearbyProviderPolling cancels any earlier timer, so
                        // restarting does not duplicate the poll.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Both lines run on the background thread; the list is replaced by
                                // the parser's result, and the poll restart goes back to the main
                                // thread because it is posted with runOnUiThread.
                                nearbyProviders = new ArrayList<>();
                                nearbyProviders = drawerActivity.requestStatusStore.parseProviders(response);
                                drawerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startNearbyProviderPolling();
                                    }
                                });
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 73:
                AppUtils.dismissLoading();

                // An empty estimate reply is dropped after the dialog opened by fetchDirections is
                // dismissed.
                if (TextUtils.isEmpty(response))
                    return;

                try {
                    if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        double totalCost = jsonObject.getDouble("total_cost");
                        // Uses the default locale's symbols with two fixed decimals: a total_cost
                        // of 23.5 shows as 23.50 or 23,50 after the currency unit. A missing key
                        // throws and is printed.
                        String formattedCost = new DecimalFormat("0.00").format(totalCost);
                        showEstimate(formattedCost);
                    } else {
                        AppUtils.showToast(getResources().getString(R.string.estimate_error), getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 29:
                if (!TextUtils.isEmpty(response)) {
                    // A fresh Journey receives the parsed route, so an older routeResult is
                    // replaced even if parsing fills less of it; the estimate request follows at
                    // once.
                    routeResult = new Journey();
                    drawerActivity.requestStatusStore.parseRoute(response, routeResult);
                    requestEstimate(routeResult.getLength() / 1000.0, routeResult.getDuration() / 60);
                }
                break;
            case 41:
                // Scheduled-request reply: success opens the activity's future-request dialog;
                // otherwise a new ResponseParser reads the error code for the error message.
                if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                    AppUtils.forceDismissLoading();
                    drawerActivity.showFutureRequestDialog();
                } else {
                    ResponseParser requestStatusParser = new ResponseParser(drawerActivity);
                    int errorCode = requestStatusParser.parseErrorCode(response);
                    AppUtils.forceDismissLoading();
                    AppUtils.showHttpError(errorCode, drawerActivity);
                }
                break;

            case 13:
                // Cancel reply. The stored request is cleared, and its status polling stopped,
                // only when the server reports success.
                AppUtils.forceDismissLoading();
                if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                    // clear request state
                    drawerActivity.userSession.clearRequestState();
                    cancelTimers();
                    AppUtils.dismissProviderDialog();
                    if (isAdded())
                        AppUtils.showToast(getString(R.string.text_request_cancel), drawerActivity);
                }
                break;

            case 70:
                AppUtils.dismissLoading();
                // On success the code typed in the dialog is saved in the session and becomes
                // appliedPromoCode, both promo flags become 1, and the dialog closes. promoDialog
                // and promoCodeInput must exist, which holds because this reply follows
                // applyPromoCode from the dialog.
                if (drawerActivity.requestStatusStore.parseSuccessFlag(response)) {
                    AppUtils.showToast(getString(R.string.text_promo_code_valid), drawerActivity);
                    drawerActivity.userSession.savePromoCode(promoCodeInput.getText().toString());
                    promoStatus = 1;
                    promoState = 1;
                    appliedPromoCode = promoCodeInput.getText().toString();
                    promoButton.setText(getString(R.string.text_change_promo_code));
                    promoDialog.dismiss();
                } else {
                    // A rejected code is cleared from the field and the button text is reset,
                    // while the dialog stays open.
                    promoCodeInput.setText("");
                    promoButton.setText(getString(R.string.text_insert_promo_code));
                    ResponseParser requestStatusParser = new ResponseParser(getActivity());
                    int errorCode = requestStatusParser.parseErrorCode(response);
                    AppUtils.showHttpError(errorCode, getActivity());
                }
                break;
        }

    }

    /**
     * Shows the payment method from the session: masked card digits and a brand icon for mode 0
     * with at least one card, the default card text for mode 0 without cards, voucher text for
     * mode 2 and cash text otherwise. A card brand matching no case keeps the previous icon and
     * still shows the masked digits.
     */
    private void updatePaymentDisplay() {
        try {
            getContext().getSharedPreferences("PaymentState", Context.MODE_PRIVATE);
            paymentMode = new SessionManager(drawerActivity).getPaymentMode();

            if (paymentMode == 0) {
                if (userPrefs.getCardCount() > 0) {
                    String brand = userPrefs.getCardBrand();
                    paymentFormView.setText("**** **** **** " + userPrefs.getCardLastDigits());
                    if (brand.equalsIgnoreCase("VISA")) {
                        paymentIcon.setImageResource(R.drawable.ub__creditcard_visa);
                    } else if (brand.equalsIgnoreCase("DISCOVER")) {
                        paymentIcon.setImageResource(R.drawable.ub__creditcard_discover);
                    } else if (brand.equalsIgnoreCase("MASTER CARD") || brand.equalsIgnoreCase("MASTERCARD")) {
                        paymentIcon.setImageResource(R.drawable.ub__creditcard_mastercard);
                    } else if (brand.equalsIgnoreCase("DINERS CLUB") || brand.equalsIgnoreCase("DINERSCLUB")) {
                        paymentIcon.setImageResource(R.drawable.ub__creditcard_diners);
                        // For this brand, non-digit characters are removed from the stored last
                        // digits before display.
                        paymentFormView.setText("**** **** **** " + userPrefs.getCardLastDigits().replaceAll("\\D+", ""));
                    } else if (brand.equalsIgnoreCase("JCB")) {
                        paymentIcon.setImageResource(R.drawable.ub__creditcard_jcb);
                    } else if (brand.equalsIgnoreCase("AMERICAN EXPRESS") || brand.equalsIgnoreCase("AMERICANEXPRESS") || brand.equalsIgnoreCase("AMEX")) {
                        paymentIcon.setImageResource(R.drawable.ub__creditcard_amex);
                        paymentFormView.setText("**** **** **** " + userPrefs.getCardLastDigits());
                    }
                } else {
                    paymentIcon.setImageResource(R.drawable.card);
                    paymentFormView.setText(getResources().getString(R.string.text_default_card));
                }
            } else {
                if (paymentMode == 2) {
                    paymentIcon.setImageResource(R.drawable.cash);
                    paymentFormView.setText(getResources().getString(R.string.text_voucher_payment_trip));
                } else {
                    paymentIcon.setImageResource(R.drawable.cash);
                    paymentFormView.setText(getResources().getString(R.string.text_cash_payment_trip));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(providerStatusReceiver);
    }

    /**
     * Handles local "provider_status" broadcasts with the same status codes as the code 9 reply.
     * It also serves as the provider dialog's callback, so confirming from that dialog cancels the
     * stored request.
     */
    class ProviderStatusReceiver extends BroadcastReceiver implements Callback {

        @Override
        public void onReady() {
            cancelRequest();
        }

        /**
         * The reply text is carried in the "provider_status_extra" extra; a missing intent or
         * empty text is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String responseData = intent.getStringExtra("provider_status_extra");
            if (TextUtils.isEmpty(responseData)) {
                return;
            }
            if (drawerActivity.requestStatusStore.parseSuccessFlag(responseData)) {

                RouteRecord provider = drawerActivity.requestStatusStore.parseProvider(responseData);

                // Statuses 1 and 8 open the provider dialog unless one is open; 2 to 6 stop the
                // nearby poll and show the provider details with the bill; 7 only closes the
                // dialog. Any other status falls through to requestActive = false.
                switch (drawerActivity.requestStatusStore.parseRequestStatus(responseData)) {
                    case 1:
                    case 8:
                        if (!AppUtils.dialogOpen) {
                            AppUtils.dismissProviderDialog();
                            AppUtils.showProviderDetail(drawerActivity, this, provider);
                        }
                        return;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        AppUtils.forceDismissLoading();
                        stopNearbyProviderPolling();
                        RouteRecord extractedProvider = drawerActivity.requestStatusStore.parseProviderWithBill(responseData);

                        drawerActivity.setToolbarIcon(R.drawable.menu);
                        drawerActivity.showProviderDetails(extractedProvider);
                        return;
                    case 7:
                        AppUtils.dismissProviderDialog();
                        return;
                    default:
                        break;
                }

            } else {
                // Errors follow the code 9 handling: 408 clears the request state, 406 logs in
                // again, and any other error closes the dialog, shows a non-zero code and keeps
                // requestActive true.
                if (drawerActivity.requestStatusStore.parseErrorCode(responseData) == 408) {
                    AppUtils.dismissProviderDialog();

                    // clear request state
                    drawerActivity.userSession.clearRequestState();
                } else if (drawerActivity.requestStatusStore.parseErrorCode(responseData) == 406) {
                    if (drawerActivity.userSession.getLoginType().equalsIgnoreCase("manual")) {
                        manualLogin();
                    } else {
                        socialLogin(drawerActivity.userSession.getUserId(), drawerActivity.userSession.getLoginType());
                    }
                    return;
                } else {
                    AppUtils.dismissProviderDialog();

                    if (drawerActivity.requestStatusStore.parseErrorCode(responseData) != 0)
                        AppUtils.showHttpError(drawerActivity.requestStatusStore.parseErrorCode(responseData), drawerActivity);
                    requestActive = true;
                    return;
                }
            }
            requestActive = false;

        }
    }

    @Override
    protected boolean validateInput() {
        return false;
    }

    /**
     * Fails only when no category is chosen; the toast reuses the placeholder label text and focus
     * moves to the spinner.
     */
    protected boolean validateCategory() {
        String errorMessage = null;
        if (selectedCategory == null) {
            errorMessage = getString(R.string.ro_select_a_category);
            categorySpinner.requestFocus();
        }

        if (errorMessage == null)
            return true;

        Toast.makeText(drawerActivity, errorMessage, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Every click first refreshes the payment display, which also reloads paymentMode before the
     * send check reads it. Clicks on the promo field reach here too, but only this refresh runs,
     * because its id has no case.
     */
    @Override
    public void onClick(View v) {
        updatePaymentDisplay();
        switch (v.getId()) {

            case R.id.CodePromotional:
                showPromoDialog();
                break;
            case R.id.btnServiceDestination:
                // The result comes back to onActivityResult with code 301.
                Intent intent = new Intent(getContext(), SetAddressActivity.class);
                getActivity().startActivityForResult(intent, 301);
                break;
            // A non-empty field is sent for validation (reply 70); an empty one clears the applied
            // promo and both flags while the dialog stays open.
            case R.id.btnAddCode:
                if (promoCodeInput.getText().length() != 0) {
                    applyPromoCode();
                } else if (promoCodeInput.getText().length() == 0) {
                    promoState = 0;
                    promoStatus = 0;
                    appliedPromoCode = null;
                } else {
                    promoDialog.dismiss();
                    promoButton.setText(getString(R.string.text_insert_promo_code));
                }
                break;
            case R.id.btnActionMenu:
                // Pops the back stack up to and including this fragment's entry and gives the menu
                // button back to the activity.
                List<Fragment> fragmentList = drawerActivity.getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragmentList) {
                    if (fragment != null && fragment.getTag() == AppConstants.requestOptionsFragmentTag) {
                        getActivity().getSupportFragmentManager().popBackStack(AppConstants.requestOptionsFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        drawerActivity.menuButton.setOnClickListener(drawerActivity);

                    }
                }
                break;
            case R.id.btnSendRequest:
                if (validateCategory()) {
                    // The vehicle details are copied into the static fields before the payment
                    // check, so they are stored even when sending stops there.
                    vehicleBrand = vehicleBrandInput.getText().toString();
                    vehiclePlate = vehiclePlateInput.getText().toString();
                    vehicleObservations = vehicleObservationsInput.getText().toString();
                    // Card mode without any saved card stops here; sendRequest repeats the same
                    // check against the session.
                    if (userPrefs.getCardCount() == 0 && paymentMode == 0) {
                        Toast.makeText(drawerActivity, getString(R.string.text_no_card_addedd_yet), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // A validated code is copied from the field into promoCode and then the
                        // flags are reset, so a later send needs a new validation.
                        if (promoState == 1 && promoStatus == 1) {
                            savePromoCode();
                            promoCodeInput.setText("");
                            promoState = 0;
                            promoStatus = -1;

                        }
                        // The request is sent from inside this loop, once for each fragment in the
                        // manager that carries this fragment's tag, after the back stack is
                        // popped.
                        List<Fragment> fragmentList2 = drawerActivity.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragmentList2) {
                            if (fragment != null && fragment.getTag() == AppConstants.requestOptionsFragmentTag) {
                                getActivity().getSupportFragmentManager().popBackStack(AppConstants.requestOptionsFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                drawerActivity.menuButton.setOnClickListener(drawerActivity);
                                if (scheduleMode == 0) {
                                    userPrefs.setCreatingRequest(false);
                                    sendRequest();
                                    // 15 s after an immediate request, a status 0 is promoted to
                                    // 1. If no active request is stored by then, the status is
                                    // fetched once and then polled every 5 s. The timers of an
                                    // earlier send are stopped first.
                                    cancelTimers();
                                    requestTimer = new Timer();
                                    requestTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (requestStatus == 0) {
                                                requestStatus = 1;
                                            }
                                            if (!userPrefs.hasActiveRequest()) {
                                                pollRequestStatus();
                                                statusTimer = new Timer();
                                                statusTimer.scheduleAtFixedRate(new RequestStatusTask(), 5000L, 5000L);
                                            }
                                        }

                                    }, 15000);
                                } else {
                                    sendScheduledRequest();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Posts an immediate request with the current location, payment mode, type, promo, category,
     * vehicle details and the destination when known. The reply arrives as code 8. The current
     * location must be non-null, because its fields are read directly.
     */
    private void sendRequest() {
        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), drawerActivity);
            return;
        }
        if (userPrefs.getCardCount() == 0 && userPrefs.getPaymentMode() == 0) {
            AppUtils.showToast(getResources().getString(R.string.no_card), drawerActivity);
            return;
        }
        // A simple dialog and then a loading dialog are shown; the hold flag keeps the loading
        // dialog until the code 8 reply clears it.
        AppUtils.showLoadingDialogSimple(drawerActivity, getString(R.string.text_creating_request), true, null);

        requestParams = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d hh:mm a");
        String strDate = simpleDateFormat.format(calendar.getTime());
        requestParams.put("url", new ApiUrls(drawerActivity).createRequestUrl);
        requestParams.put("token", new SessionManager(drawerActivity).getToken());
        requestParams.put("id", new SessionManager(drawerActivity).getUserId());
        requestParams.put("latitude", String.valueOf(userPrefs.getCurrentLocation().latitude));
        requestParams.put("longitude", String.valueOf(userPrefs.getCurrentLocation().longitude));
        requestParams.put("payment_mode", String.valueOf(userPrefs.getPaymentMode()));
        requestParams.put("type", String.valueOf(vehicleType.getId()));
        requestParams.put("promo_code", promoCode);
        requestParams.put("src_address", userPrefs.getSrcAddress());
        requestParams.put("category_id", String.valueOf(selectedCategory.getId()));
        requestParams.put("vehicle_brand", vehicleBrand);
        requestParams.put("vehicle_plate", vehiclePlate);
        requestParams.put("vehicle_observations", vehicleObservations);
        // The destination address and coordinates are sent only when they exist, so a request
        // without a destination carries neither.
        if (!userPrefs.getDestAddress().equals("")) {
            requestParams.put("dest_address", userPrefs.getDestAddress());
        }
        if (destinationLocation != null) {
            requestParams.put("d_latitude", String.valueOf(destinationLocation.latitude));
            requestParams.put("d_longitude", String.valueOf(destinationLocation.longitude));
        }

        AppUtils.showLoadingDialog(drawerActivity, drawerActivity.getString(R.string.progress_loading), false, null);
        RideRequestFragment.holdLoadingDialog = true;
        requestQueue2.add(new FormRequest(Request.Method.POST, requestParams, 8, this, this));
    }

    /**
     * Same fields as sendRequest, plus the time zone and start time stored in the session, with
     * the promo code trimmed. The reply arrives as code 41, and no status timers are started for
     * it.
     */
    private void sendScheduledRequest() {
        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), drawerActivity);
            return;
        }
        AppUtils.showLoadingDialogSimple(drawerActivity, getString(R.string.text_creating_request), true, null);

        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(drawerActivity).createFutureRequestUrl);
        requestParams.put("token", new SessionManager(drawerActivity).getToken());
        requestParams.put("id", new SessionManager(drawerActivity).getUserId());
        requestParams.put("latitude", String.valueOf(userPrefs.getCurrentLocation().latitude));
        requestParams.put("longitude", String.valueOf(userPrefs.getCurrentLocation().longitude));
        requestParams.put("payment_mode", String.valueOf(userPrefs.getPaymentMode()));
        requestParams.put("type", String.valueOf(vehicleType.getId()));
        requestParams.put("promo_code", promoCode.trim());
        requestParams.put("src_address", userPrefs.getSrcAddress());

        requestParams.put("time_zone", new SessionManager(drawerActivity).getTimeZone());
        requestParams.put("start_time", new SessionManager(drawerActivity).getStartTime());
        requestParams.put("category_id", String.valueOf(selectedCategory.getId()));
        requestParams.put("vehicle_brand", vehicleBrand);
        requestParams.put("vehicle_plate", vehiclePlate);
        requestParams.put("vehicle_observations", vehicleObservations);
        if (!userPrefs.getDestAddress().equals("")) {
            requestParams.put("dest_address", userPrefs.getDestAddress());
        }
        if (destinationLocation != null) {
            requestParams.put("d_latitude", String.valueOf(destinationLocation.latitude));
            requestParams.put("d_longitude", String.valueOf(destinationLocation.longitude));
        }

        requestQueue2.add(new FormRequest(Request.Method.POST, requestParams, 41, this, this));
    }

    /**
     * Builds a new untitled dialog on each call, with a transparent background, and rebinds
     * promoCodeInput to its field. The add button routes to onClick, and the last accepted code is
     * prefilled.
     */
    public void showPromoDialog() {
        promoDialog = new Dialog(drawerActivity);
        promoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        promoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        promoDialog.setContentView(R.layout.fragment_code);
        promoCodeInput = (MyFontEdittextView) promoDialog.findViewById(R.id.edtRegisterPromoCode);
        promoCodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter stores the text as promoCode and in the session unless it is empty or
                // equals the hint text; Back on key release clears the field. Returning false lets
                // the field process the key normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (promoCodeInput.getText().toString().equals(getResources().getString(R.string.text_enter_promo_code)) ||
                            promoCodeInput.getText().toString().equals("")) {
                    } else {
                        promoCode = promoCodeInput.getText().toString();
                        new SessionManager(drawerActivity).savePromoCode(promoCode);
                    }
                }
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    promoCodeInput.setText("");
                }
                return false;
            }
        });
        Button addCode = (Button) promoDialog.findViewById(R.id.btnAddCode);
        addCode.setOnClickListener(this);
        promoCodeInput.setOnClickListener(this);
        if (appliedPromoCode != null) {
            promoCodeInput.setText(appliedPromoCode);
        }
        promoDialog.show();
    }

    /**
     * Runs every 5 s on the status timer thread. Its first run polls once; then, whenever no
     * active request is stored and requestStatus is 1 to 7, it polls again if no driver is
     * assigned and turns the session's polling flag off; otherwise it turns the flag on.
     */
    class RequestStatusTask extends TimerTask {
        private boolean firstRun = true;

        @Override
        public void run() {
            if (firstRun)
                pollRequestStatus();

            if (!userPrefs.hasActiveRequest() && (requestStatus == 7 || requestStatus == 6
                    || requestStatus == 2 || requestStatus == 3
                    || requestStatus == 4 || requestStatus == 5
                    || requestStatus == 1)) {
                if (!userPrefs.isDriverAssigned()) {
                    try {
                        pollRequestStatus();
                    } catch (Exception e) {
                    }
                }
                userPrefs.setPollingEnabled(false);
            } else {
                userPrefs.setPollingEnabled(true);
            }
            firstRun = false;
        }
    }

    /**
     * Fetches the status of the request id stored in the session; with no stored request that id
     * is -1 and is sent as such.
     */
    void pollRequestStatus() {
        fetchRequestStatus(String.valueOf(drawerActivity.userSession.getRequestId()));
    }

    /**
     * Copies the field into promoCode and the session, skipping an empty field or one equal to the
     * hint text.
     */
    private void savePromoCode() {
        promoCodeInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        promoCodeInput.setTextIsSelectable(true);
        if (promoCodeInput.getText().toString().equals(getResources().getString(R.string.text_enter_promo_code)) ||
                promoCodeInput.getText().toString().equals("")) {
        } else {
            promoCode = promoCodeInput.getText().toString();
            new SessionManager(drawerActivity).savePromoCode(promoCode);
        }
    }

    /**
     * Posts the trimmed field text with the current location for validation; the reply arrives as
     * code 70.
     */
    private void applyPromoCode() {
        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), drawerActivity);
            return;
        }
        AppUtils.showLoadingDialogSimple(drawerActivity, getString(R.string.text_valid_promo), true, null);

        requestParams = new HashMap<String, String>();
        requestParams.put("url", new ApiUrls(
                drawerActivity).applyPromoValidUrl);
        requestParams.put("token", drawerActivity.userSession.getToken());
        requestParams.put("id", drawerActivity.userSession.getUserId());
        requestParams.put("promo_code", promoCodeInput.getText().toString().trim());
        requestParams.put("latitude", String.valueOf(userPrefs.getCurrentLocation().latitude));
        requestParams.put("longitude", String.valueOf(userPrefs.getCurrentLocation().longitude));
        requestQueue2.add(new FormRequest(Request.Method.POST, requestParams, 70, this, this));
    }


    /**
     * Stops both status timers; resetting the fields to null means a second call, or a later send,
     * finds nothing to cancel.
     */
    private void cancelTimers() {
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * Cancels the stored request id. The reply arrives as code 13. The loading dialog is shown
     * only while isAdded() is true.
     */
    private void cancelRequest() {
        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), drawerActivity);
            return;
        }

        // The existing loading dialog is force-closed before the cancel dialog is shown.
        if (isAdded()) {
            AppUtils.forceDismissLoading();
            AppUtils.showLoadingDialogSimple(drawerActivity, getString(R.string.text_canceling_request), true, null);
        }

        requestParams = new HashMap<String, String>();
        requestParams.put("url", new ApiUrls(drawerActivity).cancelRequestUrl);
        requestParams.put("id", String.valueOf(drawerActivity.userSession.getUserId()));
        requestParams.put("token", String.valueOf(drawerActivity.userSession.getToken()));
        requestParams.put("request_id", String.valueOf(drawerActivity.userSession.getRequestId()));
        requestQueue2.add(new FormRequest(Request.Method.POST, requestParams, 13, this, this));
    }

    /**
     * Called by the provider dialog opened with this fragment as callback; cancels the stored
     * request.
     */
    @Override
    public void onReady() {
        cancelRequest();
    }


    /**
     * Starts the nearby-provider poll with its first run at once. Because each successful provider
     * reply calls this again, the restarted timer fetches again right away.
     */
    private void startNearbyProviderPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(
                new LocationPollTask(),
                0,
                pollIntervalMs
        );
    }

    /**
     * Stops the nearby-provider poll if it is running; called when a request is created, accepted
     * or in progress.
     */
    private void stopNearbyProviderPolling() {
        Log.i("TIMER_STOP", "TIMER_STOP");
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    // --- Runs every 5 sec ---
    class LocationPollTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the poll timer thread and reads the current location from the session on
            // each run.
            fetchNearbyProviders(userPrefs.getCurrentLocation());
        }
    }

    /**
     * Finds the category whose label equals the chosen item, so labels must be unique to choose
     * one reliably. With no match, including the placeholder at position 0, the selection becomes
     * null. The estimate is then refreshed, reusing the known route.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String label = parent.getItemAtPosition(position).toString();
        selectedCategory = null;
        for (SensorRecord category : categories) {
            if (category.getLabel().equals(label)) {
                selectedCategory = category;
                break;
            }
        }
        updateEstimate(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clears the selection so validateCategory blocks sending.
        selectedCategory = null;
    }

    /**
     * When the UI is hidden, the shared request map is cleared and set to null; each main-thread
     * sender assigns a new map before use, so later requests are not affected. Other levels
     * request a garbage collection.
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                if (requestParams != null) {
                    requestParams.clear();
                    requestParams = null;
                }
                break;
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
        }
    }

    /**
     * Each time the screen returns, the shared driver and in-progress flags are reset, the payment
     * display is refreshed, and one status poll is sent for the stored request id.
     */
    @Override
    public void onResume() {
        super.onResume();
        RideRequestFragment.driverAssigned = false;
        RideRequestFragment.requestInProgress = false;
        updatePaymentDisplay();
        pollRequestStatus();
    }

    /**
     * Returns the first geocoder match for the address text, or null when there is none or the
     * lookup throws IOException.
     */
    private LatLng geocodeAddress(String address) {
        Geocoder geocoder = new Geocoder(getActivity());
        LatLng result = null;
        try {
            List<Address> addresses = geocoder.getFromLocationName(address, 1);
            if (addresses != null && addresses.size() > 0) {
                result = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (IOException e) {
            // geocoder failed, result stays null
        }
        return result;
    }

    /**
     * Shows the formatted cost after the currency unit and switches the hint to the
     * estimated-price text.
     */
    private void showEstimate(String cost) {
        estimatedPriceView.setText(getString(R.string.payment_unit) + cost);
        estimatedPriceView.setVisibility(View.VISIBLE);
        estimatedPriceInfoView.setText(R.string.ro_estimated_price);
    }

    /**
     * Places the user id, token and request id in the GET URL, with only "url" in a local map so a
     * call from a timer thread does not touch the shared field. The reply arrives as code 9.
     */
    private void fetchRequestStatus(String requestId) {
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("url",
                new ApiUrls(drawerActivity).requestUrl + "id=" + new SessionManager(drawerActivity).getUserId() +
                        "&token=" + new SessionManager(drawerActivity).getToken() +
                        "&request_id=" + requestId);
        requestQueue2.add(new FormRequest(Request.Method.GET, requestParams, 9, this, this));
    }

}
