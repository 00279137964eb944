package library.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.br.vipmobi.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import library.EstimatedRateActivity;
import library.MainActivity;
import library.MainDrawerActivity;
import library.adapter.ServiceMenuAdapter;
import library.component.CustomMapView;
import library.model.Itinerary;
import library.utils.AppConstants;
import library.utils.LocationUtils;
import library.utils.SessionManager;

/**
 * The home screen of MainDrawerActivity: the map with the pickup position and the vehicle types
 * loaded at start-up. A type opens RequestOptionsFragment, for a scheduled request once a time is
 * picked through the schedule action (where the settings allow it); the rate card opens
 * EstimatedRateActivity for the selected type. The static flags carry the request's state
 * between RequestOptionsFragment, TripFragment and AppUtils.
 */
public class RideRequestFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * These are static, so they keep their values across new instances of this fragment until
     * something sets them again.
     */
    public static boolean tripEnded, tripStarted, driverAssigned, requestInProgress;
    /** While true, AppUtils.dismissLoading leaves the loading dialog up. */
    public static boolean holdLoadingDialog;
    public static int lastRequestStatus;

    private CustomMapView mapView;
    private GoogleMap map;
    private LatLng pickup;
    private ArrayList<Itinerary> types;
    private ServiceMenuAdapter typeAdapter;
    private Itinerary selectedType;
    /**
     * Set once a time is picked and never cleared here, so every later type choice from this
     * screen opens a scheduled request.
     */
    private boolean scheduling;

    public static RideRequestFragment newInstance() {
        return new RideRequestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ride_request, container, false);
        mapView = (CustomMapView) rootView.findViewById(R.id.mapView);
        // The map view needs the fragment's lifecycle calls passed on to it, starting with this
        // one before the map is requested.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                mapView.attachMap(map);
                // The map can be ready before or after onStart finds the pickup, so both paths
                // call showPickup and it waits for both.
                showPickup();
            }
        });
        // The list is MainActivity's own, not a copy, so the selected flags set here stay on those
        // shared objects. It is empty when no types are loaded yet.
        types = MainActivity.vehicleTypes != null ? MainActivity.vehicleTypes : new ArrayList<Itinerary>();
        typeAdapter = new ServiceMenuAdapter(getActivity(), types);
        ListView typeList = (ListView) rootView.findViewById(R.id.lvServices);
        typeList.setAdapter(typeAdapter);
        typeList.setOnItemClickListener(this);
        rootView.findViewById(R.id.tvRateCard).setOnClickListener(this);
        View schedule = rootView.findViewById(R.id.tvSchedule);
        // The schedule action shows only when the setting is exactly 1.
        schedule.setVisibility(new SessionManager(getActivity()).getAllowScheduleRequest() == 1 ? View.VISIBLE : View.GONE);
        schedule.setOnClickListener(this);
        // Screens opened from here take the header's menu button and its title; the header is as at start again.
        MainDrawerActivity drawer = (MainDrawerActivity) getActivity();
        drawer.headerView.setVisibility(View.VISIBLE);
        drawer.setTitle("");
        drawer.setMenuIcon(R.drawable.menu);
        drawer.menuButton.setOnClickListener(drawer);
        return rootView;
    }

    /**
     * Takes the pickup from the device's last position and stores it in the session. Without the
     * location permission, LocationUtils asks for it and the pickup waits for the next start.
     */
    @Override
    public void onStart() {
        super.onStart();
        Location location = LocationUtils.getLastKnownLocation(getActivity(), getActivity());
        // Null when there is no last position or no permission yet; the pickup then stays as it
        // was, null on the first start.
        if (location != null) {
            pickup = new LatLng(location.getLatitude(), location.getLongitude());
            new SessionManager(getActivity()).setPickupLocation(pickup);
            showPickup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    private void showPickup() {
        // Runs only once both the map and the pickup exist.
        if (map == null || pickup == null) return;
        // Clearing first keeps a single pickup marker when the position is found again.
        map.clear();
        map.addMarker(new MarkerOptions().position(pickup));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickup, 15));
    }

    @Override
    public void onPause() {
        // The map view is paused before super, mirroring onResume, where it resumes after super.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Selects the type and opens the request options for it, with its categories, from the pickup.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All other types are cleared so only one shows as selected.
        for (Itinerary type : types) type.selected = false;
        selectedType = types.get(position);
        selectedType.selected = true;
        typeAdapter.notifyDataSetChanged();
        // The categories are handed over statically, before the options fragment is created.
        RequestOptionsFragment.setCategories(selectedType.getCategories());
        Bundle args = new Bundle();
        args.putParcelable("vType", selectedType);
        // Can be null when no position has been found yet.
        args.putParcelable("closerProviderLatLng", pickup);
        // Passed as 1 or 0, not as a boolean.
        args.putInt("isScheduling", scheduling ? 1 : 0);
        RequestOptionsFragment options = RequestOptionsFragment.newInstance();
        options.setArguments(args);
        ((MainDrawerActivity) getActivity()).replaceFragment(options, true, AppConstants.requestOptionsFragmentTag);
    }

    /**
     * The rate card of the selected type, else of the first one.
     */
    @Override
    public void onClick(View v) {
        // With no types loaded, a tap on the rate card does nothing.
        if (v.getId() == R.id.tvRateCard && !types.isEmpty()) {
            Intent intent = new Intent(getActivity(), EstimatedRateActivity.class);
            intent.putExtra("vType", selectedType != null ? selectedType : types.get(0));
            intent.putExtra("closerProviderLatLng", pickup);
            startActivity(intent);
        } else if (v.getId() == R.id.tvSchedule) {
            pickScheduleTime();
        }
    }

    /**
     * Asks for the day and then the time of a scheduled ride and keeps them in the session, in the
     * device's time zone, as the scheduled request sends them.
     */
    private void pickScheduleTime() {
        // Starts at the current moment, so both pickers open at today's date and the current time.
        final Calendar time = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Month is zero-based in both the picker and Calendar, so it passes through
                // unchanged. The hour and minute stay at "now" until the time is picked.
                time.set(year, month, day);
                // The time picker opens only after a day is chosen, in 24-hour mode, so hour
                // arrives as 0 to 23.
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        time.set(Calendar.HOUR_OF_DAY, hour);
                        time.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed because the stored text includes them; milliseconds
                        // are left but never formatted.
                        time.set(Calendar.SECOND, 0);
                        // Locale.US keeps the digits Western whatever the device language; hour 9
                        // and minute 5 give "09:05:00" at the end.
                        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time.getTime());
                        SessionManager session = new SessionManager(getActivity());
                        session.setStartTime(startTime);
                        // The text carries no zone, so the device's zone id is stored beside it.
                        session.setTimeZone(TimeZone.getDefault().getID());
                        scheduling = true;
                        ((TextView) getView().findViewById(R.id.tvSchedule)).setText(getString(R.string.text_scheduled_at, startTime));
                    }
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
            }
        }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
    }
}
