/*
 * Lets the user choose a date range and, optionally, one client, then shows the matching
 * discount-history invoice items in a table with footer rows of totals per currency, and can
 * export those items to an Excel file. The constructor loads the layout, and onCreate then wires
 * the controls. The Refresh button runs syncBase, which refills invoiceItems and rebuilds the
 * footer labels. The Excel button runs excel, which reads the same invoiceItems, so the export
 * holds whatever the last refresh loaded. The table is bound to invoiceItems, so filling that list
 * is the only step needed to change the visible rows.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

/**
 * A navigable screen that serves as both the FXML root and the FXML controller of the
 * discount-history view.
 */
public class PriceDiscountController extends NavigateScreen.Screen {

    private ReportClientService reportClientService = new ReportClientService();
    private DealerClientService dealerClientService = new DealerClientService();
    @FXML
    private HBox hbCurrencyFooter, hbCurrentFooter, hbCurrencyFooterAll, hbCurrentFooterAll;
    @FXML
    private DatePicker dpFromDate, dpToDate;
    @FXML
    private ComboBox<DealerClientProperty> cbClient;
    @FXML
    private Button btnRefresh, btnExcel, btnPrint;
    @FXML
    private TableView<InvoiceItemProperty> tbDiscountHistory;
    @FXML
    private TableColumn<InvoiceItemProperty, String> colDate, colTime, colLedger, colVouchType, colVouchNomer, colProduct, colQty, colAmount, colDiscount;
    @FXML
    private Label lbOpeningAllTotal, lbTotalAmount, lbTotalDiscountAmount;

    /**
     * The single list of rows behind the table; syncBase replaces its content and excel reads it.
     */
    private ListProperty<InvoiceItemProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> discountTotal = new SimpleObjectProperty<>();

    CurrencyService currencyService = new CurrencyService();

    private IntegerProperty defaultFooterSize = new SimpleIntegerProperty();
    private IntegerProperty defaultFooterCurrentSize = new SimpleIntegerProperty();

    public PriceDiscountController() {
        try {
            final FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/price_discount_history.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        // Only Refresh and Excel get handlers here; btnPrint is injected but not wired in this
        // method.
        btnRefresh.setOnAction(event -> syncBase());
        btnExcel.setOnAction(event -> excel());

        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        Date now = new Date();
        // Date.getYear returns the year minus 1900 and the constructor takes the same offset, so
        // this gives the first day of the current month. For example, on the 17th the range starts
        // on the 1st and ends today.
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));

        cbClient.setConverter(new MyComboBoxConverter<>());
        cbClient.setCellFactory(param -> new MyComboBoxItem<>());
        cbClient.setButtonCell(new MyComboBoxItem<>());

        // 0.72 equals the sum of the first seven column fractions in table()
        // (0.09+0.05+0.15+0.1+0.07+0.18+0.08), and 0.14 matches the amount and discount columns,
        // so the total labels line up with the columns.
        lbOpeningAllTotal.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.72));
        lbTotalAmount.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.14));
        lbTotalDiscountAmount.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.14));
        // Columns are sized and given cell factories before the client combo gets its autocomplete
        // and before the footer bindings below read column widths.
        table();
        synchronizedComboClients();

        // Binding to the visibility and width of the first seven columns makes the value recompute
        // whenever any of them is hidden or resized, so the spacer box always ends where the
        // amount column starts.
        hbCurrentFooterAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                super.bind(colDate.visibleProperty(), colTime.visibleProperty(), colLedger.visibleProperty(), colVouchType.visibleProperty(), colVouchNomer.visibleProperty(), colProduct.visibleProperty(), colQty.visibleProperty(),

                        colDate.widthProperty(), colTime.widthProperty(), colLedger.widthProperty(), colVouchType.widthProperty(), colVouchNomer.widthProperty(), colProduct.widthProperty(), colQty.widthProperty());
            }

            // total width of the visible columns in front of the amount column
            @Override
            protected double computeValue() {
                double value = 0d;
                // Sums by position 0 to 6 in the table's column list, skipping hidden columns.
                // With widths 89, 49, 149 and the time column hidden, the first three give
                // 89+149=238.
                for (int i = 0; i < 7; i++) {
                    if (tbDiscountHistory.getColumns().get(i).isVisible()) {
                        value += tbDiscountHistory.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });
        // Same width rule as the footer above, applied to the row of currency captions so they sit
        // under the same columns.
        hbCurrencyFooterAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                super.bind(colDate.visibleProperty(), colTime.visibleProperty(), colLedger.visibleProperty(), colVouchType.visibleProperty(), colVouchNomer.visibleProperty(), colProduct.visibleProperty(), colQty.visibleProperty(),

                        colDate.widthProperty(), colTime.widthProperty(), colLedger.widthProperty(), colVouchType.widthProperty(), colVouchNomer.widthProperty(), colProduct.widthProperty(), colQty.widthProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0d;
                for (int i = 0; i < 7; i++) {
                    if (tbDiscountHistory.getColumns().get(i).isVisible()) {
                        value += tbDiscountHistory.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });
        // Child counts are recorded only after the FXML has populated both boxes.
        defaultFooterCurrentSize.setValue(hbCurrentFooterAll.getChildren().size());

        defaultFooterSize.setValue(hbCurrencyFooterAll.getChildren().size());
    }

    private void syncBase() {
        // Clearing first lets the table, which is bound to this list, empty at once. Scrolling to
        // the first row keeps a new result from opening at an old scroll position.
        invoiceItems.clear();
        tbDiscountHistory.scrollTo(0);
        // Stays null when no client is selected, and the null is passed on to discountHistory.
        Long clientId;
        if (cbClient.getSelectionModel().getSelectedItem() != null) {
            clientId = cbClient.getSelectionModel().getSelectedItem().getId();
        } else {
            clientId = null;
        }
        List<InvoiceItemProperty> items = reportClientService.discountHistory(DateUtil.fromLocale(dpFromDate.getValue()), DateUtil.fromLocale(dpToDate.getValue()), clientId);
        invoiceItems.addAll(items);

        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // Totals are keyed by currency code because amounts in different currencies cannot be
        // added. For example, USD items of 100 and 50 plus a UZS item of 2000 give USD=150 and
        // UZS=2000; items with a null amount or discount are skipped for that total.
        Map<String, BigDecimal> amountMap = new HashMap<>();
        Map<String, BigDecimal> discountMap = new HashMap<>();

        invoiceItems.forEach(client -> {
            if (client.getAmount() != null)
                amountMap.put(client.getCurrency().getCode(), amountMap.getOrDefault(client.getCurrency().getCode(), BigDecimal.ZERO).add(client.getAmount()));
            if (client.getPriceDiscountAmount() != null)
                discountMap.put(client.getCurrency().getCode(), discountMap.getOrDefault(client.getCurrency().getCode(), BigDecimal.ZERO).add(client.getPriceDiscountAmount()));
        });

        // Index 0 is kept and every later child is removed, so repeated refreshes replace the
        // total labels instead of adding to them.
        if (hbCurrentFooter.getChildren().size() > 1) {
            hbCurrentFooter.getChildren().remove(1, hbCurrentFooter.getChildren().size());
        }

        if (!invoiceItems.isEmpty()) {

            List<Node> amountList = new ArrayList<>();
            List<Node> discountList = new ArrayList<>();
            // Builds one amount label and one discount label per currency, in the order of
            // currencyList. Each label takes the column width divided by the number of currencies:
            // with two currencies and a 140px amount column, each amount label is 70px wide.
            for (CurrencyProperty currency : currencyList) {
                Label lbCurrentAmount = new Label(CurrencyUtils.toAmount(amountMap.get(currency.getCode())));
                lbCurrentAmount.getStyleClass().addAll("footer-box-cell-label");
                lbCurrentAmount.setAlignment(Pos.CENTER_RIGHT);
                lbCurrentAmount.prefWidthProperty().bind(colAmount.widthProperty().divide(currencyList.size()));
                Separator sepV1 = new Separator(Orientation.VERTICAL);
                amountList.addAll(Arrays.asList(lbCurrentAmount, sepV1));

                Label lbCurrentDiscount = new Label(CurrencyUtils.toAmount(discountMap.get(currency.getCode())));
                lbCurrentDiscount.getStyleClass().addAll("footer-box-cell-label");
                lbCurrentDiscount.setAlignment(Pos.CENTER_RIGHT);
                lbCurrentDiscount.prefWidthProperty().bind(colDiscount.widthProperty().divide(currencyList.size()));
                Separator sepV2 = new Separator(Orientation.VERTICAL);
                discountList.addAll(Arrays.asList(lbCurrentDiscount, sepV2));
            }

            // All amount cells go in before all discount cells, matching the column order where
            // colAmount comes before colDiscount.
            hbCurrentFooter.getChildren().addAll(amountList);
            hbCurrentFooter.getChildren().addAll(discountList);

            // Index 0 is kept here as well, so the caption row is rebuilt rather than added to.
            if (hbCurrencyFooter.getChildren().size() > 1) {
                hbCurrencyFooter.getChildren().remove(1, hbCurrencyFooter.getChildren().size());
            }

            // The first pass puts the currency codes under the amount column, in the same order as
            // the values in hbCurrentFooter.
            for (CurrencyProperty currency : currencyList) {
                Label lbCurrency = new Label(currency.getCode());
                lbCurrency.setAlignment(Pos.CENTER);
                lbCurrency.getStyleClass().add("footer-box-cell-label");
                Separator sep = new Separator(Orientation.VERTICAL);
                lbCurrency.prefWidthProperty().bind(colAmount.widthProperty().divide(currencyList.size()));

                hbCurrencyFooter.getChildren().addAll(lbCurrency, sep);
            }

            // The second pass repeats the codes under the discount column, so every total has its
            // currency caption directly above it.
            for (CurrencyProperty currency : currencyList) {
                Label lbCurrency = new Label(currency.getCode());
                lbCurrency.setAlignment(Pos.CENTER);
                lbCurrency.getStyleClass().add("footer-box-cell-label");
                Separator sep = new Separator(Orientation.VERTICAL);

                lbCurrency.prefWidthProperty().bind(colDiscount.widthProperty().divide(currencyList.size()));

                hbCurrencyFooter.getChildren().addAll(lbCurrency, sep);
            }
        }


    }

    private void table() {
        // The nine fractions add up to 1.0 and each column loses 1px. With a 1000px table the date
        // column is 89px, the amount column is 139px, and all nine together take 991px.
        colDate.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.09).subtract(1));
        colTime.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.05).subtract(1));
        colLedger.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.15).subtract(1));
        colVouchType.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.1).subtract(1));
        colVouchNomer.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.07).subtract(1));
        colProduct.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.18).subtract(1));
        colQty.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.08).subtract(1));
        colAmount.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.14).subtract(1));
        colDiscount.prefWidthProperty().bind(tbDiscountHistory.widthProperty().multiply(0.14).subtract(1));

        // Returning null leaves the cell empty for a row without an invoice. The date uses the
        // invoice date, while the time column uses its creation timestamp.
        colDate.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getInvoice() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getInvoice().getDate(), "dd-MM-yyyy"));
            } else
                return null;
        });

        colTime.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getInvoice() != null) {
                return new SimpleStringProperty(Time.toString(param.getValue().getInvoice().getCreated(), "HH:mm"));
            } else
                return null;
        });

        colLedger.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getInvoice() != null) {
                return new SimpleStringProperty(param.getValue().getInvoice().getClient().getPrintableName());
            } else
                return null;
        });

        colVouchType.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(param.getValue().getInvoice().getType().getTitle());
            } else {
                return null;
            }
        });

        colVouchNomer.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(String.valueOf(param.getValue().getInvoice().getId()));
            } else {
                return null;
            }
        });

        // Returns the row's own text property, not a new one, so the cell shows whatever that
        // property holds for the item.
        colAmount.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getAmount() != null) {
                return param.getValue().getAmountText();
            } else {
                return null;
            }
        });

        colDiscount.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getPriceDiscountAmount() != null) {
                return param.getValue().getDiscountText();
            } else {
                return null;
            }
        });

        tbDiscountHistory.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
            }
        });
        tbDiscountHistory.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() == 2) {
                }
            }
        });

        // Binding the table to the shared list means syncBase's clear and addAll update the rows
        // directly.
        tbDiscountHistory.setItems(invoiceItems);
    }

    private void synchronizedComboClients() {
        // The autocomplete asks the service for clients matching the typed text across every
        // account type.
        new ComboBoxAutoComplete<>(cbClient, new ComboBoxAutoCompleteListener<DealerClientProperty>() {
            @Override
            public List<DealerClientProperty> load(String text, int limit) {
                return dealerClientService.list(text, DealerClient.AccountType.values());
            }

            @Override
            public void selected(DealerClientProperty item) {
            }
        });
    }

    @Override
    public void onDispose() {

    }

    private void excel() {
        // Disabled for the whole export so a second click cannot start another one; it is
        // re-enabled after the try block whether or not the export succeeded.
        btnExcel.setDisable(true);

        String[] headers = new String[]{StringConfig.getValue("caption.no"), StringConfig.getValue("label.date"),
                StringConfig.getValue("label.time"), StringConfig.getValue("dealerClient.accountType.debtor"), StringConfig.getValue("label.vchtype"),
                StringConfig.getValue("label.vchnomer"), StringConfig.getValue("sales.productName"),
                StringConfig.getValue("label.qty"), StringConfig.getValue("label.grand.total"),
                StringConfig.getValue("label.discount.total")};

        // Field keys are listed in the same order as headers, ten of each, so the header at a
        // given position labels the field at that position.
        String[] fields = new String[]{"id", "vchDate", "vchTime",
                "debitor", "vchType", "vchNomer", "productName", "qty", "amount",
                "discount"};

        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        List<ExcelItem.DiscountHistory> dataset = new ArrayList<>(), footer = new ArrayList<>();
        ObservableList<InvoiceItemProperty> items = invoiceItems.getValue();
        Map<String, BigDecimal> amountTotal = new HashMap<>(), discountTotal = new HashMap<>();

        // Starts at 1 and increases once per row, giving the "No" column a running number in table
        // order.
        Long count = 1L;
        for (InvoiceItemProperty item : items) {
            dataset.add(new ExcelItem.DiscountHistory(count++, Time.toString(item.getInvoice().getDate(), "dd-MM-yyyy"), Time.toString(item.getInvoice().getCreated(), "HH:mm"),
                    item.getInvoice().getClient().getPrintableName(),
                    item.getInvoice().getType().getTitle(), item.getInvoice().getId(), item.getProduct().getName(),
                    item.getQty(), item.getAmountText().getValue(), item.getDiscountText().getValue()));

            // Per-currency totals are recomputed from the items with the same rule as syncBase,
            // skipping null amounts and discounts.
            if (item.getAmount() != null)
                amountTotal.put(item.getCurrency().getCode(), amountTotal.getOrDefault(item.getCurrency().getCode(), BigDecimal.ZERO).add(item.getAmount()));
            if (item.getPriceDiscountAmount() != null)
                discountTotal.put(item.getCurrency().getCode(), discountTotal.getOrDefault(item.getCurrency().getCode(), BigDecimal.ZERO).add(item.getPriceDiscountAmount()));
        }

        // Each currency code maps to itself, so the first footer row prints the code as a caption
        // over that currency's totals.
        Map<String, String> amountCurMap = new HashMap<>(), discountCurMap = new HashMap<>();
        for (CurrencyProperty currency : currencyList) {
            amountCurMap.put(currency.getCode(), currency.getCode());
            discountCurMap.put(currency.getCode(), currency.getCode());
        }

        // The first footer row carries only the currency captions. The second row carries the
        // total label and the summed amount and discount maps, in the same per-currency layout.
        footer.add(new ExcelItem.DiscountHistory(null, null, null,
                null, null, null, null, null, amountCurMap, discountCurMap));
        footer.add(new ExcelItem.DiscountHistory(null, null, null,
                null, null, null, null, StringConfig.getValue("label.total"), amountTotal, discountTotal));

        try {
            String period = "Период : " + Time.toString(dpFromDate.getValue(), "dd-MM-yyyy") + " - " + Time.toString(dpToDate.getValue(), "dd-MM-yyyy");
            ExcelWriter<ExcelItem.DiscountHistory> excelWriter = new ExcelWriter<>();
            // Positions 8 and 9 of the first int array, the amount and discount fields, get
            // currencyList.size() where every other position gets 1. With three currencies, each
            // money column gets three values, one per currency. The returned string is used as the
            // path of the written file.
            String outputFilePath = excelWriter.exportMultiColumn(StringConfig.getValue("menu.price.discount.report"), period,
                    headers, fields, currencyList, new int[]{1, 1, 1, 1, 1, 1, 1, 1, currencyList.size(), currencyList.size(), 1}, new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, dataset, footer, "PriceDiscountReport", true);

            // The file is opened only when the platform supports Desktop and its OPEN action;
            // otherwise the user gets an information note and the file stays on disk.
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
            e.printStackTrace();
        }

        btnExcel.setDisable(false);
    }
}
