/*
 * Fills the invoice Jasper reports from freshly seeded data and checks page counts and printed
 * texts. invoices() resets the schema and seeds two currencies, two products, a client named Ali,
 * and two invoices with three lines between them. It then builds the session factory and an
 * AppManager with a dealer and a user, and loads the RASXOD_KLIENT invoices. The tests print these
 * as a kitchen (A5) report or a thermal ticket. texts and collect flatten each JasperPrint into
 * strings that the assertions search.
 */
package uz.akfadealer.desktop.common.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.constant.CheckType;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.DealerUserProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.util.CurrencyUtils;

public class InvoicePrintServiceTest {

    @Test
    void kitchenPrintHasOnePagePerInvoice() throws Exception {
        List<InvoiceProperty> invoices = invoices();

        JasperPrint print = InvoicePrintService.createKitchenPrint(Invoice.Type.RASXOD_KLIENT, invoices);

        assertEquals(2, invoices.size());
        // Invoice 1 has two lines and invoice 2 has one, yet the page count equals the invoice
        // count.
        assertEquals(2, print.getPages().size());
    }

    @Test
    void a5AndThermalReportsFillWithTheInvoiceLines() throws Exception {
        // Invoice 1 is the one holding both the Frame and Glass lines.
        InvoiceProperty invoice = invoices().stream().filter(i -> i.getId() == 1).findFirst().get();
        // Its items are loaded with getInvoiceItems and set on the property so the reports have
        // lines to fill.
        invoice.setItems(new InvoiceService().getInvoiceItems(invoice));

        List<String> a5 = texts(InvoicePrintService.createKitchenPrint(Invoice.Type.RASXOD_KLIENT, Collections.singletonList(invoice)));
        // The ticket is printed without a QR code, with a currency model whose id 1 and code UZS
        // match the seeded UZS row.
        List<String> ticket = texts(InvoicePrintService.createThermalPrint(invoice, CheckType.WITHOUT_QRCODE, new CurrencyModel(1L, "UZS")));

        // Both product names and the client name must appear somewhere in each output, and the
        // whole text list serves as the failure message.
        for (String text : List.of("Frame", "Glass", "Ali")) {
            assertTrue(a5.stream().anyMatch(t -> t != null && t.contains(text)), a5.toString());
            assertTrue(ticket.stream().anyMatch(t -> t != null && t.contains(text)), ticket.toString());
        }
    }

    @Test
    void a5ShowsThePriceDiscountAmountInTheMainCurrency() throws Exception {
        // Called to reseed the base data that invoice 3 refers to.
        invoices();
        // 4 Glass at 15.8 USD with a 5% price discount of 3.16 USD, printed in UZS at 12 650
        TestDb.execute("insert into t_currency_rate(sid, status, from_currency_sid, to_currency_sid, rate, date) values (1, 1, 2, 1, 12650, '2020-01-01');"
                + "insert into invoice(id, status, date, type, client_id) values (3, 1, now(), 2, 1);"
                + "insert into invoice_item(status, invoice_id, product_sid, qty, rate, amount, action_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val, price_discount, price_discount_amount)"
                + " values (1, 3, 2, 4, 15.8, 63.2, -1, 2, 1, 1, 12650, 5, 3.16)");

        List<String> a5 = texts(InvoicePrintService.createKitchenPrint(Invoice.Type.RASXOD_KLIENT, List.of(new InvoiceService().getInvoice(3L))));

        // 3.16 USD times the rate 12 650 gives 39 974. Because contains is applied to the list,
        // one element must equal the string formatted with PATTERN1 plus the code; a substring is
        // not enough.
        assertTrue(a5.contains(new DecimalFormat(CurrencyUtils.PATTERN1 + " UZS").format(39974)), a5.toString());
    }

    static List<InvoiceProperty> invoices() throws Exception {
        // Each call starts from a reset schema, so the fixed sids and ids can be inserted again by
        // every test.
        TestDb.migrateClean();
        // The client uses currency 1 (UZS) with alt currency 2 (USD), and each line's amount is
        // qty times rate; for example, 2 Frames at 100 give 200.
        TestDb.execute("insert into t_currency(sid, status, code, current, front) values (1, 1, 'UZS', true, false), (2, 1, 'USD', false, false);"
                + "insert into t_product_group(sid, status, name) values (1, 1, 'Profiles');"
                + "insert into t_product(sid, status, name, group_sid) values (1, 1, 'Frame', 1), (2, 1, 'Glass', 1);"
                + "insert into dealer_client(id, status, printable_name, account_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " values (1, 1, 'Ali', 0, 1, 1, 2, 1);"
                + "insert into invoice(id, status, date, type, client_id) values (1, 1, now(), 2, 1), (2, 1, now(), 2, 1);"
                + "insert into invoice_item(status, invoice_id, product_sid, qty, rate, amount, action_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " values (1, 1, 1, 2, 100, 200, -1, 1, 1, 2, 1), (1, 1, 2, 1, 50, 50, -1, 1, 1, 2, 1), (1, 2, 1, 1, 100, 100, -1, 1, 1, 2, 1)");
        // Built once the rows are in place, pointing at 127.0.0.1.
        HibernateUtil.buildSessionFactory("127.0.0.1");
        DealerProperty dealer = new DealerProperty();
        dealer.setName("Dealer");
        DealerUserProperty user = new DealerUserProperty();
        user.setName("Manager");
        new AppManager.Builder().user(user).dealer(dealer).build();
        // Both leading filters are null, and the type narrows the result to RASXOD_KLIENT, which
        // the first test expects to yield both seeded invoices.
        return new InvoiceService().getInvoices(null, null, Invoice.Type.RASXOD_KLIENT);
    }

    /** Every text on the pages, frames and subreports included. */
    public static List<String> texts(JasperPrint print) {
        List<String> texts = new ArrayList<>();
        // Pages are walked in order and null texts are kept, which is why callers test for null
        // before contains.
        print.getPages().forEach(page -> collect(page.getElements(), texts));
        return texts;
    }

    /**
     * Recurses into frames so nested texts are found; any other kind of element adds nothing.
     */
    static void collect(List<JRPrintElement> elements, List<String> texts) {
        for (JRPrintElement element : elements) {
            if (element instanceof JRPrintText) {
                texts.add(((JRPrintText) element).getFullText());
            } else if (element instanceof JRPrintFrame) {
                collect(((JRPrintFrame) element).getElements(), texts);
            }
        }
    }
}
