package library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;

import java.util.ArrayList;
import java.util.HashMap;

import library.adapter.DrawerAdapter;
import library.adapter.PaymentCardAdapter;
import library.fragments.BookingsFragment;
import library.fragments.FeedbackFragment;
import library.fragments.RideRequestFragment;
import library.fragments.TripFragment;
import library.model.Address2;
import library.model.Place;
import library.model.Report;
import library.model.RouteRecord;
import library.model.TripStats;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.network.ResultListener;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.MenuDescriptionLoader;
import library.utils.SessionManager;
import library.utils.UserApp;

/**
 * The main screen: a header, the fragment of the moment (map, request options, trip, feedback or
 * bookings) and a drawer with the menu pages loaded at start-up plus the fixed screens. The
 * fragments reach the session, the parser and the header through its public fields.
 */
public class MainDrawerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Drawer entries added here after the pages from start-up; the menu pages use -1 to -5.
     */
    private static final int PAGE_ADDRESSES = -6, PAGE_LANGUAGE = -7, PAGE_EMERGENCY = -8, PAGE_LOGOUT = -9;
    /** Request code of the language screen, whose choice is applied when it returns. */
    private static final int LANGUAGE_CHOICE = 7;

    /** One session and one parser, under the names the fragments use. */
    public SessionManager sessionManager, userSession;
    public ResponseParser requestStatusStore, resultParser;
    public ImageView menuButton, notificationButton;
    public View headerView, headerLayout, titleBar, drawerView;
    public AutoCompleteTextView destinationInput;
    public DrawerLayout drawerLayout;
    public boolean menuEnabled, providerFragmentShown;
    public RouteRecord selectedProvider;
    /** The bill figures of the last finished trip, as FeedbackFragment hands them over. */
    public String[] providerDetails;
    private TextView titleView;
    private ArrayList<TripStats> drawerItems;
    private DrawerAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        sessionManager = userSession = new SessionManager(this);
        requestStatusStore = resultParser = new ResponseParser(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerView = findViewById(R.id.lvDrawer);
        titleBar = findViewById(R.id.titleBar);
        menuButton = (ImageView) findViewById(R.id.btnActionMenu);
        notificationButton = (ImageView) findViewById(R.id.btnActionNotification);
        titleView = (TextView) findViewById(R.id.tvHeaderTitle);
        headerView = findViewById(R.id.headerView);
        headerLayout = findViewById(R.id.headerLayout);
        destinationInput = (AutoCompleteTextView) findViewById(R.id.etDestination);
        menuButton.setOnClickListener(this);

        drawerItems = new ArrayList<>();
        if (MainActivity.menuPages != null) drawerItems.addAll(MainActivity.menuPages);
        addDrawerItem(PAGE_ADDRESSES, R.string.text_menu_addresses);
        if (sessionManager.isLanguageEnabled()) addDrawerItem(PAGE_LANGUAGE, R.string.text_menu_language);
        if (sessionManager.isEmergencyContactsEnabled()) addDrawerItem(PAGE_EMERGENCY, R.string.text_menu_emergency);
        addDrawerItem(PAGE_LOGOUT, R.string.text_menu_logout);
        drawerAdapter = new DrawerAdapter(this, drawerItems);
        ((ListView) drawerView).setAdapter(drawerAdapter);
        ((ListView) drawerView).setOnItemClickListener(this);

        if (savedInstanceState == null) setRequestState(userSession.getRequestId());
    }

    private void addDrawerItem(int page, int titleId) {
        TripStats item = new TripStats();
        item.setCount(page);
        item.setPrimary(getString(titleId));
        drawerItems.add(item);
    }

    /**
     * A push notification's status goes to the fragment on screen, as the push service's own
     * broadcast does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("provider_status_extra")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("provider_status")
                    .putExtra("provider_status_extra", intent.getStringExtra("provider_status_extra")));
        }
    }

    /**
     * Shows the fragment in the content area under the tag; with addToBackStack, back returns to
     * the one before, and the back-stack entry is named by the tag.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFrame, fragment, tag);
        if (addToBackStack) transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the screen for the request: the trip while one runs (id above 0), else the map.
     */
    public void setRequestState(int requestId) {
        if (requestId > 0) {
            replaceFragment(new TripFragment(), false, AppConstants.tripFragmentTag);
        } else {
            setMenuIcon(R.drawable.menu);
            replaceFragment(RideRequestFragment.newInstance(), false, AppConstants.mapFragmentTag);
        }
    }

    public void openRequestFragment(int requestId) {
        setRequestState(requestId);
    }

    /**
     * Opens the trip screen for the provider that took the request.
     */
    public void showProviderDetails(RouteRecord provider) {
        selectedProvider = provider;
        replaceFragment(withProvider(new TripFragment(), provider), false, AppConstants.tripFragmentTag);
    }

    public void showTripDetail(RouteRecord provider) {
        showProviderDetails(provider);
    }

    /**
     * Opens the details of a scheduled booking.
     */
    public void showTripDetail(Place booking) {
        startActivity(new Intent(this, BookingDetailsActivity.class).putExtra("bookingObj", booking));
    }

    /**
     * Opens the bill and rating of a finished trip.
     */
    public void showProviderInfo(RouteRecord provider) {
        replaceFragment(withProvider(new FeedbackFragment(), provider), false, AppConstants.feedbackFragmentTag);
    }

    public void showBookingDetail(RouteRecord provider) {
        showProviderInfo(provider);
    }

    private Fragment withProvider(Fragment fragment, RouteRecord provider) {
        Bundle args = new Bundle();
        args.putParcelable("provider", provider);
        fragment.setArguments(args);
        return fragment;
    }

    public void setProviderFragmentShown(boolean shown) {
        providerFragmentShown = shown;
    }

    /**
     * Keeps the bill of the finished trip, as ResponseParser.parseProviderWithBill reads it; where the
     * settings ask for a detailed invoice, shows it in a dialog.
     */
    public void setProviderDetails(String basePrice, String distanceCost, String distance, String timeCost, String time,
                                   String total, String pricePerUnitDistance, String pricePerUnitTime, String unit, String referralBonus, String promoBonus, String minPriceAdditionalCost) {
        providerDetails = new String[]{basePrice, distanceCost, distance, timeCost, time, total, pricePerUnitDistance, pricePerUnitTime, unit, referralBonus, promoBonus, minPriceAdditionalCost};
        if (sessionManager.getShowDetailedInvoice() == 1) {
            String currency = getString(R.string.payment_unit);
            new AlertDialog.Builder(this).setMessage(getString(R.string.text_base_price) + ": " + currency + basePrice
                    + "\n" + getString(R.string.text_distance) + ": " + distance + " " + getString(R.string.text_distance_km)
                    + "\n" + getString(R.string.text_time) + ": " + time + " " + getString(R.string.text_min)
                    + "\n" + getString(R.string.text_total) + ": " + currency + total)
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
    }

    /**
     * Tells that the scheduled request was made, then shows the map.
     */
    public void showFutureRequestDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.text_future_request_done))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openRequestFragment(0);
                    }
                }).show();
    }

    public void refreshMenu() {
        drawerAdapter.notifyDataSetChanged();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    /**
     * Sets the icon of the header's menu button.
     */
    public void setMenuIcon(int drawableId) {
        menuButton.setImageResource(drawableId);
    }

    public void setToolbarIcon(int drawableId) {
        setMenuIcon(drawableId);
    }

    public void setNavigationIcon(int drawableId) {
        setMenuIcon(drawableId);
    }

    public void setNotificationIcon(int drawableId) {
        notificationButton.setImageResource(drawableId);
    }

    /**
     * The menu button opens the drawer, unless a fragment has taken the button.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnActionMenu) drawerLayout.openDrawer(drawerView);
    }

    /**
     * Opens the screen of a drawer entry; server pages are loaded and shown by MenuDescriptionLoader.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawer(drawerView);
        int page = drawerItems.get(position).getCount();
        switch (page) {
            case -1:
                startActivity(new Intent(this, AddAddressActivity.class));
                break;
            case -5:
                replaceFragment(new BookingsFragment(), false, AppConstants.myBookingsFragmentTag);
                break;
            case -2:
                showCards();
                break;
            case -3:
                startActivity(new Intent(this, HistoryActivity.class));
                break;
            case -4:
                showReferral();
                break;
            case PAGE_ADDRESSES:
                startActivity(new Intent(this, AddressActivity.class));
                break;
            case PAGE_LANGUAGE:
                startActivityForResult(new Intent(this, LanguageActivity.class), LANGUAGE_CHOICE);
                break;
            case PAGE_EMERGENCY:
                startActivity(new Intent(this, EmergencyContactActivity.class));
                break;
            case PAGE_LOGOUT:
                AppUtils.requestLogout(this);
                sessionManager.clearSession();
                startActivity(new Intent(this, RegisterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                break;
            default:
                new MenuDescriptionLoader(this, page).requestDescription();
                break;
        }
    }

    /**
     * Loads the user's referral info and shows the code and its figures in a message dialog.
     */
    private void showReferral() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", new ApiUrls(this).referralUrl + "id=" + sessionManager.getUserId() + "&token=" + sessionManager.getToken());
        Volley.newRequestQueue(this).add(new FormRequest(Request.Method.GET, params, 69, new ResultListener() {
            @Override
            public void onUploadResult(String result, int requestCode) {
                if (resultParser.parseSuccessFlag(result)) {
                    Address2 referral = resultParser.parseReferral(result);
                    AppUtils.showMessageDialog(getString(R.string.text_referral_info, referral.getReferralCode(), referral.getTotalReferrals(),
                            referral.getReferredUserBonus(), referral.getBalance()), MainDrawerActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyError(error, MainDrawerActivity.this);
            }
        }));
    }

    /**
     * Loads the user's cards and lists them through PaymentCardAdapter (default card, delete) in a
     * dialog whose button adds a card.
     */
    private void showCards() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", new ApiUrls(this).cardsUrl + "id=" + sessionManager.getUserId() + "&token=" + sessionManager.getToken());
        Volley.newRequestQueue(this).add(new FormRequest(Request.Method.GET, params, 30, new ResultListener() {
            @Override
            public void onUploadResult(String result, int requestCode) {
                if (resultParser.parseSuccessFlag(result)) {
                    ArrayList<Report> cards = resultParser.parseCards(result, new ArrayList<Report>());
                    new AlertDialog.Builder(MainDrawerActivity.this).setTitle(R.string.text_cards)
                            .setAdapter(new PaymentCardAdapter(MainDrawerActivity.this, cards, sessionManager.getDefaultCardId()), null)
                            .setPositiveButton(R.string.text_add_new_card, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(MainDrawerActivity.this, AddPaymentActivity.class));
                                }
                            }).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyError(error, MainDrawerActivity.this);
            }
        }));
    }

    /**
     * A language chosen on the language screen becomes the app's locale, and the screen is made
     * again in it. Results of activities that a fragment started through this activity (such as
     * the destination pick, 301) go to the fragment on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (requestCode == LANGUAGE_CHOICE) {
            if (resultCode == RESULT_OK) {
                UserApp.applyLanguage(getApplicationContext());
                recreate();
            }
        } else if ((requestCode >> 16) == 0 && current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }
}
