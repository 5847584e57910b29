package uz.akfadealer.desktop.common.widgets.hotkey;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Runs onAction on Ctrl+code (with no Shift or Alt, so Ctrl+S and Ctrl+Shift+S stay apart).
 */
public abstract class HotKeyControlListener extends HotKeyCombinationListener {

    public HotKeyControlListener(KeyCode code) {
        // Modifiers not named in a KeyCodeCombination must be up, so Ctrl+Shift+code or
        // Ctrl+Alt+code does not match.
        super(new KeyCodeCombination(code, KeyCombination.CONTROL_DOWN));
    }
}
