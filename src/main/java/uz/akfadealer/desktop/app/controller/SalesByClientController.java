/*
 * Shows a client sales report for a date range as a three-level drill-down: a client table, a
 * product-group table for the chosen client, and a product table for the chosen group. The
 * constructor loads the FXML layout, with this object as both root and controller. onCreate then
 * builds the columns and wires the buttons, and onStart fills the client list. Each sync method
 * defers its work with Platform.runLater and reads the date pickers when it runs. syncClient and
 * syncGroup also empty the tables below the level they reload. The chosen client is kept in
 * clientProperty, which both the group-table handlers and the Excel export read.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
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
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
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

public class SalesByClientController extends NavigateScreen.Screen {

    private ReportSaleService service = new ReportSaleService();
    private ReportClientService reportClientService = new ReportClientService();
    /**
     * getListCurrency is called again on each use. The currency columns and the total boxes each
     * iterate it, so they line up only if it returns the same currencies in the same order every
     * time.
     */
    CurrencyService currencyService = new CurrencyService();

    @FXML
    private DatePicker _dpFromDate;
    @FXML
    private DatePicker _dpToDate;
    @FXML
    private TableView<ReportClientProperty> tbClient;
    @FXML
    private TableView<Map<String, Object>> tbProductGroup;
    @FXML
    private TableView<ReportProductProperty> tbProduct;
    @FXML
    private Button btnFilter;
    @FXML
    private Button btnClear;
    @FXML
    private Button btnExcel;
    @FXML
    private HBox hbProductGroupTotal;
    @FXML
    private HBox hbProductGroupCoverAll;

    /**
     * Holds the client whose groups are on screen. syncClient sets it to null until a client is
     * picked again, and excelAction refuses to run while it is null.
     */
    private ObjectProperty<ReportClientProperty> clientProperty = new SimpleObjectProperty<>();

    public SalesByClientController() {
        try {
            // The resource bundle from StringConfig lets the FXML resolve its %key texts.
            // setRoot(this) makes this screen the root of the fx:root layout.
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/sales_by_client.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // A load failure is only reported. The @FXML fields then stay null, so the setup in
            // onCreate cannot work.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        this._dpFromDate.setConverter(Time.converter);
        this._dpToDate.setConverter(Time.converter);
        // Both pickers start at today, so the first load covers only today's sales.
        this._dpFromDate.setValue(LocalDate.now());
        this._dpToDate.setValue(LocalDate.now());
        tableViewClient(tbClient);
        // The product-group columns must exist before this method ends, because the width binding
        // below reads columns 0 to 3 by index.
        tableViewProductGroup(tbProductGroup);
        tableViewProduct(tbProduct);

        btnFilter.setOnAction(event -> syncClient());
        btnClear.setOnAction(event -> clearFilter());
        btnExcel.setOnAction((event -> excelAction()));

        // Width of the visible columns before the currency totals
        this.hbProductGroupCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                // The binding listens to the visibility and width of the four leaf columns before
                // the currency group: id, name, qty and weight. Hiding one through the table menu
                // shrinks the cover box, and the total boxes shift to stay under the currency
                // columns.
                this.bind(tbProductGroup.getColumns().get(0).visibleProperty(), tbProductGroup.getColumns().get(1).visibleProperty(),
                        tbProductGroup.getColumns().get(2).visibleProperty(), tbProductGroup.getColumns().get(3).visibleProperty());
                this.bind(tbProductGroup.getColumns().get(0).widthProperty(), tbProductGroup.getColumns().get(1).widthProperty(),
                        tbProductGroup.getColumns().get(2).widthProperty(), tbProductGroup.getColumns().get(3).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                // Only visible columns are added. For example, widths 100, 200, 150 and 150 with
                // the weight column hidden give 450.
                for (int i = 0; i < 4; i++) {
                    if (tbProductGroup.getColumns().get(i).isVisible()) {
                        value += tbProductGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        // This fires when the items list is replaced, not when its contents change. Every sync
        // method passes a new list, so the totals are rebuilt on each reload.
        this.tbProductGroup.itemsProperty().addListener((ChangeListener<ObservableList<Map<String, Object>>>) (observable, oldValue, newValue) -> {
            // The first child is kept. Only the per-currency boxes added by the previous run are
            // removed, so boxes do not pile up.
            if (hbProductGroupTotal.getChildren().size() > 1) {
                hbProductGroupTotal.getChildren().remove(1, hbProductGroupTotal.getChildren().size());
            }
            // Each currency code collects the sum of the rows' "amount_<currency sid>" values, and
            // a missing key counts as zero. For example, groups with amount_1 of 10 and 5 give 15
            // under the code of the currency whose sid is 1.
            Map<String, BigDecimal> totalProductGroup = new HashMap<>();
            for (Map<String, Object> pGroup : tbProductGroup.getItems()) {
                for (CurrencyProperty currency : currencyService.getListCurrency()) {
                    if (!totalProductGroup.containsKey(currency.getCode())) {
                        totalProductGroup.put(currency.getCode(), BigDecimal.ZERO);
                    }
                    totalProductGroup.put(currency.getCode(), totalProductGroup.get(currency.getCode()).add((BigDecimal) MapUtils.getObject(pGroup, "amount_" + currency.getSid(), BigDecimal.ZERO)));
                }
            }

            for (CurrencyProperty currency : currencyService.getListCurrency()) {
                HBox hbSep = new HBox();
                hbSep.setAlignment(Pos.CENTER_RIGHT);
                // Each box gets 37% of the table width divided among the currencies. A 1000 px
                // table with two currencies gives 185 px per box.
                hbSep.prefWidthProperty().bind(tbProductGroup.widthProperty().multiply(0.37).divide(currencyService.getListCurrency().size()));
                // The map is filled only inside the row loop. With no group rows, this lookup
                // yields null, and that null is what toAmount receives.
                BigDecimal totalAmount = totalProductGroup.get(currency.getCode());
                Label lbProductGroupTotal = new Label(CurrencyUtils.toAmount(totalAmount));
                lbProductGroupTotal.getStyleClass().add("grand-total-label");
                lbProductGroupTotal.setPadding(new Insets(0, 5, 0, 0));
                hbSep.getChildren().add(lbProductGroupTotal);
                hbProductGroupTotal.getChildren().addAll(hbSep);
            }
        });
    }

    private void excelAction() {
        // The export needs a chosen client, because the sheet is built for that client's groups.
        if (clientProperty.get() == null) {
            Note.info(StringConfig.getValue("error.select.client"));
            return;
        }
        // The button stays disabled while the workbook is written. It is enabled again after the
        // try block, whether the export succeeded or threw.
        btnExcel.setDisable(true);
        ObservableList<Map<String, Object>> groupList = tbProductGroup.getItems();
        // The dates are read from the pickers at export time. They match the shown tables only if
        // Filter was pressed after the last change to a picker.
        Date fromdate = DateUtil.fromLocale(_dpFromDate.getValue());
        Date todate = DateUtil.fromLocale(_dpToDate.getValue());
        try {
            // The group rows come from the table as currently shown, so the order in the sheet
            // follows the order in the table.
            String outputFilePath = new ExcelWriter<Map<String, Object>>()
                    .salesByClient(StringConfig.getValue("menu.report.salesbyclient"), clientProperty.get(), fromdate, todate, groupList, service, currencyService.getListCurrency());
            // desktop is null when unsupported, and the first branch tests support again before
            // desktop is dereferenced.
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));
            }
        } catch (Exception e) {
            // Any failure, including a failed open, is only printed to the error stream. The user
            // gets no message.
            e.printStackTrace();
        }
        btnExcel.setDisable(false);
    }

    private void clearFilter() {
        // Both pickers are emptied before the reload, so the client list is requested with no
        // dates chosen.
        this._dpFromDate.setValue(null);
        this._dpToDate.setValue(null);
        syncClient();
    }

    @Override
    public void onDispose() {

    }

    @Override
    public void onStart() {
        // The client list is reloaded each time the screen starts, using whatever the pickers hold
        // then.
        syncClient();
    }

    /**
     * Loads the groups for one client. The product table is emptied because its rows belonged to
     * the previously chosen group.
     */
    private void syncGroup(long clientId) {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            List<Map<String, Object>> groupList = service.salesGroupByClient(clientId, fromDate, toDate);
            tbProductGroup.setItems(FXCollections.observableArrayList(groupList));
            tbProduct.setItems(FXCollections.observableArrayList());
        });
    }

    /**
     * Reloads the debtor clients who have sales in the range. Inside the same deferred block it
     * sets clientProperty to null and empties both lower tables, so no group row can outlive its
     * client.
     */
    private void syncClient() {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            clientProperty.set(null);
            List<ReportClientProperty> list = reportClientService.listClientBySales(DealerClient.AccountType.DEBITOR, fromDate, toDate);
            tbClient.setItems(FXCollections.observableList(list));
            tbProductGroup.setItems(FXCollections.observableArrayList());
            tbProduct.setItems(FXCollections.observableArrayList());
        });
    }

    /**
     * Loads the products of one group for one client. The other tables are left as they are.
     */
    private void syncProduct(long clientId, long groupSid) {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(_dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(_dpToDate.getValue());
            tbProduct.setItems(FXCollections.observableList(service.salesProductByClient(clientId, groupSid, fromDate, toDate)));
        });
    }

    private TableView<ReportClientProperty> tableViewClient(TableView<ReportClientProperty> table) {
        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<ReportClientProperty, Long>("id"));
        // The two columns take 10% and 85% of the table width, each minus 1 px.
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.10).subtract(1));

        TableColumn colName = new TableColumn(StringConfig.getValue("label.name"));
        colName.setCellValueFactory(new PropertyValueFactory<ReportClientProperty, String>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.85).subtract(1));

        table.getColumns().addAll(colId, colName);

        table.setTableMenuButtonVisible(true);
        // A single click on a filled row loads that client's groups, even when the row is already
        // selected. When the click also changes the selection, the listener below loads the same
        // groups too, and the later load replaces the earlier one.
        table.setRowFactory(tv -> {
            TableRow<ReportClientProperty> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 1 && (!row.isEmpty())) {
                    syncGroup(row.getItem().getId());
                    this.clientProperty.set(row.getItem());
                }
            });
            return row;
        });
        // This listener covers keyboard moves and programmatic changes. When the selection becomes
        // null, for example after syncClient replaces the items, only clientProperty is cleared.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                syncGroup(newValue.getId());
            }
            clientProperty.set(newValue);
        });
        // Enter reloads the groups for the selected client without moving the selection.
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && tbClient.getSelectionModel().getSelectedItem() != null) {
                syncGroup(tbClient.getSelectionModel().getSelectedItem().getId());
                clientProperty.set(tbClient.getSelectionModel().getSelectedItem());
            }
        });
        // A primary double click reloads the selected client's groups in the same way.
        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() == 2 && tbClient.getSelectionModel().getSelectedItem() != null) {
                    syncGroup(tbClient.getSelectionModel().getSelectedItem().getId());
                    clientProperty.set(tbClient.getSelectionModel().getSelectedItem());
                }
            }
        });
        return table;
    }

    /**
     * Each row is a map with the keys "sid", "name", "qty", "alt_qty" and one "amount_<currency
     * sid>" per currency. The columns together take 99% of the table width.
     */
    private void tableViewProductGroup(TableView<Map<String, Object>> table) {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        TableColumn<Map<String, Object>, Long> colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setStyle("-fx-alignment:center-left");
        colId.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, Long> param) -> {
            if (param.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(param.getValue(), "sid")).asObject();
            }
            return null;
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.10).subtract(1));

        TableColumn<Map<String, Object>, String> colName = new TableColumn(StringConfig.getValue("product.groupName"));
        colName.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, String> param) -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "name"));
            }
            return null;
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.20).subtract(1));

        TableColumn<Map<String, Object>, Object> colQty = new TableColumn(StringConfig.getValue("label.qty"));
        colQty.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, Object> param) -> {
            if (param.getValue() != null) {
                return new SimpleObjectProperty(MapUtils.getObject(param.getValue(), "qty"));
            }
            return null;
        });
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));

        TableColumn<Map<String, Object>, Object> colAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
        colAltQty.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, Object> param) -> {
            if (param.getValue() != null) {
                return new SimpleObjectProperty(MapUtils.getObject(param.getValue(), "alt_qty"));
            }
            return null;
        });
        colAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));

        TableColumn colTotal = new TableColumn(StringConfig.getValue("label.total"));
        // The comparator sorts formatted amounts numerically: it strips Latin letters and spaces
        // and turns a comma into a decimal point. For example, "1 234,50 USD" becomes "1234.50".
        // Null cells sort first.
        Comparator<String> totalCompare = Comparator.nullsFirst(Comparator.comparing((String s) -> new BigDecimal(s.replaceAll("[a-zA-Z]", "").replace(" ", "").replace(",", "."))));
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> curCol = new TableColumn<>(currency.getCode());
            // The currency columns share 39% of the table width. With three currencies, each gets
            // 13%.
            curCol.prefWidthProperty().bind(tbProductGroup.widthProperty().multiply(0.39).divide(currencyList.size()));
            curCol.setStyle("-fx-alignment : center-right");
            curCol.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, String> param) -> {
                if (param.getValue() != null) {
                    // A row without an amount for this currency shows an empty cell instead of
                    // zero.
                    BigDecimal totalAmount = (BigDecimal) MapUtils.getObject(param.getValue(), "amount_" + currency.getSid());
                    if (totalAmount != null) {
                        return new SimpleStringProperty(CurrencyUtils.toAmount(totalAmount));
                    }
                }
                return null;
            });
            curCol.setComparator(totalCompare);
            // Putting the currency columns under the "total" header makes the header the fifth
            // top-level column. That is why the cover-box binding counts only the first four.
            colTotal.getColumns().add(curCol);
        }
        colTotal.setStyle("-fx-alignment: CENTER-RIGHT;");
        table.getColumns().addAll(colId, colName, colQty, colAltQty, colTotal);

        table.setRowFactory(tv -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 1 && (!row.isEmpty())) {
                    // Group rows appear only after a client handler has loaded them, and those
                    // handlers also set clientProperty. So get() refers to the client whose groups
                    // are shown.
                    syncProduct(clientProperty.get().getId(), MapUtils.getLong(row.getItem(), "sid"));
                }
            });
            return row;
        });
        // A selection change, for example by arrow keys, loads products the same way a click does.
        // A null selection after a reload is ignored.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                syncProduct(clientProperty.get().getId(), MapUtils.getLong(newValue, "sid"));
            }
        });
    }

    /**
     * The columns are created in one order but added as name, qty, weight, rate, total. Together
     * they take 98% of the table width.
     */
    private TableView<ReportProductProperty> tableViewProduct(TableView<ReportProductProperty> table) {
        TableColumn colName = new TableColumn(StringConfig.getValue("product.name"));
        colName.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.40).subtract(1));

        TableColumn<ReportProductProperty, String> colRate = new TableColumn(StringConfig.getValue("label.rate"));
        colRate.prefWidthProperty().bind(table.widthProperty().multiply(0.16).subtract(1));
        colRate.setCellValueFactory((TableColumn.CellDataFeatures<ReportProductProperty, String> param) -> {
            if (param.getValue() != null) {
                return param.getValue().rateOrgTextProperty();
            }
            return null;
        });
        colRate.setStyle("-fx-alignment: CENTER-RIGHT;");
        // The comparator removes spaces and parses the rate with the default locale's number
        // format. Parsing stops at the first character that cannot belong to a number, so "12.5
        // USD" gives 12.5 where the locale uses a dot as decimal separator. If parsing fails, it
        // falls back to plain string order.
        colRate.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        TableColumn colQty = new TableColumn(StringConfig.getValue("label.qty"));
        colQty.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, BigDecimal>("qty"));
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(0.12).subtract(1));

        TableColumn colAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
        colAltQty.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, BigDecimal>("altQty"));
        colAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.12).subtract(1));

        TableColumn<ReportProductProperty, String> colTotal = new TableColumn(StringConfig.getValue("label.total"));
        colTotal.prefWidthProperty().bind(table.widthProperty().multiply(0.18).subtract(1));
        colTotal.setCellValueFactory((TableColumn.CellDataFeatures<ReportProductProperty, String> param) -> {
            if (param.getValue() != null) {
                return param.getValue().totalTextProperty();
            }
            return null;
        });
        colTotal.setStyle("-fx-alignment: CENTER-RIGHT;");
        // The total column follows the same sort rule as the rate column: locale-aware numeric
        // order, with plain string order if parsing fails.
        colTotal.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });
        table.getColumns().addAll(colName, colQty, colAltQty, colRate, colTotal);
        // The menu button lets the user hide product columns, which the group table's cover-box
        // logic does not have to track.
        table.setTableMenuButtonVisible(true);
        return table;
    }

}
