package net.obtaria.greenlinetracker;

/**
 * App constants.
 */
public final class Constants {
    // number of predictions that we get first time get prediction data from MBTA
    public final static int INCOMING_TRIPS_LIMIT = 1;
    // MBTA data URL
    public final static String MBTA_API_URL = "http://realtime.mbta.com/developer/api/v2";
    /**
     * Base address for the MBTA GTFS data, kept separate from MBTA_API_URL.
     */
    public final static String MBTA_GTFS_URL = "http://developer.mbta.com/lib/GTRTFS";
    // API key parameter
    public final static String MBTA_API_KEY_PARAM = "api_key";
    // format parameter
    public final static String MBTA_FORMAT_PARAM = "format";
    // format type
    public final static String MBTA_FORMAT = "json";
    // number of milliseconds between request to MBTA servers
    public final static int MBTA_REQUESTS_INTERVAL = 10000;
    // number of milliseconds between request to MBTA servers (when alarm is set)
    public final static int MBTA_ALARM_REQUESTS_INTERVAL = 10000;
    // intent action to show vehicles
    public final static String INTENT_ACTION_SHOW_VEHICLES = "net.obtaria.greenlinetracker.intentActionShowVehicles";
    // shortcut to open vehicles of the selected stop
    public final static String INTENT_ACTION_OPEN_VEHICLES_SHORTCUT = "net.obtaria.greenlinetracker.intentActionOpenVehiclesShortcut";
    // routes in JSON format intent extra
    public final static String INTENT_EXTRA_JSON_STRING = "intentExtraJSONString";
    // a stop intent extra
    public final static String INTENT_EXTRA_STOP = "intentExtraStop";
    // an override destination intent extra
    public final static String INTENT_EXTRA_DESTINATION = "intentExtraDestination";
    // a distance unit intent extra
    public final static String INTENT_EXTRA_DISTANCE_UNIT = "intentExtraDistanceUnit";
    /* Route(s) ID definition */
    public final static String RED_LINE_ROUTE = "Red";
    /**
     * Route ids are plain strings, and each Green Line branch has its own id, so all four Green
     * ids together cover the Green Line.
     */
    public final static String BLUE_LINE_ROUTE = "Blue";
    public final static String ORANGE_LINE_ROUTE = "Orange";
    public final static String GREEN_LINE_B_ROUTE = "Green-B";
    public final static String GREEN_LINE_C_ROUTE = "Green-C";
    public final static String GREEN_LINE_D_ROUTE = "Green-D";
    public final static String GREEN_LINE_E_ROUTE = "Green-E";
    /* Route types */
    public final static int ROUTE_TYPE_SUBWAY = 1;
    /**
     * BuildConfig.ROUTE_TYPE holds one of these values; it is 1 (subway) in this build.
     */
    public final static int ROUTE_TYPE_COMMUTER_RAIL = 2;
    /* Threshold for "at-stop" calculations */
    public final static double AT_STOP_DISTANCE_THRESHOLD = 0.0155342798;
    /* Threshold for "approaching" predicates computation */
    public final static double APPROACHING_DISTANCE_THRESHOLD = 0.12427423844;
    /* Threshold for "arriving" predicates computation (best to be 1/2 of the APPROACHING_DISTANCE_THRESHOLD) */
    public final static double ARRIVING_DISTANCE_THRESHOLD = 0.06213711922;
    /* Free number of hours where alarm can be set for */
    public final static long FREE_ALARM_GAP = 24 * 60 * 60 * 1000;  // 24 hours
    /* The stop id of a Fitchburg commuter rail line stop */
    public final static String RAIL_FITCHBURG_LINE_STOP_ID = "Fitchburg";
    /* The stop id of a Franklin commuter rail line stop */
    public final static String RAIL_FRANKLIN_LINE_STOP_ID = "Franklin";
    /* The stop id of a Greenbush commuter rail line stop */
    public final static String RAIL_GREENBUSH_LINE_STOP_ID = "Greenbush";
    /* The stop id of a Haverhill commuter rail line stop */
    public final static String RAIL_HAVERHILL_LINE_STOP_ID = "Haverhill";
    /* The stop id of a Kingston commuter rail line stop */
    public final static String RAIL_KINGSTON_LINE_STOP_ID = "Kingston";
    /* The stop id of a Lowell commuter rail line stop */
    public final static String RAIL_LOWELL_LINE_STOP_ID = "Lowell";
    /* The stop id of a Middleborough commuter rail line stop */
    public final static String RAIL_MIDDLEBOROUGH_LINE_STOP_ID = "Middleborough";
    /* The stop id of a Needham commuter rail line stop */
    public final static String RAIL_NEEDHAM_LINE_STOP_ID = "Needham";
    /* The stop id of a Newburyport commuter rail line stop */
    public final static String RAIL_NEWBURYPORT_LINE_STOP_ID = "Newburyport";
    /* The stop id of a Providence commuter rail line stop */
    public final static String RAIL_PROVIDENCE_LINE_STOP_ID = "Providence";
    /* The stop id of a Worcester commuter rail line stop */
    public final static String RAIL_WORCESTER_LINE_STOP_ID = "Yawkey";
    /* The stop id of a Fairmount commuter rail line stop */
    public final static String RAIL_FAIRMOUNT_LINE_STOP_ID = "Fairmount";
    // north/south bounds depend on local geography of the route
    public static int DIRECTION_0 = 0;
    /**
     * These fields are not final, so they can be reassigned at runtime. The aliases below copy the
     * value once at class initialization, so a later change to DIRECTION_0 or DIRECTION_1 does not
     * reach them.
     */
    public static int DIRECTION_1 = 1;
    public static int SOUTHBOUND = DIRECTION_0;
    /**
     * SOUTHBOUND and WESTBOUND share 0, and EASTBOUND and NORTHBOUND share 1, so a direction
     * number alone cannot tell north/south from east/west.
     */
    public static int WESTBOUND = DIRECTION_0;
    public static int EASTBOUND = DIRECTION_1;
    public static int NORTHBOUND = DIRECTION_1;
    /**
     * These match the numeric response codes of Google Play in-app billing (0 to 8). Keep the
     * numbers as they are, because they are compared with codes the billing service returns.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /* Alarm max running time (30 minutes) */
    public final static long ALARM_RUN_TIME_LIMIT = 1800 * 1000;

    /**
     * Holder of constants only, so it cannot be instantiated.
     */
    private Constants() {
    }
}
