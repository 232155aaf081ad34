/*
 * Shows, for one stop and one travel direction, a live list of incoming subway trips and a
 * scheduled timetable, with a radio group switching between them in a view switcher. When the
 * first view is built and no routes are known yet, it asks the service for the stop's routes and
 * keeps the subway ones. It then requests each route's stops, and once every stops request has
 * answered it schedules a single-thread timer. That timer polls predictions for all routes in one
 * request and hands the trips for this direction to the trips adapter. A second, view-scoped timer
 * redraws the trip rows each second, and polls are skipped while the fragment is paused or covered
 * on the back stack. The last request failure is kept so a tap on the status indicator can explain
 * it, and alarm dialogs pass a chosen stop and this stop to the host activity.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.ArrayStopsAdapter;
import net.obtaria.greenlinetracker.adapters.ScheduleAdapter;
import net.obtaria.greenlinetracker.adapters.TripsAdapter;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.CorrectedStop;
import net.obtaria.greenlinetracker.models.PredictionsByRoute;
import net.obtaria.greenlinetracker.models.PredictionsByRoutes;
import net.obtaria.greenlinetracker.models.PredictionsByStop;
import net.obtaria.greenlinetracker.models.RoutesByStop;
import net.obtaria.greenlinetracker.models.ScheduleByStop;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.models.TripInfo;
import net.obtaria.greenlinetracker.models.VehiclesByRoutes;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehiclesFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, FragmentManager.OnBackStackChangedListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,  AdapterView.OnItemClickListener {
    /**
     * Which switcher child is shown: LIVE_TRACKING is child 0 and SCHEDULE is child 1. The
     * retained instance keeps this value so onCreateView can restore the choice.
     */
    private enum SwichViewState {LIVE_TRACKING, SCHEDULE }
    /**
     * Argument key shared by newInstance, which stores the stop, and onCreate, which reads it
     * back.
     */
    private static String STOP = "stop";

    /**
     * Set in onAttach only when the activity implements MainInterface; used for strings,
     * resources, layouts and dialog builders.
     */
    private Context mContext;
    /**
     * Host callbacks, cleared in onDetach. Most call sites check for null, so network callbacks
     * that arrive late skip the host work.
     */
    private MainInterface mMainInterface = null;
    private AdView mAdView = null;
    private ImageButton mAlarmButton = null;
    private ViewSwitcher mViewSwitcher;
    private RadioGroup mViewSwitcherRadioGroup;
    /**
     * Stop last chosen in the alarm dialog's spinner, set through onItemSelected. The dialog's set
     * button reads it and does nothing while it is null.
     */
    private Stop mSelectedStop = null;

    private MBTAService mService;
    private TextView mDataStatus;
    private TripsAdapter mTripsAdapter;
    private ScheduleAdapter mScheduleAdapter;

    /**
     * Polling timer, created once in onCreate and shut down only in onDestroy, so it outlives view
     * recreation. Its single worker thread runs getVehiclesByRoutes.
     */
    private ScheduledExecutorService mScheduler;
    /** Redraws the rows of the current view; shut down when that view is destroyed. */
    private ScheduledExecutorService mRedrawScheduler;
    /**
     * Stop read from the arguments; its id keys the routes and schedule requests, and its
     * direction becomes mDirection.
     */
    private Stop mStop;
    /**
     * Direction id that every response is filtered on: only direction entries whose id equals this
     * value contribute trips or stops.
     */
    private int mDirection = 0;
    /**
     * Stops listed in the alarm spinner. StopsByRouteCallback replaces it with any longer list for
     * mDirection, and if it is still empty after all stops requests, no stops arrived.
     */
    private ArrayList<Stop> mStops;
    /**
     * Subway route ids serving the stop, in response order, with duplicates skipped.
     */
    private ArrayList<String> mRoutes;
    /**
     * Number of schedule requests in flight. updateSchedule sends a new one only at zero, and
     * ScheduleByStopCallback shows the results when the count drops back to zero.
     */
    private int mScheduleRequests = 0;
    private TextView mInfoTextView;
    private TextView mScheduleInfoTextView;
    /**
     * Route ids joined with commas for the bulk predictions request; for example, routes A and B
     * give "A,B". It stays empty until the routes request succeeds, and onActivityCreated uses
     * that to decide whether to fetch routes.
     */
    private String mRoutesParam = "";

    /**
     * Stop id lists read from string-array resources in onCreate and handed to the trips adapter.
     */
    private List<String> mAshmontStops = null;
    private List<String> mBraintreeStops = null;

    private boolean mKeepScreenOn;
    private boolean mIsPremium;
    /**
     * Stops-by-route requests still unanswered. It is set to the route count before they are sent
     * and decremented by each success or failure; tracking starts when it reaches zero.
     */
    private int mStopsByRouteCallbackCounter = 0;
    /**
     * getVehiclesByRoutes sends a poll only while this is zero; the per-route callback and the
     * vehicles failure callback decrement it.
     */
    private int mVehiclesByRouteCallbackCounter =0;
    /**
     * True while paused or covered on the back stack. Timer ticks still fire but
     * getVehiclesByRoutes skips them, so the timer needs no restart when the fragment returns.
     */
    private boolean mPauseTracking = false;
    /**
     * Set once mScheduler has accepted the polling task. startTracking therefore schedules at most
     * once, and onResume and onBackStackChanged poll immediately only when this is set.
     */
    private boolean mSchedulerSet = false;
    /**
     * Route id mapped to its stops in mDirection; filled by StopsByRouteCallback and shared with
     * the trips adapter.
     */
    private HashMap<String, List<Stop>> mRouteStopsMap;
    /**
     * Trips accumulated by the per-route, per-stop and vehicles callbacks; the bulk predictions
     * callback builds its own list instead.
     */
    private ArrayList<Trip> mTrips;
    /**
     * Timetable trips for the stop, cleared on each schedule refresh and sorted by scheduled
     * arrival before display.
     */
    private ArrayList<Trip> mScheduledTrips;
    private SwichViewState mSwichViewState;
    /**
     * Last request failure, or null. Success callbacks clear it, and hasError and showError read
     * it when the status indicator is tapped.
     */
    private RetrofitError mError = null;


    /**
     * Stores the stop in the arguments bundle, so it is restored with the fragment and read in
     * onCreate.
     */
    public static VehiclesFragment newInstance(Stop stop) {
        VehiclesFragment vehiclesFragment = new VehiclesFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(STOP, stop);
        vehiclesFragment.setArguments(bundle);

        return vehiclesFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Only a MainInterface host is used; with any other activity the fragment removes itself
        // and mContext stays unset.
        if(activity instanceof MainInterface) {
            mMainInterface = (MainInterface) getActivity();
            mContext = activity;
        }
        else {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onAttach(activity);
    }

    /**
     * Builds state that lives as long as the fragment rather than its view: lists, adapters, the
     * API service, the preference listener and the polling timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mStop = getArguments().getParcelable(STOP);
        mDirection = mStop.getStop_Direction();
        mSwichViewState = SwichViewState.LIVE_TRACKING;

        if(mStop == null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }

        showLoading(true);

        mStops = new ArrayList<Stop>();
        mRoutes = new ArrayList<String>();
        mRouteStopsMap = new HashMap<String, List<Stop>>();
        mTrips = new ArrayList<Trip>();
        mScheduledTrips = new ArrayList<Trip>();

        // The host's server time offset is read once here; without a host it is 0.
        mTripsAdapter = new TripsAdapter(getActivity(), mStop, getServerTimeDifference());
        mTripsAdapter.setRouteStopsMap(mRouteStopsMap);

        // Both lists come from string-array resources and are shared with the trips adapter, which
        // receives them next.
        mAshmontStops = Arrays.asList(mContext.getResources().getStringArray(R.array.red_ashmont_stops));
        mBraintreeStops = Arrays.asList(mContext.getResources().getStringArray(R.array.red_braintree_stops));
        mTripsAdapter.setAshmontStops(mAshmontStops);
        mTripsAdapter.setBraintreeStops(mBraintreeStops);

        if (mAshmontStops.contains(mStop.getStop_Id())) {
        } else if (mBraintreeStops.contains(mStop.getStop_Id())) {

        }

        mScheduleAdapter = new ScheduleAdapter(mContext);

        // initialize service to perform calls to API
        mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter().create(MBTAService.class);

        Preferences pref = Preferences.newInstance();
        // Registered here and unregistered in onDestroy; only the keep-screen-on, distance unit
        // and premium keys are acted on.
        pref.getPreferences().registerOnSharedPreferenceChangeListener(this);
        mKeepScreenOn = pref.getKeepScreenOn();
        mIsPremium = pref.isPremiumMode();

        // Create a ScheduledThreadPoolExecutor with a pool to hold one worker thread...
        mScheduler = Executors.newSingleThreadScheduledExecutor();

        // Back stack changes pause and resume polling; the listener is removed in onDestroy.
        getFragmentManager().addOnBackStackChangedListener(this);
        // Retaining the instance keeps the timer, lists, counters and adapters when the activity
        // is recreated. onCreate and onDestroy therefore run once, while onCreateView and
        // onDestroyView may run several times.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The shortcut item is shown while this fragment is active; selecting it asks the host for
        // a shortcut to mStop.
        MenuItem shortcut = menu.findItem(R.id.action_shortcut);
        if(shortcut != null) {shortcut.setVisible(true);}
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only while a context is set; other items go to the base class.
        if(item.getItemId() == R.id.action_shortcut && mContext != null) {
            mMainInterface.createStopShortcut(mStop);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Rebuilt for each view of the retained fragment: it wires both lists to the adapters
        // created in onCreate and starts a fresh redraw timer.
        View rootView = inflater.inflate(R.layout.vehicles_fragment, container, false);
        mDataStatus = (TextView)rootView.findViewById(R.id.data_status);
        mDataStatus.setOnClickListener(this);
        // Only Constants.WESTBOUND picks the southbound label; any other direction id shows the
        // northbound one.
        String direction = mDirection == Constants.WESTBOUND ?
                mContext.getString(R.string.southbound) : mContext.getString(R.string.northbound);

        ((TextView)rootView.findViewById(R.id.stop_name)).setText(
                Html.fromHtml(mContext.getString(R.string.green_line_incoming_trains, direction.toLowerCase(), mStop.getName())));
        mAlarmButton = (ImageButton)rootView.findViewById(R.id.alarm_button);
        mAlarmButton.setOnClickListener(this);



        mViewSwitcher = (ViewSwitcher)rootView.findViewById(R.id.view_switcher);
        mViewSwitcherRadioGroup = (RadioGroup)rootView.findViewById(R.id.switch_view_button);
        // With first-view animation off, restoring the displayed child below switches instantly.
        mViewSwitcher.setAnimateFirstView(false);
        mViewSwitcher.setDisplayedChild(0);
        TextView scheduleName = (TextView)rootView.findViewById(R.id.schedule_name);
        scheduleName.setText(Html.fromHtml(mContext.getString(R.string.scheduled_trains_for, direction.toLowerCase(), mStop.getName())));

        // The radio button is checked before the change listener is attached below, so restoring
        // the saved view does not run onCheckedChanged or request a schedule.
        if(mSwichViewState == SwichViewState.LIVE_TRACKING) {
            ((RadioButton)rootView.findViewById(R.id.live_tracking)).setChecked(true);
            mViewSwitcher.setDisplayedChild(0);
        } else {
            ((RadioButton)rootView.findViewById(R.id.schedule)).setChecked(true);
            mViewSwitcher.setDisplayedChild(1);
        }

        mViewSwitcherRadioGroup.setOnCheckedChangeListener(this);

        // Live tracking list view
        final ListView vehiclesList = (ListView)rootView.findViewById(R.id.vehicles_list);
        // The footer's text view carries the empty-list message; LinkMovementMethod lets its
        // clickable span receive taps.
        LinearLayout footerView = (LinearLayout)inflater.inflate(R.layout.trip_list_footer,null,false);
        mInfoTextView = (TextView)footerView.findViewById(R.id.info_text_view);
        mInfoTextView.setMovementMethod(new LinkMovementMethod());
        mInfoTextView.setLinkTextColor(mContext.getResources().getColor(R.color.green));
        vehiclesList.addFooterView(footerView);
        // Once a footer is added, the list wraps mTripsAdapter in a HeaderViewListAdapter, which
        // onItemClick unwraps.
        vehiclesList.setAdapter(mTripsAdapter);
        vehiclesList.setOnItemClickListener(this);

        // Scheduled list view
        final ListView scheduleList = (ListView)rootView.findViewById(R.id.schedule_list);
        LinearLayout scheduleFooterView = (LinearLayout)inflater.inflate(R.layout.trip_list_footer,null,false);
        mScheduleInfoTextView = (TextView)scheduleFooterView.findViewById(R.id.info_text_view);
        scheduleList.addFooterView(scheduleFooterView);
        scheduleList.setAdapter(mScheduleAdapter);


        // After a 1000 ms delay and then every 1000 ms, the timer thread posts
        // notifyDataSetChanged to the list's UI thread. The rows are therefore re-rendered each
        // second even when no new data arrives.
        mRedrawScheduler = Executors.newSingleThreadScheduledExecutor();
        mRedrawScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                vehiclesList.post(new Runnable() {
                    @Override
                    public void run() {
                        mTripsAdapter.notifyDataSetChanged();
                    }
                });
            }

        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // The banner of an earlier view of this retained fragment is released first.
        if(mAdView != null) {mAdView.destroy();}
        // activatePremiumMode shows or hides the new view's banner according to the stored premium
        // flag.
        mAdView = (AdView)rootView.findViewById(R.id.ad_view);
        activatePremiumMode(mIsPremium);
        // Applies the keep-screen-on preference to the new root view; onSharedPreferenceChanged
        // updates it later.
        rootView.setKeepScreenOn(mKeepScreenOn);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Routes are requested only while mRoutesParam is empty. A retained fragment whose routes
        // already loaded does not restart the chain when its view is recreated, while one whose
        // routes request failed tries again.
        if(mRoutesParam.isEmpty()) {
            mService.getRoutesByStop(mStop.getStop_Id(), new RoutesByStopCallback());
        }
    }

    /**
     * Lifts the pause and polls at once if the timer is set; before that point, the stops
     * callbacks start tracking themselves.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mAdView != null) {mAdView.resume();}
        mPauseTracking = false;
        if(mSchedulerSet) {
            getVehiclesByRoutes();
        }
    }

    @Override
    public void onDetach() {
        // From here on, callbacks that check the host skip their host calls.
        mMainInterface = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Polls that fire while paused are skipped; the timer itself keeps running.
        mPauseTracking = true;
        if(mAdView != null) {mAdView.pause();}
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The redraw timer belongs to the view and its list; onCreateView starts a new one.
        if(mRedrawScheduler != null) {mRedrawScheduler.shutdown();}
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After shutdown the polling timer rejects new tasks; startTracking catches that rejection
        // if a stops callback arrives later.
        if(mScheduler != null) {mScheduler.shutdown();}
        getFragmentManager().removeOnBackStackChangedListener(this);
        Preferences.newInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if(mMainInterface != null) {
            // Clears any loading and error display this fragment set on the host.
            mMainInterface.showLoading(false);
            mMainInterface.hideError(false);
        }
        if(mAdView != null) {mAdView.destroy();}
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A status tap shows an error only when one is stored; the alarm button asks first if an
        // alarm is already running.
        switch(v.getId()) {
            case R.id.data_status:
                if(hasError()) {
                    showError();
                }
                break;
            case R.id.alarm_button:
                if(mMainInterface != null) {
                    if(mMainInterface.isAlarmRunning()) {
                        showAlarmInProgressDialog();
                    }
                    else{
                        showAlarmStopsDialog(mStop);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Called by the alarm dialog's spinner; the item comes from the adapter built over mStops.
        mSelectedStop = (Stop)parent.getItemAtPosition(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Reacts to three keys: keep-screen-on updates the current view if one exists, distance unit
     * goes to the trips adapter, and premium mode toggles the ads and alarm button.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preferences pref = Preferences.newInstance();
        if(key.equals(pref.KEEP_SCREEN_ON)) {
            mKeepScreenOn = pref.getKeepScreenOn();
            View v = getView();
            if(v != null) {v.setKeepScreenOn(mKeepScreenOn);}
        }
        else if (key.equals(pref.DISTANCE_UNIT)) {
            mTripsAdapter.setUnit(pref.getDistanceUnit());
        }
        else if (key.equals(pref.PREMIUM_MODE)) {
            activatePremiumMode(pref.isPremiumMode());
        }
    }

    @Override
    public void onBackStackChanged() {
        // if this fragment's tag is on top, we have returned to this fragment
        if(mMainInterface != null && mMainInterface.isFragmentOnTopByTag(getTag())) {
            mPauseTracking = false;
            if(mSchedulerSet) {
                getVehiclesByRoutes();
            }
        }
        else {
            // Another fragment is on top, so timer ticks are skipped until this one returns.
            mPauseTracking = true;
        }
    }

    private void updateInfoText() {
        // When the adapter is empty, the first occurrence of "schedule" in the no-trains message
        // becomes a link. The link checks the schedule radio button, and onCheckedChanged then
        // switches the view and requests the timetable.
        if(mTripsAdapter.getCount() == 0) {
            Spanned text = Html.fromHtml(mContext.getString(R.string.no_incoming_trains));
            mInfoTextView.setText(text);
            int startIndex = text.toString().indexOf("schedule");
            int endIndex = startIndex + "schedule".length();
            // Setting the text as SPANNABLE makes getText return a Spannable, which the cast below
            // needs in order to attach the span.
            mInfoTextView.setText(text, TextView.BufferType.SPANNABLE);
            Spannable mySpannable = (Spannable) mInfoTextView.getText();
            ClickableSpan myClickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                   View v = getView();
                    if(v != null) {
                        ((RadioButton) v.findViewById(R.id.schedule)).setChecked(true);
                    }
                }
            };
            mySpannable.setSpan(myClickableSpan, startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {mInfoTextView.setText("");}
    }

    private void showLoading(boolean show) {
        if(mMainInterface != null) {
            mMainInterface.showLoading(show);
        }
    }

    private void showVehicleOnMap(Stop stop, Trip trip) {
        if(mMainInterface != null) {
            mMainInterface.showVehicleOnMap(stop, trip);
        }
    }

    /**
     * Offset from the host, or 0 when detached.
     */
    private long getServerTimeDifference() {

        return mMainInterface != null ? mMainInterface.getServerTimeDifference() : 0;
    }

    /**
     * Because of the footer, the parent's adapter is a HeaderViewListAdapter, so the trips adapter
     * is unwrapped. Only a trip in progress asks the host to show its vehicle at the destination
     * stop. A tap on the footer yields a null item, which the null check skips.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TripsAdapter tAdapter;
        if (parent.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();
            tAdapter = (TripsAdapter) adapter.getWrappedAdapter();
        } else {
            tAdapter = (TripsAdapter) parent.getAdapter();
        }
        if (tAdapter != null) {
            TripInfo trip = (TripInfo) parent.getAdapter().getItem(position);
            if (trip != null && trip.inProgress()) {
                showVehicleOnMap(trip.getDestinationStop(), trip.getTrip());
            }
        }
    }

    private void showAlarmInProgressDialog() {
        // Yes cancels the running alarm and opens the stop picker for mStop; No only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setIcon(R.drawable.alarm_icon);
        builder.setTitle(mContext.getString(R.string.setting_alarm));
        builder.setMessage(mContext.getString(R.string.another_alarm_in_progress));
        builder.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mMainInterface != null) {
                    mMainInterface.cancelAlarm();
                }
                showAlarmStopsDialog(mStop);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAlarmStopsDialog(final Stop destination) {
        // The spinner lists mStops, with the destination passed to the adapter; selections reach
        // mSelectedStop through onItemSelected.
        ArrayStopsAdapter stopsAdapter = new ArrayStopsAdapter(mContext, destination, mStops);

        LinearLayout view = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.dialog_spinner_view, null);
        Spinner spinner = (Spinner)view.findViewById(R.id.spinner);
        spinner.setAdapter(stopsAdapter);
        spinner.setOnItemSelectedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setIcon(R.drawable.alarm_icon);
        builder.setTitle(mContext.getString(R.string.setting_alarm));
        builder.setMessage(mContext.getString(R.string.we_send_notification_when));
        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(mContext.getString(R.string.set_alarm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mMainInterface != null && mSelectedStop != null) {
                    // The chosen stop takes the destination's direction before both are passed to
                    // the host; this changes the Stop object held in mStops.
                    mSelectedStop.setStop_Direction(destination.getStop_Direction());
                    mMainInterface.setAlarm(mSelectedStop, destination);

                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Choosing schedule refreshes the timetable every time. Choosing live tracking only switches
     * the view, since polling goes on in either view.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.live_tracking:
                mSwichViewState = SwichViewState.LIVE_TRACKING;
                mViewSwitcher.setDisplayedChild(0);
                break;
            case R.id.schedule:
                updateSchedule();
                mSwichViewState = SwichViewState.SCHEDULE;
                mViewSwitcher.setDisplayedChild(1);
                break;
        }
    }

    private boolean hasError() {
        return mError != null;
    }

    private void showError() {
        // Tries the server's XML error body first: the body is read to a string and parsed by the
        // Simple XML Persister into the Error model, and its message goes to the host. Any
        // exception falls through to a generic message chosen by error kind.
        if(mError != null) {
            if(mError.getResponse() != null) {
                try {
                    Serializer serializer = new Persister();
                    net.obtaria.greenlinetracker.models.Error mbtaError = serializer.read(
                            net.obtaria.greenlinetracker.models.Error.class,
                            GreenLineTrackerUtils.IO.getInputStreamAsString(mError.getResponse().getBody().in()));
                    if(mMainInterface != null) {
                        mMainInterface.showError(mbtaError.getMessage(), true);
                    }
                    return;
                }
                catch (IOException e){}
                catch (Exception e){}
            }
            // NETWORK errors show the network message; every other kind shows the unknown-error
            // message and logs the request URL.
            switch (mError.getKind()) {
                case NETWORK:
                    if(mMainInterface != null) {
                        mMainInterface.showError(mContext.getString(R.string.network_error), true);
                    }
                    break;
                default:
                    if(mMainInterface != null) {
                        mMainInterface.showError(mContext.getString(R.string.unknown_error), true);
                        Log.d("@@@", mError.getUrl());
                    }
            }
        }
    }

    private void startTracking() {
        // Schedules at most once, and only when mRoutes and the timer exist; mSchedulerSet is set
        // only if the timer accepted the task.
        if(!mSchedulerSet && mRoutes != null && mScheduler != null) {
            try {
                // The first poll runs immediately, then every Constants.MBTA_REQUESTS_INTERVAL ms
                // on the timer's worker thread. That is why getVehiclesByRoutes posts its view
                // work.
                mScheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        getVehiclesByRoutes();
                    }

                }, 0, Constants.MBTA_REQUESTS_INTERVAL, TimeUnit.MILLISECONDS);
                mSchedulerSet = true;
            }
            catch (RejectedExecutionException e) {}
        }

    }

    /**
     * Called from the timer thread and from the UI thread through onResume and onBackStackChanged,
     * so view changes are posted to mDataStatus.
     */
    private void getVehiclesByRoutes() {
        // only one bulk request for all routes at a time, and none while tracking is paused
        if(mVehiclesByRouteCallbackCounter == 0 && !mPauseTracking) {
            // Shows the animated loading drawable on the status indicator until a callback
            // replaces it with the OK or error drawable.
            mDataStatus.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable anim = (AnimationDrawable)mContext.getResources().getDrawable(R.drawable.loading);
                    mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, anim, null);
                    anim.start();
                }

            });
            // Clears trips gathered by the per-route callbacks; the bulk response builds its own
            // list.
            mTrips.clear();
            // One request covers all routes through mRoutesParam, and PredictionsByRoutesCallback
            // filters the result.
            mService.getPredictionsByRoutes(mRoutesParam, new PredictionsByRoutesCallback());
            // The timetable is refreshed on each poll only while the schedule view is shown.
            if(mSwichViewState == SwichViewState.SCHEDULE) {
                // updateSchedule touches the schedule views and list, so it runs on the UI thread.
                mDataStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSchedule();
                    }
                });
            }
        }
    }

    private void updateSchedule() {
        // Starts from an empty timetable and message; if a request is already in flight, its
        // results fill the cleared list.
        mScheduledTrips.clear();
        mScheduleInfoTextView.setText("");
        // A request is sent only when none is outstanding: the count goes to 1 before sending, and
        // the callback brings it back to 0.
        if(mScheduleRequests == 0) {
            mScheduleRequests = 1;
            mService.getScheduleByStop(mStop.getStop_Id(), new ScheduleByStopCallback());
        }
    }

    private void activatePremiumMode(boolean isPremium) {
        // Premium mode hides the banner; otherwise the banner is shown and the alarm button
        // hidden.
        if(isPremium) {
            GreenLineTrackerUtils.Ads.showAds(mAdView, false);
            if(mAlarmButton != null) {
            }
        }
        else {
            GreenLineTrackerUtils.Ads.showAds(mAdView, true);
            if(mAlarmButton != null) {
                mAlarmButton.setVisibility(View.GONE);
            }
        }
    }

    private void sortByArrivalTime(List<Trip> items) {
        // Sorts in place by ascending scheduled arrival using ArrivalTimeComparator.
        Comparator<Trip> comparator = new ArrivalTimeComparator();
        Collections.sort(items, comparator);
    }

    private static class ArrivalTimeComparator implements Comparator<Trip> {
        @Override
        public int compare(Trip arg0, Trip arg1) {
            // Returns -1, 0 or 1 from direct comparisons. For example, arrivals of 100 for arg0
            // and 200 for arg1 give -1, so the earlier trip sorts first.
            return arg1.getScheduledArr() < arg0.getScheduledArr() ? 1 :
                    arg1.getScheduledArr() > arg0.getScheduledArr()  ? -1 : 0;
        }
    };

    /**
     * Handles one route's stops; the route id is kept because the response is stored under it in
     * mRouteStopsMap.
     */
    private class StopsByRouteCallback implements Callback<StopsByRoute> {

        private String mRouteId;

        public StopsByRouteCallback(String routeId) {
            mRouteId  = routeId;
        }

        @Override
        public void success(StopsByRoute stopsByRoute, Response response) {
            // Decremented before processing, so the completion check below already counts this
            // response.
            mStopsByRouteCallbackCounter--;

            for(int i = 0; i < stopsByRoute.getDirection().size(); i++) {
                if(stopsByRoute.getDirection().get(i).getDirection_Id() == mDirection) {
                    // mStops keeps the longest list seen. For example, lists of 12 and then 20
                    // stops leave the 20-stop list, and a later 15-stop list does not replace it.
                    if(mStops.size() < stopsByRoute.getDirection().get(i).getStop().size()) {
                        mStops = (ArrayList<Stop>)stopsByRoute.getDirection().get(i).getStop();
                    }
                    // replace stop coordinates with the hardcoded corrected ones where available
                    HashMap<String, CorrectedStop> correctedStops;
                    // Westbound stops use the westbound corrections; every other direction uses
                    // the eastbound ones.
                    if(Constants.WESTBOUND == mDirection) {
                        correctedStops = GreenLineTrackerUtils.MBTA.getCorrectedWestboundStops();
                    }
                    else {correctedStops = GreenLineTrackerUtils.MBTA.getCorrectedEastboundStops();}
                    for(Stop stop : stopsByRoute.getDirection().get(i).getStop()) {
                        CorrectedStop correctedStop = correctedStops.get(stop.getStop_Id());
                        if(correctedStop != null) {
                            stop.setCorrectedStop_Lat(correctedStop.getLatitude());
                            stop.setCorrectedStop_Lon(correctedStop.getLongitude());
                        }
                    }
                    // If several entries match mDirection, the last one is stored for the route.
                    mRouteStopsMap.put(mRouteId, stopsByRoute.getDirection().get(i).getStop());
                }
            }

            // Only the last answer to arrive, success or failure, hands the map to the adapter,
            // hides loading and starts tracking.
            if(mStopsByRouteCallbackCounter == 0) {
                mTripsAdapter.setRouteStopsMap(mRouteStopsMap);
                showLoading(false);
                startTracking();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed route still counts toward completion. Tracking starts if other routes
            // supplied stops; the error is stored and shown only when no stops arrived at all.
            mStopsByRouteCallbackCounter--;
            if(mStopsByRouteCallbackCounter == 0) {
                if(mStops.size() == 0) {
                    mError = error;
                    mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
                }
                else {
                    mTripsAdapter.setRouteStopsMap(mRouteStopsMap);
                    showLoading(false);
                    startTracking();
                }
            }
        }
    }

    private class RoutesByStopCallback implements Callback<RoutesByStop> {

        @Override
        public void success(RoutesByStop routesByStop, Response response) {
            // A successful routes answer drops any earlier failure, so a later status tap shows
            // nothing stale.
            mError = null;
            for(int i = 0; i < routesByStop.getMode().size(); i++)
            {
                // Only subway modes contribute routes; entries of other route types are ignored.
                if(routesByStop.getMode().get(i).getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY)// Subway
                {
                    for(int j = 0; j < routesByStop.getMode().get(i).getRoute().size(); j++)
                    {
                        String routeId = routesByStop.getMode().get(i).getRoute().get(j).getRoute_Id();
                        if(!mRoutes.contains(routeId)) {
                            mRoutes.add(routeId);
                        }
                    }
                }
            }

            // joins array to single comma separated parameter
            mRoutesParam = TextUtils.join(",", mRoutes);
            // The counter covers every request before any is sent, and each StopsByRouteCallback
            // decrements it once.
            mStopsByRouteCallbackCounter = mRoutes.size();
            for(String routeId : mRoutes) {
                mService.getStopsByRoute(routeId, new StopsByRouteCallback(routeId));
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed routes request ends the chain: no stops are fetched and tracking does not
            // start. mRoutesParam stays empty, so the next onActivityCreated retries.
            showLoading(false);
            mError = error;
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
        }
    }

    /**
     * Handles a predictions-by-stop response: subway trips in mDirection are appended to mTrips,
     * tagged with their route id and shown, while a failure stores the error.
     */
    private class PredictionsByStopCallback implements Callback<PredictionsByStop> {

        @Override
        public void success(PredictionsByStop predictionsByRoute, Response response) {
            Log.d(VehiclesFragment.class.getName(), "@@@@@@@@@@@@@@@@@@@@");
            Log.d(VehiclesFragment.class.getName(), "PredictionsByStopCallback SUCCESS()");
            Log.d(VehiclesFragment.class.getName(), "@@@@@@@@@@@@@@@@@@@@");
            mError = null;
            for(int i = 0; i < predictionsByRoute.getMode().size(); i++)
            {
                Log.d("@@@", "mode size" + predictionsByRoute.getMode().size());
                if(predictionsByRoute.getMode().get(i).getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY)// Subway
                {
                    Log.d("@@@", "route size" + predictionsByRoute.getMode().get(i).getRoute().size());
                    for (int j = 0; j < predictionsByRoute.getMode().get(i).getRoute().size(); j++) {
                        for (int k = 0; k < predictionsByRoute.getMode().get(i).getRoute().get(j).getDirection().size(); k++) {
                            if (predictionsByRoute.getMode().get(i).getRoute().get(j).getDirection().get(k).getDirection_Id() == mDirection) {
                                // at this point we have a list of trips that depart at the given stop in the given direction
                                Log.d("@@@", "add all trips " + predictionsByRoute.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().size());
                                for (int m = 0; m < predictionsByRoute.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().size(); m++) {
                                    Trip trip = predictionsByRoute.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().get(m);
                                    // The route id comes from the enclosing route entry, because
                                    // afterwards the trip sits in a flat list with trips of other
                                    // routes.
                                    trip.setRoute_Id(predictionsByRoute.getMode().get(i).getRoute().get(j).getRoute_Id());
                                    mTrips.add(trip);
                                }
                            }
                        }
                    }
                }
            }
            mTripsAdapter.setTrips(mTrips);
            updateInfoText();
            showLoading(false);
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);
        }

        @Override
        public void failure(RetrofitError error) {
            Log.d(VehiclesFragment.class.getName(), "@@@@@@@@@@@@@@@@@@@@");
            Log.d(VehiclesFragment.class.getName(), "PredictionsByStopCallback FAILURE()");
            Log.d(VehiclesFragment.class.getName(), "@@@@@@@@@@@@@@@@@@@@");
            showLoading(false);
            mError = error;
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
        }
    }

    /**
     * Handles a vehicles response: trips in mDirection from every mode are appended to mTrips and
     * shown; a null mode list shows only the trips gathered so far.
     */
    private class VehiclesByRoutesCallback implements Callback<VehiclesByRoutes> {

        @Override
        public void success(VehiclesByRoutes vehiclesByRoutes, Response response) {
            mError = null;
            if(vehiclesByRoutes.getMode() != null) {
                for(int i = 0; i < vehiclesByRoutes.getMode().size(); i++) {
                    for (int j = 0; j < vehiclesByRoutes.getMode().get(i).getRoute().size(); j++) {
                        for (int k = 0; k < vehiclesByRoutes.getMode().get(i).getRoute().get(j).getDirection().size(); k++) {
                            if (vehiclesByRoutes.getMode().get(i).getRoute().get(j).getDirection().get(k).getDirection_Id() == mDirection) {
                                    // at this point we have a list of trips that depart at the given stop in the given direction
                                for(int m = 0; m < vehiclesByRoutes.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().size(); m++) {
                                    Trip trip =vehiclesByRoutes.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().get(m);
                                    trip.setRoute_Id(vehiclesByRoutes.getMode().get(i).getRoute().get(j).getRoute_Id());
                                    mTrips.add(trip);
                                }
                            }
                        }
                    }
                }
            }

            mTripsAdapter.setTrips(mTrips);
            updateInfoText();
            showLoading(false);
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);

        }

        @Override
        public void failure(RetrofitError error) {
            // The failure path decrements the shared counter and still shows whatever mTrips
            // already holds.
            mVehiclesByRouteCallbackCounter--;
            mTripsAdapter.setTrips(mTrips);
            updateInfoText();
            showLoading(false);
            // A 404 sets the OK status and stores no error. Any other status, or a failure without
            // a response, stores the error and sets the error status.
            if(error.getResponse() != null) {
                switch (error.getResponse().getStatus()) {
                    case 404:
                        mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);
                        break;
                    default:
                        mError = error;
                        mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
                        break;
                }
            }
            else {
                mError = error;
                mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
            }

        }
    }

    /**
     * Handles one route's predictions: trips accumulate in mTrips, and the list, message and
     * status update once, when the last route answer arrives.
     */
    private class PredictionsByRouteCallback implements Callback<PredictionsByRoute> {

        @Override
        public void success(PredictionsByRoute predictionsByRoute, Response response) {
            mError = null;
            for(int i = 0; i < predictionsByRoute.getDirection().size(); i++)
            {
                if(predictionsByRoute.getDirection().get(i).getDirection_Id() == mDirection)
                {
                    // at this point we have a list of, unsorted, trips that depart at the given stop
                    // in the given direction
                    for(int m = 0; m < predictionsByRoute.getDirection().get(i).getTrip().size(); m++)
                    {
                        Trip trip = predictionsByRoute.getDirection().get(i).getTrip().get(m);
                        trip.setRoute_Id(predictionsByRoute.getRoute_Id());
                        mTrips.add(trip);
                    }
                }
            }
            // Counted down on success and failure alike, so the final answer of either kind
            // publishes the collected trips.
            mVehiclesByRouteCallbackCounter--;
            if(mVehiclesByRouteCallbackCounter == 0) {
                mTripsAdapter.setTrips(mTrips);
                updateInfoText();
                showLoading(false);
                mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            mVehiclesByRouteCallbackCounter--;

            // Failures of earlier routes are silent; only the last answer sets the status, with
            // the same 404 rule as the other callbacks.
            if(mVehiclesByRouteCallbackCounter == 0) {
                mTripsAdapter.setTrips(mTrips);
                updateInfoText();
                showLoading(false);
                if (error.getResponse() != null) {
                    switch (error.getResponse().getStatus()) {
                        case 404:
                            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);
                            break;
                        default:
                            mError = error;
                            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
                            break;
                    }
                } else {
                    mError = error;
                    mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
                }
            }
        }
    }

    /**
     * Handles the bulk poll: each response builds a fresh local list of subway trips in
     * mDirection, so results never mix with earlier polls.
     */
    private class PredictionsByRoutesCallback implements Callback<PredictionsByRoutes> {

        @Override
        public void success(PredictionsByRoutes predictionsByRoutes, Response response) {
            mError = null;
            final ArrayList<Trip> trips = new ArrayList<Trip>();
            // A null mode list yields an empty list, which updateInfoText turns into the no-trains
            // message.
            if(predictionsByRoutes.getMode() != null) {

                for (int i = 0; i < predictionsByRoutes.getMode().size(); i++) {
                    if (predictionsByRoutes.getMode().get(i).getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY)// Subway
                    {
                        for (int j = 0; j < predictionsByRoutes.getMode().get(i).getRoute().size(); j++) {
                            for (int k = 0; k < predictionsByRoutes.getMode().get(i).getRoute().get(j).getDirection().size(); k++) {
                                if (predictionsByRoutes.getMode().get(i).getRoute().get(j).getDirection().get(k).getDirection_Id() == mDirection) {
                                    // at this point we have a list of trips that depart at the given stop in the given direction
                                    for (int m = 0; m < predictionsByRoutes.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().size(); m++) {
                                        Trip trip = predictionsByRoutes.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip().get(m);
                                        trip.setRoute_Id(predictionsByRoutes.getMode().get(i).getRoute().get(j).getRoute_Id());
                                        trips.add(trip);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // UI updates are posted to the status view's thread; if no view has been created yet,
            // mDataStatus is null and the result is dropped.
            if(mDataStatus != null) {
                mDataStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        mTripsAdapter.setTrips(trips);
                        updateInfoText();
                        showLoading(false);
                        mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);

                    }
                });

            }

        }

        @Override
        public void failure(RetrofitError error) {
            // A 404 counts as OK with no error stored; other failures keep the error for
            // showError.
            showLoading(false);
            if(error.getResponse() != null) {

                switch (error.getResponse().getStatus()) {
                    case 404:
                        mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_ok), null);
                        break;
                    default:
                        mError = error;
                        mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
                        break;
                }
            }
            else {
                mError = error;
                mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.status_error), null);
            }
        }
    }

    /**
     * Collects subway timetable trips in mDirection into mScheduledTrips.
     */
    private class ScheduleByStopCallback implements Callback<ScheduleByStop> {

        @Override
        public void success(ScheduleByStop scheduleByStop, Response response) {
            // Decremented first; results are shown only when no other schedule request is
            // outstanding.
            mScheduleRequests--;
            if(scheduleByStop.getMode() != null) {
                for(int i = 0; i < scheduleByStop.getMode().size(); i++) {
                    if(scheduleByStop.getMode().get(i).getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY) {// SUBWAY
                        for(int j = 0; j < scheduleByStop.getMode().get(i).getRoute().size(); j++) {
                            for(int k = 0; k < scheduleByStop.getMode().get(i).getRoute().get(j).getDirection().size(); k++) {
                                if(scheduleByStop.getMode().get(i).getRoute().get(j).getDirection().get(k).getDirection_Id() == mDirection) {
                                    // at this point we have a list of trips that depart at the given stop in the given direction
                                    mScheduledTrips.addAll(
                                            scheduleByStop.getMode().get(i).getRoute().get(j).getDirection().get(k).getTrip());
                                }
                            }
                        }
                    }
                }
            }

            // Sorted by scheduled arrival before display; an empty result shows the
            // no-scheduled-trains message in the footer.
            if(mScheduleRequests == 0) {
                sortByArrivalTime(mScheduledTrips);
                mScheduleAdapter.setTrips(mScheduledTrips);
                if(mScheduledTrips.size() == 0) {
                    mScheduleInfoTextView.setText(R.string.no_scheduled_trains);
                }
                else {
                    mScheduleInfoTextView.setText("");
                }

            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failure also counts down, and the last outstanding request shows the fetch error
            // in the footer.
            mScheduleRequests--;
            if(mScheduleRequests == 0) {


                mScheduleInfoTextView.setText(mContext.getString(R.string.error_occurred_while_fetching_data));
            }

        }

    }
}
