/*
 * Wraps a fused-location GoogleApiClient and forwards fixes to one LocationCallback. The
 * constructor builds a high-accuracy request and the client, then starts connecting. onConnected
 * checks permission, passes on the last known fix and subscribes for updates; each fix then goes
 * to onLocationChanged, which notifies the callback. startLocationTracking reconnects or
 * resubscribes, and stopLocationTracking unsubscribes and disconnects. A callback must be set with
 * setLocationCallback before the first fix arrives, because that first notification is made
 * without a null check.
 */
package library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GoogleLocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private Context context;
    private Activity activity;

    private boolean isConnecting = false;
    private LatLng lastLatLng;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    private LocationCallback listener;

    /**
     * Updates are requested about every 5 s, but fixes obtained for other apps may be delivered as
     * often as every 1 s.
     */
    private final int UPDATE_INTERVAL_MS = 5000;
    private final int FASTEST_INTERVAL_MS = 1000;

    /**
     * Set on the first fix and never cleared, so onFirstLocation fires once per tracker, even
     * across stop and start.
     */
    private boolean hasReceivedFirstLocation = false;

    public GoogleLocationTracker(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        createLocationRequest();
        buildGoogleApiClient();
        if (!isConnecting) {
            apiClient.connect();
        }
    }

    /**
     * Without either location permission, asks for both with request code 79 and returns. No
     * updates start until this runs again after the grant, through startLocationTracking or a
     * reconnect.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 79);
            return;
        }
        // A cached fix is pushed through onLocationChanged first, so the callback gets a position
        // before the first scheduled update.
        Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (loc != null) {
            onLocationChanged(loc);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * A disconnected client is connected, and onConnected then subscribes; an already connected
     * client is subscribed straight away.
     */
    public void startLocationTracking() {
        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.connect();
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * Removes the location updates and disconnects the client; the screen that started the tracker
     * calls this when its view is destroyed.
     */
    public void stopLocationTracking() {
        // Updates can be removed only from a connected client; disconnect runs either way.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!hasReceivedFirstLocation) {
            listener.onFirstLocation(location);
            hasReceivedFirstLocation = true;
        }
        if (listener != null)
            listener.onLocationUpdated(location);

        // Kept as the most recent position; a null location gives null and skips onLatLngUpdated.
        lastLatLng = toLatLng(location);
        if (listener != null && lastLatLng != null) {
            listener.onLatLngUpdated(lastLatLng);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested before the callback hears of the connection, so a cached fix can
        // reach it first.
        requestLocationUpdates();
        if (listener != null)
            listener.onConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Nothing is done on failure; the client stays unconnected until startLocationTracking
        // calls connect again.
        if (isConnecting) {
        }
    }

    public void setLocationCallback(LocationCallback callback) {
        this.listener = callback;
    }

    //LatLng Creation
    public LatLng toLatLng(Location location) {
        if (location != null)
            return new LatLng(location.getLatitude(), location.getLongitude());
        else
            return null;
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected synchronized void buildGoogleApiClient() {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * For each fix the tracker calls onLocationUpdated and then onLatLngUpdated, preceded on the
     * first fix by onFirstLocation; onConnected follows each successful connection.
     */
    public interface LocationCallback {
        void onLocationUpdated(Location location);

        void onLatLngUpdated(LatLng latLng);

        // Called only once, for the first location this tracker receives.
        void onFirstLocation(Location location);

        void onConnected(Bundle connectionHint);
    }
}
