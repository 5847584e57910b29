/*
 * Binds a key combination to moving focus to a control by placing a KEY_PRESSED filter on the
 * scene that holds it. Each method builds one filter closed over the target and the combination,
 * and a scene-property listener moves that same filter from the old scene to the new one. Scene
 * filters run before the focused control's handlers, so a matching press is consumed and goes no
 * further. The filter is added only when the scene changes, so the control must join its scene
 * after the setup call.
 */
package uz.akfadealer.desktop.common.util;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class KeyFocusUtils {

    /**
     * The filter is added each time the node joins a scene and removed from the scene it leaves,
     * so moving the node between scenes keeps a single filter active.
     */
    public static void setupFocusKey(Node node, KeyCombination combination) {
        EventHandler<KeyEvent> filter = event -> {
            if (combination.match(event)) {
                node.requestFocus();
                event.consume();
            }
        };
        node.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, filter);
            }
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, filter);
            }
        });
    }

    /**
     * Same wiring as setupFocusKey, but after focusing it also opens the picker's calendar popup.
     */
    public static void setupDatePickerFocusKey(DatePicker datePicker, KeyCombination combination) {
        EventHandler<KeyEvent> filter = event -> {
            if (combination.match(event)) {
                datePicker.requestFocus();
                datePicker.show();
                event.consume();
            }
        };
        datePicker.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, filter);
            }
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, filter);
            }
        });
    }

    /**
     * Jumps to row 0: selects it, scrolls to it and focuses the table.
     */
    public static void setupTableViewFocusKey(TableView<?> table, KeyCombination combination) {
        EventHandler<KeyEvent> filter = event -> {
            if (combination.match(event)) {
                // With no rows nothing is selected or focused.
                if (!table.getItems().isEmpty()) {
                    table.getSelectionModel().select(0);
                    table.scrollTo(0);
                    table.requestFocus();
                }
                // The key is consumed even when the table is empty, so it never reaches other
                // handlers.
                event.consume();
            }
        };
        table.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, filter);
            }
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, filter);
            }
        });
    }
}
