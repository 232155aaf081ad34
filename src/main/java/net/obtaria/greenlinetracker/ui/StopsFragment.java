/*
 * Shows the stops of one route in one of two travel directions, and passes a tapped stop, tagged
 * with the selected direction, to the host through MainInterface.trackVehicles. The route id and
 * line id come in as fragment arguments set by newInstance, and the retained instance keeps both
 * stop lists across re-creation of its view. Stops are fetched through the Retrofit MBTAService,
 * and StopsByRouteCallback splits the response by direction id, applies coordinate corrections and
 * refreshes the adapter for the current direction. The radio buttons switch direction and fetch
 * again when the needed list is empty. A shared preference listener shows or hides the ad banner
 * when premium mode changes.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.StopsAdapter;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.CorrectedStop;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This Fragment manages a list of stops that show the stops for a route, per available direction.
 */
public class StopsFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    // Fragment arguments
    private static String ROUTE_ID = "routeId";
    /**
     * These argument keys are written by newInstance and read back in onCreate, so both must use
     * the same strings.
     */
    private static String LINE_ID = "lineId";

    // Activity context
    private Context mContext;

    // Interface into the main activity that manages the fragments
    private MainInterface mMainInterface = null;

    // AdView instance
    private AdView mAdView = null;

    // Retrofit interface
    private MBTAService mService;

    // Direction adapter
    private StopsAdapter mStopsAdapter;

    // ListView of stops
    private ListView mStopsList;

    // Text Views
    private TextView mPromptText;

    // MBTA Route Id
    private String mRouteId;

    // User-readable line ID that a stop is on
    private String mLineId;

    // MBTA Direction ID
    private int mDirection = Constants.DIRECTION_1;

    // MBTA stops for direction 0
    private ArrayList<Stop> mDirection0Stops;

    // MBTA stops for direction 1
    private ArrayList<Stop> mDirection1Stops;

    private int mStopsByRouteCallbackCounter = 0;

    /**
     * The ids go into the argument bundle rather than into fields, so they survive when the
     * framework re-creates the fragment. onCreate copies them into mRouteId and mLineId.
     */
    public static StopsFragment newInstance(String routeId, String lineId) {
        StopsFragment f = new StopsFragment();
        Bundle args = new Bundle();

        args.putString(ROUTE_ID, routeId);
        args.putString(LINE_ID, lineId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // Only a host implementing MainInterface is kept. Otherwise the fragment removes itself
        // and mMainInterface stays null, which turns every helper that forwards to the host into a
        // no-op.
        if (activity instanceof MainInterface) {
            mMainInterface = (MainInterface) getActivity();

            // Get an activity ref
            mContext = activity;
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize fields
        mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter().create(MBTAService.class);
        // onAttach runs before onCreate, so mContext already holds the activity when the adapter
        // is built.
        mStopsAdapter = new StopsAdapter(mContext);
        mDirection = Constants.DIRECTION_1;
        mRouteId = getArguments().getString(ROUTE_ID);
        mLineId = getArguments().getString(LINE_ID);
        // An empty list means that direction has not been loaded yet. onActivityCreated and
        // onClick check size() == 0 to decide whether to fetch.
        mDirection0Stops = new ArrayList<>();
        mDirection1Stops = new ArrayList<>();

        // Enable fragment to persist through screen rotation
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.stops_fragment, container, false);

        // Any direction value other than NORTHBOUND gets the southbound label.
        String direction = getDirectionName(mDirection);

        // Init text views
        mPromptText = (TextView) rootView.findViewById(R.id.prompt_text);
        // The prompt is built from the select_stop string resource, filled with the line id and
        // the lowercased direction name, and rendered as HTML.
        mPromptText.setText(Html.fromHtml(mContext.getString(R.string.select_stop, mLineId,
                direction.toLowerCase())));

        // Init radio buttons
        RadioButton dir0Button = (RadioButton) rootView.findViewById(R.id.direction_0_button);
        dir0Button.setOnClickListener(this);
        RadioButton dir1Button = (RadioButton) rootView.findViewById(R.id.direction_1_button);
        dir1Button.setOnClickListener(this);

        // Check appropriate radio button
        if (mDirection == Constants.DIRECTION_0) {
            // The radio button is checked before the group listener is attached below, so
            // restoring the retained direction does not trigger onCheckedChanged.
            dir0Button.setChecked(true);
        } else {
            dir1Button.setChecked(true);
        }

        RadioGroup directionGroup = (RadioGroup) rootView.findViewById(R.id.direction);
        directionGroup.setOnCheckedChangeListener(this);

        // Init stops list
        mStopsList = (ListView) rootView.findViewById(R.id.stops_list);
        // The adapter belongs to the retained instance, so stops loaded before a rotation reappear
        // in the new ListView without a new request.
        mStopsList.setAdapter(mStopsAdapter);
        mStopsList.setOnItemClickListener(this);

        Preferences pref = Preferences.newInstance();
        // This registration is paired with the unregister call in onDestroy.
        pref.getPreferences().registerOnSharedPreferenceChangeListener(this);

        // Init ad banner
        // The banner of an earlier view of this retained fragment is released first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) rootView.findViewById(R.id.ad_view);
        // The banner starts out shown or hidden according to the stored premium flag.
        activatePremiumMode(pref.isPremiumMode());

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start service calls but only if no results received yet
        if (mDirection0Stops.size() == 0 || mDirection1Stops.size() == 0) {
            showLoading(true);
            // The result arrives asynchronously in StopsByRouteCallback, which also hides the
            // loading indicator.
            mService.getStopsByRoute(mRouteId, new StopsByRouteCallback());
        }
    }

    /**
     * Gets the full text for a direction
     */
    private String getDirectionName(int direction) {
        // Only two labels exist, so the direction argument is treated as a simple northbound or
        // southbound choice.
        return direction == Constants.NORTHBOUND ?
                mContext.getString(R.string.northbound) : mContext.getString(R.string.southbound);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The host's loading indicator and error banner are cleared so they do not outlive this
        // fragment.
        if (mMainInterface != null) {
            mMainInterface.showLoading(false);
            mMainInterface.hideError(false);
        }

        if (mAdView != null) {
            mAdView.destroy();
        }
        Preferences.newInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Once the host reference is dropped, a network response that arrives after detach skips
        // every host call instead of reaching a gone activity.
        mMainInterface = null;

        super.onDetach();
    }

    /**
     * Passes a Stop object into the main activity
     */
    private void trackVehicles(Stop stop, int direction) {
        if (mMainInterface != null) {
            // The selected direction is written onto the Stop itself, so the host receives a
            // single object carrying both the stop and its direction.
            stop.setStop_Direction(direction);
            mMainInterface.trackVehicles(stop);
        }
    }

    private void showLoading(boolean show) {
        if (mMainInterface != null) {
            mMainInterface.showLoading(show);
        }
    }

    /**
     * Shows an error banner
     */
    private void showError(CharSequence text, boolean animate) {
        if (mMainInterface != null) {
            mMainInterface.showError(text, animate);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons send the same route-wide request. The callback then fills whichever list
        // the response makes larger, and onCheckedChanged separately switches the displayed list.
        switch (v.getId()) {
            // Get stops when direction buttons are pressed if none were loaded yet
            case R.id.direction_1_button:
                if (mDirection1Stops.size() == 0) {
                    showLoading(true);
                    mService.getStopsByRoute(mRouteId, new StopsByRouteCallback());
                }
                break;
            case R.id.direction_0_button:
                if (mDirection0Stops.size() == 0) {
                    showLoading(true);
                    mService.getStopsByRoute(mRouteId, new StopsByRouteCallback());
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast below relies on this check that the adapter holds Stop items.
        if (parent.getAdapter() instanceof StopsAdapter) {
            // Get stop object and pass it into the main activity
            Stop stop = (Stop) parent.getAdapter().getItem(position);
            // The stop is tagged with whichever direction is selected at the moment of the tap.
            trackVehicles(stop, mDirection);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String directionName = "";
        // The checked id is read from the group, and each branch updates mDirection, the adapter
        // contents and the direction name used in the prompt.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.direction_1_button:
                mDirection = Constants.DIRECTION_1;
                directionName = getDirectionName(mDirection);
                mStopsAdapter.setStops(mDirection1Stops,
                        mDirection, directionName.toLowerCase());
                break;
            case R.id.direction_0_button:
                mDirection = Constants.DIRECTION_0;
                directionName = getDirectionName(mDirection);
                mStopsAdapter.setStops(mDirection0Stops, mDirection,
                        directionName.toLowerCase());
                break;
        }

        // Bring list back to the top
        if (mStopsList != null) {
            // The list scrolls back to the first stop, so a new direction is never shown at the
            // previous scroll position.
            mStopsList.setSelection(0);
        }

        // Update text view
        mPromptText.setText(Html.fromHtml(mContext.getString(R.string.select_stop, mLineId,
                directionName.toLowerCase())));
    }

    /**
     * Updates the stops in the adapter for the current direction
     */
    private void updateStopsAdapter() {
        // The list for the current direction is pushed to the adapter. The callback calls this
        // after each response, so the visible list refreshes even if the other direction was the
        // one updated.
        mStopsAdapter.setStops(mDirection == Constants.DIRECTION_0 ?
                        mDirection0Stops : mDirection1Stops, mDirection,
                getDirectionName(mDirection).toLowerCase());
    }

    /**
     * If premium mode activated, then hide ads
     */
    private void activatePremiumMode(boolean isPremium) {
        // In premium mode the banner is hidden, and otherwise it is shown.
        if (isPremium) {
            GreenLineTrackerUtils.Ads.showAds(mAdView, false);
        } else {
            GreenLineTrackerUtils.Ads.showAds(mAdView, true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preferences pref = Preferences.newInstance();
        // Only a change to the premium mode key is acted on, and every other preference key is
        // ignored.
        if (key.equals(pref.PREMIUM_MODE)) {
            activatePremiumMode(pref.isPremiumMode());

            if (mStopsAdapter != null) {
                mStopsAdapter.requestPremium();
            }
        }
    }

    /**
     * Handles the route's stop response. Success merges the new stops into the stored
     * per-direction lists, and failure shows the host's error banner.
     */
    private class StopsByRouteCallback implements Callback<StopsByRoute> {
        public StopsByRouteCallback() {
        }

        @Override
        public void success(StopsByRoute stopsByRoute, Response response) {
            // Sort the stops from the response by direction id
            for (int i = 0; i < stopsByRoute.getDirection().size(); i++) {
                // A direction id of DIRECTION_0 goes to the first list. The else branch accepts
                // only DIRECTION_1, so any other direction id in the response is skipped.
                if (stopsByRoute.getDirection().get(i).getDirection_Id() == Constants.DIRECTION_0) {
                    // Only save the new stops if the list is larger than the current one
                    if (mDirection0Stops.size() <
                            stopsByRoute.getDirection().get(i).getStop().size()) {
                        // A list is replaced only when the response holds more stops. For example,
                        // with 0 stored and 12 received the list is replaced, while a later
                        // response of 12 or fewer keeps the stored one.
                        mDirection0Stops = (ArrayList<Stop>) stopsByRoute.getDirection()
                                .get(i).getStop();

                        // Apply lat/lng corrections for known stops
                        HashMap<String, CorrectedStop> correctedStops = GreenLineTrackerUtils
                                .MBTA.getCorrectedWestboundStops();
                        for (Stop stop : mDirection0Stops) {
                            // Corrections are looked up by stop id, using westbound corrections
                            // for direction 0 and eastbound ones for direction 1. Stops without an
                            // entry keep their reported coordinates.
                            CorrectedStop correctedStop = correctedStops.get(stop.getStop_Id());
                            if (correctedStop != null) {
                                stop.setCorrectedStop_Lat(correctedStop.getLatitude());
                                stop.setCorrectedStop_Lon(correctedStop.getLongitude());
                            }
                        }
                    }
                } else {
                    // Only modify stops list if new is larger than current
                    if (stopsByRoute.getDirection().get(i).getDirection_Id() ==
                            Constants.DIRECTION_1 && mDirection1Stops.size() <
                            stopsByRoute.getDirection().get(i).getStop().size()) {
                        // The same rule applies here: a direction 1 list is replaced only by a
                        // longer one, then corrected.
                        mDirection1Stops = (ArrayList<Stop>) stopsByRoute.getDirection()
                                .get(i).getStop();

                        // Apply lat/lng corrections for known stops
                        HashMap<String, CorrectedStop> correctedStops = GreenLineTrackerUtils
                                .MBTA.getCorrectedEastboundStops();
                        for (Stop stop : mDirection1Stops) {
                            CorrectedStop correctedStop = correctedStops.get(stop.getStop_Id());
                            if (correctedStop != null) {
                                stop.setCorrectedStop_Lat(correctedStop.getLatitude());
                                stop.setCorrectedStop_Lon(correctedStop.getLongitude());
                            }
                        }
                    }
                }
            }

            // Update view
            updateStopsAdapter();

            // Hide loading indicator
            showLoading(false);
        }

        @Override
        public void failure(RetrofitError error) {
            // The stored stop lists are left unchanged on failure. Only the loading indicator is
            // hidden and the host's error banner is shown with animation.
            showLoading(false);
            showError("", true);
        }
    }
}
