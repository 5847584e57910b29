/*
 * Shows stock balances as of a chosen date and balance filter, with a group table on top and a
 * product table for the selected group underneath. The constructor loads the FXML layout.
 * `onCreate` then builds both tables, the footer-width binding and the listener that rebuilds the
 * footer. It has to run before `syncBase` loads data, because `syncBase` relies on that listener.
 * The group table gets one column per currency under both the sale-price and the purchase-price
 * header. Toggling those columns changes their shared width and which total labels the footer
 * holds. Choosing a group row reloads the product table. The Excel action exports every group with
 * its products.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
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
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.EnumUtil;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Screen driven by `NavigateScreen`, which calls the overridden lifecycle hooks `onCreate`,
 * `onStart`, `onScreenResult` and `onDispose`.
 */
public class OstatokController extends NavigateScreen.Screen {

    /**
     * Data source for both tables. `groupOstatok` returns map rows for the group table, and
     * `productOstatok` returns product rows for one group, or for all groups when given null.
     */
    private ReportSaleService service = new ReportSaleService();
    /**
     * Supplies the currency list that decides how many amount columns and footer labels exist. It
     * is queried separately in `tableViewGroup`, `onCreate` and `excelAction`.
     */
    private CurrencyService currencyService = new CurrencyService();

    @FXML
    private Label lblHeader;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private ComboBox<OstatokBalanceTypeFilter> cbOstatokBalanceType;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnExcel;
    @FXML
    private Button btnPrint;
    /**
     * Rows are plain maps read by key: "sid", "name", "closing_balance", "closing_alt_balance",
     * and "closing_amount_sale_" or "closing_amount_purchase_" followed by a currency sid.
     */
    @FXML
    private TableView<Map> tbGroup;
    @FXML
    private TableView<ReportProductProperty> tbProduct;
    /**
     * Its preferred width follows `groupTotalWidthProperty`, so whatever sits in it spans exactly
     * the visible fixed columns of the group table.
     */
    @FXML
    private HBox hbGroupTotal;
    /**
     * Holds the children declared in FXML, followed by per-currency total labels and separators
     * that are added at runtime.
     */
    @FXML
    private HBox hbFooter;

    /**
     * Number of FXML-declared footer children, captured in `onCreate` before any currency nodes
     * are added. Every child at or beyond this index is runtime-owned and may be removed.
     */
    private IntegerProperty defaultFooterSize = new SimpleIntegerProperty();
    /**
     * Bound as the group table's items, so `setAll` here refreshes the table and fires the footer
     * listener registered in `onCreate`.
     */
    private ListProperty<Map> listGroup = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<ReportProductProperty> listProduct = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Collects every per-currency leaf column from both price headers as `tableViewGroup` creates
     * them.
     */
    private ListProperty<TableColumn<Map, String>> currencyTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Label and separator nodes built by the latest footer rebuild, kept so `onTableColumnVisible`
     * can put them back without summing the rows again.
     */
    private ListProperty<Node> currencyFooterNodes = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Fraction of the group table width given to each currency column. It starts at 0.22 divided
     * by the currency count and becomes 0.44 divided by the visible count after a toggle. With 2
     * currencies that is 0.11 for each of the 4 columns either way.
     */
    private DoubleProperty amountWidthProperty = new SimpleDoubleProperty(0.0);
    /**
     * Sum of the widths of the visible fixed columns of the group table, computed by the binding
     * set up in `onCreate`.
     */
    private DoubleProperty groupTotalWidthProperty = new SimpleDoubleProperty(0.0);

    /**
     * Ids are built as prefix plus currency sid. COL prefixes mark table columns and LB prefixes
     * mark footer labels, while separators use "sep_" with the same tail.
     */
    private final String COL_PREFIX_CLOSING_AMOUNT_BY_PURCHASE = "col_closing_amount_by_purchase_";
    private final String LB_PREFIX_CLOSING_AMOUNT_BY_PURCHASE = "lb_closing_amount_by_purchase_";
    private final String COL_PREFIX_CLOSING_AMOUNT_BY_SALE = "col_closing_amount_by_sale_";
    private final String LB_PREFIX_CLOSING_AMOUNT_BY_SALE = "lb_closing_amount_by_sale_";

    /**
     * These tails are shared by a currency's label id and its separator id. For sid 3, both
     * "lb_closing_amount_by_purchase_3" and "sep_closing_amount_by_purchase_3" end with
     * "closing_amount_by_purchase_3", which is what the `endsWith` tests in `onTableColumnVisible`
     * rely on.
     */
    private final String PREFIX_CLOSING_AMOUNT_BY_PURCHASE = "closing_amount_by_purchase_";
    private final String PREFIX_CLOSING_AMOUNT_BY_SALE = "closing_amount_by_sale_";

    public OstatokController() {
        try {
            FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/view/ostatok.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // A load failure is reported through `Message.error` instead of being thrown, so
            // construction still finishes.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Reloads the group rows for the picked date and filter, then the products of the group still
     * selected, if any. Both queries run later on the FX application thread, inside the `runLater`
     * task.
     */
    private void syncBase() {
        Platform.runLater(() -> {

            List<CurrencyProperty> currencyList = currencyService.getListCurrency();

            // Clearing first fires the footer listener once with an empty list. `setAll` then
            // fires it again, and that second call leaves totals matching the new rows.
            listGroup.clear();
            listGroup.setAll(service.groupOstatok(DateUtil.fromLocale(dpFromDate.getValue()), cbOstatokBalanceType.getSelectionModel().getSelectedItem(), currencyList));
            tbGroup.scrollTo(0);
            listProduct.clear();
            // After the rows are replaced, the selection may be empty. `MapUtils.getLong` returns
            // 0 when "sid" is absent, so a row without an id loads no products.
            Map group = tbGroup.getSelectionModel().getSelectedItem();
            if (group != null && MapUtils.getLong(group, "sid", 0L) != 0L) {
                listProduct.setAll(service.productOstatok(MapUtils.getLong(group, "sid"), DateUtil.fromLocale(dpFromDate.getValue()), cbOstatokBalanceType.getSelectionModel().getSelectedItem()));
            }
            tbProduct.scrollTo(0);

        });
    }

    /**
     * Builds the group table columns and wires row selection to `syncProduct`. The fixed columns
     * take 0.05, 0.3, 0.1 and 0.1 of the width and the currency columns share 0.44, for 0.99 in
     * total with 1 px off each.
     */
    private TableView<Map> tableViewGroup(TableView<Map> table) {
        TableColumn<Map, String> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));
        colId.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // `String.valueOf` turns a missing id into the text "null", which the comparator
                // below then compares as text.
                return new SimpleStringProperty(String.valueOf(MapUtils.getLong(cellData.getValue(), "sid")));
            }
            return null;
        });
        // Ids are shown as text, so they are compared as longs to give 2 before 10. Text that does
        // not parse, such as "null", falls back to plain string order.
        colId.setComparator((value1, value2) -> {
            try {
                Long id1 = Long.valueOf(value1);
                Long id2 = Long.valueOf(value2);
                return id1.compareTo(id2);
            } catch (NumberFormatException ex) {
                return value1.compareTo(value2);
            }
        });

        TableColumn<Map, String> colName = new TableColumn<>(StringConfig.getValue("product.groupName"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.3).subtract(1));
        colName.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // A missing name is shown as "null", because `MapUtils.getString` returns null and
                // `String.valueOf` renders it.
                return new SimpleStringProperty(String.valueOf(MapUtils.getString(cellData.getValue(), "name")));
            }
            return null;
        });

        TableColumn<Map, String> colClosingBalance = new TableColumn<>(StringConfig.getValue("label.qty"));
        colClosingBalance.getStyleClass().add("amount-column-style");
        colClosingBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colClosingBalance.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // The cell text is the formatted value from `CurrencyUtils.toAmount`, so sorting
                // has to parse that text back.
                return new SimpleStringProperty(CurrencyUtils.toAmount(((BigDecimal) MapUtils.getObject(cellData.getValue(), "closing_balance"))));
            }
            return null;
        });
        // Removes spaces before parsing, because `NumberFormat.parse` stops at the first character
        // it cannot read: "1 234" would parse as 1, while "1234" parses as 1234. Text that still
        // fails, such as an empty cell, falls back to string order.
        colClosingBalance.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException ex) {
                return value1.compareTo(value2);
            }
        });

        TableColumn<Map, String> colClosingAltBalance = new TableColumn<>(StringConfig.getValue("sales.weight"));
        colClosingAltBalance.getStyleClass().add("amount-column-style");
        colClosingAltBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colClosingAltBalance.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toAmount(((BigDecimal) MapUtils.getObject(cellData.getValue(), "closing_alt_balance"))));
            }
            return null;
        });
        // Same text-to-number comparison as the quantity column, applied to the weight values.
        colClosingAltBalance.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException ex) {
                return value1.compareTo(value2);
            }
        });

        // Parent header with nested sale-price and purchase-price headers. It is left without a
        // width binding, so its width comes from its leaf columns.
        TableColumn colClosingAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colClosingAmount.setId("colClosingAmountGroup");

        TableColumn colClosingAmountBySalePrice = new TableColumn(StringConfig.getValue("label.bySalePrice"));
        // One leaf column per currency is created under each price header, in the order the
        // currency service returns them.
        List<CurrencyProperty> allCurrencyList = currencyService.getListCurrency();

        for (CurrencyProperty currency : allCurrencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn(currency.getCode());
            // Multiplying by `amountWidthProperty` makes every currency column resize together
            // whenever the visibility listeners change that fraction.
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(amountWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            // The id ends in the currency sid, which lets `getTableColumn`, `countVisibleColumns`
            // and the footer code find this column later.
            currencyCol.setId(COL_PREFIX_CLOSING_AMOUNT_BY_SALE + currency.getSid());
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null) {
                    // The row key uses "closing_amount_sale_" plus the sid, which is a different
                    // string from the column id prefix.
                    return new SimpleStringProperty(CurrencyUtils.toAmount(((BigDecimal) (MapUtils.getObject(cellData.getValue(), "closing_amount_sale_" + currency.getSid())))));
                }
                return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2);
                } catch (ParseException | NumberFormatException ex) {
                    return value1.compareTo(value2);
                }
            });
            // Fires when the user toggles the column from the table menu. It recomputes the shared
            // width as 0.44 over the number of visible currency columns, so with 3 visible each
            // gets about 0.147. Hiding removes this currency's sale label and separator from the
            // footer. Showing rebuilds the currency part of the footer from the cached nodes.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbGroup.getVisibleLeafColumns());
                amountWidthProperty.setValue(visibleCols == 0 ? 0.0 : 0.44 / visibleCols);
                if (!newValue) {
                    hbFooter.getChildren().removeIf(child -> child.getId() != null
                            && (child.getId().equals(LB_PREFIX_CLOSING_AMOUNT_BY_SALE + currency.getSid())
                            || child.getId().equals("sep_closing_amount_by_sale_" + currency.getSid())));
                } else {
                    onTableColumnVisible(allCurrencyList);
                }
            });
            colClosingAmountBySalePrice.getColumns().add(currencyCol);
            currencyTableColumns.add(currencyCol);
        }

        TableColumn colClosingAmountByPurchasePrice = new TableColumn(StringConfig.getValue("label.byPurchasePrice"));

        for (CurrencyProperty currency : allCurrencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn(currency.getCode());
            // Purchase-price columns mirror the sale-price loop, differing only in the id prefix
            // and the map key they read.
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(amountWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId(COL_PREFIX_CLOSING_AMOUNT_BY_PURCHASE + currency.getSid());
            currencyCol.setCellValueFactory(cellData -> {
                if (cellData.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount(((BigDecimal) (MapUtils.getObject(cellData.getValue(), "closing_amount_purchase_" + currency.getSid())))));
                }
                return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2);
                } catch (ParseException | NumberFormatException ex) {
                    return value1.compareTo(value2);
                }
            });
            // Same visibility handling as the sale columns, but it removes the purchase label and
            // separator ids when the column is hidden.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbGroup.getVisibleLeafColumns());
                amountWidthProperty.setValue(visibleCols == 0 ? 0.0 : 0.44 / visibleCols);
                if (!newValue) {
                    hbFooter.getChildren().removeIf(child -> child.getId() != null
                            && (child.getId().equals(LB_PREFIX_CLOSING_AMOUNT_BY_PURCHASE + currency.getSid())
                            || child.getId().equals("sep_closing_amount_by_purchase_" + currency.getSid())));
                } else {
                    onTableColumnVisible(allCurrencyList);
                }
            });
            colClosingAmountByPurchasePrice.getColumns().add(currencyCol);
            currencyTableColumns.add(currencyCol);
        }

        // Sale columns come before purchase columns here, and the footer adds its labels in that
        // same order so they line up underneath.
        colClosingAmount.getColumns().addAll(colClosingAmountBySalePrice, colClosingAmountByPurchasePrice);
        table.getColumns().addAll(colId, colName, colClosingBalance, colClosingAltBalance, colClosingAmount);
        // The menu button is what lets users hide or show columns, which fires the visibility
        // listeners above.
        table.setTableMenuButtonVisible(true);
        table.setItems(listGroup);

        // A non-null row loads its group's products. A cleared selection, for example after the
        // rows are replaced, passes 0.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                syncProduct(MapUtils.getLong(newValue, "sid"));
            } else {
                syncProduct(0);
            }
        });

        return table;
    }

    /**
     * Builds the product table columns. `PropertyValueFactory` reads values by property name from
     * `ReportProductProperty`, and rows below their minimum quantity are styled red.
     */
    private TableView<ReportProductProperty> tableViewProduct(TableView<ReportProductProperty> table) {
        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, Long>("sid"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn colClosingBalance = new TableColumn(StringConfig.getValue("label.qty"));
        colClosingBalance.getStyleClass().add("amount-column-style");
        colClosingBalance.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, BigDecimal>("closingBalance"));
        colClosingBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        TableColumn colMinBalanceQty = new TableColumn(StringConfig.getValue("label.min.balance.qty"));
        colMinBalanceQty.getStyleClass().add("amount-column-style");
        colMinBalanceQty.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, BigDecimal>("minBalanceQty"));
        colMinBalanceQty.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        // The minimum and missing quantity columns start hidden, and users can show them through
        // the table menu button.
        colMinBalanceQty.setVisible(false);

        TableColumn colMissingBalanceQty = new TableColumn(StringConfig.getValue("label.missing.balance.qty"));
        colMissingBalanceQty.getStyleClass().add("amount-column-style");
        colMissingBalanceQty.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, BigDecimal>("missingBalanceQty"));
        colMissingBalanceQty.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colMissingBalanceQty.setVisible(false);

        TableColumn colName = new TableColumn(StringConfig.getValue("product.name"));
        colName.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("name"));
        // Recomputes the name width whenever either optional column is toggled or the table is
        // resized. The name gets 0.20 of the width when both optional columns show, and 0.3
        // otherwise.
        colName.prefWidthProperty().bind(new ObjectBinding<Number>() {
            {
                bind(colMinBalanceQty.visibleProperty(), colMissingBalanceQty.visibleProperty(), table.widthProperty());
            }

            @Override
            protected Number computeValue() {
                if (colMinBalanceQty.isVisible() && colMissingBalanceQty.isVisible()) {
                    // Builds a temporary binding and reads its current value once. The surrounding
                    // `ObjectBinding` supplies the change tracking.
                    return table.widthProperty().multiply(0.20).subtract(1).get();
                } else if (!colMinBalanceQty.isVisible() && !colMissingBalanceQty.isVisible()) {
                    return table.widthProperty().multiply(0.3).subtract(1).get();
                } else {
                    return table.widthProperty().multiply(0.3).subtract(1).get();
                }
            }
        });

        TableColumn colClosingAltBalance = new TableColumn(StringConfig.getValue("sales.weight"));
        colClosingAltBalance.getStyleClass().add("amount-column-style");
        colClosingAltBalance.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, BigDecimal>("closingAltBalance"));
        colClosingAltBalance.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        TableColumn<ReportProductProperty, String> colRate = new TableColumn(StringConfig.getValue("label.rate"));
        colRate.getStyleClass().add("amount-column-style");
        colRate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // Shows the pre-formatted rate text from the product property rather than a raw
                // number, so sorting goes through the parser below.
                return cellData.getValue().rateOrgTextProperty();
            }
            return null;
        });
        colRate.prefWidthProperty().bind(table.widthProperty().multiply(0.14).subtract(1));
        // Same space-stripping parse as the group amount columns, with string order as the
        // fallback.
        colRate.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException ex) {
                return value1.compareTo(value2);
            }
        });

        // Formatted closing amount at sale price, as a text property supplied by the product row.
        TableColumn<ReportProductProperty, String> colClosingAmountBySalePrice = new TableColumn(StringConfig.getValue("label.bySalePrice"));
        colClosingAmountBySalePrice.getStyleClass().add("amount-column-style");
        colClosingAmountBySalePrice.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().closingAmountSaleTextProperty();
            }
            return null;
        });
        colClosingAmountBySalePrice.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));
        colClosingAmountBySalePrice.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException ex) {
                return value1.compareTo(value2);
            }
        });

        // Formatted closing amount at purchase price, also a text property of the product row.
        TableColumn<ReportProductProperty, String> colClosingAmountByPurchasePrice = new TableColumn(StringConfig.getValue("label.byPurchasePrice"));
        colClosingAmountByPurchasePrice.getStyleClass().add("amount-column-style");
        colClosingAmountByPurchasePrice.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().closingAmountPurchaseTextProperty();
            }
            return null;
        });
        colClosingAmountByPurchasePrice.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));
        colClosingAmountByPurchasePrice.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException ex) {
                return value1.compareTo(value2);
            }
        });

        TableColumn colClosingAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colClosingAmount.getColumns().addAll(colClosingAmountBySalePrice, colClosingAmountByPurchasePrice);
        // Order matters for the menu: the two optional columns sit between quantity and weight.
        table.getColumns().addAll(colId, colName, colClosingBalance, colMinBalanceQty, colMissingBalanceQty, colClosingAltBalance, colRate, colClosingAmount);
        table.setTableMenuButtonVisible(true);
        table.setItems(listProduct);

        // Custom rows set the "my-red-text" pseudo class when the closing balance is below the
        // minimum quantity. For example, 4 against a minimum of 10 turns it on.
        table.setRowFactory(tableView -> {
            return new TableRow<ReportProductProperty>() {
                @Override
                protected void updateItem(ReportProductProperty item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty rows and rows missing either value evaluate to false. Because rows are
                    // reused, this clears a red style left over from a previous item.
                    boolean active = item != null && item.getClosingBalance() != null
                            && item.getMinBalanceQty() != null
                            && item.getClosingBalance().compareTo(item.getMinBalanceQty()) < 0;
                    pseudoClassStateChanged(PseudoClass.getPseudoClass("my-red-text"), active);
                }
            };
        });

        // Enter on a selected product opens its history, the same as a double click.
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                ReportProductProperty selected = tbProduct.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    productHistoryScreen(selected.getSid());
                }
            }
        });

        // Only a primary-button double click with a product selected opens the history screen.
        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() == 2) {
                    ReportProductProperty selected = tbProduct.getSelectionModel().getSelectedItem();
                    if (selected != null) {
                        productHistoryScreen(selected.getSid());
                    }
                }
            }
        });

        return table;
    }

    /**
     * Opens the history screen for the period from the 1st of the picked date's month up to the
     * picked date. A picked 17th gives the 1st through the 17th. The deprecated `Date` constructor
     * takes the year as returned by `getYear`, so the offset cancels out.
     */
    private void productHistoryScreen(Long sid) {
        Date todate = DateUtil.fromLocale(dpFromDate.getValue());
        Date fromdate = new Date(todate.getYear(), todate.getMonth(), 1);
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, ProductHistoryController.class, Bundle.create()
                .put("product", sid)
                .put("from_date", fromdate)
                .put("to_date", todate));
        // Request code 15 is what `onScreenResult` checks for to reload after returning.
        startScreenForResult(intent, 15);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Only a return from the product history screen with result code 0 triggers a full reload.
        if (requestCode == 15 && resultCode == 0) {
            syncBase();
        }
    }

    /**
     * Loads products for one group id on the FX application thread, after the current event. The
     * table gets a new list built from the service result.
     */
    private void syncProduct(long groupSid) {
        Platform.runLater(() -> {
            Date fromDate = DateUtil.fromLocale(dpFromDate.getValue());
            tbProduct.setItems(FXCollections.observableList(service.productOstatok(groupSid, fromDate, cbOstatokBalanceType.getSelectionModel().getSelectedItem())));
        });
    }

    /**
     * The order of steps here is required. The date and filter get defaults first, the tables must
     * exist before the width binding reads tbGroup columns 0 to 3, and the footer size is captured
     * before any currency nodes are added.
     */
    @Override
    public void onCreate() {
        btnRefresh.setOnAction(event -> syncBase());
        dpFromDate.setConverter(Time.converter);
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date()));

        cbOstatokBalanceType.setItems(FXCollections.observableArrayList(OstatokBalanceTypeFilter.values()));
        // The first constant, `HAS_QTY`, is the initial filter.
        cbOstatokBalanceType.setValue(cbOstatokBalanceType.getItems().get(0));
        cbOstatokBalanceType.setButtonCell(new MyComboBoxItem<>());
        cbOstatokBalanceType.setCellFactory(listView -> new MyComboBoxItem<>());
        cbOstatokBalanceType.setConverter(new MyComboBoxConverter<>());

        lblHeader.setText(StringConfig.getValue("menu.ostatok"));
        tableViewGroup(tbGroup);
        tableViewProduct(tbProduct);

        // Sums the widths of the visible id, name, quantity and weight columns. At a table width
        // of 1000 px that gives 49 + 299 + 99 + 99 = 546 px. The binding depends on both
        // visibility and width, so toggling or resizing recomputes it.
        groupTotalWidthProperty.bind(new DoubleBinding() {
            {
                bind(tbGroup.getColumns().get(0).visibleProperty(),
                        tbGroup.getColumns().get(1).visibleProperty(),
                        tbGroup.getColumns().get(2).visibleProperty(),
                        tbGroup.getColumns().get(3).visibleProperty());
                bind(tbGroup.getColumns().get(0).widthProperty(),
                        tbGroup.getColumns().get(1).widthProperty(),
                        tbGroup.getColumns().get(2).widthProperty(),
                        tbGroup.getColumns().get(3).widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                // Only indices 0 to 3 are fixed columns. Index 4 is the amount header, whose
                // currency children the footer labels cover instead.
                for (int i = 0; i < 4; i++) {
                    if (tbGroup.getColumns().get(i).isVisible()) {
                        value += tbGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        hbGroupTotal.prefWidthProperty().bind(groupTotalWidthProperty);

        // Taken after FXML loading but before any listener adds nodes, so it counts only the
        // declared children.
        defaultFooterSize.setValue(hbFooter.getChildren().size());

        // Fetched once, so the footer listener keeps using this list for the life of the screen.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // Runs on every change of `listGroup`, including the clear and `setAll` in `syncBase`, and
        // rebuilds the currency totals footer.
        listGroup.addListener((ChangeListener<ObservableList<Map>>) (observable, oldValue, newValue) -> {

            Map<String, BigDecimal> amountBySalePriceMap = new HashMap<>();
            Map<String, BigDecimal> amountByPurchasePriceMap = new HashMap<>();

            // Totals are keyed by currency code, and a row missing an amount key adds zero. Two
            // rows with "closing_amount_sale_1" of 100 and 50 give that currency a sale total of
            // 150.
            if (newValue != null && !newValue.isEmpty()) {
                for (Map map : newValue) {
                    for (CurrencyProperty currency : currencyList) {
                        String code = currency.getCode();
                        amountBySalePriceMap.put(code, amountBySalePriceMap.getOrDefault(code, BigDecimal.ZERO)
                                .add(((BigDecimal) MapUtils.getObject(map,
                                                "closing_amount_sale_" + currency.getSid(), BigDecimal.ZERO))));
                        amountByPurchasePriceMap.put(code, amountByPurchasePriceMap.getOrDefault(code, BigDecimal.ZERO)
                                .add((BigDecimal) MapUtils.getObject(map,
                                                "closing_amount_purchase_" + currency.getSid(), BigDecimal.ZERO)));
                    }
                }
            }

            // Sale nodes and purchase nodes are collected apart so the footer adds them in the
            // same order as the table columns.
            List<Node> footerSaleNodes = new ArrayList<>();
            List<Node> footerPurchaseNodes = new ArrayList<>();

            for (CurrencyProperty currency : currencyList) {
                String code = currency.getCode();

                // Searching only visible leaf columns means a hidden column comes back null.
                TableColumn closing_amount_sale_col = getTableColumn(tbGroup.getVisibleLeafColumns(), COL_PREFIX_CLOSING_AMOUNT_BY_SALE + currency.getSid());
                Label lbSaleWithCode = new Label(CurrencyUtils.toAmount(amountBySalePriceMap.get(code)));
                lbSaleWithCode.setId(LB_PREFIX_CLOSING_AMOUNT_BY_SALE + currency.getSid());
                lbSaleWithCode.setAlignment(Pos.CENTER_RIGHT);
                lbSaleWithCode.getStyleClass().add("footer-box-cell-label");
                Separator sepV1 = new Separator(Orientation.VERTICAL);
                sepV1.setId("sep_closing_amount_by_sale_" + currency.getSid());

                // A visible column's label tracks that column's width and is added to the footer
                // with its separator. A hidden column's label gets a fallback width and is left
                // out.
                if (closing_amount_sale_col != null && closing_amount_sale_col.isVisible()) {
                    lbSaleWithCode.prefWidthProperty().bind(closing_amount_sale_col.widthProperty());
                    footerSaleNodes.addAll(Arrays.asList(lbSaleWithCode, sepV1));
                } else {
                    lbSaleWithCode.prefWidthProperty().bind(tbGroup.widthProperty().multiply(0.22 / currencyList.size()).subtract(1));
                }

                // Purchase labels follow the same rules as the sale labels above, using the
                // purchase id prefixes and the purchase totals.
                TableColumn closing_amount_purchase_col = getTableColumn(tbGroup.getVisibleLeafColumns(), COL_PREFIX_CLOSING_AMOUNT_BY_PURCHASE + currency.getSid());
                Label lbPurchaseWithCode = new Label(CurrencyUtils.toAmount(amountByPurchasePriceMap.get(code)));
                lbPurchaseWithCode.setId(LB_PREFIX_CLOSING_AMOUNT_BY_PURCHASE + currency.getSid());
                lbPurchaseWithCode.setAlignment(Pos.CENTER_RIGHT);
                lbPurchaseWithCode.getStyleClass().add("footer-box-cell-label");
                Separator sepV2 = new Separator(Orientation.VERTICAL);
                sepV2.setId("sep_closing_amount_by_purchase_" + currency.getSid());

                if (closing_amount_purchase_col != null && closing_amount_purchase_col.isVisible()) {
                    lbPurchaseWithCode.prefWidthProperty().bind(closing_amount_purchase_col.widthProperty());
                    footerPurchaseNodes.addAll(Arrays.asList(lbPurchaseWithCode, sepV2));
                } else {
                    lbPurchaseWithCode.prefWidthProperty().bind(tbGroup.widthProperty().multiply(0.22 / currencyList.size()).subtract(1));
                }

            }

            // Drops the previous runtime nodes at or beyond the captured FXML count and clears the
            // cache. New nodes are then appended after the declared children.
            if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
                hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
                currencyFooterNodes.clear();
            }

            hbFooter.getChildren().addAll(footerSaleNodes);
            hbFooter.getChildren().addAll(footerPurchaseNodes);

            // Caches exactly the nodes now in the footer, for `onTableColumnVisible` to reuse.
            currencyFooterNodes.addAll(footerSaleNodes);
            currencyFooterNodes.addAll(footerPurchaseNodes);
        });

        // Equals 0.44 divided by the total number of currency columns, since each currency has one
        // sale and one purchase column. With 4 currencies each column gets 0.055.
        amountWidthProperty.setValue(0.22 / currencyList.size());
    }

    /**
     * Loads the data once the screen starts, after `onCreate` has set up the tables and the footer
     * listener.
     */
    @Override
    public void onStart() {
        syncBase();
    }

    @Override
    public void onDispose() {
    }

    /**
     * Exports the rows now in the group table, with every product bucketed by group sid, for the
     * picked date and filter. The button stays disabled while the export runs on the FX thread.
     */
    @FXML
    void excelAction(ActionEvent event) {

        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        List<Map> groupList = tbGroup.getItems();
        // Passing null as the group asks the service for products across all groups in one query.
        List<ReportProductProperty> productOstatokList = service.productOstatok(null, DateUtil.fromLocale(dpFromDate.getValue()),
                cbOstatokBalanceType.getSelectionModel().getSelectedItem());

        Map<Long, List<ReportProductProperty>> mappingGroupProducts = new HashMap<>();

        // Builds one list per group sid, keeping the service's product order inside each bucket.
        for (ReportProductProperty productProperty : productOstatokList) {
            if (!mappingGroupProducts.containsKey(productProperty.getGroupSid())) {
                mappingGroupProducts.put(productProperty.getGroupSid(), new ArrayList<>());
            }
            mappingGroupProducts.get(productProperty.getGroupSid()).add(productProperty);
        }

        try {
            String outputFilePath = new ExcelWriter<>()
                    .ostatokExport(StringConfig.getValue("menu.ostatok"), DateUtil.fromLocale(dpFromDate.getValue()), groupList, mappingGroupProducts, currencyService.getListCurrency());

            // Opens the written file only when the platform supports desktop actions and opening
            // files. Otherwise it shows a note with the file unopened.
            Desktop desktop = Desktop.getDesktop();
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        excelBtn.setDisable(false);

    }

    /**
     * Linear search by id that returns null when nothing matches. Callers pass the visible leaf
     * columns, so a hidden column is reported as absent.
     */
    private TableColumn getTableColumn(ObservableList<TableColumn<Map, ?>> columns, String fxId) {
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().equals(fxId)) {
                return col;
            }
        }
        return null;
    }

    /**
     * Filter choices shown in the combo box and passed unchanged to both service queries. The
     * display text comes from `EnumUtil` with the resource properties.
     */
    public enum OstatokBalanceTypeFilter implements MyComboBoxObject {
        HAS_QTY, ALL, HAS_MIN_QTY, LESS_MIN_QTY;

        @Override
        public String nameWithLocale() {
            return EnumUtil.create(OstatokBalanceTypeFilter.this, StringConfig.getPropertiesFromResource()).getText();
        }
    }

    /**
     * Removes all runtime footer nodes, then puts back each cached label and separator whose
     * currency column is currently visible. The cache order keeps sale entries before purchase
     * entries.
     */
    private void onTableColumnVisible(List<CurrencyProperty> currencyList) {

        if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
            hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
        }

        for (Node node : currencyFooterNodes) {
            for (CurrencyProperty currency : currencyList) {
                // `endsWith` on the shared tail matches both a currency's label and its separator,
                // so each one is re-added only together with the visible column it belongs to.
                if (node.getId() != null && node.getId().endsWith(PREFIX_CLOSING_AMOUNT_BY_SALE + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbGroup.getVisibleLeafColumns(), COL_PREFIX_CLOSING_AMOUNT_BY_SALE + currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbFooter.getChildren().add(node);
                    }
                }

                if (node.getId() != null && node.getId().endsWith(PREFIX_CLOSING_AMOUNT_BY_PURCHASE + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbGroup.getVisibleLeafColumns(), COL_PREFIX_CLOSING_AMOUNT_BY_PURCHASE + currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbFooter.getChildren().add(node);
                    }
                }

            }
        }

    }

    /**
     * Counts visible currency columns of both price groups. The fixed columns have no id and the
     * parent headers' ids contain neither prefix, so none of them count.
     */
    private int countVisibleColumns(ObservableList<TableColumn<Map, ?>> columns) {
        int count = 0;
        for (TableColumn col : columns) {
            if (col.getId() != null && (col.getId().contains(COL_PREFIX_CLOSING_AMOUNT_BY_SALE) || col.getId().contains(COL_PREFIX_CLOSING_AMOUNT_BY_PURCHASE))) {

                if (col.isVisible()) {
                    count = count + 1;
                }
            }
        }
        return count;
    }
}
