// Stand-in for the Crashlytics crash reporter (not served here): it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
