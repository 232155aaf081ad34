package net.obtaria.greenlinetracker;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.obtaria.greenlinetracker.ui.MainActivity;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    protected static MbtaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MbtaServer(0, new File("stubs/mbta-data.json"));
        server.start();
        System.setProperty(GreenLineTrackerUtils.RetrofitHelper.API_URL_SETTING, server.getApiUrl());
        System.setProperty(GreenLineTrackerUtils.RetrofitHelper.GTFS_URL_SETTING, server.getGtfsUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
