package uz.akfadealer.desktop.common.widgets;

import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Makes TAB and ENTER in a text area move the focus to the next control instead of typing a tab
 * or a new line. It works as a key filter on the area (set from the constructor), because the
 * area's own key handling types the character before an onKeyPressed handler runs.
 */
public class TabAndEnterHandler implements EventHandler<KeyEvent> {

    private final TextArea textArea;

    public TabAndEnterHandler(TextArea textArea) {
        this.textArea = textArea;
        textArea.addEventFilter(KeyEvent.KEY_PRESSED, this);
    }

    @Override
    public void handle(KeyEvent event) {
        // Ctrl is excluded so the Ctrl+TAB fired below passes through this filter untouched. Shift
        // is passed on so Shift+TAB and Shift+ENTER move the focus back.
        if ((event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ENTER) && !event.isControlDown() && !event.isConsumed()) {
            event.consume();
            // Ctrl+TAB is the text area's own key for moving the focus on.
            textArea.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB,
                    event.isShiftDown(), true, false, false));
        }
    }
}
