/*
 * Payload of the alert-headers-by-route call: the route's id and name plus its alert headers, with
 * plain getters and setters.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class AlertHeadersByRoute {
	private String route_id;
	private String route_name;
	
	/**
	 * No initializer, so this is null until set or filled, and callers must null-check before
	 * iterating.
	 */
	private List<Alert> alert_headers;
	
	public AlertHeadersByRoute() {}
	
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
	public List<Alert> getAlert_Headers() {
		return alert_headers;
	}
	public void setAlert_Headers(List<Alert> alert_headers) {
		this.alert_headers = alert_headers;
	}
}
