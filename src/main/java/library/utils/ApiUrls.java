/*
 * Builds every endpoint address the app calls from one host string read from the string resource
 * host_url, so the whole set follows whatever host that resource holds. The constructor reads the
 * host and then fills all public fields at once, so a new instance is ready to use as soon as it
 * is built, and this class sets each field only once. Most endpoints sit under userBaseUrl, the
 * host plus "user/", while the application, language and emergency-contact endpoints hang straight
 * off the host.
 */
package library.utils;

import android.content.Context;

import com.br.vipmobi.R;

/**
 * Holds one ready-made address per server endpoint; callers create an instance with a Context and
 * read the public fields.
 */
public class ApiUrls {

    /**
     * Kept from the constructor; the fields are built from it only at construction time.
     */
    Context context;

    public String baseUrl;
    public String userBaseUrl;
    public String pagesUrl;
    public String pageListUrl;
    public String pageUrl;
    public String typesUrl;
    public String forgotPasswordUrl;
    public String paymentSettingsUrl;
    public String settingsUrl;
    public String deleteCardTokenUrl;
    public String loginUrl;
    public String registerUrl;
    public String addCardTokenUrl;
    public String createRequestUrl;
    public String createFutureRequestUrl;
    public String requestLocationUrl;
    public String userProfileUrl;
    public String requestUrl;
    public String pendingDebtsUrl;
    public String ratingUrl;
    public String cancelRequestUrl;
    public String setDestinationUrl;
    public String requestEstimativeUrl;
    public String updateUrl;
    public String cardsUrl;
    public String historyUrl;
    public String requestPathUrl;
    public String providerListUrl;
    public String cardSelectionUrl;
    public String referralUrl;
    public String applyReferralUrl;
    public String paymentTypeUrl;
    public String applyPromoUrl;
    public String applyPromoValidUrl;
    public String logoutUrl;
    public String deleteFutureRequestUrl;
    public String getFutureRequestUrl;
    public String updateDeviceTokenUrl;
    public String requestEstimatePriceUrl;
    public String userStatusUrl;
    public String sendSmsCodeUrl;
    public String validateSmsCodeUrl;
    public String getRouteUrl;
    public String requestShareUrl;
    public String languagesUrl;
    public String updateAddressUrl;
    public String emergencyContactsUrl;

    public ApiUrls(Context context) {
        this.context = context;

        // Every other field derives from this value, and the concatenations below insert no
        // separator, so the host value must end with a slash for paths such as host + "user/" to
        // form.
        baseUrl = context.getString(R.string.host_url);

        // Must run after baseUrl is set, or every address would start with "null".
        buildUrls();
    }

    private void buildUrls() {
        // Set before the user endpoints below, which all append to it; moving this line lower
        // would give them a "null" prefix.
        userBaseUrl = baseUrl + "user/";
        pagesUrl = baseUrl + "application/pages";
        // Same address as pagesUrl; both names lead to the same endpoint.
        pageListUrl = baseUrl + "application/pages";
        pageUrl = baseUrl + "application/page";
        typesUrl = baseUrl + "application/types";
        forgotPasswordUrl = baseUrl + "application/forgot-password";
        paymentSettingsUrl = baseUrl + "application/paymentsettings";
        settingsUrl = baseUrl + "application/settings";
        deleteCardTokenUrl = userBaseUrl + "deletecardtoken";
        loginUrl = userBaseUrl + "login";
        registerUrl = userBaseUrl + "register";
        addCardTokenUrl = userBaseUrl + "addcardtoken";
        createRequestUrl = userBaseUrl + "createrequest";
        createFutureRequestUrl = userBaseUrl + "createfuturerequest";
        // Addresses ending in "?" are meant to have a query string appended by the caller, for
        // example "name=value&...".
        requestLocationUrl = userBaseUrl + "getrequestlocation?";
        userProfileUrl = userBaseUrl + "getuserprofile?";
        requestUrl = userBaseUrl + "getrequest?";
        pendingDebtsUrl = userBaseUrl + "getpendingdebts?";
        ratingUrl = userBaseUrl + "rating";
        cancelRequestUrl = userBaseUrl + "cancelrequest";
        setDestinationUrl = userBaseUrl + "setdestination";
        requestEstimativeUrl = userBaseUrl + "getrequestestimative";
        updateUrl = userBaseUrl + "update";
        cardsUrl = userBaseUrl + "cards?";
        historyUrl = userBaseUrl + "history?";
        requestPathUrl = userBaseUrl + "requestpath?";
        referralUrl = userBaseUrl + "referral?";
        applyReferralUrl = userBaseUrl + "apply-referral";
        providerListUrl = userBaseUrl + "provider_list";
        paymentTypeUrl = userBaseUrl + "payment_type";
        cardSelectionUrl = userBaseUrl + "card_selection";
        applyPromoUrl = userBaseUrl + "apply-promo";
        applyPromoValidUrl = userBaseUrl + "apply-promo-valid";
        logoutUrl = userBaseUrl + "logout";
        deleteFutureRequestUrl = userBaseUrl + "deletefuturerequest";
        getFutureRequestUrl = userBaseUrl + "getfuturerequest";
        updateDeviceTokenUrl = userBaseUrl + "updatedevicetoken";
        requestEstimatePriceUrl = userBaseUrl + "get_request_estimate_price";
        userStatusUrl = userBaseUrl + "get_user_status";
        sendSmsCodeUrl = userBaseUrl + "send_sms_validation_code";
        validateSmsCodeUrl = userBaseUrl + "validate_sms_code";
        getRouteUrl = userBaseUrl + "getRoute";
        requestShareUrl = userBaseUrl + "get_request_share";
        // Built from baseUrl rather than userBaseUrl, so it is not under the "user/" path.
        languagesUrl = baseUrl + "languages/enabled";
        updateAddressUrl = userBaseUrl + "update_address";
        // Also built from the bare host, like the application endpoints.
        emergencyContactsUrl = baseUrl + "emergency_contacts";
    }
}
