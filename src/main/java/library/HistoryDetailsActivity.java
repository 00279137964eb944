/*
 * Shows one past trip from the Booking passed in the intent under "history_details": pickup and
 * destination text, a map image, duration, distance and total cost. onCreate binds every view and
 * fills them once. Nothing is fetched here, so the Volley callbacks only dismiss the loading
 * dialog. Back navigation slides the screen out to the right, and onTrimMemory releases the views
 * when the UI is hidden.
 */
package library;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.br.vipmobi.R;

import java.text.DecimalFormat;

import library.model.Booking;
import library.utils.AppUtils;

public class HistoryDetailsActivity extends BaseActivity implements ComponentCallbacks2, AdapterView.OnItemClickListener {

    private TextView destAddrView, pickupAddrView, distanceView, durationView, totalCostView;

    private ImageView mapView;

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Slides the screen out to the right after the normal back handling.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnActionMenu) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_details);

        setToolbarTitle(getString(R.string.text_trip_details));
        setNavIcon(R.drawable.back);
        // notificationButton is used without a null check here, unlike in HistoryActivity.
        notificationButton.setVisibility(View.INVISIBLE);

        // Without the extra, history stays null and every view keeps its layout text.
        Booking history = null;
        if (getIntent() != null) {
            history = (Booking) getIntent().getSerializableExtra("history_details");
        }

        // The map image is cached on disk and in memory, and no_items is shown when it cannot be
        // loaded.
        ImageOptions options = new ImageOptions();
        options.fileCache = true;
        options.memCache = true;
        options.fallback = R.drawable.no_items;
        AQuery imgLoader = new AQuery(this);
        pickupAddrView = (TextView) findViewById(R.id.tvHistoryPickupAddr);
        destAddrView = (TextView) findViewById(R.id.tvHistoryDestAddr);
        distanceView = (TextView) findViewById(R.id.tvHistoryDistance);
        durationView = (TextView) findViewById(R.id.tvHistoryDuration);
        totalCostView = (TextView) findViewById(R.id.tvHistoryTotalCost);
        mapView = (ImageView) findViewById(R.id.ivHistoryMapBig);

        if (history != null) {
            pickupAddrView.setText(history.getComment());
            pickupAddrView.setSingleLine();

            destAddrView.setText(history.getExtra());

            destAddrView.setSingleLine();
            // getPhone supplies the image address, and the pBar view shows progress while the
            // image loads.
            imgLoader.id(mapView).progress(R.id.pBar).image(history.getPhone(), options);
            // getOrigin must be a numeric string, since parseDouble throws otherwise; a value of
            // 12.5 shows as 12.50 followed by the minutes label.
            double durationMinutes = Double.parseDouble(history.getOrigin());
            DecimalFormat df = new DecimalFormat("0.00");
            durationView.setText(String.format("%s %s", df.format(durationMinutes), getResources().getString(R.string.text_mins)));

            // "kms" shows the km label; any other unit, e.g. miles, is shown as the server names it.
            if (history.getReference().equalsIgnoreCase("kms")) {
                distanceView.setText(String.format("%s %s", history.getAirline(), getString(R.string.text_distance_km)));
            } else {
                distanceView.setText(String.format("%s %s", history.getAirline(), history.getReference()));
            }
            // Joins getGate and getSeat with no separator, so a gate of X and a seat of 20 show as
            // X20.
            totalCostView.setText(String.format("%s%s", history.getGate(), history.getSeat()));

        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void onResponse(String response, int taskCode) {
        AppUtils.dismissLoading();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Runtime.getRuntime().gc();
                System.gc();

                break;

            default:
                // When the UI is hidden, each view's drawing cache is dropped and its reference
                // cleared. No shown method reads these fields after onCreate, so later callbacks
                // are not affected.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    if (pickupAddrView != null) {
                        pickupAddrView.destroyDrawingCache();
                        pickupAddrView = null;
                    }
                    if (destAddrView != null) {
                        destAddrView.destroyDrawingCache();

                        destAddrView = null;
                    }
                    if (distanceView != null) {
                        distanceView.destroyDrawingCache();

                        distanceView = null;
                    }
                    if (durationView != null) {
                        durationView.destroyDrawingCache();

                        durationView = null;
                    }
                    if (totalCostView != null) {
                        totalCostView.destroyDrawingCache();
                        totalCostView = null;
                    }
                    if (mapView != null) {
                        mapView.destroyDrawingCache();
                        mapView = null;
                    }

                } else {
                    // At background and other levels, only a garbage collection is requested.
                    Runtime.getRuntime().gc();
                    System.gc();
                }

                break;
        }

    }
}
