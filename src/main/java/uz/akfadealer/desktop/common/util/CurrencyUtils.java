/*
 * Formats BigDecimal amounts, units and dates as display strings. A currency code is placed before
 * or after the number according to CurrencyProperty.isFront. Two shared static DecimalFormat
 * instances do the number formatting. updateDF sets their fraction digits and rounding from
 * AppManager, so it must run before they reflect the application's scale.
 */
package uz.akfadealer.desktop.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.UnitProperty;

public class CurrencyUtils {
    /**
     * Uses the default locale's pattern and symbols. toAmount switches its grouping separator to a
     * space the first time it runs, and the change persists for all callers.
     */
    public static DecimalFormat DF = new DecimalFormat();
    public static String PATTERN1 = "#,##0.##";
    /**
     * Groups thousands and drops trailing fraction zeros. For example, 1234.50 prints as 1,234.5
     * with comma grouping symbols.
     */
    public static DecimalFormat DF_INVOICE_TICKET = new DecimalFormat(PATTERN1);

    public static String toCurrency(BigDecimal amount, CurrencyProperty currency) {
        StringBuilder sb = new StringBuilder();
        if (currency != null && currency.isFront()) {
            sb.append(currency.getCode());
            sb.append(" ");
        }
        // Null and zero both print as "0", the decimal separator and "00". A currency code is
        // still added around them.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
            // Rounds to the application scale first, then formats. Example with scale 2 and
            // HALF_UP: 1234.567 becomes 1234.57, which prints as "1 234.57".
            BigDecimal bd = amount.setScale(AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
            String ret = toAmount(bd);
            sb.append(ret);
        } else {
            sb.append("0").append(DF.getDecimalFormatSymbols().getDecimalSeparator()).append("00");
        }
        if (currency != null && !currency.isFront()) {
            sb.append(" ");
            sb.append(currency.getCode());
        }
        return sb.toString();
    }

    public static String toCurrencyForInvoiceTicket(BigDecimal amount, CurrencyProperty currency) {
        StringBuilder sb = new StringBuilder();
        if (currency != null && currency.isFront()) {
            sb.append(currency.getCode());
            sb.append(" ");
        }
        // Null prints as the ticket format's zero, "0", with no forced ".00", unlike toCurrency.
        if (amount == null) {
            sb.append(DF_INVOICE_TICKET.format(BigDecimal.ZERO));
        } else {
            BigDecimal bd = amount.setScale(AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
            sb.append(DF_INVOICE_TICKET.format(bd));
        }
        if (currency != null && !currency.isFront()) {
            sb.append(" ");
            sb.append(currency.getCode());
        }
        return sb.toString();
    }

    public static String toAmount(BigDecimal amount) {
        if (amount == null)
            return "";
        // getDecimalFormatSymbols returns a copy, so the changed symbols have to be set back on DF
        // to take effect.
        DecimalFormatSymbols symbols = DF.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        DF.setDecimalFormatSymbols(symbols);
        String ret = DF.format(amount);
        // Pads whole numbers only. 1500 becomes "1 500" and then "1 500.00", but 1.5 stays "1.5".
        if (!ret.contains(symbols.getDecimalSeparator() + "")) {
            ret += (symbols.getDecimalSeparator() + "00");
        }
        return ret;
    }

    public static String toUnit(BigDecimal amount, UnitProperty unitProperty) {
        StringBuilder sb = new StringBuilder();
        // Null or zero returns an empty string, not a zero value.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
            sb.append("0").append(DF.getDecimalFormatSymbols().getDecimalSeparator()).append( "00");
            return "";
        } else {
            // Always uses two places with HALF_EVEN, ignoring the application scale, and there is
            // no grouping. Example: 2.345 becomes 2.34.
            sb.append(amount.setScale(2, RoundingMode.HALF_EVEN));
            if (unitProperty != null) {
                sb.append(" ");
                sb.append(unitProperty.getSymbol());
            }
            return sb.toString();
        }
    }

    public static String toDate(Date date) {
        if (date == null) {
            return "";
        }
        // Day first, separated by hyphens.
        return Time.toString(date, "dd-MM-yyyy");
    }

    public static String amountToString(String amount) {
        // Turns a displayed amount back into a parseable form by removing spaces and changing
        // commas to dots. For example, "1 234,5" becomes "1234.5". A null argument throws.
        return amount.replaceAll(" ", "").replaceAll(",", ".");
    }

    /**
     * Minimum fraction digits are zero, so whole amounts format without a fraction, and toAmount
     * then adds ".00".
     */
    public static void updateDF() {
        DF.setMinimumFractionDigits(0);
        DF.setMaximumFractionDigits(AppManager.getInstance().getAmountScale());
        DF.setRoundingMode(AppManager.getInstance().getAmountRoundingMode());

        DF_INVOICE_TICKET.setMinimumFractionDigits(0);
        DF_INVOICE_TICKET.setMaximumFractionDigits(AppManager.getInstance().getAmountScale());
        DF_INVOICE_TICKET.setRoundingMode(AppManager.getInstance().getAmountRoundingMode());
    }
}
