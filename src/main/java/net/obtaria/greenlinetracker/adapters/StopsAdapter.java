/*
 * Drives the list of stops for one direction of travel, plus the alarm and favorite actions on
 * each row. setStops stamps every stop with the direction and its name, marks stored favorites
 * from FavoritesStopsDataSource and redraws. getView then shows the alarm button when canTrack
 * allows it and the favorite button only in premium mode. A tap on the alarm goes through
 * MainInterface, taken from the context when the context implements it. A running alarm, premium
 * mode or the once-per-day free limit decides which dialog opens. The adapter also listens to the
 * spinner in the alarm dialog and keeps the chosen stop until the Set button hands it to
 * MainInterface.setAlarm.
 */
package net.obtaria.greenlinetracker.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.store.FavoritesStopsDataSource;
import net.obtaria.greenlinetracker.store.Preferences;

public class StopsAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Stop> mStops;
    /**
     * Written by onItemSelected and onNothingSelected from the alarm dialog's spinner and read by
     * that dialog's positive button; null means no choice.
     */
    private Stop mSelectedStop = null;
    /**
     * Direction from the last setStops call; AlarmIconClickListener copies it onto the stop it is
     * bound to.
     */
    private int mDirection = 0;
    private String mDirectionName = null;
    /**
     * Read from Preferences at construction and again in requestPremium. It is a cached copy, so a
     * change to the stored flag shows only after requestPremium.
     */
    private boolean mIsPremium = false;
    /**
     * Stays null unless the context implements MainInterface. In that case the alarm button does
     * nothing and the dialog buttons skip their MainInterface calls.
     */
    private MainInterface mMainInterface = null;
    private Animation mAnimation;

    public StopsAdapter(Context context) {
        mContext = context;
        if (mContext instanceof MainInterface) {
            mMainInterface = (MainInterface) mContext;
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Preferences pref = Preferences.newInstance();
        mIsPremium = pref.isPremiumMode();

        // animations
        mAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
    }

    /**
     * Favorites are loaded for this direction only and matched by stop id. A stop is only ever set
     * to favorite here, never cleared, so stops missing from the map keep the flag they arrived
     * with. Stamping runs inside the try, so an SQLException stops it where it failed; the list is
     * stored and shown either way.
     */
    public void setStops(ArrayList<Stop> stops, int direction, String directionName) {

        // Marked the favorite stops
        try {
            FavoritesStopsDataSource datasource = new FavoritesStopsDataSource(mContext);
            datasource.open();
            HashMap<String, Stop> favoriteStops = datasource.getAllStops(direction);
            for(Stop stop : stops) {
                stop.setStop_Direction(direction);
                stop.setStop_DirectionName(directionName);
                if (favoriteStops.containsKey(stop.getStop_Id())) {
                    stop.setFavorite(true);
                }
            }
            datasource.close();
        } catch (SQLException se) {
        }

        mDirection = direction;
        mDirectionName = directionName;
        mStops = stops;
        notifyDataSetChanged();
    }

    /**
     * Re-reads the premium flag and redraws so rows show or hide the favorite button, for example
     * after an upgrade.
     */
    public void requestPremium() {
        Preferences pref = Preferences.newInstance();
        mIsPremium = pref.isPremiumMode();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStops != null ? mStops.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mStops != null ? mStops.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A trackable stop always passes. For any other stop the list is scanned from the start:
     * reaching a trackable stop before this one gives true, and reaching this stop first gives
     * false. With [A untrackable, B trackable, C untrackable], C passes because B comes first,
     * while A fails. A stop missing from a list with no trackable stop gives false.
     */
    private boolean canTrack(Stop stop) {
        if (!stop.isTrackable()) {
            for(int i = 0; i < mStops.size(); i++) {
                if (mStops.get(i).isTrackable()) {
                    return true;
                } else if (mStops.get(i).getStop_Id().equals(stop.getStop_Id())) {
                    return false;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StopItemViewHolder holder = null;
        Stop stop = (Stop)getItem(position);
        // Reuses a recycled row only when its tag is this adapter's holder; otherwise a fresh row
        // is inflated.
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof StopItemViewHolder) {
                holder = (StopItemViewHolder) tagObject;
            }
        }
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.stop_list_item, parent, false);
            holder = new StopItemViewHolder();
            holder.stop_order = (TextView)convertView.findViewById(R.id.stop_order);
            holder.stop_name = (TextView)convertView.findViewById(R.id.stop_name);
            holder.stop_info = (ImageButton)convertView.findViewById(R.id.stop_info_icon);
            // The row's image buttons are made non-focusable so the row itself keeps receiving
            // list item clicks.
            holder.stop_info.setFocusable(false);
            holder.alarm = (ImageButton)convertView.findViewById(R.id.alarm_icon);
            holder.alarm.setFocusable(false);
            holder.favorite = (ImageButton)convertView.findViewById(R.id.favorite_icon);
            holder.favorite.setFocusable(false);
            convertView.setTag(holder);
        }
        holder.stop_order.setText(String.valueOf(position+1));
        holder.stop_name.setText(stop.getName());

        // Only the two stop ids matched here get the Red Sox icon and the Fenway directions
        // dialog. Every other row clears the image and hides it with GONE, so a recycled row does
        // not keep it.
        if(stop.getStop_Id().equals("70150") || stop.getStop_Id().equals("70151")) {
            holder.stop_info.setImageDrawable(mContext.getResources().getDrawable(R.drawable.red_sox));
            holder.stop_info.setVisibility(View.VISIBLE);
            holder.stop_info.setOnClickListener(new RedSoxIconClickListener());
        } else {
            holder.stop_info.setImageDrawable(null);
            holder.stop_info.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the button's space, so names line up whether or not the alarm shows. The
        // listener is cleared so a hidden button cannot fire for an earlier stop. A new listener
        // is built on each bind, and building it also writes mDirection onto the stop.
        if (canTrack(stop)) {
            holder.alarm.setVisibility(View.VISIBLE);
            holder.alarm.setOnClickListener(new AlarmIconClickListener(stop));
        } else {
            holder.alarm.setVisibility(View.INVISIBLE);
            holder.alarm.setOnClickListener(null);
        }

        // Favorites need premium mode. The icon follows the stop's current flag: add when it is
        // not a favorite, remove when it is.
        if (mIsPremium) {
            if (stop.isFavorite()) {
                holder.favorite.setImageDrawable(mContext.getResources().getDrawable(R.drawable.remove_favorite));
            } else {
                holder.favorite.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_favorite));
            }
            holder.favorite.setVisibility(View.VISIBLE);
            holder.favorite.setOnClickListener(new FavoriteIconClickListener(stop));
        } else {
            holder.favorite.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the stop chosen in the alarm dialog's spinner. getItemAtPosition reads from the
        // spinner's adapter, not from mStops.
        mSelectedStop = (Stop)parent.getItemAtPosition(position);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        mSelectedStop = null;
    }

    private static class StopItemViewHolder {
        public TextView stop_order;
        public TextView stop_name;
        public ImageButton stop_info;
        public ImageButton alarm;
        public ImageButton favorite;
    }

    private class FavoriteIconClickListener implements View.OnClickListener {
        private Stop mStop;

        public FavoriteIconClickListener(Stop stop) {
            mStop = stop;
        }

        @Override
        public void onClick(View v) {
            setFavorite(mStop);
        }
    }

    private class AlarmIconClickListener implements View.OnClickListener {
        private Stop mStop;

        public AlarmIconClickListener(Stop stop) {
            mStop = stop;
            // Stamps the current direction onto the stop at bind time, so the direction the alarm
            // dialog later copies comes from the last setStops call.
            mStop.setStop_Direction(mDirection);
        }

        @Override
        public void onClick(View v) {
            // Without MainInterface the tap does nothing. A running alarm is checked first, and
            // premium users always get the stop dialog.
            if (mMainInterface != null) {
                if (mMainInterface.isAlarmRunning()) {
                    showAlarmInProgressDialog(mStop);
                } else if (mIsPremium) {
                    showAlarmStopsDialog(mStop);
                } else {
                    Preferences pref = Preferences.newInstance();
                    long lastAlarmTimestamp = pref.getLastAlarmTimestamp();
                    long timeCount = System.currentTimeMillis() - lastAlarmTimestamp;
                    // Free users get the stop dialog only once more than 86,400,000 ms have passed
                    // since the last alarm timestamp. An alarm 10 hours ago gives 36,000,000 ms,
                    // which is not more, so the restriction dialog opens.
                    if (timeCount > (24 * 60 * 60 * 1000)) { //More than 1 day passed
                        showAlarmStopsDialog(mStop);
                    } else {
                        showFreeAlarmRestrictionDialog(timeCount);
                    }
                }
            }
        }
    }

    /**
     * Toggles the in-memory flag first, then adds or deletes the stored entry according to the new
     * value, under the stop's stored direction. On SQLException the flag stays toggled in memory,
     * and the redraw still runs so the icon flips.
     */
    private void setFavorite(Stop stop) {
        // toggle its status
        stop.toggleFavorite();
        // update database
        try {
            FavoritesStopsDataSource datasource = new FavoritesStopsDataSource(mContext);
            datasource.open();
            if (stop.isFavorite()) {
                datasource.addStop(stop, stop.getStop_Direction());
            } else {
                datasource.deleteStop(stop, stop.getStop_Direction());
            }
            datasource.close();
        } catch (SQLException se) {
        }
        // refresh ui
        notifyDataSetChanged();
    }

    private void showAlarmStopsDialog(Stop stop) {
        final Stop destination = stop;
        // The Ashmont and Braintree id lists split the branches. A stop on one branch gets
        // candidates without any stop of the other branch, and a stop on neither keeps the whole
        // list. ArrayStopsAdapter receives the tapped stop with these candidates.
        final List<String> mAshmont = Arrays.asList(mContext.getResources().getStringArray(R.array.red_ashmont_stops));
        final List<String> mBraintree = Arrays.asList(mContext.getResources().getStringArray(R.array.red_braintree_stops));

        ArrayList<Stop> stops = new ArrayList<Stop>();
        if (mAshmont.contains(stop.getStop_Id())) {
            for (Stop s : mStops) {
                if (!mBraintree.contains(s.getStop_Id())) {
                    stops.add(s);
                }
            }
        } else if (mBraintree.contains(stop.getStop_Id())) {
            for (Stop s : mStops) {
                if (!mAshmont.contains(s.getStop_Id())) {
                    stops.add(s);
                }
            }
        } else {
            stops.addAll(mStops);
        }

        ArrayStopsAdapter adapter = new ArrayStopsAdapter(mContext, stop, stops);
        // An empty adapter means no stop can be offered, so a message dialog with a single OK
        // button replaces the spinner.
        if (adapter.getCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.setting_alarm));
            builder.setMessage(mContext.getString(R.string.no_tracking_available));
            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_spinner_view, null);
            Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
            spinner.setAdapter(adapter);
            // This adapter is the spinner's selection listener, so mSelectedStop follows the
            // spinner's choice.
            spinner.setOnItemSelectedListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(view);
            builder.setIcon(R.drawable.alarm_icon);
            builder.setTitle(mContext.getString(R.string.setting_alarm));
            builder.setMessage(mContext.getString(R.string.we_send_notification_when));
            builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(mContext.getString(R.string.set_alarm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped stop goes to setAlarm as destination, along with the spinner's
                    // choice, which first takes the destination's direction. With no selection or
                    // no MainInterface the button only dismisses.
                    if (mMainInterface != null && mSelectedStop != null) {
                        mSelectedStop.setStop_Direction(destination.getStop_Direction());
                        mMainInterface.setAlarm(mSelectedStop, destination);
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void showFreeAlarmRestrictionDialog(long timeCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.alarm_icon);
        builder.setTitle(mContext.getString(R.string.setting_alarm));
        long currentTime = System.currentTimeMillis();
        // The target time is now + 24 h − elapsed, which equals the last alarm time plus one day,
        // shown relative to now with minimum resolution 0. Ten hours elapsed gives a time 14 hours
        // ahead, such as "in 14 hours".
        builder.setMessage(mContext.getString(R.string.free_alarm_restriction, DateUtils.getRelativeTimeSpanString(currentTime + (24 * 60 * 60 * 1000) - timeCount, currentTime, 0)));
        builder.setNegativeButton(mContext.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mContext.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Upgrade asks MainInterface for premium. This adapter's own mIsPremium changes
                // only when its requestPremium runs.
                if (mMainInterface != null) {
                    mMainInterface.requestPremium();
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    private void showAlarmInProgressDialog(Stop dialogStop) {
        final Stop stop = dialogStop;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.alarm_icon);
        builder.setTitle(mContext.getString(R.string.setting_alarm));
        builder.setMessage(mContext.getString(R.string.another_alarm_in_progress));
        builder.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mMainInterface != null) {
                    // Yes cancels the running alarm and then opens the stop dialog for the same
                    // stop, so a new alarm can be chosen at once.
                    mMainInterface.cancelAlarm();
                }
                showAlarmStopsDialog(stop);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private class RedSoxIconClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.drawable.ic_dialog_redsox);
            builder.setTitle(mContext.getString(R.string.directions_to_fenway_park));
            // The directions text is a string resource holding HTML markup, rendered by
            // Html.fromHtml into styled text.
            builder.setMessage(Html.fromHtml(mContext.getString(R.string.directions_to_fenway_park_content)));
            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

}
