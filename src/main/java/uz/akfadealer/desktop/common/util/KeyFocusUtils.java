package uz.akfadealer.desktop.common.util;

import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class KeyFocusUtils {

    /**
     * The filter is added each time the node joins a scene and is never removed, so moving the
     * node between scenes leaves the old filters active.
     */
    public static void setupFocusKey(Node node, KeyCombination combination) {
        node.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                // An event filter sees the key before the focused control does, so the shortcut
                // works even while another field has focus.
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (combination.match(event)) {
                        node.requestFocus();
                        event.consume();
                    }
                });
            }
        });
    }

    public static void setupDatePickerFocusKey(DatePicker datePicker, KeyCombination combination) {
        datePicker.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (combination.match(event)) {
                        datePicker.requestFocus();
                        datePicker.show();
                        event.consume();
                    }
                });
            }
        });
    }

    public static void setupTableViewFocusKey(TableView<?> table, KeyCombination combination) {
        table.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (combination.match(event)) {
                        // The key is consumed even when the table is empty, so it never reaches
                        // other handlers.
                        if (!table.getItems().isEmpty()) {
                            table.getSelectionModel().select(0);
                            table.scrollTo(0);
                            table.requestFocus();
                        }
                        event.consume();
                    }
                });
            }
        });
    }
}
