/*
 * Groups the services and elevators an alert affects; only services are exposed.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class AffectedServices {
	private List<Service> services = null;
	private List<Elevator> elevators = null;
	
	public AffectedServices() {}
	
	/**
	 * Only a null check, so an empty list still counts as having services.
	 */
	public boolean hasServices() {
		return services != null;
	}
	
	public List<Service> getServices() {
		return services;
	}
}
