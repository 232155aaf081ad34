/*
 * Supplies marker info windows for a Google Map: the map's default frame is kept, while the inner
 * contents come from one reused view showing the marker title and its snippet parsed as HTML.
 */
package net.obtaria.greenlinetracker.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.obtaria.greenlinetracker.R;

public class AllVehiclesMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private View mInfoView = null;
    private LayoutInflater mInflater = null;

    public AllVehiclesMapInfoWindowAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null tells the map to draw its default frame and ask getInfoContents for the
        // inside.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (mInfoView == null) {
            // Inflated on first use only; later markers overwrite the text of the same view.
            mInfoView = mInflater.inflate(R.layout.multiline_snippet, null);
        }
        TextView tv = (TextView)mInfoView.findViewById(R.id.title);
        tv.setText(marker.getTitle());
        tv = (TextView) mInfoView.findViewById(R.id.snippet);
        tv.setText(Html.fromHtml(marker.getSnippet()));
        return mInfoView;
    }
}
