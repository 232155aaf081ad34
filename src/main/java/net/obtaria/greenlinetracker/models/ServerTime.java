/*
 * Holds the server timestamp as a long; it is 0 when unset and returned unscaled.
 */
package net.obtaria.greenlinetracker.models;

public class ServerTime {
	private long server_dt = 0;
	
	public ServerTime() {}
	
	public long getServerTime() {
		return server_dt;
	}
}
