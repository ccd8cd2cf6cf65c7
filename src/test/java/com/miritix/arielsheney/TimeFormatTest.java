/*
 * Checks TimeFormat.format on milliseconds: 3700000 ms is 3700 s, shown as 61:40, so minutes run
 * past 59 and seconds are truncated and padded to two digits.
 */
package com.miritix.arielsheney;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatTest {
    @Test
    public void minutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("61:40", TimeFormat.format(3700000));
    }

    @Test
    public void unknownTimeReadsZero() {
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
