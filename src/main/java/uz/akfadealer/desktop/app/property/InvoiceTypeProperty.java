package uz.akfadealer.desktop.app.property;

import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Daybook filter item for one Invoice.Type or PaymentReceipt.Type: id is the enum ordinal, title
 * the localized caption shown in the combo box, type "invoice" or "payment". The enum name is
 * accepted but not needed by the filter.
 */
public class InvoiceTypeProperty implements MyComboBoxObject {
    /**
     * The two enums' ordinals overlap, so id picks out one item only together with type.
     */
    private final int id;
    private final String title;
    private final String type;

    public InvoiceTypeProperty(int id, String name, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * This is the text the combo box shows for the item.
     */
    @Override
    public String nameWithLocale() {
        return title;
    }
}
