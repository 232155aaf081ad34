/*
 * Lists the user's favorite stops and keeps their predictions fresh. onCreate loads the stops once
 * into the adapter, joins the route ids into a request parameter, builds the Retrofit service and
 * creates a two-thread scheduler, and the retained instance keeps all of these across recreation.
 * When startTracking runs, one task polls predictions every MBTA_REQUESTS_INTERVAL ms and another
 * redraws the list every second on the UI thread. Between onPause and onResume the polls are
 * skipped, onResume fetches right away, and onDestroy shuts the scheduler down.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.adapters.FavoritesStopsAdapter;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.PredictionsByRoutes;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.store.FavoritesStopsDataSource;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FavoritesStopsFragment extends BaseFragment
                                    implements AdapterView.OnItemClickListener {

    private Context mContext;
    private MainInterface mMainInterface = null;
    private FavoritesStopsAdapter mStopsAdapter;
    private TextView mPromptText;
    private ListView mStopsList;
    private MBTAService mService;
    private ScheduledExecutorService mScheduler;
    /**
     * Route ids from R.array.red_line_routes; mRoutesParam holds them comma-joined for the
     * request.
     */
    private String[] mRoutes = null;
    private String mRoutesParam = "";
    /**
     * Set by startTracking so the periodic tasks are scheduled once per instance.
     */
    private boolean mIsInitialized = false;
    private boolean mPauseTracking = false;
    /**
     * Obtained from the host in onCreate and passed to the adapter's constructor; stays 0 without
     * a host.
     */
    private long mServerTimeDifference = 0;

    public static FavoritesStopsFragment newInstance() {
        FavoritesStopsFragment f = new FavoritesStopsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach (final Activity activity) {
    	// mContext is set only in this branch, and onCreate reads resources through it.
    	if (activity instanceof MainInterface) {
            mMainInterface = (MainInterface)getActivity();
            mContext = activity;
	    } else {
	    	// This fragment is intended to be inside an activity implementing mainInterface.
	    	// If not, this fragment must be removed.
    		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    	}
    	super.onAttach(activity);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before the adapter is built because the adapter takes it in its constructor.
        if (mMainInterface != null)  {
            mServerTimeDifference = mMainInterface.getServerTimeDifference();
        }
        try {
            FavoritesStopsDataSource dataSource =
                    new FavoritesStopsDataSource(getActivity());
            // Stops are read once here, and the source is closed right after the adapter receives
            // them.
            dataSource.open();

            mStopsAdapter = new FavoritesStopsAdapter(getActivity(), mServerTimeDifference);
            mStopsAdapter.setStops(dataSource.getAllStops());
            dataSource.close();
        } catch (SQLException e) {
        }

        mRoutes = mContext.getResources().getStringArray(R.array.red_line_routes);
        // For example, ids "a", "b" and "c" become "a,b,c".
        mRoutesParam = TextUtils.join(",", mRoutes);

        mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter()
                .create(MBTAService.class);
        // Two threads let the polling task and the redraw task run without waiting on each other.
        mScheduler = Executors.newScheduledThreadPool(2);

        // Retained, so onCreate does not run again on recreation and the scheduler, adapter and
        // service carry over.
        setRetainInstance(true);

		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.favorites_stops_fragment,
                container, false);

        mPromptText = (TextView)rootView.findViewById(R.id.prompt_text);
        mStopsList = (ListView)rootView.findViewById(R.id.stops_list);
        mStopsList.setAdapter(mStopsAdapter);
        mStopsList.setOnItemClickListener(this);

        // Sets the starting state of the prompt. The observer below only ever shows the prompt
        // when the list is empty and never hides it.
        if ( mStopsAdapter.getCount()==0 ) {
            mPromptText.setText(getString(R.string.you_dont_have_favorites));
            mPromptText.setVisibility(View.VISIBLE);
        } else {
            mPromptText.setText("");
            mPromptText.setVisibility(View.GONE);
        }

        // Runs on each notifyDataSetChanged, including the once-a-second redraw.
        mStopsAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                if ( mPromptText!= null &&
                        mStopsAdapter.getCount() == 0 ) {
                    mPromptText.setText(getString(R.string.you_dont_have_favorites));
                    mPromptText.setVisibility(View.VISIBLE);
                }
                super.onChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained fragment gets onActivityCreated again after recreation, and this flag keeps a
        // second set of tasks from being scheduled.
        if (!mIsInitialized) {
            startTracking();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPauseTracking = false;
        // Fetches as soon as the fragment is visible again instead of waiting for the next
        // scheduled poll.
        if (mIsInitialized) {
            getPredictionsByRoutes();
        }
    }

    @Override
    public void onPause() {
        // Only stops new requests; the scheduled tasks keep running and see this flag.
        mPauseTracking = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mScheduler != null) {
            // shutdown stops future runs of both periodic tasks.
            mScheduler.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach () {
        // Cleared so that showLoading and trackVehicles do nothing once detached.
        mMainInterface = null;

        super.onDetach();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent.getAdapter() instanceof FavoritesStopsAdapter) {
            Stop stop = (Stop) parent.getAdapter().getItem(position);
            trackVehicles(stop);
        }
    }
    
    private void showLoading(boolean show) {
		if (mMainInterface != null) {
			mMainInterface.showLoading(show);
		}
	}
    
    private void trackVehicles(Stop stop) {
    	if (mMainInterface != null) {
    		mMainInterface.trackVehicles(stop);
    	}
    }

    private void startTracking() {
        mIsInitialized = true;

        showLoading(false);

        // An initial delay of 0 sends the first request as soon as tracking starts.
        mScheduler.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run() {
                getPredictionsByRoutes();
            }
        }, 0, Constants.MBTA_REQUESTS_INTERVAL, TimeUnit.MILLISECONDS);

        mScheduler.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run() {
                // Posted through a view so that the adapter is notified on the UI thread rather
                // than on the scheduler thread. The list is redrawn every second even without new
                // data.
                mPromptText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStopsAdapter != null) {
                            mStopsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void getPredictionsByRoutes() {
        // Skipped while paused or when there are no routes to ask for.
        if (!mPauseTracking &&
                mRoutesParam != null &&
                !mRoutesParam.isEmpty()) {
            mService.getPredictionsByRoutes(mRoutesParam,
                    new PredictionsByRoutesCallback());
        }
    }

    private class PredictionsByRoutesCallback
            implements Callback<PredictionsByRoutes> {

        @Override
        public void success(PredictionsByRoutes predictionsByRoutes, Response response) {
            // Only modes with the subway route type are passed to the adapter, once for each
            // matching mode.
            if (predictionsByRoutes.getMode()!=null &&
                    predictionsByRoutes.getMode().size()>0 ) {
                for (int i = 0; i < predictionsByRoutes.getMode().size(); i++) {
                    if (predictionsByRoutes.getMode().get(i).getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY &&
                            mStopsAdapter != null) {
                        mStopsAdapter.setRoutesAndVehicles(
                                predictionsByRoutes.getMode().get(i).getRoute());
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {

        }
    }
}
