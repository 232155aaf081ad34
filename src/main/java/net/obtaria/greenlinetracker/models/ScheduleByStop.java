/*
 * Payload of the schedule-by-stop call. It has the same shape as RoutesByStop: stop id, name and a
 * mode list.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class ScheduleByStop {
	private String stop_id;
	private String stop_name;
	/**
	 * Null until filled. Scheduled trips sit under mode, then route, then direction.
	 */
	private List<Mode> mode;

	public ScheduleByStop() {}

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
