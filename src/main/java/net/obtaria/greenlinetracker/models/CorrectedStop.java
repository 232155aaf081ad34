/*
 * Stop with a coordinate, set once through the constructor; there are no setters.
 */
package net.obtaria.greenlinetracker.models;

public class CorrectedStop {

	private String stop_id;
	private String stop_name;
	private double latitude;
	private double longitude;

	/**
	 * All four values are stored as given, with no validation of the coordinate ranges.
	 */
	public CorrectedStop(String stop_id, String stop_name, double latitude, double longitude) {
		this.stop_id = stop_id;
		this.stop_name = stop_name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getStop_id() {
		return stop_id;
	}

	public String getStop_name() {
		return stop_name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
