/*
 * Shows a JavaFX purchase report for a date range in three tabs: product-group totals, product
 * groups with the products of the chosen group, and per-supplier buy, pay and debt, with money
 * amounts split into one column per currency. The constructor loads the FXML into this object.
 * onCreate must run next and builds the columns, footer labels and width bindings once.
 * syncTables, queued by onStart and by the filter and clear buttons, reloads the data and rebuilds
 * the footers. Footer labels are tied to currency columns through ids ending in the currency sid,
 * so hiding a column drops its label. excelAction exports the selected tab, and three protected
 * hooks let a subclass reuse the screen.
 */
package uz.akfadealer.desktop.app.controller;

import static org.apache.commons.collections4.MapUtils.getLong;
import static org.apache.commons.collections4.MapUtils.getObject;
import static org.apache.commons.collections4.MapUtils.getString;
import static uz.akfadealer.common.util.StringUtil.strToBigDecimal;
import static uz.akfadealer.desktop.common.util.StringConfig.getValue;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty.ReportClient;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;

/**
 * A navigable screen whose lifecycle callbacks drive the report: onCreate builds the tables,
 * onStart loads them, and the FXML button handlers refresh or export. Every table row is a plain
 * Map keyed by column names such as "sid", "name", "qty" and "total_<sid>". Per-currency values
 * are looked up by appending the currency sid to a key prefix.
 */
public class ReportPurchaseController extends NavigateScreen.Screen {
    /**
     * Supplies the group and product row lists. It is also handed to the Excel writer for the
     * by-product export, and its static getSign turns the account type into a multiplier for buy
     * amounts.
     */
    private ReportSaleService reportSaleService = new ReportSaleService();
    /**
     * Supplies the supplier rows and the footer figures: payments by cash or bank, client
     * balances, group totals and returned goods.
     */
    private ReportClientService reportClientService = new ReportClientService();

    /**
     * Queried for the currency list in several places. The columns built in onCreate follow the
     * list as it was at that moment.
     */
    private CurrencyService currencyService = new CurrencyService();

    /**
     * Both pickers start at today's date. clearAction sets them to null, and every read converts
     * the value with DateUtil.fromLocale at the moment of use.
     */
    @FXML private DatePicker _dpFromDate;
    @FXML private DatePicker _dpToDate;

    /**
     * Group totals tab. On tab 0 its items are also the data source for the Excel export.
     */
    @FXML private TableView<Map<String, Object>> tbGroup;
    @FXML private Label lbGroupIdTotal;
    @FXML private Label lbGroupNameTotal;
    @FXML private Label lbGroupQtyTotal;
    @FXML private Label lbGroupAmountTotal;
    @FXML private Label lbPaidCashTotal;
    /**
     * Its width is bound to totalGroupWidthProperty, so the caption area of the group footer lines
     * up with the ID, name and quantity columns.
     */
    @FXML private HBox hbGroupTotal;
    /**
     * Its width is bound to totalSupplierWidthProperty, the visible width of the supplier ID and
     * name columns.
     */
    @FXML private HBox hbSupplierTotal;
    @FXML private Label lbPaidBankTotal;
    @FXML private Label lbReturnedAmountTotal;
    @FXML private Label lbDebtTotal;
    @FXML private Label lbPawnTotal;
    @FXML private Label lbCashbox;


    /**
     * Gets the same group data as tbGroup but from a separate service call. A click on a row or a
     * change of selection loads that group's products into tbProduct.
     */
    @FXML private TableView<Map<String, Object>> tbProductGroup;
    /**
     * Its width is bound to the summed width of the first four product-group columns.
     */
    @FXML private HBox hbProductGroupTotal;
    @FXML private Label lbProductGroupAmountTotal;


    /**
     * Emptied on each syncTables and filled by syncProduct for one group sid at a time.
     */
    @FXML private TableView<Map<String, Object>> tbProduct;

    /**
     * Supplier table. When its items list is replaced, the listener installed in onCreate
     * recomputes the buy, pay and debt footer labels.
     */
    @FXML private TableView<Map<String, Object>> tbSupplier;
    @FXML private Label lbSupplierTotal;
    /**
     * Group footer row. The children up to defaultSizeGroupTotalFooter come from the FXML. The
     * children after them are per-currency labels and separators that syncTables removes and
     * recreates.
     */
    @FXML private HBox hbTotal;
    /**
     * Product-group footer row. It works like hbTotal, but the generated nodes are also kept in
     * productGroupFooterNodes so they can be restored after a column is hidden and shown again.
     */
    @FXML private HBox hbTotalPG;

    /**
     * Grand-total grid. Column 0 is kept across refreshes and bound to the group caption width.
     * Columns 1 to n are rebuilt per currency, and rows 0 to 5 hold cash paid, bank paid, returned
     * amount, debit, credit and cash plus bank.
     */
    @FXML private GridPane gpFooter;

    /**
     * Its height drives the product-group table, which takes 40 percent of it.
     */
    @FXML private VBox byProductContent;

    /**
     * The tab index chooses the export branch in excelAction: 0 is groups, 1 is by product and 2
     * is by supplier. onCreate renames exactly these first three tabs.
     */
    @FXML private TabPane tpContent;
    /**
     * Supplier footer row. It holds its FXML children followed by the buy, then pay, then debt
     * label and separator pairs, in the same order as the column groups above it.
     */
    @FXML private HBox hbSupplierFooter;

    /**
     * These three counts are taken in onCreate, before any generated node is added. Any child at
     * or past this index counts as generated and may be stripped with remove(from, to).
     */
    private IntegerProperty defaultSizeGroupTotalFooter = new SimpleIntegerProperty();
    private IntegerProperty defaultSizeProductGroupTotalFooter = new SimpleIntegerProperty();
    private IntegerProperty defaultSizeSupplierTotalFooter = new SimpleIntegerProperty();
    /**
     * The three width properties are each bound to a DoubleBinding built in onCreate. They feed
     * the pref widths of the footer caption boxes.
     */
    private DoubleProperty totalGroupWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty totalProductGroupWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty totalSupplierWidthProperty = new SimpleDoubleProperty(0);

    /**
     * The suffixes for footer and column ids. The leading underscore before the sid matters: the
     * suffix for sid 1 ends in "_1", so an id ending in "_11" does not match it with endsWith.
     */
    private static final String PRODUCT_GROUP_POSTFIX_FOR_ID = "_product_group_amount_";

    private static final String CLIENT_POSTFIX_BUY_FOR_ID = "_client_amount_buy_";
    private static final String CLIENT_POSTFIX_PAY_FOR_ID = "_client_amount_pay_";
    private static final String CLIENT_POSTFIX_DEBT_FOR_ID = "_client_amount_debt_";

    /**
     * The master list of product-group footer nodes. hbTotalPG may hold only some of them, while
     * this list keeps all of them so a hidden column's label can be put back. syncTables clears
     * and refills it.
     */
    private ListProperty<Node> productGroupFooterNodes =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * The master list of supplier footer nodes. It is built once in onCreate and never cleared in
     * the code shown, so getFooterLabel still finds a label whose column is hidden.
     */
    private ListProperty<Node> clientFooterNodes =
            new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * The share of the table width meant for each product-group currency column. It is set to 0.4
     * divided by the currency count, and after a visibility change it is reset to 0.4 divided by
     * the number of visible currency columns.
     */
    private DoubleProperty productGroupAmountWidthProperty =
            new SimpleDoubleProperty(0);
    /**
     * The multiplier for the width of every supplier currency column, read through a live binding.
     * It starts at 0.2/n, so with 3 currencies the nine columns take 60 percent of the table, and
     * each visibility change resets it to 0.6 over the visible count.
     */
    private DoubleProperty clientAmountWidthProperty =
            new SimpleDoubleProperty(0);

    public ReportPurchaseController() {

        try {
            FXMLLoader fxml = new FXMLLoader(
                    getClass().getResource("/view/report_purchase.fxml"),
                    StringConfig.getPropertiesFromResource());
            // Setting this object as both root and controller makes the FXML fill this node and
            // inject its fields, instead of creating a separate root and controller.
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * The order here matters. The footer child counts must be recorded before anything is added.
     * The tables must exist before the footer loops look up columns by id. The items listener must
     * be installed before syncTables first replaces the supplier items.
     */
    @Override
    public void onCreate() {
        // Fetched once and captured by the loops and listeners below, so the columns and footer
        // labels cover exactly these currencies.
        final List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // Records how many children each footer row has in the FXML, so that later cleanups remove
        // only what this class generated.
        defaultSizeGroupTotalFooter.set(hbTotal.getChildren().size());
        defaultSizeProductGroupTotalFooter.set(hbTotalPG.getChildren().size());
        defaultSizeSupplierTotalFooter.setValue(hbSupplierFooter.getChildren().size());

        // The ternary keeps the division away from zero when there are no currencies. With 4
        // currencies, for example, the shares are 0.1 and 0.05.
        productGroupAmountWidthProperty.setValue(0.4 / (currencyList.isEmpty()? 1: currencyList.size()));
        clientAmountWidthProperty.setValue(0.2 / (currencyList.isEmpty()? 1: currencyList.size()));


        // The tabs read this report's own captions.
        tpContent.getTabs().get(0).setText(caption("tab.purchase"));
        // Assumes the FXML declares at least three tabs, in the order the export branches expect.
        tpContent.getTabs().get(1).setText(caption("tab.byProduct"));
        tpContent.getTabs().get(2).setText(caption("tab.bySupplier"));

        // Time.converter controls how the dates are shown and typed in the pickers.
        _dpFromDate.setConverter(Time.converter);
        _dpToDate.setConverter(Time.converter);
        _dpFromDate.setValue(LocalDate.now());
        _dpToDate.setValue(LocalDate.now());

        // Builds the columns of all four tables. The ids that tableViewClient sets
        // ("col_client_amount_buy_<sid>" and the others) must exist before the loops below search
        // for them.
        tableViewGroup(tbGroup);
        tableViewProductGroup(tbProductGroup);
        tableViewProduct(tbProduct);
        tableViewClient(tbSupplier);

        // Three separate loops, one each for buy, pay and debt, so the footer holds all buy labels
        // first, then all pay labels, then all debt labels. This matches the column order and the
        // order onTableColumnVisibleClient restores.
        for (CurrencyProperty currency : currencyList) {

            Separator separator = new Separator(Orientation.VERTICAL);
            separator.setId("sep_client_amount_buy_" + currency.getSid());
            Label lbClientBuyAmountTotal = new Label();
            // Searches only the visible leaf columns. At this point every currency column is still
            // visible, so the search normally finds its column.
            TableColumn<Map, String> buyAmountCol = getTableColumn( tbSupplier.getVisibleLeafColumns(),"col_client_amount_buy_"+currency.getSid());

            lbClientBuyAmountTotal.setId("lb_client_amount_buy_" + currency.getSid());
            lbClientBuyAmountTotal.setStyle("-fx-alignment: center-right");
            lbClientBuyAmountTotal.getStyleClass().add("footer-box-cell-label");
            // Column width
            if (buyAmountCol != null && buyAmountCol.isVisible()) {
                lbClientBuyAmountTotal.prefWidthProperty().bind(buyAmountCol.widthProperty());
            } else {
                lbClientBuyAmountTotal.prefWidthProperty()
                        .bind(tbSupplier.widthProperty().multiply(0.2/currencyList.size()).subtract(1));
            }

            // The nodes go into the visible box and into the master list. Only the master copy
            // survives when a column is hidden.
            hbSupplierFooter.getChildren().addAll(lbClientBuyAmountTotal, separator);
            clientFooterNodes.addAll(lbClientBuyAmountTotal, separator);

        }
        // Pay labels are built the same way as the buy labels, with ids ending in
        // "_client_amount_pay_<sid>".
        for (CurrencyProperty currency : currencyList) {

            Separator separator = new Separator(Orientation.VERTICAL);
            Label lbClientPayAmountTotal = new Label();
            separator.setId("sep_client_amount_pay_" + currency.getSid());

            TableColumn<Map, String> payAmountCol =  getTableColumn(tbSupplier.getVisibleLeafColumns(),"col_client_amount_pay_"+currency.getSid());

            lbClientPayAmountTotal.setId("lb_client_amount_pay_" + currency.getSid());

            lbClientPayAmountTotal.setStyle("-fx-alignment: center-right");

            lbClientPayAmountTotal.getStyleClass().add("footer-box-cell-label");

            // Column width
            if (payAmountCol != null && payAmountCol.isVisible()) {
                lbClientPayAmountTotal.prefWidthProperty().bind(payAmountCol.widthProperty());

            } else {
                lbClientPayAmountTotal.prefWidthProperty()
                        .bind(tbSupplier.widthProperty().multiply(0.2/currencyList.size()).subtract(1));
            }

            hbSupplierFooter.getChildren().addAll(lbClientPayAmountTotal, separator);
            clientFooterNodes.addAll(lbClientPayAmountTotal, separator);

        }

        // Debt labels are built the same way, with ids ending in "_client_amount_debt_<sid>".
        for (CurrencyProperty currency : currencyList) {
            Separator separator = new Separator(Orientation.VERTICAL);
            separator.setId("sep_client_amount_debt_" + currency.getSid());

            Label lbClientDebtTotal = new Label();

            lbClientDebtTotal.setId("lb_client_amount_debt_" + currency.getSid());

            TableColumn<Map, String> debtAmountCol = getTableColumn(tbSupplier.getVisibleLeafColumns(),"col_client_amount_debt_"+currency.getSid());

            lbClientDebtTotal.setStyle("-fx-alignment: center-right");

            lbClientDebtTotal.getStyleClass().add("footer-box-cell-label");

            // Column width
            if (debtAmountCol != null && debtAmountCol.isVisible()) {
                lbClientDebtTotal.prefWidthProperty().bind(debtAmountCol.widthProperty());
            } else {
                lbClientDebtTotal.prefWidthProperty()
                        .bind(tbSupplier.widthProperty().multiply(0.2/currencyList.size()).subtract(1));
            }
            hbSupplierFooter.getChildren().addAll(lbClientDebtTotal, separator);
            clientFooterNodes.addAll(lbClientDebtTotal, separator);

        }
        // Fires when setItems replaces the whole list, as syncTables does, not on edits inside the
        // list. For each currency it sums three values over all rows, using the same formulas as
        // the table cells, so the footer matches the columns it sits under.
        tbSupplier.itemsProperty().addListener((ChangeListener<ObservableList<Map<String, Object>>>)
                (observable, oldValue, newValue) -> {
                    for (CurrencyProperty currency : currencyList) {
                        BigDecimal buyAmountTotal =  newValue.stream()
                                .map(map -> {
                                    // The strToBigDecimal call is given ZERO as its fallback value
                                    // for a missing key. The sign from getSign gives buy amounts
                                    // the same orientation as the buy column cells.
                                    BigDecimal bf = strToBigDecimal(getString(map,"buy_amount_" + currency.getSid()), BigDecimal.ZERO)
                                            .multiply(ReportSaleService.getSign(accountType()));
                                    return bf;
                                })
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal payAmountTotal =  newValue.stream()
                                .map(map -> {
                                    BigDecimal bf = strToBigDecimal(getString(map,"pay_amount_" + currency.getSid()), BigDecimal.ZERO);
                                    return bf;
                                })
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        // The debt is the opening balance, minus the pay total, minus the buy
                        // total. For example, opening 100, buy total 300 and pay total 50 give 100
                        // + (-50 - 300) = -250.
                        BigDecimal debtTotal = newValue.stream().map(map->{
                            BigDecimal clientBuyTotal = (BigDecimal) getObject(map,"buy_amount_total_" + currency.getSid(), BigDecimal.ZERO);
                            BigDecimal clientPayTotal = ((BigDecimal)getObject(map,"pay_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                                    .multiply(BigDecimal.valueOf(-1));
                            // The opening balance is counted only in the column of the currency
                            // stored in the row's currency_sid. The other currency columns of that
                            // row start from zero.
                            BigDecimal openingBalance = currency.getSid() == getLong(map, "currency_sid", 0L)?
                                    (BigDecimal) getObject(map, "opening_balance", BigDecimal.ZERO): BigDecimal.ZERO;
                            return openingBalance.add(clientPayTotal.subtract(clientBuyTotal));
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);

                        // Labels are looked up among all generated footer nodes, so a label whose
                        // column is hidden is updated too. The null checks skip a missing id.
                        Label lbBuyAmountTotal = getFooterLabel("lb_client_amount_buy_" + currency.getSid());
                        if (lbBuyAmountTotal != null) {
                            lbBuyAmountTotal.setText(CurrencyUtils.toAmount(buyAmountTotal));
                        }
                        Label  lbPayAmountTotal = getFooterLabel("lb_client_amount_pay_" + currency.getSid());
                        if (lbPayAmountTotal != null) {
                            lbPayAmountTotal.setText(CurrencyUtils.toAmount(payAmountTotal));
                        }
                        Label  lbDebtTotal = getFooterLabel("lb_client_amount_debt_" + currency.getSid());
                        if (lbDebtTotal != null) {
                            lbDebtTotal.setText(CurrencyUtils.toAmount(debtTotal));
                        }

                    }
                });

        // Sums the widths of the group table's first three top-level columns (ID, name, quantity)
        // and skips hidden ones. The bind calls in the initializer make the binding recompute when
        // any of those widths or visibilities change. For example, widths 80, 200 and 120 with
        // quantity hidden give 280.
        totalGroupWidthProperty.bind(new DoubleBinding() {
            {
                bind(tbGroup.getColumns().get(0).visibleProperty(), tbGroup.getColumns().get(1).visibleProperty(),
                        tbGroup.getColumns().get(2).visibleProperty());
                bind(tbGroup.getColumns().get(0).widthProperty(), tbGroup.getColumns().get(1).widthProperty(),
                        tbGroup.getColumns().get(2).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0;
                for (int i = 0; i < 3; i++) {
                    if (tbGroup.getColumns().get(i).isVisible()) {
                        value += tbGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }

        });

        // The same sum over the four leading product-group columns: ID, name, quantity and weight.
        totalProductGroupWidthProperty.bind(new DoubleBinding() {
            {
                bind(tbProductGroup.getColumns().get(0).visibleProperty(), tbProductGroup.getColumns().get(1).visibleProperty(),
                        tbProductGroup.getColumns().get(2).visibleProperty(), tbProductGroup.getColumns().get(3).visibleProperty());
                bind(tbProductGroup.getColumns().get(0).widthProperty(), tbProductGroup.getColumns().get(1).widthProperty(),
                        tbProductGroup.getColumns().get(2).widthProperty(), tbProductGroup.getColumns().get(3).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0;
                for (int i = 0; i < 4; i++) {
                    if (tbProductGroup.getColumns().get(i).isVisible()) {
                        value += tbProductGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }

        });

        // The same sum over the two leading supplier columns: ID and name.
        totalSupplierWidthProperty.bind(new DoubleBinding() {
            {
                bind(tbSupplier.getColumns().get(0).visibleProperty(), tbSupplier.getColumns().get(1).visibleProperty());
                bind(tbSupplier.getColumns().get(0).widthProperty(), tbSupplier.getColumns().get(1).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0;
                for (int i = 0; i < 2; i++) {
                    if (tbSupplier.getColumns().get(i).isVisible()) {
                        value += tbSupplier.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }

        });

        // Binding the footer caption boxes and the grid's first column to these sums makes the
        // per-currency footer cells start where the currency columns start.
        hbGroupTotal.prefWidthProperty().bind(totalGroupWidthProperty);
        hbProductGroupTotal.prefWidthProperty().bind(totalProductGroupWidthProperty);
        hbSupplierTotal.prefWidthProperty().bind(totalSupplierWidthProperty);
        gpFooter.getColumnConstraints().get(0).prefWidthProperty().bind(totalGroupWidthProperty);


    }

    /**
     * Loads the tables with the current picker dates each time the screen starts.
     */
    @Override
    public void onStart() {
        syncTables();
    }

    /**
     * There are no listeners or resources to release here.
     */
    @Override
    public void onDispose() {

    }

    /** The report covers suppliers; ReportSaleController overrides it with DEBITOR. */
    protected DealerClient.AccountType accountType() {
        return DealerClient.AccountType.CREDITOR;
    }

    /** The caption of this report under its reportPurchase key; ReportSaleController gives its own. */
    protected String caption(String key) {
        return getValue("reportPurchase." + key);
    }

    /** Goods returned to the supplier; ReportSaleController counts goods returned by clients. */
    protected Map<String, Object> returnedAmountWithCurrency(Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        return reportClientService.totalReturnedAmountToBaseWithCurrency(fromDate, toDate, currencyList);
    }

    @FXML
    void filterAction(ActionEvent event) {
        syncTables();
    }

    /**
     * Clears both dates before reloading. syncTables then passes the null picker values through
     * DateUtil.fromLocale to every service call.
     */
    @FXML
    void clearAction(ActionEvent event) {
        _dpFromDate.setValue(null);
        _dpToDate.setValue(null);
        syncTables();
    }

    /**
     * Runs on the FX thread and exports the selected tab, then opens the file. The button stays
     * disabled for the whole export. It is re-enabled after the try/catch, so it comes back even
     * when the export throws.
     */
    @FXML
    void excelAction(ActionEvent event) {
        final Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);
        String outputFilePath = null;
        // The group table's rows. The by-product branch uses them; they come from the same service
        // call as the product-group rows.
        final ObservableList<Map<String, Object>> itemMap = tbGroup.getItems();
        final List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        try {
            // Tab 0: one row per group plus footer rows. The footer figures are fetched again from
            // the services rather than read from the footer labels.
            if(tpContent.getSelectionModel().getSelectedIndex() == 0){
                final Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
                final Date toDate = DateUtil.fromLocale(_dpToDate.getValue());

                // Headers and fields are parallel arrays. The "total" field expands into one
                // sub-column per currency in the sheet.
                String[] headers = new String[]{
                        getValue("caption.id"), getValue("product.groupName"),
                        getValue("label.qty"), getValue("label.total")};
                String[] fields = new String[]{
                        "id", "groupName",
                        "qty", "total"};

                ObservableList<Map<String, Object>> itemGroup = tbGroup.getItems();
                String period = Time.toString(DateUtil.fromLocale(_dpFromDate.getValue()), "dd-MM-yyyy")
                        + "/"
                        + Time.toString(DateUtil.fromLocale(_dpToDate.getValue()), "dd-MM-yyyy");
                Map<String, Object> paidCashTotal = reportClientService.totalPaymentWithCurrency(
                        DealerClient.AccountType.CASH, accountType(), fromDate, toDate, currencyList);
                Map<String, Object> paidBankTotal = reportClientService.totalPaymentWithCurrency(
                        DealerClient.AccountType.BANK, accountType(), fromDate, toDate, currencyList);
                Map<String, Object> clientBalance = reportClientService.totalClientBalanceWithCurrency(
                        accountType(), toDate, currencyList);
                Map<String, Object> totalReturnedAmount = returnedAmountWithCurrency(
                        fromDate, toDate, currencyList);

                // A LinkedHashMap, so the currency totals keep the currency list order. The other
                // maps are keyed by currency code, not by sid.
                Map<String, BigDecimal> total = new LinkedHashMap<>();
                Map<String, BigDecimal> cashMap = new HashMap<>();
                Map<String, BigDecimal> bankMap =new HashMap<>();
                Map<String, BigDecimal> returnedAmountMap =new HashMap<>();
                Map<String, BigDecimal> debtMap =new HashMap<>();
                Map<String, BigDecimal> creditMap =new HashMap<>();
                Map<String, BigDecimal> cashBoxMap =new HashMap<>();

                // Fills one entry per currency in each footer map, but only when the service
                // returned a map for that figure. A null map leaves that footer row empty.
                for (CurrencyProperty currency : currencyList) {
                    BigDecimal paidCash =  (BigDecimal) MapUtils.getObject(paidCashTotal, "amount_"+currency.getSid());
                    BigDecimal paidBank =  (BigDecimal) MapUtils.getObject(paidBankTotal,"amount_"+currency.getSid());
                    BigDecimal returnedAmount = (BigDecimal) MapUtils.getObject(totalReturnedAmount, "total_"+ currency.getSid());
                    // Debit and credit fall back to ZERO, while cash, bank and returned amounts
                    // may stay null for a missing key.
                    BigDecimal debtAmount = (BigDecimal) MapUtils.getObject(clientBalance,"debit_"+ currency.getSid(), BigDecimal.ZERO);
                    BigDecimal creditAmount = (BigDecimal) MapUtils.getObject(clientBalance,"credit_"+ currency.getSid(), BigDecimal.ZERO);

                    if(paidCashTotal != null){
                        cashMap.put(currency.getCode(), paidCash);
                    }
                    if(paidBankTotal != null){
                        bankMap.put(currency.getCode(), paidBank);
                    }
                    if(totalReturnedAmount != null){
                        returnedAmountMap.put(currency.getCode(), returnedAmount);
                    }
                    if(clientBalance != null){
                        debtMap.put(currency.getCode(), debtAmount);
                        creditMap.put(currency.getCode(), creditAmount);
                    }
                    // The cash box entry adds cash and bank, counting a missing side as zero. For
                    // example, cash 500 and bank null give 500.
                    if(paidCashTotal != null){
                        BigDecimal paidCashVal  = paidCash != null ? paidCash: BigDecimal.ZERO;
                        BigDecimal paidBankVal   = paidBank != null ? paidBank: BigDecimal.ZERO;
                        cashBoxMap.put(currency.getCode(),paidCashVal.add(paidBankVal));
                    }

                }
                // Dataset rows are numbered from 1 in the table's current item order.
                List<ReportClient> dataset = new ArrayList<>();
                List<ReportClient> footer = new ArrayList<>();
                int count = 1;

                for (Map<String, Object> ig : itemGroup) {
                    Map<String, BigDecimal> totalMap = new HashMap<>();
                    for (CurrencyProperty currency : currencyList) {
                        // ZERO is the fallback for a missing key, so every group row contributes
                        // to the running total per currency code. For example, rows with 100 and
                        // 250 in the same currency give 350.
                        BigDecimal totalAmount = (BigDecimal) getObject(ig,"total_"+currency.getSid(), BigDecimal.ZERO);
                        if (totalAmount != null){
                            total.put(currency.getCode(), total.getOrDefault(currency.getCode(),
                                    BigDecimal.ZERO).add(totalAmount));
                            totalMap.put(currency.getCode(), totalAmount);
                        }
                    }

                    ReportClient rc = new ReportClient(
                            count++,
                            getString(ig, "name" ),
                            ig.get("qty"),
                            totalMap
                    );
                    dataset.add(rc);
                }
                // The first footer row carries only the summed totals. The footer rows after it
                // put their caption in the third slot, the quantity column, and their amounts in
                // the total column.
                ReportClient totalReport = new ReportClient(
                        null,
                        null,
                        null,
                        total
                );
                footer.add(totalReport);
                ReportClient cashTotalMap = new ReportClient(
                        null,
                        null,
                        getValue("reportPurchase.paidCashForGoodsSold"),
                        cashMap
                );
                footer.add(cashTotalMap);
                ReportClient bankTotalMap = new ReportClient(
                        null,
                        null,
                        getValue("reportPurchase.paidBankForGoodsSold"),
                        bankMap
                );
                footer.add(bankTotalMap);
                ReportClient returnedAmountTotalMap = new ReportClient(
                        null,
                        null,
                        getValue("reportPurchase.amountReturnedGoods"),
                        returnedAmountMap
                );
                footer.add(returnedAmountTotalMap);
                ReportClient debtTotalMap = new ReportClient(
                        null,
                        null,
                        getValue("reportPurchase.debt"),
                        debtMap
                );
                footer.add(debtTotalMap);
                ReportClient pawnTotalMap = new ReportClient(
                        null,
                        null,
                        getValue("reportSale.pawn"),
                        creditMap
                );
                footer.add(pawnTotalMap);
                ReportClient cashBoxTotalMap = new ReportClient(
                        null,
                        null,
                        getValue("reportSale.cashbox"),
                        cashBoxMap
                );
                footer.add(cashBoxTotalMap);

                // Export to Excel
                ExcelWriter<ReportClient> excel = new ExcelWriter<>();
                // The two int arrays give one value per header. With 3 currencies they are
                // {1,1,1,3} and {3,3,3,1}: the currency count goes to the total header in the
                // first array and to the other three headers in the second.
                outputFilePath = excel.exportMultiColumn(
                        caption("tab.purchase"),
                        period,
                        headers,
                        fields,
                        currencyList,
                        new int[]{1,1,1,currencyList.size()},
                        new int[]{currencyList.size(),currencyList.size(),currencyList.size(),1},
                        dataset,
                        footer,
                        caption("tab.purchase"),
                        false
                );
            } else if(tpContent.getSelectionModel().getSelectedIndex() == 1){
                  // Tab 1 leaves the layout to a dedicated ExcelWriter method. It gets the group
                  // rows, the account type, the dates and the service, which it can use to look up
                  // each group's products.
                  outputFilePath = new ExcelWriter<Map>().rasxodPoClientamProductForPurchase(
                        caption("title")+"/"+caption("tab.byProduct"),
                        caption("tab.byProduct"),
                        accountType(),
                        DateUtil.fromLocale(_dpFromDate.getValue()),
                        DateUtil.fromLocale(_dpToDate.getValue()),
                        itemMap,
                        new int[] {currencyList.size(),currencyList.size(),currencyList.size(),currencyList.size(),1,1},
                        new int[]{1,1,1,1,currencyList.size(), currencyList.size()},
                        reportSaleService,
                        currencyList
                );
            }else if(tpContent.getSelectionModel().getSelectedIndex() == 2){
                // Tab 2: one row per supplier with buy, pay and debt maps per currency code, plus
                // one total row.
                String[] headers = new String[]{
                        getValue("caption.id"), getValue("label.name"),
                        caption("buyAmount"), caption("payAmount"), getValue("reportPurchase.debt")};
                String[] fields = new String[]{
                        "id", "name",
                        "buyAmount", "payAmount", "debt"};
                String period = Time.toString(DateUtil.fromLocale(_dpFromDate.getValue()),"dd-MM-yyyy")
                        +"/"
                        +Time.toString(DateUtil.fromLocale(_dpToDate.getValue()),"dd-MM-yyyy");
                List<ReportClient> dataset = new ArrayList<>();
                List<ReportClient> footer = new ArrayList<>();

                Map<String, BigDecimal> buyTotal = new LinkedHashMap<>();
                Map<String, BigDecimal> payTotal = new LinkedHashMap<>();
                Map<String, BigDecimal> debtTotal = new LinkedHashMap<>();
                ObservableList<Map<String, Object>> itemSupp = tbSupplier.getItems();


                int count = 1;

                // Each row repeats the formulas of the supplier table cells: buy amounts signed by
                // account type, pay amounts as they are, and the debt from totals and the opening
                // balance.
                for (Map<String, Object> sp : itemSupp) {
                    Map<String, BigDecimal> buyMap = new HashMap<>();
                    Map<String, BigDecimal> payMap = new HashMap<>();
                    Map<String, BigDecimal> debtMap = new HashMap<>();
                    for (CurrencyProperty currency : currencyList) {
                        BigDecimal buyAmount = strToBigDecimal(getString(sp, "buy_amount_"+currency.getSid()), BigDecimal.ZERO)
                                .multiply(ReportSaleService.getSign(accountType()));
                        BigDecimal payAmount = strToBigDecimal(getString(sp, "pay_amount_"+currency.getSid()), BigDecimal.ZERO);

                        BigDecimal clientBuyTotal = (BigDecimal) getObject(sp,"buy_amount_total_" + currency.getSid(), BigDecimal.ZERO);
                        BigDecimal clientPayTotal = ((BigDecimal)getObject(sp,"pay_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                                .multiply(BigDecimal.valueOf(-1));
                        BigDecimal openingBalance = currency.getSid() == getLong(sp, "currency_sid", 0L)?
                                (BigDecimal) getObject(sp, "opening_balance", BigDecimal.ZERO): BigDecimal.ZERO;
                        // For example, opening 0, buy total 400 and pay total 150 give 0 + (-150 -
                        // 400) = -550.
                        BigDecimal debtAmount = openingBalance.add(clientPayTotal.subtract(clientBuyTotal));



                        // The running totals per currency code are added to in the same step as
                        // the row's own maps, so the total row equals the column sums.
                        if (buyAmount != null){
                            buyTotal.put(currency.getCode(), buyTotal.getOrDefault(currency.getCode(),
                                    BigDecimal.ZERO).add(buyAmount));
                            buyMap.put(currency.getCode(), buyAmount);
                        }
                        if (payAmount != null){
                            payTotal.put(currency.getCode(), payTotal.getOrDefault(currency.getCode(),
                                    BigDecimal.ZERO).add(payAmount));
                            payMap.put(currency.getCode(), payAmount);
                        }
                        if (payAmount != null && buyAmount != null){
                            debtTotal.put(currency.getCode(), debtTotal.getOrDefault(currency.getCode(),
                                    BigDecimal.ZERO).add(debtAmount));
                            debtMap.put(currency.getCode(), debtAmount);
                        }
                    }

                    ReportClient rc = new ReportClient(
                            count++,
                            getString(sp, "name" ),
                            buyMap,
                            payMap,
                            debtMap
                    );
                    dataset.add(rc);
                }
                // The label goes in the name slot, so the total row reads as a caption followed by
                // the three currency groups.
                ReportClient totalRow = new ReportClient(
                        null,
                        getValue("label.total"),
                        buyTotal,
                        payTotal,
                        debtTotal
                );
                footer.add(totalRow);

                // Export to Excel
                ExcelWriter<ReportClient> excel = new ExcelWriter<>();
                // With 3 currencies the span arrays are {1,1,3,3,3} and {3,3,1,1,1,1}: each of the
                // three amount headers spans the currency count in the first array.
                outputFilePath = excel.exportMultiColumn(
                        caption("tab.bySupplier"),
                        period,
                        headers,
                        fields,
                        currencyList,
                        new int[]{1,1, currencyList.size(),currencyList.size(), currencyList.size()},
                        new int[]{currencyList.size(), currencyList.size(), 1,1,1,1},
                        dataset,
                        footer,
                        caption("tab.bySupplier"),
                        false
                );
            }


            // Open excel
            final Desktop desktop = Desktop.getDesktop();
            // The file is opened only when the platform reports both desktop support and the OPEN
            // action. Otherwise a note explains why it was not opened.
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));
            }
        } catch (Exception e) {
            // Any failure during the export or while opening the file only prints a stack trace.
            // The button is re-enabled right after.
            e.printStackTrace();
        }
        excelBtn.setDisable(false);
    }

    /**
     * Queues all the work with Platform.runLater so it runs on the FX thread after the current
     * event. The dates are read when the task runs, not when it is queued. Calling it before
     * onCreate would find no recorded footer counts and no columns.
     */
    private void syncTables() {
        Platform.runLater(() -> {
            final Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            final Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            final List<CurrencyProperty> currencyList = currencyService.getListCurrency();

            // tbGroup and tbProductGroup get separate lists from separate calls, so sorting one
            // table does not reorder the other.
            tbGroup.setItems(FXCollections.observableList(
                    reportSaleService.listGroupWithCurrency(accountType(), fromDate, toDate, currencyList)));
            tbProductGroup.setItems(FXCollections.observableList(
                    reportSaleService.listGroupWithCurrency(accountType(), fromDate, toDate, currencyList)));
            // The product list is emptied because the product-group rows are replaced and no group
            // is selected any more.
            tbProduct.setItems(FXCollections.observableArrayList());
            // Replacing the supplier items fires the listener from onCreate, which refreshes the
            // buy, pay and debt footer labels.
            tbSupplier.setItems(FXCollections.observableList(
                    reportClientService.listClientWithCurrency(accountType(), fromDate, toDate, currencyService.getListCurrency())));

            // Group footer
            Map<String, Object> totalAmountInGroups = reportClientService
                    .totalAmountInGroupsWithCurrency(accountType(), fromDate, toDate, currencyList);

            // Supplier footer
            Map<String, Object> paidCashTotal = reportClientService
                    .totalPaymentWithCurrency(
                            DealerClient.AccountType.CASH, accountType(), fromDate, toDate, currencyList);
            Map<String, Object> paidBankTotal = reportClientService
                    .totalPaymentWithCurrency(
                            DealerClient.AccountType.BANK, accountType(), fromDate, toDate, currencyList);
            Map<String, Object> clientBalance = reportClientService
                    .totalClientBalanceWithCurrency(
                            accountType(), toDate, currencyList);
            Map<String, Object> totalReturnedAmount = returnedAmountWithCurrency(
                            fromDate, toDate, currencyList);

            // Drops the previously generated group footer nodes. The remove(from, to) range starts
            // at the first index past the FXML children.
            if (hbTotal.getChildren().size() > defaultSizeGroupTotalFooter.get()) {
                hbTotal.getChildren().remove(defaultSizeGroupTotalFooter.get(), hbTotal.getChildren().size());
            }
            // The master list is cleared together with the box, so the nodes added below are the
            // only product-group footer nodes left.
            if (hbTotalPG.getChildren().size() > defaultSizeProductGroupTotalFooter.get()) {
                hbTotalPG.getChildren().remove(defaultSizeProductGroupTotalFooter.get(), hbTotalPG.getChildren().size());
                productGroupFooterNodes.clear();
            }

            // For each currency this adds one label and separator to the group footer, and one to
            // the product-group footer with an id. The group labels carry no id and are not kept
            // in any list.
            for (CurrencyProperty currency : currencyList) {
                TableColumn<Map<String, Object>, String> curColFromTbGroup =  getTableColumn(tbGroup.getVisibleLeafColumns(),
                        "col_group_amount_"+currency.getSid());
                Label lbGroupAmountTotal = new Label(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(
                        totalAmountInGroups, "total_"+currency.getSid(), BigDecimal.ZERO)));
                lbGroupAmountTotal.setStyle("-fx-alignment: center-right");
                lbGroupAmountTotal.getStyleClass().add("footer-box-cell-label");

                // A visible column gives its live width. Otherwise the label takes half the table
                // width divided by the currency count; for example, a 1000-pixel table with 4
                // currencies gives 125.
                if (curColFromTbGroup != null && curColFromTbGroup.isVisible()) {
                    lbGroupAmountTotal.prefWidthProperty().bind(curColFromTbGroup.widthProperty());
                } else {
                    lbGroupAmountTotal.prefWidthProperty().bind(
                            tbGroup.widthProperty().multiply(0.5).divide(currencyList.size()));
                }
                hbTotal.getChildren().addAll(lbGroupAmountTotal, new Separator(Orientation.VERTICAL));

                TableColumn<Map<String, Object>, String> curColFromTbProductGroup = getTableColumn(tbProductGroup.getVisibleLeafColumns(),
                        "col_product_group_amount_"+currency.getSid());
                Label lbGroupAmountTotal2 = new Label(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(
                        totalAmountInGroups, "total_"+currency.getSid(), BigDecimal.ZERO)));
                // The id ends in "_product_group_amount_<sid>", which the visibility handlers use
                // to remove or restore this label.
                lbGroupAmountTotal2.setId("lb_product_group_amount_" + currency.getSid());
                lbGroupAmountTotal2.setStyle("-fx-alignment: center-right");
                lbGroupAmountTotal2.getStyleClass().add("footer-box-cell-label");

                if (curColFromTbProductGroup != null && curColFromTbProductGroup.isVisible()) {
                    lbGroupAmountTotal2.prefWidthProperty().bind(curColFromTbProductGroup.widthProperty());
                } else {
                    lbGroupAmountTotal2.prefWidthProperty().bind(
                            tbProductGroup.widthProperty().multiply(0.5).divide(currencyList.size()));
                }
                final Separator sepV2 = new Separator(Orientation.VERTICAL);
                sepV2.setId("sep_product_group_amount_" + currency.getSid());
                hbTotalPG.getChildren().addAll(lbGroupAmountTotal2, sepV2);
                productGroupFooterNodes.addAll(lbGroupAmountTotal2, sepV2);
            }



            // Resets the grand-total grid to its first column: nodes in column 1 or higher are
            // removed, along with their constraints. Nodes with no column index count as column 0
            // and stay.
            if (gpFooter.getColumnConstraints().size() > 1) {
                gpFooter.getChildren().removeIf(node -> GridPane.getColumnIndex(node) != null
                        && GridPane.getColumnIndex(node) >= 1);
                gpFooter.getColumnConstraints().remove(1, gpFooter.getColumnConstraints().size());
            }

            // One right-aligned constraint per currency. It is bound to the matching group
            // column's width, or given 50/n percent when that column is not visible; for example,
            // 4 currencies give 12.5 percent each.
            for(int i = 0; i < currencyList.size(); i++) {
                ColumnConstraints constraints = new ColumnConstraints();
                constraints.setHalignment(HPos.RIGHT);
                TableColumn<Map<String, Object>, String> curColFromTbGroup = getTableColumn(tbGroup.getVisibleLeafColumns(),
                        "col_group_amount_"+currencyList.get(i).getSid());
                if (curColFromTbGroup != null && curColFromTbGroup.isVisible()) {
                    constraints.prefWidthProperty().bind(curColFromTbGroup.widthProperty());
                } else {
                    constraints.setPercentWidth(50.0/currencyList.size());
                }
                gpFooter.getColumnConstraints().add(constraints);
            }

            // Supplier
            for (int col = 1; col <= currencyList.size(); col++) {
                Label lbPaidCashTotal = new Label(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(
                        paidCashTotal, "amount_"+currencyList.get(col-1).getSid())));

                lbPaidCashTotal.getStyleClass().add("grand-total-label");
                gpFooter.add(lbPaidCashTotal, col, 0);
            }
            for (int col = 1; col <= currencyList.size(); col++) {
                Label lbPaidBankTotal = new Label(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(
                        paidBankTotal, "amount_"+currencyList.get(col-1).getSid())));
                lbPaidBankTotal.getStyleClass().add("grand-total-label");

                gpFooter.add(lbPaidBankTotal, col, 1);
            }
            for (int col = 1; col <= currencyList.size(); col++) {
                BigDecimal retAmount = (BigDecimal) MapUtils.getObject(
                        totalReturnedAmount, "total_"+currencyList.get(col-1).getSid());
                // The returned amount is shown as an absolute value. A missing key passes null to
                // toAmount.
                Label lbTotalReturnedAmount = new Label(CurrencyUtils.toAmount( retAmount!= null ? retAmount.abs(): null));
                lbTotalReturnedAmount.getStyleClass().add("grand-total-label");

                gpFooter.add(lbTotalReturnedAmount, col, 2);
            }
            // Debit and credit come from the same balance map and fill rows 3 and 4 in a single
            // pass.
            for (int col = 1; col <= currencyList.size(); col++) {
                Label lbDebtTotal = new Label(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(
                        clientBalance, "debit_" + currencyList.get(col - 1).getSid())));
                lbDebtTotal.getStyleClass().add("grand-total-label");
                gpFooter.add(lbDebtTotal, col, 3);
                Label lbPawnTotal = new Label(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(
                        clientBalance, "credit_" + currencyList.get(col - 1).getSid())));
                lbPawnTotal.getStyleClass().add("grand-total-label");
                gpFooter.add(lbPawnTotal, col, 4);
            }
            // Row 5 adds cash and bank, treating a missing amount as ZERO. For example, 300 cash
            // and 200 bank give 500.
            for (int col = 1; col <= currencyList.size(); col++) {
                BigDecimal cashTotal = (BigDecimal) MapUtils.getObject( paidCashTotal, "amount_"+currencyList.get(col-1).getSid(), BigDecimal.ZERO);
                BigDecimal bankTotal = (BigDecimal) MapUtils.getObject( paidBankTotal, "amount_"+currencyList.get(col-1).getSid(), BigDecimal.ZERO);
                final Label lbPaidBankTotal = new Label(CurrencyUtils.toAmount(cashTotal.add(bankTotal)));
                lbPaidBankTotal.getStyleClass().add("grand-total-label");

                gpFooter.add(lbPaidBankTotal, col, 5);
            }
        });
    }

    /**
     * Loads the products of one group for the current date range on the FX thread. It is called
     * with the "sid" of the clicked or selected product-group row.
     */
    private void syncProduct(long groupSid) {
        Platform.runLater(() -> {
            final Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            final Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            tbProduct.setItems(FXCollections.observableList(
                    reportSaleService.listProduct(accountType(), groupSid, fromDate, toDate)));
        });
    }

    /**
     * Builds the group table: ID 10 percent, name 25 percent and quantity 15 percent, then a
     * "total" parent column whose currency sub-columns share 50 percent. Each width subtracts 1
     * pixel. The values are formatted strings, so each column gets its own comparator.
     */
    private TableView<Map<String, Object>> tableViewGroup(TableView<Map<String, Object>> table) {
        TableColumn<Map<String, Object>, String> colId = new TableColumn<>(getValue("caption.id")); //ID
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // A row without "sid" shows the text "null". The ID comparator then falls back to
                // comparing text.
                return new SimpleStringProperty(String.valueOf(getLong(cellData.getValue(), "sid")));
            } else
                return null;
        });

        // Compares numerically, so 9 sorts before 10. A plain string comparison would put "10"
        // before "9".
        colId.setComparator((value1, value2) -> {
            try {
                Long id1 = Long.valueOf(value1);
                Long id2 = Long.valueOf(value2);
                return id1.compareTo(id2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(getValue("product.groupName")); //Name
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.25).subtract(1));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(getString(cellData.getValue(), "name"));
            } else
                return null;
        });

        TableColumn<Map<String, Object>, String> colQty = new TableColumn<>(getValue("label.qty")); //QTY
        colQty.getStyleClass().add("amount-column-style");
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));
        colQty.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // Multiplying by 1.0 raises the scale by one, so a quantity 5 becomes 5.0 before
                // formatting. A missing quantity counts as ZERO.
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                ((BigDecimal) MapUtils.getObject(cellData.getValue(), "qty", BigDecimal.ZERO)).multiply(new BigDecimal("1.0"))));
            } else
                return null;
        });
        // Sorts the formatted text by value. The spaces added as grouping are stripped, and the
        // rest is parsed with the default locale's number format. For example, with a dot decimal
        // separator "1 250.5" becomes 1250.5. If parsing fails, the strings are compared as text.
        colQty.setComparator((value1, value2) -> {
            if (value1 == null && value2 == null) {
                return 0; // Ikkala qiymat ham null bo'lsa, teng deb qaraydi
            } else if (value1 == null) {
                return -1; // birinchi qiymat null bo'lsa, kamroq deb qaraydi
            } else if (value2 == null) {
                return 1; // ikkinchi qiymat null bo'lsa, kattaroq deb qaraydi
            } else {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            }
        });

        // A raw parent header only. The currency sub-columns nested in it are the leaf columns
        // that the footers look up by id.
        TableColumn colTotal = new TableColumn<>(getValue("label.total"));
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            // The id "col_group_amount_<sid>" is how syncTables finds this column to size the
            // footer labels and grid constraints.
            currencyCol.setId("col_group_amount_" + currency.getSid());
            currencyCol.prefWidthProperty()
                    .bind(table.widthProperty().multiply(0.5/currencyList.size()).subtract(1));

            // Group table
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null)
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount(
                                    (((BigDecimal) MapUtils.getObject(
                                            cellData.getValue(),"total_"+currency.getSid(), BigDecimal.ZERO)))
                                            .multiply(new BigDecimal("1.0"))));
                else
                    return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                // Agar ikkala qiymat null bo'lsa, ular teng deb qaraydi
                if (value1 == null && value2 == null) {
                    return 0; // Ikkala qiymat ham null bo'lsa, teng deb qaraydi
                } else if (value1 == null) {
                    return -1; // birinchi qiymat null bo'lsa, kamroq deb qaraydi
                } else if (value2 == null) {
                    return 1; // ikkinchi qiymat null bo'lsa, kattaroq deb qaraydi
                } else {
                    // Agar ikkala qiymat ham mavjud bo'lsa, ularning BigDecimal turidagi qiymatlarini taqqoslash
                    try {
                        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                        BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                        BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                        return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                    } catch (ParseException | NumberFormatException e) {
                        return value1.compareTo(value2); // general comparison if parsing fails
                    }
                }
            });

            colTotal.getColumns().add(currencyCol);
        }
        table.getColumns().addAll(colId, colName, colQty, colTotal);

        return table;
    }

    /**
     * Builds the product-group table: ID 5 percent, name 25 percent, quantity 15 percent and
     * weight 14 percent, with currency columns sharing 40 percent. The table takes 40 percent of
     * the tab's height. The menu button lets the user hide columns, which triggers the visibility
     * listeners below.
     */
    private TableView<Map<String, Object>> tableViewProductGroup(TableView<Map<String, Object>> table) {
        table.prefHeightProperty().bind(byProductContent.heightProperty().multiply(0.4).subtract(1));
        TableColumn<Map<String, Object>, String> colId = new TableColumn<>(getValue("caption.id")); //ID
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(String.valueOf(getLong(cellData.getValue(), "sid")));
            } else
                return null;
        });

        colId.setComparator((value1, value2) -> {
            try {
                Long id1 = Long.valueOf(value1);
                Long id2 = Long.valueOf(value2);
                return id1.compareTo(id2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });
        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(getValue("product.groupName")); //Name
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.25).subtract(1));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(getString(cellData.getValue(), "name"));
            } else
                return null;
        });

        TableColumn<Map<String, Object>, String> colQty = new TableColumn<>(getValue("label.qty")); //QTY
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));
        // No ZERO fallback is given here, so a missing "qty" passes null to toAmount.
        colQty.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(cellData.getValue(), "qty")));
            } else
                return null;
        });
        colQty.setComparator((value1, value2) -> {
            if (value1 == null && value2 == null) {
                return 0; // Ikkala qiymat ham null bo'lsa, teng deb qaraydi
            } else if (value1 == null) {
                return -1; // birinchi qiymat null bo'lsa, kamroq deb qaraydi
            } else if (value2 == null) {
                return 1; // ikkinchi qiymat null bo'lsa, kattaroq deb qaraydi
            } else {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            }
        });
        TableColumn<Map<String, Object>, String> colAltQty = new TableColumn<>(getValue("sales.weight")); //QTY
        colAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.14).subtract(1));
        colAltQty.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(cellData.getValue(), "alt_qty")));
            } else
                return null;
        });
        colAltQty.setComparator((value1, value2) -> {
            if (value1 == null && value2 == null) {
                return 0; // Ikkala qiymat ham null bo'lsa, teng deb qaraydi
            } else if (value1 == null) {
                return -1; // birinchi qiymat null bo'lsa, kamroq deb qaraydi
            } else if (value2 == null) {
                return 1; // ikkinchi qiymat null bo'lsa, kattaroq deb qaraydi
            } else {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            }
        });
        TableColumn colTotal = new TableColumn<>(getValue("label.total"));
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty()
                    .bind(table.widthProperty().multiply(0.4/currencyList.size()).subtract(1));

            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId("col_product_group_amount_" + currency.getSid());
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null)
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount(
                            (((BigDecimal) MapUtils.getObject(cellData.getValue(),"total_"+currency.getSid(), BigDecimal.ZERO))).multiply(new BigDecimal("1.0"))));
                else
                    return null;
            });
            // Parses both formatted values, and compares them as text if either fails to parse.
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            });
            // Recomputes the visible share, then updates the footer. A hide removes only this
            // currency's label and separator from hbTotalPG. A show rebuilds the generated part of
            // the footer from the master list, so the restored label returns to its place among
            // the others.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumnsProductGroup(tbProductGroup.getVisibleLeafColumns());
                productGroupAmountWidthProperty.setValue(visibleCols == 0 ? 0: 0.4 / visibleCols);
                if (!newValue) {
                    hbTotalPG.getChildren()
                            .removeIf(child -> child.getId() != null
                                    && (child.getId().equals("lb_product_group_amount_" + currency.getSid())
                                    || child.getId().equals("sep_product_group_amount_" + currency.getSid())));
                } else {
                    onTableColumnVisibleProductGroup(currencyList);

                }
            });
            colTotal.getColumns().add(currencyCol);
        }
        table.getColumns().addAll(colId, colName, colQty, colAltQty, colTotal);
        table.setTableMenuButtonVisible(true);
        // A click on a non-empty row reloads its products even when the row is already selected.
        // The selection listener below also covers selection changes made without a click, such as
        // with the keyboard.
        table.setRowFactory(tableView -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 1 && (!row.isEmpty())) {
                    syncProduct(getLong(row.getItem(), "sid"));
                }
            });
            return row;
        });
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                syncProduct(getLong(newValue, "sid"));
            }
        });
        return table;
    }

    /**
     * Builds the product table: ID 5 percent, name 25 percent, quantity 15 percent and weight 15
     * percent, with currency columns sharing 40 percent. These columns get no ids or visibility
     * listeners because this table has no footer to keep in step.
     */
    private TableView<Map<String, Object>> tableViewProduct(TableView<Map<String, Object>> table) {
        TableColumn<Map<String, Object>, String> colId = new TableColumn<>(getValue("caption.id")); //ID
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(String.valueOf(getLong(cellData.getValue(), "sid")));
            } else
                return null;
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        colId.setComparator((value1, value2) -> {
            try {
                Long id1 = Long.valueOf(value1);
                Long id2 = Long.valueOf(value2);
                return id1.compareTo(id2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });
        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(getValue("product.name")); //Name
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(getString(cellData.getValue(), "name"));
            } else
                return null;
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.25).subtract(1));

        final List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        TableColumn<Map<String, Object>, String> colQty = new TableColumn<>(getValue("label.qty")); //QTY
        // A missing quantity or weight counts as ZERO, and the same goes for the currency totals
        // below.
        colQty.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(
                        (BigDecimal)MapUtils.getObject(cellData.getValue(),"qty", BigDecimal.ZERO)));
            } else
                return null;
        });
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));
        colQty.setComparator((value1, value2) -> {
            if (value1 == null && value2 == null) {
                return 0; // Ikkala qiymat ham null bo'lsa, teng deb qaraydi
            } else if (value1 == null) {
                return -1; // birinchi qiymat null bo'lsa, kamroq deb qaraydi
            } else if (value2 == null) {
                return 1; // ikkinchi qiymat null bo'lsa, kattaroq deb qaraydi
            } else {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            }
        });
        TableColumn<Map<String, Object>, String> colAltQty = new TableColumn<>(getValue("sales.weight")); //QTY
        colAltQty.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(
                        (BigDecimal)MapUtils.getObject(cellData.getValue(),"alt_qty", BigDecimal.ZERO)));
            } else
                return null;
        });
        colAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));

        colAltQty.setComparator((value1, value2) -> {
            if (value1 == null && value2 == null) {
                return 0; // Ikkala qiymat ham null bo'lsa, teng deb qaraydi
            } else if (value1 == null) {
                return -1; // birinchi qiymat null bo'lsa, kamroq deb qaraydi
            } else if (value2 == null) {
                return 1; // ikkinchi qiymat null bo'lsa, kattaroq deb qaraydi
            } else {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            }
        });

        TableColumn colTotal = new TableColumn<>(getValue("label.total"));
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.4/currencyList.size()).subtract(1));
            currencyCol.setStyle("-fx-alignment: center-right");

            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null)
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount((BigDecimal)MapUtils.getObject(
                            cellData.getValue(),"total_" + currency.getSid(), BigDecimal.ZERO)));
                else
                    return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            });
            colTotal.getColumns().add(currencyCol);
        }
        table.getColumns().addAll(colId, colName, colQty, colAltQty, colTotal);
        table.setTableMenuButtonVisible(true);

        return table;
    }

    /**
     * Builds the supplier table: ID 10 percent and name 30 percent, then buy, pay and debt groups
     * with one column per currency. Every currency column width is the table width times
     * clientAmountWidthProperty, minus 1, so all of them resize when that share changes.
     */
    private TableView<Map<String, Object>> tableViewClient(TableView<Map<String, Object>> table) {
        TableColumn<Map<String, Object>, String> colId = new TableColumn<>(getValue("caption.id"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colId.setCellValueFactory(cellData ->
                {
                    if (cellData.getValue() != null) {
                        // Supplier rows use the key "id", not "sid" as the group tables do.
                        return new SimpleStringProperty(String.valueOf(getLong(cellData.getValue(), "id")));
                    } else
                        return null;
                }
        );
        colId.setComparator((value1, value2) -> {
            try {
                Long id1 = Long.valueOf(value1);
                Long id2 = Long.valueOf(value2);
                return id1.compareTo(id2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(getValue("label.name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.3).subtract(1));
        colName.setCellValueFactory(cellData ->
                {
                    if (cellData.getValue() != null) {
                        return new SimpleStringProperty(getString(cellData.getValue(), "name"));
                    } else
                        return null;
                }
        );

        TableColumn colBuyAmount = new TableColumn<>(caption("buyAmount"));
        final List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        // String.format turns sid 7 into "col_client_amount_buy_7", the id the buy footer loop in
        // onCreate searches for.
        String colIdFormat = "col_client_amount_buy_%s";

        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setId(String.format(colIdFormat, currency.getSid()));
            currencyCol.prefWidthProperty()
                    .bind(table.widthProperty().multiply(clientAmountWidthProperty).subtract(1));

            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null)
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount(
                            (((BigDecimal) MapUtils.getObject(cellData.getValue(),"buy_amount_" + currency.getSid(), BigDecimal.ZERO)))
                                    .multiply(ReportSaleService.getSign(accountType()))));
                else
                    return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            });
            // With 3 currencies there are nine supplier currency columns. Hiding one leaves eight,
            // so the share becomes 0.6/8 = 0.075 and the columns still fill 60 percent. Hiding
            // removes this currency's buy label and separator, and showing rebuilds the footer in
            // master order.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumnsTbSupplier(tbSupplier.getVisibleLeafColumns());
                clientAmountWidthProperty.setValue(visibleCols == 0 ? 0: 0.6 / visibleCols);
                if (!newValue) {
                    hbSupplierFooter.getChildren()
                            .removeIf(child -> child.getId() != null
                                    && (child.getId().equals("lb_client_amount_buy_" + currency.getSid())
                                    || child.getId().equals("sep_client_amount_buy_" + currency.getSid())));
                } else {
                    onTableColumnVisibleClient(currencyList);

                }
            });
            colBuyAmount.getColumns().add(currencyCol);
        }
        TableColumn colPayAmount = new TableColumn<>(caption("payAmount"));
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setId("col_client_amount_pay_" + currency.getSid());
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(clientAmountWidthProperty).subtract(1));

            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null)
                    return new SimpleStringProperty(CurrencyUtils.toAmount(
                            (BigDecimal)MapUtils.getObject(cellData.getValue(),"pay_amount_" + currency.getSid(), BigDecimal.ZERO)));
                else
                    return null;
            });
            // The same handling for pay columns, matching the footer ids
            // "lb_client_amount_pay_<sid>" and "sep_client_amount_pay_<sid>".
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumnsTbSupplier(tbSupplier.getVisibleLeafColumns());
                clientAmountWidthProperty.setValue(visibleCols == 0 ? 0: 0.6 / visibleCols);
                if (!newValue) {
                    hbSupplierFooter.getChildren()
                            .removeIf(child -> child.getId() != null
                                    && (child.getId().equals("lb_client_amount_pay_" + currency.getSid())
                                    || child.getId().equals("sep_client_amount_pay_" + currency.getSid())));
                } else {
                    onTableColumnVisibleClient(currencyList);

                }
            });
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            });
            colPayAmount.getColumns().add(currencyCol);
        }
        TableColumn colDebt = new TableColumn<>(getValue("reportPurchase.debt"));
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setId("col_client_amount_debt_" + currency.getSid());
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(clientAmountWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            // Computes the debt cell from the row totals. The opening balance counts only when the
            // row's currency_sid equals this column's sid. For example, opening 100, buy total 300
            // and pay total 50 show -250.
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null){
                    BigDecimal buyAmountTotal = (BigDecimal) MapUtils.getObject(cellData.getValue(),"buy_amount_total_" + currency.getSid(), BigDecimal.ZERO);
                    BigDecimal payAmountTotal = ((BigDecimal)MapUtils.getObject(cellData.getValue(),"pay_amount_total_" + currency.getSid(), BigDecimal.ZERO))
                            .multiply(BigDecimal.valueOf(-1));
                    BigDecimal openingBalance = currency.getSid() == MapUtils.getLong(cellData.getValue(), "currency_sid", 0L)?
                            (BigDecimal) MapUtils.getObject(cellData.getValue(), "opening_balance", BigDecimal.ZERO): BigDecimal.ZERO;

                    return new SimpleStringProperty(CurrencyUtils.toAmount(openingBalance.add(payAmountTotal.subtract(buyAmountTotal))));
                } else
                    return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2); // BigDecimal qiymatlarini taqqoslash
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2); // general comparison if parsing fails
                }
            });
            // The same handling for debt columns, matching the footer ids ending in
            // "_client_amount_debt_<sid>".
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumnsTbSupplier(tbSupplier.getVisibleLeafColumns());
                clientAmountWidthProperty.setValue(visibleCols == 0 ? 0: 0.6 / visibleCols);
                if (!newValue) {
                    hbSupplierFooter.getChildren()
                            .removeIf(child -> child.getId() != null
                                    && (child.getId().equals("lb_client_amount_debt_" + currency.getSid())
                                    || child.getId().equals("sep_client_amount_debt_" + currency.getSid())));
                } else {
                    onTableColumnVisibleClient(currencyList);

                }
            });
            colDebt.getColumns().add(currencyCol);
        }


        table.getColumns().addAll(colId, colName, colBuyAmount,colPayAmount, colDebt);
        table.setTableMenuButtonVisible(true);
        return table;
    }

    /**
     * Finds a generated supplier footer label by id, including one removed from the footer box
     * because its column is hidden. Returns null when no node has the id.
     */
    private Label getFooterLabel(String fxId) {
        for (Node node : clientFooterNodes) {
            if (node.getId() != null && node.getId().equals(fxId)) {
                return (Label) node;
            }
        }
        return null;
    }

    /**
     * A linear search by id. Callers pass getVisibleLeafColumns, so a hidden column gives null,
     * and callers also check isVisible before using the result.
     */
    private TableColumn getTableColumn(ObservableList<TableColumn<Map<String, Object>, ?>> columns, String fxId) {
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().equals(fxId)) {
                return col;
            }
        }
        return null;
    }

    /**
     * Rebuilds the generated part of hbTotalPG. It strips every node past the FXML children, then
     * walks the master list in its original order and re-adds each label and separator whose
     * currency column is visible. Both ids of a pair end with the same suffix, so they come back
     * together.
     */
    private void onTableColumnVisibleProductGroup(List<CurrencyProperty> currencyList) {
        if (hbTotalPG.getChildren().size() > defaultSizeProductGroupTotalFooter.get()) {
            hbTotalPG.getChildren().remove(defaultSizeProductGroupTotalFooter.get(), hbTotalPG.getChildren().size());
        }
        for (Node node : productGroupFooterNodes) {
            for (CurrencyProperty currency : currencyList) {
                if (node.getId() != null && node.getId().endsWith(PRODUCT_GROUP_POSTFIX_FOR_ID + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbProductGroup.getVisibleLeafColumns(),
                            "col_product_group_amount_"+currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbTotalPG.getChildren().add(node);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the supplier footer the same way. It walks clientFooterNodes in master order, buy
     * block then pay then debt, and re-adds a node only when the column for its kind and currency
     * is visible. A node's id ends with one suffix only, so at most one of the three inner loops
     * adds it.
     */
    private void onTableColumnVisibleClient(List<CurrencyProperty> currencyList) {
        if (hbSupplierFooter.getChildren().size() > defaultSizeSupplierTotalFooter.get()) {
            hbSupplierFooter.getChildren().remove(defaultSizeSupplierTotalFooter.get(), hbSupplierFooter.getChildren().size());
        }
        for (Node node : clientFooterNodes) {
            for (CurrencyProperty currency : currencyList) {
                if (node.getId() != null && node.getId().endsWith(CLIENT_POSTFIX_BUY_FOR_ID + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbSupplier.getVisibleLeafColumns(),
                            "col_client_amount_buy_"+currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbSupplierFooter.getChildren().add(node);
                    }
                }
            }
            for (CurrencyProperty currency : currencyList) {
                if (node.getId() != null && node.getId().endsWith(CLIENT_POSTFIX_PAY_FOR_ID + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbSupplier.getVisibleLeafColumns(),
                            "col_client_amount_pay_"+currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbSupplierFooter.getChildren().add(node);
                    }
                }
            }
            for (CurrencyProperty currency : currencyList) {
                if (node.getId() != null && node.getId().endsWith(CLIENT_POSTFIX_DEBT_FOR_ID + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbSupplier.getVisibleLeafColumns(),
                            "col_client_amount_debt_"+currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbSupplierFooter.getChildren().add(node);
                    }
                }
            }
        }
    }

    /**
     * Counts the product-group currency columns in the given list that are visible. For example, 3
     * currencies with one hidden give 2, which makes the share in the visibility listener 0.4/2.
     */
    private int countVisibleColumnsProductGroup(ObservableList<TableColumn<Map<String, Object>, ?>> columns) {
        int count  = 0;
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().contains(PRODUCT_GROUP_POSTFIX_FOR_ID) && col.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the visible supplier currency columns across the buy, pay and debt groups. The
     * visibility listeners divide 0.6 by this count and use 0 when it is zero.
     */
    private int countVisibleColumnsTbSupplier(ObservableList<TableColumn<Map<String, Object>, ?>> columns) {
        int count  = 0;
        for (TableColumn col : columns) {
            if (col.getId() != null && ( col.getId().contains(CLIENT_POSTFIX_BUY_FOR_ID) || col.getId().contains(CLIENT_POSTFIX_PAY_FOR_ID) ||
                    col.getId().contains(CLIENT_POSTFIX_DEBT_FOR_ID)) && col.isVisible()) {
                count++;
            }
        }
        return count;
    }
}
