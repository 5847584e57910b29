/*
 * Maps one row of the invoice_item table as a JPA entity: a line of an Invoice with quantities, a
 * rate, an amount, income, discounts and two currency ids with their values. The product and both
 * currencies are each mapped twice over the same column. One mapping is a writable Long id. The
 * other is a lazily loaded association marked insertable and updatable false, so only the ids are
 * ever written. A row can point to another InvoiceItem through bind and links to the DealerUser
 * who created and updated it, and the class itself holds only getters and setters with no checks
 * or derived values.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;

@Entity
@Table(
        name = "invoice_item",
        schema = ""
)
public class InvoiceItem extends BaseClientSideEntity {

    /**
     * Loaded lazily on first access, which needs an open persistence context; setting it decides
     * what invoice_id is written.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    /**
     * This Long is what writes product_sid; the product association below only reads the same
     * column, so changing the product means calling setProductSid.
     */
    @Column(name = "product_sid")
    private Long productSid;

    /**
     * Read-only view of product_sid; after setProductSid it keeps pointing at the old product in
     * memory until the entity is reloaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_sid", insertable = false, updatable = false)
    private Tproduct product;

    /**
     * qty, altQty and actualQty have no precision or scale, so their column sizes are left to
     * provider and database defaults.
     */
    private BigDecimal qty;

    @Column(name = "alt_qty")
    private BigDecimal altQty;
    @Column(name = "actual_qty")
    private BigDecimal actualQty;

    /**
     * Sized 19 digits with 4 after the point, for example 123456.7890; amount, income and the
     * discount amount columns use the same sizing.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal rate;

    @Column(precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(precision = 19, scale = 4)
    private BigDecimal income;

    /**
     * Primitive byte, so an item whose action type is never set is stored as 0, never null.
     */
    @Column(name = "action_type")
    private byte actionType;

    /**
     * Declared nullable = false, so it is expected to be set before insert; currency below is the
     * read-only association on this same column.
     */
    @Column(name = "currency_sid", nullable = false)
    private Long currencySid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_sid", insertable = false, updatable = false)
    private Tcurrency currency;
    @Column(name = "currency_val", nullable = false, precision = 19, scale = 4)
    private BigDecimal currencyVal;
    /**
     * The second currency follows the same split: this Long writes alt_currency_sid and
     * altCurrency only reads it.
     */
    @Column(name = "alt_currency_sid", nullable = false)
    private Long altCurrencySid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "alt_currency_sid", insertable = false, updatable = false)
    private Tcurrency altCurrency;
    @Column(name = "alt_currency_val", nullable = false, precision = 19, scale = 4)
    private BigDecimal altCurrencyVal;

    /**
     * Self-reference to another row of invoice_item through bind_id, loaded lazily like the other
     * associations.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "bind_id")
    private InvoiceItem bind;

    /**
     * Primitive boolean, so it defaults to false and is never stored as null.
     */
    @Column(name = "last_bind")
    private boolean lastBind;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_user_id")
    private DealerUser createdUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_user_id")
    private DealerUser updatedUser;

    /**
     * Unlike the three discount amount columns after it, which are sized 19 with scale 4,
     * discountPercent has no precision or scale given.
     */
    @Column(name = "discount_percent")
    private BigDecimal discountPercent;

    @Column(name = "discount_amount", precision = 19, scale = 4)
    private BigDecimal discountAmount;

    @Column(name = "price_discount", precision = 19, scale = 4)
    private BigDecimal priceDiscount;

    @Column(name = "price_discount_amount", precision = 19, scale = 4)
    private BigDecimal priceDiscountAmount;


    public Invoice getInvoice() {
        return invoice;
    }

    public Long getProductSid() {
        return productSid;
    }

    public Tproduct getProduct() {
        return product;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getAltQty() {
        return altQty;
    }

    public BigDecimal getActualQty() {
        return actualQty;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getIncome() {
        return income;
    }

    public byte getActionType() {
        return actionType;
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

    public InvoiceItem getBind() {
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

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getPriceDiscount() {
        return priceDiscount;
    }

    public BigDecimal getPriceDiscountAmount() {
        return priceDiscountAmount;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public void setProductSid(Long productSid) {
        this.productSid = productSid;
    }

    /**
     * Changes only the in-memory association; product_sid follows productSid, so set both to keep
     * them consistent.
     */
    public void setProduct(Tproduct product) {
        this.product = product;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setAltQty(BigDecimal altQty) {
        this.altQty = altQty;
    }

    public void setActualQty(BigDecimal actualQty) {
        this.actualQty = actualQty;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setIncome(BigDecimal income) {
        this.income = income;
    }

    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    /**
     * Only this setter changes the stored currency_sid; setCurrency alone leaves the column as it
     * was.
     */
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

    /**
     * Passing null clears bind_id when the entity is next flushed.
     */
    public void setBind(InvoiceItem bind) {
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

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setPriceDiscount(BigDecimal priceDiscount) {
        this.priceDiscount = priceDiscount;
    }

    public void setPriceDiscountAmount(BigDecimal priceDiscountAmount) {
        this.priceDiscountAmount = priceDiscountAmount;
    }
}
