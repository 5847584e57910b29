/*
 * Drives the archive screen for stock-count invoices: it loads invoices of the full and partial
 * actual-balance types dated between two picked dates and, for the selected one, loads its items,
 * converts them into grouped rows and shows a per-currency grand total of the group differences.
 * onStart relies on the listeners that onCreate registers, because its type change is what
 * triggers the first load. The selected invoice and its raw item list are shared state, read by
 * edit, by delete and by the reload driven by the selection. Editing opens another screen with
 * request code 13, and a result of 0 for it reloads the list. Deleting marks the invoice and its
 * items deleted and unsynced before saving.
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
import java.util.stream.Collectors;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.collections.MapUtils;
import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemGroupedProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;

/**
 * Acts as both FXML controller and root node, so the injected controls are filled in by the load
 * in the constructor.
 */
public class PhysicalStockArchiveController
        extends NavigateScreen.Screen {

    private InvoiceService invoiceService = new InvoiceService();
    private DealerService dealerService = new DealerService();

    private CurrencyService currencyService = new CurrencyService();

    /**
     * Rows of the invoice table, refilled whole by synchronizedTableInvoice.
     */
    private ListProperty<InvoiceProperty> invoices = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Rows shown in the item table: the converted form of invoiceItems, with header rows marked by
     * isGroup.
     */
    private ListProperty<InvoiceItemGroupedProperty> invoiceGroupedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Ungrouped items of the selected invoice; delete saves them, and edit reads the currencies of
     * the first one.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());


    /**
     * Ends of the date filter, fed from the date pickers as java.util.Date values.
     */
    private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();

    /**
     * Mirror of the invoice table's selection; null disables edit and delete.
     */
    private ObjectProperty<InvoiceProperty> selectedInvoice = new SimpleObjectProperty<>();
    /**
     * Serves only as a load trigger: the query always asks for both actual-balance types, whatever
     * this holds.
     */
    private ObjectProperty<Invoice.Type> invoiceType = new SimpleObjectProperty<>();
    /**
     * Bound to the summed group differences, keyed by currency code.
     */
    private ObjectProperty<Map<String, BigDecimal>> total = new SimpleObjectProperty<>();
    /**
     * Currency of the first grouped row of the selected invoice, or null when there are no rows.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();

    @FXML
    private TableView<InvoiceProperty> tbInvoice;
    @FXML
    private TableColumn colInvoiceId;
    @FXML
    private TableColumn<InvoiceProperty, String> colInvoiceDate;
    @FXML
    private TableColumn<InvoiceProperty, String> colInvoiceType;

    @FXML
    private TableView<InvoiceItemGroupedProperty> tbInvoiceItem;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colStockProduct;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, BigDecimal> colStockTotal;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, String> colStockRate;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, BigDecimal> colStockDifference;
    @FXML
    private TableColumn<InvoiceItemGroupedProperty, BigDecimal> colStockActualQuantity;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;

    @FXML
    private Button btnEditInvoice;
    @FXML
    private Button btnDeleteInvoice;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnClear;

    @FXML
    private CheckBox chbAll;

    @FXML
    private VBox vbGrandTotal;
    @FXML
    private Label lblHeader;


    public PhysicalStockArchiveController() {
        try {
            // Loads the view with this object as both controller and root, so the @FXML fields are
            // injected here; a failed load only shows an error message.
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/physical_stock_archive.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setController(this);
            fxml.setRoot(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }

    }

    @Override
    public void onStart() {
        // Resetting to null means the next non-null value set on invoiceType passes the oldValue
        // == null check in its listener and reloads the invoice table; the stock-count type is
        // that value, so the list loads as the screen opens.
        invoiceType.setValue(null);
        invoiceType.setValue(Invoice.Type.ACTUAL_BALANCE_FULL);

    }

    /**
     * Wires the tables, bindings and listeners; the order matters wherever a listener must exist
     * before the value it watches is first set.
     */
    @Override
    public void onCreate() {
        // Fetched once here; the total binding and the footer listener below both iterate this
        // same list.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        btnClear.setOnAction(event -> clear());
        btnEditInvoice.setOnAction(event -> editInvoice());
        btnDeleteInvoice.setOnAction(event -> deleteInvoice());
        btnRefresh.setOnAction(e -> filter());

        // The tables show the observable lists directly, so clearing or refilling a list updates
        // the view.
        tbInvoice.setItems(invoices);
        tbInvoiceItem.setItems(invoiceGroupedItems);
        // Grand total per currency, summed over the group rows' difference totals
        total.bind(
                EasyBind.combine(
                        EasyBind.map(invoiceGroupedItems.filtered(InvoiceItemGroupedProperty::isGroup),
                                InvoiceItemGroupedProperty::totalDifferenceProperty),
                        totalMapStream -> {
                            // Each currency in currencyList starts at zero and gets each group's
                            // value for its code added, with a missing or null value counted as
                            // zero; codes outside currencyList are dropped. Example: groups
                            // {USD:-5} and {USD:3, UZS:100}, with currencies USD and UZS, give
                            // {USD:-2, UZS:100}.
                            Map<String, BigDecimal> totalMapFooter = new HashMap<>();
                            for (Map<String, BigDecimal> totalMap : totalMapStream.collect(Collectors.toList())) {
                                for (CurrencyProperty currency : currencyList) {
                                    if (!totalMapFooter.containsKey(currency.getCode())) {
                                        totalMapFooter.put(currency.getCode(), BigDecimal.ZERO);
                                    }
                                    totalMapFooter
                                            .put(currency.getCode(),
                                                    totalMapFooter.get(currency.getCode())
                                                            .add((BigDecimal) MapUtils.getObject(totalMap, currency.getCode(), BigDecimal.ZERO)));
                                }
                            }
                            return totalMapFooter;
                        }));
        // Rebuilds the footer on every change, with one label per currency whose total is present
        // and not zero, in currencyList order; an all-zero or empty total shows nothing.
        total.addListener((observable -> {
            vbGrandTotal.getChildren().clear();
            for (CurrencyProperty currency : currencyList) {
                if (total.get() != null && total.get().get(currency.getCode()) != null
                        && total.get().get(currency.getCode()).compareTo(BigDecimal.ZERO) != 0) {
                    Label lbGrandTotal = new Label();
                    lbGrandTotal.setText(CurrencyUtils.toCurrency(total.get().get(currency.getCode()), currency));
                    vbGrandTotal.getChildren().add(lbGrandTotal);
                }
            }
        }));

        // Keeps selectedInvoice in step with the table and reloads the item panel for the new
        // selection, including when the selection becomes empty.
        tbInvoice.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            selectedInvoice.setValue(newValue);
            synchronizedTableInvoiceItem();
        }));

        initializeInvoiceTable();
        initializeInvoiceItemTable();

        // Rows are reused for different items, so every branch sets the style; this clears the
        // grey bold header look when a row now holds an ordinary item or nothing.
        tbInvoiceItem.setRowFactory(tableView -> new TableRow<InvoiceItemGroupedProperty>() {
            @Override
            protected void updateItem(InvoiceItemGroupedProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                } else if (item.isGroup()) {
                    setStyle("-fx-background-color: darkgrey; -fx-text-fill: white; -fx-font-weight: bold");
                } else {
                    setStyle("");
                }
            }
        });

        selectedInvoice.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                btnEditInvoice.setDisable(false);
                btnDeleteInvoice.setDisable(false);
            } else {
                btnEditInvoice.setDisable(true);
                btnDeleteInvoice.setDisable(true);
            }
        });

        // These listeners are attached before the pickers are set below, so the initial date
        // reaches updateRefreshButton.
        fromDate.addListener((observable, oldValue, newValue) -> updateRefreshButton());
        toDate.addListener((observable, oldValue, newValue) -> updateRefreshButton());
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        // Each picker change is converted to a Date and pushed into the matching filter property,
        // whose listener then updates the buttons.
        dpFromDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            fromDate.setValue(DateUtil.fromLocale(newValue));
        });
        dpToDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            toDate.setValue(DateUtil.fromLocale(newValue));
        });
        // Both ends start at today's date, before any invoice load happens.
        dpFromDate.setValue(LocalDate.now());
        dpToDate.setValue(LocalDate.now());

        // Registered last, and onStart depends on it. A change from a value to null does not
        // reload; any first value, or a switch between two different values, does.
        invoiceType.addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || (newValue != null && oldValue != newValue)) {
                synchronizedTableInvoice();
            }
        });
    }


    private void initializeInvoiceTable() {
        // Widths follow the table: 20%, 40% and 40% of its width, each one pixel less. At 500 px
        // wide that gives 99, 199 and 199 px.
        colInvoiceId.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.20).subtract(1));
        colInvoiceDate.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.40).subtract(1));
        colInvoiceType.prefWidthProperty().bind(tbInvoice.widthProperty().multiply(0.40).subtract(1));
        // An empty row returns null, which leaves the cell blank.
        colInvoiceDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return param.getValue().getDateText();
            }
            return null;
        });

        colInvoiceType.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getType() != null) {
                return new SimpleObjectProperty<>(param.getValue().getType().getTitle());
            }
            return null;
        });
    }


    private void initializeInvoiceItemTable() {
        // A separate fetch of the currency list, read by the total cells below.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        colStockProduct.setCellValueFactory(param -> param.getValue().nameProperty());


        // Each cell keeps one VBox as its graphic for its whole life; updateItem only swaps the
        // labels inside it.
        colStockTotal.setCellFactory(column -> {
            VBox vBox = new VBox();
            vBox.setStyle("-fx-alignment: center-right");
            TableCell colStockTotalCell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    vBox.getChildren().clear();
                    for (CurrencyProperty currency : currencyList) {
                        // The cell reads its row from the table by index rather than from the item
                        // argument; an index outside the list, as for empty filler rows, leaves
                        // the box empty because it was cleared above.
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            InvoiceItemGroupedProperty groupedItemProperty = (InvoiceItemGroupedProperty) getTableView().getItems().get(getIndex());
                            // Adds one label per currency code present in the row's difference
                            // map, red when negative and green when zero or positive.
                            if (groupedItemProperty.getTotal() != null && groupedItemProperty.getTotalDifference().containsKey(currency.getCode())) {
                                Label lbStockTotal = new Label();
                                lbStockTotal.setText(CurrencyUtils.toCurrency(groupedItemProperty.getTotalDifference().get(currency.getCode()), currency));

                                if (groupedItemProperty.getTotalDifference().get(currency.getCode()) != null &&
                                        groupedItemProperty.getTotalDifference().get(currency.getCode()).compareTo(BigDecimal.ZERO) < 0) {
                                    lbStockTotal.setStyle("-fx-text-fill: red");
                                } else {
                                    lbStockTotal.setStyle("-fx-text-fill: green");
                                }

                                vBox.getChildren().add(lbStockTotal);
                            }
                        }
                    }
                }
            };
            colStockTotalCell.setGraphic(vBox);
            return colStockTotalCell;
        });

        // Header rows carry no rate, so only item rows get text.
        colStockRate.setCellValueFactory(param -> {
            if (param.getValue() != null && !param.getValue().isGroup()) {
                return param.getValue().rateText();
            }
            return null;
        });

        colStockDifference.setCellValueFactory(param -> param.getValue().differenceProperty());
        colStockActualQuantity.setCellValueFactory(param -> param.getValue().actualQuantityProperty());
        colStockDifference.setCellFactory(new Callback<TableColumn<InvoiceItemGroupedProperty, BigDecimal>, TableCell<InvoiceItemGroupedProperty, BigDecimal>>() {
            @Override
            public TableCell<InvoiceItemGroupedProperty, BigDecimal> call(TableColumn<InvoiceItemGroupedProperty, BigDecimal> param) {
                // Negative differences show in red, zero and positive ones in green (e.g. -3 red,
                // 0 green); a null value shows an empty cell.
                TableCell<InvoiceItemGroupedProperty, BigDecimal> cell = new TableCell<InvoiceItemGroupedProperty, BigDecimal>() {
                    @Override
                    protected void updateItem(BigDecimal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && item.compareTo(BigDecimal.ZERO) < 0) {
                            setStyle("-fx-text-fill: red");
                            setText(item.toString());
                        } else if (item != null) {
                            setStyle("-fx-text-fill: green");
                            setText(item.toString());
                        } else {
                            setText("");
                        }
                    }
                };
                return cell;
            }
        });

        // Product takes 38% of the width and each of the four numeric columns 15%, 98% in total.
        colStockProduct.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.38));
        colStockActualQuantity.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15));
        colStockDifference.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15));
        colStockRate.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15));
        colStockTotal.prefWidthProperty().bind(tbInvoiceItem.widthProperty().multiply(0.15));
    }

    @FXML
    void excelAction(ActionEvent event) {
        // The button that fired stays disabled while the export runs and is enabled again
        // afterwards, since every exception is caught before that line.
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        try {
            List<InvoiceProperty> invoices;
            // With the all box ticked the whole invoice list is exported; otherwise a one-element
            // list holding the current selection.
            if (chbAll.isSelected()) {
                invoices = tbInvoice.getItems();
            } else {
                invoices = new ArrayList<>();
                invoices.add(tbInvoice.getSelectionModel().getSelectedItem());
            }

            String outputFilePath = new ExcelWriter<InvoiceProperty>()
                    .invoiceExport(StringConfig.getValue("menu.archive.physical.stock"), invoices, invoiceService, currencyService.getListCurrency());
            // desktop is null only when the platform lacks Desktop support, and that case is
            // checked first, so isSupported is never called on null.
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (desktop.isSupported(Desktop.Action.OPEN)) {
                Link.file(new File(outputFilePath));
            } else {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        excelBtn.setDisable(false);
    }


    private void filter() {
        synchronizedTableInvoice();
    }

    private void deleteInvoice() {
        // Permission depends on the invoice's date and the dealer's current time, and is checked
        // before any confirm dialog.
        if (!AppManager.getInstance().getLoggedUser().hasAccessToChangeData(selectedInvoice.get().getDate(), dealerService.getCurrentTime())) {
            Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        try {
            InvoiceProperty invoice = selectedInvoice.get();
            Dialog.Answer response = Message.confirm(StringConfig.getValue("invoice.delete.confirm")
                    + " " + invoice.getDate().toString() + " ?");
            if (response == Dialog.Answer.YES) {
                // invoiceItems holds the items loaded for this same selection by
                // synchronizedTableInvoiceItem; they are marked deleted and unsynced and saved
                // together with the invoice through updateInvoice.
                invoiceItems.forEach(invoiceItemProperty -> {
                    invoiceItemProperty.setStatus(EntityStatus.DELETED);
                    invoiceItemProperty.setSynced(false);
                });
                invoice.setSynced(false);
                invoice.setStatus(EntityStatus.DELETED);
                invoice.setItems(invoiceItems);
                if (invoiceService.updateInvoice(invoice)) {
                    Note.info(StringConfig.getValue("text.deleted"));
                    // Removing the row changes the table selection, which fires the selection
                    // listener and reloads the item panel.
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

    private void editInvoice() {
        // Passes the invoice id plus the currency and alternative currency of its first item, or
        // nulls when the invoice has no items.
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this,
                PhysicalStockController.class,
                Bundle
                        .create()
                        .put("invoice", selectedInvoice.get().getId())
                        .put("currency", invoiceItems.isEmpty() ? null : invoiceItems.get(0).getCurrency())
                        .put("altCurrency", invoiceItems.isEmpty() ? null : invoiceItems.get(0).getAltCurrency()));
        // Request code 13 is the one matched in onScreenResult.
        startScreenForResult(intent, 13);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {

        // Only a result code of 0 for the edit request reloads the invoice list; any other result
        // leaves it unchanged.
        if (requestCode == 13 && resultCode == 0) {
            synchronizedTableInvoice();
        }

    }


    /**
     * Clear is disabled only when both filter dates are null.
     */
    private void updateFilterClearButton() {
        if (fromDate.get() == null && toDate.get() == null) {
            btnClear.setDisable(true);
        } else {
            btnClear.setDisable(false);
        }
    }

    /**
     * Refresh is disabled only when both dates are null; one set date is enough to enable it.
     */
    private void updateRefreshButton() {
        if (fromDate.get() == null && toDate.get() == null) {
            btnRefresh.setDisable(true);
        } else {
            btnRefresh.setDisable(false);
        }
        updateFilterClearButton();
    }

    @Override
    public void onDispose() {

    }

    /**
     * Resets both ends to today and reloads at once, without waiting for the refresh button.
     */
    private void clear() {
        dpToDate.valueProperty().setValue(LocalDate.now());
        dpFromDate.valueProperty().setValue(LocalDate.now());
        filter();
    }


    /**
     * Clears and refills from the service with both actual-balance types, whatever invoiceType
     * holds; clearing also drops the table selection, so the selection listener runs.
     */
    private void synchronizedTableInvoice() {
        invoices.clear();
        invoices.addAll(invoiceService.getInvoices(fromDate.get(), toDate.get(), Invoice.Type.ACTUAL_BALANCE_FULL, Invoice.Type.ACTUAL_BALANCE_PARTIAL));
    }

    private void synchronizedTableInvoiceItem() {
        // Both item lists and the currency are reset before the load, so an empty result leaves an
        // empty table, no footer total and a null currency.
        invoiceItems.clear();
        invoiceGroupedItems.clear();
        currency.setValue(null);
        invoiceItems.addAll(invoiceService.getInvoiceItems(selectedInvoice.get()));
        // Grouped rows are derived from the raw items, and the raw list is kept for delete and
        // edit.
        invoiceGroupedItems.addAll(InvoiceItemGroupedProperty.convert(invoiceItems));
        if (!invoiceGroupedItems.isEmpty()) {
            currency.setValue(invoiceGroupedItems.get(0).getCurrencyProperty());
        }
    }
}
