/*
 * Holds fixed strings for the application's external web links, support chat, support phone number
 * and contact e-mail as public static constants.
 */
package uz.akfadealer.desktop.app.constant;

public class Constants {
    public static final String LINK_WINPRO = "https://portal.example/";
    public static final String LINK_ONLINE_ORDER = "https://orders.example:7778";
    public static final String LINK_TELEGRAM = "https://t.me/example_support";
    public static final String CONTACT_TECHNICAL_SUPPORT = "+000(00)-000-00-00";
    public static final String EMAIL = "info@mail.example";
}
