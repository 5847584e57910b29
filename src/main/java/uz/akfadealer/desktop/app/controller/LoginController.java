/*
 * JavaFX controller for the login window. It checks the typed login and then the password through
 * LoginService. On success it builds the session-wide AppManager from the dealer's users,
 * currency, terminal and settings, and loads the string bundle for the dealer's language. It then
 * opens the main App window and closes the login stage. Pressing Enter in the password field runs
 * the same path as the login action, and the window buttons act on the shared static Login.stage.
 */
package uz.akfadealer.desktop.app.controller;

import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.DealerUserService;
import uz.akfadealer.desktop.app.service.LoginService;
import uz.akfadealer.desktop.app.service.TerminalService;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Field;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.util.OSUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

public class LoginController {

    /**
     * Each controller instance creates its own services, which only login and finishLogin use.
     */
    private LoginService loginService = new LoginService();
    private CurrencyService currencyService = new CurrencyService();
    private DealerUserService dealerUserService = new DealerUserService();
    private DealerService dealerService = new DealerService();
    private TerminalService terminalService = new TerminalService();
    private DealerSettingService dealerSettingService = new DealerSettingService();

    @FXML
    private TextField txtLogin;

    @FXML
    private PasswordField psPassword;

    @FXML
    private Label lbErrorLogin;

    @FXML
    private Hyperlink hlTechnicalSupport;

    @FXML
    void login(ActionEvent event) {

            String login = txtLogin.getText();
            String pass = psPassword.getText();

            // The login is checked before the password so the two failures can show different
            // messages. An unknown or inactive user marks the login field, a wrong password marks
            // the password field, and each failure returns without leaving the window.
            if (loginService.authenticateLogin(login)) {
                if (loginService.authenticatePassword(login, pass)) {
                   // The user record is loaded only after both checks pass; its id is what
                   // finishLogin uses to load the user property.
                   DealerUser user = loginService.userLogged(login);
                    finishLogin(user);
                    return;
                }
                lbErrorLogin.setText("Incorrect password, check the values!");
                Field.errorLogin(psPassword);
                return;
            }
            lbErrorLogin.setText("User does not exist or inactive!");
            Field.errorLogin(txtLogin);
    }

    private void finishLogin(DealerUser user) {
        AppManager.Builder builder = new AppManager.Builder();
        // Every value is read from the services once, at login time, and held in the built
        // AppManager; the terminal is looked up by this machine's hardware code and the latest
        // currency rates are taken as of the current date.
        builder
                .user(dealerUserService.userProperty(user.getId()))
                .currency(currencyService.getDefaultCurrencyProperty())
                .dealer(dealerService.getDealerProperty())
                .terminal(terminalService.get(OSUtils.getHardwareCode()))
                .latestCurrencyRates(currencyService.getLastCurrencyRate(new Date()))
                .clientDebtLimits(dealerSettingService.getDealerClientDebtsAsMap())
                .currencyRateByDateSettingForInvoice(dealerSettingService.getCurrencyRateByDateSettingForDealer(
                        TdealerSetting.SettingType.CURRENCY_RATE_BY_INVOICE_DATE_OR_TODAY))
                .currencyRateByDateSettingForPayment(dealerSettingService.getCurrencyRateByDateSettingForDealer(
                        TdealerSetting.SettingType.CURRENCY_RATE_BY_PAYMENT_DATE_OR_TODAY))
                .salesTypeSettingForClientDebt(dealerSettingService.getSalesTypeSettingForClientDebt(
                        TdealerSetting.SettingType.MAIN_CURRENCY_FOR_CLIENT_DEBT))
                .amountScale(dealerSettingService.getAmountRoundingScale())
                .amountRoundingMode(dealerSettingService.getAmountRoundingMode())
                .appLanguage(dealerSettingService.getAppLocale())
                .build();

        // This reads the language through AppManager.getInstance(), so it relies on the build()
        // call above. It also runs before App starts, so the main window's texts come from the
        // dealer's locale.
        StringConfig.bundle = StringConfig.getPropertiesFromResource(AppManager.getInstance().getAppLanguage());
        new App().start(new Stage());
        CurrencyUtils.updateDF();
        // The login stage is closed only after the main window has been started.
        Login.stage.close();
    }

    @FXML
    void linkAkfa(ActionEvent event) {
        Link.address("https://vendor.example/");
    }

    @FXML
    void linkOnlineOrder(ActionEvent event) {
        Link.address("https://orders.example:7778");
    }

    @FXML
    void linkTelegram(ActionEvent event) {
        Link.address("https://t.me/example_support");
    }

    @FXML
    void minimize(ActionEvent event) {
        Login.stage.setIconified(true);
    }

    @FXML
    void close(ActionEvent event) {
        Login.stage.close();
    }

    @FXML
    void initialize() {
        access(psPassword);
        // The support hyperlink text comes from the bundle entry text.technicalSupport, filled
        // with the phone number.
        hlTechnicalSupport.setText(StringConfig.formatValue("text.technicalSupport", "+000(00)-555-01-00"));
    }

    private void access(PasswordField pass) {
        pass.setOnKeyReleased((KeyEvent keyEvent) -> {
            // Only Enter triggers a login; passing null works because login never reads its event
            // argument.
            if (keyEvent.getCode() == KeyCode.ENTER) login(null);
        });
    }
}
