/*
 * Printing happens in two steps. createJasperPrint fills a compiled report with parameters and a
 * data source. printQuietly then sends the filled JasperPrint to a printer through
 * JRPrintServiceExporter with the page and print dialogs off. Nothing here catches JRException; it
 * goes to the caller.
 */
package uz.akfadealer.desktop.common.print;

import java.util.Map;

import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

/**
 * Fills Jasper reports and prints them without any dialog.
 */
public class PrintService {

    public static JasperPrint createJasperPrint(JasperReport report, Map<String, Object> parameters,
                                                JRDataSource dataSource) throws JRException {
        return JasperFillManager.fillReport(report, parameters, dataSource);
    }

    public static void printQuietly(JasperPrint jasperPrint) throws JRException {
        // lookupDefaultPrintService returns null when the system has no default printer, and that
        // null is passed on unchanged.
        printQuietly(jasperPrint, PrintServiceLookup.lookupDefaultPrintService());
    }

    /**
     * A null printer leaves the choice to the exporter, which then looks up a suitable one.
     */
    public static void printQuietly(JasperPrint jasperPrint, javax.print.PrintService printer) throws JRException {
        SimplePrintServiceExporterConfiguration config = new SimplePrintServiceExporterConfiguration();
        config.setPrintService(printer);
        // With both dialogs off, the export prints right away with no user interaction.
        config.setDisplayPageDialog(false);
        config.setDisplayPrintDialog(false);
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        exporter.setConfiguration(config);
        exporter.exportReport();
    }
}
