package library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.android.volley.VolleyError;
import com.br.vipmobi.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import library.adapter.PlaceAutocompleteAdapter;
import library.network.MultipartUploader;
import library.network.ResponseParser;
import library.utils.AppUtils;

/**
 * Picks one address by autocomplete and returns it, as AddressActivity does: RESULT_OK with
 * "address", "place_id", "latitude" and "longitude", the coordinates found by geocoding.
 */
public class SetAddressActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GoogleApiClient apiClient;
    private PlaceAutocompleteAdapter addressAdapter;
    private String selectedAddress, selectedPlaceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_address);
        setupActionBar();
        AutoCompleteTextView addressInput = (AutoCompleteTextView) findViewById(R.id.etSetAddress);
        addressAdapter = new PlaceAutocompleteAdapter(this, R.layout.autocomplete_list_text);
        addressInput.setAdapter(addressAdapter);
        addressInput.setOnItemClickListener(this);
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        addressAdapter.setGoogleApiClient(apiClient);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * Geocodes the picked address; the reply (request 77) closes the screen with the result.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PlaceAutocompleteAdapter.Prediction item = addressAdapter.getPrediction(position);
        if (item == null) return;
        selectedAddress = String.valueOf(item.description);
        selectedPlaceId = String.valueOf(item.placeId);
        AppUtils.showLoadingDialog(this, getString(R.string.progress_loading_bar), true, null);
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("url", "https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(selectedAddress, "UTF-8")
                    + "&key=" + getString(R.string.address_api_key));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new MultipartUploader(this, params, 77, this);
    }

    @Override
    public void onUploadResult(String result, int requestCode) {
        if (requestCode != 77) return;
        AppUtils.dismissLoading();
        LatLng latLng = new ResponseParser(this).parseGeocodeLatLng(result);
        if (latLng == null) {
            AppUtils.showToast(getString(R.string.text_address_location_not_found), this);
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.putExtra("address", selectedAddress);
        sendIntent.putExtra("place_id", selectedPlaceId);
        sendIntent.putExtra("latitude", latLng.latitude);
        sendIntent.putExtra("longitude", latLng.longitude);
        setResult(RESULT_OK, sendIntent);
        finish();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnActionMenu) onBackPressed();
    }
}
