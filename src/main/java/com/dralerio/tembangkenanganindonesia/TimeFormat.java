/*
 * Formats by truncating: leftover milliseconds are dropped and minutes never roll into hours, so
 * 3,725,999 ms gives "62:05".
 */
package com.dralerio.tembangkenanganindonesia;

import java.util.Locale;

/** Formats a playback time in milliseconds as "m:ss". */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
