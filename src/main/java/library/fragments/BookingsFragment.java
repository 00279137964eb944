package library.fragments;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import java.util.ArrayList;
import java.util.HashMap;

import library.adapter.BookingAdapter;
import library.callback.Callback;
import library.component.MyFontTextView;
import library.model.Place;
import library.model.RouteRecord;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.SessionManager;

/**
 * The Booking Fragment displays list of user bookings.
 * <br>
 * User's request bills can be viewed from this screen
 * <br>
 * User can view bills of previous bookings
 */

public class BookingsFragment extends LoginFragment implements
        ComponentCallbacks2, AdapterView.OnItemClickListener, Callback {

    /**
     * Holds My Bookings list
     */
    private ListView listViewBookings;

    /**
     * Holds My Bookings data
     */
    private ArrayList<Place> bookings;

    /**
     * An instance of the {@link ResponseParser}
     */
    private ResponseParser responseParser;

    /**
     * Image and text
     * used to display a message if Bookings list is empty
     */
    private ImageView emptyLayout;
    private MyFontTextView emptyContentTextView;

    /**
     * An instance of the {@link SessionManager}
     */
    public SessionManager session;
    private HashMap<String, String> map;

    private void fetchTrips() {

        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            String noInternetMessage = getResources().getString(R.string.dialog_no_inter_message);
            AppUtils.showToast(noInternetMessage, drawerActivity);
        } else {
            String progressMessage = getResources().getString(R.string.progress_getting_trips);
            AppUtils.showLoadingDialog(drawerActivity, progressMessage, false, null);

            //create a map objects with params URL, TOKEN & ID
            map = new HashMap<>();
            map.put("url", new ApiUrls(drawerActivity).getFutureRequestUrl);
            map.put("token", session.getToken());
            map.put("id", session.getId());

            FormRequest fetchTripsRequest = new FormRequest(Request.Method.POST,
                    map, 43,
                    this, this);
            // The request is sent as a POST with tag 43; onUploadResult matches on 43 to fill
            // the list.
            requestQueue.add(fetchTripsRequest);
        }
    }

    /**
     * Method to fetch data of selected booking from server
     */
    private void fetchBookingData(String id) {
        map = new HashMap<>();
        // The detail request is a GET, so the id, token and request id are added to
        // the URL instead of being sent as form fields.
        map.put("url", new ApiUrls(drawerActivity).requestUrl+"id="+new SessionManager(drawerActivity).getId() +
                "&token="+new SessionManager(drawerActivity).getToken()+"&request_id=" + id);
        FormRequest bookingDetailsRequest = new FormRequest(Request.Method.GET,
                map, 9,
                this, this);
        requestQueue.add(bookingDetailsRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        drawerActivity.headerView.setVisibility(View.INVISIBLE);

        View view = inflater.inflate(R.layout.fragment_my_bookings, container, false);
        emptyLayout = (ImageView) view.findViewById(R.id.ivNoBookings);
        emptyContentTextView = (MyFontTextView) view.findViewById(R.id.tvNoTrips);

        //Assign listview
        listViewBookings = (ListView) view.findViewById(R.id.my_trips);
        //Set onclick listener
        listViewBookings.setOnItemClickListener(this);

        //Listen for click events for back Button
        drawerActivity.menuButton.setOnClickListener(this);

        return view;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set header title
        String headerMessage = getResources().getString(R.string.text_my_bookings);
        drawerActivity.setTitle(headerMessage);

        //Set back navigation icon
        drawerActivity.setMenuIcon(R.drawable.back);

        //Initialize Arraylist
        bookings = new ArrayList<>();

        //Initialize Session Manager
        session = new SessionManager(drawerActivity);

        //Initialize ResponseParser class
        responseParser = new ResponseParser(drawerActivity);

        drawerActivity.menuEnabled = true;

        fetchTrips();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int from) {
        // Any loading dialog is closed first, so every reply type, including one that fails to
        // parse, clears the dialog.
        AppUtils.forceDismissLoading();

        switch (from) {
            case 43:
                try {
                    // clear for new requests
                    bookings.clear();

                    responseParser.parseTrips(result, bookings);

                    if (bookings.size() > 0) {
                        listViewBookings.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        emptyContentTextView.setVisibility(View.GONE);
                    } else {
                        //show screen with no bookings
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyContentTextView.setVisibility(View.VISIBLE);
                        listViewBookings.setVisibility(View.GONE);

                        //padding for no booking text
                        emptyContentTextView.setPadding(0, 14, 0, 0);
                    }

                    //bind results to the listview with an adapter
                    BookingAdapter bookingAdapter = new BookingAdapter(drawerActivity, bookings);
                    // The adapter is rebuilt on each reply even when the list is empty.
                    listViewBookings.setAdapter(bookingAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                if (drawerActivity.resultParser.parseSuccessFlag(result)) {
                    // Statuses 2 to 6 open the trip detail and 7 opens the booking detail, both
                    // built from the provider and bill data. Any other status changes the request
                    // state to the stored request id.
                    switch (drawerActivity.resultParser.parseRequestStatus(result)) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            RouteRecord record = drawerActivity.resultParser.parseProviderWithBill(result);
                            drawerActivity.setMenuIcon(R.drawable.menu);
                            drawerActivity.showTripDetail(record);
                            break;
                        case 7:
                            drawerActivity.setMenuIcon(R.drawable.menu);
                            RouteRecord data = drawerActivity.resultParser.parseProviderWithBill(result);
                            drawerActivity.showBookingDetail(data);
                            break;
                        default:
                            drawerActivity.setRequestState(drawerActivity.sessionManager.getRequestId());
                            break;
                    }
                }

                break;
        }
    }

    @Override
    protected boolean validateInput() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // menuEnabled is cleared before acting so a second tap cannot open the drawer and reset
        // the state again. It is set back to true only in onCreate.
        if (v.getId() == R.id.btnActionMenu && drawerActivity.menuEnabled) {
            drawerActivity.menuEnabled = false;
            drawerActivity.setMenuIcon(R.drawable.menu);
            drawerActivity.drawerLayout.openDrawer(drawerActivity.drawerView);
            int requestId = 0;
            drawerActivity.setRequestState(requestId);
        }
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Place place = bookings.get(position);

        // Bookings marked "future" already have their details and are shown directly. Others store
        // their rank as the request id and fetch the details from the server.
        if (place.getKind().equalsIgnoreCase("future")) {
            drawerActivity.showTripDetail(place);
        } else {
            drawerActivity.sessionManager.setRequestId(place.getRequestId());
            fetchBookingData(String.valueOf(place.getRequestId()));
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
                if (map != null) {
                    map.clear();
                    map = null;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Listener to return to the map screen on back press
         */
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back press, acted on at key-up, replaces this screen with a new ride request
            // fragment instead of popping the back stack.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        //Navigate to map
                        RideRequestFragment rideFragment = RideRequestFragment.newInstance();
                        drawerActivity.setMenuIcon(R.drawable.menu);
                        drawerActivity.replaceFragment(rideFragment, false, AppConstants.mapFragmentTag);
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
