/*
 * Defines the favorites table's schema as public column constants and a create statement, and
 * handles its creation and migration through SQLiteOpenHelper. The framework calls onCreate when
 * the database file is new and onUpgrade when the stored version is lower than DATABASE_VERSION.
 * onUpgrade copies every existing row into memory, drops the table, rebuilds it with onCreate,
 * then writes the rows back under the new column names. The primary key is the pair of stop id and
 * direction, so one stop can be a favorite once per direction.
 */
package net.obtaria.greenlinetracker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import net.obtaria.greenlinetracker.models.Stop;

public class GreenLineTrackerSQLiteHelper extends SQLiteOpenHelper {
	
	// Database parameters
	private static final String DATABASE_NAME = "favorites_stops.db";
	/**
	 * Raising this number makes opening an older database run onUpgrade before any caller gets it.
	 */
	private static final int DATABASE_VERSION = 2;
	
	// Database structure parameters
	// table
	public static final String TABLE_FAVORITES_STOPS = "favorites_stops";
	// columns
	public static final String COLUMN_STOP_ID = "stop_id";
	public static final String COLUMN_PARENT_STATION = "parent_station";
	public static final String COLUMN_PARENT_STATION_NAME = "parent_station_name";
	public static final String COLUMN_STOP_LAT = "stop_lat";
	public static final String COLUMN_STOP_LON = "stop_lon";
	public static final String COLUMN_STOP_NAME = "stop_name";
	public static final String COLUMN_STOP_ORDER = "stop_order";
	public static final String COLUMN_STOP_DIRECTION = "stop_direction";
	
	// The table create statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_FAVORITES_STOPS + " ("
			+ COLUMN_STOP_ID + " text not null, "
			+ COLUMN_PARENT_STATION + " text not null, "
			+ COLUMN_PARENT_STATION_NAME + " text not null, "
			+ COLUMN_STOP_LAT + " real, "
			+ COLUMN_STOP_LON + " real, "
			+ COLUMN_STOP_NAME + " text not null, "
			+ COLUMN_STOP_ORDER + " integer, "
			+ COLUMN_STOP_DIRECTION + " integer, "
			+ "PRIMARY KEY (" + COLUMN_STOP_ID + ", " + COLUMN_STOP_DIRECTION + ")"
			+ ");";
	
	// constructor
	public GreenLineTrackerSQLiteHelper(Context context) {
		// A null cursor factory makes queries return the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new database file, and also from onUpgrade after the old table is
		// dropped.
		db.execSQL(DATABASE_CREATE);
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(GreenLineTrackerSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Backup current favorites
		ArrayList<Stop> favoritesStops = new ArrayList<Stop>();
		
		// Names as they exist in the table before migration; their order sets the cursor indices
		// read below.
		String[] oldColumns = new String[] {
				"_id",
				"_parent_station",
				"_parent_station_name",
				"stop_lat", 
				"stop_lon",
				"stop_name",
				"stop_order",
				"stop_direction"};
		Cursor cursor = db.query(
				TABLE_FAVORITES_STOPS, 
				oldColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stop stop = new Stop();
			// The old id comes out as an integer and is stored as text in the new text column, for
			// example 70150 becomes "70150".
			stop.setStop_Id(String.valueOf(cursor.getInt(0)));
			stop.setParent_Station(cursor.getString(1));
			stop.setParent_Station_Name(cursor.getString(2));
			stop.setStop_Lat(cursor.getDouble(3));
			stop.setStop_Lon(cursor.getDouble(4));
			stop.setStop_Name(cursor.getString(5));
			stop.setStop_Order(cursor.getInt(6));
			stop.setStop_Direction(cursor.getInt(7));
			favoritesStops.add(stop);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		// Recreate table with new schema
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES_STOPS);
		// Every row is already held in favoritesStops, so dropping and recreating the table loses
		// nothing that was read.
		onCreate(db);
		for (Stop stop: favoritesStops) {
			// Migrate the backup
			ContentValues values = new ContentValues();
			values.put(COLUMN_STOP_ID, stop.getStop_Id());
			values.put(COLUMN_PARENT_STATION, stop.getParent_Station());
			values.put(COLUMN_PARENT_STATION_NAME, stop.getParent_Station_Name());
			values.put(COLUMN_STOP_LAT, stop.getStop_Lat());
			values.put(COLUMN_STOP_LON, stop.getStop_Lon());
			values.put(COLUMN_STOP_NAME, stop.getStop_Name());
			values.put(COLUMN_STOP_ORDER, stop.getStop_Order());
			values.put(COLUMN_STOP_DIRECTION, stop.getStop_Direction());

			// A row repeating an earlier stop id and direction breaks the primary key, so insert
			// skips it and returns -1 instead of throwing.
			db.insert(TABLE_FAVORITES_STOPS, null, values);
		}
	}
}
