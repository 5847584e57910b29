/*
 * Converts BigDecimal values to and from text through a supplied java.text.Format. @NamedArg lets
 * FXML pass that format in.
 */
package uz.akfadealer.desktop.common.widgets;

import java.math.BigDecimal;
import java.text.Format;

import javafx.beans.NamedArg;
import javafx.util.converter.FormatStringConverter;

public class CurrencyFormatStringConverter extends FormatStringConverter<BigDecimal> {
    public CurrencyFormatStringConverter(@NamedArg("format") Format format) {
        super(format);
    }
}
