/*
 * Payload of the predictions-by-stop call: the stop's id and name, its predictions nested by mode,
 * and its alert headers.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class PredictionsByStop {
	private String stop_id;
	private String stop_name;
	
	/**
	 * The path to the data runs mode, then Route, then Direction, then Trip. Every list level may
	 * be null.
	 */
	private List<Mode> mode;
	private List<Alert> alert_headers;
	
	public PredictionsByStop() {}
	
	public String getStop_Id() {
		return stop_id;
	}
	public void setStop_Id(String stop_id) {
		this.stop_id = stop_id;
	}
	public String getStop_Name() {
		return stop_name;
	}
	public void setStop_Name(String stop_name) {
		this.stop_name = stop_name;
	}
	public List<Mode> getMode() {
		return mode;
	}
	public void setMode(List<Mode> mode) {
		this.mode = mode;
	}
	public List<Alert> getAlert_Headers() {
		return alert_headers;
	}
	public void setAlert_Headers(List<Alert> alert_headers) {
		this.alert_headers = alert_headers;
	}
}
