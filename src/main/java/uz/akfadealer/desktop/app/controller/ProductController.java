/*
 * A JavaFX panel loads its layout from product.fxml and shows a paged product table, filtered by
 * search text, product group and two setting-presence filters. Selecting a product makes four
 * synchronize methods reload the rate, discount and price-discount tables and two per-product
 * quantity settings (minimum balance and maximum order). Bindings turn those two settings into the
 * enabled state of the quantity fields and the visible and enabled state of the save button. The
 * order of calls matters: the constructor's FXML load calls initialize, which must build the paged
 * table before any binding reads its selection model.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import uz.akfadealer.common.util.EnumUtil;
import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.property.PriceDiscountProperty;
import uz.akfadealer.desktop.app.property.ProductDiscountProperty;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.property.ProductRateProperty;
import uz.akfadealer.desktop.app.property.ProductSettingProperty;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.ProductGroupService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.TablePagination;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class ProductController extends AnchorPane {

    /**
     * Each panel instance creates its own services; productService supplies all product data and
     * saves settings, while dealerSettingService and dealerService are used only to decide whether
     * a setting type is enabled for the current dealer.
     */
    private ProductService productService = new ProductService();
    private ProductGroupService productGroupService = new ProductGroupService();
    private DealerSettingService dealerSettingService = new DealerSettingService();
    private DealerService dealerService = new DealerService();

    @FXML
    private TextField txtSearch;

    @FXML
    private ComboBox<ProductGroupProperty> cbGroup;

    @FXML
    private ComboBox<SettingTypeFilter> cbMinBalanceQty;

    @FXML
    private ComboBox<SettingTypeFilter> cbMaxOrderQty;

    @FXML
    private StackPane spProduct;
    /**
     * Not injected from FXML: tables() builds this paged table and initialize adds it to
     * spProduct, so it is null until tables() has run.
     */
    private TablePagination<ProductProperty> tbProduct;

    @FXML
    private TableView<ProductDiscountProperty> tbDiscounts;

    @FXML
    private TableColumn<ProductDiscountProperty, String> tcDFromDate;

    @FXML
    private TableColumn<ProductDiscountProperty, String> tcDToDate;

    @FXML
    private TableColumn<ProductDiscountProperty, String> tcDProcent;

    @FXML
    private TableView<PriceDiscountProperty> tbPriceDiscounts;

    @FXML
    private TableColumn<PriceDiscountProperty, String> tcPDFromDate;

    @FXML
    private TableColumn<PriceDiscountProperty, String> tcPDToDate;

    @FXML
    private TableColumn<PriceDiscountProperty, String> tcPDProcent;

    @FXML
    private TableView<ProductRateProperty> tbProductRates;

    @FXML
    private TableColumn<ProductRateProperty, String> tcPRDate;

    @FXML
    private TableColumn<ProductRateProperty, String> tcPRRate;

    @FXML
    private TextField tfMinBalanceQty;

    @FXML
    private TextField tfMaxOrderQty;

    @FXML
    private Button btnSaveProductSetting;

    /**
     * These hold the settings of the selected product and start as empty objects, so the bindings'
     * get().isExist() and get().getQtyValue() calls have an object to read before the first
     * synchronization.
     */
    private ObjectProperty<ProductSettingProperty> minBalanceQtyProperty = new SimpleObjectProperty<>(new ProductSettingProperty());
    private ObjectProperty<ProductSettingProperty> maxOrderQtyProperty = new SimpleObjectProperty<>(new ProductSettingProperty());

    /**
     * Accepts a non-zero-led integer with an optional dot and fraction ("12", "12.", "12.5"), "0."
     * with optional digits ("0.", "0.25"), or a lone "0"; rejects "05", ".5", "-1" and a second
     * dot. Trailing-dot forms pass so a number can be typed one character at a time.
     */
    private Pattern NUMBERS_WITH_DOT = Pattern.compile("[1-9]{1}[0-9]*[.]{0,1}[0-9]*|[0]{1}[.]{1}[0-9]*|[0]{1}");

    public ProductController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/product.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    public void initialize() {
        // Must run first, because the field bindings below subscribe to tbProduct's selection
        // model.
        tables();

        // The minimum-balance field is editable only when a product is selected, the dealer has
        // this setting type enabled, and no positive quantity is stored yet. Example: qty null or
        // 0 gives enabled; qty 5 gives locked. The initializer block makes the binding recompute
        // when the selection or the setting object changes.
        tfMinBalanceQty.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(minBalanceQtyProperty, tbProduct.getSelectionModel().selectedItemProperty());
            }

            @Override
            protected Boolean computeValue() {
                if (StringUtil.hasNull(tbProduct.getSelectionModel().getSelectedItem())) return true;

                if (!minBalanceQtyProperty.get().isExist()) return true;

                return !StringUtil.isNull(minBalanceQtyProperty.get().getQty()) && minBalanceQtyProperty.get().getQty().compareTo(BigDecimal.ZERO) > 0;
            }
        });

        // Same rule as the minimum-balance field, applied to the maximum-order setting.
        tfMaxOrderQty.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(maxOrderQtyProperty, tbProduct.getSelectionModel().selectedItemProperty());
            }

            @Override
            protected Boolean computeValue() {
                if (StringUtil.hasNull(tbProduct.getSelectionModel().getSelectedItem())) return true;

                if (!maxOrderQtyProperty.get().isExist()) return true;

                return !StringUtil.isNull(maxOrderQtyProperty.get().getQty()) && maxOrderQtyProperty.get().getQty().compareTo(BigDecimal.ZERO) > 0;
            }
        });

        // Each new setting object writes its quantity into the field; a null value becomes an
        // empty string. This also re-evaluates the save button's disabled binding.
        minBalanceQtyProperty.addListener((observable, oldValue, newValue) -> {
            tfMinBalanceQty.setText((newValue == null ? "" : newValue.getQtyValue()).toString());
        });

        maxOrderQtyProperty.addListener((observable, oldValue, newValue) -> {
            tfMaxOrderQty.setText((newValue == null ? "" : newValue.getQtyValue()).toString());
        });

        // Any edit that does not match the pattern is reverted to the previous text; empty text is
        // allowed so the field can be cleared. Example: typing a second dot after "1.2" restores
        // "1.2". The revert fires this listener again with the old, valid text, so it does not
        // loop.
        tfMinBalanceQty.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!StringUtil.isNullEmpty(newValue) && !NUMBERS_WITH_DOT.matcher(newValue).matches()) {
                tfMinBalanceQty.setText(oldValue);
            }
        });

        tfMaxOrderQty.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!StringUtil.isNullEmpty(newValue) && !NUMBERS_WITH_DOT.matcher(newValue).matches()) {
                tfMaxOrderQty.setText(oldValue);
            }
        });

        // The save button is shown only while at least one of the two quantity fields is editable.
        btnSaveProductSetting.visibleProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(tfMinBalanceQty.disableProperty(), tfMaxOrderQty.disableProperty());
            }

            @Override
            protected Boolean computeValue() {
                return !tfMinBalanceQty.isDisable() || !tfMaxOrderQty.isDisable();
            }
        });

        // The button stays disabled until the text differs from the stored quantities. The check
        // compares the quantity's string form with the field text, so any textual difference
        // counts as a change, even one with the same numeric value.
        btnSaveProductSetting.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(tfMinBalanceQty.textProperty(), tfMaxOrderQty.textProperty(), minBalanceQtyProperty, maxOrderQtyProperty);
            }

            @Override
            protected Boolean computeValue() {
                String minQty = minBalanceQtyProperty.get().getQtyValue().toString();
                String maxQty = maxOrderQtyProperty.get().getQtyValue().toString();
                return minQty.equals(tfMinBalanceQty.getText()) && maxQty.equals(tfMaxOrderQty.getText());
            }
        });

        // Date columns use the dd-MM-yyyy format; a missing row value yields null, which leaves
        // the cell blank.
        tcDFromDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getFromDate(), "dd-MM-yyyy"));
            }
            return null;
        });

        tcDToDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getToDate(), "dd-MM-yyyy"));
            }
            return null;
        });

        // Shows the percentage followed by " %".
        tcDProcent.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(param.getValue().getDiscountPercentages() + " %");
            }
            return null;
        });

        // Price-discount columns follow the same date and percentage format as the discount
        // columns.
        tcPDFromDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getFromDate(), "dd-MM-yyyy"));
            }
            return null;
        });

        tcPDToDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getToDate(), "dd-MM-yyyy"));
            }
            return null;
        });

        tcPDProcent.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(param.getValue().getPriceDiscount() + " %");
            }
            return null;
        });

        tcPRDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getDate(), "dd-MM-yyyy"));
            }
            return null;
        });

        // Each rate is formatted with its own currency, so rows in different currencies can appear
        // in the same table.
        tcPRRate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(CurrencyUtils.toCurrency(param.getValue().getRate(), param.getValue().getCurrency()));
            }
            return null;
        });

        // Rows are reused for different items as the table scrolls, so the passive style class has
        // to be removed for empty and non-passive items as well as added for passive ones. The
        // contains check keeps the class from being added twice to the same row.
        tbDiscounts.setRowFactory(table -> new TableRow<ProductDiscountProperty>() {
            @Override
            protected void updateItem(ProductDiscountProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                    getStyleClass().remove("invoice-passive");
                } else if (item.getStatus() == EntityStatus.PASSIVE) {
                    if (!getStyleClass().contains("invoice-passive")) {
                        getStyleClass().add("invoice-passive");
                    }
                } else {
                    setStyle("");
                    getStyleClass().remove("invoice-passive");
                }
            }
        });

        // Same passive-row styling for the price-discount table.
        tbPriceDiscounts.setRowFactory(table -> new TableRow<PriceDiscountProperty>() {
            @Override
            protected void updateItem(PriceDiscountProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                    getStyleClass().remove("invoice-passive");
                } else if (item.getStatus() == EntityStatus.PASSIVE) {
                    if (!getStyleClass().contains("invoice-passive")) {
                        getStyleClass().add("invoice-passive");
                    }
                } else {
                    setStyle("");
                    getStyleClass().remove("invoice-passive");
                }
            }
        });

        // Same passive-row styling for the rate table.
        tbProductRates.setRowFactory(table -> new TableRow<ProductRateProperty>() {
            @Override
            protected void updateItem(ProductRateProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                    getStyleClass().remove("invoice-passive");
                } else if (item.getStatus() == EntityStatus.PASSIVE) {
                    if (!getStyleClass().contains("invoice-passive")) {
                        getStyleClass().add("invoice-passive");
                    }
                } else {
                    setStyle("");
                    getStyleClass().remove("invoice-passive");
                }
            }
        });

        // The paged product table fills the placeholder pane declared in the layout.
        spProduct.getChildren().addAll(tbProduct);

        combos();
    }

    /**
     * reload() reads getParam again, so the current filter values are applied.
     */
    @FXML
    void filterAction(ActionEvent event) {
        tbProduct.reload();
    }

    /**
     * All filters are reset before the reload so that getParam sees empty text and null
     * selections.
     */
    @FXML
    void clearAction(ActionEvent event) {
        txtSearch.setText("");
        cbGroup.setValue(null);
        cbMinBalanceQty.setValue(null);
        cbMaxOrderQty.setValue(null);
        tbProduct.reload();
    }

    /**
     * Only enabled fields are saved, and unparsable or empty text is saved as zero through the
     * BigDecimal.ZERO fallback. Nothing happens when no product is selected.
     */
    @FXML
    void saveProductSetting(ActionEvent event) {
        ProductProperty property = tbProduct.getSelectionModel().getSelectedItem();

        if (property != null) {
            if (!tfMinBalanceQty.isDisable()) {
                productService.saveProductSetting(
                        property.getSid(),
                        StringUtil.strToBigDecimal(tfMinBalanceQty.getText(), BigDecimal.ZERO),
                        TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT
                );
            }

            if (!tfMaxOrderQty.isDisable()) {
                productService.saveProductSetting(
                        property.getSid(),
                        StringUtil.strToBigDecimal(tfMaxOrderQty.getText(), BigDecimal.ZERO),
                        TdealerSetting.SettingType.MAX_QTY_FOR_ORDER_BY_PRODUCT
                );
            }

            // Reloading the settings after a save lets the bindings lock any field that now holds
            // a positive quantity and disable the save button again.
            if (!tfMinBalanceQty.isDisable() || !tfMaxOrderQty.isDisable()) {
                synchronizeProductSetting(property);
                Note.info("Product Settings save successfully!!!");
            }
        }
    }

    /**
     * Builds the paged product table, with anonymous overrides that supply the filter parameters
     * and fetch each page.
     */
    private void tables() {
        tbProduct = new TablePagination<ProductProperty>(tableViewProduct()) {
            @Override
            protected Map<String, Object> getParam() {
                Map<String, Object> param = new HashMap<>();
                param.put("name", txtSearch.getText());
                param.put("groupSid", cbGroup.getSelectionModel().getSelectedItem() != null ? cbGroup.getSelectionModel().getSelectedItem().getSid() : null);
                param.put("minSettingType", cbMinBalanceQty.getSelectionModel().getSelectedItem());
                param.put("maxSettingType", cbMaxOrderQty.getSelectionModel().getSelectedItem());
                return param;
            }

            @Override
            protected DataGrid<ProductProperty> getData(Map<String, Object> param, int page, int rows) {
                synchronizeProductSetting(null);
                synchronizeProductRates(null);
                synchronizeDiscount(null);
                synchronizePriceDiscount(null);
                return productService.datagrid(param, page, rows);
            }
        };
    }

    /**
     * Column widths are fractions of the table width that add up to 1.0 (0.05 + 0.3 + 0.2 + 0.1 +
     * 0.15 + 4 × 0.05). Subtracting 1 from each column makes the nine columns together 9 pixels
     * narrower than the table.
     */
    private TableView<ProductProperty> tableViewProduct() {
        TableView<ProductProperty> table = new TableView<>();

        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<ProductProperty, Long>("sid"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn colName = new TableColumn(StringConfig.getValue("product.name"));
        colName.setCellValueFactory(new PropertyValueFactory<ProductProperty, String>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.3).subtract(1));

        TableColumn colGroupName = new TableColumn(StringConfig.getValue("product.groupName"));
        // Group and unit columns show the related object's name property, or a blank cell when the
        // relation is null.
        colGroupName.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, Object>, ObservableValue>) param -> param.getValue().getGroup() != null ? param.getValue().getGroup().nameProperty() : null);
        colGroupName.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));

        TableColumn colRateDate = new TableColumn(StringConfig.getValue("product.priceFrom"));
        // Price-from and price columns read the product's attached rate and stay blank when the
        // product has none.
        colRateDate.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, String>, ObservableValue<String>>) param -> {
            if (param.getValue() != null && param.getValue().getRate() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getRate().getDate(), "dd-MM-yyyy"));
            }
            return null;
        });
        colRateDate.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        TableColumn colRate = new TableColumn(StringConfig.getValue("product.price"));
        colRate.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, String>, ObservableValue<String>>) param -> {
            if (param.getValue() != null && param.getValue().getRate() != null) {
                return new SimpleStringProperty(CurrencyUtils.toCurrency(param.getValue().getRate().getRate(), param.getValue().getRate().getCurrency()));
            }
            return null;
        });
        colRate.prefWidthProperty().bind(table.widthProperty().multiply(0.15).subtract(1));
        colRate.setStyle("-fx-alignment: CENTER-RIGHT;");

        TableColumn colBaseUnit = new TableColumn(StringConfig.getValue("product.baseUnit"));
        colBaseUnit.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, Object>, ObservableValue>) param -> param.getValue().getBaseUnit() != null ? param.getValue().getBaseUnit().nameProperty() : null);
        colBaseUnit.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn colAlternateUnit = new TableColumn(StringConfig.getValue("product.alternateUnit"));
        colAlternateUnit.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, Object>, ObservableValue>) param -> param.getValue().getAlternateUnit() != null ? param.getValue().getAlternateUnit().nameProperty() : null);
        colAlternateUnit.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn colBaseUnitVal = new TableColumn(StringConfig.getValue("product.baseUnitVal"));
        colBaseUnitVal.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, Object>, ObservableValue>) param -> param.getValue().baseUnitValProperty());
        colBaseUnitVal.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        TableColumn colAlternateUnitVal = new TableColumn(StringConfig.getValue("product.alternateUnitVal"));
        colAlternateUnitVal.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ProductProperty, Object>, ObservableValue>) param -> param.getValue().alternateUnitValProperty());
        colAlternateUnitVal.prefWidthProperty().bind(table.widthProperty().multiply(0.05).subtract(1));

        table.getColumns().addAll(colId, colName, colGroupName, colRateDate, colRate, colBaseUnit, colAlternateUnit, colBaseUnitVal, colAlternateUnitVal);
        table.setTableMenuButtonVisible(true);

        // Every selection change, including a change to null when the items are replaced, reloads
        // all four side panes for the new product.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            synchronizeProductSetting(newValue);
            synchronizeProductRates(newValue);
            synchronizeDiscount(newValue);
            synchronizePriceDiscount(newValue);
        });

        return table;
    }

    /**
     * A missing product or a missing stored setting is replaced by an empty
     * ProductSettingProperty. Its exist flag comes from the dealer-level setting and does not
     * depend on the product. Setting both properties drives the field texts, the field bindings
     * and the save button.
     */
    private void synchronizeProductSetting(ProductProperty property) {
        ProductSettingProperty minQty = property != null ? productService.getProductSetting(property.getSid(), TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT) : null;
        minQty = StringUtil.orElse(minQty, new ProductSettingProperty());
        minQty.setExist(dealerSettingService.exist(dealerService.getDealer().getSid(), TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT));

        ProductSettingProperty maxQty = property != null ? productService.getProductSetting(property.getSid(), TdealerSetting.SettingType.MAX_QTY_FOR_ORDER_BY_PRODUCT) : null;
        maxQty = StringUtil.orElse(maxQty, new ProductSettingProperty());
        maxQty.setExist(dealerSettingService.exist(dealerService.getDealer().getSid(), TdealerSetting.SettingType.MAX_QTY_FOR_ORDER_BY_PRODUCT));

        minBalanceQtyProperty.set(minQty);
        maxOrderQtyProperty.set(maxQty);
    }

    /**
     * A null product gives an empty list. refresh() makes the rows run updateItem again so the
     * passive styling matches the new items.
     */
    private void synchronizeProductRates(ProductProperty property) {
        List<ProductRateProperty> list = property != null ? productService.listProductRates(property.getSid()) : new ArrayList<ProductRateProperty>();
        tbProductRates.setItems(FXCollections.observableArrayList(list));
        tbProductRates.refresh();
    }

    /**
     * Same pattern for the discount table: a null product gives an empty list, followed by a
     * refresh.
     */
    private void synchronizeDiscount(ProductProperty property) {
        List<ProductDiscountProperty> list = property != null ? productService.listDiscount(property.getSid()) : new ArrayList<ProductDiscountProperty>();
        tbDiscounts.setItems(FXCollections.observableArrayList(list));
        tbDiscounts.refresh();
    }

    /**
     * Same pattern for the price-discount table: a null product gives an empty list, followed by a
     * refresh.
     */
    private void synchronizePriceDiscount(ProductProperty property) {
        List<PriceDiscountProperty> list = property != null ? productService.listPriceDiscount(property.getSid()) : new ArrayList<PriceDiscountProperty>();
        tbPriceDiscounts.setItems(FXCollections.observableArrayList(list));
        tbPriceDiscounts.refresh();
    }

    /**
     * The group combo starts with no items; the autocomplete fills it from
     * productGroupService.list(text) and ignores the limit argument. Its setup is deferred with
     * runLater to a later pulse on the FX thread. selected() does nothing, because getParam reads
     * the chosen group only when filtering.
     */
    private void combos() {
        cbGroup.setItems(FXCollections.observableArrayList());
        cbGroup.setCellFactory(listView -> new MyComboBoxItem<ProductGroupProperty>());
        cbGroup.setButtonCell(new MyComboBoxItem<ProductGroupProperty>());
        cbGroup.setConverter(new MyComboBoxConverter<ProductGroupProperty>());

        Platform.runLater(() -> {
            new ComboBoxAutoComplete<ProductGroupProperty>(cbGroup, new ComboBoxAutoCompleteListener<ProductGroupProperty>() {
                @Override
                public List<ProductGroupProperty> load(String text, int limit) {
                    return productGroupService.list(text);
                }

                @Override
                public void selected(ProductGroupProperty item) {

                }
            });
        });

        // Both setting filters offer every SettingTypeFilter constant; leaving one unselected
        // passes null to the query.
        cbMinBalanceQty.setItems(FXCollections.observableArrayList(SettingTypeFilter.values()));
        cbMinBalanceQty.setCellFactory(listView -> new MyComboBoxItem<SettingTypeFilter>());
        cbMinBalanceQty.setButtonCell(new MyComboBoxItem<SettingTypeFilter>());
        cbMinBalanceQty.setConverter(new MyComboBoxConverter<SettingTypeFilter>());

        cbMaxOrderQty.setItems(FXCollections.observableArrayList(SettingTypeFilter.values()));
        cbMaxOrderQty.setCellFactory(listView -> new MyComboBoxItem<SettingTypeFilter>());
        cbMaxOrderQty.setButtonCell(new MyComboBoxItem<SettingTypeFilter>());
        cbMaxOrderQty.setConverter(new MyComboBoxConverter<SettingTypeFilter>());
    }

    /**
     * Items for the two setting-presence filter combos; each label is looked up through EnumUtil
     * in the same resource bundle the layout uses.
     */
    public enum SettingTypeFilter implements MyComboBoxObject {
        ALL, EXISTS, NOT_EXISTS;

        @Override
        public String nameWithLocale() {
            return EnumUtil.create(this, StringConfig.getPropertiesFromResource()).getText();
        }
    }
}
