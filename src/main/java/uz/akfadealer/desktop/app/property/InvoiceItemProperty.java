/*
 * Keeps one invoice line as observable JavaFX properties and converts between it and the
 * InvoiceItem entity in both directions. newInstance copies an entity into properties, converting
 * the nested invoice, product, currencies, users and bound item through their own property
 * classes. It also keeps the loaded rate and currencies in the *Org fields, and toEntity prefers
 * those copies when it writes values back. Derived values (totals, discounted rate, signed
 * quantity, formatted texts) are bindings built on the first call, which then follow their
 * sources. The amount and discount texts are recomputed on each getter call instead.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.desktop.app.entity.InvoiceItem;
import uz.akfadealer.desktop.common.util.CurrencyUtils;

public class InvoiceItemProperty extends BaseClientSideProperty {

    /**
     * Returns null for a null entity, so callers and the recursive bind conversion below must
     * accept a null result. withCreatedAndUpdated only controls whether the created and updated
     * users are converted; every other field is always copied.
     */
    public static InvoiceItemProperty newInstance(InvoiceItem invoiceItem, boolean withCreatedAndUpdated) {
        if (invoiceItem == null) return null;
        InvoiceItemProperty property = new InvoiceItemProperty();
        // populateBase fills the fields inherited from BaseClientSideProperty before the
        // item-specific fields are set.
        property.populateBase(invoiceItem);
        property.setInvoice(InvoiceProperty.newInstance(invoiceItem.getInvoice(), false, false));
        property.setProduct(ProductProperty.newInstance(invoiceItem.getProduct(), true, false));
        property.setQty(invoiceItem.getQty());
        property.setAltQty(invoiceItem.getAltQty());
        property.setActualQty(invoiceItem.getActualQty());
        property.setRate(invoiceItem.getRate());
        property.setActionType(invoiceItem.getActionType());
        property.setAmount(invoiceItem.getAmount());
        property.setIncome(invoiceItem.getIncome());
        property.setDiscountPercent(invoiceItem.getDiscountPercent());
        property.setDiscountAmount(invoiceItem.getDiscountAmount());
        property.setPriceDiscount(invoiceItem.getPriceDiscount());
        property.setPriceDiscountAmount(invoiceItem.getPriceDiscountAmount());

        // Converts the bound item recursively with withCreatedAndUpdated false, so a chain of
        // bound items is copied without their users. A null bind ends the chain, because
        // newInstance returns null for it.
        property.setBind(newInstance(invoiceItem.getBind(), false));
        property.setLastBind(invoiceItem.isLastBind());
        property.setCurrency(CurrencyProperty.newInstance(invoiceItem.getCurrency()));
        property.setAltCurrency(CurrencyProperty.newInstance(invoiceItem.getAltCurrency()));
        property.setCurrencyVal(invoiceItem.getCurrencyVal());
        property.setAltCurrencyVal(invoiceItem.getAltCurrencyVal());

        // Keeps the currencies and rate as loaded. Later edits to currency, altCurrency or rate
        // leave these copies unchanged, and toEntity writes the copies back in preference to the
        // edited values.
        property.setCurrencyOrg(property.getCurrency());
        property.setAltCurrencyOrg(property.getAltCurrency());
        property.setRateOrg(invoiceItem.getRate());

        if (withCreatedAndUpdated) {
            property.setCreatedUser(DealerUserProperty.newInstance(invoiceItem.getCreatedUser(), false, false));
            property.setUpdatedUser(DealerUserProperty.newInstance(invoiceItem.getUpdatedUser(), false, false));
        }
        return property;
    }

    /**
     * Converts into a fresh InvoiceItem and always includes the created and updated users when
     * they are present.
     */
    public InvoiceItem toEntity() {
        return toEntity(new InvoiceItem(), true);
    }

    /**
     * Fills the given entity in place and returns it. Fields whose source property is null
     * (product, invoice, currency, bind, users) are left as the entity already had them rather
     * than cleared.
     */
    public InvoiceItem toEntity(InvoiceItem invoiceItem, boolean updateCreateAndUpdate) {
        baseEntity(invoiceItem);
        // Sets both the product sid and the converted product, so the entity carries the reference
        // in both forms.
        if (getProduct() != null) {
            invoiceItem.setProductSid(getProduct().getSid());
            invoiceItem.setProduct(getProduct().toEntity(false, false));
        }
        if (getInvoice() != null) {
            invoiceItem.setInvoice(getInvoice().toEntity());
        }
        invoiceItem.setQty(getQty());
        invoiceItem.setAltQty(getAltQty());
        invoiceItem.setActualQty(getActualQty());
        // rateOrg wins whenever it is non-null. An item built by newInstance from an entity with
        // rate 12.00 writes back 12.00 even after setRate(15.00). The edited rate is written only
        // when rateOrg is null.
        if (getRateOrg() != null) {
            invoiceItem.setRate(getRateOrg());
        } else {
            invoiceItem.setRate(getRate());
        }
        invoiceItem.setAmount(getAmount());
        invoiceItem.setIncome(getIncome());
        invoiceItem.setActionType(getActionType());
        invoiceItem.setDiscountPercent(getDiscountPercent());
        invoiceItem.setDiscountAmount(getDiscountAmount());
        invoiceItem.setPriceDiscount(getPriceDiscount());
        invoiceItem.setPriceDiscountAmount(getPriceDiscountAmount());

        // Currencies follow the same preference: the loaded copies first, then the current ones.
        // Both currencyVal and altCurrencyVal are taken from the current properties in either
        // branch. If neither currency is set, no currency fields or values are written.
        if (getCurrencyOrg() != null) {
            invoiceItem.setCurrencySid(getCurrencyOrg().getSid());
            invoiceItem.setCurrency(getCurrencyOrg().toEntity());
            invoiceItem.setCurrencyVal(getCurrencyVal());
            // altCurrencyOrg is dereferenced without a null check, so it must be set whenever
            // currencyOrg is.
            invoiceItem.setAltCurrencySid(getAltCurrencyOrg().getSid());
            invoiceItem.setAltCurrency(getAltCurrencyOrg().toEntity());
            invoiceItem.setAltCurrencyVal(getAltCurrencyVal());
        } else if (getCurrency() != null) {
            invoiceItem.setCurrencySid(getCurrency().getSid());
            invoiceItem.setCurrency(getCurrency().toEntity());
            invoiceItem.setCurrencyVal(getCurrencyVal());
            // As in the branch above, altCurrency must be non-null whenever currency is.
            invoiceItem.setAltCurrencySid(getAltCurrency().getSid());
            invoiceItem.setAltCurrency(getAltCurrency().toEntity());
            invoiceItem.setAltCurrencyVal(getAltCurrencyVal());
        }
        if (getBind() != null) {
            // The bound item is converted with toEntity(), which includes its users, unlike
            // newInstance, which skips them for bound items.
            invoiceItem.setBind(getBind().toEntity());
        }
        invoiceItem.setLastBind(isLastBind());
        if (updateCreateAndUpdate) {
            if (getCreatedUser() != null) {
                invoiceItem.setCreatedUser(getCreatedUser().toEntity(false, false));
            }
            if (getUpdatedUser() != null) {
                invoiceItem.setUpdatedUser(getUpdatedUser().toEntity(false, false));
            }
        }
        return invoiceItem;
    }

    private ObjectProperty<InvoiceProperty> invoice = new SimpleObjectProperty<>();
    private ObjectProperty<ProductProperty> product = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> qty = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> altQty = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> actualQty = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> income = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> discountPercent = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> discountAmount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> priceDiscount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> priceDiscountAmount = new SimpleObjectProperty<>();
    private ObjectProperty<Byte> actionType = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrency = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> currencyVal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> altCurrencyVal = new SimpleObjectProperty<>();
    /**
     * Neither newInstance nor toEntity copies currencyRate; only its own accessors set it.
     */
    private ObjectProperty<CurrencyRateProperty> currencyRate = new SimpleObjectProperty<>();
    private ObjectProperty<InvoiceItemProperty> bind = new SimpleObjectProperty<>();
    private BooleanProperty lastBind = new SimpleBooleanProperty();
    private ObjectProperty<DealerUserProperty> createdUser = new SimpleObjectProperty<>();
    private ObjectProperty<DealerUserProperty> updatedUser = new SimpleObjectProperty<>();
    /**
     * deleted is also outside the entity conversion in both directions.
     */
    private BooleanProperty deleted = new SimpleBooleanProperty();
    /**
     * Copies of the rate and currencies as loaded by newInstance; toEntity prefers them over the
     * editable rate, currency and altCurrency.
     */
    private ObjectProperty<BigDecimal> rateOrg = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> currencyOrg = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrencyOrg = new SimpleObjectProperty<>();
    /**
     * Starts at zero rather than null, so readers see a number before anything sets it.
     */
    private ObjectProperty<BigDecimal> availableQty = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * The derived wrappers stay null until their accessor is first called, which then creates and
     * binds them once. Later calls return a read-only view of the same wrapper.
     */
    private ReadOnlyObjectWrapper<BigDecimal> total;
    private ReadOnlyObjectWrapper<BigDecimal> totalWithDiscount;
    private ReadOnlyObjectWrapper<BigDecimal> rateWithDiscount;
    private ReadOnlyObjectWrapper<BigDecimal> difference;
    private ReadOnlyObjectWrapper<BigDecimal> realDiscount;
    private ReadOnlyStringWrapper rateText;
    private ReadOnlyStringWrapper totalText;
    private ReadOnlyStringWrapper totalWithDiscountText;
    private ReadOnlyObjectWrapper<BigDecimal> totalDifference;
    private ReadOnlyStringWrapper totalDifferenceText;
    /**
     * Unlike the derived wrappers above, these two are created at construction and are only ever
     * set by their getters, never bound.
     */
    private ReadOnlyStringWrapper amountText = new ReadOnlyStringWrapper();
    private ReadOnlyStringWrapper discountText = new ReadOnlyStringWrapper();

    public InvoiceProperty getInvoice() {
        return invoice.get();
    }

    public ObjectProperty<InvoiceProperty> invoiceProperty() {
        return invoice;
    }

    public void setInvoice(InvoiceProperty invoice) {
        this.invoice.set(invoice);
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

    public BigDecimal getQty() {
        return qty.get();
    }

    public ObjectProperty<BigDecimal> qtyProperty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty.set(qty);
    }

    public BigDecimal getAltQty() {
        return altQty.get();
    }

    public ObjectProperty<BigDecimal> altQtyProperty() {
        return altQty;
    }

    public void setAltQty(BigDecimal altQty) {
        this.altQty.set(altQty);
    }

    public BigDecimal getActualQty() {
        return actualQty.get();
    }

    public ObjectProperty<BigDecimal> actualQtyProperty() {
        return actualQty;
    }

    public void setActualQty(BigDecimal actualQty) {
        this.actualQty.set(actualQty);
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

    public BigDecimal getAmount() {
        return amount.get();
    }

    public ObjectProperty<BigDecimal> amountProperty() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount.set(amount);
    }

    public BigDecimal getIncome() {
        return income.get();
    }

    public ObjectProperty<BigDecimal> incomeProperty() {
        return income;
    }

    public void setIncome(BigDecimal income) {
        this.income.set(income);
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent.get();
    }

    public ObjectProperty<BigDecimal> discountPercentProperty() {
        return discountPercent;
    }

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent.set(discountPercent);
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount.get();
    }

    public ObjectProperty<BigDecimal> discountAmountProperty() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount.set(discountAmount);
    }

    public BigDecimal getPriceDiscount() {
        return priceDiscount.get();
    }

    public ObjectProperty<BigDecimal> priceDiscountProperty() {
        return priceDiscount;
    }

    public void setPriceDiscount(BigDecimal priceDiscount) {
        this.priceDiscount.set(priceDiscount);
    }

    public BigDecimal getPriceDiscountAmount() {
        return priceDiscountAmount.get();
    }

    public ObjectProperty<BigDecimal> priceDiscountAmountProperty() {
        return priceDiscountAmount;
    }

    public void setPriceDiscountAmount(BigDecimal priceDiscountAmount) {
        this.priceDiscountAmount.set(priceDiscountAmount);
    }

    public Byte getActionType() {
        return actionType.get();
    }

    public ObjectProperty<Byte> actionTypeProperty() {
        return actionType;
    }

    public void setActionType(Byte actionType) {
        this.actionType.set(actionType);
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

    public InvoiceItemProperty getBind() {
        return bind.get();
    }

    public ObjectProperty<InvoiceItemProperty> bindProperty() {
        return bind;
    }

    public void setBind(InvoiceItemProperty bind) {
        this.bind.set(bind);
    }

    public boolean isLastBind() {
        return lastBind.get();
    }

    public BooleanProperty lastBindProperty() {
        return lastBind;
    }

    public void setLastBind(boolean lastBind) {
        this.lastBind.set(lastBind);
    }

    public DealerUserProperty getCreatedUser() {
        return createdUser.get();
    }

    public ObjectProperty<DealerUserProperty> createdUserProperty() {
        return createdUser;
    }

    public void setCreatedUser(DealerUserProperty createdUser) {
        this.createdUser.set(createdUser);
    }

    public DealerUserProperty getUpdatedUser() {
        return updatedUser.get();
    }

    public ObjectProperty<DealerUserProperty> updatedUserProperty() {
        return updatedUser;
    }

    public void setUpdatedUser(DealerUserProperty updatedUser) {
        this.updatedUser.set(updatedUser);
    }

    public boolean isDeleted() {
        return deleted.get();
    }

    public BooleanProperty deletedProperty() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted.set(deleted);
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

    public BigDecimal getCurrencyVal() {
        return currencyVal.get();
    }

    public ObjectProperty<BigDecimal> currencyValProperty() {
        return currencyVal;
    }

    public void setCurrencyVal(BigDecimal currencyVal) {
        this.currencyVal.set(currencyVal);
    }

    public BigDecimal getAltCurrencyVal() {
        return altCurrencyVal.get();
    }

    public ObjectProperty<BigDecimal> altCurrencyValProperty() {
        return altCurrencyVal;
    }

    public void setAltCurrencyVal(BigDecimal altCurrencyVal) {
        this.altCurrencyVal.set(altCurrencyVal);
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

    public BigDecimal getRateOrg() {
        return rateOrg.get();
    }

    public ObjectProperty<BigDecimal> rateOrgProperty() {
        return rateOrg;
    }

    public void setRateOrg(BigDecimal rateOrg) {
        this.rateOrg.set(rateOrg);
    }

    public CurrencyProperty getCurrencyOrg() {
        return currencyOrg.get();
    }

    public ObjectProperty<CurrencyProperty> currencyOrgProperty() {
        return currencyOrg;
    }

    public void setCurrencyOrg(CurrencyProperty currencyOrg) {
        this.currencyOrg.set(currencyOrg);
    }

    public CurrencyProperty getAltCurrencyOrg() {
        return altCurrencyOrg.get();
    }

    public ObjectProperty<CurrencyProperty> altCurrencyOrgProperty() {
        return altCurrencyOrg;
    }

    public void setAltCurrencyOrg(CurrencyProperty altCurrencyOrg) {
        this.altCurrencyOrg.set(altCurrencyOrg);
    }

    public BigDecimal getAvailableQty() {
        return availableQty.get();
    }

    public ObjectProperty<BigDecimal> availableQtyProperty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty.set(availableQty);
    }

    /**
     * Quantity times rate, with a null on either side treated as zero. For example, qty 3 and rate
     * 2.50 give 7.50, and a null qty gives 0.00.
     */
    public ReadOnlyObjectProperty<BigDecimal> total() {
        if (total == null) {
            total = new ReadOnlyObjectWrapper<>();
            total.bind(EasyBind.combine(qty, rate, (qty, rate) ->
                    (qty == null ? BigDecimal.ZERO : qty)
                            .multiply(rate == null ? BigDecimal.ZERO : rate)));
        }
        return total.getReadOnlyProperty();
    }

    /**
     * total() less priceDiscount percent of it, so both are in the shown currency, with nulls
     * treated as zero. Example: total 7.50, discount 20 gives 6.00.
     */
    public ReadOnlyObjectProperty<BigDecimal> totalWithDiscount() {
        if (totalWithDiscount == null) {
            totalWithDiscount = new ReadOnlyObjectWrapper<>();
            totalWithDiscount.bind(EasyBind.combine(total(), priceDiscount, (amount, priceDiscount) -> {
                BigDecimal total = BigDecimal.ZERO;
                if (amount != null) {
                    total = total.add(amount);
                }
                if (priceDiscount != null) {
                    // The discount share is rounded to four decimals with HALF_EVEN before it is
                    // subtracted, so the result carries scale 4. For example, 7.50 with 20 gives
                    // 7.50 - 1.5000 = 6.0000.
                    total = total.subtract(total.multiply(priceDiscount).divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN));
                }
                return total;
            }));
        }
        return totalWithDiscount.getReadOnlyProperty();
    }

    /**
     * Rate scaled by (100 - priceDiscount) / 100, with a null rate treated as zero and a null
     * discount leaving the rate as is. For example, rate 2.50 with discount 20 gives 2.50 × 80 /
     * 100 = 2.00.
     */
    public ReadOnlyObjectProperty<BigDecimal> rateWithDiscount() {
        if (rateWithDiscount == null) {
            rateWithDiscount = new ReadOnlyObjectWrapper<>();
            rateWithDiscount.bind(EasyBind.combine(rate, priceDiscount, (rate, priceDiscount) -> {
                BigDecimal rateWD = BigDecimal.ZERO;
                if (rate != null) {
                    rateWD = rate;
                }
                if (priceDiscount != null) {
                    // Division by 100 always has a finite decimal result, so the unrounded divide
                    // cannot throw here. Unlike totalWithDiscount, no rounding is applied.
                    rateWD = rateWD.multiply(BigDecimal.valueOf(100L).subtract(priceDiscount)).divide(BigDecimal.valueOf(100L));
                }
                return rateWD;
            }));
        }
        return rateWithDiscount.getReadOnlyProperty();
    }

    /**
     * qty with its sign flipped when actionType is -1. The result is null when either value is
     * null.
     */
    public ReadOnlyObjectProperty<BigDecimal> difference() {
        if (difference == null) {
            difference = new ReadOnlyObjectWrapper<>();
            // Every actionType other than -1, including 0 and 1, keeps the quantity's sign.
            difference.bind(EasyBind.combine(qty, actionType, (quantity, actionType) ->
                    quantity == null || actionType == null ? null
                            : (actionType == -1 ? quantity.negate() : quantity)));
        }
        return difference.getReadOnlyProperty();
    }

    /**
     * priceDiscountAmount with its sign flipped when actionType is 1 and kept otherwise, which is
     * the reverse of difference(). For example, 5 with type 1 gives -5, and 5 with type -1 gives
     * 5.
     */
    public ReadOnlyObjectProperty<BigDecimal> realDiscount() {
        if (realDiscount == null) {
            realDiscount = new ReadOnlyObjectWrapper<>();
            // There is no null guard here, unlike difference(). Comparing the Byte to 1 unboxes
            // it, so actionType must be set whenever the binding evaluates, and
            // priceDiscountAmount must be set when actionType is 1.
            realDiscount.bind(EasyBind.combine(priceDiscountAmount, actionType, (quantity, actionType) ->
                    actionType == 1 ? quantity.negate() : quantity));
        }
        return realDiscount.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty rateText() {
        if (rateText == null) {
            rateText = new ReadOnlyStringWrapper();
            // The text is reformatted by CurrencyUtils.toCurrency whenever either the rate or the
            // currency changes.
            rateText.bind(EasyBind.combine(rate, currency, CurrencyUtils::toCurrency));
        }
        return rateText.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty totalText() {
        if (totalText == null) {
            totalText = new ReadOnlyStringWrapper();
            // Formats the stored amount field, not the computed total(), so a change to qty or
            // rate alone does not change this text.
            totalText.bind(EasyBind.combine(amount, currency, CurrencyUtils::toCurrency));
        }
        return totalText.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty totalWithDiscountText() {
        if (totalWithDiscountText == null) {
            totalWithDiscountText = new ReadOnlyStringWrapper();
            // Chains on totalWithDiscount(), which in turn creates total() if needed, so the text
            // follows qty, rate, priceDiscount and currency.
            totalWithDiscountText.bind(EasyBind.combine(totalWithDiscount(), currency, CurrencyUtils::toCurrency));
        }
        return totalWithDiscountText.getReadOnlyProperty();
    }

    /**
     * difference() * rate, null when either is null, as in totalDifferenceText.
     */
    public ReadOnlyObjectProperty<BigDecimal> totalDifference() {
        if (totalDifference == null) {
            totalDifference = new ReadOnlyObjectWrapper<>();
            totalDifference.bind(EasyBind.combine(
                    difference(), rate, (quantity, price) -> quantity == null || price == null ? null : quantity.multiply(price)
            ));
        }
        return totalDifference.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty totalDifferenceText() {
        if (totalDifferenceText == null) {
            totalDifferenceText = new ReadOnlyStringWrapper();
            totalDifferenceText.bind(EasyBind.combine(
                    difference(), rate, currency, (difference, rate, currencyProperty) -> {
                        if (difference != null && rate != null) {
                            return CurrencyUtils.toCurrency(rate.multiply(difference), currencyProperty);
                        }
                        // When either input is null, the null value still goes through toCurrency
                        // with the currency, so the text for a missing value is whatever
                        // CurrencyUtils produces for null.
                        return CurrencyUtils.toCurrency(null, currencyProperty);
                    }
            ));
        }
        return totalDifferenceText.getReadOnlyProperty();
    }

    /**
     * Computed when called rather than bound, so the returned property shows the amount and
     * currency as of this call. Later changes appear only after the getter is called again. The
     * same wrapper is returned each time.
     */
    public ReadOnlyStringProperty getAmountText() {
        if (getAmount() != null) {
            amountText.setValue(CurrencyUtils.toCurrency(getAmount(), getCurrency()));
        } else {
            // In this branch the amount is null, so toAmount always receives null here.
            amountText.setValue(CurrencyUtils.toAmount(getAmount()));
        }
        return amountText;
    }

    public ReadOnlyStringProperty getDiscountText() {
        if (getPriceDiscountAmount() != null) {
            // Multiplies by -actionType, which gives the same sign rule as realDiscount() for 1
            // and -1. For example, 5 with type 1 shows -5, and with type 0 shows 0. actionType is
            // unboxed, so it must be set whenever priceDiscountAmount is.
            discountText.setValue(CurrencyUtils.toCurrency(getPriceDiscountAmount().multiply(BigDecimal.valueOf(getActionType() * -1)), getCurrency()));
        } else {
            // In this branch priceDiscountAmount is null, so the text is what toAmount gives for
            // null.
            discountText.setValue(CurrencyUtils.toAmount(getPriceDiscountAmount()));
        }
        return discountText;
    }

    /**
     * False when either product is missing. Otherwise the two sids are compared with ==.
     */
    public boolean isOwn(ProductProperty product) {
        return getProduct() != null && product != null && product.getSid() == getProduct().getSid();
    }
}
