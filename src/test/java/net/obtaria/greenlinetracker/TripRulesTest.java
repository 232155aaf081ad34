/*
 * Tests TripInfo and TripsAdapter on made-up data: stops in a straight line along longitude -71.0,
 * and trips parsed by Gson from JSON shaped like the API's. A TripInfo is built from a trip, a
 * destination, an optional alarm stop and the ordered stops. The tests read which stop the train
 * is at, nearing or past, the distances in multiples of GAP, the stop counts and the predicted
 * time. The adapter tests supply a route-to-stops map and two branch lists, then check which trips
 * are kept, their order, and one row's text.
 */
package net.obtaria.greenlinetracker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import net.obtaria.greenlinetracker.adapters.TripsAdapter;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.models.TripInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * TripInfo's placing of a train along a line, and TripsAdapter's branch filtering and order. The
 * stops stand on one meridian, 0.01 degree (0.69 mi) apart.
 */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {
    /**
     * Expected distances are written as multiples of this value and compared within 0.001.
     */
    private static final double GAP = 0.690934;

    /**
     * Package-private so StoreTest can reuse it; the id also serves as the name.
     */
    static Stop stop(String id, double lat) {
        Stop stop = new Stop();
        stop.setStop_Id(id);
        stop.setStop_Name(id);
        stop.setStop_Lat(lat);
        stop.setStop_Lon(-71.0);
        return stop;
    }

    /** S0 .. S4 at latitudes 42.00 .. 42.04. */
    static ArrayList<Stop> line() {
        ArrayList<Stop> stops = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            stops.add(stop("S" + i, 42.0 + i * 0.01));
        }
        return stops;
    }

    /** A trip as the API gives it; lat null means no vehicle, predictions are stop id and time pairs. */
    static Trip trip(String name, Double lat, Object... predictions) {
        StringBuilder json = new StringBuilder("{\"trip_name\":\"" + name + "\",\"route_id\":\"R\",\"stop\":[");
        // Predictions are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // predictions[i + 1]. Times go into JSON as strings, so 900 becomes "900".
        for (int i = 0; i < predictions.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"stop_id\":\"").append(predictions[i]).append("\",\"pre_dt\":\"").append(predictions[i + 1]).append("\"}");
        }
        json.append("]");
        if (lat != null) {
            // The vehicle's latitude is written as a string and its longitude is fixed on the
            // line, so only latitude places the train.
            json.append(",\"vehicle\":{\"vehicle_id\":\"v\",\"vehicle_lat\":\"").append(lat).append("\",\"vehicle_lon\":\"-71.0\",\"vehicle_timestamp\":\"0\"}");
        }
        return new Gson().fromJson(json.append("}").toString(), Trip.class);
    }

    @Test
    public void trainBetweenStopsHeadsForTheNextWithDistancesAndCountsToDestinationAndAlarm() {
        ArrayList<Stop> stops = line();
        // A train at 42.014 is 0.4 gaps past S1, which is why S1 is closest and S2 is next, 0.6
        // gaps ahead. The destination S4 is 2.6 gaps away, and the alarm stop S3 is 1.6 gaps away.
        // That leaves 3 stops to the destination (S2, S3, S4) and 2 to the alarm (S2, S3); 900 is
        // S4's prediction.
        TripInfo info = new TripInfo(trip("t", 42.014, "S4", 900), stops.get(4), stops.get(3), stops);
        assertSame(stops.get(1), info.getClosestStop());
        assertSame(stops.get(2), info.getNextStop());
        assertSame(stops.get(3), info.getStopAfterNextStop());
        assertEquals(0.6 * GAP, info.getDistanceToNextStop(), 0.001);
        assertEquals(2.6 * GAP, info.getDistanceToDestination(), 0.001);
        assertEquals(1.6 * GAP, info.getDistanceToAlarmStop(), 0.001);
        assertEquals(3, info.getNumOfStopsToDestination());
        assertEquals(2, info.getNumOfStopsToAlarm());
        assertEquals(900, info.getPredictedTimeAtDestination());
        assertFalse(info.hasPassedDestination() || info.hasPassedAlarmStop() || info.isAtStop() || info.isApproaching() || info.isArriving());
    }

    @Test
    public void trainWhoseNextStopIsTheDestinationHasOneStopLeft() {
        ArrayList<Stop> stops = line();
        // At 42.024 the next stop is S3, the destination, 0.6 gaps ahead. With no alarm stop
        // given, the alarm count equals the destination count.
        TripInfo info = new TripInfo(trip("t", 42.024), stops.get(3), stops);
        assertTrue(info.isNextStopDestinationStop());
        assertEquals(1, info.getNumOfStopsToDestination());
        assertEquals(1, info.getNumOfStopsToAlarm());
        assertEquals(0.6 * GAP, info.getDistanceToDestination(), 0.001);
    }

    @Test
    public void trainAtNearingOrPastAStopIsSaidSo() {
        ArrayList<Stop> stops = line();
        // 42.02 is exactly on S2, so the train is at the stop and S3 is next.
        TripInfo atStop = new TripInfo(trip("t", 42.02), stops.get(4), stops);
        assertTrue(atStop.isAtStop());
        assertSame(stops.get(3), atStop.getNextStop());

        // 0.05 gaps (about 0.035 mi) short of S3 counts as arriving, while 0.15 gaps (about 0.10
        // mi) short counts as approaching.
        TripInfo arriving = new TripInfo(trip("t", 42.0295), stops.get(4), stops);
        assertTrue(arriving.isArriving());
        assertFalse(arriving.isApproaching());
        assertSame(stops.get(3), arriving.getNextStop());

        TripInfo approaching = new TripInfo(trip("t", 42.0285), stops.get(4), stops);
        assertTrue(approaching.isApproaching());

        // At 42.025 the train is beyond the destination S1, so both stops are passed and 0 stops
        // remain to the alarm.
        TripInfo past = new TripInfo(trip("t", 42.025), stops.get(1), stops);
        assertTrue(past.hasPassedDestination());
        assertTrue(past.hasPassedAlarmStop());
        assertEquals(0, past.getNumOfStopsToAlarm());

        // 42.05 lies beyond S4, the last stop, so no next stop exists.
        TripInfo beyondTheEnd = new TripInfo(trip("t", 42.05), stops.get(4), stops);
        assertTrue(beyondTheEnd.hasPassedDestination());
        assertFalse(beyondTheEnd.hasNextStop());
    }

    @Test
    public void tripWithoutATrainIsNotInProgress() {
        ArrayList<Stop> stops = line();
        // A null latitude leaves out the vehicle, so the trip is not in progress, but S4's
        // prediction still gives 600. Without an S4 entry the result is -1.
        TripInfo info = new TripInfo(trip("t", null, "S3", 500, "S4", 600), stops.get(4), stops);
        assertFalse(info.inProgress());
        assertEquals(600, info.getPredictedTimeAtDestination());
        assertEquals(-1, new TripInfo(trip("t", null, "S3", 500), stops.get(4), stops).getPredictedTimeAtDestination());
    }

    @Test
    public void tripsAdapterKeepsTheTripsBranchAndSortsByArrival() {
        // trunk S0 S1, branch A: A0 A1, branch B: B0 B1, listed in that order
        ArrayList<Stop> route = new ArrayList<>(Arrays.asList(stop("S0", 42.0), stop("S1", 42.01),
                stop("A0", 42.02), stop("A1", 42.03), stop("B0", 42.04), stop("B1", 42.05)));
        // Keyed by "R", the route_id that trip() writes into every trip.
        HashMap<String, List<Stop>> routes = new HashMap<>();
        routes.put("R", route);
        Stop destination = route.get(5);
        TripsAdapter adapter = new TripsAdapter(RuntimeEnvironment.getApplication(), destination, 0);
        adapter.setRouteStopsMap(routes);
        adapter.setAshmontStops(Arrays.asList("A0", "A1"));
        adapter.setBraintreeStops(Arrays.asList("B0", "B1"));
        // The destination is B1. "unscheduled" has no prediction at B1 and "other branch" only has
        // A stops, so both are dropped. The rest sort by arrival at B1: early 400, late 700,
        // scheduled 900.
        adapter.setTrips(new ArrayList<>(Arrays.asList(
                trip("late", 42.001, "S1", 300, "B0", 500, "B1", 700),
                trip("early", 42.011, "B0", 200, "B1", 400),
                trip("scheduled", null, "S0", 100, "B1", 900),
                trip("unscheduled", null, "S0", 100),
                trip("other branch", 42.011, "A0", 100, "A1", 200))));

        assertEquals(3, adapter.getCount());
        assertEquals("early", ((TripInfo) adapter.getItem(0)).getTrip().getTrip_Name());
        assertEquals("late", ((TripInfo) adapter.getItem(1)).getTrip().getTrip_Name());
        assertEquals("scheduled", ((TripInfo) adapter.getItem(2)).getTrip().getTrip_Name());
        // the branch B trip counts S1, B0, B1 without the A stops
        assertEquals(3, ((TripInfo) adapter.getItem(1)).getNumOfStopsToDestination());
    }

    @Test
    public void trainAtTheStopBeforeTheDestinationShowsTheNextStopLineWithoutTags() {
        ArrayList<Stop> stops = line();
        HashMap<String, List<Stop>> routes = new HashMap<>();
        routes.put("R", stops);
        TripsAdapter adapter = new TripsAdapter(RuntimeEnvironment.getApplication(), stops.get(4), 0);
        adapter.setRouteStopsMap(routes);
        // Empty branch lists mean no stop is filtered out as belonging to a branch.
        adapter.setAshmontStops(new ArrayList<String>());
        adapter.setBraintreeStops(new ArrayList<String>());
        // 42.03 is exactly on S3, one stop before the destination S4.
        adapter.setTrips(new ArrayList<>(Arrays.asList(trip("t", 42.03, "S4", 900))));
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // One GAP, 0.690934 mi, rounded to two places gives 0.69.
        assertEquals("Next stop S4 in 0.69 mi", ((TextView) row.findViewById(R.id.distance_to_destination)).getText().toString());
    }
}
