/*
 * Shows a daybook of vouchers (invoices and payment receipts) for a date range, optionally
 * narrowed to one voucher type picked in the combo box, with per-currency debit and credit columns
 * and a footer of per-currency totals. onCreate wires the buttons, date pickers, columns and
 * combo, and onStart calls syncBase, which fills listDealerClient (the table's item list) from the
 * report service and rebuilds the footer totals. Each row is a Map with keys such as date,
 * vchtime, particule, types, type, id, info and amount_<currency sid>; a positive amount shows
 * under debit and a negative one under credit. Opening a row starts the matching voucher screen
 * with request code 15, and a result code of 0 reloads the data. excelAction writes the loaded
 * rows and their totals to a spreadsheet.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceTypeProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Combo;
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

/**
 * Screen controller that overrides the lifecycle hooks onCreate, onStart, onScreenResult and
 * onDispose of NavigateScreen.Screen and is its own FXML root.
 */
public class DaybookController extends NavigateScreen.Screen {

    private ReportClientService reportClientService = new ReportClientService();
    private DealerClientService dealerClientService = new DealerClientService();
    private PaymentReceiptService paymentReceiptService = new PaymentReceiptService();
    /**
     * Backing list of table rows, one Map per voucher as returned by dayBook; onCreate makes it
     * the table's items, so each setAll in syncBase redraws the table.
     */
    private ListProperty<Map> listDealerClient = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ListProperty<DealerClientProperty> clients = new SimpleListProperty<>(FXCollections.observableArrayList());
    private CurrencyService currencyService = new CurrencyService();

    private DealerClient.AccountType accountType;
    public static final String ACCOUNT_TYPE = "account_type";

    @FXML
    private Label lbTitle;
    @FXML
    private HBox hbCurrentFooterAll;
    @FXML
    private HBox hbCurrent;
    @FXML
    private HBox hbFooter;
    @FXML
    private Label lbDate;
    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnClear;
    @FXML
    private Button btnExcel;
    @FXML
    private Button btnPrint;
    @FXML
    private TableView<Map> tbClient;
    @FXML
    private TableColumn<Map, String> colDate;
    @FXML
    private TableColumn<Map, String> colTime;
    @FXML
    private TableColumn<Map, String> colParticule;
    @FXML
    private TableColumn<Map, String> colVouchType;
    @FXML
    private TableColumn<Map, String> colVouchNomer;
    @FXML
    private TableColumn<Map, String> colDebit;
    @FXML
    private TableColumn<Map, String> colCredit;
    @FXML
    private TableColumn<Map, String> colVouchInfo;
    /**
     * Holds every invoice type followed by every payment type; the selected entry filters the
     * daybook query, and no selection means all vouchers.
     */
    @FXML
    private ComboBox<InvoiceTypeProperty> cbClient;

    /**
     * Count of footer children that come from the FXML, captured in onCreate before any currency
     * boxes exist; every child at or past this index is a dynamic currency total and is removed
     * when the footer is rebuilt.
     */
    private IntegerProperty defaultFooterSize = new SimpleIntegerProperty();
    /**
     * Width of the leading text columns, computed by the binding set in onCreate and pushed to
     * hbCurrentFooterAll so the currency totals line up under the amount columns.
     */
    private DoubleProperty currentAllWidthProperty = new SimpleDoubleProperty(0);
    /**
     * Infixes tie each amount column to its footer box: ids are "col", "hb" or "lb" plus infix
     * plus currency sid, so for sid 3 the box "hb_client_debt_amount_3" maps to the column
     * "col_client_debt_amount_3" by swapping the prefix.
     */
    private final String CLIENT_DEBT_POSTFIX_FOR_ID = "_client_debt_amount_";
    private final String CLIENT_CREDIT_POSTFIX_FOR_ID = "_client_credit_amount_";
    /**
     * Every footer box built by the last syncBase, including boxes currently detached because
     * their column is hidden, so they can be re-added and their labels still found.
     */
    private ListProperty<Node> footerNodes = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Share of the table width for each visible amount column, 0.36 divided by how many are
     * visible, recomputed by the column visibility listeners.
     */
    private DoubleProperty amountWidthProperty = new SimpleDoubleProperty(0.18);

    public DaybookController() {
        try {
            FXMLLoader fxml = new FXMLLoader(
                    getClass().getResource("/view/daybook.fxml"),
                    StringConfig.getPropertiesFromResource()
            );
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Reloads the rows for the picked dates and voucher type, rebuilds the per-currency footer
     * boxes when there are rows, then writes debit and credit totals into the footer labels.
     */
    private void syncBase() {
        InvoiceTypeProperty vchType = cbClient.getSelectionModel().getSelectedItem();
        listDealerClient.clear();
        if (vchType != null) {
            // The combo entry supplies the voucher kind ("invoice" or "payment") and the enum
            // ordinal stored as its id by synchronizedComboClients.
            listDealerClient.setAll(reportClientService.dayBook(
                    vchType.getType(), Integer.valueOf(vchType.getId()),
                    DateUtil.fromLocale(dpFromDate.getValue()),
                    DateUtil.fromLocale(dpToDate.getValue()),
                    currencyService.getListCurrency()
            ));
        } else {
            // With nothing selected, null type and id are passed; the Clear button reaches this
            // path after clearing the selection.
            listDealerClient.setAll(reportClientService.dayBook(null, null,
                    DateUtil.fromLocale(dpFromDate.getValue()), DateUtil.fromLocale(dpToDate.getValue()),
                    currencyService.getListCurrency()));
        }
        tbClient.scrollTo(0);
        // The same currency list drives both the footer boxes built here and the totals loop
        // below.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // The footer is rebuilt only when rows came back; with an empty result any existing boxes
        // stay, and the loop below sets their labels to zero totals.
        if (!listDealerClient.isEmpty()) {
            // create labels for each currency
            if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
                // Drops the dynamic boxes past the FXML children and forgets them, so the lookups
                // below see only boxes created in this call.
                hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
                footerNodes.clear();
            }
            List<Node> debitNodes = new ArrayList<>();
            List<Node> creditNodes = new ArrayList<>();

            // One debit box and one credit box per currency, each holding a single right-aligned
            // label whose id carries the same infix and sid.
            for (CurrencyProperty currency : currencyList) {
                HBox hbDebitContainer = new HBox();
                hbDebitContainer.setId("hb" + CLIENT_DEBT_POSTFIX_FOR_ID + currency.getSid());
                hbDebitContainer.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218);" +
                        "-fx-alignment: center-right");
                // Only visible leaf columns are searched, so a hidden column yields null and its
                // box keeps an unbound width.
                TableColumn curColDebit = getTableColumn(tbClient.getVisibleLeafColumns(), "col" + CLIENT_DEBT_POSTFIX_FOR_ID + currency.getSid());

                if (curColDebit != null) {
                    hbDebitContainer.prefWidthProperty().bind(curColDebit.widthProperty());
                }
                Label lbCurrentDebit = new Label();
                lbCurrentDebit.setId("lb" + CLIENT_DEBT_POSTFIX_FOR_ID + currency.getSid());
                lbCurrentDebit.getStyleClass().add("footer-box-cell-label");
                lbCurrentDebit.setAlignment(Pos.CENTER_RIGHT);
                hbDebitContainer.getChildren().add(lbCurrentDebit);

                debitNodes.add(hbDebitContainer);

                HBox hbCreditContainer = new HBox();
                hbCreditContainer.setId("hb" + CLIENT_CREDIT_POSTFIX_FOR_ID + currency.getSid());
                hbCreditContainer.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218);" +
                        "-fx-alignment: center-right");
                TableColumn curColCredit = getTableColumn(tbClient.getVisibleLeafColumns(), "col" + CLIENT_CREDIT_POSTFIX_FOR_ID + currency.getSid());
                if (curColCredit != null) {
                    hbCreditContainer.prefWidthProperty().bind(curColCredit.widthProperty());
                }
                Label lbCurrentCredit = new Label();
                lbCurrentCredit.setId("lb" + CLIENT_CREDIT_POSTFIX_FOR_ID + currency.getSid());
                lbCurrentCredit.getStyleClass().add("footer-box-cell-label");
                lbCurrentCredit.setAlignment(Pos.CENTER_RIGHT);
                hbCreditContainer.getChildren().add(lbCurrentCredit);

                creditNodes.add(hbCreditContainer);
            }

            // Debit boxes go before credit boxes, each group in currency order, matching the order
            // in which table() adds sub-columns under colDebit and colCredit.
            hbFooter.getChildren().addAll(debitNodes);
            hbFooter.getChildren().addAll(creditNodes);
            // add newly created labels to the list
            footerNodes.addAll(debitNodes);
            footerNodes.addAll(creditNodes);
        }

        // find total debit and credit amounts of all listDealerClient in seperate currencies
        for (CurrencyProperty currency : currencyList) {
            // Amounts are read as strings and parsed with zero as the fallback, so a missing key
            // counts as zero; only positive values add up. For amounts 100, -40, 0 and a missing
            // one, debt is 100 and credit is -40.
            BigDecimal debt = listDealerClient.stream()
                    .map(map -> StringUtil.strToBigDecimal(MapUtils.getString(map, "amount_" + currency.getSid()), BigDecimal.ZERO))
                    .filter(amount -> amount.compareTo(BigDecimal.ZERO) > 0) // Only consider positive amounts (debit)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Zero passes this filter but adds nothing, so the credit total is the sum of the
            // negative amounts and shows as a negative number.
            BigDecimal credit = listDealerClient.stream()
                    .map(map -> StringUtil.strToBigDecimal(MapUtils.getString(map, "amount_" + currency.getSid()), BigDecimal.ZERO))
                    .filter(amount -> amount.compareTo(BigDecimal.ZERO) <= 0) // Only consider zero or negative amounts (credit)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Find appropriate labels and set their text
            Label lbFooterDebt = getFooterLabel("hb" + CLIENT_DEBT_POSTFIX_FOR_ID + currency.getSid());
            if (lbFooterDebt != null) {
                lbFooterDebt.setText(CurrencyUtils.toAmount(debt));
            }
            Label lbFooterCredit = getFooterLabel("hb" + CLIENT_CREDIT_POSTFIX_FOR_ID + currency.getSid());
            if (lbFooterCredit != null) {
                lbFooterCredit.setText(CurrencyUtils.toAmount(credit));
            }

        }
    }

    /**
     * Sets up the fixed columns and adds one debit and one credit sub-column per currency. Widths
     * are fractions of the table width less one pixel: date 0.09, particulars 0.15, voucher type
     * 0.15, number 0.08, info 0.16 and 0.09 per currency column, so a 1000 px table gives the date
     * column 89 px.
     */
    private void table() {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        colDate.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.09).subtract(1));
        colParticule.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.15).subtract(1));
        colVouchType.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.15).subtract(1));
        colVouchNomer.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.08).subtract(1));
        colVouchInfo.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.16).subtract(1));
        // Joins the "date" value, parsed through strToTimestamp, and "vchtime", parsed as HH:mm,
        // into "dd-MM-yyyy  HH:mm" with two spaces; a time that fails to parse leaves the cell
        // empty.
        colDate.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                String dateStr = MapUtils.getString(cellData.getValue(), "date", null);
                String timeStr = MapUtils.getString(cellData.getValue(), "vchtime", null);
                try {
                    Date date = new Date(StringUtil.strToTimestamp(dateStr, null).getTime());
                    Date time = new SimpleDateFormat("HH:mm").parse(timeStr);
                    String dateTime = Time.toString(date, "dd-MM-yyyy") + "  " + Time.toString(time, "HH:mm");
                    return new SimpleStringProperty(dateTime);
                } catch (ParseException e) {
                    return null;
                }
            }
            return null;
        });
        // Sorting parses the shown strings back into dates so the order is by time, not by text; a
        // string that does not parse ends in a RuntimeException.
        colDate.setComparator((dateTime1, dateTime2) -> {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            try {
                Date date1 = format.parse(dateTime1);
                Date date2 = format.parse(dateTime2);
                return date1.compareTo(date2);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });
        colParticule.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "particule", null));
            }
            return null;
        });
        colVouchType.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {

                // "types" picks the enum and "type" is the ordinal into its values(); for example
                // "payment" with type 1 shows PaymentReceipt.Type.values()[1].getTitle(). Any
                // other "types" value leaves the cell empty.
                String types = MapUtils.getString(cellData.getValue(), "types", null);
                Integer vchType = MapUtils.getInteger(cellData.getValue(), "type", null);
                switch (types) {
                    case "invoice":
                        return new SimpleStringProperty(Invoice.Type.values()[vchType].getTitle());
                    case "payment":
                        return new SimpleStringProperty(PaymentReceipt.Type.values()[vchType].getTitle());
                }
            }
            return null;
        });
        colVouchNomer.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                // The voucher number shown is the row's "id", the same key invoiceEdit uses to
                // open the voucher.
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "id", null));
            }
            return null;
        });
        colVouchInfo.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(cellData.getValue(), "info", null));
            }
            return null;
        });


        // add currency columns to colDebit and colCredit
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>();
            currencyCol.setText(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.09).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId("col" + CLIENT_DEBT_POSTFIX_FOR_ID + currency.getSid());
            // set currency cell value factory to display amounts in the corresponding currency
            currencyCol.setCellValueFactory(cellData -> {
                // Here the amount must be stored as a BigDecimal, since it is cast directly; only
                // values above zero appear, so zero and negative amounts leave the debit cell
                // empty.
                BigDecimal amount = (BigDecimal) MapUtils.getObject(cellData.getValue(), "amount_" + currency.getSid(), null);
                if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                    return new ReadOnlyStringWrapper(CurrencyUtils.toAmount(amount));
                }
                return null;
            });
            // Empty cells sort first; otherwise spaces are removed and both values are parsed with
            // the default locale's number format, so "1 250.50" compares as 1250.50 in a locale
            // whose decimal separator is a period. Text that will not parse falls back to plain
            // string order.
            currencyCol.setComparator((value1, value2) -> {
                if (value1 == null && value2 == null) {
                    return 0; // equal if both are null
                }

                if (value1 == null) {
                    return -1; // null values come first
                }

                if (value2 == null) {
                    return 1; // null values come first
                }
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());

                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2);
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2);
                }
            });

            // Each visibility change recomputes the width share; with two currencies and all four
            // amount columns visible each gets 0.09, and with one hidden each gets 0.12. Hiding
            // removes this column's footer box from the footer while footerNodes keeps it, and
            // showing rebuilds the footer.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleLeafCols = countVisibleColumnsDaybook(tbClient.getVisibleLeafColumns());
                amountWidthProperty.setValue(visibleLeafCols == 0 ? 0 : (0.36 / visibleLeafCols));
                if (!newValue) {
                    hbFooter.getChildren().removeIf(child -> child.getId() != null && child.getId().equals("hb" + CLIENT_DEBT_POSTFIX_FOR_ID + currency.getSid()));
                } else {
                    onTableColumnVisible();
                }
            });
            colDebit.getColumns().add(currencyCol);
        }
        colDebit.setStyle("-fx-alignment: center;");

        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>();
            currencyCol.setText(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.09).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId("col" + CLIENT_CREDIT_POSTFIX_FOR_ID + currency.getSid());
            // set currency cell value factory to display amounts in the corresponding currency
            currencyCol.setCellValueFactory(cellData -> {
                BigDecimal amount = (BigDecimal) MapUtils.getObject(cellData.getValue(), "amount_" + currency.getSid(), null);
                // Credit cells show only amounts strictly below zero, so a zero amount shows in
                // neither column.
                if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
                    return new ReadOnlyStringWrapper(CurrencyUtils.toAmount(amount));
                }
                return null;
            });
            currencyCol.setComparator((value1, value2) -> {
                if (value1 == null && value2 == null) {
                    return 0; // equal if both are null
                }

                if (value1 == null) {
                    return -1; // null values come first
                }

                if (value2 == null) {
                    return 1; // null values come first
                }
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());

                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2);
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2);
                }
            });
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleLeafCols = countVisibleColumnsDaybook(tbClient.getVisibleLeafColumns());
                amountWidthProperty.setValue(visibleLeafCols == 0 ? 0 : (0.36 / visibleLeafCols));
                if (!newValue) {
                    // Same as the debit listener, but it detaches the credit box for this
                    // currency.
                    hbFooter.getChildren().removeIf(child -> child.getId() != null && child.getId().equals("hb" + CLIENT_CREDIT_POSTFIX_FOR_ID + currency.getSid()));
                } else {
                    onTableColumnVisible();
                }
            });
            colCredit.getColumns().add(currencyCol);
        }
        // Enter and a primary double-click both open the selected row's voucher.
        tbClient.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                invoiceEdit(tbClient.getSelectionModel().getSelectedItem());
            }
        });
        tbClient.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                invoiceEdit(tbClient.getSelectionModel().getSelectedItem());
            }
        });
    }

    /**
     * Copies the row's "types", "type" and "id" into a ReportClientProperty and chooses the target
     * screen from them: full actual-balance invoices open PhysicalStockController with the id,
     * other invoices open SalesController with the id and the enum type, and payments open the
     * receipt editor. Request code 15 is the one onScreenResult checks.
     */
    private void invoiceEdit(Map map) {
        NavigateScreen.Intent intent = null;
        String type = MapUtils.getString(map, "types", null);
        Integer vchType = MapUtils.getInteger(map, "type", null);
        Long vchId = MapUtils.getLong(map, "id", null);
        ReportClientProperty clientProperty = new ReportClientProperty();
        clientProperty.setVchId(vchId);
        clientProperty.setType(type);
        clientProperty.setVchType(vchType);
        // An unknown "types" leaves intent null, and startScreenForResult is still called with it.
        switch (clientProperty.getType()) {
            case "invoice":
                if (Invoice.Type.values()[clientProperty.getVchType()] == Invoice.Type.ACTUAL_BALANCE_FULL) {
                    intent = new NavigateScreen.Intent(
                            this,
                            PhysicalStockController.class,
                            Bundle.create()
                                    .put("invoice", clientProperty.getVchId())
                    );
                } else {
                    intent = new NavigateScreen.Intent(
                            this,
                            SalesController.class,
                            Bundle.create()
                                    .put("invoice", clientProperty.getVchId())
                                    .put("invoiceType", Invoice.Type.values()[clientProperty.getVchType()])
                    );
                }
                break;
            case "payment":
                // The receipt editor is given the loaded receipt object, while the invoice screens
                // are given only the id.
                PaymentReceiptProperty pr = paymentReceiptService.getPaymentReceipt(clientProperty.getVchId());
                intent = new NavigateScreen.Intent(
                        this,
                        PaymentReceiptAddOrEditController.class,
                        Bundle.create()
                                .put("payment", pr)
                );
                break;
        }
        startScreenForResult(intent, 15);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Only a result from a voucher screen opened here with result code 0 reloads the daybook;
        // anything else leaves the table as it was.
        if (requestCode == 15) {
            if (resultCode == 0) {
                syncBase();
            }
        }
    }


    /**
     * Builds the filter entries from every Invoice.Type and then every PaymentReceipt.Type, each
     * carrying its ordinal as id and "invoice" or "payment" as its kind; syncBase sends that same
     * pair to dayBook.
     */
    private void synchronizedComboClients() {
        List<InvoiceTypeProperty> values = new ArrayList<>();
        for (Invoice.Type iType : Invoice.Type.values()) {
            InvoiceTypeProperty invoiceTypeProperty = new InvoiceTypeProperty(iType.ordinal(), iType.name(), iType.getTitle(), "invoice");
            values.add(invoiceTypeProperty);
        }
        for (PaymentReceipt.Type prType : PaymentReceipt.Type.values()) {
            InvoiceTypeProperty invoiceTypeProperty = new InvoiceTypeProperty(prType.ordinal(), prType.name(), prType.getTitle(), "payment");
            values.add(invoiceTypeProperty);
        }
        Combo.populate(cbClient, values);
    }

    @Override
    public void onCreate() {
        // Must run before anything adds dynamic boxes, since it fixes the index from which footer
        // children are treated as currency totals.
        defaultFooterSize.setValue(hbFooter.getChildren().size());
        btnRefresh.setOnAction(event -> {
            syncBase();
        });
        btnClear.setOnAction(event -> {
            cbClient.getSelectionModel().clearSelection();
            syncBase();
        });
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        // Both pickers start at today, so the first load shows only today's vouchers.
        Date now = new Date();
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));
        dpFromDate.setValue(DateUtil.toLocaleOrNow(now));

        tbClient.setItems(listDealerClient);
        lbTitle.setText(StringConfig.getValue("menu.client.daybook"));
        // Columns are set up before the width binding, which reads the table's top-level columns.
        table();
        // The value adds the widths of the first four top-level columns that are visible and
        // subtracts colVouchInfo's width when that column is hidden; it recomputes when any of the
        // listed visibility or width properties changes.
        currentAllWidthProperty.bind(new DoubleBinding() {
            {
                bind(
                        colDate.visibleProperty(), colParticule.visibleProperty(),
                        colVouchType.visibleProperty(), colVouchNomer.visibleProperty(),
                        colVouchInfo.visibleProperty()
                );
                bind(
                        colDate.widthProperty(), colParticule.widthProperty(),
                        colVouchType.widthProperty(), colVouchNomer.widthProperty()
                );
            }

            @Override
            protected double computeValue() {
                double value = 0.0;
                for (int i = 0; i < 4; i++) {
                    if (tbClient.getColumns().get(i).isVisible()) {
                        value += tbClient.getColumns().get(i).getWidth();
                    }
                }
                if (!colVouchInfo.isVisible()) {
                    value -= colVouchInfo.getWidth();
                }
                return value;
            }
        });
        // The info part of the footer follows the info column, and the leading part follows the
        // summed width above.
        hbCurrent.prefWidthProperty().bind(colVouchInfo.widthProperty());
        hbCurrentFooterAll.prefWidthProperty().bind(currentAllWidthProperty);

        cbClient.setCellFactory(listView -> new MyComboBoxItem<>());
        cbClient.setButtonCell(new MyComboBoxItem<>());
        cbClient.setConverter(new MyComboBoxConverter<>());
        synchronizedComboClients();
    }

    /**
     * Data is reloaded each time the screen starts, after onCreate has set up the table and
     * filters.
     */
    @Override
    public void onStart() {
        syncBase();
    }

    @Override
    public void onDispose() {

    }

    /**
     * Exports the loaded rows and per-currency totals to a spreadsheet and opens the file,
     * disabling the button while it works.
     */
    @FXML
    void excelAction(ActionEvent event) {
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);
        String[] headers = {
                StringConfig.getValue("label.date"),
                StringConfig.getValue("dealerClient.particular"),
                StringConfig.getValue("label.vchtype"),
                StringConfig.getValue("label.vchnomer"),
                StringConfig.getValue("label.info"),
                StringConfig.getValue("dealerClient.debit"),
                StringConfig.getValue("dealerClient.credit")
        };
        // Field names pair one-to-one with the seven headers above.
        String[] fields = {"vchDate", "particular", "invoiceType", "voucherNumber","info", "debit", "credit"};

        List<ExcelItem.ClientHistory> dataset = new ArrayList<>();
        List<ExcelItem.ClientHistory> footer = new ArrayList<>();
        // Exports the rows currently loaded in the table, so it follows the last refresh and
        // filter.
        List<Map> items = tbClient.getItems();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        int count = 1;
        Map<String, BigDecimal> debtTotal = new HashMap<>();
        Map<String, BigDecimal> creditTotal = new HashMap<>();
        for (Map map : items) {
            String vchType = "";
            String types = MapUtils.getString(map, "types", "");
            Integer vchTypeOrdinal = MapUtils.getInteger(map, "type", null);
            // Here "date" is cast straight to Date and "vchtime" is used as raw text, whereas the
            // table cell parses both.
            Date date = (Date) MapUtils.getObject(map, "date", null);
            String vchtime = MapUtils.getString(map, "vchtime", null);
            String dateTime = Time.toString(date, "dd-MM-yyyy") + "  " + vchtime;
            String particule = MapUtils.getString(map, "particule", null);
            String vchId = MapUtils.getString(map, "id", null);
            String info = MapUtils.getString(map, "info", null);
            Map<String, Object> debtMap = new HashMap<>();
            Map<String, Object> creditMap = new HashMap<>();

            for (CurrencyProperty currency : currencyList) {
                // Totals are keyed by currency code, not sid. For USD amounts 100, 50 and -30
                // across three rows, debtTotal holds USD 150 and creditTotal holds USD -30; a zero
                // amount goes into neither map.
                BigDecimal amount = (BigDecimal) MapUtils.getObject(map, "amount_" + currency.getSid(), BigDecimal.ZERO);
                if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                    debtMap.put(currency.getCode(), amount);
                    debtTotal.put(
                            currency.getCode(),
                            debtTotal.getOrDefault(currency.getCode(), BigDecimal.ZERO)
                                    .add(amount)
                    );
                }
                if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
                    creditMap.put(currency.getCode(), amount);
                    creditTotal.put(
                            currency.getCode(),
                            creditTotal.getOrDefault(currency.getCode(), BigDecimal.ZERO)
                                    .add(amount)
                    );
                }
            }

            // The voucher type title is looked up by ordinal as in the table cell; an unknown kind
            // gives a null title.
            switch (types) {
                case "invoice":
                    vchType = Invoice.Type.values()[vchTypeOrdinal].getTitle();
                    break;
                case "payment":
                    vchType = PaymentReceipt.Type.values()[vchTypeOrdinal].getTitle();
                    break;
                default:
                    vchType = null;
                    break;
            }
            dataset.add(new ExcelItem.ClientHistory(dateTime, particule, vchType, vchId, info, debtMap, creditMap));
        }
        // A single footer row puts the localized "total" label in the info position and carries
        // both totals maps.
        footer.add(new ExcelItem.ClientHistory(
                null, null, null, null, StringConfig.getValue("label.total"), debtTotal, creditTotal, null
        ));

        try {
            String period = StringConfig.getValue("label.date") + ": " + Time.toString(DateUtil.fromLocale(dpFromDate.getValue()), "dd-MM-yyyy") + "/" + Time.toString(DateUtil.fromLocale(dpToDate.getValue()), "dd-MM-yyyy");

            String title = "";
            title = StringConfig.getValue("menu.client.daybook");

            // The two int arrays are parallel to the seven fields: the first gives 1 for each text
            // field and the currency count for debit and credit, the second the reverse, so with 3
            // currencies they are {1,1,1,1,1,3,3} and {3,3,3,3,3,1,1}.
            String outputFilePath = new ExcelWriter<ExcelItem.ClientHistory>()
                    .exportMultiColumn(
                            title, period, headers, fields, currencyList,
                            new int[]{1, 1, 1, 1, 1, currencyList.size(), currencyList.size()},
                            new int[]{currencyList.size(), currencyList.size(), currencyList.size(), currencyList.size(), currencyList.size(), 1, 1},
                            dataset, footer, "Daybook", false);
            Desktop desktop = Desktop.getDesktop();
            // The file is opened only when the desktop API and its OPEN action are available;
            // otherwise a note tells the user why.
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else {
                if (!desktop.isSupported(Desktop.Action.OPEN)) {
                    Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
                } else {
                    Link.file((new File(outputFilePath)));
                }
            }
        } catch (Exception e) {
            // Any failure in writing or opening is only printed, and the user sees no message.
            e.printStackTrace();
        }

        // Reached after both success and failure, since every exception is caught above.
        excelBtn.setDisable(false);
    }

    /**
     * Finds a footer box by id among footerNodes and returns its first child as a Label, which
     * holds for every box syncBase builds; null when there is no match.
     */
    private Label getFooterLabel(String fxId) {
        for (Node node : footerNodes) {
            if (node.getId() != null && node.getId().equals(fxId)) {
                HBox hbFooterNode = (HBox) node;
                return (Label) hbFooterNode.getChildren().get(0);
            }
        }
        return null;
    }

    /**
     * Linear search by id; callers pass the visible leaf columns, so a hidden column gives null.
     */
    private TableColumn getTableColumn(ObservableList<TableColumn<Map, ?>> columns, String fxId) {
        for (TableColumn<Map, ?> col : columns) {
            if (col.getId() != null && col.getId().equals(fxId))
                return col;
        }
        return null;
    }

    /**
     * Counts the columns in the given list whose id holds the debit or credit infix and that are
     * visible; the visibility listeners turn this count into the width share.
     */
    private int countVisibleColumnsDaybook(ObservableList<TableColumn<Map, ?>> columns) {
        int count = 0;
        for (TableColumn<Map, ?> col : columns) {
            if ((col.getId() != null &&
                    (col.getId().contains(CLIENT_CREDIT_POSTFIX_FOR_ID) ||
                            col.getId().contains(CLIENT_DEBT_POSTFIX_FOR_ID)))
                    && col.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Strips every dynamic footer box and re-adds those in footerNodes whose column is visible,
     * keeping the stored order of debits then credits. The column id comes from the box id by
     * replacing the "hb" prefix with "col".
     */
    private void onTableColumnVisible() {
        if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
            hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
        }

        for (Node node : footerNodes) {
            if (node.getId() != null && node.getId().contains(CLIENT_DEBT_POSTFIX_FOR_ID)) {
                TableColumn debitCol = getTableColumn(tbClient.getVisibleLeafColumns(), "col" + node.getId().substring("hb".length()));
                if (debitCol != null && debitCol.isVisible()) {
                    hbFooter.getChildren().add(node);
                }
            } else if (node.getId() != null && node.getId().contains(CLIENT_CREDIT_POSTFIX_FOR_ID)) {
                TableColumn creditCol = getTableColumn(tbClient.getVisibleLeafColumns(), "col" + node.getId().substring("hb".length()));
                if (creditCol != null && creditCol.isVisible()) {
                    hbFooter.getChildren().add(node);
                }
            }
        }
    }
}
