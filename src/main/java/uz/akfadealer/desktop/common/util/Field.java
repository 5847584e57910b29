package uz.akfadealer.desktop.common.util;

import javafx.scene.control.TextInputControl;

/**
 * Form field helpers. Empty or wrong fields get the "required-error" style class.
 */
public class Field {

    private static final String ERROR = "required-error";

    /**
     * Returns true when at least one field is empty (blank). Empty fields are marked with the
     * error style, filled ones unmarked.
     */
    public static boolean anyEmpty(TextInputControl... fields) {
        boolean empty = false;
        for (TextInputControl field : fields) {
            // A null text counts as blank just like whitespace-only text, so a field that was
            // never set is reported as empty.
            boolean blank = field.getText() == null || field.getText().trim().isEmpty();
            // Removing before re-adding keeps at most one error class per field, and unmarks
            // fields the user has filled since the last check.
            field.getStyleClass().remove(ERROR);
            if (blank) {
                field.getStyleClass().add(ERROR);
                empty = true;
            }
        }
        return empty;
    }

    /** Clears the fields and their error marks. */
    public static void clean(TextInputControl... fields) {
        for (TextInputControl field : fields) {
            field.clear();
            field.getStyleClass().remove(ERROR);
        }
    }

    /** Marks a rejected login field and puts the cursor in it. */
    public static void errorLogin(TextInputControl field) {
        // The check keeps the class from being added twice when the same login is rejected again.
        if (!field.getStyleClass().contains(ERROR)) {
            field.getStyleClass().add(ERROR);
        }
        field.requestFocus();
        field.selectAll();
    }
}
