/*
 * Feeds a numbered list of stops, showing each stop's one-based position and name in a
 * stop_list_item row. setStops swaps in a new list and triggers a redraw. getView reuses a
 * recycled row only when its tag holds this adapter's holder.
 */
package net.obtaria.greenlinetracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.models.Stop;

public class ShortcutStopsAdapter extends BaseAdapter {
    private ArrayList<Stop> mStops;
    private LayoutInflater mInflater;

    public ShortcutStopsAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the list reference as given and calls notifyDataSetChanged so the attached list
     * redraws; passing null makes getCount return 0.
     */
    public void setStops(ArrayList<Stop> stops) {
        mStops = stops;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StopItemViewHolder holder = null;
        Stop stop = (Stop)getItem(position);
        // A recycled row is reused only when its tag is a StopItemViewHolder; a null row, or one
        // tagged with anything else, gets a fresh inflate.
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
            holder.alarm = (ImageButton)convertView.findViewById(R.id.alarm_icon);
            // Image buttons in a list row are made non-focusable so they do not take focus from
            // the row, which would stop the list from receiving item clicks.
            holder.alarm.setFocusable(false);
            holder.favorite = (ImageButton)convertView.findViewById(R.id.favorite_icon);
            holder.favorite.setFocusable(false);
            convertView.setTag(holder);
        }
        // Numbering is one-based: position 0 shows "1".
        holder.stop_order.setText(String.valueOf(position+1));
        holder.stop_name.setText(stop.getName());
        return convertView;
    }

    private static class StopItemViewHolder {
        public TextView stop_order;
        public TextView stop_name;
        public ImageButton alarm;
        public ImageButton favorite;
    }

}
