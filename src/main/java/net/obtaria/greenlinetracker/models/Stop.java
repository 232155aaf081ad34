/*
 * Holds one stop's identity, names, raw and corrected coordinates, order, direction and user
 * flags, and converts it to and from a JSON object and an Android Parcel. Raw coordinates are kept
 * as strings and parsed on every read. Corrected coordinates are doubles where zero means unset,
 * and reads of them fall back to the raw value. toJSON and parseJSON share the key constants,
 * while writeToParcel and CREATOR must write and read fields in the same order. Setting a
 * corrected latitude also marks the stop trackable, so both deserializers set the trackable flag
 * after it.
 */
package net.obtaria.greenlinetracker.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Stop implements Parcelable {
    /**
     * Key names shared by toJSON and parseJSON; renaming one changes the stored format in both
     * directions.
     */
    private static String STOP_ID = "stop_id";
    private static String STOP_LAT = "stop_lat";
    private static String STOP_LON = "stop_lon";
    private static String STOP_NAME = "stop_name";
    private static String PARENT_STATION = "parent_station";
    private static String PARENT_STATION_NAME = "parent_station_name";
    private static String STOP_ORDER = "stop_order";
    private static String CORRECTED_STOP_LAT = "corrected_stop_lat";
    private static String CORRECTED_STOP_LON = "corrected_stop_lon";
    private static String FAVORITE = "favorite";
    private static String STOP_DIRECTION = "stop_direction";
    private static String STOP_DIRECTION_NAME = "stop_direction_name";
    private static String TRACKABLE = "trackable";

    private String parent_station = "";
    private String parent_station_name = "";
    private String stop_id = "";
    /**
     * Raw coordinates start as empty strings, so getStop_Lat and getStop_Lon throw
     * NumberFormatException until a value has been set.
     */
    private String stop_lat = "";
    private String stop_lon = "";
    private String stop_name = "";
    private int stop_order = 0;
    /**
     * The corrected getters treat zero as unset and return the raw coordinate instead.
     */
    private Double corrected_stop_lat = 0d;
    private Double corrected_stop_lon = 0d;
    private boolean favorite = false;
    private int stop_direction = 0;
    private String stop_direction_name = null;
    private boolean trackable = false;

    public JSONObject toJSON() throws JSONException {
        JSONObject stop = new JSONObject();
        stop.put(STOP_ID, stop_id);
        stop.put(STOP_NAME, stop_name);
        stop.put(STOP_LAT, stop_lat);
        stop.put(STOP_LON, stop_lon);
        stop.put(PARENT_STATION, parent_station);
        stop.put(PARENT_STATION_NAME, parent_station_name);
        stop.put(STOP_ORDER, stop_order);
        stop.put(CORRECTED_STOP_LAT, corrected_stop_lat);
        stop.put(CORRECTED_STOP_LON, corrected_stop_lon);
        stop.put(FAVORITE, favorite);
        stop.put(STOP_DIRECTION, stop_direction);
        stop.put(STOP_DIRECTION_NAME, stop_direction_name);
        stop.put(TRACKABLE, trackable);
        return stop;
    }

    public String getParent_Station() {
        return parent_station;
    }

    public void setParent_Station(String parent_station) {
        this.parent_station = parent_station;
    }

    public String getParent_Station_Name() {
        return parent_station_name;
    }

    public void setParent_Station_Name(String parent_station_name) {
        this.parent_station_name = parent_station_name;
    }

    public String getStop_Id() {
        return stop_id;
    }

    public void setStop_Id(String stop_id) {
        this.stop_id = stop_id;
    }

    public double getStop_Lat() {
        return Double.parseDouble(stop_lat);
    }

    public void setStop_Lat(double stop_lat) {
        this.stop_lat = String.valueOf(stop_lat);
    }

    public double getStop_Lon() {
        return Double.parseDouble(stop_lon);
    }

    public void setStop_Lon(double stop_lon) {
        this.stop_lon = String.valueOf(stop_lon);
    }

    public double getCorrectedStop_Lat() {
        // With corrected_stop_lat at 0 and stop_lat "42.1", this returns 42.1; a stored corrected
        // value of 42.2 is returned as is.
        return (corrected_stop_lat == 0) ? Double.parseDouble(stop_lat) : corrected_stop_lat;
    }

    public void setCorrectedStop_Lat(double corrected_stop_lat) {
        this.corrected_stop_lat = corrected_stop_lat;
        // Giving a stop a corrected latitude also marks it trackable; the longitude setter has no
        // such side effect.
        this.setTrackable(true);
    }

    public double getCorrectedStop_Lon() {
        return (corrected_stop_lon == 0) ? Double.parseDouble(stop_lon) : corrected_stop_lon;
    }

    public void setCorrectedStop_Lon(double corrected_stop_lon) {
        this.corrected_stop_lon = corrected_stop_lon;
    }

    public String getStop_Name() {
        return stop_name;
    }

    /**
     * Four specific stop ids get fixed labels. Any other stop gets its parent station name when
     * that is non-empty, and its own stop name otherwise. The parent station name must be
     * non-null, since isEmpty is called on it directly.
     */
    public String getName() {
        if ("70085".equals(stop_id) || "70086".equals(stop_id)) {
            return "JFK/Umass Ashmont";
        } else if ("70095".equals(stop_id) || "70096".equals(stop_id)) {
            return "JFK/Umass Braintree";
        } else {
            return !getParent_Station_Name().isEmpty() ? getParent_Station_Name() : getStop_Name();
        }
    }

    public void setStop_Name(String stop_name) {
        this.stop_name = stop_name;
    }

    public int getStop_Order() { return stop_order; }

    public void setStop_Order(int stop_order) { this.stop_order = stop_order; }

    public int getStop_Direction() { return stop_direction; }

    public void setStop_Direction(int stop_direction) { this.stop_direction = stop_direction; }

    public String getStop_DirectionName() { return stop_direction_name; }

    public void setStop_DirectionName(String stop_direction_name) { this.stop_direction_name = stop_direction_name; }

    public boolean isTrackable() { return trackable; }

    public void setTrackable(boolean trackable) { this.trackable = trackable; }

    public boolean isFavorite() { return favorite; }

    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public void toggleFavorite() {
        this.setFavorite(!this.isFavorite());
    }

    /**
     * Returns only the parent station name, so a stop without a parent station shows as an empty
     * string.
     */
    @Override
    public String toString() { return getParent_Station_Name(); }

    @Override
    public int describeContents() { return 0; }

    /**
     * Every key but the direction name must be present, since toJSON leaves a null name out. The
     * getString, getDouble, getBoolean and getInt calls throw JSONException on a missing key or a
     * value of the wrong type.
     */
    public static Stop parseJSON(String jsonObject) throws JSONException {
        JSONObject o = new JSONObject(jsonObject);
        Stop stop = new Stop();
        stop.setStop_Id(o.getString(STOP_ID));
        stop.setStop_Name(o.getString(STOP_NAME));
        stop.setParent_Station(o.getString(PARENT_STATION));
        stop.setParent_Station_Name(o.getString(PARENT_STATION_NAME));
        stop.setStop_Lat(o.getDouble(STOP_LAT));
        stop.setStop_Lon(o.getDouble(STOP_LON));
        // Must run before setTrackable below, so that the stored trackable flag overrides the true
        // this setter forces.
        stop.setCorrectedStop_Lat(o.getDouble(CORRECTED_STOP_LAT));
        stop.setCorrectedStop_Lon(o.getDouble(CORRECTED_STOP_LON));
        stop.setTrackable(o.getBoolean(TRACKABLE));
        stop.setFavorite(o.getBoolean(FAVORITE));
        stop.setStop_Order(o.getInt(STOP_ORDER));
        stop.setStop_Direction(o.getInt(STOP_DIRECTION));
        // A missing direction name comes back as null rather than an empty string, matching the
        // field's default.
        stop.setStop_DirectionName(o.optString(STOP_DIRECTION_NAME, null));
        return stop;
    }

    // Parcelable interface
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Stop createFromParcel(Parcel in) {
            Stop stop = new Stop();
            stop.setParent_Station(in.readString());
            stop.setParent_Station_Name(in.readString());
            stop.setStop_Id(in.readString());
            stop.setStop_Lat(in.readDouble());
            stop.setStop_Lon(in.readDouble());
            stop.setCorrectedStop_Lat(in.readDouble());
            stop.setCorrectedStop_Lon(in.readDouble());
            stop.setStop_Name(in.readString());
            stop.setStop_Order(in.readInt());
            stop.setStop_Direction(in.readInt());
            stop.setStop_DirectionName(in.readString());
            stop.setFavorite(in.readInt() == 1);
            // Booleans travel as ints, with 1 meaning true. Trackable is read last so the written
            // flag replaces the true set by setCorrectedStop_Lat above.
            stop.setTrackable(in.readInt() == 1);
            return stop;
        }

        @Override
        public Stop[] newArray(int size) { return new Stop[size]; }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel exactly, since a Parcel is read back in sequence
        // with no keys.
        out.writeString(getParent_Station());
        out.writeString(getParent_Station_Name());
        out.writeString(getStop_Id());
        // getStop_Lat parses the stored string, so parceling a stop whose latitude was never set
        // throws.
        out.writeDouble(getStop_Lat());
        out.writeDouble(getStop_Lon());
        // The corrected fields are written directly rather than through their getters, so an unset
        // zero stays zero after unparceling and keeps falling back to the raw coordinates.
        out.writeDouble(corrected_stop_lat);
        out.writeDouble(corrected_stop_lon);
        out.writeString(getStop_Name());
        out.writeInt(getStop_Order());
        out.writeInt(getStop_Direction());
        out.writeString(getStop_DirectionName());
        out.writeInt(isFavorite() ? 1 : 0);
        out.writeInt(isTrackable() ? 1 : 0);
    }
}
