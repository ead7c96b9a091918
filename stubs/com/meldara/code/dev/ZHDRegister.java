package com.meldara.code.dev;

/**
 * Stand-in for the device's registration code. The registration check stays in force: this
 * always answers that no registration code is available.
 */
public class ZHDRegister {
    public static ZHDCode get() {
        return null;
    }
}
