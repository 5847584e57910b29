/*
 * Shows a busy indicator, a GIF and a message on a white rounded card over a dimmed backdrop, in
 * its own transparent, always-on-top stage owned by the given scene's window. The constructor
 * builds the stage once and keeps it over the owner: scene size listeners resize the backdrop,
 * window listeners copy position and size onto the stage, and a deferred first pass copies them
 * once. show, hide and setMessage all post to the FX thread through Platform.runLater, so
 * background tasks can call them, and calls from one thread run in the order made.
 */
package uz.akfadealer.desktop.common.util;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class LoaderUtil {

    /**
     * Built once and reused; show and hide only toggle its visibility.
     */
    private final Stage stage;
    private final StackPane root;
    private final Label messageLabel;

    /**
     * If the scene has no window yet, initOwner gets null and the window listener below starts
     * tracking the window once the scene gets one.
     */
    public LoaderUtil(Scene ownerScene) {
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.initOwner(ownerScene.getWindow());
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);

        // GIF loader
        ImageView gifLoader = new ImageView(
                new Image(getClass().getResource("/gif/loader.gif").toExternalForm())
        );
        // Width is fixed at 60 and the height follows the image's aspect ratio.
        gifLoader.setFitWidth(60);
        gifLoader.setPreserveRatio(true);

        // Matnli xabar
        messageLabel = new Label("Tekshirilmoqda...");
        messageLabel.setAlignment(Pos.CENTER);
        messageLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        messageLabel.setWrapText(true);
        // 180 matches the 220-wide card less its 20 px padding on each side, so long messages wrap
        // inside the card.
        messageLabel.setMaxWidth(180);
        messageLabel.setTextFill(Color.BLACK);
        messageLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-font-weight: bold;");

        // VBox: GIF + xabar
        VBox contentBox = new VBox(10, gifLoader, messageLabel);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setPrefSize(220, 180);
        contentBox.setMaxSize(220, 180);

        StackPane container = new StackPane(contentBox);
        container.setStyle(" -fx-background-color: rgb(255,255,255); -fx-background-radius: 12; -fx-padding: 20; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 15, 0.5, 0, 4); -fx-border-color: white; -fx-border-width: 0.5; -fx-border-radius: 12;");
        container.setMaxSize(220, 180);

        // Orqa fon (yarim shaffof)
        root = new StackPane(container);
        root.setAlignment(Pos.CENTER);
        root.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6);");

        // The backdrop starts at the owner scene's size so the dimming covers it.
        root.setPrefSize(ownerScene.getWidth(), ownerScene.getHeight());
        // Unbounded maximum lets the root grow when the stage is resized.
        root.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE); // resize uchun

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        // Endi scene o'lchamini kuzatamiz
        ownerScene.widthProperty().addListener((obs, oldW, newW)
                -> root.setPrefWidth(newW.doubleValue()));
        // Neither size listener is ever removed, so each one stays on the owner scene.
        ownerScene.heightProperty().addListener((obs, oldH, newH)
                -> root.setPrefHeight(newH.doubleValue()));

        // Deferred so it runs after the current event, when the scene may have its window; if the
        // window is still null nothing is copied, and the stage only follows the window's later
        // moves and resizes.
        Platform.runLater(() -> {
            if (ownerScene.getWindow() != null) {
                root.setPrefWidth(ownerScene.getWidth());
                root.setPrefHeight(ownerScene.getHeight());
                stage.setWidth(ownerScene.getWindow().getWidth());
                stage.setHeight(ownerScene.getWindow().getHeight());
                stage.setX(ownerScene.getWindow().getX());
                stage.setY(ownerScene.getWindow().getY());
            }
        });

        // Tracks the current owner window and any window the scene later moves to; listeners
        // added on earlier windows are never removed.
        Window ownerWindow = ownerScene.getWindow();
        if (ownerWindow != null) {
            trackWindow(ownerWindow);
        }
        ownerScene.windowProperty().addListener((obs, oldWin, newWin) -> {
            if (newWin != null) {
                trackWindow(newWin);
            }
        });
    }

    /**
     * Every change to the owner window's x, y, width or height is copied onto the loader stage so
     * it stays exactly over the owner.
     */
    private void trackWindow(Window win) {
        win.xProperty().addListener((o, ov, nv) -> stage.setX(nv.doubleValue()));
        win.yProperty().addListener((o, ov, nv) -> stage.setY(nv.doubleValue()));
        win.widthProperty().addListener((o, ov, nv) -> stage.setWidth(nv.doubleValue()));
        win.heightProperty().addListener((o, ov, nv) -> stage.setHeight(nv.doubleValue()));
    }

    public void show() {
        Platform.runLater(() -> {
            // Repeated show calls do not call show again on a stage that is already visible.
            if (!stage.isShowing()) {
                stage.show();
                System.out.println("LOADER SHOWN");
            }
        });
    }

    public void hide() {
        Platform.runLater(() -> {
            stage.hide();
            System.out.println("LOADER HIDE");
        });
    }

    /**
     * JavaFX nodes in a live scene must be changed on the FX thread, so the text update is posted
     * there.
     */
    public void setMessage(String message) {
        Platform.runLater(() -> messageLabel.setText(message));
    }
}
