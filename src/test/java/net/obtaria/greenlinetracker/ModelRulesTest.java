/*
 * Unit tests for the rules under the screens: which stops the alarm picker offers and how it words
 * their distance, where the stop list shows alarm icons, how Stop survives JSON and Parcel round
 * trips, how the Prediction, Alert and EffectPeriod getters treat numbers that don't parse, and
 * the distance and remaining-time helpers. No server is needed, only the Robolectric application
 * for adapters and views. Stops come from a local helper that builds on TripRulesTest.stop and
 * adds a station name and a trackable flag.
 */
package net.obtaria.greenlinetracker;

import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import net.obtaria.greenlinetracker.adapters.ArrayStopsAdapter;
import net.obtaria.greenlinetracker.adapters.StopsAdapter;
import net.obtaria.greenlinetracker.models.Alert;
import net.obtaria.greenlinetracker.models.EffectPeriod;
import net.obtaria.greenlinetracker.models.Prediction;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.utils.LatLonUtils;
import net.obtaria.greenlinetracker.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules under the stop lists, the alarm picker, the models and the units.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * The station name is the id plus " station", so C gives "C station".
     */
    private static Stop stop(String id, boolean trackable) {
        Stop stop = TripRulesTest.stop(id, 42.0);
        stop.setParent_Station_Name(id + " station");
        stop.setTrackable(trackable);
        return stop;
    }

    @Test
    public void alarmPickerListsTrackableStopsBeforeTheDestinationNearestFirst() {
        // A B C D in travel order; B and C cannot be tracked
        ArrayList<Stop> stops = new ArrayList<>(Arrays.asList(stop("A", true), stop("B", false), stop("C", false), stop("D", true)));
        // The destination is C at index 2; of the stops before it only A is trackable, so there is
        // one item.
        ArrayStopsAdapter adapter = new ArrayStopsAdapter(RuntimeEnvironment.getApplication(), stops.get(2), stops);
        assertEquals(1, adapter.getCount());
        assertEquals("A", adapter.getItem(0).getStop_Id());
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // A is at index 0 and C at index 2, so A is 2 stops ahead.
        assertEquals("2 stops ahead of C station", AppTest.text(adapter.getDropDownView(0, null, parent), R.id.stop_order));
        // Building the adapter leaves the caller's list at four stops.
        assertEquals(4, stops.size());

        // With D as the destination, D itself comes first, then A, the only earlier trackable
        // stop.
        ArrayStopsAdapter all = new ArrayStopsAdapter(RuntimeEnvironment.getApplication(), stops.get(3), stops);
        assertEquals(Arrays.asList("D", "A"), Arrays.asList(all.getItem(0).getStop_Id(), all.getItem(1).getStop_Id()));
        // A destination that is not in the list yields no items.
        assertEquals(0, new ArrayStopsAdapter(RuntimeEnvironment.getApplication(), stop("Z", true), stops).getCount());
    }

    @Test
    public void alarmIconShowsForStopsAfterTheFirstTrackableOne() {
        StopsAdapter adapter = new StopsAdapter(RuntimeEnvironment.getApplication());
        // A stays invisible because it comes before B, the first trackable stop; B and the later,
        // untrackable C both show the icon.
        adapter.setStops(new ArrayList<>(Arrays.asList(stop("A", false), stop("B", true), stop("C", false))), 0, "southbound");
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        int[] expected = {View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], adapter.getView(i, null, parent).findViewById(R.id.alarm_icon).getVisibility());
        }
    }

    @Test
    public void stopSurvivesJsonAndParcelRoundTrips() throws Exception {
        // Corrected coordinates, favorite, order and direction are all set, so both copies can be
        // checked field by field.
        Stop stop = stop("70085", true);
        stop.setStop_Lat(42.3207);
        stop.setStop_Lon(-71.0524);
        stop.setCorrectedStop_Lat(42.321);
        stop.setCorrectedStop_Lon(-71.053);
        stop.setTrackable(false);
        stop.setFavorite(true);
        stop.setStop_Order(13);
        stop.setStop_Direction(1);
        stop.setStop_DirectionName("northbound");

        Stop json = Stop.parseJSON(stop.toJSON().toString());
        Parcel parcel = Parcel.obtain();
        stop.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first value written.
        parcel.setDataPosition(0);
        Stop parcelled = (Stop) Stop.CREATOR.createFromParcel(parcel);
        for (Stop copy : Arrays.asList(json, parcelled)) {
            // The name for id 70085 comes from the helper, not from the setters above.
            assertEquals("JFK/Umass Ashmont", copy.getName());
            assertEquals(42.3207, copy.getStop_Lat(), 0);
            assertEquals(13, copy.getStop_Order());
            assertEquals(1, copy.getStop_Direction());
            assertEquals("northbound", copy.getStop_DirectionName());
            assertTrue(copy.isFavorite());
            assertFalse(copy.isTrackable());
            assertEquals(42.321, copy.getCorrectedStop_Lat(), 0);
            assertEquals(-71.053, copy.getCorrectedStop_Lon(), 0);
        }
        // a stop saved before its direction was named comes back without a name
        stop.setStop_DirectionName(null);
        // The result is null, not an empty string.
        assertNull(Stop.parseJSON(stop.toJSON().toString()).getStop_DirectionName());
        assertEquals("P", TripRulesTest.stop("P", 42.0).getName());
    }

    @Test
    public void modelsFallBackOnBadNumbers() {
        Gson gson = new Gson();
        // Every field is a non-numeric string; the first three getters fall back to 0, while
        // getPre_Away throws.
        Prediction bad = gson.fromJson("{\"pre_dt\":\"soon\",\"sch_arr_dt\":\"\",\"stop_sequence\":\"x\",\"pre_away\":\"?\"}", Prediction.class);
        assertEquals(0, bad.getPre_DT());
        assertEquals(0, bad.getSch_Arr_DT());
        assertEquals(0, bad.getStop_Sequence());
        try {
            bad.getPre_Away();
            fail();
        } catch (NumberFormatException expected) {
        }
        Alert alert = gson.fromJson("{\"created_dt\":\"x\",\"last_modified_dt\":\"1400000000\"}", Alert.class);
        assertEquals(0, alert.getCreated_DT());
        // The last-modified time is multiplied by 1000, from 1400000000 seconds to 1400000000000
        // milliseconds, and the unparsable created time gives 0.
        assertEquals(1400000000000L, alert.getLast_Modified_DT());
        // Effect start stays in seconds, unlike the alert's times, and an unparsable end gives 0.
        assertEquals(1400000000L, gson.fromJson("{\"effect_start\":\"1400000000\"}", EffectPeriod.class).getEffect_Start());
        assertEquals(0, gson.fromJson("{\"effect_end\":\"-\"}", EffectPeriod.class).getEffect_End());
    }

    @Test
    public void distancesAreMilesOrKilometresAndTimeLeftIsInMinutes() {
        // One degree of latitude is about 69.09 miles; equal points give 0.
        assertEquals(69.09, LatLonUtils.distance(new LatLng(42, -71), new LatLng(43, -71)), 0.01);
        assertEquals(0.0, LatLonUtils.distance(new LatLng(42, -71), new LatLng(42, -71)), 0);
        // The unit overload returns the value unchanged for 'M' and multiplies it by 1.609344 for
        // 'K'.
        assertEquals(1.0, LatLonUtils.distance(1.0, 'M'), 0);
        assertEquals(1.609344, LatLonUtils.distance(1.0, 'K'), 1e-9);

        // 5 min 30 s ahead reads "in 5 min", so a partial minute is dropped; the false flag leaves
        // out "in".
        assertEquals("in 5 min", TimeUtils.getRelativeTimeSpanString(1000000 + 5 * 60000 + 30000, 1000000).toString());
        assertEquals("5 min", TimeUtils.getRelativeTimeSpanString(1000000 + 5 * 60000, 1000000, false).toString());
        // 65 minutes is split into 1 h and 5 min; a time one minute in the past still reads "in 0
        // min".
        assertEquals("in 1 h 5 min", TimeUtils.getRelativeTimeSpanString(65 * 60000, 0).toString());
        assertEquals("in 0 min", TimeUtils.getRelativeTimeSpanString(0, 60000).toString());
    }
}
