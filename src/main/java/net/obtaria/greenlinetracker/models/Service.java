/*
 * One service an alert affects, with defaults for every field. Only route_id is readable.
 */
package net.obtaria.greenlinetracker.models;

public class Service {
	private int route_type = 0;
	private String mode_name = "";
	private String route_id = "";
	private String route_name = "";
	private String direction_id = "";
	private String direction_name = "";
	private String stop_id = "";
	private String stop_name = "";
	private String trip_id = "";
	private String trip_name = "";
	/**
	 * Uses the boxed Boolean type, so it can hold null when assigned one, even though the default
	 * is false.
	 */
	private Boolean route_hide = false;
	
	
	public Service() {}
	
	public String getRoute_Id() {
		return route_id;
	}
}
