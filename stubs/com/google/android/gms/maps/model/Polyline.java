// Stand-in for Google Maps' Polyline (Google Play services is not available here).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = options.points;
    }

    public List<LatLng> getPoints() { return points; }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
