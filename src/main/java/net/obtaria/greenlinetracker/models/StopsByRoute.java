/*
 * Holds the list of StopDirection entries for a route, read and replaced through its accessors.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class StopsByRoute {
    List<StopDirection> direction;

    public List<StopDirection> getDirection() {
        return direction;
    }

    public void setDirection(List<StopDirection> direction) {
        this.direction = direction;
    }
}
