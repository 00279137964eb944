// Stand-in for Google Play services' GeoDataApi: answers from the place file places.json beside this file
// (read from stubs/ under the working directory, the project root in Maven runs).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {
    static final File PLACE_FILE = new File("stubs/com/google/android/gms/location/places/places.json");

    /** The places whose name or address holds the query, case ignored (bounds and filter are not applied). */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        String needle = query.toLowerCase(Locale.ROOT);
        // The place file is read again on every call; the real API asks Google's servers instead.
        for (Place place : places()) {
            if ((place.getName() + " " + place.getAddress()).toLowerCase(Locale.ROOT).contains(needle)) {
                predictions.add(new AutocompletePrediction(place));
            }
        }
        return new PendingResult<AutocompletePredictionBuffer>(
                new AutocompletePredictionBuffer(status(), predictions));
    }

    /** The places with the given ids, in file order. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<Place>();
        for (Place place : places()) {
            if (Arrays.asList(placeIds).contains(place.getId())) found.add(place);
        }
        return new PendingResult<PlaceBuffer>(new PlaceBuffer(status(), found));
    }

    /** Success (0), or an internal error (8) when the place file cannot be read. */
    private static Status status() {
        return new Status(PLACE_FILE.canRead() ? 0 : 8);
    }

    /** The place file's places; none when it cannot be read. */
    private static List<Place> places() {
        List<Place> places = new ArrayList<Place>();
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(PLACE_FILE.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                places.add(new Place(o.getString("id"), o.getString("name"), o.getString("address"),
                        new LatLng(o.getDouble("lat"), o.getDouble("lng"))));
            }
        } catch (Exception e) {
            places.clear();
        }
        return places;
    }
}
