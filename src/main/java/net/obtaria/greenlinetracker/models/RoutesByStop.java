/*
 * Payload of the routes-by-stop call: stop identity and the modes, each holding routes, that serve
 * it.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class RoutesByStop {
	private String stop_id;
	private String stop_name;
	/**
	 * Null until filled. Each Mode holds its own list of Route objects.
	 */
	private List<Mode> mode;
	
	public RoutesByStop() {}
	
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
}
