/*
 * Regex patterns and a check that rolls a TextField back to its previous text when an edit fails
 * the pattern.
 */
package uz.akfadealer.desktop.common.util;

import javafx.scene.control.TextField;

public class RegexUtil {
    /**
     * Quantifiers start at zero, so empty text passes.
     */
    public static String NUMBER = "\\d{0,7}";
    public static String DECIMAL = "\\d{0,17}([\\.]\\d{0,2})?";
    public static String DECIMAL_WITH_MINUS = "([\\-])?\\d{0,17}([\\.]\\d{0,4})?";

    public static boolean matches(String oldValue, String newValue, String regex, TextField textField) {

        if (!newValue.matches(regex)) {
            textField.setText(oldValue);
            return false;
        }

        return true;
    }
}
