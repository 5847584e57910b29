/*
 * Lists the supported sales-receipt paper formats, each paired with the label shown to users; that
 * label is also what combo boxes display and what containsDisplayName searches.
 */
package uz.akfadealer.desktop.app.constant;

import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public enum SalesReceiptFormat implements MyComboBoxObject {
    A5("A5"),
    TERMAL_PRINTER("80mm");

    private final String displayName;

    SalesReceiptFormat(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Compares against display labels, not enum names, so "80mm" matches but "TERMAL_PRINTER" does
     * not; a null argument returns false.
     */
    public static boolean containsDisplayName(String displayName) {
        for (SalesReceiptFormat format : SalesReceiptFormat.values()) {
            if (format.getDisplayName().equals(displayName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String nameWithLocale() {
        return displayName;
    }
}
