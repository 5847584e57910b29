package uz.akfadealer.desktop;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.controller.SyncController;
import uz.akfadealer.desktop.app.property.ui.UIProgressBarProperty;
import uz.akfadealer.desktop.common.util.Modul;

/**
 * Brings a test to where a person is after the first start: a clean database, dealer D001 and this
 * PC registered through the stand-in with the program's wizard, and admin logged in through the
 * login window, with the main window open.
 */
public class TestApp {

    public static final String DEALER_CODE = "D001";

    public static void login() throws Exception {
        register();
        App.stage = null;
        loginAs("admin", "1");
        TestFx.await(() -> App.stage != null && App.stage.isShowing());
    }

    /**
     * Starts the program on an empty database (splash, migration), runs wizard steps 1 and 2 and
     * waits for the login window.
     */
    public static void register() throws Exception {
        Login.stage = null;
        TestFx.run(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close()));
        TestDb.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        Launch.apiBuilder(null);
        Launch.stage = null;
        TestFx.call(() -> {
            new Launch().start(new Stage());
            return null;
        });
        TestFx.await(() -> Launch.stage != null && Launch.stage.isShowing());
        Stage stage = Launch.stage;
        fill(stage, DEALER_CODE, "TEST-PC");
        // step 2 is skipped when the server already lists this PC among the dealer's terminals
        TestFx.await(() -> loginShown() || stage.getScene().getRoot().lookupAll(".text-field").stream().anyMatch(f -> !((TextField) f).isEditable()));
        if (!TestFx.call(TestApp::loginShown)) {
            fill(stage, "TEST-PC");
        }
        TestFx.await(TestApp::loginShown);
    }

    private static boolean loginShown() {
        return Login.stage != null && Login.stage.isShowing();
    }

    /**
     * Types the login and password into the open login window and presses its button.
     */
    public static void loginAs(String login, String password) throws Exception {
        TestFx.run(() -> {
            Node root = Login.stage.getScene().getRoot();
            ((TextField) root.lookup(".text-field")).setText(login);
            ((PasswordField) root.lookup(".password-field")).setText(password);
            root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getOnAction() != null && b.getStyleClass().size() == 1).findFirst().get().fire();
        });
    }

    /**
     * Fills the text fields of a wizard page in order and presses its OK button.
     */
    public static void fill(Stage stage, String... texts) throws Exception {
        TestFx.run(() -> {
            Node root = stage.getScene().getRoot();
            int i = 0;
            for (Node field : root.lookupAll(".text-field")) {
                if (((TextField) field).isEditable() && i < texts.length) {
                    ((TextField) field).setText(texts[i++]);
                }
            }
            root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(Button::isDefaultButton).findFirst().get().fire();
        });
    }

    /**
     * Runs the program's synchronisation with the stand-in as the Sync screen's button does
     * (SyncController.onSync, without its messages) and waits for it: currencies, rates, products,
     * prices, discounts, settings and terminals arrive, unsynced documents are sent and marked.
     */
    public static void sync() throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        Method onSync = SyncController.class.getDeclaredMethod("onSync", boolean.class, UIProgressBarProperty.Callback.class);
        onSync.setAccessible(true);
        TestFx.call(() -> onSync.invoke(Modul.instanceSync(), false, (UIProgressBarProperty.Callback) done::complete));
        if (!done.get(60, TimeUnit.SECONDS)) {
            throw new AssertionError("sync failed");
        }
    }
}
