/*
 * Names GNSS boards; the tests show that capability answers follow this value.
 */
package com.meldara.lib.dev;

public enum BoardType {
    MB100, IT600, Novatel, TD, Sirf, Unrecognized
}
