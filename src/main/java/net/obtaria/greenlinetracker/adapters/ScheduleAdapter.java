/*
 * Shows a list of trips, each with its name and its scheduled arrival and departure rendered as
 * clock times. setTrips copies the given list and refreshes the views, and getView binds each row
 * through a holder stored in the view's tag.
 */
package net.obtaria.greenlinetracker.adapters;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.models.Trip;

public class ScheduleAdapter extends BaseAdapter {
    private List<Trip> mTrips = null;
    private LayoutInflater mInflater = null;
    private Context mContext = null;

    public ScheduleAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setTrips(List<Trip> trips) {
        // Copying keeps later changes to the caller's list out of the adapter; a null list makes
        // the ArrayList constructor throw.
        mTrips = new ArrayList<Trip>(trips);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mTrips == null) ? 0 : mTrips.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list give null instead of an exception.
        return (mTrips == null || mTrips.size() <= position || position < 0 ) ? null : mTrips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Trip trip = (Trip) getItem(position);
        ScheduleItemViewHolder holder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            // A recycled view is reused only when it carries this holder; otherwise the row layout
            // is inflated again.
            if (tagObject instanceof ScheduleItemViewHolder) {
                holder = (ScheduleItemViewHolder) tagObject;
            }
        }
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.schedule_list_item, null, false);
            holder = new ScheduleItemViewHolder();
            holder.trip_name = (TextView) convertView.findViewById(R.id.trip_name);
            holder.arrive = (TextView) convertView.findViewById(R.id.arrive);
            holder.depart = (TextView) convertView.findViewById(R.id.depart);
            convertView.setTag(holder);
        }
        holder.trip_name.setText(trip.getTrip_Name());
        // Scheduled times are in seconds; 1000L keeps the product in long arithmetic, so
        // 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow. The formatted time
        // fills the arrive string, which is parsed as HTML.
        holder.arrive.setText(Html.fromHtml(mContext.getResources().getString(R.string.arrive, DateUtils.formatDateTime(mContext, (trip.getScheduledArr() * 1000L), DateUtils.FORMAT_SHOW_TIME))));
        holder.depart.setText(Html.fromHtml(mContext.getResources().getString(R.string.depart, DateUtils.formatDateTime(mContext, (trip.getScheduledDep() * 1000L), DateUtils.FORMAT_SHOW_TIME))));
        return convertView;
    }

    private static class ScheduleItemViewHolder {
        public TextView trip_name;
        public TextView arrive;
        public TextView depart;
    }
}
