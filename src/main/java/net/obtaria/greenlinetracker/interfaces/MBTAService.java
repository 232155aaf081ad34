/*
 * Retrofit service mapping each JSON endpoint to one asynchronous call whose parsed model arrives
 * through a Callback rather than as a return value. The endpoints fall into alerts, predictions,
 * routes, schedules, stops, vehicles and server time. Each one takes at most one query parameter
 * and fills a matching class from the models package. Relative paths resolve against whatever
 * endpoint the RestAdapter is built with.
 */
package net.obtaria.greenlinetracker.interfaces;

import net.obtaria.greenlinetracker.models.AlertHeadersByRoute;
import net.obtaria.greenlinetracker.models.AlertHeadersByStop;
import net.obtaria.greenlinetracker.models.Alerts;
import net.obtaria.greenlinetracker.models.AlertsByRoute;
import net.obtaria.greenlinetracker.models.PredictionsByRoute;
import net.obtaria.greenlinetracker.models.PredictionsByRoutes;
import net.obtaria.greenlinetracker.models.PredictionsByStop;
import net.obtaria.greenlinetracker.models.RoutesByStop;
import net.obtaria.greenlinetracker.models.ScheduleByStop;
import net.obtaria.greenlinetracker.models.ServerTime;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.models.VehiclesByRoute;
import net.obtaria.greenlinetracker.models.VehiclesByRoutes;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MBTAService {
	/**
	 * The route string is sent unchanged as the "route" query parameter, for example route=X gives
	 * /alertheadersbyroute?route=X.
	 */
	@GET("/alertheadersbyroute")
	public void getAlertHeadersByRoute(@Query("route") String route, Callback<AlertHeadersByRoute> cb);
	@GET("/alertheadersbystop")
	public void getAlertHeadersByStop(@Query("stop") String stop, Callback<AlertHeadersByStop> cb);
	@GET("/alerts")
	public void getAlerts(Callback<Alerts> cb);
	@GET("/alertsbyroute")
	public void getAlertsByRoute(@Query("route") String route, Callback<AlertsByRoute> cb);
	@GET("/predictionsbyroute")
	public void getPredictionsByRoute(@Query("route") String route, Callback<PredictionsByRoute> cb);
	/**
	 * The Java parameter is named route, but its value is sent as the single "routes" query
	 * parameter. Any list of routes must therefore already be packed into that one string by the
	 * caller.
	 */
	@GET("/predictionsbyroutes")
	public void getPredictionsByRoutes(@Query("routes") String route, Callback<PredictionsByRoutes> cb);
	@GET("/predictionsbystop")
	public void getPredictionsByStop(@Query("stop") String stop, Callback<PredictionsByStop> cb);
	/**
	 * The parameter is named route, but it is sent as the "stop" query parameter, so callers pass
	 * a stop id here.
	 */
	@GET("/routesbystop")
	public void getRoutesByStop(@Query("stop") String route, Callback<RoutesByStop> cb);
	@GET("/schedulebystop")
	public void getScheduleByStop(@Query("stop") String stop, Callback<ScheduleByStop> cb);
	/**
	 * Takes no query parameter; ServerTime holds the returned server timestamp.
	 */
	@GET("/servertime")
	public void getServerTime(Callback<ServerTime> cb);
	@GET("/stopsbyroute")
	public void getStopsByRoute(@Query("route") String route, Callback<StopsByRoute> cb);
	@GET("/vehiclesbyroute")
	public void getVehiclesByRoute(@Query("route") String route, Callback<VehiclesByRoute> cb);
	@GET("/vehiclesbyroutes")
	public void getVehiclesByRoutes(@Query("routes") String route, Callback<VehiclesByRoutes> cb);
}
