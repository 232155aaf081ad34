package net.obtaria.greenlinetracker.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances between coordinates. Distances are kept in miles and turned into the chosen unit only
 * for display.
 */
public class LatLonUtils {
	private static final double EARTH_RADIUS_MILES = 3958.7613;
	private static final double KILOMETRES_PER_MILE = 1.609344;

	/**
	 * Great-circle (haversine) distance in miles.
	 */
	public static double distance(LatLng from, LatLng to) {
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLon = Math.toRadians(to.longitude - from.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * 'M' keeps miles; any other unit gives kilometres.
	 */
	public static double distance(double miles, char unit) {
		return unit == 'M' ? miles : miles * KILOMETRES_PER_MILE;
	}
}
