package com.meldara.code.dev;

/**
 * Stand-in for the device's answer to which GNSS module is fitted: the integer in system property
 * gnss.module, 0 when unset (1 is the expansion module).
 */
public class GpsDevice {
    public static int readGnssmodule() {
        return Integer.getInteger("gnss.module", 0);
    }
}
