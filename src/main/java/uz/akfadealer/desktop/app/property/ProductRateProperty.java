/*
 * Holds one dated price of a product, with its currency and an optional alternate currency, as
 * JavaFX properties, and converts it to and from the TproductRate entity. newInstance copies the
 * entity's fields and loads the owning product only when asked; toEntity writes them back. rate()
 * gives display text that updates as the amount, currency or currency rate properties change.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.desktop.app.entity.TproductRate;

public class ProductRateProperty extends BaseServerProperty {

    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    private ObjectProperty<ProductProperty> product = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrency = new SimpleObjectProperty<>();
    /**
     * currencyRate is neither read by newInstance nor written by toEntity; it changes only through
     * setCurrencyRate.
     */
    private ObjectProperty<CurrencyRateProperty> currencyRate = new SimpleObjectProperty<>();

    private ReadOnlyStringWrapper rateWithCurrency;

    /**
     * Returns null for a null entity. With withProduct, the product is loaded with no group and no
     * rates. ProductProperty.newInstance builds its own rate with withProduct false, so the two
     * factories never call each other in a loop.
     */
    public static ProductRateProperty newInstance(TproductRate productRate, boolean withProduct) {
        if (productRate == null) {
            return null;
        }
        ProductRateProperty productRateProperty = new ProductRateProperty();
        productRateProperty.populateBase(productRate);
        productRateProperty.setCurrency(CurrencyProperty.newInstance(productRate.getCurrency()));
        productRateProperty.setAltCurrency(CurrencyProperty.newInstance(productRate.getAltCurrency()));
        productRateProperty.setRate(productRate.getRate());
        productRateProperty.setDate(productRate.getDate());
        if (withProduct)
            productRateProperty.setProduct(ProductProperty.newInstance(productRate.getProduct(), false, false));

        return productRateProperty;
    }

    public TproductRate toEntity(boolean withProduct) {
        return toEntity(new TproductRate(), withProduct);
    }

    public TproductRate toEntity(TproductRate productRate, boolean withProduct) {
        baseEntity(productRate);
        productRate.setRate(getRate());
        productRate.setDate(getDate());
        // The alternate currency is written only together with a currency. With no currency,
        // neither entity field changes; with a currency but no alternate one, the entity's
        // alternate currency is set to null.
        if (getCurrency() != null) {
            productRate.setCurrency(getCurrency().toEntity());
            productRate.setAltCurrency(getAltCurrency() == null ? null : getAltCurrency().toEntity());
        }
        // The product is converted with both flags false, so its group and rates are not written
        // here.
        if (withProduct && getProduct() != null)
            productRate.setProduct(getProduct().toEntity(false, false));

        return productRate;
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

    public ProductProperty getProduct() {
        return product.get();
    }

    public ObjectProperty<ProductProperty> productProperty() {
        return product;
    }

    public void setProduct(ProductProperty product) {
        this.product.set(product);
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

    public CurrencyProperty getCurrency() {
        return currency.get();
    }

    public ObjectProperty<CurrencyProperty> currencyProperty() {
        return currency;
    }

    public void setCurrency(CurrencyProperty currency) {
        this.currency.set(currency);
    }

    public CurrencyProperty getAltCurrency() {
        return altCurrency.get();
    }

    public ObjectProperty<CurrencyProperty> altCurrencyProperty() {
        return altCurrency;
    }

    public void setAltCurrency(CurrencyProperty altCurrency) {
        this.altCurrency.set(altCurrency);
    }

    public CurrencyRateProperty getCurrencyRate() {
        return currencyRate.get();
    }

    public ObjectProperty<CurrencyRateProperty> currencyRateProperty() {
        return currencyRate;
    }

    public void setCurrencyRate(CurrencyRateProperty currencyRate) {
        this.currencyRate.set(currencyRate);
    }

    /**
     * Creates the binding on the first call and returns a read-only view of the same wrapper on
     * every call.
     */
    public ReadOnlyStringProperty rate() {
        if (rateWithCurrency == null) {
            rateWithCurrency = new ReadOnlyStringWrapper();
            rateWithCurrency.bind(new StringBinding() {
                {
                    // Only replacing the value of rate, currency or currencyRate marks the text
                    // out of date; changing fields inside the same CurrencyProperty object does
                    // not.
                    super.bind(rate, currency, currencyRate);
                }

                @Override
                protected String computeValue() {
                    // a rate not yet entered gives no text
                    if (getRate() == null) return "";
                    if (getCurrency() == null) {
                        // BigDecimal.toString can give scientific notation, for example "1E+3"
                        // for a value with negative scale.
                        return rate.get().toString();
                    }
                    final StringBuilder sb = new StringBuilder();
                    // Example: rate 12.50 with code USD gives USD 12.50 when isFront is true and
                    // 12.50 USD otherwise.
                    if (getCurrency().isFront())
                        sb.append(getCurrency().getCode()).append(" ").append(getRate().toString());
                    else sb.append(getRate().toString()).append(" ").append(getCurrency().getCode());
                    return sb.toString();
                }
            });
        }
        return rateWithCurrency.getReadOnlyProperty();
    }
}
