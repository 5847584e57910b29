package uz.akfadealer.desktop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * i18n texts from the {@code messages} bundle: messages.properties is Russian (the default),
 * messages_uz.properties Uzbek. {@link #bundle} is the bundle of the current app language; the
 * login switches it to the dealer's language. A missing key gives the key itself.
 */
public class StringConfig {

    private static final String BASE_NAME = "messages";

    // No fallback to the JVM default locale: "ru" must give messages.properties even on an Uzbek system.
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * Public and mutable: the login replaces it, and getValue reads whichever bundle is set at the
     * moment of the call.
     */
    public static ResourceBundle bundle = getPropertiesFromResource(Locale.forLanguageTag("ru"));

    public static ResourceBundle getPropertiesFromResource() {
        return bundle;
    }

    public static ResourceBundle getPropertiesFromResource(Locale locale) {
        // ResourceBundle caches loaded bundles, so switching languages back and forth does not
        // reread the files.
        return ResourceBundle.getBundle(BASE_NAME, locale, CONTROL);
    }

    public static String getValue(String key) {
        return getValue(bundle, key);
    }

    public static String getLocaleValue(String key, Locale locale) {
        return getValue(getPropertiesFromResource(locale), key);
    }

    /** The text with its {0}, {1}... placeholders filled by {@link MessageFormat}. */
    public static String formatValue(String key, Object... args) {
        // MessageFormat treats single quotes as escapes, so a literal apostrophe in such a text
        // must be written twice.
        return MessageFormat.format(getValue(key), args);
    }

    private static String getValue(ResourceBundle resourceBundle, String key) {
        // Returning the key keeps a missing translation visible on screen instead of throwing
        // MissingResourceException.
        return resourceBundle.containsKey(key) ? resourceBundle.getString(key) : key;
    }
}
