package com.tellerel.sdk2;

/** Process-wide state of the float-ball SDK. The ball shows only while userId is set. */
public class KyzhConfig {
    public static boolean initialized = false;
    public static String channel = "";
    public static String author = "";
    public static String userId = "";
}
