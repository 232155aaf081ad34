package net.obtaria.greenlinetracker;

import android.view.View;

import net.obtaria.greenlinetracker.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTest {
    @Test
    public void startShowsAlertsBadgeAdsAndRemoveAds() throws Exception {
        final MainActivity activity = launch();
        waitFor(() -> activity.findViewById(R.id.alerts_number).getVisibility() == View.VISIBLE);
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.alerts_number));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_ads_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.favorites_button).getVisibility());
    }
}
