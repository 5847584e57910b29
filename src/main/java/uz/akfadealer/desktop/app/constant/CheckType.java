package uz.akfadealer.desktop.app.constant;

/**
 * Layout of the 80 mm thermal receipt: with items and QR code, without items, or with items but
 * without the QR code.
 */
public enum CheckType {
    LONG,
    SHORT,
    WITHOUT_QRCODE
}
