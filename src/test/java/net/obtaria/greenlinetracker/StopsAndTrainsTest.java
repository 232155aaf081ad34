/*
 * Drives MainActivity under Robolectric through the Red Line screens: a line's stops per
 * direction, a stop's trains, its timetable, the data-status icon after a failed request, the
 * settings, and activity recreation. Tests share AppTest's controller and activity fields. Loads
 * are asynchronous, so each test polls with waitFor before asserting. The expected strings and
 * counts depend on the fixed test data.
 */
package net.obtaria.greenlinetracker;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.ui.MainActivity;
import net.obtaria.greenlinetracker.ui.StopsFragment;
import net.obtaria.greenlinetracker.ui.VehiclesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StopsAndTrainsTest extends AppTest {
    /**
     * getCompoundDrawables returns left, top, right and bottom, so index 2 is the icon at the
     * right end. The method returns 0 when that slot is empty; otherwise it returns the resource
     * id Robolectric recorded for the drawable, which can be compared with R.drawable values.
     */
    private int statusIcon() {
        Drawable icon = ((TextView) activity.findViewById(R.id.data_status)).getCompoundDrawables()[2];
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void lineButtonShowsOneDirectionsStopsAndSwitches() throws Exception {
        launch();
        click(R.id.line_red_button);
        screen(StopsFragment.class);
        final ListView list = (ListView) activity.findViewById(R.id.stops_list);
        // The Red list has 23 stops, and the direction shown first starts at Ashmont.
        waitFor(() -> list.getAdapter().getCount() == 23);
        assertEquals("Ashmont", rowText(list, 0, R.id.stop_name));
        View row = list.getAdapter().getView(0, null, list);
        // On a fresh run no stop is a favourite, so the first row shows the alarm icon but not the
        // favourite icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarm_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.favorite_icon).getVisibility());

        // The same ListView is reused and reloaded: direction 0 runs from Alewife at row 0 to
        // Braintree at row 22.
        click(R.id.direction_0_button);
        assertEquals("Alewife", rowText(list, 0, R.id.stop_name));
        assertEquals("Braintree", rowText(list, 22, R.id.stop_name));
        assertEquals("Select a Red Line southbound stop", text(activity.findViewById(R.id.container), R.id.prompt_text));
    }

    @Test
    public void stopShowsIncomingTrainsWithStateDistanceAndEta() throws Exception {
        final ListView trains = openTrains(R.id.direction_0_button, 11);
        waitFor(() -> trains.getAdapter().getCount() == 4);
        assertEquals("Incoming southbound trains at Andrew", text(activity.findViewById(R.id.container), R.id.stop_name));
        assertEquals("Train 1801 to Braintree", rowText(trains, 0, R.id.vehicle_id));
        assertEquals("Approaching Downtown Crossing", rowText(trains, 0, R.id.distance));
        assertEquals("4 stops to Andrew (1.94 mi)", rowText(trains, 0, R.id.distance_to_destination));
        // The pattern accepts either 5 or 6 minutes, because the countdown is measured from the
        // current clock.
        assertTrue(rowText(trains, 0, R.id.predictions).matches("Arrives at Andrew in [56] min"));
        assertEquals("Next stop Central in 0.46 mi", rowText(trains, 1, R.id.distance));
        // Row 2 has no vehicle, so it is labelled Scheduled instead of with a train number.
        assertEquals("Scheduled", rowText(trains, 2, R.id.vehicle_id));
        assertEquals(R.drawable.status_ok, statusIcon());
    }

    @Test
    public void failedRequestShowsTheServersMessageWhenTheStatusIsTapped() throws Exception {
        // A stop id with no data on the server, opened through the same shortcut intent a launcher
        // would send, with the stop serialised as JSON.
        Stop gone = new Stop();
        gone.setStop_Id("99999");
        gone.setStop_Name("Closed");
        gone.setStop_Lat(42.3);
        gone.setStop_Lon(-71.1);
        gone.setStop_DirectionName("southbound");
        Intent shortcut = new Intent(Constants.INTENT_ACTION_OPEN_VEHICLES_SHORTCUT)
                .putExtra(Constants.INTENT_EXTRA_JSON_STRING, gone.toJSON().toString());
        controller = Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        activity = controller.get();
        screen(VehiclesFragment.class);
        // A failed request only switches the status icon to the error drawable; the error panel
        // stays closed until the status is tapped.
        waitFor(() -> statusIcon() == R.drawable.status_error);
        assertEquals(false, activity.isShowingError());

        click(R.id.data_status);
        // The message shown is the server's text, naming the request and the stop id.
        assertEquals("No data for routesbystop 99999", text(activity.getWindow().getDecorView(), R.id.error_text));
    }

    @Test
    public void timetableListsScheduledTrainsWithArriveAndDepart() throws Exception {
        openTrains(R.id.direction_0_button, 11);
        click(R.id.schedule);
        final ListView schedule = (ListView) activity.findViewById(R.id.schedule_list);
        waitFor(() -> schedule.getAdapter().getCount() == 4);
        // Rows are ordered by trip time, so row 0 is 4:10 pm and row 2 is 4:36 pm.
        assertEquals("4:10 pm from Alewife to Braintree", rowText(schedule, 0, R.id.trip_name));
        assertTrue(rowText(schedule, 0, R.id.arrive).startsWith("Arrive "));
        assertTrue(rowText(schedule, 0, R.id.depart).startsWith("Depart "));
        assertEquals("4:36 pm from Alewife to Braintree", rowText(schedule, 2, R.id.trip_name));
    }

    @Test
    public void trainsScreenRecreatedStartsNoNewTimers() throws Exception {
        final ListView trains = openTrains(R.id.direction_0_button, 11);
        waitFor(() -> trains.getAdapter().getCount() == 4);
        int before = poolThreads();
        for (int i = 0; i < 3; i++) {
            controller.recreate();
        }
        activity = controller.get();
        screen(VehiclesFragment.class);
        waitFor(() -> poolThreads() <= before);
    }

    /**
     * Counts live threads whose names start with "pool-", the prefix given by the default thread
     * factory of java.util.concurrent.Executors. Other threads are not counted.
     */
    private static int poolThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-") && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void timetableOfAStopWithoutTrainsSaysSo() throws Exception {
        openTrains(R.id.direction_1_button, 0);
        click(R.id.schedule);
        // Ashmont northbound: no trip of the data starts there
        final ListView schedule = (ListView) activity.findViewById(R.id.schedule_list);
        waitFor(() -> "No scheduled trains.".equals(footerText(schedule)));
        // The only row counted is the footer that carries the message, so there are no trip rows.
        assertEquals(1, schedule.getAdapter().getCount());
    }

    @Test
    public void settingsChangeTheDistanceUnitAndKeepTheScreenOn() throws Exception {
        final ListView trains = openTrains(R.id.direction_0_button, 11);
        waitFor(() -> trains.getAdapter().getCount() == 4);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Fragment commits are asynchronous, so pending transactions are run first; otherwise
        // findFragmentById could return null.
        activity.getFragmentManager().executePendingTransactions();
        // Settings live in the framework FragmentManager as a PreferenceFragment, while the trains
        // screen is found through the support manager below.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        Preferences pref = Preferences.newInstance(activity);
        ((ListPreference) settings.findPreference(pref.DISTANCE_UNIT)).setValue("K");
        ((CheckBoxPreference) settings.findPreference(pref.KEEP_SCREEN_ON)).setChecked(true);
        // After returning, the test checks the same trains ListView it held before, so the new
        // unit and the keep-screen-on flag must reach the existing screen.
        activity.onBackPressed();

        assertEquals("Next stop Central in 0.75 km", rowText(trains, 1, R.id.distance));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().getKeepScreenOn());
    }
}
