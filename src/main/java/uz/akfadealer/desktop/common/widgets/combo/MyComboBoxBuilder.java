/*
 * Sets up a JavaFX ComboBox to show MyComboBoxObject items by their locale name. One shared cell
 * class draws both the dropdown rows and the button cell, and a converter maps shown names back to
 * items.
 */
package uz.akfadealer.desktop.common.widgets.combo;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

public class MyComboBoxBuilder {

    public static <T extends MyComboBoxObject> ComboBox<T> create(List<T> list) {
        ComboBox<T> comboBox = new ComboBox<T>();
        return create(comboBox, list);
    }

    public static <T extends MyComboBoxObject> ComboBox<T> create(ComboBox<T> comboBox, List<T> list) {
        // A new cell is made for each request, because the list view reuses cells across rows.
        comboBox.setCellFactory(listView -> new MyComboBoxItem<>());
        comboBox.setConverter(new MyComboBoxConverter<>());
        comboBox.setButtonCell(new MyComboBoxItem<>());
        comboBox.setItems(FXCollections.observableArrayList(list));
        return comboBox;
    }
}
