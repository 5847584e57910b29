package uz.akfadealer.desktop.common.util;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import uz.akfadealer.desktop.app.controller.AppController;

/**
 * Non-blocking notes: a label added to the main window's notes box (AppController.boxNotes())
 * that goes away after a few seconds or on click. Safe to call from any thread. Style classes:
 * "note" plus "note-info", "note-error" or "note-alert".
 */
public class Note {

    private static final Duration SHOWN = Duration.seconds(4);

    public static void info(String text) {
        show(text, "note-info");
    }

    public static void error(String text) {
        show(text, "note-error");
    }

    public static void alert(String text) {
        show(text, "note-alert");
    }

    private static void show(String text, String styleClass) {
        // Re-posts the call onto the FX thread, because the scene graph may only be changed there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> show(text, styleClass));
            return;
        }
        // Before the main window exists there is nowhere to show it.
        if (AppController.getInstance() == null) {
            System.out.println(text);
            return;
        }
        VBox box = AppController.getInstance().boxNotes();
        Label note = new Label(text);
        note.setWrapText(true);
        note.getStyleClass().addAll("note", styleClass);
        // Both the click and the timer remove the note. Removing a label that is already gone has
        // no effect, so whichever comes second does nothing.
        note.setOnMouseClicked(event -> box.getChildren().remove(note));
        box.getChildren().add(note);
        // A new transition per note, so each note lives its own four seconds however many are
        // shown.
        PauseTransition delay = new PauseTransition(SHOWN);
        delay.setOnFinished(event -> box.getChildren().remove(note));
        delay.play();
    }
}
