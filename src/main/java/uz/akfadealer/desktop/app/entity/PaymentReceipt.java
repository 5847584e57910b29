/*
 * Maps one row of the payment_receipt table as a JPA entity with a date, an amount, a Type, an
 * info text and two DealerClient links, from and to. As in InvoiceItem, the currency, the
 * alternate currency and the invoice are each mapped twice: a writable Long id and a lazy
 * read-only association on the same column. Only the ids decide what is saved. Both clients are
 * fetched eagerly with every receipt, while the other links load on first access. The nested Type
 * enum gives a sign through getActionType and a localized title through getTitle, each chosen by a
 * switch over the constant.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;
import uz.akfadealer.desktop.common.util.StringConfig;

@Entity
@Table(
        name = "payment_receipt",
        schema = ""
)
public class PaymentReceipt extends BaseClientSideEntity {

    private Date date;

    /**
     * EAGER, so loading any receipt, including every row of a list query, also loads this
     * DealerClient and the one in toClient.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "from_client_id")
    private DealerClient fromClient;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "to_client_id")
    private DealerClient toClient;

    /**
     * Stored as the constant's ordinal (PAYMENT 0, RECEIPT 1, CONTRA 2, WITHDRAW_MONEY 3), so
     * reordering or inserting constants in Type changes the meaning of rows already saved.
     */
    @Enumerated(EnumType.ORDINAL)
    private Type type;

    @Column(precision = 19, scale = 4)
    private BigDecimal amount;

    /**
     * Primitive byte, so an unset value is stored as 0; nothing in this class derives it from
     * type.
     */
    @Column(name = "action_type")
    private byte actionType;

    private String info;

    /**
     * Not-null column written from this Long; currency below only reads it.
     */
    @Column(name = "currency_sid", nullable = false)
    private Long currencySid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_sid", insertable = false, updatable = false)
    private Tcurrency currency;
    @Column(name = "currency_val", nullable = false, precision = 19, scale = 4)
    private BigDecimal currencyVal;
    @Column(name = "alt_currency_sid", nullable = false)
    private Long altCurrencySid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "alt_currency_sid", insertable = false, updatable = false)
    private Tcurrency altCurrency;
    @Column(name = "alt_currency_val", nullable = false, precision = 19, scale = 4)
    private BigDecimal altCurrencyVal;

    /**
     * Self-reference to another payment_receipt row through bind_id, loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "bind_id")
    private PaymentReceipt bind;

    @Column(name = "last_bind")
    private boolean lastBind;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_user_id")
    private DealerUser createdUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_user_id")
    private DealerUser updatedUser;

    /**
     * Writable invoice_id; the invoice association reads the same column, so linking a receipt to
     * an invoice means setting this id.
     */
    @Column(name = "invoice_id")
    private Long invoiceId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id", insertable = false, updatable = false)
    private Invoice invoice;

    public Date getDate() {
        return date;
    }

    public DealerClient getFromClient() {
        return fromClient;
    }

    public DealerClient getToClient() {
        return toClient;
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public byte getActionType() {
        return actionType;
    }

    public String getInfo() {
        return info;
    }

    public Long getCurrencySid() {
        return currencySid;
    }

    public Tcurrency getCurrency() {
        return currency;
    }

    public BigDecimal getCurrencyVal() {
        return currencyVal;
    }

    public Long getAltCurrencySid() {
        return altCurrencySid;
    }

    public Tcurrency getAltCurrency() {
        return altCurrency;
    }

    public BigDecimal getAltCurrencyVal() {
        return altCurrencyVal;
    }

    public PaymentReceipt getBind() {
        return bind;
    }

    public boolean isLastBind() {
        return lastBind;
    }

    public DealerUser getCreatedUser() {
        return createdUser;
    }

    public DealerUser getUpdatedUser() {
        return updatedUser;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFromClient(DealerClient fromClient) {
        this.fromClient = fromClient;
    }

    public void setToClient(DealerClient toClient) {
        this.toClient = toClient;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setCurrencySid(Long currencySid) {
        this.currencySid = currencySid;
    }

    public void setCurrency(Tcurrency currency) {
        this.currency = currency;
    }

    public void setCurrencyVal(BigDecimal currencyVal) {
        this.currencyVal = currencyVal;
    }

    public void setAltCurrencySid(Long altCurrencySid) {
        this.altCurrencySid = altCurrencySid;
    }

    public void setAltCurrency(Tcurrency altCurrency) {
        this.altCurrency = altCurrency;
    }

    public void setAltCurrencyVal(BigDecimal altCurrencyVal) {
        this.altCurrencyVal = altCurrencyVal;
    }

    public void setBind(PaymentReceipt bind) {
        this.bind = bind;
    }

    public void setLastBind(boolean lastBind) {
        this.lastBind = lastBind;
    }

    public void setCreatedUser(DealerUser createdUser) {
        this.createdUser = createdUser;
    }

    public void setUpdatedUser(DealerUser updatedUser) {
        this.updatedUser = updatedUser;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    /**
     * Sets only the in-memory association; invoice_id follows invoiceId, so set both to keep them
     * in step.
     */
    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Each constant's sign and title are computed on every call rather than stored in fields, and
     * new constants must go at the end because type is persisted by ordinal.
     */
    public enum Type {
        PAYMENT,
        RECEIPT,
        CONTRA,
        WITHDRAW_MONEY;

        /**
         * CONTRA gives -1 and the other three give 1. The final return is reached only by a
         * constant without a case, so a newly added constant gets 1 until one is written.
         */
        public byte getActionType() {
            switch (this) {
                case PAYMENT:
                    return 1;
                case WITHDRAW_MONEY:
                    return 1;
                case RECEIPT:
                    return 1;
                case CONTRA:
                    return -1;
            }
            return 1;
        }

        /**
         * Looks up a localized text by key through StringConfig on each call; a constant without a
         * case falls back to the receipts title, the same one RECEIPT shows.
         */
        public String getTitle() {
            switch (this) {
                case PAYMENT:
                    return StringConfig.getValue("menu.payments");
                case WITHDRAW_MONEY:
                    return StringConfig.getValue("menu.finance.withdraw.money");
                case RECEIPT:
                    return StringConfig.getValue("menu.receipts");
                case CONTRA:
                    return StringConfig.getValue("menu.finance.transaction");
            }
            return StringConfig.getValue("menu.receipts");
        }
    }
}
