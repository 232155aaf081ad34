/*
 * Feeds a spinner with the stops that can be picked relative to a destination stop. The given list
 * is copied, reversed and cut so that it begins at the destination, and then stops that are not
 * trackable are dropped; the number dropped before the first trackable stop is kept as an offset.
 * The closed spinner and its dropdown use separate layouts and holder types, and both compute a
 * plural "stops ahead of" label from that offset plus the row position.
 */
package net.obtaria.greenlinetracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.models.Stop;

public class ArrayStopsAdapter extends ArrayAdapter<Stop> {
    private Context mContext = null;
    private List<Stop> mStops = null;
    private LayoutInflater mInflater = null;
    private Stop mDestination = null;
    private int mNumberOfUntrackableStops = 0;

    public ArrayStopsAdapter(Context context, Stop destination, HashMap<String, List<Stop>> stops) {
        super(context, R.layout.spinner_dropdown_list_item, R.id.stop_name);
    }

    public ArrayStopsAdapter(Context context, Stop destination, List<Stop> stops) {
        super(context, R.layout.spinner_dropdown_list_item, R.id.stop_name);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // create an ordered list of stops
        parseStops(destination, stops);
    }

    /**
     * Example: stops A,B,C,D,E with destination D reverse to E,D,C,B,A, and the first loop leaves
     * D,C,B,A. If D and B are untrackable, the second loop leaves C,A with an offset of 1, since B
     * comes after the trackable C and is not counted.
     */
    private void parseStops(Stop stop, List<Stop> stops) {
        mStops = new ArrayList<Stop>(stops);
        mDestination = stop;
        // reverse the list to have a better filter
        Collections.reverse(mStops);
        Iterator<Stop> i = mStops.iterator();
        // drop the stops preceding the destination stop in the reversed list
        while (i.hasNext()) {
            Stop s = i.next();
            // Matching is by stop id; if no stop has the destination's id, every stop is removed
            // and the spinner is empty.
            if (!stop.getStop_Id().equals(s.getStop_Id())) {
                i.remove();
            } else {
                break;
            }
        }
        // remove stops that are untrackable
        i = mStops.iterator();
        boolean foundTrackableStop = false;
        while (i.hasNext()) {
            Stop s = i.next();
            if (!s.isTrackable()) {
                i.remove();
                // Only stops before the first trackable one add to the offset, and the destination
                // itself is counted when it is untrackable.
                if (!foundTrackableStop) {
                    ++mNumberOfUntrackableStops;
                }
            } else {
                foundTrackableStop = true;
            }
        }
    }

    @Override
    public int getCount() {
        return (mStops != null) ? mStops.size() : 0;
    }

    @Override
    public Stop getItem(int position) {
        return (mStops != null) ? mStops.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stop stop = getItem(position);
        ViewHolder holder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            // A recycled view is reused only when its tag is this holder type; otherwise a fresh
            // closed-spinner layout is inflated.
            if (tagObject instanceof ViewHolder) {
                holder = (ViewHolder)tagObject;
            }
        }
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.spinner_selected_view, parent, false);
            holder = new ViewHolder();
            holder.stop_order = (TextView)convertView.findViewById(R.id.stop_order);
            holder.stop_name = (TextView)convertView.findViewById(R.id.stop_name);
            convertView.setTag(holder);
        }
        holder.stop_name.setText(stop.getName());
        // With an offset of 1, row 0 gets the count 1 and row 1 the count 2; the label is then
        // hidden, so only the name shows.
        holder.stop_order.setText(mContext.getResources().getQuantityString(R.plurals.stops_ahead_of, mNumberOfUntrackableStops + position, mNumberOfUntrackableStops + position, mDestination.getName()));
        holder.stop_order.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Stop stop = getItem(position);
        DropDownViewHolder holder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof DropDownViewHolder) {
                holder = (DropDownViewHolder)tagObject;
            }
        }
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.spinner_dropdown_list_item, parent, false);
            holder = new DropDownViewHolder();
            holder.stop_order = (TextView)convertView.findViewById(R.id.stop_order);
            holder.stop_name = (TextView)convertView.findViewById(R.id.stop_name);
            convertView.setTag(holder);
        }
        holder.stop_name.setText(stop.getName());
        holder.stop_order.setText(mContext.getResources().getQuantityString(R.plurals.stops_ahead_of, mNumberOfUntrackableStops + position, mNumberOfUntrackableStops + position, mDestination.getName()));
        holder.stop_order.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Distinct holder classes let the instanceof checks tell the closed-spinner and dropdown
     * layouts apart.
     */
    private static class ViewHolder {
        public TextView stop_order;
        public TextView stop_name;
    }

    private static class DropDownViewHolder {
        public TextView stop_order;
        public TextView stop_name;
    }
}
