package net.obtaria.greenlinetracker;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;

import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.StopsByRoute;
import net.obtaria.greenlinetracker.service.IncomingTrainNotificationService;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.ui.MainActivity;
import net.obtaria.greenlinetracker.ui.VehiclesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTest {
    /** Taps the alarm icon of a stop in a direction's list; returns the dialog that opens. */
    private AlertDialog tapAlarmIcon(int directionButton, int destination) throws Exception {
        if (activity == null) {
            launch();
        }
        click(R.id.line_red_button);
        click(directionButton);
        final ListView stops = (ListView) activity.findViewById(R.id.stops_list);
        waitFor(() -> stops.getAdapter().getCount() == 23);
        stops.getAdapter().getView(destination, null, stops).findViewById(R.id.alarm_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the alarm stop in the picker, the given number of stops before the destination. */
    private Intent setAlarm(int destination, int stopsBefore) throws Exception {
        return setAlarm(R.id.direction_0_button, destination, stopsBefore);
    }

    private Intent setAlarm(int directionButton, int destination, int stopsBefore) throws Exception {
        AlertDialog picker = tapAlarmIcon(directionButton, destination);
        Spinner spinner = (Spinner) picker.findViewById(R.id.spinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, stopsBefore, 0);
        press(picker);
        return startedService(IncomingTrainNotificationService.INTENT_ACTION_SET_ALARM);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent startedService(String action) {
        Intent started = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (action.equals(intent.getAction())) {
                started = intent;
            }
        }
        return started;
    }

    private ServiceController<IncomingTrainNotificationService> startService(Intent intent) {
        return Robolectric.buildService(IncomingTrainNotificationService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** True once the ongoing notification shows the distances left. */
    private boolean tracking() {
        return !notifications().isEmpty() && String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("\n");
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void freeUserGetsOneAlarmADayThenTheUpgradeOffer() throws Exception {
        Intent alarm = setAlarm(9, 1);
        assertEquals("70077", ((Stop) alarm.getParcelableExtra(Constants.INTENT_EXTRA_STOP)).getStop_Id());
        assertEquals("70079", ((Stop) alarm.getParcelableExtra(Constants.INTENT_EXTRA_DESTINATION)).getStop_Id());
        assertEquals('M', alarm.getCharExtra(Constants.INTENT_EXTRA_DISTANCE_UNIT, ' '));
        assertTrue(System.currentTimeMillis() - Preferences.newInstance(activity).getLastAlarmTimestamp() < 60000);

        activity.onBackPressed();
        AlertDialog restriction = tapAlarmIcon(R.id.direction_0_button, 9);
        assertTrue(shadowOf(restriction).getMessage().toString().matches("Free users can set one alarm a day. Your next free alarm comes [Ii]n 2[34] hours. .*"));
        press(restriction);
        assertEquals("The purchase did not go through (code 3).", text(activity.getWindow().getDecorView(), R.id.error_text));
        assertEquals(false, Preferences.newInstance(activity).isPremiumMode());
    }

    @Test
    public void serviceShowsStopsAndDistanceLeftAndItsTapOpensTheTrains() throws Exception {
        // destination Andrew, alarm at South Station; the lead train is still before Downtown Crossing
        ServiceController<IncomingTrainNotificationService> service = startService(setAlarm(11, 2));
        assertEquals("Alarm set to South Station", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor(() -> tracking());
        Notification ongoing = notifications().get(0);
        assertEquals("Alarm set to South Station\n2 stops to South Station (0.41 mi)\n4 stops to Andrew (1.94 mi)",
                ongoing.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // tapping it opens the destination's trains
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(ongoing.contentIntent).getSavedIntent()).setup();
        activity = controller.get();
        screen(VehiclesFragment.class);
        assertEquals("Incoming southbound trains at Andrew", text(activity.findViewById(R.id.container), R.id.stop_name));

        // its Cancel action ends the alarm
        service.get().onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertEquals("The alarm was cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void leadTrainNearingTheAlarmStopGivesTheFinalAlert() throws Exception {
        // alarm at Downtown Crossing, which the lead train approaches
        ServiceController<IncomingTrainNotificationService> service = startService(setAlarm(9, 1));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Notification alert = notifications().get(notifications().size() - 1);
        assertEquals("Arriving at Downtown Crossing", title(alert));
        assertEquals("Next stop South Station", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void leadTrainStandingAtTheAlarmStopGivesTheArrivedAlert() throws Exception {
        // northbound to Wollaston with the alarm at Quincy Center, where the lead train stands
        ServiceController<IncomingTrainNotificationService> service = startService(setAlarm(R.id.direction_1_button, 8, 1));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Notification alert = notifications().get(notifications().size() - 1);
        assertEquals("Arrived at Quincy Center", title(alert));
        assertEquals("Next stop Wollaston", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The stops of a route as the API gives them: one direction 0 with the given stop ids. */
    private static StopsByRoute stopsByRoute(String... ids) {
        StringBuilder json = new StringBuilder("{\"direction\":[{\"direction_id\":\"0\",\"stop\":[");
        for (int i = 0; i < ids.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"stop_id\":\"").append(ids[i]).append("\",\"stop_lat\":\"42.0\",\"stop_lon\":\"-71.0\"}");
        }
        return new Gson().fromJson(json.append("]}]}").toString(), StopsByRoute.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachRouteOfTheAlarmStopKeepsItsOwnStops() throws Exception {
        // the stops of a long route arrive before those of a shorter one through the same stop
        IncomingTrainNotificationService service = Robolectric.buildService(IncomingTrainNotificationService.class).create().get();
        Stop alarmStop = new Stop();
        alarmStop.setStop_Id("C");
        HashMap<String, List<Stop>> routeStops = new HashMap<>();
        Object[][] fields = {{"mAlarmStop", alarmStop}, {"mRouteStopsMap", routeStops},
                {"mCorrectedStops", new HashMap<String, Object>()}, {"mStopsByRouteCallbackCounter", 2}};
        for (Object[] field : fields) {
            Field f = IncomingTrainNotificationService.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(service, field[1]);
        }
        Constructor<?> callback = Class.forName(IncomingTrainNotificationService.class.getName() + "$StopsByRouteCallback")
                .getDeclaredConstructor(IncomingTrainNotificationService.class, String.class);
        callback.setAccessible(true);
        ((Callback<StopsByRoute>) callback.newInstance(service, "Long")).success(stopsByRoute("A", "B", "C"), null);
        ((Callback<StopsByRoute>) callback.newInstance(service, "Short")).success(stopsByRoute("X", "C"), null);
        assertEquals(3, routeStops.get("Long").size());
        assertEquals("X", routeStops.get("Short").get(0).getStop_Id());
    }

    @Test
    public void alarmExpiresAfterThirtyMinutes() throws Exception {
        Intent alarm = setAlarm(11, 2);
        ServiceController<IncomingTrainNotificationService> service = startService(alarm);
        waitFor(() -> tracking());
        // a new alarm while this one is tracked replaces its polling
        service.get().onStartCommand(alarm, 0, 2);
        waitFor(() -> tracking());
        Field startTime = IncomingTrainNotificationService.class.getDeclaredField("mStartTime");
        startTime.setAccessible(true);
        startTime.setLong(null, System.currentTimeMillis() - Constants.ALARM_RUN_TIME_LIMIT - 1000);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 15000);
        assertEquals("The alarm has expired.", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void runningAlarmIsOfferedToBeReplacedUntilTheServiceStops() throws Exception {
        ServiceController<IncomingTrainNotificationService> service = Robolectric.buildService(IncomingTrainNotificationService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IncomingTrainNotificationService.class), service.get().onBind(null));
        launch();
        assertTrue(activity.isAlarmRunning());
        AlertDialog dialog = tapAlarmIcon(R.id.direction_0_button, 9);
        assertEquals("Another alarm is in progress. Cancel it and set a new one?", shadowOf(dialog).getMessage().toString());
        press(dialog);
        assertTrue(startedService(IncomingTrainNotificationService.INTENT_ACTION_REMOVE_ALARM) != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner) != null);

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, activity.isAlarmRunning());
    }
}
