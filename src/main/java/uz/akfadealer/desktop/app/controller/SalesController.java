/*
 * Runs the invoice-entry screen built from an FXML view. The user picks a product group and
 * products, adds each one as an invoice line through a dialog, chooses a client and a date, then
 * saves, or saves and moves on to a payment screen. Service results land in the observable lists
 * shown by the three tables. Listeners on invoice, invoiceType, accountType, the date picker and
 * the conversion combo keep totals, rates and combo sources in step. The invoice listener
 * registered in onCreate fills the form whenever onStart or newInvoice sets a new invoice. Saving
 * checks access, required fields, the app version, stock and, for some types, an organization type
 * before calling InvoiceService, then offers printing or opens the payment screen.
 */
package uz.akfadealer.desktop.app.controller;

import javafx.scene.control.skin.DatePickerSkin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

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
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.constant.CheckType;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.entity.TproductDiscount;
import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.app.model.RateModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.PriceDiscountProperty;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.property.ProductRateProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ProductGroupService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.app.service.UpdatingService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.print.InvoicePrintService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CommonUtils;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.DatePickerUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.KeyFocusUtils;
import uz.akfadealer.desktop.common.util.LoaderUtil;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.TableViewSearchUtil;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.TabAndEnterHandler;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.combo.ProductComboBoxItem;
import uz.akfadealer.desktop.common.widgets.dialogs.AddProductToInvoiceDialog;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyCombinationListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyControlListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyManager;

import static javafx.scene.input.KeyCombination.ALT_DOWN;
import static javafx.scene.input.KeyCombination.CONTROL_DOWN;
import static javafx.scene.input.KeyCombination.SHIFT_DOWN;
import static org.fxmisc.easybind.EasyBind.combine;
import static uz.akfadealer.desktop.app.entity.Invoice.Type.PRIXOD_BAZA;
import static uz.akfadealer.desktop.app.entity.Invoice.Type.RASXOD_KLIENT;
import static uz.akfadealer.desktop.app.entity.Invoice.Type.VOZVRAT_KLIENT;
import static uz.akfadealer.desktop.common.util.StringConfig.formatValue;
import static uz.akfadealer.desktop.common.util.StringConfig.getValue;

public class SalesController extends NavigateScreen.Screen {
    /**
     * Each service is created per screen instance. Most calls to them run on the FX thread.
     * saveOrUpdateWithDialog is the exception: it saves or updates from a background thread.
     */
    private ProductService productService = new ProductService();
    private ProductGroupService productGroupService = new ProductGroupService();
    private DealerClientService clientService = new DealerClientService();
    private CurrencyService currencyService = new CurrencyService();
    private InvoiceService invoiceService = new InvoiceService();
    private DealerService dealerService = new DealerService();
    private final DealerSettingService dealerSettingService = new DealerSettingService();

    /**
     * Bundle keys read by onStart. INVOICE carries a Long id that opens a stored invoice, and
     * INVOICE_TYPE carries an Invoice.Type that starts a new one. checkForAdd and checkForDelete
     * read the type through the literal "invoiceType", which equals INVOICE_TYPE.
     */
    public static final String INVOICE_TYPE = "invoiceType";
    public static final String INVOICE = "invoice";

    /**
     * Filled by updateBalanceLabel. lbUzsBalance receives the balance whose currency sid is 1,
     * lbShBBalance the one whose sid is 2, and lbDebtLimit the first debt limit of the client.
     * lblToPayment is bound to invoiceTotal in onCreate.
     */
    @FXML private Label lbShBBalance,lbUzsBalance, lbDebtLimit, lblToPayment, lblHeader;
    @FXML private ComboBox<ProductProperty> cbProduct;
    @FXML private ComboBox<DealerClientProperty> cbClient;
    @FXML private GridPane formScreen;
    @FXML private DatePicker dpDate;
    @FXML private Button btnSave,btnDelete,btnAddClient,btnBack;
    @FXML private HBox hbHeader, hbAction;
    @FXML private Button btnSaveAndPay;
    @FXML private VBox vbFooter;
    @FXML private Tooltip currencyTooltip;
    @FXML private Label labelCurrency;

    @FXML private TableView<ProductGroupProperty> tbGroup;
    @FXML private TableView<ProductProperty> tbProduct;
    @FXML private TableColumn tcProductName,tcProductQuantity;
    @FXML private TableColumn<ProductProperty, String> tcProductRate;
    @FXML private TableView<InvoiceItemProperty> tbOrder;
    @FXML private TableColumn colOrderProduct;
    @FXML private TableColumn<InvoiceItemProperty, String> colOrderTotal,colOrderRate,colOrderRateWithDiscount,colOrderQuantity;
    @FXML private VBox vbClientBalanceContainer;
    @FXML private TableColumn<?, ?> colGroupName;
    @FXML private Label lbClient;
    @FXML private TextFlow txtAdditionInformation;
    @FXML private Label lblInfoPreview;
    /**
     * The conversion currency. Changing it re-prices the invoice lines and the product table in
     * its value listener. Its sid is also passed to every product lookup, so rates come back in
     * this currency.
     */
    @FXML private ComboBox<CurrencyProperty> cbCurrencyForConvert;
    /**
     * loaderPane and progressIndicator are injected but not read here. The loader actually shown
     * is the LoaderUtil built on the scene in onStart.
     */
    @FXML private StackPane loaderPane;
    @FXML private ProgressIndicator progressIndicator;




    /**
     * Registered with HotKeyManager in onResume and removed in onPaused, so this shortcut reaches
     * saveOrder only while the screen is resumed. Unlike the Save button it goes straight to
     * saveOrder, without the checkForAdd and debt-limit steps.
     */
    private HotKeyListener acceptSave = new HotKeyControlListener(KeyCode.S){
        @Override
        protected void onAction() {
            saveOrder();
        }
    };
    /**
     * Shift+Ctrl+S calls saveAndPayOrder directly, without the checkForAdd and debt-limit steps
     * done by the Save and Pay button. saveAndPayOrder itself does nothing unless the invoice type
     * is RASXOD_KLIENT.
     */
    private HotKeyListener acceptSaveAndPay = new HotKeyCombinationListener(
            new KeyCodeCombination(KeyCode.S, SHIFT_DOWN, CONTROL_DOWN)) {

        @Override
        public void onAction() {
            saveAndPayOrder();
        }
    };


    /**
     * Alt+C steps the conversion combo to the next currency and wraps at the end. With three
     * currencies and index 2 selected, index becomes 3, which is not below size 3, so it wraps to
     * 0. With nothing selected (index -1) nothing changes.
     */
    private HotKeyListener convertCurrency = new HotKeyCombinationListener(
            new KeyCodeCombination(KeyCode.C, ALT_DOWN)) {
        @Override
        public void onAction() {
            int index = cbCurrencyForConvert.getSelectionModel().getSelectedIndex();

            if (index >= 0) {
                index++;
                if (index >= cbCurrencyForConvert.getItems().size()) {
                    index = 0;
                }
                // setValue fires the conversion listener in onCreate, which converts every line
                // and product rate to the newly chosen currency.
                cbCurrencyForConvert.setValue(cbCurrencyForConvert.getItems().get(index));
            }
        }
    };

    /**
     * Bound to tbProduct. It holds only the selected group's products that are not yet on the
     * invoice; synchronizedTableProduct, clearExistingProducts and addProductIfContains keep it
     * that way.
     */
    private ListProperty<ProductProperty> tableProducts = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<ProductGroupProperty> productGroups = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * tbOrder shows this property. The invoice listener sets its value to the invoice's own item
     * list, so adding or removing a line here changes that invoice's list directly.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Lines of a stored invoice that were removed from the table with status DELETED. saveOrUpdate
     * appends them to the list it sends to the service so the deletion is stored; clear empties
     * this list.
     */
    private ListProperty<InvoiceItemProperty> deletedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<InvoiceProperty> invoice = new SimpleObjectProperty<>();

    /**
     * The currency pair of the invoice lines. The first added product sets it, and addProduct
     * rejects products with a different pair. It is reset when the item list becomes empty, after
     * saving and in clear, and together with invoiceDate it drives latestCurrencyRate.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> alterCurrency = new SimpleObjectProperty<>();
    /**
     * Bound in onCreate to the service rate between currency and alterCurrency on invoiceDate. It
     * is null while either currency is unset, and every non-null change runs updateRateInvoice.
     */
    private ObjectProperty<CurrencyRateProperty> latestCurrencyRate = new SimpleObjectProperty<>();
    /**
     * Kept in step with dpDate by the date listener in onCreate. All rate, stock and discount
     * lookups use this value rather than the picker.
     */
    private ObjectProperty<Date> invoiceDate = new SimpleObjectProperty<>(new Date());
    private ObjectProperty<ProductGroupProperty> selectedProductGroup = new SimpleObjectProperty<>();
    /**
     * Set from the invoice by the invoice listener. Its own listener rebuilds the product combo
     * and sets accountType, which in turn rebuilds the client combo.
     */
    private ObjectProperty<Invoice.Type> invoiceType = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClient.AccountType> accountType = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClientProperty> client = new SimpleObjectProperty<>();
    private StringProperty invoiceTotal = new SimpleStringProperty();
    private StringProperty discountTotal = new SimpleStringProperty();
    private StringProperty discountCardTotal = new SimpleStringProperty();
    private StringProperty grandTotal = new SimpleStringProperty();
    /**
     * Numeric product total minus discount total, bound in the invoice listener. The Save and Save
     * and Pay handlers add it to the client balance for the debt-limit check.
     */
    private ObjectProperty<BigDecimal> grandTotalValue = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Set true by the invoice listener just before it moves the date picker, so that the date
     * listener skips setDiscountValue while an invoice is being loaded. The date listener sets it
     * back to false on every run.
     */
    private BooleanProperty first = new SimpleBooleanProperty(false);
    /**
     * Not part of the FXML. It holds the additional-information text edited in showInfoModal;
     * saveOrUpdate stores its text as the invoice info, and updateInfoPreview shows it in
     * lblInfoPreview.
     */
    private TextArea txtInfo = new TextArea();
    /**
     * Created once in onCreate over tbGroup, matching on group names. synchronizedProductGroup
     * refreshes its source list, and the save handlers clear the search before saving.
     */
    private TableViewSearchUtil<ProductGroupProperty> searchUtil;

    /**
     * Created in a runLater in onStart because it needs the scene. saveOrder2 shows and hides it,
     * and checkQuantity writes progress text into it.
     */
    private LoaderUtil loaderUtil;

    public SalesController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/sales.fxml"),
                    StringConfig.getPropertiesFromResource());
            // Controller and root are both this object, so the FXML root element must describe
            // this class's own node type.
            fxml.setController(this);
            fxml.setRoot(this);
            fxml.load();
        } catch (IOException ex) {
            // A load failure is only reported; construction still completes and the @FXML fields
            // stay unset.
            Message.error(getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Linear search by isOwn over the current lines; it returns null when the product has no line
     * yet. Callers use it to hide listed products and to choose between adding and editing.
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
     * Called from the invoiceType listener, so the autocomplete is rebuilt whenever the type
     * changes. The limit argument is passed through to the service, and the conversion currency
     * sid is null when no currency is selected.
     */
    private void synchronizedComboProduct() {
        new ComboBoxAutoComplete<>(cbProduct, new ComboBoxAutoCompleteListener<ProductProperty>() {
            @Override
            public List<ProductProperty> load(String text, int limit) {
                List<ProductProperty> list = productService.listWithRate(invoiceDate.get(), text, invoiceType.get(),
                        cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                                cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null, limit);
                return list;
            }

            @Override
            public void selected(ProductProperty item) {
                // Selecting a product flagged hasPartialAfterDate adds nothing. The combo is still
                // cleared and refocused, so the next product can be typed right away.
                if (item == null) return;

                if (!item.isHasPartialAfterDate()) {
                    addOrEdit(item);
                }
                cbProduct.setValue(null);
                cbProduct.requestFocus();
            }
        });

        // Installed when the invoice type changes; it replaces the plain ProductComboBoxItem
        // factory that onCreate sets. Flagged products get the warning style, and other cells have
        // their style reset because cells are reused.
        cbProduct.setCellFactory(listView -> new ProductComboBoxItem() {
            @Override
            protected void updateItem(ProductProperty item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    if (item.hasPartialAfterDateProperty().getValue()) {
                        setStyle("-fx-background-color: #FAA19B; -fx-text-fill: white;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });

        cbProduct.setButtonCell(new ProductComboBoxItem());
    }

    /**
     * Date of the physical stock check, or null if there is none.
     */
    private Date physicalDateOfProduct() {
        // onCreate uses this date as the threshold below which calendar days are painted red.
        Invoice invoice = invoiceService.checkPhysicalStockDate();
        if (invoice != null) {
            return invoice.getDate();
        }
        return null;
    }

    /**
     * Clients are filtered by typed text and by the current accountType; the limit is not passed
     * on. The empty selected() leaves all reactions to the selectedItem listener registered in
     * onCreate.
     */
    private void synchronizedComboClient() {
        new ComboBoxAutoComplete<>(cbClient, new ComboBoxAutoCompleteListener<DealerClientProperty>() {
            @Override
            public List<DealerClientProperty> load(String text, int limit) {
                return clientService.listProperties(text, accountType.get());
            }

            @Override
            public void selected(DealerClientProperty item) {

            }
        });
    }

    private void synchronizedTableProduct() {
        // With no group selected, groupSid stays null and the table is left empty after the clear
        // below.
        Long groupSid = selectedProductGroup.get() != null ? selectedProductGroup.get().getSid() : null;

        tableProducts.clear();
        if (groupSid != null) {
            List<ProductProperty> properties = productService.tableWithRate(invoiceDate.get(), groupSid,
                    cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                            cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null, invoiceType.get());
            // Items are removed from a copy while iterating over the service list, so the loop
            // never modifies the list it walks. Removal relies on ProductProperty equality.
            List<ProductProperty> newProducts = new ArrayList<>(properties);
            properties.forEach(productProperty -> {
                if (findInvoiceItem(productProperty) != null) {
                    newProducts.remove(productProperty);
                }
            });
            // setAll replaces the table content in one change, and scrollTo(0) brings the view
            // back to the top for the new group.
            tableProducts.setAll(newProducts);
            tbProduct.scrollTo(0);
        }
    }

    /**
     * Deferred with runLater, so the group list reloads after the current event finishes. Groups
     * come from the service for the current invoiceType.
     */
    private void synchronizedProductGroup() {
        Platform.runLater(() -> {
            productGroups.clear();
            productGroups.setAll(productGroupService.invoiceGroups(invoiceType.get()));

            // The search helper is only given a non-empty list; an empty result leaves its
            // previous originals in place.
            if (searchUtil != null && !productGroups.isEmpty()) {
                searchUtil.updateOriginalItems(productGroups);
            }
        });
    }

    private void clearExistingProducts() {
        // The selected index is kept so that, after the added product disappears, the same row
        // index selects the product that followed it. For example, with index 3 added, row 3 now
        // holds the next product.
        int selected = tbProduct.getSelectionModel().getSelectedIndex();
        tableProducts.removeIf(productProperty -> findInvoiceItem(productProperty) != null);
        tbProduct.getSelectionModel().select(selected);
    }

    /**
     * Checks date access for the logged user first, then saves. A stored invoice closes the
     * screen; a new one resets the form. Printing is offered in both cases.
     */
    public void saveOrder() {
        if (!AppManager.getInstance().getLoggedUser().hasAccessToChangeData(invoiceDate.get(), dealerService.getCurrentTime())) {
            Note.info(getValue("text.youDontHaveAccessToThisAction"));
            return;
        }

        // The flag must be read before saveOrUpdate because a successful save gives the invoice a
        // positive id.
        boolean update = invoice.get().getId() > 0;
        final long id = saveOrUpdate();
        // The invoice is handed the table's list again in place of the copy that was saved.
        invoice.get().setItems(invoiceItems.get());
        // saveOrUpdate returns -1 on any rejection or failure, so only positive ids lead to
        // closing, resetting and printing.
        if (id > 0) {
            if (update) {
                finish(0);
            } else {
                newInvoice();
            }
            print(id);

            // For RASXOD_KLIENT and PRIXOD_BAZA invoices the screen also finishes when
            // AppController.addHotKeys() returns false.
            if (!AppController.getInstance().addHotKeys() && (invoiceType.get() == RASXOD_KLIENT || invoiceType.get() == PRIXOD_BAZA)) {
                finish(0);
            }
        }
        // The currency pair is cleared on every path, including a failed save. addProduct sets it
        // again from the next product when both currencies are null.
        currency.setValue(null);
        alterCurrency.setValue(null);
    }

    /**
     * Background-thread variant of saveOrder. The loader is shown, saveOrUpdateWithDialog runs
     * inside a Task, and the success and failure handlers run on the FX thread as Task guarantees.
     * It has no date-access check, and the currency pair is reset only on success.
     */
    public void saveOrder2() {
        loaderUtil.show();
        loaderUtil.setMessage("Verifying...");

        // The invoice must be judged new or existing before saving, because saving gives it an id.
        final boolean update = invoice.get().getId() > 0;

        Task<Long> task = new Task<Long>() {
            @Override
            protected Long call() throws Exception {
                return saveOrUpdateWithDialog();
            }
        };

        // id is null or non-positive when any check inside saveOrUpdateWithDialog rejected the
        // save. In that case only the loader is hidden and the item list is restored.
        task.setOnSucceeded(event -> {
            Long id = task.getValue();
            loaderUtil.hide();
            invoice.get().setItems(invoiceItems.get());

            if (id != null && id > 0) {
                if (update) {
                    finish(0);
                } else {
                    newInvoice();
                }

                print(id);

                if (!AppController.getInstance().addHotKeys() && (invoiceType.get() == RASXOD_KLIENT || invoiceType.get() == PRIXOD_BAZA)) {
                    finish(0);
                }

                currency.setValue(null);
                alterCurrency.setValue(null);
            }
        });

        // An exception thrown by the worker ends here. The stack trace goes to standard error and
        // a generic save error note is shown.
        task.setOnFailed(event -> {
            loaderUtil.hide();
            invoice.get().setItems(invoiceItems.get());
            if (task.getException() != null) task.getException().printStackTrace();
            Note.error(getValue("err.db.saveOrUpdate"));
        });

        // Each call starts a new thread for its task.
        new Thread(task).start();
    }

    /**
     * The fresh invoice keeps the current type and gets today's date. Setting it fires the invoice
     * listener, which loads its empty item list, null client and date into the form before clear
     * resets the selections.
     */
    private void newInvoice() {
        InvoiceProperty newInvoice = new InvoiceProperty();
        newInvoice.setType(invoiceType.get());
        newInvoice.setDate(new Date());
        invoice.setValue(newInvoice);

        clear();
    }

    /**
     * Runs on the FX thread, and each gate returns -1 on failure. The gates are required fields,
     * app version, stock for sales, organization type, invoice validity and return access. On
     * success it returns the updated id or the new id from the service.
     */
    private long saveOrUpdate() {
        if (!validateRequiredFields()) {
            Platform.runLater(() -> Note.error(getValue("sales.required.fields")));
            return -1;
        }

        // A dealer app version above the local one, compared part by part, blocks saving and starts
        // the updater.
        if (AppManager.getInstance().getDealer().getAppVersion() != null &&
                UpdatingService.compareVersions(AppManager.getInstance().getDealer().getAppVersion(), Launch.properties.getStr("app-version")) > 0) {
            // Version compare: compareVersions(dealer version, local app-version) > 0 means the
            // dealer side is newer. The user must confirm before the updater screen opens.
            Message.confirm(getValue("label.appversion.error"));
            AppController.getInstance().updateController();
            return -1;
        }

        // checkQuantity() passes for every type except RASXOD_KLIENT; for sales it reports the
        // first line whose stock is short.
        if (!checkQuantity()) return -1;

        Invoice.OrganizationType organizationType = null;
        // Only RASXOD_KLIENT and VOZVRAT_KLIENT need an organization type. Cancelling the combo
        // dialog or confirming without a choice aborts the save.
        if (Arrays.asList(RASXOD_KLIENT, VOZVRAT_KLIENT).contains(invoiceType.get())) {
            final Dialog.Result<Invoice.OrganizationType> result = Dialog.messageWithComboBox(StringConfig
                    .getValue("invoice.message.organizationType"), "", Arrays.asList(Invoice.OrganizationType.values()));
            if (result == null || !result.getAnswer().equals(Dialog.Answer.SAVE)) {
                return -1;
            }

            if (result.getData() != null) {
                organizationType = result.getData();
            } else {
                return -1;
            }
        }
        // The id is read before the fields are filled in, so a positive value selects the update
        // branch below.
        Long id = invoice.get().getId();
        invoice.getValue().setDate(invoiceDate.get());
        invoice.getValue().setClient(client.get());
        // A copy of the bound item list is handed to the invoice, so the addAll below does not add
        // the deleted items to the list shown in the table.
        invoice.getValue().setItems(FXCollections.observableArrayList(invoiceItems.get()));
        if (deletedItems.get().size() > 0) {
            invoice.getValue().getItems().addAll(deletedItems.get());
        }
        invoice.getValue().setInfo(txtInfo.getText());
        invoice.getValue().setOrganizationType(organizationType);
        // validateRequiredFields has already required a combo value, so client is expected to be
        // set here.
        invoice.getValue().setDiscountCard(client.get().getDiscountCard());
        // valid() returns a boolean property. A false value aborts without any note from this
        // method.
        if (!invoice.get().valid().get()) return -1;

        // Return invoices stop here when the dealer or any remaining line is marked NO_ACCESS;
        // checkAccessReturn shows the note.
        if (invoiceType.get() == VOZVRAT_KLIENT && !checkAccessReturn())
            return -1;
        try {
            // The update path stamps the updater and the time and returns the same id. A false
            // result from the service shows an error and falls through to -1.
            if (id > 0) {
                invoice.getValue().setUpdatedUser(AppManager.getInstance().getLoggedUser());
                invoice.getValue().setUpdated(new Date());

                if (invoiceService.updateInvoice(invoice.get())) {
                    Note.info(getValue("text.updated"));
                    return id;
                } else {
                    Note.error(getValue("err.db.saveOrUpdate"));
                }
            } else {
                invoice.getValue().setCreatedUser(AppManager.getInstance().getLoggedUser());
                // The create path returns whatever saveInvoice gives, even zero or a negative
                // value, and callers treat that as failure.
                long invoiceId = invoiceService.saveInvoice(invoice.get());
                if (invoiceId > 0) {
                    Note.info(getValue("text.created"));
                }
                return invoiceId;
            }
        } catch (Exception ex) {
            // Any exception from the service is printed and its message shown, and the method
            // returns -1.
            ex.printStackTrace();
            Note.error(ex.getMessage());
        }

        return -1;
    }

    /**
     * Same gates as saveOrUpdate, run on a worker thread. Each read or write of controls and
     * invoice properties goes through callOnFx, which blocks until the FX thread has run it. Only
     * the service calls run on the worker itself.
     */
    private Long saveOrUpdateWithDialog() throws Exception {
        if (!callOnFx(() -> validateRequiredFields())) {
            Platform.runLater(() -> Note.error(getValue("sales.required.fields")));
            return -1L;
        }

        // Stock is checked before the version check here, the reverse of the order in
        // saveOrUpdate.
        if (!callOnFx(() -> checkQuantity())) return -1L;

        if (AppManager.getInstance().getDealer().getAppVersion() != null &&
                UpdatingService.compareVersions(AppManager.getInstance().getDealer().getAppVersion(), Launch.properties.getStr("app-version")) > 0) {
            Platform.runLater(() -> {
                Message.confirm(getValue("label.appversion.error"));
                AppController.getInstance().updateController();
            });
            return -1L;
        }
        Invoice.OrganizationType organizationType = null;

        if (Arrays.asList(RASXOD_KLIENT, VOZVRAT_KLIENT).contains(invoiceType.get())) {

            // The dialog must open on the FX thread, so the worker waits on this latch. The
            // one-element array lets the lambda hand the choice back, and it stays null when the
            // user cancels or picks nothing.
            CountDownLatch latch = new CountDownLatch(1);
            final Invoice.OrganizationType[] resultHolder = new Invoice.OrganizationType[1];

            Platform.runLater(() -> {
                // The loader is hidden before the dialog so the dialog is not shown under it.
                loaderUtil.hide();
                Dialog.Result<Invoice.OrganizationType> result = Dialog.messageWithComboBox(StringConfig.getValue("invoice.message.organizationType"), "", Arrays.asList(Invoice.OrganizationType.values()));

                if (result != null && result.getAnswer() == Dialog.Answer.SAVE) {
                    if (result.getData() != null) {
                        resultHolder[0] = result.getData();
                    }
                }
                latch.countDown();
            });

            // The worker blocks here until the runLater above has closed the dialog and counted
            // down.
            latch.await();

            if (resultHolder[0] == null) return -1L;
            organizationType = resultHolder[0];
        }

        final Invoice.OrganizationType selectedOrganizationType = organizationType;
        // The invoice is filled on the FX thread because its properties back the bound labels and
        // tables. The lambda returns the id captured before the changes, which picks the update or
        // the create branch.
        Long id = callOnFx(() -> {
            Long invoiceId = invoice.get().getId();
            invoice.getValue().setDate(invoiceDate.get());
            invoice.getValue().setClient(client.get());
            invoice.getValue().setItems(FXCollections.observableArrayList(invoiceItems.get()));
            if (!deletedItems.get().isEmpty()) {
                invoice.getValue().getItems().addAll(deletedItems.get());
            }
            invoice.getValue().setInfo(txtInfo.getText());
            invoice.getValue().setOrganizationType(selectedOrganizationType);
            invoice.getValue().setDiscountCard(client.get().getDiscountCard());
            return invoiceId;
        });

        if (!callOnFx(() -> invoice.get().valid().get())) return -1L;
        // invoiceType is read on the worker, while checkAccessReturn, which posts notes, runs on
        // the FX thread.
        if (invoiceType.get() == VOZVRAT_KLIENT && !callOnFx(() -> checkAccessReturn())) return -1L;

        // The service calls run on this worker thread, and their notes are posted back with
        // runLater. A non-positive id from saveInvoice falls through to -1L without a note.
        try {
            if (id > 0) {
                invoice.getValue().setUpdatedUser(AppManager.getInstance().getLoggedUser());
                invoice.getValue().setUpdated(new Date());
                if (invoiceService.updateInvoice(invoice.get())) {
                    Platform.runLater(() -> Note.info(getValue("text.updated")));
                    return id;
                } else {
                    Platform.runLater(() -> Note.error(getValue("err.db.saveOrUpdate")));
                }
            } else {
                invoice.getValue().setCreatedUser(AppManager.getInstance().getLoggedUser());
                long invoiceId = invoiceService.saveInvoice(invoice.get());
                if (invoiceId > 0) {
                    Platform.runLater(() -> Note.info(getValue("text.created")));
                    return invoiceId;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> Note.error(ex.getMessage()));
        }

        return -1L;
    }

    /**
     * Wraps the callable in a FutureTask, queues it with runLater and blocks in get() until the FX
     * thread has run it. An exception from the callable comes out of get() as an
     * ExecutionException. It must not be called on the FX thread, where get() would wait for a
     * task queued behind itself.
     */
    private <T> T callOnFx(Callable<T> callable) throws Exception {
        FutureTask<T> futureTask = new FutureTask<>(callable);
        Platform.runLater(futureTask);
        return futureTask.get();
    }

    private boolean checkAccessReturn() {
        // A dealer-level NO_ACCESS blocks every return. A null value counts as allowed.
        String accessToReturnProduct = AppManager.getInstance().getDealer().getAccessToReturnProduct();
        if (accessToReturnProduct != null && accessToReturnProduct.equals("NO_ACCESS")) {
            Note.error(getValue("text.dealerHasNotAccessToReturnProducts"));
            return false;
        }

        // Deleted lines are skipped. The first remaining line whose product is marked NO_ACCESS
        // aborts the return and is named in the note.
        for (InvoiceItemProperty invoiceItem : invoiceItems.get()) {
            if (invoiceItem.getStatus() == EntityStatus.DELETED) continue;

            ProductProperty product = invoiceItem.getProduct();
            if (product != null) {
                if (product.getAccessToReturnProduct() != null && product.getAccessToReturnProduct().equals("NO_ACCESS")) {
                    Note.error(formatValue("err.product.return", product.getName()));
                    return false;
                }
            }
        }
        return true;
    }

    private void print(long invoiceId) {
        // Non-positive ids, which mean a failed save, never reach the print prompt.
        if (invoiceId <= 0) return;
        if (Message.confirm(getValue("text.doYouWantPrint")) == Dialog.Answer.YES) {
            // The invoice is reloaded by id, so the printout reflects what the service stored
            // rather than the form.
            InvoiceProperty invoiceProperty = invoiceService.getInvoice(invoiceId);

            String salesReceiptFormat = dealerSettingService.getSetting(TdealerSetting.SettingType.SALES_RECEIPT_FORMAT, String.class);
            String selectedPrinter = null;

            // The receipt-format setting picks the printer: A5 (case-insensitive) uses the
            // terminal's standard printer, and any other value uses the thermal printer.
            if (salesReceiptFormat.equalsIgnoreCase(SalesReceiptFormat.A5.name())){
                selectedPrinter = AppManager.getInstance().getTerminal().getStandardPrinter();
            } else {
                selectedPrinter = AppManager.getInstance().getTerminal().getThermalPrinter();
            }

            if (selectedPrinter != null) {
                InvoicePrintService.printInvoice(invoiceProperty, selectedPrinter, CheckType.WITHOUT_QRCODE, dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET), salesReceiptFormat);
            } else {
                // When no printer is configured for the chosen format, the invoice falls back to
                // printKitchen after its client is reloaded with balances.
                DealerClientProperty client = clientService.getClientWithBalance(invoiceProperty.getClient(), null);
                invoiceProperty.setClient(client);

                List<InvoiceProperty> invoices = new ArrayList<>();
                invoices.add(invoiceProperty);
                InvoicePrintService.printKitchen(invoiceType.get(), invoices);
            }
        }
    }

    /**
     * Used after the payment screen returns. It follows the same steps as print: reload, choose
     * the printer from the format, print or fall back to printKitchen.
     */
    private void printWithoutQrCode(long invoiceId) {
        if (invoiceId <= 0) return;
        if (Message.confirm(getValue("text.doYouWantPrint")) == Dialog.Answer.YES) {
            InvoiceProperty invoiceProperty = invoiceService.getInvoice(invoiceId);

            String selectedPrinter = null;
            String salesReceiptFormat = dealerSettingService.getSetting(TdealerSetting.SettingType.SALES_RECEIPT_FORMAT, String.class);

            if (salesReceiptFormat.equalsIgnoreCase(SalesReceiptFormat.A5.name())){
                selectedPrinter = AppManager.getInstance().getTerminal().getStandardPrinter();
            } else {
                selectedPrinter = AppManager.getInstance().getTerminal().getThermalPrinter();
            }
            if (selectedPrinter != null) {
                InvoicePrintService.printInvoice(invoiceProperty, selectedPrinter, CheckType.WITHOUT_QRCODE, dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET), salesReceiptFormat);
            } else {
                DealerClientProperty client = clientService.getClientWithBalance(invoiceProperty.getClient(), null);
                invoiceProperty.setClient(client);

                List<InvoiceProperty> invoices = new ArrayList<>();
                invoices.add(invoiceProperty);
                InvoicePrintService.printKitchen(invoiceType.get(), invoices);
            }
        }
    }

    private void clear() {
        // Resets the selections and tables, queues a group reload and clears deleted lines and the
        // currency pair. It does not touch invoiceItems; newInvoice and onDispose deal with that.
        cbClient.getSelectionModel().clearSelection();
        cbProduct.getSelectionModel().clearSelection();
        tableProducts.clear();
        selectedProductGroup.setValue(null);
        tbGroup.getSelectionModel().clearSelection();
        tbProduct.getSelectionModel().clearSelection();
        synchronizedProductGroup();
        deletedItems.clear();
        currency.set(null);
        alterCurrency.set(null);
        // The conversion combo is set to the dealer's main invoice currency matched by sid.
        // Without that setting the first listed currency is used; with the setting but no match,
        // or with an empty list, the value becomes null.
        CurrencyModel mainCurrencyForInvoice = dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE);
        if (mainCurrencyForInvoice != null) {
            cbCurrencyForConvert.setValue(cbCurrencyForConvert.getItems().stream()
                    .filter(c -> Objects.equals(c.getSid(), mainCurrencyForInvoice.getSid()))
                    .findFirst()
                    .orElse(null));
        } else {
            // Setting the combo value fires the conversion listener, which re-prices any current
            // lines and products into that currency.
            cbCurrencyForConvert.setValue(cbCurrencyForConvert.getItems().stream().findFirst().orElse(null));
        }
    }

    /**
     * Opens the client form for the current accountType with request code 1; onScreenResult
     * receives the new client.
     */
    private void addClient() {
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this,
                DealerClientAddController.class, Bundle.create().put("accountType", accountType.get()));
        startScreenForResult(intent, 1);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Code 1 with result 0 adds the returned client to the combo and selects it. The selection
        // fires the client listener, which sets client and refreshes the balances.
        if (requestCode == 1 && resultCode == 0) {
            if (data.has("responseData") && data.get("responseData") instanceof DealerClientProperty) {
                DealerClientProperty property = (DealerClientProperty) data.get("responseData");
                cbClient.getItems().add(property);
                cbClient.getSelectionModel().select(property);

            }
        }

        // Code 10 comes from saveAndPayOrder. Result 0 with "update" true closes the screen; any
        // other outcome starts a new invoice.
        if (requestCode == 10) {
            if (resultCode == 0 && data.getBoolean("update")) {
                finish(0);
            } else {
                newInvoice();
            }

            // offer to print the invoice once the payment screen has returned
            Platform.runLater(() -> printWithoutQrCode(data.getLong("invoiceId", 0L)));
        }
    }

    @Override
    public void onStart() {
        // LoaderUtil needs the scene, so it is built in a later pulse; the save paths that use it
        // run after the screen is shown.
        Platform.runLater(() -> loaderUtil = new LoaderUtil(cbProduct.getScene()));
        clear();
        // The back button is removed here and added again only for a stored invoice, so onStart
        // never leaves two copies in the header.
        hbHeader.getChildren().removeIf(child -> child.getId() != null && child.getId().equals("btnBack"));

        Platform.runLater(() -> cbProduct.requestFocus());

        // A Long under INVOICE opens a stored invoice. Delete and Back are offered, and Save and
        // Pay is hidden; setManaged(false) keeps it from taking space in the layout.
        if (getIntent().getBundle().has(INVOICE) && getIntent().get(INVOICE) instanceof Long) {
            btnDelete.setVisible(true);
            hbHeader.getChildren().add(0, btnBack);
            btnSaveAndPay.setVisible(false);
            btnSaveAndPay.setManaged(false);

            Long id = (Long) getIntent().get(INVOICE);
            // Setting the invoice fires its listener, which fills the client, type, date, lines
            // and totals.
            invoice.setValue(invoiceService.getInvoice(id));
            // the conversion combo shows the currency the saved lines are in
            if (!invoiceItems.isEmpty()) cbCurrencyForConvert.setValue(invoiceItems.get(0).getCurrency());
        } else {
            InvoiceProperty invoiceProperty = new InvoiceProperty();
            // Without a valid INVOICE_TYPE the screen closes at once, because nothing else sets
            // the invoice type.
            if (!getIntent().getBundle().has(INVOICE_TYPE) || !(getIntent().get(INVOICE_TYPE) instanceof Invoice.Type)) {
                finish();
                return;
            }

            invoiceProperty.setType((Invoice.Type) getIntent().get(INVOICE_TYPE));
            btnDelete.setVisible(false);
            // Save and Pay is offered only for new RASXOD_KLIENT invoices, matching the type check
            // inside saveAndPayOrder.
            if (invoiceProperty.getType() == RASXOD_KLIENT) {
                btnSaveAndPay.setVisible(true);
                btnSaveAndPay.setManaged(true);
            } else {
                btnSaveAndPay.setVisible(false);
                btnSaveAndPay.setManaged(false);
            }

            invoiceProperty.setDate(new Date());
            invoice.setValue(invoiceProperty);
        }
    }

    private void deleteInvoice() {
    	// The Delete button is visible only for stored invoices. setInvoiceStatus marks the header
    	// only when its id is positive.
    	Dialog.Answer response = Message.confirm(getValue("invoice.delete.confirm") + " ?");
    	if (response == Dialog.Answer.YES) {
            setInvoiceStatus(EntityStatus.DELETED);
            // Every line is marked DELETED and unsynced, and the whole invoice is sent through
            // updateInvoice rather than a delete call. Success closes the screen.
            invoiceItems.forEach(invoiceItemProperty -> {
                invoiceItemProperty.setStatus(EntityStatus.DELETED);
                invoiceItemProperty.setSynced(false);
            });
    		try {
                if(invoiceService.updateInvoice(invoice.get())){
    			Note.info(getValue("text.deleted"));
                    finish(0);
    			} else {
    			Note.info(getValue("err.db.delete"));
    			}
    		} catch (Exception ex) {
    			Note.error(ex.getMessage());
    		}
    	}
    }

    @Override
    public void onCreate() {
        // The tooltip is placed just below labelCurrency each time it shows, from the label's
        // screen bounds.
        currencyTooltip.setOnShowing(event -> {
            currencyTooltip.setX(labelCurrency.localToScreen(labelCurrency.getBoundsInLocal()).getMinX());
            currencyTooltip.setY(labelCurrency.localToScreen(labelCurrency.getBoundsInLocal()).getMaxY());
        });

        // The tables show the list properties directly, so every change to those lists appears
        // without manual refresh.
        tbProduct.setItems(tableProducts);
        tbGroup.setItems(productGroups);
        cbProduct.setItems(FXCollections.observableArrayList());
        cbClient.setItems(FXCollections.observableArrayList());
        tbOrder.setItems(invoiceItems);

        tbGroup.getStyleClass().add("my-focused-table");
        tbProduct.getStyleClass().add("my-focused-table");
        tbOrder.getStyleClass().add("my-focused-table");

        // Locale.setDefault changes the default locale of the whole JVM, not just this screen.
        Locale.setDefault(Time.locale);
        dpDate.setConverter(Time.converter);
        initializeInvoiceTable();
        initializeInvoiceItemTable();
        initializeGroupTable();
        initializeProductTable();


        // The search helper is created only once, even if onCreate runs again.
        if (searchUtil == null) {
            searchUtil = new TableViewSearchUtil<>(tbGroup, ProductGroupProperty::getName);
        }

        dpDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The picker's LocalDate is turned into invoiceDate through DateUtil.fromLocaleOrNow.
            // The change also rebinds latestCurrencyRate, whose listener reprices the lines.
            invoiceDate.setValue(DateUtil.fromLocaleOrNow(newValue));
            // Client sales and returns get their discounts reloaded for the new date, except while
            // first is set during an invoice load.
            if (!first.get() && (invoiceType.get() == RASXOD_KLIENT || invoiceType.get() == VOZVRAT_KLIENT)) {
                setDiscountValue();
            }
            first.setValue(false);

            // The product table is reloaded so its rates and stock match the new date.
            synchronizedTableProduct();
        });

        // Days before the physical stock-check date are painted red. Without a check date the
        // threshold is 1970-01-01, so practically no day is marked. Only the style changes;
        // earlier days remain selectable.
        Date physicalDate = physicalDateOfProduct();
        LocalDate localDate;
        if (physicalDate != null) {
            localDate = physicalDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        } else {
            localDate = LocalDate.of(1970, 1, 1);
        }
        dpDate.setDayCellFactory(datePicker -> new DateCell(){
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                    if (date != null && date.isBefore(localDate)) {
                        setStyle("-fx-background-color: red; -fx-text-fill: white;");
                    } else {
                        setStyle(null);
                    }
                }
        });

        // The Today button is added each time the popup shows; addTodayButtonToDatePicker skips it
        // when the button already exists.
        dpDate.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                addTodayButtonToDatePicker(dpDate);
            }
        });
        DatePickerUtils.enableTabTraversal(dpDate);
        KeyFocusUtils.setupDatePickerFocusKey(dpDate, new KeyCodeCombination(KeyCode.D, ALT_DOWN));


        // Deferred with runLater so that getScene() is read later rather than during onCreate. As
        // an event filter on the scene, Alt+T reaches handleShortcut whichever control has focus.
        Platform.runLater(() -> dpDate.getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            handleShortcut(event); // ALT+T
        }));

        // The header shows the type title plus an edit suffix carrying the id for stored invoices,
        // and is empty while the type is null.
        lblHeader.textProperty().bind(combine(invoice, invoiceType, (invoiceProperty, type) -> {
            if (type == null) return "";

            String title = type.getTitle();
            if (invoiceProperty != null && invoiceProperty.getId() > 0) {
                title += formatValue("invoice.edit.header", invoiceProperty.getId());
            }

            return title;
        }));

        lblToPayment.textProperty().bind(invoiceTotal);


        Platform.runLater(() -> txtAdditionInformation.getScene().setOnKeyPressed(event -> {
            KeyCombination ctrlIKey = new KeyCodeCombination(KeyCode.I, CONTROL_DOWN);
            if (ctrlIKey.match(event)) {
                showInfoModal();
            }
        }));

        // Plain product cells until synchronizedComboProduct installs its colouring factory when
        // the type is set.
        cbProduct.setCellFactory(listView -> new ProductComboBoxItem());
        cbProduct.setButtonCell(new ProductComboBoxItem());

        cbProduct.setConverter(new MyComboBoxConverter<>());
        KeyFocusUtils.setupFocusKey(cbProduct, new KeyCodeCombination(KeyCode.K, CONTROL_DOWN));

        cbClient.setCellFactory(listView -> new MyComboBoxItem<>());
        cbClient.setButtonCell(new MyComboBoxItem<>());
        cbClient.setConverter(new MyComboBoxConverter<>());

        // A client change marks a stored invoice UPDATED and unsynced, and refreshes the balance
        // and debt-limit labels.
        cbClient.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            client.setValue(newValue);
            setInvoiceStatus(EntityStatus.UPDATED);
            updateBalanceLabel();
        });
        KeyFocusUtils.setupFocusKey(cbClient, new KeyCodeCombination(KeyCode.M, CONTROL_DOWN));

        btnAddClient.setOnAction(event -> addClient());
        // The delete permission is checked per invoice type before the confirmation dialog.
        btnDelete.setOnAction(event -> {
            if (!checkForDelete()) {
                Note.alert(getValue("text.youDontHaveAccessToThisAction"));
                return;
            }
            deleteInvoice();
        });

        // Save button: after the permission check, the debt-limit check can block or confirm the
        // save. Whenever a limit, its currency, the balances or a currency is missing, it saves
        // without the check. Returns to the client (VOZVRAT_KLIENT) are exempt from the limit.
        btnSave.setOnAction(event -> {
            if (!checkForAdd()) {
                Note.alert(getValue("text.youDontHaveAccessToThisAction"));
                return;
            }

            if (searchUtil != null) {
                searchUtil.clearSearch();
            }

            // client is non-null here because the button is disabled without a client.
            Set<DebtModel> clientDebtLimits = clientService.getDealerClientDebts(client.get().getId());

            if (clientDebtLimits != null && !clientDebtLimits.isEmpty()) {

                // Only the first DebtModel the set yields is used.
                DebtModel debtModel = clientDebtLimits.iterator().next();
                BigDecimal clientDebtLimit = debtModel.getLimit();
                Long debtLimitCurrencySid = debtModel.getCurrencySid(); // debt limit valyutasi

                if (clientDebtLimit != null && debtLimitCurrencySid != null) {
                    List<DealerClientProperty> clientBalanceList = clientService.getClientWithBalanceByCurrency(client.get(), null);

                    if (clientBalanceList != null && !clientBalanceList.isEmpty()) {
                        // Without a stored currency pair, the currency of the first invoice line
                        // is used as the main currency for the check.
                        if (currency.get() == null && invoice.get() != null && !invoice.get().getItems().isEmpty()) {
                            currency.setValue(invoice.get().getItems().get(0).getCurrency());
                        }

                        if (currency.get() == null) {
                            saveOrder();
                            return;
                        }

                        Long mainCurrencySid = currency.get().getSid();
                        BigDecimal totalClientBalanceInMain = BigDecimal.ZERO;

                        // Balances are summed in the main currency. Each foreign balance is
                        // multiplied by the service rate from its currency to the main one, and a
                        // balance without a rate adds nothing.
                        for (DealerClientProperty balance : clientBalanceList) {
                            BigDecimal balanceValue = balance.getBalance();
                            Long balanceCurrencySid = balance.getCurrency().getSid();

                            if (balanceValue == null) continue;

                            if (Objects.equals(balanceCurrencySid, mainCurrencySid)) {
                                totalClientBalanceInMain = totalClientBalanceInMain.add(balanceValue);
                            } else {
                                CurrencyRateProperty rate = currencyService.getCurrencyRateBySettingType(
                                        AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(),
                                        balanceCurrencySid,
                                        mainCurrencySid,
                                        invoiceDate.get()
                                );
                                if (rate != null && rate.getRate() != null) {
                                    totalClientBalanceInMain = totalClientBalanceInMain.add(
                                            balanceValue.multiply(rate.getRate())
                                    );
                                }
                            }
                        }

                        // The limit is converted the same way. If no rate is found it is compared
                        // unconverted.
                        BigDecimal debtLimitInMainCurrency = clientDebtLimit;
                        if (!Objects.equals(debtLimitCurrencySid, mainCurrencySid)) {
                            CurrencyRateProperty rate = currencyService.getCurrencyRateBySettingType(
                                    AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(),
                                    debtLimitCurrencySid,
                                    mainCurrencySid,
                                    invoiceDate.get()
                            );
                            if (rate != null && rate.getRate() != null) {
                                debtLimitInMainCurrency = clientDebtLimit.multiply(rate.getRate());
                            }
                        }

                        // Example: balances 200 in the main currency plus 50 at rate 3 give 350. A
                        // limit of 1000 at rate 3 gives 3000. A grand total of 2700 makes 3050,
                        // which is above 3000, so the limit message appears.
                        BigDecimal projectedDebt = totalClientBalanceInMain.add(grandTotalValue.get());

                        if (projectedDebt.compareTo(debtLimitInMainCurrency) > 0 &&
                                invoice.get().getType() != VOZVRAT_KLIENT) {
                            String message = formatValue("label.debt.limit.info",
                                    client.get().getPrintableName(),
                                    CurrencyUtils.toCurrency(totalClientBalanceInMain, currency.get()),
                                    grandTotalValue.get(),
                                    CurrencyUtils.toCurrency(debtLimitInMainCurrency, currency.get())
                            );
                            // Users holding EXCEED_DEALER_CLIENT_DEBT_LIMIT may confirm and save
                            // anyway; others only see the error and nothing is saved.
                            if (AppManager.getInstance().hasPermission(Permission.EXCEED_DEALER_CLIENT_DEBT_LIMIT)) {
                                Dialog.Answer answer = Dialog.messageConfirmContinue(getValue("label.info"), message);
                                if (answer == Dialog.Answer.YES) {
                                    saveOrder();
                                }
                            } else {
                                Message.error(message);
                            }
                        } else {
                            saveOrder();
                        }
                    } else {
                        saveOrder();
                    }
                } else {
                    saveOrder();
                }
            } else {
                saveOrder();
            }
        });

        // Back returns this screen's own request code as the result code.
        btnBack.setOnAction(event -> finish(getIntent().getRequestCode()));

        // Both save buttons stay disabled while the invoice has no lines or no client, so their
        // handlers can read client without a null check.
        btnSave.disableProperty().bind(
                combine(invoiceItems, client,
                        (invoiceItemProperties, dealerClientProperty) -> invoiceItemProperties.isEmpty() || dealerClientProperty == null));

        btnSaveAndPay.disableProperty().bind(combine(invoiceItems, client,
                (invoiceItemProperties, dealerClientProperty) -> invoiceItemProperties.isEmpty() || dealerClientProperty == null));

        // Save and Pay follows the same debt-limit steps as Save. It has no VOZVRAT_KLIENT
        // exemption, and it calls saveAndPayOrder, which only acts for RASXOD_KLIENT.
        btnSaveAndPay.setOnAction(event -> {
            if (!checkForAdd()) {
                Note.alert(getValue("text.youDontHaveAccessToThisAction"));
                return;
            }

            if (searchUtil != null) {
                searchUtil.clearSearch();
            }

            Set<DebtModel> clientDebtLimits = clientService.getDealerClientDebts(client.get().getId());

            if (clientDebtLimits != null && !clientDebtLimits.isEmpty()) {

                DebtModel debtModel = clientDebtLimits.iterator().next();
                BigDecimal clientDebtLimit = debtModel.getLimit();
                Long debtLimitCurrencySid = debtModel.getCurrencySid(); // debt limit valyutasi

                if (clientDebtLimit != null && debtLimitCurrencySid != null) {
                    List<DealerClientProperty> clientBalanceList = clientService.getClientWithBalanceByCurrency(client.get(), null);

                    if (clientBalanceList != null && !clientBalanceList.isEmpty()) {
                        if (currency.get() == null && invoice.get() != null && !invoice.get().getItems().isEmpty()) {
                            currency.setValue(invoice.get().getItems().get(0).getCurrency());
                        }

                        if (currency.get() == null) {
                            saveAndPayOrder();
                            return;
                        }

                        Long mainCurrencySid = currency.get().getSid();
                        BigDecimal totalClientBalanceInMain = BigDecimal.ZERO;

                        for (DealerClientProperty balance : clientBalanceList) {
                            BigDecimal balanceValue = balance.getBalance();
                            Long balanceCurrencySid = balance.getCurrency().getSid();

                            if (balanceValue == null) continue;

                            if (Objects.equals(balanceCurrencySid, mainCurrencySid)) {
                                totalClientBalanceInMain = totalClientBalanceInMain.add(balanceValue);
                            } else {
                                CurrencyRateProperty rate = currencyService.getCurrencyRateBySettingType(
                                        AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(),
                                        balanceCurrencySid,
                                        mainCurrencySid,
                                        invoiceDate.get()
                                );
                                if (rate != null && rate.getRate() != null) {
                                    totalClientBalanceInMain = totalClientBalanceInMain.add(
                                            balanceValue.multiply(rate.getRate())
                                    );
                                }
                            }
                        }

                        BigDecimal debtLimitInMainCurrency = clientDebtLimit;
                        if (!Objects.equals(debtLimitCurrencySid, mainCurrencySid)) {
                            CurrencyRateProperty rate = currencyService.getCurrencyRateBySettingType(
                                    AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(),
                                    debtLimitCurrencySid,
                                    mainCurrencySid,
                                    invoiceDate.get()
                            );
                            if (rate != null && rate.getRate() != null) {
                                debtLimitInMainCurrency = clientDebtLimit.multiply(rate.getRate());
                            }
                        }

                        BigDecimal projectedDebt = totalClientBalanceInMain.add(grandTotalValue.get());

                        if (projectedDebt.compareTo(debtLimitInMainCurrency) > 0) {
                            String message = formatValue("label.debt.limit.info",
                                    client.get().getPrintableName(),
                                    CurrencyUtils.toCurrency(totalClientBalanceInMain, currency.get()),
                                    grandTotalValue.get(),
                                    CurrencyUtils.toCurrency(debtLimitInMainCurrency, currency.get())
                            );
                            if (AppManager.getInstance().hasPermission(Permission.EXCEED_DEALER_CLIENT_DEBT_LIMIT)) {
                                Dialog.Answer answer = Dialog.messageConfirmContinue(getValue("label.info"), message);
                                if (answer == Dialog.Answer.YES) {
                                    saveAndPayOrder();
                                }
                            } else {
                                Message.error(message);
                            }
                        } else {
                            saveAndPayOrder();
                        }
                    } else {
                        saveAndPayOrder();
                    }
                } else {
                    saveAndPayOrder();
                }
            } else {
                saveAndPayOrder();
            }
        });

        // A cleared group selection does not reload the table; clear empties tableProducts
        // separately.
        selectedProductGroup.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                synchronizedTableProduct();
            }
        });

        invoice.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // first is set before dpDate moves, so the date listener skips the discount reload
                // for this load.
                first.setValue(true);
                client.setValue(newValue.getClient());
                invoiceType.setValue(newValue.getType());
                dpDate.setValue(DateUtil.toLocaleOrNow(newValue.getDate()));
                // The item list is shared with the invoice rather than copied, so edits in the
                // table change the invoice's lines directly.
                invoiceItems.setValue(newValue.getItems());
                txtInfo.setText(newValue.getInfo());
                lblInfoPreview.setText(newValue.getInfo());

                // Each bind replaces the binding made for the previous invoice. The product total
                // is shown to two places with HALF_EVEN, with the code before or after the amount
                // according to isFront; for example, 1234.565 becomes 1234.56. A null total or
                // currency shows an empty string.
                invoiceTotal.bind(combine(newValue.productTotalProperty(), cbCurrencyForConvert.valueProperty(),  (bigDecimal, currencyProperty) -> {
                    if (currencyProperty == null || bigDecimal == null) return "";

                    String total = "";
                    if (currencyProperty.isFront()) {
                        total += currencyProperty.getCode() + " " + CurrencyUtils.toAmount(bigDecimal.setScale(2, RoundingMode.HALF_EVEN));
                    } else {
                        total += CurrencyUtils.toAmount(bigDecimal.setScale(2, RoundingMode.HALF_EVEN)) + " " + currencyProperty.getCode();
                    }
                    return total;
                }));

                // The discount totals are formatted with the line currency, not with the
                // conversion combo used for the product total.
                discountTotal.bind(combine(newValue.discountTotalProperty(), currency, (bigDecimal, currencyProperty) -> {
                    if (currencyProperty == null || bigDecimal == null) return "";

                    String total = "";
                    if (currencyProperty.isFront()) {
                        total += currencyProperty.getCode() + " " + CurrencyUtils.toAmount(bigDecimal.setScale(2, RoundingMode.HALF_EVEN));
                    } else {
                        total += CurrencyUtils.toAmount(bigDecimal.setScale(2, RoundingMode.HALF_EVEN)) + " " + currencyProperty.getCode();
                    }
                    return total;
                }));

                // For client returns the card discount is shown negated, for example 15 becomes
                // -15.00.
                discountCardTotal.bind(combine(newValue.discountCardTotalProperty(), currency, (bigDecimal, currencyProperty) -> {
                    if (currencyProperty == null || bigDecimal == null) return "";
                    if (invoiceType.get() == VOZVRAT_KLIENT) {
                        bigDecimal = bigDecimal.multiply(BigDecimal.valueOf(-1));
                    }

                    String total = "";
                    if (currencyProperty.isFront()) {
                        total += currencyProperty.getCode() + " " + CurrencyUtils.toAmount(bigDecimal.setScale(2, RoundingMode.HALF_EVEN));
                    } else {
                        total += CurrencyUtils.toAmount(bigDecimal.setScale(2, RoundingMode.HALF_EVEN)) + " " + currencyProperty.getCode();
                    }
                    return total;
                }));

                // Null parts count as zero. A total of 500 with a discount of 20 gives 480,
                // formatted by toAmount without rounding and followed by the conversion currency
                // code.
                grandTotal.bind(combine(newValue.productTotalProperty(), newValue.discountTotalProperty(),cbCurrencyForConvert.valueProperty(), (total, discount, currencyValue) -> {
                    BigDecimal itog = BigDecimal.ZERO;
                    String currencyCode = "";
                    if (currencyValue != null) {
                        currencyCode = currencyValue.getCode();
                    }
                    if (total != null) {
                        itog = itog.add(total);
                    }
                    if (discount != null) {
                        itog = itog.subtract(discount);
                    }
                    return CurrencyUtils.toAmount(itog) + " " + currencyCode;
                }));

                // The same difference kept as a number for the debt-limit check.
                grandTotalValue.bind(combine(newValue.productTotalProperty(), newValue.discountTotalProperty(), (total, discount) -> {
                    BigDecimal itog = BigDecimal.ZERO;

                    if (total != null) {
                        itog = itog.add(total);
                    }
                    if (discount != null) {
                        itog = itog.subtract(discount);
                    }
                    return itog;
                }));
            }
        });

        invoiceType.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                synchronizedComboProduct();
                // accountType follows the invoice type, and its listener rebuilds the client combo
                // for that account type.
                accountType.setValue(newValue.getAccountType());

                if (newValue == RASXOD_KLIENT) {

                } else if (newValue == VOZVRAT_KLIENT) {

                }
            }
        });
        // The client combo is rebuilt when the account type is known. The current client is added
        // and selected so a loaded invoice shows its client; that selection fires the client
        // listener, which marks a stored invoice UPDATED.
        accountType.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                synchronizedComboClient();
            }
            if (client.get() != null) {
                cbClient.getItems().add(client.get());
                cbClient.getSelectionModel().select(client.get());
            }
        });

        // A new non-null rate reprices every line through updateRateInvoice.
        latestCurrencyRate.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                updateRateInvoice();
            }
        });


        txtInfo.setOnKeyPressed(new TabAndEnterHandler(txtInfo));

        // Empty or null text is replaced by the placeholder and styled gray. Setting the
        // placeholder fires this listener once more with non-empty text, which ends the chain.
        lblInfoPreview.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null || newValue.isEmpty()) {
                lblInfoPreview.setText(getValue("label.additionInformationPreview") + "...");
                if (!lblInfoPreview.getStyleClass().contains("gray-text")) {
                    lblInfoPreview.getStyleClass().add("gray-text");
                    lblInfoPreview.setStyle("-fx-alignment: top-left; -fx-padding: 0;");
                }
            }
        });

        // An InvalidationListener on emptyProperty runs when the list turns empty, so the currency
        // pair resets and the next product added defines it again.
        invoiceItems.emptyProperty().addListener(((InvalidationListener) observable -> {
            if (invoiceItems.isEmpty()) {
                currency.setValue(null);
                alterCurrency.setValue(null);
            }
        }));

        // Recomputed whenever currency, alterCurrency or invoiceDate changes. The service lookup
        // runs during binding evaluation on the FX thread, and a null date falls back to now.
        latestCurrencyRate.bind(EasyBind.combine(currency, alterCurrency, invoiceDate, (currency, alterCurrency, invoiceDate) -> {
            if (currency != null && alterCurrency != null) {
                return currencyService.getCurrencyRateBySettingType(AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(),currency.getSid(), alterCurrency.getSid(), invoiceDate == null ? new Date() : invoiceDate);
            }
            return null;
        }));

        cbCurrencyForConvert.setCellFactory(listView -> new MyComboBoxItem<>());
        cbCurrencyForConvert.setButtonCell(new MyComboBoxItem<>());
        cbCurrencyForConvert.setConverter(new MyComboBoxConverter<>());
        // The currency list is loaded once per onCreate; clear and the conversion listener pick
        // values from it.
        cbCurrencyForConvert.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));
        // Reprices each line whose currency differs from the new one. If the new currency is the
        // line's original, rateOrg is restored. Otherwise the rate is multiplied when the line
        // currency is the rate's from-currency and divided at four places when it is not. Example:
        // a rate of 12000 turns 10 into 120000; 120000 / 12000 gives back 10.0000.
        cbCurrencyForConvert.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // Har bir InvoiceItemProperty obyekti uchun rate qayta hisoblanadi
                List<InvoiceItemProperty> invoiceItems = tbOrder.getItems();
                if (invoiceItems != null && !invoiceItems.isEmpty()) {
                    for (InvoiceItemProperty invoiceItem : invoiceItems) {
                        if (invoiceItem.getCurrency().getSid() != newValue.getSid()) {
                            CurrencyRateProperty currencyRate = currencyService.getCurrencyRateBySettingType(AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(), invoiceItem.getCurrency().getSid(), newValue.getSid(), invoiceDate.get());
                            if (newValue.getSid() == invoiceItem.getCurrencyOrg().getSid()) {
                                invoiceItem.setRate(invoiceItem.getRateOrg());
                            } else {
                                // A line with no rate between the two currencies keeps its current
                                // price and currency.
                                if (currencyRate == null) continue;
                                if (invoiceItem.getCurrency().getSid() == currencyRate.getFromCurrency().getSid()) {
                                    invoiceItem.setRate(invoiceItem.getRate().multiply(currencyRate.getRate()));
                                } else {
                                    invoiceItem.setRate(invoiceItem.getRate().divide(currencyRate.getRate(), 4, RoundingMode.HALF_EVEN));
                                }
                            }
                            // The old currency becomes the line's alternate currency and the new
                            // one its currency.
                            invoiceItem.setAltCurrency(invoiceItem.getCurrency());
                            invoiceItem.setCurrency(newValue);
                        }
                    }
                    // The pair is taken from the first line after conversion, which rebinds
                    // latestCurrencyRate and so runs updateRateInvoice for all lines.
                    currency.set(invoiceItems.get(0).getCurrency());
                    alterCurrency.set(invoiceItems.get(0).getAltCurrency());
                    tbOrder.refresh();
                }

                // Har bir ProductProperty uchun rate qayta hisoblanadi
                List<ProductProperty> groupProducts = tbProduct.getItems();
                // Table products get the same conversion, except that currency and altCurrency on
                // their rate are swapped rather than set to the chosen currency.
                if (groupProducts != null && !groupProducts.isEmpty()) {
                    for (ProductProperty product : groupProducts) {
                        ProductRateProperty rateProperty = product.getRate();
                        if (rateProperty.getCurrency().getSid() != newValue.getSid()) {
                            CurrencyRateProperty currencyRate = currencyService.getCurrencyRateBySettingType(AppManager.getInstance().getCurrencyRateByDateSettingForInvoice(), rateProperty.getCurrency().getSid(), newValue.getSid(), invoiceDate.get());
                            if (newValue.getSid() == product.getRateOrg().getCurrency().getSid()) {
                                rateProperty.setRate(product.getRateOrg().getRate());
                            } else {
                                if (currencyRate == null) continue;
                                if (rateProperty.getCurrency().getSid() == currencyRate.getFromCurrency().getSid()) {
                                    rateProperty.setRate(rateProperty.getRate().multiply(currencyRate.getRate()));
                                } else {
                                    rateProperty.setRate(rateProperty.getRate().divide(currencyRate.getRate(), 4, RoundingMode.HALF_EVEN));
                                }
                            }
                            CurrencyProperty altCur = rateProperty.getAltCurrency();
                            rateProperty.setAltCurrency(rateProperty.getCurrency());
                            rateProperty.setCurrency(altCur);
                        }
                    }
                    tbProduct.refresh();
                }
            }
        });

        // Rows are reused, so each update first re-enables the row. Products flagged
        // hasPartialAfterDate are styled and disabled, so they cannot be chosen from the table.
        tbProduct.setRowFactory(param -> new TableRow<ProductProperty>() {
            @Override
            protected void updateItem(ProductProperty item, boolean empty) {
                super.updateItem(item, empty);
                setDisable(false);
                if (item == null) {
                    setStyle("");
                } else if (item.isHasPartialAfterDate()) {
                    setStyle("-fx-background-color: #FAA19B; -fx-text-fill: white;");
                    setDisable(true);
                } else {
                    setStyle("");
                }
            }
        });
    }

    private void addTodayButtonToDatePicker(DatePicker dpDate) {
        // Reaches into the DatePickerSkin popup content, which is a VBox, to append the button.
        DatePickerSkin skin = (DatePickerSkin) dpDate.getSkin();
        VBox popupContent = (VBox) skin.getPopupContent();

        if (popupContent != null) {
            // The button has a fixed id, so repeated showings find it and add no second copy.
            if (popupContent.lookup("#btnToday") != null) {
                return;
            }

            Button btnToday = new Button();
            btnToday.getStyleClass().add("custom-dp-button");
            btnToday.setId("btnToday");

            Text mainText = new Text(StringConfig.getValue("datePicker.today"));
            Text hintText = new Text(" (ALT+T)");
            hintText.getStyleClass().add("gray-text");
            TextFlow textFlow = new TextFlow(mainText, hintText);
            textFlow.setTextAlignment(TextAlignment.CENTER);

            btnToday.setGraphic(textFlow);

            // Same effect as Alt+T in handleShortcut, and it also closes the popup.
            btnToday.setOnAction(event -> {
                dpDate.setValue(LocalDate.now());
                dpDate.hide();
            });

            popupContent.getChildren().add(btnToday);
        }
    }

    private boolean checkForAdd() {
        // Request code 15 skips the add-permission check. Other codes need the add permission for
        // the invoice type in the bundle.
        if (getIntent().getRequestCode() == 15) {
            return true;
        }

        switch ((Invoice.Type) getIntent().getBundle().get("invoiceType")) {
            case RASXOD_KLIENT:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_ADD);
            case PRIXOD_BAZA:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_ADD);
            case VOZVRAT_KLIENT:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_ADD);
            case VOZVRAT_BAZA:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_ADD);
            default:
                return false;
        }
    }

    /**
     * Delete permission per invoice type, read from the intent bundle; unlisted types are refused.
     */
    private boolean checkForDelete(){
        switch ((Invoice.Type) getIntent().getBundle().get("invoiceType")) {
            case RASXOD_KLIENT:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_DELETE);
            case PRIXOD_BAZA:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_DELETE);
            case VOZVRAT_KLIENT:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_DELETE);
            case VOZVRAT_BAZA:
                return AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_DELETE);
            default:
                return false;
        }
    }

    private void setDiscountValue() {
        invoiceItems.forEach(invoiceItem -> {
            // Each line gets its product discount for the current date. The amount is the
            // percentage of the line amount at four places, for example 250 at 8 percent gives
            // 20.0000. A missing discount clears both fields.
            TproductDiscount discount = productService.getDiscount(invoiceItem.getProduct().getSid(), invoiceDate.get());
            if (discount != null) {
                invoiceItem.setDiscountPercent(discount.getDiscountPercentages());
                invoiceItem.setDiscountAmount(invoiceItem.getAmount().multiply(discount.getDiscountPercentages()).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
            } else {
                invoiceItem.setDiscountPercent(null);
                invoiceItem.setDiscountAmount(null);
            }

            // The price discount is computed the same way from the service, and is cleared when
            // the product has none on that date.
            PriceDiscountProperty priceDiscount = productService.getPriceDiscount(invoiceItem.getProduct().getSid(), invoiceDate.get());
            if (priceDiscount != null) {
                invoiceItem.setPriceDiscount(priceDiscount.getPriceDiscount());
                invoiceItem.setPriceDiscountAmount(invoiceItem.getAmount().multiply(priceDiscount.getPriceDiscount()).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
            } else {
                invoiceItem.setPriceDiscount(null);
                invoiceItem.setPriceDiscountAmount(null);
            }
        });
    }

    private void saveAndPayOrder() {
        if (!AppManager.getInstance().getLoggedUser().hasAccessToChangeData(invoiceDate.get(), dealerService.getCurrentTime())) {
            Note.info(getValue("text.youDontHaveAccessToThisAction"));
            return;
        }

        // Only RASXOD_KLIENT invoices continue to a payment; other types stop here after the
        // access check.
        if (invoiceType.get() != RASXOD_KLIENT) return;

        // Read before saving, because saving gives a new invoice its id; the flag travels to the
        // payment screen as "update".
        final boolean update = invoice.get().getId() > 0;
        final long id = saveOrUpdate();
        invoice.get().setItems(invoiceItems.get());
        if (id > 0) {

            // The receipt draft takes the invoice's product total before discounts, comes from the
            // selected client to the CASH account client, and uses the picker date and the
            // conversion currency.
            PaymentReceiptProperty pr = new PaymentReceiptProperty();
            pr.setAmount(invoice.get().productTotalProperty().get());
            pr.setFromClient(cbClient.getValue());
            pr.setToClient(clientService.getClient(DealerClient.AccountType.CASH));
            pr.setDate(DateUtil.fromLocale(dpDate.getValue()));
            pr.setType(PaymentReceipt.Type.RECEIPT);
            pr.setCurrency(cbCurrencyForConvert.getValue());

            // The payment screen returns with request code 10; onScreenResult then closes or
            // resets the form and offers printing.
            NavigateScreen.Intent intent = new NavigateScreen.Intent(this, PaymentReceiptAddOrEditController.class, Bundle.create().put("payment", pr).put("update", update).put("invoiceId", id));
            startScreenForResult(intent, 10);
        }
    }

    private void updateBalanceLabel() {
        lbUzsBalance.setText("");
        lbShBBalance.setText("");
        lbDebtLimit.setText("");
        // All three labels are cleared first, so an unset client leaves them blank.
        if (client.get() == null) return;

        List<DealerClientProperty> listDC = clientService.getClientWithBalanceByCurrency(client.get(), null);
        Set<DebtModel> clientDebtLimitSet = clientService.getDealerClientDebts(client.get().getId());


        for (DealerClientProperty dc : listDC) {
            String formattedBalance = CurrencyUtils.toCurrency(dc.getBalance(), dc.getCurrency());

            // Only balances with currency sid 1 or 2 are shown; balances in other currencies have
            // no label.
            if (dc.getCurrency().getSid() == 1) {
                lbUzsBalance.setText(formattedBalance);
            } else if (dc.getCurrency().getSid() == 2) {
                lbShBBalance.setText(formattedBalance);
            }
        }

        // Only the first debt limit is shown, formatted with the currency whose sid matches its
        // currency sid.
        if(clientDebtLimitSet != null && !clientDebtLimitSet.isEmpty()) {
            DebtModel debtModel = clientDebtLimitSet.iterator().next();
            BigDecimal clientDebtLimit = debtModel.getLimit();
            Long clientDebtLimitCurrency = debtModel.getCurrencySid();

            lbDebtLimit.setText(CurrencyUtils.toCurrency(clientDebtLimit, currencyService.getListCurrency().stream().filter(c -> c.getSid() == clientDebtLimitCurrency).findFirst().get()));
        } else {
            lbDebtLimit.setText("");
        }
    }

    private void updateRateInvoice() {
        if (!invoiceItems.isEmpty()) {

            // All line products are reloaded in one call for the current date and conversion
            // currency.
            List<ProductProperty> productWithRateList = productService.listWithRate(invoiceDate.get(), invoiceItems.stream().map(item -> item.getProduct().getSid()).collect(Collectors.toList()),null, cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                    cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null);

            invoiceItems.forEach(invoiceItemProperty -> {
                if (latestCurrencyRate.get() != null) {
                     // A product missing from the reload is replaced by an empty ProductProperty.
                     ProductProperty p = productWithRateList.stream()
                            .filter(product -> product.getSid() == invoiceItemProperty.getProduct().getSid())
                            .findFirst()
                            .orElse(new ProductProperty());

                     // Each line is marked unsynced, gets the new rate record, and has its price
                     // recomputed through the dealer pricing. Income is unit income times quantity
                     // and the amount is rateOrg times quantity; for example, rateOrg 12.5 with
                     // quantity 4 gives 50.
                     invoiceItemProperty.setSynced(false);
                     invoiceItemProperty.setCurrencyRate(latestCurrencyRate.get());
                    RateModel rateModel = getRateAndIncome(p.getRate().getRate(), p, invoiceDate.get());
                    RateModel rateOrgModel = getRateAndIncome(p.getRateOrg().getRate(), p, invoiceDate.get());
                    invoiceItemProperty.setRate(rateModel.getRate());
                    invoiceItemProperty.setRateOrg(rateOrgModel.getRate());
                    invoiceItemProperty.setIncome(rateOrgModel.getIncome().multiply(invoiceItemProperty.getQty()));
                    invoiceItemProperty.setAmount(rateOrgModel.getRate().multiply(invoiceItemProperty.getQty()));
                }
            });
        }
    }

    /**
     * The three shortcuts are active only between onResume and onPaused, so other screens do not
     * receive them.
     */
    @Override
    public void onResume() {
    	HotKeyManager.getInstance().addListener(acceptSave);
        HotKeyManager.getInstance().addListener(acceptSaveAndPay);
        HotKeyManager.getInstance().addListener(convertCurrency);
    }

    @Override
    public void onPaused() {
        HotKeyManager.getInstance().removeListener(acceptSave);
        HotKeyManager.getInstance().removeListener(acceptSaveAndPay);
        HotKeyManager.getInstance().removeListener(convertCurrency);
    }

    @Override
    public void onDispose() {
        // The lists are emptied before clear so that nothing from this invoice remains in the
        // tables.
        tableProducts.clear();
        productGroups.clear();
        invoiceItems.clear();
        clear();
    }

    private void initializeInvoiceItemTable() {
        // Multiple selection lets Delete remove several lines at once; Enter and double-click edit
        // only the focused selected line.
        tbOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tbOrder.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                editInvoiceItem(tbOrder.getSelectionModel().getSelectedItem());
            }
            if (event.getCode() == KeyCode.DELETE) {
                // The selection is copied because setInvoiceItemStatus removes lines from
                // invoiceItems, which changes the live selection list during the loop.
                ObservableList<InvoiceItemProperty> selectedItems = FXCollections.observableArrayList(tbOrder.getSelectionModel().getSelectedItems());

                if (!selectedItems.isEmpty()) {
                    for (InvoiceItemProperty item : selectedItems) {
                        // The line is marked deleted, and the old quantity is passed unchanged, so
                        // only the delete branch of setInvoiceItemStatus applies.
                        item.setDeleted(true);
                        setInvoiceItemStatus(item, item.getQty());
                    }
                    tbOrder.refresh();
                }

                event.consume();
            }
            if (event.getCode() == KeyCode.A && event.isControlDown()) {
                tbOrder.getSelectionModel().selectAll();
                event.consume();
            }
        });

        tbOrder.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                editInvoiceItem(tbOrder.getSelectionModel().getSelectedItem());
            }
        });
        // Focusing the order table clears the product selection, so Enter in one table never acts
        // on the other's selection.
        tbOrder.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tbProduct.getSelectionModel().clearSelection();
            }
        });
        // Ctrl+3 and Ctrl+Numpad3 focus the order table.
        KeyFocusUtils.setupTableViewFocusKey(tbOrder, new KeyCodeCombination(KeyCode.DIGIT3, CONTROL_DOWN));
        KeyFocusUtils.setupTableViewFocusKey(tbOrder, new KeyCodeCombination(KeyCode.NUMPAD3, CONTROL_DOWN));



        colOrderProduct.setCellFactory(param -> new TableCell<InvoiceItemProperty, ProductProperty>() {
            @Override
            protected void updateItem(ProductProperty item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText("");
                    setGraphic(null);
                } else {
                    setText(item.getName());
                }
            }
        });
        colOrderTotal.setCellValueFactory(param -> param.getValue() != null ? param.getValue().totalWithDiscountText() : null);
        colOrderRate.setCellValueFactory(param -> param.getValue() != null ? param.getValue().rateText() : null);

    }

    private void initializeInvoiceTable() {
        // Columns take 38, 15, 23 and 23 percent of the table width, each minus one pixel. For a
        // width of 1000 that is 379, 149, 229 and 229.
        colOrderProduct.prefWidthProperty().bind(tbOrder.widthProperty().multiply(0.38).subtract(1));
        colOrderQuantity.prefWidthProperty().bind(tbOrder.widthProperty().multiply(0.15).subtract(1));
        colOrderRate.prefWidthProperty().bind(tbOrder.widthProperty().multiply(0.23).subtract(1));
        colOrderTotal.prefWidthProperty().bind(tbOrder.widthProperty().multiply(0.23).subtract(1));
    }

    private void initializeGroupTable() {
        tbGroup.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tbProduct.getSelectionModel().clearSelection();
                tbOrder.getSelectionModel().clearSelection();
            }
        });

        // The selected group drives selectedProductGroup, whose listener reloads the product
        // table.
        tbGroup.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selectedProductGroup.setValue(newValue);
        });

        // Enter or Tab without Ctrl or Alt moves focus to the product table and selects its first
        // row.
        tbGroup.setOnKeyPressed(event -> {
            if ((event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) && !event.isControlDown() && !event.isAltDown()) {
                tbProduct.requestFocus();
                tbProduct.getSelectionModel().select(0);
            }

            // Letters and digits jump to a group by name through CommonUtils.selectItemByKey.
            if (event.getCode().isLetterKey() || event.getCode().isDigitKey()) {
                CommonUtils.selectItemByKey(tbGroup, event.getCode(), "name");
            }
        });
        KeyFocusUtils.setupTableViewFocusKey(tbGroup, new KeyCodeCombination(KeyCode.DIGIT1, CONTROL_DOWN));
        KeyFocusUtils.setupTableViewFocusKey(tbGroup, new KeyCodeCombination(KeyCode.NUMPAD1, CONTROL_DOWN));
    }

    private void initializeProductTable() {
        tbProduct.setOnKeyPressed(event -> {
            ProductProperty selectedProduct = tbProduct.getSelectionModel().getSelectedItem();
            // Enter or a double-click adds or edits the selected product, except products flagged
            // hasPartialAfterDate.
            if (event.getCode() == KeyCode.ENTER && !event.isControlDown() && !event.isAltDown() && selectedProduct != null && !selectedProduct.isHasPartialAfterDate()) {
                addOrEdit(selectedProduct);
            }

            if (event.getCode().isLetterKey() || event.getCode().isDigitKey()) {
                CommonUtils.selectItemByKey(tbProduct, event.getCode(), "name");
            }
        });
        KeyFocusUtils.setupTableViewFocusKey(tbProduct, new KeyCodeCombination(KeyCode.DIGIT2, CONTROL_DOWN));
        KeyFocusUtils.setupTableViewFocusKey(tbProduct, new KeyCodeCombination(KeyCode.NUMPAD2, CONTROL_DOWN));

        tbProduct.setOnMouseClicked(event -> {
            ProductProperty selectedProduct = tbProduct.getSelectionModel().getSelectedItem();
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2 && selectedProduct != null && !selectedProduct.isHasPartialAfterDate()) {
                addOrEdit(selectedProduct);
            }
        });
        tbProduct.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tbOrder.getSelectionModel().clearSelection();
            }
        });
        // Product columns take 50, 20 and 28 percent of the table width, each minus one pixel.
        tcProductName.prefWidthProperty().bind(tbProduct.widthProperty().multiply(0.5).subtract(1));
        tcProductQuantity.prefWidthProperty().bind(tbProduct.widthProperty().multiply(0.2).subtract(1));
        tcProductRate.prefWidthProperty().bind(tbProduct.widthProperty().multiply(0.28).subtract(1));

        tcProductRate.setCellValueFactory(param -> param.getValue() != null ? param.getValue().rateText() : null);
    }

    /**
     * A product already on the invoice opens its line for editing instead of adding a second line.
     */
    void addOrEdit(ProductProperty product) {
        if (product == null) return;

        InvoiceItemProperty invoiceItem = findInvoiceItem(product);
        if (invoiceItem == null) {
            addProduct(product);
        } else {
            editInvoiceItem(invoiceItem);
        }
    }

    void addProduct(ProductProperty product) {
        if (product != null) {
            // The dialog gets the date picker and the invoice type; a null result means it was
            // cancelled.
            AddProductToInvoiceDialog dialog = new AddProductToInvoiceDialog(product, dpDate, invoiceType.getValue());

            InvoiceItemProperty invoiceItem = dialog.showAndWait();
            // Cancelled dialogs and zero quantities add nothing.
            if (invoiceItem != null && invoiceItem.getQty().compareTo(BigDecimal.ZERO) != 0) {
                // For sales the requested quantity must be available in stock before the line is
                // accepted.
                if (!checkQuantity(invoiceItem)) {
                    Note.error(getValue("invoice.item.cant.added"));
                    return;
                }

                // The first product sets the currency pair for the whole invoice; later products
                // must carry the same pair.
                if (currency.get() == null && alterCurrency.get() == null) {
                    currency.setValue(product.getRate().getCurrency());
                    alterCurrency.setValue(product.getRate().getAltCurrency());
                }

                // Both the currency and the alternate currency sids of the product rate must match
                // the invoice pair.
                boolean eligibleToAdd = ((currency.get().getSid() == product.getRate().getCurrency().getSid())
                        && (alterCurrency.get().getSid() == product.getRate().getAltCurrency().getSid()));

                if (!eligibleToAdd) {
                    Note.error(getValue("invoice.item.cant.select"));
                    return;
                }

                // A new line starts unsynced, in the invoice currency, and remembers the product's
                // original currency pair for later conversions.
                invoiceItem.setSynced(false);
                invoiceItem.setCurrency(currency.get());
                invoiceItem.setCurrencyOrg(product.getRateOrg().getCurrency());
                invoiceItem.setAltCurrencyOrg(product.getRateOrg().getAltCurrency());

                // The currency values come from latestCurrencyRate. If the original currency is
                // the rate's from-currency, currencyVal is 1 and altCurrencyVal is the rate;
                // otherwise the reverse. For example, from-currency A at 12000 gives 1 and 12000.
                if (invoiceItem.getCurrencyOrg().getSid() == latestCurrencyRate.get().getFromCurrency().getSid()) {
                    invoiceItem.setCurrencyVal(BigDecimal.ONE);
                    invoiceItem.setAltCurrencyVal(latestCurrencyRate.get().getRate());
                } else {
                    invoiceItem.setCurrencyVal(latestCurrencyRate.get().getRate());
                    invoiceItem.setAltCurrencyVal(BigDecimal.ONE);
                }
                // The alternate currency is the other side of the rate from the line currency.
                if (invoiceItem.getCurrency().getSid() == latestCurrencyRate.get().getFromCurrency().getSid()) {
                    invoiceItem.setAltCurrency(latestCurrencyRate.get().getToCurrency());
                } else {
                    invoiceItem.setAltCurrency(latestCurrencyRate.get().getFromCurrency());
                }

                // The action type comes from the invoice type; the line is new, so its status is
                // CREATED.
                invoiceItem.setStatus(EntityStatus.CREATED);
                invoiceItem.setActionType(invoiceType.get().getActionType());

                // Rate and rateOrg pass through the dealer pricing for the product segment, date
                // and type. Income is unit income times quantity, and the amount is rateOrg times
                // quantity.
                RateModel rateModel = getRateAndIncome(product.getRate().getRate(), product, invoiceDate.get());
                RateModel rateOrgModel = getRateAndIncome(product.getRateOrg().getRate(), product, invoiceDate.get());

                invoiceItem.setRate(rateModel.getRate());
                invoiceItem.setRateOrg(rateOrgModel.getRate());

                invoiceItem.setIncome(rateOrgModel.getIncome().multiply(invoiceItem.getQty()));

                invoiceItem.setAmount(rateOrgModel.getRate().multiply(invoiceItem.getQty()));

                // Discounts apply only to client sales and returns. Here the product discount is
                // percent times amount / 100 at four places, for example 5 times 3.3300 from an
                // amount of 333 gives 16.6500.
                if (invoiceType.get() == RASXOD_KLIENT || invoiceType.get() == VOZVRAT_KLIENT) {
                    if (invoiceItem.getProduct().getDiscount() != null) {
                        invoiceItem.setDiscountPercent(invoiceItem.getProduct().getDiscount().getDiscountPercentages());
                        invoiceItem.setDiscountAmount(invoiceItem.getProduct().getDiscount().getDiscountPercentages().multiply(invoiceItem.getAmount().divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));
                    }

                    PriceDiscountProperty priceDiscount = productService.getPriceDiscount(invoiceItem.getProduct().getSid(), invoiceDate.get());
                    if (priceDiscount != null) {
                        invoiceItem.setPriceDiscount(priceDiscount.getPriceDiscount());
                        invoiceItem.setPriceDiscountAmount(invoiceItem.getAmount().multiply(invoiceItem.getPriceDiscount()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                    }
                }

                // Adding the line removes the product from the product table through
                // clearExistingProducts.
                invoiceItems.add(invoiceItem);
                clearExistingProducts();
            }
        }
    }

    /**
     * Only RASXOD_KLIENT needs stock checks. Lines are checked in order with progress text, and
     * the first short line is named and stops the save.
     */
    private boolean checkQuantity() {
        if (invoiceType.get() == null || invoiceType.get() != RASXOD_KLIENT) {
            return true;
        }
        int counter = 1;
        int size = invoiceItems.size();
        for (InvoiceItemProperty invoiceItem : invoiceItems) {
            // loaderUtil must already exist here; onStart creates it.
            loaderUtil.setMessage(counter + ": " + size + "\nПроверка остатка товара по выбранной позиции");
            if (!checkQuantity(invoiceItem)) {
                Note.error(formatValue("invoice.product.has.changed", invoiceItem.getProduct().getName()));
                return false;
            }
            counter++;
        }
        return true;
    }

    /**
     * Deleted lines and non-sales invoices always pass. The product is reloaded with the invoice
     * id, the date and the conversion currency, and passes when its stock is at least the line
     * quantity: stock 10 passes quantity 10 and fails 11. A missing product fails.
     */
    private boolean checkQuantity(InvoiceItemProperty invoiceItem) {
        if (invoiceType.get() == null || invoiceType.get() != RASXOD_KLIENT || invoiceItem.getStatus() == EntityStatus.DELETED) {
            return true;
        }

        ProductProperty product = productService.getWithRateOne(invoiceDate.get(), invoiceItem.getProduct().getSid(), invoice.get().getId(), cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null);
        return product != null && product.getQty().compareTo(invoiceItem.getQty()) >= 0;
    }

    private void editInvoiceItem(InvoiceItemProperty invoiceItem) {
        if (invoiceItem != null) {
            AddProductToInvoiceDialog dialog = new AddProductToInvoiceDialog(invoiceItem, dpDate, invoiceType.getValue());

            // The quantity is read before the dialog, so setInvoiceItemStatus can tell whether the
            // edit changed it.
            BigDecimal oldQty = invoiceItem.getQty();

            InvoiceItemProperty item = dialog.showAndWait();
            setInvoiceItemStatus(item, oldQty);
        }
    }

    /**
     * After a line is removed, its product returns to the table only when it is not listed yet and
     * belongs to the selected group; the whole group is reloaded then.
     */
    private void addProductIfContains(ProductProperty product) {
        if (product == null) return;
        for (ProductProperty p : tableProducts) {
            if (p.getSid() == product.getSid()) {
                return;
            }
        }
        if (selectedProductGroup.get() == null) {
            return;
        }
        if (product.getGroup() != null && selectedProductGroup.get().getSid() == product.getGroup().getSid()) {
            synchronizedTableProduct();
        }
    }

    /**
     * Only stored invoices get a status change. A new invoice is created as a whole when it is
     * saved.
     */
    private void setInvoiceStatus(EntityStatus status) {
        if (invoice.get().getId() > 0) {
            invoice.get().setSynced(false);
            invoice.get().setStatus(status);
        }
    }

    /**
     * Three cases. A stored invoice with a stored line: delete marks it DELETED and keeps it for
     * the save, and a quantity change reprices it as UPDATED. A stored invoice with a new line:
     * delete drops it, anything else reprices it as CREATED. A new invoice: delete drops it, and a
     * quantity change only reprices it.
     */
    private void setInvoiceItemStatus(InvoiceItemProperty item, BigDecimal oldQty) {
        if (invoice.get().getId() > 0) {
            if (item.getId() > 0) {
                // The deleted stored line moves to deletedItems so saveOrUpdate can send it with
                // DELETED status.
                if (item.isDeleted()) {
                    item.setStatus(EntityStatus.DELETED);
                    item.setSynced(false);
                    deletedItems.add(item);
                    invoiceItems.remove(item);

                    addProductIfContains(item.getProduct());
                } else if (item.getQty().compareTo(oldQty) != 0) {

                    // The product is reloaded without an invoice id to price the new quantity on
                    // the invoice date.
                    ProductProperty product = productService.getWithRateOne(invoiceDate.get(), item.getProduct().getSid(),null, cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                            cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null);

                    RateModel rateModel = getRateAndIncome(product.getRate().getRate(), product, invoiceDate.get());
                    RateModel rateOrgModel = getRateAndIncome(product.getRateOrg().getRate(), product, invoiceDate.get());
                    item.setRate(rateModel.getRate());
                    item.setRateOrg(rateOrgModel.getRate());

                    item.setIncome(rateOrgModel.getIncome().multiply(item.getQty()));

                    item.setAmount(rateOrgModel.getRate().multiply(item.getQty()));

                    // The stored discount percentages are reapplied to the new amount. For
                    // example, 10 percent of an amount of 400 is 10 times 4.0000, which gives
                    // 40.0000.
                    if (item.getDiscountPercent() != null) {
                        item.setDiscountAmount(item.getDiscountPercent().multiply(item.getAmount().divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));
                    }

                    if (item.getPriceDiscount() != null) {
                        item.setPriceDiscountAmount(item.getAmount().multiply(item.getPriceDiscount()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                    }

                    // The change is stamped with the user and the time, and marked unsynced so it
                    // is stored on the next save.
                    item.setStatus(EntityStatus.UPDATED);
                    item.setUpdated(new Date());
                    item.setUpdatedUser(AppManager.getInstance().getLoggedUser());
                    item.setSynced(false);
                }
            } else {
                if (item.isDeleted()) {
                    invoiceItems.remove(item);

                    addProductIfContains(item.getProduct());
                } else {

                    // A new line on a stored invoice is repriced even when its quantity did not
                    // change.
                    ProductProperty product = productService.getWithRateOne(invoiceDate.get(), item.getProduct().getSid(), null, cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                            cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null);

                    RateModel rateModel = getRateAndIncome(product.getRate().getRate(), product, invoiceDate.get());
                    RateModel rateOrgModel = getRateAndIncome(product.getRateOrg().getRate(), product, invoiceDate.get());
                    item.setRate(rateModel.getRate());
                    item.setRateOrg(rateOrgModel.getRate());

                    item.setIncome(rateOrgModel.getIncome().multiply(item.getQty()));

                    item.setAmount(rateOrgModel.getRate().multiply(item.getQty()));

                    if (item.getDiscountPercent() != null) {
                        item.setDiscountAmount(item.getDiscountPercent().multiply(item.getAmount().divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));
                    }

                    if (item.getPriceDiscount() != null) {
                        item.setPriceDiscountAmount(item.getAmount().multiply(item.getPriceDiscount()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                    }

                    item.setStatus(EntityStatus.CREATED);
                    item.setSynced(false);
                }
            }
        } else {
            if (item.isDeleted()) {
                invoiceItems.remove(item);

                addProductIfContains(item.getProduct());
            } else if (item.getQty().compareTo(oldQty) != 0) {

                // On a new invoice only a changed quantity reprices the line; status and sync
                // flags are left as addProduct set them.
                ProductProperty product = productService.getWithRateOne(invoiceDate.get(), item.getProduct().getSid(), null, cbCurrencyForConvert.getSelectionModel().getSelectedItem() != null ?
                        cbCurrencyForConvert.getSelectionModel().getSelectedItem().getSid() : null);

                RateModel rateModel = getRateAndIncome(product.getRate().getRate(), product, invoiceDate.get());
                RateModel rateOrgModel = getRateAndIncome(product.getRateOrg().getRate(), product, invoiceDate.get());
                item.setRate(rateModel.getRate());
                item.setRateOrg(rateOrgModel.getRate());

                item.setIncome(rateOrgModel.getIncome().multiply(item.getQty()));

                item.setAmount(rateOrgModel.getRate().multiply(item.getQty()));

                if (item.getDiscountPercent() != null) {
                    item.setDiscountAmount(item.getDiscountPercent().multiply(item.getAmount().divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));
                }

                if (item.getPriceDiscount() != null) {
                    item.setPriceDiscountAmount(item.getAmount().multiply(item.getPriceDiscount()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                }
            }
        }
    }

    /**
     * The segment sid is null when the product or its segment is missing. The result carries the
     * dealer rate and the unit income for the current invoice type.
     */
    private RateModel getRateAndIncome(BigDecimal publicRate, ProductProperty product, Date date) {
        Long segmentSid = null;

        if (product != null && product.getSegment() != null){
            segmentSid = product.getSegment().getSid();
        }
        return dealerService.getRateAndIncome(publicRate, segmentSid, date, invoiceType.get());
    }

    /**
     * Called from the scene-level key filter. The event is not consumed, so Alt+T still reaches
     * the focused control.
     */
    private void handleShortcut(KeyEvent event) {
        if (event.isAltDown() && event.getCode() == KeyCode.T) {
            dpDate.setValue(LocalDate.now());
        }
    }

    @FXML
    private void showInfoModal() {
        // An application-modal stage blocks the other windows until showAndWait returns.
        Stage modalStage = new Stage();
        modalStage.getIcons().add(new Image(String.format("/themes/%s/icon.png", Launch.properties.getStr("app-theme"))));
        modalStage.initModality(Modality.APPLICATION_MODAL);

        Label headerLabel = new Label(StringConfig.getValue("label.additionInformation"));
        headerLabel.setStyle("-fx-alignment: center-left; -fx-font-size: 13px; -fx-font-family: 'Segoe UI', sans-serif; -fx-text-fill: black; -fx-font-weight: 700;");

        Label lengthCounter = new Label();
        // The counter starts at zero and is updated when existing text is loaded.
        lengthCounter.setText("0 / 1024");
        lengthCounter.setStyle("-fx-font-size: 12px; -fx-text-fill: #888;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox headerBox = new HBox();
        headerBox.getChildren().addAll(headerLabel, spacer, lengthCounter);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        TextArea textArea = new TextArea();

        if (txtInfo.getText() != null) {
            textArea.setText(txtInfo.getText());
            textArea.positionCaret(txtInfo.getText().length());
        }

        textArea.setPrefSize(450, 100);

        if (textArea.getText() != null && !textArea.getText().isEmpty()) {
            lengthCounter.setText(textArea.getText().length() + " / 1024");
        }

        // Edits that would pass 1024 characters are reverted. A paste reaching 1030 puts back the
        // old text, and that change runs this listener again to refresh the counter.
        textArea.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.length() > 1024) {
                textArea.setText(oldValue);
            } else {
                lengthCounter.setText(newValue.length() + " / 1024");
            }
        });

        // As a filter it sees Enter before the TextArea does. Ctrl or Shift with Enter appends a
        // newline, plain Enter saves and closes, and Escape closes without saving.
        textArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (event.isControlDown() || event.isShiftDown()) {
                    textArea.appendText("\n");
                    event.consume();
                } else {
                    txtInfo.setText(textArea.getText());
                    updateInfoPreview();
                    modalStage.close();
                    event.consume();
                }
            } else if (event.getCode() == KeyCode.ESCAPE) {
                modalStage.close();
            }
        });

        Button saveButton = new Button(StringConfig.getValue("button.save"));
        saveButton.getStyleClass().addAll("menus-acoes", "acao-salvar", "menu-green");
        // Same effect as a plain Enter: the text is copied into txtInfo and the preview is
        // refreshed.
        saveButton.setOnAction(event -> {
            txtInfo.setText(textArea.getText());
            updateInfoPreview();
            modalStage.close();
        });

        HBox wrapperCloseButton = new HBox(saveButton);
        wrapperCloseButton.setAlignment(Pos.CENTER_RIGHT);

        VBox vbox = new VBox(10, headerBox, textArea, wrapperCloseButton);
        vbox.setStyle("-fx-padding: 10;");

        // The stage uses the same custom stylesheet as the screen, so the button style classes
        // resolve.
        Scene scene = new Scene(vbox);
        scene.getStylesheets().add(SalesController.this.getClass().getResource("/css/custom.css").toExternalForm());

        modalStage.setScene(scene);
        modalStage.showAndWait();
    }

    private void updateInfoPreview() {
        // String.split drops trailing empty strings. "a \n b" becomes "a⏎b", while "a\n" splits
        // into one part and is shown unchanged.
        String[] split = txtInfo.getText().split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
            sb.append(split[i]);
            if (i != split.length - 1) {
                sb.append("⏎");
            }
        }

        // Only multi-line text is shown trimmed and joined; a single line is shown exactly as
        // typed.
        if (split.length >= 2) {
            lblInfoPreview.setText(sb.toString());
        } else {
            lblInfoPreview.setText(txtInfo.getText());
        }

        String defaultText = getValue("label.additionInformationPreview") + "...";
        // Real text is shown in the info style, while the placeholder keeps the gray class.
        if (!lblInfoPreview.getText().equalsIgnoreCase(defaultText)) {
            lblInfoPreview.getStyleClass().remove("gray-text");
            lblInfoPreview.setStyle("-fx-text-fill: #23278D; -fx-font-style: italic; -fx-alignment: top-left; -fx-padding: 0;");
        } else {
            lblInfoPreview.setStyle("");
            lblInfoPreview.setStyle("-fx-alignment: top-left; -fx-padding: 0;");
            if (!lblInfoPreview.getStyleClass().contains("gray-text")) {
                lblInfoPreview.getStyleClass().add("gray-text");
            }
        }
    }

    /**
     * Checks the date, the client (null or blank text) and at least one order line. Each failing
     * control gets the required-error class once and loses it when valid.
     */
    private boolean validateRequiredFields() {
        boolean isValid = true;
        Node firstInvalidField = null;

        if (dpDate.getValue() == null) {
            if (!dpDate.getStyleClass().contains("required-error")) {
                dpDate.getStyleClass().add("required-error");
            }
            isValid = false;
            firstInvalidField = dpDate;
        } else {
            dpDate.getStyleClass().remove("required-error");
        }

        if (cbClient.getValue() == null || cbClient.getValue().toString().trim().isEmpty()) {
            if (!cbClient.getStyleClass().contains("required-error")) {
                cbClient.getStyleClass().add("required-error");
            }
            isValid = false;
            if (firstInvalidField == null) {
                firstInvalidField = cbClient;
            }
        } else {
            cbClient.getStyleClass().remove("required-error");
        }

        if (tbOrder.getItems().isEmpty()) {
            if (!tbOrder.getStyleClass().contains("required-error")) {
                tbOrder.getStyleClass().add("required-error");
            }
            isValid = false;
            if (firstInvalidField == null) {
                firstInvalidField = tbOrder;
            }
        } else {
            tbOrder.getStyleClass().remove("required-error");
        }

        // Focus moves to the first failing control in the order date, client, table.
        if (firstInvalidField != null) {
            Node finalFirstInvalidField = firstInvalidField;
            // Focus moves to the first invalid field in runLater.
            Platform.runLater(finalFirstInvalidField::requestFocus);
        }

        return isValid;
    }
}
