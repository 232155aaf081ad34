/*
 * Base class for Robolectric tests that drive the app's real MainActivity against a local stub
 * MBTA server built from a JSON data file. The server starts once per test class, and its API and
 * GTFS URLs are published as system properties under the RetrofitHelper setting keys, which
 * subclasses may point elsewhere and then restore. Each test launches the activity through launch
 * or openTrains, then steps through screens with click, screen and clickRow, each of which idles
 * the main looper so posted work runs before the next step. After every test PaidBilling is
 * uninstalled and the activity is torn down.
 */
package net.obtaria.greenlinetracker;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PaidBilling;

import net.obtaria.greenlinetracker.ui.MainActivity;
import net.obtaria.greenlinetracker.ui.StopsFragment;
import net.obtaria.greenlinetracker.ui.VehiclesFragment;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import mbta.MbtaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub MBTA server, started once per test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every test in the class; static because the class-level hooks create and stop it.
     */
    protected static MbtaServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port argument 0 and the stub data file; the URLs are read from the server only after it
        // has started.
        server = new MbtaServer(0, new File("stubs/mbta-data.json"));
        server.start();
        System.setProperty(GreenLineTrackerUtils.RetrofitHelper.API_URL_SETTING, server.getApiUrl());
        System.setProperty(GreenLineTrackerUtils.RetrofitHelper.GTFS_URL_SETTING, server.getGtfsUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void finish() {
        PaidBilling.uninstall();
        if (controller != null) {
            // Pause, stop, destroy follows the lifecycle order; the controller is null when a test
            // never launched.
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity launch() {
        // setup() drives create, start and resume, so views exist on return; the controller is
        // kept for finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Opens the trains of the stop at the position of a direction's list (southbound 11 is Andrew). */
    protected ListView openTrains(int directionButton, int position) throws Exception {
        // Reuses an activity that is already launched, as after a premium purchase earlier in the
        // same test.
        if (activity == null) {
            launch();
        }
        click(R.id.line_red_button);
        screen(StopsFragment.class);
        click(directionButton);
        // Waits for 23 stop rows before tapping, so the position must be below 23.
        clickRow((ListView) activity.findViewById(R.id.stops_list), position, 23);
        screen(VehiclesFragment.class);
        return (ListView) activity.findViewById(R.id.vehicles_list);
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is fixed on entry; with the default 10000 ms and 20 ms sleeps the condition
        // is polled at most about 500 times.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check lets callbacks posted by server replies reach the UI; the
            // condition is checked at least once even with a timeout of 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test rather than spinning once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the screen on top is the given one. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen(final Class<T> type) throws Exception {
        // The fragment is looked up again after the wait, and the unchecked cast relies on that
        // lookup still being of the given type.
        waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list to hold at least the given number of rows, then taps one. */
    protected static void clickRow(final ListView list, int position, int rows) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
        // The row view is built anew by the adapter with a null convert view, and the id argument
        // is 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the list's footer, its last row. */
    protected static String footerText(ListView list) {
        // Throws on a null adapter; the footer is taken to be the last adapter row.
        return rowText(list, list.getAdapter().getCount() - 1, R.id.info_text_view);
    }

    protected static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }
}
