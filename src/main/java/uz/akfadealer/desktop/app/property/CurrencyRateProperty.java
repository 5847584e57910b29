/*
 * Mirrors a TcurrencyRate as JavaFX properties: a rate and a date between two currencies, each
 * currency held as a nested CurrencyProperty. newInstance builds the nested currencies only when
 * asked. toEntity turns whichever nested currencies are present back into Tcurrency entities. Two
 * plain string fields for currency names sit beside the properties and are not copied in either
 * direction.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.desktop.app.entity.TcurrencyRate;

public class CurrencyRateProperty extends BaseServerProperty {

    /**
     * With withCurrency false, both currency properties stay null. Otherwise each is built by
     * CurrencyProperty.newInstance, which also yields null when the entity has no currency on that
     * side.
     */
    public static CurrencyRateProperty newInstance(TcurrencyRate currencyRate, boolean withCurrency) {
        if (currencyRate == null) {
            return null;
        }
        CurrencyRateProperty property = new CurrencyRateProperty();
        property.populateBase(currencyRate);
        property.setDate(currencyRate.getDate());
        property.setRate(currencyRate.getRate());
        if (withCurrency) {
            property.setFromCurrency(CurrencyProperty.newInstance(currencyRate.getFromCurrency()));
            property.setToCurrency(CurrencyProperty.newInstance(currencyRate.getToCurrency()));
        }
        return property;
    }

    public TcurrencyRate toEntity() {
        return toEntity(new TcurrencyRate());
    }

    /**
     * Writes into the given entity and returns that same instance.
     */
    public TcurrencyRate toEntity(TcurrencyRate currencyRate) {
        baseEntity(currencyRate);
        currencyRate.setRate(getRate());
        currencyRate.setDate(getDate());
        // A null nested currency leaves the entity's existing reference as it was, so a property
        // built without currencies can update rate and date without clearing them.
        if (getFromCurrency() != null) {
            // Each call creates a new Tcurrency from the nested property instead of reusing an
            // already loaded one.
            currencyRate.setFromCurrency(getFromCurrency().toEntity());
        }
        if (getToCurrency() != null) {
            currencyRate.setToCurrency(getToCurrency().toEntity());
        }
        return currencyRate;
    }

    private ObjectProperty<CurrencyProperty> fromCurrency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> toCurrency = new SimpleObjectProperty<>();

    private ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();

    /**
     * Plain fields, not observable, changed only through their setters; newInstance and toEntity
     * never read or write them.
     */
    private String fromCurrencyName;
    private String toCurrencyName;

    public CurrencyProperty getFromCurrency() {
        return fromCurrency.get();
    }

    public ObjectProperty<CurrencyProperty> fromCurrencyProperty() {
        return fromCurrency;
    }

    public void setFromCurrency(CurrencyProperty fromCurrency) {
        this.fromCurrency.set(fromCurrency);
    }

    public CurrencyProperty getToCurrency() {
        return toCurrency.get();
    }

    public ObjectProperty<CurrencyProperty> toCurrencyProperty() {
        return toCurrency;
    }

    public void setToCurrency(CurrencyProperty toCurrency) {
        this.toCurrency.set(toCurrency);
    }

    public BigDecimal getRate() {
        return rate.get();
    }

    public ObjectProperty<BigDecimal> rateProperty() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate.set(rate);
    }

    public Date getDate() {
        return date.get();
    }

    public ObjectProperty<Date> dateProperty() {
        return date;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    public String getToCurrencyName() {
        return toCurrencyName;
    }

    public void setToCurrencyName(String toCurrencyName) {
        this.toCurrencyName = toCurrencyName;
    }

    public String getFromCurrencyName() {
        return fromCurrencyName;
    }

    public void setFromCurrencyName(String fromCurrencyName) {
        this.fromCurrencyName = fromCurrencyName;
    }
}
