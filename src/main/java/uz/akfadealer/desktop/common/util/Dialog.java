package uz.akfadealer.desktop.common.util;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Blocking modal dialogs (call on the FX thread). Message builds on the helpers here. Button
 * texts are the bundle keys button.ok, button.yes, button.no, button.save and button.cancel.
 */
public class Dialog {

    /**
     * show() maps a pressed button back to an Answer by its ButtonData alone, so two buttons
     * sharing one ButtonData give the same Answer.
     */
    public enum Answer {
        YES(ButtonBar.ButtonData.YES),
        NO(ButtonBar.ButtonData.NO),
        SAVE(ButtonBar.ButtonData.OK_DONE),
        CANCEL(ButtonBar.ButtonData.CANCEL_CLOSE);

        private final ButtonBar.ButtonData data;

        Answer(ButtonBar.ButtonData data) {
            this.data = data;
        }
    }

    /** The button the user chose and the value picked in the dialog (null if none). */
    public static class Result<T> {

        private final T data;
        private final Answer answer;

        private Result(T data, Answer answer) {
            this.data = data;
            this.answer = answer;
        }

        public T getData() {
            return data;
        }

        public Answer getAnswer() {
            return answer;
        }
    }

    /** A piece of rich text: an inline style and a style class, or a hyperlink to link. */
    public static class TextObject {

        private final String text;
        private final String style;
        private final String styleClass;
        private final String link;

        public TextObject(String text) {
            this(text, null);
        }

        public TextObject(String text, String style) {
            this(text, style, null, null);
        }

        public TextObject(String text, String style, String styleClass, String link) {
            this.text = text;
            this.style = style;
            this.styleClass = styleClass;
            this.link = link;
        }

        Node node() {
            Node node;
            if (link != null) {
                Hyperlink hyperlink = new Hyperlink(text);
                hyperlink.setOnAction(event -> Link.address(link));
                node = hyperlink;
            } else {
                node = new Text(text);
            }
            node.setStyle(style);
            if (styleClass != null && !styleClass.isEmpty()) {
                node.getStyleClass().add(styleClass);
            }
            return node;
        }
    }

    /** Stage of the lost-database dialog while one is open; DBLostConnectionController closes it. */
    public static Stage dbConnectionStage;

    /**
     * A counter rather than a flag, so a dialog opened from another dialog keeps isShowing() true
     * until both close. It is touched only on the FX thread.
     */
    private static int showing;

    /** True while one of these dialogs (or Message's) is open. */
    public static boolean isShowing() {
        return showing > 0;
    }

    /** Lists items as hyperlinks; clicking one closes the dialog with that item and YES. */
    public static <T> Result<T> messageWithHyperlink(String text, String title, List<T> items) {
        Alert alert = alert(Alert.AlertType.INFORMATION, title, null, button("button.cancel", Answer.CANCEL));
        // A list rather than a local variable, since the lambda can only capture effectively final
        // variables.
        List<T> chosen = new ArrayList<>();
        VBox box = new VBox(5, new Label(text));
        for (T item : items) {
            Hyperlink hyperlink = new Hyperlink(String.valueOf(item));
            hyperlink.setOnAction(event -> {
                chosen.add(item);
                alert.close();
            });
            box.getChildren().add(hyperlink);
        }
        alert.getDialogPane().setContent(box);
        Answer answer = show(alert);
        // A clicked hyperlink gives YES whatever showAndWait reported. Without a click, the answer
        // is CANCEL.
        return chosen.isEmpty() ? new Result<>(null, answer) : new Result<>(chosen.get(0), Answer.YES);
    }

    /** A choice from items; SAVE is enabled once one is picked. */
    public static <T> Result<T> messageWithComboBox(String text, String title, List<T> items) {
        ButtonType save = button("button.save", Answer.SAVE);
        Alert alert = alert(Alert.AlertType.CONFIRMATION, title, null, save, button("button.cancel", Answer.CANCEL));
        ComboBox<T> comboBox = new ComboBox<>();
        comboBox.getItems().setAll(items);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                // MyComboBoxObject shows its localized name, and a null value shows as an empty
                // string.
                return object instanceof MyComboBoxObject ? ((MyComboBoxObject) object).nameWithLocale() : object == null ? "" : object.toString();
            }

            @Override
            public T fromString(String string) {
                // The combo box is not editable, so JavaFX never converts typed text back.
                return null;
            }
        });
        // Guards only SAVE. Cancelling after a pick still returns the picked value with CANCEL, so
        // callers must check the answer.
        alert.getDialogPane().lookupButton(save).disableProperty().bind(comboBox.valueProperty().isNull());
        alert.getDialogPane().setContent(new VBox(5, new Label(text), comboBox));
        Answer answer = show(alert);
        return new Result<>(comboBox.getValue(), answer);
    }

    /** YES to continue, NO otherwise. */
    public static Answer messageConfirmContinue(String title, String text) {
        // Closing the window without a button gives CANCEL, not NO, so callers should test for
        // YES.
        return show(alert(Alert.AlertType.WARNING, title, text, button("button.yes", Answer.YES), button("button.no", Answer.NO)));
    }

    public static void messageQRCode(ImageView image) {
        // Changes the given ImageView itself: it fits inside 400 by 400 with its aspect ratio
        // kept.
        image.setFitWidth(400);
        image.setFitHeight(400);
        image.setPreserveRatio(true);
        // AlertType.NONE brings no default buttons or icon, so OK is the only button.
        Alert alert = alert(Alert.AlertType.NONE, "QR", null, button("button.ok", Answer.YES));
        alert.getDialogPane().setContent(image);
        show(alert);
    }

    static ButtonType button(String key, Answer answer) {
        return new ButtonType(StringConfig.getValue(key), answer.data);
    }

    /** An alert owned by the focused window (if any), without header. */
    static Alert alert(Alert.AlertType type, String title, String text, ButtonType... buttons) {
        // Passing buttons replaces the type's default buttons.
        Alert alert = new Alert(type, text, buttons);
        alert.setTitle(title);
        // With no header, the text shows in the content area.
        alert.setHeaderText(null);
        // With no focused window, for example when the app is in the background, the alert gets no
        // owner.
        Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(alert::initOwner);
        return alert;
    }

    /** Shows the alert and waits; a dialog closed without a button gives CANCEL. */
    static Answer show(Alert alert) {
        // Incremented before waiting and decremented in finally, so an exception during the dialog
        // does not leave isShowing() stuck at true.
        showing++;
        try {
            ButtonType button = alert.showAndWait().orElse(null);
            for (Answer answer : Answer.values()) {
                // Closing the dialog without a button leaves button null, which falls through to
                // CANCEL.
                if (button != null && answer.data == button.getButtonData()) {
                    return answer;
                }
            }
            return Answer.CANCEL;
        } finally {
            showing--;
        }
    }
}
