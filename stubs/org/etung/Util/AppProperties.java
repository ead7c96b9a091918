package org.etung.Util;

/**
 * Stand-in for the org.etung library's connection settings, read by ConnectMserverCommand.
 */
public class AppProperties {
    public static String address;
    public static String port;
    public static boolean needAuth;
    public static String serverUser;
    public static String serverPass;
}
