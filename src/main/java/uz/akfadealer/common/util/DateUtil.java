package uz.akfadealer.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Date helpers. Every method takes null (and format/parse take bad input) without throwing: the
 * result is then null, except for the "OrNow" variants.
 */
public class DateUtil {

    /** Database date, e.g. 2024-05-01 (a longer value such as a timestamp parses by its prefix). */
    public static final String PATTERN1 = "yyyy-MM-dd";
    /** Display date, e.g. 01-05-2024. */
    public static final String PATTERN3 = "dd-MM-yyyy";
    /** File-name stamp, e.g. 20240501101530. */
    public static final String PATTERN7 = "yyyyMMddHHmmss";
    /** Full timestamp with milliseconds, the form of PostgreSQL TO_CHAR(.., 'YYYYMMDDHH24MISSMS'). */
    public static final String PATTERN9 = "yyyyMMddHHmmssSSS";
    /** Report date and time, e.g. 01-05-2024 10:15. */
    public static final String PATTERN11 = "dd-MM-yyyy HH:mm";
    /** Print time stamp, e.g. 01-05-2024 10:15:30. */
    public static final String PATTERN12 = "dd-MM-yyyy HH:mm:ss";
    /** Printed document date, e.g. 01-05-2024. */
    public static final String PATTERN14 = "dd-MM-yyyy";

    /**
     * A new SimpleDateFormat is made on every call because that class is not thread-safe; the JVM
     * default time zone applies.
     */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parse(String value, String pattern) {
        if (value == null) return null;
        try {
            // Parsing is lenient, so an out-of-range field rolls over: 2024-13-01 with PATTERN1
            // gives 2025-01-01.
            return new SimpleDateFormat(pattern).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date fromLocale(LocalDate date) {
        // Midnight in the JVM default zone, so a change of that zone shifts the resulting instant.
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date fromLocaleOrNow(LocalDate date) {
        // Null gives the current moment, not midnight of today.
        return date == null ? new Date() : fromLocale(date);
    }

    public static LocalDate toLocale(Date date) {
        // getTime() rather than toInstant(): java.sql.Date does not support toInstant().
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDate toLocaleOrNow(Date date) {
        return date == null ? LocalDate.now() : toLocale(date);
    }

    public static Date atStartOfDay(Date date) {
        // Null stays null, because toLocale and fromLocale both pass it through.
        return fromLocale(toLocale(date));
    }

    /** The last millisecond of the day: 23:59:59.999. */
    public static Date atEndOfDay(Date date) {
        if (date == null) return null;
        // LocalTime.MAX carries nanoseconds, and Date.from cuts them to whole milliseconds.
        return Date.from(toLocale(date).atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date addSeconds(Date date, int seconds) {
        // The 1000L makes the product long, so large second counts do not overflow int.
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /** Calendar days from {@code earlier} to {@code later}; negative when {@code later} is the earlier day. */
    public static long daysBetween(Date later, Date earlier) {
        // This counts local dates, not 24-hour spans: 23:00 on 1 May to 01:00 on 2 May is 1 day.
        return ChronoUnit.DAYS.between(toLocale(earlier), toLocale(later));
    }
}
