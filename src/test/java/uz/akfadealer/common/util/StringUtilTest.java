/*
 * Checks that strToBigDecimal trims and parses plain decimals, and that it returns the given
 * default for empty, null or unparseable text.
 */
package uz.akfadealer.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void strToBigDecimalFallsBackToTheDefaultOnBadInput() {
        // BigDecimal equals also compares scale, so this assertion pins that "12.50" keeps scale 2
        // and does not become 12.5.
        assertEquals(new BigDecimal("12.50"), StringUtil.strToBigDecimal(" 12.50 ", null));
        assertNull(StringUtil.strToBigDecimal("12,5 sum", null));
        assertEquals(BigDecimal.ZERO, StringUtil.strToBigDecimal("", BigDecimal.ZERO));
        assertEquals(BigDecimal.ONE, StringUtil.strToBigDecimal(null, BigDecimal.ONE));
    }
}
