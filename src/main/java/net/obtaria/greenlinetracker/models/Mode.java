/*
 * Transit mode grouping its routes. The route type is held as text and exposed as an int.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Mode {
	private String mode_name;
	private String route_type;
	
	private List<Route> route;
	
	public Mode() {}
	
	public String getMode_Name() {
		return mode_name;
	}
	public void setMode_Name(String mode_name) {
		this.mode_name = mode_name;
	}
	/**
	 * This getter does not catch errors, so a null or non-numeric route_type throws
	 * NumberFormatException.
	 */
	public int getRoute_Type() {
		return Integer.parseInt(route_type);
	}
	public void setRoute_Type(int route_type) {
		this.route_type = String.valueOf(route_type);
	}
	public List<Route> getRoute() {
		return route;
	}
	public void setRoute(List<Route> route) {
		this.route = route;
	}

}
