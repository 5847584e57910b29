/*
 * Provides a JavaFX form screen for entering, editing or deleting a withdraw-money receipt that
 * moves an amount between an account picked in cbAccounts and a client picked in cbClient. The
 * constructor loads the view with this object as root and controller, and onCreate wires the
 * combos, listeners and amount formatter. onStart then clears the form and fills it from the
 * intent: from an existing receipt under PAYMENT, or as a new entry of the type under
 * "paymentType". Selection, date, amount and currency changes feed the observable fields and call
 * updateSaveButton, which also checks the client's balance. saveOrEdit copies those fields into a
 * PaymentReceiptProperty, sets currency values from the latest rate, and inserts or edits it
 * through the service.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.TabAndEnterHandler;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyControlListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyManager;

public class WithdrawAddOrEditController extends NavigateScreen.Screen {

    /**
     * Bundle key under which onStart expects a PaymentReceiptProperty to open for editing.
     */
    public static final String PAYMENT = "payment";

    private DealerClientService dealerClientService = new DealerClientService();
    private PaymentReceiptService paymentReceiptService = new PaymentReceiptService();
    private CurrencyService currencyService = new CurrencyService();

    @FXML
    private Label lblAccountBalance, lblTitleClient, lblTitleAccount, lblHeader, lblClientBalance;

    @FXML
    private DatePicker dpDate;

    @FXML
    private ComboBox<DealerClientProperty> cbAccounts, cbClient;

    @FXML
    private ComboBox<CurrencyProperty> cbCurrency;

    @FXML
    private TextField txtAmount;

    @FXML
    private TextArea txtInfo;

    @FXML
    private Button btnSave, btnCancel, btnDelete;

    @FXML
    private VBox vbAccountBalanceContainer, vbClientBalanceContainer;

    private ListProperty<DealerClientProperty> recipients = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Set in onStart from the edited receipt or from the "paymentType" extra; saveOrEdit stores it
     * on the receipt and switches on it to decide which combo supplies toClient and which supplies
     * fromClient.
     */
    private PaymentReceipt.Type recipientType;

    /**
     * Bound to cbClient's selection in onCreate, so it changes only through the combo and cannot
     * be set directly.
     */
    private ObjectProperty<DealerClientProperty> selectedClient = new SimpleObjectProperty<>();

    /**
     * Maps currency code to the selected client's discount balance, refilled by
     * updateClientBalance; updateSaveButton treats a missing code as zero.
     */
    private Map<String, BigDecimal> selectedClientBalanceCurrencyMap = new HashMap<>();

    private ObjectProperty<DealerClientProperty> selectedAccount = new SimpleObjectProperty<>();

    private ObjectProperty<CurrencyProperty> selectedCurrency = new SimpleObjectProperty<>();

    private ObjectProperty<CurrencyRateProperty> selectedCurrencyRate = new SimpleObjectProperty<>();

    private ObjectProperty<CurrencyProperty> altCurrency = new SimpleObjectProperty<>();

    private ObjectProperty<BigDecimal> altCurrencyValue = new SimpleObjectProperty<>();

    /**
     * Mirrors dpDate as a Date, converted with DateUtil.fromLocale by the date picker listener.
     */
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();

    /**
     * Parsed value of txtAmount; null while the field is empty, and left at its last parsed value
     * while the text is mid-edit or unparseable.
     */
    private ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();

    /**
     * Receipt being edited, or null for a new entry; an id of 0 means it has not been stored yet.
     */
    private ObjectProperty<PaymentReceiptProperty> paymentReceipt = new SimpleObjectProperty<>();


    private ComboBoxAutoComplete<DealerClientProperty> comboBoxAutoCompleteRecipients;

    private ComboBoxAutoComplete<DealerClientProperty> comboBoxAutoCompleteClients;


    /**
     * The A hotkey saves the form as the save button does, only while it is enabled. It is registered in
     * onResume and removed in onPaused, so it acts only while this screen is active.
     */
    private HotKeyListener accept = new HotKeyControlListener(KeyCode.A) {
        @Override
        protected void onAction() {
            if (!btnSave.isDisabled()) {
                saveOrEdit(paymentReceipt.get());
            }
        }
    };

    /**
     * Feeds cbAccounts' autocomplete with DISCOUNT accounts matching the typed text; the limit is
     * not passed on, and selection is handled by the selection model listeners instead of
     * selected().
     */
    private ComboBoxAutoCompleteListener<DealerClientProperty> accountTypeListener =
            new ComboBoxAutoCompleteListener<DealerClientProperty>() {
                @Override
                public List<DealerClientProperty> load(String text, int limit) {
                    return dealerClientService.list(text, DealerClient.AccountType.DISCOUNT);
                }

                @Override
                public void selected(DealerClientProperty item) {

                }
            };

    /**
     * Feeds cbClient's autocomplete with DEBITOR clients from listWithDisCard; like the account
     * listener it ignores the limit.
     */
    private ComboBoxAutoCompleteListener<DealerClientProperty> clientTypeListener =
            new ComboBoxAutoCompleteListener<DealerClientProperty>() {
                @Override
                public List<DealerClientProperty> load(String text, int limit) {
                    return dealerClientService.listWithDisCard(text, DealerClient.AccountType.DEBITOR);
                }

                @Override
                public void selected(DealerClientProperty item) {

                }
            };


    public WithdrawAddOrEditController() {
        FXMLLoader fxml;
        try {
            fxml = new FXMLLoader(getClass().getResource("/view/withdraw_add.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onStart() {
        // Resets the form first, because the same screen instance can be started again with a
        // different intent.
        clear();
        if (getIntent().getBundle().has(PAYMENT)
                && getIntent().get(PAYMENT) instanceof PaymentReceiptProperty) {
            paymentReceipt.setValue((PaymentReceiptProperty) getIntent().get(PAYMENT));
            recipientType = paymentReceipt.get().getType();
            setValues();
            // Delete is offered only for receipts already stored, which have a non-zero id.
            if(paymentReceipt.get().getId() != 0){
                btnDelete.setVisible(true);
            }else{
                btnDelete.setVisible(false);
            }
        }
        else if (getIntent().getBundle().has("paymentType")
                && getIntent().get("paymentType") instanceof PaymentReceipt.Type) {
            recipientType = (PaymentReceipt.Type) getIntent().get("paymentType");
            // A new entry preselects the DISCOUNT client returned by the service as the account.
            cbAccounts.getSelectionModel().select(dealerClientService.getClient(DealerClient.AccountType.DISCOUNT));
            btnDelete.setVisible(false);

        }
        else {
            // Without either extra there is nothing to show, so the screen closes and skips
            // initView.
            finish();
            return;
        }
        // Deferred with runLater so the focus request runs after the current layout pass.
        Platform.runLater(() -> cbAccounts.requestFocus());
        initView();
        setResult(getIntent().getBundle());
    }

    /**
     * The from and to clients are added to the combos emptied by clear() before being selected.
     * Their selection listeners then load balances. The currency is selected last, so its listener
     * calls updateSaveButton after every other field is filled.
     */
    private void setValues() {
        cbAccounts.getItems().add(paymentReceipt.get().getToClient());
        cbAccounts.getSelectionModel().select(paymentReceipt.get().getToClient());
        cbClient.getItems().add(paymentReceipt.get().getFromClient());
        cbClient.getSelectionModel().select(paymentReceipt.get().getFromClient());
        dpDate.setValue(DateUtil.toLocale(paymentReceipt.get().getDate()));
        txtAmount.setText(paymentReceipt.get().getAmount().toString());
        txtInfo.setText(paymentReceipt.get().getInfo());
        cbCurrency.getSelectionModel().select(paymentReceipt.get().getCurrency());
    }

    /**
     * The header shows the receipt id only when a receipt is being edited; the autocomplete
     * listeners are attached here on each start, after setValues has filled the combos.
     */
    private void initView() {
        String title = "";

        title = paymentReceipt.get() != null?String.format("%s : %s", StringConfig.getValue("menu.finance.withdraw.money"),
                StringConfig.formatValue("payment.edit.header", paymentReceipt.get().getId())):
                StringConfig.getValue("menu.finance.withdraw.money");

        lblHeader.setText(title);

        lblTitleAccount.setText(StringConfig.getValue("payment.column.account"));
        lblTitleClient.setText(StringConfig.getValue("payment.column.payer"));

        comboBoxAutoCompleteClients.setListener(clientTypeListener);
        comboBoxAutoCompleteRecipients.setListener(accountTypeListener);
    }


    /**
     * Runs once, before onStart, so listeners, bindings and the currency list are set up a single
     * time for every later use of the screen.
     */
    @Override
    public void onCreate() {
        cbClient.setCellFactory(listView -> new MyComboBoxItem());
        cbClient.setButtonCell(new MyComboBoxItem());
        cbClient.setConverter(new MyComboBoxConverter<>());
        cbClient.setItems(FXCollections.observableArrayList());

        comboBoxAutoCompleteClients = new ComboBoxAutoComplete<>(cbClient);

        cbAccounts.setCellFactory(listView -> new MyComboBoxItem());
        cbAccounts.setButtonCell(new MyComboBoxItem());
        cbAccounts.setConverter(new MyComboBoxConverter<>());
        cbAccounts.setItems(FXCollections.observableArrayList());

        comboBoxAutoCompleteRecipients = new ComboBoxAutoComplete<>(cbAccounts);

        cbCurrency.setConverter(new MyComboBoxConverter<>());
        cbCurrency.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));

        // Only re-checks the save button when an amount has been typed; with an empty amount the
        // button stays disabled anyway.
        cbCurrency.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            selectedCurrency.setValue((CurrencyProperty) newValue);
            if (newValue != null && !txtAmount.getText().isEmpty()) {
                updateSaveButton();
            }
        });

        selectedAccount.bind(cbAccounts.getSelectionModel().selectedItemProperty());

        selectedClient.bind(cbClient.getSelectionModel().selectedItemProperty());

        cbClient.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateClientBalance((DealerClientProperty) newValue);
            updateSaveButton();
        });

        cbAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateAccountBalance((DealerClientProperty) newValue);
            updateSaveButton();
        });

        dpDate.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            date.setValue(DateUtil.fromLocale((LocalDate) newValue));
            updateSaveButton();
        });

        // US-locale formatter whose grouping separator is a space, so 1234567.5 is shown as "1 234
        // 567.5". Input is formatted through doubleValue.
        DecimalFormat thousandSepFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = thousandSepFormatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        thousandSepFormatter.setDecimalFormatSymbols(symbols);

        // Reformat the typed amount with space-separated thousands and keep the parsed value in sync
        txtAmount.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.isEmpty()) {

                // A trailing "." with no earlier point is left as typed so the user can continue
                // with decimals; amount keeps its previous value and the save button is not
                // re-checked.
                if (newValue.endsWith(".") && !oldValue.contains(".")) {
                    return;
                }
                // A trailing comma is turned into a point. The re-entry then sees "12." after
                // "12," and returns through the check above.
                if (newValue.endsWith(",") && !oldValue.contains(".")) {
                    txtAmount.setText(newValue.replace(',', '.'));
                    return;
                }
                // Keeps "5.0" unformatted while typing, so that "5.05" can still be entered.
                if (newValue.endsWith(".0")) {
                    return;
                }
                try {
                    BigDecimal value = new BigDecimal(newValue.replaceAll(" ", ""));
                    txtAmount.setText(thousandSepFormatter.format(value.doubleValue()));

                    amount.setValue(value);
                } catch (Exception ex) {
                    // Unparseable text is replaced by the last valid amount; if there was none,
                    // the text stays as typed.
                    if (amount.get() != null) {
                        txtAmount.setText(thousandSepFormatter.format(amount.get().doubleValue()));
                    }
                }

            } else {
                txtAmount.setText("");
                amount.setValue(null);
            }
            updateSaveButton();
        });

        // Function keys pressed in the amount field are passed to the scene's key handler, so
        // screen-level shortcuts still work while this field has focus.
        txtAmount.setOnKeyPressed(event -> {
            KeyCode key = event.getCode();
            if (key.isFunctionKey()) {
                txtAmount.getScene().getOnKeyPressed().handle(event);
            }
        });

        txtInfo.setOnKeyPressed(new TabAndEnterHandler(txtInfo));

        btnSave.setOnAction(event -> saveOrEdit(paymentReceipt.get()));

        btnCancel.setOnAction(event -> {
            finish();
        });

        btnDelete.setOnAction(event -> {

            // Deleting requires the withdraw-delete permission; without it only an info note is
            // shown.
            if(!AppManager.getInstance().hasPermission(Permission.TRANSACTION_WITHDRAW_MONEY_DELETE)){
                Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
                return;
            }

            delete();
        });

        dpDate.setConverter(Time.converter);

    }

    /**
     * Asks for confirmation, then deletes only a stored receipt (non-zero id) and closes the
     * screen with result 0; an unsaved receipt just gets an error note.
     */
    private void delete() {
        Dialog.Answer currentAnswer = Message.confirm(StringConfig.getValue("payment.delete.confirm") + " ?");
        if (currentAnswer == Dialog.Answer.YES) {
            if (paymentReceipt.get() != null && paymentReceipt.get().getId() != 0) {
                paymentReceiptService.delete(paymentReceipt.get().getId());
                Note.info(StringConfig.getValue("text.deleted"));
                finish(0);
            } else {
                Note.info(StringConfig.getValue("text.payment.delete.error"));
            }
        }
    }

    private void updateAccountBalance(DealerClientProperty property) {
        // Cleared first so labels from a previous selection do not pile up; a null selection
        // leaves the container empty.
        vbAccountBalanceContainer.getChildren().clear();
        if (property == null) {
            return;
        }

        // One label is added for each per-currency entry the service returns for the account.
        List<DealerClientProperty> dealerClientProperty = dealerClientService.getClientWithDiscountBalanceByCurrency(property, null);

        for (DealerClientProperty dc : dealerClientProperty) {
            Label lbAccountBalance = new Label(CurrencyUtils.toCurrency(dc.getDiscountBalance(), dc.getCurrency()));
            lbAccountBalance.getStyleClass().add("label");
            vbAccountBalanceContainer.getChildren().add(lbAccountBalance);
        }
    }

    /**
     * Same as updateAccountBalance, but also rebuilds the currency-to-balance map that
     * updateSaveButton checks against.
     */
    private void updateClientBalance(DealerClientProperty property) {
        vbClientBalanceContainer.getChildren().clear();
        selectedClientBalanceCurrencyMap.clear();
        if (property == null) {
            return;
        }

        List<DealerClientProperty> dealerClientProperty = dealerClientService.getClientWithDiscountBalanceByCurrency(property, null);

        for (DealerClientProperty dc : dealerClientProperty) {
            selectedClientBalanceCurrencyMap.put(dc.getCurrency().getCode(), dc.getDiscountBalance());
            Label lbClientBalance = new Label(CurrencyUtils.toCurrency(dc.getDiscountBalance(), dc.getCurrency()));
            lbClientBalance.getStyleClass().add("label");
            vbClientBalanceContainer.getChildren().add(lbClientBalance);
        }
    }

    /**
     * Disables saving until client, account, date, amount and currency are all set. After that it
     * also requires the amount to be no larger than the negated client balance in the selected
     * currency.
     */
    private void updateSaveButton() {
        Boolean checkFields = selectedClient.get() != null
                && selectedAccount.get() != null
                && date.get() != null
                && amount.get() != null
                && selectedCurrency.get() != null;
        if (checkFields) {
            // Saving is disabled when the amount exceeds the negated client balance in the selected currency
            BigDecimal clientDiscountBalance =
                    (BigDecimal) MapUtils.getObject(selectedClientBalanceCurrencyMap,
                            selectedCurrency.get().getCode(),
                            BigDecimal.ZERO);
            // A withdrawal opened for editing is already in its client's balance in its own
            // currency, so its amount is added back there, as the receipt form does.
            PaymentReceiptProperty own = paymentReceipt.get();
            if (own != null && own.getId() != 0 && own.getFromClient().equals(selectedClient.get()) && own.getCurrency().equals(selectedCurrency.get())) {
                clientDiscountBalance = clientDiscountBalance.subtract(own.getAmount());
            }
            // Example: a client balance of -500 in the chosen currency gives 500, so an amount of
            // 600 disables saving and 500 allows it. A currency missing from the map gives 0, so
            // any positive amount is refused.
            btnSave.setDisable(clientDiscountBalance.multiply(BigDecimal
                    .valueOf(-1)).compareTo(amount.get()) < 0);
        } else {
            btnSave.setDisable(true);
        }
    }

    /**
     * Repeats the required-field check because the hotkey path calls this method directly; pr is
     * null for a new entry and is created here.
     */
    private void saveOrEdit(PaymentReceiptProperty pr) {
        String info = txtInfo.getText();
        if (selectedAccount.get() == null
                || selectedClient.get() == null
                || date.get() == null
                || amount.get() == null
                || selectedCurrency.get() == null) {
            Note.alert(StringConfig.getValue("empty.fields"));
            return;
        }

        // The account and the client must be different records, compared by id.
        if (selectedAccount.get().getId() == selectedClient.get().getId()) {
            Note.alert(StringConfig.getValue("payment.client"));
            return;
        }
        if (pr == null) pr = new PaymentReceiptProperty();
        pr.setDate(date.get());
        pr.setType(recipientType);
        pr.setAmount(amount.get());
        // The action type is derived from the type, so the type must be set on the line before
        // this one.
        pr.setActionType(pr.getType().getActionType());
        pr.setInfo(info);
        pr.setCurrency(selectedCurrency.get());

        // A rate is needed here, and so is a chosen currency. saveOrEdit's own null check above
        // covers the currency.
        CurrencyRateProperty currencyRate =
                currencyService.getLastCurrencyRate(date.get(), selectedCurrency.getValue().getSid());

        // Only the sid of the alternate currency is filled in.
        CurrencyProperty altCurrencyDto = new CurrencyProperty();

        // If the receipt is in the rate's source currency, its own value is 1 and the target
        // currency carries the rate. Otherwise the receipt gets the rate and the source currency
        // gets 1. Example: with a rate of 12000 from X to Y, an X receipt stores 1 and Y 12000,
        // while a Y receipt stores 12000 and X 1.
        if (Objects.equals(pr.getCurrency(), currencyRate.getFromCurrency())) {
            pr.setCurrencyVal(BigDecimal.ONE);
            altCurrencyDto.setSid(currencyRate.getToCurrency().getSid());
            pr.setAltCurrency(altCurrencyDto);
            pr.setAltCurrencyVal(currencyRate.getRate());
        } else {
            pr.setCurrencyVal(currencyRate.getRate());
            altCurrencyDto.setSid(currencyRate.getFromCurrency().getSid());
            pr.setAltCurrency(altCurrencyDto);
            pr.setAltCurrencyVal(BigDecimal.ONE);
        }

        // Stored receipts get updated-by data; new ones get only created-by.
        if (pr.getId() > 0) {
            pr.setUpdatedUser(AppManager.getInstance().getLoggedUser());
            pr.setUpdated(new Date());
        }
        else {
            pr.setCreatedUser(AppManager.getInstance().getLoggedUser());
        }

        // RECEIPT, CONTRA and WITHDRAW_MONEY all take the account as toClient and the client as
        // fromClient, while PAYMENT reverses them. Any other type leaves both sides as they were.
        switch (recipientType) {
            case RECEIPT:
                pr.setToClient(selectedAccount.get());
                pr.setFromClient(selectedClient.get());
                break;
            case PAYMENT:
                pr.setToClient(selectedClient.get());
                pr.setFromClient(selectedAccount.get());
                break;
            case CONTRA:
                pr.setFromClient(selectedClient.get());
                pr.setToClient(selectedAccount.get());
                break;
            case WITHDRAW_MONEY:
                pr.setToClient(selectedAccount.get());
                pr.setFromClient(selectedClient.get());
        }


        // After an insert the screen closes if it was opened for a result, otherwise it clears for
        // the next entry. A failed insert or edit falls through to the error note.
        if (pr.getId() == 0) {
            if (paymentReceiptService.insert(pr)) {
                Note.info(StringConfig.getValue("text.created"));
                if (isForResult()) finish(0);
                else clear();
                return;
            }
        } else if (paymentReceiptService.edit(pr)) {
            Note.info(StringConfig.getValue("text.updated"));
            finish(0);
            return;
        }
        Note.error(StringConfig.getValue("err.db.saveOrUpdate"));
    }


    /**
     * Clearing the combo selections fires their listeners, which empty the balance containers and
     * the client balance map. Resetting dpDate to today updates date through its listener.
     * paymentReceipt and recipientType are not reset here.
     */
    private void clear() {
        cbClient.getSelectionModel().clearSelection();
        cbClient.getItems().clear();
        cbAccounts.getSelectionModel().clearSelection();
        cbAccounts.getItems().clear();
        txtAmount.setText("");
        txtInfo.setText("");
        dpDate.setValue(LocalDate.now());
        cbCurrency.getSelectionModel().clearSelection();
        lblAccountBalance.setText("");
        lblClientBalance.setText("");
    }

    /**
     * Registers the A hotkey only while the screen is active; onPaused removes the same listener
     * instance.
     */
    @Override
    public void onResume() {
        HotKeyManager.getInstance().addListener(accept);
    }

    @Override
    public void onPaused() {
        HotKeyManager.getInstance().removeListener(accept);
    }

    @Override
    public void onDispose() {

    }
}
