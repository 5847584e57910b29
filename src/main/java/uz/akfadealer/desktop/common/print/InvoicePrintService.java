/*
 * Builds and prints invoice receipts with JasperReports in two layouts: a full ticket that can
 * hold several invoices, and an 80 mm thermal receipt sized to its item count. Both layouts follow
 * the same path. Stored invoices load their items through InvoiceService, while online orders (id
 * not above zero) use copies of their in-memory lines. Every item gets the latest currency rate,
 * and InvoiceItemGroupedProperty converts the list into the ticket currency. The resulting rows
 * become report beans or parameters, the report is filled, and it goes to a printer found by name.
 * The static currencyToggle flag is shared by all callers and only affects the full ticket.
 */
package uz.akfadealer.desktop.common.print;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.constant.CheckType;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.DealerUserProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemGroupedProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.qr.QrCodeUtil;

public class InvoicePrintService {
    /**
     * Static, so a change made through changeTogglePrint on any instance affects every later
     * createKitchenPrint call in the process.
     */
    private static Boolean currencyToggle = false;

    /**
     * These service instances are created once and shared by every print call.
     */
    private static InvoiceService invoiceService = new InvoiceService();
    private static CurrencyService currencyService = new CurrencyService();
    private static DealerClientService dealerClientService = new DealerClientService();
    private static final DealerSettingService dealerSettingService = new DealerSettingService();

    /**
     * Maps the invoice type to the report's localized header; a type outside these four yields
     * null.
     */
    private static String getTitle(Invoice.Type type) {
        switch (type) {
            case RASXOD_KLIENT:
                return StringConfig.getValue("print.sales.receipt");
            case PRIXOD_BAZA:
                return StringConfig.getValue("menu.archive.purchase");
            case VOZVRAT_KLIENT:
                return StringConfig.getValue("menu.archive.return.client");
            case VOZVRAT_BAZA:
                return StringConfig.getValue("menu.archive.return.base");
        }
        return null;
    }

    /**
     * Gives the label for the counterparty: the buyer for client sales and returns, the seller for
     * purchases from and returns to the base.
     */
    private static String getClient(Invoice.Type type) {
        switch (type) {
            case RASXOD_KLIENT:
            case VOZVRAT_KLIENT:
                return StringConfig.getValue("print.documentBuyer");
            case PRIXOD_BAZA:
            case VOZVRAT_BAZA:
                return StringConfig.getValue("print.documentSeller");
        }
        return null;
    }

    /**
     * Gives the opposite role from getClient, followed by the dealer's name. For example, a client
     * sale yields the seller label, then ": ", then the dealer name.
     */
    private static String getOwner(Invoice.Type type) {
        DealerProperty dealer = AppManager.getInstance().getDealer();
        switch (type) {
            case RASXOD_KLIENT:
            case VOZVRAT_KLIENT:
                return StringConfig.getValue("print.documentSeller") + ": " + dealer.getName();
            case PRIXOD_BAZA:
            case VOZVRAT_BAZA:
                return StringConfig.getValue("print.documentBuyer") + ": " + dealer.getName();
        }
        return null;
    }

    /**
     * Returns an empty string when nobody is logged in, so the report parameter is never null.
     */
    private static String getLoggedUser() {
        DealerUserProperty user = AppManager.getInstance().getLoggedUser();
        if (user != null) {
            return user.getLogin();
        }
        return "";
    }

    /**
     * Fills the ticket and prints it through PrintService.printQuietly; any exception is printed
     * and swallowed, so the caller gets no failure signal.
     */
    public static void printKitchen(Invoice.Type type, List<InvoiceProperty> invoices) {
        try {
            JasperPrint jasperPrint = createKitchenPrint(type, invoices);
            jasperPrint.setName("InvoiceTicket...");
            PrintService.printQuietly(jasperPrint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, but sends the job to the given print service.
     */
    public static void printKitchen(Invoice.Type type, List<InvoiceProperty> invoices,
                                    javax.print.PrintService printService) {
        try {
            JasperPrint jasperPrint = createKitchenPrint(type, invoices);
            jasperPrint.setName("InvoiceTicket...");

            PrintService.printQuietly(jasperPrint, printService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One parameter map serves every invoice in the list. Values put inside the loop
     * (currencyRateAmount, amountPatternSubReport) are overwritten on each pass, so the filled
     * report sees those from the last invoice. Each invoice becomes one InvoiceTicket bean
     * carrying its own item rows for the sub-report.
     */
    public static JasperPrint createKitchenPrint(Invoice.Type type, List<InvoiceProperty> invoices) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("headerLine", getTitle(type));
        map.put("pageNumber", StringConfig.getValue("print.pageNumber"));
        map.put("documentCreated", StringConfig.getValue("print.documentCreated"));
        map.put("documentPrinted", StringConfig.getValue("print.documentPrinted"));
        map.put("loggedUser", getLoggedUser());
        map.put("printSignature", StringConfig.getValue("print.signature"));
        map.put("printPlacesPrint", StringConfig.getValue("print.placesPrint"));
        map.put("documentNumber", StringConfig.getValue("print.documentNumber"));
        map.put("documentDate", StringConfig.getValue("print.documentDate"));
        map.put("documentClient", getClient(type));
        map.put("documentOwner", getOwner(type));
        map.put("idSubReport", StringConfig.getValue("caption.no"));
        map.put("nameSubReport", StringConfig.getValue("product.name"));
        map.put("qtySubReport", StringConfig.getValue("label.qty"));
        map.put("weightSubReport", StringConfig.getValue("sales.weight"));
        map.put("rateSubReport", StringConfig.getValue("label.rate"));
        map.put("rateWithDiscountSubReport", StringConfig.getValue("sales.rate.with.discount"));
        map.put("amountSubReport", StringConfig.getValue("label.amount"));
        map.put("totalSubReport", StringConfig.getValue("print.sales.total"));
        map.put("totalHeaderSubReport", StringConfig.getValue("print.sales.totalHeader"));
        map.put("discountTotalSubReport", StringConfig.getValue("label.discount.total"));
        map.put("grandTotalSubReport", StringConfig.getValue("label.total.with.discount"));
        map.put("info", StringConfig.getValue("print.info"));
        map.put("amountPatternSubReport", CurrencyUtils.PATTERN1);

        List<InvoiceTicket> invoiceTickets = new ArrayList<>();

        for (InvoiceProperty invoice : invoices) {
            InvoiceTicket invoiceTicket = new InvoiceTicket(
                invoice.getId(),
                Time.toString(invoice.getDate(), true),
                invoice.getClient().getPrintableName(),
                dealerClientService.getClientBalanceByCurrency(invoice.getClient(), null),
                invoice.getInfo(),
                Time.toString(invoice.getCreated(), false),
                invoice.getCreatedUser() != null ? invoice.getCreatedUser().getLogin() : null
            );
            List<InvoiceItemTicket> invoiceItemTickets = new ArrayList<>();
            // A positive id means a stored invoice whose items are read from the service;
            // otherwise the order's loaded lines are copied.
            List<InvoiceItemProperty> invoiceItems = invoice.getId() > 0 ? invoiceService.getInvoiceItems(invoice) : orderLines(invoice);
            if (!invoiceItems.isEmpty()) {
                // The rate is looked up for the current moment, using the first item's currency
                // pair. Every item then receives it before conversion, so the rate comes from the
                // first line only.
                CurrencyRateProperty latestRate = currencyService.getLastCurrencyRate(
                    new Date(), invoiceItems.get(0).getCurrency().getSid(),
                    invoiceItems.get(0).getAltCurrency().getSid());
                invoiceItems.forEach(item -> item.setCurrencyRate(latestRate));

                // With the toggle on, the rate is shown after a slash; with no rate found, or the
                // toggle off, the parameter is an empty string. It is only set when the invoice
                // has items.
                if (currencyToggle) {
                    map.put("currencyRateAmount", latestRate == null ? "" : "/" + CurrencyUtils.toCurrencyForInvoiceTicket(
                        latestRate.getRate(), null));
                } else {
                    map.put("currencyRateAmount", "");
                }
            }
            // A dealer setting decides which currency the ticket totals are shown in.
            CurrencyModel mainCurrencyForInvoiceTicket = dealerSettingService.getMainCurrencyFor(
                TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET);

            List<InvoiceItemGroupedProperty> invoiceGroupedItems = InvoiceItemGroupedProperty.convertMainCurrencyForTicket(
                invoiceItems, mainCurrencyForInvoiceTicket);

            // The currency code of the first grouped row is appended to the amount pattern, so
            // every amount in the sub-report carries that code.
            map.put("amountPatternSubReport", CurrencyUtils.PATTERN1 + " " +
                                              invoiceGroupedItems.get(0).getCurrencyProperty().getCode());
            // Only item rows are numbered, and a group row resets the count and prints an empty
            // number. For example, item, item, group, item gives "1", "2", "", "1".
            int number = 0;
            for (InvoiceItemGroupedProperty invoiceItem : invoiceGroupedItems) {
                if (!invoiceItem.isGroup()) {
                    number++;
                } else {
                    number = 0;
                }
                // Totals are kept per currency, and the row's own currency code picks the value. A
                // missing discounted total or discount prints as zero.
                InvoiceItemTicket invoiceItemTicket = new InvoiceItemTicket(
                    number > 0 ? String.valueOf(number) : "",
                    invoiceItem.getName(),
                    invoiceItem.getQuantity(),
                    invoiceItem.getAlternativeQuantity(),
                    invoiceItem.getRate(),
                    invoiceItem.getRateWithDiscount(),
                    invoiceItem.getTotal().get(invoiceItem.getCurrencyProperty().getCode()),
                    invoiceItem.getTotalWithDiscount() != null ? invoiceItem.getTotalWithDiscount()
                        .get(invoiceItem.getCurrencyProperty().getCode()) : BigDecimal.ZERO,
                    invoiceItem.getDiscount() != null ? invoiceItem.getDiscount() : BigDecimal.ZERO,
                    invoiceItem.isGroup()
                );
                invoiceItemTickets.add(invoiceItemTicket);
            }
            invoiceTicket.setInvoiceItemTickets(invoiceItemTickets);
            invoiceTickets.add(invoiceTicket);
        }

        // Both compiled templates are fetched by name, and the item template travels as a
        // parameter so the main report can embed it for each ticket.
        JasperReport invoiceReceipt = ReportUtilNative.getReport("invoice-receipt");
        JasperReport invoiceItemReceipt = ReportUtilNative.getReport("invoice-item-receipt");
        map.put("invoiceItemSubReport", invoiceItemReceipt);

        return PrintService.createJasperPrint(invoiceReceipt, map, new JRBeanCollectionDataSource(invoiceTickets));
    }


    /**
     * An online order has no local id: it prints the lines its screen loaded from the server, as
     * copies, because the printout converts the lines it is given into the ticket's currency.
     */
    private static List<InvoiceItemProperty> orderLines(InvoiceProperty order) {
        // Only these nine fields are copied; the currency rate is set on the copies afterwards by
        // the caller.
        List<InvoiceItemProperty> lines = new ArrayList<>();
        for (InvoiceItemProperty line : order.getItems()) {
            InvoiceItemProperty copy = new InvoiceItemProperty();
            copy.setProduct(line.getProduct());
            copy.setActionType(line.getActionType());
            copy.setQty(line.getQty());
            copy.setAltQty(line.getAltQty());
            copy.setRate(line.getRate());
            copy.setAmount(line.getAmount());
            copy.setCurrency(line.getCurrency());
            copy.setAltCurrency(line.getAltCurrency());
            copy.setCurrencyVal(line.getCurrencyVal());
            lines.add(copy);
        }
        return lines;
    }

    /**
     * Writes the shared static flag, so the setting outlives this instance.
     */
    public void changeTogglePrint(boolean changeToggle) {
        currencyToggle = changeToggle;
    }

    /**
     * TERMAL_PRINTER selects the 80 mm receipt, while a null paperType or A5 selects the full
     * ticket; any other value prints nothing. Exceptions are printed and not rethrown.
     */
    public static void printInvoice(InvoiceProperty invoiceProperty,
                                    String selectedPrinter,
                                    CheckType checkType,
                                    CurrencyModel mainCurrencyForInvoiceTicket,
                                    String paperType
    ) {
        try {
            if (SalesReceiptFormat.TERMAL_PRINTER.name().equalsIgnoreCase(paperType)) {
                thermal(invoiceProperty, selectedPrinter, checkType, mainCurrencyForInvoiceTicket);
            } else if (paperType == null || SalesReceiptFormat.A5.name().equalsIgnoreCase(paperType)) {
                standard(invoiceProperty, selectedPrinter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The A5 path reuses the full ticket layout with a single-invoice list and the printer matched
     * by name.
     */
    private static void standard(InvoiceProperty invoiceProperty, String selectedPrinter) {
        printKitchen(invoiceProperty.getType(), Collections.singletonList(invoiceProperty), findPrinter(selectedPrinter));
    }

    /**
     * Fills the 80 mm receipt of the invoice's items without printing it.
     */
    static JasperPrint createThermalPrint(InvoiceProperty invoiceProperty,
                                          CheckType checkType,
                                          CurrencyModel mainCurrencyForInvoiceTicket
    ) throws Exception {
        List<InvoiceItemThermalTicket> items = new ArrayList<>();
        // Unlike the full ticket, the rate here is taken at the invoice's own date rather than the
        // current moment.
        List<InvoiceItemProperty> invoiceItems = invoiceProperty.getId() > 0 ? invoiceService.getInvoiceItems(invoiceProperty) : orderLines(invoiceProperty);
        if (!invoiceItems.isEmpty()) {
            CurrencyRateProperty currencyRate = currencyService.getLastCurrencyRate(invoiceProperty.getDate(),
                                                                                    invoiceItems.get(0)
                                                                                        .getCurrency().getSid(),
                                                                                    invoiceItems.get(0)
                                                                                        .getAltCurrency().getSid());
            invoiceItems.forEach(item1 -> item1.setCurrencyRate(currencyRate));
        }

        List<InvoiceItemGroupedProperty> invoiceGroupedItems = InvoiceItemGroupedProperty.convertMainCurrencyForTicket(
            invoiceItems,
            mainCurrencyForInvoiceTicket);

        // Each row is told whether the row after it is a group header, so the template can mark
        // the end of a group. In the list item, group, item, the first row has nextGroup true, and
        // the last row has it false because nothing follows it.
        for (int i = 0; i < invoiceGroupedItems.size(); i++) {
            InvoiceItemGroupedProperty current = invoiceGroupedItems.get(i);
            boolean isNextGroup = (i + 1 < invoiceGroupedItems.size()) && invoiceGroupedItems.get(i + 1).isGroup();
            InvoiceItemThermalTicket item = new InvoiceItemThermalTicket()
                .build()
                .name(current.getName())
                .quantity(current.getQuantity())
                .price(current.getRate())
                .total(current.getTotal().get(current.getCurrencyProperty().getCode()))
                .currency(current.getCurrencyProperty().getCode())
                .group(current.isGroup())
                .nextGroup(isNextGroup);
            items.add(item);
        }
        JRBeanCollectionDataSource dataSource = new JRBeanCollectionDataSource(items);
        // Both sub-reports are compiled from the classpath on every call.
        JasperReport subreport = JasperCompileManager.compileReport(
            InvoicePrintService.class.getResourceAsStream("/jrxml/80mm/subreport_80mm.jrxml"));

        JasperReport qrSubreport = JasperCompileManager.compileReport(
            InvoicePrintService.class.getResourceAsStream("/jrxml/qr/qr-code-report.jrxml"));
        BufferedImage qrImage = QrCodeUtil.generateQrCode(invoiceProperty, 140);

        // The main template is chosen by checkType, and its page height is scaled to the number of
        // rows.
        JasperReport mainReport = compileReportWithDynamicHeight(items.size(), checkType);

        Map<String, Object> params = new HashMap<>();
        params.put("documentNumber", invoiceProperty.getId());
        params.put("customer", invoiceProperty.getClient().getPrintableName());
        // The manager field shows the logged user's name, where the full ticket shows the login.
        params.put("manager", AppManager.getInstance().getLoggedUser().getName());
        params.put("seller", AppManager.getInstance().getDealer().getName());
        params.put("createdDate", DateUtil.format(invoiceProperty.getDate(), DateUtil.PATTERN14));
        params.put("printDate", DateUtil.format(new Date(), DateUtil.PATTERN12));
        params.put("SUBREPORT", subreport);
        params.put("SUBREPORT_DATA_SOURCE", dataSource);
        params.put("headerName", getTitle(invoiceProperty.getType()));
        params.put("QR_SUBREPORT", qrSubreport);
        params.put("qrImage", qrImage);
        System.out.println("Total items: " + items.size());
        // The main report has no rows of its own; the items reach the sub-report through the
        // SUBREPORT_DATA_SOURCE parameter, hence the empty data source.
        JasperPrint filled = JasperFillManager.fillReport(mainReport, params, new JREmptyDataSource());
        System.out.println("Pages generated: " + filled.getPages().size());
        return filled;
    }

    /**
     * Fills the thermal receipt and sends it straight to the named printer without dialogs. It
     * returns true whether or not a printer was found.
     */
    private static boolean thermal(InvoiceProperty invoiceProperty,
                                   String selectedPrinter,
                                   CheckType checkType,
                                   CurrencyModel mainCurrencyForInvoiceTicket
    ) throws Exception {
        JasperPrint filled = createThermalPrint(invoiceProperty, checkType, mainCurrencyForInvoiceTicket);

        PrintRequestAttributeSet attrSet = new HashPrintRequestAttributeSet();
        attrSet.add(new Copies(1));
        attrSet.add(OrientationRequested.PORTRAIT);
        // The page height in points, less 15, is converted to millimetres with 2.83 points per mm.
        // For a 310-point page this gives 295 / 2.83 ≈ 104.2 mm, on a printable width of 80 mm.
        attrSet.add(
            new MediaPrintableArea(0, 0, 80, (filled.getPageHeight() - 15) / 2.83f, MediaPrintableArea.MM));

        javax.print.PrintService printer = findPrinter(selectedPrinter);
        // When no printer name matches, a message goes to the console and nothing is printed.
        if (printer == null) {
            System.out.println("Selected " + selectedPrinter + " printer not found!");
            return true;
        }

        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(filled));

        // Both the page and print dialogs are turned off, so the job goes out without any user
        // interaction.
        SimplePrintServiceExporterConfiguration config = new SimplePrintServiceExporterConfiguration();
        config.setPrintService(printer);
        config.setPrintRequestAttributeSet(attrSet);
        config.setDisplayPageDialog(false);
        config.setDisplayPrintDialog(false);

        exporter.setConfiguration(config);
        exporter.exportReport();
        return true;
    }

    /**
     * LONG gives 75 + 35n + 100 + 10n = 175 + 45n points, so 3 items give 310. WITHOUT_QRCODE
     * gives 75 + 45n + 100, the same value. SHORT is fixed at 307 points because that template
     * omits the item rows.
     */
    private static JasperReport compileReportWithDynamicHeight(int itemCount, CheckType checkType) throws Exception {
        int rowHeight = 35;
        int titleHeight = 75;
        int qrHeight = 100;
        int buffer = 10;

        int estimatedHeight = 0;

        if (checkType.equals(CheckType.LONG)) {
            estimatedHeight = titleHeight + (itemCount * rowHeight) + qrHeight + (buffer * itemCount);
        } else if (checkType.equals(CheckType.SHORT)) {
            estimatedHeight = 307;
        } else if (checkType.equals(CheckType.WITHOUT_QRCODE)) {
            estimatedHeight = titleHeight + (itemCount * rowHeight) + (buffer * itemCount) + 100;
        }

        InputStream inputStream = null;

        // Each check type has its own template, and the height computed above must match the one
        // chosen here.
        if (checkType.equals(CheckType.LONG)) {
            inputStream = InvoicePrintService.class.getResourceAsStream("/jrxml/80mm/main_report_80mm.jrxml");
        } else if (checkType.equals(CheckType.SHORT)) {
            inputStream = InvoicePrintService.class.getResourceAsStream(
                "/jrxml/80mm/main_report_without_items_80mm.jrxml");
        } else if (checkType.equals(CheckType.WITHOUT_QRCODE)) {
            inputStream = InvoicePrintService.class.getResourceAsStream(
                "/jrxml/80mm/main_report_without_qr_code_80mm.jrxml");
        }

        // The \A delimiter makes the whole stream a single token; an empty stream gives an empty
        // string.
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        String jrxml = scanner.hasNext() ? scanner.next() : "";
        inputStream.close();

        // Only the first pageHeight attribute in the XML is replaced, which is expected to be the
        // report's page height.
        jrxml = jrxml.replaceFirst("pageHeight=\"\\d+\"", "pageHeight=\"" + estimatedHeight + "\"");

        JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8)));
        return JasperCompileManager.compileReport(design);
    }

    /**
     * Returns the first installed print service whose name contains printerName, ignoring case, or
     * null when none does. A partial name such as a model string is enough. printerName must not
     * be null.
     */
    public static javax.print.PrintService findPrinter(String printerName) {
        javax.print.PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (javax.print.PrintService service : services) {
            if (service.getName().toLowerCase().contains(printerName.toLowerCase())) {
                return service;
            }
        }
        return null;
    }

}
