/*
 * Stateless static helpers. trim, orElse, the is/has tests and extractNumbersLetters check for
 * null themselves. Each strTo* method trims and parses inside a try that catches RuntimeException,
 * so the NullPointerException of a null value and the parser's format exception both end in the
 * default.
 */
package uz.akfadealer.common.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Null-safe string and number helpers. The strTo* methods return the given default for null or
 * unparsable text.
 */
public class StringUtil {

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Both arguments are evaluated before the call, so other is computed even when value is
     * returned.
     */
    public static <T> T orElse(T value, T other) {
        return value != null ? value : other;
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Only null or length zero count here, so "  " is not empty, unlike in hasNullEmptySpace.
     */
    public static boolean isNullEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** True when any value is null, empty or only whitespace. */
    public static boolean hasNullEmptySpace(String... values) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) return true;
        }
        return false;
    }

    public static boolean hasNull(Object... values) {
        for (Object value : values) {
            if (value == null) return true;
        }
        return false;
    }

    /** Keeps only letters and digits, e.g. "A-12 b" gives "A12b". */
    public static String extractNumbersLetters(String value) {
        // Null gives an empty string, not null. Character.isLetterOrDigit is Unicode-wide, so
        // Cyrillic letters and the digits of other scripts are kept too.
        if (value == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    /** Comma-separated numbers for an SQL {@code in (...)} list, e.g. "1,2,3". */
    public static String joinNumber(List<Long> numbers) {
        return numbers.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static BigDecimal strToBigDecimal(String value, BigDecimal defaultValue) {
        try {
            // For example, " 12.50 " gives 12.50 with scale 2, "1e3" gives 1E+3 and "1,5" gives
            // the default.
            return new BigDecimal(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static Long strToLong(String value, Long defaultValue) {
        try {
            // "12.0", or a value past Long.MAX_VALUE, gives the default; a leading plus sign is
            // accepted.
            return Long.valueOf(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static Integer strToInteger(String value, Integer defaultValue) {
        try {
            return Integer.valueOf(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** Parses "yyyy-mm-dd hh:mm:ss[.f...]". */
    public static Timestamp strToTimestamp(String value, Timestamp defaultValue) {
        try {
            // A date alone, such as "2024-05-01", does not match and gives the default.
            return Timestamp.valueOf(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
