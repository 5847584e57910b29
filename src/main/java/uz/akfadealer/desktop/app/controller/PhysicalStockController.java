/*
 * Runs a JavaFX screen that records a physical stock count as an invoice. Each item stores the gap
 * between the counted quantity and the system stock, plus that gap's sign, and is priced from the
 * dealer's income percent. The user picks a product group and a product from a table or from an
 * autocomplete combo, and enters the count in a dialog. The first item fixes the currency pair,
 * and the last rate between that pair is loaded for the chosen date. onCreate wires property
 * listeners so that changes to type, date, currency, rate and list emptiness cascade, and onStart
 * then feeds them an existing or new invoice. saveOrder sends the live items together with the
 * removed ones.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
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
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.model.RateModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ProductGroupService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.BigDecimalUtils;
import uz.akfadealer.desktop.common.util.CommonUtils;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.ProductComboBoxItem;
import uz.akfadealer.desktop.common.widgets.dialogs.AddProductToInvoiceDialog;

/**
 * Screen hooks onCreate, onStart, onResume, onPaused and onDispose come from
 * NavigateScreen.Screen. The FXML fields below are injected during the constructor's load, before
 * initialize and the other hooks touch them.
 */
public class PhysicalStockController extends NavigateScreen.Screen {

    @FXML
    private Label lbClientBalance;
    @FXML
    private Label lblGrandTotal;
    @FXML
    private Label lblHeader;
    @FXML
    private ComboBox<ProductProperty> cbProduct;
    @FXML
    private GridPane formScreen;
    @FXML
    private DatePicker dpDate;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnAddClient;
    @FXML
    private Button btnBack;

    @FXML
    private TableView<ProductGroupProperty> tbGroup;
    @FXML
    private TableView<ProductProperty> tbProduct;
    @FXML
    private TableColumn tcProductName;
    @FXML
    private TableColumn tcProductQuantity;
    @FXML
    private TableColumn<ProductProperty, String> tcProductRate;

    @FXML
    private TableView<InvoiceItemProperty> tbStock;
    @FXML
    private TableColumn<InvoiceItemProperty, String> colStockProduct;
    @FXML
    private TableColumn<InvoiceItemProperty, BigDecimal> colStockTotal;
    @FXML
    private TableColumn<InvoiceItemProperty, String> colStockRate;
    @FXML
    private TableColumn<InvoiceItemProperty, BigDecimal> colStockDifference;
    @FXML
    private TableColumn<InvoiceItemProperty, BigDecimal> colStockActualQuantity;

    @FXML
    private TableColumn<InvoiceItemProperty, BigDecimal> colStockQuantity;

    @FXML
    private ComboBox<Invoice.Type> cbInvoiceType;

    /**
     * Rows of the product table: products of the selected group that are not yet on the invoice.
     * Products leave when added and may return when their item is deleted.
     */
    private ListProperty<ProductProperty> tableProducts =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Item list of the product combo. It is cleared each time the autocomplete is rebuilt for a
     * new invoice type.
     */
    private ListProperty<ProductProperty> comboProducts =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<ProductGroupProperty> productGroups =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Backs the stock table. The invoice listener replaces it with the current invoice's own item
     * list, so adding or removing rows changes that invoice's items directly.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Items that were already stored and were deleted during editing. They leave the table but are
     * appended to the saved item list so their DELETED status reaches the service.
     */
    private ListProperty<InvoiceItemProperty> deletedItems =
            new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * The invoice being edited. Setting it fires the listener in onCreate that copies its type,
     * date and items into the screen state.
     */
    private ObjectProperty<InvoiceProperty> invoice = new SimpleObjectProperty();
    /**
     * The currency pair every item must share. addProduct sets it from the first product added,
     * and both values are reset to null once the item list becomes empty.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrency = new SimpleObjectProperty<>();
    /**
     * Latest rate between currency and altCurrency at the invoice date, loaded by
     * synchronizedLastCurrencyRate. Pricing and the currency-value fields of items all read it, so
     * it must be loaded before an item is added.
     */
    private ObjectProperty<CurrencyRateProperty> currencyRate = new SimpleObjectProperty<>();
    /**
     * Invoice date as a java.util.Date, kept in step with the date picker through the picker's
     * value listener.
     */
    private ObjectProperty<Date> invoiceDate = new SimpleObjectProperty<>(new Date());
    private ObjectProperty<ProductGroupProperty> selectedProductGroup = new SimpleObjectProperty<>();
    private ObjectProperty<Invoice.Type> invoiceType = new SimpleObjectProperty<>();
    private StringProperty grandTotal = new SimpleStringProperty();

    /**
     * True until the date picker's first value change. That first change only sets the date and
     * skips repricing the items.
     */
    private BooleanProperty isFirstSelectDate = new SimpleBooleanProperty(true);

    /**
     * Keys read from the navigation intent in onStart: INVOICE carries a Long id, while CURRENCY
     * and ALT_CURRENCY carry CurrencyProperty values. INVOICE_TYPE is not read by this class.
     */
    public static final String INVOICE_TYPE = "invoiceType";
    public static final String INVOICE = "invoice";
    public static final String CURRENCY = "currency";
    public static final String ALT_CURRENCY = "altCurrency";

    private ProductService productService = new ProductService();
    private ProductGroupService productGroupService = new ProductGroupService();
    private DealerClientService clientService = new DealerClientService();
    private CurrencyService currencyService = new CurrencyService();
    private InvoiceService invoiceService = new InvoiceService();
    private DealerService dealerService = new DealerService();

    /**
     * Loads the FXML with this object as both controller and root, using the string resources for
     * localisation. A load failure is shown to the user as an error message and is not rethrown,
     * so the injected fields stay null.
     */
    public PhysicalStockController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass()
                    .getResource("/view/physical_stock.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setController(this);
            fxml.setRoot(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Called by FXMLLoader after injection; only fixes the width of the invoice type combo.
     */
    @FXML
    public void initialize() {
        cbInvoiceType.setPrefWidth(250);
    }

    /**
     * Linear scan that returns the first item whose isOwn accepts the product, or null when none
     * does. This test decides both whether a product is hidden from the table and whether
     * addOrEdit edits an item or adds a new one.
     */
    private InvoiceItemProperty findInvoiceItem(ProductProperty product) {
        for (InvoiceItemProperty item : invoiceItems) {
            if (item.isOwn(product)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Rebuilds the product autocomplete on the FX thread after the invoice type changes. Each
     * query uses the current date and type, so fresh results reflect those values.
     */
    private void synchronizedComboProduct() {
        Platform.runLater(() -> {
            comboProducts.clear();
            new ComboBoxAutoComplete<>(cbProduct, new ComboBoxAutoCompleteListener<ProductProperty>() {
                @Override
                public List<ProductProperty> load(String text, int limit) {
                    // The fetch is capped at 200 rows regardless of the limit the widget passes
                    // in.
                    return productService.listWithRate(invoiceDate.get(), text, invoiceType.get(), null, 200);
                }

                @Override
                public void selected(ProductProperty item) {
                    // Picking a suggestion adds or edits that product, then empties the combo and
                    // returns focus to it so the next product can be typed straight away.
                    requestFocus();
                    addOrEdit(item);
                    cbProduct.setValue(null);
                    cbProduct.requestFocus();
                }
            });
            cbProduct.setButtonCell(new ProductComboBoxItem());
        });
    }

    /**
     * Reloads the product table for the selected group at the current date and invoice type. With
     * no group selected the table is simply left empty.
     */
    private void synchronizedTableProduct() {
        Long groupSid = selectedProductGroup.get() != null ? selectedProductGroup.get().getSid() : null;
        tableProducts.clear();
        if (groupSid != null) {
            List<ProductProperty> properties = productService
                    .tableWithRate(invoiceDate.get(), groupSid, null, invoiceType.get());
            List<ProductProperty> newProducts = new ArrayList<>(properties);
            // Filters out products already on the invoice, so the same product cannot be added
            // twice from the table. For example, if 5 products load and 2 are on the invoice, 3
            // rows are shown.
            properties.forEach(productProperty -> {
                if (findInvoiceItem(productProperty) != null) {
                    newProducts.remove(productProperty);
                }
            });
            tableProducts.setAll(newProducts);
            tbProduct.scrollTo(0);
        }
    }

    /**
     * Refills the group table on the FX thread with the groups the service returns for the current
     * invoice type.
     */
    private void synchronizedProductGroup() {
        Platform.runLater(() -> {
            productGroups.clear();
            productGroups.setAll(productGroupService.invoiceGroups(invoiceType.get()));
        });
    }

    /**
     * Looks up the last rate from currency to altCurrency on or for the invoice date. It does
     * nothing until the date and both currencies are known, so a listener that fires while only
     * one currency is set leaves the rate unchanged.
     */
    private void synchronizedLastCurrencyRate() {
        if ((currency.get() != null) && (invoiceDate.get() != null) && (altCurrency.get() != null)) {
            currencyRate.setValue(currencyService
                    .getLastCurrencyRate(invoiceDate.get(), currency.get().getSid(), altCurrency.get().getSid()));
        }
    }

    /**
     * Called right after an item is added, to drop the matching product row from the table.
     */
    private void clearExistingProducts() {
        tableProducts.removeIf(productProperty -> findInvoiceItem(productProperty) != null);
    }

    /**
     * Writes the screen state into the invoice and either updates it (when it has an id) or
     * inserts it. An update closes the screen; an insert resets the screen for a new count.
     */
    public void saveOrder() {
        // The user needs change access for both the stored date and the newly chosen date. This
        // blocks moving an invoice into, or out of, a period the user may not change.
        if (!AppManager.getInstance().getLoggedUser().hasAccessToChangeData(invoice.get().getDate(), dealerService.getCurrentTime())
                || !AppManager.getInstance().getLoggedUser().hasAccessToChangeData(invoiceDate.get(), dealerService.getCurrentTime())) {
            Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        invoice.get().setDate(invoiceDate.get());
        // A copy of the table's list is saved, so the deleted items added to it stay off the table.
        invoice.get().setItems(FXCollections.observableArrayList(invoiceItems.get()));
        invoice.get().setType(invoiceType.get());
        // Removed stored items travel only in the saved copy, so the service can mark them deleted
        // while the table never shows them.
        if (deletedItems.get().size() > 0) {
            invoice.get().getItems().addAll(deletedItems.get());
        }
        try {
            CurrencyRateProperty cr = currencyRate.get();
            // Fills in each item's currency values from the current rate. If the rate converts A
            // to B at 12500, an item priced in A gets currencyVal 1 and altCurrencyVal 12500, and
            // any other item gets the reverse. A null rate throws here and ends up in the catch
            // below.
            invoice.get().getItems().forEach(item -> {
                if (item.getCurrency().getSid() == cr.getFromCurrency().getSid()) {
                    item.setCurrencyVal(BigDecimal.ONE);
                    item.setAltCurrencyVal(cr.getRate());
                } else {
                    item.setCurrencyVal(cr.getRate());
                    item.setAltCurrencyVal(BigDecimal.ONE);
                }
            });
            // A positive id means the invoice is already stored. Such an invoice is updated with
            // the editing user and time, and the screen closes only if the update succeeds.
            if (invoice.get().getId() > 0) {
                invoice.get().setUpdatedUser(AppManager.getInstance().getLoggedUser());
                invoice.get().setUpdated(new Date());
                if (invoiceService.updateInvoice(invoice.get())) {
                    Note.info(StringConfig.getValue("text.updated"));
                    finish(0);
                } else {
                    Note.error(StringConfig.getValue("err.db.saveOrUpdate"));
                }
            } else {
                invoice.get().setCreatedUser(AppManager.getInstance().getLoggedUser());
                Long id = invoiceService.saveInvoice(invoice.get());
                if (id != null && id > 0) {
                    Note.info(StringConfig.getValue("text.created"));
                    // After an insert, a fresh invoice of the same type dated now is set. Its
                    // listener rebinds the date, the items and the grand total, and clear() then
                    // resets the selections and deletedItems.
                    InvoiceProperty newInvoice = new InvoiceProperty();
                    newInvoice.setType(invoiceType.get());
                    newInvoice.setDate(new Date());
                    invoice.setValue(newInvoice);
                    clear();
                } else {
                    Note.error(StringConfig.getValue("err.db.insert"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Note.error(ex.getMessage());
        }
        // Points the invoice back at the live table list instead of the saved copy, so later edits
        // and a repeated save work on what the table shows and leave out the deleted items.
        invoice.get().setItems(invoiceItems.get());
        // Clearing the currency lets the next entry set a new pair, and this runs only once no
        // items remain.
        if (invoiceItems.isEmpty()) {
            currency.setValue(null);
        }
    }

    /**
     * Resets the inputs to a blank state. Setting today's date fires the picker listener, which
     * updates invoiceDate and may reprice the items already present.
     */
    private void clear() {
        dpDate.setValue(LocalDate.now());
        cbProduct.getSelectionModel().clearSelection();
        tableProducts.clear();
        selectedProductGroup.setValue(null);
        tbGroup.getSelectionModel().clearSelection();
        tbProduct.getSelectionModel().clearSelection();
        deletedItems.clear();
    }

    /**
     * Runs each time the screen is shown. clear() goes first so that the invoice set afterwards
     * supplies the final date and items.
     */
    @Override
    public void onStart() {
        clear();

        // An id in the intent opens that stored invoice for editing. Delete and Back are shown,
        // and the type is locked to the invoice's own type.
        if (getIntent().getBundle().has(INVOICE) && getIntent().get(INVOICE) instanceof Long) {
            Long id = (Long) getIntent().get(INVOICE);
            InvoiceProperty existingInvoice = invoiceService.getInvoice(id);
            invoice.setValue(existingInvoice);
            btnDelete.setVisible(true);
            btnBack.setVisible(true);
            if (existingInvoice.getType() != null) {
                cbInvoiceType.getSelectionModel().select(existingInvoice.getType());
                invoiceType.set(existingInvoice.getType());
            }
            cbInvoiceType.setDisable(true);
        } else {
            // With no id, a new invoice is created. Its listener first sets the type to
            // ACTUAL_BALANCE_FULL, and selecting ACTUAL_BALANCE_PARTIAL in the combo then
            // overrides it through the selection listener, so a new count starts as partial.
            InvoiceProperty invoiceProperty = new InvoiceProperty();
            invoiceProperty.setType(Invoice.Type.ACTUAL_BALANCE_FULL);
            btnDelete.setVisible(false);
            invoiceProperty.setDate(new Date());
            invoice.setValue(invoiceProperty);
            btnBack.setVisible(false);
            cbInvoiceType.getSelectionModel().select(Invoice.Type.ACTUAL_BALANCE_PARTIAL);
            invoiceType.set(Invoice.Type.ACTUAL_BALANCE_PARTIAL);
            cbInvoiceType.setDisable(false);
        }

        // A currency passed in the intent sets the pair up front. If it is absent, the first
        // product added decides the pair.
        if (getIntent().getBundle().has(CURRENCY) && getIntent().get(CURRENCY) instanceof CurrencyProperty) {
            currency.setValue((CurrencyProperty) getIntent().getBundle().get(CURRENCY));
        }

        if (getIntent().getBundle().has(ALT_CURRENCY) && getIntent().get(ALT_CURRENCY) instanceof CurrencyProperty) {
            altCurrency.setValue((CurrencyProperty) getIntent().getBundle().get(ALT_CURRENCY));
        }
    }

    /**
     * After a yes answer, marks the invoice and every item currently on it as DELETED and
     * unsynced, then sends them through updateInvoice. The screen closes only on success.
     */
    private void deleteInvoice() {
        Dialog.Answer response = Message.confirm(StringConfig.getValue("invoice.delete.confirm") + " ?");
        if (response == Dialog.Answer.YES) {
            setInvoiceStatus(EntityStatus.DELETED);
            invoiceItems.forEach(invoiceItemProperty -> {
                invoiceItemProperty.setStatus(EntityStatus.DELETED);
                invoiceItemProperty.setSynced(false);
            });
            try {
                if (invoiceService.updateInvoice(this.invoice.get())) {
                    Note.info(StringConfig.getValue("text.deleted"));
                    finish(0);
                } else {
                    Note.info(StringConfig.getValue("err.db.delete"));
                }
            } catch (Exception ex) {
                Note.error(ex.getMessage());
            }
        }
    }

    /**
     * Binds the collections to the controls and builds the three tables, then installs the
     * listeners that link the screen's properties. Everything onStart sets depends on these
     * listeners.
     */
    @Override
    public void onCreate() {
        //default binding according to collection
        tbProduct.setItems(tableProducts);
        tbGroup.setItems(productGroups);
        cbProduct.setItems(comboProducts);
        tbStock.setItems(invoiceItems);
        dpDate.setConverter(Time.converter);
        initializeInvoiceItemTable();
        initializeGroupTable();
        initializeProductTable();

        // Each picker change updates invoiceDate, and through its listener the rate. Every change
        // after the first also reprices all items at the new date.
        dpDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            invoiceDate.setValue(DateUtil.fromLocaleOrNow(newValue));
            if (!isFirstSelectDate.get()) {
                changeRateInvoice();
            } else {
                isFirstSelectDate.set(false);
            }
        });
        // The header shows the type title and, for a stored invoice, an edit suffix formatted with
        // its id. It is empty while no type is set.
        lblHeader.textProperty().bind(EasyBind.combine(invoice, invoiceType, (invoiceProperty, type) -> {
            if (type == null)
                return "";
            String title = type.getTitle();
            if (invoiceProperty != null && invoiceProperty.getId() > 0) {
                title += StringConfig.formatValue("invoice.edit.header.actual", invoiceProperty.getId());
            }
            return title;
        }));

        lblGrandTotal.textProperty().bind(grandTotal);
        cbProduct.setCellFactory(param -> new ProductComboBoxItem());
        cbProduct.setButtonCell(new ProductComboBoxItem());
        cbProduct.setConverter(new MyComboBoxConverter<>());
        btnDelete.setOnAction(event -> deleteInvoice());
        btnSave.setOnAction(event -> saveOrder());
        // Save stays disabled while there are no items, which also keeps saveOrder from running
        // with an empty list.
        btnSave.disableProperty().bind(invoiceItems.emptyProperty());
        btnBack.setOnAction(event -> finish(0));

        //let's make listeners to update and sync with bounded values
        selectedProductGroup.addListener((observable, oldValue, newValue) -> {
            // Reloads the product table when a group is first chosen or when the group's sid
            // changes. Clearing the selection to null leaves the rows as they are.
            if (oldValue == null || ((newValue != null) && (oldValue.getSid() != newValue.getSid()))) {
                synchronizedTableProduct();
            }
        });
        // Copies a newly set invoice into the screen: its type, its date (today if it has none),
        // and its item list as the live table list.
        invoice.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                InvoiceProperty newInvoice = newValue;
                invoiceType.setValue(newInvoice.getType());
                dpDate.setValue(DateUtil.toLocaleOrNow(newInvoice.getDate()));
                invoiceItems.setValue(newInvoice.getItems());
                // Rebinding replaces the previous invoice's binding. The total is that invoice's
                // product total with differences, formatted in the current currency.
                grandTotal.bind(EasyBind
                        .combine(newInvoice.productTotalWithDifference(), currency, CurrencyUtils::toCurrency));
            }
        });

        // Group list and autocomplete depend on the type, so both are reloaded whenever it
        // actually changes.
        invoiceType.addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || ((newValue != null) && (oldValue != newValue))) {
                synchronizedProductGroup();
                synchronizedComboProduct();
            }
        });

        // Only the two balance types can be chosen here. Selecting one pushes it into invoiceType
        // through the listener below.
        cbInvoiceType.getItems().addAll(
                Invoice.Type.ACTUAL_BALANCE_FULL,
                Invoice.Type.ACTUAL_BALANCE_PARTIAL
        );

        cbInvoiceType.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            invoiceType.set(newValue);
        }));

        // Rate reload on a changed date. oldValue starts as the date captured at construction, so
        // it is never null on the first change.
        invoiceDate.addListener((observable, oldValue, newValue) -> {
            if (newValue.compareTo(oldValue) != 0) {
                synchronizedLastCurrencyRate();
            }
        });
        // A new currency, or one with a different sid, reloads the rate. Setting it to null does
        // not.
        currency.addListener((observable, oldValue, newValue) -> {
            if ((oldValue == null) || (newValue != null) && (oldValue.getSid() != newValue.getSid())) {
                synchronizedLastCurrencyRate();
            }
        });
        altCurrency.addListener((observable, oldValue, newValue) -> {
            if ((oldValue == null) || (newValue != null) && (oldValue.getSid() != newValue.getSid())) {
                synchronizedLastCurrencyRate();
            }
        });
        // When the rate's sid changes, items still carrying an older rate are repriced. The first
        // rate ever loaded always triggers this.
        currencyRate.addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || (newValue != null) &&
                    (oldValue.getSid() != newValue.getSid())) {
                updateRateInvoice();
            }
        });
        // Once the last item is gone, the currency pair is released, so the next added product can
        // start a different pair.
        invoiceItems.emptyProperty().addListener((InvalidationListener) observable -> {
            if (invoiceItems.isEmpty()) {
                currency.setValue(null);
                altCurrency.setValue(null);
            }
        });
    }

    /**
     * Reprices only the items whose stored rate differs from the current one. Each product's
     * public price is scaled by current rate ÷ the product's own rate, rounded half-even to one
     * decimal place: 12500 ÷ 12000 ≈ 1.0417 becomes 1.0, leaving the price unchanged. Quantities
     * stay as they are.
     */
    private void updateRateInvoice() {
        invoiceItems.forEach(invoiceItemProperty -> {
            if (invoiceItemProperty.getCurrencyRate().getSid() != currencyRate.get().getSid()) {
                ProductProperty product = productService
                        .getWithRateOne(invoiceDate.get(), invoiceItemProperty.getProduct().getSid(), null, null);
                invoiceItemProperty.setSynced(false);
                invoiceItemProperty.setCurrency(currency.get());
                invoiceItemProperty.setCurrencyRate(currencyRate.get());
                BigDecimal change = currencyRate.get().getRate()
                        .divide(product.getRate().getCurrencyRate().getRate(),
                                1, BigDecimal.ROUND_HALF_EVEN);
                RateModel rateModel = getRateAndIncome(
                        product.getRate().getRate().multiply(change),
                        product,
                        invoiceDate.get());
                invoiceItemProperty.setRate(rateModel.getRate());
                invoiceItemProperty.setIncome(rateModel.getIncome().multiply(invoiceItemProperty.getQty()));
                invoiceItemProperty.setAmount(rateModel.getRate().multiply(invoiceItemProperty.getQty()));
            }
        });
    }

    /**
     * Reprices every item after a date change, using the product price valid at the new date and
     * assigning the current currency and rate. The scaling ratio is rounded to one decimal place,
     * as in updateRateInvoice.
     */
    private void changeRateInvoice() {
        invoiceItems.forEach(invoiceItem -> {
            ProductProperty product = productService
                    .getWithRateOne(invoiceDate.get(),
                            invoiceItem.getProduct().getSid(),
                            null,
                            null);
            invoiceItem.setSynced(false);
            invoiceItem.setCurrency(currency.get());
            invoiceItem.setCurrencyRate(currencyRate.get());
            // A product priced in a different currency than the invoice is scaled by the rate
            // ratio, while a product in the same currency keeps its public price. In both cases
            // amount = rate × quantity, where quantity is the stored difference.
            if (!product.getRate().getCurrency().equalsCurrency(currency.get())) {
                BigDecimal change = currencyRate.get().getRate()
                        .divide(product.getRate().getCurrencyRate().getRate(),
                                1, BigDecimal.ROUND_HALF_EVEN);
                RateModel rateModel = getRateAndIncome(
                        product.getRate().getRate().multiply(change),
                        product,
                        invoiceDate.get());
                invoiceItem.setRate(rateModel.getRate());
                invoiceItem.setIncome(rateModel.getIncome().multiply(invoiceItem.getQty()));
                invoiceItem.setAmount(rateModel.getRate().multiply(invoiceItem.getQty()));
            } else {
                RateModel rateModel = getRateAndIncome(
                        product.getRate().getRate(),
                        product,
                        invoiceDate.get());
                invoiceItem.setRate(rateModel.getRate());
                invoiceItem.setIncome(rateModel.getIncome().multiply(invoiceItem.getQty()));
                invoiceItem.setAmount(rateModel.getRate().multiply(invoiceItem.getQty()));
            }

        });
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onPaused() {
    }

    /**
     * Empties the bound lists when the screen is disposed so the tables release their rows.
     */
    @Override
    public void onDispose() {
        tableProducts.clear();
        productGroups.clear();
        comboProducts.clear();
        invoiceItems.clear();
    }

    /**
     * Enter or a primary double click on a stock row opens it for editing. Focusing the stock
     * table clears the product table's selection, so only one table shows a current row.
     */
    private void initializeInvoiceItemTable() {
        tbStock.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                editInvoiceItem(tbStock.getSelectionModel().getSelectedItem());
            }
        });
        tbStock.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                editInvoiceItem(tbStock.getSelectionModel().getSelectedItem());
            }
        });
        tbStock.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tbProduct.getSelectionModel().clearSelection();
            }
        });

        //factory cellValue
        colStockProduct.setCellValueFactory(param -> param.getValue().getProduct().nameProperty());
        colStockTotal.setCellValueFactory(param -> param.getValue().totalDifference());
        colStockRate.setCellValueFactory(param -> param.getValue().rateText());
        colStockDifference.setCellValueFactory(param -> param.getValue().difference());
        colStockActualQuantity.setCellValueFactory(param -> param.getValue().actualQtyProperty());
        colStockQuantity.setCellValueFactory(param -> param.getValue().getProduct().qtyProperty());

        // Colours the difference column: negatives in red, and zero and positives in green. Empty
        // cells get blank text.
        colStockDifference.setCellFactory(new Callback<TableColumn<InvoiceItemProperty, BigDecimal>, TableCell<InvoiceItemProperty, BigDecimal>>() {
            @Override
            public TableCell<InvoiceItemProperty, BigDecimal> call(TableColumn<InvoiceItemProperty, BigDecimal> param) {
                return new TableCell<InvoiceItemProperty, BigDecimal>() {
                    @Override
                    protected void updateItem(BigDecimal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && item.compareTo(BigDecimal.ZERO) < 0) {
                            setStyle("-fx-text-fill: red");
                            setText(item.toString());
                        } else if ((item) != null) {
                            setStyle("-fx-text-fill: green");
                            setText(item.toString());
                        } else {
                            setText("");
                        }
                    }
                };
            }
        });

        // Same colouring for the row total, with the value formatted in the invoice currency
        // current at render time.
        colStockTotal.setCellFactory(new Callback<TableColumn<InvoiceItemProperty, BigDecimal>, TableCell<InvoiceItemProperty, BigDecimal>>() {
            @Override
            public TableCell<InvoiceItemProperty, BigDecimal> call(TableColumn<InvoiceItemProperty, BigDecimal> param) {
                return new TableCell<InvoiceItemProperty, BigDecimal>() {
                    @Override
                    protected void updateItem(BigDecimal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && item.compareTo(BigDecimal.ZERO) < 0) {
                            setStyle("-fx-text-fill: red");
                            setText(CurrencyUtils.toCurrency(item, currency.get()));
                        } else if ((item) != null) {
                            setStyle("-fx-text-fill: green");
                            setText(CurrencyUtils.toCurrency(item, currency.get()));
                        } else {
                            setText("");
                        }
                    }
                };
            }
        });
        // Column widths follow the table width, taking 98% of it in total (0.38 + 3 × 0.1 + 2 ×
        // 0.15).
        colStockProduct.prefWidthProperty().bind(tbStock.widthProperty().multiply(0.38));
        colStockQuantity.prefWidthProperty().bind(tbStock.widthProperty().multiply(0.1));
        colStockActualQuantity.prefWidthProperty().bind(tbStock.widthProperty().multiply(0.1));
        colStockDifference.prefWidthProperty().bind(tbStock.widthProperty().multiply(0.1));
        colStockRate.prefWidthProperty().bind(tbStock.widthProperty().multiply(0.15));
        colStockTotal.prefWidthProperty().bind(tbStock.widthProperty().multiply(0.15));
    }

    /**
     * Focusing the group table clears the selections in the other two tables. Choosing a group
     * stores it and reloads its products.
     */
    private void initializeGroupTable() {
        tbGroup.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tbProduct.getSelectionModel().clearSelection();
                tbStock.getSelectionModel().clearSelection();
            }
        });

        tbGroup.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selectedProductGroup.setValue(newValue);
            synchronizedTableProduct();
        });
        // Enter or Tab moves focus to the first product row. Letter and digit keys jump to a group
        // whose name matches the key.
        tbGroup.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                tbProduct.requestFocus();
                tbProduct.getSelectionModel().select(0);
            }
            if (event.getCode().isLetterKey() || event.getCode().isDigitKey()) {
                CommonUtils.selectItemByKey(tbGroup, event.getCode(), "name");
            }
        });

    }

    /**
     * Enter or a primary double click adds the selected product, or edits it if it is already on
     * the invoice. Letter and digit keys jump by name.
     */
    private void initializeProductTable() {
        tbProduct.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addOrEdit(tbProduct.getSelectionModel().getSelectedItem());
            }
            if (event.getCode().isLetterKey() || event.getCode().isDigitKey()) {
                CommonUtils.selectItemByKey(tbProduct, event.getCode(), "name");
            }
        });
        tbProduct.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                addOrEdit(tbProduct.getSelectionModel().getSelectedItem());
            }
        });
        tbProduct.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tbStock.getSelectionModel().clearSelection();
            }
        });
        // Column widths take 50%, 20% and 25% of the table width, each less one pixel.
        tcProductName.prefWidthProperty().bind(tbProduct.widthProperty().multiply(0.5).subtract(1));
        tcProductQuantity.prefWidthProperty().bind(tbProduct.widthProperty().multiply(0.2).subtract(1));
        tcProductRate.prefWidthProperty().bind(tbProduct.widthProperty().multiply(0.25).subtract(1));

        // Row values may be null here, and the rate column shows nothing for them.
        tcProductRate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().rateText();
            }
            return null;
        });
    }

    /**
     * Null is ignored, so a key press with no selected row does nothing. A product already on the
     * invoice opens its item instead of being added again.
     */
    void addOrEdit(ProductProperty product) {
        if (product == null) {
            return;
        }

        InvoiceItemProperty invoiceItem = findInvoiceItem(product);

        if (invoiceItem == null) {
            addProduct(product);
        } else {
            editInvoiceItem(invoiceItem);
        }
    }

    /**
     * Opens the entry dialog, which returns the new item, or null on cancel. The item's counted
     * quantity is then turned into a difference against stock and priced.
     */
    void addProduct(ProductProperty product) {
        if (product != null) {
            AddProductToInvoiceDialog dialog = new AddProductToInvoiceDialog(product);
            InvoiceItemProperty invoiceItem = dialog.showAndWait();
            if (invoiceItem != null) {
                // set currencies
                if (currency.get() == null && altCurrency.get() == null) {
                    // when screen just opened
                    currency.setValue(product.getRate().getCurrency());
                    // altCurrency is set second, and its listener loads the rate, since
                    // synchronizedLastCurrencyRate needs both currencies.
                    altCurrency.setValue(product.getRate().getAltCurrency());
                }

                // only add products with same currencies
                boolean eligibleToAdd = currency.get().getSid() == product.getRate().getCurrency().getSid() &&
                        altCurrency.get().getSid() == product.getRate().getAltCurrency().getSid();
                // A product whose price pair differs from the invoice's pair is rejected with a
                // note, and nothing is added.
                if (!eligibleToAdd) {
                    Note.error(StringConfig.getValue("invoice.item.cant.select"));
                    return;
                }
                invoiceItem.setSynced(false);
                invoiceItem.setCurrency(currency.get());
                invoiceItem.setStatus(EntityStatus.CREATED);

                // Records which side of the rate the item's currency is on. The from-currency side
                // gets value 1 and the other side the rate, matching the values saveOrder writes.
                if (invoiceItem.getCurrency().getSid() == currencyRate.get().getFromCurrency().getSid()) {
                    invoiceItem.setCurrencyVal(BigDecimal.ONE);
                    invoiceItem.setAltCurrency(currencyRate.get().getToCurrency());
                    invoiceItem.setAltCurrencyVal(currencyRate.get().getRate());
                } else {
                    invoiceItem.setCurrencyVal(currencyRate.get().getRate());
                    invoiceItem.setAltCurrency(currencyRate.get().getFromCurrency());
                    invoiceItem.setAltCurrencyVal(BigDecimal.ONE);
                }
                // From here on, qty holds the absolute difference from stock, not the counted
                // quantity, and every amount below is computed from that difference.
                validActualBalance(invoiceItem);
                // Converts a foreign-priced product by the ratio of the current rate to the
                // product's rate, at 16 significant digits. For example, 12500 ÷ 12000 gives
                // 1.041666666666667. Priced at 90 with a difference of 3, the item's amount is
                // rate × 3.
                if (!product.getRate().getCurrency().equalsCurrency(currency.get())) {
                    BigDecimal change = currencyRate.get().getRate()
                            .divide(product.getRate().getCurrencyRate().getRate(),
                                    MathContext.DECIMAL64);
                    RateModel rateModel = getRateAndIncome(
                            product.getRate().getRate().multiply(change),
                            product,
                            invoiceDate.get());
                    invoiceItem.setRate(rateModel.getRate());
                    invoiceItem.setIncome(rateModel.getIncome().multiply(invoiceItem.getQty()));
                    invoiceItem.setAmount(rateModel.getRate().multiply(invoiceItem.getQty()));
                } else {
                    RateModel rateModel = getRateAndIncome(
                            product.getRate().getRate(),
                            product,
                            invoiceDate.get());
                    invoiceItem.setRate(rateModel.getRate());
                    invoiceItem.setIncome(rateModel.getIncome().multiply(invoiceItem.getQty()));
                    invoiceItem.setAmount(rateModel.getRate().multiply(invoiceItem.getQty()));
                }
                // Adds the item, then removes its product from the table so it cannot be picked
                // twice.
                invoiceItems.add(invoiceItem);
                clearExistingProducts();
            }
        }
    }

    /**
     * Stores the entered count as actualQty and compares it with the system stock returned for
     * this product, date and invoice id. Counted 7 against a stock of 10 gives difference −3, so
     * actionType becomes −1 and qty 3. A stock of null treats the whole count as the difference,
     * and an equal count gives actionType 1 with qty 0.
     */
    private void validActualBalance(InvoiceItemProperty invoiceItem) {
        invoiceItem.setActualQty(invoiceItem.getQty());
        ProductProperty product = productService
                .getWithRateOne(invoiceDate.get(),
                        invoiceItem.getProduct().getSid(),
                        invoice.get().getId(),
                        null);
        BigDecimal difference = product.getQty() != null ? invoiceItem.getQty().subtract(product.getQty()) : invoiceItem.getQty();
        if (difference.compareTo(BigDecimal.ZERO) < 0) {
            invoiceItem.setActionType((byte) -1);
        } else {
            invoiceItem.setActionType((byte) 1);
        }
        invoiceItem.setQty(difference.abs());
    }

    /**
     * Reopens the dialog for an existing item. The previous counted quantity and difference are
     * kept so that an unchanged result can be recognised.
     */
    private void editInvoiceItem(InvoiceItemProperty invoiceItem) {
        if (invoiceItem != null) {
            invoiceItem.setInvoice(invoice.get());
            AddProductToInvoiceDialog dialog = new AddProductToInvoiceDialog(invoiceItem);
            BigDecimal oldQty = invoiceItem.getActualQty();
            BigDecimal oldDifference = invoiceItem.getQty();
            InvoiceItemProperty item = dialog.showAndWait();
            // Cancel hands the item back untouched, while OK always sets a new quantity object
            // and Delete marks it deleted.
            if (!item.isDeleted() && item.getQty() == oldDifference) {
                return;
            }
            // Recomputes the difference from the newly entered quantity before status handling
            // compares it with the old count.
            validActualBalance(item);
            setInvoiceItemStatus(item, oldQty);
        }
    }

    /**
     * Applies the result of an edit. Stored items of a stored invoice are moved to deletedItems or
     * marked UPDATED, new items are priced as CREATED, and on an unsaved invoice a deletion just
     * removes the row.
     */
    private void setInvoiceItemStatus(InvoiceItemProperty item, BigDecimal oldQty) {
        if (invoice.get().getId() > 0) {
            if (item.getId() > 0) {
                // existing in db
                if (item.isDeleted()) {
                    // The item leaves the table but stays in deletedItems, so the next save still
                    // sends its DELETED status.
                    item.setStatus(EntityStatus.DELETED);
                    item.setSynced(false);
                    deletedItems.add(item);
                    invoiceItems.remove(item);

                    // Puts the product back in the table if it belongs to the group shown.
                    addProductIfContains(item.getProduct());
                } else if (item.getActualQty().compareTo(oldQty) != 0) {
                    // Reprices from the product's public price alone, with no currency scaling,
                    // when the counted quantity changed.
                    ProductProperty product = productService
                            .getWithRateOne(invoiceDate.get(), item.getProduct().getSid(), null, null);
                    RateModel rateModel = getRateAndIncome(
                            product.getRate().getRate(),
                            product,
                            invoiceDate.get());
                    item.setRate(rateModel.getRate());
                    item.setIncome(rateModel.getIncome().multiply(item.getQty()));
                    item.setAmount(rateModel.getRate().multiply(item.getQty()));
                    // The discount is percent × (amount ÷ 100, rounded to 2 places). An amount of
                    // 1234.56 at 5% gives 12.35 × 5 = 61.75.
                    if (item.getDiscountPercent() != null) {
                        item.setDiscountAmount(
                                item.getDiscountPercent().multiply(
                                        item.getAmount().divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)));
                    }
                    item.setStatus(EntityStatus.UPDATED);
                    item.setUpdated(new Date());
                    item.setUpdatedUser(AppManager.getInstance().getLoggedUser());
                    item.setSynced(false);
                }
            } else {
                // An item added during this edit session but not yet stored is repriced the same
                // way and stays CREATED.
                ProductProperty product = productService
                        .getWithRateOne(invoiceDate.get(), item.getProduct().getSid(), null, null);
                RateModel rateModel = getRateAndIncome(
                        product.getRate().getRate(),
                        product,
                        invoiceDate.get());
                item.setRate(rateModel.getRate());
                item.setIncome(rateModel.getIncome().multiply(item.getQty()));
                item.setAmount(rateModel.getRate().multiply(item.getQty()));
                if (item.getDiscountPercent() != null) {
                    item.setDiscountAmount(
                            item.getDiscountPercent().multiply(
                                    item.getAmount().divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)));
                }
                item.setStatus(EntityStatus.CREATED);
                item.setSynced(false);
            }
        } else {
            // An unsaved invoice has nothing stored to delete, so the row is dropped without being
            // kept in deletedItems.
            if (item.isDeleted()) {
                invoiceItems.remove(item);
                addProductIfContains(item.getProduct());
            } else if (item.getQty().compareTo(oldQty) != 0) {

            }
        }
    }

    /**
     * Returns a product to the table only when no row with the same sid is already there, a group
     * is selected, and the product belongs to that group.
     */
    private void addProductIfContains(ProductProperty product) {
        if (product == null) {
            return;
        }
        for (ProductProperty p : tableProducts) {
            if (p.getSid() == product.getSid()) {
                return;
            }
        }

        if (selectedProductGroup.get() == null) {
            return;
        }

        if ((product.getGroup() != null) && (selectedProductGroup.get().getSid() == product.getGroup().getSid())) {
            tableProducts.add(product);
        }
    }

    /**
     * Only stored invoices get a status change. A new invoice keeps its status.
     */
    private void setInvoiceStatus(EntityStatus status) {
        if (invoice.get().getId() > 0) {
            invoice.get().setSynced(false);
            invoice.get().setStatus(status);
        }
    }

    /**
     * Turns a public price into the dealer's rate and income using the dealer's income percent for
     * the product's segment at the date. A missing segment passes a null segment sid to the
     * service.
     */
    private RateModel getRateAndIncome(BigDecimal publicRate, ProductProperty product, Date date) {
        Long segmentSid = (product != null && product.getSegment() != null) ? product.getSegment().getSid() : null;
        BigDecimal percent = dealerService.getIncomePercent(AppManager.getInstance().getDealer().getSid(), segmentSid, date);
        percent = percent.divide(BigDecimalUtils.HUNDRED);
        BigDecimal percentMinus = BigDecimalUtils.ONE.subtract(percent);
        BigDecimal rate;
        BigDecimal income;

        // For these types the dealer's share is taken off the price and no income is recorded.
        // Other types keep the public price and record the share as income. With a fraction of 0.1
        // and a price of 100, the result is rate 90 and income 0, or rate 100 and income 10.
        if (Arrays.asList(
                Invoice.Type.PRIXOD_BAZA,
                Invoice.Type.VOZVRAT_BAZA,
                Invoice.Type.ACTUAL_BALANCE_FULL
        ).contains(invoiceType.get())) {
            rate = publicRate.multiply(percentMinus);
            income = BigDecimal.ZERO;
        } else {
            rate = publicRate;
            income = publicRate.multiply(percent);
        }
        // Callers multiply the returned rate and income by the item quantity to get the amount and
        // total income.
        return new RateModel(percent, percentMinus, publicRate, rate, income);
    }

}
