/*
 * Tests home-screen shortcuts to a stop's trains screen under Robolectric, made either from the
 * trains screen's menu or from the launcher's create-shortcut activity. Each test takes the
 * application's newest broadcast, which must carry the launcher's install-shortcut action, and
 * checks the shortcut's name. It then shuts down the running MainActivity and starts a new one
 * with the intent packed inside that broadcast, as a launcher would. The test passes when the new
 * activity reaches the trains screen with the expected stop header. The inherited controller and
 * activity fields are replaced along the way, so later helper calls act on the activity the
 * shortcut opened.
 */
package net.obtaria.greenlinetracker;

import android.content.Intent;
import android.widget.ListView;

import net.obtaria.greenlinetracker.ui.CreateStopShortcutActivity;
import net.obtaria.greenlinetracker.ui.MainActivity;
import net.obtaria.greenlinetracker.ui.ShortcutStopsFragment;
import net.obtaria.greenlinetracker.ui.VehiclesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShortcutTest extends AppTest {
    /**
     * Only the last broadcast is checked, so earlier broadcasts in the run don't matter. With no
     * broadcast at all, get(-1) throws IndexOutOfBoundsException.
     */
    private static Intent lastInstallShortcut() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        return install;
    }

    /** Opens the shortcut as the launcher does, and returns the header of the trains screen. */
    private String openShortcut(Intent install) throws Exception {
        // The running activity goes through pause, stop and destroy before the new one is built.
        // controller must already be set here.
        controller.pause().stop().destroy();
        // The new activity is started with the parcelable EXTRA_SHORTCUT_INTENT taken from the
        // install broadcast, not with the broadcast itself.
        controller = Robolectric.buildActivity(MainActivity.class, (Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
        activity = controller.get();
        screen(VehiclesFragment.class);
        return text(activity.findViewById(R.id.container), R.id.stop_name);
    }

    @Test
    public void trainsScreenMenuInstallsAShortcutThatOpensTheStopsTrains() throws Exception {
        // Direction 0 and row 11 give Andrew southbound, as the header checked below shows.
        openTrains(R.id.direction_0_button, 11);
        shadowOf(activity).clickMenuItem(R.id.action_shortcut);
        assertEquals("Shortcut created.", ShadowToast.getTextOfLatestToast());
        Intent install = lastInstallShortcut();
        // A shortcut from the menu is named after the stop alone, while the create-shortcut flow
        // below adds the direction label.
        assertEquals("Andrew", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("Incoming southbound trains at Andrew", openShortcut(install));
    }

    @Test
    public void createShortcutActivityPicksLineDirectionAndStop() throws Exception {
        // openShortcut later tears down controller, so a MainActivity has to be running before the
        // creator is built.
        launch();
        // ACTION_CREATE_SHORTCUT is the action a launcher uses when the user picks this app's
        // shortcut.
        ActivityController<CreateStopShortcutActivity> shortcut = Robolectric.buildActivity(CreateStopShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        CreateStopShortcutActivity creator = shortcut.get();
        creator.findViewById(R.id.line_red_button).performClick();
        // The stops fragment does not replace the line picker at once, so the test polls until it
        // sits in the container.
        waitFor(() -> creator.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShortcutStopsFragment);
        // The creator opens on northbound first, and its prompt says "Red", not "Red Line".
        assertEquals("Select a Red northbound stop", text(creator.getWindow().getDecorView(), R.id.prompt_text));
        creator.findViewById(R.id.direction_0_button).performClick();
        assertEquals("Select a Red southbound stop", text(creator.getWindow().getDecorView(), R.id.prompt_text));
        // Picking a stop row is what broadcasts the install intent and finishes the creator.
        clickRow((ListView) creator.findViewById(R.id.stops_list), 11, 23);
        assertTrue(creator.isFinishing());
        Intent install = lastInstallShortcut();
        // Direction 0 (southbound) is labelled "Outbound" in the name.
        assertEquals("Andrew - Outbound", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("Incoming southbound trains at Andrew", openShortcut(install));
    }
}
