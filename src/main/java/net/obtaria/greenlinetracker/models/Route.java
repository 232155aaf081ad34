/*
 * Route id and name with its directions. The strings default to empty, while the direction list
 * stays null until set.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Route {
	/**
	 * The empty defaults let callers compare ids without a null check, but getDirection still
	 * needs one.
	 */
	private String route_id = "";
	private String route_name = "";
	
	private List<Direction> direction;
	
	public Route() {}
	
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
	public List<Direction> getDirection() {
		return direction;
	}
	public void setDirection(List<Direction> direction) {
		this.direction = direction;
	}

}
