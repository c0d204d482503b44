/*
 * Integer division drops the milliseconds, so 75999 also gives 1:15; minutes are not capped, so
 * 3600000 gives 60:00.
 */
package com.mivorio.prayer.of.the.muslims;

import java.util.Locale;

/**
 * Formats the player's times for the seek bar labels.
 */
class TimeFormatter {

    /** Milliseconds as m:ss, e.g. 75000 gives "1:15". Callers show -1 (no time) as "0:00" themselves. */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
