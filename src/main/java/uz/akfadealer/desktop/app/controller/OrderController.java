/*
 * Shows remote orders for one invoice type as draft invoices in a JavaFX screen, lists the
 * selected order's lines with local prices and stock, and offers delete, edit, Excel export and
 * printing for the selected row. onStart takes the invoice type from the intent bundle and reads
 * the dealer's WMS setting for it. The listeners that onCreate registers turn a new invoice type
 * into an order request, a row selection into an item request, and item changes into a
 * per-currency total that rebuilds the grand-total labels. Order and item requests finish in
 * callbacks, and currentOrderId lets item responses for a row that is no longer selected be
 * dropped. Because these reactions are listeners, invoiceType and connectingToWMS only reach the
 * tables and header when they are set after onCreate has registered them.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.constant.CheckType;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.dto.Order;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.property.BaseServerProperty;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemGroupedProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.print.InvoicePrintService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.LoaderUtil;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.ProductComboBoxItem;
import uz.akfadealer.desktop.common.widgets.dialogs.AddProductToInvoiceDialog;

/**
 * Screen controller that is also the FXML root, so the view is built in the constructor and the
 * screen lifecycle calls onStart, onCreate and onScreenResult on it.
 */
public class OrderController extends NavigateScreen.Screen {
    /**
     * Currency sid 2 is given to every order line and every product picked here, and is the source
     * side of the exchange rate looked up for loaded lines.
     */
    private static final Long SHB_CURRENCY_SID = 2L;
    /**
     * Currency sid 1 is only the target side of the latest-rate lookup for loaded order lines.
     */
    private static final Long UZS_CURRENCY_SID = 1L;

    /**
     * Each screen instance creates its own service objects; the methods below call them directly,
     * several from callbacks and one from a background print task.
     */
    private InvoiceService invoiceService = new InvoiceService();
    private ProductService productService = new ProductService();
    private DealerClientService dealerClientService = new DealerClientService();
    private DealerService dealerService = new DealerService();
    private DealerSettingService dealerSettingService = new DealerSettingService();
    private CurrencyService currencyService = new CurrencyService();
    /**
     * Stays null until the runLater in onStart has run; both print methods that use a printer call
     * show and hide on it.
     */
    private LoaderUtil loaderUtil;
    /**
     * Backs tbInvoice; each entry is a draft built from one remote order, and the list is replaced
     * wholesale on every order reload.
     */
    private ListProperty<InvoiceProperty> invoices = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Filled with the grouped form of the lines whenever invoiceItems is filled, and cleared with
     * it on every selection change.
     */
    private ListProperty<InvoiceItemGroupedProperty> invoiceGrupedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Backs tbInvoiceItem; its change listener in onCreate attaches or detaches the amount and
     * quantity listeners of each line and recalculates the total.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<DealerClientProperty> clients = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Mirrors dpFromDate as a Date and only drives the Refresh and Clear button states; the order
     * request takes just the dealer sid.
     */
    private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();
    /**
     * Only ever cleared here, in clear(); its listener updates the Filter and Clear button states.
     */
    private ObjectProperty<DealerClientProperty> selectedClient = new SimpleObjectProperty<>();
    /**
     * Mirrors the table selection; getActionBinding depends on this property alone to enable the
     * action buttons.
     */
    private ObjectProperty<InvoiceProperty> selectedInvoice = new SimpleObjectProperty<>();
    /**
     * Copied from the invoice type whenever the invoice type listener runs.
     */
    private ObjectProperty<DealerClient.AccountType> accountType = new SimpleObjectProperty<>();
    private ObjectProperty<Invoice.Type> invoiceType = new SimpleObjectProperty<>();
    /**
     * Currency code to summed line amount, replaced as a whole map by recalculateTotal so the
     * invalidation listener fires on every recalculation.
     */
    private ObjectProperty<Map<String, BigDecimal>> total = new SimpleObjectProperty<>();
    /**
     * Set to the first line's currency after items load, and reset to null before each new load.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    /**
     * Null until onStart sets it; its listener in onCreate chooses which invoice columns get
     * width, hiding the process status column when false.
     */
    private ObjectProperty<Boolean> connectingToWMS = new SimpleObjectProperty<>();
    /**
     * Holds, per line, the amount listener at index 0 and the quantity listener at index 1;
     * removeAmountListener relies on that order to cast and detach them.
     */
    private final Map<InvoiceItemProperty, List<ChangeListener<?>>> listenersMap = new HashMap<>();
    /**
     * Order id of the row whose items were last requested; written on the FX thread and read in
     * the item callback, hence volatile, so a response for an older selection can be recognised
     * and dropped.
     */
    private volatile Long currentOrderId;

    @FXML
    private TableView<InvoiceProperty> tbInvoice;
    @FXML
    private TableColumn colInvoiceId;
    @FXML
    private TableColumn<InvoiceProperty, String> colInvoiceDate;
    @FXML
    private TableColumn colInvoiceClient;
    @FXML
    private TableColumn<InvoiceProperty, String> colInvoiceInfo;
    @FXML
    private TableColumn<InvoiceProperty, String> colInvoiceProcessStatus;
    @FXML
    private TableView<InvoiceItemProperty> tbInvoiceItem;
    @FXML
    private TableColumn<InvoiceItemProperty, String> colOrderProduct;
    @FXML
    private TableColumn<InvoiceItemProperty, String> colOrderTotal;
    @FXML
    private TableColumn<InvoiceItemProperty, String> colOrderRate;
    @FXML
    private TableColumn<InvoiceItemProperty, BigDecimal> colOrderResidue;
    @FXML
    private TableColumn<InvoiceItemProperty, BigDecimal> colOrderQuantity;
    @FXML
    private ComboBox<ProductProperty> cbProduct;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;
    @FXML
    private Button btnEditInvoice;
    @FXML
    private Button btnDeleteInvoice;
    @FXML
    private Button btnPrintCheck;
    @FXML
    private Button btnPrintA5;
    @FXML
    private Button btnFilter;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnClear;
    @FXML
    private VBox vbGrandTotal;
    @FXML
    private Label lblHeader;
    @FXML
    private CheckBox chbAll;
    public OrderController() {
        try {
            FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/view/order.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setController(this);
            fxml.setRoot(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onStart() {
        // Deferred because LoaderUtil needs the button's scene; printCheck and printA5 with a
        // configured printer depend on this having run.
        Platform.runLater(() -> loaderUtil = new LoaderUtil(btnEditInvoice.getScene()));
        // Both presence and the runtime type are checked, so a missing or wrongly typed value
        // closes the screen through finish instead of failing the cast.
        if (getIntent().getBundle().has("invoiceType") && getIntent().get("invoiceType") instanceof Invoice.Type) {
            invoiceType.setValue((Invoice.Type) getIntent().get("invoiceType"));
            // The WMS flag is looked up per dealer and invoice type, and setting it to true or
            // false always changes it from null, which fires the column-width listener.
            if (dealerSettingService.connectingToWMSForInvoiceType(AppManager.getInstance().getDealer().getSid(), invoiceType.get())) {
                connectingToWMS.set(true);
            } else {
                connectingToWMS.set(false);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onCreate() {
        // Fetched once per screen; the grand-total listener and the total column iterate this
        // snapshot, so currencies absent from it are never shown.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        btnClear.setOnAction(event -> clear());
        btnEditInvoice.setOnAction(event -> editInvoice());
        btnDeleteInvoice.setOnAction(event -> deleteInvoice());
        // Filter and Refresh run the same full reload of orders.
        btnFilter.setOnAction(event -> filter());
        btnRefresh.setOnAction(event -> filter());

        // One binding drives four buttons: they are enabled only while the selected invoice has
        // status DRAFT, which every invoice built by synchronizedTableInvoice has, so in practice
        // they follow whether a row is selected.
        BooleanBinding isNotDraftBinding = getActionBinding();
        btnEditInvoice.disableProperty().bind(isNotDraftBinding);
        btnDeleteInvoice.disableProperty().bind(isNotDraftBinding);
        btnPrintCheck.disableProperty().bind(isNotDraftBinding);
        btnPrintA5.disableProperty().bind(isNotDraftBinding);

        tbInvoice.setItems(invoices);
        tbInvoiceItem.setItems(invoiceItems);

        // Column widths are fractions of the table width minus one pixel each; with a 1000 px
        // table and WMS on, the widths are 99, 99, 199, 299 and 299, and with it off they are 99,
        // 199, 299, 399 and 0, which hides the status column.
        connectingToWMS.addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue) {
                colInvoiceId.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.1).subtract(1));
                colInvoiceDate.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.1).subtract(1));
                colInvoiceClient.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.2).subtract(1));
                colInvoiceInfo.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.3).subtract(1));
                colInvoiceProcessStatus.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.3).subtract(1));
            } else {
                colInvoiceId.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.1).subtract(1));
                colInvoiceDate.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.2).subtract(1));
                colInvoiceClient.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.3).subtract(1));
                colInvoiceInfo.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.4).subtract(1));
                colInvoiceProcessStatus.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0));
            }
        });

        // Line columns take 0.35, 0.15, 0.15, 0.15 and 0.2 of the table width, which sum to the
        // full width before the one-pixel subtraction each.
        colOrderProduct.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.35).subtract(1));
        colOrderQuantity.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderResidue.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderRate.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderTotal.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.2).subtract(1));

        // Each cell builds its label, info icon and box once and reuses them as the table recycles
        // the cell for other rows.
        colInvoiceId.setCellFactory(column -> new TableCell<InvoiceProperty, Object>() {
            private final HBox hBox = new HBox();
            private final Label lblId = new Label();
            private final ImageView iconView = new ImageView();

            {
                hBox.setSpacing(5);
                hBox.setAlignment(Pos.CENTER_LEFT);

                iconView.setImage(new Image(getClass().getResource("/img/icon/info-2-24.png").toExternalForm()));
                iconView.setFitWidth(14);
                iconView.setFitHeight(14);
                iconView.setPreserveRatio(true);
                iconView.setSmooth(true);
                iconView.setPickOnBounds(true);
                iconView.setCursor(Cursor.HAND);
                iconView.setOpacity(0.7);

                hBox.getChildren().addAll(lblId, iconView);
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);

                // Empty cells and rows without an invoice clear the graphic so a recycled cell
                // shows nothing from its previous row.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }

                // The invoice is read from the table's items by index, because this cell does not
                // use the value supplied by the column.
                InvoiceProperty invoice = (InvoiceProperty) getTableView().getItems().get(getIndex());

                // Invoices without a positive id show nothing in this column.
                if (invoice == null || invoice.getId() <= 0) {
                    setGraphic(null);
                    return;
                }

                lblId.setText(String.valueOf(invoice.getId()));

                // The icon appears only when the invoice has payment receipts and its type is not
                // PRIXOD_BAZA.
                boolean hasPayments = invoice.getPaymentReceipt() != null && !invoice.getPaymentReceipt().isEmpty();
                iconView.setVisible(hasPayments && !invoice.getType().equals(Invoice.Type.PRIXOD_BAZA));

                // The first receipt's type is what the payment screen receives as paymentType.
                PaymentReceiptProperty paymentReceiptProperty = hasPayments ? invoice.getPaymentReceipt().stream().findFirst().orElse(null) : null;

                if (hasPayments) {
                    // The payment screen is opened with a date range covering all receipts:
                    // receipts dated the 3rd and the 10th give fromDate the 3rd and toDate the
                    // 10th.
                    iconView.setOnMouseClicked(event -> {
                        NavigateScreen.Intent intent = new NavigateScreen.Intent(
                                OrderController.this,
                                PaymentReceiptController.class,
                                Bundle.create()
                                        .put("invoiceId", invoice.getId())
                                        .put("paymentType", paymentReceiptProperty != null ? paymentReceiptProperty.getType() : null)
                                        .put("client", invoice.getClient())
                                        .put("fromDate", invoice.getPaymentReceipt().stream().map(PaymentReceiptProperty::getDate).min(Comparator.naturalOrder()).orElse(null))
                                        .put("toDate", invoice.getPaymentReceipt().stream().map(PaymentReceiptProperty::getDate).max(Comparator.naturalOrder()).orElse(null))
                        );
                        startScreen(intent);
                    });
                } else iconView.setOnMouseClicked(null);

                setGraphic(hBox);
            }
        });

        // Listener registration follows list membership: added lines get amount and quantity
        // listeners, removed lines lose them, and one recalculation runs per change batch.
        invoiceItems.addListener((ListChangeListener<InvoiceItemProperty>) change -> {
            while (change.next()) {
                if (change.wasAdded()) change.getAddedSubList().forEach(this::addAmountListener);
                if (change.wasRemoved()) change.getRemoved().forEach(this::removeAmountListener);
            }
            recalculateTotal();
        });

        // A primary double-click edits the selected line; with no selection editInvoiceItem gets
        // null and returns.
        tbInvoiceItem.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                editInvoiceItem(tbInvoiceItem.getSelectionModel().getSelectedItem());
            }
        });
        // Covers lines already in the list before the change listener existed, which that listener
        // would never see.
        invoiceItems.forEach(this::addAmountListener);

        // recalculateTotal sets total through Platform.runLater, so when onCreate runs on the FX
        // thread the listener below is registered before the first value arrives.
        recalculateTotal();

        // Rebuilds the grand-total box with one bold label per currency of the snapshot list whose
        // sum is above zero, in that list's order; zero and negative sums are skipped, and if
        // nothing qualifies a single 0.00 label is shown.
        total.addListener((InvalidationListener) observable -> {
            vbGrandTotal.getChildren().clear();
            for (CurrencyProperty currency : currencyList) {
                // A map of code A to 150 and code B to 0 yields one label, for A.
                if (total.get() != null && total.get().get(currency.getCode()) != null && total.get().get(currency.getCode()).compareTo(BigDecimal.ZERO) > 0) {
                    Label lbGrandTotal = new Label();
                    lbGrandTotal.setText(CurrencyUtils.toCurrency(total.get().get(currency.getCode()), currency));
                    lbGrandTotal.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
                    vbGrandTotal.getChildren().add(lbGrandTotal);
                }
            }
            if (vbGrandTotal.getChildren().isEmpty()) {
                Label lbGrandTotal = new Label();
                lbGrandTotal.setText("0.00");
                lbGrandTotal.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
                vbGrandTotal.getChildren().add(lbGrandTotal);
            }
        });

        colInvoiceDate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().getDateText();
            } else {
                return null;
            }
        });

        // Name, quantity and residue are wrapped in fresh properties per call, so these columns
        // only change when the table redraws, which editInvoiceItem forces with refresh.
        colOrderProduct.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleObjectProperty<>(cellData.getValue().getProduct().getName());
            } else {
                return null;
            }
        });

        colOrderQuantity.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleObjectProperty<>(cellData.getValue().getQty());
            } else {
                return null;
            }
        });

        colOrderResidue.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleObjectProperty<>(cellData.getValue().getAvailableQty());
            } else {
                return null;
            }
        });

        colOrderRate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().rateText();
            } else {
                return null;
            }
        });

        // Shows the line amount formatted with the snapshot currency whose code matches the line's
        // currency, with a null amount shown as zero; a line whose currency is null or not in the
        // snapshot gets an empty box.
        colOrderTotal.setCellFactory(column -> new TableCell<InvoiceItemProperty, String>() {
            private final VBox vBox = new VBox();

            {
                vBox.setStyle("-fx-alignment: center-right");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                vBox.getChildren().clear();
                // The line is read from the table by index, so an index outside the items clears
                // the cell first.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                InvoiceItemProperty invoiceItem = getTableView().getItems().get(getIndex());
                for (CurrencyProperty currency : currencyList) {
                    if (invoiceItem.getCurrency() != null && currency.getCode().equals(invoiceItem.getCurrency().getCode())) {
                        BigDecimal amount = invoiceItem.getAmount() != null ? invoiceItem.getAmount() : BigDecimal.ZERO;
                        Label label = new Label(CurrencyUtils.toCurrency(amount, currency));
                        vBox.getChildren().add(label);
                    }
                }
                setGraphic(vBox);
            }
        });

        // Updating selectedInvoice first refreshes the action button binding, then the line table
        // is reloaded for the new row, or just emptied when the selection is cleared.
        tbInvoice.getSelectionModel().
                selectedItemProperty().
                addListener((observable, oldValue, newValue) -> {
                    selectedInvoice.setValue(newValue);
                    synchronizedTableInvoiceItem();
                });

        // Row colour compares stock with the ordered quantity, treating nulls as zero: available 0
        // is red whatever the quantity, quantity 5 with 3 available is yellow, and 2 with 2
        // available is green.
        tbInvoiceItem.setRowFactory(tableView -> new TableRow<InvoiceItemProperty>() {
            @Override
            protected void updateItem(InvoiceItemProperty item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setStyle("");
                } else {
                    BigDecimal qty = item.getQty() != null ? item.getQty() : BigDecimal.ZERO;
                    BigDecimal available = item.getAvailableQty() != null ? item.getAvailableQty() : BigDecimal.ZERO;

                    if (available.compareTo(BigDecimal.ZERO) == 0) {
                        setStyle("-fx-background-color: #ffcccc;");
                    } else if (available.compareTo(qty) < 0) {
                        setStyle("-fx-background-color: #ffffcc;");
                    } else {
                        setStyle("-fx-background-color: #ccffcc;");
                    }
                }
            }
        });

        // The client filter only affects the Filter and Clear button states here.
        selectedClient.addListener((observable, oldValue, newValue) -> updateFilterButton());

        fromDate.addListener((observable, oldValue, newValue) -> updateRefreshButton());
        toDate.addListener((observable, oldValue, newValue) -> updateRefreshButton());


        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        // Picker values are converted to Date so the button-state listeners see null when a picker
        // is cleared.
        dpFromDate.valueProperty().addListener((observable, oldValue, newValue) -> fromDate.setValue(DateUtil.fromLocale(newValue)));
        dpToDate.valueProperty().addListener((observable, oldValue, newValue) -> toDate.setValue(DateUtil.fromLocale(newValue)));
        // Setting both pickers to today fires the listeners above, so both dates hold today and
        // Refresh starts enabled.
        dpFromDate.setValue(LocalDate.now());
        dpToDate.setValue(LocalDate.now());

        // Runs on the first assignment and on any later change to a different non-null type:
        // orders are reloaded, the account type follows the invoice type, and the header shows the
        // localized title.
        invoiceType.addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || newValue != null && oldValue != newValue) {
                synchronizedTableInvoice();
                accountType.setValue(newValue.getAccountType());
                lblHeader.setText(getTitle());
            }
        });

        // synchronizedComboProduct below installs its own cell factory and button cell, which
        // replace these two; the converter set here stays.
        cbProduct.setCellFactory(listView -> new ProductComboBoxItem());
        cbProduct.setButtonCell(new ProductComboBoxItem());
        cbProduct.setConverter(new MyComboBoxConverter<>());
        synchronizedComboProduct();
    }

    /**
     * Each call returns a new binding that is true, meaning disabled, unless the selected invoice
     * has status DRAFT; it only re-evaluates when selectedInvoice changes, not when the same
     * invoice's status changes.
     */
    private BooleanBinding getActionBinding() {
        BooleanBinding isNotDraftBinding = Bindings.createBooleanBinding(() -> {
            InvoiceProperty selected = selectedInvoice.get();
            return selected == null ||
                    selected.getProcessStatus() == null ||
                    selected.getProcessStatus() != Invoice.ProcessStatus.DRAFT;
        }, selectedInvoice);
        return isNotDraftBinding;
    }

    /**
     * Reloads every order for the dealer; the client and date values are not sent with the
     * request.
     */
    private void filter() {
        synchronizedTableInvoice();
    }

    /**
     * Non-root users need the delete permission for this screen's type and date-based access for
     * the invoice; after confirmation the invoice and all currently shown lines, which belong to
     * the selected row, are marked deleted and unsynced, saved through updateInvoice, and the row
     * is removed on success.
     */
    private void deleteInvoice() {
        // The root login skips both the permission and the date checks.
        if (!AppManager.getInstance().getLoggedUser().getLogin().equalsIgnoreCase(AppManager.ROOT)) {
            if (!checkForEditOrDelete(false, true)) {
                Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
                return;
            }
            if (!AppManager.getInstance().getLoggedUser().hasAccessToChangeData(selectedInvoice.get().getDate(), dealerService.getCurrentTime())) {
                Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
                return;
            }
        }
        try {
            InvoiceProperty invoice = selectedInvoice.get();
            Dialog.Answer response = Message.confirm(StringConfig.getValue("invoice.delete.confirm") + " " + invoice.getDate().toString() + " : " + invoice.getClient().getPrintableName() + " ?");
            if (response == Dialog.Answer.YES) {
                invoiceItems.forEach(invoiceItemProperty -> {
                    invoiceItemProperty.setStatus(EntityStatus.DELETED);
                    invoiceItemProperty.setSynced(false);
                });
                invoice.setSynced(false);
                invoice.setStatus(EntityStatus.DELETED);
                // The lines are attached to the invoice so the deletion status reaches them
                // through updateInvoice.
                invoice.setItems(invoiceItems);
                if (invoiceService.updateInvoice(invoice)) {
                    Note.info(StringConfig.getValue("text.deleted"));
                    tbInvoice.getItems().remove(invoice);
                } else {
                    Note.info(StringConfig.getValue("err.db.delete"));
                }
            }
        } catch (NullPointerException ex) {
            Message.error(StringConfig.getValue("err.ui.delete"));
        } catch (UnsafeUpdateException ex) {
            Note.error(ex.getMessage());
        }
    }

    /**
     * Opens the sales screen for the selected invoice's id and the current type with request code
     * 15, which onScreenResult matches to reload orders.
     */
    private void editInvoice() {
        if (!checkForEditOrDelete(true, false)) {
            Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        NavigateScreen.Intent editIntent = new NavigateScreen.Intent(this, SalesController.class, Bundle.create().put("invoice", selectedInvoice.get().getId()).put("invoiceType", invoiceType.getValue()));
        startScreenForResult(editIntent, 15);
    }

    /**
     * Root may always act; others need the edit or delete permission matching the type passed in
     * the intent, so edit=true and delete=false on RASXOD_KLIENT requires TRANSACTION_SALES_EDIT,
     * and a type outside the four cases gives false.
     */
    private boolean checkForEditOrDelete(boolean edit, boolean delete) {
        if (AppManager.getInstance().getLoggedUser().getLogin().equalsIgnoreCase(AppManager.ROOT)) {
            return true;
        }
        switch ((Invoice.Type) getIntent().getBundle().get("invoiceType")) {
            case RASXOD_KLIENT:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_EDIT) ||
                        delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_DELETE);
            case PRIXOD_BAZA:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_EDIT) ||
                        delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_DELETE);
            case VOZVRAT_KLIENT:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_EDIT) ||
                        delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_DELETE);
            case VOZVRAT_BAZA:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_EDIT) ||
                        delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_DELETE);
        }
        return false;
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Only code 15 from editInvoice with result 0 triggers the reload.
        if (requestCode == 15 && resultCode == 0) {
            synchronizedTableInvoice();
        }
    }

    /**
     * Clear is enabled while any of client, from date or to date is set, so with the pickers
     * holding dates it stays enabled.
     */
    private void updateFilterClearButton() {
        if (selectedClient.get() == null && fromDate.get() == null && toDate.get() == null) {
            btnClear.setDisable(true);
        } else {
            btnClear.setDisable(false);
        }
    }

    /**
     * Refresh is enabled while at least one date is set; the clear button state is re-evaluated
     * each time.
     */
    private void updateRefreshButton() {
        if (fromDate.get() == null && toDate.get() == null) {
            btnRefresh.setDisable(true);
        } else {
            btnRefresh.setDisable(false);
        }
        updateFilterClearButton();
    }

    /**
     * Filter is enabled only while a client is selected.
     */
    private void updateFilterButton() {
        if (selectedClient.get() != null) {
            btnFilter.setDisable(false);
        } else {
            btnFilter.setDisable(true);
        }
        updateFilterClearButton();
    }

    @Override
    public void onDispose() {

    }

    /**
     * Only the client is reset; the dates are left as they are before the orders reload.
     */
    private void clear() {
        selectedClient.setValue(null);
        filter();
    }

    /**
     * Requests the dealer's orders and, on success, replaces the invoice list with one draft per
     * order carrying the current type, the load time as date, the locally looked-up client and the
     * order id; failures show the error message on the FX thread.
     */
    private void synchronizedTableInvoice() {
        Launch.smartApiProxy.getOrders(AppManager.getInstance().getDealer().getSid(), new AppRunLaterCallback<List<Order>>() {
            @Override
            public void laterSuccess(List<Order> orders) {
                List<InvoiceProperty> invoiceProperties = new ArrayList<>();
                orders.forEach(order -> {
                    InvoiceProperty newInvoice = new InvoiceProperty();
                    newInvoice.setType(invoiceType.get());
                    newInvoice.setProcessStatus(Invoice.ProcessStatus.DRAFT);
                    // The date is the moment of loading, not a date from the order.
                    newInvoice.setDate(new Date());
                    newInvoice.setClient(dealerClientService.getClient(order.getDealerClientId()));
                    newInvoice.setOrderId(order.getId());
                    invoiceProperties.add(newInvoice);
                });
                // The list is cleared and refilled in two steps, so the table sees the old rows
                // removed before the new ones arrive.
                invoices.clear();
                invoices.addAll(invoiceProperties);
            }

            @Override
            public void laterFailure(ErrorInfo error) {
                Platform.runLater(() -> Message.info(error.getMessage()));
            }
        });
    }

    /**
     * Clears the lines, grouped lines and currency, then requests the selected order's items;
     * currentOrderId is set before the request so the callback can tell whether its order is still
     * the selected one.
     */
    private void synchronizedTableInvoiceItem() {
        invoiceItems.clear();
        invoiceGrupedItems.clear();
        currency.setValue(null);

        // With no selection the id is reset, so any response still in flight is discarded.
        if (tbInvoice.getSelectionModel().getSelectedItem() == null) {
            currentOrderId = null;
            return;
        }

        Long selectedOrderId = tbInvoice.getSelectionModel().getSelectedItem().getOrderId();
        currentOrderId = selectedOrderId;

        Launch.smartApiProxy.getOrderItems(tbInvoice.getSelectionModel().getSelectedItem().getOrderId(), new AppRunLaterCallback<List<Order.Item>>() {
            @Override
            public void laterSuccess(List<Order.Item> items) {
                // a newer order may have been selected while this request was running
                if (!Objects.equals(currentOrderId, selectedOrderId)) {
                    System.out.println("Skip outdated response for orderId: " + selectedOrderId);
                    return;
                }
                List<InvoiceItemProperty> invoiceItemProperties = new ArrayList<>();
                items.forEach(item -> {
                    InvoiceItemProperty invoiceItemProperty = new InvoiceItemProperty();
                    ProductProperty productProperty = productService.getProduct(item.getProductId(), true);
                    invoiceItemProperty.setProduct(productProperty);
                    invoiceItemProperty.setActionType((byte) -1);
                    invoiceItemProperty.setQty(item.getQuantity());
                    invoiceItemProperty.setAltQty(item.getQuantity().multiply(productProperty.getAlternateUnitVal()));
                    invoiceItemProperty.setRate(productProperty.getRate().getRate());
                    invoiceItemProperty.setAmount(item.getQuantity().multiply(productProperty.getRate().getRate()));
                    invoiceItemProperty.setCurrency(currencyService.getListCurrency()
                            .stream()
                            .filter(currencyProperty -> currencyProperty.getSid() == SHB_CURRENCY_SID)
                            .findFirst()
                            .orElse(null));
                    // Every item gets the same latest exchange rate from currency 2 to currency 1,
                    // taken at load time, and that rate's currency 1 as its alternative currency.
                    invoiceItemProperty.setCurrencyVal(AppManager.getInstance().getLatestCurrencyRate(SHB_CURRENCY_SID, UZS_CURRENCY_SID).getRate());
                    invoiceItemProperty.setAltCurrency(AppManager.getInstance().getLatestCurrencyRate(SHB_CURRENCY_SID, UZS_CURRENCY_SID).getToCurrency());
                    invoiceItemProperties.add(invoiceItemProperty);
                });
                // Collects the product sids of all lines, in line order, for one stock query.
                List<Long> productIds = invoiceItemProperties.stream()
                        .map(i -> i.getProduct().getSid())
                        .collect(Collectors.toList());
                // Stock is queried at the current time with type RASXOD_KLIENT whatever type this
                // screen shows.
                List<ProductProperty> stockProducts = productService.listWithRate2(
                        new Date(),
                        null,
                        null,
                        Invoice.Type.RASXOD_KLIENT,
                        productIds,
                        null,
                        null,
                        null
                );

                // Collectors.toMap requires each sid to appear once and each quantity to be
                // non-null; a duplicate sid throws IllegalStateException and a null quantity
                // throws NullPointerException.
                Map<Long, BigDecimal> availableQtyMap = stockProducts.stream()
                        .collect(Collectors.toMap(
                                BaseServerProperty::getSid,
                                ProductProperty::getQty
                        ));

                invoiceItemProperties.forEach(item -> {
                    // A product missing from the stock result counts as zero available, which
                    // colours its row red.
                    BigDecimal availableQty = availableQtyMap.getOrDefault(item.getProduct().getSid(), BigDecimal.ZERO);
                    item.setAvailableQty(availableQty);
                });
                // UI lists are changed on the FX thread, and the selection is checked again
                // because it can change between the callback and this runnable.
                Platform.runLater(() -> {
                    if (!Objects.equals(currentOrderId, selectedOrderId)) {
                        System.out.println("Skip outdated response (Platform.runLater) for orderId: " + selectedOrderId);
                        return;
                    }
                    invoiceItems.addAll(invoiceItemProperties);
                    // the order keeps the lines shown for it, which its Excel sheet writes
                    tbInvoice.getSelectionModel().getSelectedItem().setItems(invoiceItemProperties);
                    // The grouped list is derived from the same lines that were just shown.
                    invoiceGrupedItems.addAll(InvoiceItemGroupedProperty.convert(invoiceItemProperties));
                    // The shared currency is taken from the first line; an order without items
                    // leaves it null.
                    if (!invoiceItems.get().isEmpty()) {
                        currency.setValue(invoiceItems.get().get(0).getCurrency());
                    }
                });
            }

            @Override
            public void laterFailure(ErrorInfo error) {
                Platform.runLater(() -> Message.info(error.getMessage()));
            }
        });
    }

    /**
     * Maps the four known invoice types to localized titles for the header and the Excel export;
     * any other type gives null.
     */
    private String getTitle() {
        switch (invoiceType.get()) {
            case RASXOD_KLIENT:
                return StringConfig.getValue("menu.archive.sales");
            case PRIXOD_BAZA:
                return StringConfig.getValue("menu.archive.purchase");
            case VOZVRAT_KLIENT:
                return StringConfig.getValue("menu.archive.return.client");
            case VOZVRAT_BAZA:
                return StringConfig.getValue("menu.archive.return.base");
        }
        return null;
    }

    /**
     * With All checked every row in the table is exported, otherwise only the selected row, and
     * with no selection the button is re-enabled and nothing happens; the written file is then
     * opened when the desktop allows it, and any exception is printed before the button is
     * re-enabled.
     */
    @FXML
    void excelAction(ActionEvent event) {
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);
        try {
            List<InvoiceProperty> invoices;
            if (chbAll.isSelected()) {
                // The export receives the table's live list, not a copy.
                invoices = tbInvoice.getItems();
            } else {
                if (tbInvoice.getSelectionModel().getSelectedItem() == null) {
                    excelBtn.setDisable(false);
                    return;
                }
                invoices = new ArrayList<>();
                invoices.add(tbInvoice.getSelectionModel().getSelectedItem());
            }

            String outputFilePath = new ExcelWriter<InvoiceProperty>().
                    invoiceExport(getTitle(), invoices, invoiceService, currencyService.getListCurrency());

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

    @FXML
    void printAction(ActionEvent event) {
        Button printBtn = (Button) event.getSource();
        printBtn.setDisable(true);
        try {
            InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
            if (invoice == null) {
                return;
            }
            String selectedPrinter = dealerSettingService.getSetting(TdealerSetting.SettingType.PRINTER_FOR_CHECK, String.class);
            String salesReceiptFormat = dealerSettingService.getSetting(TdealerSetting.SettingType.SALES_RECEIPT_FORMAT, String.class);
            InvoicePrintService.printInvoice(
                    invoice,
                    selectedPrinter, CheckType.WITHOUT_QRCODE,
                    dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET),
                    salesReceiptFormat);
        } finally {
            printBtn.setDisable(false);
        }
    }

    @FXML
    void printCheck(ActionEvent event){
        Button printA5Btn = (Button) event.getSource();
        printA5Btn.disableProperty().unbind();
        printA5Btn.setDisable(true);
        String selectedPrinter = dealerSettingService.getSetting(TdealerSetting.SettingType.PRINTER_FOR_CHECK, String.class);
        String thermalPrinter = AppManager.getInstance().getTerminal().getThermalPrinter();
        if (thermalPrinter == null) {
            InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
            DealerClientProperty client = dealerClientService.getClientWithBalance(invoice.getClient(), null);
            invoice.setClient(client);
            InvoicePrintService.printKitchen(invoiceType.get(), Collections.singletonList(invoice));
            printA5Btn.disableProperty().bind(getActionBinding());
            return;
        }
        loaderUtil.show();
        loaderUtil.setMessage("Выполняется печать...");
        // The print call runs on a new thread so the FX thread stays responsive; Task delivers the
        // succeeded and failed handlers on the FX thread, where the loader is hidden and the
        // button is rebound.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // The selection is read when the task runs, not when the button was clicked.
                InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
                if (invoice == null) {
                    return null;
                }
                InvoicePrintService.printInvoice(invoice,
                        thermalPrinter, CheckType.WITHOUT_QRCODE,
                        dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET),
                        SalesReceiptFormat.TERMAL_PRINTER.name());
                return null;
            }
        };

        task.setOnSucceeded(workerEvent -> {
            loaderUtil.hide();
            printA5Btn.disableProperty().bind(getActionBinding());
        });
        task.setOnFailed(workerEvent -> {
            loaderUtil.hide();
            printA5Btn.disableProperty().bind(getActionBinding());
        });
        new Thread(task).start();
    }

    @FXML
    void printA5(ActionEvent event) {
        Button printA5Btn = (Button) event.getSource();
        printA5Btn.disableProperty().unbind();
        printA5Btn.setDisable(true);
        String standardPrinter = AppManager.getInstance().getTerminal().getStandardPrinter();

        if (standardPrinter == null) {
            InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
            DealerClientProperty client = dealerClientService.getClientWithBalance(invoice.getClient(), null);
            invoice.setClient(client);
            InvoicePrintService.printKitchen(invoiceType.get(), Collections.singletonList(invoice));
            printA5Btn.disableProperty().bind(getActionBinding());
            return;
        }
        loaderUtil.show();
        loaderUtil.setMessage(StringConfig.getValue("print.progress"));

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
                if (invoice == null) {
                    return null;
                }
                InvoicePrintService.printInvoice(invoice,
                        standardPrinter, CheckType.WITHOUT_QRCODE,
                        dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET),
                        SalesReceiptFormat.A5.name());
                return null;
            }
        };

        task.setOnSucceeded(workerEvent -> {
            loaderUtil.hide();
            printA5Btn.disableProperty().bind(getActionBinding());
        });
        task.setOnFailed(workerEvent -> {
            loaderUtil.hide();
            printA5Btn.disableProperty().bind(getActionBinding());
        });
        new Thread(task).start();
    }

    /**
     * Selected rows and empty rows get no style; otherwise partly paid invoices get a pale yellow
     * background, paid ones pale green, and any other status none.
     */
    private void applyStyle(TableRow<InvoiceProperty> row, InvoiceProperty item, boolean empty, boolean isSelected) {
        if (item == null || empty) {
            row.setStyle("");
        } else {
            if (isSelected) {
                row.setStyle("");
            } else {
                InvoiceProperty.InvoicePaymentStatus status = item.getInvoicePaymentStatus();
                switch (status) {
                    case PARTIALLY_PAID:
                        row.setStyle("-fx-background-color: #fff9e6;");
                        break;
                    case PAID:
                        row.setStyle("-fx-background-color: #e6ffe6;");
                        break;
                    default:
                        row.setStyle("");
                        break;
                }
            }
        }
    }

    /**
     * Linear search that returns the first line for which isOwn accepts the product, or null.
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
     * A product that already has a line opens that line's edit dialog instead of adding a second
     * line.
     */
    private void addOrEdit(ProductProperty product) {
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
     * The dialog returns null when cancelled; a line with zero quantity is dropped. Kept lines get
     * currency sid 2, the product's rate and stock, and amount equal to quantity times rate, so 3
     * units at 7 give 21; adding to invoiceItems then registers its listeners and recalculates the
     * total.
     */
    private void addProduct(ProductProperty product) {
        AddProductToInvoiceDialog dialog = new AddProductToInvoiceDialog(product, new DatePicker(LocalDate.now()), invoiceType.getValue());
        InvoiceItemProperty invoiceItem = dialog.showAndWait();
        if (invoiceItem != null && invoiceItem.getQty().compareTo(BigDecimal.ZERO) != 0) {
            invoiceItem.setStatus(EntityStatus.CREATED);
            invoiceItem.setActionType(invoiceType.get().getActionType());
            invoiceItem.setCurrency(
                    currencyService.getListCurrency().stream()
                            .filter(c -> c.getSid() == SHB_CURRENCY_SID)
                            .findFirst()
                            .orElse(null));
            invoiceItem.setRate(product.getRate().getRate());
            invoiceItem.setAvailableQty(product.getQty());
            invoiceItem.setAmount(invoiceItem.getQty().multiply(invoiceItem.getRate()));
            invoiceItem.setSynced(false);
            invoiceItems.add(invoiceItem);
        }
    }

    /**
     * A deleted result or a zero quantity removes the line, which detaches its listeners through
     * the list listener; otherwise the quantity is copied, the amount recomputed with the line's
     * existing rate, and the line marked unsynced.
     */
    private void editInvoiceItem(InvoiceItemProperty invoiceItem) {
        if (invoiceItem == null) return;

        AddProductToInvoiceDialog dialog = new AddProductToInvoiceDialog(
                invoiceItem,
                new DatePicker(LocalDate.now()),
                invoiceType.getValue()
        );

        // Captured before the dialog opens so the new quantity can be compared afterwards.
        BigDecimal oldQty = invoiceItem.getQty();

        InvoiceItemProperty updatedItem = dialog.showAndWait();

        if (updatedItem != null) {
            if (updatedItem.isDeleted() || updatedItem.getQty().compareTo(BigDecimal.ZERO) == 0) {
                invoiceItems.remove(invoiceItem);
                tbInvoiceItem.refresh();
                return;
            }

            invoiceItem.setQty(updatedItem.getQty());
            invoiceItem.setAmount(updatedItem.getQty().multiply(invoiceItem.getRate()));
            invoiceItem.setSynced(false);

            // The status becomes UPDATED only when the quantity really changed; 5 re-entered as 5
            // leaves the status but still clears the synced flag.
            if (oldQty.compareTo(updatedItem.getQty()) != 0) {
                invoiceItem.setStatus(EntityStatus.UPDATED);
            }

            // The line columns show value snapshots, so the table has to be refreshed to display
            // the new quantity and amount.
            tbInvoiceItem.refresh();
        }
    }

    /**
     * Wires autocomplete that loads up to limit products matching the typed text, priced for the
     * current type in currency sid 2 at the current time; a chosen product is added or edited
     * unless it is flagged as having a partial after the date, and the box is then emptied and
     * refocused either way.
     */
    private void synchronizedComboProduct() {
        new ComboBoxAutoComplete<ProductProperty>(cbProduct, new ComboBoxAutoCompleteListener<ProductProperty>() {

            @Override
            public List<ProductProperty> load(String text, int limit) {
                List<ProductProperty> list = productService.listWithRate(
                        new Date(),
                        text,
                        invoiceType.get(),
                        SHB_CURRENCY_SID,
                        limit
                );
                return list;
            }

            @Override
            public void selected(ProductProperty item) {
                if (item == null) {
                    return;
                }

                if (!item.isHasPartialAfterDate()) {
                    addOrEdit(item);
                }

                cbProduct.setValue(null);
                cbProduct.requestFocus();
            }
        });

        // Flagged products are highlighted in the dropdown, which shows why choosing them adds
        // nothing.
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
     * Both listeners only trigger a recalculation; the pair is stored so removeAmountListener can
     * detach exactly these instances, and adding the same line again replaces the stored pair.
     */
    private void addAmountListener(InvoiceItemProperty item) {
        ChangeListener<BigDecimal> amountListener = (observable, oldValue, newValue) -> recalculateTotal();
        ChangeListener<BigDecimal> qtyListener = (observable, oldValue, newValue) -> recalculateTotal();

        item.amountProperty().addListener(amountListener);
        item.qtyProperty().addListener(qtyListener);

        listenersMap.put(item, Arrays.asList(amountListener, qtyListener));
    }

    /**
     * A line with no stored pair is ignored; the casts depend on the amount listener being first
     * and the quantity listener second.
     */
    private void removeAmountListener(InvoiceItemProperty item) {
        List<ChangeListener<?>> listeners = listenersMap.remove(item);
        if (listeners != null) {
            item.amountProperty().removeListener((ChangeListener<BigDecimal>) listeners.get(0));
            item.qtyProperty().removeListener((ChangeListener<BigDecimal>) listeners.get(1));
        }
    }

    /**
     * Groups lines by currency code and sums their amounts, counting null amounts as zero and
     * skipping lines without a currency: lines of A 50, A 25 and B null give A 75 and B 0, and the
     * grand-total listener then shows only A.
     */
    private void recalculateTotal() {
        Map<String, BigDecimal> totalMap = invoiceItems.stream()
                .filter(i -> i.getCurrency() != null)
                .collect(Collectors.groupingBy(
                        i -> i.getCurrency().getCode(),
                        Collectors.mapping(
                                i -> Optional.ofNullable(i.getAmount()).orElse(BigDecimal.ZERO),
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add)
                        )
                ));
        // The map is published on the FX thread because the total listener rebuilds labels, and
        // this method is also called from listeners outside it.
        Platform.runLater(() -> total.set(totalMap));
    }
}
