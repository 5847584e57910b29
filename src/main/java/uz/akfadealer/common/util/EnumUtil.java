package uz.akfadealer.common.util;

import java.util.ResourceBundle;

/**
 * Localized caption of an enum constant: the bundle key is {@code <EnumSimpleName>.<CONSTANT>},
 * e.g. {@code Permission.DB_BACKUP} or {@code Group.REPORT}. A missing key gives the constant name.
 */
public class EnumUtil {

    private final Enum<?> value;
    private final ResourceBundle bundle;

    private EnumUtil(Enum<?> value, ResourceBundle bundle) {
        this.value = value;
        this.bundle = bundle;
    }

    public static EnumUtil create(Enum<?> value, ResourceBundle bundle) {
        return new EnumUtil(value, bundle);
    }

    public String getText() {
        // getDeclaringClass gives the enum type even for a constant with its own body, whose class
        // is anonymous.
        String key = value.getDeclaringClass().getSimpleName() + "." + value.name();
        // A null bundle also falls back to the constant name.
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : value.name();
    }
}
