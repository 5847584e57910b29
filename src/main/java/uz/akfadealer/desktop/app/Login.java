/*
 * Opens the main login window once the local dealer record is known. `start` loads the dealer,
 * rebuilds both REST proxies with its code and compares the stored app version with the running
 * one. A stored version no newer than the running one leads to `checkBlocked`; otherwise the
 * updating window opens instead. `checkBlocked` shows the login screen when the dealer is not
 * blocked or the server lifts the block; the other outcomes end in `alert`, which exits when its
 * OK button is pressed.
 */
package uz.akfadealer.desktop.app;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import uz.akfadealer.desktop.app.controller.UpdatingController;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.app.service.BlockingService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.StringConfig;

public class Login extends Application {

    /**
     * Set in `show` so that other classes can reach the login window.
     */
    public static Stage stage;
    private Scene scene;
    private AnchorPane page;
    private Screen screen = Screen.getPrimary();
    /**
     * Visual bounds of the primary screen, leaving out areas such as taskbars; `show` sizes the
     * window to fill them.
     */
    private Rectangle2D windows = screen.getVisualBounds();
    private DealerService dealerService = new DealerService();
    private BlockingService blockingService = new BlockingService();
    private DealerSettingService dealerSettingService = new DealerSettingService();

    @Override
    public void start(Stage stage) {
        Tdealer dealer;
        try {
            // A missing dealer is turned into an exception so that the catch below shows the
            // failure alert.
            dealer = dealerService.getDealer();
            if (dealer == null)
                throw new UnsafeUpdateException("Dealer is not exist.");
            // From here on, main-API requests carry the dealer code and smart-API requests carry a
            // JWT.
            Launch.apiBuilder(dealer.getDealerCode());
            Launch.smartApiBuilder(dealer.getDealerCode(), dealer.getSid());
            // `compareTo` orders strings lexicographically: stored "1.2" against running "1.3"
            // gives a negative result and leads to the blocking check. A null stored version goes
            // to the updating window.
            if (
                    dealer.getAppVersion() != null
                            && dealer.getAppVersion().compareTo(Launch.properties.getStr("app-version")) <= 0
            ) {
                checkBlocked(dealer, stage);
            } else {
                Platform.runLater(() -> {
                    showUpdating(stage);
                });
            }
        } catch (Exception ex) {
            System.out.println("Login Initialization Error!" + ex);
            alert();
        }
    }

    private void checkBlocked(Tdealer dealer, Stage stage) {
        if (dealer.isBlocked()) {
            // no window is open while the server answers: the closing splash must not end the program first
            Platform.setImplicitExit(false);
            // The block was already reported, so the server is asked whether it still stands.
            if (dealer.isBlockedIsSend()) {
                Launch.apiProxy.checkBlocked(new AppRunLaterCallback<Boolean>() {
                    @Override
                    public void laterSuccess(Boolean result) {
                        // False means the server no longer blocks the dealer: both local flags are
                        // cleared, implicit exit is restored and the login screen opens.
                        if (!result) {
                            blockingService.updateBlockedAndBlockedIsSend(dealer.getSid(), false, false);
                            Platform.setImplicitExit(true);
                            Platform.runLater(() -> show(stage));
                        } else {
                            alert();
                        }
                    }

                    @Override
                    public void laterFailure(ErrorInfo error) {
                        alert();
                    }
                });
            } else {
                // The block has not yet been reported, so it is sent first. Marking it as sent
                // makes the next start ask `checkBlocked` instead, and the dealer still gets the
                // failure alert.
                Launch.apiProxy.sendBlocked(true, new AppRunLaterCallback<Boolean>() {
                    @Override
                    public void laterSuccess(Boolean result) {
                        blockingService.updateBlockedIsSend(dealer.getSid(), true);
                        alert();
                    }

                    @Override
                    public void laterFailure(ErrorInfo error) {
                        alert();
                    }
                });
            }
        } else {
            show(stage);
        }
    }

    /**
     * Loads `login.fxml` with the resource bundle for the dealer's locale, adds the theme's
     * stylesheet and icon, and fills the screen's visual bounds with an undecorated window. Errors
     * are only printed.
     */
    private void show(Stage stage) {
        try {
            Login.stage = stage;
            page = FXMLLoader
                    .load(
                            getClass().getResource("/view/login.fxml"),
                            StringConfig.getPropertiesFromResource(dealerSettingService.getAppLocale())
                    );
            scene = new Scene(page);
            scene.getStylesheets().add(
                    getClass()
                            .getResource(
                                    String.format(
                                            "/themes/%s/login.css",
                                            Launch.properties.getStr("app-theme")
                                    )
                            ).toExternalForm());
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setX(windows.getMinX());
            stage.setY(windows.getMinY());
            stage.setWidth(windows.getWidth());
            stage.setHeight(windows.getHeight());

            stage.getIcons()
                    .addAll(
                            new javafx.scene.image.Image(
                                    getClass().getResourceAsStream(
                                            String.format(
                                                    "/themes/%s/icon.png",
                                                    Launch.properties.getStr("app-theme")
                                            )
                                    )));

            stage.setScene(scene);
            stage.show();
        } catch (Exception ex) {
            System.out.println("Login Initialization Error!" + ex);
        }
    }

    /**
     * Shows a fixed 700x400 decorated window whose root is a new `UpdatingController`; errors are
     * only printed.
     */
    public void showUpdating(Stage stage) {
        try {
            App.stage = stage;
            stage.initStyle(StageStyle.DECORATED);
            stage.setWidth(700);
            stage.setHeight(400);
            stage.setResizable(false);
            stage.getIcons()
                    .addAll(
                            new Image(
                                    getClass().getResourceAsStream(
                                            String.format(
                                                    "/themes/%s/icon.png",
                                                    Launch.properties.getStr("app-theme")
                                            )
                                    )));
            stage.setScene(new Scene(new UpdatingController()));
            stage.show();
        } catch (Exception ex) {
            System.out.println("App Initialization Error!" + ex);
        }
    }

    /**
     * Queued onto the FX thread because it is also reached from server callbacks. The program ends
     * only when the dialog returns OK.
     */
    private void alert() {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    StringConfig.getValue("text.theApplicationHasFailedToStart")
            );
            if (alert.showAndWait().get() == ButtonType.OK) {
                exit();
            }
        });
    }

    /**
     * `Platform.exit` stops the toolkit and `System.exit` ends the JVM along with any remaining
     * threads.
     */
    private void exit() {
        Platform.exit();
        System.exit(0);
    }

    /**
     * Lets this window be started on its own through `Application.launch`, which skips the checks
     * that `Launch` performs.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
