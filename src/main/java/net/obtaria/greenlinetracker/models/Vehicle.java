/*
 * Holds a vehicle's id, label, position, timestamp, speed and bearing as strings, and parses
 * latitude, longitude, bearing and timestamp to numbers on each read.
 */
package net.obtaria.greenlinetracker.models;

public class Vehicle {
    private String vehicle_id;
    private String vehicle_label;
    private String vehicle_lat;
    private String vehicle_lon;
    private String vehicle_timestamp;
    private String vehicle_speed;
    private String vehicle_bearing;

    /**
     * Throws when the bearing was never set or is not a number, as the other parsing getters do
     * for their fields.
     */
    public float getVehicle_Bearing() {
        return Float.parseFloat(vehicle_bearing);
    }

    public void setVehicle_Bearing(String vehicle_bearing) {
        this.vehicle_bearing = vehicle_bearing;
    }

    public String getVehicle_Id() {
        return vehicle_id;
    }

    public void setVehicle_Id(String vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public double getVehicle_Lat() {
        return Double.parseDouble(vehicle_lat);
    }

    public void setVehicle_Lat(String vehicle_lat) {
        this.vehicle_lat = vehicle_lat;
    }

    /**
     * Stores the float's shortest decimal text, so 42.1f reads back through getVehicle_Lat as the
     * double 42.1 rather than the float's widened value 42.099998474121094.
     */
    public void setVehicle_Lat(float vehicle_lat) {
        this.vehicle_lat = String.valueOf(vehicle_lat);
    }

    public double getVehicle_Lon() {
        return Double.parseDouble(vehicle_lon);
    }

    public void setVehicle_Lon(String vehicle_lon) {
        this.vehicle_lon = vehicle_lon;
    }

    public void setVehicle_Lon(float vehicle_lon) {
        this.vehicle_lon = String.valueOf(vehicle_lon);
    }

    public long getVehicle_Timestamp() {
        return Long.parseLong(vehicle_timestamp);
    }

    public void setVehicle_Timestamp(String vehicle_timestamp) {
        this.vehicle_timestamp = vehicle_timestamp;
    }

    public String getVehicle_Label() {
        return vehicle_label;
    }

}
