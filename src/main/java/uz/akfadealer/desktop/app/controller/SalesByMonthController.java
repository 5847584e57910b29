/*
 * Shows sales totals per month of invoice type RASXOD_KLIENT for the chosen date range in two
 * linked tables: product groups on top and, for the selected group, its products below, with an
 * Excel export of both. Each rebuild of either table runs createColumn, which adds one column
 * group per calendar month between the pickers, each holding quantity, weight and per-currency
 * amount subcolumns read from row keys numbered by month. Refresh rebuilds the columns and reloads
 * groups, selecting a group reloads products through syncProduct, and the export runs its own
 * product query with a null group sid.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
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

public class SalesByMonthController extends NavigateScreen.Screen {

    /**
     * Supplies the group and product rows as maps whose keys the column factories below read.
     */
    private ReportSaleService service = new ReportSaleService();

    /**
     * Source of the currency list; each table build and each month-column pass fetches it again
     * and stacks one line per currency in list order.
     */
    private CurrencyService currencyService = new CurrencyService();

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
     * Backing list bound to tbGroup in onCreate, so replacing its contents refreshes the table
     * without resetting its items.
     */
    private ListProperty<Map> listGroup = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Backing list for tbProduct, emptied when groups are reloaded and refilled by syncProduct.
     */
    private ListProperty<Map> listProduct = new SimpleListProperty<>(FXCollections.observableArrayList());

    public SalesByMonthController() {
        FXMLLoader fxml = null;
        try {
            fxml = new FXMLLoader(getClass().getResource("/view/sales_by_date.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Columns are rebuilt before the data reload because the number of month columns depends on
     * the current picker values; the reload itself is queued with Platform.runLater to run on the
     * FX thread after the current event.
     */
    private void syncBase() {
        tableViewGroup(tbGroup);
        tableViewProduct(tbProduct);
        Platform.runLater(() -> {
            listGroup.clear();
            listGroup.setAll(service.salesByMonthGroup(dpFromDate.getValue(), dpToDate.getValue(), Invoice.Type.RASXOD_KLIENT));
            tbGroup.scrollTo(0);
            // Product rows from the previous load are dropped here and are not reloaded by this
            // method.
            listProduct.clear();
        });
    }

    @Override
    public void onCreate() {
        btnRefresh.setOnAction(event -> syncBase());
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);

        // Default range is the whole current year: Date.getYear() returns the year minus 1900 and
        // the Date(year, month, day) constructor adds 1900 back, with month 0 as January and 11 as
        // December, so the range runs from January 1 to December 31 of this year.
        Date now = new Date();
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date((now.getYear()), 0, 1)));
        dpToDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), 11, 31)));

        lblHeader.setText(StringConfig.getValue("menu.sales.by.month"));
        tableViewGroup(tbGroup);
        tbGroup.setItems(listGroup);
        // Selecting a group loads its products, while clearing the selection or picking a row
        // without "sid" loads group 0 instead. The sid is cast to BigInteger, so group rows must
        // carry it in that type or the cast throws ClassCastException.
        tbGroup.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null || !newValue.containsKey("sid")) {
                syncProduct(0);
                return;
            }
            syncProduct(((BigInteger) newValue.get("sid")).longValue());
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
     * Group rows come from the table as currently loaded, while products are queried afresh for
     * the picker dates with a null group sid. The button is disabled during the work and enabled
     * again after the write, whether or not the write threw.
     */
    @FXML
    void excelAction(ActionEvent event) {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);
        List<Map> groupList = tbGroup.getItems();
        List<Map> productList = service.salesByMonthProduct(dpFromDate.getValue(),
                dpToDate.getValue(),
                Invoice.Type.RASXOD_KLIENT, null);
        // Buckets product rows by group_sid so the writer can place each group's products under
        // it; rows with group_sid 5, 7, 5 give {5: [row1, row3], 7: [row2]}. A row without
        // group_sid lands under the null key, which HashMap allows.
        Map<Long, List<Map>> mappingProductList = new HashMap<>();
        for (Map mapVal : productList) {
            if (!mappingProductList.containsKey(MapUtils.getLong(mapVal, "group_sid"))) {
                mappingProductList.put(MapUtils.getLong(mapVal, "group_sid"), new ArrayList<>());
            }
            mappingProductList.get(MapUtils.getLong(mapVal, "group_sid")).add(mapVal);
        }
        try {
            ExcelWriter excelWriter = new ExcelWriter();
            String outputFilePath = excelWriter.salesByMonth(StringConfig.getValue("menu.sales.by.month"),
                    dpFromDate.getValue(),
                    dpToDate.getValue(),
                    groupList,
                    mappingProductList,
                    currencyList);

            // The file is opened only when the platform has a desktop and supports the OPEN
            // action; otherwise a note is shown and the file stays where the writer saved it.
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else {
                Desktop desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.OPEN)) {
                    Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
                } else {
                    Link.file(new File(outputFilePath));
                }
            }

        } catch (Exception e) {
            // Any failure in writing or opening is only printed to the console, so the user sees
            // no message and the button is still enabled again below.
            e.printStackTrace();
        }
        excelBtn.setDisable(false);
    }

    /**
     * Rebuilds the group table's columns from scratch; clearing first keeps repeated calls from
     * stacking duplicate columns. The fixed columns take 4%, 19% and 5% of the table width, each
     * minus one pixel, and the month columns follow them.
     */
    private TableView<Map> tableViewGroup(TableView<Map> table) {
        table.getColumns().clear();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        TableColumn<Map, Long> colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setStyle("-fx-alignment: center-left");
        // Group ids are read with MapUtils.getLong, which converts a numeric value to a long; rows
        // without "sid" show an empty cell.
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() == null
                    || !cellData.getValue().containsKey("sid")) {
                return null;
            }
            return new SimpleLongProperty(MapUtils.getLong(cellData.getValue(), "sid")).asObject();
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.04).subtract(1));
        table.getColumns().add(colId);

        TableColumn<Map, String> colName = new TableColumn(StringConfig.getValue("product.groupName"));
        colName.setStyle("-fx-alignment: center-left");
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() == null
                    || !cellData.getValue().containsKey("name")) {
                return null;
            }
            return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "name"));
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.19).subtract(1));
        table.getColumns().add(colName);

        TableColumn currencyCol = new TableColumn(StringConfig.getValue("label.currency"));
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        // Each row shows every currency code stacked vertically, one label per currency in list
        // order, so the lines align with the per-currency amounts stacked the same way in the
        // month columns. The index check leaves the empty filler rows below the data blank.
        currencyCol.setCellFactory(param -> {
            final VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(final Object item, final boolean empty) {
                    vBox.getChildren().clear();
                    if (getIndex() >= 0 && getIndex() < (getTableView().getItems().size())) {
                        for (CurrencyProperty currency : currencyList) {
                            final Label lbCur = new Label();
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

        // count starts at 0 so the first month column reads keys ending in _1.
        LocalDate fromdate = dpFromDate.getValue();
        LocalDate todate = dpToDate.getValue();
        int count = 0;
        createColumn(table, fromdate, todate, count);

        return table;
    }

    /**
     * Product reload runs on the FX thread via runLater; groupSid is 0 when no group is selected.
     */
    private void syncProduct(long groupSid) {
        Platform.runLater(() -> {
            DateUtil.fromLocale(dpFromDate.getValue());
            DateUtil.fromLocale(dpToDate.getValue());
            listProduct.clear();
            listProduct.setAll(service.salesByMonthProduct(dpFromDate.getValue(),
                    dpToDate.getValue(),
                    Invoice.Type.RASXOD_KLIENT, groupSid));
            tbProduct.scrollTo(0);
        });
    }

    /**
     * Builds the product table the same way as tableViewGroup, except the id and name cells call
     * toString on the raw values instead of converting through MapUtils, and the name header uses
     * the product caption.
     */
    private TableView<Map> tableViewProduct(TableView<Map> table) {
        table.getColumns().clear();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        TableColumn<Map, String> colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setStyle("-fx-alignment: center-left");
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() == null
                    || !cellData.getValue().containsKey("sid")) {
                return null;
            }
            return new SimpleStringProperty(cellData.getValue().get("sid").toString());
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.04).subtract(1));
        table.getColumns().add(colId);

        TableColumn<Map, String> colName = new TableColumn(StringConfig.getValue("product.name"));
        colName.setStyle("-fx-alignment: center-left");
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() == null
                    || !cellData.getValue().containsKey("name")) {
                return null;
            }
            return new SimpleStringProperty(cellData.getValue().get("name").toString());
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.19).subtract(1));
        table.getColumns().add(colName);

        TableColumn currencyCol = new TableColumn(StringConfig.getValue("label.currency"));
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        currencyCol.setCellFactory(param -> {
            final VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(final Object item, final boolean empty) {
                    vBox.getChildren().clear();
                    if (getIndex() >= 0 && getIndex() < (getTableView().getItems().size())) {
                        for (CurrencyProperty currency : currencyList) {
                            final Label lbCur = new Label();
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

        LocalDate fromdate = dpFromDate.getValue();
        LocalDate todate = dpToDate.getValue();
        int count = 0;
        createColumn(table, fromdate, todate, count);

        return table;
    }

    /**
     * Adds one parent column per month, titled with the month name, holding quantity, weight and
     * amount subcolumns. Month n of the walk reads qty_n, alt_qty_n and amount_n_<currency sid>
     * from each row map, so the service must number months the same way from the start month.
     * count is a copy of the caller's value; the increments here never reach the caller.
     */
    private void createColumn(TableView<Map> table, LocalDate fromdate, LocalDate todate, int count) {
        // Fetched once and shared by the amount cells of every month.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtil.fromLocale(fromdate));
        // the query counts months from the 1st of the start month, so the walk starts there too
        start.set(Calendar.DAY_OF_MONTH, 1);
        Calendar end = Calendar.getInstance();
        end.setTime(DateUtil.fromLocale(todate));
        // Months are walked from the start month by adding one month each step, up to the end
        // date. For example, Jan 1 to Dec 31 gives 12 columns, and Nov 25 to Dec 13 gives two,
        // with count running from 1.
        for (Calendar month = start; month.before(end) || month.equals(end); month.add(Calendar.MONTH, 1)) {
            count++;
            TableColumn colDate = new TableColumn(Time.monthFull(month.getTime()));

            TableColumn<Map, String> colQty = new TableColumn(StringConfig.getValue("label.qty"));
            colQty.setStyle("-fx-alignment: center-left");
            // count changes on each pass, so the lambdas capture this per-month copy; Java
            // requires captured locals to be effectively final.
            int finalCount = count;
            colQty.setCellValueFactory(cellData -> {
                if (cellData.getValue() == null
                        || !cellData.getValue().containsKey("qty_"+finalCount)) {
                    return null;
                }
                // Only BigDecimal values are formatted; a quantity of any other type, or a missing
                // key, leaves the cell empty.
                if (cellData.getValue().get("qty_"+finalCount) instanceof BigDecimal) {
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount((BigDecimal) cellData.getValue().get("qty_"+finalCount)));
                }
                return null ;
            });
            colQty.setPrefWidth(70);

            TableColumn<Map, String> colAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
            colAltQty.setStyle("-fx-alignment: center-left");
            colAltQty.setCellValueFactory(cellData -> {
                if (cellData.getValue() == null
                        || !cellData.getValue().containsKey("alt_qty_"+finalCount)) {
                    return null;
                }
                if (cellData.getValue().get("alt_qty_"+finalCount) instanceof BigDecimal) {
                    return new SimpleStringProperty(
                            CurrencyUtils.toAmount((BigDecimal) cellData.getValue().get("alt_qty_"+finalCount))
                    );
                }
                return null;
            });
            colAltQty.setPrefWidth(70);

            TableColumn colAmount = new TableColumn(StringConfig.getValue("label.amount"));
            // Amount cells list one label per currency in the same order as the codes in the
            // currency column; in month 3 with currencies of sid 1 and 2, the lines show
            // amount_3_1 and amount_3_2. A null value still adds an empty label so the remaining
            // lines stay aligned with their codes.
            colAmount.setCellFactory(param -> {
                VBox vBox = new VBox();
                vBox.setStyle("-fx-alignment: center-right");
                TableCell amountCell = new TableCell() {
                    @Override
                    protected void updateItem(final Object item, final boolean empty) {
                        vBox.getChildren().clear();
                        for (CurrencyProperty currency : currencyList) {
                            if (getIndex() >= 0 && getIndex() < (getTableView().getItems().size())) {
                                final Label lbAmount = new Label();
                                // The row map is fetched from the table's items by index rather
                                // than taken from item, since this column has no cell value
                                // factory.
                                Map valMap = (Map<?, ?>) getTableView().getItems().get(getIndex());
                                if(valMap.get("amount_"+finalCount+"_"+currency.getSid()) != null){
                                    lbAmount.setText(CurrencyUtils.toAmount(
                                            (BigDecimal) MapUtils.getObject(valMap,"amount_"+finalCount+"_"+currency.getSid())));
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

            colDate.getColumns().addAll(colQty, colAltQty, colAmount);

            table.getColumns().add(colDate);
        }
    }

}
