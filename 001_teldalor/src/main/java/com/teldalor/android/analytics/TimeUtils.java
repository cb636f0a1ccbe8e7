/*
 * Supplies the timestamp and time zone id for analytics events. currentTimestamp formats the
 * current time with milliseconds, parses it back and reformats it in the ISO-style pattern. It
 * falls back to toIsoTimestamp when the parse yields no date or throws.
 */
package com.teldalor.android.analytics;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class TimeUtils {

    private static SimpleDateFormat LOCAL_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Both formats use the default time zone, so the digits show local time and the trailing Z is
     * a literal character, not a UTC marker.
     */
    private static SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private static String toIsoTimestamp(String localTimestampString) {

        return localTimestampString.replace("", "T") + "Z";
    }

    static String currentTimestamp() {

        Timestamp currentTimestamp = new Timestamp(Calendar.getInstance().getTime().getTime());
        String localTimestampString = LOCAL_DATE_FORMAT.format(currentTimestamp);

        try {
            Date myDate = LOCAL_DATE_FORMAT.parse(localTimestampString);

            if (myDate == null) {
                return toIsoTimestamp(localTimestampString);
            } else {
                return ISO_DATE_FORMAT.format(myDate);
            }
        } catch (ParseException pe1) {
            return toIsoTimestamp(localTimestampString);
        }
    }

    static String currentTimeZoneId() {
        // The id is that of the default time zone, the same zone the timestamp digits are in.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        return tz.getID();
    }
}
