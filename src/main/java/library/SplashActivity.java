/*
 * Splash screen that downloads three sets of start-up data in a fixed chain (types, page list,
 * then settings) and shows the progress. Each GET request is sent only from the success callback
 * of the one before it, and the request codes 16, 45 and 72 tell onUploadResult which step
 * finished. Each step moves the progress bar up by one and shows the percentage. The first two
 * bodies wait in fields until the third arrives, and then all three go to RideTypeLoader. A
 * missing network or a server error opens a non-cancelable dialog whose retry rebuilds the queue
 * and restarts the chain from the first request.
 */
package library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import io.fabric.sdk.android.Fabric;
import library.network.FormRequest;
import library.network.ResultListener;
import library.utils.AppUtils;
import library.utils.ApiUrls;
import library.utils.ConnectionUtils;
import library.utils.RideTypeLoader;
import library.utils.SessionManager;

/**
 * Splash screen that loads the start-up data from the server and shows the loading progress
 */
public class SplashActivity extends Activity implements ComponentCallbacks2, Response.ErrorListener, ResultListener {

    /**
     * Holds the single "url" entry for the request being built. Each fetch method replaces it with
     * a new map, so onTrimMemory can null it without breaking later requests.
     */
    private HashMap<String, String> params;
    private RequestQueue requestQueue;
    private SessionManager session;
    /**
     * The first two response bodies are held here until the settings response arrives. A retry
     * does not reset them, but rerunning the chain overwrites them before they are read.
     */
    private String typesResponse = "", pagesResponse = "";
    ProgressBar progressBar;
    /**
     * May be set to null by onTrimMemory, which is why every text update checks it first.
     */
    TextView tv;

    /**
     * @param title   for error message
     * @param message for error message
     */
    private void showErrorDialog(String title, String message) {
        // The dialog is shown for both connectivity and server errors, with the title and message
        // passed in.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // Retry stops the old queue and rebuilds the session, queue and views, then clears the
        // session and restarts the chain from the first request, so partial results from an
        // earlier attempt are replaced.
        dialogBuilder.setPositiveButton(getString(R.string.internet_conn_try_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                session = new SessionManager(getApplicationContext());
                // The old queue is stopped before it is replaced, so requests still waiting in it
                // are not dispatched next to the new chain.
                requestQueue.stop();
                requestQueue = Volley.newRequestQueue(getApplicationContext());
                progressBar = findViewById(R.id.progressBar);
                tv = findViewById(R.id.tvtext);
                Drawable progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.progress_color, null);
                progressBar.setProgressDrawable(progressDrawable);
                progressBar.setProgress(0);
                session.clearSession(true);
                fetchInitialData();
            }
        });
        dialogBuilder.setNegativeButton((getString(R.string.exit)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        // The back key cannot dismiss the dialog, so the user must pick retry or exit and the
        // screen never sits idle with the chain stalled.
        alertDialog.setCancelable(false);
        // This avoids showing a dialog on an activity that is already closing, for example after
        // Exit or when an error arrives late.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    private void fetchInitialData() {
        // The chain does not start without a network. The error dialog's retry is the only way
        // back in.
        if (!AppUtils.isNetworkAvailable(SplashActivity.this)) {
            showErrorDialog(getString(R.string.internet_conn_error_title), getString(R.string.internet_conn_error));
            return;
        }

        ConnectionUtils.getNetworkInfo(getApplicationContext());
        // A slow link only triggers a warning toast. The request is still sent.
        if (ConnectionUtils.isConnected(getApplicationContext())) {
            NetworkInfo info = ConnectionUtils.getNetworkInfo(getApplicationContext());
            if (!ConnectionUtils.isConnectionFast(info.getType(), info.getSubtype())) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_conn_slow), Toast.LENGTH_LONG).show();
            }
        }

        params = new HashMap<>();
        params.put("url", new ApiUrls(this).typesUrl);
        // Code 16 sends this response to the first case of onUploadResult. The activity serves as
        // both the result listener and the error listener.
        FormRequest request = new FormRequest(Request.Method.GET, params, 16, SplashActivity.this, SplashActivity.this);
        requestQueue.add(request);
    }

    private void fetchSecondData() {
        if (!AppUtils.isNetworkAvailable(SplashActivity.this)) {
            // As for the first request, a lost connection here shows the dialog whose retry
            // restarts the chain.
            showErrorDialog(getString(R.string.internet_conn_error_title), getResources().getString(R.string.dialog_no_inter_message));
            return;
        }
        params = new HashMap<>();
        params.put("url", new ApiUrls(this).pageListUrl);
        // Code 45 marks the page-list step and is only sent after the types response has been
        // stored.
        FormRequest request = new FormRequest(Request.Method.GET, params, 45, SplashActivity.this, SplashActivity.this);
        requestQueue.add(request);
    }

    private void fetchThirdData() {
        if (!AppUtils.isNetworkAvailable(SplashActivity.this)) {
            showErrorDialog(getString(R.string.internet_conn_error_title), getResources().getString(R.string.dialog_no_inter_message));
            return;
        }
        params = new HashMap<>();
        params.put("url", new ApiUrls(this).settingsUrl);
        // Code 72 marks the final settings step.
        FormRequest request = new FormRequest(Request.Method.GET, params, 72, SplashActivity.this, SplashActivity.this);
        requestQueue.add(request);
    }


    /**
     * Hashes each signing certificate of the installed package and writes it to the debug log as
     * Base64. Failures only print a stack trace and do not affect start-up.
     */
    public void logKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                // Standard Java providers resolve the name "SHA" to SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Facebook_KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
    }

    /**
     * If error connecting to server, the error message is shown in a dialog box
     *
     * @param error the error that occurred trying to connect to server
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // error connecting to server
        showErrorDialog(getString(R.string.connection_error), getString(R.string.error_volley_server_connection));
    }

    /**
     * The server response is passed to this method, we then handle the server response based on the appropriate request
     *
     * @param result      server response
     * @param requestType the request the response belongs to
     */
    @Override
    public void onUploadResult(String result, int requestType) {
        // Each case stores its body and starts the next request, so the three requests never run
        // at the same time. An unknown code is ignored.
        switch (requestType) {

            case 16:

                progressBar.setProgress(progressBar.getProgress() + 1);
                // The cast to double comes before the division to avoid integer division. For
                // example, progress 1 with a max of 4 gives 25.0, which formats as "25" and is
                // shown as "25%".
                double perc = (double) progressBar.getProgress() / progressBar.getMax() * 100;
                String percText = String.format("%.0f", perc);
                String progressText = String.format("%s%%", percText);
                if (tv != null) {
                    tv.setText(progressText);
                }

                // The types body must be stored before fetchSecondData, because it is only read
                // again when the third response arrives.
                typesResponse = result;
                fetchSecondData();
                break;

            case 45:

                progressBar.setProgress(progressBar.getProgress() + 1);
                perc = (double) progressBar.getProgress() / progressBar.getMax() * 100;
                percText = String.format("%.0f", perc);
                progressText = String.format("%s%%", percText);
                if (tv != null) {
                    tv.setText(progressText);
                }

                pagesResponse = result;
                fetchThirdData();
                break;

            case 72:


                progressBar.setProgress(progressBar.getProgress() + 1);
                perc = (double) progressBar.getProgress() / progressBar.getMax() * 100;
                percText = String.format("%.0f", perc);
                progressText = String.format("%s%%", percText);
                if (tv != null) {
                    tv.setText(progressText);
                }

                // The arguments go in the order types, pages, settings. The loader gets the same
                // views so it can keep moving the progress.
                new RideTypeLoader(SplashActivity.this, progressBar, tv).execute(typesResponse, pagesResponse, result);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be found before the chain starts, because onUploadResult writes to
        // progressBar without a null check.
        setContentView(R.layout.splash);
        session = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);
        progressBar = findViewById(R.id.progressBar);
        tv = findViewById(R.id.tvtext);
        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics());

        Drawable progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.progress_color, null);
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.setProgress(0);

        // The session is cleared before any data is fetched, so each launch starts from an empty
        // session, just as a retry does.
        session.clearSession(true);

        logKeyHash();

        fetchInitialData();
    }

    /**
     * Only delegates to the superclass. Requests already queued keep running while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN only drops references. Every other level, whether named or not,
        // falls into the explicit garbage-collection request.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:

                if (tv != null) {
                    // Responses that arrive after this point still move the progress bar but skip
                    // the percentage text until a retry finds the view again.
                    tv = null;
                }
                if (params != null) {
                    params.clear();
                    params = null;
                }

                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:

                Runtime.getRuntime().gc();
                System.gc();

                break;

        }
    }
}
