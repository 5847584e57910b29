/*
 * Shows a stock turnover report for a chosen date range and price basis, as two linked tables:
 * product groups above and the products of the selected group below. Each row holds opening
 * balance, purchases, sales and closing balance, with quantity, weight and one amount per
 * currency. The layout is loaded from FXML in the constructor, the columns and default filters are
 * set in onCreate, and onStart fills the data through syncBase. Selecting a group reloads its
 * products, and opening a product starts a history screen whose result can trigger a reload. The
 * Excel action fetches products of all groups, buckets them by group and hands them to the writer
 * together with the group rows.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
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
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.EnumUtil;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.TableViewSearchUtil;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Navigable screen whose lifecycle callbacks onCreate, onStart, onScreenResult and onDispose are
 * driven by NavigateScreen; all data loading happens on the JavaFX thread through
 * Platform.runLater or in event handlers.
 */
public class TovarOborotController extends NavigateScreen.Screen {

    /**
     * Source of the group and product turnover rows; every query passes the two picker dates and
     * the selected report type.
     */
    private ReportSaleService service = new ReportSaleService();

    /**
     * Supplies the currency list that decides how many amount lines each row shows and in what
     * order; both table builders and the Excel export ask it separately.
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

    /**
     * Group rows are plain maps read by key: sid, name, opening_balance, opening_alt_balance,
     * prixod, rasxod, closing_balance and per-currency amount keys such as
     * opening_amount_<currency sid>.
     */
    @FXML
    private TableView<Map<String, Object>> tbGroup;

    /**
     * Product rows use the same keys as group rows, plus group_sid, which the Excel export uses to
     * bucket products under their group.
     */
    @FXML
    private TableView<Map> tbProduct;

    /**
     * Holds the two TurnoverReportTypeFilter values; its selection is passed unchanged to every
     * service call and to the Excel writer.
     */
    @FXML
    private ComboBox<TurnoverReportTypeFilter> cbTurnoverReportType;

    /**
     * Item list of tbGroup, bound in tableViewGroup; syncBase refills it in place, so the table
     * keeps showing the same list object.
     */
    private ListProperty<Map<String, Object>> listGroup = new SimpleListProperty(FXCollections.observableArrayList());
    /**
     * Item list that tableViewProduct gives to tbProduct and that syncBase refills.
     */
    private ListProperty<Map> listProduct = new SimpleListProperty(FXCollections.observableArrayList());

    /**
     * Name-based search over tbGroup, created once in onCreate and told about each non-empty
     * reload in syncBase.
     */
    private TableViewSearchUtil<Map<String, Object>> searchUtil;

    public TovarOborotController() {
        super();
        try {
            // The localized properties are passed as the resource bundle, so keys referenced in
            // the FXML resolve to the same texts that StringConfig.getValue returns in code.
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/turnover.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // A load failure is only reported to the user as the localized error text followed by
            // the exception; the constructor does not rethrow.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Reloads the group table for the current dates and report type, then the products of whatever
     * group is selected afterwards; it is called from onStart, the refresh button and a returning
     * history screen.
     */
    private void syncBase() {
        // The body is queued on the JavaFX application thread, so the table lists are touched only
        // there, and the work runs after the caller's current event finishes.
        Platform.runLater(() -> {

            listGroup.clear();

            // DateUtil.fromLocale converts the picker LocalDate values to Date for the service;
            // the selected report type decides, by its name, whether sale or purchase prices back
            // the amounts.
            listGroup.setAll(
                    service.groupTurnOverByReportType(
                            DateUtil.fromLocale(dpFromDate.getValue()),
                            DateUtil.fromLocale(dpToDate.getValue()),
                            cbTurnoverReportType.getSelectionModel().getSelectedItem()
                    ));

            // After a refill, the view jumps back to the first row so a previous scroll position
            // does not point past a shorter list.
            tbGroup.scrollTo(0);

            // The search util gets the new rows only when there are some; an empty result leaves
            // it holding the rows of the previous load.
            if (searchUtil != null && !listGroup.isEmpty()) {
                searchUtil.updateOriginalItems(listGroup);
            }

            listProduct.clear();
            // The selection is read after the refill, so products load only if a group is still
            // selected at this point; with no selection the product list stays empty.
            Map group = tbGroup.getSelectionModel().getSelectedItem();

            if (group != null) {
                // The same dates and report type as the group query are used, narrowed to the
                // selected group's sid.
                listProduct.setAll(
                        service.productTurnOverByReportType(
                                MapUtils.getLong(group, "sid"),
                                DateUtil.fromLocale(dpFromDate.getValue()),
                                DateUtil.fromLocale(dpToDate.getValue()),
                                cbTurnoverReportType.getSelectionModel().getSelectedItem()
                        )
                );
            }

            tbProduct.scrollTo(0);
        });
    }

    /**
     * Adds all columns to the group table, binds it to listGroup and wires selection to
     * syncProduct; onCreate calls it once, and it returns the same table it was given.
     */
    private TableView<Map<String, Object>> tableViewGroup(TableView<Map<String, Object>> table) {
        table.getStyleClass().add("centered-table-view");

        // Fetched once here; every cell factory below captures this list, so the number and order
        // of currency lines stay fixed until the columns are rebuilt.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // Shows the row's sid as a Long; a null CellDataFeatures or row yields 0.
        TableColumn<Map<String, Object>, Long> colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, Long> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(param.getValue(), "sid")).asObject();
            } else return new SimpleLongProperty(0L).asObject();
        });
        // Widths are fractions of the table width minus 1 px, adding up to 99 percent: id 0.04,
        // name 0.14, currency 0.05, and 0.06, 0.06, 0.07 for each of the four groups; at a 1000 px
        // table that is 39, 139, 49, then 59, 59, 69 px.
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.04).subtract(1));
        colId.setStyle("-fx-alignment: center-left");
        // Sorts by numeric Long comparison, so sid 9 comes before sid 10 rather than after it as
        // text would.
        colId.setComparator((value1, value2) -> value1.compareTo(value2));

        TableColumn<Map<String, Object>, String> colName = new TableColumn(StringConfig.getValue("product.groupName"));
        colName.setCellValueFactory((TableColumn.CellDataFeatures<Map<String, Object>, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "name"));
            } else {
                return null;
            }
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.14).subtract(1));
        colName.setStyle("-fx-alignment: center-left");

        // Header-only parent column; its three children are attached below once they are built.
        TableColumn colOpening = new TableColumn(StringConfig.getValue("period.openingbalance"));

        // Prints one currency code per line, one line per entry in currencyList; the amount
        // columns walk the same list in the same order, so line n of this column labels line n of
        // each amount cell.
        TableColumn currencyCol = new TableColumn(StringConfig.getValue("label.currency"));
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        // The column has no value factory, so the cell draws itself from currencyList rather than
        // from its item.
        currencyCol.setCellFactory(column -> {
            VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    // Cells are reused for different rows, so the box is emptied before each
                    // redraw; otherwise labels would pile up on every scroll.
                    vBox.getChildren().clear();
                    // Filler cells below the last data row get an index outside the item range and
                    // stay blank, so codes appear only beside real rows.
                    if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                        for (CurrencyProperty currency : currencyList) {
                            Label lbCur = new Label();
                            lbCur.setText(currency.getCode());
                            vBox.getChildren().add(lbCur);
                        }
                    }
                }
            };

            // The graphic is set once per cell; updateItem later changes only the children of this
            // same box.
            curCell.setGraphic(vBox);

            return curCell;
        });

        // Opening quantity, formatted by CurrencyUtils.toAmount; unlike the purchase, sales and
        // closing columns, it passes no BigDecimal.ZERO default for a missing key.
        TableColumn<Map, String> colOpeningBalance = new TableColumn(StringConfig.getValue("label.qty"));
        colOpeningBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(
                        (BigDecimal) MapUtils.getObject(param.getValue(), "opening_balance")
                ));
            } else {
                return new SimpleStringProperty("");
            }
        });
        colOpeningBalance.setStyle("-fx-alignment: center-right");
        colOpeningBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        // Opening weight from opening_alt_balance, under the shared sales.weight caption that
        // every alt column uses.
        TableColumn<Map, String> colOpeningAltBalance = new TableColumn(StringConfig.getValue("sales.weight"));
        colOpeningAltBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(
                        (BigDecimal) MapUtils.getObject(param.getValue(), "opening_alt_balance")
                ));
            } else {
                return new SimpleStringProperty("");
            }
        });
        colOpeningAltBalance.setStyle("-fx-alignment: center-right");
        colOpeningAltBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        // Stacked per-currency opening amounts; for a currency with sid 3 the cell reads key
        // opening_amount_3, and with two currencies each row shows two lines.
        TableColumn colOpeningAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colOpeningAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            // Like the currency cell, this one ignores its item and rebuilds its labels on every
            // updateItem call.
            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        // The range check guards the get call below; a filler row adds no labels
                        // at all and so stays empty.
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            // The row map is read straight from the table items by index, because
                            // the column has no value factory and the cell's own item carries
                            // nothing.
                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            // A missing or null amount still adds an empty label, so the lines
                            // stay aligned with the currency codes in the column to the left.
                            if (valMap.get("opening_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "opening_amount_" + currency.getSid())
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);

            return amountCell;
        });
        colOpeningAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        // Order here sets the sub-column order under the opening header: quantity, weight, amount.
        colOpening.getColumns().addAll(colOpeningBalance, colOpeningAltBalance, colOpeningAmount);

        // Sales group under the menu.sales caption, read from the rasxod, rasxod_alt and
        // rasxod_amount_<sid> keys.
        TableColumn colRasxod = new TableColumn(StringConfig.getValue("menu.sales"));

        // Missing rasxod counts as BigDecimal.ZERO, so rows with no sales show a formatted zero
        // rather than nothing.
        TableColumn<Map, String> colRasxodQty = new TableColumn(StringConfig.getValue("label.qty"));
        colRasxodQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "rasxod", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colRasxodQty.setStyle("-fx-alignment: center-right");
        colRasxodQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        // Sales weight from rasxod_alt, again defaulting to zero when the key is absent.
        TableColumn<Map, String> colRasxodAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
        colRasxodAltQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "rasxod_alt", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colRasxodAltQty.setStyle("-fx-alignment: center-right");
        colRasxodAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        // Per-currency sales amounts, laid out the same way as the opening amounts.
        TableColumn colRasxodAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colRasxodAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            // The null check runs first, so the ZERO default inside never takes
                            // effect here; a missing amount gives a blank label, not a zero.
                            if (valMap.get("rasxod_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "rasxod_amount_" + currency.getSid(), BigDecimal.ZERO)
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);

            return amountCell;
        });
        colRasxodAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colRasxod.getColumns().addAll(colRasxodQty, colRasxodAltQty, colRasxodAmount);

        // Purchase group under the menu.purchase caption, backed by the prixod, prixod_alt and
        // prixod_amount_<sid> keys.
        TableColumn colPrixod = new TableColumn(StringConfig.getValue("menu.purchase"));

        // Missing prixod becomes zero before formatting, matching the sales quantity column.
        TableColumn<Map, String> colPrixodQty = new TableColumn(StringConfig.getValue("label.qty"));
        colPrixodQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "prixod", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colPrixodQty.setStyle("-fx-alignment: center-right");
        colPrixodQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn<Map, String> colPrixodAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
        colPrixodAltQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "prixod_alt", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colPrixodAltQty.setStyle("-fx-alignment: center-right");
        colPrixodAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        // Per-currency purchase amounts; a row with key prixod_amount_5 and a currency of sid 5
        // shows that value on the line for that currency.
        TableColumn colPrixodAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colPrixodAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            if (valMap.get("prixod_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "prixod_amount_" + currency.getSid(), BigDecimal.ZERO)
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);

            return amountCell;
        });
        colPrixodAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colPrixod.getColumns().addAll(colPrixodQty, colPrixodAltQty, colPrixodAmount);

        // Closing group; its keys closing_balance, closing_alt_balance and closing_amount_<sid>
        // come from the service as they are, and nothing in this class computes them from the
        // other groups.
        TableColumn colClosing = new TableColumn(StringConfig.getValue("period.closingbalance"));

        // Missing closing_balance is formatted as zero.
        TableColumn<Map, String> colClosingBalance = new TableColumn(StringConfig.getValue("label.qty"));
        colClosingBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "closing_balance", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colClosingBalance.setStyle("-fx-alignment: center-right");
        colClosingBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn<Map, String> colClosingAltBalance = new TableColumn(StringConfig.getValue("sales.weight"));
        colClosingAltBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "closing_alt_balance", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colClosingAltBalance.setStyle("-fx-alignment: center-right");
        colClosingAltBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        // Per-currency closing amounts, stacked in currencyList order.
        TableColumn colClosingAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colClosingAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            if (valMap.get("closing_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "closing_amount_" + currency.getSid(), BigDecimal.ZERO)
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);
            return amountCell;
        });
        colClosingAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colClosing.getColumns().addAll(colClosingBalance, colClosingAltBalance, colClosingAmount);

        // The purchase group is added before the sales group, so purchases appear to the left of
        // sales even though sales are built first above.
        table.getColumns().addAll(colId, colName, currencyCol, colOpening, colPrixod, colRasxod, colClosing);

        // The header menu button lets the user hide or show columns at run time.
        table.setTableMenuButtonVisible(true);

        // Binding to listGroup lets syncBase refresh the rows by changing list content alone.
        table.setItems(listGroup);

        // Each change of the selected group, including one caused by syncBase refilling the list,
        // reloads products; a cleared selection asks for group 0.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                syncProduct(MapUtils.getLong(newValue, "sid"));
            } else
                syncProduct(0L);
        });

        return table;
    }

    /**
     * Builds the product table with the same columns, widths and keys as the group table, binds it
     * to listProduct and opens a product history on Enter or a double click; onCreate calls it
     * once.
     */
    private TableView<Map> tableViewProduct(TableView<Map> table) {
        table.getStyleClass().add("centered-table-view");

        // A separate fetch from the group table's, so the two tables could show different currency
        // lines if the service answered differently between the calls.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // Product sid, which is also the value passed to the history screen.
        TableColumn<Map, Long> colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory((TableColumn.CellDataFeatures<Map, Long> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleLongProperty(MapUtils.getLong(param.getValue(), "sid")).asObject();
            } else return new SimpleLongProperty(0L).asObject();
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.04).subtract(1));
        colId.setStyle("-fx-alignment: center-left");
        colId.setComparator((value1, value2) -> value1.compareTo(value2));

        // Product name; a null CellDataFeatures or row gives a null property and an empty cell.
        TableColumn<Map, String> colName = new TableColumn(StringConfig.getValue("product.name"));
        colName.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "name"));
            } else
                return null;
        });
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.14).subtract(1));
        colName.setStyle("-fx-alignment: center-left");

        TableColumn colOpening = new TableColumn(StringConfig.getValue("period.openingbalance"));

        TableColumn currencyCol = new TableColumn(StringConfig.getValue("label.currency"));
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        // Same per-row stack of currency codes as in the group table, aligned with the product
        // amount columns.
        currencyCol.setCellFactory(column -> {

            VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    // The box is cleared first so reused cells do not keep the previous row's
                    // labels.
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

        // Opening quantity with no default for a missing key, as in the group table.
        TableColumn<Map, String> colOpeningBalance = new TableColumn(StringConfig.getValue("label.qty"));
        colOpeningBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(
                        (BigDecimal) MapUtils.getObject(param.getValue(), "opening_balance")
                ));
            } else {
                return new SimpleStringProperty("");
            }
        });
        colOpeningBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));
        colOpeningBalance.setStyle("-fx-alignment: center-right");

        TableColumn<Map, String> colOpeningAltBalance = new TableColumn(StringConfig.getValue("sales.weight"));
        colOpeningAltBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(
                        (BigDecimal) MapUtils.getObject(param.getValue(), "opening_alt_balance")
                ));
            } else {
                return new SimpleStringProperty("");
            }
        });
        colOpeningAltBalance.setStyle("-fx-alignment: center-right");
        colOpeningAltBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn colOpeningAmount = new TableColumn(StringConfig.getValue("label.amount"));
        // Reads opening_amount_<currency sid> from the row map found by index; a missing value
        // adds an empty label so the lines stay aligned.
        colOpeningAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            // As in the group table, the row comes from the items list by index
                            // because this column has no value factory.
                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            if (valMap.get("opening_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "opening_amount_" + currency.getSid())
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);

            return amountCell;
        });
        colOpeningAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colOpening.getColumns().addAll(colOpeningBalance, colOpeningAltBalance, colOpeningAmount);

        TableColumn colRasxod = new TableColumn(StringConfig.getValue("menu.sales"));

        // Sales quantity, with missing values shown as formatted zero.
        TableColumn<Map, String> colRasxodQty = new TableColumn(StringConfig.getValue("label.qty"));
        colRasxodQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "rasxod", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colRasxodQty.setStyle("-fx-alignment: center-right");
        colRasxodQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn<Map, String> colRasxodAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
        colRasxodAltQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "rasxod_alt", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colRasxodAltQty.setStyle("-fx-alignment: center-right");
        colRasxodAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn colRasxodAmount = new TableColumn(StringConfig.getValue("label.amount"));
        // Per-currency sales amounts for the product row.
        colRasxodAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            if (valMap.get("rasxod_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "rasxod_amount_" + currency.getSid(), BigDecimal.ZERO)
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);

            return amountCell;
        });
        colRasxodAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colRasxod.getColumns().addAll(colRasxodQty, colRasxodAltQty, colRasxodAmount);

        TableColumn colPrixod = new TableColumn(StringConfig.getValue("menu.purchase"));

        // Purchase quantity, defaulting to zero.
        TableColumn<Map, String> colPrixodQty = new TableColumn(StringConfig.getValue("label.qty"));
        colPrixodQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "prixod", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colPrixodQty.setStyle("-fx-alignment: center-right");
        colPrixodQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn<Map, String> colPrixodAltQty = new TableColumn(StringConfig.getValue("sales.weight"));
        colPrixodAltQty.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "prixod_alt", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colPrixodAltQty.setStyle("-fx-alignment: center-right");
        colPrixodAltQty.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn colPrixodAmount = new TableColumn(StringConfig.getValue("label.amount"));
        // Per-currency purchase amounts for the product row.
        colPrixodAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            if (valMap.get("prixod_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "prixod_amount_" + currency.getSid(), BigDecimal.ZERO)
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);

            return amountCell;
        });
        colPrixodAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colPrixod.getColumns().addAll(colPrixodQty, colPrixodAltQty, colPrixodAmount);

        TableColumn colClosing = new TableColumn(StringConfig.getValue("period.closingbalance"));

        // Closing quantity, defaulting to zero.
        TableColumn<Map, String> colClosingBalance = new TableColumn(StringConfig.getValue("label.qty"));
        colClosingBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "closing_balance", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colClosingBalance.setStyle("-fx-alignment: center-right");
        colClosingBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn<Map, String> colClosingAltBalance = new TableColumn(StringConfig.getValue("sales.weight"));
        colClosingAltBalance.setCellValueFactory((TableColumn.CellDataFeatures<Map, String> param) -> {
            if (param != null && param.getValue() != null) {
                return new SimpleStringProperty(
                        CurrencyUtils.toAmount(
                                (BigDecimal) MapUtils.getObject(param.getValue(), "closing_alt_balance", BigDecimal.ZERO)
                        )
                );
            } else
                return null;
        });
        colClosingAltBalance.setStyle("-fx-alignment: center-right");
        colClosingAltBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.06).subtract(1));

        TableColumn colClosingAmount = new TableColumn(StringConfig.getValue("label.amount"));
        // Per-currency closing amounts for the product row.
        colClosingAmount.setCellFactory(param -> {

            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");

            TableCell amountCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {

                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

                            Label lbAmount = new Label();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            if (valMap.get("closing_amount_" + currency.getSid()) != null) {
                                lbAmount.setText(CurrencyUtils.toAmount(
                                        (BigDecimal) MapUtils.getObject(valMap, "closing_amount_" + currency.getSid(), BigDecimal.ZERO)
                                ));
                            }
                            vBox.getChildren().add(lbAmount);
                        }
                    }
                }
            };

            amountCell.setGraphic(vBox);
            return amountCell;
        });
        colClosingAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07).subtract(1));

        colClosing.getColumns().addAll(colClosingBalance, colClosingAltBalance, colClosingAmount);

        // Same column order as the group table, purchases before sales, so the two tables line up
        // visually.
        table.getColumns().addAll(colId, colName, currencyCol, colOpening, colPrixod, colRasxod, colClosing);

        table.setTableMenuButtonVisible(true);

        // listProduct is the initial item list; syncProduct later swaps in a new list of its own.
        table.setItems(listProduct);

        // Enter opens the history of the selected product, the same as a double primary click
        // below.
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // The handler reads tbProduct directly rather than the table parameter; in
                // onCreate they are the same object.
                productHistoryScreen(MapUtils.getLong(tbProduct.getSelectionModel().getSelectedItem(), "sid"));
            }
        });

        table.setOnMouseClicked(event -> {
            // Only a double click of the primary button counts; single clicks and other buttons
            // only change the selection.
            if (event.getButton().equals(MouseButton.PRIMARY))
                if (event.getClickCount() == 2)
                    productHistoryScreen(MapUtils.getLong(tbProduct.getSelectionModel().getSelectedItem(), "sid"));
        });

        return table;
    }

    /**
     * Opens ProductHistoryController for one product, passing the product sid and the current
     * picker dates as Date values under product, from_date and to_date.
     */
    private void productHistoryScreen(Long sid) {
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, ProductHistoryController.class,
                Bundle.create().put("product", sid)
                        .put("from_date", DateUtil.fromLocale((LocalDate) dpFromDate.getValue()))
                        .put("to_date", DateUtil.fromLocale((LocalDate) dpToDate.getValue())));
        // Request code 15 is the one onScreenResult checks, so the result of this screen can be
        // told apart from other child screens.
        startScreenForResult(intent, 15);
    }

    /**
     * When the history screen started with code 15 returns result code 0, the whole report
     * reloads; any other code or result is ignored.
     */
    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == 15 && resultCode == 0)
            syncBase();
    }

    /**
     * Loads the products of one group for the current dates and report type; the selection
     * listener of tbGroup calls it, with 0 when nothing is selected.
     */
    private void syncProduct(long groupSid) {
        // Queued on the JavaFX thread like syncBase, so it runs after the selection event that
        // triggered it.
        Platform.runLater(() -> {
            // The dates are read when the queued task runs, not when the selection changed.
            Date fromDate = DateUtil.fromLocale(dpFromDate.getValue());
            Date toDate = DateUtil.fromLocale(dpToDate.getValue());

            // The table's item list is replaced by a new list wrapped around the service result,
            // rather than refilling listProduct.
            tbProduct.setItems(
                    FXCollections.observableList(
                            service.productTurnOverByReportType(
                                    groupSid,
                                    fromDate,
                                    toDate,
                                    cbTurnoverReportType.getSelectionModel().getSelectedItem()
                            )));
        });
    }

    /**
     * Sets up controls in order: search, refresh button, date pickers, report type combo, header,
     * then both tables; onStart relies on this having run, since syncBase reads the pickers and
     * the combo.
     */
    @Override
    public void onCreate() {

        // The null check creates the search util only once, even if onCreate runs more than once.
        if (searchUtil == null) {
            searchUtil = new TableViewSearchUtil<>(tbGroup,
                    map -> {
                        // Search matches on the group name; a row with no name gives empty text
                        // instead of null.
                        Object value = map.get("name");
                        return value != null ? value.toString() : "";
                    });
        }

        // Refresh reloads groups and the selected group's products through syncBase.
        btnRefresh.setOnAction(event -> syncBase());

        // Both pickers share Time.converter, so typed and shown dates use the same format.
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);

        Date now = new Date();

        // The range defaults to the first day of the current month: the deprecated Date
        // constructor takes the year offset and zero-based month from now and sets the day to 1.
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
        // The end of the range defaults to today.
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));

        // The combo offers every TurnoverReportTypeFilter value in declaration order, and the
        // first one, BY_SALE_PRICE, is selected by default.
        cbTurnoverReportType.setItems(FXCollections.observableArrayList(TurnoverReportTypeFilter.values()));
        cbTurnoverReportType.setValue(cbTurnoverReportType.getItems().get(0));
        // List cells, the button cell and the converter all come from the MyComboBox helpers,
        // which work with the MyComboBoxObject interface the enum implements.
        cbTurnoverReportType.setCellFactory(param -> new MyComboBoxItem());
        cbTurnoverReportType.setButtonCell(new MyComboBoxItem());
        cbTurnoverReportType.setConverter(new MyComboBoxConverter<>());

        lblHeader.setText(StringConfig.getValue("menu.turnover"));

        // The tables are built last, after the pickers and combo have values, since building the
        // group table binds it to listGroup and hooks product loading to its selection.
        tableViewGroup(tbGroup);
        tableViewProduct(tbProduct);
    }

    /**
     * Each start of the screen reloads the report with the current filter values.
     */
    @Override
    public void onStart() {
        syncBase();
    }

    /**
     * Nothing is released here; the services and lists live as long as this screen object.
     */
    @Override
    public void onDispose() {

    }

    /**
     * Exports the report to an Excel file and opens it; the button is disabled for the duration,
     * and the whole export runs on the JavaFX thread inside this handler.
     */
    @FXML
    void excelAction(ActionEvent event) {
        // The event source is taken to be the clicked button, so it can be disabled and re-enabled
        // without referring to btnExcel.
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        // The groups exported are the ones the group table holds now, not a fresh query.
        ObservableList<Map<String, Object>> groupList = tbGroup.getItems();
        // A null group sid asks the service for products across groups, so one query serves the
        // whole export.
        List<Map> productList = service.productTurnOverByReportType(
                null,
                DateUtil.fromLocale(dpFromDate.getValue()),
                DateUtil.fromLocale(dpToDate.getValue()),
                cbTurnoverReportType.getSelectionModel().getSelectedItem()
        );

        // products of all groups, keyed by their group sid
        Map<Long, List<Map>> mappingGroupProducts = new HashMap<>();

        // Buckets products by group_sid; for rows with group_sid 5, 5 and 7 the map becomes 5
        // holding two rows and 7 holding one, each list in the service's row order.
        for (Map mapValue : productList) {

            // A list is created the first time a group sid is seen, so the add below always finds
            // one.
            if(!mappingGroupProducts.containsKey(MapUtils.getLong(mapValue, "group_sid"))) {

                mappingGroupProducts.put(
                        MapUtils.getLong(mapValue, "group_sid"),
                        new ArrayList<>()
                );
            }

            mappingGroupProducts.get(MapUtils.getLong(mapValue, "group_sid")).add(mapValue);
        }

        try {
            // The writer receives the localized title, the date range, the group rows, the product
            // buckets, the report type and a freshly fetched currency list, and returns the path
            // of the file it wrote.
            String outputFilePath = new ExcelWriter().tovarOborotExport(
                    StringConfig.getValue("menu.turnover"),
                    DateUtil.fromLocale(dpFromDate.getValue()),
                    DateUtil.fromLocale(dpToDate.getValue()),
                    groupList,
                    mappingGroupProducts,
                    cbTurnoverReportType.getSelectionModel().getSelectedItem(),
                    currencyService.getListCurrency()
            );

            // The desktop handle is taken before the checks; when opening files is not available
            // the user gets a localized note instead and the file is left where it was written.
            Desktop desktop = Desktop.getDesktop();
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                // Link.file opens the exported workbook when desktop file opening is supported.
                Link.file(new File(outputFilePath));
            }

        } catch (Exception e) {
            // Any failure in the export or in opening the file is only printed to the console; no
            // message is shown to the user.
            e.printStackTrace();
        }

        // Re-enabling comes after the try block, so the button comes back whether or not the
        // export succeeded.
        excelBtn.setDisable(false);
    }

    /**
     * Price basis for the turnover report, shown in the combo box and passed to the service and
     * the Excel writer.
     */
    public static enum TurnoverReportTypeFilter implements MyComboBoxObject {
        BY_SALE_PRICE,
        BY_PURCHASE_PRICE;

        @Override
        public String nameWithLocale() {
            // The displayed text is resolved by EnumUtil from the localized properties for this
            // constant, so the combo label follows the UI language.
            return EnumUtil.create(this, StringConfig.getPropertiesFromResource()).getText();
        }
    }
}
