/*
 * Lists payment receipts of one kind (contra, withdraw, receipt or payment), filtered by a date
 * range, a client and an account, with per-currency grand totals and an Excel export. The screen
 * expects the intent bundle to carry the payment type; onStart reads it into recipientType, sets
 * titles and lookup listeners in initView, resets filters in clean and loads data in refresh. When
 * the bundle also carries an invoice id, refresh pins the client and dates to the bundle values
 * and shows a back button. Edits open another screen for result, and a successful return reloads
 * the list.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class PaymentReceiptController extends NavigateScreen.Screen {

    /**
     * Bundle keys read from the intent; PAYMENT_TYPE is required, while INVOICE_ID, FROM_DATE,
     * TO_DATE and CLIENT are only read when an invoice id is present.
     */
    public static final String PAYMENT_TYPE = "paymentType";
    public static final String INVOICE_ID = "invoiceId";
    public static final String FROM_DATE = "fromDate";
    public static final String TO_DATE = "toDate";
    public static final String CLIENT = "client";

    /**
     * Set in onStart from the bundle, and used by initView, by both name columns to decide which
     * side to show, and as the type filter passed to the service.
     */
    private PaymentReceipt.Type recipientType;
    private PaymentReceiptService paymentReceiptService;
    private DealerClientService dealerClientService;

    @javafx.fxml.FXML
    private Label lblHeader;
    @javafx.fxml.FXML
    private Label lblCbClient;
    @javafx.fxml.FXML
    private Label lblCbAccount;
    @javafx.fxml.FXML
    private Label lblGrandTotal;

    @javafx.fxml.FXML
    private DatePicker dpFromDate;
    @javafx.fxml.FXML
    private DatePicker dpToDate;
    @javafx.fxml.FXML
    private ComboBox<DealerClientProperty> cbClient;
    @javafx.fxml.FXML
    private ComboBox<DealerClientProperty> cbRecipient;
    @javafx.fxml.FXML
    private Button btnFilter;

    @javafx.fxml.FXML
    private Button btnClear;
    @javafx.fxml.FXML
    private Button btnEditPayment;
    @javafx.fxml.FXML
    private Button btnDeletePayment;
    @FXML
    private Button btnExcel;
    @javafx.fxml.FXML
    private HBox hbHeader;
    @javafx.fxml.FXML
    private Button btnBack;

    @javafx.fxml.FXML
    private TableView<PaymentReceiptProperty> tbPayment;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colPaymentNumber;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colInvoiceId;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colPaymentClient;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colPaymentDate;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colPaymentInfo;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colPaymentAccount;
    @FXML
    private TableColumn<PaymentReceiptProperty, String> colPaymentAmount;
    @javafx.fxml.FXML
    private VBox lblGrandTotalVbox;

    private ComboBoxAutoComplete<DealerClientProperty> cbaRecipients;
    private ComboBoxAutoComplete<DealerClientProperty> cbaClients;
    /**
     * Backs the table; refresh clears it and refills it from the service on each call.
     */
    private ListProperty<PaymentReceiptProperty> paymentReceipts = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Title texts copied into the filter labels and column headers by listeners added in onCreate;
     * initView sets them per payment type.
     */
    private StringProperty titleClient = new SimpleStringProperty("");
    private StringProperty titleAccount = new SimpleStringProperty("");
    /**
     * Keeps the ESC filter from being added to the scene twice; onDispose removes the filter and
     * resets this flag.
     */
    private boolean escHandlerAdded = false;

    /**
     * Registered as a scene event filter, so it sees ESC before focused controls do; consuming the
     * event stops it from reaching them, and the screen then closes.
     */
    private final EventHandler<KeyEvent> escKeyHandler = event -> {
        if (event.getCode() == KeyCode.ESCAPE) {
            System.out.println("ESC pressed");
            event.consume();
            finish();
        }
    };

    /**
     * Lookup for contra transfers, where either side may be any of the six account types; initView
     * gives it to both combo boxes.
     */
    private ComboBoxAutoCompleteListener<DealerClientProperty> fullTypeListener = new ComboBoxAutoCompleteListener<>() {
        @Override
        public List<DealerClientProperty> load(String text, int limit) {
            return dealerClientService.list(text,
                    DealerClient.AccountType.DEBITOR,
                    DealerClient.AccountType.EXPENSE,
                    DealerClient.AccountType.CASH,
                    DealerClient.AccountType.BANK,
                    DealerClient.AccountType.CREDITOR,
                    DealerClient.AccountType.DISCOUNT);
        }

        @Override
        public void selected(DealerClientProperty item) {

        }
    };

    /**
     * Lookup limited to cash, bank and discount accounts, used for the account combo box in
     * withdraw, receipt and payment screens.
     */
    private ComboBoxAutoCompleteListener<DealerClientProperty> accountTypeListener = new ComboBoxAutoCompleteListener<>() {
        @Override
        public List<DealerClientProperty> load(String text, int limit) {
            return dealerClientService.list(text,
                    DealerClient.AccountType.CASH,
                    DealerClient.AccountType.BANK,
                    DealerClient.AccountType.DISCOUNT);
        }

        @Override
        public void selected(DealerClientProperty item) {

        }
    };

    /**
     * Lookup limited to debitor, creditor and expense accounts, used for the client combo box in
     * withdraw and receipt screens.
     */
    private ComboBoxAutoCompleteListener<DealerClientProperty> clientTypeListener = new ComboBoxAutoCompleteListener<>() {
        @Override
        public List<DealerClientProperty> load(String text, int limit) {
            return dealerClientService.list(text,
                    DealerClient.AccountType.DEBITOR,
                    DealerClient.AccountType.CREDITOR,
                    DealerClient.AccountType.EXPENSE);
        }

        @Override
        public void selected(DealerClientProperty item) {

        }
    };

    /**
     * Same account types as clientTypeListener; initView uses it for the client combo box only on
     * payment screens.
     */
    private ComboBoxAutoCompleteListener<DealerClientProperty> toClientTypeListener = new ComboBoxAutoCompleteListener<>() {
        @Override
        public List<DealerClientProperty> load(String text, int limit) {
            return dealerClientService.list(text,
                    DealerClient.AccountType.DEBITOR,
                    DealerClient.AccountType.CREDITOR,
                    DealerClient.AccountType.EXPENSE);
        }

        @Override
        public void selected(DealerClientProperty item) {

        }
    };

    /**
     * Services are created before the FXML load so they exist when any later callback runs.
     */
    public PaymentReceiptController() {
        this.paymentReceiptService = new PaymentReceiptService();
        this.dealerClientService = new DealerClientService();

        try {
            // Loads the view with this object as both root and controller, so the @FXML fields are
            // filled during construction; on IOException an error message is shown and those
            // fields stay null.
            FXMLLoader fxml = new FXMLLoader(getClass()
                    .getResource("/view/payment_receipt.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        // The back button is removed up front; refresh puts it back at the start of the header
        // only when the screen was opened for an invoice.
        hbHeader.getChildren().removeIf((node) -> node.getId() != null && node.getId().equalsIgnoreCase("btnBack"));

        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        tbPayment.setItems(paymentReceipts);

        // Both combo boxes start with empty item lists; the ComboBoxAutoComplete wrappers fill
        // them through the listener that initView installs.
        cbClient.setCellFactory(listView -> new MyComboBoxItem<>());
        cbClient.setButtonCell(new MyComboBoxItem<>());
        cbClient.setConverter(new MyComboBoxConverter<>());
        cbClient.setItems(FXCollections.observableArrayList());
        cbaClients = new ComboBoxAutoComplete<>(cbClient);

        cbRecipient.setCellFactory(listView -> new MyComboBoxItem<>());
        cbRecipient.setButtonCell(new MyComboBoxItem<>());
        cbRecipient.setConverter(new MyComboBoxConverter<>());
        cbRecipient.setItems(FXCollections.observableArrayList());
        cbaRecipients = new ComboBoxAutoComplete<>(cbRecipient);

        // The fractions add up to exactly 1.00 of the table width, minus one pixel per column, so
        // the columns fill the table without a horizontal scrollbar; for a 1000 px table the
        // client column gets 199 px and the info column 249 px.
        colPaymentNumber.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.10).subtract(1));
        colInvoiceId.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.10).subtract(1));
        colPaymentClient.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.20).subtract(1));
        colPaymentDate.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.10).subtract(1));
        colPaymentInfo.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.25).subtract(1));
        colPaymentAccount.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.10).subtract(1));
        colPaymentAmount.prefWidthProperty().bind(tbPayment.widthProperty().multiply(0.15).subtract(1));

        // Shows the receipt id as text; rows without a value get no cell value.
        colPaymentNumber.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(String.valueOf(param.getValue().getId()));
            }
            return null;
        });

        // Shows the linked invoice id, with a "removed" note added when that invoice has DELETED
        // status, for example "42 (removed)" in the user's language; receipts without an invoice
        // show nothing.
        colInvoiceId.setCellValueFactory(param -> {
            if (param.getValue().getInvoice() != null) {
                if (param.getValue().getInvoice().getStatus().equals(EntityStatus.DELETED)) {
                    return new SimpleStringProperty(String.format("%s (%s)", param.getValue().getInvoice().getId(), StringConfig.getValue("text.removed")));
                }
                return new SimpleStringProperty(String.valueOf(param.getValue().getInvoice().getId()));
            }
            return null;
        });

        // a payment is sent from the account to the recipient, the other types come from the client
        colPaymentClient.setCellValueFactory(param -> recipientType == PaymentReceipt.Type.PAYMENT ? getFromColumnText(param.getValue()) : getToColumnText(param.getValue()));
        // Mirrors the client column, so for a PAYMENT this column shows the from-client and for
        // the other types the to-client.
        colPaymentAccount.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return recipientType == PaymentReceipt.Type.PAYMENT ? getToColumnText(param.getValue()) : getFromColumnText(param.getValue());
            }
            return null;
        });


        // Amount, info and date cells bind to the receipt's own text properties, so they update if
        // those properties change.
        colPaymentAmount.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().amountTextProperty();
            }
            return null;
        });

        colPaymentInfo.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().infoProperty();
            }
            return null;
        });

        colPaymentDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().dateTextProperty();
            }
            return null;
        });

        // Clear resets the filters to today with no client or account selected, then reloads right
        // away.
        btnFilter.setOnAction(event -> refresh());
        btnClear.setOnAction(event -> {
            clean();
            refresh();
        });

        // One title property drives both the filter label and the column header, which keeps them
        // in step when initView switches types.
        titleClient.addListener((observable, oldValue, newValue) -> {
            lblCbClient.setText(newValue);
            colPaymentClient.setText(newValue);
        });

        titleAccount.addListener((observable, oldValue, newValue) -> {
            lblCbAccount.setText(newValue);
            colPaymentAccount.setText(newValue);
        });

        // Double-clicking or pressing Enter on a non-empty row opens the editor; empty filler rows
        // are ignored.
        tbPayment.setRowFactory(tv -> {

            TableRow<PaymentReceiptProperty> row = new TableRow<>();
            row.setOnMouseClicked(event -> {

                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    editPaymentReceipt();
                }
            });

            row.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER && !row.isEmpty()) {
                    editPaymentReceipt();
                }
            });

            return row;
        });


        // Enter on the table itself opens the editor only when a row is selected, since
        // editPaymentReceipt reads the selection without a null check.
        tbPayment.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                if (tbPayment.getSelectionModel().getSelectedItem() != null)
                    editPaymentReceipt();
            }
        });

        // Edit and delete are enabled only while a row is selected, which is what lets the delete
        // handler read the selection without checking for null.
        tbPayment.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                btnEditPayment.setDisable(true);
                btnDeletePayment.setDisable(true);
            } else {
                btnEditPayment.setDisable(false);
                btnDeletePayment.setDisable(false);
            }
        });
        btnEditPayment.setOnAction(event -> {

            // The permission is checked per payment type before the editor opens. Opening by
            // double-click or Enter gets the same check inside editPaymentReceipt().
            if (!checkForEditOrDelete(true, false)) {
                Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
                return;
            }
            editPaymentReceipt();

        });

        btnExcel.setOnAction(e -> excel());

        // Deletion runs only after the type-specific delete permission passes and the user answers
        // YES to a confirmation that names the receipt id; the list is then reloaded from the
        // service.
        btnDeletePayment.setOnAction(event -> {
            if (!checkForEditOrDelete(false, true)) {
                Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
                return;
            }
            PaymentReceiptProperty pr = tbPayment.getSelectionModel().getSelectedItem();
            Dialog.Answer response = Message.confirm(StringConfig.getValue("payment.delete") + " " + pr.getId() + " ?");
            if (response == Dialog.Answer.YES) {
                paymentReceiptService.delete(pr.getId());
                refresh();
            }
        });

        // The scene is only available once the node is attached, so register the ESC filter later
        Platform.runLater(() -> {
            // Checks the scene again because runLater may still run before the node is attached,
            // in which case no filter is added.
            if (!escHandlerAdded && tbPayment.getScene() != null) {
                tbPayment.getScene().addEventFilter(KeyEvent.KEY_PRESSED, escKeyHandler);
                escHandlerAdded = true;
            }
        });

    }

    /**
     * Reads the payment type from the bundle and checks only the permissions the caller asked for;
     * for example, with edit true and delete false on a RECEIPT, only TRANSACTION_RECEIPT_EDIT
     * decides. Types without a case fall through to false.
     */
    private boolean checkForEditOrDelete(boolean edit, boolean delete) {
        switch ((PaymentReceipt.Type) getIntent().getBundle().get(PAYMENT_TYPE)) {
            case CONTRA -> {
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_CONTRA_EDIT)
                        || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_CONTRA_DELETE);
            }
            case WITHDRAW_MONEY -> {
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_WITHDRAW_MONEY_EDIT)
                        || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_WITHDRAW_MONEY_DELETE);
            }
            case RECEIPT -> {
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_EDIT)
                        || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_DELETE);
            }
            case PAYMENT -> {
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_EDIT)
                        || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_DELETE);
            }
        }
        return false;
    }

    /**
     * Repeats the edit permission check so the double-click and Enter paths are guarded the same
     * way as the edit button.
     */
    void editPaymentReceipt() {
        if (!checkForEditOrDelete(true, false)) {
            Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        NavigateScreen.Intent intent;
        PaymentReceiptProperty pr = tbPayment.getSelectionModel().getSelectedItem();

        // Withdrawals have their own editor screen; every other type uses the shared
        // payment/receipt editor, and both receive the selected row under the key "payment".
        if (pr.getType() == PaymentReceipt.Type.WITHDRAW_MONEY) {
            intent = new NavigateScreen.Intent(this, WithdrawAddOrEditController.class, Bundle.create()
                    .put("payment", pr));
        } else {
            intent = new NavigateScreen.Intent(this, PaymentReceiptAddOrEditController.class, Bundle.create()
                    .put("payment", pr));
        }
        // Request code 11 is the one onScreenResult matches to decide whether to reload.
        startScreenForResult(intent, 11);
    }

    /**
     * Returns the to-client's printable name, or null when the row or that client is missing, so
     * the cell stays empty.
     */
    private StringProperty getFromColumnText(PaymentReceiptProperty pr) {
        if (pr != null && pr.getToClient() != null)
            return pr.getToClient().printableNameProperty();

        return null;
    }

    /**
     * Returns the from-client's printable name, or null when the row or that client is missing.
     */
    private StringProperty getToColumnText(PaymentReceiptProperty pr) {
        if (pr != null && pr.getFromClient() != null)
            return pr.getFromClient().printableNameProperty();
        return null;
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Reloads only for the editor request and result code 0; any other result leaves the list
        // as it was.
        if (requestCode == 11 && resultCode == 0) {
            refresh();
        }
    }


    /**
     * The default range is a single day, today to today, with neither combo box selected.
     */
    private void clean() {
        dpToDate.setValue(LocalDate.now());
        dpFromDate.setValue(LocalDate.now());
        cbRecipient.getSelectionModel().clearSelection();
        cbClient.getSelectionModel().clearSelection();
    }


    /**
     * Clears the rows and grand total labels before loading, so repeated calls do not pile up
     * entries.
     */
    private void refresh() {
        paymentReceipts.clear();
        lblGrandTotalVbox.getChildren().clear();
        // Zero is passed to the service when no invoice id is in the bundle.
        Long invoiceId = 0L;
        // While an invoice id is present, every call overwrites the client and date filters with
        // the bundle values, so the user's filter changes and the Clear button do not widen this
        // view.
        if (getIntent().getBundle().get(INVOICE_ID) != null) {
            btnBack.setOnAction(event -> finish());
            if (!hbHeader.getChildren().contains(btnBack)) {
                hbHeader.getChildren().add(0, btnBack);
            }
            DealerClientProperty client = (DealerClientProperty) getIntent().getBundle().get(CLIENT);
            cbClient.getItems().add(client);
            cbClient.getSelectionModel().select(client);
            dpFromDate.setValue(((Timestamp) getIntent().getBundle().get(FROM_DATE)).toLocalDateTime().toLocalDate());
            dpToDate.setValue(((Timestamp) getIntent().getBundle().get(TO_DATE)).toLocalDateTime().toLocalDate());
            invoiceId = getIntent().getBundle().getLong(INVOICE_ID);
        }
        // The same six filter values go to both list and amountTotal, so the totals always match
        // the rows shown.
        Date fromDate = DateUtil.fromLocale(dpFromDate.getValue());
        Date toDate = DateUtil.fromLocale(dpToDate.getValue());
        DealerClientProperty client = cbClient.getSelectionModel().getSelectedItem();
        DealerClientProperty recipient = cbRecipient.getSelectionModel().getSelectedItem();

        paymentReceipts.addAll(paymentReceiptService.list(invoiceId, fromDate, toDate, client, recipient, recipientType));
        //Grandtotal
        List<PaymentReceiptProperty> list = paymentReceiptService.amountTotal(invoiceId, fromDate, toDate, client, recipient, recipientType);
        // amountTotal returns one entry per currency; each gets its own bold right-aligned label,
        // so mixed currencies are never summed together.
        for (PaymentReceiptProperty property : list) {
            Label label = new Label();
            label.setText(CurrencyUtils.toCurrency(property.getAmount(), property.getCurrency()));
            label.setStyle("-fx-font-weight: bold; -fx-font-size: 16;");
            label.minHeight(15);
            label.minWidth(200);
            label.setAlignment(Pos.CENTER_RIGHT);
            lblGrandTotalVbox.setAlignment(Pos.CENTER_RIGHT);
            lblGrandTotalVbox.getChildren().add(label);
        }
    }

    @Override
    public void onStart() {
        // Without a valid payment type in the bundle the screen closes instead of loading, since
        // initView and the service filters depend on it.
        if (getIntent().getBundle().has(PAYMENT_TYPE) && getIntent().get(PAYMENT_TYPE) instanceof PaymentReceipt.Type) {
            recipientType = (PaymentReceipt.Type) getIntent().get(PAYMENT_TYPE);
            initView();
            // initView must run before refresh so the titles and lookup listeners fit
            // recipientType; clean then sets the default dates that refresh reads.
            clean();
            refresh();
        } else {
            finish();
        }
    }

    @Override
    public void onDispose() {
        // Removes the ESC filter only if this screen added it, then resets the flag so a later
        // registration can happen.
        if (escHandlerAdded && getScene() != null) {
            getScene().removeEventFilter(KeyEvent.KEY_PRESSED, escKeyHandler);
            escHandlerAdded = false;
        }
    }

    /**
     * Sets the titles, header text and lookup sources for each type; PAYMENT swaps the client
     * title to "recipient", matching the swapped name columns.
     */
    private void initView() {
        switch (recipientType) {
            case CONTRA -> {
                titleClient.setValue(StringConfig.getValue("payment.column.payer"));
                titleAccount.setValue(StringConfig.getValue("payment.column.recipient"));
                lblHeader.setText(StringConfig.getValue("menu.finance.transactions"));
                cbaRecipients.setListener(fullTypeListener);
                cbaClients.setListener(fullTypeListener);
            }
            case WITHDRAW_MONEY -> {
                titleClient.setValue(StringConfig.getValue("payment.column.payer"));
                titleAccount.setValue(StringConfig.getValue("payment.column.account"));
                lblHeader.setText(StringConfig.getValue("menu.finance.withdraws"));
                cbaRecipients.setListener(accountTypeListener);
                cbaClients.setListener(clientTypeListener);
            }
            case RECEIPT -> {
                titleClient.setValue(StringConfig.getValue("payment.column.payer"));
                titleAccount.setValue(StringConfig.getValue("payment.column.account"));
                lblHeader.setText(StringConfig.getValue("menu.finance.income"));
                cbaRecipients.setListener(accountTypeListener);
                cbaClients.setListener(clientTypeListener);
            }
            case PAYMENT -> {
                titleClient.setValue(StringConfig.getValue("payment.column.recipient"));
                titleAccount.setValue(StringConfig.getValue("payment.column.account"));
                lblHeader.setText(StringConfig.getValue("menu.finance.outcome"));
                cbaRecipients.setListener(accountTypeListener);
                cbaClients.setListener(toClientTypeListener);
            }
        }
    }


    private void excel() {
        btnExcel.setDisable(true);
        // Header texts come from the current column titles, so the export uses the same
        // type-specific wording as the table.
        var account = colPaymentAccount.getText();
        var client = colPaymentClient.getText();

        String[] headers = {
                StringConfig.getValue("caption.id"), client, account, StringConfig.getValue("label.info"), StringConfig.getValue("label.date"), StringConfig.getValue("label.amount")
        };
        // Seven field names against six headers; the extra "currency" field has no header of its
        // own.
        String[] fields = {
                "id", "client", "account", "info", "date", "amount", "currency"
        };

        List<ExcelItem.PaymentReceipt> dataset = new ArrayList<>();
        List<ExcelItem.PaymentReceipt> footer = new ArrayList<>();


        var dealerClientProperties = tbPayment.getItems();
        BigDecimal total = BigDecimal.ZERO;
        // Names are taken with getCellData from the table columns, so the sheet shows the same
        // client/account sides as the screen, including the PAYMENT swap; dates use the dd-MM-yyyy
        // format.
        for (var item : dealerClientProperties) {
            var dealerClient = new ExcelItem.PaymentReceipt(item.getId(), colPaymentClient.getCellData(item),
                    colPaymentAccount.getCellData(item), item.getInfo(), Time.toString(item.getDate(), "dd-MM-yyyy"),
                    item.getAmount(), item.getCurrency());
            dataset.add(dealerClient);
            if (item.getAmount() != null) {
                total = total.add(item.getAmount());
            }
        }
        Date fromDate = DateUtil.fromLocale(dpFromDate.getValue());
        Date toDate = DateUtil.fromLocale(dpToDate.getValue());
        DealerClientProperty clientProperty = cbClient.getSelectionModel().getSelectedItem();
        DealerClientProperty recipient = cbRecipient.getSelectionModel().getSelectedItem();
        // Totals are requested again with the current filter values, giving one footer row per
        // currency labelled with the currency code, for example "Grand total(USD)".
        Long invoiceId = getIntent().getBundle().getLong(INVOICE_ID);
        List<PaymentReceiptProperty> list = paymentReceiptService.amountTotal(invoiceId, fromDate, toDate, clientProperty, recipient, recipientType);
        for (PaymentReceiptProperty property : list) {
            footer.add(new ExcelItem.PaymentReceipt(null, null, null, null,
                    StringConfig.getValue("label.grand.total") + "(" + property.getCurrency().getCode() + ")", property.getAmount(), property.getCurrency()));
        }
        try {
            // The period line shows both picker dates in dd-MM-yyyy form, separated by a slash.
            String period = StringConfig.getValue("label.date") + ": " + Time.toString(DateUtil.fromLocale(dpFromDate.getValue()), "dd-MM-yyyy") + "/" + Time.toString(DateUtil.fromLocale(dpToDate.getValue()), "dd-MM-yyyy");
            String title = "";
            title = lblHeader.getText();
            String outputFilePath = new ExcelWriter<ExcelItem.PaymentReceipt>()
                    .export(title, period, headers, fields, dataset, footer, title);
            // The file is opened only when the platform supports Desktop and its OPEN action;
            // otherwise the user gets a notice and the file is left where ExcelWriter wrote it.
            if (!Desktop.isDesktopSupported()) {//check if Desktop is supported by Platform or not
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));

            }
        } catch (Exception e) {
            // Export errors are only printed, so the button below is enabled again even after a
            // failure.
            e.printStackTrace();
        }
        btnExcel.setDisable(false);

    }

}
