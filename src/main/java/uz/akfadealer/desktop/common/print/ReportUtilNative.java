/*
 * Loads a JRXML template from the class path and compiles it on every call; nothing is cached.
 */
package uz.akfadealer.desktop.common.print;

import java.io.IOException;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Compiles the report /jrxml/&lt;name&gt;.jrxml from the class path.
 */
public class ReportUtilNative {

    public static JasperReport getReport(String name) throws JRException, IOException {
        try (InputStream in = ReportUtilNative.class.getResourceAsStream("/jrxml/" + name + ".jrxml")) {
            // A missing resource gives a null stream, which becomes an IOException naming the
            // report.
            if (in == null) {
                throw new IOException("Report not found: " + name);
            }
            return JasperCompileManager.compileReport(in);
        }
    }
}
