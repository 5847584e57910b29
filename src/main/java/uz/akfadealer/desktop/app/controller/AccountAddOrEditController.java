/*
 * Screen for creating or editing an account, held as a DealerClientProperty with type, currency,
 * opening balance and active flag. onCreate wires each form control so every change is written
 * into the held property and Save is re-checked. onStart clears the form, then loads an existing
 * account from the bundle's "account" id or makes a new property. Replacing the property fires
 * setValues, which fills the controls. Saving takes currency values from the latest exchange rate,
 * then edits or inserts by id and returns the property under "responseData".
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.DealerClient.AccountType;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.RegexUtil;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class AccountAddOrEditController extends NavigateScreen.Screen {

    @FXML
    private Label lbTitle;

    @FXML
    private TextField txtName;

    @FXML
    private TextArea txtInfo;

    @FXML
    private CheckBox chActive;

    @FXML
    private TextField txtOpeningBalance;

    @FXML
    private ComboBox<AccountType> cbAccountType;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private ComboBox<CurrencyProperty> cbCurrency;

    private DealerClientService dealerClientService = new DealerClientService();
    private CurrencyService currencyService = new CurrencyService();
    /**
     * The account being edited; all control listeners write into whatever property this holds, so
     * it must be set by onStart before the user edits, and replacing it repopulates the form.
     */
    private ObjectProperty<DealerClientProperty> dealerClientProperty = new SimpleObjectProperty<>();
    /**
     * Mirrors the currency combo's value; saveOrUpdate reads its sid to look up an exchange rate.
     */
    private ObjectProperty<CurrencyProperty> selectedCurrency = new SimpleObjectProperty<>();

    public AccountAddOrEditController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/account_add.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        dealerClientProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                setValues(newValue);
            }
        });
        cbAccountType.setConverter(new MyComboBoxConverter<>());
        cbAccountType.setButtonCell(new MyComboBoxItem<>());
        cbAccountType.setCellFactory(param -> new MyComboBoxItem<>());
        btnSave.setOnAction(event -> saveOrUpdate());
        btnCancel.setOnAction(event -> finish());
        cbAccountType.setCellFactory(param -> new MyComboBoxItem<AccountType>());
        cbAccountType.setButtonCell(new MyComboBoxItem<>());
        cbCurrency.setConverter(new MyComboBoxConverter<>());
        // Currency choices are loaded once when the screen is created, not again on each onStart.
        cbCurrency.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));
        cbCurrency.valueProperty().addListener((observable, oldValue, newValue) -> selectedCurrency.setValue(newValue));
        // Only BANK, CASH and DISCOUNT are offered as account types.
        cbAccountType.setItems(FXCollections.observableArrayList(AccountType.BANK, AccountType.CASH, AccountType.DISCOUNT));
        txtName.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPrintableName(newValue);
            updateSaveButton();
        });
        // Type changes go through checkForChangeAccountType, which may refuse them and restore the
        // previous selection.
        cbAccountType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> checkForChangeAccountType(oldValue, newValue));
        txtInfo.textProperty().addListener((observable, oldValue, newValue) -> dealerClientProperty.get().setInfo(newValue));
        txtOpeningBalance.textProperty().addListener((observable, oldValue, newValue) -> {
            // The property's balance is updated only when RegexUtil.matches accepts the new text
            // as a signed decimal, with empty text stored as null; Save is re-checked either way.
            boolean match = RegexUtil.matches(oldValue, newValue, RegexUtil.DECIMAL_WITH_MINUS, txtOpeningBalance);
            if (match) {
                dealerClientProperty.get().setOpeningBalance(StringUtil.isNullEmpty(newValue) ? null : new BigDecimal(newValue));
            }
            updateSaveButton();
        });
        cbCurrency.valueProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setCurrency(newValue);
            updateSaveButton();
        });
        // Ticking stores ACTIVE and unticking stores PASSIVE; no other status can be set from this
        // form.
        chActive.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                dealerClientProperty.get().setStatus(EntityStatus.ACTIVE);
            } else {
                dealerClientProperty.get().setStatus(EntityStatus.PASSIVE);
            }
        });
    }

    /**
     * For a saved account (id > 0) whose type really changes, the service returns counts of linked
     * records. With a three-element result, any non-zero count blocks the change. For example, {2,
     * 0, 1} puts the invoice and from-payment lines in the alert and reselects the old type. A
     * result of any other length leaves the stored type untouched. Accounts without a positive id
     * take the new type unchecked.
     */
    private void checkForChangeAccountType(AccountType oldValue, AccountType newValue) {
        if (dealerClientProperty.get().getId() > 0) {
            if (dealerClientProperty.get().getAccountType() != newValue) {
                long[] checker = dealerClientService.checkForDeleteOrChangeAccountType(dealerClientProperty.get());
                if (checker.length == 3) {
                    boolean canChangeType = true;
                    String error = StringConfig.getValue("dealerClient.has-active-for-change-type") + "\n";
                    if (checker[0] != 0) {
                        error += StringConfig.formatValue("dealerClient.has-active-invoice", checker[0]) + "\n";
                        canChangeType = false;
                    }
                    if (checker[1] != 0) {
                        error += StringConfig.formatValue("dealerClient.has-active-to-payment", checker[1]) + "\n";
                        canChangeType = false;
                    }
                    if (checker[2] != 0) {
                        error += StringConfig.formatValue("dealerClient.has-active-from-payment", checker[2]) + "\n";
                        canChangeType = false;
                    }
                    if (!canChangeType) {
                        Message.alert(error);
                        // Reselecting the old value fires this method again, but that value equals
                        // the stored type, so the second call skips the service check.
                        cbAccountType.getSelectionModel().select(oldValue);
                        return;
                    } else {
                        dealerClientProperty.get().setAccountType(newValue);
                    }
                }
            }
        } else {
            dealerClientProperty.get().setAccountType(newValue);
        }
        updateSaveButton();
    }

    /**
     * Each setText or select here fires the listeners in onCreate, which write the same values
     * back into the property. A missing account type is shown as CASH, and through the type
     * listener CASH is also stored. Any status other than PASSIVE ticks Active.
     */
    private void setValues(DealerClientProperty client) {
        txtName.setText(client.getPrintableName());
        txtInfo.setText(client.getInfo());
        cbAccountType.getSelectionModel().select(client.getAccountType() != null ? client.getAccountType() : AccountType.CASH);
        cbCurrency.getSelectionModel().select(client.getCurrency());
        txtOpeningBalance.setText(client.getOpeningBalance() == null ? "" : client.getOpeningBalance().toString());
        if (client.getStatus() == EntityStatus.PASSIVE) {
            chActive.setSelected(false);
        } else {
            chActive.setSelected(true);
        }
    }

    /**
     * Save is enabled exactly when populateForAccount reports the held property as complete.
     */
    private void updateSaveButton() {
        if (dealerClientProperty.get().populateForAccount().get()) {
            btnSave.setDisable(false);
        } else {
            btnSave.setDisable(true);
        }
    }

    @Override
    public void onStart() {
        // Clearing first stops values from a previous visit from lingering before the new account
        // is loaded.
        clear();
        if (getIntent().getBundle().has("account")) {
            DealerClientProperty property = dealerClientService.getClient(getIntent().getBundle().getLong("account"));
            if (property != null) {
                // The "checkedType" key, whatever its value, marks the loaded account IN_PROCESS.
                if (getIntent().getBundle().has("checkedType")) {
                    property.setCheckedType(DealerClient.CheckedType.IN_PROCESS);
                }
                dealerClientProperty.setValue(property);
                lbTitle.setText(StringConfig.getValue("label.account.update"));
                // Without CHANGE_OPENING_BALANCE permission the balance field is locked; this
                // applies only when editing an existing account.
                txtOpeningBalance.setDisable(!AppManager.getInstance().hasPermission(Permission.CHANGE_OPENING_BALANCE));
            } else {
                // An id that no longer loads closes the screen instead of showing an empty form.
                finish();
            }
        } else {
            lbTitle.setText(StringConfig.getValue("label.account.create"));
            DealerClientProperty property = new DealerClientProperty();
            dealerClientProperty.setValue(property);
        }
    }

    /**
     * The rate is looked up for the chosen currency as of now. Whichever side of the rate that
     * currency is on gets value 1 and the other side gets the rate. With rate 12000 and the chosen
     * currency as from-side, currencyVal is 1 and altCurrencyVal 12000. As to-side it is the
     * reverse. With no rate the currency fields stay as the form set them.
     */
    private void saveOrUpdate() {
        DealerClientProperty clientProperty = dealerClientProperty.get();
        CurrencyRateProperty currencyRate = currencyService.getLastCurrencyRate(new Date(), selectedCurrency.getValue().getSid());
        if (currencyRate != null) {
            if (currencyRate.getFromCurrency().getSid() == selectedCurrency.get().getSid()) {
                clientProperty.setCurrency(currencyRate.getFromCurrency());
                clientProperty.setAltCurrency(currencyRate.getToCurrency());
                clientProperty.setCurrencyVal(BigDecimal.ONE);
                clientProperty.setAltCurrencyVal(currencyRate.getRate());
            } else {
                clientProperty.setCurrency(currencyRate.getToCurrency());
                clientProperty.setAltCurrency(currencyRate.getFromCurrency());
                clientProperty.setCurrencyVal(currencyRate.getRate());
                clientProperty.setAltCurrencyVal(BigDecimal.ONE);
            }
        }

        if (clientProperty != null) {
            // A positive id means the record already exists and is edited. Otherwise it is
            // inserted, and the generated id is copied back before the property is returned to the
            // caller.
            if (clientProperty.getId() > 0) {
                if (dealerClientService.edit(clientProperty)) {
                    Note.info(StringConfig.getValue("text.updated"));
                    Bundle bundle = new Bundle();
                    bundle.put("responseData", clientProperty);
                    setResult(bundle);
                    finish(0);
                } else {
                    Note.alert(StringConfig.getValue("err.db.saveOrUpdate"));
                }
            } else {
                Long id = dealerClientService.insert(clientProperty);
                if (id != null) {
                    Note.info(StringConfig.getValue("text.created"));
                    clientProperty.setId(id);
                    Bundle bundle = new Bundle();
                    bundle.put("responseData", clientProperty);
                    setResult(bundle);
                    finish(0);
                } else {
                    Note.alert(StringConfig.getValue("err.db.insert"));
                }
            }
        }
    }

    /**
     * On a repeat visit these resets pass through the listeners into the previously held property,
     * including a type change to null that goes through checkForChangeAccountType.
     */
    private void clear() {
        lbTitle.setText("");
        txtName.setText("");
        txtInfo.setText("");
        txtOpeningBalance.setText("");
        cbAccountType.getSelectionModel().clearSelection();
        cbCurrency.getSelectionModel().clearSelection();
    }

    @Override
    public void onDispose() {

    }
}
