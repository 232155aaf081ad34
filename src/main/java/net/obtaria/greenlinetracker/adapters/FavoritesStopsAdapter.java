/*
 * Lists favorite stops, each with its upcoming arrivals. setRoutesAndVehicles flattens the route,
 * direction, trip and prediction tree into a map from stop id to arrival times with trip
 * headsigns, and getView sorts each stop's entries and renders them as HTML bullet lines adjusted
 * by the server time difference. A row's remove button deletes the stop from the favorites store
 * and from the list. The alarm dialog fills a spinner through ArrayStopsAdapter, records the
 * chosen stop via onItemSelected, and passes it with the destination to MainInterface.setAlarm.
 */
package net.obtaria.greenlinetracker.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.MainInterface;
import net.obtaria.greenlinetracker.models.Direction;
import net.obtaria.greenlinetracker.models.Prediction;
import net.obtaria.greenlinetracker.models.Route;
import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.Trip;
import net.obtaria.greenlinetracker.store.FavoritesStopsDataSource;
import net.obtaria.greenlinetracker.utils.TimeUtils;

public class FavoritesStopsAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private ArrayList<Stop> mStops = null;
    private Stop mSelectedStop = null;
    private MainInterface mMainInterface = null;
    private HashMap<String, ArrayList<PredictionInfo>> mPredictionsMap = null;
    /**
     * Subtracted from server-based millisecond times to put them on the device clock.
     */
    private long mServerTimeDifference = 0;

    public FavoritesStopsAdapter(Context context, long serverTimeDifference) {
        mContext = context;
        mServerTimeDifference = serverTimeDifference;
        if (mContext instanceof MainInterface) {
            // Left null when the context does not implement MainInterface, in which case the alarm
            // button only closes the dialog.
            mMainInterface = (MainInterface) mContext;
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPredictionsMap = new HashMap<String, ArrayList<PredictionInfo>>();
    }

    public void setStops(ArrayList<Stop> stops) {
        // The caller's list is kept rather than copied, so removeFavorite also removes the stop
        // from it.
        mStops = stops;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mStops != null) ? mStops.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mStops != null) ? mStops.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stop stop = (Stop) getItem(position);
        StopItemViewHolder holder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof StopItemViewHolder) {
                holder = (StopItemViewHolder) tagObject;
            }
        }
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.favorite_stop_list_item, parent, false);
            holder = new StopItemViewHolder();
            holder.stop_name = (TextView) convertView.findViewById(R.id.stop_name);
            holder.predictions = (TextView) convertView.findViewById(R.id.predictions);
            holder.remove = (ImageButton) convertView.findViewById(R.id.remove_icon);
            // A focusable button inside a list row would take focus from the row, so it is made
            // non-focusable to keep row clicks working.
            holder.remove.setFocusable(false);
            convertView.setTag(holder);
        }
        holder.stop_name.setText(stop.getStop_Name());
        StringBuilder predictionsInfo = new StringBuilder();
        ArrayList<PredictionInfo> predictions = mPredictionsMap.get(stop.getStop_Id());
        int lines = 0;
        if (predictions != null) {
            // Sorting in place orders the stored list by arrival time, earliest first.
            Collections.sort(predictions);
            for (PredictionInfo prediction : predictions) {
                // Pre_DT is in seconds. Example: Pre_DT 1000 gives 1,000,000 ms; with a difference
                // of 5,000 ms and a clock of 940,000 ms the arrival is 55,000 ms away, under a
                // minute, so the less-than-a-minute text is shown; arrivals already past also land
                // in that branch.
                if (((prediction.mPre_DT * 1000) - mServerTimeDifference - System.currentTimeMillis()) >= 60 * 1000) {
                    if (lines > 0) {
                        // Rows after the first are separated by an HTML break, since the text is
                        // rendered with Html.fromHtml.
                        predictionsInfo.append("<br/>" + System.getProperty("line.separator"));
                    }
                    predictionsInfo.append("&bull;&nbsp;");
                    // Relative time is measured from the same corrected arrival time against the
                    // current clock.
                    predictionsInfo.append(TimeUtils.getRelativeTimeSpanString((prediction.mPre_DT * 1000) - mServerTimeDifference, System.currentTimeMillis(), false));
                    predictionsInfo.append(" (" + prediction.mHeadSign + ")");
                    lines++;
                } else {
                    if (lines > 0) {
                        predictionsInfo.append("<br/>" + System.getProperty("line.separator"));
                    }
                    predictionsInfo.append("&bull;&nbsp;");
                    predictionsInfo.append(mContext.getString(R.string.less_than_minute));
                    predictionsInfo.append(" (" + prediction.mHeadSign + ")");
                    lines++;
                }
            }
        }
        // With no predictions for this stop the line is hidden rather than left blank.
        if (predictionsInfo.length() != 0) {
            holder.predictions.setText(Html.fromHtml(predictionsInfo.toString()));
            holder.predictions.setVisibility(View.VISIBLE);
        } else {
            holder.predictions.setVisibility(View.GONE);
        }
        // Set on every bind so a recycled row removes the stop it currently shows.
        holder.remove.setOnClickListener(new RemoveIconClickListener(stop));
        return convertView;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Remembers the spinner choice for the dialog's positive button.
        mSelectedStop = (Stop) adapterView.getItemAtPosition(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Synchronized with setRoutesAndVehicles on this adapter. The stop is deleted from storage by
     * stop and direction before it leaves the list; if an SQLException is thrown the list keeps
     * the stop, but the views are still refreshed.
     */
    private synchronized void removeFavorite(Stop stop) {
        try {
            FavoritesStopsDataSource dataSource = new FavoritesStopsDataSource(mContext);
            dataSource.open();
            dataSource.deleteStop(stop, stop.getStop_Direction());
            dataSource.close();
            mStops.remove(stop);
        } catch (SQLException e) {
        }
        notifyDataSetChanged();
    }

    public synchronized void setRoutesAndVehicles(List<Route> routesAndVehicles) {
        // Cleared first so stops missing from the new data lose their old arrivals; null input
        // leaves the map empty.
        mPredictionsMap.clear();
        if (routesAndVehicles != null) {
            for (Route route : routesAndVehicles) {
                for (Direction direction : route.getDirection()) {
                    for (Trip trip : direction.getTrip()) {
                        for (Prediction prediction : trip.getPredictions()) {
                            ArrayList<PredictionInfo> predictions = mPredictionsMap.get(prediction.getStop_Id());
                            if (predictions == null) {
                                predictions = new ArrayList<PredictionInfo>();
                            }
                            predictions.add(new PredictionInfo(prediction.getPre_DT(), trip.getTrip_Headsign()));
                            // Putting every time also stores lists created just above; a stop
                            // served by several trips collects one entry per prediction.
                            mPredictionsMap.put(prediction.getStop_Id(), predictions);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    private void showAlarmStopsDialog(Stop stop) {
        final Stop destination = stop;
        // The spinner lists stops taken from the favorites list, starting at the chosen
        // destination.
        ArrayStopsAdapter adapter = new ArrayStopsAdapter(mContext, stop, mStops);
        LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.dialog_spinner_view, null);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setIcon(R.drawable.alarm_icon);
        builder.setTitle(mContext.getString(R.string.setting_alarm));
        builder.setMessage(mContext.getString(R.string.we_send_notification_when));
        builder.setNegativeButton(mContext.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mContext.getString(R.string.set_alarm), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The alarm is set only when a stop was picked and an interface exists; the dialog
                // closes either way.
                if (mMainInterface != null && mSelectedStop != null) {
                    mMainInterface.setAlarm(mSelectedStop, destination);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the alarm dialog for the stop it was built with.
     */
    private class AlarmIconClickListener implements View.OnClickListener {
        private Stop mStop;

        public AlarmIconClickListener(Stop stop) {
            mStop = stop;
        }

        @Override
        public void onClick(View v) {
            showAlarmStopsDialog(mStop);
        }
    }

    private class RemoveIconClickListener implements View.OnClickListener {
        private Stop mStop;

        public RemoveIconClickListener(Stop stop) {
            mStop = stop;
        }

        @Override
        public void onClick(View v) {
            removeFavorite(mStop);
        }
    }

    private static class StopItemViewHolder {
        public TextView stop_name;
        public TextView predictions;
        public ImageButton remove;
    }

    private class PredictionInfo implements Comparable<PredictionInfo> {
        private long mPre_DT;
        private String mHeadSign;

        public PredictionInfo(long preDT, String headSign) {
            mPre_DT = preDT;
            mHeadSign = headSign;
        }

        @Override
        public int compareTo(PredictionInfo another) {
            // Explicit comparisons avoid the int overflow that subtracting two long times and
            // casting could cause.
            return (this.mPre_DT > another.mPre_DT) ? 1 : (this.mPre_DT < another.mPre_DT) ? -1 : 0;
        }
    }
}
