package com.tormerex.sohacare2020.utils;

public class Constant {
    /** "2" makes the main screen skip its next points refresh once. */
    public static String CHECK_ACT_ADS = "1";

    // Server addresses; a run or a test may point them elsewhere with these system properties.
    public static String MQTT_SERVER = System.getProperty("soha.mqtt", "tcp://localhost:18830");
    public static String API_URL = System.getProperty("soha.api", "http://localhost:18080/api/");
    public static String DEV_SERVICE_URL = System.getProperty("soha.dev", "http://localhost:18080/dev/");
}
