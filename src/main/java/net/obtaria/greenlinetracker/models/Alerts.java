/*
 * Wrapper for the full alerts list; it stays null until filled.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Alerts {
	private List<Alert> alerts = null;
	
	public Alerts() {}
	
	public List<Alert> getAlerts() {
		return alerts;
	}
}
