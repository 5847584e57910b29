package uz.akfadealer.desktop.common.util;

import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.text.TextFlow;

/**
 * Blocking message boxes (call on the FX thread; code on other threads wraps the call in
 * Platform.runLater). Titles are the bundle keys label.info and label.error.
 */
public class Message {

    /** YES when the user pressed OK. */
    public static Dialog.Answer info(String text) {
        // OK is the only button and is mapped to YES.
        return Dialog.show(Dialog.alert(Alert.AlertType.INFORMATION, StringConfig.getValue("label.info"), text, ok()));
    }

    /** The pieces of text in one flow (bold parts, hyperlinks) under the given title. */
    public static void info(List<Dialog.TextObject> texts, String title) {
        TextFlow flow = new TextFlow();
        // Each piece adds its own node in list order, so the order of the list is the reading
        // order.
        texts.forEach(text -> flow.getChildren().add(text.node()));
        // The text is null because the TextFlow set next fills the content area.
        Alert alert = Dialog.alert(Alert.AlertType.INFORMATION, title, null, ok());
        alert.getDialogPane().setContent(flow);
        Dialog.show(alert);
    }

    public static void error(String text) {
        // The title is the bundle text of label.error in the current language.
        error(text, StringConfig.getValue("label.error"));
    }

    public static void error(String text, String title) {
        Dialog.show(Dialog.alert(Alert.AlertType.ERROR, title, text, ok()));
    }

    /** YES or NO (NO also when the dialog is closed). */
    public static Dialog.Answer confirm(String text) {
        return Dialog.show(Dialog.alert(Alert.AlertType.CONFIRMATION, StringConfig.getValue("label.info"), text,
                Dialog.button("button.yes", Dialog.Answer.YES), Dialog.button("button.no", Dialog.Answer.NO)));
    }

    public static void alert(String text) {
        // This is the same box as info but with the warning icon. The title is still label.info.
        Dialog.show(Dialog.alert(Alert.AlertType.WARNING, StringConfig.getValue("label.info"), text, ok()));
    }

    private static ButtonType ok() {
        return Dialog.button("button.ok", Dialog.Answer.YES);
    }
}
