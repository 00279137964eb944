/*
 * Collects credit card details, typed or returned by the card.io scanner, turns them into a Stripe
 * token and registers that token with the server. Watchers on the input fields detect the card
 * brand from number prefixes to set an icon and regroup digits into dash-separated blocks of four.
 * They also move focus from number to month to year to CVC as each field fills. The submit button
 * runs validateFields, then submitPayment has Stripe validate the card and request a token, and on
 * success saveCard posts the token and the last four digits. handleResponse then sets the activity
 * result and finishes; the request queue lives from onCreate to onDestroy.
 */
package library;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.regex.Pattern;

import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

public class AddPaymentActivity extends BaseActivity implements ComponentCallbacks2 {

    private EditText cardNumberField;
    private EditText expMonthField;
    private EditText expYearField;
    private EditText cvcField;
    private HashMap<String, String> requestParams;
    private RequestQueue requestQueue;
    private SessionManager userPreferences;
    /**
     * Only activity results carrying this request code are treated as card scans in
     * onActivityResult.
     */
    private final int scanRequestCode = 111;
    /**
     * Last brand detected by the number watcher, rewritten on every text change.
     */
    private String cardType;

    /**
     * detectCardType tries the prefix tables in this order: American Express, Discover, JCB,
     * Diners Club, Visa, MasterCard. The first table that matches decides the brand.
     */
    public static final String[] americanExpressPrefixes = {"34", "37"};
    public static final String[] discoverPrefixes = {"60", "62", "64", "65"};
    public static final String[] jcbPrefixes = {"35"};

    /**
     * "37" is also in the American Express table, which is checked first, so a number starting
     * with 37 resolves to American Express before this table is tried.
     */
    public static final String[] dinersClubPrefixes = {
            "300", "301", "302", "303", "304", "305",
            "309", "36", "38", "37", "39"
    };

    public static final String[] visaPrefixes = {"4"};

    public static final String[] masterCardPrefixes = {"50", "51", "52", "53", "54", "55"};

    /**
     * Rebuilds requestParams on every call, so the field only ever holds the latest request. The
     * reply reaches handleResponse under type 6.
     */
    private void saveCard(String paymentToken, String lastfour) {

        requestParams = new HashMap<>();
        requestParams.put("url", new ApiUrls(this).addCardTokenUrl);
        requestParams.put("id", new SessionManager(this).getUserId());
        requestParams.put("token", new SessionManager(this).getSessionToken());
        requestParams.put("payment_token", paymentToken);
        requestParams.put("last_four", lastfour);

        // 6 identifies the card token request
        requestQueue.add(new FormRequest(Request.Method.POST, requestParams, 6, this, this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }
    @Override
    public void handleResponse(String response, int urlType) {
        AppUtils.dismissLoading();
        // The loading dialog is closed before BaseActivity's handling and the per-type branches
        // run.
        super.handleResponse(response, urlType);

        switch (urlType) {

            case 6:

                if (new ResponseParser(this).parseSuccessFlag(response)) {
                    AppUtils.showToast(getString(R.string.text_add_card_scucess), this);
                    // Both outcomes finish the activity, so the caller learns about success or
                    // failure only from the result code.
                    setResult(Activity.RESULT_OK);
                } else {
                    AppUtils.showToast(getString(R.string.text_not_add_card_unscucess), this);
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
                break;

            case 30:

                AppUtils.dismissLoading();

                if (new ResponseParser(this).parseSuccessFlag(response)) {
                    // Keeps modes 0 and 2 unchanged and turns any other stored mode into 1; for
                    // example, 1 stays 1 and 3 becomes 1.
                    if(userPreferences.getPaymentMode() == 0)
                        userPreferences.setPaymentMode(0);
                    else
                        userPreferences.setPaymentMode(userPreferences.getPaymentMode() == 2 ? 2 : 1);
                }



                break;
        }
    }

    /**
     * Returns the first brand whose prefix table AppUtils.startsWithAny matches, or "Unknown" for
     * empty input or no match. Grouping dashes only appear after the first four digits, so they
     * never fall inside prefixes of up to three characters.
     */
    public String detectCardType(String cardNumber) {

        if(!AppUtils.isEmpty(cardNumber)){

            if (AppUtils.startsWithAny(cardNumber, americanExpressPrefixes)) {
                return  "American Express";
            }else if (AppUtils.startsWithAny(cardNumber, discoverPrefixes)) {
                return "Discover";
            } else if (AppUtils.startsWithAny(cardNumber, jcbPrefixes)) {
                return "JCB";
            } else if (AppUtils.startsWithAny(cardNumber, dinersClubPrefixes)) {
                return "Diners Club";
            } else if (AppUtils.startsWithAny(cardNumber, visaPrefixes)) {
                return "Visa";
            } else if (AppUtils.startsWithAny(cardNumber, masterCardPrefixes)) {
                return "MasterCard";
            } else {
                return "Unknown";
            }
        } else {
            return "Unknown";
        }
    }

    /**
     * Accepts text already grouped the way the watcher produces it: up to four digits, blocks of
     * four each followed by a dash, or such blocks ending in a partial group. Example: "1234-56"
     * matches and is left alone, while "12345" does not and is rewritten to "1234-5".
     */
    static final Pattern cardNumberPattern = Pattern.compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");

    /**
     * Only checks that all four fields are non-empty; the format of the number, expiry and CVC is
     * judged later by the Stripe card in submitPayment.
     */
    @Override
    protected boolean validateFields() {

        if (cardNumberField.getText().length() == 0
                || cvcField.getText().length() == 0
                || expMonthField.getText().length() == 0
                || expYearField.getText().length() == 0) {

            AppUtils.showToast("Enter Proper data", this);
            return false;
        }
        return true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String resultDisplayStr;

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == scanRequestCode) {

            if (resultCode == CardIOActivity.RESULT_CARD_INFO) {

                // A result without scan data counts as canceled. The scanned number is put into
                // the number field, which groups its digits.
                if (data != null && data.hasExtra("io.card.payment.scanResult")) {

                    CreditCard scanResult = data
                            .getParcelableExtra("io.card.payment.scanResult");

                    cardNumberField.setText(scanResult.getFormattedCardNumber());

                    // Expiry is copied only when the scanner reports it as valid; otherwise any
                    // typed values are left as they are.
                    if (scanResult.isExpiryValid()) {

                        expMonthField.setText(String.format("%d", scanResult.expiryMonth));
                        expYearField.setText(String.format("%d", scanResult.expiryYear));

                    }

                    if (scanResult.cvv != null)
                        cvcField.setText(scanResult.cvv);

                    return;
                }
                // Reached when the scanner returned card info but no scan extra.
                resultDisplayStr = "Scan was canceled.";
            } else {
                resultDisplayStr = "Scan was uncessfull.";
            }
            AppUtils.showToast(resultDisplayStr, this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnActionNotification:

                onBackPressed();

                break;

            case R.id.btnAddCode:
                if(validateFields())
                submitPayment();

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_payment);

        setHeaderTitle(getString(R.string.text_add_payment));

        requestQueue = Volley.newRequestQueue(this);
        userPreferences = new SessionManager(this);

        Button submitButton = (Button) findViewById(R.id.btnAddCode);

        cardNumberField = (EditText) findViewById(R.id.edtRegisterCreditCardNumber);
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Emptying the field clears the icon here, and detectCardType then returns
                // "Unknown", which clears it again through the default branch.
                if (AppUtils.isEmpty(s.toString()))
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                cardType = detectCardType(s.toString());

                switch (cardType){
                    case "Visa" :
                        cardNumberField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ub__creditcard_visa), null, null, null);
                        break;
                    case "MasterCard" :
                        cardNumberField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ub__creditcard_mastercard), null, null, null);
                        break;
                    case "American Express" :
                        cardNumberField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ub__creditcard_amex), null, null, null);
                        break;
                    case "Diners Club" :
                    // Diners Club and Discover share one icon; JCB and Unknown fall to the default
                    // branch and show none.
                    case "Discover" :
                        cardNumberField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ub__creditcard_discover), null, null, null);
                        break;
                    default:
                        cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // Nineteen characters means sixteen digits in four dashed groups, for example
                // "1234-5678-9012-3456", at which point focus moves to the month field.
                if(cardNumberField.getText().toString().length() == 19){
                    expMonthField.requestFocus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text that breaks the grouping is rewritten. The watcher is removed around
                // setText so its own write does not re-enter this method, and it is added back
                // afterwards.
                if (s.length() > 0 && !cardNumberPattern.matcher(s).matches()) {
                    String input = s.toString();
                    String numbersOnly = digitsOnly(input);
                    String code = groupByFour(numbersOnly);

                    cardNumberField.removeTextChangedListener(this);
                    cardNumberField.setText(code);
                    cardNumberField.setSelection(code.length());
                    cardNumberField.addTextChangedListener(this);
                }
            }

            // appends a dash after every fourth character
            private String groupByFour(CharSequence s) {
                // For "12345" this yields "1234-5"; with exactly eight digits it yields
                // "1234-5678-", ending in a dash.
                StringBuilder sb = new StringBuilder();
                int groupLength = 0;
                for (int i = 0; i < s.length(); i++) {
                    sb.append(s.charAt(i));
                    if (++groupLength == 4) {
                        sb.append("-");
                        groupLength = 0;
                    }
                }

                return sb.toString();
            }

            private String digitsOnly(CharSequence s) {
                return s.toString().replaceAll("[^0-9]","");
            }
        });

        cvcField = (EditText) findViewById(R.id.edtRegistercvc);
        expYearField = (EditText) findViewById(R.id.edtRegisterexpYear);
        expMonthField = (EditText) findViewById(R.id.edtRegisterexpMonth);

        expYearField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four characters are taken as a full year, so focus moves to the CVC field.
                if(expYearField.getText().toString().length() == 4){
                   cvcField.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        expMonthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Two characters complete the month, so focus moves to the year field.
                if(expMonthField.getText().toString().length() == 2){
                    expYearField.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        submitButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onTrimMemory(int level) {

        // When the UI is hidden, the parameters of the last card request are dropped, which is
        // harmless because saveCard builds a new map on each call. Any other level requests a
        // garbage collection.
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
     * Expects numeric month and year text, since both go through Integer.parseInt before the
     * Stripe card is built.
     */
    public void submitPayment(){

        com.stripe.android.model.Card card = new com.stripe.android.model.Card(
                cardNumberField.getText().toString(),
                Integer.valueOf(Integer.parseInt(expMonthField.getText().toString())),
                Integer.valueOf(Integer.parseInt(expYearField.getText().toString())),
                cvcField.getText().toString());

        // The loading dialog opens only after local card validation passes. It is closed in
        // onError below, or in handleResponse or onErrorResponse once saveCard's request returns.
        if (card.validateCard()) {

            AppUtils.showLoadingDialog(this, getString(R.string.adding_payment), false, null);

            Stripe stripe = new Stripe(this);
            // The publishable key comes from string resources, and the callback reports either a
            // token or an error.
            stripe.createToken(card, getString(R.string.stripe_key), new TokenCallback() {
                        @Override
                        public void onSuccess(com.stripe.android.model.Token token) {
                            String cardNumber = cardNumberField.getText().toString().replaceAll("[^0-9]", "");
                            // The last four digits of the field text are what the server stores
                            // as the card's last four.
                            String cardLast4 = cardNumber.substring(cardNumber.length() - 4);
                            saveCard(token.getId(), cardLast4);
                        }

                        @Override
                        public void onError(Exception error) {
                            AppUtils.showToast("Error", AddPaymentActivity.this);
                            AppUtils.dismissLoading();
                        }
                    }
            );
        } else {

            String errorMessage;

            // Checks run in the order number, expiry, CVC, so only the first failing part is
            // reported.
            if (!card.validateNumber())
                errorMessage = "The card number that you entered is invalid";
            else if (!card.validateExpiryDate())
                errorMessage = "The expiration date that you entered is invalid";
            else if (!card.validateCVC())
                errorMessage = "The CVC code that you entered is invalid";
            else
                errorMessage = "The card details that you entered are invalid";

            AppUtils.showToast(errorMessage, this);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreate, which saveCard uses for its request.
        requestQueue.stop();
    }
}
