// Stand-in for Google Play services' Api token (Google Play services is not available here).
package com.google.android.gms.common.api;

public class Api {
}
