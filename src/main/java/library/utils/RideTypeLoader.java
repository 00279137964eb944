/*
 * Runs as an AsyncTask that prepares the app before MainActivity opens. onPreExecute on the UI
 * thread takes a partial wake lock and sizes the progress bar. doInBackground hands the three
 * parameters to loadRideTypes, which fills the static MainActivity.vehicleTypes and
 * MainActivity.menuPages and caches icon and sound files in the app's private files directory.
 * Each publishProgress call comes back through onProgressUpdate to updateProgress, which advances
 * the bar one step and shows a percentage. onPostExecute releases the wake lock and starts
 * MainActivity in a fresh task, whether or not the loading succeeded.
 */
package library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.br.vipmobi.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import library.MainActivity;
import library.model.Itinerary;
import library.model.SensorRecord;
import library.model.TripStats;
import library.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads ride types, caches their icons and a notification sound in the app's files directory, then
 * parses menu pages before opening MainActivity. Params: [0] ride-type JSON, [1] menu page data,
 * [2] data handed to ResponseParser.parseSettings. The context must be an Activity because the parser
 * is built with a cast.
 */
public class RideTypeLoader extends AsyncTask<String, String, Void> {

    /**
     * Created in onPreExecute and released in onLoaded if still held; stays null when the system
     * returns no PowerManager, and both places check for that.
     */
    private PowerManager.WakeLock wakeLock;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private TextView statusText;
    /**
     * Used only after the ride types and sound file are handled, to parse the menu pages and
     * settings; built in the constructor, so the cast to Activity happens on the calling thread.
     */
    private ResponseParser typeStore;
    /**
     * Only used here to store the max_cancel_time value from the ride-type response.
     */
    private SessionManager sessionManager;

    /**
     * onPreExecute calls setMax on progressBar without a null check, so a bar must be passed,
     * while updateProgress accepts a null bar or text view.
     */
    public RideTypeLoader(Context context, ProgressBar progressBar, TextView statusText) {
        this.context = context;
        this.progressBar = progressBar;
        this.statusText = statusText;
        typeStore = new ResponseParser((Activity) context);
        sessionManager = new SessionManager(context);
    }

    /**
     * Always returns null; its results are side effects on MainActivity's static fields and on
     * files. A JSONException only ends ride-type parsing and the sound and menu steps still run,
     * but any other exception reaching the outer catch returns early and skips the menu pages.
     */
    protected Void loadRideTypes(String... types) {
        Itinerary rideType;
        JSONObject typeJson;
        JSONObject categoryJson;
        Bitmap bitmap;
        URL url;
        HttpURLConnection connection;
        OutputStream outputStream;
        String iconUrl = "", iconMapUrl = "";
        InputStream inputStream;
        try {
            // The list is replaced before parsing so a second run does not append duplicates;
            // types parsed before a JSONException stay in the list.
            MainActivity.vehicleTypes = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(types[0]);
                // When success is false no types are added, yet the sound download and menu
                // parsing below still run.
                if (jsonObject.getBoolean("success")) {
                    JSONArray typeList = jsonObject.getJSONArray("types");
                    // getString throws JSONException when max_cancel_time is missing, which
                    // abandons every type in the response.
                    sessionManager.saveMaxCancelTime(jsonObject.getString("max_cancel_time"));
                    for (int i = 0; i < typeList.length(); i++) {
                        rideType = new Itinerary();
                        typeJson = typeList.getJSONObject(i);
                        // getString returns the text "null" for a JSON null, so this test skips
                        // explicit nulls; this field compares ignoring case, the later fields
                        // compare exactly.
                        if (typeJson.has("sub_category_screen_visible") && !typeJson.getString("sub_category_screen_visible").equalsIgnoreCase("null")) {
                            rideType.setSubCategoryScreenVisible(typeJson.getInt("sub_category_screen_visible"));
                        }
                        // Double.parseDouble throws NumberFormatException on non-numeric text such
                        // as "12,50"; that is not a JSONException, so it reaches the outer catch,
                        // which ends the whole load and skips the menu pages.
                        if (typeJson.has("base_price") && !typeJson.getString("base_price").equals("null"))
                            rideType.setBasePrice(Double.parseDouble(typeJson.getString("base_price")));
                        if (typeJson.has("icon"))
                            rideType.setIcon(typeJson.getString("icon"));
                        if (typeJson.has("icon_maps"))
                            rideType.setIconMaps(typeJson.getString("icon_maps"));
                        if (typeJson.has("color"))
                            rideType.setColor(typeJson.getString("color"));
                        if (typeJson.has("id"))
                            rideType.setId(typeJson.getInt("id"));
                        if (typeJson.has("name"))
                            rideType.setTitle(typeJson.getString("name"));
                        if (typeJson.has("price_per_unit_distance") && !typeJson.getString("price_per_unit_distance").equals("null")) {
                            rideType.setPricePerUnitDistance(Double.parseDouble(typeJson.getString("price_per_unit_distance")));
                        }
                        if (typeJson.has("price_per_unit_time") && !typeJson.getString("price_per_unit_time").equals("null")) {
                            rideType.setPricePerUnitTime(Double.parseDouble(typeJson.getString("price_per_unit_time")));
                        }
                        if (typeJson.has("min_fare") && !typeJson.getString("min_fare").equals("null")) {
                            rideType.setMinFare(Double.parseDouble(typeJson.getString("min_fare")));
                        }
                        // The opt methods return "" or 0 when the value cannot be converted,
                        // instead of throwing like the get methods.
                        if (typeJson.has("max_size")) {
                            rideType.setMaxSize(typeJson.optString("max_size"));
                        }
                        if (typeJson.has("destination_visible"))
                            rideType.setDestinationVisible(typeJson.optInt("destination_visible"));
                        if (typeJson.has("maximum_distance"))
                            rideType.setMaximumDistance(typeJson.optInt("maximum_distance"));
                        if (typeJson.has("charge_provider_return"))
                            rideType.setChargeProviderReturn(typeJson.optInt("charge_provider_return"));
                        if (typeJson.has("unit"))
                            rideType.setUnit(typeJson.optString("unit"));
                        if (typeJson.has("gender_restriction"))
                            rideType.setGenderRestriction(typeJson.optString("gender_restriction"));

                        // Starts empty so a type without "categories" simply gets none.
                        JSONArray jsonCategory = new JSONArray();
                        if (typeJson.has("categories"))
                            jsonCategory = typeJson.getJSONArray("categories");
                        for (int j = 0; j < jsonCategory.length(); j++) {
                            categoryJson = jsonCategory.getJSONObject(j);
                            SensorRecord category = new SensorRecord();
                            if (categoryJson.has("id") && !categoryJson.getString("id").equals("null")) {
                                category.setId(categoryJson.getInt("id"));
                            }
                            if (categoryJson.has("type_id") && !categoryJson.getString("type_id").equals("null"))
                                category.setTypeId(categoryJson.getInt("type_id"));
                            if (categoryJson.has("category_id") && !categoryJson.getString("category_id").equals("null"))
                                category.setCategoryId(categoryJson.getInt("category_id"));
                            if (categoryJson.has("name") && !categoryJson.getString("name").equals("null"))
                                category.setLabel(categoryJson.getString("name"));
                            if (categoryJson.has("price_per_unit_distance") && !categoryJson.getString("price_per_unit_distance").equals("null")) {
                                category.setPricePerUnitDistance(categoryJson.getDouble("price_per_unit_distance"));
                            }
                            if (categoryJson.has("price_per_unit_time") && !categoryJson.getString("price_per_unit_time").equals("null")) {
                                category.setPricePerUnitTime(categoryJson.getDouble("price_per_unit_time"));
                            }
                            if (categoryJson.has("base_price") && !categoryJson.getString("base_price").equals("null"))
                                category.setBasePrice(categoryJson.getDouble("base_price"));
                            if (categoryJson.has("base_distance") && !categoryJson.getString("base_distance").equals("null"))
                                category.setBaseDistance(categoryJson.getDouble("base_distance"));
                            if (categoryJson.has("base_time") && !categoryJson.getString("base_time").equals("null"))
                                category.setBaseTime(categoryJson.getDouble("base_time"));
                            if (categoryJson.has("distance_unit") && !categoryJson.getString("distance_unit").equals("null"))
                                category.setDistanceUnit(categoryJson.getDouble("distance_unit"));
                            if (categoryJson.has("time_unit") && !categoryJson.getString("time_unit").equals("null"))
                                category.setTimeUnit(categoryJson.getDouble("time_unit"));
                            if (categoryJson.has("base_price_provider") && !categoryJson.getString("base_price_provider").equals("null")) {
                                category.setBasePriceProvider(categoryJson.getDouble("base_price_provider"));
                            }
                            if (categoryJson.has("base_price_user") && !categoryJson.getString("base_price_user").equals("null")) {
                                category.setBasePriceUser(categoryJson.getDouble("base_price_user"));
                            }
                            if (categoryJson.has("commission_rate") && !categoryJson.getString("commission_rate").equals("null")) {
                                category.setCommissionRate(categoryJson.getDouble("commission_rate"));
                            }
                            rideType.getCategories().add(category);
                        }
                        if (!rideType.getIcon().equals("") && !rideType.getIconMaps().equals("")) {
                            try {
                                iconUrl = typeJson.getString("icon").substring(typeJson.getString("icon").lastIndexOf("/") + 1);
                                iconMapUrl = typeJson.getString("icon_maps").substring(typeJson.getString("icon_maps").lastIndexOf("/") + 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Any failure while downloading, decoding or writing is caught at the end
                        // of this block, so the type is still added to the list; if the first icon
                        // fails, the map icon and both progress steps for that type are skipped.
                        try {
                            /* Load icon */
                            if (context != null && context.getFilesDir() != null) {
                                // The file name alone is the cache key: an existing file is never
                                // downloaded again, and two URLs ending in the same name share one
                                // file.
                                if (!(new File(context.getFilesDir().getAbsolutePath() + "/" + iconUrl).exists())) {
                                    url = new URL(rideType.getIcon());
                                    connection = (HttpURLConnection) url.openConnection();
                                    connection.setDoInput(true);
                                    connection.connect();
                                    try {
                                        // decodeStream reads the whole response before disconnect
                                        // runs in the finally block; it returns null for data it
                                        // cannot decode, and the scaling step then throws into the
                                        // catch below.
                                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                                    } finally {
                                        connection.disconnect();
                                    }
                                    // Icons are stored as squares of MainActivity.iconSize
                                    // pixels, re-encoded as PNG at full quality.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, MainActivity.iconSize, MainActivity.iconSize, true);
                                    // MODE_PRIVATE replaces any earlier file of the same name; the
                                    // name contains no slash, which openFileOutput requires.
                                    outputStream = context.openFileOutput(iconUrl, Context.MODE_PRIVATE);
                                    // The PNG is built fully in memory and written in one call, so
                                    // the file is opened only for the single write.
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                                    try {
                                        outputStream.write(byteArray);
                                    } finally {
                                        outputStream.close();
                                    }
                                }
                                // Called whether or not the icon was downloaded, so each type that
                                // reaches here gives two steps; five such types plus the final
                                // step at the end make 11, the bar's maximum.
                                publishProgress("");
                                /* Load map icon */
                                if (!(new File(context.getFilesDir().getAbsolutePath() + "/" + iconMapUrl).exists())) {
                                    url = new URL(rideType.getIconMaps());
                                    connection = (HttpURLConnection) url.openConnection();
                                    connection.setDoInput(true);
                                    connection.connect();
                                    try {
                                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                                    } finally {
                                        connection.disconnect();
                                    }
                                    bitmap = Bitmap.createScaledBitmap(bitmap, MainActivity.iconSize, MainActivity.iconSize, true);
                                    outputStream = context.openFileOutput(iconMapUrl, Context.MODE_PRIVATE);
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                                    try {
                                        outputStream.write(byteArray);
                                    } finally {
                                        outputStream.close();
                                    }
                                }
                                publishProgress("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainActivity.vehicleTypes.add(rideType);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (context != null && context.getFilesDir() != null) {
                    // The sound is cached like the icons, by the existence of a fixed file name,
                    // and fetched from the host URL resource followed by
                    // "apps/audio/audioPush.wav".
                    if (!(new File(context.getFilesDir().getAbsolutePath() + "/audioPush.wav").exists())) {
                        url = new URL(context.getString(R.string.host_url) + "apps/audio/audioPush.wav");
                        URLConnection conexion = url.openConnection();
                        conexion.connect();
                        inputStream = new BufferedInputStream(conexion.getInputStream());
                        outputStream = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/audioPush.wav");
                        try {
                            byte data[] = new byte[1024];
                            int count;
                            // read returns -1 at end of stream; count can be less than 1024, so
                            // only that many bytes are written each time.
                            while ((count = inputStream.read(data)) != -1) {
                                outputStream.write(data, 0, count);
                            }
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                            inputStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                // A failed sound download is only logged and does not stop the menu parsing below.
                Log.i("Arquivo", "Error Audio File: " + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            ArrayList<TripStats> cards = new ArrayList<>();
            // parseMenuPages receives an empty list and its return value is what gets stored. With
            // fewer than three parameters the index error is caught below and menuPages is left
            // unchanged.
            cards = typeStore.parseMenuPages(cards, types[1]);
            typeStore.parseSettings(types[2]);
            // Assigned only after both parse calls succeed, so a settings failure leaves the
            // previous menuPages in place.
            MainActivity.menuPages = cards;

            // Final progress step; it is reached only when menu and settings parsing succeed.
            publishProgress("");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread after the background work. The wake lock may already have been
     * released by its timeout, hence the isHeld check. NEW_TASK with CLEAR_TASK makes MainActivity
     * the root of a fresh task and finishes the activities already in it.
     */
    protected void onLoaded(Void aVoid) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        Intent nextActivity = new Intent(context, MainActivity.class);
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(nextActivity);
    }

    /**
     * The values are ignored; every call adds exactly one step. With a maximum of 11 and progress
     * 3, 3 / 11 × 100 = 27.27, which "%.0f" rounds to "27%". ProgressBar clamps progress at its
     * maximum, so more than 11 steps keep showing "100%".
     */
    protected void updateProgress(String... values) {
        if (progressBar != null) {
            progressBar.setProgress(progressBar.getProgress() + 1);
            double progressValue = (progressBar.getProgress() / (double) progressBar.getMax()) * 100.0;
            String progressText = String.format("%.0f", progressValue) + "%";
            if (statusText != null) {
                statusText.setText(progressText);
            }
        }
    }

    @Override
    protected Void doInBackground(String[] objects) {
        // Runs on the worker thread, so loadRideTypes may do network and file work but must touch
        // views only through publishProgress.
        return loadRideTypes(objects);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onLoaded(aVoid);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts; the partial wake lock keeps the CPU
        // running while the screen is off.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK");
        }
        if (wakeLock != null) {
            // The timeout releases the lock on its own after 600,000 ms if onLoaded has not done
            // so by then.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
        // Eleven steps match two per ride type for five types plus the final step; other type
        // counts end below or stay capped at 100%.
        progressBar.setMax(11);
    }

    @Override
    protected void onProgressUpdate(String[] values) {
        // Each publishProgress call from the worker thread arrives here on the UI thread.
        updateProgress(values);
    }
}
