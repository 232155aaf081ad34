/*
 * Payload of the alert-headers-by-stop call: stop id, stop name and the alert headers for that
 * stop.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class AlertHeadersByStop {
	/**
	 * Unlike the other stop models, which store stop_id as a String, this one is an int, so it
	 * defaults to 0 when unset.
	 */
	private int stop_id;
	private String stop_name;
	
	private List<Alert> alert_headers;
	
	public AlertHeadersByStop() {}
	
	public int getStop_Id() {
		return stop_id;
	}
	public void setStop_Id(int stop_id) {
		this.stop_id = stop_id;
	}
	public String getStop_Name() {
		return stop_name;
	}
	public void setStop_Name(String stop_name) {
		this.stop_name = stop_name;
	}
	public List<Alert> getAlert_Headers() {
		return alert_headers;
	}
	public void setAlert_Headers(List<Alert> alert_headers) {
		this.alert_headers = alert_headers;
	}
}
