package net.obtaria.greenlinetracker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import net.obtaria.greenlinetracker.models.Stop;

/**
 * Stores favorite stops in the favorites_stops table. open() must run before any insert, delete or
 * query, because mDatabase stays null until then. close() closes the helper, which owns the
 * database.
 */
public class FavoritesStopsDataSource {
	
    // constructor
    public FavoritesStopsDataSource(Context context) {
    	mDBHelper = new GreenLineTrackerSQLiteHelper(context);
	}
	
	// Database fields
	private SQLiteDatabase mDatabase;
	private GreenLineTrackerSQLiteHelper mDBHelper;
	/**
	 * cursorToStop reads columns by position, so its indexes 0 to 7 must follow this order.
	 */
	private String[] mAllColumns = new String[] {
			GreenLineTrackerSQLiteHelper.COLUMN_STOP_ID,
			GreenLineTrackerSQLiteHelper.COLUMN_PARENT_STATION,
			GreenLineTrackerSQLiteHelper.COLUMN_PARENT_STATION_NAME,
			GreenLineTrackerSQLiteHelper.COLUMN_STOP_LAT, 
			GreenLineTrackerSQLiteHelper.COLUMN_STOP_LON,
			GreenLineTrackerSQLiteHelper.COLUMN_STOP_NAME,
			GreenLineTrackerSQLiteHelper.COLUMN_STOP_ORDER,
			GreenLineTrackerSQLiteHelper.COLUMN_STOP_DIRECTION};

	public void open() throws SQLException {
		mDatabase = mDBHelper.getWritableDatabase();
	}

	public void close() {
		mDBHelper.close();
	}
	
	/**
	 * Insert a new stop to repository
	 * @param stop the data to be inserted as a new stop
	 */
	public void addStop(Stop stop, int stopDirection) {
		ContentValues values = new ContentValues();

		// The saved display name is the parent station name if it is non-empty, otherwise the stop
		// name, followed by the direction name in parentheses. For example, "Station A" with
		// direction "Inbound" is saved as "Station A (Inbound)".
		String stopNameAddon = " (" + stop.getStop_DirectionName() + ")";
		String stopName = "";
		if (stop.getParent_Station_Name() != null && !stop.getParent_Station_Name().isEmpty()) {
			stopName = stop.getParent_Station_Name();
		}
		else {
			stopName = stop.getStop_Name();
		}
		stopName = stopName.concat(stopNameAddon);
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_STOP_ID, 
				stop.getStop_Id());
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_PARENT_STATION, 
				stop.getParent_Station());
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_PARENT_STATION_NAME, 
				stop.getParent_Station_Name());
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_STOP_LAT, 
				stop.getStop_Lat());
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_STOP_LON, 
				stop.getStop_Lon());
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_STOP_NAME, 
				stopName);
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_STOP_ORDER, 
				stop.getStop_Order());
		values.put(GreenLineTrackerSQLiteHelper.COLUMN_STOP_DIRECTION, 
				stopDirection);

		// The primary key is (stop_id, stop_direction), so adding a stop twice for the same
		// direction keeps one row. SQLiteDatabase.insert reports the conflict by returning -1
		// rather than throwing, and that result is ignored here.
		mDatabase.insert(
				GreenLineTrackerSQLiteHelper.TABLE_FAVORITES_STOPS, null, values);
	}
	
	/**
	 * Delete a stop from repository
	 * @param stop a stop with data that will be deleted
	 */
	public void deleteStop(Stop stop, int stopDirection) {
		String stopId = stop.getStop_Id();

		// Only the row for the given direction is removed. The same stop saved for the other
		// direction stays.
		mDatabase.delete(GreenLineTrackerSQLiteHelper.TABLE_FAVORITES_STOPS, 
				GreenLineTrackerSQLiteHelper.COLUMN_STOP_ID
				+ " = ? AND " 
				+ GreenLineTrackerSQLiteHelper.COLUMN_STOP_DIRECTION
				+ " = " + stopDirection, new String[] { String.valueOf(stopId) });
	}

	/**
	 * Get all favorite stops
	 * @return an arraylist of all stops
	 */
	public ArrayList<Stop> getAllStops() {
		ArrayList<Stop> stops = new ArrayList<Stop>();

		Cursor cursor = mDatabase.query(
				GreenLineTrackerSQLiteHelper.TABLE_FAVORITES_STOPS, 
				mAllColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stop stop = cursorToStop(cursor);
			stops.add(stop);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return stops;
	}
	
	/**
	 * Get all favorite stops
	 * @return an hash map of all stops
	 */
	public HashMap<String, Stop> getAllStops(int stopDirection) {
		HashMap<String, Stop> stops = new HashMap<String, Stop>();

		String selection = GreenLineTrackerSQLiteHelper.COLUMN_STOP_DIRECTION + " = " + stopDirection;
		Cursor cursor = mDatabase.query(
				GreenLineTrackerSQLiteHelper.TABLE_FAVORITES_STOPS, 
				mAllColumns, selection, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stop stop = cursorToStop(cursor);
			// Stop ids are unique within one direction because of the primary key, so no map entry
			// is overwritten.
			stops.put(stop.getStop_Id(), stop);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return stops;
	}

	/**
	 * Transform a record from cursor to a stop
	 * @param cursor
	 * @return a Stop with all the attributes from cursor
	 */
	private Stop cursorToStop(Cursor cursor) {
		Stop stop = new Stop();
		stop.setStop_Id(cursor.getString(0));
		stop.setParent_Station(cursor.getString(1));
		stop.setParent_Station_Name(cursor.getString(2));
		stop.setStop_Lat(cursor.getDouble(3));
		stop.setStop_Lon(cursor.getDouble(4));
		stop.setStop_Name(cursor.getString(5));
		stop.setStop_Order(cursor.getInt(6));
		stop.setStop_Direction(cursor.getInt(7));
		return stop;
	}

}
