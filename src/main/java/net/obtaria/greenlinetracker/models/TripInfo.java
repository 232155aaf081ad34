/*
 * Works out where a trip's vehicle stands against an ordered list of stops. It finds the closest
 * stop and the next stop the vehicle will reach, whether it has passed the destination and alarm
 * stops, and the track distance and stop count to each. The constructor does all the work once: it
 * looks up the predicted time at the destination and, only when the trip has a vehicle, calls
 * parseData. The getters and is-methods then read the stored results. Distances come from
 * LatLonUtils.distance over corrected stop coordinates, and stops are matched by stop id
 * throughout.
 */
package net.obtaria.greenlinetracker.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.utils.LatLonUtils;

public class TripInfo {
    private Stop mNextStop = null;
    private Stop mClosestStop = null;
    private LatLng mNextStopPosition = null;
    private LatLng mClosestStopPosition;
    private boolean mPassedAlarmStop = false;
    private boolean mPassedDestination = false;
    private double mDistanceToDestinationStop = 0;
    private double mDistanceToAlarmStop = 0;
    private double mDistanceToNextStop = 0;
    private int mStopsToDestination = 0;
    private int mStopsToAlarm = 0;

    private Trip mTrip;
    private Stop mAlarmStop;
    private Stop mDestinationStop;
    private ArrayList<Stop> mStops;
    private LatLng mVehiclePosition;
    private LatLng mDestinationStopPosition;
    private LatLng mAlarmStopPosition;
    /**
     * Cleared only when the trip has no vehicle; positions then stay null and all distances and
     * counts stay zero.
     */
    private boolean mInProgress = true;
    /**
     * Stays -1 when the trip has no predictions or none matches the destination stop id.
     */
    private long mPredictedTimeAtDestination = -1;

    public TripInfo(Trip trip, Stop destinationStop, ArrayList<Stop> stops) {
        // Uses the destination as the alarm stop, so isAlarmSetToDestination returns true for
        // trips built this way.
        this(trip, destinationStop, destinationStop, stops);
    }

    public TripInfo(Trip trip, Stop destinationStop, Stop alarmStop, ArrayList<Stop> stops) {
        mTrip = trip;
        mDestinationStop = destinationStop;
        mAlarmStop = alarmStop;
        mStops = stops;

        // Takes the first prediction whose stop id equals the destination's.
        if (mTrip.getPredictions() != null && mPredictedTimeAtDestination == -1) {
            for (Prediction prediction : mTrip.getPredictions()) {
                if (prediction.getStop_Id().equals(mDestinationStop.getStop_Id())) {
                    mPredictedTimeAtDestination = prediction.getPre_DT();
                    break;
                }
            }
        }

        if (trip.getVehicle() != null) {
            mInProgress = true;
            mVehiclePosition = new LatLng(trip.getVehicle().getVehicle_Lat(), trip.getVehicle().getVehicle_Lon());
            mDestinationStopPosition = new LatLng(mDestinationStop.getCorrectedStop_Lat(), mDestinationStop.getCorrectedStop_Lon());
            mAlarmStopPosition = new LatLng(mAlarmStop.getCorrectedStop_Lat(), mAlarmStop.getCorrectedStop_Lon());
            parseData();
        } else {
            mInProgress = false;
        }
    }

    public boolean inProgress() { return mInProgress; }
    public Trip getTrip() { return mTrip; }
    public Vehicle getVehicle() { return this.getTrip().getVehicle(); }
    public LatLng getVehiclePosition() { return mVehiclePosition; }
    public Stop getAlarmStop() { return mAlarmStop; }
    public Stop getDestinationStop() { return mDestinationStop; }
    /**
     * Compares ids, so two distinct Stop objects with the same id count as the same stop.
     */
    public boolean isAlarmSetToDestination() { return this.getAlarmStop().getStop_Id().equals(this.getDestinationStop().getStop_Id()); }
    public LatLng getDestinationStopPosition() {
        return mDestinationStopPosition;
    }
    public Stop getClosestStop() {
        return mClosestStop;
    }
    public boolean hasClosestStop() { return getClosestStop() != null; }
    public LatLng getClosestStopPosition() { return mClosestStopPosition; }
    public boolean hasPassedDestination() { return mPassedDestination; }
    public boolean hasPassedAlarmStop() { return mPassedAlarmStop; }
    public boolean hasNextStop() { return mNextStop != null; }
    public Stop getNextStop() {
        return mNextStop;
    }
    public LatLng getNextStopPosition() { return mNextStopPosition; }
    public boolean hasStopAfterNextStop() { return getStopAfterNextStop() != null; }
    /**
     * Stop does not override equals, so indexOf matches by identity. This works because mNextStop
     * is always an element taken from mStops. Returns null when there is no next stop or it is the
     * last one.
     */
    public Stop getStopAfterNextStop() {
        if (hasNextStop()) {
            int i = mStops.indexOf(getNextStop());
            if (i != -1) {
                if (i + 1 < mStops.size()) {
                    return mStops.get(i + 1);
                }
            }
        }
        return null;
    }

    public long getPredictedTimeAtDestination() {
        return mPredictedTimeAtDestination;
    }

    public double getDistanceToNextStop() { return mDistanceToNextStop; }
    public double getDistanceToDestination() { return mDistanceToDestinationStop; }
    public double getDistanceToAlarmStop() { return mDistanceToAlarmStop; }
    public int getNumOfStopsToDestination() { return mStopsToDestination; }
    public int getNumOfStopsToAlarm() { return mStopsToAlarm; }

    public boolean isNextStopDestinationStop() {
        return (!hasNextStop()) ? false : getDestinationStop().getStop_Id().equals(getNextStop().getStop_Id());
    }

    /**
     * The vehicle counts as at a stop when it is within Constants.AT_STOP_DISTANCE_THRESHOLD of
     * the closest stop, in whatever units LatLonUtils.distance returns.
     */
    public boolean isAtStop() {
        return hasClosestStop() && LatLonUtils.distance(getClosestStopPosition(), getVehiclePosition()) <= Constants.AT_STOP_DISTANCE_THRESHOLD;
    }

    public boolean isAtDestination() {
        return hasClosestStop() && isAtStop() && getClosestStop().getStop_Id().equals(getDestinationStop().getStop_Id());
    }

    /**
     * Both arriving and approaching measure to the next stop rather than the closest one. Arriving
     * excludes being at the closest stop, and approaching excludes arriving.
     */
    public boolean isArriving() {
        return mNextStop != null && !isAtStop() && LatLonUtils.distance(getNextStopPosition(), getVehiclePosition()) <= Constants.ARRIVING_DISTANCE_THRESHOLD;
    }

    public boolean isApproaching() {
        return mNextStop != null && !isArriving() && LatLonUtils.distance(getNextStopPosition(), getVehiclePosition()) <= Constants.APPROACHING_DISTANCE_THRESHOLD;
    }

    /**
     * Runs only from the constructor, after the vehicle, destination and alarm positions are set.
     * A first pass finds the closest stop, the destination and alarm indices and each segment
     * length. The next stop is then chosen, and a second pass sums segment lengths to get the
     * distances to the destination and alarm.
     */
    private void parseData() {
        int index = 0;

        int nextStopIndex = -1;
        int destinationStopIndex = -1;
        int alarmStopIndex = -1;

        // distanceVehicleToStop holds the smallest distance found so far, with -1 meaning none
        // yet. distanceVehicleToNextStop is reused below as scratch for several different
        // distances.
        double distanceVehicleToStop = -1d, distanceVehicleToNextStop, distanceStopToNextStop, distanceNextStopToNextNextStop;

        // Maps each stop id to the length of the segment from that stop to the following one. The
        // last stop has no entry, and a repeated id keeps the later segment.
        HashMap<String, Double> distancesBetweenStops = new HashMap<>();

        for (Stop stop : mStops) {
            LatLng stopLatLng = new LatLng(stop.getCorrectedStop_Lat(), stop.getCorrectedStop_Lon());

            distanceVehicleToNextStop = LatLonUtils.distance(mVehiclePosition, stopLatLng);

            // The first stop always becomes the closest. Later stops replace it on ties too, so
            // equidistant stops resolve to the later one. Until the next stop is chosen,
            // nextStopIndex holds the closest stop's index.
            if (distanceVehicleToStop < 0) {
                distanceVehicleToStop = distanceVehicleToNextStop;
                mClosestStop = stop;
                nextStopIndex = index;
            }
            else if (distanceVehicleToNextStop <= distanceVehicleToStop) {
                distanceVehicleToStop = distanceVehicleToNextStop;
                mClosestStop = stop;
                nextStopIndex = index;
            }

            // If an id occurs more than once the last index wins; if it is absent the index stays
            // -1.
            if (mDestinationStop.getStop_Id().equals(stop.getStop_Id())) {
                destinationStopIndex = index;
            }

            if (mAlarmStop.getStop_Id().equals(stop.getStop_Id())) {
                alarmStopIndex = index;
            }

            if (index + 1 < mStops.size()) {
                Stop nextStop = mStops.get(index + 1);
                LatLng nextStopLatLng = new LatLng(nextStop.getCorrectedStop_Lat(), nextStop.getCorrectedStop_Lon());

                distanceStopToNextStop = LatLonUtils.distance(stopLatLng, nextStopLatLng);

                distancesBetweenStops.put(stop.getStop_Id(), distanceStopToNextStop);
            }

            index++;
        }

        if (mClosestStop != null) {
            mClosestStopPosition = new LatLng(mClosestStop.getCorrectedStop_Lat(), mClosestStop.getCorrectedStop_Lon());

            // When the destination or alarm id is not in mStops its index is -1, so the matching
            // flag becomes true for any closest stop.
            if (nextStopIndex > destinationStopIndex) {
                mPassedDestination = true;
            }

            if (nextStopIndex > alarmStopIndex) {
                mPassedAlarmStop = true;
            }

            // If this isn't the last stop
            if (nextStopIndex < mStops.size() - 1) {
                // The closest stop has a following stop here, so its segment is in
                // distancesBetweenStops.
                Stop nextNextStop = mStops.get(nextStopIndex + 1);
                LatLng nextNextStopLatLng = new LatLng(nextNextStop.getCorrectedStop_Lat(), nextNextStop.getCorrectedStop_Lon());

                // Check to see if the train will reach the next stop before the next next stop
                distanceVehicleToNextStop = LatLonUtils.distance(mVehiclePosition, nextNextStopLatLng);
                distanceNextStopToNextNextStop = distancesBetweenStops.get(mClosestStop.getStop_Id());
                // The vehicle counts as past the closest stop when it is no farther from the
                // following stop than the closest stop is. With the following stop 400 away and a
                // 450 segment, 400 <= 450, so the following stop becomes next at distance 400.
                // Were the vehicle 100 short of the closest stop, it would be about 550 from the
                // following stop and fall through to the branches below.
                if (distanceVehicleToNextStop <= distanceNextStopToNextNextStop) {
                    mNextStop = nextNextStop;
                    mDistanceToNextStop = distanceVehicleToNextStop;

                    // Having moved past the closest stop beyond the at-stop threshold means a
                    // destination or alarm at that stop has been left behind.
                    if (mDestinationStop.getStop_Id().equals(mClosestStop.getStop_Id())
                            && distanceVehicleToStop > Constants.AT_STOP_DISTANCE_THRESHOLD)
                    {
                        mPassedDestination = true;
                    }

                    if (mAlarmStop.getStop_Id().equals(mClosestStop.getStop_Id())
                            && distanceVehicleToStop > Constants.AT_STOP_DISTANCE_THRESHOLD)
                    {
                        mPassedAlarmStop = true;
                    }
                }
                // Check to see if we're close to a stop
                else if (distanceVehicleToStop <= Constants.AT_STOP_DISTANCE_THRESHOLD) {
                    // While the vehicle is dwelling at the closest stop, the following stop is
                    // treated as next.
                    mNextStop = nextNextStop;
                    mDistanceToNextStop = distanceVehicleToNextStop;
                }
                else {
                    // Otherwise the vehicle is still heading into the closest stop.
                    mNextStop = mClosestStop;
                    mDistanceToNextStop = LatLonUtils.distance(mVehiclePosition, mClosestStopPosition);
                }
            }
            else if (nextStopIndex > 0) {
                // If closestStop is still the last stop, then it hasn't reached yet
                // or hasn't passed the destination, so check to see if it reached the second to last stop
                Stop prevStop = mStops.get(nextStopIndex - 1);
                LatLng prevStopLatLng = new LatLng(prevStop.getCorrectedStop_Lat(), prevStop.getCorrectedStop_Lon());

                // Here distanceVehicleToNextStop holds the distance to the second-to-last stop.
                distanceVehicleToNextStop = LatLonUtils.distance(mVehiclePosition, prevStopLatLng);
                distanceStopToNextStop = distancesBetweenStops.get(prevStop.getStop_Id());

                // Check to see if we're either between stops or still close to one
                if (distanceVehicleToNextStop < distanceStopToNextStop
                        && distanceVehicleToStop > Constants.AT_STOP_DISTANCE_THRESHOLD)
                {
                    // The vehicle is closer to the second-to-last stop than that segment's length
                    // and not yet at the last stop, so it is still heading to the last stop.
                    mNextStop = mClosestStop;
                    mDistanceToNextStop = LatLonUtils.distance(mVehiclePosition, mClosestStopPosition);
                }
                else {
                    // The vehicle is at or beyond the last stop, so both the destination and the
                    // alarm count as passed. With a single-stop list neither branch runs and no
                    // next stop is set.
                    mPassedDestination = true;
                    mPassedAlarmStop = true;
                }
            }

            if (mNextStop != null) {
                mNextStopPosition = new LatLng(mNextStop.getCorrectedStop_Lat(), mNextStop.getCorrectedStop_Lon());
            }

            // Both totals start from the distance to the next stop; the loop below adds whole
            // segments beyond it.
            mDistanceToDestinationStop = mDistanceToNextStop;
            mDistanceToAlarmStop = mDistanceToNextStop;

            // Calculate the distance between the vehicle and destination, and alarm stops.
            index = 0;
            // Reset so the index is found again from mNextStop's id; it stays -1 when there is no
            // next stop.
            nextStopIndex = -1;
            for (Stop stop : mStops) {
                if (mNextStop != null && mNextStop.getStop_Id().equals(stop.getStop_Id())) {
                    nextStopIndex = index;
                }

                // Once we've reached the destination, break out of the loop.
                if (mDestinationStop.getStop_Id().equals(stop.getStop_Id())) {
                    break;
                }

                // Segments are summed from the next stop up to, but not including, the
                // destination, and the alarm total only takes segments that start before the alarm
                // index. Take stops A, B, C and D, with B next at 200 and D the destination: the
                // destination total is 200 + B→C + C→D. With the alarm at C, the alarm total is
                // 200 + B→C. If the destination comes before the next stop, the loop breaks first
                // and nothing is added.
                if (nextStopIndex != -1) {
                    Double distanceBetweenStops = distancesBetweenStops.get(stop.getStop_Id());

                    if (distanceBetweenStops != null) {
                        mDistanceToDestinationStop += distanceBetweenStops;

                        if (index < alarmStopIndex) {
                            mDistanceToAlarmStop += distanceBetweenStops;
                        }
                    }
                }

                index++;
            }

            if (nextStopIndex != -1 && destinationStopIndex >= nextStopIndex) {
                // Counts both ends, so a next stop at index 1 and a destination at 3 give 3 stops.
                // Stays 0 when the next stop was not found before the destination.
                mStopsToDestination = destinationStopIndex - nextStopIndex + 1;
            }

            if (nextStopIndex != -1 && alarmStopIndex >= nextStopIndex) {
                mStopsToAlarm = alarmStopIndex - nextStopIndex + 1;
            }
        }
    }
}
