/*
 * Wraps a product as JavaFX observable properties so UI controls can bind to its fields, and
 * converts between that form and the Tproduct entity. The static newInstance overloads copy an
 * entity in. Flags choose whether the group, the rate and discount lists, and the latest-dated
 * rate are also loaded. toEntity copies the editable fields back out, again copying the group and
 * lists only when asked. qty2, rateOrg, discount, priceDiscount and hasPartialAfterDate are
 * neither filled by newInstance nor written by toEntity, so they change only through their
 * setters.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.desktop.app.entity.Tproduct;
import uz.akfadealer.desktop.app.entity.TproductDiscount;
import uz.akfadealer.desktop.app.entity.TproductRate;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class ProductProperty extends BaseServerProperty implements MyComboBoxObject {

    private StringProperty name = new SimpleStringProperty();

    private ObjectProperty<ProductGroupProperty> group = new SimpleObjectProperty<>();
    private ObjectProperty<UnitProperty> baseUnit = new SimpleObjectProperty<>();
    private ObjectProperty<UnitProperty> alternateUnit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> baseUnitVal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> alternateUnitVal = new SimpleObjectProperty<>();
    private StringProperty accessToReturnProduct = new SimpleStringProperty();
    private ObjectProperty<Integer> restrictionPeriod = new SimpleObjectProperty<>();

    private ObjectProperty<SegmentProperty> segment = new SimpleObjectProperty<>();

    /**
     * Each list starts as an empty observable list, so getRates returns a list rather than null
     * unless another list is put in through setRates(ObservableList).
     */
    private ListProperty<ProductRateProperty> rates = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ListProperty<ProductDiscountProperty> productDiscount = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ListProperty<PriceDiscountProperty> priceDiscount = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ObjectProperty<ProductRateProperty> rate = new SimpleObjectProperty<>(); //current

    private ObjectProperty<ProductRateProperty> rateOrg = new SimpleObjectProperty<>();

    private ObjectProperty<ProductDiscountProperty> discount = new SimpleObjectProperty<>();

    /**
     * Filled from the entity by newInstance but not written back by toEntity.
     */
    private ObjectProperty<BigDecimal> qty = new SimpleObjectProperty<>();

    private ObjectProperty<BigDecimal> qty2 = new SimpleObjectProperty<>();

    private BooleanProperty hasPartialAfterDate = new SimpleBooleanProperty();

    /**
     * Created on the first call to rateText and reused afterwards.
     */
    private ReadOnlyStringWrapper rateText;

    /**
     * Loads the base fields and the entity's own rate. When lastRate is true and the entity has
     * rates, it replaces that rate with the latest-dated one without keeping the list.
     */
    public static ProductProperty newInstance(Tproduct product, boolean lastRate) {
        return newInstance(product, false, false, lastRate);
    }

    /**
     * Never searches for the latest rate, so the rate stays the one the entity itself carries.
     */
    public static ProductProperty newInstance(Tproduct product, boolean withGroup, boolean withRates) {
        return newInstance(product, withGroup, withRates, false);
    }


    /**
     * Returns null for a null entity. withGroup loads the group with both of its flags false.
     * withRates copies the rate list and the product discount list. lastRate picks the newest
     * rate, either while the list is copied or, when withRates is false, in a separate pass.
     */
    public static ProductProperty newInstance(Tproduct product, boolean withGroup, boolean withRates, boolean lastRate) {
        if (product == null) {
            return null;
        }
        ProductProperty productProperty = new ProductProperty();
        productProperty.populateBase(product);
        // The name is trimmed here and again in toEntity, so surrounding spaces are dropped on
        // both conversion paths.
        productProperty.setName(product.getName().trim());
        productProperty.setAlternateUnit(UnitProperty.newInstance(product.getAlternateUnit()));
        productProperty.setBaseUnit(UnitProperty.newInstance(product.getBaseUnit()));
        productProperty.setAlternateUnitVal(product.getAlternateUnitVal());
        productProperty.setBaseUnitVal(product.getBaseUnitVal());
        // The entity's own rate is set first, so with lastRate it is the starting point of the
        // comparison below and is replaced only by a list entry dated the same or later.
        productProperty.setRate(ProductRateProperty.newInstance(product.getRate(), false));
        productProperty.setQty(product.getQty());
        productProperty.setAccessToReturnProduct(product.getAccessToReturnProduct());
        productProperty.setRestrictionPeriod(product.getRestrictionPeriod());
        productProperty.setSegment(SegmentProperty.newInstance(product.getSegment()));
        if (withGroup)
            productProperty.setGroup(ProductGroupProperty.newInstance(product.getGroup(), false, false));
        // hasList skips a null or empty rate list, leaving rates as the empty list it was created
        // with.
        if (withRates && PropertyUtils.hasList(product.getRates())) {
            List<ProductRateProperty> productRates = new ArrayList<>();
            product.getRates().forEach(productRate -> {
                ProductRateProperty rateProperty = ProductRateProperty.newInstance(productRate, false);
                productRates.add(rateProperty);
                if (lastRate) {
                    if (productProperty.getRate() == null)
                        productProperty.setRate(rateProperty);
                    else {
                        // The <= comparison lets a later entry with an equal date win: for entries
                        // with times 100, 500 and 500, the third entry becomes the rate.
                        if (productProperty.getRate().getDate().getTime() <= rateProperty.getDate().getTime()) {
                            productProperty.setRate(rateProperty);
                        }
                    }
                }
            });
            // Uses the List overload of setRates, which clears and refills the existing observable
            // list instead of replacing it, so anything bound to that list keeps seeing it.
            productProperty.setRates(productRates);
        }
        // Applies the same latest-date selection when the caller wants the current rate but not
        // the list; rates stays empty.
        if (!withRates && lastRate && PropertyUtils.hasList(product.getRates())) {
            product.getRates().forEach(productRate -> {
                ProductRateProperty rateProperty = ProductRateProperty.newInstance(productRate, false);
                if (lastRate) {
                    if (productProperty.getRate() == null)
                        productProperty.setRate(rateProperty);
                    else {
                        if (productProperty.getRate().getDate().getTime() <= rateProperty.getDate().getTime()) {
                            productProperty.setRate(rateProperty);
                        }
                    }
                }
            });
        }
        // Discounts are also tied to withRates; no separate flag loads them.
        if (withRates && PropertyUtils.hasList(product.getProductDiscount())) {
            List<ProductDiscountProperty> productDiscounts = new ArrayList<>();
            product.getProductDiscount().forEach(productDiscount -> {
                ProductDiscountProperty discountProperty = ProductDiscountProperty.newInstance(productDiscount, false);
                productDiscounts.add(discountProperty);
            });
            productProperty.setProductDiscount(productDiscounts);
        }
        return productProperty;
    }

    /**
     * Writes into a fresh entity, so any field the conditions below skip keeps the entity's
     * default.
     */
    public Tproduct toEntity(boolean withGroup, boolean withRates) {
        return toEntity(new Tproduct(), withGroup, withRates);
    }

    /**
     * The given entity may already hold data. Name, return access and restriction period are
     * always written. The segment, group, lists and units are overwritten only when the value here
     * is present, and the group and lists also need their flag, so an empty rate list leaves the
     * entity's existing rates in place.
     */
    public Tproduct toEntity(Tproduct product, boolean withGroup, boolean withRates) {
        baseEntity(product);
        product.setName(getName().trim());
        product.setAccessToReturnProduct(getAccessToReturnProduct());
        product.setRestrictionPeriod(getRestrictionPeriod());
        if (getSegment() != null) {
            product.setSegment(getSegment().toEntity());
        }
        if (withGroup && getGroup() != null) {
            // The group is converted with both of its flags false, as newInstance does when
            // loading it.
            product.setGroup(getGroup().toEntity(false, false));
        }
        if (withRates && PropertyUtils.hasList(getRates())) {
            List<TproductRate> tproductRates = new ArrayList<>();
            getRates().forEach(productRateProperty -> {
                // Each rate is converted with withProduct false, so its product reference is not
                // set from here.
                tproductRates.add(productRateProperty.toEntity(false));
            });
            product.setRates(tproductRates);
        }
        if (withRates && PropertyUtils.hasList(getProductDiscount())) {
            List<TproductDiscount> tproductDiscounts = new ArrayList<>();
            getProductDiscount().forEach(productDiscount -> {
                tproductDiscounts.add(productDiscount.toEntity(false));
            });
            product.setProductDiscount(tproductDiscounts);
        }
        // A unit's value is written only together with its unit: with no alternate unit, the
        // entity keeps whatever alternate value it had, even if alternateUnitVal is set here.
        if (getAlternateUnit() != null) {
            product.setAlternateUnitVal(getAlternateUnitVal());
            product.setAlternateUnit(getAlternateUnit().toEntity());
        }
        if (getBaseUnit() != null) {
            product.setBaseUnitVal(getBaseUnitVal());
            product.setBaseUnit(getBaseUnit().toEntity());
        }
        return product;
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public ProductGroupProperty getGroup() {
        return group.get();
    }

    public ObjectProperty<ProductGroupProperty> groupProperty() {
        return group;
    }

    public void setGroup(ProductGroupProperty group) {
        this.group.set(group);
    }

    public UnitProperty getBaseUnit() {
        return baseUnit.get();
    }

    public ObjectProperty<UnitProperty> baseUnitProperty() {
        return baseUnit;
    }

    public void setBaseUnit(UnitProperty baseUnit) {
        this.baseUnit.set(baseUnit);
    }

    public UnitProperty getAlternateUnit() {
        return alternateUnit.get();
    }

    public ObjectProperty<UnitProperty> alternateUnitProperty() {
        return alternateUnit;
    }

    public void setAlternateUnit(UnitProperty alternateUnit) {
        this.alternateUnit.set(alternateUnit);
    }

    public BigDecimal getBaseUnitVal() {
        return baseUnitVal.get();
    }

    public ObjectProperty<BigDecimal> baseUnitValProperty() {
        return baseUnitVal;
    }

    public void setBaseUnitVal(BigDecimal baseUnitVal) {
        this.baseUnitVal.set(baseUnitVal);
    }

    public BigDecimal getAlternateUnitVal() {
        return alternateUnitVal.get();
    }

    public ObjectProperty<BigDecimal> alternateUnitValProperty() {
        return alternateUnitVal;
    }

    public void setAlternateUnitVal(BigDecimal alternateUnitVal) {
        this.alternateUnitVal.set(alternateUnitVal);
    }

    public String getAccessToReturnProduct() {
        return accessToReturnProduct.get();
    }

    public StringProperty accessToReturnProductProperty() {
        return accessToReturnProduct;
    }

    public void setAccessToReturnProduct(String accessToReturnProduct) {
        this.accessToReturnProduct.set(accessToReturnProduct);
    }

    public Integer getRestrictionPeriod() {
        return restrictionPeriod.get();
    }

    public ObjectProperty<Integer> restrictionPeriodProperty() {
        return restrictionPeriod;
    }

    public void setRestrictionPeriod(Integer restrictionPeriod) {
        this.restrictionPeriod.set(restrictionPeriod);
    }

    public SegmentProperty getSegment() {
        return segment.get();
    }

    public ObjectProperty<SegmentProperty> segmentProperty() {
        return segment;
    }

    public void setSegment(SegmentProperty segment) {
        this.segment.set(segment);
    }

    public ObservableList<ProductRateProperty> getRates() {
        return rates.get();
    }

    public ListProperty<ProductRateProperty> ratesProperty() {
        return rates;
    }

    /**
     * Clears and refills the current list, keeping the same ObservableList instance. Passing an
     * ObservableList argument resolves to the other overload instead.
     */
    public void setRates(List<ProductRateProperty> rates) {
        this.rates.clear();
        this.rates.addAll(rates);
    }

    /**
     * Puts the given list itself into the property rather than copying it, so later changes to
     * that list show through getRates.
     */
    public void setRates(ObservableList<ProductRateProperty> rates) {
        this.rates.set(rates);
    }

    public List<ProductDiscountProperty> getProductDiscount() {
        return productDiscount.get();
    }

    public ListProperty<ProductDiscountProperty> productDiscountProperty() {
        return productDiscount;
    }

    public void setProductDiscount(List<ProductDiscountProperty> productDiscount) {
        this.productDiscount.clear();
        this.productDiscount.addAll(productDiscount);
    }

    public ObservableList<PriceDiscountProperty> getPriceDiscount() {
        return priceDiscount.get();
    }

    public ListProperty<PriceDiscountProperty> priceDiscountProperty() {
        return priceDiscount;
    }

    /**
     * priceDiscount is filled only through this setter; neither conversion touches it.
     */
    public void setPriceDiscount(List<PriceDiscountProperty> priceDiscount) {
        this.priceDiscount.clear();
        this.priceDiscount.addAll(priceDiscount);
    }

    public ProductRateProperty getRate() {
        return rate.get();
    }

    public ObjectProperty<ProductRateProperty> rateProperty() {
        return rate;
    }

    public void setRate(ProductRateProperty rate) {
        this.rate.set(rate);
    }

    public ProductDiscountProperty getDiscount() {
        return discount.get();
    }

    public ObjectProperty<ProductDiscountProperty> discountProperty() {
        return discount;
    }

    public void setDiscount(ProductDiscountProperty discount) {
        this.discount.set(discount);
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

    public ProductRateProperty getRateOrg() {
        return rateOrg.get();
    }

    public ObjectProperty<ProductRateProperty> rateOrgProperty() {
        return rateOrg;
    }

    public void setRateOrg(ProductRateProperty rateOrg) {
        this.rateOrg.set(rateOrg);
    }

    public BigDecimal getQty2() {
        return qty2.get();
    }

    public ObjectProperty<BigDecimal> qty2Property() {
        return qty2;
    }

    public void setQty2(BigDecimal qty2) {
        this.qty2.set(qty2);
    }

    public boolean isHasPartialAfterDate() {
        return hasPartialAfterDate.get();
    }

    public BooleanProperty hasPartialAfterDateProperty() {
        return hasPartialAfterDate;
    }

    public void setHasPartialAfterDate(boolean hasPartialAfterDate) {
        this.hasPartialAfterDate.set(hasPartialAfterDate);
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return getName();
    }

    /**
     * Builds the binding on the first call from the rate set at that moment, so a rate must
     * already be set. The text then follows that rate object's amount and currency through
     * CurrencyUtils.toCurrency, and a later setRate does not rebind it. Every call returns a
     * read-only view of the same wrapper.
     */
    public ReadOnlyStringProperty rateText() {
        if (rateText == null) {
            rateText = new ReadOnlyStringWrapper();
            rateText.bind(EasyBind.combine(rate.get().rateProperty(), rate.get().currencyProperty(), CurrencyUtils::toCurrency));
        }
        return rateText.getReadOnlyProperty();
    }

    @Override
    public String nameWithLocale() {
        // Example: name Door with sid 42 gives Door #42.
        return getName() + " #" + getSid();
    }
}
