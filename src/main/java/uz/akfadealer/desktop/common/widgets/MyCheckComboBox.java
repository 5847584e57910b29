package uz.akfadealer.desktop.common.widgets;

import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * A combo box of check boxes (ControlsFX) usable from FXML.
 */
public class MyCheckComboBox<T> extends CheckComboBox<T> {

    /** Shows each item by its list text (a role's name). */
    public void createConverter() {
        setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                // Other items are shown by String.valueOf, so null shows as "null".
                return object instanceof ComboBoxField ? ((ComboBoxField) object).getStringAsCellFactory() : String.valueOf(object);
            }

            @Override
            public T fromString(String string) {
                // Items are only displayed and never parsed back from text.
                return null;
            }
        });
    }
}
