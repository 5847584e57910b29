/*
 * JavaFX entry point that builds the main window. It loads the layout from an FXML resource with
 * localized strings, applies the stylesheet and icon from the folder named by the "app-theme"
 * property, and sizes a decorated window to the primary screen's visible bounds. It then shows the
 * window and attaches the hot-key handler to its scene. The stage and scene are kept in static
 * fields so other code can reach the single main window.
 */
package uz.akfadealer.desktop.app;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyManager;

public class App extends Application {

    public final static String VERSION = "1.7.0";
    public final static String NAME = "Akfa Savdo";
    /**
     * Set in start; null until the JavaFX runtime calls it.
     */
    public static Stage stage;
    public static Scene scene;
    private static AnchorPane page;
    private Screen screen = Screen.getPrimary();
    /**
     * Visible bounds leave out areas such as taskbars, and they are read once when the instance is
     * constructed.
     */
    private Rectangle2D windows = screen.getVisualBounds();

    @Override
    public void start(Stage stage) {
        try {
            App.stage = stage;
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/view/app.fxml"), StringConfig.getPropertiesFromResource());
            page = loader.<AnchorPane>load();
            scene = new Scene(page);

            // If the theme folder or file is absent, getResource returns null and the call fails,
            // which lands in the catch below.
            scene.getStylesheets().add(getClass().getResource(String.format("/themes/%s/app.css", Launch.properties.getStr("app-theme"))).toExternalForm());

            // Fill the visible area of the primary screen
            stage.initStyle(StageStyle.DECORATED);
            stage.setX(windows.getMinX());
            stage.setY(windows.getMinY());
            stage.setWidth(windows.getWidth());
            stage.setHeight(windows.getHeight());
            stage.getIcons().addAll(new Image(getClass().getResourceAsStream(String.format("/themes/%s/icon.png", Launch.properties.getStr("app-theme")))));
            stage.setScene(scene);
            stage.show();
            HotKeyManager.getInstance().registerHandler(scene);

        } catch (Exception ex) {
            // Any failure (FXML, stylesheet, icon) is only printed, so the window may stay unshown
            // while the process keeps running.
            System.out.println("App Initialization Error!" + ex);
        }
    }

    public static void main(String[] args) {
        // The arguments given to main are not forwarded to the JavaFX application.
        Application.launch(App.class, (String[]) null);
    }
}
