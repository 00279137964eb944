/*
 * Lets a signed-in user enter a postal address and send it to the server as a profile update. As
 * the user types, the zip code field is reformatted to the ##.###-### pattern. Once eight digits
 * are present, a lookup request fills street, neighborhood, city, state and country. Pressing the
 * update button runs validateFields, then submitAddress posts all fields with the session's user
 * id and token. Both requests come back through handleResponse, told apart by the request type
 * given to FormRequest, and failures reach onErrorResponse.
 */
package library;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import java.util.HashMap;

import library.account.UserStore;
import library.component.MyFontEdittextView;
import library.model.RouteSummary;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

public class AddAddressActivity extends BaseActivity {

    private MyFontEdittextView zipCodeField;
    private MyFontEdittextView addressField;
    private MyFontEdittextView neighborhoodField;
    private MyFontEdittextView addressNumberField;
    private MyFontEdittextView complementField;
    private MyFontEdittextView stateField;
    private MyFontEdittextView cityField;
    private MyFontEdittextView countryField;
    /**
     * '#' marks a digit slot and every other character is a literal separator; the filled mask is
     * 10 characters long, which is why validateFields asks for at least 10.
     */
    private String zipMask = "##.###-###";
    /**
     * Set just before the watcher writes its own masked text, so the nested onTextChanged that
     * setText fires is handled as an echo instead of being masked again.
     */
    private boolean ignoreTextChange;
    /**
     * Digits present after the last masked write; comparing the new digit count with this tells
     * typing apart from deleting.
     */
    private String lastDigits = "";

    /**
     * When offline this only shows a toast. The reply is handled by the 82 branch of
     * handleResponse, and no loading dialog is opened for this request.
     */
    private void fetchAddressByZip(String zip){

        if(!AppUtils.isNetworkAvailable(this)){
            AppUtils.showToast(getResources().getString(R.string.dialog_no_internet), this);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.postmon.com.br/v1/cep/" + zip);
        // 82 identifies the zip code lookup
        Volley.newRequestQueue(this).add(new FormRequest(Request.Method.GET, params, 82, this, this));
    }

    /**
     * Sends every field, including the optional complement, as form parameters together with the
     * stored user id and session token; the reply arrives in the 83 branch of handleResponse or in
     * onErrorResponse.
     */
    private void submitAddress() {

        if(!AppUtils.isNetworkAvailable(this)){
            AppUtils.showToast(getResources().getString(R.string.dialog_no_internet), this);
            return;
        }

        // The loading dialog is shown before the session check, so that check dismisses it when it
        // returns early.
        AppUtils.showLoadingDialog(this, getResources().getString(R.string.adding_address), false, null);

        SessionManager sessionManager = new SessionManager(this);

        if(sessionManager.getUserId() == null || sessionManager.getSessionToken() == null){
            AppUtils.dismissLoading();
            AppUtils.showToast(getString(R.string.error_401), this);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("url",  new ApiUrls(getApplicationContext()).updateAddressUrl);
        params.put("id",  sessionManager.getUserId());
        params.put("token",  sessionManager.getSessionToken());
        params.put("zipcode", zipCodeField.getText().toString());
        params.put("address", addressField.getText().toString());
        params.put("neighborhood", neighborhoodField.getText().toString());
        params.put("address_number", addressNumberField.getText().toString());
        params.put("address_complement", complementField.getText().toString());
        params.put("state", stateField.getText().toString());
        params.put("city", cityField.getText().toString());
        params.put("country", countryField.getText().toString());

        // 83 identifies the address update
        Volley.newRequestQueue(this).add(new FormRequest(Request.Method.POST, params, 83, this, this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Serves both the zip lookup and the address update, since both requests name this
        // activity as their error listener.
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void handleResponse(String response, int urlType) {
        // Dismissed first for both request types, so the dialog opened by submitAddress closes
        // whatever the outcome.
        AppUtils.dismissLoading();



        switch (urlType) {
            case 82:

                try {

                    // Any exception from parsing or filling is caught below and only logged,
                    // leaving the fields as the user typed them.
                    ResponseParser parser = new ResponseParser(this);
                    RouteSummary rs = parser.parseAddress(response);

                    if(!response.equals("")){
                        // Fields are filled from the parsed RouteSummary in this mapping: start
                        // address to street, start time to neighborhood, end time to city and
                        // duration to state.
                        addressField.setText(rs.getStartAddress());
                        neighborhoodField.setText(rs.getStartTime());
                        cityField.setText(rs.getEndTime());
                        stateField.setText(rs.getDuration());
                        countryField.setText("Brasil");
                        // Focus moves to the number field, the first one the lookup does not fill.
                        addressNumberField.requestFocus();
                        AppUtils.showToast(getString(R.string.text_zip_ok), this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 83:

                AppUtils.dismissLoading();

                if (new ResponseParser(this).parseSuccessFlag(response)) {
                    Toast.makeText(this, getString(R.string.toast_add_address_success), Toast.LENGTH_SHORT).show();
                    // Stored users are cleared before parseProfile reads the response, and only
                    // then does the screen close.
                    new UserStore(this).deleteAllUsers();
                    new ResponseParser(this).parseProfile(response);

                    onBackPressed();
                }else if (new ResponseParser(this).parseErrorCode(response) == 401) {
                    AppUtils.showToast(new ResponseParser(this).parseErrorMessage(response), this);
                } else if (new ResponseParser(this).parseErrorCode(response) != 0) {
                    AppUtils.showHttpError(new ResponseParser(this).parseErrorCode(response), this);
                }


                break;
        }
    }

    /**
     * Checks fields in screen order and stops at the first failure, focusing that field and
     * showing its message; the complement is never required. Example: a zip of "12.345-67" (9
     * characters) fails even when everything else is filled.
     */
    @Override
    protected boolean validateFields() {
        String error = null;
        MyFontEdittextView field = null;

        if(zipCodeField.length() < 10){
            field = zipCodeField;
            error = getResources().getString(R.string.text_zipcode_required);
        }
        else if(addressField.length() < 1){
            field = addressField;
            error = getResources().getString(R.string.text_address_required);
        }
        else if(neighborhoodField.length() < 1){
            field = neighborhoodField;
            error = getResources().getString(R.string.text_neighborhood_required);
        }
        else if(addressNumberField.length() < 1){
            field = addressNumberField;
            error = getResources().getString(R.string.text_address_number_required);
        }

        else if(stateField.length() < 1){
            field = stateField;
            error = getResources().getString(R.string.text_state_required);
        }
        else if(cityField.length() < 1){
            field = cityField;
            error = getResources().getString(R.string.text_city_required);
        }
        else if(countryField.length() < 1){
            field = countryField;
            error = getResources().getString(R.string.text_country_required);
        }

        if(error != null){
            field.requestFocus();
            AppUtils.showToast(error, this);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnActionMenu:

                onBackPressed();

                break;

            case R.id.updateAddress:

                // The request is sent only when validation passes, so submitAddress can rely on a
                // full zip and non-empty required fields.
                if(validateFields())
                    submitAddress();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_address);

        setHeaderTitle(getString(R.string.text_add_address));
        setMenuButtonIcon(R.drawable.back);

        headerActionView.setVisibility(View.INVISIBLE);
        headerSecondaryView.setVisibility(View.INVISIBLE);

        zipCodeField = (MyFontEdittextView) findViewById(R.id.etAddAddressZipCode);
        addressField = (MyFontEdittextView) findViewById(R.id.etAddAddressAddress);
        neighborhoodField = (MyFontEdittextView) findViewById(R.id.etAddAddressNeighborhood);
        addressNumberField = (MyFontEdittextView) findViewById(R.id.etAddAddressAddNumber);
        complementField = (MyFontEdittextView) findViewById(R.id.etAddAddressAddComplement);
        stateField = (MyFontEdittextView) findViewById(R.id.etAddAddressState);
        cityField = (MyFontEdittextView) findViewById(R.id.etAddAddressCity);
        countryField = (MyFontEdittextView) findViewById(R.id.etAddAddressCountry);

        Button btnAddAddress = (Button) findViewById(R.id.updateAddress);
        btnAddAddress.setOnClickListener(this);

        zipCodeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Works on digits only, so separators the user types or deletes never count.
                String str = s.toString().replaceAll("[^\\d]", "");
                char[] digits = str.toCharArray();
                StringBuilder sb = new StringBuilder();
                int index = 0;

                // the change came from applying the mask below
                if (ignoreTextChange) {
                    // An eight-digit zip is complete, so the lookup fires on the echo of the final
                    // masked write, for example after "12.345-678" is set.
                    if(str.length() > 7)
                        fetchAddressByZip(str);
                    lastDigits = str; ignoreTextChange = false; return;
                }

                // mask separators are only inserted while the number grows
                for (char c : zipMask.toCharArray())
                {
                    // Example: digits grow from 4 to 5 with "12345". The slots take 1 and 2, '.'
                    // is copied, the slots take 3, 4 and 5, and '-' is copied. The next slot then
                    // runs out of digits and the loop breaks, giving "12.345-". When the count
                    // does not grow, every mask position takes a digit, so "1234" after a deletion
                    // stays "1234" with no separators.
                    if (c == '#' || str.length() <= lastDigits.length())
                    {
                        try    { c = digits[index++]; }
                        catch (Exception e) { break; }
                    }
                    sb.append(c);
                }


                // The flag must be set before setText, because setText calls onTextChanged again
                // synchronously; that nested call records lastDigits and resets the flag.
                ignoreTextChange = true;
                zipCodeField.setText(sb.toString());
                // Puts the cursor after the last character of the rewritten text.
                zipCodeField.setSelection(sb.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * The lifecycle overrides below only delegate to BaseActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
