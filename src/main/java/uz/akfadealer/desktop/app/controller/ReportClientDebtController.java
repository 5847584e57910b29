/*
 * A report screen that lists each client's debt, sales, returns and payments over a chosen date
 * range, with one line per currency inside every amount cell. The constructor builds the view from
 * FXML, and onCreate then fills the date pickers and wraps the table built by tableViewClientDebt
 * in a paginated widget. The grid asks ReportSaleService for one page at a time, using the current
 * dates and client search text. The Excel export sends the same filter to a different service
 * method to get every row, then writes the file and opens it. The per-currency cells and the data
 * rows must use the same currency sids, because row values are looked up by a key prefix plus each
 * currency's sid.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.TablePagination;

/**
 * Screen controller for the client debt report; it is also the FXML root, so the view's nodes are
 * children of this object.
 */
public class ReportClientDebtController extends NavigateScreen.Screen {

    /**
     * Service objects are created for each controller instance and used directly from the JavaFX
     * thread.
     */
    private ReportSaleService service = new ReportSaleService();
    private DealerService dealerService = new DealerService();
    private CurrencyService currencyService = new CurrencyService();

    @FXML
    private Label lblHeader;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;
    @FXML
    private StackPane spReportClientDebt;
    @FXML
    private TextField txtSearch;
    /**
     * Stays null until onCreate calls tables(), so refreshAction and onCreate's add depend on that
     * order.
     */
    private TablePagination<Map> tbReportClientDebt;

    public ReportClientDebtController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/client_debt.fxml"),
                    StringConfig.getPropertiesFromResource());
            // Making this object both root and controller requires the FXML to declare an fx:root
            // element of a compatible type.
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // On a load failure only a message is shown, and the @FXML fields are left unset.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Builds the column layout for the report grid; rows are plain Maps keyed by column name, and
     * the amount keys end in a currency sid.
     */
    private TableView<Map> tableViewClientDebt() {

        TableView<Map> table = new TableView<>();
        table.getStyleClass().add("centered-table-view");

        // Fetched once here and captured by every cell factory below, so the number and order of
        // per-currency lines is fixed for this table's lifetime.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        TableColumn<Map, Long> id = new TableColumn<>(StringConfig.getValue("caption.id"));
        // Reads "id" through MapUtils.getLong and shows 0 for a cell that has no backing row.
        id.setCellValueFactory(features -> {
            if (features != null && features.getValue() != null)
                return new SimpleLongProperty(MapUtils.getLong(features.getValue(), "id").longValue()).asObject();
            return new SimpleLongProperty(0L).asObject();
        });
        // Widths are fractions of the table width minus one pixel: 5% + 20% + 5% + ten columns at
        // 7% each makes 100%. For a 1000 px table, id gets 49 px, client 199 px and each amount
        // column 69 px.
        id.prefWidthProperty().bind(table.widthProperty().multiply(0.05D).subtract(1));
        id.setStyle("-fx-alignment: center-left");

        TableColumn<Map, String> printableName = new TableColumn<>(StringConfig.getValue("label.client"));
        printableName.setStyle("-fx-alignment: center-left");
        printableName.setCellValueFactory(features -> {
            if (features != null && features.getValue() != null)
                return new SimpleStringProperty(MapUtils.getString(features.getValue(), "printable_name"));
            // Returning null leaves the cell blank when there is no row.
            return null;
        });
        printableName.prefWidthProperty().bind(table.widthProperty().multiply(0.2D).subtract(1));

        // Each amount cell stacks one line per currency, aligned with this column
        TableColumn currencyCol = new TableColumn<>(StringConfig.getValue("label.currency"));
        // Takes the same 5% share as the id column.
        currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(0.05D).subtract(1));
        // The VBox is created once per cell and reused as the cell's graphic; updateItem only
        // swaps its children.
        currencyCol.setCellFactory(tc -> {
            VBox vBox = new VBox();
            TableCell curCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    // Cleared first because cells are recycled, and otherwise labels from an
                    // earlier row would pile up.
                    vBox.getChildren().clear();
                    // The currency codes are drawn only for an index that points at a real,
                    // non-null row, so empty trailing rows show nothing.
                    if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()
                            && getTableView().getItems().get(getIndex()) != null) {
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

        TableColumn fDebt = new TableColumn<>(StringConfig.getValue("label.fdebt"));
        fDebt.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        // Amount columns ignore the cell item and read the row Map directly by index, building one
        // label per currency in currencyList order.
        fDebt.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    // Cleared on each update for the same reason as the currency cell: the VBox
                    // belongs to a recycled cell.
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        // The index check is repeated inside the loop, so an out-of-range cell
                        // ends up with an empty VBox.
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            // With currencies of sid 1 and 2, the keys read are "f_debt_1" and
                            // "f_debt_2". A missing key leaves that label's text empty.
                            if (valMap.get("f_debt_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "f_debt_" + currency.getSid())));
                            }
                            // The label is added even when it has no value, which keeps each
                            // amount line level with its currency code in the currency column.
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });

        TableColumn fShareOfDebt = new TableColumn<>(StringConfig.getValue("label.f_share_of_debt"));
        // Same per-currency pattern as the first debt column, reading keys "f_share_of_debt_" plus
        // the currency sid.
        fShareOfDebt.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("f_share_of_debt_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "f_share_of_debt_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });
        fShareOfDebt.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));

        // Sale, return, sale-with-return, share, payment and final-debt columns below all repeat
        // the same cell pattern; only the key prefix changes.
        TableColumn saleAmount = new TableColumn<>(StringConfig.getValue("label.sale"));
        saleAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        saleAmount.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("sale_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "sale_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });
        // Reads "return_" plus each currency sid, with one label per currency.
        TableColumn returnAmount = new TableColumn<>(StringConfig.getValue("label.return"));
        returnAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        returnAmount.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("return_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "return_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });

        // Reads "sale_with_return_" plus each currency sid.
        TableColumn saleWithReturn = new TableColumn<>(StringConfig.getValue("label.sale_with_return"));
        saleWithReturn.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        saleWithReturn.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("sale_with_return_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "sale_with_return_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });

        // Reads "share_of_sale_with_return_" plus each currency sid and formats it with the same
        // amount formatter as the money columns.
        TableColumn shareOfSaleWithReturn = new TableColumn<>(StringConfig.getValue("label.share_of_sale_with_return"));
        shareOfSaleWithReturn.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        shareOfSaleWithReturn.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("share_of_sale_with_return_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "share_of_sale_with_return_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });

        // The only numeric column with a single value per row rather than one line per currency.
        TableColumn<Map, String> saleWithReturnCount = new TableColumn<>(StringConfig.getValue("label.sale_with_return_count"));
        saleWithReturnCount.setStyle("-fx-alignment: center-right");
        saleWithReturnCount.setCellValueFactory(features -> {
            if (features != null && features.getValue() != null)
                return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(features.getValue(), "sale_with_return_count")));
            return null;
        });
        saleWithReturnCount.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));

        // Reads "payment_with_return_" plus each currency sid.
        TableColumn paymentWithReturn = new TableColumn<>(StringConfig.getValue("label.payment_with_return"));
        paymentWithReturn.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        paymentWithReturn.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("payment_with_return_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "payment_with_return_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });


        // Reads "t_debt_" plus each currency sid; it pairs with the first debt column at the other
        // end of the row.
        TableColumn tDebt = new TableColumn<>(StringConfig.getValue("label.tdebt"));
        tDebt.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        tDebt.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("t_debt_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "t_debt_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });

        // Reads "t_share_of_debt_" plus each currency sid.
        TableColumn tShareOfDebt = new TableColumn<>(StringConfig.getValue("label.t_share_of_debt"));
        tShareOfDebt.prefWidthProperty().bind(table.widthProperty().multiply(0.07D).subtract(1));
        tShareOfDebt.setCellFactory(tc -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell fDebtCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            Label lbDebt = new Label();
                            Map valMap = (Map) getTableView().getItems().get(getIndex());
                            if (valMap.get("t_share_of_debt_" + currency.getSid()) != null) {
                                lbDebt.setText(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(valMap, "t_share_of_debt_" + currency.getSid())));
                            }
                            vBox.getChildren().add(lbDebt);
                        }
                    }
                }
            };
            fDebtCell.setGraphic(vBox);
            return fDebtCell;
        });


        // The order here is the on-screen column order, with the currency column placed just
        // before the amounts it labels.
        table.getColumns().addAll(
                id, printableName, currencyCol,
                fDebt, fShareOfDebt,
                saleAmount, returnAmount,
                saleWithReturn, shareOfSaleWithReturn,
                saleWithReturnCount, paymentWithReturn,
                tDebt, tShareOfDebt
        );

        // Shows the table menu button, through which the user can hide or show columns.
        table.setTableMenuButtonVisible(true);
        return table;
    }

    /**
     * Fills the filter controls and puts the paginated grid into the stack pane; it relies on the
     * FXML fields injected by the constructor.
     */
    @Override
    public void onCreate() {
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        // The default range runs from the first day of the current month to today.
        Date now = new Date();
        // The deprecated Date constructor takes the year offset that getYear returns, so passing
        // them through unchanged gives day 1 of the current month at midnight.
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));
        lblHeader.setText(StringConfig.getValue("menu.client.debt"));
        // Must run before the add below, because it is what assigns tbReportClientDebt.
        tables();
        spReportClientDebt.getChildren().add(tbReportClientDebt);
    }

    /**
     * Nothing is held that needs releasing when the screen is disposed.
     */
    @Override
    public void onDispose() {

    }

    /**
     * Exports the whole filtered report, not just the visible page, to an Excel file and tries to
     * open it.
     */
    @FXML
    void excelAction(ActionEvent event) {
        Button excelBtn = (Button) event.getSource();
        // Disabled while the export runs synchronously on the event thread, then re-enabled at the
        // end.
        excelBtn.setDisable(true);
        // Uses the same keys as getParam in tables(), so the export matches the filter shown in
        // the grid.
        Map<String, Object> param = new HashMap<>();
        param.put("fromdate", DateUtil.fromLocale(dpFromDate.getValue()));
        param.put("todate", DateUtil.fromLocale(dpToDate.getValue()));
        param.put("clientName", txtSearch.getText());
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        // Asking for page 1 with Integer.MAX_VALUE rows per page fetches the whole result in a
        // single call.
        List<Map> list = service.clientDebtListWithCurrency(param, 1, Integer.MAX_VALUE, currencyList);
        try {
            // The writer gets the header, date range, search text and dealer name for the file,
            // and returns the path of the file it wrote.
            String outputFilePath = new ExcelWriter<>().clientDebtExcel(lblHeader.getText(), dpFromDate.getValue(), dpToDate.getValue(),
                    txtSearch.getText(), dealerService.getDealer().getName(), list, currencyList);
            // The file is opened only when the platform supports Desktop and its OPEN action;
            // otherwise the user is told why, and the file still exists.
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
            // Failures while writing or opening are only printed, so the user gets no message for
            // them.
            e.printStackTrace();
        }
        // Reached after both a successful export and a caught exception, since the catch does not
        // return.
        excelBtn.setDisable(false);
    }

    /**
     * Reloads the grid; because getParam reads the controls on each call, any changed dates or
     * search text take effect.
     */
    @FXML
    void refreshAction(ActionEvent event) {
        tbReportClientDebt.reload();
    }

    /**
     * Wraps the table in a paginated widget whose two hooks supply the filter and fetch one page
     * of rows.
     */
    private void tables() {
        tbReportClientDebt = new TablePagination<Map>(tableViewClientDebt()) {

            // Builds a new map on each call from the controls' current values, so the filter is
            // never cached.
            @Override
            protected Map<String, Object> getParam() {
                Map<String, Object> values = new HashMap<>();
                values.put("fromdate", DateUtil.fromLocale(ReportClientDebtController.this.dpFromDate.getValue()));
                values.put("todate", DateUtil.fromLocale(ReportClientDebtController.this.dpToDate.getValue()));
                values.put("clientName", ReportClientDebtController.this.txtSearch.getText());
                return values;
            }

            // Fetches the currency list again for each page, while the columns keep the list taken
            // when the table was built; both need the same sids for values to land in the right
            // lines.
            @Override
            protected DataGrid<Map> getData(Map<String, Object> param, int page, int rowPerPage) {
                // The page number and page size come from the pagination widget and are passed
                // through unchanged.
                return ReportClientDebtController.this.service.dataGridReportClientDebt(
                        param,
                        page,
                        rowPerPage,
                        ReportClientDebtController.this.currencyService.getListCurrency());
            }
        };
    }
}
