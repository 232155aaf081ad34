/*
 * Keeps the process-wide application object in a static field assigned by its constructor, and
 * starts Crashlytics crash reporting through Fabric once the application is created.
 */
package net.obtaria.greenlinetracker;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class GreenLineTrackerApplication extends Application {
	/**
	 * The singleton application object.
	 */
	private static GreenLineTrackerApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
	}

	/**
	 * Returns the application singleton object.
	 */
	public static final GreenLineTrackerApplication getGreenLineTrackerApplication() {
		// Null until Android has constructed the application object.
		return instance;
	}

	public GreenLineTrackerApplication() {
		instance = this;
	}
}
