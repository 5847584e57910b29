package uz.akfadealer.desktop.app;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.LoggerFactory;

/**
 * Log of the first-run checks and registration: each line goes to slf4j under the caller's class
 * and into lines, which the AuthenticationWizard shows. Callers may be on network threads, so
 * lines is changed on the JavaFX thread.
 */
class AuthenticationData {

    /**
     * A single log shared by the startup checks and the wizard for the whole run.
     */
    static final AuthenticationData instance = new AuthenticationData();

    final ObservableList<String> lines = FXCollections.observableArrayList();

    void log(Class<?> source, String message) {
        // The slf4j line is written at once on the calling thread; the list line is added later.
        LoggerFactory.getLogger(source).info(message);
        Platform.runLater(() -> lines.add(message));
    }
}
