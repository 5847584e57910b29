/*
 * Sets the text of any Labeled control and turns null into an empty string; the Object overload
 * uses toString, and a String argument picks the String overload.
 */
package uz.akfadealer.desktop.common.util;

import javafx.scene.control.Labeled;

public class LabelUtils {

    public static <T extends Labeled> void setText(final T label, final String text) {
        if (text != null) {
            label.setText(text);
        } else {
            label.setText("");
        }
    }

    public static <T extends Labeled> void setText(final T label, final Object text) {
        if (text != null) {
            label.setText(text.toString());
        } else {
            label.setText("");
        }

    }
}
