/*
 * Checks the three map screens: the single-train map opened by tapping a train, the all-trains
 * map, and the bundled system map image. Markers and polylines are read from the GoogleMap behind
 * the MapView, and titled markers are taken to be trains among the station markers. Toggle buttons
 * are clicked and then checked both on the map and in Preferences, since each toggle is expected
 * to be saved.
 */
package net.obtaria.greenlinetracker;

import android.view.View;
import android.widget.ListView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.ui.AllVehiclesMapFragment;
import net.obtaria.greenlinetracker.ui.MBTAMapFragment;
import net.obtaria.greenlinetracker.ui.VehicleMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsTest extends AppTest {
    private GoogleMap map() {
        return ((MapView) activity.findViewById(R.id.google_map)).getMap();
    }

    /**
     * Keeps markers that have a title; the all-trains test counts these as trains and the untitled
     * ones as platforms.
     */
    private List<Marker> trainMarkers() {
        List<Marker> trains = new ArrayList<>();
        for (Marker marker : map().getMarkers()) {
            if (marker.getTitle() != null) {
                trains.add(marker);
            }
        }
        return trains;
    }

    @Test
    public void tappedTrainIsFollowedOnTheMapAndTogglesAreSaved() throws Exception {
        // Southbound list at position 11, then the first of at least four train rows.
        ListView trains = openTrains(R.id.direction_0_button, 11);
        clickRow(trains, 0, 4);
        screen(VehicleMapFragment.class);
        // the Braintree trip's 18 stations, the train and the chosen stop
        waitFor(() -> map().getMarkers().size() == 20);
        View root = activity.findViewById(R.id.container);
        assertEquals("4:10 pm from Alewife to Braintree", text(root, R.id.title));
        assertEquals("Approaching Downtown Crossing", text(root, R.id.current_info));
        assertEquals("4 stops to Andrew (1.94 mi)", text(root, R.id.next_stop_info));
        assertTrue(text(root, R.id.predictions).startsWith("Arrives at Andrew in "));
        // Marker order: the 18 stations at indexes 0 to 17, the train at 18, the chosen stop at
        // 19.
        Marker train = map().getMarkers().get(18);
        assertEquals(42.3560, train.getPosition().latitude, 1e-9);
        assertEquals(42.3302, map().getMarkers().get(19).getPosition().latitude, 1e-9);
        // Two route polylines are drawn while the route toggle is on.
        assertEquals(2, map().getPolylines().size());

        // Each click flips one toggle; satellite turns the map to hybrid, and hiding the route
        // removes both polylines.
        click(R.id.show_earth);
        click(R.id.show_route);
        click(R.id.auto_zoom);
        Preferences pref = Preferences.newInstance(activity);
        assertTrue(pref.getIsMapModeSatellite());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        assertEquals(false, pref.getIsMapShowRoute());
        assertEquals(0, map().getPolylines().size());
        assertEquals(false, pref.getIsMapAutoZoom());
    }

    @Test
    public void mapScreensAlarmButtonGivesAFreeUserOneAlarmADay() throws Exception {
        clickRow(openTrains(R.id.direction_0_button, 11), 0, 4);
        screen(VehicleMapFragment.class);
        waitFor(() -> map().getMarkers().size() == 20);
        Preferences pref = Preferences.newInstance(activity);
        // A last alarm 23 hours ago is within the one-a-day limit, so a refusal dialog appears; 25
        // hours ago is past it, and the picker with its spinner opens.
        pref.setLastAlarmTimestamp(System.currentTimeMillis() - 23 * 3600000L);
        click(R.id.alarm_button);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Free users can set one alarm a day."));
        pref.setLastAlarmTimestamp(System.currentTimeMillis() - 25 * 3600000L);
        click(R.id.alarm_button);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner) != null);
    }

    @Test
    public void allTrainsMapShowsEveryTrainWithPredictionsAndTheStations() throws Exception {
        launch();
        // Set before opening the map, so the screen must read the saved mode when it starts.
        Preferences.newInstance(activity).setIsMapModeSatellite(true);
        click(R.id.map_button);
        screen(AllVehiclesMapFragment.class);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        // 44 platforms and 4 trains
        waitFor(() -> map().getMarkers().size() == 48);
        Marker train = null;
        for (Marker marker : trainMarkers()) {
            // Finds the Braintree train by its title; its info window then lists predictions in
            // stop order.
            if (marker.getTitle().equals("4:10 pm from Alewife to Braintree (train 1801)")) {
                train = marker;
            }
        }
        View window = map().getInfoWindowAdapter().getInfoContents(train);
        assertTrue(text(window, R.id.snippet).startsWith("Arrives at Downtown Crossing - Outbound in less than a minute\nArrives at South Station - Outbound in "));

        // the bottom row fits the 320 dp window: each toggle and the status dot has room
        int windowWidth = activity.getWindow().getDecorView().getWidth();
        for (int id : new int[] {R.id.direction_0, R.id.direction_1, R.id.show_earth, R.id.auto_zoom, R.id.data_status}) {
            View view = activity.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Each control must have a width and end within the window's width.
            assertTrue(view.getWidth() > 0 && at[0] + view.getWidth() <= windowWidth);
        }

        // Hiding direction 0 leaves 2 of the 4 train markers and saves the choice.
        click(R.id.direction_0);
        assertEquals(2, trainMarkers().size());
        assertEquals(false, Preferences.newInstance(activity).getMapShowDirection0());
    }

    @Test
    public void systemMapShowsTheBundledImage() throws Exception {
        launch();
        click(R.id.mbta_map_button);
        screen(MBTAMapFragment.class);
        final SubsamplingScaleImageView image = (SubsamplingScaleImageView) activity.findViewById(R.id.mbta_map_image_view);
        // The image loads asynchronously; 800 by 600 is the bundled image's source size.
        waitFor(() -> image.getSWidth() == 800);
        assertEquals(600, image.getSHeight());
    }
}
