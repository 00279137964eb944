package library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import backend.Backend;

import com.br.vipmobi.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Callable;

import library.utils.SessionManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: runs the backend stand-in on a free loopback port, sends every http and https URL that
 * the app opens to it (path and query kept), and runs the main looper until the app is answered.
 */
public class Harness {

    /** Starts a backend and points the app's network at it. */
    public static Backend startBackend() throws Exception {
        Backend backend = new Backend();
        backend.start();
        // Read again for every connection, so a backend started later on another port receives the
        // traffic without installing the factory again.
        System.setProperty("backend.port", String.valueOf(backend.getPort()));
        // URL.setURLStreamHandlerFactory may be called only once per JVM, and a second call throws
        // an Error. The system property outlives each test in the same JVM and guards the call.
        if (System.getProperty("backend.routed") == null) {
            System.setProperty("backend.routed", "yes");
            // Made before the factory is set, so that URLs opened against it keep the default handler.
            final URL base = new URL("http://127.0.0.1/");
            // A null result leaves every other protocol on its default handler. "http" as a prefix
            // also takes https, which is sent to the backend as plain http.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // getFile() keeps the path and query and drops the host and port. Because the
                    // spec has the same protocol as base, base's default handler opens it and the
                    // factory is not entered again.
                    return new URL(base, "http://127.0.0.1:" + System.getProperty("backend.port") + url.getFile()).openConnection();
                }
            });
        }
        return backend;
    }

    /**
     * Signs a new user in as the app keeps a sign-in: adds the user at the backend and stores its id and
     * session token in the session; gives the backend's user.
     */
    public static JSONObject signIn(Backend backend) throws Exception {
        JSONObject user = backend.addUser(new JSONObject().put("email", "ana@example.com").put("password", "secret1")
                .put("first_name", "Ana").put("last_name", "Souza").put("phone", "+5511987654321"));
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setUserId(user.getString("id"));
        session.setSessionToken(user.getString("token"));
        return user;
    }

    /** Runs start-up against a new backend, as the launcher does, then signs a user in; gives the backend. */
    public static Backend startSignedIn() throws Exception {
        Backend backend = startBackend();
        startUp();
        signIn(backend);
        return backend;
    }

    /** Runs start-up on the backend, as the launcher does, until it hands over to the entry screen. */
    public static void startUp() throws Exception {
        sign();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).clearNextStartedActivities();
        // Clearing first means only a start made after setup counts as the hand-over. The wait is
        // bounded at 30 seconds.
        if (!runUntil(() -> shadowOf(splash).getNextStartedActivity() != null, 30)) {
            throw new AssertionError("start-up did not hand over");
        }
    }

    /** Grants the location permissions and feeds the device a GPS fix; gives its point. */
    public static LatLng locate(double latitude, double longitude) {
        // Granted before the fix is fed, so the app's permission checks pass when the location
        // arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current time rather than 0.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return new LatLng(latitude, longitude);
    }

    /** Picks the vehicle type at the position in the main screen's list, which opens its request options. */
    public static void chooseType(MainDrawerActivity drawer, int position) throws Exception {
        ListView types = (ListView) drawer.findViewById(R.id.lvServices);
        // The position also serves as the row id.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, position);
        // The condition never holds, so this only runs the main looper for one second and always
        // returns false.
        runUntil(() -> false, 1);
    }

    /** Gives the app the signing certificate that an installed app has (Robolectric installs it unsigned). */
    public static void sign() throws Exception {
        // Set on the package manager's mutable package info, so later package-info lookups for the
        // app see this signature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0102")};
    }

    /** Runs the main looper until the condition holds, for at most the given seconds; says whether it held. */
    public static boolean runUntil(Callable<Boolean> condition, int seconds) throws Exception {
        // The 1000L keeps the product in long. With zero seconds the loop never runs and the
        // result is false. The 20 ms sleep leaves time to the backend's threads.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs every task that is due on the main looper, including answers posted from
            // network threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }
}
