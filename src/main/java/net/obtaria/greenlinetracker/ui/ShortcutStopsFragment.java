/*
 * Lets the user pick a stop on one route, in either of two directions, and turns that stop into a
 * home-screen shortcut before finishing the activity. The route id comes from the arguments set by
 * newInstance. One request returns the stops for both directions, which are cached in two lists,
 * and the radio group switches which list the shared adapter shows. The retained instance keeps
 * the cached stops and the chosen direction across view recreation, and onActivityCreated fetches
 * again only when a direction's list is empty. The host must implement CreateShortcutInterface, or
 * the fragment removes itself and stop clicks have no effect.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.ShortcutStopsAdapter;
import net.obtaria.greenlinetracker.interfaces.CreateShortcutInterface;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.models.CorrectedStop;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShortcutStopsFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener {

	// Mandatory parameter
	private static String ROUTE_ID = "routeId";

	// ATTENTION: the interface must be implemented in the containing Activity.

	private Context mContext;

	/**
	 * This is set only for a host that implements the interface and is cleared in onDetach;
	 * trackVehicles checks it before creating a shortcut.
	 */
	private CreateShortcutInterface mCreateShortcutInterface = null;

	private MBTAService mService;

	private String mRouteId;

	/**
	 * Direction 1 is the initial selection, and onCreate sets it again.
	 */
	private int mDirection = Constants.DIRECTION_1;

	/**
	 * Stop cache for direction 0; a response replaces it only when the response holds more stops.
	 */
	private ArrayList<Stop> mDirection0Stops;

	private ArrayList<Stop> mDirection1Stops;

	private ListView mStopsList;

	private TextView mPromptText;

	private ShortcutStopsAdapter mStopsAdapter;

	/**
	 * Instantiates a new ShortcutStopsFragment instance
	 * 
	 * @return a new ShortcutStopsFragment instance
	 */
	public static ShortcutStopsFragment newInstance(String routeId) {
		// Create fragment
		ShortcutStopsFragment f = new ShortcutStopsFragment();

		// Supply values as an argument.
		Bundle args = new Bundle();
		args.putString(ROUTE_ID, routeId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement the interface leaves mCreateShortcutInterface null and
		// causes the fragment to be removed.
		if (activity instanceof CreateShortcutInterface) {
			mCreateShortcutInterface = (CreateShortcutInterface) getActivity();
			mContext = activity;
		} else {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter().create(MBTAService.class);

		// The adapter is created once, and each recreated view reuses it, so its stop list
		// survives.
		mStopsAdapter = new ShortcutStopsAdapter(mContext);

		mDirection = Constants.DIRECTION_1;

		mRouteId = getArguments().getString(ROUTE_ID);

		mDirection0Stops = new ArrayList<Stop>();
		mDirection1Stops = new ArrayList<Stop>();

		setRetainInstance(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.stops_fragment, container,
				false);

		// The prompt fills the select_stop format with the route id and the lower-cased direction
		// name.
		String direction = getDirectionName(mDirection);

		mPromptText = (TextView) rootView.findViewById(R.id.prompt_text);
		mPromptText.setText(Html.fromHtml(mContext.getString(R.string.select_stop, mRouteId,
				direction.toLowerCase())));

		// Direction buttons
		RadioButton r = (RadioButton) rootView
				.findViewById(R.id.direction_0_button);
		r.setOnClickListener(this);
		r = (RadioButton) rootView.findViewById(R.id.direction_1_button);
		r.setOnClickListener(this);

		// Restores the retained direction. The listener is attached only afterwards, at the radio
		// group, so this initial check does not trigger onCheckedChanged.
		if (mDirection == Constants.DIRECTION_0) {
			r = (RadioButton) rootView.findViewById(R.id.direction_0_button);
			r.setChecked(true);
		} else {
			r = (RadioButton) rootView.findViewById(R.id.direction_1_button);
			r.setChecked(true);
		}
		RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.direction);
		rg.setOnCheckedChangeListener(this);

		mStopsList = (ListView) rootView.findViewById(R.id.stops_list);
		mStopsList.setAdapter(mStopsAdapter);
		mStopsList.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Load the stops of the route if a direction has none yet
		if (mDirection0Stops.size() == 0 || mDirection1Stops.size() == 0) {
			showLoading(true);
			mService.getStopsByRoute(mRouteId, new StopsByRouteCallback());
		}
	}

	/**
	 * Get direction name based on direction id.
	 * 
	 * @param direction
	 * @return
	 */
	private String getDirectionName(int direction) {
		// Only a value equal to Constants.NORTHBOUND gives the northbound string, and every other
		// value gives southbound.
		return direction == Constants.NORTHBOUND ? mContext
				.getString(R.string.northbound) : mContext
				.getString(R.string.southbound);
	}

	@Override
	public void onDestroy() {

		if (mCreateShortcutInterface != null) {
		}

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		mCreateShortcutInterface = null;
		super.onDetach();
	}

	private void trackVehicles(Stop stop, int direction) {
		// The direction and its lower-cased name are stored on the stop before the shortcut is
		// created, so the shortcut carries them; the activity is then finished to end the picker.
		if (mCreateShortcutInterface != null) {
			stop.setStop_Direction(direction);
			stop.setStop_DirectionName(getDirectionName(direction).toLowerCase());
			CreateStopShortcutActivity.createShourtcut(mContext, stop,
					stop.getStop_Name());
			Activity activity = getActivity();
			if (activity != null)
				activity.finish();
		}
	}

	private void showLoading(boolean loading) {
		if (mCreateShortcutInterface != null) {
		}
	}

	private void showError(CharSequence error, boolean truncated) {
		if (mCreateShortcutInterface != null) {
		}
	}

	private class StopsByRouteCallback implements Callback<StopsByRoute> {

		public StopsByRouteCallback() {
		}

		@Override
		public void success(StopsByRoute stopsByRoute, Response response) {

			// Each direction in the response replaces its cache only when it has more stops. For
			// example, with 10 stops cached, a response with 12 replaces the cache and a response
			// with 8 leaves it as it is.
			for (int i = 0; i < stopsByRoute.getDirection().size(); i++) {
				if (stopsByRoute.getDirection().get(i).getDirection_Id() == Constants.DIRECTION_0) {
					if (mDirection0Stops.size() < stopsByRoute.getDirection()
							.get(i).getStop().size()) {
						mDirection0Stops = (ArrayList<Stop>) stopsByRoute
								.getDirection().get(i).getStop();

						// Apply the corrected coordinates of known westbound stops
						HashMap<String, CorrectedStop> map = GreenLineTrackerUtils.MBTA
								.getCorrectedWestboundStops();
						for (Stop stop : mDirection0Stops) {
							CorrectedStop cs = map.get(stop.getStop_Id());
							if (cs != null) {
								stop.setCorrectedStop_Lat(cs.getLatitude());
								stop.setCorrectedStop_Lon(cs.getLongitude());
							}
						}
					}
				} else if (stopsByRoute.getDirection().get(i).getDirection_Id() == Constants.DIRECTION_1
						&& mDirection1Stops.size() < stopsByRoute
								.getDirection().get(i).getStop().size()) {
					mDirection1Stops = (ArrayList<Stop>) stopsByRoute
							.getDirection().get(i).getStop();

					// Apply the corrected coordinates of known eastbound stops
					HashMap<String, CorrectedStop> map = GreenLineTrackerUtils.MBTA
							.getCorrectedEastboundStops();
					for (Stop stop : mDirection1Stops) {
						CorrectedStop cs = map.get(stop.getStop_Id());
						if (cs != null) {
							stop.setCorrectedStop_Lat(cs.getLatitude());
							stop.setCorrectedStop_Lon(cs.getLongitude());
						}
					}
				}
			}

			// The adapter is refreshed for whichever direction is selected when the response
			// arrives.
			updateStopsAdapter();
			showLoading(false);
		}

		@Override
		public void failure(RetrofitError error) {
			// A failure leaves both caches unchanged.
			showLoading(false);
			showError("", true);
		}
	}

	@Override
	public void onClick(View v) {
		// A button click only triggers a fetch when that direction's cache is empty; switching the
		// displayed list happens in onCheckedChanged.
		switch (v.getId()) {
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
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The adapter type check makes sure the item at that position is a Stop before it is cast,
		// and the shortcut uses the direction currently selected.
		if (parent.getAdapter() instanceof ShortcutStopsAdapter) {
			Stop stop = (Stop) parent.getAdapter().getItem(position);
			trackVehicles(stop, mDirection);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String directionName = "";
		// An unrecognised button id leaves directionName empty, so the prompt is shown without a
		// direction.
		switch (group.getCheckedRadioButtonId()) {
		case R.id.direction_1_button:
			mDirection = Constants.DIRECTION_1;

			directionName = getDirectionName(mDirection);

			mStopsAdapter.setStops(mDirection1Stops);

			break;
		case R.id.direction_0_button:
			mDirection = Constants.DIRECTION_0;

			directionName = getDirectionName(mDirection);

			mStopsAdapter.setStops(mDirection0Stops);
			break;
		default:
			break;
		}
		if (mStopsList != null) {
			// The list scrolls back to the top because its contents have just been replaced.
			mStopsList.setSelection(0);
		}
		mPromptText.setText(Html.fromHtml(mContext.getString(R.string.select_stop, mRouteId,
				directionName.toLowerCase())));
	}

	/**
	 * Update the list of stops for the current direction.
	 */
	private void updateStopsAdapter() {
		// Any value other than DIRECTION_0 selects the direction 1 list.
		ArrayList<Stop> stops = mDirection == Constants.DIRECTION_0 ? mDirection0Stops
				: mDirection1Stops;
		mStopsAdapter.setStops(stops);
	}

}
