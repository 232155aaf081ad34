/*
 * Lets the user pick a transit line while building a stop shortcut. A click on a line button is
 * turned into a line id string and handed to the host activity through
 * CreateShortcutInterface.showStops. The host must implement that interface, or the fragment
 * removes itself when attached. Clicks do nothing while the network is down or no host interface
 * was captured.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.CreateShortcutInterface;
import net.obtaria.greenlinetracker.utils.GreenLineTrackerUtils;

/**
 * This Fragment shows the lines to pick from when creating a stop shortcut
 */
public class StopShortcutMainFragment extends BaseFragment implements View.OnClickListener {
    // Activity context
    private Context mContext;

    // Interface into the activity that creates the shortcut
    private CreateShortcutInterface mCreateShortcutInterface = null;

    /**
     * The host is kept only if it implements CreateShortcutInterface. The interface reference and
     * context stored here are what onClick later relies on.
     */
    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof CreateShortcutInterface) {
            mCreateShortcutInterface = (CreateShortcutInterface) getActivity();

            // Get an activity ref
            mContext = activity;
        } else {
            // A host that cannot receive shortcut callbacks gets this fragment removed at once, so
            // mCreateShortcutInterface stays null and any click is ignored.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable fragment to persist through screen rotation
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.stop_shortcut_main_fragment, container, false);

        // Set listener to red line button
        View redLineView = rootView.findViewById(R.id.line_red_button);
        // The fragment itself is the click listener, and onClick tells the buttons apart by view
        // id.
        redLineView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The value stays empty only on paths that return or skip the branch before showStops is
        // reached.
        String subwayId = "";

        // Both conditions must hold, or the click is dropped without any message. This covers a
        // host that failed the interface check and a device with no network connection.
        if (mCreateShortcutInterface != null &&
                GreenLineTrackerUtils.Network.isNetworkConnected(getActivity())) {
            // Each line button id maps to the line string sent to the host. For example, tapping
            // line_b_button sends "Green-B", and tapping line_worcester_button sends "Yawkey".
            switch (v.getId()) {
                case R.id.line_red_button:
                    subwayId = "Red";
                    break;
                case R.id.line_orange_button:
                    subwayId = "Orange";
                    break;
                case R.id.line_blue_button:
                    subwayId = "Blue";
                    break;
                case R.id.line_b_button:
                    subwayId = "Green-B";
                    break;
                case R.id.line_c_button:
                    subwayId = "Green-C";
                    break;
                case R.id.line_d_button:
                    subwayId = "Green-D";
                    break;
                case R.id.line_e_button:
                    subwayId = "Green-E";
                    break;
                case R.id.line_needham_button:
                    subwayId = "Needham";
                    break;
                case R.id.line_providence_button:
                    subwayId = "Providence";
                    break;
                case R.id.line_worcester_button:
                    subwayId = "Yawkey";
                    break;
                case R.id.line_franklin_button:
                    subwayId = "Franklin";
                    break;
                case R.id.line_fairmount_button:
                    subwayId = "Fairmount";
                    break;
                case R.id.line_haverhill_button:
                    subwayId = "Haverhill";
                    break;
                case R.id.line_fitchburg_button:
                    subwayId = "Fitchburg";
                    break;
                case R.id.line_newburyport_button:
                    subwayId = "Newburyport";
                    break;
                case R.id.line_lowell_button:
                    subwayId = "Lowell";
                    break;
                case R.id.line_greenbush_button:
                    subwayId = "Greenbush";
                    break;
                case R.id.line_kingston_button:
                    subwayId = "Kingston";
                    break;
                case R.id.line_middleborough_button:
                    subwayId = "Middleborough";
                    break;
                default:
                    // An unrecognised view id returns here, so showStops is never called with the
                    // empty default.
                    return;
            }

            // The host activity takes over from here and shows the stops of the chosen line.
            mCreateShortcutInterface.showStops(subwayId);
        }
    }
}
