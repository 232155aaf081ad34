// Stand-in for Google Play services' ConnectionResult (Google Play services is not available here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
