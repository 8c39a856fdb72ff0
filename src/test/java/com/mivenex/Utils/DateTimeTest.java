package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/** The app's date letters (Y m d h i s), a fixed zone offset, seconds vs milliseconds, parsing. */
public class DateTimeTest {

    @Test
    public void formatsAndParses() {
        long t = 1700000000L; // 2023-11-14 22:13:20 UTC
        assertEquals("2023-11-15 06:13:20", DateTime.format(t, "Y-m-d h:i:s", 8));
        assertEquals("2023-11-15 06:13:20", DateTime.format(t * 1000L, "Y-m-d h:i:s", 8));
        assertEquals("23/11/15", DateTime.format("" + t, "y/m/d", 8));
        assertEquals("2023-11-14 22:13:20", DateTime.fomatGmtDate(t, "yyyy-MM-dd HH:mm:ss"));

        TimeZone def = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            assertEquals(t, DateTime.parser("2023-11-14 22:13:20", "yyyy-MM-dd HH:mm:ss"));
            assertEquals(0, DateTime.parser("not a date", "yyyy-MM-dd"));
        } finally {
            TimeZone.setDefault(def);
        }
    }
}
