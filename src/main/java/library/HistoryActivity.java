/*
 * Shows the signed-in user's trip history as a list grouped by day, and lets the user pick a date
 * range to narrow it. onCreate builds the views and an empty adapter, requests the full history at
 * once, and then prepares two date pickers that share one listener. That listener stores the
 * picked Date in fromDate or toDate and writes the display text on the matching button. The search
 * button checks the range and calls loadHistoryByDate, which reads that button text back into the
 * request URL. Both loaders send a GET with task code 21, and onResponse rebuilds displayItems and
 * selectedHeaders, which the adapter and onItemClick both read.
 */
package library;

import android.app.DatePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;
import com.hb.views.PinnedSectionListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import library.adapter.HistoryAdapter;
import library.model.Booking;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

public class HistoryActivity extends BaseActivity implements ComponentCallbacks2, AdapterView.OnItemClickListener {

    /**
     * Read once in onCreate for today's day, month and year, which become the starting position of
     * both pickers.
     */
    Calendar calendar = Calendar.getInstance();
    int currentDay, currentMonth, currentYear;
    DatePickerDialog fromDatePicker, toDatePicker;
    /**
     * Used only for the range check in onClick; the values sent to the server come from the button
     * text instead.
     */
    Date fromDate, toDate;
    private ImageView emptyView;
    private PinnedSectionListView historyList;
    private SessionManager sessionPrefs;
    private ResponseParser responseParser;
    private String selectedDateText;
    private TextView fromDateBtn, toDateBtn;

    /**
     * Distinct trip days, newest first, rebuilt on each response; each one becomes a header row.
     */
    private ArrayList<Date> dateList = new ArrayList<Date>();

    private HistoryAdapter historyAdapter;
    /**
     * The rows the adapter shows: one header Booking per day, followed by that day's trips. The
     * same list object is kept and refilled, so the adapter and onItemClick agree on positions.
     */
    private ArrayList<Booking> displayItems;

    /**
     * Positions in displayItems that hold header rows; onItemClick ignores taps on them.
     */
    private TreeSet<Integer> selectedHeaders = new TreeSet<Integer>();

    /**
     * Trips as parsed from the latest response, before they are grouped by day.
     */
    private ArrayList<Booking> tripItems;
    private RequestQueue requestQueue;
    /**
     * Holds only the request URL, under the key "url", which is the form FormRequest receives
     * here.
     */
    private HashMap<String, String> requestParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        setNavIcon(R.drawable.back);
        if (notificationButton != null) {
            notificationButton.setVisibility(View.GONE);
        }

        setToolbarTitle(getString(R.string.text_history));

        requestQueue = Volley.newRequestQueue(this);
        historyList = (PinnedSectionListView) findViewById(R.id.lvHistory);
        historyList.setOnItemClickListener(this);
        fromDateBtn = (TextView) findViewById(R.id.fromDateBtn);
        toDateBtn = (TextView) findViewById(R.id.toDateBtn);
        fromDateBtn.setOnClickListener(this);
        toDateBtn.setOnClickListener(this);

        tripItems = new ArrayList<>();
        emptyView = (ImageView) findViewById(R.id.ivEmptyView);

        findViewById(R.id.btnSearch).setOnClickListener(this);

        sessionPrefs = new SessionManager(this);
        responseParser = new ResponseParser(this);

        dateList = new ArrayList<>();
        displayItems = new ArrayList<>();
        // The adapter gets the same list and set objects that onResponse later clears and refills.
        historyAdapter = new HistoryAdapter(this, displayItems, selectedHeaders);
        historyList.setAdapter(historyAdapter);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentMonth = calendar.get(Calendar.MONTH);
        currentYear = calendar.get(Calendar.YEAR);

        fromDate = new Date(0);
        toDate = new Date();
        // Sent before the pickers below exist; the request needs only the button text, not the
        // dialogs.
        loadHistory();

        //Date listener
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the +1. Month and day are not zero-padded, so
                // month index 2 and day 5 give text ending in -3-5; the lenient parse below still
                // reads it, and the output format pads it to 03 and 05.
                selectedDateText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat inputFormat, outputFormat;
                // Brazilian locales display the date day first, and others keep year first; both
                // branches parse the same picker text.
                if (Locale.getDefault().getCountry().equalsIgnoreCase("BR")) {
                    inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                    outputFormat = new SimpleDateFormat("dd-MM-yyyy");
                } else {
                    inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                    outputFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                try {
                    String outputText;
                    // Both dialogs share this listener, so the calling picker is identified by
                    // comparing DatePicker instances.
                    if (view == fromDatePicker.getDatePicker()) {
                        outputText = outputFormat.format(inputFormat.parse(selectedDateText));
                        // The button can be null after onTrimMemory drops it at
                        // TRIM_MEMORY_UI_HIDDEN, so it is looked up again before use.
                        if (fromDateBtn == null)
                            fromDateBtn = (TextView) findViewById(R.id.fromDateBtn);
                        // The parsed Date is what the search check compares, while the button text
                        // is what loadHistoryByDate sends.
                        fromDate = sdf.parse(selectedDateText);
                        fromDateBtn.setText(outputText);

                    } else {
                        outputText = outputFormat.format(inputFormat.parse(selectedDateText));
                        if (toDateBtn == null)
                            toDateBtn = (TextView) findViewById(R.id.toDateBtn);
                        toDate = sdf.parse(selectedDateText);
                        toDateBtn.setText(outputText);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        };

        long maxDate;
        Calendar rightNow = Calendar.getInstance();
        int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);

        // Sets how far past now the pickers may go: up to hour 12 the limit is now plus 12 hours,
        // and after that it is now plus 1 hour. At 10:00 the limit is 22:00 the same day, at 12:30
        // it is 00:30 the next day, and at 18:00 it is 19:00.
        if (currentHour <= 12) {
            maxDate = (long) 1000 * 60 * 60 * 12;
        } else {
            maxDate = (long) 1000 * 60 * 60;
        }

        //From date picker
        fromDatePicker = new DatePickerDialog(this, listener, currentYear, currentMonth, currentDay);
        // The limit is computed once in onCreate, so it does not move forward while the screen
        // stays open.
        fromDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + maxDate);
        //to date picker
        toDatePicker = new DatePickerDialog(this, listener, currentYear, currentMonth, currentDay);
        toDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + maxDate);
    }

    /**
     * Converts the displayed button text into the API's date order. A date that was not picked does
     * not parse and is sent empty, which leaves that side of the range open.
     */
    private void loadHistoryByDate() {
        // Without a network, no dialog is shown and nothing is sent, so no response is awaited.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }
        // The dialog is dismissed in onResponse or onErrorResponse.
        AppUtils.showLoadingDialog(this, getResources().getString(R.string.progress_getting_history), false, null);
        requestParams = new HashMap<>();
        DateFormat inputFormat, outputFormat;
        // The BR branch reads the button's day-first text and writes it year first, which is the
        // order the else branch already has.
        if (Locale.getDefault().getCountry().equalsIgnoreCase("BR")) {
            inputFormat = new SimpleDateFormat("dd-mm-yyyy");
            outputFormat = new SimpleDateFormat("yyyy-mm-dd");
        } else {
            inputFormat = new SimpleDateFormat("yyyy-mm-dd");
            outputFormat = new SimpleDateFormat("yyyy-mm-dd");
        }
        String fromDateStr = "", toDateStr = "";
        try {
            fromDateStr = outputFormat.format(inputFormat.parse(((TextView) findViewById(R.id.fromDateBtn)).getText().toString()
            ));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            toDateStr = outputFormat.format(inputFormat.parse(((TextView) findViewById(R.id.toDateBtn)).getText().toString()
            ));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        requestParams.put("url", new ApiUrls(this).historyUrl
                + "id=" + sessionPrefs.getUserId() + "&token="
                + sessionPrefs.getToken() + "&from_date=" + fromDateStr + "&"
                + "to_date=" + toDateStr);

        // GET request, answered in onResponse with task code 21
        requestQueue.add(new FormRequest(Request.Method.GET, requestParams, 21, this, this));
    }

    /**
     * Reads fromDateBtn and toDateBtn without looking them up again, so it relies on being called
     * from onCreate, before onTrimMemory can clear them.
     */
    private void loadHistory() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }
        AppUtils.showLoadingDialog(this, getResources().getString(R.string.progress_getting_history), false, null);
        requestParams = new HashMap<>();
        // When both buttons still show the placeholder text, no date parameters are sent.
        // Otherwise the raw button text is sent as it is, in its display order.
        if (fromDateBtn.getText().toString().equals(getString(R.string.text_select_date)) && toDateBtn.getText()
                .toString().equals(getString(R.string.text_select_date))) {
            requestParams.put("url", new ApiUrls(this).historyUrl
                    + "id=" + sessionPrefs.getUserId() + "&"
                    + "token=" + sessionPrefs.getToken());
        } else {
            requestParams.put("url", new ApiUrls(this).historyUrl
                    + "id=" + sessionPrefs.getUserId() + "&"
                    + "token=" + sessionPrefs.getToken() + "&"
                    + "from_date=" + fromDateBtn.getText().toString() + "&"
                    + "to_date=" + toDateBtn.getText().toString());
        }


        // GET request, answered in onResponse with task code 21
        requestQueue.add(new FormRequest(Request.Method.GET, requestParams, 21, this, this));
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void onResponse(String response, int taskCode) {
        AppUtils.dismissLoading();
        if (taskCode == 21) {
            // A reply without the success flag leaves the previous list on screen.
            if (!responseParser.parseSuccessFlag(response)) {
                return;
            }

            // All four structures are cleared together so that header positions in selectedHeaders
            // keep matching displayItems.
            displayItems.clear();
            tripItems.clear();
            dateList.clear();
            selectedHeaders.clear();
            responseParser.parseTripHistory(response, tripItems);
            try {

                // This pattern reads only the date part of each code, so trips on the same day
                // parse to equal Dates and fall into one group.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar dayCal = Calendar.getInstance();
                Calendar cal;
                responseParser.parseTripHistory(response, tripItems);


                // Sorts newest first by the code parsed as "yyyy-MM-dd HH:mm:ss". Two items whose
                // codes fail to parse compare as equal.
                Collections.sort(tripItems, new Comparator<Booking>() {
                    @Override
                    public int compare(Booking f1, Booking f2) {
                        return compareItems(f1, f2);

                    }

                    public int compareItems(Booking f1, Booking f2) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // newest first
                        try {
                            Date d1 = sdf.parse(f1.getCode());
                            Date d2 = sdf.parse(f2.getCode());
                            return d2.compareTo(d1);


                        } catch (ParseException e) {
                            e.printStackTrace();
                            return 0;
                        }

                    }
                });
                // Because tripItems is already sorted newest first, dateList receives each day
                // once, in newest-first order.
                HashSet<Date> foundDates = new HashSet<Date>();
                for (int i = 0; i < tripItems.size(); i++) {
                    // returns true if this was first time this date occurred
                    if (foundDates.add(sdf.parse(tripItems.get(i).getCode()))) {
                        dateList.add(sdf.parse(tripItems.get(i).getCode()));
                    }
                }

                // Trips at day A 10:00, day A 08:00 and day B 09:00 give header A, two trips,
                // header B, one trip, and selectedHeaders {0, 3}. Each header scans every trip, so
                // the work grows with days times trips.
                for (int i = 0; i < dateList.size(); i++) {
                    dayCal.setTime(dateList.get(i));
                    Booking entry = new Booking();
                    // The header Booking carries only the day text in its code field.
                    entry.setCode(sdf.format(dateList.get(i)));
                    displayItems.add(entry);
                    selectedHeaders.add(displayItems.size() - 1);
                    for (int j = 0; j < tripItems.size(); j++) {
                        cal = Calendar.getInstance();
                        cal.setTime(sdf.parse(tripItems.get(j).getCode()));

                        if (dayCal.getTime().compareTo(cal.getTime()) == 0) {
                            displayItems.add(tripItems.get(j));
                        }

                    }

                }
                // An empty result hides the list and shows the empty image instead.
                if (tripItems.size() > 0) {
                    if (historyList != null)
                        historyList.setVisibility(View.VISIBLE);
                    if (emptyView != null)
                        emptyView.setVisibility(View.GONE);
                } else {
                    if (historyList != null)
                        historyList.setVisibility(View.GONE);
                    if (emptyView != null)
                        emptyView.setVisibility(View.VISIBLE);
                }

                Log.i("historyListOrg size  ", displayItems.size() + "");
                // A new adapter over the same lists is attached after each rebuild.
                historyAdapter = new HistoryAdapter(this, displayItems, selectedHeaders);
                historyList.setAdapter(historyAdapter);


            } catch (ParseException e) {
                // A code that fails to parse lands here, which skips the visibility and adapter
                // steps after the lists have already been cleared.
                e.printStackTrace();
            }
        }

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnSearch:
                // The from date starts at 1970 and the to date at the creation time, so searching
                // with one date or none picked passes this check.
                if (toDate.before(fromDate)) {
                    AppUtils.showToast(getResources().getString(R.string.validate_history_date), this);

                } else {
                    loadHistoryByDate();
                }
                break;
            case R.id.btnActionMenu:
                onBackPressed();
                break;
            case R.id.fromDateBtn:
                fromDatePicker.show();
                break;
            case R.id.toDateBtn:
                toDatePicker.show();
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows only label a day, so only trip rows open details. The Booking goes as a
        // Serializable extra that HistoryDetailsActivity reads under the same key.
        if (selectedHeaders.contains(position)) {
            // do nothing just display the header
        } else {

            Booking selectedItem = displayItems.get(position);

            Intent intent = new Intent(this, HistoryDetailsActivity.class);
            intent.putExtra("history_details", selectedItem);
            startActivity(intent);

        }
    }

    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                // At the running levels, only a garbage collection is requested; views and data
                // stay.
                Runtime.getRuntime().gc();
                System.gc();

                break;

            default:
                // When the UI is hidden, view and request references are dropped. The date
                // listener and loadHistoryByDate find the buttons again.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    if (emptyView != null) {
                        emptyView = null;
                    }

                    if (fromDateBtn != null) {
                        fromDateBtn = null;
                    }
                    if (toDateBtn != null) {
                        toDateBtn = null;
                    }
                    if (requestParams != null) {
                        requestParams.clear();
                        requestParams = null;
                    }

                } else {
                    // At background and other levels, only a collection is requested.
                    Runtime.getRuntime().gc();
                    System.gc();
                }

                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue means no further history responses are dispatched to this destroyed
        // activity.
        requestQueue.stop();
    }
}
