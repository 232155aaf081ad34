/*
 * Drives the app's home screen. It wires the layout's buttons to this fragment, forwards each
 * click to the host activity through MainInterface, and shows a badge counting service alerts that
 * touch the app's routes. setRetainInstance keeps one instance across activity recreation, so
 * mAlertIDs and mAdView outlive each view. onCreateView first restores the badge from the IDs
 * gathered so far, then onActivityCreated requests the realtime alerts feed again, and
 * AlertsCallback merges new IDs into that list and redraws the badge. Premium state is read from
 * the stored preferences when the view is built and reapplied whenever the premium key changes,
 * toggling the ad banner, the remove-ads button and the favorites button.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.transit.realtime.GtfsRealtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.GTFSMBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.Alert;
import net.obtaria.greenlinetracker.models.AlertHeadersByRoute;
import net.obtaria.greenlinetracker.models.AlertHeadersByStop;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainScreenFragment extends BaseFragment
        implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private MainInterface mMainInterface = null;
    private AdView mAdView = null;
    private Button mFavoritesButton = null;
    private Button mRemoveAdsButton = null;
    private TextView mAlertsNumber = null;
    /**
     * Distinct alert entity IDs that name one of the app's routes; its size is the number shown on
     * the badge. It is created once in onCreate and kept across views of the retained fragment, so
     * it must exist before onCreateView reads it.
     */
    private ArrayList<String> mAlertIDs = null;
    /**
     * Decremented by each AlertHeadersByRouteCallback response; the badge is redrawn from there
     * only when a decrement brings it to exactly zero.
     */
    private int mAlertHeadersByRouteCallbackCounter = 0;
    /**
     * Set only when the host implements MainInterface; used for string and resource lookups in
     * click handling and in AlertsCallback.
     */
    private Context mContext;

    @Override
    public void onAttach(Activity activity) {
        // A host without MainInterface gets the fragment removed again, and mMainInterface stays
        // null, so onClick ignores every click.
        if (activity instanceof MainInterface) {
            mMainInterface = (MainInterface) getActivity();
            mContext = activity;
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built here rather than in onCreateView: with the instance retained, onCreate runs once,
        // so alert IDs collected earlier survive rotation.
        mAlertIDs = new ArrayList<>();
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);
        rootView.findViewById(R.id.line_red_button).setOnClickListener(this);
        rootView.findViewById(R.id.map_button).setOnClickListener(this);
        rootView.findViewById(R.id.mbta_map_button).setOnClickListener(this);
        rootView.findViewById(R.id.alerts_button).setOnClickListener(this);
        mAlertsNumber = (TextView) rootView.findViewById(R.id.alerts_number);
        // Restores the badge from IDs already gathered, for example after rotation; an empty list
        // hides the badge instead of showing 0.
        if (mAlertIDs.size() != 0) {
            mAlertsNumber.setText(String.valueOf(mAlertIDs.size()));
            mAlertsNumber.setVisibility(View.VISIBLE);
        } else {
            mAlertsNumber.setVisibility(View.GONE);
        }
        mFavoritesButton = (Button) rootView.findViewById(R.id.favorites_button);
        mRemoveAdsButton = (Button) rootView.findViewById(R.id.remove_ads_button);
        mRemoveAdsButton.setOnClickListener(this);
        Preferences pref = Preferences.newInstance();
        // Lets a premium change made while this screen exists update it at once through
        // onSharedPreferenceChanged; the matching unregister is in onDestroy.
        pref.getPreferences().registerOnSharedPreferenceChangeListener(this);
        // The banner of an earlier view of this retained fragment is released first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) rootView.findViewById(R.id.ad_view);
        // Must follow the lookups of both buttons and the banner, since activatePremiumMode
        // toggles each of them.
        activatePremiumMode(pref.isPremiumMode());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the activity is created, so a retained fragment fetches alerts again
        // after every recreation; AlertsCallback filters out IDs it already holds.
        GTFSMBTAService service = GreenLineTrackerUtils.RetrofitHelper.getGTFSRestAdapter().create(GTFSMBTAService.class);
        service.getAlerts(new AlertsCallback());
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
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Pairs with the registration made in onCreateView, so the preferences stop calling back
        // into a destroyed fragment.
        Preferences.newInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (mMainInterface != null) {
            // Favorites and the static map are served without a network check; every other button
            // first needs a connection and otherwise shows an error through the host.
            switch (v.getId()) {
                case R.id.favorites_button:
                    mMainInterface.showFavorites();
                    break;
                case R.id.mbta_map_button:
                    mMainInterface.showMBTAMap();
                    break;
                default:
                    if (!GreenLineTrackerUtils.Network.isNetworkConnected(getActivity())) {
                        mMainInterface.showError(getString(R.string.connect_network_and_try_again), true);
                    } else {
                        // Each line button passes a route id string and a display label; the Green
                        // branches pass a single letter as the label, the others a localized
                        // string resource.
                        switch (v.getId()) {
                            case R.id.line_b_button:
                                mMainInterface.showStops("Green-B", "B");
                                break;
                            case R.id.line_blue_button:
                                mMainInterface.showStops("Blue", mContext.getString(R.string.blue_line));
                                break;
                            case R.id.line_c_button:
                                mMainInterface.showStops("Green-C", "C");
                                break;
                            case R.id.line_d_button:
                                mMainInterface.showStops("Green-D", "D");
                                break;
                            case R.id.line_e_button:
                                mMainInterface.showStops("Green-E", "E");
                                break;
                            case R.id.line_fairmount_button:
                                mMainInterface.showStops("Fairmount", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_fitchburg_button:
                                mMainInterface.showStops("Fitchburg", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_franklin_button:
                                mMainInterface.showStops("Franklin", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_greenbush_button:
                                mMainInterface.showStops("Greenbush", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_haverhill_button:
                                mMainInterface.showStops("Haverhill", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_kingston_button:
                                mMainInterface.showStops("Kingston", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_lowell_button:
                                mMainInterface.showStops("Lowell", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_middleborough_button:
                                mMainInterface.showStops("Middleborough", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_needham_button:
                                mMainInterface.showStops("Needham", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_newburyport_button:
                                mMainInterface.showStops("Newburyport", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_orange_button:
                                mMainInterface.showStops("Orange", mContext.getString(R.string.orange_line));
                                break;
                            case R.id.line_providence_button:
                                mMainInterface.showStops("Providence", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_red_button:
                                mMainInterface.showStops("Red", mContext.getString(R.string.red_line));
                                break;
                            case R.id.line_worcester_button:
                                mMainInterface.showStops("Yawkey", mContext.getString(R.string.red_line));
                                break;
                            case R.id.alerts_button:
                                mMainInterface.showServiceAlerts();
                                break;
                            case R.id.map_button:
                                mMainInterface.showAllTrainsOnMap();
                                break;
                            case R.id.remove_ads_button:
                                mMainInterface.requestPremium();
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Premium hides the remove-ads button, shows favorites and turns the banner off; non-premium
     * does the reverse.
     */
    private void activatePremiumMode(boolean activatePremium) {
        if (activatePremium) {
            if (mRemoveAdsButton != null) {
                mRemoveAdsButton.setVisibility(View.GONE);
            }
            if (mFavoritesButton != null) {
                mFavoritesButton.setVisibility(View.VISIBLE);
                // The favorites click listener is attached only on this path, so favorites can
                // open only after premium mode has been applied.
                mFavoritesButton.setOnClickListener(this);
            }
            GreenLineTrackerUtils.Ads.showAds(mAdView, false);
        } else {
            if (mRemoveAdsButton != null) {
                mRemoveAdsButton.setVisibility(View.VISIBLE);
            }
            if (mFavoritesButton != null) {
                mFavoritesButton.setVisibility(View.GONE);
            }
            GreenLineTrackerUtils.Ads.showAds(mAdView, true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preferences pref = Preferences.newInstance();
        // Changes to any other key are ignored, and the new premium value is read back from the
        // store rather than from the callback's arguments.
        if (key.equals(pref.PREMIUM_MODE)) {
            activatePremiumMode(pref.isPremiumMode());
        }
    }

    private class AlertsCallback implements Callback<GtfsRealtime.FeedMessage> {

        @Override
        public void success(GtfsRealtime.FeedMessage feed, Response response) {
            // Route IDs from the routes array resource; alerts for other routes are not counted.
            List<String> routes = Arrays.asList(mContext.getResources().getStringArray(R.array.routes));
            for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
                for (GtfsRealtime.EntitySelector selector : entity.getAlert().getInformedEntityList()) {
                    // An alert counts once however many of its informed entities match, and IDs
                    // kept from earlier fetches are not added again: an entity informing two
                    // listed routes, seen on two fetches, still adds one ID.
                    if (routes.contains(selector.getRouteId()) && (mAlertIDs.indexOf(entity.getId()) == -1)) {
                        mAlertIDs.add(entity.getId());
                    }
                }
            }
            // The count can only grow between fetches, since nothing here removes IDs from the
            // list.
            if (mAlertIDs.size() != 0) {
                mAlertsNumber.setText(String.valueOf(mAlertIDs.size()));
                mAlertsNumber.setVisibility(View.VISIBLE);
            } else {
                mAlertsNumber.setVisibility(View.GONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {

        }
    }

    private class AlertHeadersByRouteCallback implements Callback<AlertHeadersByRoute> {

        @Override
        public void success(AlertHeadersByRoute alertHeadersByRoute, Response response) {
            // Decrements first, so the check below sees the count left after this response.
            mAlertHeadersByRouteCallbackCounter--;
            for (Alert alert : alertHeadersByRoute.getAlert_Headers()) {
                if (mAlertIDs.indexOf(alert.getAlert_Id()) == -1) {
                }
            }
            // Only the response that brings the counter to zero refreshes the badge. With the
            // counter at 2, the first response leaves 1 and changes nothing; the second reaches 0
            // and redraws.
            if (mAlertHeadersByRouteCallbackCounter == 0) {
                if (mAlertIDs.size() != 0) {
                    mAlertsNumber.setText(String.valueOf(mAlertIDs.size()));
                    mAlertsNumber.setVisibility(View.VISIBLE);
                } else {
                    mAlertsNumber.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed request counts down just like a success, so an error does not stop the
            // final response from refreshing the badge.
            mAlertHeadersByRouteCallbackCounter--;
            if (mAlertHeadersByRouteCallbackCounter == 0) {
                if (mAlertIDs.size() != 0) {
                    mAlertsNumber.setText(String.valueOf(mAlertIDs.size()));
                    mAlertsNumber.setVisibility(View.VISIBLE);
                } else {
                    mAlertsNumber.setVisibility(View.GONE);
                }
            }
        }
    }

    private class AlertHeadersByStopCallback implements Callback<AlertHeadersByStop> {

        @Override
        public void success(AlertHeadersByStop alertHeadersByStop, Response response) {

        }

        @Override
        public void failure(RetrofitError error) {

        }
    }
}
