/*
 * Fills a JavaFX ComboBox from a list or from strings. When the input is empty, it clears the box
 * and shows a "not found" prompt instead.
 */
package uz.akfadealer.desktop.common.util;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public class Combo {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void populate(ComboBox combo, List list) {
        // The list is wrapped in a new ObservableList, and that list becomes the combo's items.
        data(combo, FXCollections.observableArrayList(list));
    }

    public static void populate(ComboBox combo, String... items) {
        data(combo, FXCollections.observableArrayList(items));
    }

    @SuppressWarnings({"unchecked"})
    private static void data(ComboBox combo, ObservableList data) {
        // Empty input empties the current item list in place instead of installing a new empty
        // list.
        if (data == null || data.isEmpty())
            clear(combo);
        else
            combo.setItems(data);
    }

    private static void clear(ComboBox<Object> combo) {
        combo.getItems().clear();
        // The prompt text stays after later non-empty populates, because data never resets it.
        combo.setPromptText("-- Records not found --");
    }
}
