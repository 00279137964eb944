/*
 * Lets the user pick a trip destination and returns the choice to the calling activity as a result
 * Intent. The choice can come from Places autocomplete suggestions, from a tap on the saved home
 * or work address, or from places near the pickup point. Suggestions and saved addresses are
 * geocoded through the Geocoding web service via MultipartUploader. That reply arrives in
 * onUploadResult as type 77, which builds the result and finishes. Nearby places are fetched once
 * in onCreate through a Volley FormRequest of type 35, and a tap on one finishes at once with its
 * stored coordinates. SessionManager supplies pickup, home and work values and stores the chosen
 * destination.
 */
package library;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import library.adapter.PlaceAdapter;
import library.adapter.PlaceAutocompleteAdapter;
import library.model.Waypoint;
import library.network.FormRequest;
import library.network.MultipartUploader;
import library.network.ResponseParser;
import library.network.ResultListener;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.SessionManager;

/**
 * The activity is its own click listener for the clear, edit and saved-address views, and the
 * ResultListener for both network calls, so replies of every request type come back through
 * onErrorResponse and onUploadResult.
 */
public class AddressActivity extends BaseActivity implements ComponentCallbacks2, View.OnClickListener, ResultListener {
    public static Place selectedPlace;
    private SessionManager sessionManager;
    public ResponseParser placesHelper;
    /**
     * Replaced with a new list on each type 35 reply; the nearby row click handler indexes into
     * it, so it must be the same list the nearby adapter shows.
     */
    ArrayList<Waypoint> nearbyPlaces;
    int homeLength;
    int workLength;
    private GoogleApiClient apiClient;
    /**
     * Holds the url of the latest outgoing request; each call to geocodeAddress or
     * searchNearbyPlaces replaces it, and onTrimMemory clears it when the UI is hidden.
     */
    private HashMap<String, String> requestParams;
    private AutoCompleteTextView destinationInput;
    private AutoCompleteTextView homeInput;
    private AutoCompleteTextView workInput;

    private TextView homeText;
    private TextView workText;
    private LinearLayout homeTextLayout;
    private LinearLayout homeEditLayout;
    private LinearLayout workTextLayout;
    private LinearLayout workEditLayout;

    private ProgressBar progressBar;
    private ListView nearbyList;
    private PlaceAutocompleteAdapter destinationAdapter;
    private PlaceAutocompleteAdapter homeAdapter;
    private PlaceAutocompleteAdapter workAdapter;
    private PlaceAdapter nearbyListAdapter;
    private RequestQueue requestQueue;
    /**
     * Pickup point read from SessionManager in onCreate; when it is null no nearby search runs,
     * and the fare estimate branch of onClick shows a toast instead.
     */
    private LatLng pickupLatLng;
    private Activity activity;
    /**
     * The address and place id of the current choice are set before geocodeAddress runs and are
     * read when the type 77 reply builds the result Intent; onCreate resets both so a new screen
     * starts with none.
     */
    private String selectedAddress = null;
    private String selectedPlaceId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destination_popup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        selectedAddress = null;
        selectedPlaceId = null;
        activity = AddressActivity.this;
        // enableAutoManage ties the Places client to this activity's lifecycle, so it connects and
        // disconnects with it; the three adapters receive the client in onConnected and a null
        // client in onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.i("connection_failed", "connection_failed");
                    }
                })
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // The connection completes only after onCreate has returned, so the three
                        // adapters built further down already exist when this runs.
                        destinationAdapter.setGoogleApiClient(apiClient);
                        homeAdapter.setGoogleApiClient(apiClient);
                        workAdapter.setGoogleApiClient(apiClient);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e(AppConstants.tagName, "Google Places API connection suspended.");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        destinationAdapter.setGoogleApiClient(null);
                        homeAdapter.setGoogleApiClient(null);
                        workAdapter.setGoogleApiClient(null);
                        Log.e(AppConstants.tagName, "Google Places API connection suspended.");
                    }
                })
                .build();
        sessionManager = new SessionManager(getApplicationContext());
        placesHelper = new ResponseParser(this);
        requestQueue = Volley.newRequestQueue(this);
        // Read before the views are wired because the nearby search near the end of onCreate needs
        // it.
        pickupLatLng = sessionManager.getPickupLatLng();
        destinationInput = (AutoCompleteTextView) findViewById(R.id.etPopupDestination);
        homeInput = (AutoCompleteTextView) findViewById(R.id.etHomeAddress);
        workInput = (AutoCompleteTextView) findViewById(R.id.etWorkAddress);
        homeText = (TextView) findViewById(R.id.tvHomeAddress);
        workText = (TextView) findViewById(R.id.tvWorkAddress);
        // The saved home and work addresses fill both the read-only text views and the edit
        // inputs, so either layout shows the same value.
        homeText.setText(sessionManager.getHomeAddress());
        homeLength = homeText.getText().length();
        workText.setText(sessionManager.getWorkAddress());
        workLength = workText.getText().length();
        homeInput.setText(sessionManager.getHomeAddress());
        workInput.setText(sessionManager.getWorkAddress());

        homeTextLayout = (LinearLayout) findViewById(R.id.layoutHomeText);
        homeEditLayout = (LinearLayout) findViewById(R.id.layoutHomeEdit);
        workTextLayout = (LinearLayout) findViewById(R.id.layoutWorkText);
        workEditLayout = (LinearLayout) findViewById(R.id.layoutWorkEdit);
        // The text layouts act as buttons: in onClick a tap on a non-empty saved address makes it
        // the destination and geocodes it.
        homeTextLayout.setOnClickListener(this);
        workTextLayout.setOnClickListener(this);
        findViewById(R.id.imgClearDest).setOnClickListener(this);
        findViewById(R.id.imgClearHome).setOnClickListener(this);
        findViewById(R.id.imgClearWork).setOnClickListener(this);
        findViewById(R.id.btnEditHome).setOnClickListener(this);
        findViewById(R.id.btnEditWork).setOnClickListener(this);
        nearbyList = (ListView) findViewById(R.id.nearByList);
        progressBar = (ProgressBar) findViewById(R.id.pbNearby);

        // Each input has its own adapter, so the three suggestion lists stay apart and each item
        // listener reads predictions from the adapter of its own input.
        destinationAdapter = new PlaceAutocompleteAdapter(this, R.layout.autocomplete_list_text);
        destinationInput.setAdapter(destinationAdapter);

        homeAdapter = new PlaceAutocompleteAdapter(this, R.layout.autocomplete_list_text);
        homeInput.setAdapter(homeAdapter);

        workAdapter = new PlaceAutocompleteAdapter(this, R.layout.autocomplete_list_text);
        workInput.setAdapter(workAdapter);

        destinationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Showing the drop-down on focus opens the suggestion list as soon as the field is
        // entered; the isFinishing check skips it while the activity is closing.
        destinationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!activity.isFinishing()) {
                    if (destinationInput.hasFocus()) {
                        destinationInput.showDropDown();
                    }
                }
            }
        });
        homeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        homeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!activity.isFinishing()) {
                    if (homeInput.hasFocus()) {
                        homeInput.showDropDown();
                    }
                }
            }
        });
        // An AutoCompleteTextView keeps a single item click listener, so the handler set further
        // down replaces this empty one.
        homeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Tapping the work field empties it so a new search starts; taps on the home and
        // destination fields leave their text in place.
        workInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workInput.setText("");
            }
        });
        workInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!activity.isFinishing()) {
                    if (workInput.hasFocus()) {
                        workInput.showDropDown();
                    }
                }
            }
        });
        workInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The description is saved as the destination address before geocoding. If the prediction
        // is null, the stored address becomes null and selectedAddress keeps its previous value,
        // which is then geocoded.
        destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!activity.isFinishing()) {
                    PlaceAutocompleteAdapter.Prediction item = destinationAdapter.getPrediction(i);
                    sessionManager.setDestinationAddress(item != null ? String.valueOf(item.description) : null);
                    InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(destinationInput.getWindowToken(), 0);
                    if (item != null) {
                        selectedAddress = (String) item.description;
                        selectedPlaceId = (String) item.placeId;
                    }
                    // This handler does not finish the activity; the result is returned only from
                    // the type 77 reply in onUploadResult.
                    geocodeAddress(selectedAddress);
                }
            }
        });
        homeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!activity.isFinishing()) {
                    // Picking a home or work suggestion only saves that address and its place id
                    // and switches back to the text view. Unlike the destination flow, the screen
                    // does not close.
                    PlaceAutocompleteAdapter.Prediction item = homeAdapter.getPrediction(i);
                    String address = item != null ? String.valueOf(item.description) : null;
                    sessionManager.setHomeAddress(address);
                    sessionManager.setHomePlaceId(item != null ? String.valueOf(item.placeId) : null);
                    homeText.setText(address);
                    homeEditLayout.setVisibility(View.GONE);
                    homeTextLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        workInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!activity.isFinishing()) {
                    // Works like the home handler above, but for the work field and its session
                    // values.
                    PlaceAutocompleteAdapter.Prediction item = workAdapter.getPrediction(i);
                    String address = item != null ? String.valueOf(item.description) : null;
                    sessionManager.setWorkAddress(address);
                    sessionManager.setWorkPlaceId(item != null ? String.valueOf(item.placeId) : null);
                    workText.setText(address);
                    workEditLayout.setVisibility(View.GONE);
                    workTextLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The nearby search needs a pickup point for its location parameter; without one, the
        // progress bar and list keep the state the layout gives them.
        if (pickupLatLng != null) {
            searchNearbyPlaces();
        }
        nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!activity.isFinishing()) {
                    // The nearby adapter's item is an Integer index into nearbyPlaces, not a
                    // place, so the tapped row is mapped back to the list through it.
                    final int position = (Integer) nearbyListAdapter.getItem(i);
                    sessionManager.setDestinationAddress(nearbyPlaces.get(position).getAddress());
                    sessionManager.setDestinationName(nearbyPlaces.get(position).getName());
                    // No geocoding is needed here because the nearby place already carries its
                    // coordinates; this Intent has type "near" and the place name, where the
                    // geocoded result has type "auto" and an empty name.
                    Intent sendIntent = new Intent();
                    sendIntent.putExtra("type", "near");
                    sendIntent.putExtra("address", nearbyPlaces.get(position).getAddress());
                    sendIntent.putExtra("place_id", nearbyPlaces.get(position).getPlaceId());
                    sendIntent.putExtra("name", nearbyPlaces.get(position).getName());
                    sendIntent.putExtra("latitude", nearbyPlaces.get(position).getLatLng().latitude);
                    sendIntent.putExtra("longitude", nearbyPlaces.get(position).getLatLng().longitude);
                    setResult(RESULT_OK, sendIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Every level other than TRIM_MEMORY_UI_HIDDEN, listed or not, reaches the default branch and
     * requests garbage collection; UI_HIDDEN drops the list reference and the request parameters
     * instead.
     */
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
                if (nearbyList != null) {
                    nearbyList = null;
                }
                if (requestParams != null) {
                    requestParams.clear();
                    requestParams = null;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String strResult;
        // 1: home address picked, 2: work address picked
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    strResult = data.getStringExtra("address");
                    String placeId = data.getStringExtra("place_id");
                    // String.valueOf turns a missing extra into the text "null" rather than a null
                    // reference, so the values written to the views and the session are never null
                    // here.
                    homeText.setText(String.valueOf(strResult));
                    homeInput.setText(String.valueOf(strResult));
                    sessionManager.setHomePlaceId(String.valueOf(placeId));
                    sessionManager.setHomeAddress(String.valueOf(strResult));
                } else {
                    // A cancelled or empty result returns before the destination is touched.
                    return;
                }
                break;
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    strResult = data.getStringExtra("address");
                    String placeId = data.getStringExtra("place_id");
                    workText.setText(String.valueOf(strResult));
                    workInput.setText(String.valueOf(strResult));
                    sessionManager.setWorkPlaceId(String.valueOf(placeId));
                    sessionManager.setWorkAddress(String.valueOf(strResult));
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only after a home or work address was saved; that address also becomes the
        // destination, with an empty name.
        sessionManager.setDestinationAddress(String.valueOf(strResult));
        sessionManager.setDestinationName("");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgClearDest:
                destinationInput.setText("");
                break;
            case R.id.imgClearHome:
                homeInput.setText("");
                break;
            case R.id.imgClearWork:
                workInput.setText("");
                break;
            case R.id.tvGetFareEst:
                if (pickupLatLng != null) {
                    // Started with startActivity rather than startActivityForResult, so any result
                    // the new screen sets is not delivered back to this one.
                    Intent popupIntent = new Intent(this, AddressActivity.class);
                    startActivity(popupIntent);
                } else {
                    AppUtils.showToast(getString(R.string.text_enter_pickup_location), this);
                }
                break;
            case R.id.layoutHomeText:
                // An empty saved address is ignored. Otherwise it becomes the destination address
                // and name and is geocoded with the stored place id, and the type 77 reply closes
                // the screen.
                if (homeText.getText().length() > 0) {
                    sessionManager.setDestinationAddress(String.valueOf(homeText.getText()));
                    sessionManager.setDestinationName(String.valueOf(homeText.getText()));
                    selectedAddress = String.valueOf(homeText.getText());
                    selectedPlaceId = sessionManager.getHomePlaceId();
                    geocodeAddress(selectedAddress);
                }
                break;
            case R.id.layoutWorkText:
                if (workText.getText().length() > 0) {
                    sessionManager.setDestinationAddress(String.valueOf(workText.getText()));
                    sessionManager.setDestinationName(String.valueOf(workText.getText()));
                    selectedAddress = String.valueOf(workText.getText());
                    selectedPlaceId = sessionManager.getWorkPlaceId();
                    geocodeAddress(selectedAddress);
                }
                break;
            case R.id.btnEditHome:
                // Request codes 1 and 2 are matched in onActivityResult to decide whether home or
                // work is updated.
                Intent homeIntent = new Intent(this, SetAddressActivity.class);
                startActivityForResult(homeIntent, 1);
                break;
            case R.id.btnEditWork:
                Intent workIntent = new Intent(this, SetAddressActivity.class);
                startActivityForResult(workIntent, 2);
                break;
        }
    }

    /**
     * Shows the loading dialog, URL-encodes the address and sends a geocode request with type 77;
     * the dialog is dismissed in onUploadResult or onErrorResponse. Example: "Rua A, 10" is
     * encoded as "Rua+A%2C+10".
     */
    private void geocodeAddress(String address) {
        AppUtils.showLoadingDialog(this, getString(R.string.progress_loading_bar), true, null);
        String encodedAddress = null;
        try {
            encodedAddress = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch is not reached for that charset.
            e.printStackTrace();
        }
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + encodedAddress + "&key=" + getString(R.string.address_api_key);
        requestParams = new HashMap<>();
        requestParams.put("url", url);
        // No reference to the uploader is kept; the reply is expected through onUploadResult as
        // type 77.
        new MultipartUploader(this, requestParams, 77, this);
    }

    /**
     * Queues a Places nearby search centred on the pickup point, with a radius of 500 metres, as a
     * GET of type 35 on this activity's Volley queue. Example: pickup -23.5, -46.6 gives
     * location=-23.5,-46.6&radius=500. Callers must ensure pickupLatLng is not null.
     */
    private void searchNearbyPlaces() {
        final String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?sensor=true&key=" + getApplicationContext().getString(R.string.places_autocomplete_api_key) + "&location="
                + pickupLatLng.latitude + "," + pickupLatLng.longitude + "&radius=500";
        requestParams = new HashMap<>();
        requestParams.put("url", url);
        requestQueue.add(new FormRequest(Request.Method.GET, requestParams, 35, this, this));
    }

    /**
     * Handles both requests; only the geocode path shows a loading dialog, and it is dismissed
     * here.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int requestType) {
        // 35: nearby places search, 77: geocoding of the chosen address
        switch (requestType) {
            case 35:
                // The views are looked up again because onTrimMemory may have dropped the list
                // reference while the UI was hidden.
                if (progressBar == null) {
                    progressBar = (ProgressBar) findViewById(R.id.pbNearby);
                }
                if (nearbyList == null) {
                    nearbyList = (ListView) findViewById(R.id.nearByList);
                }
                progressBar.setVisibility(View.GONE);
                nearbyList.setVisibility(View.VISIBLE);
                // A new list and adapter replace any earlier results, keeping the list the adapter
                // shows equal to the one the row click handler reads.
                nearbyPlaces = new ArrayList<>();
                placesHelper.parsePlaces(result, nearbyPlaces);
                nearbyListAdapter = new PlaceAdapter(this, nearbyPlaces);
                nearbyList.setAdapter(nearbyListAdapter);
                break;
            case 77:
                ResponseParser responseParser = new ResponseParser(this);
                LatLng latlng = responseParser.parseGeocodeLatLng(result);
                AppUtils.dismissLoading();
                // When no coordinates come back, the screen stays open with a toast so another
                // choice can be made.
                if (latlng != null) {
                    Intent sendIntent = new Intent();
                    // The result carries type "auto", the selected address and place id, an empty
                    // name and the geocoded coordinates.
                    sendIntent.putExtra("type", "auto");
                    sendIntent.putExtra("address", selectedAddress);
                    sendIntent.putExtra("place_id", selectedPlaceId);
                    sendIntent.putExtra("name", "");
                    sendIntent.putExtra("latitude", latlng.latitude);
                    sendIntent.putExtra("longitude", latlng.longitude);
                    setResult(RESULT_OK, sendIntent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.text_address_location_not_found), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    /**
     * Stops the Volley queue's dispatchers when the screen goes; the geocode request goes through
     * MultipartUploader, not this queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
