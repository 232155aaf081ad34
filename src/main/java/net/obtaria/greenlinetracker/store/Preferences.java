package net.obtaria.greenlinetracker.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.obtaria.greenlinetracker.GreenLineTrackerApplication;
import net.obtaria.greenlinetracker.R;

/**
 * A thin wrapper around the default SharedPreferences. Each setter commits its change at once. Key
 * names come from string resources, not from constants in code.
 */
public class Preferences {

	private Context mContext;
	
	/**
	 * These keys are per-instance finals filled in the constructor, because string resources need
	 * a Context.
	 */
	public final String KEEP_SCREEN_ON;
	public final String DISTANCE_UNIT;
	public final String MAP_MODE_SATELLITE;
	public final String MAP_SHOW_ROUTE;
	public final String MAP_SHOW_DIRECTION_0;
	public final String MAP_SHOW_DIRECTION_1;
	public final String MAP_AUTO_ZOOM;
	public final String MAP_ZOOM;
	public final String PREMIUM_MODE;
	public final String LAST_ALARM_TIMESTAMP;
	public final String ORDER_ID;
	public final String PURCHASE_TIME;
	public final String MBTA_TRACKER_INFO_SHOWN;

	/**
	 * Create new Preferences
	 */
	public static Preferences newInstance( ) {
		  // Uses the application singleton, so it can be called where no Context is at hand.
		  return newInstance( GreenLineTrackerApplication.getGreenLineTrackerApplication() );
	}
	
	public static Preferences newInstance( Context context ) {
		  return new Preferences( context );
	}
	  
	/**
	 * Create a new Preferences object with the
	 * given context.
	 * @param context
	 */
	public Preferences( Context context ) {
		// Keeping only the application context means a Preferences instance does not hold an
		// Activity alive.
		mContext = context.getApplicationContext( );
		
		KEEP_SCREEN_ON = mContext.getString(R.string.preference_keep_screen_on);
		DISTANCE_UNIT = mContext.getString(R.string.preference_distance_unit);
		MAP_MODE_SATELLITE = mContext.getString(R.string.preference_map_mode_satellite);
		MAP_SHOW_ROUTE = mContext.getString(R.string.preference_map_show_route);
		MAP_SHOW_DIRECTION_0 = mContext.getString(R.string.preference_map_show_direction_0);
		MAP_SHOW_DIRECTION_1 = mContext.getString(R.string.preference_map_show_direction_1);
		MAP_AUTO_ZOOM = mContext.getString(R.string.preference_map_auto_zoom);
		MAP_ZOOM = mContext.getString(R.string.preference_map_zoom);
		PREMIUM_MODE = mContext.getString(R.string.preference_premium_mode);
		LAST_ALARM_TIMESTAMP = mContext.getString(R.string.preference_last_alarm);
		ORDER_ID = mContext.getString(R.string.preference_order_id);
		PURCHASE_TIME = mContext.getString(R.string.preference_purchase_time);
		MBTA_TRACKER_INFO_SHOWN = mContext.getString(R.string.preference_mbta_tracker_info_shown);
	}
	  
	/**
	 * Retrieve the application preferences.
	 * @return instance of SharedPreferences
	 */
	public SharedPreferences getPreferences( ) {
		return PreferenceManager.getDefaultSharedPreferences( mContext );
	}
	
	/**
	 * Retrieve a SharedPreferences.Editor that interfaces with the master
	 * preference.
	 * 
	 * @return instance of SharedPreferences.Editor
	 */
	private SharedPreferences.Editor getEditor( ) {
		// Each call returns a new editor, so every setter writes and commits on its own.
		return getPreferences( ).edit( );
	}
	
	/**
	 * Retrieve a boolean value from the preferences.
	 * 
	 * @param key
	 *            The name of the preference to retrieve
	 * @param defValue
	 *            Value to return if this preference does not exist.
	 * 
	 * @return The preference value if it exists, or defValue. Throws
	 *         ClassCastException if there is a preference with this name that
	 *         is not a Boolean.
	 */
	public boolean getBoolean( final String key , final boolean defValue ) {
		final SharedPreferences prefs = getPreferences( );
		return prefs.getBoolean( key, defValue );
	}
	
	/**
	 * Set a boolean in the preferences
	 * 
	 * @param key Key to retrieve entry from the shared prefs
	 * @param value Value of the boolean to set in the prefs.
	 */
	public void setBoolean( final String key , final boolean value )
	{
	  final SharedPreferences.Editor editor = getEditor( );
	  editor.putBoolean( key , value );
	  // commit() writes to disk synchronously on the calling thread. Its boolean result is
	  // ignored.
	  editor.commit( );
	}
	
	/**
	 * Retrieve a int value from the preferences.
	 * 
	 * @param key
	 *            The name of the preference to retrieve
	 * @param defValue
	 *            Value to return if this preference does not exist.
	 * 
	 * @return The preference value if it exists, or defValue. Throws
	 *         ClassCastException if there is a preference with this name that
	 *         is not a Integer.
	 */
	public int getInt( final String key , final int defValue )
	{
	  final SharedPreferences prefs = getPreferences( );
	  return prefs.getInt( key , defValue );
	}
	
	/**
	 * Set an integer in the preferences
	 * 
	 * @param key Key to retrieve entry from the shared prefs
	 * @param value Value of the integer to set in the prefs.
	 */
	public void setInt( final String key , final int value )
	{
	  final SharedPreferences.Editor editor = getEditor( );
	  editor.putInt( key , value );
	  editor.commit( );
	}
	
	/**
	 * Retrieve a Float value from the preferences.
	 * 
	 * @param key
	 *            The name of the preference to retrieve
	 * @param defValue
	 *            Value to return if this preference does not exist.
	 * 
	 * @return The preference value if it exists, or defValue. Throws
	 *         ClassCastException if there is a preference with this name that
	 *         is not a Float.
	 */
	public float getFloat( final String key , final float defValue )
	{
	  final SharedPreferences prefs = getPreferences( );
	  return prefs.getFloat( key , defValue );
	}
	
	/**
	 * Set a float in the preferences
	 * 
	 * @param key Key to retrieve entry from the shared prefs
	 * @param value Value of the float to set in the prefs.
	 */
	public void setFlaot( final String key , final float value )
	{
	  final SharedPreferences.Editor editor = getEditor( );
	  editor.putFloat( key , value );
	  editor.commit( );
	}
	
	/**
	 * Retrieve a long value from the preferences.
	 * 
	 * @param key
	 *            The name of the preference to retrieve
	 * @param value
	 *            Value to return if this preference does not exist.
	 * 
	 * @return The preference value if it exists, or value. Throws
	 *         ClassCastException if there is a preference with this name that
	 *         is not a Long.
	 */
	public long getLong( final String key , final long value )
	{
	  final SharedPreferences prefs = getPreferences( );
	  return prefs.getLong( key , value );
	}
	
	/**
	 * Set a long in the preferences
	 * 
	 * @param key Key to retrieve entry from the shared prefs
	 * @param value Value of the long to set in the prefs.
	 */
	public void setLong( final String key , final long value )
	{
	  final SharedPreferences.Editor editor = getEditor( );
	  editor.putLong( key , value );
	  editor.commit( );
	}
	
	/**
	 * Retrieves a String value from preferences. Throws ClassCastException if
	 * there is a preference with this key that is not a String.
	 * 
	 * @param key
	 *            Key to retrieve entry from the shared preferences.
	 * @param defValue
	 *            Default value to be returned if the entry does not exist.
	 * 
	 * @return preference value if it exists, or defValue. Throws
	 *         ClassCastException
	 */
	public String getString( final String key , final String defValue )
	{
	  final SharedPreferences prefs = getPreferences( );
	  return prefs.getString( key , defValue );
	}
	
	/**
	 * Set a String in the preferences
	 * 
	 * @param key Key to retrieve entry from the shared prefs
	 * @param value Value of the String to set in the prefs.
	 */
	public void setString( final String key , final String value )
	{
	  final SharedPreferences.Editor editor = getEditor( );
	  editor.putString( key , value );
	  editor.commit( );
	}
	
	/**
	 * Retrieve a char value from the preferences.
	 * 
	 * @param key
	 *            The name of the preference to retrieve
	 * @param defValue
	 *            Value to return if this preference does not exist.
	 * 
	 * @return The preference value if it exists, or defValue. Throws
	 *         ClassCastException if there is a preference with this name that
	 *         is not a String.
	 */
	public char getChar( final String key , final Character defValue )
	{
		final SharedPreferences prefs = getPreferences( );
		// The char is stored as a String, and only its first character is returned. An empty
		// stored string throws StringIndexOutOfBoundsException. A null defValue throws
		// NullPointerException, even when the key exists.
		return prefs.getString( key, defValue.toString() ).charAt(0);
	}

	/* ***************************************************************
	 * Preferences List
	 * ***************************************************************/

	public boolean getKeepScreenOn( ) {
		return getBoolean( KEEP_SCREEN_ON , false );
	}
	
	public char getDistanceUnit( ) {
		// 'M' is returned when no unit has been chosen.
		return getChar(DISTANCE_UNIT, 'M');
	}
	
	public boolean getIsMapModeSatellite( ) {
		return getBoolean( MAP_MODE_SATELLITE , false);
	}
	
	public void setIsMapModeSatellite( boolean isMapModeSatellite ) {
		setBoolean( MAP_MODE_SATELLITE , isMapModeSatellite );
	}

	public boolean getIsMapShowRoute( ) {
		return getBoolean( MAP_SHOW_ROUTE , true);
	}
	
	public void setIsMapShowRoute( boolean isMapShowRoute ) {
		setBoolean( MAP_SHOW_ROUTE , isMapShowRoute);
	}
	
	public boolean getMapShowDirection0() {
		return getBoolean(MAP_SHOW_DIRECTION_0, true);
	}
	
	public void setMapShowDirection0( boolean isMapShowDirection0 ) {
		setBoolean( MAP_SHOW_DIRECTION_0 , isMapShowDirection0 );
	}
	

	public boolean getMapShowDirection1() {
		return getBoolean(MAP_SHOW_DIRECTION_1, true);
	}
	
	public void setMapShowDirection1( boolean isMapShowDirection1 ) {
		setBoolean( MAP_SHOW_DIRECTION_1 , isMapShowDirection1 );
	}

	public boolean getIsMapAutoZoom( ) {
		return getBoolean( MAP_AUTO_ZOOM , true);
	}
	
	public void setIsMapAutoZoom( boolean isMapAutoZoom ) {
		setBoolean( MAP_AUTO_ZOOM , isMapAutoZoom );
	}

	public float getMapZoom() {
		// Zoom level 16 is used until a zoom has been saved.
		return getFloat( MAP_ZOOM , 16);
	}
	
	public void setMapZoom( float zoom ) {
		// setFlaot is the float setter under its present name.
		setFlaot( MAP_ZOOM , zoom );
	}

	public long getLastAlarmTimestamp() {
		// 0 means no alarm time has been recorded yet.
		return getLong( LAST_ALARM_TIMESTAMP , 0);
	}
	
	public void setLastAlarmTimestamp( long timestamp ) {
		setLong( LAST_ALARM_TIMESTAMP, timestamp);
	}
	
	public boolean isPremiumMode() {
		return getBoolean(PREMIUM_MODE, false);
	}
	
	public void setPremiumMode(boolean isPremiumMode) {
		setBoolean(PREMIUM_MODE, isPremiumMode);
	}	
	
	public void setOrderId(String orderId) {
		setString(ORDER_ID, orderId);
	}
	
	public String getOrderId() {
		// Returns null when no order id has been stored.
		return getString(ORDER_ID,null);
	}
	
	public void setPurchaseTime(long purchaseTime) {
		setLong(PURCHASE_TIME, purchaseTime);
	}
	
	/**
	 * Reads the same key that setPurchaseTime writes. 0 means no purchase time is stored.
	 */
	public long getPurchaseDate() {
		return getLong(PURCHASE_TIME, 0);
	}

	public void setMBTATrackerInfoShown(boolean shown) {
		setBoolean(MBTA_TRACKER_INFO_SHOWN, shown);
	}

	public boolean getMBTATrackerInfoShown() {
		// false until setMBTATrackerInfoShown(true) has been called.
		return getBoolean(MBTA_TRACKER_INFO_SHOWN, false);
	}

}
