/*
 * Shows an archive of invoices of one type, chosen by the "invoiceType" entry of the screen's
 * intent bundle, with a date and client filter, a grouped item table for the selected invoice,
 * per-currency grand totals, and actions to edit, delete, export to Excel and print. onStart reads
 * the type and the WMS flag, and onCreate wires the listeners that react to them. Setting
 * invoiceType reloads the invoice list and sets accountType, which in turn reloads the client
 * combo. Selecting an invoice row sets selectedInvoice and reloads invoiceItems and
 * invoiceGrupedItems, whose group rows feed the total binding and the grand total labels. Edit,
 * delete and print stay disabled unless the selected invoice is a DRAFT, and edit and delete also
 * check per-type permissions unless the logged user is root.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.collections.MapUtils;
import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.constant.CheckType;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemGroupedProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.print.InvoicePrintService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.LoaderUtil;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;

public class InvoiceController extends NavigateScreen.Screen {
    private InvoiceService invoiceService = new InvoiceService();
    private DealerClientService dealerClientService = new DealerClientService();
    private DealerService dealerService = new DealerService();
    private DealerSettingService dealerSettingService = new DealerSettingService();
    private CurrencyService currencyService = new CurrencyService();
    /**
     * Stays null until the Runnable queued in onStart runs; the printer paths of printCheck and
     * printA5 call show and hide on it.
     */
    private LoaderUtil loaderUtil;

    /**
     * Backing list of tbInvoice, refilled by synchronizedTableInvoice and shrunk by deleteInvoice
     * after a successful delete.
     */
    private ListProperty<InvoiceProperty> invoices = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Backing list of tbInvoiceItem: the items of the selected invoice as built by
     * InvoiceItemGroupedProperty.convert, mixing group rows and item rows; only group rows feed
     * the total binding.
     */
    private ListProperty<InvoiceItemGroupedProperty> invoiceGrupedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Ungrouped items of the currently selected invoice, reloaded on every selection change;
     * deleteInvoice marks these as deleted and attaches them to the invoice it saves.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ListProperty<DealerClientProperty> clients = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClientProperty> selectedClient = new SimpleObjectProperty<>();
    private ObjectProperty<InvoiceProperty> selectedInvoice = new SimpleObjectProperty<>();
    /**
     * Set from invoiceType's account type; each change reloads the clients offered in cbClient.
     */
    private ObjectProperty<DealerClient.AccountType> accountType = new SimpleObjectProperty<>();
    private ObjectProperty<Invoice.Type> invoiceType = new SimpleObjectProperty<>();
    /**
     * Sum per currency code over the group rows of invoiceGrupedItems, bound in onCreate and
     * rendered as labels in vbGrandTotal.
     */
    private ObjectProperty<Map<String, BigDecimal>> total = new SimpleObjectProperty<>();
    /**
     * Set to the currency of the first grouped row after each item reload, and to null while the
     * item table is empty.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    /**
     * Whether the dealer setting links the current invoice type to WMS; it decides whether the
     * process status column gets any width.
     */
    private ObjectProperty<Boolean> connectingToWMS = new SimpleObjectProperty<>();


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

    /**
     * Gets zero width when connectingToWMS is false, so it is hidden without being removed from
     * the table.
     */
    @FXML
    private TableColumn<InvoiceProperty, String> colInvoiceProcessStatus;


    @FXML
    private TableView<InvoiceItemGroupedProperty> tbInvoiceItem;
    @FXML
    private TableColumn colOrderProduct;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, Integer> colOrderNumber;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderTotal;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderRate;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderWeight;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderQuantity;

    @FXML
    private ComboBox<DealerClientProperty> cbClient;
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

    public InvoiceController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/invoice.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setController(this);
            fxml.setRoot(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onStart() {
        // Deferred with runLater, so the loader is built later on the FX thread from the edit
        // button's scene rather than during onStart.
        Platform.runLater(() -> loaderUtil = new LoaderUtil(btnEditInvoice.getScene()));
        // The screen needs an Invoice.Type under "invoiceType"; without one, finish() closes it.
        // Setting invoiceType and connectingToWMS only has visible effects through the listeners
        // registered in onCreate, which react only to changes made after they are added.
        if (getIntent().getBundle().has("invoiceType") && getIntent().get("invoiceType") instanceof Invoice.Type) {
            invoiceType.setValue((Invoice.Type) getIntent().get("invoiceType"));
            // Asks the dealer settings, for the current dealer's sid, whether this invoice type is
            // connected to WMS; the result drives the column widths of tbInvoice.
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
        // Loaded once here and captured by the total binding, the grand total labels and the total
        // cells, so currencies added later do not show on this screen until it is rebuilt.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        btnClear.setOnAction(event -> clear());
        btnEditInvoice.setOnAction(event -> editInvoice());
        btnDeleteInvoice.setOnAction(event -> deleteInvoice());
        btnFilter.setOnAction(event -> filter());
        btnRefresh.setOnAction(event -> filter());

        // One binding shared by four buttons: all are enabled only while the selected invoice is a
        // DRAFT.
        BooleanBinding isNotDraftBinding = getActionBinding();
        btnEditInvoice.disableProperty().bind(isNotDraftBinding);
        btnDeleteInvoice.disableProperty().bind(isNotDraftBinding);
        btnPrintCheck.disableProperty().bind(isNotDraftBinding);
        btnPrintA5.disableProperty().bind(isNotDraftBinding);

        tbInvoice.setItems(invoices);
        tbInvoiceItem.setItems(invoiceGrupedItems);
        cbClient.setItems(clients);
        // The process status column is only shown when the invoice type is connected to WMS
        connectingToWMS.addListener((observable, oldValue, newValue) -> {
            // Column fractions add up to the whole table width in both cases: 0.1+0.1+0.2+0.3+0.3
            // with WMS, 0.1+0.2+0.3+0.4+0 without. Each width subtracts one pixel, so at a width
            // of 1000 the WMS columns get 99, 99, 199, 299 and 299, for 995 in total.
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
        // Item table fractions also add up to 1.0 (0.35 + four times 0.15 + 0.05), each less one
        // pixel.
        colOrderProduct.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(.35).subtract(1));
        colOrderQuantity.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(.15).subtract(1));
        colOrderWeight.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(.15).subtract(1));
        colOrderRate.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(.15).subtract(1));
        colOrderTotal.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(.15).subtract(1));
        colOrderNumber.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(.05).subtract(1));


        // Id cell that shows the invoice id followed by an info icon; clicking the icon opens the
        // payment receipts linked to that invoice.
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
                // Rows that are empty or not yet bound to an item show nothing, so recycled cells
                // do not keep an old id.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    // Reads the invoice by row index from the table items instead of using the
                    // cell value, so the cell works whatever value the column yields.
                    InvoiceProperty invoice = getTableView().getItems().get(getIndex());
                    // A non-positive id is treated as not a stored invoice, and the cell is left
                    // blank.
                    if (invoice == null || invoice.getId() <= 0) {
                        setGraphic(null);
                    } else {
                        lblId.setText(String.valueOf(invoice.getId()));
                        var hasPayments = invoice.getPaymentReceipt() != null && !invoice.getPaymentReceipt().isEmpty();
                        // The icon shows only when at least one payment receipt exists and the
                        // invoice is not a PRIXOD_BAZA purchase from base.
                        iconView.setVisible(hasPayments && !invoice.getType().equals(Invoice.Type.PRIXOD_BAZA));
                        // The payment type passed to the receipt screen is taken from the first
                        // receipt in the collection.
                        var paymentReceiptProperty = hasPayments ? invoice.getPaymentReceipt().stream().findFirst().orElse(null) : null;

                        if (hasPayments) {
                            iconView.setOnMouseClicked(event -> {
                                // The receipt screen is opened with the invoice id, client and a
                                // date range spanning its receipts: with receipts dated on the 3rd
                                // and the 7th, fromDate is the 3rd and toDate the 7th.
                                NavigateScreen.Intent intent = new NavigateScreen.Intent(
                                    InvoiceController.this,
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
                        } else {
                            // Clears the handler so a recycled cell cannot open the receipts of an
                            // invoice it showed before.
                            iconView.setOnMouseClicked(null);
                        }
                        setGraphic(hBox);
                    }
                }
            }
        });

        // Recomputes the grand totals whenever the group rows of the item table or any of their
        // total maps change.
        this.total.bind(
            EasyBind.combine(
                EasyBind.map(invoiceGrupedItems.filtered(InvoiceItemGroupedProperty::isGroup), InvoiceItemGroupedProperty::totalProperty),
                totalMapStream -> {
                    // Starts empty, so with no group rows the result is an empty map and the
                    // listener below falls back to "0.00".
                    Map<String, BigDecimal> totalMapFooter = new HashMap<>();
                    // For each group row, adds its amount per currency in currencyList, using zero
                    // where the row has no entry. Rows {USD: 10} and {USD: 5, UZS: 100} give USD
                    // 15 and UZS 100. Codes missing from currencyList are not summed.
                    for (Map<String, BigDecimal> totalMap : totalMapStream.collect(Collectors.toList())) {
                        for (CurrencyProperty currency : currencyList) {
                            if (!totalMapFooter.containsKey(currency.getCode())) {
                                totalMapFooter.put(currency.getCode(), BigDecimal.ZERO);
                            }
                            totalMapFooter.put(currency.getCode(), totalMapFooter.get(currency.getCode()).add((BigDecimal) MapUtils.getObject(totalMap, currency.getCode(), BigDecimal.ZERO)));
                        }
                    }
                    return totalMapFooter;
                }
            )
        );
        // Rebuilds the footer labels on every change of the total map, listing currencies in
        // currencyList order.
        this.total.addListener((InvalidationListener) observable -> {
            this.vbGrandTotal.getChildren().clear();
            for (CurrencyProperty currency : currencyList) {
                // Only strictly positive totals get a label; zero or negative sums are left out.
                if (total.get() != null && total.get().get(currency.getCode()) != null && total.get().get(currency.getCode()).compareTo(BigDecimal.ZERO) > 0) {
                    Label lbGrandTotal = new Label();
                    lbGrandTotal.setText(CurrencyUtils.toCurrency(this.total.get().get(currency.getCode()), currency));
                    lbGrandTotal.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
                    this.vbGrandTotal.getChildren().add(lbGrandTotal);
                }
            }
            // When no currency has a positive total, a single "0.00" label keeps the footer from
            // being empty.
            if (this.vbGrandTotal.getChildren().isEmpty()) {
                Label lbGrandTotal = new Label();
                lbGrandTotal.setText("0.00");
                lbGrandTotal.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
                this.vbGrandTotal.getChildren().add(lbGrandTotal);
            }
        });
        colInvoiceDate.setCellValueFactory((param) -> {
            if (param.getValue() != null) {
                return param.getValue().getDateText();
            } else {
                return null;
            }
        });

        // Blank for null or non-positive numbers, so rows without a positive number show no
        // number.
        colOrderNumber.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && item > 0) {
                    setText(item.toString());
                } else {
                    setText("");
                }
            }
        });

        colOrderQuantity.setCellValueFactory((param) -> {
            if (param.getValue() != null) {
                return param.getValue().getQuantityText();
            } else {
                return null;
            }
        });
        colOrderWeight.setCellValueFactory((param) -> {
            if (param.getValue() != null) {
                return param.getValue().getAlternativeQuantityText();
            } else {
                return null;
            }
        });
        colOrderRate.setCellValueFactory((param) -> {
            // Group rows get no rate; only item rows show one.
            if (param.getValue() != null && !param.getValue().isGroup()) {
                return param.getValue().rateText();
            } else {
                return null;
            }
        });
        // Each cell owns one VBox set as its graphic once, and refills it with one label per
        // currency present in that row's total map, in currencyList order.
        colOrderTotal.setCellFactory((column) -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell colOrderTotalCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        // The index check keeps cells past the end of the item list, and unbound
                        // cells with index -1, from reading a row that does not exist; such cells
                        // stay empty.
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            InvoiceItemGroupedProperty groupedItemProperty = (InvoiceItemGroupedProperty) getTableView().getItems().get(getIndex());
                            if (groupedItemProperty.getTotal() != null && groupedItemProperty.getTotal().containsKey(currency.getCode())) {
                                Label lbOrderTotal = new Label();
                                lbOrderTotal.setText(CurrencyUtils.toCurrency(groupedItemProperty.getTotal().get(currency.getCode()), currency));
                                vBox.getChildren().add(lbOrderTotal);
                            }
                        }
                    }
                }
            };
            colOrderTotalCell.setGraphic(vBox);
            return colOrderTotalCell;
        });

        // selectedInvoice must be set before the items are reloaded, because
        // synchronizedTableInvoiceItem reads it; this also re-evaluates the action binding.
        tbInvoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selectedInvoice.setValue(newValue);
            synchronizedTableInvoiceItem();
        });

        // Rows are coloured by payment status; the style is reapplied both when the row gets a new
        // item and when its selection changes, since selecting a row does not call updateItem.
        tbInvoice.setRowFactory(tv -> {
            TableRow<InvoiceProperty> row = new TableRow<>() {
                @Override
                protected void updateItem(InvoiceProperty item, boolean empty) {
                    super.updateItem(item, empty);
                    applyStyle(this, item, empty, isSelected());
                }
            };
            row.selectedProperty().addListener((observable, wasSelected, isNowSelected) -> {
                applyStyle(row, row.getItem(), row.isEmpty(), isNowSelected);
            });
            return row;
        });

        // Group rows in the item table get a dark grey bold header style; item rows and empty rows
        // keep the default style, so recycled rows are reset.
        tbInvoiceItem.setRowFactory(tableView -> new TableRow<>() {
            @Override
            protected void updateItem(InvoiceItemGroupedProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                }
                else if (item.isGroup()) {
                    setStyle("-fx-background-color: darkgrey; -fx-text-fill: white; -fx-font-weight: bold");
                } else {
                    setStyle("");
                }
            }
        });

        // A client choice enables Filter, while date changes enable Refresh; both also update
        // Clear.
        selectedClient.addListener((observable, oldValue, newValue) -> {
            updateFilterButton();
        });
        fromDate.addListener((observable, oldValue, newValue) -> {
            updateRefreshButton();
        });
        toDate.addListener((observable, oldValue, newValue) -> {
            updateRefreshButton();
        });

        cbClient.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> selectedClient.setValue(newValue));
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        // The DatePicker values are copied into the Date properties used by the invoice query;
        // setting both to today afterwards fires these listeners, so a fresh screen already
        // filters on the current day.
        dpFromDate.valueProperty().addListener((observable, oldValue, newValue) -> fromDate.setValue(DateUtil.fromLocale(newValue)));
        dpToDate.valueProperty().addListener((observable, oldValue, newValue) -> toDate.setValue(DateUtil.fromLocale(newValue)));
        dpFromDate.setValue(LocalDate.now());
        dpToDate.setValue(LocalDate.now());


        // Runs on the first assignment, or on a change to a different non-null type; it reloads
        // the invoice list, sets accountType (which reloads the client combo) and sets the header
        // text for the type.
        invoiceType.addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || newValue != null && oldValue != newValue) {
                synchronizedTableInvoice();
                accountType.setValue(newValue.getAccountType());
                lblHeader.setText(getTitle());
            }
        });
        // Same guard as for invoiceType: clients are reloaded only on the first value or a change
        // to a different non-null account type.
        accountType.addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || newValue != null && oldValue != newValue) {
                synchronizedComboClients();
            }
        });
    }

    /**
     * True, meaning disabled, when nothing is selected, the process status is null, or it is
     * anything but DRAFT; it depends only on selectedInvoice, so it is recomputed on each
     * selection change.
     */
    private BooleanBinding getActionBinding() {
        BooleanBinding isNotDraftBinding = Bindings.createBooleanBinding(() -> {
            var selected = selectedInvoice.get();
            return selected == null ||
                selected.getProcessStatus() == null ||
                selected.getProcessStatus() != Invoice.ProcessStatus.DRAFT;
        }, selectedInvoice);
        return isNotDraftBinding;
    }

    /**
     * Filter and Refresh both reload the invoices using all current filter values.
     */
    private void filter() {
        synchronizedTableInvoice();
    }

    /**
     * Deletes the selected invoice after a confirmation, by saving it and its items with status
     * DELETED rather than removing rows.
     */
    private void deleteInvoice() {
        // Root skips both checks; other users need the delete permission for this invoice type and
        // must be allowed to change data of the invoice's date, judged against the dealer
        // service's current time.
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
                // invoiceItems holds the items loaded for the current selection, so these are the
                // selected invoice's items; each is marked unsynced so the deletion is pushed on
                // the next sync.
                invoiceItems.forEach(invoiceItemProperty -> {
                    invoiceItemProperty.setStatus(EntityStatus.DELETED);
                    invoiceItemProperty.setSynced(false);
                });
                invoice.setSynced(false);
                invoice.setStatus(EntityStatus.DELETED);
                // The invoice is saved together with its deleted items in a single updateInvoice
                // call.
                invoice.setItems(invoiceItems);
                if (invoiceService.updateInvoice(invoice)) {
                    Note.info(StringConfig.getValue("text.deleted"));
                    // Removing the row also clears the selection, which reloads the item table and
                    // disables the action buttons.
                    tbInvoice.getItems().remove(invoice);
                } else {
                    Note.info(StringConfig.getValue("err.db.delete"));
                }
            }
        } catch (NullPointerException ex) {
            // A null reached inside the block, such as a missing client, ends with this message
            // instead of a crash.
            Message.error(StringConfig.getValue("err.ui.delete"));
        } catch (UnsafeUpdateException ex) {
            // Update refusals raised by the service are shown to the user with the service's own
            // message.
            Note.error(ex.getMessage());
        }
    }

    /**
     * Opens the sales screen for the selected invoice and its type with request code 15, which
     * onScreenResult uses to reload the list.
     */
    private void editInvoice() {
        if (!checkForEditOrDelete(true, false)) {
            Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, SalesController.class, Bundle.create()
                .put("invoice", selectedInvoice.get().getId())
                .put("invoiceType", invoiceType.getValue())
        );
        startScreenForResult(intent, 15);
    }

    /**
     * Root always passes; other users are checked against the permission for the type taken from
     * the intent bundle. For RASXOD_KLIENT, (true, false) needs TRANSACTION_SALES_EDIT and (false,
     * true) needs TRANSACTION_SALES_DELETE. Types not listed always fail.
     */
    private boolean checkForEditOrDelete(boolean edit, boolean delete) {
        if (AppManager.getInstance().getLoggedUser().getLogin().equalsIgnoreCase(AppManager.ROOT)) {
            return true;
        }
        switch (((Invoice.Type) getIntent().getBundle().get("invoiceType"))) {
            case RASXOD_KLIENT:
                // && binds tighter than ||, so this reads as (edit and edit permission) or (delete
                // and delete permission).
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_EDIT) || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_DELETE);
            case PRIXOD_BAZA:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_EDIT) || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_DELETE);
            case VOZVRAT_KLIENT:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_EDIT) || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_DELETE);
            case VOZVRAT_BAZA:
                return edit && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_EDIT) || delete && AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_DELETE);
            default:
                return false;
        }
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Only a result of 0 for the edit request started in editInvoice reloads the invoices;
        // other results leave the list as it is.
        if (requestCode == 15 && resultCode == 0) {
            synchronizedTableInvoice();
        }
    }

    /**
     * Clear stays enabled while any of client, start date or end date is set.
     */
    private void updateFilterClearButton() {
        if (selectedClient.get() == null
                && fromDate.get() == null
                && toDate.get() == null) {
            btnClear.setDisable(true);
        } else {
            btnClear.setDisable(false);
        }
    }

    /**
     * Refresh needs at least one date.
     */
    private void updateRefreshButton() {
        if (fromDate.get() == null
                && toDate.get() == null) {
            btnRefresh.setDisable(true);
        } else {
            btnRefresh.setDisable(false);
        }
        updateFilterClearButton();
    }

    /**
     * Filter needs a chosen client.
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
     * Drops only the client filter and keeps both dates, then reloads the invoices.
     */
    private void clear() {
        cbClient.getSelectionModel().clearSelection();
        selectedClient.setValue(null);
        filter();
    }

    /**
     * Replaces the whole list with invoices matching the date range, the client and the screen's
     * type, including their payment status used for row colours.
     */
    private void synchronizedTableInvoice() {
        invoices.clear();
        invoices.addAll(invoiceService.getInvoicesWithPaymentStatus(
                fromDate.get(),
                toDate.get(),
                selectedClient.get(),
                invoiceType.get()));
    }

    /**
     * Clears the item views and the currency first, then reloads the items of the current
     * selection and builds the grouped rows from them; the order keeps invoiceItems and
     * invoiceGrupedItems describing the same invoice.
     */
    private void synchronizedTableInvoiceItem() {
        invoiceItems.clear();
        invoiceGrupedItems.clear();
        currency.setValue(null);
        invoiceItems.addAll(invoiceService.getInvoiceItems(selectedInvoice.get()));
        invoiceGrupedItems.addAll(InvoiceItemGroupedProperty.convert(invoiceItems));
        // The currency is taken from the first grouped row only when there is one.
        if (!invoiceGrupedItems.isEmpty()) {
            currency.setValue(invoiceGrupedItems.get(0).getCurrencyProperty());
        }

    }

    /**
     * Loads clients of the current account type with an empty search text, then attaches a new
     * autocomplete to cbClient whose searches also use accountType.
     */
    private void synchronizedComboClients() {
        clients.clear();
        clients.setAll(dealerClientService.listProperties("", accountType.get()));

        new ComboBoxAutoComplete<>(cbClient, new ComboBoxAutoCompleteListener<>() {
            @Override
            public List<DealerClientProperty> load(String text, int limit) {
                // The limit argument is not passed on; each search returns whatever the service
                // returns for the text and account type.
                return dealerClientService.listProperties(text, accountType.get());
            }

            @Override
            public void selected(DealerClientProperty item) {

            }
        });
    }

    /**
     * Maps each archive type to its menu title key; other types give null, which is also the title
     * passed to the Excel export.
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

            default:
                return null;
        }
    }

    /**
     * Exports either all rows in the table (when the "all" checkbox is ticked) or only the
     * selected invoice to an Excel file, then opens it if the platform allows.
     */
    @FXML
    void excelAction(ActionEvent event) {
        // The button is disabled during the export so a second click cannot start another one.
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);
        try {
            List<InvoiceProperty> invoices;
            if (chbAll.isSelected()) {
                invoices = tbInvoice.getItems();
            } else {
                // With no selection and "all" unticked, nothing is exported; the button is
                // re-enabled before returning.
                if (tbInvoice.getSelectionModel().getSelectedItem() == null) {
                    excelBtn.setDisable(false);
                    return;
                }
                invoices = new ArrayList<>();
                invoices.add(tbInvoice.getSelectionModel().getSelectedItem());
            }

            String outputFilePath = new ExcelWriter<InvoiceProperty>().invoiceExport(getTitle(), invoices, invoiceService,currencyService.getListCurrency());
            // Desktop is read only when supported; opening the file needs both Desktop support and
            // its OPEN action, otherwise the user gets a note naming which is missing.
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));
            }
        } catch (Exception e) {
            // Any export or open failure is only printed, and the button is re-enabled afterwards.
            e.printStackTrace();
        }
        excelBtn.setDisable(false);
    }

    /**
     * Prints the selected invoice on the printer and in the receipt format stored in the dealer
     * settings, on the FX thread.
     */
    @FXML
    void printAction(ActionEvent event) {
        Button printBtn = (Button) event.getSource();
        printBtn.setDisable(true);
        try {
            InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
            // The finally block re-enables the button on this early return as well.
            if (invoice == null) return;
            // Items are loaded into the invoice before printing.
            String selectedPrinter = dealerSettingService.getSetting(TdealerSetting.SettingType.PRINTER_FOR_CHECK, String.class);
            invoice.setItems(invoiceService.getInvoiceItems(invoice));
            String salesReceiptFormat = dealerSettingService.getSetting(TdealerSetting.SettingType.SALES_RECEIPT_FORMAT, String.class);

            InvoicePrintService.printInvoice(invoice,
                    selectedPrinter, CheckType.WITHOUT_QRCODE,
                    dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET), salesReceiptFormat);
        } finally {
            printBtn.setDisable(false);
        }
    }

    /**
     * Prints the selected invoice on the terminal's thermal printer in a background task, or as a
     * kitchen print when no thermal printer is set.
     */
    @FXML
    void printCheck(ActionEvent event) {
        Button printA5Btn = (Button) event.getSource();
        // The disable property is bound to the action binding and a bound property cannot be set,
        // so it is unbound first; each exit path binds it again to a fresh action binding.
        printA5Btn.disableProperty().unbind();
        printA5Btn.setDisable(true);
        final String selectedPrinter = dealerSettingService.getSetting(TdealerSetting.SettingType.PRINTER_FOR_CHECK, String.class);
        String thermalPrinter = AppManager.getInstance().getTerminal().getThermalPrinter();
        // Without a thermal printer, the invoice's client is reloaded with its balance and the
        // kitchen print runs right away on the FX thread.
        if (thermalPrinter == null) {
            InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
            DealerClientProperty client = dealerClientService.getClientWithBalance(invoice.getClient(), null);
            invoice.setClient(client);
            InvoicePrintService.printKitchen(invoiceType.get(), Collections.singletonList(invoice));
            printA5Btn.disableProperty().bind(getActionBinding());
            return;
        }
        // The loader overlay stays up until the task succeeds or fails; both handlers run on the
        // FX thread and re-enable the button through the binding.
        loaderUtil.show();
        loaderUtil.setMessage("Выполняется печать...");
        // The task reloads the selected invoice's items and prints in TERMAL_PRINTER format, so
        // the FX thread is not blocked while printing.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
                if (invoice == null) return null;
                invoice.setItems(invoiceService.getInvoiceItems(invoice));
                InvoicePrintService.printInvoice(invoice,
                        thermalPrinter,
                        CheckType.WITHOUT_QRCODE,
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

    /**
     * Same flow as printCheck, but with the terminal's standard printer and A5 format.
     */
    @FXML
    void printA5(ActionEvent event) {
        final Button printA5Btn = (Button) event.getSource();
        printA5Btn.disableProperty().unbind();
        printA5Btn.setDisable(true);
        // With no standard printer configured, the kitchen print path below is used instead of an
        // A5 print.
        final String standardPrinter = AppManager.getInstance().getTerminal().getStandardPrinter();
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
        // Prints the selected invoice with its items reloaded, in A5 format, on a background
        // thread.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                InvoiceProperty invoice = tbInvoice.getSelectionModel().getSelectedItem();
                if (invoice == null) return null;
                invoice.setItems(invoiceService.getInvoiceItems(invoice));
                InvoicePrintService.printInvoice(invoice,
                        standardPrinter,
                        CheckType.WITHOUT_QRCODE,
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
     * Empty rows and selected rows get no inline style, so the table's own selection highlight
     * shows; other rows are pale yellow when partially paid, pale green when paid, and plain
     * otherwise.
     */
    private void applyStyle(TableRow<InvoiceProperty> row, InvoiceProperty item, boolean empty, boolean isSelected) {
        if (item == null || empty) {
            row.setStyle("");
            return;
        }

        if (isSelected) {
            row.setStyle("");
        } else {
            var status = item.getInvoicePaymentStatus();
            switch (status) {
                case PARTIALLY_PAID -> row.setStyle("-fx-background-color: #fff9e6;");
                case PAID -> row.setStyle("-fx-background-color: #e6ffe6;");
                default -> row.setStyle("");
            }
        }
    }
}
