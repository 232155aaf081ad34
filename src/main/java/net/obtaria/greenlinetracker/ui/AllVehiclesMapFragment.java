/*
 * Shows a full-screen landscape map of live vehicle positions for the route ids in a string array
 * resource, with stop labels and route lines built from waypoint resources. onAttach switches the
 * window to fullscreen landscape, onCreate reads preferences and builds the route lines,
 * onCreateView inflates the layout once and reuses it because the instance is retained, and
 * onActivityCreated starts tracking a single time. Tracking fetches stops per route and polls
 * predictions at a fixed rate; each successful poll replaces mRoutesAndVehicles, and showOnMap
 * matches markers to vehicles by id and animates moved ones. A one-second task refreshes open info
 * windows so ETA text stays current. Toggle buttons only write preferences, and the preference
 * listener then updates fields, buttons and the map.
 */
package net.obtaria.greenlinetracker.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.AllVehiclesMapInfoWindowAdapter;
import net.obtaria.greenlinetracker.interfaces.LatLngInterpolator;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.CorrectedStop;
import net.obtaria.greenlinetracker.models.Prediction;
import net.obtaria.greenlinetracker.models.PredictionsByRoute;
import net.obtaria.greenlinetracker.models.PredictionsByRoutes;
import net.obtaria.greenlinetracker.models.Route;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.models.Vehicle;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;
import net.obtaria.greenlinetracker.utils.TimeUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AllVehiclesMapFragment extends BaseFragment implements
		LocationSource, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		View.OnClickListener, GoogleMap.OnCameraChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; the permission
	 * requested under this code is coarse location.
	 */
	public static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Length in milliseconds of each marker move animation.
	 */
	private static int MARKER_ANIM_DURATION = 1000;
	/**
	 * Used both when the location client connects and after a late permission grant, so both paths
	 * request the same balanced-power updates.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	private AdView mAdView = null;
	private View mLayout = null;
	/**
	 * Latest subway route list from the predictions poll, read by showOnMap on preference changes
	 * and by the once-per-second info window refresh.
	 */
	List<Route> mRoutesAndVehicles = null;
	/**
	 * Route ids joined with commas, for example ids "a" and "b" give "a,b"; an empty value stops
	 * getPredictionsByRoutes from polling.
	 */
	private String mRoutesParam = "";
	private MainInterface mMainInterface = null;
	private MapView mMapView;
	private GoogleMap mMap;
	/**
	 * Vehicle markers keyed by vehicle id; showOnMap swaps in a new map on each pass, so it holds
	 * only vehicles in the directions shown last.
	 */
	private HashMap<String, Marker> mVehicleMarkers;
	/**
	 * Move animators keyed by vehicle id, rebuilt together with mVehicleMarkers so a running
	 * animation is not restarted.
	 */
	private HashMap<String, ObjectAnimator> mVehicleAnimators;
	/**
	 * Stop label markers keyed by stop id; created in getStops, so nothing may use it before
	 * startTracking has run.
	 */
	private HashMap<String, Marker> mStopMarkers;
	/**
	 * Last poll failure; while it is non-null, tapping the status view shows a message. Any
	 * successful callback clears it.
	 */
	private RetrofitError mError = null;
	private MBTAService mService;
	private String[] mRoutes = null;
	private GoogleApiClient mGoogleApiClient;
	private Context mContext;
	private TextView mDataStatus;
	private View mMapOverlay;
	/**
	 * Milliseconds subtracted from server prediction times to line them up with the local clock;
	 * taken from the host once in onCreate.
	 */
	private long mServerTimeDifference = 0;
	/**
	 * Route lines built once in onCreate and added to the map only when the layout is first
	 * inflated.
	 */
	private ArrayList<PolylineOptions> mPolylineOptions = null;
	private ArrayList<PredictionsByRoute> mPredictions = null;
	/**
	 * Stops from all routes keyed by stop id; when an id repeats, the first stop seen is kept.
	 */
	private HashMap<String, Stop> mStops = null;
	private boolean mSatelliteMode;
	private boolean mShowDirection0;
	private boolean mShowDirection1;
	private boolean mAutoZoom;
	/**
	 * Saved camera zoom, restored on start and used by zoomToFitLatLongs when the map has no size
	 * yet.
	 */
	private float mZoom;
	private boolean mIsPremium;
	/**
	 * Pixel padding kept around the vehicle bounds when the camera is fitted.
	 */
	private int mMapPadding = 0;
	/**
	 * Set by startTracking so stop loading and scheduling happen once per retained instance;
	 * onResume uses it to poll at once.
	 */
	private boolean mIsInitialized = false;
	/**
	 * True from onPause until onResume; the scheduler keeps firing, but getPredictionsByRoutes
	 * skips its request while this is set.
	 */
	private boolean mPauseTracking = false;
	/**
	 * Runs the two fixed-rate tasks from startTracking; shut down in onDestroy.
	 */
	private ScheduledExecutorService mScheduler;
	/**
	 * The first batch of vehicles fits the camera even with auto zoom off; later batches refit
	 * only under auto zoom.
	 */
	private boolean mZoomInitialized = false;
	private boolean mKeepScreenOn = false;
	private int mPredictionsByRoutesCallbackCount = 0;
	/**
	 * The map's my-location callback, set in activate and cleared in deactivate; fused location
	 * fixes are dropped while it is null.
	 */
	private OnLocationChangedListener mMapLocationListener = null;

	/**
	 * Creates the fragment with an empty arguments bundle.
	 */
	public static AllVehiclesMapFragment getInstance() {
		AllVehiclesMapFragment fragment = new AllVehiclesMapFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		// Only a host that implements MainInterface is kept; otherwise a removal is committed, but
		// the window changes below still run.
		if (context instanceof MainInterface) {
			mMainInterface = (MainInterface) getActivity();
			mContext = context;
		} else {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
		}
		// Landscape, fullscreen and low-profile bars are undone in onDestroy by sensor
		// orientation, force-not-fullscreen and visible system UI.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Low-profile system UI dims the status and navigation bars and exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActivity().getWindow()
					.getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (MapsInitializer.initialize(mContext) != 0) {
			((MainActivity) mContext).getSupportFragmentManager()
					.beginTransaction().remove(this).commit();
		}
		// Fused location client: connected in onResume, disconnected in onPause, and onConnected
		// asks it for updates.
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		if (mMainInterface != null) {
			mServerTimeDifference = mMainInterface.getServerTimeDifference();
		}
		mVehicleMarkers = new HashMap<String, Marker>();
		mVehicleAnimators = new HashMap<String, ObjectAnimator>();
		mPolylineOptions = new ArrayList<PolylineOptions>();
		mPredictions = new ArrayList<PredictionsByRoute>();
		mMapPadding = mContext.getResources().getDimensionPixelSize(
				R.dimen.map_padding);
		mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter()
				.create(MBTAService.class);
		// One thread for each fixed-rate task started in startTracking.
		mScheduler = Executors.newScheduledThreadPool(2);
		Preferences pref = Preferences.newInstance();
		// Registered here and unregistered in onDestroy; each toggle change reaches the fragment
		// through this listener.
		pref.getPreferences().registerOnSharedPreferenceChangeListener(this);
		mSatelliteMode = pref.getIsMapModeSatellite();
		mShowDirection0 = pref.getMapShowDirection0();
		mShowDirection1 = pref.getMapShowDirection1();
		mAutoZoom = pref.getIsMapAutoZoom();
		mZoom = pref.getMapZoom();
		mIsPremium = pref.isPremiumMode();
		mKeepScreenOn = pref.getKeepScreenOn();
		// Each route id gets its own stops request, while the joined form feeds the single
		// combined predictions request.
		mRoutes = mContext.getResources().getStringArray(R.array.red_line_routes);
		mRoutesParam = TextUtils.join(",", mRoutes);
		// Each waypoint entry is "lat,lon" split at the first comma, so "42.1,-71.0" gives the
		// point 42.1, -71.0; a malformed number makes parseDouble throw.
		ArrayList<LatLng> waypoints = new ArrayList<LatLng>();
		String[] lineWaypoints = mContext.getResources().getStringArray(R.array.red_ashmont_line_waypoints);
		if (lineWaypoints != null) {
			int length = lineWaypoints.length;
			for (int i = 0; i < length; i++) {
				String[] latLng = lineWaypoints[i].split(",", 2);
				waypoints.add(new LatLng(Double.parseDouble(latLng[0]),
						Double.parseDouble(latLng[1])));
			}
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.color(mContext.getResources().getColor(R.color.polyline));
			polylineOptions.width(mContext.getResources().getDimensionPixelSize(R.dimen.polyline_width));
			polylineOptions.add(waypoints.toArray(new LatLng[waypoints.size()]));
			mPolylineOptions.add(polylineOptions);
		}
		// The same list is reused for the second line; clearing it keeps the first line's points
		// out of the second, and the first line was already given its own array by toArray.
		waypoints.clear();
		lineWaypoints = mContext.getResources().getStringArray(R.array.red_braintree_line_waypoints);
		if (lineWaypoints != null) {
			int length = lineWaypoints.length;
			for (int i = 0; i < length; i++) {
				String[] latLng = lineWaypoints[i].split(",", 2);
				waypoints.add(new LatLng(Double.parseDouble(latLng[0]),
						Double.parseDouble(latLng[1])));
			}
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.color(mContext.getResources().getColor(R.color.polyline));
			polylineOptions.width(mContext.getResources().getDimensionPixelSize(R.dimen.polyline_width));
			polylineOptions.add(waypoints.toArray(new LatLng[waypoints.size()]));
			mPolylineOptions.add(polylineOptions);
		}
		// The retained instance keeps its layout, markers, scheduler and data across configuration
		// changes, which is why onCreateView reuses mLayout.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// A reused layout may still sit in the old container; it is detached first because a view
		// with a parent cannot be added to another parent.
		if (mLayout != null) {
			ViewGroup parent = (ViewGroup) mLayout.getParent();
			if (parent != null) {
				parent.removeView(mLayout);
			}
			ViewTreeObserver viewTreeObserver = mMapView.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									mMapView.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									mMapView.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}
							}
						});
			}
			mLayout.setKeepScreenOn(mKeepScreenOn);
		} else {
			// First creation: inflate, set each toggle from its preference, then build the map.
			mLayout = inflater.inflate(R.layout.all_vehicles_map_fragment,
					container, false);
			mLayout.setKeepScreenOn(mKeepScreenOn);
			mAdView = (AdView) mLayout.findViewById(R.id.ad_view);
			activatePremiumMode(mIsPremium);
			mDataStatus = (TextView) mLayout.findViewById(R.id.data_status);
			mDataStatus.setOnClickListener(this);
			ToggleButton satelliteModeButton = (ToggleButton) mLayout
					.findViewById(R.id.show_earth);
			// The checked state is set before the listener is attached, so setting the starting
			// value does not write it back to preferences.
			satelliteModeButton.setChecked(mSatelliteMode);
			satelliteModeButton.setOnCheckedChangeListener(this);
			ToggleButton direction0 = (ToggleButton) mLayout
					.findViewById(R.id.direction_0);
			direction0.setChecked(mShowDirection0);
			direction0.setOnCheckedChangeListener(this);
			ToggleButton direction1 = (ToggleButton) mLayout
					.findViewById(R.id.direction_1);
			direction1.setChecked(mShowDirection1);
			direction1.setOnCheckedChangeListener(this);
			ToggleButton autoZoomButton = (ToggleButton) mLayout
					.findViewById(R.id.auto_zoom);
			autoZoomButton.setChecked(mAutoZoom);
			autoZoomButton.setOnCheckedChangeListener(this);
			mMapOverlay = mLayout.findViewById(R.id.map_view_overlay);
			mMapView = (MapView) mLayout.findViewById(R.id.google_map);
			// MapView needs its lifecycle forwarded: onCreate here, and onResume, onPause,
			// onDestroy and onLowMemory in the matching methods.
			mMapView.onCreate(savedInstanceState);
			mMap = mMapView.getMap();
			showSatelliteMode(mSatelliteMode);
			// With the fragment as location source, the map's location dot moves on the fixes
			// relayed by onLocationChanged.
			mMap.setLocationSource(this);
			// Without coarse location the layer stays off until onRequestPermissionsResult reports
			// a grant.
			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
			} else {
				askForPermission();
			}
			mMap.setInfoWindowAdapter(new AllVehiclesMapInfoWindowAdapter(
					(LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
			// Lines are added only on first inflation; a reused layout already carries them.
			for (PolylineOptions polylineOptions : mPolylineOptions) {
				mMap.addPolyline(polylineOptions);
			}
		}
		return mLayout;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host toolbar is hidden while the map shows and restored in onDestroy.
		mMainInterface.showToolbar(false);
		// Fades the overlay from opaque to clear over one second after a 250 ms delay; fill-after
		// keeps it clear when done.
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		anim.setStartOffset(250);
		mMapOverlay.startAnimation(anim);
		ViewTreeObserver viewTreeObserver = mMapView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								mMapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							} else {
								mMapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							}
						}
					});
		}
		// Applies the saved zoom before any vehicle fit.
		mMap.animateCamera(CameraUpdateFactory.zoomTo(mZoom));
		// From here on, camera moves save the zoom while auto zoom is off.
		mMap.setOnCameraChangeListener(this);
		// Later recreations of the retained instance skip this, so tasks are never scheduled
		// twice.
		if (!mIsInitialized) {
			startTracking();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
		if (mMapView != null) {
			mMapView.onResume();
		}
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
		// The flag is cleared before polling because getPredictionsByRoutes checks it.
		// onActivityCreated runs before onResume, so startTracking has set mIsInitialized by the
		// first resume, and that resume polls at once instead of waiting a full interval.
		mPauseTracking = false;
		if (mIsInitialized) {
			getPredictionsByRoutes();
		}
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		if (mMapView != null) {
			mMapView.onPause();
		}
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		// Stops new poll requests; the one-second refresh keeps running on the last data.
		mPauseTracking = true;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Shutting down the pool cancels further runs of both fixed-rate tasks.
		if (mScheduler != null) {
			mScheduler.shutdown();
		}
		Preferences.newInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Window and toolbar changes are undone only while the fragment is still attached to an
		// activity.
		Activity parent = getActivity();
		if (parent != null) {
			parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getActivity().getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			if (mMainInterface != null) {
				mMainInterface.showToolbar(true);
			}
		}
		if (mAdView != null) {
			mAdView.destroy();
		}
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// MapView needs low-memory calls forwarded as well.
		mMapView.onLowMemory();
	}

	/**
	 * Only writes the preference; onSharedPreferenceChanged then updates the field and the map, so
	 * a toggle and a preference edit take the same path.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Preferences pref = Preferences.newInstance();
		switch (buttonView.getId()) {
		case R.id.show_earth:
			pref.setIsMapModeSatellite(isChecked);
			break;
		case R.id.direction_0:
			pref.setMapShowDirection0(isChecked);
			break;
		case R.id.direction_1:
			pref.setMapShowDirection1(isChecked);
			break;
		case R.id.auto_zoom:
			pref.setIsMapAutoZoom(isChecked);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.data_status:
			// Details are shown only after a failed poll; otherwise the tap does nothing.
			if (hasError()) {
				showError();
			}
			break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preferences pref = Preferences.newInstance();
		// Each branch re-reads its value, syncs its toggle and redraws. Calling setChecked with
		// the value the button already holds does not fire onCheckedChanged again, so there is no
		// loop.
		if (key.equals(pref.MAP_MODE_SATELLITE)) {
			mSatelliteMode = pref.getIsMapModeSatellite();
			ToggleButton satelliteModeButton = (ToggleButton) mLayout
					.findViewById(R.id.show_earth);
			satelliteModeButton.setChecked(mSatelliteMode);
			showSatelliteMode(mSatelliteMode);
		} else if (key.equals(pref.MAP_SHOW_DIRECTION_0)) {
			mShowDirection0 = pref.getMapShowDirection0();
			ToggleButton showDirection0 = (ToggleButton) mLayout
					.findViewById(R.id.direction_0);
			showDirection0.setChecked(mShowDirection0);
			// Redraws from the last data so markers in a hidden direction are removed and those in
			// a shown direction are added; showOnMap ignores a null or empty list.
			showOnMap(mRoutesAndVehicles);
		} else if (key.equals(pref.MAP_SHOW_DIRECTION_1)) {
			mShowDirection1 = pref.getMapShowDirection1();
			ToggleButton showDirection1 = (ToggleButton) mLayout
					.findViewById(R.id.direction_1);
			showDirection1.setChecked(mShowDirection1);
			showOnMap(mRoutesAndVehicles);
		} else if (key.equals(pref.MAP_AUTO_ZOOM)) {
			mAutoZoom = pref.getIsMapAutoZoom();
			ToggleButton autoZoomButton = (ToggleButton) mLayout
					.findViewById(R.id.auto_zoom);
			autoZoomButton.setChecked(mAutoZoom);
			// Turning auto zoom on refits the camera to the shown vehicles at once.
			showOnMap(mRoutesAndVehicles);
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
	 * Required by the interface; both selection callbacks are empty.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * The zoom is saved only when auto zoom is off, so fitted zooms never replace the user's saved
	 * zoom.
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
	 * Hybrid is satellite imagery with road and label overlays.
	 */
	private void showSatelliteMode(boolean showSatelliteMode) {
		if (showSatelliteMode) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	/**
	 * Runs on the UI thread each second. It touches only markers whose info window is open,
	 * rebuilding the title and ETA snippet from trip data so relative times stay current, then
	 * calls showInfoWindow again so the window redraws with the new text.
	 */
	private void updatePredictions(List<Route> routes) {
		if (routes != null) {
			for (Route route : routes) {
				for (int i = 0; i < route.getDirection().size(); i++) {
					for (Trip trip : route.getDirection().get(i).getTrip()) {
						Vehicle v = trip.getVehicle();
						if (v != null) {
							Marker marker = mVehicleMarkers.get(v
									.getVehicle_Id());
							if (marker != null && marker.isInfoWindowShown()) {
								marker.setTitle(mContext.getString(
										R.string.marker_title,
										trip.getTrip_Name(),
										v.getVehicle_Label()));
								marker.setSnippet(getPredictionsInfo(trip
										.getPredictions()));
								marker.showInfoWindow();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matches markers to a fresh route list. For a vehicle in a shown direction, a new id gets a
	 * marker, while a known id gets a new bearing icon, a refreshed open window and a move
	 * animation. Example: markers A and B, response with A and C, gives A animated, C added and B
	 * removed.
	 */
	private void showOnMap(List<Route> routes) {
		if (mMap != null && routes != null && routes.size() != 0) {
			ArrayList<LatLng> vehicles = new ArrayList<LatLng>();
			MarkerOptions options = new MarkerOptions();
			HashMap<String, Marker> vehicleMarkers = new HashMap<String, Marker>();
			HashMap<String, ObjectAnimator> vehicleAnimators = new HashMap<String, ObjectAnimator>();
			for (Route route : routes) {
				for (int i = 0; i < route.getDirection().size(); i++) {
					// A direction is shown when it matches either enabled flag; with both flags
					// off, no vehicle is kept and every marker is removed.
					boolean showDirection = false;
					if (mShowDirection0
							&& route.getDirection().get(i).getDirection_Id() == Constants.DIRECTION_0) {
						showDirection = true;
					}
					if (mShowDirection1
							&& route.getDirection().get(i).getDirection_Id() == Constants.DIRECTION_1) {
						showDirection = true;
					}
					for (Trip trip : route.getDirection().get(i).getTrip()) {
						Vehicle v = trip.getVehicle();
						if (v != null) {
							LatLng vehiclePosition = new LatLng(v
									.getVehicle_Lat(), v.getVehicle_Lon());
							if (showDirection) {
								vehicles.add(vehiclePosition);
							}
							// One options object serves every vehicle; position, title, snippet
							// and icon are all set again each time before addMarker.
							options.position(vehiclePosition);
							options.title(mContext
									.getString(R.string.marker_title,
											trip.getTrip_Name(),
											v.getVehicle_Label()));
							options.snippet(getPredictionsInfo(trip
									.getPredictions()));
							options.icon(GreenLineTrackerUtils.GoogleMapsUtils.getMarker(mContext,
									R.drawable.marker_train,
									R.drawable.marker_direction_arrow,
									v.getVehicle_Bearing()));
							if (showDirection) {
								if (!mVehicleMarkers.containsKey(v
										.getVehicle_Id())) {
									vehicleMarkers.put(v.getVehicle_Id(),
											mMap.addMarker(options));
								} else {
									ObjectAnimator animator = null;
									boolean isInfoWindowShown;
									Marker marker = mVehicleMarkers.get(v
											.getVehicle_Id());
									isInfoWindowShown = marker
											.isInfoWindowShown();
									marker.setIcon(GreenLineTrackerUtils.GoogleMapsUtils.getMarker(
											mContext, R.drawable.marker_train,
											R.drawable.marker_direction_arrow,
											v.getVehicle_Bearing()));
									if (isInfoWindowShown) {
										marker.setTitle(mContext.getString(
												R.string.marker_title,
												trip.getTrip_Name(),
												v.getVehicle_Label()));
										marker.setSnippet(getPredictionsInfo(trip
												.getPredictions()));
										marker.showInfoWindow();
									}
									vehicleMarkers
											.put(v.getVehicle_Id(), marker);
									// A known vehicle's animator is carried into the new map so a
									// running animation stays tracked.
									if (mVehicleAnimators.containsKey(v
											.getVehicle_Id())) {
										animator = mVehicleAnimators.get(v
												.getVehicle_Id());
										vehicleAnimators.put(v.getVehicle_Id(),
												animator);
									}
									// A new move starts only if no animator exists or the last one
									// has finished, so a position that arrives mid-animation waits
									// for the next poll.
									if (animator == null
											|| !animator.isStarted()) {
										animator = GreenLineTrackerUtils.GoogleMapsUtils.MarkerAnimation
												.getMarkerAnimator(
														mVehicleMarkers.get(v
																.getVehicle_Id()),
														vehiclePosition,
														new LatLngInterpolator.LinearFixed());
										vehicleAnimators.put(v.getVehicle_Id(),
												animator);
										animator.setDuration(
												MARKER_ANIM_DURATION).start();
									}
								}
							}
						}
					}
				}
			}
			// Removes from the map each old marker whose id was not carried into the new map.
			Iterator<Map.Entry<String, Marker>> it = mVehicleMarkers.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, Marker> pair = it.next();
				if (!vehicleMarkers.containsKey(pair.getKey())) {
					pair.getValue().remove();
				}
			}
			mVehicleMarkers = vehicleMarkers;
			mVehicleAnimators = vehicleAnimators;
			// Needs at least one shown vehicle, because an empty bounds builder cannot be built.
			if (vehicles.size() > 0 && (!mZoomInitialized || mAutoZoom)) {
				LatLng[] vehiclesArray = vehicles.toArray(new LatLng[vehicles
						.size()]);
				mMap.animateCamera(zoomToFitLatLongs(vehiclesArray));
				mZoomInitialized = true;
			}
		}
	}

	/**
	 * Builds the snippet with one line per prediction, joined by "<br/>" plus the line separator.
	 * Times are seconds, so they are scaled to milliseconds and shifted by the server offset.
	 * Example: an arrival 90 s away gives a relative-time line, 30 s gives the less-than-a-minute
	 * line, and 0 s or less gives no line. A null list gives "".
	 */
	private String getPredictionsInfo(List<Prediction> predictions) {
		StringBuilder predictionsInfo = new StringBuilder();
		if (predictions != null) {
			int lines = 0;
			long timeToDestination;
			for (Prediction prediction : predictions) {
				// Predictions with a null, empty or "N/A" stop id are skipped.
				if (prediction.getStop_Id() != null
						&& !prediction.getStop_Id().isEmpty()
						&& !prediction.getStop_Id().equals("N/A")) {
					timeToDestination = (prediction.getPre_DT() * 1000L)
							- mServerTimeDifference
							- System.currentTimeMillis();
					if (timeToDestination >= 60000) {
						// The separator goes only between lines, never before the first.
						if (lines > 0) {
							predictionsInfo.append("<br/>"
									+ System.getProperty("line.separator"));
						}
						predictionsInfo
								.append(mContext
										.getString(
												R.string.eta,
												prediction.getStop_Name(),
												TimeUtils
														.getRelativeTimeSpanString(
																(prediction
																		.getPre_DT() * 1000L)
																		- mServerTimeDifference,
																System.currentTimeMillis())));
						lines++;
					} else if (timeToDestination > 0) {
						if (lines > 0) {
							predictionsInfo.append("<br/>"
									+ System.getProperty("line.separator"));
						}
						predictionsInfo.append(mContext.getString(
								R.string.arriving_in_less_than_minute,
								prediction.getStop_Name()));
						lines++;
					}
				}
			}
		}
		return predictionsInfo.toString();
	}

	/**
	 * A stop id that already has a label is skipped; the label is placed at the stop's corrected
	 * coordinates.
	 */
	private void addStop(IconGenerator iconFactory, Stop stop) {
		if (!mStopMarkers.containsKey(stop.getStop_Id())) {
			addStopIcon(iconFactory, stop.getStop_Id(), stop.getName(),
					new LatLng(stop.getCorrectedStop_Lat(), stop.getCorrectedStop_Lon()));
		}
	}

	/**
	 * The generator turns the text into a bubble bitmap; its anchor values are applied so the
	 * bubble sits on the stop's position.
	 */
	private void addStopIcon(IconGenerator iconFactory, String stopId,
			String text, LatLng position) {
		MarkerOptions markerOptions = new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromBitmap(iconFactory
						.makeIcon(text))).position(position)
				.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
		mStopMarkers.put(stopId, mMap.addMarker(markerOptions));
	}

	/**
	 * Fits the camera to every given point. Before the map has been laid out its width is 0, so
	 * the camera is centred on the first point at the saved zoom instead of being fitted to
	 * bounds.
	 */
	private CameraUpdate zoomToFitLatLongs(LatLng... latlng) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng point : latlng) {
			builder.include(point);
		}
		LatLngBounds bounds = builder.build();
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		CameraUpdate cameraUpdate = null;
		if (width == 0) {
			if (latlng.length == 0) {
				cameraUpdate = CameraUpdateFactory.zoomTo(mZoom);
			} else {
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng[0],
						mZoom);
			}
		} else {
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width,
					height, mMapPadding);
		}
		return cameraUpdate;
	}

	/**
	 * Premium mode hides the ad view; otherwise ads are shown.
	 */
	private void activatePremiumMode(boolean isPremium) {
		if (isPremium) {
			GreenLineTrackerUtils.Ads.showAds(mAdView, false);
		} else {
			GreenLineTrackerUtils.Ads.showAds(mAdView, true);
		}
	}

	/**
	 * Called once. It requests stops, then schedules a poll every MBTA_REQUESTS_INTERVAL ms, first
	 * run after one interval since onResume covers the first poll, plus a one-second refresh. The
	 * refresh posts to the UI thread through mDataStatus because scheduler threads must not touch
	 * views.
	 */
	private void startTracking() {
		mIsInitialized = true;
		showLoading(false);
		getStops(mRoutes);
		mScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				getPredictionsByRoutes();
			}
		}, Constants.MBTA_REQUESTS_INTERVAL, Constants.MBTA_REQUESTS_INTERVAL, TimeUnit.MILLISECONDS);
		mScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				mDataStatus.post(new Runnable() {
					@Override
					public void run() {
						if (mRoutesAndVehicles != null) {
							updatePredictions(mRoutesAndVehicles);
						}
					}
				});
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	/**
	 * Both maps are recreated before the first request, so stop callbacks always find them. Each
	 * route gets its own async request.
	 */
	@SuppressWarnings("unchecked")
	private void getStops(String[] routes) {
		mStopMarkers = new HashMap<>();
		mStops = new HashMap<>();
		for (String routeId : routes) {
			mService.getStopsByRoute(routeId, new StopsByRouteCallback());
		}
	}

	/**
	 * Called from onResume and from a scheduler thread, so the spinning status icon is posted to
	 * the UI thread. The callback then replaces the spinner with an ok or error icon.
	 */
	private void getPredictionsByRoutes() {
		if (!mPauseTracking && mRoutesParam != null && !mRoutesParam.isEmpty()) {
			mDataStatus.post(new Runnable() {
				@Override
				public void run() {
					AnimationDrawable drawable = (AnimationDrawable) mContext
							.getResources().getDrawable(R.drawable.loading);
					mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null,
							null, drawable, null);
					drawable.start();
				}
			});
			mPredictions.clear();
			mService.getPredictionsByRoutes(mRoutesParam,
					new PredictionsByRoutesCallback());
		}
	}

	private boolean hasError() {
		return (mError != null);
	}

	/**
	 * First tries to read the HTTP error body as the XML Error model and show its message. Any
	 * exception while reading or parsing falls through to a message picked by error kind: network
	 * errors get network_error, and every other kind gets unknown_error.
	 */
	private void showError() {
		net.obtaria.greenlinetracker.models.Error mbtaError;
		if (mError != null) {
			if (mError.getResponse() != null) {
				try {
					Serializer serializer = new Persister();
					mbtaError = serializer.read(
							net.obtaria.greenlinetracker.models.Error.class,
							GreenLineTrackerUtils.IO.getInputStreamAsString(mError.getResponse()
									.getBody().in()));
					if (mMainInterface != null) {
						mMainInterface.showError(mbtaError.getMessage(),
								true);
					}
					return;
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}
			switch (mError.getKind()) {
			case NETWORK:
				if (mMainInterface != null) {
					mMainInterface.showError(
							mContext.getString(R.string.network_error), true);
				}
				break;
			case CONVERSION:
			case HTTP:
			case UNEXPECTED:
			default:
				if (mMainInterface != null) {
					mMainInterface.showError(
							mContext.getString(R.string.unknown_error), true);
				}
			}
		}
	}

	/**
	 * If the system says a rationale is due, a dialog explains the request and asks again on OK;
	 * otherwise the request goes straight out.
	 */
	private void askForPermission() {
		if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			Context context = getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.why_do_we_ask_for_location);
			builder.setMessage(R.string.we_want_to_show_you_your_location_on_google_map);
			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, FINE_LOCATION_PERMISSION_REQUEST_CODE);
				}
			});
			builder.create().show();
		} else {
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, FINE_LOCATION_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case FINE_LOCATION_PERMISSION_REQUEST_CODE: {
				// Acts only when the first result is a grant for coarse location. A client that
				// connected earlier has already failed its request in onConnected, so updates are
				// requested again here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
					try {
						if (mMap != null) {
							mMap.setMyLocationEnabled(true);
							mMap.getUiSettings().setMyLocationButtonEnabled(true);
						}
						if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
							LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}

	/**
	 * Without permission the request throws SecurityException, which is caught; a later grant
	 * requests again from onRequestPermissionsResult.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Passes each fused fix to the map's my-location layer while the map has activated this
	 * source.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (mMapLocationListener != null) {
			mMapLocationListener.onLocationChanged(location);
		}
	}

	/**
	 * The map calls activate and deactivate as its my-location layer turns on and off.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mMapLocationListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		mMapLocationListener = null;
	}

    /**
     * Handles the combined predictions poll. Success clears the error, shows the ok icon, and
     * stores and draws the routes of each mode with the subway route type; if more than one mode
     * matches, each is drawn and the last stays stored.
     */
    private class PredictionsByRoutesCallback implements
			Callback<PredictionsByRoutes> {
		@Override
		public void success(PredictionsByRoutes predictionsByRoutes,
				Response response) {
			mError = null;
			mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mContext.getResources().getDrawable(R.drawable.status_ok),
					null);
			if (predictionsByRoutes.getMode() != null
					&& predictionsByRoutes.getMode().size() > 0) {
				for (int i = 0; i < predictionsByRoutes.getMode().size(); i++) {
					if (predictionsByRoutes.getMode().get(i)
							.getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY) {
						mRoutesAndVehicles = predictionsByRoutes.getMode()
								.get(i).getRoute();
						showOnMap(mRoutesAndVehicles);
					}
				}
			}
		}

		/**
		 * Earlier data and markers are kept; the error is stored so a tap on the status view can
		 * explain it.
		 */
		@Override
		public void failure(RetrofitError error) {
			mError = error;
			mDataStatus
					.setCompoundDrawablesWithIntrinsicBounds(null, null,
							mContext.getResources().getDrawable(
									R.drawable.status_error), null);
		}
	}

	/**
	 * Merges one route's stops into the shared map, so each callback walks every stop seen so far;
	 * addStop skips ids that already have a label.
	 */
	private class StopsByRouteCallback implements Callback<StopsByRoute> {
		@Override
		public void success(StopsByRoute stopsByRoute, Response response) {
			mError = null;
			for (int i = 0; i < stopsByRoute.getDirection().size(); i++) {
				for (int j = 0; j < stopsByRoute.getDirection().get(i)
						.getStop().size(); j++) {
					Stop stop = stopsByRoute.getDirection().get(i).getStop()
							.get(j);
					if (!mStops.containsKey(stop.getStop_Id())) {
						mStops.put(stop.getStop_Id(), stop);
					}
				}
			}
			// Green bubble labels with content rotated -90 degrees and no padding.
			IconGenerator iconFactory = new IconGenerator(mContext);
			iconFactory.setRotation(0);
			iconFactory.setTextAppearance(R.style.iconTextStyle);
			iconFactory.setContentRotation(-90);
			iconFactory.setContentPadding(0, 0, 0, 0);
			iconFactory.setStyle(IconGenerator.STYLE_GREEN);
			HashMap<String, CorrectedStop> stops = GreenLineTrackerUtils.MBTA.getCorrectedEastboundStops();
			// Stops found in the corrected table take its coordinates before their label is added.
			for (Iterator it = mStops.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, Stop> pair = (Map.Entry<String, Stop>) it.next();
				CorrectedStop correctedStop = stops.get(pair.getValue().getStop_Id());
				if (correctedStop != null) {
					pair.getValue().setCorrectedStop_Lat(correctedStop.getLatitude());
					pair.getValue().setCorrectedStop_Lon(correctedStop.getLongitude());
				}
				addStop(iconFactory, pair.getValue());
			}
		}

		/**
		 * A failed stops request adds no labels for that route and sets no error.
		 */
		@Override
		public void failure(RetrofitError error) {
		}
	}

	private class PredictionsByRouteCallback implements Callback<PredictionsByRoute> {
		@Override
		public void success(PredictionsByRoute predictionsByRoute, Response response) {
			mPredictionsByRoutesCallbackCount--;
			mError = null;
			mPredictions.add(predictionsByRoute);
			if (mPredictionsByRoutesCallbackCount == 0) {
				mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
						mContext.getResources().getDrawable(R.drawable.status_ok),
						null);
			}
		}

		@Override
		public void failure(RetrofitError error) {
			mPredictionsByRoutesCallbackCount--;
			if (mPredictionsByRoutesCallbackCount == 0) {
				if (mPredictions.size() == 0) {
					mError = error;
					mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
							mContext.getResources().getDrawable(R.drawable.status_error),
							null);
				} else {
					mDataStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
							mContext.getResources().getDrawable(R.drawable.status_ok),
							null);
				}
			}
		}
	}
}
