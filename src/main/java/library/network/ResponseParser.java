/*
 * Turns JSON text from the app's server and from map, geocoding and postal-code lookups into model
 * objects, lists and session settings. Most methods take the raw response string, parse it with
 * org.json, and then return a filled object, write values straight into the shared SessionManager,
 * or do both. The constructor stores the Activity and a new SessionManager in static fields that
 * every instance shares. An instance must therefore be constructed before any parse method runs,
 * and the most recently constructed instance decides which Activity and session all instances use.
 * Each parsing method catches JSON errors, prints them, and returns whatever it had built so far
 * or a fixed fallback such as null, -1, 0 or an empty string. parseTrips calls parseRequestStatus,
 * so reading trips also updates the pickup, drop, promo and start-time values held in the session.
 */
package library.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.br.vipmobi.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import library.account.UserStore;
import library.model.Address2;
import library.model.Booking;
import library.model.Invoice;
import library.model.Itinerary;
import library.model.Journey;
import library.model.Language;
import library.model.Leg;
import library.model.DriverLocation;
import library.model.Place;
import library.model.Report;
import library.model.RouteRecord;
import library.model.RouteSummary;
import library.model.SensorRecord;
import library.model.TripStats;
import library.model.UnitSettings;
import library.model.Waypoint;
import library.route.PolylineDecoder;
import library.utils.AppUtils;
import library.utils.RawResourceReader;
import library.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Shared by every instance and replaced on each constructor call; used for string and raw
     * resources, toasts and AppUtils.showHttpError.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;
    /**
     * Shared session store written by most parsers; each constructor call replaces it with one
     * built on the new Activity.
     */
    public static SessionManager session;
    private Itinerary listener;

    /**
     * Overwrites both static fields, so creating a parser for one Activity also changes the
     * Activity and session seen by parsers created earlier.
     */
    public ResponseParser(Activity activity) {
        ResponseParser.activity = activity;
        session = new SessionManager(activity);
    }

    /**
     * Returns the card, money and voucher counts keyed by their JSON key names, and saves the
     * payment platform to the session along the way.
     */
    public Map<String, Integer> parsePaymentCounts(String resultText) {
        Map<String, Integer> paymentDetails = new HashMap<>();

        try {
            JSONObject object = new JSONObject(resultText);
            String paymentKey = object.getString("payment_platform");
            // The platform is saved before any count is read, so it is kept even when a later
            // count key is missing.
            session.setPaymentPlatform(paymentKey);
            // A missing or non-integer count ends parsing, and the map then holds only the counts
            // read before it; for example, it holds only payment_card if payment_money fails.
            paymentDetails.put("payment_card", object.getInt("payment_card"));
            paymentDetails.put("payment_money", object.getInt("payment_money"));
            paymentDetails.put("payment_voucher", object.getInt("payment_voucher"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paymentDetails;
    }

    /**
     * Reads the bundled countrycodes raw resource as a JSON array and builds one display string
     * per entry: phone code, a space, then name. For example, {"phone-code":"+1","name":"Canada"}
     * becomes "+1 Canada". On a read or parse failure the list holds the entries built so far.
     */
    public ArrayList<String> loadCountryCodes() {
        ArrayList<String> list = new ArrayList<>();
        try {
            String result = RawResourceReader.readRawResource(activity, R.raw.countrycodes);
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String name = object.getString("phone-code") + " " + object.getString("name");
                list.add(name);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public ArrayList<Place> parseTrips(String response, ArrayList<Place> places) {
        // The caller's list is cleared first, so it reflects only this response; an empty response
        // leaves it empty.
        places.clear();
        if (TextUtils.isEmpty(response))
            return places;

        try {
            JSONObject object = new JSONObject(response);
            // Nothing is added when success is false.
            if (object.getBoolean("success")) {
                // Both arrays are fetched before any entry is built, so if either key is missing
                // the JSONException leaves the list empty.
                JSONArray future = object.getJSONArray("all_scheduled_requests");
                JSONArray array = object.getJSONArray("requests");

                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // optInt gives 0 when request_id is absent, whereas the scheduled loop
                        // below requires id.
                        int requestId = jsonObject.optInt("request_id");
                        Place place = new Place();
                        place.setRequestId(requestId);
                        place.setAddress(jsonObject.optString("src_address"));
                        place.setVehicleType(jsonObject.optString("type_name"));
                        place.setMapImageUrl(jsonObject.optString("map_image"));
                        // "ongoing" and "future" in the kind field tell the two kinds of entries
                        // apart in the shared list. Ongoing entries come first, then scheduled
                        // ones.
                        place.setKind("ongoing");
                        place.setDate(jsonObject.optString("create_date_time"));
                        // parseRequestStatus receives the entry's own JSON text and, as a side
                        // effect, writes its pickup and drop locations into the session, and for
                        // some statuses its promo code and start time. After the loop those
                        // session values therefore come from the last ongoing entry that set them.
                        int status = parseRequestStatus(array.getJSONObject(i).toString());
                        place.setStatus(status);

                        places.add(place);
                    }
                }
                if (future.length() > 0) {
                    for (int i = 0; i < future.length(); i++) {
                        JSONObject jsonObject = future.getJSONObject(i);
                        Place place = new Place();
                        place.setUserId(jsonObject.optInt("user_id"));
                        // getInt throws when id is missing, which ends parsing with the entries
                        // added so far still in the list.
                        place.setRequestId(jsonObject.getInt("id"));
                        place.setAddress(jsonObject.optString("src_address"));
                        place.setDestinationAddress(jsonObject.optString("dest_address"));
                        place.setDate(jsonObject.optString("start_time"));
                        place.setMapImageUrl(jsonObject.optString("map_image"));
                        place.setVehicleType(jsonObject.optString("type_name"));
                        place.setKind("future");
                        places.add(place);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return places;
    }

    /**
     * Builds the side-menu list: five fixed entries first, then server pages whose type applies to
     * users.
     */
    public ArrayList<TripStats> parseMenuPages(ArrayList<TripStats> pageList, String response) {
        pageList.clear();

        TripStats pageItem = new TripStats();
        // Built-in entries use negative counts as identifiers (profile -1, bookings -5, payment
        // -2, history -3, referral -4), while server pages carry the id from the response.
        pageItem.setCount(-1);
        pageItem.setPrimary(activity.getString(R.string.text_menu_profile));
        pageItem.setSecondary("");
        pageList.add(pageItem);

        pageItem = new TripStats();
        pageItem.setCount(-5);
        pageItem.setPrimary(activity.getString(R.string.text_my_bookings));
        pageItem.setSecondary("");
        pageList.add(pageItem);

        pageItem = new TripStats();
        pageItem.setCount(-2);
        pageItem.setPrimary(activity.getString(R.string.text_menu_payment));
        pageItem.setSecondary("");
        pageList.add(pageItem);

        pageItem = new TripStats();
        pageItem.setCount(-3);
        pageItem.setPrimary(activity.getString(R.string.text_menu_history));
        pageItem.setSecondary("");
        pageList.add(pageItem);

        pageItem = new TripStats();
        pageItem.setCount(-4);
        pageItem.setPrimary(activity.getString(R.string.text_menu_referral));
        pageItem.setSecondary("");
        pageList.add(pageItem);

        // The fixed entries are returned even when there is no response or it fails to parse.
        if (TextUtils.isEmpty(response)) {
            return pageList;
        }

        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                JSONArray array = object.getJSONArray("informations");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        TripStats page = new TripStats();
                        JSONObject jsonObject = array.getJSONObject(i);
                        page.setCount(jsonObject.getInt("id"));
                        page.setPrimary(jsonObject.getString("title"));
                        page.setLabel(jsonObject.getString("type"));
                        page.setNote(jsonObject.getString("icon"));
                        // Only pages of type both or user are added to the list, and their ids are
                        // also recorded in the session. Any other type is only logged.
                        if (page.getLabel().equals("both") || page.getLabel().equals("user")) {
                            session.addPageId(page.getCount());
                            pageList.add(page);
                        } else {
                            Log.i("parsePages", page.getLabel());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pageList;
    }

    /**
     * Fills the given Journey from a directions response: route totals come from each leg, and one
     * Leg is created per step with its decoded points. Steps are appended to route.getLegs(),
     * which this method does not clear, so passing the same Journey twice accumulates steps from
     * both responses.
     */
    public Journey parseRoute(String jsonString, Journey route) {
        try {
            JSONObject response = new JSONObject(jsonString);
            JSONArray routes = response.getJSONArray("routes");
            // Every leg writes the same route fields, so with several routes or legs the last one
            // processed sets the distance, duration, addresses and end points.
            for (int i = 0; i < routes.length(); i++) {
                JSONObject object = routes.getJSONObject(i);
                if (object != null) {
                    JSONArray legs = object.getJSONArray("legs");
                    for (int j = 0; j < legs.length(); j++) {
                        JSONObject legObject = legs.getJSONObject(j);

                        // The distance and duration objects each give a display text and a numeric
                        // value, and both are kept on the Journey.
                        String length = legObject.getJSONObject("distance").getString("text");
                        route.setDistanceText(length);

                        int totalDistance = legObject.getJSONObject("distance").getInt("value");
                        route.setLength(totalDistance);

                        String duration = legObject.getJSONObject("duration").getString("text");
                        // Shortens the unit text, for example "15 mins" becomes "15 min", while "1
                        // min" is unchanged.
                        route.setDurationText(duration.replace("mins", "min"));

                        int totalDuration = legObject.getJSONObject("duration").getInt("value");
                        route.setDuration(totalDuration);

                        String startAddress = legObject.getString("start_address");
                        route.setStartAddress(startAddress);

                        String endAddress = legObject.getString("end_address");
                        route.setEndAddress(endAddress);

                        double startLocationLat = legObject.getJSONObject("start_location").getDouble("lat");
                        route.setStartLat(startLocationLat);
                        double startLocationLng = legObject.getJSONObject("start_location").getDouble("lng");
                        route.setStartLng(startLocationLng);

                        double endLocationLat = legObject.getJSONObject("end_location").getDouble("lat");
                        route.setEndLat(endLocationLat);
                        double endLocationLng = legObject.getJSONObject("end_location").getDouble("lng");
                        route.setEndLng(endLocationLng);

                        JSONArray steps = legObject.getJSONArray("steps");

                        if (steps != null) {
                            for (int k = 0; k < steps.length(); k++) {
                                Leg leg = new Leg();
                                JSONObject stepObject = steps.getJSONObject(k);
                                if (stepObject != null) {
                                    // The instruction text is stored exactly as received.
                                    String instructions = stepObject.getString("html_instructions");
                                    leg.setInstructions(instructions);

                                    String points = stepObject.getJSONObject("polyline").getString("points");
                                    // The encoded polyline string is kept in the polyline field and
                                    // decoded from there on the next line.
                                    leg.setPolyline(points);

                                    double startLat = stepObject.getJSONObject("start_location").getDouble("lat");
                                    leg.setStartLat(startLat);
                                    double startLng = stepObject.getJSONObject("start_location").getDouble("lng");
                                    leg.setStartLng(startLng);

                                    double endLat = stepObject.getJSONObject("end_location").getDouble("lat");
                                    leg.setEndLat(endLat);
                                    double endLng = stepObject.getJSONObject("end_location").getDouble("lng");
                                    leg.setEndLng(endLng);

                                    leg.setPoints(new PolylineDecoder().decodePolyline(leg.getPolyline()));
                                    // Each step is added as soon as it is complete, so a failure
                                    // on a later step keeps the earlier steps in the route.
                                    route.getLegs().add(leg);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key in any leg or step ends parsing; the Journey keeps whatever was set
            // before the failure.
            e.printStackTrace();
        }
        return route;
    }

    public void setListener(Itinerary listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when success is true and every required field was read, storing the login
     * details in the session as it goes.
     */
    public boolean parseLogin(String resultText) {
        if (TextUtils.isEmpty(resultText)) {
            return false;
        }

        try {
            JSONObject object = new JSONObject(resultText);
            if (object.getBoolean("success")) {
                // Session values are written one at a time. A missing later key such as login_by
                // leaves id and token already saved even though the method returns false.
                session.setUserId(object.getString("id"));
                session.setSessionToken(object.getString("token"));
                session.setEmail(object.optString("email"));
                session.setLoginBy(object.getString("login_by"));
                session.setIsReferee(object.getInt("is_referee"));
                // Non-manual logins must carry social_unique_id; the comparison with "manual"
                // ignores case.
                if (!session.getLoginBy().equalsIgnoreCase("manual")) {
                    session.setSocialUniqueId(object.getString("social_unique_id"));
                }
                session.setIsReferee(object.getInt("is_referee"));
                // A JSON null read through getString yields the text "null", so that text counts
                // as not validated, just as an absent key does.
                if (object.has("sms_validation_time") && !object.getString("sms_validation_time").equals("null")) {
                    session.setSmsValidated(true);
                } else {
                    session.setSmsValidated(false);
                }
            } else {
                // The error code is passed to AppUtils.showHttpError with the shared Activity
                // before false is returned.
                int errorCode = object.getInt("error_code");
                AppUtils.showHttpError(errorCode, activity);
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends one LatLng per locationdata entry to the caller's list without clearing it;
     * coordinates arrive as text and are parsed to doubles.
     */
    public ArrayList<LatLng> parseLocations(String jsonString, ArrayList<LatLng> waypoints) {
        try {
            JSONObject response = new JSONObject(jsonString);
            if (response.getBoolean("success")) {
                JSONArray array = response.getJSONArray("locationdata");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    LatLng coordinates = new LatLng(Double.parseDouble(jsonObject.getString("latitude")), Double.parseDouble(jsonObject.getString("longitude")));
                    waypoints.add(coordinates);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return waypoints;
    }

    /**
     * Returns null when success is false or the text cannot be parsed; otherwise returns an
     * Invoice holding the profile fields, each copied only when its key is present.
     */
    public Invoice parseProfile(String response) {
        Invoice invoice = null;
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                invoice = new Invoice();
                UserStore userStore = new UserStore(activity);
                // Profile keys go into Invoice setters under other names; for example, email goes
                // to setCountry, first_name to setIssued, phone to setTotal and address to
                // setSubtotal. Code that reads the Invoice must use the same pairing.
                if (object.has("id")) {
                    invoice.setCount(object.getInt("id"));
                }
                if (object.has("email")) {
                    invoice.setCountry(object.optString("email"));
                }
                if (object.has("first_name")) {
                    invoice.setIssued(object.getString("first_name"));
                }
                if (object.has("last_name")) {
                    invoice.setDue(object.getString("last_name"));
                }
                if (object.has("bio")) {
                    invoice.setTax(object.getString("bio"));
                }
                if (object.has("picture")) {
                    invoice.setCurrency(object.getString("picture"));
                }
                if (object.has("phone")) {
                    invoice.setTotal(object.getString("phone"));
                }
                if (object.has("document")) {
                    invoice.setPaymentMethod(object.getString("document"));
                }
                if (object.has("gender")) {
                    invoice.setNumber(object.getString("gender"));
                }
                if (object.has("zipcode")) {
                    invoice.setDiscount(object.getString("zipcode"));
                }
                if (object.has("address")) {
                    invoice.setSubtotal(object.getString("address"));
                }
                if (object.has("neighborhood")) {
                    invoice.setShipping(object.getString("neighborhood"));
                }
                if (object.has("address_number")) {
                    invoice.setNotes(object.getString("address_number"));
                }
                if (object.has("address_complement")) {
                    invoice.setCustomer(object.getString("address_complement"));
                }
                if (object.has("state")) {
                    invoice.setAddress(object.getString("state"));
                }
                if (object.has("city")) {
                    invoice.setCity(object.getString("city"));
                }
                if (object.has("country")) {
                    invoice.setPostal(object.getString("country"));
                }
                if (object.has("referral_code")) {
                    // The referral code and request_share are also written to the session so they
                    // are available without the returned object.
                    invoice.setReference(object.getString("referral_code"));
                    session.setReferralCode(object.getString("referral_code"));
                }
                if (object.has("request_share")) {
                    String fontSize = object.getString("request_share");
                    invoice.setMemo(fontSize);
                    session.setRequestShare(fontSize);
                }
                if (object.has("birthdate")) {
                    invoice.setStatus(object.getString("birthdate"));
                }
                // The user is saved only after every present key was read; a failure above skips
                // saving but still returns the partly filled Invoice.
                userStore.saveUser(invoice);

            } else {
                // On a failed request the server's error text is shown as a short toast and null
                // is returned; if error is missing too, the catch still leads to null.
                Toast.makeText(activity, object.getString("error"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return invoice;
    }

    /**
     * Reads a subset of the profile keys with the same Invoice field pairing as parseProfile, but
     * saves nothing to UserStore and shows nothing on failure; only the referral code reaches the
     * session.
     */
    public Invoice parseBasicProfile(String response) {
        Invoice invoice = null;
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                invoice = new Invoice();
                if (object.has("id")) {
                    invoice.setCount(object.getInt("id"));
                }
                if (object.has("email")) {
                    invoice.setCountry(object.optString("email"));
                }
                if (object.has("first_name")) {
                    invoice.setIssued(object.getString("first_name"));
                }
                if (object.has("last_name")) {
                    invoice.setDue(object.getString("last_name"));
                }
                if (object.has("address")) {
                    invoice.setSubtotal(object.getString("address"));
                }
                if (object.has("bio")) {
                    invoice.setTax(object.getString("bio"));
                }
                if (object.has("zipcode")) {
                    invoice.setDiscount(object.getString("zipcode"));
                }
                if (object.has("picture")) {
                    invoice.setCurrency(object.getString("picture"));
                }
                if (object.has("phone")) {
                    invoice.setTotal(object.getString("phone"));
                }
                if (object.has("referral_code")) {
                    invoice.setReference(object.getString("referral_code"));
                    session.setReferralCode(object.getString("referral_code"));
                }
                if (object.has("document")) {
                    invoice.setPaymentMethod(object.getString("document"));
                }
                if (object.has("gender")) {
                    invoice.setNumber(object.getString("gender"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return invoice;
    }

    /**
     * Appends one Report per saved card to the caller's list without clearing it.
     */
    public ArrayList<Report> parseCards(String resultText, ArrayList<Report> list) {
        try {
            JSONObject object = new JSONObject(resultText);
            if (object.getBoolean("success")) {
                JSONArray array = null;
                // The payments array sits either at the top level or inside data, whose value is
                // read as text and parsed again.
                if (object.has("payments")) {
                    array = object.getJSONArray("payments");
                } else {
                    JSONObject dataObject = new JSONObject(object.getString("data"));
                    array = dataObject.getJSONArray("payments");
                }
                for (int i = 0; i < array.length(); i++) {
                    Report card = new Report();
                    JSONObject jsonObject = array.getJSONObject(i);
                    card.setBody(jsonObject.getString("last_four"));
                    card.setTitle(jsonObject.getString("customer_id"));
                    card.setCount(jsonObject.getInt("id"));
                    card.setSummary(jsonObject.getString("user_id"));
                    card.setNotes(jsonObject.getString("card_type"));
                    // Only an is_default of exactly 1 marks the card enabled; any other number
                    // leaves it disabled.
                    int isDefault = jsonObject.getInt("is_default");
                    if (isDefault == 1) {
                        card.setEnabled(true);
                    } else {
                        card.setEnabled(false);
                    }
                    list.add(card);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public ArrayList<Booking> parseTripHistory(String response, ArrayList<Booking> list) {
        // The caller's list is cleared first, so an empty or failed response leaves it empty.
        list.clear();
        if (TextUtils.isEmpty(response)) {
            return list;
        }

        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                JSONArray array = object.getJSONArray("requests");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Booking booking = new Booking();
                        booking.setCount(jsonObject.getInt("id"));
                        booking.setCode(jsonObject.getString("date"));

                        double value = Double.parseDouble(jsonObject.getString("distance"));
                        // DecimalFormat("0.00") rounds to two decimals using the default locale's
                        // separator. For example, 12.3456 becomes "12.35", or "12,35" in a locale
                        // that uses a decimal comma.
                        DecimalFormat df = new DecimalFormat("0.00");

                        booking.setReference(jsonObject.getString("unit"));
                        booking.setAirline(df.format(value));
                        booking.setReference(jsonObject.getString("unit"));
                        booking.setOrigin(jsonObject.getString("time"));

                        booking.setDeparture(jsonObject.getString("distance_cost"));
                        booking.setArrival(jsonObject.getString("time_cost"));
                        booking.setDestination(jsonObject.getString("base_price"));

                        // total is formatted the same way. A trip missing any required key ends
                        // parsing, and the trips added before it are kept.
                        double valueTotal = Double.parseDouble(jsonObject.getString("total"));
                        df = new DecimalFormat("0.00");
                        booking.setSeat(df.format(valueTotal));

                        booking.setGate(jsonObject.getString("currency"));
                        booking.setNickname(jsonObject.getString("type"));

                        // Driver details come from the nested provider object, which must be
                        // present for the trip to be added.
                        JSONObject providerObject = jsonObject.getJSONObject("provider");
                        booking.setTerminal(providerObject.getString("first_name"));
                        booking.setFare(providerObject.getString("last_name"));
                        booking.setCurrency(providerObject.getString("phone"));
                        booking.setPassenger(providerObject.getString("picture"));
                        booking.setStatus(providerObject.getString("email"));
                        booking.setEmail(providerObject.getString("bio"));

                        booking.setPhone(jsonObject.getString("map_url"));
                        booking.setNotes(jsonObject.getString("start_lat"));
                        booking.setMeal(jsonObject.getString("start_long"));
                        booking.setBaggage(jsonObject.getString("end_lat"));
                        booking.setInsurance(jsonObject.getString("end_long"));
                        booking.setComment(jsonObject.getString("src_address"));
                        booking.setExtra(jsonObject.getString("dest_address"));

                        // The voucher fields are optional; when their keys are absent the Booking
                        // keeps its defaults.
                        if (jsonObject.has("voucher")) {
                            booking.setTag(jsonObject.getString("voucher"));
                        }
                        if (jsonObject.has("voucher_used")) {
                            booking.setRefundable(jsonObject.getBoolean("voucher_used"));
                        }

                        list.add(booking);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Like isSuccess, but when success is false and an error_code is present, it also shows that
     * error through AppUtils.showHttpError.
     */
    public boolean parseSuccessFlag(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }

        try {
            // A closing brace is appended when the text does not end with one; for example,
            // {"success":true becomes {"success":true}.
            if (!response.endsWith("}")) {
                response = response + "}";
            }
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                return true;
            } else {
                if (object.has("error_code")) {
                    int errorCode = object.getInt("error_code");
                    AppUtils.showHttpError(errorCode, activity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends one Waypoint per results entry, taking the coordinate from geometry.location and the
     * address from vicinity. An entry missing any of these ends parsing, and earlier entries are
     * kept.
     */
    public ArrayList<Waypoint> parsePlaces(String jsonString, ArrayList<Waypoint> waypoints) {
        try {
            JSONObject response = new JSONObject(jsonString);
            JSONArray results = response.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject object = results.getJSONObject(i);
                JSONObject geometry = object.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                LatLng coordinate = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                Waypoint waypoint = new Waypoint();
                waypoint.setName(object.getString("name"));
                waypoint.setPlaceId(object.getString("place_id"));
                waypoint.setLatLng(coordinate);
                waypoint.setAddress(object.getString("vicinity"));
                waypoints.add(waypoint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return waypoints;
    }

    /**
     * Returns the success flag alone, with no side effects; empty or unparsable text, or text
     * without the flag, gives false.
     */
    public boolean isSuccess(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }

        try {
            // Same closing-brace repair as in parseSuccessFlag.
            if (!response.endsWith("}")) {
                response = response + "}";
            }
            JSONObject object = new JSONObject(response);
            return object.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses only the first results entry. An empty results array makes getJSONObject(0) throw, so
     * the method returns null, as it does for empty text.
     */
    public LatLng parseGeocodeLatLng(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(response);
            return new LatLng(object.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat"),
                    object.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public DriverLocation parseNearbyProvider(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        DriverLocation provider = null;
        try {
            JSONObject object = new JSONObject(response);
            // Stays null when the text is not a JSON object, because the constructor call above
            // throws first.
            provider = new DriverLocation();
            // If any field after this line fails, a DriverLocation that is only partly filled is returned,
            // not null.
            provider.setLatLng(new LatLng(object.getDouble("latitude"), object.getDouble("longitude")));
            double distance = Double.parseDouble(object.getString("distance"));
            DecimalFormat df = new DecimalFormat("0.00");
            // The distance text is parsed and reformatted to two decimals; for example, "1.2"
            // becomes "1.20".
            provider.setDistance(String.valueOf(df.format(distance)));
            provider.setBearing(object.getDouble("bearing"));
            provider.setUnit(object.getString("unit"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return provider;
    }

    /**
     * Returns 0 for empty text, unparsable text or a missing error_code, so these cases look the
     * same to a caller as a server code of 0.
     */
    public int parseErrorCode(String response) {
        if (TextUtils.isEmpty(response)) {
            return 0;
        }
        try {
            if (!response.endsWith("}")) {
                response = response + "}";
            }
            JSONObject object = new JSONObject(response);
            return object.getInt("error_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the most specific error text available, or an empty string when there is none.
     */
    public String parseErrorMessage(String resultText) {
        if (TextUtils.isEmpty(resultText)) {
            return "";
        }

        String errorMessage = null;
        try {
            JSONObject object = new JSONObject(resultText);
            if (object.has("error_messages")) {
                errorMessage = object.getString("error_messages");
            }
            // error_messages is used unless it is absent or is the empty-array text "[]"; in that
            // case the plain error field is returned, and if that is missing too the catch yields
            // "". An array value comes back as its JSON text, for example ["Invalid email"].
            if (errorMessage == null || errorMessage.equalsIgnoreCase("[]")) {
                return object.getString("error");
            }
            return errorMessage;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the value field as text for display.
     */
    public String parseAmount(String response) {
        if (TextUtils.isEmpty(response)) {
            return "";
        }

        try {
            JSONObject object = new JSONObject(response);
            if (object.has("value")) {
                return object.getString("value");
            } else {
                // A response without value yields this fixed text rather than an empty string;
                // only empty or unparsable text gives "".
                return "R$0,00";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * total_in_debt is read as text and converted to a double; empty text, unparsable text or a
     * missing key gives 0.0.
     */
    public double parseTotalDebt(String response) {
        if (TextUtils.isEmpty(response)) {
            return 0.0;
        }

        try {
            JSONObject object = new JSONObject(response);
            return Double.parseDouble(object.getString("total_in_debt"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * @param response Response from json object.
     * @return Returns the status of request: -1 or a value from 1 to 9.
     */
    public int parseRequestStatus(String response) {
        // Stays -1 unless a confirmed-provider branch below assigns 3 to 7; a response that
        // matches no branch returns -1 after the session updates.
        int status = -1;
        try {
            if (!response.endsWith("}")) {
                response = response + "}";
            }
            JSONObject object = new JSONObject(response);

            // Pickup and drop locations are saved before the status is decided, so even cancelled
            // or refused requests update them.
            if (object.has("user") && object.getJSONObject("user").has("user_lat") && object.getJSONObject("user").has("user_long")) {
                LatLng pickupLocation = new LatLng(object.getJSONObject("user").getDouble("user_lat"), object.getJSONObject("user").getDouble("user_long"));
                session.setPickupLocation(pickupLocation);
            }

            // An empty dest_latitude skips the drop location; otherwise dest_longitude must also
            // be present, or the method falls to the catch and returns -1.
            if (object.has("dest_latitude") && object.getString("dest_latitude").length() != 0) {
                LatLng dropLocation = new LatLng(object.getDouble("dest_latitude"), object.getDouble("dest_longitude"));
                session.setDropLocation(dropLocation);
            }

            // Checks run in a fixed priority: cancelled (9), refused (8), no confirmed provider
            // with status 0 or 3 (1), no confirmed provider with status 1 (-1), then the
            // confirmed-provider progress flags. The getString check stops a JSON null in
            // is_cancelled from reaching getInt.
            if (object.has("is_cancelled") && !object.getString("is_cancelled").equals("null") && object.getInt("is_cancelled") == 1) {
                return 9;
            } else if (object.has("is_provider_refused") && object.getInt("is_provider_refused") == 1) {
                return 8;
            } else if (object.has("confirmed_provider") && object.getInt("confirmed_provider") == 0 && object.has("status") && object.getInt("status") == 0 ||
                        object.has("confirmed_provider") && object.getInt("confirmed_provider") == 0 && object.has("status") && object.getInt("status") == 3) {
                return 1;
            } else if (object.has("confirmed_provider") && object.getInt("confirmed_provider") == 0 && object.has("status") && object.getInt("status") == 1) {
                return -1;
            } else if (object.has("confirmed_provider") && object.getInt("confirmed_provider") != 0 && object.getInt("status") == 1) {
                if (object.has("is_provider_rated") && object.getInt("is_provider_rated") == 1) {
                    status = 7;
                } else if (object.has("is_completed") && object.getInt("is_completed") == 1) {
                    status = 6;
                } else if (object.has("is_request_started") && object.getInt("is_request_started") == 1) {
                    status = 5;
                } else if (object.has("is_provider_arrived") && object.getInt("is_provider_arrived") == 1) {
                    status = 4;
                } else if (object.has("is_provider_started") && object.getInt("is_provider_started") == 1) {
                    status = 3;
                } else {
                    // Returns 2 directly when a provider is confirmed but none of the progress
                    // flags is 1; like the 1, 8 and 9 results, this skips the promo code and
                    // start-time updates below.
                    return 2;
                }
            }

            // Reached only for statuses 3 to 7 and for responses that match no branch; optString
            // stores an empty string when promo_code is absent.
            session.setPromoCode(object.optString("promo_code"));
            String startTime = object.optString("start_time");
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    // Only this format reads UTC; the app's default time zone stays the phone's.
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The start time is stored as epoch milliseconds; unparsable text is printed
                    // and the stored value is left as it was.
                    Date date = format.parse(startTime);
                    session.setRequestStartTime(date.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns the promocode value, or null when it is missing or the text cannot be parsed, after
     * the same closing-brace repair as isSuccess.
     */
    public String parsePromoCode(String response) {
        String discount = null;

        try {
            if (!response.endsWith("}")) {
                response = response + "}";
            }
            JSONObject object = new JSONObject(response);
            discount = object.getString("promocode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return discount;
    }

    /**
     * Returns an Address2 in every case; each field is set only when its key is present, so an
     * unparsable response gives one with no fields set.
     */
    public Address2 parseReferral(String response) {
        Address2 referral = new Address2();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("refered_user_bonus")) {
                referral.setReferredUserBonus(jsonObject.getString("refered_user_bonus"));
            }

            if (jsonObject.has("referral_code")) {
                referral.setReferralCode(jsonObject.getString("referral_code"));
            }

            if (jsonObject.has("total_referrals")) {
                referral.setTotalReferrals(jsonObject.getString("total_referrals"));
            }

            if (jsonObject.has("balance_amount")) {
                referral.setBalance(jsonObject.getString("balance_amount"));
            }

            if (jsonObject.has("total_referrals")) {
                referral.setTotalReferrals(jsonObject.getString("total_referrals"));
            }

            if (jsonObject.has("total_referrals")) {
                referral.setTotalReferrals(jsonObject.getString("total_referrals"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return referral;
    }


    /**
     * Saves the first card of the payments array to the session, each of id, last_four and
     * card_type only when present; an empty array leaves the stored card unchanged.
     */
    public void saveDefaultCard(String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("payments");
            if (array.length() > 0) {
                JSONObject cardObject = array.getJSONObject(0);
                if (cardObject.has("id")) {
                    session.setCardId(cardObject.getInt("id"));
                }
                if (cardObject.has("last_four")) {
                    session.setCardLastFour(cardObject.getString("last_four"));
                }
                if (cardObject.has("card_type")) {
                    session.setCardType(cardObject.getString("card_type"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a RouteRecord even on failure: a missing provider object gives an empty record, and
     * a failure partway keeps the fields read before it.
     */
    public RouteRecord parseProvider(String jsonString) {
        RouteRecord routeRecord = new RouteRecord();

        try {
            JSONObject object = new JSONObject(jsonString);
            JSONObject provider = object.getJSONObject("provider");

            if (provider.has("bio")) {
                routeRecord.setEndName(provider.getString("bio"));
            }
            if (provider.has("first_name")) {
                routeRecord.setFirstName(provider.getString("first_name"));
            }
            if (provider.has("last_name")) {
                routeRecord.setLastName(provider.getString("last_name"));
            }
            if (provider.has("phone")) {
                routeRecord.setPhone(provider.getString("phone"));
            }
            if (provider.has("picture")) {
                String url = provider.getString("picture");
                // Thumbnail paths are replaced with the full upload path; for example,
                // /img/cache/thumb/a.jpg becomes /uploads/a.jpg.
                if (url.contains("/img/cache/thumb/")) {
                    url = provider.getString("picture").replace("/img/cache/thumb/", "/uploads/");
                }
                routeRecord.setPictureUrl(url);
            }
            if (provider.has("latitude")) {
                routeRecord.setLatitude(provider.getDouble("latitude"));
            }
            if (provider.has("longitude")) {
                routeRecord.setLongitude(provider.getDouble("longitude"));
            }
            if (provider.has("rating")) {
                routeRecord.setRating(provider.getDouble("rating"));
            }
            if (provider.has("car_model")) {
                routeRecord.setCarModel(provider.getString("car_model"));
            }
            if (provider.has("car_number")) {
                routeRecord.setCarNumber(provider.getString("car_number"));
            }
            if (provider.has("type")) {
                routeRecord.setVehicleTypeId(provider.getInt("type"));
            }
            if (provider.has("bearing")) {
                // optDouble yields NaN instead of throwing when bearing is not a number.
                routeRecord.setBearing(provider.optDouble("bearing"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routeRecord;
    }

    /**
     * Builds the provider record with parseProvider, then parses the same text again for the
     * optional bill object.
     */
    public RouteRecord parseProviderWithBill(String resultText) {
        RouteRecord routeRecord = parseProvider(resultText);

        try {
            JSONObject jsonObject = new JSONObject(resultText);
            // optJSONObject returns null when bill is absent or is not an object, so no settings
            // are attached in that case.
            JSONObject billObject = jsonObject.optJSONObject("bill");
            if (billObject != null) {
                UnitSettings settings = new UnitSettings();
                if (billObject.has("unit")) {
                    settings.setUnit(billObject.getString("unit"));
                }
                if (billObject.has("distance")) {
                    settings.setDistance(billObject.getString("distance"));
                }
                if (billObject.has("time")) {
                    settings.setTime(billObject.getString("time"));
                }
                if (billObject.has("base_price")) {
                    settings.setBasePrice(billObject.getString("base_price"));
                }
                if (billObject.has("time_cost")) {
                    settings.setTimeCost(billObject.getString("time_cost"));
                }
                if (billObject.has("distance_cost")) {
                    settings.setDistanceCost(billObject.getString("distance_cost"));
                }
                if (billObject.has("total")) {
                    settings.setTotal(billObject.getString("total"));
                }
                if (billObject.has("is_paid")) {
                    settings.setPaid(billObject.getString("is_paid"));
                }
                if (billObject.has("promo_bonus")) {
                    settings.setPromoBonus(billObject.getString("promo_bonus"));
                }
                if (billObject.has("referral_bonus")) {
                    settings.setReferralBonus(billObject.getString("referral_bonus"));
                }
                if (billObject.has("price_per_unit_distance")) {
                    settings.setPricePerUnitDistance(billObject.getString("price_per_unit_distance"));
                }
                if (billObject.has("price_per_unit_time")) {
                    settings.setPricePerUnitTime(billObject.getString("price_per_unit_time"));
                }
                if (billObject.has("min_price_additional_cost")) {
                    settings.setMinPriceAdditionalCost(billObject.getString("min_price_additional_cost"));
                } else {
                    // A missing min_price_additional_cost becomes "0", so the settings hold a
                    // value for it whenever a bill is present.
                    settings.setMinPriceAdditionalCost("0");
                }
                routeRecord.setSettings(settings);
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return routeRecord;
    }

    /**
     * On success, stores request_id through a new SessionManager built on the shared Activity and
     * returns it; returns -1 for empty, failed or unparsable responses.
     */
    public int parseAndSaveRequestId(String response) {
        if (TextUtils.isEmpty(response)) {
            return -1;
        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                int value = object.getInt("request_id");
                new SessionManager(activity).setRequestId(value);
                return value;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Behaves the same as parseAndSaveRequestId: -1 for empty, failed or unparsable responses,
     * otherwise the request_id, which is also saved.
     */
    public int parseRequestIdResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return -1;
        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                int id = object.getInt("request_id");
                new SessionManager(activity).setRequestId(id);
                return id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Maps a postal-code lookup response onto a RouteSummary, setting each field only when its key
     * exists. Unlike most parsers here, it returns null both for empty text and on a JSON error.
     */
    public RouteSummary parseAddress(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        RouteSummary address = new RouteSummary();
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("cep")) {
                address.setName(object.getString("cep"));
            }
            if (object.has("logradouro")) {
                address.setStartAddress(object.getString("logradouro"));
            }
            if (object.has("complemento")) {
                address.setEndAddress(object.getString("complemento"));
            }
            if (object.has("bairro")) {
                address.setStartTime(object.getString("bairro"));
            }
            if (object.has("localidade")) {
                address.setEndTime(object.getString("localidade"));
            }
            if (object.has("uf")) {
                address.setMode(object.getString("uf"));
            }
            if (object.has("unidade")) {
                address.setDuration(object.getString("unidade"));
            }
            if (object.has("ibge")) {
                address.setDistance(object.getString("ibge"));
            }
            if (object.has("gia")) {
                address.setNotes(object.getString("gia"));
            }

            // A second set of keys is read after the first and overrides it. cidade replaces
            // localidade in endTime, endereco replaces logradouro in startAddress, and estado
            // replaces unidade in duration; for example, with localidade A and cidade B the end
            // time is B.
            if (object.has("cidade")) {
                address.setEndTime(object.getString("cidade"));
            }
            if (object.has("endereco")) {
                address.setStartAddress(object.getString("endereco"));
            }
            if (object.has("estado")) {
                address.setDuration(object.getString("estado"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return address;
    }

    public List<Language> parseLanguages(String json) {
        List<Language> list = new ArrayList<>();
        // The first entry is the all-languages choice built from a string resource, so the list is
        // never empty, even when the JSON fails.
        list.add(new Language(activity.getString(R.string.all_languages), "/images/langs/all.png", "all"));

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String name = object.getString("name");
                String image = object.getString("flag");
                String code = object.getString("id");
                // Each entry needs name, flag and id; a missing key ends parsing and keeps the
                // languages already added.
                list.add(new Language(name, image, code));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds one RouteRecord per provider_list entry. Each entry needs id, latitude, longitude,
     * bearing and type, and a failing entry ends parsing with earlier ones kept; empty text gives
     * an empty list.
     */
    public ArrayList<RouteRecord> parseProviders(String response) {
        ArrayList<RouteRecord> list = new ArrayList<>();
        if (TextUtils.isEmpty(response)) {
            return list;
        }

        try {
            JSONObject object = new JSONObject(response);
            JSONArray jsonArray = object.getJSONArray("provider_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                RouteRecord provider = new RouteRecord();
                provider.setDriverId(jsonArray.getJSONObject(i).getInt("id"));
                provider.setLatitude(jsonArray.getJSONObject(i).getDouble("latitude"));
                provider.setLongitude(jsonArray.getJSONObject(i).getDouble("longitude"));
                provider.setBearing(jsonArray.getJSONObject(i).getDouble("bearing"));
                provider.setVehicleTypeId(jsonArray.getJSONObject(i).getInt("type"));
                list.add(provider);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns an empty list unless success is true; each types entry becomes an Itinerary with its
     * categories attached.
     */
    public ArrayList<Itinerary> parseVehicleTypes(String response) {
        ArrayList<Itinerary> list = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                JSONArray array = object.getJSONArray("types");
                for (int j = 0; j < array.length(); j++) {
                    Itinerary vehicle = new Itinerary();
                    JSONObject typeObject = array.getJSONObject(j);

                    // A JSON null reads as the text "null" through getString, so this check leaves
                    // the field unset instead of letting getInt throw.
                    if (typeObject.has("sub_category_screen_visible") && !typeObject.getString("sub_category_screen_visible").equalsIgnoreCase("null")) {
                        int subCategoryScreenVisible = typeObject.getInt("sub_category_screen_visible");
                        vehicle.setSubCategoryScreenVisible(subCategoryScreenVisible);
                    }

                    if (typeObject.has("base_price")) {
                        // Prices arrive as text and are converted with Double.parseDouble.
                        double basePrice = Double.parseDouble(typeObject.getString("base_price"));
                        vehicle.setBasePrice(basePrice);
                    }
                    if (typeObject.has("icon")) {
                        String iconUrl = typeObject.getString("icon");
                        vehicle.setIcon(iconUrl);
                    }
                    if (typeObject.has("icon_maps")) {
                        String iconUrlForMaps = typeObject.getString("icon_maps");
                        vehicle.setIconMaps(iconUrlForMaps);
                    }
                    if (typeObject.has("color")) {
                        String color = typeObject.getString("color");
                        vehicle.setColor(color);
                    }
                    if (typeObject.has("id")) {
                        int id = typeObject.getInt("id");
                        vehicle.setId(id);
                    }
                    if (typeObject.has("name")) {
                        String name = typeObject.getString("name");
                        vehicle.setTitle(name);
                    }
                    if (typeObject.has("price_per_unit_distance")) {
                        double distanceFare = Double.parseDouble(typeObject.getString("price_per_unit_distance"));
                        vehicle.setPricePerUnitDistance(distanceFare);
                    }
                    if (typeObject.has("price_per_unit_time")) {
                        double timeFare = Double.parseDouble(typeObject.getString("price_per_unit_time"));
                        vehicle.setPricePerUnitTime(timeFare);
                    }
                    if (typeObject.has("min_fare")) {
                        double minimumFare = Double.parseDouble(typeObject.getString("min_fare"));
                        vehicle.setMinFare(minimumFare);
                    }
                    if (typeObject.has("max_size")) {
                        String maxSize = typeObject.optString("max_size");
                        vehicle.setMaxSize(maxSize);
                    }
                    if (typeObject.has("destination_visible")) {
                        // optInt falls back to 0 when the value cannot be read as a number.
                        int destinationVisible = typeObject.optInt("destination_visible");
                        vehicle.setDestinationVisible(destinationVisible);
                    }
                    if (typeObject.has("maximum_distance")) {
                        int maximumDistance = typeObject.optInt("maximum_distance");
                        vehicle.setMaximumDistance(maximumDistance);
                    }
                    if (typeObject.has("charge_provider_return")) {
                        int chargeProviderReturn = typeObject.optInt("charge_provider_return");
                        vehicle.setChargeProviderReturn(chargeProviderReturn);
                    }
                    if (typeObject.has("unit")) {
                        String unit = typeObject.optString("unit");
                        vehicle.setUnit(unit);
                    }
                    if (typeObject.has("gender_restriction")) {
                        String genderRestriction = typeObject.optString("gender_restriction");
                        vehicle.setGenderRestriction(genderRestriction);
                    }

                    // Defaults to an empty array so a type without categories still gets added,
                    // with none.
                    JSONArray subArray = new JSONArray();
                    if (typeObject.has("categories")) {
                        subArray = typeObject.getJSONArray("categories");
                    }

                    for (int i = 0; i < subArray.length(); i++) {
                        JSONObject subObject = subArray.getJSONObject(i);
                        SensorRecord subVehicle = new SensorRecord();

                        // Each category field is set only when present and not JSON null;
                        // getDouble accepts both numbers and numeric text.
                        if (subObject.has("id") && !subObject.getString("id").equals("null")) {
                            int id = subObject.getInt("id");
                            subVehicle.setId(id);
                        }
                        if (subObject.has("type_id") && !subObject.getString("type_id").equals("null")) {
                            int typeId = subObject.getInt("type_id");
                            subVehicle.setTypeId(typeId);
                        }
                        if (subObject.has("category_id") && !subObject.getString("category_id").equals("null")) {
                            int categoryId = subObject.getInt("category_id");
                            subVehicle.setCategoryId(categoryId);
                        }
                        if (subObject.has("name") && !subObject.getString("name").equals("null")) {
                            String name = subObject.getString("name");
                            subVehicle.setLabel(name);
                        }
                        if (subObject.has("price_per_unit_distance") && !subObject.getString("price_per_unit_distance").equals("null")) {
                            double distanceFare = subObject.getDouble("price_per_unit_distance");
                            subVehicle.setPricePerUnitDistance(distanceFare);
                        }
                        if (subObject.has("price_per_unit_time") && !subObject.getString("price_per_unit_time").equals("null")) {
                            double timeFare = subObject.getDouble("price_per_unit_time");
                            subVehicle.setPricePerUnitTime(timeFare);
                        }
                        if (subObject.has("base_price") && !subObject.getString("base_price").equals("null")) {
                            double basePrice = subObject.getDouble("base_price");
                            subVehicle.setBasePrice(basePrice);
                        }
                        if (subObject.has("base_distance") && !subObject.getString("base_distance").equals("null")) {
                            double baseDistance = subObject.getDouble("base_distance");
                            subVehicle.setBaseDistance(baseDistance);
                        }
                        if (subObject.has("base_time") && !subObject.getString("base_time").equals("null")) {
                            double baseTime = subObject.getDouble("base_time");
                            subVehicle.setBaseTime(baseTime);
                        }
                        if (subObject.has("distance_unit") && !subObject.getString("distance_unit").equals("null")) {
                            double distanceUnit = subObject.getDouble("distance_unit");
                            subVehicle.setDistanceUnit(distanceUnit);
                        }
                        if (subObject.has("time_unit") && !subObject.getString("time_unit").equals("null")) {
                            double timeUnit = subObject.getDouble("time_unit");
                            subVehicle.setTimeUnit(timeUnit);
                        }
                        if (subObject.has("base_price_provider") && !subObject.getString("base_price_provider").equals("null")) {
                            double basePriceProvider = subObject.getDouble("base_price_provider");
                            subVehicle.setBasePriceProvider(basePriceProvider);
                        }
                        if (subObject.has("base_price_user") && !subObject.getString("base_price_user").equals("null")) {
                            double basePriceUser = subObject.getDouble("base_price_user");
                            subVehicle.setBasePriceUser(basePriceUser);
                        }
                        if (subObject.has("commission_rate") && !subObject.getString("commission_rate").equals("null")) {
                            double commissionRate = subObject.getDouble("commission_rate");
                            subVehicle.setCommissionRate(commissionRate);
                        }
                        // A category that fails to parse stops the whole method, so its vehicle
                        // and all later vehicles are left out, while earlier vehicles stay in the
                        // list.
                        vehicle.getCategories().add(subVehicle);
                    }
                    list.add(vehicle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads card_id, last_four and card_type from card_details into the session. All three are
     * required, and if one is missing the ones before it stay saved.
     */
    public void saveCard(String result) {
        try {
            JSONObject object = new JSONObject(result).getJSONObject("card_details");
            session.setCardId(object.getInt("card_id"));
            session.setCardLastFour(object.getString("last_four"));
            session.setCardType(object.getString("card_type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only for empty text; otherwise returns a TripStats that stays empty when
     * success is false or parsing fails.
     */
    public TripStats parseInformation(String response) {
        TripStats page = new TripStats();

        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                page.setPrimary(object.getString("title"));
                page.setSecondary(object.getString("content"));
                page.setNote(object.getString("icon"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Copies each present server setting into the session. A key holding the wrong type ends
     * parsing, and the settings saved before it are kept.
     */
    public void parseSettings(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                if (object.has("distance_count_on_provider_start")) {
                    session.setDistanceCountOnProviderStart(object.getInt("distance_count_on_provider_start"));
                }
                if (object.has("marker_maximum_arrival_time_visible")) {
                    session.setMarkerMaximumArrivalTimeVisible(object.getInt("marker_maximum_arrival_time_visible"));
                }
                if (object.has("show_user_register")) {
                    session.setShowUserRegister(object.getInt("show_user_register"));
                }
                if (object.has("default_business_model")) {
                    session.setDefaultBusinessModel(object.getString("default_business_model"));
                }
                if (object.has("schedule_time")) {
                    session.setScheduleTime(object.getInt("schedule_time"));
                }
                if (object.has("show_detailed_invoice")) {
                    session.setShowDetailedInvoice(object.getInt("show_detailed_invoice"));
                }
                if (object.has("show_user_referral_field")) {
                    session.setShowUserReferralField(object.getInt("show_user_referral_field"));
                }
                if (object.has("reason_for_user_cancellation")) {
                    session.setReasonForUserCancellation(object.getInt("reason_for_user_cancellation"));
                }
                if (object.has("allow_schedule_request")) {
                    session.setAllowScheduleRequest(object.getInt("allow_schedule_request"));
                }
                if (object.has("allow_social_register")) {
                    session.setAllowSocialRegister(object.getInt("allow_social_register"));
                }
                if (object.has("emergency_contacts_enabled")) {
                    // These three flags are read as booleans, while the settings above are read as
                    // integers.
                    session.setEmergencyContactsEnabled(object.getBoolean("emergency_contacts_enabled"));
                }
                if (object.has("language_enabled")) {
                    session.setLanguageEnabled(object.getBoolean("language_enabled"));
                }
                if (object.has("emergency_button_enabled")) {
                    session.setEmergencyButtonEnabled(object.getBoolean("emergency_button_enabled"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
