/*
 * A wizard page that registers this computer as a terminal for the current dealer. The user types
 * a PC name of at most 16 characters. A read-only field shows the activation key built from the
 * hardware code. The page's authentication button stays disabled until the trimmed name is
 * non-empty. Pressing it sends the dealer code and name through AuthenticationUtil.getApiTerminal.
 * On success the returned terminal is saved locally, and if it is ACTIVE, AuthenticationUtil.start
 * is queued; a failure is logged and its message shown.
 */
package uz.akfadealer.desktop.app;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.OSUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

class TerminalAuthenticationPage extends WizardPage {

    public TerminalAuthenticationPage() {
        super(StringConfig.getValue("auth.terminal.form.header"), false, true);
    }

    @Override
    Parent getContent() {
        TextField txtPCName = new TextField();
        txtPCName.textProperty().addListener((observable, oldValue, newValue) -> {
            // Any edit that would make the name longer than 16 characters is undone by restoring
            // the previous text, so pasting 17 characters leaves the field as it was.
            if (newValue.length() > 16) {
                txtPCName.setText(oldValue);
            }
        });
        // A non-editable TextField still lets the user select and copy the key, which a Label
        // would not.
        TextField txtActivationKey = new TextField(StringConfig.getValue("auth.dealer.form.activation.key") + ": " + OSUtils.getHardwareCode());
        txtActivationKey.setEditable(false);
        txtActivationKey.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0 20 0 0; -fx-font-size: 12px;");

        // The binding re-evaluates on every text change, and whitespace-only names count as empty,
        // so "   " keeps the button disabled.
        authenticationButton.disableProperty().bind(Bindings.createBooleanBinding(() -> txtPCName.getText().trim().isEmpty(), txtPCName.textProperty()));
        authenticationButton.setOnAction(event -> {
            Tdealer dealer = AuthenticationUtil.getDealer();
            // A missing dealer does not stop the request; a null code is sent instead.
            String dealerCode = dealer != null ? dealer.getDealerCode() : null;
            String pcName = txtPCName.getText().trim();
            AuthenticationUtil.getApiTerminal(dealerCode, pcName, new AppRunLaterCallback<Tterminal>() {
                @Override
                public void laterSuccess(Tterminal result) {
                    // The terminal is stored whatever its status, so an inactive one is still
                    // recorded locally.
                    AuthenticationUtil.saveTerminal(result);
                    if (result.getStatus() == EntityStatus.ACTIVE) {
                        AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.activeInServerAndLocale"));
                        // Platform.runLater puts the start call on the JavaFX application thread.
                        Platform.runLater(() -> AuthenticationUtil.start());
                    } else {
                        AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.inactiveInServerAndLocale"));
                    }
                }

                @Override
                public void laterFailure(ErrorInfo error) {
                    AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.noExistInServer"));
                    // The dialog is also queued with Platform.runLater so it is shown on the
                    // JavaFX application thread.
                    Platform.runLater(() -> Message.info(error.getMessage()));
                }
            });
        });
        return new VBox(5, new Label(StringConfig.getValue("auth.terminal.form.pcName")), txtPCName, txtActivationKey);
    }
}
