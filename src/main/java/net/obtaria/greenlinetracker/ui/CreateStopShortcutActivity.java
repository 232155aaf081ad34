/*
 * Hosts a shortcut-creation flow. The main fragment is added on a fresh start, and showStops
 * replaces it with the stop list for a route, pushed onto the back stack. The static
 * createShourtcut builds a launcher shortcut that opens MainActivity with the chosen stop packed
 * as a JSON string.
 */
package net.obtaria.greenlinetracker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.CreateShortcutInterface;
import net.obtaria.greenlinetracker.models.Stop;

import org.json.JSONException;

public class CreateStopShortcutActivity extends AppCompatActivity
		implements CreateShortcutInterface {
	
	private static final String MAIN_SHORTCUT_FRAGMENT_TAG = "main_shortcut_fragment_tag";
	private static final String SHORTCUT_STOPS_FRAGMENT_TAG = "shortcut_stops_fragment_tag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortcut_activity);
		// After recreation the FragmentManager restores its fragments itself, so adding here again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, new StopShortcutMainFragment(),
								MAIN_SHORTCUT_FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public void showStops(String route) {
		FragmentManager manager = getSupportFragmentManager();
		// The tag check keeps repeated calls, such as a double tap, from pushing a second stops
		// list.
		if (manager.findFragmentByTag(SHORTCUT_STOPS_FRAGMENT_TAG) == null) {
			manager.beginTransaction()
					.replace(R.id.container,
								ShortcutStopsFragment.newInstance(route),
								SHORTCUT_STOPS_FRAGMENT_TAG)
					.addToBackStack(null)
					.commit();
		}
	}

	public static void createShourtcut(final Context context, final Stop stop, final String name) {
		Intent shortcutIntent = new Intent(context, MainActivity.class);
		// This action and the extra key below are what the launched MainActivity receives when the
		// shortcut is used.
		shortcutIntent.setAction("net.obtaria.greenlinetracker.intentActionOpenVehiclesShortcut");
		try { //twice serialized, once by our own json toString and now again by Intent
			// toJSON can throw JSONException. In that case no broadcast is sent and the failure
			// toast is shown instead.
			shortcutIntent.putExtra("intentExtraJSONString", stop.toJSON().toString());
			//Package the data to be used in the Intent
			Intent putShortCutIntent = new Intent();
			putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context,
							R.mipmap.ic_launcher));
			putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			// Sent as a broadcast to the launcher. The success toast follows the send without any
			// confirmation that a launcher added the shortcut.
			putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			//Send the broadcast to add the shortcut
			context.sendBroadcast(putShortCutIntent);
			Toast.makeText(context, context.getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			Toast.makeText(context, context.getString(R.string.create_shortcut_failed), Toast.LENGTH_SHORT).show();
		}
	}
}
