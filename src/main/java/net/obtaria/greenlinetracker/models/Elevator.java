/*
 * Holds elevator fields with defaults; it has no accessors and only a no-argument constructor.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Elevator {
	private String elev_id = "";
	private String elev_name = "";
	private String elev_type = "";
	private List<Stop> stops = null;
	
	public Elevator() {}
}
