/*
 * Shows one booked trip passed in as a serialized Place extra: pickup and destination addresses,
 * vehicle type, a cached map image, and the booking date split into a date line and a time line.
 * The cancel button first checks the network, then asks for confirmation. A yes posts the cancel
 * form with url, token, user id and request id on the activity's Volley queue as type 42.
 * onUploadResult handles that reply: on success it opens MainDrawerActivity and finishes,
 * otherwise it shows an error toast.
 */
package library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.br.vipmobi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import library.model.Place;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

/**
 * The activity is its own click listener and the result and error listener passed to FormRequest.
 */
public class BookingDetailsActivity extends BaseActivity implements ComponentCallbacks2 {
    private TextView pickupAddressView;
    private TextView destAddressView;
    private TextView bookingDateView;
    private TextView vehicleView;
    private TextView pickupTimeView;
    private ImageView mapImageView;

    private Place booking;
    private Date bookingDate = new Date();
    private ResponseParser responseParser;
    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    private HashMap<String, String> cancelParams;
    /**
     * Kept as a field because the dialog's own button handlers dismiss it through this reference;
     * it is assigned before show, so it is set by the time a button is pressed.
     */
    private AlertDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);

        setActionBarTitle(getString(R.string.title_activity_booking_details));
        setActionBarIcon(R.drawable.back);
        actionBarButton.setVisibility(View.INVISIBLE);
        // The map image is cached on disk and in memory, with the no_items drawable as the
        // fallback image.
        ImageOptions options = new ImageOptions();
        options.fileCache = true;
        options.memCache = true;
        options.fallback = R.drawable.no_items;
        AQuery aQuery = new AQuery(this);

        if (getIntent() != null) {
            // The lines below dereference booking without a check, so this screen must be started
            // with the "bookingObj" extra set.
            booking = (Place) getIntent().getSerializableExtra("bookingObj");
        }
        responseParser = new ResponseParser(this);
        sessionManager = new SessionManager(this);

        pickupAddressView = (TextView) findViewById(R.id.tvPickupAddr);
        destAddressView = (TextView) findViewById(R.id.tvDestAddr);
        bookingDateView = (TextView) findViewById(R.id.tvBookingDate);
        pickupTimeView = (TextView) findViewById(R.id.pickUpTime);
        vehicleView = (TextView) findViewById(R.id.tvVehicle);
        mapImageView = (ImageView) findViewById(R.id.ivBookingMapBig);
        findViewById(R.id.tvCancelRequest).setOnClickListener(this);

        pickupAddressView.setText(booking.getAddress());
        // A destination equal to "dest_address", compared ignoring case, leaves the view as the
        // layout sets it.
        if (!booking.getDestinationAddress().equalsIgnoreCase("dest_address")) {
            destAddressView.setText(booking.getDestinationAddress());
        }
        // progress shows the pBar view while AQuery loads the map image into mapImageView.
        aQuery.id(mapImageView).progress(R.id.pBar).image(booking.getMapImageUrl(), options);
        // If parsing fails, bookingDate stays at the time the activity
        // was created.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            bookingDate = sdf.parse(booking.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat displayFormatDate = new SimpleDateFormat("EEE, d MMM HH:mm");
        // The split is at the last space, the one before the time, so the date line keeps the
        // locale's day and month names whatever their length.
        bookingDateView.setText(displayFormatDate.format(bookingDate).substring(0, displayFormatDate.format(bookingDate).lastIndexOf(' ')));
        // The substring from the last space still starts with that space, so trim leaves only the
        // HH:mm time.
        pickupTimeView.setText(displayFormatDate.format(bookingDate).substring(displayFormatDate.format(bookingDate).lastIndexOf(' ')).trim());
        vehicleView.setText(booking.getVehicleType());
        // The queue is used only by the cancel request and is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
    }

    /**
     * Every level other than TRIM_MEMORY_UI_HIDDEN reaches the default branch and requests garbage
     * collection; UI_HIDDEN drops the view references and the cancel parameters.
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                if (pickupAddressView != null) {
                    pickupAddressView = null;
                }
                if (destAddressView != null) {
                    destAddressView = null;
                }
                if (bookingDateView != null) {
                    bookingDateView = null;
                }
                if (pickupTimeView != null) {
                    pickupTimeView = null;
                }
                if (vehicleView != null) {
                    vehicleView = null;
                }
                if (mapImageView != null) {
                    mapImageView = null;
                }
                if (cancelParams != null) {
                    cancelParams.clear();
                    cancelParams = null;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action bar menu button acts as back.
            case R.id.btnActionMenu:
                onBackPressed();
                break;
            case R.id.tvCancelRequest:
                confirmCancel();
                break;
        }
    }

    private void confirmCancel() {
        // The connectivity check runs before the dialog, so with no network only a toast is shown
        // and no dialog or request is created.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }
        showCancelDialog();
    }

    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through yes or no.
        builder.setCancelable(false);
        builder.setTitle(null)
                .setMessage(getString(R.string.text_cancel_this_request))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation is dismissed before the loading dialog opens, and the
                        // parameters are rebuilt on each yes from the current session token and
                        // user id.
                        confirmDialog.dismiss();
                        AppUtils.showLoadingDialog(BookingDetailsActivity.this, getResources().getString(R.string.progress_canceling_trip), false, null);
                        cancelParams = new HashMap<>();
                        cancelParams.put("url", new ApiUrls(getApplicationContext()).cancelRequestUrl);
                        cancelParams.put("token", sessionManager.getToken());
                        cancelParams.put("id", sessionManager.getUserId());
                        cancelParams.put("request_id", String.valueOf(booking.getRequestId()));
                        // Type 42 is the key onUploadResult switches on; this activity receives
                        // both the result and any Volley error.
                        requestQueue.add(new FormRequest(Request.Method.POST, cancelParams, 42, BookingDetailsActivity.this, BookingDetailsActivity.this));
                    }
                })

                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        // Closes the cancel loading dialog after the error is shown.
        AppUtils.dismissLoading();
    }

    @Override
    public void onUploadResult(String result, int requestType) {
        switch (requestType) {
            case 42:
                // The loading dialog is dismissed on both branches before the toast.
                if (responseParser.isSuccess(result)) {
                    AppUtils.dismissLoading();
                    AppUtils.showToast(getString(R.string.text_request_cancel), this);
                    // After a successful cancel, the main drawer screen opens and this screen is
                    // finished, so back does not return to the cancelled booking.
                    startActivity(new Intent(this, MainDrawerActivity.class));
                    finish();
                } else {
                    AppUtils.dismissLoading();
                    AppUtils.showToast(("Error"), this);
                }
                break;
        }
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads together with the activity.
        requestQueue.stop();
    }
}
