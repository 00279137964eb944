/*
 * Shows the rates of one vehicle type passed in the launching intent and, when a route can be
 * worked out, estimates the trip price. The rate fields are filled from the vehicle type or from
 * the chosen category. A route request to the Directions web service returns distance and
 * duration, which are then posted to the app's estimate endpoint, and the returned total cost is
 * displayed. The destination is picked in AddressActivity and kept both in fields and in the
 * session, which refreshFares reads back. Both request kinds share one Volley queue and one
 * listener, so onUploadResult tells them apart by request id (34 for routes, 73 for prices).
 */
package library;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import library.model.Itinerary;
import library.model.SensorRecord;
import library.model.Journey;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.network.ResultListener;
import library.utils.SessionManager;
import library.utils.AppUtils;
import library.utils.ApiUrls;

import org.json.JSONObject;

/**
 * Acts as its own click, spinner, memory-trim and network-result listener, so every callback below
 * runs on this single instance and shares its fields.
 */
public class EstimatedRateActivity extends BaseActivity implements ComponentCallbacks2,
        View.OnClickListener, AdapterView.OnItemSelectedListener, ResultListener {

    /**
     * Holds the current location, pickup mode, destination and credentials; refreshFares and the
     * request builders read it on each call rather than caching its values.
     */
    private SessionManager session;
    public ResponseParser responseParser;
    private RequestQueue requestQueue;
    /**
     * Spinner labels in the same order as the vehicle type's categories, filled only in mode 1.
     */
    ArrayList<String> categoryNames = new ArrayList<String>();
    /**
     * Taken from the vehicle type's sub-category flag; 1 means prices come from selectedCategory
     * and the estimate request carries a category id.
     */
    private int vehicleMode;
    private TextView etaText, estimatedPriceText, estimatedDistanceText, fareEstimateButton, timeCostText, maxSizeText, vehicleTypeName, basePriceText, minTariffText, distanceCostText;
    private ProgressBar priceProgress, distanceProgress, etaProgress;
    /**
     * closerProviderLocation comes from the intent extra and is used as a route origin;
     * pickupLocation is re-read from the session on every refresh.
     */
    private LatLng closerProviderLocation, pickupLocation;
    /**
     * Set from the AddressActivity result and sent back to the caller when the user confirms the
     * address.
     */
    private String destinationPlaceId, destinationAddress;
    private TextView addressText, addressInfoText, estimateInfoText;
    private LinearLayout estimatedPriceLayout, estimatedDistanceLayout, estimatedTimeLayout, buttonLayout, timeCostLayout;
    private ArrayList<SensorRecord> categories;
    private Itinerary vehicleType;
    /**
     * Category whose prices are shown and sent in mode 1; onItemSelected replaces it.
     */
    private SensorRecord selectedCategory;
    /**
     * Read once from the session; 1 makes routes start at the closer provider instead of the
     * pickup point.
     */
    private int pickupMode;
    private GoogleApiClient apiClient;
    /**
     * Form of the most recent request; each request method builds a new map, and onTrimMemory may
     * drop it.
     */
    private HashMap<String, String> requestParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_details);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // One queue serves both route and estimate requests; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);
        // Both extras are Parcelables under the keys "vType" and "closerProviderLatLng"; without
        // extras vehicleType stays unset.
        if (getIntent() != null && getIntent().getExtras() != null) {
            vehicleType = getIntent().getExtras().getParcelable("vType");
            closerProviderLocation = getIntent().getExtras().getParcelable("closerProviderLatLng");
        }
        // The first category is the default selection and is used until the
        // spinner picks another.
        categories = vehicleType.getCategories();
        // With no categories the selection stays null.
        if(categories.size() >= 1){
            selectedCategory = categories.get(0);
        }
        session = new SessionManager(getApplication());
        responseParser = new ResponseParser(EstimatedRateActivity.this);
        // The pickup point is the session's current location; onClick refuses to open the address
        // picker while it is null.
        pickupLocation = session.getCurrentLocation();
        vehicleMode = vehicleType.getSubCategoryScreenVisible();
        pickupMode = session.getPickupMode();
        LinearLayout categoryLayout =(LinearLayout) findViewById(R.id.categoryLinearLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
        timeCostLayout = (LinearLayout) findViewById(R.id.timeCostLinerLayout);
        findViewById(R.id.distanceCostLinearLayout);
        estimatedTimeLayout = (LinearLayout) findViewById(R.id.estimatedTimeLinearLayout);
        estimatedDistanceLayout = (LinearLayout) findViewById(R.id.estimatedDistanceLinearLayout);
        estimatedPriceLayout = (LinearLayout) findViewById(R.id.estimatedPriceLinearLayout);
        Spinner category = (Spinner) findViewById(R.id.spinnerVehicleType);
        maxSizeText = (TextView) findViewById(R.id.tvMaxSize);
        estimatedPriceText = (TextView) findViewById(R.id.tvEstimatedPrice);
        estimateInfoText = (TextView) findViewById(R.id.tvEstimateInfo);
        // Result texts start empty so that no stale value shows while the progress bars run.
        estimatedPriceText.setText("");
        etaText = (TextView) findViewById(R.id.tvETA);
        etaText.setText("");
        etaText.setVisibility(View.INVISIBLE);
        estimatedDistanceText = (TextView) findViewById(R.id.tvEstimatedDistance);
        estimatedDistanceText.setText("");
        fareEstimateButton = (TextView) findViewById(R.id.tvGetFareEst);
        priceProgress = (ProgressBar) findViewById(R.id.pbEstimatedPrice);
        distanceProgress = (ProgressBar) findViewById(R.id.pbEstimatedDistance);
        etaProgress = (ProgressBar) findViewById(R.id.pbETA);
        addressInfoText = (TextView) findViewById(R.id.tvAddressInfo);
        addressText = (TextView) findViewById(R.id.est_address_id);
        addressText.setVisibility(View.GONE);
        ImageView cancelButton = (ImageView) findViewById(R.id.cancelVehicleDetail);
        vehicleTypeName = (TextView) findViewById(R.id.tvRateVehicleTypeName);
        basePriceText = (TextView) findViewById(R.id.tvRateBasePrice);
        minTariffText = (TextView) findViewById(R.id.tvMinTariff);
        distanceCostText = (TextView) findViewById(R.id.tvRateDistanceCost);
        timeCostText = (TextView) findViewById(R.id.tvRateTimeCost);
        TextView textSetAddress = (TextView)findViewById(R.id.tvGetFareEstSetAdd);
        textSetAddress.setOnClickListener(this);
        TextView textCategory = (TextView) findViewById(R.id.categoryTextView);
        String vType = getString(R.string.ro_vehicle_category);
        // The caption switches to a different string resource only for a vehicle type whose title
        // equals "Chaveiro", ignoring case.
        if(vehicleType.getTitle().equalsIgnoreCase("Chaveiro")){
            vType = getString(R.string.ro_key_type);
        }
        textCategory.setText(vType);
        // Mode 1 lists the categories for selection and waits for the spinner callback
        // before showing rates. Any other mode hides the picker and shows the rates at once.
        switch (vehicleMode) {
            default:
                categoryLayout.setVisibility(View.GONE);
                refreshFares();
                break;
            case 1:
                if (vehicleType != null) {
                    for (int i = 0; i < vehicleType.getCategories().size(); i++) {
                        categoryNames.add(vehicleType.getCategories().get(i).getLabel());
                    }
                }
                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getApplicationContext(),  R.layout.spinner_item, categoryNames);
                categoryAdapter.setDropDownViewResource(android.R.layout.select_dialog_item);
                category.setAdapter(categoryAdapter);
                category.setOnItemSelectedListener(this);
                categoryLayout.setVisibility(View.VISIBLE);
                break;
        }
        fareEstimateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The button for confirming the address appears only when the destination flag is 1; the
        // layout decides its visibility otherwise.
        if(vehicleType.getDestinationVisible() == 1){
            textSetAddress.setVisibility(View.VISIBLE);
        }

        // Falls back to the standard label when the layout's text is empty or reads "NULL" in any
        // case; onClick compares against this label.
        if(fareEstimateButton.getText().toString().equalsIgnoreCase("NULL") || fareEstimateButton.getText().toString().equalsIgnoreCase("") ){
            fareEstimateButton.setText(getString(R.string.text_get_fare_estimate));
        }
        // Built here so that onStart can connect it and onStop can disconnect it.
        this.apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Looks the category up by its label, so with duplicate labels the earliest category with
        // that label wins.
        String categoryName = parent.getItemAtPosition(pos).toString();
        selectedCategory = null;
        for(SensorRecord category : categories){
            if(category.getLabel().equals(categoryName)){
                selectedCategory = category;
                break;
            }
        }
        // Redraws every rate field and may start a new route lookup for the newly selected
        // category.
        refreshFares();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the previous estimate and opens the address picker with type 3 and request
            // code 3, which onActivityResult matches.
            case R.id.tvGetFareEst://Get Fare Estimate
                if (pickupLocation != null) {
                    estimatedPriceText.setText("");
                    estimatedDistanceText.setText("");
                    etaText.setText("");
                    priceProgress.setVisibility(View.INVISIBLE);
                    distanceProgress.setVisibility(View.INVISIBLE);
                    etaProgress.setVisibility(View.INVISIBLE);
                    Intent intent;
                    intent = new Intent(EstimatedRateActivity.this, AddressActivity.class);
                    intent.putExtra("type", 3);
                    startActivityForResult(intent, 3);
                } else {
                    AppUtils.showToast(getString(R.string.text_enter_pickup_location), EstimatedRateActivity.this);
                }
                break;
            case R.id.cancelVehicleDetail://Cancel
                // Cancelling clears the stored destination so that the next refresh does not start
                // a lookup for it.
                session.setDestinationAddress(null);
                session.setDestinationName(null);
                finish();
                break;
            case R.id.tvGetFareEstSetAdd:
                // Confirming is allowed when destinations are off or when the button no longer
                // shows the standard label; showFareEstimate swaps that label after a route is
                // found, so a user can confirm only after an estimate has run.
                if(vehicleType.getDestinationVisible() == 0  || !fareEstimateButton.getText().equals(getString(R.string.text_get_fare_estimate))){
                    Intent intent;
                    if(vehicleType.getDestinationVisible() == 1){
                        intent = new Intent();
                        // The result carries the chosen address and place id with an empty name;
                        // latitude and longitude are put as int zeros.
                        intent.putExtra("type", "addressOK");
                        intent.putExtra("address", destinationAddress);
                        intent.putExtra("place_id", destinationPlaceId);
                        intent.putExtra("name", "");
                        intent.putExtra("latitude",0);
                        intent.putExtra("longitude",0);
                    }else {
                        intent = new Intent();
                        intent.putExtra("type", "addressNOK");
                    }
                    setResult(RESULT_OK, intent);
                    // The session destination is cleared before finishing, since the caller gets
                    // the address through the result intent.
                    session.setDestinationAddress(null);
                    session.setDestinationName(null);
                    finish();
                }else {
                    AppUtils.showToast(getString(R.string.text_destination_location), EstimatedRateActivity.this);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    String address = intent.getStringExtra("address");
                    String name = intent.getStringExtra("name");
                    String id = intent.getStringExtra("place_id");
                    // Only with destinations on is the address shown and a route requested; the
                    // fields below are updated in either mode.
                    if(vehicleType.getDestinationVisible() == 1){
                        addressText.setVisibility(View.VISIBLE);
                        addressText.setText(address);
                        fareEstimateButton.setText(getString(R.string.text_get_fare_estimate));
                        // Non-zero coordinates win; otherwise a non-empty place id is used, and
                        // only then the free-text address. A point with latitude or longitude
                        // exactly 0 falls through to the text lookups.
                        if(intent.getDoubleExtra("latitude",0) != 0 && intent.getDoubleExtra("longitude",0) != 0){
                            LatLng destinationLatLng = new LatLng(intent.getDoubleExtra("latitude",0),intent.getDoubleExtra("longitude",0));
                            Log.i("destination_lat_lng", String.valueOf(intent.getDoubleExtra("latitude",0)) + " " + String.valueOf(intent.getDoubleExtra("longitude",0)));
                            // The route starts at the session's current location, not at the
                            // closer provider as in refreshFares.
                            requestDirections(session.getCurrentLocation(), destinationLatLng);
                        }else {
                            if (!id.equals("")) {
                                requestDirectionsToPlaceId(session.getCurrentLocation(), id);
                            } else {
                                requestDirectionsToAddress(session.getCurrentLocation(), address);
                            }
                        }
                    }
                    destinationPlaceId = intent.getStringExtra("place_id");
                    destinationAddress = address;
                    // A null extra is stored as null, which the session keeps as no value, not as
                    // the text "null".
                    session.setDestinationAddress(address);
                    session.setDestinationName(name);
                }
            }
        }
    }

    /**
     * Posts the route's distance and whole minutes to the estimate endpoint; the total cost comes
     * back in onUploadResult under id 73. Returns before building anything when the network is
     * down.
     */
    private void requestEstimate(double distance, int time) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), this);
            return;
        }
        requestParams = new HashMap<>();
        ApiUrls urls = new ApiUrls(this);
        requestParams.put("url", urls.requestEstimatePriceUrl);
        requestParams.put("distance", String.valueOf(distance));
        requestParams.put("time", String.valueOf(time));
        // The server identifies the vehicle type by its id, and the user by the session's id and
        // token.
        requestParams.put("type", String.valueOf(vehicleType.getId()));
        requestParams.put("id", String.valueOf(session.getUserId()));
        requestParams.put("token", String.valueOf(session.getToken()));
        // The category id is sent only in mode 1, which is where selectedCategory is shown to the
        // user.
        if(vehicleMode == 1){
            requestParams.put("category", String.valueOf(selectedCategory.getId()));
        }
        // Id 73 tags the response for onUploadResult; this activity serves as both the success and
        // the error listener.
        requestQueue.add(new FormRequest(Request.Method.POST, requestParams,
                73, this, this));
    }

    /**
     * Requests a route between two coordinates. For example, an origin at (-23.5, -46.6) becomes
     * "origin=-23.5,-46.6". The full service URL goes into the form under "url", and a loading
     * dialog opens. Any exception is shown as an estimate error and the progress bars are hidden.
     */
    private void requestDirections(LatLng origin, LatLng destination) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), this);
        } else {
            try {
                String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
                String str_dest = "destination=" + destination.latitude + "," + destination.longitude;
                String parameters = str_origin + "&" + str_dest + "&sensor=false";
                String url = "https://maps.googleapis.com/maps/api/directions/json?" + parameters +"&key="+getString(R.string.places_autocomplete_api_key);
                requestParams = new HashMap<>();
                requestParams.put("url", url);
                // The dialog stays open through a successful route; it is dismissed by the later
                // estimate response, or by the error paths in onErrorResponse and onUploadResult.
                AppUtils.showLoadingDialog(this, getString(R.string.progress_loading), false, null);
                requestQueue.add(new FormRequest(Request.Method.POST, requestParams,
                        34, this, this));
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getString(R.string.estimate_error), this);
                hideEstimateProgress();
            }
        }
    }

    /**
     * Like requestDirections, but the destination is a free-text address. URL encoding turns
     * spaces into "+", so "Rua A 10" becomes "Rua+A+10". An encoding exception lands in the catch
     * block.
     */
    private void requestDirectionsToAddress(LatLng origin, String location) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), this);
        } else {
            try {
                Log.i("ROUTE_DESTINATION", location);
                String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
                String str_dest = "destination=" + URLEncoder.encode(location, "UTF-8");
                String parameters = str_origin + "&" + str_dest + "&sensor=false";
                String url = "https://maps.googleapis.com/maps/api/directions/json?" + parameters+"&key="+getString(R.string.places_autocomplete_api_key);
                requestParams = new HashMap<>();
                requestParams.put("url", url);
                AppUtils.showLoadingDialog(this, getString(R.string.progress_loading), false, null);
                requestQueue.add(new FormRequest(Request.Method.POST, requestParams,
                        34, this, this));
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getString(R.string.estimate_error), this);
                hideEstimateProgress();
            }
        }
    }


    /**
     * Like requestDirections, but the destination is written as "place_id:" followed by the id, so
     * the service resolves the place itself; the id is not encoded.
     */
    private void requestDirectionsToPlaceId(LatLng origin, String id) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), this);
        } else {
            try {
                String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
                String str_dest = "destination=" + "place_id:" + id;
                String parameters = str_origin + "&" + str_dest + "&sensor=false";
                String url = "https://maps.googleapis.com/maps/api/directions/json?" + parameters+"&key="+getString(R.string.places_autocomplete_api_key);
                requestParams = new HashMap<>();
                requestParams.put("url", url);
                AppUtils.showLoadingDialog(this, getString(R.string.progress_loading), false, null);
                requestQueue.add(new FormRequest(Request.Method.POST, requestParams,
                        34, this, this));
            } catch (Exception e) {
                Log.i("ESTIMATED_ON_CREATE", "getFareQuoteError");
                e.printStackTrace();
                AppUtils.showToast(getString(R.string.estimate_error), this);
                hideEstimateProgress();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Dismisses the dialog for either request kind. The progress bars and result texts are
        // left as they are.
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int requestId) {
        switch (requestId) {
            case 73:
                // Price response: when the parser reports success, total_cost is formatted with
                // two fixed decimals, so 18 becomes "18.00". A failed status shows an error toast,
                // while parse exceptions are only logged.
                AppUtils.dismissLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        if (responseParser.isSuccess(result)) {
                            JSONObject response = new JSONObject(result);
                            double totalCost = response.getDouble("total_cost");
                            DecimalFormat formatter = new DecimalFormat("0.00");
                            String formattedPrice = formatter.format(totalCost);
                            showTotalCost(formattedPrice);
                        } else {
                            AppUtils.showToast(getResources().getString(R.string.estimate_error), this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 34:
                // Route response: the parser fills a Journey. An empty distance text means no
                // usable route, and an error toast closes the dialog; otherwise showFareEstimate
                // continues to the price request.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        Journey journey = new Journey();
                        responseParser.parseRoute(result, journey);
                        if (!journey.getDistanceText().equals("")) {
                            showFareEstimate(journey);
                        } else {
                            Toast.makeText(this, getString(
                                    R.string.estimate_error), Toast.LENGTH_SHORT).show();
                            AppUtils.dismissLoading();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.estimate_error), Toast.LENGTH_SHORT).show();
                        AppUtils.dismissLoading();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.estimate_error),
                            Toast.LENGTH_SHORT).show();
                    AppUtils.dismissLoading();
                }
                break;
        }
    }

    /**
     * Reveals the distance, time and price rows with the route's texts, then converts the route
     * for the estimate. For example, length 12500 gives distance 12.5, and duration 754 gives 12
     * minutes because of integer division.
     */
    private void showFareEstimate(Journey journey) {
        // Changing the label enables the address confirmation in onClick.
        fareEstimateButton.setText(getString(R.string.text_get_fare_estimate_another));
        priceProgress.setVisibility(View.GONE);
        distanceProgress.setVisibility(View.GONE);
        etaProgress.setVisibility(View.GONE);
        estimatedPriceText.setVisibility(View.VISIBLE);
        estimatedDistanceText.setVisibility(View.VISIBLE);
        etaText.setVisibility(View.VISIBLE);
        estimatedTimeLayout.setVisibility(View.VISIBLE);
        estimatedDistanceLayout.setVisibility(View.VISIBLE);
        estimatedPriceLayout.setVisibility(View.VISIBLE);
        estimatedDistanceText.setText(journey.getDistanceText());
        etaText.setText(journey.getDurationText());
        double distance = journey.getLength()/1000.0;
        int time = journey.getDuration()/60;
        requestEstimate(distance, time);
    }

    private void showTotalCost(String price) {
        // Prefixes the currency string resource, so "18.00" is shown after the payment unit.
        estimatedPriceText.setText(String.format("%s%s", getString(R.string.payment_unit), price));
    }

    /**
     * Stops the estimate's progress bars when no route lookup is under way, for example when the
     * origin of a lookup is missing.
     */
    private void hideEstimateProgress() {
        priceProgress.setVisibility(View.GONE);
        distanceProgress.setVisibility(View.GONE);
        etaProgress.setVisibility(View.GONE);
    }

    private void refreshFares(){
        // Redraws the rate fields, then decides whether a route lookup should start. Runs from
        // onCreate in non-category mode and from every spinner selection in category mode.
        vehicleTypeName.setText(vehicleType.getTitle());
        maxSizeText.setText(String.format("%s %s", vehicleType.getMaxSize(), getString(R.string.person_map)));
        if(vehicleMode == 1){
            // For the "pifou" business model, the user base price is shown and the time-cost row
            // is left untouched. Other models show the time-cost row as well.
            if (session != null && session.getDefaultBusinessModel() != null && session.getDefaultBusinessModel().equals("pifou")) {
                basePriceText.setText(String.format("%s%s", getString(R.string.payment_unit), selectedCategory.getBasePriceUser()));
                distanceCostText.setText(String.format("%s%s%s%s", getString(R.string.payment_unit), selectedCategory.getPricePerUnitDistance(), getString(R.string.text_per), vehicleType.getUnit()));
            } else {
                timeCostLayout.setVisibility(View.VISIBLE);
                basePriceText.setText(String.format("%s%s", getString(R.string.payment_unit), selectedCategory.getBasePrice()));
                distanceCostText.setText(String.format("%s%s%s%s", getString(R.string.payment_unit), selectedCategory.getPricePerUnitDistance(), getString(R.string.text_per), vehicleType.getUnit()));
                timeCostText.setText(String.format("%s%s%s%s", getString(R.string.payment_unit), selectedCategory.getPricePerUnitTime(), getString(R.string.text_per), getString(R.string.text_min)));
            }
            // The minimum fare always comes from the vehicle type, even when the other prices come
            // from the category.
            minTariffText.setText(String.format("%s%s", getString(R.string.payment_unit), vehicleType.getMinFare()));
        }else {
            timeCostLayout.setVisibility(View.VISIBLE);
            basePriceText.setText(String.format("%s%s", getString(R.string.payment_unit), vehicleType.getBasePrice()));
            minTariffText.setText(String.format("%s%s", getString(R.string.payment_unit), vehicleType.getMinFare()));
            distanceCostText.setText(String.format("%s%s%s%s", getString(R.string.payment_unit), vehicleType.getPricePerUnitDistance(), getString(R.string.text_per), vehicleType.getUnit()));
            timeCostText.setText(String.format("%s%s%s%s", getString(R.string.payment_unit), vehicleType.getPricePerUnitTime(), getString(R.string.text_per), getString(R.string.text_min)));
        }
        // With destinations on, a weight sum of 2 gives room to the shown estimate button. With
        // destinations off, the base price is shown directly as the estimate.
        if (vehicleType.getDestinationVisible() == 1) {
            buttonLayout.setWeightSum(2);
            fareEstimateButton.setVisibility(View.VISIBLE);
        } else {
            estimatedPriceLayout.setVisibility(View.VISIBLE);
            if(vehicleMode == 1){
                estimatedPriceText.setText(String.format("%s%s", getString(R.string.payment_unit), selectedCategory.getBasePriceUser()));
            }else{
                estimatedPriceText.setText(String.format("%s%s", getString(R.string.payment_unit), vehicleType.getBasePrice()));
            }
        }

        // Re-reads the pickup point so that a location stored after onCreate is used for the
        // route.
        pickupLocation = session.getCurrentLocation();
        String address = session.getDestAddress();

        // The result texts are hidden again on every refresh, except the base price that other
        // years show above; showFareEstimate makes them visible once a route comes back.
        estimatedPriceText.setVisibility(vehicleType.getDestinationVisible() == 1 ? View.GONE : View.VISIBLE);
        estimatedDistanceText.setVisibility(View.GONE);
        etaText.setVisibility(View.GONE);
        // Starts a lookup when a provider location is known for year 0, or when the session holds
        // a non-empty address.
        if ((vehicleType.getDestinationVisible() == 0 && closerProviderLocation != null) || (address != null && !address.equals(""))) {
            priceProgress.setVisibility(View.VISIBLE);
            distanceProgress.setVisibility(View.VISIBLE);
            etaProgress.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);
            estimateInfoText.setVisibility(View.VISIBLE);
            // The caption distinguishes an estimated destination address from an attendance
            // address, depending on the destination flag.
            addressInfoText.setText((vehicleType.getDestinationVisible() == 1) ? getString(R.string.text_address_estimated).toUpperCase() : getString(R.string.text_attendance_address).toUpperCase());
            addressText.setText(address);
            // The standard label also keeps address confirmation blocked until this lookup
            // succeeds.
            fareEstimateButton.setText(getString(R.string.text_get_fare_estimate));
            // For year 1 the route runs to the stored destination: from the closer provider when
            // pickupMode is 1, otherwise from the pickup point. A non-empty session.getDestinationName() is sent as
            // a free-text address.
            if (vehicleType.getDestinationVisible() == 1) {
                addressText.setVisibility(View.VISIBLE);
                if(pickupMode == 1){
                    if(!session.getDestinationName().equals("")){
                        requestDirectionsToAddress(closerProviderLocation, session.getDestinationName());
                    }else {
                        requestDirectionsToAddress(closerProviderLocation, address);
                    }
                }else {
                    if(!session.getDestinationName().equals("")){
                        requestDirectionsToAddress(pickupLocation, session.getDestinationName());
                    }else {
                        requestDirectionsToAddress(pickupLocation, address);
                    }
                }
            } else {
                // For year 0 the route runs from the closer provider to the pickup point, and only
                // when pickupMode is 1. For other modes the progress bars shown above are hidden
                // again.
                if (pickupMode == 1) {
                    requestDirections(closerProviderLocation, pickupLocation);
                } else {
                    hideEstimateProgress();
                }
            }
        }else{
            // Without a lookup, the hint asks for a destination and the estimate note is hidden.
            addressInfoText.setText(R.string.text_hint_estimate_choose_destination);
            estimateInfoText.setVisibility(View.GONE);
        }
        Log.i("ESTIMATED_ON_CREATE", "END_SHOW_VEHICLE_TYPE_PRICES");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The client must connect before the view action starts; onStop ends the action before
        // disconnecting.
        apiClient.connect();
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "EstimatedRate Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + this.getApplicationContext().getPackageName()+"/http/host/path")
        );
        AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The action is rebuilt with the same title and URIs as in onStart, so the end call
        // matches the started view.
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "EstimatedRate Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + this.getApplicationContext().getPackageName()+"/http/host/path")
        );
        AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
    }

    @Override
    protected boolean usesHomeAsUp() {
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level)
        {
            // When the UI is hidden, only the last request form is dropped; each request method
            // builds a fresh map, so later requests do not rely on it. Other trim levels just
            // request garbage collection.
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                if(requestParams != null) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue after the activity is destroyed keeps it from dispatching further
        // requests to this listener.
        requestQueue.stop();
    }
}
