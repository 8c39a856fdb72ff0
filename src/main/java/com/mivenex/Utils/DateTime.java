package com.mivenex.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app writes them. Format letters: Y four-digit year, y two-digit year, M or m
 * two-digit month, d day, h or H hour (24 h), i minute, s second; anything else is copied.
 * A time is epoch seconds, or milliseconds when it is too large to be seconds.
 */
public class DateTime {
    private static final long MILLIS_FROM = 100000000000L;

    private static long toMillis(long t) {
        return t >= MILLIS_FROM ? t : t * 1000L;
    }

    /** tz: 0 for the phone's time zone, else hours east of UTC. */
    public static String format(long time, String fmt, int tz) {
        StringBuilder p = new StringBuilder();
        for (char c : fmt.toCharArray()) {
            switch (c) {
                case 'Y': p.append("yyyy"); break;
                case 'y': p.append("yy"); break;
                case 'M': case 'm': p.append("MM"); break;
                case 'd': p.append("dd"); break;
                case 'h': case 'H': p.append("HH"); break;
                case 'i': p.append("mm"); break;
                case 's': p.append("ss"); break;
                default:
                    if (Character.isLetter(c)) p.append('\'').append(c).append('\'');
                    else p.append(c);
            }
        }
        SimpleDateFormat f = new SimpleDateFormat(p.toString(), Locale.US);
        if (tz != 0) f.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", tz)));
        return f.format(new Date(toMillis(time)));
    }

    public static String format(String time, String fmt, int tz) {
        try {
            return format(Long.parseLong(time.trim()), fmt, tz);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Now, in the given format. */
    public static String format(String fmt) {
        return format(System.currentTimeMillis(), fmt, 0);
    }

    /** Epoch seconds of a date written in a java.text pattern; 0 when it does not parse. */
    public static long parser(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime() / 1000L;
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    /** A time in UTC, in a java.text pattern. */
    public static String fomatGmtDate(long time, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(toMillis(time)));
    }

    /** The phone's offset from UTC, in hours. */
    public static int timezone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }
}
