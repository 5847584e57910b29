/*
 * Wizard page that asks for a dealer code and a PC name. On the button press it requests the
 * dealer from the server, saves it, and reads the stored copy back. If that dealer is active, it
 * either moves the wizard to page 2 when this machine has no stored terminal, or finishes setup
 * through AuthenticationUtil.start. An inactive dealer is only logged; a request failure is logged
 * and its message shown to the user.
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
import uz.akfadealer.desktop.common.util.StringConfig;

class DealerAuthenticationPage extends WizardPage {

    public DealerAuthenticationPage() {
        super(StringConfig.getValue("auth.dealer.form.header"), false, true);
    }

    @Override
    Parent getContent() {

        TextField txtDealerCode = new TextField();
        TextField txtPCName = new TextField();

        // The button is enabled only while both fields hold non-blank text, and it is recomputed
        // on every edit of either field.
        authenticationButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return txtDealerCode.getText().trim().isEmpty()
                    || txtPCName.getText().trim().isEmpty();
        }, txtDealerCode.textProperty(), txtPCName.textProperty()));

        authenticationButton.setOnAction(event -> {
            String dealerCode = txtDealerCode.getText().trim();
            String pcName = txtPCName.getText().trim();
            AuthenticationUtil.getApiDealer(dealerCode, pcName, new AppRunLaterCallback<Tdealer>() {
                @Override
                public void laterSuccess(Tdealer result) {
                    AuthenticationUtil.saveDealer(result);
                    // Status is checked on the stored copy, not on the API result, so the decision
                    // reflects what was saved locally.
                    Tdealer dealer = AuthenticationUtil.getDealer();
                    if (dealer.getStatus() == EntityStatus.ACTIVE) {
                        AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.dealer.activeInServerAndLocale"));
                        Tterminal terminal = AuthenticationUtil.getTerminal();
                        if (terminal == null) {
                            AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.noExistInServerAndLocale"));
                            // UI changes are posted to the JavaFX application thread with
                            // Platform.runLater rather than run inside the callback.
                            Platform.runLater(() -> DealerAuthenticationPage.this.navTo(2));
                        } else {
                            AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.activeInServerAndLocale"));
                            Platform.runLater(() -> AuthenticationUtil.start());
                        }
                    } else {
                        // No navigation and no message here, so the user stays on this page with
                        // only a log entry.
                        AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.dealer.inactiveInServerAndLocale"));
                    }
                }

                @Override
                public void laterFailure(ErrorInfo error) {
                    AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.dealer.noExistInServer"));
                    // The server's error text is shown in a dialog through Message.info.
                    Platform.runLater(() -> Message.info(error.getMessage()));
                }
            });
        });

        return new VBox(5,
                        new Label(StringConfig.getValue("auth.dealer.form.dealerCode")),
                        txtDealerCode,
                        new Label(StringConfig.getValue("auth.dealer.form.pcName")),
                        txtPCName
                );
    }
}
