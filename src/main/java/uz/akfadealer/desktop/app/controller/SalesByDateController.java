/*
 * Builds a JavaFX report of sales of invoice type RASXOD_KLIENT per day over a chosen date range.
 * It has an upper table of product groups and a lower table of the products in the selected group.
 * The constructor loads the FXML with this object as root and controller, and onCreate then sets
 * the default range, builds the columns and wires refresh and group selection. Refresh rebuilds
 * both tables' columns for the current range, reloads the groups and empties the products, while
 * selecting a group reloads the products for its sid. The Excel action fetches the products of
 * every group in the range, buckets them by group sid and passes them, with the shown groups, to
 * the writer.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;

public class SalesByDateController extends NavigateScreen.Screen {
    private ReportSaleService service = new ReportSaleService();

    public SalesByDateController() {
        try {
            // The resource bundle from StringConfig lets the FXML resolve its text keys, and root
            // and controller are set before load so the @FXML fields below are injected into this
            // instance.
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/sales_by_date.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // A load failure is only reported, so construction still completes and the injected
            // fields stay unset.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    private Label lblHeader;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnExcel;
    @FXML
    private Button btnPrint;

    @FXML
    private TableView<Map> tbGroup;
    @FXML
    private TableView<Map> tbProduct;

    /**
     * These lists back the two tables through setItems in onCreate, so replacing their contents
     * redraws the rows without rebinding.
     */
    private ListProperty<Map> listGroup = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<Map> listProduct = new SimpleListProperty<>(FXCollections.observableArrayList());

    CurrencyService currencyService = new CurrencyService();

    /**
     * Columns are rebuilt on every refresh because the number of day column groups depends on the
     * current date range; the data load is deferred to the FX thread queue and runs after the new
     * columns exist.
     */
    private void syncBase() {
        tableViewGroup(tbGroup);
        tableViewProduct(tbProduct);
        Platform.runLater(() -> {
            listGroup.clear();
            listGroup.setAll(service.salesByDateGroup(dpFromDate.getValue(),dpToDate.getValue(), Invoice.Type.RASXOD_KLIENT));
            tbGroup.scrollTo(0);
            // Products are emptied so rows from the previous range do not stay visible until a
            // group is chosen again.
            listProduct.clear();
        });
    }

    @Override
    public void onCreate() {
        btnRefresh.setOnAction(event -> syncBase());

        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        Date now = new Date();
        // Date(year, month, 1) takes the year in the same offset form that getYear returns, so it
        // yields the first day of the current month; on day 17 the default range is days 1 to 17
        // of that month.
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));

        lblHeader.setText(StringConfig.getValue("menu.sales.by.date"));

        // Columns are built only after both pickers have values, because createColumn walks from
        // the start date to the end date.
        tableViewGroup(tbGroup);
        tbGroup.setItems(listGroup);
        // The cast requires sid to be a BigInteger; a cleared selection or a row without sid loads
        // products with group sid 0 instead.
        tbGroup.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.containsKey("sid")) {
                syncProduct(((BigInteger) newValue.get("sid")).longValue());
            } else {
                syncProduct(0L);
            }
        });

        tableViewProduct(tbProduct);
        tbProduct.setItems(listProduct);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDispose() {

    }

    /**
     * Runs entirely on the FX thread, and the button stays disabled until the export and the
     * attempt to open the file have finished.
     */
    @FXML
    void excelAction(javafx.event.ActionEvent event) {
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);
        List<Map> groupList = tbGroup.getItems();
        // A null group sid requests products of every group in the range, unlike syncProduct,
        // which asks for one group.
        List<Map> productList = service.salesByDateProduct(
            dpFromDate.getValue(),
            dpToDate.getValue(),
            Invoice.Type.RASXOD_KLIENT,null
        );
        // Products are bucketed by group_sid so the writer can place each group's rows under it;
        // group_sid values 3, 3, 5 give {3: [first, second], 5: [third]}. A row whose group_sid
        // MapUtils cannot read as a long lands under the null key, which HashMap accepts.
        Map<Long, List<Map>> mappingGroupProducts = new HashMap<>();
        for (Map mapValue : productList) {
            if (!mappingGroupProducts.containsKey(MapUtils.getLong(mapValue, "group_sid"))) {
                mappingGroupProducts.put(MapUtils.getLong(mapValue, "group_sid"), new ArrayList<>());
            }
            mappingGroupProducts.get(MapUtils.getLong(mapValue, "group_sid")).add(mapValue);
        }
        try {
            String outputFilePath = new ExcelWriter().salesByDate(
                StringConfig.getValue("menu.sales.by.date"),
                dpFromDate.getValue(),
                dpToDate.getValue(),
                groupList, mappingGroupProducts, currencyService.getListCurrency());
            Desktop desktop = Desktop.getDesktop();
            // The file is opened only where the platform supports the desktop API and its OPEN
            // action; otherwise the user gets a notice, and the written file remains at its path.
            if(!Desktop.isDesktopSupported()){
            	Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else {
                if (!desktop.isSupported(Desktop.Action.OPEN)) {
                	Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
                } else {
                    Link.file(new File(outputFilePath));
                }
            }
        } catch (Exception e) {
            // Any failure while writing or opening is only printed, so control always reaches the
            // line that re-enables the button.
            e.printStackTrace();
        }
        excelBtn.setDisable(false);
    }

    /**
     * Clearing first lets each refresh rebuild the layout without appending a second set of
     * columns: id, group name and currency, then one column group per day.
     */
    private TableView<Map> tableViewGroup(TableView<Map> table) {
        table.getColumns().clear();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        TableColumn<Map, String> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().containsKey("sid")) {
                return new SimpleStringProperty(cellData.getValue().get("sid").toString());
            }
            return null;
        });
        colId.setStyle("-fx-alignment: center-left");
        // Widths follow the table as fractions minus one pixel; on a 1000 px table id gets 39,
        // name 139 and currency 49.
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.04).subtract(1));
        table.getColumns().add(colId);

        TableColumn<Map, String> colName = new TableColumn<>(StringConfig.getValue("product.groupName"));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().containsKey("name")) {
                return new SimpleStringProperty(cellData.getValue().get("name").toString());
            }
            return null;
        });
        colName.setStyle("-fx-alignment: center-left");
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.14).subtract(1));
        table.getColumns().add(colName);

        TableColumn currencyCol = new TableColumn<>(StringConfig.getValue("label.currency"));
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        // Each data row shows every currency code stacked vertically, in the order of the list
        // read at build time, which lines up with the amount labels stacked by createColumn.
        currencyCol.setCellFactory(column -> {
            VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    // The index check leaves the empty filler rows below the data blank.
                    if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                        for (CurrencyProperty currency : currencyList) {
                            Label lbCur = new Label();
                            lbCur.setText(currency.getCode());
                            vBox.getChildren().add(lbCur);
                        }
                    }
                }
            };
            curCell.setGraphic(vBox);
            return curCell;
        });
        table.getColumns().add(currencyCol);
        final LocalDate fromdate = dpFromDate.getValue();
        final LocalDate todate = dpToDate.getValue();
        int number = 0;
        // The count starts at 0 because createColumn increments it before use, so the first day's
        // keys end in 1.
        createColumn(table, fromdate, todate, number);
        return table;
    }

    private void syncProduct(long groupSid) {
        // The load is queued on the FX thread, so it runs after the current selection event has
        // finished.
        Platform.runLater(() -> {
            DateUtil.fromLocale(dpFromDate.getValue());
            DateUtil.fromLocale(dpToDate.getValue());
            listProduct.clear();
            listProduct.setAll(service.salesByDateProduct(dpFromDate.getValue(), dpToDate.getValue(), Invoice.Type.RASXOD_KLIENT, groupSid));
            tbProduct.scrollTo(0);
        });
    }

    /**
     * Same layout as the group table, with the product name caption in the second column.
     */
    private TableView<Map> tableViewProduct(TableView<Map> table) {
        table.getColumns().clear();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        TableColumn<Map, String> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().containsKey("sid")) {
                return new SimpleStringProperty(cellData.getValue().get("sid").toString());
            }
            return null;
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.04).subtract(1));
        colId.setStyle("-fx-alignment: center-left");
        table.getColumns().add(colId);

        TableColumn<Map, String> colName = new TableColumn<>(StringConfig.getValue("product.name"));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().containsKey("name")) {
                return new SimpleStringProperty(cellData.getValue().get("name").toString());
            }
            return null;
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.14).subtract(1));
        colName.setStyle("-fx-alignment: center-left");
        table.getColumns().add(colName);

        TableColumn currencyCol = new TableColumn<>(StringConfig.getValue("label.currency"));
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        currencyCol.setCellFactory(column -> {
            VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                        for (CurrencyProperty currency : currencyList) {
                            Label lbCur = new Label();
                            lbCur.setText(currency.getCode());
                            vBox.getChildren().add(lbCur);
                        }
                    }
                }
            };
            curCell.setGraphic(vBox);
            return curCell;
        });
        table.getColumns().add(currencyCol);
        final LocalDate fromdate = dpFromDate.getValue();
        final LocalDate todate = dpToDate.getValue();
        int number = 0;
        createColumn(table, fromdate, todate, number);
        return table;
    }

    // One column group per day; row keys are numbered per day starting at 1 (qty_N, alt_qty_N, amount_N_currencySid)
    private void createColumn(TableView<Map> table, LocalDate fromdate, LocalDate todate, int count) {
        // Amount cells use the currency list read here, which keeps their order the same as the
        // currency column's.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        LocalDate date = fromdate;
        // The walk includes both ends: from day 1 to day 3 gives three column groups numbered 1, 2
        // and 3. If the start is after the end, no day columns are added, and both dates must be
        // non-null.
        while (date.isBefore(todate) || date.isEqual(todate)) {
            count++;
            final TableColumn colDate = new TableColumn<>(Time.toString(DateUtil.fromLocale(date), "dd-MM-yyyy"));
            TableColumn<Map, String> colQty = new TableColumn<>(StringConfig.getValue("label.qty"));
            // An effectively final copy of the day number is needed for the cell lambdas, which
            // would otherwise see the mutating counter.
            int finalCount = count;
            colQty.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null && cellData.getValue().containsKey("qty_" + finalCount)) {
                    // Only a non-zero BigDecimal is shown, so zero or a value of another type
                    // leaves the cell blank rather than printing 0.
                    if ((cellData.getValue().get("qty_" + finalCount) instanceof BigDecimal) && BigDecimal.ZERO.compareTo((BigDecimal) cellData.getValue().get("qty_" + finalCount)) != 0) {
                        return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) cellData.getValue().get("qty_" + finalCount)));
                    }
                    return null;
                }
                return null;
            });
            colQty.setStyle("-fx-alignment: center-right");
            colQty.setPrefWidth(70);

            TableColumn<Map, String> colAltQty = new TableColumn<>(StringConfig.getValue("sales.weight"));
            colAltQty.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null && cellData.getValue().containsKey("alt_qty_" + finalCount)) {
                    // The same zero and type rule as quantity applies to the weight value for this
                    // day.
                    if ((cellData.getValue().get("alt_qty_" + finalCount) instanceof BigDecimal) && BigDecimal.ZERO.compareTo((BigDecimal) cellData.getValue().get("alt_qty_" + finalCount)) != 0) {
                        return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) cellData.getValue().get("alt_qty_" + finalCount)));
                    }
                    return null;
                }
                return null;
            });
            colAltQty.setStyle("-fx-alignment: center-right");
            colAltQty.setPrefWidth(70);

            TableColumn colAmount = new TableColumn<>(StringConfig.getValue("label.amount"));
            colAmount.setCellFactory(column -> {
                VBox vBox = new VBox();
                vBox.setStyle("-fx-alignment: center-right");
                TableCell amountCell = new TableCell() {
                    @Override
                    protected void updateItem(Object item, boolean empty) {
                        vBox.getChildren().clear();
                        // One label is added per currency even when its amount is missing, so each
                        // amount sits on the same line as its currency code in the currency
                        // column.
                        for (CurrencyProperty currency : currencyList) {
                            if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                                Label lbAmount = new Label();
                                Map valMap = (Map) getTableView().getItems().get(getIndex());
                                // Amount keys combine the day number and currency sid; day 2 in
                                // currency 5 reads amount_2_5, and the value must be a BigDecimal.
                                if (valMap.get("amount_" + finalCount + "_" + currency.getSid()) != null) {
                                    lbAmount.setText(CurrencyUtils.toAmount((BigDecimal) valMap.get("amount_" + finalCount + "_" + currency.getSid())));
                                }
                                vBox.getChildren().add(lbAmount);
                            }
                        }
                    }
                };
                amountCell.setGraphic(vBox);
                return amountCell;
            });
            colAmount.setPrefWidth(90);

            // Quantity, weight and amount are nested under a header showing the day as dd-MM-yyyy.
            colDate.getColumns().addAll(colQty, colAltQty, colAmount);
            table.getColumns().add(colDate);
            date = date.plusDays(1);
        }
    }
}
