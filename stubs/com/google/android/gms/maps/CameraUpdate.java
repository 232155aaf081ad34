// Stand-in for Google Maps' CameraUpdate (Google Play services is not available here): a target,
// a zoom or bounds to fit; what it leaves out stays as the camera had it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition camera) {
        LatLng newTarget = bounds != null ? bounds.getCenter() : target != null ? target : camera.target;
        return new CameraPosition(newTarget, zoom != null ? zoom : camera.zoom);
    }
}
