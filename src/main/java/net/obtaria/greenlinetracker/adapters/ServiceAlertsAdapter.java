/*
 * Supplies one list row per service alert. Each row shows the alert header, an optional
 * description with web addresses made clickable, a relative last-updated time and a strip of small
 * circular route badges. getView collects the distinct route ids from the alert's affected
 * services. It then walks the route ids loaded from the red_line_routes array and adds a badge for
 * each one present, so badge order follows that array rather than the alert. getRouteView maps a
 * route id to a badge label, and getRouteTextView builds and styles the badge view.
 */
package net.obtaria.greenlinetracker.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.models.AffectedServices;
import net.obtaria.greenlinetracker.models.Alert;
import net.obtaria.greenlinetracker.models.Service;

public class ServiceAlertsAdapter extends BaseAdapter {
    private List<Alert> mAlerts;
    /**
     * Route ids in the order of the red_line_routes array. This order sets the order of the badges
     * in every row, and only ids listed here can get a badge.
     */
    private String[] mRoutes;
    private LayoutInflater mInflater;
    private Context mContext;

    public ServiceAlertsAdapter(Context context, List<Alert> alerts) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAlerts = alerts;
        mRoutes = mContext.getResources().getStringArray(R.array.red_line_routes);
    }

    @Override
    public int getCount() {
        return mAlerts != null ? mAlerts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAlerts != null ? mAlerts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlertViewHolder holder = null;
        Alert alert = (Alert)getItem(position);
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.alert_list_item, parent, false);
            holder = new AlertViewHolder();
            holder.header_text = (TextView)convertView.findViewById(R.id.header_text);
            holder.description_text = (TextView)convertView.findViewById(R.id.description_text);
            holder.last_update = (TextView)convertView.findViewById(R.id.last_update);
            holder.routes_affected = (LinearLayout)convertView.findViewById(R.id.routes_affected);
            convertView.setTag(holder);
        }

        // Remove any existing views for affected routes, keeping the first child
        int childCount = holder.routes_affected.getChildCount();
        // Child 0 is kept and every later child is removed. With four children, removeViews(1, 3)
        // leaves only the first, so only the badges added below remain.
        if(childCount > 1) {
            holder.routes_affected.removeViews(1, childCount - 1);
        }

        // Add the affected routes
        ArrayList<String> affectedRoutes = new ArrayList<String>();
        AffectedServices affectedServices = alert.getAffected_Services();
        // Either the AffectedServices object or its service list may be null, and then the alert
        // gets no badges. The contains check drops repeated route ids: services on Green-C,
        // Green-B, Green-C give [Green-C, Green-B].
        if(affectedServices != null && affectedServices.getServices() != null) {
            for (Service service : affectedServices.getServices()) {
                if (!affectedRoutes.contains(service.getRoute_Id())) {
                    affectedRoutes.add(service.getRoute_Id());
                }
            }
        }
        // Iterates the resource order, not affectedRoutes. With that example and an array listing
        // Green-B before Green-C, the badges read B then C. Ids missing from the array, or with no
        // badge in getRouteView, are skipped.
        for(String routeId : mRoutes) {
            if(affectedRoutes.contains(routeId)) {
                View v = getRouteView(routeId);
                if(v != null) {
                    holder.routes_affected.addView(v);
                }
            }
        }

        // Set the message
        holder.header_text.setText(alert.getHeader_Text());
        Linkify.addLinks(holder.header_text, Patterns.WEB_URL, "http://", Linkify.sUrlMatchFilter, new RemoveDotTransformFilter());
        // A null or empty description is hidden with GONE so the row leaves no blank gap.
        // Visibility is set in both branches so it never depends on how the view was left before.
        if(alert.getDescription_Text() == null || alert.getDescription_Text().length() == 0) {
            holder.description_text.setText("");
            holder.description_text.setVisibility(View.GONE);
        } else {
            holder.description_text.setText(alert.getDescription_Text());
            Linkify.addLinks(holder.description_text, Patterns.WEB_URL, "http://", Linkify.sUrlMatchFilter, new RemoveDotTransformFilter());
            holder.description_text.setVisibility(View.VISIBLE);
        }

        // The last time this alert was updated
        CharSequence lastUpdated = DateUtils.getRelativeTimeSpanString(alert.getLast_Modified_DT());
        holder.last_update.setText(mContext.getString(R.string.last_updated, lastUpdated));

        return convertView;
    }

    /**
     * Returns a badge for the seven route ids listed and null for any other id, which getView
     * skips. Orange, Blue and Red get a single space as label, while Green branches show their
     * letter.
     */
    private View getRouteView(String routeId) {
        TextView view = null;
        switch(routeId) {
            case "Orange" : view = getRouteTextView(" "); break;
            case "Blue" : view = getRouteTextView(" "); break;
            case "Red" : view = getRouteTextView(" "); break;
            case "Green-B" : view = getRouteTextView("B"); break;
            case "Green-C" : view = getRouteTextView("C"); break;
            case "Green-D" : view = getRouteTextView("D"); break;
            case "Green-E" : view = getRouteTextView("E"); break;
        }
        return view;
    }

    /**
     * Builds one circular badge: circle_route as background, equal padding on all sides from
     * route_circle_padding, and bold white 12sp centered text. setBackground exists only from
     * Jelly Bean on, so older releases use setBackgroundDrawable. Turning off font padding removes
     * the extra space above and below the glyph, so the letter sits in the middle of the circle.
     */
    private TextView getRouteTextView(String routeName) {
        TextView v = new TextView(mContext);
        v.setText(routeName);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.circle_route));
        } else {
            v.setBackground(mContext.getResources().getDrawable(R.drawable.circle_route));
        }
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.route_circle_padding);
        v.setPadding(padding, padding, padding, padding);
        v.setGravity(Gravity.CENTER);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        v.setTextColor(mContext.getResources().getColor(R.color.white));
        v.setIncludeFontPadding(false);
        v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    /**
     * Caches a row's child views so each is looked up once per inflated row; getView stores it as
     * the row's tag.
     */
    private static class AlertViewHolder {
        public TextView header_text;
        public TextView description_text;
        public TextView last_update;
        public LinearLayout routes_affected;
    }

    /**
     * Link transform used by both Linkify calls: a URL ending in "." loses that last character,
     * and any other URL, or null, is returned unchanged.
     */
    private class RemoveDotTransformFilter implements Linkify.TransformFilter {
        @Override
        public String transformUrl(Matcher match, String url) {
            return (url != null && url.endsWith(".")) ? url.substring(0, url.length()-1) : url;
        }
    }

}
