/*
 * Downloads the full list of service alerts once, when the fragment is created, and keeps only the
 * alerts whose affected services name a route id listed in the R.array.routes resource. It shows
 * those alerts in a list, with a footer that reports when there are none or when the download
 * failed. The instance is retained, so the downloaded alerts and their adapter survive view
 * recreation, and onCreateView reattaches that adapter. A shared-preference listener, registered
 * in onCreateView and unregistered in onDestroy, keeps the ad banner in step with the premium-mode
 * setting. The loading indicator is driven through the host activity's MainInterface.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.ServiceAlertsAdapter;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.AffectedServices;
import net.obtaria.greenlinetracker.models.Alert;
import net.obtaria.greenlinetracker.models.AlertHeadersByRoute;
import net.obtaria.greenlinetracker.models.AlertHeadersByStop;
import net.obtaria.greenlinetracker.models.Alerts;
import net.obtaria.greenlinetracker.models.AlertsByRoute;
import net.obtaria.greenlinetracker.models.Service;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServiceAlertsFragment extends BaseFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The attached activity, used for resources and for building adapters; it stays null when
	 * onAttach rejects the host.
	 */
	private Context mContext = null;

	private MainInterface mMainInterface = null;

	private AdView mAdView = null;

	private ListView mAlertsListView = null;

	private TextView mInfoTextView;

	private ServiceAlertsAdapter mServiceAlertsAdapter = null;

	/**
	 * Kept alerts keyed by alert id, so an alert that matches several services or responses is
	 * listed only once.
	 */
	private HashMap<Integer, Alert> mAlerts = null;

	/**
	 * Decremented by each AlertHeadersByRoute response, whether it succeeds or fails; the list is
	 * rebuilt only when the value lands exactly on zero.
	 */
	private int mAlertHeadersByRouteCallbackCounter = 0;

	/**
	 * Decremented by each AlertsByRoute response in the same way; reaching zero triggers the list
	 * rebuild, the footer update and the end of loading.
	 */
	private int mAlertsByRouteCallbackCounter = 0;

	@Override
	public void onAttach(Activity activity) {
		// A host that is not a MainInterface gets the fragment removed, and mMainInterface stays
		// null, which turns showLoading into a no-op.
		if (activity instanceof MainInterface) {
			mMainInterface = (MainInterface) getActivity();
			mContext = activity;
		} else {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map must exist before the request below, because its callback writes into it.
		mAlerts = new HashMap<Integer, Alert>();

		showLoading(true);

		MBTAService service = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter().create(
				MBTAService.class);

		// The request is asynchronous, and AlertsCallback fills mAlerts and builds the adapter
		// when the response arrives.
		service.getAlerts(new AlertsCallback());

		// With the instance retained, the single download in onCreate is not repeated when the
		// activity is recreated; only the views are rebuilt.
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.service_alerts_fragment,
				container, false);

		Preferences pref = Preferences.newInstance();
		// This registration is paired with the unregister call in onDestroy.
		pref.getPreferences().registerOnSharedPreferenceChangeListener(this);

		// Look up the AdView and show or hide it depending on premium mode.
		// The banner of an earlier view of this retained fragment is released first.
		if (mAdView != null)
			mAdView.destroy();
		mAdView = (AdView) rootView.findViewById(R.id.ad_view);
		// The current setting is applied now, because the listener only reports changes made
		// later.
		activatePremiumMode(pref.isPremiumMode());

		mAlertsListView = (ListView) rootView.findViewById(R.id.alerts_list);

		// The footer takes the list as its parent for layout parameters but is not attached here;
		// addFooterView adds it to the list.
		LinearLayout footer = (LinearLayout) inflater.inflate(
				R.layout.alerts_list_footer, mAlertsListView, false);
		mInfoTextView = (TextView) footer.findViewById(R.id.info_text_view);

		mAlertsListView.addFooterView(footer);
	
		// On recreation the retained adapter decides the footer: an empty result shows the
		// no-alerts text, and a null adapter (download still running) or a non-empty one hides the
		// footer.
		if (mServiceAlertsAdapter != null && mServiceAlertsAdapter.getCount() == 0) {
			mInfoTextView.setText(mContext.getString(R.string.there_are_no_service_alerts));
			mInfoTextView.setVisibility(View.VISIBLE);
		} else {
			mInfoTextView.setText("");
			mInfoTextView.setVisibility(View.GONE);
		}
		
		// The adapter may still be null here; the list then stays empty until a callback installs
		// one.
		mAlertsListView.setAdapter(mServiceAlertsAdapter);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume the AdView.
		mAdView.resume();
	}

	@Override
	public void onPause() {
		// Pause the AdView.
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		mAdView.destroy();
		// This undoes the registration made in onCreateView, so the listener no longer receives
		// preference changes.
		Preferences.newInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Turn ads on or off.
	 * 
	 * If premium mode is active, hide ads.
	 * 
	 * @param premiumMode
	 */
	private void activatePremiumMode(boolean premiumMode) {
		// Premium mode hides the banner, and every other mode shows it.
		if (premiumMode)
			GreenLineTrackerUtils.Ads.showAds(mAdView, false);
		else
			GreenLineTrackerUtils.Ads.showAds(mAdView, true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preferences pref = Preferences.newInstance();
		// Only the premium-mode key is acted on; changes to any other preference are ignored.
		if (key.equals(pref.PREMIUM_MODE))
			activatePremiumMode(pref.isPremiumMode());
	}

	/**
	 * Show progress bar.
	 * 
	 * @param visible
	 */
	private void showLoading(boolean visible) {
		// Shows or hides the progress bar only when the host implements MainInterface.
		if (mMainInterface != null)
			mMainInterface.showLoading(visible);
	}

	/**
	 * Replaces the list with the headers from the response; a failure leaves the current list as
	 * it is.
	 */
	private class AlertHeadersByStopCallback implements
			Callback<AlertHeadersByStop> {
		@Override
		public void success(AlertHeadersByStop alertHeadersByStop,
				Response response) {
			mServiceAlertsAdapter = new ServiceAlertsAdapter(mContext,
					alertHeadersByStop.getAlert_Headers());
			mAlertsListView.setAdapter(mServiceAlertsAdapter);
		}

		@Override
		public void failure(RetrofitError error) {
		}
	}

	/**
	 * AlertsByRoute CALLBACK
	 * 
	 * It gets called after an AlertsByRoute request is completed. The list is
	 * refreshed once all pending requests have finished.
	 */
	private class AlertsByRouteCallback implements Callback<AlertsByRoute> {
		@Override
		public void success(AlertsByRoute alertsByRoute, Response response) {
			// The decrement comes first so that this response counts toward the completion check
			// below.
			mAlertsByRouteCallbackCounter--;
			for (Alert alert : alertsByRoute.getAlert_Headers()) {
				if (!mAlerts.containsKey(alert.getAlert_Id())) {
				}
			}

			// Only the response that brings the counter to zero rebuilds the list, using the
			// alerts in HashMap iteration order without any sorting.
			if (mAlertsByRouteCallbackCounter == 0) {
				List<Alert> array = new ArrayList<Alert>();
				array.addAll(mAlerts.values());
				mServiceAlertsAdapter = new ServiceAlertsAdapter(mContext, array);
				mAlertsListView.setAdapter(mServiceAlertsAdapter);
				
				// The list is never null at this point, so the size alone decides between the
				// no-alerts message and a hidden footer.
				if (array == null || array.size() == 0) {
					mInfoTextView.setText(mContext.getString(R.string.there_are_no_service_alerts));
					mInfoTextView.setVisibility(View.VISIBLE);
				} else {
					mInfoTextView.setText("");
					mInfoTextView.setVisibility(View.GONE);
				}
				
				showLoading(false);
			}
		}

		@Override
		public void failure(RetrofitError error) {
			// A failed request still counts as finished, so the list is rebuilt and loading still
			// ends once the last response comes in.
			mAlertsByRouteCallbackCounter--;
			if (mAlertsByRouteCallbackCounter == 0) {
				List<Alert> array = new ArrayList<Alert>();
				array.addAll(mAlerts.values());
				mServiceAlertsAdapter = new ServiceAlertsAdapter(mContext, array);
				mAlertsListView.setAdapter(mServiceAlertsAdapter);

				if (array == null || array.size() == 0) {
					mInfoTextView.setText(mContext.getString(R.string.there_are_no_service_alerts));
					mInfoTextView.setVisibility(View.VISIBLE);
				} else {
					mInfoTextView.setText("");
					mInfoTextView.setVisibility(View.GONE);
				}
				
				showLoading(false);
			}
		}
	}

	/**
	 * AlertHeadersByRoute CALLBACK
	 * 
	 * It gets called after an AlertHeadersByRoute request is completed. The
	 * list is refreshed once all pending requests have finished.
	 */
	private class AlertHeadersByRouteCallback implements
	Callback<AlertHeadersByRoute> {
		@Override
		public void success(AlertHeadersByRoute alertHeadersByRoute,
				Response response) {
			mAlertHeadersByRouteCallbackCounter--;
			for (Alert alert : alertHeadersByRoute.getAlert_Headers()) {
				if (!mAlerts.containsKey(alert.getAlert_Id())) {
				}
			}

			// Unlike AlertsByRouteCallback, this rebuild leaves the footer text as it is.
			if (mAlertHeadersByRouteCallbackCounter == 0) {
				List<Alert> array = new ArrayList<Alert>();
				array.addAll(mAlerts.values());
				mServiceAlertsAdapter = new ServiceAlertsAdapter(mContext, array);
				mAlertsListView.setAdapter(mServiceAlertsAdapter);

				showLoading(false);
			}
		}

		@Override
		public void failure(RetrofitError error) {
			mAlertHeadersByRouteCallbackCounter--;
			if (mAlertHeadersByRouteCallbackCounter == 0) {
				List<Alert> array = new ArrayList<Alert>();
				array.addAll(mAlerts.values());
				mServiceAlertsAdapter = new ServiceAlertsAdapter(mContext, array);
				mAlertsListView.setAdapter(mServiceAlertsAdapter);

				showLoading(false);
			}
		}
	}

	/**
	 * Alerts CALLBACK
	 * 
	 * It gets called after the Alerts request is completed. Only the alerts
	 * affecting one of the known routes are kept.
	 */
	private class AlertsCallback implements Callback<Alerts> {
		@Override
		public void success(Alerts alerts,
				Response response) {
			// Route ids are matched by exact string equality through List.contains.
			List<String> routeIds = Arrays.asList(mContext.getResources().getStringArray(R.array.routes));
			
			for (Alert alert : alerts.getAlerts()) {
				if (alert.hasAffectedServices()) {
					AffectedServices affectedServices = alert.getAffected_Services();
					if (affectedServices.hasServices()) {
						for (Service service : affectedServices.getServices()) {
							// The containsKey check and the id key together ensure that an alert
							// affecting two matching services is stored only once.
							if (routeIds.contains(service.getRoute_Id()) && !mAlerts.containsKey(alert.getAlert_Id())) {
								mAlerts.put(alert.getAlert_Id(), alert);
							}
						}
					}
				}
			}

			// A new adapter replaces the old one instead of updating it in place.
			List<Alert> array = new ArrayList<Alert>();
			array.addAll(mAlerts.values());
			mServiceAlertsAdapter = new ServiceAlertsAdapter(mContext, array);
			mAlertsListView.setAdapter(mServiceAlertsAdapter);

			// For example, if five alerts arrive and none of them affects a listed route, the list
			// is empty and the footer shows the no-alerts message.
			if (array == null || array.size() == 0) {
				mInfoTextView.setText(mContext.getString(R.string.there_are_no_service_alerts));
				mInfoTextView.setVisibility(View.VISIBLE);
			} else {
				mInfoTextView.setText("");
				mInfoTextView.setVisibility(View.GONE);
			}

			showLoading(false);
		}

		@Override
		public void failure(RetrofitError error) {
			// On failure the list keeps whatever adapter it already had, and the footer shows the
			// error text instead.
			error.printStackTrace();
			mInfoTextView.setText(mContext.getString(R.string.error_occurred_while_fetching_data));
			mInfoTextView.setVisibility(View.VISIBLE);
			showLoading(false);
		}
	}

}
