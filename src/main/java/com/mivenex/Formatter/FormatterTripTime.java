package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;

/**
 * A duration in seconds as the status line shows it: "1h05m", "12m", "40s" (units from Lang).
 */
public class FormatterTripTime {
    public static String format(long seconds) {
        if (seconds < 0) seconds = 0;
        long h = seconds / 3600, m = (seconds % 3600) / 60;
        if (h > 0) return h + Lang.get("lang.common.unit.hour") + String.format("%02d", m) + Lang.get("lang.common.unit.min");
        if (m > 0) return m + Lang.get("lang.common.unit.min");
        return seconds + Lang.get("lang.common.unit.sec");
    }
}
