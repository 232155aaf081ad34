/*
 * Single-method callback contract for displaying stops given one stop id string.
 */
package net.obtaria.greenlinetracker.interfaces;

public interface CreateShortcutInterface {
	public void showStops(String stopId);
}
