/*
 * Builds .xlsx report files with Apache POI from JavaFX screen data, one workbook and one sheet
 * per export. Every public export follows the same order on the shared fields. It first calls
 * begin, which makes a fresh workbook, its two styles and a sheet, and resets the row cursor. One
 * of the header builders then lays out the column titles, the rows go through row and cell, and
 * save writes the file and closes the workbook. Cell lists come from mapCells for Map rows and
 * from beanCells for bean rows, and both widen the same columns per currency that the header
 * widened. The state lives in fields, so one instance can build only one workbook at a time.
 */
package uz.akfadealer.desktop.common.util.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uz.akfadealer.desktop.app.controller.TovarOborotController;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Writes report tables to a new .xlsx file in java.io.tmpdir (named after the title plus a time
 * stamp) and returns its path. Each sheet starts with the title and info lines, then a bold header,
 * the rows and bold total rows. Bean rows are read through the getters of the given field names,
 * report rows are Maps read by key. A column spread over the currencies takes a Map keyed by
 * currency code, or a single amount placed under the row's own {@code currency}; Map keys ending
 * in "_" are completed with each currency sid.
 */
public class ExcelWriter<T> {
    /**
     * Used for LocalDate periods and day labels; java.util.Date values go through format instead.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /**
     * Replaced by begin on every export and closed by save, so nothing may write to it after save
     * returns.
     */
    private Workbook book;
    private Sheet sheet;
    /**
     * Both styles belong to the current book, because POI cell styles cannot be shared across
     * workbooks.
     */
    private CellStyle bold;
    private CellStyle date;
    /**
     * Index of the next sheet row to create; row and both header methods advance it.
     */
    private int rowNum;

    public String export(String title, String period, String[] headers, String[] fields, List<T> items, List<T> footer,
                         String fileName) throws IOException {
        // Every field is a single column, so the same all-ones array serves as both colSpans and
        // rowSpans.
        int[] spans = new int[fields.length];
        Arrays.fill(spans, 1);
        // With no currencies and currencyInRows set, no second header row is built, and a field
        // whose value is a Map writes an empty cell.
        return exportMultiColumn(title, period, headers, fields, Collections.emptyList(), spans, spans, items, footer,
                fileName, true);
    }

    /**
     * colSpans gives the sub-columns of each field (one per currency for amounts). Unless
     * currencyInRows is set (the rows then carry their own currency captions), a second header row
     * names the currencies and fields whose rowSpan is above 1 are merged down over it.
     */
    public String exportMultiColumn(String title, String period, String[] headers, String[] fields,
                                    List<CurrencyProperty> currencies, int[] colSpans, int[] rowSpans, List<T> items,
                                    List<T> footer, String fileName, boolean currencyInRows) throws IOException {
        // Missing colSpans entries default to 1 and zero or negative ones are raised to 1, so
        // colSpans {1,3} for three fields gives {1,3,1}.
        int[] spans = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            spans[i] = Math.max(1, i < colSpans.length ? colSpans[i] : 1);
        }
        // fileName only names the sheet; save names the file after the title.
        begin(fileName != null ? fileName : title, title, period);
        // Extra headers are dropped and missing ones become null, which leaves that title cell
        // empty.
        header(Arrays.copyOf(headers, fields.length), spans, rowSpans, currencies, !currencyInRows);
        for (T item : items) {
            row(beanCells(item, fields, spans, currencies), null);
        }
        // Footer rows go through the same bean reading as body rows but are bold.
        if (footer != null) {
            for (T item : footer) {
                row(beanCells(item, fields, spans, currencies), bold);
            }
        }
        return save(title);
    }

    /**
     * The last field (the amount) gets one column per currency.
     */
    public String exportProductRateChange(String title, String period, String[] headers, String[] fields, List<T> items,
                                          String fileName, List<CurrencyProperty> currencies) throws IOException {
        // Every column merges down over the currency row except the last one, which is split into
        // one sub-column per currency.
        int[] colSpans = new int[fields.length];
        int[] rowSpans = new int[fields.length];
        Arrays.fill(colSpans, 1);
        Arrays.fill(rowSpans, 2);
        // For three fields and two currencies this gives colSpans {1,1,2} and rowSpans {2,2,1}.
        // With no currencies the span of 0 is raised to 1 later, and the currency row is then left
        // out.
        colSpans[fields.length - 1] = currencies.size();
        rowSpans[fields.length - 1] = 1;
        return exportMultiColumn(title, period, headers, fields, currencies, colSpans, rowSpans, items, null, fileName, false);
    }

    /**
     * One row per invoice item, then a bold total row per invoice.
     */
    public String invoiceExport(String title, List<InvoiceProperty> invoices, InvoiceService invoiceService,
                                List<CurrencyProperty> currencies) throws IOException {
        // "amount_" ends in "_", so it becomes one column per currency, keyed "amount_" plus the
        // currency sid.
        String[] keys = {"id", "date", "client", "product", "qty", "rate", "amount_"};
        begin(title, title);
        table(new String[]{text("caption.id"), text("label.date"), text("label.client"), text("product.name"),
                text("label.qty"), text("label.rate"), text("label.amount")}, keys, currencies);
        for (InvoiceProperty invoice : invoices) {
            // The total row reuses the id column and shows the total caption under the product
            // column; qty and rate stay empty.
            Map<String, Object> total = new HashMap<>();
            total.put("id", invoice.getId());
            total.put("product", text("label.total"));
            // an online order has no local id: its lines are the ones its screen loaded from the server
            for (InvoiceItemProperty item : invoice.getId() > 0 ? invoiceService.getInvoiceItems(invoice) : invoice.getItems()) {
                Map<String, Object> cells = new HashMap<>();
                cells.put("id", invoice.getId());
                cells.put("date", invoice.getDate());
                cells.put("client", invoice.getClient() != null ? invoice.getClient().getPrintableName() : null);
                cells.put("product", item.getProduct() != null ? item.getProduct().getName() : null);
                cells.put("qty", item.getQty());
                cells.put("rate", item.getRate());
                if (item.getCurrency() != null && item.getAmount() != null) {
                    // The sid picks the column, so an item only fills the amount column of its own
                    // currency.
                    String key = "amount_" + item.getCurrency().getSid();
                    // a stock count's line is signed by its action type, as its archive shows it
                    BigDecimal amount = (invoice.getType() == Invoice.Type.ACTUAL_BALANCE_FULL || invoice.getType() == Invoice.Type.ACTUAL_BALANCE_PARTIAL)
                            && item.getActionType() == -1 ? item.getAmount().negate() : item.getAmount();
                    cells.put(key, amount);
                    // Sums per currency key, so two USD lines of 100 and 50 give 150 in the USD
                    // column; a negated stock-count line lowers the total as well.
                    total.merge(key, amount, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
                row(mapCells(cells, keys, currencies), null);
            }
            // Written after all of the invoice's lines, so each invoice's block ends with its own
            // bold total.
            row(mapCells(total, keys, currencies), bold);
        }
        return save(title);
    }

    /**
     * Each day from from to to, both included, becomes one section whose keys are numbered by
     * position.
     */
    public String salesByDate(String title, LocalDate from, LocalDate to, List<Map> groups, Map<Long, List<Map>> products,
                              List<CurrencyProperty> currencies) throws IOException {
        List<String> labels = new ArrayList<>();
        List<String[]> keys = new ArrayList<>();
        // If from is after to, no section is made and only id and name columns remain.
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            int n = labels.size() + 1;
            labels.add(day.format(DAY));
            // The first day's keys are qty_1, alt_qty_1 and amount_1_; the last one expands to
            // amount_1_<sid> for each currency.
            keys.add(new String[]{"qty_" + n, "alt_qty_" + n, "amount_" + n + "_"});
        }
        return sections(title, from.format(DAY) + " - " + to.format(DAY), labels, keys, groups, products, currencies);
    }

    public String salesByMonth(String title, LocalDate from, LocalDate to, List<Map> groups, Map<Long, List<Map>> products,
                               List<CurrencyProperty> currencies) throws IOException {
        List<String> labels = new ArrayList<>();
        List<String[]> keys = new ArrayList<>();
        // Starts at the first of from's month, so 15-01 to 10-03 gives three sections: 01, 02 and
        // 03 of that year.
        for (LocalDate month = from.withDayOfMonth(1); !month.isAfter(to); month = month.plusMonths(1)) {
            int n = labels.size() + 1;
            labels.add(month.format(DateTimeFormatter.ofPattern("MM.yyyy")));
            keys.add(new String[]{"qty_" + n, "alt_qty_" + n, "amount_" + n + "_"});
        }
        return sections(title, from.format(DAY) + " - " + to.format(DAY), labels, keys, groups, products, currencies);
    }

    public String tovarOborotExport(String title, Date from, Date to, List<Map<String, Object>> groups,
                                    Map<Long, List<Map>> products, TovarOborotController.TurnoverReportTypeFilter type,
                                    List<CurrencyProperty> currencies) throws IOException {
        // A null date prints as an empty string, and the type is added in brackets only when one
        // is given.
        String period = format(from) + " - " + format(to) + (type != null ? " (" + type.nameWithLocale() + ")" : "");
        // Four fixed sections, in this order, each with a quantity, a weight and a per-currency
        // amount key.
        return sections(title, period,
                Arrays.asList(text("period.openingbalance"), text("menu.sales"), text("menu.purchase"),
                        text("period.closingbalance")),
                Arrays.asList(new String[]{"opening_balance", "opening_alt_balance", "opening_amount_"},
                        new String[]{"rasxod", "rasxod_alt", "rasxod_amount_"},
                        new String[]{"prixod", "prixod_alt", "prixod_amount_"},
                        new String[]{"closing_balance", "closing_alt_balance", "closing_amount_"}),
                groups, products, currencies);
    }

    public String salesByClient(String title, ReportClientProperty client, Date from, Date to,
                                List<Map<String, Object>> groups, ReportSaleService service,
                                List<CurrencyProperty> currencies) throws IOException {
        String[] keys = {"sid", "name", "qty", "alt_qty", "rate", "amount_"};
        // The client name and the period become two info lines under the title; a null name is
        // skipped.
        begin(title, title, client.getName(), format(from) + " - " + format(to));
        table(new String[]{text("caption.id"), text("label.name"), text("label.qty"), text("sales.weight"),
                text("label.rate"), text("label.total")}, keys, currencies);
        // The service is queried once per group with that group's sid, and the products come back
        // as rows right under it.
        groups(groups, keys, currencies, group -> service.salesProductByClient(client.getId(), MapUtils.getLong(group, "sid"), from, to)
                .stream().map(product -> {
                    Map<String, Object> cells = new HashMap<>();
                    cells.put("sid", product.getSid());
                    cells.put("name", product.getName());
                    cells.put("qty", product.getQty());
                    cells.put("alt_qty", product.getAltQty());
                    cells.put("rate", product.getRateOrg());
                    // the report's query gives only the currency's code, so its column is found by that code
                    if (product.getCurrency() != null) {
                        // With no currency of that code in the list, the row keeps its amount
                        // cells empty; if several share it, the first is used.
                        currencies.stream().filter(currency -> currency.getCode().equals(product.getCurrency().getCode())).findFirst()
                                .ifPresent(currency -> cells.put("amount_" + currency.getSid(), product.getTotal()));
                    }
                    return cells;
                }).collect(Collectors.toList()));
        return save(title);
    }

    /**
     * Product groups of the purchases with their products; rowSpans and colSpans lay out the header
     * as in {@link #exportMultiColumn}.
     */
    public String rasxodPoClientamProductForPurchase(String title, String sheetName, DealerClient.AccountType accountType,
                                                     Date from, Date to, List<Map<String, Object>> groups, int[] rowSpans,
                                                     int[] colSpans, ReportSaleService service,
                                                     List<CurrencyProperty> currencies) throws IOException {
        // Both "rate_" and "total_" expand per currency, so the caller's colSpans must give those
        // two titles currencies.size() columns for the headers to line up with the cells.
        String[] keys = {"sid", "name", "qty", "alt_qty", "rate_", "total_"};
        // The sheet takes sheetName while save names the file after the title.
        begin(sheetName, title, format(from) + " - " + format(to));
        // The caller's spans are passed on unchanged, so a title with a span of 0 is left out of
        // the header.
        header(new String[]{text("caption.id"), text("label.name"), text("label.qty"), text("sales.weight"),
                text("label.rate"), text("label.total")}, colSpans, rowSpans, currencies, true);
        groups(groups, keys, currencies,
                group -> service.listProduct(accountType, MapUtils.getLongValue(group, "sid"), from, to));
        return save(title);
    }

    public String ostatokExport(String title, Date date, List<Map> groups, Map<Long, List<ReportProductProperty>> products,
                                List<CurrencyProperty> currencies) throws IOException {
        // Two per-currency keys, so each currency gets a sale-price column and a purchase-price
        // column.
        String[] keys = {"sid", "name", "closing_balance", "closing_alt_balance", "rate", "closing_amount_sale_",
                "closing_amount_purchase_"};
        begin(title, title, format(date));
        table(new String[]{text("caption.id"), text("product.name"), text("label.qty"), text("sales.weight"),
                text("label.rate"), text("label.bySalePrice"), text("label.byPurchasePrice")}, keys, currencies);
        // A group with no entry in products still gets its bold row, with no product rows under
        // it.
        groups(groups, keys, currencies, group -> products.getOrDefault(MapUtils.getLong(group, "sid"), Collections.emptyList())
                .stream().map(product -> {
                    Map<String, Object> cells = new HashMap<>();
                    cells.put("sid", product.getSid());
                    cells.put("name", product.getName());
                    cells.put("closing_balance", product.getClosingBalance());
                    cells.put("closing_alt_balance", product.getClosingAltBalance());
                    cells.put("rate", product.getRateOrg());
                    // Without a currency the product's two amounts are not written at all.
                    if (product.getCurrency() != null) {
                        cells.put("closing_amount_sale_" + product.getCurrency().getSid(), product.getClosingAmountSale());
                        cells.put("closing_amount_purchase_" + product.getCurrency().getSid(), product.getClosingAmountPurchase());
                    }
                    return cells;
                }).collect(Collectors.toList()));
        return save(title);
    }

    public String clientDebtExcel(String title, LocalDate from, LocalDate to, String clientName, String dealerName,
                                  List<Map> rows, List<CurrencyProperty> currencies) throws IOException {
        String[] keys = {"id", "printable_name", "f_debt_", "f_share_of_debt_", "sale_", "return_", "sale_with_return_",
                "share_of_sale_with_return_", "sale_with_return_count", "payment_with_return_", "t_debt_",
                "t_share_of_debt_"};
        // The dealer line is skipped when null, and the client line only appears when a client
        // name is given.
        begin(title, title, dealerName, from.format(DAY) + " - " + to.format(DAY),
                clientName == null || clientName.isEmpty() ? null : text("label.client") + ": " + clientName);
        table(new String[]{text("caption.id"), text("label.client"), text("label.fdebt"), text("label.f_share_of_debt"),
                text("label.sale"), text("label.return"), text("label.sale_with_return"),
                text("label.share_of_sale_with_return"), text("label.sale_with_return_count"),
                text("label.payment_with_return"), text("label.tdebt"), text("label.t_share_of_debt")}, keys, currencies);
        // Rows are written as given, with no group or total rows added.
        for (Map row : rows) {
            row(mapCells(row, keys, currencies), null);
        }
        return save(title);
    }

    /**
     * Id and name, then per section a quantity, a weight and one amount per currency.
     */
    private String sections(String title, String period, List<String> labels, List<String[]> sectionKeys,
                            List<? extends Map> groups, Map<Long, List<Map>> products,
                            List<CurrencyProperty> currencies) throws IOException {
        // top, spans and sub start with the id and name columns; their null sub-titles merge those
        // two titles down over the second header row.
        List<String> top = new ArrayList<>(Arrays.asList(text("caption.id"), text("label.name")));
        List<Integer> spans = new ArrayList<>(Arrays.asList(1, 1));
        List<String> sub = new ArrayList<>(Arrays.asList(null, null));
        List<String> keys = new ArrayList<>(Arrays.asList("sid", "name"));
        for (int i = 0; i < labels.size(); i++) {
            top.add(labels.get(i));
            // A section covers quantity, weight and one column per currency. With two currencies
            // the spans become {1,1,4} and sub becomes {null, null, qty, weight, code1, code2},
            // which matches the six cells mapCells makes from sid, name, qty_1, alt_qty_1 and
            // amount_1_.
            spans.add(2 + currencies.size());
            sub.add(text("label.qty"));
            sub.add(text("sales.weight"));
            // Currency order here must match the order mapCells uses when it expands the amount
            // key, since both walk the same list.
            currencies.forEach(currency -> sub.add(currency.getCode()));
            keys.addAll(Arrays.asList(sectionKeys.get(i)));
        }
        begin(title, title, period);
        // Always a two-row header here, because sub is never null.
        header(top, spans, sub);
        groups(groups, keys.toArray(new String[0]), currencies,
                group -> products.getOrDefault(MapUtils.getLong(group, "sid"), Collections.emptyList()));
        return save(title);
    }

    /**
     * Each export starts a new workbook, so styles and the row cursor from an earlier export are
     * never reused.
     */
    private void begin(String sheetName, String title, String... lines) {
        book = new XSSFWorkbook();
        bold = book.createCellStyle();
        Font font = book.createFont();
        font.setBold(true);
        bold.setFont(font);
        date = book.createCellStyle();
        // Dates are stored as real date cells and only shown in this format.
        date.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("dd-mm-yyyy"));
        // createSafeSheetName makes the text a valid sheet name, and String.valueOf turns a null
        // name into "null" first.
        sheet = book.createSheet(WorkbookUtil.createSafeSheetName(String.valueOf(sheetName)));
        rowNum = 0;
        // The title always takes row 0, in bold.
        row(Collections.singletonList(title), bold);
        // A null line is skipped, so optional info lines leave no blank rows.
        for (String line : lines) {
            if (line != null) {
                row(Collections.singletonList(line), null);
            }
        }
        // Leaves one empty row between the info lines and the header.
        rowNum++;
    }

    private String save(String name) throws IOException {
        // The millisecond stamp keeps repeated exports of the same title from overwriting each
        // other.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        // Characters that Windows does not allow in file names are replaced by "_".
        File file = new File(System.getProperty("java.io.tmpdir"),
                String.valueOf(name).replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + stamp + ".xlsx");
        // Closing the workbook through try-with-resources releases it after writing, so book
        // cannot be used again until the next begin.
        try (Workbook written = book; OutputStream out = new FileOutputStream(file)) {
            written.write(out);
        }
        return file.getPath();
    }

    /**
     * Header for Map rows: keys ending in "_" get one sub-column per currency.
     */
    private void table(String[] titles, String[] keys, List<CurrencyProperty> currencies) {
        // For keys {"id","amount_"} and two currencies this gives spans {1,2} and a sub-row {null,
        // code1, code2}. With no currencies the amount span is 0, so its title is dropped and
        // mapCells adds no cells for it.
        int[] spans = new int[keys.length];
        int[] down = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // With a single currency the span is 1, so no currency row is made and the code does
            // not appear anywhere.
            spans[i] = keys[i].endsWith("_") ? currencies.size() : 1;
            down[i] = 2;
        }
        header(titles, spans, down, currencies, true);
    }

    private void header(String[] titles, int[] colSpans, int[] rowSpans, List<CurrencyProperty> currencies,
                        boolean currencyRow) {
        // sub gets one entry per sheet column: the currency code under a split title, null to
        // merge a single title down, or "" for an empty bold cell.
        List<Integer> spans = new ArrayList<>();
        List<String> sub = new ArrayList<>();
        boolean split = false;
        for (int i = 0; i < titles.length; i++) {
            // Missing entries default to 1, but a 0 stays 0, so that title takes no column.
            int span = i < colSpans.length ? colSpans[i] : 1;
            spans.add(span);
            split |= span > 1;
            for (int j = 0; j < span; j++) {
                // A split with more sub-columns than currencies gets empty captions for the extra
                // ones.
                sub.add(span > 1 ? (j < currencies.size() ? currencies.get(j).getCode() : "")
                        : i < rowSpans.length && rowSpans[i] > 1 ? null : "");
            }
        }
        // The second row appears only when it is asked for and at least one title is split;
        // otherwise sub is null and every title takes one row.
        header(Arrays.asList(titles), spans, currencyRow && split ? sub : null);
    }

    /**
     * Titles spread over their spans; with a sub-row, a null sub-title merges the title down.
     */
    private void header(List<String> top, List<Integer> spans, List<String> sub) {
        // Both rows are made before any merging, because a downward merge covers the second row.
        Row first = sheet.createRow(rowNum);
        Row second = sub == null ? null : sheet.createRow(rowNum + 1);
        int column = 0;
        for (int i = 0; i < top.size(); i++) {
            // A zero span skips the title without using a column, so later titles stay over their
            // cells.
            if (spans.get(i) == 0) {
                continue;
            }
            // A null title makes no cell, because cell returns early on null.
            cell(first, column, top.get(i), bold);
            if (spans.get(i) > 1) {
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, column, column + spans.get(i) - 1));
            }
            column += spans.get(i);
        }
        // sub is indexed by absolute column from 0, so it must hold exactly one entry per column,
        // in column order.
        for (int c = 0; sub != null && c < sub.size(); c++) {
            if (sub.get(c) == null) {
                // The merged block shows the title written in the first row across both header
                // rows.
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum + 1, c, c));
            } else {
                // "" is not null, so it still creates a cell and gives the second row a bold,
                // empty cell.
                cell(second, c, sub.get(c), bold);
            }
        }
        // The row cursor skips both header rows when a sub-row was made.
        rowNum += sub == null ? 1 : 2;
    }

    /**
     * Each group is written as a bold row with its products below it; productsOf is called once
     * per group, just before its products are written.
     */
    private void groups(List<? extends Map> groups, String[] keys, List<CurrencyProperty> currencies,
                        Function<Map, List<? extends Map>> productsOf) {
        for (Map group : groups) {
            row(mapCells(group, keys, currencies), bold);
            for (Map product : productsOf.apply(group)) {
                row(mapCells(product, keys, currencies), null);
            }
        }
    }

    /**
     * Each call uses one sheet row; a null value leaves its cell empty but the columns after it
     * keep their places.
     */
    private void row(List<?> cells, CellStyle style) {
        Row row = sheet.createRow(rowNum++);
        for (int c = 0; c < cells.size(); c++) {
            cell(row, c, cells.get(c), style);
        }
    }

    private void cell(Row row, int column, Object value, CellStyle style) {
        // JavaFX properties are read for their current value, so property-typed getters can be
        // passed as they are.
        if (value instanceof ObservableValue) {
            value = ((ObservableValue<?>) value).getValue();
        }
        // No cell is created for null, so a style such as bold is not applied to it either.
        if (value == null) {
            return;
        }
        Cell cell = row.createCell(column);
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            // Date cells always take the date style, which replaces bold on total rows.
            cell.setCellValue((Date) value);
            style = date;
        } else if (value instanceof MyComboBoxObject) {
            cell.setCellValue(((MyComboBoxObject) value).nameWithLocale());
        } else {
            cell.setCellValue(value.toString());
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /**
     * Reads keys straight from the map, so a missing key gives an empty cell. A key ending in "_"
     * adds one cell per currency in list order: "amount_" with currency sids 1 and 3 reads
     * amount_1 and amount_3.
     */
    private static List<Object> mapCells(Map<?, ?> map, String[] keys, List<CurrencyProperty> currencies) {
        List<Object> cells = new ArrayList<>();
        for (String key : keys) {
            if (key.endsWith("_")) {
                currencies.forEach(currency -> cells.add(map.get(key + currency.getSid())));
            } else {
                cells.add(map.get(key));
            }
        }
        return cells;
    }

    /**
     * Gives spans[i] cells for field i, so the cells line up with the columns the header made from
     * the same spans.
     */
    private static List<Object> beanCells(Object item, String[] fields, int[] spans, List<CurrencyProperty> currencies) {
        // A bean with no currency getter gives null here, and its amounts then go to the first
        // currency column.
        Object own = value(item, "currency");
        int at = 0;
        // There is no break, so if several currencies share the code the last one wins; with no
        // match at stays 0.
        for (int j = 0; own instanceof CurrencyProperty && j < currencies.size(); j++) {
            if (currencies.get(j).getCode().equals(((CurrencyProperty) own).getCode())) {
                at = j;
            }
        }
        List<Object> cells = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            Object value = value(item, fields[i]);
            for (int j = 0; j < spans[i]; j++) {
                // A Map value is spread by currency code, one entry per sub-column; sub-columns
                // beyond the currency list stay empty.
                if (value instanceof Map) {
                    cells.add(j < currencies.size() ? ((Map<?, ?>) value).get(currencies.get(j).getCode()) : null);
                } else {
                    // A single amount on a split field lands only under the row's own currency:
                    // with three sub-columns and a match at index 1, the cells are null, value,
                    // null.
                    cells.add(spans[i] == 1 || j == at ? value : null);
                }
            }
        }
        return cells;
    }

    /**
     * A Map entry, or the bean's get/is getter of that name; null when there is none.
     */
    private static Object value(Object item, String name) {
        if (item instanceof Map) {
            return ((Map<?, ?>) item).get(name);
        }
        // "closingBalance" becomes getClosingBalance, then isClosingBalance is tried.
        String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[]{"get", "is"}) {
            try {
                // getMethod only finds public methods, including inherited ones.
                return item.getClass().getMethod(prefix + property).invoke(item);
            } catch (NoSuchMethodException ignored) {
                // try the next prefix
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A getter that fails stops the whole export instead of leaving a blank cell.
                throw new IllegalStateException("Cannot read " + name, e);
            }
        }
        // Neither getter exists, so the cell is left empty.
        return null;
    }

    /**
     * Captions and labels are looked up by key in StringConfig, so the workbook uses whatever text
     * StringConfig returns for them.
     */
    private static String text(String key) {
        return StringConfig.getValue(key);
    }

    /**
     * A new SimpleDateFormat is made on each call because that class keeps state while formatting;
     * a null date prints as an empty string.
     */
    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy").format(date);
    }
}
