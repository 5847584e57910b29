/*
 * Shows a per-client table of paid, bought and balance amounts for debtor-type clients over a
 * chosen date range, with one sub-column per currency, and exports that table to a spreadsheet.
 * The constructor loads the FXML layout with this object as both root and controller. onCreate
 * wires the date pickers, the table items and the currency columns. onStart and the refresh button
 * both reload rows through syncBase. Each row is a map from the service whose amount keys are a
 * prefix plus a currency sid, and excelAction reads the same keys back from the table's items to
 * build the export.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;

public class ClientRatingController extends NavigateScreen.Screen {
    private DealerClientService dealerClientService = new DealerClientService();

    /**
     * Backing list of the table; because tbClient is given this same list as items, a reload
     * through syncBase reaches both the view and the export.
     */
    private ListProperty<Map<String, Object>> listDealerClient = new SimpleListProperty<>(FXCollections.observableArrayList());

    private CurrencyService currencyService = new CurrencyService();

    @FXML
    private Label lbTitle;

    @FXML
    private Label lbDate;

    @FXML
    private DatePicker dpFromDate;

    @FXML
    private DatePicker dpToDate;

    @FXML
    private Button btnRefresh;

    @FXML
    private Button btnExcel;

    @FXML
    private Button btnPrint;

    @FXML
    private TableView<Map<String, Object>> tbClient;

    @FXML
    private TableColumn<Map<String, Object>, Long> colId;

    @FXML
    private TableColumn<Map<String, Object>, String> colName;

    @FXML
    private TableColumn<Map<String, Object>, String> colPayAmount;

    @FXML
    private TableColumn<Map<String, Object>, String> colBuyAmount;

    @FXML
    private TableColumn<Map<String, Object>, String> colBalance;

    /**
     * If the layout fails to load, only a message is shown and the injected fields stay null.
     */
    public ClientRatingController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/client_rating.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Reloads rows for the DEBITOR account type between the two picker dates, converted to Date by
     * DateUtil. Both pickers must hold values, and onCreate sets them. Scrolling to index 0 brings
     * the view back to the top after the list is replaced.
     */
    private void syncBase() {
        listDealerClient.clear();
        listDealerClient.setAll(
                dealerClientService.clientRating(
                        DealerClient.AccountType.DEBITOR,
                        DateUtil.fromLocale(dpFromDate.getValue()),
                        DateUtil.fromLocale(dpToDate.getValue())
                )
        );
        tbClient.scrollTo(0);
    }

    private void table() {
        // The fixed columns take 5% and 35% of the table width, and the three currency groups
        // below take 20%, 20% and 18%, so 98% in all.
        colId.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.05));
        colName.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.35));

        // Rows are maps, so cells read by key: id as a long and printable_name as text.
        colId.setCellValueFactory(param -> param.getValue() != null ? new SimpleLongProperty(MapUtils.getLong(param.getValue(), "id")).asObject() : null);
        colName.setCellValueFactory(param -> param.getValue() != null ? new SimpleStringProperty(MapUtils.getString(param.getValue(), "printable_name")) : null);

        // The currency list is fetched once here, so the currency columns reflect the currencies
        // known when table() runs.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            // Each currency gets an even part of its group's share, less one pixel: with two
            // currencies in a 1000-pixel table a column prefers 1000 × 0.20 / 2 − 1 = 99 pixels.
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.20)
                    .divide(currencyList.size()).subtract(1));
            // Cells hold formatted text, so sorting parses it back: spaces are removed and a comma
            // becomes a decimal point, so "1 234,50" compares as 1234.50, while blank or null text
            // counts as zero. Text that is still not a number makes BigDecimal throw during a
            // sort.
            Comparator<String> compare = Comparator.comparing(s -> {
                if (s != null && !s.replaceAll(" ", "").isEmpty()) {
                    return new BigDecimal(s.replaceAll(" ", "").replaceAll(",", "."));
                }
                return BigDecimal.ZERO;
            });
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            // Reads payamount_<sid> for this column's currency and falls back to zero when the key
            // is missing. The value is cast to BigDecimal, so any other stored type throws
            // ClassCastException.
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "payamount_" + currency.getSid(), BigDecimal.ZERO)));
                }
                return new SimpleStringProperty(CurrencyUtils.toAmount(BigDecimal.ZERO));
            });
            colPayAmount.getColumns().add(currencyCol);
        }

        // Same construction as the paid group, reading buyamount_<sid> and nesting under
        // colBuyAmount.
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.20)
                    .divide(currencyList.size()).subtract(1));
            Comparator<String> compare = Comparator.comparing(s -> {
                if (s != null && !s.replaceAll(" ", "").isEmpty()) {
                    return new BigDecimal(s.replaceAll(" ", "").replaceAll(",", "."));
                }
                return BigDecimal.ZERO;
            });
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "buyamount_" + currency.getSid(), BigDecimal.ZERO)));
                }
                return new SimpleStringProperty(CurrencyUtils.toAmount(BigDecimal.ZERO));
            });
            colBuyAmount.getColumns().add(currencyCol);
        }

        // The balance group reads balance_<sid> and uses an 18% share instead of 20%.
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.18)
                    .divide(currencyList.size()).subtract(1));
            Comparator<String> compare = Comparator.comparing(s -> {
                if (s != null && !s.replaceAll(" ", "").isEmpty()) {
                    return new BigDecimal(s.replaceAll(" ", "").replaceAll(",", "."));
                }
                return BigDecimal.ZERO;
            });
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "balance_" + currency.getSid(), BigDecimal.ZERO)));
                }
                return new SimpleStringProperty(CurrencyUtils.toAmount(BigDecimal.ZERO));
            });
            colBalance.getColumns().add(currencyCol);
        }
    }

    @Override
    public void onCreate() {
        btnRefresh.setOnAction(event -> syncBase());

        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);

        Date now = new Date();
        // The from-date defaults to the first day of the current month and the to-date to today.
        // The deprecated Date constructor takes a year counted from 1900, which is what getYear()
        // returns, so passing it back keeps the current year.
        dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
        dpToDate.setValue(DateUtil.toLocaleOrNow(now));

        // table() appends columns to the three groups each time it runs, so a second call would
        // add duplicate currency columns.
        tbClient.setItems(listDealerClient);

        lbTitle.setText(StringConfig.getValue("dealerClient.rating"));

        table();
    }

    @Override
    public void onStart() {
        // Each start reloads with the pickers' current values.
        syncBase();
    }

    @Override
    public void onDispose() {}

    @FXML
    void excelAction(ActionEvent event) {
        // The button is disabled while the export runs. Any Exception is caught below, so the
        // button is enabled again at the end.
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        String[] headers = new String[]{
                StringConfig.getValue("caption.no"),
                StringConfig.getValue("label.name"),
                StringConfig.getValue("reportSale.payAmount"),
                StringConfig.getValue("reportSale.buyAmount"),
                StringConfig.getValue("dealerClient.balance")
        };
        // Field names pair by position with the headers above.
        String[] fields = new String[]{
                "number", "name", "payAmount", "buyAmount", "balance"
        };

        List<ExcelItem.DealerClient> dataset = new ArrayList<>();
        // Rows come from the table's own items, so the export follows the list as it currently
        // stands and numbers the rows from 1 in that order.
        List<Map<String, Object>> dealerClientProperties = tbClient.getItems();

        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        int count = 1;
        for (Map<String, Object> map : dealerClientProperties) {
            // Per-row maps are keyed by currency code, not sid; if two currencies share a code,
            // getOrDefault adds their amounts into one entry.
            Map<String, BigDecimal> payMap = new HashMap<>();
            Map<String, BigDecimal> buyMap = new HashMap<>();
            Map<String, BigDecimal> balanceMap = new HashMap<>();
            for (CurrencyProperty currency : currencyList) {
                BigDecimal payAmount = (BigDecimal) MapUtils.getObject(map, "payamount_" + currency.getSid(), BigDecimal.ZERO);
                BigDecimal buyAmount = (BigDecimal) MapUtils.getObject(map, "buyamount_" + currency.getSid(), BigDecimal.ZERO);
                BigDecimal balance = (BigDecimal) MapUtils.getObject(map, "balance_" + currency.getSid(), BigDecimal.ZERO);
                if (payAmount != null) {
                    payMap.put(currency.getCode(), payMap.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(payAmount));
                }
                if (buyAmount != null) {
                    buyMap.put(currency.getCode(), buyMap.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(buyAmount));
                }
                if (balance != null) {
                    balanceMap.put(currency.getCode(), balanceMap.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(balance));
                }
            }
            dataset.add(new ExcelItem.DealerClient(
                    count++,
                    MapUtils.getString(map, "printable_name"),
                    payMap,
                    buyMap,
                    balanceMap
            ));
        }

        try {
            // The period line is the date label followed by both dates as dd-MM-yyyy, joined by "
            // - ".
            String period = StringConfig.getValue("label.date") + ": " +
                    Time.toString(DateUtil.fromLocale(dpFromDate.getValue()), "dd-MM-yyyy") +
                    " - " +
                    Time.toString(DateUtil.fromLocale(dpToDate.getValue()), "dd-MM-yyyy");
            // The two int arrays pair with the five headers. The first holds 1 for number and name
            // and the currency count for each amount group; the second holds the reverse. The call
            // returns the path of the written file, which is opened below.
            String outputFilePath = new ExcelWriter<ExcelItem.DealerClient>()
                    .exportMultiColumn(
                            StringConfig.getValue("menu.client.rating"),
                            period,
                            headers,
                            fields,
                            currencyList,
                            new int[]{1, 1, currencyList.size(), currencyList.size(), currencyList.size()},
                            new int[]{currencyList.size(), currencyList.size(), 1, 1, 1},
                            dataset,
                            null,
                            "ClientRating",
                            false
                    );

            // getDesktop() throws on platforms without desktop support
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            // The file is opened only when the platform supports a desktop and its OPEN action;
            // otherwise a note is shown instead.
            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));
            }
        } catch (Exception e) {
            // Export and open errors are only printed to the error stream, so no message reaches
            // the user.
            e.printStackTrace();
        }

        excelBtn.setDisable(false);
    }
}
