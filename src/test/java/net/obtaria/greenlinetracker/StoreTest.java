/*
 * Tests FavoritesStopsDataSource on Robolectric's SQLite. A stop is stored at most once per
 * direction, its favourite name is the parent station plus the direction, and deletion removes one
 * direction only. The second test writes a version-1 database file by hand, then opens the data
 * source so that the upgrade runs and the old row comes back as a Stop.
 */
package net.obtaria.greenlinetracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.store.FavoritesStopsDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Favourite stops in SQLite: one row per stop and direction, and the move from the first schema.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The Robolectric application context, used both to resolve the database path and to build the
     * data source.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favoritesAreKeptPerStopAndDirection() throws Exception {
        // TripRulesTest's helper makes a stop whose name is its id, at longitude -71.0.
        Stop stop = TripRulesTest.stop("70083", 42.3302);
        stop.setParent_Station_Name("Andrew");
        stop.setStop_DirectionName("southbound");
        FavoritesStopsDataSource dataSource = new FavoritesStopsDataSource(context);
        dataSource.open();
        dataSource.addStop(stop, 0);
        // Adding the same stop and direction again leaves one row; direction 1 adds a second,
        // which gives the total of 2.
        dataSource.addStop(stop, 0);
        dataSource.addStop(stop, 1);
        assertEquals(2, dataSource.getAllStops().size());
        // getAllStops(direction) is keyed by stop id. The stored name is built from the parent
        // station and the direction, not from the stop's own name.
        assertEquals("Andrew (southbound)", dataSource.getAllStops(0).get("70083").getStop_Name());

        // Deleting direction 0 leaves the direction 1 row in place.
        dataSource.deleteStop(stop, 0);
        assertTrue(dataSource.getAllStops(0).isEmpty());
        assertEquals(1, dataSource.getAllStops(1).size());
        dataSource.close();
    }

    @Test
    public void upgradeMovesFavoritesOfTheFirstSchema() throws Exception {
        // The file is created under the same name the data source opens, before any data source
        // has touched it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("favorites_stops.db"), null);
        // In the first schema the stop id is an integer _id and the direction is a plain integer
        // column.
        old.execSQL("create table favorites_stops (_id integer primary key, _parent_station text, _parent_station_name text, "
                + "stop_lat real, stop_lon real, stop_name text, stop_order integer, stop_direction integer)");
        ContentValues values = new ContentValues();
        values.put("_id", 70150);
        values.put("_parent_station", "place-kencl");
        values.put("_parent_station_name", "Kenmore");
        values.put("stop_lat", 42.3489);
        values.put("stop_lon", -71.0951);
        values.put("stop_name", "Kenmore (westbound)");
        values.put("stop_order", 7);
        values.put("stop_direction", 0);
        old.insert("favorites_stops", null, values);
        // Marking the file as version 1 makes the data source's open run its upgrade path.
        old.setVersion(1);
        old.close();

        FavoritesStopsDataSource dataSource = new FavoritesStopsDataSource(context);
        dataSource.open();
        ArrayList<Stop> stops = dataSource.getAllStops();
        dataSource.close();
        assertEquals(1, stops.size());
        // The integer _id 70150 comes back as the string id "70150".
        assertEquals("70150", stops.get(0).getStop_Id());
        assertEquals("Kenmore", stops.get(0).getParent_Station_Name());
        assertEquals(42.3489, stops.get(0).getStop_Lat(), 0);
        assertEquals(7, stops.get(0).getStop_Order());
    }
}
