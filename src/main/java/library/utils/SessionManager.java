package library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's stored values, in the SharedPreferences named AppConstants.prefName. Each value is kept
 * under one key; where callers use another name for the same value, that name is an alias.
 * Keys of the signed-in user start with "user_" and those of the current ride request with
 * "request_"; the others hold server settings and screen state.
 */
public class SessionManager {
    /**
     * DEVICE_TOKEN starts with "user_", so the user prefix covers it. Keys without either prefix,
     * such as pickup_location, notified and page_ids, survive clearRequest but are removed by both
     * forms of clearSession.
     */
    private static final String USER = "user_", REQUEST = "request_", DEVICE_TOKEN = "user_device_token";
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // MODE_PRIVATE: only this app can read the file.
        prefs = context.getSharedPreferences(AppConstants.prefName, Context.MODE_PRIVATE);
    }

    /**
     * Stores a String, int, long, boolean or LatLng ("lat,lng"); null removes the key.
     */
    private void put(String key, Object value) {
        // Any other type is cast to String, so a Double or Float throws ClassCastException. A key
        // must always be written with the same type, because reading an int key with getLong, or
        // the reverse, throws ClassCastException.
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) editor.remove(key);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof LatLng) editor.putString(key, ((LatLng) value).latitude + "," + ((LatLng) value).longitude);
        else editor.putString(key, (String) value);
        // apply saves in the background, but reads through prefs see the new value at once.
        editor.apply();
    }

    /**
     * Returns the LatLng stored under key, or null.
     */
    private LatLng latLng(String key) {
        // The default "," splits into no parts, giving null. "1.5,2.5" gives LatLng(1.5, 2.5). A
        // non-numeric part throws NumberFormatException.
        String[] parts = prefs.getString(key, ",").split(",");
        return parts.length < 2 ? null : new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    /**
     * Removes the keys that start with prefix (matching true) or the keys that do not (matching false).
     */
    private void remove(String prefix, boolean matching) {
        SharedPreferences.Editor editor = prefs.edit();
        // The removals collect in the editor and take effect together at apply.
        for (String key : prefs.getAll().keySet())
            if (key.startsWith(prefix) == matching) editor.remove(key);
        editor.apply();
    }

    // Clearing

    /**
     * Removes every value but the device token; keepUser also keeps the signed-in user ("user_"
     * keys): the start-up screen clears settings and request but keeps the login, logout clears all.
     */
    public void clearSession(boolean keepUser) { remove(keepUser ? USER : DEVICE_TOKEN, false); }
    /**
     * Logout: keeps only the device token.
     */
    public void clearSession() { clearSession(false); }
    /** Forgets the current ride request ("request_" keys). */
    public void clearRequest() { remove(REQUEST, true); }
    /**
     * Same as clearRequest.
     */
    public void clearRequestState() { clearRequest(); }

    // Signed-in user

    public void setUserId(String id) { put("user_id", id); }
    /** Null when no user is signed in. */
    public String getUserId() { return prefs.getString("user_id", null); }
    public String getId() { return getUserId(); }
    /**
     * Signed in means only that a user_id is stored; the session token is not checked.
     */
    public boolean isLoggedIn() { return getUserId() != null; }
    public void setSessionToken(String token) { put("user_token", token); }
    public String getSessionToken() { return prefs.getString("user_token", null); }
    public String getToken() { return getSessionToken(); }
    public void setEmail(String email) { put("user_email", email); }
    public String getEmail() { return prefs.getString("user_email", null); }
    public void savePassword(String password) { put("user_password", password); }
    public void putPassword(String password) { savePassword(password); }
    public String getPassword() { return prefs.getString("user_password", null); }
    public void putGender(String gender) { put("user_gender", gender); }
    /** How the user signed in: "manual" or a social network name. */
    public void setLoginBy(String loginBy) { put("user_login_by", loginBy); }
    /**
     * Empty, not null, when never set.
     */
    public String getLoginBy() { return prefs.getString("user_login_by", ""); }
    public String getLoginType() { return getLoginBy(); }
    public void setSocialUniqueId(String id) { put("user_social_unique_id", id); }
    public void setSmsValidated(boolean validated) { put("user_sms_validated", validated); }
    public void setPhoneVerified(boolean verified) { setSmsValidated(verified); }
    public void setIsReferee(int referee) { put("user_is_referee", referee); }
    public void setReferralCode(String code) { put("user_referral_code", code); }
    public void setReferralDone(int done) { put("user_referral_done", done); }
    public void setRequestShare(String share) { put("user_request_share", share); }
    /** Push token of this device; kept when the session is cleared. Empty until registered. */
    public void saveDeviceToken(String token) { put(DEVICE_TOKEN, token); }
    public void setGcmToken(String token) { saveDeviceToken(token); }
    /**
     * Empty until a token is saved, and kept by both forms of clearSession.
     */
    public String getDeviceToken() { return prefs.getString(DEVICE_TOKEN, ""); }
    public void setLanguageCode(String code) { put("user_language_code", code); }
    public void setLanguageFlag(String flagUrl) { put("user_language_flag", flagUrl); }
    /** The language chosen on the language screen: a code, "all" for the device's own, empty until chosen. */
    public String getLanguageCode() { return prefs.getString("user_language_code", ""); }

    // Saved places

    public void setHomeAddress(String address) { put("user_home_address", address); }
    /**
     * The saved-place getters return null when unset, unlike the request getters, which return
     * empty text.
     */
    public String getHomeAddress() { return prefs.getString("user_home_address", null); }
    public void setHomePlaceId(String placeId) { put("user_home_place_id", placeId); }
    public String getHomePlaceId() { return prefs.getString("user_home_place_id", null); }
    public void setWorkAddress(String address) { put("user_work_address", address); }
    public String getWorkAddress() { return prefs.getString("user_work_address", null); }
    public void setWorkPlaceId(String placeId) { put("user_work_place_id", placeId); }
    public String getWorkPlaceId() { return prefs.getString("user_work_place_id", null); }

    // Payment: mode 0 card, 1 cash, 2 voucher; one stored card

    public void setPaymentMode(int mode) { put("user_payment_mode", mode); }
    /** Cash (1) until a mode is chosen. */
    public int getPaymentMode() { return prefs.getInt("user_payment_mode", 1); }
    /**
     * Writes the payment mode itself, not a separate id; setDefaultPaymentId uses its own key.
     */
    public void setSelectedPaymentId(int mode) { setPaymentMode(mode); }
    public void setDefaultPaymentId(int mode) { put("user_default_payment_id", mode); }
    /**
     * Storing -1 makes getCardCount 0, as if no card were stored.
     */
    public void setCardId(int id) { put("user_card_id", id); }
    public void setDefaultCardId(int id) { setCardId(id); }
    /** -1 when no card is stored. */
    public int getDefaultCardId() { return prefs.getInt("user_card_id", -1); }
    /** 1 when a card is stored, else 0. */
    public int getCardCount() { return getDefaultCardId() == -1 ? 0 : 1; }
    /**
     * setCardNumber and setDefaultCardNumber write this same key, so getCardLastFour reads back
     * whatever they were given.
     */
    public void setCardLastFour(String digits) { put("user_card_last_four", digits); }
    public void setCardNumber(String digits) { setCardLastFour(digits); }
    public void setDefaultCardNumber(String digits) { setCardLastFour(digits); }
    public String getCardLastFour() { return prefs.getString("user_card_last_four", ""); }
    public String getCardLastDigits() { return getCardLastFour(); }
    public void setCardType(String brand) { put("user_card_type", brand); }
    public void setDefaultCardType(String brand) { setCardType(brand); }
    /**
     * Reads card_type, which setCardExpiry also writes.
     */
    public String getCardBrand() { return prefs.getString("user_card_type", ""); }
    /** The card's brand (card_type), under the name that PaymentCardFragment gives it. */
    public void setCardExpiry(String expiry) { setCardType(expiry); }

    // Positions and the current ride request

    /** The pickup point, which is also the user's current/last position. */
    public void setPickupLocation(LatLng position) { put("pickup_location", position); }
    /**
     * pickup_location has no request_ prefix, so clearRequest keeps it. getCurrentLocation,
     * getCurrentLatLng and getLatLng all read it back.
     */
    public void setPickupLatLng(LatLng position) { setPickupLocation(position); }
    public void setLastLocation(LatLng position) { setPickupLocation(position); }
    public LatLng getPickupLatLng() { return latLng("pickup_location"); }
    public LatLng getCurrentLocation() { return getPickupLatLng(); }
    public LatLng getCurrentLatLng() { return getPickupLatLng(); }
    public LatLng getLatLng() { return getPickupLatLng(); }
    /**
     * 0 when never set.
     */
    public int getPickupMode() { return prefs.getInt("pickup_mode", 0); }
    public String getSrcAddress() { return prefs.getString("request_src_address", ""); }
    /**
     * clearRequest removes request_destination, after which getDestinationLatLng gives null.
     */
    public void setDropLocation(LatLng position) { put("request_destination", position); }
    public void setDestinationLatLng(LatLng position) { setDropLocation(position); }
    public LatLng getDestinationLatLng() { return latLng("request_destination"); }
    public void setDestinationAddress(String address) { put("request_dest_address", address); }
    public void setDestAddress(String address) { setDestinationAddress(address); }
    public String getDestAddress() { return prefs.getString("request_dest_address", ""); }
    public void setDestinationName(String name) { put("request_dest_name", name); }
    public String getDestinationName() { return prefs.getString("request_dest_name", ""); }
    public void setPromoCode(String code) { put("request_promo_code", code); }
    public void savePromoCode(String code) { setPromoCode(code); }
    /** Scheduled request: the time zone and start time sent with it. */
    public void setTimeZone(String zone) { put("request_time_zone", zone); }
    public String getTimeZone() { return prefs.getString("request_time_zone", ""); }
    public void setStartTime(String time) { put("request_start_time", time); }
    public String getStartTime() { return prefs.getString("request_start_time", ""); }
    public void setRequestId(int id) { put("request_id", id); }
    /** -1 when no request is held. */
    public int getRequestId() { return prefs.getInt("request_id", -1); }
    public void setRequestTimestamp(long timestamp) { put("request_timestamp", timestamp); }
    /**
     * Stored with putLong; -1 when never set or after clearRequest.
     */
    public long getRequestTimestamp() { return prefs.getLong("request_timestamp", -1); }
    /**
     * request_started_at holds a long, unlike request_start_time, which holds text.
     */
    public void setRequestStartTime(long time) { put("request_started_at", time); }
    public void setCreatingRequest(boolean creating) { put("request_creating", creating); }
    public void setPollingEnabled(boolean enabled) { put("request_polling", enabled); }
    /**
     * These flags read false after clearRequest.
     */
    public boolean hasActiveRequest() { return prefs.getBoolean("request_active", false); }
    public boolean isDriverAssigned() { return prefs.getBoolean("request_driver_assigned", false); }
    public boolean isTripActive() { return prefs.getBoolean("request_trip_active", false); }
    /**
     * notified, alert_disabled, app_in_background and tracking_url have no prefix, so clearRequest
     * keeps them.
     */
    public void setNotified(boolean notified) { put("notified", notified); }
    public boolean isAlertDisabled() { return prefs.getBoolean("alert_disabled", false); }
    public boolean isAppInBackground() { return prefs.getBoolean("app_in_background", false); }
    public void saveTrackingUrl(String url) { put("tracking_url", url); }
    public String getTrackingUrl() { return prefs.getString("tracking_url", ""); }

    // Server settings (read again at every start)

    public void setShowUserRegister(int show) { put("show_user_register", show); }
    /**
     * Despite the name, returns the stored int, 0 when unset. isSocialLoginEnabled does the same.
     */
    public int isRegistrationEnabled() { return prefs.getInt("show_user_register", 0); }
    public void setAllowSocialRegister(int allow) { put("allow_social_register", allow); }
    public int isSocialLoginEnabled() { return prefs.getInt("allow_social_register", 0); }
    public int getSocialLoginMode() { return isSocialLoginEnabled(); }
    public void setShowUserReferralField(int show) { put("show_user_referral_field", show); }
    /** 1 shows the referral code screen after registering. */
    public int getReferralFlag() { return prefs.getInt("show_user_referral_field", 0); }
    public void setReasonForUserCancellation(int type) { put("reason_for_user_cancellation", type); }
    /** 1 asks for a written reason when cancelling. */
    public int getCancelType() { return prefs.getInt("reason_for_user_cancellation", 0); }
    /**
     * Stored as text; getCancelCharge reads the same key.
     */
    public void saveMaxCancelTime(String time) { put("max_cancel_time", time); }
    /** The free-cancellation time, shown in the cancel dialog's charge warning. */
    public String getCancelCharge() { return prefs.getString("max_cancel_time", ""); }
    public void setDefaultBusinessModel(String model) { put("default_business_model", model); }
    /**
     * Null, not empty, when unset.
     */
    public String getDefaultBusinessModel() { return prefs.getString("default_business_model", null); }
    public void setEmergencyButtonEnabled(boolean enabled) { put("emergency_button_enabled", enabled); }
    public boolean isEmergencyEnabled() { return prefs.getBoolean("emergency_button_enabled", false); }
    public void setEmergencyContactsEnabled(boolean enabled) { put("emergency_contacts_enabled", enabled); }
    public boolean isEmergencyContactsEnabled() { return prefs.getBoolean("emergency_contacts_enabled", false); }
    public void setLanguageEnabled(boolean enabled) { put("language_enabled", enabled); }
    public boolean isLanguageEnabled() { return prefs.getBoolean("language_enabled", false); }
    public void setAllowScheduleRequest(int allow) { put("allow_schedule_request", allow); }
    public int getAllowScheduleRequest() { return prefs.getInt("allow_schedule_request", 0); }
    public void setScheduleTime(int time) { put("schedule_time", time); }
    public void setShowDetailedInvoice(int show) { put("show_detailed_invoice", show); }
    /** 1 shows the bill of a finished trip over the feedback screen. */
    public int getShowDetailedInvoice() { return prefs.getInt("show_detailed_invoice", 0); }
    public void setDistanceCountOnProviderStart(int count) { put("distance_count_on_provider_start", count); }
    public void setMarkerMaximumArrivalTimeVisible(int visible) { put("marker_maximum_arrival_time_visible", visible); }
    public void setPaymentPlatform(String platform) { put("payment_platform", platform); }
    /** Appends the id of a menu page to the stored list. */
    public void addPageId(int id) { put("page_ids", prefs.getString("page_ids", "") + id + ","); }
    /** The first stored page id, taken as the terms page; -1 when none. */
    public int getTermsPage() {
        String ids = prefs.getString("page_ids", "");
        // "4,7," splits into "4" and "7", giving 4; the trailing comma adds no empty entry.
        return ids.isEmpty() ? -1 : Integer.parseInt(ids.split(",")[0]);
    }
}
