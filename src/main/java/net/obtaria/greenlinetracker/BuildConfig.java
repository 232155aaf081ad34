package net.obtaria.greenlinetracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.obtaria.redlinetracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "red";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.51";
  public static final String MBTA_API_KEY = "YOUR_MBTA_API_KEY";
  public static final double APPROACHING_DISTANCE_THRESHOLD = 0.21747991727d;
  public static final double ARRIVING_DISTANCE_THRESHOLD = 0.12427423844d;
  public static final int ROUTE_TYPE = 1;
  public static final boolean IS_DEBUG = false;
  public static final boolean IS_RED = true;
  public static final boolean IS_BLUE = false;
  public static final boolean IS_GREEN = false;
  public static final boolean IS_ORANGE = false;
  public static final boolean IS_RAIL = false;
}
