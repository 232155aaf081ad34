package net.obtaria.greenlinetracker.models;

import java.util.List;

/**
 * One direction of a route with its ordered stops, as the stopsbyroute response gives it.
 */
public class StopDirection {
	private String direction_id;
	private String direction_name;

	private List<Stop> stop;

	public StopDirection() {}

	public int getDirection_Id() {
		return Integer.parseInt(direction_id);
	}
	public String getDirection_Name() {
		return direction_name;
	}
	public List<Stop> getStop() {
		return stop;
	}
}
