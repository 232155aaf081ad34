// Stand-in for Google Maps' MapsInitializer (Google Play services is not available here): the
// stand-in map needs no set-up, so it always answers ConnectionResult.SUCCESS.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MapsInitializer {
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
