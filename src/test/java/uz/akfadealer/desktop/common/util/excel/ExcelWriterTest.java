/*
 * Exports two payment receipts and a totals footer to an Excel file, then reads the first sheet
 * back as rows of cell values and compares them cell by cell.
 */
package uz.akfadealer.desktop.common.util.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.app.property.CurrencyProperty;

class ExcelWriterTest {

    @Test
    void exportedRowsReadBack() throws Exception {
        CurrencyProperty usd = new CurrencyProperty();
        usd.setCode("USD");
        List<ExcelItem.PaymentReceipt> rows = Arrays.asList(
                new ExcelItem.PaymentReceipt(7L, "Ali", "Cash", "rent", "01-02-2024", new BigDecimal("12.5"), usd),
                new ExcelItem.PaymentReceipt(8L, "Vali", "Bank", null, "02-02-2024", new BigDecimal("3"), usd));
        List<ExcelItem.PaymentReceipt> footer = Arrays.asList(
                new ExcelItem.PaymentReceipt(null, null, null, null, "Total(USD)", new BigDecimal("15.5"), usd));
        String[] headers = {"Id", "Client", "Account", "Info", "Date", "Amount"};
        // fields has one more entry than headers, so the currency column gets data but no header
        // cell, as the expected rows show.
        String[] fields = {"id", "client", "account", "info", "date", "amount", "currency"};

        // export returns the written file's path, and the title and subtitle become the first two
        // single-cell rows.
        String path = new ExcelWriter<ExcelItem.PaymentReceipt>().export("Payments", "period", headers, fields, rows, footer, "Payments");

        List<List<Object>> read = ExcelReader.asList(path, 0);
        // Values come back as strings (ids 7 and 8, amounts 12.5 and 3), and null fields come back
        // as null cells. The footer follows the data rows with its leading nulls kept.
        assertEquals(Arrays.asList(
                Arrays.asList("Payments"),
                Arrays.asList("period"),
                Arrays.asList("Id", "Client", "Account", "Info", "Date", "Amount"),
                Arrays.asList("7", "Ali", "Cash", "rent", "01-02-2024", "12.5", "USD"),
                Arrays.asList("8", "Vali", "Bank", null, "02-02-2024", "3", "USD"),
                Arrays.asList(null, null, null, null, "Total(USD)", "15.5", "USD")), read);
    }
}
