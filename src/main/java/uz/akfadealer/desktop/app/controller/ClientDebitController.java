/*
 * Drives a JavaFX screen that lists client debts as of a chosen date, loads them off the UI
 * thread, converts amounts into one chosen currency, and filters, sorts, totals and exports them.
 * Rows arrive as maps from the client service; each load replaces the source list, then rates are
 * rebuilt and six converted amount fields are cached back into every row map. A FilteredList over
 * those rows holds a predicate rebuilt from the toolbar on each change, and a SortedList bound to
 * the table's sort order feeds the table, the footer totals and the Excel export. A sequence
 * counter lets only the newest load apply its result, while a StackPane wrapper lays a loading
 * overlay over the table.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerUserProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.DealerUserService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.LoaderUtil;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

/**
 * Extends the navigation screen base: onCreate wires the controls once and onStart sets the date
 * and starts a load, and onStart relies on the filtered list that initTable builds in onCreate.
 */
public class ClientDebitController extends NavigateScreen.Screen {
    /**
     * Each service is created with the controller; clientDebitMonitoring is called from the reload
     * worker thread, and every other call is made on the UI thread.
     */
    private final DealerClientService dealerClientService = new DealerClientService();
    private final DealerService dealerService = new DealerService();
    private final DealerUserService dealerUserService = new DealerUserService();
    private final CurrencyService currencyService = new CurrencyService();
    private final DealerSettingService dealerSettingService = new DealerSettingService();
    /**
     * Built lazily in onStart once a scene is attached, and only if not built before.
     */
    private LoaderUtil loader;
    /**
     * Incremented by every reload; each task remembers its own number and drops its result if a
     * newer reload has started meanwhile.
     */
    private long reloadSeq;

    /**
     * Source rows as returned by the service, also changed in place to hold the converted amount
     * keys; the table shows them only through filtered and sorted.
     */
    private final ObservableList<Map<String, Object>> items = FXCollections.observableArrayList();
    /**
     * filtered narrows items with the toolbar predicate and sorted orders that view by the table's
     * sort; both are created in initTable.
     */
    private FilteredList<Map<String, Object>> filtered;
    private SortedList<Map<String, Object>> sorted;

    /**
     * Loading overlay and its caption; both stay null until initTableOverlay runs on a later
     * pulse, and the show and hide helpers skip them while null.
     */
    private StackPane tableOverlay;
    private Label overlayMsg;

    /**
     * CSS pseudo classes toggled on DPD index cells by range, so the stylesheet decides the
     * colours.
     */
    private static final PseudoClass PC_RED = PseudoClass.getPseudoClass("dpd-red");
    private static final PseudoClass PC_YELLOW = PseudoClass.getPseudoClass("dpd-yellow");
    private static final PseudoClass PC_BLUE = PseudoClass.getPseudoClass("dpd-blue");
    /**
     * Replaced in onStart when the intent bundle's account_type value is an AccountType; otherwise
     * stays DEBITOR.
     */
    private DealerClient.AccountType accountType = DealerClient.AccountType.DEBITOR;

    // Toolbar
    @FXML
    private Label lbTitle;
    @FXML
    private DatePicker dpDate;
    @FXML
    private ComboBox<DealerUserProperty> cbManager;
    @FXML
    private ComboBox<String> cbDpdRange, cbLimitUtilization;
    @FXML
    private ComboBox<CurrencyProperty> cbCurrency;
    @FXML
    private TextField tfMaxDebtShb;
    @FXML
    private CheckBox cbPassive, cbReturn;
    @FXML
    private Button btnRefresh, btnExcel;

    // Table
    @FXML
    private TableView<Map<String, Object>> tbNewClientDebit;
    @FXML
    private TableColumn<Map<String, Object>, String> colName, colPhone, colLastPaymentDate, colLastPurchaseDate, colManager;
    @FXML
    private TableColumn<Map<String, Object>, Integer> colId, colDpd, colUtilizedLimit, colDpdIndex;
    @FXML
    private TableColumn<Map<String, Object>, Void> colNo;
    @FXML
    private TableColumn<Map<String, Object>, ?> colDebit, colLastPayment, colLastPurchase, colLimit, colPayment, colPurchase;

    // Footer labels
    @FXML
    private Label lbHeaderCurrency;
    @FXML
    private Label lbTotDebit, lbTotPurchase, lbTotPayment;

    // ================== CURRENCY SUPPORT ==================
    private final List<Long> sourceCurrencySids = Arrays.asList(1L, 2L);
    /**
     * Multiplier from each source sid in sourceCurrencySids to the target currency, rebuilt by
     * refreshRates; row keys are a prefix plus one of those sids, such as t_debt_1 and t_debt_2,
     * and a missing rate counts as 1 in computeConverted.
     */
    private final Map<Long, BigDecimal> rateToTarget = new HashMap<>();
    /**
     * Sid of the currency that amounts are shown in; changed by the currency combo and read by
     * refreshRates.
     */
    private Long targetCurrencySid = 2L;

    // converted cache keys
    private static final String K_DEBT = "_conv_t_debt";
    /**
     * These keys are written into the same row maps as the server fields; excelAction reads the
     * same strings as literals, so renaming one means changing both places.
     */
    private static final String K_LAST_PAY = "_conv_last_pay";
    private static final String K_LAST_PUR = "_conv_last_pur";
    private static final String K_TOTAL_PAY = "_conv_total_pay";
    private static final String K_TOTAL_PUR = "_conv_total_pur";
    private static final String K_LIMIT = "_conv_limit";

    // valyuta format uchun yagona DecimalFormat (#,##0.##)
    private final DecimalFormat DF;

    public ClientDebitController() {
        DecimalFormatSymbols sy = new DecimalFormatSymbols(Locale.getDefault());
        sy.setGroupingSeparator(' '); // mingliklarni ajratish uchun bo'sh joy
        sy.setDecimalSeparator('.');  // sizdagi format bo‘yicha nuqta
        // With a space for grouping and a dot for decimals, 1234567.5 prints as 1 234 567.5 and
        // 1000 as 1 000; at most two fraction digits are kept.
        DF = new DecimalFormat("#,##0.##", sy);
        // Field initializers run before this body, so dealerSettingService already exists when its
        // rounding mode is read.
        DF.setRoundingMode(dealerSettingService.getAmountRoundingMode());
        try {
            FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/view/debit-monitoring.fxml"),
                    StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException e) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + e);
        }

    }

    /**
     * Order matters: initTable creates filtered, which every filter listener reaches through
     * applyFilter; the overlay waits for a later pulse; the currency combo selects its default
     * before adding its listener, so that first selection causes no reconversion.
     */
    @Override
    public void onCreate() {
        initToolbar();
        initTable();
        Platform.runLater(this::initTableOverlay);
        wireAmountColumnsOnce();
        initCurrencyCombo();
        synchronizedComboUsers();
    }

    /**
     * Runs each time the screen starts: it picks up the account type, defaults an empty date to
     * today, starts an asynchronous reload and at once re-applies the filter to the rows already
     * loaded; the new rows are filtered again when the task succeeds.
     */
    @Override
    public void onStart() {
        if (getIntent() != null && getIntent().getBundle() != null) {
            Object accountValue = getIntent().getBundle().get("account_type");

            if (accountValue instanceof DealerClient.AccountType) {
                accountType = (DealerClient.AccountType) accountValue;
            }

        }
        if (dpDate.getValue() == null) {
            dpDate.setValue(LocalDate.now());
        }
        // Deferred to a later pulse; getScene is checked there, and a LoaderUtil is made only once
        // across restarts.
        Platform.runLater(() -> {
            Scene sc = getScene();
            if (sc != null && loader == null) {
                loader = new LoaderUtil(sc);
            }

        });
        reload();
        applyFilter();
    }

    /**
     * The date is set before its listener is added, so this first value triggers neither a filter
     * nor a reload.
     */
    private void initToolbar() {
        lbTitle.setText(StringConfig.getValue("menu.debt.monitoring"));
        dpDate.setConverter(Time.converter);
        dpDate.setValue(LocalDate.now());

        cbManager.setConverter(new MyComboBoxConverter<>());
        cbManager.setCellFactory(listView -> new MyComboBoxItem<>());
        cbManager.setButtonCell(new MyComboBoxItem<>());

        // These labels come from the string config and are matched against fixed label texts in
        // applyFilter and filterByDpdRange; any label not listed there, including the 'all' text,
        // lets every row through.
        cbDpdRange.setItems(FXCollections.observableArrayList(
                StringConfig.getValue("all"), StringConfig.getValue("new"),
                StringConfig.getValue("easy"), StringConfig.getValue("medium"),
                StringConfig.getValue("heavy"), StringConfig.getValue("problematic")
        ));
        cbDpdRange.getSelectionModel().selectFirst();

        // The utilization options are literal strings that applyFilter's switch compares exactly;
        // changing one here without the switch makes that option match every row.
        cbLimitUtilization.setItems(FXCollections.observableArrayList(
                StringConfig.getValue("all"), "≤70%", "70-100%", ">100%"
        ));
        cbLimitUtilization.getSelectionModel().selectFirst();

        // Refresh only reloads; the filter and totals are re-applied when the task succeeds.
        btnRefresh.setOnAction(e -> reload());
        btnExcel.setOnAction(event -> excelAction(event));

        // Passive, return and date changes re-filter the current rows at once and also fetch new
        // ones, because these values are sent as request parameters.
        cbPassive.selectedProperty().addListener((obs, o, n) -> {
            applyFilter();
            reload();
        });
        cbReturn.selectedProperty().addListener((obs, o, n) -> {
            applyFilter();
            reload();
        });
        dpDate.valueProperty().addListener((obs, o, n) -> {
            applyFilter();
            reload();
        });
        // DPD range, utilization and the debt threshold only re-filter rows already loaded; they
        // make no request.
        cbDpdRange.valueProperty().addListener((obs, o, n) -> applyFilter());
        cbLimitUtilization.valueProperty().addListener((obs, o, n) -> applyFilter());

        // The threshold field is optional in the view, hence the null check.
        if (tfMaxDebtShb != null) {
            tfMaxDebtShb.textProperty().addListener((obs, o, n) -> applyFilter());
        }
    }

    /**
     * Sets value factories, custom cells and comparators, then wraps items in a filtered and a
     * sorted list; the final setItems replaces the first one, so the table shows the sorted view.
     */
    private void initTable() {
        tbNewClientDebit.setItems(items);

        // #
        colNo.setCellFactory(column -> new TableCell<Map<String, Object>, Void>() {
            @SuppressWarnings("unused")
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                } else {
                    // The number is the cell's position in the sorted, filtered view, so numbering
                    // runs 1..n whatever the sort; indices outside the current list show nothing.
                    int rowIndex = getIndex();
                    if (rowIndex >= 0 && rowIndex < getTableView().getItems().size()) {
                        setText(String.valueOf(rowIndex + 1));
                    } else {
                        setText(null);
                    }
                }
            }
        });

        // ID / Client / Phone
        colId.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(MapUtils.getInteger(v.getValue(), "id")));
        // MapUtils.getInteger converts numbers and numeric strings and yields null otherwise;
        // nullsLast puts rows without an id at the end in ascending order.
        colId.setComparator(Comparator.nullsLast(Integer::compare));
        colName.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(MapUtils.getString(v.getValue(), "printable_name")));
        colPhone.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(MapUtils.getString(v.getValue(), "phone")));

        // DPD (int)
        colDpd.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(
                MapUtils.getInteger(v.getValue(), "current_dpd_days", 0)));
        // Missing DPD values were already turned into 0 by the value factory, so blank text
        // appears only for empty rows.
        colDpd.setCellFactory(column -> new TableCell<>() {
            @SuppressWarnings("unused")
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(!empty && item != null ? item.toString() : "");
            }
        });
        colDpd.setComparator(Comparator.nullsLast(Integer::compare));

        // DPD Index (int) + style
        colDpdIndex.setCellValueFactory(v -> {
            // Numbers are truncated to int and trimmed numeric strings are parsed; for example
            // 12.7 gives 12, while the string "12.0", other types or null give null, shown blank
            // and sorted last in ascending order.
            Object o = v.getValue().get("current_dpd_days_index");
            if (o == null) return new ReadOnlyObjectWrapper<>(null);
            if (o instanceof Number) return new ReadOnlyObjectWrapper<>(((Number) o).intValue());
            if (o instanceof CharSequence) {
                try {
                    return new ReadOnlyObjectWrapper<>(Integer.parseInt(o.toString().trim()));
                } catch (NumberFormatException e) {
                    return new ReadOnlyObjectWrapper<>(null);
                }
            }
            return new ReadOnlyObjectWrapper<>(null);
        });
        colDpdIndex.setCellFactory(column -> new TableCell<>() {
            @SuppressWarnings("unused")
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(!empty && item != null ? String.valueOf(item) : "");
                // All three classes are cleared first because table cells are reused for other
                // rows; otherwise a colour from a previous row would stay.
                pseudoClassStateChanged(PC_RED, false);
                pseudoClassStateChanged(PC_YELLOW, false);
                pseudoClassStateChanged(PC_BLUE, false);
                if (!empty && item != null) {

                    // Bands: above 90 red, 61 to 90 yellow, 31 to 60 blue, 30 or less no class;
                    // for example 75 gets dpd-yellow and 31 gets dpd-blue.
                    double idx = item.intValue();
                    if (idx > 90) {
                        pseudoClassStateChanged(PC_RED, true);
                    } else if (idx >= 61) {
                        pseudoClassStateChanged(PC_YELLOW, true);
                    } else if (idx >= 31) {
                        pseudoClassStateChanged(PC_BLUE, true);
                    }
                }
            }
        });
        colDpdIndex.setComparator(Comparator.nullsLast(Integer::compare));

        // Dates
        colLastPaymentDate.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(
                DateUtil.format(DateUtil.parse(
                        MapUtils.getString(v.getValue(), "last_payment_date"),
                        DateUtil.PATTERN1), DateUtil.PATTERN3)));
        // Both date columns parse the stored text with PATTERN1 and format it again with PATTERN3;
        // a missing value shows whatever DateUtil returns for null.
        colLastPurchaseDate.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(
                DateUtil.format(DateUtil.parse(
                        MapUtils.getString(v.getValue(), "last_purchase_date"),
                        DateUtil.PATTERN1), DateUtil.PATTERN3)));

        // Manager
        colManager.setCellValueFactory(v -> {
            // Falls back to the login when the name is null or empty; excelAction applies the same
            // rule.
            String m = MapUtils.getString(v.getValue(), "last_sales_manager_name");
            if (m == null || m.isEmpty()) {
                m = MapUtils.getString(v.getValue(), "last_sales_manager_login");
            }
            return new ReadOnlyObjectWrapper<>(m);
        });

        // Utilized Limit (int, %)
        colUtilizedLimit.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(
                MapUtils.getInteger(v.getValue(), "limit_utilization_percent", 0)));
        // Shows the integer percent with a suffix, so 85 becomes "85 %"; missing values were made
        // 0 by the value factory.
        colUtilizedLimit.setCellFactory(column -> new TableCell<>() {
            @SuppressWarnings("unused")
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(!empty && item != null ? item + " %" : "");
            }
        });
        colUtilizedLimit.setComparator(Comparator.nullsLast(Integer::compare));

        // Double click opens history
        tbNewClientDebit.setRowFactory(table -> {
            // The click handler reads the row's current item at click time, so it follows whatever
            // item a reused row holds.
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    Map<String, Object> m = row.getItem();
                    // getLongValue yields 0 rather than null when id is missing or cannot be
                    // converted.
                    Long clientId = MapUtils.getLongValue(m, "id");
                    openClientHistory(clientId);
                }
            });
            return row;
        });

        // Filter + Sort
        filtered = new FilteredList<>(items, r -> true);
        // Binding the comparator makes header clicks re-sort the filtered rows without touching
        // items, which keeps the service's order.
        sorted = new SortedList<>(filtered);
        sorted.comparatorProperty().bind(tbNewClientDebit.comparatorProperty());
        tbNewClientDebit.setItems(sorted);
    }

    /**
     * Opens the history screen for one client from the dealer's creation date up to the chosen
     * date; if the dealer cannot be read or has no creation date, the range shrinks to the chosen
     * day alone.
     */
    private void openClientHistory(Long clientId) {
        if (clientId == null) return;
        Date toDate = DateUtil.fromLocale(dpDate.getValue());
        Date fromDate = null;
        try {
            Tdealer tdealer = dealerService.getDealer();
            if (tdealer != null) {
                fromDate = tdealer.getCreated();
            }
        } catch (Exception ignore) {
        }
        if (fromDate == null)
            fromDate = toDate;

        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, ClientHistoryController.class,
                Bundle.create()
                        .put("client", clientId)
                        .put("from_date", fromDate)
                        .put("to_date", toDate));
        startScreen(intent);
    }

    // ================== CURRENCY INIT ==================
    private void initCurrencyCombo() {
        // Fills the currency choice and selects a default, then adds the listener, so the initial
        // selection causes no reconversion, and finally builds the rates.
        List<CurrencyProperty> list = currencyService.getListCurrency();

        cbCurrency.setConverter(new MyComboBoxConverter<>());
        cbCurrency.setCellFactory(listView -> new MyComboBoxItem<>());
        cbCurrency.setButtonCell(new MyComboBoxItem<>());
        cbCurrency.setItems(FXCollections.observableArrayList(list));

        // With the default target 2, the entry whose sid is 2 is chosen if present, otherwise the
        // first entry; an empty list leaves the combo unselected.
        CurrencyProperty def = list.stream()
                .filter(c -> Objects.equals(Long.valueOf(c.getSid()), targetCurrencySid))
                .findFirst()
                .orElse(list.isEmpty() ? null : list.get(0));
        if (def != null) cbCurrency.getSelectionModel().select(def);

        // All loaded rows are reconverted, including rows hidden now.
        cbCurrency.valueProperty().addListener((obs, o, n) -> {
            if (n != null) {
                // Rates must be rebuilt before recalculating, since recalcConvertedCache
                // multiplies by rateToTarget; refresh then redraws cells whose values changed
                // inside the same map objects.
                targetCurrencySid = n.getSid();
                refreshRates();
                // The predicate is re-applied, so the debt threshold is read in the new currency.
                recalcConvertedCache(items);
                tbNewClientDebit.refresh();
                applyFilter();
            }
        });

        // Builds the initial rates for the default currency and the date chosen so far.
        refreshRates();
    }

    // Table overlay (GIF + text)
    private void initTableOverlay() {
        // Runs once; later calls return at once, and it does nothing while the table has no
        // parent.
        if (tableOverlay != null) return;
// 1) Originalni parent-ni aniqlaymiz
        Parent originalParent = tbNewClientDebit.getParent();
        if (originalParent == null) return;

// 2) Overlay
        Node overlayNode;
        // Uses the GIF when the resource loads and falls back to a spinner otherwise; a missing
        // resource makes getResource return null, and the failing toExternalForm call lands in the
        // catch.
        try {
            Image gif = new Image(
                    getClass().getResource("/gif/loader_transparent.gif").toExternalForm(),
                    false // smooth=false
            );
            ImageView iv = new ImageView(gif);
            iv.setPreserveRatio(true);
            iv.setFitWidth(72);
            iv.setStyle("-fx-background-color: transparent;");
            overlayNode = iv;
        } catch (Exception ex) {
            overlayNode = new ProgressIndicator();
        }
        overlayMsg = new Label(StringConfig.getValue("loading"));
        overlayMsg.getStyleClass().add("grand-total-label");


        VBox box = new VBox(10, overlayNode, overlayMsg);
        box.setAlignment(Pos.CENTER);

        // Semi-transparent layer hidden until showTableLoader; it is not mouse-transparent and
        // picks on bounds, so while visible it takes clicks that would otherwise reach the table.
        tableOverlay = new StackPane(box);
        tableOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.18);-fx-padding: 0;");
        tableOverlay.setMouseTransparent(false);
        tableOverlay.setVisible(false);
        tableOverlay.setManaged(true);
        tableOverlay.setPickOnBounds(true);

        // The table and overlay share this StackPane so the overlay covers exactly the table's
        // area; the wrapper takes the table's place in its parent below.
        final StackPane wrapper = new StackPane();
        wrapper.setPickOnBounds(true);
        wrapper.setMinSize(0, 0);
        wrapper.setPrefSize(StackPane.USE_COMPUTED_SIZE, StackPane.USE_COMPUTED_SIZE);
        wrapper.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Lets the table grow to the wrapper's size instead of stopping at its preferred size.
        tbNewClientDebit.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        StackPane.setAlignment(tableOverlay, Pos.CENTER);

        // Each branch moves the table into the wrapper and puts the wrapper in the table's old
        // slot; the index is read before removal, so the wrapper returns to the same position
        // among its siblings.
        if (originalParent instanceof StackPane sp) {
            int idx = sp.getChildren().indexOf(tbNewClientDebit);
            sp.getChildren().remove(idx);
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            sp.getChildren().add(idx, wrapper);

        } else if (originalParent instanceof AnchorPane ap) {
            // Anchors are read while the table is still in the AnchorPane and applied to the
            // wrapper, so the wrapper fills the same edges.
            Double top = AnchorPane.getTopAnchor(tbNewClientDebit);
            Double right = AnchorPane.getRightAnchor(tbNewClientDebit);
            Double bottom = AnchorPane.getBottomAnchor(tbNewClientDebit);
            Double left = AnchorPane.getLeftAnchor(tbNewClientDebit);

            int idx = ap.getChildren().indexOf(tbNewClientDebit);
            ap.getChildren().remove(idx);
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            ap.getChildren().add(idx, wrapper);

            if (top != null) AnchorPane.setTopAnchor(wrapper, top);
            if (right != null) AnchorPane.setRightAnchor(wrapper, right);
            if (bottom != null) AnchorPane.setBottomAnchor(wrapper, bottom);
            if (left != null) AnchorPane.setLeftAnchor(wrapper, left);

        } else if (originalParent instanceof BorderPane bp) {
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            // The table has already moved into the wrapper; the region that still names the table
            // is then given the wrapper.
            if (bp.getCenter() == tbNewClientDebit) bp.setCenter(wrapper);
            else if (bp.getTop() == tbNewClientDebit) bp.setTop(wrapper);
            else if (bp.getBottom() == tbNewClientDebit) bp.setBottom(wrapper);
            else if (bp.getLeft() == tbNewClientDebit) bp.setLeft(wrapper);
            else if (bp.getRight() == tbNewClientDebit) bp.setRight(wrapper);
            else {
                int idx = bp.getChildren().indexOf(tbNewClientDebit);
                if (idx >= 0) {
                    bp.getChildren().remove(idx);
                    bp.getChildren().add(idx, wrapper);
                } else {
                    bp.setCenter(wrapper);
                }
            }

        } else if (originalParent instanceof GridPane gp) {
            // Grid position and spans are copied only when set, since null means the GridPane
            // default.
            Integer row = GridPane.getRowIndex(tbNewClientDebit);
            Integer col = GridPane.getColumnIndex(tbNewClientDebit);
            Integer cs = GridPane.getColumnSpan(tbNewClientDebit);
            Integer rs = GridPane.getRowSpan(tbNewClientDebit);

            int idx = gp.getChildren().indexOf(tbNewClientDebit);
            gp.getChildren().remove(idx);
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            gp.getChildren().add(idx, wrapper);

            if (row != null) GridPane.setRowIndex(wrapper, row);
            if (col != null) GridPane.setColumnIndex(wrapper, col);
            if (cs != null) GridPane.setColumnSpan(wrapper, cs);
            if (rs != null) GridPane.setRowSpan(wrapper, rs);
            GridPane.setHgrow(wrapper, Priority.ALWAYS);
            GridPane.setVgrow(wrapper, Priority.ALWAYS);

        } else if (originalParent instanceof ScrollPane sp) {
            // In a ScrollPane the wrapper becomes the content and is kept at least as large as the
            // ScrollPane itself, so the overlay covers the visible area.
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            sp.setFitToWidth(true);
            sp.setFitToHeight(true);
            sp.setContent(wrapper);
            wrapper.minWidthProperty().bind(sp.widthProperty());
            wrapper.minHeightProperty().bind(sp.heightProperty());

        } else if (originalParent instanceof VBox vb) {
            int idx = vb.getChildren().indexOf(tbNewClientDebit);
            vb.getChildren().remove(idx);
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            vb.getChildren().add(idx, wrapper);
            VBox.setVgrow(wrapper, Priority.ALWAYS);

        } else if (originalParent instanceof HBox hb) {
            int idx = hb.getChildren().indexOf(tbNewClientDebit);
            hb.getChildren().remove(idx);
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            hb.getChildren().add(idx, wrapper);
            HBox.setHgrow(wrapper, Priority.ALWAYS);

        } else if (originalParent instanceof SplitPane sp) {
            // If the table is not among the split items, the wrapper is added at the end.
            int idx = sp.getItems().indexOf(tbNewClientDebit);
            if (idx >= 0) {
                sp.getItems().remove(idx);
                wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
                sp.getItems().add(idx, wrapper);
            } else {
                wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
                sp.getItems().add(wrapper);
            }

        } else if (originalParent instanceof TabPane tp) {
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            // Only the first tab whose content is the table receives the wrapper.
            for (Tab t : tp.getTabs()) {
                if (t.getContent() == tbNewClientDebit) {
                    t.setContent(wrapper);
                    break;
                }
            }

        } else if (originalParent instanceof Pane pane) {
            // The generic Pane branch comes after the specific layouts because they are all Pane
            // subclasses; it keeps the index but copies no layout constraints.
            int idx = pane.getChildren().indexOf(tbNewClientDebit);
            pane.getChildren().remove(idx);
            wrapper.getChildren().setAll(tbNewClientDebit, tableOverlay);
            pane.getChildren().add(idx, wrapper);

        } else {
            throw new IllegalStateException("Qo‘llab-quvvatlanmagan parent: " + originalParent);
        }

        // The overlay follows the wrapper's size, so it stays over the whole table when it
        // resizes.
        tableOverlay.prefWidthProperty().bind(wrapper.widthProperty());
        tableOverlay.prefHeightProperty().bind(wrapper.heightProperty());
    }

    // ================= EXCEL =================
    @FXML
    void excelAction(ActionEvent event) {
        // The clicked button is disabled while exporting and re-enabled in finally, even on
        // failure; failures are only printed to standard error.
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        try {
            // With no currency selected, the code is empty and no suffix is added; with code ABC,
            // each amount header ends with " (ABC)".
            String curCode = cbCurrency.getValue() != null ? cbCurrency.getValue().getCode() : "";
            String currencyCode = curCode.isEmpty() ? "" : " (" + curCode + ")";
            // ==== HEADERS & FIELDS ====
            String[] headers = new String[]{
                    StringConfig.getValue("label.id"),
                    StringConfig.getValue("label.client"),
                    StringConfig.getValue("dealerClient.phone"),
                    StringConfig.getValue("dealerClient.total.debt") + currencyCode,
                    "DPD",
                    "DPD index",
                    StringConfig.getValue("dealerClient.last.payment") + currencyCode,
                    StringConfig.getValue("dealerClient.last.payment.date"),
                    StringConfig.getValue("dealerClient.last.purchase") + currencyCode,
                    StringConfig.getValue("dealerClient.last.purchase.date"),
                    StringConfig.getValue("label.debt.limit") + currencyCode,
                    StringConfig.getValue("dealerClient.utilized.limit"),
                    StringConfig.getValue("role.key.manager"),
                    StringConfig.getValue("dealerClient.total.payment") + currencyCode,
                    StringConfig.getValue("dealerClient.total.purchase") + currencyCode
            };
            // fields pairs with headers index by index; both hold 15 entries, and the span arrays
            // below are sized from fields.
            String[] fields = new String[]{
                    "id", "client", "phone", "debt", "dpd", "dpdIndex",
                    "lastPaymentAmount", "lastPaymentDate", "lastPurchaseAmount", "lastPurchaseDate",
                    "creditLimit", "utilizedLimit", "manager", "totalPayment", "totalPurchase"
            };

            // ==== DATASET ====
            List<ExcelItem.ClientDebt> dataset = new ArrayList<>();
            BigDecimal totDebt = BigDecimal.ZERO, totPay = BigDecimal.ZERO, totPur = BigDecimal.ZERO;

            // getItems is the sorted, filtered list, so the file holds exactly the visible rows in
            // their displayed order.
            for (Map<String, Object> m : tbNewClientDebit.getItems()) {
                String manager = MapUtils.getString(m, "last_sales_manager_name");
                if (manager == null || manager.isEmpty()) {
                    manager = MapUtils.getString(m, "last_sales_manager_login");
                }

                // These literal keys are the same strings as the K_ constants; optBD turns any
                // missing value into zero, so the totals always add.
                BigDecimal debt = optBD(m.get("_conv_t_debt"));
                BigDecimal lastPay = optBD(m.get("_conv_last_pay"));
                BigDecimal lastPur = optBD(m.get("_conv_last_pur"));
                BigDecimal limit = optBD(m.get("_conv_limit"));
                BigDecimal totalPay = optBD(m.get("_conv_total_pay"));
                BigDecimal totalPur = optBD(m.get("_conv_total_pur"));

                // A missing DPD, DPD index or utilization becomes 0, and a missing id becomes "0"
                // because getLongValue defaults to 0.
                dataset.add(new ExcelItem.ClientDebt(
                        String.valueOf(MapUtils.getLongValue(m, "id")),
                        MapUtils.getString(m, "printable_name"),
                        MapUtils.getString(m, "phone"),
                        debt,
                        MapUtils.getInteger(m, "current_dpd_days", 0),
                        MapUtils.getInteger(m, "current_dpd_days_index", 0),
                        lastPay,
                        fmtDate(MapUtils.getString(m, "last_payment_date")),
                        lastPur,
                        fmtDate(MapUtils.getString(m, "last_purchase_date")),
                        limit,
                        MapUtils.getInteger(m, "limit_utilization_percent", 0),
                        manager,
                        totalPay,
                        totalPur,
                        cbCurrency.getValue()
                ));

                totDebt = totDebt.add(debt);
                totPay = totPay.add(totalPay);
                totPur = totPur.add(totalPur);
            }

            // ==== FOOTER ====
            List<ExcelItem.ClientDebt> footer = new ArrayList<>();
            // The single footer row labelled TOTAL carries only the debt, payment and purchase
            // sums; every other column is null.
            footer.add(new ExcelItem.ClientDebt(
                    null, "TOTAL", null,
                    totDebt, null, null, null, null, null, null, null, null, null,
                    totPay, totPur,
                    cbCurrency.getValue()
            ));

            // ==== SPANS ====
            int[] colSpans = new int[fields.length];
            int[] rowSpans = new int[fields.length];
            // Every header cell spans one column and one row.
            Arrays.fill(colSpans, 1);
            Arrays.fill(rowSpans, 1);

            // ==== INFO LINE ====
            String period = StringConfig.getValue("label.date") + ": " +
                    Time.toString(DateUtil.fromLocale(dpDate.getValue()), "dd-MM-yyyy") +
                    (curCode.isEmpty() ? "" : "   |   " + StringConfig.getValue("label.currency") + ": " + curCode);

            // ==== EXPORT ====
            String title = lbTitle.getText();
            // An empty list is passed; the selected currency is carried on each row and in the
            // info line instead.
            List<CurrencyProperty> currencyList = Collections.emptyList();

            // exportMultiColumn returns the written file's path, which is opened only when the
            // desktop supports the open action.
            String outputFilePath = new ExcelWriter<ExcelItem.ClientDebt>()
                    .exportMultiColumn(title, period, headers, fields, currencyList, colSpans, rowSpans, dataset, footer, "ClientDebt", true);

            // ==== OPEN FILE ====
            Desktop desktop = Desktop.getDesktop();
            if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.OPEN)) {
                Link.file(new File(outputFilePath));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            excelBtn.setDisable(false);
        }
    }

    // ================= RATES & COLUMNS =================
    private void refreshRates() {
        // Rebuilds rateToTarget for the date in dpDate. With a service rate of 12000 and target 1
        // the map is {1:1, 2:12000}; with target 2 it is {2:1, 1:0.0000833333}, the inverse at ten
        // decimal places.
        rateToTarget.clear();
        Date onDate = DateUtil.fromLocale(dpDate.getValue());

        BigDecimal usdToUzs = BigDecimal.ONE;
        try {
            // The result is used as the amount of sid 1 per unit of sid 2; any throwable here, a
            // null rate included, leaves the rate at 1, as does a non-positive value.
            var r = currencyService.getLastCurrencyRate(onDate, 2L, 1L).getRate();
            if (r != null && r.compareTo(BigDecimal.ZERO) > 0) usdToUzs = r;
        } catch (Throwable ignore) {
        }

        if (Objects.equals(targetCurrencySid, 1L)) {
            rateToTarget.put(1L, BigDecimal.ONE);
            rateToTarget.put(2L, usdToUzs);
        } else {
            rateToTarget.put(2L, BigDecimal.ONE);
            // The divisor is never zero, because non-positive rates were replaced by 1 above; the
            // rounding follows the dealer's setting.
            rateToTarget.put(1L, BigDecimal.ONE.divide(usdToUzs, 10, dealerSettingService.getAmountRoundingMode()));
        }
        // Also shows the selected currency's code in the header label, or a blank when nothing is
        // selected.
        CurrencyProperty cur = cbCurrency.getValue();
        if (lbHeaderCurrency != null)
            lbHeaderCurrency.setText(cur != null ? cur.getCode() : "");
    }

    /**
     * Binds each amount column to the cache key that recalcConvertedCache fills.
     */
    private void wireAmountColumnsOnce() {
        setupAmountColumn(colDebit, K_DEBT);
        setupAmountColumn(colLastPayment, K_LAST_PAY);
        setupAmountColumn(colLastPurchase, K_LAST_PUR);
        setupAmountColumn(colPayment, K_TOTAL_PAY);
        setupAmountColumn(colPurchase, K_TOTAL_PUR);
        setupAmountColumn(colLimit, K_LIMIT);
    }

    /**
     * Clears any nested columns, then treats the column as holding BigDecimal: the cell value is
     * the cached converted amount, shown through fmt and sorted numerically with missing values
     * last in ascending order. The cast is unchecked, so the cache must hold BigDecimal or null,
     * which recalcConvertedCache keeps.
     */
    @SuppressWarnings("unchecked")
    private void setupAmountColumn(TableColumn<Map<String, Object>, ?> column, String cacheKey) {
        column.getColumns().clear();

        TableColumn<Map<String, Object>, BigDecimal> amountColumn =
                (TableColumn<Map<String, Object>, BigDecimal>) column;

        amountColumn.setCellValueFactory(cd ->
                new ReadOnlyObjectWrapper<>((BigDecimal) cd.getValue().get(cacheKey))
        );

        amountColumn.setCellFactory(tc -> new TableCell<>() {
            @SuppressWarnings("unused")
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                setText(!empty && item != null ? fmt(item) : "");
            }
        });
        amountColumn.setComparator(Comparator.nullsLast(BigDecimal::compareTo));
    }

    /**
     * Sums prefix+sid values over the source sids, each multiplied by its rate, and skips missing
     * or unparsable values, so a row with none gives zero. With target 1 and rate 12000, t_debt_1
     * = 100 and t_debt_2 = 5 give 100×1 + 5×12000 = 60100.
     */
    private BigDecimal computeConverted(Map<String, Object> row, String keyPrefix) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Long sid : sourceCurrencySids) {
            BigDecimal v = toBigDec(row.get(keyPrefix + sid));
            if (v == null) continue;
            BigDecimal k = rateToTarget.getOrDefault(sid, BigDecimal.ONE);
            sum = sum.add(v.multiply(k));
        }
        return sum;
    }

    /**
     * Overwrites the six K_ keys in each given row map in place; it must run after refreshRates
     * for the current target and date, and before applyFilter, which reads K_DEBT.
     */
    private void recalcConvertedCache(Collection<Map<String, Object>> rows) {
        for (Map<String, Object> m : rows) {
            m.put(K_DEBT, computeConverted(m, "t_debt_"));
            m.put(K_LAST_PAY, computeConverted(m, "last_payment_amount_"));
            m.put(K_LAST_PUR, computeConverted(m, "last_purchase_amount_"));
            m.put(K_TOTAL_PAY, computeConverted(m, "total_payment_"));
            m.put(K_TOTAL_PUR, computeConverted(m, "total_purchase_"));
            m.put(K_LIMIT, computeConverted(m, "credit_limit_"));
        }
    }

    /**
     * Captures the toolbar values on the UI thread, shows the overlay and runs the service call on
     * a new thread; the chosen DPD range is applied to the fetched rows there, before they reach
     * items.
     */
    @SuppressWarnings("unchecked")
    private void reload() {
        Map<String, Object> params = new HashMap<>();
        params.put("to_date", DateUtil.fromLocale(dpDate.getValue()));
        params.put("include_passives", cbPassive.isSelected());
        params.put("include_returns", cbReturn.isSelected());
        params.put("account_type", 3L);


        // Read here on the UI thread so the background call works from a fixed value and never
        // touches the control.
        final String selectedRange = cbDpdRange.getValue();
        // reload is called from UI event handlers and onStart, and the task handlers run on the UI
        // thread too, so this counter is read and written on one thread; the first reload gets 1.
        final long seq = ++reloadSeq;

        showTableLoader(StringConfig.getValue("loading"));

        Task<List<Map<String, Object>>> task = new Task<>() {
            @Override
            protected List<Map<String, Object>> call() {
                // Runs off the UI thread; an exception thrown here fails the task and reaches
                // setOnFailed.
                List<Map<String, Object>> data = dealerClientService.clientDebitMonitoring(params);
                if (selectedRange != null && !selectedRange.isEmpty()) {
                    data = filterByDpdRange(data, selectedRange);
                }
                return data;
            }
        };

        task.setOnSucceeded(ev -> {
            // A stale result from an older reload is dropped without touching items or the
            // overlay.
            if (seq != reloadSeq) return;
            try {
                List<Map<String, Object>> data = task.getValue();
                // Replacing items re-runs the current predicate over the new rows, but the
                // predicate reads K_DEBT, which is filled only by the next step, so the filter is
                // applied again once the cache is ready.
                items.setAll(data);

                // Rates are recomputed from the date and currency selected now, not when the
                // request started.
                refreshRates();
                recalcConvertedCache(items);

                applyFilter();
                // Redraws cells whose backing maps changed in place, which list changes alone
                // would not signal.
                tbNewClientDebit.refresh();

            } finally {
                hideTableLoader();
            }
        });

        task.setOnFailed(ev -> {
            if (seq != reloadSeq) return;
            try {
                Throwable ex = task.getException();
                // Shows the exception message when there is one; items keep their previous rows.
                Message.error(StringConfig.getValue("err.loading") + (ex != null ? "\n" + ex.getMessage() : ""));
            } finally {
                hideTableLoader();
            }
        });

        // Each reload starts a new daemon thread; when reloads overlap, only the most recent one
        // applies its result and hides the loader.
        Thread th = new Thread(task, "client-debit-reload");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Adds type-ahead search to the manager combo, listing users that match the typed text; both
     * the selection callback and the value listener re-filter, so one pick may run applyFilter
     * twice.
     */
    private void synchronizedComboUsers() {
        new ComboBoxAutoComplete<>(cbManager, new ComboBoxAutoCompleteListener<DealerUserProperty>() {

            @Override
            public List<DealerUserProperty> load(final String text, int limit) {
                return dealerUserService.list(text);
            }

            @Override
            public void selected(DealerUserProperty item) {
                applyFilter();
            }


        });
        cbManager.valueProperty().addListener((obs, o, n) -> applyFilter());
    }

    /**
     * Sums converted debt, purchase and payment over the given rows, with missing values counted
     * as zero; applyFilter passes the filtered list, so the footer shows totals of visible rows
     * only, whatever the sort.
     */
    private void setTotals(Collection<Map<String, Object>> rows) {
        BigDecimal totalDebt = BigDecimal.ZERO;
        BigDecimal totalPurchase = BigDecimal.ZERO;
        BigDecimal totalPayment = BigDecimal.ZERO;

        for (Map<String, Object> m : rows) {
            totalDebt = totalDebt.add(optBD(m.get(K_DEBT)));
            totalPurchase = totalPurchase.add(optBD(m.get(K_TOTAL_PUR)));
            totalPayment = totalPayment.add(optBD(m.get(K_TOTAL_PAY)));
        }

        if (lbTotDebit != null) lbTotDebit.setText(fmt(totalDebt));
        if (lbTotPurchase != null) lbTotPurchase.setText(fmt(totalPurchase));
        if (lbTotPayment != null) lbTotPayment.setText(fmt(totalPayment));
    }

    /**
     * Keeps rows whose DPD index lies in the chosen band, matching the exact label text in three
     * languages; any other text, such as the 'all' label, keeps every row. A missing index counts
     * as 0, so "Medium (31-60)" keeps index 45 and drops 61 and missing ones.
     */
    private List<Map<String, Object>> filterByDpdRange(List<Map<String, Object>> data, String range) {
        return data.stream()
                .filter(m -> {
                    int dpd = MapUtils.getInteger(m, "current_dpd_days_index", 0);
                    switch (range) {
                        case "New (0)":
                        case "Новый (0)":
                        case "Yangi (0)":
                            return dpd == 0;
                        case "Easy (1-30)":
                        case "Лёгкий (1-30)":
                        case "Yengil (1-30)":
                            return dpd >= 1 && dpd <= 30;
                        case "Medium (31-60)":
                        case "Средний (31-60)":
                        case "O'rtacha (31-60)":
                            return dpd >= 31 && dpd <= 60;
                        case "Heavy (61-90)":
                        case "Тяжелый (61-90)":
                        case "Og'ir (61-90)":
                            return dpd >= 61 && dpd <= 90;
                        case "Problematic (90+)":
                        case "Проблемный (90+)":
                        case "Muammoli (90+)":
                            return dpd > 90;
                        default:
                            return true;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Takes a snapshot of every control value and installs a new predicate, so later control
     * changes apply only through another call, which each listener makes; setting the predicate
     * re-filters all rows before the totals are recomputed.
     */
    private void applyFilter() {
        final String dpdCat = cbDpdRange.getValue();
        final String luCat = cbLimitUtilization.getValue();
        final boolean includePassives = cbPassive.isSelected();
        final BigDecimal maxDebt = readMaxDebtShb();

        final Long selectedManagerId = getSelectedManagerId();

        filtered.setPredicate(row -> {
            // === Manager ===
            if (selectedManagerId != null) {
                // When a manager is chosen, rows with no manager id under any of the known keys
                // are hidden.
                Long rowManagerId = getRowManagerId(row);
                if (rowManagerId == null || !rowManagerId.equals(selectedManagerId)) return false;
            }

            // === DPD dropdown ===
            int dpd = MapUtils.getInteger(row, "current_dpd_days_index", 0);
            boolean okDpd = true;
            // Uses the same bands as filterByDpdRange; this check is what narrows the rows when
            // only the combo changes and no reload runs.
            if (dpdCat != null && !dpdCat.isEmpty() && !StringConfig.getValue("all").equals(dpdCat)) {
                switch (dpdCat) {
                    case "New (0)":
                    case "Новый (0)":
                    case "Yangi (0)":
                        okDpd = dpd == 0;
                        break;
                    case "Easy (1-30)":
                    case "Лёгкий (1-30)":
                    case "Yengil (1-30)":
                        okDpd = dpd >= 1 && dpd <= 30;
                        break;
                    case "Medium (31-60)":
                    case "Средний (31-60)":
                    case "O'rtacha (31-60)":
                        okDpd = dpd >= 31 && dpd <= 60;
                        break;
                    case "Heavy (61-90)":
                    case "Тяжелый (61-90)":
                    case "Og'ir (61-90)":
                        okDpd = dpd >= 61 && dpd <= 90;
                        break;
                    case "Problematic (90+)":
                    case "Проблемный (90+)":
                    case "Muammoli (90+)":
                        okDpd = dpd > 90;
                        break;
                    default:
                        okDpd = true;
                }
            }
            if (!okDpd) return false;

            // === Passives ===
            boolean rowIsPassive = isPassiveRow(row);
            // Rows marked passive are hidden unless the passive box is ticked.
            if (!includePassives && rowIsPassive) return false;

            // === Utilized Limit dropdown ===
            int luPercent = MapUtils.getInteger(row, "limit_utilization_percent", 0);
            boolean okLu = true;
            // Both bounds of 70-100% are inclusive, so a row at exactly 70% matches both "≤70%"
            // and "70-100%"; a missing percent counts as 0 and falls under "≤70%".
            if (luCat != null && !luCat.isEmpty() && !StringConfig.getValue("all").equals(luCat)) {
                switch (luCat) {
                    case "≤70%":
                        okLu = luPercent <= 70;
                        break;
                    case "70-100%":
                        okLu = luPercent >= 70 && luPercent <= 100;
                        break;
                    case ">100%":
                        okLu = luPercent > 100;
                        break;
                    default:
                        okLu = true;
                }
            }
            if (!okLu) return false;

            // === Max Debt SHB filter ===
            if (maxDebt != null) {
                // Rows whose converted debt is below the entered amount are hidden: entering 1000
                // keeps debts of 1000 or more, compared in the selected currency.
                BigDecimal rowDebt = optBD(row.get(K_DEBT));
                if (rowDebt.compareTo(maxDebt) < 0) return false;
            }

            return true;
        });

        // setTotals iterates the filtered list, so only rows passing the new predicate are summed.
        setTotals(filtered);
    }

    /**
     * Returns null when no manager is chosen, which turns the manager check off.
     */
    private Long getSelectedManagerId() {
        DealerUserProperty u = cbManager.getValue();
        return u != null ? u.getId() : null;
    }

    /**
     * Tries manager_id, last_sales_manager_id, sales_manager_id and managerId in that order and
     * returns the first that converts to a long.
     */
    private Long getRowManagerId(Map<String, Object> row) {
        Long v = coerceLong(row.get("manager_id"));
        if (v != null) return v;
        v = coerceLong(row.get("last_sales_manager_id"));
        if (v != null) return v;
        v = coerceLong(row.get("sales_manager_id"));
        if (v != null) return v;
        return coerceLong(row.get("managerId"));
    }

    /**
     * Numbers are truncated to long and trimmed digit strings are parsed: "  42 " gives 42, while
     * "4.2", blank text and other types give null.
     */
    private Long coerceLong(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof CharSequence) {
            String s = o.toString().trim();
            if (s.isEmpty()) return null;
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }


    // status 3 marks a passive client
    private boolean isPassiveRow(Map<String, Object> row) {
        // The null default means a missing or non-numeric status counts as not passive.
        Integer st = MapUtils.getInteger(row, "status", null);
        return st != null && st.intValue() == 3;
    }

    /**
     * Spaces, non-breaking spaces and commas are normalised, so "1 500,5" becomes 1500.5, while
     * "1,500.5" turns into "1.500.5" and is rejected; blank or unparsable text returns null, which
     * turns the debt check off.
     */
    private BigDecimal readMaxDebtShb() {
        if (tfMaxDebtShb == null) return null;
        String s = tfMaxDebtShb.getText();
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;

        s = s.replace(" ", "").replace("\u00A0", "").replace(",", ".");
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Loader helpers
    private void showTableLoader(String msg) {
        // Brings the overlay above the table inside the wrapper before showing it; before
        // initTableOverlay has run both fields are null and nothing shows.
        if (overlayMsg != null && msg != null) overlayMsg.setText(msg);
        if (tableOverlay != null) {
            tableOverlay.toFront();
            tableOverlay.setVisible(true);
        }
    }

    /**
     * Called from the task handlers only for the newest reload, so an older task that finishes
     * late never hides a newer one's overlay.
     */
    private void hideTableLoader() {
        if (tableOverlay != null) {
            tableOverlay.setVisible(false);
        }
    }

    @Override
    public void onDispose() { /* no-op */ }

    // === Helpers ===
    private String fmt(BigDecimal v) {
        // Callers pass non-null values: the amount cells check for null first and setTotals sums
        // from zero.
        return DF.format(v);
    }

    private String fmtDate(String dbVal) {
        // Blank dates give null, so the Excel cell stays empty instead of going through the
        // parser.
        if (dbVal == null || dbVal.trim().isEmpty()) return null;
        return DateUtil.format(DateUtil.parse(dbVal, DateUtil.PATTERN1), DateUtil.PATTERN3);
    }

    private BigDecimal toBigDec(Object o) {
        // Doubles and floats go through their decimal string, so 0.1 stays 0.1 rather than its
        // exact binary expansion; integer types convert exactly; other Number types and unparsable
        // strings give null.
        if (o == null) return null;
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Number) {
            Number n = (Number) o;
            if (o instanceof BigInteger) return new BigDecimal((BigInteger) o);
            if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
                return BigDecimal.valueOf(n.longValue());
            if (o instanceof Double || o instanceof Float) return new BigDecimal(n.toString());
        }
        if (o instanceof CharSequence) {
            String s = o.toString().trim();
            if (s.isEmpty()) return null;
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }

    /**
     * Scales colour channels from 0..1 to 0..255 and clamps alpha to 0..1, so pure red with alpha
     * 1.5 gives rgba(255,0,0,1.000) when the default locale uses a dot.
     */
    private String toRgba(Color c, double alpha) {
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        double a = Math.max(0, Math.min(1, alpha));
        return String.format("rgba(%d,%d,%d,%.3f)", r, g, b, a);
    }


    /**
     * A null-free form of toBigDec: missing or unparsable input becomes zero, which lets every sum
     * add each row.
     */
    private BigDecimal optBD(Object o) {
        BigDecimal b = toBigDec(o);
        return b == null ? BigDecimal.ZERO : b;
    }

}
