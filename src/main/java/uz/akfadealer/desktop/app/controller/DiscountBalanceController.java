/*
 * Shows dealer clients with a discount balance per currency as of a chosen date, with a footer of
 * per-currency totals aligned under the currency columns, and exports the same rows to an Excel
 * file. onCreate builds the columns through table(), reloads rows through syncBase whenever the
 * date changes, and listens on the row list to recompute totals and rebuild the footer boxes.
 * Footer children past defaultFooterSize are always generated ones, so every rebuild first cuts
 * the footer back to that count. Enter or a double-click opens a history screen; when that screen
 * returns result code 0, the rows reload.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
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
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;

public class DiscountBalanceController extends NavigateScreen.Screen {

    private DealerClientService dealerClientService = new DealerClientService();
    private CurrencyService currencyService = new CurrencyService();

    /**
     * Each row is a map with keys "id", "printable_name", "discount_card", "phone" and one
     * "discount_balance_<sid>" per currency. It becomes the table's items in onCreate, so its
     * changes also drive the footer listener.
     */
    private ListProperty<Map<String, Object>> listDealerClient = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Total boxes added by the last footer rebuild, kept so onTableColumnVisible can put them back
     * after a column is shown again.
     */
    private ListProperty<Node> footerNodes = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<BigDecimal> debitTotal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> creditTotal = new SimpleObjectProperty<>();

    /**
     * Count of footer children that come from the FXML, recorded in onCreate before any totals
     * exist; children at this index and beyond are generated.
     */
    private IntegerProperty defaultFooterSize = new SimpleIntegerProperty();

    private ListProperty<TableColumn<Map<String, Object>, String>> currencyDebitTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Share of table width given to each currency column: 0.3 split among the visible ones, so
     * three visible columns get 0.1 each.
     */
    private DoubleProperty amountDebitWidthProperty = new SimpleDoubleProperty(0.0);

    private DealerClient.AccountType accountType;
    public static final String ACCOUNT_TYPE = "account_type";

    /**
     * Each prefix is joined with a currency sid to build node ids, and the footer and visibility
     * code find nodes by these ids. "hb_debit_<sid>" ends with "debit_<sid>", which is how
     * onTableColumnVisible matches boxes to currencies.
     */
    private final String LB_PREFIX_DEBIT_TOTAL_ = "lb_debit_total_";
    private final String COL_PREFIX_DEBIT_ = "col_debit_";
    private final String PREFIX_DEBIT_ = "debit_";
    private final String HB_PREFIX_TOTAL_ = "hb_debit_";

    @FXML
    private Label lbTitle;

    @FXML
    private Label lbDate;

    @FXML
    private HBox hbDebitCoverAll;

    @FXML
    private HBox hbDebitTotal;

    @FXML
    private DatePicker dpDate;

    @FXML
    private Button btnRefresh;

    @FXML
    private Button btnExcel;

    @FXML
    private Button btnPrint;

    @FXML
    private TableView<Map<String, Object>> tbClient;

    @FXML
    private TableColumn<Map<String, Object>, Long> colId;

    @FXML
    private TableColumn<Map<String, Object>, String> colName;

    @FXML
    private TableColumn<Map<String, Object>, String> colDiscountCard;

    @FXML
    private TableColumn<Map<String, Object>, String> colPhone;

    @FXML
    private TableColumn<Map<String, Object>, String> colDebit;

    public DiscountBalanceController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/discount_balance.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Clearing and then setting the list both fire the row-list listener registered in onCreate,
     * so the footer totals follow each reload. The rows are fetched for the date in the picker,
     * and scrollTo(0) returns the view to the first row.
     */
    private void syncBase() {
        listDealerClient.clear();
        listDealerClient.setAll(dealerClientService.clientWithDiscountBalance(DateUtil.fromLocale(dpDate.getValue())));
        tbClient.scrollTo(0);
    }

    /**
     * The fixed columns take 4%, 30%, 15% and 20% of the table width, each minus 1 px, and the
     * currency columns share the remaining 30% through amountDebitWidthProperty.
     */
    private void table() {
        colId.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.04).subtract(1));
        colName.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.3).subtract(1));
        colDiscountCard.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.15).subtract(1));
        colPhone.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.2).subtract(1));

        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null)
                return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "id")).asObject();
            return null;
        });
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null)
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "printable_name"));
            return null;
        });
        colName.setComparator(String::compareToIgnoreCase);
        colDiscountCard.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null)
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "discount_card"));
            return null;
        });

        colPhone.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null)
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "phone"));
            return null;
        });

        // Adds one nested column under colDebit for each currency, with id "col_debit_<sid>",
        // reading that row's "discount_balance_<sid>".
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setId(COL_PREFIX_DEBIT_ + currency.getSid());
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(amountDebitWidthProperty).subtract(1));
            // Sorting parses the displayed text back into a number: spaces are removed and a comma
            // becomes a dot, so "1 234,50" sorts as 1234.50. Null or blank text counts as zero.
            Comparator<String> compare = Comparator.comparing((String s) -> {
                if (s != null && !s.replaceAll(" ", "").isEmpty()) {
                    return new BigDecimal(s.replaceAll(" ", "").replaceAll(",", "."));
                }
                return BigDecimal.ZERO;
            });
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null)
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(cellData.getValue(), "discount_balance_" + currency.getSid())));
                return new SimpleStringProperty(CurrencyUtils.toAmount(BigDecimal.ZERO));
            });

            // Showing or hiding a currency column spreads the 30% share again over the columns
            // still visible. Hiding removes that currency's footer box; showing rebuilds the
            // footer from footerNodes.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbClient.getVisibleLeafColumns());
                amountDebitWidthProperty.setValue(visibleCols == 0 ? 0 : 0.3 / visibleCols);

                if (!newValue) {
                    hbDebitTotal.getChildren().removeIf(node -> node.getId() != null && node.getId().equals(HB_PREFIX_TOTAL_ + currency.getSid()));
                } else {
                    onTableColumnVisible(currencyList);
                }
            });

            colDebit.getColumns().add(currencyCol);
            currencyDebitTableColumns.add(currencyCol);
        }

        // Enter and a primary double-click both open the history of the selected client. With
        // nothing selected, the id passed on is null.
        tbClient.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                clientHistoryScreen(MapUtils.getLong(tbClient.getSelectionModel().getSelectedItem(), "id"));
            }
        });

        tbClient.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                clientHistoryScreen(MapUtils.getLong(tbClient.getSelectionModel().getSelectedItem(), "id"));
            }
        });
    }

    /**
     * The date range runs from the first day of the chosen month to the chosen date, so 15 March
     * gives 1 March to 15 March. Without the DISCOUNT_CARD_HISTORY permission, only an alert is
     * shown.
     */
    private void clientHistoryScreen(Long id) {
        if (!AppManager.getInstance().hasPermission(Permission.DISCOUNT_CARD_HISTORY)) {
            Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        Date todate = DateUtil.fromLocale(dpDate.getValue());
        Date fromdate = new Date(todate.getYear(), todate.getMonth(), 1);
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this
                , DiscountCardHistoryController.class
                , Bundle.create()
                .put("client", id)
                .put("from_date", fromdate)
                .put("to_date", todate));
        // Request code 15 is the code onScreenResult checks for.
        startScreenForResult(intent, 15);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == 15) {
            // Only result code 0 from the history screen reloads the rows; any other code leaves
            // the table as it is.
            if (resultCode == 0) {
                syncBase();
            }
        }
    }

    @Override
    public void onCreate() {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        // table() must run before the items are set and before the footer binding below, which
        // reads the first four top-level columns.
        table();
        tbClient.setItems(listDealerClient);
        lbTitle.setText(StringConfig.getValue("menu.discount.balance"));
        btnRefresh.setOnAction(event -> syncBase());

        dpDate.setConverter(Time.converter);
        dpDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            syncBase();
        });

        // Setting the date fires the listener above and loads rows. That happens before the footer
        // listener is attached, so the syncBase call at the end is what produces the first footer.
        dpDate.setValue(DateUtil.toLocaleOrNow(new Date()));

        // The empty space at the left of the footer is as wide as the visible columns among the
        // first four (id, name, card, phone), so the totals start under the currency columns. It
        // recomputes when any of those widths or visibilities change.
        hbDebitCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                super.bind(tbClient.getColumns().get(0).widthProperty(), tbClient.getColumns().get(1).widthProperty(),
                        tbClient.getColumns().get(2).widthProperty(), tbClient.getColumns().get(3).widthProperty());
                super.bind(tbClient.getColumns().get(0).visibleProperty(), tbClient.getColumns().get(1).visibleProperty(),
                        tbClient.getColumns().get(2).visibleProperty(), tbClient.getColumns().get(3).visibleProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0;
                for (int i = 0; i < 4; i++) {
                    if (tbClient.getColumns().get(i).isVisible())
                        value += tbClient.getColumns().get(i).getWidth();
                }
                return value;
            }
        });

        // Totals are summed per currency code over all rows; for example, rows with 10 and 5 in
        // one currency give 15. Each currency gets a right-aligned label inside a bordered box.
        listDealerClient.addListener((observable, oldValue, newValue) -> {

            Map<String, BigDecimal> totalDebit = new HashMap<>();

            for (Map<String, Object> debit : tbClient.getItems()) {
                for (CurrencyProperty currency : currencyList) {
                    BigDecimal discountBalance = (BigDecimal) MapUtils.getObject(debit, "discount_balance_" + currency.getSid());
                    totalDebit.put(currency.getCode(), totalDebit.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(discountBalance));
                }
            }

            List<Node> footerDebitNodes = new ArrayList<>();
            for (CurrencyProperty currency : currencyList) {
                final TableColumn debitColumn = getTableColumn(tbClient.getVisibleLeafColumns()
                        , COL_PREFIX_DEBIT_ + currency.getSid());

                Label lbDebitTotal = new Label(CurrencyUtils.toAmount(totalDebit.get(currency.getCode())));
                lbDebitTotal.setId(LB_PREFIX_DEBIT_TOTAL_ + currency.getSid());
                lbDebitTotal.getStyleClass().add("grand-total-label");
                lbDebitTotal.setStyle("-fx-alignment: center-right");
                lbDebitTotal.setPadding(new Insets(0, 5, 0, 0));
                HBox hbSep = new HBox();
                hbSep.setId(HB_PREFIX_TOTAL_ + currency.getSid());
                hbSep.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218);" +
                        "-fx-alignment: center-right");
                hbSep.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.3).divide(currencyList.size()).subtract(1));
                hbSep.getChildren().add(lbDebitTotal);
                // Only boxes whose currency column is currently visible go into the footer; their
                // width follows that column's width, which keeps each total under its column.
                if (debitColumn != null && debitColumn.isVisible()) {
                    hbSep.prefWidthProperty().bind(debitColumn.widthProperty());
                    footerDebitNodes.add(hbSep);
                } else {
                    hbSep.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.3 / currencyList.size()).subtract(1));
                }
            }

            // Removing the generated children and clearing footerNodes keeps repeated reloads from
            // stacking old total boxes next to the new ones.
            if (hbDebitTotal.getChildren().size() > defaultFooterSize.get()) {
                hbDebitTotal.getChildren().remove(defaultFooterSize.get(), hbDebitTotal.getChildren().size());
                footerNodes.clear();
            }

            hbDebitTotal.getChildren().addAll(footerDebitNodes);

            footerNodes.addAll(footerDebitNodes);
        });

        // Recorded here, before any total boxes exist, so the count covers only the FXML children.
        defaultFooterSize.setValue(hbDebitTotal.getChildren().size());
        // The starting share splits 30% across all currencies: two currencies give 0.15 each.
        amountDebitWidthProperty.setValue(0.3 / currencyList.size());

        syncBase();
    }

    /**
     * When the intent carries an AccountType under "account_type", the title changes: DEBITOR gets
     * the client balance title and any other type gets the supplier balance title.
     */
    @Override
    public void onStart() {
        if (getIntent().getBundle().has(ACCOUNT_TYPE) && getIntent().get(ACCOUNT_TYPE) instanceof DealerClient.AccountType) {
            this.accountType = (DealerClient.AccountType) getIntent().get(ACCOUNT_TYPE);
            if (accountType == DealerClient.AccountType.DEBITOR) {
                lbTitle.setText(StringConfig.getValue("dealerClient.balance"));
            } else {
                lbTitle.setText(StringConfig.getValue("menu.supplier.balance"));
            }
        }
    }

    @Override
    public void onDispose() {

    }

    /**
     * The button is disabled while the file is built and enabled again at the end; the catch block
     * keeps a failed export from leaving it disabled.
     */
    @FXML
    void excelAction(ActionEvent event) {
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        String[] headers = new String[]{StringConfig.getValue("caption.no"),
                StringConfig.getValue("label.name"),
                StringConfig.getValue("dealerClient.discountcard"),
                StringConfig.getValue("dealerClient.phone"),
                StringConfig.getValue("stock.balance")
        };

        // Field names line up with the headers one to one.
        String[] fields = {"number", "name", "discountCard", "phone", "discBalance"};


        List<ExcelItem.DealerClient> dataset = new ArrayList<>();
        List<ExcelItem.DealerClient> footer = new ArrayList<>();

        List<Map<String, Object>> items = tbClient.getItems();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        // Row numbers start at 1. Each row's balances are keyed by currency code, and the grand
        // totals use a LinkedHashMap so they follow the currency list order.
        int count = 1;
        Map<String, BigDecimal> totalDebit = new LinkedHashMap<>();
        Map<String, BigDecimal> debitMap;
        for (Map<String, Object> map : items) {
            debitMap = new HashMap<>();
            for (CurrencyProperty currency : currencyList) {
                // A missing balance key reads as zero, so a row that lacks a currency adds nothing
                // to that total.
                BigDecimal debitAmount = (BigDecimal) MapUtils.getObject(map, "discount_balance_" + currency.getSid(), BigDecimal.ZERO);
                if (debitAmount != null) {
                    debitMap.put(currency.getCode(), debitMap.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(debitAmount));
                    totalDebit.put(currency.getCode(), totalDebit.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(debitAmount));
                }
            }
            dataset.add(new ExcelItem.DealerClient(count++
                    , MapUtils.getString(map, "printable_name")
                    , MapUtils.getString(map, "discount_card")
                    , MapUtils.getString(map, "phone")
                    , debitMap));
        }

        // The single footer row puts the "Total" label in the phone position and carries the
        // per-currency grand totals.
        footer.add(new ExcelItem.DealerClient(null, null, null, StringConfig.getValue("label.total"), totalDebit));

        try {
            // The period line shows the picker date in day-month-year form.
            String period = StringConfig.getValue("label.date") + ": " + Time.toString(DateUtil.fromLocale(dpDate.getValue()), "dd-MM-yyyy");
            String title = "";
            title = StringConfig.getValue("menu.discount.balance");

            String outputFilePath = new ExcelWriter<ExcelItem.DealerClient>().exportMultiColumn(title
                    , period
                    , headers
                    , fields
                    , currencyList
                    , new int[]{1, 1, 1, 1, currencyList.size()}
                    , new int[]{currencyList.size(), currencyList.size(), currencyList.size(), currencyList.size(), 1, 1}
                    , dataset
                    , footer
                    , "DiscountBalance"
                    , false);
            // The file is opened only where the platform Desktop exists and supports OPEN;
            // otherwise an info note is shown and the file is left where the writer saved it.
            Desktop desktop;
            // before performing any other action, check if Desktop is
            //  supported on the platform
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));

            } else {
                //  now, check if the OPEN action is supported
                desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.OPEN)) {
                    Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
                } else {
                    Link.file(new File(outputFilePath));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        excelBtn.setDisable(false);
    }

    /**
     * Linear search by node id that returns null when no column matches. Callers pass the visible
     * leaf columns, so a hidden currency column also gives null.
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
     * Counts visible columns whose id contains "col_debit_", that is, the currency columns; the
     * fixed columns have no such id.
     */
    private int countVisibleColumns(ObservableList<TableColumn<Map<String, Object>, ?>> columns) {
        int count = 0;
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().contains(COL_PREFIX_DEBIT_) && col.isVisible())
                count++;
        }
        return count;
    }

    /**
     * Cuts the footer back to its FXML children, then re-adds each stored total box whose currency
     * column is visible, in footerNodes order. This keeps the footer matching the columns after
     * one is shown again.
     */
    private void onTableColumnVisible(List<CurrencyProperty> currencyList) {
        if (hbDebitTotal.getChildren().size() > defaultFooterSize.get()) {
            hbDebitTotal.getChildren().remove(defaultFooterSize.get(), hbDebitTotal.getChildren().size());
        }

        for (Node node : footerNodes) {
            for (CurrencyProperty currency : currencyList) {
                if (node.getId() != null && node.getId().endsWith(PREFIX_DEBIT_ + currency.getSid())) {
                    final TableColumn curCol = getTableColumn(tbClient.getVisibleLeafColumns(), COL_PREFIX_DEBIT_ + currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbDebitTotal.getChildren().add(node);
                    }
                }
            }
        }
    }
}
