/*
 * Retrofit service declaring three asynchronous GET calls, each delivering a GTFS-realtime
 * FeedMessage to its Callback. Paths resolve against the RestAdapter endpoint, so the converter
 * must parse protobuf bodies.
 */
package net.obtaria.greenlinetracker.interfaces;

import com.google.transit.realtime.GtfsRealtime;

import retrofit.Callback;
import retrofit.http.GET;

public interface GTFSMBTAService {
	@GET("/Alerts/VehiclePositions.pb")
	public void getVehiclePositions(Callback<GtfsRealtime.FeedMessage> callback);
	@GET("/Alerts/TripUpdates.pb")
	public void getTripUpdates(Callback<GtfsRealtime.FeedMessage> callback);
	@GET("/Alerts/Alerts.pb")
	public void getAlerts(Callback<GtfsRealtime.FeedMessage> callback);
}
