// Stand-in for Google Maps' MarkerOptions (Google Play services is not available here).
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    /**
     * The anchor is stored, but the stub Marker never reads it.
     */
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
}
