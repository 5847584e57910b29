/*
 * Shows one stored invoice as a table of grouped item rows, with its client, date, process status,
 * a header and per-currency grand totals, and offers edit, delete and send-to-WMS actions. The
 * constructor loads the FXML layout with this object as both controller and root. onCreate wires
 * column widths, cells, handlers and bindings. onStart reads the invoice id, client and date from
 * the intent bundle, decides whether the invoice type is connected to WMS, and loads the items
 * through sync. The shared properties selectedInvoice and connectingToWMS drive the header, the
 * status label and which buttons are enabled or visible, so replacing selectedInvoice refreshes
 * all of them.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.model.intg.InvoiceDto;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemGroupedProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;

public class InvoiceViewController extends NavigateScreen.Screen {

    /**
     * Keys of the intent bundle read in onStart: INVOICE must hold a Long id, DEALER_CLIENT a
     * DealerClientProperty and INVOICE_DATE a Date; a value of any other type is ignored.
     */
    public static String INVOICE = "invoice";
    public static String DEALER_CLIENT = "dealer_client";
    public static String INVOICE_DATE = "invoice_date";

    private ObjectProperty<DealerClientProperty> dealerClient = new SimpleObjectProperty<>();
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    /**
     * True only when an invoice is loaded and the dealer setting connects its type to WMS; read by
     * the edit, delete and send bindings.
     */
    private ObjectProperty<Boolean> connectingToWMS = new SimpleObjectProperty<>();

    private ObjectProperty<InvoiceProperty> selectedInvoice = new SimpleObjectProperty<>();
    /**
     * Rows shown in the table, rebuilt from invoiceItems by InvoiceItemGroupedProperty.convert on
     * each sync.
     */
    private ListProperty<InvoiceItemGroupedProperty> invoiceGroupedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Raw items of the selected invoice; deleteInvoice marks these and attaches them to the
     * invoice it saves.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();

    @FXML
    private TableView<InvoiceItemGroupedProperty> tbInvoiceItem;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, Integer> colOrderNumber;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderProduct;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderQuantity;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderWeight;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderRate;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colOrderTotal;
    @FXML
    private Button btnBack;
    @FXML
    private Label lbClientNameTitle;
    @FXML
    private Label lbClientName;
    @FXML
    private Label lbVoucherDateTitle;
    @FXML
    private Label lbVoucherDate;
    @FXML
    private Label lblGrandTotal;
    @FXML
    private Label lblHeader;
    @FXML
    private Label lbProcessStatusTitle;
    @FXML
    private Label lbProcessStatus;
    @FXML
    private Button btnEditInvoice;
    @FXML
    private Button btnDeleteInvoice;
    @FXML
    private Button btnSendInvoiceToWMS;
    @FXML
    private HBox hbHeader;

    private DealerService dealerService = new DealerService();
    private InvoiceService invoiceService = new InvoiceService();
    private DealerSettingService dealerSettingService = new DealerSettingService();

    /**
     * Maps a currency code to its summed total; holds a null map until sync finds at least one
     * row.
     */
    private MapProperty<String, BigDecimal> totalMapProperty = new SimpleMapProperty<>();

    CurrencyService currencyService = new CurrencyService();
    public InvoiceViewController() {
        try {
            // Loads view_invoice.fxml with the localized string bundle; setRoot(this) makes this
            // screen the FXML root, so the @FXML fields are injected here. On IOException an error
            // message is shown and those fields stay null.
            FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/view/view_invoice.fxml"),
                    StringConfig.getPropertiesFromResource());
            fxml.setController(this);
            fxml.setRoot(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onStart() {
        // Each value is used only when its key is present and its type matches; the invoice itself
        // is fetched from the service by the Long id.
        if (getIntent().getBundle().has(INVOICE) && getIntent().get(INVOICE) instanceof Long) {
            selectedInvoice.setValue(invoiceService.getInvoice((Long) getIntent().get(INVOICE)));
        }
        if (getIntent().getBundle().has(DEALER_CLIENT) && getIntent().get(DEALER_CLIENT) instanceof DealerClientProperty) {
            dealerClient.setValue((DealerClientProperty) getIntent().get(DEALER_CLIENT));
        }

        if (getIntent().getBundle().has(INVOICE_DATE) && getIntent().get(INVOICE_DATE) instanceof Date) {
            date.setValue((Date) getIntent().get(INVOICE_DATE));
        }

        // The WMS connection is decided per dealer sid and invoice type; with no invoice it is
        // always false.
        if (selectedInvoice.get()!=null && dealerSettingService.connectingToWMSForInvoiceType(AppManager.getInstance().getDealer().getSid(), selectedInvoice.get().getType())) {
            connectingToWMS.set(true);
        } else {
            connectingToWMS.set(false);
            // Removes the last three children of hbHeader, e.g. with seven children those at
            // indexes 4 to 6; the header must hold at least three children or this throws.
            hbHeader.getChildren().remove(hbHeader.getChildren().size() - 3, hbHeader.getChildren().size());
        }

        // Loads the rows before the table is given the list, so the first layout already shows
        // them.
        sync();
        tbInvoiceItem.setItems(invoiceGroupedItems);

        // The client is read unguarded, so the bundle must carry DEALER_CLIENT or this throws
        // NullPointerException.
        lbClientName.setText(dealerClient.get().getPrintableName());
        lbVoucherDate.setText(DateUtil.format(date.get(), DateUtil.PATTERN3));

        // Recomputed on each change of selectedInvoice; empty when there is no invoice or it has
        // no process status.
        lbProcessStatus.textProperty().bind(new StringBinding() {
            {
                bind(selectedInvoice);
            }

            @Override
            protected String computeValue() {
                return selectedInvoice.get() != null && selectedInvoice.get().getProcessStatus() != null
                        ? selectedInvoice.get().getProcessStatus().name() : "";
            }
        });
    }

    @Override
    public void onCreate() {

        tableViewInvoiceItems();
        // Closes the screen with the request code it was opened with.
        btnBack.setOnMouseClicked(click -> finish(getIntent().getRequestCode()));

        // Appends a colon to the title texts loaded from FXML; each call adds one more.
        lbClientNameTitle.setText(lbClientNameTitle.getText() + ":");
        lbVoucherDateTitle.setText(lbVoucherDateTitle.getText() + ":");
        lbProcessStatusTitle.setText(lbProcessStatusTitle.getText() + ":");

        btnEditInvoice.setOnAction(event -> {
            editInvoice();
        });

        btnDeleteInvoice.setOnAction(event -> {
            deleteInvoice();
        });

        // Edit is locked only when the invoice is connected to WMS and has a status other than
        // DRAFT; an unconnected invoice, or one without a status, keeps it enabled.
        btnEditInvoice.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(connectingToWMS, selectedInvoice);
            }

            @Override
            protected Boolean computeValue() {
                return connectingToWMS.get() != null && connectingToWMS.get() && selectedInvoice.get() != null && selectedInvoice.get().getProcessStatus() != null && selectedInvoice.get().getProcessStatus() != Invoice.ProcessStatus.DRAFT;
            }
        });

        // Same rule as the edit button, so edit and delete are always enabled or locked together.
        btnDeleteInvoice.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(connectingToWMS, selectedInvoice);
            }

            @Override
            protected Boolean computeValue() {
                return connectingToWMS.get() != null && connectingToWMS.get() && selectedInvoice.get() != null && selectedInvoice.get().getProcessStatus() != null && selectedInvoice.get().getProcessStatus() != Invoice.ProcessStatus.DRAFT;
            }
        });

        // Formats total in the current currency; binding the label again replaces this binding, so
        // the grand total text comes from whichever bind runs last, sync or this one.
        lblGrandTotal.textProperty().bind(new StringBinding() {
            {
                bind(total, currency);
            }

            @Override
            protected String computeValue() {
                return CurrencyUtils.toCurrency(total.get(), currency.get());
            }
        });

        // Visible only for a connected invoice whose status is DRAFT, which is exactly when edit
        // and delete stay enabled among connected invoices with a status.
        btnSendInvoiceToWMS.visibleProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(connectingToWMS, selectedInvoice);
            }

            @Override
            protected Boolean computeValue() {
                return connectingToWMS.get() != null && connectingToWMS.get() && selectedInvoice.get() != null && selectedInvoice.get().getProcessStatus() != null && selectedInvoice.get().getProcessStatus() == Invoice.ProcessStatus.DRAFT;
            }
        });

        btnSendInvoiceToWMS.setOnAction(event -> {

            // The id is captured before the asynchronous work so every later step acts on this
            // invoice even if selectedInvoice changes meanwhile.
            final long selectedInvoiceId = selectedInvoice.get().getId();

            // Disabled so the invoice cannot be sent twice; both callbacks enable it again.
            btnSendInvoiceToWMS.setDisable(true);

            // The send runs inside the callback passed to onSync; isSuccess is not read, so the
            // send goes ahead whatever it reports.
            Modul.instanceSync().onSync(false, isSuccess -> {

                // Reloads the invoice with its items from the service and stamps it with the
                // current dealer sid before sending.
                InvoiceDto dto = invoiceService.getInvoiceWithItems(selectedInvoiceId);
                dto.setDealerId(AppManager.getInstance().getDealer().getSid());

                Launch.apiProxy.sendInvoiceToWMS(dto, new AppRunLaterCallback<Boolean>() {
                    @Override
                    public void laterSuccess(Boolean result) {
                        // UI work is queued onto the JavaFX application thread with
                        // Platform.runLater.
                        Platform.runLater(() -> {
                            Note.info(StringConfig.getValue("text.sent"));
                        });

                        // Marks the invoice as handed from the desktop to the server, then shows
                        // the stored state, which hides send and locks edit and delete.
                        invoiceService.updateInvoice(selectedInvoiceId, Invoice.ProcessStatus.DESKTOP_TO_SERVER);
                        Platform.runLater(() -> {
                            btnSendInvoiceToWMS.setDisable(false);
                            // Reloading the stored invoice fires the bindings on selectedInvoice,
                            // which recompute the status label, header and button states.
                            selectedInvoice.setValue(invoiceService.getInvoice(selectedInvoiceId));
                        });
                    }

                    @Override
                    public void laterFailure(ErrorInfo error) {
                        Platform.runLater(() -> {
                            // On failure the stored status is left unchanged, so the send button
                            // stays visible and becomes usable again.
                            Note.info(StringConfig.getValue("err.ui.send"));
                            btnSendInvoiceToWMS.setDisable(false);
                        });
                    }
                });
            });
        });

        lblHeader.textProperty().bind(new StringBinding() {
            {
                bind(selectedInvoice);
            }

            @Override
            protected String computeValue() {
                if (selectedInvoice.get() == null) {
                    return "";
                }
                // Header is the type title, plus the formatted invoice.view.header text when the
                // id is positive; an id of 0 or below shows the title alone.
                String title = selectedInvoice.get().getType().getTitle();
                if (selectedInvoice.get().getId() > 0) {
                    title += StringConfig.formatValue("invoice.view.header", selectedInvoice.get().getId());
                }
                return title;
            }
        });
    }

    @Override
    public void onDispose() {
    }

    /**
     * The column fractions add up to the whole table width, each less one pixel; for a 1000 px
     * table the product column gets 349, the four numeric columns 149 each and the number column
     * 49, 994 in all.
     */
    private void tableViewInvoiceItems() {
        colOrderProduct.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.35).subtract(1));
        colOrderQuantity.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderWeight.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderRate.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderTotal.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15).subtract(1));
        colOrderNumber.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.05).subtract(1));

        // Shows the row number only when it is positive; null or non-positive numbers leave the
        // cell blank.
        colOrderNumber.setCellFactory(param -> new TableCell<InvoiceItemGroupedProperty, Integer>() {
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

        // Cell value factories return the row's own observable text, so cells follow later
        // changes; a null row yields no value.
        colOrderQuantity.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().getQuantityText();
            }
            return null;
        });

        colOrderWeight.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().getAlternativeQuantityText();
            }
            return null;
        });

        // Group rows leave the rate blank, while their quantity, weight and total are still shown.
        colOrderRate.setCellValueFactory(param -> {
            if (param.getValue() != null && !param.getValue().isGroup()) {
                return param.getValue().rateText();
            }
            return null;
        });

        colOrderTotal.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().totalText();
            }
            return null;
        });


        // Rows are recycled, so the style must be reset to empty for null and non-group items or a
        // reused row would keep the group styling.
        tbInvoiceItem.setRowFactory((param) -> {
            return new TableRow<InvoiceItemGroupedProperty>() {
                @Override
                protected void updateItem(InvoiceItemGroupedProperty item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null) {
                        setStyle("");
                    } else if (item.isGroup()) {
                        setStyle("-fx-background-color: #919191; -fx-text-fill: white; -fx-font-weight: bold");
                    } else {
                        setStyle("");
                    }
                }
            };
        });
    }

    /**
     * Replaces both item lists with the service's items for the selected invoice, then sums the
     * totals of every row whose number is not 0 per currency code; e.g. rows with {USD: 10} and
     * {USD: 5, UZS: 100} give {USD: 15, UZS: 100}.
     */
    private void sync() {
        // Both lists are cleared first so that a reload never duplicates rows.
        invoiceItems.clear();
        invoiceGroupedItems.clear();
        invoiceItems.addAll(invoiceService.getInvoiceItems(selectedInvoice.get()));
        invoiceGroupedItems.addAll(InvoiceItemGroupedProperty.convert(invoiceItems));

        // With no rows the map property is left as it was, null on the first load.
        if (!invoiceGroupedItems.isEmpty()) {
            Map<String, BigDecimal> totalMap = new HashMap<>();

            for (InvoiceItemGroupedProperty ii : invoiceGroupedItems) {
                if (ii.getNumber() != 0) {
                    Map<String, BigDecimal> itemTotal = ii.getTotal();

                    if (itemTotal != null) {
                        for (Map.Entry<String, BigDecimal> entry : itemTotal.entrySet()) {
                            totalMap.put(entry.getKey(), totalMap.getOrDefault(entry.getKey(), BigDecimal.ZERO).add(entry.getValue()));
                        }
                    }
                }
            }

            // Setting a new map fires the grand total binding below.
            totalMapProperty.set(FXCollections.observableMap(totalMap));
        }


        // Binding the label again replaces any earlier binding of it, including the one made in
        // onCreate.
        lblGrandTotal.textProperty().bind(new StringBinding() {
            {
                bind(totalMapProperty);
            }
            @Override
            protected String computeValue() {
                StringBuilder totalString = new StringBuilder();

                // no totals are set when the invoice has no items
                if (totalMapProperty.get() == null) {
                    return totalString.toString();
                }

                // For each currency code the matching CurrencyProperty is looked up and stored in
                // currency as a side effect; when no code matches, currency keeps its previous
                // value.
                for (Map.Entry<String, BigDecimal> entry : totalMapProperty.get().entrySet()) {
                    for (CurrencyProperty currencyProperty : currencyService.getListCurrency()) {
                        if (Objects.equals(currencyProperty.getCode(), entry.getKey())) {
                            currency.setValue(currencyProperty);
                        }
                    }

                    // One line per currency, each ending in a newline; HashMap iteration gives no
                    // fixed line order.
                    totalString.append(CurrencyUtils.toCurrency(entry.getValue(), currency.get())).append("\n");
                }

                return totalString.toString();
            }
        });
    }

    private void editInvoice() {
        // Opens the sales screen with the invoice id under the key "invoice" and request code 15.
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, SalesController.class, Bundle.create().put("invoice", selectedInvoice.get().getId()));
        startScreenForResult(intent, 15);
    }

    private void deleteInvoice() {

        // Refuses the delete when the logged user may not change data of the invoice's date at the
        // dealer's current time, and shows a note.
        if (!AppManager.getInstance().getLoggedUser().hasAccessToChangeData(selectedInvoice.get().getDate(), dealerService.getCurrentTime())) {
            Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }

        try {
            InvoiceProperty invoice = selectedInvoice.get();

            Dialog.Answer response = Message.confirm(StringConfig.getValue("invoice.delete.confirm") + " " + invoice.getDate().toString() + " : " + invoice.getClient().getPrintableName()  + " ?");

            if (response == Dialog.Answer.YES) {

                // Every loaded item is marked DELETED and unsynced, then the invoice too, with the
                // items attached, so one updateInvoice call stores them all.
                invoiceItems.forEach(invoiceItemProperty -> {
                    invoiceItemProperty.setStatus(EntityStatus.DELETED);
                    invoiceItemProperty.setSynced(false);
                });

                invoice.setSynced(false);
                invoice.setStatus(EntityStatus.DELETED);
                invoice.setItems(invoiceItems);

                // On a true result the screen closes with its request code; on false the screen
                // stays open with an error note.
                if (invoiceService.updateInvoice(invoice)) {
                    Note.info(StringConfig.getValue("text.deleted"));
                    finish(getIntent().getRequestCode());
                } else {
                    Note.info(StringConfig.getValue("err.db.delete"));
                }
            }
        } catch (NullPointerException ex) {
            // A NullPointerException, such as a missing date or client, ends the delete with an
            // error message instead of a crash.
            Message.error(StringConfig.getValue("err.ui.delete"));
        } catch (UnsafeUpdateException ex) {
            // An UnsafeUpdateException shows its own message as a note.
            Note.error(ex.getMessage());
        }
    }

}
