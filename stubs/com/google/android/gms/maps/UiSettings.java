// Stand-in for Google Maps' UiSettings (Google Play services is not available here): the
// stand-in map has no controls, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setZoomGesturesEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
}
