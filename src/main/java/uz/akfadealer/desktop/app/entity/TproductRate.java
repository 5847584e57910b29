/*
 * Maps a dated rate for a product in t_product_rate, tied to a currency and an alternate currency.
 * It owns the product_sid link that Tproduct.rates reads back, and Tproduct can also hold one of
 * these in its transient rate field.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_product_rate")
public class TproductRate extends BaseServerEntity {

    private Date date;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_sid")
    private Tproduct product;

    /**
     * Nullable, with no scale set by this mapping.
     */
    private BigDecimal rate;

    /**
     * Unlike product and rate, both currency links are required columns. A row can therefore be
     * saved without a product, but not without both currencies.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_sid", nullable = false)
    private Tcurrency currency;


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "alt_currency_sid", nullable = false)
    private Tcurrency altCurrency;

    public Date getDate() {
        return date;
    }

    public Tproduct getProduct() {
        return product;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Tcurrency getCurrency() {
        return currency;
    }

    public Tcurrency getAltCurrency() {
        return altCurrency;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setProduct(Tproduct product) {
        this.product = product;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setCurrency(Tcurrency currency) {
        this.currency = currency;
    }

    public void setAltCurrency(Tcurrency altCurrency) {
        this.altCurrency = altCurrency;
    }
}
