/*
 * Tests DateUtil's day-boundary helpers, day counting, parsing and formatting. From 23:00 on 29
 * April to 12:30 on 1 May is 37.5 hours, which is only one whole day of elapsed time, so the
 * expected 2 shows that days are counted by calendar date.
 */
package uz.akfadealer.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void dayBoundsCoverTheWholeDay() {
        Date noon = DateUtil.parse("2024-05-01 12:30:00", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-05-01 00:00:00.000", DateUtil.format(DateUtil.atStartOfDay(noon), "yyyy-MM-dd HH:mm:ss.SSS"));
        // End of day is the last millisecond, 23:59:59.999, so the two bounds together cover every
        // instant of the date.
        assertEquals("2024-05-01 23:59:59.999", DateUtil.format(DateUtil.atEndOfDay(noon), "yyyy-MM-dd HH:mm:ss.SSS"));
        // fromLocale of a LocalDate must give the same instant as atStartOfDay, which is midnight
        // of that date.
        assertEquals(DateUtil.atStartOfDay(noon), DateUtil.fromLocale(LocalDate.of(2024, 5, 1)));
        // the later date first gives a positive count of calendar days
        assertEquals(2, DateUtil.daysBetween(noon, DateUtil.parse("2024-04-29 23:00:00", "yyyy-MM-dd HH:mm:ss")));
    }

    @Test
    void parsingReadsDatabaseStampsAndNeverThrows() {
        // the form of PostgreSQL TO_CHAR(NOW(), 'YYYYMMDDHH24MISSMS')
        Date date = DateUtil.parse("20240501101530123", DateUtil.PATTERN9);
        assertEquals("01-05-2024 10:15:30", DateUtil.format(date, DateUtil.PATTERN12));
        assertEquals("01-05-2024", DateUtil.format(DateUtil.parse("2024-05-01 10:15:30.0", DateUtil.PATTERN1), DateUtil.PATTERN3));
        // Text that cannot be parsed gives null rather than an exception, and so do a null text
        // and a null date.
        assertNull(DateUtil.parse("not a date", DateUtil.PATTERN1));
        assertNull(DateUtil.parse(null, DateUtil.PATTERN1));
        assertNull(DateUtil.format(null, DateUtil.PATTERN3));
    }
}
