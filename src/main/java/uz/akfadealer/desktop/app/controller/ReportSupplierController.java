package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
import javafx.beans.value.ChangeListener;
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

public class ReportSupplierController extends NavigateScreen.Screen {

    /**
     * Service instances are created per screen instance and used only from `runLater` blocks and
     * event handlers, which run on the FX thread.
     */
    private ReportClientService reportClientService = new ReportClientService();
    private PaymentReceiptService paymentReceiptService = new PaymentReceiptService();

    /**
     * Rows of the supplier table, one map per client carrying `id`, `name`, `info`,
     * `currency_sid`, `opening_balance` and per-currency `buy_amount_total_<sid>` and
     * `pay_amount_total_<sid>` keys; `syncClient` replaces the whole list, and the listener at the
     * end of `onCreate` pushes it into `tbSupplier`.
     */
    private ListProperty<Map<String, Object>> listClient = new SimpleListProperty<>(FXCollections.observableArrayList());

    @FXML
    private DatePicker _dpFromDate;

    @FXML
    private DatePicker _dpToDate;

    @FXML
    private TabPane tpContent;

    @FXML
    private TableView<Map<String, Object>> tbSupplier;

    @FXML
    private Label lbDebt;

    @FXML
    private VBox vbClientDebtContainer;

    @FXML
    private HBox hbInvoiceCoverAll, hbInvoiceTotal;

    @FXML
    private HBox hbProductGroupCoverAll, hbProductGroupTotal;

    @FXML
    private HBox hbCashCoverAll, hbCashTotal;

    @FXML
    private HBox hbBankCoverAll, hbBankTotal;

    @FXML
    private TableView<Map<String, Object>> tbInvoice;

    @FXML
    private Label lbInvoiceTotal;

    @FXML
    private TableView<Map<String, Object>> tbProductGroup;

    @FXML
    private Label lbProductGroupTotal;

    @FXML
    private TableView<ReportPaymentProperty> tbCash;

    @FXML
    private Label lbCashTotal;

    @FXML
    private TableView<ReportProductProperty> tbProduct;

    @FXML
    private TableView<ReportPaymentProperty> tbBank;

    @FXML
    private ComboBox<ReportClientProperty> cbClient;

    @FXML
    private Label lbBankTotal;

    /**
     * Currently chosen client row taken from `listClient`; its listener redraws the balance labels
     * in `vbClientDebtContainer` and shows the client in `cbClient`. `syncClient` resets it to
     * null before each reload.
     */
    private ObjectProperty<Map<String, Object>> clientProperty = new SimpleObjectProperty<>();

    /**
     * Last invoice row chosen in `tbInvoice`; product group clicks read its `id` to know which
     * invoice the group belongs to when calling `syncProduct`.
     */
    private ObjectProperty<Map<String, Object>> invoiceProperty = new SimpleObjectProperty<>();

    CurrencyService currencyService = new CurrencyService();
    /**
     * Fraction of the supplier table width given to each currency debt column; the debt columns
     * share 45% of the width between them, e.g. 3 currencies give 0.15 each.
     */
    private DoubleProperty amountClientWidthProperty = new SimpleDoubleProperty(0);
    /**
     * Marker put into the id of each currency debt column so `countVisibleColumns` can tell those
     * columns apart from id, name and info.
     */
    private final String COL_PREFIX_REPORT_SUPPLIER = "col_report_supplier_";
    /**
     * Collects each currency debt column created in `tableViewClient`, in currency list order.
     */
    private ListProperty<TableColumn<Map<String, Object>, String>> currencyClientTableColumns = new SimpleListProperty<>(
            FXCollections.observableArrayList());

    /**
     * Create new Form
     */
    public ReportSupplierController() {
        // FXML load uses the `StringConfig` properties as the resource bundle for localized text;
        // on an `IOException` an error message is shown and the injected fields stay null.
        try {
            FXMLLoader fxml = new FXMLLoader(
                    this.getClass().getResource("/view/report_supplier.fxml"),
                    StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        // Currency list is read once and captured by the balance and footer listeners below, so
        // those listeners work from this snapshot for the life of the screen.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        // Both pickers format dates through `Time.converter` and start at today, so the first load
        // covers the current day.
        _dpFromDate.setConverter(Time.converter);
        _dpToDate.setConverter(Time.converter);

        _dpFromDate.setValue(LocalDate.now());
        _dpToDate.setValue(LocalDate.now());

        // Tablarni umumiy SUM, COUNT elementlarini qo'shish
        tableViewClient(tbSupplier);
        // Column builders must run before the cover-width bindings below, because those bindings
        // index into `getColumns()` by position (up to index 4) and would fail on a table with no
        // columns yet.
        tableViewInvoice(tbInvoice);
        tableViewProductGroup(tbProductGroup);
        tableViewCash(tbCash);
        tableViewProduct(tbProduct);
        // Bank table reuses the cash builder because both tables hold `ReportPaymentProperty` rows
        // with the same five columns.
        tableViewCash(tbBank);

        /*
         * Balance
         */
        clientProperty.addListener((ChangeListener<Map<String, Object>>) (u, oldValue, newValue) -> {
            // Runs on each change of the chosen client; a null value (set by `syncClient`) or a
            // map without `opening_balance` leaves the previous balance labels as they are.
            if (newValue != null && newValue.containsKey("opening_balance")) {

                // Labels are rebuilt from scratch, one per currency in `currencyList` order.
                vbClientDebtContainer.getChildren().clear();
                for (CurrencyProperty currency : currencyList) {
                    // Balance per currency is -(buy total) + -(pay total) + opening balance, where
                    // the opening balance counts only for the currency matching the client's
                    // `currency_sid`; e.g. buy 100, pay 40 and opening 10 in that currency give
                    // -100 - 40 + 10 = -130. The debt column in `tableViewClient` uses the same
                    // formula, so change both together.
                    BigDecimal buyAmountTotal = ((BigDecimal) MapUtils.getObject(clientProperty.get(),
                                    "buy_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                            .multiply(new BigDecimal("-1.0"));

                    BigDecimal payAmountTotal = ((BigDecimal) MapUtils.getObject(clientProperty.get(),
                                    "pay_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                            .multiply(BigDecimal.valueOf(-1));

                    BigDecimal openingBalance = (currency.getSid() == MapUtils
                            .getLong(clientProperty.get(), "currency_sid", 0L).longValue()) ?
                            (BigDecimal) MapUtils.getObject(clientProperty.get(), "opening_balance",
                                    BigDecimal.ZERO) : BigDecimal.ZERO;

                    Label lbClientBalance = new Label(
                            CurrencyUtils.toCurrency(payAmountTotal.add(buyAmountTotal).add(openingBalance), currency));
                    lbClientBalance.getStyleClass().add("label");
                    lbClientBalance.getStyleClass().add("grand-total-label");
                    lbClientBalance.setStyle("-fx-font-size: 10; -fx-font-family: 'Comic Sans MS'");

                    vbClientDebtContainer.getChildren().add(lbClientBalance);
                }

                // Builds a new combo item holding only the client's id and name so the combo shows
                // the client chosen elsewhere, such as by a table double-click.
                ReportClientProperty repClient = new ReportClientProperty();
                repClient.setId(MapUtils.getLong(newValue, "id"));
                repClient.setName(MapUtils.getString(newValue, "name"));
                cbClient.setValue(repClient);
            }
        });

        // Combo width follows the product group table's width less 160 px.
        cbClient.prefWidthProperty().bind(tbProductGroup.widthProperty().subtract(160));

        // Invoice footer cover box spans the first two invoice columns (id and date) so the total
        // cells after it line up under the currency columns; its width is the sum of the widths of
        // the visible ones, e.g. id 80 px visible and date hidden give 80.
        hbInvoiceCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                // Registering visibility and width as dependencies makes `computeValue` rerun when
                // the user hides a column or resizes one.
                bind(tbInvoice.getColumns().get(0).visibleProperty(),
                        tbInvoice.getColumns().get(1).visibleProperty());
                bind(tbInvoice.getColumns().get(0).widthProperty(),
                        tbInvoice.getColumns().get(1).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                for (int i = 0; i < 2; i++) {
                    if (tbInvoice.getColumns().get(i).isVisible()) {
                        value += tbInvoice.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        /*
         * Invoice table Footer
         */
        tbInvoice.itemsProperty().addListener((ChangeListener<ObservableList<Map<String, Object>>>) (u,
                                                                                                     oldValue, newValue) -> {

            // Keeps the first child of the footer row and removes the per-currency cells added for
            // the previous items list.
            if (hbInvoiceTotal.getChildren().size() > 1)
                hbInvoiceTotal.getChildren().remove(1, hbInvoiceTotal.getChildren().size());

            // Sums, per currency code, the negated `total_<sid>` of every invoice, with a missing
            // key counting as zero; e.g. two invoices with totals 50 and 30 for one currency give
            // -80.
            Map<String, BigDecimal> totalInvoice = new HashMap<>();

            // Reads `tbInvoice.getItems()`, which is the new list; the listener fires only when
            // `setItems` replaces the list, not when rows inside it change.
            for (Map<String, Object> invoice : tbInvoice.getItems()) {

                for (CurrencyProperty currency : currencyList) {
                    if (!totalInvoice.containsKey(currency.getCode())) {
                        totalInvoice.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    totalInvoice.put(currency.getCode(),
                            totalInvoice.get(currency.getCode())
                                    .add(((BigDecimal) MapUtils.getObject(invoice, "total_" + currency.getSid(),
                                            BigDecimal.ZERO)).multiply(BigDecimal.valueOf(-1L))));
                }
            }

            for (CurrencyProperty currency : currencyList) {
                HBox hbSep = new HBox();
                hbSep.setAlignment(Pos.CENTER_RIGHT);
                // Each total cell takes 60% of the table width divided by the currency count, the
                // same width given to each currency column in `tableViewInvoice`, so the totals
                // sit under their columns.
                hbSep.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(.6).divide(currencyList.size()));

                BigDecimal totalAmount = totalInvoice.get(currency.getCode());
                // The total is null only when the items list is empty and nothing was summed;
                // otherwise the negated sum is multiplied by the CREDITOR sign from
                // `ReportSaleService`.
                if (totalAmount != null)
                    totalAmount = totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.CREDITOR));
                Label lbInvoiceTotal = new Label(CurrencyUtils.toAmount(totalAmount));
                lbInvoiceTotal.getStyleClass().add("grand-total-label");
                lbInvoiceTotal.setPadding(new Insets(0.0, 5.0, 0.0, 0.0));

                hbSep.getChildren().add(lbInvoiceTotal);

                hbInvoiceTotal.getChildren().addAll(hbSep);
            }
        });

        /*
         * Group table Footer
         */
        hbProductGroupCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                // Group footer cover box spans columns 0 to 2 (id, name, qty), counting only
                // visible ones, so the per-currency total cells sit under the total column.
                bind(tbProductGroup.getColumns().get(0).visibleProperty(),
                        tbProductGroup.getColumns().get(1).visibleProperty(),
                        tbProductGroup.getColumns().get(2).visibleProperty());
                bind(tbProductGroup.getColumns().get(0).widthProperty(),
                        tbProductGroup.getColumns().get(1).widthProperty(),
                        tbProductGroup.getColumns().get(2).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                for (int i = 0; i < 3; i++) {
                    if (tbProductGroup.getColumns().get(i).isVisible()) {
                        value += tbProductGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        // Rebuilds the group footer the same way as the invoice footer: sums the negated
        // `total_<sid>` per currency over all rows, then applies the CREDITOR sign.
        tbProductGroup.itemsProperty().addListener((ChangeListener<ObservableList<Map<String, Object>>>) (u,
                                                                                                         oldValue, newValue) -> {
            if (hbProductGroupTotal.getChildren().size() > 1)
                hbProductGroupTotal.getChildren().remove(1, hbProductGroupTotal.getChildren().size());
            Map<String, BigDecimal> totalProductGroup = new HashMap<>();

            for (Map<String, Object> productGroupItem : tbProductGroup.getItems()) {

                for (CurrencyProperty currency : currencyList) {
                    if (!totalProductGroup.containsKey(currency.getCode())) {
                        totalProductGroup.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    totalProductGroup.put(currency.getCode(),
                            totalProductGroup.get(currency.getCode())
                                    .add(((BigDecimal) MapUtils.getObject(productGroupItem, "total_" + currency.getSid(),
                                            BigDecimal.ZERO)).multiply(BigDecimal.valueOf(-1L))));
                }
            }

            for (CurrencyProperty currency : currencyList) {

                HBox hbSep = new HBox();
                // The right border on each cell acts as a divider between currency totals.
                hbSep.setStyle(
                        "-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218);-fx-alignment: center-right");

                BigDecimal totalAmount = totalProductGroup.get(currency.getCode());
                if (totalAmount != null)
                    totalAmount = totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.CREDITOR));
                Label lbProductGroupTotal = new Label(CurrencyUtils.toCurrency(totalAmount, currency));
                lbProductGroupTotal.getStyleClass().add("grand-total-label");
                lbProductGroupTotal.setStyle("-fx-alignment: center-right");
                lbProductGroupTotal.setPadding(new Insets(0.0, 5.0, 0.0, 0.0));

                hbSep.getChildren().add(lbProductGroupTotal);
                // Each group total cell takes the width of the total column (3), divided by the
                // currency count: the cover cell already spans columns 0 to 2.
                hbSep.prefWidthProperty().bind(tbProductGroup.getColumns().get(3).widthProperty()
                        .divide(currencyList.size()));

                hbProductGroupTotal.getChildren().addAll(hbSep);
            }

        });

        /*
         * Cash Table footer
         */
        hbCashCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                // Cash footer cover box spans id, date, account and type (columns 0 to 3), leaving
                // the amount column at index 4 for the totals.
                bind(tbCash.getColumns().get(0).visibleProperty(), tbCash.getColumns().get(1).visibleProperty(),
                        tbCash.getColumns().get(2).visibleProperty(), tbCash.getColumns().get(3).visibleProperty());
                bind(tbCash.getColumns().get(0).widthProperty(), tbCash.getColumns().get(1).widthProperty(),
                        tbCash.getColumns().get(2).widthProperty(), tbCash.getColumns().get(3).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                for (int i = 0; i < 4; i++) {
                    if (tbCash.getColumns().get(i).isVisible()) {
                        value += tbCash.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        // Cash totals add each payment's amount to the currency whose code equals the payment's
        // currency code; amounts are not negated, and a payment whose currency code is not in
        // `currencyList` adds nothing.
        tbCash.itemsProperty().addListener((ChangeListener<ObservableList<ReportPaymentProperty>>) (u, oldValue,
                                                                                                   newValue) -> {
            if (hbCashTotal.getChildren().size() > 1)
                hbCashTotal.getChildren().remove(1, hbCashTotal.getChildren().size());
            Map<String, BigDecimal> totalCash = new HashMap<>();
            for (ReportPaymentProperty paymentItem : tbCash.getItems()) {

                for (CurrencyProperty currency : currencyList) {
                    if (!totalCash.containsKey(currency.getCode())) {
                        totalCash.put(currency.getCode(), BigDecimal.ZERO);
                    }

                    if (paymentItem.getCurrency().getCode().equals(currency.getCode())) {
                        totalCash.put(currency.getCode(), totalCash.get(currency.getCode()).add(paymentItem.getAmount()));
                    }
                }
            }
            // With an empty items list, no currency key was ever put, so `totalCash.get` returns
            // null here.
            for (CurrencyProperty currency : currencyList) {
                Separator sep = new Separator(Orientation.VERTICAL);
                Label lbCashTotal = new Label(CurrencyUtils.toCurrency(totalCash.get(currency.getCode()), currency));
                lbCashTotal.getStyleClass().add("grand-total-label");
                lbCashTotal.setStyle("-fx-alignment: center-right");
                // Each total label takes the amount column width divided by the currency count and
                // is followed by a vertical separator.
                lbCashTotal.prefWidthProperty()
                        .bind(tbCash.getColumns().get(4).widthProperty().divide(currencyList.size()));
                hbCashTotal.getChildren().addAll(lbCashTotal, sep);

            }

        });

        /*
         * Bank Table footer
         */
        hbBankCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                // Bank footer mirrors the cash footer: the cover box spans columns 0 to 3, and the
                // totals sit under the amount column.
                bind(tbBank.getColumns().get(0).visibleProperty(), tbBank.getColumns().get(1).visibleProperty(),
                        tbBank.getColumns().get(2).visibleProperty(), tbBank.getColumns().get(3).visibleProperty());
                bind(tbBank.getColumns().get(0).widthProperty(), tbBank.getColumns().get(1).widthProperty(),
                        tbBank.getColumns().get(2).widthProperty(), tbBank.getColumns().get(3).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                for (int i = 0; i < 4; i++) {
                    if (tbBank.getColumns().get(i).isVisible()) {
                        value += tbBank.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        // Same totalling as the cash footer, applied to bank payments.
        tbBank.itemsProperty().addListener((ChangeListener<ObservableList<ReportPaymentProperty>>) (u, oldValue,
                                                                                                   newValue) -> {
            if (hbBankTotal.getChildren().size() > 1)
                hbBankTotal.getChildren().remove(1, hbBankTotal.getChildren().size());
            Map<String, BigDecimal> totalBank = new HashMap<>();
            for (ReportPaymentProperty paymentItem : tbBank.getItems()) {

                for (CurrencyProperty currency : currencyList) {
                    if (!totalBank.containsKey(currency.getCode())) {
                        totalBank.put(currency.getCode(), BigDecimal.ZERO);
                    }

                    if (paymentItem.getCurrency().getCode().equals(currency.getCode())) {
                        totalBank.put(currency.getCode(), totalBank.get(currency.getCode()).add(paymentItem.getAmount()));
                    }
                }
            }
            for (CurrencyProperty currency : currencyList) {
                Separator sep = new Separator(Orientation.VERTICAL);
                Label lbBankTotal = new Label(CurrencyUtils.toCurrency(totalBank.get(currency.getCode()), currency));
                lbBankTotal.getStyleClass().add("grand-total-label");
                lbBankTotal.setStyle("-fx-alignment: center-right");
                lbBankTotal.prefWidthProperty().bind(tbBank.getColumns().get(4).widthProperty().divide(currencyList.size()));
                hbBankTotal.getChildren().addAll(lbBankTotal, sep);

            }

        });

        // List cells, the button cell and the text converter come from the shared `MyComboBoxItem`
        // and `MyComboBoxConverter` widgets.
        cbClient.setCellFactory(listView -> new MyComboBoxItem<>());
        cbClient.setButtonCell(new MyComboBoxItem<>());
        cbClient.setConverter(new MyComboBoxConverter<>());

        // Choosing a client in the combo looks up its full row in `listClient` by id (the first
        // match, or null when none matches), makes it the current client, and reloads the invoice
        // and payment tables.
        cbClient.getSelectionModel().selectedItemProperty().addListener((u, oldValue, newValue) -> {
            if (newValue != null) {
                clientProperty.set(listClient.stream()
                        .filter(clientMap -> MapUtils.getLong(clientMap, "id").longValue() == newValue.getId()).findFirst()
                        .orElse(null));

                syncTables(newValue.getId());

            }
        });

        // Keeps the supplier table showing whatever list `syncClient` last put into `listClient`;
        // a null list is ignored.
        listClient.addListener((ChangeListener<ObservableList<Map<String, Object>>>) (u, oldValue, newValue) -> {
            if (newValue != null) {
                tbSupplier.setItems(newValue);
            }

        });

        // Initial width share per debt column: with 3 currencies each gets 0.15, so id 5% + name
        // 25% + info 24% + debt 45% fill 99% of the table width.
        amountClientWidthProperty.setValue(0.45 / currencyList.size());

    }


    /**
     * Each time the screen starts, it returns to the first tab and reloads the client list for the
     * current date range.
     */
    @Override
    public void onStart() {
        tpContent.getSelectionModel().selectFirst();
        syncClient();
    }


    /**
     * No listeners or resources need releasing here.
     */
    @Override
    public void onDispose() {

    }

    /**
     * Filter button: returns to the first tab so the refreshed client list is visible, then
     * reloads with the pickers' dates.
     */
    @FXML
    void filterAction(ActionEvent event) {
        tpContent.getSelectionModel().selectFirst();
        syncClient();
    }

    @FXML
    void clearAction(ActionEvent event) {
        // Clears both dates and reloads, passing null dates through `DateUtil.fromLocale` to the
        // services.
        _dpFromDate.setValue(null);
        _dpToDate.setValue(null);
        syncClient();
    }

    /**
     * Loads the client list for the date range and resets every detail table; deferred with
     * `runLater`, so the picker values are read when the block runs.
     */
    private void syncClient() {

        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());

            // Clearing first makes the balance listener fire again when the same client is chosen
            // after the reload, since a change listener is skipped when the new value equals the
            // old one.
            clientProperty.set(null);

            // Two service calls: this one gives the combo items (`ReportClientProperty`), the next
            // gives the per-currency maps shown in the supplier table.
            List<ReportClientProperty> list = reportClientService.listClient(DealerClient.AccountType.CREDITOR,
                    fromDate, toDate);

            listClient.setValue(FXCollections.observableArrayList(
                    reportClientService.listClientWithCurrency(DealerClient.AccountType.CREDITOR,
                            fromDate, toDate, currencyService.getListCurrency())));

            cbClient.setItems(FXCollections.observableList(list));

            // Replacing each detail table's list with a new empty one also fires its items
            // listener, which rebuilds that footer with no rows.
            tbInvoice.setItems(FXCollections.observableArrayList());
            tbProductGroup.setItems(FXCollections.observableArrayList());
            tbCash.setItems(FXCollections.observableArrayList());
            tbProduct.setItems(FXCollections.observableArrayList());
            tbBank.setItems(FXCollections.observableArrayList());
        });
    }

    /**
     * Loads one client's invoices and cash and bank payments for the date range; groups and
     * products are emptied because no invoice has been chosen yet.
     */
    private void syncTables(long clientId) {

        Platform.runLater(() -> {

            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());

            tbInvoice.setItems(
                    FXCollections
                            .observableArrayList(
                                    reportClientService.listInvoiceMultiCurrency(clientId, fromDate, toDate,
                                            currencyService.getListCurrency())));

            tbProductGroup.setItems(FXCollections.observableArrayList());

            tbCash.setItems(
                    FXCollections.observableArrayList(
                            reportClientService.listPayments(clientId, DealerClient.AccountType.CASH, fromDate, toDate)));

            tbProduct.setItems(FXCollections.observableArrayList());

            tbBank.setItems(
                    FXCollections.observableArrayList(
                            reportClientService.listPayments(clientId, DealerClient.AccountType.BANK, fromDate, toDate)));

        });
    }

    /**
     * Loads the product groups of one invoice for the date range and empties the product table,
     * since no group is chosen yet.
     */
    private void syncGroup(long invoiceId) {

        Platform.runLater(() -> {

            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());

            tbProductGroup.setItems(FXCollections
                    .observableList(reportClientService.listGroupMultiCurrency(invoiceId, fromDate, toDate,
                            currencyService.getListCurrency())));
            tbProduct.setItems(FXCollections.observableArrayList());

        });
    }

    /**
     * Loads the products of one invoice and group for the date range into the product table.
     */
    private void syncProduct(long invoiceId, long groupSid) {

        Platform.runLater(() -> {

            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());

            tbProduct.setItems(
                    FXCollections.observableList(reportClientService.listProduct(invoiceId, groupSid, fromDate, toDate)));

        });
    }

    /**
     * Create client table View
     */
    private TableView<Map<String, Object>> tableViewClient(TableView<Map<String, Object>> table) {


        // A null row shows id 0, so the Long column never gets a null value from this factory.
        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null)
                return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "id")).asObject();
            else
                return new SimpleLongProperty(0L).asObject();
        });

        // Each column's width is a fixed fraction of the table width less 1 px.
        colId.prefWidthProperty().bind(table.widthProperty().multiply(.05).subtract(1));
        colId.setComparator((value1, value2) -> {
            try {
                return (value1).compareTo(value2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });
        /*
         * Full Name
         */
        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(StringConfig.getValue("label.name"));
        // Name and info come straight from the row map's `name` and `info` keys.
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "name"));
            }
            return null;
        });

        colName.prefWidthProperty().bind(table.widthProperty().multiply(.25).subtract(1));

        TableColumn<Map<String, Object>, String> colInfo = new TableColumn<>(StringConfig.getValue("label.info"));
        colInfo.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "info"));
            }
            return null;
        });

        colInfo.prefWidthProperty().bind(table.widthProperty().multiply(.24).subtract(1));

        /*
         * Debt
         */
        TableColumn colDebt = new TableColumn<>(StringConfig.getValue("reportClient.debt"));
        // One nested column per currency under the debt header; its id is the prefix plus the
        // currency sid so visibility counting can find it.
        for (CurrencyProperty currency : currencyService.getListCurrency()) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            // Sorts by the numeric value of the shown text after removing spaces and turning
            // commas into dots, e.g. "1 234,50" becomes 1234.50.
            Comparator<String> comparator = Comparator.comparing(s -> new BigDecimal(s.replace(" ", "").replace(",", ".")));
            currencyCol.setComparator(comparator);
            currencyCol.setId(COL_PREFIX_REPORT_SUPPLIER + currency.getSid());
            // Multiplying by `amountClientWidthProperty` rather than a constant lets these columns
            // widen when other currency columns are hidden.
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(amountClientWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");

            currencyCol.setCellValueFactory(
                    cellData -> {
                        if (cellData.getValue() != null) {

                            // Same per-currency balance formula as the balance listener in
                            // `onCreate`: negated buy total plus negated pay total plus the
                            // opening balance for the client's own currency only.
                            BigDecimal buyAmountTotal = ((BigDecimal) MapUtils.getObject(cellData.getValue(),
                                            "buy_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                                    .multiply(new BigDecimal("-1.0"));

                            BigDecimal payAmountTotal = ((BigDecimal) MapUtils.getObject(cellData.getValue(),
                                            "pay_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                                    .multiply(BigDecimal.valueOf(-1));

                            BigDecimal openingBalance = (currency.getSid() == MapUtils
                                    .getLong(cellData.getValue(), "currency_sid", 0L).longValue()) ?
                                    (BigDecimal) MapUtils.getObject(cellData.getValue(), "opening_balance",
                                            BigDecimal.ZERO) : BigDecimal.ZERO;

                            return new SimpleStringProperty(
                                    CurrencyUtils.toAmount(openingBalance.add(payAmountTotal).add(buyAmountTotal)));
                        } else {
                            return null;
                        }
                    });

            // Whenever a currency column is shown or hidden through the table menu, the 45% share
            // is recomputed over the visible ones; e.g. 2 of 3 visible give 0.225 each, and none
            // visible gives 0.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {

                int visibleCols = countVisibleColumns(tbSupplier.getVisibleLeafColumns());
                amountClientWidthProperty.setValue(visibleCols == 0 ? 0.0 : 0.45 / visibleCols);

            });

            colDebt.getColumns().add(currencyCol);
            currencyClientTableColumns.add(currencyCol);
        }

        table.getColumns().addAll(colId, colName, colInfo, colDebt);

        // The menu button lets the user toggle columns, which drives the visibility listener
        // above.
        table.setTableMenuButtonVisible(true);

        // Double-click on a filled row loads that client's invoices and payments, sets it as
        // current client (redrawing the balance), switches to tab 1 and shows the client in the
        // combo.
        table.setRowFactory(tableView -> {
            final TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    syncTables(MapUtils.getLong(row.getItem(), "id"));
                    clientProperty.set(row.getItem());
                    tpContent.getSelectionModel().select(1);

                    ReportClientProperty repClient = new ReportClientProperty();
                    repClient.setId(MapUtils.getLong(row.getItem(), "id"));
                    repClient.setName(MapUtils.getString(row.getItem(), "name"));
                    // A new `ReportClientProperty` with only id and name is passed to the combo's
                    // selection model, which can in turn fire the combo's selection listener.
                    cbClient.getSelectionModel().select(repClient);

                }
            });
            return row;
        });

        // Enter on the supplier table repeats the double-click steps for the selected row.
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {

                syncTables(MapUtils.getLong(tbSupplier.getSelectionModel().getSelectedItem(), "id"));

                clientProperty.set(tbSupplier.getSelectionModel().getSelectedItem());
                tpContent.getSelectionModel().select(1);

                ReportClientProperty repClient = new ReportClientProperty();
                repClient.setId(MapUtils.getLong(tbSupplier.getSelectionModel().getSelectedItem(), "id"));
                repClient.setName(MapUtils.getString(tbSupplier.getSelectionModel().getSelectedItem(), "name"));
                cbClient.getSelectionModel().select(repClient);

            }
        });

        return table;
    }

    /**
     * Counts visible leaf columns whose id carries the debt-column prefix; id, name and info have
     * no id, so the null check skips them. E.g. 3 currency columns with one hidden give 2.
     */
    private int countVisibleColumns(ObservableList<TableColumn<Map<String, Object>, ?>> tbDebtColumns) {
        int count = 0;
        for (TableColumn<Map<String, Object>, ?> col : tbDebtColumns) {
            if (col.getId() != null && col.getId().contains(COL_PREFIX_REPORT_SUPPLIER) && col.isVisible())
                count += 1;
        }
        return count;
    }

    /**
     * Invoice table View
     */

    private void tableViewInvoice(TableView<Map<String, Object>> table) {
        // Currency list read once here and used for both the column set and the width of each
        // currency column.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        /*
         * ID
         */


        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setStyle("-fx-alignment:center-left");
        // Id cells show the row's `id` key; a null row gives no value.
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "id")).asObject();
            }
            return null;
        });


        colId.prefWidthProperty().bind(table.widthProperty().multiply(.1).subtract(1));
        colId.setComparator((value1, value2) -> {
            try {
                return (value1).compareTo(value2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        /*
         * Date
         */

        TableColumn<Map<String, Object>, String> colDate = new TableColumn<>(StringConfig.getValue("label.date"));
        colDate.setStyle("-fx-alignment:center-left");
        colDate.prefWidthProperty().bind(table.widthProperty().multiply(.28).subtract(1));

        // Dates are shown with `PATTERN11`, and the comparator below parses them back with the
        // same pattern so sorting is by date, not by text.
        colDate.setCellValueFactory(
                cellData -> {
                    if (cellData.getValue() != null) {
                        return new SimpleStringProperty(
                                Time.toString((Date) MapUtils.getObject(cellData.getValue(), "date"), DateUtil.PATTERN11));
                    }
                    return null;
                });

        Comparator<String> dateCompare = Comparator.comparing(s -> DateUtil.parse(s, DateUtil.PATTERN11));
        colDate.setComparator(dateCompare);

        /*
         * Total
         */


        TableColumn colTotal = new TableColumn(StringConfig.getValue("label.total"));

        // Strips letters and spaces and turns commas into dots before comparing numerically, e.g.
        // "12 300,50" sorts as 12300.50; null cells from invoices without that currency sort
        // first.
        Comparator<String> totalCompare = Comparator.nullsFirst(Comparator
                .comparing((String s) -> new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", "."))));

        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> curCol = new TableColumn<>(currency.getCode());
            // Each currency column gets 60% of the table width divided by the currency count,
            // matching the footer cells in `onCreate`.
            curCol.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(.6).divide(currencyList.size()));
            curCol.setStyle("-fx-alignment : center-right");

            curCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null) {

                    // A missing `total_<sid>` leaves the cell empty; otherwise the amount is shown
                    // multiplied by the DEBITOR sign.
                    BigDecimal totalAmount = (BigDecimal) MapUtils.getObject(cellData.getValue(),
                            "total_" + currency.getSid());
                    if (totalAmount != null) {

                        return new SimpleStringProperty(CurrencyUtils.toAmount(
                                totalAmount.multiply(ReportSaleService.getSign(DealerClient.AccountType.DEBITOR))));

                    }

                }
                return null;
            });
            curCol.setComparator(totalCompare);

            colTotal.getColumns().add(curCol);
        }

        table.getColumns().addAll(colId, colDate, colTotal);

        // A single click on a filled row loads that invoice's groups and records it as the current
        // invoice.
        table.setRowFactory(tableView -> {
            final TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 1 && (!row.isEmpty())) {
                    syncGroup(MapUtils.getLong(row.getItem(), "id"));
                    invoiceProperty.set(row.getItem());
                }
            });
            return row;
        });

        // Selection changes, including keyboard moves, also load groups; the current invoice is
        // updated even when the selection becomes null.
        table.getSelectionModel().selectedItemProperty().addListener((u, oldValue, newValue) -> {
            if (newValue != null) {
                syncGroup(MapUtils.getLong(newValue, "id"));
            }

            invoiceProperty.set(newValue);
        });

        // Enter or a primary double-click opens the selected invoice in the sales screen.
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                invoiceEdit(MapUtils.getLong(tbInvoice.getSelectionModel().getSelectedItem(), "id"));
            }
        });

        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                invoiceEdit(MapUtils.getLong(tbInvoice.getSelectionModel().getSelectedItem(), "id"));
            }
        });
    }

    /*
     * SalesControllerga murojaat qilib
     */
    private void invoiceEdit(Long id) {
        // Passes the invoice id under the `invoice` key and waits for a result with request code
        // 15.
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, SalesController.class,
                Bundle.create().put("invoice", id));
        startScreenForResult(intent, 15);
    }

    /**
     * Request code 15 is used both by invoice and payment edits, so returning from either with
     * result code 0 reloads the client list.
     */
    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == 15 && resultCode == 0)
            syncClient();
    }

    /**
     * Product Group
     */
    private void tableViewProductGroup(TableView<Map<String, Object>> table) {
        // Currency list captured by the total cells so each cell can list amounts per currency.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        /*
         * ID
         */
        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(.05).subtract(1));
        // The id column shows the group's `sid`, the same key later passed to `syncProduct`.
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "sid")).asObject();
            }
            return null;
        });
        /*
         * Name
         */
        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(StringConfig.getValue("product.groupName"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(.38).subtract(1));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "name"));
            }
            return null;
        });
        /*
         * Quantity
         */

        TableColumn<Map<String, Object>, Double> colQty = new TableColumn<>(StringConfig.getValue("label.qty"));
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(.2).subtract(1));
        colQty.setCellValueFactory(
                cellData -> {
                    if (cellData.getValue() != null) {
                        // Quantity is read as an integer, multiplied by the integer value of the
                        // DEBITOR sign and shown as a double; e.g. qty 5 with a sign of -1 shows
                        // -5.0.
                        return new SimpleDoubleProperty(MapUtils.getInteger(cellData.getValue(), "qty").intValue() *
                                ReportSaleService.getSign(DealerClient.AccountType.DEBITOR).intValue()).asObject();
                    }
                    return null;
                });

        /*
         * Total
         */

        TableColumn<Map<String, Object>, String> colTotal = new TableColumn<>(StringConfig.getValue("label.total"));
        // The total column has no cell value factory; its cells read the row map themselves.
        colTotal.prefWidthProperty().bind(table.widthProperty().multiply(.35).subtract(1));
        colTotal.setStyle("-fx-alignment: center-right; -fx-padding: 0px 8px 0px 0px");

        // Each cell owns one VBox set once as its graphic; `updateItem` refills it with one label
        // per currency that has a non-zero total.
        colTotal.setCellFactory(tableColumn -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell totalCell = new TableCell() {

                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();

                    for (CurrencyProperty currency : currencyList) {
                        // The index check keeps empty filler rows below the data, whose index is
                        // past the end of the items, from reading any map.
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            // Missing or zero totals are skipped, so a group bought in one
                            // currency shows a single line.
                            if (valMap.get("total_" + currency.getSid()) != null
                                    && ((BigDecimal) MapUtils.getObject(valMap, "total_" + currency.getSid()))
                                    .compareTo(BigDecimal.ZERO) != 0) {

                                Label lbDebt = new Label();
                                BigDecimal totalAmount = (BigDecimal) MapUtils.getObject(valMap,
                                        "total_" + currency.getSid());

                                lbDebt.setText(CurrencyUtils.toCurrency(totalAmount.multiply(
                                                ReportSaleService.getSign(DealerClient.AccountType.DEBITOR)),
                                        currency));

                                vBox.getChildren().add(lbDebt);
                            }

                        }

                    }
                }
            };
            totalCell.setGraphic(vBox);
            return totalCell;
        });

        table.getColumns().addAll(colId, colName, colQty, colTotal);

        // A click on a group loads products for that group within the current invoice taken from
        // `invoiceProperty`; the selection listener below does the same for keyboard moves.
        table.setRowFactory(tableView -> {
            final TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 1 && (!row.isEmpty())) {
                    syncProduct(MapUtils.getLong(invoiceProperty.get(), "id"),
                            MapUtils.getLong(row.getItem(), "sid"));
                }
            });
            return row;
        });

        table.getSelectionModel().selectedItemProperty().addListener((u, oldValue, newValue) -> {
            if (newValue != null) {
                syncProduct(MapUtils.getLong(invoiceProperty.get(), "id"),
                        MapUtils.getLong(newValue, "sid"));
            }
        });

    }

    /**
     * Cash Table View
     */
    private TableView<ReportPaymentProperty> tableViewCash(TableView<ReportPaymentProperty> table) {
        /*
         * ID
         */
        TableColumn colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        // `PropertyValueFactory` reads the `id` property of `ReportPaymentProperty` by reflection.
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(.1).subtract(1));
        /*
         * Date
         */
        TableColumn<ReportPaymentProperty, String> colDate = new TableColumn<>(StringConfig.getValue("label.date"));
        colDate.prefWidthProperty().bind(table.widthProperty().multiply(.16).subtract(1));
        colDate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().dateTextProperty();
            }
            return null;
        });
        // Dates are compared after parsing with `PATTERN3`, so sorting is chronological.
        Comparator<String> dateCompare = Comparator.comparing((String s) -> DateUtil.parse(s, DateUtil.PATTERN3));
        colDate.setComparator(dateCompare);
        /*
         * Account name
         */
        TableColumn<ReportPaymentProperty, String> colAccount = new TableColumn<>(
                StringConfig.getValue("menu.accounts.accounts"));
        colAccount.prefWidthProperty().bind(table.widthProperty().multiply(.25).subtract(1));
        colAccount.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().accountNameProperty();
            }
            return null;
        });
        /*
         * Type
         */
        TableColumn<ReportPaymentProperty, String> colType = new TableColumn<>(StringConfig.getValue("menu.transactions"));
        colType.prefWidthProperty().bind(table.widthProperty().multiply(.2).subtract(1));
        colType.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().typeProperty();
            }
            return null;
        });
        /*
         * Amount
         */
        TableColumn<ReportPaymentProperty, String> colAmount = new TableColumn<>(StringConfig.getValue("label.amount"));
        colAmount.prefWidthProperty().bind(table.widthProperty().multiply(.25).subtract(1));
        colAmount.setStyle("-fx-alignment: CENTER-RIGHT;");
        colAmount.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().amountTextProperty();
            }
            return null;
        });
        // Amount text is compared numerically after removing letters and spaces and turning commas
        // into dots.
        Comparator<String> amountCompare = Comparator
                .comparing(s -> new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", ".")));
        colAmount.setComparator(amountCompare);

        table.getColumns().addAll(colId, colDate, colAccount, colType, colAmount);

        // Enter or a primary double-click opens the selected payment for editing.
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                paymentEdit(table.getSelectionModel().getSelectedItem().getId());
            }
        });

        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                paymentEdit(table.getSelectionModel().getSelectedItem().getId());
            }
        });

        return table;
    }

    /**
     * Product table
     */

    private TableView<ReportProductProperty> tableViewProduct(TableView<ReportProductProperty> table) {

        /*
         * Product name
         */
        TableColumn colName = new TableColumn<>(StringConfig.getValue("product.name"));
        // Name and quantity use reflective `PropertyValueFactory` lookups on
        // `ReportProductProperty`.
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(.4).subtract(1));
        /*
         * Quantity
         */
        TableColumn colQty = new TableColumn<>(StringConfig.getValue("label.qty"));
        colQty.setCellValueFactory(new PropertyValueFactory<>("qty"));
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(.18).subtract(1));
        /*
         * Rate
         */
        TableColumn<ReportProductProperty, String> colRate = new TableColumn<>(StringConfig.getValue("label.rate"));
        colRate.prefWidthProperty().bind(table.widthProperty().multiply(.2).subtract(1));
        colRate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().rateOrgTextProperty();
            }
            return null;
        });

        // Rate and total text are compared numerically using the same letter, space and comma
        // stripping as the other amount columns.
        Comparator<String> rateCompare = Comparator
                .comparing(s -> new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", ".")));
        colRate.setComparator(rateCompare);

        /*
         * Total
         */
        TableColumn<ReportProductProperty, String> colTotal = new TableColumn<>(StringConfig.getValue("label.total"));
        colTotal.setStyle("-fx-alignment: center-right");
        colTotal.prefWidthProperty().bind(table.widthProperty().multiply(.2).subtract(1));
        colTotal.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().totalTextProperty();
            }
            return null;
        });

        Comparator<String> totalCompare = Comparator
                .comparing(s -> new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", ".")));
        colTotal.setComparator(totalCompare);

        // Columns are shown in the order name, rate, quantity, total.
        table.getColumns().addAll(colName, colRate, colQty, colTotal);

        // The menu button lets the user hide or show product columns.
        table.setTableMenuButtonVisible(true);

        return table;
    }

    /*
     * paymentEditController ga murojat qilish
     */
    private void paymentEdit(Long paymentId) {
        // Loads the full payment by id and passes it under the `payment` key; request code 15
        // makes a successful return reload the client list.
        PaymentReceiptProperty pr = paymentReceiptService.getPaymentReceipt(paymentId);
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, PaymentReceiptAddOrEditController.class,
                Bundle.create().put("payment", pr));
        startScreenForResult(intent, 15);
    }

}
