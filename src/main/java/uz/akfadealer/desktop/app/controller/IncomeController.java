/*
 * Shows income for a date range in two linked tables: income per product group, and income per
 * product within the selected group, with one income column for each currency. A refresh button, a
 * screen start, or a return from the product history screen calls syncBase, which reloads the
 * group rows. Reloading the group rows triggers a listener that rebuilds the per-currency totals
 * in the footer. Selecting a group loads its products, and opening a product row navigates to its
 * history for the same dates. Column ids, footer label ids and row map keys all share the currency
 * sid as a suffix, which is how columns, footer cells and values are matched.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;

public class IncomeController extends NavigateScreen.Screen {
    /**
     * Supplies the group and product income rows as maps keyed by "sid", "name" and "income_" plus
     * a currency sid.
     */
    private ReportSaleService service = new ReportSaleService();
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
    private TableView<Map<String, Object>> tbGroup;
    @FXML
    private TableView<Map<String, Object>> tbProduct;
    @FXML
    private HBox hbGroupTotal;
    @FXML
    private HBox hbFooter;

    /*Properties*/
    private IntegerProperty defaultFooterSize = new SimpleIntegerProperty();
    /**
     * Holds the footer label and separator nodes built by the last listGroup rebuild, so
     * onTableColumnVisible can put them back after a column is shown again.
     */
    private ListProperty<Node> currencyFooterNodes = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Backs tbGroup directly, so replacing its contents redraws the table and fires the footer
     * listener set up in onCreate.
     */
    private ListProperty<Map<String, Object>> listGroup = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<Map<String, Object>> listProduct = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();

    // table view-larga moslab width qrniwlari uchun property
    private DoubleProperty amountProductWidthProperty = new SimpleDoubleProperty(0);
    /**
     * Fraction of the table width given to each currency column, as 0.24 divided by the currency
     * count; with 3 currencies and a 1000px table each column gets 1000 * 0.08 - 1 = 79px.
     */
    private DoubleProperty amountGroupWidthProperty = new SimpleDoubleProperty(0);
    /**
     * Combined width of the id and name columns of tbGroup, used to size hbGroupTotal so the
     * footer cells line up under the currency columns.
     */
    private DoubleProperty groupTotalWidthProperty = new SimpleDoubleProperty(0);

    private ListProperty<TableColumn<Map<String, Object>, String>> currencyProductTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<TableColumn<Map<String, Object>, String>> currencyGroupTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());


    /**
     * These prefixes plus a currency sid form the ids that tie columns, footer labels and map keys
     * together, for example the column "col_group_income_3", the label "lb_income_3" and the row
     * value "income_3".
     */
    private final String COL_PREFIX_PRODUCT_INCOME = "col_product_income_";
    private final String COL_PREFIX_GROUP_INCOME = "col_group_income_";
    private final String LB_PREFIX_INCOME = "lb_income_";
    private final String PREFIX_INCOME = "income_";

    public IncomeController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/income.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        // This currency list drives the footer totals and the initial width fraction; each table
        // builder fetches its own list for its columns.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        lblHeader.setText(StringConfig.getValue("menu.income"));

        // Both pickers start on today, so the first load covers today from start of day to end of
        // day.
        dpFromDate.setConverter(Time.converter);
        dpFromDate.setValue(LocalDate.now());
        dpToDate.setConverter(Time.converter);
        dpToDate.setValue(LocalDate.now());

        btnRefresh.setOnAction(event -> syncBase());

        // The tables must be built before the width binding below, because that binding reads
        // columns 0 and 1 of tbGroup.
        tableViewGroup(tbGroup);
        tableViewProduct(tbProduct);

        // tb-largali width larni bindlab qoyish
        groupTotalWidthProperty.bind(new DoubleBinding() {
            {
                // Depending on both visibility and width makes the sum recompute when the user
                // hides the id or name column from the table menu, not only when it is resized.
                bind(tbGroup.getColumns().get(0).visibleProperty(),
                     tbGroup.getColumns().get(1).visibleProperty());
                bind(tbGroup.getColumns().get(0).widthProperty(),
                     tbGroup.getColumns().get(1).widthProperty());
            }
            @Override
            protected double computeValue() {
                double value = 0;
                for (int i = 0; i < 2; i++) {
                    if (tbGroup.getColumns().get(i).isVisible()) {
                        value += tbGroup.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });
        hbGroupTotal.prefWidthProperty().bind(groupTotalWidthProperty);

        /*currency cell larni hcount ini olish*/
        defaultFooterSize.setValue(hbFooter.getChildren().size());
        // On each change to the group rows, sums every row's "income_" plus sid value per currency
        // code, with a missing value counting as zero. For two rows with 100 and 50 under one
        // currency, the footer shows 150.
        listGroup.addListener((observable, oldValue, newValue) -> {
            Map<String, BigDecimal> income = new HashMap<>();
            if (newValue != null) {
                if (!newValue.isEmpty()) {
                    for (Map map : newValue) {
                        for (CurrencyProperty currency : currencyList) {
                            String code = currency.getCode();

                            // Totals are keyed by currency code, while row values are read by sid.
                            income.put(code, income.getOrDefault(code, BigDecimal.ZERO)
                                    .add((BigDecimal) MapUtils.getObject(map, PREFIX_INCOME + currency.getSid(), BigDecimal.ZERO)));
                        }
                    }
                }
            }

            List<Node> footerSaleNodes = new ArrayList<>();
            for (CurrencyProperty currency : currencyList) {
                String code = currency.getCode();

                TableColumn incomeColumn = getTableColumn(tbGroup.getVisibleLeafColumns(),
                        COL_PREFIX_GROUP_INCOME + currency.getSid());
                // When there are no rows, income is empty, so income.get(code) hands null to
                // toAmount.
                Label lbIncome = new Label(CurrencyUtils.toAmount(income.get(code)));
                lbIncome.setId(LB_PREFIX_INCOME + currency.getSid());

                lbIncome.setAlignment(Pos.CENTER_RIGHT);
                lbIncome.getStyleClass().add("footer-box-cell-label");

                Separator sepV1 = new Separator(Orientation.VERTICAL);
                sepV1.setId("sep_income_" + currency.getSid());

                // Currencies whose group column is missing or hidden get a label sized by
                // fraction, but it is neither shown nor stored in currencyFooterNodes.
                if (incomeColumn == null || !incomeColumn.isVisible()) {
                    lbIncome.prefWidthProperty().bind(tbGroup.widthProperty().multiply(0.24/currencyList.size()).subtract(1));
                    continue;
                }
                // Binding to the column width keeps each footer total aligned under its column
                // while the user resizes it.
                lbIncome.prefWidthProperty().bind(incomeColumn.widthProperty());

                footerSaleNodes.addAll(Arrays.asList(lbIncome, sepV1));
            }
            // Drops the previously generated footer cells and the stored list before adding the
            // new ones, so repeated reloads do not stack duplicate totals.
            if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
                hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
                currencyFooterNodes.clear();
            }
            hbFooter.getChildren().addAll(footerSaleNodes);
            currencyFooterNodes.addAll(footerSaleNodes);

        });

        amountProductWidthProperty.setValue(0.24 / currencyList.size());
        amountGroupWidthProperty.setValue(0.24 / currencyList.size());
    }

    @Override
    public void onStart() {
        // Loads data each time the screen starts.
        syncBase();
    }

    @Override
    public void onDispose() {

    }

    @Override
    public void onScreenResult(final int requestCode, final int resultCode, final Bundle data) {
        // Request code 15 is the one productHistoryScreen passes, so only a return from that
        // screen with result code 0 reloads the data.
        if (requestCode == 15 && resultCode == 0) {
            syncBase();
        }
    }

    /**
     * Builds the id, name and nested per-currency income columns of the group table, binds it to
     * listGroup, and loads the matching products whenever the selected group changes.
     */
    private TableView<Map<String, Object>> tableViewGroup(TableView<Map<String, Object>> table) {
        final List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        // Rows without a sid show 0 instead of failing.
        colId.setCellValueFactory(param -> new SimpleLongProperty(Long.valueOf(MapUtils.getLong(param.getValue(), "sid", 0L))).asObject());
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(StringConfig.getValue("product.groupName"));
        colName.setCellValueFactory(param -> new SimpleStringProperty(MapUtils.getString(param.getValue(), "name", null)));
        colName.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.7).subtract(1));

        TableColumn<Map<String, Object>, String> colIncome = new TableColumn<>(StringConfig.getValue("label.income"));

        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));

            // Cell text is a formatted amount, so sorting parses it back to a number: spaces are
            // removed and commas turned into dots, so "1 234,50" compares as 1234.50.
            Comparator<String> comparing = Comparator.comparing(s -> new BigDecimal(s.replaceAll(" ", "").replaceAll(",", ".")));
            currencyCol.setComparator(comparing);

            // Multiplying by the shared property lets every currency column resize together when
            // the count of visible currency columns changes.
            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(amountGroupWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId(COL_PREFIX_GROUP_INCOME + currency.getSid());

            currencyCol.setCellValueFactory(param -> {
                if (param != null) {
                    return new SimpleObjectProperty<>(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(),
                            PREFIX_INCOME + currency.getSid())));
                }
                return null;
            });

            // When a currency column is shown or hidden, the width fraction is spread over the
            // visible currency columns. The column's footer label and separator are then removed
            // or put back; with two visible columns each gets 0.12 of the width.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbGroup.getVisibleLeafColumns());
                amountGroupWidthProperty.setValue(visibleCols == 0 ? 0.0 : 0.24 / visibleCols);

                if (!newValue) {
                    // Removes the nodes by their generated ids, so FXML footer children without
                    // these ids are left alone.
                    hbFooter.getChildren().removeIf(child -> child.getId() != null
                            && (child.getId().equals(LB_PREFIX_INCOME + currency.getSid()) || child.getId().equals("sep_income_" + currency.getSid())));
                } else {
                    onTableColumnVisible(currencyList);
                }
            });

            colIncome.getColumns().add(currencyCol);
            currencyGroupTableColumns.add(currencyCol);
        }

        table.getColumns().addAll(colId, colName, colIncome);
        table.setTableMenuButtonVisible(true);
        table.setItems(listGroup);
        // Deselecting passes 0 as the group sid, so the product table is still reloaded.
        table.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            syncProduct(newValue != null ? MapUtils.getLong((Map<String, Object>) newValue, "sid", 0L) : 0L);
        });

        return table;
    }

    /**
     * Builds the product table with the same column layout as the group table, bound to
     * listProduct, and opens a product's history on Enter or a primary double click.
     */
    private TableView<Map<String, Object>> tableViewProduct(TableView<Map<String, Object>> table) {
        final List<CurrencyProperty> currenyList = currencyService.getListCurrency();

        TableColumn<Map<String, Object>, Long> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(param -> (new SimpleLongProperty(MapUtils.getLong(param.getValue(), "sid"))).asObject());
        colId.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn<Map<String, Object>, String> colName = new TableColumn<>(StringConfig.getValue("product.name"));
        colName.setCellValueFactory(param -> new SimpleStringProperty(MapUtils.getString(param.getValue(), "name")));
        colName.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.7).subtract(1));

        TableColumn<Map<String, Object>, BigDecimal> colIncome = new TableColumn<>(StringConfig.getValue("label.income"));
        colIncome.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));

        for (CurrencyProperty currency : currenyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));

            Comparator<String> comparing = Comparator.comparing(s -> new BigDecimal(s.replaceAll(" ", "").replaceAll(",", ".")));
            currencyCol.setComparator(comparing);

            currencyCol.prefWidthProperty().bind(table.widthProperty().multiply(amountProductWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId(COL_PREFIX_PRODUCT_INCOME + currency.getSid());
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleObjectProperty<>(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(),
                            PREFIX_INCOME + currency.getSid())));
                }
                return null;
            });

            // Only the width fraction is recomputed here; the product table has no footer totals
            // to update.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int length = countVisibleColumns(tbProduct.getVisibleLeafColumns());

                amountProductWidthProperty.setValue((length != 0) ? 0.24 / length : 0);
            });

            colIncome.getColumns().add(currencyCol);
            currencyProductTableColumns.add(currencyCol);
        }

        table.getColumns().addAll(colId, colName, colIncome);

        table.setTableMenuButtonVisible(true);
        table.setItems(listProduct);
        table.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Takes the sid of the currently selected product row.
                productHistoryScreen(MapUtils.getLong(tbProduct.getSelectionModel().getSelectedItem(), "sid"));
            }
        });
        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                productHistoryScreen(MapUtils.getLong(tbProduct.getSelectionModel().getSelectedItem(), "sid"));
            }
        });

        return table;
    }

    /**
     * Widens the picked day to its start, so records from earlier that day are included.
     */
    private Date getFromDate() {
        return DateUtil.atStartOfDay(DateUtil.fromLocale(dpFromDate.getValue()));
    }

    /**
     * Widens the picked day to its end, so the whole last day is included.
     */
    private Date getToDate() {
        return DateUtil.atEndOfDay(DateUtil.fromLocale(dpToDate.getValue()));
    }

    /**
     * Runs on the JavaFX application thread, which may touch the tables, after any pending UI
     * events. Setting the group rows fires the footer rebuild, and then products are loaded for
     * whatever group is still selected, or for sid 0.
     */
    private void syncBase() {
        Platform.runLater(() -> {
            listGroup.clear();
            listGroup.setAll(service.incomeOnGroup(getFromDate(), getToDate()));
            tbGroup.scrollTo(0);

            Map<String, Object> selectedItem = tbGroup.getSelectionModel().getSelectedItem();
            syncProduct(selectedItem != null ? MapUtils.getLong(selectedItem, "sid", 0L) : 0L);
        });
    }

    private void productHistoryScreen(Long sid) {
        // Passes the current date range so the history screen shows the same period as this one.
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, ProductHistoryController.class,
                Bundle.create()
                        .put("product", sid)
                        .put("from_date", getFromDate())
                        .put("to_date", getToDate())
        );
        // The result comes back through onScreenResult with request code 15.
        startScreenForResult(intent, 15);
    }

    /**
     * Reloads products of one group for the current date range; like syncBase it is queued with
     * runLater and scrolls back to the first row.
     */
    private void syncProduct(long groupSid) {
        Platform.runLater(() -> {
            listProduct.clear();
            listProduct.setAll(service.incomeOnProduct(getFromDate(), getToDate(), groupSid));
            tbProduct.scrollTo(0);
        });
    }

    /**
     * Counts leaf columns whose id contains an income prefix: product income columns count as
     * found in the given list, while group income columns also need isVisible to be true. The
     * result is the divisor for the 0.24 width fraction.
     */
    private int countVisibleColumns(ObservableList<TableColumn<Map<String, Object>, ?>> columns) {
        int count = 0;
        for (TableColumn col : columns) {
            if (col.getId() != null) {
                if (col.getId().contains(COL_PREFIX_PRODUCT_INCOME)
                        || (col.getId().contains(COL_PREFIX_GROUP_INCOME) && col.isVisible())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Trims the footer back to its FXML children, then re-adds each stored node whose id ends with
     * "income_" plus a currency sid, and only if that currency's group column is currently
     * visible. Because ids end with that suffix, each label and its separator both match.
     */
    private void onTableColumnVisible(List<CurrencyProperty> currencyList) {
        if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
            hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
        }
        for (Node node : currencyFooterNodes) {
            for (CurrencyProperty currency : currencyList) {
                if (node.getId() != null && node.getId().endsWith(PREFIX_INCOME + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbGroup.getVisibleLeafColumns(),
                            COL_PREFIX_GROUP_INCOME + currency.getSid());
                    if (curCol != null && curCol.isVisible()) {
                        hbFooter.getChildren().add(node);
                    }
                }
            }
        }
    }

    /**
     * Linear search by column id among the given columns; returns null when none matches, which
     * callers treat like a hidden column.
     */
    private TableColumn getTableColumn(ObservableList<TableColumn<Map<String, Object>, ?>> columns, String fxId) {
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().equals(fxId)) {
                return col;
            }
        }
        return null;
    }
}
