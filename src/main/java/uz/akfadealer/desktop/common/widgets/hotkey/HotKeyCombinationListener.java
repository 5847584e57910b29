/*
 * Base class for a key-press listener that holds one fixed KeyCombination and calls the subclass's
 * onAction only when a pressed key matches it. Other key events are ignored, and no event is
 * consumed here.
 */
package uz.akfadealer.desktop.common.widgets.hotkey;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Runs onAction when a key press matches the combination.
 */
public abstract class HotKeyCombinationListener implements HotKeyListener {

    private final KeyCombination combination;

    public HotKeyCombinationListener(KeyCombination combination) {
        this.combination = combination;
    }

    @Override
    public void onKeyPressed(KeyEvent keyEvent) {
        if (combination.match(keyEvent)) {
            onAction();
        }
    }

    protected abstract void onAction();
}
