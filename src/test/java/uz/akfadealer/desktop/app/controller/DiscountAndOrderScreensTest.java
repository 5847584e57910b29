/*
 * Checks three screens opened from the menu against documents written once before all tests. Setup
 * logs in and syncs the catalogue. It then saves one sale to a card holder through InvoiceService,
 * with one line carrying a card discount and one line carrying a price discount, and records a
 * payout from a discount account. The tests open the discount balance, the price-discount history
 * and the order list by their menu captions, then read the tables or follow them into a history
 * view, a print and an Excel export. Every node is reached through open and node, which wait until
 * the screen has built the node and then fetch it on the FX thread.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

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
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.print.InvoicePrintService;
import uz.akfadealer.desktop.common.print.InvoicePrintServiceTest;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Screens opened from the menu on the stand-in's catalogue: client 1 (card DC-100) bought 10 of
 * product 1 at 12.5 SHB with a 10% card discount and 4 of product 2 at 15.8 SHB with a 5% price
 * discount; the stand-in holds order 1 of client 1 (12 of product 1, 4 of product 3).
 */
public class DiscountAndOrderScreensTest {

    @BeforeAll
    static void sale() throws Exception {
        TestApp.login();
        TestApp.sync();
        // The currency with sid 2 is used as SHB for every sale line; get() fails if the sync did
        // not bring it.
        CurrencyProperty shb = new CurrencyService().getListCurrency().stream().filter(c -> c.getSid() == 2L).findFirst().get();
        // The buyer holds discount card DC-100, which the sale carries below and the balance
        // screen lists.
        DealerClientProperty client = TestApp.cardHolder("Aziz", "998901234567", "DC-100");

        InvoiceProperty sale = new InvoiceProperty();
        sale.setType(Invoice.Type.RASXOD_KLIENT);
        // the sales screen dates a sale at the start of the picked day
        sale.setDate(DateUtil.fromLocale(LocalDate.now()));
        sale.setClient(client);
        sale.setDiscountCard(client.getDiscountCard());
        InvoiceItemProperty carded = item(1, 10, "12.5", shb);
        // 10 × 12.5 = 125 for the line, and 10 % of that gives the card discount amount 12.5.
        carded.setDiscountPercent(BigDecimal.TEN);
        carded.setDiscountAmount(new BigDecimal("12.5"));
        InvoiceItemProperty priced = item(2, 4, "15.8", shb);
        // 5 % of 15.8 is 0.79 per unit, and × 4 units gives the price discount amount 3.16.
        priced.setPriceDiscount(new BigDecimal("5"));
        priced.setPriceDiscountAmount(new BigDecimal("3.16"));
        sale.getItems().addAll(carded, priced);
        new InvoiceService().saveInvoice(sale);
        // and was paid 12 650 UZS of discount through a discount account kept in SHB
        CurrencyProperty uzs = new CurrencyService().getListCurrency().stream().filter(c -> c.getSid() == 1L).findFirst().get();
        TestApp.payment(PaymentReceipt.Type.WITHDRAW_MONEY, client, TestApp.account("Discounts", DealerClient.AccountType.DISCOUNT, shb), "12650", uzs);
    }

    static InvoiceItemProperty item(long productSid, int qty, String rate, CurrencyProperty shb) {
        InvoiceItemProperty item = new InvoiceItemProperty();
        item.setProduct(new ProductService().getProduct(productSid));
        item.setQty(BigDecimal.valueOf(qty));
        item.setRate(new BigDecimal(rate));
        // The line amount is rate × quantity, for example 12.5 × 10 = 125.
        item.setAmount(item.getRate().multiply(item.getQty()));
        item.setCurrency(shb);
        // Line and alternative currency are both SHB at a rate of 1, so amounts are not converted.
        item.setAltCurrency(shb);
        item.setCurrencyVal(BigDecimal.ONE);
        item.setAltCurrencyVal(BigDecimal.ONE);
        // The action type comes from the sale type, which gives the sign the balance screen
        // applies.
        item.setActionType(Invoice.Type.RASXOD_KLIENT.getActionType());
        item.setStatus(EntityStatus.CREATED);
        return item;
    }

    /** Presses the menu item with this title and returns the node with this fx:id on the screen it opens. */
    static <T extends Node> T open(String menuKey, String fxId) throws Exception {
        // Opens the screen by its menu caption; the screen may build its nodes later, hence the
        // wait in node.
        TestApp.openMenu(menuKey);
        return node(fxId);
    }

    /** The node with this fx:id in the main window. */
    static <T extends Node> T node(String fxId) throws Exception {
        // Polls until the fx:id is present, then fetches the node on the FX thread.
        TestFx.await(() -> TestApp.node(App.stage.getScene().getRoot(), fxId) != null);
        return TestFx.call(() -> TestApp.node(App.stage.getScene().getRoot(), fxId));
    }

    @Test
    void discountBalanceListsTheCardHoldersDiscountAndOpensItsHistory() throws Exception {
        TableView<Map<String, Object>> table = open("menu.discount.balance", "tbClient");
        // Only the card holder has a discount balance, so the table has a single row.
        assertEquals(1, TestFx.call(() -> table.getItems().size()));
        Map<String, Object> row = TestFx.call(() -> table.getItems().get(0));
        assertEquals("DC-100", row.get("discount_card"));
        // the card discount counts with the sale's sign (action -1)
        assertEquals(0, new BigDecimal("-12.5").compareTo((BigDecimal) row.get("discount_balance_2")));
        // the payout counts under its own currency, UZS
        assertEquals(0, new BigDecimal("12650").compareTo((BigDecimal) row.get("discount_balance_1")));

        TestFx.run(() -> {
            table.getSelectionModel().select(0);
            // ENTER on the selected row is what opens the card's history.
            table.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // Passes if any node in the scene is the history controller, which is itself a Node.
        assertTrue(TestFx.call(() -> App.stage.getScene().getRoot().lookupAll("*").stream().anyMatch(DiscountCardHistoryController.class::isInstance)));
    }

    @Test
    void priceDiscountHistoryListsTheSalesPriceDiscount() throws Exception {
        TableView<InvoiceItemProperty> table = open("menu.price.discount.report", "tbDiscountHistory");
        Button refresh = node("btnRefresh");
        // The history loads only when Refresh is pressed.
        TestFx.run(refresh::fire);
        List<InvoiceItemProperty> rows = TestFx.call(() -> List.copyOf(table.getItems()));
        // Only the line with a price discount is listed; the line with a card discount is not.
        assertEquals(1, rows.size());
        assertEquals("Door profile 70 mm", rows.get(0).getProduct().getName());
        // The amount shown is the stored one, 3.16, as worked out in setup.
        assertEquals(0, new BigDecimal("3.16").compareTo(rows.get(0).getPriceDiscountAmount()));
    }

    @Test
    void ordersListTheStandInsOrderWithItsLines() throws Exception {
        // The order list opens from the menu under the login.link.order caption.
        TableView<InvoiceProperty> orders = open("login.link.order", "tbInvoice");
        TestFx.await(() -> orders.getItems().size() == 1);
        // The client name is printed with a formatted phone number.
        assertEquals("Aziz (+998(90)123-4567)", TestFx.call(() -> orders.getItems().get(0).getClient().getPrintableName()));

        TableView<InvoiceItemProperty> lines = node("tbInvoiceItem");
        TestFx.run(() -> orders.getSelectionModel().select(0));
        // The order lines load only after an order is selected, hence the wait.
        TestFx.await(() -> lines.getItems().size() == 2);
        InvoiceItemProperty first = TestFx.call(() -> lines.getItems().get(0));
        assertEquals("Window profile 60 mm", first.getProduct().getName());
        assertEquals(0, new BigDecimal("12").compareTo(first.getQty()));
        // 12 units with an amount of 150, which is 12.5 each.
        assertEquals(0, new BigDecimal("150").compareTo(first.getAmount()));
        assertEquals("Window handle", TestFx.call(() -> lines.getItems().get(1).getProduct().getName()));

        // Печать keeps the lines the screen loaded, and the A5 of the selected order shows them
        TestFx.run(() -> App.stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> StringConfig.getValue("button.print").equals(b.getText())).findFirst().get().fire());
        // Builds the A5 print from the selected order and collects all its texts.
        List<String> a5 = InvoicePrintServiceTest.texts(InvoicePrintService.createKitchenPrint(Invoice.Type.RASXOD_KLIENT,
                List.of(TestFx.call(() -> orders.getSelectionModel().getSelectedItem()))));
        for (String text : List.of("Window profile 60 mm", "Window handle")) {
            // Each product name must appear in at least one text; on failure the message lists
            // every text.
            assertTrue(a5.stream().anyMatch(t -> t != null && t.contains(text)), a5.toString());
        }
        // its sheet holds the lines the screen loaded
        List<Object> profile = TestApp.excel(App.stage.getScene().getRoot()).stream().filter(row -> row.contains("Window profile 60 mm")).findFirst().get();
        // The last cell of the product's row holds the line amount as text.
        assertEquals("150", profile.get(profile.size() - 1));
    }
}
