/*
 * Turns a millisecond count into whole minutes and zero-padded seconds by integer division, so
 * leftover milliseconds are dropped rather than rounded.
 */
package com.miritix.arielsheney;

/**
 * Formats playback positions and durations.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss": minutes are not capped and seconds have two digits. A negative
     * time reads "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Division truncates, so 1999 ms counts as one second; 61500 ms gives 61 s, minutes 1 and
        // seconds 1, read as "1:01".
        final int totalSeconds = millis / 1000;
        final int minutes = totalSeconds / 60;
        final int seconds = totalSeconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
