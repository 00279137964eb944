package library.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import library.utils.SessionManager;

/**
 * Adapter that handles Autocomplete requests from the Places Geo Data API.
 * Requires a connected Google API client.
 */
public class PlaceAutocompleteAdapter
        extends ArrayAdapter implements Filterable {
    private static final String TAG = "CHOFER";

    /**
     * An object representing a single prediction from the Google Places Autocomplete API
     */
    public class Prediction {

        /**
         * The place id of the prediction and the formatted description shown in the list.
         */
        public CharSequence placeId, description;

        Prediction(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }

    /**
     * Current results returned by this adapter.
     */
    private ArrayList<Prediction> predictions = new ArrayList();

    /**
     * Google API client
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    public PlaceAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Interface to the Google Places API.
     */
    private ArrayList<Prediction> fetchPredictions(final CharSequence constraint) {
        if (googleApiClient != null) {
            ArrayList<Prediction> resultList = null;
            SessionManager sessionManager = new SessionManager(getContext().getApplicationContext());
            LatLng latLng = sessionManager.getLatLng();
            // The corners lie sqrt(2)*30000 m away along bearings 225 and 45. This gives a box
            // reaching about 30 km south/west and north/east of the session location. Without a
            // location the predictions are not biased to any box.
            LatLngBounds latLngBounds = null;
            if (latLng != null) {
                LatLng southWest = com.google.maps.android.SphericalUtil
                        .computeOffset(latLng, Math.sqrt(2.0D) * 30000, 225);
                LatLng northEast = com.google.maps.android.SphericalUtil
                        .computeOffset(latLng, Math.sqrt(2.0D) * 30000, 45);
                latLngBounds = new LatLngBounds(southWest, northEast);
            }

            // The call blocks for up to 60 seconds. It runs from performFiltering, which the
            // Filter calls off the UI thread.
            int futureToPredictionsTimeout = 60;
            com.google.android.gms.location.places.AutocompletePredictionBuffer autocompletePredictions = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint.toString(),
                            latLngBounds, null).await(futureToPredictionsTimeout, TimeUnit.SECONDS);
            Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting place predictions: " + status.toString());
                // The prediction buffer is released on both the error path and the success path.
                autocompletePredictions.release();
                return null;
            }

            Iterator<com.google.android.gms.location.places.AutocompletePrediction> iterator = autocompletePredictions.iterator();
            resultList = new ArrayList(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                com.google.android.gms.location.places.AutocompletePrediction prediction = iterator.next();
                // Each row shows its two texts separated by " -" and a line break.
                CharSequence description = String.format("%s -\n%s",
                        prediction.getPrimaryText(null),
                        prediction.getSecondaryText(null));
                resultList.add(new Prediction(
                        prediction.getPlaceId(),
                        description));
            }
            autocompletePredictions.release();
            return resultList;

        } else {
            Log.e(TAG, "Google API client is not connected.");
        }
        return null;
    }

    public Prediction getPrediction(int position) {
        // A position past the end gives null rather than throwing.
        if (this.predictions.size() > position)
            return this.predictions.get(position);
        return null;
    }

    /**
     * Sets the Google Api Client for this adapter; a client that is not connected is stored as null.
     */
    public void setGoogleApiClient(com.google.android.gms.common.api.GoogleApiClient googleApiClient) {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            this.googleApiClient = null;
        } else {
            this.googleApiClient = googleApiClient;
        }
    }

    @Override
    public int getCount() {
        return predictions != null ? predictions.size() : 0;
    }

    @Override
    public android.widget.Filter getFilter() {
        android.widget.Filter filter = new android.widget.Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();

                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string. The list shown
                    // is replaced only in publishResults, on the UI thread.
                    ArrayList<Prediction> predictions = fetchPredictions(constraint);
                    if (predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results invalidate the list instead of just refreshing it.
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    predictions = (ArrayList<Prediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    predictions = new ArrayList();
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return getPrediction(position);
    }
}
