/*
 * Shared singleton that passes a scene's key presses on to registered listeners. registerHandler
 * installs a key-pressed event filter on a scene. Each press then queues one onKeyPressed call per
 * listener through Platform.runLater, so listeners run after the filter has returned.
 */
package uz.akfadealer.desktop.common.widgets.hotkey;

import com.sun.javafx.scene.control.FakeFocusTextField;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;

public class HotKeyManager {

    private List<HotKeyListener> mListeners = new ArrayList<>();

    public void addListener(HotKeyListener listener) {
        if (mListeners == null)
            mListeners = new ArrayList<>();
        // Duplicates are ignored, so a listener gets at most one call per press.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(HotKeyListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    private static HotKeyManager instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static HotKeyManager getInstance() {
        if (instance == null)
            instance = new HotKeyManager();
        return instance;
    }

    // Key presses inside a combo box editor are not dispatched to listeners
    private EventHandler<KeyEvent> handler = keyEvent -> {
        if (keyEvent.getTarget() instanceof FakeFocusTextField) {
            return;
        }
        System.out.println(keyEvent);
        if (mListeners == null || mListeners.isEmpty()) return;
        for (HotKeyListener listener : mListeners) {
            // Each listener gets its own queued call, and the loop finishes before any listener
            // runs.
            Platform.runLater(() -> listener.onKeyPressed(keyEvent));
        }
    };

    public void registerHandler(Scene scene) {
        // A filter sees the press during the capture phase, before the focused control can consume
        // it.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, handler);
    }
}
