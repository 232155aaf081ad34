/*
 * One direction of a route and its trips. The id is stored as a string and converted to an int on
 * read.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Direction {
	private String direction_id;
	private String direction_name;
	
	private List<Trip> trip;
	
	public Direction() {}
	
	/**
	 * Integer.parseInt has no fallback here. A null or non-numeric id throws NumberFormatException
	 * to the caller, unlike the guarded time getters elsewhere.
	 */
	public int getDirection_Id() {
		return Integer.parseInt(direction_id);
	}
	/**
	 * Stores the int as text, so 1 becomes "1", and the getter reverses this.
	 */
	public void setDirectionId(int direction_id) {
		this.direction_id = String.valueOf(direction_id);
	}
	public String getDirectionName() {
		return direction_name;
	}
	public void setDirectionName(String directionName) {
		this.direction_name = directionName;
	}
	public List<Trip> getTrip() {
		return trip;
	}
	public void setTrip(List<Trip> trip) {
		this.trip = trip;
	}

}
