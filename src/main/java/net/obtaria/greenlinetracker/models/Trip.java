/*
 * Carries one trip's route, identifiers, headsign, vehicle and per-stop predictions. Its time
 * fields are stored as strings and parsed to long on each read.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Trip {
    private String pre_away;
    private String pre_dt;
    private List<Prediction> stop;
    private String route_id;
    private String sch_arr_dt;
    private String sch_dep_dt;
    private String trip_headsign;
    private String trip_id;
    private String trip_name;
    private Vehicle vehicle;

    public Trip() {}

    /**
     * Builds a trip that has only a vehicle; every other field stays null, so the time getters
     * throw if called.
     */
    public Trip(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getTrip_Headsign() {
        return trip_headsign;
    }

    public void setTrip_Headsign(String trip_headsign) {
        this.trip_headsign = trip_headsign;
    }

    public String getTrip_Id() {
        return trip_id;
    }

    public void setTrip_Id(String trip_id) {
        this.trip_id = trip_id;
    }

    public String getTrip_Name() {
        return trip_name;
    }

    public void setTrip_Name(String trip_name) {
        this.trip_name = trip_name;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getRoute_Id() {
        return route_id;
    }

    public void setRoute_Id(String route_id) {
        this.route_id = route_id;
    }

    /**
     * The predictions are held in the field named stop.
     */
    public List<Prediction> getPredictions() { return stop; }

    /**
     * Each time getter parses its string on every call and throws NumberFormatException when the
     * value is null or not an integer.
     */
    public long getPre_DT() { return Long.parseLong(pre_dt); }

    public long getPre_Away() { return Long.parseLong(pre_away); }

    public long getScheduledArr() { return Long.parseLong(sch_arr_dt); }

    public long getScheduledDep() { return Long.parseLong(sch_dep_dt); }
}
