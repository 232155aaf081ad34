/*
 * Checks the screens opened from the options menu: the about page with its web view and link
 * handling, and the rating flow, whose dialog answer decides whether rating and sharing or only
 * contact are offered. Both helpers launch the activity, click a menu item through the Robolectric
 * shadow and flush pending transactions of the framework fragment manager, so the new screen's
 * view can be read at once. Started activities are read back with getNextStartedActivity, in the
 * order they were started.
 */
package net.obtaria.greenlinetracker;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.obtaria.greenlinetracker.store.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {
    private View openFromMenu(int item) {
        launch();
        shadowOf(activity).clickMenuItem(item);
        // Runs the pending fragment transaction now, so the container holds the new fragment.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Rate this app, answering how the user feels with the feeling's position in the list. */
    private View rate(int feeling) {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, feeling, 0);
        // Idles the looper so work posted by the click opens the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void aboutShowsVersionDeveloperAndThePageWhoseLinksLeaveIt() throws Exception {
        View about = openFromMenu(R.id.action_about);
        assertEquals("Version 1.51", text(about, R.id.version));
        assertEquals("Developer: Obtaria", text(about, R.id.developer));
        WebView page = (WebView) about.findViewById(R.id.webview);
        // The page comes from the app's assets, and the asset is checked to hold at least one
        // premium: link.
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("about.html")) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"premium:"));
        }

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A premium link starts a purchase; PaidBilling is not installed in this test, so the
        // error shows and premium stays off.
        client.shouldOverrideUrlLoading(page, "premium:upgrade");
        assertEquals("The purchase did not go through (code 3).", text(activity.getWindow().getDecorView(), R.id.error_text));
        assertEquals(false, Preferences.newInstance(activity).isPremiumMode());
        // A mail link becomes a send intent addressed to the recipient named in the URL.
        client.shouldOverrideUrlLoading(page, "mailto:feedback@app.example?subject=Hello");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Other web links are opened outside the app, with the URL as the intent's data.
        client.shouldOverrideUrlLoading(page, "http://www.mbta.com/");
        assertEquals("http://www.mbta.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void happyUserIsOfferedRatingAndSharing() throws Exception {
        // Position 0 is the happy answer.
        View rate = rate(0);
        assertEquals("Glad you like Train Tracker! Please rate it and tell your friends.", text(rate, R.id.header_text));
        assertEquals(View.VISIBLE, rate.findViewById(R.id.rate_button).getVisibility());
        assertEquals(View.VISIBLE, rate.findViewById(R.id.share_section).getVisibility());
        rate.findViewById(R.id.rate_button).performClick();
        assertEquals("market://details?id=net.obtaria.greenlinetracker", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherFeelingsGetContactOnly() throws Exception {
        // Position 1 stands for any other answer.
        View rate = rate(1);
        assertEquals(View.GONE, rate.findViewById(R.id.rate_button).getVisibility());
        assertEquals(View.GONE, rate.findViewById(R.id.share_section).getVisibility());
        rate.findViewById(R.id.contact_button).performClick();
        assertEquals("feedback@app.example", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // without an email app
        shadowOf(activity.getApplication()).checkActivities(true);
        rate.findViewById(R.id.contact_button).performClick();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception {
        rate(0).findViewById(R.id.share_button).performClick();
        // Sharing goes through a chooser that wraps a send intent with the store link as its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Follow your train: https://play.google.com/store/apps/details?id=net.obtaria.greenlinetracker",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
