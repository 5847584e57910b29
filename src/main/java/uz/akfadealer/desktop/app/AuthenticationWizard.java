package uz.akfadealer.desktop.app;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * First-run window: step 0 asks for the database host, 1 registers the dealer, 2 the terminal.
 * The pages of steps 1 and 2 finish through AuthenticationUtil.start(); below the page the
 * AuthenticationData log tells the user how the checks went.
 */
class AuthenticationWizard extends BorderPane {

    AuthenticationWizard(Stage stage, int step) {
        // AuthenticationUtil.start() closes Launch.stage when the wizard is done.
        Launch.stage = stage;
        // The ListView shows the shared list itself, so lines logged before this window opened are
        // shown too.
        ListView<String> log = new ListView<>(AuthenticationData.instance.lines);
        log.setPrefHeight(80);
        // Scrolls to the newest line on every change of the log.
        log.getItems().addListener((ListChangeListener<String>) change -> log.scrollTo(log.getItems().size() - 1));
        setBottom(log);
        navTo(step);
    }

    void navTo(int step) {
        // Any step other than 0 or 1 opens the terminal page.
        setCenter(step == 0 ? new DatabasePage() : step == 1 ? new DealerAuthenticationPage() : new TerminalAuthenticationPage());
    }

    /**
     * Saves a reachable database host and then runs the start of Launch again (splash, migrations,
     * dealer and terminal checks) in place of this window.
     */
    private static class DatabasePage extends WizardPage {

        DatabasePage() {
            super(StringConfig.getValue("auth.db.form.header"), true, true);
        }

        @Override
        Parent getContent() {
            // Starts from the saved db-host value.
            TextField txtHost = new TextField(Launch.properties.getStr("db-host"));
            authenticationButton.setOnAction(event -> {
                // Leading and trailing spaces are dropped before the check.
                String host = txtHost.getText().trim();
                // Disabled so the check cannot be started twice while it runs.
                authenticationButton.setDisable(true);
                // The reachability check runs off the JavaFX thread so the window stays
                // responsive; its result comes back through runLater.
                new Thread(() -> {
                    boolean available = AuthenticationUtil.isDatabaseAvailable(host);
                    Platform.runLater(() -> {
                        authenticationButton.setDisable(false);
                        // When the host is unreachable the button is only enabled again.
                        if (available) {
                            restart();
                        }
                    });
                }).start();
            });
            return new VBox(5, new Label(StringConfig.getValue("auth.db.form.host")), txtHost);
        }

        private void restart() {
            try {
                // The new Launch opens its own stage first. If it throws, this window stays open
                // and the error goes to the log.
                new Launch().start(new Stage());
                getScene().getWindow().hide();
            } catch (Exception ex) {
                AuthenticationData.instance.log(getClass(), ex.toString());
            }
        }
    }
}
