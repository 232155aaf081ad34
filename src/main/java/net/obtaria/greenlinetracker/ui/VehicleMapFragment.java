/*
 * Shows one vehicle on a map next to the user's chosen stop, with text about where it is, its next
 * stop and its predicted arrival, and lets the user set an arrival alarm. onCreate reads the
 * arguments and preferences and builds the two branch polylines. onActivityCreated asks for the
 * route's stops, and that callback corrects stop coordinates and calls startTracking.
 * startTracking polls predictions at a fixed rate and refreshes the relative times every second.
 * Each predictions response finds the trip carrying mVehicleId in mDirection, removes the branch
 * stops that trip does not serve, builds mTripInfo and passes it to showOnMap. The map toggles
 * write to shared preferences, and onSharedPreferenceChanged applies them back to the buttons and
 * the map.
 */
package net.obtaria.greenlinetracker.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.ArrayStopsAdapter;
import net.obtaria.greenlinetracker.interfaces.LatLngInterpolator;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.CorrectedStop;
import net.obtaria.greenlinetracker.models.Prediction;
import net.obtaria.greenlinetracker.models.PredictionsByRoute;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.models.TripInfo;
import net.obtaria.greenlinetracker.models.Vehicle;
import net.obtaria.greenlinetracker.models.VehiclesByRoute;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;
import net.obtaria.greenlinetracker.utils.LatLonUtils;
import net.obtaria.greenlinetracker.utils.TimeUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment listens to its own views: toggle buttons, the data status and alarm button clicks,
 * the stop spinner in the alarm dialog, camera moves and preference changes.
 */
public class VehicleMapFragment extends BaseFragment
        implements View.OnClickListener, GoogleMap.OnCameraChangeListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Both durations are in milliseconds and are equal, so a camera move started when a marker
     * animation starts ends together with it.
     */
    private static int MARKER_ANIM_DURATION = 1000;
    private static int CAMERA_ANIM_DURATION = 1000;

    /**
     * Bundle keys that getInstance writes and onCreate reads back.
     */
    private static String STOP = "stop";
    private static String ROUTE_ID = "route_id";
    private static String VEHICLE_ID = "vehicle_id";
    private static String LATITUDE = "latitude";
    private static String LONGITUDE = "longitude";

    private Context mContext;
    private Stop mStop;
    private ArrayList<Stop> mStops;
    private String mRouteId;
    private String mVehicleId;
    /**
     * Holds replacement coordinates keyed by stop id, from the westbound or eastbound table
     * depending on mDirection. They are applied to mStop in onCreate and to every route stop in
     * StopsByRouteCallback.
     */
    private HashMap<String, CorrectedStop> mCorrectedStops;
    /**
     * Runs two repeating tasks created in startTracking: the predictions poll and the
     * once-per-second clock refresh. onDestroy shuts it down.
     */
    private ScheduledExecutorService mScheduler;
    private TripInfo mTripInfo;
    private MBTAService mService;
    private boolean mIsPremium;
    private AdView mAdView = null;
    private ImageButton mAlarmButton = null;
    private View mLayout = null;
    private TextView mTitle;
    private TextView mVehicleInfo;
    private TextView mTimestamp;
    private TextView mTimestampLandscape;
    private TextView mCurrentInfo;
    private TextView mNextStopInfo;
    private TextView mDataStatus;
    /**
     * An offset in milliseconds that is subtracted from server times (seconds × 1000) to turn them
     * into device time. It is read once in onCreate for the prediction maths, while the timestamp
     * text calls getServerTimeDifference again each time.
     */
    private long mServerTimeDifference = 0;
    private TextView mPredictionInfo;
    /**
     * Created on the first successful response and then moved by mVehicleMarkerAnimator. It is
     * reset to null when a response has no matching vehicle and the map is cleared.
     */
    private Marker mVehicleMarker = null;
    /**
     * While this animator is running, showOnMap skips any new move, so two position updates never
     * animate the marker at the same time.
     */
    private ObjectAnimator mVehicleMarkerAnimator = null;
    private Marker mDestinationMarker = null;
    private View mMapOverlay;
    private MapView mMapView;
    private GoogleMap mMap;
    private boolean mSatelliteMode;
    private boolean mShowRoute;
    private boolean mAutoZoom;
    private float mZoom;
    private LatLng[] mRouteWaypoints = null;
    /**
     * Built once in onCreate, with at most one entry per branch. mPolyline holds the drawn lines
     * only while the route is shown, so an empty mPolyline means nothing is drawn.
     */
    private ArrayList<PolylineOptions> mPolylineOptions = null;
    private ArrayList<Polyline> mPolyline = null;
    private BitmapDescriptor mStopMarkerBitmapDescriptor = null;
    /**
     * 'M' selects miles for every distance string; any other value shows kilometres.
     */
    private char mUnit;
    /**
     * Stop ids of each branch, used to tell which branch the tracked trip serves and to remove the
     * other branch's stops from mStops.
     */
    private List<String> mAshmontStops = null;
    private List<String> mBraintreeStops = null;
    private boolean mKeepScreenOn = false;
    private MainInterface mMainInterface = null;
    /**
     * The last failure from either callback, cleared by the next success. Tapping the data status
     * shows it through showError.
     */
    private RetrofitError mError = null;
    /**
     * Set by the spinner in the alarm dialog and read by that dialog's positive button.
     */
    private Stop mSelectedStop = null;
    private int mDirection = 0;
    /**
     * The prediction for the destination stop from the latest response, or null. Each predictions
     * response resets it, updateTextinfo fills it, and the per-second task reads it.
     */
    private Prediction mPrediction = null;
    private int mMapPadding = 0;
    private double mLat;
    private double mLon;
    /**
     * Stop markers are added once per map. The flag is cleared when a response has no matching
     * vehicle and the map is wiped, so the markers are drawn again later.
     */
    private boolean mStopMarkersAdded = false;
    /**
     * Set by startTracking. It stops a second scheduling of the polls and a repeat stops request
     * in onActivityCreated, and it lets onResume ask for fresh data.
     */
    private boolean mIsInitialized = false;
    /**
     * Set in onPause and cleared in onResume. While it is set, getPredictionsByRoute does nothing.
     */
    private boolean mPauseTracking = false;

    public VehicleMapFragment() {
    }

    /**
     * Packs the arguments that onCreate reads back. The stop must not be null, because onCreate
     * calls methods on it without a check.
     */
    public static VehicleMapFragment getInstance(Stop stop,
                                                 String routeId,
                                                 String vehicleId,
                                                 double lat,
                                                 double lon) {
        VehicleMapFragment fragment = new VehicleMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(STOP, stop);
        args.putString(ROUTE_ID, routeId);
        args.putString(VEHICLE_ID, vehicleId);
        args.putDouble(LATITUDE, lat);
        args.putDouble(LONGITUDE, lon);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * mMainInterface and mContext are set only when the host implements MainInterface. Any other
     * host removes the fragment again.
     */
    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof MainInterface) {
            mMainInterface = (MainInterface) getActivity();
            mContext = activity;
        } else {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the Maps services cannot be initialised, the fragment asks its host activity to
        // remove it.
        if (MapsInitializer.initialize(mContext) != ConnectionResult.SUCCESS) {
            ((MainActivity) mContext).getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
        }

        // Loading stays visible until startTracking or the stops failure callback hides it.
        showLoading(true);

        mServerTimeDifference = getServerTimeDifference();

        mStop = getArguments().getParcelable(STOP);
        // The direction picks the correction table here and also which direction block the
        // response callbacks read.
        mDirection = mStop.getStop_Direction();
        if (Constants.WESTBOUND == mDirection) {
            mCorrectedStops = GreenLineTrackerUtils.MBTA.getCorrectedWestboundStops();
        } else {
            mCorrectedStops = GreenLineTrackerUtils.MBTA.getCorrectedEastboundStops();
        }

        mAshmontStops = Arrays.asList(mContext.getResources().getStringArray(R.array.red_ashmont_stops));
        mBraintreeStops = Arrays.asList(mContext.getResources().getStringArray(R.array.red_braintree_stops));
        mStops = new ArrayList<>();

        // Corrects the selected stop the same way as the route stops, so its position matches
        // their markers.
        CorrectedStop correctedStop = mCorrectedStops.get(mStop.getStop_Id());
        if (correctedStop != null) {
            mStop.setCorrectedStop_Lat(correctedStop.getLatitude());
            mStop.setCorrectedStop_Lon(correctedStop.getLongitude());
        }
        mRouteId = getArguments().getString(ROUTE_ID);
        mVehicleId = getArguments().getString(VEHICLE_ID);
        mLat = getArguments().getDouble(LATITUDE);
        mLon = getArguments().getDouble(LONGITUDE);
        mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter().create(MBTAService.class);
        // Two threads, so the 1 s clock task and the polling task can run at the same time.
        mScheduler = Executors.newScheduledThreadPool(2);

        // The listener is removed in onDestroy. The current values are cached in fields so the
        // view code can read them without going back to the preferences.
        Preferences pref = Preferences.newInstance();
        pref.getPreferences().registerOnSharedPreferenceChangeListener(this);
        mSatelliteMode = pref.getIsMapModeSatellite();
        mShowRoute = pref.getIsMapShowRoute();
        mAutoZoom = pref.getIsMapAutoZoom();
        mZoom = pref.getMapZoom();
        mUnit = pref.getDistanceUnit();
        mIsPremium = pref.isPremiumMode();
        mKeepScreenOn = pref.getKeepScreenOn();
        // Pixel padding kept around the bounds when the camera is fitted to several points.
        mMapPadding = mContext.getResources().getDimensionPixelSize(R.dimen.map_padding);


        mPolyline = new ArrayList<>();
        mPolylineOptions = new ArrayList<>();

        // The Ashmont line is built first and the Braintree line second, with the same colour and
        // width. Each is added to mPolylineOptions only when its waypoints came back as non-null.
        mRouteWaypoints = getAshmontWaypoints();
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(mContext.getResources().getColor(R.color.polyline));
        polylineOptions.width(mContext.getResources().getDimensionPixelSize(R.dimen.polyline_width));
        if (mRouteWaypoints != null) {
            polylineOptions.add(mRouteWaypoints);
            mPolylineOptions.add(polylineOptions);
        }

        // A new options object is needed; reusing the first one would append the Braintree points
        // to the Ashmont line.
        polylineOptions = new PolylineOptions();
        polylineOptions.color(mContext.getResources().getColor(R.color.polyline));
        polylineOptions.width(mContext.getResources().getDimensionPixelSize(R.dimen.polyline_width));
        mRouteWaypoints = getBraintreeWaypoints();
        if (mRouteWaypoints != null) {
            polylineOptions.add(mRouteWaypoints);
            mPolylineOptions.add(polylineOptions);
        }

        // A retained instance skips onCreate on configuration changes, so the layout, map,
        // scheduler and trip state live on and onCreateView reuses them.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This branch reuses the view kept from an earlier creation of the retained fragment.
        if (mLayout != null) {
            // A view can have only one parent. The kept layout must be detached from the old
            // container before the framework adds it to the new one, or the add throws.
            ViewGroup parent = (ViewGroup) mLayout.getParent();
            if (parent != null) {
                parent.removeView(mLayout);
            }

            // After the reused map is laid out again, this redraws once with the last trip. The
            // listener removes itself on its first call. The older removal method is used below
            // Jelly Bean, where the newer name does not exist.
            ViewTreeObserver viewTreeObserver = mMapView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // Does nothing when mTripInfo is still null, because showOnMap checks for
                        // null.
                        showOnMap(mTripInfo);
                    }
                });
            }

            // The layout is re-applied for the current orientation, since the window flags and map
            // size differ between landscape and portrait.
            if (mContext.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                activateLandsapeMode(true);
            } else {
                activateLandsapeMode(false);
            }

            mLayout.setKeepScreenOn(mKeepScreenOn);
            return mLayout;
        }

        // First creation: inflate the layout, wire the views, and set up the map.
        mLayout = inflater.inflate(R.layout.vehicle_map_fragment, container, false);
        mLayout.setKeepScreenOn(mKeepScreenOn);
        mAlarmButton = (ImageButton) mLayout.findViewById(R.id.alarm_button);
        mAlarmButton.setOnClickListener(this);

        mAdView = (AdView) mLayout.findViewById(R.id.ad_view);
        // Ads are hidden for premium users and shown otherwise. A preference change can switch
        // this later.
        activatePremiumMode(mIsPremium);

        mDataStatus = (TextView) mLayout.findViewById(R.id.data_status);
        // Tapping the status icon shows the last error, if there is one.
        mDataStatus.setOnClickListener(this);
        mTitle = (TextView) mLayout.findViewById(R.id.title);
        mVehicleInfo = (TextView) mLayout.findViewById(R.id.vehicle_id);
        ((TextView) mLayout.findViewById(R.id.your_stop))
                .setText(Html.fromHtml(mContext.getString(R.string.selected_stop, mStop.getStop_Name())));
        mTimestamp = (TextView) mLayout.findViewById(R.id.timestamp);
        mTimestampLandscape = (TextView) mLayout.findViewById(R.id.timestamp_landscape);
        mCurrentInfo = (TextView) mLayout.findViewById(R.id.current_info);
        mNextStopInfo = (TextView) mLayout.findViewById(R.id.next_stop_info);
        mPredictionInfo = (TextView) mLayout.findViewById(R.id.predictions);
        // Each toggle's state is set before its listener is attached, so the initial setChecked
        // does not write the preference back.
        ToggleButton satelliteModeButton = (ToggleButton) mLayout.findViewById(R.id.show_earth);
        satelliteModeButton.setChecked(mSatelliteMode);
        satelliteModeButton.setOnCheckedChangeListener(this);
        ToggleButton showRouteButton = (ToggleButton) mLayout.findViewById(R.id.show_route);
        showRouteButton.setChecked(mShowRoute);
        showRouteButton.setOnCheckedChangeListener(this);
        ToggleButton autoZoomButton = (ToggleButton) mLayout.findViewById(R.id.auto_zoom);
        autoZoomButton.setChecked(mAutoZoom);
        autoZoomButton.setOnCheckedChangeListener(this);

        mMapOverlay = mLayout.findViewById(R.id.map_view_overlay);

        mMapView = (MapView) mLayout.findViewById(R.id.google_map);
        // The MapView needs its lifecycle calls passed on. onCreate happens here; onResume,
        // onPause, onDestroy and onLowMemory are passed on further below.
        mMapView.onCreate(savedInstanceState);
        mMap = mMapView.getMap();

        try {
            mStopMarkerBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_t_stop);
        } catch (NullPointerException e) {
        }

        // Starts at the zoom saved by onCameraChange. animateCamera later replaces it with a
        // fitted view or the saved zoom.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(mZoom));
        mMap.setMyLocationEnabled(false);
        showSatelliteMode(mSatelliteMode);
        // Camera moves are reported to onCameraChange, which saves the zoom when auto-zoom is off.
        mMap.setOnCameraChangeListener(this);

        if (mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            activateLandsapeMode(true);
        } else {
            activateLandsapeMode(false);
        }

        return mLayout;
    }

    private LatLng[] getWaypoints() {
        ArrayList<LatLng> waypoints = new ArrayList<>();
        String[] lineWaypoints = null;

        if (lineWaypoints != null) {
            for (String lineWaypoint : lineWaypoints) {
                String[] latLng = lineWaypoint.split(",", 2);
                waypoints.add(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            }

            return waypoints.toArray(new LatLng[waypoints.size()]);
        }

        return null;
    }

    /**
     * Each array entry is a "lat,lon" string. It is split at the first comma only, so "1.5,2.5"
     * becomes LatLng(1.5, 2.5). Any other format makes parseDouble or the array index throw.
     */
    private LatLng[] getBraintreeWaypoints() {
        ArrayList<LatLng> waypoints = new ArrayList<>();
        String[] lineWaypoints = mContext.getResources().getStringArray(R.array.red_braintree_line_waypoints);

        if (lineWaypoints != null) {
            for (String lineWaypoint : lineWaypoints) {
                String[] latLng = lineWaypoint.split(",", 2);
                waypoints.add(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            }

            return waypoints.toArray(new LatLng[waypoints.size()]);
        }

        return null;
    }

    /**
     * Parses the Ashmont waypoints the same way as the Braintree ones, from its own resource
     * array.
     */
    private LatLng[] getAshmontWaypoints() {
        ArrayList<LatLng> waypoints = new ArrayList<>();
        String[] lineWaypoints = mContext.getResources().getStringArray(R.array.red_ashmont_line_waypoints);

        if (lineWaypoints != null) {
            for (String lineWaypoint : lineWaypoints) {
                String[] latLng = lineWaypoint.split(",", 2);
                waypoints.add(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            }

            return waypoints.toArray(new LatLng[waypoints.size()]);
        }

        return null;
    }

    /**
     * Fades the cover over the map from opaque to clear in 1000 ms, after a 250 ms delay. The
     * listener then sets the view's real alpha to 0. Because of that, a retained view no longer
     * passes the alpha check and does not fade again.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        if (mMapOverlay.getAlpha() == 1.f) {
            AlphaAnimation anim = new AlphaAnimation(1.f, 0.f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            anim.setStartOffset(250);
            anim.setAnimationListener(new AlphaAnimationListener(mMapOverlay, 0.f));
            mMapOverlay.startAnimation(anim);
        }

        // Only the first activity creation asks for stops. Their callback starts tracking, after
        // which onResume refreshes instead.
        if (!mIsInitialized) {
            mService.getStopsByRoute(mRouteId, new StopsByRouteCallback());
        }
    }

    /**
     * Makes the shortcut action visible while this screen is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.action_shortcut);
        if (item != null) {
            item.setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shortcut targets the selected stop. The click is handled only when a context has been
     * attached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_shortcut) {
            if (mContext != null) {
                mMainInterface.createStopShortcut(mStop);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Landscape makes the window fullscreen, hides the toolbar, header and footer, sizes the map
     * to the whole display, places the ad over the top of the map, and shows the landscape
     * timestamp. Portrait undoes each of these and restores the padding. Nothing happens without a
     * MainInterface host.
     */
    private void activateLandsapeMode(boolean isLandscape) {
        if (isLandscape) {
            if (mMainInterface != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }

                // The display size in pixels becomes the exact width and height of the map
                // container.
                WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                mMainInterface.showToolbar(false);
                mLayout.findViewById(R.id.header).setVisibility(View.GONE);
                mLayout.findViewById(R.id.footer).setVisibility(View.GONE);
                mLayout.setPadding(0, 0, 0, 0);
                // These are RelativeLayout parameters (imported as LayoutParams), so the
                // RelativeLayout rules below apply to them.
                LayoutParams mapLayoutParams = new LayoutParams(size.x, size.y);
                mLayout.findViewById(R.id.map_layout).setLayoutParams(mapLayoutParams);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.map_layout);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                mAdView.setLayoutParams(params);

                mTimestampLandscape.setVisibility(View.VISIBLE);
            }
        } else {
            if (mMainInterface != null) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

                mMainInterface.showToolbar(true);
                // In portrait the map has a fixed height from resources and sits below the header.
                // The ad goes below the map with its resource margins.
                LayoutParams mapLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        mContext.getResources().getDimensionPixelSize(R.dimen.map_height));
                mapLayoutParams.addRule(RelativeLayout.BELOW, R.id.header);
                mLayout.findViewById(R.id.map_layout).setLayoutParams(mapLayoutParams);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.map_layout);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.map_view_ad_margin_top),
                        0, mContext.getResources().getDimensionPixelSize(R.dimen.map_view_ad_margin_bottom));
                mAdView.setLayoutParams(params);

                mLayout.findViewById(R.id.header).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.footer).setVisibility(View.VISIBLE);

                int horizontalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                int verticalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
                mLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

                mTimestampLandscape.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The MapView and ad are resumed with the fragment. If tracking has already started, fresh
     * data is fetched at once; otherwise the stops callback will start tracking.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

        if (mMapView != null) {
            mMapView.onResume();
        }

        mPauseTracking = false;
        if (mIsInitialized) {
            getPredictionsByRoute();
        }
    }

    /**
     * Pauses the ad and map, and marks tracking as paused so getPredictionsByRoute skips its
     * requests until onResume.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }

        if (mMapView != null) {
            mMapView.onPause();
        }

        mPauseTracking = true;

        super.onPause();
    }

    /**
     * Starts a constant full-alpha animation on the overlay that is kept after it ends, before the
     * view is torn down.
     */
    @Override
    public void onDestroyView() {
        AlphaAnimation anim = new AlphaAnimation(1.f, 1.f);
        anim.setDuration(1000);
        anim.setFillAfter(true);

        if (mMapOverlay != null) {
            mMapOverlay.startAnimation(anim);
        }

        super.onDestroyView();
    }

    /**
     * Shutting down the scheduler stops new poll and clock runs. The preference listener is
     * removed to match the registration in onCreate. Any exception from destroying the ad or map
     * is printed and not thrown.
     */
    @Override
    public void onDestroy() {
        if (mScheduler != null) {
            mScheduler.shutdown();
        }
        Preferences.newInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        try {
            mAdView.destroy();
            mMapView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Passes low-memory notices on to the MapView, as its lifecycle requires.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Only writes the preference. The map and field updates happen in onSharedPreferenceChanged,
     * which therefore handles both these toggles and changes made elsewhere.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        Preferences pref = Preferences.newInstance();

        switch (buttonView.getId()) {
            case R.id.show_earth:
                pref.setIsMapModeSatellite(isChecked);
                break;
            case R.id.show_route:
                pref.setIsMapShowRoute(isChecked);
                break;
            case R.id.auto_zoom:
                pref.setIsMapAutoZoom(isChecked);
                break;
        }
    }

    /**
     * The alarm button opens one of three dialogs. If an alarm is already running, it offers to
     * replace it. Premium users always get the stop picker. Free users get the picker only if more
     * than 86,400,000 ms (24 h) have passed since their last alarm; otherwise they see the
     * restriction dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.data_status:
                if (hasError()) {
                    showError();
                }
                break;
            case R.id.alarm_button:
                if (mMainInterface != null) {
                    if (mMainInterface.isAlarmRunning()) {
                        showAlarmInProgressDialog();
                    } else {
                        if (mIsPremium) {
                            showAlarmStopsDialog(mStop);
                        } else {
                            // Free users get one alarm per 24 hours
                            Preferences pref = Preferences.newInstance();
                            long lastAlarmTimestamp = pref.getLastAlarmTimestamp();
                            // Example: if the last alarm was 36,000,000 ms (10 h) ago, the test
                            // fails and the dialog says the next alarm is possible in 14 h.
                            long timeCount = System.currentTimeMillis() - lastAlarmTimestamp;
                            if (timeCount > 86400000L) {
                                showAlarmStopsDialog(mStop);
                            } else {
                                showFreeAlarmRestrictionDialog(timeCount);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * A distance-unit change is checked on its own and re-renders the text. The other keys are
     * handled in an else-if chain. Each one updates its cached field, syncs its toggle, and
     * applies the change to the map, ads or screen-on flag.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preferences pref = Preferences.newInstance();

        if (key.equals(pref.DISTANCE_UNIT)) {
            mUnit = pref.getDistanceUnit();
            updateTextinfo(mTripInfo);
        }

        if (key.equals(pref.MAP_MODE_SATELLITE)) {
            mSatelliteMode = pref.getIsMapModeSatellite();
            ToggleButton satelliteModeButton = (ToggleButton) mLayout.findViewById(R.id.show_earth);
            satelliteModeButton.setChecked(mSatelliteMode);
            showSatelliteMode(mSatelliteMode);
        } else if (key.equals(pref.MAP_SHOW_ROUTE)) {
            mShowRoute = pref.getIsMapShowRoute();
            ToggleButton showRouteButton = (ToggleButton) mLayout.findViewById(R.id.show_route);
            showRouteButton.setChecked(mShowRoute);
            showRoute(mShowRoute);
        } else if (key.equals(pref.MAP_AUTO_ZOOM)) {
            mAutoZoom = pref.getIsMapAutoZoom();
            ToggleButton autoZoomButton = (ToggleButton) mLayout.findViewById(R.id.auto_zoom);
            autoZoomButton.setChecked(mAutoZoom);
            setAutoZoom(mAutoZoom);
            // Turning auto-zoom on or off re-frames the camera at once, either fitting the trip or
            // centring on the vehicle at the saved zoom.
            animateCamera(mTripInfo);
        } else if (key.equals(pref.PREMIUM_MODE)) {
            activatePremiumMode(pref.isPremiumMode());
        } else if (key.equals(pref.KEEP_SCREEN_ON)) {
            mKeepScreenOn = pref.getKeepScreenOn();
            if (mLayout != null) {
                mLayout.setKeepScreenOn(mKeepScreenOn);
            }
        }
    }

    /**
     * Records the spinner choice, which the alarm dialog's positive button uses as the alarm stop.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        mSelectedStop = (Stop) adapterView.getItemAtPosition(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The zoom is saved only when auto-zoom is off, so camera fits made by animateCamera do not
     * overwrite the user's chosen zoom.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Preferences pref = Preferences.newInstance();

        if (!mAutoZoom) {
            mZoom = cameraPosition.zoom;
            pref.setMapZoom(mZoom);
        }
    }

    private void showLoading(boolean show) {
        if (mMainInterface != null) {
            mMainInterface.showLoading(show);
        }
    }

    /**
     * Satellite mode uses the hybrid map type, which shows satellite images with labels.
     */
    private void showSatelliteMode(boolean showSatelliteMode) {
        if (showSatelliteMode) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * With auto-zoom on, the zoom controls and zoom gestures are turned off, so the fitted view is
     * not changed by hand.
     */
    private void setAutoZoom(boolean autoZoom) {
        mMap.getUiSettings().setZoomControlsEnabled(!autoZoom);
        mMap.getUiSettings().setZoomGesturesEnabled(!autoZoom);
    }

    /**
     * Calling this repeatedly is harmless. It adds lines only when none are drawn and removes all
     * of them when hiding. The size of mPolyline is the only record of whether they are drawn.
     */
    private synchronized void showRoute(boolean showRoute) {
        if (showRoute) {
            if ((mPolyline != null) && (mPolyline.size() == 0)) {
                for (PolylineOptions polylineOptions : mPolylineOptions) {
                    mPolyline.add(mMap.addPolyline(polylineOptions));
                }
            }
        } else {
            if ((mPolyline != null) && (mPolyline.size() > 0)) {
                for (Polyline polyline : mPolyline) {
                    polyline.remove();
                }
                mPolyline.clear();
            }
        }
    }

    /**
     * Runs in this order: route lines, text, stop markers (once per map), vehicle marker (created
     * or animated), then destination marker (once). One MarkerOptions object is reused, and its
     * position, icon and anchor are set again before each add.
     */
    private void showOnMap(TripInfo tripInfo) {
        if (mMap != null && tripInfo != null) {
            showRoute(mShowRoute);
            updateTextinfo(tripInfo);

            MarkerOptions options = new MarkerOptions();

            if (!mStopMarkersAdded) {
                for (Stop s : mStops) {
                    // Stop markers use the corrected coordinates and are centred on the point,
                    // unlike the vehicle and destination markers, which are anchored at the bottom
                    // centre.
                    LatLng stopLatLng = new LatLng(s.getCorrectedStop_Lat(), s.getCorrectedStop_Lon());
                    options.position(stopLatLng);
                    options.icon(mStopMarkerBitmapDescriptor);
                    options.anchor(0.5f, 0.5f);
                    mMap.addMarker(options);
                }

                mStopMarkersAdded = true;
            }

            TripInfo trip = tripInfo;
            Vehicle v = trip.getVehicle();

            // The first fix places the marker directly and moves the camera straight away, since
            // there is no earlier position to animate from.
            if (mVehicleMarker == null) {
                options.position(tripInfo.getVehiclePosition());
                options.icon(GreenLineTrackerUtils.GoogleMapsUtils.getMarker(mContext, R.drawable.marker_train,
                        R.drawable.marker_direction_arrow, v.getVehicle_Bearing()));
                options.anchor(0.5f, 1.f);
                mVehicleMarker = mMap.addMarker(options);
                animateCamera(trip);
            } else {
                // If a previous move is still running, this response's position is not shown. The
                // next poll moves the marker instead.
                if ((mVehicleMarkerAnimator == null) || (!mVehicleMarkerAnimator.isStarted())) {
                    mVehicleMarker.setIcon(GreenLineTrackerUtils.GoogleMapsUtils.getMarker(mContext, R.drawable.marker_train,
                            R.drawable.marker_direction_arrow, v.getVehicle_Bearing()));
                    mVehicleMarkerAnimator = GreenLineTrackerUtils.GoogleMapsUtils.MarkerAnimation.getMarkerAnimator(mVehicleMarker, trip.getVehiclePosition(),
                            new LatLngInterpolator.LinearFixed());
                    // If no animator is returned, only the camera is moved for this update.
                    if (mVehicleMarkerAnimator == null) {
                        animateCamera(trip);
                    } else {
                        mVehicleMarkerAnimator.setDuration(MARKER_ANIM_DURATION);
                        // The listener starts the camera move when the marker starts moving, so
                        // both take the same 1000 ms.
                        mVehicleMarkerAnimator.addListener(new VehicleMarkerAnimatorListener(trip));
                        mVehicleMarkerAnimator.start();
                    }
                }
            }

            // The destination marker is placed once and stays until the map is cleared after a
            // response with no matching vehicle.
            if (mDestinationMarker == null) {
                options.position(tripInfo.getDestinationStopPosition());
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_stop));
                options.anchor(0.5f, 1.f);
                mDestinationMarker = mMap.addMarker(options);
            }
        }
    }

    /**
     * With auto-zoom, the camera is fitted to the vehicle, the route stops from the next stop up
     * to but not including the selected stop, and the destination position. Without it, the camera
     * is centred on the vehicle at the saved zoom.
     */
    private void animateCamera(TripInfo trip) {
        if (trip != null && mMap != null) {
            CameraUpdate cameraUpdate;

            if (mAutoZoom) {
                ArrayList<LatLng> zoomPoints = new ArrayList<>();
                zoomPoints.add(trip.getVehiclePosition());
                Stop nextStop = trip.getNextStop();
                boolean canAddStop = false;
                // Example: stops A, B, C, D with next stop B and selected stop D. The loop adds B
                // and C, then stops at D; the destination point is added after the loop. If the
                // next stop comes after the selected stop in mStops, no stops are added.
                if (nextStop != null) {
                    // Include the stops from the next stop up to the selected stop
                    for (Stop s : mStops) {
                        LatLng stopLatLng = new LatLng(s.getCorrectedStop_Lat(), s.getCorrectedStop_Lon());

                        if (s.getStop_Id().equals(mStop.getStop_Id())) {
                            break;
                        }

                        if (s.getStop_Id().equals(nextStop.getStop_Id())) {
                            canAddStop = true;
                        }

                        if (canAddStop) {
                            zoomPoints.add(stopLatLng);
                        }
                    }
                }

                zoomPoints.add(trip.getDestinationStopPosition());

                // At least the vehicle and destination points are always passed, so the bounds
                // builder never gets an empty list from here.
                cameraUpdate = zoomToFitLatLongs(zoomPoints.toArray(new LatLng[zoomPoints.size()]));
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(trip.getVehiclePosition(), mZoom);
            }

            mMap.animateCamera(cameraUpdate, CAMERA_ANIM_DURATION, null);
        }
    }

    /**
     * Fills the title, head sign, timestamps, prediction line, current-position line and next-stop
     * line from one TripInfo. It also stores the destination prediction in mPrediction for the
     * per-second refresh.
     */
    private void updateTextinfo(TripInfo trip) {
        boolean isApproaching = false;
        boolean isArriving = false;

        if (trip != null) {
            mTitle.setText(trip.getTrip().getTrip_Name());
            mVehicleInfo.setText(Html.fromHtml(mContext.getString(R.string.head_sign,
                    trip.getVehicle().getVehicle_Label(), trip.getTrip().getTrip_Headsign())));
            // The vehicle timestamp is in seconds. It is turned into device-time milliseconds and
            // shown relative to now, abbreviated, with a minimum resolution of 0.
            CharSequence date = DateUtils.getRelativeTimeSpanString((trip.getVehicle().getVehicle_Timestamp() * 1000L) - getServerTimeDifference(),
                    System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
            mTimestamp.setText(date);
            mTimestampLandscape.setText(date);

            // The first prediction for the destination stop is used. timeToDestination is that
            // time minus now, in milliseconds. If the destination is also the next stop, ≤5000 ms
            // counts as arriving and ≤45000 ms as approaching. Example: 30000 ms gives approaching
            // and the "less than a minute" text; 90000 ms gives an ETA string.
            List<Prediction> predictions = trip.getTrip().getPredictions();
            if (predictions != null) {
                for (Prediction prediction : predictions) {
                    if (prediction.getStop_Id().equals(trip.getDestinationStop().getStop_Id())) {
                        mPrediction = prediction;
                        long timeToDestination = (prediction.getPre_DT() * 1000L) - mServerTimeDifference - System.currentTimeMillis();
                        if ((timeToDestination <= 5000) && trip.hasNextStop() && trip.getNextStop().getStop_Id().equals(prediction.getStop_Id())) {
                            isArriving = true;
                        } else if ((timeToDestination <= 45000) && trip.hasNextStop() && trip.getNextStop().getStop_Id().equals(prediction.getStop_Id())) {
                            isApproaching = true;
                        }

                        if (timeToDestination >= 60000) {
                            mPredictionInfo.setText(Html.fromHtml(mContext.getString(R.string.eta, trip.getDestinationStop().getName(),
                                    TimeUtils.getRelativeTimeSpanString(prediction.getPre_DT() * 1000L - mServerTimeDifference, System.currentTimeMillis()))));
                        } else {
                            mPredictionInfo.setText(Html.fromHtml(mContext.getString(R.string.arriving_in_less_than_minute, trip.getDestinationStop().getName())));
                        }

                        mPredictionInfo.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            // The unit label must match the unit passed to LatLonUtils.distance below.
            String unit = "";
            if (mUnit == 'M') {
                unit = "mi";
            } else {
                unit = "km";
            }

            // Order of precedence: at a stop, then approaching (only if not arriving), then
            // arriving, then distance to the next stop, then passed destination, otherwise the
            // line is hidden. Both the trip's own flags and the time-based flags above count.
            if (trip.isAtStop()) {
                mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.at_stop, trip.getClosestStop().getName())));
                mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.green));
                mCurrentInfo.setVisibility(View.VISIBLE);
            } else if ((trip.isApproaching() || isApproaching) && !isArriving) {
                mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.approaching, trip.getNextStop().getName())));
                mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.approaching));
                mCurrentInfo.setVisibility(View.VISIBLE);
            } else if (trip.isArriving() || isArriving) {
                mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.arriving_at, trip.getNextStop().getName())));
                mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.green));
                mCurrentInfo.setVisibility(View.VISIBLE);
            } else {
                if (trip.hasNextStop()) {
                    // Rounds to two decimals: 1.23456 becomes 123.456, then 123, then 1.23.
                    double distanceToNextStop = Math.round(LatLonUtils.distance(trip.getDistanceToNextStop(), mUnit) * 100d) / 100d;
                    mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.next_stop_info,
                            trip.getNextStop().getName(), String.valueOf(distanceToNextStop), unit)));
                    mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
                    mCurrentInfo.setVisibility(View.VISIBLE);
                } else if (trip.hasPassedDestination()) {
                    mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.has_passed, trip.getDestinationStop().getName())));
                    mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.error_red));
                    mCurrentInfo.setVisibility(View.VISIBLE);
                } else {
                    mCurrentInfo.setVisibility(View.GONE);
                }
            }

            // Once the destination is passed, this block is skipped and the next-stop line keeps
            // its previous text and visibility.
            if (!trip.hasPassedDestination()) {
                // When the next stop is the destination, the vehicle is not nearest to it, and the
                // vehicle is at, approaching or arriving at a stop, this shows the destination
                // distance. Otherwise, if the destination is still some stops away and stops are
                // known, it shows the stop count and distance.
                if (trip.isNextStopDestinationStop() && !trip.getClosestStop().getStop_Id().equals(trip.getDestinationStop().getStop_Id()) &&
                        (trip.isAtStop() || trip.isApproaching() || trip.isArriving())) {
                    double distanceToDestination = Math.round(LatLonUtils.distance(trip.getDistanceToDestination(), mUnit) * 100d) / 100d;
                    mNextStopInfo.setText(mContext.getString(R.string.next_stop_info,
                            trip.getNextStop().getName(), String.valueOf(distanceToDestination), unit));
                    mNextStopInfo.setVisibility(View.VISIBLE);
                } else if (!trip.isAtDestination() && !trip.isNextStopDestinationStop() && mStops.size() != 0) {
                    double distanceToDestination = Math.round(LatLonUtils.distance(trip.getDistanceToDestination(), mUnit) * 100d) / 100d;
                    mNextStopInfo.setText(mContext.getString(R.string.more_stops_to_destination,
                            trip.getNumOfStopsToDestination(), trip.getDestinationStop().getName(),
                            String.valueOf(distanceToDestination), unit));
                    mNextStopInfo.setVisibility(View.VISIBLE);
                } else {
                    mNextStopInfo.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds bounds around all the points and fits them into the map's measured size with
     * mMapPadding. Before layout the width is 0 and bounds cannot be fitted, so the first point is
     * centred at the saved zoom instead.
     */
    private CameraUpdate zoomToFitLatLongs(LatLng... latlng) {
        CameraUpdate cameraUpdate;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng l : latlng) {
            b.include(l);
        }

        LatLngBounds bounds = b.build();

        int width = mMapView.getWidth();
        int height = mMapView.getHeight();

        // Bounds need a measured map view; fall back to a plain zoom before layout
        if (width == 0) {
            cameraUpdate = (latlng.length == 0) ?
                    CameraUpdateFactory.zoomTo(mZoom) : CameraUpdateFactory.newLatLngZoom(latlng[0], mZoom);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, mMapPadding);
        }

        return cameraUpdate;
    }

    /**
     * Passes whether ads should show, the reverse of the premium flag, to the ads helper.
     */
    private void activatePremiumMode(boolean isPremium) {
        if (isPremium) {
            GreenLineTrackerUtils.Ads.showAds(mAdView, false);
        } else {
            GreenLineTrackerUtils.Ads.showAds(mAdView, true);
        }
    }

    /**
     * Runs only once, when the stops have loaded. It hides loading and requests predictions at
     * once. Then it polls every Constants.MBTA_REQUESTS_INTERVAL ms after one interval, and every
     * second updates the timestamps and prediction line. Views are changed only inside a runnable
     * posted to mTimestamp, because scheduler threads must not touch views.
     */
    private void startTracking() {
        if (!mIsInitialized) {
            mIsInitialized = true;
            showLoading(false);
            mService.getPredictionsByRoute(mRouteId, new PredictionsByRouteCallback());
            mScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mService.getPredictionsByRoute(mRouteId, new PredictionsByRouteCallback());
                }
            }, Constants.MBTA_REQUESTS_INTERVAL, Constants.MBTA_REQUESTS_INTERVAL, TimeUnit.MILLISECONDS);
            mScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mTimestamp.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mTripInfo != null) {
                                CharSequence date = DateUtils.getRelativeTimeSpanString((mTripInfo.getVehicle().getVehicle_Timestamp() * 1000L) - getServerTimeDifference(),
                                        System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
                                mTimestamp.setText(date);
                                mTimestampLandscape.setText(date);
                                updatePredictionInfo(mPrediction, mTripInfo);
                            }
                        }
                    });
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Gives a countdown between polls. It uses the same 5 s, 45 s and 60 s thresholds as
     * updateTextinfo, but with the stored prediction and the current time. It changes the
     * current-position line only to approaching or arriving, and only when the trip is not at a
     * stop, so other states keep the text from the last response.
     */
    private void updatePredictionInfo(Prediction prediction, TripInfo trip) {
        boolean isApproaching = false;
        boolean isArriving = false;

        if (prediction == null) {
            mPredictionInfo.setVisibility(View.GONE);
        } else {
            long timeToDestination = (prediction.getPre_DT() * 1000L) - mServerTimeDifference - System.currentTimeMillis();
            if ((timeToDestination <= 5000) && trip.hasNextStop() && trip.getNextStop().getStop_Id().equals(prediction.getStop_Id())) {
                isArriving = true;
            } else if ((timeToDestination <= 45000) && trip.hasNextStop() && trip.getNextStop().getStop_Id().equals(prediction.getStop_Id())) {
                isApproaching = true;
            }

            if (timeToDestination >= 60000) {
                mPredictionInfo.setText(Html.fromHtml(mContext.getString(R.string.eta, trip.getDestinationStop().getName(),
                        TimeUtils.getRelativeTimeSpanString(prediction.getPre_DT() * 1000L - mServerTimeDifference, System.currentTimeMillis()))));
            } else {
                mPredictionInfo.setText(Html.fromHtml(mContext.getString(R.string.arriving_in_less_than_minute, trip.getDestinationStop().getName())));
            }

            mPredictionInfo.setVisibility(View.VISIBLE);

            if (!trip.isAtStop()) {
                if ((trip.isApproaching() || isApproaching) && !isArriving) {
                    mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.approaching, trip.getNextStop().getName())));
                    mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.approaching));
                    mCurrentInfo.setVisibility(View.VISIBLE);
                } else if (trip.isArriving() || isArriving) {
                    mCurrentInfo.setText(Html.fromHtml(mContext.getString(R.string.arriving_at, trip.getNextStop().getName())));
                    mCurrentInfo.setTextColor(mContext.getResources().getColor(R.color.green));
                    mCurrentInfo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unless tracking is paused, this shows the loading animation on the status view and requests
     * the route's predictions, which PredictionsByRouteCallback handles.
     */
    private void getVehiclesByRoute() {
        if (!mPauseTracking) {
            mDataStatus.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable d = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.loading);
                    mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    d.start();
                }
            });

            mService.getPredictionsByRoute(mRouteId, new PredictionsByRouteCallback());
        }
    }

    /**
     * The loading drawable is posted to the status view, so this can be called off the UI thread.
     * The callback later swaps it for the ok or error icon.
     */
    private void getPredictionsByRoute() {
        if (!mPauseTracking) {
            mDataStatus.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable d = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.loading);
                    mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    d.start();
                }
            });

            mService.getPredictionsByRoute(mRouteId, new PredictionsByRouteCallback());
        }
    }

    /**
     * Returns 0 when there is no host interface, so times are then used without correction.
     */
    private long getServerTimeDifference() {
        return (mMainInterface != null) ? mMainInterface.getServerTimeDifference() : 0;
    }

    /**
     * The message shows how long until 24 h have passed since the last alarm. Example: with
     * timeCount 36,000,000 ms, the target is 50,400,000 ms (14 h) from now. "Upgrade" asks the
     * host for premium.
     */
    private void showFreeAlarmRestrictionDialog(long timeCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.alarm_icon);
        builder.setTitle(mContext.getString(R.string.setting_alarm));
        long currentTime = System.currentTimeMillis();
        builder.setMessage(mContext.getString(R.string.free_alarm_restriction,
                DateUtils.getRelativeTimeSpanString(86400000L - timeCount + currentTime, currentTime, 0L)));
        builder.setNegativeButton(mContext.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mContext.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mMainInterface != null) {
                    mMainInterface.requestPremium();
                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
    }

    /**
     * "Yes" cancels the running alarm and goes straight to the stop picker for the selected stop.
     */
    private void showAlarmInProgressDialog() {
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
                if (mMainInterface != null) {
                    mMainInterface.cancelAlarm();
                }

                showAlarmStopsDialog(mStop);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The spinner lists mStops, built with the selected stop as the adapter's destination. Its
     * selection reaches mSelectedStop through onItemSelected. On confirm, the chosen stop takes
     * the destination's direction before both are passed to setAlarm.
     */
    private void showAlarmStopsDialog(Stop stop) {
        final Stop destination = stop;
        final ArrayStopsAdapter adapter =
                new ArrayStopsAdapter(mContext, stop, mStops);
        LinearLayout view = (LinearLayout) LayoutInflater
                .from(mContext)
                .inflate(R.layout.dialog_spinner_view, null);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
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
                if (mMainInterface != null && mSelectedStop != null) {
                    mSelectedStop.setStop_Direction(destination.getStop_Direction());
                    mMainInterface.setAlarm(mSelectedStop, destination);
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private boolean hasError() {
        return mError != null;
    }

    /**
     * First tries to read the error response body as an XML error with the Simple XML serializer
     * and show its message. If there is no body or it cannot be parsed, a generic message is
     * chosen by error kind: network errors get their own text, and all others get the
     * unknown-error text.
     */
    private void showError() {
        RetrofitError error = mError;

        if (error != null) {
            if (error.getResponse() != null) {
                try {
                    Serializer serializer = new Persister();
                    net.obtaria.greenlinetracker.models.Error mbtaError =
                            serializer.read(net.obtaria.greenlinetracker.models.Error.class,
                                    GreenLineTrackerUtils.IO.getInputStreamAsString(error.getResponse().getBody().in()));
                    if (mMainInterface != null) {
                        mMainInterface.showError(mbtaError.getMessage(), true);
                    }
                    return;
                } catch (IOException e) {
                } catch (Exception e) {

                }
            }

            switch (error.getKind()) {
                case NETWORK:
                    if (mMainInterface != null) {
                        mMainInterface.showError(mContext.getString(R.string.network_error), true);
                    }
                    break;
                default:
                    if (mMainInterface != null) {
                        mMainInterface.showError(mContext.getString(R.string.unknown_error), true);
                    }
                    break;
            }
        }
    }

    /**
     * Starts the camera move when the marker animation starts, so the view follows the vehicle as
     * it moves.
     */
    private class VehicleMarkerAnimatorListener implements Animator.AnimatorListener {
        private TripInfo mTripInfo;

        public VehicleMarkerAnimatorListener(TripInfo tripInfo) {
            mTripInfo = tripInfo;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            animateCamera(mTripInfo);
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * A view animation only changes how the view is drawn. At the end this sets the real alpha, so
     * later checks such as the one in onActivityCreated see the final value.
     */
    private class AlphaAnimationListener implements Animation.AnimationListener {
        private View mView;
        private float mAlphaAfter;

        public AlphaAnimationListener(View v, float alphaAfter) {
            mView = v;
            mAlphaAfter = alphaAfter;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mView.setAlpha(mAlphaAfter);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Takes the stop list of the block whose direction matches mDirection; if several match, the
     * last one wins. If none match, mStops stays the empty list from onCreate. It applies the
     * corrected coordinates, hides the alarm button when there are no stops, and starts tracking.
     */
    private class StopsByRouteCallback implements Callback<StopsByRoute> {

        public StopsByRouteCallback() {

        }

        @Override
        public void success(StopsByRoute stopsByRoute, Response response) {
            mError = null;

            for (int i = 0; i < stopsByRoute.getDirection().size(); ++i) {
                if (stopsByRoute.getDirection().get(i).getDirection_Id() == mDirection) {
                    mStops = (ArrayList<Stop>) stopsByRoute.getDirection().get(i).getStop();
                }
            }

            for (Stop stop : mStops) {
                CorrectedStop correctedStop = mCorrectedStops.get(stop.getStop_Id());
                if (correctedStop != null) {
                    stop.setCorrectedStop_Lat(correctedStop.getLatitude());
                    stop.setCorrectedStop_Lon(correctedStop.getLongitude());
                }
            }

            if (mStops.size() == 0) {
                mAlarmButton.setVisibility(View.GONE);
            }

            startTracking();
        }

        @Override
        public void failure(RetrofitError error) {
            showLoading(false);
            mError = error;
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mContext.getResources().getDrawable(R.drawable.status_error), null);
        }
    }

    /**
     * Handles each predictions response. It marks the data as fresh, finds the tracked vehicle's
     * trip, trims the branch stops, and redraws. If the vehicle is missing, it resets the map and
     * text.
     */
    private class PredictionsByRouteCallback implements Callback<PredictionsByRoute> {

        @Override
        public void success(PredictionsByRoute predictionsByRoute, Response response) {
            mError = null;

            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mContext.getResources().getDrawable(R.drawable.status_ok), null);

            Trip trip = null;
            Vehicle vehicle = null;

            mPrediction = null;

            // trip keeps the last trip scanned even when nothing matches, so the vehicle check
            // below decides whether the vehicle was found. Trips without a vehicle are skipped.
            outter:
            for (int i = 0; i < predictionsByRoute.getDirection().size(); ++i) {
                if (predictionsByRoute.getDirection().get(i).getDirection_Id() == mDirection) {
                    for (int j = 0; j < predictionsByRoute.getDirection().get(i).getTrip().size(); ++j) {
                        trip = predictionsByRoute.getDirection().get(i).getTrip().get(j);
                        Vehicle v = trip.getVehicle();
                        if (v != null && v.getVehicle_Id().equals(mVehicleId)) {
                            trip.setRoute_Id(predictionsByRoute.getRoute_Id());
                            vehicle = v;
                            break outter;
                        }
                    }
                }
            }

            if ((trip != null) && (vehicle != null)) {
                boolean removeAshmont = false;
                boolean removeBraintree = false;

                // The first branch-specific stop in the predictions tells which branch the trip serves
                List<Prediction> predictions = trip.getPredictions();
                if (predictions != null) {
                    for (Prediction prediction : predictions) {
                        if (mAshmontStops.contains(prediction.getStop_Id())) {
                            removeBraintree = true;
                            break;
                        }

                        if (mBraintreeStops.contains(prediction.getStop_Id())) {
                            removeAshmont = true;
                            break;
                        }
                    }
                }

                ArrayList<Stop> removeStops = new ArrayList<>();

                if (removeAshmont) {
                    for (Stop stop : mStops) {
                        if (mAshmontStops.contains(stop.getStop_Id())) {
                            removeStops.add(stop);
                        }
                    }
                } else if (removeBraintree) {
                    for (Stop stop : mStops) {
                        if (mBraintreeStops.contains(stop.getStop_Id())) {
                            removeStops.add(stop);
                        }
                    }
                }

                mStops.removeAll(removeStops);
                // The TripInfo is built from the matched trip, the selected stop and the trimmed
                // stop list, and the next showOnMap call renders it.
                mTripInfo = new TripInfo(trip, mStop, mStops);
                showOnMap(mTripInfo);
            } else {
                // With no matching vehicle, the map and marker state are reset so the next match
                // rebuilds everything from scratch. The "no data" error is shown only if no error
                // is already on screen.
                mTripInfo = null;
                if (mMap != null) {
                    mMap.clear();
                }
                if (mPolyline != null) {
                    // map.clear has already removed the drawn lines. Emptying the list lets
                    // showRoute add them again.
                    mPolyline.clear();
                }
                mVehicleMarker = null;
                mDestinationMarker = null;
                mStopMarkersAdded = false;
                mTimestamp.setText("");
                mTimestampLandscape.setText("");
                mCurrentInfo.setText("");
                mNextStopInfo.setText("");
                mPredictionInfo.setText("");

                if (mMainInterface != null && !mMainInterface.isShowingError()) {
                    mMainInterface.showError(mContext.getString(R.string.no_data_for_vehicle, mVehicleId), true);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            mError = error;
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mContext.getResources().getDrawable(R.drawable.status_error), null);
        }
    }

    /**
     * Handles a vehicles-by-route response. It looks up the trip for mVehicleId in mDirection the
     * same way, but builds TripInfo from mStops without branch trimming. On a miss it clears the
     * map and the text fields.
     */
    private class VehiclesByRouteCallback implements Callback<VehiclesByRoute> {

        @Override
        public void success(VehiclesByRoute vehiclesByRoute, Response response) {
            mError = null;

            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mContext.getResources().getDrawable(R.drawable.status_ok), null);

            Trip trip = null;
            Vehicle vehicle = null;

            outter:
            for (int i = 0; i < vehiclesByRoute.getDirection().size(); ++i) {
                if (vehiclesByRoute.getDirection().get(i).getDirection_Id() == mDirection) {
                    for (int j = 0; j < vehiclesByRoute.getDirection().get(i).getTrip().size(); ++j) {
                        trip = vehiclesByRoute.getDirection().get(i).getTrip().get(j);
                        Vehicle v = trip.getVehicle();
                        if (v.getVehicle_Id().equals(mVehicleId)) {
                            vehicle = v;
                            break outter;
                        }
                    }
                }
            }

            if ((trip != null) && (vehicle != null)) {
                mTripInfo = new TripInfo(trip, mStop, mStops);
                showOnMap(mTripInfo);
            } else {
                mMap.clear();
                mTripInfo = null;
                mTimestamp.setText("");
                mTimestampLandscape.setText("");
                mCurrentInfo.setText("");
                mNextStopInfo.setText("");

                if (mMainInterface != null && !mMainInterface.isShowingError()) {
                    mMainInterface.showError(mContext.getString(R.string.no_data_for_vehicle, mVehicleId), true);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            mError = error;
            mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mContext.getResources().getDrawable(R.drawable.status_error), null);
        }
    }
}
