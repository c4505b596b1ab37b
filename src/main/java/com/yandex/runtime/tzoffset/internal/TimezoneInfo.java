/*
 * Converts a time zone name and an instant into that zone's UTC offset in seconds. Zone objects
 * are cached per name in a shared map, and a lock on that map guards it. Unrecognized names yield
 * null and are never cached.
 */
package com.yandex.runtime.tzoffset.internal;

import java.util.HashMap;
import java.util.TimeZone;

public class TimezoneInfo {
    private static final HashMap<String, TimeZone> map = new HashMap<>();

    private static TimeZone getTimeZone(String timezoneName) {
        synchronized (map) {
            TimeZone timeZone = map.get(timezoneName);
            if (timeZone != null) {
                return timeZone;
            }
            timeZone = TimeZone.getTimeZone(timezoneName);

            // An unrecognized id yields a fallback zone with a different id;
            // treat that as an invalid name.
            if (!timezoneName.equals(timeZone.getID())) {
                return null;
            }

            map.put(timezoneName, timeZone);
            return timeZone;
        }
    }

    public static Integer tzOffset(String timezoneName, long timeMs) {
        TimeZone timeZone = getTimeZone(timezoneName);
        if (timeZone == null) {
            return null;
        }
        // getOffset gives milliseconds, with daylight saving applied at timeMs, so 10800000
        // becomes 10800 seconds.
        return timeZone.getOffset(timeMs) / 1000;
    }
}
