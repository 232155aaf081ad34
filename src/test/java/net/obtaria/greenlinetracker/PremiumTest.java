/*
 * Checks the premium upgrade and what it unlocks: without PaidBilling installed the purchase fails
 * and the free layout stays, and with it installed the order is stored, ads go away, and the
 * favorites button and the train screen's alarm button appear. Each paid test installs PaidBilling
 * before launch and clicks the upgrade button, and AppTest's finish uninstalls it, so the next
 * test starts unpaid again. The last test stars stops, checks the favorites store directly, then
 * goes through the favorites screen's predictions, tapping a row and removing it.
 */
package net.obtaria.greenlinetracker;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.billing.PaidBilling;

import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.store.FavoritesStopsDataSource;
import net.obtaria.greenlinetracker.store.Preferences;
import net.obtaria.greenlinetracker.ui.FavoritesStopsFragment;
import net.obtaria.greenlinetracker.ui.StopsFragment;
import net.obtaria.greenlinetracker.ui.VehiclesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PremiumTest extends AppTest {
    @Test
    public void unpaidUpgradeShowsAnErrorAndKeepsAds() throws Exception {
        launch();
        click(R.id.remove_ads_button);
        assertEquals("The purchase did not go through (code 3).", text(activity.getWindow().getDecorView(), R.id.error_text));
        // A failed purchase leaves premium off, ads shown and favorites hidden.
        assertEquals(false, Preferences.newInstance(activity).isPremiumMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.favorites_button).getVisibility());
    }

    @Test
    public void paidUpgradeTurnsOnPremiumShowsFavoritesAndHidesAds() throws Exception {
        PaidBilling.install();
        launch();
        click(R.id.remove_ads_button);
        Preferences pref = Preferences.newInstance(activity);
        assertTrue(pref.isPremiumMode());
        // The order id and purchase time are saved from the values PaidBilling exposes.
        assertEquals(PaidBilling.ORDER_ID, pref.getOrderId());
        assertEquals(PaidBilling.PURCHASE_TIME, pref.getPurchaseDate());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.remove_ads_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorites_button).getVisibility());
        // No error is shown after a successful purchase.
        assertEquals(false, activity.isShowingError());
    }

    @Test
    public void premiumUsersTrainsScreenAlarmButtonOpensThePicker() throws Exception {
        PaidBilling.install();
        launch();
        click(R.id.remove_ads_button);
        final ListView trains = openTrains(R.id.direction_0_button, 11);
        // Waits for the four train rows before checking the alarm button.
        waitFor(() -> trains.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_button).getVisibility());
        click(R.id.alarm_button);
        Spinner picker = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner);
        // The picker starts at stop 70083 and offers 12 stops.
        assertEquals("70083", ((Stop) picker.getAdapter().getItem(0)).getStop_Id());
        assertEquals(12, picker.getAdapter().getCount());
    }

    @Test
    public void favoriteStopsAreStarredListedWithPredictionsRemovedAndTracked() throws Exception {
        PaidBilling.install();
        launch();
        click(R.id.remove_ads_button);
        click(R.id.line_red_button);
        screen(StopsFragment.class);
        click(R.id.direction_0_button);
        final ListView stops = (ListView) activity.findViewById(R.id.stops_list);
        waitFor(() -> stops.getAdapter().getCount() == 23);
        // Each tap uses a row view newly built by the adapter; starring row 7 twice turns it on
        // and off, leaving only row 11 saved.
        stops.getAdapter().getView(11, null, stops).findViewById(R.id.favorite_icon).performClick();
        stops.getAdapter().getView(7, null, stops).findViewById(R.id.favorite_icon).performClick();
        stops.getAdapter().getView(7, null, stops).findViewById(R.id.favorite_icon).performClick();
        // Reads the saved favorites straight from the store, opened and closed around the query.
        FavoritesStopsDataSource dataSource = new FavoritesStopsDataSource(activity);
        dataSource.open();
        assertEquals(1, dataSource.getAllStops().size());
        dataSource.close();

        // Back to the main screen, where the favorites button is visible for a premium user.
        activity.onBackPressed();
        click(R.id.favorites_button);
        screen(FavoritesStopsFragment.class);
        final ListView favorites = (ListView) activity.findViewById(R.id.stops_list);
        // Waits until the Ashmont prediction has arrived, not just the row.
        waitFor(() -> favorites.getAdapter().getCount() == 1 && rowText(favorites, 0, R.id.predictions).contains("Ashmont"));
        assertEquals("Andrew (southbound)", rowText(favorites, 0, R.id.stop_name));
        // Each line is a bullet, a non-breaking space, the minutes and the destination; ranges
        // such as [56] allow for a minute passing while the test runs.
        assertTrue(rowText(favorites, 0, R.id.predictions).matches("(?s)•\\u00a0[56] min \\(Braintree\\)\n•\\u00a01[45] min \\(Ashmont\\)\n•\\u00a03[12] min \\(Braintree\\)"));

        // Tapping the favorite opens that stop's incoming trains.
        clickRow(favorites, 0, 1);
        screen(VehiclesFragment.class);
        assertEquals("Incoming southbound trains at Andrew", text(activity.findViewById(R.id.container), R.id.stop_name));
        activity.onBackPressed();
        screen(FavoritesStopsFragment.class);
        // Removing the only favorite empties the list and shows the empty-favorites prompt.
        favorites.getAdapter().getView(0, null, favorites).findViewById(R.id.remove_icon).performClick();
        assertEquals(0, favorites.getAdapter().getCount());
        assertEquals(activity.getString(R.string.you_dont_have_favorites), text(activity.findViewById(R.id.container), R.id.prompt_text));
    }
}
