/*
 * Callback contract for key presses that HotKeyManager forwards from a scene.
 */
package uz.akfadealer.desktop.common.widgets.hotkey;

import javafx.scene.input.KeyEvent;

public interface HotKeyListener {
    void onKeyPressed(KeyEvent keyEvent);
}
