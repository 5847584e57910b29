/*
 * Builds a report screen of product rate changes within a date range, showing each product's old
 * and new rate and a closing amount, all converted into a currency the user picks. The constructor
 * loads the layout; onCreate sets the default dates, columns, currency list and footer widths;
 * onStart preselects the dealer's invoice currency. Refresh calls syncBase, which loads rows into
 * listProduct, then convertRatesAndAmount rewrites each row's rates and amount in place, and
 * calculateTotal writes their sum to the footer. Changing the currency, or pressing Alt+C, runs
 * the conversion again, and excelAction exports the rows currently held by the table.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyCombinationListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyManager;

public class ProductRateReportController extends NavigateScreen.Screen {

    /**
     * Each controller instance creates its own service objects, and they are used only from this
     * screen's handlers.
     */
    private final ReportSaleService service = new ReportSaleService();
    private final CurrencyService currencyService = new CurrencyService();
    private final DealerSettingService dealerSettingService = new DealerSettingService();

    @FXML
    private Label lblHeader;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnExcel;
    @FXML
    private TableView<ReportProductProperty> tbProduct;
    @FXML
    private HBox hbFooterCoverAll;
    @FXML
    private Label lbProductAmountTotal;
    @FXML
    private ComboBox<CurrencyProperty> cbCurrencyForConvert;

    /**
     * The table's backing list: tbProduct is given this same list, so tbProduct.getItems() and
     * listProduct refer to the same rows.
     */
    private ListProperty<ReportProductProperty> listProduct = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();

    public ProductRateReportController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/product_rate_report.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Deferred to the FX thread. The rows must be in listProduct before convertRatesAndAmount
     * runs, because that method reads them through tbProduct.getItems(). Each refresh replaces the
     * rows with unconverted values from the service, so the conversion is applied again to the new
     * data.
     */
    private void syncBase() {
        Platform.runLater(() -> {
            listProduct.clear();
            listProduct.setAll(service.productRateReport(
                    DateUtil.fromLocale(dpFromDate.getValue()),
                    DateUtil.fromLocale(dpToDate.getValue())
            ));
            convertRatesAndAmount();
            tbProduct.scrollTo(0);
        });
    }

    /**
     * Adds seven columns whose preferred widths are fixed fractions of the table width (0.05 + 0.4
     * + 0.1 × 4 + 0.14 = 0.99), each minus one pixel. It then binds the table to listProduct and
     * returns the same table it was given.
     */
    private TableView<ReportProductProperty> tableViewProduct(TableView<ReportProductProperty> table) {

        //column id
        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("sid"));
        colId.prefWidthProperty().bind(table.widthProperty().multiply(.05).subtract(1));
        //column name
        TableColumn colName = new TableColumn(StringConfig.getValue("product.name"));
        colName.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(.4).subtract(1));
        //column date
        TableColumn<ReportProductProperty, String> colDate = new TableColumn<>(StringConfig.getValue("label.date"));
        // Shows the rate date as day-month-year text. A null row gives no cell value.
        colDate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(Time.toString(cellData.getValue().getRatedate(), "dd-MM-yyyy"));
            }
            return null;
        });
        colDate.prefWidthProperty().bind(table.widthProperty().multiply(.1).subtract(1));

        // The cells hold day-first text, so comparing the strings directly would order by day
        // number rather than by date. Parsing both values back to Date gives chronological order,
        // and text that cannot be parsed throws a RuntimeException.
        colDate.setComparator((dateTime1, dateTime2) -> {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            try {
                Date date1 = format.parse(dateTime1);
                Date date2 = format.parse(dateTime2);
                return date1.compareTo(date2);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });

        //column quantity
        TableColumn colQty = new TableColumn(StringConfig.getValue("label.qty"));
        colQty.setCellValueFactory(new PropertyValueFactory<ReportProductProperty, String>("qty"));
        colQty.setStyle("-fx-alignment: CENTER-RIGHT;");
        colQty.prefWidthProperty().bind(table.widthProperty().multiply(.1).subtract(1));
        //column rate
        TableColumn<ReportProductProperty, String> colRate = new TableColumn(StringConfig.getValue("label.newrate"));
        colRate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().rateTextProperty();
            }
            return null;
        });
        colRate.setStyle("-fx-alignment: CENTER-RIGHT;");
        colRate.prefWidthProperty().bind(table.widthProperty().multiply(.1).subtract(1));
        // Sorts by numeric value instead of text. Spaces are removed first, and the rest is parsed
        // with the default-locale number format. For example, "1 200" and "950" compare as 1200 >
        // 950, while plain text comparison would put "1 200" first. If parsing fails, the column
        // falls back to string comparison.
        colRate.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });
        //column old rate
        TableColumn<ReportProductProperty, String> colOldRate = new TableColumn(StringConfig.getValue("label.oldrate"));
        colOldRate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().oldRateTextProperty();
            }
            return null;
        });
        colOldRate.setStyle("-fx-alignment: CENTER-RIGHT;");
        colOldRate.prefWidthProperty().bind(table.widthProperty().multiply(.1).subtract(1));
        // Uses the same numeric-then-text ordering as the new-rate column.
        colOldRate.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });
        //column amount
        TableColumn<ReportProductProperty, String> colAmount = new TableColumn(StringConfig.getValue("label.amount"));
        colAmount.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return cellData.getValue().closingAmountTextProperty();
            }
            return null;
        });
        colAmount.setStyle("-fx-alignment: CENTER-RIGHT;");
        colAmount.prefWidthProperty().bind(table.widthProperty().multiply(.14).subtract(1));
        // Uses the same numeric ordering, so closing amounts sort by value, and negative values
        // sort below positive ones when they parse.
        colAmount.setComparator((value1, value2) -> {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        // Old rate is added before new rate, so amount ends up at index 6. onCreate relies on
        // these indices to size the footer.
        table.getColumns().addAll(colId, colName, colDate, colQty, colOldRate, colRate, colAmount);
        table.setTableMenuButtonVisible(true);
        table.setItems(listProduct);
        table.setOnKeyPressed((event) -> {
        });
        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() == 2) {

                }
            }
        });
        return table;
    }

    @Override
    public void onCreate() {

        // Each refresh reloads the report from the service for the dates currently picked.
        btnRefresh.setOnAction(event -> syncBase());

        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        Date now = new Date();
        // The default range runs from the first day of the current month to today. The deprecated
        // Date constructor takes the year as an offset from 1900, which is exactly what getYear
        // returns, so the pair round-trips.
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));
        lblHeader.setText(StringConfig.getValue("menu.product.rate.change"));

        // The columns must exist before the footer bindings below, which look them up by index 0
        // to 6.
        tableViewProduct(tbProduct);

        cbCurrencyForConvert.setCellFactory(listView -> new MyComboBoxItem<>());
        cbCurrencyForConvert.setButtonCell(new MyComboBoxItem<>());
        cbCurrencyForConvert.setConverter(new MyComboBoxConverter<>());
        // The currency list is loaded once here. onStart and the Alt+C hotkey only pick items from
        // this list.
        cbCurrencyForConvert.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));
        // Any value change triggers a new conversion, including the value set by onStart and by
        // the hotkey.
        cbCurrencyForConvert.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            convertRatesAndAmount();
        });

        // The filler before the total label is as wide as visible columns 0–5 combined, so the
        // total sits under the amount column. For example, with widths 50, 400, 100, 100, 100, 100
        // and the name column hidden, the filler is 450.
        hbFooterCoverAll.prefWidthProperty().bind(new DoubleBinding() {
            {
                // Registering width and visibility as dependencies makes computeValue rerun
                // whenever a column is resized, or hidden or shown through the table menu.
                bind(tbProduct.getColumns().get(0).widthProperty(), tbProduct.getColumns().get(1).widthProperty(), tbProduct.getColumns().get(2).widthProperty(), tbProduct.getColumns().get(3).widthProperty(), tbProduct.getColumns().get(4).widthProperty(), tbProduct.getColumns().get(5).widthProperty());
                bind(tbProduct.getColumns().get(0).visibleProperty(), tbProduct.getColumns().get(1).visibleProperty(), tbProduct.getColumns().get(2).visibleProperty(), tbProduct.getColumns().get(3).visibleProperty(), tbProduct.getColumns().get(4).visibleProperty(), tbProduct.getColumns().get(5).visibleProperty());
            }

            @Override
            protected double computeValue() {
                double value = 0;
                for (int i = 0; i <= 5; i++) {
                    if (tbProduct.getColumns().get(i).isVisible()) {
                        value += tbProduct.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });

        // The total label is as wide as the amount column (index 6), so the two stay aligned.
        lbProductAmountTotal.prefWidthProperty().bind(tbProduct.getColumns().get(6).widthProperty());
    }

    @Override
    public void onStart() {

        // Preselects the currency whose sid matches the dealer's invoice main-currency setting. If
        // no item matches, the selection becomes null; if the setting is absent, the selection is
        // left as it was.
        CurrencyModel mainCurrencyForInvoice = dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE);
        if (mainCurrencyForInvoice != null) {
            cbCurrencyForConvert.setValue(cbCurrencyForConvert.getItems().stream().filter(c -> Objects.equals(c.getSid(), mainCurrencyForInvoice.getSid())).findFirst().orElse(null));
        }
    }

    @Override
    public void onResume() {

        // Registers the Alt+C handler each time the screen resumes.
        HotKeyManager.getInstance().addListener(convertCurrency);

    }

    @Override
    public void onDispose() {

    }

    /**
     * Moves the currency selection to the next item and wraps at the end. With three currencies
     * and index 2 selected, it jumps back to index 0. It does nothing when no currency is selected
     * (index -1).
     */
    private HotKeyListener convertCurrency = new HotKeyCombinationListener(new KeyCodeCombination(KeyCode.C, KeyCombination.ALT_DOWN)) {
        @Override
        public void onAction() {
            int index = cbCurrencyForConvert.getSelectionModel().getSelectedIndex();
            if (index >= 0) {
                index++;
                if (index >= cbCurrencyForConvert.getItems().size()) {
                    index = 0;
                }
                cbCurrencyForConvert.setValue(cbCurrencyForConvert.getItems().get(index));
            }
        }
    };

    /**
     * The button stays disabled while the export runs. Any exception is caught and printed, so the
     * button is always re-enabled at the end.
     */
    @FXML
    void excelAction(ActionEvent event) {
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        String[] headers = new String[]{
                StringConfig.getValue("caption.no"),
                StringConfig.getValue("product.name"),
                StringConfig.getValue("label.date"),
                StringConfig.getValue("label.qty"),
                StringConfig.getValue("label.oldrate"),
                StringConfig.getValue("label.newrate"),
                StringConfig.getValue("label.amount")};
        // Field keys line up one-to-one with the seven headers above. Their order matches the
        // table's column order, except that a running number replaces the id.
        String[] fields = new String[]{"number", "name", "date", "qty", "oldRate", "newRate", "amount"};

        List<ExcelItem.Product> dataset = new ArrayList<ExcelItem.Product>();
        List<ReportProductProperty> reportProductList = tbProduct.getItems();
        int count = 1;
        // Exports the values already converted into the selected currency, numbering the rows from
        // 1. The converted currency is passed in two argument positions for each row.
        for (ReportProductProperty item : reportProductList) {
            dataset.add(new ExcelItem.Product(count++,
                    item.getName(),
                    Time.toString(item.getRatedate(), "dd-MM-yyyy"),
                    item.getQty(),
                    item.getOldrate(),
                    item.getRate(),
                    item.getClosingAmount(),
                    item.getCurrencyConvert(),
                    item.getCurrencyConvert())
            );
        }
        try {
            // The period line shows both picker dates in the same day-month-year form used in the
            // table.
            String period = StringConfig.getValue("label.date") + ": " + Time.toString(DateUtil.fromLocale(dpFromDate.getValue()), "dd-MM-yyyy") + "/ " + Time.toString(DateUtil.fromLocale(dpToDate.getValue()), "dd-MM-yyyy");
            ExcelWriter<ExcelItem.Product> ex = new ExcelWriter<ExcelItem.Product>();
            String outputFilePath = ex.exportProductRateChange(StringConfig.getValue("menu.product.rate.change"), period, headers, fields, dataset, "RateChangeReport",currencyService.getListCurrency());
            Desktop desktop = Desktop.getDesktop();
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else {
                if (!desktop.isSupported(Desktop.Action.OPEN)) {
                    Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
                } else {
                    // The exported file is opened only when the desktop supports the open action;
                    // otherwise the user gets an info note.
                    Link.file(new File(outputFilePath));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        excelBtn.setDisable(false);
    }

    /**
     * Converts each row's original rate and old rate into the selected currency, using the latest
     * rate between the row's currency and the target. If the target is the rate record's
     * from-currency, the method divides, rounding to 2 places HALF_EVEN; otherwise it multiplies.
     * For example, with a rate of 12000, an original value of 120000 divides to 10.00, and an
     * original value of 10 multiplies to 120000. Null or non-positive originals are skipped, so
     * those rows keep their previous converted value.
     */
    private void convertRatesAndAmount() {
        CurrencyProperty convertCurrency = cbCurrencyForConvert.getSelectionModel().getSelectedItem();
        if (convertCurrency != null) {
            List<ReportProductProperty> productItems = tbProduct.getItems();
            if (productItems != null && !productItems.isEmpty()) {
                for (ReportProductProperty reportProduct : productItems) {
                    // The new rate uses the row's current currency, while the old rate below uses
                    // getOldCurrency, because the two rates may be in different currencies.
                    if (reportProduct.getRateOrg() != null && reportProduct.getRateOrg().compareTo(BigDecimal.ZERO) > 0) {
                        if (convertCurrency.getSid() != reportProduct.getCurrency().getSid()) {
                            CurrencyRateProperty currencyRate = AppManager.getInstance().getLatestCurrencyRate(reportProduct.getCurrency().getSid(), convertCurrency.getSid());
                            if (convertCurrency.getSid() == currencyRate.getFromCurrency().getSid()) {
                                reportProduct.setRate(reportProduct.getRateOrg().divide(currencyRate.getRate(), 2, RoundingMode.HALF_EVEN));
                            } else {
                                reportProduct.setRate(reportProduct.getRateOrg().multiply(currencyRate.getRate()));
                            }
                        } else {
                            reportProduct.setRate(reportProduct.getRateOrg());
                        }
                    }
                    if (reportProduct.getOldrateOrg() != null && reportProduct.getOldrateOrg().compareTo(BigDecimal.ZERO) > 0) {
                        if (convertCurrency.getSid() != reportProduct.getOldCurrency().getSid()) {
                            CurrencyRateProperty currencyRateOld = AppManager.getInstance().getLatestCurrencyRate(reportProduct.getOldCurrency().getSid(), convertCurrency.getSid());
                            if (convertCurrency.getSid() == currencyRateOld.getFromCurrency().getSid()) {
                                reportProduct.setOldrate(reportProduct.getOldrateOrg().divide(currencyRateOld.getRate(), 2, RoundingMode.HALF_EVEN));
                            } else {
                                reportProduct.setOldrate(reportProduct.getOldrateOrg().multiply(currencyRateOld.getRate()));
                            }
                        } else {
                            reportProduct.setOldrate(reportProduct.getOldrateOrg());
                        }
                    }
                    // The closing amount is (new rate − old rate) × quantity. For example, (10.00
                    // − 8.50) × 4 = 6.00. If the quantity or the old rate is null, the amount is
                    // zero.
                    BigDecimal amount = BigDecimal.ZERO;
                    if (reportProduct.getQty() != null && reportProduct.getOldrate() != null) {
                        amount = (reportProduct.getRate().subtract(reportProduct.getOldrate())).multiply(reportProduct.getQty());
                    }
                    reportProduct.setClosingAmount(amount);
                    reportProduct.setCurrencyConvert(convertCurrency);
                }
                // Redraws the cells so every column shows the rewritten values at once.
                tbProduct.refresh();
            }
        }
        // Runs even when no currency is selected or the list is empty, so the footer is still
        // reset from the current rows.
        calculateTotal();
    }

    /**
     * Deferred to the FX thread. It sums the closing amount of every row in listProduct and
     * formats the result with the selected currency. An empty list gives zero.
     */
    private void calculateTotal() {
        Platform.runLater(() -> {
            BigDecimal totalClosingAmount = BigDecimal.ZERO;
            for (ReportProductProperty reportProduct : listProduct) {
                totalClosingAmount = totalClosingAmount.add(reportProduct.getClosingAmount());
            }
            lbProductAmountTotal.setText(CurrencyUtils.toCurrency(totalClosingAmount, cbCurrencyForConvert.getValue()));
        });
    }

}
