/*
 * Registration screen that lets the user pick a payment method and add a credit card, either typed
 * into a dialog or scanned with card.io. onCreate makes a Volley queue and asks the server for
 * payment settings under request code 69. Each enabled entry of the parsed settings becomes a
 * radio button whose id is its position in the map, and onClick switches on those ids to show
 * either the card area or a skip button. A typed or scanned card is checked with Stripe's Card
 * validation and posted under request code 6. On success the first returned card is stored in
 * SessionManager and the host is replaced by MainDrawerActivity; every reply or error closes the
 * loading dialog.
 */
package library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import library.MainDrawerActivity;
import library.component.MyFontButton;
import library.model.Report;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

/**
 * The host comes from RegisterFragment.onCreate through the inherited activity field, so each
 * method here that uses activity needs that call to have run first.
 */
public class PaymentCardFragment extends RegisterFragment implements ComponentCallbacks2 {


    /**
     * Brand prefix lists read by getCardType, which tests them in the order amex, discover, jcb,
     * diners, visa, mastercard and returns on the first hit; "37" is in both the amex and diners
     * lists, so a number starting with 37 is reported as American Express.
     */
    public static final String[] amexPrefixes = new String[]{"34", "37"};
    public static final String[] discoverPrefixes = new String[]{"60", "62", "64", "65"};
    public static final String[] jcbPrefixes = new String[]{"35"};
    public static final String[] dinersPrefixes = new String[]{"300", "301", "302", "303",
            "304", "305", "309", "36", "38", "37", "39"};
    public static final String[] visaPrefixes = new String[]{"4"};
    public static final String[] mastercardPrefixes = new String[]{"50", "51", "52", "53", "54", "55"};
    /**
     * Accepts only text already grouped with a dash after every four digits: up to four bare
     * digits, or runs of four digits and a dash, optionally ending in up to four more digits. For
     * example "1234", "1234-5678-" and "1234-5678-9" match while "12345" does not; text that fails
     * is regrouped in afterTextChanged.
     */
    static final Pattern CARD_NUMBER_PATTERN = Pattern.compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");
    /**
     * ATTRIBUTES
     */
    Button addPaymentButton;
    /**
     * Holds the add-card dialog; the card fields below belong to its layout and are null until
     * showAddCardDialog has run, so validateInput and submitForm must only be reached after it.
     */
    Dialog dialog;
    EditText cardNumberField;
    EditText cvcField;
    EditText expYearField;
    EditText expMonthField;
    EditText cardHolderField;
    MyFontButton skipButton;
    LinearLayout cardOptionsArea;
    /**
     * Replaced by the parsed card list on a successful add; only its first element is read.
     */
    private ArrayList<Report> cards;
    private TextView titleView;
    private RequestQueue requestQueue;
    /**
     * Rebuilt from scratch by each request builder; onTrimMemory may null it when the UI is
     * hidden.
     */
    private HashMap<String, String> requestParams;
    /**
     * Payment key to flag map from the settings reply; only entries whose value is 1 get a radio
     * button.
     */
    private Map<String, Integer> paymentMethods;
    private SessionManager prefs;
    /**
     * Chosen payment option, matching the radio button ids 0, 1 and 2 that onClick handles; it is
     * written to SessionManager when set there, on a successful add and on skip.
     */
    private int selectedPaymentId;
    /**
     * -1 means no enabled option seen yet; the first enabled entry in showPaymentOptions takes its
     * id, and onCreateView resets it to -1.
     */
    private int defaultPaymentId = -1;
    /**
     * Becomes true when the dialog's add button passes validateInput, whether or not the card is
     * then accepted; onClick for option 0 then shows the skip button instead of the card area.
     */
    private boolean submitted;
    private LinearLayout scanButton;
    /**
     * Matched in onActivityResult to pick out the scanner's result.
     */
    private final int SCAN_REQUEST_CODE = 111;
    private int formatMode;//0=default;1=amex
    /**
     * Brand name last derived from the typed number, compared against getCardType's strings in the
     * number watcher.
     */
    private String cardType;
    private RadioGroup paymentOptionsGroup;

    /**
     * Sends the card to the add-card endpoint with request code 6; the reply is handled in
     * onUploadResult. The brand is taken from the number sent, typed or scanned.
     */
    private void addCard(String cardHolderName, String cardNumber, int cardExpiryMonth, int cardExpiryYear, String cardCVV) {
        requestParams = new HashMap<String, String>();
        requestParams.put("url", new ApiUrls(activity).addCardTokenUrl);
        requestParams.put("id", new SessionManager(activity).getUserId());
        requestParams.put("token", new SessionManager(activity).getToken());
        requestParams.put("card_holder", cardHolderName);
        requestParams.put("card_number", cardNumber);
        requestParams.put("card_expiration_month", String.valueOf(cardExpiryMonth));
        requestParams.put("card_expiration_year", String.valueOf(cardExpiryYear));
        requestParams.put("card_cvv", cardCVV);
        // card_type is one of the strings getCardType returns, including "Unknown" when no prefix
        // matches.
        requestParams.put("card_type", getCardType(cardNumber));

        // Network failures go to onErrorResponse, which also closes the loading dialog the caller
        // opened.
        requestQueue.add(new FormRequest(Request.Method.POST, requestParams, 6, this, this));
    }

    /**
     * Opens card.io asking for holder name, expiry and CVV but no postal code, with manual entry
     * still allowed; the result returns to onActivityResult under SCAN_REQUEST_CODE.
     */
    private void launchCardScanner() {
        Intent scanIntent = new Intent(activity, CardIOActivity.class);
        // customize these values to suit your needs.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);

        startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
    }

    /**
     * Adds one radio button and one divider per enabled entry, in the map's iteration order. Each
     * button's id is the entry's position among all entries, disabled ones included, so card=1,
     * money=0, voucher=1 in that order gives ids 0 and 2. The isAdded guard skips all of it when
     * the reply arrives after the fragment left its host.
     */
    private void showPaymentOptions() {
        if (isAdded()) {
            paymentOptionsGroup.setVisibility(View.VISIBLE);
            RadioButton radioButton;
            int i = 0;
            for (Map.Entry<String, Integer> entry : paymentMethods.entrySet()) {
                if (entry.getValue() == 1) {
                    radioButton = new RadioButton(activity, null, R.attr.radioButtonStyle);
                    radioButton.setText(getPaymentLabel(entry.getKey()));
                    radioButton.setId(i);
                    // Only the first enabled entry becomes the default, and it is also stored as
                    // the selected payment until the user clicks another.
                    if (defaultPaymentId == -1) {
                        defaultPaymentId = radioButton.getId();
                        selectedPaymentId = defaultPaymentId;
                        new SessionManager(activity).setSelectedPaymentId(selectedPaymentId);
                        new SessionManager(activity).setDefaultPaymentId(selectedPaymentId);//default payment stored.
                    }
                    radioButton.setPadding(25, 25, 25, 25);
                    radioButton.setTranslationX(60);
                    paymentOptionsGroup.addView(radioButton);
                    // Clicks land in this fragment's onClick, keyed by the id set above.
                    radioButton.setOnClickListener(this);
                    ImageView line = new ImageView(activity);
                    line.setImageDrawable(getResources().getDrawable(R.drawable.divider_register));
                    paymentOptionsGroup.addView(line);
                } else {
                    Log.i("pagamento desativado", entry.getKey() + ": " + entry.getValue());
                }
                i++;
            }
        }
    }

    /**
     * The loading dialog shown here is closed in onUploadResult or onErrorResponse; code 69
     * selects the settings branch there.
     */
    private void loadPaymentMethods() {
        AppUtils.showLoadingDialog(activity, getString(R.string.progress_loading), false, null);
        requestParams = new HashMap<String, String>();
        requestParams.put("url", new ApiUrls(activity).paymentSettingsUrl);
        requestQueue.add(new FormRequest(Request.Method.GET, requestParams, 69, this, this));
    }

    /**
     * Resets per-view state each time the view is built: no default option, not submitted, card
     * area hidden and skip button gone. The stored card id, number and expiry are cleared to -1
     * and empty strings, so an earlier card is not carried into this screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_view_payment_register, container, false);
        prefs = new SessionManager(activity);
        defaultPaymentId = -1;
        activity.setActionBarTitle(getString(R.string.text_cards));
        activity.toolbar.setVisibility(View.GONE);
        LinearLayout addNewPaymentView = (LinearLayout) rootView.findViewById(R.id.tvAddNewPayment);
        skipButton = (MyFontButton) rootView.findViewById(R.id.btnSkipP);
        cardOptionsArea = (LinearLayout) rootView.findViewById(R.id.areaCardOptions);
        scanButton = (LinearLayout) rootView.findViewById(R.id.scanButton);
        paymentOptionsGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        submitted = false;
        // INVISIBLE keeps the card area's space in the layout while it is hidden.
        cardOptionsArea.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.GONE);
        addNewPaymentView.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        cards = new ArrayList<Report>();
        prefs.setCardId(-1);
        prefs.setCardNumber("");
        prefs.setCardExpiry("");
        scanButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * A scan result is turned into a Stripe Card and checked; the error toast names the first
     * failing part in the order number, expiry, CVC, and falls back to a generic message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST_CODE) {
            // Without the scan result extra only the scan-cancelled toast is shown.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                int errorMessage;
                // The scan's formatted number goes into Stripe's Card, and its getNumber value is
                // what addCard sends and classifies.
                com.stripe.android.model.Card card = new com.stripe.android.model.Card(
                        scanResult.getFormattedCardNumber(),
                        scanResult.expiryMonth,
                        scanResult.expiryYear,
                        scanResult.cvv
                );
                // Do not continue token creation.
                if (!card.validateCard()) {
                    if (!card.validateNumber()) {
                        errorMessage = R.string.text_invalid_card;
                    } else if (!card.validateExpiryDate()) {
                        errorMessage = R.string.text_invalid_exp_date;
                    } else if (!card.validateCVC()) {
                        errorMessage = R.string.text_invalid_cvc;
                    } else {
                        errorMessage = R.string.text_invalid_card_detail;
                    }
                    AppUtils.showToast(getString(errorMessage), activity);
                    return;
                }
                AppUtils.showLoadingDialog(activity, getString(R.string.adding_payment), false, null);
                if (getActivity() != null) {
                    // addCard takes plain ints for the expiry, so it is only called when month,
                    // year and CVC are all present.
                    if (card.getExpMonth() != null && card.getExpYear() != null && card.getCVC() != null) {
                        addCard(scanResult.cardholderName, card.getNumber(), card.getExpMonth(), card.getExpYear(), card.getCVC());
                    }
                }

            } else {
                AppUtils.showToast(getString(R.string.text_scan_canceled), activity);

            }
        }
    }

    /**
     * super.onCreate must run first because it sets activity, which both the queue and
     * loadPaymentMethods use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity);
        loadPaymentMethods();
    }

    /**
     * Shared by both requests; it closes the loading dialog opened by loadPaymentMethods or by an
     * add attempt.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int requestCode) {
        // Closed first for every request code, so a failed settings reply under code 69 ends with
        // no options and no message.
        AppUtils.dismissLoading();
        switch (requestCode) {
            case 6:
                if (new ResponseParser(activity).parseSuccessFlag(result)) {
                    AppUtils.showToast(getString(R.string.text_add_card_scucess), activity);
                    activity.setResult(Activity.RESULT_OK);
                    new SessionManager(activity).setSelectedPaymentId(selectedPaymentId);
                    cards.clear();
                    // parseCards fills and returns the list; only the first card is stored, its
                    // count, body and notes fields used as card id, number and expiry.
                    cards = new ResponseParser(activity).parseCards(result, cards);
                    if (cards.size() > 0) {
                        prefs.setCardId(cards.get(0).getCount());
                        prefs.setCardNumber(cards.get(0).getBody());
                        prefs.setCardExpiry(cards.get(0).getNotes());
                    }
                    // A scanned card is added without the dialog having been opened
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Success leaves registration: the main drawer is started and the host
                    // finished.
                    startActivity(new Intent(activity, MainDrawerActivity.class));
                    activity.finish();
                } else {
                    AppUtils.showToast(new ResponseParser(getActivity()).parseErrorMessage(result), getActivity());
                    // The dialog is left open on failure, so the typed details remain for another
                    // try.
                    activity.setResult(Activity.RESULT_CANCELED);
                }
                break;
            case 69:
                if (new ResponseParser(activity).parseSuccessFlag(result)) {
                    // parsePaymentCounts yields the key to flag map that showPaymentOptions turns
                    // into radio buttons.
                    paymentMethods = new ResponseParser(activity).parsePaymentCounts(result);
                    showPaymentOptions();
                }
                break;
        }
    }

    /**
     * Reads the dialog fields, so showAddCardDialog must have created them; validateInput has only
     * checked that they are non-empty, and month and year go through Integer.parseInt here. The
     * same check order as the scanner path picks the toast message.
     */
    public void submitForm() {
        int errorMessage;
        com.stripe.android.model.Card card = new com.stripe.android.model.Card(
                cardNumberField.getText().toString(),
                Integer.parseInt(expMonthField.getText().toString()),
                Integer.parseInt(expYearField.getText().toString()),
                cvcField.getText().toString()
        );
        if (!card.validateCard()) {
            if (!card.validateNumber()) {
                errorMessage = R.string.text_invalid_card;
            } else if (!card.validateExpiryDate()) {
                errorMessage = R.string.text_invalid_exp_date;
            } else if (!card.validateCVC()) {
                errorMessage = R.string.text_invalid_cvc;
            } else {
                errorMessage = R.string.text_invalid_card_detail;
            }
            AppUtils.showToast(getString(errorMessage), activity);
            return;
        }
        AppUtils.showLoadingDialog(activity, getString(R.string.adding_payment), false, null);
        // When the fragment is detached the loading dialog is closed again and a failure toast
        // shown instead of sending.
        if (getActivity() != null) {
            addCard(cardHolderField.getText().toString(), cardNumberField.getText().toString(), Integer.parseInt(expMonthField.getText().toString()), Integer.parseInt(expYearField.getText().toString()), cvcField.getText().toString());
        } else {
            AppUtils.dismissLoading();
            AppUtils.showToast(getString(R.string.text_not_add_card_unscucess), getActivity());
        }

    }

    /**
     * Maps the three known settings keys to localized labels; any other key is shown as its raw
     * key text.
     */
    public String getPaymentLabel(String paymentKey) {
        String label;
        switch (paymentKey) {
            case "payment_card":
                label = getResources().getString(R.string.text_card);
                break;
            case "payment_money":
                label = getResources().getString(R.string.text_cash);
                break;
            case "payment_voucher":
                label = getResources().getString(R.string.text_voucher);
                break;
            default:
                label = paymentKey;
        }
        return label;
    }

    @Override
    protected boolean validateInput() {
        // Checks only that number, CVC, month and year are non-empty; the holder name is not
        // checked, and format is left to Stripe's validation in submitForm.
        if (cardNumberField.getText().length() == 0 || cvcField.getText().length() == 0 || expMonthField.getText().length() == 0 || expYearField.getText().length() == 0) {
            AppUtils.showToast("Enter Proper data", activity);
            return false;
        } else
            return true;
    }


    /**
     * Returns the first brand whose prefix list matches, e.g. "6011..." gives Discover and "36..."
     * gives Diners Club; empty input and numbers matching no list give "Unknown".
     */
    public String getCardType(String ccNumber) {
        if (!AppUtils.isEmpty(ccNumber)) {

            if (AppUtils.startsWithAny(ccNumber, amexPrefixes)) {
                return "American Express";
            } else if (AppUtils.startsWithAny(ccNumber, discoverPrefixes)) {
                return "Discover";
            } else if (AppUtils.startsWithAny(ccNumber, jcbPrefixes)) {
                return "JCB";
            } else if (AppUtils.startsWithAny(ccNumber, dinersPrefixes)) {
                return "Diners Club";
            } else if (AppUtils.startsWithAny(ccNumber, visaPrefixes)) {
                return "Visa";
            } else if (AppUtils.startsWithAny(ccNumber, mastercardPrefixes)) {
                return "MasterCard";
            } else {
                return "Unknown";
            }
        } else {
            return "Unknown";
        }

    }

    /**
     * Builds a new untitled dialog on each call, rebinds the card fields to it and resets
     * formatMode, then attaches watchers that regroup the number, move focus from number to CVC to
     * month to year as each fills, and submit on the add button.
     */
    public void showAddCardDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.fragment_payment);
        formatMode = 0;
        addPaymentButton = (Button) dialog.findViewById(R.id.btnAddPayment);
        cardNumberField = (EditText) dialog.findViewById(R.id.edtRegisterCreditCardNumber);
        cvcField = (EditText) dialog.findViewById(R.id.edtRegistercvc);
        expYearField = (EditText) dialog.findViewById(R.id.edtRegisterexpYear);
        expMonthField = (EditText) dialog.findViewById(R.id.edtRegisterexpMonth);
        cardHolderField = (EditText) dialog.findViewById(R.id.edtCreditCardHolder);
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppUtils.isEmpty(s.toString())) {
                    cardNumberField
                            .setCompoundDrawablesWithIntrinsicBounds(null,
                                    null, null, null);
                }
                // The brand is recomputed on every change, and formatMode follows it: 1 for
                // American Express, whose grouping differs, and 0 otherwise.
                cardType = getCardType(s.toString());
                switch (cardType) {
                    case "Visa":
                        cardNumberField
                                .setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.ub__creditcard_visa), null, null, null);
                        formatMode = 0;
                        break;
                    case "American Express":
                        cardNumberField
                                .setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.ub__creditcard_amex), null, null, null);
                        formatMode = 1;
                        break;
                    case "Diners Club":
                        cardNumberField
                                .setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.ub__creditcard_diners), null, null, null);
                        formatMode = 0;
                        break;
                    case "MasterCard":
                        cardNumberField
                                .setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.ub__creditcard_mastercard), null, null, null);
                        formatMode = 0;
                        break;
                    case "Discover":
                        cardNumberField
                                .setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.ub__creditcard_discover), null, null, null);
                        formatMode = 0;
                        break;
                    case "JCB":
                        cardNumberField
                                .setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.ub__creditcard_jcb), null, null, null);
                        formatMode = 0;
                        break;
                    default:
                        cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        formatMode = 0;
                }
                // 17 characters is a complete 15-digit Amex or 14-digit Diners number with its
                // dashes, e.g. "3412-345678-90123" or "3012-3456-7890-12"; 19 is 16 digits in four
                // groups, e.g. "1234-5678-9012-3456".
                if ((cardType.equals("American Express") && cardNumberField.getText().toString().length() == 17) ||
                        (cardType.equals("Diners Club") && cardNumberField.getText().toString().length() == 17) ||
                        (cardNumberField.getText().toString().length() == 19)) {
                    cvcField.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Amex text grouped 4-6-5 never matches the four-digit pattern, so it is rebuilt
                // on every change, to the same grouping.
                boolean validCreditCardFormat = s.length() == 0 || CARD_NUMBER_PATTERN.matcher(s).matches();

                if (validCreditCardFormat) {
                    // Return if format is valid or input is empty
                    return;
                }

                String formattedNumber = formatCardNumber(stripNonDigits(s.toString()));
                // The watcher is removed while the text is replaced so the rewrite does not call
                // it again, and the caret is put at the end of the new text.
                cardNumberField.removeTextChangedListener(this);
                cardNumberField.setText(formattedNumber);
                cardNumberField.setSelection(formattedNumber.length());
                cardNumberField.addTextChangedListener(this);
            }

            private String stripNonDigits(CharSequence input) {
                return input.toString().replaceAll("[^0-9]", "");
            }

            // Default mode adds a dash after every fourth digit, so a full group leaves a trailing
            // dash: "12345" becomes "1234-5" and "12345678" becomes "1234-5678-".
            private String formatCardNumber(CharSequence creditCardNumberInput) {

                StringBuilder builder = new StringBuilder();
                int count = 0;
                int numDashes = 0;

                if (formatMode == 1) {
                    // Amex groups are 4-6-5 digits
                    int groupSize = 4;
                    for (int i = 0; i < creditCardNumberInput.length(); i++) {

                        builder.append(creditCardNumberInput.charAt(i));
                        count++;

                        if (count == groupSize) {
                            numDashes++;
                            // Only the first two groups get a dash; after the third the group size
                            // resets to 4 but numDashes is already 3, so "341234567890123" becomes
                            // "3412-345678-90123" with nothing added after it.
                            if (numDashes < 3) {
                                builder.append("-");
                            }

                            if (numDashes == 1) {
                                count = 0;
                                groupSize = 6;
                            } else if (numDashes == 2) {
                                count = 0;
                                groupSize = 5;
                            } else {
                                count = 0;
                                groupSize = 4;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < creditCardNumberInput.length(); i++) {

                        builder.append(creditCardNumberInput.charAt(i));
                        count++;

                        if (count == 4) {
                            builder.append("-");
                            count = 0;
                        }
                    }
                }


                return builder.toString();
            }
        });

        cvcField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Amex codes are four digits, others three. Leaving an Amex CVC sets formatMode
                // back to 0, so later CVC edits advance at three digits until the number watcher
                // sets it again.
                if (formatMode == 1 && cvcField.getText().toString().length() == 4) {
                    formatMode = 0;
                    expMonthField.requestFocus();
                } else if (formatMode == 0 && cvcField.getText().toString().length() == 3) {
                    expMonthField.requestFocus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        expMonthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A two-digit month moves focus to the year field; no range check is made here.
                if (expMonthField.getText().toString().length() == 2) {
                    expYearField.requestFocus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addPaymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    submitForm();
                    submitted = true;
                }

            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id: layout ids for add, skip and scan, and the small ids 0 to 2 that
        // showPaymentOptions gives its radio buttons. Option 0 shows the card area until the card
        // form has been submitted, then shows skip; options 1 and 2 hide the card area and allow
        // skipping.
        switch (view.getId()) {
            case R.id.btnAddCode:
                if (validateInput())
                    submitForm();
                break;
            case R.id.tvAddNewPayment:
                showAddCardDialog();
                break;
            case R.id.btnSkipP:
                // Skipping stores the current option and leaves registration the same way a
                // successful add does.
                new SessionManager(activity).setSelectedPaymentId(selectedPaymentId);
                startActivity(new Intent(activity, MainDrawerActivity.class));
                activity.finish();
                break;
            case 0:
                if (!submitted) {
                    skipButton.setVisibility(View.GONE);
                    cardOptionsArea.setVisibility(View.VISIBLE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                }
                selectedPaymentId = 0;
                prefs.setSelectedPaymentId(0);
                break;
            case 1:
                skipButton.setVisibility(View.VISIBLE);
                cardOptionsArea.setVisibility(View.INVISIBLE);
                selectedPaymentId = 1;
                prefs.setSelectedPaymentId(1);
                break;
            case 2:
                skipButton.setVisibility(View.VISIBLE);
                cardOptionsArea.setVisibility(View.INVISIBLE);
                selectedPaymentId = 2;
                prefs.setSelectedPaymentId(2);
                break;
            case R.id.scanButton:
                launchCardScanner();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Overrides the base handler: the running and moderate levels, and any unlisted level, ask
        // for garbage collection, while UI_HIDDEN drops titleView and the request map, which each
        // request builder recreates before use.
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Runtime.getRuntime().gc();
                System.gc();
                break;

            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                Runtime.getRuntime().gc();
                System.gc();

                break;

            case TRIM_MEMORY_UI_HIDDEN:
                // Release UI objects and pending request data.
                if (titleView != null)
                    titleView = null;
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

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume; the scan button is shown only when card.io reports camera
        // support.
        if (CardIOActivity.canReadCardWithCamera()) {
            scanButton.setVisibility(View.VISIBLE);
        } else {
            scanButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the request queue made in onCreate.
     */
    @Override
    public void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

}
