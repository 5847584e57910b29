/*
 * Adapts a price discount entity, made of a date range, a BigDecimal discount and an optional
 * product, to JavaFX properties for the desktop UI. The static newInstance factory reads the
 * entity and the toEntity methods write it back, with the base class filling the shared base
 * fields through populateBase and baseEntity. A withProduct flag on both sides decides whether the
 * linked product is converted as well.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.desktop.app.entity.TpriceDiscount;

public class PriceDiscountProperty extends BaseServerProperty {

    /**
     * Returns null for a null entity. When withProduct is false, the product property stays null
     * rather than holding a partial product.
     */
    public static PriceDiscountProperty newInstance(TpriceDiscount priceDiscount, boolean withProduct) {
        if (priceDiscount == null) return null;
        PriceDiscountProperty property = new PriceDiscountProperty();
        property.populateBase(priceDiscount);
        property.setFromDate(priceDiscount.getFromDate());
        property.setToDate(priceDiscount.getToDate());
        property.setPriceDiscount(priceDiscount.getPriceDiscount());
        // The product is built with both its flags false, so it is a shallow copy of the product.
        if (withProduct) property.setProduct(ProductProperty.newInstance(priceDiscount.getProduct(), false, false));
        return property;
    }

    public TpriceDiscount toEntity(boolean withProduct) {
        return toEntity(new TpriceDiscount(), withProduct);
    }

    /**
     * Fills the supplied entity in place and returns it. The dates and the discount are always
     * overwritten, even with null.
     */
    public TpriceDiscount toEntity(TpriceDiscount priceDiscount, boolean withProduct) {
        baseEntity(priceDiscount);
        priceDiscount.setFromDate(getFromDate());
        priceDiscount.setToDate(getToDate());
        priceDiscount.setPriceDiscount(getPriceDiscount());
        // The product is written only when it is requested and present. Otherwise the entity keeps
        // whatever product it already had, which matters when an existing entity is being updated.
        if (withProduct && getProduct() != null) priceDiscount.setProduct(getProduct().toEntity(false, false));
        return priceDiscount;
    }

    private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();
    private ObjectProperty<ProductProperty> product = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> priceDiscount = new SimpleObjectProperty<>();

    public Date getFromDate() {
        return fromDate.get();
    }

    public ObjectProperty<Date> fromDateProperty() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate.set(fromDate);
    }

    public Date getToDate() {
        return toDate.get();
    }

    public ObjectProperty<Date> toDateProperty() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate.set(toDate);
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

    public BigDecimal getPriceDiscount() {
        return priceDiscount.get();
    }

    public ObjectProperty<BigDecimal> priceDiscountProperty() {
        return priceDiscount;
    }

    public void setPriceDiscount(BigDecimal priceDiscount) {
        this.priceDiscount.set(priceDiscount);
    }

}
