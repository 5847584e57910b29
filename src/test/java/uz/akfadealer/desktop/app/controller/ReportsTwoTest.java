/*
 * Builds one month of trading through the services, then opens each report screen from the menu
 * and checks its figures against amounts worked out by hand. data() runs once before every test:
 * it loads a fixed catalog by SQL, logs in, and creates four accounts, three invoices and one
 * receipt, all priced in SHB with UZS as the second currency at 12 650 per SHB. Each test opens
 * its screen with open(), sets date pickers and presses buttons on the FX thread through TestFx,
 * then waits for the table it reads with table(). Amounts are compared by assertAmount, which
 * ignores scale, and map-backed rows are found by their printable_name.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * The balance, history, debt, rating, rate and sales reports on March 2024: a purchase of 100
 * profiles and 50 handles, Alpha buys 10 profiles and 4 handles (134.6 SHB) and pays 100, Beta
 * buys 2 profiles after the profile price went from 12.5 to 13 SHB (26 SHB).
 */
public class ReportsTwoTest {

    /**
     * Both bounds are used by refresh() for every report range, and date() builds document dates
     * inside FROM's month.
     */
    private static final LocalDate FROM = LocalDate.of(2024, 3, 1);
    private static final LocalDate TO = LocalDate.of(2024, 3, 31);
    /**
     * Product sids 1 and 3 are the ones item() loads; the profile has an alternate unit value of 6
     * and a second rate of 13 from day 15, which splits the month into the 12.5 and 13 periods the
     * reports check.
     */
    private static final String CATALOG = "INSERT INTO t_currency VALUES (1, now(), now(), 1, 'UZS', 'Sum', true, false), (2, now(), now(), 1, 'SHB', 'Unit', false, true);"
            + "INSERT INTO t_currency_rate VALUES (1, now(), now(), 1, 2, 1, 12650, '2024-01-01');"
            + "INSERT INTO t_unit VALUES (1, now(), now(), 1, 'Piece', 'pcs');"
            + "INSERT INTO t_product_group (sid, status, name, info) VALUES (1, 1, 'Profiles', '01'), (2, 1, 'Accessories', '02');"
            + "INSERT INTO t_product (sid, status, name, group_sid, base_unit_sid, alternate_unit_sid, base_unit_val, alternate_unit_val)"
            + " VALUES (1, 1, 'Window profile', 1, 1, 1, 1, 6), (3, 1, 'Window handle', 2, 1, 1, 1, 1);"
            + "INSERT INTO t_product_rate (sid, status, date, product_sid, rate, currency_sid, alt_currency_sid)"
            + " VALUES (1, 1, '2024-01-01', 1, 12.5, 2, 1), (2, 1, '2024-01-01', 3, 2.4, 2, 1), (3, 1, '2024-03-15', 1, 13, 2, 1)";

    /**
     * Set once in data() before any account or document is built, because setCurrencies() reads
     * these fields and would pass nulls if called earlier.
     */
    private static CurrencyProperty uzs, shb;

    @BeforeAll
    static void data() throws Exception {
        // the catalog a sync would bring is in place before admin logs in
        TestApp.register();
        // The catalog must exist before login, since the services used below look up currencies,
        // units and products by these sids.
        TestDb.execute(CATALOG);
        // Cleared so the wait below can only pass on the stage that this login creates, not on one
        // left from before.
        App.stage = null;
        TestApp.loginAs("admin", "1");
        TestFx.await(() -> App.stage != null && App.stage.isShowing());
        List<CurrencyProperty> currencies = new CurrencyService().getListCurrency();
        // Taking UZS and SHB by position relies on the list coming back in the catalog's sid
        // order.
        uzs = currencies.get(0);
        shb = currencies.get(1);
        DealerClientProperty supplier = account("Supplier", DealerClient.AccountType.CREDITOR);
        DealerClientProperty alpha = account("Alpha", DealerClient.AccountType.DEBITOR);
        DealerClientProperty beta = account("Beta", DealerClient.AccountType.DEBITOR);
        DealerClientProperty cash = account("Cash", DealerClient.AccountType.CASH);
        // The purchase is 100 x 12.5 + 50 x 2.4 = 1250 + 120 = 1370 SHB, which the supplier
        // balance later shows as -1370.
        invoice(Invoice.Type.PRIXOD_BAZA, supplier, 1, item(1, "100", "12.5"), item(3, "50", "2.4"));
        // On day 5: 10 x 12.5 + 4 x 2.4 = 125 + 9.6 = 134.6 SHB owed by Alpha.
        invoice(Invoice.Type.RASXOD_KLIENT, alpha, 5, item(1, "10", "12.5"), item(3, "4", "2.4"));
        // On day 20, after the rate change, so the price is 13: 2 x 13 = 26 SHB owed by Beta.
        invoice(Invoice.Type.RASXOD_KLIENT, beta, 20, item(1, "2", "13"));

        PaymentReceiptProperty receipt = new PaymentReceiptProperty();
        receipt.setDate(date(10));
        receipt.setType(PaymentReceipt.Type.RECEIPT);
        // The action type is taken from the receipt type, as invoice() does for each item.
        receipt.setActionType(PaymentReceipt.Type.RECEIPT.getActionType());
        // A receipt of 100 SHB on day 10 leaves Alpha at 134.6 - 100 = 34.6.
        receipt.setAmount(new BigDecimal("100"));
        receipt.setFromClient(alpha);
        receipt.setToClient(cash);
        setCurrencies(receipt::setCurrency, receipt::setAltCurrency, receipt::setCurrencyVal, receipt::setAltCurrencyVal);
        assertTrue(new PaymentReceiptService().insert(receipt));
    }

    @Test
    void clientAndSupplierBalancesAndHistoryDrillDown() throws Exception {
        Parent balance = open("dealerClient.balance", "ClientBalanceController");
        // Setting the balance date reloads the list as of the month's end, after all four
        // documents.
        TestFx.run(() -> ((DatePicker) balance.lookup("#dpDate")).setValue(TO));
        TableView<Map<String, Object>> clients = table(balance, "#tbClient");
        assertEquals(2, clients.getItems().size());
        // The amount_N columns carry the currency sid as N, so amount_2 is the SHB balance.
        assertAmount("34.6", row(clients, "Alpha").get("amount_2"));
        assertAmount("26", row(clients, "Beta").get("amount_2"));

        // Enter on Alpha opens its history from the 1st of the month to the balance date
        TestFx.run(() -> {
            clients.getSelectionModel().select(row(clients, "Alpha"));
            // The key is fired on the table itself with no modifiers, as a plain Enter press on
            // the selected row.
            clients.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // The history screen replaces the balance screen in the stage root, so it is found there
        // by its type.
        TestFx.await(() -> App.stage.getScene().getRoot().lookup("ClientHistoryController") != null);
        Parent history = TestFx.call(() -> (Parent) App.stage.getScene().getRoot().lookup("ClientHistoryController"));
        assertEquals("Alpha", TestFx.call(() -> ((ComboBox<DealerClientProperty>) history.lookup("#cbClient")).getValue().getPrintableName()));
        List<ReportClientProperty> rows = ReportsTwoTest.<ReportClientProperty>table(history, "#tbClient").getItems();
        // The invoice and the receipt are the only documents for Alpha in the month, listed in
        // date order.
        assertEquals(2, rows.size());
        assertAmount("134.6", rows.get(0).getDebit());
        assertEquals("invoice", rows.get(0).getType());
        // Credits are shown as negative amounts.
        assertAmount("-100", rows.get(1).getCredit());
        // The expected text goes through CurrencyUtils.toAmount so the check uses the same number
        // format as the closing label.
        assertTrue(TestFx.call(() -> ((HBox) history.lookup("#hbClosing")).getChildren().stream()
                .anyMatch(n -> n instanceof Label && CurrencyUtils.toAmount(new BigDecimal("34.6")).equals(((Label) n).getText()))));

        // a supplier whose only balance is in a third currency is listed too; the currency is
        // withdrawn once the list is read, so the other screens keep two currency columns
        TestDb.execute("INSERT INTO t_currency VALUES (3, now(), now(), 1, 'RUB', 'Ruble', false, false)");
        // The third currency in the list is the new RUB row; Delta gets its 50 opening balance
        // there.
        opening("Delta", DealerClient.AccountType.CREDITOR, EntityStatus.UPDATED, new CurrencyService().getListCurrency().get(2));
        Parent suppliers = open("menu.supplier.balance", "ClientBalanceController");
        // The table is read while RUB is still active, so it gets an amount_3 column holding
        // Delta's 50.
        TableView<Map<String, Object>> supplierRows = table(suppliers, "#tbClient");
        TestDb.execute("UPDATE t_currency SET status = 2 WHERE sid = 3");
        // Creditor balances come out negative: the 1370 SHB purchase shows as -1370.
        assertAmount("-1370", row(supplierRows, "Supplier").get("amount_2"));
        assertAmount("50", row(supplierRows, "Delta").get("amount_3"));

        // the day book with no start date begins on the 1st of the end date's month, midnight included
        Parent daybook = open("menu.client.daybook", "DaybookController");
        TestFx.run(() -> {
            ((DatePicker) daybook.lookup("#dpFromDate")).setValue(null);
            ((DatePicker) daybook.lookup("#dpToDate")).setValue(TO);
            ((Button) daybook.lookup("#btnRefresh")).fire();
        });
        // Four rows: the day-1 purchase, Alpha's day-5 invoice, the day-10 receipt and Beta's
        // day-20 invoice; the purchase only counts if the implied start bound includes day 1
        // itself.
        assertEquals(4, table(daybook, "#tbClient").getItems().size());
    }

    @Test
    void debtMonitoringShowsDebtsInShb() throws Exception {
        Parent screen = open("menu.debt.monitoring", "ClientDebitController");
        TableView<Map<String, Object>> table = table(screen, "#tbNewClientDebit");
        // The list loads after the screen opens, so the test waits for both debtors before reading
        // rows.
        TestFx.await(() -> table.getItems().size() == 2);
        // _conv_t_debt is the debt converted to SHB: 134.6 - 100 = 34.6 for Alpha.
        assertAmount("34.6", row(table, "Alpha").get("_conv_t_debt"));
        assertAmount("26", row(table, "Beta").get("_conv_t_debt"));
        // The footer total is 34.6 + 26 = 60.6.
        assertEquals("60.6", TestFx.call(() -> ((Label) screen.lookup("#lbTotDebit")).getText()));

        // a minimum debt of 30 still holds after a refresh, and the footer totals the rows shown
        Map<String, Object> shown = row(table, "Alpha");
        TestFx.run(() -> {
            ((TextField) screen.lookup("#tfMaxDebtShb")).setText("30");
            ((Button) screen.lookup("#btnRefresh")).fire();
        });
        // Waiting for the old Alpha map to disappear ensures the assertions read the refreshed
        // list, not the one loaded before the filter.
        TestFx.await(() -> table.getItems().stream().noneMatch(m -> m == shown));
        // Beta's 26 is below the minimum of 30, so only Alpha's 34.6 remains.
        assertEquals(1, table.getItems().size());
        assertEquals("34.6", TestFx.call(() -> ((Label) screen.lookup("#lbTotDebit")).getText()));
    }

    @Test
    void productRateChangeRevaluesStockOfTheDayInTheChosenCurrency() throws Exception {
        Parent screen = open("menu.product.rate.change", "ProductRateReportController");
        ComboBox<CurrencyProperty> currency = (ComboBox<CurrencyProperty>) screen.lookup("#cbCurrencyForConvert");
        // The first currency in the combo gives the amounts in UZS; index 1 switches them to SHB
        // further down.
        TestFx.run(() -> currency.getSelectionModel().select(0));
        refresh(screen, "#dpFromDate", "#dpToDate", "#btnRefresh");
        TableView<ReportProductProperty> table = table(screen, "#tbProduct");
        TestFx.await(() -> table.getItems().size() == 1);
        ReportProductProperty profile = table.getItems().get(0);
        assertEquals("Window profile", profile.getName());
        // Stock on the change day is 100 bought - 10 sold to Alpha = 90; Beta's 2 are sold later,
        // on day 20.
        assertAmount("90", profile.getQty());
        // (13 - 12.5) SHB x 12 650 x 90 in stock on 15 March
        assertAmount("158125", profile.getOldrate());
        // The new price per unit in UZS is 13 x 12 650 = 164450.
        assertAmount("164450", profile.getRate());
        assertAmount("569250", profile.getClosingAmount());

        TestFx.run(() -> currency.getSelectionModel().select(1));
        // The same row object is read again, so switching the combo recomputes its closing amount
        // in place: 0.5 SHB x 90 = 45.
        assertAmount("45", profile.getClosingAmount());
        // The total label is formatted with CurrencyUtils.toCurrency for SHB, so the wait compares
        // against the screen's own format.
        TestFx.await(() -> ((Label) screen.lookup("#lbProductAmountTotal")).getText().equals(CurrencyUtils.toCurrency(new BigDecimal("45"), shb)));
    }

    @Test
    void clientRatingSumsPaymentsPurchasesAndBalance() throws Exception {
        // passive, so the balance list and debt monitoring leave it out; the rating lists it
        opening("Gamma", DealerClient.AccountType.DEBITOR, EntityStatus.PASSIVE, shb);
        Parent screen = open("menu.client.rating", "ClientRatingController");
        refresh(screen, "#dpFromDate", "#dpToDate", "#btnRefresh");
        TableView<Map<String, Object>> table = table(screen, "#tbClient");
        // Alpha is expected as the first row of the rating.
        assertEquals("Alpha", table.getItems().get(0).get("printable_name"));
        Map<String, Object> alpha = row(table, "Alpha");
        // Alpha's 100 SHB receipt, its 134.6 SHB of purchases and the 34.6 difference land in the
        // SHB (sid 2) columns.
        assertAmount("100", alpha.get("payamount_2"));
        assertAmount("134.6", alpha.get("buyamount_2"));
        assertAmount("34.6", alpha.get("balance_2"));
        assertAmount("26", row(table, "Beta").get("balance_2"));
        // an opening balance counts in the client's own currency only
        assertAmount("50", row(table, "Gamma").get("balance_2"));
        assertAmount("0", row(table, "Gamma").get("balance_1"));
    }

    @Test
    void salesByClientDrillsIntoGroupsAndProductsAndRefusesExcelWithoutClient() throws Exception {
        Parent screen = open("menu.report.salesbyclient", "SalesByClientController");
        refresh(screen, "#_dpFromDate", "#_dpToDate", "#btnFilter");
        TableView<ReportClientProperty> clients = table(screen, "#tbClient");
        TestFx.await(() -> clients.getItems().size() == 2);

        // No client is selected yet, so the export refuses and posts an error note instead.
        TestFx.run(() -> ((Button) screen.lookup("#btnExcel")).fire());
        // The note's text is compared with the localised message under the same key, so the check
        // holds in any language.
        TestFx.await(() -> AppController.getInstance().boxNotes().getChildren().stream()
                .anyMatch(n -> StringConfig.getValue("error.select.client").equals(((Label) n).getText())));

        TableView<Map<String, Object>> groups = table(screen, "#tbProductGroup");
        // Selecting a client loads its product groups into the second table.
        TestFx.run(() -> clients.getSelectionModel().select(clients.getItems().stream().filter(c -> c.getName().equals("Alpha")).findFirst().get()));
        TestFx.await(() -> groups.getItems().size() == 2);
        // Profiles: 10 x 12.5 = 125 SHB; accessories: 4 x 2.4 = 9.6 SHB.
        assertAmount("125", groups.getItems().get(0).get("amount_2"));
        assertAmount("9.6", groups.getItems().get(1).get("amount_2"));

        TableView<ReportProductProperty> products = table(screen, "#tbProduct");
        // Selecting the first group, the profiles, loads its products into the third table.
        TestFx.run(() -> groups.getSelectionModel().select(0));
        TestFx.await(() -> products.getItems().size() == 1);
        assertEquals("Window profile", products.getItems().get(0).getName());
        assertAmount("10", products.getItems().get(0).getQty());

        // the sheet writes the product's amount under its currency
        List<Object> profile = TestApp.excel(screen).stream().filter(row -> row.contains("Window profile")).findFirst().get();
        // The 60 matches 10 pieces times the profile's alternate unit value of 6 from the catalog,
        // and 125 is 10 x 12.5.
        assertEquals(Arrays.asList("1", "Window profile", "10", "60", "12.5", null, "125"), profile);
    }

    @Test
    void salesByDateSplitsAmountsByDay() throws Exception {
        Parent screen = open("menu.sales.by.date", "SalesByDateController");
        refresh(screen, "#dpFromDate", "#dpToDate", "#btnRefresh");
        TableView<Map> groups = table(screen, "#tbGroup");
        TestFx.await(() -> groups.getItems().size() == 2);
        // Column keys are amount_<day>_<currency sid>: on day 5 profiles sold 125 SHB and on day
        // 20 they sold 26 SHB.
        assertAmount("125", groups.getItems().get(0).get("amount_5_2"));
        assertAmount("26", groups.getItems().get(0).get("amount_20_2"));
        assertAmount("9.6", groups.getItems().get(1).get("amount_5_2"));
    }

    @Test
    void salesByMonthDrawsEveryMonthFromTheStartMonth() throws Exception {
        Parent screen = open("menu.sales.by.month", "SalesByMonthController");
        // 25 February to 24 March: two months, the sales are in the second
        TestFx.run(() -> ((DatePicker) screen.lookup("#dpFromDate")).setValue(LocalDate.of(2024, 2, 25)));
        TestFx.run(() -> ((DatePicker) screen.lookup("#dpToDate")).setValue(LocalDate.of(2024, 3, 24)));
        TestFx.run(() -> ((Button) screen.lookup("#btnRefresh")).fire());
        TableView<Map> groups = table(screen, "#tbGroup");
        TestFx.await(() -> groups.getItems().size() == 2);
        // Both profile sales fall in the second month: 125 + 26 = 151 SHB; handles add 9.6.
        assertAmount("151", groups.getItems().get(0).get("amount_2_2"));
        assertAmount("9.6", groups.getItems().get(1).get("amount_2_2"));
        // The first month, which covers only the end of February, has no sales.
        assertAmount("0", groups.getItems().get(0).get("amount_1_2"));
        // id, name and currency, then one column a month
        assertEquals(3 + 2, (int) TestFx.call(() -> groups.getColumns().size()));
    }

    @Test
    void currencyRatesListTheStoredRate() throws Exception {
        Parent screen = open("label.currency_rate", "CurrencyRateController");
        // The screen's table is found by its style class, since this selector matches the first
        // table view under the screen.
        TableView<CurrencyRateProperty> table = table(screen, ".table-view");
        TestFx.await(() -> table.getItems().size() == 1);
        CurrencyRateProperty rate = table.getItems().get(0);
        assertEquals("SHB", rate.getFromCurrencyName());
        assertEquals("UZS", rate.getToCurrencyName());
        // The one stored rate converts 1 SHB into 12 650 UZS.
        assertAmount("12650", rate.getRate());
    }

    /** Clicks the menu entry with the text of the key and returns the screen it opened. */
    private static Parent open(String titleKey, String screenType) throws Exception {
        TestApp.openMenu(titleKey);
        // The screen appears in the stage root after the menu action, so the lookup by type is
        // retried until it matches.
        TestFx.await(() -> App.stage.getScene().getRoot().lookup(screenType) != null);
        return TestFx.call(() -> (Parent) App.stage.getScene().getRoot().lookup(screenType));
    }

    private static void refresh(Parent screen, String from, String to, String button) throws Exception {
        // Both dates and the button press run in one FX call, so the report is built from the full
        // range.
        TestFx.run(() -> {
            ((DatePicker) screen.lookup(from)).setValue(FROM);
            ((DatePicker) screen.lookup(to)).setValue(TO);
            ((Button) screen.lookup(button)).fire();
        });
    }

    /** The table once the screen shows it: tables inside tabs appear after the next layout pass. */
    @SuppressWarnings("unchecked")
    private static <T> TableView<T> table(Node screen, String selector) throws Exception {
        // A missing selector keeps the wait going, since an unshown tab adds its table only after
        // layout.
        TestFx.await(() -> screen.lookup(selector) != null);
        return TestFx.call(() -> (TableView<T>) screen.lookup(selector));
    }

    private static Map<String, Object> row(TableView<Map<String, Object>> table, String name) {
        // Matches on printable_name; a missing name throws NoSuchElementException from get()
        // instead of failing an assertion.
        return table.getItems().stream().filter(m -> name.equals(m.get("printable_name"))).findFirst().get();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 34.6 equals 34.60; a null cell becomes the text "null" and
        // fails with a NumberFormatException.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }

    private static Date date(int day) {
        // Builds a date for the given day of FROM's month, converted by DateUtil to
        // java.util.Date.
        return DateUtil.fromLocale(FROM.withDayOfMonth(day));
    }

    private static DealerClientProperty account(String name, DealerClient.AccountType type) {
        DealerClientProperty client = new DealerClientProperty();
        client.setFirstName(name);
        client.setPrintableName(name);
        client.setPhone("+998901234567");
        client.setAccountType(type);
        setCurrencies(client::setCurrency, client::setAltCurrency, client::setCurrencyVal, client::setAltCurrencyVal);
        DealerClientService service = new DealerClientService();
        // insert returns the key that getClient uses to load the stored account, so callers get it
        // as the services return it.
        return service.getClient(service.insert(client));
    }

    /** An account with an opening balance of 50 in this currency and no documents. */
    private static void opening(String name, DealerClient.AccountType type, EntityStatus status, CurrencyProperty currency) {
        DealerClientProperty client = new DealerClientProperty();
        client.setPrintableName(name);
        client.setAccountType(type);
        client.setStatus(status);
        client.setOpeningBalance(new BigDecimal("50"));
        setCurrencies(client::setCurrency, client::setAltCurrency, client::setCurrencyVal, client::setAltCurrencyVal);
        // Called after setCurrencies so the given currency replaces SHB while UZS stays as the
        // second currency.
        client.setCurrency(currency);
        assertTrue(new DealerClientService().insert(client) != null);
    }

    private static InvoiceItemProperty item(long productSid, String qty, String rate) {
        InvoiceItemProperty item = new InvoiceItemProperty();
        item.setProduct(new ProductService().getProduct(productSid));
        item.setQty(new BigDecimal(qty));
        item.setRate(new BigDecimal(rate));
        // The amount is always rate x quantity, e.g. 10 x 12.5 = 125.
        item.setAmount(item.getRate().multiply(item.getQty()));
        item.setStatus(EntityStatus.CREATED);
        setCurrencies(item::setCurrency, item::setAltCurrency, item::setCurrencyVal, item::setAltCurrencyVal);
        return item;
    }

    private static void invoice(Invoice.Type type, DealerClientProperty client, int day, InvoiceItemProperty... items) {
        InvoiceProperty invoice = new InvoiceProperty();
        invoice.setType(type);
        invoice.setDate(date(day));
        invoice.setClient(client);
        invoice.setCreatedUser(AppManager.getInstance().getLoggedUser());
        // Each item takes its action type from the invoice type, so every line of one invoice
        // carries the same one.
        Arrays.stream(items).forEach(item -> item.setActionType(type.getActionType()));
        invoice.setItems(Arrays.asList(items));
        // saveInvoice returns a number above zero on success; anything else fails the setup.
        assertTrue(new InvoiceService().saveInvoice(invoice) > 0);
    }

    /** SHB priced, UZS as the other currency at 12 650, as the sales and payment screens set it. */
    private static void setCurrencies(java.util.function.Consumer<CurrencyProperty> currency, java.util.function.Consumer<CurrencyProperty> alt,
                                      java.util.function.Consumer<BigDecimal> currencyVal, java.util.function.Consumer<BigDecimal> altVal) {
        // One SHB is worth 12 650 UZS here, matching the rate row in the catalog.
        currency.accept(shb);
        alt.accept(uzs);
        currencyVal.accept(BigDecimal.ONE);
        altVal.accept(new BigDecimal("12650"));
    }
}
