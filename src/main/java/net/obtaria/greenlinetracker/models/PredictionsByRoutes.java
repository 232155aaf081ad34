/*
 * Wrapper for the multi-route predictions call: a list of modes, each holding routes.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class PredictionsByRoutes {
	private List<Mode> mode;
	
	public PredictionsByRoutes() {}
	
	public List<Mode> getMode() {
		return mode;
	}
}
