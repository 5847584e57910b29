/*
 * Builds a debtor-client report screen where choosing a client fills linked detail tables.
 * onStart, filterAction and clearAction call syncClient to load the client table and combo; a
 * double-click, Enter or combo choice calls syncTables to load invoices, cash and bank payments;
 * picking an invoice calls syncGroup and picking a group calls syncProduct. clientProperty,
 * invoiceProperty, listClient and amountClientWidthProperty are shared between the handlers; the
 * listeners set up in onCreate rebuild the debt labels and the per-currency totals rows whenever a
 * table gets a new items list. The loads are queued with Platform.runLater, and opening an invoice
 * or payment editor reloads the client list when that screen returns result code 0.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.property.ReportPaymentProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class ReportClientController extends NavigateScreen.Screen {
    private ReportClientService reportClientService = new ReportClientService();
    private PaymentReceiptService paymentReceiptService = new PaymentReceiptService();

    /**
     * Fraction of the client table width given to each per-currency debt column; the debt column
     * widths are bound to it, so changing it resizes them all.
     */
    private DoubleProperty amountClientWidthProperty = new SimpleDoubleProperty(0.0);
    /**
     * Rows of the client table as maps with per-currency keys; the combo box holds the same
     * clients as ReportClientProperty objects.
     */
    private ListProperty<Map<String, Object>> listClient = new SimpleListProperty<>(FXCollections.observableArrayList());


    @FXML private DatePicker _dpFromDate, _dpToDate;
    @FXML private TabPane tpContent;

    @FXML private TableView<Map<String, Object>> tbClient, tbInvoice, tbProductGroup;
    @FXML private TableView<ReportPaymentProperty> tbCash;
    @FXML private TableView<ReportProductProperty> tbProduct;
    @FXML private TableView<ReportPaymentProperty> tbBank;

    @FXML private ComboBox<ReportClientProperty> cbClient;

    @FXML private VBox vbClientDebtContainer;

    @FXML private HBox hbInvoiceCoverAll, hbInvoiceTotal, hbProductGroupTotal, hbProductGroupCoverAll, hbCashTotal, hbCashCoverAll, hbBankTotal, hbBankCoverAll;

    /**
     * Map of the client now shown in the detail tabs; its listener rebuilds the debt labels and
     * syncs the combo box.
     */
    private ObjectProperty<Map<String, Object>> clientProperty = new SimpleObjectProperty<>();
    /**
     * Map of the invoice last picked; the product group rows read its "id" to load products, so it
     * must be set before a group row is clicked.
     */
    private ObjectProperty<Map<String, Object>> invoiceProperty = new SimpleObjectProperty<>();

    private CurrencyService currencyService = new CurrencyService();

    /**
     * Marks the client table's debt columns by id so countVisibleColumns can tell them apart from
     * the fixed columns.
     */
    private final String COL_PREFIX_REPORT_CLIENT = "col_report_client_";
    private final String COL_PREFIX_INVOICE = "col_invoice_";

    private ListProperty<TableColumn<Map<String, Object>, String>> currencyClientTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());

    public ReportClientController() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/report_client.fxml"), StringConfig.getPropertiesFromResource());
            loader.setRoot(this);
            loader.setController(this);
            loader.load();
        } catch (IOException e) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + e);
        }
    }
    @Override
    public void onCreate() {
        // Fetched once and captured by every listener below, so the debt labels and totals rows
        // use this currency set even when the table builders fetch their own copy.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        _dpFromDate.setConverter(Time.converter);
        _dpToDate.setConverter(Time.converter);
        // Both pickers start on today, so the first load covers only the current day.
        _dpFromDate.setValue(LocalDate.now());
        _dpToDate.setValue(LocalDate.now());
        tableViewClient(tbClient);
        tableViewInvoice(tbInvoice);
        tableViewProductGroup(tbProductGroup);
        tableViewCash(tbCash);
        tableViewProduct(tbProduct);
        // The bank table reuses the cash table layout because both list ReportPaymentProperty rows
        // with the same columns.
        tableViewCash(tbBank);

        // Acts only on a non-null map that carries "opening_balance", which the client rows from
        // listClientWithCurrency are expected to have; a null reset leaves the labels as they are.
        clientProperty.addListener((observable, oldValue, newValue) -> {
            if(newValue != null && newValue.containsKey("opening_balance")) {
                vbClientDebtContainer.getChildren().clear();
                for(CurrencyProperty currency: currencyList) {
                    // Buy and pay totals are both negated, so the balance is opening balance minus
                    // payments minus purchases; with opening 100, paid 50 and bought 30 in one
                    // currency the label shows 100 - 50 - 30 = 20.
                    BigDecimal buyAmountTotal = ((BigDecimal) MapUtils.getObject(clientProperty.get(), "buy_amount_total_" + currency.getSid(), BigDecimal.ZERO)).multiply(new BigDecimal("-1.0"));
                    BigDecimal payAmountTotal = ((BigDecimal) MapUtils.getObject(clientProperty.get(), "pay_amount_total_" + currency.getSid(), BigDecimal.ZERO)).multiply(BigDecimal.valueOf(-1));
                    // The opening balance counts only for the client's own currency (the map's
                    // "currency_sid"); every other currency starts at zero.
                    BigDecimal openingBalance = currency.getSid() == MapUtils.getLong(clientProperty.get(), "currency_sid", 0L) ? (BigDecimal) MapUtils.getObject(clientProperty.get(), "opening_balance", BigDecimal.ZERO) : BigDecimal.ZERO;
                    Label lbClientBalance = new Label(CurrencyUtils.toCurrency(openingBalance.add(payAmountTotal).add(buyAmountTotal), currency));
                    lbClientBalance.getStyleClass().add("label");
                    lbClientBalance.getStyleClass().add("grand-total-label");
                    lbClientBalance.setStyle("-fx-font-size: 10; -fx-font-family: 'Comic Sans MS'");
                    vbClientDebtContainer.getChildren().add(lbClientBalance);
                }
                // Mirrors the chosen row into the combo box so both controls show the same client.
                ReportClientProperty repClient = new ReportClientProperty();
                repClient.setId(MapUtils.getLong(newValue, "id"));
                repClient.setName(MapUtils.getString(newValue, "name"));
                cbClient.setValue(repClient);
            }
        });
        // Keeps the combo 160 pixels narrower than the product group table.
        cbClient.prefWidthProperty().bind(tbProductGroup.widthProperty().subtract(160));

        // Sums the widths of the visible first two invoice columns (id and date), so the totals
        // row lines up under the currency columns; with id at 80 and date hidden the cover box
        // gets 80.
        hbInvoiceCoverAll.prefWidthProperty().bind(new DoubleBinding(){
            {
                // Registering visibility and width as dependencies makes the binding recompute
                // when a column is hidden, shown or resized.
                bind(tbInvoice.getColumns().get(0).visibleProperty(), tbInvoice.getColumns().get(1).visibleProperty());
                bind(tbInvoice.getColumns().get(0).widthProperty(), tbInvoice.getColumns().get(1).widthProperty());
            }
            @Override
            protected double computeValue() {
                double value = 0.0;
                for(int i = 0; i < 2; i++) {
                    if(tbInvoice.getColumns().get(i).isVisible()) {
                        value += tbInvoice.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });
        // Runs when the whole items list is replaced, which every sync method does; changing the
        // current list in place leaves the totals as they were.
        tbInvoice.itemsProperty().addListener((observable, oldValue, newValue) -> {
            // Keeps only the first child of the totals row and drops the currency boxes added by
            // the previous run, so totals are not stacked.
            if(hbInvoiceTotal.getChildren().size() > 1) {
                hbInvoiceTotal.getChildren().remove(1, hbInvoiceTotal.getChildren().size());
            }
            // Sums each row's "total_<sid>" per currency code, treating a missing key as zero;
            // with no rows the map stays empty.
            Map<String, BigDecimal> totalInvoice = new HashMap<>();
            for(Map<String, Object> invoice: tbInvoice.getItems()) {
                for(CurrencyProperty currency: currencyList) {
                    if(!totalInvoice.containsKey(currency.getCode())){
                        totalInvoice.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    totalInvoice.put(currency.getCode(), totalInvoice.get(currency.getCode()).add((BigDecimal) MapUtils.getObject(invoice, "total_" + currency.getSid(), BigDecimal.ZERO)));
                }
            }
            for(CurrencyProperty currency: currencyList) {
                HBox hbSep = new HBox();
                hbSep.setAlignment(Pos.CENTER_RIGHT);
                // Each total box takes 0.6 of the table width divided by the currency count, the
                // same width as each invoice currency column, so the figures sit under their
                // columns.
                hbSep.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.6).divide(currencyList.size()));
                BigDecimal totalAmount = totalInvoice.get(currency.getCode());
                // A currency with no entry (empty table) stays null; otherwise the sum gets the
                // debtor sign, matching the sign used in the invoice cells.
                if(totalAmount != null) {
                    totalAmount = totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.DEBITOR));
                }
                Label lbInvoiceTotal = new Label(CurrencyUtils.toAmount(totalAmount));
                lbInvoiceTotal.getStyleClass().add("grand-total-label");
                lbInvoiceTotal.setPadding(new Insets(0, 5, 0, 0));
                hbSep.getChildren().add(lbInvoiceTotal);

                hbInvoiceTotal.getChildren().addAll(hbSep);
            }

        });

        // Same cover-width rule as for invoices: the visible widths of the id and name columns of
        // the product group table.
        hbProductGroupCoverAll.prefWidthProperty().bind(new DoubleBinding(){
            {
                bind(tbProductGroup.getColumns().get(0).visibleProperty(), tbProductGroup.getColumns().get(1).visibleProperty());
                bind(tbProductGroup.getColumns().get(0).widthProperty(), tbProductGroup.getColumns().get(1).widthProperty());
            }
            @Override
            protected double computeValue() {
                double value = 0.0;
                for(int i = 0; i < 2; i++) {
                    if(tbProductGroup.getColumns().get(i).isVisible()) {
                        value += tbProductGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        // Rebuilds the product group totals row the same way as the invoice totals, but formats
        // with the currency.
        tbProductGroup.itemsProperty().addListener((observable, oldValue, newValue) -> {
            if(hbProductGroupTotal.getChildren().size() > 1) {
                hbProductGroupTotal.getChildren().remove(1, hbProductGroupTotal.getChildren().size());
            }
            Map<String, BigDecimal> totalProductGroup = new HashMap<>();
            for(Map<String, Object> productGroupItem: tbProductGroup.getItems()) {
                for(CurrencyProperty currency: currencyList) {
                    if(!totalProductGroup.containsKey(currency.getCode())){
                        totalProductGroup.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    totalProductGroup.put(currency.getCode(), totalProductGroup.get(currency.getCode()).add((BigDecimal) MapUtils.getObject(productGroupItem, "total_" + currency.getSid(), BigDecimal.ZERO)));
                }
            }
            for(CurrencyProperty currency: currencyList) {
                HBox hbSep = new HBox();
                hbSep.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218);" +
                        "-fx-alignment: center-right");
                BigDecimal totalAmount = totalProductGroup.get(currency.getCode());
                if(totalAmount != null) {
                    totalAmount = totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.DEBITOR));
                }
                Label lbProductGroupTotal = new Label(CurrencyUtils.toCurrency(totalAmount, currency));
                lbProductGroupTotal.getStyleClass().add("grand-total-label");
                lbProductGroupTotal.setStyle("-fx-alignment: center-right");
                lbProductGroupTotal.setPadding(new Insets(0, 5, 0, 0));
                hbSep.getChildren().add(lbProductGroupTotal);
                // Each total box gets the combined width of the qty and total columns divided by
                // the currency count, so together they span both columns.
                hbSep.prefWidthProperty().bind(tbProductGroup.getColumns().get(3).widthProperty().add
                        (tbProductGroup.getColumns().get(2).widthProperty()).divide(currencyList.size()));
                hbProductGroupTotal.getChildren().addAll(hbSep);
            }

        });

        // The cash totals row is pushed right by the visible widths of id, date, account and type,
        // leaving the totals under the amount column.
        hbCashCoverAll.prefWidthProperty().bind(new DoubleBinding(){
            {
                bind(tbCash.getColumns().get(0).visibleProperty(), tbCash.getColumns().get(1).visibleProperty(), tbCash.getColumns().get(2).visibleProperty(), tbCash.getColumns().get(3).visibleProperty());
                bind(tbCash.getColumns().get(0).widthProperty(), tbCash.getColumns().get(1).widthProperty(), tbCash.getColumns().get(2).widthProperty(), tbCash.getColumns().get(3).widthProperty());
            }
            @Override
            protected double computeValue() {
                double value = 0.0;
                for(int i = 0; i < 4; i++) {
                    if(tbCash.getColumns().get(i).isVisible()) {
                        value += tbCash.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });
        // Totals each payment's amount under its own currency code; a payment adds only to the
        // currency whose code equals its own.
        tbCash.itemsProperty().addListener((observable, oldValue, newValue) -> {
            if(hbCashTotal.getChildren().size() > 1) {
                hbCashTotal.getChildren().remove(1, hbCashTotal.getChildren().size());
            }
            Map<String, BigDecimal> totalCash = new HashMap<>();
            for(ReportPaymentProperty paymentItem: tbCash.getItems()) {
                for(CurrencyProperty currency: currencyList) {
                    if(!totalCash.containsKey(currency.getCode())){
                        totalCash.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    if(paymentItem.getCurrency().getCode().equals(currency.getCode())){
                        totalCash.put(currency.getCode(),
                                totalCash.get(currency.getCode()).add(paymentItem.getAmount()));
                    }
                }
            }

            for(CurrencyProperty currency: currencyList){
                Separator sep = new Separator(Orientation.VERTICAL);

                // For an empty table no key exists, so the total passed here is null.
                Label lbCashTotal = new Label(CurrencyUtils.toCurrency(totalCash.get(currency.getCode()), currency));
                lbCashTotal.getStyleClass().add("grand-total-label");
                lbCashTotal.setStyle("-fx-alignment: center-right");
                // Each label takes an equal share of the amount column, with a vertical separator
                // after it.
                lbCashTotal.prefWidthProperty().bind(tbCash.getColumns().get(4).widthProperty().divide(currencyList.size()));
                hbCashTotal.getChildren().addAll(
                        lbCashTotal,
                        sep
                );
            }
        });

        // Bank table uses the same cover rule as cash: the visible widths of its first four
        // columns.
        hbBankCoverAll.prefWidthProperty().bind(new DoubleBinding(){
            {
                bind(tbBank.getColumns().get(0).visibleProperty(), tbBank.getColumns().get(1).visibleProperty(), tbBank.getColumns().get(2).visibleProperty(), tbBank.getColumns().get(3).visibleProperty());
                bind(tbBank.getColumns().get(0).widthProperty(), tbBank.getColumns().get(1).widthProperty(), tbBank.getColumns().get(2).widthProperty(), tbBank.getColumns().get(3).widthProperty());
            }
            @Override
            protected double computeValue() {
                double value = 0.0;
                for(int i = 0; i < 4; i++) {
                    if(tbBank.getColumns().get(i).isVisible()) {
                        value += tbBank.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });


        // Same per-currency summing as the cash totals, over the bank payments.
        tbBank.itemsProperty().addListener((observable, oldValue, newValue) -> {
            if(hbBankTotal.getChildren().size() > 1) {
                hbBankTotal.getChildren().remove(1, hbBankTotal.getChildren().size());
            }
            Map<String, BigDecimal> totalBank = new HashMap<>();
            for(ReportPaymentProperty paymentItem: tbBank.getItems()) {
                for(CurrencyProperty currency: currencyList) {
                    if(!totalBank.containsKey(currency.getCode())){
                        totalBank.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    if(paymentItem.getCurrency().getCode().equals(currency.getCode())){
                        totalBank.put(currency.getCode(),
                                totalBank.get(currency.getCode()).add(paymentItem.getAmount()));
                    }
                }
            }

            for(CurrencyProperty currency: currencyList) {
                Separator sep = new Separator(Orientation.VERTICAL);

                Label lbBankTotal = new Label(CurrencyUtils.toCurrency(totalBank.get(currency.getCode()), currency));

                lbBankTotal.getStyleClass().add("grand-total-label");
                lbBankTotal.setStyle("-fx-alignment: center-right");
                lbBankTotal.prefWidthProperty().bind(tbBank.getColumns().get(4).widthProperty().divide(currencyList.size()));
                hbBankTotal.getChildren().addAll(
                        lbBankTotal,
                        sep
                );
            }
        });

        // The combo shows ReportClientProperty items through the shared combo cell and converter
        // widgets.
        cbClient.setCellFactory(listView -> new MyComboBoxItem<>());
        cbClient.setButtonCell(new MyComboBoxItem<>());
        cbClient.setConverter(new MyComboBoxConverter<>());

        // Choosing a client in the combo loads the matching row map and the detail tables for that
        // id; a cleared selection (null) changes nothing.
        cbClient.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                // Looks up the row map by id in listClient; if no row matches, clientProperty
                // becomes null and the debt labels are left unchanged.
                clientProperty.set(listClient.stream().filter(clientMap -> MapUtils.getLong(clientMap, "id") == newValue.getId()).findFirst().orElse(null));
                syncTables(newValue.getId());
            }
        });

        // Gives the client table each list that listClient receives.
        listClient.addListener((observable, oldValue, newValue) -> {
           if(newValue != null) {
               tbClient.setItems(newValue);
           }
        });

        // Splits 0.45 of the table width evenly between the debt columns; with three currencies
        // each column gets 0.15.
        amountClientWidthProperty.setValue(0.45/currencyList.size());
    }




    @Override
    public void onDispose() { }

    @Override
    public void onStart() {
        tpContent.getSelectionModel().selectFirst();
        syncClient();
    }

    @FXML
    void filterAction(ActionEvent event) {
        tpContent.getSelectionModel().selectFirst();
        syncClient();
    }

    @FXML
    void clearAction(ActionEvent event) {
        _dpFromDate.setValue(null);
        _dpToDate.setValue(null);
        syncClient();
    }

    /**
     * Reloads the client list and empties all detail tables; it runs on a later pulse of the FX
     * thread, so the dates are read when it runs rather than when it is called.
     */
    private void syncClient() {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            // Drops the current client before the lists are replaced.
            clientProperty.set(null);
            // The combo receives ReportClientProperty objects, while the table receives maps that
            // also carry per-currency buy and pay totals.
            List<ReportClientProperty> list = reportClientService.listClient(DealerClient.AccountType.DEBITOR, fromDate, toDate);
            listClient.setValue(FXCollections.observableArrayList(reportClientService.listClientWithCurrency(DealerClient.AccountType.DEBITOR, fromDate, toDate, currencyService.getListCurrency())));
            cbClient.setItems(FXCollections.observableList(list));
            // Replacing the detail lists with new empty ones also triggers the totals listeners,
            // which rebuild the totals rows for no rows.
            tbInvoice.setItems(FXCollections.observableArrayList());
            tbProductGroup.setItems(FXCollections.observableArrayList());
            tbCash.setItems(FXCollections.observableArrayList());
            tbProduct.setItems(FXCollections.observableArrayList());
            tbBank.setItems(FXCollections.observableArrayList());
        });

    }

    /**
     * Loads one client's invoices, cash and bank payments for the picked dates, and empties the
     * group and product tables because no invoice is picked yet.
     */
    private void syncTables(long clientId) {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            // Invoice rows are maps with a "total_<sid>" entry per currency in the list fetched
            // here.
            tbInvoice.setItems(FXCollections.observableArrayList(reportClientService.listInvoiceMultiCurrency(clientId, fromDate, toDate, currencyService.getListCurrency())));
            // Cleared here so groups and products of the previously picked client are not left on
            // view.
            tbProductGroup.setItems(FXCollections.observableArrayList());
            tbCash.setItems(FXCollections.observableArrayList(reportClientService.listPayments(clientId, DealerClient.AccountType.CASH, fromDate, toDate)));
            tbProduct.setItems(FXCollections.observableArrayList());
            tbBank.setItems(FXCollections.observableArrayList(reportClientService.listPayments(clientId, DealerClient.AccountType.BANK, fromDate, toDate)));
        });
    }
    /**
     * Loads the product groups of one invoice and empties the product table until a group is
     * picked.
     */
    private void syncGroup(long invoiceId) {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            tbProductGroup.setItems(
                    FXCollections.observableArrayList(
                            reportClientService.listGroupMultiCurrency(invoiceId, fromDate, toDate, currencyService.getListCurrency())
                    )
            );
            tbProduct.setItems(FXCollections.observableArrayList());
        });
    }

    /**
     * Loads the products of one group within one invoice for the picked dates.
     */
    private void syncProduct(long invoiceId, long groupSid) {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            tbProduct.setItems(
                    FXCollections.observableList(
                            reportClientService.listProduct(invoiceId, groupSid, fromDate, toDate)
                    )
            );
        });
    }
    /**
     * Builds the client table's columns, sorting and open handlers, and returns the same table it
     * was given.
     */
    private TableView<Map<String, Object>> tableViewClient(TableView<Map<String, Object>> table) {
        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        // A cell with no row map shows 0 as its id.
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "id")).asObject();
            }
            return new SimpleLongProperty(0L).asObject();
        });
        // Fixed columns take 5%, 25% and 24% of the width; with 45% for the debt columns this adds
        // up to 99%, less 1 pixel per column.
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        colId.setComparator((value1, value2) -> {
            try {
                return value1.compareTo(value2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        // The name is read from the row map's "name" key.
        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(StringConfig.getValue("label.name"));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "name"));
            }
            return null;
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.25).subtract(1));


        TableColumn<Map<String, Object>, String> colInfo = new TableColumn<>(StringConfig.getValue("label.info"));
        colInfo.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "info"));
            }
            return null;
        });
        colInfo.prefWidthProperty().bind(table.widthProperty().multiply(0.24).subtract(1));




        // Groups one sub-column per currency under a single debt header.
        TableColumn colDebt = new TableColumn(StringConfig.getValue("reportClient.debt"));
        for(CurrencyProperty currency: currencyService.getListCurrency()) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            Comparator<String> comparator = Comparator.comparing(s -> {
                return new BigDecimal(s.replace(" ", "").replace(",", "."));
            });
            currencyCol.setComparator(comparator);
            // The prefixed id is what countVisibleColumns looks for.
            currencyCol.setId(COL_PREFIX_REPORT_CLIENT + currency.getSid());
            // Multiplying by amountClientWidthProperty lets every debt column resize when the
            // shared fraction changes.
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(amountClientWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            // Uses the same balance rule as the debt labels in onCreate: opening balance for the
            // client's own currency only, minus payments, minus purchases, then formatted as an
            // amount.
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null) {
                    BigDecimal buyAmountTotal = ((BigDecimal) MapUtils.getObject(cellData.getValue(), "buy_amount_total_" + currency.getSid(), BigDecimal.ZERO)).multiply(new BigDecimal("-1.0"));
                    BigDecimal payAmountTotal = ((BigDecimal) MapUtils.getObject(cellData.getValue(), "pay_amount_total_" + currency.getSid(), BigDecimal.ZERO)).multiply(BigDecimal.valueOf(-1));
                    BigDecimal openingBalance = currency.getSid() == MapUtils.getLong(cellData.getValue(), "currency_sid", 0L) ? (BigDecimal) MapUtils.getObject(cellData.getValue(), "opening_balance", BigDecimal.ZERO) : BigDecimal.ZERO;
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount(
                                    openingBalance.add(payAmountTotal).add(buyAmountTotal)
                            )
                    );
                }
                return null;
            });

            // Sorts nulls first, then by numeric value; with a dot-decimal default locale "-1
            // 250.50" becomes "-1250.50" and compares as -1250.5.
            currencyCol.setComparator((value1, value2) -> {
                if (value1 == null && value2 == null) {
                    return 0;
                } else if (value1 == null) {
                    return -1;
                } else if (value2 == null) {
                    return 1;
                } else {
                    try {
                        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                        // Spaces are removed before parsing, and the number format comes from the
                        // default locale, so the decimal separator it accepts follows that locale.
                        BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                        BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                        return amount1.compareTo(amount2);
                    } catch (ParseException | NumberFormatException e) {
                        // Text that cannot be parsed falls back to plain string order.
                        return value1.compareTo(value2);
                    }
                }
            });


            // Share the debt width among the currency columns that are still visible
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbClient.getVisibleLeafColumns());
                // With three currencies and one hidden, each visible debt column gets 0.45 / 2 =
                // 0.225 of the width; with none visible the fraction is 0.
                amountClientWidthProperty.setValue(visibleCols == 0 ? 0.0 : 0.45 / visibleCols);
            });

            colDebt.getColumns().add(currencyCol);
            currencyClientTableColumns.add(currencyCol);
        }




        // The debt header goes last, after id, name and info.
        table.getColumns().addAll(colId, colName, colInfo, colDebt);
        // The menu button lets users hide columns, which is what fires the visibility listeners on
        // the debt columns.
        table.setTableMenuButtonVisible(true);

        // Each row opens its client's details on a double-click; clicks on empty filler rows are
        // ignored.
        table.setRowFactory(tableView -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Loads the detail tables, sets the client and switches to the second tab, where
                // the invoice, payment and product tables are expected to be.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    syncTables(MapUtils.getLong(row.getItem(), "id"));
                    clientProperty.set(row.getItem());
                    tpContent.getSelectionModel().select(1);
                    ReportClientProperty repClient = new ReportClientProperty();
                    repClient.setId(MapUtils.getLong(row.getItem(), "id"));
                    repClient.setName(MapUtils.getString(row.getItem(), "name"));
                    // Selecting in the combo also fires its selection listener, which looks the
                    // client up by id again.
                    cbClient.getSelectionModel().select(repClient);
                }
            });
            return row;
        });

        // Enter opens the selected client the same way a double-click opens a row.
        table.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ENTER && tbClient.getSelectionModel().getSelectedItem() != null) {
                // Enter does nothing when no row is selected.
                syncTables(MapUtils.getLong(tbClient.getSelectionModel().getSelectedItem(), "id"));
                clientProperty.set(tbClient.getSelectionModel().getSelectedItem());
                tpContent.getSelectionModel().select(1);
                ReportClientProperty repClient = new ReportClientProperty();
                repClient.setId(MapUtils.getLong(tbClient.getSelectionModel().getSelectedItem(), "id"));
                repClient.setName(MapUtils.getString(tbClient.getSelectionModel().getSelectedItem(), "name"));
                cbClient.getSelectionModel().select(repClient);
            }
        });
        return table;
    }

    /**
     * Counts the visible leaf columns whose id holds the debt prefix; the id, name and info
     * columns have no id and are skipped.
     */
    private int countVisibleColumns(ObservableList<TableColumn<Map<String, Object>, ?>> columns) {
        int count = 0;
        for (TableColumn<?, ?> col : columns) {
            if (col.getId() != null && col.getId().contains(COL_PREFIX_REPORT_CLIENT)) {
                if (col.isVisible()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Builds the invoice table: id, date and one total column per currency, with single-click
     * loading of product groups and Enter or double-click opening the invoice editor.
     */
    private void tableViewInvoice(TableView<Map<String, Object>> table) {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setStyle("-fx-alignment:center-left");
        colId.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "id")).asObject();
            }
            return null;
        });
        // Id and date take 10% and 28% of the width; the currency columns share the remaining 60%.
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        colId.setComparator((value1, value2) -> {
            try {
                return value1.compareTo(value2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        TableColumn<Map<String, Object>, String> colDate = new TableColumn<>(StringConfig.getValue("label.date"));
        colDate.setStyle("-fx-alignment:center-left");
        colDate.prefWidthProperty().bind(table.widthProperty().multiply(0.28).subtract(1));
        colDate.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return new SimpleStringProperty(Time.toString((Date) MapUtils.getObject(cellData.getValue(), "date"), DateUtil.PATTERN11));
            }
            return null;
        });
        // Sorts dates by parsing the shown text back with the same pattern used to format it.
        Comparator<String> dateCompare = Comparator.comparing(s -> DateUtil.parse(s, DateUtil.PATTERN11));
        colDate.setComparator(dateCompare);

        TableColumn colTotal = new TableColumn(StringConfig.getValue("label.total"));

        // Strips letters and spaces and turns a comma into a dot before parsing, so "1 200,50"
        // sorts as 1200.50; empty cells (null) sort first.
        Comparator<String> totalCompare = Comparator.nullsFirst(Comparator.comparing((String s) -> {
            return new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", "."));
        }));

        for(CurrencyProperty currency: currencyList) {
            TableColumn<Map<String, Object>, String> curCol = new TableColumn<>(currency.getCode());
            // Each currency column gets 0.6 of the table width divided by the currency count,
            // which the totals boxes in onCreate repeat.
            curCol.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.6).divide(currencyList.size()));
            curCol.setStyle("-fx-alignment : center-right");
            curCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null) {
                    // An invoice without a "total_<sid>" entry leaves the cell empty; a present
                    // total gets the debtor sign before formatting.
                    BigDecimal totalAmount =  (BigDecimal) MapUtils.getObject(cellData.getValue(), "total_" + currency.getSid());
                    if(totalAmount != null)
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount(totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.DEBITOR)))
                    );
                }
                return null;
            });
            curCol.setComparator(totalCompare);
            colTotal.getColumns().add(curCol);
        }

        table.getColumns().addAll(colId, colDate, colTotal);
        // A single click on a non-empty row loads its product groups and records the row as the
        // current invoice.
        table.setRowFactory(tableView -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if(event.getClickCount() == 1 && !row.isEmpty()) {
                    syncGroup(MapUtils.getLong(row.getItem(), "id"));
                    invoiceProperty.set(row.getItem());
                }
            });
            return row;
        });
        // Keyboard moves through the rows also load groups; clearing the selection sets
        // invoiceProperty to null.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                syncGroup(MapUtils.getLong(newValue, "id"));
            }
            invoiceProperty.set(newValue);
        });

        // Enter and a primary double-click both open the selected invoice for editing.
        table.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ENTER) {
                invoiceEdit(MapUtils.getLong(tbInvoice.getSelectionModel().getSelectedItem(), "id"));
            }
        });

        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                invoiceEdit(MapUtils.getLong(tbInvoice.getSelectionModel().getSelectedItem(), "id"));
            }
        });
    }

    /**
     * Opens the sales screen on the given invoice under request code 15, which onScreenResult
     * checks.
     */
    private void invoiceEdit(Long id) {
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, SalesController.class, Bundle.create().put("invoice", id));
        startScreenForResult(intent, 15);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        if(requestCode == 15 && resultCode == 0) {
            syncClient();
        }
    }

    /**
     * Builds the product group table: group sid, name, signed quantity and a stacked per-currency
     * total.
     */
    private void tableViewProductGroup(TableView<Map<String, Object>> table) {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colId.setCellValueFactory(cellData -> {
           // The id column shows the group's "sid", which is also what the product load uses.
           if(cellData.getValue() != null) {
               return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "sid")).asObject();
           }
           return null;
        });

        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(StringConfig.getValue("product.groupName"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.48).subtract(1));
        colName.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "name"));
            }
            return null;
        });

        TableColumn<Map<String, Object>, Double> colQty = new TableColumn<>(StringConfig.getValue("label.qty"));
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));
        colQty.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                // The integer quantity is multiplied by the debtor sign; with qty 5 and a sign of
                // -1 the cell shows -5.0.
                return new SimpleDoubleProperty(MapUtils.getInteger(cellData.getValue(), "qty") * ReportSaleService.getSign(DealerClient.AccountType.DEBITOR).intValue()).asObject();
            }
            return null;
        });

        TableColumn<Map<String, Object>, String> colTotal = new TableColumn<>(StringConfig.getValue("label.total"));
        colTotal.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));
        colTotal.setStyle("-fx-alignment: center-right; -fx-padding: 0px 8px 0px 0px");
        // The total column has no cell value factory, so its cells get no item and read their row
        // map from the table by index instead.
        colTotal.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            // One label per non-zero currency total of the row
            TableCell totalCell = new TableCell(){
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for(CurrencyProperty currency: currencyList) {
                        // The index check skips empty filler rows, whose index falls outside the
                        // item list.
                        if(this.getIndex() >= 0 && this.getIndex() < this.getTableView().getItems().size()) {

                            Map valMap = (Map) this.getTableView().getItems().get(this.getIndex());
                            // Zero and missing totals are left out, so a group billed in one
                            // currency shows a single line.
                            if(valMap.get("total_" + currency.getSid()) != null && ((BigDecimal) MapUtils.getObject(valMap, "total_" + currency.getSid())).compareTo(BigDecimal.ZERO) != 0) {
                                Label lbDebt = new Label();
                                BigDecimal totalAmount = (BigDecimal) MapUtils.getObject(valMap, "total_" + currency.getSid());
                                lbDebt.setText(CurrencyUtils.toCurrency(totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.DEBITOR)), currency));
                                vBox.getChildren().add(lbDebt);
                            }
                        }
                    }
                }
            };
            totalCell.setGraphic(vBox);
            return totalCell;
        });

        table.getColumns().addAll(colId, colName, colQty,colTotal);
        // Clicking a group loads its products for the current invoice; this relies on
        // invoiceProperty having been set by the invoice table.
        table.setRowFactory(tableView -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if(event.getClickCount() == 1 && !row.isEmpty()) {
                    syncProduct(MapUtils.getLong(invoiceProperty.get(), "id"), MapUtils.getLong(row.getItem(), "sid"));
                }
            });
            return row;
        });
        // Keyboard selection loads products the same way; clearing the selection leaves the
        // product table as it is.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                syncProduct(MapUtils.getLong(invoiceProperty.get(), "id"), MapUtils.getLong(newValue, "sid"));
            }
        });
    }

    /**
     * Builds the payment table layout shared by the cash and bank tables, and returns the table it
     * was given.
     */
    private TableView<ReportPaymentProperty> tableViewCash(TableView<ReportPaymentProperty> table) {
        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        // PropertyValueFactory reads "id" from each row by reflection, looking for an idProperty()
        // method or an id getter.
        colId.setCellValueFactory(new PropertyValueFactory<ReportPaymentProperty, Long>("id"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        TableColumn<ReportPaymentProperty, String> colDate = new TableColumn<>(StringConfig.getValue("label.date"));
        colDate.prefWidthProperty().bind(table.widthProperty().multiply(0.16).subtract(1));
        colDate.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return cellData.getValue().dateTextProperty();
            }
            return null;
        });
        // Sorts dates by parsing the shown text back with PATTERN3.
        Comparator<String> dateCompare = Comparator.comparing(s -> DateUtil.parse(s, DateUtil.PATTERN3));
        colDate.setComparator(dateCompare);

        TableColumn<ReportPaymentProperty, String> colAccount = new TableColumn<>(StringConfig.getValue("menu.accounts.accounts"));
        colAccount.prefWidthProperty().bind(table.widthProperty().multiply(0.25).subtract(1));
        colAccount.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return cellData.getValue().accountNameProperty();
            }
            return null;
        });

        TableColumn<ReportPaymentProperty, String> colType = new TableColumn<>(StringConfig.getValue("menu.transactions"));
        colType.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));
        colType.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return cellData.getValue().typeProperty();
            }
            return null;
        });

        TableColumn<ReportPaymentProperty, String> colAmount = new TableColumn<>(StringConfig.getValue("label.amount"));
        colAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.25).subtract(1));
        colAmount.setStyle("-fx-alignment: CENTER-RIGHT;");
        colAmount.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return cellData.getValue().amountTextProperty();
            }
            return null;
        });
        // Sorts amounts numerically after removing letters and spaces and turning a comma into a
        // dot, so "1 500,00" compares as 1500.00.
        Comparator<String> amountCompare = Comparator.comparing(s -> {
            return new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", "."));
        });
        colAmount.setComparator(amountCompare);


        // Amount is the fifth column (index 4), which the totals labels in onCreate take their
        // width from.
        table.getColumns().addAll(colId, colDate, colAccount, colType, colAmount);
        table.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ENTER && table.getSelectionModel().getSelectedItem() != null) {
                // Enter does nothing when no row is selected.
                paymentEdit(table.getSelectionModel().getSelectedItem().getId());
            }
        });
        // A primary double-click on a selected payment opens it in the payment editor; a
        // double-click with no selection is ignored.
        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2 && table.getSelectionModel().getSelectedItem() != null) {
                paymentEdit(table.getSelectionModel().getSelectedItem().getId());
            }
        });
        return table;
    }
    /**
     * Builds the product table with name, quantity, rate and total columns; the user can hide
     * columns from the menu button.
     */
    private TableView<ReportProductProperty> tableViewProduct(TableView<ReportProductProperty> table) {
        TableColumn colName = new TableColumn(StringConfig.getValue("product.name"));
        // Name and quantity are read by reflection through PropertyValueFactory; rate and total
        // use the row's text properties.
        colName.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.4).subtract(1));

        TableColumn<ReportProductProperty, String> colRate = new TableColumn<>(StringConfig.getValue("label.rate"));
        colRate.setStyle("-fx-alignment: center-right");
        colRate.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));
        colRate.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return cellData.getValue().rateOrgTextProperty();
            }
            return null;
        });

        // Rates sort numerically after letters and spaces are removed and a comma becomes a dot.
        Comparator<String> reteCompare = Comparator.comparing(s -> {
            return new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", "."));
        });
        colRate.setComparator(reteCompare);

        TableColumn colQty = new TableColumn(StringConfig.getValue("label.qty"));
        colQty.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("qty"));
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.18).subtract(1));

        TableColumn<ReportProductProperty, String> colTotal = new TableColumn<>(StringConfig.getValue("label.total"));
        colTotal.setStyle("-fx-alignment: center-right");
        colTotal.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));
        colTotal.setCellValueFactory(cellData -> {
            if(cellData.getValue() != null) {
                return cellData.getValue().totalTextProperty();
            }
            return null;
        });
        Comparator<String> totalCompare = Comparator.comparing(s -> {
            return new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", "."));
        });
        colTotal.setComparator(totalCompare);

        // Quantity is placed before rate, which differs from the order in which the columns are
        // built.
        table.getColumns().addAll(colName, colQty, colRate,colTotal);

        table.setTableMenuButtonVisible(true);
        return table;
    }

    /**
     * Loads the full payment receipt by id and opens the payment editor with it under request code
     * 15.
     */
    private void paymentEdit(Long paymentId) {
        PaymentReceiptProperty pr = paymentReceiptService.getPaymentReceipt(paymentId);
        Class clazz = PaymentReceiptAddOrEditController.class;
        NavigateScreen.Intent intent;

        intent = new NavigateScreen.Intent(this, clazz, Bundle.create().put("payment", pr));
        startScreenForResult(intent, 15);
    }
}
