/*
 * A JavaFX screen that creates or edits an expense account, held as a DealerClientProperty. The
 * constructor loads the FXML layout with this object as both root and controller. onCreate wires
 * listeners that copy every field edit into the property in dealerClientProperty. onStart then
 * fills that property, either by loading the id passed under "account" or by building a new
 * expense account. Save works out the currency and rate pair, then inserts or edits the account
 * and hands it back to the caller in a result bundle before closing.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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

import uz.akfadealer.desktop.app.entity.DealerClient;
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
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class ExpenseAddOrEditController extends NavigateScreen.Screen {

    @FXML
    private Label lbTitle;
    @FXML
    private TextField txtName;
    @FXML
    private TextArea txtInfo;
    @FXML
    private CheckBox chActive;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnCancel;
    @FXML
    private ComboBox<CurrencyProperty> cbCurrency;
    @FXML
    private TextField txtOpeningBalance;
    @FXML
    private CheckBox chCurrency;

    private DealerClientService dealerClientService;
    /**
     * Holds the account shown in the form. Putting a new value here refills the fields through
     * setValues.
     */
    private ObjectProperty<DealerClientProperty> dealerClientProperty;

    private CurrencyService currencyService;
    /**
     * Mirrors the currency combo; saveOrUpdate looks up the rate by this sid, not by the
     * property's own currency.
     */
    private ObjectProperty<CurrencyProperty> selectedCurrency;

    public ExpenseAddOrEditController() {
        dealerClientService = new DealerClientService();
        dealerClientProperty = new SimpleObjectProperty<>();

        currencyService = new CurrencyService();
        selectedCurrency = new SimpleObjectProperty<>();

        try {
            // setRoot(this) needs the FXML root to be fx:root. If loading fails, only an error
            // message is shown and the @FXML fields stay null.
            FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/view/expense_add.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {

        // Fires only on a real change, and a null value leaves the fields as they were.
        dealerClientProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                setValues(newValue);
            }
        });

        btnSave.setOnAction(event -> saveOrUpdate());

        btnCancel.setOnAction(event -> finish());

        // These listeners call dealerClientProperty.get() with no null check, so onStart must set
        // a property before any field can be edited.
        txtName.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPrintableName(newValue);
            // The save button's state is worked out again only when the name changes, from
            // populateForAccount.
            updateSaveButton();
        });

        txtInfo.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setInfo(newValue);
        });

        chActive.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                dealerClientProperty.get().setStatus(EntityStatus.ACTIVE);
            } else {
                dealerClientProperty.get().setStatus(EntityStatus.PASSIVE);
            }
        });


        // The combo starts disabled; the chCurrency listener below turns it on and off.
        cbCurrency.setDisable(true);
        cbCurrency.setCellFactory(param -> new MyComboBoxItem<>());
        cbCurrency.setConverter(new MyComboBoxConverter<>());
        cbCurrency.setButtonCell(new MyComboBoxItem<>());
        cbCurrency.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));
        List<CurrencyProperty> currencyProperties = currencyService.getListCurrency();
        if (!currencyProperties.isEmpty()) {
            // This runs before the value listener is attached, so the preselected first currency
            // is not written into the property; saveOrUpdate falls back to the same first item.
            cbCurrency.setValue(currencyProperties.get(0));
            selectedCurrency.set(currencyProperties.get(0));
        }
        cbCurrency.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedCurrency.setValue(newValue);
            // Save needs a balance beside the currency, as on the edit path.
            if (dealerClientProperty.get().getOpeningBalance() == null) dealerClientProperty.get().setOpeningBalance(BigDecimal.ZERO);
            // Each combo change also sets the account's currency and gives it a zero balance if
            // none is set.
            dealerClientProperty.get().setCurrency(newValue);
        });


        chCurrency.selectedProperty().addListener((observable, oldValue, newValue) -> {
            cbCurrency.setDisable(!newValue);
        });
    }


    private void setValues(DealerClientProperty client) {
        txtName.setText(client.getPrintableName());
        txtInfo.setText(client.getInfo());
        // A client with no currency keeps whatever the combo already shows. A change here fires
        // the combo listener, which writes the currency back into the property.
        if (client.getCurrency() != null) cbCurrency.setValue(client.getCurrency());
        // Any status other than PASSIVE, null included, shows the account as active.
        if (client.getStatus() == EntityStatus.PASSIVE) {
            chActive.setSelected(false);
        } else {
            chActive.setSelected(true);
        }
    }

    private void updateSaveButton() {
        if (dealerClientProperty.get().populateForAccount().get()) {
            btnSave.setDisable(false);
        } else {
            btnSave.setDisable(true);
        }
    }

    @Override
    public void onStart() {
        clear();
        // "account" carries the id to edit. If "checkedType" is present, whatever its value, the
        // account is marked IN_PROCESS.
        if (this.getIntent().getBundle().has("account")) {
            DealerClientProperty property = dealerClientService.getClient(this.getIntent().getBundle().getLong("account"));
            if (property != null) {
                if (this.getIntent().getBundle().has("checkedType")) {
                    property.setCheckedType(DealerClient.CheckedType.IN_PROCESS);
                }
                // Saved expenses carry a currency, and Save needs a balance beside it.
                if (property.getOpeningBalance() == null) property.setOpeningBalance(BigDecimal.ZERO);
                dealerClientProperty.setValue(property);
                lbTitle.setText(StringConfig.getValue("title.accounts.expenses.edit"));
            } else {
                // An id that loads nothing closes the screen.
                finish();
            }
        } else {
            lbTitle.setText(StringConfig.getValue("title.accounts.expenses.create"));

            // saveOrUpdate inserts any account whose id is not above zero.
            DealerClientProperty property = new DealerClientProperty();
            property.setAccountType(DealerClient.AccountType.EXPENSE);
            dealerClientProperty.setValue(property);
        }
    }


    @Override
    public void onDispose() {

    }


    private void saveOrUpdate() {
        DealerClientProperty clientProperty = dealerClientProperty.get();

        // The alt currency is sent with only its sid filled in.
        CurrencyProperty altCurrencyDto = new CurrencyProperty();
        if (clientProperty.getCurrency() == null) {
            // With an empty list the currency stays null.
            CurrencyProperty defaultCurrency = cbCurrency.getItems().isEmpty() ? null : cbCurrency.getItems().get(0);
            clientProperty.setCurrency(defaultCurrency);
        }
        // The rate is the latest one as of now for the selected currency.
        CurrencyRateProperty currencyRate = currencyService.getLastCurrencyRate(new Date(), selectedCurrency.get().getSid());

        // The rate's direction decides which side of the pair gets the value one
        if (Objects.equals(clientProperty.getCurrency().getSid(), currencyRate.getFromCurrency().getSid())) {
            // Example: a rate of 12500 from A to B. An account in A gets currencyVal 1,
            // altCurrencyVal 12500 and alt currency B. An account in B gets currencyVal 12500,
            // altCurrencyVal 1 and alt currency A.
            clientProperty.setCurrencyVal(BigDecimal.ONE);
            clientProperty.setAltCurrencyVal(currencyRate.getRate());
            altCurrencyDto.setSid(currencyRate.getToCurrency().getSid());
            clientProperty.setAltCurrency(altCurrencyDto);
        } else {
            clientProperty.setCurrencyVal(currencyRate.getRate());
            clientProperty.setAltCurrencyVal(BigDecimal.ONE);
            altCurrencyDto.setSid(currencyRate.getFromCurrency().getSid());
            clientProperty.setAltCurrency(altCurrencyDto);
        }


        if (clientProperty != null) {
            // An id above zero means a stored account, so it is edited; otherwise it is inserted.
            if (clientProperty.getId() > 0) {
                if (dealerClientService.edit(clientProperty)) {
                    Note.info(StringConfig.getValue("text.updated"));
                    Bundle bundle = new Bundle();
                    // The caller gets the saved property under "responseData" before the screen
                    // closes with finish(0).
                    bundle.put("responseData", clientProperty);
                    this.setResult(bundle);
                    finish(0);
                } else {
                    Note.alert(StringConfig.getValue("err.db.saveOrUpdate"));
                }
            } else {
                Long id = dealerClientService.insert(clientProperty);
                if (id != null) {
                    Note.info(StringConfig.getValue("text.created"));
                    // The generated id is copied in so the returned property matches the stored
                    // row.
                    clientProperty.setId(id);
                    Bundle bundle = new Bundle();
                    bundle.put("responseData", clientProperty);
                    this.setResult(bundle);
                    finish(0);
                } else {
                    // On failure the screen stays open with the user's input still in the fields.
                    Note.alert(StringConfig.getValue("err.db.insert"));
                }
            }
        }
    }

    /**
     * Has an empty body, so the fields keep any earlier values until setValues overwrites them.
     * The combo keeps its current value when the account has no currency.
     */
    private void clear() {

    }
}
