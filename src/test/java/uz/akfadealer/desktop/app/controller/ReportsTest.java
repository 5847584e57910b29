/*
 * Checks the report screens against a fixed set of SHB documents written once before all tests.
 * Setup logs in, syncs the catalogue and creates four UZS accounts. It then saves four invoices
 * through InvoiceService and three payments through TestApp.payment, all dated TODAY. Each test
 * opens one report by its menu caption through TestApp.openMenu and reads labels, table cells or
 * row maps through the helpers, comparing money with the screens' formatting by way of amount, or
 * numerically by way of assertRow. item reads the static shb set in setup, so it can only run
 * after setup.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.apache.commons.collections4.MapUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Reports opened from menu Reports on the synchronised products and one set of documents saved
 * through the services the transaction screens use, all in SHB: a purchase of 140 from the
 * supplier (10 window profiles at 10, 20 handles at 2), a sale of 49.5 to the client (3 profiles at
 * 12.5, 5 handles at 2.4), a client return of 12.5 (1 profile), a return of 4 to the supplier
 * (2 handles), receipts of 10 (cash) and 5 (bank) from the client and a payment of 30 in cash to
 * the supplier.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ReportsTest {

    /** The date pickers of the transaction screens give midnight of the chosen day. */
    static final Date TODAY = DateUtil.fromLocale(LocalDate.now());
    // Set once in setup and read by the tests and by item; setup must run before any of them.
    static CurrencyProperty uzs;
    static CurrencyProperty shb;

    @BeforeAll
    static void documents() throws Exception {
        TestApp.login();
        TestApp.sync();
        CurrencyService currencyService = new CurrencyService();
        // The currency list order is relied on: index 1 is used as SHB and index 0 as UZS.
        shb = currencyService.getListCurrency().get(1);
        uzs = currencyService.getListCurrency().get(0);
        // The accounts are opened in UZS, although every document below is in SHB.
        DealerClientProperty client = TestApp.account("Client A", DealerClient.AccountType.DEBITOR, uzs);
        DealerClientProperty supplier = TestApp.account("Supplier B", DealerClient.AccountType.CREDITOR, uzs);
        DealerClientProperty cash = TestApp.account("Cash", DealerClient.AccountType.CASH, uzs);
        DealerClientProperty bank = TestApp.account("Bank", DealerClient.AccountType.BANK, uzs);

        // Purchase of 10 × 10 + 20 × 2 = 140.
        invoice(Invoice.Type.PRIXOD_BAZA, supplier, item(1, 10, "10", "0"), item(3, 20, "2", "0"));
        // Sale of 3 × 12.5 + 5 × 2.4 = 37.5 + 12 = 49.5.
        invoice(Invoice.Type.RASXOD_KLIENT, client, item(1, 3, "12.5", "2.5"), item(3, 5, "2.4", "0.4"));
        invoice(Invoice.Type.VOZVRAT_KLIENT, client, item(1, 1, "12.5", "2.5"));
        // Return to the supplier of 2 × 2 = 4.
        invoice(Invoice.Type.VOZVRAT_BAZA, supplier, item(3, 2, "2", "0"));
        TestApp.payment(PaymentReceipt.Type.RECEIPT, client, cash, "10", shb);
        TestApp.payment(PaymentReceipt.Type.RECEIPT, client, bank, "5", shb);
        // The payment goes from the cash account to the supplier.
        TestApp.payment(PaymentReceipt.Type.PAYMENT, cash, supplier, "30", shb);
    }

    static InvoiceItemProperty item(long productSid, int qty, String rate, String income) {
        InvoiceItemProperty item = new InvoiceItemProperty();
        item.setProduct(new ProductService().getProduct(productSid));
        item.setQty(BigDecimal.valueOf(qty));
        item.setRate(new BigDecimal(rate));
        item.setAmount(new BigDecimal(rate).multiply(item.getQty()));
        // Income is the per-unit income × quantity, for example 3 × 2.5 = 7.5.
        item.setIncome(new BigDecimal(income).multiply(item.getQty()));
        item.setCurrency(shb);
        item.setAltCurrency(shb);
        item.setCurrencyVal(BigDecimal.ONE);
        item.setAltCurrencyVal(BigDecimal.ONE);
        item.setStatus(EntityStatus.CREATED);
        return item;
    }

    static void invoice(Invoice.Type type, DealerClientProperty client, InvoiceItemProperty... items) {
        InvoiceProperty invoice = new InvoiceProperty();
        invoice.setType(type);
        invoice.setDate(TODAY);
        invoice.setClient(client);
        for (InvoiceItemProperty item : items) {
            // The action type is set per document type here, because item does not set it.
            item.setActionType(type.getActionType());
            invoice.getItems().add(item);
        }
        new InvoiceService().saveInvoice(invoice);
    }

    static String amount(String value) {
        // Expected text is built with the same formatter the screens use, so digits and separators
        // match.
        return CurrencyUtils.toAmount(new BigDecimal(value));
    }

    /** The texts of the labels inside the node with this id, in screen order. */
    static List<String> labels(Node screen, String id) throws Exception {
        // Returns the label texts under the node in lookup order.
        return TestFx.call(() -> screen.lookup(id).lookupAll(".label").stream()
                .map(label -> ((Label) label).getText()).collect(Collectors.toList()));
    }

    /** The text a table shows in the column with this id for the row of this name. */
    static String cell(Node screen, String table, String columnId, String name) throws Exception {
        return TestFx.call(() -> {
            TableView<Map<String, Object>> view = (TableView<Map<String, Object>>) screen.lookup(table);
            // The row index is that of the first map whose "name" matches.
            int row = view.getItems().indexOf(row(view.getItems(), name));
            // The column is matched by id among the visible leaf columns, and its cell value must
            // be a String.
            return (String) view.getVisibleLeafColumns().stream().filter(column -> columnId.equals(column.getId()))
                    .findFirst().get().getCellObservableValue(row).getValue();
        });
    }

    static <T extends Map> T row(List<T> rows, String name) {
        // get() throws if no row has this name.
        return rows.stream().filter(map -> name.equals(MapUtils.getString(map, "name"))).findFirst().get();
    }

    /** Asserts the numbers of a report row: key, value, key, value... */
    static void assertRow(Map<?, ?> row, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // compareTo ignores scale, so for example 37 and 37.00 are equal. The key is the
            // failure message.
            assertEquals(0, new BigDecimal(keysAndValues[i + 1]).compareTo((BigDecimal) row.get(keysAndValues[i])), keysAndValues[i]);
        }
    }

    static String total() {
        return StringConfig.getValue("label.total");
    }

    @Test
    void daybook() throws Exception {
        DaybookController screen = TestApp.openMenu("menu.client.daybook", DaybookController.class);
        // A total caption followed by four amounts.
        assertEquals(List.of(total(), amount("0"), amount("83.5"), amount("0"), amount("-167.5")), labels(screen, "#hbFooter"));
    }

    @Test
    void sales() throws Exception {
        ReportSaleController screen = TestApp.openMenu("menu.report.sales", ReportSaleController.class);
        // The window profile group: 3 sold at 12.5 less 1 returned gives 37.5 − 12.5 = 25.
        assertEquals(amount("25"), cell(screen, "#tbGroup", "col_group_amount_2", "Window profiles"));
        // Net sales in SHB: 49.5 − 12.5 = 37.
        assertEquals(List.of(total(), amount("0"), amount("37")), labels(screen, "#hbTotal"));
        // cash, bank, returned, debt, pawn and cash box in SHB
        assertEquals(List.of(amount("10"), amount("5"), amount("12.5"), amount("22"), amount("0"), amount("15")), footer(screen, 2));

        // its own captions; the client tab counts sales as positive, as the debt is
        TabPane tabs = (TabPane) screen.lookup("#tpContent");
        assertEquals(List.of(StringConfig.getValue("reportSale.tab.sale"), StringConfig.getValue("reportSale.tab.byProduct"), StringConfig.getValue("reportSale.tab.byClient")),
                TestFx.call(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
        // Net sales to the one client: 37.
        assertEquals(amount("37"), cell(screen, "#tbSupplier", "col_client_amount_buy_2", "Client A"));
        assertEquals(amount("37"), TestFx.call(() -> ((Label) screen.lookup("#lb_client_amount_buy_2")).getText()));

        // Excel finds the client tab and writes it under its caption
        long start = System.currentTimeMillis();
        String sheet = StringConfig.getValue("reportSale.tab.byClient") + "_";
        TestFx.run(() -> {
            // The third tab is the client tab, the one Excel has to export.
            tabs.getSelectionModel().select(2);
            screen.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> StringConfig.getValue("button.excel").equals(b.getText())).findFirst().get().fire();
        });
        // Scans the temp directory for a file named after the tab caption and changed no earlier
        // than one second before the start, which allows for coarse file timestamps.
        File[] written = new File(System.getProperty("java.io.tmpdir")).listFiles(f -> f.getName().startsWith(sheet) && f.lastModified() >= start - 1000);
        assertEquals(1, written.length);
    }

    @Test
    void purchases() throws Exception {
        ReportPurchaseController screen = TestApp.openMenu("menu.report.purchases", ReportPurchaseController.class);
        // Net purchases: 140 − 4 = 136.
        assertEquals(List.of(total(), amount("0"), amount("136")), labels(screen, "#hbTotal"));
        // The supplier balance of −106 is −136 plus the 30 paid.
        assertEquals(List.of(amount("-30"), "", amount("4"), amount("0"), amount("-106"), amount("-30")), footer(screen, 2));
    }

    static List<String> footer(Node screen, int column) throws Exception {
        // Keeps only nodes in this grid column; nodes without a column index give null and are
        // skipped.
        return TestFx.call(() -> ((GridPane) screen.lookup("#gpFooter")).getChildren().stream()
                .filter(node -> Integer.valueOf(column).equals(GridPane.getColumnIndex(node)))
                .map(node -> ((Label) node).getText()).collect(Collectors.toList()));
    }

    @Test
    void clients() throws Exception {
        ReportClientController screen = TestApp.openMenu("menu.report.clients", ReportClientController.class);
        // 37 sold net, less 10 and 5 received, leaves 22.
        assertEquals(amount("22"), cell(screen, "#tbClient", "col_report_client_2", "Client A"));
        // Selecting the account fills the detail totals read below.
        details(screen);
        assertEquals(List.of(total(), amount("0"), amount("37")), labels(screen, "#hbInvoiceTotal"));
        // Only the 10 cash receipt shows in cash; UZS stays 0.
        assertEquals(List.of(total(), CurrencyUtils.toCurrency(BigDecimal.ZERO, uzs), CurrencyUtils.toCurrency(BigDecimal.TEN, shb)), labels(screen, "#hbCashTotal"));
        assertEquals(List.of(total(), CurrencyUtils.toCurrency(BigDecimal.ZERO, uzs), CurrencyUtils.toCurrency(new BigDecimal("5"), shb)), labels(screen, "#hbBankTotal"));
    }

    @Test
    void suppliers() throws Exception {
        ReportSupplierController screen = TestApp.openMenu("menu.report.suppliers", ReportSupplierController.class);
        // −140 + 4 + 30 = −106.
        assertEquals(amount("-106"), cell(screen, "#tbSupplier", "col_report_supplier_2", "Supplier B"));
        details(screen);
        assertEquals(List.of(total(), amount("0"), amount("-136")), labels(screen, "#hbInvoiceTotal"));
        assertEquals(List.of(total(), CurrencyUtils.toCurrency(BigDecimal.ZERO, uzs), CurrencyUtils.toCurrency(new BigDecimal("-30"), shb)), labels(screen, "#hbCashTotal"));
    }

    /** Picks the only account in the client box of the second tab. */
    static void details(Node screen) throws Exception {
        TestFx.run(() -> {
            ((TabPane) screen.lookup("#tpContent")).getSelectionModel().select(1);
            ComboBox<?> box = (ComboBox<?>) screen.lookup("#cbClient");
            // Selects the first, and here the only, account in the box.
            box.getSelectionModel().select(0);
        });
    }

    @Test
    void stockAndProductHistory() throws Exception {
        OstatokController screen = TestApp.openMenu("menu.ostatok", OstatokController.class);
        // 8 profiles at 12.5 and 13 handles at 2.4; the dealer buys 5 % cheaper
        assertEquals(List.of(total(), amount("0"), amount("131.2"), amount("0"), amount("124.64")), labels(screen, "#hbFooter"));
        TestFx.run(() -> {
            TableView<Map> groups = (TableView<Map>) screen.lookup("#tbGroup");
            // Shows the products of the group that holds the handles.
            groups.getSelectionModel().select(row(groups.getItems(), "Accessories"));
        });
        ProductHistoryController history = TestFx.call(() -> {
            TableView<ReportProductProperty> products = (TableView<ReportProductProperty>) screen.lookup("#tbProduct");
            assertEquals("Window handle", products.getItems().get(0).getName());
            products.getSelectionModel().select(0);
            // ENTER on the selected product opens its history view inside the main window.
            Event.fireEvent(products, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return (ProductHistoryController) App.stage.getScene().getRoot().lookupAll("*").stream()
                    .filter(ProductHistoryController.class::isInstance).findFirst().get();
        });
        List<InvoiceItemProperty> moves = TestFx.call(() -> ((TableView<InvoiceItemProperty>) history.lookup("#tbInvoices")).getItems());
        // The handle's moves in document order: bought, sold, returned to the supplier.
        assertEquals(List.of(Invoice.Type.PRIXOD_BAZA, Invoice.Type.RASXOD_KLIENT, Invoice.Type.VOZVRAT_BAZA),
                moves.stream().map(move -> move.getInvoice().getType()).collect(Collectors.toList()));
        assertEquals(List.of(20, 5, 2), moves.stream().map(move -> move.getQty().intValue()).collect(Collectors.toList()));
    }

    @Test
    void clientDebts() throws Exception {
        ReportClientDebtController screen = TestApp.openMenu("menu.client.debt", ReportClientDebtController.class);
        // The report table sits in a scroll pane; its first row belongs to the one client.
        Map<?, ?> row = TestFx.call(() -> ((TableView<Map<?, ?>>) screen.lookup("#spReportClientDebt").lookup(".table-view")).getItems().get(0));
        // 49.5 sold less 12.5 returned gives 37, and 37 less 15 paid gives a debt of 22.
        assertRow(row, "sale_2", "49.5", "return_2", "12.5", "sale_with_return_2", "37", "payment_with_return_2", "15", "t_debt_2", "22");

        // debt monitoring with returns not ticked counts the purchases net of the return, as above
        ClientDebitController monitoring = TestApp.openMenu("menu.debt.monitoring", ClientDebitController.class);
        // Waits until the monitoring table has loaded its one client.
        TestFx.await(() -> ((TableView<?>) monitoring.lookup("#tbNewClientDebit")).getItems().size() == 1);
        // This label shows the plain number without the currency formatting.
        assertEquals("37", TestFx.call(() -> ((Label) monitoring.lookup("#lbTotPurchase")).getText()));
    }

    @Test
    void income() throws Exception {
        IncomeController screen = TestApp.openMenu("menu.income", IncomeController.class);
        // 3 profiles sold and 1 returned at 2.5, 5 handles at 0.4
        assertEquals(List.of(total(), amount("0"), amount("7")), labels(screen, "#hbFooter"));
    }

    @Test
    void turnover() throws Exception {
        TovarOborotController screen = TestApp.openMenu("menu.turnover", TovarOborotController.class);
        List<Map<String, Object>> groups = TestFx.call(() -> ((TableView<Map<String, Object>>) screen.lookup("#tbGroup")).getItems());
        // Accessories: 20 handles bought, 5 sold and 2 returned to the supplier
        assertRow(row(groups, "Accessories"), "prixod", "20", "rasxod", "7", "closing_balance", "13", "prixod_amount_2", "40", "rasxod_amount_2", "16", "closing_amount_2", "31.2");
    }
}
