/*
 * Runs the rider's screen for a ride that has already been requested. It shows a map with the
 * client, pickup, destination and driver markers, the driver's card and the trip status steps,
 * plus controls to cancel, pay, enter a promo code, set a destination, call the driver or send an
 * emergency message. Two timers drive it: every 5 s the driver's position is fetched and every 3 s
 * the request status, each only while its boolean permit is set. onUploadResult, keyed by the
 * integer code handed to each FormRequest, sets that permit again once the answer is handled, and
 * ProviderStatusReceiver handles the same status answer when it arrives as a local broadcast. The
 * flags tripInProgress, providerAssigned and arrivedAtPickup, set from the status, choose which
 * route is requested and how fitMapToMarkers frames the camera.
 */
package library.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import library.AddressActivity;
import library.MainActivity;
import library.MainDrawerActivity;
import library.adapter.PlaceAutocompleteAdapter;
import library.component.MyFontTextView;
import library.component.MyFontTextViewMedium;
import library.model.DriverLocation;
import library.model.Itinerary;
import library.model.Journey;
import library.model.Leg;
import library.model.RouteRecord;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.GoogleLocationTracker;
import library.utils.NumberFormatter;
import library.utils.SessionManager;

public class TripFragment extends LoginFragment implements GoogleLocationTracker.LocationCallback,
        ComponentCallbacks2 {
    /**
     * Check marks for the selected payment. Only the code 30 answer toggles them, so at most one
     * is shown after a confirmed change.
     */
    private ImageView selectedCardIcon, selectedCashIcon, selectedVoucherIcon;
    /**
     * Shows the card brand, generic card or cash icon; updatePaymentView picks it from the
     * session's payment mode.
     */
    ImageView paymentIcon;
    /**
     * Dismissed by the tvOkCancelation and tvCancelCancelation clicks in onClick.
     */
    Dialog cancelDialog;
    /**
     * Device position from the first fused location fix. It is the pickup end of the route
     * requested on status 2, and the second fallback pickup in openAddressPicker.
     */
    private LatLng userLatLng;
    private TextView paymentView, etaView, statusView;
    private MyFontTextViewMedium ratingView;
    private MyFontTextView taxiModelView;
    private MyFontTextView taxiNumberView;
    private MyFontTextView jobAcceptedLabel, providerStartedLabel, providerArrivedLabel, tripStartedLabel;
    private ImageView jobAcceptedCheck, providerStartedCheck, providerArrivedCheck, tripStartedCheck;
    private String providerPhotoUrl;
    /**
     * Each marker is created lazily by its update method, and only once the map exists and the
     * fragment is visible. Until then the fields stay null, which fitMapToMarkers and the route
     * code check for or catch.
     */
    private Marker clientMarker, originMarker, destinationMarker, driverMarker;
    /**
     * Text typed in the reason dialog. It is reset to empty each time that dialog opens and sent
     * as reason_cancellation.
     */
    private String cancelReason;
    private View rootView;
    private MapView tripMapView;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    private GoogleLocationTracker locationTracker;
    /**
     * Reused by drawRouteOverlay and the code 3 answer; each use builds a fresh instance before
     * adding points.
     */
    private PolylineOptions routeOptions;
    /**
     * 0 while the driver heads to the pickup, 1 once the trip is in progress. requestRoute sets
     * it, and the code 27 and 29 answers read it to pick the ETA suffix text.
     */
    private int etaMode;
    /**
     * The Bundle from onCreate, kept so onCreateView can hand it to the MapView's onCreate.
     */
    private Bundle savedState;

    /**
     * Lets the two-marker camera fit in fitMapToMarkers run only once, so later driver moves do
     * not keep re-framing the map.
     */
    private boolean firstBoundsFit = true;
    /**
     * Promo button text sizes in sp: large once the cancel button is hidden, small while it is
     * shown.
     */
    float largeTextSize, smallTextSize;
    private SessionManager session;
    private ImageView providerPhotoView;
    private TextView providerNameView;
    /**
     * Permit for DriverLocationPollTask. A tick fetches only when it is true and clears it first.
     * The code 10 answer, an error or startLocationPolling sets it again.
     */
    private boolean locationPollActive;
    /**
     * Permit for ProviderPollTask, with the same hand-off as locationPollActive. Status answers
     * set it again unless the trip ended or was cancelled.
     */
    private boolean providerPollPending;
    /**
     * Set for statuses 3, 4 and 5, cleared for 2, 6 and 9. It picks the camera framing and, with
     * arrivedAtPickup, whether driver-location answers keep the route and elapsed time up to date.
     */
    private boolean providerAssigned = false;
    /**
     * True only from status 5 until 4, 6 or 9. While true, routes run to the destination and
     * device updates move the client marker.
     */
    private boolean tripInProgress = false;
    /**
     * True from status 4 on. It stops the driver-to-pickup refresh branch once the driver has
     * reached the client.
     */
    private boolean arrivedAtPickup = false;
    /**
     * Device location. It is filled from the fused provider and then updated in place by
     * onLatLngUpdated; the my-location button centres on it.
     */
    private Location lastLocation;
    /**
     * Attached to the provider record on status 6 before it is handed to showProviderInfo.
     */
    private String pendingNote;
    /**
     * Driver record: from the activity or arguments in onCreate, then replaced by each successful
     * status answer.
     */
    private RouteRecord provider;
    /**
     * Minutes since the request timestamp as display text, e.g. "2 mins". It is refreshed by
     * driver-location answers and attached to the final record on status 6.
     */
    private String elapsedTimeText;
    /**
     * Raw text from the promo dialog. Codes 70 and 39 store the trimmed form in the session.
     */
    private String promoCodeInput;
    /**
     * Last promo the server accepted or the status answer reported. It pre-fills the promo dialog
     * and is cleared on status 7.
     */
    private String appliedPromoCode;
    /**
     * Timed screen-bright lock taken in onCreate and released in onDestroy if still held.
     */
    protected PowerManager.WakeLock wakeLock;
    private ProviderStatusReceiver providerStatusReceiver;
    private BroadcastReceiver cardChangeReceiver;
    private Button cancelTripButton, insertDestinationButton, promoButton;
    private PopupWindow notificationPopup, statusPopup;
    private RelativeLayout notificationLayout;
    private ImageView notificationLineView;
    /**
     * Last status from ProviderStatusReceiver. No other code writes it, so it stays 0 until a
     * broadcast arrives; the code 37 answer compares it with 5.
     */
    private int providerStatus;
    /** The payment mode last sent to the server, which its answer confirms. */
    private int requestedPaymentMode;
    ImageButton myLocationButton;
    private AutoCompleteTextView destinationInput;
    private FloatingActionButton emergencyButton;
    /**
     * Counts drawn directions answers (code 29). Status 2 asks for the driver-to-client route only
     * while it is still 0.
     */
    int routeRequestCount = 0;
    /**
     * Counts successful driver-location answers. At 12 or more a route refresh is requested and it
     * drops back to 0, so at 5 s per poll a refresh comes about once a minute. Setting 11 or 12
     * elsewhere forces an early refresh.
     */
    int pollCounter = 0;
    private Polyline routePolyline, routeOverlay;
    /**
     * Makes fetchRouteToClient run at most once per fragment. It also gates onLatLngUpdated, so
     * device updates move the client marker only after the path was requested.
     */
    private boolean tripRequestSent = false;
    /**
     * Points from the code 22 path answer. drawRouteOverlay draws them and then empties the list.
     */
    ArrayList<LatLng> routePoints;
    /**
     * Private copy of the shared vehicle type list, taken once in onCreate. It matches the
     * provider's type to a map icon and to the destination-field setting.
     */
    public ArrayList<Itinerary> vehicleTypes;
    /**
     * Set whenever the driver's coordinates change in updateDriverMarker.
     */
    private boolean routeDirty = false;
    /**
     * Five rows of two flags. Only [1][0] is read, in the provider-started notification check.
     */
    boolean[][] notifiedFlags = new boolean[5][2];
    /**
     * Route data filled by the code 3 and 27 parsers; the code 27 answer replaces it first.
     */
    private Journey routeInfo;
    /**
     * Volley queue owned by this fragment; every FormRequest of the screen is added here.
     */
    private RequestQueue tripQueue;
    private MainDrawerActivity activity;
    /**
     * Shared parameter map. Each request method assigns a fresh map before queuing, and
     * onTrimMemory clears it when the UI is hidden.
     */
    private HashMap<String, String> requestParams;
    /**
     * Keep each status dialog from showing more than once through the code 9 answers. Status 7
     * resets all four together.
     */
    private boolean acceptedNotified, startedNotified, arrivedNotified, tripStartNotified;
    private Timer locationPollTimer;
    private Timer providerPollTimer;
    /**
     * Driver coordinates of the last rotation. They are 0.0,0.0 until the first move, so the first
     * bearing is measured from that point.
     */
    private double lastDriverLat = 0.0, lastDriverLng = 0.0;

    /**
     * Asks for call and both location permissions together when any one of them is missing. The
     * request code is 80; the result callback is not handled in this class.
     */
    void checkPermissions() {
        if (getContext() != null && getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission
                    .CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission
                            .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission
                            .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CALL_PHONE, Manifest.permission
                                .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 80);

            }
        }
    }

    /**
     * A subclass of TimerTask that polls the driver location periodically.
     */
    class DriverLocationPollTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread. Clearing the permit makes later ticks skip
            // the fetch until the code 10 answer, an error or startLocationPolling sets it again.
            if (locationPollActive) {
                locationPollActive = false;
                fetchDriverLocation();
            }
        }
    }

    /**
     * Builds the trip screen from layout and session state. It then starts both polls and asks the
     * server once for the current status, whose code 9 answer fills the steps and the driver card.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity.setActionBarTitle(getString(R.string.app_name));
        // An explicit GC request before inflating the map-heavy layout; the runtime may ignore it.
        System.gc();
        activity.headerView.setVisibility(View.GONE);
        activity.headerLayout.setVisibility(View.VISIBLE);
        activity.setNotificationIcon(R.drawable.notification_box);

        // inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_trip_new, container, false);

        // Any exception from Maps initialization is swallowed and setup carries on.
        try {
            if (getActivity() != null) {
                MapsInitializer.initialize(getActivity());
            }
        } catch (Exception e) {
        }

        rootView.findViewById(R.id.btnCall).setOnClickListener(this);
        myLocationButton = (ImageButton) rootView.findViewById(R.id.btnMyLocation);
        // The destination box lives in the activity's header, not in this layout;
        // onActivityCreated clears it and attaches the autocomplete adapter.
        destinationInput = activity.destinationInput;
        session = new SessionManager(activity);

        // set up the views here...
        providerNameView = (TextView) rootView.findViewById(R.id.tvProviderName);
        taxiModelView = (MyFontTextView) rootView.findViewById(R.id.tvTaxiModel);
        taxiNumberView = (MyFontTextView) rootView.findViewById(R.id.tvTaxiNo);
        ratingView = (MyFontTextViewMedium) rootView.findViewById(R.id.tvRateStar);

        FrameLayout layoutCash, layoutCard;
        layoutCash = (FrameLayout) rootView.findViewById(R.id.layoutCash);
        layoutCard = (FrameLayout) rootView.findViewById(R.id.layoutCard);


        rootView.findViewById(R.id.tvCash);
        rootView.findViewById(R.id.tvCardNo);
        rootView.findViewById(R.id.tvVoucher);
        selectedCashIcon = (ImageView) rootView.findViewById(R.id.imgSelectedCash);
        selectedCardIcon = (ImageView) rootView.findViewById(R.id.imgSelectedCard);
        selectedVoucherIcon = (ImageView) rootView.findViewById(R.id.imgSelectedVoucher);
        cancelTripButton = (Button) rootView.findViewById(R.id.btnCancelTrip);
        insertDestinationButton = (Button) rootView.findViewById(R.id.btInsertDestination);
        promoButton = (Button) rootView.findViewById(R.id.CodePromotional);
        paymentIcon = (ImageView) rootView.findViewById(R.id.imageCard);
        emergencyButton = (FloatingActionButton) rootView.findViewById(R.id.fabCallEmergencyContacts);

        emergencyButton.setOnClickListener(this);
        cancelTripButton.setOnClickListener(this);
        insertDestinationButton.setOnClickListener(this);
        layoutCash.setOnClickListener(this);
        layoutCard.setOnClickListener(this);
        promoButton.setOnClickListener(this);

        etaView = (TextView) rootView.findViewById(R.id.tvEstimatedTime);

        // the estimated price is not shown
        ((TextView) rootView.findViewById(R.id.tvEstimatedPrice)).setVisibility(View.GONE);

        paymentView = (TextView) rootView.findViewById(R.id.paymentForm);

        providerPhotoView = (ImageView) rootView.findViewById(R.id.ivProviderPhoto);

        // set up the provider's status line view..
        statusView = (TextView) rootView.findViewById(R.id.tvStatus);
        tripMapView = (MapView) rootView.findViewById(R.id.maptrip);
        // The MapView receives the state saved in onCreate before initMap asks for the map
        // asynchronously.
        tripMapView.onCreate(savedState);
        initMap();

        // The cancel button is hidden when the session marks a trip active or RideRequestFragment
        // last saw status 6, 7 or 8 (above 5 and below 9). With it hidden the promo button grows:
        // status 7 gives size 15, status 3 gives 10.
        if (session.isTripActive() || (RideRequestFragment.lastRequestStatus > 5 && RideRequestFragment
                .lastRequestStatus < 9)) {
            cancelTripButton.setVisibility(View.GONE);
            promoButton.setTextSize(largeTextSize);
        } else promoButton.setTextSize(smallTextSize);

        // Every entry is checked, so any entry that matches the provider's type and has value 0
        // hides the button; provider must be set for this loop to run.
        if (vehicleTypes != null) {
            for (int i = 0; i < vehicleTypes.size(); i++) {
                // The provider's version is matched against the vehicle types. An address-field
                // value of 0 hides the destination button for that version.
                if (vehicleTypes.get(i).getSubCategoryScreenVisible() == provider.getVehicleTypeId()) {
                    if (vehicleTypes.get(i).getDestinationVisible() == 0) { //hide address field
                        insertDestinationButton.setVisibility(View.GONE);
                    }
                }
            }
        }
        if (destinationMarker != null) {
            insertDestinationButton.setText(getString(R.string.text_change_destine));
        } else {
            // The runnable is posted on this Handler's thread and reposts itself until the marker
            // exists. It then sets the button text once and stops posting.
            final Handler handler = new Handler();

            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // check again every second until the destination marker exists
                        try {
                            if (destinationMarker != null)
                                insertDestinationButton.setText(getString(R.string.text_change_destine));
                            else handler.postDelayed(this, 1000); //run again in 1s.
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        notificationLayout = (RelativeLayout) rootView.findViewById(R.id.rlPopupWindow);
        notificationLineView = (ImageView) rootView.findViewById(R.id.lvNotificationLine);

        // startLocationPolling keeps an existing timer, but startProviderPolling cancels and
        // rebuilds its timer. Both run again in onResume.
        startLocationPolling();
        startProviderPolling();
        myLocationButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isAdded())
              return;
            // Nothing happens until a location has come from the fused client or from
            // onLatLngUpdated.
            if (lastLocation != null) {
              LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
              moveCameraTo(latLng);
            }
          }
        });

        // we should pretty much set up the view with default data
        // and when that has been done, then trigger a refresh of the
        // provider's information...
        bindProvider(provider);

        // update the payment gateway view...
        updatePaymentView();

        // now that everything has been done, then acquire the updated trip status
        // from the server...
        fetchRequestStatus(String.valueOf(this.activity.userSession.getRequestId()));


        // Runs last, after session was created above, because it reads the emergency setting from
        // it.
        updateEmergencyButton();

        return rootView;

    }

    /**
     * Shows the emergency button only when the session has emergency contacts enabled.
     */
    private void updateEmergencyButton() {
        emergencyButton.setVisibility(session.isEmergencyEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs before onCreateView. It takes the activity, keeps the screen on, connects Play
     * services, picks the provider record, registers the status receiver and creates the request
     * queue, all of which the view code reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // drawerActivity comes from LoginFragment; most methods here dereference activity, so it
        // must be set before the view is built.
        activity = drawerActivity;

        savedState = savedInstanceState; // we have to keep this state

        largeTextSize = 15;
        smallTextSize = 10;
        // Starts below the refresh threshold of 12, so no periodic route refresh runs until 12
        // successful driver-location answers or a forced value.
        pollCounter = 0;
        tripStartNotified = arrivedNotified = startedNotified = acceptedNotified = false;


        if (getActivity() != null) {
            final PowerManager pm = (PowerManager) getActivity().getSystemService(Context
                    .POWER_SERVICE);
            if (pm != null) {
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on. The timed acquire ends by itself
                // after 20*60*1000 = 1,200,000 ms (20 minutes) unless onDestroy releases it first.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        "WAKELOCK" + getActivity().getPackageName());

                if (wakeLock != null) wakeLock.acquire(20 * 60 * 1000L);
            }
        }

        etaMode = 1;
        providerPhotoUrl = "";

        checkPermissions();

        if (getContext() != null) {
            // LocationServices supplies the last known fix in onConnected. Places.GEO_DATA_API
            // resolves place ids in onActivityResult when the picker returns no coordinates.
            apiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Both fine and coarse permission must be granted. Otherwise both are
                            // requested with code 79 and no location is read.
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission
                                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(activity, Manifest.permission
                                        .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    ) {
                                if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission
                                        .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                        (ActivityCompat.checkSelfPermission(activity,
                                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                                                .PERMISSION_GRANTED)) {

                                    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                                    if (mLastLocation != null) {
                                        lastLocation = mLastLocation;
                                        userLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation
                                                .getLongitude());
                                        // Places the client, driver, pickup and destination
                                        // markers and may request the first route.
                                        onLocationReady(userLatLng);
                                    }

                                }
                                return;
                            }
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest
                                    .permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                                    79);
                        }


                        @Override
                        public void onConnectionSuspended(int cause) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .build();

            apiClient.connect();

        }

        try {
            // The activity's selected provider takes precedence over the "provider" Parcelable
            // argument. Any exception here is only printed and leaves provider unset.
            if (((MainDrawerActivity) getActivity()).selectedProvider != null) {
                provider = ((MainDrawerActivity) getActivity()).selectedProvider;
            } else if (getArguments() != null) provider = getArguments().getParcelable("provider");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // initialize the route vars
        routePoints = new ArrayList<>();
        // Empty containers the route parsers fill later.
        routeInfo = new Journey();


        // register the provider status change receiver
        IntentFilter localIntentFilter = new IntentFilter("provider_status");

        // Listens for local "provider_status" broadcasts. The receiver is unregistered in
        // onDestroyView.
        providerStatusReceiver = new ProviderStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(providerStatusReceiver,
                localIntentFilter);

        // Lets the first status 5 of this fragment request the trip path.
        tripRequestSent = false;
        // A queue of this fragment's own, so its requests go out independently of other screens.
        tripQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity);

        AppUtils.dismissProviderDialog();

        // vehicleTypes is copied from the shared vehicle type list only once, and it is used to pick
        // the provider icon and address-field setting.
        if(MainActivity.vehicleTypes!=null && vehicleTypes == null)
            vehicleTypes = new ArrayList<>(MainActivity.vehicleTypes);
    }

    /**
     * Errors carry no request code, so a failure of any request, a payment change for instance,
     * also restores both poll permits.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.dismissLoading();
        // A failed poll gives its permit back, so the timers ask again on their next tick.
        locationPollActive = true;
        providerPollPending = true;
    }

    /**
     * Required by LoginFragment; this screen has no form, so it always reports invalid.
     */
    @Override
    protected boolean validateInput() {
        return false;
    }

    /**
     * Resumes the map, the polling and the receivers of the trip...
     */
    @Override
    public void onResume() {
        // Mirrors onPause: the map lifecycle is forwarded, both polls restart, the card receiver
        // is re-registered and the payment view is refreshed.
        super.onResume();
        AppUtils.dismissProviderDialog();
        tripMapView.onResume();
        // Asks for the map again only when googleMap is still null.
        initMap();
        activity.notificationButton.setVisibility(View.VISIBLE);
        startLocationPolling();
        startProviderPolling();
        registerCardChangeReceiver();
        updatePaymentView();
        // The root view must be focusable and focused, or its key listener never receives the Back
        // key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is caught on key up and swaps in a new RideRequestFragment instead of
                    // popping the back stack; returning true consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode ==
                            KeyEvent.KEYCODE_BACK) {
                        RideRequestFragment rideFragment = RideRequestFragment.newInstance();
                        activity.setNavigationIcon(R.drawable.menu);
                        activity.replaceFragment(rideFragment, false, AppConstants.mapFragmentTag);

                        return true;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Turns HTML status strings into styled text with the same behaviour on every API level.
     */
    public static Spanned htmlToSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            return Html.fromHtml(html, Html
                    .FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
    * Prepares the layout when it is ready for use...
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the device tracker, whose onLatLngUpdated callback moves the client marker, and
        // wires the destination autocomplete. It also builds the notification and status popups,
        // which onDestroyView dismisses.
        super.onActivityCreated(savedInstanceState);

        updatePaymentView();

        // start the location tracking here...
        locationTracker = new GoogleLocationTracker(activity, activity);
        locationTracker.setLocationCallback(this);

        final PlaceAutocompleteAdapter adapter = new
                PlaceAutocompleteAdapter(activity, R.layout.autocomplete_list_text);

        destinationInput.setText("");
        destinationInput.setAdapter(adapter);
        // Tracking runs until onDestroyView calls stopLocationTracking.
        locationTracker.startLocationTracking();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout
                .popup_notification_window, null);

        layout.findViewById(R.id.tvPopupMsg);
        notificationPopup = new PopupWindow(
                layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A tap on the popup or the toolbar bell goes to onClick.
        layout.setOnClickListener(this);
        activity.notificationButton.setOnClickListener(this);


        RelativeLayout statusLayout = (RelativeLayout) layoutInflater.inflate(R.layout
                .popup_notification_status_window, null);

        // The step labels and check marks are found in the fragment's layout, not in the status
        // popup's layout.
        jobAcceptedLabel = (MyFontTextView) rootView.findViewById(R.id.tvJobAccepted);
        providerStartedLabel = (MyFontTextView) rootView.findViewById(R.id.tvProviderStarted);
        providerArrivedLabel = (MyFontTextView) rootView.findViewById(R.id.tvProviderArrvied);
        tripStartedLabel = (MyFontTextView) rootView.findViewById(R.id.tvTripStarted);
        rootView.findViewById(R.id.tvTripCompleted);

        jobAcceptedCheck = (ImageView) rootView.findViewById(R.id.ivJobAccepted);
        providerStartedCheck = (ImageView) rootView.findViewById(R.id.ivProviderStarted);
        providerArrivedCheck = (ImageView) rootView.findViewById(R.id.ivProviderArrvied);
        tripStartedCheck = (ImageView) rootView.findViewById(R.id.ivTripStarted);
        rootView.findViewById(R.id.ivTripCompleted);

        // The empty BitmapDrawable background together with setOutsideTouchable lets a touch
        // outside close the popup.
        statusPopup = new PopupWindow(
                statusLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusPopup.setBackgroundDrawable(new BitmapDrawable());
        statusPopup.setOutsideTouchable(true);


    }

    /**
     * @param latLng The LatLng of the device's current position
     */
    @Override
    public void onLatLngUpdated(LatLng latLng) {
        // Device updates are ignored until the trip has started and its path was requested. Before
        // that, the client marker is placed only from the fused fix.
        if (!tripInProgress || !tripRequestSent) return;


        // Without a previous location, permission is asked for with code 79 when either location
        // permission is missing. Otherwise the fused last fix seeds lastLocation.
        if (lastLocation == null) {

            if (getContext() != null && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest
                    .permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest
                        .permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 79);
                return;
            }

            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(activity, Manifest.permission
                            .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (mLastLocation != null) {
                    lastLocation = mLastLocation;
                }

            }
        }

        /*
        * Assign the new value to the lastLocation var in order
        * to keep it in step with the updated position...
        * */
        if (latLng != null && lastLocation != null) {
            // The existing Location is updated in place, so the fields of the fused fix other than
            // latitude and longitude are kept.
            lastLocation.setLatitude(latLng.latitude);
            lastLocation.setLongitude(latLng.longitude);
            updateClientMarker(latLng);
        }
    }

    /**
     * A subclass of BroadcastReceiver which is used for listening to
     * provider status broadcasts...
     */
    class ProviderStatusReceiver extends BroadcastReceiver {
        /**
         * Handles the same status values as the code 9 answer, but without the once-only
         * notification flags, so every broadcast of a status shows its dialog again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String fullResponse = intent.getStringExtra("provider_status_extra");
                if (TextUtils.isEmpty(fullResponse)) return;

                // stop the provider's polling
                stopProviderPolling();

                // process the new information if it makes sense now...
                if (activity.requestStatusStore.isSuccess(fullResponse)) {

                    // Kept in providerStatus, which the code 37 answer later compares with 5.
                    providerStatus = activity.requestStatusStore.parseRequestStatus(fullResponse);

                    switch (providerStatus) {
                        case 2:
                            statusView.setText(htmlToSpanned(getString(R.string.text_job_accepted)));
                            notifyStatus(getString(R.string.text_job_accepted));
                            highlightStatusStep(1);
                            providerPollPending = true;
                            providerAssigned = false;
                            break;
                        case 3:
                            statusView.setText(htmlToSpanned(getString(R.string.text_provider_started)));
                            notifyStatus(getString(R.string.text_provider_started));
                            highlightStatusStep(2);
                            providerPollPending = true;
                            providerAssigned = true;
                            break;
                        case 4:
                            statusView.setText(htmlToSpanned(getString(R.string.text_provider_arrvied)));
                            notifyStatus(getString(R.string.text_provider_arrvied));
                            highlightStatusStep(3);
                            providerPollPending = true;
                            tripInProgress = false;
                            providerAssigned = true;
                            break;
                        case 5:
                            // Setting 12 makes the next successful driver-location answer (13
                            // after its increment) request a route at once.
                            pollCounter = 12;
                            statusView.setText(htmlToSpanned(getString(R.string.text_trip_started)));
                            notifyStatus(getString(R.string.text_trip_started));
                            highlightStatusStep(4);
                            // The trip path is requested only on the first status 5 this fragment
                            // sees; fetchRouteToClient answers with code 22.
                            if(!tripRequestSent) {
                                tripRequestSent = true;
                                fetchRouteToClient(String.valueOf(activity.userSession.getRequestId()));
                            }
                            cancelTripButton.setVisibility(View.GONE);
                            promoButton.setTextSize(largeTextSize);
                            providerPollPending = true;
                            tripInProgress = true;
                            providerAssigned = true;

                            try {
                                // The pickup pin is hidden once riding; an exception when the
                                // marker does not exist yet is only printed.
                                originMarker.setVisible(false); //disabling origin marker
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 6:
                            stopProviderPolling();
                            tripInProgress = false;
                            providerAssigned = false;

                            if (notificationPopup.isShowing())
                                notificationPopup.dismiss();
                            if (statusPopup.isShowing())
                                statusPopup.dismiss();

                            // The billed record replaces the driver record; the note and elapsed
                            // time gathered during the trip are attached before the summary is
                            // shown.
                            provider = activity.requestStatusStore.parseProviderWithBill(fullResponse);
                            provider.setNote(pendingNote);
                            provider.setElapsedTimeText(elapsedTimeText);
                            activity.showProviderInfo(provider);
                            break;

                        case 9:
                            stopProviderPolling();
                            tripInProgress = false;
                            providerAssigned = false;

                            if (notificationPopup.isShowing())
                                notificationPopup.dismiss();
                            if (statusPopup.isShowing())
                                statusPopup.dismiss();

                            // The dialog's OK sends the user back to the request screen with -1.
                            showRequestCancelledDialog();
                            break;
                        default:
                            break;


                    }
                } else {
                    // repeat the provider poll
                    providerPollPending = true;
                }

                // restarts the provider's polling
                startProviderPolling();

            }
        }
    }

    /**
     * Starts the location polling...
     */
    private void startLocationPolling() {
        // The permit is set first so the timer's first run, with delay 0, fetches at once. An
        // existing timer is kept, so repeated calls never stack timers.
        locationPollActive = true;

        if (locationPollTimer == null) {
            locationPollTimer = new Timer();
            locationPollTimer.scheduleAtFixedRate(new DriverLocationPollTask(),
                    0, 5000); // every 5 seconds the retrieval task is repeated

        }

    }

    /**
     * pollCounter is left at 11, so the first successful driver-location answer after a restart
     * brings it to 12 and requests a route at once.
     */
    private void stopLocationPolling() {
        locationPollActive = false;

        if (locationPollTimer != null) {
            locationPollTimer.cancel();
            locationPollTimer = null;
        }
        pollCounter = 11;
    }

    /**
     * Cancelling first guarantees a single status timer. No timer starts while the session's
     * request id is -1.
     */
    private void startProviderPolling() {
        stopProviderPolling();

        if (activity.userSession.getRequestId() != -1) {
            providerPollPending = true;

            providerPollTimer = new Timer();
            providerPollTimer.scheduleAtFixedRate(new ProviderPollTask(),
                    0, 3000); // every 3 seconds the retrieval task is repeated
        }
    }

    /**
     * Clearing the permit as well means a tick already running on the old timer skips its fetch.
     */
    private void stopProviderPolling() {
        providerPollPending = false;

        if (providerPollTimer != null) {
            providerPollTimer.cancel();
            providerPollTimer = null;
        }
    }

    /**
     * Unregisters the registered card change broadcast receiver...
     */
    private void unregisterCardReceiver() {
        // Nulling the field after unregistering lets registerCardChangeReceiver and onDestroyView
        // call this in any order without unregistering twice.
        if (cardChangeReceiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(cardChangeReceiver
                );
            }
            cardChangeReceiver = null;
        }
    }

    /**
     * Removes a child SupportMapFragment with the map's id if one exists, stops both polls,
     * releases the wake lock if held and hides the header shown in onCreateView.
     */
    @Override
    public void onDestroy() {
        SupportMapFragment sf;

        if (getChildFragmentManager() != null) {

            sf = (SupportMapFragment)
                    getChildFragmentManager().findFragmentById(R.id.maptrip);
        } else sf = null;
        if (sf != null) {
            try {
                getChildFragmentManager().beginTransaction().remove(sf).commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both timers are cancelled here as well as in onPause, so none outlives the fragment.
        stopLocationPolling();
        stopProviderPolling();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Dropping the map reference makes later marker updates return early on the googleMap null
        // check.
        googleMap = null;

        activity.headerLayout.setVisibility(View.GONE);

        super.onDestroy();

    }

    /**
     * Asks the user to confirm the cancellation of the request...
     */
    public void confirmCancelRequest() {
        // Shows the cancellation fee from the session inside the confirmation text. "Yes" either
        // asks for a reason or cancels at once, depending on the session's cancel type.
        if (!isAdded()) return;

        AlertDialog.Builder alertDialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getContext());
        }

        String cancelText = String.format(activity.getString(R.string.cancel_with_charge), session
                .getCancelCharge());

        // Setting Dialog Title
        alertDialog.setTitle(activity.getString(R.string.text_cancel_this_request))
                // Setting Dialog Message
                .setMessage(cancelText)
                // Setting Positive "Yes" Button
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (!isAdded()) return;

                        // Cancel type 1 requires a typed reason. Any other type sends cancelReason
                        // as it stands, which is "" unless a reason dialog stored text earlier.
                        if (session.getCancelType() == 1) {
                            showCancelReasonDialog();
                        } else {

                            cancelRequest(cancelReason != null ? String.valueOf(cancelReason) : "");
                        }


                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener
                        () {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Asks the user for the reason of the cancellation
     */
    private void showCancelReasonDialog() {
        // Collects a mandatory cancellation reason of up to 200 characters and forces the soft
        // keyboard open so the user can type straight away.
        AlertDialog.Builder alertDialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getContext());
        }

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.text_cancelation_title));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.text_cancelation_title_hint));

        final EditText reasonInput = new EditText(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout
                .LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        reasonInput.setLayoutParams(lp);
        reasonInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});

        alertDialog.setView(reasonInput);

        // Cleared before showing, so a reason from an earlier attempt is never sent.
        cancelReason = "";

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) return;

                        cancelReason = reasonInput.getText().toString();

                        // Only non-empty text cancels the request; the keyboard is hidden first.
                        if (cancelReason.length() > 0) {
                            InputMethodManager immBlock;
                            if (getActivity() != null) {
                                immBlock = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (immBlock != null) {
                                    immBlock.toggleSoftInput(InputMethodManager
                                            .HIDE_IMPLICIT_ONLY, 0);
                                }
                            }

                            cancelRequest(cancelReason != null ? String.valueOf(cancelReason) : "");
                        } else {
                            InputMethodManager immKeypad;
                            if (getActivity() != null) {
                                Toast
                                        .makeText(getActivity().getBaseContext(),
                                                R.string.text_cancelation_reason_missing,
                                                Toast.LENGTH_LONG).show();

                                immKeypad = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (immKeypad != null) {
                                    immKeypad.toggleSoftInput(InputMethodManager
                                            .SHOW_FORCED, 0);
                                }
                            }

                            // Empty text shows a toast, forces the keyboard and builds a fresh
                            // dialog, so a blank reason can never be sent.
                            showCancelReasonDialog(); // recursion
                        }
                    }
                });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) return;

                        dialog.cancel();
                        InputMethodManager immister;
                        if (getActivity() != null) {
                            immister = (InputMethodManager) getActivity().getSystemService(Context
                                    .INPUT_METHOD_SERVICE);
                            if (immister != null) {
                                immister.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
        // SHOW_FORCED opens the keyboard as soon as the dialog is shown; the negative button hides
        // it again.
        if (getActivity() != null) {
            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            if (imm2 != null) {
                imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }



    /**
     * Using the google maps api, we need to attempt to request the
     * corresponding path geometry between the two points...
     *
     * @param source Source LatLng
     * @param dest Destination LatLng
     */
    private void requestRoute(LatLng source, LatLng dest) {
        // A destination with latitude exactly 0 counts as unset, so no route is requested for it.
        if ((source == null || dest == null) || dest.latitude == 0) {
            return;
        }



        // alter the destination marker's visibility
        // according to the provided LatLng
        if (tripInProgress) {
            updateDestinationMarker(dest);
            fitMapToMarkers();
        }

        // Recorded here so the ETA text of the answer matches the leg that was requested.
        etaMode = tripInProgress ? 1 : 0;

        requestParams = new HashMap<>();
        String sensor = "false";
        // Coordinates go in as "lat,lng", e.g. a source of 10.5,20.25 becomes origin=10.5,20.25.
        // The API key comes from the Places autocomplete string resource.
        String params = "origin=" + source.latitude + "," + source.longitude + "&destination=" +
                dest.latitude + "," + dest.longitude + "&sensor=" + sensor + "&key=" + activity.getString(R.string
                .places_autocomplete_api_key);
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/directions/" +
                output + "?" + params;
        requestParams.put("url", url);


        // A GET with result code 29, so the response is drawn as the single directions
        // polyline.
        FormRequest req = new FormRequest(Request.Method.GET, requestParams, 29, this, this);

        // The code 29 answer replaces the drawn route polyline and updates the ETA text.
        tripQueue.add(req);
    }


    /**
     * Attaches the given provider record data to its
     * corresponding view indexes...
     *
     * @param provider Provider Record
     */
    private void bindProvider(final RouteRecord provider) {
        // Fills the driver card from a record; null does nothing, so the card keeps its layout
        // defaults.
        if (provider == null) return;

        // The photo is reloaded only when its URL differs, ignoring case, from the last one
        // loaded. providerPhotoUrl starts as "", so the first non-empty URL always loads, with
        // file and memory cache and a default avatar as fallback.
        if (!providerPhotoUrl.equalsIgnoreCase(provider.getPictureUrl())) {
            com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
            options.fileCache = true;
            options.memCache = true;
            options.fallback = R.drawable.default_user;

            providerPhotoUrl = provider.getPictureUrl();

            com.androidquery.AQuery loader = new com.androidquery.AQuery(activity);
            loader.id(providerPhotoView).progress(R.id.pBar).image(provider.getPictureUrl(),
                    options);

        }
        // Line breaks are stripped and the ends trimmed, e.g. "first\n" + " " + "last" becomes
        // "first last".
        String providerInfo = provider.getFirstName() + " " + provider
                .getLastName();
        providerInfo = providerInfo.replaceAll("\n", "").replaceAll("\r", "");
        providerInfo = providerInfo.trim();
        providerNameView.setText(providerInfo);

        // setup the taxi model and its number
        taxiModelView.setText(provider.getCarModel());
        taxiNumberView.setText(provider.getCarNumber());


        final float ratingFloat = (float) provider.getRating();
        ratingView.setText(NumberFormatter.formatOneDecimal(ratingFloat));
    }


    @Override
    public void onPause() {
        stopLocationPolling();
        stopProviderPolling();
        super.onPause();
        tripMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        tripMapView.onDestroy();
        super.onDestroyView();
        AppUtils.dismissWaitDialog();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(providerStatusReceiver);
        }
        if (notificationPopup.isShowing()) notificationPopup.dismiss();
        if (statusPopup.isShowing()) statusPopup.dismiss();

        // remove any card changing receiver that might
        // have been registered...
        unregisterCardReceiver();
        // the location tracking started with the view ends with it.
        locationTracker.stopLocationTracking();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnCall:
                if (isAdded() && provider != null) {

                    // The phone number comes from the latest provider record, which each status
                    // answer refreshes.
                    String number = provider.getPhone();
                    // Calling needs a number and CALL_PHONE. When the permission is missing,
                    // checkPermissions asks for it; when the number is empty, a "number not
                    // found" toast is shown.
                    if (getActivity() == null || TextUtils.isEmpty(number) || !AppUtils.hasPermission(
                            getActivity(),
                            Manifest.permission.CALL_PHONE)) {

                        if (getActivity() != null && !AppUtils.hasPermission(getActivity(), Manifest.permission.CALL_PHONE)) {
                            checkPermissions();
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string
                                    .toast_number_not_found),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        // ACTION_CALL dials at once and needs CALL_PHONE, which the check above
                        // requires.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
                }

                break;
            case R.id.btnCancelTrip:
                if (isAdded()) confirmCancelRequest();
                break;
            // Payment codes sent to the server: 0 card, 1 cash, 2 voucher, matching
            // updatePaymentView.
            case R.id.layoutVoucher:
                if (isAdded()) changePaymentMode(2);
                break;
            case R.id.layoutCash:
                if (isAdded()) changePaymentMode(1);
                break;
            case R.id.layoutCard:
                if (isAdded()) changePaymentMode(0);
                break;
            case R.id.CodePromotional:
                // show the promo code box...
                if (isAdded()) showPromoDialog();
                break;
            case R.id.btInsertDestination:
                // open the destination picking input
                if (isAdded()) openAddressPicker();
                break;
            case R.id.imgClearDst:
                if (isAdded()) destinationInput.setText("");
                break;
            case R.id.tvCancelCancelation:
                if (isAdded()) {
                    InputMethodManager immister;
                    if (getActivity() != null) {
                        immister = (InputMethodManager) getActivity().getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        if (immister != null) {
                            immister.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    }

                    // This tap closes the reason dialog without cancelling; the keyboard is hidden
                    // first.
                    if (cancelDialog != null) cancelDialog.dismiss();
                }

                break;
            case R.id.tvOkCancelation:
                if (isAdded()) {
                    // An empty reason keeps the dialog open with a short toast; only typed text
                    // cancels.
                    if (cancelReason.length() > 0) {

                        if (getActivity() != null) {
                            InputMethodManager immKeypad = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (immKeypad != null) {
                                immKeypad.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }

                        }

                        cancelDialog.dismiss();

                        cancelRequest(cancelReason != null ? String.valueOf(cancelReason) : "");
                    } else {

                        if (getActivity() != null) {
                            Toast
                                    .makeText(getActivity().getBaseContext(),
                                            R.string.text_cancelation_reason_missing,
                                            Toast.LENGTH_SHORT).show();
                        }

                    }
                }


                break;
            case R.id.btnAddCode:
                if (isAdded()) {
                    // Uses the text stored by the promo dialog; empty input only restores the
                    // "insert code" label.
                    if (promoCodeInput.length() != 0) {
                        submitPromoCode(promoCodeInput.trim());
                    } else {
                        // nothing was specified...
                        promoButton.setText(getString(R.string.text_insert_promo_code));
                    }
                }

                break;

            case R.id.fabCallEmergencyContacts:
                showEmergencyDialog();
                break;

            case R.id.cancelPopup:
                if (isAdded()) {
                    activity.setNotificationIcon(R.drawable.notification_box);
                    AppUtils.dismissWaitDialog();
                }
                break;

            // Toggles the notification panel. While it shows, the my-location button is hidden and
            // the bell gets its "arrived" icon.
            case R.id.btnActionNotification:
                if (!isAdded()) return;
                if (notificationLayout.getVisibility() == View.VISIBLE) {
                    notificationLineView.setVisibility(View.GONE);
                    notificationLayout.setVisibility(View.GONE);
                    activity.setNotificationIcon(R.drawable.notification_box);
                    myLocationButton.setVisibility(View.VISIBLE);
                } else {
                    notificationLineView.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.VISIBLE);
                    activity.setNotificationIcon(R.drawable.notification_box_arrived);
                    myLocationButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * A new receiver is registered on each resume in place of the one before, and removed in
     * onDestroyView.
     */
    private void registerCardChangeReceiver() {
        // Unregistering first keeps at most one card receiver registered across repeated onResume
        // calls.
        unregisterCardReceiver();
        IntentFilter filter = new IntentFilter("card_change_receiver");
        cardChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        if (getActivity() != null) {
            getActivity().registerReceiver(cardChangeReceiver, filter);
        }
    }


    /**
     * One 500 ms pulse; nothing happens when the device has no vibrator service.
     */
    private void vibrateDevice(){
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(v!= null)
            v.vibrate(500); // Vibrate for 500 milliseconds
    }

    /**
     * Displays the given message to the user...
     *
     * @param message The message to be shown to the user
     */
    private void notifyStatus(String message) {

        // Vibration follows the session's alert setting and only happens in the foreground. The
        // payment view and bell icon update even when detached, but the dialog needs the fragment
        // attached.
        if (!session.isAlertDisabled() && !session.isAppInBackground()) {
            vibrateDevice();
        }

        updatePaymentView();

        activity.setNotificationIcon(R.drawable.notification_box_arrived);

        if (!isAdded()) return;

        AppUtils.showMessageDialog(message, activity);
    }


    /**
     * Changes the payment selected...
     *
     * @param mode The mode of payment to be selected
     */
    private void changePaymentMode(int mode) {
        // Nothing local changes until the code 30 answer. A second change sent before the first
        // answer overwrites requestedPaymentMode, and that answer then applies the newer mode.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), activity);
            return;
        }

        AppUtils.showLoadingDialog(activity, getString(R.string
                .text_changing_payment_mode), true, null);
        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(activity).paymentTypeUrl);
        requestParams.put("id", String.valueOf(activity.userSession.getUserId()));
        requestParams.put("token", String.valueOf(activity.userSession.getToken()));
        requestParams.put("request_id", String.valueOf(activity.userSession.getRequestId()));
        requestParams.put("cash_or_card", String.valueOf(mode));
        requestedPaymentMode = mode;

        FormRequest req = new FormRequest(Request.Method.POST, requestParams,
                30, TripFragment.this, TripFragment.this);

        tripQueue.add(req);
    }

    /**
     * Opens the address picker interface for the user...
     */
    private void openAddressPicker() {
        // Saves the pickup for the address screen and opens it for a result.
        if (!isAdded()) return;
        if (session == null && activity != null) session = new SessionManager(activity);
        if (session != null) {
            // The pickup comes from the client marker if it exists, else from the first fused fix,
            // else from the session's stored current position.
            session.setPickupLatLng(clientMarker != null ? clientMarker.getPosition() :
                    (userLatLng != null ? userLatLng : session.getCurrentLatLng()));
            if (getContext() != null && getActivity() != null) {
                Intent addressIntent = new Intent(getContext(), AddressActivity.class);
                // Type 1 with request code 321; onActivityResult does not check the code.
                addressIntent.putExtra("type", 1); // setting the type of
                // edition
                startActivityForResult(addressIntent, 321);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Any OK result with data is handled. The address and place id each count only when longer
        // than one character.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if(data.getStringExtra("address").length()>1)
                destinationInput.setText(data.getStringExtra("address"));

            String placeId = data.getStringExtra("place_id");

            if(placeId.length()>1) {



                insertDestinationButton.setText(getString(R.string.text_change_destine));

                // Coordinates from the picker are used directly when both are non-zero. Otherwise
                // the place id is resolved through Places. The single & evaluates both extras and
                // gives the same result as &&.
                if(data.getDoubleExtra("latitude", 0) != 0
                        & data.getDoubleExtra("longitude", 0) != 0) {
                    LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0),
                            data.getDoubleExtra("longitude", 0));
                    session.setDestinationLatLng(latLng);
                    updateDestinationMarker(latLng);

                    // Saving to the session first lets later route refreshes find the destination
                    // there.
                    addDestination(latLng);

                } else Places.GeoDataApi
                        .getPlaceById(apiClient, placeId)
                        .setResultCallback(new ResultCallback<PlaceBuffer>() {

                            @Override
                            public void onResult(PlaceBuffer places) {

                                // Only a successful lookup uses the first place in the buffer; a
                                // failed one leaves the destination unchanged.
                                if (places.getStatus().isSuccess()) {

                                    // Get the position of the place from the buffer.
                                    LatLng latLng = places.get(0).getLatLng();

                                    session.setDestinationLatLng(latLng);

                                    updateDestinationMarker(latLng);

                                    // submit the request destination immediately
                                    addDestination(latLng);

                                }

                                // The buffer is released on success and failure alike.
                                places.release();

                            }
                        });
            }
        }
    }

    /**
     * No work here; device positions arrive through onLatLngUpdated instead.
     */
    @Override
    public void onLocationUpdated(Location location) {

    }

    @Override
    public void onFirstLocation(Location location) {


    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    /**
     * Actions to be taken as soon as we have a
     * connected state from the location services...
     *
     * @param latLng LatLng Location
     */
    private void onLocationReady(LatLng latLng) {

        // Called once from the Play services connection. It places every marker it has data for
        // and then requests the route for the current phase.
        updateClientMarker(latLng);

        if (provider != null) {
            updateDriverMarker(new LatLng(provider.getLatitude(),
                    provider.getLongitude()), provider.getBearing(), provider.getVehicleTypeId());
        }
        // The pickup pin sits at the session's current position, not at the fused fix.
        updateOriginMarker(session.getCurrentLatLng());
        if (session.getDestinationLatLng() != null && session
                .getDestinationLatLng()
                .latitude != 0 && session.getDestinationLatLng()
                .longitude != 0)
            updateDestinationMarker(session.getDestinationLatLng());

        /*
        * Issue a path request to the provided settings...
        * */
        try {
            // During the trip the route runs pickup to destination, before it driver to pickup. A
            // missing marker skips the request, and any exception is only printed.
            if (tripInProgress) {
                if (originMarker != null && destinationMarker != null)
                    requestRoute(originMarker.getPosition(),
                            destinationMarker.getPosition());
            } else if (driverMarker != null && originMarker != null)
                requestRoute(driverMarker.getPosition(), originMarker
                        .getPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The camera is fitted again once map tiles have loaded, because projection bounds are not
        // meaningful before that.
        if (googleMap != null) googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                fitMapToMarkers();
            }
        });

    }


    private void initMap() {

        // The map arrives asynchronously; until onMapReady runs, googleMap is null and every
        // marker update returns early.
        if (googleMap == null) {
            ((MapView) rootView.findViewById(R.id.maptrip)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setCompassEnabled(false);

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            // Shows the info window and returns true, which also stops the map's
                            // default centring on the marker.
                            marker.showInfoWindow();

                            return true;
                        }
                    });

                    googleMap.setMyLocationEnabled(false);
                }
            });
        }


    }

    /**
     * Moves the map's camera to the given position...
     *
     * @param latLng LatLng
     */
    private void moveCameraTo(LatLng latLng) {
        // Recentres without changing zoom; googleMap must already be set.
        CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
        googleMap.moveCamera(update);
    }

    /**
     * Updates the driver's marker with the given LatLng...
     *
     * @param latLng  LatLng
     * @param bearing bearing reported for the driver
     * @param version type used to pick the marker's icon
     */
    private void updateDriverMarker(LatLng latLng, double bearing, double version) {
        // Places or moves the driver marker, then rotates it toward its direction of travel.
        if (latLng == null || googleMap == null || !isVisible()) {
            return;
        }

        if (driverMarker == null) { // we first create the marker according
            // to the provided latitude and longitude...

            String iconName = "";
            BitmapDescriptor icon;
            // The last vehicle type whose value equals version wins. Its map icon name is the text
            // after the final "/", e.g. "a/b/car.png" gives "car.png", which fromFile loads from
            // the app's internal files.
            if (vehicleTypes != null) {
                for (int i = 0; i < vehicleTypes.size(); i++) {
                    if (vehicleTypes.get(i).getSubCategoryScreenVisible() == version) {
                        try {
                            iconName = vehicleTypes.get(i).getIconMaps().substring(vehicleTypes.get(i).getIconMaps().lastIndexOf("/") + 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                icon = BitmapDescriptorFactory.fromFile(iconName);
            } else icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_driver);

            MarkerOptions mo = new MarkerOptions();
            mo.position(latLng);
            mo.title(getString(R.string.text_drive_location));

            // Without an icon name the default provider pin is used. An exception while adding
            // falls back to the same pin.
            if (!iconName.equals("")) {
                try {
                    mo.icon(icon);
                    driverMarker = googleMap.addMarker(mo);
                } catch (Exception e) {// load the default pin when the icon is not found
                    mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_provider));
                    driverMarker = googleMap.addMarker(mo);
                    e.getStackTrace();
                }
            } else {
                mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_provider));
                driverMarker = googleMap.addMarker(mo);
            }

        } else { // if it's not null, we just set its position
            driverMarker.setPosition(latLng);
            Location lastDriverLocation = new Location("");
            lastDriverLocation.setLatitude(latLng.latitude);
            lastDriverLocation.setLongitude(latLng.longitude);
            lastDriverLocation.setBearing((float) bearing);


            // Moving an existing marker may reframe the camera; creating it does not.
            fitMapToMarkers();
        }

        /*
        * Set the rotation according to the differential between last / next location...
        * */
        Location lastDriverLocation = new Location("");
        Location nextDriverLocation = new Location("");

        lastDriverLocation.setLatitude(lastDriverLat);
        lastDriverLocation.setLongitude(lastDriverLng);


        nextDriverLocation.setLatitude(latLng.latitude);
        nextDriverLocation.setLongitude(latLng.longitude);

        // bearingTo gives degrees east of true north from the last recorded point to the new one;
        // due east gives about 90.
        float rotation = lastDriverLocation.bearingTo(nextDriverLocation);

        // The marker already sits at latLng, so this compares the stored point with the new one.
        // Rotation and the stored point change only when the driver moves.
        if (lastDriverLat != driverMarker.getPosition().latitude || lastDriverLng != driverMarker.getPosition()
                .longitude) {
            routeDirty = true;
            driverMarker.setRotation(rotation);
            lastDriverLat = latLng.latitude;
            lastDriverLng = latLng.longitude;
        }
    }

    /**
     * Updates the origin marker with the given LatLng...
     * @param latLng LatLng
     */
    private void updateOriginMarker(LatLng latLng) {
        // Places or moves the pickup marker and reframes; it needs a map and a visible fragment.
        if (latLng == null || googleMap == null || !isVisible()) {
            return;
        }

        if (originMarker == null) { // we first create the marker according
            // to the provided latitude and longitude...
            MarkerOptions mo = new MarkerOptions();
            mo.position(latLng);
            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client_org));
            mo.title(getString(R.string.text_origin_pin_title));

            originMarker = googleMap.addMarker(mo);

        } else { // if it's not null, we just set its position
            originMarker.setPosition(latLng);
        }
        fitMapToMarkers();
    }




    /**
     * Places or moves the destination marker...
     *
     * @param latLng LatLng
     */
    private void updateDestinationMarker(LatLng latLng) {
        // Places or moves the destination marker without reframing; callers reframe when needed.
        if (latLng == null || googleMap == null || !isVisible()) {
            return;
        }

        if (destinationMarker == null) { // we first create the marker according
            // to the provided latitude and longitude...
            MarkerOptions mo = new MarkerOptions();
            mo.position(latLng);
            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable
                    .pin_client_destination));
            mo.title(getString(R.string.text_destination_pin_title));

            destinationMarker = googleMap.addMarker(mo);

        } else { // if it's not null, we just set its position
            destinationMarker.setPosition(latLng);
        }
    }


    /**
     * Fit the map's camera in order to see the provider's current
     * location and our client's current location at the same time...
     */
    private void fitMapToMarkers() {
        // Moves the camera only when needed: the zoom is below 15 or a relevant marker is
        // off-screen. Any exception, including a map that is not ready, is only printed.
        try {
            if (clientMarker != null && driverMarker != null &&
                    destinationMarker != null && originMarker != null) {

                float minZoom = 15;
                LatLngBounds bnd = googleMap.getProjection().getVisibleRegion().latLngBounds;


                // During the trip the camera follows the driver at zoom 15 whenever the driver or
                // the destination leaves the view.
                if (tripInProgress) {
                    if (googleMap.getCameraPosition().zoom < minZoom || !bnd.contains(new LatLng(driverMarker.getPosition()
                            .latitude, driverMarker.getPosition().longitude)) || !bnd
                            .contains(new LatLng(destinationMarker
                                    .getPosition().latitude, destinationMarker.getPosition().longitude))) {
                        CameraUpdate update = CameraUpdateFactory
                                .newLatLngZoom(new LatLng(driverMarker.getPosition()
                                .latitude, driverMarker.getPosition().longitude), minZoom);
                        // just move the camera to the driver's location...
                        googleMap.moveCamera(update);
                    }

                } else if (!providerAssigned) {
                    // Before a driver is assigned, all four markers are fitted with 30 px padding
                    // whenever any of them leaves the view.
                    if (googleMap.getCameraPosition().zoom < minZoom || !bnd.contains(new LatLng(clientMarker.getPosition()
                            .latitude, clientMarker.getPosition().longitude)) || !bnd
                            .contains(new LatLng(driverMarker.getPosition()
                                    .latitude, driverMarker.getPosition().longitude)) || !bnd
                            .contains(new LatLng(originMarker.getPosition()
                                    .latitude, originMarker.getPosition().longitude)) || !bnd
                            .contains(new LatLng(destinationMarker
                                    .getPosition().latitude, destinationMarker.getPosition().longitude))) {

                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        boundsBuilder.include(new LatLng(clientMarker.getPosition().latitude, clientMarker.getPosition()
                                .longitude));
                        boundsBuilder.include(new LatLng(originMarker.getPosition().latitude, originMarker
                                .getPosition().longitude));
                        boundsBuilder.include(new LatLng(destinationMarker.getPosition().latitude, destinationMarker
                                .getPosition().longitude));
                        boundsBuilder.include(new LatLng(driverMarker.getPosition().latitude, driverMarker.getPosition().longitude));

                        LatLngBounds mapBounds = boundsBuilder.build();
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngBounds(mapBounds, 30));
                    }
                } else if (googleMap.getCameraPosition().zoom < minZoom || !bnd.contains(new LatLng(driverMarker.getPosition()
                        .latitude, driverMarker.getPosition().longitude)) || !bnd
                        .contains(new LatLng(originMarker.getPosition()
                                .latitude, originMarker.getPosition().longitude))) {

                    // With a driver assigned but not riding yet, the camera centres on the driver
                    // at zoom 15 whenever the driver or the pickup leaves the view.
                    CameraUpdate update = CameraUpdateFactory
                            .newLatLngZoom(new LatLng(driverMarker.getPosition()
                            .latitude, driverMarker.getPosition().longitude), minZoom);
                    googleMap.moveCamera(update);

                }
            } else if (clientMarker != null && driverMarker != null) {
                // With only the client and driver markers, both are fitted with 15 px padding, but
                // only on the first fit.
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(new LatLng(clientMarker.getPosition().latitude, clientMarker.getPosition()
                        .longitude));
                boundsBuilder.include(new LatLng(driverMarker.getPosition().latitude, driverMarker.getPosition().longitude));

                LatLngBounds mapBounds = boundsBuilder.build();

                LatLngBounds bnd = googleMap.getProjection().getVisibleRegion().latLngBounds;
                float minZoom = 15;

                if (googleMap.getCameraPosition().zoom < minZoom || !bnd.contains(new LatLng
                        (clientMarker
                                .getPosition().latitude, clientMarker
                        .getPosition().longitude)) || !bnd
                        .contains(new LatLng(driverMarker.getPosition()
                                .latitude, driverMarker.getPosition().longitude))) {

                    try {
                        if (firstBoundsFit) {
                            googleMap.moveCamera(CameraUpdateFactory
                                    .newLatLngBounds(mapBounds, 15));
                            firstBoundsFit = false;
                        }
                    } catch (Exception ex) {
                        Log.e(AppConstants.tagName, ex.getMessage());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
    * Requests the driver's current location from the server...
    */
    private void fetchDriverLocation() {
        // GET with code 10 that passes id, token and request_id in the query; the code 10 answer
        // moves the driver marker and restores the permit.
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(activity).requestLocationUrl + "id=" + new SessionManager(activity).getUserId() +
                "&token=" + new SessionManager(activity).getToken() + "&request_id=" + new SessionManager(activity).getRequestId());

        FormRequest req = new FormRequest(Request.Method.GET, requestParams, 10, this, this);
        tripQueue.add(req);
    }

    /**
    * Fetches the current status of the request so the user
    * is properly updated about the trip status from beginning to end...
    */
    private void fetchRequestStatus(String requestId) {
        // GET with code 9 for any request id. Both the status timer and onCreateView call it.
        HashMap<String, String> params = new HashMap<>();

        params.put("url", new ApiUrls(activity).requestUrl + "id=" + new SessionManager(activity).getUserId() +
                "&token=" + new SessionManager(activity).getToken() + "&request_id=" + requestId);

        // A GET with result code 9, handled as the request status result.
        FormRequest req = new FormRequest(Request.Method.GET, params, 9, this, this);
        tripQueue.add(req);
    }


    /**
     * Sends the selected destination of the trip to the server...
     */
    private void addDestination(LatLng latLng) {
        // Posts the chosen destination with code 37, together with the address text currently in
        // the destination box. Offline, a toast is shown and nothing is sent.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), activity);
            return;
        }


        if (latLng != null) {
            AppUtils.showLoadingDialog(activity, getString(R.string.text_adding_dest), true, null);


            requestParams = new HashMap<>();
            requestParams.put("url", new ApiUrls(activity).setDestinationUrl);
            requestParams.put("id", String.valueOf(activity.userSession.getUserId()));
            requestParams.put("token", String.valueOf(activity.userSession.getToken()));
            requestParams.put("request_id", String.valueOf(activity.userSession.getRequestId()));
            requestParams.put("dest_lat", String.valueOf(latLng.latitude));
            requestParams.put("dest_long", String.valueOf(latLng.longitude));
            requestParams.put("dest_address", destinationInput.getText().toString());


            FormRequest req = new FormRequest(Request.Method.POST, requestParams,
                    37, TripFragment.this,
                    TripFragment.this);

            tripQueue.add(req);
        }

    }

    /**
     * Attempts to cancel the issued request immediately with the
     * given parameters...
     */
    private void cancelRequest(String cancelReason) {
        // Posts the cancellation with code 13; the reason may be "". Offline, a toast is shown and
        // nothing is sent.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), activity);
            return;
        }
        AppUtils.showLoadingDialog(activity, getString(R.string
                .text_canceling_request), true, null);


        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(activity).cancelRequestUrl);
        requestParams.put("id", String.valueOf(activity.userSession.getUserId()));
        requestParams.put("token", String.valueOf(activity.userSession.getToken()));
        requestParams.put("request_id", String.valueOf(activity.userSession.getRequestId()));
        requestParams.put("reason_cancellation", String.valueOf(cancelReason));

        FormRequest req = new FormRequest(Request.Method.POST, requestParams,
                13, TripFragment.this,
                TripFragment.this);

        tripQueue.add(req);


    }

    /**
    * Shows on screen the payment mode the user has currently selected...
    */
    private void updatePaymentView() {
        // Mode 0 shows the saved card, or a generic card when none is saved, 2 shows voucher, and
        // any other value shows cash.
        int type = session.getPaymentMode();
        if (type == 0) {
            int cards = session.getCardCount();
            if (cards > 0) {
                String cardBrand = session.getCardBrand();

                // The last four digits follow a masked prefix, e.g. "**** **** **** 1234". Brands
                // not listed below keep this text and the previous icon.
                paymentView.setText(String.format("**** **** **** %s", session.getCardLastFour()));

                if (cardBrand.equalsIgnoreCase("VISA")) {
                    paymentIcon.setImageResource(R.drawable.ub__creditcard_visa);
                } else if (cardBrand.equalsIgnoreCase("DISCOVER")) {
                    paymentIcon.setImageResource(R.drawable.ub__creditcard_discover);
                } else if (cardBrand.equalsIgnoreCase("MASTER CARD") || cardBrand
                        .equalsIgnoreCase("MASTERCARD")) {
                    paymentIcon.setImageResource(R.drawable.ub__creditcard_mastercard);
                } else if (cardBrand.equalsIgnoreCase("DINERS CLUB") || cardBrand
                        .equalsIgnoreCase("DINERSCLUB")) {
                    paymentIcon.setImageResource(R.drawable.ub__creditcard_diners);
                    // Diners keeps only the digits of the stored value, e.g. "12-34" becomes
                    // "1234".
                    paymentView.setText(String.format("**** **** **** %s",
                            session.getCardLastFour().replaceAll("\\D+", "")));
                } else if (cardBrand.equalsIgnoreCase("JCB")) {
                    paymentIcon.setImageResource(R.drawable.ub__creditcard_jcb);
                } else if (cardBrand.equalsIgnoreCase("AMERICAN EXPRESS") || cardBrand
                        .equalsIgnoreCase("AMERICANEXPRESS") || cardBrand
                        .equalsIgnoreCase("AMEX")) {
                    paymentIcon.setImageResource(R.drawable.ub__creditcard_amex);
                    paymentView.setText(String.format("**** **** **** %s",
                            session.getCardLastFour()));
                }
            } else {
                paymentIcon.setImageResource(R.drawable.card);
                paymentView.setText(getResources().getString(R.string.text_default_card));
            }

        } else if (type == 2) {
            paymentIcon.setImageResource(R.drawable.card);
            paymentView.setText(getResources().getString(R.string.text_voucher_payment_trip));
        } else {
            paymentIcon.setImageResource(R.drawable.cash);
            paymentView.setText(getResources().getString(R.string.text_cash_payment_trip));
        }


    }

    /**
    * Prompts the user to insert the promo code...
    */
    public void showPromoDialog() {

        // Lets the user type a promo code and validates it with code 70; the dialog is pre-filled
        // with the applied code.
        AlertDialog.Builder alertDialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getContext());
        }

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.text_promo_code));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.text_promo_code_message));

        final EditText promoInput = new EditText(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        promoInput.setLayoutParams(lp);

        // Input length is capped at AppConstants.DEFAULT_COUNT characters.
        promoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.DEFAULT_COUNT)});

        alertDialog.setView(promoInput);

        if (appliedPromoCode != null && !appliedPromoCode.equals("")) promoInput.setText(appliedPromoCode);

        // Cleared before showing, so an earlier entry is not submitted again by the btnAddCode
        // click.
        promoCodeInput = "";
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) return;


                        promoCodeInput = promoInput.getText().toString();

                        // user selected this promo code value
                        if (promoCodeInput.length() != 0) {
                            // Sends the trimmed text; an empty entry only resets the button label.
                            submitPromoCode(promoCodeInput.trim());
                        } else {
                            // nothing was specified...
                            if (promoButton == null)
                                promoButton = (Button) rootView
                                        .findViewById(R.id.CodePromotional);
                            promoButton
                                    .setText(getString(R.string.text_insert_promo_code));
                        }
                    }
                });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) return;
                        dialog.cancel();
                        InputMethodManager immister;
                        if (getActivity() != null) {
                            immister = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (immister != null) {
                                immister.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
        if (getActivity() != null) {
            InputMethodManager imm3 = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            if (imm3 != null) {
                imm3.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Submits the user's selected promo code value to the
     * server for further evaluation...
     */
    private void submitPromoCode(String promoCode) {

        // Validates a code with code 70, sending the client marker's position, so the client
        // marker must already exist. Offline, a toast is shown and nothing is sent.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), activity);
            return;
        }

        AppUtils.showLoadingDialog(activity, getString(R.string
                .text_apply_promo), true, null);

        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(activity).applyPromoValidUrl);
        requestParams.put("token", activity.userSession.getToken());
        requestParams.put("id", activity.userSession.getUserId());
        requestParams.put("promo_code", promoCode);
        requestParams.put("latitude", String.valueOf(clientMarker.getPosition().latitude));
        requestParams.put("longitude", String.valueOf(clientMarker.getPosition().longitude));



        FormRequest req = new FormRequest(Request.Method.POST, requestParams, 70, TripFragment.this, TripFragment.this);
        tripQueue.add(req);
    }


    /**
     * Second step after a successful code 70 validation. It sends promoCodeInput with code 39,
     * whose answer stores the code in the session.
     */
    private void applyPromoCode() {
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), activity);
            return;
        }

        AppUtils.showLoadingDialog(activity, getString(R.string
                .text_apply_promo), true, null);

        HashMap<String, String> params = new HashMap<>();
        params.put("url", new ApiUrls(activity).applyPromoUrl);
        params.put("token", activity.userSession.getToken());
        params.put("id", activity.userSession.getUserId());
        params.put("promo_code", promoCodeInput.trim());


        FormRequest req = new FormRequest(Request.Method.POST, params, 39, TripFragment.this, TripFragment.this);
        tripQueue.add(req);
    }

    /**
     * Tells the user that the request has been cancelled...
     */
    private void showRequestCancelledDialog() {

        // The only button sends the user back to the request screen with -1.
        if (!isAdded()) return;

        AlertDialog.Builder alertDialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getContext());
        }

        // Setting Dialog Message
        final String noDriverMsg = activity.getResources().getString(R.string.request_cancel_message);

        // Setting Dialog Title
        alertDialog.setTitle(null)

                // Setting Dialog Message
                .setMessage(noDriverMsg)

                        // Setting Positive "Yes" Button
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) return;
                        // load the request fragment again so the user can try again...
                        activity.openRequestFragment(-1);
                    }
                }).show();
    }

    /**
     * Draws the route on the map from the stored route points...
     */
    private void drawRouteOverlay() {
        // Draws the points from the code 22 answer as a 15 px geodesic line in color_transparent,
        // then empties the list so the next path answer starts fresh.
        routeOptions = new PolylineOptions();
        routeOptions.addAll(routePoints);
        routeOptions.width(15.0F);
        routeOptions.geodesic(true);
        routeOptions.color(getResources().getColor(R.color
                .color_transparent));
        if (googleMap != null && isVisible()) googleMap.addPolyline(routeOptions);
        routePoints.clear();
    }


    /**
     * Creates the client marker hidden, so during approach only the pickup pin shows; status 5
     * makes it visible.
     */
    private void updateClientMarker(LatLng latLng) {
        if (latLng == null || googleMap == null || !isVisible()) return;

        if (clientMarker == null) { // we first create the marker according
            // to the provided latitude and longitude...
            MarkerOptions mo = new MarkerOptions();
            mo.position(latLng);
            mo.visible(false);
            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable
                    .pin_client_org));
            mo.title(getString(R.string.text_my_location));
            clientMarker = googleMap.addMarker(mo);

        } else { // if it's not null, we just set its position
            clientMarker.setPosition(latLng);
        }

        fitMapToMarkers();

    }

    /**
     * Runs a periodic task which fetches
     * the latest status of the request...
     */
    private class ProviderPollTask extends TimerTask {

        @Override
        public void run() {
            // Same permit hand-off as the location task: only a status answer, an error or
            // startProviderPolling sets providerPollPending again.
            if (providerPollPending) {

                providerPollPending = false;
                fetchRequestStatus(String.valueOf(activity.userSession.getRequestId()));
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                // The user interface has moved to the background.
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
     * Steps are cumulative: step 3, for example, checks and darkens accepted, started and arrived.
     * Step 5 and unknown codes change nothing.
     */
    private void highlightStatusStep(int code) {

        switch (code) {
            case 1: //Job Accepted
                jobAcceptedCheck.setImageResource(R.drawable.checkbox);
                jobAcceptedLabel.setTextColor(getResources().getColor(R.color.black));
                break;
            case 2: //Provider Started
                jobAcceptedCheck.setImageResource(R.drawable.checkbox);
                jobAcceptedLabel.setTextColor(getResources().getColor(R.color.black));
                providerStartedCheck.setImageResource(R.drawable.checkbox);
                providerStartedLabel.setTextColor(getResources().getColor(R.color.black));
                break;
            case 3: //Provider Arrived
                jobAcceptedCheck.setImageResource(R.drawable.checkbox);
                jobAcceptedLabel.setTextColor(getResources().getColor(R.color.black));
                providerStartedCheck.setImageResource(R.drawable.checkbox);
                providerStartedLabel.setTextColor(getResources().getColor(R.color.black));
                providerArrivedCheck.setImageResource(R.drawable.checkbox);
                providerArrivedLabel.setTextColor(getResources().getColor(R.color.black));
                break;
            case 4: //Trip Started
                jobAcceptedCheck.setImageResource(R.drawable.checkbox);
                jobAcceptedLabel.setTextColor(getResources().getColor(R.color.black));
                providerStartedCheck.setImageResource(R.drawable.checkbox);
                providerStartedLabel.setTextColor(getResources().getColor(R.color.black));
                providerArrivedCheck.setImageResource(R.drawable.checkbox);
                providerArrivedLabel.setTextColor(getResources().getColor(R.color.black));
                tripStartedCheck.setImageResource(R.drawable.checkbox);
                tripStartedLabel.setTextColor(getResources().getColor(R.color.black));
                break;
            case 5: //Completed
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches every FormRequest answer by its code. Codes 3 and 28 break out of the switch into
     * the route block at the end; every other code returns from its case.
     */
    @Override
    @SuppressLint("NewApi")
    public void onUploadResult(final String responseString, int codeRequest) {
        // A fresh SessionManager is created on each answer before the status code reads it.
        session = new SessionManager(activity);

        // While the fragment is not visible an answer is dropped, so codes 9 and 10 do not restore
        // their permits here; the restart in onResume sets them again.
        if (!isVisible()) return;

        switch (codeRequest) {

            case 3: // draws the trip path

                AppUtils.dismissLoading();
                if (!TextUtils.isEmpty(responseString)) {

                    // Parsing runs off the main thread and drawing runs on it. The previous
                    // overlay is removed first, so only one such line stays, and the camera then
                    // fits the client and driver with 50 px padding.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            new ResponseParser(activity).parseRoute(responseString, routeInfo);

                            ArrayList<Leg> legs = routeInfo.getLegs();
                            routePoints = new ArrayList<>();
                            routeOptions = new PolylineOptions();
                            routeOptions.geodesic(true);

                            for (int i = 0; i < legs.size(); i++) {
                                List<LatLng> modifiedPoints = legs.get(i).getPoints();
                                routePoints.addAll(modifiedPoints);
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (routeOverlay != null)
                                        routeOverlay.remove();
                                    routeOptions.addAll(routePoints);
                                    routeOptions.width(15.0F);
                                    routeOptions.geodesic(true);
                                    routeOptions.color(getResources().getColor(R.color.skyblue));
                                    routeOverlay = googleMap
                                            .addPolyline(routeOptions);

                                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                    boundsBuilder.include(clientMarker.getPosition());
                                    boundsBuilder.include(driverMarker.getPosition());

                                    LatLngBounds mapBounds = boundsBuilder.build();

                                    googleMap.animateCamera(CameraUpdateFactory
                                            .newLatLngBounds(mapBounds,
                                                    50));
                                }
                            });
                        }
                    }).start();
                }

                // Break instead of return sends code 3 on into the shared route block after the
                // switch.
                break;

            case 13: // cancel request
                // After cancelling, the request is cleared and MainDrawerActivity is started
                // again, so the request screen is shown from scratch.
                activity.userSession.clearRequest();

                // stop processing both the driver's polling and provider's polling
                stopProviderPolling();
                stopLocationPolling();

                AppUtils.dismissLoading();

                // just open the main drawer activity again
                Intent cancelRequestIntent = new Intent(getActivity(),
                        MainDrawerActivity.class);
                startActivity(cancelRequestIntent);
                return;

            case 16:
                AppUtils.dismissLoading();
                return;

            // Points from the server's path are appended to routePoints and drawn;
            // drawRouteOverlay then empties the list.
            case 22: // request path
                AppUtils.dismissLoading();
                activity.requestStatusStore.parseLocations(responseString, routePoints);
                drawRouteOverlay();
                return;

            case 37: // add destination
                AppUtils.dismissLoading();
                Toast.makeText(getContext(),R.string.destino_atualizado,Toast.LENGTH_SHORT).show();


                // refresh the route once the trip has started
                if (providerStatus >= 5 && activity.requestStatusStore.isSuccess(responseString)
                        && getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (tripInProgress)
                                    requestRoute(clientMarker.getPosition(), session
                                            .getDestinationLatLng());
                                else
                                    requestRoute(driverMarker.getPosition(), originMarker
                                            .getPosition());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                return;

            case 39: // apply promo code
                AppUtils.dismissLoading();

                if (activity.requestStatusStore.isSuccess(responseString)) {
                    activity.userSession.setPromoCode(promoCodeInput.trim());
                    appliedPromoCode = promoCodeInput.trim();
                }
                return;

            case 70: // validate promo code
                AppUtils.dismissLoading();

                if (activity.requestStatusStore.isSuccess(responseString)) {
                    AppUtils.showToast(getString(R.string.text_promo_code_valid), activity);
                    activity.userSession.setPromoCode(promoCodeInput.trim());
                    promoButton.setText(getString(R.string.text_change_promo_code));
                    appliedPromoCode = promoCodeInput.trim();
                    applyPromoCode();
                    return;
                }
                AppUtils.showToast(new ResponseParser(getActivity()).parseErrorMessage(responseString), getActivity());
                promoCodeInput = "";
                promoButton.setText(getString(R.string.text_insert_promo_code));
                return;

            // A successful status answer refreshes the driver card and applied promo, then acts on
            // the status; a failed one only restores the poll permit.
            case 9: // request status

                if (activity.requestStatusStore.isSuccess(responseString)) {

                    provider = activity.requestStatusStore.parseProviderWithBill(responseString);
                    bindProvider(provider);
                    appliedPromoCode = activity.requestStatusStore.parsePromoCode(
                            responseString);
                    switch(activity.requestStatusStore.parseRequestStatus(responseString)) {
                        case 2:
                            try {
                                if (session != null && !session.isAppInBackground() && !acceptedNotified) {
                                    vibrateDevice();
                                    notifyStatus(getString(R.string.text_job_accepted));
                                    acceptedNotified = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            statusView.setText(htmlToSpanned(getString(R.string.text_job_accepted)));
                            highlightStatusStep(1);
                            // The driver-to-client route is requested on each accepted status
                            // until the first directions answer has been drawn.
                            if(routeRequestCount==0)
                                requestRoute(new LatLng(provider.getLatitude(), provider.getLongitude()), userLatLng);
                            providerPollPending = true;
                            providerAssigned = false;
                            arrivedAtPickup = false;
                            return;
                        case 3:
                            try {
                                // && binds tighter than ||, so this reads: no session, or
                                // foreground and not yet notified and notifiedFlags[1][0] unset.
                                if (session == null || !session.isAppInBackground() && !startedNotified && !notifiedFlags[1][0]) {
                                    vibrateDevice();
                                    notifyStatus(getString(R.string.text_provider_started));
                                    startedNotified = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            statusView.setText(htmlToSpanned(getString(R.string.text_provider_started)));
                            highlightStatusStep(2);
                            providerPollPending = true;
                            providerAssigned = true;
                            arrivedAtPickup = false;
                            return;
                        case 4:
                            try {
                                if (session == null || !session.isAppInBackground() && !arrivedNotified) {
                                    vibrateDevice();
                                    notifyStatus(getString(R.string.text_provider_arrvied));
                                    arrivedNotified = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            statusView.setText(htmlToSpanned(getString(R.string.text_provider_arrvied)));
                            highlightStatusStep(3);
                            providerPollPending = true;
                            tripInProgress = false;
                            providerAssigned = true;
                            arrivedAtPickup = true;
                            return;
                        case 5:
                            try {
                                if (session == null || !session.isAppInBackground() && !tripStartNotified) {
                                    vibrateDevice();
                                    // The forced refresh via 12 happens only when this
                                    // notification actually runs.
                                    pollCounter = 12;
                                    notifyStatus(getString(R.string.text_trip_started));
                                    tripStartNotified = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            statusView.setText(htmlToSpanned(getString(R.string.text_trip_started)));
                            highlightStatusStep(4);
                            // The trip path is requested once per fragment, as in the broadcast
                            // receiver.
                            if(!tripRequestSent) {
                                tripRequestSent = true;
                                fetchRouteToClient(String.valueOf(activity.userSession.getRequestId()));
                            }
                            cancelTripButton.setVisibility(View.GONE);
                            promoButton.setTextSize(largeTextSize);
                            providerPollPending = true;
                            tripInProgress = true;
                            providerAssigned = true;
                            arrivedAtPickup = true;
                            try {
                                // The client pin replaces the pickup pin for the ride; exceptions
                                // for missing markers are ignored.
                                clientMarker.setVisible(true);
                                originMarker.setVisible(false); //disabling origin marker
                            } catch (Exception e) {}
                            return;
                        case 6:
                            // Polling stops for good here; showProviderInfo takes over the end of
                            // the trip.
                            vibrateDevice();
                            stopProviderPolling();
                            providerAssigned = false;
                            tripInProgress = false;
                            arrivedAtPickup = false;

                            if (notificationPopup.isShowing())
                                notificationPopup.dismiss();
                            if (statusPopup.isShowing())
                                statusPopup.dismiss();
                            // The record from the response replaces the one shown. The note and
                            // elapsed time text gathered during the trip are attached before it is handed
                            // to showProviderInfo.
                            provider = activity.requestStatusStore.parseProviderWithBill(responseString);
                            provider.setNote(pendingNote);
                            provider.setElapsedTimeText(elapsedTimeText);
                            activity.showProviderInfo(provider);

                            return;
                        case 7:
                            // Clears the once-only flags and the promo, then returns to the
                            // request screen if in the foreground, without setting the poll permit
                            // again.
                            tripStartNotified = arrivedNotified = startedNotified = acceptedNotified = false;
                            appliedPromoCode = null;
                            if (!session.isAppInBackground()) activity.openRequestFragment(0);
                            return;
                        case 9:
                            stopProviderPolling();
                            tripInProgress = false;
                            providerAssigned = false;
                            arrivedAtPickup = false;

                            if (notificationPopup.isShowing())
                                notificationPopup.dismiss();
                            if (statusPopup.isShowing())
                                statusPopup.dismiss();

                            showRequestCancelledDialog();
                            return;
                        default:
                            return;
                    }

                }
                // repeat the provider poll
                providerPollPending = true;
                return;

            case 10: // driver location
                Log.i("get_request_location", "teste");

                if (activity.requestStatusStore.isSuccess(responseString)) {
                    // Counts only successful answers; at 12 or more the route is refreshed below.
                    pollCounter++;

                    DriverLocation driverLocation = activity.requestStatusStore.parseNearbyProvider(responseString);

                    // Without a usable position the permit is restored and nothing else happens.
                    if (driverLocation == null || !isVisible() ||
                            driverLocation.getLatLng() == null) {
                        locationPollActive = true;
                        return;
                    }

                    updateDriverMarker(driverLocation.getLatLng(), driverLocation.getBearing(), provider.getVehicleTypeId());

                    // Riding, or assigned and still on the way to the pickup, refreshes the route
                    // about every 12 polls and updates the elapsed time.
                    if (tripInProgress || (providerAssigned && !arrivedAtPickup)) {
                        try {
                            if( pollCounter >= 12) {
                                pollCounter = 0;
                                if (tripInProgress)
                                    requestRoute(driverMarker.getPosition(), destinationMarker.getPosition());
                                else
                                    requestRoute(driverMarker.getPosition(), originMarker
                                        .getPosition());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The first such answer stores the current time as the request timestamp
                        // when the session still holds -1, so minutes count from then on.
                        long initTimestamp; //request min
                        if(activity.userSession.getRequestTimestamp() == -1) {
                          initTimestamp = System.currentTimeMillis();
                          activity.userSession.setRequestTimestamp(initTimestamp);
                        } else
                          initTimestamp = activity.userSession.getRequestTimestamp();
                        // Integer division gives whole minutes, e.g. 150000 ms / 60000 = 2, giving
                        // "2 " plus the minutes label.
                        elapsedTimeText = (System.currentTimeMillis() - initTimestamp)/60000L + " " +
                                getResources().getString(R.string.text_mins);

                    } else if (providerAssigned) {
                        // Reached when the driver has arrived but the trip has not started; the
                        // route from driver to pickup is refreshed on the same 12-poll cycle.
                        try {
                            if( pollCounter >= 12) {
                                pollCounter = 0;
                                if (tripInProgress)
                                    requestRoute(originMarker.getPosition(), destinationMarker.getPosition());
                                else
                                    requestRoute(driverMarker.getPosition(), originMarker
                                            .getPosition());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (activity.requestStatusStore.parseErrorMessage(responseString).contains("ID da Solicitação Não Encontrada")||
                           activity.requestStatusStore.parseErrorMessage(responseString).contains("ID da Solicitacao Nao Encontrada")||
                           activity.requestStatusStore.parseErrorMessage(responseString).contains("Request ID not found")){
                    // An error saying the request id is unknown, matched against three phrasings,
                    // ends the trip screen: the request is cleared, polling stops and the request
                    // screen opens.
                    activity.userSession.clearRequest();

                    // stop processing both the driver's polling and provider's polling
                    stopProviderPolling();
                    stopLocationPolling();

                    AppUtils.dismissLoading();
                    activity.openRequestFragment(0);
                }
                // Restores the permit after any answer; after stopLocationPolling the timer is
                // gone, so nothing reads it until polling starts again.
                locationPollActive = true;
                return;

            // Shows the trip duration; mode 0 uses eta_text and any other mode eta_text_2.
            case 27: // estimated time of arrival
                if (TextUtils.isEmpty(responseString) || !isAdded()) return;

                routeInfo = new Journey();
                activity.requestStatusStore.parseRoute(responseString,
                        routeInfo);
                if (etaMode == 0) {
                    etaView.setText(String.format("%s %s", routeInfo.getDurationText(), getString(R.string.eta_text)));
                } else {
                    etaView.setText(String.format("%s %s", routeInfo.getDurationText(), getString(R.string.eta_text_2)));
                }
                return;

            // Breaks into the shared route block after the switch.
            case 28:
                break;

            // Replaces the single directions polyline and sets the ETA text. Empty answers change
            // nothing and do not count toward routeRequestCount.
            case 29: //Draws Route from Google Directions Request
                if (!TextUtils.isEmpty(responseString)) {

                    final Journey journey = new Journey();

                    activity.requestStatusStore.parseRoute(responseString, journey);

                    final ArrayList<Leg> legs = journey.getLegs();

                    final ArrayList<LatLng> overviewPolyLine = new ArrayList<>();

                    PolylineOptions routePolylineOptions = new PolylineOptions();
                    routePolylineOptions.geodesic(true);
                    // Counted before drawing, so even an answer with no points ends the repeated
                    // status-2 route requests.
                    routeRequestCount++;


                    for (int i = 0; i < legs.size(); i++) {
                        List<LatLng> modifiedPoints = legs.get(i).getPoints();
                        overviewPolyLine.addAll(modifiedPoints);
                    }

                    //Remove Previous Route Drawn
                    if(routePolyline != null) {
                        // Removing the old polyline first keeps exactly one directions route on
                        // the map.
                        routePolyline.remove();
                    }

                    //Draw Directions Polyline using Google Maps
                    routePolylineOptions.addAll(overviewPolyLine);
                    routePolylineOptions.width(15.0F);
                    routePolylineOptions.color(getResources().getColor(R.color.color_text));
                    try {
                        if (googleMap != null) {
                            routePolyline = googleMap.addPolyline(routePolylineOptions);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Show Route and Distance in ETA Card
                    if (etaMode != 0 && tripInProgress) {
                        // The riding wording needs both etaMode 1 and an active trip; every other
                        // case uses the approach wording.
                        etaView.setText(String.format("%s %s", journey.getDurationText(), getString(R.string.eta_text_2)));
                    } else {
                        etaView.setText(String.format("%s %s", journey.getDurationText(), getString(R.string.eta_text)));
                    }
                }
                return;

            // Once the server has accepted it, the mode that was sent is selected and stored in the
            // session.
            case 30: // change payment mode
                // A refused change leaves the icons and the session's mode untouched.
                AppUtils.dismissLoading();
                if (!activity.requestStatusStore.isSuccess(responseString))
                    return;

                if (requestedPaymentMode == 0) {
                    selectedVoucherIcon.setVisibility(View.GONE);
                    selectedCashIcon.setVisibility(View.GONE);
                    selectedCardIcon.setVisibility(View.VISIBLE);
                    session.setPaymentMode(0);
                } else if (requestedPaymentMode == 2) {
                    selectedVoucherIcon.setVisibility(View.VISIBLE);
                    selectedCashIcon.setVisibility(View.GONE);
                    selectedCardIcon.setVisibility(View.GONE);
                    session.setPaymentMode(2);
                } else {
                    selectedVoucherIcon.setVisibility(View.GONE);
                    selectedCashIcon.setVisibility(View.VISIBLE);
                    selectedCardIcon.setVisibility(View.GONE);
                    session.setPaymentMode(1);
                }
                updatePaymentView();

                return;

            default:
                return;
        }

        // Reached only from codes 3 and 28. A non-empty route with at least one point asks for a
        // fresh route between the current ends: client to destination during the trip, driver to
        // pickup before it.
        if (!TextUtils.isEmpty(responseString)) {
            final Journey journey = new Journey();
            activity.requestStatusStore.parseRoute(responseString, journey);

            final ArrayList<Leg> legs = journey.getLegs();
            final ArrayList<LatLng> overviewPolyLine = new ArrayList<>();

            PolylineOptions routePolylineOptions = new PolylineOptions();
            routePolylineOptions.geodesic(true);

            for (int i = 0; i < legs.size(); i++) {
                List<LatLng> modifiedPoints = legs.get(i).getPoints();
                overviewPolyLine.addAll(modifiedPoints);
            }

            if (overviewPolyLine.size() > 0) try {
                if (tripInProgress)
                    requestRoute(clientMarker.getPosition(), session.getDestinationLatLng());
                else requestRoute(driverMarker.getPosition(), originMarker.getPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests the path of the trip from the server...
     */
    private void fetchRouteToClient(String id) {


        // GET with code 22; the loading dialog stays up until the code 22 answer dismisses it.
        AppUtils.showLoadingDialog(activity, getString(R.string.progress_loading), false, null);


        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(activity).requestPathUrl + "id=" + new SessionManager(activity).getUserId() +
                "&token=" + new SessionManager(activity).getToken() + "&request_id=" + id);

        FormRequest req = new FormRequest(Request.Method.GET, requestParams, 22, this, this);
        tripQueue.add(req);

    }

    /**
     * Asks the user to confirm sending the emergency message...
     */
    private void showEmergencyDialog() {
        // Asks the user to confirm the emergency message. The dialog is shown only while the
        // activity is alive and not finishing.
        AlertDialog.Builder alertDialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getContext());
        }

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string
                .text_emergency_button_title));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string
                .text_emergency_button_message));
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmergencySms();
                    }
                });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if (getActivity() != null && !getActivity().isFinishing()) alertDialog.show();
    }

    /**
     * Sends the emergency SMS request to the server...
     */
    private void sendEmergencySms() {

        // The host URL is followed by the path, user id, token and request id as consecutive
        // arguments.
        final String emergencyPostUrl = String.format(getString(R.string.host_url) + "%s%s%s%s%s%s",
                "emergency_sms?user_id=",
                session.getUserId(),
                "&token=",
                session.getToken(),
                "&request_id=",
                session.getRequestId());

        // Offline only shows a toast; the request is queued either way.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), activity);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("url", emergencyPostUrl);


        // POST with code 84; onUploadResult has no case for it, so its answer ends in the default
        // branch.
        FormRequest req = new FormRequest(Request.Method.POST, params, 84, this, this);

        tripQueue.add(req);
    }
}
