package uz.akfadealer.desktop.common.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;
import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;

class InvoicePrintServiceTest {

    @Test
    void kitchenPrintHasOnePagePerInvoice() throws Exception {
        TestDb.migrateClean();
        TestDb.execute("insert into t_currency(sid, status, code, current, front) values (1, 1, 'UZS', true, false), (2, 1, 'USD', false, false);"
                + "insert into t_product_group(sid, status, name) values (1, 1, 'Profiles');"
                + "insert into t_product(sid, status, name, group_sid) values (1, 1, 'Frame', 1), (2, 1, 'Glass', 1);"
                + "insert into dealer_client(id, status, printable_name, account_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " values (1, 1, 'Ali', 0, 1, 1, 2, 1);"
                + "insert into invoice(id, status, date, type, client_id) values (1, 1, now(), 2, 1), (2, 1, now(), 2, 1);"
                + "insert into invoice_item(status, invoice_id, product_sid, qty, rate, amount, action_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " values (1, 1, 1, 2, 100, 200, -1, 1, 1, 2, 1), (1, 1, 2, 1, 50, 50, -1, 1, 1, 2, 1), (1, 2, 1, 1, 100, 100, -1, 1, 1, 2, 1)");
        HibernateUtil.buildSessionFactory("127.0.0.1");
        DealerProperty dealer = new DealerProperty();
        dealer.setName("Dealer");
        AppManager.getInstance().setDealer(dealer);
        List<InvoiceProperty> invoices = new InvoiceService().getInvoices(null, null, Invoice.Type.RASXOD_KLIENT);

        JasperPrint print = InvoicePrintService.createKitchenPrint(Invoice.Type.RASXOD_KLIENT, invoices);

        assertEquals(2, invoices.size());
        assertEquals(2, print.getPages().size());
    }
}
