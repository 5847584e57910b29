package uz.akfadealer.desktop.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import javafx.util.StringConverter;
import javafx.util.converter.LocalDateStringConverter;

import uz.akfadealer.common.util.DateUtil;

/**
 * Date texts for the screens. A null date gives an empty text.
 */
public class Time {

    /**
     * Only monthFull uses this locale. The other patterns here are numeric.
     */
    public static Locale locale = Locale.forLanguageTag("ru");

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** Shared DatePicker converter: dd-MM-yyyy, empty text for no date. */
    public static StringConverter<LocalDate> converter = new LocalDateStringConverter(DATE_FORMAT, DATE_FORMAT);

    public static String toString(Date date, String pattern) {
        // A new SimpleDateFormat per call, since that class is not thread-safe.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String toString(LocalDate date, String pattern) {
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** dateOnly: dd-MM-yyyy, otherwise dd-MM-yyyy HH:mm. */
    public static String toString(Date date, boolean dateOnly) {
        return toString(date, dateOnly ? "dd-MM-yyyy" : "dd-MM-yyyy HH:mm");
    }

    /** The start of today. */
    public static Date today() {
        return DateUtil.atStartOfDay(new Date());
    }

    /** Month name and year, e.g. "Май 2024". */
    public static String monthFull(Date date) {
        // LLLL is the stand-alone month form, so Russian gives the name as it stands alone next to
        // a year.
        String text = new SimpleDateFormat("LLLL yyyy", locale).format(date);
        // The month name comes in lower case, so only its first letter is raised.
        return text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }
}
