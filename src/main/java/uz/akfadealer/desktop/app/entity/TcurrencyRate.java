/*
 * Maps one row of t_currency_rate, which is a rate value and a date attached to a from-currency
 * and a to-currency, both Tcurrency rows. Every column mapped here is declared non-null, so all
 * four must be set before the row is flushed, or the database rejects the insert.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_currency_rate")
public class TcurrencyRate extends BaseServerEntity {

    /**
     * Loaded lazily. Reading it after the persistence session has closed can fail unless it was
     * fetched beforehand.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "from_currency_sid", nullable = false)
    private Tcurrency fromCurrency;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "to_currency_sid", nullable = false)
    private Tcurrency toCurrency;
    @Column(nullable = false)
    private BigDecimal rate;
    @Column(nullable = false)
    private Date date;


    public Tcurrency getFromCurrency() {
        return fromCurrency;
    }

    public Tcurrency getToCurrency() {
        return toCurrency;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDate() {
        return date;
    }

    public void setFromCurrency(Tcurrency fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public void setToCurrency(Tcurrency toCurrency) {
        this.toCurrency = toCurrency;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
