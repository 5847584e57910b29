/*
 * Wraps a print service so it can be offered as a combo box entry, labelled by the printer's name.
 */
package uz.akfadealer.desktop.common.widgets.printer;

import javax.print.PrintService;

import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class PrintServiceWrapper implements MyComboBoxObject {

    private final PrintService printService;

    public PrintServiceWrapper(PrintService printService) {
        this.printService = printService;
    }

    public PrintService getPrintService() {
        return printService;
    }

    @Override
    public String nameWithLocale() {
        // The service name is returned as is, without any locale handling.
        return printService.getName();
    }

    @Override
    public String toString() {
        // Delegating here keeps toString-based rendering showing the same printer name.
        return nameWithLocale();
    }
}
