/*
 * Drives the finance screens (receipts, contras, withdrawals, journals and statistics) through the
 * main window, the way a person would, and checks the outcome through the services and the
 * database. A one-time setup logs in and inserts the currencies UZS and SHB, with an SHB-to-UZS
 * rate of 12650. It also inserts one product priced in SHB with an active discount and creates
 * cash, bank and discount accounts in SHB, held in static fields that the tests share. Helpers
 * build sales through InvoiceService, read SHB balances, fire key events at the scene root, pick
 * combo items and answer the print question after a save. Most tests create a client of their own,
 * so their balance checks and journal filters see only their own documents.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.akfadealer.desktop.TestApp.node;
import static uz.akfadealer.desktop.TestApp.screen;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Finance screens driven from the main window as a person would (F6, menu Finance, a scanned QR
 * code), in SHB: a product at 5 with a 10% discount, so a sale of 2 costs 10 and earns 1 of
 * discount.
 */
public class FinanceTest {

    /**
     * SHB as CurrencyService reads it back from the database, set once in data() and passed as the
     * currency of the accounts, sales and payments the tests create.
     */
    static CurrencyProperty shb;
    /**
     * Shared cash account. The first receipt test expects it as the recipient when no account is
     * chosen, and the contra test draws on it. Its balance carries over from test to test, so the
     * contra test reads it before and after rather than assuming a value.
     */
    static DealerClientProperty cash;
    /**
     * Shared bank account. No other test here moves money into or out of it, so after one contra
     * of 3 its SHB balance is expected to be exactly 3.
     */
    static DealerClientProperty bank;

    /**
     * Runs once for the class. The currency, rate, unit and region rows skip existing rows with ON
     * CONFLICT DO NOTHING, while the product group, product, product rate and discount rows are
     * inserted plainly with fixed sids.
     */
    @BeforeAll
    static void data() throws Exception {
        TestApp.login();
        // The rate row from currency 2 to currency 1 at 12650 is what receipts later store as
        // altCurrencyVal. The product rate is 5 in currency 2 with currency 1 as its alternate.
        // The discount row runs from 2020 to 2100, so it is in force whenever the tests run.
        TestDb.execute("INSERT INTO t_currency(sid, status, code, description, current, front) VALUES (1, 0, 'UZS', 'sum', true, false), (2, 0, 'SHB', 'USD', false, true) ON CONFLICT DO NOTHING;"
                + "INSERT INTO t_currency_rate(sid, status, from_currency_sid, to_currency_sid, rate, date) VALUES (1, 0, 2, 1, 12650, '2020-01-01') ON CONFLICT DO NOTHING;"
                + "INSERT INTO t_unit(sid, status, name, symbol) VALUES (1, 0, 'piece', 'pc') ON CONFLICT DO NOTHING;"
                + "INSERT INTO t_region(sid, status, name, type) VALUES (1, 0, 'Tashkent', 0) ON CONFLICT DO NOTHING;"
                + "INSERT INTO t_product_group(sid, status, name) VALUES (1, 0, 'Profiles');"
                + "INSERT INTO t_product(sid, status, name, group_sid, base_unit_sid, base_unit_val, access_to_return_product, restriction_period)"
                + " VALUES (1, 0, 'Profile', 1, 1, 1, 'ACCESS', 14);"
                + "INSERT INTO t_product_rate(sid, status, date, product_sid, rate, currency_sid, alt_currency_sid) VALUES (1, 0, '2020-01-01', 1, 5, 2, 1);"
                + "INSERT INTO t_product_discount(sid, status, fromdate, todate, product_sid, discountpercentages) VALUES (1, 1, '2020-01-01', '2100-01-01', 1, 10);");
        // SHB is read back through the service so the property carries the id the database holds;
        // get() fails the whole setup with NoSuchElementException if no SHB row is listed.
        shb = new CurrencyService().getListCurrency().stream().filter(c -> "SHB".equals(c.getCode())).findFirst().get();
        cash = TestApp.account("Cash", DealerClient.AccountType.CASH, shb);
        bank = TestApp.account("Bank", DealerClient.AccountType.BANK, shb);
        // A discount-type account in SHB is created next to cash and bank; its reference is not
        // kept because no test reads it directly.
        TestApp.account("Discounts", DealerClient.AccountType.DISCOUNT, shb);
    }

    /** A sale of 2 pieces at 5 SHB through the service the sales screen saves with. */
    static long sale(DealerClientProperty client) {
        // The item is filled as the sales screen would fill it: quantity 2 at rate 5 gives amount
        // 10, income is zero, and both currency values are 1 because SHB serves as both the main
        // and the alternate currency.
        InvoiceItemProperty item = new InvoiceItemProperty();
        item.setProduct(new ProductService().getProduct(1L));
        item.setQty(BigDecimal.valueOf(2));
        item.setRate(BigDecimal.valueOf(5));
        item.setAmount(BigDecimal.TEN);
        item.setIncome(BigDecimal.ZERO);
        item.setCurrency(shb);
        item.setAltCurrency(shb);
        item.setCurrencyVal(BigDecimal.ONE);
        item.setAltCurrencyVal(BigDecimal.ONE);
        item.setStatus(EntityStatus.CREATED);
        // The action type comes from the invoice type, so a client sale posts the movement
        // SalesControllerTest sees as -1 on each line of such a sale.
        item.setActionType(Invoice.Type.RASXOD_KLIENT.getActionType());
        InvoiceProperty invoice = new InvoiceProperty();
        invoice.setType(Invoice.Type.RASXOD_KLIENT);
        invoice.setDate(new Date());
        invoice.setClient(client);
        // The client's discount card goes onto the invoice, which is what ties the card holder's
        // sale in the withdrawal test to its card.
        invoice.setDiscountCard(client.getDiscountCard());
        invoice.getItems().add(item);
        // Returns the new invoice id, which the receipt screens are then searched by;
        // SalesControllerTest shows saveInvoice answering 0 when a line cannot be stored.
        return new InvoiceService().saveInvoice(invoice);
    }

    /**
     * Calls the service with a null currency argument and keeps the first row whose currency code
     * is SHB and whose balance is set. A client with no such row counts as zero, so the assertions
     * cannot tell a missing balance from a zero one.
     */
    static BigDecimal balance(DealerClientProperty client) {
        return new DealerClientService().getClientWithBalanceByCurrency(client, null).stream()
                .filter(c -> c.getCurrency() != null && "SHB".equals(c.getCurrency().getCode()) && c.getBalance() != null)
                .map(DealerClientProperty::getBalance).findFirst().orElse(BigDecimal.ZERO);
    }

    /**
     * Fires a key press with no modifiers at the scene root, where the main window's hotkeys such
     * as F6 and Enter are picked up.
     */
    static void press(KeyCode code) throws Exception {
        TestFx.run(() -> Event.fireEvent(App.stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
    }

    /**
     * Adds the item first when the combo does not list it, the way a search or autocomplete would
     * have listed it, so the selection lands on a listed item. contains uses the property's
     * equals, so an equal item already present is not added twice.
     */
    static <T> void choose(Node screen, String comboId, T item) {
        ComboBox<T> combo = node(screen, comboId);
        if (!combo.getItems().contains(item)) {
            combo.getItems().add(item);
        }
        combo.getSelectionModel().select(item);
    }

    /**
     * Selects SHB from the items the screen loaded itself, not the shb field, so the value is one
     * of the combo's own instances; get() fails if the screen has no SHB item.
     */
    static void chooseShb(Node screen) {
        ComboBox<CurrencyProperty> currency = node(screen, "cbCurrency");
        currency.getSelectionModel().select(currency.getItems().stream().filter(c -> "SHB".equals(c.getCode())).findFirst().get());
    }

    /** Presses Save without waiting, then answers "No" to the print question that follows. */
    static void saveAndRefusePrint(Node screen) throws Exception {
        // The click is queued with Platform.runLater, so TestFx.run returns before the save
        // handler opens its print question, and the test stays free to answer it.
        TestFx.run(() -> Platform.runLater(() -> ((Button) node(screen, "btnSave")).fire()));
        // Waits for any window whose root is a DialogPane. If some other dialog, such as an error,
        // opens first, the next step takes that one and the search for a No button fails.
        TestFx.await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        TestFx.run(() -> {
            DialogPane dialog = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                    .findFirst().get().getScene().getRoot();
            // The No button is found by its localised text, so StringConfig's button.no must match
            // the text of the dialog's button type.
            ButtonType no = dialog.getButtonTypes().stream().filter(b -> b.getText().equals(StringConfig.getValue("button.no"))).findFirst().get();
            ((Button) dialog.lookupButton(no)).fire();
        });
    }

    /** Opens F6, chooses the client if one is given, types the invoice number into the invoice box and picks the invoice it finds. */
    static PaymentReceiptAddOrEditController receiptFor(DealerClientProperty client, long invoiceId) throws Exception {
        press(KeyCode.F6);
        PaymentReceiptAddOrEditController receipt = screen(PaymentReceiptAddOrEditController.class);
        // A null client leaves the client box empty, so the invoice search alone has to fill it,
        // which the first test checks.
        if (client != null) {
            TestFx.run(() -> choose(receipt, "cbClient", client));
        }
        ComboBox<InvoiceProperty> invoices = node(receipt, "cbInvoice");
        TestFx.run(() -> {
            // The released event carries DIGIT1 whatever id is typed; the search works from the
            // editor text that is set just before it.
            invoices.getEditor().setText(String.valueOf(invoiceId));
            Event.fireEvent(invoices, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT1, false, false, false, false));
        });
        // The search fills the items later rather than during the event, so the test waits until
        // an item with that id appears before selecting it.
        TestFx.await(() -> invoices.getItems().stream().anyMatch(i -> i.getId() == invoiceId));
        TestFx.run(() -> invoices.getSelectionModel().select(invoices.getItems().stream().filter(i -> i.getId() == invoiceId).findFirst().get()));
        return receipt;
    }

    /** Opens this finance journal, filters it by the client and opens its first document for editing. */
    static void editFirst(String journalKey, DealerClientProperty client) throws Exception {
        PaymentReceiptController journal = TestApp.openMenu(journalKey, PaymentReceiptController.class);
        TestFx.run(() -> {
            // Filtering by the client keeps earlier tests' documents out of the table, so row 0 is
            // this client's document.
            choose(journal, "cbClient", client);
            ((Button) node(journal, "btnFilter")).fire();
            ((TableView<?>) node(journal, "tbPayment")).getSelectionModel().select(0);
            ((Button) node(journal, "btnEditPayment")).fire();
        });
    }

    @Test
    void aReceiptAgainstASaleLowersTheClientsDebtAndTheInvoicesUnpaidRest() throws Exception {
        // A new debtor account, so its SHB balance starts at zero and only this test's documents
        // move it.
        DealerClientProperty client = TestApp.account("Receipt client", DealerClient.AccountType.DEBITOR, shb);
        long invoiceId = sale(client);
        // The sale alone leaves the client owing 10 SHB.
        assertEquals(0, BigDecimal.TEN.compareTo(balance(client)));

        PaymentReceiptAddOrEditController receipt = receiptFor(null, invoiceId);
        // the invoice brings its client, its unpaid rest and the currency SHB
        assertEquals("10", TestFx.call(() -> ((TextField) node(receipt, "txtAmount")).getText()));
        assertEquals(client.getId(), TestFx.call(() -> ((ComboBox<DealerClientProperty>) node(receipt, "cbClient")).getValue().getId()));
        // Pays 4 of the 10 SHB, which leaves 6 unpaid on the invoice.
        TestFx.run(() -> ((TextField) node(receipt, "txtAmount")).setText("4"));
        saveAndRefusePrint(receipt);
        // the cleared form takes a receipt with no invoice without that invoice's limit
        TestFx.await(() -> ((ComboBox<?>) node(receipt, "cbClient")).getValue() == null);
        TestFx.run(() -> {
            chooseShb(receipt);
            ((TextField) node(receipt, "txtAmount")).setText("50");
        });
        // 50 stays as typed. Had the invoice's limit still applied, it would have been cut back to
        // 10, the same way 9 is cut to 6 further down.
        assertEquals("50", TestFx.call(() -> ((TextField) node(receipt, "txtAmount")).getText()));

        // 10 - 4 = 6 SHB still owed; the 50 typed afterwards was never saved.
        assertEquals(0, BigDecimal.valueOf(6).compareTo(balance(client)));
        // get(0) is the only receipt for this invoice at this point.
        PaymentReceiptProperty saved = new PaymentReceiptService().getPaymentReceiptsByInvoiceId(invoiceId).get(0);
        assertEquals(PaymentReceipt.Type.RECEIPT, saved.getType());
        // No account was chosen in the form, so the stored recipient is expected to be the cash
        // account.
        assertEquals(cash.getId(), saved.getToClient().getId());
        // an SHB amount is stored at 1 SHB, with its UZS value on the other side
        assertEquals(0, BigDecimal.ONE.compareTo(saved.getCurrencyVal()));
        // Alternate currency sid 1 is UZS, and 12650 is its rate from the setup's rate row.
        assertEquals(1, saved.getAltCurrency().getSid());
        assertEquals(0, BigDecimal.valueOf(12650).compareTo(saved.getAltCurrencyVal()));
        // the next receipt for the same invoice, its client chosen first, offers only the rest in SHB and caps a larger amount
        PaymentReceiptAddOrEditController next = receiptFor(client, invoiceId);
        // 10 - 4 = 6 is offered as the amount, in the invoice's currency.
        assertEquals("6", TestFx.call(() -> ((TextField) node(next, "txtAmount")).getText()));
        assertEquals("SHB", TestFx.call(() -> ((ComboBox<CurrencyProperty>) node(next, "cbCurrency")).getValue().getCode()));
        // 9 is more than the 6 left, so the field is set back to 6.
        TestFx.run(() -> ((TextField) node(next, "txtAmount")).setText("9"));
        assertEquals("6", TestFx.call(() -> ((TextField) node(next, "txtAmount")).getText()));
    }

    @Test
    void aReceiptInUzsOpenedFromTheJournalKeepsItsCurrency() throws Exception {
        // A separate debtor, so this test's invoice and receipt are the only ones its journal
        // filter finds.
        DealerClientProperty client = TestApp.account("Sum payer", DealerClient.AccountType.DEBITOR, shb);
        long invoiceId = sale(client);
        PaymentReceiptAddOrEditController receipt = receiptFor(null, invoiceId);
        // the convert link turns the rest into UZS
        TestFx.run(() -> ((Label) node(receipt, "lbConvertInfo")).getOnMouseClicked().handle(null));
        assertEquals("UZS", TestFx.call(() -> ((ComboBox<CurrencyProperty>) node(receipt, "cbCurrency")).getValue().getCode()));
        // At the setup rate, 12650 UZS is 1 SHB, which leaves 9 SHB unpaid on the 10 SHB sale.
        TestFx.run(() -> ((TextField) node(receipt, "txtAmount")).setText("12650"));
        saveAndRefusePrint(receipt);

        editFirst("menu.finance.income", client);
        PaymentReceiptAddOrEditController edit = screen(PaymentReceiptAddOrEditController.class);
        // The edit screen loads the receipt's invoice after it opens, so the test waits for it
        // before reading the currency and amount.
        TestFx.await(() -> ((ComboBox<InvoiceProperty>) node(edit, "cbInvoice")).getValue() != null);
        assertEquals("UZS", TestFx.call(() -> ((ComboBox<CurrencyProperty>) node(edit, "cbCurrency")).getValue().getCode()));
        // The amount is shown with its thousands grouped by a space.
        assertEquals("12 650", TestFx.call(() -> ((TextField) node(edit, "txtAmount")).getText()));
        // it is capped at the invoice's rest (9 SHB) and its own amount (1 SHB), in UZS
        TestFx.run(() -> ((TextField) node(edit, "txtAmount")).setText("200000"));
        // (9 + 1) × 12650 = 126500 UZS, the highest amount the edited receipt may take.
        assertEquals("126 500", TestFx.call(() -> ((TextField) node(edit, "txtAmount")).getText()));
        // a save refused for the account chosen as payer too, then corrected to 2 SHB, updates this receipt with SHB values
        TestFx.run(() -> {
            // The refused save stores nothing; the single receipt counted below confirms that no
            // second row was added.
            choose(edit, "cbClient", cash);
            ((Button) node(edit, "btnSave")).fire();
            choose(edit, "cbClient", client);
            chooseShb(edit);
            ((TextField) node(edit, "txtAmount")).setText("2");
        });
        // Queued with runLater so that any dialog this save opens does not hold up the test, which
        // then polls the database for a receipt of 2.
        TestFx.run(() -> Platform.runLater(() -> ((Button) node(edit, "btnSave")).fire()));
        TestFx.await(() -> new PaymentReceiptService().getPaymentReceiptsByInvoiceId(invoiceId).stream().anyMatch(r -> BigDecimal.valueOf(2).compareTo(r.getAmount()) == 0));
        List<PaymentReceiptProperty> receipts = new PaymentReceiptService().getPaymentReceiptsByInvoiceId(invoiceId);
        // Still one receipt: the edit updated the existing row instead of adding another.
        assertEquals(1, receipts.size());
        // Switched to SHB, the stored rates become 1 and 12650, the same as for a receipt entered
        // in SHB from the start.
        assertEquals(0, BigDecimal.ONE.compareTo(receipts.get(0).getCurrencyVal()));
        assertEquals(0, BigDecimal.valueOf(12650).compareTo(receipts.get(0).getAltCurrencyVal()));
    }

    @Test
    void thePaymentsJournalSheetWritesTheRecipientAndTheAccountUnderTheirOwnHeaders() throws Exception {
        // A creditor paid 1 SHB from cash. No other test here records a PAYMENT, so the outgoing
        // journal is expected to hold exactly one row.
        DealerClientProperty supplier = TestApp.account("Payee", DealerClient.AccountType.CREDITOR, shb);
        TestApp.payment(PaymentReceipt.Type.PAYMENT, cash, supplier, "1", shb);

        PaymentReceiptController journal = TestApp.openMenu("menu.finance.outcome", PaymentReceiptController.class);
        TestFx.await(() -> ((TableView<?>) node(journal, "tbPayment")).getItems().size() == 1);
        List<List<Object>> sheet = TestApp.excel(journal);
        // Row 2 of the export holds the headers and row 3 the first document; columns 1 and 2 are
        // recipient and then account.
        assertEquals(List.of(StringConfig.getValue("payment.column.recipient"), StringConfig.getValue("payment.column.account")), sheet.get(2).subList(1, 3));
        // The payee is written under recipient and cash under account, matching the payment's
        // direction from cash to supplier.
        assertEquals(List.of("Payee", "Cash"), sheet.get(3).subList(1, 3));
    }

    @Test
    void aContraMovesMoneyBetweenTwoAccountsAndStatisticsShowsIt() throws Exception {
        PaymentReceiptAddOrEditController contra = TestApp.openMenu("menu.finance.transaction", PaymentReceiptAddOrEditController.class);
        TestFx.run(() -> {
            // Bank is chosen both as the receiving account and as the payer.
            choose(contra, "cbAccounts", bank);
            choose(contra, "cbClient", bank);
            ((TextField) node(contra, "txtAmount")).setText("3");
            chooseShb(contra);
            ((Button) node(contra, "btnSave")).fire();
        });
        // the same account on both sides is refused
        assertTrue(new PaymentReceiptService().list(0L, null, null, bank, null, PaymentReceipt.Type.CONTRA).isEmpty());

        // the client box is the payer, the account box the recipient
        assertEquals(StringConfig.getValue("payment.column.payer"), TestFx.call(() -> ((Label) node(contra, "lblTitleClient")).getText()));
        // With the client box titled payer and the account box titled recipient, the contra below
        // moves money from cash to bank.
        assertEquals(StringConfig.getValue("payment.column.recipient"), TestFx.call(() -> ((Label) node(contra, "lblTitleAccount")).getText()));
        // Cash already carries earlier tests' receipts and payments, so its balance is read before
        // the contra instead of assumed.
        BigDecimal cashBefore = balance(cash);
        TestFx.run(() -> {
            choose(contra, "cbAccounts", bank);
            // Cash pays and bank receives, as the titles checked above show.
            choose(contra, "cbClient", cash);
            ((TextField) node(contra, "txtAmount")).setText("3");
            chooseShb(contra);
            ((Button) node(contra, "btnSave")).fire();
        });
        // Cash goes down by exactly the 3 moved, and bank, untouched until now, holds 3.
        assertEquals(0, cashBefore.subtract(BigDecimal.valueOf(3)).compareTo(balance(cash)));
        assertEquals(0, BigDecimal.valueOf(3).compareTo(balance(bank)));

        // an opening balance counts only under the account's own currency
        TestDb.execute("INSERT INTO dealer_client(status, printable_name, account_type, opening_balance, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " VALUES (0, 'Safe', 0, 5000000, 1, 12650, 2, 1)");
        // Statistics is opened after the insert, so its table reads the new account too.
        StatisticsController statistics = TestApp.openMenu("menu.finance.statistic", StatisticsController.class);
        // The items are copied inside TestFx.call, so the list used below no longer follows
        // changes to the table.
        List<Map<String, Object>> rows = TestFx.call(() -> List.copyOf(((TableView<Map<String, Object>>) node(statistics, "tbAccount")).getItems()));
        // Each row is a map keyed by column name. From the numbers checked here, balance_2 holds
        // the SHB balance and balance_1 the balance in currency 1.
        Map<String, Object> bankRow = rows.stream().filter(r -> "Bank".equals(r.get("printable_name"))).findFirst().get();
        assertEquals(0, BigDecimal.valueOf(3).compareTo((BigDecimal) bankRow.get("balance_2")));
        Map<String, Object> safeRow = rows.stream().filter(r -> "Safe".equals(r.get("printable_name"))).findFirst().get();
        // Safe's opening balance of 5000000 is in currency 1, so it shows under balance_1 only,
        // and balance_2 stays zero instead of showing a converted value.
        assertEquals(0, BigDecimal.valueOf(5000000).compareTo((BigDecimal) safeRow.get("balance_1")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) safeRow.get("balance_2")));
    }

    @Test
    void aWithdrawalBeyondTheDiscountBalanceIsRefused() throws Exception {
        // A card holder, so the sale below earns discount on its card.
        DealerClientProperty client = TestApp.cardHolder("Card", "998907654321", "CARD-1");
        sale(client);
        // the price lookup the sales screen adds lines with attaches the active 10%, not a later passive or deleted discount
        TestDb.execute("INSERT INTO t_product_discount(sid, status, fromdate, todate, product_sid, discountpercentages) VALUES (2, 3, '2021-01-01', '2100-01-01', 1, 50), (3, 2, '2022-01-01', '2100-01-01', 1, 60)");
        // The price lookup for product 1 today must carry the 10% from setup; the 50% row from
        // 2021 and the 60% row from 2022 are later but carry other statuses.
        assertEquals(0, BigDecimal.TEN.compareTo(new ProductService().getWithRateOne(new Date(), 1L, null, null).getDiscount().getDiscountPercentages()));
        WithdrawAddOrEditController withdraw = TestApp.openMenu("menu.finance.withdraw.money", WithdrawAddOrEditController.class);
        TestFx.run(() -> {
            // The card holder is chosen as the client whose discount balance is drawn on.
            choose(withdraw, "cbClient", client);
            chooseShb(withdraw);
            ((TextField) node(withdraw, "txtAmount")).setText("2");
        });
        // 10% of 10 was earned: 2 is more than the balance
        assertTrue(TestFx.call(() -> ((Button) node(withdraw, "btnSave")).isDisabled()));
        // nor does the save hotkey Ctrl+A store it (its listener runs in the next pulse)
        TestFx.run(() -> Event.fireEvent(App.stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false)));
        // This empty round trip is the wait for that pulse; without it, the list below could be
        // read before the hotkey's listener had a chance to save.
        TestFx.run(() -> { });
        assertTrue(new PaymentReceiptService().list(0L, null, null, client, null, PaymentReceipt.Type.WITHDRAW_MONEY).isEmpty());
        // 1 is within the 1 SHB earned, so Save is enabled again.
        TestFx.run(() -> ((TextField) node(withdraw, "txtAmount")).setText("1"));
        assertFalse(TestFx.call(() -> ((Button) node(withdraw, "btnSave")).isDisabled()));
        TestFx.run(() -> ((Button) node(withdraw, "btnSave")).fire());
        // Only one withdrawal exists: the blocked hotkey above stored nothing.
        List<PaymentReceiptProperty> saved = new PaymentReceiptService().list(0L, null, null, client, null, PaymentReceipt.Type.WITHDRAW_MONEY);
        assertEquals(1, saved.size());
        assertEquals(0, BigDecimal.ONE.compareTo(saved.get(0).getAmount()));

        // opened for editing, it can be saved at its own amount, which the balance already holds, and not above it
        editFirst("menu.finance.withdraws", client);
        WithdrawAddOrEditController edit = screen(WithdrawAddOrEditController.class);
        // 1 earned minus 1 withdrawn leaves 0, yet the edit may keep 1 because that 1 is its own
        // amount.
        assertFalse(TestFx.call(() -> ((Button) node(edit, "btnSave")).isDisabled()));
        TestFx.run(() -> ((TextField) node(edit, "txtAmount")).setText("1.5"));
        // 1.5 would need 0.5 more than the balance holds, so Save is disabled.
        assertTrue(TestFx.call(() -> ((Button) node(edit, "btnSave")).isDisabled()));
    }

    @Test
    void theIncomeJournalListsWhatWasSavedWithItsTotals() throws Exception {
        // A fresh debtor, so the journal filtered by it shows only the two receipts made below.
        DealerClientProperty client = TestApp.account("Journal client", DealerClient.AccountType.DEBITOR, shb);
        // Two receipts of 7 and 2.5 SHB from the client into cash, 9.5 in total.
        for (String amount : new String[]{"7", "2.5"}) {
            TestApp.payment(PaymentReceipt.Type.RECEIPT, client, cash, amount, shb);
        }
        PaymentReceiptController journal = TestApp.openMenu("menu.finance.income", PaymentReceiptController.class);
        TestFx.run(() -> {
            choose(journal, "cbClient", client);
            ((Button) node(journal, "btnFilter")).fire();
        });
        // Filtering by the client leaves exactly these two rows.
        assertEquals(2, (int) TestFx.call(() -> ((TableView<?>) node(journal, "tbPayment")).getItems().size()));
        // The grand total is read from the first label in the totals box.
        String total = TestFx.call(() -> ((Label) ((VBox) node(journal, "lblGrandTotalVbox")).getChildren().get(0)).getText());
        // the total's currency carries only its code
        CurrencyProperty code = new CurrencyProperty();
        code.setCode("SHB");
        // The expected text comes from the same formatter, fed 9.5 and a currency holding only its
        // code, so the check does not depend on how the formatter renders numbers.
        assertEquals(CurrencyUtils.toCurrency(new BigDecimal("9.5"), code), total);
    }

    @Test
    void aScannedInvoiceCodeOpensTheReceiptWithTheUnpaidRest() throws Exception {
        // A debtor of its own, so the scanned invoice is its only sale.
        DealerClientProperty client = TestApp.account("QR client", DealerClient.AccountType.DEBITOR, shb);
        long invoiceId = sale(client);
        // Opens statistics first, so the receipt screen found after the scan is the one the scan
        // opened.
        TestApp.openMenu("menu.finance.statistic");
        // The scanned JSON names the invoice, currency 2 (SHB), the client and the amount 10.
        scan("{\"invoiceId\":" + invoiceId + ",\"currencyId\":2,\"clientId\":" + client.getId() + ",\"amount\":10}");
        PaymentReceiptAddOrEditController receipt = screen(PaymentReceiptAddOrEditController.class);
        assertEquals("10", TestFx.call(() -> ((TextField) node(receipt, "txtAmount")).getText()));
        assertEquals(client.getId(), TestFx.call(() -> ((ComboBox<DealerClientProperty>) node(receipt, "cbClient")).getValue().getId()));

        // paid in SHB, the same invoice's code printed in UZS (10 at 12650) has nothing left to pay
        TestFx.run(() -> choose(receipt, "cbAccounts", cash));
        saveAndRefusePrint(receipt);
        // A cleared client box marks the save as done.
        TestFx.await(() -> ((ComboBox<?>) node(receipt, "cbClient")).getValue() == null);
        TestApp.openMenu("menu.finance.statistic");
        // The same invoice in currency 1 with 10 × 12650 = 126500. The invoice is already paid, so
        // no receipt screen opens.
        scan("{\"invoiceId\":" + invoiceId + ",\"currencyId\":1,\"clientId\":" + client.getId() + ",\"amount\":126500}");
        // Searches the whole scene graph; the receipt controller is itself a Node, so finding none
        // means the scan opened no receipt screen.
        assertFalse(TestFx.call(() -> App.stage.getScene().getRoot().lookupAll("*").stream().anyMatch(PaymentReceiptAddOrEditController.class::isInstance)));
    }

    /** Types the code's text into the main window as a scanner does, then Enter. */
    static void scan(String payload) throws Exception {
        // The characters go straight to the scene root, where the main window collects scanned
        // text.
        TestFx.run(() -> {
            Node root = App.stage.getScene().getRoot();
            for (char c : payload.toCharArray()) {
                // Each character is sent as KEY_TYPED with KeyCode.UNDEFINED, carrying the
                // character in the event's character field.
                Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
            }
        });
        // Enter is sent as a separate key press after all the characters, ending the code.
        press(KeyCode.ENTER);
    }
}
