/*
 * Turns a list of Trip objects into list rows showing vehicles and scheduled trips heading to one
 * destination stop. setTrips copies the trips and calls parseTripList, which trims each route's
 * stop list to the branch the trip's predictions point to, wraps each trip in a TripInfo, drops
 * trips with nothing to show and sorts the rest. setRouteStopsMap, and setAshmontStops and
 * setBraintreeStops when trips carry predictions, must be called before setTrips, because
 * parseTripList reads those fields directly. getView then renders one TripInfo per row. It shifts
 * server timestamps by mServerTimeDifference so that they can be compared with the device clock.
 */
package net.obtaria.greenlinetracker.adapters;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.models.Prediction;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.models.TripInfo;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.utils.LatLonUtils;
import net.obtaria.greenlinetracker.utils.TimeUtils;

public class TripsAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Trip> mTrips;
	/**
	 * Rebuilt on every setTrips and read by getCount and getItem; parseTripList and getPremiumSize
	 * lock on the adapter while they touch it.
	 */
	private ArrayList<TripInfo> mDisplayVehicles;
	/**
	 * Null until the setter runs; parseTripList calls contains on both branch lists whenever a
	 * trip has predictions.
	 */
	private List<String> mAshmontStops = null;
	private List<String> mBraintreeStops = null;
	/**
	 * Subtracted from server-based millisecond times before they are compared with
	 * System.currentTimeMillis; a vehicle timestamp of 1000 s with a difference of 2000 ms becomes
	 * 998000 ms.
	 */
	private long mServerTimeDifference = 0l;
	private Stop mDestinationStop;
	/**
	 * Raw map from a trip's route id to its List<Stop>; a trip whose route has no entry is skipped
	 * entirely by parseTripList.
	 */
	private HashMap mRouteStopsMap;
	/**
	 * 'M' selects the "mi" label in getView, and any other value selects "km"; the same value is
	 * also passed to LatLonUtils.distance.
	 */
	private Character mUnit;
	private boolean mIsPremium = false;
	
	/**
	 * The unit and premium flag are read from Preferences once, here; setUnit can replace the unit
	 * later.
	 */
	public TripsAdapter(Context context, Stop destintionStop, long serverTimeDifference) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDestinationStop = destintionStop;
		mServerTimeDifference = serverTimeDifference;
		mDisplayVehicles = new ArrayList<TripInfo>();
		Preferences pref = Preferences.newInstance();
		mUnit = pref.getDistanceUnit();
		mIsPremium = pref.isPremiumMode();
	}
	
	public void setAshmontStops(List<String> ashmontStops) {
		mAshmontStops = ashmontStops;
	}
	public void setBraintreeStops(List<String> braintreeStops) {
		mBraintreeStops = braintreeStops;
	}
	
	/**
	 * The trips are copied into a new list before parsing, so later changes to the caller's list
	 * do not alter mTrips. Rows only redraw once the adapter's observers are notified.
	 */
	public void setTrips(ArrayList<Trip> trips) {
		mTrips = new ArrayList<Trip>(trips);
		parseTripList();
	}
	
	/**
	 * Synchronized so that a rebuild and getPremiumSize do not read or clear mDisplayVehicles at
	 * the same time.
	 */
	private synchronized void parseTripList(){
		mDisplayVehicles.clear();
		for (Trip trip : mTrips) {
			ArrayList<Stop> routeStops = new ArrayList<Stop>();
			List<Stop> originalRouteStops = (List<Stop>)mRouteStopsMap.get(trip.getRoute_Id());
			if(originalRouteStops != null){
				boolean removeBraintreeStops = false;
				boolean removeAshmontStops = false;
				//remove ashmont/braintree stops depending on prediction
				List<Prediction> predictions = trip.getPredictions();
				if(predictions != null){
					// The first prediction whose stop lies on either branch decides, and the
					// Ashmont list is checked first. A stop id in both lists therefore counts as
					// Ashmont. Predictions at stops in neither list are passed over.
					for (Prediction prediction : predictions) {
						if(mAshmontStops.contains(prediction.getStop_Id())){
							removeBraintreeStops = true;
							break;
						}
						if(mBraintreeStops.contains(prediction.getStop_Id())){
							removeAshmontStops = true;
							break;
						}
					}
				}
				// Filtering keeps the route's original stop order; with no branch evidence, the
				// whole route is kept.
				if(removeBraintreeStops){//remove braintree
					for (Stop stop : originalRouteStops) {
						if(!mBraintreeStops.contains(stop.getStop_Id())){
							routeStops.add(stop);
						}
					}
				}else if(removeAshmontStops){//remove ashmont 
					for (Stop stop : originalRouteStops) {
						if(!mAshmontStops.contains(stop.getStop_Id())){
							routeStops.add(stop);
						}
					}
				}else{//add everything
					routeStops.addAll(originalRouteStops);
				}
				TripInfo info = new TripInfo(trip, mDestinationStop, routeStops);
				// A trip without a vehicle is only shown when TripInfo found a predicted time at
				// the destination (not -1). A tracked vehicle is shown while it has not passed the
				// destination and still has a next stop.
				if(trip.getVehicle() == null){
					if(info.getPredictedTimeAtDestination() != -1){
						mDisplayVehicles.add(info);
					}
				}else if(!info.hasPassedDestination() && info.hasNextStop()){
					mDisplayVehicles.add(info);
				}
			}
			
		}
		sortByDistanceAndTime(mDisplayVehicles, Order.ASCENDING);
	}
	
	public void setUnit(Character unit) {
		mUnit = unit;
	}
	
	public void setRouteStopsMap(HashMap routeStopsMap) {
		mRouteStopsMap = routeStopsMap;
	}
	
	@Override
	public int getCount() {
		
		return getPremiumSize();
	}

	public synchronized int getPremiumSize(){
		return mDisplayVehicles.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Positions outside the list give null instead of throwing.
		if (position < 0 || position >= getPremiumSize())
			return null;
		return mDisplayVehicles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so no row has an id of its own.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid
        // unnecessary calls
        // to findViewById() on each row.
		TripItemViewHolder holder = null;
        TripInfo trip = (TripInfo) getItem(position);
        // When convertView carries a ViewHolder, we can reuse it directly,
        // there is no
        // need to re-inflate it.
        // Otherwise a new View is inflated.
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof TripItemViewHolder)
                holder = (TripItemViewHolder) tag;
        }
        if (holder == null) {
            // Inflated without a parent, then tagged with its holder so that recycled rows skip
            // the findViewById lookups.
            convertView = mInflater.inflate(R.layout.trip_list_item, null, false);
            holder = new TripItemViewHolder();
            holder.trip_name = (TextView) convertView.findViewById(R.id.trip_name);
            holder.vehicle_id = (TextView) convertView.findViewById(R.id.vehicle_id);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.distance_to_destination = (TextView) convertView.findViewById(R.id.distance_to_destination);
            holder.predictions = (TextView) convertView.findViewById(R.id.predictions);
            holder.map_button = (TextView) convertView.findViewById(R.id.map_button);
            convertView.setTag(holder);
        }
        holder.trip_name.setText(trip.getTrip().getTrip_Name());
        if(trip.getVehicle() != null){
        	holder.vehicle_id.setText(Html.fromHtml(mContext.getString(R.string.head_sign, trip.getVehicle().getVehicle_Label(), trip.getTrip().getTrip_Headsign())));
        	// The vehicle timestamp is in seconds, so it is scaled to milliseconds and shifted to
        	// device time, then shown as an abbreviated relative span with no minimum resolution.
        	CharSequence text = DateUtils.getRelativeTimeSpanString(trip.getVehicle().getVehicle_Timestamp()*1000L - mServerTimeDifference, System.currentTimeMillis(), 0l, DateUtils.FORMAT_ABBREV_RELATIVE);
        	holder.timestamp.setText(mContext.getString(R.string.updated, text));
        	holder.timestamp.setVisibility(View.VISIBLE);
        }else{
        	holder.vehicle_id.setText("Scheduled");
        	holder.timestamp.setText("");
        	holder.timestamp.setVisibility(View.GONE);
        }
        boolean isArriving = false;
        boolean isApproaching = false;
        List<Prediction> predictions = trip.getTrip().getPredictions();
        // Cleared and hidden first, so a recycled row does not keep the previous trip's prediction
        // text.
        holder.predictions.setText("");
        holder.predictions.setVisibility(View.GONE);
        // Only the first prediction for the destination stop is used; the loop breaks after
        // rendering it.
        if (predictions != null) {
			for (Prediction prediction : predictions) {
				if (prediction.getStop_Id().equals(mDestinationStop.getStop_Id())) {
					// Milliseconds left until the predicted arrival. A prediction 30 s away gives
					// 30000: not at most 5000, but at most 45000, so the trip is approaching if
					// the next stop is the destination. The text says less than a minute because
					// 30000 is under 60000.
					long predictionTime = prediction.getPre_DT() * 1000L
							- mServerTimeDifference
							- System.currentTimeMillis();
					// The arriving and approaching flags are only raised when the destination is
					// also the trip's next stop.
					if (predictionTime <= 5000
							&& trip.hasNextStop()
							&& trip.getNextStop().getStop_Id()
									.equals(prediction.getStop_Id())) {
						isArriving = true;
					}else if(predictionTime <= 45000
							&& trip.hasNextStop()
							&& trip.getNextStop().getStop_Id()
							.equals(prediction.getStop_Id())){
						isApproaching = true;
					}
					// At 60000 ms or more, an ETA with a relative time is shown; anything shorter,
					// including a time already passed, shows the under-a-minute message.
					if (predictionTime >= 60000) {
						holder.predictions.setText(Html
								.fromHtml(mContext.getString(R.string.eta,
										mDestinationStop.getName(), TimeUtils
										.getRelativeTimeSpanString(
												prediction.getPre_DT() * 1000L
														- mServerTimeDifference,
												System.currentTimeMillis()))));
					} else
						holder.predictions
								.setText(Html.fromHtml(mContext.getString(
										R.string.arriving_in_less_than_minute,
										mDestinationStop.getName())));
					holder.predictions.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
        // A trip not in progress hides both distance lines. The map button is made INVISIBLE
        // rather than GONE, so the row keeps its space.
        if(!trip.inProgress()){
        	holder.distance.setVisibility(View.GONE);
    		holder.distance_to_destination.setVisibility(View.GONE);
    		holder.map_button.setVisibility(View.INVISIBLE);
        }else{
        	holder.map_button.setVisibility(View.VISIBLE);
        	String units;
        	if(mUnit.charValue() == 'M')
        		units = "mi";
        	else
        		units = "km";
        	// Precedence: at a stop first, then approaching (unless the prediction says arriving),
        	// then arriving, and otherwise the distance to the next stop.
        	if(trip.isAtStop()){
        		holder.distance.setText(Html.fromHtml(mContext.getString(R.string.at_stop, trip.getClosestStop().getName())));
        		holder.distance.setTextColor(mContext.getResources().getColor(R.color.green));
    		}else if((trip.isApproaching() || isApproaching) && !isArriving){
    			holder.distance.setText(Html.fromHtml(mContext.getString(R.string.approaching, trip.getNextStop().getName())));
        		holder.distance.setTextColor(mContext.getResources().getColor(R.color.approaching));
    		}else if(trip.isArriving() || isArriving){
    			holder.distance.setText(Html.fromHtml(mContext.getString(R.string.arriving_at, trip.getNextStop().getName())));
        		holder.distance.setTextColor(mContext.getResources().getColor(R.color.green));
    		}else{
        		if(trip.hasNextStop()){
        			double distance = LatLonUtils.distance(trip.getDistanceToNextStop(), mUnit);
        			// Rounds to two decimals: 1.23456 becomes 123.456, rounds to 123, then becomes
        			// 1.23.
        			distance = Math.round(distance * 100) / 100.0;
        			holder.distance.setText(Html.fromHtml(mContext.getString(R.string.next_stop_info, trip.getNextStop().getName(), String.valueOf(distance), units)));
        			holder.distance.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
        		}else{
        			holder.distance.setText("");
        		}
        	}
        	// Shows a second next-stop line when the next stop is the destination, the closest
        	// stop is not the destination and the vehicle is at, approaching or arriving at a
        	// stop.
        	if(trip.isNextStopDestinationStop() && !trip.getClosestStop().getStop_Id().equals(trip.getDestinationStop().getStop_Id()) && (trip.isAtStop() || trip.isApproaching() || trip.isArriving())){
        		double distance = LatLonUtils.distance(trip.getDistanceToDestination(), mUnit);
        		distance = Math.round(distance * 100) / 100.0;
    			holder.distance_to_destination.setText(mContext.getString(R.string.next_stop_info, trip.getNextStop().getName(), String.valueOf(distance), units));
    			holder.distance_to_destination.setVisibility(View.VISIBLE);
    		}else if(trip.isAtDestination() || trip.isNextStopDestinationStop()){
    			holder.distance_to_destination.setVisibility(View.GONE);
    		}else{
    			// Otherwise shows the number of stops left and the distance to the destination.
    			double distance = LatLonUtils.distance(trip.getDistanceToDestination(), mUnit);
    			distance = Math.round(distance * 100) / 100.0;
    			holder.distance_to_destination.setText(mContext.getString(R.string.more_stops_to_destination, trip.getNumOfStopsToDestination(), trip.getDestinationStop().getName(), String.valueOf(distance), units));
    			holder.distance_to_destination.setVisibility(View.VISIBLE);
    		}
        }
        
		return convertView;
	}
	
	@SuppressWarnings("unused")
	private void sortByDistance(List<TripInfo> tripList, Order order){
	   Collections.sort(tripList, new DistanceComparator(order));
	}
	
	private void sortByDistanceAndTime(List<TripInfo> tripList, Order order){
		   Collections.sort(tripList, new DistanceAndTimeComparator(order));
		}
	
	/**
	 * Selects which branch each comparator takes; parseTripList always sorts ASCENDING.
	 */
	private static enum Order {ASCENDING, DESCENDING};
	
	/**
	 * Caches a row's seven TextViews; stored as the row view's tag.
	 */
	private static class TripItemViewHolder{
		public TextView trip_name;
		public TextView vehicle_id;
		public TextView timestamp;
		public TextView distance;
		public TextView distance_to_destination;
		public TextView predictions;
		public TextView map_button;
	}
	
	/**
	 * ASCENDING puts trips already at the destination first, then the nearer trips; DESCENDING
	 * compares distance only, with the farthest first.
	 */
	private static class DistanceComparator implements Comparator<TripInfo>{

		private Order mOrder;
		
		public DistanceComparator(Order order){
			mOrder = order;
		}

		@Override
		public int compare(TripInfo lhs, TripInfo rhs) {
			int result = -1;
			switch(mOrder){
			case ASCENDING:
				if(lhs.isAtDestination() && !rhs.isAtDestination()){
					result = -1;
				}else if(!lhs.isAtDestination() && rhs.isAtDestination()){
					result = 1;
				}else if(lhs.isAtDestination() && rhs.isAtDestination()){
					result = 0;
				}else if(rhs.getDistanceToDestination() < lhs.getDistanceToDestination()){
					result = 1;
				}else if(rhs.getDistanceToDestination() > lhs.getDistanceToDestination()){
					result = -1;
				}else{
					result = 0;
				}
				break;
			case DESCENDING:
				if(rhs.getDistanceToDestination() < lhs.getDistanceToDestination()){
					result = -1;
				}else if(rhs.getDistanceToDestination() > lhs.getDistanceToDestination()){
					result = 1;
				}else{
					result = 0;
				}
				break;
			}
			return result;
		}
		
	}
	
/**
 * ASCENDING orders by predicted arrival time when both trips have one (earlier first). Equal or
 * missing predictions fall through to in-progress first, then at-destination first, then nearer
 * first. For example, times 500 and 300 put the 300 trip first, whatever their distances.
 */
private static class DistanceAndTimeComparator implements Comparator<TripInfo>{

		private Order mOrder;
		
		public DistanceAndTimeComparator(Order order){
			mOrder = order;
		}

		@Override
		public int compare(TripInfo lhs, TripInfo rhs) {
			int result = -1;
			switch(mOrder){
			case ASCENDING:
				boolean bothPredicted = lhs.getPredictedTimeAtDestination() != -1 && rhs.getPredictedTimeAtDestination() != -1;
				if(bothPredicted && rhs.getPredictedTimeAtDestination() < lhs.getPredictedTimeAtDestination()){
					result = 1;
				}else if(bothPredicted && rhs.getPredictedTimeAtDestination() > lhs.getPredictedTimeAtDestination()){
					result = -1;
				}else if(lhs.inProgress() && !rhs.inProgress()){
					result = -1;
				}else if(!lhs.inProgress() && rhs.inProgress()){
					result = 1;
				}else if(lhs.isAtDestination() && !rhs.isAtDestination()){
					result = -1;
				}else if(!lhs.isAtDestination() && rhs.isAtDestination()){
					result = 1;
				}else if(lhs.isAtDestination() && rhs.isAtDestination()){
					result = 0;
				}else if(rhs.getDistanceToDestination() < lhs.getDistanceToDestination()){
					result = 1;
				}else if(rhs.getDistanceToDestination() > lhs.getDistanceToDestination()){
					result = -1;
				}else{
					result = 0;
				}
				break;
			case DESCENDING:
				// When both trips have predictions, a later lhs time returns -1 and a farther rhs
				// returns 1. Any other case falls through to the plain distance comparison, with
				// the farthest first.
				if(lhs.getPredictedTimeAtDestination() != -1 && rhs.getPredictedTimeAtDestination() != -1){
					if(rhs.getPredictedTimeAtDestination() < lhs.getPredictedTimeAtDestination()){
						result = -1;
						break;
					}else if(rhs.getDistanceToDestination() > lhs.getDistanceToDestination()){
						result = 1;
						break;
					}
				}
				if(rhs.getDistanceToDestination() < lhs.getDistanceToDestination()){
					result = -1;
				}else if(rhs.getDistanceToDestination() > lhs.getDistanceToDestination()){
					result = 1;
				}else{
					result = 0;
				}
				break;
			}
			return result;
		}
		
	}

}
