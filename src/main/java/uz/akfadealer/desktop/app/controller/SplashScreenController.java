/*
 * Drives a splash view: a background image stretched to fill the root and slowly zooming in and
 * out, a progress bar that callers move with short animations, and a loading message. The FXML
 * loader calls initialize after injecting the fields, which wires resize listeners and starts the
 * zoom. setLoadingMessage and closeSplashScreen queue their work with Platform.runLater, so they
 * can be called from a loading thread, and closeSplashScreen hides the window only once the bar is
 * full.
 */
package uz.akfadealer.desktop.app.controller;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class SplashScreenController {
    @FXML
    private StackPane splashRoot;

    @FXML
    private ImageView backgroundImage;

    @FXML
    public ProgressBar progressBar;

    @FXML
    public Text loadingText;


    /**
     * Each size listener sets the changed dimension, then adjustImageSize sets both from the
     * root's current size, so the image keeps covering the root as it resizes.
     */
    public void initialize() {
        // Dinamik o'lchamlar uchun
        splashRoot.widthProperty().addListener((observable, oldVal, newVal) -> {
            backgroundImage.setFitWidth(newVal.doubleValue());
            adjustImageSize();
        });

        splashRoot.heightProperty().addListener((observable, oldVal, newVal) -> {
            backgroundImage.setFitHeight(newVal.doubleValue());
            adjustImageSize();
        });

        // Rasmni to'liq ekranga sig'dirish
        backgroundImage.setPreserveRatio(false); // Rasm nisbatini saqlamaslik
        backgroundImage.setSmooth(true);

        // Animatsiyalar
        animateBackground();

        // Boshlang'ich qiymatlar
        progressBar.setProgress(0);
    }

    /**
     * Can be called from a background thread, since the update is queued onto the FX thread; a
     * missing loadingText is ignored.
     */
    public void setLoadingMessage(String message) {
        Platform.runLater(() -> {
            if (loadingText != null) {
                loadingText.setText(message);
            }
        });
    }

    /**
     * Tweens from the bar's current value to targetProgress over half a second with ease-in-out; a
     * second call mid-animation starts from wherever the bar is, for example 0.4 rising to 0.8.
     */
    public void animateProgressBar(double targetProgress) {
        double currentProgress = progressBar.getProgress();

        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(progressBar.progressProperty(), currentProgress)),
                new KeyFrame(Duration.seconds(0.5),
                        new KeyValue(progressBar.progressProperty(), targetProgress, Interpolator.EASE_BOTH))
        );
        timeline.setCycleCount(1);

        timeline.play();
    }

    /**
     * Zooms the image from 100% to 110% over 8 seconds and back, without end, since auto-reverse
     * runs every other cycle backwards.
     */
    private void animateBackground() {
        // Fon uchun zoom effekti
        ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(8), backgroundImage);
        scaleTransition.setFromX(1.0);
        scaleTransition.setFromY(1.0);
        scaleTransition.setToX(1.1);
        scaleTransition.setToY(1.1);
        scaleTransition.setCycleCount(Timeline.INDEFINITE);
        scaleTransition.setAutoReverse(true);
        scaleTransition.play();
    }

    /**
     * Pulses the loading text between full and 30% opacity over 1.5 seconds each way, repeating
     * without end.
     */
    private void animateLoadingText() {
        FadeTransition fadeTransition = new FadeTransition(Duration.seconds(1.5), loadingText);
        fadeTransition.setFromValue(1.0);
        fadeTransition.setToValue(0.3);
        fadeTransition.setCycleCount(Timeline.INDEFINITE);
        fadeTransition.setAutoReverse(true);
        fadeTransition.play();
    }

    /**
     * The window is hidden only if progress is already at 1.0 when the queued check runs; after
     * animateProgressBar(1.0) that holds only once its half-second tween has finished, and an
     * earlier call does nothing.
     */
    public void closeSplashScreen() {
        Platform.runLater(() -> {
            if (progressBar.getProgress() >= 1.0) {
                progressBar.getScene().getWindow().hide();
            }
        });
    }

    /**
     * Sets both fit sizes from the root's current size, so the image covers the root even when
     * only one dimension changed.
     */
    private void adjustImageSize() {
        double rootWidth = splashRoot.getWidth();
        double rootHeight = splashRoot.getHeight();

        // Rasmni to'liq ekranga sig'dirish
        backgroundImage.setFitWidth(rootWidth);
        backgroundImage.setFitHeight(rootHeight);
    }
}
