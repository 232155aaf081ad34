/*
 * Holds one route's mode name, id, name and type together with its list of Direction entries, each
 * with a plain getter and setter and no further logic.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class VehiclesByRoute {
    private String mode_name;
    private String route_id;
    private String route_name;
    private String route_type;
    /**
     * The setter stores the given list reference and the getter returns it, so changes made to the
     * list through either side are visible here.
     */
    private List<Direction> direction;

    public String getMode_Name() {
        return mode_name;
    }

    public void setMode_Name(String mode_name) {
        this.mode_name = mode_name;
    }

    public String getRoute_Id() {
        return route_id;
    }

    public void setRoute_Id(String route_id) {
        this.route_id = route_id;
    }

    public String getRoute_Name() {
        return route_name;
    }

    public void setRoute_Name(String routeName) {
        this.route_name = routeName;
    }

    public String getRoute_Type() {
        return route_type;
    }

    public void setRoute_Type(String route_type) {
        this.route_type = route_type;
    }

    public List<Direction> getDirection() {
        return direction;
    }

    public void setDirection(List<Direction> direction) {
        this.direction = direction;
    }
}
