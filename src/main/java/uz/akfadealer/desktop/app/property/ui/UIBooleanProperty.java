/*
 * A boolean property whose set call is queued with Platform.runLater, so worker threads may call
 * it and the value changes later on the JavaFX thread.
 */
package uz.akfadealer.desktop.app.property.ui;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;

public class UIBooleanProperty extends SimpleBooleanProperty {
    public UIBooleanProperty(boolean initialValue) {
        super(initialValue);
    }

    @Override
    public void set(boolean newValue) {
        Platform.runLater(() -> super.set(newValue));
    }
}
