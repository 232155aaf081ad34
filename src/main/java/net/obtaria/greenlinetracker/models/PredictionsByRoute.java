/*
 * Payload of the predictions-by-route call: mode and route identity, alert headers for the route,
 * and predictions nested as directions with their trips.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class PredictionsByRoute {
	private String mode_name;
	private String route_id;
	private String route_name;
	/**
	 * Kept as a String here, whereas Mode turns its route_type into an int, so the two are not
	 * compared directly.
	 */
	private String route_type;
	
	private List<Alert> alert_headers;
	/**
	 * Null until filled. Each Direction in turn holds the trips and their predictions.
	 */
	private List<Direction> direction;
	
	public PredictionsByRoute() {}
	
	public String getMode_Name() {
		return mode_name;
	}
	public void setMode_Name(String mode_name) {
		this.mode_name = mode_name;
	}
	public String getRoute_Id() {
		return route_id;
	}
	public void setRoute_Id(String route_id) {
		this.route_id = route_id;
	}
	public String getRoute_Name() {
		return route_name;
	}
	public void setRoute_Name(String route_name) {
		this.route_name = route_name;
	}
	public String getRoute_Type() {
		return route_type;
	}
	public void setRoute_Type(String route_type) {
		this.route_type = route_type;
	}
	public List<Alert> getAlert_Headers() {
		return alert_headers;
	}
	public void setAlert_Headers(List<Alert> alert_headers) {
		this.alert_headers = alert_headers;
	}
	public List<Direction> getDirection() {
		return direction;
	}
	public void setDirection(List<Direction> direction) {
		this.direction = direction;
	}
}
