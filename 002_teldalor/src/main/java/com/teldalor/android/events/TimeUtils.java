/*
 * Supplies the timestamp string and time zone id used for event time fields. currentTimestamp
 * formats the current instant with a shared millisecond pattern, parses it back and formats it
 * again. If parsing fails, it falls back to "EP" followed by the epoch milliseconds.
 */
package com.teldalor.android.events;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class TimeUtils {
    /**
     * One formatter serves both formatting and parsing, so the parsed input always matches the
     * output pattern.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    private static String fallbackId() {
        return "EP" + System.currentTimeMillis();
    }

    static String currentTimestamp() {
        Timestamp timestamp = new Timestamp(Calendar.getInstance().getTime().getTime());
        String tmzFormat = dateFormat.format(timestamp);
        Date date;

        try {
            date = dateFormat.parse(tmzFormat);
        } catch (ParseException e) {
            // Fall back to an epoch-based value when the timestamp can't be parsed
            return fallbackId();
        }
        return dateFormat.format(date);
    }

    /**
     * Reports the default time zone's id.
     */
    static String timeZoneId() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeZone().getID();
    }
}
