/*
 * Checks that ReportSaleService's report queries bind their parameters, including null values. The
 * database is freshly migrated and holds a minimal set of currency, product, client, invoice and
 * item rows.
 */
package uz.akfadealer.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.service.ReportSaleService;

class DaoParameterTest {

    @Test
    void reportsBindPositionalAndNullParameters() throws Exception {
        // The literal client_id 1 and invoice_id 1 below assume that the generated ids of these
        // freshly migrated tables start at 1.
        TestDb.migrateClean();
        TestDb.execute("INSERT INTO t_currency(sid, status, code) VALUES (1, 1, 'UZS');"
                + "INSERT INTO t_product(sid, status, name, group_sid) VALUES (10, 1, 'Profile', 5);"
                + "INSERT INTO dealer_client(status, printable_name, account_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " VALUES (1, 'Ali', 3, 1, 1, 1, 1), (1, 'Bob', 3, 1, 1, 1, 1), (1, 'Cash', 1, 1, 1, 1, 1);"
                + "INSERT INTO invoice(status, date, type, client_id) VALUES (1, current_date, 2, 1);"
                + "INSERT INTO invoice_item(status, invoice_id, product_sid, qty, amount, action_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " VALUES (1, 1, 10, 3, 30, -1, 1, 1, 1, 1)");
        ReportSaleService service = new ReportSaleService();

        // SELECT f_report_1_count(?) with a null and with a name
        assertEquals(2L, service.clientDebtTotal(Collections.singletonMap("clientName", null)));
        assertEquals(1L, service.clientDebtTotal(Collections.singletonMap("clientName", "bo")));

        // a null groupSid in "CAST(:groupSid AS bigint) OR :groupSid IS NULL"
        List<Map> rows = service.salesByDateProduct(LocalDate.now(), LocalDate.now(), Invoice.Type.RASXOD_KLIENT, null);
        assertEquals(1, rows.size());
        // compareTo ignores scale, so 3 matches whatever scale the report returns, such as 3.000.
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) rows.get(0).get("qty_1")));
    }
}
