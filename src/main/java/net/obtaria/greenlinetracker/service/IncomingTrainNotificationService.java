/*
 * Tracks an incoming subway train toward a chosen alarm stop and destination, and posts an alarm
 * notification when the nearest train reaches the alarm stop. A set-alarm start intent reads the
 * stops from extras, posts a foreground notification and asks the MBTA service which subway routes
 * serve the alarm stop. Each route's stop list is then fetched. When every reply is in, a
 * single-thread scheduler polls predictions for all those routes at a fixed rate. Each poll's
 * trips go through parseTrips, which either refreshes the ongoing notification or sends the final
 * one and stops the service. Stopping the service, by cancel, expiry or arrival, shuts the
 * scheduler down and sends MSG_STOP_SERVICE to every bound Messenger client.
 */
package net.obtaria.greenlinetracker.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.transit.realtime.GtfsRealtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.obtaria.greenlinetracker.Constants;
import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.GTFSMBTAService;
import net.obtaria.greenlinetracker.interfaces.MBTAService;
import net.obtaria.greenlinetracker.models.CorrectedStop;
import net.obtaria.greenlinetracker.models.Prediction;
import net.obtaria.greenlinetracker.models.PredictionsByRoutes;
import net.obtaria.greenlinetracker.models.RoutesByStop;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.models.TripInfo;
import net.obtaria.greenlinetracker.models.Vehicle;
import net.obtaria.greenlinetracker.models.VehiclesByRoutes;
import net.obtaria.greenlinetracker.ui.MainActivity;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;
import net.obtaria.greenlinetracker.utils.LatLonUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class IncomingTrainNotificationService extends Service {
    private static String TAG = IncomingTrainNotificationService.class.getName();
    private static String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Messenger for communicating with bound clients. */
    private Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Distance unit from the start intent; 'M' shows miles and any other character shows
     * kilometres.
     */
    private char mUnit;
    /**
     * Created in onCreate, which runs on the main thread, so runOnUiThread can move work from the
     * scheduler thread onto the main thread.
     */
    private Handler mHandler;
    /**
     * Comma-joined route IDs sent with every prediction poll; for example, routes A and B give
     * "A,B".
     */
    private String mRoutesParam;
    private ArrayList<String> mRoutes;
    /**
     * Route ID to that route's stops in the alarm direction, filled by StopsByRouteCallback and
     * read by parseTrips to build each TripInfo.
     */
    private HashMap<String, List<Stop>> mRouteStopsMap;
    /**
     * Stop ID to corrected coordinates for the alarm stop's direction; they overwrite the fetched
     * stop positions.
     */
    private HashMap<String, CorrectedStop> mCorrectedStops;
    /**
     * Static and reset each time polling starts; every tick compares the clock with it to decide
     * when the alarm expires.
     */
    private static long mStartTime = 0;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_STOP_SERVICE = 3;
    /**
     * Stop IDs from string resources, used in parseTrips to remove one branch's stops from a
     * trip's route.
     */
    private List<String> mAshmontStops = null;
    private List<String> mBraintreeStops = null;

    /** Keeps track of all current registered clients. */
    private ArrayList<Messenger> mClients = new ArrayList<>();

    /**
     * Static so the public getters can read the current alarm and destination from outside any
     * instance; onDestroy does not clear them.
     */
    private static Stop mAlarmStop;
    private static Stop mDestinationStop;

    /**
     * Scratch list that each StopsByRouteCallback reply replaces before storing it in
     * mRouteStopsMap.
     */
    private ArrayList<Stop> mStops;

    /** Handler of incoming messages from clients. */
    class IncomingHandler extends Handler {
        /**
         * Clients register by sending MSG_REGISTER_CLIENT with their replyTo Messenger, which then
         * receives MSG_STOP_SERVICE from onDestroy; other codes go to the base handler.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public static final String INTENT_ACTION_SET_ALARM = "intentActionSetAlarm";
    public static final String INTENT_ACTION_REMOVE_ALARM = "intentActionRemoveAlarm";

    /**
     * Retrofit interface for the MBTA API; each call used here passes a callback and returns at
     * once.
     */
    private MBTAService mService = GreenLineTrackerUtils.RetrofitHelper.getRestAdapter().create(MBTAService.class);
    private GTFSMBTAService mGTFSService = GreenLineTrackerUtils.RetrofitHelper.getGTFSRestAdapter().create(GTFSMBTAService.class);
    /**
     * A single thread runs every poll, so ticks never overlap one another; shutdownNow in
     * onDestroy ends polling.
     */
    private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
    /** The polling of the alarm being tracked; a new alarm cancels it before it starts its own. */
    private ScheduledFuture<?> mTracking = null;
    /**
     * The ongoing notification's builder, kept so updateNotification can change its text on later
     * polls.
     */
    private NotificationCompat.Builder mBuilder = null;
    /**
     * Static and starting at 0, so 0 means no notification has been posted yet; each new ongoing
     * or final notification takes the next number.
     */
    private static int mNotificationId = 0;
    /**
     * Number of route stop requests still outstanding; tracking starts when it drops to zero.
     */
    private int mStopsByRouteCallbackCounter = 0;

    @Override
    public void onCreate() {
        mHandler = new Handler();
        // Both lists load before any intent is handled, since onCreate runs before onStartCommand.
        mAshmontStops = Arrays.asList(getResources().getStringArray(R.array.red_ashmont_stops));
        mBraintreeStops = Arrays.asList(getResources().getStringArray(R.array.red_braintree_stops));
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * A set-alarm intent replaces the stops, unit and collections of any earlier alarm, then
     * begins the chain of requests. A remove-alarm intent, sent by the notification's cancel
     * action, tears everything down.
     */
    private void handleIntent(final Intent intent) {
        if (INTENT_ACTION_SET_ALARM.equals(intent.getAction())) {
            mAlarmStop = intent.getParcelableExtra("intentExtraStop");
            mDestinationStop = intent.getParcelableExtra("intentExtraDestination");
            mUnit = intent.getCharExtra("intentExtraDistanceUnit", 'M');
            // Any direction other than Constants.EASTBOUND uses the westbound corrections.
            if (Constants.EASTBOUND == mAlarmStop.getStop_Direction()) {
                mCorrectedStops = GreenLineTrackerUtils.MBTA.getCorrectedEastboundStops();
            } else {
                mCorrectedStops = GreenLineTrackerUtils.MBTA.getCorrectedWestboundStops();
            }
            // New collections here make the route and stop data come only from this alarm's
            // requests.
            mStops = new ArrayList<>();
            mRoutes = new ArrayList<>();
            mRouteStopsMap = new HashMap<>();

            // Without a network the alarm is refused at once and stopSelf is called, so no
            // notification or request is made.
            if (!GreenLineTrackerUtils.Network.isNetworkConnected(IncomingTrainNotificationService.this)) {
                cancelAlarm(getString(R.string.failed_to_set_up_alarm_try_again));
            } else {
                Toast.makeText(IncomingTrainNotificationService.this, getString(R.string.alarm_has_been_set), Toast.LENGTH_SHORT).show();
                // The notification goes up before the route request, so the service is in the
                // foreground while the request chain runs.
                mBuilder = startOngoingNotification();
                mService.getRoutesByStop(mAlarmStop.getStop_Id(), new RoutesByStopCallback());
            }
        } else if (INTENT_ACTION_REMOVE_ALARM.equals(intent.getAction())) {
            cancelAlarm();
        }
    }

    /**
     * Closes open system dialogs such as the notification shade, shows the message, removes the
     * current notification and stops the service. onDestroy then shuts down polling.
     */
    private void cancelAlarm(String message) {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(it);

        Toast.makeText(IncomingTrainNotificationService.this, message, Toast.LENGTH_SHORT).show();
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // An ID of 0 means nothing was posted yet, so there is nothing to cancel.
        if (mgr != null && mNotificationId != 0) {
            mgr.cancel(mNotificationId);
        }

        stopSelf();
    }

    private void cancelAlarm() {
        cancelAlarm(getString(R.string.alarm_cancelled));
    }

    /**
     * Polls GTFS realtime vehicle positions instead of predictions, feeding
     * VehiclePositionsCallback. Unlike startTracking, it keeps no handle in mTracking, so a later
     * startTracking call does not cancel it.
     */
    private void startTrackingGTFS() {
        if (mRoutes == null || mScheduler == null) {
            // Something pretty bad has happened. We were not able to populate the data model.
            // TODO: Figure out better UX for this situation.
            return;
        }

        // scheduleAtFixedRate throws RejectedExecutionException once the scheduler has been shut
        // down; it is caught here, so no polling starts.
        try {
            mStartTime = System.currentTimeMillis();
            mScheduler.scheduleAtFixedRate
                    (new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - mStartTime) > Constants.ALARM_RUN_TIME_LIMIT) {
                                //Expire alarm in 30 minutes
                                IncomingTrainNotificationService.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelAlarm(getString(R.string.alarm_has_expired));
                                    }
                                });
                            } else {
                                mGTFSService.getVehiclePositions(new VehiclePositionsCallback());
                            }
                        }
                    }, 0, Constants.MBTA_ALARM_REQUESTS_INTERVAL, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {

        }
    }

    /**
     * Runs only after every route's stops have come back or failed. It starts a poll at once and
     * repeats it every MBTA_ALARM_REQUESTS_INTERVAL ms until the time limit passes.
     */
    private void startTracking() {
        if (mRoutes == null || mScheduler == null) {
            // Something pretty bad has happened. We were not able to populate the data model.
            // TODO: Figure out better UX for this situation.
            return;
        }

        try {
            mStartTime = System.currentTimeMillis();
            // A new alarm cancels the previous polling task without interrupting a tick already in
            // progress.
            if (mTracking != null) {
                mTracking.cancel(false);
            }
            mTracking = mScheduler.scheduleAtFixedRate
                    (new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the scheduler thread; under ScheduledExecutorService rules,
                            // an exception escaping run would stop all later ticks.
                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - mStartTime) > Constants.ALARM_RUN_TIME_LIMIT) {
                                //Expire alarm in 30 minutes
                                IncomingTrainNotificationService.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelAlarm(getString(R.string.alarm_has_expired));
                                    }
                                });
                            } else {
                                // Asynchronous, so the tick ends at once and
                                // PredictionsByRoutesCallback handles the reply.
                                mService.getPredictionsByRoutes(mRoutesParam, new PredictionsByRoutesCallback());
                            }
                        }
                    }, 0, Constants.MBTA_ALARM_REQUESTS_INTERVAL, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {

        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start command, including the notification's cancel action, comes through here.
        handleIntent(intent);
        // START_NOT_STICKY: if the process is killed, the service is not restarted and the alarm
        // is lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mScheduler != null) {
            // shutdownNow cancels pending ticks, so no poll fires after the service is gone.
            mScheduler.shutdownNow();
        }

        // Bound clients learn the alarm ended whether it was cancelled, expired or reached its
        // stop.
        sendMessageToClients(MSG_STOP_SERVICE);
        super.onDestroy();
    }

    /**
     * Posts to the Handler made in onCreate, so the runnable runs on the main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Shared base for the ongoing and final notifications. Tapping either opens MainActivity with
     * the show-vehicles action and the destination stop as an extra.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentInfo(null)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.large_notification_icon))
                .setGroup(getString(R.string.notification_group_incoming_train));

        Intent targetIntent = new Intent(this, MainActivity.class);
        targetIntent.setAction("net.obtaria.greenlinetracker.intentActionShowVehicles");
        targetIntent.putExtra("intentExtraStop", mDestinationStop);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder;
    }

    /**
     * Builds the ongoing notification with a running chronometer and a cancel action. It clears
     * this app's older notifications and makes the service foreground under a new ID, then returns
     * the builder for later updates.
     */
    private NotificationCompat.Builder startOngoingNotification() {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        bigTextStyle.bigText("" + getString(R.string.alarm_set_to, mAlarmStop.getName()));

        NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.alarm_set_to, mAlarmStop.getName()))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setStyle(bigTextStyle)
                .setSmallIcon(R.drawable.small_notification_ongoing_icon)
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);

        // The cancel button sends a remove-alarm intent back to this service through
        // onStartCommand.
        Intent intent = new Intent(this, IncomingTrainNotificationService.class);
        intent.setAction(INTENT_ACTION_REMOVE_ALARM);
        PendingIntent pendingIntentCancel = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_cancel, getString(R.string.cancel_alarm), pendingIntentCancel);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mgr != null) { // Cancel and remove all notifications.
            mgr.cancelAll();
        }

        // Increments before use, so the first notification gets ID 1 and 0 keeps meaning none.
        mNotificationId++;

        startForeground(mNotificationId, builder.build());

        return builder;
    }

    /**
     * Rebuilds the expanded text from one TripInfo: a line naming the alarm stop, an
     * alarm-distance line unless the alarm is the destination, and a destination-distance line.
     * Each distance reads "n more stops" when more than one stop remains.
     */
    private void updateNotification(NotificationCompat.Builder builder, TripInfo tripInfo) {
        String unit;

        if (mUnit == 'M') {
            unit = "mi";
        } else {
            unit = "km";
        }

        String text;
        StringBuilder sb = new StringBuilder();

        NotificationCompat.BigTextStyle bigTextStyle =  new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(Html.fromHtml(getString(R.string.next_stop, tripInfo.getNextStop().getName())));

        sb.append(getString(R.string.alarm_set_to, tripInfo.getAlarmStop().getName()));
        sb.append(LINE_SEPARATOR);

        if (!tripInfo.isAlarmSetToDestination()) {
            double alarmDistance = tripInfo.getDistanceToAlarmStop();
            alarmDistance = LatLonUtils.distance(alarmDistance, mUnit);
            // Rounds to two decimals; for example 1.23456 becomes 123.456, then 123, then 1.23.
            alarmDistance = Math.round(alarmDistance * 100.0) / 100.0;

            if (tripInfo.getNumOfStopsToAlarm() > 1) {
                sb.append(getString(R.string.more_stops_to_destination,
                        tripInfo.getNumOfStopsToAlarm(), tripInfo.getAlarmStop().getName(),
                        String.valueOf(alarmDistance), unit));
            } else {
                sb.append(getString(R.string.distance_to, tripInfo.getAlarmStop().getName(),
                        String.valueOf(alarmDistance), unit));
            }

            sb.append(LINE_SEPARATOR);
        }

        double destinationDistance = tripInfo.getDistanceToDestination();
        destinationDistance = LatLonUtils.distance(destinationDistance, mUnit);
        destinationDistance = Math.round(destinationDistance * 100.0) / 100.0;

        if (tripInfo.getNumOfStopsToDestination() > 1) {
            sb.append(getString(R.string.more_stops_to_destination,
                    tripInfo.getNumOfStopsToDestination(), tripInfo.getDestinationStop().getName(),
                    String.valueOf(destinationDistance), unit));
        } else {
            sb.append(getString(R.string.distance_to, tripInfo.getDestinationStop().getName(),
                    String.valueOf(destinationDistance), unit));
        }

        text = sb.toString();
        bigTextStyle.bigText(text);

        // parseTrips passes mBuilder as builder, so the style set on mBuilder is part of the
        // notification built below.
        mBuilder.setStyle(bigTextStyle);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mgr != null) {
            // Same ID as the foreground notification, so the existing notification changes in
            // place.
            mgr.notify(mNotificationId, builder.build());
        }
    }

    /**
     * Posts the alert for the alarm stop with maximum priority, sound and vibration. The title
     * depends on whether the train is already at a stop or still on its way to the next one.
     */
    private void sendFinalNotification(TripInfo tripInfo) {
        NotificationCompat.Builder builder = getNotificationBuilder()
                .setSmallIcon(R.drawable.small_notification_icon)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (tripInfo.isAtStop()) {
            builder.setContentTitle("Arrived at " + tripInfo.getClosestStop().getName());

            if (tripInfo.hasNextStop()) {
                builder.setContentText("Next stop " + tripInfo.getNextStop().getName());
            } else {
                builder.setContentText("This is the last stop on this trip");
            }
        } else {
            builder.setContentTitle("Arriving at " + tripInfo.getNextStop().getName());

            if (tripInfo.hasStopAfterNextStop()) {
                builder.setContentText("Next stop " + tripInfo.getStopAfterNextStop().getName());
            } else {
                builder.setContentText("This is the last stop on this trip");
            }
        }

        // Points at the app's raw alarm sound resource by package name and resource ID.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);

        // Vibration pattern: no delay, then 500 ms on and 200 ms off, with three buzzes in all.
        builder.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVibrate(new long[] {0, 500, 200, 500, 200, 500})
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setSound(sound)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setOngoing(false);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mgr != null) {
            // Removes the ongoing notification and posts the alert under the next ID, so it is a
            // separate notification the user can swipe away.
            mgr.cancel(mNotificationId);
            ++mNotificationId;
            mgr.notify(mNotificationId, builder.build());
        }
    }

    private enum Order {
        ASCENDING,
        DESCENDING
    }

    /**
     * DESCENDING puts the greater distance to destination first. The default, ASCENDING, puts
     * trips already at the destination first, then orders the rest by rising distance to
     * destination.
     */
    private static class DistanceComparator implements Comparator<TripInfo> {
        private Order mOrder;

        public DistanceComparator(Order order) {
            this.mOrder = order;
        }

        @Override
        public int compare(TripInfo tripInfoOne, TripInfo tripInfoTwo) {
            switch (mOrder) {
                case DESCENDING:
                    //Sort in descending order - Order.DESCENDING
                    return tripInfoTwo.getDistanceToDestination() < tripInfoOne.getDistanceToDestination() ? -1 :
                            tripInfoTwo.getDistanceToDestination() > tripInfoOne.getDistanceToDestination() ? 1 :
                                    0;
                default:
                    //Sort in ascending order - Order.ASCENDING
                    return tripInfoOne.isAtDestination() && !tripInfoTwo.isAtDestination() ? -1 :
                            !tripInfoOne.isAtDestination() && tripInfoTwo.isAtDestination() ? 1 :
                                    tripInfoOne.isAtDestination() && tripInfoTwo.isAtDestination() ? 0 :
                                            tripInfoTwo.getDistanceToDestination() < tripInfoOne.getDistanceToDestination() ? 1 :
                                                    tripInfoTwo.getDistanceToDestination() > tripInfoOne.getDistanceToDestination() ? -1 :
                                                            0;
            }
        }
    }

    /**
     * Synchronized because the scheduler keeps polling while replies are parsed. It keeps trips
     * whose route has stored stops and which have a vehicle, and drops trips past the alarm stop
     * or the destination. It then sorts them so the first is the one to report.
     */
    private synchronized void parseTrips(ArrayList<Trip> trips) {
        ArrayList<TripInfo> tripInfos = new ArrayList<>();

        for (Trip trip : trips) {
            ArrayList<Stop> stops = new ArrayList<>();
            // The Route_Id set by the reply callbacks selects the stop list; a route whose stop
            // request failed has no entry here, so its trips are skipped.
            List<Stop> routeStops = mRouteStopsMap.get(trip.getRoute_Id());

            if (routeStops != null && trip.getVehicle() != null) {
                boolean includeAshmont = false;
                boolean includeBraintree = false;

                List<Prediction> predictions = trip.getPredictions();

                // The first prediction at a stop in either list decides the branch. A stop in
                // mAshmontStops removes mBraintreeStops stops from the route, and a stop in
                // mBraintreeStops removes mAshmontStops stops. With no match, every route stop is
                // kept.
                if (predictions != null) {
                    for (Prediction prediction : predictions) {
                        if (mAshmontStops.contains(prediction.getStop_Id())) {
                            includeBraintree = true;
                            break;
                        } else if (mBraintreeStops.contains(prediction.getStop_Id())) {
                            includeAshmont = true;
                            break;
                        }
                    }
                }

                if (includeAshmont) {
                    for (Stop routeStop : routeStops) {
                        if (!mAshmontStops.contains(routeStop.getStop_Id())) {
                            stops.add(routeStop);
                        }
                    }
                } else if (includeBraintree) {
                    for (Stop routeStop : routeStops) {
                        if (!mBraintreeStops.contains(routeStop.getStop_Id())) {
                            stops.add(routeStop);
                        }
                    }
                } else {
                    stops.addAll(routeStops);
                }

                // TripInfo is given this trip's filtered stops together with the static
                // destination and alarm stops.
                TripInfo tripInfo = new TripInfo(trip, mDestinationStop, mAlarmStop, stops);

                if (tripInfo != null && !tripInfo.hasPassedAlarmStop() && ! tripInfo.hasPassedDestination()) {
                    tripInfos.add(tripInfo);
                }
            }
        }

        // After sorting, index 0 is a trip at the destination if any, otherwise the trip nearest
        // to it.
        sortByDistance(tripInfos, Order.ASCENDING);

        // Evaluate at what stages we should be displaying user notifications.
        if (tripInfos.size() > 0) {
            TripInfo tripInfo = tripInfos.get(0);
            // Fires when that first trip is approaching or arriving with the alarm stop as its
            // next stop, or is at a stop that is the alarm stop.
            if ((tripInfo.isApproaching()
                        && tripInfo.getNextStop().getStop_Id().equals(mAlarmStop.getStop_Id()))
                        || (tripInfo.isArriving()
                        && tripInfo.getNextStop().getStop_Id().equals(mAlarmStop.getStop_Id()))
                        || (tripInfo.isAtStop()
                        && tripInfo.getClosestStop().getStop_Id().equals((mAlarmStop.getStop_Id())))) {
                sendFinalNotification(tripInfo);
                // stopSelf leads to onDestroy, which shuts the scheduler down, so this is the last
                // alert for the alarm.
                stopSelf();
            } else {
                // Before the alarm fires, each poll rewrites the ongoing notification from the
                // first trip.
                updateNotification(mBuilder, tripInfo);
            }
        }
    }

    private void sortByDistance(List<TripInfo> tripInfos, Order order) {
        Collections.sort(tripInfos, new DistanceComparator(order));
    }

    /**
     * Walks the nested reply of mode, route, direction and trip. It keeps trips of subway route
     * type whose direction ID matches the alarm stop's direction.
     */
    private class PredictionsByRoutesCallback implements retrofit.Callback<PredictionsByRoutes> {
        @Override
        public void success(PredictionsByRoutes predictionsByRoutes, Response response) {
            ArrayList<Trip> trips = new ArrayList<>();

            if (predictionsByRoutes.getMode() != null) {
                for (int i = 0; i < predictionsByRoutes.getMode().size(); i++) {
                    if (predictionsByRoutes.getMode().get(i).getRoute_Type() == Constants.ROUTE_TYPE_SUBWAY) {
                        for (int k = 0; k < predictionsByRoutes.getMode().get(i).getRoute().size(); k++) {
                            for (int m = 0; m < predictionsByRoutes.getMode().get(i).getRoute().get(k).getDirection().size(); m++) {
                                if (predictionsByRoutes.getMode().get(i).getRoute().get(k).getDirection().get(m).getDirection_Id() == mAlarmStop.getStop_Direction()) {
                                    for (int n = 0; n < predictionsByRoutes.getMode().get(i).getRoute().get(k).getDirection().get(m).getTrip().size(); n++) {
                                        Trip trip = predictionsByRoutes.getMode().get(i).getRoute().get(k).getDirection().get(m).getTrip().get(n);
                                        // The trip is tagged with its parent route's ID so
                                        // parseTrips can find that route's stops.
                                        trip.setRoute_Id(predictionsByRoutes.getMode().get(i).getRoute().get(k).getRoute_Id());
                                        trips.add(trip);
                                    }
                                }
                            }
                        }
                    }
                }

                // parseTrips runs only when the reply has modes; otherwise this poll changes
                // nothing.
                parseTrips(trips);
            }
        }

        /**
         * A failed poll is ignored; the next scheduled tick tries again.
         */
        @Override
        public void failure(RetrofitError retrofitError) {
        }
    }

    /**
     * Same walk as PredictionsByRoutesCallback for the vehicles reply, but without the subway
     * route-type filter.
     */
    private class VehiclesByRoutesCallback implements retrofit.Callback<VehiclesByRoutes> {
        @Override
        public void success(VehiclesByRoutes vehiclesByRoutes, Response response) {
            ArrayList<Trip> trips = new ArrayList<>();

            if (vehiclesByRoutes.getMode() != null) {
                for (int i = 0; i < vehiclesByRoutes.getMode().size(); i++) {
                    for (int k = 0; k < vehiclesByRoutes.getMode().get(i).getRoute().size(); k++) {
                        for (int m = 0; m < vehiclesByRoutes.getMode().get(i).getRoute().get(k).getDirection().size(); m++) {
                            if (vehiclesByRoutes.getMode().get(i).getRoute().get(k).getDirection().get(m).getDirection_Id() == mAlarmStop.getStop_Direction()) {
                                for (int n = 0; n < vehiclesByRoutes.getMode().get(i).getRoute().get(k).getDirection().get(m).getTrip().size(); n++) {
                                    Trip trip = vehiclesByRoutes.getMode().get(i).getRoute().get(k).getDirection().get(m).getTrip().get(n);
                                    trip.setRoute_Id(vehiclesByRoutes.getMode().get(i).getRoute().get(k).getRoute_Id());
                                    trips.add(trip);
                                }
                            }
                        }
                    }
                }

                parseTrips(trips);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
        }
    }

    /**
     * Turns GTFS realtime vehicle entities that have a trip on one of the tracked routes into Trip
     * objects carrying only the route ID and vehicle position.
     */
    private class VehiclePositionsCallback implements retrofit.Callback<GtfsRealtime.FeedMessage> {
        @Override
        public void success(GtfsRealtime.FeedMessage feedMessage, Response response) {
            ArrayList<Trip> trips = new ArrayList<>();

            for (GtfsRealtime.FeedEntity feedEntity : feedMessage.getEntityList()) {
                if (feedEntity.hasVehicle()) {
                    if (feedEntity.getVehicle().hasTrip()) {
                        GtfsRealtime.VehiclePosition vehiclePosition = feedEntity.getVehicle();

                        if (mRoutes.contains(vehiclePosition.getTrip().getRouteId())) {
                            Trip trip = new Trip(new Vehicle());
                            trip.setRoute_Id(vehiclePosition.getTrip().getRouteId());
                            trip.getVehicle().setVehicle_Lat(vehiclePosition.getPosition().getLatitude());
                            trip.getVehicle().setVehicle_Lon(vehiclePosition.getPosition().getLongitude());
                            trips.add(trip);
                        }
                    }
                }

                parseTrips(trips);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
        }
    }

    /**
     * One instance per route, so each reply is stored under the route ID that was requested.
     */
    private class StopsByRouteCallback implements retrofit.Callback<StopsByRoute> {
        private String mRouteId;

        public StopsByRouteCallback(String routeId) {
            this.mRouteId = routeId;
        }

        @Override
        public void success(StopsByRoute stopsByRoute, Response response) {
            // Counted down before anything else, so the last reply to arrive, whichever route it
            // is, starts tracking.
            --mStopsByRouteCallbackCounter;

            // Each route starts from an empty list, so it is never given another route's stops.
            mStops = new ArrayList<>();
            for (int i = 0; i < stopsByRoute.getDirection().size(); i++) {
                // mStops is replaced only by a longer matching-direction list, so the route gets
                // its longest list in the alarm stop's direction. The cast requires getStop to
                // return an ArrayList.
                if ((stopsByRoute.getDirection().get(i).getDirection_Id() == mAlarmStop.getStop_Direction())
                        && (mStops.size() < stopsByRoute.getDirection().get(i).getStop().size())) {
                    mStops = (ArrayList<Stop>) stopsByRoute.getDirection().get(i).getStop();
                }
            }

            // Stops with an entry in the direction's correction map get their corrected
            // coordinates.
            for (Stop stop : mStops) {
                CorrectedStop correctedStop = mCorrectedStops.get(stop.getStop_Id());

                if (correctedStop != null) {
                    stop.setCorrectedStop_Lat(correctedStop.getLatitude());
                    stop.setCorrectedStop_Lon(correctedStop.getLongitude());
                }
            }

            mRouteStopsMap.put(mRouteId, mStops);

            if (mStopsByRouteCallbackCounter == 0) {
                startTracking();
            }
        }

        /**
         * A failure still counts down, so one failed route does not block tracking for the others.
         */
        @Override
        public void failure(RetrofitError retrofitError) {
            // TODO: Handle better the unlikely event that we the populate call fails.
            --mStopsByRouteCallbackCounter;

            if (mStopsByRouteCallbackCounter == 0) {
                startTracking();
            }
        }
    }

    /**
     * Collects the distinct route IDs of the "Subway" mode that serve the alarm stop. It sets the
     * countdown to the number of routes and requests each route's stops.
     */
    private class RoutesByStopCallback implements retrofit.Callback<RoutesByStop> {
        @Override
        public void success(RoutesByStop routesByStop, retrofit.client.Response response) {
            for (int i = 0; i < routesByStop.getMode().size(); i++) {
                if (routesByStop.getMode().get(i).getMode_Name().equals("Subway")) {
                    for (int n = 0; n < routesByStop.getMode().get(i).getRoute().size(); n++) {
                        String routeId = routesByStop.getMode().get(i).getRoute().get(n).getRoute_Id();

                        if (!mRoutes.contains(routeId)) {
                            mRoutes.add(routeId);
                        }
                    }
                }
            }

            // No subway routes means there is nothing to track, so the alarm is cancelled.
            if (mRoutes.size() == 0) {
                // There should be at least one route which serves this stops so something went wrong.
                cancelAlarm(getString(R.string.failed_to_set_up_alarm_try_again));
            }

            // Set before any stop request goes out, so no reply can find the counter below its
            // true value; two routes start it at 2.
            mStopsByRouteCallbackCounter = mRoutes.size();
            mRoutesParam = TextUtils.join(",", mRoutes);

            for (String routeId : mRoutes) {
                mService.getStopsByRoute(routeId, new StopsByRouteCallback(routeId));
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // TODO: Handle better the unlikely event that we the populate call fails.
            cancelAlarm(getString(R.string.failed_to_set_up_alarm_try_again));
        }
    }

    /**
     * Sends a message with what set to id to each registered client.
     */
    private void sendMessageToClients(int id) {
        Iterator<Messenger> iterator = mClients.iterator();

        while (iterator.hasNext()) {
            Messenger messenger = iterator.next();
            try {
                messenger.send(Message.obtain(Message.obtain(null, id)));
            } catch (RemoteException e) {
                // Client is dead. Remove it from the list;
                iterator.remove();
            }
        }
    }

    /**
     * Returns the last alarm stop set in this process, even after the service has stopped.
     */
    public static Stop getAlarmStop() {
        return mAlarmStop;
    }

    public static Stop getDestinationStop() {
        return mDestinationStop;
    }

    private void log(String text) {
    }
}
