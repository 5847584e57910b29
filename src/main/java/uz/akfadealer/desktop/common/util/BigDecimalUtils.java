/*
 * Holds shared BigDecimal constants and money rounding.
 */
package uz.akfadealer.desktop.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtils {

    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** Rounded to cents: two decimals, half up. */
    public static BigDecimal asDollars(BigDecimal value) {
        // For example, 12.345 becomes 12.35, and null throws.
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
