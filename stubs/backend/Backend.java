// Stand-in for the app's backend server: a small HTTP server on this machine that answers the endpoints
// the app calls, with their real logic, from the data file beside it (data.json) and the files in files/.
// Tests and the start command run it. What a driver does is another program, the driver app: its acts on a
// ride request (accept, set out, arrive, start and end of the trip) are the public methods accept, setOut, arrive,
// startTrip and endTrip (and move, the car's position), which a test or the start calls where the driver would; the
// user's app learns of them by polling user/getrequest, and by the push message each status change sends to
// the user's device (kept for the test that plays the push service: pushes(deviceToken)).
// Its users live in memory: made by registration, or by a test through addUser; each sign-in gives a new
// session token, which the endpoints that act for a user check with the user's id.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Random;
import java.util.UUID;

public class Backend {

    /** The folder of the data file and the served files, relative to the project's root. */
    static final File HOME = new File("stubs/backend");
    /** The mean radius of the earth, in metres, and the speed of a car in town, in metres per second. */
    static final double EARTH_RADIUS = 6371000, CITY_SPEED = 30 / 3.6;

    private final HttpServer server;
    private final JSONObject data;
    /** Postal codes (CEP) with their addresses, from ceps.json. */
    private final JSONObject ceps;
    /** The users by id: the profile the app reads, with password, token, login_by and social_unique_id. */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Files the app has uploaded (profile photos), by the path they are served under. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** The last mail sent to each address (lower case). */
    private final Map<String, String> mails = new HashMap<>();
    /** The last SMS validation code sent to each user, by user id: what the user's phone received. */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    /** The backend's time in milliseconds, as a test set it to play the passing of time; 0: the machine's clock. */
    private long time;
    /**
     * The ride requests by id, now and scheduled, until cancelled: what the user asked for (in the keys of
     * the status answer), the provider it is offered to (provider_id), its progress flags and, once the trip
     * has ended, its bill.
     */
    private final Map<Integer, JSONObject> requests = new LinkedHashMap<>();
    private int lastUserId, lastRequestId;
    /** The push messages sent to each device token, oldest first; and the SMS texts sent to each phone number. */
    private final Map<String, List<JSONObject>> pushes = new HashMap<>();
    private final Map<String, List<String>> texts = new HashMap<>();
    private int lastCardId;

    /** Loads the data file and listens on a free loopback port; start() opens it. */
    public Backend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(HOME, "data.json").toPath()), StandardCharsets.UTF_8));
        ceps = new JSONObject(new String(Files.readAllBytes(new File(HOME, "ceps.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Adds a user as registration does, signed in on one device: gives the stored user with its id and
     * session token. Fields the user lacks get their defaults (manual login, a referral code of its own).
     */
    public synchronized JSONObject addUser(JSONObject user) throws JSONException {
        String id = String.valueOf(++lastUserId);
        user.put("id", id).put("token", UUID.randomUUID().toString());
        user.put("login_by", user.optString("login_by", "manual")).put("is_referee", user.optInt("is_referee", 0));
        user.put("referral_code", user.optString("referral_code", "RIDE" + id));
        users.put(id, user);
        return user;
    }

    /** The text of the last mail the backend sent to the address, or null: a test reads the mailbox with it. */
    public synchronized String lastMail(String email) {
        return mails.get(email.toLowerCase());
    }

    /** The SMS validation code last sent to the user's phone, or null: what a test playing the phone reads. */
    public synchronized String smsCode(String userId) {
        return smsCodes.get(userId);
    }

    /** The user with the given id as the backend holds it (profile, state and cards), or null. */
    public synchronized JSONObject storedUser(String userId) {
        return users.get(userId);
    }

    /** Sets the backend's time (milliseconds since 1970), which stands still until set again: a test plays the passing of time. */
    public synchronized void setTime(long millis) {
        time = millis;
    }

    /** The backend's time: the one a test set, else the machine's. */
    private long now() {
        return time != 0 ? time : System.currentTimeMillis();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            // Facebook's Graph picture of a profile (<id>/picture): the placeholder files/profile.png for every profile.
            File file = new File(HOME, path.replaceFirst("^apps/audio/", "files/").replaceFirst("^images/langs/", "files/langs/")
                    .replaceFirst("^[^/]+/picture$", "files/profile.png"));
            if ((path.startsWith("files/") || path.startsWith("apps/audio/") || path.startsWith("images/langs/")
                    || path.matches("[^/]+/picture")) && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            if (uploads.containsKey(path)) {
                send(exchange, 200, uploads.get(path));
                return;
            }
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Object answer = answer(path, params(exchange, host), host);
            if (answer instanceof String) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            if (answer == null) {
                send(exchange, 404, "{\"success\":false,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, ("{\"success\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one endpoint (a JSON object or array, or an HTML page), or null for a path the backend does not serve. */
    Object answer(String path, Map<String, String> params, String host) throws JSONException {
        if (path.startsWith("v1/cep/")) {
            return postalCode(path.substring("v1/cep/".length()));
        }
        switch (path) {
            case "application/types":
                JSONArray types = new JSONArray(data.getJSONArray("types").toString());
                for (int i = 0; i < types.length(); i++) {
                    JSONObject type = types.getJSONObject(i);
                    // A type without a logo is sent with an empty icon, as the app expects.
                    type.put("icon", type.getString("icon").isEmpty() ? "" : host + type.getString("icon"));
                    type.put("icon_maps", host + type.getString("icon_maps"));
                }
                return success().put("types", types).put("max_cancel_time", data.getString("max_cancel_time"));
            case "application/pages":
                JSONArray pages = new JSONArray();
                JSONArray all = data.getJSONArray("pages");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject page = all.getJSONObject(i);
                    pages.put(new JSONObject().put("id", page.getInt("id")).put("title", page.getString("title"))
                            .put("type", page.getString("type")).put("icon", page.getString("icon")));
                }
                return success().put("informations", pages);
            case "application/settings":
                return new JSONObject(data.getJSONObject("settings").toString()).put("success", true);
            case "user/login":
                return login(params);
            case "user/get_request_estimate_price":
                return estimatePrice(params);
            case "user/createrequest":
                return createRequest(params, false);
            case "user/createfuturerequest":
                return createRequest(params, true);
            case "user/getrequest":
                return getRequest(params);
            case "user/cancelrequest":
                return cancelRequest(params);
            case "user/apply-promo-valid":
                return applyPromoValid(params);
            case "user/provider_list":
                return providerList(params);
            case "user/history":
                return history(params, host);
            case "maps/api/directions/json":
                return directions(params);
            case "application/forgot-password":
                return forgotPassword(params);
            case "user/register":
                return register(params);
            case "user/send_sms_validation_code":
                return sendSmsCode(params);
            case "user/validate_sms_code":
                return validateSmsCode(params);
            case "user/apply-referral":
                return applyReferral(params);
            case "application/paymentsettings":
                return paymentSettings();
            case "user/addcardtoken":
                return addCard(params);
            case "user/cards":
                return cards(params);
            case "user/card_selection":
                return selectCard(params);
            case "user/deletecardtoken":
                return deleteCard(params);
            case "languages/enabled":
                return languages();
            case "emergency_contacts":
                return emergencyContacts(params);
            case "user/referral":
                return referral(params);
            case "user/logout":
                return logout(params);
            case "user/getfuturerequest":
                return bookings(params);
            case "maps/api/geocode/json":
                return geocode(params);
            case "maps/api/place/nearbysearch/json":
                return nearbySearch(params);
            case "user/update_address":
                return updateAddress(params);
            case "user/getrequestlocation":
                return requestLocation(params);
            case "user/requestpath":
                return requestPath(params);
            case "user/setdestination":
                return setDestination(params);
            case "user/payment_type":
                return paymentType(params);
            case "user/apply-promo":
                return applyPromo(params);
            case "user/rating":
                return rating(params);
            case "user/updatedevicetoken":
                return updateDeviceToken(params);
            case "emergency_sms":
                return emergencySms(params);
            case "tracking/":
                return tracking(params);
            default:
                return path.startsWith("application/page/") ? page(path.substring("application/page/".length())) : null;
        }
    }

    /**
     * Signs a user in by e-mail and password (login_by manual) or by the id of a social account; the
     * user gets a new session token and the device that signed in.
     */
    private JSONObject login(Map<String, String> params) throws JSONException {
        String loginBy = params.getOrDefault("login_by", "manual");
        boolean manual = loginBy.equals("manual");
        JSONObject user = null;
        for (JSONObject candidate : users.values()) {
            if (manual ? candidate.optString("email").equalsIgnoreCase(params.get("email"))
                    : loginBy.equals(candidate.getString("login_by")) && candidate.optString("social_unique_id").equals(params.get("social_unique_id"))) {
                user = candidate;
            }
        }
        if (user == null && manual) {
            return error(407, "Este e-mail não está cadastrado.");
        }
        if (user == null) {
            return error(402, "Dados inválidos.").put("error_messages", new JSONArray().put("O social unique id selecionado é inválido."));
        }
        if (manual && !user.optString("password").equals(params.get("password"))) {
            return error(405, "Senha incorreta.");
        }
        user.put("token", UUID.randomUUID().toString());
        user.put("device_token", params.get("device_token")).put("device_type", params.get("device_type"));
        return signedIn(user);
    }

    /** One page of data.json with its content, by id; a page that does not exist is not found. */
    private JSONObject page(String id) throws JSONException {
        JSONArray pages = data.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            if (String.valueOf(page.getInt("id")).equals(id)) {
                return success().put("title", page.getString("title")).put("content", page.getString("content")).put("icon", page.getString("icon"));
            }
        }
        return error(404, "Página não encontrada.");
    }

    /**
     * The price of a trip of the given distance (in the type's unit) and time (minutes) for a vehicle type:
     * base price plus the prices per distance unit and per minute, those of the category when one is given,
     * and at least the type's minimum fare.
     */
    private JSONObject estimatePrice(Map<String, String> params) throws JSONException {
        if (user(params) == null) {
            return expired();
        }
        JSONObject type = byId(data.getJSONArray("types"), params.get("type"));
        if (type == null) {
            return error(427, "Tipo de veículo não disponível.");
        }
        JSONObject prices = byId(type.getJSONArray("categories"), params.get("category"));
        if (prices == null) {
            prices = type;
        }
        double distance, time;
        try {
            distance = Double.parseDouble(params.get("distance"));
            time = Double.parseDouble(params.get("time"));
        } catch (NumberFormatException | NullPointerException e) {
            return error(402, "Dados inválidos.");
        }
        double cost = prices.getDouble("base_price") + distance * prices.getDouble("price_per_unit_distance")
                + time * prices.getDouble("price_per_unit_time");
        return success().put("total_cost", Math.round(Math.max(cost, type.getDouble("min_fare")) * 100) / 100.0);
    }

    /**
     * A Google Directions answer: the straight line from origin to destination (each "lat,lng" or a place
     * that point() finds), with its length, its time at the city speed and its encoded polyline; a place it
     * cannot read is not found.
     */
    private JSONObject directions(Map<String, String> params) throws JSONException {
        // Only origin and destination are read. Google's Directions API also reads mode,
        // waypoints, alternatives and key, and refuses a request without a valid key
        // (REQUEST_DENIED). Here those parameters change nothing and no key is needed.
        double[] from = point(params.get("origin"));
        double[] to = point(params.get("destination"));
        if (from == null || to == null) {
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        }
        long meters = Math.round(distance(from, to));
        long seconds = Math.round(meters / CITY_SPEED);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JSONObject distance = new JSONObject().put("value", meters)
                .put("text", meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0));
        JSONObject duration = new JSONObject().put("value", seconds).put("text", minutes + (minutes == 1 ? " min" : " mins"));
        JSONObject start = new JSONObject().put("lat", from[0]).put("lng", from[1]);
        JSONObject end = new JSONObject().put("lat", to[0]).put("lng", to[1]);
        JSONObject polyline = new JSONObject().put("points", polyline(from, to));
        JSONObject step = new JSONObject().put("html_instructions", "Siga em frente até o destino").put("polyline", polyline)
                .put("distance", distance).put("duration", duration).put("start_location", start).put("end_location", end);
        JSONObject leg = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_address", params.get("origin")).put("end_address", params.get("destination"))
                .put("start_location", start).put("end_location", end).put("steps", new JSONArray().put(step));
        // The route has only legs and overview_polyline. Google's routes also carry bounds and
        // summary, and its answer has geocoded_waypoints. A client that reads those gets nothing
        // from this answer.
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg)).put("overview_polyline", polyline);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /**
     * A ride request from the user's position for a vehicle type and one of its categories, with the
     * destination, payment mode and promo code given: now, offered at once to the nearest free provider of
     * the type, or scheduled for start_time ("yyyy-MM-dd HH:mm:ss" in time_zone). A user has one ride at a
     * time; paying by card needs a card.
     */
    private JSONObject createRequest(Map<String, String> params, boolean scheduled) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        JSONObject type = byId(data.getJSONArray("types"), params.get("type"));
        if (type == null) {
            return error(427, "Tipo de veículo não disponível.");
        }
        for (JSONObject other : requests.values()) {
            if (!scheduled && other.getString("user_id").equals(user.getString("id")) && other.getInt("is_scheduled") == 0 && other.getInt("is_completed") == 0) {
                return error(425, "A viagem anterior ainda não terminou.");
            }
        }
        JSONArray categories = type.getJSONArray("categories");
        double[] from = latLng(params.get("latitude") + "," + params.get("longitude"));
        double[] to = latLng(params.get("d_latitude") + "," + params.get("d_longitude"));
        if (from == null || categories.length() > 0 && byId(categories, params.get("category_id")) == null) {
            return error(402, "Dados inválidos.");
        }
        String promo = params.getOrDefault("promo_code", "").trim();
        JSONObject refusal = promo.isEmpty() ? null : promoRefusal(user, promo);
        if (refusal != null) {
            return refusal;
        }
        int paymentMode = "0".equals(params.get("payment_mode")) ? 0 : "2".equals(params.get("payment_mode")) ? 2 : 1;
        JSONArray cards = user.optJSONArray("cards");
        if (paymentMode == 0 && (cards == null || cards.length() == 0)) {
            return error(417, "Adicione um cartão primeiro.");
        }
        JSONObject request = new JSONObject().put("user_id", user.getString("id")).put("type", type.getInt("id"))
                .put("type_name", type.getString("name")).put("category_id", params.getOrDefault("category_id", ""))
                .put("payment_mode", paymentMode).put("promo_code", promo).put("src_address", params.getOrDefault("src_address", ""))
                .put("dest_address", params.getOrDefault("dest_address", "")).put("latitude", from[0]).put("longitude", from[1])
                .put("create_date_time", local(now())).put("status", 0).put("confirmed_provider", 0)
                .put("is_cancelled", 0).put("is_provider_refused", 0).put("is_provider_started", 0).put("is_provider_arrived", 0)
                .put("is_request_started", 0).put("is_completed", 0).put("is_provider_rated", 0);
        if (to != null) {
            request.put("dest_latitude", to[0]).put("dest_longitude", to[1]);
        }
        if (scheduled) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(params.getOrDefault("time_zone", "UTC")));
            try {
                long start = format.parse(String.valueOf(params.get("start_time"))).getTime();
                if (start <= now()) {
                    return error(402, "A hora marcada já passou.");
                }
                request.put("is_scheduled", 1).put("start_time", local(start)).put("time_zone", format.getTimeZone().getID());
            } catch (ParseException e) {
                return error(402, "Dados inválidos.");
            }
        } else {
            JSONObject provider = null;
            for (JSONObject candidate : freeProviders(from)) {
                if (candidate.getInt("type") == type.getInt("id") && (provider == null || distance(from, position(candidate)) < distance(from, position(provider)))) {
                    provider = candidate;
                }
            }
            if (provider == null) {
                return error(415, "Nenhum motorista disponível por perto.");
            }
            request.put("is_scheduled", 0).put("start_time", request.getString("create_date_time")).put("provider_id", provider.getInt("id"));
        }
        request.put("id", ++lastRequestId);
        requests.put(lastRequestId, request);
        return requestAnswer(request);
    }

    /** The state of one of the user's requests, as the app reads it; one that is not (or no more) there is not found. */
    private JSONObject getRequest(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        JSONObject request = usersRequest(user, params.get("request_id"));
        return request == null ? error(408, "ID da Solicitação Não Encontrada") : requestAnswer(request);
    }

    /** Cancels one of the user's requests, now or scheduled, before its trip starts: it is gone and its provider free. */
    private JSONObject cancelRequest(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        JSONObject request = usersRequest(user, params.get("request_id"));
        if (request == null) {
            return error(408, "ID da Solicitação Não Encontrada");
        }
        if (request.getInt("is_request_started") == 1) {
            return error(402, "A viagem já começou.");
        }
        requests.remove(request.getInt("id"));
        return success();
    }

    /** Checks a promo code for the user: one of data.json's that no request of the user carries yet. */
    private JSONObject applyPromoValid(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        String code = params.getOrDefault("promo_code", "").trim();
        JSONObject refusal = promoRefusal(user, code);
        return refusal != null ? refusal : success().put("promo_code", code).put("value", promo(code).getDouble("value"));
    }

    /** The free providers within the search radius of the user's position (user_lat, user_long). */
    private JSONObject providerList(Map<String, String> params) throws JSONException {
        if (user(params) == null) {
            return expired();
        }
        double[] at = latLng(params.get("user_lat") + "," + params.get("user_long"));
        if (at == null) {
            return error(402, "Dados inválidos.");
        }
        JSONArray list = new JSONArray();
        for (JSONObject provider : freeProviders(at)) {
            list.put(new JSONObject(provider, new String[]{"id", "latitude", "longitude", "bearing", "type"}));
        }
        return success().put("provider_list", list);
    }

    /** The driver app: the provider offered the waiting request accepts it. */
    public synchronized void accept(int requestId) throws JSONException {
        JSONObject request = atStep(requestId, "provider_id", "confirmed_provider");
        request.put("confirmed_provider", request.getInt("provider_id")).put("status", 1);
        push(request, "Seu motorista aceitou a corrida.", false);
    }

    /** The driver app: the provider of the accepted request sets out for the pickup. */
    public synchronized void setOut(int requestId) throws JSONException {
        atStep(requestId, "confirmed_provider", "is_provider_started").put("is_provider_started", 1);
        push(requests.get(requestId), "Seu motorista está a caminho.", false);
    }

    /** The driver app: the provider has driven to the pickup (set out, if setOut was not called) and is there. */
    public synchronized void arrive(int requestId) throws JSONException {
        JSONObject request = atStep(requestId, "confirmed_provider", "is_provider_arrived");
        request.put("is_provider_started", 1).put("is_provider_arrived", 1);
        provider(request.getInt("provider_id")).put("latitude", request.getDouble("latitude")).put("longitude", request.getDouble("longitude"));
        push(request, "Seu motorista chegou.", false);
    }

    /** The driver app: the passenger is on board and the trip starts. */
    public synchronized void startTrip(int requestId) throws JSONException {
        atStep(requestId, "is_provider_arrived", "is_request_started").put("is_request_started", 1).put("started_at", now());
        push(requests.get(requestId), "Sua viagem começou. Acompanhe o trajeto.", true);
    }

    /**
     * The driver app: the trip ends at the destination (where the trip started, without one), and its bill
     * is made from the prices of the type or category, the route's length and the minutes since the start,
     * with at least the minimum fare, less the promo code's value.
     */
    public synchronized void endTrip(int requestId) throws JSONException {
        JSONObject request = atStep(requestId, "is_request_started", "is_completed");
        double[] from = {request.getDouble("latitude"), request.getDouble("longitude")};
        double[] to = request.has("dest_latitude") ? new double[]{request.getDouble("dest_latitude"), request.getDouble("dest_longitude")} : from;
        long minutes = (long) Math.ceil((now() - request.getLong("started_at")) / 60000.0);
        JSONObject type = byId(data.getJSONArray("types"), request.getString("type"));
        JSONObject prices = byId(type.getJSONArray("categories"), request.getString("category_id"));
        prices = prices == null ? type : prices;
        double kilometres = distance(from, to) / 1000;
        double distanceCost = kilometres * prices.getDouble("price_per_unit_distance");
        double timeCost = minutes * prices.getDouble("price_per_unit_time");
        double fare = prices.getDouble("base_price") + distanceCost + timeCost;
        double minimum = Math.max(0, type.getDouble("min_fare") - fare);
        double promo = request.getString("promo_code").isEmpty() ? 0 : Math.min(promo(request.getString("promo_code")).getDouble("value"), fare + minimum);
        request.put("is_completed", 1).put("ended_at", now()).put("bill", new JSONObject().put("unit", type.getString("unit"))
                .put("distance", money(kilometres)).put("time", String.valueOf(minutes)).put("base_price", money(prices.getDouble("base_price")))
                .put("distance_cost", money(distanceCost)).put("time_cost", money(timeCost))
                .put("price_per_unit_distance", money(prices.getDouble("price_per_unit_distance")))
                .put("price_per_unit_time", money(prices.getDouble("price_per_unit_time"))).put("min_price_additional_cost", money(minimum))
                .put("promo_bonus", money(promo)).put("referral_bonus", money(0)).put("total", money(fare + minimum - promo))
                .put("is_paid", request.getInt("payment_mode") == 1 ? "1" : "0"));
        provider(request.getInt("provider_id")).put("latitude", to[0]).put("longitude", to[1]);
        push(request, "Sua viagem terminou.", false);
    }

    /** A copy of the request as the server holds it, or null when there is none (never made, or cancelled). */
    public synchronized JSONObject request(int requestId) throws JSONException {
        return requests.containsKey(requestId) ? new JSONObject(requests.get(requestId).toString()) : null;
    }

    /**
     * The answer about a request: success, its id, the status flags and addresses as stored, the promo
     * code, the user's pickup, the provider it is offered to or taken by, and the bill once the trip ended.
     */
    private JSONObject requestAnswer(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject(request.toString()).put("success", true).put("request_id", request.getInt("id"))
                .put("promocode", request.getString("promo_code"))
                .put("user", new JSONObject().put("user_lat", request.getDouble("latitude")).put("user_long", request.getDouble("longitude")));
        if (request.has("provider_id")) {
            answer.put("provider", new JSONObject(provider(request.getInt("provider_id")).toString()));
        }
        return answer;
    }

    /** The user's request of the given id, or null. */
    private JSONObject usersRequest(JSONObject user, String id) throws JSONException {
        for (JSONObject request : requests.values()) {
            if (String.valueOf(request.getInt("id")).equals(id) && request.getString("user_id").equals(user.getString("id"))) {
                return request;
            }
        }
        return null;
    }

    /** The request the driver acts on, when the step before has been done and this one not yet. */
    private JSONObject atStep(int requestId, String done, String next) {
        JSONObject request = requests.get(requestId);
        if (request == null || request.optInt(done) == 0 || request.optInt(next) != 0) {
            throw new IllegalStateException("request " + requestId + " is not waiting for " + next);
        }
        return request;
    }

    /** The refusal of a promo code for the user, or null: an unknown code, or one a request of the user carries. */
    private JSONObject promoRefusal(JSONObject user, String code) throws JSONException {
        if (promo(code) == null) {
            return error(419, "Código promocional inválido.");
        }
        for (JSONObject request : requests.values()) {
            if (request.getString("user_id").equals(user.getString("id")) && request.getString("promo_code").equalsIgnoreCase(code)) {
                return error(421, "Código promocional já utilizado.");
            }
        }
        return null;
    }

    /** The promo code of data.json (in any case), or null. */
    private JSONObject promo(String code) throws JSONException {
        JSONArray codes = data.getJSONArray("promo_codes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                return codes.getJSONObject(i);
            }
        }
        return null;
    }

    /** The providers of the fleet within the search radius of the point that no request now is offered to or taken by. */
    private List<JSONObject> freeProviders(double[] at) throws JSONException {
        List<JSONObject> free = new ArrayList<>();
        JSONArray fleet = data.getJSONArray("providers");
        for (int i = 0; i < fleet.length(); i++) {
            JSONObject provider = fleet.getJSONObject(i);
            boolean busy = false;
            for (JSONObject request : requests.values()) {
                busy |= request.optInt("provider_id") == provider.getInt("id") && request.getInt("is_completed") == 0;
            }
            if (!busy && distance(at, position(provider)) <= data.getDouble("search_radius_km") * 1000) {
                free.add(provider);
            }
        }
        return free;
    }

    /** The provider of the fleet with the given id (its position is kept up to date). */
    private JSONObject provider(int id) throws JSONException {
        return byId(data.getJSONArray("providers"), String.valueOf(id));
    }

    private static double[] position(JSONObject provider) throws JSONException {
        return new double[]{provider.getDouble("latitude"), provider.getDouble("longitude")};
    }

    /** The great-circle distance between two points, in metres. */
    private static double distance(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    /** A time as the server writes it: "yyyy-MM-dd HH:mm:ss" in its users' region, this machine's default time zone. */
    private static String local(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(millis));
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The item of the list whose id is the given one, or null. */
    private static JSONObject byId(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).get("id")).equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** A point written "lat,lng", or null for anything else (a place id, an address). */
    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** Google's encoded polyline of the points: each coordinate's change, in 1e-5 degrees, in 5-bit groups. */
    private static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long[] last = new long[2];
        for (double[] point : points) {
            for (int i = 0; i < 2; i++) {
                long value = Math.round(point[i] * 1e5);
                long delta = value - last[i];
                last[i] = value;
                for (delta = delta < 0 ? ~(delta << 1) : delta << 1; delta >= 0x20; delta >>= 5) {
                    out.append((char) ((0x20 | (delta & 0x1f)) + 63));
                }
                out.append((char) (delta + 63));
            }
        }
        return out.toString();
    }

    /** Gives the user with the e-mail a new password and mails it; an e-mail that no user has is refused. */
    private JSONObject forgotPassword(Map<String, String> params) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(params.get("email"))) {
                String password = UUID.randomUUID().toString().substring(0, 8);
                user.put("password", password);
                mails.put(user.getString("email").toLowerCase(), "Sua nova senha: " + password);
                return success();
            }
        }
        return error(407, "Este e-mail não está cadastrado.");
    }

    /** The languages of data.json that are enabled: id (the code), name and the path of the flag image. */
    private JSONArray languages() throws JSONException {
        JSONArray enabled = new JSONArray();
        JSONArray all = data.getJSONArray("languages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject language = all.getJSONObject(i);
            if (language.getBoolean("enabled")) {
                enabled.put(new JSONObject().put("id", language.getString("id")).put("name", language.getString("name"))
                        .put("flag", language.getString("flag")));
            }
        }
        return enabled;
    }

    /**
     * The page where a user keeps the emergency contacts: the list, and a form whose name and phone
     * add one; a request without a valid session gets the expired message.
     */
    private String emergencyContacts(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return "<html><body><p>" + expired().getString("error") + "</p></body></html>";
        }
        JSONArray contacts = user.has("emergency_contacts") ? user.getJSONArray("emergency_contacts") : new JSONArray();
        if (params.containsKey("name") && params.containsKey("phone")) {
            contacts.put(new JSONObject().put("name", params.get("name")).put("phone", params.get("phone")));
        }
        user.put("emergency_contacts", contacts);
        StringBuilder page = new StringBuilder("<html><body><h1>Contatos de emergência</h1><ul>");
        for (int i = 0; i < contacts.length(); i++) {
            page.append("<li>").append(contacts.getJSONObject(i).getString("name")).append(": ")
                    .append(contacts.getJSONObject(i).getString("phone")).append("</li>");
        }
        return page.append("</ul><form method=\"post\"><input type=\"hidden\" name=\"user_id\" value=\"").append(user.getString("id"))
                .append("\"><input type=\"hidden\" name=\"token\" value=\"").append(user.getString("token"))
                .append("\"><input name=\"name\"><input name=\"phone\" type=\"tel\">")
                .append("<button>Adicionar</button></form></body></html>").toString();
    }

    /**
     * The user's referral code, the bonus a friend who signs up with it gets, how many users signed up
     * with it (their referred_by) and the balance those referrals earned.
     */
    private JSONObject referral(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        int referrals = 0;
        for (JSONObject other : users.values()) {
            referrals += user.getString("referral_code").equalsIgnoreCase(other.optString("referred_by")) ? 1 : 0;
        }
        double bonus = data.getDouble("referral_bonus");
        return success().put("referral_code", user.getString("referral_code")).put("refered_user_bonus", String.format(Locale.US, "%.2f", bonus))
                .put("total_referrals", referrals).put("balance_amount", String.format(Locale.US, "%.2f", referrals * bonus));
    }

    /** Ends the session whose id and token the request carries: the token signs no request any more. */
    private JSONObject logout(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        user.remove("token");
        return success();
    }

    /**
     * Registers a user from the sign-up form (manual with a password, or a social account with login_by
     * and social_unique_id) and signs it in; an e-mail that a user has already is refused.
     */
    private JSONObject register(Map<String, String> params) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(params.get("email"))) {
                return error(401, "Este e-mail já está cadastrado.");
            }
        }
        return signedIn(addUser(new JSONObject(params)));
    }

    /** Sends the user a new six-digit validation code by SMS (kept for the phone to read). */
    private JSONObject sendSmsCode(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        smsCodes.put(user.getString("id"), String.format("%06d", random.nextInt(1000000)));
        return success();
    }

    /** Validates the user's phone with the code last sent to it; a wrong code is refused. */
    private JSONObject validateSmsCode(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        String code = smsCodes.get(user.getString("id"));
        if (code == null || !code.equals(params.get("validation_code"))) {
            return error(402, "Código de validação inválido.");
        }
        smsCodes.remove(user.getString("id"));
        user.put("sms_validation_time", String.valueOf(System.currentTimeMillis() / 1000));
        return success();
    }

    /**
     * Applies a referral code to the user (is_skip 1: none): one of data.json's codes or another user's
     * own code; any other is refused.
     */
    private JSONObject applyReferral(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        if ("1".equals(params.get("is_skip"))) {
            return success();
        }
        String code = params.getOrDefault("referral_code", "");
        boolean known = false;
        JSONArray codes = data.getJSONArray("referral_codes");
        for (int i = 0; i < codes.length(); i++) {
            known |= codes.getString(i).equalsIgnoreCase(code);
        }
        for (JSONObject other : users.values()) {
            known |= other != user && other.getString("referral_code").equalsIgnoreCase(code);
        }
        if (!known) {
            return error(422, "Código de indicação inválido.");
        }
        user.put("is_referee", 1).put("referred_by", code);
        return success();
    }

    /** The payment methods the app offers (card, money, voucher) and the card platform, from data.json. */
    private JSONObject paymentSettings() throws JSONException {
        return new JSONObject(data.getJSONObject("payment_settings").toString()).put("success", true);
    }

    /**
     * Adds a card to the user's cards as the payment platform keeps it (the user's customer id, the last four
     * digits and the brand); the first card is the default. The card comes as its number and brand, or as a
     * payment token with its last four digits, whose brand the platform alone knows. Answers the user's cards.
     */
    private JSONObject addCard(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        String number = params.getOrDefault("card_number", params.get("last_four")).replaceAll("\\D", "");
        if (!user.has("cards")) {
            user.put("cards", new JSONArray());
        }
        JSONArray cards = user.getJSONArray("cards");
        cards.put(new JSONObject().put("id", ++lastCardId).put("user_id", user.getString("id"))
                .put("customer_id", "cus_" + user.getString("id"))
                .put("last_four", number.substring(number.length() - 4)).put("card_type", params.getOrDefault("card_type", ""))
                .put("is_default", cards.length() == 0 ? 1 : 0));
        return success().put("payments", payments(user));
    }

    /** The user's cards, the default first. */
    private JSONObject cards(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        return success().put("payments", payments(user));
    }

    /** Makes one of the user's cards the default, and the others not; answers the user's cards. */
    private JSONObject selectCard(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        JSONArray cards = user.optJSONArray("cards");
        if (cardIndex(cards, params.get("default_card_id")) < 0) {
            return error(414, "Cartão inválido.");
        }
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            card.put("is_default", card.getString("id").equals(params.get("default_card_id")) ? 1 : 0);
        }
        return success().put("payments", payments(user));
    }

    /**
     * Removes one of the user's cards; when it was the default, the first card added of those left becomes
     * the default. Answers the user's cards.
     */
    private JSONObject deleteCard(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        JSONArray cards = user.optJSONArray("cards");
        int index = cardIndex(cards, params.get("card_id"));
        if (index < 0) {
            return error(414, "Cartão inválido.");
        }
        if (((JSONObject) cards.remove(index)).getInt("is_default") == 1 && cards.length() > 0) {
            cards.getJSONObject(0).put("is_default", 1);
        }
        return success().put("payments", payments(user));
    }

    /**
     * The user's cards as the app lists them: the default first (the app takes the first as the default),
     * then the others in the order they were added.
     */
    private static JSONArray payments(JSONObject user) throws JSONException {
        JSONArray cards = user.optJSONArray("cards"), list = new JSONArray();
        for (int isDefault = 1; cards != null && isDefault >= 0; isDefault--) {
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getInt("is_default") == isDefault) {
                    list.put(cards.getJSONObject(i));
                }
            }
        }
        return list;
    }

    /** The index of the card with the id among the cards (none: null), or -1. */
    private static int cardIndex(JSONArray cards, String id) throws JSONException {
        for (int i = 0; cards != null && i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The address of a postal code (CEP) from ceps.json, as the CEP service answers it; an unknown code: {"erro": true}. */
    private JSONObject postalCode(String cep) throws JSONException {
        return ceps.has(cep) ? ceps.getJSONObject(cep) : new JSONObject().put("erro", true);
    }

    /**
     * The user's finished trips, each with its day and time (when it started), bill, route, map picture and
     * driver; from_date and to_date ("yyyy-MM-dd", each may be left out or empty) keep the trips of the days
     * between them, both included.
     */
    private JSONObject history(Map<String, String> params, String host) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        String from = params.getOrDefault("from_date", ""), to = params.getOrDefault("to_date", "");
        if (!from.matches("(\\d{4}-\\d{2}-\\d{2})?") || !to.matches("(\\d{4}-\\d{2}-\\d{2})?")) {
            return error(402, "Dados inválidos.");
        }
        JSONArray trips = new JSONArray();
        for (JSONObject request : requests.values()) {
            String date = local(request.optLong("started_at"));
            String day = date.substring(0, 10);
            if (request.getString("user_id").equals(user.getString("id")) && request.getInt("is_completed") == 1
                    && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                JSONObject bill = request.getJSONObject("bill");
                trips.put(new JSONObject(bill, new String[]{"distance", "unit", "time", "distance_cost", "time_cost", "base_price", "total"})
                        .put("id", request.getInt("id")).put("date", date).put("currency", data.getString("currency"))
                        .put("type", request.getString("type_name")).put("src_address", request.getString("src_address"))
                        .put("dest_address", request.getString("dest_address")).put("start_lat", request.getDouble("latitude"))
                        .put("start_long", request.getDouble("longitude"))
                        .put("end_lat", request.optDouble("dest_latitude", request.getDouble("latitude")))
                        .put("end_long", request.optDouble("dest_longitude", request.getDouble("longitude")))
                        // The stand-in draws no maps: the map picture is a plain placeholder.
                        .put("map_url", host + "files/map.png")
                        .put("provider", new JSONObject(provider(request.getInt("provider_id")), new String[]{"first_name", "last_name", "phone", "picture", "email", "bio"})));
            }
        }
        return success().put("requests", trips);
    }

    /** The user's bookings: requests now until their trip is rated (requests, with request_id) and scheduled ones (all_scheduled_requests). */
    private JSONObject bookings(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        JSONArray now = new JSONArray(), scheduled = new JSONArray();
        for (JSONObject request : requests.values()) {
            if (!request.getString("user_id").equals(user.getString("id"))) {
                continue;
            }
            if (request.getInt("is_scheduled") == 1) {
                scheduled.put(new JSONObject(request.toString()));
            } else if (request.getInt("is_provider_rated") == 0) {
                now.put(new JSONObject(request.toString()).put("request_id", request.getInt("id")));
            }
        }
        return success().put("requests", now).put("all_scheduled_requests", scheduled);
    }

    /** A Google Geocoding answer: the places of the place file that the address names (see places(String)). */
    private JSONObject geocode(Map<String, String> params) throws JSONException {
        JSONArray results = new JSONArray();
        // A missing or empty address gives ZERO_RESULTS here, because places("") finds nothing.
        // Google's Geocoding API answers INVALID_REQUEST when address, components and latlng are
        // all missing. A latlng (reverse geocoding) is not read at all, and neither is the key.
        for (JSONObject place : places(params.getOrDefault("address", ""))) {
            // Each result holds only formatted_address, place_id and geometry.location. Google's
            // results also carry address_components and types, and a viewport in geometry.
            results.put(new JSONObject().put("formatted_address", place.getString("address")).put("place_id", place.getString("id"))
                    .put("geometry", geometry(place)));
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    /** A Google Places Nearby Search answer: the places of the place file within radius metres of location ("lat,lng"). */
    private JSONObject nearbySearch(Map<String, String> params) throws JSONException {
        double[] at = latLng(params.get("location"));
        String radius = params.getOrDefault("radius", "");
        // A missing radius is always INVALID_REQUEST here. Google's Nearby Search takes a request
        // without radius when rankby=distance is given. The keyword, type and key parameters are
        // ignored.
        if (at == null || !radius.matches("\\d+(\\.\\d+)?")) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        JSONArray results = new JSONArray();
        JSONArray places = placeFile();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (distance(at, new double[]{place.getDouble("lat"), place.getDouble("lng")}) <= Double.parseDouble(radius)) {
                // Every place within the radius comes in this one answer, without types. Google
                // gives at most 20 results per page, with a next_page_token for the rest.
                results.put(new JSONObject().put("name", place.getString("name")).put("place_id", place.getString("id"))
                        .put("vicinity", place.getString("address")).put("geometry", geometry(place)));
            }
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    /** Saves the address fields of the user's profile, as the profile screen sends them; answers the profile. */
    private JSONObject updateAddress(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        for (String key : new String[]{"zipcode", "address", "address_number", "address_complement", "neighborhood", "city", "state", "country"}) {
            user.put(key, params.getOrDefault(key, ""));
        }
        return signedIn(user);
    }

    /** The places of the Places stand-in's file, places.json (one file for both). */
    private static JSONArray placeFile() throws JSONException {
        try {
            return new JSONArray(new String(Files.readAllBytes(new File("stubs/com/google/android/gms/location/places/places.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException("place file: " + e.getMessage());
        }
    }

    /**
     * The places of the place file that the text names: by id ("place_id:<id>"), by a name or address the
     * text holds, or by a name and address that hold the text (case ignored).
     */
    private static List<JSONObject> places(String text) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String needle = text.trim().toLowerCase(Locale.ROOT);
        JSONArray places = placeFile();
        for (int i = 0; i < places.length() && !needle.isEmpty(); i++) {
            JSONObject place = places.getJSONObject(i);
            String name = place.getString("name").toLowerCase(Locale.ROOT), address = place.getString("address").toLowerCase(Locale.ROOT);
            if (text.startsWith("place_id:") ? text.equals("place_id:" + place.getString("id"))
                    : needle.contains(name) || needle.contains(address) || (name + " " + address).contains(needle)) {
                found.add(place);
            }
        }
        return found;
    }

    /** A Directions origin or destination: "lat,lng", else the first place that the text names, or null. */
    private static double[] point(String text) throws JSONException {
        double[] point = latLng(text);
        List<JSONObject> found = point != null || text == null ? new ArrayList<>() : places(text);
        return found.isEmpty() ? point : new double[]{found.get(0).getDouble("lat"), found.get(0).getDouble("lng")};
    }

    /** A place's geometry as Google writes it: {"location": {"lat", "lng"}}. */
    private static JSONObject geometry(JSONObject place) throws JSONException {
        return new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")));
    }

    /** The driver app: the provider of an accepted request, until the trip ends, is at a new point; in the trip it is on the path. */
    public synchronized void move(int requestId, double latitude, double longitude) throws JSONException {
        JSONObject request = atStep(requestId, "confirmed_provider", "is_completed");
        provider(request.getInt("provider_id")).put("latitude", latitude).put("longitude", longitude);
        if (request.getInt("is_request_started") == 1) {
            JSONArray path = request.has("path") ? request.getJSONArray("path") : new JSONArray();
            request.put("path", path.put(new JSONObject().put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude))));
        }
    }

    /** The push messages sent to the device with the token, oldest first, each with its "message" and "team". */
    public synchronized List<JSONObject> pushes(String deviceToken) {
        return new ArrayList<>(pushes.getOrDefault(deviceToken, new ArrayList<>()));
    }

    /** The SMS texts sent to the phone number, oldest first: what a test playing that phone reads. */
    public synchronized List<String> texts(String phone) {
        return new ArrayList<>(texts.getOrDefault(phone, new ArrayList<>()));
    }

    /**
     * Sends the request's user, to the device whose token the backend holds, the push message of a status
     * change: the text shown and, as "team", the request as getrequest answers it. A tracking message also
     * carries the trip's new tracking token (unique_id 999, type user), which opens its tracking page.
     */
    private void push(JSONObject request, String message, boolean tracking) throws JSONException {
        JSONObject team = requestAnswer(request);
        if (tracking) {
            request.put("tracking_token", UUID.randomUUID().toString());
            team.put("unique_id", 999).put("token", request.getString("tracking_token")).put("type", "user");
        }
        String device = users.get(request.getString("user_id")).optString("device_token");
        if (!device.isEmpty()) {
            pushes.computeIfAbsent(device, token -> new ArrayList<>()).add(new JSONObject().put("message", message).put("team", team.toString()));
        }
    }

    /** The user's request named by request_id, or null with the answer in error[0]: the session expired, or no such request. */
    private JSONObject usersRequest(Map<String, String> params, JSONObject[] error) throws JSONException {
        JSONObject user = user(params);
        JSONObject request = user == null ? null : usersRequest(user, params.get("request_id"));
        error[0] = user == null ? expired() : request == null ? error(408, "ID da Solicitação Não Encontrada") : null;
        return request;
    }

    /**
     * Where the provider of one of the user's accepted requests is, with the distance (in the type's unit) to
     * where he drives: the pickup, then, in the trip, the destination.
     */
    private JSONObject requestLocation(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        JSONObject request = usersRequest(params, error);
        if (request == null || request.getInt("confirmed_provider") == 0) {
            return request == null ? error[0] : error(410, "Nenhum motorista aceitou a corrida ainda.");
        }
        JSONObject provider = provider(request.getInt("confirmed_provider"));
        boolean toDestination = request.getInt("is_request_started") == 1 && request.has("dest_latitude");
        double[] to = toDestination ? new double[]{request.getDouble("dest_latitude"), request.getDouble("dest_longitude")}
                : new double[]{request.getDouble("latitude"), request.getDouble("longitude")};
        return success().put("latitude", provider.getDouble("latitude")).put("longitude", provider.getDouble("longitude"))
                .put("bearing", provider.getDouble("bearing")).put("distance", money(distance(position(provider), to) / 1000))
                .put("unit", byId(data.getJSONArray("types"), request.getString("type")).getString("unit"));
    }

    /** The path of one of the user's trips: the pickup, then each point the car was at since the trip started. */
    private JSONObject requestPath(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        JSONObject request = usersRequest(params, error);
        if (request == null) {
            return error[0];
        }
        JSONArray points = new JSONArray().put(new JSONObject().put("latitude", String.valueOf(request.getDouble("latitude")))
                .put("longitude", String.valueOf(request.getDouble("longitude"))));
        JSONArray path = request.optJSONArray("path");
        for (int i = 0; path != null && i < path.length(); i++) {
            points.put(path.getJSONObject(i));
        }
        return success().put("locationdata", points);
    }

    /** Sets the destination (dest_lat, dest_long, dest_address) of one of the user's requests until its trip ends. */
    private JSONObject setDestination(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        JSONObject request = usersRequest(params, error);
        double[] to = latLng(params.get("dest_lat") + "," + params.get("dest_long"));
        if (request == null || request.getInt("is_completed") == 1 || to == null) {
            return request == null ? error[0] : to == null ? error(402, "Dados inválidos.") : error(429, "A viagem já terminou.");
        }
        request.put("dest_latitude", to[0]).put("dest_longitude", to[1]).put("dest_address", params.getOrDefault("dest_address", ""));
        return success();
    }

    /** Changes how one of the user's requests is paid (cash_or_card: 0 card, 1 cash, 2 voucher) until its trip ends; by card needs a card. */
    private JSONObject paymentType(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        JSONObject request = usersRequest(params, error);
        if (request == null || request.getInt("is_completed") == 1) {
            return request == null ? error[0] : error(402, "A viagem já terminou.");
        }
        int mode = "0".equals(params.get("cash_or_card")) ? 0 : "2".equals(params.get("cash_or_card")) ? 2 : 1;
        JSONArray cards = users.get(request.getString("user_id")).optJSONArray("cards");
        if (mode == 0 && (cards == null || cards.length() == 0)) {
            return error(417, "Adicione um cartão primeiro.");
        }
        request.put("payment_mode", mode);
        return success().put("payment_mode", mode);
    }

    /** Applies a promo code, checked as apply-promo-valid does, to the user's ride now whose trip has not ended. */
    private JSONObject applyPromo(Map<String, String> params) throws JSONException {
        JSONObject checked = applyPromoValid(params);
        for (JSONObject request : requests.values()) {
            if (checked.getBoolean("success") && request.getString("user_id").equals(user(params).getString("id"))
                    && request.getInt("is_scheduled") == 0 && request.getInt("is_completed") == 0) {
                request.put("promo_code", checked.getString("promo_code"));
                return checked;
            }
        }
        return checked.getBoolean("success") ? error(408, "ID da Solicitação Não Encontrada") : checked;
    }

    /** The user rates the provider of one of the user's ended trips (rating 1 to 5, and a comment): the request is rated. */
    private JSONObject rating(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        JSONObject request = usersRequest(params, error);
        if (request == null || request.getInt("is_completed") == 0) {
            return request == null ? error[0] : error(425, "A viagem ainda não terminou.");
        }
        if (!params.getOrDefault("rating", "").matches("[1-5]")) {
            return error(402, "Dados inválidos.");
        }
        request.put("is_provider_rated", 1).put("rating", Integer.parseInt(params.get("rating"))).put("comment", params.getOrDefault("comment", ""));
        return success();
    }

    /** Keeps the token of the user's device (device_token), where the push messages go. */
    private JSONObject updateDeviceToken(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) {
            return expired();
        }
        user.put("device_token", params.getOrDefault("device_token", ""));
        return success();
    }

    /**
     * Sends each of the user's emergency contacts an SMS about one of the user's accepted requests: who asks
     * for help, and the driver with the car and its plate; a user with no contacts is refused.
     */
    private JSONObject emergencySms(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        JSONObject request = usersRequest(params, error);
        JSONObject user = user(params);
        JSONArray contacts = user == null ? null : user.optJSONArray("emergency_contacts");
        if (request == null || request.getInt("confirmed_provider") == 0 || contacts == null || contacts.length() == 0) {
            return request == null ? error[0] : error(402, "Nenhum contato de emergência ou motorista.");
        }
        JSONObject provider = provider(request.getInt("confirmed_provider"));
        String text = "Emergência: " + user.optString("first_name") + " " + user.optString("last_name") + " pede ajuda na corrida com "
                + provider.getString("first_name") + " " + provider.getString("last_name") + ", " + provider.getString("car_model")
                + " placa " + provider.getString("car_number") + ".";
        for (int i = 0; i < contacts.length(); i++) {
            texts.computeIfAbsent(contacts.getJSONObject(i).getString("phone"), phone -> new ArrayList<>()).add(text);
        }
        return success();
    }

    /**
     * The tracking page of a started trip, for the request_id and the user_token its tracking message gave:
     * the driver, the car, whether the trip goes on, and where the car is.
     */
    private String tracking(Map<String, String> params) throws JSONException {
        JSONObject request = null;
        for (JSONObject candidate : requests.values()) {
            if (String.valueOf(candidate.getInt("id")).equals(params.get("request_id")) && candidate.has("tracking_token")
                    && candidate.getString("tracking_token").equals(params.get("user_token"))) {
                request = candidate;
            }
        }
        if (request == null) {
            return "<html><body><p>Viagem não encontrada.</p></body></html>";
        }
        JSONObject provider = provider(request.getInt("provider_id"));
        return "<html><body><h1>" + provider.getString("first_name") + " " + provider.getString("last_name") + "</h1><p>"
                + provider.getString("car_model") + " " + provider.getString("car_number") + "</p><p>"
                + (request.getInt("is_completed") == 1 ? "Viagem encerrada" : "Em viagem") + "</p><p>"
                + provider.getDouble("latitude") + ", " + provider.getDouble("longitude") + "</p></body></html>";
    }

    /** The user whose id (id or user_id) and session token the request carries, or null. */
    JSONObject user(Map<String, String> params) {
        JSONObject user = users.get(params.containsKey("id") ? params.get("id") : params.get("user_id"));
        return user != null && user.optString("token").equals(params.get("token")) ? user : null;
    }

    /** The answer to a request whose session is not valid: the app then asks the user to sign in again. */
    static JSONObject expired() throws JSONException {
        return error(406, "Sessão expirada.");
    }

    /** The answer to a sign-in: the user's profile with the session's id, token and state. */
    static JSONObject signedIn(JSONObject user) throws JSONException {
        JSONObject answer = success();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password") && !key.startsWith("device_")) {
                answer.put(key, user.get(key));
            }
        }
        return answer;
    }

    static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("success", false).put("error_code", code).put("error", message);
    }

    /**
     * The request's parameters: the query's, then the body's (URL-encoded or multipart form). A file part
     * is kept under files/uploads/ and its parameter holds the URL it is served at.
     */
    private Map<String, String> params(HttpExchange exchange, String host) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            decode(body.toString("UTF-8"), params);
            return params;
        }
        // Split as ISO-8859-1, which keeps each byte as one char, so file parts keep their bytes.
        String boundary = "--" + type.replaceFirst(".*boundary=", "");
        for (String part : body.toString("ISO-8859-1").split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            String value = part.substring(end + 4, part.length() - 2);
            String name = head.replaceFirst("(?s).*? name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                String file = "files/uploads/" + UUID.randomUUID() + "-" + head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
                uploads.put(file, value.getBytes(StandardCharsets.ISO_8859_1));
                params.put(name, host + file);
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void decode(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
