/*
 * Checks the start screen and the service alerts screen: the alert count badge, the ad and upgrade
 * views a free user sees, the alert rows with their route badges, and the footer text the alerts
 * list shows on success, on a failed fetch and when no alert concerns the line. Tests that need
 * other data point the API URL setting at another server and restore the shared server's URL in a
 * finally block, so later tests in the class get the stub data again.
 */
package net.obtaria.greenlinetracker;

import android.view.View;
import android.widget.ListView;

import net.obtaria.greenlinetracker.ui.ServiceAlertsFragment;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import mbta.MbtaServer;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTest {
    @Test
    public void startShowsAlertsBadgeAdsAndRemoveAds() throws Exception {
        launch();
        // The badge becomes visible only once alerts arrive, so wait for it before reading its
        // text.
        waitFor(() -> activity.findViewById(R.id.alerts_number).getVisibility() == View.VISIBLE);
        // two alerts name the Red Line; the third is the Orange Line's
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.alerts_number));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_ads_button).getVisibility());
        // Favorites stay hidden for a user who has not bought premium.
        assertEquals(View.GONE, activity.findViewById(R.id.favorites_button).getVisibility());
    }

    @Test
    public void alertsScreenListsTheLinesAlertsWithRouteBadges() throws Exception {
        launch();
        click(R.id.alerts_button);
        screen(ServiceAlertsFragment.class);
        final ListView alerts = (ListView) activity.findViewById(R.id.alerts_list);
        // Three rows: the two Red Line alerts plus the footer row.
        waitFor(() -> alerts.getAdapter() != null && alerts.getAdapter().getCount() == 3);
        // Compared as sets because the order of the two alerts is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(
                "Shuttle buses replace Red Line service between JFK/Umass and Ashmont this weekend.",
                "Red Line delays of about 10 minutes due to a disabled train at Harvard.")),
                new HashSet<>(Arrays.asList(rowText(alerts, 0, R.id.header_text), rowText(alerts, 1, R.id.header_text))));
        View row = alerts.getAdapter().getView(0, null, alerts);
        // The first alert's row carries two route badges.
        assertEquals(2, ((android.view.ViewGroup) row.findViewById(R.id.routes_affected)).getChildCount());
        // After a successful fetch the footer row is empty.
        assertEquals("", footerText(alerts));
    }

    @Test
    public void alertsScreenSaysSoWhenTheAlertsCannotBeFetched() throws Exception {
        // Started only to obtain a valid URL, then stopped so requests to that URL fail.
        MbtaServer gone = new MbtaServer(0, new File("stubs/mbta-data.json"));
        gone.start();
        System.setProperty(GreenLineTrackerUtils.RetrofitHelper.API_URL_SETTING, gone.getApiUrl());
        gone.stop();
        try {
            launch();
            click(R.id.alerts_button);
            screen(ServiceAlertsFragment.class);
            final ListView alerts = (ListView) activity.findViewById(R.id.alerts_list);
            waitFor(() -> "An error occurred while fetching the data.".equals(footerText(alerts)));
            // The loading indicator is hidden once the error shows.
            assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        } finally {
            System.setProperty(GreenLineTrackerUtils.RetrofitHelper.API_URL_SETTING, server.getApiUrl());
        }
    }

    @Test
    public void alertsScreenSaysWhenNoAlertAffectsTheLine() throws Exception {
        File data = File.createTempFile("mbta", ".json");
        // Data with a single alert, on the Orange Line only, and no routes or trips.
        Files.write(data.toPath(), ("{\"routes\": [], \"trips\": [], \"alerts\": [{\"alert_id\": 7, \"header_text\": \"Orange Line delays\", "
                + "\"description_text\": \"\", \"updated_ago\": 60, \"route_ids\": [\"Orange\"]}]}").getBytes("UTF-8"));
        MbtaServer orangeOnly = new MbtaServer(0, data);
        orangeOnly.start();
        System.setProperty(GreenLineTrackerUtils.RetrofitHelper.API_URL_SETTING, orangeOnly.getApiUrl());
        try {
            launch();
            click(R.id.alerts_button);
            screen(ServiceAlertsFragment.class);
            final ListView alerts = (ListView) activity.findViewById(R.id.alerts_list);
            waitFor(() -> alerts.getAdapter() != null && "There are no service alerts.".equals(footerText(alerts)));
            // Only the footer row remains, since the Orange Line alert is left out.
            assertEquals(1, alerts.getAdapter().getCount());
        } finally {
            System.setProperty(GreenLineTrackerUtils.RetrofitHelper.API_URL_SETTING, server.getApiUrl());
            orangeOnly.stop();
        }
    }
}
