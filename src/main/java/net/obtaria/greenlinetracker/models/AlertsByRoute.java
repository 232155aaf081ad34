/*
 * Payload of the alerts-by-route call: route id and name plus that route's full alerts.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class AlertsByRoute {
	private String route_id;
	private String route_name;
	
	private List<Alert> alerts;
	
	public AlertsByRoute() {}
	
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
	/**
	 * The accessors use the Alert_Headers names but read and write the field called alerts. The
	 * payload key is therefore "alerts", while callers can treat this class like
	 * AlertHeadersByRoute.
	 */
	public List<Alert> getAlert_Headers() {
		return alerts;
	}
	public void setAlert_Headers(List<Alert> alert_headers) {
		this.alerts = alert_headers;
	}
}
