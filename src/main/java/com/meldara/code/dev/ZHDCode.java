/*
 * A plain holder with no checks; both fields stay null until assigned.
 */
package com.meldara.code.dev;

/**
 * A device's registration code: its type and device number.
 */
public class ZHDCode {
    public DeviceType type;
    public String device;
}
