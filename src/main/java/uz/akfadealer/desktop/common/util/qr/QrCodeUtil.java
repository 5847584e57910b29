/*
 * Turns invoice data into QR images that carry a JSON payload, and turns scanned JSON back into a
 * prefilled payment receipt screen. attach installs two key filters on a scene that share a text
 * buffer and the time of the last key: typed characters collect in the buffer, and Enter decodes
 * the buffer into a QrPayload. The payload then goes to buildPropertyFromPayload, which subtracts
 * receipts already recorded for the invoice and opens the receipt editor for the remainder.
 * generateQrCode goes the other way, serializing an invoice's payload and drawing it with ZXing.
 */
package uz.akfadealer.desktop.common.util.qr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.controller.AppController;
import uz.akfadealer.desktop.app.controller.PaymentReceiptAddOrEditController;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Note;

public class QrCodeUtil {
    /**
     * One Jackson mapper serves both directions, so the JSON written by generateQrCode is the JSON
     * decodeQrCode reads back.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Per-instance scan state shared by both filters in attach; the buffer fills on KEY_TYPED and
     * is read and emptied on ENTER.
     */
    private final StringBuilder scanBuffer = new StringBuilder();
    private long lastKeyTime = 0;
    private static final long TIMEOUT = 500; // максимальная пауза между символами сканера, ms

    private final InvoiceService invoiceService = new InvoiceService();
    private final PaymentReceiptService paymentReceiptService = new PaymentReceiptService();

    public void attach(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            long now = System.currentTimeMillis();
            // A gap over TIMEOUT starts a new scan; for example, characters at 1000 ms and 1600 ms
            // are 600 ms apart, so the first is dropped before the second is appended.
            if (now - lastKeyTime > TIMEOUT) {
                scanBuffer.setLength(0); // сброс если сканирование прервалось
            }
            lastKeyTime = now;

            String ch = event.getCharacter();

            // сканер присылает \r или \n в конце
            if (!"\r".equals(ch) && !"\n".equals(ch)) {
                scanBuffer.append(ch);
            }
        });

        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter's own typed character follows this press event, after the buffer is emptied,
            // and the KEY_TYPED filter skips it so it cannot start the next scan. Neither filter
            // consumes events, so the focused control still receives the keys.
            if (event.getCode() == KeyCode.ENTER) {
                // Trimming means Enter on an empty or blank buffer does nothing.
                String scannedText = scanBuffer.toString().trim();
                scanBuffer.setLength(0);

                if (!scannedText.isEmpty()) {

                    // Any text that is not a JSON object Jackson can bind to QrPayload yields
                    // null, so ordinary Enter presses after manual typing are ignored apart from a
                    // printed stack trace.
                    QrPayload payload = decodeQrCode(scannedText);
                    if(payload != null) {
                        PaymentReceiptProperty pr = buildPropertyFromPayload(payload);
                        if (pr != null) {
                            final NavigateScreen.Intent intent = new NavigateScreen.Intent(PaymentReceiptAddOrEditController.class,
                                    Bundle.create()
                                            .put("payment", pr)
                            );
                            // The type passed here is null when the invoice type is none of the
                            // four handled in buildPropertyFromPayload.
                            AppController.getInstance().startScreen(intent, pr.getType());
                        }
                    }
                }

            }
        });
    }

    /**
     * Returns null and prints the stack trace on any parse failure. With Jackson's default
     * settings, JSON carrying properties that QrPayload lacks also fails.
     */
    public static QrPayload decodeQrCode(String qrText) {
        try {
            return objectMapper.readValue(qrText, QrPayload.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The currency is the first item's currency sid, and the amount sums every item amount as it
     * stands, with no conversion. For example, items of 40 and 60 give 100, while no items give no
     * currency and zero. The screen field is left null. Any exception, such as a missing client,
     * returns null instead of an image.
     */
    public static BufferedImage generateQrCode(InvoiceProperty invoiceProperty, int size) {
        try {
            QrPayload payload = new QrPayload();
            invoiceProperty.getItems().stream().findFirst().ifPresent(item ->
                    payload.setCurrencyId(item.getCurrency().getSid()));
            payload.setClientId(invoiceProperty.getClient().getId());
            payload.setAmount(invoiceProperty.getItems().stream().map(InvoiceItemProperty::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
            payload.setInvoiceId(invoiceProperty.getId());
            return generateQrImage(objectMapper.writeValueAsString(payload), size);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the code's amount is already covered or the invoice is not found.
     * Otherwise it returns an unsaved receipt for the remaining amount, with its counterpart and
     * type set from the invoice type.
     */
    private PaymentReceiptProperty buildPropertyFromPayload(QrPayload payload) {
        if (payload == null) return null;

        // 1️⃣ Получаем существующие платежи по накладной
        List<PaymentReceiptProperty> paymentReceipts = paymentReceiptService.getPaymentReceiptsByInvoiceId(payload.getInvoiceId());

        // 2️⃣ Считаем уже оплаченную сумму в валюте накладной из кода
        BigDecimal paidAmount = (paymentReceipts == null || paymentReceipts.isEmpty())
                ? BigDecimal.ZERO
                : paymentReceipts.stream()
                .map(pr -> {
                    BigDecimal amount = pr.getAmount();
                    BigDecimal currencyVal = pr.getCurrencyVal();
                    String currencyCode = pr.getCurrency() != null ? pr.getCurrency().getCode() : null;

                    // Receipts with no amount or no currency add nothing to the paid total.
                    if (amount == null || currencyCode == null) return BigDecimal.ZERO;
                    // a receipt in the code's own currency counts as it stands
                    if (Objects.equals(pr.getCurrency().getSid(), payload.getCurrencyId())) return amount;

                    // Against an SHB code, UZS amounts are divided by the receipt's rate, e.g.
                    // 1,250,000 at rate 12,500 gives 100 at the app's scale and rounding; a missing
                    // or non-positive rate counts the receipt as zero.
                    if ("UZS".equalsIgnoreCase(currencyCode)) {
                        if (currencyVal != null && currencyVal.compareTo(BigDecimal.ZERO) > 0) {
                            return amount.divide(
                                    currencyVal,
                                    AppManager.getInstance().getAmountScale(),
                                    AppManager.getInstance().getAmountRoundingMode()
                            );
                        }
                        return BigDecimal.ZERO;
                    } else if ("SHB".equalsIgnoreCase(currencyCode)) {
                        // For example, 100 at an alternate rate of 12,500 adds 1,250,000 to the
                        // paid total.
                        return amount.multiply(pr.getAltCurrencyVal()); // SHB по курсу квитанции в UZS
                    } else {
                        // другие валюты не учитываются
                        return BigDecimal.ZERO;
                    }
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 3️⃣ Считаем оставшуюся сумму в валюте накладной из кода
        BigDecimal remainingAmount = payload.getAmount() != null
                ? payload.getAmount().subtract(paidAmount)
                : BigDecimal.ZERO;

        // 4️⃣ Если оплачено — уведомляем и возвращаем null
        if (remainingAmount.compareTo(BigDecimal.ZERO) == 0) {
            // This is reached when the paid total equals the code's amount exactly, and also when
            // the code has no amount, since the remainder is then zero. A negative remainder does
            // not stop here and passes on as the receipt amount.
            Note.info("Этот счет фактура  уже оплачено.");
            return null;
        }

        // 5️⃣ Создаём PaymentReceipt
        InvoiceProperty invoice = invoiceService.getInvoice(payload.getInvoiceId());
        // The remainder has already been computed from the code by this point, but the receipt is
        // built only when the invoice itself loads.
        if (invoice == null) return null;

        PaymentReceiptProperty pr = new PaymentReceiptProperty();
        pr.setInvoice(invoice);
        pr.setAmount(remainingAmount); // оплачиваем оставшуюся сумму
        // With no items, the currency stays unset.
        invoice.getItems().stream().findFirst()
                .ifPresent(item -> pr.setCurrency(item.getCurrency()));
        pr.setDate(new Date());

        // тип платежа в зависимости от накладной
        Invoice.Type type = invoice.getType();
        // VOZVRAT_BAZA and RASXOD_KLIENT give a RECEIPT from the invoice client, while PRIXOD_BAZA
        // and VOZVRAT_KLIENT give a PAYMENT to it. Any other type leaves both the type and the
        // counterpart unset.
        if (Invoice.Type.VOZVRAT_BAZA.equals(type) || Invoice.Type.RASXOD_KLIENT.equals(type)) {
            pr.setFromClient(invoice.getClient());
            pr.setType(PaymentReceipt.Type.RECEIPT);
        } else if (Invoice.Type.PRIXOD_BAZA.equals(type) || Invoice.Type.VOZVRAT_KLIENT.equals(type)) {
            pr.setToClient(invoice.getClient());
            pr.setType(PaymentReceipt.Type.PAYMENT);
        }

        return pr;
    }

    /**
     * The JSON shape carried in the QR code. The public no-arg constructor and setters let Jackson
     * bind it. currencyId holds a currency's sid, because that is what generateQrCode writes and
     * what the paid-total step compares against.
     */
    public static class QrPayload {
        private String screen;
        private Long invoiceId;      // ID накладной
        private Long currencyId;     // валюта
        private Long clientId;       // клиента
        private BigDecimal amount;    // сумма
        public QrPayload() {}

        public QrPayload(String screen, Long invoiceId, Long currencyId, Long clientId, BigDecimal amount) {
            this.screen = screen;
            this.invoiceId = invoiceId;
            this.currencyId = currencyId;
            this.clientId = clientId;
            this.amount = amount;
        }

        public String getScreen() {
            return screen;
        }

        public void setScreen(String screen) {
            this.screen = screen;
        }

        public Long getInvoiceId() {
            return invoiceId;
        }

        public void setInvoiceId(Long invoiceId) {
            this.invoiceId = invoiceId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public Long getClientId() {
            return clientId;
        }

        public void setClientId(Long clientId) {
            this.clientId = clientId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }
    }

    /**
     * Encodes the text as a square ZXing QR matrix of the requested pixel size and converts it to
     * a black-and-white image. Encoding errors, such as text too long for a QR code, are thrown to
     * the caller.
     */
    public static BufferedImage generateQrImage(String text, int size) throws Exception {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }
}
